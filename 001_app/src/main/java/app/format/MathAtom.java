package app.format;

public abstract class MathAtom extends MathElement {
    protected MathAtom(MathElement type, MathElement body, MathElement children, String label) {
    }
}
