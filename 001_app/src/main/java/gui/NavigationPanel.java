/*
 * Toolbar panel with a null layout that stacks, by absolute bounds, a tab bar at the top, an
 * address label, the palette, a hidden search panel and a side status panel. Each is built lazily
 * and only once from initLayout. The current document of the page given to the constructor decides
 * what shows: the tab bar only for the "document" kind, the side panel by depth and annotation,
 * and the label border for the "explorateur" kind. Sizes come from LayoutMetrics and the
 * controller's rowHeights, and address entry goes through AppState.downloadPath and
 * AppState.pendingBody.
 */
package gui;

import app2.AppState;
import app2.Messages;
import app.editor.CommandProcessor;
import app.editor.Accessor;
import gui.dialog.LiveStatusPanel;
import gui.dialog.SearchReplacePanel;
import gui.dialog.TabBar;
import gui.palette.PaletteHolder;
import gui.palette.PalettePane;
import gui.palette.TranslatedLabel;
import render.ExpressionPainter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/*
 * barre d'outils: palette, barre d'adresse, onglets de documents et panneau latéral
 */
public class NavigationPanel extends JPanel implements ActivatableComponent,Toggleable, PaletteHolder
{
  private PalettePane         palette;
 
  private FocusManager          focusManager;
 
  private DocumentPanel  page;
 
  private SearchReplacePanel navigation =  null;
  
  private ExpressionPainter  translator;
  
  private  Accessor        controller;
  
  private  TranslatedLabel    addressLabel = null;
  
  public TabBar DocumentBar =null;
  
  public LiveStatusPanel sidePanel=null;
  
  public NavigationPanel(FocusManager fm, DocumentPanel controler, ExpressionPainter  translator)
  {
	  focusManager = fm;
	  page       = controler;
	  this.translator = translator;
	  this.controller  = fm.getController();
     
      initLayout();
      
      setOpaque( false );
      
      
  }

  private void initLayout()
  { setLayout(null );

	  Dimension dimension= LayoutMetrics.getWindowDimension();
	  
	  setMinimumSize(dimension);
    setSize( dimension );
    setPreferredSize(dimension);
    
    // The height passed here is the one the size calls above just set from the window dimension,
    // so those calls must come first.
    setBounds(0,0,page.getWidth(),getHeight());
    
    // createPalette must run before createNavigation and getSidePanelView, because both read the
    // palette field; the side panel takes its height from it.
    add( createPalette() ); 
   
   add( createAddressLabel());
    
    add( createNavigation() );
    add( getDocumentBar());
    
	add(getSidePanelView(page));
  }

  private PalettePane createPalette()
  {  if( palette == null )
     {  palette = new PalettePane( focusManager );
        palette.setMinimumSize( new Dimension(LayoutMetrics.getMainWidth(),LayoutMetrics.getSideWidth()));

        palette.setPreferredSize( new Dimension(LayoutMetrics.getMainWidth(), LayoutMetrics.getSideWidth()));
        // The palette starts at y 55, below the 34-pixel tab bar at y 0 and the 20-pixel address
        // label at y 36.
        palette.setBounds(0, 55, LayoutMetrics.getMainWidth()+100,LayoutMetrics.getSideWidth());
        
         palette.setBackground(Color.red);
     }
         
     return( palette );
  }

  private JLabel createAddressLabel()
  {  if( addressLabel == null )
     {  addressLabel = new TranslatedLabel("");
        addressLabel.setHorizontalAlignment( SwingConstants.LEFT );
        addressLabel.setBounds( 0, 36, LayoutMetrics.getMainWidth()+40, 20 );
             
        addressLabel.setBackground(Color.white);
        addressLabel.setBorder(BorderFactory.createLineBorder(Color.black,1));
        addressLabel.setOpaque( true );
     }
     return( addressLabel );
  }

  public SearchReplacePanel createNavigation()
  {  if( navigation == null )
     { navigation = new SearchReplacePanel( this, focusManager, 
    		   page, 
    		  translator, palette  );
       navigation.setVisible(false);
     }
     return( navigation );
  }

  //////////////// implémente interface toggleable ///////////
  @Override
  public void setToggled(boolean visible)
  {  
	  // The argument is ignored; toggling only revalidates the layout.
	  validate();
  }
  
  //////////////// implémente activatableComponent ///////////
  @Override
  public void setActive(boolean active)
  {  for( int i=0; i<getComponentCount(); i++)
     {  Component pc = getComponent(i);
        // Only direct children that implement ActivatableComponent receive the flag.
        if( pc instanceof ActivatableComponent )
          ((ActivatableComponent)pc).setActive(active);
     }  
  }
    
