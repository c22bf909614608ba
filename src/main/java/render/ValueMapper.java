/*
 * Singleton function object that casts its argument to RenderOptions and delegates to
 * RenderUtils.mapValue.
 */
package render;

import kotlin.jvm.functions.Function1;

class ValueMapper implements Function1 {
   public static final ValueMapper INSTANCE = new ValueMapper();

   public ValueMapper() {
   }

   @Override
   public Object invoke(Object options) {
      return RenderUtils.mapValue((RenderOptions)options);
   }
}
