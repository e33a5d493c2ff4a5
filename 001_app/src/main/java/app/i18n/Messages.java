/*
 * Chooses one of two supported locales, fr-FR and en-GB, loads the matching "texte" resource
 * bundle and looks up its strings. Calls must run initLocales, setLocale, loadBundle, then
 * getText.
 */
package app.i18n;

import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JApplet;

public class Messages {

    private static Locale frLocale = null;
    private static Locale enLocale = null;

    private static Locale currentLocale = null;
    private static ResourceBundle bundle  = null;

    private static ArrayList supportedLocales;

    private static JApplet applet = null;

    public static void initLocales() {
        frLocale = new Locale("fr", "FR");
        enLocale = new Locale("en", "GB");

        supportedLocales = new ArrayList();
        supportedLocales.add(frLocale);
        supportedLocales.add(enLocale);
    }

    /**
     * A pair matching no supported locale, compared ignoring case, leaves currentLocale unchanged.
     */
    public static void setLocale(String language, String country) {
        for(int i = 0; i < supportedLocales.size(); i++) {
            Locale locale = (Locale) supportedLocales.get(i);
            if(locale.getLanguage().equalsIgnoreCase(language) && locale.getCountry().equalsIgnoreCase(country)) {
                currentLocale = locale;
                return;
            }
        }
    }

    public static void loadBundle() {
        String path = "";
        try {
            if(applet != null) {
                path = applet.getCodeBase() + "texte";
            }
            else {
                path = "ressources/texte";
            }
            // With currentLocale still null, getBundle throws NullPointerException, which is
            // caught and leaves bundle null.
            bundle = ResourceBundle.getBundle(path, currentLocale);
        }
        catch(Exception ex) {
            System.out.println("Resource not found: " + path);
            bundle=null;
        }
    }

    /**
     * Strips a leading tag up to a '|' within the first 11 characters, e.g. "12|Oui" gives "Oui";
     * a missing bundle or key gives "".
     */
    public static String getText(String key) {
        try {
            String texte = (bundle.getString(key)).trim();
            int pos = texte.indexOf("|");
            if(pos >= 0 && pos <= 10) {
                texte = texte.substring(pos + 1);
            }
            return texte;
        }
        catch(Exception ex) {
            return "";
        }
    }
}
