/*
 * Pairs a display name with any value; toString returns only the name.
 */
package mong.moptt;

public class NamedValue {
    public String name;
    public Object value;

    public NamedValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name;
    }
}
