/*
 * Picks, builds and caches the AWT fonts used to draw and measure text and math, and edits the
 * style labels that carry a colour level and an id. A label is a base style and a suffix joined by
 * "%"; the suffix holds field:value pairs split by ';', among them "quote" for a colour level 0 to
 * 4 and "id" for a paragraph number. init must run first, because it creates the shared Graphics
 * that the measuring methods use and settles the text and math families before any font is built.
 * Fonts are derived on demand and kept in per-family lists, one entry per style and size.
 */
package app.format;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import app2.AppState;

public class TextFonts {

	/**
	 * Candidate text families with their sizes, tried in order by chooseFontFamily, which consumes
	 * the string as it goes, so it is shorter or empty after init.
	 */
	public static String fontSpecs = "Bodoni MT:24|Century Schoolbook:22|Century:22|Calibri:24";

	public static String serifFamily="Serif";
	public static int defaultStyle = Font.PLAIN;
	public static int defaultSize = 24;
	public static String fontFamily = "Serif";
	public static int fontSize = 24;
	public static String mathFamily = "Cambria Math";
	public static int mathSize = 24;
	public static int boldStyle = Font.BOLD;
	public static int plainStyle = Font.PLAIN;
	public static int zeroValue = 0;
	// noms des polices de texte et des lettres en math, fixes par init
	public static String textFont = serifFamily;
	public static String mathLetterFont = fontFamily;

	private static Font baseFont = null;
	private static Font mathFont = null;
	private static Font serifFont = null;
	private static Font serifFallbackFont = null;
	/**
	 * Caches of fonts derived from mathFont, baseFont, serifFont and the fixed fallback; each is
	 * searched linearly by size and style, and only serifFontCache is ever cleared, by
	 * setTextFont.
	 */
	private static ArrayList derivedFonts = new ArrayList();
	private static ArrayList baseFontCache = new ArrayList();
	private static ArrayList serifFontCache = new ArrayList();
	private static ArrayList serifFallbackCache = new ArrayList();

	public static int minSize = 4;
	public static int maxSize = 8;
	public static Color textColor = Color.black;
	private static Color orangeColor = new Color(255, 192, 0);
	private static Color darkRedColor = new Color(176, 66, 0);
	private static Color greenColor = new Color(0, 176, 112);

	private static GraphicsEnvironment graphicsEnvironment =GraphicsEnvironment.getLocalGraphicsEnvironment ();
	/**
	 * Read once when the class loads, so isFontAvailable does not see fonts installed afterwards.
	 */
	private static String[] availableFamilies =graphicsEnvironment.getAvailableFontFamilyNames();
	private static Graphics measureGraphics;
	private static FontMetrics fontMetrics;

	public static boolean  isFontAvailable(String family) {

		// Case-insensitive match against the installed family names.
		for (int i = 0; i < availableFamilies.length; ++i) {
			if (family.equalsIgnoreCase (availableFamilies[i]))
				return true;
		}
		return false;
	}	

	/**
	 * 40% of the size in integer arithmetic, multiplying first: 24 gives 96 / 10 = 9.
	 */
	public static int scaleSize(int fontSize) {

		return fontSize * 4 / 10 ;

	}	


	/*  
	 * décale le niveau de couleur (champ quote) du style, borné entre 0 et 4
	 */
	public static String shiftColorLevel(String lab,int deltaColor) {

		String oldBaseStyle = StyleUtil.baseStyle(lab);
		String oldSuffixStyle = StyleUtil.suffixStyle(lab);
		//alterer color niveau 
		String val =StringUtil.getField(oldSuffixStyle, ';',"quote", ':');
		// Only the first character counts, and a missing field is level 0. With quote 1, a delta
		// of 2 gives '3', while the -10 used by withNegativeId falls below '0' and is clamped to
		// '0'.
		char colorChar = val.equals("") ? '0' :val.charAt(0);
		char newColor = (char) (colorChar + deltaColor);
		if (newColor< '0' )
			newColor= '0';
		else if (newColor > '4')
			newColor= '4';
		String newSuffixStyle=StringUtil.setField(oldSuffixStyle, ';',"quote", ':', String.valueOf((char)newColor));

		return  oldBaseStyle+"%"+newSuffixStyle;
	}


