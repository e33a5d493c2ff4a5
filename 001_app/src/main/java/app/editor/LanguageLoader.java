/*
 * Runs the editor's language flow: switching the interface language, and building, filling and
 * saving a translation table on the "traduction" sheet. handleAction dispatches on a continuation
 * string. Each step either acts directly or opens a ContactChoice dialog whose answer comes back
 * as the next continuation, from "1_..." through "4_enreg_traduc". Language files are text lines
 * of the form "key=date|text", listed from two local directories or from a server index named
 * "langues.txt". The static fields siteRoot and maTrad hold the chosen reference and translation
 * files between steps, and Messages.pendingText carries the target file name on to the save.
 */
package app.editor;

import app.format.ConsList;
import app.format.ExprBuilder;
import app.format.FormulaInsertion;
import app.format.IntTerm;
import app.format.LayoutBox;
import app.format.MathAtom;
import app.format.MathElement;
import app.format.StringUtil;
import app.format.StyleUtil;
import app.format.Symbol;
import app.format.TagKeys;
import app.format.WordTerm;
import app.format.CellLookup;
import app2.AppState;
import app2.Messages;
import app.remote.ServerApi;
import rules.FileStore;
import rules.MessageDialogs;

import java.util.ArrayList;

/**
 * Every member is static, so the chosen files survive from one continuation call to the next; the
 * class keeps no per-instance state.
 */
public class LanguageLoader {

    /**
     * siteRoot is set at "2_charger_ref" and read when the table is built and after a requested
     * save; maTrad is set at "2_nouveau" or "3_install_traduc" and names the file that
     * installTranslation reads.
     */
    private static MathElement siteRoot = null, maTrad = null;


    /**
     * Returns the file names listed on the server as a list, or null when the index has no
     * "|fichier=" field; the list comes out in reverse index order because each name is consed on
     * the front.
     */
    private static MathElement existingTrad() {
        MathElement arith = null;
        // fetchUrlText is used directly with indexOf, so a null response would throw here rather
        // than yield an empty list.
        String s = ServerApi.fetchUrlText(AppState.getLangDownloadUrl() + "langues.txt");
        String mot = "|fichier=";
        int pos = s.indexOf(mot);
        while (pos >= 0) {
            // The name is extracted from the current remainder of s, which is shortened after each
            // match, so successive passes read later entries of the index.
            arith = ConsList.cons(
                    Symbol.ofLiteral(StringUtil.extractField(s, '|', "fichier")),
                    arith);
            // Cutting s just past the marker is what moves the loop forward; without it indexOf
            // would find the same marker again and never end.
            s = s.substring(pos + mot.length());
            pos = s.indexOf(mot);
        }
        return arith;
    }

    /**
     * Membership test by name: both sides are normalised and compared ignoring case, so two
     * spellings that differ only in case count as the same file.
     */
    private static boolean isInto(MathElement sousTop, MathElement alist) {
        String topstr = StringUtil.normalizeName(
                MathElement.toVerbatimString(sousTop));
        while (alist != null) {
            String a = StringUtil.normalizeName(
                    MathElement.toVerbatimString(ConsList.car(alist)));
            if (a.equalsIgnoreCase(topstr))
                return true;
            alist = ConsList.cdr(alist);
        }
        return false;
    }

    /**
     * Merges toFilter into arith and keeps the entries already in arith; a later duplicate, even
     * one inside toFilter itself, is skipped because arith grows as items are added.
     */
    private static MathElement putInto(
                MathElement arith, MathElement toFilter) {
        MathElement sousTop;
        while (toFilter != null) {
            sousTop = ConsList.car(toFilter);
            // New items are prepended, so the merged order is not the listing order;
            // collectLanguages sorts the result afterwards.
            if (!isInto(sousTop, arith))
                arith = ConsList.cons(sousTop, arith);
            toFilter = ConsList.cdr(toFilter);
        }
        return arith;
    }

    /**
     * Gathers the candidate language files, either local files ending "_epsilon_text.txt" (locales
     * true) or the server index (locales false), sorted by file name. With parfichier true the
     * result is a three-element list: the English label, the French label, then the remaining
     * files with every French and English file taken out.
     */
    public static MathElement collectLanguages(
            boolean locales, boolean parfichier) {
        MathElement arith;
        if (locales) {
            arith = FileStore.listMatchingFiles(
                    AppState.siteUrlPrefix, "",
                    "_epsilon_text.txt");
            // Files under siteUrlPrefix are listed first, so when the same name is also under
            // baseUrl the siteUrlPrefix entry is the one kept.
            arith = putInto(
                    arith,
                    FileStore.listMatchingFiles(
                            AppState.baseUrl, "", "_epsilon_text.txt"));
        } else
            arith = existingTrad();
        MathElement plat = ConsList.sortIfNeeded(
                TagKeys.tagInfNomFichier, null, arith);
        MathElement coach;
        if (parfichier) {
            coach = null;
            while (plat != null) {
                MathElement mitre = ConsList.car(plat);
                String lang = MathElement.toPlainString(mitre)
                        .toLowerCase();
                // The test is on the lowercased name, so for example
                // "fr_francais_epsilon_text.txt" is dropped here because the built-in French label
                // stands in for it.
                if (lang.indexOf("francais") < 0
                        && lang.indexOf("english") < 0)
                    coach = ConsList.appendNewItem(coach, mitre);
                plat = ConsList.cdr(plat);
            }
            // The third element is the filtered list itself, not its items spread out, so callers
            // see exactly three elements.
            return ConsList.list3(
                Symbol.ofLiteral(Messages.englishLabel),
                Symbol.ofLiteral(Messages.frenchLabel), coach);
        }
        return plat;
    }


