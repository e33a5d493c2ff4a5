/*
 * Builds the application's main window and serves as the single callback object (Accessor) through
 * which editor, dialog and command code reach the user interface. The constructor creates a
 * JFrame, calls initPanels to build a FocusManager, a PageLayout document panel and a layered pane
 * with hidden overlay panels, then builds the menu bar, loads languages and logs in. Most Accessor
 * methods show one overlay while hiding the active pane, or hide it again and restore focus,
 * setting AppState.forceReload to true or false to match. Other methods wrap an action in a
 * CommandProcessor, call process(), and pass it to a panel's runAction only when process() returns
 * true. A 500 ms Swing Timer started last in the constructor drives actionPerformed, which starts
 * background threads, each guarded by a one-shot static AppState flag.
 */
package app.frame;

import app2.AppState;
import app2.Messages;
import app2.Settings;
import app.editor.AdLoader;
import app.editor.ChatNotifyThread;
import app.editor.ChatSortState;
import app.editor.CommandProcessor;
import app.editor.ConnectionStateThread;
import app.editor.DeadlineCheck;
import app.editor.DocumentLoadThread;
import app.editor.EditorCell;
import app.editor.Accessor;
import app.editor.HomeScreen;
import app.editor.LanguageLoader;
import app.editor.LiveActions;
import app.editor.LiveCanTakeControlThread;
import app.editor.LiveCheckThread;
import app.editor.LiveStatusThread;
import app.editor.MouseEditor;
import app.editor.PhotoLoadThread;
import app.editor.SaveCheckThread;
import app.editor.ServerPollThread;
import app.editor.ServerSyncThread;
import app.editor.SolverThread;
import app.editor.StatusCheckThread;
import app.editor.TimeoutCheckThread;
import app.editor.WorkspaceExplorer;
import app.format.CellLookup;
import app.format.ConsList;
import app.format.Initializer;
import app.format.ImageNode;
import app.format.LayoutBox;
import app.format.MathAtom;
import app.format.MathElement;
import app.format.NumberFormats;
import app.format.QuizScoreBuilder;
import app.format.StringUtil;
import app.format.TagKeys;
import app.remote.ServerApi;
import app.remote.VersionChecker;
import render.ExpressionPainter;
import util.DocumentFileFilter;
import rules.FileStore;
import util.HtmlFileFilter;
import rules.ImageLoader;
import rules.MessageDialogs;
import util.XhtmlFileFilter;
import gui.dialog.AddressBarDialog;
import gui.dialog.ConversationTab;
import gui.dialog.LiveStatusPanel;
import gui.dialog.ExportDialog;
import gui.dialog.ExportXhtmlPanel;
import gui.dialog.FontChooserPanel;
import gui.dialog.InstallKeyPanel;
import gui.dialog.ItemSelectorPanel;
import gui.dialog.LinkPanel;
import gui.dialog.LoginDialog;
import gui.dialog.MailDialog;
import gui.dialog.PromptPanel;
import gui.dialog.TextBubblePanel;
import gui.forum.dialog.ActivationDialog;
import gui.forum.dialog.ForumConfirmDialog;
import gui.forum.dialog.LanguageDialog;
import gui.DocumentPanel;
import gui.FocusManager;
import gui.LayoutMetrics;
import gui.MainMenuBar;
import gui.PageFrame;
import gui.PageLayout;
import gui.PageView;
import gui.ComponentRefresher;
import gui.dialog.SearchReplacePanel;
import gui.dialog.ImagePreview;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.io.File;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.RootPaneContainer;
import javax.swing.Timer;

/**
 * Implements the Accessor callbacks and the frame listener interfaces in one object; the
 * constructor registers this instance as window, window-state and window-focus listener on the
 * frame and passes it to FocusManager, PageLayout and PageFrame, so those components can call back
 * into it.
 */
public class MainWindow implements Accessor, ActionListener, WindowFocusListener, WindowListener, WindowStateListener {


    /**
     * Created in initPanels with this window; tracks the active page, the last focused page and
     * the navigation bar that setFlags and apply show and hide.
     */
    private FocusManager workspace;



    /**
     * One ExpressionPainter is shared by the document panel built in initPanels and by the message
     * dialog built at the end of the constructor.
     */
    private ExpressionPainter eventQueue = null;

    /**
     * PageView that holds docPanel on the default layer and every overlay panel on DRAG_LAYER, so
     * overlays paint above the documents; its layout is null, so each child needs explicit bounds
     * or a location.
     */
    private JLayeredPane layers = null;
    private PageLayout docPanel = null;
    private DocumentPanel activePane = null;
    /**
     * Stays null unless the constructor runs in chat mode or showChat is called; columnWidths,
     * newSheet and syncChatDocument read it.
     */
    private DocumentPanel chatPane = null;

    /**
     * Overlay shown by hideDialog and hidden by enableEditing.
     */
    private gui.forum.Accessor resizeDialog = null;
    /**
     * Created by createSearchDialog; focus shows it, and showGrid, redo and selectOption hide it
     * in different ways.
     */
    private MailDialog searchDialog = null;
    /**
     * Overlay shown by close and hidden by toggleTable.
     */
    private ExportDialog historyDialog = null;
    /**
     * Overlay shown by reset and hidden by widen.
     */
    private ExportXhtmlPanel shareDialog = null;
    /**
     * Overlay shown by setFieldEnabled and hidden by selectAll, which also make it focusable and
     * then not focusable.
     */
    private LoginDialog connectDialog = null;

    private ForumConfirmDialog helpDialog = null;
    /**
     * Created on the first moveDown call and reused afterwards.
     */
    private ActivationDialog optionsDialog = null;
    /**
     * Created on the first shiftLeft call and bound to the main document of that moment; later
     * calls reuse the same dialog.
     */
    private LanguageDialog preferencesDialog = null;
    /**
     * Created by createLinkDialog and shown by showInstallKey, which stores the key text in its
     * mode field.
     */
    private InstallKeyPanel linkDialog = null;

    /**
     * replaceItem builds a new dialog on each call and keeps only the latest one here.
     */
    private AddressBarDialog promptDialog = null;
    /**
     * Built lazily by getPromptPanel and reused by every dialog that replaceItem builds.
     */
    private PromptPanel promptPanel = null;

    /**
     * Overlay shown by undo and hidden by openEditor; unlike the other overlays, it leaves the
     * active pane visible.
     */
    private FontChooserPanel findPanel = null;
    /**
     * Overlay filled and shown by showLink, hidden by clearSelection.
     */
    private LinkPanel replacePanel = null;

    /**
     * Side panel on DRAG_LAYER that removeNamed adds entries to and clearSideEntries empties.
     */
    private ItemSelectorPanel sidePanel = null;
    /**
     * Speech-bubble overlay that setBorders positions and sizes and hideBubble hides.
     */
    private TextBubblePanel tooltip = null;

    private MainMenuBar menuBar = null;


    /**
     * Screen size read in initPanels; until then both are zero. The frame and the language and
     * activation dialogs are centred with these values.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;


    /**
     * Created near the end of the constructor; setCellRange and setCellLabel write into its page,
     * so they must not run before that point.
     */
    private PageFrame messageDialog = null;

    /**
     * Stays null when the Robot cannot be created in initPanels; setCellFlag then does nothing.
     */
    private Robot robot = null;

    /**
     * saveChooser serves isDirty and setLabel; openChooser gets an ImagePreview accessory in
     * initPanels and is handed to the menu bar.
     */
    private JFileChooser saveChooser = null;
    private JFileChooser openChooser = null;

    /**
     * Last title given to the frame, so setWindowTitle can skip calls that would not change it.
     */
    private String windowTitle = "";

    /**
     * Used in place of frame when AppState.showHints is false, by showMessage, clearAll and
     * deleteCell.
     */
    private JApplet applet = null;
    private JFrame frame = null;
    private Container contentPane = null;

    private static int instanceCount = 0;
    /**
     * Fires every 500 ms with this object as listener; it is started only as the last step of the
     * constructor.
     */
    private Timer refreshTimer = null;
    /**
     * Counts timer ticks and wraps from 7200 back to 0, which at 500 ms per tick is one hour;
     * modulo tests on it decide which tasks run on which tick.
     */
    private int tickCounter = 0;

    /**
     * Screen origin of the content pane, recorded by setCellFlag when it converts coordinates
     * relative to the window.
     */
    private int mouseOffsetX = 0;
    private int mouseOffsetY = 0;

    public static EditorCell sharedDocument = null;

    /**
     * Window icons are loaded lazily by the four getters below and cached statically, so each
     * image is read only once.
     */
    private static Image chatNewIcon = null;
    private static Image chatIcon = null;
    private static Image secondIcon = null;
    private static Image defaultIcon = null;

    /**
     * Palette that setStatusColor picks from to colour a document's container.
     */
    private static Color colorRed = new Color(220, 50, 0);
    private static Color colorOrange = new Color(220, 110, 0);
    private static Color colorGreen = new Color(0, 120, 0);
    private static Color colorGray = Color.lightGray;
    private static Color colorTeal = new Color(0, 102, 102);
    private static Color colorBlue = new Color(0, 166, 221);
    private static Color colorYellow = new Color(223, 223, 0);
    private static Color colorBrown = new Color(154, 124, 3);


