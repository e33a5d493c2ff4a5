/*
 * Paints a laid-out expression tree onto AWT graphics by recursion. For each element,
 * drawExpression reads three lists. Upper entries are symbols drawn by SymbolPainter according to
 * their tag. Right entries are positioned child elements, each painted by a recursive call at an
 * offset. Lower entries are drawn with drawContact. Colour and stroke are set on the shared
 * Graphics while drawing and reset before returning. drawCentered fits and centres one element in
 * a screen area, then passes it to drawExpression with off-screen skipping turned off.
 */
package render;

import app2.AppState;

import app.format.CachedExpression;
import app.format.ConsList;
import app.format.IntTerm;
import app.format.LayoutBox;
import app.format.MathAtom;
import app.format.MathElement;
import app.format.NumberFormula;
import app.format.Sizer;
import app.format.StringUtil;
import app.format.StyleUtil;
import app.format.TagKeys;
import app.format.TextFonts;
import app.format.WordTerm;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

public final class ExpressionPainter
{
/**
 * okColor is the pale green background for a paragraph whose id equals idNode. errorColor, pale
 * red, marks a paragraph whose id is a key in the problem list.
 */
private static Color okColor    = new Color(210,255,210);
private static Color errorColor = new Color(255,210,210);

/**
 * x and y are the left end of the baseline: the background and the culling test reach up by the
 * ascent and down by the descent. Offsets inside a LayoutBox are used as given, while those of
 * other elements are scaled by facteuragrandir. When xecran or yecran is not positive, nothing is
 * skipped as off-screen.
 */
public static void drawExpression ( final Graphics g , MathElement elem , int idNode
      , final MathElement lproblemes , final int x , final int y , final int facteuragrandir
      , final int xecran , final int yecran )
{
if (elem==null)
    {StringUtil.logError("dessiner : l'expression est null");
    return;
    }
Color oldcolor=g.getColor();
MathElement type = elem.getType();
if (type==TagKeys.tagParagraphe)
  {int intcouleur = TextFonts.getIdValue(elem);

  Color couleur = null;
  // An id of zero never counts as the selected node, so idNode 0 never gives a green background.
  if (intcouleur!=0 && intcouleur==idNode)
    {couleur = okColor;
    }
  else
    {if (lproblemes instanceof ConsList)
       {MathElement icle = IntTerm.createFromCode(intcouleur);
       // The problem list is searched for a cell keyed by the paragraph id as an IntTerm. Any hit
       // gives the red background.
       Object valeur = ConsList.findCell(icle,lproblemes);
       if (valeur!=null)
         {couleur = errorColor;
         }
       }
    }

  if (couleur!=null)
    fillBackground(g,x,y,elem.getWidth(),elem.getAscent(),elem.getDescent(),couleur);
  // This colour stays on the Graphics for the symbols and the recursive child calls below, until
  // the old colour is put back at the end.
  Color suiantcouleur = TextFonts.getColor(elem);
  g.setColor(suiantcouleur);
  }
else
if (MathElement.combineNodes(type,TagKeys.tagGroupe)==TagKeys.tagCouleur)
	{Color suiantcouleur = TextFonts.getColorForType(type);
	g.setColor(suiantcouleur);
	// The colour wrapper contributes only its colour; drawing goes on with its first child in that
	// colour.
	elem = MathAtom.firstChild(elem);
	}
// fact is facteuragrandir adjusted by the element's size percentage. It drives stroke width and
// text size, while the entry offsets below are scaled with facteuragrandir.
int fact = StyleUtil.scaleBy(facteuragrandir,elem.getSizePercent());
// Skips an element whose box lies wholly outside the screen. For example, x=-50 with a scaled
// width of 40 ends at -10, which is left of 0, so nothing is drawn. The +1 still draws a box whose
// top is one pixel past yecran.
if (xecran>0 && yecran>0 && (x+elem.getWidthAt(facteuragrandir)<0 || x>xecran || y+elem.getDescentAt(facteuragrandir)<0 || y-elem.getAscentAt(facteuragrandir)>yecran+1))
  {g.setColor(oldcolor);
  return;
  }
float pinceau = TextFonts.sizeToFloat(fact);
float pinceau2 = pinceau*1.5f;
float pinceau3 = pinceau*2.0f;
((Graphics2D)g).setStroke(new BasicStroke(pinceau));
SymbolPainter.setHintsForSize(g,fact);

// A word with uniform text is drawn whole and returns at once, so its symbol, child and contact
// lists are not read.
if (AppState.canDrop && (elem instanceof WordTerm) && MathAtom.allSameText(elem))
  {SymbolPainter.drawNamedText(g,elem,x,y,fact);
  g.setColor(oldcolor);
  return;
  }
else
if ((elem instanceof Sizer) || (elem instanceof CachedExpression))
  {SymbolPainter.drawElementText(g,elem,x,y,fact,pinceau);
  }
// Each upper entry starts with x and y, holds the tag third, and carries a dims list of width,
// height and argdimimt.
MathElement arg = elem.getUpper();
// For a NumberFormula with one atomic child, its parentheses and braces are not drawn.
boolean estcoudesimple = (elem instanceof NumberFormula) && MathAtom.countChildren(elem)==1 && MathAtom.isAtomicNode(MathAtom.firstChild(elem));
// finalimt carries the height returned by the root sign to a later top-bar entry in this same
// loop. MAX_VALUE means no root sign has been drawn yet.
int finalimt = Integer.MAX_VALUE;
while (arg!=null)
    {MathElement arg0 = ConsList.car(arg);
    // An exception from a malformed entry is logged and only that entry is skipped; the loop goes
    // on with the rest.
    try
		{MathElement arg2 = ConsList.third(arg0);
		// arg3 is the tag's group, so integrals, big operators, relations and ok marks each share
		// one branch.
		MathElement arg3 = MathElement.combineNodes(arg2,TagKeys.tagGroupe);
		MathElement argdim = ConsList.nthElement(arg0,3);
		int argx = ConsList.carInt(arg0);
		int argy = ConsList.secondInt(arg0);
		int argdimw = ConsList.carInt(argdim);
		int argdimh = ConsList.secondInt(argdim);
		int argdimimt = ConsList.thirdInt(argdim);;
		if (!(elem instanceof LayoutBox))
        {argx = StyleUtil.scaleBy(facteuragrandir,argx);
        argy = StyleUtil.scaleBy(facteuragrandir,argy);
        argdimw = StyleUtil.scaleBy(facteuragrandir,argdimw);
        argdimh = StyleUtil.scaleBy(facteuragrandir,argdimh);
        argdimimt = StyleUtil.scaleBy(facteuragrandir,argdimimt);
        }
		// The whole branch chain below hangs on this test, so an entry tagged tagRien draws
		// nothing.
		if (arg2!=TagKeys.tagRien)
		if (!estcoudesimple && arg2==TagKeys.tagOuvrante)
			SymbolPainter.drawLeftArc(g,x+argx,y+argy,argdimw,argdimh,argdimimt,elem.getType());
		else
		if (!estcoudesimple && arg2==TagKeys.tagFermante)
			SymbolPainter.drawRightArc(g,x+argx,y+argy,argdimw,argdimh,argdimimt,elem.getType());
		else
		if (!estcoudesimple && arg2==TagKeys.tagAccoladeOuvrante)
			SymbolPainter.drawHopUp(g,x+argx,y+argy,argdimw,argdimh,argdimimt);
		else
		if (!estcoudesimple && arg2==TagKeys.tagAccoladeFermante)
			SymbolPainter.drawHopDown(g,x+argx,y+argy,argdimw,argdimh,argdimimt);
		else
		if (arg3==TagKeys.tagIntegrale)
			SymbolPainter.drawCoil(g,arg2,x+argx,y+argy,argdimw,argdimh,argdimimt,pinceau2,fact);
		else
		if (arg3==TagKeys.tagGrandOperateur)
			SymbolPainter.drawPinLabel(g,elem,arg2,x+argx,y+argy,fact);
		else
		if (arg2==TagKeys.tagDiviser)
			SymbolPainter.drawHLine(g,x+argx,y+argy,argdimw);
		else
		if (arg2==TagKeys.tagMoins)
			SymbolPainter.drawHLine(g,x+argx,y+argy,argdimw);
		else
		if (arg2==TagKeys.tagPlus || arg2==TagKeys.tagPlusUnaire)
			SymbolPainter.drawCrossMark(g,x+argx,y+argy,argdimw,argdimh,argdimimt,pinceau);
		else
		if (arg2==TagKeys.tagCroix)
			SymbolPainter.drawXMark(g,x+argx,y+argy,argdimw,argdimh,argdimimt,pinceau);
		else
		if (arg2==TagKeys.tagPoint)
			SymbolPainter.drawDot(g,x+argx,y+argy,argdimw,argdimh,argdimimt,pinceau);
		else
		if (arg3==TagKeys.tagRelation)
			SymbolPainter.drawSymbolByType(g,arg2,x+argx,y+argy,argdimw,argdimh,argdimimt,fact);
		else
		if (arg2==TagKeys.tagCrochetOuvrant)
			SymbolPainter.drawLeftRail(g,elem,x+argx,y+argy,argdimw,argdimh,argdimimt,pinceau);
		else
		if (arg2==TagKeys.tagCrochetFermant)
			SymbolPainter.drawRightRail(g,elem,x+argx,y+argy,argdimw,argdimh,argdimimt,pinceau);
		else
		if (arg2==TagKeys.tagBarreVert || arg2==TagKeys.tagAbs)
			SymbolPainter.drawVertBar(g,false,elem,x+argx,y+argy,argdimw,argdimh,argdimimt);
		else
		if (arg2==TagKeys.tagBarreVertPointille)
			SymbolPainter.drawVertBar(g,true,elem,x+argx,y+argy,argdimw,argdimh,argdimimt);
		else
		if (arg2==TagKeys.tagNorme)
			SymbolPainter.drawVLine(g,x+argx,y+argy,argdimw/2,argdimh,argdimimt,pinceau);
		else
		if (arg2==TagKeys.tagDoubleBarreVert)
			SymbolPainter.drawVLine(g,x+argx,y+argy,argdimw,argdimh,argdimimt,pinceau);
		else
		if (arg2==TagKeys.tagBarreHz)
			SymbolPainter.drawTopBar(g,false,elem,x+argx,y+argy,argdimw,argdimh,argdimimt);
		else
		if (arg2==TagKeys.tagBarreHzPointille)
			SymbolPainter.drawTopBar(g,true,elem,x+argx,y+argy,argdimw,argdimh,argdimimt);
		else
		if (arg2==TagKeys.tagAngleOuvrant)
			SymbolPainter.drawBracketRight(g,x+argx,y+argy,argdimw,argdimh,argdimimt);
		else
		if (arg2==TagKeys.tagAngleFermant)
			SymbolPainter.drawBracketLeft(g,x+argx,y+argy,argdimw,argdimh,argdimimt);
		else
		if (arg2==TagKeys.tagSepareInterval)
			SymbolPainter.drawSymbolLabel(g,elem,arg2,x+argx,y+argy,argdimw,argdimh,argdimimt,fact);
		else
		if (arg2==TagKeys.tagVecteur)
			SymbolPainter.drawForkLines(g,x+argx,y+argy,argdimw,argdimh,argdimimt);
		else
		if (arg2==TagKeys.tagMesureAlg)
			SymbolPainter.drawStubLine(g,x+argx,y+argy,argdimw,argdimh,argdimimt);
		else
		if (arg2==TagKeys.tagAngle)
			SymbolPainter.drawVee(g,x+argx,y+argy,argdimw,argdimh,argdimimt);
		else
		if (arg2==TagKeys.tagRacine)
		  finalimt = SymbolPainter.drawSlantedLead(g,x+argx,y+argy,argdimw,argdimh,argdimimt,fact);
		else
		if (arg2==TagKeys.tagTopRacine)
			// the top bar starts at the height returned by the root sign, if one was drawn
			{if (finalimt==Integer.MAX_VALUE)
			  finalimt = y+argy;
			SymbolPainter.drawStepLead(g,x+argx,finalimt,argdimw,argdimh,argdimimt,fact);
			}
		else
		if (arg2==TagKeys.tagVarUnification)
			SymbolPainter.drawOval(g,x+argx,y+argy,argdimw,argdimh,argdimimt);
		else
		if (arg2==TagKeys.tagBoutonUnaire)
			SymbolPainter.drawFilledBox(g,x+argx,y+argy,argdimw,argdimh,argdimimt,fact,elem.getBody());
		else
		if (arg2==TagKeys.tagBoutonLien)
			SymbolPainter.fillGroundBand(g,x+argx,y+argy,argdimw,argdimh,argdimimt);
		else
		if (MathElement.combineNodes(arg2,TagKeys.tagTitre)!=null)
			{int typeparam_titre = ConsList.intAt(arg0,4);
			// Title entries carry an extra int after the dims, passed on as the title type.
			SymbolPainter.fillLabelBox(g,x+argx,y+argy,argdimw,argdimh,argdimimt,arg2,fact,typeparam_titre);
			}
		else
		if (arg3==TagKeys.tagOk)
			SymbolPainter.drawSwitchBlade(g,fact,arg2,x+argx,y+argy,argdimw,argdimh,argdimimt,pinceau);
		else
		if (arg2==TagKeys.tagImage)
			SymbolPainter.drawImageAt(g,elem,x+argx,y+argy,argdimw,argdimh,argdimimt);
		else
		if (arg2==TagKeys.tagXxx || arg2==TagKeys.tagZzz)
			SymbolPainter.drawDiagonalPair(g,arg2,x+argx,y+argy,argdimw,argdimh,argdimimt,pinceau2);
		else
		if (arg2!=null)
			SymbolPainter.drawSymbolLabel(g,elem,arg2,x+argx,y+argy,argdimw,argdimh,argdimimt,fact);
		}
    catch (Exception ex)
		{StringUtil.logError("dessiner operateur : "+ex.getMessage());
		}
    arg = ConsList.cdr(arg);
    }
// For tagOperateurRouge the colour set above covers only the operator symbols; children and
// contacts are drawn in the caller's colour.
if (type==TagKeys.tagOperateurRouge)
  g.setColor(oldcolor);
// Right entries are (x, y, child). Each non-null, non-empty child is painted recursively at the
// scaled offset, with the same node id, problem list, factor and screen size.
arg = elem.getRight();
while (arg!=null)
    {MathElement arg0 = ConsList.car(arg);
    try
	    {if (arg0!=null)
		{int argx = ConsList.carInt(arg0);
		int argy = ConsList.secondInt(arg0);
		if (!(elem instanceof LayoutBox))
        {argx = StyleUtil.scaleBy(facteuragrandir,argx);
        argy = StyleUtil.scaleBy(facteuragrandir,argy);
        }
		MathElement argdim = ConsList.third(arg0);
        if (MathAtom.isNotEmpty(argdim))
             {drawExpression(g,argdim,idNode,lproblemes,x+argx,y+argy,facteuragrandir,xecran,yecran);
             }
		}
		}
    catch (Exception ex)
		{StringUtil.logError("dessiner argument : "+ex.getMessage());
		}
    arg = ConsList.cdr(arg);
    }
// Lower entries use the same layout as upper ones (x, y, tag, dims), and every one is drawn with
// drawContact.
arg = elem.getLower();
while (arg!=null)
    {MathElement arg0 = ConsList.car(arg);
    try
		{
		MathElement arg2 = ConsList.third(arg0);
		MathElement argdim = ConsList.nthElement(arg0,3);
		int argx = ConsList.carInt(arg0);
		int argy = ConsList.secondInt(arg0);
		int argdimw = ConsList.carInt(argdim);
		int argdimh = ConsList.secondInt(argdim);
		int argdimimt = ConsList.thirdInt(argdim);;
		if (!(elem instanceof LayoutBox))
        {argx = StyleUtil.scaleBy(facteuragrandir,argx);
        argy = StyleUtil.scaleBy(facteuragrandir,argy);
        argdimw = StyleUtil.scaleBy(facteuragrandir,argdimw);
        argdimh = StyleUtil.scaleBy(facteuragrandir,argdimh);
        argdimimt = StyleUtil.scaleBy(facteuragrandir,argdimimt);
        }
		SymbolPainter.drawContact(g,fact,arg2,x+argx,y+argy,argdimw,argdimh,argdimimt);
		}
    catch (Exception ex)
		{StringUtil.logError("dessiner bouton : "+ex.getMessage());
		}
    arg = ConsList.cdr(arg);
    }
// The stroke is not put back to its earlier value; it is reset to width 1.
g.setColor(oldcolor);
((Graphics2D)g).setStroke(new BasicStroke(1));
return;
}

/**
 * Fits elem inside the screen less an inset on each side, and can only shrink it. If it is too
 * large in either direction, facteuragrandir is scaled by the smaller fit percentage. For example,
 * with an area of 400x200 and an element of 800x100, min(400*100/800, 200*100/100) = min(50, 200)
 * = 50.
 */
public static void drawCentered ( final Graphics g , MathElement elem
                    , int facteuragrandir
                    , final int xecran , final int yecran
                    , final int inset)
{
int x = xecran-2*inset;
int y = yecran-2*inset;
int elemx = elem.getWidthAt(facteuragrandir);
int elemimt = elem.getAscentAt(facteuragrandir);
int elemy = elemimt+elem.getDescentAt(facteuragrandir);

if (elemx>x || elemy>y)
  {facteuragrandir = StyleUtil.scaleBy(facteuragrandir
              ,Math.min(x*100/elemx,y*100/elemy));
  elemx = elem.getWidthAt(facteuragrandir);
  elemimt = elem.getAscentAt(facteuragrandir);
  elemy = elemimt+elem.getDescentAt(facteuragrandir);
  }
int elemxecart = (x-elemx)/2;
// The vertical offset targets the baseline, so the top gap is added to the ascent. For example, an
// area 200 high and an element 60 tall with ascent 40 give (200-60)/2+40 = 110.
int elemyecart = (y-elemy)/2+elemimt;
// For index and power elements the base, the first child, is centred rather than the whole box, so
// the script does not shift the base off-centre.
if (elem.getType()==TagKeys.tagIndice || elem.getType()==TagKeys.tagPuissance)
   {MathElement arg0 = MathAtom.firstChild(elem);
   int arg0imt = arg0.getAscentAt(facteuragrandir);
   int arg0sizeat = arg0.getDescentAt(facteuragrandir);
   int arg0y = arg0imt+arg0sizeat;
   elemyecart = (y-arg0y)/2+arg0imt;
   }
// idNode 0 and a null problem list give no paragraph highlight. A 0x0 screen turns off skipping.
drawExpression(g,elem,0,null,elemxecart+inset,elemyecart+inset,facteuragrandir,0,0);
return;
}

/**
 * Fills from the baseline ycur minus imt down to ycur plus sa, then puts back the previous colour.
 */
private static void fillBackground ( Graphics g , int xcur , int ycur , int width , int imt , int sa , Color couleur)
{Color oldcolor = g.getColor();
g.setColor(couleur);
g.fillRect(xcur,ycur-imt,width,imt+sa);
g.setColor(oldcolor);
}
}
