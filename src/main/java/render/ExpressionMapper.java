/*
 * Singleton function object that casts its argument to KotlinType and returns
 * RenderHelpers.mapExpression for it.
 */
package render;

import kotlin.jvm.functions.Function1;

import types.KotlinType;

class ExpressionMapper implements Function1 {
   public static final ExpressionMapper INSTANCE = new ExpressionMapper();

   public ExpressionMapper() {
   }

   @Override
   public Object invoke(Object type) {
      return RenderHelpers.mapExpression((KotlinType)type);
   }
}
