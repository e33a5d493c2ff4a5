/*
 * Builds a search-and-replace bar from three editable formula views (search, replace and a hidden
 * substitute view), five option checkboxes and six action buttons, and turns each button press
 * into one command on the host document. Each view's canvas is registered as a page of the shared
 * FocusManager, the search canvas is left as its active page, and the FocusManager is pointed back
 * at this panel. On each press, actionPerformed encodes the button and the checked options as an
 * opcode string and packs the three views' root nodes into a ConsList. It then runs a
 * CommandProcessor on the host document and records the action only when processing succeeds.
 * Afterwards the search root is kept in lastResult and the host is reattached to its managers.
 */
package gui.dialog;

import app.editor.CommandProcessor;
import app.editor.Accessor;
import app.format.CellLookup;
import app.format.ConsList;
import app.format.LayoutBox;
import app.format.MathElement;
import gui.DocumentPanel;
import gui.FocusManager;
import gui.NavigationPanel;
import gui.ScrollableView;
import gui.palette.PaletteHolder;
import gui.palette.PalettePane;
import gui.palette.ToolButton;
import gui.palette.TranslatedButton;
import gui.palette.TranslatedLabel;
import render.ExpressionPainter;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.border.LineBorder;

public class SearchReplacePanel extends BasePanel implements PaletteHolder {
	private BasePanel searchPanel; // subpane for search
	private BasePanel replacePanel; // subpane for replace
	/**
	 * Built and registered like the other two views but given zero size and hidden; its root still
	 * goes into every command.
	 */
	private BasePanel substitutePanel;

	// text boxes
	private TranslatedLabel searchLabel;
	private TranslatedLabel replaceLabel;
	private TranslatedLabel substituteLabel;

	public ScrollableView searchField;
	private ScrollableView replaceField;
	private ScrollableView substituteField;

	// checkboxes & labels
	private TranslatedLabel respectCaseLabel;

	private TranslatedLabel caseLabel;
	private TranslatedLabel wholeNumberLabel;
	private TranslatedLabel accentsLabel;
	private TranslatedLabel punctuationLabel;
	private TranslatedLabel wholeFormulaLabel;

	private JCheckBox caseCheckBox;
	private JCheckBox wholeWordCheckBox;
	private JCheckBox accentsCheckBox;
	private JCheckBox punctuationCheckBox;
	private JCheckBox wholeFormulaCheckBox;

	private ToolButton closeButton;
	private ToolButton searchButton;
	private ToolButton countButton;
	private ToolButton replaceButton;
	private ToolButton replaceNextButton; // change next occurrence
	private ToolButton replaceAllButton;
	private TranslatedButton closeXButton; // second close button
	/**
	 * Taken from searchResultHolder in the constructor and shared by all three views, so it must
	 * be set before layoutComponents builds them.
	 */
	private Accessor project;

	private FocusManager searchResultHolder;

	private ExpressionPainter settings;

	private PalettePane styleSource;

	private NavigationPanel owner;

	/**
	 * Assigned last in the constructor and read only by actionPerformed, so it must be non-null
	 * before the first button press.
	 */
	private DocumentPanel host = null; // target of search/replace operation

	/**
	 * Rewritten after every button press, whether or not the command succeeded.
	 */
	public MathElement lastResult = null; // most recently searched expression

	public SearchReplacePanel(NavigationPanel parent,
			FocusManager searchResultHolder, DocumentPanel host,
			ExpressionPainter settings, PalettePane styleSource) {
		this.owner = parent;
		this.styleSource = styleSource;
		this.searchResultHolder = searchResultHolder;
		this.settings = settings;
		this.project = searchResultHolder.getController();

		// Must follow the assignments above, because building the views reads project,
		// searchResultHolder, settings and styleSource.
		layoutComponents();

		// Done after the views exist and have been added as pages of the same holder.
		searchResultHolder.setNavigation(this);

		registerListener(this);

		this.host = host;
	}

