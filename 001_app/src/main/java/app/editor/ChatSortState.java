/*
 * Keeps the static sort and display settings for the contact, conversation and participant lists,
 * and refreshes the list trees held in AppState from the server. refresh fetches six lists through
 * ServerApi and parses each one that starts with "(". Contact and conversation entries are first
 * annotated in place by sortEntries or sortThreads, then reordered with the chosen sort spec. Each
 * new tree is compared with the previous one by compareListsWithFlag, and any difference clears
 * the cached home screen and refreshes every cell. The field lists and sort specs stay null until
 * initFieldLists runs; while the field lists are null, only length differences count as changes.
 * The command entry points change the chosen spec or the name order, re-sort the tree and
 * redisplay through a "reafficher" command.
 */
package app.editor;

import app.remote.ServerApi;
import app2.AppState;
import app2.Messages;
import java.io.File;
import app.format.ConsList;
import app.format.IntTerm;
import app.format.MathElement;
import app.format.StringUtil;
import app.format.Symbol;
import app.format.TagKeys;
import app.format.TimeUtil;
import rules.MessageDialogs;

// Sorting and display-order state for the chat editors.
// Holds static fields shared across multiple chat editor instances.
public class ChatSortState {
    /**
     * When true, formatName puts nom before prenom, otherwise prenom first; setNameOrder sets it
     * to true only for the value "nomprenom".
     */
    public static boolean nomFirst = true;

    /**
     * Sort specs are ConsLists passed to ConsList.sortIfNeeded; each alternates a tag with
     * TagKeys.tagVrai or null, and all of them are built in initSortLists.
     */
    private static MathElement nomSort = null;
    private static MathElement statutSort = null;
    private static MathElement dateSort = null;
    private static MathElement newThingsSort = null;
    /**
     * Points at one of nomSort, statutSort, dateSort or newThingsSort; contactSortKey holds the
     * matching command value, such as "parnom" or "pardate".
     */
    private static MathElement contactSort = null;
    public static String contactSortKey = "";
    public static MathElement titleSort = null;
    public static MathElement animateurSort = null;
    public static MathElement dateConvSort = null;
    public static MathElement newThingsConvSort = null;
    public static MathElement conversationSort = null;
    public static String conversationSortKey = "";
    /**
     * Lets refreshOnce call refresh on its first call even when check is false.
     */
    private static boolean firstCall = true;
    private static MathElement nomParticipantsSort = null;
    private static MathElement statutParticipantsSort = null;
    private static MathElement participantsSort = null;
    public static String participantsSortKey = "";
    /**
     * Field lists name the tags whose describeNodes text compareListsWithFlag compares entry by
     * entry; they are parsed from literal lists in initFieldLists.
     */
    public static MathElement contactFields = null;
    public static MathElement shortFields = null;
    public static MathElement connexionFields = null;
    public static MathElement userFields = null;
    public static MathElement conversationFields = null;
    public static MathElement titleFields = null;
    /**
     * firstRun keeps the ring from sounding on the first completed refresh; pendingChange is reset
     * at the start of refresh and set by sortEntries or sortThreads.
     */
    private static boolean firstRun = true;
    private static boolean pendingChange = false;


    /**
     * Calls refresh without clearing the container, but only on the first call or when check is
     * true; firstCall is cleared either way, so later calls with false return false without
     * contacting the server.
     */
    public static boolean refreshOnce(boolean check) {
        boolean done = false;

        if (firstCall || check) {
            done = refresh(false);
        }

        firstCall = false;

        return done;
    }

