package app2;

import app.format.BoardView;
import app.format.ConsList;
import app.format.MathElement;
import app.format.StringUtil;
import app.format.TagKeys;

import java.awt.Container;
import java.util.ArrayList;
import java.util.Date;

/**
 * All fields are public and static, so every part of the process shares one copy and sees the last
 * write.
 */
public class AppState {

    private static boolean dirtyFlag = false;
    public static Container mainWindow = null;
    public static String baseText = "";
    public static boolean loggedIn = false;
    public static boolean offlineMode = false;
    public static boolean verbose = false;
    public static String lastFile = "";
    public static boolean printing = false;
    public static boolean dirty = false;
    public static boolean autoSave = false;
    public static boolean readOnly = false;
    public static boolean recording = false;
    public static boolean showToolbar = true;
    public static int zoomLevel = 0;
    public static boolean fullScreen = false;
    public static boolean modified = false;
    public static boolean publicMode = false;
    public static boolean connected = false;
    public static boolean webEnabled = false;
    public static int pageIndex = 0;
    public static int accessLevel = 2;
    public static boolean levelSet = false;
    public static boolean ready = false;
    public static int columnCount = 1;
    public static MathElement currentTree = null;
    public static String separator = "";
    public static String prefix = "";
    public static String suffix = "";
    public static String baseUrl = "";
    public static String cookie = "";
    public static String token = "";
    public static String pseudoLabel = "";
    public static String nameLabel = "";
    public static String siteUrlPrefix = "";
    public static String keyword = "";
    public static String userTag = "";
    public static int maxRecent = 3;
    public static String recentFile = "";
    public static String recentDir = "";
    public static String menuSeparator  = "-|-";
    public static MathElement recentFilesTree = null;
    public static MathElement recentFilesData = null;
    public static String recentFilesName = "_RecentFiles.txt";
    public static MathElement recentDirsTree = null;
    public static String recentDirsName = "_RecentDirectories.txt";
    public static MathElement favoriteFilesTree = null;
    public static String favoriteFilesName = "_FavoriteFiles.txt";
    public static MathElement favoriteDirsTree = null;
    public static String favoriteDirsName = "_FavoriteDirectories.txt";
    public static MathElement recentUrlTree = null;
    public static String recentUrlName = "_RecentUrlLive.txt";
    public static MathElement favoriteUrlTree = null;
    public static String favoriteUrlName = "_FavoriteUrlLive.txt";
    public static boolean hasRecent = false;
    /**
     * Dots on both ends let a lookup of ".name." match whole names only, so ".test." is found but
     * ".est." is not. "get" and "writeForum" are not listed.
     */
    public static String modeList = ".write.read.question.test.endTest.result.";
    public static boolean showHints = false;
    public static boolean showGrid = true;
    public static String lastSaved = "";
    public static boolean macOs = false;
    public static boolean inDialog = false;
    public static boolean exportEnabled = false;
    public static String languageCode = "fr";
    public static String languageName = "";
    public static String defaultLanguage = "fr";
    public static boolean langChanged = false;
    public static String langParam = "&lang=";
    public static boolean useProxy = false;
    public static String siteHome = "http://docs-site.example/";
    public static String pseudo = "";
    public static String userName = "";
    public static MathElement userTree = null;
    public static String siteName = "";
    public static String siteDetail = "";
    public static String nameOrPseudo = "";
    public static MathElement avatarTree = null;
    public static String avatarPath = "";
    public static MathElement bookTree = null;
    public static MathElement chapterTree = null;
    public static MathElement sectionTree = null;
    public static boolean showAnswers = true;
    public static MathElement answerTree = null;
    public static MathElement hintTree = null;
    public static boolean autoCorrect = true;
    public static MathElement solutionTree = null;
    public static MathElement formulaTree = null;
    public static MathElement noteTree = null;
    public static String currentTitle = "";
    public static boolean checkSpelling = false;
    public static String currentSubject = "";
    public static boolean showGuides = false;
    public static MathElement questionTree = null;
    public static MathElement choiceTree = null;
    public static MathElement resultTree = null;
    public static String programsUrl = "http://www.docs-site.example/_programs/";
    public static int maxFileSize = 200000;
    public static double timeoutMs = 20000.0;
    public static int bufferSize = 2000;
    public static int pageSize = 200;
    public static String tempPath = "";
    public static String basePath = "";
    public static String folderPath = "";
    public static String webBasePath = "";
    public static String webFolder = "";
    public static String localPath = "";
    public static String localFolder = "";
    public static boolean allowEdit = true;
    public static boolean allowSave = true;
    public static boolean allowPrint = false;
    public static String downloadPath = "";
    public static String uploadPath = "";
    public static int maxCacheBytes = 512 * 1024;
    public static String cachePath = "";
    public static int maxDownloadBytes = 512 * 1024;
    public static boolean isLiveSession = false;
    public static boolean isPremium = false;
    public static MathElement premiumTree = null;
    public static String webLocationsFile = "WebLocations.txt";
    public static String webSitesFile = "_WebSites.txt";
    public static String webConnectionsFile = "_WebConnexions.txt";
    public static String webPseudosFile = "_WebPseudos.txt";
    public static MathElement metaTree = null;
    public static MathElement authorTree = null;
    public static boolean hasAuthor = false;
    public static boolean hasTitle = false;
    public static String titleText = "";
    public static boolean hasSummary = false;
    public static MathElement summaryTree = null;
    public static String summaryText = "";
    public static boolean hidden = false;
    public static boolean locked = false;
    public static int maxTextLength = 32000;
    public static int indentLevel = 0;
    public static boolean showRuler = false;
    public static boolean snapToGrid = true;
    public static boolean animate = false;
    public static BoardView fontStyle = null;
    public static boolean boldEnabled = false;
    public static boolean italicEnabled = false;
    public static boolean underlineEnabled = true;
    public static MathElement fontTree = null;
    public static int fontSize = 2;
    public static boolean liveAvailable = false;
    public static String fontFamily = "calibri";
    public static int displayLevel = 2;
    public static String comment = "";
    public static boolean hasError = false;
    public static boolean canDrag = true;
    public static boolean canDrop = false;
    public static int lineWidth = 1;
    public static int penWidth = 1;
    public static boolean enableZoom = true;
    public static boolean enableRotate = false;
    public static boolean enablePan = false;
    public static boolean enableSelect = false;
    public static String selectionText = "";
    public static boolean waitingForAnswer = false;
    public static boolean waitingForHint = false;
    public static boolean readyToSend = true;
    public static boolean sentOk = false;
    public static boolean failed = false;
    public static boolean cancelled = false;
    public static String lastError = "";
    public static boolean hasChanges = false;
    public static boolean isOpen = false;
    public static boolean isClosed = false;
    public static boolean isSaved = false;
    public static boolean isLoaded = false;
    public static boolean isRunning = false;
    public static boolean isPaused = false;
    public static boolean isStopped = false;
    public static boolean isDone = false;
    public static boolean isSkipped = false;
    public static boolean isRetry = false;
    public static boolean isForced = false;
    public static boolean isQuiet = false;
    public static boolean isSilent = false;
    public static boolean isVisible = false;
    public static boolean isEnabled = false;
    public static boolean isSelected = false;
    public static boolean isFocused = false;
    public static boolean isHovered = false;
    public static boolean isPressed = false;
    public static boolean isDragging = false;
    public static boolean isResizing = false;
    public static boolean isCollapsed = false;
    public static boolean isExpanded = false;
    public static boolean isHighlighted = false;
    public static String profileImage = "profil.jpg";
    public static Date lastModified = null;
    public static boolean hasProfile = false;
    public static boolean showProfile = true;
    public static int thumbnailQuality = 70;
    public static int retryCount = 2;
    public static int maxRetries = 3;
    public static int threadCount = 3;
    public static int maxRows = 50000;
    public static double epsilon = 1e-10;
    public static double tinyEpsilon = 1e-12;
    public static boolean useDefaults = true;
    public static boolean forceReload = false;
    public static String cacheKey = "";
    public static String sessionId = "";
    public static String userAgent = "";
    public static String referer = "";
    public static String hostName = "";
    public static String portText = "";
    public static boolean usesSsl = false;
    public static String pendingDir = "";
    public static String pendingFile = "";
    public static String pendingUrl = "";
    public static String pendingBody = "";
    public static boolean hasPending = false;
    public static String pendingLabel = "";
    public static boolean needsRestart = false;
    public static ArrayList history = new ArrayList<>();
    // Set while a document is sent to the web site; other writes are refused meanwhile.
    public static boolean writing = false;
    public static boolean reading = false;
    public static boolean pasting = false;
    public static boolean converting = false;
    public static boolean keepFormat = false;
    public static boolean latexSource = false;
    public static boolean htmlSource = false;
    public static boolean htmlInline = false;
    public static boolean texMode = false;
    public static boolean layoutDirty = false;
    public static boolean selectionDirty = false;
    public static boolean handChanged = false;
    public static boolean fromExplorer = false;
    public static boolean reconnect = false;
    public static boolean remoteRead = false;
    public static boolean skipImages = false;
    public static boolean offline = false;
    public static String offlineMessage = "";
    public static String pasteMessage = "";
    public static String clipboardStamp = "";
    public static int bigImages = 0;
    // Answer of the last askText dialog; "annuler_escape" when it was closed without an answer.
    public static String dialogResult = "";
    public static String currentFolder = "";
    public static String explorerHome = "";
    public static MathElement explorerCache = null;
    // State of the export in progress (writeDocument, writeIndex, sendMail, copy).
    public static BoardView exportDocument = null;
    public static boolean exportStarted = false;
    public static boolean exportToWeb = false;
    public static boolean exportHtml = false;
    public static boolean exportXhtml = false;
    public static boolean exportForMail = false;
    public static boolean exportForClipboard = false;
    public static boolean exportUpdate = false;
    public static MathElement exportImages = null;
    public static String exportTitle = "";
    public static String mailingList = "";
    public static String photoTarget = "";
    public static String phpPath = "";
    public static MathElement siteInfo = null;
    public static String uploadedFile = "";
    public static int uploadedSize = 0;
    public static String documentBase = "";
    public static String pendingText = "";
    public static int imageMargin = 0;
    public static int formulaBaselineShift = 0;
    public static int editRights = 0;
    public static boolean codingEnabled = false;
    public static boolean enablePaste = false;
    public static boolean hasAccount = false;
    public static int liveState = 0;
    public static boolean busyEditing = false;
    public static boolean busyImporting = false;
    public static boolean busyPrinting = false;
    public static boolean busyExporting = false;
    public static boolean busyMenu = false;

