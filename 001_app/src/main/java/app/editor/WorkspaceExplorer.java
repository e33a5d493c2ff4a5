package app.editor;

import app.format.ConsList;
import app.format.DelimiterLayout;
import app.format.FormulaInsertion;
import app.format.ImageNode;
import app.format.IntTerm;
import app.format.LayoutBox;
import app.format.MathAtom;
import app.format.MathElement;
import app.format.StringUtil;
import app.format.StyleUtil;
import app.format.Symbol;
import app.format.TagKeys;
import app.remote.ServerApi;
import app2.AppState;
import app2.Messages;
import rules.MessageDialogs;

import java.awt.image.BufferedImage;

/**
 * The explorer page ("explorateur") of the user's web space: the folders and files of the current
 * folder, as buttons that open them. Also the sign-in state of that space and the save to it.
 */
public class WorkspaceExplorer {

    private static BufferedImage folderIcon = null;
    private static BufferedImage fileIcon = null;
    private static BufferedImage parentIcon = null;

    public static void loadIcons() {
        folderIcon = ImageNode.readImageFile(null, "/ressources/appicons/open.png", true);
        fileIcon = ImageNode.readImageFile(null, "/ressources/appicons/texte.png", true);
        parentIcon = ImageNode.readImageFile(null, "/ressources/appicons/racine.png", true);
    }

    /**
     * A sign-in reply starting with "true" opens the space of the name signed in with
     * (AppState.pendingDir); the explorer starts at its root. The page is shown when a document
     * is given. Returns false for a refused sign-in.
     */
    public static boolean loadWorkspace(EditorCell document, String reply) {
        if (!reply.trim().startsWith("true")) {
            return false;
        }
        AppState.siteName = AppState.pendingDir;
        AppState.siteDetail = AppState.pendingDir;
        AppState.nameOrPseudo = AppState.pendingDir;
        AppState.loggedIn = true;
        AppState.explorerHome = AppState.pendingDir + "/";
        AppState.currentFolder = AppState.explorerHome;
        AppState.webBasePath = AppState.currentFolder;
        AppState.explorerCache = null;
        HomeScreen.cachedHome = null;
        if (document != null) {
            show(document);
        }
        return true;
    }

    public static boolean connect(EditorCell document, String reply) {
        if (!loadWorkspace(null, reply)) {
            MessageDialogs.showMessage(Messages.translate("erreur"));
            return false;
        }
        return true;
    }

    // the space list was reloaded: the entry of the site connected to is marked as the current one
    public static void refreshSpaceList() {
        for (MathElement entry = AppState.premiumTree; entry != null; entry = ConsList.cdr(entry)) {
            MathElement space = ConsList.car(entry);
            if (MathElement.toVerbatimString(ConsList.car(space)).equals(AppState.localPath)) {
                ConsList.setAt(space, 1, TagKeys.tagVrai);
            }
        }
        AppState.explorerCache = null;
    }

    // back to the root of the space, listed again
    public static void openRoot(EditorCell document) {
        AppState.currentFolder = AppState.explorerHome;
        AppState.explorerCache = null;
        show(document);
    }

    public static void show(EditorCell document) {
        showFolder(document, "");
    }

    /**
     * folder is "" for the current folder, ".." for its parent, "/x/" from the root of the space,
     * otherwise a subfolder of the current one. A folder is listed again only when it changes or
     * its cached page was dropped.
     */
    public static void showFolder(EditorCell document, String folder) {
        if (!AppState.isConnected()) {
            MessageDialogs.showMessage(Messages.translate("etre_connecte"));
            return;
        }
        String target = AppState.currentFolder;
        if (folder.equals("..")) {
            if (!target.equals(AppState.explorerHome)) {
                target = StringUtil.getParentPath(target.substring(0, target.length() - 1)) + "/";
            }
        } else if (folder.startsWith("/")) {
            target = AppState.explorerHome + folder.substring(1);
        } else if (!folder.equals("")) {
            target = target + folder;
        }
        if (!target.endsWith("/")) {
            target = target + "/";
        }
        if (!target.equals(AppState.currentFolder)) {
            AppState.explorerCache = null;
        }
        AppState.currentFolder = target;
        AppState.webBasePath = target;
        EditorCell page = EditorCell.activeContainer.sheetNamed("explorateur");
        EditorCell.activeContainer.setSheetVisible(page, true);
        if (AppState.explorerCache == null) {
            EditorCell.activeContainer.clearAll();
            AppState.explorerCache = buildPage(page);
            EditorCell.activeContainer.deleteCell();
        }
        page.currentValue = AppState.explorerCache;
        page.spanValue = TagKeys.tagRien;
        page.selection = TagKeys.tagRien;
        page.handler = null;
        new CommandProcessor(page, "afficherPanneau", "", "", 0, 0).process();
    }

    /**
     * Reads the web document at url, into a new document when asked, else into this one.
     */
    public static boolean openUrl(EditorCell document, String url, boolean newDocument) {
        if (url.equals("")) {
            return false;
        }
        CommandProcessor reader = new CommandProcessor(document, "readURL", url, "", 0, 0);
        if (newDocument && reader.openDocument("write", false) == null) {
            return false;
        }
        boolean read = reader.process();
        if (read) {
            reader.document.container.runAction(reader);
        }
        return read;
    }

