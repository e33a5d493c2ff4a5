/*
 * Stand-alone window that shows one page inside a ScrollableView of kind "info", sized w by h and
 * centred on screen. As a ViewHost it offers no palette and leaves the scroll-value and tool hooks
 * empty. Its real work is layoutComponents, which sizes the canvas to its document, repaints the
 * document on white into the canvas's off-screen buffer and revalidates. Mouse motion events are
 * forwarded to that canvas.
 */
package gui;

import app.editor.Accessor;
import app.format.MathElement;
import gui.palette.PalettePane;
import render.ExpressionPainter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JFrame;

/*
 * crée une fenêtre affichant une page dans un panneau avec scrollbars
 */

public class PageFrame extends JFrame
implements ViewHost, ComponentListener, MouseMotionListener
{
  
  private ScrollableView     pageView = null;
 
  public DocumentPanel page = null;
  
  private FocusManager         focusManager = null;
  private Accessor       controller = null;  
  
  private ExpressionPainter translator = null;
   
  public PageFrame(Accessor controller, FocusManager fm, int w, int h, MathElement data, ExpressionPainter translator)
  {  
	  // The size must be set before initLayout, because getPageView builds the scroll view with
	  // the frame's current width and height.
	  setSize( w, h );
	  
	  setLocationRelativeTo( null );
	  
      setLayout(new BorderLayout());

      focusManager = fm;
	  
	  this.controller = controller;
	  
	  this.translator = translator;
	
      initLayout();
    
      addComponentListener( this );
  }

  private void initLayout()
  { 
    add(this.getPageView(), BorderLayout.CENTER);
  }
  
  
  public ScrollableView getPageView()
  {  if( pageView == null )      
	 {
	   pageView = new ScrollableView(controller,focusManager,translator, this.getWidth(), this.getHeight(),"info");
	    
	   // page is the scroll view's canvas; layoutComponents and the mouse handlers use it, so they
	   // need getPageView to have run.
	   page =pageView.getCanvas();
	 }
     return( pageView );
  }

  public ScrollableView getScrollPane() { return getPageView(); }

  public void layoutPage() { layoutComponents(); }
  
  @Override
  public PalettePane getPalette()
   { return( null );
   }

   @Override
   public void setHorizontalValues(MathElement data) { }

   @Override
   public void setVerticalValues(MathElement data) { }

   @Override
   public void refreshTools()
   { 
   }

   @Override
   public void layoutComponents()
   {  
	   page.setSize(page.currentDocument.width,page.currentDocument.height);
	   
	   page.bufferStale = true;		
	   
	   page.resetBuffer();
	   
	   
		Graphics g = page.getBufferGraphics();
		
		// The previous colour is saved and restored so the document paints with the colour the
		// graphics had before the white fill.
		Color c = g.getColor();
		
		g.setColor(Color.white);
		
		g.fillRect(0,0,page.getWidth(),page.getHeight());
		
		g.setColor(c);
	   
	   page.currentDocument.paint( page.getBufferGraphics());
	   
	   // A preferred size equal to the document size lets the enclosing scroll pane size its
	   // scrollbars after revalidate.
	   page.setPreferredSize(page.getSize());
	  
	   page.revalidate();
   }
	   
   /**
    * After this call, layout and mouse events go to the given panel instead of the frame's own
    * canvas.
    */
   @Override
   public void setCanvas(DocumentPanel original)
   {  page = original;
   
   }

   public void componentHidden(ComponentEvent ce) {   }
   
   public void componentMoved(ComponentEvent ce) {   }
  
   public void componentResized(ComponentEvent ce) 
   {
	   if( ce.getSource() == this )
	   {  setSize(getSize());
	   }
   }
   
   public void componentShown(ComponentEvent ce) {   }

	////////////////  MouseMotionListener ///////////////////	
	public void mouseDragged(MouseEvent me)
	{  
		   page.mouseDragged( me );
	}

	public void mouseMoved(MouseEvent me)
	{  
	   page.mouseMoved( me );
	  
	}

}