    // Returns the application type identifier, always "W".
    public static String getAppType() {
        // The identifier is fixed, so isWriter is the only type test that returns true, and the
        // name and suffix lookups always take their first branch.
        String tag = "W";
        return tag;
    }


    // Always returns true.
    public static boolean supportsSearch(){
       return true;
    }

    // Returns the name of the options file for this application.
    public static String getOptionsFileName()
    {
        // With the fixed type this gives "Options-writer.txt"; an unknown type would give
        // "Options-.txt".
        String config = "Options-"+ AppState.getAppSuffix() + ".txt";
        return config;
    }

    // Returns the base URL used to download language localization files.
    public static String getLangDownloadUrl(){
        String name = "http://www.formula-app.example/download/2.3/lang/";
        return name;
    }

    // Retrieves the head element from the avatar tree (list car operation).
    public static MathElement getAvatarTree() {
        return ConsList.car(AppState.avatarTree);
    }

    // Checks whether a pseudonym (nickname) is currently set.
    public static boolean hasPseudo() {
        return !pseudo.equals("");
    }

    // Checks whether a display name (pseudonym or site account name) is set.
    public static boolean hasDisplayName() {
        return !getDisplayName().equals("");
    }

    // Checks whether a site account name is currently set.
    public static boolean hasSiteName(){
        return !AppState.siteName.equals("");
    }

