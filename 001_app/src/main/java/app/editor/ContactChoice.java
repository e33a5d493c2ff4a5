/*
 * Runs a single checkbox selection screen whose state lives in static fields, so a new startChoice
 * replaces whatever the previous screen held and must come before onChoiceClicked. startChoice
 * stores the caller's window, the mode, the titles and the follow-up command names, and turns each
 * offered item into a list headed by a checked or unchecked tag. showChoices then draws a panel
 * from that list. Each click comes back through onChoiceClicked: toggling rewrites the head tag of
 * the item in place and redraws, ok gathers the checked items into selectedEmails and runs the
 * validation command, and cancel clears selectedEmails and runs the cancel command.
 */
package app.editor;

import app2.Messages;
import app.format.ConsList;
import app.format.DelimiterLayout;
import app.format.FormulaInsertion;
import app.format.IntTerm;
import app.format.LayoutBox;
import app.format.MathAtom;
import app.format.MathElement;
import app.format.StringUtil;
import app.format.StyleUtil;
import app.format.Symbol;
import app.format.TagKeys;

public class ContactChoice {
    
    // variables partagees entre les fonctions
    private static EditorCell ownerWindow = null;
    /**
     * Besides allowing only one choice, this value makes unchecked boxes draw as the round shaded
     * mark instead of the square one.
     */
    private static MathElement mode = null; // IntTerm.spare2 : un seul choix possible
    private static MathElement filterData = null;
    private static MathElement secondaryFilter = null;
    private static MathElement choices = null;
    /**
     * Run on ok with validLabel as its second argument; cancelAction is run on cancel with
     * "annuler" in that place.
     */
    private static String validAction = "";
    private static String validLabel = "";
    private static String cancelAction = "";
    /**
     * Set only by the ok and cancel branches: it holds the checked items in display order, or null
     * after a cancel or when nothing is checked.
     */
    public static MathElement selectedEmails = null; // les emails choisis

    // lance le choix de contact
    public static void startChoice (EditorCell window, MathElement newMode, MathElement title, MathElement secTitle, MathElement beginnings, String option, String okOption, String cancelled) {
        // memorise les parametres
        ownerWindow = window;
        mode = newMode;
        filterData = title;
        secondaryFilter = secTitle;
        choices = null;
        validAction = option;
        validLabel = okOption;
        cancelAction = cancelled;
        // alimente la liste choices avec les elements proposes
        MathElement choice, newChoice;
        // Every item ends up as a list whose head is a checkbox tag: a list already starting with
        // one keeps it, another list gets the unchecked tag in front, and a bare item x is first
        // paired with its parsed inline form and then tagged, giving (unchecked x parsed-x).
        while (beginnings != null) {
            choice = ConsList.car (beginnings);
            boolean hasCheckbox = false;
            if (choice instanceof ConsList) {
                MathElement firstCar = ConsList.car (choice);
                hasCheckbox = (firstCar == TagKeys.tagCaseACocher
                    || firstCar == TagKeys.tagCaseCochee);
            } else {
                // un avec nom seulement
                newChoice =  new ConsList (choice, MathElement.parseInline (ownerWindow, MathElement.toVerbatimString (choice)));
                choice = newChoice;
            }
            if (!hasCheckbox) {
                newChoice =  ConsList.cons (TagKeys.tagCaseACocher, choice);
                choice = newChoice;
            }

            choices = ConsList.appendNewItem (choices, choice);
            beginnings = ConsList.cdr (beginnings);
        }
        // affiche le resultat
        showChoices();
    }


