package app.format;

/**
 * Simplification, normalization and equivalence testing of expression trees.
 * The simplification level controls which rewriting rules are applied.
 */
public class RegexSimplifier {
    /**
     * Tests the model against each alternative of the answer. Returns a pair
     * whose head is the true tag when one alternative matches (null otherwise)
     * and whose second element is the first alternative.
     */
    public static MathElement matchAny(MathElement modele, MathElement reponse, boolean aff, int niv,
                         MathElement numero) {
        MathElement premier = null;
        // An answer holding alternatives is scanned one by one; otherwise it is the only one.
        MathElement sourceBindings = MathAtom.unwrapGroup(reponse);
        MathElement options;
        if (sourceBindings.getType() == TagKeys.tagOuReponse) {
            options = sourceBindings.getFirst();
        } else {
            options = new ConsList(sourceBindings);
        }
        for (MathElement l = options; l != null; l = ConsList.cdr(l)) {
            // A group around the candidate is skipped beforehand.
            MathElement cond = MathAtom.unwrapGroup(ConsList.car(l));
            // premier keeps the first alternative whatever the outcome; with no alternatives both
            // elements of the pair are null.
            if (premier == null) {
                premier = cond;
            }
            if (matchesPattern(modele, cond, aff, niv, numero)) {
                return new ConsList(TagKeys.tagVrai, premier);
            }
        }
        return new ConsList(null, premier);
    }

    /** Equality test between two expressions at the given simplification level. */
    public static boolean matchesPattern(MathElement mod, MathElement frm, boolean aff, int niv, MathElement numero) {
        MathElement modele = simplifyAndNormalize(mod, aff, niv >= 3, niv);
        MathElement frame = simplifyAndNormalize(frm, aff, niv >= 3, niv);
        // Operands are normalized from level 3 on.
        MathElement atomes = collectAtoms(simplifyAndNormalize(numero, aff, niv >= 3, niv));
        // Levels up to 4 compare the structural trees without the numeric passes.
        if (niv <= 4) {
            return checkEquivalence(modele, frame, niv, atomes);
        }
        // From level 5 on, digit nodes become numbers before the numeric passes.
        modele = rebuildNode(modele);
        frame = rebuildNode(frame);
        for (int i = niv; i >= 5; --i) {
            // A level that fails on either side is retried one level lower.
            MathElement r = modele;
            MathElement f = frame;
            // Both sides are evaluated at the same level i, so the comparison uses one level for
            // both.
            r = simplifyLevel(r, true, i);
            f = simplifyLevel(f, true, i);
            if (r != TagKeys.tagErr && f != TagKeys.tagErr) {
                return checkEquivalence(r, f, i, atomes);
            }
        }
        // Every level from niv down to 5 failed on some side, so the rebuilt trees are compared as
        // they are.
        return checkEquivalence(modele, frame, niv, atomes);
    }

    /**
     * Simplifies an expression at the given level; falls back to the
     * structurally simplified tree when the numeric passes fail.
     */
    public static MathElement simplifyDepth(MathElement frm, boolean aff, int niv) {
        MathElement g = simplifyAndNormalize(frm, aff, false, niv);
        // rebuildNode gives the error tag when a number cannot be built; the structural tree g is
        // returned then.
        MathElement resultat = rebuildNode(g);
        if (niv <= 4) {
            return resultat == TagKeys.tagErr ? g : resultat;
        }
        MathElement simplifie = TagKeys.tagErr;
        // From the requested level down to 5, keep the first level that succeeds
        for (int niv2 = niv; niv2 >= 5 && simplifie == TagKeys.tagErr; --niv2) {
            // norm is false here, so operand order is kept as written.
            simplifie = simplifyLevel(resultat, false, niv2);
        }
        return simplifie == TagKeys.tagErr ? g : simplifie;
    }

    /** Simplifies an operator carrying an index and/or an exponent. */
    private static MathElement simplifyPrefixed(MathElement frm) {
        MathElement ind = null;
        MathElement exposant = null;
        // The exponent wrapper is peeled before the index wrapper, so an indexed and raised
        // operator reads as (exponent (index op k) e).
        if (ConsList.car(frm) == TagKeys.tagExposantOperateur) {
            exposant = simplify(ConsList.third(frm));
            frm = ConsList.second(frm);
        }
        if ((frm instanceof ConsList)
                && ConsList.car(frm) == TagKeys.tagIndiceOperateur) {
            ind = simplify(ConsList.third(frm));
            frm = ConsList.second(frm);
        }
        MathElement arg = simplify(frm);
        MathElement op = arg.getType();
        // Index and exponent are attached to a unary operator itself unless it is marked as taking
        // no exponent while one is present; otherwise the result is a power of the simplified
        // operand.
        if (MathAtom.getOperatorArity(op) == 1
                && (MathElement.combineNodes(op, TagKeys.tagSansExposant) == null
                || exposant == null)) {
            MathElement modeles = ConsList.copyList(arg.getFirst());
            MathAtom.setOperands(op, MathAtom.getOperatorArity(op), ind, exposant, modeles);
            return MathAtom.buildNode(op, null, modeles, "");
        }
        return MathAtom.buildNode(TagKeys.tagPuissance, null,
                new ConsList(arg, exposant), "");
    }

    /** Structural simplification with display formatting enabled. */
    public static MathElement simplify(MathElement frm) {
        return simplifyWith(frm, true);
    }

