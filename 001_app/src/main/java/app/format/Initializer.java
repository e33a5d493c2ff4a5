/*
 * Sets up formatting constants and singletons in two stages that share one call counter:
 * initialize runs its steps only on its first call and prints then swallows any failure, while
 * initializeRest prints failures and rethrows them as IllegalStateException.
 */
package app.format;

import rules.RuleLoader;

/**
 * initialisation unique des constantes et des singletons.
 */
public final class Initializer {
  private static int initCount=0;
   
  public static void initialize() {
    try {
      initCount++;
      if (initCount > 1)
        return;
      IntTerm.init();
      Symbol.init();
      TagKeys.initTags();
      TimeUtil.initConstants();
    } catch (Exception e) {
      System.out.println("ERREUR INITIALISATIONS, "+e.getMessage());
    }
  }
  /** call to start all other singletons
   * 
   */
  public static void initializeRest() {
    try {
      // Skips only after initialize has been called twice or more; otherwise its steps run again
      // on every call.
      if (initCount > 1)
        return;
      MathAtom.isFormulaReady();
      CellLookup.initLookup();
      NumberFormats.initialize("fr");    
      RuleLoader.loadRules();
      Binder.initBindings();
      TextFonts.init();
      LayoutBox.initConstants();
    } catch (Exception e) {
      System.out.println("ERREUR INITIALISATIONS, "+e.getMessage());
      throw new IllegalStateException("ERREUR INITIALISATIONS", e);
    }
  }
  
}
