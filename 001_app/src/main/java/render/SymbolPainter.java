/*
 * Static routines paint formula symbols, brackets, arrows, form widgets, filled boxes, text and
 * editing marks onto an AWT Graphics, which they cast to Graphics2D when they need strokes, paints
 * or rendering hints. Most callers pass a box as a left x, a reference y, a width and extents
 * above and below that y, and each routine derives its coordinates from these plus a size passed
 * through StyleUtil. Which symbol to draw is chosen by comparing a MathElement with TagKeys
 * constants by identity; drawSymbolByType does this for relation signs. Routines that change the
 * colour put the saved one back before returning, but strokes and hints set by most routines stay
 * on the Graphics. The selection, cursor and highlight routines draw in XOR mode, so drawing the
 * same mark a second time removes it.
 */
package render;

import app2.AppState;

import app.format.IntTerm;
import app.format.MathElement;
import app.format.ConsList;
import app.format.MathAtom;
import app.format.TagKeys;
import app.format.Sizer;
import app.format.ImageNode;
import app.format.TextFonts;
import app.format.StyleUtil;
import app.format.NumberFormats;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;

/**
 * Holds only static methods and static shared paint state, so every call works on the Graphics it
 * is given and keeps nothing between calls except the shared stroke and colours.
 */
public class SymbolPainter {
  /**
   * One-pixel stroke with a dash pattern of 1 on and 2 off, shared by drawTopBar and drawVertBar
   * for initial cells; those two routines restore the previous stroke afterwards.
   */
  private static Stroke dashedStroke =
    new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
                    BasicStroke.JOIN_BEVEL, 0,
                    new float[]{1, 2}, 0);

  // four quarter arcs forming a hop over a crossing line
  public static void drawHopUp(Graphics screen, int delta, int wm, int wp, int a, int ap) {
    // Splits the height into an offset ad and an arc height a1, then joins four quarter arcs in
    // boxes wp2 wide around x=delta. For example, a=10, ap=4 and wp=5 give ad=3, a1=7, wp1=3 and
    // wp2=6, so the upper pair of arcs sits in boxes from wm-10 to wm-3 and the lower pair from
    // wm-3 to wm+4.
    int ad = (a-ap)/2;
    int a1 = (a+ap+1)/2;
    int wp1 = (wp+1)/2;
    int wp2 = 2*wp1;
    screen.drawArc(delta+wp1, wm-ad-a1, wp2, a1, 90, 90);
    screen.drawArc(delta-wp1, wm-ad-a1, wp2, a1, 0, -90);
    screen.drawArc(delta-wp1, wm-ad, wp2, a1, 0, 90);
    screen.drawArc(delta+wp1, wm-ad, wp2, a1, -90, -90);
  }

  public static void drawHopDown(Graphics screen, int delta, int wm, int wp, int a, int ap) {
    // Mirror of drawHopUp, shifted one pixel left, with the arc directions reversed so the hop
    // bulges the other way.
    delta -= 1;
    int ad = (a-ap)/2;
    int a1 = (a+ap+1)/2;
    int wp1 = (wp+1)/2;
    int wp2 = 2*wp1;
    screen.drawArc(delta-wp1, wm-ad-a1, wp2, a1, 90, -90);
    screen.drawArc(delta+wp1, wm-ad-a1, wp2, a1, 180, 90);
    screen.drawArc(delta+wp1, wm-ad, wp2, a1, 90, 90);
    screen.drawArc(delta-wp1, wm-ad, wp2, a1, 0, -90);
  }

  public static void drawContact(Graphics screen, int size, MathElement mW, int dw, int wm, int w, int a, int wp) {
    Color c0 = screen.getColor();
    // All three widget kinds are drawn one pixel lower than wm.
    wm += 1;
    if(mW==TagKeys.tagBoutonPlus || mW==TagKeys.tagBoutonMoins) {
      // The plus and minus buttons are a blue disc of diameter 2*dTerm with a white horizontal
      // bar; plus adds a vertical bar through the disc centre at dw+dTerm. For a=9, rTerm=5 and
      // dTerm=10, so the disc is 20 pixels wide and the bar runs from dw+5 to dw+15.
      int rTerm = (a+1)/2;
      int dTerm = rTerm*2;
      screen.setColor(Color.blue);
      screen.fillOval(dw,wm-dTerm,2*dTerm,2*dTerm);
      screen.setColor(Color.white);
      ((Graphics2D) screen).setStroke(new BasicStroke(2.0f));
      screen.drawLine(dw+rTerm,wm,dw+dTerm+rTerm,wm);
      if(mW==TagKeys.tagBoutonPlus)
	screen.drawLine(dw+dTerm,wm-rTerm,dw+dTerm,wm+rTerm);
    }

    else if(mW==TagKeys.tagBoutonRadio || mW==TagKeys.tagBoutonRadioCoche) {
      // The outline is 2r+1 wide, and the checked dot of size r is inset by r/2+1 so that both
      // share a centre. With r=6 the ring box is (dw, wm-9, 13, 13) and the dot box is (dw+4,
      // wm-5, 6, 6).
      int rTerm = StyleUtil.scaleBy(size, 6);
      screen.setColor(Color.gray);
      screen.drawOval(dw,wm-3*rTerm/2,2*rTerm+1,2*rTerm+1); 
      screen.setColor(Color.black);
      if(mW==TagKeys.tagBoutonRadioCoche)
        screen.fillOval(dw+rTerm/2+1,wm-3*rTerm/2+rTerm/2+1,rTerm,rTerm);
    } 
    else {
      if(mW==TagKeys.tagCaseACocher || mW==TagKeys.tagCaseCochee) {
        // The checkbox is a square of side 2r starting at dw+r; a checked box gets both diagonals,
        // forming an X inside it.
        int rTerm = (StyleUtil.scaleBy(size, 24)+2)/3;
        screen.drawRect(dw+rTerm,wm-rTerm,2*rTerm,2*rTerm);
        if(mW==TagKeys.tagCaseCochee) {
          screen.drawLine(dw+rTerm,wm-rTerm,dw+3*rTerm,wm+rTerm);
          screen.drawLine(dw+rTerm,wm+rTerm,dw+3*rTerm,wm-rTerm);
        }
      }
    }
    screen.setColor(c0);       
  }

  public static void drawSwitchBlade(Graphics screen, int size, MathElement t, int dw, int wm, int w, int a, int wp,
                                     float scal) {
    Color c0 = screen.getColor();
    ((Graphics2D) screen).setStroke(new BasicStroke(3.0f*scal));
    if(t==TagKeys.tagOk) {
      screen.setColor(Color.green);
      int hw = a/2;
      drawZigzag(screen, dw,wm,dw+hw,wm+hw);
      drawZigzag(screen, dw+hw,wm+hw,dw+w,wm-a);
    }
    else {
      screen.setColor(Color.red);
      drawZigzag(screen, dw,wm-a,dw+w,wm+a);
      drawZigzag(screen, dw,wm+a,dw+w,wm-a);
    }
    screen.setColor(c0);
  }

  // jagged line from (x1,y1) towards x2, advancing ds pixels per segment
  private static void drawZigzag(Graphics gr, int x1, int y1, int x2, int y2) {
    // Each pass moves ds=4 pixels right and steers y toward y2 with the remaining slope multiplied
    // by k=1.3, so the path bends toward the target early. Tracing (0,0) to (8,8): the first step
    // reaches y=5.2 and the second reaches y=8.84 at x=8, where the loop stops. Since x grows in
    // steps of 4, the last segment can pass x2 by up to 3 pixels.
    int ds = 4;
    float x = x1;
    float y = y1;
    float k = (float) 1.3;
    while(x<x2) {
      float dy = y2-y;
      float dx = x2-x;
      if(dx==0)
        dx = (float) 0.01;
      float xn = x+ds;
      float yn = y+ds*dy*k/dx;
      gr.drawLine((int)x,(int)y,(int)xn,(int)yn);
      x =  xn;
      y =  yn;
    }
  }

  public static void drawBracketLeft(Graphics screen, int dw, int wm, int w, int a, int wp) {
    // Both lines start at the tip on the right edge at wm-ad and open by a1 above and below it
    // toward the left edge.
    int ad = (a-wp)/2;
    int a1 = (a+wp+1)/2;
    screen.drawLine(dw+w,wm-ad,dw,wm-ad-a1);
    screen.drawLine(dw+w,wm-ad,dw,wm-ad+a1);
  }

  public static void drawBracketRight(Graphics screen, int dw, int wm, int w, int a, int wp) {
    // Mirror of drawBracketLeft: the tip is on the left edge and the lines open toward dw+w.
    int ad = (a-wp)/2;
    int a1 = (a+wp+1)/2;
    screen.drawLine(dw,wm-ad,dw+w,wm-ad-a1);
    screen.drawLine(dw,wm-ad,dw+w,wm-ad+a1);
  }

  public static void drawCoil(Graphics screen, MathElement t, int dw, int wm, int w, int a, int wp, float u, int size) {
    // Rendering hints are reset through applyHints with point size 100, which turns antialiasing
    // on unless AppState.enableRotate is set.
    setDefaultHints(screen);
    // The turn count is read from the element's tagN child. A value of 0 still draws one turn and
    // then also adds the circle below.
    int n = IntTerm.getKind(MathElement.combineNodes(t, TagKeys.tagN));
    int turns = Math.max(n,1);
    int h = a+wp;
    // Each turn is two arcs in boxes u2 wide and h tall. Consecutive turns are spaced by dw1,
    // which is three quarters of u2, so neighbouring turns overlap and form a continuous coil.
    int u1 = (StyleUtil.scaleBy(size, 12)+1)/2;
    int u2 = 2*u1;
    int w1 = u2/4;
    int dw1 = u2-w1;
    int dw2 = dw+w1;
    int wm1 = wm-a;
    int dw3 = dw2+u1;
    ((Graphics2D) screen).setStroke(new BasicStroke(u));
    for(int i=0;i<turns;i++) {
      screen.drawArc(dw3+i*dw1,wm1,u2,h,75,105);
      screen.drawArc(dw2+i*dw1-u1,wm1,u2,h,0,-105);
    }    
    // no turns given: also draw a full circle
    if(n==0) {
      // The circle uses a thinner stroke, u/1.4 passed through StyleUtil.atLeastMinScale. It has
      // radius u1 and is centred at dw3, halfway down the coil height.
      u = StyleUtil.atLeastMinScale((u/(float) 1.4));
      int wm2 = wm1+h/2; 
      int u3 = u1;
      ((Graphics2D) screen).setStroke(new BasicStroke(u));
      screen.drawArc(dw3-u3,wm2-u3,2*u3,2*u3,0,360);
    }
  }

  public static void drawPinLabel(Graphics screen, MathElement t, MathElement tsup, int dw, int wm, int size) {
    // Draws the text of the tagPrefixe2D child of tsup in a font at 130 percent of size. The
    // baseline drops by the smaller offset (minSize) when tsup is a sum, product or coproduct, and
    // by maxSize otherwise.
    String suf = MathElement.toTextOrEmpty(MathElement.combineNodes(tsup, TagKeys.tagPrefixe2D),'0',false);
    int lExp = StyleUtil.percentOf(TextFonts.mathSize, size*130/100);
    screen.setFont(TextFonts.getFontFor(suf, StyleUtil.flagCodeOf(t.getLabel()), lExp));        
    int wr = tsup==TagKeys.tagSomme || tsup==TagKeys.tagProduit || tsup==TagKeys.tagCoproduit 
      ?TextFonts.minSize : TextFonts.maxSize;
    screen.drawString(suf,dw,wm+StyleUtil.scaleBy(size, wr));
  }

