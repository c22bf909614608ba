package records;

/**
 * Base of small value classes (PostContentContainer.ParsedImageUrl): a subclass compares and
 * hashes by its fields, and overrides equals, hashCode and toString for that.
 */
public abstract class BaseValue {
    @Override
    public abstract boolean equals(Object other);

    @Override
    public abstract int hashCode();

    @Override
    public abstract String toString();
}
