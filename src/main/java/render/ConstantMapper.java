/*
 * Singleton function object that casts its argument to RenderOptions and delegates to
 * RenderUtils.mapConstant.
 */
package render;

import kotlin.jvm.functions.Function1;

class ConstantMapper implements Function1 {
   public static final ConstantMapper INSTANCE = new ConstantMapper();

   public ConstantMapper() {
   }

   @Override
   public Object invoke(Object options) {
      return RenderUtils.mapConstant((RenderOptions)options);
   }
}
