/*
 * Holds the application's process-wide settings and session state as public static fields that any
 * class can read or assign, with no locking or instance. Static helpers derive values from those
 * fields: user names from the primary and fallback names, file paths from the root paths plus
 * profile and account items, and account checks from numbered items of the profile and account
 * documents. The edition helpers all branch on the one letter that getEditionCode returns, so
 * editing that method changes every edition test, name and slug together. The mode setters each
 * set editMode, isModeSelected, isSessionActive and isReadOnly in one call.
 */
package app.settings;

import core.Document;
import core.Documents;
import core.Renderer;
import core.StringTools;
import core.Symbols;

import java.awt.Container;
import java.util.ArrayList;
import java.util.Date;

/**
 * Every member is static, so state written by one caller is seen by all others for the life of the
 * class.
 */
public class AppSettings
{
   private static boolean debugFlag = false;
   
   /**
    * Starts null and stays null until some caller assigns it.
    */
   public static Container mainContainer = null;

   public static String statusMessage = "";
   public static boolean isBusy = false;
   public static boolean isReady = false;
   public static boolean isEditing = false;
   public static String lastError = "";
   public static boolean isLoggedIn = false;
   public static boolean isConnected = false;
   public static boolean isRunning = false;
   public static boolean isPaused = false;
   public static boolean isModified = false;
   public static boolean isVisible = true;
   public static int retryCount = 0;
   public static boolean isSaving = false;
   public static boolean isLoaded = false;
   public static boolean isSessionActive = false;
   public static boolean isSessionEnded = false;
   public static boolean isReadOnly = false;
   /**
    * editMode starts at 2, the same value activateMode sets, while isModeSelected starts false
    * until one of the three mode setters runs.
    */
   public static int currentState = 0;

   public static int editMode = 2;
   public static boolean isModeSelected = false;
   public static boolean isInitialized = false;
   
   public static int layoutStyle = 1;

   public static Document configDocument = null;
   public static String userFileName = "";
   
   public static String userEmail = "";

   public static String accountName = "";
   public static String displayName = "";
   public static String pseudonym = "";
   public static String firstName = "";
   public static String lastName = "";

   public static String authToken = "";
   public static String serverAddress = "";

   public static String sessionId = "";
   public static String locale = "";

   public static int maxRecentItems = 3;

   public static String homeDirectory = "";
   public static String workingDirectory = "";
   /**
    * A three-character separator, so code splitting on it must treat it as a string and not as a
    * single character.
    */
   public static String fieldSeparator = "-|-";

   public static Document recentFilesDocument = null;
   public static Document recentDirectoriesDocument = null;
   /**
    * The file-name fields below are not paired by position with the document fields beside them;
    * each name is matched to its document only by its wording.
    */
   public static String recentFilesFileName = "_RecentFiles.txt";

   public static Document favoriteFilesDocument = null;
   public static String recentDirectoriesFileName = "_RecentDirectories.txt";

   public static Document favoriteDirectoriesDocument = null;
   public static String favoriteFilesFileName = "_FavoriteFiles.txt";

   public static Document recentUrlDocument = null;
   public static String favoriteDirectoriesFileName = "_FavoriteDirectories.txt";

   public static Document favoriteUrlDocument = null;
   public static String recentUrlFileName = "_RecentUrlLive.txt";

   public static Document liveUrlDocument = null;
   public static String favoriteUrlFileName = "_FavoriteUrlLive.txt";
   public static boolean isDirty = false;
   /**
    * Each keyword is wrapped by dots on both sides, so a search for ".word." finds only a whole
    * entry and not part of another keyword.
    */
   public static String testStepKeywords = ".write.read.question.test.endTest.result.";
   public static boolean isFirstRun = false;

   public static boolean isAutoSave = true;
   public static String tempPath = "";

   public static boolean isTrialMode = false;

   public static boolean isDebugMode = false;
   public static boolean isOffline = false;

   public static String defaultLanguage = "fr";
   public static String selectedLanguage = "";
   public static String currentLanguage = "fr";
   public static boolean isLanguageChanged = false;
   /**
    * A fragment starting with an ampersand, ready to append to a query string that already has its
    * first parameter.
    */
   public static String languageParamPrefix = "&lang=";

   public static boolean isUpdateAvailable = false;
   public static String websiteUrl = "http://mathpub.example/";

   public static String primaryUserName = "";
   public static String loginToken = "";

   public static Document userProfileDocument = null;
   public static String fallbackUserName = "";
   public static String userGivenName = "";