    /**
     * State machine for the language dialogs. Every branch returns false, and an unknown
     * continuation does nothing. Each "1_" step shows a choice whose answer re-enters with the
     * matching "2_" step. "2_charger_traduc" leads to "3_install_traduc", and "4_enreg_traduc"
     * saves the edited table.
     */
    public static boolean handleAction(
            EditorCell cell, String continuation) {
        MathElement arith,
                bonmenu,
                coach;
        String mitre, plat;
        // The same style pair is passed to every parse in this method, so the dialog titles and
        // menu rows share one layout.
        ConsList style = new ConsList(800, 65);
        if (continuation.equals("1_choix_ref")
                || continuation.equals("1_prendre_locale")
                || continuation.equals("1_prendre_web")) {
            // Clearing pendingText at the start of a choice means that a later saveTranslation
            // builds a fresh file name unless installTranslation sets one first.
            Messages.pendingText = "";
            // plat is both the word translated into the title and a hint of the source: "web" for
            // the server list and "fichier" for local files.
            plat = continuation.equals("1_prendre_web") ? "web" : "fichier";
            if (continuation.equals("1_choix_ref"))
                mitre = Messages.translate("traduc_fic_ref");
            else
                mitre = Messages.translate("choisir_langue") + " (" +
                    Messages.translate(plat) + ") / Choose a language" +
                    " (" + Messages.translate(plat) + ")";
            arith = MathElement.parseParagraph(cell, mitre,
                    true, false, "", style);
            bonmenu = null;
            // "1_choix_ref" and "1_prendre_locale" both offer local files; only "1_prendre_web"
            // asks the server. An empty result stops the flow with a message naming the places
            // searched.
            if (continuation.equals("1_choix_ref")
                    || continuation.equals("1_prendre_locale")) {
                bonmenu = collectLanguages(true, false);
                if (bonmenu == null) {
                    MessageDialogs.showMessage(
                        Messages.translate("pas_fichier_dans") + "\n" +
                        AppState.baseUrl + "\n" + AppState.siteUrlPrefix);
                    return false;
                }
            } else {
                bonmenu = collectLanguages(false, false);
                if (bonmenu == null) {
                    MessageDialogs.showMessage(
                        Messages.translate("pas_fichier_dans") + " " +
                        AppState.getLangDownloadUrl());
                    return false;
                }
            }
            // complet is true, so each menu item is a pair of the original file element and its
            // displayed row; the pair's first part is what comes back in
            // ContactChoice.selectedEmails.
            bonmenu = buildMenuItems(
                    cell, bonmenu, true, "", style);
            // Only the continuation handed to startChoice differs between the three calls, and it
            // picks which "2_" branch handles the user's answer.
            if (continuation.equals("1_choix_ref"))
                ContactChoice.startChoice(cell,
                        IntTerm.choiceType, arith, null, bonmenu,
                        "changelangue", "2_charger_ref",
                        "changelangue");
            else
                if (continuation.equals("1_prendre_locale"))
                    ContactChoice.startChoice(cell,
                        IntTerm.choiceType, arith, null, bonmenu,
                        "changelangue", "2_prendre_locale",
                        "changelangue");
                else
                    ContactChoice.startChoice(cell,
                        IntTerm.choiceType, arith, null, bonmenu,
                        "changelangue", "2_prendre_web",
                        "changelangue");
            return false;
        } else
            if (continuation.equals("2_charger_ref")) {
                // The first selected element becomes the reference file for buildTranslationTable;
                // when the selection is null, the method returns to the document instead.
                siteRoot = ConsList.car(
                        ContactChoice.selectedEmails);
                if (ContactChoice.selectedEmails == null) {
                    CommandProcessor.returnToDocument(cell);
                } else
                    buildTranslationTable(cell);
                return false;
            } else
                if (continuation.equals("2_prendre_locale")
                        || continuation.equals("2_prendre_web")) {
                    if (ContactChoice.selectedEmails == null) {
                        CommandProcessor.returnToDocument(cell);
                    } else {
                        // The selected file name, normalised, becomes the language that
                        // loadLanguage opens, and customLoaded records whether it must come from
                        // the server.
                        Messages.currentLanguage =
                            StringUtil.normalizeName(
                                MathElement.toVerbatimString(
                                    ConsList.car(
                                        ContactChoice.selectedEmails)));
                        Messages.customLoaded =
                            continuation.equals("2_prendre_web");
                        // demandeur is true here, so a failure is reported to the user and a
                        // downloaded file is also saved locally.
                        loadLanguage(cell, true);
                        CommandProcessor.returnToDocument(cell);
                    }
                    return false;
                } else
                    if (continuation.equals("2_charger_traduc")) {
                        // Offers the local language files as translations to install into the
                        // reference table that is already shown.
                        arith = MathElement.parseParagraph(cell,
                            Messages.translate("traduc_fic_trad"),
                            true, false, "", style);
                        coach = collectLanguages(true, false);
                        bonmenu = buildMenuItems(
                                cell, coach, true, "", style);
                        ContactChoice.startChoice(cell, IntTerm.choiceType, arith,
                                null, bonmenu,
                            "changelangue", "3_install_traduc", "changelangue");
                        return false;
                    } else
                        if (continuation.equals("2_nouveau")) {
                            // A literal placeholder name is stored so that maTrad is not null;
                            // createNewTranslation itself works on the table already in the cell.
                            maTrad = Symbol.ofLiteral("nouveau");
                            createNewTranslation(cell);
                            return false;
                        } else
                            if (continuation.equals("3_install_traduc")) {
                                if (ContactChoice.selectedEmails != null) {
                                    // Nothing happens when the dialog returns no selection, so
                                    // cancelling leaves the table unchanged.
                                    maTrad = ConsList.car(
                                        ContactChoice.selectedEmails);
                                    installTranslation(cell);
                                }
                                return false;
                            } else
                                if (continuation.equals("4_enreg_traduc")) {
                                    saveTranslation(cell);
                                    return false;
                                } else
                                    if (continuation.equals("annuler")) {
                                        CommandProcessor.returnToDocument(cell);
                                        return false;
                                    }
        return false;
    }