    // fonctions internes globales
    private static void showChoices () {
        // The panel is rebuilt from scratch out of the shared list on every call, so a toggle only
        // has to change a head tag and call this again.
        MathElement pointer = choices;
        EditorCell window = EditorCell.activeContainer.sheetNamed ("choix");
        EditorCell.activeContainer.setSheetVisible (window, true);
        try {
            int wid = 800, hei = 65, wid2 = 80;
            MathElement dimensions = new ConsList (wid, hei);
            MathElement dim2 = new ConsList (wid2, hei);
            // le texte expliquant les choix
            MathElement text = LayoutBox.makeSubsection (dimensions, "");
            if (filterData != null)
                // insere le titre
                text = FormulaInsertion.insertNodeAfter (StyleUtil.largerCentered (filterData), text, dimensions, false);
            if (secondaryFilter != null) {
                MathElement newText = FormulaInsertion.insertNodeAfter (StyleUtil.makeBold(secondaryFilter), text, dimensions, true); // pas de lignes
                text = FormulaInsertion.insertNodeAfter (LayoutBox.tableNode, newText, dimensions, true); // pas de lignes
            }
            // le tableau des choix
            int nbRows = 0;
            MathElement table = null;
            while (pointer != null) {
                // remplit une ligne
                MathElement choice = ConsList.car (pointer);
                MathElement checkBox;
                String check;
                if (ConsList.car (choice) == TagKeys.tagCaseCochee) {
                    checkBox = TagKeys.tagCaseCochee; 
                    check = "\u2714"; // coche
                } else {
                    checkBox = TagKeys.tagCaseACocher;
                    if (mode == IntTerm.spare2) 
                        check = "\u274d"; // case ronde ombree
                    else
                        check = "\u2750"; // checkbox rectangulaire
                }
                // le descriptif
                MathElement saved = new ConsList (checkBox, choice, TagKeys.tagBlancBouton, IntTerm.spare1);
                // la case a cocher
                MathElement newRow = new ConsList (LayoutBox.lineBlock (check, saved, "", 120, dim2));
                // After the head tag, only elements of type tagInline become extra cells of the
                // row.
                MathElement pointer2 = ConsList.cdr (choice);
                while (pointer2 != null) {
                    MathElement dup = ConsList.car (pointer2);
                    if (dup.getType () == TagKeys.tagInline) {
                        newRow = ConsList.appendNewItem (newRow, dup);
                    }
                    pointer2 = ConsList.cdr (pointer2);
                }

                // Despite its name, nbRows ends as the largest number of cells in any row, that is
                // the column count.
                nbRows = Math.max (nbRows, ConsList.length (newRow));
                // Rows are pushed to the front here, so the list is reversed once after the loop
                // to restore the order of the choices.
                table = ConsList.cons (MathAtom.buildNode (TagKeys.tagMatLi, null, newRow, ""), table);
                pointer = ConsList.cdr (pointer);
            }
            // largeur colonne
            int colWid = nbRows > 0 ? wid / nbRows : wid;
            // largeurs des colonnes
            StringBuffer properties = new StringBuffer ("%col-width:(5");
            // The first column is always 5 wide; with 3 columns the property reads "(5 266 266);",
            // while with fewer than 3 a single width of 700 follows, as in "(5 700);".
            if (nbRows >= 3) {
                for (int i = 1; i < nbRows; i++)
                    properties.append (" " + colWid);
            } else {
                properties.append (" " + (wid * 7 / 8));
            }
            properties.append (");");
            
            // met le tableau dans un paragraphe
            table = MathAtom.buildNode (Symbol.ofLiteral ("tableau0"), null, ConsList.reverseInPlace (table), properties.toString());
            table = StyleUtil.applyFlagsFrom (table, null, 0, 0, 0x55);
            table = MathAtom.buildNode (TagKeys.tagParagraphe, dimensions, new ConsList (table, LayoutBox.emptyNode), "");
            // ajoute au texte
            text = FormulaInsertion.insertNodeAfter (table, text, dimensions, true); // pas de lignes
            // ajoute la fin
            MathElement textLigne = LayoutBox.makeParagraph (dimensions, "");
            text = FormulaInsertion.insertNodeAfter (textLigne, text, dimensions, true); // pas de lignes
            MathElement parCorps = new ConsList (
                DelimiterLayout.wrapText (" ok ", new ConsList (TagKeys.tagOk, null, TagKeys.tagBleuBouton), "", 100),
                LayoutBox.emptyNode);
            // The ok button is always added; the cancel button only when a cancel command was
            // given.
            if (!cancelAction.equals ("")) {
                // ajoute "annuler" apres ok
                parCorps = ConsList.appendNewList2 (parCorps,
                        DelimiterLayout.wrapText (" " + Messages.translate("annuler") + " ", new ConsList (TagKeys.tagAnnuler, null, TagKeys.tagGrisBouton), "", 100), LayoutBox.emptyNode);
            } 
            MathElement bottomLigne = MathAtom.buildNode (TagKeys.tagParagraphe, dimensions, parCorps, "");
            // ajoute au texte
            text = FormulaInsertion.insertNodeAfter (bottomLigne, text, dimensions, true); // pas de lignes
            // affiche le tout
            window.currentValue = text;
            window.handler = null;
            new CommandProcessor (window, "afficherPanneau", "", "", 0, 0).process();
            return;
        } catch (Exception e) {
        	// On failure the error is logged and the sheet is shown as it is, without the new
        	// content.
        	e.printStackTrace();
            StringUtil.logError ("reAfficherChoix : " + e.getMessage());
        }
        CommandProcessor.showPanel (window);
    }

    // memorise les emails coches
    private static void collectSelected() {
        // Each checked item contributes its second element, which is the address for items built
        // by startChoice; the result is null when none is checked.
        MathElement newChoice;
        MathElement pointer = choices;
        selectedEmails = null;
        while (pointer != null) {
            newChoice = ConsList.car (pointer);
            if (ConsList.car(newChoice) == TagKeys.tagCaseCochee) {
                selectedEmails = ConsList.appendNewItem (selectedEmails, ConsList.second (newChoice));
            }
            pointer = ConsList.cdr (pointer);
        }
    }
    
    // decoche tous les emails
    private static void uncheckAll() {
        // Heads are overwritten in place, so the items inside choices are changed rather than
        // copied.
        MathElement choice;
        MathElement pointer = choices;
        while (pointer != null) {
            choice = ConsList.car (pointer);
            ConsList.setCar(choice, TagKeys.tagCaseACocher);
            pointer = ConsList.cdr (pointer);
        }
    }
    
    // interaction avec l'utilisateur
    // gere les changements de coche et le clic sur ok ou annuler
    public static void onChoiceClicked (EditorCell window, MathElement choice, MathElement row) {
        MathElement token = ConsList.car (row);
        MathElement element = ConsList.second (row);
        if (token == TagKeys.tagCaseACocher
                || token == TagKeys.tagCaseCochee) {
            // In single-choice mode every box is cleared before the new one is checked, while
            // unchecking stays possible, so zero or one item ends checked.
            if (token == TagKeys.tagCaseACocher) {
                if (mode == IntTerm.spare2) {
                    // un seul choix possible
                    uncheckAll();
                }
                token = TagKeys.tagCaseCochee;
            } else {
                token = TagKeys.tagCaseACocher;
            }
            ConsList.setCar (element, token);
            showChoices();
        } else if (token == TagKeys.tagOk) {
            // collecte les contacts coches
            collectSelected();
            // relance la procedure appelante
            new CommandProcessor (ownerWindow, validAction, validLabel, "", 0, 0).process();
        } else if (token == TagKeys.tagAnnuler) {
            // Cleared before running the cancel command so the caller sees no selection.
            selectedEmails = null;
            new CommandProcessor (ownerWindow, cancelAction, "annuler", "", 0, 0).process();
        }
    }

}
