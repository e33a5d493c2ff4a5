package app2;

import app.format.ConsList;
import app.format.MathElement;
import rules.FileStore;

import java.util.ArrayList;

/**
 * Translation lookups for the user interface.
 */
public class Messages {

    // Language labels
    public static String frenchLabel = "Français (incorporé)";
    public static String englishLabel = "English (built-in)";

    // Current language ("" when none is set)
    public static String currentLanguage = "";
    public static boolean customLoaded = false;
    public static int entryCount = 0;

    public static String pendingText = "";
    public static String lastText = "";
    public static String fallbackText = "";
    // Loaded entries of the form "tag=value"
    public static ArrayList entries = new ArrayList<>();

    /**
     * Returns the location of the current language file, or "" if no language is set
     * or the file check fails.
     */
    public static String buildUrl(boolean sitePage, boolean check)
    {
        if (currentLanguage.equals(""))
            return "";

        // sitePage picks the site prefix, otherwise the base URL; separator sits between it and
        // the language name. With baseUrl "lang", separator "/" and currentLanguage "de" the
        // result is "lang/de".
        String url = (sitePage ? AppState.siteUrlPrefix : AppState.baseUrl)
                + AppState.separator + currentLanguage;

        // The file check runs only when check is true; a failed check returns "" just like an
        // unset language, so callers cannot tell the two cases apart.
        if (check && !FileStore.isFile2(url))
            return "";

        return url;
    }

    // ----------------------------------------------------------------
    // Translation lookup methods
    // ----------------------------------------------------------------

    /**
     * Returns the translated string for the given translation tag.
     */
    public static String translate(String tag)
    {
        String text = translateWithShortcuts(tag);

        // Remove placeholder marker "^1" if present
        int pos = text.indexOf("^1");
        // Only the first "^1" is removed and nothing is put in its place: "Page ^1 ready" becomes
        // "Page  ready" with two spaces.
        if (pos >= 0)
            text = text.substring(0, pos) + text.substring(pos + 2, text.length());

        // An empty result falls back to the tag itself, so a missing entry shows the raw tag; an
        // entry whose whole text is "^1" does too.
        if (text.equals(""))
            text = tag;

        return text;
    }

    /**
     * Returns the translation for the tag, or the fallback string if not found.
     */
    public static String translateOrDefault(String tag, String fallback)
    {
        String result = translate(tag);
        // This relies on translate returning the tag when nothing is found; an entry whose text
        // equals its own tag also yields the fallback.
        if (result.equals(tag))
            result = fallback;
        return result;
    }

    /**
     * Returns the translation with keyboard shortcut symbols replaced appropriately.
     */
    public static String translateWithShortcuts(String tag)
    {
        String text = renderText(tag);

        // When no language is set, findEntry has already asked app.i18n.Messages, so it is asked
        // again only for a set language with no matching entry; that text skips formula parsing.
        if (text.equals("") && !currentLanguage.equals(""))
            text = app.i18n.Messages.getText(tag);

        // Only the first "Ctrl+" is replaced, and 5 is its length: "Ctrl+S" becomes "⌘S".
        if (AppState.macOs)
        {
            // Replace "Ctrl+" shortcuts with ⌘ on macOS
            int pos = text.indexOf("Ctrl+");
            if (pos >= 0)
                text = text.substring(0, pos) + "\u2318"
                     + text.substring(pos + 5, text.length());
        }

        return text;
    }

    /**
     * Renders the math formula for a given tag key and returns its text form.
     */
    public static String renderText(String tag)
    {
        // A null or empty tag never reaches findEntry.
        if (tag == null || tag.equals(""))
            return "";

        MathElement formula = parseFormula(tag);
        if (formula == null)
            return "";

        String result = MathElement.toVerbatimString(formula);
        return result.trim();
    }

    /**
     * Parses a math formula for the given tag.
     * Uses the paragraph parser unless the text contains "<Eps8" or "<math>" markup.
     */
    public static MathElement parseFormula(String tag)
    {
        String text = findEntry(tag).trim();

        if (text.equals(""))
            return null;

        // Plain text goes through the paragraph parser; text with either markup goes through the
        // default parser.
        if (text.indexOf("<Eps8") < 0 && text.indexOf("<math>") < 0)
            return MathElement.parseParagraph(
                    null, text, true, true, "",
                    new ConsList(200, 65));
        else
            return MathElement.parseDefault(text, true);
    }

    // ----------------------------------------------------------------
    // Translation entry lookup
    // ----------------------------------------------------------------

