/*
 * Picks one advertisement from a list downloaded from the server and turns its image into a banner
 * element cached in a static field. run does the download in the background through loadAd, which
 * rotates through the list one entry per call and hands the chosen entry to fetchAd for the image.
 * currentAd reads the cache and falls back to LayoutBox.tableNode. The cache and the rotation
 * counter are static, so every instance and thread shares them.
 */
package app.editor;

import app2.AppState;
import app.format.ConsList;
import app.format.DelimiterLayout;
import app.format.ImageNode;
import app.format.IntTerm;
import app.format.LayoutBox;
import app.format.MathElement;
import app.format.StringUtil;
import app.format.StyleUtil;
import app.format.Symbol;
import app.format.TagKeys;
import app.remote.ServerApi;

/**
 * Downloads the advertisement list from the server and builds the banner.
 */
public class AdLoader extends Thread {

    // Cached banner
    private static MathElement cachedAd = null;
    /**
     * Index of the next entry to show. It advances after each pick and wraps to 0 once it reaches
     * the list length, so with 3 entries the picks go 0, 1, 2, 0.
     */
    private static int rotation = 0;

    public static MathElement currentAd() {
        // When spell checking is on, the cache is replaced by the placeholder even if a banner was
        // downloaded.
        if ((cachedAd == null) || (AppState.checkSpelling == true)) {
            cachedAd = LayoutBox.tableNode;
        }
        return cachedAd;
    }

    public void run() {
        try {
            MathElement original = cachedAd;
            // A failed load empties the cache, while an exception leaves whatever was cached in
            // place.
            if (loadAd() == false) {
                cachedAd = null;
            }
            // AppState.isDragging is set when there was a banner before or there is one now, so
            // removing a banner also sets it.
            if ((original != null) || (cachedAd != null)) {
                AppState.isDragging = true;
            }
        } catch (Exception e) {
        }
        // Reset on every exit, including after an exception.
        AppState.isSilent = false;
    }

    public boolean loadAd() {
        String language = HelpLinks.basicLanguages();
        var url = AppState.siteHome + "pub/" + language + "/les_pubs.txt";
        String s = ServerApi.fetchUrlText(url);
        s = s.trim();
        // Any response not shaped as a parenthesised list, such as an empty answer, means no
        // banner.
        if (s.startsWith("(") == false) {
            return false;
        }
        MathElement listAds = MathElement.parseDefault(s, true);
        // select an advertisement
        int count = ConsList.length(listAds);
        if (count == 0) {
            return false;
        }
        if (rotation >= count) {
            rotation = 0;
        }
        MathElement ad = ConsList.nthElement(listAds, rotation);
        rotation++;
        // download the image and finalize
        {
            // The second item of the entry becomes the argument of a chargerweb command attached
            // to the image; the first item is the image name under the language folder.
            ConsList arguments = new ConsList(ConsList.second(ad), TagKeys.tagBlancBouton, IntTerm.spare1);
            MathElement command = ConsList.cons(Symbol.ofLiteral("chargerweb"), arguments);
            cachedAd = fetchAd(language + "/" + MathElement.toVerbatimString(ConsList.car(ad)), 100, command);
            cachedAd = StyleUtil.boldCentered(cachedAd);
            return true;
        }
    }

    private static MathElement fetchAd(String localPath, int scale, MathElement command) {
        try {
            ServerApi.loadImage("pub", localPath);
            String fullPath = AppState.nameLabel + AppState.separator + "pub" + AppState.separator +
                    StringUtil.sanitizeName(localPath);
            MathElement image = ImageNode.scaledCopy(EditorCell.selectedCell, fullPath, scale);
            if (command != null) {
                image = DelimiterLayout.wrapScaled(image, command, "", 100);
            }
            // Any failure while loading or building the image yields the placeholder instead of an
            // exception.
            MathElement padded = LayoutBox.wrapWords(image, LayoutBox.wideBox, "", 0);
            return padded;
        } catch (Exception e) {
            return LayoutBox.tableNode;
        }
    }
}