   public static String userFamilyName = "";
   public static Document currentDocument = null;
   public static String currentFilePath = "";

   public static Document imageDocument = null;
   public static Document exerciseDocument = null;
   public static Document settingsDocument = null;
   public static boolean isNetworkEnabled = true;

   public static Document answerDocument = null;
   public static Document questionDocument = null;
   public static boolean isSoundEnabled = true;
   public static Document scoreDocument = null;

   public static Document historyDocument = null;
   public static Document resultDocument = null;
   public static String lastSavedPath = "";

   public static boolean isCompleted = false;
   public static String lastOpenedFile = "";
   public static boolean isVerified = false;

   public static Document cacheDocument = null;
   public static Document bufferDocument = null;
   public static Document draftDocument = null;

   public static String programsUrl = "http://www.mathpub.example/_programs/";
   public static int maxFileSize = 200000;

   /**
    * A double, unlike the other limits here, so it can be compared directly with elapsed-time
    * arithmetic done in floating point.
    */
   public static double maxDelayMillis = 20000.0;
   public static int maxChunkSize = 2000;
   public static int pageSize = 200;

   public static String rootPath = "";
   public static String userRootPath = "";

   public static String sharedPath = "";
   public static String userDataPath = "";
   public static String historyPath = "";

   public static String exportPath = "";
   public static String backupPath = "";
   public static boolean isCacheEnabled = true;

   public static boolean isAutoLoad = true;
   public static boolean isPrinting = false;
   public static String tempFileName = "";
   public static String outputPath = "";

   /**
    * 512 * 1024 gives 524288; writeBufferSize uses the same value.
    */
   public static int readBufferSize = 512 * 1024;
   public static String proxyHost = "";
   public static int writeBufferSize = 512 * 1024;
   public static boolean isProxyEnabled = false;

   public static boolean isSecure = false;
   public static Document webLocationsDocument = null;
   public static String webLocationsFileName = "WebLocations.txt";

   public static String webSitesFileName = "_WebSites.txt";
   public static String webConnexionsFileName = "_WebConnexions.txt";
   public static String webPseudosFileName = "_WebPseudos.txt";
   public static Document accountDocument = null;

   public static Document profileDocument = null;
   public static boolean isPending = false;
   public static boolean isRetrying = false;
   public static String pendingMessage = "";

   public static boolean isConnectedFlag = false;
   public static Document connexionDocument = null;
   public static String connexionString = "";
   public static boolean isLocked = false;

   public static boolean isBlocked = false;
   public static int maxPacketSize = 32000;
   public static int errorCount = 0;
   public static boolean isVerbose = false;

   public static boolean isAnimated = true;
   public static boolean isHidden = false;
   public static Renderer renderer = null;
   public static boolean hasOptionBF = false;
   public static boolean hasOptionBG = false;

   public static boolean isDrawingEnabled = true;
   public static Document previewDocument = null;
   public static int decimalPlaces = 2;
   public static boolean isExtendedMode = false;
   public static String fontFamily = "calibri";
   public static int defaultLevel = 2;
   public static String inputBuffer = "";
   public static boolean hasOptionBO = false;
   public static boolean hasOptionBP = true;

   public static boolean hasOptionBQ = false;
   public static int currentLevel = 1;
   public static int totalLevels = 1;
   public static boolean hasOptionBT = true;
   public static boolean hasOptionBU = false;
   public static boolean hasOptionBV = false;
   public static boolean hasOptionBW = false;
   public static String pendingAnswer = "";

