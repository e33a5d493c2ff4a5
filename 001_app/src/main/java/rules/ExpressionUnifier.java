package rules;

import app.format.ConsList;
import app.format.ImageNode;
import app.format.MathAtom;
import app.format.MathElement;
import app.format.Sizer;
import app.format.Symbol;
import app.format.TagKeys;
import app.format.WordTerm;

// Expression unification utilities.
public class ExpressionUnifier
{
  /**
   * null stands for an empty unification. A success with no bindings returns null, and only
   * tagRien means failure.
   */
  public static MathElement unify(MathElement a, MathElement b)
  { return unifyWith(null,a,b); }

  /**
   * unifyInContext strips parentheses, so this check alone makes a parenthesised side match only
   * another parenthesised one.
   */
  public static MathElement unifyIfCompatible(MathElement a, MathElement b)
  { if (a.getType()==TagKeys.tagParenthese || b.getType()==TagKeys.tagParenthese)
      // with a parenthesis on either side, both types must be the same
      if (a.getType()!=b.getType()) return TagKeys.tagRien;  // fail
    return unify(a,b);
  }

  public static MathElement unifyWith(MathElement unification, MathElement a, MathElement b)
  { return unifyInContext(unification,a,b); }
  
  /**
   * Unification variables are recognised only in b. Parentheses on either side are unwrapped
   * before any test.
   */
  public static MathElement unifyInContext(MathElement unification, MathElement a, MathElement b)
  // Unify a with b and add to unification.
  { if (a.getType()==TagKeys.tagParenthese)
      return unifyInContext(unification,MathAtom.firstChild(a),b);
    else if (b.getType()==TagKeys.tagParenthese)
      return unifyInContext(unification,a,MathAtom.firstChild(b));
    else if (b.getType()==TagKeys.tagVarUnification)
      // Unify variable
    {// Verify no recursion.
      // A value that holds any unification variable is refused, so a variable can never be bound
      // to a pattern.
      if (MathAtom.containsTag(TagKeys.tagVarUnification,a))
        return TagKeys.tagRien;
      else
        { // Unify with previous value
          // A new variable is appended as the pair (b, a). One already bound must unify with its
          // earlier value in an empty context, and this adds no bindings.
          MathElement prev = findBinding(b,unification);
          if (prev==null)
            // First time encountering this variable
            return ConsList.appendNewItem
                      (unification,new ConsList(b,a));
          else if (unify(prev,a)!=TagKeys.tagRien)
          // Already encountered:
            return unification;
          else return TagKeys.tagRien;  // fail
        }
    }
    else if (a.getType()!=b.getType()) return TagKeys.tagRien;  // fail
    else if (a instanceof Sizer && b instanceof Sizer)
      // Unify constant box
      if (a.getType()==TagKeys.tagImage)
        if (ImageNode.areEqual(MathAtom.firstChild(a),MathAtom.firstChild(b)))
          return unification;          // success
        else return TagKeys.tagRien;  // fail
      else if (MathAtom.firstChild(a)==MathAtom.firstChild(b))
        return unification;          // success
      else return TagKeys.tagRien;  // fail
    else if (a instanceof Sizer || b instanceof Sizer)
      // a and b have different box types
      return TagKeys.tagRien;  // fail
    else if (a.getType()==TagKeys.tagCompare
             && !MathElement.areEqual(a.getBody(),b.getBody()))
      return TagKeys.tagRien;  // different comparisons
    else
    { MathElement sonsA = a.getFirst(),
                  sonsB = b.getFirst();
      // Arities must be equal. Children are unified left to right, threading one unification
      // through, and the first failure stops the walk.
      int lA = ConsList.length(sonsA), lB = ConsList.length(sonsB);
      if (lA!=lB) return TagKeys.tagRien; // different length
      while (sonsA!=null)
      { unification = unifyInContext(unification,ConsList.car(sonsA),ConsList.car(sonsB));
        if (unification==TagKeys.tagRien) return TagKeys.tagRien;  // fail
        sonsA = ConsList.cdr(sonsA); sonsB = ConsList.cdr(sonsB);
      }
      return unification;
    }
  }
  
