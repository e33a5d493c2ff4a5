/*
 * Shows an input sheet named zonedesaisie and runs a named command when the user confirms or
 * cancels. open stores the selected cell, the selected row and the command names in static fields,
 * and buildDialog then lays out the optional cell and row, an empty framed table, an OK button and
 * an optional cancel button before redisplaying the sheet. onButton later reads the same fields:
 * OK copies the framed table's content into savedTable and runs the target command, while cancel
 * clears savedTable and runs the cancel command. Because all of this state is static, a second
 * call to open replaces the targets of the first.
 */
package app.editor;

import app2.Messages;
import app.format.DelimiterLayout;
import app.format.ConsList;
import app.format.CellLookup;
import app.format.FormulaInsertion;
import app.format.LayoutBox;
import app.format.MathAtom;
import app.format.MathElement;
import app.format.StringUtil;
import app.format.StyleUtil;
import app.format.Symbol;
import app.format.TagKeys;
import app.format.IntTerm;

public class InputZone {

    private static MathElement selectedCell = null;
    private static MathElement selectedRow = null;

    private static String targetName = "";
    private static String targetLabel = "";
    private static String cancelName = "";

    /** Content of the framed table captured on OK; cleared on cancel. */
    public static MathElement savedTable = null;

    /**
     * Must run before onButton, which reads the names stored here; an empty annuler leaves the
     * cancel button out.
     */
    public static void open(EditorCell self, MathElement r, MathElement ro, String name, String label, String annuler) {
        selectedCell = r;
        selectedRow = ro;
        targetName = name;
        targetLabel = label;
        cancelName = annuler;

        buildDialog(self);
    }

    private static void buildDialog(EditorCell self) {
        EditorCell zone = self.container.sheetNamed("zonedesaisie");
        EditorCell.activeContainer.setSheetVisible(zone, true);

        try {
            // Blocks are chained through lastNode in this order: cell, row, framed table, table
            // node, buttons. The cell and the row appear only when they were given.
            MathElement lastNode = LayoutBox.makeSubsection(LayoutBox.wideBox, "");

            if (selectedCell != null) {
                MathElement rs = StyleUtil.largerCentered(selectedCell);
                lastNode = FormulaInsertion.insertNodeAfter(rs, lastNode, LayoutBox.wideBox, false);
            }
            if (selectedRow != null) {
                MathElement rs = StyleUtil.makeBold(selectedRow);
                lastNode = FormulaInsertion.insertNodeAfter(rs, lastNode, LayoutBox.wideBox, true);
            }

            MathElement paragraphe = LayoutBox.makeParagraph(LayoutBox.wideBox, "");
            MathElement section = MathAtom.buildNode(TagKeys.tagSection, LayoutBox.wideBox, new ConsList(paragraphe, paragraphe), "");
            MathElement listeMat = MathAtom.buildNode(TagKeys.tagMatLi, null, new ConsList(section), "");
            // The framed table's type is the literal tableauCadre, which the spanValue step and
            // saveTable later search for; its label string sets the column width to 600.
            MathElement TableauAvancer = MathAtom.buildNode(Symbol.ofLiteral("tableauCadre"), null, new ConsList(listeMat), "%col-width:(600);");

            MathElement labelField = MathAtom.buildNode(
                    TagKeys.tagParagraphe, LayoutBox.wideBox,
                    new ConsList(TableauAvancer, LayoutBox.emptyNode),
                    "");
            lastNode = FormulaInsertion.insertNodeAfter(labelField, lastNode, LayoutBox.wideBox, true);

            lastNode = FormulaInsertion.insertNodeAfter(LayoutBox.tableNode, lastNode, LayoutBox.wideBox, true);

            String libelle = " ok ";
            MathElement rs = DelimiterLayout.wrapText(libelle,
                    new ConsList(TagKeys.tagOk, null, TagKeys.tagBleuBouton),
                    "", 100);
            MathElement contenu = new ConsList(rs, LayoutBox.emptyNode);
            if (!cancelName.equals("")) {
                libelle = " " + Messages.translate("annuler") + " ";
                contenu = ConsList.appendNewList2(contenu,
                        DelimiterLayout.wrapText(libelle,
                                new ConsList(TagKeys.tagAnnuler, null, TagKeys.tagGrisBouton),
                                "", 100),
                        LayoutBox.emptyNode);
            }

            labelField = MathAtom.buildNode(TagKeys.tagParagraphe, LayoutBox.wideBox, contenu, "");
            zone.currentValue = FormulaInsertion.insertNodeAfter(labelField, lastNode, LayoutBox.wideBox, true);

            // spanValue records the framed table's position extended with four spare1 terms and
            // tagDevant, or holds tagRien when the table is not found.
            MathElement trouve = CellLookup.findAncestor(zone.currentValue, Symbol.ofLiteral("tableauCadre"));
            if (trouve == null) {
                zone.spanValue = TagKeys.tagRien;
            } else {
                zone.spanValue = ConsList.concat(trouve, new ConsList(
                        IntTerm.spare1, IntTerm.spare1, IntTerm.spare1, IntTerm.spare1,
                        TagKeys.tagDevant));
            }
            // Selection and handler are reset before the reafficher command redisplays the zone.
            zone.selection = TagKeys.tagRien;
            zone.handler = null;

            CommandProcessor t = new CommandProcessor(zone, "reafficher", "", "", 0, 0);
            t.process();

        } catch (Exception e) {
            e.printStackTrace();
            StringUtil.log("zonedesaisie : " + e.getMessage());
            // Any failure during layout leaves the zone through returnToDocument instead of
            // keeping a partly built sheet on screen.
            CommandProcessor.returnToDocument(zone);
        }
    }

    private static void saveTable(EditorCell self) {
        savedTable = null;
        // savedTable stays null when no tableauCadre is found. Otherwise it is the first child of
        // the first child of the table's parent, that is, the first entry of the first row.
        MathElement trouve = CellLookup.findAncestor(self.currentValue, Symbol.ofLiteral("tableauCadre"));
        if (trouve == null) return;

        MathElement parent = CellLookup.parentOf(trouve, self.currentValue);
        MathElement première_ligne = MathAtom.firstChild(parent);
        MathElement value = MathAtom.firstChild(première_ligne);
        savedTable = value;
    }

    public static void onButton(EditorCell self, MathElement unused, MathElement btn) {
        MathElement car = ConsList.car(btn);
        ConsList.second(btn);

        // Buttons other than OK and cancel are ignored. OK captures the table before the target
        // command runs, so that command can read savedTable.
        if (car == TagKeys.tagOk) {
            saveTable(self);
            CommandProcessor t = new CommandProcessor(self, targetName, targetLabel, "", 0, 0);
            t.process();
        } else if (car == TagKeys.tagAnnuler) {
            savedTable = null;
            CommandProcessor t = new CommandProcessor(self, cancelName, "annuler", "", 0, 0);
            t.process();
        }
    }
}