   public static boolean isResetPending = false;
   public static boolean hasOptionBZ = false;
   public static boolean hasOptionCA = true;
   public static boolean hasOptionCB = false;
   public static boolean hasOptionCC = false;
   public static boolean hasOptionCD = false;
   public static String pendingLabel = "";
   public static boolean hasOptionCF = false;
   public static boolean hasOptionCG = false;
   public static boolean hasOptionCH = false;
   public static boolean hasOptionCI = false;
   public static boolean hasOptionCJ = false;
   public static boolean hasOptionCK = false;
   public static boolean hasOptionCL = false;
   public static boolean hasOptionCM = false;
   public static boolean hasOptionCN = false;
   public static boolean hasOptionCO = false;
   public static boolean hasOptionCP = false;
   public static boolean hasOptionCQ = false;
   public static boolean hasOptionCR = false;
   public static boolean hasOptionCS = false;
   public static boolean hasOptionCT = false;
   public static boolean hasOptionCU = false;
   public static boolean hasOptionCV = false;
   public static boolean hasOptionCW = false;
   public static boolean hasOptionCX = false;
   public static boolean hasOptionCY = false;
   public static boolean hasOptionCZ = false;
   public static boolean hasOptionCA2 = false;
   public static boolean hasOptionCB2 = false;
   public static boolean hasOptionCC2 = false;
   public static boolean hasOptionCD2 = false;
   public static String profileImageFileName = "profil.jpg";
   public static Date lastModifiedDate = null;
   public static boolean isSynced = false;
   public static boolean isEnabledH = true;
   public static int jpegQuality = 70;
   public static int scaleLevel = 2;
   public static int minLevel = 3;
   public static int maxLevel = 3;
   public static int maxCacheSize = 50000;
   /**
    * Two tolerances for floating-point comparisons: epsilon is 1e-10 and tinyEpsilon is a hundred
    * times smaller.
    */
   public static double epsilon = 1e-10;
   public static double tinyEpsilon = 1e-12;
   public static boolean hasOptionCP2 = true;
   public static boolean hasOptionCQ2 = false;
   public static String pendingTitle = "";
   public static String pendingSubtitle = "";
   public static String pendingNote = "";
   public static String pendingCaption = "";
   public static String pendingHint = "";
   public static String pendingFooter = "";
   public static boolean hasOptionCX2 = false;
   public static String pendingUserName = "";
   public static String pendingUserSurname = "";
   public static String pendingUserCode = "";
   public static String pendingUserGroup = "";
   public static boolean hasOptionDC = false;
   public static String pendingTag = "";
   public static boolean hasOptionDE = false;
   /**
    * A raw ArrayList, so any element type can be stored and callers must cast when reading.
    */
   public static ArrayList pendingItems = new ArrayList();

   
   /**
    * Fixed at "C", so isChatEdition is the only edition test that returns true and getEditionSlug
    * returns "chat".
    */
   public static String getEditionCode()
   {
      return "C";
   }
   
   /**
    * Starts a session in mode 2; passing false makes the session read-only, passing true makes it
    * writable.
    */
   public static void activateMode(boolean readWrite)
   {
      isSessionActive = true;
      editMode = 2;
      isModeSelected = true;
      isReadOnly = !readWrite;
   }

   /**
    * Unlike activateMode, this ends any active session and always clears read-only.
    */
   public static void setModeOne()
   {
      isSessionActive = false;
      editMode = 1;
      isModeSelected = true;
      isReadOnly = false;
   }
   
   /**
    * Same as setModeOne except that editMode becomes 0.
    */
   public static void setModeZero()
   {
      isSessionActive = false;
      editMode = 0;
      isModeSelected = true;
      isReadOnly = false;
   }

   /**
    * Always true; callers such as getDefaultLevel and isExtendedEnabled therefore depend only on
    * their other conditions.
    */
   public static boolean isRecentSupported()
   {
      boolean bool = true;
      return bool;
   }

   public static boolean isFavoritesSupported()
   {
      boolean bool = true;
      return bool;
   }
   
   public static boolean isHistorySupported()
   {
      boolean bool = true;
      return bool;
   }
   
   /**
    * With edition code "C" the slug is "chat", giving "Options-chat.txt".
    */
   public static String getOptionsFileName()
   {
      String result = "Options-" + getEditionSlug() + ".txt";
      return result;
   }

   public static String getLangDownloadUrl()
   {
      return "http://www.mathdocs.example/download/2.3/lang/";
   }

   /**
    * Returns what Documents.copy gives for currentDocument rather than the field itself.
    */
   public static Document getCurrentDocument()
   {
      Document result = Documents.copy(currentDocument);
      return result;
   }

   /**
    * True only for a non-empty name; a name of a single space still counts as present.
    */
   public static boolean hasPrimaryUserName()
   {
      boolean bool = true;
      if(primaryUserName.equals(""))
         bool = false;
      return bool;
   }

   /**
    * Uses getUserName, so this is true when either the primary or the fallback name is non-empty.
    */
   public static boolean hasUserName() 
   {
      boolean bool = true;
      if(getUserName().equals(""))
         bool = false;
      return bool;
   }

   public static boolean hasFallbackUserName()
   {
      boolean bool = true;
      if(fallbackUserName.equals(""))
         bool = false;
      return bool;
   }

