/*
 * Sets up the application's folders at start-up, loads the saved recent and favourite lists, and
 * builds the machine signature that licence keys are tied to. initialise must run first, because
 * it fills the AppState paths (the data folder in nameLabel, the resources folder in suffix and
 * the temp folder) that every other method here joins with the separator. getComputerInfo takes a
 * route chosen by OS flag, running system commands and scanning their output with the extract
 * helpers; when showHints is set, initialise keeps the result in AppState.recentFile. installKey
 * prefixes that signature to a key and writes it into licence folders. It may also leave a
 * .keycopy file, which the next initialise moves into the resources licence folder.
 */
package app.frame;

import app2.AppState;

import app2.Messages;

import rules.FileStore;
import rules.MessageDialogs;

import app.editor.WorkspaceExplorer;

import app.format.ConsList;
import app.format.Initializer;
import app.format.MathElement;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class LicenceManager 
{
/**
 * Opened by initialise on the launch log file in the data folder; it stays null if opening fails,
 * because that exception is swallowed.
 */
private static BufferedWriter logWriter;
private static String premiumMessage = "Premium licence is OK ";
private static String badComputerMessage = "BAD COMPUTER for this licence ";


private static String logFileName()
    { // Launch log file name
        return FileStore.getRunsFileName(AppState.getAppSuffix());
    }


/**
 * Order matters here: the OS flags and paths must be set before the data folder is resolved, and
 * the log can only start once that folder exists. Any folder error ends the process after a
 * dialog, so the later steps only run with a usable nameLabel.
 */
public static void initialise()
    {   
        boolean fileError = false;
        String errorMsg = "";
        String licencesDir;
        MathElement keyPaths, currentKeyPath;
        String keyPath, fileContent, fileName; 
        int diceThrow;
        int countAttempts;
        
        // Class Initializer
        Initializer.initialize();
        // OS
        AppState.lastSaved = System.getProperty("os.name");
        // The three flags are independent substring tests on the lower-cased os.name, so an OS
        // matching none of them leaves all false and getComputerInfo then reports an unsupported
        // OS.
        AppState.macOs = AppState.lastSaved.toLowerCase().indexOf("mac")>=0;
        AppState.inDialog = AppState.lastSaved.toLowerCase().indexOf("win")>=0;
        AppState.exportEnabled = AppState.lastSaved.toLowerCase().indexOf("linux")>=0;

        // File separator
        AppState.separator = System.getProperty("file.separator");
        // Running directory
        AppState.prefix = System.getProperty("user.dir");
        // suffix points at the resources folder beside the working directory; the shipped lang
        // folder and the shared licence folder live there.
        AppState.suffix = AppState.prefix + AppState.separator + "resources";
        // Home directory
        AppState.cookie = System.getProperty("user.home");
        // Save to appDir for Windows only
        if(AppState.inDialog) 
            { AppState.token = System.getenv("APPDATA"); }
        // On a non-Windows system, or when APPDATA is unset or empty, the data folder falls back
        // to the home directory.
        if(AppState.token==null || AppState.token.equals("") ){ AppState.token = AppState.cookie; }
        // Temp directory
        AppState.pseudoLabel = System.getProperty("java.io.tmpdir");
        // The separator is appended so that plain concatenation with a file name, as on the next
        // line, yields a valid path.
        if (!AppState.pseudoLabel.endsWith(AppState.separator)) { AppState.pseudoLabel += AppState.separator; }
        FileStore.deleteFiles(AppState.pseudoLabel+"epsi_clipboard");

        if(!FileStore.isDirectory2(AppState.cookie))  { fileError = true; errorMsg = "Error: No home directory / Pas de répertoire utilisateur"; }
		else            
			{
            String msg1 = "Error:Cannot create / Impossible de créer : "; 
            String msg2 = "\r\nMaybe the archive containing the application has not been decompressed\r\nL'archive contenant l'application n'a peut-être pas été décompressée";
            AppState.nameLabel = AppState.token + AppState.separator + "epsilonwriter"; 
            // When the data folder is missing, an older copy directly in the home directory (plain
            // name first, then the dotted one) is moved into place. If the move fails, nameLabel
            // keeps pointing at the old copy so existing data is still used; the folder is created
            // only when no copy exists.
            if (!FileStore.isDirectory2(AppState.nameLabel))
                {
                String tmp = AppState.cookie + AppState.separator + "epsilonwriter";
                if (!FileStore.isDirectory2(tmp)) { tmp = AppState.cookie + AppState.separator + ".epsilonwriter"; }
                if (FileStore.isDirectory2(tmp)) 
                    {   if(!FileStore.renameFile(tmp,AppState.nameLabel)) 
                            { AppState.nameLabel = tmp; MessageDialogs.showMessage("Le déplacement du répertoire des données à échoué"); }
                    }
                else
                    {
                    fileError = !FileStore.ensureDirectory(AppState.nameLabel); 
                    if(fileError) { errorMsg = msg1 +AppState.nameLabel+msg2; } 
                    } 
                }

            if(!fileError)
                {
                FileStore.startLog();// Logging
                // Subdirectories
                AppState.siteUrlPrefix = AppState.nameLabel + AppState.separator + "lang";
                // baseUrl is assigned only when showHints is set; otherwise the next
                // ensureDirectory call receives whatever value it already held.
                if (AppState.showHints) { AppState.baseUrl = AppState.suffix + AppState.separator + "lang"; }
                    
                FileStore.ensureDirectory(AppState.siteUrlPrefix);
                FileStore.ensureDirectory(AppState.baseUrl);
                }

            }
        // Launch log
        if(!fileError)
            { try 
                {
                // keyPath is reused here as the log file path before the licence loop gives it its
                // own meaning.
                keyPath = AppState.nameLabel + AppState.separator + logFileName();
                logWriter = new BufferedWriter (new OutputStreamWriter(new FileOutputStream(keyPath)));
                logWriter.write("abc");
                }
            catch(Exception e) { }
            }
        else
            { FileStore.logLine(errorMsg); MessageDialogs.showMessage(errorMsg); System.exit(0); } 

        // recentFile receives the signature string that installKey later places in front of every
        // key it encrypts.
        if(AppState.showHints)
            {   // Computer Info for licence
            AppState.recentFile = getComputerInfo().toString();
            }

        // Keys in copy files
        keyPaths = FileStore.listMatchingFiles(AppState.nameLabel + AppState.separator + "licence","",".keycopy");
        licencesDir = AppState.suffix + AppState.separator + "licence";
        // Because of short-circuit evaluation, testAdminAccess runs only when no copy file was
        // found, and then it may delete and rewrite the test file. With no copies and a false
        // test, only the directory is created and the loop does nothing.
        if (keyPaths != null || !testAdminAccess()) // Admin access test
            {  
            if (!FileStore.ensureDirectory(licencesDir)) return; // Creates the folder if it doesn't exist 
            currentKeyPath = keyPaths;
            while (currentKeyPath != null)
                {   keyPath = MathElement.toVerbatimString(ConsList.car(currentKeyPath)); 
                    fileContent = FileStore.readFileText(keyPath); 
                    // Picks a candidate name key0.key to key999.key; up to 20 fresh draws replace
                    // a name already taken in the target folder.
                    diceThrow = (int) Math.floor(Math.random() * 1000); 
                    fileName = "key" + diceThrow + ".key";
                    countAttempts = 0;
                    while (countAttempts< 20 && FileStore.isFile2(licencesDir + AppState.separator + fileName)) 
                        { diceThrow = (int) Math.floor(Math.random() * 1000); 
                            fileName = "key" + diceThrow + ".key";
                            countAttempts++;
                        }
                    // After 20 collisions the copy is neither written nor deleted, so it stays in
                    // place and is retried on the next launch.
                    if(countAttempts< 20) 
                        {  FileStore.writeFile(licencesDir + AppState.separator +fileName, fileContent);
                            FileStore.deleteFile(keyPath);
                            MessageDialogs.showMessage(Messages.translate("premium_tous"));
                        }
                   currentKeyPath = ConsList.cdr(currentKeyPath); 
                }
            }    
    }


/**
 * Reads the document at filePath as a list and keeps the first element of every item that is
 * itself a list; other items are skipped. For example ((a x) b (c)) gives (a c). A missing file
 * gives null, and so does any exception during the walk.
 */
private static MathElement readListFile(String filePath) 
    {
    MathElement contentTree, result, contentCar; 
    contentTree =  FileStore.loadDocument(filePath);
    // List of contents
    result = null;
    try
        {
        while(contentTree!=null)
		    {
            contentCar = ConsList.car(contentTree); 
            if (contentCar instanceof ConsList){  result = ConsList.appendNewItem(result, ConsList.car(contentCar)); }
            contentTree = ConsList.cdr(contentTree); 
	        }	
        }
    catch (Exception e) { result= null; }
    return result;
}


/**
 * Recent files and directories fall back to the plain text lists when their document is missing.
 * Using either fallback sets createFiles, so saveDataFiles writes them back in the current format.
 */
public static void loadRecentLists(String fileName)
    { 
    MathElement contentTree;
    boolean createFiles = false;

    FileStore.loadConfig(fileName);  
    
    AppState.recentFilesData = FileStore.loadDocument(AppState.nameLabel + AppState.separator + AppState.recentFilesName);
    if(AppState.recentFilesData==null) 
        { AppState.recentFilesData = readListFile(AppState.nameLabel + AppState.separator + "RecentFiles.txt");
            createFiles = true;
        }
    AppState.recentDirsTree = FileStore.loadDocument(AppState.nameLabel + AppState.separator + AppState.recentDirsName);
    if(AppState.recentDirsTree==null) 
        { AppState.recentDirsTree = readListFile(AppState.nameLabel + AppState.separator + "RecentDirectories.txt");
            createFiles = true;
        }

    AppState.favoriteFilesTree = FileStore.loadDocument(AppState.nameLabel + AppState.separator + AppState.favoriteFilesName);
    AppState.favoriteDirsTree = FileStore.loadDocument(AppState.nameLabel + AppState.separator + AppState.favoriteDirsName);
    AppState.recentUrlTree = FileStore.loadDocument(AppState.nameLabel + AppState.separator + AppState.recentUrlName);
    AppState.favoriteUrlTree = FileStore.loadDocument(AppState.nameLabel + AppState.separator + AppState.favoriteUrlName);
    if(createFiles)  { FileStore.saveDataFiles(); }
    
    /* Three optional files; a reading error leaves the matching tree null */
    
    try {   
	    AppState.premiumTree = FileStore.loadDocument(AppState.nameLabel + AppState.separator + AppState.webLocationsFile);
        // Clears the second item of each entry
        contentTree = AppState.premiumTree;
        // Walks every top-level entry of the loaded tree; an entry that is not a list makes setAt
        // throw, and the catch then drops the whole tree.
        while(contentTree!=null)
		    {
    	    ConsList.setAt(ConsList.car(contentTree), 1,null);
            contentTree = ConsList.cdr(contentTree);
	        }
        
        // The workspace list is rebuilt only after the tree is loaded and its entries reset, and
        // this is skipped when loading fails.
        WorkspaceExplorer.refreshSpaceList();
        }
    catch (Exception e) { AppState.premiumTree = null; }
    
    try { 
        AppState.choiceTree = FileStore.loadDocument(AppState.nameLabel + AppState.separator + AppState.webConnectionsFile);
        }
    catch (Exception e) { AppState.choiceTree = null; }

    try { 
        AppState.resultTree = FileStore.loadDocument(AppState.nameLabel + AppState.separator + AppState.webPseudosFile);
        }
    catch (Exception e) { AppState.resultTree = null; }
    
    }


/**
 * Only the command's standard output is read, line by line, with each line followed by a newline
 * before the final trim. On any exception the stack trace is printed and whatever was collected so
 * far is returned.
 */
public static String runCommand(String command)
    {
    String info = "";
    try
        {
        Process p =  Runtime.getRuntime().exec(command);
        String line = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        while((line = reader.readLine())!=null){ info += line+"\n";  }
        reader.close();
        }
    catch(Exception e) { e.printStackTrace(); }
    return info.trim();
    }
    

/**
 * result is assigned only after every step for the current OS succeeds, so any failure leaves it
 * empty and the log records errorMsg, which each branch updates to name its stage. A macOS run
 * gives a string of the form |uuid=X|OS=Y|Repertoire_admin=Z|.
 */
public static String getComputerInfo()
    {
    String result = "";
    String errorMsg = "Unknown error";
    StringBuffer computerInfo = new StringBuffer();
    StringBuffer errorInfo = new StringBuffer();
    StringBuffer ecranInfo = new StringBuffer();
    StringBuffer bufferInfo  = new StringBuffer();
    boolean success = true;
    
    try
        {
        // Get computer information
        if (AppState.inDialog)
            { errorMsg = "Error while getting Windows information";
                computerInfo.append(getHardwareSignature()); 
            }
        else 
            if (AppState.macOs)
            {
            errorMsg = "Error while getting MacOS information";
            String[] smallCommand2 = new String[1];
                smallCommand2[0] = "system_profiler";
                Process p =  Runtime.getRuntime().exec(smallCommand2);
            // Only standard output is collected, and it is read to its end before the UUID is
            // searched for.
            readStreamInto(p, errorInfo);
            computerInfo.append("|uuid=").append(extractHardwareUuid(errorInfo)).append("|");
            }
        else 
            if (AppState.exportEnabled)
            { // Linux
            errorMsg = "Error while getting Linux information";
            String[] smallCommand2 = new String[1];
                smallCommand2[0] = "ifconfig";
                Process p = Runtime.getRuntime().exec(smallCommand2);
                readStreamInto( p,errorInfo);
            
            // On Linux the separator is ':' because ifconfig prints addresses in that form, while
            // getHardwareSignature passes '-' for ipconfig output.
            String macs = extractMacs(errorInfo.toString(),':') ;
            computerInfo.append("|NumerosMac=").append(macs).append("|");
                
            // Processor 
            String[] smallCommand1 = new String[3];
                smallCommand1[0] = "lshw";
                smallCommand1[1] = "-C";
                smallCommand1[2] = "cpu";
            p =  Runtime.getRuntime().exec(smallCommand1);
            readStreamInto( p,bufferInfo);
            String processor = extractProductName(bufferInfo);
                
            // Screen
            String[] smallCommand3 = new String[3];
                smallCommand3[0] = "lshw";
                smallCommand3[1] = "-C";
                smallCommand3[2] = "display";
            p =  Runtime.getRuntime().exec(smallCommand3);
            readStreamInto(p,ecranInfo);
            String screen = extractProductName(ecranInfo);
                    
            // The trims here come after extractProductName has already trimmed its result.
            processor = processor.trim();
            screen = screen.trim();
            computerInfo.append("cpu=").append(processor).append("|");
            computerInfo.append("video=").append(screen).append("|");
        }
        else { success = false; FileStore.logLine("Error: unsupported OS"); }
            
        if (success) 
            { try 
                {
                computerInfo.append("OS=").append(AppState.lastSaved).append("|");
                computerInfo.append("Repertoire_admin=").append(System.getProperty("user.home")).append("|"); // Admin directory
                result = computerInfo.toString();
                }
            catch(Exception e){FileStore.logLine("Error while getting OS and user.home");}
            }
        } // Get computer info
    catch(Exception e) {FileStore.logLine(errorMsg);}
    // Logs whether a signature was produced; an empty one shows that a stage failed or that the OS
    // is not handled.
    if (result.equals("")){FileStore.logLine("No computer info");}
    else 
        {
            // Encrypted for the log file
           FileStore.logLine("Computer info="+MathElement.encryptText("|upw"+result+"ajx|"));
        }

    return result; 
    }

//--
private static void readStreamInto (Process p,StringBuffer computerInfo)
    {
    // Each byte is cast straight to a char, so multi-byte characters in the output become several
    // chars. The call returns once the stream reaches end of file.
    InputStream normalInput = p.getInputStream();
    try { int c;
        while ((c = normalInput.read()) != -1) {
            computerInfo.append((char)c);
            }
        normalInput.close();
        } catch(IOException e) { e.printStackTrace();}
    }


//--
private static String extractProductName(StringBuffer result)
    {
    String priStr, priStr2;
    int pos, pos2;

    priStr = "product";
    pos = result.indexOf(priStr);
    
    priStr2 = "\n";
    pos2 = result.indexOf(priStr2,pos);
    priStr = result.substring(pos + 8, pos2);
    priStr = priStr.trim();
    return priStr;
    }


//--
private static String extractHardwareUuid(StringBuffer result)
    {
    String priStr, priStr2;
    int pos, pos2;

    priStr = "Hardware UUID";
    pos = result.indexOf(priStr);
    priStr2 = "\n";
    pos2 = result.indexOf(priStr2,pos);
    priStr = result.substring(pos + 14, pos2);
    priStr = priStr.trim();
    return priStr;
    }




/**
 * Returns false when the test file is missing. If the file exists and is empty, it returns true
 * without further checks. Otherwise it deletes the file, returns true only if the file is still
 * there, and rewrites the same content when the delete worked.
 */
private static boolean testAdminAccess()
    { 
    String fileAdmin = AppState.suffix + AppState.separator + "TestAdmin.txt";
    boolean result = FileStore.isFile2(fileAdmin);
    if (result) 
        { String data = FileStore.readFileText(fileAdmin);
        if (!data.equals("")) 
        {   // Delete test file, then restore it if it could be deleted
            FileStore.deleteFile(fileAdmin); 
            result = FileStore.isFile2(fileAdmin);
             if (!result)
                 {
                 FileStore.writeFile(fileAdmin,data);
                 }
            return result;
            }
        }
    return result;
    }

    
/**
 * The stored key is the encrypted concatenation of the machine signature from recentFile and
 * originKey, so it only matches on the machine that produced that signature. The string filePath +
 * "" becomes "null" when pendingFile is null.
 */
public static String installKey(String originKey)
    {   String filePath = AppState.pendingFile;
    String result, dirName;
	StringBuffer key = new StringBuffer(AppState.recentFile);
	key.append(originKey);
	result = MathElement.encryptText(key.toString());
    
    FileStore.logLine("key installation");
    FileStore.logLine("key="+result);
    
    dirName = AppState.nameLabel + AppState.separator + "licence" + AppState.separator;
    FileStore.logLine(writeKeyFile(dirName,filePath+"","key",result));
    // When the test reports true, a .keycopy is also left in the data folder for the next
    // initialise to move into the resources licence folder. Otherwise the key is written directly
    // there.
    if(testAdminAccess())
        { 
        FileStore.logLine(writeKeyFile(dirName,filePath+"","keycopy",result)); 
        MessageDialogs.showMessage(
            Messages.translate("autres_premium")+"\n"
            + Messages.translate("relancer_admin")+"\n"
            + Messages.translate("bouton_droit")
            );
        }
    else
        { 
        FileStore.logLine(writeKeyFile(AppState.suffix + AppState.separator + "licence" + AppState.separator,filePath+"","key",result)); 
        }
    // The current log is renamed to the install key path, replacing any older one, and logging
    // restarts only if that rename succeeds.
    FileStore.deleteFile(FileStore.getInstallKeyPath());
    // Start new Log
    if (FileStore.renameFile(FileStore.getLogPath(),FileStore.getInstallKeyPath())) { FileStore.startLog(); }
  
	return result;
    }



// -- for extractMacs and getVolumeSerial

public static boolean isHexDigit(char c1)
    {
    // Character.isDigit also accepts non-ASCII decimal digits, not only 0 to 9.
    if (Character.isDigit(c1))  return true;
    if ((c1>='A' && c1<='F') || (c1>='a' && c1<='f')) { return true; }
    return false;
    }

//--
public static String extractMacs(String source,char c)
    {
    try
        {
        String buff = ";";
            int pos = source.indexOf(c);
        int len = source.length();
     
        while (pos >= 0)
            {
            boolean isMac = false;
            int start = pos - 2;
            // The address starts after a character that is neither a hex digit nor the separator
            if (pos - 3 >0)  { isMac = (!isHexDigit(source.charAt(pos - 3))) && (source.charAt(pos - 3) != c); }
            isMac = isMac && isHexDigit(source.charAt(pos - 2)) &&  isHexDigit(source.charAt(pos - 1));
            
            // Counts the groups of two hex digits joined by the separator
            int nbEltGroups = 1;
            // Tracing "a 0A-1B-2C-3D-4E-5F\n" with '-': the first separator is at 4 and start is
            // 2. Each match moves pos on by 3 until pos is 19, with six groups counted, and the
            // newline there ends the address.
            while ((pos + 2 < len)
                 && (source.charAt(pos) == c) && isHexDigit(source.charAt(pos + 1)) && isHexDigit(source.charAt(pos + 2))
                )
                { nbEltGroups++; pos +=3;
                }
          
            // A MAC address has 6 groups
            isMac = isMac && (nbEltGroups == 6) && (pos < len) && !isHexDigit(source.charAt(pos)) && (source.charAt(pos) != c);
            if (isMac)
                {
                String tempStr = source.substring(start, pos);
                // An address made only of zero groups is left out of the list.
                if (!tempStr.equals("00"+c+"00"+c+"00"+c+"00"+c+"00"+c+"00")) {buff += tempStr + ";";}
                }

            while ((pos < len) && (source.charAt(pos) == c)) pos++;
            pos = source.indexOf(c, pos);
            }
        return buff;
        }
    catch (Exception e) { return ""; }
    }


//--
public static String getVolumeSerial()
    {
    try 
        { String[] smallCommand2 = new String[] {"cmd","/C","vol","C:"};
              
                Process p = Runtime.getRuntime().exec(smallCommand2);
            StringBuffer output = new StringBuffer();
            readStreamInto(p,output);
            // The padding spaces give the boundary tests a non-hex character at each end of the
            // output.
            output.insert(0,' ');
            output.append(' ');
                
            // Each '-' is tested as the middle of four hex digits, a dash and four hex digits,
            // with a non-hex, non-dash character on both sides. For " Serial is 1A2B-3C4D " the
            // nine characters "1A2B-3C4D" are returned.
            int start = output.indexOf("-");
            int len = output.length();
            
            while (start >= 0) 
                {
                // Serial pattern : xxxx-xxxx between characters that are neither hex digits nor '-'
                if ( (start - 5 > 0) && (start + 5 < len) 
                       && (!isHexDigit(output.charAt(start - 5))) && (output.charAt(start- 5) != '-')
                       && isHexDigit(output.charAt(start - 4)) && isHexDigit(output.charAt(start - 3))
                       && isHexDigit(output.charAt(start - 2))&& isHexDigit(output.charAt(start - 1)) 
                       && isHexDigit(output.charAt(start + 1))&& isHexDigit(output.charAt(start + 2)) 
                       && isHexDigit(output.charAt(start + 3))&& isHexDigit(output.charAt(start + 4)) 
                       && (!isHexDigit(output.charAt(start + 5))) && (output.charAt(start+ 5) != '-')
                    ) 
                    { return (output.substring(start - 4, start + 5)); } 
                else start = output.indexOf("-", start + 1);
                }
             return ""; 
            }
            
        catch (Exception e)  { e.printStackTrace(); }
    return "";
    }



//--
public static String getHardwareSignature()
    {
    String signature, buff;
    char c;

    signature = "|Vol=" + getVolumeSerial() + "|";

    // Physical address of the network cards 
    buff = runCommand("ipconfig /all");
	c='-'; // Separator : '-' for windows
    buff = extractMacs(buff,c);
    if(buff.length()>4)
        {signature += "NumerosMAC=" + buff + "|"; }
        
    return signature;
    }


//--
private static String writeKeyFile(String directoryName, String fileName, String extension, String licenceKey)
    {
    String filePath;
    String result ="";

    if (!FileStore.ensureDirectory(directoryName)) { return Messages.translateOrDefault("cannot_create_dir","Cannot create directory") + " " + directoryName; }
	// Write key
    filePath = directoryName + fileName +"." + extension ;
    if(FileStore.writeFile(filePath, licenceKey))
    {
	result ="Key written in file " + filePath;
	}
	else { result = "Cannot write key in file " + filePath; MessageDialogs.showMessage("Error: " + Messages.translateOrDefault("cannot_write_file","Cannot write file")+" " +filePath); }

	return result;
    }

//-- Session count
public static String checkSessionCount()
    {
    int count=0; 
    int countAll = 0;
    String result="";
    
    count= FileStore.countFiles( AppState.nameLabel+ AppState.separator + "tmp"+AppState.separator,"sep");
    
    if (count>= AppState.maxRecent)
        {
        countAll = FileStore.deleteMatchingFiles(AppState.nameLabel + AppState.separator + "tmp"+AppState.separator,"sep");
        if (countAll>AppState.maxRecent) return "ko";
        result = "ok";
        }
    
    FileStore.writeFile
        (AppState.nameLabel + AppState.separator + "tmp" + AppState.separator 
             + System.currentTimeMillis() +"_" +count+ ".sep" 
        , "session");
    
    return result;
    }

}