    /**
     * Structural simplification of an expression. In a product, inverted
     * factors are gathered into a denominator and the first factor without
     * letters is kept in front as coefficient.
     */
    public static MathElement simplifyWith(MathElement frm, boolean aff) {
        if (frm == TagKeys.tagErr) {
            return TagKeys.tagErr;
        }
        if (frm instanceof NumberFormula) {
            if (frm.getType() == TagKeys.tagMultiplier) {
                return mergeConjunction(frm); // product of quotients -> single quotient
            } else {
                return frm;
            }
        }
        if (!(frm instanceof ConsList)) {
            return MathAtom.buildNode(TagKeys.tagVar, null,
                    new ConsList(frm), "");    // variable
        }
        if (ConsList.cdr(frm) == null) {
            return MathAtom.buildNode(ConsList.car(frm), null, null, ""); // nullary operator
        }
        if (DecimalMath.isNumber(frm)) {
            return DecimalMath.toDisplay(frm, aff);
        }
        if (NumberNode.isNumber(frm)) {
            return NumberNode.formatDecimal(frm);
        }
        MathElement tete = ConsList.car(frm);
        if (tete == TagKeys.tagIndiceOperateur || tete == TagKeys.tagExposantOperateur) {
            return simplifyPrefixed(frm);
        }
        MathElement args = ConsList.cdr(frm);
        MathElement f2 = null;
        MathElement coef = null;     // first factor without letters
        MathElement inverses = null; // factors of the denominator
        if (tete == TagKeys.tagNat) {
            return wrapNegations(args);
        }
        for (MathElement l = args; l != null; l = ConsList.cdr(l)) {
            MathElement arg = ConsList.car(l);
            // An inverted operand is marked and unwrapped; nd decides whether its simplified form
            // goes to the denominator.
            boolean nd = (arg instanceof ConsList)
                    && ConsList.car(arg) == TagKeys.tagInverse;
            if (nd) {
                arg = ConsList.second(arg);
            }
            MathElement fm = simplify(arg);
            if (fm == TagKeys.tagErr) {
                return TagKeys.tagErr;
            }
            if (tete == TagKeys.tagMultiplier) {
                // 1/x counts as an inverted factor
                if (fm.getType() == TagKeys.tagDiviser
                        && MatrixLayout.isOneConstant(
                        MathAtom.firstChild(fm))) {
                    fm = MathAtom.childAt(fm, 1);
                    // Flipping nd means an inverted 1/x ends up as a plain numerator factor x.
                    nd = !nd;
                }
                // Only the first non-inverted factor whose unsimplified source has no letter
                // symbol becomes the coefficient. Example: 2·x·3 gives coefficient 2 and numerator
                // x, 3.
                if (isNonLetterOnly(arg) && coef == null && !nd) {
                    coef = fm;
                } else if (nd) {
                    inverses = ConsList.cons(fm, inverses);
                } else {
                    f2 = ConsList.cons(fm, f2);
                }
            } else if (nd) {
                inverses = ConsList.cons(fm, inverses);
            } else {
                f2 = ConsList.cons(fm, f2);
            }
        }
        // Both lists were built by cons, so reversing restores source order.
        MathElement numer = ConsList.reverseInPlace(f2);
        MathElement denom = ConsList.reverseInPlace(inverses);
        // A leading factor 1 is dropped from a product
        if (tete == TagKeys.tagMultiplier
                && numer != null && MatrixLayout.isOneConstant(ConsList.car(numer))) {
            numer = ConsList.cdr(numer);
        }
        // A negated coefficient loses its sign here; the sign is put back around the whole result
        // at the end.
        int signe = 1;
        if (coef != null && coef.getType() == TagKeys.tagMoins) {
            signe = -1;
            coef = MathAtom.firstChild(coef);
        }
        // A quotient coefficient, or one next to a denominator, is split into both parts
        if (coef != null && (coef.getType() == TagKeys.tagDiviser || denom != null)) {
            // Example: coefficient 2/3 with factor x and inverted y gives numerator 2, x and
            // denominator 3, y, i.e. (2·x)/(3·y). A numerator part equal to 1 is not kept.
            MathElement coefNum = coef;
            MathElement coefDen = null;
            if (coef.getType() == TagKeys.tagDiviser) {
                coefNum = MathAtom.firstChild(coef);
                coefDen = MathAtom.childAt(coef, 1);
            }
            if (!MatrixLayout.isOneConstant(coefNum)) {
                numer = ConsList.cons(coefNum, numer);
            }
            if (coefDen != null) {
                denom = ConsList.cons(coefDen, denom);
            }
            coef = null;
        }
        // With no numerator factor left, the constant one (italicText, digit 1) stands as numerator so
        // the quotient keeps two operands.
        if (numer == null) {
            numer = new ConsList(MatrixLayout.italicText(""));
        }
        MathElement res;
        // Only a product collapses to its single factor; other operators keep their node.
        if (tete == TagKeys.tagMultiplier && ConsList.length(numer) == 1) {
            res = ConsList.car(numer);
        } else {
            res = MathAtom.buildNode(tete, null, numer, "");
        }
        if (denom != null) {
            MathElement den;
            if (ConsList.length(denom) == 1) {
                den = ConsList.car(denom);
            } else {
                den = MathAtom.buildNode(TagKeys.tagMultiplier, null, denom, "");
            }
            res = MathAtom.buildNode(TagKeys.tagDiviser, null, new ConsList(res, den), "");
        }
        // The coefficient stays apart only when it is not a quotient and there is no denominator,
        // giving coef · rest.
        if (coef != null) {
            res = MathAtom.buildNode(TagKeys.tagMultiplier, null, new ConsList(coef, res), "");
        }
        if (signe == -1) {
            res = MathAtom.buildNode(TagKeys.tagMoins, null, new ConsList(res), "");
        }
        return res;
    }

