package app.editor;

import app.format.Binder;
import app.format.ConsList;
import app.format.LayoutBox;
import app.format.MathAtom;
import app.format.MathElement;
import app.format.NumberFormula;
import app.format.StyleUtil;
import app.format.TagKeys;
import app2.AppState;
import render.ExpressionPainter;

import java.awt.Graphics;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Gère l'impression du document : affiche le panneau Propriétés de la page et répartit le contenu en pages.
 */
public class PrintManager implements Pageable, Printable {


    /**
     * Scale code handed to StyleUtil.scaleBy in showPrintDialog to size the print font; every
     * branch returns the same value.
     */
    private static int pageSizeCode() {

        if (AppState.macOs) {
            return 65;
        }

        if (AppState.macOs) {
            return 65;
        } else {
            return 65;
        }
    }

    public EditorCell document = null;
    /**
     * Liste des pages découpées
     */
    private MathElement pageTree = null;


    /**
     * Vrai tant que rien n'a encore été placé sur la page courante
     */
    private boolean firstPage = true;


    /**
     * Objet PrinterJob associé à la page
     */
    private static PrinterJob printerJob = null;
    /**
     * Format de page finalement choisi par l'utilisateur
     */
    private static PageFormat pageFormat = null;

    /**
     * Marge autour de la zone imprimable
     */
    private static int margin = 2;

    private int pageHeight;
    private int fontSize;

    public PrintManager() {
        super();
        document = EditorCell.activeContainer.firstSheet();
    }


    /**
     * Dessine une page
     */
    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {

        // The increment and the "- 1" below cancel out, so PrinterJob's zero-based index selects
        // the same zero-based entry of pageTree.
        pageIndex++;

        int x = (int) pageFormat.getImageableX();
        int y = (int) pageFormat.getImageableY();
        int w = (int) pageFormat.getImageableWidth();
        int h = (int) pageFormat.getImageableHeight();

        /*
         * Taille de la page moins les deux marges
         */
        ExpressionPainter.drawExpression(graphics, ConsList.nthElement(pageTree, pageIndex - 1), 0, null, x + margin, y + margin, fontSize, w - 2 * margin + x + margin, h - 2 * margin + y + margin);

        // Always reports a page; the Book built in applyPageFormat already limits the count to
        // getNumberOfPages().
        return Printable.PAGE_EXISTS;

    }


    /**
     * Nombre de pages découpées
     */
    @Override
    public int getNumberOfPages() {
        return ConsList.length(pageTree);
    }


    /**
     * Obligatoire pour Pageable ; le format réel est fourni par le Book
     */
    @Override
    public PageFormat getPageFormat(int index) {

        return new PageFormat();
    }


    /**
     * Toutes les pages sont dessinées par cet objet
     */
    @Override
    public Printable getPrintable(int index) {
        return this;
    }



    // ========= Segmentation en pages


    /**
     * Découpe un paragraphe à la hauteur de la page ; renvoie (partie qui tient, reste)
     */
    private MathElement splitBlock(MathElement blk, int margin) {
        // Rows are read in pairs: getRight() holds each row's vertical offset (second int) and
        // getFirst() the row itself, so both lists advance together. firstPage is shared with
        // splitParagraph and reset only by paginate.
        int t;
        int ofs = StyleUtil.scaleByProduct(fontSize, blk.getSizePercent(), 6);
        int nbc = 0;

        t = MathAtom.countChildren(blk);
        MathElement lst0 = blk.getRight();
        MathElement lst = blk.getFirst();
        MathElement aenlever = null;
        MathElement courant = null;
        MathElement reste = null;
        while (lst0 != null) {
            MathElement e0 = ConsList.car(lst0);
            MathElement e = ConsList.car(lst);
            MathElement cour = new ConsList(e);
            // i is the bottom of the row on the page: inherited offset, plus the row's own offset,
            // plus its height; NumberFormula rows also get ofs.
            int i = margin + ConsList.secondInt(e0);
            if (e instanceof NumberFormula) {
                i += ofs;
            }
            i += e.getDescentAt(fontSize);
            // regrouper les lignes qui ne doivent pas être séparées
            int j;
            // nbc is the index of the first row of the current group; each following row that
            // Binder.canMerge with it joins the group, and i keeps the lowest bottom.
            for (j = nbc; (j + 1) < t; ) {
                if (!Binder.canMerge(blk, nbc, j + 1)) {
                    break;
                }
                lst0 = ConsList.cdr(lst0);
                e0 = ConsList.car(lst0);
                lst = ConsList.cdr(lst);
                e = ConsList.car(lst);
                cour = ConsList.appendNewItem(cour, e);
                int u = margin + ConsList.secondInt(e0);
                if (e instanceof NumberFormula) {
                    u += ofs;
                }
                u += e.getDescentAt(fontSize);
                if (u > i) {
                    i = u;
                }
                j++;
            }
            lst0 = ConsList.cdr(lst0);
            lst = ConsList.cdr(lst);
            if (i < pageHeight) {
                courant = ConsList.concat(courant, cour);
                firstPage = false;
                nbc = j + 1;
            } else {
                // When nothing is on the page yet, an oversized group is placed anyway so
                // pagination always advances; otherwise the whole group moves to the remainder.
                if (firstPage) {
                    courant = cour;
                    reste = lst;
                    firstPage = false;
                } else {
                    reste = ConsList.concatCopies(cour, lst);
                }
                // Stops the walk; the rows not yet visited are already in reste.
                lst0 = null;
            }
        }
        // Either half may be null; a non-null half is rebuilt with blk's node type.
        if (courant == null) {
            courant = null;
        } else {
            courant = MathAtom.rebuildNode(blk, courant);
        }
        if (reste == null) {
            reste = null;
        } else {
            reste = MathAtom.rebuildNode(blk, reste);
        }
        return new ConsList(courant, reste);
    }

