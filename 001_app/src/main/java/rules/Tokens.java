/*
 * Converts LaTeX into document markup of sections, paragraphs and formulas in 1D syntax.
 * convertLatex strips comments, reads the title, author and date from the preamble and feeds the
 * body to a DocumentWriter; tokenize scans plain text itself and feeds the writer formulas and
 * plain text directly. The writer quotes collected text into the open paragraph and closes
 * paragraphs into its output, recursing through convertText. MathWriter converts each formula,
 * looking commands up among the declared operators, then in SYMBOLS. Untranslated commands are
 * counted in the static unknown map, which is cleared when either entry point starts and published
 * into unhandled when it ends.
 */
package rules;

import java.util.LinkedHashMap;
import java.util.Map;

import app.format.ConsList;
import app.format.IntTerm;
import app.format.MathElement;
import app.format.NumberFormats;
import app.format.Symbol;
import app.format.TagKeys;
import app2.Settings;

/**
 * LaTeX import. convertLatex turns a whole LaTeX file into the document markup that
 * MathElement.parseBuffer reads (Eps8 sections and paragraphs, quoted text, formulas between
 * <math> tags), and tokenize does the same for plain text whose formulas are written between $.
 * A formula is written in the 1D syntax of the formula reader: {name [arg] [arg]} for an operator
 * (name is the lu1D read form, or its nom), x^[..] and x_[..] for scripts, [..] for an invisible
 * group. A LaTeX command is found in NumberFormats.commandNodes, the (command operator) pairs built
 * from the commandeLatex field of each operator.
 * <p>
 * A tabular is kept as its LaTeX rows between <tabular> tags: LayoutBox cuts it into rows at
 * rowEnd and into cells at cellSeparator.
 */
public class Tokens {

	/**
	 * The LaTeX commands the last conversions could not translate, as a list of (command count)
	 * pairs; null when there is none. Filled only when the option "affi_latex_inconnu"
	 * (Settings.enableRedo) is on.
	 */
	public static MathElement unhandled = null;

	/** End of a table row in the tabular markup, LaTeX's \\. */
	public static String rowEnd = "\\\\";

	/** Separator of the cells of a table row in the tabular markup, LaTeX's &. */
	public static String cellSeparator = "&";

	/**
	 * Tag of one paragraph in the output; endParagraph writes one such element per non-empty
	 * paragraph.
	 */
	private static final String PARAGRAPH = "Eps8Par-1";
	/**
	 * Tag of the single section that result() wraps around every paragraph.
	 */
	private static final String SECTION = "Eps8Sec-1";
	/**
	 * Tag around a table's rows; table() writes it as raw markup inside a paragraph of its own.
	 */
	private static final String TABLE = "tabular";

	// paragraph styles: bold and zoom (StyleUtil: char 1 codes the zoom as 5 * (code - 60))
	private static final String STYLE_TITLE = "Bd%align:center;";
	/**
	 * Used both for the author and for the date that \maketitle prints; it is the same string as
	 * STYLE_CENTER.
	 */
	private static final String STYLE_AUTHOR = "%align:center;";
	/**
	 * Section, chapter and part headings; the next two styles serve the lower levels, and the last
	 * of them also serves \paragraph and \subparagraph.
	 */
	private static final String STYLE_SECTION = "BZ";
	private static final String STYLE_SUBSECTION = "BU";
	private static final String STYLE_SUBSUBSECTION = "BS";
	/**
	 * Display formulas, captions and the rows of a center environment each get this paragraph
	 * style.
	 */
	private static final String STYLE_CENTER = "%align:center;";

	/**
	 * Maps each command name to the number of times it was met untranslated, in first-seen order.
	 * It is static, so every writer and every MathWriter of a conversion, nested ones included,
	 * counts into it.
	 */
	private static Map<String, Integer> unknown = new LinkedHashMap<String, Integer>();

	//******************************************************************************public

	/** A whole LaTeX file (starting with \documentclass) as document markup. */
	public static StringBuffer convertLatex(StringBuffer latex) {
		// Counts start afresh for each conversion; unhandled is not reset here, so what earlier
		// conversions published stays in it.
		unknown.clear();
		// Comments are removed before anything is searched, so a commented-out \title or
		// \begin{document} is not found.
		String text = stripComments(latex.toString());
		// Each is the first brace group after its command in the whole text, or empty when the
		// command is absent or not directly followed by {, as in \title[short]{...}.
		String title = argumentOf(text, "\\title");
		String author = argumentOf(text, "\\author");
		String date = argumentOf(text, "\\date");
		int begin = text.indexOf("\\begin{document}");
		// lastIndexOf takes the last \end{document}, so text after an earlier mention stays in the
		// body.
		int end = text.lastIndexOf("\\end{document}");
		String body;
		if (begin >= 0) {
			// When \end{document} is missing or comes before the begin, the body runs to the end
			// of the text: with begin at 100 and no end, end is -1 and the substring ends at the
			// text length.
			body = text.substring(begin + "\\begin{document}".length(), end > begin ? end : text.length());
		} else {
			body = text;
		}
		DocumentWriter writer = new DocumentWriter();
		// Stored before conversion because \maketitle in the body reads them.
		writer.titles = new String[] { title, author, date };
		writer.convertText(body);
		// The last paragraph has no blank line after it, so it is closed here.
		writer.endParagraph();
		// Runs after the conversion, once every unknown command has been counted.
		publishUnknown();
		return writer.result();
	}

	/**
	 * Text whose formulas are written between $ (or $$) as document markup: one paragraph per
	 * blank-line separated block, the formulas read as LaTeX. A \$ stands for a dollar sign.
	 */
	public static StringBuffer tokenize(StringBuffer text) {
		// Same per-conversion reset as in convertLatex. Only the formulas go through LaTeX
		// conversion; the text between them is written character by character, so LaTeX commands
		// outside dollars stay literal.
		unknown.clear();
		DocumentWriter writer = new DocumentWriter();
		String s = text.toString();
		int length = s.length();
		int i = 0;
		while (i < length) {
			char c = s.charAt(i);
			// Checked before the $ case, so an escaped dollar is printed and never opens a
			// formula.
			if (c == '\\' && i + 1 < length && s.charAt(i + 1) == '$') {
				writer.text("$");
				i += 2;
			} else if (c == '$') {
				// $$ opens a display formula, which here is still written inline with math, not as
				// a centred paragraph of its own.
				boolean display = i + 1 < length && s.charAt(i + 1) == '$';
				int start = i + (display ? 2 : 1);
				// The search starts after the opening delimiter; closingDollar skips escaped
				// characters, so \$ inside the formula does not close it.
				int close = closingDollar(s, start, display);
				// For an unclosed formula, the rest of the text, opening dollar included, becomes
				// plain text and the scan stops.
				if (close < 0) {
					writer.text(s.substring(i));
					break;
				}
				writer.math(s.substring(start, close));
				// Skips the closing delimiter: one character, or two for $$.
				i = close + (display ? 2 : 1);
			} else if (c == '\n' && blankLineAt(s, i)) {
				writer.endParagraph();
				while (i < length && Character.isWhitespace(s.charAt(i)))
					i++;
			} else {
				// Line breaks and tabs become blanks, which text() then merges with neighbouring
				// blanks.
				writer.text(c == '\n' || c == '\r' || c == '\t' ? " " : String.valueOf(c));
				i++;
			}
		}
		writer.endParagraph();
		publishUnknown();
		return writer.result();
	}

	//******************************************************************************text helpers

