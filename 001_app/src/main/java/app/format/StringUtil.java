package app.format;

import java.text.Normalizer;

import app2.AppState;

/**
 * String helpers shared by the whole application: the log, fields of delimited strings (server
 * replies "|key=value|", file headers key=value or key="value", styles "key:value;"), integer
 * parsing with a default, boolean tags of the option trees, and file names, paths and URLs.
 */
public class StringUtil {

    /** Version of this build; a "DEV" inside marks a development build. */
    public static String versionTag = "2.3";

    /** Punctuation that the search passes over unless it is significant (flag P). */
    private static final String PUNCTUATION = ",;:!?.'\"-_";

    /** Characters that may not appear in a file name. */
    private static final String FILE_NAME_FORBIDDEN = "\\/:*?\"<>|";

    private static long logStartTime = 0;

    // ----------------------------------------------------------------
    // Log
    // ----------------------------------------------------------------

    public static void log(String message) {
        System.out.println(message);
    }

    public static void info(String message) {
        System.out.println(message);
    }

    public static void trace(String message) {
        System.out.println(message);
    }

    public static void warn(String message) {
        System.err.println("warning: " + message);
    }

    public static void error(String message) {
        System.err.println("error: " + message);
    }

    public static void logError(String message) {
        System.err.println(message);
    }

    public static void alert(String message) {
        System.err.println(message);
    }

    /** Logs the message and starts the clock that logEnd reads. */
    public static void logStart(String message) {
        logStartTime = System.currentTimeMillis();
        log(message);
    }

    /** Logs the message with the time spent since the last logStart. */
    public static void logEnd(String message) {
        log(message + " (" + (System.currentTimeMillis() - logStartTime) + " ms)");
    }

    // ----------------------------------------------------------------
    // Fields of delimited strings
    // ----------------------------------------------------------------

    /**
     * Index where the field "name" + eq starts in s: at the start, or after sep or a space. -1
     * when absent.
     */
    private static int fieldStart(String s, String sep, String name, String eq) {
        if (s == null || name == null)
            return -1;
        String key = name + eq;
        int i = s.indexOf(key);
        while (i >= 0) {
            if (i == 0 || s.startsWith(sep, i - sep.length()) || s.charAt(i - 1) <= ' ')
                return i;
            i = s.indexOf(key, i + 1);
        }
        return -1;
    }

    /**
     * Value of the field name in s, where fields are separated by sep and the name is followed by
     * eq: extractValue("|megaversion=3|url_php=x|", "url_php", "|", "=") gives "x". The value runs
     * to the next sep or to the end; "" when the field is absent.
     */
    public static String extractValue(String s, String name, String sep, String eq) {
        int i = fieldStart(s, sep, name, eq);
        if (i < 0)
            return "";
        int start = i + name.length() + eq.length();
        int end = s.indexOf(sep, start);
        return end < 0 ? s.substring(start) : s.substring(start, end);
    }

    /** Field of a server reply "|key=value|key2=value2|"; "" when absent. */
    public static String extractField(String s, char sep, String name) {
        return extractValue(s, name, String.valueOf(sep), "=");
    }

    public static String fieldValue(String s, char sep, String name) {
        return extractField(s, sep, name);
    }

    /** Field of a style suffix "quote:2;id:12;": getField(style, ';', "quote", ':') gives "2". */
    public static String getField(String s, char sep, String name, char eq) {
        return extractValue(s, name, String.valueOf(sep), String.valueOf(eq));
    }

    /**
     * Returns s with the field name set to value: an existing field is replaced where it stands, a
     * new one is appended as name eq value sep. An empty value removes the field.
     */
    public static String setField(String s, char sep, String name, char eq, String value) {
        if (s == null)
            s = "";
        String field = value.equals("") ? "" : name + eq + value + sep;
        int i = fieldStart(s, String.valueOf(sep), name, String.valueOf(eq));
        if (i >= 0) {
            int end = s.indexOf(sep, i + name.length() + 1);
            end = end < 0 ? s.length() : end + 1;
            return s.substring(0, i) + field + s.substring(end);
        }
        if (field.equals(""))
            return s;
        if (!s.equals("") && s.charAt(s.length() - 1) != sep)
            s = s + sep;
        return s + field;
    }

