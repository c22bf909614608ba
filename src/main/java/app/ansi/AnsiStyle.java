/*
 * Models a terminal text style (foreground index, background index and bold), built from split
 * SGR-style parameter strings and turned back into a parameter string by toSgr. Each setter ORs a
 * bit into changed: 1 for bold, 2 for foreground and 4 for background. toSgr then emits only the
 * parts whose bits are set. Colour indexes 0–7 select entries of the two palette arrays, and the
 * static maps give the reverse lookup from a colour value to its index.
 */
package app.ansi;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class AnsiStyle implements Cloneable {

  public static int[] ansiColors = new int[]{
    Color.BLACK,                // black
    Color.argb(255, 128, 0, 0), // red
    Color.parseColor("#008000"),// green
    Color.argb(255, 128, 128,0),// yellow
    Color.argb(255, 0, 0,128),  // blue
    Color.parseColor("#800080"),// magenta
    Color.argb(255, 0,128,128), // cyan
    Color.argb(255, 192,192,192)// white
  };
  public static int[] brightColors = new int[]{
    Color.parseColor("#808080"),// 0
    Color.RED                  ,// 1
    Color.argb(255,0,255,0),    // 2
    Color.YELLOW               ,// 3
    Color.BLUE                 ,// 4
    Color.MAGENTA              ,// 5
    Color.CYAN                 ,// 6
    Color.WHITE                 // 7
  };
  /**
   * Reverse lookups from a palette colour int to its index 0–7, filled by the first static block,
   * which runs before DEFAULT is built.
   */
  static HashMap brightIndexMap = new HashMap();
  static HashMap colorIndexMap = new HashMap();

  private byte foreground = 7;
  private byte background = 0;
  private boolean bold;
  /**
   * Setters only OR bits into it, so no method here clears a bit once set; equals compares it too,
   * so styles with equal colours but different set histories are unequal.
   */
  public byte changed = 0;
  static {
    for (int i = 0; i< ansiColors.length; i++){
      colorIndexMap.put(ansiColors[i], i);
      brightIndexMap.put(brightColors[i], i);
    }

  }
  /**
   * Each setter call in the next block sets a bit, so DEFAULT ends with changed 7; only a style
   * with mask 7, foreground 7, background 0 and no bold equals it.
   */
  public static AnsiStyle DEFAULT = new AnsiStyle();
  static {
    DEFAULT.setBackground((byte) 0);
    DEFAULT.setForeground((byte) 7);
    DEFAULT.setBold(false);
  }

  public AnsiStyle() {
  }

  public byte getBackground() {
    return background;
  }

  public void setBackground(byte background) {
    this.background = background;
    changed |= 4;
  }

  @Override
  public Object clone()  {
    // Because the class implements Cloneable, Object.clone does not throw here; the copy carries
    // all four primitive fields, including changed.
    try {
      return super.clone();
    } catch(CloneNotSupportedException ex){
      AppLog.error(toString(), ex.getMessage(), ex);
      return null;
    }
  }

  public byte getForeground() {
    return foreground;
  }

  public void setForeground(byte foreground) {
    this.foreground = foreground;
    changed |= 2;
  }

  @Override
  public boolean equals(final Object obj){
    if (obj == null)
      return false;
    AnsiStyle aAnsiStyle = (AnsiStyle) obj;
    return getForeground() == aAnsiStyle.getForeground()
      && getBackground() == aAnsiStyle.getBackground()
      && isBold() == aAnsiStyle.isBold()
      && changed == aAnsiStyle.changed;
  }

  public void setBold(boolean bold) {
    this.bold = bold;
    changed |= 1;
  }
  public boolean isBold() {
    return bold;
  }
  /**
   * Each attr is one parameter: empty ones are skipped, "0" resets to DEFAULT colours with no bold
   * (setting all three bits), and "1" turns bold on; a two-character value stores its second digit
   * as background if it starts with '4' and as foreground otherwise. For example, {"1","32","44"}
   * gives bold, foreground 2, background 4 and changed 7.
   */
  public AnsiStyle (String[] attrs) {
    for (String attr : attrs) {
      char[] chars = attr.toCharArray();
      if (attr.length() == 0)
        continue;
      char cmd = chars[0];
      if (attr.length() == 1) {
        if (cmd == '0'){
          setBackground(DEFAULT.getBackground());
          setForeground(DEFAULT.getForeground());
          setBold(false);
        }
        else if (cmd == '1') {
          setBold(true);
        }
      } else if (attr.length() == 2) {
        if (cmd == '4') {
          // Subtracting 0x30, the code of '0', turns the digit character into its value, so '5'
          // becomes 5.
          setBackground((byte) (chars[1] - 0x30));
        } else {
          setForeground((byte) (chars[1] - 0x30));
        }
      }
    }
  }

  public String toSgr(){
    if (equals(DEFAULT))
      return "*[m";
    ArrayList<String> attrs = new ArrayList<>();
    if ((changed & 1) > 0) {
      attrs.add(isBold() ? "1" : "0");
    }
    // Foreground is also emitted when only bold changed; for example, a style built from {"1"} has
    // changed 1 and yields parameters 1 and 37.
    if ((changed & 2) > 0)
      attrs.add("3" + getForeground());
    else if ((changed & 1) > 0)
      attrs.add("3" + getForeground());
    if ((changed & 4) > 0)
      attrs.add("4" + getBackground());
    String attr = "*[" + TextUtils.join(";", attrs.toArray(new String[0]))+"m";
    return attr;
  }
}
