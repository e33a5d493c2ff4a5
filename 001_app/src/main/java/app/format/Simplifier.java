/*
 * Reduces a formula tree to a three-part list of a value, a symbol and a third term, or returns
 * null for shapes it does not handle. simplifyInner recurses over variables, all-compound nodes,
 * powers of a variable, divisions, products and minus nodes, and a division hands both sides'
 * triples to combine. simplifyWith adds an up-front rejection and a fallback for a zero value, and
 * simplify and isValid take its flag and precision from Settings.
 */
package app.format;

import app2.Settings;

public class Simplifier {

    public static MathElement simplify(MathElement expr) {
        return simplifyWith(expr, Settings.enableUndo, Settings.decimals);
    }

    /**
     * Returns null when either side is null, or when both symbols are non-empty and their plain
     * strings differ ignoring case; otherwise the non-empty symbol is kept, the first one when
     * both match.
     */
    public static MathElement combine(MathElement ecd1, MathElement ecd2, int precision) {
        if(ecd1==null || ecd2==null) {
            return null;
        }

        MathElement symbole1 = ConsList.second(ecd1);
        MathElement symbole2 = ConsList.second(ecd2);
        boolean unite1Vide = MathAtom.isEmptyOrMissing(symbole1);
        boolean unite2Vide = MathAtom.isEmptyOrMissing(symbole2);

        MathElement symbole;
        if(unite1Vide){
            symbole = symbole2;
        }
        else if(unite2Vide){
            symbole = symbole1;
        }
        else {
            if( MathElement.toPlainString(symbole1).equalsIgnoreCase(MathElement.toPlainString(symbole2))) {
                symbole = symbole1;
            }
            else {
                return null;
            }
        }

        // Combiner les parties entre parenthèses
        MathElement parentheses2 = MatrixLayout.add(ConsList.third(ecd1), DelimiterLayout.wrapInMinus( ConsList.third(ecd2) ));
        parentheses2 = Evaluator.roundTo(parentheses2, 6);

        if(MatrixLayout.isZeroConstant(parentheses2)) {
            symbole = MathAtom.emptyNode();
        }
        MathElement goal = MatrixLayout.divideFractions( ConsList.car(ecd1), ConsList.car(ecd2));
        goal = Evaluator.roundTo(goal, precision);
        return new ConsList(goal, symbole, parentheses2);
    }

    public static boolean isValid(MathElement expr) {
        MathElement ecd = simplify(expr);
        if(ecd != null) {
            return true;
        }
        return false;
    }

    public static boolean isAtomic(MathElement expr) {
        MathElement goal = MathElement.combineNodes(expr.getType(), TagKeys.tagDefaut);
        // Descends through first children while the node maps to tagIdem, stopping at a Sizer,
        // then accepts only a variable or numeric tag.
        while( goal == TagKeys.tagIdem && ! (expr instanceof Sizer)) {
            expr = MathAtom.firstChild(expr);
            goal = MathElement.combineNodes(expr.getType(), TagKeys.tagDefaut);
        }
        if( goal == TagKeys.tagVar || goal == TagKeys.tagNumerique ) {
            return true;
        }
        return false;
    }

    public static MathElement simplifyWith(MathElement expr, boolean allowOverflow, int precision) {
        // Any expression for which MathAtom.countSpaces(expr, 2) is positive is rejected before
        // recursion.
        if(MathAtom.countSpaces(expr, 2) > 0) {
            return null;
        }
        MathElement ecd = simplifyInner(expr, allowOverflow, precision);
        if(ecd==null) {
            return null;
        }
        // A zero value is replaced by the plain text of the whole expression with an empty symbol.
        if( MatrixLayout.isZeroConstant( ConsList.car(ecd) )) {
            ecd = new ConsList(MatrixLayout.plainTextOf(expr), MathAtom.emptyNode(), MatrixLayout.plainTextOf(expr));
        }
        return ecd;
    }

