package app.ansi;

/**
 Individual character cell in a terminal screen buffer with associated colour attributes. */
public class TextCell {

  public static final TextCell EMPTY = new TextCell();
  static {
    EMPTY.setStyle(TextAttributes.DEFAULT);
    EMPTY.character = ' ';
  }

  public char character;
  private TextAttributes style;
  public TextAttributes getStyle() {
    return style;
  }

  public void setStyle(TextAttributes style) {
    // DEFAULT is shared as is; any other style is stored as a clone rather than the caller's
    // instance.
    if (style.equals(TextAttributes.DEFAULT))
      this.style = style;
    else
      this.style = (TextAttributes) style.clone();
  }

  public boolean isBlank(){
    return character == ScreenBuffer.blankChar || character == ' ';
  }
  /**
   * Only chars in these fixed ranges count as wide; every other char is narrow.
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