    /**
     * Turns file elements into menu entries. A name with at least two underscores is labelled by
     * the part between the first two underscores, prettified: for
     * "de_deutsch_my_own_epsilon_text.txt" that part is "deutsch". With complet true the label is
     * followed by " : " and the full name, and the entry pairs the original element with the
     * parsed row. With complet false the entry is just a literal of the label.
     */
    public static MathElement buildMenuItems(
            EditorCell cell, MathElement alist,
            boolean complet, String col,
            MathElement style02) {
        MathElement arith, scii;
        String topo, mitre;
        int st0, st1;
        StringBuffer cs = new StringBuffer();
        arith = null;
        while (alist != null) {
            scii = ConsList.car(alist);
            topo = StringUtil.normalizeName(
                    MathElement.toVerbatimString(scii));
            // st1 stays -1 when there is no first underscore, so names with fewer than two
            // underscores take the first branch.
            st0 = topo.indexOf('_');
            st1 = st0 < 0 ? -1 : topo.indexOf('_', st0 + 1);
            // Without two underscores, the name is cut at the first space found after position
            // zero; a name starting with a space is left whole.
            if (st1 < 0) {
                st1 = topo.indexOf(" ");
                if (st1 > 0)
                    topo = topo.substring(0, st1);
            } else {
                // cs is reused across iterations, so it must be emptied before each new label is
                // built.
                cs.setLength(0);
                cs.append(StringUtil.prettify(
                        topo.substring(st0 + 1, st1)));
                StringUtil.replaceInBuffer(cs, " ", "_");
                if (complet)
                    topo = cs.toString() + " : " + topo;
                else
                    topo = cs.toString();
            }
            // The label is escaped before parsing so that its characters are read as text by
            // parseAsRow.
            if (complet) {
                mitre = Symbol.escape(topo);
                arith = ConsList.appendNewItem(arith,
                        new ConsList(scii,
                                MathElement.parseAsRow(
                                    cell, mitre,
                                    true, false, col, style02)));
            } else
                arith = ConsList.appendNewItem(arith,
                        Symbol.ofLiteral(topo));
            alist = ConsList.cdr(alist);
        }
        return arith;
    }

    /**
     * Builds the bold header row for an installed translation, using the same seven-column layout
     * as the data rows. p fills the number, key and marker columns; columns 2 and 3 carry the
     * reference "date" entry and description, and columns 5 and 6 carry the translated ones.
     */
    private static MathElement buildRow(
            EditorCell cell, MathElement entry, MathElement style,
            MathElement p) {
        MathElement arith;
        MathElement class1 = LayoutBox.buildTextNode(
                cell, getFieldValue(entry, "date", 1),
                true, false, "", style);
        MathElement class2 = LayoutBox.buildTextNode(
                cell, getFieldValue(entry, "date", 2),
                true, false, "", style);
        MathElement grup1 = LayoutBox.buildTextNode(
                cell, describeRow(entry, 1),
                true, false, "", style);
        MathElement grup2 = LayoutBox.buildTextNode(
                cell, describeRow(entry, 2),
                true, false, "", style);
        // When the translated description builds a blank node, a fixed bilingual title takes its
        // place so the header's right column is never empty.
        if (LayoutBox.isBlank(grup2))
            grup2 = LayoutBox.buildTextNode(
                    cell, "Translation / traduction",
                    true, false, "", style);
        // The order matches the data rows: 0 number, 1 key, 2 reference date, 3 reference text, 4
        // marker, 5 translated date, 6 translated text.
        arith = new ConsList(p, p, class1, grup1, p, class2, grup2);
        return StyleUtil.makeBold(
                MathAtom.buildNode(TagKeys.tagMatLi, null, arith, ""));
    }


    /**
     * Applies Messages.currentLanguage and returns true only when a language file was read and
     * parsed. The English and French labels map to the built-in "en" and "fr" codes without
     * reading any file. A failed or empty read clears currentLanguage, and shows a message only
     * when demandeur is true.
     */
    public static boolean loadLanguage(EditorCell cell, boolean demandeur) {
        StringBuffer arith;
        StringBuffer cs;
        String topo, mitre;
        // An empty name means no language is chosen, so nothing is loaded and the caller gets
        // false.
        if (Messages.currentLanguage.equals(""))
            return false;
        topo = "";
        if (Messages.currentLanguage.equalsIgnoreCase(Messages.englishLabel))
            topo = "en";
        if (Messages.currentLanguage.equalsIgnoreCase(Messages.frenchLabel))
            topo = "fr";
        if (topo.equals("fr") || topo.equals("en")) {
            new CommandProcessor(cell, "changelangue", topo, "", 0, 0).process();
            return false;
        }
        // customLoaded selects the server copy; otherwise up to two local paths from
        // Messages.buildUrl are tried.
        if (Messages.customLoaded)
            cs = ServerApi.fetchUrlBuffer(AppState.getLangDownloadUrl()
                            + Messages.currentLanguage);
        else {
            cs = new StringBuffer();
            topo = Messages.buildUrl(true, true);
            mitre = Messages.buildUrl(false, true);
            if (!topo.equals("")) {
                FileStore.readFile(topo, cs);
                if (!mitre.equals("")) {
                    arith = new StringBuffer();
                    // When both local files exist, the one whose translation date sorts higher
                    // replaces cs; the comparison is plain string order of the extracted dates.
                    FileStore.readFile(mitre, arith);
                    // keep the most recent of the two local copies
                    if (extractTranslationDate(cs).compareTo(
                            extractTranslationDate(arith)) < 0) {
                        cs.setLength(0);
                        cs.append(arith);
                    }
                }
            } else if (!mitre.equals(""))
                FileStore.readFile(mitre, cs);
            // The local copy is then checked against the server index and may be replaced by a
            // newer download; this also happens when neither local file exists, since an empty
            // buffer gives the default date.
            refreshIfNewer(cs);
        }
        // A buffer that begins with the "µqError" marker is treated like a failed read; the test
        // is at position 0 only.
        if ((cs.length() == 0) || (cs.indexOf("µqError") == 0)) {
            if (demandeur)
                MessageDialogs.showMessage(
                    Messages.translate("cannot_open_file") + " : " +
                    Messages.currentLanguage);
            Messages.currentLanguage = "";
            return false;
        }
        parseLanguageFile(cell, cs, demandeur);
        return true;
    }

