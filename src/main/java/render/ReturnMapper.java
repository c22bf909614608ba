/*
 * Singleton function object that casts its argument to RenderOptions and delegates to
 * RenderUtils.mapReturn.
 */
package render;

import kotlin.jvm.functions.Function1;

class ReturnMapper implements Function1 {
   public static final ReturnMapper INSTANCE = new ReturnMapper();

   public ReturnMapper() {
   }

   @Override
   public Object invoke(Object options) {
      return RenderUtils.mapReturn((RenderOptions)options);
   }
}
