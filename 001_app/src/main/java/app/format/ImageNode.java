/*
 * Tracks the images of one board as ImageNode objects kept in the board's cons list of images.
 * Each node wraps an ImageItem and carries a display name and missing, loaded and marked flags.
 * Nodes come from getOrCreate, which reuses a node whose ImageItem is the same object and
 * otherwise builds one; the constructor prepends each new node to the board's list, so later
 * lookups by identity or name see it. Images come from base64 blocks in document text or from
 * resource and disk files. Nodes created as missing placeholders are filled later from the .eplw
 * files beside the document. The static accessors take a MathElement and cast it, so they work
 * only on nodes of this class.
 */
package app.format;

import java.util.Base64;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import app2.AppState;
import rules.FileStore;

public final class ImageNode extends HashedTerm {
    
    /**
     * The image identity; areEqual and findNodeFor compare it by reference, not by content.
     */
    private ImageItem imageData;
    /**
     * Empty until a name is set; getDisplayName then falls back to the ImageItem's own key.
     */
    private String name;
    /**
     * True when the node was built without an image; only markSaved clears it, once an .eplw
     * file's content loads.
     */
    private boolean missing;
    private boolean marked;
    private boolean loaded;
    /**
     * Keys starting with this prefix are treated as names by getOrCreateNamed; other keys are
     * ignored there.
     */
    public static String imagePrefix = "img";
	
    /**
     * Delimiters of the base64 image blocks in document text, searched for by parseImages.
     */
    public static String imageStartMarker = "----~~~~----~~~~----image=";
    public static String imageEndMarker = "----~~~~----~~~~----image_end=";
    public static String startTag = imageStartMarker;

    /**
     * Registration happens here, so a node is in the board's list from the moment it is built, and
     * building twice adds two entries. A missing node starts as loaded, one with an image as not
     * loaded.
     */
    private ImageNode(BoardView p, BufferedImage baseImage, MathElement existingData) { super();
        missing = baseImage == null;
        if (missing)
            loaded = true; else
            loaded = false;
        marked = false;
        imageData=(ImageItem) existingData;
        name = "";
        p.setImages(ConsList.cons(this, p.getImages()));
    }

   
    /**
     * Linear scan that returns the first node whose ImageItem is the same object as data, or null
     * for an empty list or no match; every element must be an ImageNode or the cast fails.
     */
    public static MathElement findNodeFor(MathElement data, MathElement images) {
        while (images != null) {
            MathElement node = (MathElement) ConsList.car(images);
            if (((ImageNode) node).imageData == data) return  node;
            images = ConsList.cdr(images);
        }
        return  null;
    }
       public static MathElement getOrCreate(BoardView p, BufferedImage baseImage) {
            
    		       // An existing node is reused only when ImageItem.of returns an object some node
    		       // already holds; a null image, as named passes, builds a missing node.
    		       ImageItem identity = ImageItem.of(baseImage);
    		       MathElement existing = findNodeFor(identity, p.getImages());
    		       if (existing != null)
    			    return existing;
    		       return (MathElement) new ImageNode(p, baseImage, identity);
    		   }
 
    
     /**
      * A key such as "img2" first matches any node whose display name is "img2"; otherwise the
      * image's node takes that key as its name, replacing the old name even when getOrCreate
      * returned an existing node.
      */
     public static  MathElement getOrCreateNamed(BoardView p, String key, BufferedImage baseImage) {
   	  if (!key.startsWith(imagePrefix))
   		  return getOrCreate(p,baseImage);  
         MathElement c = p.getImages();
         while (c != null) {
             MathElement node = (MathElement) ConsList.car(c);
          	  if (key.equals(getDisplayName(node)))
       			  return (MathElement) node;
             c = ConsList.cdr(c);
         }
    	  ImageNode img = (ImageNode)getOrCreate(p,baseImage);
    	  img.name=key;
    	  return img;
     }
    

    /* in a formula's text, {image name}: the name under which the document saves the image */
    @Override
    public void appendContent(char mode, boolean forFile, StringBuffer sb) {
        sb.append(getDisplayName(this));
    }

