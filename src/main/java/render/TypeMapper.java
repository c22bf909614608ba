/*
 * Singleton function object that casts its argument to RenderOptions and delegates to
 * RenderUtils.mapType.
 */
package render;

import kotlin.jvm.functions.Function1;

class TypeMapper implements Function1 {
   public static final TypeMapper INSTANCE = new TypeMapper();

   public TypeMapper() {
   }

   @Override
   public Object invoke(Object options) {
      return RenderUtils.mapType((RenderOptions)options);
   }
}