    /**
     * Construction order matters: initPanels needs the content pane sized first, the search dialog
     * and menu bar need the panels initPanels builds, and the timer starts only after everything
     * else exists.
     */
    public MainWindow(String[] args) {



        // showHints true selects the frame rather than the applet as the root pane in showMessage,
        // clearAll and deleteCell.
        AppState.showHints = true;
        AppState.showGrid = false;

        (new VersionChecker()).start();



        // modified is true only when a first argument exists and does not start with that prefix;
        // with no arguments it is false. The home-screen condition further down reads it.
        AppState.modified = ((args.length > 0) && (!args[0].startsWith("LanceEspi")));
        AppState.setLocalMode();



        LicenceManager.initialise();
        frame = new JFrame();
        frame.setSize(1024, 600);
        frame.setLocation(80, 80);

        AppState.useProxy = true;
        AppState.columnCount = 10;



        // Closing is handled in windowClosing, which decides whether to exit or to run the
        // "quitter" command, so Swing must not close the frame itself.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(this);
        frame.addWindowStateListener(this);
        frame.addWindowFocusListener(this);

        // The content pane is sized by hand because the frame is not yet shown and laid out, and
        // initPanels reads this width and height to size docPanel and the layered pane.
        contentPane = frame.getContentPane();
        contentPane.setSize(1024, 600);
        AppState.mainWindow = contentPane;

        // Builds workspace, docPanel, the layered pane, the file choosers and most overlays;
        // everything below relies on them.
        initPanels("");



        // In chat mode the chat view inside the side panel becomes chatPane; otherwise it stays
        // null until showChat.
        if (AppState.isChat()) {
            chatPane = docPanel.sidePanel.view.chatView;
        }
        setColumnWidth(-1);



        AppState.referer = "1";

        // Must follow initPanels, because the search dialog is added to the layered pane that
        // initPanels creates.
        createSearchDialog();
        menuBar = new MainMenuBar(workspace, saveChooser, openChooser, docPanel.getPalette());

        frame.setIconImage((AppState.isChat()) ? getChatIcon() : getDefaultIcon());
        setWindowTitle(AppState.getAppName());
        frame.setVisible(true);



        // Centres the frame with the screen size from initPanels; for example a 1920x1080 screen
        // and a 1024x600 frame give location (448, 240).
        frame.setLocation((screenWidth - frame.getWidth()) / 2, (screenHeight - frame.getHeight()) / 2);
        frame.toFront();


        // Created here but started only at the end of the constructor, so no tick sees a
        // half-built window.
        refreshTimer = new Timer(500, this);




        AppState.setOnlineMode(true);



        // The menu bar stays hidden while languages load and the session is set up, and is shown
        // again after the home screen step.
        menuBar.setVisible(false);
        frame.setJMenuBar(menuBar);
        loadLanguage();
        refresh();
        // copy and paste refresh the menu bar's state and items once the language is loaded.
        copy();

        FileStore.writeFile("" + AppState.nameLabel + AppState.separator + ".epsilonvisible.txt", "abc");

        // When the session check returns "ko", the program logs the translated message and exits.
        if (LicenceManager.checkSessionCount().equals("ko")) {
            StringUtil.log(Messages.translate("max_session"));
            System.exit(0);
        }



        // Logs in only when the version check returns tagVrai and refreshing the connection state
        // returns false; a non-empty label from the login loads that workspace.
        if ((ServerApi.checkVersion() == TagKeys.tagVrai) && (!ConnectionStateThread.refreshConnectionState())) {
            String labelAccueil = ServerApi.login(AppState.pendingDir, AppState.pendingUrl, false);
            if (!labelAccueil.equals("")) {
                WorkspaceExplorer.loadWorkspace(null, labelAccueil);
            }
        }

        // In writer mode the current state is saved before a "nouveau" command opens a fresh
        // document.
        if (AppState.isWriter()) {
            activePane.currentDocument.saveState();
            (new CommandProcessor(activePane.currentDocument, "nouveau", "", "", 0, 0)).process();
        }
        docPanel.getPalette().setCanvas(activePane);
        docPanel.getPalette().refreshTools();
        bindSheet(activePane.currentDocument);
        menuBar.selectTimedMode();
        // The message dialog starts with an empty subsection and stays hidden until setCellRange
        // or setCellLabel fills and shows it.
        messageDialog = new PageFrame(this, workspace, 720, 480, LayoutBox.makeSubsection(new ConsList(400, 100), ""), eventQueue);

        messageDialog.setVisible(false);



        HomeScreen.checkLatestVersion();


        // The home screen is refreshed when any one of these flags holds; for example chat mode
        // alone is enough.
        if (((!AppState.modified) && AppState.loggedIn) || (AppState.isChat()) || ((!"2014-09-30".equals("0000-00-00")) && (AppState.printing)) || ((!AppState.publicMode)
                || (AppState.webEnabled) || ((AppState.pageIndex > 0) && (AppState.pageIndex <= 20)) || AppState.dirty || AppState.autoSave || AppState.readOnly || AppState.recording)) {
            HomeScreen.refreshHome(activePane.currentDocument, true, true);
        }

        docPanel.setVisible(true);
        activePane.attachToManagers();
        menuBar.setVisible(true);

        DeadlineCheck.checkDeadline("2014-09-30", 2);

        // Background sync starts unless a marker file with that name exists in the nameLabel
        // directory.
        if (!FileStore.isFile2(AppState.nameLabel + AppState.separator + "nepascompterconnexion")) {
            ServerApi.startBackgroundSync();
        }

        // Uses the document's locked flag as the paint flag; see setActive for how depth decides
        // the result.
        setActive(activePane.currentDocument.locked);
        paste();
        shiftRight();
        MouseEditor.active = true;
        // Starting the timer last means actionPerformed can rely on activePane, menuBar and
        // messageDialog being set.
        refreshTimer.start();
    }



    /**
     * Runs before the frame is shown; it fills static tables, creates the components, and wires
     * overlays into the layered pane. The text argument is passed on to
     * LicenceManager.loadRecentLists.
     */
    public void initPanels(String text) {
        Initializer.initializeRest();

        ConversationTab.loadIcons();
        ChatSortState.initFieldLists();
        LiveStatusPanel.initConfigs();

        // The screen size is read once here and kept in fields for later centring.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        screenHeight = (int) screenSize.getHeight();
        screenWidth = (int) screenSize.getWidth();

        workspace = new FocusManager(this);
        app.i18n.Messages.initLocales();

        // These are the sizes the constructor set by hand on the content pane.
        int paneWidth = contentPane.getWidth();
        int paneHeight = contentPane.getHeight();

        eventQueue = new ExpressionPainter();
        docPanel = new PageLayout(workspace, this, eventQueue, paneWidth, paneHeight);

        HomeScreen.initialise();
        WorkspaceExplorer.loadIcons();

        activePane = docPanel.getMainPage();

        saveChooser = new JFileChooser();
        openChooser = new JFileChooser();

        // The preview listens to property changes on the open chooser, so it can follow the file
        // the user selects.
        ImagePreview searchPanel = new ImagePreview();
        openChooser.setAccessory(searchPanel);
        openChooser.addPropertyChangeListener(searchPanel);

        // Picks the save icon variant when the version tag contains "DEV".
        docPanel.setSaveIcon((StringUtil.versionTag.indexOf("DEV") >= 0));
        docPanel.setColorScheme(AppState.showHints);

        layers = new PageView(docPanel);
        layers.setBounds(0, 0, paneWidth, paneHeight);
        // With a null layout each child must be placed with setBounds or setLocation, which is why
        // every overlay below is given a location.
        layers.setLayout(null);

        docPanel.mainPage.layoutComponents();
        docPanel.getPalette().setCanvas(activePane);

        // The workspace must know the active page before panels ask it for focus.
        workspace.activePage = activePane;
        layers.add(docPanel, JLayeredPane.DEFAULT_LAYER);

        sidePanel = new ItemSelectorPanel(docPanel.getPalette(), layers);
        sidePanel.setVisible(false);

        workspace.setPanelView(sidePanel);
        // Overlays go on DRAG_LAYER so they paint above docPanel on DEFAULT_LAYER.
        layers.add(sidePanel, JLayeredPane.DRAG_LAYER);

        tooltip = new TextBubblePanel();
        tooltip.setVisible(false);
        layers.add(tooltip, JLayeredPane.DRAG_LAYER);

        findPanel = new FontChooserPanel(docPanel.getPalette());
        findPanel.setVisible(false);

        replacePanel = new LinkPanel(docPanel.getPalette());
        replacePanel.setVisible(false);

        // These four helpers add their dialogs to the layered pane, so they must run after it
        // exists.
        createHistoryDialog();
        createShareDialog();
        createConnectDialog();
        createLinkDialog();
        resizeDialog = new gui.forum.Accessor(docPanel.getPalette());
        resizeDialog.setLocation(100, 100);
        resizeDialog.setVisible(false);
        layers.add(resizeDialog, JLayeredPane.DRAG_LAYER);

        layers.add(findPanel, JLayeredPane.DRAG_LAYER);
        layers.add(replacePanel, JLayeredPane.DRAG_LAYER);

        contentPane.add(layers);

        // Robot creation throws AWTException when the platform does not allow low-level input
        // control; robot then stays null and setCellFlag returns at once.
        try {
            robot = new Robot();
        } catch (AWTException ex) {
            ex.printStackTrace();
        }
        LicenceManager.loadRecentLists(text);

        System.out.println(AppState.getVersionLabel());
    }



    /**
     * Loads the default language first, then puts back the main language that was active and loads
     * it over the default, falling back to the default when that fails.
     */
    public void loadLanguage() {
        // Snapshot of the language state, because the "changelangue" command below may replace
        // these values and they are restored afterwards.
        String currentLang = Messages.currentLanguage;
        boolean langLoaded = Messages.customLoaded;
        String savedLangId = AppState.languageCode;

        // langChanged is true only when no main language is set; showMessage checks this flag
        // before refreshing every component.
        AppState.langChanged = (currentLang.equals(""));



        (new CommandProcessor(activePane.currentDocument, "changelangue", AppState.defaultLanguage, "", 0, 0)).process();
        FileStore.logLine("The secondary language is loaded: "+AppState.defaultLanguage);
        AppState.langChanged = true;



        // A non-empty snapshot means a main language must be layered over the default one, so the
        // saved values are put back before LanguageLoader runs.
        if (!currentLang.equals("")) {
            Messages.currentLanguage = currentLang;
            Messages.customLoaded = langLoaded;
            AppState.languageCode = savedLangId;

            if (LanguageLoader.loadLanguage(activePane.currentDocument, false)) {
                FileStore.logLine("The main language is loaded: "+AppState.languageCode);
            } else {
                // On failure the main language is dropped and the default language is applied
                // again through the same command.
                FileStore.logLine("The main language is NOT loaded: "+AppState.languageCode);
                Messages.currentLanguage = "";
                AppState.languageCode = AppState.defaultLanguage;
                (new CommandProcessor(activePane.currentDocument, "changelangue", AppState.languageCode, "", 0, 0)).process();
            }
        } else {
            FileStore.logLine("Main language is secondary language");
        }
    }



    /**
     * Applies a language code. null is treated as "fr", "nil" does nothing, "refresh" only redraws
     * components and participants, a leading '#' marks a local language file, and any other code
     * loads the built-in bundle for "fr" or, for anything else, "en".
     */
    @Override
    public void showMessage(String languageCode) {
        if (languageCode == null) {
            languageCode = "fr";
        }
        if (languageCode.equals("nil")) {
            return;
        }
        if (!languageCode.equals("refresh")) {
            // A code such as "#de" keeps "de" and loads no built-in bundle; only the configuration
            // is saved.
            if (languageCode.charAt(0) == '#') {
                languageCode = languageCode.substring(1);
                FileStore.logLine("Loading local language file for: "+languageCode);
            } else {
                AppState.languageCode = languageCode;
                Messages.currentLanguage = "";
                String country = "";

                // Only French is matched here; any other code, for example "es", falls back to
                // "en" with country "GB".
                if (languageCode.equalsIgnoreCase("fr")) {
                    country = "FR";
                    AppState.languageName = "Français";
                } else {
                    languageCode = "en";
                    country = "GB";
                    AppState.languageName = "English";
                }

                app.i18n.Messages.setLocale(languageCode, country);
                FileStore.logLine("Loading built-in language for: " + languageCode);
                app.i18n.Messages.loadBundle();
                AppState.defaultLanguage = AppState.languageCode;
            }
            FileStore.saveConfig();
        }
        // The component tree is refreshed only when langChanged is set; loadLanguage controls that
        // flag during startup.
        if (AppState.langChanged) {
            if (AppState.showHints) {
                ComponentRefresher.refreshAll(frame.getRootPane());
            } else {
                ComponentRefresher.refreshAll(applet.getRootPane());
            }
        }



        if (AppState.isChat()) {
            refreshParticipants(getDocument(), true);
        }



        // "refresh" stops here, before the number formats are converted and documents rebuilt.
        if (languageCode.equals("refresh")) {
            return;
        }
        NumberFormats.convertValues();
        NumberFormats.applyFormats();
        // Rebuilds the tree of each open document with the new number formats. A document whose
        // current tree is the saved tree itself stays unmodified: savedCurrent moves to the new
        // tree too, so setPair and hasItem, which compare by identity, do not report a change.
        for (int idx = 0; idx < AppState.columnCount; idx++) {
            EditorCell currentCell = docPanel.getMainPage().documents[idx];
            if ((currentCell != null) && (currentCell.currentValue != null)) {
                boolean hasChanged = (currentCell.currentValue == currentCell.savedCurrent);
                currentCell.currentValue = QuizScoreBuilder.normalizeNode(currentCell.currentValue);
                currentCell.currentValue = MathAtom.flattenAll(currentCell.currentValue);
                if (hasChanged) {
                    currentCell.savedCurrent = currentCell.currentValue;
                }
            }
        }
    }