    /**
     * With d true the fetches run between clearAll and deleteCell on the active container. Each n
     * counter gets the 0, 1 or 2 result of one list comparison, and the method returns true when
     * any counter is positive.
     */
    public static boolean refresh(boolean d) {
        int n0 = 0, n1 = 0, n2 = 0, n3 = 0, n4 = 0, n5 = 0;
        pendingChange = false;
        
        // Without a site name nothing is fetched and firstRun stays true, so the first real
        // refresh still plays no ring.
        if (!AppState.hasSiteName()) {
            return false;
        }

        if (d) {
            EditorCell.activeContainer.clearAll();
        }

        // With a pending state and no open document, both flags are cleared so that this pass can
        // set them again from fresh data.
        if (AppState.hasPending && EditorCell.activeContainer.getDocument() == null) {
            AppState.isExpanded = false;
            AppState.isHighlighted = false;
        }

        // One catch covers all six requests: an exception skips the remaining fetches, but the
        // counts gathered so far are still used below.
        try {
            // Refresh avatar
            String textAvatar = ServerApi.listContacts(AppState.siteDetail, 
                    "-1").trim();

            // Only a response beginning with "(" is parsed; any other reply keeps the previous
            // tree and leaves the counter at 0.
            if (textAvatar.startsWith("(")) {
                MathElement oldAvatar = AppState.avatarTree;
                MathElement avatar;
                AppState.avatarTree = MathElement.parseDefault(textAvatar, 
                        true);
                // sortEntries adds modif, nom_cano and statut_cano nodes in place. nom_cano is the
                // trimmed lower-case "nom prenom", so nom "X" and prenom "Y" give "x y".
                AppState.avatarTree = sortEntries(AppState.avatarTree);
                avatar = AppState.getAvatarTree();
                MathElement.insertNode(avatar, 
                        Symbol.ofLiteral((ChatSortState.getNom(avatar) + " " + getPrenom(avatar)).trim().toLowerCase()), 
                        TagKeys.tagNomCano);
                loadPhoto(avatar);
                // The avatar is compared on id, nom_cano and photo_id only; a difference
                // recomputes the display name used as the user name.
                n0 = compareListsWithFlag(shortFields, 
                        AppState.avatarTree, oldAvatar, false);

                if (n0 > 0) {
                    AppState.nameOrPseudo = getDisplayName(
                            AppState.getAvatarTree());
                    AppState.userName = AppState.nameOrPseudo;
                }
            }

            // Refresh contacts
            String textBook = ServerApi.listContacts(AppState.siteDetail, 
                    "1").trim();

            // Contacts are annotated before they are sorted, because the sort specs read the
            // statut_cano, modif and modified_at nodes that sortEntries adds.
            if (textBook.startsWith("(")) {
                MathElement oldBook = AppState.bookTree;
                AppState.bookTree = MathElement.parseDefault(textBook, 
                        true);
                AppState.bookTree = sortEntries(AppState.bookTree);
                AppState.bookTree = sortContacts(AppState.bookTree);
                n1 = compareListsWithFlag(connexionFields, AppState.bookTree, 
                        oldBook, false);
            }

            // This list and the next are neither annotated nor sorted; both are compared on the
            // userFields tags.
            String textChapter = ServerApi.listContacts(AppState.siteDetail, 
                    "0").trim();

            if (textChapter.startsWith("(")) {
                MathElement oldChapter = AppState.chapterTree;
                AppState.chapterTree = MathElement.parseDefault(textChapter, 
                        true);
                n3 = compareListsWithFlag(userFields, AppState.chapterTree, 
                        oldChapter, false);
            }

            String textSection = ServerApi.listContacts(AppState.siteDetail, 
                    "2").trim();

            if (textSection.startsWith("(")) {
                MathElement oldSection = AppState.sectionTree;
                AppState.sectionTree = MathElement.parseDefault(textSection, 
                        true);
                n2 = compareListsWithFlag(userFields, AppState.sectionTree, 
                        oldSection, false);
            }

            // sortThreads reads AppState.answerTree directly, so the new tree must be assigned
            // before the call. It also runs after the contact fetch, which lets the animateur
            // lookup see this pass's bookTree.
            String textBooks = ServerApi.listConversations(AppState.siteDetail, 
                    "1").trim();

            if (textBooks.startsWith("(")) {
                MathElement oldBooks = AppState.answerTree;
                AppState.answerTree = MathElement.parseDefault(textBooks, 
                        true);
                sortThreads();
                AppState.answerTree = sortConversations(AppState.answerTree);
                n4 = compareListsWithFlag(conversationFields, AppState.answerTree, 
                        oldBooks, false);
            }

            String textSubjects = ServerApi.listConversations(AppState.siteDetail, 
                    "0").trim();

            if (textSubjects.startsWith("(")) {
                MathElement oldSubjects = AppState.hintTree;
                AppState.hintTree = MathElement.parseDefault(textSubjects, 
                        true);
                n5 = compareListsWithFlag(titleFields, AppState.hintTree, 
                        oldSubjects, false);
            }

            // The flag only accumulates here: once either tree is non-null it stays true until the
            // reset near the top of a later refresh.
            AppState.isHighlighted = AppState.isHighlighted ||
                AppState.chapterTree != null || 
                AppState.hintTree != null;
        } catch (Exception ignored) {
        }

        if (d) {
            EditorCell.activeContainer.deleteCell();
        }

        // The ring needs an earlier completed refresh and an entry seen in this pass as newer than
        // its sheet's last timestamp, written by someone other than the own site.
        if (!firstRun && pendingChange) {
            SoundPlayer.playSonnerie();
        }

        firstRun = false; 

        // For example, a contact list that grew by one gives n1 = 2, so changed is true even if
        // every other counter is 0.
        boolean changed = (n0 + n1 + n2 + n3 + n4 + n5) > 0;

        if (changed) {
            // Dropping the cached home makes the next display rebuild it from the updated trees.
            HomeScreen.cachedHome = null;
            EditorCell.activeContainer.refreshAll(true);
        }

        return changed;
    }

    /**
     * Same comparison with d true, so changed entries are also tagged with tagActualiser.
     */
    public static int compareLists(MathElement fields, MathElement n1, MathElement n2) {
        return compareListsWithFlag(fields, n1, n2, true);
    }

