/*
 * Contract for rendering settings. It combines queries with setters for flags, filters and modes,
 * and gives access to a nested Options object.
 */
package render;

import java.util.Set;

public interface RenderOptions {
   boolean isBrief();

   void setModifiers(Modifiers modifiers);

   void setVerbose(boolean verbose);

   void setSynthesizedMode(SynthesizedFilter mode);

   void setAnnotationsIncluded(boolean included);

   boolean isAnnotated();

   void setEscaped(boolean escaped);

   void setWithDefaults(boolean withDefaults);

   Set getExcludedTypes();

   boolean isWithSupertypes();

   Options getOptions();

   void setExcludedNames(Set names);

   void setAnnotationFilters(Set filters);

   void setSimpleNames(boolean simpleNames);

   void setPropertyMode(PropertyMode mode);

   boolean isModifiersRendered();

   void setCompact(boolean compact);

   void setDebugMode(boolean debugMode);

   /**
    * Static helpers that read two flags through getOptions(), so that call must return a non-null
    * Options.
    */
   public abstract static class OptionHelpers {
      public static boolean isFirstCheck(RenderOptions renderOptions) {
         return renderOptions.getOptions().isFirstCheck();
      }

      public static boolean isSecondCheck(RenderOptions renderOptions) {
         return renderOptions.getOptions().isSecondCheck();
      }
   }
}
