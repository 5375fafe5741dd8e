package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class ResourceLoader {
    /**
     * Opens a resource at the jar root. A missing resource gives an empty stream, never null.
     */
    public static InputStream open(String name) {
        InputStream stream = ResourceLoader.class.getResourceAsStream("/" + name);
        return stream != null ? stream : new ByteArrayInputStream(new byte[0]);
    }
}
