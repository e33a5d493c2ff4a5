/*
 * Transparent, non-focusable panel holding a single ChatInputPanel in its centre, passing it the
 * shared palette. updatePage shows the panel and hides the chat through the controller only when
 * the page's document has depth 10 and the view has not been asked to stop; in every other case
 * the panel hides itself.
 */
package gui;

import app.editor.Accessor;
import gui.dialog.ChatInputPanel;
import gui.palette.PaletteHolder;
import gui.palette.PalettePane;
import render.ExpressionPainter;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/*
 * panneau secondaire contenant la vue de saisie, affiché sous la page principale
 * */
public class ContentPanel  extends JPanel implements PaletteHolder{

	public  ChatInputPanel  view;
 
	private Accessor controller = null;
	
	private PalettePane        palette;
 
	public  ContentPanel( Accessor controller, FocusManager fm, DocumentPanel mainPageW, ExpressionPainter translator,PalettePane palette)
	{  
	
	 
		this.setFocusable(false);
		this.setLayout(new BorderLayout());
		
		this.palette =  palette;
		this.controller =  controller;
		 
		// The palette field must be assigned before createView runs, because the new
		// ChatInputPanel is built with that field.
		this.add(createView(controller,fm,mainPageW,translator), BorderLayout.CENTER);
	 
		view.setVisible(true);
		
		this.setOpaque(false);
	}
	
	private ChatInputPanel createView(Accessor controller, FocusManager fm, DocumentPanel mainPageW, ExpressionPainter translator)
	{  
		if( view == null )
		{  view = new ChatInputPanel(controller,fm,mainPageW,translator, palette); 
		}	
		return( view );
	}
	
	@Override
	public PalettePane getPalette()
	{  return( palette );
	}

	
	public void updatePage( DocumentPanel page)
	{ 
		if(page.currentDocument.depth == 10&&!view.stopRequested)
		{  setVisible(true);
		   controller.showChat(false);
		}
		else
		{  setVisible(false);
		}
	}
	
}
