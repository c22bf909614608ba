/*
 * Singleton function object that casts its argument to KotlinType and returns Renderer.classify
 * for it.
 */
package render;

import kotlin.jvm.functions.Function1;

import types.KotlinType;

class ClassifierMapper implements Function1 {
   public static final ClassifierMapper INSTANCE = new ClassifierMapper();

   public ClassifierMapper() {
   }

   @Override
   public Object invoke(Object type) {
      return Renderer.classify((KotlinType)type);
   }
}