	private void layoutComponents() {
		setLayout(null);
		add(getSearchPanel());
		add(getReplacePanel());
		add(getSubstitutePanel());
		// These bounds are set right after the panels are added and before the checkbox column is
		// placed, because that column's x is derived from the two panel widths.
		searchPanel.setBounds(3, 3, 320, 130);
		replacePanel.setBounds(328, 3, 320, 130);
		substitutePanel.setBounds(703, 3, 0, 0);

		substitutePanel.setVisible(false);

		// checkboxes
		add(getRespectCaseLabel());
		add(getCaseCheckBox());
		add(getCaseLabel());

		add(getWholeWordCheckBox());
		add(getWholeNumberLabel());

		add(getAccentsCheckBox());
		add(getAccentsLabel());

		add(getWholeFormulaCheckBox());
		add(getWholeFormulaLabel());

		add(getPunctuationCheckBox());
		add(getPunctuationLabel());

		add(getCloseXButton());

		setBorder(new LineBorder(Color.GRAY));

		final int scale = 18;

		// With both panels 320 wide, x = 320 + 320 + 5 = 645 for the checkboxes and w = 665 for
		// their labels.
		int x = searchPanel.getWidth() + replacePanel.getWidth() + 5;
		int w = x + 20;
		// The heading row sits at y 2, and each option below it takes its own row at a multiple of
		// scale, so the five options land at y 18, 36, 54, 72 and 90.
		respectCaseLabel.setBounds(w, 2, 100, scale);

		// next line
		caseCheckBox.setBounds(x, scale, 20, scale);
		caseLabel.setBounds(w, scale, 160, scale);

		// next line
		accentsCheckBox.setBounds(x, 2 * scale, 20, scale);
		accentsLabel.setBounds(w, 2 * scale, 160, scale);

		// next line
		punctuationCheckBox.setBounds(x, 3 * scale, 20, scale);
		punctuationLabel.setBounds(w, 3 * scale, 160, scale);

		// next line
		wholeWordCheckBox.setBounds(x, 4 * scale, 20, scale);
		wholeNumberLabel.setBounds(w, 4 * scale, 160, scale);

		// next line
		wholeFormulaCheckBox.setBounds(x, 5 * scale, 20, scale);
		wholeFormulaLabel.setBounds(w, 5 * scale, 160, scale);

		// Placed at a fixed top-right position, independent of the computed column.
		closeXButton.setBounds(812, 3, 24, 24);
		closeXButton.setBorder(null);
	}

	private BasePanel getSearchPanel() {
		if (searchPanel == null) {
			searchPanel = new BasePanel();
			searchPanel.setLayout(null);
			// labels and fields
			searchPanel.add(getSearchLabel());
			searchPanel.add(getSearchField());
			searchPanel.add(getCloseButton());
			searchPanel.add(getCountButton());
			searchPanel.add(getSearchButton());

			// Needs searchField already built, which the getSearchField call above guarantees;
			// reversing the order would dereference a null field.
			searchPanel.setCanvas(searchField.getCanvas());

			// the actual search field
			searchLabel.setBounds(6, 0, 80, 24);
			searchField.setBounds(0, 20, 300, 87);
			closeButton.setBounds(0, 111, 60, 20);
			countButton.setBounds(80, 111, 60, 20);
			searchButton.setBounds(160, 111, 60, 20);
		}
		return searchPanel;
	}

	private TranslatedLabel getSearchLabel() {
		if (searchLabel == null) {
			searchLabel = new TranslatedLabel("rechercher2p");
		}
		return searchLabel;
	}