    @Override
    public void refresh() {
        if (menuBar != null) {
            menuBar.refresh();
        }
    }



    /**
     * Returns keyboard focus to the main page; the overlay-hiding methods below call it last.
     */
    public void focusEditor() {
       if (docPanel != null) {
            docPanel.getMainPage().requestFocusInWindow();
       }
    }



    /**
     * Runs a "resize" command on the active document, then shows the resize overlay in place of
     * the active pane and puts the first part of the main document's text (length argument 50 to
     * LayoutBox.plainText) into its message field.
     */
    @Override
    public void hideDialog() {
        CommandProcessor processor = new CommandProcessor(activePane.currentDocument, "resize", "", "", 0, 0);
        if ((processor != null) && processor.process()) {
            activePane.runAction(processor);
        }



        resizeDialog.setVisible(true);
        activePane.setVisible(false);
        AppState.forceReload = true;
        resizeDialog.requestFocusInWindow();

        resizeDialog.messageField.setText(LayoutBox.plainText(docPanel.getMainPage().currentDocument.currentValue, 50));
        resizeDialog.messageField.requestFocusInWindow();
    }



    /**
     * Reverses hideDialog: hides the overlay, clears forceReload and shows the active pane again.
     */
    @Override
    public void enableEditing() {
        resizeDialog.setVisible(false);
        AppState.forceReload = false;
        activePane.setVisible(true);
        focusEditor();
    }



    /**
     * Shows the search dialog in place of the active pane. When referer is "" or "1" and there is
     * no account, only the message is cleared; the constructor sets referer to "1", so that is the
     * case until it changes. Otherwise the dialog is reset with the cache key.
     */
    @Override
    public void focus() {
        CommandProcessor processor = new CommandProcessor(activePane.currentDocument, "resize", "", "", 0, 0);
        if ((processor != null) && processor.process()) {
            activePane.runAction(processor);
        }
        if ((AppState.referer != null) && (!AppState.hasAccount) && (AppState.referer.equals("") || AppState.referer.equals("1"))) {
            searchDialog.setMessage("");
        } else {
            searchDialog.resetState(AppState.cacheKey);
            searchDialog.setStatus("");
        }
        searchDialog.setVisible(true);
        activePane.setVisible(false);
        searchDialog.refresh();
        AppState.forceReload = true;
        searchDialog.requestFocusInWindow();
        // The subject field gets the start of the main document's text, as in hideDialog.
        searchDialog.subjectField.setText(LayoutBox.plainText(docPanel.getMainPage().currentDocument.currentValue, 50));
    }



    /**
     * Hides the search dialog without calling validateEntry or finishEntry, unlike redo and
     * selectOption.
     */
    @Override
    public void showGrid() {
        searchDialog.setVisible(false);
        AppState.forceReload = false;
        activePane.setVisible(true);
        focusEditor();
    }



    /**
     * Validates the entry, then hides the dialog as showGrid does.
     */
    @Override
    public void redo() {
        searchDialog.validateEntry();
        AppState.forceReload = false;
        activePane.setVisible(true);
        focusEditor();
    }



    /**
     * Finishes the entry, then calls deleteCell to hide the glass pane and restore the default
     * cursor before focus returns to the editor.
     */
    @Override
    public void selectOption(String message) {
        searchDialog.finishEntry();
        AppState.forceReload = false;
        activePane.setVisible(true);
        deleteCell();
        focusEditor();
    }



    /**
     * Opens the navigation bar under the toolbar, shrinks the active pane to fit, and loads a copy
     * source into the bar's own canvas: an empty subsection when resetScroll is set, otherwise the
     * element at the active selection anchor.
     */
    @Override
    public void setFlags(boolean resetScroll, boolean showPanel) {
        SearchReplacePanel addressBar = workspace.getNavigation();
        addressBar.setReplaceAllVisible(showPanel);
        int paletteWidth = docPanel.toolbar.getWidth();
        int palHeight = docPanel.toolbar.getHeight();
        // On first showing, the bar is placed at the toolbar's bottom edge and the toolbar grows
        // by its height; for example a 60-pixel toolbar becomes 60 + 140 = 200.
        if (!addressBar.isVisible()) {
            addressBar.setBounds(0, palHeight, 838, 140);
            addressBar.setVisible(true);
            docPanel.toolbar.setPreferredSize(new Dimension(paletteWidth, palHeight + addressBar.getHeight()));
            docPanel.toolbar.setSize(new Dimension(paletteWidth, palHeight + addressBar.getHeight()));
            docPanel.toolbar.getPageView().resetLayout();
        }
        docPanel.mainPage.attach(docPanel.toolbar.getPageView());
        // The active pane takes what is left below the toolbar, and the document's own width and
        // height are 20 pixels smaller than the pane.
        int newWidth = docPanel.getWidth();
        int newHeight = docPanel.getHeight() - docPanel.toolbar.getHeight();
        activePane.setSize(newWidth, newHeight);
        activePane.currentDocument.width = newWidth - 20;
        activePane.currentDocument.height = newHeight - 20;

        CommandProcessor processor = new CommandProcessor(activePane.currentDocument, "resize", "", "", 0, 0);
        if ((processor != null) && processor.process()) {
            activePane.runAction(processor);
        }
        MathElement pastedNode = activePane.currentDocument.getSelectionAnchor();
        MathElement pasteSource = null;
        ConsList nodeList = new ConsList(activePane.currentDocument.width, activePane.currentDocument.size);
        if (resetScroll) {
            pasteSource = LayoutBox.makeSubsection(nodeList, "");
        } else if (pastedNode != TagKeys.tagNil) {
            pasteSource = CellLookup.lookup(pastedNode, activePane.currentDocument.currentValue);
            // Wraps the element into a section unless it is already a LayoutBox that is not a
            // small group; for example a group with 3 children is wrapped, while a LayoutBox of
            // another type is used as it is.
            if (!(pasteSource instanceof LayoutBox) || ((pasteSource.getType() == TagKeys.tagGroup) && (MathAtom.countChildren(pasteSource) <= 5))) {
                pasteSource = LayoutBox.wrapSection(pasteSource, nodeList, true);
            }
        }
        // The bar's canvas gets the new tree, a new index built for it and an empty selection,
        // then a "bidon" command with redraw mode 'T' is run on it.
        if (pasteSource != null) {
            DocumentPanel currentPanel = addressBar.searchField.getCanvas();
            currentPanel.currentDocument.currentValue = pasteSource;
            currentPanel.currentDocument.spanValue = CellLookup.buildIndex(currentPanel.currentDocument, pasteSource);
            currentPanel.currentDocument.selection = TagKeys.tagNil;
            CommandProcessor pasteProcessor = new CommandProcessor(currentPanel.currentDocument, "bidon", "", "", 0, 0);
            pasteProcessor.redrawMode = 'T';
            currentPanel.runAction(pasteProcessor);
        }
        addressBar.setVisible(true);
        addressBar.refreshSearch();
    }



    /**
     * Builds the toolbar caption and the window title. With both arguments empty the caption is
     * cleared; in chat mode the title comes from the contact or conversation label; otherwise the
     * caption is baseTitle plus a modified mark, a separator and either the document's default
     * text or its translated mode.
     */
    @Override
    public void setPair(String baseTitle, String suffix) {
        if ((docPanel != null) && (docPanel.toolbar != null)) {
            EditorCell currentCell = activePane.currentDocument;
            // layoutText is taken from baseTitle before the "#" and "¤" handling below, so those
            // suffixes change only the toolbar caption, not the window title.
            String layoutText = StringUtil.normalize(baseTitle);
            String windowSuffix = "";
            if (baseTitle.equals("") && suffix.equals("")) {
                docPanel.toolbar.setCaption("");
            } else if (AppState.isChat()) {
                // cursorStyle "" gives no label, "D" a contact label and any other style a
                // conversation label, each looked up by cursorCode.
                if (currentCell.cursorStyle.equals("")) {
                    layoutText = "";
                } else if (currentCell.cursorStyle.equals("D")) {
                    layoutText = ChatSortState.getContactLabel(currentCell.cursorCode, true);
                } else {
                    layoutText = ChatSortState.getConversationLabel(currentCell.cursorCode, true);
                }
            } else {
                boolean isModified = false;
                String oldCaption = docPanel.toolbar.getCaption();
                if (baseTitle == null) {
                    baseTitle = "";
                }
                if (suffix.equals("#")) {
                    baseTitle = "null";
                }
                // "¤" blanks the caption title and skips the modified check; depth 5 compares
                // paragraphs, depth 10 never counts as modified, and other depths compare the
                // current and saved trees by identity.
                if (suffix.equals("¤")) {
                    baseTitle = "";
                } else if (currentCell.depth == 5) {
                    isModified = currentCell.checkParagraphChanged();
                } else if (currentCell.depth != 10) {
                    isModified = currentCell.savedCurrent != currentCell.currentValue;
                }
                if (isModified) {
                    windowSuffix = windowSuffix + " *";
                }
                windowSuffix = windowSuffix + "  -  ";
                if (currentCell.depth > 0) {
                    windowSuffix = windowSuffix + currentCell.defaultText;
                } else {
                    windowSuffix = windowSuffix + Messages.translate("mode" + currentCell.authState.mode);
                }
                // For example baseTitle "Notes", an edited depth-1 document and default text
                // "Cours" give "Notes *  -  Cours"; the caption is set only if it differs.
                String displayedCaption = baseTitle + windowSuffix;
                if (!displayedCaption.equals(oldCaption)) {
                    docPanel.toolbar.setCaption(displayedCaption);
                }
            }
            // Continuing the example, the frame title becomes "Notes *  -  Cours - " followed by
            // the application name and a space; in chat mode windowSuffix stays empty.
            String finalCaption = layoutText + windowSuffix;
            if (!finalCaption.equals("")) {
                finalCaption = finalCaption + " - ";
            }
            setWindowTitle(finalCaption + AppState.getAppName() + " ");
            selectEverything();
        }
    }



    @Override
    public void windowActivated(WindowEvent e) {
    }



    @Override
    public void windowClosed(WindowEvent e) {
    }



    /**
     * Asks whether to save a modified main document before going on. It returns true to proceed
     * and false to cancel; choice 0 saves through isDirty and returns its result, choice 2
     * cancels, any other choice proceeds without saving. It also returns true at once when the
     * active document is not text-ready.
     */
    @Override
    public boolean hasItem(String baseTitle) {
        if (!activePane.currentDocument.authState.isTextReady()) {
           return true;
        }
        DocumentPanel primaryPanel = docPanel.getMainPage();
        if (primaryPanel.currentDocument.currentValue != primaryPanel.currentDocument.savedCurrent) {

            int choice = MessageDialogs.confirmChoice(baseTitle, Messages.translate("enrg_auparavant") + "\n" + activePane.currentDocument.getDisplayText());

            if (choice == 0) {
                return isDirty();
            } else if (choice == 2) {
                return false;
            }
            return true;
        }
        return true;
    }



    /**
     * Only events from this frame count. With no document open, the program exits; otherwise a
     * document whose kind is not "document" is closed first, then the "quitter" command runs.
     */
    @Override
    public void windowClosing(WindowEvent e) {
        if (e.getSource() == frame) {
            if (EditorCell.activeContainer.count() == 0) {
                System.exit(0);
            } else {
                if (!activePane.currentDocument.kind.equals("document")) {
                    CommandProcessor.closeDocument(activePane.currentDocument);
                }
                (new CommandProcessor(activePane.currentDocument, "quitter", "", "", 0, 0)).process();
            }
        }
    }



