package gui;

import app.editor.ChatSortState;
import app.editor.Accessor;
import app.editor.HomeScreen;

import app.format.ConsList;
import app.format.LayoutBox;
import app.format.MathAtom;
import app.format.MathElement;
import app.format.StyleUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class DocumentPanel extends JPanel implements KeyListener, MouseListener, MouseMotionListener, PopupMenuListener 
{
	private BufferedImage image ;
	public Graphics2D g2 ;
	
	public FocusManager focusHandler ;
	public ViewHost cursorManager ;
	
	public app.editor.EditorCell currentDocument ;
	public app.editor.EditorCell[] documents ;
	
	private static boolean dansControle=false ;
	private static boolean controle_utiliseAvecAutreTouche=false ;
	
	public String name ;
	public boolean bufferStale = false ;
	public Accessor frame ;
	private void highlightRange(int side,int x0, int y0, int x1, int y1, MathElement tag)
	{			
		if (tag == app.format.TagKeys.tagExpression)
		{
			if (side==1)
			{
				setHighlight(side, x0, y0, x1, y1, app.format.TagKeys.tagBleu, app.format.TagKeys.tagJaune, app.format.TagKeys.tagExpression);
			}
			else
			{
				setHighlight(side, x0, y0, x1, y1, app.format.TagKeys.tagBleu, app.format.TagKeys.tagCyan, app.format.TagKeys.tagExpression);
			}
		}
		else
		{
			if (tag == app.format.TagKeys.tagOperateur)
			{			
				if (side==1)
				{
					setHighlight(side, x0, y0, x1, y1, app.format.TagKeys.tagRouge, null, app.format.TagKeys.tagOperateur);	
				}
				else
				{
					setHighlight(side, x0, y0, x1, y1, app.format.TagKeys.tagRouge, app.format.TagKeys.tagCyan, app.format.TagKeys.tagOperateur);					
				}
			}
			else
			{
				if (tag == app.format.TagKeys.tagInstanceOperateur)
				{	
					if (currentDocument.selectionActive)
					{
						setHighlight(side, x0, y0, x1, y1, app.format.TagKeys.tagRouge, app.format.TagKeys.tagMagenta, app.format.TagKeys.tagOperateur);
					}
					else
					{
						if (side==1)
						{
							setHighlight(side, x0, y0, x1, y1, app.format.TagKeys.tagRouge, null, app.format.TagKeys.tagOperateur);	
						}
						else
						{
							setHighlight(side, x0, y0, x1, y1, app.format.TagKeys.tagRouge, app.format.TagKeys.tagCyan, app.format.TagKeys.tagOperateur);													
						}
					}
				
				}
				else
				{
					if (tag == app.format.TagKeys.tagBouton)
					{	
						setHighlight(side, x0, y0, x1, y1, app.format.TagKeys.tagBleu, null, app.format.TagKeys.tagBouton);
					}
					else
					{
						if ((tag == app.format.TagKeys.tagArgument) && (app2.Settings.isSupported()))
						{	
							setHighlight(side, x0, y0, x1, y1, app.format.TagKeys.tagBleu, null, app.format.TagKeys.tagExpression);
						}
					}
				}
			}
		}
	}
	private void setHighlight(int side, int x0, int y0, int x1, int y1, MathElement defaultTag, MathElement tagSideEnabled, MathElement tagSideDisabled)
	{
		MathElement curBox = ConsList.appendNewList3(new ConsList(x0, y0, x1 - x0, y1 - y0), defaultTag, tagSideEnabled, tagSideDisabled);		
		if (side==1) 
		{ 
			currentDocument.lastRef = ConsList.appendNewItem(currentDocument.lastRef, curBox); 
		}
		else 
		{ 
			currentDocument.rowRef = ConsList.appendNewItem(currentDocument.rowRef, curBox); 
		}
	}

	public void drawSelection() 
	{
		drawSelectionTree(1, currentDocument.currentValue, currentDocument.selection, -currentDocument.offsetX, -currentDocument.offsetY);
	}

	public void drawSecondarySelection() 
	{
		drawSelectionTree(2, currentDocument.currentValue, currentDocument.extraRef, -currentDocument.offsetX, -currentDocument.offsetY);
	}

	public void drawSelectionTree(int side, MathElement bx, MathElement nums, int x, int y) 
	{
		if (ConsList.car(nums) == app.format.TagKeys.tagExpression) 
		{
			drawLines(side, bx, ConsList.cdr(nums), x, y);
		} 
		else 
		{
			if (ConsList.car(nums) == app.format.TagKeys.tagOperateur) 
			{
				drawBlock(side, bx, ConsList.cdr(nums), x, y);
			}
		}
	}

	private void drawBlock(int side, MathElement box, MathElement args, int x, int y) 
	{
		int nRef = ConsList.carInt(args);		
		int sc = 1 ;
		if (box instanceof LayoutBox) 
		{
			sc = 0 ;
		}
		
		if (ConsList.length(args) > 2) 
		{
			MathElement nthElt = ConsList.nthElement(box.getRight(), nRef);

			if (nthElt != null) 
			{
				int x1 = ConsList.carInt(nthElt);
				int y1 = ConsList.secondInt(nthElt);
				if (sc == 1) 
				{
					x1 = scaleValue(x1);
					y1 = scaleValue(y1);
				}
				drawBlock(side, ConsList.third(nthElt), ConsList.cdr(args), x + x1, y + y1);
			}
			
			return;
		}

		MathElement ref = box.getType();
		boolean hideOps = MathAtom.getOperatorArity(box) > 100;
		boolean speDoubleIntOp = MathAtom.isBoxOperator(ref);
		int nbOp = 0;
		MathElement ex = box.getLower();
		boolean op = true;

		if (ex == null) 
		{
			op = false;
			ex = box.getUpper();
		}

		clearHighlight(side);
		
		while (ex != null) 
		{
			MathElement args1 = ConsList.car(ex);
			MathElement type =  ConsList.third(args1);
			
			if ( (type != app.format.TagKeys.tagBoutonLien) && (type != app.format.TagKeys.tagBoutonUnaire) )
			{			
				int iLeft = ConsList.carInt(args1) - 1;
				int iLine = ConsList.secondInt(args1);
				MathElement iRef = ConsList.nthElement(args1, 3);
				int iWidth = ConsList.carInt(iRef) + 2;
				int iHeight = ConsList.secondInt(iRef) + 1;
				int iDepth = ConsList.thirdInt(iRef) + 1;
				
				int iRight = iLeft + iWidth - 1;
				if (sc == 1) 
				{					
					iLeft = scaleValue(iLeft);
					iRight = scaleValue(iRight);
				}
				
				int iR1 = iLine - iHeight;
				int iR2 = iLine + iDepth;
				if (sc == 1) 
				{					
					iR1 = scaleValue(iR1);
					iR2 = scaleValue(iR2);
				}
				
				if (op) 
				{
					if (nbOp == nRef)
					{		    				
						highlightRange(side, x + iLeft, y + iR1, x + iRight, y + iR2, app.format.TagKeys.tagBouton);
					}
				} 
				else 
				{
					highlightRange(side, x + iLeft, y + iR1, x + iRight, y + iR2, (hideOps && (nbOp != nRef) && 
							(!speDoubleIntOp)) ? app.format.TagKeys.tagOperateur : app.format.TagKeys.tagInstanceOperateur);
				}
			}
			
			ex = ConsList.cdr(ex);
			nbOp++;
		}
		
		if (speDoubleIntOp || op) 
		{
			return;
		}
		
		MathElement lst = box.getRight();
		while (lst != null) 
		{
			MathElement arg = ConsList.car(lst);
			if (arg != null) 
			{
				int x1 = ConsList.carInt(arg);
				int y1 = ConsList.secondInt(arg);
				MathElement box1 = ConsList.third(arg);
				int iLeft = x1 + box1.getWidth();
				if (sc == 1) 
				{					
					x1 = scaleValue(x1);
					iLeft = scaleValue(iLeft);
				}
				
				int iR1 = y1 - box1.getAscent();
				int iR2 = y1 + box1.getDescent();
				if (sc == 1) 
				{					
					iR1 = scaleValue(iR1);
					iR2 = scaleValue(iR2);
				}
				
				if (!MathAtom.isEmptyOrMissing(box1)) 
				{
					highlightRange(side, x + x1, y + iR1, x + iLeft - 1, y + iR2, app.format.TagKeys.tagArgument);
				}
			}
			
			lst = ConsList.cdr(lst);
		}
		
	}
	
	private void clearHighlight(int side)
	{
		if (side == 1)  
		{ 
			currentDocument.lastRef = null;
			currentDocument.underlineFlag = false ;
		} 
		else 
		{ 
			if (side == 2) 
			{ 
				currentDocument.rowRef = null; 
			} 
		}
	}

	private void drawLines(int side, MathElement box, MathElement args, int x, int y) 
	{
		int sc = 1;
		if (box instanceof LayoutBox) 
		{
			sc = 0;
		}
		
		int sizeRef = currentDocument.size ;
		if (args == null) 
		{
			clearHighlight(side);		
			highlightRange(side, x, y - box.getAscentAt(sizeRef), x + box.getWidthAt(sizeRef), 
										y + box.getDescentAt(sizeRef), app.format.TagKeys.tagExpression);
			return;
		}
				
		MathElement args1 = ConsList.car(args);
		if (args1 instanceof ConsList) 
		{
			clearHighlight(side);			
			// pas de drawBlock
			int xBlk = 0;
			int yBlk0 = 1000000;
			int xEnd = 0;
			int yBlk1 = -1000000;
			int xLast = 0;
			int nRef0 = -2;
			boolean first = false;
			
			MathElement ideBloc = ConsList.cdr(args1);
			if ((ConsList.car(ideBloc) == app.format.TagKeys.tagOperateur) && (box.getType() == app.format.TagKeys.tagMoins)) 
			{
				MathElement arg1 = box.getUpper();
				MathElement arg = ConsList.car(arg1);
				int xMoins = ConsList.carInt(arg);
				int yMoins = ConsList.secondInt(arg);
				if (sc == 1) 
				{
					xMoins = scaleValue(xMoins);
					yMoins = scaleValue(yMoins);
				}
				
				MathElement box2 = ConsList.nthElement(arg, 3);
				int yMoins0 = y + ((sc == 1) ? yMoins - scaleValue(ConsList.secondInt(box2)) : scaleValue(yMoins - ConsList.secondInt(box2)));
				int yMoins1 = y + ((sc == 1) ? yMoins + scaleValue(ConsList.thirdInt(box2)) : scaleValue(yMoins + ConsList.thirdInt(box2)));
				int xMoins1 = x + ((sc == 1) ? xMoins + scaleValue(ConsList.carInt(box2)) : scaleValue(xMoins + ConsList.carInt(box2)));
				
				xBlk = x;
				yBlk0 = yMoins0;
				yBlk1 = yMoins1;
				xEnd = xMoins1;
				
				MathElement lst = box.getRight();
				arg = ConsList.nthElement(lst, 0);
				if (arg != null) 
				{
					x += scaleValue(ConsList.carInt(arg));
					y += scaleValue(ConsList.secondInt(arg));
					box = MathAtom.firstChild(box);
					ideBloc = ConsList.cdr(ConsList.car(ConsList.cdr(ideBloc)));
					if (ConsList.car(ideBloc) instanceof ConsList) 
					{
						ideBloc = ConsList.cdr(ConsList.car(ideBloc));
					}
					
					nRef0 = -1;
					first = true;
				}
			}
			
			boolean boolPara = (box.getType() == app.format.TagKeys.tagParagraphe);
			while (ideBloc != null) 
			{
				int nRef = ConsList.carInt(ideBloc);
				MathElement lst = box.getRight();
				MathElement refBlk = ConsList.nthElement(lst, nRef);
				if (refBlk != null) 
				{
					int xRef = ConsList.carInt(refBlk);
					int yRef = ConsList.secondInt(refBlk);
					MathElement ref1 = ConsList.third(refBlk);
					if (sc == 1) 
					{
						xRef = scaleValue(xRef);
						yRef = scaleValue(yRef);						
					}
					
					int x1 = x + xRef;
					if (!first) 
					{
						xBlk = x1;
					} 
					else 
					{
						if (nRef != nRef0 + 1) 
						{
							highlightRange(side, xBlk, yBlk0, xEnd, yBlk1, app.format.TagKeys.tagExpression);
							xBlk = x1;
						} 
						else 
						{
							if (boolPara && (x1 <= xLast)) 
							{
								int hauteur = y + yRef - ref1.getAscentAt(sizeRef);
								highlightRange(side, xBlk, yBlk0, xEnd, hauteur, app.format.TagKeys.tagExpression);
								xBlk = x1;								
								yBlk0 = 1000000;
								yBlk1 = -1000000;								
							}
						}						
					}
					
					xLast = x1;
					int yBlk00 = y + yRef - ref1.getAscentAt(sizeRef);
					int yBlk11 = y + yRef + ref1.getDescentAt(sizeRef);
					yBlk0 = Math.min(yBlk0, yBlk00);
					yBlk1 = Math.max(yBlk1, yBlk11);
					xEnd = x + xRef + ref1.getWidthAt(sizeRef);
					nRef0 = nRef;
					first = true;
				}
				ideBloc = ConsList.cdr(ideBloc);
			}
			if (first) 
			{
				highlightRange(side, xBlk, yBlk0, xEnd, yBlk1, app.format.TagKeys.tagExpression);
			}

			return;
		}
		
		int nRef = MathElement.getKind(args1);		
		MathElement box2 = ConsList.nthElement(box.getRight(), nRef);

		if (box2 != null) 
		{
			int x1 = ConsList.carInt(box2);
			int y1 = ConsList.secondInt(box2);
			if (sc == 1) 
			{
				x1 = scaleValue(x1);
				y1 = scaleValue(y1);
			}
			drawLines(side, ConsList.third(box2), ConsList.cdr(args), x + x1, y + y1);
		}

	}

	public app.editor.EditorCell createDocument(boolean forceNew) 
	{
		if (this.currentDocument != null) 
		{
			if ((!app2.AppState.isWriter()) || (countDocuments() == 0)
					|| (currentDocument.depth != 0) || (!LayoutBox.isBlank(currentDocument.currentValue))
					|| (!(currentDocument.text.equals(""))) || (forceNew) )
			{
				if (documents[app2.AppState.columnCount - 1] != null) 
				{
					rules.MessageDialogs.showMessage(app2.Messages.translate("fermer_doc_avant") 
							+ "\n" + app2.Messages.translate("maxi_doc_atteint"));
					return null;
				}
				
				for (int i = app2.AppState.columnCount - 2; i >= 0; i--) 
				{
					documents[i + 1] = documents[i];
				}
			}
			else
			{
				return currentDocument ;
			}
		}

		this.currentDocument = new app.editor.EditorCell(getWidth(), getHeight(), frame, name, "document");
		if (app2.AppState.isChat()) 
		{
			this.currentDocument.parentCell = new app.editor.EditorCell(frame.columnWidths()[0], frame.columnWidths()[1], frame, "chat", "document");
			this.currentDocument.parentCell.enabled = false ;
		}
		
		documents[0] = this.currentDocument;
		return documents[0];
	}

	public app.editor.EditorCell closeDocument() 
	{
		for (int i = 0; i < app2.AppState.columnCount - 1; i++) 
		{
			documents[i] = documents[i + 1];
		}
		
		documents[app2.AppState.columnCount - 1] = null;
		currentDocument = documents[0];
		
		return currentDocument ;
	}

	public app.editor.EditorCell closeDocuments() 
	{
		if (!app2.AppState.isChat())
		{
			return currentDocument;
		}
		
		int nb = 0;

		boolean ensTrouve = currentDocument.kind.equals("accueil");
		for (int i = app2.AppState.columnCount - 1; i >= 0; i--) 
		{
			app.editor.EditorCell doc = documents[i];
			if ((doc == null) || (!(doc.kind.equals("document"))) || (doc.cursorCode.equals("")))
			{
				continue;
			}
			
			MathElement e = app.format.IntTerm.valeur(app.format.StringUtil.cut(doc.cursorCode, 0, -1));
			boolean b = true;

			if (doc.cursorStyle.equals("D")) 
			{
				b = ConsList.anyMatches(app2.AppState.bookTree, app.format.TagKeys.tagId, e);
			} 
			else 
			{
				if (doc.cursorStyle.equals("C")) 
				{
					b = ConsList.anyMatches(app2.AppState.answerTree, app.format.TagKeys.tagId, e);
				}
			}
			
			if (!b) 
			{
				nb++;
				currentDocument = moveToFront(i);
				currentDocument = closeDocument();
			}
		}
		
		if (nb == 0) 
		{
			return currentDocument;
		}
		
		if (documents[0] != null) 
		{
			currentDocument = documents[0];
		} 
		else 
		{
			if (app2.AppState.isChat()) 
			{
				ensTrouve = true;
			} 
			else 
			{
				app.editor.CommandProcessor action = new app.editor.CommandProcessor(this.currentDocument, "nouveau", "", "", 0, 0);
				this.currentDocument = action.openDocument("write", false);				
			}
		}
		
		if (ensTrouve) 
		{
			currentDocument = app.editor.EditorCell.selectedCell;
			HomeScreen.refreshHome(currentDocument, true, true);			
		} 
		else 
		{
			if (this.currentDocument.kind.equals("document")) 
			{
				app.editor.CommandProcessor action = new app.editor.CommandProcessor(this.currentDocument, "affiche", "", "", 0, 0);
				action.process();
			}
		}
		
		rules.MessageDialogs.showMessage( app2.Messages.translate("fermeture_documents") + " : " + nb);

		return currentDocument;
	}

	public app.editor.EditorCell activateById(int id) 
	{
		boolean found = false;
		int i = -1;
		
		for (int j = 0; j < app2.AppState.columnCount; j++) 
		{
			if (documents[j] == null)
			{
				continue;
			}
			
			if (documents[j].documentIndex != id) 
			{
				continue;
			}
			
			found = true;
			i = j;
		}

		if (!found)
		{
			return null;
		}
				
		return moveToFront(i);
	}

	public app.editor.EditorCell moveToFront(int i) 
	{
		currentDocument = documents[i];
		for (int j = i - 1; j >= 0; j--) 
		{
			documents[j + 1] = documents[j];
		}
		
		documents[0] = currentDocument;
		
		return currentDocument ;
	}

	public int findDocumentIndex(String type, String id) 
	{
		for (int i = 0; i < app2.AppState.columnCount; i++) 
		{
			if ( (documents[i] != null ) && (documents[i].cursorStyle.equalsIgnoreCase(type) )
					&& (documents[i].cursorCode.equalsIgnoreCase(id)) )
			{
				return documents[i].documentIndex ;
			}
		}

		return -1;
	}

	public app.editor.EditorCell findDocument(String type, String id) 
	{
		for (int i = 0; i < app2.AppState.columnCount; i++) 
		{
			if ( (documents[i] != null ) && (documents[i].cursorStyle.equalsIgnoreCase(type) )
					&& (documents[i].cursorCode.equalsIgnoreCase(id)) )
			{
				return documents[i]  ;
			}
		}

		return null;
	}

	public MathElement buildPageList(boolean local, boolean sansEtoileNiParagraphe, boolean ecritAuFormatHTML) 
	{
		MathElement lst = null ;
		String str="" ;
		String str2="" ;		

		for (int i = 0; i < app2.AppState.columnCount; i++) 
		{
			app.editor.EditorCell doc = documents[i];
			if (doc == null)
			{
				continue;
			}

			if ( app2.AppState.isChat()) 
			{
				if (doc.cursorStyle.equals(""))
				{
					str = "";
				}
				else
				{
					if (doc.cursorStyle.equals("D"))
					{
						str = ChatSortState.getContactLabel(doc.cursorCode, true) ;
					}
					else
					{
						str = ChatSortState.getConversationLabel(doc.cursorCode, true) ;
					}
				}

				str2 = "(~"+doc.cursorStyle+doc.cursorCode+"~)"+str;
			}
			else
			{
				if ((!local) || (doc.depth <= 0) || (doc.symbol.trim().equals("")))
				{
					str2 = doc.getDisplayText();
					if (sansEtoileNiParagraphe)
					{
						if ((doc.depth == 0) && (doc.savedCurrent != doc.currentValue)) 
						{
							String s = app.format.StringUtil.trailingPart(str2);
							str2 = str2.substring(0, str2.length() - s.length()) + "* " + s;
						}
					}
				}
				else
				{
					str2 = doc.symbol.trim();
				}
			}

			if (ecritAuFormatHTML) 
			{
				if (doc.depth > 0)
				{
					if (doc.modified)
					{
						str2 = "!#" + str2;
					}
					
					str2 = "&L#" + str2;
				}
			}
			
			MathElement x = new app.format.ConsList(app.format.Symbol.ofLiteral(str2),
					app.format.IntTerm.createFromCode(doc.documentIndex));
			lst = ConsList.cons(x, lst);
		}
		
		MathElement retour = ConsList.sortIfNeeded(app.format.TagKeys.tagInfEntierDansListe, app.format.IntTerm.sortKey, lst);
		app2.AppState.currentTree = retour ;
		
		return retour ;
	}

	public int countDocuments() 
	{
		int result = 0;
		for (int i = 0; i < app2.AppState.columnCount; i++) 
		{
			if (documents[i] != null)
			{
				result++;
			}
		}

		return result;
	}

	public int getActiveId() 
	{
		if (documents[0] == null)
		{
			return -1;
		}

		int id = documents[0].documentIndex;
		return id;
	}

	// names under which the host window asks for the documents of the stack
	public app.editor.EditorCell nextDocument() { return closeDocument(); }

	public app.editor.EditorCell previousDocument() { return closeDocuments(); }

	public app.editor.EditorCell documentAt(int id) { return activateById(id); }

	public int indexOfDocument(String type, String id) { return findDocumentIndex(type, id); }

	public MathElement collectDocuments(boolean local, boolean sansEtoileNiParagraphe, boolean ecritAuFormatHTML) { return buildPageList(local, sansEtoileNiParagraphe, ecritAuFormatHTML); }

	public int openCount() { return getActiveId(); }

	public DocumentPanel(Accessor f, String id, FocusManager i,int width, int height) 
	{
		frame = f;
		name= id;
		setSize(width, height);
		
		focusHandler = i;
		currentDocument = new app.editor.EditorCell(width, height, frame, name, "document");
		if (name.equals("principal")) 
		{
			documents = new app.editor.EditorCell[app2.AppState.columnCount];
			app.editor.EditorCell.rootCell = new app.editor.EditorCell(width, height, frame, name, "explorateur");
			app.editor.EditorCell.cursorCell = new app.editor.EditorCell(width, height, frame, name, "meta");
			app.editor.EditorCell.selectedCell = new app.editor.EditorCell(width, height, frame, name, "accueil");
			app.editor.EditorCell.lastCell = new app.editor.EditorCell(width, height, frame, name, "choix");
			app.editor.EditorCell.focusCell = new app.editor.EditorCell(width, height, frame, name, "zonedesaisie");			
			app.editor.EditorCell.emptyCell = new app.editor.EditorCell(width, height, frame, name, "traduction");
		} 
		else 
		{
			documents = new app.editor.EditorCell[1];
		}
			
		for (int j = 0; j < documents.length; j++) 
		{
			documents[j] = null;
		}

		resetBuffer();
		
		addKeyListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);
		
		setFocusable(true);
		addFocusListener(focusHandler);
		setFocusTraversalKeysEnabled(false);
	}

	public void resetBuffer() 
	{
		if ((image == null) || (bufferStale)) 
		{
			image = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
			bufferStale = false;
		}
		
		if (g2 != null)
		{
			g2.dispose();
		}
		g2 = (Graphics2D) image.getGraphics();
		g2.setColor(Color.white);
		g2.fillRect(0, 0, getWidth(), getHeight());

		g2.setColor(Color.black);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.setFont(currentDocument.regularFont);
	}

	public void paint(Graphics g) 
	{
		if ((!currentDocument.flagged) && (
					(Math.abs( image.getWidth() - getWidth() )>2) || (Math.abs( image.getHeight() - getHeight() )>2)) ) 
		{			
			resetCanvas();
			
			currentDocument.paint(getBufferGraphics());
			refreshCursor();
			refreshSelection();
			refreshMarker();
		}
		
		app2.AppState.useDefaults = false;
		
		g.drawImage(image, 0, 0, this);
		g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
	}

	public Graphics getBufferGraphics() 
	{
		return g2;
	}

	private static String keyModifiers(KeyEvent event) 
	{
		int i = event.getModifiers();

		boolean control = ((!app2.AppState.macOs) && ((i & KeyEvent.CTRL_MASK) > 0))
				|| ((app2.AppState.macOs) && ((i & KeyEvent.META_MASK) > 0));
		boolean shift = ((i & KeyEvent.SHIFT_MASK) > 0);
		boolean alt = ((!app2.AppState.macOs) && ((i & KeyEvent.ALT_MASK) > 0));

		if (((shift) && (control)) || (alt)) 
		{
			return "A";
		}
		
		if (shift)
		{
			return "S";
		}
		
		if (control)
		{
			return "C";
		}
		
		return "";
	}

	private boolean acceptKeyEvent(KeyEvent k,char lequel)
	{
		if (app2.Settings.deprecatedApi) 
		{
			if (currentDocument.depth == 5) 
			{
				if (k.getKeyChar() == '\n') 
				{
					return false;
				}
			}
		}

		if (app2.AppState.lastModified == null)
		{
			return true;
		}
		
		if (new Date().compareTo(app2.AppState.lastModified) >= 0)
		{
			app2.AppState.lastModified = null;			
			return true;
		}
		else
		{
			char kc=k.getKeyChar() ;
			if ( (app2.AppState.zoomLevel>0) && (lequel=='T') && (kc>' ') )
			{
				System.out.println("### caractère perdu : "+kc) ;
			}
		}

		return false;
	}
	
	public void keyPressed(KeyEvent k) 
    { 	
	    if (! acceptKeyEvent(k,'P'))
	    {
	        return; 
	    }
	    	   
		String key="" ;
		
		final int KEY_A = 65;
		final int KEY_E = 69;
		final int KEY_L = 76;
		final int KEY_I = 73;
		final int KEY_B = 66;
		final int KEY_U = 85;
		final int KEY_T = 84;
		final int KEY_D = 68;
		final int KEY_P = 80;
		final int KEY_S = 83;
		final int KEY_K = 75;
		final int KEY_M = 77;
		final int KEY_Y = 89;
		final int KEY_X = 88;
		final int KEY_F = 70;
		final int KEY_G = 71;
		final int KEY_C = 67;
		final int KEY_V = 86;
		final int KEY_W = 87;
		final int KEY_Z = 90;
		final int KEY_BACK_SPACE = KeyEvent.VK_BACK_SPACE;
		final int KEY_DELETE = KeyEvent.VK_DELETE;
		final int KEY_EQUALS = KeyEvent.VK_EQUALS;
		final int KEY_TAB = KeyEvent.VK_TAB;
		final int KEY_LEFT = KeyEvent.VK_LEFT;
		final int KEY_RIGHT = KeyEvent.VK_RIGHT;
		final int KEY_UP = KeyEvent.VK_UP;
		final int KEY_DOWN = KeyEvent.VK_DOWN;
		final int KEY_HOME = KeyEvent.VK_HOME;
		final int KEY_END = KeyEvent.VK_END;
		final int KEY_F2 = KeyEvent.VK_F2;
		final int KEY_F5 = KeyEvent.VK_F5;
		final int KEY_F6 = KeyEvent.VK_F6;
		final int KEY_F7 = KeyEvent.VK_F7;
		final int KEY_F8 = KeyEvent.VK_F8;
		final int KEY_F11 = KeyEvent.VK_F11;
		final int KEY_F12 = KeyEvent.VK_F12;
		
		int kk= k.getKeyCode() ;

		app.editor.CommandProcessor action=null ;

		if ( (app2.AppState.macOs && kk == 157) || (!app2.AppState.macOs && kk == KeyEvent.VK_CONTROL) )
		{
			if (!dansControle)
			{
				dansControle = true;			
				controle_utiliseAvecAutreTouche = false;
			}			
		}
		else
		{
			controle_utiliseAvecAutreTouche = true ;
		}
		
		key = keyModifiers(k) ;

	  	app.editor.EditorCell cell = focusHandler.lastPage.currentDocument;

		boolean mainRedactor = (name.equals("principal")) ;
		if (key.indexOf("A")>= 0)
		{
			if (kk == KEY_M)
			{
				action = new app.editor.CommandProcessor(currentDocument, "insere", "math", key, 0, 0,true);
			}
			else if (kk == KEY_T)
			{
				action = new app.editor.CommandProcessor(currentDocument,"insere","texte",key,0,0,true);
			}
			else if ((kk == KEY_P) && (mainRedactor))
			{
				action = new app.editor.CommandProcessor(currentDocument,"edite","police",key,0,0,true);
			}
			else if ((kk == KEY_U) && (mainRedactor))
			{
				action = new app.editor.CommandProcessor(currentDocument, "insere", "unicode", key, 0, 0);
			}
			else if ((kk == KEY_W) && (mainRedactor))
			{
				action = new app.editor.CommandProcessor(currentDocument, "insere", "caractere", key, 0, 0);
			}
			else if ((kk == KEY_G) && (mainRedactor))
			{
				action = new app.editor.CommandProcessor(currentDocument, "edite", "zoomMoins", key, 0, 0,true);
			}	
			else if ((kk == KEY_C) && (mainRedactor))
			{
				action = new app.editor.CommandProcessor(currentDocument, "edite", "center", key, 0, 0,true);
			}			
			else if (kk == KEY_V)
			{
				action = new app.editor.CommandProcessor(currentDocument, "copiercoller", "coller_sansMEF", key, 0, 0);
			}
			else if ((kk == KEY_L) && (mainRedactor))
			{
				action = new app.editor.CommandProcessor(currentDocument, "edite", "left", key, 0, 0,true);
			}
			else if ((kk == KEY_D) || (kk == KEY_BACK_SPACE))
			{
				action = new app.editor.CommandProcessor(currentDocument, "suppr", "bs", key, 0, 0);
			}
			else if (kk == KEY_DELETE)
			{
				action = new app.editor.CommandProcessor(currentDocument, "suppr", "del", key, 0, 0);
			}
			else if (kk == KEY_E)
			{
				action = new app.editor.CommandProcessor(currentDocument, "insere", "decalebas", key, 0, 0);
			}
			else if ((kk == KEY_K) && (mainRedactor))
			{
				action = new app.editor.CommandProcessor(currentDocument, "edite", "citer", key, 0, 0);
			}
			else if ((kk == KEY_X) && (mainRedactor))
			{
				action = new app.editor.CommandProcessor(currentDocument, "edite", "coder", key, 0, 0,true);
			}
			else if ((kk == KEY_Y) && (mainRedactor))
			{
				action = new app.editor.CommandProcessor(currentDocument, "edite", "decoder", key, 0, 0,true);
			}
			else if (kk == KEY_U+32)
			{
				action = new app.editor.CommandProcessor(currentDocument, "edite", "h2", key, 0, 0,true);
			}
			else if (kk == KEY_V+32)
			{
				action = new app.editor.CommandProcessor(currentDocument, "insere", "nettoyerxx", key, 0, 0,true);
			}			
			else if (kk == KEY_X+32)
			{
				action = new app.editor.CommandProcessor(currentDocument, "insere", " ", key, 0, 0,true);
			}	
			else if (kk == KEY_W+32)
			{
				action = new app.editor.CommandProcessor(currentDocument, "insere", "\n", key, 0, 0,true);
			}				
		}
		if (key.indexOf("C")>= 0)
		{
			if (kk == KEY_A)
			{
				action = new app.editor.CommandProcessor(currentDocument, "selectall", "", key, 0, 0);
			}
			else if (kk == KEY_X)
			{
				action = new app.editor.CommandProcessor(currentDocument, "copiercoller", "couper", key, 0, 0);
			}
			else if (kk == KEY_C)
			{
				//document cell, nom, cle, info, x, y,
				action = new app.editor.CommandProcessor(currentDocument, "copiercoller", "copier", key, 0, 0);
			}
			else if (kk == KEY_V)
			{
				action = new app.editor.CommandProcessor(currentDocument, "copiercoller", "coller", key, 0, 0);
			}
			else if (kk == KEY_Z)
			{
				action = new app.editor.CommandProcessor(currentDocument, "undoredo", "undo_logique", key, 0, 0);
			}
			else if (kk == KEY_Y)
			{
				action = new app.editor.CommandProcessor(currentDocument, "undoredo", "redo_logique", key, 0, 0);
			}
			else if ((kk == KEY_F) && (mainRedactor))
			{
				action = new app.editor.CommandProcessor(currentDocument, "rechercher","",key,0,0,true);
			}
			else if (kk == KEY_E)
			{
				action = new app.editor.CommandProcessor(currentDocument, "insere", "decaledroite", key, 0, 0);
			}
			else if ((kk == KEY_D) || (kk == KEY_BACK_SPACE))
			{
				action = new app.editor.CommandProcessor(currentDocument, "suppr", "bs", key, 0, 0);
			}
			else if (kk == KEY_DELETE)
			{
				action = new app.editor.CommandProcessor(currentDocument, "suppr", "del", key, 0, 0);
			}				
			else if ((kk == KEY_K) && (mainRedactor))
			{
				action = new app.editor.CommandProcessor(currentDocument, "edite", "citer", key, 0, 0);
			}
			else if ((kk == KEY_G) && (mainRedactor))
			{
				action = new app.editor.CommandProcessor(currentDocument, "edite", "zoomPlus", key, 0, 0,true);
			}
			else if ((kk == KEY_B) && (mainRedactor))
			{
				action = new app.editor.CommandProcessor(currentDocument, "edite", "gras", key, 0, 0,true);
			}
			else if ((kk == KEY_I) && (mainRedactor))
			{
				action = new app.editor.CommandProcessor(currentDocument, "edite", "italique", key, 0, 0,true);
			}
			else if ((kk == KEY_EQUALS) && (mainRedactor))
			{
				action = new app.editor.CommandProcessor(currentDocument, "calculer", "7", key, 0, 0,true);
			}			
			else if (kk == KEY_P)
			{
				action = new app.editor.CommandProcessor(currentDocument,"imprimer","",key,0,0,true);
			}	
			else if (kk == KEY_W)
			{
				action = new app.editor.CommandProcessor(currentDocument,"fermer","",key,0,0,true);
			}	
			else if (kk == KEY_U+32)
			{
				action = new app.editor.CommandProcessor(currentDocument, "edite", "h1", key, 0, 0,true);
			}
			else if (kk == KEY_V+32)
			{
				action = new app.editor.CommandProcessor(currentDocument, "insere", "separerxx", key, 0, 0,true);
			}
			else if (kk == KEY_X+32)
			{
				action = new app.editor.CommandProcessor(currentDocument, "insere", " ", key, 0, 0,true);
			}		
			else if (kk == KEY_W+32)
			{
				action = new app.editor.CommandProcessor(currentDocument, "insere", "\n", key, 0, 0,true);
			}			
			else if (kk == KEY_S)
			{
				action = new app.editor.CommandProcessor(cell,"writefile",cell.text,"",0,0,true);
			}			
		}		

		if (key.indexOf("S")>= 0)
		{
			if (kk == KEY_TAB)
			{
			}
		}
		
		if (action==null)
		{
			if (kk == KEY_LEFT)
			{
				action = new app.editor.CommandProcessor(currentDocument, "mvt", "gauche", key, 0, 0);
			}
			else if (kk == KEY_RIGHT)
			{
				action = new app.editor.CommandProcessor(currentDocument, "mvt", "droite", key, 0, 0);
			}
			else if (kk == KEY_UP)
			{
				action = new app.editor.CommandProcessor(currentDocument, "mvt", "haut", key, 0, 0);
			}
			else if (kk == KEY_DOWN)
			{
				action = new app.editor.CommandProcessor(currentDocument, "mvt", "bas", key, 0, 0);
			}
			else if (kk == KEY_HOME)
			{
				action = new app.editor.CommandProcessor(currentDocument, "mvt", "home", key, 0, 0);
			}
			else if (kk == KEY_END)
			{
				action = new app.editor.CommandProcessor(currentDocument, "mvt", "end", key, 0, 0);
			}			
			else if (kk == KEY_F2)
			{
				action = new app.editor.CommandProcessor(currentDocument,"insere","math-texte",key,0,0,true);
			}			
			else if ((kk == KEY_F5) && (mainRedactor))
			{
				action = new app.editor.CommandProcessor(currentDocument, "rafraichir", "", key, 0, 0,true);
			}
			else if (kk == KEY_F6)
			{
				action = new app.editor.CommandProcessor(currentDocument, "edite", "normal", key, 0, 0,true);
			}
			else if (kk == KEY_F7)
			{
				action = new app.editor.CommandProcessor(currentDocument, "insere", "interroxx", key, 0, 0,true);
			}			
			else if (kk == KEY_F8)
			{
				action = new app.editor.CommandProcessor(currentDocument, "insere", "taxblexaux", key, 0, 0,false);
			}
			else if (kk == KEY_F11)
			{
				action = new app.editor.CommandProcessor(currentDocument,"explorateur","",key,0,0,true);
			}
			else if (kk == KEY_F12)
			{
				action = new app.editor.CommandProcessor(currentDocument, "insere", "\n", "", 0, 0,true);
			}
			else if  (kk == KEY_TAB) 
			{
				action = new app.editor.CommandProcessor(currentDocument,"insere","    ",key,0,0,true);
			}			
		}
		
		if (action!=null)
		{
			if (action.process())
			{
				processAction(action);
			}
		}		
    } 

    public void keyReleased(KeyEvent k) 
    {
		if (! acceptKeyEvent( k,'R')) 
		{ 
			return ; 
		}

		final int KEY_CONTROL = KeyEvent.VK_CONTROL;
		int kk= k.getKeyCode() ;

		if ( (app2.AppState.macOs && (kk == 157)) || (!app2.AppState.macOs && kk == KEY_CONTROL) )
		{
			if (dansControle && (!controle_utiliseAvecAutreTouche))
			{
		    	app.editor.CommandProcessor action = new app.editor.CommandProcessor(currentDocument, "CtrlSeul", "", "", 0, 0);
				if (action.process())
				{
					processAction(action);
				}				
			}
		}

		dansControle = false;
    } 
    
	public void keyTyped(KeyEvent k) 
	{ 
		if (! acceptKeyEvent(k,'T'))
	    {
	        return; 
	    }
	    
        char tc = k.getKeyChar() ;
		String key="" ;
		
		app.editor.CommandProcessor action=null ;
		key = keyModifiers(k) ;
		
		if (tc == '\u001B')
		{
			action = new app.editor.CommandProcessor(currentDocument, "escape", "", key, 0, 0);			
		}
		else
		{
			if ((key.indexOf("A")<0) && (key.indexOf("C")<0))
			{
				if (tc == '\b')
				{
					action = new app.editor.CommandProcessor(currentDocument, "suppr", "bs", key, 0, 0);
				}
				else if (tc == 0x7F)
				{
					action = new app.editor.CommandProcessor(currentDocument, "suppr", "del", key, 0, 0);
				}
				else if ((Character.isDefined(tc)) && (tc != '\u0000'))
				{
					action = new app.editor.CommandProcessor(currentDocument, "insere", String.valueOf(tc), key, 0, 0,true);
				}
			}
		}
		
		if (action!=null)
		{
			if (action.process())
			{
				processAction(action);
			}
		}
	} 
			
	public void mouseClicked(MouseEvent arg0) { }

	public void mouseEntered(MouseEvent arg0) 
	{
		setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
	}

	public void mouseExited(MouseEvent arg0) {;	}
	
	private static String mouseModifiers(MouseEvent event) 
	{
		int i = event.getModifiers();
		boolean control = ((!app2.AppState.macOs) && ((i & MouseEvent.CTRL_MASK) > 0)) || ((app2.AppState.macOs) && ((i & MouseEvent.META_MASK) > 0));
		boolean shift = ((i & MouseEvent.SHIFT_MASK) > 0);
		boolean alt = ((!app2.AppState.macOs) && ((i & MouseEvent.ALT_MASK) > 0));
		
		if (((shift) && (control)) || (alt)) 
		{
			return "A";
		}
		
		if (shift)
		{
			return "S";
		}
		
	    if (control) 
	    {
			return "C";
	    }
		
		return "";
	}

	public void attachToManagers()
	{		
		cursorManager.setCanvas(this);
		focusHandler.focusPage(this);
	}
	
	public void mousePressed(MouseEvent event) 
	{
		controle_utiliseAvecAutreTouche = true ;

		int bouton = event.getButton() ;
        requestFocus();   
        focusHandler.focusPage(this);

		if ((app2.AppState.waitingForHint) && (app2.Settings.beta)) 
		{
			currentDocument.container.removeNamed("home");
		}

		cursorManager.setCanvas(this);
		if ((!name.equals("info")) && (!name.equals("vue"))) 
		{
			cursorManager.getPalette().setCanvas(this);
		}
		
		if (currentDocument.authState.isTextReady()) {

			focusHandler.setPanelVisible(false);
		}  
		
	    if (bouton == 1) 
	    {
			int x = event.getX();
			int y = event.getY();

			String typeClic;
			long temps = System.currentTimeMillis();
			if (((temps - currentDocument.startTime) <= 500)&&(Math.abs(x - currentDocument.minX) <= 5)&&(Math.abs(y - currentDocument.minY) <= 5)) 
			{
				typeClic = "doubleclic";
			} 
			else 
			{
				typeClic = "mousedown";
			}
			
			app.editor.CommandProcessor action = new app.editor.CommandProcessor(currentDocument, typeClic,"",mouseModifiers(event),x,y) ;            
			if (action.process())
			{
				processAction(action);
			}
			
	    }	         
	    
	} 

	public void mouseReleased(MouseEvent event) 
	{ 
	    controle_utiliseAvecAutreTouche = true ;

	    if (event.getButton() != 1)
	    {
	        return ; 
	    }
	    
	    currentDocument.minX = event.getX();
		currentDocument.minY = event.getY();
		currentDocument.startTime = System.currentTimeMillis();

		app.editor.CommandProcessor action = new app.editor.CommandProcessor(currentDocument, "mouseup","",mouseModifiers(event),event.getX(),event.getY()) ;
		if (action.process())
		{
			processAction(action);
		}
	} 

	public void mouseDragged(MouseEvent event) 
	{
		app.editor.CommandProcessor action = new app.editor.CommandProcessor(currentDocument, "mousedrag", "", mouseModifiers(event), event.getX(), event.getY());
		if (action.process())
		{
			processAction(action);
		}
	}

	public void mouseMoved(MouseEvent event) 
	{ 
		app.editor.CommandProcessor action = new app.editor.CommandProcessor(currentDocument, "mousemove", "", mouseModifiers(event), event.getX(), event.getY());
		if (action.process()) 
		{
			processAction(action);
		}
	} 

	public void setFocusHandler(FocusManager handler) 
	{ 
		this.focusHandler = handler;		
	}
	
	public void setCursorManager(ViewHost manager) 
	{ 
		this.cursorManager = manager;		
	}

	public void setViewHost(ViewHost manager) { setCursorManager(manager); }

	public void changeZoom(int decal) 
	{    
		currentDocument.size = currentDocument.size +  decal ;
	}
	
	public int scaleValue(int value) 
	{
		return StyleUtil.scaleBy(currentDocument.size, value);
	}

	public MathElement getRootNode()
	{
		return currentDocument.currentValue ;
	}

	// visible range and total extent of the content, vertically
	private static MathElement computeVerticalExtent(app.editor.EditorCell cell)
	{
		MathElement root = cell.currentValue;
		int total = root.getAscent() + root.getDescent();
		if (total <= cell.height)
		{
			return new ConsList(0, cell.height, 0, cell.height);
		}
		
		return new ConsList(Math.max(0, cell.offsetY), cell.height, 0, total);
	}

	// visible range and total extent of the content, horizontally
	private static MathElement computeHorizontalExtent(app.editor.EditorCell cell)
	{
		int total = cell.currentValue.getWidth();
		if (total <= cell.width)
		{
			return new ConsList(0, cell.width, 0, cell.width);
		}
		
		return new ConsList(Math.max(0, cell.offsetX), cell.width, 0, total);
	}

	public void refreshOverlays() 
	{
		hideHighlight();
		eraseCaret();
	}

	public void refreshSelection() 
	{
		hideHighlight();
		if (currentDocument.selection != app.format.TagKeys.tagRien) 
		{
			drawSelection();
			showHighlight();
		}
	}
	
	public void refreshCursor() 
	{
		eraseCaret();
		if (currentDocument.spanValue != app.format.TagKeys.tagRien) 
		{
			currentDocument.computeCursor(true, currentDocument.currentValue, 
										  currentDocument.spanValue,		                    
				                          -currentDocument.offsetX, 
				                          -currentDocument.offsetY);
			drawCaret();
		}
	}
	 
	public void commitEdit() { if (currentDocument != null) refreshOverlays(); }

	public void updateCursor() { refreshCursor(); }

	public void runAction(app.editor.CommandProcessor action) { processAction(action); }

	public void applyCommand(app.editor.CommandProcessor action) { processAction(action); }

	public void processAction(app.editor.CommandProcessor afficheAction) 
    { 
	    app.format.StringUtil.logStart("debut afficheAction");

        try 
        {
            if  (currentDocument.flagged)
    	    {
    	        afficheAction.redrawMode = '2' ;
    	    }
            
            // ajuster
            if (app.format.MathElement.combineNodes(currentDocument.currentValue, app.format.TagKeys.tagAjuster) != null) 
    	    {
    			boolean same = (currentDocument.currentValue == currentDocument.savedCurrent);
    			currentDocument.currentValue = LayoutBox.prepareDisplay(currentDocument.currentValue, currentDocument.width, 
    					                                                currentDocument.size);
    			
    			if (same) 
    			{
    				currentDocument.savedCurrent = currentDocument.currentValue;
    			}
    	    }

    		if (afficheAction.needsRedraw)
    	    { 	    
    			if (currentDocument.spanValue != app.format.TagKeys.tagRien) 
    		    {
    				eraseCaret();
    				currentDocument.computeCursor(true, currentDocument.currentValue, currentDocument.spanValue,		                    
    		                                      -currentDocument.offsetX, 
    		                                      -currentDocument.offsetY);
    		    }
    			
    			if (currentDocument.selection != app.format.TagKeys.tagRien) 
    		    {
    				hideHighlight();
    				drawSelection();
    		    }

    			app.editor.KeyNavigation.scrollToCaret(afficheAction);
    	    
                if (currentDocument.flagged)
                {
                    showHighlight();
                }
    	    }
                        
            hideSecondaryHighlight();

    		if (afficheAction.redrawMode == '2')
    		{
    			if (currentDocument.spanValue != app.format.TagKeys.tagRien) 
    		    {			
    			    if (app.format.CellLookup.containsCell(currentDocument.getSelectionAnchor(),currentDocument.spanValue))
    			    {
    			        eraseCaret() ;
    			    }
    			    else
    			    {
    			        refreshCursor();
    			    }
    		    }
    			if (currentDocument.extraRef != app.format.TagKeys.tagRien) 
    		    {
    				drawSecondarySelection();
    				showSecondaryHighlight() ;
    			}
    		}
    		else if (afficheAction.redrawMode == 'P') 
    		{
    			if ((currentDocument.selection == app.format.TagKeys.tagRien) || (ConsList.car(currentDocument.selection) == app.format.TagKeys.tagOperateur)) 
    			{
    				hideHighlight();
    			}
    		    
    			if ((currentDocument.selection != app.format.TagKeys.tagRien) && (ConsList.car(currentDocument.selection)==app.format.TagKeys.tagOperateur)) 
    		    { 
    				drawSelection();
    				showHighlight();
    		    }
    		}
    		else 
    		{
    			if (afficheAction.redrawMode == 'T')
    			{
    				resetCanvas(); 
    				currentDocument.paint(getBufferGraphics());
    				afficheAction.selectionStart = computeVerticalExtent(currentDocument);
    				afficheAction.selectionEnd = computeHorizontalExtent(currentDocument);					
    				
    				if (app.format.MathElement.combineNodes(currentDocument.currentValue, app.format.TagKeys.tagAvecReponse) != 
    						app.format.MathElement.combineNodes(currentDocument.savedValue, app.format.TagKeys.tagAvecReponse))
    				{
    					currentDocument.container.bindSheet(currentDocument);
    				}
    				
    				currentDocument.savedValue = currentDocument.currentValue;
    			}	
    		    
    			if ((afficheAction.redrawMode == 'C') || (afficheAction.redrawMode == 'T')) 
    		    {
    			    refreshCursor();
    			    refreshSelection();
    				refreshMarker();
    				if ( (afficheAction.command.equals("mousemove")==false) && 
    						(afficheAction.command.equals("resize")==false) )  
    				{
    					currentDocument.updateToolbarState();
    					if (currentDocument.depth == 0) 
    					{
    						currentDocument.container.setStatusColor(-1);
    					}
    					
    					frame.showElement(currentDocument.outputBuffer);							
    				}
    		    }
    		}
    		
    		if (afficheAction.redrawMode != ' ')
    	    {
    			repaint();            
    	    }
    		
    		if (afficheAction.selectionStart != null) 
    		{
    			cursorManager.setVerticalValues(afficheAction.selectionStart);
    		}
    		
    		if (afficheAction.selectionEnd != null) 
    		{
    			cursorManager.setHorizontalValues(afficheAction.selectionEnd);
    		}
    		
    		if ( (afficheAction.command.equals("mousemove")==false) && (afficheAction.command.equals("mousedrag")==false) )	
    		{
    			app2.AppState.readyToSend = true;
    			cursorManager.refreshTools();
    		}
    		
    		if (!afficheAction.errorMessage.equals("")) 
    		{
    			JOptionPane.showMessageDialog(null, afficheAction.errorMessage, "epsilonwriter", afficheAction.errorLevel);
    		}
    		
    		afficheAction.errorMessage = "";
        } 
        catch (Exception e) 
        {
            app.format.StringUtil.logError("afficheAction : " + e.getMessage());
            e.printStackTrace();
        }
        
        app.format.StringUtil.logEnd("fin afficheAction");        

    }

    private void showHighlight()
    {
        if (! currentDocument.underlineFlag) 
	    {
        	currentDocument.lastRef = ConsList.reverseInPlace(currentDocument.lastRef);
        	render.SymbolPainter.drawHighlight(g2, currentDocument.lastRef);
            currentDocument.underlineFlag = true ;
	    }		
    }
    
    private void showSecondaryHighlight()
    {
        if (! currentDocument.editable) 
	    {
            if ((currentDocument.rowRef != null) && (currentDocument.rowRef != app.format.TagKeys.tagRien)) 
            {
            	render.SymbolPainter.drawHighlight(g2, currentDocument.rowRef);
                currentDocument.editable = true ;
            }
	    }		
    }
    
    private void hideSecondaryHighlight()
    {
        if (currentDocument.editable) 
	    {
        	render.SymbolPainter.drawHighlight(g2, currentDocument.rowRef);
            currentDocument.editable = false ;
	    }		
    }

    private void hideHighlight() 
    {
		if (currentDocument.underlineFlag) 
	    {
			currentDocument.lastRef = ConsList.reverseInPlace(currentDocument.lastRef);
			render.SymbolPainter.drawHighlight(g2, currentDocument.lastRef);
            currentDocument.underlineFlag = false ;
	    }
	}

    public void drawCaret() 
    {
		if (focusHandler.getActivePage() != this) 
		{
			return;
		}

		if (currentDocument.boxFixed) 
		{
			return;
		}
		
		if (!currentDocument.canEdit(currentDocument.currentValue, currentDocument.spanValue))
		{
			return;
		}
		
		if ((app2.AppState.hasPending) && (currentDocument.enabled) && (app.editor.CommandProcessor.checkAccess(currentDocument,"","",false,false,null,null,null) == 2)) 
		{
			if (currentDocument.spanFlag) 
			{
				currentDocument.background = Color.red;
			} 
			else 
			{
				currentDocument.background = Color.blue;
			}
		} 
		else 
		{
			currentDocument.background = Color.green;
		}

		render.SymbolPainter.drawSelectionBox(g2,
				currentDocument.box, currentDocument.background, currentDocument.contextRef);
		currentDocument.boxFixed = true;
	}

	public void eraseCaret() 
	{
		if (currentDocument.boxFixed) 
		{
			render.SymbolPainter.drawSelectionBox(g2, currentDocument.box,
					currentDocument.background, currentDocument.contextRef);
			currentDocument.boxFixed = false;
		}
	}

	public void drawMarker() 
	{
		if (!currentDocument.insertMode) 
		{
			render.SymbolPainter.drawCursor(g2, currentDocument.focusValue);
			currentDocument.insertMode = true ;
		}
	}

    public  void eraseMarker()
    {    
		if (currentDocument.insertMode)
		{
		    render.SymbolPainter.drawCursor(g2,currentDocument.focusValue) ;	
		    currentDocument.insertMode = false ;
		}
    }

	public void refreshMarker()
    {    
	    eraseMarker();
	    if (currentDocument.headValue!=app.format.TagKeys.tagRien)
	    {
	        currentDocument.focusValue = currentDocument.anchor ;
	        drawMarker(); 
	    }
    }

	public void resetCanvas() 
	{
		java.awt.Color oldColor = g2.getColor();
		cursorManager.layoutComponents();
		resetBuffer();
		g2.setColor(Color.white);
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.setColor(oldColor);
		
		currentDocument.boxFixed = false;
		currentDocument.underlineFlag = false;
		
	}

	public void popupMenuCanceled(PopupMenuEvent arg0) {;}
	public void popupMenuWillBecomeInvisible(PopupMenuEvent arg0) {;}
	public void popupMenuWillBecomeVisible(PopupMenuEvent arg0) {;}
	
    public String toString()
    {
        StringBuffer sb = new StringBuffer() ;
        sb.append(getName()) ;
        sb.append("|");
        sb.append(name) ;
        
        sb.append("|");
        sb.append(currentDocument.currentValue) ;
        sb.append("|") ;
        sb.append("cuseur:"+currentDocument.spanValue+" selection:"+currentDocument.selection) ;
        
        sb.append("|") ;
        sb.append(" curseuraff:"+currentDocument.boxFixed) ;
        return sb.toString() ;
        
    }
    

}