    /**
     * Stores every line of the file, in order, in a fresh Messages.entries list and takes the
     * interface language code from the last "lang=" line. It then switches the interface to that
     * code. The buffer cs is emptied as a side effect.
     */
    private static void parseLanguageFile(
            EditorCell cell, StringBuffer cs, boolean demandeur) {
        String startingPrefix = "lang=";
        // initCs keeps the full text because the loop below consumes cs, and the untouched text is
        // what gets written locally at the end.
        String initCs = cs.toString();
        String topo, cl;
        int p1;
        // The list is replaced rather than cleared, so entries from a previously loaded language
        // never mix with the new ones.
        Messages.entries = new ArrayList<String>();
        while (cs.length() > 0) {
            p1 = cs.indexOf("\n");
            if (p1 < 0) {
                topo = cs.toString();
                cs.setLength(0);
            } else {
                // A "\r" just before each "\n" is dropped too. That is the "\r" of the
                // "\r\n" endings that serializeTranslation writes; plain "\n" endings also work.
                topo = cs.substring(0, (p1 > 0 && cs.charAt(p1 - 1) == '\r') ? p1 - 1 : p1);
                cs.delete(0, p1 + 1);
            }
            Messages.entries.add(topo);
            // Only lines starting exactly with "lang=" set the code; a value such as "lang=d1|DE"
            // drops the short date before "|" and yields "de".
            if (topo.startsWith(startingPrefix)) {
                topo = topo.substring(startingPrefix.length());
                p1 = topo.indexOf("|");
                // A "|" counts as a date separator only within the first eleven characters of the
                // value, the same limit that parseLine uses.
                if (p1 >= 0 && p1 <= 10)
                    topo = topo.substring(p1 + 1);
                cl = topo.toLowerCase().trim();
                // An empty code falls back to "fr".
                if (cl.equals(""))
                    cl = "fr";
                AppState.languageCode = cl;
            }
        }
        // The "#" prefix is passed along with the code to the "changelangue" command; the
        // interface is switched only after all entries have been stored.
        new CommandProcessor(cell, "changelangue", "#" + AppState.languageCode, "", 0, 0).process();
        AppState.languageName = Messages.translate("langue");
        cell.container.shiftRight();
        // Only a server file loaded at the user's request is saved locally, under the current
        // language name. Clearing customLoaded first means the next loadLanguage reads the local
        // copy.
        if (demandeur && Messages.customLoaded) {
            Messages.pendingText = Messages.currentLanguage;
            Messages.customLoaded = false;
            FileStore.saveConfig();
            writeTranslationFile(cell, initCs, false);
        }
    }

    /**
     * Returns up to ten characters following the first "|" after the "date_traduction=" key, or a
     * fixed all-zero default when the key or a later "|" is missing. Callers compare the results
     * as strings, so every date must use one fixed-width layout for a newer value to sort later.
     */
    private static String extractTranslationDate(StringBuffer cs) {
        int p1;
        String topo;
        topo = "date_traduction=";
        p1 = cs.indexOf(topo);
        if (p1 >= 0) {
            p1 = cs.indexOf("|", p1 + 1);
            if (p1 >= 0)
                return cs.substring(p1 + 1, Math.min(p1 + 11, cs.length()));
        }
        return "0000-00-00";
    }

    // Downloads the language file again when the server lists a newer date.
    private static void refreshIfNewer(StringBuffer cs) {
        // dateInternal is taken from the buffer before anything is fetched, so an empty buffer
        // compares with the default value.
        String dateInternal;
        String mitre, cl, remote;
        int p1;
        dateInternal = extractTranslationDate(cs);
        cl = ServerApi.fetchUrlText(AppState.getLangDownloadUrl() + "langues.txt");
        // The "|" on both sides of the name makes the match exact, so a name that is a prefix of
        // another listed name does not match; an unlisted language returns with cs untouched.
        p1 = cl.indexOf("|fichier=" + Messages.currentLanguage + "|");
        if (p1 >= 0)
            cl = cl.substring(p1);
        else
            return;
        // The "date" field is read from the index text starting at the matched entry.
        mitre = StringUtil.extractField(cl, '|', "date");
        // A download happens only when the server date sorts strictly after the local one; equal
        // dates keep the local text.
        if (dateInternal.compareTo(mitre) < 0) {
            remote = AppState.getLangDownloadUrl() + Messages.currentLanguage;
            cl = ServerApi.fetchUrlText(remote);
            // The downloaded text is written to the first local path and copied into cs only when
            // it is non-null, non-empty and free of the error marker, so a failed download leaves
            // the caller's buffer as it was.
            if (cl != null && !cl.equals("") && (cl.indexOf("µqError") < 0)) {
                FileStore.writeFile(Messages.buildUrl(true, false), cl);
                cs.setLength(0);
                cs.append(cl);
            }
        }
    }