	private ScrollableView getSearchField() {
		DocumentPanel theCanvas = null;
		// The first call builds the view and registers its canvas; any later call only makes that
		// canvas the active page again.
		if (searchField == null) {
			searchField = new ScrollableView(project, searchResultHolder,
					settings, 300, 87, "rechercher");

			searchField.setPalette(styleSource);
			theCanvas = searchField.getCanvas();
			// set document tree to most recently searched expression.
			if (lastResult != null) {
				theCanvas.currentDocument.currentValue = lastResult;
			} else {
				// otherwise start from an empty root
				ConsList consView = new ConsList(
						theCanvas.currentDocument.width,
						theCanvas.currentDocument.size);
				MathElement root = LayoutBox.makeSubsection(consView, "");

				// The cursor span is computed from the document and the new empty root before that
				// root is installed as currentValue.
				theCanvas.currentDocument.spanValue = CellLookup.startCursor(
						theCanvas.currentDocument, root);
				theCanvas.currentDocument.currentValue = root;
			}

			searchField.setBackground(new Color(255, 255, 255));
			searchField.setBorder(BorderFactory.createLineBorder(new Color(
					51, 153, 255), 2));
			searchResultHolder.addPage(theCanvas);
			// Made the active page here. The replace and substitute views are added as pages later
			// but never set active, so the search canvas stays active after construction.
			searchResultHolder.activePage = theCanvas;
			theCanvas.focusHandler = searchResultHolder;
		} else {
			searchResultHolder.activePage = searchField.getCanvas();
		}
		return searchField;
	}

	private ToolButton getSearchButton() {
		if (searchButton == null) {
			searchButton = new ToolButton("chercher");
			searchButton.setFont(new Font("Tahoma", Font.PLAIN, 11));
			searchButton.setFocusable(false);
		}
		return searchButton;
	}

	private ToolButton getCloseButton() {
		if (closeButton == null) {
			closeButton = new ToolButton("fermer_maj");
			closeButton.setFont(new Font("Tahoma", Font.PLAIN, 11));
			closeButton.setFocusable(false);
		}
		return closeButton;
	}

	private ToolButton getCountButton() {
		if (countButton == null) {
			countButton = new ToolButton("compter");
			countButton.setFont(new Font("Tahoma", Font.PLAIN, 11));
			countButton.setFocusable(false);
		}
		return countButton;
	}

	private BasePanel getReplacePanel() {
		if (replacePanel == null) {
			replacePanel = new BasePanel();
			replacePanel.setLayout(null);
			replacePanel.add(getReplaceLabel());
			replacePanel.add(getReplaceField());
			replacePanel.add(getReplaceButton());
			replacePanel.add(getReplaceNextButton());
			replacePanel.add(getReplaceAllButton());

			// Same ordering rule as the search panel: replaceField must exist before its canvas is
			// taken.
			replacePanel.setCanvas(replaceField.getCanvas());

			// the actual replace field
			replaceLabel.setBounds(6, 0, 80, 24);
			replaceField.setBounds(0, 20, 300, 87);

			// buttons
			replaceButton.setBounds(2, 111, 80, 20);
			replaceNextButton.setBounds(87, 111, 120, 20);
			replaceAllButton.setBounds(212, 111, 100, 20);
		}
		return replacePanel;
	}

	private TranslatedLabel getReplaceLabel() {
		if (replaceLabel == null) {
			replaceLabel = new TranslatedLabel("remplacerpar2p");
		}
		return replaceLabel;
	}

	private ScrollableView getReplaceField() {
		if (replaceField == null) {
			replaceField = new ScrollableView(project, searchResultHolder,
					settings, 300, 87, "remplacer");
			replaceField.setPalette(styleSource);
			DocumentPanel theCanvas = replaceField.getCanvas();

			// make dummy root
			ConsList consView = new ConsList(theCanvas.currentDocument.width,
					theCanvas.currentDocument.size);
			MathElement root = LayoutBox.makeSubsection(consView, "");
			// Here the root is installed before the cursor span is computed, and there is no
			// lastResult case as in the search view.
			theCanvas.currentDocument.currentValue = root;
			theCanvas.currentDocument.spanValue = CellLookup
					.startCursor(theCanvas.currentDocument, root);

			replaceField.setBackground(new Color(255, 255, 255));
			replaceField.setBorder(BorderFactory.createLineBorder(new Color(
					51, 153, 255), 2));
			searchResultHolder.addPage(theCanvas);
			theCanvas.focusHandler = searchResultHolder;
		}
		return replaceField;
	}