    /**
     * Parameter of a file header such as `<?epsilon encrypt=1 Live=5 Title="My notes"`:
     * getParam(header, ' ', "Title", '=') gives "My notes". A value in double quotes runs to the
     * closing quote and may hold sep; otherwise it runs to the next sep. "" when absent.
     */
    public static String getParam(String s, char sep, String name, char eq) {
        int i = fieldStart(s, String.valueOf(sep), name, String.valueOf(eq));
        if (i < 0)
            return "";
        int start = i + name.length() + 1;
        if (start < s.length() && s.charAt(start) == '"') {
            int end = s.indexOf('"', start + 1);
            return end < 0 ? s.substring(start + 1) : s.substring(start + 1, end);
        }
        int end = s.indexOf(sep, start);
        return end < 0 ? s.substring(start) : s.substring(start, end);
    }

    /** Value of name=value in a header; see getParam. */
    public static String firstToken(String s, char sep, String name) {
        return getParam(s, sep, name, '=');
    }

    /**
     * Entry of a tagged block "start name sep value start name2 sep value2 ... start": the value
     * runs to the next start or to the end; "" when the entry is absent.
     */
    public static String extractTagged(String body, String name, String start, String sep) {
        if (body == null)
            return "";
        String open = start + name + sep;
        int i = body.indexOf(open);
        if (i < 0)
            return "";
        int b = i + open.length();
        int e = body.indexOf(start, b);
        return e < 0 ? body.substring(b) : body.substring(b, e);
    }

    /** Field number n (from 0) of s split by sep, trimmed; "" when there is no such field. */
    public static String firstField(String s, int n, String sep) {
        if (s == null)
            return "";
        int start = 0;
        for (int k = 0; k < n; k++) {
            int i = s.indexOf(sep, start);
            if (i < 0)
                return "";
            start = i + sep.length();
        }
        int end = s.indexOf(sep, start);
        return (end < 0 ? s.substring(start) : s.substring(start, end)).trim();
    }

    // ----------------------------------------------------------------
    // Numbers
    // ----------------------------------------------------------------

    /**
     * Reads the integer at start: leading spaces, an optional sign, then digits up to the first
     * other character, so "2013-12-13" gives 2013 and "24pt" gives 24. Gives def when there is no
     * digit or the value does not fit in an int.
     */
    public static int parseIntAt(String s, int start, int def) {
        if (s == null || start < 0)
            return def;
        int n = s.length();
        int i = start;
        while (i < n && s.charAt(i) <= ' ')
            i++;
        boolean negative = false;
        if (i < n && (s.charAt(i) == '-' || s.charAt(i) == '+')) {
            negative = s.charAt(i) == '-';
            i++;
        }
        long value = 0;
        int digits = 0;
        while (i < n && s.charAt(i) >= '0' && s.charAt(i) <= '9') {
            value = value * 10 + (s.charAt(i) - '0');
            if (value > (long) Integer.MAX_VALUE + 1)
                return def;
            digits++;
            i++;
        }
        if (digits == 0)
            return def;
        if (negative)
            value = -value;
        if (value > Integer.MAX_VALUE)
            return def;
        return (int) value;
    }

    public static int parseIntOrDefault(String s, int start, int def) {
        return parseIntAt(s, start, def);
    }

    public static int parseInt(String s, int start, int def) {
        return parseIntAt(s, start, def);
    }

    public static int parseDigitsAt(String s, int start, int def) {
        return parseIntAt(s, start, def);
    }

    public static int parseNumberPrefix(String s, int start, int def) {
        return parseIntAt(s, start, def);
    }

    public static int parseIndex(String s, int start, int def) {
        return parseIntAt(s, start, def);
    }

    public static int parseRange(String s, int start, int def) {
        return parseIntAt(s, start, def);
    }

    public static int parseBounded(String s, int start, int def) {
        return parseIntAt(s, start, def);
    }

    public static int toInt(String s, int start, int def) {
        return parseIntAt(s, start, def);
    }

    /** The integer s starts with, or 0. */
    public static int toInteger(String s) {
        return parseIntAt(s, 0, 0);
    }

    public static String intToString(int n) {
        return String.valueOf(n);
    }

    public static String formatNumber(int n) {
        return intToString(n);
    }

