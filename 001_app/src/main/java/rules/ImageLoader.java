package rules;

import app.format.ConsList;
import app.format.ImageNode;
import app.format.MathElement;
import app.format.StringUtil;
import app.format.TagKeys;
import app2.AppState;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Loads and caches images and profile icons for display.
 */
public class ImageLoader {

    public static int iconHeight = 36;
    private static ImageIcon profileIcon = null;
    private static ImageIcon noImageIcon = null;

    /**
     * A leading "%" reads a classpath resource relative to ImageNode, with the rest of the string
     * as its path; anything else is read as a file. A failed read returns null and is logged only
     * when reportErrors is set.
     */
    public static Image loadImage(String filePath, boolean reportErrors) {
        BufferedImage result = null;
        try {
            if (filePath.startsWith("%")) {
                result = ImageIO.read(ImageNode.class.getResource(filePath.substring(1)));
            } else {
                result = ImageIO.read(new File(filePath));
            }
        } catch (Exception e) { // IOException, or IllegalArgumentException for a missing resource
            if (reportErrors) StringUtil.logError("Erreur lecture image");
        }
        return result;
    }

    public static ImageIcon loadPhotoIcon(MathElement lst) {
        String nomPhoto;
        if (lst instanceof ConsList) {
            // The list form holds the photo name at element 7.
            nomPhoto = MathElement.toVerbatimString(ConsList.nthElement(lst, 7)).trim();
        } else {
            nomPhoto = MathElement.describeNodes(lst, TagKeys.tagPhotoId).trim();
        }
        // This path is also the cache key.
        String url = AppState.nameLabel + AppState.separator + "photo" + AppState.separator
                + StringUtil.sanitize(nomPhoto);
        return loadCachedIcon(url);
    }

    public static ImageIcon loadCachedIcon(String url) {
        ImageIcon cached = IconCache.getIcon(url);
        if (cached != null) {
            return cached;
        }
        Image image = loadImage(url, false);
        if (image != null) {
            // A width of -1 keeps the aspect ratio; with the default iconHeight of 36 the icon is
            // 34 pixels high.
            Image scaled = image.getScaledInstance(-1, iconHeight - 2, Image.SCALE_DEFAULT);
            ImageIcon icon = new ImageIcon(scaled);
            IconCache.addIcon(url, icon);
            return icon;
        } else {
            return loadProfileIcon();
        }
    }

    public static ImageIcon loadProfileIcon() {
        if (profileIcon != null) return profileIcon;
        String dossierPhotos = AppState.nameLabel + AppState.separator + "photo" + AppState.separator;
        // loadCachedIcon falls back to this method, so only use it once the file is known to load
        if (loadImage(dossierPhotos + "profil.jpg", false) != null) {
            profileIcon = loadCachedIcon(dossierPhotos + "profil.jpg");
        }
        // When profil.jpg is missing, nothing is stored, so the file is tried again on the next
        // call.
        if (profileIcon != null) return profileIcon;
        return loadNoImageIcon();
    }

    public static ImageIcon loadNoImageIcon() {
        if (noImageIcon != null) return noImageIcon;
        // The "%" prefix makes loadImage read from the classpath. The image is read here rather than
        // through loadCachedIcon, whose fallback leads back to this method: when it cannot be read,
        // null is returned.
        String repertoireRessources = "%/ressources/appicons/";
        Image image = loadImage(repertoireRessources + "no-img.png", false);
        if (image != null)
            noImageIcon = new ImageIcon(image.getScaledInstance(-1, iconHeight - 2, Image.SCALE_DEFAULT));
        return noImageIcon;
    }
}