    // Returns the preferred display name: pseudonym if set, otherwise site account name.
    public static String getDisplayName(){
        // A non-empty pseudo always wins over the site name.
        return !pseudo.equals("") ? pseudo : siteName;
    }

    // Clears the site account fields and the pending directory and URL.
    public static void clearUserInfo() {
        // pseudo and userName are left alone, so hasDisplayName stays true when a pseudo is set.
        AppState.siteName = "";
        AppState.siteDetail = "";
        AppState.nameOrPseudo = "";
        AppState.pendingDir = "";
        AppState.pendingUrl = "";
    }

    // Checks if a term tree's first element contains "public".
    public static boolean isPublic(MathElement d)
    {
    	// This is a case-sensitive substring test, so any text containing "public", such as
    	// "nonpublic", counts.
    	if(MathElement.toVerbatimString(ConsList.nthElement(d, 1)).indexOf("public") >= 0)
    		return true;
    	return false;
    }

    // Checks if the current author term is marked as public.
    public static boolean isAuthorPublic(){
    	return isPublic(AppState.authorTree);
    }

    // Returns the second element of the author tree as a string (author title).
    public static String getAuthorTitle(){
    	return MathElement.toVerbatimString(ConsList.nthElement(AppState.authorTree, 2));
    }

    // Returns the fifth element of the meta tree as a string.
    public static String getMetaName() {
        return MathElement.toVerbatimString(ConsList.nthElement(AppState.metaTree, 5));
    }

