/*
 * Computes the layout box (width, ascent, descent) of a leaf node, choosing a sizing rule from the
 * node's type and a combined tag, and provides static factories that build such leaf nodes.
 * isTextReady handles images, vertical bars, radio choices, radio buttons, check boxes and ok
 * marks in turn, and sends every other type to a text-measuring fallback. Several branches also
 * store the computed box, with the type, in the superscript field as a nested list.
 */
package app.format;

public final class Sizer extends NumberFormula {

  @Override
  public void isTextReady() {
    MathElement type = getType();
    // The branches after the image test compare this combined value, not the raw type.
    MathElement tag = MathElement.combineNodes(type, TagKeys.tagGroupe);

    if (type == TagKeys.tagImage) {
      // Integer division happens after multiplying, so a size of 130% gives a scale of 200.
      int scale = 100 * getSizePercent() / 65;
      // The box is centred vertically on the image: ascent and descent are both half the scaled
      // image height.
      ascent = StyleUtil.scaleBy(scale, ImageNode.getHeight(MathAtom.firstChild(this)) / 2);
      descent = ascent;
      width = StyleUtil.scaleBy(scale, ImageNode.getWidth(MathAtom.firstChild(this)));

      // The box is recorded as a (width, ascent, descent) list so that later stages can read it
      // back from superscript.
      ConsList groupe = new ConsList(width, ascent, descent);
      superscript = new ConsList(new ConsList(spare1, spare1, type, groupe));
      return;
    }

    if (tag == TagKeys.tagBarreVert) {
      int padding = StyleUtil.scaleBy(getSizePercent(), 4);
      // The bar takes its vertical extent from the first two body entries rather than from the
      // font size.
      ascent = IntTerm.intValue(ConsList.car(getBody()));
      descent = IntTerm.intValue(ConsList.second(getBody()));

      int barre = StyleUtil.scaleBy(getSizePercent(), 3);
      if (type == TagKeys.tagDoubleBarreVert) barre = barre * 3;

      ConsList groupe = new ConsList(barre, ascent, descent);
      superscript = new ConsList(new ConsList(createFromCode(padding), spare1, type, groupe));
      // The bar sits between equal padding on both sides, so with padding p and bar width b the
      // total is 2p + b; the double bar triples b.
      width = padding + barre + padding;
      return;
    }

    if (tag == TagKeys.tagChoixRadio) {
      ascent = StyleUtil.scaleBy(getSizePercent(), 13);
      descent = ascent;
      // The radio choice is a square whose side equals its full height.
      width = ascent + descent;

      ConsList groupe = new ConsList(width, ascent, descent);
      superscript = new ConsList(new ConsList(spare1, spare1, type, groupe));
      return;
    }

    if (tag == TagKeys.tagBoutonRadio) {
      ascent = StyleUtil.scaleBy(getSizePercent(), 6);
      // Integer arithmetic: a scaled value of 7 becomes 21 / 2 = 10.
      ascent = (ascent * 3) / 2;
      descent = ascent;
      width = ascent + descent;
      // Unlike the neighbouring branches, this one leaves superscript unchanged.
      return;
    }

    if (tag == TagKeys.tagCaseACocher) {
      width = StyleUtil.scaleBy(getSizePercent(), 24);
      // An odd width loses one unit here: a width of 25 gives ascent 12 and descent 12.
      ascent = width / 2;
      descent = ascent;
      return;
    }

    if (tag == TagKeys.tagOk) {
      width = StyleUtil.scaleBy(getSizePercent(), 24);
      ascent = width / 2;
      descent = ascent;

      ConsList groupe = new ConsList(width, ascent, descent);
      superscript = new ConsList(new ConsList(spare1, spare1, type, groupe));
      return;
    }

    // symbole
    MathElement premier = ConsList.car(getFirst());
    String texte;
    int extra = 0;
    // This local variable hides the width field until the assignment through this further down.
    int width = 0;
    if (premier != null) {
      texte = toTextOrEmpty(premier, '0', false);
      width = TextFonts.measureWidth(texte, getLabel());
      // A variable whose first character is outside 7-bit ASCII gets extra horizontal room.
      if (type == TagKeys.tagVar && texte.length() > 0 && texte.charAt(0) > 127) {
        width += StyleUtil.scaleBy(getSizePercent(), 4);
      }
    } else if (type == TagKeys.tagPlus0aire || type == TagKeys.tagMoins0aire) {
      texte = "+";
    } else {
      texte = getFontNodeOver(this);
      if (texte.length() > 1) {
        // Text longer than one character gets this padding on each side, applied twice below.
        extra = StyleUtil.scaleBy(getSizePercent(), 4);
      }
    }
    // The plus/minus and font-node paths leave width at 0, so they are measured here.
    if (width == 0) width = TextFonts.measureWidth(texte, getLabel());

    // Space nodes keep only a quarter of their measured width, rounded down.
    if (MathAtom.isSpaceNode(this)) width = width / 4;
    this.width = 2 * extra + width;
    // The fallback uses a fixed scaled height of 12 above and below, regardless of the text.
    ascent = StyleUtil.scaleBy(getSizePercent(), 12);
    descent = StyleUtil.scaleBy(getSizePercent(), 12);
  }