    /**
     * Walks n1 and n2 in step until n1 ends. It returns 2 when the lengths differ, otherwise 1 if
     * any pair differs on a listed field, otherwise 0. The element taken from n1 is named old and
     * the one from n2 current; refresh passes the new tree as n1.
     */
    public static int compareListsWithFlag(MathElement fields, MathElement n1, MathElement n2, boolean d) {
        int result = 0;

        if (ConsList.length(n1) != ConsList.length(n2)) {
            result = 2;
        }

        while (n1 != null) {
            MathElement old = ConsList.car(n1);
            MathElement current = ConsList.car(n2);
            int changed = 0;

            // With d, a missing counterpart or a counterpart already carrying tagActualiser counts
            // as changed without comparing any field.
            if (d && (current == null || MathElement.combineNodes(current, 
                    TagKeys.tagActualiser) != null)) {
                changed = 1;
            } else {
            	// Test champ par champ
                for (MathElement nodes = fields; changed == 0 && nodes != null; 
                        nodes = ConsList.cdr(nodes)) {
                    MathElement f = ConsList.car(nodes);

                    if (!MathElement.describeNodes(old, f).equals(
                            MathElement.describeNodes(current, f))) {
                        changed = 1;
                    }
                }
            }

            // The mark goes on the n1 entry, while the check above reads it from the n2 entry, so
            // a list compared as n1 and later passed as n2 stays flagged.
            if (changed != 0) {
                if (d)
                    MathElement.insertNode(old, TagKeys.tagVrai, 
                            TagKeys.tagActualiser);

                // A 1 never overwrites the 2 set for a length difference.
                if (result == 0)
                    result = 1;
            }

            n1 = ConsList.cdr(n1);
            n2 = ConsList.cdr(n2);
        }

        return result;
    }

    /**
     * Walks the entries under cell.parent. cursorOrder is taken from the first entry with a
     * tagMode value, since compareNodesAt returns the -1 default when it is absent. flagAux is set
     * when the own site's entry has no valid photo node. Every entry gets modified_at (if
     * missing), nom_cano and statut_cano nodes.
     */
    public static void markChanged(EditorCell cell) {
        MathElement nodes = cell.parent;
        boolean changed = false;
        String caption = "";
        int mode = -1;

        while (nodes != null) {
            MathElement d = ConsList.car(nodes);
            nodes = ConsList.cdr(nodes);

            if (mode == -1) {
                mode = MathElement.compareNodesAt(d, TagKeys.tagMode, -1);
                if (mode != -1)
                    cell.cursorOrder = mode;
            }

            if (ChatSortState.getIdText(d).equals(AppState.siteName)) {
                if (!TimeUtil.isValidTerm(getPhotoNode(d)))
                    changed = true;
            }

            if (getStatutNode(d) == null)
                MathElement.insertNode(d, TimeUtil.emptyTerm, 
                        TagKeys.tagModifiedAt);

            MathElement.insertNode(d, 
                    Symbol.ofLiteral((getNom(d) + " " + ChatSortState.getPrenom(d)).trim().toLowerCase()), 
                    TagKeys.tagNomCano);

            MathElement conn = MathElement.combineNodes(d, TagKeys.tagConnexion);

            // statut_cano precedence: any tagRedacteur node gives spare1. Otherwise connexion
            // spare3 gives spare16 and spare1 gives spare15. Otherwise the entry's tagNoMainLevee
            // node is used, or spare14 when it is absent. Connexion is matched by reference with
            // ==.
            MathElement statut = MathElement.combineNodes(d, TagKeys.tagRedacteur) != 
                null ? IntTerm.spare1 : (conn == IntTerm.spare3 ? IntTerm.spare16 : 
                (conn == IntTerm.spare1 ? IntTerm.spare15 : 
                (MathElement.combineNodes(d, TagKeys.tagNoMainLevee) == null ? IntTerm.spare14 : MathElement.combineNodes(d, TagKeys.tagNoMainLevee))));
            MathElement.insertNode(d, statut, TagKeys.tagStatutCano);

            // Each entry with redacteur text overwrites caption, so the last one in the list wins;
            // with none, the caption is set to "".
            if (!MathElement.describeNodes(d, TagKeys.tagRedacteur).equals("")) {
                caption = ChatSortState.getShortName(d);
            }
        }

        cell.flagAux = changed;
        cell.setCaption(caption);
    }

