package app.ansi;

public class ValueHolder {
    public Object value = null;

    public ValueHolder() {
    }
    
    /**
     * Throws NullPointerException while value is null, as after the no-argument constructor.
     */
    @Override
    public String toString() {
        return value.toString();
    }

    public ValueHolder(Object value) {
        this.value = value;
    }
}
