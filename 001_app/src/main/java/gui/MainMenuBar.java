/*
 * Builds the main window's Swing menu bar and keeps its entries in step with whichever editor cell
 * is active. The constructor assembles every menu through lazy getters. Each getter creates its
 * item once, stores it in a field and returns that same instance on later calls; every item
 * receives the session, a command name and an argument string. After construction, updateMenus
 * decides from an EditorCell and static AppState which entries are visible, then calls
 * updateEnabled to decide which are enabled. updateChatIcons, updateOptionIcons and
 * updateLanguageMenu set check marks, and refreshFileLists rebuilds the favourite and recent
 * lists. Most update methods dereference fields directly, so they rely on the constructor having
 * built every menu first.
 */
package gui;

import app.editor.ChatSortState;
import app.editor.EditorCell;
import app.editor.HomeScreen;
import app.format.ConsList;
import app.format.FormulaInsertion;
import app.format.MathElement;
import app.format.StyleUtil;
import app.format.TagKeys;
import app2.AppState;
import app2.Messages;
import app2.Settings;
import gui.action.CommandMenu;
import gui.action.CommandMenuItem;
import gui.action.CommandRadioMenuItem;
import gui.action.FileMenuItem;
import gui.palette.PalettePane;
import rules.FileStore;

import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;

/**
 * Barre de menus de la fenêtre principale d'Epsilon.
 */
public class MainMenuBar extends JMenuBar {
    private JPopupMenu popupMenu = null;
    private CommandMenuItem pendingItem = null;
    private CommandMenuItem pendingMenu = null;
    private CommandMenu chatMenu = null;
    private CommandMenuItem homeAction = null;
    private CommandMenuItem refreshAction = null;
    private CommandMenuItem nameFirstAction = null;
    private CommandMenuItem surnameFirstAction = null;
    private CommandMenuItem extractContactsAction = null;
    private CommandMenuItem sortByNameParticipants = null;
    private CommandMenuItem sortByStatusParticipants = null;
    private CommandMenuItem freeModeAction = null;
    private CommandMenuItem timedModeAction = null;
    private CommandMenuItem superviseModeAction = null;
    private CommandMenuItem raiseHandAction = null;
    private CommandMenuItem interruptAction = null;
    private CommandMenuItem lowerHandOneAction = null;
    private CommandMenuItem lowerAllHandsAction = null;
    private CommandMenuItem soundNewMessageAction = null;
    private CommandMenuItem soundHandAction = null;
    private CommandMenuItem soundMoreHandAction = null;
    private CommandMenuItem sendOnEnterAction = null;
    private CommandMenuItem quitAction = null;
    private CommandMenu contactMenu = null;
    private CommandMenuItem sortByNameContact = null;
    private CommandMenuItem sortByStatusContact = null;
    private CommandMenuItem sortByDateContact = null;
    private CommandMenuItem sortByNewContact = null;
    private CommandMenuItem contactPhotoAction = null;
    private CommandMenu conversationMenu = null;
    private CommandMenuItem sortByTitle = null;
    private CommandMenuItem sortByAnimator = null;
    private CommandMenuItem sortByDateConversation = null;
    private CommandMenuItem sortByNewConversation = null;
    private CommandMenuItem animatorAction = null;
    private CommandMenu profileMenu = null;
    private CommandMenuItem hidePresenceAction = null;
    private CommandMenuItem connectEpsilonProfileAction = null;
    private CommandMenuItem logoutAction = null;
    private FileMenuItem uploadPhotoAction = null;
    private CommandMenu fileMenu = null;
    private CommandMenu exportMenu = null;
    private CommandMenuItem newTabAction = null;
    private CommandMenuItem openAction = null;
    private CommandMenuItem closeAction = null;
    private CommandMenuItem saveAction = null;
    private CommandMenuItem saveAsAction = null;
    private CommandMenuItem saveQuestionModeAction = null;
    private CommandMenuItem saveTestModeAction = null;
    private CommandMenuItem saveHtmlAction = null;
    private CommandMenuItem saveXhtmlAction = null;
    private CommandMenuItem importImageAction = null;
    private CommandMenuItem printAction = null;
    private CommandMenuItem quitFileAction = null;
    private CommandMenu favoritesMenu = null;
    private CommandMenu favoriteDirsMenu = null;
    private CommandMenuItem addFavoriteAction = null;
    private CommandMenuItem removeFavoriteAction = null;
    private CommandMenu recentFilesMenu = null;
    private CommandMenu recentDirsMenu = null;
    private CommandMenu editionMenu = null;
    private CommandMenuItem undoAction = null;
    private CommandMenuItem redoAction = null;
    private CommandMenuItem copyAction = null;
    private CommandMenuItem pasteAction = null;
    private CommandMenuItem pasteNoFormatAction = null;
    private CommandMenuItem cutAction = null;
    private CommandMenuItem copyHtmlSourceAction = null;
    private CommandMenuItem copyAsQuestionAction = null;
    private CommandMenuItem copyAsTestAction = null;
    private CommandMenuItem separateAction = null;
    private CommandMenuItem toMathAction = null;
    private CommandMenuItem toTextAction = null;
    private CommandMenuItem changeOperatorAction = null;
    private CommandMenuItem cleanAction = null;
    private CommandMenuItem hideQuestionAction = null;
    private CommandMenuItem quoteMoreAction = null;
    private CommandMenuItem quoteLessAction = null;
    private CommandMenuItem searchAction = null;
    private CommandMenuItem refreshEditAction = null;
    private CommandMenuItem editMetaAction = null;
    private CommandMenuItem insertMetaAction = null;
    private CommandMenu styleMenu = null;
    private CommandMenuItem boldAction = null;
    private CommandMenuItem italicAction = null;
    private CommandMenuItem zoomInAction = null;
    private CommandMenuItem zoomOutAction = null;
    private CommandMenuItem zoomResetAction = null;
    private CommandMenuItem alignLeftAction = null;
    private CommandMenuItem alignCenterAction = null;
    private CommandMenuItem normalStyleAction = null;
    private CommandMenuItem titleAction = null;
    private CommandMenuItem heading1Action = null;
    private CommandMenuItem heading2Action = null;
    private CommandMenu editMenu = null;
    private CommandMenuItem editAction = null;
    private CommandMenu calculMenu = null;
    private CommandMenuItem exactCalculAction = null;
    private CommandMenuItem decimalAction = null;
    private CommandMenuItem fractionAction = null;
    private CommandMenuItem approxCalculAction = null;
    private CommandMenuItem simplifyTermsAction = null;
    private CommandMenuItem combineExponentsAction = null;
    private CommandMenu zoomMenu = null;
    /**
     * Created inside getZoomMenu and filled with the twelve zoom radio items, so that selecting
     * one clears the others. It stays null until that menu is built.
     */
    private ButtonGroup zoomGroup;
    private CommandRadioMenuItem zoom0Action = null;
    private CommandRadioMenuItem zoom1Action = null;
    private CommandRadioMenuItem zoom2Action = null;
    private CommandRadioMenuItem zoom3Action = null;
    private CommandRadioMenuItem zoom4Action = null;
    private CommandRadioMenuItem zoom5Action = null;
    private CommandRadioMenuItem zoom6Action = null;
    private CommandRadioMenuItem zoom7Action = null;
    private CommandRadioMenuItem zoom8Action = null;
    private CommandRadioMenuItem zoom9Action = null;
    private CommandRadioMenuItem zoom10Action = null;
    private CommandRadioMenuItem zoom11Action = null;
    private CommandMenu tableMenu = null;
    private CommandMenuItem insertTabAux = null;
    private CommandMenuItem insertTabMath = null;
    private CommandMenuItem insertMatrix = null;
    private CommandMenuItem addLineBefore = null;
    private CommandMenuItem addLineAfter = null;
    private CommandMenuItem addColumnLeft = null;
    private CommandMenuItem addColumnRight = null;
    private CommandMenuItem insertCellRow = null;
    private CommandMenuItem insertCellColumn = null;
    private CommandMenuItem deleteLine = null;
    private CommandMenuItem deleteColumn = null;
    private CommandMenuItem deleteCellRow = null;
    private CommandMenuItem deleteCellColumn = null;
    private CommandMenuItem convertToTable = null;
    private CommandMenuItem convertToMathTable = null;
    private CommandMenuItem changeTableOperator = null;
    private CommandMenu languageMenu = null;
    private CommandMenuItem frenchAction = null;
    private CommandMenuItem englishAction = null;
    private CommandMenuItem translateAction = null;
    private CommandMenuItem otherLanguageLocalAction = null;
    private CommandMenuItem otherLanguageWebAction = null;
    private CommandMenuItem otherLanguageFileAction = null;
    private CommandMenuItem otherLanguageWebLabelAction = null;
    private CommandMenu optionsMenu;
    private CommandMenuItem firstSpareOption = null;
    private CommandMenuItem secondSpareOption = null;
    private CommandMenuItem thirdSpareOption = null;
    private CommandMenuItem fourthSpareOption = null;
    private CommandMenuItem popupAltAction = null;
    private CommandMenuItem popupValidationAction = null;
    private CommandMenuItem showUnknownLatexAction = null;
    private CommandMenuItem reduceAfterActionAction = null;
    private CommandMenu operatorsMenu = null;
    private CommandMenuItem elementaryExamplesAction = null;
    private CommandMenuItem otherExamplesAction = null;
    private CommandMenuItem operatorCommandsAction = null;
    private CommandMenu forumMenu = null;
    private CommandMenuItem publishAction = null;
    private CommandMenu sendMenu = null;
    private CommandMenuItem sendDirectlyAction = null;
    private CommandMenuItem copyForEmailAction;
    private CommandMenuItem copyForEmailHtmlAction;
    private CommandMenuItem copyForEmailQuestionAction;
    private CommandMenuItem copyForEmailTestAction;
    private CommandMenuItem explainBccAction;
    private CommandMenuItem sendBccAction;
    private CommandMenuItem removeStarAction;
    private CommandMenuItem removeStarLinesAction;
    private CommandMenuItem getFortyAddressesAction;
    private CommandMenuItem changeAddressFileAction;
    private CommandMenu questionnaireMenu = null;
    private CommandMenu changeChoiceMenu = null;
    private CommandMenuItem insertHeaderAction = null;
    private CommandMenuItem insertChoiceAction = null;
    private CommandMenuItem insertCheckboxChoiceAction = null;
    private CommandMenuItem insertUniqueChoiceAction = null;
    private CommandMenuItem addItemBeforeAction = null;
    private CommandMenuItem addItemAfterAction = null;
    private CommandMenuItem removeItemAction = null;
    private CommandMenuItem insertAnswerAction = null;
    private CommandMenuItem insertDraftAction = null;
    private CommandMenuItem uniqueChoiceAction = null;
    private CommandMenuItem checkboxChoiceAction = null;
    private CommandMenuItem radioChoiceAction = null;
    private CommandMenuItem insertOrAnswerAction = null;
    private CommandMenuItem comparisonLevelAction = null;
    private CommandMenuItem analyseAnswersAction = null;
    private CommandMenuItem scoreExplainAction = null;
    private CommandMenu resultMenu;
    private CommandMenuItem resultAction;
    private CommandMenuItem correctAction;
    private CommandMenu linkMenu;
    private CommandMenuItem insertLinkAction;
    private CommandMenu webMenu;
    private CommandMenuItem connectEpsilonWebAction = null;
    private CommandMenuItem openWebAction = null;
    private CommandMenuItem enterUrlAction = null;
    private CommandMenu webFavoritesMenu = null;
    private CommandMenuItem addWebFavoriteAction = null;
    private CommandMenuItem removeWebFavoriteAction = null;
    private CommandMenu webRecentFilesMenu = null;
    private CommandMenuItem saveWebEplwAction = null;
    private CommandMenuItem saveWebHtmlAction = null;
    private CommandMenuItem saveWebEplwHtmlAction = null;
    private CommandMenuItem saveWebQuestionAction = null;
    private CommandMenuItem saveWebTestAction = null;
    private CommandMenuItem newLiveAction = null;
    private CommandMenuItem newLiveNAction = null;
    private CommandMenuItem newChatAction = null;
    private CommandMenuItem editPseudoAction = null;
    private CommandMenuItem spareWebAction = null;
    private CommandMenu connectionMenu;
    private CommandMenuItem connectEpsilonAction = null;
    private CommandMenuItem connectLocationAction = null;
    private CommandMenuItem spareConnectionAction = null;
    private CommandMenu spaceLocationMenu;
    private CommandMenuItem removeLocationAction = null;
    private CommandMenuItem duplicateLocationAction = null;
    private CommandMenuItem editSpaceAction = null;
    private CommandMenuItem spaceSizeAction = null;
    private CommandMenuItem listSharesAction = null;
    private CommandMenuItem shareReadAction = null;
    private CommandMenuItem shareWriteAction = null;
    private CommandMenuItem shareNoneAction = null;
    private CommandMenu fileExplorerMenu;
    private CommandMenuItem newFolderAction = null;
    private CommandMenuItem editFolderTitleAction = null;
    private CommandMenuItem depositFileAction = null;
    private CommandMenuItem deleteFileAction = null;
    private CommandMenuItem rebuildIndexAction = null;
    private CommandMenuItem listLocationsAction = null;
    private CommandMenu urlMenu;
    private CommandMenuItem enterUrlMenuAction = null;
    private CommandMenu helpMenu;
    private CommandMenuItem manualAction;
    private CommandMenuItem tutorialAction;
    private CommandMenuItem manualTutorialAction;
    private CommandMenuItem creativeCommonsAction;
    private CommandMenuItem homeHelpAction;
    private CommandMenuItem basicModeAction;
    private CommandMenuItem plusModeAction;
    private CommandMenuItem premiumModeAction;
    private CommandMenu closeUpdateMenu;
    private CommandMenuItem closeUpdateAction;
    private CommandMenu translationMenu;
    private CommandMenuItem loadTranslationAction;
    private CommandMenuItem newTranslationAction;
    private CommandMenuItem saveTranslationAction;
    private CommandMenu documentMenu;
    private DocumentPanel owner = null;
    /**
     * Passed to every item built by the getters, so it must be assigned before the first getter
     * runs; the constructor does this before adding any menu.
     */
    private FocusManager session;
    /**
     * Passed to the FileMenuItem entries for open, save, save-as, export and deposit, and to the
     * directory entries built by addMenuItem. The reference is handed over when each item is
     * created, so reassigning this field later would not reach items that already exist.
     */
    private JFileChooser openChooser = null;
    /**
     * Passed only to the image import item and the photo upload item.
     */
    private JFileChooser saveChooser = null;
    private CommandMenuItem extraAction = null;
    /**
     * Loaded lazily by checkedIcon. Because it is static, one icon object is shared by every
     * checked entry of every menu bar instance.
     */
    private static ImageIcon checkedIconCache = null;
    private static ImageIcon blankIcon = null;

    /**
     * Constructeur de la barre de menus principale.
     * 
     * @param session     contrôleur central de l'éditeur
     * @param openChooser sélecteur de fichier pour l'ouverture et l'enregistrement
     * @param saveChooser sélecteur de fichier pour les images
     * @param palette     barre d'outils principale
     */
    public MainMenuBar(FocusManager session, JFileChooser openChooser, JFileChooser saveChooser, PalettePane palette) {
        setName("barreMenu");

        // The choosers and the session are stored before any menu is built because the getters
        // pass these fields to the items they create. Assigning them after the add calls would
        // hand null to every item.
        this.openChooser = openChooser;
        this.saveChooser = saveChooser;
        this.session = session;

        // Keeps the bar out of keyboard focus traversal; many of the menus built below call
        // setFocusable(false) on themselves as well.
        setFocusable(false);
        // The add order fixes the left-to-right order of the menus in the bar. It also matters
        // that the chat menu and the calcul menu are built before the options menu: getOptionsMenu
        // calls updateOptionIcons, which sets icons on toggles created by those two menus and
        // would throw a NullPointerException if they did not exist yet.
        add(getChatMenu());
        add(getProfileMenu());
        add(getContactMenu());
        add(getConversationMenu());
        add(getFileMenu());
        add(getWebMenu());
        add(getConnectionMenu());

        add(getSpaceLocationMenu());
        add(getFileExplorerMenu());
        add(getUrlMenu());
        // The document menu is created with no items, and updateMenus hides it on every call.
        add(getDocumentMenu());
        add(getEditionMenu());
        add(getStyleMenu());
        add(getZoomMenu());
        add(getCalculMenu());
        add(getTableMenu());

        add(getLinkMenu());
        add(getQuestionnaireMenu());
        add(getOperatorsMenu());
        // getEditionMenu has already placed this same editMenu instance inside the edition menu. A
        // Swing component has only one parent, so adding it to the bar here removes it from the
        // edition menu, and it ends up as a top-level menu.
        add(getEditMenu());
        add(getForumMenu());
        add(getSendMenu());
        add(getResultMenu());
        add(getOptionsMenu());
        add(getLanguageMenu());

        // updateMenus shows the last three menus only for particular cells: help with document or
        // meta- cells, translation on a traduction cell, and close-update away from document and
        // choix cells.
        add(getAideMenu());
        add(getTranslationMenu());
        add(getCloseUpdateMenu());

    }

