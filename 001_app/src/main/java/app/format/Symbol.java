package app.format;

/**
 * Symbol content atom used in mathematical expressions.
 *
 * <p>Symbols are interned by name for fast equality checks and
 * centralized memory reuse.</p>
 *
 * <p>The class also provides parsing from text and escaping logic that
 * preserves nested expression structure on output.</p>
 *
 * Usage example:
 * MathElement a = Symbol.ofLiteral("alpha");
 * MathElement b = Symbol.ofLiteral("alpha");
 * // a == b
 */
public final class Symbol  extends HashedTerm {
    /**
     * String token of this atom, \ie the character sequence it represents.
     */
    private String name;

    /**
     * Number of hash buckets in the symbol table.
     */
    private static int TABLE_SIZE = 1339;

    /**
     * Symbols table to keep one instance of each symbol in memory
     */
    private static Symbol[] table;
    /**
     * Special characters that should be preceded by '\' to avoid ambiguity.
     */
    public static String SPECIAL_CHARS = "\\\" '({[]})`";

    /**
     * Characters escaped by {@link #escape(String)}.
     */
    public static String ESCAPE_CHARS = "\\\"{[]}`";
    public static MathElement ZERO, ONE, TWO, THREE, FOUR;

    /**
     * Returns the internal name content of a symbol expression.
     *
     * @param symbolExpr symbol expression to inspect
     * @return textual symbol name or null
     */
    public static String symbolName(MathElement symbolExpr) {
        // Returns null for anything but a symbol, so callers that take charAt of the name must
        // pass symbols.
        if ((symbolExpr instanceof Symbol == false) ) {
            return null;
        }
        return ((Symbol) symbolExpr).name;
    }

    /**
     *
     * @param e another expression
     * @return whether this symbol sorts before another expression
     */
    @Override
    public boolean isBefore(MathElement e) {
        // Across kinds, integer terms come before symbols, and symbols come before MathAtom and
        // every other non-symbol kind.
        if ((e instanceof IntTerm ) ) {
            return false;
        } else if ((e instanceof MathAtom) ) {
            return true;
        } else if ((e instanceof Symbol) == false) {
            return true;
        }
        Symbol f2 = (Symbol) e;
        return compareNames(name, f2.name);
    }