    /**
     * The image that {image name} in a document's text names: the board's node of that name,
     * else a missing node under that name, which loadImages fills from the image's own file.
     */
    public static MathElement named(BoardView p, String name) {
        MathElement node = findByName(p, name);
        if (node == null) {
            // A null image yields a node that is missing but loaded, so isComplete reports it true
            // until loadImages fills it.
            node = getOrCreate(p, null);
            setName(node, name);
        }
        return node;
    }

    /**
     * Text form of the image in the given format, produced by ImageItem.encodedOf from the wrapped
     * identity.
     */
    public static String getValue(MathElement node, String format) {
        return ImageItem.encodedOf(((ImageNode) node).imageData, format);        
    }
    public static String toText(MathElement node, String format) { return getValue(node, format); }


    public static void setLoaded(MathElement node, boolean l) {
        ((ImageNode) node).loaded = l;
    }

    /**
     * True only for a node that is both missing and loaded; any node holding an image gives false
     * whatever its loaded flag.
     */
    public static boolean isComplete(MathElement node) {
        if (!((ImageNode) node).missing) return  false;
        return  ((ImageNode) node).loaded;
    }

  
 
    public static void setMarked(MathElement node, boolean l) {
        ((ImageNode) node).marked = l;
    }

    public static boolean isMarked(MathElement node) {
        return  ((ImageNode) node).marked;
    }

    public static boolean isMissing(MathElement node) {
        return  ((ImageNode) node).missing;
    }

    public static String getName(MathElement node) {
        return  ((ImageNode) node).name;
    }
    /**
     * A set name wins; the empty name every node starts with falls back to the ImageItem key.
     */
    public static String getDisplayName(MathElement node) {
    	String name =((ImageNode) node).name;
    	if (!name.equals(""))
    		return name;
    	return getImageKey(node);
    }
    /* name of the image's own .eplw file, as saveAll looks it up */
    public static String name(MathElement node) { return getDisplayName(node); }
    public static String getImageKey(MathElement node) {
        return ImageItem.nameOf(((ImageNode) node).imageData);
    }

    public static void setName(MathElement node, String name) {
        ((ImageNode) node).name = name;
    }

    public static int getWidth(MathElement node) {
        return ImageItem.widthOf(((ImageNode) node).imageData);
    }

    public static int getHeight(MathElement node) {
        return  ImageItem.heightOf(((ImageNode) node).imageData);
    }
    public static BufferedImage getImage(MathElement node) {
            return  ImageItem.imageOf(((ImageNode) node).imageData);
        }

 
    /**
     * Two nodes are equal only when they share the same ImageItem object, not when their pixels
     * match.
     */
    public static boolean areEqual(MathElement node,MathElement node2) {
        if (((ImageNode) node).imageData == ((ImageNode) node2).imageData)
            return true;
        return false;
    }

    /**
     * Display names are searched first across the whole list, so a node named "x" is found before
     * another node whose image key is "x"; null comes back when neither pass matches.
     */
    public static MathElement findByName(BoardView p, String name) {
        MathElement c = p.getImages();
        while (c != null) {
            MathElement node = (MathElement) ConsList.car(c);
            if (name.equals(getDisplayName(node)))
            	return (MathElement) node;
            c = ConsList.cdr(c);
        }
    	// sinon, recherche par le nom de l'image
       c = p.getImages();
       while (c != null) {
           MathElement node = (MathElement) ConsList.car(c);
           if (name.equals(getImageKey(node)))
           	return (MathElement) node;
           c = ConsList.cdr(c);
       }
       return null;
    }

