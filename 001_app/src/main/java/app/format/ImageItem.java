/*
 * Wraps a BufferedImage as a document term, names it from a process-wide counter ("image1",
 * "image2"...) and pushes it onto the static imageList, newest first. Callers get instances
 * through of(), which reuses an item whose PNG encoding matches, and read them with static
 * accessors that cast a MathElement to ImageItem. encodePng and decodeImage convert between images
 * and line-wrapped Base64 text, and a bundled placeholder image stands in when an image is null or
 * unreadable.
 */
package app.format;

import java.util.Base64;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

public class ImageItem extends HashedTerm {

    private BufferedImage image;
    private String name;
    /**
     * Incremented by each constructor call and never reset here, so names stay distinct for the
     * life of the process.
     */
    private static int counter = 0;
    public static MathElement imageList = null;
    private static BufferedImage placeholderImage = null;

    private ImageItem(BufferedImage image) {
        this.image = image;
        counter++;
        this.name = "image" + counter;
        // Mémoriser cette image dans la liste des images
        imageList = ConsList.cons(this,imageList);
    }

    /**
     * A null image yields a fresh placeholder item without the duplicate search; otherwise the
     * image is encoded once and compared as text with every listed item's encoding, so the cost
     * grows with the list.
     */
    public static ImageItem of(BufferedImage image) {
        if(image == null) {
            return new ImageItem( placeholder() );
        }
        MathElement list = imageList;
        String text = ImageItem.encodePng(image,"\n");
        while(list!=null) {
            ImageItem imageItem = (ImageItem) ConsList.car(list);
            String s2 = ImageItem.encodePng(imageItem.image,"\n");
            if(s2.equals(text)) {
                return imageItem;
            }
            list = ConsList.cdr(list);
        }
        return new ImageItem(image);
    }

    public static String nameOf(MathElement object) {
        return ((ImageItem) object).name;
    }

    public static String encodedOf(MathElement object, String newline) {
        return encodePng(((ImageItem) object).image, newline);
    }

    public static int widthOf(MathElement object) {
        if(((ImageItem) object).image==null) {
            return 10;
        }
        return ((ImageItem) object).image.getWidth();
    }

    public static int heightOf(MathElement object) {
        if(((ImageItem) object).image==null) {
            return 10;
        }
        return ((ImageItem) object).image.getHeight();
    }

    public static BufferedImage imageOf(MathElement object) {
        return ((ImageItem) object).image;
    }

    /**
     * Caches the placeholder after the first successful read; if the resource is absent or
     * unreadable it stays null and the read is retried on the next call.
     */
    public static BufferedImage placeholder() {
        if(placeholderImage != null) {
            return placeholderImage;
        }
        try {
            placeholderImage = ImageIO.read(ImageItem.class.getResource("/ressources/appicons/no-img.png"));
        }
        catch(Exception ex) {
            placeholderImage = null;
        }
        return placeholderImage;
    }

    public static String encodePng(BufferedImage image, String newline) {
        String encoded = "";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", baos );
            encoded = Base64.getEncoder().encodeToString(baos.toByteArray());
            StringBuffer text = new StringBuffer(encoded);
            int size = 72+newline.length();
            int i = 1;
            while (text.length() > size * i) {
                text.insert(size * i, newline);
                i++;
            }
            encoded = text.toString();
        } catch (Exception ex) {
            StringUtil.log( "encodeImage : "+ ex.getMessage() );
            ex.printStackTrace();
        }
        return encoded;
    }

    public static String encodeJpg(BufferedImage image, String newline) {
        String encoded = "";
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", buf );
            encoded = Base64.getEncoder().encodeToString(buf.toByteArray());
            StringBuffer text = new StringBuffer(encoded);
            int size = 72+newline.length();
            int i = 1;
            while (text.length() > size * i) {
                text.insert(size * i, newline);
                i++;
            }
            encoded = text.toString();
        } catch (Exception ex) {
            StringUtil.log( "encodeImage : "+ ex.getMessage() );
            ex.printStackTrace();
        }
        return encoded;
    }

    public static BufferedImage decodeImage(String data) {
        BufferedImage image = null;
        // The MIME decoder skips line separators, so text wrapped by encodePng decodes directly.
        byte[] imageByte = Base64.getMimeDecoder().decode(data);
        ByteArrayInputStream bis = new ByteArrayInputStream(imageByte);
        try {
            image = ImageIO.read(bis);
        }
        catch(Exception ex) {
            StringUtil.log( "decodeImage : "+ ex.getMessage() );
            ex.printStackTrace();
        }
        // ImageIO.read returns null when no reader recognises the data, so that case and a caught
        // failure both fall back to the placeholder.
        if(image==null) {
            image = placeholder();
        }
        return image;
    }


    /**
     * Returns false only when decoding fails and the placeholder is also unavailable; the image is
     * replaced only on success.
     */
    public boolean loadEncoded(String text) {
        BufferedImage imageDecode = decodeImage(text);
        if(imageDecode==null) {
            return false;
        }
        image = imageDecode;
        return true;
    }
}
