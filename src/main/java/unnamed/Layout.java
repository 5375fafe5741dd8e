/*
 * Base class for layouts that measure a container into a Size and position its children.
 */
package unnamed;

public abstract class Layout {
    public abstract void measure(Container container, Size size);

    public abstract void arrange(Container container, Size size);
}
