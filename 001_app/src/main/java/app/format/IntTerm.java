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
		final int index = Math.abs(code) % IntTerm.BUCKET_COUNT;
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