    /**
     * Turns a product whose factors include quotients into a single quotient:
     * numerators (other than 1) and plain factors above, denominators below.
     */
    private static MathElement mergeConjunction(MathElement frm) {
        if (frm.getType() != TagKeys.tagMultiplier) {
            return frm;
        }
        MathElement f3 = frm.getFirst();
        MathElement terms = null;       // factors of the numerator
        MathElement den = null;       // factors of the denominator
        MathElement defauts = null;       // resulting denominator
        while (f3 != null) {
            MathElement frm2 = ConsList.car(f3);
            // Parentheses around a factor are peeled so a quotient inside them is seen.
            while (frm2.getType() == TagKeys.tagParenthese) {
                frm2 = MathAtom.firstChild(frm2);
            }
            if (frm2.getType() == TagKeys.tagDiviser) {
                // A numerator equal to 1 adds nothing. Example: (a/b)·c·(1/d) gives (a·c)/(b·d).
                if (!MatrixLayout.isOneConstant(
                                MathAtom.firstChild(frm2))) {
                    terms = ConsList.appendNewItem(terms, MathAtom.firstChild(frm2));
                }
                den = ConsList.appendNewItem(den, MathAtom.firstArgument(frm2));
            } else {
                terms = ConsList.appendNewItem(terms, frm2);
            }
            f3 = ConsList.cdr(f3);
        }
        if (den == null) {
            return frm; // no quotient among the factors
        }
        if (terms == null) {
            terms = MatrixLayout.italicTextOf(frm);
        } else if (ConsList.length(terms) == 1) {
            terms = ConsList.car(terms);
        } else {
            terms = MathAtom.buildNode(TagKeys.tagMultiplier, null, terms, frm.getLabel());
        }
        if (ConsList.length(den) == 1) {
            defauts = ConsList.car(den);
        } else {
            defauts = MathAtom.buildNode(TagKeys.tagMultiplier, null, den, frm.getLabel());
        }
        return MathAtom.buildNode(TagKeys.tagDiviser, null,
                new ConsList(terms, defauts), frm.getLabel());
    }

    /**
     * Wraps each element of the list in a digit node and gathers them
     * under a natural-number node.
     *
     * @param ens list of symbols
     * @return the natural-number node
     */
    private static MathElement wrapNegations(MathElement ens) {
        MathElement draft = null;
        for (MathElement s = ens; s != null; s = ConsList.cdr(s)) {
            // Each symbol becomes a digit node; building by cons and then reversing keeps their
            // order.
            draft = ConsList.cons(MathAtom.buildNode(TagKeys.tagChiffre, null,
                    new ConsList(ConsList.car(s)), ""), draft);
        }
        return MathAtom.buildNode(TagKeys.tagNat, null,
                ConsList.reverseInPlace(draft), "");
    }

    /** Simplifies each element of a list. */
    public static MathElement simplifyAll(MathElement list) {
        MathElement res = null;
        for (; list != null; list = ConsList.cdr(list)) {
            res = ConsList.cons(simplify(ConsList.car(list)), res);
        }
        return ConsList.reverseInPlace(res);
    }

    /** Converts a node to its tree form, optionally normalizing operand order. */
    public static MathElement simplifyAndNormalize(MathElement doc, boolean aff, boolean norm, int niv) {
        MathElement g = simplifyNode(doc, null, aff, niv);
        if (norm) {
            g = normalizeGroup(g);
        }
        return g;
    }

    /** Numeric simplification pass at the given level, optionally normalized. */
    public static MathElement simplifyLevel(MathElement doc, boolean norm, int depth) {
        MathElement r = simplifyByKind(doc, null, depth);
        if (r == TagKeys.tagErr) {
            return TagKeys.tagErr;
        }
        if (norm) {
            r = normalizeGroup(r);
        }
        return r;
    }

