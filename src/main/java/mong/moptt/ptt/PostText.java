/*
 * Represents a run of post text with its plain and HTML forms, color, brightness and trailing line
 * break; the caller picks its inline type.
 */
package mong.moptt.ptt;

public class PostText extends PostContentInline {
    public String Text;

    public boolean Bright;
    public int TextColor;

    public String Html;

    public boolean endWithLineBreak;

    public int ColorIndex;

    public PostText(InlineType type) {
        super(type);
    }

    @Override
    public String toString() {
        return Type.toString() + ": " + Text;
    }
}
