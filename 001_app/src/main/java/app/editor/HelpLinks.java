/*
 * Maps help-page keys to web addresses and opens them, along with any URL or local file, through
 * the desktop's default browser or file handler. The page language comes from
 * AppState.languageCode when that code is in a semicolon-delimited list of supported codes, and
 * otherwise falls back to "en". openHelpPage resolves a key through helpUrl and does nothing for
 * an unknown key. Browse failures there print a stack trace, while openUrl and openFile show an
 * error dialog instead. When the desktop or the needed action is unsupported, every opener does
 * nothing.
 */
package app.editor;

import app2.AppState;
import rules.MessageDialogs;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class HelpLinks {

  public static String supportedLanguages() {
    return pickLanguage(";fr;en;de;es;it;");
  }

  public  static String basicLanguages() {
    return pickLanguage(";fr;en;");
  }

  public  static String pickLanguage(String sup) {
    // The semicolons on both sides match whole codes only: "de" matches ";de;" in
    // ";fr;en;de;es;it;" and is kept, but basicLanguages maps "de" to "en".
    if (sup.indexOf(";" + AppState.languageCode+";") >= 0) {
      return AppState.languageCode;
    }
    return "en";
  }

  /**
   * Ouvre une page d'aide dans le navigateur
   *
   * @param url "tutoriel" ou "manuel", "manuel_tutoriel_publi" ou "creative_commons"
   */
  public static void openHelpPage(String url) {
    // helpUrl returns "" for any unrecognised key, so this stops without touching the desktop.
    url = helpUrl(url);
    if (url.equals("")) {
      return;
    }

    if (Desktop.isDesktopSupported()) {

        Desktop desktop = Desktop.getDesktop();
        if ( desktop.isSupported(Desktop.Action.BROWSE) ) {
          try {
            desktop.browse( new URI(url));
          } catch (IOException ex) {
            ex.printStackTrace();

          } catch (URISyntaxException ex) {
                ex.printStackTrace();
          }
        }

    };

  }

  /**
   * The address of a help page: "tutoriel" or "manuel" (in the user's language when it is
   * supported), "manuel_tutoriel_publi" or "creative_commons"; "" for any other key.
   */
  public static String helpUrl(String url) {
    String lang = supportedLanguages();
    if (url.equals("tutoriel")) {
      url = "http://www.formula-help.example/"  + lang  + "/tutoriel/index.html";
    }
    else if (url.equals("manuel")) {
      url = "http://www.formula-help.example/" + lang  + "/manuel/index.html";
    }
    else if (url.equals("manuel_tutoriel_publi")) {
      url = "http://www.site-guide.example/w/webmaster/index.html";
    }
    else if (url.equals("creative_commons")) {
      // The chosen language code is used as the Wikipedia subdomain, so "fr" gives
      // fr.wikipedia.org.
      url = "http://"+ lang +".wikipedia.org/wiki/Creative_Commons";
    } else {
      return "";
    }
    return url;
  }

  public static void openUrl(String url) {

    if (Desktop.isDesktopSupported()) {

      Desktop desktop = Desktop.getDesktop();
      if (desktop.isSupported(Desktop.Action.BROWSE)) {
        try {
          desktop.browse(new URI(url));
        } catch (Exception ie) {
          // Both a malformed URL and a browse failure end up here.
          MessageDialogs.showMessage("err:Impossible d'ouvrir " + url);
        }
      }
    }
  }

  public static void openFile(String filePath) {
    if (Desktop.isDesktopSupported()) {

      Desktop desktop = Desktop.getDesktop();
      if (desktop.isSupported(Desktop.Action.OPEN)) {
        try {
          desktop.open(new File(filePath));

        } catch (Exception ie) {
          MessageDialogs.showMessage(
            "err:Impossible d'ouvrir " + filePath);
        }
      }
    }
  }

  // CommandProcessor name ("lanceUrl"): the Help menu sends the key of a help page.
  public static void open(String url) {
    openHelpPage(url);
  }
}
