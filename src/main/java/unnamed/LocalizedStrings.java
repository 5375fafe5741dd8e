package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Strings of one language, read from prefix + language + suffix: an int count, then count pairs
 * of UTF key and UTF value.
 */
public final class LocalizedStrings {

    private final String prefix;
    private final String suffix;
    private Hashtable strings = new Hashtable();

    public LocalizedStrings(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    /**
     * Replaces the table. A missing or short file keeps whatever pairs were read.
     */
    public final void load(String language) {
        Hashtable strings = new Hashtable();
        this.strings = strings;
        DataInputStream input = new DataInputStream(ResourceLoader.open(this.prefix + language + this.suffix));
        try {
            int count = input.readInt();
            for (int i = 0; i < count; i++) {
                String key = input.readUTF();
                String value = input.readUTF();
                strings.put(key, value);
            }
        } catch (IOException e) {
        }

        try {
            input.close();
        } catch (IOException e) {
        }
    }

    /**
     * Null when the key is absent.
     */
    public final String getString(String key) {
        return (String) this.strings.get(key);
    }

    /**
     * The string with {0}, {1}, ... replaced by args[0], args[1], ...
     */
    public final String format(String key, String[] args) {
        String text = getString(key);
        if (text == null) {
            return null;
        }
        for (int i = 0; i < args.length; i++) {
            String mark = "{" + i + "}";
            int at = 0;
            while ((at = text.indexOf(mark, at)) >= 0) {
                text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
                at += args[i].length();
            }
        }
        return text;
    }
}