    /**
     * Saves to the current folder of the space in the given formats ("eplw", "html", ...), after
     * asking the title and the file name.
     */
    public static void saveDocument(EditorCell document, MathElement metadata, MathElement contents, String formats) {
        metadata = CommandProcessor.askTitle(document, metadata, contents, false);
        if (metadata == null) {
            return;
        }
        String suggestion = StringUtil.cleanTitle(document.getDisplayText());
        String name = CommandProcessor.askText(document, Messages.translate("fichier"), Messages.translate("fichier"), suggestion, true, "fichier").trim();
        if (name.equals("")) {
            return;
        }
        String written = CommandProcessor.writeWeb(document, metadata, contents, formats, StringUtil.stripExtension(name));
        if (!written.equals("")) {
            AppState.explorerCache = null;
            MessageDialogs.showMessage(Messages.translate("fichier_bien_enreg") + " " + written);
        }
    }

    /**
     * A link button clicked while editing is not followed: it becomes the selection, to be
     * changed or removed. Nothing else changes.
     */
    public static MathElement createLink(EditorCell cell, MathElement link, MathElement branch) {
        cell.selection = ConsList.cons(TagKeys.tagExpression, branch);
        cell.spanValue = TagKeys.tagRien;
        return null;
    }

    /**
     * A click on an item of the explorer, or on a link of a document: its body is the command and
     * its argument ("explorateur folder/", "chargerweb url"), run on the cell.
     */
    public static void runActionOnItem(EditorCell cell, MathElement type, MathElement body) {
        String command = MathElement.toVerbatimString(ConsList.car(body));
        String argument = MathElement.toVerbatimString(ConsList.second(body));
        if (command.equals("")) {
            return;
        }
        CommandProcessor processor = new CommandProcessor(cell, command, argument, "", 0, 0);
        if (processor.process()) {
            cell.container.runAction(processor);
        }
    }

    /**
     * One item for each name of a folder listing (folders end with '/'): (kind, order, sort name,
     * name, name, label). Sorted on items 1, 2 and 4, folders come first, then by name.
     */
    public static MathElement buildItemsFromEntries(MathElement entries, MathElement dimensions) {
        MathElement items = null;
        for (MathElement entry = entries; entry != null; entry = ConsList.cdr(entry)) {
            String name = MathElement.toVerbatimString(ConsList.car(entry)).trim();
            boolean folder = name.endsWith("/");
            if (folder) {
                name = name.substring(0, name.length() - 1);
            }
            if (name.equals("")) {
                continue;
            }
            MathElement item = new ConsList(folder ? IntTerm.kindDirectory : IntTerm.kindOther,
                    IntTerm.createFromCode(folder ? 0 : 1), Symbol.ofLiteral(name.toLowerCase()),
                    Symbol.ofLiteral(name), Symbol.ofLiteral(name),
                    MathElement.parseInline(null, name));
            items = ConsList.appendNewItem(items, item);
        }
        return items;
    }

    // the page of the current folder: its path, the parent, then one row per item
    private static MathElement buildPage(EditorCell page) {
        MathElement dimensions = new ConsList(800, 65);
        MathElement text = LayoutBox.makeSubsection(dimensions, "");
        String path = AppState.currentFolder.substring(AppState.explorerHome.length());
        MathElement title = MathElement.parseParagraph(page, Messages.translate("espace_emplacement") + " : /" + path, true, true, "", dimensions);
        text = FormulaInsertion.insertNodeAfter(StyleUtil.makeBold(title), text, dimensions, true);
        if (!path.equals("")) {
            text = addRow(page, text, dimensions, parentIcon, Messages.translate("repertoireParent"), "explorateur", "..");
        }
        MathElement items = buildItemsFromEntries(ConsList.splitBy('|', ServerApi.listFilesAndDirs()), dimensions);
        items = ConsList.sortIfNeeded(TagKeys.tagInfGeneDansListe, new ConsList(IntTerm.kindFile, TagKeys.tagVrai,
                IntTerm.kindOther, TagKeys.tagVrai, IntTerm.kindLink, TagKeys.tagVrai), items);
        for (MathElement scan = items; scan != null; scan = ConsList.cdr(scan)) {
            MathElement item = ConsList.car(scan);
            String name = MathElement.toVerbatimString(ConsList.nthElement(item, 3));
            // names starting with '_' are the space's own files (index, configuration, images)
            if (name.startsWith("_")) {
                continue;
            }
            if (ConsList.car(item) == IntTerm.kindDirectory) {
                text = addRow(page, text, dimensions, folderIcon, name, "explorateur", name + "/");
            } else {
                text = addRow(page, text, dimensions, fileIcon, name, "chargerweb", AppState.localPath + AppState.currentFolder + name);
            }
        }
        return FormulaInsertion.insertNodeAfter(LayoutBox.makeParagraph(dimensions, ""), text, dimensions, true);
    }

    private static MathElement addRow(EditorCell page, MathElement text, MathElement dimensions, BufferedImage icon, String label, String command, String argument) {
        MathElement button = DelimiterLayout.wrapText(" " + label + " ",
                new ConsList(Symbol.ofLiteral(command), Symbol.ofLiteral(argument), TagKeys.tagBlancBouton), "", 100);
        MathElement row = new ConsList(button, LayoutBox.emptyNode);
        if (icon != null) {
            row = ConsList.cons(ImageNode.getOrCreate(page, icon), row);
        }
        return FormulaInsertion.insertNodeAfter(MathAtom.buildNode(TagKeys.tagParagraphe, dimensions, row, ""), text, dimensions, true);
    }
}
