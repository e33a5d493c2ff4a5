package app.format;

import app2.AppState;
import app2.Messages;
import javax.swing.JOptionPane;

/**
 * Base class for the various expression types handled by the editor.
 *
 * <p>An expression is a tree-like cons structure whose concrete forms
 * are produced by subclasses. This class provides the default field
 * accessors that only become meaningful on certain subclasses, the
 * root entry points for parsing documents and formulas, and the
 * stateless serialization helpers shared by every subclass.
 */
public abstract class MathElement {

    /* Shared expressions, null until assigned. */
    public static MathElement spare1;
    public static MathElement spare2;
    public static MathElement spare3;
    public static MathElement spare4;
    public static MathElement spare5;
    public static MathElement spare6;
    public static MathElement spare7;
    public static MathElement spare8;
    public static MathElement spare9;
    public static MathElement spare10;
    public static MathElement spare11;
    public static MathElement spare12;
    public static MathElement spare13;
    public static MathElement spare14;
    public static MathElement spare15;
    public static MathElement spare16;
    public static MathElement spare17;
    public static MathElement spare18;
    public static MathElement spare19;

    public static String headerPrefix = "<?epsilon";

    /**
     * Returns the plain text form of this expression.
     *
     * @return
     * a string representation suitable for insertion into text
     */
    @Override
    public String toString() {
        return toText (this, '0', false);
    }

    /**
     * Computes whether two expressions are equal by their text form.
     *
     * @param a0first
     * the first expression
     * @param a1second
     * the second expression
     * @return
     * true if both arguments are null, or both are non-null and have the same text
     */
    public static boolean areEqual (MathElement a0first, MathElement a1second) {
        if (a0first == null && a1second == null)
            return true;
        if (a0first == null || a1second == null)
            return false;

        return a0first.sameTextAs (a1second);
    }

    /**
     * Computes whether this expression has the same text as another.
     *
     * @param a0otherExpr
     * the expression to compare to
     * @return
     * true if the two have the same text, ignoring case
     */
    public boolean sameTextAs (MathElement a0otherExpr) {
        if (toText (this, '0', false).toLowerCase ().compareTo
            (toText (a0otherExpr, '0', false).toLowerCase ()) == 0)
            return true;
        else
            return false;
    }

    /**
     * Computes whether one expression sorts strictly before another.
     *
     * @param a0first
     * the first expression
     * @param a1second
     * the second expression
     * @return
     * true if {@code a0first} sorts before {@code a1second}
     */
    public static boolean isBeforeNullable (MathElement a0first, MathElement a1second) {
        if (a0first == null && a1second == null)
            return false;
        if (a0first == null)
            return true;
        if (a1second == null)
            return false;

        return a0first.isBefore (a1second);
    }

    /**
     * Computes whether this expression sorts strictly before another.
     *
     * @param a0otherExpr
     * the expression to compare to
     * @return
     * true if this text sorts before the other's, ignoring case
     */
    public boolean isBefore (MathElement a0otherExpr) {
        if (toText (this, '0', false).toLowerCase ().compareTo
            (toText (a0otherExpr, '0', false).toLowerCase ()) < 0)
            return true;
        else
            return false;
    }

    /**
     * Converts an expression into its text form.
     *
     * @param a0exp
     * the expression to convert (may be null)
     * @param a1mode
     * the target format code
     * @param a2forFile
     * whether the text is meant for a file
     * @return
     * a string representation of the expression
     */
    public static String toText (MathElement a0exp, char a1mode, boolean a2forFile) {
        if (a0exp == null)
            return "()";
        else
            return toBuffer (a0exp, a1mode, a2forFile).toString ();
    }

    /**
     * Converts an expression to text, treating null as an empty string.
     *
     * @param a0exp
     * the expression to convert
     * @param a1mode
     * the target format code
     * @param a2forFile
     * whether the text is meant for a file
     * @return
     * a string representation of the expression, or the empty string
     * when the input is null
     */
    public static String toTextOrEmpty (MathElement a0exp, char a1mode, boolean a2forFile) {
        if (a0exp == null)
            return "";
        else
            return toText (a0exp, a1mode, a2forFile);
    }

    public static String toPlainString (MathElement a0exp) {
        if (a0exp == null)
            return "()";

        final StringBuffer a0sb;

        a0sb = toBuffer (a0exp, '0', false);

        return a0sb.toString ();
    }

    public static String toInnerString (MathElement a0exp) {
        String a0s1;

        a0s1 = toPlainString (a0exp);

        if (a0s1.equals (""))
            return a0s1;

        if (a0s1.charAt (0) != '(' || a0s1.charAt (a0s1.length () - 1) != ')')
            return a0s1;

        return a0s1.substring (1, a0s1.length () - 1);
    }

    public static String toVerbatimString (MathElement a0exp) {
        if (a0exp == null)
            return "";

        final StringBuffer a1sb;

        a1sb = toBuffer (a0exp, 'V', false);

        return a1sb.toString ();
    }

    public static void encryptFrom (char a0chiffre, StringBuffer a1strBuff, int a2indexDebut) {
        if (a0chiffre != '2')
            return;

        final String a3charles;

        a3charles = AppState.buildInterleaved ();

        final int a4charlesLg = a3charles.length (),
                a5alloLg = a1strBuff.length ();

        char a6carPos,
                a7carCle;
        int a8charlesIndex;

        a8charlesIndex = 0;

        for (int a9 = a2indexDebut ; a9 < a5alloLg ; a9++) {
            a6carPos = a1strBuff.charAt (a9);
            /*-------------------------------------------• encrypter que les caractères sensés*/
            if (a6carPos < '\u0020' || a6carPos >= 0x80)
                continue;
            /*-------------------------------------------•*/
            a7carCle =  a3charles.charAt (a8charlesIndex);

            if (++a8charlesIndex == a4charlesLg)
                a8charlesIndex = 0;

            a6carPos += a7carCle;
            /*------------------------------------------------•overflow*/
            if (a6carPos >= 0x80)
                a6carPos -= 0x60;
            /*------------------------------------------------•*/
            a1strBuff.setCharAt (a9, a6carPos);
        }
    }

