/*
 * Mutable box for one value. Its toString calls value.toString(), so value must be non-null at
 * that point.
 */
package app.ansi;

public class ValueHolder<T> {
    public T value = null;

    public ValueHolder() {
    }
    
    @Override
    public String toString() {
        return value.toString();
    }

    public ValueHolder(T value) {
        this.value = value;
    }
}