    /**
     * Reads the reference file named by siteRoot and rebuilds the "traduction" sheet as a
     * seven-column table with one row per key, numbered from 1 in file order. The translation
     * columns are left empty. Keys that appear more than once keep their first row, and the
     * repeats are listed to the user once the table is built.
     */
    private static boolean buildTranslationTable(EditorCell cell) {
        // cell is rebound to the "traduction" sheet first, so every later step, clearAll included,
        // works on that sheet.
        cell = cell.container.sheetNamed("traduction");
        int p1 = 65;
        MathElement largeur1 = new ConsList(300, p1);
        MathElement largeur2 = new ConsList(50, p1);
        StringBuffer cs = new StringBuffer();
        MathElement[] scii = new MathElement[1];
        MathElement topo = LayoutBox.makeSection(largeur1, "");
        MathElement tutu = LayoutBox.makeSection(largeur2, "");
        MathElement[] cuti = new MathElement[1];
        MathElement css = null;
        MathElement[] style0 = new MathElement[1];
        MathElement buggies = null;
        int count = 0;
        MathElement node;
        MathElement arith;
        MathElement first;
        String topo2, mitre;
        // clearAll is paired with the deleteCell call after the try block, which runs whether or
        // not the read succeeds.
        cell.container.clearAll();
        try {
            FileStore.readFile(MathElement.toVerbatimString(siteRoot), cs);
            int pos0, pos1;
            while (cs.length() > 0) {
                pos0 = cs.indexOf("\n");
                if (pos0 < 0) {
                    topo2 = cs.toString();
                    cs.setLength(0);
                } else {
                    topo2 = cs.substring(0, (pos0 > 0 && cs.charAt(pos0 - 1) == '\r') ? pos0 - 1 : pos0);
                    cs.delete(0, pos0 + 1);
                }
                // parseLine puts the key, date and text in scii[0], cuti[0] and style0[0], and
                // sets the key to null for comments and lines without a key.
                parseLine(cell, topo2, largeur1, largeur2, tutu, scii, cuti, style0);
                if (scii[0] != null) {
                    node = LayoutBox.firstLeaf(scii[0]);
                    mitre = MathElement.toVerbatimString(node);
                    // css is built newest-first, but only whether the key is present matters here,
                    // so the order does not affect the duplicate test.
                    pos1 = indexOfKey(css, mitre);
                    if (pos1 >= 0)
                        buggies = ConsList.appendNewItem(buggies, node);
                    else {
                        // count goes up only for kept rows, so duplicates leave no gaps in the
                        // numbering.
                        count++;
                        node = LayoutBox.buildTextNode(cell, count + "", true, false, "", largeur2);
                        // The two empty tutu sections fill the marker and translated-date columns,
                        // and topo is the empty translated-text section that the user fills in.
                        arith = new ConsList(node, scii[0], cuti[0], style0[0], tutu, tutu, topo);
                        css = ConsList.cons(MathAtom.buildNode(TagKeys.tagMatLi, null, arith, ""), css);
                    }
                }
            }
            // Reversing restores file order before the header is built and the table is inserted.
            css = ConsList.reverseInPlace(css);
            // The header shows the reference file's own "date" entry and its "Texte - lang -
            // langue" description, looked up among the finished rows.
            mitre = getFieldValue(css, "date", 1);
            node = LayoutBox.buildTextNode(cell, mitre, true, false, "", largeur1);
            mitre = describeRow(css, 1);
            scii[0] = LayoutBox.buildTextNode(cell, mitre, true, false, "", largeur1);
            arith = new ConsList(tutu, tutu, node, scii[0], tutu, tutu, topo);
            arith = ConsList.cons(StyleUtil.makeBold(
                    MathAtom.buildNode(TagKeys.tagMatLi, null, arith, "")), css);
            // The column-width list has seven entries, one for each child of every row.
            first = MathAtom.buildNode(TagKeys.tagTableau, null, arith, "%col-width:(10 50 50 300 50 50 300);");
            first = MathAtom.buildNode(TagKeys.tagParagraphe, largeur1,
                        new ConsList(first, WordTerm.ofRepeated(1, "")), "");
            scii[0] = LayoutBox.makeSubsection(largeur1, "");
            cell.currentValue = FormulaInsertion.insertNodeAfter(first, scii[0], largeur1, true);
            // Clearing the handler and resetting entryCount to 0 mark a freshly loaded reference
            // with no translation in it yet; installTranslation and createNewTranslation set
            // entryCount to 1.
            cell.handler = null;
            new CommandProcessor(cell, "afficherPanneau", "", "", 0, 0).process();
            Messages.entryCount = 0;
            cell.container.setSheetVisible(cell, true);
        } catch (Exception ex) {
            MessageDialogs.showMessage(
                    Messages.translate("cannot_open_file") + " : " + ex);
        }
        // endBatch sits outside the try, so the batch is closed even when an exception is
        // caught.
        cell.container.deleteCell();
        // Duplicate keys are reported after the sheet is shown, as one message listing their first
        // leaves.
        if (buggies != null)
            MessageDialogs.showMessage(
                    Messages.translate("cles_en_double") + " " +
                    MathElement.toVerbatimString(buggies));
        return false;
    }

    /**
     * Fills the translated date and text columns of the reference table already shown on the
     * "traduction" sheet from the file named by maTrad, matching rows by key and ignoring case.
     * Keys that are not in the table are skipped. It then rebuilds the header and marks rows that
     * still need work. The translation's name goes into pendingText so that a later save is
     * derived from it.
     */
    private static boolean installTranslation(EditorCell cell) {
        int p1 = 65;
        MathElement largeur1 = new ConsList(300, p1);
        MathElement largeur2 = new ConsList(50, p1);
        MathElement style0 = LayoutBox.makeSection(largeur2, "");
        StringBuffer src = new StringBuffer();
        MathElement[] nouvelle = new MathElement[1];
        MathElement[] cuti = new MathElement[1];
        MathElement[] style2 = new MathElement[1];
        MathElement buggies2 = null;
        MathElement table;
        MathElement tableBody;
        MathElement node;
        MathElement tutu;
        String topo3, mitre;
        int st0;
        cell.container.clearAll();
        try {
            // The reference table must already be in the sheet's currentValue; when it is not, a
            // lookup fails and the exception is shown as a "cannot open file" message.
            cell = cell.container.sheetNamed("traduction");
            table = CellLookup.findTableIn(cell.currentValue, TagKeys.tagTableau);
            tableBody = CellLookup.findCellIn(table, cell.currentValue);
            // cdr skips the header row, so the positions returned by indexOfKey and used by setAt
            // count data rows from zero.
            MathElement table2 = ConsList.cdr(tableBody.getFirst());
            Messages.pendingText = StringUtil.normalizeName(
                MathElement.toVerbatimString(maTrad));
            FileStore.readFile(MathElement.toVerbatimString(maTrad), src);
            while (src.length() > 0) {
                st0 = src.indexOf("\n");
                if (st0 < 0) {
                    topo3 = src.toString();
                    src.setLength(0);
                } else {
                    topo3 = src.substring(0, (st0 > 0 && src.charAt(st0 - 1) == '\r') ? st0 - 1 : st0);
                    src.delete(0, st0 + 1);
                }
                parseLine(cell, topo3, largeur1, largeur2, style0, nouvelle, cuti, style2);
                if (nouvelle[0] != null) {
                    node = LayoutBox.firstLeaf(nouvelle[0]);
                    mitre = MathElement.toVerbatimString(node);
                    st0 = indexOfKey(table2, mitre);
                    if (st0 < 0)
                        buggies2 = ConsList.appendNewItem(buggies2, node);
                    else {
                        // put the translated date and text into columns 5 and 6
                        node = ConsList.nthElement(table2, st0);
                        // The row's child list is copied before columns 5 and 6 are set, and the
                        // row is rebuilt from the copy with withChildren.
                        tutu = node.getFirst();
                        tutu = ConsList.copy(tutu);
                        ConsList.setAt(tutu, 5, cuti[0]);
                        ConsList.setAt(tutu, 6, style2[0]);
                        node = MathAtom.withChildren(node, tutu);
                        ConsList.setAt(table2, st0, node);
                    }
                }
            }
            // A new header is consed in front of the data rows; the old header stays out because
            // table2 started after it.
            table2 = ConsList.cons(buildRow(cell, table2, largeur1, style0), table2);
            node = MathAtom.withChildren(tableBody, table2);
            // addEmptyMarkers runs on the rebuilt body, so its "***" markers reflect the
            // translation just installed.
            cuti[0] = addEmptyMarkers(cell, node);
            cell.currentValue = ExprBuilder.replaceSubtree(cell.currentValue, table, cuti[0]);
            new CommandProcessor(cell, "afficherPanneau", "", "", 0, 0).process();
            cell.saveState();
            Messages.entryCount = 1;
            cell.container.setSheetVisible(cell, true);
        } catch (Exception ex) {
            MessageDialogs.showMessage(
                    Messages.translate("cannot_open_file") + " : " + ex);
        }
        cell.container.deleteCell();
        return false;
    }

