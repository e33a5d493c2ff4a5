/*
 * Main window content: a layered pane with BorderLayout that holds the NavigationPanel toolbar at
 * the north and, in the centre, a vertical split of the "principal" ScrollableView over a hidden
 * ContentPanel. In chat mode the split is wrapped in a panel with a hidden HandRaisePanel scroll
 * pane to its west. The constructor builds all of this, registers the main canvas with the
 * FocusManager, hands the canvas to BasePanel children of the toolbar and runs an "affiche"
 * command on its document. onPageChanged opens or stops the lower panel as depth-10 pages come and
 * go.
 */
package gui;

import app2.AppState;
import app.editor.CommandProcessor;
import app.editor.Accessor;
import gui.dialog.BasePanel;
import gui.dialog.HandRaisePanel;
import gui.palette.PalettePane;
import render.ExpressionPainter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public class PageLayout extends JLayeredPane implements Toggleable, PropertyChangeListener
{
  
	public ScrollableView  mainPage;
	private FocusManager         focusManager;
	private ExpressionPainter translator;
	public Accessor controller;
	public  NavigationPanel toolbar;
	
	public  ContentPanel     sidePanel;
 
	public  HandRaisePanel  canvas;
	 
	public  JScrollPane scrollPane;
 
	public  JSplitPane     splitPane;
	
	public  JPanel     westPanel;

	  
	public  int dividerLocation = 0;
		
	public PageLayout(FocusManager fm, Accessor controller, ExpressionPainter translator,int w, int h )
	{    
		this.controller  = controller;
		this.focusManager = fm;
		
		setSize( w, h );

		this.translator = translator;

		// initLayout must come before setFocusManager and addChildComponents, which both read
		// mainPage and toolbar.
		initLayout(translator,w,h );  
		 
		setFocusManager( fm );
 
	 	mainPage.getCanvas().setName("edxPanelActif");

		 addChildComponents();
		 
		 mainPage.getCanvas().setVisible(true);
		 
		 new CommandProcessor( mainPage.getCanvas().currentDocument, "affiche", "", "", 0, 0).process();
		 
		 this.translator =translator;  
			
	}
	
	public  void setFocusManager(FocusManager fm)
	{  focusManager = fm;
	   mainPage.getCanvas().setFocusHandler( focusManager );
	   focusManager.addPage( mainPage.getCanvas() );
	}
 
	 
	private void initLayout(ExpressionPainter translator, int w, int h)
	{  mainPage    = createMainPage(translator, w,h); 
	   toolbar     = createToolbar();
	   sidePanel   = createSidePanel();
	   
	   scrollPane = new JScrollPane();
	   
	   canvas  =  new HandRaisePanel(controller, scrollPane) ;
	   
	   scrollPane.setViewportView( canvas );
	   scrollPane.setColumnHeaderView( canvas.panel );
	  
	   // Derived from the height given to setSize; for example, h 600 gives 600/3 + 60 = 260.
	   // onPageChanged uses this value later.
	   dividerLocation = this.getHeight()/3+60;
	  
	   sidePanel.setVisible(false);
	   
	   setLayout( new BorderLayout() );
	   
	    splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,mainPage, sidePanel);

	    splitPane.addPropertyChangeListener(this);
	 
	    // The divider stays hidden at size 0 until onPageChanged opens the lower panel and sets it
	    // to 5.
	    splitPane.setDividerSize(0); 
	    
	    splitPane.setOpaque(false);
	    
		westPanel = null;
		
		if( AppState.isChat() )
		{
			 westPanel = new JPanel(); 
			 westPanel.setLayout(new BorderLayout());
			 westPanel.add(scrollPane, BorderLayout.WEST);
			// The west scroll pane asks for 200 pixels of width, and horizontal scrolling is
			// turned off.
			scrollPane.setPreferredSize( new Dimension(200, westPanel.getHeight()));
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	  		westPanel.add(splitPane,   BorderLayout.CENTER);
	 	 
	   		westPanel.setOpaque(false);
	   		
	   	scrollPane.setVisible(false);
		}
	   	
		
		add( toolbar, BorderLayout.NORTH);
		
		if( AppState.isChat() )	
			add( westPanel, BorderLayout.CENTER);
		else
		add( splitPane, BorderLayout.CENTER);
		
		mainPage.setPalette(toolbar.getPalette());
 
		mainPage.setData(toolbar);
		
		// The main canvas is recorded as the FocusManager's lastPage.
		focusManager.lastPage = mainPage.getCanvas();
		
		// setColorScheme calls createToolbar and getPalette, so the toolbar and its palette must
		// already exist here.
		setColorScheme(new Color(0,102,102));
		 
	}

	private ContentPanel createSidePanel()
	{  if( sidePanel == null )
		{  sidePanel=new ContentPanel(controller,focusManager,getMainPage(),translator, toolbar.getPalette());
			
		   sidePanel.setSize( 400, 120 );
		}
		return( sidePanel );
	}
		

	private ScrollableView createMainPage(ExpressionPainter translator, int w,int h)
	{  if( mainPage == null )
	   {  mainPage = new ScrollableView(controller,focusManager, translator, w, h, "principal");
	   }
	   return( mainPage );
	}

	 
	private void addChildComponents()
	{
		// Only direct toolbar children that are BasePanel receive the main canvas.
		for( int i=0; i<toolbar.getComponentCount(); i++) 
		{   Component pc = toolbar.getComponent(i);
			if( pc instanceof BasePanel )
				( ((BasePanel)pc) ).setCanvas( mainPage.getCanvas()); 
		}
		 
	}

	public DocumentPanel getMainPage()
	{  return( mainPage.getCanvas() );
	}
	
	private  NavigationPanel createToolbar()
	{  if( toolbar == null )
	   {
		  toolbar = new NavigationPanel( focusManager, mainPage.getCanvas(), translator );
	       toolbar.setMinimumSize(new Dimension(700,500));
	   }
	   return( toolbar );
	}

	
 

	//////////////// implémente interface toggleable ///////////
	@Override
	public void setToggled(boolean visible)
	{  for( int i=0; i<getComponentCount(); i++)
	   {  Component pc = getComponent(i);
	      if( pc instanceof Toggleable )
	        ((Toggleable)pc).setToggled( visible );
	   }
	}

	//////////////// propage l'activation aux composants enfants ///////////
	public void setChildrenActive(boolean active)
	{  for( int i=0; i<getComponentCount(); i++)
	   {  Component pc = getComponent(i);
	      if( pc instanceof ActivatableComponent )
	        ((ActivatableComponent)pc).setActive(active);
	   }  
	}

	//////////////// force recalcul de la position et taille du panneau d'outils ////////////////
	public void refresh()
	{  if( toolbar != null )
	   {  toolbar.resetLayout();
	   }
	}

	public void setToolbarVisible(boolean visible)
	{  if( toolbar != null )
	   {   toolbar.setLayoutVisible( visible );
	   }
	}

	public PalettePane getPalette()
	{ return( toolbar.getPalette() );
	}


	/**
	 * These one-line methods forward under other names: setColorScheme(boolean) sets child
	 * activation, setSaveIcon toggles children, setActive shows or hides the toolbar layout,
	 * setInactive refreshes the toolbar and showPanel runs onPageChanged.
	 */
	public void setColor(Color background) { setColorScheme(background); }

	public void setColorScheme(boolean active) { setChildrenActive(active); }

	public void setSaveIcon(boolean visible) { setToggled(visible); }

	public void setActive(boolean visible) { setToolbarVisible(visible); }

	public void setInactive() { refresh(); }

	public void showPanel(DocumentPanel newMainPage) { onPageChanged(newMainPage); }

	public void setColorScheme(Color background)
	{
	  	this.setBackground(background);
	   	 createToolbar().setBackground(background);
	   	 getPalette().setPaletteBackground(background);
	}
 
	@Override
	public void paintComponent(Graphics g)
	{  super.paintComponent( g );
	  
	   Graphics2D g2 = (Graphics2D)g;

	   Rectangle r = new Rectangle( getSize() );
	   // The gradient runs down from white at the top to the background colour at half height;
	   // below that, the non-cyclic GradientPaint fills with the background colour alone.
	   g2.setPaint( new GradientPaint( r.x,r.y,Color.WHITE,r.x,r.y+getHeight()/2,getBackground() ));
	   g2.fillRect( 0,0, r.width, r.height );
	}
	 
	
	public void onPageChanged(DocumentPanel newMainPage)
	{          
		// A depth-10 page opens the lower panel only if it is not yet visible; updatePage decides
		// the panel's own visibility, then the divider moves to dividerLocation and becomes 5
		// pixels wide.
		if(newMainPage.currentDocument.depth == 10&&!sidePanel.isVisible())
		{
			sidePanel.updatePage(newMainPage);
			
			splitPane.setDividerLocation(dividerLocation);
			
			splitPane.setDividerSize(5);
			
		}
		else if(newMainPage.currentDocument.depth!=10&&sidePanel.isVisible())
		{
					// Leaving depth 10 while the panel is visible asks the chat view to stop; the
					// panel is not hidden directly here.
					sidePanel.view.pressStop();
		}
	}
	
	 
	
 	@Override
    public void propertyChange(PropertyChangeEvent proriete)
    {  
		JSplitPane split = (JSplitPane) proriete.getSource();
		 
			// Only lastDividerLocation changes are handled: the new value becomes the main page's
			// preferred height, and its width is kept.
			if (proriete.getPropertyName().equals("lastDividerLocation"))
			{   
				int val = ((Integer) proriete.getNewValue()).intValue();
				mainPage.setPreferredSize(new Dimension(mainPage.getWidth(), val));
			} 
    }
}
