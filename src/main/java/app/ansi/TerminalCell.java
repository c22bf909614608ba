/*
 * Stores one screen character with its style; EMPTY is a shared space cell in the default style.
 */
package app.ansi;

/**
 Individual character cell in a terminal screen buffer with associated colour attributes. */
public class TerminalCell {

  public static final TerminalCell EMPTY = new TerminalCell();
  static {
    EMPTY.setStyle(AnsiAttributes.DEFAULT);
    EMPTY.character = ' ';
  }

  public char character;
  private AnsiAttributes style;
  public AnsiAttributes getStyle() {
    return style;
  }

  /**
   * The shared DEFAULT object is stored as is; any other style goes through clone() rather than
   * keeping the caller's reference.
   */
  public void setStyle(AnsiAttributes style) {
    if (style.equals(AnsiAttributes.DEFAULT))
      this.style = style;
    else
      this.style = (AnsiAttributes) style.clone();
  }

  public boolean isBlank(){
    return character == ScreenBuffer.blankChar || character == ' ';
  }
  /**
   * Wide only for code points 0x2500–0x25FF and three slices of the 0xFF01–0xFF66 forms range; for
   * example, 'A' is not wide.
   */
  public boolean isWide(){
    return (character >= 0x2500 && character <= 0x25ff) ||
      (character >= 0xff01 && character <= 0xff0f) ||
      (character >= 0xff3b && character <= 0xff40) ||
      (character >= 0xff5b && character <= 0xff66);
  }

  @Override
  public String toString() {
    return ""+character+": "+(int)style.color;
  }
}