    /**
     * Starts an empty translation on the reference table in cell: it only replaces column 6 of the
     * header row with a bold bilingual title and asks the user to fill the right-hand column and
     * save.
     */
    private static void createNewTranslation(EditorCell cell) {
        MathElement table;
        MathElement tableBody;
        MathElement firstRow;
        MathElement title;
        String mitre;
        table = CellLookup.findTableIn(cell.currentValue, TagKeys.tagTableau);
        MathElement largeur1 = new ConsList(300, 65);
        mitre = "Translation / traduction";
        tableBody = CellLookup.findCellIn(table, cell.currentValue);
        firstRow = tableBody.getFirst();
        // Index 0 of the body's row list is the header row built by buildTranslationTable.
        firstRow = ConsList.nthElement(firstRow, 0);
        title = LayoutBox.buildTextNode(cell, mitre, true, false, "", largeur1);
        title = StyleUtil.makeBold(title);
        // The header and body are rebuilt with replaceChildAt and put back into currentValue with
        // replaceSubtree.
        firstRow = ExprBuilder.replaceChildAt(firstRow, 6, title);
        tableBody = ExprBuilder.replaceChildAt(tableBody, 0, firstRow);
        cell.currentValue = ExprBuilder.replaceSubtree(cell.currentValue, table, tableBody);
        new CommandProcessor(cell, "afficherPanneau", "", "", 0, 0).process();
        MessageDialogs.showMessage(Messages.translate("col_droite_et_enreg"));
        cell.saveState();
        Messages.entryCount = 1;
        cell.container.setSheetVisible(cell, true);
    }

    // Marks with "***" the rows that have a reference date but whose
    // translation or translation date is missing or flagged by compareNames.
    private static MathElement addEmptyMarkers(
        EditorCell cell, MathElement maTrad) {
        // The header row is copied across unchanged; only the data rows after it are tested.
        MathElement arith, mitre, matelist, matn;
        String scii, st0, godi;
        MathElement table2;
        matelist = maTrad.getFirst();
        // table2 starts as a one-element list holding the header, and the data rows are appended
        // after it in their original order.
        table2 = new ConsList(ConsList.car(matelist));
        matelist = ConsList.cdr(matelist);
        mitre = LayoutBox.buildTextNode(cell, "***",
                true, false, "", new ConsList(40, 65));
        while (matelist != null) {
            arith = ConsList.car(matelist);
            scii = FormulaInsertion.toText(
                MathAtom.childAt(arith, 2), 'V').trim();
            st0 = FormulaInsertion.toText(
                MathAtom.childAt(arith, 5), 'V').trim();
            godi = FormulaInsertion.toText(
                MathAtom.childAt(arith, 6), 'V').trim();
            // A row with an empty reference date (column 2) is never marked, whatever its
            // translation columns hold.
            if (!scii.equals("") && (godi.equals("") || (st0.equals(""))
                    || (Symbol.compareNames(st0, scii)))) {
                matn = arith.getFirst();
                // Column 4 is the marker column; the single "***" node built above is shared by
                // every marked row.
                ConsList.setAt(matn, 4, mitre);
                arith = MathAtom.withChildren(arith, matn);
            }
            table2 = ConsList.appendNewItem(table2, arith);
            matelist = ConsList.cdr(matelist);
        }
        return MathAtom.withChildren(maTrad, table2);
    }

    /**
     * Saves the edited table under a name that always ends "_my_own_epsilon_text.txt". Without a
     * loaded name it is built from the translated "lang" and "langue_latin" values, for example
     * "de" and "deutsch" giving "de_deutsch_my_own_epsilon_text.txt". A loaded name such as
     * "de_deutsch_epsilon_text.txt" has the suffix swapped in, and a name that already ends that
     * way is kept.
     */
    private static void saveTranslation(EditorCell cell) {
        MathElement table;
        String scii, topo, mitre, latin;
        int st0;
        table = CellLookup.findCellIn(
                CellLookup.findTableIn(cell.currentValue, TagKeys.tagTableau), cell.currentValue);
        topo = "_epsilon_text.txt";
        mitre = "_my_own" + topo;
        scii = getFieldValue(table, "lang", 2).toLowerCase().trim();
        // Position 2 in getFieldValue means the translated text column 6, so the name comes from
        // what the user typed, not from the reference.
        if (!Messages.pendingText.endsWith(topo)) {
            latin = getFieldValue(table, "langue_latin", 2).toLowerCase().trim();
            Messages.pendingText = scii + "_" + latin + mitre;
        } else
            if (!Messages.pendingText.endsWith(mitre)) {
                // The suffix swap is done at the first occurrence of "_epsilon_text.txt" in the
                // name.
                st0 = Messages.pendingText.indexOf(topo);
                Messages.pendingText = Messages.pendingText.substring(0, st0) + mitre;
            }
        // mitre is reused here for the serialized file text.
        mitre = serializeTranslation(table);
        writeTranslationFile(cell, mitre, true);
    }

