/*
 * Base state for one page in the history. It has a type and a sequential id used in labels and log
 * strings.
 */
package mong.moptt.ptt;

public class PageState {

    private static int nextId;

    public PageType Type;
    /**
     * Taken from a static counter on each construction, so ids start at 0 and rise in creation
     * order.
     */
    public int id = nextId++;

    protected PageState() {
    }

    public PageState(PageType type)
    {
        this();
        this.Type = type;
    }

    /**
     * Keeps only the uppercase letters of the type name: BoardList gives "BL" and Main gives "M".
     */
    private String typeCode() {
        StringBuilder code = new StringBuilder();
        String name = Type.toString();
        for (int i = 0; i < name.length(); i++) {
            if (Character.isUpperCase(name.charAt(i))) {
                code.append(name.charAt(i));
            }
        }
        return code.toString();
    }

    public String getSummary() {
        return "";
    }

    public String getLabel() {
        return "[" + typeCode() + "] " + getSummary();
    }

    public String toString() {
        return "#" + id + " [" + Type.toString() + "] " + getSummary();
    }
}