	/*
	 * décale le niveau de citation (champ quote) du style : c'est le niveau de couleur
	 */
	public static String indentStyle(String lab, int step) {
		return shiftColorLevel(lab, step);
	}

	/**
	 * Each step scales the zoom by 115%, or by 86% for a negative step, as zoomPlus and zoomMoins
	 * do in StyleUtil.styleFlagsFor.
	 */
	public static String enlarge(String style, int steps) {
		// Zero steps return the style unchanged.
		for (int i = 0; i < Math.abs(steps); i++)
			style = StyleUtil.buildStyle(style, -1, -1, steps > 0 ? 115 : 86);
		return style;
	}

	public static String setStyleProperty(String lab, String value, String field) {
		return replaceValue(lab, value, field);
	}

	/**
	 * Despite its name, color is any value written into the given field; the other suffix fields
	 * are kept.
	 */
	public static  String replaceValue(String lab,String color , String field ) {

		String oldBaseStyle = StyleUtil.baseStyle(lab);
		String oldSuffixStyle = StyleUtil.suffixStyle(lab);

		String newSuffixStyle=StringUtil.setField(oldSuffixStyle, ';',field, ':', color );


		return  oldBaseStyle+"%"+newSuffixStyle;
	}


	public static  String getAttributeValue(MathElement word, String tagName) {

		String oldSuffixStyle = StyleUtil.suffixStyle(word.getLabel());
		return StringUtil.getField(oldSuffixStyle, ';',tagName, ':');
	}
	public static  int getIdValue(MathElement word) {

		String s = TextFonts.getAttributeValue(word,"id");
		return StringUtil.parseIntAt(s, 0,0);
	}
	/** le numero (id) d'un paragraphe en live, 0 s'il n'en a pas */
	public static int paragraphNumber(MathElement paragraph) {
		return getIdValue(paragraph);
	}

	/** l'attribut de largeur maximale (largeurMax w) d'un paragraphe de largeur w */
	public static MathElement widthAttr(String lab, int width) {
		// Builds a (tagLargeurMax, width) pair with the width as an IntTerm.
		return new ConsList(TagKeys.tagLargeurMax, IntTerm.createFromCode(width));
	}
	public static Color getColor(MathElement word) {
		if (word == null)
			return Color.black;
		return  colorForLevel(getLevel(word));
	}
	public static Color colorForLevel(int colorLevel) {

		// Levels outside 0 to 4, such as those from a non-digit quote value, fall back to black.
		if (colorLevel == 0)
			return Color.black;
		else if (colorLevel == 1)
			return Color.blue;
		else if (colorLevel == 2)
			return orangeColor;
		else if (colorLevel == 3)
			return greenColor;
		else if (colorLevel == 4)
			return Color.red;
		else
			return Color.black;
	}
	public static String getColorName(MathElement word) {
		if (word == null) return "black";
		int colorLevel= getLevel(word);		
		if (colorLevel == 0)
			return "black";
		else if (colorLevel == 1)
			return "blue";
		else if (colorLevel == 2)
			return "magenta";
		else if (colorLevel == 3)
			return "green";
		else if (colorLevel == 4)
			return "red";
		else
			return "black";

	}
	public static Color getColorForType(MathElement word) {
		// Tags are compared by reference, so only the shared TagKeys constants match; anything
		// else is black.
		if (word == TagKeys.tagRouge || word == TagKeys.tagOperateurRouge)			
			return Color.red;	
		if (word == TagKeys.tagOrange)
			return orangeColor;
		if (word == TagKeys.tagBleu)
			return Color.blue;
		if (word == TagKeys.tagVert)
			return Color.green;
		return Color.black;
	}
	public static String getColorNameForType(MathElement word) {
		if (word == TagKeys.tagRouge || word == TagKeys.tagOperateurRouge)			
			return"red";	
		if (word == TagKeys.tagOrange)
			return "orange";
		if (word == TagKeys.tagBleu)
			return "blue";
		if (word == TagKeys.tagVert)
			return "green";
		return "black";
	}
	public static  String getRawValue(MathElement word) {

		String oldSuffixStyle = StyleUtil.suffixStyle(word.getLabel());
		return  StringUtil.getField(oldSuffixStyle, ';',"quote", ':');
	}
	public static int getLevel(MathElement word) {
		if (word == null) 				
			return 0;
		String val =TextFonts.getRawValue(word);
		if (val.equals("")) return 0;
		// A digit maps to its value, "3" giving 3; other first characters give numbers outside 0
		// to 4.
		char colorChar=val.charAt(0);
		return (int)(colorChar -'0');
	}



