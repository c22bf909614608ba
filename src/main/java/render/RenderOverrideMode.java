/*
 * Override rendering choices, with their entries list built once from values().
 */
package render;

import enums.EnumEntries;
import enums.EnumEntriesKt;

public enum RenderOverrideMode {
   RENDER_OVERRIDE,
   RENDER_OPEN,
   RENDER_OPEN_OVERRIDE;

   private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

}
