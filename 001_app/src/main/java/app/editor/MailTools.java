/*
 * Builds mailto requests for the desktop mail client and edits a document whose rows are mail
 * addresses, marking sent addresses with a leading star. dispatchAction maps a command argument to
 * one of the row transformations, the sample help document, the address download or the change of
 * script name. The transformations rebuild the value's first child with a new row list and return
 * it wrapped as a one-element list of (value, tagRien, tagRien). Every mailto field passes through
 * encodeMailField before openMailClient turns the string into a URI.
 */
package app.editor;

import app2.Messages;
import app.format.ConsList;
import app.format.FormulaInsertion;
import app.format.LayoutBox;
import app.format.MathAtom;
import app.format.MathElement;
import app.format.TagKeys;
import app.remote.ServerApi;
import java.awt.Desktop;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import rules.MessageDialogs;

/**
 * Opens mail and builds messages addressed to groups from the equation.
 */
public class MailTools {

    /**
     * Name of the server script asked for addresses. The changerfichier40adresses command changes
     * it at run time, and the static field is shared by all callers.
     */
    private static String scriptName = "Get40emailsEtab.php";
    /**
     * Maximum number of addresses put in BCC by one sendBcc call.
     */
    private static int batchSize = 40;

    public static void openMailWithSubject(String subject, String message) {
        openMailClient("?subject=" + encodeMailField(subject) + "&body=" + encodeMailField(message));
    }

