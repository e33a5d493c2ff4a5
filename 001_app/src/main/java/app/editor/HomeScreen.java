package app.editor;

import app.format.ConsList;
import app.format.DelimiterLayout;
import app.format.FormulaInsertion;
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

/**
 * The home page ("accueil"): the welcome message and, once connected, the contacts, the contact
 * requests and the conversations, each with buttons that open or change them. The page is built
 * once and kept in cachedHome until the lists change.
 */
public class HomeScreen {

    /**
     * The built home page; null makes the next display rebuild it.
     */
    public static MathElement cachedHome = null;
    // contacts are shown with their photo state, conversations with their moderator
    public static boolean showIndexes = true;
    public static boolean showTitles = false;

    // conversation being modified, between the contact choice and "modifier_conversation_suite"
    private static String editedConversation = "";

    private static final String version = "2.3";

    // at start, before the texts are loaded: the page is built when first shown
    public static void initialise() {
        cachedHome = null;
        editedConversation = "";
    }

    /**
     * VersionChecker saves the last published version in DerniereVersion.txt; a version other
     * than this one adds a notice to the welcome message.
     */
    public static void checkLatestVersion() {
        String latest = FileStore.readFileText(AppState.nameLabel + AppState.separator + "DerniereVersion.txt").trim();
        if (latest.equals("") || latest.startsWith("\u00b5qError") || latest.startsWith(version)) {
            return;
        }
        String notice = Messages.translate("procurez_nouvelle") + " (" + latest + ")";
        if (!AppState.history.contains(notice)) {
            AppState.history.add(notice);
            cachedHome = null;
        }
    }

    public static void refreshHome(EditorCell document, boolean reload, boolean activate) {
        show(document, reload, activate);
    }

    /**
     * reload asks the server for the lists again; the page goes into the home sheet, which is
     * shown (activate is handed to setSheetVisible).
     */
    public static void show(EditorCell document, boolean reload, boolean activate) {
        if (reload && AppState.isConnected()) {
            ChatSortState.refresh(true);
            cachedHome = null;
        }
        EditorCell home = EditorCell.activeContainer.sheetNamed("accueil");
        EditorCell.activeContainer.setSheetVisible(home, activate);
        if (cachedHome == null) {
            buildHomePage(home);
        }
        home.currentValue = cachedHome;
        home.spanValue = TagKeys.tagRien;
        home.selection = TagKeys.tagRien;
        home.handler = null;
        new CommandProcessor(home, "afficherPanneau", "", "", 0, 0).process();
    }

    public static void showHome() {
        show(EditorCell.selectedCell, false, true);
    }

    /**
     * Builds the page into cachedHome without showing it. Returns true when it differs from the
     * page built before.
     */
    public static boolean buildHomePage(EditorCell cell) {
        MathElement dimensions = new ConsList(800, 65);
        MathElement page = CommandProcessor.buildMessage(cell, "Standard_message_initial_");
        if (AppState.isConnected()) {
            page = addLinkWithNote(page, AppState.getDisplayName(), dimensions, "");
            page = addSection(cell, page, Messages.translate("contacts"), AppState.bookTree, 'D', dimensions);
            page = addButtons(page, dimensions, button(Messages.translate("extraction_de_contacts"), "traitecontacts", "collercontacts"));
            page = addSection(cell, page, Messages.translate("contacts_demandes"), AppState.chapterTree, 'A', dimensions);
            page = addSection(cell, page, Messages.translate("conversations"), AppState.answerTree, 'C', dimensions);
            page = addButtons(page, dimensions, button(Messages.translate("nouveau"), "traitecontacts", "nouvelle_conversation"));
        }
        boolean changed = cachedHome == null || !MathElement.areEqual(cachedHome, page);
        cachedHome = page;
        return changed;
    }