    // Checks if the first element of the meta tree is the "can write" tag.
    public static boolean isFirstType() {
        boolean result = false;

        MathElement value = ConsList.nthElement(AppState.metaTree, 1);
        // Identity comparison with the tag constant, not a text comparison.
        if (value == TagKeys.tagCanWrite) {
            result = true;
        }

        return result;
    }

    // Checks if the sixth value of the second meta element is >= its fifth value.
    public static boolean isCompleteScore() {
        MathElement progressTree = AppState.getMetaSecond();

        // Element 6 is compared against element 5; equal values count as complete.
        int position = ConsList.intAt(progressTree, 6);
        int score = ConsList.intAt(progressTree, 5);

        return (position >= score);
    }

    // Returns the third element of the meta tree.
    public static MathElement getMetaThird() {
        return ConsList.nthElement(AppState.metaTree, 3);
    }

    // Returns the second element of the meta tree.
    public static MathElement getMetaSecond() {
        return ConsList.nthElement(AppState.metaTree, 2);
    }

    // Retrieves the full base path by concatenating base, author title, and meta name.
    public static String getBasePath(){
    	// The parts are joined with no separators added: "docs/" + "author/" + "ch1" gives
    	// "docs/author/ch1".
    	return basePath + getAuthorTitle() + getMetaName();
    }

    // Retrieves the parent of the folder made of base path, author title, and meta name, or "" without a meta name.
    public static String getParentFolderPath(){
    	// With an empty meta name the result is "" even when the base path and title are set.
    	if (AppState.getMetaName().equals(""))
    		return "";
    	String path = StringUtil.getParentPath(AppState.basePath + AppState.getAuthorTitle() + AppState.getMetaName());
    	return StringUtil.getParentPath(path) + "/";
    }

    // Retrieves the full web path by concatenating web base path, author title, and meta name.
    public static String getWebPath(){
    	return webBasePath + getAuthorTitle() + getMetaName();
    }

    // Retrieves the relative path by concatenating author title and meta name.
    public static String getRelativePath(){
    	return getAuthorTitle() + getMetaName();
    }

    // Returns the fourth element of the second meta element, or its third and second
    // elements joined by a space when the fourth is empty.
    public static String getFullName() {
        // Only element 4 is trimmed. The fallback joins elements 3 and 2 untrimmed, and gives " "
        // when both are empty.
        String line = MathElement.toVerbatimString(ConsList.nthElement(AppState.getMetaSecond(),4)).trim();
        if (line.equals("")){
        	String s1 = MathElement.toVerbatimString(ConsList.nthElement(AppState.getMetaSecond(),3));
        	String s2 = MathElement.toVerbatimString(ConsList.nthElement(AppState.getMetaSecond(),2));
        	line = s1 + " " + s2;
        }
        return line;
    }

    // Returns true if search is supported and live is available.
    public static boolean isLiveEnabled() {
        // Same as supportsSearch() && liveAvailable; since supportsSearch always returns true,
        // only liveAvailable matters.
        return !supportsSearch() || !AppState.liveAvailable ? false : true;
    }

    // Returns the display level for the application.
    public static int getDisplayLevel() {
        // autoSave or htmlSource forces 0; otherwise displayLevel is returned, since supportsExport
        // always returns true.
        return AppState.autoSave ? 0 :
               (AppState.htmlSource ? 0 : (AppState.supportsExport() ? AppState.displayLevel : 0));
    }

    // Returns true if the display level is greater than 0.
    public static boolean hasDisplayLevel() {
        return AppState.getDisplayLevel() > 0;
    }

    // Returns true if the display level is not 1.
    public static boolean isNotSimpleLevel() {
        // Level 0 also counts as not simple.
        return !(AppState.getDisplayLevel() == 1);
    }

    // Resets the answer, hint and send state flags to their default values.
    public static void resetFlags() {
        waitingForAnswer = false;
        waitingForHint = false;

        // After a reset the state is ready to send, not blocked.
        readyToSend = true;
        sentOk = false;
        failed = false;
        cancelled = false;

        lastError = "";
    }

    // Builds a string by interleaving characters from three fixed digit strings.
    public static String buildInterleaved() {
        String A1 = "568491";
        String A2 = "732615";
        String A3 = "128469";

        int lenA1 = A1.length();
        int lenA2 = A2.length();
        int lenA3 = A3.length();

        StringBuffer result = new StringBuffer();

        // Interleave characters from A1, A2, and A3 in round-robin order
        for (int i = 0; i < 10; i++) {
            if (i < lenA1) result.append(A1.charAt(i));
            if (i < lenA2) result.append(A2.charAt(i));
            if (i < lenA3) result.append(A3.charAt(i));
        }
        return result.toString();
    }