public static void drawNamedText(Graphics screen, MathElement t, int dw, int a, int size) {
  // Draws the element's text at baseline a in a serif font whose style comes from the element's
  // label flags.
  String s = MathElement.toTextOrEmpty(t,'0',false);
  int lExp = StyleUtil.percentOf(TextFonts.defaultSize, size);
  screen.setFont(TextFonts.getSerifFont(StyleUtil.flagCodeOf(t.getLabel()), lExp));
  screen.drawString(s, dw, a);
}

public static void drawHLine(Graphics screen, int dw, int a, int w) {
  // Subtracting 1 makes the line cover exactly w pixels, from dw to dw+w-1.
  screen.drawLine(dw,a,dw+w-1,a);
}

public static void drawCrossMark(Graphics screen, int dw, int a, int w, int wm, int wp, float u) {
  // Plus sign whose two arms share the same length u1+2*w2. For w=13 and u=1, u1=1 and w2=6, so
  // the horizontal arm spans dw to dw+12 and the vertical arm at dw+6 spans a-6 to a+6.
  int u1 = Math.max(Math.round(u),1);
  int w2 = Math.round((w-u1)/2);
  screen.drawLine(dw,a,dw+u1+2*w2-1,a);
  int wm2 = a-w2;
  screen.drawLine(dw+w2,wm2,dw+w2,wm2+u1+2*w2-1);
}