    /**
     * Writes topo as the file named by Messages.pendingText under siteUrlPrefix and reports a
     * failure. When demandeur is true it also records the reference and saved paths in Messages,
     * confirms the save, and writes a second copy to a "desktop" folder under AppState.cookie, or
     * to AppState.cookie itself when that folder is missing or the write fails.
     */
    private static void writeTranslationFile(
            EditorCell cell, String topo,
            boolean demandeur) {
        String fileName, mitre, dir;
        boolean p2;
        fileName = Messages.pendingText;
        mitre = AppState.siteUrlPrefix + AppState.separator + fileName;
        Messages.pendingText = fileName;
        // clearAll and deleteCell bracket each group of file writes.
        cell.container.clearAll();
        p2 = FileStore.writeFile(mitre, topo);
        cell.container.deleteCell();
        if (!p2)
            MessageDialogs.showMessage("err:" +
                    Messages.translate("cannot_write_file") + mitre);
        else {
            cell.saveState();
            // parseLanguageFile passes demandeur false, so a downloaded language is saved only to
            // siteUrlPrefix, without the confirmation or the extra copy.
            if (demandeur) {
                Messages.lastText = MathElement.toVerbatimString(siteRoot);
                Messages.fallbackText = mitre;
                MessageDialogs.showMessage(Messages.translate("fichier_bien_enreg") +
                        "\n" + mitre);
                cell.container.clearAll();
                // also copy the file to the desktop, or to the parent directory
                dir = AppState.cookie + AppState.separator + "desktop";
                // p2 is reset so that the fallback write runs when the desktop folder is missing
                // as well as when writing there fails.
                p2 = false;
                if (FileStore.isDirectory2(dir)) {
                    p2 = FileStore.writeFile(dir + AppState.separator + fileName, topo);
                }
                // The final message names the folder that received the copy and appears only when
                // one of the two writes succeeded.
                if (!p2) {
                    dir = AppState.cookie;
                    p2 = FileStore.writeFile(dir + AppState.separator + fileName, topo);
                }
                cell.container.deleteCell();
                if (p2)
                    MessageDialogs.showMessage("Le fichier a été copié dans le répertoire :\n" + dir);
            }
        }
    }

    /**
     * Turns the table's data rows back into the file format that parseLine reads: "key=date|text"
     * or "key=text", one line per row, each ending "\r\n".
     */
    private static String serializeTranslation(MathElement cell) {
        MathElement arith;
        StringBuffer topo;
        MathElement headmatt;
        String scii, st0, godi;
        topo = new StringBuffer();
        // cdr skips the header row so that it is never written as a key.
        headmatt = ConsList.cdr(cell.getFirst());
        while (headmatt != null) {
            arith = ConsList.car(headmatt);
            scii = MathElement.toVerbatimString(
                MathAtom.childAt(arith, 1)).trim();
            st0 = MathElement.toVerbatimString(
                MathAtom.childAt(arith, 5)).trim();
            godi = MathElement.toDisplayString(MathAtom.childAt(arith, 6));
            // Rows with no key or an empty translated text are omitted, so untranslated keys do
            // not appear in the saved file.
            if (!(scii.equals("") || (godi.equals("")))) {
                topo.append(scii);
                topo.append("=");
                // An empty translated date writes "key=text" with no "|"; on reading back, a date
                // longer than ten characters would not be taken as a date by parseLine.
                if (!st0.equals("")) {
                    topo.append(st0);
                    topo.append("|");
                }
                topo.append(godi);
                topo.append("\r\n");
            }
            headmatt = ConsList.cdr(headmatt);
        }
        return (topo.toString());
    }


    // A line reads "key=text" or "key=date|text"; the key ends at ' ', ':' or '='.
    private static void parseLine(
            EditorCell cell, String topo,
                    MathElement style,
                    MathElement class1,
                    MathElement class2,
                    MathElement[] scii,
                    MathElement[] st0,
                    MathElement[] godi) {
        String mitre, cs;
        char c;
        int p1, p2;
        boolean denute = false;
        // Trimming first means leading blanks do not produce an empty key, and the three output
        // slots are reset so that a line that is skipped leaves them all null.
        topo = topo.trim();
        scii[0] = null;
        st0[0] = null;
        godi[0] = null;
        // p1 is the first "//"; the line counts as a comment only when that comes before the key's
        // delimiter, so "a=b//c" keeps "b//c" as its text.
        p1 = topo.indexOf("//");
        p2 = 0;
        // p2 stops at the first space, ':' or '='; for "ok=Yes" it stops at 2 and the key is "ok".
        while (p2 < topo.length() && !denute) {
            c = topo.charAt(p2);
            denute = c == ' ' || c == ':' || c == '=';
            if (!denute)
                p2++;
        }
        // With no delimiter, or one at position 0, there is no key and the line is ignored.
        if (!denute || p2 == 0)
            return;
        if ((p1 >= 0) && (p1 < p2))
            return;
        cs = topo.substring(0, p2);
        scii[0] = MathElement.parseAsRow(cell, cs,
            true, false, "", class1);
        // Exactly one delimiter character is skipped, so "ok = Yes" keeps " Yes" as its text,
        // leading space included.
        p2 = p2 + 1;
        mitre = topo.substring(p2);
        p2 = mitre.indexOf("|");
        // A "|" at positions 0 to 10 of the remainder splits off a date: "d1|Yes" gives date "d1"
        // and text "Yes". Without it the date slot gets the class2 section passed in by the
        // caller.
        if ((p2 >= 0) && (p2 <= 10)) {
            cs = mitre.substring(0, p2);
            st0[0] = MathElement.parseAsRow(cell, cs,
                true, false, "", class1);
            mitre = mitre.substring(p2 + 1);
        } else
            st0[0] = class2;
        // Text containing "<Eps8" or "<math>" is parsed as a formula with a fallback; anything
        // else is parsed as a paragraph, with no cell given.
        if ((mitre.indexOf("<Eps8") >= 0) || (mitre.indexOf("<math>") >= 0))
            godi[0] = MathElement.parseWithFallback(mitre, true, style);
        else
            godi[0] = MathElement.parseParagraph(null, mitre,
                    true, true, "", style);
        // ensureSection is applied to the text whichever parser produced it.
        godi[0] = LayoutBox.ensureSection(godi[0], style);
    }

