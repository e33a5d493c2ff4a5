/*
 * Keeps the application's on-disk data. It reads and writes whole text files in UTF-8, appends log
 * lines, and converts the MathElement trees held in AppState to text and back. Recent and
 * favourite lists are cons lists of parsed rows: updateEntry moves a key to the front and caps the
 * list at maxLength, while updateOrAddEntry replaces an entry in place or appends one up to
 * capacity, then drops the key from the matching recent list. Most public list updaters change an
 * AppState field and then call saveDataFiles, so the files on disk follow memory. loadConfig and
 * saveConfig map the options tree to AppState and Settings key by key; the remaining methods wrap
 * java.io.File calls and start jar files.
 */
package rules;

import app.format.ConsList;
import app.format.FormulaInsertion;
import app.format.IntTerm;
import app.format.MapTerm;
import app.format.MathElement;
import app.format.StringUtil;
import app.format.Symbol;
import app.format.TagKeys;
import app2.AppState;
import app2.Messages;
import app2.Settings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileStore {
	/**
	 * maxLength (60) caps the lists built by updateEntry and updateEntryList, keepLength (30) is
	 * the cut used by trimToKeepLength, and capacity (30) is the most entries updateOrAddEntry
	 * will append to a favourites list.
	 */
	private static int maxLength = 60, keepLength = 30, capacity = 30;
	
	/**
	 * The log file sits directly in the AppState.nameLabel directory; startLog and logLine both
	 * use this path.
	 */
	public static String getLogPath() {
		return new StringBuilder().append(AppState.nameLabel).append(AppState.separator).append("epsilonwriter.log").toString();
	}

	public static String getInstallKeyPath() {
		return new StringBuilder().append(AppState.nameLabel).append(AppState.separator).append("epsilonwriterInstallKey.log").toString();
	}

	/**
	 * Returns false if the file could not be opened or written, and callers in this class ignore
	 * that result.
	 */
	public static boolean writeFile(String path, String text) {
		return writeFileWithEncoding(path,text,"UTF-8");
	}

	/**
	 * FileOutputStream replaces any existing content at path. Any exception, including an unknown
	 * encoding name, is turned into a false return. The finally block closes the writer again when
	 * the write failed part way.
	 */
	private static boolean writeFileWithEncoding(String path, String text, String encoding) {
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path),encoding));
			writer.write(text);
			writer.close();
			return true;
		}	catch(Exception e) {
		return false;
		}	finally {
			if(writer!=null)
			try {
			 writer.close();
			} catch(Exception e) {}
		}
	}

	public static boolean readFile(String path, StringBuffer buffer) {
		return readFileWithEncoding(path,"UTF-8",buffer);
	}

	/**
	 * Reads one char at a time into the caller's buffer, which is cleared first and cleared again
	 * on failure. A failed read therefore never leaves partial text behind and always returns
	 * false.
	 */
	public static boolean readFileWithEncoding(String path, String encoding, StringBuffer buffer) {
		boolean utf8 = encoding.equals("UTF-8");
		buffer.setLength(0);
		
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(path),encoding));
			int ch = reader.read();
			
				while(ch >= 0) {
			
					// Only for UTF-8, every U+FEFF character is skipped wherever it occurs, not
					// just a leading byte-order mark. Other encodings keep it.
					if(!utf8||(char)ch!='\ufeff') {
						buffer.append((char)ch);}
						ch = reader.read();
					}
			
					reader.close();
				
			return true;
				}	catch (Exception e) {
				buffer.setLength(0);
			return false;
			}	finally {
				if(reader!=null)
				try {
				 reader.close();
				} catch(Exception e) {}
			}
	}

	/**
	 * A missing or unreadable file gives an empty string, because readFile clears the buffer on
	 * failure.
	 */
	public static String readFileText(String path) {
		StringBuffer buffer = new StringBuffer();
			readFile(path,buffer);
		return buffer.toString();
	}

	/**
	 * Returns null both for a missing file and for an empty one, since only the buffer length is
	 * checked. loadConfig relies on this null to detect a first run.
	 */
	public static MathElement loadDocument(String path) {	
		StringBuffer buffer = new StringBuffer();
			readFile(path,buffer);
		if(buffer.length()==0) {
		return null;}
		
		return MathElement.parseBuffer(null,buffer,true,"",new ConsList(100,65));
	}

	/**
	 * Writes six list trees, each to its own file named in AppState under the nameLabel directory,
	 * in the 'F' text form. Write failures are not reported.
	 */
	public static void saveDataFiles() {
		writeFile(new StringBuilder().append(AppState.nameLabel).append(AppState.separator).append(AppState.recentFilesName).toString(),MathElement.toText(AppState.recentFilesData,'F',true));
		writeFile(new StringBuilder().append(AppState.nameLabel).append(AppState.separator).append(AppState.recentDirsName).toString(),MathElement.toText(AppState.recentDirsTree,'F',true));
		writeFile(new StringBuilder().append(AppState.nameLabel).append(AppState.separator).append(AppState.favoriteFilesName).toString(),MathElement.toText(AppState.favoriteFilesTree,'F',true));
		writeFile(new StringBuilder().append(AppState.nameLabel).append(AppState.separator).append(AppState.favoriteDirsName).toString(),MathElement.toText(AppState.favoriteDirsTree,'F',true));
		writeFile(new StringBuilder().append(AppState.nameLabel).append(AppState.separator).append(AppState.favoriteUrlName).toString(),MathElement.toText(AppState.favoriteUrlTree,'F',true));
        writeFile(new StringBuilder().append(AppState.nameLabel).append(AppState.separator).append(AppState.recentUrlName).toString(),MathElement.toText(AppState.recentUrlTree,'F',true));
	}

	public static void saveEntriesFile() {
        writeFile(new StringBuilder().append(AppState.nameLabel).append(AppState.separator).append(AppState.webLocationsFile).toString(),MathElement.toText(AppState.premiumTree,'F',true));
	}

	/**
	 * First moves siteHome to the front of questionTree, then pushes the (site, pseudo, user)
	 * triple onto resultTree and writes only resultTree to the web pseudos file.
	 */
	public static void saveSession() {
		FileStore.updateList(AppState.siteHome);
		AppState.resultTree = FileStore.updateEntryList(AppState.resultTree,AppState.siteHome,AppState.pseudo,AppState.userName);
        writeFile(new StringBuilder().append(AppState.nameLabel).append(AppState.separator).append(AppState.webPseudosFile).toString(),MathElement.toText(AppState.resultTree,'F',true));
	}

	/**
	 * Each entry is a three-item list of parsed rows. An existing entry with the same site and
	 * pseudo is unlinked first, so repeating a login moves it to the front rather than duplicating
	 * it. A new entry on a full list of 60 gives 61, and the last one is dropped.
	 */
	private static MathElement updateEntryList(MathElement list, String site, String pseudo, String userName) {
		MathElement rest = removeEntry(list,site,pseudo);
		MathElement result = ConsList.cons(new ConsList(FileStore.parseLine(site),FileStore.parseLine(pseudo),FileStore.parseLine(userName)),rest);
		
			if(ConsList.length(result)>FileStore.maxLength) {
			result = ConsList.removeLast(result);}
		
		return result;
	}

	/**
	 * Matches on the trimmed text of an entry's first and second items and removes only the first
	 * match. A middle match is unlinked by mutating the previous cell, so the caller's list is
	 * changed in place. The returned head differs from the argument only when the first cell
	 * matched.
	 */
	public static MathElement removeEntry(MathElement list, String first, String second) {
		MathElement head = list;
		MathElement previous = null;
		
			while (list != null) {
				MathElement entry = ConsList.car(list);
				String entryFirst = FormulaInsertion.trimmedText(ConsList.car(entry));
				String entrySecond = FormulaInsertion.trimmedText(ConsList.second(entry));
				
					if(first.equals(entryFirst)&&second.equals(entrySecond)) {
						if(previous==null) {
						head = ConsList.cdr(list);}
						
						else {
						ConsList.setCdr(previous,ConsList.cdr(list));}
					
					return head;}
				
				previous = list;
				list = ConsList.cdr(list);
			}
		
		return head;
	}

	public static void updateList(String key) {
		AppState.questionTree = FileStore.updateEntry(key,"",AppState.questionTree);
	}

	/**
	 * Does nothing in chat mode. A file already among the favourites is not added to the recent
	 * files, and its folder, derived with StringUtil.toSecondaryKey, is likewise skipped when it
	 * is a favourite folder.
	 */
	public static void updateLists(String key, String label) {
		if(AppState.isChat()) {
		return;}
		
			if(!FileStore.containsEntry(key,AppState.favoriteFilesTree)) {
			AppState.recentFilesData = FileStore.updateEntry(key,label,AppState.recentFilesData);}
		
		String secondaryKey = StringUtil.toSecondaryKey(key);
			
			if(!FileStore.containsEntry(secondaryKey,AppState.favoriteDirsTree)) {
			AppState.recentDirsTree = FileStore.updateEntry(secondaryKey,"",AppState.recentDirsTree);}
		
		FileStore.saveDataFiles();
	}

	/**
	 * Favourite files are added with an error message when full, while the folder side passes
	 * false so a full folder list stays silent. In both cases saveDataFiles runs afterwards.
	 */
	public static void updateSecondary(String key, String label) {
		AppState.favoriteFilesTree = FileStore.updateOrAddEntry(key,label,AppState.favoriteFilesTree,'F',true);
		AppState.favoriteDirsTree = FileStore.updateOrAddEntry(StringUtil.toSecondaryKey(key),"",AppState.favoriteDirsTree,'R',false);
		FileStore.saveDataFiles();
	}

	/**
	 * Mirrors updateLists for the URL lists: skipped in chat mode, and a key that is already a
	 * favourite is not pushed onto the recent list.
	 */
	public static void addWordEntry(String key, String label) {
		if(AppState.isChat()) {
		return;}
		
			if(!containsEntry(key,AppState.favoriteUrlTree))
            AppState.recentUrlTree = updateEntry(key,label,AppState.recentUrlTree);
		
		saveDataFiles();
	}

	public static void addSecondaryEntry(String key, String label) {
	    AppState.favoriteUrlTree = updateOrAddEntry(key,label,AppState.favoriteUrlTree,'U',true);
		saveDataFiles();
	}

	/**
	 * A non-empty label is joined after the key with AppState.menuSeparator between spaces. For
	 * example, key a.txt and label Notes become "a.txt <separator> Notes" before parsing; an empty
	 * label leaves just the key.
	 */
	private static MathElement buildEntry(String key, String label) {
		if(!label.equals(""))
			key = new StringBuilder().append(key).append(" ").append(AppState.menuSeparator).append(" ").append(label).toString();
		
		return FileStore.parseLine(key);
	}

	/**
	 * The text is written through Symbol.writeAll in 'F' form and escaped before parsing, so the
	 * result is one parsed row rather than raw text.
	 */
	private static MathElement parseLine(String text) {
		StringBuffer buffer = new StringBuffer();
			Symbol.writeAll(text,'F',false,buffer);
		return MathElement.parseAsRow(null,MathElement.escapeBuffer(buffer,false).toString(),true,false,"",new ConsList(200,65));
	}

	/**
	 * Searches for an entry whose normalized 'V' text equals key and replaces it in place,
	 * stopping at the first hit. If none is found and the list holds fewer than 30 entries, a new
	 * entry is appended. A full list leaves found at 0, and then nothing is removed from the
	 * recent list.
	 */
	private static MathElement updateOrAddEntry(String key, String label, MathElement list, char target, boolean showError) {
		int found = 0;
		MathElement node = list;
		
			while(found==0&&node!=null) {
				if(key.equals(StringUtil.normalizeValue(FormulaInsertion.textOfTarget(ConsList.car(node),'V')))) {
					ConsList.setCar(node,FileStore.buildEntry(key,label));
					found = 1;}
				
				node = ConsList.cdr(node);
			}
		
			if(found==0&&ConsList.length(list)<FileStore.capacity) {
				list = ConsList.appendNewItem(list,FileStore.buildEntry(key,label));
				found = 1;}
		
		if(found!=0) { /* we remove the entry from the matching recent list */
			
				// target picks which recent list loses the key: 'F' for files, 'R' for folders,
				// 'U' for URLs. Any other char removes nothing.
				if(target=='F')
				AppState.recentFilesData = removeEntryNamed(key,AppState.recentFilesData);
			
				if(target=='R')
				AppState.recentDirsTree = removeEntryNamed(key,AppState.recentDirsTree);
			
				if(target=='U')
                AppState.recentUrlTree = removeEntryNamed(key,AppState.recentUrlTree);}
			
			else if(showError)
			MessageDialogs.showMessage(Messages.translate("maxi_favoris_atteint"));
		
		return list;
	}

	/**
	 * The key is removed before the new entry is consed on, so the length only grows for a new
	 * key. For example, 60 entries plus a new key give 61, trimmed back to 60 by removeLast.
	 */
	private static MathElement updateEntry(String key, String label, MathElement list) {
		MathElement rest = removeEntryNamed(key,list);
		MathElement result = ConsList.cons(FileStore.buildEntry(key,label),rest);
		
			if(ConsList.length(result)>FileStore.maxLength) {
			result = ConsList.removeLast(result);}
		
		return result;
	}

	public static MathElement remove(String key, MathElement list) { return removeEntryNamed(key,list); }

	/**
	 * Like removeEntry, but it compares the key with the normalized 'V' text of each entry. It
	 * unlinks only the first match, in place when that match is not the head.
	 */
	public static MathElement removeEntryNamed(String key, MathElement list) {
		MathElement head = list;
		MathElement previous = null;
		
			while (list != null) {
				
                if(key.equals(StringUtil.normalizeValue(FormulaInsertion.textOfTarget(ConsList.car(list),'V')))) {
					
						if(previous==null) {
						head = ConsList.cdr(list);}
						
						else {
						ConsList.setCdr(previous,ConsList.cdr(list));}
					
					return head;}
				
				previous = list;
				list = ConsList.cdr(list);
			}
		
		return head;
	}

	/**
	 * Uses the same normalized 'V' text comparison as removeEntryNamed, so the two agree on what
	 * counts as the same key.
	 */
	public static boolean containsEntry(String key, MathElement list) {
		
			while (list != null) {
				
                if(key.equals(StringUtil.normalizeValue(FormulaInsertion.textOfTarget(ConsList.car(list),'V'))))
                    return true;
				
				list = ConsList.cdr(list);
			}
		
		return false;
	}

	/**
	 * Returns the list itself when it has 30 or fewer entries; otherwise ConsList.takeFirst gives
	 * the first 30.
	 */
	public static MathElement trimToKeepLength(MathElement list) {
		
			if(ConsList.length(list)<=keepLength)
            return list;
		
		return ConsList.takeFirst(list,keepLength);
	}

	/**
	 * Each entry of AppState.currentTree is treated as a pair. The first item's plain text is
	 * trimmed and compared exactly, and the second item of the first match is returned, or null
	 * when nothing matches.
	 */
	public static MathElement findByName(String name) {
		MathElement entry;
		
			for (MathElement list = AppState.currentTree; list != null; list = ConsList.cdr(list)) {
				entry = ConsList.car(list);
				
					if(MathElement.toPlainString(ConsList.car(entry)).trim().equals(name))
                    return ConsList.second(entry);
			}
		
		return null;
	}

	/**
	 * prefix and extension are tested against the lowercased file name, so they only match when
	 * given in lower case; an empty string matches any name. Subfolders are skipped. Null is
	 * returned when root is not a directory, when listing fails, and also when no file matches.
	 */
	public static MathElement listMatchingFiles(String root, String prefix, String extension) {
		File file;
		File[] files;
		File child;
		String name;
		String lowerName;
		MathElement result;

		file = new File(root);
			
			if(!file.isDirectory())
            return null;
			
		files = file.listFiles();

			if(files==null)
            return null;

    result = null;

			for(int i = 0; i<files.length; i++) {
				child = files[i];

					if(!child.isDirectory()) {		
						name = child.getName();
						lowerName = name.toLowerCase();

							if((prefix.equals("")||lowerName.startsWith(prefix))&&(extension.equals("")||lowerName.endsWith(extension))) {
							// Consing puts each new match in front, so the list is in the reverse
							// of listFiles order.
							result = ConsList.cons(Symbol.ofLiteral(new StringBuilder().append(root).append(AppState.separator).append(name).toString()),result);}}}

		return result;
	}

	/**
	 * Deletes only the plain files directly under root and ignores delete failures. Subfolders and
	 * their contents are left alone.
	 */
	public static void deleteFiles(String root) {
		File file;
		File[] files;

		file = new File(root);
			
			if(!file.isDirectory())
            return;
			
		files = file.listFiles();
			
			if(files==null)
            return;

			for(int i = 0; i<files.length; i++) {
				File child = files[i];
				
					if(!child.isDirectory())
                    child.delete();
			}
	}

	public static int countFiles(String root, String extension) {
		return countOrDeleteFiles(root,extension,false);
	}

		public static int deleteMatchingFiles(String root, String extension) {
		return countOrDeleteFiles(root,extension,true);
	}

	/**
	 * The extension is tested case-sensitively on the full root-plus-name path. In count mode
	 * every matching file is counted. In delete mode only files whose delete failed are counted,
	 * so 0 means every matching file was removed.
	 */
	private static int countOrDeleteFiles(String root, String extension, boolean delete) {
		File file;
		File[] files;
		int count;

		file = new File(root);
			
			if(!file.isDirectory())
            return(0);
			
		files = file.listFiles();
			
			if(files==null)
            return(0);
			
		count = 0;

			for(int i = 0; i<files.length; i++) {
				File child = files[i];

					if(!child.isDirectory()) {
						
							if(new StringBuilder().append(root).append(AppState.separator).append(child.getName()).toString().endsWith(extension)) {
								
								if(delete) {
									
										if(!child.delete())
                                        count++;
								}
									else
                                    count++;
							}
			}}
		
		return count;
	}

	/**
	 * A missing or empty options file leaves hasRecent true, and an empty MapTerm is used so that
	 * every lookup below has a tree to read.
	 */
	public static void loadConfig(String lang) {
	    AppState.recentFilesTree = loadDocument(new StringBuilder().append(AppState.nameLabel).append(AppState.separator).append(AppState.getOptionsFileName()).toString());
	    AppState.hasRecent = AppState.recentFilesTree==null;
			
			if(AppState.hasRecent)
            AppState.recentFilesTree = new MapTerm();
	    AppState.lastFile = MathElement.describeNodes(AppState.recentFilesTree,Symbol.ofLiteral("version"));
	    AppState.defaultLanguage = MathElement.describeNodes(AppState.recentFilesTree,Symbol.ofLiteral("langue_iso_secondaire"));

			// With no stored secondary language, the lang argument is used when showGrid is set.
			// The result is then forced to en unless it is fr; for example, a system language of
			// de becomes en.
			if(AppState.defaultLanguage.equals("")) {
				
                if(AppState.showGrid)
                AppState.defaultLanguage = lang; /* else, we choose the user's language */
				else
                    AppState.defaultLanguage = System.getProperty("user.language");
			
				if(!AppState.defaultLanguage.equals("fr"))
                    AppState.defaultLanguage = "en";
			}

	    AppState.languageCode = MathElement.describeNodes(AppState.recentFilesTree,Symbol.ofLiteral("langue_iso"));
	    AppState.languageName = MathElement.describeNodes(AppState.recentFilesTree,Symbol.ofLiteral("langue"));
	    Messages.currentLanguage = MathElement.describeNodes(AppState.recentFilesTree,Symbol.ofLiteral("fichier_langue"));
	    Messages.customLoaded = MathElement.combineNodes(AppState.recentFilesTree,Symbol.ofLiteral("fichierLangueIsWeb"))!=null;
		// The stored language is kept only if its code and file are both set and, for a non-web
		// file, at least one Messages.buildUrl call gives a non-empty string. Otherwise the code
		// falls back to defaultLanguage and the name and file are cleared.
		boolean valid = !AppState.languageCode.equals("")&&!Messages.currentLanguage.equals("");
		
			if(valid&&!Messages.customLoaded)
			valid = !Messages.buildUrl(true,true).equals("")||!Messages.buildUrl(false,true).equals("");
		
			if(!valid) {
			AppState.languageCode = AppState.defaultLanguage;
			AppState.languageName = "";
			Messages.currentLanguage = "";}
		
		AppState.pendingDir = MathElement.describeNodes(AppState.recentFilesTree,Symbol.ofLiteral("login"));
	    // The stored value is passed through unscrambleText and then decodeHexLetters, the reverse
	    // of the order saveConfig uses.
	    AppState.pendingUrl = MathElement.decodeHexLetters(MathElement.unscrambleText(MathElement.describeNodes(AppState.recentFilesTree,Symbol.ofLiteral("passwd"))));
	    AppState.localPath = MathElement.describeNodes(AppState.recentFilesTree,Symbol.ofLiteral("URL_site_connexion"));
	    Settings.decimals = MathElement.compareNodesAt(AppState.recentFilesTree,Symbol.ofLiteral("niveau_calcul"),7);
	
			if(AppState.accessLevel<2) {
	        Settings.enableHints = false; /* forced off below access level 2 */
	        Settings.enableUndo = false;}
			
			else {
	        Settings.enableHints = MathElement.combineNodes(AppState.recentFilesTree,Symbol.ofLiteral("traiter_termes_semblables"))!=null;
	        Settings.enableUndo = MathElement.combineNodes(AppState.recentFilesTree,Symbol.ofLiteral("combiner_exposants_positifs_negatifs"))!=null;}
	
	    Settings.indentSize = MathElement.compareNodesAt(AppState.recentFilesTree,Symbol.ofLiteral("math_auto"),3);
	    // These four flags use a different test from the others: they end up true unless the
	    // stored value is TagKeys.tagFaux, so a missing key turns them on. The flags tested with
	    // != null need a stored value to be on.
	    Settings.useSymbols = MathElement.combineNodes(AppState.recentFilesTree,Symbol.ofLiteral("envoi_chat_entree"))!=TagKeys.tagFaux;
	    Settings.useLabels = MathElement.combineNodes(AppState.recentFilesTree,Symbol.ofLiteral("son_nouveau_message"))!=TagKeys.tagFaux;
	    Settings.useTooltips = MathElement.combineNodes(AppState.recentFilesTree,Symbol.ofLiteral("son_avez_main"))!=TagKeys.tagFaux;
	    Settings.useShortcuts = MathElement.combineNodes(AppState.recentFilesTree,Symbol.ofLiteral("son_avez_plus_main"))!=TagKeys.tagFaux;
	    Settings.experimental = MathElement.combineNodes(AppState.recentFilesTree,Symbol.ofLiteral("popup_avec_alt"))!=null;
	    Settings.beta = MathElement.combineNodes(AppState.recentFilesTree,Symbol.ofLiteral("popup_avec_validation"))!=null;
	    Settings.enableRedo = MathElement.combineNodes(AppState.recentFilesTree,Symbol.ofLiteral("affi_latex_inconnu"))!=null;
	
			// Without an options file these five settings take fixed values instead of being read
			// from the empty tree.
			if(AppState.hasRecent) {
	        Settings.compactMode = false;
	        Settings.retryLimit = 3;
	        Settings.scale = 1;
	        Settings.snapEnabled = false;
	        Settings.smoothing = true;}
			
			else {
	        Settings.compactMode = MathElement.combineNodes(AppState.recentFilesTree,Symbol.ofLiteral("DND_EDITION_SEULE"))!=null;
	        Settings.retryLimit = MathElement.compareNodesAt(AppState.recentFilesTree,Symbol.ofLiteral("NIVEAU_AD"),3);
	        Settings.scale = MathElement.compareNodesAt(AppState.recentFilesTree,Symbol.ofLiteral("expliquer_algebre_dynamique"),1);
	        Settings.snapEnabled = MathElement.combineNodes(AppState.recentFilesTree,Symbol.ofLiteral("decrire_geste_algebre_dynamique"))!=null;
	        Settings.smoothing = MathElement.combineNodes(AppState.recentFilesTree,Symbol.ofLiteral("dupliquer_quand_calculs"))!=null;}

	    AppState.userName = StringUtil.normalizeName(MathElement.describeNodes(AppState.recentFilesTree,Symbol.ofLiteral("pseudo")));
	}

	public static void saveSettings() { saveConfig(); }

	/**
	 * Writes every field loadConfig reads back into the options tree before saving it. Flags read
	 * with the tagFaux test are stored with toFlagTag, and the others with toBoolTag, so a reload
	 * gives the same values.
	 */
	public static void saveConfig() {
		MathElement.insertNode(AppState.recentFilesTree,Symbol.ofOrNull("2.3"),Symbol.ofLiteral("version"));
		MathElement.insertNode(AppState.recentFilesTree,Symbol.ofOrNull(AppState.defaultLanguage),Symbol.ofLiteral("langue_iso_secondaire"));
		MathElement.insertNode(AppState.recentFilesTree,Symbol.ofOrNull(AppState.languageCode),Symbol.ofLiteral("langue_iso"));
		MathElement.insertNode(AppState.recentFilesTree,Symbol.ofOrNull(AppState.languageName),Symbol.ofLiteral("langue"));
		MathElement.insertNode(AppState.recentFilesTree,Symbol.ofOrNull(Messages.currentLanguage),Symbol.ofLiteral("fichier_langue"));
		MathElement.insertNode(AppState.recentFilesTree,StringUtil.toBoolTag(Messages.customLoaded),Symbol.ofLiteral("fichierLangueIsWeb"));
        MathElement.insertNode(AppState.recentFilesTree,Symbol.ofOrNull(AppState.pendingDir),Symbol.ofLiteral("login"));
        // The value is hex-encoded first and scrambled second, which is the inverse of the
        // decoding order in loadConfig.
        MathElement.insertNode(AppState.recentFilesTree,Symbol.ofOrNull(MathElement.scrambleText(MathElement.encodeHexLetters(AppState.pendingUrl))),Symbol.ofLiteral("passwd"));
        MathElement.insertNode(AppState.recentFilesTree,Symbol.ofOrNull(AppState.localPath),Symbol.ofLiteral("URL_site_connexion"));
	    MathElement.insertNode(AppState.recentFilesTree,IntTerm.createFromCode(Settings.decimals),Symbol.ofLiteral("niveau_calcul"));
        MathElement.insertNode(AppState.recentFilesTree,StringUtil.toBoolTag(Settings.enableHints),Symbol.ofLiteral("traiter_termes_semblables"));
        MathElement.insertNode(AppState.recentFilesTree,StringUtil.toBoolTag(Settings.enableUndo),Symbol.ofLiteral("combiner_exposants_positifs_negatifs"));
	
	    MathElement.insertNode(AppState.recentFilesTree,IntTerm.createFromCode(Settings.indentSize),Symbol.ofLiteral("math_auto"));
	    MathElement.insertNode(AppState.recentFilesTree,StringUtil.toFlagTag(Settings.useSymbols),Symbol.ofLiteral("envoi_chat_entree"));
        MathElement.insertNode(AppState.recentFilesTree,StringUtil.toFlagTag(Settings.useLabels),Symbol.ofLiteral("son_nouveau_message"));
        MathElement.insertNode(AppState.recentFilesTree,StringUtil.toFlagTag(Settings.useTooltips),Symbol.ofLiteral("son_avez_main"));
        MathElement.insertNode(AppState.recentFilesTree,StringUtil.toFlagTag(Settings.useShortcuts),Symbol.ofLiteral("son_avez_plus_main"));
        MathElement.insertNode(AppState.recentFilesTree,StringUtil.toBoolTag(Settings.experimental),Symbol.ofLiteral("popup_avec_alt"));
        MathElement.insertNode(AppState.recentFilesTree,StringUtil.toBoolTag(Settings.beta),Symbol.ofLiteral("popup_avec_validation"));
        MathElement.insertNode(AppState.recentFilesTree,StringUtil.toBoolTag(Settings.enableRedo),Symbol.ofLiteral("affi_latex_inconnu"));
        MathElement.insertNode(AppState.recentFilesTree,StringUtil.toBoolTag(Settings.compactMode),Symbol.ofLiteral("DND_EDITION_SEULE"));
	    MathElement.insertNode(AppState.recentFilesTree,IntTerm.createFromCode(Settings.retryLimit),Symbol.ofLiteral("NIVEAU_AD"));
        MathElement.insertNode(AppState.recentFilesTree,IntTerm.createFromCode(Settings.scale),Symbol.ofLiteral("expliquer_algebre_dynamique"));
        MathElement.insertNode(AppState.recentFilesTree,StringUtil.toBoolTag(Settings.snapEnabled),Symbol.ofLiteral("decrire_geste_algebre_dynamique"));
        MathElement.insertNode(AppState.recentFilesTree,StringUtil.toBoolTag(Settings.smoothing),Symbol.ofLiteral("dupliquer_quand_calculs"));
	    MathElement.insertNode(AppState.recentFilesTree,Symbol.ofOrNull(StringUtil.toStoredName(AppState.userName)),Symbol.ofLiteral("pseudo"));

		String text = MathElement.toText(AppState.recentFilesTree,'F',true);
			writeFile(new StringBuilder().append(AppState.nameLabel).append(AppState.separator).append(AppState.getOptionsFileName()).toString(),text);
	}

	/**
	 * The old log is deleted first, so each run starts a fresh file whose first line names the
	 * mode (APPLICATION when showHints is set, APPLET otherwise) and the version label.
	 */
	public static void startLog() {
		String line;
		deleteFile(getLogPath());
		String version = AppState.getVersionLabel();
		
			if(AppState.showHints)
            line = new StringBuilder().append("APPLICATION ").append(version).toString();
			
			else
            line = new StringBuilder().append("APPLET ").append(version).toString();
		
		FileStore.logLine(line);
	}

	public static void logLine(String line) {
		FileStore.appendLine(FileStore.getLogPath(),line);
	}

	/**
	 * Opens the file in append mode, creating it if needed, and closes it after each line, so
	 * every call costs a full open and close. Errors are swallowed and the line is lost silently.
	 */
	public static void appendLine(String path, String line) {
		BufferedWriter writer = null;
		
			try {
				writer = new BufferedWriter(new FileWriter(path,true));
				writer.write(line);
                writer.newLine();
                writer.flush();
			} catch(Exception e) {}
		
			finally {
				
					if(writer!=null)
					try {
					 writer.close();
					} catch(Exception e) {}}
		
	}

	public static boolean isFile2(String path) {
		return(new File(path).isFile());
	}

	public static boolean isDirectory2(String path) {
		return(new File(path).isDirectory());
	}

	/**
	 * Returns true if the folder already exists or mkdirs creates it along with any missing
	 * parents.
	 */
	public static boolean ensureDirectory(String path) {
		File file = new File(path);
		
			if(file.isDirectory())
            return true;
		
		return file.mkdirs();
	}

	public static boolean renameFile(String from, String to) {
		return(new File(from).renameTo(new File(to)));
	}

	public static boolean deleteFile(String path) {
		return(new File(path).delete());
	}

	/**
	 * For example, prefix abc gives the hidden-style name .abc_runs.txt.
	 */
	public static String getRunsFileName(String prefix) {
		return new StringBuilder().append(".").append(prefix).append("_runs.txt").toString();
	}

	/**
	 * Returns false when the file does not exist or was deleted, and true only when it exists but
	 * could not be deleted.
	 */
	public static boolean deleteRunsFile(String prefix) {
        String path = new StringBuilder().append(AppState.nameLabel).append(AppState.separator).append(FileStore.getRunsFileName(prefix)).toString();
		
			if(!isFile2(path))
            return false;
		
		return(!deleteFile(path));
	}

	/**
	 * An unknown name returns false at once. Otherwise the first element of listMatchingFiles is
	 * run; because that list is reversed, this is the last matching jar in directory-listing
	 * order. No matching jar returns false.
	 */
	public static boolean launchProgram(String name) {
		MathElement jars;
		String jarPrefix = "";
		String dir = new StringBuilder().append(AppState.prefix).append(AppState.separator).toString();
		
			if(name.equals("writer"))
			jarPrefix = "epsilonwriter";
			
			else if(name.equals("chat"))
			jarPrefix = "epsilonchat";
			
			else if(name.equals("live"))
			jarPrefix = "epsilonlive";
			
			else if(name.equals("drill"))
			jarPrefix = "algebradrill";
			
			else
            return false;

		jars = listMatchingFiles(AppState.prefix,jarPrefix,".jar");
		
			if(jars==null)
            return false;

		return runJar(MathElement.toVerbatimString(ConsList.car(jars)).trim());
	}

	/**
	 * exec starts java -jar without waiting for it. true only means the process could be started,
	 * not that the program ran successfully.
	 */
	public static boolean runJar(String jarPath) {
		String[] cmd = {"java","-jar",jarPath};

			try {
				Runtime.getRuntime().exec(cmd);
			    return true;
			} catch(Exception e) {
				e.printStackTrace();
			    return false;
			}
	}


}