public static void drawXMark(Graphics screen, int dw, int a, int w, int wm, int wp, float u) {
  // Two diagonals across a square of side u1+2*w2 that starts at a-w2. For w=13 and u=1 the square
  // runs from a-6 to a+6.
  int u1 = Math.max(Math.round(u),1);
  int w2 = Math.round((w-u1)/2);
  int wm2 = a-w2;
  int a2  = a+u1+w2-1;
  screen.drawLine(dw,wm2,dw+u1+2*w2-1,a2);
  screen.drawLine(dw,a2,dw+u1+2*w2-1,wm2);
}

public static void drawDot(Graphics screen, int dw, int a, int w, int wm, int wp, float u) {
  // Filled disc of radius round(u), centred at the middle of the box on y=a.
  int u2 = Math.round(u);
  screen.fillArc(dw+w/2-u2,a-u2,2*u2,2*u2,0,360);
}

public static void drawSymbolByType(Graphics screen, MathElement t, int dw, int a, int w, int wm, int wp, int size) {
  // Tags not listed here draw nothing.
  if(t==TagKeys.tagEgal) drawDoubleLine(screen, dw,a,w,wm,wp,size);
  else if(t==TagKeys.tagEquiv) drawTripleLine(screen, dw,a,w,wm,wp,size);
  else if(t==TagKeys.tagDifferent) drawSlashedLine(screen, dw,a,w,wm,wp,size);          
  else if(t==TagKeys.tagInferieur) drawChevron(screen, dw,a,w,wm,wp,size);
  else if(t==TagKeys.tagInferieurEgal) drawFanLines(screen, dw,a,w,wm,wp,size);
  else if(t==TagKeys.tagSuperieur) drawArrowHead(screen, dw,a,w,wm,wp,size);
  else if(t==TagKeys.tagSuperieurEgal) drawWedge(screen, dw,a,w,wm,wp,size);
  else if(t==TagKeys.tagTilda || t==TagKeys.tagApproche) drawSpring(screen, t, dw,a,w,wm,wp,size);        
}

public static void drawTerminalPair(Graphics screen, MathElement t, int dw, int a, int w, int wm, int wp, int size) {
  // Each end that carries an arrowhead is pulled in by w/3 (w/6 for tagPlus0aire). tagImplique
  // omits the left head and tagImpliquePar omits the right head. For w=30 with both heads, the
  // rails run from dw+10 to dw+20.
  int dw1 = dw;
  int dw2 = dw+w;
  int rb6 = w/3;
  if(t==TagKeys.tagPlus0aire) rb6 = w/6;
  if(t != TagKeys.tagImplique) dw1 += rb6;
  if(t != TagKeys.tagImpliquePar) dw2 -= rb6;
  
   // Each rail sits rb12 above or below a, and each head reaches 2*rb12 from its tip.
   int rb12 = StyleUtil.scaleBy(size, 2);
  screen.drawLine(dw1,a-rb12,dw2,a-rb12);
  screen.drawLine(dw1,a+rb12,dw2,a+rb12);
  if(t != TagKeys.tagImplique) {
    screen.drawLine(dw1-rb12,a,dw1+rb12,a-rb12-rb12);
    screen.drawLine(dw1-rb12,a,dw1+rb12,a+rb12+rb12);
  }
  if(t != TagKeys.tagImpliquePar) {
    screen.drawLine(dw2-rb12,a-rb12-rb12,dw2+rb12,a);
    screen.drawLine(dw2-rb12,a+rb12+rb12,dw2+rb12,a);
  }    
}

public static void drawDiagonalPair(Graphics screen, MathElement t, int dw, int a, int w, int wm, int wp, float u) {
  // The stroke and antialiasing are set only when AppState.enableRotate is false; otherwise the
  // current Graphics settings are used.
  if(!AppState.enableRotate) {
    ((Graphics2D) screen).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    ((Graphics2D) screen).setStroke(new BasicStroke(u));
  }
  // The two lines cross the box from the bottom at a+wp to the top at a-wm, forming an X.
  screen.drawLine(dw,a+wp,dw+w,a-wm);
  screen.drawLine(dw,a-wm,dw+w,a+wp);
        }

public static void drawBusBar(Graphics screen, MathElement t, int dw, int a, int w, int wm, int wp, float u, float ug, int size) {    
  // Sloped tagMonte and tagDescend bars are antialiased with stroke ug; all other bars use stroke
  // u. Thickness is also built by repeating 1-pixel-offset lines while i<u, so u=2.5 gives three
  // copies.
  if(t==TagKeys.tagMonte || t==TagKeys.tagDescend) {
    ((Graphics2D) screen).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);           
    ((Graphics2D) screen).setStroke(new BasicStroke(ug));
  }
  else ((Graphics2D) screen).setStroke(new BasicStroke(u));
  int dw2 = dw+w;
  int a1 = a, a2 = a;
  // rb is the arrowhead reach; heads sit at dw for left arrows and at dw2 for right arrows.
  int rb = StyleUtil.scaleBy(size, 4);
  if(t==TagKeys.tagMonte) {a1 = a+wp; a2 = a-wm;}
  if(t==TagKeys.tagDescend) {a1 = a-wm; a2 = a+wp;}
  for(int i=0;i<u;i++) 
    screen.drawLine(dw,a1+i,dw2,a2+i);

  if(t==TagKeys.tagDroitebar) 
    for(int i=0;i<u;i++) 
      screen.drawLine(dw+i,a-rb,dw+i,a+rb);
  if(t==TagKeys.tagGauche || t==TagKeys.tagGaucheDroite) 
    for(int i=0;i<u;i++) 
      screen.drawLine(dw+i,a,dw+rb+i,a-rb);
  if(t==TagKeys.tagGauche || t==TagKeys.tagGaucheDroite) 
    for(int i=0;i<u;i++) 
      screen.drawLine(dw+i,a,dw+rb+i,a+rb);

  if(t==TagKeys.tagDroitebar || t==TagKeys.tagDroite || t==TagKeys.tagGaucheDroite) 
    for(int i=0;i<u;i++) 
      screen.drawLine(dw2+i,a,dw2-rb+i,a-rb);
  if(t==TagKeys.tagDroitebar || t==TagKeys.tagDroite || t==TagKeys.tagGaucheDroite) 
    for(int i=0;i<u;i++) 
      screen.drawLine(dw2+i,a,dw2-rb+i,a+rb);

  // The sloped arrows get a corner mark of doubled reach at the far end: a horizontal stroke back
  // from dw2, then a vertical stroke. For tagDescend, a2 is first raised by rb so that the
  // vertical stroke ends at the line's lower end.
  rb = 2*rb;
  if(t==TagKeys.tagMonte || t==TagKeys.tagDescend) {
    for(int i=0;i<u;i++) 
      screen.drawLine(dw2,a2+i,dw2-rb,a2+i);
    if(t==TagKeys.tagDescend) a2 = a2-rb;
    for(int i=0;i<u;i++)
      screen.drawLine(dw2+i,a2,dw2+i,a2+rb);
  }
        }

