/*
 * Stores key/value properties as a chain of PairExpression links, where left is the key, right is
 * the value and parent is the next link. It also prints and parses the chain in a brace form.
 * Lookups and inserts reach the map through a HashedTerm's content, through a MapTerm itself, or
 * through any other element's getLeft. Keys are compared by identity, so keys made with
 * IntTerm.createFromCode match whenever their codes match, because that method returns the one
 * pooled instance for each code.
 */
package app.format;

import app2.Messages;

public final class MapTerm extends MathElement {
	/**
	 * Head of the chain, kept in insertion order; null for an empty map, which prints as {}.
	 */
	private PairExpression entries;

	public MapTerm() {
		this.entries = null;
	}

    public MapTerm(PairExpression entries) {
        this.entries = entries;
    }

    @Override
	public void appendContent(final char c, final boolean b, final StringBuffer sb) {
		sb.append('{');
		// Pairs are separated by one space, with none after the last pair.
		for (PairExpression pair = this.entries; pair != null; pair = pair.parent) {
			pair.appendContent(c, b, sb);
			if (pair.parent != null) {
				sb.append(' ');
			}
		}
		sb.append('}');
	}

	/**
	 * The character at array[0] is skipped unread, and the cursor ends just past the closing '}'.
	 * Each pair must start with '[', and PairExpression.parse is called with the cursor still on
	 * that '['. Running out of text, or meeting any other character, throws NumberingException
	 * quoting up to 15 preceding characters.
	 */
	protected static MathElement parseMap(final BoardView boardView, final StringBuffer sb, final int[] array, final boolean b, final String s)
		throws NumberingException {
		PairExpression head = null;
		PairExpression tail = null;
		final int length = sb.length();
		boolean done = false;
		++array[0];
		while (!done) {
			LayoutBox.skipSpaces(sb, array);
			if (array[0] >= length) {
				throw new NumberingException(
						"lireObjetSIM : '[' ou '}' attendu apr?s '" + sb.substring(Math.max(array[0] - 15, 0), array[0]) + "' mais il n'y a rien");
			}
			final char current = sb.charAt(array[0]);
			if (current == '}') {
				++array[0];
				done = true;
			} else {
				if (current != '[') {
					throw new NumberingException("lireObjetSIM : '[' ou '}' attendu apres '" + sb.substring(Math.max(array[0] - 15, 0), array[0])
							+ "' mais '" + current + "' trouve");
				}
				final PairExpression pair = PairExpression.parse(boardView, sb, array, b, s);
				// tail lets each new pair be linked at the end, so entries keep the order they
				// were read in.
				if (head == null) {
					head = pair;
				} else {
					tail.parent = pair;
				}
				tail = pair;
			}
		}
		return new MapTerm(head);
	}

	public static String joinNodes(final MathElement element, final MathElement key) {
		final MathElement value = MathElement.combineNodes(element, key);
		if (value == null) {
			return "";
		}
		return Messages.translate(MathElement.toText(value, '0', false));
	}

	public static int compareNodes(final MathElement element, final MathElement key) {
		return compareNodesAt(element, key, 0);
	}

	/**
	 * A missing key, or no map at all, gives defaultValue; compareNodes passes 0.
	 */
	public static int compareNodesAt(final MathElement element, final MathElement key, final int defaultValue) {
		final MathElement value = lookupEntry(element, key);
		if (value == null) {
			return defaultValue;
		}
		return IntTerm.intValueOf(value);
	}

	public static String describeNodes(final MathElement element, final MathElement key) {
		return MathElement.toVerbatimString(lookupEntry(element, key));
	}

	/** The property of element under key (MathElement.combineNodes). */
	public static MathElement combineNodes(final MathElement element, final MathElement key) {
		return lookupEntry(element, key);
	}

	/**
	 * A HashedTerm is searched through its content, a MapTerm directly and any other element (a
	 * tree node) through getLeft. Returns null when there is no map or no such key. The first
	 * matching key wins.
	 */
	public static MathElement lookupEntry(final MathElement element, final MathElement key) {
		MathElement content;
		if (element == null) {
			content = null;
		} else if (element instanceof HashedTerm) {
			content = ((HashedTerm) element).content;
		} else if (element instanceof MapTerm) {
			content = element;
		} else {
			content = element.getLeft();
		}
		if (!(content instanceof MapTerm)) {
			return null;
		}
		PairExpression pair;
		// Stops at the first link whose key is the same object as key; distinct but equal-looking
		// keys do not match.
		for (pair = ((MapTerm) content).entries; pair != null && pair.left != key; pair = pair.parent) {
		}
		if (pair == null) {
			return null;
		}
		return pair.right;
	}

	public static void insertNode(final MathElement element, final MathElement value, final MathElement key) {
		if (element == null) {
			return;
		}
		MathElement content;
		if (element instanceof HashedTerm) {
			content = ((HashedTerm) element).content;
		} else if (element instanceof MapTerm) {
			content = element;
		} else {
			content = element.getLeft();
		}
		// With no content yet, a one-pair map is stored through setLeft. When content exists but
		// is not a MapTerm, nothing is written.
		if (content == null) {
			element.setLeft(new MapTerm(new PairExpression(key, value)));
		} else if (content instanceof MapTerm) {
			PairExpression pair = ((MapTerm) content).entries;
			PairExpression previous = null;
			// An existing key has its value replaced in place, and an unknown key is appended
			// after the last link, so each key object has at most one link.
			while (pair != null && pair.left != key) {
				previous = pair;
				pair = pair.parent;
			}
			if (pair == null) {
				if (previous == null) {
					((MapTerm) content).entries = new PairExpression(key, value);
				} else {
					previous.parent = new PairExpression(key, value);
				}
			} else {
				pair.right = value;
			}
		}
	}
}