  /* 
   * traduit un texte contenant des blocs d'images en base64,
   * chacun ouvert par imageStartMarker suivi du nom et fermé par imageEndMarker;
   * rend la liste des paires (nom, nom de l'image)
   */
    public static MathElement parseImages(BoardView p,StringBuffer img,int start,int nextStart) {
            // start must point at a start marker, since each pass first skips its length. For a
            // block "<start marker>pic1\n<data><end marker>", the name runs up to the first space
            // or control character, giving "pic1". The data begins after the next newline, or
            // after the next space when no newline follows.
            MathElement initVal = (MathElement)null;
            int len = img.length();
            int strLen = imageStartMarker.length();
            while (true) {
                start += strLen;
                int pos = start;
                while (pos < len && img.charAt(pos) > ' ')pos++;
                String name = img.substring(start, pos);
                start = img.indexOf("\n", pos) + 1;
                if (start == 0)
                	start = img.indexOf(" ", pos) + 1;

               // Without an end marker the pairs parsed so far are returned and the rest is left
               // unread.
               int end = img.indexOf(imageEndMarker,start);
                // on devrait tester aussi que taille entre marqueurs faible avant interprétation
                if (end < 0) return initVal;
                String nodeStringContent = img.substring(start, end);
                BufferedImage baseImage = decodeImage(nodeStringContent);
                
                // A block whose bytes ImageIO cannot read gives a null image and so a missing
                // node.
                MathElement node=getOrCreate(p,baseImage);
                // attention on ajoute en tete, la liste est donc inversée
                String imageName = getDisplayName(node);
                initVal = ConsList.cons(new ConsList(Symbol.of(name), Symbol.of(imageName)), initVal);
                // The search resumes at the end marker, which does not match the start marker, so
                // it finds the next block; one at or beyond nextStart ends the loop and is left to
                // the caller.
                start = img.indexOf(imageStartMarker, end);
                if (start < 0 || start >= nextStart) break;
            }
            return initVal;
    }
   
    
    public static MathElement parse(BoardView p, StringBuffer img, int start, int nextStart) { return parseImages(p, img, start, nextStart); }

    public static MathElement loadImage(BoardView p,String path) {
        return loadImageOrDefault(p, path,true);
    }
    public static MathElement loadImageOrDefault(BoardView p,String path,boolean grayDefault) {
        BufferedImage baseImage = readImageFile(p,path, grayDefault);
        if (baseImage == null) return  null;
        return getOrCreate(p,baseImage);
    }
    /**
     * Class.getResource resolves the path against this class's package unless it starts with "/".
     * A missing resource or unreadable data is swallowed and leaves null, or the placeholder image
     * when grayDefault is set.
     */
    public static Image readImage(String path, boolean grayDefault) {
        BufferedImage baseImage = null;
        try {
            URL u = ImageNode.class.getResource(path);
            baseImage = ImageIO.read(u);
        } catch (Exception ex) {
        }
        if (baseImage == null&& grayDefault){
        	baseImage=ImageItem.placeholder();
        }
        return  baseImage;
    }
     /**
      * Same lookup and fallback as readImage, returning the BufferedImage type; a null here makes
      * loadImageOrDefault return null.
      */
     public static BufferedImage readImageFile(BoardView p,String path, boolean grayDefault) {
        BufferedImage baseImage = null;
        try {
            URL u = ImageNode.class.getResource(path);
            baseImage = ImageIO.read(u);
        } catch (Exception ex) {
        }
        if (baseImage == null&& grayDefault){
        	baseImage=ImageItem.placeholder();
        }
        return  baseImage;
    }   
    /* charge une image depuis un fichier, ou depuis une ressource si le nom commence par %
     */
    public static MathElement loadFromFile(BoardView p,String fileName, boolean warning) {
        // The node is wrapped in an image-tagged MathAtom with the node as its only content. An
        // IOException, including an unknown "%" resource, gives null, and the alert shows only
        // when warning is set.
        MathElement result = (MathElement) null;
        try {
            BufferedImage baseImage=null;
            if (fileName.startsWith("%")) {
                 URL u = ImageNode.class.getResource(fileName.substring(1));
                 if (u == null)
                     throw new IOException(fileName);
                 baseImage = ImageIO.read(u);
            } else    
                baseImage = ImageIO.read(new File(fileName));
            MathElement nd =  getOrCreate(p,baseImage);
            result = MathAtom.create(TagKeys.tagImage,
                    (ConsList) null, new ConsList(nd),  "");
        } catch (IOException ex) {
            if (warning)
            	StringUtil.alert("Erreur lecture image");
        }
        return result;
    }