	public static Font getFont(String name,String style) {

		int canvStyle =StyleUtil.flagCodeOf(style);
		// The size is mathSize scaled by the style's size percentage.
		int canvSize =StyleUtil.percentOf(mathSize, StyleUtil.sizePercentOf(style));
		return getFontFor(name,  canvStyle,  canvSize);
	}
	public static Font getFontFor(String name,int canvStyle, int canvSize) {

		// The base and math fonts are built once, from the families set at the first call; later
		// changes to fontFamily or mathFamily do not reach them or their caches.
		if (baseFont==null)
			baseFont = new Font(fontFamily, Font.PLAIN, fontSize);
		if (mathFont==null)
			mathFont = new Font(mathFamily, Font.PLAIN, mathSize);
		// Empty text, text starting with a letter or digit, or a first character the math font
		// cannot show uses the base font. "x" takes the base font, while an operator sign that
		// mathFont can display takes the math font.
		if (name.equals("") ||Character.isLetterOrDigit(name.charAt(0)) ||
				!mathFont.canDisplay(name.charAt(0)) )
			return getBaseFont(canvStyle,canvSize);
		return getDerivedFont(canvStyle,canvSize);
	}

	public static Font getDerivedFont(int canvStyle, int canvSize) {
		// A miss derives a new font and keeps it, so each size and style pair is built once.
		for (int i = 0; i < derivedFonts.size(); i++) {
			Font f = (Font) derivedFonts.get(i);
			if (f.getSize() == canvSize && f.getStyle() == canvStyle)
				return f;
		}
		Font f = mathFont.deriveFont(canvStyle, canvSize);
		derivedFonts.add(f);
		return f;
	}
	public static Font getBaseFont(int canvStyle, int canvSize) {
		for (int i = 0; i < baseFontCache.size(); i++) {
			Font f = (Font) baseFontCache.get(i);
			if (f.getSize() == canvSize && f.getStyle() == canvStyle)
				return f;
		}
		Font f = baseFont.deriveFont(canvStyle, canvSize);
		baseFontCache.add(f);
		return f;
	}



	public static Font getFontByName(String style) {

		int canvStyle =StyleUtil.flagCodeOf(style);
		// Text sizes scale from defaultSize, the size that chooseFontFamily or setTextFont picked.
		int canvSize =StyleUtil.percentOf(defaultSize,StyleUtil.sizePercentOf(style) );

		return getSerifFont(canvStyle, canvSize);
	}
	public static Font getSerifFont(int canvStyle, int canvSize) {
		// The cache is checked before serifFont exists; this holds because setTextFont clears both
		// together.
		for (int i = 0; i < serifFontCache.size(); i++) {
			Font f = (Font) serifFontCache.get(i);
			if (f.getSize() == canvSize && f.getStyle() == canvStyle)
				return f;
		}
		if (serifFont==null) {
			String familyName=serifFamily;
			// In chat mode the text font is SansSerif whatever serifFamily says.
			if (AppState.isChat())
				familyName="SansSerif";
			serifFont = new Font(familyName, Font.PLAIN, defaultSize);
		}
		Font f = serifFont.deriveFont(canvStyle, canvSize);
		serifFontCache.add(f);
		return f;
	}
	/**
	 * The text font picked in the font chooser: the shared text font and its cache are dropped, so
	 * text is measured and drawn in this family and size from now on.
	 */
	public static void setTextFont(String family, int size) {
		serifFamily = family;
		textFont = family;
		defaultSize = size;
		serifFont = null;
		serifFontCache.clear();
	}
	public static Font getSerifFallbackFont(int canvStyle, int canvSize) {
		// Fixed Serif at 24 points, unaffected by setTextFont or chat mode.
		if (serifFallbackFont==null) {
			serifFallbackFont = new Font("Serif", Font.PLAIN, 24);
		}
		for (int i = 0; i < serifFallbackCache.size(); i++) {
			Font f = (Font) serifFallbackCache.get(i);
			if (f.getSize() == canvSize && f.getStyle() == canvStyle)
				return f;
		}
		Font f = serifFallbackFont.deriveFont(canvStyle, canvSize);
		serifFallbackCache.add(f);
		return f;
	}