    @Override
    public void windowDeactivated(WindowEvent e) {
    }



    @Override
    public void windowDeiconified(WindowEvent e) {
    }



    @Override
    public void windowIconified(WindowEvent e) {
    }



    @Override
    public void windowOpened(WindowEvent e) {
    }



    /**
     * Saves the main document. When its path names an existing file, it runs "writefile" to that
     * path and returns true. Otherwise it shows the save chooser and runs "writefileAs" to the
     * chosen path, returning true on approval and false on cancel.
     */
    @Override
    public boolean isDirty() {
        int res = -1;
        Object context = null;
        Object previous = null;
        DocumentPanel root = docPanel.getMainPage();
        if (!root.currentDocument.text.equals("")) {
            File dest = new File(root.currentDocument.text);
            if ((dest != null) && (dest.exists())) {
                CommandProcessor processor = new CommandProcessor(root.currentDocument, "writefile", root.currentDocument.text, "", 0, 0);
                if (processor.process()) {
                    root.runAction(processor);
                }
                return true;
            }
        }
        // The empty selection clears any name left over from an earlier dialog.
        saveChooser.setSelectedFile(new File(""));
        if (saveChooser.showSaveDialog(contentPane) == JFileChooser.APPROVE_OPTION) {
            String destPath = saveChooser.getSelectedFile().getPath();
            CommandProcessor processor = new CommandProcessor(root.currentDocument, "writefileAs", destPath, "", 0, 0);
            if (processor.process()) {
                root.runAction(processor);
            }
            return true;
        }
        return false;
    }



    @Override
    public void copy() {
        if (menuBar != null) {
            menuBar.updateState();
        }
    }



    @Override
    public void paste() {
        if (menuBar != null) {
            menuBar.updateItems();
        }
    }



    /**
     * Hands the given document to the menu bar; does nothing while menuBar is null.
     */
    @Override
    public void attachSheet(EditorCell spreadsheet) {
        if (menuBar != null) {
            menuBar.attachDocument(spreadsheet);
        }
    }



    @Override
    public void selectEverything() {
        docPanel.toolbar.refreshDisplay();
    }



    @Override
    public void setFontSize(int size) {
        // Runs a "document" command with the size as text; for example 14 becomes "14".
        CommandProcessor processor = new CommandProcessor(activePane.currentDocument, "document", "" + size, "", 0, 0);
        if (processor.process()) {
            activePane.runAction(processor);
        }
    }



    /**
     * In chat mode the chat pane is switched to the parent of the active document and redrawn with
     * "reafficher" in redraw mode 'T'.
     */
    public void syncChatDocument() {
        if (AppState.isChat() && (activePane.currentDocument.parentCell != null)) {
            chatPane.currentDocument = activePane.currentDocument.parentCell;
            CommandProcessor processor = new CommandProcessor(chatPane.currentDocument, "reafficher", "", "", 0, 0);
            processor.redrawMode = 'T';
            chatPane.runAction(processor);
        }
    }



    /**
     * Binds the active pane's current document to the menu bar rather than the argument.
     */
    @Override
    public void bindSheet(EditorCell spreadsheet) {
        if (menuBar != null) {
            menuBar.bindDocument(activePane.currentDocument);
        }
    }



    /**
     * Shows the font panel over the active pane without hiding it.
     */
    @Override
    public void undo() {
        findPanel.setVisible(true);
        AppState.forceReload = true;
        findPanel.requestFocusInWindow();
    }



    @Override
    public void openEditor() {
        findPanel.setVisible(false);
        AppState.forceReload = false;
        docPanel.getMainPage().requestFocusInWindow();
    }



    /**
     * The source field, its label and its copy button are shown only for a non-empty source.
     */
    @Override
    public void showLink(String link, String source) {
        replacePanel.linkField.setText(link);
        replacePanel.sourceField.setText(source);
        replacePanel.sourceField.setVisible(!source.isEmpty());
        replacePanel.sourceLabel.setVisible(!source.isEmpty());
        replacePanel.copySourceButton.setVisible(!source.isEmpty());
        replacePanel.setVisible(true);
        AppState.forceReload = true;
    }

    @Override
    public void clearSelection() {
        replacePanel.setVisible(false);
        AppState.forceReload = false;
        docPanel.getMainPage().requestFocusInWindow();
    }



    /**
     * Creates the search dialog only once; later calls keep the existing one. Must run after
     * initPanels has built the layered pane.
     */
    public void createSearchDialog() {
        if (searchDialog == null) {
            searchDialog = new MailDialog(docPanel.getPalette());
            searchDialog.setLocation(100, 100);
            searchDialog.setVisible(false);
            layers.add(searchDialog, JLayeredPane.DRAG_LAYER);
        }
    }



    public void createHistoryDialog() {
        if (historyDialog == null) {
            historyDialog = new ExportDialog(docPanel.getPalette());
            historyDialog.setLocation(100, 100);
            historyDialog.setVisible(false);
            layers.add(historyDialog, JLayeredPane.DRAG_LAYER);
        }
    }



    /**
     * Shows the history overlay in place of the active pane, then prepares its contents and moves
     * focus to its default field.
     */
    @Override
    public void close() {
        historyDialog.setVisible(true);
        activePane.setVisible(false);
        AppState.forceReload = true;
        historyDialog.requestFocusInWindow();
        historyDialog.prepare();
        historyDialog.focusDefault();
    }



    @Override
    public void toggleTable() {
        historyDialog.setVisible(false);
        activePane.setVisible(true);
        AppState.forceReload = false;
        docPanel.getMainPage().requestFocusInWindow();
    }



    /**
     * Same create-once pattern as createSearchDialog, for the share overlay.
     */
    public void createShareDialog() {
        if (shareDialog == null) {
            shareDialog = new ExportXhtmlPanel(docPanel.getPalette());
            shareDialog.setLocation(100, 100);
            shareDialog.setVisible(false);
            layers.add(shareDialog, JLayeredPane.DRAG_LAYER);
        }
    }



    /**
     * Shows the share overlay like close does for the history overlay.
     */
    @Override
    public void reset() {
        shareDialog.setVisible(true);
        activePane.setVisible(false);
        AppState.forceReload = true;
        shareDialog.requestFocusInWindow();
        shareDialog.prepare();
        shareDialog.focusDefault();
    }



    @Override
    public void widen() {
        shareDialog.setVisible(false);
        AppState.forceReload = false;
        activePane.setVisible(true);
        docPanel.getMainPage().requestFocusInWindow();
    }



    /**
     * Same create-once pattern, for the login overlay.
     */
    public void createConnectDialog() {
        if (connectDialog == null) {
            connectDialog = new LoginDialog(docPanel.getPalette());
            connectDialog.setLocation(100, 100);
            connectDialog.setVisible(false);
            layers.add(connectDialog, JLayeredPane.DRAG_LAYER);
        }
    }



    /**
     * Fills the login overlay with the URL in its title and the pending directory as login, and
     * stores the enabled flag as its submitted state; it is made focusable only while shown.
     */
    @Override
    public void setFieldEnabled(String url, boolean enabled) {
        connectDialog.submitted = enabled;
        connectDialog.titleLabel.setText(Messages.translate("connexion") + "  " + url);
        connectDialog.loginField.setText(AppState.pendingDir);
        connectDialog.setVisible(true);
        activePane.setVisible(false);
        AppState.forceReload = true;
        connectDialog.setFocusable(true);
        connectDialog.requestFocusInWindow();
        connectDialog.prepare();
    }



    /**
     * Reverses setFieldEnabled and makes the overlay unfocusable again, so it cannot keep keyboard
     * focus while hidden.
     */
    @Override
    public void selectAll() {
        connectDialog.setVisible(false);
        connectDialog.setFocusable(false);
        AppState.forceReload = false;
        activePane.setVisible(true);
        docPanel.getMainPage().requestFocusInWindow();
    }



    /**
     * A depth-5 document with paintEnabled false leaves the panel unchanged. Otherwise painting is
     * allowed for depth 10, depth 0 or a locked document; a document that is not text-ready makes
     * the whole panel inactive. For example an unlocked depth-3 text-ready document gives
     * setActive(false).
     */
    @Override
    public void setActive(boolean paintEnabled) {
        if (docPanel != null) {
            if ((activePane.currentDocument.depth == 5) && !paintEnabled) {
                return;
            }
            boolean canPaint = ((activePane.currentDocument.depth == 10) || (activePane.currentDocument.depth == 0) || (activePane.currentDocument.locked));
            if (activePane.currentDocument.authState.isTextReady()) {
                docPanel.setActive(canPaint);
            } else {
                docPanel.setInactive();
            }
        }
    }



    /**
     * Forwards to the static active container: first the active state, then the bound sheet, then
     * a toolbar refresh.
     */
    @Override
    public void setSheetVisible(EditorCell sheet, boolean active) {
        EditorCell.activeContainer.setActive(active);
        EditorCell.activeContainer.bindSheet(sheet);
        EditorCell.activeContainer.selectEverything();
    }




    @Override
    public void resetZoom() {
        docPanel.getPalette().refreshTools();
    }




    /**
     * Adds the file name as an entry in the side panel.
     */
    @Override
    public void removeNamed(String filename) {
        sidePanel.addEntry(filename);
    }





    /**
     * Reverses setFlags: hides the navigation bar, gives palette and toolbar their fixed sizes
     * back, resizes the active pane and runs "resize". Does nothing when the bar is already
     * hidden.
     */
    @Override
    public void apply() {
        SearchReplacePanel addressBar = workspace.getNavigation();
        if (addressBar.isVisible()) {
            addressBar.setVisible(false);
            resizeEditorPanes();
            CommandProcessor processor = new CommandProcessor(activePane.currentDocument, "resize", "", "", 0, 0);
            if ((processor != null) && processor.process()) {
                activePane.runAction(processor);
            }
            activePane.requestFocusInWindow();
        }
    }




    /**
     * Fixes palette and toolbar to their LayoutMetrics sizes, which undoes the growth setFlags
     * gave the toolbar, then gives the active pane the space left below the toolbar.
     */
    private void resizeEditorPanes() {
        docPanel.getPalette().setMaximumSize(LayoutMetrics.paletteSize());
        docPanel.getPalette().setMinimumSize(LayoutMetrics.paletteSize());
        docPanel.getPalette().setPreferredSize(LayoutMetrics.paletteSize());

        docPanel.toolbar.setMaximumSize(LayoutMetrics.toolbarSize());
        docPanel.toolbar.setMinimumSize(LayoutMetrics.toolbarSize());
        docPanel.toolbar.setPreferredSize(LayoutMetrics.toolbarSize());
        docPanel.toolbar.setSize(LayoutMetrics.toolbarSize());

        int newWidth = docPanel.getWidth();
        int newHeight = docPanel.getHeight() - LayoutMetrics.toolbarSize().height;

        activePane.setPreferredSize(new Dimension(newWidth, newHeight));
        activePane.setSize(newWidth, newHeight);
    }




    /**
     * Reports read-only for as long as the navigation bar is visible.
     */
    @Override
    public boolean isReadOnly() {
        return workspace.getNavigation().isVisible();
    }




