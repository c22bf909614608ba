/*
 * Keeps a raw, package-visible HashMap of entries; setSize leaves it untouched.
 */
package app.ansi;

import java.util.HashMap;

public class TextCache {
  HashMap entries = new HashMap();

  public void setSize(final int size) {
  }

}