    /**
     * Real time updates after a modification on contacts
     */
    public static MathElement sortEntries(MathElement old) {
        // Annotates each entry in place and returns the same head, so the list order is unchanged.
        // It also sets avatarPath to the id of the entry whose nom_cano text equals "robot"
        // ignoring case; the last match wins.
        MathElement result = old;

        EditorCell editor = EditorCell.activeContainer.getDocument();
        // Cleared first so that a list without a robot entry leaves the path empty.
        AppState.avatarPath = "";

        while (old != null) {
            MathElement d = ConsList.car(old);
            old = ConsList.cdr(old);

            if (getNomCanoText(d).equalsIgnoreCase("robot")) {
                AppState.avatarPath = getIdText(d);
            }

            // Détermine le flag modif
            MathElement flag = IntTerm.spare1;
            MathElement node = getStatutNode(d);

            // An entry without modified_at gets the empty term and keeps flag spare1.
            if (node == null) {
                MathElement.insertNode(d, TimeUtil.emptyTerm, 
                        TagKeys.tagModifiedAt);
            } else {
                MathElement sentAt = getTitleNode(d);
                String writer = getStatut(d);
                EditorCell cell = 
                    EditorCell.activeContainer.sheetForPair("D", getIdText(d));

                // Champ D
                if (MathElement.isBeforeNullable(sentAt, node) && !writer.equals("")) {
                    flag = IntTerm.spare2;

                    if (cell != null) {
                        cell.modified = true;

                        if (!AppState.hasPending)
                            AppState.isExpanded = true;

                        // The first time a sheet sees a timestamp it only records it; the ring
                        // needs an older stored timestamp and a writer other than the own site.
                        if (cell.lastModified != null && MathElement.isBeforeNullable(cell.lastModified, node) && 
                                !writer.equals(AppState.siteName))
                            pendingChange = true;

                        // The stored node is the baseline for the next refresh's comparison.
                        cell.lastModified = node;
                    } else if (editor != null) {
                        AppState.isHighlighted = true;
                    }
                } else {
                    if (cell != null) {
                    	cell.modified = false;
                    }
                }
            }

            MathElement.insertNode(d, flag, TagKeys.tagModif);

            MathElement.insertNode(d, 
                    Symbol.ofLiteral((ChatSortState.getNom(d) + " " + ChatSortState.getPrenom(d)).trim().toLowerCase()), 
                    TagKeys.tagNomCano);

            MathElement conn = MathElement.combineNodes(d, TagKeys.tagConnexion);
            // Unlike markChanged, tagRedacteur and tagNoMainLevee are ignored here: connexion
            // spare3 maps to spare16, spare1 to spare15, and anything else to spare14.
            MathElement qualite = conn == IntTerm.spare3 ? IntTerm.spare16 : (conn == IntTerm.spare1 ? IntTerm.spare15 : IntTerm.spare14);
            MathElement.insertNode(d, qualite, TagKeys.tagStatutCano);
        }

        return result;
    }

    /**
     * Real time updates after a modification in a conversation
     */
    public static void sortThreads() {
        // Annotates AppState.answerTree in place, using the same new-entry rule as sortEntries but
        // with "C" sheets. It also adds titre_cano, the lower-case titre, and animateur_cano,
        // copied from the nom_cano of the owner resolved through findConversation.
        MathElement old = AppState.answerTree;

        EditorCell editor = EditorCell.activeContainer.getDocument();

        while (old != null) {
            MathElement thread = ConsList.car(old);
            old = ConsList.cdr(old);

            // Détermine le champ modif
            MathElement flag = IntTerm.spare1;
            MathElement node = getStatutNode(thread);

            if (node == null) {
                MathElement.insertNode(thread, TimeUtil.emptyTerm, 
                        TagKeys.tagModifiedAt);
            } else {
                MathElement sentAt = getTitleNode(thread);
                String writer = getStatut(thread);
                EditorCell cell = EditorCell.activeContainer.sheetForPair("C", 
                        ChatSortState.getIdText(thread));

                // Champ C
                if (MathElement.isBeforeNullable(sentAt, node) && !writer.equals("")) {
                    flag = IntTerm.spare2;

                    if (cell != null) {
                        cell.modified = true;

                        if (!AppState.hasPending)
                            AppState.isExpanded = true;

                        if (cell.lastModified != null && MathElement.isBeforeNullable(cell.lastModified, node) && 
                                !writer.equals(AppState.siteName))
                            pendingChange = true;

                        cell.lastModified = node;
                    } else if (editor != null) {
                        AppState.isHighlighted = true;
                    }
                } else {
                	if (cell != null) {
                    	cell.modified = false;
                	}
                }
            }

            // Set received date if needed
            if (ChatSortState.getTitleNode(thread) == null) {
                MathElement.insertNode(thread, TimeUtil.emptyTerm, 
                        TagKeys.tagLastReception);
            }

            MathElement.insertNode(thread, flag, TagKeys.tagModif);

            MathElement.insertNode(thread, Symbol.ofLiteral(ChatSortState.getTitre(thread).toLowerCase()), 
                    TagKeys.tagTitreCano);

            // findConversation returns the avatar tree when the owner is the own site, otherwise
            // the bookTree entry with that id.
            MathElement.insertNode(thread, 
                    MathElement.combineNodes(
                            ChatSortState.findConversation(
                                    ChatSortState.getOwnerNode(thread)), 
                                    TagKeys.tagNomCano), 
                                    TagKeys.tagAnimateurCano);
        }
    }

    /**
     * Must run before refresh or any sort. It ends by calling initSortLists, which also resets
     * every sort choice and key to its default.
     */
    public static void initFieldLists() {
        contactFields = MathElement.parseDefault("(id nom_cano statut_cano photo_id redacteur owner)", 
                false);
        shortFields = MathElement.parseDefault("(id nom_cano photo_id)", 
                false);
        connexionFields = MathElement.parseDefault("(id nom_cano connexion statut_cano photo_id modif)", 
                false);
        userFields = MathElement.parseDefault("(id nom prenom nom_cano email)", 
                false);
        conversationFields = MathElement.parseDefault("(id titre_cano statut_cano modif)", 
                false);
        titleFields = MathElement.parseDefault("(id titre_cano statut_cano)", 
                false);
        
        initSortLists();
    }
    