    /**
     * Only normal and maximised states are handled. The content pane becomes the window size less
     * 20 in width and 60 in height, for example 1280x800 gives 1260x740; docPanel and the layered
     * pane follow, and "resize" lays the document out again.
     */
    @Override
    public void windowStateChanged(WindowEvent evt) {
        if ((evt.getNewState() == JFrame.NORMAL) || (evt.getNewState() == JFrame.MAXIMIZED_BOTH)) {
            contentPane.setSize(evt.getWindow().getWidth() - 20, evt.getWindow().getHeight() - 60);
            docPanel.setSize(contentPane.getSize());
            layers.setSize(docPanel.getSize());
            CommandProcessor processor = new CommandProcessor(activePane.currentDocument, "resize", "", "", 0, 0);
            if (processor.process()) {
                activePane.runAction(processor);
            }
        }
    }





    /**
     * Each getter reads its resource on first use and caches it in a static field.
     */
    private Image getChatNewIcon() {
        if (chatNewIcon == null) {
            chatNewIcon = ImageNode.readImage("/ressources/ficon-chat-new.png", true);
        }
        return chatNewIcon;
    }

    private Image getChatIcon() {
        if (chatIcon == null) {
            chatIcon = ImageNode.readImage("/ressources/ficon-chat.png", true);
        }
        return chatIcon;
    }

    private Image getSecondIcon() {
        if (secondIcon == null) {
            secondIcon = ImageNode.readImage("/ressources/ficon2.png", true);
        }
        return secondIcon;
    }

    private Image getDefaultIcon() {
        if (defaultIcon == null) {
            defaultIcon = ImageNode.readImage("/ressources/ficon.png", true);
        }
        return defaultIcon;
    }

    // handles timer actions for background sync and status updates
    @Override
    public void actionPerformed(ActionEvent evt) {
        // refreshCurrentDoc sets isResizing while it works, so a tick that arrives then returns at
        // once.
        if (AppState.isResizing) {
            return;
        }
        if (evt.getSource() == refreshTimer) {
            tickCounter = tickCounter + 1;
            if (tickCounter >= 7200) {
                tickCounter = 0;
            }
            // When not offline and verbose, the base text is written to a file once; offlineMode
            // is then set, so later ticks skip it.
            if ((AppState.offlineMode) || (!AppState.verbose)) {
            } else {
                FileStore.writeFile("" + AppState.nameLabel + AppState.separator + "DerniereVersion.txt", AppState.baseText);
                AppState.offlineMode = true;
            }
            // isCollapsed is a one-shot request to bring the frame to the front.
            if (AppState.isCollapsed) {
                AppState.isCollapsed = false;
                frame.toFront();
            }
            // The icon is set on every tick; a highlighted or expanded state selects the "new"
            // variant, and windowGainedFocus clears isHighlighted.
            Image newIcon;
            if (AppState.isChat()) {
                newIcon = ((AppState.isHighlighted || AppState.isExpanded) ? getChatNewIcon() : getChatIcon());
            } else {
                newIcon = ((AppState.isHighlighted || AppState.isExpanded) ? getSecondIcon() : getDefaultIcon());
            }
            frame.setIconImage(newIcon);
            EditorCell doc = getDocument();
            // isDragging is a one-shot flag that shows the home screen when the current document's
            // kind is "accueil".
            if (AppState.isDragging) {
                AppState.isDragging = false;
                if (doc.kind.equals("accueil")) {
                    HomeScreen.showHome();
                }
            }
            refreshCurrentDoc();
            // levelSet is a one-shot flag that resets Settings and refreshes menu items.
            if (AppState.levelSet) {
                AppState.levelSet = false;
                Settings.reset();
                paste();
            }
            // Even ticks, once a second, look for loader and solver work; the live checks below
            // run only on odd ticks, so tick 4 starts background tasks and tick 5 runs the live
            // checks.
            if ((tickCounter % 2) == 0) {
                startBackgroundTasks(activePane.documents);
            }
            // The live checks need at least one open document of depth above 0, no pending hint
            // and a current document that is not loading.
            if (hasActiveDocs() && (!AppState.waitingForHint) && (!doc.loading) && ((tickCounter % 2) == 1)) {
                // isDone is set here and not cleared in this class, so no further status thread
                // starts while it stays true.
                if ((!AppState.isChat()) && (!AppState.isDone)) {
                    AppState.isDone = true;
                    (new LiveStatusThread(activePane.documents)).start();
                }
                // maxValue counts down once per odd tick, about once a second; at zero it is reset
                // to minValue + 1 and the workers start. For example minValue 4 gives 5 ticks,
                // about 5 seconds, between runs. A value of -2 stops the countdown.
                if ((doc.depth > 0) && (doc.maxValue > -2)) {
                    doc.maxValue--;
                    if (doc.maxValue <= 0) {
                        // A paused document (webwriteas "pause") runs its workers once, then goes
                        // back to -2, for example after the save button set the countdown to 2.
                        if (doc.paused) {
                            doc.maxValue = -2;
                        } else {
                            doc.maxValue = doc.minValue + 1;
                        }

                        startDocumentWorkers(doc);
                        doc.container.refreshAll(false);
                    }
                }
                // The value is the time left in milliseconds: limit * 1000 minus the time since
                // lastUpdate. For example limit 60 with the last update 45 s ago gives 15000,
                // stored as initialLimit 15; below zero, the "laisser_main_live" command runs.
                if (doc.locked && (doc.getCheckOrder() != 2)) {
                    Date currentTime = new Date();
                    long elapsedMs = (1000 * doc.limit) - (currentTime.getTime() - doc.lastUpdate.getTime());
                    if (elapsedMs < 0) {
                        CommandProcessor processor = new CommandProcessor(doc, "webwriteas", "laisser_main_live", "", 0, 0);
                        if (processor.process()) {
                            activePane.runAction(processor);
                        }
                    } else {
                        doc.initialLimit = (int) elapsedMs / 1000;
                    }
                }
                // Both threads are one-shot: the flag is set before each start, and neither starts
                // again while its flag stays true.
                if (!AppState.isRetry) {
                    AppState.isRetry = true;
                    (new LiveCanTakeControlThread(doc, activePane.documents)).start();
                }
                if (!AppState.isSkipped) {
                    AppState.isSkipped = true;
                    (new LiveCheckThread(doc, activePane.documents)).start();
                }
                // Ticks 1, 5, 9 and so on, every two seconds: documents of depth above 0 get a
                // full refresh and a new title, others only a toolbar refresh.
                if ((tickCounter % 4) == 1) {
                    if (doc.depth > 0) {
                        refreshAll(false);
                        setPair(doc.title(), "");
                    } else {
                        selectEverything();
                    }
                }
            }
            // Ticks 1, 11, 21 and so on, every five seconds, start the connection-state thread
            // unless its flag is still set.
            if ((!AppState.isSelected) && ((tickCounter % 10) == 1)) {
                AppState.isSelected = true;
                (new ConnectionStateThread()).start();
            }
            // These threads run only in live chat mode, each guarded by its own flag: notification
            // on a press or every 30 ticks, the status check on tick 2 of each 10, photos for a
            // "C" conversation on hover or on tick 3 of each 10, and AdLoader on tick 5 of each 30
            // while on "accueil".
            if (AppState.isChat() && (AppState.isLive())) {
                if ((!AppState.isQuiet) && ((AppState.isPressed || ((tickCounter % 30) == 1)))) {
                    AppState.isPressed = false;
                    AppState.isQuiet = true;
                    (new ChatNotifyThread(activePane.documents)).start();
                }
                if ((!AppState.isEnabled) && ((tickCounter % 10) == 2)) {
                    AppState.isEnabled = true;
                    (new StatusCheckThread()).start();
                }
                if ((doc.depth > 0) && (doc.cursorStyle.equals("C")) && ((!AppState.isFocused) && ((AppState.isHovered || ((tickCounter % 10) == 3))))) {
                    AppState.isHovered = false;
                    AppState.isFocused = true;
                    (new PhotoLoadThread(doc)).start();
                }
                if ((!AppState.isSilent) && (doc.kind.equals("accueil")) && ((tickCounter % 30) == 5)) {
                    AppState.isSilent = true;
                    (new AdLoader()).start();
                }
            }
            // checkStartFiles comes last in the && chain, so its side effects, deleting a start
            // file and opening its document, happen only when the application is idle in writer
            // mode, the current document's kind is "document" and the last document slot is free.
            if (((!AppState.busyEditing) && (!AppState.busyImporting)) && (!AppState.busyPrinting) && (!AppState.busyExporting) && ((!AppState.busyMenu) && (AppState.isWriter())) && (doc.kind.equals("document") && ((activePane.documents[AppState.columnCount - 1] == null) && checkStartFiles()))) {
                frame.toFront();
            }
        }
    }





    /**
     * True when any of the first columnCount slots (10, as the constructor sets) holds a document
     * of depth above 0.
     */
    private boolean hasActiveDocs() {
        for (int idx = 0; idx < AppState.columnCount; idx++) {
            EditorCell currentCell = activePane.documents[idx];
            if ((currentCell != null) && (currentCell.depth > 0)) {
                return true;
            }
        }
        return false;
    }





    /**
     * Applies pending redraw requests on the current document. hasSibling first expands groups and
     * then sets hasChild, so the same call also runs the "reafficher" command below. isResizing
     * makes timer ticks skip while this runs, and it is cleared after the catch, so an exception
     * does not leave it set.
     */
    private void refreshCurrentDoc() {
        AppState.isResizing = true;
        try {
            EditorCell doc = activePane.currentDocument;
            if (doc.hasSibling) {
                doc.hasSibling = false;
                doc.currentValue = ImageNode.expandGroups(doc.currentValue);
                doc.hasChild = true;
            }
            if (doc.hasChild) {
                doc.hasChild = false;
                CommandProcessor processor = new CommandProcessor(doc, "reafficher", "live", "", 0, 0);
                if (processor.process()) {
                    activePane.runAction(processor);
                }
            }
        } catch (Exception ex) {
            StringUtil.log(ex.getMessage());
        }
        AppState.isResizing = false;
    }





    private void startDocumentWorkers(EditorCell spreadsheet) {

        // No worker runs while LiveActions is still setting the session up (hasAnnotation).
        if (spreadsheet.hasAnnotation) {
            return;
        }
        // A locked depth-5 document starts a save check only when a paragraph changed; a locked
        // document below depth 10 starts a server poll when it has "ESP" changes. Each thread has
        // its own one-shot flag.
        if (spreadsheet.locked) {
            if (spreadsheet.depth == 5) {
                if (spreadsheet.checkParagraphChanged() && !AppState.isSaved) {
                    AppState.isSaved = true;
                    (new SaveCheckThread(spreadsheet)).start();
                }
            } else if ((spreadsheet.depth < 10) && (spreadsheet.hasChanged("ESP"))) {
                if (!AppState.isClosed) {
                    AppState.isClosed = true;
                    (new ServerPollThread(spreadsheet)).start();
                }
            }
        }
        // A timeout check starts for depth 10 or for an unlocked document of depth 1 to 4;
        // isPaused also guards the depth-5 start below, so one call starts at most one
        // TimeoutCheckThread. For example a locked depth-3 document with "ESP" changes gets a
        // server poll and no timeout check.
        if (((spreadsheet.depth == 10) || ((spreadsheet.depth > 0) && (spreadsheet.depth < 5) && !spreadsheet.locked)) && (!AppState.isPaused)) {
            AppState.isPaused = true;
            (new TimeoutCheckThread(spreadsheet)).start();
        }
        // A depth-5 document also gets a server sync thread, guarded by isRunning.
        if (spreadsheet.depth == 5) {
            if (!AppState.isRunning) {
                AppState.isRunning = true;
                (new ServerSyncThread(spreadsheet)).start();
            }
            if (!AppState.isPaused) {
                AppState.isPaused = true;
                (new TimeoutCheckThread(spreadsheet)).start();
            }
        }
    }





