/*
 * Singleton function object that casts its argument to RenderOptions and delegates to
 * RenderUtils.mapParam.
 */
package render;

import kotlin.jvm.functions.Function1;

class ParamMapper implements Function1 {
   public static final ParamMapper INSTANCE = new ParamMapper();

   public ParamMapper() {
   }

   @Override
   public Object invoke(Object options) {
      return RenderUtils.mapParam((RenderOptions)options);
   }
}