    /** Sous-menu -> "Insérer tableau" (insere_tab). */
    private CommandMenuItem getInsertTabAux() {
        // Built once and listed first in the table menu. The third and fourth constructor
        // arguments are the session command, insere, and the argument passed with it. The argument
        // is kept exactly as written here.
        if (insertTabAux == null)
            insertTabAux = new CommandMenuItem("insere_tab", session, "insere", "taxblexaux");
        return insertTabAux;
    }

    /** Sous-menu -> "Insérer tableau math" (insere_tab_math). */
    private CommandMenuItem getInsertTabMath() {
        if (insertTabMath == null)
            insertTabMath = new CommandMenuItem("insere_tab_math", session, "insere", "taxblex");
        return insertTabMath;
    }

    /** Sous-menu -> "Insérer matrice" (insere_mat). */
    private CommandMenuItem getInsertMatrix() {
        if (insertMatrix == null)
            insertMatrix = new CommandMenuItem("insere_mat", session, "insere", "mxaxt");
        return insertMatrix;
    }

    /** Sous-menu -> "Ajout ligne avant" (ajout_ligne_avant). */
    private CommandMenuItem getAddLineBefore() {
        // Shares command insere and the newline argument with getAddLineAfter and with the
        // questionnaire's add-item-before and add-item-after entries. Only the fifth argument
        // tells them apart: A here and for add-item-before, C for the two after variants. All four
        // pass true as the sixth argument.
        if (addLineBefore == null)
            addLineBefore = new CommandMenuItem("ajout_ligne_avant", session, "insere", "\n", "A", true);
        return addLineBefore;
    }

    /** Sous-menu -> "Ajout ligne après" (ajout_ligne_apres). */
    private CommandMenuItem getAddLineAfter() {
        // Identical to the line-before item except that it passes C where that item passes A.
        if (addLineAfter == null)
            addLineAfter = new CommandMenuItem("ajout_ligne_apres", session, "insere", "\n", "C", true);
        return addLineAfter;
    }

    /** Sous-menu -> "Ajout colonne à gauche" (ajout_colo_gauche). */
    private CommandMenuItem getAddColumnLeft() {
        // Column insertion passes a single space as the argument where line insertion passes a
        // newline. As with lines, A is used here and C in getAddColumnRight, and both end with
        // true.
        if (addColumnLeft == null)
            addColumnLeft = new CommandMenuItem("ajout_colo_gauche", session, "insere", " ", "A", true);
        return addColumnLeft;
    }

    /** Sous-menu -> "Ajout colonne à droite" (ajout_colo_droite). */
    private CommandMenuItem getAddColumnRight() {
        if (addColumnRight == null)
            addColumnRight = new CommandMenuItem("ajout_colo_droite", session, "insere", " ", "C", true);
        return addColumnRight;
    }

    /** Sous-menu -> "Insérer case ligne" (insere_case_ligne). */
    private CommandMenuItem getInsertCellRow() {
        // Uses the five-argument constructor, with no trailing flag. The row-cell item pairs C
        // with decaledroite, while the column-cell item pairs A with decalebas.
        if (insertCellRow == null)
            insertCellRow = new CommandMenuItem("insere_case_ligne", session, "insere", "decaledroite", "C");
        return insertCellRow;
    }

    /** Sous-menu -> "Insérer case colonne" (insere_case_colon). */
    private CommandMenuItem getInsertCellColumn() {
        if (insertCellColumn == null)
            insertCellColumn = new CommandMenuItem("insere_case_colon", session, "insere", "decalebas", "A");
        return insertCellColumn;
    }

    /** Sous-menu -> "Supprimer ligne" (suppr_ligne). */
    private CommandMenuItem getDeleteLine() {
        // All four delete entries send command suppr. The whole-line and whole-column items pass
        // bs, the single-cell items pass del, and within each pair C and A tell the items apart.
        // getRemoveItemAction in the questionnaire menu uses exactly the same suppr, bs and C
        // combination as this item.
        if (deleteLine == null)
            deleteLine = new CommandMenuItem("suppr_ligne", session, "suppr", "bs", "C");
        return deleteLine;
    }

    /** Sous-menu -> "Supprimer colonne" (suppr_colon). */
    private CommandMenuItem getDeleteColumn() {
        if (deleteColumn == null)
            deleteColumn = new CommandMenuItem("suppr_colon", session, "suppr", "bs", "A");
        return deleteColumn;
    }

    /** Sous-menu -> "Supprimer case ligne" (suppr_case_ligne). */
    private CommandMenuItem getDeleteCellRow() {
        if (deleteCellRow == null)
            deleteCellRow = new CommandMenuItem("suppr_case_ligne", session, "suppr", "del", "C");
        return deleteCellRow;
    }

    /** Sous-menu -> "Supprimer case colonne" (suppr_case_colon). */
    private CommandMenuItem getDeleteCellColumn() {
        if (deleteCellColumn == null)
            deleteCellColumn = new CommandMenuItem("suppr_case_colon", session, "suppr", "del", "A");
        return deleteCellColumn;
    }

    /** Sous-menu -> "Convertir en tableau" (to_tableau). */
    private CommandMenuItem getConvertToTable() {
        // The two conversion items and the shape change go through command edite rather than
        // insere. Each conversion passes its own label key as its argument.
        if (convertToTable == null)
            convertToTable = new CommandMenuItem("to_tableau", session, "edite", "to_tableau");
        return convertToTable;
    }

    /** Sous-menu -> "Convertir en tableau math" (to_table_math). */
    private CommandMenuItem getConvertToMathTable() {
        if (convertToMathTable == null)
            convertToMathTable = new CommandMenuItem("to_table_math", session, "edite", "to_table_math");
        return convertToMathTable;
    }

    /** Sous-menu -> "Changer de forme" (changer_forme). */
    private CommandMenuItem getChangeTableOperator() {
        // Sends changer_operateur_table, while the edition menu's getChangeOperatorAction sends
        // changer_operateur through the same edite command.
        if (changeTableOperator == null)
            changeTableOperator = new CommandMenuItem("changer_forme", session, "edite", "changer_operateur_table");
        return changeTableOperator;
    }

    /** Menu Tableau. */
    private CommandMenu getTableMenu() {
        // Built once. Separators split the entries into insertion, line, column, cell insertion,
        // deletion, conversion and shape groups. updateMenus shows the menu only on a document
        // cell whose authState allows editing, and updateEnabled enables it only for a cell tagged
        // principal.
        if (tableMenu == null) {
            tableMenu = new CommandMenu("tableau");
            tableMenu.setName("mTableau");
            tableMenu.setFocusable(false);
            tableMenu.add(getInsertTabAux());
            tableMenu.add(getInsertMatrix());
            tableMenu.add(getInsertTabMath());
            tableMenu.addSeparator();
            tableMenu.add(getAddLineBefore());
            tableMenu.add(getAddLineAfter());
            tableMenu.addSeparator();
            tableMenu.add(getAddColumnLeft());
            tableMenu.add(getAddColumnRight());
            tableMenu.addSeparator();
            tableMenu.add(getInsertCellRow());
            tableMenu.add(getInsertCellColumn());
            tableMenu.addSeparator();
            tableMenu.add(getDeleteLine());
            tableMenu.add(getDeleteColumn());
            tableMenu.addSeparator();
            tableMenu.add(getDeleteCellRow());
            tableMenu.add(getDeleteCellColumn());
            tableMenu.addSeparator();
            tableMenu.add(getConvertToTable());
            tableMenu.add(getConvertToMathTable());
            tableMenu.addSeparator();
            tableMenu.add(getChangeTableOperator());
        }
        return tableMenu;
    }

    private CommandMenu getChatMenu() {
        // Built once and added first to the bar. updateMenus shows it only while AppState.isChat
        // is true and the active cell has kind document or accueil. Inside it, the mode and hand
        // items also depend on the cell's isSignatureValid result, and the participant sort items
        // depend on depth and cursor style.
        if (chatMenu == null) {
            chatMenu = new CommandMenu("EpsilonChat");
            chatMenu.setName("mEpsilonChat");
            chatMenu.setFocusable(false);
            chatMenu.add(getHomeAction());
            chatMenu.add(getRefreshAction());
            chatMenu.addSeparator();
            chatMenu.add(getNameFirstAction());
            chatMenu.add(getSurnameFirstAction());
            chatMenu.addSeparator();
            chatMenu.add(getSortByNameParticipants());
            chatMenu.add(getSortByStatusParticipants());
            chatMenu.addSeparator();
            chatMenu.add(getFreeModeAction());
            chatMenu.add(getTimedModeAction());
            chatMenu.add(getSuperviseModeAction());
            chatMenu.addSeparator();
            chatMenu.add(getRaiseHandAction());
            chatMenu.add(getInterruptAction());
            chatMenu.add(getLowerAllHandsAction());
            chatMenu.add(getLowerHandOneAction());
            chatMenu.addSeparator();
            chatMenu.add(getSendOnEnterAction());
            chatMenu.add(getSoundNewMessageAction());
            chatMenu.add(getSoundHandAction());
            chatMenu.add(getSoundMoreHandAction());
            chatMenu.addSeparator();
            chatMenu.add(getQuitAction());
        }
        return chatMenu;
    }