  protected static MathElement create(
      MathElement type, MathElement properties, MathElement content, String text) {
    return new Sizer(type, properties, content, text);
  }

  protected Sizer(MathElement type, MathElement properties, MathElement content, String text) {
    super(type, properties, content, text);
  }

  public static MathElement ofText(String text) {
    // Returns the same pair of scaled 12s that the fallback in isTextReady uses for ascent and
    // descent.
    return new ConsList(
        StyleUtil.scaleBy(StyleUtil.sizePercentOf(text), 12), StyleUtil.scaleBy(StyleUtil.sizePercentOf(text), 12));
  }

  public static MathElement ofTagged(String name, String text) {
    return MathAtom.buildNode(
        TagKeys.tagVar, null, new ConsList(Symbol.ofLiteral(name)), text);
  }

  public static MathElement ofDigitZero(String text) {
    return MathAtom.buildNode(TagKeys.tagChiffre, null, new ConsList(Symbol.ZERO), text);
  }

  public static MathElement ofDigitOne(String text) {
    return MathAtom.buildNode(TagKeys.tagChiffre, null, new ConsList(Symbol.ONE), text);
  }

  public static MathElement ofDigitTwo(String text) {
    return MathAtom.buildNode(TagKeys.tagChiffre, null, new ConsList(Symbol.TWO), text);
  }

  public static MathElement tokenOf(String text) {
    // Builds a digit node holding the symbol THREE.
    return MathAtom.buildNode(TagKeys.tagChiffre, null, new ConsList(Symbol.THREE), text);
  }

  public static MathElement ofEmpty(String text) {
    return MathAtom.buildNode(TagKeys.tagVide, null, null, text);
  }

  public static MathElement ofTrue(String text) {
    return MathAtom.buildNode(TagKeys.tagVrai, null, null, text);
  }

  public static MathElement ofFalse(String text) {
    return MathAtom.buildNode(TagKeys.tagFaux, null, null, text);
  }

  public static MathElement ofRadioButton(String text) {
    return MathAtom.buildNode(TagKeys.tagBoutonRadio, null, null, text);
  }

  public static MathElement ofCheckedRadioButton(String text) {
    return MathAtom.buildNode(TagKeys.tagBoutonRadioCoche, null, null, text);
  }

  public static MathElement ofCheckBox(String text) {
    return MathAtom.buildNode(TagKeys.tagCaseACocher, null, null, text);
  }

  public static MathElement ofCheckedBox(String text) {
    return MathAtom.buildNode(TagKeys.tagCaseCochee, null, null, text);
  }

  public static MathElement ofOk(String text) {
    // This node's type is the symbol built from "ok", so it is not compared against the TagKeys
    // constants.
    return MathAtom.buildNode(Symbol.of("ok"), null, null, text);
  }

  public static MathElement ofBad(String text) {
    return MathAtom.buildNode(Symbol.of("bad"), null, null, text);
  }
}