  @Override
  public PalettePane getPalette()
  {  return( palette );
  }
 
  public void navigateToAddress()
  {  	if (AppState.allowPrint) return;
	  
		String adresse  = addressLabel.getText().trim();
	
		if (!adresse.equals(""))
			if (adresse.endsWith("*"))
				adresse = adresse.substring(0, adresse.length()-1).trim();
		
		if (!adresse.startsWith("http://"))
			adresse ="http://";
		
		
		// pendingBody is preset to a sentinel before the dialog; if it still holds that sentinel
		// afterwards, the entry counts as cancelled and nothing is loaded.
		AppState.pendingBody="annuler_escape";
		      
		controller.replaceItem(Messages.translate("titre_saisie_adresse"), 
				Messages.translate("soustitre_saisie_adresse"),  
		 adresse, 
		 "barre_adresse");
		 
		if (!AppState.pendingBody.equals("annuler_escape")) 
		{
			setAddress(AppState.pendingBody.trim());
			
			// setAddress has already stored the URL in AppState.downloadPath, which this
			// "chargerweb" command reads, so the two calls must stay in this order.
			CommandProcessor c = new CommandProcessor(page.currentDocument, "chargerweb", AppState.downloadPath, "", 0,0, true);
			
			// The action runs on the page only when process() reports success.
			if (c.process())
				page.runAction(c);
		}
  }
  
  /**
   * Pages of the "explorateur" kind get a bordered, opaque label; every other kind shows it as
   * plain text without border or background.
   */
  private void updateLabelStyle()
  {  if( page.currentDocument.kind.equals("explorateur") )
     {  addressLabel.setBorder( BorderFactory.createLineBorder( Color.black,1 ));
        addressLabel.setOpaque( true );
     }
     else
     { addressLabel.setBorder( null );
       addressLabel.setOpaque( false );
     }
  }

  /**
   * Hides the palette and shrinks the panel to the toolbar dimension; does nothing until the
   * palette has been built.
   */
  public void resetLayout()
  {  if( palette != null )
     {  palette.setVisible(false);

        Dimension dimension = LayoutMetrics.getToolbarDimension();

        setMinimumSize( dimension );

        setSize(dimension);
        
        setPreferredSize(dimension);

        updateLabelStyle();
     }
  }

  public void setLayoutVisible( boolean visible )
  {  if( palette != null )
     {  palette.setVisible(visible);

        Dimension dimension = LayoutMetrics.getWindowDimension();

        setMinimumSize( dimension );

        setSize(dimension);
        setPreferredSize(dimension);
        
       
        // The bounds width is 230 pixels (180 + 50) wider than the window dimension; for example,
        // a width of 800 gives bounds 1030 pixels wide.
        setBounds(0,0,(int)dimension.getWidth()+180+50,getHeight());

        updateLabelStyle();
     }
  }

  public void  setAddress(String url)
  {
	AppState.downloadPath=url;
    // The label shows the URL after a leading space; getAddress trims it away, while downloadPath
    // keeps the URL as given.
    addressLabel.setText(" "+url);
  }

  public String getAddress()
  {  return( addressLabel.getText().trim() );
  }

  public void setCaption(String url) { setAddress(url); }

  public String getCaption() { return getAddress(); }

  public PalettePane getPageView() { return getPalette(); }

  public PalettePane getPalettePane() { return getPalette(); }

  public void refreshDisplay() { updateDocumentBar(); }

  public void updateButtons() { resizeDocumentBar(); }

  // Before a page shows anew (another document, a refresh, a live start), the address label takes
  // the look of that page's kind. Asking for an address (navigateToAddress) is not meant here.
  public void clearStatus() { updateLabelStyle(); }

