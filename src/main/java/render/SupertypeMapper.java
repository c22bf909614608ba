/*
 * Singleton function object that casts its argument to Declaration and returns the result of
 * Renderer.mapDeclaration.
 */
package render;

import descriptors.Declaration;

import kotlin.jvm.functions.Function1;

class SupertypeMapper implements Function1 {
   public static final SupertypeMapper INSTANCE = new SupertypeMapper();

   public SupertypeMapper() {
   }

   @Override
   public Object invoke(Object declaration) {
      return Renderer.mapDeclaration((Declaration)declaration);
   }
}
