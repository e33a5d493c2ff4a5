package app.format;

public abstract class HashedTerm extends MathElement {
	protected int value;// code de l'élément
	protected MathElement content;// contenu associé
	protected HashedTerm next;// suivant dans la liste chainée
	protected int bucket;// index de la liste chainée

	@Override
	public void setLeft(final MathElement content) {
		this.content = content;
	}

	public int initElements() {
		return IntTerm.MAX_VAR;
	}

	@Override
	public boolean sameTextAs(MathElement element) {
		// Equal only to itself. IntTerm keeps one instance per code, so identity is enough there.
		if (this == element) {
			return true;
		}
		return false;
	}
}