    /**
     * Walks the previousValue list and returns the first entry that is neither complete nor marked
     * and has a non-empty name, or null when there is none; startBackgroundTasks gives that entry
     * to a DocumentLoadThread.
     */
    public static MathElement findFirstNamedEntry(EditorCell doc) {
        for (MathElement scan = doc.previousValue; scan != null; scan = ConsList.cdr(scan)) {
            MathElement cell = ConsList.car(scan);
            if (ImageNode.isComplete(cell)) {
                continue;
            }
            if (ImageNode.isMarked(cell)) {
                continue;
            }
            if (!ImageNode.getName(cell).equals("")) {
                return cell;
            }
        }
        return null;
    }





    /**
     * Returns the first complete entry in previousValue, or null; startBackgroundTasks gives it to
     * a SolverThread, so entries this method returns are the ones findFirstNamedEntry skips.
     */
    public static MathElement findFirstOwnedEntry(EditorCell doc) {
        for (MathElement scan = doc.previousValue; scan != null; scan = ConsList.cdr(scan)) {
            MathElement cell = ConsList.car(scan);
            if (ImageNode.isComplete(cell)) {
                return cell;
            }
        }
        return null;
    }





    // starts at most one loader and one solver thread for the first live document that needs one
    private void startBackgroundTasks(EditorCell[] eventSource) {
        // The two scans are independent: the first document with a named entry gets the loader and
        // the first with a complete entry gets the solver, possibly the same document. Each flag
        // stays set after a start, so later even ticks skip that scan.
        if (!AppState.isLoaded) {
            boolean found = false;
            for (int idx = 0; (!found) && (idx < AppState.columnCount); idx++) {
                EditorCell currentCell = eventSource[idx];
                if ((currentCell != null) && (currentCell.depth > 0)) {
                    MathElement first = findFirstNamedEntry(currentCell);
                    if (first != null) {
                        found = true;
                        AppState.isLoaded = true;
                        (new DocumentLoadThread(currentCell, first)).start();
                    }
                }
            }
        }
        if (!AppState.isStopped) {
            boolean found = false;
            for (int idx = 0; (!found) && (idx < AppState.columnCount); idx++) {
                EditorCell currentCell = eventSource[idx];
                if ((currentCell != null) && (currentCell.depth > 0)) {
                    MathElement first = findFirstOwnedEntry(currentCell);
                    if (first != null) {
                        found = true;
                        AppState.isStopped = true;
                        (new SolverThread(currentCell, first)).start();
                    }
                }
            }
        }
    }





    /**
     * Looks in the "start" folder under nameLabel for .txt files, reads each as ISO-8859-1, and
     * treats content ending in ".eplw" or containing ".eplw." as a document to open. The file is
     * deleted first, then opened by "readURL-new" when the content starts with "http:" and by
     * "readstartfile" otherwise. Returns whether such a file was found, and false when the folder
     * is missing.
     */
    private boolean checkStartFiles() {
        boolean found = false;
        String startDir = AppState.nameLabel + AppState.separator + "start";
        if (!FileStore.isDirectory2(startDir)) {
            return found;
        }
        MathElement fileList = FileStore.listMatchingFiles(startDir, "", ".txt");
        while (fileList != null) {
            String entry = MathElement.toPlainString(ConsList.car(fileList));
            StringBuffer content = new StringBuffer();
            if (FileStore.readFileWithEncoding(entry, "ISO-8859-1", content)) {
                String value = content.toString();
                if (value.endsWith(".eplw") || (value.contains(".eplw."))) {
                    found = true;
                    FileStore.deleteFile(entry);
                    fileList = null;
                    Object expr = null;
                    CommandProcessor processor;
                    if (value.startsWith("http:")) {
                        processor = new CommandProcessor(activePane.currentDocument, "readURL-new", value, "", 0, 0);
                    } else {
                        processor = new CommandProcessor(activePane.currentDocument, "readstartfile", value, "", 0, 0);
                    }
                    if (processor.process()) {
                        activePane.runAction(processor);
                    }
                }
            }
            fileList = ConsList.cdr(fileList);
        }
        return found;
    }





    /**
     * Moves the mouse pointer with the Robot. With server set, x and y are taken as relative to
     * the content pane and its screen origin is added; for example origin (80, 110) and x = 50 put
     * the pointer at screen x 130. Otherwise they are screen coordinates.
     */
    @Override
    public void setCellFlag(int x, int y, boolean server) {
        if (robot == null) {
            return;
        }
        if (server) {
            mouseOffsetX = contentPane.getLocationOnScreen().x;
            mouseOffsetY = contentPane.getLocationOnScreen().y;
            robot.mouseMove(x + mouseOffsetX, y + mouseOffsetY);
        } else {
            robot.mouseMove(x, y);
        }
    }





    /**
     * id must be one of the Cursor predefined-type constants; Cursor.getPredefinedCursor throws
     * IllegalArgumentException for other values.
     */
    @Override
    public void removeRow(int id) {
        activePane.setCursor(Cursor.getPredefinedCursor(id));
    }





    /**
     * Shows the glass pane of the frame, or of the applet when showHints is false, with a wait
     * cursor; deleteCell hides it again.
     */
    @Override
    public void clearAll() {
        RootPaneContainer rpc = null;
        if (AppState.showHints) {
            rpc = (RootPaneContainer) frame.getRootPane().getTopLevelAncestor();
        } else {
            rpc = (RootPaneContainer) applet.getRootPane().getTopLevelAncestor();
        }
        rpc.getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        rpc.getGlassPane().setVisible(true);
    }





    /**
     * Reverses clearAll: default cursor, glass pane hidden.
     */
    @Override
    public void deleteCell(){
        RootPaneContainer rpc = null;
        if (AppState.showHints) {
            rpc = (RootPaneContainer) frame.getRootPane().getTopLevelAncestor();
        } else {
            rpc = (RootPaneContainer) applet.getRootPane().getTopLevelAncestor();
        }
        rpc.getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        rpc.getGlassPane().setVisible(false);
    }



    /**
     * Loads expr into the message dialog's page and sizes the document 20 pixels larger than the
     * expression in each direction; for example a 300-wide expression with ascent 40 and descent
     * 10 gives 320x70. The scroll pane and the dialog height are capped by height, so taller
     * content scrolls.
     */
    @Override
    public void setCellRange(MathElement expr, String title, int width, int height) {
        messageDialog.page.currentDocument.currentValue = expr;
        messageDialog.page.currentDocument.spanValue = CellLookup.indexElement(messageDialog.page.currentDocument.currentValue);
        messageDialog.page.currentDocument.selection = TagKeys.tagNil;
        messageDialog.page.currentDocument.width = expr.getWidth() + 20;
        messageDialog.page.currentDocument.height = expr.getAscent() + expr.getDescent() + 20;
        messageDialog.getScrollPane().setSize(messageDialog.page.currentDocument.width, Math.min(height, messageDialog.page.currentDocument.height));
        messageDialog.layoutPage();
        CommandProcessor processor = new CommandProcessor(messageDialog.page.currentDocument, "resize", "", "", 0, 0);
        if ((processor != null) && processor.process()) {
            messageDialog.page.runAction(processor);
        }
        // The dialog is 24 pixels wider than its page.
        messageDialog.setSize(messageDialog.page.getWidth() + 24, Math.min(height, messageDialog.page.getHeight()));
        messageDialog.setTitle(title);
        messageDialog.setVisible(true);
    }



    /**
     * Like setCellRange but without a height cap: the dialog is the page size plus 20 in width and
     * plus 44 in height.
     */
    @Override
    public void setCellLabel(MathElement expr, String title) {
        messageDialog.page.currentDocument.currentValue = expr;
        messageDialog.page.currentDocument.spanValue = CellLookup.indexElement(messageDialog.page.currentDocument.currentValue);
        messageDialog.page.currentDocument.selection = TagKeys.tagNil;
        messageDialog.page.currentDocument.width = expr.getWidth() + 20;
        messageDialog.page.currentDocument.height = expr.getAscent() + expr.getDescent() + 20;
        messageDialog.layoutPage();
        messageDialog.getScrollPane().setSize(messageDialog.page.getWidth(), messageDialog.page.getHeight());
        messageDialog.setSize(messageDialog.page.getWidth() + 20, messageDialog.page.getHeight() + 20 + 24);
        messageDialog.setTitle(title);
        messageDialog.setVisible(true);
    }



    @Override
    public void setColor(Color foreColor) {
        docPanel.setColor(foreColor);
    }



    /**
     * Exports the active document. "question" and "test" need a graded document, and "test" also
     * needs the password. "html" and "xhtml" select their filter and extension and pass an empty
     * mode on; any other mode keeps the document filter and the "eplw" extension.
     */
    @Override
    public void setLabel(String mode) {
        if ((mode.equals("question") || mode.equals("test")) && (!QuizScoreBuilder.isGraded(activePane.currentDocument.currentValue))) {
            JOptionPane.showMessageDialog(null, Messages.translate("pas_questionnaire"));
            return;
        }
        if ((mode.equalsIgnoreCase("test")) && (!activePane.currentDocument.askPassword())) {
            return;
        }
        String formatName = "write";
        String extension = "eplw";
        String defaultName = StringUtil.sanitizeFileName(activePane.currentDocument.getDisplayText());
        if (mode.equalsIgnoreCase("html")) {
            extension = "html";
            saveChooser.setFileFilter(new HtmlFileFilter());
            mode = "";
        } else if (mode.equalsIgnoreCase("xhtml")) {
            extension = "xhtml";
            saveChooser.setFileFilter(new XhtmlFileFilter());
            mode = "";
        } else {
            saveChooser.setFileFilter(new DocumentFileFilter());
        }
        // When the resolved format is not "write" it is inserted before the extension; for example
        // a display text "Quiz" with format "test" gives "Quiz.test.eplw".
        formatName = activePane.currentDocument.authState.resolveMode(mode);
        if (!formatName.equals("write")) {
            defaultName += "." + formatName;
        }
        defaultName += "." + extension;
        saveChooser.setSelectedFile(new File(defaultName));
        if (saveChooser.showSaveDialog(contentPane) == JFileChooser.APPROVE_OPTION) {
            String selected = saveChooser.getSelectedFile().getPath();
            addItem(selected, "writefileAs", formatName, extension);
        }
    }




    /**
     * Moves the pointer into the current panel, then builds the command parameters.
     * "deposer_fichier" becomes the "explorateur" command with "deposer_fichier|" plus canal. With
     * both extra parameters empty, canal alone is passed; otherwise they are joined as
     * para1|para2|canal. For example setLabel passes "write|eplw|" followed by the chosen path.
     */
    @Override
    public void addItem(String canal, String rawCmd, String para1, String para2) {
        DocumentPanel pageCanvas = workspace.currentPanel();
        pageCanvas.currentDocument.container.setCellFlag(pageCanvas.getX() + 50, pageCanvas.getY() + 50, true);
        String params = "";
        if (rawCmd.equals("deposer_fichier")) {
            rawCmd = "explorateur";
            params = "deposer_fichier" + "|" + canal;
        } else if (para1.equals("") && (para2.equals(""))) {
            params = canal;
        } else {
            params = para1 + "|" + para2 + "|" + canal;
        }
        CommandProcessor processor = new CommandProcessor(pageCanvas.currentDocument, rawCmd, params, "", 0, 0);
        if (processor.process()) {
            pageCanvas.runAction(processor);
        }
    }




