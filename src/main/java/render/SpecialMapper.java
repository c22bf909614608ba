/*
 * Singleton function object that casts its argument to RenderOptions and delegates to
 * RenderUtils.mapSpecial.
 */
package render;

import kotlin.jvm.functions.Function1;

class SpecialMapper implements Function1 {
   public static final SpecialMapper INSTANCE = new SpecialMapper();

   public SpecialMapper() {
   }

   @Override
   public Object invoke(Object options) {
      return RenderUtils.mapSpecial((RenderOptions)options);
   }
}