    public static void decryptRange (char a0chiffre, StringBuffer a1strBuff, int a2indexDebut, int a3indexFin) {
        final String a4charles;

        a4charles = AppState.buildInterleaved ();

        final int a5charlesLg = a4charles.length ();

        char a6carPos,
                a7carCle;
        int a8charlesIndex;
        int a10diff;

        a8charlesIndex = 0;

        for (int a9 = a2indexDebut ; a9 < a3indexFin ; a9++) {
            a6carPos = a1strBuff.charAt (a9);
            /*-------------------------------------------•nettoyer le texte*/
            if (a6carPos < '\u0020')
                a1strBuff.setCharAt (a9, ' ');
            /*-------------------------------------------•*/
            else if (a0chiffre == '2' && a6carPos < 0x80) {
                a7carCle =  a4charles.charAt (a8charlesIndex);

                if (++a8charlesIndex == a5charlesLg)
                    a8charlesIndex = 0;

                a10diff = a6carPos - a7carCle;
                /*--------------------------------------------•underflow*/
                if (a10diff < '\u0020')
                    a10diff += 0x60;
                /*--------------------------------------------•*/
                a1strBuff.setCharAt (a9, (char) a10diff);
            }
        }
    }

    /**
     * Encrypts a text and returns the scrambled, version-tagged representation.
     *
     * @param a0txt
     * the text to encrypt
     * @return
     * the version-1 scrambled representation of the text
     */
    public static String encryptText (String a0txt) {
        final StringBuffer a2t2b;

        a2t2b = new StringBuffer (a0txt);

        encryptFrom ('2', a2t2b, 0);

        a2t2b.insert (0, computeChecksum (a2t2b));

        a2t2b.insert (0, '1');

        return a2t2b.toString ();
    }

    /**
     * Decrypts a previously scrambled text.
     *
     * @param a0prog
     * the scrambled text, beginning with the version-1 header
     * @return
     * the original text when decryption and checksum verification succeed,
     * or the empty string on a wrong version, truncated text, or bad checksum
     */
    public static String decryptText (String a0prog) {
        if (a0prog.length () < 3 || a0prog.charAt (0) != '1')
            return "";

        final char a1c;
        final StringBuffer a2b;

        a1c = a0prog.charAt (1);

        if (a1c < 'a' || a1c > 'z')
            return "";

        a2b = new StringBuffer (a0prog.substring (2));

        if (a1c != computeChecksum (a2b))
            return "";

        decryptRange ('2', a2b, 0, a2b.length ());

        return a2b.toString ();
    }

    public static String encodeHexLetters (String a0s1) {
        final StringBuffer a2sb;
        char a3ch;
        final int a4a;

        a2sb = new StringBuffer ();

        a4a = (int) 'a';

        for (int a1i = 0 ; a1i < a0s1.length () ; a1i++) {
            a3ch = a0s1.charAt (a1i);

            if (a3ch > 127)
                a2sb.append ((char) a3ch);
            else {
                a2sb.append ((char) (a3ch / 16 + a4a));
                a2sb.append ((char) (a3ch % 16 + a4a));
            }
        }
        return a2sb.toString ();
    }

    public static String decodeHexLetters (String a0s1) {
        final StringBuffer a2sb;
        char a3ch;
        final int a4a;
        int a5first,
                a6second;
        final char a7vaut0;

        a2sb = new StringBuffer ();

        a4a = (int) 'a';

        a7vaut0 = '\u0000';

        /*------------------------------------------------------•parcourir le alphanumérique*/
        boolean a8erreur;
        int a9i;

        a8erreur = false;

        a9i = 0;
        while (a9i < a0s1.length () && !a8erreur) {
            /*-----------------------------------------------------------•copier les chars*/
            a3ch = a0s1.charAt (a9i++);

            if (a3ch > 127)
                a2sb.append ((char) a3ch);
            /*-----------------------------------------------------------•décoder les valeurs*/
            else {
                if (a9i >= a0s1.length ()) {
                    a8erreur = true;
                    break;
                }
                /*------------------------------------------------------•valeur hors de la plage*/
                a5first = a3ch - a4a;

                if (a5first < 0 || a5first > 15)
                    a8erreur = true;

                a3ch = a0s1.charAt (a9i++);

                /*------------------------------------------------------•valeur hors de la plage*/
                a6second = a3ch - a4a;

                if (a6second < 0 || a6second > 15)
                    a8erreur = true;

                if (!a8erreur)
                    a3ch = (char) (a5first * 16 + a6second);
                else
                    a3ch = a7vaut0;

                a2sb.append ((char) a3ch);
            }
        }
        if (a8erreur)
            return "";
        else
            return a2sb.toString ();
    }

    // --------------------------------------------------------------------------------------------------------------- +

    /**
     *
     * Change une lettre (base) de déplacement (delta) avec un bonne gestion des bornes (rigeur math modulo)
     *
     * @param a0c
     *          la lettre à changer
     * @param a1prod
     *          le déplacement
     * @param a2base
     *          la première lettre de l'alphabet
     * @param a3alphaLg
     *          la longueur de l'alphabet
     * @return char
     *              la nouvelle lettre
     *
     */
    private static char rotateChar (char a0c, int a1prod, char a2base, int a3alphaLg) {
        final char a4cLast;

        a4cLast = (char) (a2base + a3alphaLg - 1);

        a0c += a1prod;

        if (a0c > a4cLast)
            a0c -= a3alphaLg;

        if (a0c < a2base)
            a0c += a3alphaLg;

        return a0c;
    }

    // --------------------------------------------------------------------------------------------------------------- +