private static int roundToInt(double d) {
  // Rounds to the nearest whole pixel, with halves rounding up as Math.round does.
  return (int)Math.round(d);
}

// tilde drawn as two opposite arcs; the approximation sign adds a line below
public static void drawSpring(Graphics screen, MathElement t, int dw, int a, int w, int wm, int wp, int size) {
	// Each arc has radius u=w0/cos15 and spans 150 degrees, so its end points lie ±w0 from its
	// centre and at vh=u*sin15 vertically. The first arc's centre sits vh below the reference y
	// and the second's sits vh above, which puts all four end points on one line. For w=40: w0=10,
	// u≈10.35, vh≈2.68, and the arcs cover dw..dw+20 and dw+20..dw+40.
	int alpha0 = 15;
	double theta = alpha0*Math.PI/180.0;
	double w0 = w/4.0;
	double u = w0/Math.cos(theta);
	double vh = u*Math.sin(theta);
	int drop = 0; 
	int u2 = roundToInt(2.0*u); int v2 = u2;
	if(t == TagKeys.tagApproche)
	  drop = roundToInt(u-vh);
	screen.drawArc(dw+roundToInt(w0-u),a-drop-roundToInt(u-vh),u2,v2,180-alpha0,-180+2*alpha0);
	screen.drawArc(dw+roundToInt(3*w0-u),a-drop-roundToInt(u+vh),u2,v2,-180+alpha0,180-2*alpha0);
	if(t == TagKeys.tagApproche) {
		int yline = a+drop;
		screen.drawLine(dw,yline,dw+roundToInt(4*w0),yline);		
	}
}

public static void drawDoubleLine(Graphics screen, int dw, int a, int w, int wm, int wp, int size) {
  // The two strokes are rb above and below a.
  int rb = StyleUtil.scaleBy(size, 2);
  screen.drawLine(dw,a-rb,dw+w,a-rb);
  screen.drawLine(dw,a+rb,dw+w,a+rb);
        }

public static void drawTripleLine(Graphics screen, int dw, int a, int w, int wm, int wp, int size) {
  // Three strokes at a-rb, a and a+rb.
  int rb = StyleUtil.scaleBy(size, 4);
  screen.drawLine(dw,a-rb,dw+w,a-rb);
  screen.drawLine(dw,a,dw+w,a);
  screen.drawLine(dw,a+rb,dw+w,a+rb);
        }

public static void drawSlashedLine(Graphics screen, int dw, int a, int w, int wm, int wp, int size) {
  // An equals sign crossed at its centre by a slash that rises from lower left to upper right,
  // reaching rb on each side.
  drawDoubleLine(screen, dw, a, w, wm, wp, size);
  int dw1 = dw+w/2;
  int rb = StyleUtil.scaleBy(size, 6);
  screen.drawLine(dw1-rb,a+rb,dw1+rb,a-rb);
        }

public static void drawChevron(Graphics screen, int dw, int a, int w, int wm, int wp, int size) {
  // Both lines start at the left point (dw, a) and open to rb above and below at the right edge.
  int rb = StyleUtil.scaleBy(size, 6);
  screen.drawLine(dw,a,dw+w,a-rb);
  screen.drawLine(dw,a,dw+w,a+rb);
        }

public static void drawFanLines(Graphics screen, int dw, int a, int w, int wm, int wp, int size) {
  // Same opening as drawChevron, plus a third line shifted down by rb4 under the lower one.
  int rb = StyleUtil.scaleBy(size, 6);
  int rb4 = StyleUtil.scaleBy(size, 4);
  screen.drawLine(dw,a,dw+w,a-rb);
  screen.drawLine(dw,a,dw+w,a+rb);
  screen.drawLine(dw,a+rb4,dw+w,a+rb+rb4);
        }

public static void drawArrowHead(Graphics screen, int dw, int a, int w, int wm, int wp, int size) {
  // Mirror of drawChevron: the point is at the right edge.
  int rb = StyleUtil.scaleBy(size, 6);
  screen.drawLine(dw,a-rb,dw+w,a);
  screen.drawLine(dw,a+rb,dw+w,a);
        }

public static void drawWedge(Graphics screen, int dw, int a, int w, int wm, int wp, int size) {
  // Same as drawArrowHead, plus a copy of the lower line shifted down by rb4.
  int rb = StyleUtil.scaleBy(size, 6);
  int rb4 = StyleUtil.scaleBy(size, 4);
  screen.drawLine(dw,a-rb,dw+w,a);
  screen.drawLine(dw,a+rb,dw+w,a);
  screen.drawLine(dw,a+rb+rb4,dw+w,a+rb4);
        }

public static void drawLeftArc(Graphics screen, int dw, int a, int w, int wm, int wp, MathElement t) {
  // The arc is a circle segment whose chord is the full height 2*wh and whose bulge is w. Its
  // radius hypo is (wh²+w²)/(2w), obtained from alpha=2*atan(w/wh). For wh=30 and w=10:
  // alpha≈36.87°, hypo=50, and the chord end points sit at dw+10.
  boolean sel = t == TagKeys.tagOuvrante;
  int wh = (wm+wp)/2;
  int w0 = w;
  // The bulge is capped at about a third of the half-height, and the narrowed arc is recentred in
  // the original width.
  if(3*w>wh) 
    w = (wh+2)/3;
  dw += (w0-w)/2+1;
  int dya = a-wm+wh;
  double alpha = 2*Math.atan((double) w/wh);
  double hypo = wh/Math.sin(alpha);

  int alphadeg = (int) (alpha*180/Math.PI);
  int hypodeg = (int) hypo;
  
   Color c0 = screen.getColor();
  // a selected parenthesis is drawn in red
  if(sel) screen.setColor(Color.RED);
  screen.drawArc(dw,dya-hypodeg,2*hypodeg,2*hypodeg,180-alphadeg,2*alphadeg);
  if(sel) screen.setColor(c0);
}

