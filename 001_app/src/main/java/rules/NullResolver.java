/*
 * Supplies a resolver that ignores its arguments and returns null.
 */
package rules;

import app.format.BoardView;
import app.format.MathElement;

public class NullResolver
{
  public static MathElement unresolved(BoardView board,MathElement expr,MathElement argType,MathElement argResult)
  // Always returns null.
  { return null;
  }
}