    /**
     *
     * Décale les lettres de l'alphabet du clair selon une distribution donnée
     *
     * @param a1sb
     *          le texte origine qui sera modifié
     * @param a2seq
     *          le sens du déplacement (1 pour chiffrer, -1 pour déchiffrer)
     */
    private static void shiftAlphabet (StringBuffer a1sb, int a2seq) {
        final int a4sbLg;

        int a5prod;

        char a6c;

        final String a10digits;

        int a11digitIndex;

        a10digits = "314159";

        final int a12digitsLg;

        a12digitsLg = a10digits.length ();

        a11digitIndex = 0;

        a4sbLg = a1sb.length ();

        for (int a3a = 0 ; a3a < a4sbLg ; a3a++) {
            a6c = a1sb.charAt (a3a);

            a5prod = a2seq * ((int)a10digits.charAt (a11digitIndex) - '0');

            if (++a11digitIndex == a12digitsLg)
                a11digitIndex = 0;

            if (a6c >= 'a' && a6c <= 'z')
                a6c = rotateChar (a6c, a5prod, 'a', 26);
            else if (a6c >= 'A' && a6c <= 'Z')
                a6c = rotateChar (a6c, a5prod, 'A', 26);
            else if (a6c >= '0' && a6c <= '9')
                a6c = rotateChar (a6c, a5prod, '0', 10);
            else
                ; // caractère non supporté, ne rien faire

            a1sb.setCharAt (a3a, a6c);

        }
    }

    /**
     *
     * Calcul d'un total, servant de checksum qui sera ajouté au alphanumérique
     *
     * @param a0sb
     *          le texte dont l'on fait le total
     *
     * @return char
     *              checksum alphanumérique
     */
    private static char computeChecksum (StringBuffer a0sb) {
        int a2textPos;
        final int a3textLg;

        a2textPos = 0;
        a3textLg = a0sb.length ();

        for (int a1i = 0 ; a1i < a3textLg ; a1i++)
            a2textPos += a0sb.charAt (a1i);

        return (char) ('a' + (a2textPos % 26));
    }

    /**
     *
     * Change les lettres du texte selon une clef (ramené à une certaine distribution)
     *
     * @param a0clair
     *          le texte origine
     *
     * @return String
     *              le texte chiffré
     */
    public static String scrambleText (String a0clair) {
        final StringBuffer a1sb;

        a1sb = new StringBuffer (a0clair);

        shiftAlphabet (a1sb, 1);

        a1sb.insert (0, computeChecksum (a1sb));

        a1sb.insert (0, '1');

        return a1sb.toString ();
    }

    /**
     *
     * Vérifie le checksum du chiffré, puis le déchiffre selon une clef
     *
     * @param a0chiffre
     *          le alphanumérique à déchiffrer
     *
     * @return String
     *              le texte en clair, sinon une chaîne vide
     */
    public static String unscrambleText (String a0chiffre) {
        final StringBuffer a1sb;

        if (a0chiffre.length () < 3 || a0chiffre.charAt (0) != '1')
            return "";

        final char a2c;

        a2c = a0chiffre.charAt (1);

        if (a2c < 'a' || a2c > 'z')
            return "";

        a1sb = new StringBuffer (a0chiffre.substring (2));

        if (a2c != computeChecksum (a1sb))
            return "";

        shiftAlphabet (a1sb, -1);

        return a1sb.toString ();
    }

    private static boolean checkTooLarge (BoardView ed, StringBuffer strBuff, boolean isLive) {
        if (isLive && strBuff.length () > AppState.maxRows) {
            strBuff.setLength (0); // vider strBuff
            JOptionPane.showMessageDialog (null, Messages.translate ("trop_gros"),
                            Messages.translate ("avertissement"), JOptionPane.WARNING_MESSAGE);
            return true;
        }
        return false;
    }

