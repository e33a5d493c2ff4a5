package app.format;

/**
 * createFromCode hands out one shared instance per code, which is what lets HashedTerm compare by
 * identity.
 */
public final class IntTerm extends HashedTerm {
	public static int MAX_VAR = 2147483645;
	public static int MAX_STAR = 2147483644;
	public static int MAX_OVERFLOW = 2147483643;
	public static int MAX_ERROR = 2147483642;
	private static int BUCKET_COUNT = 1339;
	private static HashedTerm[] pool;
	public static int MAX_CONST = 2147483646;
	/**
	 * DecimalMath flags an overflow by setting tab[0] to error and then tests tab[0] >= posInfinity,
	 * so error must not be below posInfinity: both are the overflow code.
	 */
	public static int posInfinity = MAX_OVERFLOW;
	public static int error = MAX_OVERFLOW;

	// les constantes par valeur, reprises des termes partagés dans init
	public static MathElement ZERO, ONE, TWO, THREE, FOUR, FIVE;
	public static MathElement zero, ZERO_VALUE, ONE_VALUE, TWO_VALUE, TEN_VALUE;
	/** index 0 in a path: first child (marker), first column (columnMarker), start of the next sibling (spareTerm) */
	public static MathElement marker, columnMarker, spareTerm;
	/** the last index of a paragraph range, below which CommandProcessor stops decrementing */
	public static MathElement lowerBound;
	/** the element compared when sorting a list of (name, index) pairs by tagInfEntierDansListe */
	public static MathElement sortKey;
	/** slot 4 of a suggestion (expression, cursor, selection, operator, weight): its weight */
	public static MathElement startIndex;
	/** suggestion weights, low to high (1000, 1001, 1002) */
	public static MathElement rankLow, rankMedium, rankHigh;
	/** weight of the single candidate a command returns, the same as DeletionHelper.handleCommand's */
	public static MathElement editMarker;
	/** choice mode where only one entry can be ticked (ContactChoice) */
	public static MathElement choiceType;
	/** paste weights: "A" (restyled) is listed before "B" (pasted styles kept) once sorted */
	public static MathElement choiceDefault, choiceAlternative, choiceVector;
	/** directory listing: element 0 holds the entry kind; sort on elements 0, 1 and 3 (the name) */
	public static MathElement kindDirectory, kindFile, kindOther, kindLink;
	/** a path step that is never a cell position (EditorCell, as IntValue.END) */
	public static MathElement END;
	/** a code no number or path uses, which marks a position in a list (compared by identity) */
	public static MathElement placeholder;

	@Override
	public boolean isBefore(MathElement other) {
		if (!(other instanceof IntTerm)) {
			return true;
		}
		if (this.value < ((IntTerm) other).value) {
			return true;
		}
		return false;
	}

	private IntTerm(int value, int bucket) {
		this.bucket = bucket;
		this.value = value;
		this.next = null;
		this.content = null;
	}

	// renvoie l'instance unique associée à ce code, créée au besoin
	public static MathElement createFromCode(final int code) {
		// Buckets by absolute value: 5, -5 and 1344 all land in bucket 5. New terms join the end
		// of the chain. pool must be set up by init first.
		final int index = Math.abs(code % IntTerm.BUCKET_COUNT);
		HashedTerm entry = IntTerm.pool[index];
		HashedTerm previous = null;
		while (entry != null && code != entry.value) {
			previous = entry;
			entry = entry.next;
		}
		if (entry == null) {
			entry = new IntTerm(code, index);
			if (previous == null) {
				IntTerm.pool[index] = entry;
			} else {
				previous.next = entry;
			}
		}
		return entry;
	}

	@Override
	public int initElements() {
		return this.value;
	}

	public static MathElement of(final int code) {
		return createFromCode(code);
	}

	/**
	 * The code of an integer term; null gives 0 and any other term MAX_VAR, as getKind does.
	 */
	public static int intValue(final MathElement element) {
		if (element == null) {
			return 0;
		}
		return MathElement.getKind(element);
	}

	public static int toInt(final MathElement element) {
		return intValue(element);
	}