    /**
     * Creates the shared prompt panel on first use; later calls return the same panel.
     */
    public PromptPanel getPromptPanel() {
        if (promptPanel == null) {
            promptPanel = new PromptPanel(docPanel.getPalette(), "", "", "");
            promptPanel.setLocation(100, 100);
            promptPanel.setVisible(false);
        }
        return promptPanel;
    }




    /**
     * Builds a new 515x182 dialog around the shared prompt panel, fills its four fields, and makes
     * the OK button the default, so Enter triggers it; the dialog is the panel's action listener.
     */
    @Override
    public void replaceItem(String descr, String addr, String startRaw, String stopRaw) {
        promptDialog = new AddressBarDialog(true);
        promptDialog.setSize(new Dimension(515, 182));
        promptDialog.setLocation(200, 200);
        promptDialog.getContentPane().add(getPromptPanel());
        promptDialog.setPromptPanel(promptPanel);
        promptPanel.reset();
        promptPanel.setFields(descr, addr, startRaw, stopRaw);
        promptDialog.getRootPane().setDefaultButton(promptPanel.getOkButton());
        promptPanel.setActionListener(promptDialog);
        promptPanel.setVisible(true);
        promptDialog.setVisible(true);
    }




    /**
     * Switches to the first document slot when the current document's kind is not "document",
     * marks it with tagVrai under tagFocus, and returns it; the result is null when that slot is
     * empty.
     */
    @Override
    public EditorCell firstSheet() {
        if (!activePane.currentDocument.kind.equals("document")) {
            activePane.currentDocument = activePane.documents[0];
        }
        if (activePane.currentDocument != null) {
           MathElement.insertNode(activePane.currentDocument.authState.mainElements, TagKeys.tagVrai, TagKeys.tagFocus);
        }
        return activePane.currentDocument;
    }




    /**
     * Maps a sheet name to one of the static EditorCell instances. Names are matched exactly,
     * except that any name containing "meta" matches. The first three names store null under
     * tagFocus, the others tagVrai; an unknown name returns the current document unchanged, with
     * no tag written.
     */
    @Override
    public EditorCell sheetNamed(String name) {
        MathElement method = null;
        if (name.equals("explorateur")) {
            activePane.currentDocument = EditorCell.rootCell;
        } else if (name.equals("accueil")) {
            activePane.currentDocument = EditorCell.selectedCell;
        } else if (name.equals("choix")) {
            activePane.currentDocument = EditorCell.lastCell;
        } else if (name.contains("meta")) {
            activePane.currentDocument = EditorCell.cursorCell;
            method = TagKeys.tagVrai;
        } else if (name.equals("traduction")) {
            activePane.currentDocument = EditorCell.emptyCell;
            method = TagKeys.tagVrai;
        } else if (name.equals("zonedesaisie")) {
            activePane.currentDocument = EditorCell.focusCell;
            method = TagKeys.tagVrai;
        } else {
            return activePane.currentDocument;
        }
        MathElement.insertNode(activePane.currentDocument.authState.mainElements, method, TagKeys.tagFocus);
        return activePane.currentDocument;
    }




    /**
     * After creating the document, the chat pane follows the new document's parent; in chat mode
     * an empty chat document gets an empty subsection with a fresh index and no selection, and it
     * is enabled.
     */
    @Override
    public EditorCell newSheet(boolean selectAll) {
        EditorCell result = activePane.createDocument(selectAll);
        if (activePane.currentDocument.parentCell != null) {
            chatPane.currentDocument = activePane.currentDocument.parentCell;
        }
        if (AppState.isChat()) {
            if (chatPane.currentDocument.currentValue == null) {
                MathElement nodeList = LayoutBox.makeSubsection(new ConsList(chatPane.currentDocument.width, chatPane.currentDocument.size), "");
                chatPane.currentDocument.currentValue = nodeList;
                chatPane.currentDocument.spanValue = CellLookup.buildIndex(chatPane.currentDocument, nodeList);
                chatPane.currentDocument.selection = TagKeys.tagNil;
            }
            chatPane.currentDocument.enabled = true;
        }
        return result;
    }




    @Override
    public EditorCell nextSheet() {
        return activePane.nextDocument();
    }




    @Override
    public EditorCell previousSheet() {
        return activePane.previousDocument();
    }



    @Override
    public EditorCell sheetAt(int index) {
        return activePane.documentAt(index);
    }




    @Override
    public int indexOf(String candidate, String context) {
        return activePane.indexOfDocument(candidate, context);
    }




    @Override
    public EditorCell sheetForPair(String path, String backupId) {
        return activePane.findDocument(path, backupId);
    }




    /**
     * Returns 0 before initPanels has set activePane.
     */
    @Override
    public int count() {
        if (activePane == null) {
            return 0;
        }
        return activePane.countDocuments();
    }



    /**
     * The limit is columnCount, 10 as the constructor sets; for example 10 open documents give
     * true, and the warning appears only when warn is set.
     */
    @Override
    public boolean confirm(boolean warn) {
        boolean atLimit = (count() >= AppState.columnCount);
        if (warn && atLimit) {
            MessageDialogs.showMessage(Messages.translate("fermer_doc_avant") + "\n" + Messages.translate("maxi_doc_atteint"));
        }
        return atLimit;
    }



    @Override
    public MathElement buildFormula(boolean primary, boolean includeEndDate, boolean bulkMode) {
        return activePane.collectDocuments(primary, includeEndDate, bulkMode);
    }



    @Override
    public int size() {
        return activePane.openCount();
    }



    @Override
    public void runAction(CommandProcessor processor) {
        activePane.runAction(processor);
    }




    @Override
    public void undoAll() {
        activePane.setVisible(true);
    }




    @Override
    public void redoAll() {
        docPanel.toolbar.clearStatus();
    }




    @Override
    public void clearSideEntries(EditorCell doc) {
        sidePanel.clearEntries();
    }




    /**
     * Enables menu items; in chat mode, when the document bar holds exactly one component, hideRow
     * shows the home message.
     */
    @Override
    public void alignLeft() {
        menuBar.enableItems();
        if ((AppState.isChat()) && (docPanel.toolbar.DocumentBar.getComponentCount() == 1)) {
            hideRow();
        }
    }




    @Override
    public void alignRight() {
        menuBar.disableItems();
    }




    @Override
    public void cut() {
        docPanel.toolbar.updateButtons();
    }




    /**
     * Binds the toolbar to the active pane and shows it. In chat mode, a "D" document shows only
     * its contact, whose id is cursorCode up to the first "-" (for example "42-7" gives "42"); a
     * "C" document updates its participant list; any other style hides the list.
     */
    @Override
    public void refreshAll(boolean fullRefresh) {
        if ((docPanel != null) && (docPanel.toolbar != null)) {
            docPanel.toolbar.bindPanel(activePane);
        }
        docPanel.showPanel(activePane);
        if (AppState.isChat()) {
            boolean showParticipants = true;
            EditorCell doc = getDocument();
            if (doc.cursorStyle.equals("D")) {
                clearEditorSelection();
                String contactId = doc.cursorCode;
                int dashIndex = contactId.indexOf("-");
                if (dashIndex >= 0) {
                    contactId = contactId.substring(0, dashIndex);
                }
                addParticipantIcon(ChatSortState.findByName(AppState.bookTree, contactId));
            } else if (doc.cursorStyle.equals("C")) {
                refreshParticipants(doc, fullRefresh);
            } else {
                showParticipants = false;
            }
            setParticipantsVisible(showParticipants);
            // The hand-raise control is shown only when the check order is 2 and the document is
            // inserted.
            boolean controlAvailable = (doc.getCheckOrder() == 2) && doc.inserted;
            docPanel.canvas.setHandRaiseVisible(controlAvailable);
            if (fullRefresh) {
                syncChatDocument();
            }
        }
    }




    /**
     * Updates the participant list from doc.parent. With fullRefresh false and precedence 0
     * nothing happens; with precedence 1 only users tagged as updated get their icon redrawn at
     * their list position and the tag cleared; a full refresh or precedence 2 rebuilds the list.
     * precedence is reset to 0 at the end in every case that gets past the first return.
     */
    public void refreshParticipants(EditorCell doc, boolean fullRefresh) {
        if (!fullRefresh && (doc.precedence == 0)) {
            return;
        }
        MathElement scan = doc.parent;
        Object previous = null;
        if (!fullRefresh && (doc.precedence != 2)) {
            int position = 0;
            while (scan != null) {
                MathElement user = ConsList.car(scan);
                if (MathElement.combineNodes(user, TagKeys.tagUpdated) != null) {
                    try {
                        updateParticipantIcon(user, position);
                        MathElement.insertNode(user, null, TagKeys.tagUpdated);
                    } catch (Exception ex) {
                        StringUtil.log("Erreur actualiser participants");
                    }
                }
                scan = ConsList.cdr(scan);
                // position counts every user, tagged or not, so it matches the user's index in the
                // list.
                position++;
            }
        } else {
            try {
                clearEditorSelection();
            } catch (Exception ex) {
                StringUtil.log("Erreur raz contacts");
                return;
            }
            try {
                for (; scan != null; scan = ConsList.cdr(scan)) {
                    MathElement user = ConsList.car(scan);
                    addParticipantIcon(user);
                    MathElement.insertNode(user, null, TagKeys.tagUpdated);
                }
            } catch (Exception ex) {
                StringUtil.log("Erreur ajout à participants");
                doc.precedence = 0;
            }
        }
        doc.precedence = 0;
    }




    /**
     * Users without a photo are skipped. getModif state 0 gives an orange label, 1 green, anything
     * else gray; the entry at the given position is replaced.
     */
    public void updateParticipantIcon(MathElement user, int position) {
        ImageIcon photoIcon = ImageLoader.loadPhotoIcon(user);
        if (photoIcon == null) return;
        String fullLabel = ChatSortState.getFullLabel(user);
        int state = ChatSortState.getModif(user);
        Color labelColor = null;
        if (state == 0) {
            labelColor = Color.orange;
        } else if (state == 1) {
            labelColor = Color.green;
        } else {
            labelColor = Color.gray;
        }
        docPanel.canvas.updateEntry(user, photoIcon, fullLabel, labelColor, position, ChatSortState.getTitleText(user), ChatSortState.hasMail(user), ChatSortState.hasTitle(user), ChatSortState.isOwnRobot(user));
    }




    @Override
    public void setParticipantsVisible(boolean visible) {
        docPanel.scrollPane.setVisible(visible);
    }




    /**
     * Returns the document of the panel the workspace calls current, while getDocument returns
     * that of the last focused page; these can differ.
     */
    @Override
    public EditorCell lastSheet() {
        return workspace.currentPanel().currentDocument;
    }




    @Override
    public EditorCell getDocument() {
        return workspace.lastPage.currentDocument;
    }




    /**
     * Shows the install-key overlay in place of the active pane and makes it focusable so it can
     * take keyboard focus.
     */
    @Override
    public void showInstallKey(String keyText) {
        linkDialog.setVisible(true);
        linkDialog.mode = keyText;
        activePane.setVisible(false);
        AppState.forceReload = true;
        linkDialog.setFocusable(true);
        linkDialog.requestFocusInWindow();
        linkDialog.prepare();
    }




