/*
 * Singleton function object that casts its argument to RenderOptions and delegates to
 * RenderUtils.mapReceiver.
 */
package render;

import kotlin.jvm.functions.Function1;

class ReceiverMapper implements Function1 {
   public static final ReceiverMapper INSTANCE = new ReceiverMapper();

   public ReceiverMapper() {
   }

   @Override
   public Object invoke(Object options) {
      return RenderUtils.mapReceiver((RenderOptions)options);
   }
}
