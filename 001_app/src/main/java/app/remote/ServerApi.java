/*
 * Wraps every exchange between the client and its web services as static calls that build a form
 * body, POST it and hand back the reply text. Each request method fills two parallel arrays, one
 * of field names and one of values, with paths and user names passed through
 * MathElement.scrambleText (user names first through encodeHexLetters), and picks a target script
 * under AppState.folderPath, programsUrl, localFolder, a fixed host or a caller-given service
 * address. The calls meet in sendRequest, which URL-encodes the pairs, appends the local address,
 * sends them, spots a server error marker, can show a dialog and returns "" on any failure.
 * checkVersion rewrites AppState.localFolder and localPath from the server reply, so the methods
 * that build on localFolder depend on it having run first. Image loading and plain downloads use
 * their own GET connections, and the closing one-line methods pass straight through to the named
 * requests above them.
 */
package app.remote;

import app.format.MathElement;
import app.format.StringUtil;
import app.format.TagKeys;
import app.format.TimeUtil;
import app2.AppState;
import app2.Messages;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.JApplet;
import javax.swing.JOptionPane;

@SuppressWarnings("UnnecessaryUnicodeEscape")
public class ServerApi {
	/**
	 * Non-null only when running inside a page; postForum uses a null value to choose the desktop
	 * path, and postFromApplet reads its page parameters from it.
	 */
	public static JApplet applet;
	/**
	 * Compared without case to a fixed name in postFromApplet; when it matches, the forum page is
	 * not reopened after posting.
	 */
	public static String environment;

	/**
	 * Sends a mail through the mailer script, along with a fresh ten-letter code that is scrambled
	 * before sending; returns the reply, or "" on failure.
	 */
	public static String sendMail(String to, String subject, String bodyText, String bodyHtml, String from, String cc, String bcc, String boundary, String fromName) {
		StringBuffer code = new StringBuffer();
		// Builds ten random capital letters: 65 + floor(random × 26) falls in 65..90, so a draw of
		// 0.5 gives 65 + 13 = 78, the letter N.
		for (int i = 1; i <= 10; i++) {
			code.append((char) (65 + Math.floor(Math.random() * 26)));
		}
		String url = "http://www.docserver.example/prog/mailer_V1.php";

		// The field names are positional: each one pairs with the value at the same index, so both
		// arrays must keep the same order and length.
		String[] names = {"codeapp", "destinataire", "sujet", "message_t", "message_h", "expediteur", "cc", "bcc", "frontiere", "auteur"};
		String encryptedCode = MathElement.scrambleText(code.toString());
		String[] values = {encryptedCode, to, subject, bodyText, bodyHtml, from, cc, bcc, boundary, fromName};
		return callServer(url, names, values);
	}

	/**
	 * Posts a message to a forum, with the subject passed through StringUtil.formatSubject first;
	 * the reply from the server is discarded.
	 */
	public static void postForumMessage(String chapterId, String categoryId, String subject, String author, String bodyHtml, String recordingUrl, String forumProgram) {
		String newSubject = StringUtil.formatSubject(subject);

		String url = endpointUrl("post");

		String[] names = {"idforum", "idcat", "sujet", "auteur", "corps", "mode"};
		String[] values = {chapterId, categoryId, newSubject, author, bodyHtml, forumProgram};
		callServer(url, names, values);
	}

	/**
	 * Takes the forum, author, post mode and extra query string from the page parameters, posts
	 * the message, then sends the browser to the forum or topic page.
	 */
	public static void postFromApplet(String bodyHtml, String subject) {
		String user;
		String request;
		String postMode;
		String chapterId;
		String topicId;
		String onclose = "";

		user = applet.getParameter("auteur");
		postMode = applet.getParameter("typepost");
		chapterId = applet.getParameter("forumid");
		request = applet.getParameter("params");
		// A missing extra query string becomes "" so that the concatenations below never add the
		// text "null".
		if (request == null) {
			request = "";
		}

		// In post mode the forum id serves as the topic id, and the return page is the forum view;
		// for example, subject s, forum 7 and params "&x=1" give viewforum.php?sid=s&f=7&x=1.
		// Otherwise the topic comes from the id parameter and the return page is a topic view with
		// forum 2.
		if (postMode.equalsIgnoreCase("post")) {
			topicId = chapterId;
			onclose = "viewforum.php?sid=" + AppState.currentSubject + "&f=" + chapterId + request;
		} else {
			topicId = applet.getParameter("id");
			onclose = "viewtopic.php?sid=" + AppState.currentSubject + "&f=2&t=" + topicId + request;
		}

		String url = endpointUrl("post");

		// The topic id goes in the first slot and the forum id in the second, which is the order
		// postForumMessage reads as forum and category.
		postForumMessage(topicId, chapterId, subject, user, bodyHtml, url, postMode);
		// La page du forum est rouverte par le navigateur (JSObject.getWindow n'existe plus).
		if (!"eclipse".equalsIgnoreCase(environment)) {
			try {
				// The relative return page is resolved against the page's own document base, so
				// the same string works wherever the page is served.
				applet.getAppletContext().showDocument(new URL(applet.getDocumentBase(), onclose));
			} catch (MalformedURLException e) {
				System.out.println(e.getMessage());
			}
		}
	}

	/**
	 * Asks sendRequest for a dialog only when the server reports an error, never on a connection
	 * failure, and drops the status array, so callers only ever see the reply text or "".
	 */
	public static String callServer(String url, String[] names, String[] values) {
		return sendRequest(url, names, values, new int[]{2});
	}

	/**
	 * status[0] works both ways: on entry 1 requests a dialog on connection failure, 2 a dialog on
	 * a server-reported error, and any other value keeps it silent; on return it holds 0 for
	 * success, 1 if sending or reading threw, and 2 if the reply held the error marker. Any
	 * non-zero outcome makes the return value "".
	 */
	public static String sendRequest(String url, String[] names, String[] values, int[] status) {
		//status[0] = 1 Connection erreur, 2 Result erreur
		Date start = new Date();

		// The display choices are read before status[0] is reset to 0 below, because the same slot
		// is then reused for the outcome.
		boolean showConnectError = (status[0] == 1);
		boolean showResultError = (status[0] == 2);
		OutputStreamWriter wr = null;
		status[0] = 0;

		BufferedReader rd = null;
		InetAddress adresseIP = null;
		StringBuffer sb = new StringBuffer();
		StringBuffer reponse = new StringBuffer();
		// The local host address is sent as the ip field; if it cannot be resolved, the loopback
		// address is sent instead.
		try {
			adresseIP = InetAddress.getLocalHost();
		} catch (UnknownHostException exc) {
			// Only the ip field is affected: the request is still sent.
			adresseIP = InetAddress.getLoopbackAddress();
		}
		try {
			// The body has the form name=value&name=value, each part encoded as UTF-8. A values
			// array shorter than names, or a null value, throws inside this try and ends as status
			// 1.
			if (names.length > 0) {
				sb.append(URLEncoder.encode(names[0], "UTF-8") + "=" + URLEncoder.encode(values[0], "UTF-8"));

				for (int i = 1; i < names.length; i++) {
					sb.append("&" + URLEncoder.encode(names[i], "UTF-8") + "=" + URLEncoder.encode(values[i], "UTF-8"));
				}
			}
			// The ip field is always added, so even a call with empty arrays, such as
			// checkVersion, sends one field; the address goes in as InetAddress.toString(), which
			// gives the host name, a slash and the literal address.
			sb.append("&" + URLEncoder.encode("ip", "UTF-8") + "=" + URLEncoder.encode(adresseIP + "", "UTF-8"));
			URLConnection connection = new URL(url).openConnection();
			connection.setDoOutput(true);
			// An unreachable host fails after these delays instead of holding the caller.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			// An address containing "exist" after its first character gets a 30-second connect
			// timeout instead of 10 seconds; the 20-second read timeout is unchanged.
			if (url.indexOf("exist") > 0) {
				connection.setConnectTimeout(30000);
			}

			// Setting doOutput before getOutputStream makes the connection a POST; the body is
			// written and flushed before the reply is opened.
			wr = new OutputStreamWriter(connection.getOutputStream(), "utf-8");
			wr.write(sb.toString());
			wr.flush();
			rd = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));