    /** n written with at least width digits, zeros in front: pad(5, 2) gives "05". */
    public static String pad(int n, int width) {
        String digits = String.valueOf(Math.abs(n));
        StringBuilder sb = new StringBuilder();
        if (n < 0)
            sb.append('-');
        for (int k = digits.length(); k < width; k++)
            sb.append('0');
        return sb.append(digits).toString();
    }

    // ----------------------------------------------------------------
    // Boolean tags of the option and mode trees
    // ----------------------------------------------------------------

    /** tagVrai for true, null (absent entry) for false; readers test != null. */
    public static MathElement fromBoolean(boolean b) {
        return b ? TagKeys.tagVrai : null;
    }

    public static MathElement toBoolTag(boolean b) {
        return fromBoolean(b);
    }

    /** tagVrai or tagFaux, for flags true by default; readers test != tagFaux. */
    public static MathElement toFlagTag(boolean b) {
        return b ? TagKeys.tagVrai : TagKeys.tagFaux;
    }

    // ----------------------------------------------------------------
    // Replacing, counting, matching
    // ----------------------------------------------------------------

    /** Replaces every occurrence of var in sb by value. */
    public static void replaceVar(StringBuffer sb, String var, String value) {
        if (var.equals(""))
            return;
        if (value == null)
            value = "";
        int i = sb.indexOf(var);
        while (i >= 0) {
            sb.replace(i, i + var.length(), value);
            i = sb.indexOf(var, i + value.length());
        }
    }

    public static void replaceInBuffer(StringBuffer sb, String from, String to) {
        replaceVar(sb, from, to);
    }

    /** s with the character at index replaced by c; s unchanged for an index outside it. */
    public static String replaceAt(String s, int index, char c) {
        if (index < 0 || index >= s.length())
            return s;
        return s.substring(0, index) + c + s.substring(index + 1);
    }