  /**
   * The first matching pair wins. A null result means unbound; it cannot be told apart from a
   * binding whose value is null.
   */
  public static MathElement findBinding(MathElement variable, MathElement unification)
  // Find substitution in unification: scan list for variable and return current value.
  {
    while (unification!=null)
    { if (MathAtom.equalsWithFlag(ConsList.firstOfFirst(unification),variable))
      // found: returns binding to variable
        return ConsList.second(ConsList.car(unification));
      unification = ConsList.cdr(unification);
    }
    return null;
  }
  public static MathElement resolveBinding(MathElement variable, MathElement unification)
  // Return the value bound to variable in unification, or the variable itself if unbound.
  { MathElement value = findBinding(variable,unification);
    if (value==null) return variable;
    else return value;
  }
  
  public static MathElement unifyAt
                               (MathElement pattern,MathElement term,int cc)
  { return unifyAtDepth(null,pattern,term,cc); }

  public static MathElement unifyAtDepth(MathElement unification,
                                          MathElement pattern,MathElement term,int cc)
  // Unify the sons of term with the sons of pattern taken from position cc on;
  // from the second pair on, the operator symbols must match as well.
  // Return the unification, or "fail".
  { // Checks first the identity of operators, terminal symbols and number sons:
    if (pattern.getType()!=term.getType())
      return TagKeys.tagRien; // fail
    MathElement symbolA = pattern.getBody(), 
                symbolB = term.getBody();
    if (symbolA instanceof Symbol && symbolA != symbolB)
      return TagKeys.tagRien; // fail
    // operator symbols are only compared for non-multiplication lists
    if (pattern.getType() == TagKeys.tagMultiplier || !(symbolA instanceof ConsList))
      symbolA = symbolB = null;
    // sonsA walks the pattern's operator symbols and sonsA2 the pattern's sons, both starting at
    // cc; the term is read from its first son.
    MathElement sonsA = ConsList.tailAt(symbolA,cc),  // depth
                sonsA2 = ConsList.tailAt(pattern.getFirst(),cc), // depth
                sonsB = term.getFirst();
    int lA = ConsList.length(sonsA2),
        lB = ConsList.length(sonsB);
    // The pattern may have spare sons. Only the first lB sons from cc are unified: with pattern
    // sons p0 p1 p2, cc = 1 and two term sons, p1 and p2 are used.
    if (lA<lB) return TagKeys.tagRien; // fail
    // Perform unification
    boolean first = true;
    while (sonsB!=null)
      // operator symbols must match
    { if (!first)
        if (ConsList.car(sonsA) != ConsList.car(symbolB)) return TagKeys.tagRien; // fail
      first = false;
      unification = unifyWith(unification,ConsList.car(sonsA2),ConsList.car(sonsB));
      if (unification==TagKeys.tagRien) return TagKeys.tagRien; // fail
      sonsA2 = ConsList.cdr(sonsA2); sonsB = ConsList.cdr(sonsB);
      sonsA = ConsList.cdr(sonsA); symbolB = ConsList.cdr(symbolB);
    }
    return unification;  // success
  }
  public static MathElement substituteBindings(MathElement unification,MathElement expr)
  // Replace substitutions in expression. 
  // Return new expression or return expr if unchanged.
  {
    if (expr.getType()==TagKeys.tagVarUnification)
    // variable to replace
    { MathElement value = findBinding(expr,unification);
      if (value != null) return value;
      else return expr;
    }
    else if (expr instanceof Sizer || expr instanceof WordTerm) return expr;
    else
    { MathElement sons = expr.getFirst(), value;
      MathElement sonsB = null;
      while (sons!=null)
      { value = substituteBindings(unification,ConsList.car(sons));
        sonsB = ConsList.cons(value,sonsB);
        sons = ConsList.cdr(sons);
      }
      // Values are consed in reverse, so reverseInPlace restores the original son order.
      return MathAtom.setChildren(expr,ConsList.reverseInPlace(sonsB));
    }
  }
}