public static void drawRightArc(Graphics screen, int dw, int a, int w, int wm, int wp, MathElement t) {
  // Same geometry as drawLeftArc, mirrored: the circle's box lies to the left of dw, and the arc
  // sweeps clockwise from +alpha to -alpha.
  boolean sel = t==TagKeys.tagFermante;
  int wh = (wm+wp)/2;
  int w0 = w;
  if(3*w>wh) 
    w = (wh+2)/3;
  dw = dw+w0-(w0-w)/2-1;
  int dya = a-wm+wh;
  double alpha = 2*Math.atan((double) w/wh);
  double hypo = wh/Math.sin(alpha);

  int alphadeg = (int) (alpha*180/Math.PI);
  int hypodeg = (int) hypo;
  
   Color c0 = screen.getColor();
  // a selected parenthesis is drawn in red
  if(sel) screen.setColor(Color.RED);
  screen.drawArc(dw-2*hypodeg,dya-hypodeg,2*hypodeg,2*hypodeg,alphadeg,-2*alphadeg);
  if(sel) screen.setColor(c0);
}

public static void drawLeftRail(Graphics screen, MathElement t, int dw, int a, int w, int wm, int wp, float ug) {
  // The vertical stroke is placed left of the box centre by one and a half stroke widths. A
  // tagFloor type drops the top serif and a tagCeil type drops the bottom serif; any other type
  // gets both, as for a square bracket.
  int ug2 = Math.max(Math.round(ug),1);
  int dw2 = (w/2-ug2-ug2/2);
  screen.drawLine(dw+dw2,a-wm+1,dw+dw2,a+wp-1);
  if(t.getType() != TagKeys.tagFloor)
    screen.drawLine(dw+dw2,a-wm+1,dw+1+w-ug2,a-wm+1);
  if(t.getType() != TagKeys.tagCeil)
    screen.drawLine(dw+dw2,a+wp-1,dw+1+w-ug2,a+wp-1);
        }

public static void drawRightRail(Graphics screen, MathElement t, int dw, int a, int w, int wm, int wp, float ug) {
  // The vertical stroke sits two stroke widths left of the right edge, and the serifs reach back
  // to dw. The floor and ceiling rules are the same as in drawLeftRail.
  int ug2 = Math.max(Math.round(ug),1);
  int dw2 = (w-2*ug2);
  screen.drawLine(dw+dw2,a-wm+1,dw+dw2,a+wp-1);
  if(t.getType() != TagKeys.tagFloor)
    screen.drawLine(dw,a-wm+1,dw+dw2,a-wm+1);
  if(t.getType() != TagKeys.tagCeil)
    screen.drawLine(dw,a+wp-1,dw+dw2,a+wp-1);
        }

public static void drawTopBar(Graphics screen, boolean initialCell, MathElement t, int dw, int a, int w, int wm, int wp) {
  Color c0 = screen.getColor();
  Stroke u0 = ((Graphics2D) screen).getStroke();
  if(initialCell) 
    ((Graphics2D) screen).setStroke(dashedStroke);
  // The line is blue when combineNodes finds a tagSelected entry on the element's type.
  boolean sel = MathElement.combineNodes(t.getType(), TagKeys.tagSelected)!=null;
  if(sel) screen.setColor(Color.blue);
  screen.drawLine(dw,a,dw+w,a);
  if(sel) screen.setColor(c0);
  if(initialCell)
    ((Graphics2D) screen).setStroke(u0);
        }

public static void drawVertBar(Graphics screen, boolean initialCell, MathElement t, int dw, int a, int w, int wm, int wp) {
  Color c0 = screen.getColor();
  Stroke u0 = ((Graphics2D) screen).getStroke();
  if(initialCell) 
    ((Graphics2D) screen).setStroke(dashedStroke);
  boolean sel = MathElement.combineNodes(t.getType(), TagKeys.tagSelected)!=null;
  if(sel) screen.setColor(Color.blue);
  // The bar is drawn at the box centre and inset one pixel at each end.
  dw += w/2;
  screen.drawLine(dw,a-wm+1,dw,a+wp-1);
  if(sel) screen.setColor(c0);
  if(initialCell)
    ((Graphics2D) screen).setStroke(u0);
        }

public static void drawVLine(Graphics screen, int dw, int a, int w, int wm, int wp, float ug) {
  // Two verticals at dw and dw+max(w-ug2,2), so they stay at least 2 pixels apart even for narrow
  // boxes.
  int ug2 = Math.max(Math.round(ug),1);
  screen.drawLine(dw,a-wm+1,dw,a+wp-1);
  dw += Math.max(w-ug2,2);
  screen.drawLine(dw,a-wm+1,dw,a+wp-1);
        }

public static void drawStubLine(Graphics screen, int dw, int a, int w, int wm, int wp) {
  screen.drawLine(dw,a,dw+w,a);
        }

public static void drawForkLines(Graphics screen, int dw, int a, int w, int wm, int wp) {
  // A line ending in an open arrowhead whose arms reach back wm pixels from the tip at dw+w.
  screen.drawLine(dw,a,dw+w,a);
  screen.drawLine(dw+w,a,dw+w-wm,a-wm);
  screen.drawLine(dw+w,a,dw+w-wm,a+wm);
        }

public static void drawVee(Graphics screen, int dw, int a, int w, int wm, int wp) {
  // A peak at the box centre, raised wm above the line one pixel above a.
  screen.drawLine(dw,a-1,dw+w/2,a-wm);
  screen.drawLine(dw+w/2,a-wm,dw+w,a-1);
        }

// draws a check-like lead line and returns the y of its upper end
public static int drawSlantedLead(Graphics screen, int dw, int a, int w, int wm, int wp, int size) {
  // Draws two segments. The first runs from mid-height yhalt down to yathalf near the bottom. The
  // second climbs to yb near the top at dw+w1. deltax divides w1 in proportion to the two vertical
  // runs, so both segments have the same slope magnitude.
  int wm0 = wm+wp;
  int rb = StyleUtil.scaleBy(size, 4);
  int w1 = TextFonts.scaleSize(wm0), dw2 = dw+w1;
  int yhalt = a+wp-(wm0)/2;
  int yathalf = a+wp-2;
  int yb = a-wm+(rb)/2;
  int deltax = w1*(yathalf-yhalt)/(yathalf-yb+yathalf-yhalt);
  screen.drawLine(dw,yhalt,dw+deltax,yathalf);
  screen.drawLine(dw+deltax,yathalf,dw2,yb);
  return yb;
}

