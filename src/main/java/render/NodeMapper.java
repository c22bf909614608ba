/*
 * Singleton function object that casts its argument to RenderOptions and delegates to
 * RenderUtils.mapNode.
 */
package render;

import kotlin.jvm.functions.Function1;

class NodeMapper implements Function1 {
   public static final NodeMapper INSTANCE = new NodeMapper();

   public NodeMapper() {
   }

   @Override
   public Object invoke(Object options) {
      return RenderUtils.mapNode((RenderOptions)options);
   }
}