	private static void chooseFontFamily() {
		// Chat mode takes SansSerif at 20 and leaves fontSpecs untouched.
		if (AppState.isChat()) {
			serifFamily="SansSerif";
			defaultSize=20;
			return;
		}
		int sz = 24;
		while (true) {
			if (fontSpecs.equals(""))
				return;
			String fs;
			int fsPos = fontSpecs.indexOf('|');
			// Each pass removes the first "family:size" entry; an entry with no ':' keeps the size
			// of the entry before it, 24 for the first.
			if (fsPos < 0) {
				fs = fontSpecs;
				fontSpecs = "";
			} else {
				fs = fontSpecs.substring(0, fsPos);
				fontSpecs = fontSpecs.substring(fsPos + 1);
			}
			int sizePos = fs.indexOf(':');
			String family = fs;
			if (sizePos >= 0) {
				sz = StringUtil.parseIntAt(fs, sizePos + 1, 24);
				family = fs.substring(0, sizePos);
			}
			// With the default list, if Bodoni MT is not installed but Century Schoolbook is, the
			// text font becomes Century Schoolbook at 22; if no entry is installed, serifFamily
			// and defaultSize keep their earlier values.
			if (isFontAvailable(family)) {			
				serifFamily = family;
				defaultSize = sz;
				break; // s'arrête à la première police disponible
			}
		}
	}	

	public static void init() {

		// One off-screen Graphics serves every measurement and is never drawn to the screen.
		measureGraphics =new BufferedImage(400,400, BufferedImage.TYPE_INT_RGB).getGraphics();

		// This must run before the first getFontFor, which builds mathFont from mathFamily only
		// once.
		if (!TextFonts.isFontAvailable(mathFamily))
			mathFamily = "Serif";
		TextFonts.chooseFontFamily();
		textFont = serifFamily;
		mathLetterFont = fontFamily;
	}

	public static int measureWidth(String text, String style) {
		// Each call sets the shared Graphics' font and replaces fontMetrics, so the width is read
		// straight after.
		measureGraphics.setFont(getFont(text,  style));
		fontMetrics = measureGraphics.getFontMetrics();
		return fontMetrics.stringWidth(text);
	}
	public static int measureWidthWithFont(String text, String fontName) {
		measureGraphics.setFont(getFontByName(fontName));
		fontMetrics = measureGraphics.getFontMetrics();
		return fontMetrics.stringWidth(text);
	}
	public static float sizeToFloat(int size) {
		// The size is a percentage: 100 gives 1.3F before atLeastMinScale applies its lower bound.
		return( StyleUtil.atLeastMinScale(1.3F * size / 100)	) ;
	}

	public static MathElement withDefaultId(MathElement word) {
		int id =TextFonts.getIdValue(word);
		if ( id ==0) // pas d'id
			return word;
		// A word with a non-zero id gets id "0"; the rest of its label is kept.
		return MathAtom.withLabel(word,
				TextFonts.replaceValue(word.getLabel(), "0" ,"id") );
	}
	public static MathElement withId(MathElement word, String id) {
		return MathAtom.withLabel(word,
				TextFonts.replaceValue(word.getLabel(), id,"id") );
	}
	public static MathElement withNegativeId(MathElement word) {
		// Shifting by -10 clamps any colour level to 0, and the id is then set to "0".
		return MathAtom.withLabel(word,
				TextFonts.replaceValue(
						TextFonts.shiftColorLevel(word.getLabel(), -10),"0","id"));
	}
}
