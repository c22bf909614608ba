/*
 * Singleton function object that casts its argument to RenderOptions and delegates to
 * RenderUtils.mapNullable.
 */
package render;

import kotlin.jvm.functions.Function1;

class NullableMapper implements Function1 {
   public static final NullableMapper INSTANCE = new NullableMapper();

   public NullableMapper() {
   }

   @Override
   public Object invoke(Object options) {
      return RenderUtils.mapNullable((RenderOptions)options);
   }
}