    /**
     * The modified_at and modif tags are paired with null, and the name, title and owner tags with
     * tagVrai. The defaults are contacts "parnom", conversations "partitre" and participants
     * "parstatut". nomParticipantsSort and statutParticipantsSort repeat the contents of nomSort
     * and statutSort but are separate lists.
     */
    private static void initSortLists() {
        nomSort = new ConsList(TagKeys.tagNomCano, TagKeys.tagVrai, TagKeys.tagUsername, TagKeys.tagVrai);
        statutSort = new ConsList(TagKeys.tagStatutCano, TagKeys.tagVrai, TagKeys.tagNomCano, TagKeys.tagVrai, TagKeys.tagUsername, TagKeys.tagVrai);
        dateSort = new ConsList(TagKeys.tagModifiedAt, null, TagKeys.tagNomCano, TagKeys.tagVrai, TagKeys.tagUsername, TagKeys.tagVrai);
        newThingsSort = new ConsList(TagKeys.tagModif, null, TagKeys.tagModifiedAt, null, TagKeys.tagUsername, TagKeys.tagVrai);
        contactSort = ChatSortState.nomSort;
        ChatSortState.contactSortKey = "parnom";
        animateurSort = new ConsList(TagKeys.tagAnimateurCano, TagKeys.tagVrai, TagKeys.tagOwner, TagKeys.tagVrai);
        titleSort = new ConsList(TagKeys.tagTitreCano, TagKeys.tagVrai, TagKeys.tagOwner, TagKeys.tagVrai);
        dateConvSort = new ConsList(TagKeys.tagModifiedAt, null, TagKeys.tagOwner, TagKeys.tagVrai);
        newThingsConvSort = new ConsList(TagKeys.tagModif, null, TagKeys.tagModifiedAt, null, TagKeys.tagOwner, TagKeys.tagVrai);
        ChatSortState.conversationSort = ChatSortState.titleSort;
        ChatSortState.conversationSortKey = "partitre";
        nomParticipantsSort = new ConsList(TagKeys.tagNomCano, TagKeys.tagVrai, TagKeys.tagUsername, TagKeys.tagVrai);
        statutParticipantsSort = new ConsList(TagKeys.tagStatutCano, TagKeys.tagVrai, TagKeys.tagNomCano, TagKeys.tagVrai, TagKeys.tagUsername, TagKeys.tagVrai);
        participantsSort = statutParticipantsSort;
        participantsSortKey = "parstatut";
    }


    /**
     * Callers must store the returned list, as refresh and setSortOrder do.
     */
    public static MathElement sortContacts(MathElement tree) {
        return ConsList.sortIfNeeded(TagKeys.tagInfProprietes, 
                ChatSortState.contactSort, tree);
    }

    public static MathElement sortConversations(MathElement tree) {
        return ConsList.sortIfNeeded(TagKeys.tagInfProprietes, 
        		ChatSortState.conversationSort, tree);
    }

    public static MathElement sortParticipants(MathElement tree) {
        return ConsList.sortIfNeeded(TagKeys.tagInfProprietes, 
                ChatSortState.participantsSort, tree);
    }

    /**
     * Element 6 of userTree holds the mask. A value of 4 sends "0" and stores spare2; any other
     * value sends "1" and stores spare5. The tree and cell change only when the reply starts with
     * "true"; otherwise an error dialog is shown.
     */
    public static void toggleOption(EditorCell cell) {
        int mask = ConsList.intAt(AppState.userTree, 6);

        // Call server to update the mask
        String result = ServerApi.setMask((mask == 4 ? "0" : "1"));

        if (result.startsWith("true")) {
            // Update the mask
            MathElement update = (mask == 4 ? IntTerm.spare2 : IntTerm.spare5);
            ConsList.setAt(AppState.userTree, 6, update);

            // Update the cell
            refreshCell(cell);
        } else {
            MessageDialogs.reportError("");
        }
    }

    /**
     * Any value other than "nomprenom" selects prenom first.
     */
    public static void setNameOrder(EditorCell cell, String value) {
    	ChatSortState.nomFirst = value.equals("nomprenom");
        refreshCell(cell);

        if (cell.kind.equals("accueil")) {
            // the names on the built page follow the order too: it is built again
            HomeScreen.cachedHome = null;
            HomeScreen.showHome();
        }
    }

