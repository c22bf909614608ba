/*
 * Singleton function object that casts its argument to RenderOptions and delegates to
 * RenderUtils.mapDefault.
 */
package render;

import kotlin.jvm.functions.Function1;

class DefaultMapper implements Function1 {
   public static final DefaultMapper INSTANCE = new DefaultMapper();

   public DefaultMapper() {
   }

   @Override
   public Object invoke(Object options) {
      return RenderUtils.mapDefault((RenderOptions)options);
   }
}
