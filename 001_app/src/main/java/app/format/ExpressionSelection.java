package app.format;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.ByteArrayInputStream;
import java.io.StringReader;

/**
 * Transferable wrapper for copy/paste across formats and clipboard types.
 *
 * <p>This supports plain text, custom serialized form, HTML string, and HTML
 * reader flavors.</p>
 *
 * Usage example:
 * ExpressionSelection selection = new ExpressionSelection("x+1", null, "<b>x+1</b>");
 * Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
 * clipboard.setContents(selection, null);
 */
public class ExpressionSelection  extends StringSelection {

    private DataFlavor customFlavor;
    private DataFlavor htmlStringFlavor;
    private DataFlavor htmlReaderFlavor;
    private ByteArrayInputStream stream;
    private DataFlavor stringFlavor;
    private String text;
    private String html;

    private DataFlavor[] flavors =  new DataFlavor[4];

    /**
     * Builds a multi-flavor transferable from one expression rendering.
     *
     * @param s plain text representation
     * @param stream custom-flavor stream
     * @param html optional html representation
     */
    public ExpressionSelection (String s,ByteArrayInputStream stream, String html) {
        super(s);
        // html must be non-null. An empty string means no HTML, and then only the plain text and
        // custom flavors are offered.
        if (html.equals("")) {
            flavors =  new DataFlavor[2];
        } else {
            flavors =  new DataFlavor[4];
        }
        try {
            // If creation fails, the field stays null, and so does its slot in the flavor list.
            customFlavor = new DataFlavor("text/eplw");
        } catch (ClassNotFoundException ignored) {
        }
        this.stream = stream;
        stringFlavor = DataFlavor.stringFlavor;
        text = s;
        flavors[0]= stringFlavor;
        flavors[1]= customFlavor;

        try {
            htmlStringFlavor = new DataFlavor("text/html;class=java.lang.String");
        } catch (ClassNotFoundException ignored) {
        }
        try {
            htmlReaderFlavor = new DataFlavor("text/html;class=java.io.Reader");
        } catch (ClassNotFoundException ignored) {
        }
        if (!html.equals("")) {
            this.html = html;

            flavors[2]= htmlStringFlavor;
            flavors[3]= htmlReaderFlavor;
        }
    }

    /**
     * @return supported flavors
     */
    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }

    /**
     * Returns the data for the requested flavor.
     *
     * @return transfer payload for requested flavor.
     */
    @Override
    public Object getTransferData(DataFlavor flavor) {
        Object result = null;

        if (flavor.isMimeTypeEqual("text/eplw")) {
            if (stream != null) {
                stream.reset();
            }
            result = stream;
        } else if (flavor.equals(htmlStringFlavor)) {
            result = html;
        } else if (flavor.equals(htmlReaderFlavor)) {
            // A new reader each time, so that every request reads the whole HTML.
            result = new StringReader(html);
        } else {
            // Any flavor not matched above, supported or not, gets the plain text.
            result = text;
        }
        return result;
    }

    /**
     * @return support status for selected flavor
     */
    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        if (flavor.equals(stringFlavor)
        || html != null && (flavor.equals(htmlStringFlavor) || flavor.equals(htmlReaderFlavor))
            || flavor.isMimeTypeEqual("text/eplw")) {
            return true;
        } else {
            return false;
        }
    }
}
