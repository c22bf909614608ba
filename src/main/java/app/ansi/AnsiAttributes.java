/*
 * Holds an ANSI text state made of a bold flag, a foreground and a background. merge updates it
 * from an AnsiStyle, toAnsiString writes it back out, and DEFAULT serves as the reset state.
 */
package app.ansi;

public class AnsiAttributes implements Cloneable {
    public boolean bright;
    public byte color;
    public byte background;
    public boolean dirty;
    
    public static final AnsiAttributes DEFAULT = new AnsiAttributes();
    
    static {
        DEFAULT.bright = false;
        DEFAULT.background = 0;
        DEFAULT.color = 7;
    }
    
    /**
     * Copies only the parts flagged in current.changed: bit 1 is bold, bit 2 is foreground and bit
     * 4 is background. For example, changed 6 updates both colors and keeps bright as it was.
     */
    public void merge(AnsiStyle current) {
        if ((current.changed & 1) != 0)
            this.bright = current.isBold();
        if ((current.changed & 2) != 0)
            this.color = current.getForeground();
        if ((current.changed & 4) != 0)
            this.background = current.getBackground();
    }
    
    public int getAnsiCode() {
        return this.bright ? AnsiStyle.brightColors[this.color] 
                : AnsiStyle.ansiColors[this.color];
    }
    
    @Override
    public Object clone() {
        Object obj = null;
        try {
            obj = super.clone();
        } catch (CloneNotSupportedException e) {
            AppLog.error(this.toString(), e.getMessage(), e);
        }
        return obj;
    }
    
    /**
     * An object equal to DEFAULT yields the short reset form. Otherwise bright with color 3 gives
     * "*[1;33m", and the background is never written.
     */
    public String toAnsiString() {
        if (this.equals(DEFAULT))
            return "*" + "[m";
        else
            return "*" + new StringBuilder()
                .append("[")
                .append(this.bright ? "1" : "0")
                .append(";3").append(this.color).append("m")
                .toString();
    }
    
    /**
     * Equality covers color, background and bright only; dirty plays no part.
     */
    @Override
    public boolean equals(Object rhs) {
        if (rhs == null) return false;
        AnsiAttributes op = (AnsiAttributes)rhs;
        return this.color == op.color &&
               this.background == op.background &&
               this.bright == op.bright;
    }
}