    public static String toXmlDocument (BoardView ed, 
                                        char a0chiffre, 
                                        boolean a2doitAfficherLiveEtCompagnie, 
                                        int a3rev, 
                                        String a4s4, /* write test pass */
                                        MathElement a5expDocument, 
                                        char a6mathEnTexte, 
                                        boolean a7reeldansFichier, 
                                        boolean a8paragrapheLiveDansFichier, 
                                        boolean wrapSection) {

        final StringBuffer a10strBuff;

        if (!a4s4.equals ("write") &&
            a5expDocument.getType () != TagKeys.tagDocument &&
            a5expDocument.getType () != TagKeys.tagCorps)
        {
            MathElement seul;

            if (a5expDocument instanceof LayoutBox)
                seul = a5expDocument.getBody ();
            else
                seul = new ConsList (600, 65);

            a5expDocument = LayoutBox.wrapSection (a5expDocument, seul, false);
        }

        a10strBuff = new StringBuffer ();

        int a9indexSectionChiffree;

        a9indexSectionChiffree = 0;

		/* hors d'une simple écriture, le chiffrement '1' devient '2' */
		if (a0chiffre == '1' && !a4s4.equals ("write"))
			a0chiffre = '2';

        /*------------------------------------------------------•écrire en clair ?*/
        final boolean a11estClair;

        a11estClair = !a2doitAfficherLiveEtCompagnie || ed.liveCount () <= 0;

        if (a0chiffre != '-') {

            a10strBuff.append (headerPrefix);

			a10strBuff.append (" encrypt=");
			a10strBuff.append (a0chiffre);

            if (!a11estClair) {

				a10strBuff.append (" Live=");
				a10strBuff.append (ed.liveCount ());

				a10strBuff.append (" WebSiteLive=\"");
				a10strBuff.append (AppState.programsUrl);

				a10strBuff.append ("\" DirectoryLive=\"");
				a10strBuff.append (ed.directoryLive ());

				a10strBuff.append ("\" FileLive=\"");
				a10strBuff.append (ed.fileLive ());

				a10strBuff.append ("\" WriterLive=\"");
				a10strBuff.append (ed.writerLive ());

				a10strBuff.append ("\" Date=\"d#d_d%d*d&\" InactivityMax=");
				a10strBuff.append (ed.inactivityMax ());

				a10strBuff.append (" Title=\"");
				a10strBuff.append (ed.title ());
				a10strBuff.append ("\"");
            }

            a10strBuff.append (" ?>\r\n");

            a9indexSectionChiffree = a10strBuff.length ();
        }

        final StringBuffer a15strGen;

        a15strGen = new StringBuffer ();

        a15strGen.append (toBuffer (a5expDocument, a6mathEnTexte, a7reeldansFichier));

        if (a15strGen.indexOf ("<Eps8") < 0 && a15strGen.indexOf ("<math>") < 0) {
            a15strGen.insert (0, "<Eps8Par-1> \"");
            a15strGen.append ("\" </Eps8Par-1>");
        }
        if (a15strGen.indexOf ("<Eps8Par-1>") == 0 && wrapSection) {
            a15strGen.insert (0, "<Eps8Sec-1> ");
            a15strGen.append (" </Eps8Sec-1>");
        }
        a10strBuff.append (a15strGen);

        /*----------------------------------------------------------•indexOf de la balise EPS8*/
        String a16s;
        int a17pos;

        a16s = toTextOrEmpty (combineNodes (TagKeys.tagDocument, TagKeys.tagBaliseEPS8), a6mathEnTexte, false);

        a17pos = a10strBuff.indexOf (a16s);

        if (a17pos < 0) {
            a16s = toTextOrEmpty (combineNodes (TagKeys.tagCorps, TagKeys.tagBaliseEPS8), a6mathEnTexte, false);

            a17pos = a10strBuff.indexOf (a16s);
        }

        if (a17pos >= 0) {
            final int a18posSuite;
            final String a19corrPass;

            a18posSuite = a17pos + a16s.length ();

            a19corrPass = ed.getController ().getScoreText ();

            if (!a19corrPass.equals ("") && (a4s4.equals ("test") || a4s4.equals ("endTest") || a4s4.equals ("result"))) {
                a10strBuff.insert (a18posSuite, a19corrPass);
                a10strBuff.insert (a18posSuite, " corr_pass=");
            }
            /*------------------------------------------------------•*/
            a10strBuff.insert (a18posSuite, "\"" + ed.selectionRange () + "\"");
            a10strBuff.insert (a18posSuite, " selection=");
            /*------------------------------------------------------•*/
            a10strBuff.insert (a18posSuite, "\"" + ed.cursorPosition () + "\"");
            a10strBuff.insert (a18posSuite, " curseur=");
            a10strBuff.insert (a18posSuite, a4s4);
			a10strBuff.insert (a18posSuite, " mode=");
			a10strBuff.insert (a18posSuite, a3rev);
			a10strBuff.insert (a18posSuite, " version=");
        }

		encryptFrom (a0chiffre, a10strBuff, a9indexSectionChiffree);
        /*------------------------------------------------------•image*/
        MathElement a20images;

        if (!AppState.snapToGrid || !a11estClair) {
            if (checkTooLarge (ed, a10strBuff, a8paragrapheLiveDansFichier)) // contrôle fichier trop gros
                return "";
            else
                return a10strBuff.toString ();
        }

        a20images = combineNodes (a5expDocument, TagKeys.tagImage);

        while (a20images != null) {
            if (checkTooLarge (ed, a10strBuff, a8paragrapheLiveDansFichier)) // contrôle fichier trop gros
                return "";

            StringBuffer a21strGen;

            a21strGen = new StringBuffer ();

            appendSection (a21strGen, (ConsList.car (a20images)));

            a20images = ConsList.cdr (a20images);

            a10strBuff.append (a21strGen);
        }

        if (checkTooLarge (ed, a10strBuff, a8paragrapheLiveDansFichier)) // contrôle fichier trop gros
            return "";
        
        return a10strBuff.toString ();
    }

    private static void appendSection (StringBuffer a0strBuff, MathElement a1expImage) {
        if (ImageNode.isMissing (a1expImage))
            return;

        final String strTitre;
        final String cCR;

        strTitre = ImageNode.getDisplayName (a1expImage); /* the name {image name} gives in the text */
        cCR = "\r\n";

        a0strBuff.append (ImageNode.imageStartMarker);
        a0strBuff.append (strTitre);
        a0strBuff.append (cCR);

        a0strBuff.append (ImageNode.getValue (a1expImage, cCR));
        a0strBuff.append (cCR);

        a0strBuff.append (ImageNode.imageEndMarker);
        a0strBuff.append (strTitre);
        a0strBuff.append (cCR);
    }

    public static String toCleanString (MathElement a0atom) {
        final StringBuffer a1sb;

        a1sb = toBuffer (a0atom, 'F', true);

        for (int a2i = 0 ; a2i < a1sb.length () ; a2i++)
            if (a1sb.charAt (a2i) < ' ')
                a1sb.setCharAt (a2i, ' ');

        return a1sb.toString ();
    }

    public static String toDisplayString (MathElement a0atom) {
        MathElement a1header;
        final StringBuffer a2sb;

        if (a0atom instanceof NumberFormula)
            return toCleanString (a0atom).trim ();
        else if (!(a0atom instanceof LayoutBox))
            return toCleanString (a0atom);

        if (a0atom.getType () == TagKeys.tagParagraphe) {
            a1header = a0atom.getFirst ();
        } else
            /* un seul enfant est affiché seul */
            return (MathAtom.countChildren (a0atom) == 1 ? toDisplayString (MathAtom.firstChild (a0atom)) : toCleanString (a0atom));

        boolean a3toujoursBlanc;

        a2sb = new StringBuffer ();

        a3toujoursBlanc = true;
        while (a1header != null && a3toujoursBlanc) {
            final MathElement a4atom2;

            a4atom2 = ConsList.car (a1header);

            if (a4atom2 instanceof WordTerm && a4atom2.getLabel ().equals ("")) /* seulement des mots sans label */
                appendTo (a4atom2, null, TagKeys.tagRien, "", '0', true, a2sb);
            else
                a3toujoursBlanc = false;

            a1header = ConsList.cdr (a1header);
        }
        if (a3toujoursBlanc) { /* afficher ces mots comme du texte */
            for (int a5pos = 0 ; a5pos < a2sb.length () ; a5pos++)
                if (a2sb.charAt (a5pos) < ' ')
                    a2sb.setCharAt (a5pos, ' ');

            return escapeBuffer (a2sb, true).toString ();
        }
        else
            return toCleanString (a0atom);
    }

    public static StringBuffer toBuffer (MathElement a0atom, char a1mathEnTexte, boolean a2reelleDansFichier) {
        final StringBuffer a3sb;

        a3sb = new StringBuffer ();

        if (a0atom == null)
            return a3sb;

        appendTo (a0atom, null, TagKeys.tagRien, "", a1mathEnTexte, a2reelleDansFichier, a3sb);

        if (a1mathEnTexte != 'F')
            return a3sb;

        return escapeBuffer (a3sb, false);
    }