	private ToolButton getReplaceButton() {
		if (replaceButton == null) {
			replaceButton = new ToolButton("remplacer");
			replaceButton.setFont(new Font("Tahoma", Font.PLAIN, 11));
			replaceButton.setFocusable(false);
		}
		return replaceButton;
	}

	private ToolButton getReplaceAllButton() {
		if (replaceAllButton == null) {
			replaceAllButton = new ToolButton("remplacertout");
			replaceAllButton.setFont(new Font("Tahoma", Font.PLAIN, 11));
			replaceAllButton.setFocusable(false);
		}
		return replaceAllButton;
	}

	private ToolButton getReplaceNextButton() {
		if (replaceNextButton == null) {
			replaceNextButton = new ToolButton("remplacersuivant");
			replaceNextButton.setFont(new Font("Tahoma", Font.PLAIN, 11));
			replaceNextButton.setFocusable(false);
		}
		return replaceNextButton;
	}

	private BasePanel getSubstitutePanel() {
		if (substitutePanel == null) {
			substitutePanel = new BasePanel();
			substitutePanel.add(getSubstituteLabel());
			substitutePanel.add(getSubstituteField());

			// Relies on getSubstituteField having run in the add call above.
			substitutePanel.setCanvas(substituteField.getCanvas());

			// The layout switches to null only after the children are added; the bounds below are
			// what position them.
			substitutePanel.setLayout(null);
			substituteLabel.setBounds(6, 0, 60, 24);
			substituteField.setBounds(0, 24, 300, 87);
		}
		return substitutePanel;
	}

	private TranslatedLabel getSubstituteLabel() {
		if (substituteLabel == null) {
			substituteLabel = new TranslatedLabel("substituer");
		}
		return substituteLabel;
	}

	private ScrollableView getSubstituteField() {
		if (substituteField == null) {
			substituteField = new ScrollableView(project, searchResultHolder,
					settings, 300, 87, "substituer");
			substituteField.setPalette(styleSource);
			DocumentPanel theCanvas = substituteField.getCanvas();

			// make dummy root
			ConsList consView = new ConsList(theCanvas.currentDocument.width,
					theCanvas.currentDocument.size);
			MathElement root = LayoutBox.makeSubsection(consView, "");
			// Only currentValue is set for this view; no cursor span is computed here.
			theCanvas.currentDocument.currentValue = root;

			substituteField.setBackground(new Color(255, 255, 255));
			substituteField.setBorder(BorderFactory.createLineBorder(new Color(
					51, 153, 255), 2));
			searchResultHolder.addPage(theCanvas);
			theCanvas.focusHandler = searchResultHolder;
		}
		return substituteField;
	}

	private TranslatedLabel getRespectCaseLabel() {
		if (respectCaseLabel == null) {
			respectCaseLabel = new TranslatedLabel("respecter2p");
		}
		return respectCaseLabel;
	}

	private TranslatedLabel getCaseLabel() {
		if (caseLabel == null) {
			caseLabel = new TranslatedLabel("casse");
		}
		return caseLabel;
	}

	private TranslatedLabel getWholeNumberLabel() {
		if (wholeNumberLabel == null) {
			wholeNumberLabel = new TranslatedLabel("motentier");
		}
		return wholeNumberLabel;
	}

	private TranslatedLabel getWholeFormulaLabel() {
		if (wholeFormulaLabel == null) {
			wholeFormulaLabel = new TranslatedLabel("formuleentiere");
		}
		return wholeFormulaLabel;
	}

	private TranslatedLabel getAccentsLabel() {
		if (accentsLabel == null) {
			accentsLabel = new TranslatedLabel("accents");
		}
		return accentsLabel;
	}

	private TranslatedLabel getPunctuationLabel() {
		if (punctuationLabel == null) {
			punctuationLabel = new TranslatedLabel("ponctuation");
		}
		return punctuationLabel;
	}

