/*
 * Holds a bracketed pair of two math elements, written out as "[left right]" and read from text by
 * parse. appendContent prints each side through MathElement.appendTo with this pair as context.
 * parse builds a new pair from a character buffer and moves a shared cursor kept in pos[0].
 */
package app.format;

public final class PairExpression extends MathElement {
	protected MathElement left;
    protected MathElement right;

    /**
     * The constructor sets this to null, and nothing in this class assigns it.
     */
    protected PairExpression parent;

	public PairExpression ( MathElement azero , MathElement aun )
		{left=azero;
		right=aun;
		parent=null;
		}

	@Override
	public void appendContent ( char readStart , boolean lisp , StringBuffer rof )
		{rof.append('[');
		MathElement.appendTo(left,this,TagKeys.tagRien,"",readStart,lisp,rof);
		rof.append(' ');
		MathElement.appendTo(right,this,TagKeys.tagRien,"",readStart,lisp,rof);
		rof.append(']');
		}

    /**
     * pos is a one-element cursor that parse advances. It steps past the character at pos[0]
     * without checking it. The first item must be an identifier and must not start with a special
     * character. The second item may be any element. A closing ']' must follow, and after it
     * pos[0] points just past that bracket. Each error quotes up to 15 characters before the
     * cursor.
     */
    protected static PairExpression parse ( BoardView affichable , StringBuffer src , int[] pos , boolean lisp , String readPath )
        throws NumberingException
        {int n = src.length();
        pos[0]++;
        LayoutBox.skipSpaces(src,pos);
        if (pos[0]>=n) throw new NumberingException("lireProprieteSIM : identifiant attendu apres '"+src.substring(Math.max(pos[0]-15,0),pos[0])+"' mais il n'y a rien");
		char cur = src.charAt(pos[0]);
		if (Symbol.SPECIAL_CHARS.indexOf(cur)>=0)
			throw new NumberingException("lireProprieteSIM : identifiant attendu apres '"+src.substring(Math.max(pos[0]-15,0),pos[0])+"' mais '"+cur+"' trouve");
		MathElement first = readElement(affichable,src,pos,lisp,readPath,null);
		if (!MathElement.isIdentifier(first))
			throw new NumberingException("lireProprieteSIM : identifiant attendu apres '"+src.substring(Math.max(pos[0]-15,0),pos[0])+"' mais '"+MathElement.toText(first,'0',false)+"' trouve");
        LayoutBox.skipSpaces(src,pos);
        MathElement second = readElement(affichable,src,pos,lisp,readPath,null);
        LayoutBox.skipSpaces(src,pos);
        if (pos[0]>=n) throw new NumberingException("lireProprieteSIM : ']' attendu apres '"+src.substring(Math.max(pos[0]-15,0),pos[0])+"' mais il n'y a rien");
		if (src.charAt(pos[0])==']')
			{pos[0]++;
            return new PairExpression(first,second);
			}
        throw new NumberingException("lireProprieteSIM : ']' attendu apres '"+src.substring(Math.max(pos[0]-15,0),pos[0])+"' mais '"+src.charAt(pos[0])+"' trouve");
        }

}
