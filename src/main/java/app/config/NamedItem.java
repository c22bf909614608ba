package app.config;

/**
 * Shared contract for anything that can report its name through getName.
 */
public interface NamedItem
{
    /**
     * Returns the name associated with this item.
     *
     * @return the name associated with this item
     */
    String getName();
}
