/*
 * Holds global editing, parsing and display options as public static fields with fixed starting
 * values, which other classes read and change directly without an instance. Nothing in this class
 * loads, stores or restores these values.
 */
package app2;

public class Settings {

    public static boolean enableLogging = false;
    /**
     * Starts true, while AppState.autoSave starts false. They are separate fields, so setting one
     * leaves the other unchanged.
     */
    public static boolean autoSave = true;
    public static boolean showHidden = false;
    public static boolean trimSpaces = false;
    public static boolean useCache = false;
    public static boolean strictParse = false;

    public static int maxDepth = 8;
    /**
     * 1e-12, the same value as AppState.tinyEpsilon, but kept in its own field.
     */
    public static double tolerance = 1e-12;
    public static int precision = 12;
    public static int lineLimit = 80;
    public static boolean showDebug = false;
    public static int retryLimit = 3;
    public static boolean compactMode = false;
    public static int scale = 1;
    public static boolean snapEnabled = true;
    public static boolean smoothing = true;
    public static boolean antialias = true;
    public static int decimals = 7;
    public static boolean enableHints = true;

    public static boolean enableUndo = true;
    public static boolean enableRedo = true;
    public static boolean enableHistory = true;
    public static boolean legacyMode = false;
    public static int indentSize = 2;
    /**
     * Holds the four arithmetic signs, the comparison signs, braces, brackets, the bar and
     * superscript two, but no caret.
     */
    public static String operatorChars = "+-*/<>={[]|\u00B2";
    /**
     * Adds the caret and drops the braces, brackets and bar, so code that picks this set treats
     * the caret as an operator.
     */
    public static String powerOperatorChars = "+-*/^<>=\u00B2";
    public static boolean useSymbols = true;
    public static boolean useLabels = true;
    public static boolean useTooltips = true;
    public static boolean useShortcuts = true;
    public static boolean experimental = false;
    public static boolean beta = false;
    public static boolean deprecatedApi = false;
    // Read by FormulaInsertion, DeletionHelper and QuizScoreBuilder; no option sets them.
    public static boolean autoParentheses = true;
    public static boolean favourParentheses = false;
    public static boolean showCorrection = false;

    // ---------------------------------------------------------
    // Does nothing.
    // ---------------------------------------------------------
    public static void reset() {
    }

    // ---------------------------------------------------------
    // Always returns true.
    // ---------------------------------------------------------
    public static boolean isSupported() {
        return true;
    }

}