    /**
     * For "tri_contact" and "tri_conversation", an unknown value falls back to the name or title
     * order and its key. For example, "pardate" under "tri_contact" selects dateSort with key
     * "pardate", while "xyz" gives nomSort and "parnom". The "avec_photo" and "avec_animateur"
     * values only toggle a display flag. "tri_participants" only refreshes the cell. Every other
     * ctx, even an unknown one, rebuilds the home screen.
     */
    public static void setSortOrder(EditorCell cell, String ctx, String value) {
        if (ctx.equals("tri_contact")) {
            if (value.equals("avec_photo")) {
            	HomeScreen.showIndexes = !HomeScreen.showIndexes;
            } else {
            	ChatSortState.contactSortKey = value;

                if (value.equals("parstatut")) {
                	ChatSortState.contactSort = ChatSortState.statutSort;
                } else if (value.equals("pardate")) {
                	ChatSortState.contactSort = ChatSortState.dateSort;
                } else if (value.equals("parnewthings")) {
                	ChatSortState.contactSort = ChatSortState.newThingsSort;
                } else {
                	ChatSortState.contactSortKey = "parnom";
                	ChatSortState.contactSort = ChatSortState.nomSort;
                }

                // Re-sorting here lets the home screen rebuilt below show the new order.
                AppState.bookTree = sortContacts(AppState.bookTree);
            }
        }

        if (ctx.equals("tri_conversation")) {
            if (value.equals("avec_animateur")) {
            	HomeScreen.showTitles = !HomeScreen.showTitles;
            } else {
            	ChatSortState.conversationSortKey = value;

                if (value.equals("pardate")) {
                	ChatSortState.conversationSort = ChatSortState.dateConvSort;
                } else if (value.equals("paranimateur")) {
                	ChatSortState.conversationSort = ChatSortState.animateurSort;
                	// Grouping by animateur forces the titles on, whatever the toggle state was.
                	HomeScreen.showTitles = true;
                } else if (value.equals("parnewthings")) {
                	ChatSortState.conversationSort = ChatSortState.newThingsConvSort;
                } else {
                	ChatSortState.conversationSortKey = "partitre";
                	ChatSortState.conversationSort = ChatSortState.titleSort;
                }

                AppState.answerTree = sortConversations(AppState.answerTree);
            }
        }

        // Disposition des participants
        if (ctx.equals("tri_participants")) {
        	ChatSortState.participantsSortKey = value;

            if (value.equals("parstatut")) {
            	ChatSortState.participantsSort = ChatSortState.statutParticipantsSort;
            } else {
            	ChatSortState.participantsSortKey = "parnom";
            	ChatSortState.participantsSort = ChatSortState.nomParticipantsSort;
            }

            refreshCell(cell);

            return;
        }

        // Refresh all views
        HomeScreen.cachedHome = null;

        HomeScreen.showHome();
        refreshCell(cell);
    }

    /**
     * Works only when the open document's cursorCode names a conversation in answerTree;
     * findByName drops any "-participant" suffix for that check. The value must parse to an index
     * different from the current cursorOrder; a failed parse yields -1 and returns early.
     */
    public static void selectIndex(EditorCell cell, String value) {
        EditorCell editor = EditorCell.activeContainer.getDocument();

        // Check conversation
        if (findByName(AppState.answerTree, editor.cursorCode) == null) {
            return;
        }

        // Check order type
        int order = StringUtil.parseIndex(value, 0, -1);

        if (order == -1 || order == editor.cursorOrder) {
            return;
        }
        
        EditorCell.activeContainer.clearAll();

        // Send to server
        String result = "";
        String id = editor.cursorCode;
        int index = id.indexOf("-");

        // A code "conv-part" is split at the first '-' into conversation and participant for the
        // livedoc call; a code without '-' sets the conversation mode.
        if (index >= 0) {
            // Participant
            result = ServerApi.setLivedocMode(id.substring(0, index), id.substring(index + 1), 
                    value);
        } else {
            // Conversation
            result = ServerApi.setConversationMode(id, value);
        }

        // Mode "0" calls setLiveBr even when the server refuses the change.
        if (value.equals("0")) {
            LiveActions.setLiveBr(editor, "all");
        }

        EditorCell.activeContainer.deleteCell();

        // Apply the new order if accepted
        if (result.startsWith("true")) {
            editor.cursorOrder = order;
            refreshCell(editor);
        }
    }

    /**
     * A ConsList entry is read by position (0 id, 1 nom_cano, 2 nom, 3 prenom, 5 for
     * getConnexion); any other entry is read by tag.
     */
    public static MathElement getId(MathElement a) {
        return (a instanceof ConsList ? ConsList.nthElement(a, 0) : 
            MathElement.combineNodes(a, TagKeys.tagId));
    }

    /**
     * For tag-based entries this reads tagUsername, not tagNomCano.
     */
    public static MathElement getNomCanoNode(MathElement a) {
        return (a instanceof ConsList ? ConsList.nthElement(a, 1) : 
            MathElement.combineNodes(a, TagKeys.tagUsername));
    }

    public static String getIdText(MathElement a) {
        return MathElement.toVerbatimString(getId(a));
    }

    public static String getNomCanoText(MathElement a) {
        return MathElement.toVerbatimString(getNomCanoNode(a)).trim();
    }

    public static String getNom(MathElement a) {
        return (a instanceof ConsList ? MathElement.toVerbatimString(ConsList.nthElement(a, 2)).trim() : 
            MathElement.describeNodes(a, TagKeys.tagNom).trim());
    }
    public static String getPrenom(MathElement a) {
        return  (a instanceof ConsList ? MathElement.toVerbatimString(ConsList.nthElement(a, 3)).trim() : 
            MathElement.describeNodes(a, TagKeys.tagPrenom).trim());
    }
    
    public static int getModif(MathElement a) {
        return MathElement.compareNodes(a, TagKeys.tagConnexion);
    }
    