public static void drawStepLead(Graphics screen, int dw, int a, int w, int wm, int wp, int size) {
  // A horizontal line ending in a short downward tick of rb/2.
  int rb = StyleUtil.scaleBy(size, 4);
  screen.drawLine(dw,a,dw+w,a);
  screen.drawLine(dw+w,a,dw+w,a+(rb)/2);
        }

public static void drawOval(Graphics gr, int dw, int a, int w, int wm, int wp) {
	// The ellipse fills the box from a-wm down to a+wp.
	gr.drawOval(dw,a-wm,w,wm+wp);
}

// flags: 0 = plain colour, 1 = vertical gradient, 2 = multi-stop gradient
private static Paint choosePaint(MathElement t, int flags, int x, int y, int w, int h) {
  // Any flags value other than 1 or 2 falls back to a plain colour, as 0 does.
  Paint q = null;
  switch(flags) {
  case 0: q = baseColor(t);
    break;
  case 1: q = gradientPaint(t, x, y, w, h);
    break;
  case 2:  q = linearGradientPaint(t, x, y, w, h);
    break;
  default: q = baseColor(t);
  }
  return q;
}

/**
 * Light and dark shades paired by tag: baseColor uses the light shade, and gradientPaint fades
 * from the light shade to the dark one.
 */
private static Color paleCyan = new Color(225,250,253), royalBlue = new Color(90,90,186),
  tealFill = new Color(150,226,233), navyBlue = new Color(50,50,120),
  paleYellow = new Color(255,250,177), brightYellow = new Color(232,228,98),
  paleGreen = new Color(176,243,169), darkGreen = new Color(50,120,50),
  salmon = new Color(255,154,147), brightRed = new Color(255,38,22),
  lightGray = new Color(220,220,220);

private static Color baseColor(MathElement t) {         
	  // Unknown tags, including null, get light gray.
	  if(t == TagKeys.tagBleuLien) return paleCyan;
	  if(t == TagKeys.tagBleuBouton) return tealFill;
	  if(t == TagKeys.tagJauneBouton) return brightYellow;
	  if(t == TagKeys.tagVertBouton) return paleGreen;
	  if(t == TagKeys.tagRougeBouton) return salmon;
	  if(t == TagKeys.tagBlancBouton) return Color.white;
	  return lightGray;
}

private static Paint gradientPaint(MathElement t, int x, int y, int w, int h) {
  	  Color top = null, base = null;
	  // Tags without a colour pair return a solid Color, so the caller always receives a usable
	  // Paint.
	  if(t == TagKeys.tagBleuLien) {top = paleCyan; base = royalBlue;}
	  else if(t == TagKeys.tagBleuBouton) {top = tealFill; base = navyBlue;}
	  else if(t == TagKeys.tagJauneBouton) {top = paleYellow ; base = brightYellow;}
	  else if(t == TagKeys.tagVertBouton) {top = paleGreen; base = darkGreen;}
	  else if(t == TagKeys.tagRougeBouton) {top = salmon; base = brightRed;}
	  else if(t == TagKeys.tagBlancBouton) return Color.white;
	  else return lightGray;
	  // The gradient runs vertically along the box centre, from top at y to base at y+h.
	  return new GradientPaint((float)x+w/2,y,top,(float)x+w/2,(float)y+h,base);    
}

private static Paint linearGradientPaint(MathElement t, int x, int y, int w, int h) {
	// LinearGradientPaint needs one colour per stop, so every branch below builds four colours.
	// Only the green tag has distinct colours; the other tags repeat one colour at every stop,
	// giving a uniform fill.
	float[] stops = {0.0f,.2f,.3f,1f};
	Color[] colors = null;
	if(t == TagKeys.tagBleuLien) {
		Color qb = new Color(199,245,250);
		colors = new Color[]{qb,qb,qb,qb}; 
	}
	else if(t == TagKeys.tagBleuBouton) {      
		Color be = new Color(150,226,233);
		colors = new Color[]{be, be, be, be}; 
	}
	else if(t == TagKeys.tagJauneBouton) {
		Color col = new Color(232,228,98);
		colors = new Color[]{col,col,col,col};       		
	}
	else if(t == TagKeys.tagVertBouton) {
		Color white = new Color(53,215,150); Color black = new Color(0,0,0);
		Color green = new Color(150,202,150); Color blank2 = new Color(160,238,199);
		colors = new Color[]{white, black, green, blank2}; 		
	}
	else if(t == TagKeys.tagRougeBouton) {
		Color baby = new Color(232,89,150);
		colors = new Color[]{baby,baby,baby,baby};       		
	}
	else if(t == TagKeys.tagBlancBouton) return Color.white;
	else {
		Color gris = new Color(220,220,220);
		return gris;
	}
	// The gradient axis runs diagonally from the top centre to the right edge at half height.
	return new LinearGradientPaint((float)x+w/2,y,(float)x+w,(float)y+h/2,stops, colors);
        }

public static void drawFilledBox(Graphics screen, int dw, int a, int w, int wm, int wp, int size, MathElement t) {
  Color c0 = screen.getColor();
  // The fill tag is the third list element, and defaults to gray when it is absent.
  MathElement tb = ConsList.third(t);
  if(tb==null) tb = TagKeys.tagGrisBouton;
  ((Graphics2D) screen).setPaint(choosePaint(tb, 1, dw, a, w, wm+wp));
  // Because of Math.min, the inner border inset rb6 is never more than 2, and the corner arc is
  // 4*rb6.
  int rb6 = Math.min(2,StyleUtil.scaleBy(size, 4)-1);
  int rb12 = 4*rb6;
  screen.fillRect(dw,a-wm,w,wm+wp);
  // Calling setColor replaces the gradient Paint, so the borders are drawn in the caller's colour.
  screen.setColor(c0);
  // the fourth element selects no border, a single border or a double border
  if(ConsList.nthElement(t,3)!=IntTerm.spare1) {
    // IntTerm.spare1 gives no border and IntTerm.spare2 gives only the outer border; any other
    // value adds a second border inset by rb6.
    screen.drawRoundRect(dw,a-wm,w,wm+wp,rb12,rb12);
    if(ConsList.nthElement(t,3)!=IntTerm.spare2)
      screen.drawRoundRect(dw+rb6,a-wm+rb6,w-2*rb6,wm+wp-2*rb6,rb12,rb12);
  }
}