			// Reads the reply one character at a time until end of stream, keeping every character
			// including line breaks.
			int rdint = rd.read();
			while (rdint >= 0) {
				reponse.append((char) rdint);
				rdint = rd.read();
			}

		} catch (Exception e) {
			// Every exception, whether connect, timeout, HTTP or encoding, is treated alike:
			// status 1, an optional dialog, and an empty reply, so the marker search below cannot
			// match.
			status[0] = 1;
			if (showConnectError) {
				JOptionPane.showMessageDialog(null, Messages.translate("serveur_inconnu"));
			}
			reponse.setLength(0);
		} finally {
			// Each close is guarded on its own, so a stream that was never opened, or a close that
			// fails, does not stop the other from closing.
			try {
				wr.close();
			} catch (Exception e) {
			}
			try {
				rd.close();
			} catch (Exception e) {
			}
		}
		// The server marks an error by putting this fixed text before the message; the reply is
		// then a failure even though the connection worked.
		String fluxnetspc = "epsilonwriterspaceerror";
		int err = reponse.indexOf(fluxnetspc);
		if (err >= 0) {
			// A connection failure (status 1) is never overwritten by the server-error status.
			if (status[0] == 0) {
				status[0] = 2;
			}
			// Removes everything up to and including the marker, then wraps the message every 100
			// characters: each insert shifts the text by one, hence the step of 101. A
			// 250-character message gets breaks at 100 and 201 and becomes lines of 100, 100 and
			// 50 characters.
			reponse.delete(0, err + fluxnetspc.length());
			for (int i = 100; i < reponse.length(); i += 101) {
				reponse.insert(i, '\n');
			}
		}
		String reponse2 = reponse.toString().trim();
		// Prints the elapsed time of each request while AppState.fullScreen is set.
		if (AppState.fullScreen) {
			Date siteChargement = new Date();
			System.out.println(url + " : " + (siteChargement.getTime() - start.getTime()) + "ms");
		}
		// A server message starting with # is treated as a message key, and the rest after the #
		// is translated before it is shown under the uppercased translated error title.
		if (status[0] != 1 && showResultError && err >= 0) {
			if (reponse2.startsWith("#")) {
				reponse2 = Messages.translate(reponse2.substring(1));
			}
			JOptionPane.showMessageDialog(null, Messages.translate("erreur").toUpperCase() + "\n" + reponse2);
			return "";
		}
		// Status 1 or 2 always returns "", even when no dialog was shown, so callers cannot tell a
		// failure from an empty success.
		if (status[0] != 0) return "";
		return reponse2;
	}

	/**
	 * Maps a request-type key to one of a fixed set of script addresses. An unknown key is printed
	 * and returns "", which makes new URL fail in sendRequest and so ends with status 1.
	 */
	private static String endpointUrl(String requestType) {
		String url = "";
		if (requestType.equals("affichage")) {
			url = "http://www.docserver.example/IoWriter/fluxxml/genereXMLIoW.php";
		}
		else if (requestType.equals("mailrep")) {
			url = "http://www.docserver.example/IoWriter/mailler/mailReponse.php";
		}
		else if (requestType.equals("post")) {
			url = "http://www.docserver.example/IoWriter/posterBD.php";
		}
		else if (requestType.equals("recupAdresse")) {
			url = "http://www.docserver.example/IoWriter/mailler/recupAdresse.php";
		}
		else if (requestType.equals("verifUser")) {
			url = "http://www.docserver.example/IoWriter/mailler/verifUser.php";
		}
		else if (requestType.equals("usage")) {
			url = "http://www.docserver.example/IoWriter/usage.php";
		}
		else
			System.out.println("serveur non defini");
		return url;
	}

	/**
	 * Fetches the mail reply stored under the given document code, sending the code unscrambled.
	 */
	public static String getMailReply(String code) {
		String url = endpointUrl("mailrep");

		String[] names = {"doc_id"};
		String[] values = {code};

		return callServer(url, names, values);
	}

	/**
	 * Builds a ConnectionReporter with the application suffix and calls start on it, then returns
	 * without waiting for it.
	 */
	public static void startBackgroundSync() {
		new ConnectionReporter(AppState.getAppSuffix()).start();
	}

	/**
	 * Returns the downloaded text as a String; on failure this is the error text built by
	 * fetchUrlBuffer.
	 */
	public static String fetchUrlText(String url) {
		return fetchUrlBuffer(url).toString();
	}

	/**
	 * Downloads an address with a plain GET, using the same 10- and 20-second limits as
	 * sendRequest. On any exception the buffer is cleared and holds the fixed error prefix
	 * followed by the exception message, so callers test for that prefix instead of an empty
	 * result.
	 */
	public static StringBuffer fetchUrlBuffer(String url) {
		StringBuffer retour = new StringBuffer();
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			// try-with-resources closes the reader and then the stream, whether the read finishes
			// or throws.
			try (InputStream inputStream = connection.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "utf-8"))) {
				int rdint = br.read();

				while (rdint >= 0) {
					retour.append((char) rdint);
					rdint = br.read();
				}
			}
		} catch (Exception e) {
			retour.setLength(0);
			retour.append("µqError " + e.getMessage());
		}
		return retour;
	}
	/**
	 * The path is the user's web path plus the given relative name, scrambled; any reply not
	 * starting with "true", including "" after a failure, counts as absent.
	 */
	public static boolean fileExists(String cheminfic) {
		String[] names = {"chemin"};
		String[] values = {MathElement.scrambleText(AppState.getWebPath() + cheminfic)};

		return callServer(AppState.folderPath + "fileExists_V1.php", names, values).startsWith("true");
	}

	/**
	 * Works like fileExists against the directory script: "" after a failed call gives false.
	 */
	public static boolean directoryExists(String dir) {
		String[] names = {"chemin"};
		String[] values = {MathElement.scrambleText(AppState.getWebPath() + dir)};

		String strReponse = callServer(AppState.folderPath + "directoryExists_V1.php", names, values);

		return strReponse.startsWith("true");
	}

	/**
	 * Returns the raw server reply so the caller can inspect it; a failure gives "".
	 */
	public static String deleteFile(String fichier) {
		String[] names = {"chemin"};
		String[] values = {MathElement.scrambleText(AppState.getWebPath() + fichier)};

		return callServer(AppState.folderPath + "deleteFile_V1.php", names, values);
	}

	/**
	 * Despite its parameter name, the value is treated as a path relative to the web path, like
	 * the other file calls.
	 */
	public static String countFiles(String script) {
		String[] names = {"chemin"};
		String[] values = {MathElement.scrambleText(AppState.getWebPath() + script)};

		return callServer(AppState.folderPath + "fileCount_V1.php", names, values);
	}

	/**
	 * The sentinel "$%racine" stands for the author's root and is replaced by
	 * AppState.getAuthorTitle(); any other name is joined to the relative path, so "img" becomes
	 * getRelativePath() + "img".
	 */
	public static String getDirectorySize(String directory) {
		if (directory.equals("$%racine")) {
			directory = AppState.getAuthorTitle();
		} else {
			directory = AppState.getRelativePath() + directory;
		}

		String[] names = {"chemin"};
		String[] values = {MathElement.scrambleText(directory)};

		return callServer(AppState.folderPath + "directorySize_V1.php", names, values);
	}

	/**
	 * Appelle le service dont l'URL est donnée et retourne les attributs du répertoire donné.
	 */
	public static String getWorkspaceAttributes(String serviceUrl, String path) {
		// Here the path is scrambled as given, without the web-path prefix, because the caller
		// supplies both the service address and the full path.
		String[] names = {"chemin"};
		String[] values = {MathElement.scrambleText(path)};

		return callServer(serviceUrl + "getWorkspaceAttributes_V1.php", names, values);
	}

	/**
	 * Appelle le service dont l'URL est donnée et met à jour les attributs du répertoire donné
	 * (titre, published, domaine, langue).
	 *
	 * @return vrai si ça a marché
	 */
	public static boolean saveWorkspaceAttributes(String serviceUrl, String path, String title, String authorTitle, String domain, String language) {
		// Only the path is scrambled; the title, the published value (taken from authorTitle), the
		// domain and the language are sent as plain text. Success is read as a reply starting with
		// "true".
		String[] names = {"chemin", "titre", "published", "domaine", "langue"};
		String[] values = {MathElement.scrambleText(path), title, authorTitle, domain, language};

		String result = callServer(serviceUrl + "workspaceAttributes_V1.php", names, values);
		return result.startsWith("true");
	}

	/**
	 * withHierarchy is not sent to the server; it only sets status 2, which shows server-reported
	 * errors in a dialog, whereas the default 0 keeps the call silent.
	 */
	public static String deleteDir(String dirname, boolean withHierarchy) {
		String dir = dirname;
		String[] names = {"chemin"};
		String[] values = {MathElement.scrambleText(AppState.getWebPath() + dir)};
		int[] code = new int[1];
		if (withHierarchy) {
			code[0] = 2;
		}

		return sendRequest(AppState.folderPath + "deleteDir_V1.php", names, values, code);
	}

	/**
	 * The folder is always the current relative path, scrambled, while the metadata file name goes
	 * out unscrambled.
	 */
	public static String deleteMeta(String metaFile) {
		String[] names = {"chemin", "fichier"};
		String[] values = {MathElement.scrambleText(AppState.getRelativePath()), metaFile};

		return callServer(AppState.folderPath + "deleteMeta_V1.php", names, values);
	}

	/**
	 * Joins the name to the relative path, not to the web path that the file calls use.
	 */
	public static String deleteMetaDir(String metaDirname) {
		String metadir = metaDirname;
		String[] names = {"chemin"};
		String[] values = {MathElement.scrambleText(AppState.getRelativePath() + metadir)};

		return callServer(AppState.folderPath + "deleteMetaDir_V1.php", names, values);
	}

	/**
	 * Envoie le fichier donné au serveur.
	 */
	public static String writeFile(String filePath, String finalCode) {
		// Always targets folderPath, since online is false, and prefixes nothing: the file path is
		// sent scrambled as the file field, with the web path as the folder.
		return sendWriteFile(false, AppState.getWebPath(), filePath, finalCode);
	}

	/**
	 * online picks the script base through getServerBase; the folder and file names are scrambled,
	 * while the content is sent as is and is only URL-encoded by sendRequest.
	 */
	public static String sendWriteFile(boolean online, String webDir, String userFile, String finalCode) {
		String[] names = {"chemin", "fichier", "contenu"};
		String[] values = {MathElement.scrambleText(webDir), MathElement.scrambleText(userFile), finalCode};

		String serverFolder = getServerBase(online);
		return callServer(serverFolder + "writeFile_V1.php", names, values);
	}

	/**
	 * Writes a whole document during a live session, sending the user, session number, inactivity
	 * limit, date and application suffix with the content; the reply is printed when zoomLevel is
	 * above 0.
	 */
	public static String writeFileLive(boolean online, String chemin, String fichier, String userId, int sessionId, String expiresAt, String date, String finalCode) {
		String[] names = {"chemin", "fichier", "userId", "session", "inactivityMax", "date", "contenu", "appli"};
		String[] values = {MathElement.scrambleText(chemin), MathElement.scrambleText(fichier), userId, sessionId + "", expiresAt, date, finalCode, AppState.getAppSuffix()};

		String serverFolder = getServerBase(online);
		String serveurnet = serverFolder + "writeFileLive_V1.php";
		String reponse = callServer(serveurnet, names, values);

		if (AppState.zoomLevel > 0) {
			System.out.println("sendFileLiveToWeb : " + reponse);
		}

		return reponse;
	}

	/**
	 * Writes a single paragraph during a live session: the subfolder is scrambled too, while the
	 * paragraph file name, session, limit and line index go as plain text; the reply is printed
	 * only when zoomLevel is above 1.
	 */
	public static String writeParagrapheLive(boolean online, String chemin, String fichier, String sousRep, String paraname, String userId, int sessionId, int lastMinutes, String finalCode, int indexLigne) {
		String[] names = {"chemin", "fichier", "sousRep", "fichierPara", "userId", "session", "inactivityMax", "contenu", "numPara"};
		String[] values = {MathElement.scrambleText(chemin), MathElement.scrambleText(fichier), MathElement.scrambleText(sousRep), paraname, userId, sessionId + "", lastMinutes + "", finalCode, indexLigne + ""};

		String serverFolder = getServerBase(online);
		String serveurnet = serverFolder + "writeParagrapheLive_V1.php";
		String reponse = callServer(serveurnet, names, values);

		if (AppState.zoomLevel > 1) {
			System.out.println("sendParagrapheLiveToWeb : " + reponse);
		}
		return reponse;
	}

	/**
	 * Ajoute le contenu donné au fichier donné sur le serveur.
	 */
	public static String appendFile(boolean online, String exchange, String webDir, String userFile, String finalCode) {
		// The site name and exchange identify the sender and the contact; both are scrambled,
		// while the language code goes in plain text.
		String[] names = {"userId", "contactusername", "lang", "chemin", "fichier", "contenu"};
		String[] values = {MathElement.scrambleText(AppState.siteName), MathElement.scrambleText(exchange), AppState.languageCode, MathElement.scrambleText(webDir), MathElement.scrambleText(userFile), finalCode};

		String serverFolder = getServerBase(online);
		String appendServer = serverFolder + "appendFile_V2.php";
		String reponse = callServer(appendServer, names, values);

		return reponse;
	}

	/**
	 * Always targets folderPath and the user's web path; the content is passed on as the given
	 * string.
	 */
	public static String writeBinaryFile(String filename, String finalCode) {
		String file = filename;
		String[] names = {"chemin", "fichier", "contenu"};
		String fileEnc = MathElement.scrambleText(file);
		String webPath = MathElement.scrambleText(AppState.getWebPath());
		String[] values = {webPath, fileEnc, finalCode};

		return callServer(AppState.folderPath + "writeBinaryFile_V1.php", names, values);
	}

	/**
	 * Asks programsUrl for a chat file, identified by the scrambled site name and exchange.
	 */
	public static String getChatFile(String exchange) {
		String[] names = {"userId", "conId"};
		String[] values = {MathElement.scrambleText(AppState.siteName), MathElement.scrambleText(exchange)};

		return callServer(AppState.programsUrl + "getChatFile_V1.php", names, values);
	}

	/**
	 * Splits "conId-numero" at the first dash: "12-3" gives conId 12 and number 3, and "12-3-4"
	 * gives conId 12 and number 3-4. With no dash it returns "" without contacting the server.
	 */
	public static String getLiveFile(String exchange) {
		int tir = exchange.indexOf("-");
		String num = "";
		String con_id = "";
		if (tir < 0) {
			return "";
		}
		num = exchange.substring(tir + 1);
		con_id = exchange.substring(0, tir);
		String[] names = {"userId", "conId", "numero"};
		String[] values = {MathElement.scrambleText(AppState.siteName), MathElement.scrambleText(con_id), num};

		return callServer(AppState.programsUrl + "getLiveFile_V1.php", names, values);
	}

	/**
	 * The root folder is sent unscrambled, unlike the path fields elsewhere.
	 */
	public static String createLiveFile(String folder) {
		String chemin = folder;
		String[] names = {"racine"};
		String[] values = {chemin};

		return callServer(AppState.programsUrl + "creer_fichier_live.php", names, values);
	}

	/**
	 * Sends the new pseudonym in plain text and returns the raw reply.
	 */
	public static String createPseudo(String pseudo) {
		String[] names = {"pseudo"};
		String[] values = {pseudo};

		return callServer(AppState.programsUrl + "creer_pseudo_V1.php", names, values);
	}

	/**
	 * Only the pseudonym id is scrambled; the new pseudonym goes as is.
	 */
	public static String modifyPseudo(String pseudo_id, String nouveaupseudo) {
		String[] names = {"id", "pseudo"};
		String[] values = {MathElement.scrambleText(pseudo_id), nouveaupseudo};

		return callServer(AppState.programsUrl + "modifier_pseudo_V1.php", names, values);
	}

	/**
	 * online chooses AppState.programsUrl, otherwise AppState.folderPath; the live-editing calls
	 * all route through this choice.
	 */
	private static String getServerBase(boolean online) {
		String serverFolder = "";
		if (online) {
			serverFolder = AppState.programsUrl;
		} else {
			serverFolder = AppState.folderPath;
		}
		return serverFolder;
	}

	/**
	 * Opens a live session on a document for a conversation; the conversation id is sent
	 * unscrambled here.
	 */
	public static String newLive(boolean online, String folder, String nom_fichier, String userId, int sessionId, String con_id) {
		String chemin = folder;
		String[] names = {"chemin", "fichier", "userId", "session", "conId"};
		String[] values = {MathElement.scrambleText(chemin), MathElement.scrambleText(nom_fichier), userId, "" + sessionId, con_id};

		String serverFolder = getServerBase(online);
		return callServer(serverFolder + "new_live_V1.php", names, values);
	}

	/**
	 * Applies the same first-dash split as getLiveFile; an id without a dash returns "" before any
	 * request is made.
	 */
	public static String newLiveDoc(boolean online, String folder, String fichier, String userId, int sessionId, String idNumero) {
		String chemin = folder;
		String[] names = {"chemin", "fichier", "userId", "session", "conId", "numero"};
		int tir = idNumero.indexOf("-");
		String num = "";
		String con_id = "";
		if (tir < 0) {
			return "";
		}
		num = idNumero.substring(tir + 1);
		con_id = idNumero.substring(0, tir);

		String[] values = {MathElement.scrambleText(chemin), MathElement.scrambleText(fichier), userId, "" + sessionId, con_id, num};

		String serverFolder = getServerBase(online);
		return callServer(serverFolder + "new_livedoc_V1.php", names, values);
	}

	/**
	 * lastMinutes is sent as the inactivity limit; the reply is printed when zoomLevel is above 0.
	 */
	public static String takeControl(boolean online, String chemin, String fichier, String userId, int sessionId, int lastMinutes) {
		String[] names = {"chemin", "fichier", "userId", "session", "inactivityMax"};
		String[] values = {MathElement.scrambleText(chemin), MathElement.scrambleText(fichier), userId, "" + sessionId, "" + lastMinutes};

		String serverFolder = getServerBase(online);
		String serveurnet = serverFolder + "take_control_V1.php";
		String reponse = callServer(serveurnet, names, values);

		if (AppState.zoomLevel > 0) {
			System.out.println("takeControl : " + reponse);
		}
		return reponse;
	}

	/**
	 * Hands back document-level control for this session; it takes the same fields as takeControl
	 * except the inactivity limit.
	 */
	public static String returnControl(boolean online, String chemin, String fichier, String userId, int sessionId) {
		String[] names = {"chemin", "fichier", "userId", "session"};
		String[] values = {MathElement.scrambleText(chemin), MathElement.scrambleText(fichier), userId, "" + sessionId};

		String serverFolder = getServerBase(online);
		String serveurnet = serverFolder + "return_control_V1.php";
		String reponse = callServer(serveurnet, names, values);


		if (AppState.zoomLevel > 0) {
			System.out.println("returnControl : " + reponse);
		}

		return reponse;
	}

	/**
	 * Same as takeControl but for one paragraph, identified by its index ouLigne; the reply is
	 * printed only when zoomLevel is above 1.
	 */
	public static String takeControlPara(boolean online, String chemin, String fichier, String userId, int sessionId, int ouLigne, int lastMinutes) {
		String[] names = {"chemin", "fichier", "userId", "session", "numPara", "inactivityMax"};
		String[] values = {MathElement.scrambleText(chemin), MathElement.scrambleText(fichier), userId, "" + sessionId, "" + ouLigne, "" + lastMinutes};

		String serverFolder = getServerBase(online);
		String serveurnet = serverFolder + "take_control_para_V1.php";
		String reponse = callServer(serveurnet, names, values);

		if (AppState.zoomLevel > 1) {
			System.out.println("takeControlPara : " + reponse);
		}
		return reponse;
	}

	/**
	 * The paragraph list is passed through as one string in the listeNumPara field, unchanged.
	 */
	public static String listControllablePara(boolean online, String chemin, String fichier, String userId, int sessionId, String ouligne) {
		String[] names = {"chemin", "fichier", "userId", "session", "listeNumPara"};
		String[] values = {MathElement.scrambleText(chemin), MathElement.scrambleText(fichier), userId, "" + sessionId, ouligne};

		String serverFolder = getServerBase(online);
		String serveurnet = serverFolder + "paragraphes_controlables_V1.php";
		String reponse = callServer(serveurnet, names, values);

		if (AppState.zoomLevel > 0) {
			System.out.println("paragraphesControlables : " + reponse);
		}
		return reponse;
	}

	/**
	 * Releases control of paragraph ouLigne; it mirrors takeControlPara without the inactivity
	 * limit.
	 */
	public static String returnControlPara(boolean online, String chemin, String fichier, String userId, int sessionId, int ouLigne) {
		String[] names = {"chemin", "fichier", "userId", "session", "numPara"};
		String[] values = {MathElement.scrambleText(chemin), MathElement.scrambleText(fichier), userId, "" + sessionId, "" + ouLigne};

		String serverFolder = getServerBase(online);
		String serveurnet = serverFolder + "return_control_para_V1.php";
		String reponse = callServer(serveurnet, names, values);


		if (AppState.zoomLevel > 1) {
			System.out.println("returnControlPara : " + reponse);
		}
		return reponse;
	}

	/**
	 * lastMinutes goes in the mode field, and parOwner becomes "1" or "0" in the owner field.
	 */
	public static String canTakeControl(boolean online, String chemin, String fichier, String userId, int sessionId, int lastMinutes, boolean parOwner) {
		String[] names = {"chemin", "fichier", "userId", "session", "mode", "owner"};
		String debMode = "" + lastMinutes;
		String owner = (parOwner) ? "1" : "0";
		String[] values = {MathElement.scrambleText(chemin), MathElement.scrambleText(fichier), userId, "" + sessionId, debMode, owner};

		String serverFolder = getServerBase(online);
		String serveurnet = serverFolder + "can_take_control_V2.php";
		String reponse = callServer(serveurnet, names, values);

		if (AppState.zoomLevel > 1) {
			System.out.println("canTakeControl : " + reponse);
		}
		return reponse;
	}

	/**
	 * Like canTakeControl without the owner flag; lastMinutes is again sent as mode.
	 */
	public static String haveControl(boolean online, String chemin, String fichier, String userId, int sessionId, int lastMinutes) {
		String[] names = {"chemin", "fichier", "userId", "session", "mode"};
		String[] values = {MathElement.scrambleText(chemin), MathElement.scrambleText(fichier), userId, "" + sessionId, "" + lastMinutes};

		String serverFolder = getServerBase(online);
		String serveurnet = serverFolder + "have_control_V2.php";
		String reponse = callServer(serveurnet, names, values);

		if (AppState.zoomLevel > 1) {
			System.out.println("haveControl : " + reponse);
		}
		return reponse;
	}

	/**
	 * Sends no session number, only the path, file and user.
	 */
	public static String giveControl(boolean online, String chemin, String fichier, String userId) {
		String[] names = {"chemin", "fichier", "userId"};
		String[] values = {MathElement.scrambleText(chemin), MathElement.scrambleText(fichier), userId};

		String serverFolder = getServerBase(online);
		String serveurnet = serverFolder + "give_control_V2.php";
		String reponse = callServer(serveurnet, names, values);

		if (AppState.zoomLevel > 1) {
			System.out.println("giveControl : " + reponse);
		}
		return reponse;
	}

	/**
	 * Tells the server this session is leaving the document; the reply is returned without
	 * logging.
	 */
	public static String quitDocument(boolean online, String chemin, String fichier, String userId, int sessionId) {
		String[] names = {"chemin", "fichier", "userId", "session"};
		String[] values = {MathElement.scrambleText(chemin), MathElement.scrambleText(fichier), userId, "" + sessionId};

		String serverFolder = getServerBase(online);
		return callServer(serverFolder + "quit_document_V1.php", names, values);
	}

	/**
	 * Returns the raw reply; a failed call gives "".
	 */
	public static String getModifiedAt(boolean online, String chemin, String fichier) {
		String[] names = {"chemin", "fichier"};
		String[] values = {MathElement.scrambleText(chemin), MathElement.scrambleText(fichier)};

		String serverFolder = getServerBase(online);
		String serveurnet = serverFolder + "get_modified_at_V2.php";
		String reponse = callServer(serveurnet, names, values);

		return reponse;
	}

	/**
	 * The reply text is converted by StringUtil.parseInt with 0 for both extra arguments; a failed
	 * call passes "" to it.
	 */
	public static int getImageId(boolean online, String cheminSansMedia, String fichier) {
		String[] names = {"chemin", "fichier"};
		String[] values = {MathElement.scrambleText(cheminSansMedia), MathElement.scrambleText(fichier)};

		String serverFolder = getServerBase(online);
		String serveurnet = serverFolder + "getImageId_V1.php";
		String reponse = callServer(serveurnet, names, values);

		return StringUtil.parseInt(reponse, 0, 0);
	}

	/**
	 * A reply starting with "false" becomes "", so a refusal and a failed call look the same to
	 * the caller.
	 */
	public static String getParagraphIds(boolean online, String chemin, String nom_fichier, String userId, int sessionId, int nombre) {

		String[] names = {"chemin", "fichier", "userId", "session", "nombre"};
		String[] values = {MathElement.scrambleText(chemin), MathElement.scrambleText(nom_fichier), userId, "" + sessionId, "" + nombre};

		String serverFolder = getServerBase(online);
		String reponse = callServer(serverFolder + "getListeIdParagraphes_V1.php", names, values);

		if (reponse.startsWith("false")) {
			reponse = "";
		}
		return reponse;
	}

	/**
	 * Like getImageId, the number comes from StringUtil.parseInt on the reply text.
	 */
	public static int getSessionNumber(boolean online, String chemin, String fichier, String userId) {
		String[] names = {"chemin", "fichier", "userId"};
		String[] values = {MathElement.scrambleText(chemin), MathElement.scrambleText(fichier), userId};

		String serverFolder = getServerBase(online);
		String serveurnet = serverFolder + "get_session_number_V1.php";
		String reponse = callServer(serveurnet, names, values);

		return StringUtil.parseInt(reponse, 0, 0);
	}

	/**
	 * Lists who is reading the document; the reply is printed only when zoomLevel is above 1.
	 */
	public static String listReaders(boolean online, String chemin, String fichier) {
		String[] names = {"chemin", "fichier"};
		String[] values = {MathElement.scrambleText(chemin), MathElement.scrambleText(fichier)};

		String serverFolder = getServerBase(online);
		String serveurnet = serverFolder + "list_of_reader_V1.php";
		String reponse = callServer(serveurnet, names, values);

		if (AppState.zoomLevel > 1) {
			System.out.println("paragraphesEdites : " + reponse);
		}
		return reponse;
	}

	// liste des paragraphes édités
	public static String listEditedParagraphs(boolean online, String chemin, String fichier, int sauf) {
		// sauf is sent as a number in text form.
		String[] names = {"chemin", "fichier", "sauf"};
		String[] values = {MathElement.scrambleText(chemin), MathElement.scrambleText(fichier), "" + sauf};

		String serverFolder = getServerBase(online);
		String serveurnet = serverFolder + "paragraphes_edites_V1.php";
		String reponse = callServer(serveurnet, names, values);

		if (AppState.zoomLevel > 1) {
			System.out.println("paragraphesEdites : " + reponse);
		}
		return reponse;
	}

	/**
	 * depuis is sent as plain text, while the folder, file and subfolder are all scrambled.
	 */
	public static String listModifiedEditedParagraphs(boolean online, String chemin, String fichier, String sousRep, String depuis, int sauf) {

		String[] names = {"chemin", "fichier", "sousRep", "depuis", "sauf"};
		String[] values = {MathElement.scrambleText(chemin), MathElement.scrambleText(fichier), MathElement.scrambleText(sousRep), depuis, "" + sauf};

		String serverFolder = getServerBase(online);
		String serveurnet = serverFolder + "paragraphesModifiesEtEdites_V1.php";
		String reponse = callServer(serveurnet, names, values);

		if (AppState.zoomLevel > 1) {
			System.out.println("paragraphesModifiesEtEdites : " + reponse);
		}
		return reponse;
	}

	/**
	 * A status of 0 means neither connection nor server errors open a dialog.
	 */
	public static String listFilesAndDirs() {
		String chemin = AppState.getWebPath();
		String[] names = {"chemin"};
		String[] values = {MathElement.scrambleText(chemin)};

		int[] code = new int[1];
		return sendRequest(AppState.folderPath + "listFilesAndDir_V1.php", names, values, code);
	}

	/**
	 * Uses the same script as createDirectory, but returns true only for a reply starting with
	 * "true" and always shows server errors.
	 */
	public static boolean makeDirectory(String dir) {
		String chemin = AppState.getWebPath() + dir;
		String[] names = {"chemin"};
		String[] values = {MathElement.scrambleText(chemin)};

		String resultat = callServer(AppState.folderPath + "mkdir_V1.php", names, values);
		return resultat.startsWith("true");
	}

	/**
	 * The SVG text goes as content, and AppState.titleText, scrambled, names the image folder.
	 */
	public static String writeImage(String fichier, String svgCode) {
		String[] names = {"chemin", "repertoireimage", "fichier", "contenu"};
		String chemin = AppState.getWebPath();
		String[] values = {MathElement.scrambleText(chemin), MathElement.scrambleText(AppState.titleText), fichier, svgCode};

		String serverFolder = AppState.folderPath;
		return callServer(serverFolder + "writeImage_V1.php", names, values);
	}

	/**
	 * The folder field is always the current relative path; the parameters fill other fields:
	 * folder becomes fichier, id becomes taille, comm becomes titre and tit becomes arg.
	 */
	public static String setMeta(String folder, String id, String comm, String tit) {
		String folder2 = AppState.getRelativePath();
		String chemin = folder2;
		String[] names = {"chemin", "fichier", "taille", "titre", "arg"};
		String[] values = {MathElement.scrambleText(chemin), folder, id, comm, tit};

		String serverFolder = AppState.folderPath;
		return callServer(serverFolder + "setMeta_V1.php", names, values);
	}

	/**
	 * Reads the metadata for a file name within the current relative path.
	 */
	public static String getMeta(String script) {
		String folder = AppState.getRelativePath();
		String chemin = folder;
		String[] names = {"chemin", "fichier"};
		String[] values = {MathElement.scrambleText(chemin), script};

		String serverFolder = AppState.folderPath;
		return callServer(serverFolder + "getMeta_V1.php", names, values);
	}

	public static String getFileInfo(String file) {
		String folder = AppState.getRelativePath();
		// An empty name means the folder itself: the last character of the relative path is
		// dropped, and StringUtil.getFileName and getParentPath split what remains, each result
		// getting a trailing slash. An empty relative path makes the substring throw.
		if (file.equals("")) {
			folder = folder.substring(0, folder.length() - 1);
			file = StringUtil.getFileName(folder) + '/';
			folder = StringUtil.getParentPath(folder) + '/';
		}
		String chemin = folder;
		String[] names = {"chemin", "fichier"};
		String[] values = {MathElement.scrambleText(chemin), file};

		String serverFolder = AppState.folderPath;
		return callServer(serverFolder + "getFileInfo_V1.php", names, values);
	}

	/**
	 * Appelle le service dont l'URL est donnée et retourne la liste des utilisateurs du répertoire
	 * donné.
	 */
	public static String getWorkspaceUsers(String serviceUrl, String path) {
		// Lists the users of a workspace at a caller-given service address; only the path is
		// scrambled.
		String[] names = {"chemin"};
		String[] values = {MathElement.scrambleText(path)};

		return callServer(serviceUrl + "getWorkspaceUsers_V1.php", names, values);
	}

	/**
	 * Appelle le service dont l'URL est donnée et ajoute l'utilisateur donné, avec le rôle donné,
	 * au répertoire donné.
	 *
	 * @return vrai si succès
	 */
	public static boolean addWorkspaceUser(String serviceUrl, String path, String userName, String role) {
		// The user name is hex-encoded and then scrambled, while the role goes in plain text; a
		// reply starting with "true" counts as success.
		String[] names = {"chemin", "_username", "role"};
		String userId = MathElement.encodeHexLetters(userName);
		String[] values = {MathElement.scrambleText(path), MathElement.scrambleText(userId), role};

		String result = callServer(serviceUrl + "addWorkspaceUser_V1.php", names, values);
		return result.startsWith("true");
	}

	/**
	 * Appelle le service dont l'URL est donnée et enlève l'utilisateur donné du répertoire donné.
	 *
	 * @return vrai si succès
	 */
	public static boolean deleteWorkspaceUser(String serviceUrl, String path, String userName) {
		// Encodes the user as addWorkspaceUser does; a failed call gives "" and so false.
		String[] names = {"chemin", "_username"};
		String userId = MathElement.encodeHexLetters(userName);
		String[] values = {MathElement.scrambleText(path), MathElement.scrambleText(userId)};

		String result = callServer(serviceUrl + "delWorkspaceUser_V1.php", names, values);
		return result.startsWith("true");
	}

	/**
	 * Vérifie auprès du serveur que l'utilisateur donné existe.
	 *
	 * @param serviceUrl l'URL du serveur
	 * @param userName   le nom en clair de l'utilisateur à tester
	 * @return vrai si cet utilisateur existe
	 */
	public static boolean isLogin(String serviceUrl, String userName) {
		// A failed request also returns false, so "no such user" and "server unreachable" are not
		// told apart.
		String[] names = {"_username"};
		String userId = MathElement.encodeHexLetters(userName);
		String[] values = {MathElement.scrambleText(userId)};

		String result = callServer(serviceUrl + "isLogin_V1.php", names, values);
		return result.startsWith("true");
	}

	/**
	 * Both the author and the list of users are hex-encoded and scrambled; the title goes as is.
	 * The target is AppState.localFolder, so checkVersion must have set it.
	 */
	public static String newConversation(String userId, String users, String title) {
		String user = MathElement.encodeHexLetters(userId);
		String[] names = {"userId", "les_user_id", "titre"};
		String les_user_id = MathElement.encodeHexLetters(users);
		String[] values = {MathElement.scrambleText(user), MathElement.scrambleText(les_user_id), title};

		return callServer(AppState.localFolder + "nouvelleConversation_V1.php", names, values);
	}

	/**
	 * Only the conversation id is encoded and scrambled; the user removed, the user added and the
	 * name go as given.
	 */
	public static String modifyConversation(String convId, String user1, String user2, String name) {
		String[] names = {"convId", "user_id_en_moins", "user_id_en_plus", "titre"};
		String conv_id = convId;
		conv_id = MathElement.encodeHexLetters(conv_id);
		convId = MathElement.scrambleText(conv_id);
		String[] values = {convId, user1, user2, name};

		return callServer(AppState.localFolder + "modifierConversation_V1.php", names, values);
	}

	/**
	 * Both user names go through the same hex-then-scramble encoding.
	 */
	public static String demandContact(String user, String contact) {
		String user2 = MathElement.encodeHexLetters(user);
		String[] names = {"_username", "_contact"};
		String contact2 = MathElement.encodeHexLetters(contact);
		String[] values = {MathElement.scrambleText(user2), MathElement.scrambleText(contact2)};

		return callServer(AppState.localFolder + "demanderContact_V2.php", names, values);
	}

	/**
	 * The user is always the current site name; the mask value goes unencoded.
	 */
	public static String setMask(String mask) {
		String site = MathElement.encodeHexLetters(AppState.siteName);
		String site2 = MathElement.scrambleText(site);
		String[] names = {"userId", "masque"};
		String[] values = {site2, mask};

		return callServer(AppState.programsUrl + "modifierMasque_V1.php", names, values);
	}

	/**
	 * The current site name acts as the user and the given conId as the contact, both encoded; the
	 * status goes in plain text.
	 */
	public static String acceptContact(String conId, String status) {
		String[] names = {"userId", "conId", "statut"};
		String user = MathElement.encodeHexLetters(AppState.siteName);
		String userId = MathElement.scrambleText(user);
		conId = MathElement.encodeHexLetters(conId);
		String conIdCode = MathElement.scrambleText(conId);
		String[] values = {userId, conIdCode, status};

		return callServer(AppState.programsUrl + "accepterContact_V2.php", names, values);
	}

	/**
	 * The parameter named userId is encoded and sent as conId, while the current site name fills
	 * the userId field; saveLiveDate relies on this by passing a conversation id here.
	 */
	public static String updateLastReception(String userId, String date) {
		String[] names = {"userId", "conId", "date"};
		String user = MathElement.encodeHexLetters(AppState.siteName);
		String userId2 = MathElement.scrambleText(user);
		userId = MathElement.encodeHexLetters(userId);
		String conId = MathElement.scrambleText(userId);
		String[] values = {userId2, conId, date};

		return callServer(AppState.programsUrl + "updateLastReception_V1.php", names, values);
	}

	/**
	 * Uses the same field layout as updateLastReception, minus the date.
	 */
	public static String deleteConversation(String userId) {
		String[] names = {"userId", "conId"};
		String user = MathElement.encodeHexLetters(AppState.siteName);
		String userId2 = MathElement.scrambleText(user);
		userId = MathElement.encodeHexLetters(userId);
		String conId = MathElement.scrambleText(userId);
		String[] values = {userId2, conId};

		return callServer(AppState.programsUrl + "supprimerConversation_V1.php", names, values);
	}

	/**
	 * The answer parameter is encoded as the user name, and the userId parameter goes unencoded as
	 * the status.
	 */
	public static String listContacts(String answer, String userId) {
		String trouv = MathElement.encodeHexLetters(answer);
		String[] names = {"_username", "statut"};
		String userCode = MathElement.scrambleText(trouv);
		String[] values = {userCode, userId};

		return callServer(AppState.localFolder + "listeDesContacts_V2.php", names, values);
	}

	/**
	 * Mirrors listContacts against the conversations script, with peerId as the status.
	 */
	public static String listConversations(String user, String peerId) {
		String userHex = MathElement.encodeHexLetters(user);
		String[] names = {"_username", "statut"};
		String user2 = MathElement.scrambleText(userHex);
		String[] values = {user2, peerId};

		return callServer(AppState.localFolder + "listeDesConversations_V2.php", names, values);
	}

	/**
	 * This user field is scrambled without the hex step used by the other user calls.
	 */
	public static String checkAccountEmails(String userId) {
		String folder = AppState.localFolder;
		String title = "sontEmailsDeComptes_V1.php";
		String[] names = {"emails"};
		String user2 = MathElement.scrambleText(userId);
		String[] values = {user2};

		return callServer(folder + title, names, values);
	}

	/**
	 * The conversation id is hex-encoded and scrambled; the mode goes as is.
	 */
	public static String setConversationMode(String conId, String mode) {
		String[] names = {"idConversation", "mode"};
		String conv_id = MathElement.encodeHexLetters(conId);
		String[] values = {MathElement.scrambleText(conv_id), mode};

		return callServer(AppState.localFolder + "setModeConversation_V1.php", names, values);
	}

	/**
	 * Sets the mode of one live document within a conversation; its number goes in plain text.
	 */
	public static String setLivedocMode(String conId, String numero, String mode) {
		String[] names = {"idConversation", "livedocNo", "mode"};
		String conv_id = conId;
		conv_id = MathElement.encodeHexLetters(conv_id);
		String[] values = {MathElement.scrambleText(conv_id), numero, mode};

		return callServer(AppState.localFolder + "setModeLivedoc_V1.php", names, values);
	}

	/**
	 * Lists the participants of a conversation; the id goes through the hex-then-scramble
	 * encoding.
	 */
	public static String listConversationParticipants(String conId) {
		String[] names = {"idConversation"};
		String conv_id = MathElement.encodeHexLetters(conId);
		String conv_id2 = MathElement.scrambleText(conv_id);
		String[] values = {conv_id2};

		return callServer(AppState.localFolder + "participantsConversation_V2.php", names, values);
	}

	/**
	 * Lists the participants of one live document in a conversation; the number stays unencoded.
	 */
	public static String listLivedocParticipants(String conId, String numero) {
		String[] names = {"idConversation", "livedocNo"};
		String conv_id = MathElement.encodeHexLetters(conId);
		String conv_id2 = MathElement.scrambleText(conv_id);
		String[] values = {conv_id2, numero};

		return callServer(AppState.localFolder + "participantsLivedoc_V2.php", names, values);
	}

	/**
	 * Polls using AppState.siteDetail rather than siteName as the user.
	 */
	public static String pollChat() {
		String nom = MathElement.encodeHexLetters(AppState.siteDetail);
		String[] names = {"_username"};
		String nom2 = MathElement.scrambleText(nom);
		String[] values = {nom2};

		return callServer(AppState.localFolder + "direChatRun_V1.php", names, values);
	}

	/**
	 * Reports presence in a conversation; isChat goes in the leverMain field. The timestamped
	 * trace is printed only when zoomLevel is above 0.
	 */
	public static String sendConnected(String userId, String conId, String isChat) {
		String modification;
		if (AppState.zoomLevel > 0) {
			modification = TimeUtil.nowTime();
			System.out.println(modification + " " + AppState.siteName + " sending is_connected to conversation " + conId);
		}
		String[] names = {"userId", "conversationId", "leverMain"};
		String[] values = {MathElement.scrambleText(MathElement.encodeHexLetters(userId)), MathElement.scrambleText(MathElement.encodeHexLetters(conId)), isChat};

		return callServer(AppState.localFolder + "direConnecteConversation_V2.php", names, values);
	}

	/**
	 * The live-document version of sendConnected, which adds the document number in livedocNo.
	 */
	public static String sendLivedocConnected(String userId, String conId, String numero, String isChat) {
		String modification;
		if (AppState.zoomLevel > 0) {
			modification = TimeUtil.nowTime();
			System.out.println(modification + " " + AppState.siteName + " sending is_connected to livedoc " + conId + "-" + numero);
		}

		String[] values1 = {MathElement.scrambleText(MathElement.encodeHexLetters(userId)), MathElement.scrambleText(MathElement.encodeHexLetters(conId)), numero, isChat};
		String[] names1 = {"userId", "conversationId", "livedocNo", "leverMain"};

		return callServer(AppState.localFolder + "direConnecteLivedoc_V2.php", names1, values1);
	}

	public static String getAlert(String lang) {
		String[] names1 = {"lang"};

		String[] values1 = {lang};

		// On vérifie sur le serveur s'il y a une alerte pour cette langue
		String retour = callServer(AppState.localFolder + "alerte_V1.php", names1, values1);
		// "ok" and a failed call both mean there is no alert, so only other text is returned.
		if (retour.equals("") || retour.equals("ok")) {
			return "";
		} else {
			return retour;
		}
	}

	/**
	 * Both the id and the password are hex-encoded and then scrambled. With traceMode,
	 * server-reported errors are shown in a dialog; otherwise the call stays silent. Any non-empty
	 * reply sets AppState.isVisible.
	 */
	public static String login(String id, String password, boolean traceMode) {
		String password2 = MathElement.encodeHexLetters(password);
		String variables[] = {"_username", "_password"};
		String id2 = MathElement.encodeHexLetters(id);
		String[] parametres = {MathElement.scrambleText(id2), MathElement.scrambleText(password2)};

		int[] info = new int[1];
		if (traceMode) {
			info[0] = 2;
		}
		String url = AppState.localFolder + "loginEpsilon_V1.php";
		String vivante = sendRequest(url, variables, parametres, info);
		if (!vivante.equals("")) {
			AppState.isVisible = true;
		}
		return vivante;
	}

	/**
	 * The id goes unencoded to the owner script at the given address.
	 */
	public static String getOwnerInfo(String serviceUrl, String userId) {
		String[] names = {"id"};
		String[] values = {userId};

		return callServer(serviceUrl + "ownerInfo_V1.php", names, values);
	}

	/**
	 * Fetches workspace information from the given service; only the path is scrambled.
	 */
	public static String getWorkspaceInfo(String serviceUrl, String path) {
		String[] names = {"chemin"};
		String[] values = {MathElement.scrambleText(path)};

		return callServer(serviceUrl + "workspaceInfo_V1.php", names, values);
	}

	/**
	 * Sends the scrambled key with the fixed action "info" and the key type in plain text.
	 */
	public static String manageKey(String serial, String typecle) {
		String url = "http://www.docserver.example/prog/manageCleEW_V1.php";
		String[] names = {"code", "action", "sorte"};
		String codecle2 = MathElement.scrambleText(serial);
		String[] values = {codecle2, "info", typecle};
		return callServer(url, names, values);
	}

	/**
	 * The fourth field changes with the key type: for "web" it is named UserWebDir and carries
	 * userWebDir; otherwise it is named hardware and carries AppState.recentFile. Either value is
	 * scrambled.
	 */
	public static String registerInstall(String serial, String typecle, String userWebDir) {
		String url = "http://www.docserver.example/prog/manageCleEW_V1.php";
		String[] names = {"code", "action", "sorte", "hardware"};
		String codecle2 = MathElement.scrambleText(serial);
		String valuename = "hardware";
		String value = AppState.recentFile;
		if ("web".equals(typecle)) {
			valuename = "UserWebDir";
			value = userWebDir;
		}
		String[] values = {codecle2, "installe", typecle, MathElement.scrambleText(value)};
		// names[3] is replaced only after the values are built; both arrays are read at send time,
		// so this order is enough.
		names[3] = valuename;
		return callServer(url, names, values);
	}

	/**
	 * Any reply not starting with "true", including "" after a failure, counts as having no
	 * licence.
	 */
	public static boolean hasLicence(String userWebDir) {
		String url = "http://www.docserver.example/prog/getLicenceAssociee_V1.php";
		String[] names = {"UserWebDir"};
		String[] values = {MathElement.scrambleText(userWebDir)};
		String vivante = callServer(url, names, values);
		boolean vivante2 = (vivante.startsWith("true"));
		return vivante2;
	}

	/**
	 * Sends the scrambled email with the current language code.
	 */
	public static String createEvalPeriod(String email) {
		String url = "http://www.docserver.example/prog/creer_periode_eval.php";
		String[] names = {"email", "lang"};
		String email2 = MathElement.scrambleText(email);
		String[] values = {email2, AppState.languageCode};
		return callServer(url, names, values);
	}

	/**
	 * Asks the site's info script for its settings; the outcome is returned as one of three
	 * TagKeys tags.
	 */
	public static MathElement checkVersion() {
		String[] names = {}, values = {};
		String versionserveur = callServer((AppState.localPath) + "epsilonwriterinfo.php", names, values);
		// An empty reply, whether from a failure or from an empty answer, clears
		// AppState.webFolder and yields tagFaux.
		if (versionserveur.equals("")) {
			AppState.webFolder = "";
			return TagKeys.tagFaux;
		}
		// The value read under the key megaversion, from text split by "|" and "=", must be 2 or
		// less: 3 gives tagBad, while 2 passes.
		if (2 < StringUtil.toInteger(StringUtil.extractValue(versionserveur, "megaversion", "|", "="))) {
			AppState.webFolder = "";
			return TagKeys.tagBad;
		}

		// On success the whole reply is kept in webFolder, and localFolder and localPath are taken
		// from it. localPath is replaced after being used for this call, so the next check goes to
		// the new site.
		AppState.webFolder = versionserveur;
		AppState.localFolder = StringUtil.extractValue(versionserveur, "url_php", "|", "=") ;
		AppState.localPath = StringUtil.extractValue(versionserveur, "url_site", "|", "=") ;

		return TagKeys.tagVrai;
	}

	/**
	 * Every field, including the image content, goes unscrambled to programsUrl.
	 */
	public static String createPhotoFile(String racine, String image, String format, String user_id) {
		String[] names = {"racine", "contenu", "extension", "user_id"};
		String[] values = {racine, image, format, user_id};

		return callServer(AppState.programsUrl + "creer_fichier_photo.php", names, values);
	}

	/* LOAD IMAGE *****************************************************/
	public static Image loadImage(String deuxDir, String imageName) {

		// Only the folders "photo" and "pub" are accepted; any other value returns null before any
		// download.
		String dossier = "";
		if (deuxDir.equals("photo")) {
			dossier = "photo/";
		} else if (deuxDir.equals("pub")) {
			dossier = "pub/";
		} else {
			return null;
		}

		URLConnection urlc = null;
		BufferedImage bf = null;

		// récupérer l'image sur internet
		try {
			String urlimage = AppState.siteHome + dossier + imageName;
			urlc = new URL(urlimage).openConnection();
			// As in sendRequest, a name containing "exist" after its first character raises the
			// connect timeout to 30 seconds; no read timeout is set here.
			if (imageName.indexOf("exist") > 0) {
				urlc.setConnectTimeout(30000);
			}
			try (InputStream imageStream = urlc.getInputStream()) {
				// ImageIO.read returns null when no reader recognises the data; that null is then
				// passed to the save step below.
				bf = ImageIO.read(imageStream);
			}
		} catch (Exception erreur) {
			// Any download or read exception returns null, and nothing is saved.
			return null;
		}

		// sauvegarder l'image
		String chaine = AppState.nameLabel + AppState.separator + deuxDir + AppState.separator + StringUtil.toFileName(imageName);
		File rep = new File(StringUtil.getParentPath(chaine));
		if (!rep.isDirectory()) {
			rep.mkdirs();
		}
		File fichier = new File(chaine);
		try {
			fichier.createNewFile();
			// Always written as JPEG, whatever the source format. A write failure, including a
			// null image, is only printed, and the image or null is still returned.
			ImageIO.write(bf, "jpg", fichier);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			System.out.println("chemin : " + chaine);
		}
		return bf;
	}

	/**
	 * Poste le message sur le forum. Dans une applet, les paramètres de la page donnent le forum,
	 * le sujet et l'auteur (postFromApplet). Sur le bureau il n'y a ni applet ni page : le message
	 * part directement vers posterBD.php, signé du nom de l'utilisateur, comme nouveau sujet quand
	 * un titre est donné, sinon comme réponse.
	 */
	public static void postForum(String bodyHtml, String subject) {
		if (applet != null) {
			postFromApplet(bodyHtml, subject);
			return;
		}
		// An empty subject posts as a reply, any other subject as a new topic; the forum and
		// category ids are sent empty.
		String postMode = subject.equals("") ? "reply" : "post";
		postForumMessage("", "", subject, AppState.getDisplayName(), bodyHtml, endpointUrl("post"), postMode);
	}

	/**
	 * Crée sur le site le répertoire donné (relatif au répertoire web de l'utilisateur) ; les erreurs
	 * renvoyées par le serveur ne sont montrées que si showErrors est vrai.
	 */
	public static String createDirectory(String dir, boolean showErrors) {
		String[] names = {"chemin"};
		String[] values = {MathElement.scrambleText(AppState.getWebPath() + dir)};
		// Maps showErrors to status 2 or 0, so server-reported errors show a dialog only on
		// request and connection failures never do; the raw reply is returned.
		return sendRequest(AppState.folderPath + "mkdir_V1.php", names, values, new int[]{showErrors ? 2 : 0});
	}

	// ---- Noms utilisés par les appelants ----

	public static boolean exists(String file) { return fileExists(file); }

	/**
	 * Sends the content through writeFile, always to folderPath.
	 */
	public static String uploadFile(String filePath, String content) { return writeFile(filePath, content); }

	/**
	 * Passes straight to writeImage, so the image folder is AppState.titleText.
	 */
	public static String uploadImage(String file, String content) { return writeImage(file, content); }

	/**
	 * Passes straight to createPhotoFile, whose fields are all unscrambled.
	 */
	public static String uploadPhoto(String racine, String image, String format, String userId) { return createPhotoFile(racine, image, format, userId); }

	/**
	 * Through setMeta, file becomes fichier, size taille, title titre and arg arg, all inside the
	 * current relative path.
	 */
	public static String registerDocument(String file, String size, String title, String arg) { return setMeta(file, size, title, arg); }

	/**
	 * Returns the directory size, including the "$%racine" root handling.
	 */
	public static String getParameter(String directory) { return getDirectorySize(directory); }

	/**
	 * On failure the buffer holds the error prefix, not "".
	 */
	public static StringBuffer download(String url) { return fetchUrlBuffer(url); }

	/**
	 * Returns the downloaded text, or the error text from fetchUrlBuffer.
	 */
	public static String fetch(String url) { return fetchUrlText(url); }

	/**
	 * Runs checkVersion, so it also rewrites localFolder and localPath on success.
	 */
	public static MathElement checkSite() { return checkVersion(); }

	/**
	 * The conversation id travels in updateLastReception's userId parameter, which that method
	 * sends as conId.
	 */
	public static String saveLiveDate(String conId, String date) { return updateLastReception(conId, date); }

	/**
	 * Passes straight to modifyPseudo, which scrambles only the id.
	 */
	public static String changePseudo(String pseudoId, String newPseudo) { return modifyPseudo(pseudoId, newPseudo); }

	/**
	 * Passes straight to createPseudo.
	 */
	public static String registerPseudo(String pseudo) { return createPseudo(pseudo); }

	/**
	 * Both openSession and openLive return the session number as parsed by StringUtil.parseInt.
	 */
	public static int openSession(boolean online, String chemin, String fichier, String userId) { return getSessionNumber(online, chemin, fichier, userId); }

	/**
	 * Requests the same session number as openSession.
	 */
	public static int openLive(boolean online, String chemin, String fichier, String userId) { return getSessionNumber(online, chemin, fichier, userId); }

	// Rejoint un livedoc existant : idNumero est "conId-numero".
	public static String joinLive(boolean online, String folder, String fichier, String userId, int sessionId, String idNumero) { return newLiveDoc(online, folder, fichier, userId, sessionId, idNumero); }

	/**
	 * Passes conId unsplit, unlike joinLive, which expects "conId-numero".
	 */
	public static String enterLive(boolean online, String folder, String fichier, String userId, int sessionId, String conId) { return newLive(online, folder, fichier, userId, sessionId, conId); }

	/**
	 * Returns paragraph ids, with a "false" reply turned into "".
	 */
	public static String readParagraphs(boolean online, String chemin, String fichier, String userId, int sessionId, int nombre) { return getParagraphIds(online, chemin, fichier, userId, sessionId, nombre); }

	/**
	 * Passes all arguments in order to takeControlPara.
	 */
	public static String takeParagraphHand(boolean online, String chemin, String fichier, String userId, int sessionId, int ouLigne, int lastMinutes) { return takeControlPara(online, chemin, fichier, userId, sessionId, ouLigne, lastMinutes); }

	/**
	 * Releases paragraph ouLigne through returnControlPara.
	 */
	public static String releaseParagraphHand(boolean online, String chemin, String fichier, String userId, int sessionId, int ouLigne) { return returnControlPara(online, chemin, fichier, userId, sessionId, ouLigne); }

	/**
	 * Releases document-level control through returnControl.
	 */
	public static String releasePageHand(boolean online, String chemin, String fichier, String userId, int sessionId) { return returnControl(online, chemin, fichier, userId, sessionId); }

	/**
	 * Leaves the document through quitDocument.
	 */
	public static String closeLive(boolean online, String chemin, String fichier, String userId, int sessionId) { return quitDocument(online, chemin, fichier, userId, sessionId); }

	/**
	 * Sends the give_control request, without a session number.
	 */
	public static String sendLiveSignal(boolean online, String chemin, String fichier, String userId) { return giveControl(online, chemin, fichier, userId); }

	/**
	 * Lists the readers of the document.
	 */
	public static String listUsers(boolean online, String chemin, String fichier) { return listReaders(online, chemin, fichier); }

	/**
	 * Returns the id parsed from the getImageId reply.
	 */
	public static int newImageId(boolean online, String chemin, String fichier) { return getImageId(online, chemin, fichier); }

	/**
	 * Passes all arguments in order to listModifiedEditedParagraphs, so it returns the list of
	 * modified and edited paragraphs.
	 */
	public static String appendFileAt(boolean online, String chemin, String fichier, String sousRep, String depuis, int sauf) { return listModifiedEditedParagraphs(online, chemin, fichier, sousRep, depuis, sauf); }

}
