/*
 * Rendering format choices, with their entries list built once from values().
 */
package render;

import enums.EnumEntries;
import enums.EnumEntriesKt;

public enum RenderFormat {
   PRETTY,
   DEBUG,
   NONE;

   private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

}