   /**
    * The primary name wins whenever it is non-empty. For example, primary "" and fallback "guest"
    * gives "guest"; primary "ann" gives "ann" whatever the fallback holds.
    */
   public static String getUserName()
   {
      String result = "";
      if(!primaryUserName.equals(""))
         result = primaryUserName;
      else
         result = fallbackUserName;
      return result;
   }

   /**
    * primaryUserName is not cleared, so getUserName still returns it afterwards if it was set.
    */
   public static void clearUserInfo()
   {
      String empty = "";

      fallbackUserName = empty;
      userGivenName = empty;
      userFamilyName = empty;
      pendingUserName = empty;
      pendingUserCode = empty;
   }

   /**
    * Reads item 1 of the document as text and checks for the substring "public" anywhere in it,
    * case-sensitively, so "Public" fails while any text containing "public" passes.
    */
   public static boolean isPublicDocument(Document document)
   {
      Document copy = Documents.getItem(document, 1);
      String value = Document.toText(copy);
      boolean isPublic = !(value.indexOf("public") < 0);
      return isPublic;
   }

   public static boolean isProfilePublic()
   {
      boolean result = isPublicDocument(profileDocument);
      return result;
   }

   /**
    * The profile name is item 2 of profileDocument; getProfileSuffix takes item 5 of
    * accountDocument, and the path helpers below join these two.
    */
   public static String getProfileName()
   {
      Document copy = Documents.getItem(profileDocument, 2);
      String result = Document.toText(copy);
      return result;
   }
   
   public static String getProfileSuffix()
   {
      Document copy = Documents.getItem(accountDocument, 5);
      String result = Document.toText(copy);
      return result;
   }
   
   /**
    * Compares by reference with ==, so only the very object Symbols.typeMarker matches, not an
    * equal copy.
    */
   public static boolean isAccountTypeMarked()
   {
      boolean bool = false;
      Document accountType = Documents.getItem(accountDocument, 1);
      if(accountType == Symbols.typeMarker)
         bool = true;
      return bool;
   }

   /**
    * Reads the account-info item, not accountDocument itself; item 6 is compared with item 5, so 5
    * against a limit of 5 already counts as full.
    */
   public static boolean isAccountFull()
   {
      boolean bool = false;
      Document account = getAccountInfoDocument();
      int quota = Documents.getInt(account, 6);
      int limit = Documents.getInt(account, 5);
      if(quota >= limit)
         bool = true;
      return bool;
   }

   /**
    * Returns item 3 of accountDocument, while getAccountInfoDocument returns item 2.
    */
   public static Document getAccountDocument() 
   {
      Document result = Documents.getItem(accountDocument, 3);
      return result;
   }

   public static Document getAccountInfoDocument()
   {
      Document account = Documents.getItem(accountDocument, 2);
      return account;
   }

   /**
    * Plain concatenation with no separator added: root "/u/", name "ann" and suffix "7" give
    * "/u/ann7", so the root must carry its own trailing slash.
    */
   public static String getUserPath()
   {
      String result = userRootPath + getProfileName() + getProfileSuffix();
      return result;
   }

   /**
    * Returns an empty string when there is no account suffix; otherwise the result is only the
    * hash text plus "/", without userRootPath in front of it.
    */
   public static String getUserHashedPath()
   {
      String result = "";
      if(getProfileSuffix().equals(""))
         result = "";
      else
      {
         // the user path is hashed twice to build the directory name
         String path = userRootPath + getProfileName() + getProfileSuffix();
         String hash1 = StringTools.hash(path);
         String hash2 = StringTools.hash(hash1);
         hash2 = hash2 + "/";
         result = hash2;
      }
      return result;
   }

   /**
    * Built like getUserPath but from userDataPath.
    */
   public static String getDataPath()
   {
      String result = userDataPath + getProfileName() + getProfileSuffix();
      return result;
   }

   public static String getProfileFullName()
   {
      String result = getProfileName() + getProfileSuffix();
      return result;
   }

   /**
    * Prefers item 4 of the account info after trimming; if that is blank, item 3, a space and item
    * 2 are joined. For example, an empty item 4 with "Ann" and "Lee" in items 3 and 2 gives "Ann
    * Lee".
    */
   public static String getDisplayFullName()
   {
      String itemValue = Document.toText(Documents.getItem(getAccountInfoDocument(), 4));
      itemValue = itemValue.trim();
      if(itemValue.equals(""))
      {
         itemValue = Document.toText(Documents.getItem(getAccountInfoDocument(), 3)) + " " + Document.toText(Documents.getItem(getAccountInfoDocument(), 2));
      }
      return itemValue;
   }

