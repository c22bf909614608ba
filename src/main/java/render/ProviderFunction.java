/*
 * No-argument function bound to one Renderer; each call returns Renderer.provideValue for that
 * renderer.
 */
package render;

import kotlin.jvm.functions.Function0;

class ProviderFunction implements Function0 {
   private final Renderer renderer;

   public ProviderFunction(Renderer renderer) {
      this.renderer = renderer;
   }

   @Override
   public Object invoke() {
      return Renderer.provideValue(this.renderer);
   }
}
