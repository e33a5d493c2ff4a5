package gui.dialog;

import app.editor.CommandProcessor;
import app.editor.Accessor;
import app.format.ConsList;
import app.format.MathElement;
import app.format.StringUtil;
import app2.AppState;

import javax.swing.JPanel;

/**
 * Panneau regroupant les onglets de conversation et le bouton d'ajout
 * d'onglet.
 */
public class TabBar extends JPanel {

	// icones
	private static ToolbarButton secondaryModeTab = null;
	private static ToolbarButton primaryModeTab = null;
	private static ToolbarButton defaultModeTab = null;
	private static TabBar modeTabOwner = null;

	private int nextX = 0;
	private int tabWidth = gui.LayoutMetrics.paletteWidth;
	private ToolbarButton activeTab;
	public Accessor session = null;
	private gui.DocumentPanel editor = null;

	public int selectedIndex = 0;
	public int mode = 0;// mode du document courant

	public TabBar(Accessor view, gui.DocumentPanel editor) {
		super.setLayout(null);
		super.setFocusable(false);

		this.session = view;
		this.editor = editor;

		mode = this.editor.currentDocument.depth;

	}

	// ajoute le panneau active avec le bon numéro
	public void addTab(String mess, int number, int sizeCol) {
		ConversationTab tab = new ConversationTab(this, mess, number, selectedIndex, sizeCol);

		super.add(tab);
		tab.setLocation(nextX, 0);
		tab.setVisible(true);

		this.setVisible(true);
	}

	/**
	 * Reconstruit l'ensemble des onglets à partir des données de la session,
	 * puis ajoute le bouton de mode.
	 */
	public void rebuildTabs() {
		nextX = 0;

		// extrait les divers items
		MathElement data = session.buildFormula(true, true, true);

		// compte le nombre d'items à ajouter
		int tabCount = ConsList.length(data);

		if (tabCount > 0) {
			// bornage de la largeur des onglets au regard de la place utile
			tabWidth = Math.min(gui.LayoutMetrics.paletteWidth, (int) Math.floor((this.getWidth() - 38) / tabCount));
		} else {
			// largeur par défaut
			tabWidth = gui.LayoutMetrics.paletteWidth;
		}

		// The index is reset before the tabs are created, so every ConversationTab receives
		// session.size().
		selectedIndex = session.size();
		mode = this.editor.currentDocument.depth;

		// Everything is removed before the null check; empty data still gets the mode
		// button.
		this.removeAll();

		if (data == null) {
			this.add(selectModeTab());
			activeTab.setBounds(nextX, 0, 36, 32);
			return;
		}
		
		
		while (data != null) {

			// item décrivant un onglet
			MathElement oneTab = ConsList.car(data);

			// titre de l'onglet, ignoré s'il vaut "_"
			String text = MathElement.toVerbatimString(ConsList.car(oneTab));
			// Tabs titled "_" are skipped and take no horizontal space.
			if (!text.equals("_")) {

				// ajoute l'onglet avec son numéro
				try {
					addTab(text, ConsList.secondInt(oneTab), tabWidth);
				} catch (Exception e) {
					StringUtil.log("Erreur ajout d'onglet" + e.getMessage());
				}

				nextX += tabWidth;// décalage positionnement onglets
			}
			data = ConsList.cdr(data);
			++tabCount;
		}
		// The three mode buttons are static and are created again whenever another TabBar
		// rebuilds its tabs, so they are bound to the bar that shows them.
		this.add(selectModeTab());

		// The active mode button is placed right after the last tab.
		activeTab.setBounds(nextX, 0, 36, 32);
	}

	/**
	 * Sélectionne le bouton à placer après les onglets selon le mode de
	 * l'application.
	 */
	private ToolbarButton selectModeTab() {

		if (modeTabOwner != this) {
			primaryModeTab = null;
			secondaryModeTab = null;
			defaultModeTab = null;
			modeTabOwner = this;
		}

		if (primaryModeTab == null) {
			// boutton ajout onglet
			primaryModeTab = new ToolbarButton(this, ConversationTab.homeNewIcon, 3);
		}

		if (secondaryModeTab == null) {
			// boutton ajout onglet
			secondaryModeTab = new ToolbarButton(this, ConversationTab.homeIcon, 3);
		}

		if (defaultModeTab == null) {
			// icône ajout onglet
			defaultModeTab = new ToolbarButton(this, ConversationTab.addIcon, 9);
		}

		if (AppState.isLive()) {
			if (AppState.isHighlighted) {
				activeTab = primaryModeTab;
			} else {
				// onglet ajout onglet normal
				activeTab = secondaryModeTab;
			}
		} else {
			activeTab = defaultModeTab;
		}

		return activeTab;
	}

	/**
	 * Change la sélection d'onglet.
	 * 
	 * @param index
	 *            numéro de l'onglet à sélectionner.
	 */
	public void setSelectedIndex(int index) {
		// In live mode, setColumnWidth gets the old index and setRowSpan gets the new one.
		if (AppState.isLive()) {
			session.setColumnWidth(selectedIndex);
		}
		selectedIndex = index;
		session.setFontSize(selectedIndex);
		if (AppState.isLive()) {
			session.setRowSpan(selectedIndex);
		}
	}

	/**
	 * Transmet l'état verrouillé à la session.
	 * 
	 * @param protectedState
	 *            état verrouillé si valeur vrai
	 */
	public void setLocked(boolean protectedState) {
		session.setItalic(protectedState);
	}

	/**
	 * Démarre si le mode le permet, sinon signale une erreur.
	 */
	public void start() {
		// mode is the depth read at construction or at the last rebuildTabs.
		if (mode == 0) {
			session.alignRight();
		} else {
			StringUtil.log("erreur_live_status");
		}
	}

	public void raiseHand() {
		session.alignLeft();
	}

	public void openNewTab() {
		// commande de création d'onglet
		CommandProcessor cCur = new CommandProcessor(session.lastSheet(), "nouveau", "onglet", "", 0, 0);

		// traitement uniquement si la commande doit produire un effet
		if (cCur.process()) {
			editor.processAction(cCur);
		}
	}

	public void submit() {
		session.sortAscending();
	}

	public void cancel() {
		session.hideRow();
	}

}
