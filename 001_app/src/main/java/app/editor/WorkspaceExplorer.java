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
import rules.FileStore;
import rules.MessageDialogs;
import rules.MetaDocument;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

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
        // the space's services are the php folder of the site signed in to (url_php of its info)
        AppState.folderPath = AppState.localFolder;
        // pages written link to the site, then the space and its folder (getBasePath)
        AppState.basePath = AppState.localPath;
        AppState.explorerHome = AppState.pendingDir + "/";
        AppState.currentFolder = AppState.explorerHome;
        // paths sent are the space (authorTree) and its folder (metaTree) from the site's root
        AppState.webBasePath = "";
        // the account's id: its profile (ownerInfo) and its photo (upload_photo)
        AppState.photoTarget = StringUtil.extractValue(reply, "id", "|", "=");
        readWorkspace(AppState.explorerHome, AppState.photoTarget, TagKeys.tagCanWrite);
        AppState.explorerCache = null;
        HomeScreen.cachedHome = null;
        if (document != null) {
            show(document);
        }
        return true;
    }

    /**
     * Reads the description of the space at path ("name/") from the site signed in to:
     * authorTree (site, published, path, domain, language, title: getWorkspaceAttributes),
     * siteInfo (path, type, title, quota, size in KB: workspaceInfo), and metaTree (path, the
     * right given, the owner's profile (id, email, name, first name, full name, quota, used), the
     * signed-in user (id, name), the right's name, the folder of the space being worked in).
     */
    public static void readWorkspace(String path, String ownerId, MathElement right) {
        String attributes = ServerApi.getWorkspaceAttributes(AppState.folderPath, path);
        String info = ServerApi.getWorkspaceInfo(AppState.folderPath, path);
        String owner = ownerId.equals("") ? "" : ServerApi.getOwnerInfo(AppState.folderPath, ownerId);
        String title = StringUtil.extractValue(attributes, "titre", "|", "=");
        int quota = StringUtil.toInteger(StringUtil.extractValue(info, "quota", "|", "="));
        int size = StringUtil.toInteger(StringUtil.extractValue(info, "taille", "|", "="));
        AppState.authorTree = new ConsList(Symbol.ofOrNull(AppState.localPath),
                Symbol.ofOrNull(StringUtil.extractValue(attributes, "published", "|", "=")), Symbol.ofOrNull(path),
                Symbol.ofOrNull(StringUtil.extractValue(attributes, "domaine", "|", "=")),
                Symbol.ofOrNull(StringUtil.extractValue(attributes, "langue", "|", "=")), Symbol.ofOrNull(title));
        AppState.siteInfo = new ConsList(Symbol.ofOrNull(path), Symbol.ofOrNull(StringUtil.extractValue(info, "type", "|", "=")),
                Symbol.ofOrNull(title), IntTerm.of(quota), IntTerm.of(size));
        MathElement profile = new ConsList(Symbol.ofOrNull(ownerId), Symbol.ofOrNull(StringUtil.extractValue(owner, "email", "|", "=")),
                Symbol.ofOrNull(StringUtil.extractValue(owner, "nom", "|", "=")), Symbol.ofOrNull(StringUtil.extractValue(owner, "prenom", "|", "=")),
                null, IntTerm.of(quota), IntTerm.of(size));
        MathElement user = new ConsList(Symbol.ofOrNull(AppState.photoTarget), Symbol.ofOrNull(AppState.pendingDir));
        AppState.metaTree = new ConsList(Symbol.ofOrNull(path), right, profile, user,
                Symbol.ofOrNull(MathElement.toVerbatimString(right)), null);
    }

    // the folder of the space worked in ("" at its root, else "sub/"), the last part of the paths sent
    private static void setFolder(String folder) {
        AppState.metaTree = ConsList.setAt(AppState.metaTree, 5, Symbol.ofOrNull(folder));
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
        setFolder(target.substring(Math.min(AppState.explorerHome.length(), target.length())));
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
     * The actions of the Explorer, Space and Connection menus, handed on as the argument of
     * "explorateur" ("deposer_fichier|path" for a file to deposit). Returns false for any other
     * argument, which names a folder to open.
     */
    public static boolean handleAction(EditorCell document, String argument) {
        int bar = argument.indexOf('|');
        String action = bar < 0 ? argument : argument.substring(0, bar);
        if (!(",nouveau_repertoire,deposer_fichier,editer_repertoire,supprimer_fichier,refaire_index,lister_emplacements,"
                + "connexion_emplacement,enlever_emplacement,dupliquer_emplacement,taille_espace,editer_espace,"
                + "lister_partage,partager_read_avec,partager_write_avec,partager_sans,").contains("," + action + ",")) {
            return false;
        }
        if (!AppState.isConnected() || AppState.metaTree == null) {
            MessageDialogs.showMessage(Messages.translate("etre_connecte"));
            return true;
        }
        String service = AppState.folderPath;
        String space = AppState.getAuthorTitle();
        if (action.equals("nouveau_repertoire")) {
            String name = folderName(ask(document, action, ""));
            if (name.equals("")) {
                return true;
            }
            if (!ServerApi.makeDirectory(name + "/")) {
                MessageDialogs.showMessage("err:" + Messages.translate("cannot_create_dir") + " " + name);
                return true;
            }
            // the folder is registered under its name, its title until one is given
            ServerApi.registerDocument(name + "/", "0", name, "");
            listAgain(document, AppState.currentFolder);
        } else if (action.equals("deposer_fichier")) {
            depositFile(document, argument.substring(bar + 1));
        } else if (action.equals("editer_repertoire")) {
            String folder = AppState.getMetaName();
            if (folder.equals("")) {
                editSpace(document, service, space);
                return true;
            }
            String name = StringUtil.getFileName(folder.substring(0, folder.length() - 1)) + "/";
            String title = ask(document, "modifier_titre_repertoire", MetaDocument.extractField(ServerApi.getFileInfo(""), "titre").trim());
            if (title.equals("")) {
                return true;
            }
            // a folder's title is kept by its parent, under the folder's name
            setFolder(folder.substring(0, folder.length() - name.length()));
            ServerApi.registerDocument(name, "0", title, "");
            setFolder(folder);
            CommandProcessor.writeIndex(document);
        } else if (action.equals("supprimer_fichier")) {
            String name = ask(document, "supprimer", "").trim();
            if (name.equals("") || !MessageDialogs.confirm(Messages.translate("supprimer"), Messages.translate("supprimer") + " " + AppState.getRelativePath() + name + " ?")) {
                return true;
            }
            boolean folder = name.endsWith("/") || ServerApi.directoryExists(folderName(name) + "/");
            if (folder) {
                name = folderName(name) + "/";
                ServerApi.deleteDir(name, true);
                ServerApi.deleteMetaDir(name);
                ServerApi.deleteMeta(name);
            } else if (ServerApi.deleteFile(name).startsWith("true")) {
                ServerApi.deleteMeta(name);
            } else {
                MessageDialogs.showMessage("err:" + Messages.translate("fic_existe_pas") + " : " + name);
                return true;
            }
            CommandProcessor.writeIndex(document);
            listAgain(document, AppState.currentFolder);
        } else if (action.equals("refaire_index")) {
            CommandProcessor.writeIndex(document);
            MessageDialogs.showMessage(Messages.translate("refaire_index") + " : " + AppState.getRelativePath() + "index.html");
        } else if (action.equals("taille_espace")) {
            int size = StringUtil.parseIntOrDefault(ServerApi.getParameter("$%racine"), 0, -1);
            if (size < 0) {
                MessageDialogs.reportError("");
                return true;
            }
            AppState.siteInfo = ConsList.setAt(AppState.siteInfo, 4, IntTerm.of(size));
            MessageDialogs.showMessage(Messages.translate("taille_espace") + " (" + space + ") : " + size + " KB / "
                    + ConsList.intAt(AppState.siteInfo, 3) + " KB");
        } else if (action.equals("editer_espace")) {
            editSpace(document, service, space);
        } else if (action.equals("lister_partage")) {
            showShares(service, space);
        } else if (action.startsWith("partager_")) {
            String name = ask(document, action, "").trim().toLowerCase();
            if (name.equals("")) {
                return true;
            }
            boolean done;
            if (action.equals("partager_sans")) {
                done = ServerApi.deleteWorkspaceUser(service, space, name);
            } else {
                done = ServerApi.isLogin(service, name)
                        && ServerApi.addWorkspaceUser(service, space, name, action.equals("partager_read_avec") ? "read" : "write");
            }
            if (!done) {
                MessageDialogs.showMessage("err:" + Messages.translate("erreur") + " : " + name);
                return true;
            }
            showShares(service, space);
        } else {
            manageLocations(document, action);
        }
        return true;
    }

    // the answer to a prompt titled by the action's text; "" when cancelled
    private static String ask(EditorCell document, String action, String suggestion) {
        return CommandProcessor.askText(document, Messages.translate(action), Messages.translate(action), suggestion, true, action).trim();
    }

    // a folder name without the slashes around it
    private static String folderName(String name) {
        name = name.trim();
        while (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        return name;
    }

    // the current folder listed again
    private static void listAgain(EditorCell document, String folder) {
        AppState.explorerCache = null;
        AppState.currentFolder = folder;
        show(document);
    }

    // the users the space is shared with, one "name role" a line
    private static void showShares(String service, String space) {
        String users = ServerApi.getWorkspaceUsers(service, space).trim();
        MessageDialogs.showMessage(Messages.translate("lister_partage") + " (" + space + ") :\n" + (users.equals("") ? "-" : users));
    }

    // title, publication, domain and language of the space, then read again
    private static void editSpace(EditorCell document, String service, String space) {
        String title = CommandProcessor.askText(document, Messages.translate("editer_espace"), Messages.translate("titre"),
                MathElement.toVerbatimString(ConsList.nthElement(AppState.authorTree, 5)), false, "titre");
        if (AppState.dialogResult.equalsIgnoreCase("annuler_escape")) {
            return;
        }
        boolean published = MessageDialogs.confirm(Messages.translate("editer_espace"), Messages.translate("espace_public"));
        String domain = CommandProcessor.askText(document, Messages.translate("editer_espace"), Messages.translate("domaine"),
                MathElement.toVerbatimString(ConsList.nthElement(AppState.authorTree, 3)), false, "domaine");
        String language = CommandProcessor.askText(document, Messages.translate("editer_espace"), Messages.translate("mot_langue"),
                MathElement.toVerbatimString(ConsList.nthElement(AppState.authorTree, 4)), false, "langue");
        if (!ServerApi.saveWorkspaceAttributes(service, space, title.trim(), published ? "public" : "prive", domain.trim(), language.trim())) {
            MessageDialogs.reportError("");
            return;
        }
        String folder = AppState.getMetaName();
        MathElement profile = ConsList.nthElement(AppState.metaTree, 2);
        readWorkspace(space, MathElement.toVerbatimString(ConsList.car(profile)), ConsList.nthElement(AppState.metaTree, 1));
        setFolder(folder);
    }

    /**
     * A local file put in the current folder: text files as they are, others in base64. Its
     * description is then edited ("meta-upload"), and registered when that page is closed.
     */
    private static void depositFile(EditorCell document, String path) {
        File file = new File(path);
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            MessageDialogs.showMessage("err:" + Messages.translate("fic_existe_pas") + " : " + path);
            return;
        }
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String reply = ",eplw,html,htm,txt,css,js,xml,svg,".contains("," + extension + ",")
                ? ServerApi.uploadFile(name, new String(bytes, StandardCharsets.UTF_8))
                : ServerApi.writeBinaryFile(name, Base64.getMimeEncoder().encodeToString(bytes));
        if (!reply.startsWith("true")) {
            MessageDialogs.reportError(reply);
            return;
        }
        AppState.uploadedFile = name;
        AppState.uploadedSize = (bytes.length + 999) / 1000;
        AppState.explorerCache = null;
        CommandProcessor editor = new CommandProcessor(document, "editer_meta", "meta-upload", "", 0, 0);
        if (editor.process()) {
            document.container.runAction(editor);
        }
    }

    /**
     * The locations kept (premiumTree, WebLocations.txt): (site, current, space, login) each.
     * "connexion_emplacement" opens another space (one shared with the user) and keeps it,
     * "dupliquer_emplacement" keeps a copy of the current one, "enlever_emplacement" drops it.
     */
    private static void manageLocations(EditorCell document, String action) {
        if (action.equals("connexion_emplacement")) {
            String path = folderName(ask(document, action, AppState.getAuthorTitle()));
            if (path.equals("")) {
                return;
            }
            path = path + "/";
            MathElement right = TagKeys.tagCanWrite;
            if (!path.equals(AppState.pendingDir + "/")) {
                right = null;
                String me = MathElement.scrambleText(MathElement.encodeHexLetters(AppState.pendingDir));
                for (String line : ServerApi.getWorkspaceUsers(AppState.folderPath, path).split("\n")) {
                    String[] words = line.trim().split("\\s+");
                    if (words.length > 1 && (words[0].equals(AppState.pendingDir) || words[0].equals(me))) {
                        right = words[1].equals("write") ? TagKeys.tagCanWrite : TagKeys.tagCanRead;
                    }
                }
                if (right == null) {
                    MessageDialogs.showMessage("err:" + Messages.translate("erreur") + " : " + path);
                    return;
                }
            }
            readWorkspace(path, path.equals(AppState.pendingDir + "/") ? AppState.photoTarget : "", right);
            AppState.explorerHome = path;
            keepLocation(false);
            listAgain(document, path);
            return;
        }
        if (action.equals("dupliquer_emplacement")) {
            keepLocation(true);
        } else if (action.equals("enlever_emplacement")) {
            MathElement kept = null;
            for (MathElement entry = AppState.premiumTree; entry != null; entry = ConsList.cdr(entry)) {
                if (!isCurrent(ConsList.car(entry))) {
                    kept = ConsList.appendNewItem(kept, ConsList.car(entry));
                }
            }
            AppState.premiumTree = kept;
            FileStore.saveEntriesFile();
        }
        String list = "";
        for (MathElement entry = AppState.premiumTree; entry != null; entry = ConsList.cdr(entry)) {
            MathElement location = ConsList.car(entry);
            list = list + "\n" + (isCurrent(location) ? "* " : "  ") + MathElement.toVerbatimString(ConsList.car(location))
                    + MathElement.toVerbatimString(ConsList.nthElement(location, 2));
        }
        MessageDialogs.showMessage(Messages.translate("lister_emplacements") + " :" + (list.equals("") ? "\n-" : list));
    }

    private static boolean isCurrent(MathElement location) {
        return MathElement.toVerbatimString(ConsList.car(location)).equals(AppState.localPath)
                && MathElement.toVerbatimString(ConsList.nthElement(location, 2)).equals(AppState.getAuthorTitle());
    }

    // the current location added to those kept (once, unless a copy is asked for), then saved
    private static void keepLocation(boolean copy) {
        for (MathElement entry = AppState.premiumTree; entry != null && !copy; entry = ConsList.cdr(entry)) {
            if (isCurrent(ConsList.car(entry))) {
                return;
            }
        }
        AppState.premiumTree = ConsList.appendNewItem(AppState.premiumTree, new ConsList(Symbol.ofLiteral(AppState.localPath),
                TagKeys.tagVrai, Symbol.ofLiteral(AppState.getAuthorTitle()), Symbol.ofLiteral(AppState.pendingDir)));
        FileStore.saveEntriesFile();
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
        String base = StringUtil.stripExtension(name);
        String written = CommandProcessor.writeWeb(document, metadata, contents, formats, base);
        // writeWeb gives the space's folder plus the eplw written, the folder alone without one
        boolean text = !written.equals("") && !written.endsWith("/");
        String source = AppState.localPath + (text ? written : AppState.getRelativePath() + base + ".eplw");
        String page = StringUtil.stripExtension(source) + ".html";
        boolean withPage = (formats.indexOf("html") >= 0 || formats.equals("question") || formats.equals("test"))
                && ServerApi.exists(StringUtil.getFileName(page));
        if (!text && !withPage) {
            return;
        }
        AppState.explorerCache = null;
        MessageDialogs.showMessage(Messages.translate("fichier_bien_enreg") + " " + (text ? written : AppState.getRelativePath() + StringUtil.getFileName(page)));
        // the published address, and the document it is made from when both were written
        document.container.showLink(withPage ? page : source, withPage && text ? source : "");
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
