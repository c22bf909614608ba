/*
 * Function object bound to one Renderer; it casts its argument to KotlinType and passes both to
 * Renderer.mapParameter.
 */
package render;

import kotlin.jvm.functions.Function1;

import types.KotlinType;

class ParameterMapper implements Function1 {
   private final Renderer renderer;

   public ParameterMapper(Renderer renderer) {
      this.renderer = renderer;
   }

   @Override
   public Object invoke(Object type) {
      return Renderer.mapParameter(this.renderer, (KotlinType)type);
   }
}