    /**
     * Searches the loaded entries for the given tag and returns the stored string.
     */
    private static String findEntry(String tag)
    {
        // With no language set, the loaded entries are ignored entirely.
        if (currentLanguage.equals(""))
            return app.i18n.Messages.getText(tag);

        // The trailing "=" keeps tag "a" from matching an entry "ab=...".
        String key = tag + "=";
        // Linear scan where the first match wins, so later duplicates of a tag are never returned.
        for (int i = 0; i < entries.size(); i++)
        {
            String entry = (String) entries.get(i);
            if (entry.startsWith(key))
            {
                String value = entry.substring(key.length());
                // A "|" with at most 10 characters before it is cut off together with that prefix.
                // "t=ab|Hello" yields "Hello", while a bar at index 11 or later stays in the text.
                int idx = value.indexOf("|");
                if (idx >= 0 && idx <= 10)
                    value = value.substring(idx + 1);
                return value;
            }
        }
        // "" here becomes the tag itself in translate.
        return "";
    }

    // ----------------------------------------------------------------
    // Translate with parameters
    // ----------------------------------------------------------------

    /**
     * Translates the tag and substitutes the number for placeholder "^1".
     */
    public static String translateWithNumber(String tag, int number)
    {
        // A negative number keeps its sign: -3 substitutes "-3".
        return translateWithArg(tag, number + "");
    }

    /**
     * Translates the tag and substitutes the formula for placeholder "^1".
     */
    public static String translateWithFormula(String tag, MathElement formula)
    {
        return translateWithArg(tag, MathElement.toPlainString(formula));
    }

    /**
     * Translates the tag and substitutes any string argument for placeholder "^1".
     */
    public static String translateWithArg(String tag, String arg)
    {
        String text = translateWithShortcuts(tag);
        int pos = text.indexOf("^1");
        // With no "^1" the argument is dropped and the text is returned unchanged; only the first
        // "^1" is replaced.
        if (pos < 0)
            return text;
        return text.substring(0, pos) + arg + text.substring(pos + 2, text.length());
    }

    /**
     * Translates the tag and substitutes two string arguments for placeholders ^1 and ^2.
     */
    public static String translateWithArgs(String tag, String arg1, String arg2)
    {
        String text = translateWithShortcuts(tag);

        // "^1" is filled before "^2" is searched, so an arg1 containing "^2" gets arg2 put into
        // it. "^1 of ^2" with "3" and "10" gives "3 of 10".
        int pos = text.indexOf("^1");
        if (pos >= 0)
            text = text.substring(0, pos) + arg1 + text.substring(pos + 2, text.length());

        pos = text.indexOf("^2");
        if (pos >= 0)
            text = text.substring(0, pos) + arg2 + text.substring(pos + 2, text.length());

        return text;
    }

    /**
     * Translates the tags separated by the given character and joins the results with spaces.
     */
    public static String translateSplit(String tags, char separator)
    {
        // Only the whole string is trimmed, not each piece. "a,b" with ',' gives translate("a") +
        // " " + translate("b") + " ", always with a trailing space; blank input gives "".
        tags = tags.trim();
        String result = "";

        while (tags.length() > 0)
        {
            int pos = tags.indexOf(separator);
            if (pos < 0)
            {
                result += translate(tags) + " ";
                tags = "";
            }
            else
            {
                result += translate(tags.substring(0, pos)) + " ";
                tags = tags.substring(pos + 1);
            }
        }
        return result;
    }

    // ----------------------------------------------------------------
    // Special tag handling
    // ----------------------------------------------------------------

    /**
     * Handles special tags like @site and @nomOuPseudo.
     */
    public static String translateSpecialKey(String key)
    {
        // Keys match exactly and case-sensitively.
        if (key.equals("@site"))
            return translate("site") + " : " + AppState.siteHome;

        if (key.equals("@nomOuPseudo"))
        {
            // A set pseudo takes precedence over a site name.
            if (AppState.hasPseudo())
                return translate("je_suis") + " " + AppState.userName
                        + " (" + translate("pseudo") + ")";
            if (AppState.hasSiteName())
                return translate("je_suis") + " " + AppState.nameOrPseudo;
        }

        // Unknown keys, and @nomOuPseudo with neither name set, give "".
        return "";
    }

    // ----------------------------------------------------------------
    // Names the callers use for the methods above
    // ----------------------------------------------------------------

    public static String get(String tag) { return translate(tag); }

    public static String getString(String tag) { return translate(tag); }

    // "" when the tag has no entry, unlike translate which falls back to the tag.
    public static String optional(String tag) { return translateWithShortcuts(tag); }

    public static String count(String tag, int number) { return translateWithNumber(tag, number); }

    public static String format(String tag, String arg) { return translateWithArg(tag, arg); }

}
