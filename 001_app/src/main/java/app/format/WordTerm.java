/*
 * Builds blank and word nodes. A blank is a tagBlanc node whose children are tagLettre nodes
 * holding tagSpace. A word is a tagMot node with one tagLettre node per character. The caller's
 * string is passed to every buildNode call as the node's text.
 */
package app.format;

public abstract class WordTerm extends MathAtom {
	protected WordTerm(final MathElement mathElement, final MathElement mathElement2, final MathElement mathElement3, final String s) {
		super(mathElement, mathElement2, mathElement3, s);
	}

	public static MathElement setAnswer(final String s) {
		final MathElement blank = resolveMode(s);
		return MathAtom.buildNode(TagKeys.tagBlanc, null, new ConsList(blank), s);
	}

	public static MathElement blank(final String s) {
		return setAnswer(s);
	}

	public static MathElement blankWord(final String s) {
		return setAnswer(s);
	}

	public static MathElement of(final String s) {
		return setAnswer(s);
	}

	public static MathElement ofText(final String s) {
		return setAnswer(s);
	}

	public static boolean isBlankWord(final MathElement element) {
		return isElementReady(element);
	}

	public static boolean isElementReady(final MathElement element) {
		if (element == null) {
			return false;
		}
		// Only a blank with exactly one child counts, so ofRepeated with n of 2 or more gives
		// false.
		if (element.getType() == TagKeys.tagBlanc && MathAtom.countChildren(element) == 1) {
			return true;
		}
		return false;
	}

	/**
	 * An n below 1 is raised to 1. The one letter object from resolveMode is consed n times, so
	 * every slot holds the same instance.
	 */
	public static MathElement ofRepeated(int n, final String s) {
		if (n < 1) {
			n = 1;
		}
		final MathElement blank = resolveMode(s);
		MathElement letters = null;
		for (int i = 1; i <= n; ++i) {
			letters = ConsList.cons(blank, letters);
		}
		return MathAtom.buildNode(TagKeys.tagBlanc, null, letters, s);
	}

	public static MathElement blanks(final int n, final String s) {
		return ofRepeated(n, s);
	}

	public static MathElement of(final int n, final String s) {
		return ofRepeated(n, s);
	}

	private static MathElement resolveMode(final String s) {
		return MathAtom.buildNode(TagKeys.tagLettre, null, new ConsList(TagKeys.tagSpace), s);
	}

	public static boolean isBlank(final MathElement element) {
		// element must not be null, since getType is called on it directly.
		if (element.getType() == TagKeys.tagLettre && MathAtom.firstChild(element) == TagKeys.tagSpace) {
			return true;
		}
		return false;
	}

	public static MathElement applyMode(final String s, final String source) {
		// A length other than 1 is only logged, and the first character still decides. An empty s
		// reaches charAt(0), which throws StringIndexOutOfBoundsException. A space gives a
		// one-slot blank; any other character gives a one-letter word.
		if (s.length() != 1) {
			StringUtil.log("lettreMot : le parametre n'a pas 1 caractere");
		}
		if (s.charAt(0) == ' ') {
			return setAnswer(source);
		}
		return MathAtom.buildNode(TagKeys.tagMot, null, new ConsList(letterOf(s, source)), source);
	}

	public static MathElement ofTyped(final String s, final String source) {
		return applyMode(s, source);
	}

	public static MathElement letterOf(final String s, final String source) {
		// Only the first character of s is used.
		return MathAtom.buildNode(TagKeys.tagLettre, null, new ConsList(Symbol.ofLiteral(s.substring(0, 1))), source);
	}

	public static MathElement wordFromLetters(final String s, final String source) {
		final int length = s.length();
		MathElement letters = null;
		// Letters are appended in string order; an empty s gives a tagMot node with a null letter
		// list.
		for (int i = 0; i < length; ++i) {
			letters = ConsList.appendNewItem(letters, letterOf(s.substring(i, i + 1), source));
		}
		return MathAtom.buildNode(TagKeys.tagMot, null, letters, source);
	}

	public static MathElement ofText(final String s, final String source) {
		return wordFromLetters(s, source);
	}

	public static MathElement fromText(final String s, final String source) {
		return wordFromLetters(s, source);
	}
}