  public void bindPanel(DocumentPanel p) { updateSidePanel(p); }
 
  
  /**
   * Built once with the panel's width at creation time and a height of 34; its width later follows
   * rowHeights()[0] in updateDocumentBar and resizeDocumentBar.
   */
  public TabBar getDocumentBar()
  {	if( DocumentBar == null)
  	{
	  DocumentBar = new TabBar(controller,page);  
      DocumentBar.setBounds (0,0, getWidth(),34 );
      DocumentBar.setVisible(true);
      DocumentBar.setOpaque(false);
  	}
  	
  	return DocumentBar;
  } 

  
  public LiveStatusPanel getSidePanelView(DocumentPanel p)
  {	if( sidePanel == null)
  	{
	  sidePanel = new LiveStatusPanel(controller);
      // The height comes from the palette minus 2, so the palette must exist first. The panel is
      // 160 wide, starts hidden and sits at the palette's y of 55.
      sidePanel.setBounds (0,55, 160, palette.getHeight()-2);
      sidePanel.setVisible(false);
  	}
  	
  	return sidePanel;
  } 
  
  
  public void updateDocumentBar()
  {
	// Only "document" pages show the tab bar. Both the bar and this panel take their width from
	// the first entry of controller.rowHeights(), and the tabs are rebuilt on every call.
	boolean rc = page.currentDocument.kind.equals("document");
	
     if( rc )
     {
    	 int w = controller.rowHeights()[0];
    	 
    	 DocumentBar.setSize(w,DocumentBar.getHeight());
         setSize(w,this.getHeight());
         
         DocumentBar.rebuildTabs();
         
         DocumentBar.setVisible(rc);
     }
     else
     {
    	 DocumentBar.setVisible(false);
     }
  }

  public void resizeDocumentBar()
  {   
	  int w = controller.rowHeights()[0];
 
	  DocumentBar.setSize(w, DocumentBar.getHeight());
	  
	  setSize(w,getHeight());	
  }
  
  public void updateSidePanel(DocumentPanel p)
  {	
	  // Returns without change when files are not supported or the side panel was never built.
	  if(!AppState.supportsFiles())return;
	  	
	  if (sidePanel==null) return;
	   
	  // The side panel is wanted for documents with depth above zero and no annotation.
	  boolean showPanel=p.currentDocument.depth>0&&!p.currentDocument.hasAnnotation;
	  
	  boolean visible = sidePanel.isVisible();
		  
	  // useDefaults is true when the visibility already matches what is wanted, and in that case
	  // the panel is left as it is.
	  AppState.useDefaults = (showPanel == visible);
	 
	 if (!AppState.useDefaults)
	 {
		 sidePanel.setVisible( showPanel); 
	 }
	
	 if (showPanel)
     {
			 if (!visible)
			 {
			 	// On first showing, the palette shifts right by the side panel's width (160) so
			 	// the two do not overlap.
			 	palette.offsetX = sidePanel.getWidth();
			 	
			 	palette.setBounds(palette.offsetX,palette.getY(),palette.getWidth(),palette.getHeight());
			 }
			
         String val; 
         
		if(p.currentDocument.hint.trim().equals("")) 
		{   
          // With a blank hint the label comes from the document: maxValue of -2 or less gives
          // "pause", maxValue 1 gives "read" when unlocked, "write" when locked with an "ESP"
          // change, and otherwise an empty label; minValue below 4 gives an empty label.
          if (p.currentDocument.maxValue<=-2)
          {
          	val="pause";
          }else if(p.currentDocument.maxValue==1)
          {
        if(!p.currentDocument.locked)
          val="read";                                  
        else if(p.currentDocument.hasChanged("ESP"))
              val="write";                                   
        else 
          val="";
          }
          else if (p.currentDocument.minValue<4)
          {
        	  val="";
          }else
	 		{      
				// k is maxValue - 1 and is shown as a number when maxValue is minValue + 1, when k
				// is a multiple of 5 or when k is below 3; otherwise it shows "idem". For example,
				// minValue 4 and maxValue 11 give k 10, shown as "10", while maxValue 9 gives k 8
				// and "idem".
				int k=p.currentDocument.maxValue-1;
				
				val=((p.currentDocument.maxValue==p.currentDocument.minValue+1)||(k%5==0)||(k<3))?k+"":"idem";
	  		}
	  		
		}
		else
		{   val=p.currentDocument.hint;
		    // When a hint is present, the hint is shown and maxValue is capped at 3 in the
		    // document itself.
		    if (p.currentDocument.maxValue>3)
		    	p.currentDocument.maxValue= 3;
		}
	      
		int r = sidePanel.refresh(p.currentDocument,val);
		
		// The palette stays visible only when the side panel's refresh returns 2.
		palette.setVisible(r==2);
      } 
     else
     { 
    	 // The offset is cleared and the selected tab refreshed only when the side panel had been
    	 // visible; the palette is shown again in every case.
    	 if(visible)
    	 {
    	 palette.offsetX = 0;
    	 
    	 palette.refreshSelectedTab();
    	 }
    	 
       palette.setVisible(true);
     }
  }
}