    // Returns a formatted string containing the application name, version number, and version date.
    public static String getVersionLabel()
    {
        return "epsilonwriter" + " - Version " + "2.3" + " - " + "13/12/2013";
    }

    // Returns true if the application type identifier is "W" (EpsilonWriter).
    public static boolean isWriter(){
        return AppState.getAppType().equalsIgnoreCase("W");
    }

    // Returns true if the application type identifier is "C" (EpsilonChat).
    public static boolean isChat(){
        return AppState.getAppType().equalsIgnoreCase("C");
    }

    // Returns true if the application type identifier is "L" (EpsilonLive).
    public static boolean isLive(){
        return AppState.getAppType().equalsIgnoreCase("L");
    }

    // Returns true if the application type identifier is "D" (AlgebraDrill).
    public static boolean isDrill(){
        return AppState.getAppType().equalsIgnoreCase("D");
    }

    // Returns the application name based on the application type identifier.
    public static String getAppName(){
    	// An unrecognized identifier returns "".
    	String typeId = AppState.getAppType();
    	if(typeId.equalsIgnoreCase("W")) return "EpsilonWriter";
    	if(typeId.equalsIgnoreCase("C")) return "EpsilonChat";
    	if(typeId.equalsIgnoreCase("L")) return "EpsilonLive";
    	if(typeId.equalsIgnoreCase("D")) return "AlgebraDrill";
        return "";
    }

    // Returns the application suffix string based on the application type identifier.
    public static String getAppSuffix(){
    	String typeId = AppState.getAppType();
    	if(typeId.equalsIgnoreCase("W")) return "writer";
    	if(typeId.equalsIgnoreCase("C")) return "chat";
    	if(typeId.equalsIgnoreCase("L")) return "live";
    	if(typeId.equalsIgnoreCase("D")) return "drill";
        return "";
    }

    // Always returns true.
    public static boolean supportsExport(){
        return true;
    }

    // Always returns true.
    public static boolean supportsFiles(){
        return true;
    }

    // Switches to public mode with access level 2; web is enabled unless offline is set.
        public static void setOnlineMode(boolean offline) {
        
        // offline affects only webEnabled; public mode and level 2 are set either way.
        AppState.publicMode = true;
        AppState.accessLevel = 2;
        AppState.levelSet = true;
        AppState.webEnabled = !offline;
    }

    // Leaves public mode with access level 1 and web disabled.
    public static void setOfflineMode() {
        
        AppState.publicMode = false;
        // All three mode setters mark levelSet; the levels are 2 for online, 1 for offline and 0
        // for local.
        AppState.accessLevel = 1;
        AppState.levelSet = true;
        AppState.webEnabled = false;
    }

    // Leaves public mode with access level 0 and web disabled.
    public static void setLocalMode() {
        
        AppState.publicMode = false;
        AppState.accessLevel = 0;
        AppState.levelSet = true;
        AppState.webEnabled = false;
    }


    // ---- Names the callers use for the members above ----

    public static boolean isConnected() { return hasSiteName(); }

    public static void disconnect() { clearUserInfo(); }

    public static boolean isLoggedIn() { return hasDisplayName(); }

    public static String userId() { return getDisplayName(); }

    public static String userDirName() { return getMetaName(); }

    public static String userDirectory() { return getRelativePath(); }

    public static MathElement getUserProfile() { return getMetaSecond(); }

    public static MathElement userInfo() { return getMetaThird(); }

    public static String appTitle() { return getAppName(); }

    public static int currentWordFormulas() { return getDisplayLevel(); }

    public static void clearChoice() { resetFlags(); }

    // a user with a display name (pseudo or site account) joins a general live session as is;
    // anyone else is asked for a pseudo first (LiveActions.confirmJoin)
    public static boolean hasLiveRights() { return hasDisplayName(); }

    public static boolean hasWordLicense() { return supportsExport(); }

    public static boolean hasSummaryLicense() { return supportsFiles(); }

    public static void setBasic() { setLocalMode(); }

    public static void setPlus() { setOfflineMode(); }

    public static void setPremium(boolean offline) { setOnlineMode(offline); }

    // A translator is editing a translation file (LanguageLoader sets entryCount to 1 for it).
    public static boolean isTranslator() {
        return Messages.entryCount == 1;
    }

    // A document read now comes from the connected web site.
    public static boolean isRemote() {
        return hasSiteName();
    }

    // The connection site (localPath, set from url_site by ServerApi.checkVersion) is known.
    public static boolean isLocalSite() {
        return !localPath.equals("");
    }

}