public static void fillGroundBand(Graphics screen, int dw, int a, int w, int wm, int wp) {
  Color c0 = screen.getColor();
  ((Graphics2D) screen).setPaint(choosePaint(TagKeys.tagBleuLien, 1, dw, a, w, wm+wp));
  screen.fillRect(dw,a-wm,w,wm+wp);
  screen.setColor(c0);
  screen.drawLine(dw,a+wp,dw+w,a+wp);    
}

public static void fillLabelBox(Graphics screen, int dw, int a, int w, int wm, int wp, MathElement q, int size, int dnm) {
  Color c0 = screen.getColor();
  Color lightBlue = Color.getHSBColor(171f,0f,52f);
  screen.setColor(lightBlue);
  screen.fillRect(dw,a-wm,w,wm+wp);

  screen.setColor(c0);
  screen.drawRect(dw,a-wm,w,wm+wp);
  // The title text, followed by a colon, is drawn inset by dm from the left at baseline a+dnm.
  String lb = MathElement.joinNodes(q, TagKeys.tagTitre)+":";
  int dm = StyleUtil.scaleBy(size, 8);
  screen.setFont(TextFonts.getSerifFont(0, StyleUtil.percentOf(TextFonts.defaultSize, size)));
  screen.drawString(lb, dw+dm, a+dnm);
}

/**
   Renders the text of a symbol or text node.
 */
public static void drawElementText(Graphics screen, MathElement t, int dw, int a, int size, float invsz) {
        
	// The Sizer branch uses the math font and lowers the baseline by scaleBy(size,6). Other
	// elements use the serif font at the default size. Both branches end by setting hints from the
	// final flags and point size.
	MathElement b = t.getType(); 
	MathElement q = ConsList.car(t.getFirst());
        String s = MathElement.toTextOrEmpty(q,'0',false);
        int flags = StyleUtil.flagCodeOf(t.getLabel());
        int lExp = 0;
        
        if(t instanceof Sizer) {
				
	        // When there is no first child, tagPlus0aire and tagMoins0aire are drawn as geometry:
	        // a 13-unit plus or an 11-unit bar. Other tags take their text from
	        // MathAtom.getFontNodeOver, and text longer than one character is shifted right by 4
	        // units.
	        if(q==null) {
	          if(b == TagKeys.tagPlus0aire) {
	        	  int h = StyleUtil.scaleBy(size, 13);
	        	  drawCrossMark(screen, dw, a, h, h/2, h/2, invsz);
	        	  return;
	          }
	          if(b == TagKeys.tagMoins0aire) {
	        	  int h = StyleUtil.scaleBy(size, 11);
	        	  drawHLine(screen, dw, a, h);
	        	  return;
	          }
	          else s = MathAtom.getFontNodeOver(t);
	          if(s.length()>1) dw += StyleUtil.scaleBy(size, 4);
	        }

		a = a+StyleUtil.scaleBy(size, 6);
		
		// lowercase variables get the style flag raised by 2
		if(b==TagKeys.tagVar && !(MathAtom.isEmptyNode(t))
		   && !Character.isUpperCase((s).charAt(0)) && flags<2) flags += 2;

		// The odd adjustment runs after the lowercase raise, so a plain lowercase variable with
		// flags 0 can end up at 2 or 3.
		flags = adjustToOdd(flags);			

		lExp = StyleUtil.percentOf(TextFonts.mathSize, size);
		screen.setFont(TextFonts.getFontFor(s, flags, lExp));

        }
	else { 
	  lExp = StyleUtil.percentOf(TextFonts.defaultSize, size);
	  Font f = TextFonts.getSerifFont(flags, lExp);
	  // s must be non-empty here, because its first character is checked. If the serif font cannot
	  // show that character, a fallback font sized from 24 is used instead.
	  char f0 = (s).charAt(0);
	  if (!f.canDisplay(f0)) {
		  System.out.println("cannot display '"+f0+"'");
		  lExp = StyleUtil.percentOf(24, size);
		  f = TextFonts.getSerifFallbackFont(flags, lExp);
	  }
	  screen.setFont(f);
	} 
	
	applyHints(screen, flags, lExp);

	screen.drawString(s,dw,a);
}	 	

// even flag codes are raised to the next odd code when the active style setting is 1
private static int adjustToOdd(int flags) {
	// The setting consulted depends on the mode: TextFonts.zeroValue when canDrop is set,
	// plainStyle when enableRotate is set, and boldStyle otherwise. For example, flags 2 becomes 3
	// when the chosen setting equals 1, and odd flags are returned unchanged.
	boolean needOdd = (flags%2)!=1;
	if(needOdd) {
		needOdd = AppState.canDrop?TextFonts.zeroValue==1
				  :(AppState.enableRotate)
				  ? TextFonts.plainStyle == 1 
				  : TextFonts.boldStyle==1;
	}			
	if(needOdd) {flags = flags+1;}
	return flags;
}

public static void setDefaultHints(Graphics screen) {
	// A point size of 100 meets the size test, so hints are on exactly when AppState.enableRotate
	// is false.
	applyHints(screen, 0, 100);
}

public static void setHintsForSize(Graphics screen, int size) {
	// With boldStyle 1 this behaves like setDefaultHints; otherwise the math point size for this
	// size decides.
	if(TextFonts.boldStyle == 1) applyHints(screen, 0, 100);
	else {
		int pointsize = StyleUtil.percentOf(TextFonts.mathSize, size);
		applyHints(screen, 0, pointsize);
	}
}

private static void applyHints(Graphics screen, int flags, int pointsize) {
	// Antialiasing and quality rendering are used only when rotation is off, and then only if
	// canDrop is set, the point size is at least 18, or the flags are odd. For example, a 12-point
	// text with flags 2 renders without antialiasing.
	boolean cond = !AppState.enableRotate
		&& (AppState.canDrop
		    ||pointsize>=18
		    ||((flags%2)!=0));
	if(cond) {
		((Graphics2D) screen).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);   
		((Graphics2D) screen).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);   
		((Graphics2D) screen).setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);		
	}
	else {
		((Graphics2D) screen).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);   
		((Graphics2D) screen).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);   
		((Graphics2D) screen).setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_DEFAULT);		
	}
}