    /**
     * Découpe une structure à la hauteur de la page ; renvoie (partie qui tient, reste)
     */
    private MathElement splitParagraph(MathElement para, int margin) {
        MathElement lst0 = para.getRight();
        MathElement lst = para.getFirst();
        MathElement courant = null;
        MathElement reste = null;
        while (lst0 != null) {
            MathElement e0 = ConsList.car(lst0);
            lst0 = ConsList.cdr(lst0);
            MathElement e = ConsList.car(lst);

            lst = ConsList.cdr(lst);
            int i0 = ConsList.secondInt(e0);
            // A child that fits whole is kept; the first one that does not is split and ends the
            // walk.
            if (margin + i0 + e.getDescentAt(fontSize) < pageHeight) {
                courant = ConsList.appendNewItem(courant, e);
                firstPage = false;
            } else {
                MathElement dec;
                if (e.getType() == TagKeys.tagParagraphe) {
                    // The split child starts lower by its own offset, so that offset is added to
                    // the inherited margin.
                    dec = splitBlock(e, margin + i0);
                } else {
                    dec = splitParagraph(e, margin + i0);
                }
                MathElement l = ConsList.car(dec);
                if (l != null) {
                    courant = ConsList.appendNewItem(courant, l);
                    firstPage = false;
                }
                // Remainder is the split child's leftover, if any, followed by every later
                // sibling.
                reste = lst;
                l = ConsList.second(dec);
                if (l != null) {
                    reste = ConsList.cons(l, reste);
                }
                lst0 = null;
            }
        }
        if (courant == null) {
            courant = null;
        } else {
            courant = MathAtom.rebuildNode(para, courant);
        }
        if (reste == null) {
            reste = null;
        } else {
            reste = MathAtom.rebuildNode(para, reste);
        }
        return new ConsList(courant, reste);
    }


    /**
     * Renvoie une copie de d où un paragraphe centré portant le numéro de page nb
     * est placé en tête de la première section rencontrée en descendant par les premiers fils.
     * Au premier niveau, renvoie d lui-même si aucun numéro n'est placé.
     */
    private static MathElement buildPageNumberBlock(MathElement d, int nb, int depth) {
        MathElement res, first, arg;

        // Paragraphs and non-LayoutBox nodes cannot hold a page number; null tells the caller to
        // look elsewhere.
        if (!(d instanceof LayoutBox) || d.getType() == TagKeys.tagParagraphe) {
            return null;
        }

        if (d.getType() == TagKeys.tagSection) {
            /*
             * Sauter les paragraphes initiaux de la liste
             */
            first = ConsList.copy(d.getFirst());
            while (AppState.enableZoom && first != null && LayoutBox.isEmptyParagraph(ConsList.car(first))) {
                first = ConsList.cdr(first);
            }
            // Below AppState.penWidth no number is placed here and the search continues in the
            // first child.
            if (nb >= AppState.penWidth) {
                /*
                 * placer le numéro de page centré en tête
                 */
                arg = ConsList.cons(LayoutBox.makeParagraph(d.getBody(), ""), first);
                // Resulting children: the centred number paragraph, an empty paragraph, then the
                // remaining children.
                return MathAtom.rebuildNode(d, ConsList.cons(MathElement.parseParagraph(null, "<Eps8Par-1 style=\"%align:center;\"> \"" + nb + " \" </Eps8Par-1>", false, true, "telQuel", d.getBody()), arg));
            }

        }

        first = buildPageNumberBlock(MathAtom.firstChild(d), nb, depth + 1);
        if (first == null) {
            // Only the top call falls back to d unchanged; deeper calls return null so the parent
            // keeps its own first child.
            return (depth == 1) ? d : null;
        }
        return MathAtom.rebuildNode(d, ConsList.setCar(ConsList.copy(d.getFirst()), first));
    }

