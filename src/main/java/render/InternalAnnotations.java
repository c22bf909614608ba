/*
 * Singleton that exposes a fixed set of two qualified annotation names, kotlin.internal.NoInfer
 * and kotlin.internal.Exact. The set is built once in the static initializer, and getNames returns
 * that shared set.
 */
package render;

import java.util.Set;

import kotlin.collections.c0_2;

import naming.QualifiedName;

public final class InternalAnnotations {
   public static final InternalAnnotations INSTANCE;
   private static final Set names;

   private InternalAnnotations() {
   }

   public final Set getNames() {
      return names;
   }

   static {
      InternalAnnotations instance = new InternalAnnotations();
      INSTANCE = instance;
      names = c0_2.j(new QualifiedName[]{new QualifiedName("kotlin.internal.NoInfer"), new QualifiedName("kotlin.internal.Exact")});
   }
}