public static void drawSymbolLabel(Graphics screen, MathElement t, MathElement m0iq, int dw, int a, int w, int wm, int wp, int size) {
  // Brackets, braces and the interval separator map to fixed glyphs, and other tags get their text
  // from NumberFormats.fieldsText. A parenthesis is drawn red when t's own type is that same
  // parenthesis tag.
  boolean callerSel = false;
  String s = "";
  if(m0iq==TagKeys.tagSepareInterval) {s = ";";
  }
  else {
    if(m0iq==TagKeys.tagOuvrante) {s = "(";
    if(t.getType()==TagKeys.tagOuvrante) callerSel = true;
    }
    else if(m0iq==TagKeys.tagFermante) {s = ")";
    if(t.getType()==TagKeys.tagFermante) callerSel = true;
    }
    else {
      if(m0iq==TagKeys.tagAccoladeOuvrante) {s = "{";
      }
      else if(m0iq==TagKeys.tagAccoladeFermante) {
        s = "}";
      }
      else 
	s = NumberFormats.fieldsText(m0iq);
    }
  }		
  int dnm = StyleUtil.scaleBy(size, 6);	      
  int a2 = a+dnm;
  Color c0 = screen.getColor();
  if(callerSel) screen.setColor(Color.RED);
  int flags = StyleUtil.flagCodeOf(t.getLabel());
  int lExp = StyleUtil.percentOf(TextFonts.mathSize, size);
  // reduce points size of logical operators
  if(m0iq==TagKeys.tagEtLogique || m0iq==TagKeys.tagOuLogique) lExp = lExp*70/100;
  flags = adjustToOdd(flags);		        
  screen.setFont(TextFonts.getFontFor(s, flags, lExp));
  screen.drawString(s, dw, a2);   
  if(callerSel) screen.setColor(c0);
        }

public static void drawImageAt(Graphics screen, MathElement t, int dw, int a, int w, int wm, int wp) {
  // The image is stretched to fill the whole box, from a-wm down to a+wp.
  Image im = ImageNode.getImage(MathAtom.firstChild(t));
  screen.drawImage(im, dw, a-wm, w, wm+wp, null);
        }

public static void drawSelectionBox(Graphics screen, MathElement t, Color d0, MathElement rcav) {
  Color c0 = screen.getColor();
  screen.setColor(Color.black);
  // In XOR mode, drawing the same marks again restores the pixels underneath. setPaintMode at the
  // end returns the Graphics to normal drawing.
  screen.setXORMode(Color.white);
  if(rcav != null) {
    // rcav, when present, lists x, y, width, upper extent and lower extent. The red frame pads
    // that box by about 3 pixels horizontally and 1 to 2 pixels vertically.
    int hotmot0 = ConsList.carInt(rcav);
    int wm2 = ConsList.secondInt(rcav);
    rcav = ConsList.skipTwo(rcav);
    MathElement t2 = rcav;
    int w2 = ConsList.carInt(t2);
    int wm = ConsList.secondInt(t2);
    int wp = ConsList.thirdInt(t2);
    screen.setColor(Color.red);
    screen.drawRect(hotmot0-3,wm2-wm-1,w2+5,wm+wp+2);
  }
  screen.setColor(d0);
  int dw = ConsList.carInt(t);
  int a = ConsList.secondInt(t);
  t = ConsList.skipTwo(t);
  int w = ConsList.carInt(t);
  int wm = ConsList.secondInt(t);
  int wp = ConsList.thirdInt(t);
  
  // caret at least 2 pixels wide, centred on dw
  int rb6 = wp;
  // The caret is drawn as wp one-pixel vertical lines (at least 2) spanning a-w to a+wm; here the
  // list's third value serves as the upward reach.
  rb6 = rb6<2?2:rb6;
  dw = dw-rb6/2;
  for(int i=0;i<rb6;i++) {
    screen.drawLine(dw, a-w, dw, a+wm);
    dw++;
  }
  
  screen.setPaintMode();
  screen.setColor(c0);	 	
        }

public static void drawCursor(Graphics screen, MathElement rcav) {
  Color c0 = screen.getColor();
  screen.setColor(Color.black);
  screen.setXORMode(Color.white);
  screen.setColor(Color.green);
  // The cursor's x is the midpoint of the first two list values, and its vertical extent comes
  // from the third and fourth values.
  int cp2 = (ConsList.carInt(rcav)+ConsList.secondInt(rcav))/2;
  rcav = ConsList.skipTwo(rcav);
  screen.drawLine(cp2,ConsList.carInt(rcav),cp2,ConsList.secondInt(rcav));
  screen.setPaintMode();
  screen.setColor(c0);
        }

public static void drawHighlight(Graphics screen, MathElement rcav) {
  Color c0 = screen.getColor();
  screen.setColor(Color.black);
  screen.setXORMode(Color.white);
  while(rcav!=null) {
    MathElement t = ConsList.car(rcav);
    // Each record lists x, y, width and height at positions 0 to 3. A tagBouton entry at position
    // 6 suppresses the border, and the fill at position 5 is drawn after the border.
    int dw = ConsList.carInt(t);
    int a = ConsList.secondInt(t);
    int w = ConsList.thirdInt(t);
    int wm = IntTerm.getKind(ConsList.nthElement(t,3));
    // element 4: border colour, element 5: fill colour
    MathElement b = ConsList.nthElement(t,4);
    MathElement m0iq = ConsList.nthElement(t,6);
    if(m0iq != TagKeys.tagBouton && b != null) {
      screen.setColor(colorFor(b));
      screen.drawRect(dw,a,w,wm);    
    }
    b =ConsList.nthElement(t,5);
    if(b != null) {
      screen.setColor(colorFor(b));
      screen.fillRect(dw,a,w,wm);    
    }
    
    rcav = ConsList.cdr(rcav);
  }       
  screen.setPaintMode();
  screen.setColor(c0);
        }

/* ===== color name to awt color ===== */

public static Color colorFor(MathElement boxColor) {
  // Unknown colour tags, including null, fall back to gray.
  Color bg = Color.gray;//rgb(128,128,128)
  if(boxColor == TagKeys.tagBlanc) bg = Color.white;//255,255,255
  else if(boxColor == TagKeys.tagNoir) bg = Color.black;
  else if(boxColor == TagKeys.tagBleu) bg = Color.blue;
  else if(boxColor == TagKeys.tagRouge) bg = Color.red;
  else if(boxColor == TagKeys.tagVert) bg = Color.green;
  else if(boxColor == TagKeys.tagJaune) bg = Color.yellow;
  else if(boxColor == TagKeys.tagCyan) bg = Color.cyan;
  else if(boxColor == TagKeys.tagGris) bg = Color.gray;//rgb(128,128,128)
  else if(boxColor == TagKeys.tagMagenta) bg = Color.magenta; 
  else if(boxColor == TagKeys.tagOrange) bg = Color.orange;//255,200,0
  else if(boxColor == TagKeys.tagRose) bg = Color.pink; //255,175,175
  return bg;
}

}
