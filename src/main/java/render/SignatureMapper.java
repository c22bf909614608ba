/*
 * Singleton function object that casts its argument to RenderOptions and delegates to
 * RenderUtils.mapSignature.
 */
package render;

import kotlin.jvm.functions.Function1;

class SignatureMapper implements Function1 {
   public static final SignatureMapper INSTANCE = new SignatureMapper();

   public SignatureMapper() {
   }

   @Override
   public Object invoke(Object options) {
      return RenderUtils.mapSignature((RenderOptions)options);
   }
}
