/*
 * Tracks which DocumentPanel holds keyboard focus, acting as the FocusListener of the pages.
 * focusLost records the leaving panel in the static lastFocused and disables its document. The
 * next focusGained on a different panel first commits that earlier panel's edit and turns any
 * pending selection into a span, then makes the new panel active and enables it. It also keeps the
 * selector panel, search panel and controller so that other components can reach them.
 */
package gui;

import app.editor.EditorCell;
import app.editor.Accessor;
import app.format.CellLookup;
import app.format.ConsList;
import app.format.MathElement;
import app.format.StringUtil;
import app.format.TagKeys;
import gui.dialog.ItemSelectorPanel;
import gui.dialog.SearchReplacePanel;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;

/*
 * définit le gestionnaire de focalisation afin de contrôler la 
 * page courante active
 */
 
public class FocusManager implements FocusListener 
{
	//identification page ayant le focus
	
	private ArrayList     listeners;
	private Accessor       controller;
	private ItemSelectorPanel          panelView; 
	private SearchReplacePanel navigation;

	public DocumentPanel activePage;
	
	public DocumentPanel lastPage;
	 
  	public static DocumentPanel lastFocused = null;
  	
	public FocusManager(Accessor controller)
	{   this.controller = controller;
		
		listeners = new ArrayList();
		
	}
	
	public void addPage(DocumentPanel page) 
	{ 
		listeners.add( page );
	}

	public void setPanelVisible(boolean visible)
	{ if( panelView != null )
		panelView.setVisible(visible);
	  else StringUtil.log("PCV est null");  
	}

	public void setPanelView( ItemSelectorPanel panelView )
	{ this.panelView = panelView;
	}
		
	public void setNavigation( SearchReplacePanel navigation )
	{ this.navigation = navigation;
	}

	public  SearchReplacePanel getNavigation()
	{  return( navigation );
	}
	
	public Accessor getController()
	{ return( controller );
	}
	
	public void focusPage( DocumentPanel page )
	{ 
	  page.requestFocus();
		 
	}

	//////////////// récupère la page active en cours d'edition ////////////////
	public DocumentPanel getActivePage()
	{  return( activePage );
	}

	public DocumentPanel currentPanel() { return getActivePage(); }

	public void focusPanel(DocumentPanel page) { focusPage(page); }

	@Override
	public void focusGained(FocusEvent fe) {

		if (fe.getSource() instanceof DocumentPanel)
		{
			DocumentPanel p = (DocumentPanel) fe.getSource();

			// lastFocused is static and set only in focusLost, so it stays null until some page
			// has lost focus once; focus coming back to the same panel skips the commit.
			if (lastFocused != null)
			{
				if (p != lastFocused)
				{
					lastFocused.commitEdit();
					lastFocused.repaint();

					EditorCell cell = lastFocused.currentDocument;

 					MathElement sel = cell.selection;

					// The head of the selection pair picks the direction: tagExpression spans
					// leftwards from the index, any other head spans rightwards. The selection is
					// then reset to tagRien so the next focus change does not apply it again.
					if (sel != TagKeys.tagRien)
					{
						MathElement symb = ConsList.car(sel);
						MathElement index = ConsList.cdr(sel);

						if (symb == TagKeys.tagExpression)
							cell.spanValue = CellLookup.spanLeft(cell.currentValue, index, "gauche");
						else
							cell.spanValue = CellLookup.spanRight(cell.currentValue, index);

						cell.selection = TagKeys.tagRien;
					}
				}
			}

			activePage = p;

			//page active, elle doit être forcément activée.
			activePage.currentDocument.enabled = true;
			p.updateCursor();
			p.repaint();

		}
	}

	//////////////// gestion perte de focus ////////////////
	@Override
	public void focusLost(FocusEvent fe)
	{  
	 
		// Only DocumentPanel sources are handled; a focus loss from any other component is only
		// logged.
		if( fe.getSource() instanceof DocumentPanel )
		{ Object o = fe.getSource();
		  lastFocused =(DocumentPanel) o;
		  
		  ( (DocumentPanel)o ).currentDocument.enabled = false;
		  ( (DocumentPanel)o ).updateCursor();
		  ( (DocumentPanel)o ).repaint();
		}
		else
		{
			StringUtil.log("probleme gestion focus");
		}
	}
	
}
