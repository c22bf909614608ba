/*
 * Singleton function object that casts its argument to Declaration and returns the result of
 * RenderHelpers.mapAnnotation.
 */
package render;

import descriptors.Declaration;

import kotlin.jvm.functions.Function1;

class AnnotationMapper implements Function1 {
   public static final AnnotationMapper INSTANCE = new AnnotationMapper();

   public AnnotationMapper() {
   }

   @Override
   public Object invoke(Object declaration) {
      return RenderHelpers.mapAnnotation((Declaration)declaration);
   }
}