    public static StringBuffer escapeBuffer (StringBuffer a0buff, boolean a1horsEpsilonKey) {
        // escaper les caractères spéciaux
        final StringBuffer a2sb;
        final int a3atomLg;

        a2sb = new StringBuffer ();

        a3atomLg = a0buff.length ();

        for (int a4a = 0 ; a4a < a3atomLg ; a4a++) {
            final char a5car;

            a5car = a0buff.charAt (a4a);

            if (a5car == '\\' || a5car == '~' || a5car >= 0x80 && !a1horsEpsilonKey || a5car == '\'' && !a1horsEpsilonKey) {
                a2sb.append ("~");

                final String a6s;

                a6s = Integer.toHexString (a5car);

                for (int a7i = a6s.length () ; a7i < 4 ; a7i++)
                    a2sb.append ('0');

                a2sb.append (a6s);
            } else
                a2sb.append (a5car);
        }
        return a2sb;
    }

    public static void appendTo (MathElement a0atom /*possiblement null*/,
            MathElement a1previous,
            MathElement a2precedent,
            String a3labelTransform,
            char a4mathEnTexte,
            boolean a5reelleDansFichier,
            StringBuffer a6sb)
    {
        if (a0atom == null) {
            a6sb.append ("()");
            return;
        }
        /* information expMathEtInfo */
        final boolean a7debogEtInfo;

        a7debogEtInfo = a4mathEnTexte == 'F' && a0atom.getBody () != null && combineNodes (a0atom.getType (), TagKeys.tagExpMathEtInfo) != null;

        /* le texte en mode verbatim est rendu directement */
        if (a4mathEnTexte == 'V' && a0atom instanceof NumberFormula) {
            a6sb.append (FormulaInsertion.textOfTarget (a0atom, 'V'));
            return;
        }
        /* entourer de balises <math> ? */
        boolean a8afficherBalisesMath;

        a8afficherBalisesMath = (a1previous instanceof LayoutBox || a1previous == null);

        if (a8afficherBalisesMath && ((a4mathEnTexte == 'X' && MathMlHtmlExporter.classifyNode (a0atom) == TagKeys.tagMathML)
                || ((a4mathEnTexte == 'M' || a4mathEnTexte == 'F') && a0atom instanceof NumberFormula)))
            a8afficherBalisesMath = true;
        else
            a8afficherBalisesMath = false;

        boolean a9labelOuvert;

        a9labelOuvert = false;

        /* is in math only */
        if (a4mathEnTexte != 'U' && a4mathEnTexte != 'V' && a8afficherBalisesMath) {
            if (a4mathEnTexte == 'X') {
                a6sb.append (" <math xmlns=\"http://www.w3.org/1998/Math/MathML\">");
            }
            else {
                a6sb.append (" <math>");

                if (a5reelleDansFichier && (MathAtom.isUnderOperator (a0atom) || !StyleUtil.hasSameStyle (a0atom, a1previous))) {
                    a9labelOuvert = true;
                    a6sb.append ("[!" + a0atom.getLabel () + "!");
                }
            }
        }
        if (a7debogEtInfo)
            a6sb.append (" {expMathEtInfo ");

        if (a0atom instanceof MathAtom)
            MathAtom.appendNode (a0atom, a1previous, a2precedent, a3labelTransform, a4mathEnTexte, a5reelleDansFichier, a6sb);
        else
            a0atom.appendContent (a4mathEnTexte, a5reelleDansFichier, a6sb);

        if (a7debogEtInfo) {
            a6sb.append (" {nonExpress ");

            appendTo (a0atom.getBody (), null, TagKeys.tagRien, "", 'F', false, a6sb);

            a6sb.append ("}}");
        }
        /*----------------------------------------------------------•fermer la balise math*/
        if (a4mathEnTexte != 'U' && a4mathEnTexte != 'V' && a8afficherBalisesMath) {
            if (a9labelOuvert)
                a6sb.append ("]");

            a6sb.append ("</math>");
        }
        /*----------------------------------------------------------•*/
    }

    public void appendContent (char a0mathEnTexte, boolean a1reelleDansFichier, StringBuffer a2sb) {}

    public static MathElement parseWithContext (BoardView a0ed, String a1s, boolean a2modifiable, String a3titreFormat, MathElement a4expDefaut) {
        final StringBuffer a5sb;

        a5sb = new StringBuffer (a1s);

        return parseBuffer (a0ed, a5sb, a2modifiable, a3titreFormat, a4expDefaut);
    }

    public static MathElement parseDefault (String a0s1, boolean a1modifiable) {
        final MathElement a4c;

        a4c = new ConsList (200, 65);

        return parseWithFallback (a0s1, a1modifiable, a4c);
    }

    public static MathElement parseWithFallback (String a0s1, boolean a1modifiable, MathElement a2parDefaut) {
        return parseBuffer (null, new StringBuffer (a0s1), a1modifiable, "", a2parDefaut);
    }

    public static MathElement parseOrPlaceholder (BoardView editeurPlan, String a0clair, boolean a1modifiable, String a2labels, MathElement a3expDefaut) {
        final MathElement a4result;

        a4result = parseBuffer (editeurPlan, new StringBuffer (a0clair), a1modifiable, a2labels, a3expDefaut);
        return (a4result != null) ? a4result : WordTerm.ofRepeated (1, a2labels);
    }

    public static MathElement parseBuffer (BoardView ed, StringBuffer a0sbalor, boolean a1modifiable, String a2titre, MathElement a3expDefaut) {
        return parseBufferChecked (ed, a0sbalor, new StringBuffer (), new int[1], a1modifiable, a2titre, a3expDefaut);
    }

