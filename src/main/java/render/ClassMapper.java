/*
 * Singleton function object that casts its argument to RenderOptions and delegates to
 * Renderer.mapClass.
 */
package render;

import kotlin.jvm.functions.Function1;

class ClassMapper implements Function1 {
   public static final ClassMapper INSTANCE = new ClassMapper();

   public ClassMapper() {
   }

   @Override
   public Object invoke(Object options) {
      return Renderer.mapClass((RenderOptions)options);
   }
}