    private static MathElement simplifyInner(MathElement input, boolean allowOverflow, int precision) {
        MathElement goal;

        if( input.getType() == TagKeys.tagVar) {
            // A variable is its own symbol, and both its value and third part are its italic text.
            return new ConsList( MatrixLayout.italicTextOf(input), input, MatrixLayout.italicTextOf(input) );
        }
        else if(MathAtom.isAllCompound(input)) {
            goal = Evaluator.roundTo(input, precision);
            return new ConsList( goal , MathAtom.emptyNode(), MatrixLayout.plainTextOf(input));
        }

        MathElement parent = MathAtom.firstChild(input);
        MathElement child = MathAtom.firstArgument(input);

        // A power of a variable with a composite exponent keeps the base as symbol and the
        // exponent as third part; a minus exponent passes only when allowOverflow is set.
        if( input.getType()==TagKeys.tagPuissance &&
                parent.getType() == TagKeys.tagVar &&
                MathAtom.isCompositeTerm(child) &&
                (child.getType() != TagKeys.tagMoins || allowOverflow) ) {

            return new ConsList( MatrixLayout.italicTextOf(input), parent, child);
        }

        if( Evaluator.stripWrapper(input.getType()) == TagKeys.tagDiviser ) {
            boolean allCompound;
            // With allowOverflow either side may be all-compound, otherwise only the right one
            // must be; both sides then recurse with allowOverflow off.
            if(allowOverflow) {
                allCompound = MathAtom.isAllCompound(parent) || MathAtom.isAllCompound(child);
            }
            else {
                allCompound = MathAtom.isAllCompound(child);
            }
            if(allCompound) {
                MathElement ecd1 = simplifyInner(parent, false, precision);
                MathElement ecd2 = simplifyInner(child,  false, precision);
                return combine(ecd1, ecd2, precision);
            }
            return null;
        }

        else if(input.getType() == TagKeys.tagMultiplier) {
            MathElement items = input.getFirst();
            MathElement otherItems = null;
            MathElement suffix = null;
            for (; items != null; items = ConsList.cdr(items)) {
                MathElement ecd = simplifyInner(ConsList.car(items), allowOverflow, precision);
                if(ecd==null) {
                    return null;
                }
                MathElement element = ConsList.car(ecd);
                // Factors whose value is the constant one are left out; if every factor is, the
                // value becomes the italic text of the whole product.
                if( ! MatrixLayout.isOneConstant(element) ) {
                    otherItems = ConsList.appendNewItem(otherItems, element);
                }

                if( ! MathAtom.isEmptyOrMissing( ConsList.second(ecd)) ) {
                    // At most one factor may carry a symbol; a second one returns null, and the
                    // first one's symbol and third part become the tail of the result.
                    if(suffix != null) {
                        return null;	// 2 symboles différents => erreur
                    }
                    suffix = ConsList.cdr(ecd);                                                     // symbole
                }
            }
            if( otherItems == null ) {
                goal = MatrixLayout.italicTextOf(input);
            }
            else if( ConsList.length(otherItems)==1 ) {                                  // Cas simple : plus qu'un seul terme ==> goal = ce terme
                goal = ConsList.car(otherItems);
            }
            else {
                goal = MathAtom.buildNode(input.getType(), null, otherItems, StyleUtil.removeItalic(input));
            }
            goal = Evaluator.roundTo(goal, precision);
            if( suffix == null) {
                return new ConsList(goal, MathAtom.emptyNode(), MatrixLayout.plainTextOf(input));
            }
            else 	{
                return ConsList.cons(goal, suffix);
            }
        }

        else if( input.getType() == TagKeys.tagMoins) {
            MathElement ecd = simplifyInner(MathAtom.firstChild(input), allowOverflow, precision);
            if(ecd==null) {
                return null;
            }
            // Keeps the inner triple's symbol and third part and normalizes only its value.
            goal = DelimiterLayout.normalize(ConsList.car(ecd));
            return ConsList.cons(goal, ConsList.cdr(ecd));
        }

        return null;
    }
}