    /**
     * Same create-once pattern as the other overlays.
     */
    public void createLinkDialog() {
        if (linkDialog == null) {
            linkDialog = new InstallKeyPanel(docPanel.getPalette());
            linkDialog.setLocation(100, 100);
            linkDialog.setVisible(false);
            layers.add(linkDialog, JLayeredPane.DRAG_LAYER);
        }
    }




    @Override
    public void removeText(String key) {
        LicenceManager.installKey(key);
    }




    /**
     * The dialog is centred on the screen size read in initPanels and kept on top.
     */
    @Override
    public void shiftLeft() {
        if (preferencesDialog == null) {
            preferencesDialog = new LanguageDialog(docPanel.getMainPage().currentDocument);
        }
        preferencesDialog.setLocation((screenWidth - preferencesDialog.getWidth()) / 2, (screenHeight - preferencesDialog.getHeight()) / 2);
        preferencesDialog.setVisible(true);
        preferencesDialog.setAlwaysOnTop(true);
    }




    /**
     * Same lazy creation and centring as shiftLeft, for the activation dialog.
     */
    @Override
    public void moveDown() {
        if (optionsDialog == null) {
            optionsDialog = new ActivationDialog(this);
        }
        optionsDialog.setLocation((screenWidth - optionsDialog.getWidth()) / 2, (screenHeight - optionsDialog.getHeight()) / 2);
        optionsDialog.setVisible(true);
        optionsDialog.setAlwaysOnTop(true);
    }




    /**
     * Disposes the help dialog when one exists, then refreshes menu items.
     */
    @Override
    public void moveUp() {
        if (helpDialog != null) {
            helpDialog.dispose();
        }
        paste();
    }




    @Override
    public void showElement(MathElement element) {
        docPanel.toolbar.getPageView().display(element);
    }




    @Override
    public void shiftRight() {
        docPanel.toolbar.getPageView().refreshView();
    }




    /**
     * Setting the frame title only on change avoids redundant updates, since setPair calls this on
     * every refresh.
     */
    public void setWindowTitle(String text) {
        if (!(windowTitle.equals(text))) {
            windowTitle = text;
            frame.setTitle(windowTitle);
        }
    }




    /**
     * Depth 10 is always teal. Otherwise status 2, 1 and 0 give green, orange and red; any other
     * status falls back to the document's mode flags in order: test (blue when scored, else teal),
     * read gray, result yellow, question brown, and pink when none is set. For example status 3 in
     * read mode gives gray.
     */
    @Override
    public void setStatusColor(int status) {
        Color colour = null;
        EditorCell doc = getDocument();
        if (doc.depth == 10) {
            colour = colorTeal;
        } else if (status == 2) {
            colour = colorGreen;
        } else if (status == 1) {
            colour = colorOrange;
        } else if (status == 0) {
            colour = colorRed;
        } else if (doc.authState.testMode) {
            if (MathElement.combineNodes(doc.currentValue, TagKeys.tagScored) != null) {
                colour = colorBlue;
            } else {
                colour = colorTeal;
            }
        } else if (doc.authState.readMode) {
            colour = colorGray;
        } else if (doc.authState.resultMode) {
            colour = colorYellow;
        } else if (doc.authState.questionMode) {
            colour = colorBrown;
        } else {
            colour = Color.pink;
        }
        doc.container.setColor(colour);
    }




    /**
     * Only locked documents of depth 2 among the open slots get their page count updated from the
     * live state.
     */
    @Override
    public void fitWidth() {
        for (int idx = 0; idx < AppState.columnCount; idx++) {
            EditorCell doc = docPanel.getMainPage().documents[idx];
            if ((doc != null) && (doc.depth == 2)) {
                if (doc.locked) {
                    // A size of 0 or less keeps the last size and recomputes the refresh period.
                    LiveActions.updatePageCount(doc, AppState.liveState);
                }
            }
        }
    }




    @Override
    public void setItalic(boolean live) {
        LiveActions.refreshLiveStatus(activePane.currentDocument, live);
    }




    /**
     * Opens the side panel when it is hidden, resets its stop request and restores the divider
     * position, then gives focus to the chat view.
     */
    @Override
    public void showChat(boolean temporary) {
        if (!docPanel.sidePanel.isVisible()) {
            docPanel.sidePanel.view.stopRequested = false;
            docPanel.sidePanel.setVisible(true);
            docPanel.sidePanel.view.setVisible(true);
            docPanel.splitPane.setDividerLocation(docPanel.dividerLocation);
        }
        if (chatPane == null) // the writer's chats (webwriteas live_sans_con-chat) use the same side panel
            chatPane = docPanel.sidePanel.view.chatView;
        workspace.focusPanel(chatPane);
    }




    /**
     * Hides the side panel, collapses the divider and asks the side view to stop; showChat clears
     * that request.
     */
    @Override
    public void mergeCells() {
        docPanel.sidePanel.setVisible(false);
        docPanel.splitPane.setDividerSize(0);
        docPanel.sidePanel.view.stopRequested = true;
    }




    /**
     * On gaining focus the highlight is cleared, so the next timer tick sets the plain icon again,
     * and focus goes to the chat view when the side panel is visible, else to the active pane.
     */
    @Override
    public void windowGainedFocus(WindowEvent evt) {
        if (evt.getSource() == frame) {
            AppState.hasPending = true;
            AppState.isHighlighted = false;
            DocumentPanel pane;
            if (docPanel.sidePanel.isVisible()) {
                pane = docPanel.sidePanel.view.chatView;
            } else {
                pane = activePane;
            }
            workspace.focusPanel(pane);
        }
    }




    /**
     * When a hint was pending, losing focus sends an "escape" command to the active document.
     */
    @Override
    public void windowLostFocus(WindowEvent e) {
        AppState.hasPending = false;
        if (AppState.waitingForHint) {
            sortAscending();
        }
    }



    @Override
    public void sortAscending() {
        CommandProcessor processor = new CommandProcessor(activePane.currentDocument, "escape", "", "", 0, 0);
        if (processor.process()) {
            activePane.runAction(processor);
        }
    }



    public void clearEditorSelection() {
        docPanel.canvas.clear();
    }



    public void addParticipantIcon(MathElement user) {
        ImageIcon photoIcon = ImageLoader.loadPhotoIcon(user);
        if (photoIcon == null) return;
        String fullLabel = ChatSortState.getFullLabel(user);
        int state = ChatSortState.getModif(user);
        Color labelColor = null;
        if (state == 0) {
            labelColor = Color.orange;
        } else if (state == 1) {
            labelColor = Color.green;
        } else {
            labelColor = Color.gray;
        }
        docPanel.canvas.addEntry(photoIcon, fullLabel, labelColor, ChatSortState.getTitleText(user), ChatSortState.hasMail(user), ChatSortState.hasTitle(user), ChatSortState.isOwnRobot(user));
    }



    @Override
    public void commitEdits() {
        activePane.commitEdit();
    }



    /**
     * Runs "message_accueil" on the current panel, then a full refresh so the chat participant
     * list and chat document follow.
     */
    @Override
    public void hideRow() {
        DocumentPanel currentPage = workspace.currentPanel();
        CommandProcessor processor = new CommandProcessor(currentPage.currentDocument, "message_accueil", "", "", 0, 0);
        if (processor.process()) {
            currentPage.runAction(processor);
        }
        refreshAll(true);
    }






    @Override
    public void setColumnWidth(int id) {

    }



    @Override
    public void setRowSpan(int scrollY) {

    }



    /**
     * Returns the chat pane's width and height, so chatPane must be set first.
     */
    @Override
    public int[] columnWidths() {
        return new int[] {chatPane.getWidth(), chatPane.getHeight()};
    }





    /**
     * Positions the tooltip bubble inside the active pane. Horizontally it goes 12 pixels right of
     * requestedWidth, or ends at requestedHeight when that would overflow; vertically it uses
     * pointerWidth and offsetX. Positions are then shifted into layered-pane coordinates by the
     * active pane's offset.
     */
    @Override
    public void setBorders(int requestedWidth, int requestedHeight, int textOffset, int topOffset, int pointerWidth, int offsetX, String message) {
        int limitWidth = 0;
        int limitHeight = 0;
        tooltip.setVisible(true);
        tooltip.setMessage(message);
        int bubbleWidth = tooltip.getWidth();
        int bubbleHeight = tooltip.getHeight();
        int bubbleTextWidth = tooltip.textArea.getWidth();
        tooltip.textArea.getHeight();
        int desiredX;
        if (requestedWidth + bubbleWidth > activePane.getWidth()) {
            desiredX = requestedHeight - bubbleWidth;
        } else {
            desiredX = requestedWidth + 12;
        }
        int desiredY;
        if (topOffset + bubbleHeight > activePane.getHeight()) {
            desiredY = pointerWidth - bubbleHeight;
        } else {
            desiredY = pointerWidth + offsetX + 2;
        }

        int offsetX$ = (int) (activePane.getLocationOnScreen().getX() - layers.getLocationOnScreen().getX());
        int offsetY$ = (int) (activePane.getLocationOnScreen().getY() - layers.getLocationOnScreen().getY());

        int resolvedX = desiredX + offsetX$;
        int resolvedY = desiredY + offsetY$;

        // A bubble running past the pane's right edge is narrowed to fit; one starting left of the
        // pane is moved to its left edge and limited to the pane width.
        if (resolvedX + tooltip.textArea.getWidth() > offsetX$ + activePane.getWidth()) {
            resolvedX = requestedHeight;
            bubbleTextWidth = offsetX$ + activePane.getWidth() - requestedHeight;
        } else if (resolvedX < offsetX$) {
            resolvedX = offsetX$;
            bubbleTextWidth = Math.min(tooltip.textArea.getWidth(), activePane.getWidth());
        }

        // Narrowing raises the height by the rounded-up width ratio; for example a 300x20 text
        // area narrowed to 120 gives ratio 2.5, rounded up to 3, so the height becomes 60 and the
        // bubble sits that much above pointerWidth.
        double aspectRatio = (double) tooltip.textArea.getWidth() / bubbleTextWidth;
        int ratio2 = tooltip.textArea.getHeight() * (int) Math.ceil(aspectRatio);
        int bubbleY = pointerWidth + offsetY$ - ratio2;
        tooltip.textArea.setSize(bubbleTextWidth, ratio2);
        tooltip.setSize(bubbleTextWidth, ratio2);

        // A bubble that would pass the bottom is moved below the pointer and its height is cut to
        // fit; one above the top is moved to the top edge or below the pointer, with its height
        // limited to pointerWidth.
        if (bubbleY + tooltip.textArea.getHeight() > offsetY$ + activePane.getHeight()) {
            bubbleY = pointerWidth + offsetX;
            tooltip.textArea.setSize(tooltip.textArea.getWidth(), Math.min(tooltip.textArea.getHeight(), offsetY$ + activePane.getHeight() - bubbleY));
        } else if (bubbleY < offsetY$) {
            if ((bubbleY < pointerWidth + offsetY$) && (bubbleY + ratio2 < pointerWidth)) {
                bubbleY = offsetY$;
            } else {
                bubbleY = pointerWidth + offsetY$ + offsetX;
            }
            tooltip.textArea.setSize(tooltip.textArea.getWidth(), Math.min(tooltip.textArea.getHeight(), pointerWidth));
        }
        tooltip.setLocation(resolvedX, bubbleY);
    }



    @Override
    public void hideBubble() {
       tooltip.setVisible(false);
    }



    /**
     * Returns the content pane's current width and height.
     */
    @Override
    public int[] rowHeights() {
        return new int[] {contentPane.getWidth(), contentPane.getHeight()};
    }




}