    public static int countChar(char c, String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) == c)
                n++;
        return n;
    }

    /** Number of characters of text[from..to] (both included) that belong to chars. */
    public static int countCharsIn(String chars, CharSequence text, int from, int to) {
        int n = 0;
        for (int i = Math.max(from, 0); i <= to && i < text.length(); i++)
            if (chars.indexOf(text.charAt(i)) >= 0)
                n++;
        return n;
    }

    /** Number of characters of text that belong to chars. */
    public static int countIn(String chars, CharSequence text) {
        return countCharsIn(chars, text, 0, text.length() - 1);
    }

    public static int count(String chars, CharSequence text) {
        return countIn(chars, text);
    }

    /** Last index at or before from of a character of chars in text, or -1. */
    public static int lastIndexOfAny(String chars, CharSequence text, int from) {
        for (int i = Math.min(from, text.length() - 1); i >= 0; i--)
            if (chars.indexOf(text.charAt(i)) >= 0)
                return i;
        return -1;
    }

    public static int indexOfChar(String s, char c) {
        return s.indexOf(c);
    }

    /** Whether text holds key at index pos. */
    public static boolean startsWithAt(String key, CharSequence text, int pos) {
        if (text == null || pos < 0 || pos + key.length() > text.length())
            return false;
        for (int k = 0; k < key.length(); k++)
            if (text.charAt(pos + k) != key.charAt(k))
                return false;
        return true;
    }

    public static boolean containsAt(String key, CharSequence text, int pos) {
        return startsWithAt(key, text, pos);
    }

    public static boolean matchesAt(String key, CharSequence text, int pos) {
        return startsWithAt(key, text, pos);
    }

    public static boolean matchesBuffer(String key, CharSequence text, int pos) {
        return startsWithAt(key, text, pos);
    }

    public static String join(String a, String b) {
        return a + b;
    }

    public static String trim(String s) {
        return s.trim();
    }

    // ----------------------------------------------------------------
    // Text search (find and replace)
    // ----------------------------------------------------------------

    private static boolean isPunctuation(char c) {
        return PUNCTUATION.indexOf(c) >= 0;
    }

    /**
     * Text as the search compares it. Without the flag P, punctuation is dropped, so a word made
     * only of punctuation gives "". Without the flag C the case is lowered; without keepAccents
     * the accents are dropped.
     */
    public static String normalize(String text, String flags, boolean keepAccents) {
        boolean keepPunctuation = flags.indexOf('P') >= 0;
        boolean keepCase = flags.indexOf('C') >= 0;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!keepPunctuation && isPunctuation(c))
                continue;
            sb.append(keepCase ? c : Character.toLowerCase(c));
        }
        return keepAccents ? sb.toString() : stripAccents(sb.toString());
    }

    /**
     * Matches key in text from index i and returns the index of the last character matched, or -1.
     * Without significant punctuation, punctuation in text is passed over; without keepAccents an
     * accented letter of text matches its base letter.
     */
    public static int matchEnd(String key, String text, int i, boolean keepAccents, boolean punctuationSignificant) {
        if (key.length() == 0)
            return -1;
        int j = i;
        int n = text.length();
        for (int k = 0; k < key.length(); k++) {
            if (!punctuationSignificant)
                while (j < n && isPunctuation(text.charAt(j)) && !isPunctuation(key.charAt(k)))
                    j++;
            if (j >= n)
                return -1;
            char a = key.charAt(k), b = text.charAt(j);
            if (keepAccents ? a != b : !stripAccents(String.valueOf(a)).equals(stripAccents(String.valueOf(b))))
                return -1;
            j++;
        }
        return j - 1;
    }

    /**
     * Whether a match ending at end ends a word: the text ends there, or punctuation follows
     * (without significant punctuation, only punctuation may follow up to the end).
     */
    public static boolean isWordBoundary(String text, int end, boolean punctuationSignificant) {
        int j = end + 1;
        int n = text.length();
        if (j >= n)
            return true;
        if (!isPunctuation(text.charAt(j)))
            return false;
        if (punctuationSignificant)
            return true;
        while (j < n && isPunctuation(text.charAt(j)))
            j++;
        return j >= n;
    }

    // ----------------------------------------------------------------
    // Character classes
    // ----------------------------------------------------------------

    public static boolean isLetter(char c) {
        return Character.isLetter(c);
    }

    /** Characters of a mode name in a file header (write, endTest...). */
    public static boolean isModeChar(char c) {
        return Character.isLetter(c);
    }

    /** Characters passed over when looking back from the caret mark: spaces and controls. */
    public static boolean isIgnorable(char c) {
        return c <= ' ' || c == '\u00a0';
    }

    /**
     * Whether text holds sentence punctuation, which makes it a word rather than a formula: one of
     * ;:!?" or a period or comma followed by a space or ending the text (a decimal point inside a
     * number does not count).
     */
    public static boolean hasPunct(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (";:!?\"\u00ab\u00bb".indexOf(c) >= 0)
                return true;
            if ((c == '.' || c == ',') && (i == s.length() - 1 || s.charAt(i + 1) <= ' '))
                return true;
        }
        return false;
    }

    /** Whether the text is a web address (http:// or https://), which is kept as a link word. */
    public static boolean isSimpleText(String s) {
        return s.startsWith("http://") || s.startsWith("https://");
    }

    /** Whether the text is a plain decimal number: an optional minus, digits, one '.' or ','. */
    public static boolean isPlainWord(String s) {
        int i = s.startsWith("-") ? 1 : 0;
        int digits = 0, separators = 0;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9')
                digits++;
            else if ((c == '.' || c == ',') && separators == 0)
                separators++;
            else
                return false;
        }
        return digits > 0;
    }

    /** Whether the text is an operator symbol that is written with a space on each side. */
    public static boolean isOperator(String s) {
        if (s == null || s.length() == 0)
            return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int type = Character.getType(c);
            if (type != Character.MATH_SYMBOL && type != Character.DASH_PUNCTUATION && "*/".indexOf(c) < 0)
                return false;
        }
        return true;
    }

    // ----------------------------------------------------------------
    // Markup
    // ----------------------------------------------------------------

    public static String toMathMlText(String s) {
        return MathMlHtmlExporter.escapeMarkupChars(s);
    }

    /**
     * In sb[from..to] (both included), turns character references back into characters (&lt;
     * &gt; &amp; &quot; &#39; &nbsp; &#n; &#xh;) and line breaks and tabs into spaces, so that
     * text taken from HTML source compares with the plain text of the same clipboard.
     */
    public static void normalizeRange(StringBuffer sb, int from, int to) {
        int end = Math.min(to + 1, sb.length());
        int i = Math.max(from, 0);
        while (i < end) {
            char c = sb.charAt(i);
            if (c == '\r' || c == '\n' || c == '\t') {
                sb.setCharAt(i, ' ');
            } else if (c == '&') {
                int semi = sb.indexOf(";", i);
                if (semi > i && semi < end && semi - i <= 10) {
                    String name = sb.substring(i + 1, semi);
                    int code = -1;
                    if (name.equals("lt")) code = '<';
                    else if (name.equals("gt")) code = '>';
                    else if (name.equals("amp")) code = '&';
                    else if (name.equals("quot")) code = '"';
                    else if (name.equals("apos")) code = '\'';
                    else if (name.equals("nbsp")) code = ' ';
                    else if (name.startsWith("#x") || name.startsWith("#X")) {
                        try { code = Integer.parseInt(name.substring(2), 16); } catch (Exception ex) { code = -1; }
                    } else if (name.startsWith("#")) {
                        try { code = Integer.parseInt(name.substring(1)); } catch (Exception ex) { code = -1; }
                    }
                    if (code >= 0 && code <= 0xFFFF) {
                        sb.replace(i, semi + 1, String.valueOf((char) code));
                        end -= semi - i;
                    }
                }
            }
            i++;
        }
    }

    // ----------------------------------------------------------------
    // Names and labels
    // ----------------------------------------------------------------

    /**
     * A name read back from a symbol: trimmed, and the lone "_" that an empty symbol name is stored
     * as gives "".
     */
    public static String normalizeName(String s) {
        s = s.trim().replace('\u00a0', ' ');
        return s.equals("_") ? "" : s;
    }

    public static String normalize(String s) {
        return normalizeName(s);
    }

    /** The name as stored in the option file: one symbol, its spaces kept as no-break spaces. */
    public static String toStoredName(String s) {
        return s.trim().replace(' ', '\u00a0');
    }

    /** Lower-case trimmed form of a title, for comparing with keys. */
    public static String normalizeKey(String s) {
        return s.trim().toLowerCase();
    }

    /** Text without its accents: each accented letter becomes its base letter. */
    public static String stripAccents(String s) {
        String decomposed = Normalizer.normalize(s, Normalizer.Form.NFD);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < decomposed.length(); i++) {
            char c = decomposed.charAt(i);
            if (Character.getType(c) != Character.NON_SPACING_MARK)
                sb.append(c);
        }
        return sb.toString();
    }

    /** File name as sorted: accents removed (the sort ignores case). */
    public static String normalizeText(String s) {
        return stripAccents(s);
    }

    /** Trimmed text with its first letter in upper case. */
    public static String prettify(String s) {
        s = s.trim();
        if (s.equals(""))
            return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** A title for a file header, where it stands between double quotes: no quote, no line break. */
    public static String cleanTitle(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"')
                continue;
            sb.append(c < ' ' ? ' ' : c);
        }
        return sb.toString().trim();
    }

    /** A forum subject: one trimmed line. */
    public static String formatSubject(String s) {
        return cleanTitle(s.replace('"', '\''));
    }

    /** The label of a document tab: the file name without its folders. */
    public static String cleanLabel(String s) {
        return getFileName(s);
    }

    /** The part after the last '/' or '\\' (the file name of a path or URL). */
    public static String trailingPart(String s) {
        return getFileName(s);
    }

    /** s from start up to end (excluded); a negative end means up to the end of s. */
    public static String cut(String s, int start, int end) {
        if (end < 0 || end > s.length())
            end = s.length();
        start = Math.max(0, Math.min(start, end));
        return s.substring(start, end);
    }

    public static String padLabel(String s, int start, int end) {
        return cut(s, start, end);
    }

    /** Class resource of a numbered document icon: the number is spec[start..end). */
    public static String iconPath(String spec, int start, int end) {
        return "/ressources/appicons/doc" + cut(spec, start, end) + ".png";
    }

    // ----------------------------------------------------------------
    // Files, paths and URLs
    // ----------------------------------------------------------------

    private static int lastSlash(String s) {
        return Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
    }

    /** Index of the last '/' or '\\' (or of the system separator), or -1. */
    public static int lastSeparator(String s) {
        int i = lastSlash(s);
        if (AppState.separator != null && !AppState.separator.equals(""))
            i = Math.max(i, s.lastIndexOf(AppState.separator));
        return i;
    }

    /** The name after the last separator; the whole text when there is none. */
    public static String getFileName(String path) {
        return path.substring(lastSeparator(path) + 1);
    }

    /** The path before the last separator, without it; "" when there is none. */
    public static String getParentPath(String path) {
        int i = lastSeparator(path);
        return i < 0 ? "" : path.substring(0, i);
    }

    /** Key of the folder list entry of a file: its folder. */
    public static String toSecondaryKey(String path) {
        return getParentPath(path);
    }

    /** Index of the dot that starts the extension of the file name, or -1. */
    public static int lastDotIndex(String path) {
        int dot = path.lastIndexOf('.');
        return dot > lastSeparator(path) ? dot : -1;
    }

    public static int extensionIndex(String path) {
        return lastDotIndex(path);
    }

    public static int indexOfExtensionMark(String path) {
        return lastDotIndex(path);
    }

    public static String stripExtension(String path) {
        int dot = lastDotIndex(path);
        return dot < 0 ? path : path.substring(0, dot);
    }

    /**
     * The key of a menu entry "key -|- label": the part before the menu separator, trimmed.
     */
    public static String normalizeValue(String entry) {
        int i = entry.indexOf(AppState.menuSeparator);
        if (i >= 0)
            entry = entry.substring(0, i);
        return entry.trim();
    }

    /** A file path taken from a menu entry: without its label, trimmed. */
    public static String cleanPath(String path) {
        return normalizeValue(path);
    }

    /** A downloaded file name as stored locally: '/' gives a subfolder, forbidden characters '_'. */
    public static String toFileName(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '/')
                sb.append(AppState.separator.equals("") ? "/" : AppState.separator);
            else if (c < ' ' || FILE_NAME_FORBIDDEN.indexOf(c) >= 0)
                sb.append('_');
            else
                sb.append(c);
        }
        return sb.toString();
    }

    public static String sanitize(String name) {
        return toFileName(name);
    }

    public static String sanitizeName(String name) {
        return toFileName(name);
    }

    /**
     * Default name to save a document under: the file name of its title without folders nor
     * extension, forbidden characters replaced by '_'.
     */
    public static String sanitizeFileName(String title) {
        String name = stripExtension(getFileName(title.trim()));
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append(c < ' ' || FILE_NAME_FORBIDDEN.indexOf(c) >= 0 ? '_' : c);
        }
        return sb.toString().trim();
    }

    /**
     * Path with "." and "name/.." segments removed, so "http://site/prog/../live/a.eplw" gives
     * "http://site/live/a.eplw". The scheme and host are kept.
     */
    public static String normalizePath(String path) {
        int root = 0;
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int host = path.indexOf('/', scheme + 3);
            root = host < 0 ? path.length() : host + 1;
        }
        String head = path.substring(0, root);
        String[] parts = path.substring(root).split("/", -1);
        java.util.ArrayList<String> kept = new java.util.ArrayList<String>();
        for (int k = 0; k < parts.length; k++) {
            String part = parts[k];
            boolean last = k == parts.length - 1;
            if (part.equals(".")) {
                if (last) kept.add("");
            } else if (part.equals("..") && !kept.isEmpty() && !kept.get(kept.size() - 1).equals("..")) {
                kept.remove(kept.size() - 1);
                if (last) kept.add("");
            } else {
                kept.add(part);
            }
        }
        StringBuilder sb = new StringBuilder(head);
        for (int k = 0; k < kept.size(); k++) {
            if (k > 0)
                sb.append('/');
            sb.append(kept.get(k));
        }
        return sb.toString();
    }

    /** A URL to fetch: dot segments resolved and spaces written %20. */
    public static String toUrl(String url) {
        return normalizePath(url.trim()).replace(" ", "%20");
    }

    /** A local folder as a URI path: '/' separators, spaces written %20, no final '/'. */
    public static String toUriPath(String dir) {
        String s = dir.replace('\\', '/').replace(" ", "%20");
        while (s.endsWith("/") && s.length() > 1)
            s = s.substring(0, s.length() - 1);
        return s;
    }
}