    /**
     * Reads position 5 of a ConsList entry, or the tagEmail text of a tag-based entry.
     */
    public static String getConnexion(MathElement a) {
        return(a instanceof ConsList ? MathElement.toVerbatimString(ConsList.nthElement(a, 5)).trim() : 
            MathElement.describeNodes(a, TagKeys.tagEmail).trim());
    }
    /**
     * Returns the tagPhotoId text, which loadPhoto uses as the photo file name.
     */
    public static String getEmail(MathElement a) {
        return MathElement.describeNodes(a, TagKeys.tagPhotoId).trim();
    }

    public static String getTitre(MathElement a) {
        return MathElement.describeNodes(a, TagKeys.tagTitre).trim();
    }

    /**
     * Returns the modified_at node; sortEntries and sortThreads treat null as absent and add the
     * empty term.
     */
    public static MathElement getStatutNode(MathElement a) {
        return MathElement.combineNodes(a, TagKeys.tagModifiedAt);
    }

    public static MathElement getTitleNode(MathElement a) {
        return MathElement.combineNodes(a, TagKeys.tagLastReception);
    }

    /**
     * A last writer of "0" becomes "", which the new-entry tests treat as no writer.
     */
    public static String getStatut(MathElement a) {
        String result = MathElement.describeNodes(a, TagKeys.tagLastWriter);

        if (result.equals("0")) {
            result = "";
        }

        return result;
    }

    public static MathElement getParticipants(MathElement d) {
        return MathElement.combineNodes(d, TagKeys.tagModif);
    }

    public static MathElement getOwnerNode(MathElement a) {
        return MathElement.combineNodes(a, TagKeys.tagOwner);
    }

    public static String getOwnerText(MathElement a) {
        return MathElement.describeNodes(a, TagKeys.tagOwner);
    }

    public static MathElement getPhotoNode(MathElement a) {
        return MathElement.combineNodes(a, TagKeys.tagMainLeveeA);
    }

    /**
     * Returns the second element of the tagMainLeveeA node as verbatim text, or "" when there is
     * none.
     */
    public static String getPhotoText(MathElement a) {
        String result = "";
        MathElement node = MathElement.combineNodes(a, TagKeys.tagMainLeveeA);

        if (node != null) {
            result = MathElement.toVerbatimString(ConsList.second(node));
        }

        return result;
    }


    /**
     * Falls back to nom_cano when nom is empty. formatName gets no pseudo or statut, so only the
     * name order applies: nom "" with nom_cano "abc" and no prenom gives "abc".
     */
    public static String getDisplayName(MathElement d) {
        String nom = getNom(d);

        if (nom.equals("")) nom = getNomCanoText(d);

        return formatName("", nom, getPrenom(d), 
                "", "");
    }

    /**
     * Resolves a user reference to the avatar tree for the own site, otherwise to the bookTree
     * entry with that id, or null.
     */
    public static MathElement findConversation(MathElement ref) {
        String user = MathElement.toVerbatimString(ref);
        MathElement result = null;

        if (user.equals(AppState.siteName)) {
            result = AppState.getAvatarTree();
        } else {
            result = findByName(AppState.bookTree, user);
        }

        return result;
    }

    /**
     * A display name of up to 20 characters is used as is. Otherwise nom is used alone (nom_cano
     * if nom is empty), prefixed with the prenom initial when nom has at most 12 characters. For
     * example, nom "Abcdefghij" with prenom "Zo" gives "Z. Abcdefghij". The prefix ignores
     * nomFirst.
     */
    public static String getShortName(MathElement d) {
        String name = ChatSortState.getDisplayName(d);

        if (name.length() <= 20) {
            return name;
        }

        name = ChatSortState.getNom(d);

        if (name.equals("")) {
            return ChatSortState.getNomCanoText(d);
        }

        String prenom = ChatSortState.getPrenom(d);

        if (name.length() <= 12 && !prenom.equals("")) {
            name = prenom.substring(0, 1) + ". " + name;
        }

        return name;
    }

    public static String getFullLabel(MathElement d) {
        // Add connexion index
        String cx = "";

        if (!cx.equals("")) {
            cx = " (" + cx.trim() + ")";
        }

        String fullLabel = getShortName(d) + cx;

        getPhotoText(d);

        return fullLabel;
    }

    public static boolean hasMail(MathElement d) {
        return !MathElement.describeNodes(d, TagKeys.tagOwner).equals("");
    }

    public static boolean hasTitle(MathElement d) {
        return !MathElement.describeNodes(d, TagKeys.tagRedacteur).equals("");
    }

    /**
     * True for the entry whose id equals the own site name.
     */
    public static boolean isOwnRobot(MathElement d) {
        return getIdText(d).equals(AppState.siteName);
    }

    public static String getTitleText(MathElement d) {
        return MathElement.describeNodes(d, TagKeys.tagNoMainLevee);
    }

    /**
     * Adds nom_cano and connexion in parentheses: with nomFirst, nom "A", prenom "B", nom_cano
     * "ab" and connexion "x" give "A B (ab - x)".
     */
    public static String getCanoLabel(MathElement d) {
        return formatName(getNomCanoText(d), getNom(d), ChatSortState.getPrenom(d), 
                getConnexion(d), "");
    }