    /**
     * Recursively converts a node into a tree: leaves are unwrapped, divisions
     * become products with inverted factors (level 2 and above), associative
     * operators are flattened (level 2 and above), index and exponent operands
     * are moved to wrapping nodes, and trivial elements are removed (level 4 and above).
     * @param doc node to convert, @param enclos enclosing operator,
     * @param aff lower-case variable names, @param niv simplification level.
     */
    public static MathElement simplifyNode(MathElement doc, MathElement enclos, boolean aff, int niv) {
        MathElement noeud = doc.getType();
        if (doc instanceof Sizer) {
            MathElement enfant = MathAtom.firstChild(doc);
            // Digit leaves reduce to their symbol, and variables to their name, lower-cased when
            // aff is set; any other leaf becomes a one-element list holding its type.
            if (noeud == TagKeys.tagChiffre) {
                return enfant;
            }
            if (noeud == TagKeys.tagVar) {
                return aff
                        ? Symbol.ofLiteral(Symbol.symbolName(enfant).toLowerCase())
                        : enfant;
            }
            return new ConsList(noeud);
        }
        if (noeud == TagKeys.tagCompare) {
            return simplifyArgs(doc, aff, niv);
        }
        MathElement op = Evaluator.stripWrapper(noeud);
        MathElement f = doc.getFirst();
        MathElement frm = null;
        int nargs = MathAtom.countOperands(doc);
        boolean assoc = niv >= 2 && MathElement.combineNodes(op, TagKeys.tagAssociatif) != null;
        MathElement ind = MathAtom.isNoteReady(); // index operand
        MathElement exposant = MathAtom.isNoteReady(); // exponent operand
        // Operands before nargs are the operator's arguments; position nargs holds the index and
        // the next one the exponent.
        for (int i = 0; f != null; i++) {
            MathElement fi = ConsList.car(f);
            MathElement fm = simplifyNode(fi, op, aff, niv);
            if (i < nargs) {
                // From level 2, e.g. (a·b)/(c·d) becomes a, b, inverse c, inverse d; the node is
                // relabelled as a product further down.
                if (niv >= 2 && op == TagKeys.tagDiviser) {
                    // Division becomes a product with inverted divisor factors
                    if (fm instanceof ConsList
                            && ConsList.car(fm) == TagKeys.tagMultiplier) {
                        for (MathElement l = ConsList.cdr(fm);
                             l != null; l = ConsList.cdr(l)) {
                            if (i == 0) {
                                // Numerator factors are not inverted
                                frm = ConsList.appendNewItem(frm, ConsList.car(l));
                            } else {
                                MathElement car = ConsList.car(l);
                                if (car instanceof ConsList
                                        && ConsList.car(car) == TagKeys.tagInverse) {
                                    frm = ConsList.appendNewItem(frm, ConsList.second(car));
                                } // double inversion cancels
                                else {
                                    frm = ConsList.appendNewItem(frm, new ConsList(TagKeys.tagInverse, car));
                                }
                            }
                        }
                    } else {
                        if (i == 0) {
                            frm = ConsList.appendNewItem(frm, fm);
                        } else {
                            frm = ConsList.appendNewItem(frm, new ConsList(TagKeys.tagInverse, fm));
                        }
                    }
                } else if (!assoc || !(fm instanceof ConsList)
                        || ConsList.car(fm) != op) {
                    // An operand stays whole unless flattening applies (level 2, associative
                    // operator, same head). Example: a + (b + c) becomes (+ a b c).
                    frm = ConsList.appendNewItem(frm, fm);
                } else { // Flattening
                    frm = ConsList.concat(frm, ConsList.cdr(fm));
                }
            } else { // Index and exponent operands
                // Empty or space operands set neither, so no wrapper node is made for them.
                if (!MathAtom.isEmptyOrMissing(fi)
                        && !MathAtom.isSpaceNode(fi)) {
                    if (i == nargs) {
                        ind = fm;
                    } else {
                        exposant = fm;
                    }
                }
            }
            f = ConsList.cdr(f);
        }
        MathElement defObj = null;
        // The index wraps the operator and the exponent wraps that: (power (index (op args) k) e).
        // Such nodes return before the rewrites below.
        if (!MathAtom.isEmptyOrMissing(ind)) {
            defObj = new ConsList(TagKeys.tagIndiceOperateur,
                    ConsList.cons(op, frm), ind); // op[args]_k
        }
        if (!MathAtom.isEmptyOrMissing(exposant)) {
            if (defObj == null) {
                defObj = new ConsList(TagKeys.tagPuissance,
                        ConsList.cons(op, frm), exposant);
            } else {
                defObj = new ConsList(TagKeys.tagPuissance,
                        defObj, exposant);
            }
        }
        if (defObj != null) {
            return defObj;
        }
        // Level 1 keeps the converted node without any further rewriting.
        if (niv == 1) {
            return ConsList.cons(op, frm);
        }
        // The divisor operands are already inverted, so the node becomes a product.
        if (op == TagKeys.tagDiviser) {
            op = TagKeys.tagMultiplier;
        }
        int n = ConsList.length(frm);
        MathElement arg = ConsList.car(frm);
        if (n == 1 && (op == TagKeys.tagParenthese || op == TagKeys.tagNuple
                || op == TagKeys.tagPlusUnaire
                || MathElement.combineNodes(op, TagKeys.tagGroupe) == TagKeys.tagCouleur)) {
            return arg; // transparent unary operator
        }
        if (n == 1 && MathAtom.isFractionLike(op)
                && ConsList.length(arg) == 2) {
            return ConsList.second(arg);
        }
        MathElement res = ConsList.cons(op, frm);
        // Trivial elements are removed from level 4 on; enclos lets digits inside a decimal keep
        // their leading zeros.
        if (niv >= 4) {
            res = reduceChoice(res, enclos);
        }
        // A negation becomes a product with a constant factor
        if (res instanceof ConsList
                && ConsList.car(res) == TagKeys.tagMoins) {
            // A product operand has its factors spliced in after the constant, which keeps the
            // product flat.
            MathElement succ = ConsList.second(res);
            if (succ instanceof ConsList
                    && ConsList.car(succ)
                    == TagKeys.tagMultiplier) {
                res = ConsList.list3(TagKeys.tagMultiplier,
                        DecimalMath.ten(), ConsList.cdr(succ));
            } else {
                res = new ConsList(TagKeys.tagMultiplier,
                        DecimalMath.ten(), succ);
            }
        }
        return res;
    }

    /** Splits a chain of comparisons into a conjunction of binary comparisons. */
    private static MathElement simplifyArgs(MathElement frm, boolean aff, int niv) {
        MathElement f = frm.getFirst();
        MathElement rels = frm.getBody();
        MathElement car = null;
        MathElement liste = null;
        // Each comparison joins the previous operand and the current one, with the relation taken
        // from rels in step with f. Example: a < b ≤ c gives (and (< a b) (≤ b c)).
        while (f != null) {
            MathElement fm = simplifyNode(ConsList.car(f), TagKeys.tagCompare, aff, niv);
            if (car != null) {
                liste = ConsList.cons(new ConsList(ConsList.car(rels), car, fm), liste);
            }
            car = fm;
            f = ConsList.cdr(f);
            rels = ConsList.cdr(rels);
        }
        // A single comparison is returned without the conjunction.
        if (ConsList.length(liste) == 1) {
            return ConsList.car(liste);
        } else {
            return ConsList.cons(TagKeys.tagEt, ConsList.reverseInPlace(liste));
        }
    }

    /** True for the natural-number node holding one. */
    private static boolean isUniversal(MathElement e) {
        if (e instanceof ConsList
                && ConsList.car(e) == TagKeys.tagNat
                && ConsList.length(e) == 2
                && ConsList.second(e) == Symbol.ONE) {
            return true;
        } else {
            return false;
        }
    }

    /** True for the inverse of the natural-number node holding one. */
    private static boolean isNegatedUniversal(MathElement e) {
        if (e instanceof ConsList
                && ConsList.car(e) == TagKeys.tagInverse
                && isUniversal(ConsList.second(e))) {
            return true;
        } else {
            return false;
        }
    }