    public static MathElement parseBufferChecked (BoardView ed, StringBuffer a0sbalor,
            StringBuffer a1strBuff,
            int[] a2indexAC,
            boolean a3modifiable,
            String a4titre,
            MathElement a5expDefaut)
    {
        a2indexAC[0] = 0;

        MathElement a7expAlo;

        a7expAlo = null;

        try {
            copyUnescaped (a0sbalor, a1strBuff, "", "", true);

            if (a1strBuff.length () > 0) {
                AppState.showProfile = true;
                a7expAlo = readElement (ed, a1strBuff, a2indexAC, a3modifiable, a4titre, a5expDefaut);
            }
        } catch (Exception a17exc) {
            StringUtil.log ("strBuffToAlo " + a17exc.getMessage ());
            a7expAlo = null;
        }
        AppState.showProfile = true;
        return a7expAlo;
    }

    public static MathElement parseMath (BoardView ed, String a0mathRCP, boolean a1modifiable, String a2format) {
        return parseMathCore (ed, a0mathRCP, a1modifiable, a2format, false);
    }

    public static MathElement parseMathDecimal (BoardView ed, String a0mathRCP, boolean a1modifiable, String a2format) {
        return parseMathCore (ed, a0mathRCP, a1modifiable, a2format, true);
    }

    private static MathElement parseMathCore (BoardView a0ed, String a1mathRCP, boolean a2modifiable, String a3format, boolean a4forcerPoint) {
        MathElement a5exp;

        a5exp = null;

        final StringBuffer a6strBuff;
        final int[] a7i;
        final MathElement a8decimalSvt;

        a6strBuff = new StringBuffer ();

        a7i = new int[1];

        a7i[0] = 0;

        a8decimalSvt = NumberFormats.decimalSeparator;

        if (a4forcerPoint)
            NumberFormats.decimalSeparator = Symbol.ofLiteral (".");

        try {
            copyUnescaped (new StringBuffer (a1mathRCP), a6strBuff, "<math>", "</math>", true);
            /* remplacer la virgule entourée de chiffres par un point */
            if (a4forcerPoint)
                for (int a9pos = a6strBuff.length () - 2 ; a9pos > 0 ; a9pos--) {
                    if (a6strBuff.charAt (a9pos) != ',')
                        continue;
                    if (Character.isDigit (a6strBuff.charAt (a9pos - 1)) && Character.isDigit (a6strBuff.charAt (a9pos + 1)))
                        a6strBuff.setCharAt (a9pos, '.');
                }

            if (a6strBuff.length () > 0) {
                AppState.showProfile = true;
                a5exp = readElement (a0ed, a6strBuff, a7i, a2modifiable, a3format, null);
            }
        } catch (NumberingException a12exc) {
            StringUtil.log ("strToMath " + a12exc.getMessage ());
            a5exp = null;
        }
        NumberFormats.decimalSeparator = a8decimalSvt;

        AppState.showProfile = true;

        return a5exp;
    }

    public static MathElement parseMathWithCursor (BoardView a0ed, String a1s, boolean a2modifiable, String a3labels) {
        /* index de lecture */
        final StringBuffer a4sb;
        final int[] a5hangAc;
        MathElement a6expRetour;

        a4sb = new StringBuffer ();
        a5hangAc = new int[1];
        a5hangAc[0] = 0;
        a6expRetour = null;

        try {
            copyUnescaped (new StringBuffer (a1s), a4sb, "<math>", "</math>", true);
            if (a4sb.length () > 0) {
                AppState.showProfile = true;
                a6expRetour = MathAtom.parseWithCursor (a0ed, a4sb, a5hangAc, a2modifiable, a3labels, true, null, '1');
                /* une lecture : (arbre curseur), la marque du curseur otee de l'arbre */
                MathElement a8curseur = ExprBuilder.findWrapper (a6expRetour);
                a6expRetour = new ConsList (new ConsList (ExprBuilder.rebuild (a8curseur, a6expRetour), a8curseur));
            }
        } catch (NumberingException a7exc) {
            StringUtil.log ("strToMathEtCurseur " + a7exc.getMessage ());
            a6expRetour = null;
        }
        AppState.showProfile = true;
        return a6expRetour;
    }

    public static MathElement appendParagraphElement (MathElement a0paragraphe, MathElement a1exp) {
        /*-------------------------------------------------------•vérification*/
        if (a0paragraphe.getType () != TagKeys.tagParagraphe) {
            StringUtil.log ("ajouterAParagraphe, n'est pas un paragraphe");
            return a0paragraphe;
        }
        /*-------------------------------------------------------•lecture*/
        MathElement a1heads,
                a2dernierBlanc,
                a3propBlanc;

        a1heads = ConsList.copy (a0paragraphe.getFirst ());

        a2dernierBlanc = ConsList.lastElement (a1heads);

        a3propBlanc = WordTerm.ofRepeated (1, a2dernierBlanc.getLabel ());

        /*-------------------------------------------------------•selon un des 4 logigramme*/
        MathElement a4paragResu;

        if (a2dernierBlanc.getType () == TagKeys.tagBlanc) {
            if (a1exp.getType () == TagKeys.tagBlanc) {
                a4paragResu = ConsList.appendLast (a1heads,
                        WordTerm.ofRepeated (MathAtom.countChildren (a1exp) + MathAtom.countChildren (a2dernierBlanc), a2dernierBlanc.getLabel ()));
            }
            else
                a4paragResu = ConsList.appendNewList2 (a1heads, a1exp, a3propBlanc);
        } else {
            if (a1exp.getType () == TagKeys.tagBlanc) {
                a4paragResu = ConsList.appendNewItem (a1heads, a1exp);
            } else {
                a4paragResu = ConsList.appendNewList3 (a1heads, a3propBlanc, a1exp, a3propBlanc);
            }
        }
        /*-------------------------------------------------------•retourner*/
        return MathAtom.withChildren (a0paragraphe, a4paragResu);
    }