    public static MathElement findByNode(MathElement tree, MathElement ref) {
        String username = MathElement.toVerbatimString(ref);

        return findByName(tree, username);
    }

    /**
     * Linear scan that returns the first entry whose id text matches, or null. A suffix is cut
     * only when '-' appears after position 0, so "-x" is searched as is.
     */
    public static MathElement findByName(MathElement tree, String username) {
        MathElement found = null;

        int idx = username.indexOf("-");

        if (idx > 0) {
            // Remove participant tag
            username = username.substring(0, idx);
        }

        while (found == null && tree != null) {
            MathElement ref = ConsList.car(tree);
            tree = ConsList.cdr(tree);
            String tmp = ChatSortState.getIdText(ref);

            if (tmp.equals(username)) {
                found = ref;
            }
        }

        return found;
    }

    /**
     * statut "0", "1" and "2" append fixed French labels, and any other value appends nothing. An
     * empty pseudo adds no parentheses, and the final trim removes spaces left by empty names.
     */
    public static String formatName(String pseudo, String nom, String prenom, 
            String cx, String statut) {
        String result = (ChatSortState.nomFirst ? nom + " " + prenom : prenom + " " + nom).trim();

        if (!pseudo.equals("")) {
            result += " (" + pseudo + " - " + cx.trim() + ")";
        }

        if (statut.equals("0")) {
            result += " - Inscrit";
        } else if (statut.equals("1")) {
            result += " - En ligne";
        } else if (statut.equals("2")) {
            result += " - Non inscrit";
        }

        return result.trim();
    }

    /**
     * "user-part" yields the user's label followed by " : part"; a user missing from bookTree
     * yields "" even when a part is given.
     */
    public static String getContactLabel(String userName, boolean isShort) {
        int idx = userName.indexOf("-");
        String participant = "";

        if (idx > 0) {
            participant = userName.substring(idx + 1);
            userName = userName.substring(0, idx);
        }

        MathElement info = findByName(AppState.bookTree, userName);
        String label;

        if (info == null) {
            label = "";
        } else {
            label = (isShort ? getShortName(info) : getDisplayName(info));

            if (idx > 0) {
                label += " : " + participant;
            }
        }

        return label;
    }

    /**
     * Same split as getContactLabel, but the lookup is in answerTree and the label comes from
     * getParticipantLabel.
     */
    public static String getConversationLabel(String userName, boolean isShort) {
        int idx = userName.indexOf("-");
        String participant = "";

        if (idx > 0) {
            participant = userName.substring(idx + 1);
            userName = userName.substring(0, idx);
        }

        MathElement info = findByName(AppState.answerTree, userName);
        String label;

        if (info == null) {
            label = "";
        } else {
            label = getParticipantLabel(info, isShort);

            if (idx > 0) {
                label += " : " + participant;
            }
        }

        return label;
    }

    public static String getParticipantLabel(MathElement conv, boolean isShort) {
        String title = getTitre(conv);
        MathElement animator = getOwnerNode(conv);
        String usage;

        // No owner suffix when the conversation's owner is the own site.
        if (MathElement.toVerbatimString(animator).equals(AppState.siteName)) {
            usage = "";
        } else {
            // Add usage text to name
            MathElement ref = findByNode(AppState.bookTree, animator);
            usage = " (" + Messages.translate("animee_par") + " " + 
                getDisplayName(ref) + ")";
        }

        // An empty title becomes "???" with the owner suffix even in short form; a short label
        // with a title drops the suffix.
        if (title.equals("")) {
            title = "???" + usage;
        } else if (!isShort) {
            title += usage;
        }

        return title;
    }

    /**
     * The local check always uses the literal "photo" directory under nameLabel with the sanitized
     * name; a file already there skips the server load, and any exception is ignored.
     */
    public static void downloadPhoto(String folder, String name) {
        try {
            // Avoid double downloading
            String photoPath = AppState.nameLabel + AppState.separator + "photo" + 
                AppState.separator + StringUtil.sanitize(name);
            File local = new File(photoPath);

            if (!local.exists()) {
                ServerApi.loadImage(folder, name);
            }
        } catch (Exception ignored) {
        }
    }
    
    /**
     * An empty photo_id text skips the download.
     */
    public static void loadPhoto(MathElement item) {
        String photo = getEmail(item);

        if (!photo.equals("")) downloadPhoto("photo", photo);
    }

    // CommandProcessor names ("tri_*", "nomprenom", "masquerpresence", "changer_mode")
    public static void sort(EditorCell cell, String ctx, String value) {
        setSortOrder(cell, ctx, value);
    }

    public static void setName(EditorCell cell, String value) {
        setNameOrder(cell, value);
    }

    public static void hidePresence(EditorCell cell) {
        toggleOption(cell);
    }

    public static void changeMode(EditorCell cell, String value) {
        selectIndex(cell, value);
    }

    // redisplays the cell (its lists, labels and order) through a "reafficher" command
    public static void refreshCell(EditorCell cell) {
        new CommandProcessor(cell, "reafficher", "", "", 0, 0).process();
    }
}
