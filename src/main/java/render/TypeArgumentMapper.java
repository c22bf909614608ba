/*
 * Function object bound to one Renderer; it casts its argument to TypeProjection and passes both
 * to Renderer.mapTypeArgument.
 */
package render;

import kotlin.jvm.functions.Function1;

import types.TypeProjection;

class TypeArgumentMapper implements Function1 {
   private final Renderer renderer;

   public TypeArgumentMapper(Renderer renderer) {
      this.renderer = renderer;
   }

   @Override
   public Object invoke(Object projection) {
      return Renderer.mapTypeArgument(this.renderer, (TypeProjection)projection);
   }
}