    /**
     * Sépare le document en pages ; pageTree reçoit la liste des pages.
     *
     * @param d un fragment de document EpsEditable
     */
    private void paginate(MathElement d) {
        // The first page is numbered AppState.lineWidth, and each later page one more.
        int nb = AppState.lineWidth;

        MathElement cour = buildPageNumberBlock(d, nb, 1);

        nb++;
        pageTree = null;
        while (cour != null) {
            try {

                // Each new page starts empty, which lets splitBlock force at least one group onto
                // it.
                firstPage = true;

        /*
         * Chercher si le paragraphe "cour" déborde le cadre de la page
         */
                MathElement dec = splitParagraph(cour, 0);

                MathElement v = ConsList.car(dec);
                cour = ConsList.second(dec);
                if (cour != null) {
                    cour = buildPageNumberBlock(cour, nb, 1);
                }
                nb++;
                if (v != null) {
                    pageTree = ConsList.appendNewItem(pageTree, v);
                } else {
                    // A page that takes nothing while content remains would loop forever, so
                    // pagination stops here.
                    if (cour != null) {
                        System.out.println("Erreur page vide quand pas fini " + (ConsList.length(pageTree) + 1));
                        cour = null;
                    }
                }
            } catch (Exception e) {
                // On any failure the pages already built are kept and the rest is dropped.
                System.out.println("Erreur pendant decoupage page " + (ConsList.length(pageTree) + 1));
                cour = null;
            }
        }
    }




    /**
     * Applique le format de page : découpe le document en pages et les transmet au PrinterJob.
     */
    public void applyPageFormat(PageFormat pF) {

        // Both margins come off the height: 648 imageable points give pageHeight 644.
        pageHeight = (int) pF.getImageableHeight() - 2 * margin;

        // Layout is redone at the printable width so the line breaks match what paginate measures.
        document.currentValue = LayoutBox.prepareDisplay(document.currentValue, (int) pF.getImageableWidth() - 2 * margin, fontSize);

        paginate(document.currentValue);

        Book book = new Book();
        // The Book carries the chosen format and the page count that bounds the calls to print.
        book.append(this, pF, getNumberOfPages());
        printerJob.setPageable(book);
    }


    /**
     * Compare deux formats de page.
     */
    private boolean sameFormat(PageFormat p1, PageFormat p2) {
        // Exact double comparison of every dimension, orientation and the imageable origin.
        if ((p1.getHeight() == p2.getHeight()) && (p1.getWidth() == p2.getWidth()) && (p1.getOrientation() == p2.getOrientation()) && (p1.getImageableHeight() == p2.getImageableHeight()) && (p1.getImageableWidth() == p2.getImageableWidth()) && (p1.getImageableX() == p2.getImageableX()) && (p1.getImageableY() == p2.getImageableY())) {

            return true;

        } else {
            return false;
        }
    }


    /**
     * Affiche la boîte de dialogue permettant de choisir le format de page et le cas échéant imprime les pages si l'utilisateur le demande.
     */
    public void showPrintDialog() {
        MathElement d;
        // Size and value are changed only for printing and restored after the try block, including
        // after an error.
        int origPoint = document.size;
        d = document.currentValue;
        document.size = StyleUtil.scaleBy(pageSizeCode(), document.size);
        fontSize = document.size;

        AppState.canDrop = true;

        try {


            // printerJob and pageFormat are static, so a format chosen once is offered again next
            // time.
            if (printerJob == null) {
                printerJob = PrinterJob.getPrinterJob();
                pageFormat = printerJob.defaultPage();
            }

            printerJob.setCopies(1);

            pageFormat = printerJob.pageDialog(pageFormat);
            // Pages must be built before printDialog, since the Book is what the job prints.
            applyPageFormat(pageFormat);

            if (printerJob.printDialog()) {
                // The printer may adjust the format; pages are cut again only if any dimension
                // changed.
                PageFormat pF = printerJob.validatePage(pageFormat);
                if (!sameFormat(pF, pageFormat)) {
                    pageFormat = pF;
                    applyPageFormat(pageFormat);
                }
                printerJob.print();
            }
        } catch (Exception PrinterException) {
            JOptionPane.showMessageDialog(new JFrame(), "ERREUR pendant l'impression", "epsilonWriter", JOptionPane.ERROR_MESSAGE);
        }


        AppState.canDrop = false;
        document.size = origPoint;
        document.currentValue = d;

    }


}