   /**
    * Because isFavoritesSupported is always true, the result equals isExtendedMode.
    */
   public static boolean isExtendedEnabled() 
   {
      boolean result = isFavoritesSupported();
      if(result == true && isExtendedMode == true)
         result = true;
      else
         result = false;
      return result;
   }

   /**
    * Gives 0 while isRunning or isLocked is set; otherwise defaultLevel, which is 2 unless
    * reassigned.
    */
   public static int getDefaultLevel()
   {
      int result = 0;
      if(isRunning == false && isLocked == false)
      {
         if(isHistorySupported())
            result = defaultLevel;
      }
      return result;
   }

   /**
    * With the defaults getDefaultLevel gives 2, so this is true; once isRunning is set it gives 0
    * and this turns false.
    */
   public static boolean hasLevel()
   {
      boolean result = false;
      if(getDefaultLevel() > 0)
         result = true;
      return result;
   }

   /**
    * Also true when the level is 0, so a running or locked state counts as not level one.
    */
   public static boolean isNotLevelOne()
   {
      boolean result = false;
      if(getDefaultLevel() != 1)
         result = true;
      return result;
   }

   /**
    * Puts these fields back to their declared initial values, including hasOptionCA to true; no
    * other pending fields are touched.
    */
   public static void resetPendingState()
   {
      isResetPending = false;
      hasOptionBZ = false;
      hasOptionCA = true;
      hasOptionCB = false;
      hasOptionCC = false;
      hasOptionCD = false;

      String empty = "";
      pendingLabel = empty;
   }

   // interleaves the characters of the three digit strings
   public static String getInterleavedDigits()
   {
      String s1 = "568491";
      String s2 = "732615";
      String s3 = "128469";
      int l1 = s1.length();
      int l2 = s2.length();
      int l3 = s3.length();
      StringBuffer joined = new StringBuffer();
      // The bound of 10 only needs to reach the longest string's length; each string here has 6
      // characters, so positions 6 to 9 append nothing and the result has 18 characters in the
      // order first, second, third string at each position.
      for(int i = 0; i < 10; i++)
      {
         if(i < l1)
            joined.append(s1.charAt(i));
         if(i < l2)
            joined.append(s2.charAt(i));
         if(i < l3)
            joined.append(s3.charAt(i));
      }
      return joined.toString();
   }

   public static String getAppTitle()
   {
      String title = "epsilonwriter" + " - Version " + "2.3" + " - " + "13/12/2013";
      return title;
   }

   /**
    * The four edition tests compare the code case-insensitively, so "c" would match the same
    * edition as "C".
    */
   public static boolean isWriterEdition()
   {
      String where = getEditionCode();
      boolean bool = false;
      if(where.equalsIgnoreCase("W"))
         bool = true;
      return bool;
   }

   public static boolean isChatEdition()
   {
      String where = getEditionCode();
      boolean bool = false;
      if(where.equalsIgnoreCase("C"))
         bool = true;
      return bool;
   }

   public static boolean isLiveEdition()
   {
      String where = getEditionCode();
      boolean bool = false;
      if(where.equalsIgnoreCase("L"))
         bool = true;
      return bool;
   }

   public static boolean isDrillEdition()
   {
      String where = getEditionCode();
      boolean bool = false;
      if(where.equalsIgnoreCase("D"))
         bool = true;
      return bool;
   }

   /**
    * Each letter test runs in turn; an unknown code matches none and leaves the empty string.
    */
   public static String getEditionName()
   {
      String where = getEditionCode();
      String result = "";
      if(where.equalsIgnoreCase("W"))
         result = "EpsilonWriter";
      if(where.equalsIgnoreCase("C"))
         result = "EpsilonChat";
      if(where.equalsIgnoreCase("L"))
         result = "EpsilonLive";
      if(where.equalsIgnoreCase("D"))
         result = "AlgebraDrill";
      return result;
   }

   /**
    * The lowercase slug is used by getOptionsFileName to build the options file name; an unknown
    * code gives an empty slug and so "Options-.txt".
    */
   public static String getEditionSlug()
   {
      String where = getEditionCode();
      String result = "";
      if(where.equalsIgnoreCase("W"))
         result = "writer";
      if(where.equalsIgnoreCase("C"))
         result = "chat";
      if(where.equalsIgnoreCase("L"))
         result = "live";
      if(where.equalsIgnoreCase("D"))
         result = "drill";
      return result;
   }
}