    public static MathElement load(BoardView p, String fileName, boolean warning) { return loadFromFile(p, fileName, warning); }

    public static BufferedImage decodeImage(String data) {
        BufferedImage value = null;
        // The MIME decoder accepts the line breaks that split long base64 text. Malformed base64
        // throws IllegalArgumentException out of this method, as only the image reading below is
        // inside the try.
        byte[] buf = Base64.getMimeDecoder().decode(data);
        ByteArrayInputStream in = new ByteArrayInputStream(buf);
        try {
            value = ImageIO.read(in);
        } catch (Exception ex) {
        	StringUtil.alert("decodeImage : " + ex.getMessage());
        }
        return value;
    }

    public static int loadImages(BoardView p, MathElement term) { return saveAll(p, term); }

    public static int saveAll(BoardView p, MathElement term) { // charge les images manquantes depuis les fichiers .eplw du document
        // Count of nodes filled from files; the tree is rebuilt only when at least one was.
        int n = 0;
        String docPath = p.getPath(); 
        int extPos = StringUtil.extensionIndex(docPath);
        MathElement nodes = MathElement.combineNodes(term, TagKeys.tagImage);
        while (nodes != null) {
            ImageNode node = (ImageNode) (MathElement) ConsList.car(nodes);
            if (node.missing) {
                // For docPath "notes.epl" with extPos 5 the file is notes_.epl, then the
                // separator, then the display name plus ".eplw"; a path with no extension gets "_"
                // in front instead.
                String path = "";
                if (extPos < 0)
                    path = "_"+docPath + AppState.separator + getDisplayName(node) + ".eplw";
                else
                    path = docPath.substring(0, extPos) + "_"
                            + docPath.substring(extPos)
                            + AppState.separator + getDisplayName(node) + ".eplw";

                // markSaved receives the file's text, not its name; a node whose text fails to
                // load stays missing.
                if (markSaved(node, FileStore.readFileText(path)))
                    n++;
            }
            nodes = ConsList.cdr(nodes);
        }
        if (n > 0)
            expandGroups(term);
         return n;
    }

    /* reconstruit l'arbre en préparant les nœuds image qu'il contient
     */
    public static MathElement expandGroups( MathElement tree) {
    	// A tree with no image node is returned unchanged, which also ends the recursion in
    	// image-free branches.
    	if (MathElement.combineNodes(tree, TagKeys.tagImage)==null)
    		return tree;
    	// An image atom is returned as is after isTextReady is called on it, and its content is
    	// not walked.
    	if (tree.getType()==TagKeys.tagImage) {
    			((Sizer)tree).isTextReady();
    			return tree;
    	}
    	MathElement i=(MathElement )tree.getFirst();
    	MathElement newContent=null;
    	// Children are consed in reverse, and reverseInPlace restores their order before
    	// withContent builds the new node.
    	while (i !=null) {
    		newContent = ConsList.cons(expandGroups(ConsList.car(i)), newContent);
    		i= ConsList.cdr(i);
    	}

        return MathAtom.withContent(tree, ConsList.reverseInPlace(newContent));
    }


    public static boolean markSaved(MathElement node, String fileName) {
        // The node's ImageItem decodes the text; missing is cleared only when that succeeds.
        if (!((ImageNode) node).imageData.loadEncoded(fileName) )
            return false;
        ((ImageNode) node).missing = false;
        return true;
    }

    public static MathElement scaledCopy(BoardView p , String baseName, int width) {
        MathElement imgSource = loadFromFile(p,baseName, false);
        // Unreadable files, and images narrower or shorter than 4 pixels, give null; the load is
        // silent since warning is false.
        if ((imgSource == null) || (imgSource.getWidth() < 4) || (imgSource.getAscent() < 4))
            return null;
        // Scale as a percentage of the image width: width 200 against 400 gives 50.
        int rsc = (int) Math.round(100.0 * width / imgSource.getWidth());
        return StyleUtil.applyFlagsToNode(imgSource, -1, -1, rsc);
    }

   }
