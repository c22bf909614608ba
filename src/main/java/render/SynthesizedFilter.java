/*
 * Choices for filtering synthesized members, with their entries list built once from values().
 */
package render;

import enums.EnumEntries;
import enums.EnumEntriesKt;

public enum SynthesizedFilter {
   ALL,
   ONLY_NON_SYNTHESIZED,
   NONE;

   private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

}