    /**
     * natural order for symbol name
     *
     * @param arg1 first character string
     * @param arg2 second character string
     * @return whether arg1 is told to come before arg2 in alphabetical order
     */
    public static boolean compareNames(String arg1, String arg2) {
        // The comparison ignores case: "Abc" and "abc" compare equal, so neither is before the
        // other.
        String s1 = arg1.toLowerCase();
        String s2 = arg2.toLowerCase();
        int i1 = 0;
        int i2 = 0;
        int length1 = s1.length();
        int length2 = s2.length();

        // Move along each string setting aside digits as we go.
        // If numbers at i1 and i2 differ, we know which is first.
        // Otherwise we move along.

        while (i1 < length1 && i2 < length2) {
            // Digit runs are compared by value, not character by character, so "x2" comes before
            // "x10".
            if (Character.isDigit(s1.charAt(i1)) && Character.isDigit(s2.charAt(i2))) {
                int num1 = StringUtil.parseDigitsAt(s1, i1, 0);
                int digits1 = 0;
                while ((i1 < length1) && (Character.isDigit(s1.charAt(i1))))  {
                    digits1++;
                    i1++;
                }
                int num2 = StringUtil.parseDigitsAt(s2, i2, 0);
                int digits2 = 0;
                while ((i2 < length2) && (Character.isDigit(s2.charAt(i2)))) {
                    digits2++;
                    i2++;
                }
                if (num1 != num2) {
                    if (num1 < num2) {
                        return true;
                    } else {
                        return false;
                    }
                }
                // For equal values, fewer digits come first: "x2" before "x02".
                if (digits1 != digits2) {
                    if (digits1 < digits2) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } else {
                // No numbers at i1 or i2.
                if (s1.charAt(i1) == s2.charAt(i2))  {
                    i1++;
                    i2++;
                } else {
                    if (s1.charAt(i1) < s2.charAt(i2)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }

        // Equal strings give false, so the ordering is strict.
        if ((i1 >= length1) && (i2 >= length2)) {
            // Whole strings walked and found to be same. Return false per conventional comparison.
            return false;
        }
        if (i1 < length1) {
            // We hit the end in str2.  str2 comes first.
            return false;
        }

        // A proper prefix comes first: "ab" before "abc".
        return true; // We hit the end in str1.  str1 comes first.
    }


     /**
     * Constructs an symbol with internal name n, at hash table position p.
     *
     * @param n symbol of Symbol
     * @param p hash table position
     */
    private Symbol(String n, int p) {
        name = n;
        bucket = p;
        value = IntTerm.MAX_VAR;
        next = null;
        content = null;
    }

    /**
     * Returns a symbol for string s, and create it in the table if not already
     * there.
     *
     * @param s name for this symbol
     * @return interned symbol expression
     */
    public static  MathElement of(String s) {
         return intern(s, true);
    }

    public static MathElement named(String s) {
        return of(s);
    }

    public static MathElement find(String s) {
        return of(s);
    }

    public static MathElement lookup(String s) {
        return of(s);
    }

    public static String toText(MathElement symbolExpr) {
        return symbolName(symbolExpr);
    }

    /**
     * Registers a symbol without replacing special characters.
     *
     * @param s symbol name
     * @return interned symbol expression
     */
    public static  MathElement ofLiteral(String s) {
         return intern(s, false);
    }


    /**
     * Registers a symbol as null if the given string is empty.
     *
     * @param s symbol name
     * @return null for empty strings, interned symbol otherwise
     */
    public static  MathElement ofOrNull(String s) {
        if (s.equals("")) {
            return null;
        }
        return intern(s, false);
    }

    /**
     * Returns the interned symbol for a name, creating it if needed. An empty
     * name becomes "_".
     *
     * @param s symbol name
     * @param adjustOrKeepCase whether special characters are replaced by '_'
     */
    public static MathElement intern(String s, boolean adjustOrKeepCase) {
        String actualString;
        // An empty name is stored as "_", so "" and "_" intern to the same symbol.
        if (s.length() == 0)
        	actualString = "_";
        else  {
            if (adjustOrKeepCase) {
            	// Special characters shouldn't appear in a symbol name in memory;
            	// they are replaced by '_'.
                StringBuffer sa = new StringBuffer(s);
                int size = sa.length();
                for (int k = 0; k < size; k++) {
                    char ca = sa.charAt(k);
                    // With adjustment, names that differ only in special characters collide: "a b"
                    // and "a(b" both become "a_b".
                    if (SPECIAL_CHARS.indexOf(ca) >= 0) {
                        sa.setCharAt(k, '_');
                    }
                }
                actualString = sa.toString();

            } else {
                actualString = s;
            }
        }
        // The table must have been created by init. An existing name returns the same instance,
        // which is what makes == a valid equality test. A new symbol is appended at the tail of
        // its bucket chain.
        int symbolhash = Math.abs(actualString.hashCode() % TABLE_SIZE);
        Symbol s1 = table[symbolhash];
        Symbol s0 = null;
        while ((s1 != null) && (!s1.name.equals(actualString))) {
            s0 = s1;
            s1 = (Symbol) s1.next;
        }
        if (s1 == null) {
            s1 = new Symbol(actualString, symbolhash);
            if (s0 == null) {
                table[symbolhash] = s1;
            } else {
                s0.next = s1;
            }
        }
        return s1;
    }

    /**
     * Parses a token directly into a symbol or numeric literal.
     *
     * @param s source text
     * @param pos int array, position to catch the position of the next character
            to consider,  \ie first character after this token. This is  used
            because tokens don't have fixed size and final position is unknown
            before scanning them.
            pos[0] is passed a parameter to know where to start parsing from
     * @param saveEscapedCharacters not used
     * @param context not used
     * @return a number term for an integer token, null when nothing was read,
     *         the symbol otherwise
     */
    protected static MathElement parseToken(StringBuffer s, int[] pos, boolean saveEscapedCharacters, String context) {
         // To gather characters
        StringBuffer sto = new StringBuffer();
        int tmp0 = pos[0];
        int start = tmp0;
        int ratio = 1;
        int finalNumber = 0;
        int i = tmp0;
        int length = s.length();
        char currentChar;
        boolean end = false;
        boolean eraseEscapedCharacters = true;
        boolean buffer = true;
        // A leading quote starts a quoted token: special characters no longer end it, only the
        // closing quote does.
        if ((i < length) && (s.charAt(i) == '\'')) { // Only for special tokens
            i++;
            eraseEscapedCharacters = false;
        }
        while ((!end) && (i < length)) {
            currentChar = s.charAt(i);
            // A backslash takes the next character literally and forces a symbol result, so "\5"
            // is the symbol "5", not an integer.
            if (currentChar == '\\') {
                i++;  // Skip it
                if (i < length) { // Might reach the end of the line '\'
                    sto.append(s.charAt(i));
                    buffer = false;
                    i++;
                }
            } else if ((currentChar == '\'') || ((SPECIAL_CHARS.indexOf(currentChar) >= 0) && (eraseEscapedCharacters))) {
                // A quote that ends the token is consumed; a special character is left for the
                // caller to read next.
                i += currentChar=='\''?1:0;  // Progress when we have to skip the quote character
                end = true;
            } else {
                sto.append(currentChar);
                if (buffer) {
                    if (currentChar == '-') {
                        if (i == start) { // First character
                            ratio = -1;
                        } else {
                             buffer = false;
                        }
                    } else if ((currentChar < '0') || (currentChar > '9')) {
                            buffer = false;
                    } else {
                         finalNumber = finalNumber * 10 + (currentChar - '0');
                    }
                }
                i++;
            }
        }
        // pos[0] is updated even when nothing was read.
        pos[0] = i;
        // Only an all-digit token, with an optional leading '-', becomes an integer, so "-12"
        // gives -12. A lone "-" has a single character and stays a symbol.
        if ((buffer) && ((sto.length() > 0) && (ratio == 1) || (sto.length() > 1))) {
            return IntTerm.createFromCode(ratio * finalNumber);
        } else if (i == start) {
            return null;  // No symbol
        }
        String symbolName = sto.toString();

        return Symbol.ofLiteral(symbolName);
    }

    @Override
    public void appendContent (char parentEncl, boolean shouldDisplayTempStatus, StringBuffer sb) {
        writeAll(name, parentEncl, shouldDisplayTempStatus, sb);
    }

    public static void writeAll(String symbolName, char parentEncl, boolean shouldDisplayTempStatus, StringBuffer result) {
        int length = symbolName.length();
        for (int i = 0; i < length; i++) {
            writeChar(symbolName.charAt(i), parentEncl, shouldDisplayTempStatus, result);
        }
    }

    public static void writeChar (char c, char parentEncl, boolean shouldDisplayTempStatus, StringBuffer result) {
        // Special characters get a backslash, except the space, and none are escaped under parent
        // enclosures '0', 'U' and 'V'.
        if ((parentEncl != '0') && (parentEncl != 'U') && (parentEncl != 'V') && (c != ' ') && (SPECIAL_CHARS.indexOf(c) >= 0))  {
            result.append('\\');
        }
        result.append(c);
    }

    /**
     * Checks whether the symbol name has no special characters.
     * @return whether a symbol is plain or not.
     */
    public static boolean isPlain(Symbol symbol) {
        int length = symbol.name.length();
        for (int k = 0; k < length; k++) {
            // Unlike in writeChar, the space counts as special here.
            if (SPECIAL_CHARS.indexOf(symbol.name.charAt(k)) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Initialize the class: clears the symbol table and creates the digit symbols.
     */
    public static void init() {
        // Clearing every bucket means symbols interned before a re-init are no longer found. A
        // later lookup of the same name creates a new instance that is not == to the old one,
        // which is why ZERO to FOUR are recreated.
        table = ensureTable();
        for (int i = 0; i < TABLE_SIZE; i++) {
            table[i] = null;
        }

        ZERO = Symbol.ofLiteral("0");
        ONE = Symbol.ofLiteral("1");
        TWO = Symbol.ofLiteral("2");
        THREE = Symbol.ofLiteral("3");
        FOUR = Symbol.ofLiteral("4");
	}

    /**
     * Creates the symbol table if it does not exist yet.
     */
    private static  Symbol[] ensureTable() {
        if (table == null) {
            synchronized(Symbol.class) {
                table = new Symbol[TABLE_SIZE];
            }
        }
        return table;
    }

	/**
	 *  Precedes each escape character with a backslash.
	 */
	public static String escape(String s) {
		StringBuffer res = new StringBuffer();
		char c;
		for (int j = 0; j < s.length(); j++) {
			c = s.charAt(j);
			// ESCAPE_CHARS omits the space, the single quote and the round parentheses, so unlike
			// in writeChar those pass through unescaped.
			if (ESCAPE_CHARS.indexOf(c) >= 0) {
				res.append('\\');
			}
			res.append(c);
		}
		return res.toString();
	}
}