    /** True for the natural-number node holding zero. */
    private static boolean isEmptyString(MathElement e) {
        if (e instanceof ConsList
                && ConsList.car(e) == TagKeys.tagNat
                && ConsList.length(e) == 2
                && ConsList.second(e) == Symbol.ZERO) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes trivial elements: leading zeros of numbers, zero decimal parts,
     * negated zero, zero terms of sums and unit factors of products.
     */
    public static MathElement reduceChoice(MathElement frm, MathElement enclos) {
        if (!(frm instanceof ConsList)) {
            return frm;
        }
        MathElement nud = ConsList.car(frm);
        if (nud == TagKeys.tagNat && enclos != TagKeys.tagDec) {
            return dropLeadingEpsilon(frm); // leading zeros
        } else if (nud == TagKeys.tagDec) {
            // Leading zeros go from the integer part and trailing zeros from the fraction; a
            // fraction left as a single zero drops the decimal. Example: 007.500 -> 7.5, 3.00 ->
            // 3.
            MathElement numer = dropLeadingEpsilon(ConsList.second(frm));
            MathElement decalage = dropTrailingEpsilon(ConsList.third(frm));
            if ((decalage instanceof ConsList)
                    && ConsList.length(decalage) == 2
                    && ConsList.second(decalage) == Symbol.ZERO) {
                return numer;
            } else {
                return new ConsList(nud, numer, decalage);
            }
        }
        MathElement suc = ConsList.second(frm);
        if (nud == TagKeys.tagMoins && isEmptyString(suc)) {
            return suc; // -0 -> 0
        }
        if (MathAtom.getOperatorArity(nud) < 2) {
            return frm;
        }
        if (nud != TagKeys.tagPlus && nud != TagKeys.tagMultiplier) {
            return frm;
        }
        MathElement f4 = ConsList.cdr(frm);
        MathElement defauts = null;
        while (f4 != null) {
            MathElement car = ConsList.car(f4);
            // Example: x + 0 + y -> x + y; in a product both the one node and its inverse are
            // dropped.
            if ((nud != TagKeys.tagPlus || !isEmptyString(car)) // neutral element of addition
                    && (nud != TagKeys.tagMultiplier
                    || !isUniversal(car)
                    && !isNegatedUniversal(car))) {  // neutral element of product
                defauts = ConsList.cons(car, defauts);
            }
            f4 = ConsList.cdr(f4);
        }
        // All operands were neutral, so an empty sum gives 0 and an empty product gives 1.
        if (defauts == null) {
            if (nud == TagKeys.tagPlus) {
                return new ConsList(TagKeys.tagNat, Symbol.ZERO);
            }
            return new ConsList(TagKeys.tagNat, Symbol.ONE);
        }
        if (ConsList.length(defauts) == 1) {
            return ConsList.car(defauts);
        }
        return ConsList.cons(nud, ConsList.reverseInPlace(defauts));
    }

    /**
     * Numeric evaluation pass: operands that are numbers at the given level
     * are combined in negations, powers, sums and products.
     */
    public static MathElement simplifyByKind(MathElement frm, MathElement enclos, int niv) {
        if (!(frm instanceof ConsList)) {
            return frm;
        }
        MathElement nud = ConsList.car(frm);
        if (nud == TagKeys.tagRationnel) {
            return frm;
        }
        // At level 7 an inverted number is replaced by its reciprocal before its operand is
        // visited.
        if (nud == TagKeys.tagInverse && niv == 7) {
            MathElement defaut = ConsList.second(frm);
            if (DecimalMath.isNumber(defaut)) {
                return DecimalMath.reciprocal(defaut);
            }
        }
        MathElement f5 = ConsList.cdr(frm);
        MathElement car = null;
        while (f5 != null) {
            MathElement fm = simplifyByKind(ConsList.car(f5), nud, niv);
            // An error from any operand aborts the whole pass.
            if (fm == TagKeys.tagErr) {
                return TagKeys.tagErr;
            }
            car = ConsList.cons(fm, car);
            f5 = ConsList.cdr(f5);
        }
        MathElement g = ConsList.reverseInPlace(car);
        MathElement f = ConsList.car(g);
        MathElement exposant = ConsList.second(g);
        if (nud == TagKeys.tagMoins && isSimpleAt(f, niv)) {
            return DecimalMath.negate(f);
        }
        // A power needs a numeric base and an integer exponent. A negative exponent is allowed
        // only at level 7, or at level 6 with base ten. Example: at level 5, 2^3 -> 8 while 2^-1
        // stays.
        if ((nud == TagKeys.tagPuissance || nud == TagKeys.tagExposantOperateur)
                && isSimpleAt(f, niv) && DecimalMath.isIntegerValue(exposant)
                && (niv == 7
                || (niv == 6 && DecimalMath.isTen(f))
                || DecimalMath.isNonNegative(exposant))) {
            return DecimalMath.power(f, exposant);
        }
        if (nud == TagKeys.tagPlus) {
            return mergeClasses(g, niv);
        }
        if (nud == TagKeys.tagMultiplier) {
            // Up to level 6, inverted integers are gathered apart as a divisor; at level 7 they
            // have already become numbers.
            if (niv <= 6) {
                return mergeUnionClasses(g, niv);
            } else {
                return mergeIntersectionClasses(g);
            }
        }
        if (nud == TagKeys.tagInverse) {
            if (niv == 7 && isSimpleAt(f, niv)) {
                return DecimalMath.reciprocal(f);
            }
            if (enclos == TagKeys.tagMultiplier) {
                return ConsList.cons(TagKeys.tagInverse, g); // stays an inverted factor
            }
            return ConsList.list3(TagKeys.tagDiviser, DecimalMath.one(), g); // 1/x
        }
        return ConsList.cons(nud, g);
    }

    /** True if the element counts as a number at the given level. */
    public static boolean isSimpleAt(MathElement arg, int niv) {
        // Level 5 accepts integer values, level 6 integers, and level 7 and above any number;
        // below 5 nothing counts as a number.
        if ((niv == 5 && DecimalMath.isIntegerValue(arg))
                || (niv == 6 && DecimalMath.isInteger(arg))
                || (niv >= 7 && DecimalMath.isNumber(arg))) {
            return true;
        }
        return false;
    }

    /**
     * Sums the numeric terms of a sum into one term, placed where the first
     * numeric term stood; a zero sum is dropped.
     */
    private static MathElement mergeClasses(MathElement g, int niv) {
        MathElement liste = null;
        MathElement fm = null;
        while (g != null) {
            MathElement f = ConsList.car(g);
            if (isSimpleAt(f, niv)) {
                // The placeholder marks where the first numeric term stood, so the total keeps
                // that position. Example: x + 2 + y + 3 -> x + 5 + y.
                if (fm == null) {
                    fm = f;
                    liste = ConsList.cons(IntTerm.placeholder, liste);
                } else {
                    fm = DecimalMath.add(fm, f);
                }
                if (fm == TagKeys.tagErr) {
                    return TagKeys.tagErr;
                }
            } else {
                liste = ConsList.cons(f, liste);
            }
            g = ConsList.cdr(g);
        }
        if (liste == null) { // only numbers
            return fm;
        } else if (fm != null) { // put the sum in place of the marker
            int i = ConsList.indexOfElement(IntTerm.placeholder, liste);
            if (i == -1) {
                return TagKeys.tagErr;
            } else if (DecimalMath.isZero(fm)) {
                liste = ConsList.removeAt(liste, i);
            } else {
                liste = ConsList.setAt(liste, i, fm);
            }
        }
        // An all-numeric sum reaches here holding only the placeholder; a zero total empties the
        // list, hence 0. Example: 2 + (-2) -> 0.
        liste = ConsList.reverseInPlace(liste);
        if (liste == null) {
            return DecimalMath.zero();
        } else if (ConsList.length(liste) == 1) {
            return ConsList.car(liste);
        } else {
            return ConsList.cons(TagKeys.tagPlus, liste);
        }
    }

    /**
     * Multiplies the numeric factors of a product into one leading factor;
     * a zero product is returned as is and a unit factor is dropped.
     */
    private static MathElement mergeIntersectionClasses(MathElement g) {
        MathElement liste = null;
        MathElement fm = null;
        while (g != null) {
            MathElement f = ConsList.car(g);
            if (isSimpleAt(f, 7)) {
                if (fm == null) {
                    fm = f;
                } else {
                    fm = DecimalMath.multiply(fm, f);
                }
                if (fm == TagKeys.tagErr) {
                    return TagKeys.tagErr;
                }
            } else {
                liste = ConsList.cons(f, liste);
            }
            g = ConsList.cdr(g);
        }
        // A zero product is 0 whatever the other factors are. Example: 2·x·3 -> 6·x, 0·x -> 0.
        if (liste == null || DecimalMath.isZero(fm)) {
            return fm;
        }
        liste = ConsList.reverseInPlace(liste);
        // A numeric factor of 1 is dropped; any other goes first.
        if (fm == null || DecimalMath.isOne(fm)) {
        } else {
            liste = ConsList.cons(fm, liste);
        }
        if (liste == null) {
            return DecimalMath.one();
        } else if (ConsList.length(liste) == 1) {
            return ConsList.car(liste);
        } else {
            return ConsList.cons(TagKeys.tagMultiplier, liste);
        }
    }

    /**
     * Like mergeIntersectionClasses, but inverted integer factors and
     * inverse powers of ten are also multiplied into one divisor.
     */
    private static MathElement mergeUnionClasses(MathElement g, int niv) {
        MathElement liste = null;
        MathElement fm = null;
        MathElement fr = null;
        while (g != null) {
            MathElement f = ConsList.car(g);
            if (isSimpleAt(f, niv)) {
                if (fm == null) {
                    fm = f;
                } else {
                    fm = DecimalMath.multiply(fm, f);
                }
                if (fm == TagKeys.tagErr) {
                    return TagKeys.tagErr;
                }
            } else {
                MathElement defaut = null;
                // Inverted integers and inverse powers of ten are multiplied into a single divisor
                // fr.
                if ((f instanceof ConsList)
                        && ConsList.car(f) == TagKeys.tagInverse
                        && DecimalMath.isIntegerValue(ConsList.second(f))) {
                    defaut = ConsList.second(f); // 1/k
                } else if (DecimalMath.isInverseTenPower(f)) {
                    defaut = DecimalMath.reciprocal(f);
                }
                if (defaut != null) {
                    if (fr == null) {
                        fr = defaut;
                    } else {
                        fr = DecimalMath.multiply(fr, defaut);
                    }
                    if (fr == TagKeys.tagErr) {
                        return TagKeys.tagErr;
                    }
                } else {
                    liste = ConsList.cons(f, liste);
                }
            }
            g = ConsList.cdr(g);
        }
        // An inverted zero makes the whole product an error.
        if (DecimalMath.isZero(fr)) {
            return TagKeys.tagErr; // division by zero
        }
        if (fr == null || DecimalMath.isOne(fr)) {
        } else {
            // Example: 2·x·(inverse 3) -> (× 2 x (/ 1 3)); the divisor ends up last and the
            // numeric factor first.
            liste = ConsList.cons(new ConsList(TagKeys.tagDiviser, DecimalMath.one(), fr), liste);
        }
        // A zero numeric factor still wins over the divisor.
        if (liste == null || DecimalMath.isZero(fm)) {
            return fm;
        }
        liste = ConsList.reverseInPlace(liste);
        if (fm == null || DecimalMath.isOne(fm)) {
        } else {
            liste = ConsList.cons(fm, liste);
        }
        if (ConsList.length(liste) == 1) {
            return ConsList.car(liste);
        } else {
            return ConsList.cons(TagKeys.tagMultiplier, liste);
        }
    }

    /** Removes leading zeros, keeping at least one digit. */
    private static MathElement dropLeadingEpsilon(MathElement frm) {
        if (!(frm instanceof ConsList)) {
            return frm;
        }
        MathElement car = ConsList.cdr(frm);
        MathElement r = car;
        // The loop stops at the last digit, so (nat 0 0) keeps one 0 and (nat 0 0 7) becomes (nat
        // 7).
        while (ConsList.cdr(r) != null && ConsList.car(r) == Symbol.ZERO) {
            r = ConsList.cdr(r);
        }
        frm = ConsList.cons(ConsList.car(frm), r);
        return frm;
    }

    /** Removes trailing zeros, keeping at least one digit. */
    private static MathElement dropTrailingEpsilon(MathElement frm) {
        if (!(frm instanceof ConsList)) {
            return frm;
        }
        MathElement car = ConsList.cdr(frm);
        MathElement r = car;
        // The digits are reversed so zeros can be stripped from their end, then reversed back: 5 0
        // 0 -> 5.
        r = ConsList.reverseInPlace(r);
        while (ConsList.cdr(r) != null && ConsList.car(r) == Symbol.ZERO) {
            r = ConsList.cdr(r);
        }
        r = ConsList.reverseInPlace(r);
        frm = ConsList.cons(ConsList.car(frm), r);
        return frm;
    }

    /**
     * Replaces leaves of a tree according to a list of (key, value) pairs;
     * operators are kept.
     */
    public static MathElement substitute(MathElement rep, MathElement frm) {
        if (!(frm instanceof ConsList)) {
            for (MathElement l = rep; l != null; l = ConsList.cdr(l)) {
                MathElement f = ConsList.car(l);
                // Keys are matched by identity, not by structure.
                if (ConsList.car(f) == frm) {
                    return ConsList.second(f);
                }
            }
            return frm; // no replacement for this leaf
        }
        MathElement car = ConsList.cdr(frm);
        MathElement f2 = null;
        while (car != null) {
            MathElement fm = substitute(rep, ConsList.car(car));
            f2 = ConsList.cons(fm, f2);
            car = ConsList.cdr(car);
        }
        // The operator head is never replaced; a new list is built at each level.
        return ConsList.cons(ConsList.car(frm),
                ConsList.reverseInPlace(f2));
    }

    /**
     * Normalizes a tree in place: operands of commutative operators are sorted,
     * and operators with a mirrored form are replaced by it with the first two
     * operands swapped.
     */
    private static MathElement normalizeGroup(MathElement stn) {
        if (!(stn instanceof ConsList)) {
            return stn;
        }
        MathElement unpacked = ConsList.car(stn);
        MathElement car = ConsList.cdr(stn);
        // Children are normalized first, in place, so sorting compares operands that are already
        // normalized.
        while (car != null) {
            MathElement fm = ConsList.car(car);
            if (!(fm instanceof ConsList)) {
            } // leaf
            else
                normalizeGroup(fm);
            car = ConsList.cdr(car);
        }
        if (MathElement.combineNodes(unpacked, TagKeys.tagCommutatif) != null) {
            car = ConsList.cdr(stn);
            // The operand list is sorted by tagInferieur and stored back into stn.
            car = ConsList.sortIfNeeded(TagKeys.tagInferieur, null, car);
            ConsList.setCdr(stn, car);
        } else {
            MathElement inv = MathElement.combineNodes(unpacked, TagKeys.tagCommuteNormeEn);
            if (inv != null) {
                // Index 0 is the operator, so the first two operands are swapped: (op a b) becomes
                // (mirror b a).
                ConsList.setCar(stn, inv);
                MathElement defaut = ConsList.nthElement(stn, 1);
                ConsList.setAt(stn, 1, ConsList.nthElement(stn, 2));
                ConsList.setAt(stn, 2, defaut);
            }
        }
        return stn;
    }

    /** Sorted list of the distinct symbols starting with a letter in a tree. */
    public static MathElement collectAtoms(MathElement nz) {
        MathElement ens = collectAtomsInto(nz, null);
        return ConsList.sortIfNeeded(TagKeys.tagInferieur, null, ens);
    }

    /** Adds the symbols starting with a letter found in a tree to a list.
     * @param f tree or sub-tree, @param ens list to be completed. */
    public static MathElement collectAtomsInto(MathElement f, MathElement ens) {
        String name = Symbol.symbolName(f);
        if (name != null) {
            // Only the first character is tested; a symbol already in the list is found by
            // findCell and not added again.
            if (Character.isLetter(name.charAt(0))) {
                if (ConsList.findCell(f, ens) != null) {
                } // already present
                else {
                    ens = ConsList.cons(f, ens);
                }
            }
        } else if (f instanceof ConsList) {
            // The operator head is skipped, and only operands are searched.
            f = ConsList.cdr(f);
            while (f != null) {
                ens = collectAtomsInto(ConsList.car(f), ens);
                f = ConsList.cdr(f);
            }
        }
        return ens;
    }

    /** True if no symbol of the tree starts with a letter. */
    public static boolean isNonLetterOnly(MathElement f) {
        String name = Symbol.symbolName(f);
        if (name != null) {
            return !Character.isLetter(name.charAt(0));
        } else if (!(f instanceof ConsList)) {
            return true;
        } else {
            f = ConsList.cdr(f);
            while (f != null) {
                if (!isNonLetterOnly(ConsList.car(f))) {
                    return false;
                }
                f = ConsList.cdr(f);
            }
            return true;
        }
    }

    /** Rebuilds a tree with natural-number and decimal nodes converted to numbers. */
    private static MathElement rebuildNode(MathElement g) {
        if (!(g instanceof ConsList)) {
            return g; // leaf
        }
        MathElement op = ConsList.car(g);
        MathElement car = ConsList.cdr(g);
        MathElement f2 = null;
        // Digit and decimal nodes become numbers; an error from any child ends the rebuild with
        // the error tag.
        if (op == TagKeys.tagNat) {
            return NumericSimplifier.digitsToNumber(ConsList.cdr(g));
        } else if (op == TagKeys.tagDec) {
            return NumericSimplifier.simplifyRoot(g);
        }
        while (car != null) {
            MathElement fm = rebuildNode(ConsList.car(car));
            if (fm == TagKeys.tagErr) {
                return TagKeys.tagErr;
            }
            f2 = ConsList.cons(fm, f2);
            car = ConsList.cdr(car);
        }
        return ConsList.cons(op, ConsList.reverseInPlace(f2));
    }

    /** Sets perm[0..k] to the identity permutation. */
    public static void initPermutation(int[] perm, int k) {
        // perm needs at least k + 1 slots; slot 0 is set too, but callers read from 1.
        for (int i = 0; i <= k; i++) {
            perm[i] = i;
        }
    }

    /** Reverses perm[i..j] in place. */
    public static void reverseRange(int[] perm, int k,
                             int i, int j) {
        // Each inner pass rotates perm[l..j] right by one, bringing perm[j] to l; repeating on
        // shrinking ranges reverses the whole range. Example: 1 2 3 -> 3 1 2 -> 3 2 1.
        for (int l = i; l < j; l++) {
            for (int m = l + 1; m <= j; m++) {
                int t = perm[m];
                perm[m] = perm[l];
                perm[l] = t;
            }
        }
    }

    /** Advances perm[1..k] to the next permutation in lexicographic order;
     * returns false when it was the last one. */
    public static boolean nextPermutation(int[] perm, int k) {
        // i ends as the last position with an ascent perm[l] < perm[l+1]; none means the order is
        // fully descending, the last one. With k <= 1 there is nothing to advance.
        int i = -1;
        for (int l = 1; l < k; l++) {
            if (perm[l] < perm[l + 1]) {
                i = l;
            }
        }
        if (i == -1) {
            return false;
        }
        // Everything after i is descending, so perm[i+1] > perm[i]; j ends at the smallest value
        // after i that is still above perm[i].
        int j = i + 1;
        for (int l = i + 2; l <= k; l++) {
            if (perm[l] > perm[i] && perm[l] < perm[j]) {
                j = l;
            }
        }
        int t = perm[i];
        perm[i] = perm[j];
        perm[j] = t;
        // The suffix is still descending after the swap, and reversing it gives its smallest
        // order. Example: 1 3 2 -> swap -> 2 3 1 -> reverse from position 2 -> 2 1 3.
        reverseRange(perm, k, i + 1, k);
        return true;
    }

    /** Places the first k elements of v at the positions given by perm[1..k]. */
    public static MathElement buildFromIndices(int[] perm, int k,
                                MathElement v) {
        MathElement w = null;
        for (int i = 1; i <= k; i++) {
            // The i-th element of v goes to position perm[i] - 1, since permutation positions are
            // 1-based.
            w = ConsList.setAt(w, perm[i] - 1, ConsList.car(v));
            v = ConsList.cdr(v);
        }
        return w;
    }

    /**
     * Equivalence test between two trees. When a list of parameter symbols is
     * given, every permutation of those parameters is tried on the second tree.
     * @param nz first tree, @param stf second tree,
     * @param niv simplification level, @param ato parameter symbols, or null
     */
    public static boolean checkEquivalence(MathElement nz, MathElement stf,
                                    int niv, MathElement ato) {
        if (ato == null) { // no parameters to permute
            if (!MathElement.areEqual(nz, stf)) {
                return false;
            } else {
                return true;
            }
        }
        final int n;
        MathElement atm = collectAtoms(nz);
        MathElement car = collectAtoms(stf);
        // Trees with different numbers of distinct letter symbols cannot match under any renaming.
        if (ConsList.length(atm) != ConsList.length(car)) {
            return false;
        } else {
            n = ConsList.length(ato);
            // At most six parameters, so at most 720 orderings are tried; more parameters are
            // reported as not equivalent rather than searched.
            if (n > 6) { // too many permutations
                return false;
            }
        }
        MathElement car2 = ConsList.filterOut(atm, ConsList.filterOut(car, ato));
        if (ConsList.filterIn(ato, atm) != null) { // parameters also used in the tree
            // A parameter also occurs in the first tree, so the parameters of the second tree are
            // first renamed to capital letters found in neither tree; the permuted names then
            // cannot clash with symbols already present.
            MathElement car3 = null;
            char up0 = 'A';
            int j = n;
            while (j > 0) { // pick fresh single-letter names
                MathElement f = Symbol.ofLiteral(Character.valueOf(up0).toString());
                if (ConsList.findCell(f, atm) == null
                        && ConsList.findCell(f, car) == null) {
                    car3 = ConsList.cons(f, car3);
                    j--;
                }
                up0++;
            }
            car3 = ConsList.reverseInPlace(car3);
            stf = substitute(ConsList.zipPairs(ato, car3), stf);
            // Renaming can change the sort order of commutative operands, so the renamed copy is
            // normalized again.
            if (niv >= 3) {
                normalizeGroup(stf);
            }
            ato = car3;
        }
        // Slot 0 is unused; positions run from 1 to n, as nextPermutation and buildFromIndices
        // expect.
        int[] permutation = new int[n + 1]; // perm[0] ignored
        boolean more = true;
        initPermutation(permutation, n);
        while (more) {
            // Each ordering pairs the parameters, placed by the permutation, with the symbols of
            // car2 and applies that replacement to the second tree.
            MathElement car3 = ConsList.zipPairs(buildFromIndices(permutation, n, ato), car2);
            MathElement car4 = substitute(car3, stf);
            // substitute builds a fresh tree, so normalizing it in place leaves stf as it was for
            // the next ordering.
            if (niv >= 3) {
                normalizeGroup(car4);
            }
            if (MathElement.areEqual(nz, car4)) {
                return true;
            }
            // The identity ordering is tried first; false comes back once all n! orderings have
            // been seen.
            more = nextPermutation(permutation, n);
        }
        return false;
    }
}