    private static String encodeMailField(String text) {
        // URLEncoder uses form encoding, which turns spaces into "+", while mailto needs %20. A
        // literal plus is already encoded as %2B, so this replacement only touches spaces.
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    public static void openMailWithRecipients(String recipients, String subject, String message) {
        openMailClient("?to=" + encodeMailField(recipients) + "&subject=" + encodeMailField(subject)
                + "&body=" + encodeMailField(message));
    }

    /**
     * Returns the replacement value for the equation, or null when the command leaves the equation
     * unchanged or is not recognised.
     */
    public static MathElement dispatchAction(EditorCell cell, String argument, MathElement value) {
        if (argument.equals("envoyerAListeEnBCC") == true) {
            return sendBcc(value);
        } else if (argument.equals("suppr_etoile_debut") == true) {
            return stripStarMarkers(value);
        } else if (argument.equals("suppr_lignes_avec_etoile_debut") == true) {
            return removeStarredLines(value);
        } else if (argument.equals("expliquerenvoyerAListeEnBCC") == true) {
            return buildSampleDocument(cell);
        } else if (argument.equals("obtenir40adresses") == true) {
            return fetchAddresses(cell, value);
        } else if (argument.equals("changerfichier40adresses") == true) {
            String newName = CommandProcessor.askText(cell, "epsilonwriter",
                    "Nom du fichier php fournissant les 40 adresses", scriptName, true, "nom_fichier");
            // An empty answer keeps the current script name.
            if (newName.equals("") == false) {
                scriptName = newName;
            }
        }
        return null;
    }

    /**
     * Rows labelled to, subject or sujet set the mail header, and unlabelled rows are addresses.
     * Each address sent is rewritten with a leading star so a later call skips it. With 45
     * unmarked addresses, the first 40 go into BCC and are starred, and the other 5 are kept
     * unchanged for the next call.
     */
    public static MathElement sendBcc(MathElement value) {
        String to = "";
        String subject = "";
        StringBuffer list = new StringBuffer();
        int count = 0;
        MathElement layout = MathAtom.firstChild(value);
        MathElement rows = layout.getFirst();
        MathElement keptRows = null;
        while (rows != null) {
            MathElement row = ConsList.car(rows);
            // Once the batch is full, every remaining row is kept untouched without being read,
            // header rows included.
            if (count >= batchSize) {
                keptRows = ConsList.appendNewItem(keptRows, row);
                rows = ConsList.cdr(rows);
                continue;
            }
            String text = MathElement.toVerbatimString(row).trim();
            String label = "";
            // Only the first colon splits the row, so "to:a@b" gives label "to" and text "a@b".
            // The text after the colon is not trimmed.
            int colon = text.indexOf(":");
            if (colon < 0) {
                label = "";
            } else {
                label = text.substring(0, colon).trim();
                text = text.substring(colon + 1);
            }
            // Rows whose text is empty, such as a bare "to:", are dropped from the result.
            if (text.equals("") == false) {
                if (text.startsWith("*") == true) {
                    // Already sent: kept as is
                    keptRows = ConsList.appendNewItem(keptRows, row);
                } else if (label.equalsIgnoreCase("to") == true) {
                    to = text;
                    keptRows = ConsList.appendNewItem(keptRows, row);
                } else if ((label.equalsIgnoreCase("subject") == true) ||
                        (label.equalsIgnoreCase("sujet") == true)) {
                    subject = text;
                    keptRows = ConsList.appendNewItem(keptRows, row);
                } else if (colon >= 0) {
                    // On ne garde pas ces lignes
                } else {
                    if (list.length() > 0) {
                        list.append(", ");
                    }
                    list.append(text);
                    // The address row is replaced by a newly parsed row carrying the star.
                    MathElement entry = MathElement.parseParagraph(null, "*" + text, true, false, "", value.getBody());
                    keptRows = ConsList.appendNewItem(keptRows, entry);
                    count++;
                }
            }
            rows = ConsList.cdr(rows);
        }
        // Without any address no mail is opened, but the rows are still rebuilt, which drops
        // labelled rows other than to and subject.
        if (list.length() == 0) {
            MessageDialogs.showMessage("Terminé");
        } else {
            openMailClient("?to=" + encodeMailField(to) + "&bcc=" + encodeMailField(list.toString())
                    + "&subject=" + encodeMailField(subject));
        }
        // Marque les envois
        layout = MathAtom.withChildren(layout, keptRows);
        MathElement row2 = MathAtom.withChildren(value, new ConsList(layout));
        return new ConsList(new ConsList(row2, TagKeys.tagRien, TagKeys.tagRien));
    }

    /**
     * Removes one leading star from each starred row and parses the rest again, so those addresses
     * can be sent once more. Unstarred rows are kept as the same objects.
     */
    public static MathElement stripStarMarkers(MathElement value) {
        MathElement layout = MathAtom.firstChild(value);
        MathElement rows = layout.getFirst();
        MathElement keptRows = null;
        while (rows != null) {
            MathElement row = ConsList.car(rows);
            String text = MathElement.toVerbatimString(row).trim();
            MathElement stripped = row;
            if (text.startsWith("*") == true) {
                String kept = text.substring(1).trim();
                stripped = MathElement.parseParagraph(null, kept, true, false, "", value.getBody());
            }
            keptRows = ConsList.appendNewItem(keptRows, stripped);
            rows = ConsList.cdr(rows);
        }
        layout = MathAtom.withChildren(layout, keptRows);
        MathElement row2 = MathAtom.withChildren(value, new ConsList(layout));
        return new ConsList(new ConsList(row2, TagKeys.tagRien, TagKeys.tagRien));
    }

    /**
     * Drops every row whose trimmed text starts with a star, which are the addresses already sent.
     */
    public static MathElement removeStarredLines(MathElement value) {
        MathElement layout = MathAtom.firstChild(value);
        MathElement rows = layout.getFirst();
        MathElement keptRows = null;
        while (rows != null) {
            MathElement row = ConsList.car(rows);
            String text = MathElement.toVerbatimString(row).trim();
            if (text.startsWith("*") == false) {
                keptRows = ConsList.appendNewItem(keptRows, row);
            }
            rows = ConsList.cdr(rows);
        }
        layout = MathAtom.withChildren(layout, keptRows);
        MathElement row2 = MathAtom.withChildren(value, new ConsList(layout));
        return new ConsList(new ConsList(row2, TagKeys.tagRien, TagKeys.tagRien));
    }

    /**
     * Does nothing when the platform has no desktop or mail support. An invalid URI or a failing
     * mail launch shows the CollerDansMailer message instead.
     */
    public static void openMailClient(String parameters) {
        URI uri = null;
        if (Desktop.isDesktopSupported() == true) {
            if (Desktop.getDesktop().isSupported(Desktop.Action.MAIL) == true) {
                try {
                    // The callers encode each field, so the parameters are used as they are.
                    uri = new URI("mailto:" + parameters);
                    Desktop.getDesktop().mail(uri);
                } catch (Exception e) {
                    MessageDialogs.showMessage(
                            Messages.translate("CollerDansMailer"));
                }
            }
        }
    }

    /**
     * Puts a help document about the row format and the 40-address batches into the container
     * cell, with blank paragraphs inserted between groups of lines. It returns null, so the
     * equation itself is left unchanged.
     */
    private static MathElement buildSampleDocument(EditorCell cell) {
        ConsList numLeft = new ConsList(800, 65);
        MathElement paragraph = LayoutBox.makeParagraph(numLeft, "");
        MathElement section = LayoutBox.makeSubsection(numLeft, "");
        MathElement line = HomeScreen.addLinkWithNote(section, "ENVOYER MESSAGES EN BCC", numLeft, "");
        line = FormulaInsertion.insertNodeAfter(paragraph, line, numLeft, true);
        line = HomeScreen.addLinkWithNote(line, "EXEMPLE DE DOCUMENT", numLeft, "");
        line = HomeScreen.addLinkWithNote(line, "to:contact@mathsite.example   // sa propre adresse en \"to\"", numLeft, "");
        line = HomeScreen.addLinkWithNote(line, "sujet:Algèbre dynamique   // le sujet", numLeft, "");
        line = HomeScreen.addLinkWithNote(line, "adresse1@mail.example   // une adresse pour envoi en BCC", numLeft, "");
        line = HomeScreen.addLinkWithNote(line, "adresse2@mail.example   // une adresse pour envoi en BCC", numLeft, "");
        line = FormulaInsertion.insertNodeAfter(paragraph, line, numLeft, true);
        line = HomeScreen.addLinkWithNote(line, "Quand on dit 'Envoyer à liste en BCC', un message du mailer est construit avec 40 adresses en BCC", numLeft, "");
        line = HomeScreen.addLinkWithNote(line, "Les 40 adresses concernées sont marquées d'une étoile pour le pas être réutilisées", numLeft, "");
        line = FormulaInsertion.insertNodeAfter(paragraph, line, numLeft, true);
        line = HomeScreen.addLinkWithNote(line, "On peut enregistrer le fichier pour continuer plus tard", numLeft, "");
        line = FormulaInsertion.insertNodeAfter(paragraph, line, numLeft, true);
        line = HomeScreen.addLinkWithNote(line, "Quand on dit 'Obtenir 40 adresses,' 40 adresses sont demandées à http://mathsite.example/prog/Get40emails.php et sont ajoutées au document", numLeft, "");
        cell.container.setCellLabel(line, "epsilonwriter");
        return null;
    }

    /**
     * Reads the script's answer line by line, trims each line and skips blank ones. Every address
     * becomes a new paragraph inserted into value, and an empty answer leaves value as it was.
     */
    private static MathElement fetchAddresses(EditorCell cell, MathElement value) {
        String result = ServerApi.fetchUrlText("http://mathsite.example/prog/" + scriptName);
        String remaining = result;
        while (remaining.equals("") == false) {
            String address = "";
            int newLine = remaining.indexOf('\n');
            if (newLine < 0) {
                address = remaining.trim();
                remaining = "";
            } else {
                address = remaining.substring(0, newLine).trim();
                remaining = remaining.substring(newLine + 1);
            }
            if (address.equals("") == false) {
                var row = LayoutBox.parseCellParagraph(cell, address, true, false, "", value.getBody());
                value = FormulaInsertion.insertNodeAfter(row, value, value.getBody(), true);
            }
        }
        return new ConsList(new ConsList(value, TagKeys.tagRien, TagKeys.tagRien));
    }

    // CommandProcessor name ("copiercoller:copierpouremail")
    public static void copyToClipboard(String subject, String message) {
        // The subject and message reach the mail client through a mailto URI rather than a
        // clipboard.
        openMailWithSubject(subject, message);
    }
}