    public static MathElement appendTextParagraph (MathElement a0section, String a1clair, boolean a2plaintVertical) {
        /*-------------------------------------------------------•vérification*/
        if (a0section.getType () != TagKeys.tagParagraphe) {
            StringUtil.log ("ajouterAParagraphe, n'est pas un paragraphe");
            return a0section;
        }
        /*-------------------------------------------------------•lecture*/
        MathElement a10paragCopie,
                a1proposBlanc,
                a2dernierBlanc,
                a3para2, a4head2, a5paragResu;

        a10paragCopie = ConsList.copy (a0section.getFirst ());

        a2dernierBlanc = ConsList.lastElement (a10paragCopie);

        a1proposBlanc = WordTerm.ofRepeated (1, a2dernierBlanc.getLabel ());

        if (ConsList.lastElement (a10paragCopie).getType () != TagKeys.tagBlanc) {
            a2dernierBlanc = a1proposBlanc;
            a10paragCopie = ConsList.appendNewItem (a10paragCopie, a1proposBlanc);
        }
        /*--------------------------------------------------------•tranformer le clair en paragraphe*/
        a3para2 = parseParagraph (null, a1clair, true, false, (a2plaintVertical ? a2dernierBlanc.getLabel () : ""), a0section.getBody ());

        if (a3para2 == null)
            return a0section;

        a3para2 = ConsList.copy (a3para2.getFirst ());

        a4head2 = ConsList.car (a3para2);

        if (a4head2.getType () == TagKeys.tagBlanc) { /*------------------------------------•selon 4 logigrammes*/
            a5paragResu = ConsList.concat (
                    ConsList.appendLast (
                        a10paragCopie,
                        WordTerm.ofRepeated (MathAtom.countChildren (a4head2) + MathAtom.countChildren (a2dernierBlanc), a2dernierBlanc.getLabel ())
                    ),
                    ConsList.cdr (a3para2)
            );
        }
        else
            a5paragResu = ConsList.concat (a10paragCopie, a3para2);

        /*-------------------------------------------------------•retourner*/
        return MathAtom.withChildren (a0section, a5paragResu);
    }

    /**
     * Parses a paragraph string, wrapping it in a paragraph tag when it has none.
     *
     * @param col
     *             the context column properties, which may be null
     * @param inStr
     *             the paragraph string to parse into elements
     * @param quoted
     *             true to quote the text when it has no paragraph tag
     * @param modifiable
     *             true if resulting elements can be modified
     * @param formatTitle
     *             a text formatting title for the layout
     * @param elementDefault
     *             a default expression, also used when the string is empty
     * @return the parsed paragraph expression, or null on parse errors
     */
    public static MathElement parseParagraph (BoardView col, String inStr, boolean quoted,
                    boolean modifiable,
                    String formatTitle,
                    MathElement elementDefault) {

        StringBuffer strBuff;

        MathElement exp;
        int[] indexAC;

        strBuff = new StringBuffer ();

        if (elementDefault == null) {
            elementDefault = new ConsList (800, 65);
        }
        if (inStr.length () == 0)
            return LayoutBox.makeParagraph (elementDefault, formatTitle);

        indexAC = new int[1];
        indexAC[0] = 0;

        String sB8Par;
        String sB8ParFin;
        String balF1;
        String balF2;

        sB8Par = "<Eps8Par-1";
        sB8ParFin = "</Eps8Par-1>";
        if (inStr.indexOf (sB8Par) >= 0) {
            balF1 = "";
            balF2 = "";
            quoted = false;
        }
        else {
            balF1 = sB8Par + "> ";
            balF2 = " " + sB8ParFin;
        }
        if (quoted) {
            balF1 += "\"";
            balF2 = "\"" + balF2;
        }
        exp = null;

        try {
            copyUnescaped (new StringBuffer (inStr), strBuff, balF1, balF2, false);

            if (strBuff.length () > 0) {
                exp = readElement (col, strBuff, indexAC, modifiable, formatTitle, elementDefault);
                if (!formatTitle.equals ("telQuel"))
                    exp = StyleUtil.applyFlags (exp, StyleUtil.parseFlags (formatTitle));
            }
        } catch (NumberingException a12exc) {
            StringUtil.log ("strToParagraphe " + a12exc.getMessage ());
            exp = null;
        }
        AppState.showProfile = true;
        return exp;
    }

    public static MathElement parseInline (BoardView col, String a0inline) {
        final ConsList a2par;

        a2par = new ConsList (600, 65);

        return parseAsRow (col, a0inline, true, false, "", a2par);
    }

    public static MathElement parseAsRow (BoardView col, String inStr, boolean quoted, boolean modifiable, String formatTitle, MathElement elementDefault) {
        final MathElement exp;

        exp = parseParagraph (col, inStr, quoted, modifiable, formatTitle, elementDefault);
        return MathAtom.buildNode (TagKeys.tagSection, elementDefault, new ConsList (exp), formatTitle);
    }

    public static String userEquivalentText (MathElement a0exp) {
        final MathElement a10operEquivUsager;
        final String a1text;

        a10operEquivUsager = MathAtom.childWithTag (MathMlHtmlExporter.flattenNode (a0exp), TagKeys.tagOperEquivUser, false);

        a1text = toTextOrEmpty (a10operEquivUsager, 'V', false);

        return a1text;
    }

    public static void copyUnescaped (StringBuffer a0inBuff, StringBuffer a1outBuff, String a2baliseGauche, String a3baliseDroite, boolean a4trim) {
        int a5i;

        int a6pos,
                a7pos2;
        char a8car,
                a9car3,
                a10carHex;

        /*------------------------------------------------------•début de la plage de caractères*/
        boolean a11fini;

        a6pos = 0;
        a7pos2 = a0inBuff.length () - 1;

        if (a7pos2 < 0)
            return;

        if (a4trim) {
            while (a6pos < a7pos2 && a0inBuff.charAt (a6pos) <= ' ')
                a6pos++;

            while (a7pos2 >= 0 && a0inBuff.charAt (a7pos2) <= ' ')
                a7pos2--;

            if (a7pos2 < a6pos)
                return;
        }
        /*------------------------------------------------------•ajouter la balise gauche*/
        a1outBuff.append (a2baliseGauche);
        /*------------------------------------------------------•parse et modification des caractères*/
        a5i = a6pos;

        final StringBuffer a13s1;

        a13s1 = new StringBuffer ();

        while (a5i <= a7pos2) {
            a8car = a0inBuff.charAt (a5i);
            /*-----------------------------------------------------------•remplacer les caractères de contrôle par un espace*/
            if (a8car <= ' ') {
                a1outBuff.append (' ');
                a5i++;
                continue;
            }
            /*-----------------------------------------------------------•un tilde : insertion d'un caractère codé spécial*/
            if (a8car == '~') { // traiter ~PPPP ou PP base 16
                a5i++;

                a13s1.setLength (0);
                int a12i;

                a12i = 0;
                a11fini = false;

                while (a5i <= a7pos2 && a12i < 4 && !a11fini) {
                    a9car3 = a0inBuff.charAt (a5i);

                    if (a9car3 >= '0' && a9car3 <= '9' || a9car3 >= 0x61 && a9car3 <= 0x66 || a9car3 >= 0x41 && a9car3 <= 0x46) {
                        a13s1.append (a9car3);
                        a5i++;
                        a12i++;
                    } else
                        a11fini = true;
                }
                if (a12i == 0)
                    a13s1.append ('0');
                try {
                    a10carHex = (char) Integer.parseInt (a13s1.toString (), 0x10);

                    if (a10carHex < ' ')
                        a10carHex = ' ';

                    a1outBuff.append (a10carHex);
                } catch (Exception a14exc) { // un code invalide est ignoré
                }
                continue;
            }
            /*-----------------------------------------------------------•concaténer le caractère*/
            a1outBuff.append (a8car);

            a5i++;
        }
        /*------------------------------------------------------•ajouter la balise droite*/
        a1outBuff.append (a3baliseDroite);
    }