	private JCheckBox getCaseCheckBox() {
		if (caseCheckBox == null) {
			caseCheckBox = new JCheckBox();
			// Like every button and checkbox in this panel, it is not focusable, so clicking it
			// leaves keyboard focus where it was.
			caseCheckBox.setFocusable(false);
		}
		return caseCheckBox;
	}

	private JCheckBox getWholeWordCheckBox() {
		if (wholeWordCheckBox == null) {
			wholeWordCheckBox = new JCheckBox();
			wholeWordCheckBox.setFocusable(false);
		}
		return wholeWordCheckBox;
	}

	private JCheckBox getAccentsCheckBox() {
		if (accentsCheckBox == null) {
			accentsCheckBox = new JCheckBox();
			accentsCheckBox.setFocusable(false);
		}
		return accentsCheckBox;
	}

	private JCheckBox getWholeFormulaCheckBox() {
		if (wholeFormulaCheckBox == null) {
			wholeFormulaCheckBox = new JCheckBox();
			wholeFormulaCheckBox.setFocusable(false);
		}
		return wholeFormulaCheckBox;
	}

	private JCheckBox getPunctuationCheckBox() {
		if (punctuationCheckBox == null) {
			punctuationCheckBox = new JCheckBox();
			punctuationCheckBox.setFocusable(false);
		}
		return punctuationCheckBox;
	}

	private TranslatedButton getCloseXButton() {
		if (closeXButton == null) {
			closeXButton = new TranslatedButton("X");
			closeXButton.setFocusable(false);
		}
		return closeXButton;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The opcode is the button's prefix followed by one letter per checked option, always in
		// the order C, M, A, P, F. For example, Find with case and whole word checked gives F:CM,
		// and Count with nothing checked gives C:.
		StringBuffer opcode = new StringBuffer();

		Object buttonName = e.getSource(); // button parsed for meaning
		// A source matching none of these adds no prefix, which leaves only the option letters.
		if (buttonName == countButton) {
			opcode.append("C:");
		} else if (buttonName == searchButton) {
			opcode.append("F:");
		} else if (buttonName == closeButton || buttonName == closeXButton) {
			opcode.append("X:");
		} else if (buttonName == replaceButton) {
			opcode.append("R:");
		} else if (buttonName == replaceNextButton) {
			opcode.append("RF:");
		} else if (buttonName == replaceAllButton) {
			opcode.append("ALL:");
		}

		if (caseCheckBox.isSelected()) {
			opcode.append("C");
		}
		if (wholeWordCheckBox.isSelected()) {
			opcode.append("M");
		}
		if (accentsCheckBox.isSelected()) {
			opcode.append("A");
		}
		if (punctuationCheckBox.isSelected()) {
			opcode.append("P");
		}
		if (wholeFormulaCheckBox.isSelected()) {
			opcode.append("F");
		}

		// The roots go in the fixed order search, replace, substitute, and the hidden substitute
		// view is always included.
		ConsList cells = new ConsList(searchField.getCanvas().getRootNode(),
				replaceField.getCanvas().getRootNode(),
				substituteField.getCanvas().getRootNode());

		// Every operation, including close and count, is sent under the same command name; only
		// the opcode tells them apart.
		CommandProcessor parser = new CommandProcessor(host.currentDocument,
				"rechercher", opcode.toString(), "", 0, 0, false,
				cells);
		// only record successful operations
		if (parser.process()) {
			host.processAction(parser);
		}

		lastResult = searchField.getCanvas().getRootNode(); // save so can search again

		// Runs after every press, whether or not the command was processed.
		host.attachToManagers();
	}

	@Override
	public PalettePane getPalette() {
		return styleSource;
	}

	// reattach the search field's canvas
	public void refreshSearch() {
		searchField.getCanvas().attachToManagers();
	}

	/**
	 * Shows or hides only the replace-all button; the other buttons keep their state.
	 */
	public void setReplaceAllVisible(boolean visible) {
		replaceAllButton.setVisible(visible);
	}
}