	public static int intValueOf(final MathElement element) {
		return intValue(element);
	}

	public static int getIndex(final MathElement element) {
		return intValue(element);
	}

	public static int codeOf(final MathElement element) {
		return intValue(element);
	}

	public static int countOf(final MathElement element) {
		return intValue(element);
	}

	public static int degreeOf(final MathElement element) {
		return intValue(element);
	}

	public static String asString(final MathElement element) {
		return String.valueOf(intValue(element));
	}

	/**
	 * The term a token reads as: an integer text gives its integer term, any other text the symbol.
	 */
	public static MathElement valeur(final String s) {
		final int code = parse(s.trim());
		if (code == IntTerm.MAX_OVERFLOW) {
			return Symbol.ofLiteral(s);
		}
		return createFromCode(code);
	}

	/**
	 * Text that is not an int, including values outside int range, gives MAX_OVERFLOW.
	 */
	public static int parse(final String s) {
		try {
			return Integer.valueOf(s);
		} catch (Exception ex) {
			return IntTerm.MAX_OVERFLOW;
		}
	}

	@Override
	public void appendContent(final char c, final boolean b, final StringBuffer sb) {
		sb.append(String.valueOf(this.value));
	}

	/**
	 * allocPool reuses an existing array, so every bucket is cleared here. Calling init again
	 * forgets all earlier instances and creates the spare terms anew.
	 */
	public static void init() {
		IntTerm.pool = allocPool();
		for (int i = 0; i < IntTerm.BUCKET_COUNT; ++i) {
			IntTerm.pool[i] = null;
		}
		MathElement.spare1 = createFromCode(0);
		MathElement.spare2 = createFromCode(1);
		MathElement.spare3 = createFromCode(2);
		MathElement.spare4 = createFromCode(3);
		MathElement.spare5 = createFromCode(4);
		MathElement.spare6 = createFromCode(5);
		MathElement.spare7 = createFromCode(6);
		MathElement.spare8 = createFromCode(7);
		MathElement.spare9 = createFromCode(8);
		MathElement.spare10 = createFromCode(9);
		MathElement.spare11 = createFromCode(10);
		MathElement.spare12 = createFromCode(11);
		MathElement.spare13 = createFromCode(12);
		MathElement.spare14 = createFromCode(1000);
		MathElement.spare15 = createFromCode(1001);
		MathElement.spare16 = createFromCode(1002);
		MathElement.spare17 = createFromCode(-1);
		MathElement.spare18 = createFromCode(-2);
		MathElement.spare19 = new ConsList(MathElement.spare1, MathElement.spare1, MathElement.spare1, MathElement.spare1);
		ZERO = zero = ZERO_VALUE = MathElement.spare1;
		ONE = ONE_VALUE = MathElement.spare2;
		TWO = TWO_VALUE = MathElement.spare3;
		THREE = MathElement.spare4;
		FOUR = MathElement.spare5;
		FIVE = MathElement.spare6;
		// DecimalMath.ten() is the factor -1 a negation is evaluated as (numeric mode: -1.0)
		TEN_VALUE = MathElement.spare17;
		marker = columnMarker = spareTerm = lowerBound = MathElement.spare1;
		sortKey = MathElement.spare2;
		startIndex = MathElement.spare5;
		rankLow = MathElement.spare14;
		rankMedium = MathElement.spare15;
		rankHigh = MathElement.spare16;
		editMarker = rankHigh;
		choiceType = MathElement.spare2;
		choiceDefault = choiceVector = MathElement.spare2;
		choiceAlternative = MathElement.spare3;
		kindDirectory = kindFile = MathElement.spare1;
		kindOther = MathElement.spare2;
		kindLink = MathElement.spare4;
		placeholder = createFromCode(IntTerm.MAX_STAR);
		END = MathElement.spare17;
	}

	private static HashedTerm[] allocPool() {
		if (IntTerm.pool == null) {
			synchronized (HashedTerm[].class) {
				IntTerm.pool = new HashedTerm[IntTerm.BUCKET_COUNT];
			}
		}
		return IntTerm.pool;
	}
}