    public static boolean hasElementAt (StringBuffer a0ab, int[] a1indexAC, int a2allotailleTotale) {
        final int[] a4to3;

        a4to3 = new int[3];

        if (LayoutBox.readTag (a0ab, a1indexAC[0], a4to3) == null || a4to3[2] != 0)
            return false;
        else
            return true;
    }

    protected static MathElement readElement (BoardView a0ed, StringBuffer strBuff, int[] indexAC, boolean a3modifiable, String a4symbCache, MathElement a5expDefaut) throws NumberingException {
        final int a6stringLong;

        a6stringLong = strBuff.length ();
        /*-----------------------------------------------------------------•passer les espaces vides*/
        LayoutBox.skipSpaces (strBuff, indexAC);

        if (indexAC[0] >= a6stringLong)
            return null;
        /*-----------------------------------------------------------------•repérer une balise*/
        char a7ch;

        a7ch = strBuff.charAt (indexAC[0]);

        if (hasElementAt (strBuff, indexAC, a6stringLong) || a7ch == '"')
            return LayoutBox.parseMarkup (a0ed, strBuff, indexAC, a3modifiable, a4symbCache, false, a5expDefaut);
        /*-----------------------------------------------------------------•appeler selon la sorte*/
        if (a7ch == '\'')
            return Symbol.parseToken (strBuff, indexAC, a3modifiable, a4symbCache);
        else if (a7ch == '(')
            return ConsList.parseList (a0ed, strBuff, indexAC, a3modifiable, a4symbCache);
        else if (a7ch == '{')
            return MapTerm.parseMap (a0ed, strBuff, indexAC, a3modifiable, a4symbCache);
        else if (a7ch == '[' || a7ch == ']' || a7ch == '}' || a7ch == ')') {
            throw new NumberingException ("lireAlo : trouvé '" + a7ch + "' quand élément attendu, après '" +
                    strBuff.substring (Math.max (indexAC[0] - 15, 0), indexAC[0]) + "', on trouve '" +
                    strBuff.substring (indexAC[0], Math.min (indexAC[0] + 15, a6stringLong)) + "'");
        } else {
            MathElement a8symb;

            a8symb = Symbol.parseToken (strBuff, indexAC, a3modifiable, a4symbCache);
            if (a8symb != null)
                return a8symb;
        }
        throw new NumberingException ("lireAlo : élément attendu après '" +
                strBuff.substring (Math.max (indexAC[0] - 15, 0), indexAC[0]) +
                "' mais il n'y a rien");
    }

    public static boolean isIdentifier (MathElement a0e) {
        if (a0e == null)
            return false;

        return Symbol.isPlain ((Symbol) a0e);
    }

    public MathElement getType () {
        return null;
    }

    public void setBody (MathElement a0exp) {}

    public MathElement getBody () {
        return null;
    }

    public MathElement getNext () {
        return null;
    }

    public void setNext (MathElement a0exp) {}

    public MathElement getFirst () {
        return null;
    }

    public void setFirst (MathElement a0exp) {}

    public int getSizePercent () {
        return 100;
    }

    public String getLabel () {
        return "";
    }

    public void setLeft (MathElement a0exp) {}

    public static int getKind (MathElement a0exp) {
        return a0exp instanceof HashedTerm ? ((HashedTerm) a0exp).initElements () : IntTerm.MAX_VAR;
    }

    public static MathElement createFromCode (int code) { return IntTerm.createFromCode (code); }

    public MathElement getLeft () { return null; }

    public MathElement getRight () { return null; }

    public MathElement getUpper () { return null; }

    public MathElement getLower () { return null; }

    public int getWidth () { return 0; }

    public int getWidthAt (int idx) { return 0; }

    public int getAscent () { return 0; }

    public int getAscentAt (int idx) { return 0; }

    public int getDescent () { return 0; }

    public int getDescentAt (int idx) { return 0; }

    public static boolean isGroupNode (MathElement node) {
        return (node != null && node.getType() == TagKeys.tagBlanc);
    }

    public static void insertNode (MathElement v1, MathElement v2, MathElement node) {
        MapTerm.insertNode (v1, v2, node);
    }

    public static MathElement combineNodes (MathElement v1, MathElement v2) {
        return MapTerm.combineNodes (v1, v2);
    }

    public static int compareNodes (MathElement v1, MathElement v2) {
        return MapTerm.compareNodes (v1, v2);
    }

    public static int compareNodesAt (MathElement v1, MathElement v2, int pos) {
        return MapTerm.compareNodesAt (v1, v2, pos);
    }

    public static String describeNodes (MathElement v1, MathElement v2) {
        return MapTerm.describeNodes (v1, v2);
    }

    public static String joinNodes (MathElement v1, MathElement v2) {
        return MapTerm.joinNodes (v1, v2);
    }
}