    private CommandMenuItem getHomeAction() {
        // The help menu gets a separate item with the same label, command and icon from
        // getHomeHelpAction, because one Swing component can sit in only one menu. updateMenus
        // hides this chat-menu copy on the accueil cell.
        if (homeAction == null) {
            homeAction = new CommandMenuItem("accueil", session, "message_accueil", "");
            homeAction.setIcon(new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/home.png")));
        }
        return homeAction;
    }

    private CommandMenuItem getRefreshAction() {
        // Same label, command and icon as getRefreshEditAction, but a distinct instance so that
        // each menu can hold its own copy.
        if (refreshAction == null) {
            refreshAction = new CommandMenuItem("rafraichir", session, "rafraichir", "");
            refreshAction.setIcon(
                    new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/view-refresh.png")));
        }
        return refreshAction;
    }

    private CommandMenuItem getLogoutAction() {
        // Shown by updateMenus only when AppState.hasSiteName is true. The profile menu's connect
        // item is shown in the opposite case, so exactly one of the two is visible.
        if (logoutAction == null) {
            logoutAction = new CommandMenuItem("deconnexion", session, "deconnexion", "");
        }
        return logoutAction;
    }

    private CommandMenuItem getHidePresenceAction() {
        // Visible only on the accueil cell and enabled only with a site name. updateChatIcons
        // checks it when ConsList.intAt(AppState.userTree, 6) returns 4.
        if (hidePresenceAction == null) {
            hidePresenceAction = new CommandMenuItem("masquerpresence", session, "masquerpresence", "");
        }
        return hidePresenceAction;
    }

    private CommandMenuItem getNameFirstAction() {
        // Both name-order items send command nomprenom and differ only in their argument.
        // updateChatIcons checks this one when ChatSortState.nomFirst is true and the other when
        // it is false, so exactly one of them carries the mark.
        if (nameFirstAction == null) {
            nameFirstAction = new CommandMenuItem("nom_prenom", session, "nomprenom", "nomprenom");
        }
        return nameFirstAction;
    }

    private CommandMenuItem getSurnameFirstAction() {
        if (surnameFirstAction == null) {
            surnameFirstAction = new CommandMenuItem("prenom_nom", session, "nomprenom", "prenomnom");
        }
        return surnameFirstAction;

    }

    private CommandMenuItem getQuitAction() {
        // The file menu builds its own quit item through getQuitFileAction, with the same command
        // and icon.
        if (quitAction == null) {
            quitAction = new CommandMenuItem("quitter", session, "quitter", "");
            quitAction.setIcon(
                    new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/system-log-out.png")));
        }
        return quitAction;
    }

    private CommandMenu getProfileMenu() {
        // Visible only while AppState.isChat is true on the accueil cell. It holds both the
        // connect item and the logout item; updateMenus shows exactly one of them, depending on
        // whether a site name is set.
        if (profileMenu == null) {
            profileMenu = new CommandMenu("monprofil");
            profileMenu.setName("monProfil");
            profileMenu.setFocusable(false);
            profileMenu.add(getHidePresenceAction());
            profileMenu.add(getUploadPhotoAction());
            profileMenu.addSeparator();
            profileMenu.add(getConnectEpsilonProfileAction());
            profileMenu.add(getLogoutAction());
        }
        return profileMenu;
    }

    private CommandMenu getContactMenu() {
        // Visible only while AppState.isChat is true, on the accueil cell, with a site name. The
        // four sort items and the photo toggle all send tri_contact. updateChatIcons checks the
        // sort item whose argument equals ChatSortState.contactSortKey: a key of pardate checks
        // only the date item, and a key that matches none leaves all four unchecked.
        if (contactMenu == null) {
            contactMenu = new CommandMenu("contacts");
            contactMenu.setName("mContact");
            contactMenu.setFocusable(false);
            contactMenu.add(getSortByNameContact());
            contactMenu.add(getSortByStatusContact());
            contactMenu.add(getSortByDateContact());
            contactMenu.add(getSortByNewContact());
            contactMenu.addSeparator();
            contactMenu.add(getContactPhotoAction());
            contactMenu.addSeparator();
            contactMenu.add(getExtractContactsAction());
        }
        return contactMenu;
    }

    private CommandMenuItem getExtractContactsAction() {
        // Sends its own command, traitecontacts, unlike the tri_contact items around it. It is
        // shown only on the accueil cell.
        if (extractContactsAction == null) {
            extractContactsAction = new CommandMenuItem("extraction_de_contacts", session, "traitecontacts",
                    "collercontacts");
        }
        return extractContactsAction;
    }

    private CommandMenuItem getSortByNameContact() {
        // The argument parnom is the same string that updateChatIcons compares with
        // contactSortKey. Renaming it on only one side would leave this item permanently
        // unchecked.
        if (sortByNameContact == null) {
            sortByNameContact = new CommandMenuItem("parnom", session, "tri_contact", "parnom");
        }
        return sortByNameContact;
    }

    private CommandMenuItem getSortByStatusContact() {
        // Checked by updateChatIcons when contactSortKey equals parstatut, the argument it sends.
        if (sortByStatusContact == null) {
            sortByStatusContact = new CommandMenuItem("parstatut", session, "tri_contact", "parstatut");
        }
        return sortByStatusContact;
    }

    private CommandMenuItem getSortByDateContact() {
        // Checked when contactSortKey equals pardate. The conversation menu has a separate pardate
        // item that is compared with a different key.
        if (sortByDateContact == null) {
            sortByDateContact = new CommandMenuItem("pardate", session, "tri_contact", "pardate");
        }
        return sortByDateContact;
    }

    private CommandMenuItem getSortByNewContact() {
        // Checked when contactSortKey equals parnewthings.
        if (sortByNewContact == null) {
            sortByNewContact = new CommandMenuItem("parnewthings", session, "tri_contact", "parnewthings");
        }
        return sortByNewContact;
    }

    private CommandMenuItem getContactPhotoAction() {
        // Sends tri_contact with avec_photo, but its check mark follows HomeScreen.showIndexes
        // rather than contactSortKey, so its mark does not move with the four sort entries.
        if (contactPhotoAction == null) {
            contactPhotoAction = new CommandMenuItem("photo", session, "tri_contact", "avec_photo");
        }
        return contactPhotoAction;
    }

    private CommandMenuItem getSortByNameParticipants() {
        // Uses the same label key, parnom, as the contact sort item but sends tri_participants. It
        // is shown only away from the accueil cell, at a depth above zero with cursor style C, and
        // its mark follows ChatSortState.participantsSortKey.
        if (sortByNameParticipants == null) {
            sortByNameParticipants = new CommandMenuItem("parnom", session, "tri_participants", "parnom");
        }
        return sortByNameParticipants;
    }

    private CommandMenuItem getSortByStatusParticipants() {
        // Same visibility rule as the participant name sort; checked when participantsSortKey
        // equals parstatut.
        if (sortByStatusParticipants == null) {
            sortByStatusParticipants = new CommandMenuItem("parstatut", session, "tri_participants", "parstatut");
        }
        return sortByStatusParticipants;
    }

    private CommandMenu getConversationMenu() {
        // Visible under the same three conditions as the contact menu. Its sort items send
        // tri_conversation, and updateChatIcons compares their arguments with
        // ChatSortState.conversationSortKey.
        if (conversationMenu == null) {
            conversationMenu = new CommandMenu("conversations");
            conversationMenu.setName("mConversation");
            conversationMenu.setFocusable(false);
            conversationMenu.add(getSortByTitle());
            conversationMenu.add(getSortByAnimator());
            conversationMenu.add(getSortByDateConversation());
            conversationMenu.add(getSortByNewConversation());
            conversationMenu.addSeparator();
            conversationMenu.add(getAnimatorAction());
        }
        return conversationMenu;
    }

    private CommandMenuItem getSortByTitle() {
        // Checked when conversationSortKey equals partitre.
        if (sortByTitle == null) {
            sortByTitle = new CommandMenuItem("partitre", session, "tri_conversation", "partitre");
        }
        return sortByTitle;
    }

    private CommandMenuItem getSortByAnimator() {
        // Checked when conversationSortKey equals paranimateur.
        if (sortByAnimator == null) {
            sortByAnimator = new CommandMenuItem("paranimateur", session, "tri_conversation", "paranimateur");
        }
        return sortByAnimator;
    }

    private CommandMenuItem getSortByDateConversation() {
        // A separate instance from the contact pardate item. Its mark follows conversationSortKey,
        // not contactSortKey.
        if (sortByDateConversation == null) {
            sortByDateConversation = new CommandMenuItem("pardate", session, "tri_conversation", "pardate");
        }
        return sortByDateConversation;
    }

    private CommandMenuItem getSortByNewConversation() {
        // Checked when conversationSortKey equals parnewthings.
        if (sortByNewConversation == null) {
            sortByNewConversation = new CommandMenuItem("parnewthings", session, "tri_conversation", "parnewthings");
        }
        return sortByNewConversation;
    }

    private CommandMenuItem getAnimatorAction() {
        // Sends avec_animateur under tri_conversation, but its check mark comes from
        // HomeScreen.showTitles and is independent of the sort key.
        if (animatorAction == null) {
            animatorAction = new CommandMenuItem("animateur", session, "tri_conversation", "avec_animateur");
        }
        return animatorAction;
    }

    /**
     * Menu Fichier.
     */
    private CommandMenu getFileMenu() {
        // Built once, with mnemonic F. The menu itself is visible only on a document cell with
        // export rights, copy rights or read access. Inside it, the favourite, recent, new-tab and
        // open entries are also hidden while AppState.isChat is true. The four list submenus start
        // empty until refreshFileLists fills them.
        if (fileMenu == null) {
            fileMenu = new CommandMenu("fichier");
            fileMenu.setName("mFichier");
            fileMenu.setMnemonic(KeyEvent.VK_F);
            fileMenu.setFocusable(false);

            fileMenu.add(getFavoritesMenu());
            fileMenu.add(getFavoriteDirsMenu());
            fileMenu.add(getAddFavoriteAction());
            fileMenu.add(getRemoveFavoriteAction());
            fileMenu.addSeparator();
            fileMenu.add(getRecentFilesMenu());
            fileMenu.add(getRecentDirsMenu());
            fileMenu.addSeparator();
            fileMenu.add(getNewTabAction());
            fileMenu.add(getOpenAction());
            fileMenu.add(getCloseAction());
            fileMenu.addSeparator();

            fileMenu.add(getImportImageAction());
            fileMenu.addSeparator();
            // Save and save-as are both FileMenuItem entries using openChooser, but they send
            // different commands: writefile for save and writefileAs for save-as.
            fileMenu.add(getSaveAction());
            fileMenu.add(getSaveAsAction());
            fileMenu.addSeparator();

            // These two reuse writefileAs, as the HTML and XHTML exports do, and pass a format
            // argument of question or test.
            fileMenu.add(getSaveQuestionModeAction());
            fileMenu.add(getSaveTestModeAction());

            fileMenu.addSeparator();
            fileMenu.add(getExportMenu());
            fileMenu.addSeparator();
            fileMenu.add(getPrintAction());
            fileMenu.addSeparator();
            fileMenu.add(getQuitFileAction());
        }
        return fileMenu;
    }

    private CommandMenu getExportMenu() {
        // Both exports send writefileAs with argument HTML or XHTML, through the same openChooser
        // that save-as uses. updateMenus sets no visibility rule on this submenu.
        if (exportMenu == null) {
            exportMenu = new CommandMenu("exporter");
            exportMenu.setName("mExporter");
            exportMenu.setFocusable(false);
            exportMenu.add(getSaveHtmlAction());
            exportMenu.add(getSaveXhtmlAction());
        }
        return exportMenu;
    }

    private CommandMenu getEditMenu() {
        // Holds the single editer item. updateMenus shows it only on a document cell whose
        // authState allows publishing.
        if (editMenu == null) {
            editMenu = new CommandMenu("editer");
            editMenu.setName("mEditer");
            editMenu.setFocusable(false);
            editMenu.add(getEditAction());
        }
        return editMenu;
    }

    private CommandMenuItem getEditAction() {
        if (editAction == null) {
            editAction = new CommandMenuItem("editer", session, "editer", "");
        }
        return editAction;
    }

    private CommandMenu getEditionMenu() {
        // Built once. It is visible for document and meta- cells and enabled only for cells tagged
        // principal. Several entries inside are hidden further: undo, redo, cut and both pastes
        // need edit rights, and the two quote items need write mode.
        if (editionMenu == null) {
            editionMenu = new CommandMenu("edition");
            editionMenu.setName("mEdition");
            editionMenu.setFocusable(false);
            editionMenu.add(getEditMenu());
            editionMenu.add(getUndoAction());
            editionMenu.add(getRedoAction());
            editionMenu.add(getRefreshEditAction());
            editionMenu.addSeparator();
            editionMenu.add(getCutAction());
            editionMenu.add(getCopyAction());
            editionMenu.add(getCopyHtmlSourceAction());
            editionMenu.add(getCopyAsQuestionAction());
            editionMenu.add(getCopyAsTestAction());
            editionMenu.add(getPasteAction());
            editionMenu.add(getPasteNoFormatAction());
            editionMenu.addSeparator();
            editionMenu.add(getSearchAction());
            editionMenu.addSeparator();
            editionMenu.add(getToMathAction());
            editionMenu.add(getToTextAction());
            editionMenu.addSeparator();
            editionMenu.add(getChangeOperatorAction());
            editionMenu.addSeparator();
            editionMenu.add(getCleanAction());
            editionMenu.add(getHideQuestionAction());
            editionMenu.add(getSeparateAction());
            editionMenu.addSeparator();
            editionMenu.add(getQuoteMoreAction());
            editionMenu.add(getQuoteLessAction());
            editionMenu.addSeparator();
            editionMenu.add(getEditMetaAction());
            editionMenu.add(getInsertMetaAction());
        }
        return editionMenu;
    }

    private CommandMenuItem getEditMetaAction() {
        // Sends editer_meta with argument meta-doc. It is visible only in write mode on a document
        // cell, and enabled only at depth 0 of a principal cell.
        if (editMetaAction == null) {
            editMetaAction = new CommandMenuItem("editer_meta", session, "editer_meta", "meta-doc");
            editMetaAction.setName("mAfficherMeta");
            editMetaAction.setFocusable(false);
        }
        return editMetaAction;
    }

    private CommandMenuItem getInsertMetaAction() {
        // Carries the same component name, mAfficherMeta, as the edit-meta item, so the name alone
        // does not distinguish the two. Both follow the same visibility and enablement rules.
        if (insertMetaAction == null) {
            insertMetaAction = new CommandMenuItem("inserer_meta", session, "inserer_meta", "");
            insertMetaAction.setName("mAfficherMeta");
            insertMetaAction.setFocusable(false);
        }
        return insertMetaAction;
    }

    private CommandMenu getStyleMenu() {
        // Follows the same rules as the edition menu: visible for document and meta- cells,
        // enabled for principal cells.
        if (styleMenu == null) {
            styleMenu = new CommandMenu("style");
            styleMenu.setName("mStyle");
            styleMenu.setFocusable(false);
            styleMenu.add(getBoldAction());
            styleMenu.add(getItalicAction());
            styleMenu.addSeparator();
            styleMenu.add(getZoomResetAction());
            styleMenu.add(getZoomInAction());
            styleMenu.add(getZoomOutAction());
            styleMenu.addSeparator();
            styleMenu.add(getAlignLeftAction());
            styleMenu.add(getAlignCenterAction());
            styleMenu.addSeparator();
            styleMenu.add(getTitleAction());
            styleMenu.add(getHeading1Action());
            styleMenu.add(getHeading2Action());
            styleMenu.add(getNormalStyleAction());
        }
        return styleMenu;
    }

    private CommandMenuItem getBoldAction() {
        // Unlike most getters here, it sets the icon outside the null check, so every call builds
        // a new ImageIcon. getStyleMenu is the only caller and runs its body once, so in practice
        // the icon is loaded once.
        if (boldAction == null) {
            boldAction = new CommandMenuItem("gras_normal", session, "edite", "gras");
        }
        boldAction.setIcon(new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/format-text-bold.png")));
        return boldAction;
    }

    private CommandMenuItem getItalicAction() {
        // Same pattern as getBoldAction: the icon is replaced on every call.
        if (italicAction == null) {
            italicAction = new CommandMenuItem("italique_normal", session, "edite", "italique");
        }
        italicAction.setIcon(
                new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/format-text-italic.png")));
        return italicAction;
    }

    private CommandMenuItem getZoomInAction() {
        // The three relative-size items send edite with zoomPlus, zoomMoins or zoom100. They are
        // separate from the radio items of the zoom menu, which send changezoom.
        if (zoomInAction == null) {
            zoomInAction = new CommandMenuItem("taille_plus", session, "edite", "zoomPlus");
        }
        return zoomInAction;
    }

    private CommandMenuItem getZoomOutAction() {
        // Sends zoomMoins. Like the other two relative-size items, it has no visibility rule of
        // its own.
        if (zoomOutAction == null) {
            zoomOutAction = new CommandMenuItem("taille_moins", session, "edite", "zoomMoins");
        }
        return zoomOutAction;
    }

    private CommandMenuItem getZoomResetAction() {
        // Sends zoom100. It is listed first among the size items in the style menu.
        if (zoomResetAction == null) {
            zoomResetAction = new CommandMenuItem("taille_100", session, "edite", "zoom100");
        }
        return zoomResetAction;
    }

    private CommandMenuItem getAlignLeftAction() {
        // The alignment items and the heading styles all go through command edite; only the two
        // alignment items carry icons.
        if (alignLeftAction == null) {
            alignLeftAction = new CommandMenuItem("gauche", session, "edite", "left");
            alignLeftAction.setIcon(
                    new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/format-justify-left.png")));
        }
        return alignLeftAction;
    }

    private CommandMenuItem getAlignCenterAction() {
        // Sends center and uses the centred-justification icon.
        if (alignCenterAction == null) {
            alignCenterAction = new CommandMenuItem("centrer", session, "edite", "center");
            alignCenterAction.setIcon(
                    new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/format-justify-center.png")));
        }
        return alignCenterAction;
    }

    private CommandMenuItem getNormalStyleAction() {
        // Listed last in its group, after the title and heading items, although it is created by
        // its own getter.
        if (normalStyleAction == null) {
            normalStyleAction = new CommandMenuItem("normal", session, "edite", "normal");
        }
        return normalStyleAction;
    }

    private CommandMenuItem getTitleAction() {
        // The title and the two heading items send title, h1 or h2 under edite.
        if (titleAction == null) {
            titleAction = new CommandMenuItem("titre", session, "edite", "title");
        }
        return titleAction;
    }

    private CommandMenuItem getHeading1Action() {
        if (heading1Action == null) {
            heading1Action = new CommandMenuItem("titre1", session, "edite", "h1");
        }
        return heading1Action;
    }

    private CommandMenuItem getHeading2Action() {
        if (heading2Action == null) {
            heading2Action = new CommandMenuItem("titre2", session, "edite", "h2");
        }
        return heading2Action;
    }

    private CommandMenuItem getCleanAction() {
        // The clean, hide-question and separate items use the six-argument form, with an empty
        // fifth argument and true as the sixth. updateMenus hides hide-question and separate when
        // the cell lacks edit rights, but clean stays visible whenever the edition menu is shown.
        if (cleanAction == null) {
            cleanAction = new CommandMenuItem("nettoyer", session, "insere", "nettoyerxx", "", true);
        }
        return cleanAction;
    }

    private CommandMenuItem getHideQuestionAction() {
        // Hidden by updateMenus unless authState.canEdit is true.
        if (hideQuestionAction == null) {
            hideQuestionAction = new CommandMenuItem("cacher_interro", session, "insere", "interroxx", "", true);
        }
        return hideQuestionAction;
    }

    private CommandMenuItem getSeparateAction() {
        // Hidden by updateMenus unless authState.canEdit is true, like hide-question.
        if (separateAction == null) {
            separateAction = new CommandMenuItem("separer", session, "insere", "separerxx", "", true);
        }
        return separateAction;
    }

    private CommandMenuItem getQuoteMoreAction() {
        // Both quote items send edite with citer and differ only by C here and A in
        // getQuoteLessAction. Each is visible only in write mode.
        if (quoteMoreAction == null) {
            quoteMoreAction = new CommandMenuItem("citer_plus", session, "edite", "citer", "C");
        }
        return quoteMoreAction;
    }

    private CommandMenuItem getQuoteLessAction() {
        // Same command and argument as the quote-more item; only the fifth argument, A, differs.
        if (quoteLessAction == null) {
            quoteLessAction = new CommandMenuItem("citer_moins", session, "edite", "citer", "A");
        }
        return quoteLessAction;
    }

    private CommandMenuItem getRedoAction() {
        // Undo and redo share command undoredo and are shown only when authState.canEdit is true.
        if (redoAction == null) {
            redoAction = new CommandMenuItem("refaire", session, "undoredo", "redo_logique");
            redoAction.setIcon(
                    new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/edit-redo.png")));
        }
        return redoAction;
    }

    private CommandMenuItem getUndoAction() {
        // Sends undoredo with undo_logique; the same edit-rights rule as redo applies.
        if (undoAction == null) {
            undoAction = new CommandMenuItem("defaire", session, "undoredo", "undo_logique");
            undoAction.setIcon(
                    new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/edit-undo.png")));
        }
        return undoAction;
    }

    private CommandMenuItem getRefreshEditAction() {
        // A separate instance from the chat menu's refresh item, because a Swing component cannot
        // belong to two menus at once. updateMenus shows this copy only while AppState.showGrid is
        // false.
        if (refreshEditAction == null) {
            refreshEditAction = new CommandMenuItem("rafraichir", session, "rafraichir", "");
            refreshEditAction.setIcon(
                    new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/view-refresh.png")));
        }
        return refreshEditAction;
    }

    private CommandMenuItem getSearchAction() {
        // Visible only when authState.canEdit is true; its icon comes from edit-find.png.
        if (searchAction == null) {
            searchAction = new CommandMenuItem("rechercher", session, "rechercher", "");
            searchAction.setIcon(
                    new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/edit-find.png")));
        }
        return searchAction;
    }

    private CommandMenuItem getToMathAction() {
        // Paired with getToTextAction: both send insere, one with math and the other with texte.
        if (toMathAction == null) {
            toMathAction = new CommandMenuItem("ToMath", session, "insere", "math");
            toMathAction.setIcon(
                    new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/racine.png")));
        }
        return toMathAction;
    }

    private CommandMenuItem getToTextAction() {
        if (toTextAction == null) {
            toTextAction = new CommandMenuItem("ToTexte", session, "insere", "texte");
            toTextAction.setIcon(
                    new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/texte.png")));
        }
        return toTextAction;
    }

    private CommandMenuItem getChangeOperatorAction() {
        // updateMenus sets no visibility rule on this item, so it is seen whenever the edition
        // menu is.
        if (changeOperatorAction == null) {
            changeOperatorAction = new CommandMenuItem("changer_operateur", session, "edite",
                    "changer_operateur");
        }
        return changeOperatorAction;
    }

    private CommandMenu getCalculMenu() {
        // Built once. The four calculation items share command calculer and differ only in a
        // numeric string: 1 for the exact item, -1 approximate, -2 decimal and -3 fraction. The
        // last three entries are option toggles whose marks updateOptionIcons sets, so this menu
        // must exist before getOptionsMenu runs. updateMenus finally shows the menu only on a
        // document cell with share and edit rights.
        if (calculMenu == null) {
            calculMenu = new CommandMenu("calcul");
            calculMenu.setName("mCalcul");
            calculMenu.setFocusable(false);
            calculMenu.add(getExactCalculAction());
            calculMenu.add(getApproxCalculAction());
            calculMenu.addSeparator();
            calculMenu.add(getDecimalAction());
            calculMenu.add(getFractionAction());
            calculMenu.addSeparator();
            calculMenu.add(getSimplifyTermsAction());
            calculMenu.add(getCombineExponentsAction());
            calculMenu.add(getReduceAfterActionAction());
        }
        return calculMenu;
    }

    private CommandMenuItem getExactCalculAction() {
        // Uses the five-argument constructor with an empty fifth argument, as its three siblings
        // do.
        if (exactCalculAction == null) {
            exactCalculAction = new CommandMenuItem("calcul_exact", session, "calculer", "1", "");
        }
        return exactCalculAction;
    }

    private CommandMenuItem getDecimalAction() {
        // Passes -2 to calculer; it has no visibility rule apart from its menu's.
        if (decimalAction == null) {
            decimalAction = new CommandMenuItem("en_decimal", session, "calculer", "-2", "");
        }
        return decimalAction;
    }

    private CommandMenuItem getFractionAction() {
        // Passes -3 to calculer.
        if (fractionAction == null) {
            fractionAction = new CommandMenuItem("en_fraction", session, "calculer", "-3", "");
        }
        return fractionAction;
    }

    private CommandMenuItem getApproxCalculAction() {
        // Passes -1 to calculer; it is listed second, right after the exact calculation.
        if (approxCalculAction == null) {
            approxCalculAction = new CommandMenuItem("calcul_approche", session, "calculer", "-1", "");
        }
        return approxCalculAction;
    }

    private CommandMenuItem getSimplifyTermsAction() {
        // An options toggle rather than a calculation. updateOptionIcons reads its mark from
        // Settings.enableHints.
        if (simplifyTermsAction == null) {
            simplifyTermsAction = new CommandMenuItem("traiter_termes_semblables", session, "options",
                    "traiter_termes_semblables");
        }
        return simplifyTermsAction;
    }

    private CommandMenuItem getCombineExponentsAction() {
        // Enabled only when AppState.accessLevel equals 2. updateOptionIcons checks it from
        // Settings.enableUndo.
        if (combineExponentsAction == null) {
            combineExponentsAction = new CommandMenuItem("combiner_exposants_positifs_negatifs", session, "options",
                    "combiner_exposants_positifs_negatifs");
        }
        return combineExponentsAction;
    }

    private CommandMenu getZoomMenu() {
        // Creates zoomGroup before the twelve radio items are added, then registers each item in
        // the group so that at most one is selected at a time. No item is selected until
        // selectDefaultZoom runs. updateMenus shows the menu for document and meta- cells and on
        // the accueil cell.
        if (zoomMenu == null) {
            zoomMenu = new CommandMenu("zoom");
            zoomMenu.setMnemonic(KeyEvent.VK_L);
            zoomMenu.setName("mZoom");
            zoomMenu.setFocusable(false);
            zoomGroup = new ButtonGroup();
            zoomMenu.add(getZoom0Action());
            zoomMenu.add(getZoom1Action());
            zoomMenu.add(getZoom2Action());
            zoomMenu.add(getZoom3Action());
            zoomMenu.add(getZoom4Action());
            zoomMenu.add(getZoom5Action());
            zoomMenu.add(getZoom6Action());
            zoomMenu.add(getZoom7Action());
            zoomMenu.add(getZoom8Action());
            zoomMenu.add(getZoom9Action());
            zoomMenu.add(getZoom10Action());
            zoomMenu.add(getZoom11Action());
            // Reads the fields directly, which are non-null here because the getter calls just
            // before created them.
            zoomGroup.add(zoom0Action);
            zoomGroup.add(zoom1Action);
            zoomGroup.add(zoom2Action);
            zoomGroup.add(zoom3Action);
            zoomGroup.add(zoom4Action);
            zoomGroup.add(zoom5Action);
            zoomGroup.add(zoom6Action);
            zoomGroup.add(zoom7Action);
            zoomGroup.add(zoom8Action);
            zoomGroup.add(zoom9Action);
            zoomGroup.add(zoom10Action);
            zoomGroup.add(zoom11Action);
        }
        return zoomMenu;
    }

    private CommandMenuItem getElementaryExamplesAction() {
        // The elementary, other and command example items share command exemples and differ by
        // argument: elem, autres or com.
        if (elementaryExamplesAction == null) {
            elementaryExamplesAction = new CommandMenuItem("exemples_elementaires", session, "exemples", "elem");
        }
        return elementaryExamplesAction;
    }

    private CommandMenuItem getOtherExamplesAction() {
        // Sends exemples with autres.
        if (otherExamplesAction == null) {
            otherExamplesAction = new CommandMenuItem("autres_exemples", session, "exemples", "autres");
        }
        return otherExamplesAction;
    }

    private CommandMenu getOperatorsMenu() {
        // Visible only on a document cell with edit rights, and enabled for principal cells. It
        // sets the same L mnemonic as the zoom menu.
        if (operatorsMenu == null) {
            operatorsMenu = new CommandMenu("operateurs");
            operatorsMenu.setMnemonic(KeyEvent.VK_L);
            operatorsMenu.setName("mOperateurs");
            operatorsMenu.add(getOperatorCommandsAction());
            operatorsMenu.add(getElementaryExamplesAction());
            operatorsMenu.add(getOtherExamplesAction());
            operatorsMenu.setFocusable(false);
        }
        return operatorsMenu;
    }

    private CommandMenuItem getOperatorCommandsAction() {
        // Sends exemples with com, and is listed first in the operators menu.
        if (operatorCommandsAction == null) {
            operatorCommandsAction = new CommandMenuItem("operateurs_commandes", session, "exemples", "com");
        }
        return operatorCommandsAction;
    }

    private CommandMenuItem getSaveQuestionModeAction() {
        // Shown only while AppState.isChat is false, with read access, in write mode, on a cell
        // whose value contains a response tag; updateMenus calls that last pair of conditions
        // veryFullAccess.
        if (saveQuestionModeAction == null) {
            saveQuestionModeAction = new FileMenuItem("enregistrer_modeQuestion", session, "writefileAs",
                    "question", openChooser);
        }
        return saveQuestionModeAction;
    }

    private CommandMenuItem getSaveTestModeAction() {
        // Same visibility rule as the question-mode save, with argument test.
        if (saveTestModeAction == null) {
            saveTestModeAction = new FileMenuItem("enregistrer_modeTest", session, "writefileAs", "test", openChooser);
        }
        return saveTestModeAction;
    }

    private CommandMenuItem getSaveHtmlAction() {
        // Passes HTML to writefileAs.
        if (saveHtmlAction == null) {
            saveHtmlAction = new FileMenuItem("enregistrer_HTML", session, "writefileAs", "HTML", openChooser);
        }
        return saveHtmlAction;
    }

    private CommandMenuItem getSaveXhtmlAction() {
        // Passes XHTML to writefileAs.
        if (saveXhtmlAction == null) {
            saveXhtmlAction = new FileMenuItem("enregistrer_XHTML", session, "writefileAs", "XHTML", openChooser);
        }
        return saveXhtmlAction;
    }

    private CommandMenuItem getSaveAsAction() {
        // Save-as needs only read access to be visible, and stays shown even while AppState.isChat
        // is true, unlike plain save.
        if (saveAsAction == null) {
            saveAsAction = new FileMenuItem("enregistrer_sous", session, "writefileAs", "", openChooser);
            saveAsAction
                    .setIcon(new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/save-as.png")));
        }
        return saveAsAction;
    }

    private CommandMenuItem getSaveAction() {
        // Visible outside chat state with read access in write mode, and enabled only at depth 0
        // of a principal cell. saveDocument clicks this item, so the same conditions govern that
        // call.
        if (saveAction == null) {
            saveAction = new FileMenuItem("enregistrer", session, "writefile", "", openChooser);
            saveAction.setIcon(new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/save.png")));
        }
        return saveAction;
    }

    private CommandMenuItem getPrintAction() {
        // updateMenus sets no rule on printing, so it is seen whenever the file menu is.
        if (printAction == null) {
            printAction = new CommandMenuItem("imprimer", session, "imprimer", "");
            printAction.setIcon(
                    new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/printer.png")));
        }
        return printAction;
    }

    private CommandMenuItem getQuitFileAction() {
        // The file menu's own quit item; the chat menu holds the other instance.
        if (quitFileAction == null) {
            quitFileAction = new CommandMenuItem("quitter", session, "quitter", "");
            quitFileAction.setIcon(
                    new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/system-log-out.png")));
        }
        return quitFileAction;
    }

    private CommandMenuItem getOpenAction() {
        // Shown outside chat state only when authState.canCopy is true.
        if (openAction == null) {
            openAction = new FileMenuItem("ouvrir", session, "readfile", "", openChooser);
            openAction.setIcon(new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/open.png")));
        }
        return openAction;
    }

    private CommandMenuItem getCloseAction() {
        // closeDocument clicks this item. The close-update menu holds a separate fermer item.
        if (closeAction == null) {
            closeAction = new CommandMenuItem("fermer", session, "fermer", "");
        }
        return closeAction;
    }

    private CommandMenu getFavoritesMenu() {
        // Empty at construction. refreshFileLists clears it and refills it with one readfile item
        // per stored path.
        if (favoritesMenu == null) {
            favoritesMenu = new CommandMenu("favoris");
            favoritesMenu.setIcon(
                    new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/etoile5.png")));
        }
        return favoritesMenu;
    }

    private CommandMenu getFavoriteDirsMenu() {
        // Filled by refreshFileLists with FileMenuItem entries that carry openChooser, unlike the
        // file favourites, which get plain items.
        if (favoriteDirsMenu == null) {
            favoriteDirsMenu = new CommandMenu("repertoires_favoris");
            favoriteDirsMenu.setIcon(
                    new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/open-etoile5.png")));
        }
        return favoriteDirsMenu;
    }

    private CommandMenu getRecentFilesMenu() {
        // Filled the same way as the file favourites, with plain readfile items.
        if (recentFilesMenu == null) {
            recentFilesMenu = new CommandMenu("fichiers_recents");
            recentFilesMenu.setIcon(
                    new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/appointment-new.png")));
        }
        return recentFilesMenu;
    }

    private CommandMenu getRecentDirsMenu() {
        // Filled the same way as the favourite directories, with FileMenuItem entries.
        if (recentDirsMenu == null) {
            recentDirsMenu = new CommandMenu("repertoires_recents");
            recentDirsMenu.setIcon(
                    new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/open-recent-dir.png")));
        }
        return recentDirsMenu;
    }

    private CommandMenuItem getAddFavoriteAction() {
        // The argument file separates this item from the web menu's twin, which sends
        // ajout_favoris with web.
        if (addFavoriteAction == null) {
            addFavoriteAction = new CommandMenuItem("ajout_favoris", session, "ajout_favoris", "file");
            addFavoriteAction.setIcon(
                    new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/etoile5plus.png")));
        }
        return addFavoriteAction;
    }

    private CommandMenuItem getRemoveFavoriteAction() {
        // The argument file separates this item from its web counterpart.
        if (removeFavoriteAction == null) {
            removeFavoriteAction = new CommandMenuItem("suppr_favoris", session, "suppr_favoris", "file");
            removeFavoriteAction.setIcon(
                    new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/etoile5suppr.png")));
        }
        return removeFavoriteAction;
    }

    private CommandMenuItem getImportImageAction() {
        // The only file-menu item given saveChooser rather than openChooser. It is visible with
        // edit rights and enabled for principal cells.
        if (importImageAction == null) {
            importImageAction = new FileMenuItem("importer_image", session, "importImage", "", saveChooser);
            importImageAction.setIcon(
                    new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/image-x-generic.png")));
        }
        return importImageAction;
    }

    private FileMenuItem getUploadPhotoAction() {
        // Declared as FileMenuItem and uses saveChooser. It is visible only on the accueil cell
        // and enabled only with a site name.
        if (uploadPhotoAction == null) {
            uploadPhotoAction = new FileMenuItem("charger_photo", session, "upload_photo", "", saveChooser);
            uploadPhotoAction.setIcon(
                    new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/image-x-generic.png")));
        }
        return uploadPhotoAction;
    }

    private CommandMenuItem getFreeModeAction() {
        // The three mode items send changer_mode with 0, 1 or 2. updateChatIcons checks free mode
        // when getCheckOrder returns less than 1, timed mode at exactly 1 and supervised mode at
        // 2; for example, a check order of 0 or -1 marks free mode.
        if (freeModeAction == null) {
            freeModeAction = new CommandMenuItem("mode_libre", session, "changer_mode", "0");
        }
        return freeModeAction;
    }

    private CommandMenuItem getTimedModeAction() {
        // Checked when the cell's check order is exactly 1.
        if (timedModeAction == null) {
            timedModeAction = new CommandMenuItem("mode_chrono", session, "changer_mode", "1");
        }
        return timedModeAction;
    }

    private CommandMenuItem getSuperviseModeAction() {
        // Checked when the check order is exactly 2, the same state in which the raise-hand item
        // is visible.
        if (superviseModeAction == null) {
            superviseModeAction = new CommandMenuItem("mode_supervise", session, "changer_mode", "2");
        }
        return superviseModeAction;
    }

    private CommandMenuItem getRaiseHandAction() {
        // Raise-hand and interrupt share command donner_la_main with arguments 1 and 0. This item
        // is visible only when the check order is 2; interrupt needs only the signature check.
        if (raiseHandAction == null) {
            raiseHandAction = new CommandMenuItem("donner_la_main", session, "donner_la_main", "1");
        }
        return raiseHandAction;
    }

    private CommandMenuItem getInterruptAction() {
        // Visible whenever the cell's isSignatureValid is true, whatever the check order.
        if (interruptAction == null) {
            interruptAction = new CommandMenuItem("interrompre", session, "donner_la_main", "0");
        }
        return interruptAction;
    }

    private CommandMenuItem getLowerHandOneAction() {
        // Both lowering items send baisser_la_main, with 1 or all. Lowering one hand needs a check
        // order above 0, while lowering all hands has no such limit.
        if (lowerHandOneAction == null) {
            lowerHandOneAction = new CommandMenuItem("baisser_la_main_de", session, "baisser_la_main", "1");
        }
        return lowerHandOneAction;
    }

    private CommandMenuItem getLowerAllHandsAction() {
        // Visible whenever the signature check passes.
        if (lowerAllHandsAction == null) {
            lowerAllHandsAction = new CommandMenuItem("baisser_les_mains", session, "baisser_la_main", "all");
        }
        return lowerAllHandsAction;
    }

    private CommandMenuItem getSoundNewMessageAction() {
        // The three sound items and send-on-enter are option toggles sent as options commands.
        // Their marks come from updateOptionIcons, not updateChatIcons.
        if (soundNewMessageAction == null) {
            soundNewMessageAction = new CommandMenuItem("son_nouveau_message", session, "options",
                    "son_nouveau_message");
        }
        return soundNewMessageAction;
    }

    private CommandMenuItem getSoundHandAction() {
        // Checked from Settings.useTooltips.
        if (soundHandAction == null) {
            soundHandAction = new CommandMenuItem("son_avez_main", session, "options", "son_avez_main");
        }
        return soundHandAction;
    }

    private CommandMenuItem getSoundMoreHandAction() {
        // Checked from Settings.useShortcuts.
        if (soundMoreHandAction == null) {
            soundMoreHandAction = new CommandMenuItem("son_avez_plus_main", session, "options", "son_avez_plus_main");
        }
        return soundMoreHandAction;
    }

    private CommandMenuItem getSendOnEnterAction() {
        // Checked from Settings.useSymbols in updateOptionIcons.
        if (sendOnEnterAction == null) {
            sendOnEnterAction = new CommandMenuItem("envoi_chat_entree", session, "options", "envoi_chat_entree");
        }
        return sendOnEnterAction;
    }

    private CommandMenuItem getNewTabAction() {
        // Sends nouveau with onglet, and is hidden while AppState.isChat is true.
        if (newTabAction == null) {
            newTabAction = new CommandMenuItem("nouveau", session, "nouveau", "onglet");
            newTabAction.setIcon(
                    new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/document-new.png")));
        }
        return newTabAction;
    }

    private CommandMenuItem getCutAction() {
        // Cut, copy and all the paste variants share command copiercoller. Only cut and the two
        // pastes are hidden without edit rights; plain copy stays visible.
        if (cutAction == null) {
            cutAction = new CommandMenuItem("couper", session, "copiercoller", "couper");
            cutAction.setIcon(
                    new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/edit-cut.png")));
        }
        return cutAction;
    }

    private CommandMenuItem getCopyAction() {
        // updateMenus sets no visibility rule on plain copy.
        if (copyAction == null) {
            copyAction = new CommandMenuItem("copier", session, "copiercoller", "copier");
            copyAction.setIcon(
                    new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/edit-copy.png")));
        }
        return copyAction;
    }

    private CommandMenuItem getPasteAction() {
        // Hidden unless authState.canEdit is true.
        if (pasteAction == null) {
            pasteAction = new CommandMenuItem("coller", session, "copiercoller", "coller");
            pasteAction.setIcon(
                    new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/edit-paste.png")));
        }
        return pasteAction;
    }

    private CommandMenuItem getPasteNoFormatAction() {
        // Hidden unless authState.canEdit is true, like the normal paste.
        if (pasteNoFormatAction == null) {
            pasteNoFormatAction = new CommandMenuItem("coller_sansMEF", session, "copiercoller", "coller_sansMEF");
        }
        return pasteNoFormatAction;
    }

    private CommandMenuItem getCopyHtmlSourceAction() {
        // Not touched by updateMenus, so it is visible whenever the edition menu is.
        if (copyHtmlSourceAction == null) {
            copyHtmlSourceAction = new CommandMenuItem("copier_html_source", session, "copiercoller",
                    "copier_html_source");
        }
        return copyHtmlSourceAction;
    }

    private CommandMenuItem getCopyAsQuestionAction() {
        // Visible only when veryFullAccess holds: write mode on a cell whose value has a response
        // tag.
        if (copyAsQuestionAction == null) {
            copyAsQuestionAction = new CommandMenuItem("copiercomme_question", session, "copiercoller",
                    "copiercomme_question");
        }
        return copyAsQuestionAction;
    }

    private CommandMenuItem getCopyAsTestAction() {
        // Same visibility rule as copy-as-question.
        if (copyAsTestAction == null) {
            copyAsTestAction = new CommandMenuItem("copiercomme_test", session, "copiercoller", "copiercomme_test");
        }
        return copyAsTestAction;
    }

    private CommandRadioMenuItem createZoomItem(int size) {
        // Builds one zoom radio item. The label is StyleUtil.snapToPercent(size) followed by a
        // percent sign, and the argument is StyleUtil.snapFontSize(size) turned into a String by
        // concatenating an empty string. Every zoom item sends changezoom, and the size passed in
        // is the item's position, from 0 to 11.
        return new CommandRadioMenuItem(StyleUtil.snapToPercent(size) + "%", session, "changezoom",
                StyleUtil.snapFontSize(size) + "");
    }

    private CommandRadioMenuItem getZoom0Action() {
        // Like the other eleven zoom getters, this passes its own index to createZoomItem.
        if (zoom0Action == null) {
            zoom0Action = createZoomItem(0);
        }
        return zoom0Action;
    }

    private CommandRadioMenuItem getZoom1Action() {
        if (zoom1Action == null) {
            zoom1Action = createZoomItem(1);
        }
        return zoom1Action;
    }

    private CommandRadioMenuItem getZoom2Action() {
        if (zoom2Action == null) {
            zoom2Action = createZoomItem(2);
        }
        return zoom2Action;
    }

    private CommandRadioMenuItem getZoom3Action() {
        if (zoom3Action == null) {
            zoom3Action = createZoomItem(3);
        }
        return zoom3Action;
    }

    private CommandRadioMenuItem getZoom4Action() {
        // This is the entry that selectDefaultZoom selects.
        if (zoom4Action == null) {
            zoom4Action = createZoomItem(4);
        }
        return zoom4Action;
    }

    private CommandRadioMenuItem getZoom5Action() {
        if (zoom5Action == null) {
            zoom5Action = createZoomItem(5);
        }
        return zoom5Action;
    }

    private CommandRadioMenuItem getZoom6Action() {
        if (zoom6Action == null) {
            zoom6Action = createZoomItem(6);
        }
        return zoom6Action;
    }

    private CommandRadioMenuItem getZoom7Action() {
        if (zoom7Action == null) {
            zoom7Action = createZoomItem(7);
        }
        return zoom7Action;
    }

    private CommandRadioMenuItem getZoom8Action() {
        if (zoom8Action == null) {
            zoom8Action = createZoomItem(8);
        }
        return zoom8Action;
    }

    private CommandRadioMenuItem getZoom9Action() {
        if (zoom9Action == null) {
            zoom9Action = createZoomItem(9);
        }
        return zoom9Action;
    }

    private CommandRadioMenuItem getZoom10Action() {
        if (zoom10Action == null) {
            zoom10Action = createZoomItem(10);
        }
        return zoom10Action;
    }

    private CommandRadioMenuItem getZoom11Action() {
        if (zoom11Action == null) {
            zoom11Action = createZoomItem(11);
        }
        return zoom11Action;
    }

    private CommandMenuItem getPublishAction() {
        // Sends affichePanneauForum. Its menu is visible only on a document cell with forum
        // rights, and only while AppState.showGrid is true.
        if (publishAction == null) {
            publishAction = new CommandMenuItem("publier", session, "affichePanneauForum", "");
        }
        return publishAction;
    }

    private CommandMenu getForumMenu() {
        // Holds only the publish item.
        if (forumMenu == null) {
            forumMenu = new CommandMenu("forum");
            forumMenu.add(getPublishAction());
        }
        return forumMenu;
    }

    private CommandMenuItem getSendDirectlyAction() {
        // Always made visible by updateMenus; its menu needs a document cell with send rights.
        if (sendDirectlyAction == null) {
            sendDirectlyAction = new CommandMenuItem("envoyerDirectement", session, "affichePanneauCourrier", "");
        }
        return sendDirectlyAction;
    }

    private CommandMenuItem getCopyForEmailAction() {
        // The four email copy items send copiercoller with different arguments. The question and
        // test variants are shown only when veryFullAccess holds; this one and the HTML one always
        // are.
        if (copyForEmailAction == null) {
            copyForEmailAction = new CommandMenuItem("CopierPourEmail", session, "copiercoller", "copierpouremail");
        }
        return copyForEmailAction;
    }

    private CommandMenuItem getCopyForEmailHtmlAction() {
        if (copyForEmailHtmlAction == null) {
            copyForEmailHtmlAction = new CommandMenuItem("CopierPourEmailHTML", session, "copiercoller",
                    "copierpouremail_html");
        }
        return copyForEmailHtmlAction;
    }

    private CommandMenuItem getCopyForEmailQuestionAction() {
        if (copyForEmailQuestionAction == null) {
            copyForEmailQuestionAction = new CommandMenuItem("CopierPourEmailQuestion", session, "copiercoller",
                    "copierpouremail_question");
        }
        return copyForEmailQuestionAction;
    }

    private CommandMenuItem getCopyForEmailTestAction() {
        if (copyForEmailTestAction == null) {
            copyForEmailTestAction = new CommandMenuItem("CopierPourEmailTest", session, "copiercoller",
                    "copierpouremail_test");
        }
        return copyForEmailTestAction;
    }

    private CommandMenuItem getExplainBccAction() {
        // The six envoyerEnBCC items are added to the send menu only if AppState.autoSave was true
        // when getSendMenu first ran.
        if (explainBccAction == null) {
            explainBccAction = new CommandMenuItem("Expliquer \"Envoyer à liste en BCC\"", session, "envoyerEnBCC",
                    "expliquerenvoyerAListeEnBCC");
        }
        return explainBccAction;
    }

    private CommandMenuItem getSendBccAction() {
        // Added only together with the other envoyerEnBCC items.
        if (sendBccAction == null) {
            sendBccAction = new CommandMenuItem("Envoyer à liste en BCC", session, "envoyerEnBCC",
                    "envoyerAListeEnBCC");
        }
        return sendBccAction;
    }

    private CommandMenuItem getRemoveStarAction() {
        if (removeStarAction == null) {
            removeStarAction = new CommandMenuItem("Supprimer les * en début de paragraphe", session, "envoyerEnBCC",
                    "suppr_etoile_debut");
        }
        return removeStarAction;
    }

    private CommandMenuItem getRemoveStarLinesAction() {
        if (removeStarLinesAction == null) {
            removeStarLinesAction = new CommandMenuItem("Supprimer les paragraphes commençant par *", session,
                    "envoyerEnBCC", "suppr_lignes_avec_etoile_debut");
        }
        return removeStarLinesAction;
    }

    private CommandMenuItem getFortyAddressesItem() {
        if (getFortyAddressesAction == null) {
            getFortyAddressesAction = new CommandMenuItem("Obtenir 40 adresses", session, "envoyerEnBCC",
                    "obtenir40adresses");
        }
        return getFortyAddressesAction;
    }

    private CommandMenuItem getChangeAddressFileAction() {
        if (changeAddressFileAction == null) {
            changeAddressFileAction = new CommandMenuItem("Changer le fichier php fournissant 40 adresses", session,
                    "envoyerEnBCC", "changerfichier40adresses");
        }
        return changeAddressFileAction;
    }

    private CommandMenu getWebMenu() {
        // Visible only while AppState.isChat is false on a document cell. Of its entries, only the
        // URL item, the open item, the connect item (while no site name is set) and the
        // save-to-web items can ever be shown.
        if (webMenu == null) {
            webMenu = new CommandMenu("web");
            webMenu.add(getEnterUrlAction());
            webMenu.addSeparator();
            webMenu.add(getWebFavoritesMenu());
            webMenu.add(getAddWebFavoriteAction());
            webMenu.add(getRemoveWebFavoriteAction());
            webMenu.addSeparator();
            webMenu.add(getWebRecentFilesMenu());
            webMenu.addSeparator();
            webMenu.add(getNewLiveAction());
            webMenu.add(getNewLiveNAction());
            webMenu.add(getNewChatAction());
            webMenu.add(getEditPseudoAction());
            webMenu.addSeparator();
            webMenu.add(getConnectEpsilonWebAction());
            webMenu.add(getOpenWebAction());
            webMenu.add(getSaveWebEplwAction());
            webMenu.add(getSaveWebHtmlAction());
            webMenu.add(getSaveWebEplwHtmlAction());
            webMenu.add(getSaveWebQuestionAction());
            webMenu.add(getSaveWebTestAction());
        }
        return webMenu;
    }

    private CommandMenu getConnectionMenu() {
        // Visible only on the explorateur cell while AppState.allowPrint is false.
        if (connectionMenu == null) {
            connectionMenu = new CommandMenu("connexion");
            connectionMenu.add(getConnectEpsilonAction());
            connectionMenu.addSeparator();
            connectionMenu.add(getConnectLocationAction());
        }
        return connectionMenu;
    }

    private CommandMenuItem getOpenWebAction() {
        // Uses the explorateur command with an empty argument. It is disabled when the cell's
        // depth is 10.
        if (openWebAction == null) {
            openWebAction = new CommandMenuItem("web_open", session, "explorateur", "");
            openWebAction
                    .setIcon(new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/open-internet.png")));
        }
        return openWebAction;
    }

    private CommandMenuItem getEnterUrlAction() {
        // The URL menu has its own entry with the same command, built by getEnterUrlMenuAction.
        if (enterUrlAction == null) {
            enterUrlAction = new CommandMenuItem("entrer_url", session, "entrer_url", "");
        }
        return enterUrlAction;
    }

    private CommandMenuItem getSaveWebEplwAction() {
        // The eplw, html and eplwhtml saves send webwriteas and are shown only with a site name,
        // read access and write mode, on a cell without a response tag (veryLowAccess). The
        // question and test variants need a response tag instead. All five are enabled only at
        // depth 0 with a site name.
        if (saveWebEplwAction == null) {
            saveWebEplwAction = new CommandMenuItem("web_writeas_eplw", session, "webwriteas", "eplw");
            saveWebEplwAction
                    .setIcon(new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/save-internet.png")));
        }
        return saveWebEplwAction;
    }

    private CommandMenuItem getSaveWebHtmlAction() {
        // Same visibility rule as the eplw save, with argument html.
        if (saveWebHtmlAction == null) {
            saveWebHtmlAction = new CommandMenuItem("web_writeas_html", session, "webwriteas", "html");
            saveWebHtmlAction
                    .setIcon(new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/save-internet.png")));
        }
        return saveWebHtmlAction;
    }

    private CommandMenuItem getSaveWebEplwHtmlAction() {
        // Same visibility rule as the eplw save, with argument eplwhtml.
        if (saveWebEplwHtmlAction == null) {
            saveWebEplwHtmlAction = new CommandMenuItem("web_writeas_eplwhtml", session, "webwriteas", "eplwhtml");
            saveWebEplwHtmlAction
                    .setIcon(new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/save-internet.png")));
        }
        return saveWebEplwHtmlAction;
    }

    private CommandMenuItem getSaveWebQuestionAction() {
        // Visible in the opposite response case to the three plain saves: only when the cell value
        // holds a response tag.
        if (saveWebQuestionAction == null) {
            saveWebQuestionAction = new CommandMenuItem("web_write_question", session, "webwriteas", "question");
            saveWebQuestionAction
                    .setIcon(new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/save-internet.png")));
        }
        return saveWebQuestionAction;
    }

    private CommandMenuItem getSaveWebTestAction() {
        // Same visibility rule as the question save.
        if (saveWebTestAction == null) {
            saveWebTestAction = new CommandMenuItem("web_write_test", session, "webwriteas", "test");
            saveWebTestAction
                    .setIcon(new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/save-internet.png")));
        }
        return saveWebTestAction;
    }

    private CommandMenuItem getEditPseudoAction() {
        // Also sends webwriteas. updateMenus rewrites its label on every call to append the user
        // name.
        if (editPseudoAction == null) {
            editPseudoAction = new CommandMenuItem("modifier_pseudo", session, "webwriteas", "modifier_pseudo");
        }
        return editPseudoAction;
    }

    private CommandMenu getWebFavoritesMenu() {
        // Uses the same label key as the file favourites menu, so addMenuItem tells the two apart
        // by object identity, not by label.
        if (webFavoritesMenu == null) {
            webFavoritesMenu = new CommandMenu("favoris");
            webFavoritesMenu
                    .setIcon(new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/etoile5.png")));
        }
        return webFavoritesMenu;
    }

    private CommandMenuItem getAddWebFavoriteAction() {
        // Sends ajout_favoris with web, unlike the file twin, which sends file.
        if (addWebFavoriteAction == null) {
            addWebFavoriteAction = new CommandMenuItem("ajout_favoris", session, "ajout_favoris", "web");
            addWebFavoriteAction.setIcon(
                    new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/etoile5plus.png")));
        }
        return addWebFavoriteAction;
    }

    private CommandMenuItem getRemoveWebFavoriteAction() {
        if (removeWebFavoriteAction == null) {
            removeWebFavoriteAction = new CommandMenuItem("suppr_favoris", session, "suppr_favoris", "web");
            removeWebFavoriteAction.setIcon(
                    new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/etoile5suppr.png")));
        }
        return removeWebFavoriteAction;
    }

    private CommandMenu getWebRecentFilesMenu() {
        // Filled by refreshFileLists with readURL-new items.
        if (webRecentFilesMenu == null) {
            webRecentFilesMenu = new CommandMenu("fichiers_recents");
            webRecentFilesMenu.setIcon(
                    new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/appointment-new.png")));
        }
        return webRecentFilesMenu;
    }

    private CommandMenuItem getNewLiveAction() {
        // The three creation items send webwriteas with different arguments and share one icon.
        if (newLiveAction == null) {
            newLiveAction = new CommandMenuItem("web_new_live_sans_con", session, "webwriteas",
                    "live_sans_con-live");
            newLiveAction.setIcon(
                    new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/live2.png")));
        }
        return newLiveAction;
    }

    private CommandMenuItem getNewLiveNAction() {
        // Hidden on every updateMenus call without any condition.
        if (newLiveNAction == null) {
            newLiveNAction = new CommandMenuItem("web_new_live_N_sans_con", session, "webwriteas",
                    "live_sans_con-live-N");
            newLiveNAction.setIcon(
                    new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/live2.png")));
        }
        return newLiveNAction;
    }

    private CommandMenuItem getNewChatAction() {
        // Sends the chat variant of the same creation command.
        if (newChatAction == null) {
            newChatAction = new CommandMenuItem("web_new_chat_sans_con", session, "webwriteas",
                    "live_sans_con-chat");
            newChatAction.setIcon(
                    new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/live2.png")));
        }
        return newChatAction;
    }

    private CommandMenuItem getConnectEpsilonAction() {
        // Three separate items with the same label, command and argument are built for the
        // connection, web and profile menus, one for each menu, since a Swing component has a
        // single parent.
        if (connectEpsilonAction == null) {
            connectEpsilonAction = new CommandMenuItem("connexion_epsilon-publi", session, "choix_connexion",
                    "http://publishing-site.example/");
        }
        return connectEpsilonAction;
    }

    private CommandMenuItem getConnectEpsilonWebAction() {
        // The web menu's copy: hidden once a site name is set, and disabled when the cell's depth
        // is 10.
        if (connectEpsilonWebAction == null) {
            connectEpsilonWebAction = new CommandMenuItem("connexion_epsilon-publi", session, "choix_connexion",
                    "http://publishing-site.example/");
        }
        return connectEpsilonWebAction;
    }

    private CommandMenuItem getConnectEpsilonProfileAction() {
        // The profile menu's copy: visible only while no site name is set.
        if (connectEpsilonProfileAction == null) {
            connectEpsilonProfileAction = new CommandMenuItem("connexion_epsilon-publi", session, "choix_connexion",
                    "http://publishing-site.example/");
        }
        return connectEpsilonProfileAction;
    }

    private CommandMenuItem getConnectLocationAction() {
        // Sends explorateur, as most of the explorer items below do, with an argument equal to its
        // label key.
        if (connectLocationAction == null) {
            connectLocationAction = new CommandMenuItem("connexion_emplacement", session, "explorateur",
                    "connexion_emplacement");
        }
        return connectLocationAction;
    }

    private CommandMenu getSpaceLocationMenu() {
        // Visible only on the explorateur cell with AppState.allowPrint false and allowSave true.
        // fileExplorerMenu appears on that cell only when allowSave is false, so the two are never
        // visible together.
        if (spaceLocationMenu == null) {
            spaceLocationMenu = new CommandMenu("espace_emplacement");
            spaceLocationMenu.add(getRemoveLocationAction());
            spaceLocationMenu.add(getDuplicateLocationAction());
            spaceLocationMenu.addSeparator();
            spaceLocationMenu.add(getSpaceSizeAction());
            spaceLocationMenu.add(getEditSpaceAction());
            spaceLocationMenu.addSeparator();
            spaceLocationMenu.add(getListSharesAction());
            spaceLocationMenu.add(getShareReadAction());
            spaceLocationMenu.add(getShareWriteAction());
            spaceLocationMenu.add(getShareNoneAction());
        }
        return spaceLocationMenu;
    }

    private CommandMenuItem getRemoveLocationAction() {
        // Sends explorateur with enlever_emplacement.
        if (removeLocationAction == null) {
            removeLocationAction = new CommandMenuItem("enlever_emplacement", session, "explorateur",
                    "enlever_emplacement");
        }
        return removeLocationAction;
    }

    private CommandMenuItem getDuplicateLocationAction() {
        // Sends explorateur with dupliquer_emplacement.
        if (duplicateLocationAction == null) {
            duplicateLocationAction = new CommandMenuItem("dupliquer_emplacement", session, "explorateur",
                    "dupliquer_emplacement");
        }
        return duplicateLocationAction;
    }

    private CommandMenuItem getEditSpaceAction() {
        // Sends explorateur with editer_espace.
        if (editSpaceAction == null) {
            editSpaceAction = new CommandMenuItem("editer_espace", session, "explorateur", "editer_espace");
        }
        return editSpaceAction;
    }

    private CommandMenuItem getSpaceSizeAction() {
        // Sends explorateur with taille_espace.
        if (spaceSizeAction == null) {
            spaceSizeAction = new CommandMenuItem("taille_espace", session, "explorateur", "taille_espace");
        }
        return spaceSizeAction;
    }

    private CommandMenuItem getListSharesAction() {
        // The listing item and the three sharing items all pass their own label key as the
        // argument to explorateur.
        if (listSharesAction == null) {
            listSharesAction = new CommandMenuItem("lister_partage", session, "explorateur", "lister_partage");
        }
        return listSharesAction;
    }

    private CommandMenuItem getShareReadAction() {
        if (shareReadAction == null) {
            shareReadAction = new CommandMenuItem("partager_read_avec", session, "explorateur", "partager_read_avec");
        }
        return shareReadAction;
    }

    private CommandMenuItem getShareWriteAction() {
        if (shareWriteAction == null) {
            shareWriteAction = new CommandMenuItem("partager_write_avec", session, "explorateur",
                    "partager_write_avec");
        }
        return shareWriteAction;
    }

    private CommandMenuItem getShareNoneAction() {
        if (shareNoneAction == null) {
            shareNoneAction = new CommandMenuItem("partager_sans", session, "explorateur", "partager_sans");
        }
        return shareNoneAction;
    }

    private CommandMenu getUrlMenu() {
        // Shown under the same condition as the connection menu.
        if (urlMenu == null) {
            urlMenu = new CommandMenu("URL");
            urlMenu.add(getEnterUrlMenuAction());
        }
        return urlMenu;
    }

    private CommandMenuItem getEnterUrlMenuAction() {
        // A separate instance from the web menu's URL item, with the same command.
        if (enterUrlMenuAction == null) {
            enterUrlMenuAction = new CommandMenuItem("entrer_url", session, "entrer_url", "");
        }
        return enterUrlMenuAction;
    }

    private CommandMenu getFileExplorerMenu() {
        // Uses the same label key, fichier, as the main file menu, but it is a separate menu shown
        // only on the explorateur cell when allowSave is false. Inside it, the new-folder item
        // needs AppState.isFirstType; editing, depositing, deleting and re-indexing also need
        // allowPrint false.
        if (fileExplorerMenu == null) {
            fileExplorerMenu = new CommandMenu("fichier");
            fileExplorerMenu.add(getNewFolderAction());
            fileExplorerMenu.add(getDepositFileAction());
            fileExplorerMenu.addSeparator();
            fileExplorerMenu.add(getEditFolderTitleAction());
            fileExplorerMenu.add(getDeleteFileAction());
            fileExplorerMenu.addSeparator();
            fileExplorerMenu.add(getRebuildIndexAction());
            fileExplorerMenu.add(getListLocationsAction());
        }
        return fileExplorerMenu;
    }

    private CommandMenuItem getListLocationsAction() {
        // updateMenus sets no rule on this item, so its menu decides whether it is seen.
        if (listLocationsAction == null) {
            listLocationsAction = new CommandMenuItem("lister_emplacements", session, "explorateur",
                    "lister_emplacements");
        }
        return listLocationsAction;
    }

    private CommandMenuItem getNewFolderAction() {
        // Needs only AppState.isFirstType to be visible.
        if (newFolderAction == null) {
            newFolderAction = new CommandMenuItem("nouveau_repertoire", session, "explorateur", "nouveau_repertoire");
        }
        return newFolderAction;
    }

    private CommandMenuItem getDepositFileAction() {
        // The only explorer entry that is a FileMenuItem. It uses openChooser and sends its own
        // command, deposer_fichier, rather than explorateur.
        if (depositFileAction == null) {
            depositFileAction = new FileMenuItem("deposer_fichier", session, "deposer_fichier", "", openChooser);
        }
        return depositFileAction;
    }

    private CommandMenuItem getEditFolderTitleAction() {
        // Its label key is modifier_titre_repertoire, but it sends editer_repertoire.
        if (editFolderTitleAction == null) {
            editFolderTitleAction = new CommandMenuItem("modifier_titre_repertoire", session, "explorateur",
                    "editer_repertoire");
        }
        return editFolderTitleAction;
    }

    private CommandMenuItem getDeleteFileAction() {
        // Its label is supprimer; it sends supprimer_fichier under explorateur.
        if (deleteFileAction == null) {
            deleteFileAction = new CommandMenuItem("supprimer", session, "explorateur", "supprimer_fichier");
        }
        return deleteFileAction;
    }

    private CommandMenuItem getRebuildIndexAction() {
        // Visible with AppState.isFirstType and allowPrint false.
        if (rebuildIndexAction == null) {
            rebuildIndexAction = new CommandMenuItem("refaire_index", session, "explorateur", "refaire_index");
        }
        return rebuildIndexAction;
    }

    private CommandMenu getSendMenu() {
        // Built once, and this is the only place AppState.autoSave is read, so changing that flag
        // afterwards neither adds nor removes the BCC group. With autoSave false, the menu holds
        // five items and one separator.
        if (sendMenu == null) {
            sendMenu = new CommandMenu("envoyer");
            sendMenu.add(getCopyForEmailHtmlAction());
            sendMenu.add(getSendDirectlyAction());
            sendMenu.addSeparator();
            sendMenu.add(getCopyForEmailAction());
            sendMenu.add(getCopyForEmailQuestionAction());
            sendMenu.add(getCopyForEmailTestAction());
            if (AppState.autoSave) {
                sendMenu.addSeparator();
                sendMenu.add(getSendBccAction());
                sendMenu.add(getRemoveStarAction());
                sendMenu.addSeparator();
                sendMenu.add(getFortyAddressesItem());
                sendMenu.add(getRemoveStarLinesAction());
                sendMenu.add(getChangeAddressFileAction());
                sendMenu.addSeparator();
                sendMenu.add(getExplainBccAction());
            }
        }
        return sendMenu;
    }

    private CommandMenu getQuestionnaireMenu() {
        // Visible while AppState.isChat is false on a document cell in write mode, and enabled for
        // principal cells. The unique, checkbox and plain choice inserts go through insere, while
        // the change-choice submenu converts an existing choice through edite.
        if (questionnaireMenu == null) {
            questionnaireMenu = new CommandMenu("questionnaire");
            questionnaireMenu.setFocusable(false);
            questionnaireMenu.add(getInsertHeaderAction());
            questionnaireMenu.addSeparator();
            questionnaireMenu.addSeparator();
            questionnaireMenu.add(getInsertUniqueChoiceAction());
            questionnaireMenu.add(getInsertCheckboxChoiceAction());
            questionnaireMenu.add(getInsertChoiceAction());

            questionnaireMenu.addSeparator();
            questionnaireMenu.add(getAddItemBeforeAction());
            questionnaireMenu.add(getAddItemAfterAction());
            questionnaireMenu.addSeparator();
            questionnaireMenu.add(getRemoveItemAction());
            // updateMenus touches none of the three conversion items in this submenu.
            questionnaireMenu.add(getChangeChoiceMenu());
            questionnaireMenu.addSeparator();
            questionnaireMenu.addSeparator();
            questionnaireMenu.add(getInsertDraftAction());
            questionnaireMenu.add(getInsertAnswerAction());
            questionnaireMenu.add(getInsertOrAnswerAction());
            questionnaireMenu.addSeparator();
            questionnaireMenu.add(getScoreExplainAction());
            questionnaireMenu.add(getComparisonLevelAction());
            questionnaireMenu.add(getAnalyseAnswersAction());
        }
        return questionnaireMenu;
    }

    private CommandMenu getChangeChoiceMenu() {
        if (changeChoiceMenu == null) {
            // Holds the unique, checkbox and radio conversion items, in that order.
            changeChoiceMenu = new CommandMenu("changerChoix");
            changeChoiceMenu.setName("mChangerChoix");
            changeChoiceMenu.setFocusable(false);
            changeChoiceMenu.add(getUniqueChoiceAction());
            changeChoiceMenu.add(getCheckboxChoiceAction());
            changeChoiceMenu.add(getRadioChoiceAction());

        }
        return changeChoiceMenu;
    }

    private CommandMenuItem getInsertHeaderAction() {
        // Sends insere with its argument kept exactly as written.
        if (insertHeaderAction == null) {
            insertHeaderAction = new CommandMenuItem("inserer_entete", session, "insere", "enxtxetxe");
        }
        return insertHeaderAction;
    }

    private CommandMenuItem getInsertChoiceAction() {
        // The plain, checkbox and unique choice inserts send insere, each with its own argument.
        if (insertChoiceAction == null) {
            insertChoiceAction = new CommandMenuItem("inserer_choix", session, "insere", "chxoxix");
        }
        return insertChoiceAction;
    }

    private CommandMenuItem getInsertCheckboxChoiceAction() {
        if (insertCheckboxChoiceAction == null) {
            insertCheckboxChoiceAction = new CommandMenuItem("inserer_choix_case", session, "insere", "chxoxixCase");
        }
        return insertCheckboxChoiceAction;
    }

    private CommandMenuItem getInsertUniqueChoiceAction() {
        if (insertUniqueChoiceAction == null) {
            insertUniqueChoiceAction = new CommandMenuItem("inserer_choix_unique", session, "insere", "chxoxixUnique");
        }
        return insertUniqueChoiceAction;
    }

    private CommandMenuItem getAddItemBeforeAction() {
        // Same command and arguments as getAddLineBefore, including A and true; only the label
        // differs.
        if (addItemBeforeAction == null) {
            addItemBeforeAction = new CommandMenuItem("ajout_item_avant", session, "insere", "\n", "A", true);
        }
        return addItemBeforeAction;
    }

    private CommandMenuItem getAddItemAfterAction() {
        // Same command and arguments as getAddLineAfter, including C and true.
        if (addItemAfterAction == null) {
            addItemAfterAction = new CommandMenuItem("ajout_item_apres", session, "insere", "\n", "C", true);
        }
        return addItemAfterAction;
    }

    private CommandMenuItem getRemoveItemAction() {
        // Same suppr, bs and C combination as getDeleteLine.
        if (removeItemAction == null) {
            removeItemAction = new CommandMenuItem("suppr_item", session, "suppr", "bs", "C");
        }
        return removeItemAction;
    }

    private CommandMenuItem getInsertAnswerAction() {
        // Sends insere with its own argument. The draft and or-answer inserts follow the same
        // pattern.
        if (insertAnswerAction == null) {
            insertAnswerAction = new CommandMenuItem("inserer_reponse", session, "insere", "rexpoxnxse");
        }
        return insertAnswerAction;
    }

    private CommandMenuItem getInsertDraftAction() {
        if (insertDraftAction == null) {
            insertDraftAction = new CommandMenuItem("inserer_brouillon", session, "insere", "broxuxillxon");
        }
        return insertDraftAction;
    }

    private CommandMenuItem getUniqueChoiceAction() {
        // The three conversion items send edite with to_choix_unique, to_choix_cases or
        // to_choix_radios.
        if (uniqueChoiceAction == null) {
            uniqueChoiceAction = new CommandMenuItem("choix_unique", session, "edite", "to_choix_unique");
        }
        return uniqueChoiceAction;
    }

    private CommandMenuItem getCheckboxChoiceAction() {
        if (checkboxChoiceAction == null) {
            checkboxChoiceAction = new CommandMenuItem("choix_cases", session, "edite", "to_choix_cases");
        }
        return checkboxChoiceAction;
    }

    private CommandMenuItem getRadioChoiceAction() {
        if (radioChoiceAction == null) {
            radioChoiceAction = new CommandMenuItem("choix_radios", session, "edite", "to_choix_radios");
        }
        return radioChoiceAction;
    }

    private CommandMenuItem getInsertOrAnswerAction() {
        if (insertOrAnswerAction == null) {
            insertOrAnswerAction = new CommandMenuItem("inserer_ou_reponse", session, "insere", "oxuxrxep");
        }
        return insertOrAnswerAction;
    }

    private CommandMenuItem getComparisonLevelAction() {
        // The score explanation, comparison level and answer analysis items all send edite with
        // their own argument, and updateMenus sets no visibility rule on any of them.
        if (comparisonLevelAction == null) {
            comparisonLevelAction = new CommandMenuItem("nivComparaisonExpli", session, "edite", "nivComparaison");
        }
        return comparisonLevelAction;
    }

    private CommandMenuItem getScoreExplainAction() {
        if (scoreExplainAction == null) {
            scoreExplainAction = new CommandMenuItem("scoreExplication", session, "edite", "scoreExplication");
        }
        return scoreExplainAction;
    }

    private CommandMenuItem getAnalyseAnswersAction() {
        if (analyseAnswersAction == null) {
            analyseAnswersAction = new CommandMenuItem("analyse_reponses", session, "edite", "analyse_reponses");
        }
        return analyseAnswersAction;
    }

    private CommandMenu getResultMenu() {
        // Shown on a document cell that is in neither write mode nor read mode. Inside it, the
        // result item is hidden further when authState.resultMode or endTestMode is true, while
        // the correct item has no rule.
        if (resultMenu == null) {
            resultMenu = new CommandMenu("resultat");
            resultMenu.add(getResultAction());
            resultMenu.add(getCorrectAction());
        }
        return resultMenu;
    }

    private CommandMenuItem getResultAction() {
        // Its label, command and argument are all resultat.
        if (resultAction == null) {
            resultAction = new CommandMenuItem("resultat", session, "resultat", "resultat");
        }
        return resultAction;
    }

    private CommandMenuItem getCorrectAction() {
        // Sends resultat with corriger, and is always visible inside its menu.
        if (correctAction == null) {
            correctAction = new CommandMenuItem("corriger", session, "resultat", "corriger");
        }
        return correctAction;
    }

    // active ou désactive les entrées selon la cellule courante
    private void updateEnabled(EditorCell cell) {
        // Runs last in updateMenus, so enablement is applied after visibility. The two are
        // independent Swing states, so an item can be visible yet greyed out. cell, its tag and
        // its kind must be non-null, because equals is called on them. Only an
        // AppState.accessLevel of exactly 2 enables combining exponents.
        final boolean isAuthor = AppState.accessLevel == 2;
        final boolean siteConnected = AppState.hasSiteName();
        // Only a depth of exactly 10 disables the web open and connect items; any other depth
        // leaves them enabled.
        final boolean isInsideChoice = cell.depth == 10;

        uploadPhotoAction.setEnabled(siteConnected);
        hidePresenceAction.setEnabled(siteConnected);
        combineExponentsAction.setEnabled(isAuthor);

        // isRootDoc narrows isMainDoc to depth 0. For example, a principal cell at depth 5 gets
        // isMainDoc true and isRootDoc false. Image import and the edit menus are enabled, save
        // and the meta items are not, and the live item is enabled because 5 is one of its two
        // allowed depths.
        final boolean isMainDoc = cell.tag.equals("principal");
        final boolean isRootDoc = isMainDoc && cell.depth == 0;
        final boolean isWriteLive = cell.kind.equals("accueil");

        saveAction.setEnabled(isRootDoc);
        importImageAction.setEnabled(isMainDoc);
        editionMenu.setEnabled(isMainDoc);
        styleMenu.setEnabled(isMainDoc);
        calculMenu.setEnabled(isMainDoc);
        // Zoom also accepts the accueil cell, matching its visibility rule in updateMenus.
        zoomMenu.setEnabled(isMainDoc || isWriteLive);
        tableMenu.setEnabled(isMainDoc);
        questionnaireMenu.setEnabled(isMainDoc);
        sendMenu.setEnabled(isMainDoc);
        operatorsMenu.setEnabled(isMainDoc);
        resultMenu.setEnabled(isMainDoc);
        linkMenu.setEnabled(isMainDoc);

        openWebAction.setEnabled(!isInsideChoice);
        connectEpsilonWebAction.setEnabled(!isInsideChoice);
        // The five web saves need both a site name and depth 0, whatever the cell's tag.
        saveWebEplwAction.setEnabled(siteConnected && cell.depth == 0);
        saveWebHtmlAction.setEnabled(siteConnected && cell.depth == 0);
        saveWebEplwHtmlAction.setEnabled(siteConnected && cell.depth == 0);
        saveWebQuestionAction.setEnabled(siteConnected && cell.depth == 0);
        saveWebTestAction.setEnabled(siteConnected && cell.depth == 0);
        newLiveAction.setEnabled(isMainDoc && (cell.depth == 0 || cell.depth == 5));
        // newChat needs only the principal tag, without the depth limit that applies to newLive.
        newChatAction.setEnabled(isMainDoc);

        editMetaAction.setEnabled(isRootDoc);
        insertMetaAction.setEnabled(isRootDoc);
    }

    // affiche ou masque les entrées de menu selon la cellule courante
    public void updateMenus(EditorCell cell) {
        // Every flag is derived once, at the top, from cell and static state and then applied.
        // Calling again with another cell overwrites every visibility set here. cell must be
        // non-null, and so must its kind, cursorStyle and authState, because they are
        // dereferenced.
        boolean isLive_EplwChat = AppState.isChat();
        final boolean isDocActive = cell.kind.equals("document");
        final boolean isWriteLive = cell.kind.equals("accueil");
        final boolean isChoiceDoc = cell.kind.equals("choix");
        // Any kind starting with meta- counts as editable, alongside document. For example, kind
        // meta-doc makes enableEdit true while isDocActive stays false: the edition, style, zoom,
        // options and help menus show, but the calcul and file menus stay hidden.
        final boolean enableEdit = isDocActive || cell.kind.startsWith("meta-");
        final boolean isExplorer = cell.kind.equals("explorateur");
        // On the explorateur cell, allowPrint must be false for the connection, URL and space
        // menus.
        final boolean enableExplorer = isExplorer && !AppState.allowPrint;
        final boolean siteConnected = AppState.hasSiteName();
        // True only below the top level (depth above 0) with cursor style C; it controls the two
        // participant sort items.
        final boolean isNodeInList = cell.depth > 0 && cell.cursorStyle.equals("C");
        final boolean isRichNode = cell.isSignatureValid();
        // getCheckOrder is read once here and compared with 2 and 0 below. updateChatIcons reads
        // it again for the mode marks.
        final int listPos = cell.getCheckOrder();

        // Example: in chat state on the accueil cell, the chat and profile menus show, and the
        // home item inside the chat menu is hidden. The contact and conversation menus show only
        // if a site name is also set.
        chatMenu.setVisible(isLive_EplwChat && (isDocActive || isWriteLive));
        homeAction.setVisible(!isWriteLive);
        profileMenu.setVisible(isLive_EplwChat && isWriteLive);
        hidePresenceAction.setVisible(isWriteLive);
        extractContactsAction.setVisible(isWriteLive);
        uploadPhotoAction.setVisible(isWriteLive);
        sortByNameParticipants.setVisible(!isWriteLive && isNodeInList);
        sortByStatusParticipants.setVisible(!isWriteLive && isNodeInList);
        contactMenu.setVisible(isLive_EplwChat && isWriteLive && siteConnected);
        conversationMenu.setVisible(isLive_EplwChat && isWriteLive && siteConnected);
        freeModeAction.setVisible(isRichNode);
        timedModeAction.setVisible(isRichNode);
        superviseModeAction.setVisible(isRichNode);
        // Raise-hand appears only when the check order is exactly 2, while lower-one-hand appears
        // for any positive order, so at order 1 only the lowering item shows.
        raiseHandAction.setVisible(isRichNode && listPos == 2);
        interruptAction.setVisible(isRichNode);
        lowerHandOneAction.setVisible(isRichNode && listPos > 0);
        lowerAllHandsAction.setVisible(isRichNode);
        connectEpsilonProfileAction.setVisible(!siteConnected);
        logoutAction.setVisible(siteConnected);

        editionMenu.setVisible(enableEdit);
        styleMenu.setVisible(enableEdit);
        // Zoom also shows on the accueil cell, even though that kind is not editable.
        zoomMenu.setVisible(enableEdit || isWriteLive);
        calculMenu.setVisible(isDocActive);

        // The language menu is rebuilt only when it is about to be shown. On other cells it is
        // hidden and keeps its previous content.
        if (isDocActive || isWriteLive)
            updateLanguageMenu();

        languageMenu.setVisible(isDocActive || isWriteLive);
        // The web menu is hidden in chat state, even on a document cell.
        webMenu.setVisible(!AppState.isChat() && isDocActive);

        connectionMenu.setVisible(enableExplorer);
        // Example on the explorateur cell with allowPrint false: allowSave true shows the
        // connection, space and URL menus, while allowSave false shows the connection,
        // file-explorer and URL menus.
        spaceLocationMenu.setVisible(enableExplorer && AppState.allowSave);
        fileExplorerMenu.setVisible(isExplorer && !AppState.allowSave);
        urlMenu.setVisible(enableExplorer);

        optionsMenu.setVisible(enableEdit);
        helpMenu.setVisible(enableEdit);
        // The translation menu shows only on a traduction cell, and Messages.entryCount then
        // selects which of its items appear.
        translationMenu.setVisible(cell.kind.equals("traduction"));

        // With an entryCount of 0, the load and new items show; with 1, only save shows; any other
        // count hides all three.
        loadTranslationAction.setVisible(Messages.entryCount == 0);
        newTranslationAction.setVisible(Messages.entryCount == 0);
        saveTranslationAction.setVisible(Messages.entryCount == 1);

        // fullAccess and readAccess come from authState.canEdit and canRead, and most of the
        // editing items below depend on fullAccess.
        final boolean fullAccess = cell.authState.canEdit();
        final boolean readAccess = cell.authState.canRead();

        // A non-null result from combineNodes on the cell value with TagKeys.tagAvecReponse counts
        // as the value holding responses.
        final boolean hasResponses = MathElement.combineNodes(cell.currentValue, TagKeys.tagAvecReponse) != null;

        // Outside write mode both flags are false; in write mode exactly one of them is true.
        // Example: write mode with no response tag gives veryLowAccess, which allows the eplw,
        // html and eplwhtml web saves and hides the question and test saves and copies.
        final boolean veryFullAccess = cell.authState.writeMode && hasResponses;
        final boolean veryLowAccess = cell.authState.writeMode && !hasResponses;

        // The questionnaire menu needs a document cell in write mode, outside chat state.
        questionnaireMenu.setVisible(!AppState.isChat() && isDocActive && cell.authState.writeMode);
        if (resultMenu != null) {
            resultMenu.setVisible(isDocActive && !cell.authState.writeMode && !cell.authState.readMode);
        }
        if (resultAction != null) {
            resultAction.setVisible(!cell.authState.resultMode && !cell.authState.endTestMode);
        }
        if (fileMenu != null) {
            // The file menu needs export rights, copy rights or read access. Its favourite and
            // recent entries are then hidden in chat state regardless of rights.
            fileMenu.setVisible(isDocActive && (cell.authState.canExport() || cell.authState.canCopy() || readAccess));

            favoritesMenu.setVisible(!isLive_EplwChat);
            favoriteDirsMenu.setVisible(!isLive_EplwChat);
            addFavoriteAction.setVisible(!isLive_EplwChat);
            removeFavoriteAction.setVisible(!isLive_EplwChat);
            recentFilesMenu.setVisible(!isLive_EplwChat);
            recentDirsMenu.setVisible(!isLive_EplwChat);
            newTabAction.setVisible(!isLive_EplwChat);
            // Open also needs canCopy, and save needs read access in write mode, while save-as
            // needs only read access.
            openAction.setVisible(!isLive_EplwChat && cell.authState.canCopy());
            saveAction.setVisible(!isLive_EplwChat && readAccess && cell.authState.writeMode);
            saveAsAction.setVisible(readAccess);
            saveQuestionModeAction.setVisible(!isLive_EplwChat && readAccess && veryFullAccess);
            saveTestModeAction.setVisible(!isLive_EplwChat && readAccess && veryFullAccess);

        }

        if (editMetaAction != null)
            editMetaAction.setVisible(isDocActive && cell.authState.writeMode);
        if (insertMetaAction != null)
            insertMetaAction.setVisible(isDocActive && cell.authState.writeMode);
        // The single-item edit menu follows authState.canPublish on a document cell.
        if (editMenu != null)
            editMenu.setVisible(isDocActive && cell.authState.canPublish());

        if (undoAction != null)
            undoAction.setVisible(fullAccess);
        if (redoAction != null)
            redoAction.setVisible(fullAccess);

        // The edition menu's refresh item is hidden while AppState.showGrid is true, the same flag
        // that the forum menu requires to be true.
        if (refreshEditAction != null)
            refreshEditAction.setVisible(!AppState.showGrid);

        if (cutAction != null)
            cutAction.setVisible(fullAccess);
        if (pasteAction != null)
            pasteAction.setVisible(fullAccess);
        if (pasteNoFormatAction != null)
            pasteNoFormatAction.setVisible(fullAccess);
        if (copyAsQuestionAction != null)
            copyAsQuestionAction.setVisible(veryFullAccess);
        if (copyAsTestAction != null)
            copyAsTestAction.setVisible(veryFullAccess);

        if (separateAction != null)
            separateAction.setVisible(fullAccess);
        if (hideQuestionAction != null)
            hideQuestionAction.setVisible(fullAccess);

        // The quote items depend only on write mode, not on canEdit.
        if (quoteMoreAction != null)
            quoteMoreAction.setVisible(cell.authState.writeMode);
        if (quoteLessAction != null)
            quoteLessAction.setVisible(cell.authState.writeMode);

        // This replaces the calcul visibility set earlier in this method, so the rule that takes
        // effect is a document cell with canShare and canEdit; an editable kind alone is no longer
        // enough.
        if (calculMenu != null)
            calculMenu.setVisible(isDocActive && cell.authState.canShare() && fullAccess);

        if (searchAction != null)
            searchAction.setVisible(cell.authState.canEdit());

        // The link menu needs an editable kind (document or meta-) plus read access.
        if (linkMenu != null)
            linkMenu.setVisible(enableEdit && readAccess);

        // The pseudonym label is rebuilt on every call from the translated key. With user name u1
        // it becomes the translation followed by a space and (u1); with an empty user name the
        // bare translation is used. AppState.userName must be non-null.
        String portableLabel = Messages.translate("modifier_pseudo");
        if (!AppState.userName.equals(""))
            portableLabel += " (" + AppState.userName + ")";
        editPseudoAction.setText(portableLabel);

        // The web menu's connect copy is hidden once a site name is set.
        if (connectEpsilonWebAction != null)
            connectEpsilonWebAction.setVisible(!siteConnected);

        // entrées web actuellement toujours masquées
        boolean readCond2 = false;
        boolean writeCond = false;

        if (webFavoritesMenu != null)
            webFavoritesMenu.setVisible(readCond2);
        if (addWebFavoriteAction != null)
            addWebFavoriteAction.setVisible(readCond2);
        if (removeWebFavoriteAction != null)
            removeWebFavoriteAction.setVisible(readCond2);
        if (webRecentFilesMenu != null)
            webRecentFilesMenu.setVisible(readCond2);

        if (newLiveAction != null)
            newLiveAction.setVisible(writeCond);
        if (newChatAction != null)
            newChatAction.setVisible(writeCond);
        if (editPseudoAction != null)
            editPseudoAction.setVisible(writeCond);

        // The N-participant live item is hidden on every call, with no condition.
        if (newLiveNAction != null)
            newLiveNAction.setVisible(false);

        // Every web save also needs readAccess, and a site name as well as the response-tag split.
        if (saveWebEplwAction != null)
            saveWebEplwAction.setVisible(siteConnected && readAccess && veryLowAccess);
        if (saveWebHtmlAction != null)
            saveWebHtmlAction.setVisible(siteConnected && readAccess && veryLowAccess);
        if (saveWebEplwHtmlAction != null)
            saveWebEplwHtmlAction.setVisible(siteConnected && readAccess && veryLowAccess);
        if (saveWebQuestionAction != null)
            saveWebQuestionAction.setVisible(siteConnected && readAccess && veryFullAccess);
        if (saveWebTestAction != null)
            saveWebTestAction.setVisible(siteConnected && readAccess && veryFullAccess);
        if (spareWebAction != null)
            spareWebAction.setVisible(siteConnected && readAccess && veryLowAccess);

        // isFirstType controls every explorer editing item; all of them except new-folder also
        // require allowPrint false.
        boolean ownerCheck = AppState.isFirstType();

        if (newFolderAction != null)
            newFolderAction.setVisible(ownerCheck);
        if (editFolderTitleAction != null)
            editFolderTitleAction.setVisible(ownerCheck && !AppState.allowPrint);
        if (depositFileAction != null)
            depositFileAction.setVisible(ownerCheck && !AppState.allowPrint);
        if (deleteFileAction != null)
            deleteFileAction.setVisible(ownerCheck && !AppState.allowPrint);
        if (rebuildIndexAction != null)
            rebuildIndexAction.setVisible(ownerCheck && !AppState.allowPrint);

        // Direct sending and plain email copy are always made visible, so whether they can be seen
        // depends only on the send menu.
        if (sendDirectlyAction != null)
            sendDirectlyAction.setVisible(true);
        if (copyForEmailAction != null)
            copyForEmailAction.setVisible(true);
        if (copyForEmailQuestionAction != null)
            copyForEmailQuestionAction.setVisible(veryFullAccess);
        if (copyForEmailTestAction != null)
            copyForEmailTestAction.setVisible(veryFullAccess);

        // The table and operators menus share one rule: a document cell plus canEdit.
        if (tableMenu != null)
            tableMenu.setVisible(isDocActive && fullAccess);

        if (operatorsMenu != null)
            operatorsMenu.setVisible(isDocActive && fullAccess);

        // Forum needs showGrid true, while the edition refresh item needs it false, so those two
        // are never visible together.
        if (forumMenu != null)
            forumMenu.setVisible(isDocActive && cell.authState.canForum() && AppState.showGrid);

        if (sendMenu != null)
            sendMenu.setVisible(isDocActive && cell.authState.canSend());

        if (importImageAction != null)
            importImageAction.setVisible(fullAccess);

        // The empty document menu is hidden on every call.
        if (documentMenu != null)
            documentMenu.setVisible(false);

        // Close-update appears only away from document and choix cells and outside chat state; for
        // example, it shows on the explorateur cell when not in chat.
        if (closeUpdateMenu != null)
            closeUpdateMenu.setVisible(!isDocActive && !isChoiceDoc && !AppState.isChat());

        if (manualTutorialAction != null)
            manualTutorialAction.setVisible(!isLive_EplwChat);
        if (creativeCommonsAction != null)
            creativeCommonsAction.setVisible(!isLive_EplwChat);

        // The three mode items in the help menu show only while AppState.dirty is true.
        if (basicModeAction != null)
            basicModeAction.setVisible(AppState.dirty);
        if (plusModeAction != null)
            plusModeAction.setVisible(AppState.dirty);
        if (premiumModeAction != null)
            premiumModeAction.setVisible(AppState.dirty);

        // Enablement reads the same cell and dereferences menus such as linkMenu and zoomMenu
        // directly.
        updateEnabled(cell);
    }

    public void selectDefaultZoom() {
        // Selecting item 4 through the ButtonGroup clears whichever zoom radio was selected
        // before. It needs the zoom menu to have been built, which the constructor does.
        zoom4Action.setSelected(true);
    }

    private CommandMenu getLinkMenu() {
        if (linkMenu == null) {
            // Holds only the link insert item. It is shown for editable kinds with read access and
            // enabled for principal cells.
            linkMenu = new CommandMenu("lien");
            linkMenu.add(getInsertLinkAction());
        }
        return linkMenu;
    }

    private CommandMenuItem getInsertLinkAction() {
        if (insertLinkAction == null) {
            // Unlike the other insere items, this one passes a braced structure containing a
            // quoted text element as its argument.
            insertLinkAction = new CommandMenuItem("inserer_lien", session, "insere",
                    "{linkxx {mText \"http:\"}}");
        }
        return insertLinkAction;
    }

    /** Menu Traduction. */
    private CommandMenu getTranslationMenu() {
        if (translationMenu == null) {
            // All three items send changelangue, the same command that the language menu items
            // use.
            translationMenu = new CommandMenu("traduction");
            translationMenu.add(getLoadTranslationAction());
            translationMenu.add(getNewTranslationAction());
            translationMenu.add(getSaveTranslationAction());
        }
        return translationMenu;
    }

    private CommandMenuItem getLoadTranslationAction() {
        if (loadTranslationAction == null) {
            // Visible only when Messages.entryCount is 0.
            loadTranslationAction = new CommandMenuItem("charger_traduction", session, "changelangue",
                    "2_charger_traduc");
        }
        return loadTranslationAction;
    }

    private CommandMenuItem getNewTranslationAction() {
        if (newTranslationAction == null) {
            // Visible under the same entryCount rule as the load item.
            newTranslationAction = new CommandMenuItem("nouvelle_traduction", session, "changelangue", "2_nouveau");
        }
        return newTranslationAction;
    }

    /** Bouton enregistrer traduction */
    private CommandMenuItem getSaveTranslationAction() {
        if (saveTranslationAction == null) {
            // Visible only when Messages.entryCount is 1.
            saveTranslationAction = new CommandMenuItem("enregistrer_traduction", session, "changelangue",
                    "4_enreg_traduc");
        }
        return saveTranslationAction;
    }

    private CommandMenu getCloseUpdateMenu() {
        if (closeUpdateMenu == null) {
            // Contains one fermer item, separate from the file menu's close item, which is the one
            // closeDocument clicks.
            closeUpdateMenu = new CommandMenu("fermer_maj");
            closeUpdateMenu.add(getCloseUpdateAction());
        }
        return closeUpdateMenu;
    }

    /** Sous-menu Fermer */
    private CommandMenuItem getCloseUpdateAction() {
        if (closeUpdateAction == null) {
            closeUpdateAction = new CommandMenuItem("fermer", session, "fermer", "");
        }
        return closeUpdateAction;
    }

    /** Entree barre de menus */
    private CommandMenu getDocumentMenu() {
        if (documentMenu == null) {
            // Created with no items.
            documentMenu = new CommandMenu("Document");
        }
        return documentMenu;
    }

    /** Menu Aide */
    private CommandMenu getAideMenu() {
        if (helpMenu == null) {
            // Visible for document and meta- cells. The manual and tutorial items send lanceUrl
            // with their own key. The combined manual-tutorial item and the licence item are
            // hidden in chat state, and the three mode items follow AppState.dirty.
            helpMenu = new CommandMenu("aide");
            helpMenu.add(getHomeHelpAction());
            helpMenu.addSeparator();
            helpMenu.add(getManualAction());
            helpMenu.add(getTutorialAction());
            helpMenu.add(getManualTutorialAction());
            helpMenu.add(getCreativeCommonsAction());
            helpMenu.addSeparator();
            helpMenu.add(getBasicModeAction());
            helpMenu.add(getPlusModeAction());
            helpMenu.add(getPremiumModeAction());
        }

        return helpMenu;
    }

    private CommandMenuItem getManualAction() {
        if (manualAction == null) {
            // Sends lanceUrl with manuel and has no visibility rule.
            manualAction = new CommandMenuItem("manuel", session, "lanceUrl", "manuel");
        }
        return manualAction;
    }

    private CommandMenuItem getTutorialAction() {
        if (tutorialAction == null) {
            // Sends lanceUrl with tutoriel and has no visibility rule.
            tutorialAction = new CommandMenuItem("tutoriel", session, "lanceUrl", "tutoriel");
        }
        return tutorialAction;
    }

    private CommandMenuItem getManualTutorialAction() {
        if (manualTutorialAction == null) {
            // Hidden while AppState.isChat is true.
            manualTutorialAction = new CommandMenuItem("manuel_tutoriel_publi", session, "lanceUrl",
                    "manuel_tutoriel_publi");
        }
        return manualTutorialAction;
    }

    /** Sous-menu Creative commons */
    private CommandMenuItem getCreativeCommonsAction() {
        if (creativeCommonsAction == null) {
            // Hidden while AppState.isChat is true, like the combined manual-tutorial item.
            creativeCommonsAction = new CommandMenuItem("creative_commons", session, "lanceUrl", "creative_commons");
        }
        return creativeCommonsAction;
    }

    private CommandMenuItem getHomeHelpAction() {
        if (homeHelpAction == null) {
            // Twin of the chat menu's home item. Unlike that one, it is not hidden on the accueil
            // cell.
            homeHelpAction = new CommandMenuItem("accueil", session, "message_accueil", "");
            homeHelpAction.setIcon(new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/home.png")));
        }
        return homeHelpAction;
    }

    /** Sous-menu mode basique */
    private CommandMenuItem getBasicModeAction() {
        if (basicModeAction == null) {
            // The three mode items send options with basic, plus or premium.
            basicModeAction = new CommandMenuItem("mode_basique", session, "options", "basic");
        }
        return basicModeAction;
    }

    /** Sous-menu mode plus */
    private CommandMenuItem getPlusModeAction() {
        if (plusModeAction == null) {
            plusModeAction = new CommandMenuItem("mode_plus", session, "options", "plus");
        }
        return plusModeAction;
    }

    /** Sous-menu mode premium */
    private CommandMenuItem getPremiumModeAction() {
        if (premiumModeAction == null) {
            premiumModeAction = new CommandMenuItem("mode_premium", session, "options", "premium");
        }
        return premiumModeAction;
    }

    private CommandMenu getOptionsMenu() {
        // updateOptionIcons runs at the end of the build because the three items just added need
        // their initial marks. It also reaches the chat and calcul toggles, which the constructor
        // has already created by this point.
        if (optionsMenu == null) {
            optionsMenu = new CommandMenu("options");
            optionsMenu.setName("mOptions");
            optionsMenu.setFocusable(false);
            optionsMenu.add(getPopupAltAction());
            optionsMenu.add(getPopupValidationAction());
            optionsMenu.addSeparator();
            optionsMenu.add(getShowUnknownLatexAction());
            updateOptionIcons();
        }
        return optionsMenu;
    }

    /** Coche les entrées de tri et de mode du chat. */
    public void updateChatIcons(EditorCell cell) {
        // Each sort item gets the shared check icon when its argument string equals the current
        // key, and a null icon otherwise, which removes any mark; with contactSortKey pardate,
        // only the date item is checked. This needs the chat, contact, conversation and profile
        // menus to be built.
        sortByNameContact.setIcon(checkedIcon(ChatSortState.contactSortKey.equals("parnom")));
        sortByStatusContact.setIcon(checkedIcon(ChatSortState.contactSortKey.equals("parstatut")));
        sortByDateContact.setIcon(checkedIcon(ChatSortState.contactSortKey.equals("pardate")));
        sortByNewContact.setIcon(checkedIcon(ChatSortState.contactSortKey.equals("parnewthings")));

        // The photo and animator marks come from HomeScreen flags, not from the sort keys.
        contactPhotoAction.setIcon(checkedIcon(HomeScreen.showIndexes));

        sortByTitle.setIcon(checkedIcon(ChatSortState.conversationSortKey.equals("partitre")));
        sortByAnimator.setIcon(checkedIcon(ChatSortState.conversationSortKey.equals("paranimateur")));
        sortByDateConversation.setIcon(checkedIcon(ChatSortState.conversationSortKey.equals("pardate")));
        sortByNewConversation.setIcon(checkedIcon(ChatSortState.conversationSortKey.equals("parnewthings")));

        animatorAction.setIcon(checkedIcon(HomeScreen.showTitles));
        sortByNameParticipants.setIcon(checkedIcon(ChatSortState.participantsSortKey.equals("parnom")));
        sortByStatusParticipants.setIcon(checkedIcon(ChatSortState.participantsSortKey.equals("parstatut")));

        nameFirstAction.setIcon(checkedIcon(ChatSortState.nomFirst));
        surnameFirstAction.setIcon(checkedIcon(!ChatSortState.nomFirst));

        // Checked only when ConsList.intAt(AppState.userTree, 6) returns 4.
        hidePresenceAction.setIcon(checkedIcon(ConsList.intAt(AppState.userTree, 6) == 4));

        // Check order below 1 maps to free mode, 1 to timed and 2 to supervised; an order above 2
        // leaves all three unchecked.
        int listPos = cell.getCheckOrder();
        freeModeAction.setIcon(checkedIcon(listPos < 1));
        timedModeAction.setIcon(checkedIcon(listPos == 1));
        superviseModeAction.setIcon(checkedIcon(listPos == 2));

    }

    /** Coche les options actives. */
    public void updateOptionIcons() {

        // Each toggle is checked from one Settings flag, and the pairing is fixed only here, so
        // tying an item to another flag means changing this method. It runs from getOptionsMenu
        // and through updateItems.
        sendOnEnterAction.setIcon(checkedIcon(Settings.useSymbols));
        popupAltAction.setIcon(checkedIcon(Settings.experimental));
        popupValidationAction.setIcon(checkedIcon(Settings.beta));
        showUnknownLatexAction.setIcon(checkedIcon(Settings.enableRedo));
        reduceAfterActionAction.setIcon(checkedIcon(Settings.antialias));
        soundNewMessageAction.setIcon(checkedIcon(Settings.useLabels));
        soundHandAction.setIcon(checkedIcon(Settings.useTooltips));
        soundMoreHandAction.setIcon(checkedIcon(Settings.useShortcuts));
        simplifyTermsAction.setIcon(checkedIcon(Settings.enableHints));
        combineExponentsAction.setIcon(checkedIcon(Settings.enableUndo));
    }

    private CommandMenuItem getPopupAltAction() {
        // Checked from Settings.experimental.
        if (popupAltAction == null) {
            popupAltAction = new CommandMenuItem("popup_avec_alt", session, "options", "popup_avec_alt");
        }
        return popupAltAction;
    }

    private CommandMenuItem getPopupValidationAction() {
        // Checked from Settings.beta.
        if (popupValidationAction == null) {
            popupValidationAction = new CommandMenuItem("popup_avec_validation", session, "options",
                    "popup_avec_validation");
        }
        return popupValidationAction;
    }

    private CommandMenuItem getShowUnknownLatexAction() {
        // Checked from Settings.enableRedo.
        if (showUnknownLatexAction == null) {
            showUnknownLatexAction = new CommandMenuItem("affi_latex_inconnu", session, "options",
                    "affi_latex_inconnu");
        }
        return showUnknownLatexAction;
    }

    private CommandMenuItem getReduceAfterActionAction() {
        // Placed in the calcul menu, not the options menu, although it sends options; it is
        // checked from Settings.antialias.
        if (reduceAfterActionAction == null) {
            reduceAfterActionAction = new CommandMenuItem("reduire_apres_action", session, "options",
                    "reduire_apres_action");
        }

        return reduceAfterActionAction;
    }

    /** Remplit les menus de fichiers et d'adresses favoris et récents. */
    public void refreshFileLists() {
        // Each list is trimmed by FileStore.trimToKeepLength and then replaces the whole content
        // of its menu, so calling this twice gives the same menus rather than duplicates. All six
        // target menus must already be built, which the constructor ensures.
        replaceMenuItems(FileStore.trimToKeepLength(AppState.favoriteFilesTree), favoritesMenu);
        replaceMenuItems(FileStore.trimToKeepLength(AppState.favoriteDirsTree), favoriteDirsMenu);
        replaceMenuItems(FileStore.trimToKeepLength(AppState.recentFilesData), recentFilesMenu);
        replaceMenuItems(FileStore.trimToKeepLength(AppState.recentDirsTree), recentDirsMenu);

        replaceMenuItems(FileStore.trimToKeepLength(AppState.favoriteUrlTree), webFavoritesMenu);
        replaceMenuItems(FileStore.trimToKeepLength(AppState.recentUrlTree), webRecentFilesMenu);
    }

    /** Remplace le contenu du menu par les entrées de la liste. */
    private void replaceMenuItems(MathElement node, CommandMenu menu) {
        // Clearing first is what stops repeated refreshes from piling up duplicate entries.
        menu.removeAll();
        addMenuItems(node, menu);
    }

    /** Ajoute une entrée par élément de la liste. */
    private void addMenuItems(MathElement node, CommandMenu menu) {
        // Walks a cons list: car gives the current element, cdr gives the rest, and a null rest
        // ends the loop, so a null list adds nothing. Any exception, from the walk or from
        // building an item, stops the walk silently and keeps the entries already added; for a
        // three-element list that fails on the second, the menu keeps only the first.
        try {
            while (node != null) {
                MathElement item = ConsList.car(node);
                addMenuItem(item, menu);
                node = ConsList.cdr(node);
            }
        } catch (Exception ignored) {
        }
    }

    /** Ajoute une entrée de fichier ou d'adresse au menu. */
    private void addMenuItem(MathElement node, CommandMenu menu) {

        // The label and the argument are both the trimmed text of the node's V target, so the menu
        // shows the stored path itself.
        String path = FormulaInsertion.textOfTarget(node, 'V').trim();
        CommandMenuItem entry = null;

        // Menus are told apart by identity, since the web favourites use the same label key as the
        // file favourites. File lists get readfile items, directory lists get FileMenuItem entries
        // with openChooser, and web lists get readURL-new items. Any other menu passed in would
        // fall into the directory branch.
        if (menu == recentFilesMenu || menu == favoritesMenu) {
            entry = new CommandMenuItem(path, session, "readfile", path);
        } else if (menu != webRecentFilesMenu && menu != webFavoritesMenu) {
            entry = new FileMenuItem(path, session, "readfile", path, openChooser);
        } else
            entry = new CommandMenuItem(path, session, "readURL-new", path);

        menu.add(entry);
    }

    /** Reconstruit le menu des langues. */
    public void updateLanguageMenu() {
        // Clears the menu and rebuilds it on every call from the same cached items, so no
        // duplicates build up. frenchAction and englishAction must already exist, because their
        // icons are set before their getters run; the constructor creates them through
        // getLanguageMenu.
        languageMenu.removeAll();
        // When Messages.currentLanguage is non-empty, a checked entry for it, sending changelangue
        // with nil, leads the menu. Example: name Deutsch, code de and customLoaded true give
        // Deutsch (de - X), where X is the translation of Web; with customLoaded false, the key
        // Fichier is translated instead.
        if (!Messages.currentLanguage.equals("")) {
            String source = Messages.customLoaded ? "Web" : "Fichier";
            String label = AppState.languageName + " (" + AppState.languageCode + " - "
                    + Messages.translate(source) + ")";
            CommandMenuItem currentLanguage = new CommandMenuItem(label, session, "changelangue", "nil");
            currentLanguage.setIcon(checkedIcon(true));
            languageMenu.add(currentLanguage);
            languageMenu.addSeparator();
        }
        // French or English is checked only when no current language is set and
        // AppState.languageCode matches; while a current language is set, neither is checked.
        frenchAction.setIcon(checkedIcon(Messages.currentLanguage.equals("") && AppState.languageCode.equals("fr")));
        englishAction.setIcon(checkedIcon(Messages.currentLanguage.equals("") && AppState.languageCode.equals("en")));
        languageMenu.add(getFrenchAction());
        languageMenu.add(getEnglishAction());
        languageMenu.addSeparator();
        languageMenu.add(getOtherLanguageLocalAction());
        languageMenu.add(getOtherLanguageWebAction());
        languageMenu.addSeparator();
        languageMenu.add(getOtherLanguageFileAction());
        languageMenu.add(getOtherLanguageWebLabelAction());
        // The translate item is added only for translators, and only while the active container's
        // document has kind document, whereas getLanguageMenu adds it unconditionally at
        // construction. EditorCell.activeContainer must be non-null.
        if (AppState.isTranslator() && EditorCell.activeContainer.getDocument().kind.equals("document")) {
            languageMenu.addSeparator();
            languageMenu.add(getTranslateAction());
        }
    }

    private CommandMenu getLanguageMenu() {
        // Initial layout of the menu. updateLanguageMenu rebuilds it whenever updateMenus runs for
        // a document or accueil cell.
        if (languageMenu == null) {
            languageMenu = new CommandMenu("mot_langue");
            languageMenu.setName("mLangue");
            languageMenu.setFocusable(false);
            languageMenu.add(getFrenchAction());
            languageMenu.add(getEnglishAction());
            languageMenu.addSeparator();
            languageMenu.add(getOtherLanguageLocalAction());
            languageMenu.add(getOtherLanguageWebAction());
            languageMenu.addSeparator();
            languageMenu.add(getOtherLanguageFileAction());
            languageMenu.add(getOtherLanguageWebLabelAction());
            languageMenu.addSeparator();
            languageMenu.add(getTranslateAction());
        }
        return languageMenu;
    }

    private CommandMenuItem getTranslateAction() {
        if (translateAction == null) {
            // Sends changelangue with 1_choix_ref.
            translateAction = new CommandMenuItem("traduire", session, "changelangue", "1_choix_ref");
        }
        return translateAction;
    }

    private CommandMenuItem getOtherLanguageLocalAction() {
        if (otherLanguageLocalAction == null) {
            // The local item and the file-labelled item send the same argument, 1_prendre_locale,
            // under different labels; the web pair likewise shares 1_prendre_web.
            otherLanguageLocalAction = new CommandMenuItem("autre_langue", session, "changelangue",
                    "1_prendre_locale");
        }
        return otherLanguageLocalAction;
    }

    private CommandMenuItem getOtherLanguageWebAction() {
        if (otherLanguageWebAction == null) {
            // Same argument as the web-labelled item built by getOtherLanguageWebLabelAction.
            otherLanguageWebAction = new CommandMenuItem("autre_langue_web", session, "changelangue",
                    "1_prendre_web");
        }
        return otherLanguageWebAction;
    }

    private CommandMenuItem getOtherLanguageFileAction() {
        if (otherLanguageFileAction == null) {
            otherLanguageFileAction = new CommandMenuItem("Other language (File)", session, "changelangue",
                    "1_prendre_locale");
        }
        return otherLanguageFileAction;
    }

    private CommandMenuItem getOtherLanguageWebLabelAction() {
        if (otherLanguageWebLabelAction == null) {
            otherLanguageWebLabelAction = new CommandMenuItem("Other language (Web)", session, "changelangue",
                    "1_prendre_web");
        }
        return otherLanguageWebLabelAction;
    }

    private CommandMenuItem getFrenchAction() {
        if (frenchAction == null) {
            // The label is read from Messages.frenchLabel once, at creation. A later change to that
            // name does not relabel the item; the same holds for English.
            frenchAction = new CommandMenuItem(Messages.frenchLabel, session, "changelangue", "fr");
        }
        return frenchAction;
    }

    private CommandMenuItem getEnglishAction() {
        if (englishAction == null) {
            // Sends changelangue with en. updateLanguageMenu checks it when no current language is
            // set and languageCode is en.
            englishAction = new CommandMenuItem(Messages.englishLabel, session, "changelangue", "en");
        }
        return englishAction;
    }

    /** Icône de coche partagée, ou null si l'entrée n'est pas cochée. */
    private static ImageIcon checkedIcon(boolean checked) {
        // Loads the icon on first use and shares it with every caller. Unchecked returns null, and
        // setIcon(null) clears a menu item's icon, which is how marks are removed.
        if (checkedIconCache == null) {
            checkedIconCache = new ImageIcon(MainMenuBar.class.getResource("/ressources/appicons/checked.png"));
        }
        if (checked) {
            return checkedIconCache;
        }
        return null;
    }

    public void closeDocument() {
        // doClick fires the item as if the user had clicked it. A disabled item ignores it,
        // because the button model ignores press changes while disabled.
        closeAction.doClick();
    }

    public void saveDocument() {
        // Clicks the save item, so it does nothing unless updateEnabled left saveAction enabled,
        // which requires a principal cell at depth 0.
        saveAction.doClick();
    }

    // names under which the main window calls the methods above
    public void selectTimedMode() { selectDefaultZoom(); }

    /**
     * Only forwards to closeDocument, so it clicks the close item.
     */
    public void enableItems() { closeDocument(); }

    /**
     * Forwards to saveDocument, and so clicks the save item.
     */
    public void disableItems() { saveDocument(); }

    /**
     * Forwards to updateMenus with the same cell.
     */
    public void bindDocument(EditorCell cell) { updateMenus(cell); }

    /**
     * Forwards to updateChatIcons with the same cell.
     */
    public void attachDocument(EditorCell cell) { updateChatIcons(cell); }

    /**
     * Forwards to updateOptionIcons.
     */
    public void updateItems() { updateOptionIcons(); }

    /**
     * Forwards to refreshFileLists.
     */
    public void updateState() { refreshFileLists(); }

    /**
     * Forwards to updateLanguageMenu, which needs EditorCell.activeContainer to be set.
     */
    public void refresh() { updateLanguageMenu(); }
}