	private static String stripComments(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		int length = text.length();
		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);
			// An escaped pair is copied whole, so \% is kept as text and never starts a comment.
			// This also consumes both backslashes of \\, so in \\% the % does start one.
			if (c == '\\' && i + 1 < length) {
				sb.append(c).append(text.charAt(i + 1));
				i++;
			} else if (c == '%') {
				// The loop stops with i on the line break, and the for increment skips it: "a %
				// c\nb" becomes "a b".
				while (i < length && text.charAt(i) != '\n')
					i++;
				// the line break after a comment joins the lines
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Callers pass i at a line break. The result is true when the next line holds only whitespace,
	 * or when only whitespace remains: for "a\n  \nb" it is true at the first break, and for
	 * "a\nb" it is false.
	 */
	private static boolean blankLineAt(String s, int i) {
		for (int j = i + 1; j < s.length(); j++) {
			char c = s.charAt(j);
			if (c == '\n')
				return true;
			if (!Character.isWhitespace(c))
				return false;
		}
		return true;
	}

	/**
	 * Returns the index of the closing $ (the first of the two for a display formula), or -1 when
	 * none follows.
	 */
	private static int closingDollar(String s, int from, boolean display) {
		for (int j = from; j < s.length(); j++) {
			char c = s.charAt(j);
			// A backslash skips the next character, so \$ in a formula does not close it.
			if (c == '\\') {
				j++;
			} else if (c == '$') {
				// An inline formula ends at any single $; a display one ends only at $$, so a lone
				// $ inside it is passed over.
				if (!display)
					return j;
				if (j + 1 < s.length() && s.charAt(j + 1) == '$')
					return j;
			}
		}
		return -1;
	}

	/** The brace group that follows the first occurrence of command, or "". */
	private static String argumentOf(String text, String command) {
		int i = text.indexOf(command + "{");
		if (i < 0)
			return "";
		// start is the index of the opening brace, and the substring leaves both braces out. An
		// unbalanced group runs to the end of the text.
		int start = i + command.length();
		int end = matchingBrace(text, start);
		return text.substring(start + 1, end);
	}

	/** Index of the brace closing the one at open (the end of the text when unbalanced). */
	private static int matchingBrace(String s, int open) {
		// Callers pass the index of {, [ or (. Only that kind of bracket is counted, so braces
		// inside a [..] group do not affect where it ends.
		char o = s.charAt(open);
		char c = o == '{' ? '}' : o == '[' ? ']' : o == '(' ? ')' : o;
		int depth = 0;
		for (int j = open; j < s.length(); j++) {
			char x = s.charAt(j);
			// An escaped character is skipped, so \{ or \} never changes the depth.
			if (x == '\\') {
				j++;
			} else if (x == o) {
				// Depth starts at 0 and the opening bracket itself brings it to 1: for "{a{b}c}"
				// from 0, the depth goes 1, 2, 1, 0 and 6 is returned.
				depth++;
			} else if (x == c) {
				depth--;
				if (depth == 0)
					return j;
			}
		}
		return s.length();
	}

	/**
	 * Characters the markup reader treats specially, written as ~hex codes, which
	 * MathElement.copyUnescaped turns back into the character.
	 */
	private static String encode(String text) {
		// Each listed character becomes ~ followed by its code as four lowercase hex digits, so "
		// becomes ~0022. Control characters such as line breaks become blanks.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"' || c == '~' || c == '[' || c == ']' || c == '<' || c == '`')
				sb.append('~').append(String.format("%04x", (int) c));
			else if (c < ' ')
				sb.append(' ');
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Called for every untranslated command in text or formulas, including \newcommand definitions
	 * that are skipped.
	 */
	private static void noteUnknown(String command) {
		Integer count = unknown.get(command);
		unknown.put(command, count == null ? 1 : count + 1);
	}

	private static void publishUnknown() {
		// With the option off nothing is published, although the counts were still kept during the
		// conversion.
		if (!Settings.enableRedo)
			return;
		for (Map.Entry<String, Integer> entry : unknown.entrySet()) {
			// Each map entry becomes a (symbol count) pair that is added to unhandled.
			unhandled = ConsList.appendNewItem(unhandled,
					new ConsList(Symbol.ofLiteral(entry.getKey()), IntTerm.createFromCode(entry.getValue())));
		}
	}

	//******************************************************************************document

	/** Collects paragraphs: quoted text runs and formulas, each paragraph with its style. */
	private static final class DocumentWriter {
		/**
		 * Closed paragraphs, one tagged line each, ended by \r\n.
		 */
		final StringBuffer out = new StringBuffer();
		/**
		 * Markup of the open paragraph: quoted text runs and <math> blocks in reading order.
		 */
		final StringBuilder paragraph = new StringBuilder();
		/**
		 * Plain text not yet quoted. flushText moves it into paragraph as one run whenever the
		 * text style changes, a formula or raw markup comes, or the paragraph ends.
		 */
		final StringBuilder pending = new StringBuilder();
		/**
		 * Style of the open paragraph, set just before its text is converted. endParagraph resets
		 * it, so it covers one paragraph only.
		 */
		String paragraphStyle = "";
		/**
		 * Character style of the runs being collected: empty, B, C or D, as set by the bold and
		 * italic commands. It is saved and restored around groups, but endParagraph keeps it, so a
		 * \bf outside any group lasts to the end of the text.
		 */
		String textStyle = "";
		/**
		 * Title, author and date from the preamble, in that order; tokenize leaves them empty.
		 */
		String[] titles = { "", "", "" };
		/**
		 * Current list nesting, 0 outside any list. Index d of the two arrays holds the item
		 * counter and the enumerate flag of level d. environment only opens a level while
		 * listDepth is below 15, so index 0 is unused and at most 15 levels are counted.
		 */
		int listDepth = 0;
		int[] itemNumbers = new int[16];
		boolean[] numbered = new boolean[16];

		StringBuffer result() {
			StringBuffer sb = new StringBuffer();
			sb.append('<').append(SECTION).append(">\r\n");
			// When no paragraph was written, a single paragraph holding a quoted blank is emitted,
			// so the section is never empty.
			if (out.length() == 0)
				sb.append('<').append(PARAGRAPH).append("> \" \" </").append(PARAGRAPH).append(">\r\n");
			sb.append(out);
			sb.append("</").append(SECTION).append(">\r\n");
			return sb;
		}

		void text(String s) {
			// runs of blanks are kept single, as LaTeX prints them
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				// A blank is dropped when pending already ends with one, or when pending and
				// paragraph are both empty, that is, at the start of a paragraph. After a formula,
				// pending is empty but paragraph is not, so the blank that separates text from the
				// formula is kept; "a   b" adds "a b".
				boolean blankBefore = pending.length() == 0 ? paragraph.length() == 0
						: pending.charAt(pending.length() - 1) == ' ';
				if (c == ' ' && blankBefore)
					continue;
				pending.append(c);
			}
		}

		void flushText() {
			if (pending.length() == 0)
				return;
			// Pending "x y" with textStyle B gives "[!B!x y]" followed by a blank. The text is
			// encoded so that quotes and brackets in it do not end the run or the style.
			paragraph.append('"');
			if (!textStyle.equals(""))
				paragraph.append("[!").append(textStyle).append('!');
			paragraph.append(encode(pending.toString()));
			if (!textStyle.equals(""))
				paragraph.append(']');
			paragraph.append("\" ");
			pending.setLength(0);
		}

		void math(String tex) {
			String formula = convertMath(tex);
			// An empty formula is dropped before anything is flushed, so "a $ $ b" stays one text
			// run.
			if (formula.trim().equals(""))
				return;
			// Pending text goes first so it keeps its place before the formula.
			flushText();
			paragraph.append("<math>").append(formula).append("</math> ");
		}

		void raw(String markup) {
			flushText();
			// Written as is, without encode, because table passes markup whose tags must stay
			// readable.
			paragraph.append(markup);
		}

		void endParagraph() {
			flushText();
			// An empty paragraph writes nothing, so calling this twice in a row is harmless; the
			// style is reset either way.
			if (paragraph.length() > 0) {
				out.append('<').append(PARAGRAPH);
				if (!paragraphStyle.equals(""))
					out.append(" style=\"").append(paragraphStyle).append('"');
				out.append("> ").append(paragraph).append("</").append(PARAGRAPH).append(">\r\n");
			}
			paragraph.setLength(0);
			paragraphStyle = "";
		}

		void styledParagraph(String style, String latexText) {
			// Closing first keeps the style off the text before the heading, and closing
			// afterwards keeps it off the text that follows.
			endParagraph();
			paragraphStyle = style;
			convertText(latexText);
			endParagraph();
		}

		/** A display formula: a paragraph of its own, centred; rows of align give one each. */
		void displayMath(String tex) {
			endParagraph();
			// Rows are split only at \\ outside braces and environments, so a matrix inside the
			// formula keeps its rows.
			for (String row : splitTopLevel(tex, "\\\\")) {
				// Alignment points, \label, \nonumber and \notag are removed: "a &= b \\ &= c"
				// gives two centred paragraphs, "a = b" and "= c".
				String line = removeAlignment(row);
				if (line.trim().equals(""))
					continue;
				// Set for each row because the endParagraph after the previous row reset it.
				paragraphStyle = STYLE_CENTER;
				math(line);
				endParagraph();
			}
		}

		void convertText(String s) {
			int length = s.length();
			int i = 0;
			while (i < length) {
				char c = s.charAt(i);
				if (c == '\\') {
					// command returns the index just after the command and whatever arguments it
					// consumed.
					i = command(s, i);
				} else if (c == '$') {
					boolean display = i + 1 < length && s.charAt(i + 1) == '$';
					int start = i + (display ? 2 : 1);
					int close = closingDollar(s, start, display);
					// An unclosed formula runs to the end of the text; i is clamped below because
					// close plus 1 or 2 may then pass it.
					if (close < 0)
						close = length;
					if (display)
						displayMath(s.substring(start, close));
					else
						math(s.substring(start, close));
					i = Math.min(length, close + (display ? 2 : 1));
				} else if (c == '{') {
					// A brace group scopes declarations such as \bf. The flush before restoring
					// gives the group's text the style it had inside, and the style is then
					// restored for the text that follows.
					int close = matchingBrace(s, i);
					String saved = textStyle;
					convertText(s.substring(i + 1, close));
					flushText();
					textStyle = saved;
					i = close + 1;
				} else if (c == '}') {
					// A closing brace with no opening one in this text is ignored.
					i++;
				} else if (c == '\n' && blankLineAt(s, i)) {
					endParagraph();
					while (i < length && Character.isWhitespace(s.charAt(i)))
						i++;
				} else if (c == '~') {
					// The tie is a no-break space, which text() does not merge with blanks.
					text("\u00a0");
					i++;
				} else if (c == '-' && s.startsWith("---", i)) {
					text("\u2014");
					i += 3;
				} else if (c == '-' && s.startsWith("--", i)) {
					text("\u2013");
					i += 2;
				} else if (c == '`' && s.startsWith("``", i)) {
					text("\u201c");
					i += 2;
				} else if (c == '\'' && s.startsWith("''", i)) {
					text("\u201d");
					i += 2;
				} else if (c == '&') {
					// Outside a tabular, an alignment & only separates words.
					text(" ");
					i++;
				} else {
					text(Character.isWhitespace(c) ? " " : String.valueOf(c));
					i++;
				}
			}
		}

		/** Handles the command at i and returns the index after it. */
		int command(String s, int i) {
			int length = s.length();
			int j = i + 1;
			// A backslash at the very end of the text is dropped.
			if (j >= length)
				return length;
			char c = s.charAt(j);
			if (!Character.isLetter(c)) {
				// one-character commands
				if (c == '\\') {
					// A line break \\ ends the paragraph; an optional spacing argument after it,
					// such as [2mm], is skipped.
					endParagraph();
					j++;
					if (j < length && s.charAt(j) == '[')
						j = matchingBrace(s, j) + 1;
					return j;
				}
				// \( ... \) is an inline formula and \[ ... \] a display one. The closing pair is
				// the next one found, without nesting, and a missing one takes the rest of the
				// text.
				if (c == '(' || c == '[') {
					String close = c == '(' ? "\\)" : "\\]";
					int end = s.indexOf(close, j + 1);
					if (end < 0)
						end = length;
					if (c == '(')
						math(s.substring(j + 1, end));
					else
						displayMath(s.substring(j + 1, end));
					// end + 2 steps over the closing pair, clamped when the pair was missing.
					return Math.min(length, end + 2);
				}
				String accent = "'`^\"~=.";
				// For text accents the letter is a brace group or the single next character, as in
				// \'e or \'{e}; either way it combines into one accented letter.
				if (accent.indexOf(c) >= 0 && j + 1 < length) {
					int k = j + 1;
					String letter;
					if (s.charAt(k) == '{') {
						int close = matchingBrace(s, k);
						letter = s.substring(k + 1, close).trim();
						k = close + 1;
					} else {
						letter = s.substring(k, k + 1);
						k++;
					}
					text(accented(c, letter));
					return k;
				}
				// Spacing commands give a blank, \/, \- and \! print nothing, and any other
				// escaped symbol prints itself.
				if (c == ',' || c == ' ' || c == ';' || c == ':')
					text(" ");
				else if (c != '/' && c != '-' && c != '!')
					text(String.valueOf(c)); // \% \& \_ \# \$ \{ \}
				return j + 1;
			}
			int k = j;
			while (k < length && Character.isLetter(s.charAt(k)))
				k++;
			String name = s.substring(j, k);
			// A star is consumed and ignored, so \section* is converted like \section.
			boolean starred = k < length && s.charAt(k) == '*';
			if (starred)
				k++;
			// environment reads the name group itself and returns the index after the matching
			// \end.
			if (name.equals("begin"))
				return environment(s, k);
			// An \end reached here was not consumed by environment, for example one without a
			// \begin; only its name group is skipped.
			if (name.equals("end"))
				return skipGroups(s, k, 1);
			if (name.equals("section") || name.equals("chapter") || name.equals("part")) {
				// skipOptional passes over a short title in brackets; group then reads the heading
				// that is printed, and skipGroups steps past it.
				k = skipOptional(s, k);
				String arg = group(s, k);
				styledParagraph(STYLE_SECTION, arg);
				return skipGroups(s, k, 1);
			}
			if (name.equals("subsection")) {
				k = skipOptional(s, k);
				styledParagraph(STYLE_SUBSECTION, group(s, k));
				return skipGroups(s, k, 1);
			}
			if (name.equals("subsubsection") || name.equals("paragraph") || name.equals("subparagraph")) {
				k = skipOptional(s, k);
				styledParagraph(STYLE_SUBSUBSECTION, group(s, k));
				return skipGroups(s, k, 1);
			}
			// Uses the titles stored by convertLatex. Each non-empty one becomes a styled
			// paragraph, author names joined by \and are shown separated by commas, and a date of
			// \today alone is left out.
			if (name.equals("maketitle")) {
				if (!titles[0].equals(""))
					styledParagraph(STYLE_TITLE, titles[0]);
				if (!titles[1].equals(""))
					styledParagraph(STYLE_AUTHOR, titles[1].replace("\\and", ","));
				if (!titles[2].equals("") && !titles[2].trim().equals("\\today"))
					styledParagraph(STYLE_AUTHOR, titles[2]);
				return k;
			}
			if (name.equals("textbf") || name.equals("emph") || name.equals("textit") || name.equals("textsl")
					|| name.equals("underline") || name.equals("textrm") || name.equals("textsf")
					|| name.equals("texttt") || name.equals("textup") || name.equals("mbox") || name.equals("textsc")
					|| name.equals("textnormal")) {
				// Only \textbf and the italic commands change the style; the others convert their
				// argument in the current style. Bold inside italic, or italic inside bold, gives
				// D: \textbf{\emph{x}} sets B, then D for x.
				String arg = group(s, k);
				// Flushing before and after splits the runs exactly at the argument's edges.
				flushText();
				String saved = textStyle;
				if (name.equals("textbf"))
					textStyle = saved.equals("C") ? "D" : "B";
				else if (name.equals("emph") || name.equals("textit") || name.equals("textsl"))
					textStyle = saved.equals("B") ? "D" : "C";
				convertText(arg);
				flushText();
				textStyle = saved;
				return skipGroups(s, k, 1);
			}
			// Declarations overwrite the style instead of combining, so \bf then \it gives C; a
			// group or the enclosing command restores the earlier style.
			if (name.equals("bf") || name.equals("bfseries")) {
				flushText();
				textStyle = "B";
				return k;
			}
			if (name.equals("it") || name.equals("itshape") || name.equals("em") || name.equals("sl")) {
				flushText();
				textStyle = "C";
				return k;
			}
			if (name.equals("item")) {
				// Each item starts its own paragraph, and its label is plain text at the start of
				// it.
				endParagraph();
				k = skipSpaces(s, k);
				String label;
				// A [label] (as in description) takes priority. Otherwise a level of enumerate
				// counts 1., 2., and so on, and any other level, or an item outside a list, gets a
				// bullet.
				if (k < length && s.charAt(k) == '[') {
					int close = matchingBrace(s, k);
					label = s.substring(k + 1, close);
					k = close + 1;
				} else if (listDepth > 0 && numbered[listDepth]) {
					label = (++itemNumbers[listDepth]) + ".";
				} else {
					label = "\u2022";
				}
				StringBuilder indent = new StringBuilder();
				// Four no-break spaces are added per level below the first: the second item of an
				// enumerate inside an itemize has listDepth 2, one indent and the label "2.".
				for (int d = 1; d < listDepth; d++)
					indent.append("\u00a0\u00a0\u00a0\u00a0");
				text(indent + label + " ");
				return k;
			}
			if (name.equals("par") || name.equals("newline") || name.equals("linebreak")) {
				endParagraph();
				return k;
			}
			if (name.equals("ldots") || name.equals("dots")) {
				text("\u2026");
				return k;
			}
			if (name.equals("LaTeX") || name.equals("TeX")) {
				text(name);
				return k;
			}
			if (name.equals("today")) {
				// The date is the one at conversion time, formatted day/month/year without leading
				// zeros.
				text(new java.text.SimpleDateFormat("d/M/yyyy").format(new java.util.Date()));
				return k;
			}
			if (name.equals("footnote")) {
				String arg = group(s, k);
				// The footnote is printed inline, in parentheses, where it was called.
				text(" (");
				convertText(arg);
				text(")");
				return skipGroups(s, k, 1);
			}
			if (name.equals("url") || name.equals("verb")) {
				if (name.equals("verb") && k < length) {
					char delimiter = s.charAt(k);
					int end = s.indexOf(delimiter, k + 1);
					if (end < 0)
						end = length;
					text(s.substring(k + 1, end));
					return Math.min(length, end + 1);
				}
				text(group(s, k));
				return skipGroups(s, k, 1);
			}
			if (name.equals("href")) {
				// The first group (the link target) is skipped, and the second is converted as the
				// shown text.
				k = skipGroups(s, k, 1);
				convertText(group(s, k));
				return skipGroups(s, k, 1);
			}
			if (name.equals("caption")) {
				endParagraph();
				// A caption is its own centred paragraph. The optional short caption is skipped
				// twice, once to read the group and once to step past it.
				paragraphStyle = STYLE_CENTER;
				convertText(group(s, skipOptional(s, k)));
				endParagraph();
				return skipGroups(s, skipOptional(s, k), 1);
			}
			// commands without printed text
			if (name.equals("label") || name.equals("ref") || name.equals("eqref") || name.equals("pageref")
					|| name.equals("cite") || name.equals("usepackage") || name.equals("documentclass")
					|| name.equals("title") || name.equals("author") || name.equals("date") || name.equals("vspace")
					|| name.equals("hspace") || name.equals("setlength") || name.equals("pagestyle")
					|| name.equals("thispagestyle") || name.equals("bibliographystyle")
					|| name.equals("bibliography") || name.equals("includegraphics") || name.equals("input")
					|| name.equals("include") || name.equals("newcommand") || name.equals("renewcommand")
					|| name.equals("setcounter") || name.equals("addtocounter")) {
				// An optional argument is skipped, then one group, or two for the commands that
				// take a name and a value.
				k = skipOptional(s, k);
				int count = name.equals("setlength") || name.equals("setcounter") || name.equals("addtocounter")
						|| name.equals("newcommand") || name.equals("renewcommand") ? 2 : 1;
				// Definitions are not applied, so they are counted as unknown. The name group, up
				// to two optional arguments and the body group are skipped, as in
				// \newcommand{\R}{\mathbb R}.
				if (name.equals("newcommand") || name.equals("renewcommand")) {
					noteUnknown("\\" + name);
					k = skipOptional(s, skipOptional(s, skipGroups(s, k, 1)));
					count = 1;
				}
				k = skipGroups(s, k, count);
				return k;
			}
			if (name.equals("noindent") || name.equals("indent") || name.equals("centering")
					|| name.equals("medskip") || name.equals("bigskip") || name.equals("smallskip")
					|| name.equals("newpage") || name.equals("clearpage") || name.equals("tableofcontents")
					|| name.equals("hline") || name.equals("normalsize") || name.equals("small")
					|| name.equals("large") || name.equals("Large") || name.equals("LARGE") || name.equals("huge")
					|| name.equals("Huge") || name.equals("footnotesize") || name.equals("scriptsize")
					|| name.equals("tiny") || name.equals("rm") || name.equals("normalfont")
					|| name.equals("hfill") || name.equals("vfill") || name.equals("protect")
					|| name.equals("quad") || name.equals("qquad")) {
				// \quad and \qquad are the only commands in this list that leave a blank.
				if (name.equals("quad") || name.equals("qquad"))
					text(" ");
				return k;
			}
			// a math command used in text, such as \alpha without dollars
			String symbol = SYMBOLS.get(name);
			if (symbol != null) {
				text(symbol);
				return k;
			}
			// Only the command name is dropped; its brace arguments stay and are converted as
			// ordinary groups, so \foo{bar} prints bar.
			noteUnknown("\\" + name);
			return k;
		}

		int environment(String s, int k) {
			int length = s.length();
			// k is just after \begin, and name is the group there, star included, as in align*.
			String name = group(s, k);
			k = skipGroups(s, k, 1);
			String endTag = "\\end{" + name + "}";
			// findEnd counts nested environments of the same name, so an itemize inside an itemize
			// ends at its own \end.
			int end = findEnd(s, k, name);
			String content = s.substring(Math.min(k, end), end);
			// Index after \end{name}, clamped to the text length when the environment is not
			// closed.
			int after = Math.min(length, end + endTag.length());
			String base = name.endsWith("*") ? name.substring(0, name.length() - 1) : name;
			if (base.equals("equation") || base.equals("align") || base.equals("eqnarray")
					|| base.equals("gather") || base.equals("multline") || base.equals("displaymath")
					|| base.equals("math") || base.equals("flalign") || base.equals("alignat")) {
				// The column count group of alignat is skipped before the rows are read.
				if (base.equals("alignat"))
					content = content.substring(Math.min(content.length(), skipGroups(content, 0, 1)));
				if (base.equals("math"))
					math(content);
				else
					displayMath(content);
			} else if (base.equals("itemize") || base.equals("enumerate") || base.equals("description")) {
				endParagraph();
				// A new level opens only while the arrays have room; its counter restarts at 0, so
				// the first \item gives 1.
				if (listDepth < itemNumbers.length - 1) {
					listDepth++;
					itemNumbers[listDepth] = 0;
					numbered[listDepth] = base.equals("enumerate");
				}
				convertText(content);
				endParagraph();
				// Guarded so the depth never goes below 0.
				if (listDepth > 0)
					listDepth--;
			} else if (base.equals("center") || base.equals("flushleft") || base.equals("flushright")
					|| base.equals("quote") || base.equals("quotation") || base.equals("abstract")
					|| base.equals("theorem") || base.equals("proof") || base.equals("figure")
					|| base.equals("table") || base.equals("minipage") || base.equals("titlepage")) {
				endParagraph();
				// minipage loses its optional position and its width group; the other environments
				// lose an optional argument such as the [h] of a figure or the name of a theorem.
				if (base.equals("minipage"))
					content = content.substring(Math.min(content.length(), skipGroups(content, skipOptional(content, 0), 1)));
				else
					content = content.substring(Math.min(content.length(), skipOptional(content, 0)));
				if (base.equals("center"))
					paragraphStyle = STYLE_CENTER;
				// Rows cut at \\ become separate paragraphs, centred only for center.
				convertCentered(content, base.equals("center"));
				endParagraph();
			} else if (base.equals("tabular") || base.equals("array") || base.equals("tabularx")) {
				// Skips an optional position, the width of a tabularx and then the column
				// specification, such as {|c|c|}, so only the rows reach table.
				int start = skipOptional(content, 0);
				if (base.equals("tabularx"))
					start = skipGroups(content, start, 1);
				start = skipGroups(content, start, 1);
				table(content.substring(Math.min(start, content.length())));
			} else if (base.equals("verbatim")) {
				endParagraph();
				// Each line is a paragraph of its own. Its characters are not interpreted as
				// LaTeX, though text() still merges runs of blanks.
				for (String line : content.split("\n")) {
					text(line);
					endParagraph();
				}
			} else if (base.equals("document")) {
				convertText(content);
			} else {
				// An unknown environment is counted, but its content is still converted as
				// ordinary text.
				noteUnknown("\\begin{" + name + "}");
				convertText(content);
			}
			return after;
		}

		void convertCentered(String content, boolean centered) {
			int length = content.length();
			int i = 0;
			while (i < length) {
				// Each piece ends at the next \\ outside nested environments, or at a blank line
				// before it, whichever comes first.
				int next = nextRowEnd(content, i);
				int blank = -1;
				for (int j = i; j < (next < 0 ? length : next); j++) {
					if (content.charAt(j) == '\n' && blankLineAt(content, j)) {
						blank = j;
						break;
					}
				}
				int end = next < 0 ? length : next;
				if (blank >= 0)
					end = blank;
				// Set for every piece because the endParagraph of the previous piece reset it.
				if (centered)
					paragraphStyle = STYLE_CENTER;
				convertText(content.substring(i, end));
				endParagraph();
				// Steps over the two characters of \\ or over the single line break. At the end of
				// the content, i passes length and the loop stops.
				i = end == next ? end + 2 : end + 1;
			}
		}

		/** A tabular: its rows as LaTeX between table tags, each cell read as text or formula. */
		void table(String content) {
			endParagraph();
			StringBuilder sb = new StringBuilder();
			sb.append('<').append(TABLE).append("> ");
			// Rows come from \\ outside braces and environments, and cells from unescaped &;
			// horizontal rules are removed and blank rows skipped. "a & $x^2$ \\ b & c" gives
			// <tabular> a & <math>x^2</math> \\ b & c \\ </tabular>.
			for (String row : splitTopLevel(content, "\\\\")) {
				String r = row.replace("\\hline", "").replace("\\toprule", "").replace("\\midrule", "")
						.replace("\\bottomrule", "");
				if (r.trim().equals(""))
					continue;
				boolean first = true;
				for (String cell : splitTopLevel(r, "&")) {
					if (!first)
						sb.append(' ').append(cellSeparator).append(' ');
					first = false;
					sb.append(cellText(cell.trim()));
				}
				sb.append(' ').append(rowEnd).append(' ');
			}
			sb.append("</").append(TABLE).append("> ");
			// The finished rows go in as raw markup and form a paragraph of their own.
			raw(sb.toString());
			endParagraph();
		}

		/** A cell that is a formula alone gives its math block; any other is its plain text. */
		String cellText(String cell) {
			// Every leading and trailing dollar is stripped. The cell counts as a single formula
			// only when it starts and ends with $ and none is left inside, so "$a$ and $b$" takes
			// the text path.
			String tex = cell.replaceAll("^\\$+", "").replaceAll("\\$+$", "");
			if (cell.startsWith("$") && cell.endsWith("$") && cell.length() > 1 && tex.indexOf('$') < 0) {
				return "<math>" + convertMath(tex) + "</math>";
			}
			// A fresh writer is used, so the cell starts with no text style and no list state; its
			// unknown commands are still counted in the shared map.
			DocumentWriter inner = new DocumentWriter();
			inner.convertText(cell);
			inner.flushText();
			// the cell keeps only the letters: quotes and markup would end it early
			String text = inner.paragraph.toString().replace("<math>", " ").replace("</math>", " ")
					.replaceAll("\\[![^!]*!", "").replace("]", "");
			StringBuilder plain = new StringBuilder();
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c != '"')
					plain.append(c);
			}
			// the separators cannot be coded: the markup is decoded before the table is cut
			String result = plain.toString().replace(cellSeparator, " ").replace(rowEnd, " ").trim();
			// An empty cell becomes a blank so that two separators never meet.
			return result.equals("") ? " " : result;
		}
	}

	private static String accented(char accent, String letter) {
		String combining;
		// The accent characters accepted in command are ' ` ^ " ~ = and the period, so default
		// serves \. alone and gives the dot above.
		switch (accent) {
		case '\'':
			combining = "\u0301";
			break;
		case '`':
			combining = "\u0300";
			break;
		case '^':
			combining = "\u0302";
			break;
		case '"':
			combining = "\u0308";
			break;
		case '~':
			combining = "\u0303";
			break;
		case '=':
			combining = "\u0304";
			break;
		default:
			combining = "\u0307";
			break;
		}
		// Accents on a dotless i, as in \'{\i}, go on a plain i.
		if (letter.equals("\\i"))
			letter = "i";
		// NFC composes the pair into one character where one exists, so e with the acute mark
		// gives a single é. Otherwise the letter stays followed by the mark, and for a longer
		// group the mark follows its last character.
		return java.text.Normalizer.normalize(letter + combining, java.text.Normalizer.Form.NFC);
	}

	private static int skipSpaces(String s, int k) {
		while (k < s.length() && Character.isWhitespace(s.charAt(k)))
			k++;
		return k;
	}

	private static int skipOptional(String s, int k) {
		int j = skipSpaces(s, k);
		if (j < s.length() && s.charAt(j) == '[')
			return matchingBrace(s, j) + 1;
		// Without a bracket, k itself is returned rather than j, so the blanks are left for the
		// next skip.
		return k;
	}

	/** Index after count brace groups (or single tokens) from k. */
	private static int skipGroups(String s, int k, int count) {
		// A group is a brace group or else any single character: skipGroups("{a} b", 0, 2) returns
		// 5.
		for (int n = 0; n < count; n++) {
			int j = skipSpaces(s, k);
			if (j >= s.length())
				return s.length();
			if (s.charAt(j) == '{')
				k = matchingBrace(s, j) + 1;
			else
				k = j + 1;
		}
		return Math.min(k, s.length());
	}

	/** The content of the brace group at k (or the single character there). */
	private static String group(String s, int k) {
		int j = skipSpaces(s, k);
		// Past the end the content is empty; an unbalanced group runs to the end of s.
		if (j >= s.length())
			return "";
		if (s.charAt(j) == '{') {
			int close = matchingBrace(s, j);
			return s.substring(j + 1, Math.min(close, s.length()));
		}
		return s.substring(j, j + 1);
	}

	/** Index of the next \\ from i that is outside environments, or -1. */
	private static int nextRowEnd(String s, int i) {
		int next = s.indexOf("\\\\", i);
		int b = s.indexOf("\\begin{", i);
		// While an environment opens before the candidate \\, the search restarts after that
		// environment's end, so the rows of a nested tabular are not taken. In
		// "\begin{x}a\\b\end{x}\\c", the second \\ is returned.
		while (next >= 0 && b >= 0 && b < next) {
			// k is the index of the brace after \begin.
			int k = b + "\\begin".length();
			int end = findEnd(s, skipGroups(s, k, 1), group(s, k));
			next = s.indexOf("\\\\", end);
			b = s.indexOf("\\begin{", end);
		}
		return next;
	}

	private static int findEnd(String s, int from, String name) {
		String begin = "\\begin{" + name + "}";
		String end = "\\end{" + name + "}";
		// from is just after the opening \begin, so the depth starts at 1. Returns the index where
		// the matching \end starts, or the text length when none closes it.
		int depth = 1;
		int i = from;
		while (i < s.length()) {
			int b = s.indexOf(begin, i);
			int e = s.indexOf(end, i);
			if (e < 0)
				return s.length();
			if (b >= 0 && b < e) {
				depth++;
				i = b + begin.length();
			} else {
				depth--;
				if (depth == 0)
					return e;
				i = e + end.length();
			}
		}
		return s.length();
	}

	/** Splits s at separator where it is outside braces and environments. */
	private static java.util.List<String> splitTopLevel(String s, String separator) {
		java.util.List<String> parts = new java.util.ArrayList<String>();
		// depth counts open braces and environments together; the separator is honoured only at
		// depth 0.
		int depth = 0;
		int start = 0;
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			// A \begin{name} or \end{name} is passed over whole, so its name group does not touch
			// the brace depth; i + 6 and i + 4 are the indices of its brace.
			if (s.startsWith("\\begin{", i)) {
				depth++;
				i = matchingBrace(s, i + 6) + 1;
				continue;
			}
			if (s.startsWith("\\end{", i)) {
				depth--;
				i = matchingBrace(s, i + 4) + 1;
				continue;
			}
			// Tested before the escape case so that a separator starting with a backslash, as \\
			// does, is found. With & as separator, \& is consumed by the escape case and does not
			// split.
			if (depth == 0 && s.startsWith(separator, i)) {
				parts.add(s.substring(start, i));
				i += separator.length();
				start = i;
				continue;
			}
			if (c == '\\') {
				i += 2;
				continue;
			}
			if (c == '{')
				depth++;
			else if (c == '}')
				depth--;
			i++;
		}
		// The last part is always added, so the result has at least one element. Text ending in
		// the separator gives an empty last part, which callers skip.
		parts.add(s.substring(start));
		return parts;
	}

	private static String removeAlignment(String row) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < row.length(); i++) {
			char c = row.charAt(i);
			// \& is kept as an escaped pair; only bare & alignment points are removed.
			if (c == '\\' && i + 1 < row.length()) {
				sb.append(c).append(row.charAt(i + 1));
				i++;
			} else if (c != '&') {
				sb.append(c);
			}
		}
		String s = sb.toString();
		s = s.replace("\\nonumber", "").replace("\\notag", "");
		// "x &= 1 \label{e1}" becomes "x = 1 ".
		return s.replaceAll("\\\\label\\{[^}]*\\}", "");
	}

	//******************************************************************************formulas

	/** A LaTeX formula in the 1D syntax of the formula reader. */
	static String convertMath(String tex) {
		return new MathWriter(tex.trim()).all();
	}

	/** Unicode characters of LaTeX symbols, used when no operator declares the command. */
	private static final Map<String, String> SYMBOLS = new LinkedHashMap<String, String>();
	static {
		String[] greek = { "alpha", "\u03b1", "beta", "\u03b2", "gamma", "\u03b3", "delta", "\u03b4", "epsilon",
				"\u03b5", "varepsilon", "\u03b5", "zeta", "\u03b6", "eta", "\u03b7", "theta", "\u03b8", "vartheta",
				"\u03d1", "iota", "\u03b9", "kappa", "\u03ba", "lambda", "\u03bb", "mu", "\u03bc", "nu", "\u03bd",
				"xi", "\u03be", "pi", "\u03c0", "varpi", "\u03d6", "rho", "\u03c1", "varrho", "\u03f1", "sigma",
				"\u03c3", "varsigma", "\u03c2", "tau", "\u03c4", "upsilon", "\u03c5", "phi", "\u03c6", "varphi",
				"\u03c6", "chi", "\u03c7", "psi", "\u03c8", "omega", "\u03c9", "Gamma", "\u0393", "Delta",
				"\u0394", "Theta", "\u0398", "Lambda", "\u039b", "Xi", "\u039e", "Pi", "\u03a0", "Sigma", "\u03a3",
				"Upsilon", "\u03a5", "Phi", "\u03a6", "Psi", "\u03a8", "Omega", "\u03a9" };
		String[] symbols = { "pm", "\u00b1", "mp", "\u2213", "times", "\u00d7", "div", "\u00f7", "cdot", "\u00b7",
				"leq", "\u2264", "le", "\u2264", "geq", "\u2265", "ge", "\u2265", "neq", "\u2260", "ne", "\u2260",
				"approx", "\u2248", "equiv", "\u2261", "sim", "\u223c", "infty", "\u221e", "in", "\u2208", "notin",
				"\u2209", "subset", "\u2282", "subseteq", "\u2286", "supset", "\u2283", "cup", "\u222a", "cap",
				"\u2229", "emptyset", "\u2205", "varnothing", "\u2205", "forall", "\u2200", "exists", "\u2203",
				"neg", "\u00ac", "lnot", "\u00ac", "wedge", "\u2227", "land", "\u2227", "vee", "\u2228", "lor",
				"\u2228", "to", "\u2192", "rightarrow", "\u2192", "leftarrow", "\u2190", "Rightarrow", "\u21d2",
				"Leftarrow", "\u21d0", "Leftrightarrow", "\u21d4", "iff", "\u21d4", "implies", "\u21d2", "mapsto",
				"\u21a6", "leftrightarrow", "\u2194", "partial", "\u2202", "nabla", "\u2207", "angle", "\u2220",
				"circ", "\u2218", "degree", "\u00b0", "cdots", "\u22ef", "ldots", "\u2026", "dots", "\u2026",
				"vdots", "\u22ee", "ddots", "\u22f1", "perp", "\u22a5", "parallel", "\u2225", "ell", "\u2113",
				"hbar", "\u210f", "Re", "\u211c", "Im", "\u2111", "aleph", "\u2135", "prime", "'", "star", "*",
				"ast", "*", "bullet", "\u2022", "setminus", "\u2216", "backslash", "\\", "mid", "|", "vert", "|",
				"langle", "(", "rangle", ")", "lbrace", "(", "rbrace", ")", "lfloor", "(", "rfloor", ")",
				"lceil", "(", "rceil", ")", "ll", "\u226a", "gg", "\u226b", "propto", "\u221d", "oplus", "\u2295",
				"otimes", "\u2297", "triangle", "\u25b3", "square", "\u25a1", "checkmark", "\u2713",
				"sum", "\u2211", "prod", "\u220f", "int", "\u222b", "oint", "\u222e", "S", "\u00a7", "P", "\u00b6",
				"copyright", "\u00a9", "euro", "\u20ac", "textdegree", "\u00b0", "dag", "\u2020", "ddag", "\u2021",
				"og", "\u00ab", "fg", "\u00bb", "oe", "\u0153", "OE", "\u0152", "ae", "\u00e6", "AE", "\u00c6",
				"ss", "\u00df", "o", "\u00f8", "O", "\u00d8", "aa", "\u00e5", "AA", "\u00c5", "i", "\u0131" };
		// The arrays hold name and character in turn. put keeps the last value for a repeated
		// name, and the map is read in text by command and in formulas when no operator declares
		// the command.
		for (int i = 0; i + 1 < greek.length; i += 2)
			SYMBOLS.put(greek[i], greek[i + 1]);
		for (int i = 0; i + 1 < symbols.length; i += 2)
			SYMBOLS.put(symbols[i], symbols[i + 1]);
	}

	/**
	 * BLACKBOARD and BLACKBOARD_CHARS run in parallel: the letter at index b maps to the character
	 * at the same index, so \mathbb{Z} takes index 2.
	 */
	private static final String BLACKBOARD = "RNZQC";
	private static final String BLACKBOARD_CHARS = "\u211d\u2115\u2124\u211a\u2102";

	/** The operator declaring a LaTeX command through commandeLatex, or null. */
	private static MathElement operatorOf(String command) {
		// A linear scan: the car of each entry is the command text and its second is the operator,
		// and the first match wins.
		for (MathElement l = NumberFormats.commandNodes; l != null; l = ConsList.cdr(l)) {
			MathElement entry = ConsList.car(l);
			if (MathElement.toTextOrEmpty(ConsList.car(entry), '0', false).equals(command))
				return ConsList.second(entry);
		}
		return null;
	}

	/** The name under which the formula reader finds an operator: its lu1D form, else its nom. */
	private static String readName(MathElement op) {
		MathElement read = MathElement.combineNodes(op, TagKeys.tagLu1D);
		// When the read forms are a list, only the first is kept.
		if (read instanceof ConsList)
			read = ConsList.car(read);
		String s = MathElement.toTextOrEmpty(read, '0', false);
		// The name is written inside {name ...}, so a form that is empty, is #, or holds a blank
		// or } cannot be used there, and the operator's own text replaces it.
		if (s.equals("") || s.equals("#") || s.indexOf(' ') >= 0 || s.indexOf('}') >= 0)
			s = MathElement.toTextOrEmpty(op, '0', false);
		return s;
	}

	private static boolean hasLetter(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (Character.isLetterOrDigit(s.charAt(i)))
				return true;
		}
		return false;
	}

	private static int arityOf(MathElement op) {
		MathElement arity = MathElement.combineNodes(op, TagKeys.tagArite);
		// A missing arity tag counts as 0.
		return arity == null ? 0 : IntTerm.intValue(arity);
	}

	/** Reads one LaTeX formula and writes it in 1D. */
	private static final class MathWriter {
		final String s;
		/**
		 * Cursor into s: every method reads from i and leaves it after what it consumed. Nested
		 * groups get a MathWriter of their own over the substring, so their indices start at 0.
		 */
		int i = 0;

		MathWriter(String s) {
			this.s = s;
		}

		String all() {
			return sequence(s.length(), false);
		}

		/** Converts up to end (or up to a term boundary when stopAtTerm), moving i. */
		String sequence(int end, boolean stopAtTerm) {
			StringBuilder out = new StringBuilder();
			while (i < end) {
				char c = s.charAt(i);
				// With stopAtTerm, used for the argument of a big operator, the loop stops before
				// + - = < > , ; \right or a relation command. Each token call moves i forward, so
				// the loop ends.
				if (stopAtTerm && (c == '+' || c == '-' || c == '=' || c == '<' || c == '>' || c == ','
						|| c == ';' || s.startsWith("\\right", i) || isRelationCommandAt(i)))
					break;
				out.append(token(end));
			}
			return out.toString();
		}

		boolean isRelationCommandAt(int k) {
			if (s.charAt(k) != '\\')
				return false;
			String name = commandAt(k);
			// \quad and \qquad also end a term here.
			return name.equals("leq") || name.equals("le") || name.equals("geq") || name.equals("ge")
					|| name.equals("neq") || name.equals("ne") || name.equals("approx") || name.equals("pm")
					|| name.equals("mp") || name.equals("to") || name.equals("quad") || name.equals("qquad");
		}

		String commandAt(int k) {
			int j = k + 1;
			int e = j;
			while (e < s.length() && Character.isLetter(s.charAt(e)))
				e++;
			// A name is a run of letters or else the one character after the backslash: \{ gives
			// {, and at the end of s the name is empty.
			if (e == j && j < s.length())
				e = j + 1;
			return s.substring(j, Math.min(e, s.length()));
		}

		/** One token and what it takes as arguments. */
		String token(int end) {
			char c = s.charAt(i);
			// Blanks and ties give nothing; spacing is left to the formula reader.
			if (Character.isWhitespace(c) || c == '~') {
				i++;
				return "";
			}
			if (c == '{') {
				// The group is converted by its own writer and kept as an invisible group; close
				// is clamped so that a group left open stops at end.
				int close = Math.min(matchingBrace(s, i), end);
				String inner = new MathWriter(s.substring(i + 1, close)).all();
				i = close + 1;
				return "[" + inner + "]";
			}
			// A stray } and the alignment & give nothing.
			if (c == '}' || c == '&') {
				i++;
				return "";
			}
			if (c == '^' || c == '_') {
				i++;
				// The script character is written before its argument: x^{n+1} gives x^[n+1].
				return c + argument(end);
			}
			if (Character.isDigit(c))
				return number(end);
			if (c == '\\')
				return command(end);
			if (c == '|') {
				// |x| becomes a bar only when another | lies before end. The first one found
				// closes it, so |a|+|b| gives two bars, and a lone | stays.
				int close = s.indexOf('|', i + 1);
				if (close > 0 && close < end) {
					String inner = new MathWriter(s.substring(i + 1, close)).all();
					i = close + 1;
					return "{bar [" + inner + "]}";
				}
				i++;
				return "|";
			}
			// [ and ] mark groups in the 1D syntax, so the formula's brackets are written as
			// parentheses.
			if (c == '[') {
				i++;
				return "(";
			}
			if (c == ']') {
				i++;
				return ")";
			}
			// Quotes delimit text in the 1D syntax, so quotes and backticks are dropped.
			if (c == '"' || c == '`') {
				i++;
				return "";
			}
			i++;
			return String.valueOf(c);
		}

		/** The argument of a script or a command: a group or a single token, grouped. */
		String argument(int end) {
			while (i < end && Character.isWhitespace(s.charAt(i)))
				i++;
			// A missing argument gives the [?] placeholder, as does an empty group.
			if (i >= end)
				return "[?]";
			char c = s.charAt(i);
			if (c == '{') {
				int close = Math.min(matchingBrace(s, i), end);
				String inner = new MathWriter(s.substring(i + 1, close)).all();
				i = close + 1;
				return "[" + (inner.equals("") ? "?" : inner) + "]";
			}
			if (Character.isDigit(c)) {
				// a script takes one digit: x^23 is x^2 followed by 3
				i++;
				return String.valueOf(c);
			}
			// Any other token is wrapped in brackets: x^a gives x^[a].
			String t = token(end);
			return "[" + t + "]";
		}

		String number(int end) {
			int start = i;
			while (i < end && Character.isDigit(s.charAt(i)))
				i++;
			String whole = s.substring(start, i);
			int k = i;
			// A decimal separator is a point, a comma or {,}, and it needs digits right after it:
			// 3{,}14 gives {dec 3 14} and 2.5 gives {dec 2 5}, while in "5." the point stays a
			// token of its own.
			if (k < end && (s.charAt(k) == '.' || s.startsWith("{,}", k) || s.charAt(k) == ',')) {
				int sepLength = s.startsWith("{,}", k) ? 3 : 1;
				int d = k + sepLength;
				int fStart = d;
				while (d < end && Character.isDigit(s.charAt(d)))
					d++;
				// "1,5" is a decimal only in the {,} form or without a blank: "1, 5" stays a list
				if (d > fStart && (sepLength == 3 || s.charAt(k) == '.' || s.charAt(k) == ',')) {
					i = d;
					return "{dec " + whole + " " + s.substring(fStart, d) + "}";
				}
			}
			return whole;
		}

		String command(int end) {
			int j = i + 1;
			// A backslash at the end of the formula gives nothing.
			if (j >= end) {
				i = end;
				return "";
			}
			char c = s.charAt(j);
			if (!Character.isLetter(c)) {
				// Escaped brackets become parentheses, \| disappears, \\ becomes a comma so that
				// rows read as a list, and escaped specials become quoted text, so \% gives "%".
				// Spacing commands give nothing.
				i = j + 1;
				if (c == '{' || c == '(' || c == '[')
					return "(";
				if (c == '}' || c == ')' || c == ']')
					return ")";
				if (c == '|')
					return "";
				if (c == '\\')
					return ",";
				if (c == '%' || c == '#' || c == '&' || c == '_' || c == '$')
					return "\"" + c + "\"";
				return ""; // spacing: \, \; \! \: \ 
			}
			int k = j;
			while (k < end && Character.isLetter(s.charAt(k)))
				k++;
			String name = s.substring(j, k);
			i = k;
			if (name.equals("left") || name.equals("right") || name.equals("bigl") || name.equals("bigr")
					|| name.equals("big") || name.equals("Big") || name.equals("bigg") || name.equals("Bigg")
					|| name.equals("Bigl") || name.equals("Bigr") || name.equals("middle")) {
				// \left and the names ending in l open. \right, \middle and the plain sizes are
				// taken as closing, which matters only for the bar form.
				return delimiter(end, name.equals("left") || name.endsWith("l"));
			}
			if (name.equals("frac") || name.equals("dfrac") || name.equals("tfrac") || name.equals("cfrac")) {
				// \frac{1}{2} gives {frac [1] [2]}, and \frac12 gives {frac 1 2}, since a digit
				// argument is one bare digit.
				String a = argument(end);
				String b = argument(end);
				return "{frac " + a + " " + b + "}";
			}
			if (name.equals("binom") || name.equals("dbinom") || name.equals("tbinom") || name.equals("choose")) {
				// \choose stands between its operands in LaTeX, so it is written as the text C and
				// the operands stay on either side.
				if (name.equals("choose"))
					return "\"C\"";
				String a = argument(end);
				String b = argument(end);
				// A binomial is a parenthesised matrix of two one-cell rows.
				return "{matrixPar {matLi " + a + "} {matLi " + b + "}}";
			}
			if (name.equals("sqrt")) {
				String index = null;
				int k2 = i;
				while (k2 < end && Character.isWhitespace(s.charAt(k2)))
					k2++;
				// \sqrt[3]{x} gives {root ^[3] [x]}.
				if (k2 < end && s.charAt(k2) == '[') {
					int close = Math.min(matchingBrace(s, k2), end);
					index = new MathWriter(s.substring(k2 + 1, close)).all();
					i = close + 1;
				}
				String arg = argument(end);
				return index == null ? "{root " + arg + "}" : "{root ^[" + index + "] " + arg + "}";
			}
			if (name.equals("text") || name.equals("textrm") || name.equals("mbox") || name.equals("textit")
					|| name.equals("textbf") || name.equals("operatorname") || name.equals("textup")
					|| name.equals("textnormal") || name.equals("hbox")) {
				// Text commands keep their group unconverted, encoded and quoted: \text{if} gives
				// "if".
				String content = rawGroup(end);
				return "\"" + encode(content) + "\"";
			}
			if (name.equals("mathrm")) {
				String content = rawGroup(end).trim();
				// \mathrm{d} before an argument is a differential, so \mathrm{d}x gives {diff
				// [x]}. Any other single letter is kept as is, and longer content such as max
				// becomes quoted text.
				if (content.equals("d")) {
					String arg = argument(end);
					return "{diff " + arg + "}";
				}
				if (content.length() == 1)
					return content;
				return "\"" + encode(content) + "\"";
			}
			if (name.equals("mathbb") || name.equals("Bbb")) {
				String content = rawGroup(end).trim();
				int b = BLACKBOARD.indexOf(content);
				if (content.length() == 1 && b >= 0)
					return String.valueOf(BLACKBOARD_CHARS.charAt(b));
				return content;
			}
			if (name.equals("mathbf") || name.equals("mathit") || name.equals("mathcal") || name.equals("boldsymbol")
					|| name.equals("bm") || name.equals("mathsf") || name.equals("mathtt") || name.equals("mathscr")
					|| name.equals("mathfrak")) {
				// Font commands drop the font and keep the argument as a group.
				return argument(end);
			}
			if (name.equals("displaystyle") || name.equals("textstyle") || name.equals("scriptstyle")
					|| name.equals("limits") || name.equals("nolimits") || name.equals("quad")
					|| name.equals("qquad") || name.equals("label") || name.equals("nonumber")
					|| name.equals("notag") || name.equals("tag") || name.equals("hline")) {
				// \label and \tag consume their group, so its content is not written into the
				// formula.
				if (name.equals("label") || name.equals("tag"))
					rawGroup(end);
				return "";
			}
			if (name.equals("begin"))
				return matrix(end);
			if (name.equals("end")) {
				rawGroup(end);
				return "";
			}
			// A command declared by an operator takes precedence over SYMBOLS. An unknown command
			// is counted and its name written as quoted text, so \foo gives "foo".
			MathElement op = operatorOf(name);
			if (op != null)
				return operator(op, name, end);
			String symbol = SYMBOLS.get(name);
			if (symbol != null)
				return symbol;
			noteUnknown("\\" + name);
			return "\"" + encode(name) + "\"";
		}

		String rawGroup(int end) {
			while (i < end && Character.isWhitespace(s.charAt(i)))
				i++;
			if (i >= end)
				return "";
			// The group's text is returned unconverted and clamped at end; without a brace, the
			// single next character is returned.
			if (s.charAt(i) == '{') {
				int close = Math.min(matchingBrace(s, i), end);
				String content = s.substring(i + 1, close);
				i = close + 1;
				return content;
			}
			i++;
			return s.substring(i - 1, i);
		}

		/** \left( and the like: the delimiter as the reader's parenthesis, or |x| as bar. */
		String delimiter(int end, boolean opening) {
			while (i < end && Character.isWhitespace(s.charAt(i)))
				i++;
			if (i >= end)
				return "";
			char c = s.charAt(i);
			// An escaped delimiter is read by name. Angles, floors, ceilings and braces all become
			// plain parentheses, and \| or \vert act like |.
			if (c == '\\') {
				String name = commandAt(i);
				i += 1 + name.length();
				if (name.equals("{") || name.equals("langle") || name.equals("lfloor") || name.equals("lceil")
						|| name.equals("lbrace"))
					return "(";
				if (name.equals("}") || name.equals("rangle") || name.equals("rfloor") || name.equals("rceil")
						|| name.equals("rbrace"))
					return ")";
				if (name.equals("|") || name.equals("Vert") || name.equals("vert"))
					return opening ? "{bar [" : "]}";
				return "";
			}
			i++;
			if (c == '(' || c == '[')
				return "(";
			if (c == ')' || c == ']')
				return ")";
			// \left| x \right| gives {bar [x]}: the right bar closes what the left one opened.
			if (c == '|')
				return opening ? "{bar [" : "]}";
			// Anything else, such as the period of \left., gives nothing.
			return "";
		}

		/** An operator declared with this LaTeX command, written by its read form. */
		String operator(MathElement op, String name, int end) {
			String read = readName(op);
			int arity = arityOf(op);
			// Arity 0 is written alone as {name}.
			if (arity == 0)
				return "{" + read + "}";
			// For arity 101 or more, the read form is written between blanks when it has no letter
			// or digit. Otherwise the form of the operEquivUser operator is used when it is
			// symbolic, then the SYMBOLS character of the command, and last {name} in braces.
			if (arity >= 101) {
				if (!hasLetter(read))
					return " " + read + " ";
				MathElement user = MathElement.combineNodes(op, Symbol.of("operEquivUser"));
				if (user != null) {
					String userRead = readName(user);
					if (!hasLetter(userRead))
						return " " + userRead + " ";
				}
				String symbol = SYMBOLS.get(name);
				return symbol != null ? " " + symbol + " " : " {" + read + "} ";
			}
			// Arity 2 takes two arguments in order, as frac does.
			if (arity == 2) {
				String a = argument(end);
				String b = argument(end);
				return "{" + read + " " + a + " " + b + "}";
			}
			// prefix operator: its scripts, then its argument
			StringBuilder sb = new StringBuilder("{").append(read);
			// Operators tagged proposeIndiceExpo take the rest of their term as argument; the
			// others take one operand.
			boolean big = MathElement.combineNodes(op, Symbol.of("proposeIndiceExpo")) != null;
			while (true) {
				int k = i;
				while (k < end && Character.isWhitespace(s.charAt(k)))
					k++;
				// Scripts after the operator belong to it. \limits and \nolimits are skipped by
				// their lengths, 7 and 9.
				if (k < end && (s.charAt(k) == '_' || s.charAt(k) == '^')) {
					i = k + 1;
					sb.append(' ').append(s.charAt(k)).append(argument(end));
				} else if (s.startsWith("\\limits", k) || s.startsWith("\\nolimits", k)) {
					i = k + (s.startsWith("\\limits", k) ? 7 : 9);
				} else {
					break;
				}
			}
			String arg;
			if (big) {
				// a big operator takes the rest of its term: \sum_k k^2 + 1 sums k^2
				arg = sequence(end, true);
			} else {
				int k = i;
				while (k < end && Character.isWhitespace(s.charAt(k)))
					k++;
				i = k;
				// A parenthesised operand keeps its parentheses inside the group, so (x) gives
				// [(x)].
				if (k < end && s.charAt(k) == '(') {
					int close = Math.min(matchingBrace(s, k), end);
					arg = "(" + new MathWriter(s.substring(k + 1, close)).all() + ")";
					i = close + 1;
				} else if (k < end && s.charAt(k) == '\\' && (s.startsWith("\\left(", k) || s.startsWith("\\left[", k))) {
					int close = s.indexOf("\\right", k);
					if (close < 0 || close > end)
						close = end;
					arg = "(" + new MathWriter(s.substring(k + 6, close)).all() + ")";
					i = Math.min(end, close + 7);
				} else {
					arg = i < end ? token(end) : "?";
					// a variable keeps its scripts: \sin x^2
					while (i < end && (s.charAt(i) == '^' || s.charAt(i) == '_')) {
						char script = s.charAt(i);
						i++;
						arg += script + argument(end);
					}
				}
			}
			// An operand that converts to nothing becomes the ? placeholder.
			if (arg.trim().equals(""))
				arg = "?";
			return sb.append(" [").append(arg).append("]}").toString();
		}

		/** \begin{pmatrix} ... \end{pmatrix} and the like, as matrices of matLi rows. */
		String matrix(int end) {
			String env = rawGroup(end);
			String endTag = "\\end{" + env + "}";
			// The content runs to the first \end of the same name after i, without nesting, or to
			// end when that \end is missing.
			int close = s.indexOf(endTag, i);
			if (close < 0 || close > end)
				close = end;
			String content = s.substring(i, close);
			i = Math.min(end, close + endTag.length());
			String base = env.endsWith("*") ? env.substring(0, env.length() - 1) : env;
			// The column specification of an array is skipped.
			if (base.equals("array"))
				content = content.substring(Math.min(content.length(), skipGroups(content, 0, 1)));
			String kind;
			// pmatrix keeps its parentheses and cases keeps its brace; bmatrix, vmatrix and the
			// other listed kinds become a plain matrix.
			if (base.equals("pmatrix"))
				kind = "matrixPar";
			else if (base.equals("cases"))
				kind = "matrixAcco";
			else if (base.equals("matrix") || base.equals("bmatrix") || base.equals("Bmatrix")
					|| base.equals("vmatrix") || base.equals("Vmatrix") || base.equals("array")
					|| base.equals("smallmatrix"))
				kind = "matrix";
			else {
				// aligned, split, gathered: the rows one after another
				StringBuilder sb = new StringBuilder();
				// Any other environment, such as aligned, gives its rows in turn, with alignment
				// removed and commas between them.
				for (String row : splitTopLevel(content, "\\\\")) {
					String line = new MathWriter(removeAlignment(row)).all();
					if (line.trim().equals(""))
						continue;
					if (sb.length() > 0)
						sb.append(" , ");
					sb.append(line);
				}
				return sb.toString();
			}
			StringBuilder sb = new StringBuilder("{").append(kind);
			// \begin{pmatrix}1&2\\3&4\end{pmatrix} gives {matrixPar {matLi [1] [2]} {matLi [3]
			// [4]}}, and an empty cell gives [?].
			for (String row : splitTopLevel(content, "\\\\")) {
				if (row.trim().equals(""))
					continue;
				sb.append(" {matLi");
				for (String cell : splitTopLevel(row, "&")) {
					String value = new MathWriter(cell.trim()).all();
					sb.append(" [").append(value.trim().equals("") ? "?" : value).append(']');
				}
				sb.append('}');
			}
			return sb.append('}').toString();
		}
	}
}