    /**
     * A click on a button of the page; the body is (command argument ...). Commands that are not
     * the page's own run as CommandProcessor commands on the cell.
     */
    public static void handleCommand(EditorCell cell, MathElement type, MathElement body) {
        String command = MathElement.toVerbatimString(ConsList.car(body));
        MathElement data = ConsList.second(body);
        String argument = MathElement.toVerbatimString(data);
        if (command.equals("nouvelle_conversation_suite")) {
            if (data != null) {
                String title = CommandProcessor.askText(cell, "", Messages.translate("titre_nom"), "", true, "titre");
                changeConversations(ServerApi.newConversation(AppState.siteName, ids(data), title));
            }
            showHome();
        } else if (command.equals("modifier_conversation")) {
            editedConversation = argument;
            MathElement members = MathElement.parseDefault(ServerApi.listConversationParticipants(argument).trim(), true);
            ContactCommands.handleContactAction(cell, "modifier_conversation", "", "", members);
        } else if (command.equals("modifier_conversation_suite")) {
            MathElement members = MathElement.parseDefault(ServerApi.listConversationParticipants(editedConversation).trim(), true);
            String removed = "", added = "";
            for (MathElement m = members; m != null; m = ConsList.cdr(m)) {
                String id = ChatSortState.getIdText(ConsList.car(m));
                if (!id.equals(AppState.siteName) && !("," + ids(data) + ",").contains("," + id + ",")) removed = StringUtil.join(removed, "," + id);
            }
            for (MathElement m = data; m != null; m = ConsList.cdr(m)) {
                String id = MathElement.toVerbatimString(ConsList.car(m));
                if (ChatSortState.findByName(members, id) == null) added = StringUtil.join(added, "," + id);
            }
            changeConversations(ServerApi.modifyConversation(editedConversation, trimComma(removed), trimComma(added),
                    ChatSortState.getConversationLabel(editedConversation, false)));
            editedConversation = "";
            showHome();
        } else if (command.equals("accepter_contact")) {
            changeConversations(ServerApi.acceptContact(argument, "1"));
            showHome();
        } else {
            CommandProcessor processor = new CommandProcessor(cell, command, argument, "", 0, 0);
            if (processor.process()) {
                cell.container.runAction(processor);
            }
        }
    }

    /**
     * Appends to a section a paragraph holding the text, followed by the note when there is one.
     */
    public static MathElement addLinkWithNote(MathElement section, String text, MathElement dimensions, String note) {
        String line = note.equals("") ? text : text + "   (" + note + ")";
        MathElement paragraph = MathElement.parseParagraph(null, line, true, true, "", dimensions);
        return FormulaInsertion.insertNodeAfter(paragraph, section, dimensions, true);
    }

    // a titled list of contacts ('D'), requests ('A') or conversations ('C'), one button each
    private static MathElement addSection(EditorCell cell, MathElement page, String title, MathElement list, char kind, MathElement dimensions) {
        if (list == null) {
            return page;
        }
        page = FormulaInsertion.insertNodeAfter(LayoutBox.makeParagraph(dimensions, ""), page, dimensions, true);
        page = FormulaInsertion.insertNodeAfter(StyleUtil.makeBold(MathElement.parseParagraph(cell, title, true, true, "", dimensions)), page, dimensions, true);
        for (MathElement entry = list; entry != null; entry = ConsList.cdr(entry)) {
            MathElement item = ConsList.car(entry);
            String id = ChatSortState.getIdText(item);
            if (kind == 'C') {
                String label = ChatSortState.getConversationLabel(id, false);
                if (showTitles) {
                    label = label + " - " + ChatSortState.getContactLabel(MathElement.toVerbatimString(ChatSortState.getOwnerNode(item)), true);
                }
                page = addButtons(page, dimensions, button(label, "webwriteas", "live_sans_con-chat:C" + id),
                        button(Messages.translateOrDefault("modifier_conversation", "..."), "modifier_conversation", id));
            } else if (kind == 'A') {
                page = addButtons(page, dimensions, button(ChatSortState.getDisplayName(item), "accepter_contact", id));
            } else {
                String label = showIndexes ? ChatSortState.getFullLabel(item) : ChatSortState.getDisplayName(item);
                page = addButtons(page, dimensions, button(label, "webwriteas", "live_sans_con-chat:D" + id));
            }
        }
        return page;
    }

    private static MathElement button(String label, String command, String argument) {
        return DelimiterLayout.wrapText(" " + label + " ",
                new ConsList(Symbol.ofLiteral(command), Symbol.ofLiteral(argument), TagKeys.tagBleuBouton), "", 100);
    }

    private static MathElement addButtons(MathElement page, MathElement dimensions, MathElement... buttons) {
        MathElement row = null;
        for (MathElement b : buttons) {
            row = ConsList.appendNewList2(row, b, LayoutBox.emptyNode);
        }
        MathElement paragraph = MathAtom.buildNode(TagKeys.tagParagraphe, dimensions, row, "");
        return FormulaInsertion.insertNodeAfter(paragraph, page, dimensions, true);
    }

    // the ids of chosen contacts (ContactChoice gives the id nodes), comma separated
    private static String ids(MathElement contacts) {
        String result = "";
        for (MathElement c = contacts; c != null; c = ConsList.cdr(c)) {
            result = StringUtil.join(result, "," + MathElement.toVerbatimString(ConsList.car(c)));
        }
        return trimComma(result);
    }

    private static String trimComma(String s) {
        return s.startsWith(",") ? s.substring(1) : s;
    }

    // a "true" reply reloads the lists for the page; anything else is reported
    private static void changeConversations(String reply) {
        if (!reply.startsWith("true")) {
            MessageDialogs.reportError(reply);
            return;
        }
        ChatSortState.refresh(true);
        cachedHome = null;
    }
}