    /**
     * Returns the 0-based position of the row whose key, the first leaf of child 1, equals key
     * ignoring case, or -1. A ConsList is searched as the row list itself; any other element is
     * searched through its child list, so a table body can be passed directly.
     */
    private static int indexOfKey(MathElement alist,
                                          String key) {
        MathElement arith;
        MathElement entry;
        int p1 = -1;
        if (alist == null)
            return -1;
        if (alist instanceof ConsList)
            arith = alist;
        else
            arith = alist.getFirst();
        while (arith != null) {
            p1++;
            entry = ConsList.car(arith);
            entry = MathAtom.childAt(entry, 1);
            entry = LayoutBox.firstLeaf(entry);
            // The key's leaf is read as text with toTextOrEmpty, and this comparison ignores case.
            if (key.equalsIgnoreCase(MathElement.toTextOrEmpty(entry, '0', false)))
                return p1;
            arith = ConsList.cdr(arith);
        }
        return -1;
    }

    /**
     * Looks up the row for key and returns its reference text (position 1, column 3) or, for any
     * other position, its translated text (column 6), trimmed. It returns "" when the key is
     * absent; for example, getFieldValue(rows, "lang", 2) gives whatever the user typed as the
     * translated "lang" entry.
     */
    private static String getFieldValue(
            MathElement alist, String key, int position) {
        MathElement matelist;
        String mitre;
        int p0;
        p0 = indexOfKey(alist, key);
        if (p0 == -1)
            return "";
        if (alist instanceof ConsList)
            matelist = alist;
        else
            matelist = alist.getFirst();
        matelist = ConsList.nthElement(matelist, p0);
        // Every value other than 1 selects column 6, so a caller passing 2 and one passing any
        // other number get the same result.
        if (position == 1)
            position = 3;
        else
            position = 6;
        matelist = MathAtom.childAt(matelist, position);
        mitre = FormulaInsertion.toText(matelist, 'V').trim();
        return mitre;
    }

    /**
     * Joins the "Texte", "lang" and "langue" values with " - " separators; missing keys give empty
     * parts, so the result always contains both separators.
     */
    private static String describeRow(
            MathElement alist, int j) {
        String mitre, scii, st0;
        mitre = getFieldValue(alist, "Texte", j);
        scii = getFieldValue(alist, "lang", j);
        st0 = getFieldValue(alist, "langue", j);
        return (mitre + " - " + scii + " - " + st0);
    }

    /**
     * Runs after an edit of the translation table. For each change whose path points into a data
     * row marked "***", it turns the marker into "---" and copies that row's reference date
     * (column 2) into the translated date (column 5). As a result addEmptyMarkers no longer flags
     * the row as missing its date.
     */
    public static void markEmptyTranslations(
        EditorCell cell, MathElement alist) {
        MathElement arith, godi, taille, mitre;
        MathElement table, style0, css, matelist, matn;
        String st0;
        godi = LayoutBox.buildTextNode(cell, "---", true, false,
            "", new ConsList(40, 65));
        // Each change is a list whose first element is the edited value and whose second is its
        // path; when the second is tagRien, the path is taken from a third element that must be a
        // list headed by tagExpression.
        while (alist != null) {
            mitre = ConsList.car(alist);
            alist = ConsList.cdr(alist);
            arith = ConsList.car(mitre);
            taille = ConsList.second(mitre);
            // Changes with no usable path are skipped with continue and the next change is
            // examined.
            if (taille == TagKeys.tagRien) {
                taille = ConsList.third(mitre);
                if ((taille == TagKeys.tagRien) ||
                        (taille instanceof Symbol) ||
                        (ConsList.car(taille) != TagKeys.tagExpression))
                    continue;
                taille = ConsList.cdr(taille);
            }
            // Only paths that kindOf reports as tagContient for the table are handled; edits
            // outside the table are ignored.
            table = CellLookup.findTableIn(arith, TagKeys.tagTableau);
            style0 = CellLookup.kindOf(table, taille);
            if (style0 != TagKeys.tagContient)
                continue;
            css = CellLookup.findCellIn(table, arith);
            // The element of the path at offset ConsList.length(table) is read, and only an
            // IntTerm there is used to pick the edited row.
            matelist = ConsList.car(ConsList.tailAt(taille, ConsList.length(table)));
            if (!(matelist instanceof IntTerm))
                continue;
            matn = MathAtom.findMatchingChild(css, matelist);
            st0 = FormulaInsertion.toText(MathAtom.childAt(
                    matn, 4), 'V').trim();
            // Only the "***" marker is replaced; rows already showing "---" or no marker keep
            // their columns as they are.
            if (st0.equals("***")) {
                matn = matn.getFirst();
                ConsList.setAt(matn, 4, godi);
                // ConsList.third on the row's child list is index 2, the reference date, so the
                // translated date becomes equal to it.
                ConsList.setAt(matn, 5, ConsList.third(matn));
            }
        }
    }

    // CommandProcessor names ("changelangue" steps, edits of the "traduction" page)
    public static boolean load(EditorCell cell, String continuation) {
        // Delegates straight to handleAction and returns its result.
        return handleAction(cell, continuation);
    }

    /**
     * Delegates to markEmptyTranslations with the list of changes.
     */
    public static void recordChange(EditorCell cell, MathElement alist) {
        markEmptyTranslations(cell, alist);
    }
}
