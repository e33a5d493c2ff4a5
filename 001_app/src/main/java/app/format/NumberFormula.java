package app.format;

/** nombre entier construit chiffre par chiffre
 */
public abstract class NumberFormula extends MathAtom {

  protected NumberFormula(MathElement tete, MathElement suite,MathElement text, String presentation) {
    super(tete,suite,text,presentation);
  }

  /** construit un nat à partir de son écriture en base 10
   */
  public static MathElement parseNumber(String str) {
    // Reading stops at the first char that is neither a digit nor a leading '-', so "12a3" gives
    // 12.
    str = str.trim();
    MathElement accum = null;
    int signe = 1;
    for (int i = 0; i < str.length(); i++) {
      char ci = str.charAt(i);
      if (ci == '-' && i == 0) { // sign
        signe = -1; 
      } else if (ci >= '0' && ci <= '9') {         
        // Each digit becomes its own tagChiffre node, consed in reverse and reversed afterwards.
        MathElement a = new ConsList(Symbol.of(str.substring(i, i + 1)));
        MathElement ai = MathAtom.buildNode(TagKeys.tagChiffre,null,a, "");
        accum = ConsList.cons(ai, accum);      
      } else
        break;
    }
    // With no digits, as for "" or "-", the list is a single bare "0" symbol.
    if (accum == null) {
      accum = new ConsList(Symbol.of("0"));
    }
    accum = ConsList.reverseInPlace(accum);
    accum = MathAtom.buildNode(TagKeys.tagNat,null,accum,"");
    // The digits carry no sign; a negative value is marked only by the wrapInMinus wrapping.
    if (signe == +1) {
      return accum;
    } else
      return DelimiterLayout.wrapInMinus(accum);
  }
  /**
   * construit un nat à partir d'un entier, enveloppé si value est négatif
   */
  public static MathElement fromInt(int value) {
    int signe = 1;
    if (value < 0) {
      signe = -1;
      value = -value;
    } 
    MathElement val = NumberFormula.parseNumber(""+value);
    if (signe == +1) {
       return val;
    } else {
      return DelimiterLayout.wrapInMinus(val);
    }
  } 
}
