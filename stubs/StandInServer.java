/*
 * StandInServer: a stand-in for the program's web servers (docserver, docs-site, formulapad, updates,
 * formula-app, mathsite, writer-host and the site a user connects to), for tests and tries on this
 * machine. Plain JDK, one file, its whole state in the data folder it is given.
 *
 * Start:  java stubs/StandInServer.java <port> <data-folder>
 * Use:    run the program with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>
 *
 * Requests are dispatched on the last segment of the path ("xxx.php" = an endpoint, anything else =
 * a file); the host does not matter. Parameters that the program scrambles are stored and compared
 * exactly as sent: this server decodes nothing. Where it must know a plain name next to its sent
 * form (accounts, conversations), the data folder holds both, or the plain one alone whose sent form
 * it then computes as for ids (below); where it chose the name itself (live
 * files), it binds the sent form to it on first use; for ids it handed out (pseudos) it computes their
 * sent form with the program's own forward scramble when the program's classes are on its class
 * path (java -cp <classes> stubs/StandInServer.java ...), else it takes them as sent. A list sent
 * scrambled as one (a new conversation's members, pasted addresses) is compared, place by place, with
 * that forward scramble of the values the server knows (sentItems). Web-space
 * files arrive with folder and name as sent; the plain names the program gives elsewhere (a file's
 * name in setMeta_V1, a URL it fetches) are tied to them through that same forward scramble, so the
 * explorer lists plain names and a saved file is served back by its URL. A whole path sent as one
 * (fileExists_V1, deleteFile_V1) and the folders below a folder are matched the same way, against
 * the plain folders the server can name (accounts' spaces, folder names met in plain).
 *
 * Data folder (all text UTF-8; tables are one record a line, tab-separated key=value fields):
 *   users.txt            sign-in: "<username as sent> <password as sent> [<plain name>]" a line;
 *                        the plain name, when given, names the account's space ("<name>/") and
 *                        stands for it in getWorkspaceUsers_V1
 *   www/                 files served by URL: pub/<lang>/les_pubs.txt and ad images, photo/,
 *                        download/info/DerniereVersion.txt, images/ (uploaded formula images) ...
 *   lang/                language files (langues.txt is built from them unless one is there)
 *   addresses.txt        addresses handed out 40 at a time (Get40emailsEtab.php)
 *   alerts/<lang>.txt    alert text for a language (alerts/all.txt for every language)
 *   site.txt             optional reply of epsilonwriterinfo.php (else built from the request)
 *   mail/                each mail accepted by mailer_V1.php, one file each
 *   forum/               each forum post accepted by posterBD.php, one file each
 *   live/                live documents (<id>.eplw) and their paragraphs (<id>/<file>)
 *   space/               web space: one folder per path key as sent, files named as sent;
 *                        workspaceInfo_V1 replies |type=|quota=|taille=| (KB; type and quota from
 *                        workspaces.txt, else perso and 10240), ownerInfo_V1 |id=|nom=|prenom=|email=|
 *   names.txt            plain file names met in plain (setMeta_V1, URLs), one a line
 *   accounts.txt         chat accounts: id, key (= _username as sent), nom, prenom, email,
 *                        emailkey (= email as sent by demanderContact), photo_id, masque, last_seen
 *                        (without key or emailkey, the sent form of id or email is computed as for ids)
 *   conversations.txt    id, key (= id as sent, else computed the same way), titre, owner, members
 *                        (comma list of account ids), invited, mode, modified_at, last_writer
 *   *.txt tables written by the server: live, hands, paras, readers, contacts, presence, modes,
 *                        pseudos, meta, workspaces, wsusers; logs: connexions.log, logins.log;
 *                        lang.list.txt (built langues.txt), addresses.pos (next address to hand out)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class StandInServer {
	static Path data;
	static final SecureRandom random = new SecureRandom();
	static final String E = "||Wq8_9Ky||", S = "--Wq8_9Ky--"; // meta entry markers (MetaDocument)
	static final long PRESENCE_MS = 120000;

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: java stubs/StandInServer.java <port> <data-folder>");
			System.exit(1);
		}
		data = Paths.get(args[1]).toAbsolutePath();
		Files.createDirectories(data);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", StandInServer::handle); // default executor: one request at a time
		server.start();
		System.out.println("stand-in server on 127.0.0.1:" + args[0] + ", data in " + data);
	}

	// ---------------------------------------------------------------- transport

	static void handle(HttpExchange x) throws IOException {
		int code = 200;
		byte[] body;
		String type = "text/plain; charset=utf-8";
		try {
			URI uri = x.getRequestURI();
			String path = uri.normalize().getPath();
			if (path == null || path.isEmpty()) path = "/";
			String host = uri.getHost() != null ? uri.getHost() : String.valueOf(x.getRequestHeaders().getFirst("Host"));
			String name = path.substring(path.lastIndexOf('/') + 1);
			Map<String, String> p = new HashMap<>();
			parseForm(uri.getRawQuery(), p);
			parseForm(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
			System.out.println(now() + " " + x.getRequestMethod() + " " + host + path + " " + p.keySet());
			if (name.endsWith(".php")) {
				String reply = endpoint(name, p, host, path);
				if (reply == null) { code = 404; reply = "unknown endpoint " + name; }
				body = reply.getBytes(StandardCharsets.UTF_8);
			} else {
				Path f = fileFor(path);
				if (f == null || !Files.isRegularFile(f)) {
					code = 404;
					body = ("not found: " + path).getBytes(StandardCharsets.UTF_8);
				} else {
					body = Files.readAllBytes(f);
					String t = URLConnection.guessContentTypeFromName(f.getFileName().toString());
					type = t != null ? t : "text/plain; charset=utf-8";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			body = ("server error: " + e).getBytes(StandardCharsets.UTF_8);
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream o = x.getResponseBody()) { o.write(body); }
	}

	static void parseForm(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	/** The file a GET names: a live document or paragraph, a language file, else one under www/. */
	static Path fileFor(String path) throws IOException {
		for (Map<String, String> d : new Table("live").rows) {
			if (path.equals(d.get("url"))) return data.resolve("live/" + d.get("id") + ".eplw");
			String dir = d.getOrDefault("paradir", "");
			if (!dir.isEmpty() && path.startsWith(dir) && path.indexOf('/', dir.length()) < 0)
				return data.resolve("live/" + d.get("id") + "/" + safe(path.substring(dir.length())));
		}
		int l = path.lastIndexOf("/lang/");
		if (l >= 0) {
			String n = path.substring(l + 6);
			if (n.equals("langues.txt") && !Files.exists(data.resolve("lang/langues.txt"))) return languageList();
			return inside(data.resolve("lang"), n);
		}
		Path space = spaceFile(path);
		return space != null ? space : inside(data.resolve("www"), path.substring(1));
	}

	/**
	 * The web-space file a URL names: each split of the path into folder and name is tried with
	 * the sent form of both (as writeFile_V1 receives them), then with the name as it is.
	 */
	static Path spaceFile(String path) throws IOException {
		String rel = path.startsWith("/") ? path.substring(1) : path;
		for (int i = rel.indexOf('/'); i >= 0; i = rel.indexOf('/', i + 1)) {
			String name = rel.substring(i + 1);
			Path folder = data.resolve("space/" + enc(sentForm(rel.substring(0, i + 1))));
			if (name.isEmpty() || !Files.isDirectory(folder)) continue;
			for (Path f : new Path[]{folder.resolve(enc(sentForm(name))), folder.resolve(enc(name))})
				if (Files.isRegularFile(f)) {
					learn(name);
					return f;
				}
		}
		return null;
	}

	/** Remembers a plain file name the program gave, to list under it the file it sent scrambled. */
	static void learn(String plain) throws IOException {
		if (plain == null || plain.isBlank() || plain.contains("\n")) return;
		Path f = data.resolve("names.txt");
		if (Files.exists(f) && Files.readAllLines(f, StandardCharsets.UTF_8).contains(plain)) return;
		append("names.txt", plain);
	}

	/**
	 * The plain name whose sent form is this stored name, else the name as stored. Besides the
	 * names met, the site's own files of a space (its configuration and index page) are known.
	 */
	static String plainOf(String stored) throws IOException {
		Path f = data.resolve("names.txt");
		List<String> known = new ArrayList<>(List.of("_epsilon", "index.html"));
		if (Files.exists(f)) known.addAll(Files.readAllLines(f, StandardCharsets.UTF_8));
		for (String plain : known)
			if (!plain.equals(stored) && stored.equals(sentForm(plain))) return plain;
		return stored;
	}

	/**
	 * Plain folders of the web space that the server can name: each account's space ("<plain
	 * name>/", the third field of users.txt), folder names met in plain ("x/" in names.txt, from
	 * setMeta_V1 and getFileInfo_V1), and, below those, the folders named by such a name that exist
	 * under their sent form.
	 */
	static List<String> knownFolders() throws IOException {
		Set<String> found = new LinkedHashSet<>(), parts = new LinkedHashSet<>();
		Path u = data.resolve("users.txt"), f = data.resolve("names.txt");
		if (Files.exists(u)) for (String l : Files.readAllLines(u, StandardCharsets.UTF_8)) {
			String[] w = l.trim().split("\\s+");
			if (w.length > 2) found.add(w[2] + "/");
		}
		if (Files.exists(f)) for (String n : Files.readAllLines(f, StandardCharsets.UTF_8))
			if (n.length() > 1 && n.indexOf('/') == n.length() - 1) { found.add(n); parts.add(n); }
		List<String> all = new ArrayList<>(found);
		for (int i = 0; i < all.size() && all.size() < 500; i++)
			for (String part : parts) {
				String sub = all.get(i) + part;
				if (!found.contains(sub) && Files.isDirectory(data.resolve("space/" + enc(sentForm(sub))))) { found.add(sub); all.add(sub); }
			}
		return all;
	}

	/** The plain folder whose sent form is this folder key, or null. */
	static String plainFolder(String sent) throws IOException {
		for (String plain : knownFolders()) if (sentForm(plain).equals(sent)) return plain;
		return null;
	}

	/** The stored folder of this key and those of the known folders below it. */
	static List<Path> folderAndBelow(String sent) throws IOException {
		List<Path> l = new ArrayList<>();
		Path d = data.resolve("space/" + enc(sent));
		if (Files.isDirectory(d)) l.add(d);
		String plain = plainFolder(sent);
		if (plain != null) for (String sub : knownFolders()) {
			Path q = data.resolve("space/" + enc(sentForm(sub)));
			if (sub.startsWith(plain) && !sub.equals(plain) && Files.isDirectory(q)) l.add(q);
		}
		return l;
	}

	/**
	 * The stored file that a whole path names when sent as one (fileExists_V1, deleteFile_V1 get
	 * folder and name together): the stored pair whose plain folder and name, joined, have that
	 * sent form. Null when none is known.
	 */
	static Path pairFile(String sent) throws IOException {
		Path space = data.resolve("space");
		if (!Files.isDirectory(space)) return null;
		List<String> folders = knownFolders();
		try (Stream<Path> dirs = Files.list(space)) {
			for (Path d : (Iterable<Path>) dirs::iterator) {
				String key = dec(d.getFileName().toString()), plain = null;
				for (String kf : folders) if (sentForm(kf).equals(key)) plain = kf;
				if (plain == null || !Files.isDirectory(d)) continue;
				try (Stream<Path> files = Files.list(d)) {
					for (Path q : (Iterable<Path>) files::iterator)
						if (Files.isRegularFile(q) && sentForm(plain + plainOf(dec(q.getFileName().toString()))).equals(sent)) return q;
				}
			}
		}
		return null;
	}

	static Path inside(Path root, String rel) {
		Path f = root.resolve(rel).normalize();
		return f.startsWith(root) ? f : null;
	}

	// ---------------------------------------------------------------- endpoints

	static String endpoint(String name, Map<String, String> p, String host, String path) throws Exception {
		String base = "http://" + host + path.substring(0, path.lastIndexOf('/') + 1);
		switch (name) {
			// site, clock, usage, alerts, version
			case "epsilonwriterinfo.php": {
				Path f = data.resolve("site.txt");
				return Files.exists(f) ? read(f).trim() : "|megaversion=2|url_php=" + base + "|url_site=" + base + "|";
			}
			case "datedujourjava.php": return now();
			case "connexion.php":
				append("connexions.log", now() + "\tversion=" + p.get("version") + "\tmode=" + p.get("mode") + "\tip=" + p.get("ip"));
				return "ok";
			case "alerte_V1.php": {
				Path f = data.resolve("alerts/" + safe(p.getOrDefault("lang", "")) + ".txt");
				if (!Files.exists(f)) f = data.resolve("alerts/all.txt");
				return Files.exists(f) ? read(f).trim() : "ok";
			}
			case "Get40emailsEtab.php": return addresses();
			// mail
			case "mailer_V1.php": return mail(p);
			// forum
			case "posterBD.php": return forumPost(p);
			// sign-in and licences
			case "loginEpsilon_V1.php": return login(p);
			case "isLogin_V1.php": return knownUser(p.get("_username")) != null ? "true" : "false";
			case "manageCleEW_V1.php": return "info".equals(p.get("action")) ? "ko erreurcle" : "ko";
			case "getLicenceAssociee_V1.php": return "false";
			case "creer_periode_eval.php": return "ko";
			// images and photos served back by URL
			case "writeImageDepot.php": {
				byte[] b = base64(p.getOrDefault("contenu", ""));
				if (b == null || b.length == 0) return "epsilonwriterspaceerror image vide";
				String n = "images/" + hash(b) + ".png";
				write(data.resolve("www/" + n), b);
				return "http://" + host + "/" + n;
			}
			case "creer_fichier_photo.php": {
				byte[] b = base64(p.getOrDefault("contenu", ""));
				String user = safe(p.getOrDefault("user_id", ""));
				if (b == null || user.isEmpty()) return "false";
				String n = user + "." + safe(p.getOrDefault("extension", "jpg"));
				write(data.resolve("www/photo/" + n), b);
				Table t = new Table("accounts");
				Map<String, String> a = t.find("id", p.get("user_id"));
				if (a != null) { a.put("photo_id", n); t.save(); }
				return "true" + n;
			}
		}
		String r = web(name, p);
		if (r == null) r = live(name, p, path);
		if (r == null) r = chat(name, p);
		return r;
	}

	static String login(Map<String, String> p) throws IOException {
		String user = p.getOrDefault("_username", ""), pass = p.getOrDefault("_password", "");
		String[] u = knownUser(user);
		boolean ok = u != null && u.length > 1 && u[1].equals(pass);
		append("logins.log", now() + "\t" + (ok ? "accepted" : "refused") + "\t" + user);
		if (!ok) return "false";
		Map<String, String> a = account(new Table("accounts"), user);
		return "true|username=" + user + "|id=" + (a != null ? a.get("id") : user) + "|";
	}

	static String[] knownUser(String user) throws IOException {
		Path f = data.resolve("users.txt");
		if (user == null || !Files.exists(f)) return null;
		for (String l : Files.readAllLines(f, StandardCharsets.UTF_8)) {
			String[] w = l.trim().split("\\s+");
			if (w.length > 0 && w[0].equals(user)) return w;
		}
		return null;
	}

	static String mail(Map<String, String> p) throws IOException {
		String to = p.getOrDefault("destinataire", "").trim();
		if (to.isEmpty() || !to.contains("@")) return "destinataire manquant";
		StringBuilder b = new StringBuilder();
		for (String k : new String[]{"codeapp", "destinataire", "sujet", "expediteur", "cc", "bcc", "frontiere", "auteur", "ip", "message_t", "message_h"})
			b.append("== ").append(k).append(" ==\n").append(p.getOrDefault(k, "")).append('\n');
		String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
		Path f = data.resolve("mail/" + stamp + "-" + Math.abs(random.nextInt(100000)) + ".txt");
		write(f, b.toString().getBytes(StandardCharsets.UTF_8));
		return "ok";
	}

	/** A forum post (posterBD.php): stored in forum/, one file each, with its forum, topic and author. */
	static String forumPost(Map<String, String> p) throws IOException {
		if (p.getOrDefault("corps", "").trim().isEmpty()) return "message vide";
		StringBuilder b = new StringBuilder();
		for (String k : new String[]{"idforum", "idcat", "sujet", "auteur", "mode", "ip", "corps"})
			b.append("== ").append(k).append(" ==\n").append(p.getOrDefault(k, "")).append('\n');
		String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
		write(data.resolve("forum/" + stamp + "-" + Math.abs(random.nextInt(100000)) + ".txt"), b.toString().getBytes(StandardCharsets.UTF_8));
		return "ok";
	}

	static String addresses() throws IOException {
		Path f = data.resolve("addresses.txt"), pos = data.resolve("addresses.pos");
		if (!Files.exists(f)) return "";
		List<String> all = new ArrayList<>();
		for (String l : Files.readAllLines(f, StandardCharsets.UTF_8)) if (!l.trim().isEmpty()) all.add(l.trim());
		if (all.isEmpty()) return "";
		int start = Files.exists(pos) ? Integer.parseInt(read(pos).trim()) % all.size() : 0;
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < Math.min(40, all.size()); i++) b.append(all.get((start + i) % all.size())).append('\n');
		write(pos, String.valueOf((start + 40) % all.size()).getBytes(StandardCharsets.UTF_8));
		return b.toString();
	}

	/** langues.txt built from the files in lang/: "|fichier=<name>|date=<yyyy-mm-dd>|" a line. */
	static Path languageList() throws IOException {
		Path dir = data.resolve("lang"), out = data.resolve("lang.list.txt");
		StringBuilder b = new StringBuilder();
		if (Files.isDirectory(dir)) try (Stream<Path> s = Files.list(dir)) {
			for (Path f : (Iterable<Path>) s.sorted()::iterator) {
				if (!Files.isRegularFile(f)) continue;
				String text = read(f), date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(Files.getLastModifiedTime(f).toMillis()));
				int i = text.indexOf("date_traduction="), j = i < 0 ? -1 : text.indexOf('|', i + 1);
				if (j >= 0) date = text.substring(j + 1, Math.min(j + 11, text.length()));
				b.append("|fichier=").append(f.getFileName()).append("|date=").append(date).append("|\n");
			}
		}
		write(out, b.toString().getBytes(StandardCharsets.UTF_8));
		return out;
	}

	// ---------------------------------------------------------------- web space (keys as sent)

	static String web(String name, Map<String, String> p) throws Exception {
		String c = p.getOrDefault("chemin", ""), f = p.getOrDefault("fichier", "");
		Path dir = data.resolve("space/" + enc(c));
		switch (name) {
			case "mkdir_V1.php": Files.createDirectories(dir); return "true";
			case "directoryExists_V1.php": return String.valueOf(Files.isDirectory(dir));
			case "fileExists_V1.php": return String.valueOf(Files.exists(dir) || pairFile(c) != null);
			case "deleteFile_V1.php": {
				Path q = Files.isRegularFile(dir) ? dir : pairFile(c);
				return String.valueOf(q != null && Files.deleteIfExists(q));
			}
			case "deleteDir_V1.php": {
				if (!Files.isDirectory(dir)) return "false";
				for (Path d : folderAndBelow(c))
					try (Stream<Path> s = Files.walk(d)) { for (Path q : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(q); }
				return "true";
			}
			case "fileCount_V1.php": case "directorySize_V1.php": {
				long n = 0, size = 0;
				for (Path d : folderAndBelow(c))
					try (Stream<Path> s = Files.walk(d)) {
						for (Path q : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) { n++; size += Files.size(q); }
					}
				return String.valueOf(name.startsWith("fileCount") ? n : (size + 1023) / 1024);
			}
			case "listFilesAndDir_V1.php": {
				StringBuilder b = new StringBuilder();
				if (Files.isDirectory(dir)) try (Stream<Path> s = Files.list(dir)) {
					for (Path q : (Iterable<Path>) s.sorted()::iterator)
						b.append(b.length() > 0 ? "|" : "").append(plainOf(dec(q.getFileName().toString()))).append(Files.isDirectory(q) ? "/" : "");
				}
				String plain = plainFolder(c);
				for (String sub : knownFolders())
					if (plain != null && sub.startsWith(plain) && sub.indexOf('/', plain.length()) == sub.length() - 1
							&& Files.isDirectory(data.resolve("space/" + enc(sentForm(sub)))))
						b.append(b.length() > 0 ? "|" : "").append(sub.substring(plain.length()));
				return b.toString();
			}
			case "workspaceInfo_V1.php": {
				Map<String, String> w = new Table("workspaces").find("chemin", c);
				long size = 0;
				for (Path d : folderAndBelow(c))
					try (Stream<Path> s = Files.walk(d)) { for (Path q : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) size += Files.size(q); }
				String type = w != null ? w.getOrDefault("type", "") : "";
				String quota = w != null ? w.getOrDefault("quota", "") : "";
				return "|type=" + (type.isEmpty() ? "perso" : type) + "|quota=" + (quota.isEmpty() ? "10240" : quota) + "|taille=" + (size + 1023) / 1024 + "|";
			}
			case "ownerInfo_V1.php": {
				Map<String, String> a = new Table("accounts").find("id", p.getOrDefault("id", ""));
				if (a == null) return "|id=" + p.getOrDefault("id", "") + "|";
				return "|id=" + a.get("id") + "|nom=" + a.getOrDefault("nom", "") + "|prenom=" + a.getOrDefault("prenom", "") + "|email=" + a.getOrDefault("email", "") + "|";
			}
			case "writeFile_V1.php":
				write(dir.resolve(enc(f)), p.getOrDefault("contenu", "").getBytes(StandardCharsets.UTF_8));
				return "true";
			case "writeBinaryFile_V1.php": {
				byte[] b = base64(p.getOrDefault("contenu", ""));
				write(dir.resolve(enc(f)), b != null ? b : p.getOrDefault("contenu", "").getBytes(StandardCharsets.UTF_8));
				return "true";
			}
			case "writeImage_V1.php": {
				String content = p.getOrDefault("contenu", "");
				byte[] b = content.trim().startsWith("<") ? null : base64(content);
				write(dir.resolve(enc(p.getOrDefault("repertoireimage", ""))).resolve(enc(f)), b != null ? b : content.getBytes(StandardCharsets.UTF_8));
				return "true";
			}
			case "setMeta_V1.php": {
				learn(f);
				Table t = new Table("meta");
				Map<String, String> m = t.find("chemin", c, "fichier", f);
				if (m == null) m = t.add("chemin", c, "fichier", f);
				m.put("taille", p.getOrDefault("taille", ""));
				m.put("titre", p.getOrDefault("titre", ""));
				m.put("arg", p.getOrDefault("arg", ""));
				m.put("date", now());
				t.save();
				return "true";
			}
			case "getMeta_V1.php": {
				Map<String, String> m = new Table("meta").find("chemin", c, "fichier", f);
				return m == null ? "" : m.get("arg");
			}
			case "getFileInfo_V1.php": {
				learn(f);
				Map<String, String> m = new Table("meta").find("chemin", c, "fichier", f);
				if (m == null) return "";
				return E + "nomfichier" + S + f + E + "chemin" + S + c + E + "titre" + S + m.get("titre")
					+ E + "taille" + S + m.get("taille") + E + "date" + S + m.get("date") + E;
			}
			case "deleteMeta_V1.php": case "deleteMetaDir_V1.php": {
				Table t = new Table("meta");
				boolean one = name.startsWith("deleteMeta_");
				int before = t.rows.size();
				t.rows.removeIf(m -> m.get("chemin").equals(c) && (!one || m.get("fichier").equals(f)));
				t.save();
				return String.valueOf(t.rows.size() < before);
			}
			case "workspaceAttributes_V1.php": {
				Table t = new Table("workspaces");
				Map<String, String> w = t.find("chemin", c);
				if (w == null) w = t.add("chemin", c);
				for (String k : new String[]{"titre", "published", "domaine", "langue"}) w.put(k, p.getOrDefault(k, ""));
				t.save();
				return "true";
			}
			case "getWorkspaceAttributes_V1.php": {
				Map<String, String> w = new Table("workspaces").find("chemin", c);
				if (w == null) return "";
				return "|titre=" + w.get("titre") + "|published=" + w.get("published") + "|domaine=" + w.get("domaine") + "|langue=" + w.get("langue") + "|";
			}
			case "addWorkspaceUser_V1.php": {
				Table t = new Table("wsusers");
				Map<String, String> u = t.find("chemin", c, "user", p.get("_username"));
				if (u == null) u = t.add("chemin", c, "user", p.get("_username"));
				u.put("role", p.getOrDefault("role", ""));
				t.save();
				return "true";
			}
			case "delWorkspaceUser_V1.php": {
				Table t = new Table("wsusers");
				boolean gone = t.rows.removeIf(u -> u.get("chemin").equals(c) && u.get("user").equals(p.get("_username")));
				t.save();
				return String.valueOf(gone);
			}
			case "getWorkspaceUsers_V1.php": {
				StringBuilder b = new StringBuilder();
				for (Map<String, String> u : new Table("wsusers").all("chemin", c)) {
					String[] known = knownUser(u.get("user"));
					b.append(known != null && known.length > 2 ? known[2] : u.get("user")).append(' ').append(u.get("role")).append('\n');
				}
				return b.toString();
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- live documents

	static String live(String name, Map<String, String> p, String path) throws Exception {
		if (name.equals("creer_fichier_live.php")) {
			String racine = safe(p.getOrDefault("racine", "live").toLowerCase()), id = newId();
			String dir = path.substring(0, path.lastIndexOf('/') + 1), pc = "../live/" + racine, pf = "/" + id + ".eplw";
			Table t = new Table("live");
			t.add("id", id, "pending", "1", "pchemin", pc, "pfichier", pf, "created", now(), "session", "0", "nextpara", "0", "nextimage", "0",
				"url", URI.create(dir + pc + pf).normalize().getPath(), "paradir", URI.create(dir + pc + "_" + pf + "/").normalize().getPath());
			t.save();
			return racine + "/" + id + ".eplw";
		}
		if (name.equals("creer_pseudo_V1.php") || name.equals("modifier_pseudo_V1.php")) {
			String pseudo = p.getOrDefault("pseudo", "").trim();
			if (pseudo.isEmpty()) return "false";
			Table t = new Table("pseudos");
			String id = name.startsWith("creer") ? newId() : p.getOrDefault("id", "");
			for (Map<String, String> known : t.rows) // modifier_pseudo sends the id it was given, scrambled
				if (!name.startsWith("creer") && id.equals(sentForm(known.get("id")))) id = known.get("id");
			Map<String, String> r = t.find("id", id);
			if (r == null) r = t.add("id", id);
			r.put("pseudo", pseudo);
			t.save();
			return "true:" + id;
		}
		if (!p.containsKey("chemin") || !p.containsKey("fichier")) return null;
		Table t = new Table("live"), hands = new Table("hands");
		Map<String, String> d = null;
		String user = p.getOrDefault("userId", ""), session = p.getOrDefault("session", ""), id;
		long now = System.currentTimeMillis();
		switch (name) {
			case "get_session_number_V1.php": {
				d = doc(t, p); id = d.get("id");
				int n = Integer.parseInt(d.get("session")) + 1;
				d.put("session", String.valueOf(n));
				Table r = new Table("readers");
				r.add("doc", id, "user", user, "session", String.valueOf(n), "at", now());
				r.save(); t.save();
				return String.valueOf(n);
			}
			case "new_live_V1.php": case "new_livedoc_V1.php": {
				d = doc(t, p); id = d.get("id");
				Table r = new Table("readers");
				Map<String, String> m = r.find("doc", id, "user", user, "session", session);
				if (m == null) m = r.add("doc", id, "user", user, "session", session);
				m.put("con", p.getOrDefault("conId", ""));
				m.put("numero", p.getOrDefault("numero", ""));
				m.put("at", now());
				r.save(); t.save();
				return "true";
			}
			case "quit_document_V1.php": {
				d = doc(t, p); id = d.get("id");
				Table r = new Table("readers");
				r.rows.removeIf(m -> m.get("doc").equals(id) && m.get("user").equals(user) && m.get("session").equals(session));
				if (holds(d, user, session)) release(d);
				hands.rows.removeIf(h -> h.get("doc").equals(id) && holds(h, user, session));
				r.save(); hands.save(); t.save();
				return "true";
			}
			case "list_of_reader_V1.php": {
				d = doc(t, p); t.save();
				Set<String> users = new LinkedHashSet<>();
				for (Map<String, String> m : new Table("readers").all("doc", d.get("id"))) users.add(m.get("user"));
				return String.join("\n", users);
			}
			case "getListeIdParagraphes_V1.php": {
				d = doc(t, p);
				int n = parseInt(p.get("nombre")), first = Integer.parseInt(d.get("nextpara"));
				if (n <= 0) { t.save(); return "false"; }
				StringBuilder b = new StringBuilder();
				for (int i = 1; i <= n; i++) b.append(i > 1 ? " " : "").append(first + i);
				d.put("nextpara", String.valueOf(first + n));
				t.save();
				return b.toString();
			}
			case "getImageId_V1.php": {
				d = doc(t, p);
				int n = Integer.parseInt(d.get("nextimage")) + 1;
				d.put("nextimage", String.valueOf(n));
				t.save();
				return String.valueOf(n);
			}
			case "get_modified_at_V2.php":
				d = doc(t, p); t.save();
				return d.getOrDefault("modified", d.get("created")) + "|" + d.getOrDefault("by", "");
			// the page hand
			case "take_control_V1.php": case "can_take_control_V2.php": {
				d = doc(t, p);
				String other = otherHolder(d, user, session, now);
				if (other == null && name.startsWith("take")) take(d, user, session, p.get("inactivityMax"));
				t.save();
				return other == null ? "true" : "false|pseudo=" + other + "|";
			}
			case "have_control_V2.php":
				d = doc(t, p); t.save();
				return String.valueOf(holds(d, user, session) && !expired(d, now));
			case "return_control_V1.php": {
				d = doc(t, p);
				boolean held = holds(d, user, session);
				if (held) release(d);
				t.save();
				return String.valueOf(held);
			}
			case "give_control_V2.php":
				d = doc(t, p);
				if (user.isEmpty() || user.equals("0")) release(d);
				else take(d, user, "", d.getOrDefault("hlimit", "60"));
				t.save();
				return "true";
			// paragraph hands
			case "take_control_para_V1.php": case "return_control_para_V1.php": {
				d = doc(t, p); id = d.get("id");
				String para = p.getOrDefault("numPara", "");
				Map<String, String> h = hands.find("doc", id, "para", para);
				String other = h == null ? null : otherHolder(h, user, session, now);
				if (name.startsWith("return")) {
					boolean held = h != null && holds(h, user, session);
					if (held) hands.rows.remove(h);
					hands.save(); t.save();
					return String.valueOf(held);
				}
				if (other != null) { t.save(); return "false|pseudo=" + other + "|"; }
				if (h == null) h = hands.add("doc", id, "para", para);
				take(h, user, session, p.get("inactivityMax"));
				hands.save(); t.save();
				return "true";
			}
			case "paragraphes_controlables_V1.php": {
				d = doc(t, p); t.save();
				for (String para : p.getOrDefault("listeNumPara", "").split("[^0-9]+")) {
					Map<String, String> h = para.isEmpty() ? null : hands.find("doc", d.get("id"), "para", para);
					String other = h == null ? null : otherHolder(h, user, session, now);
					if (other != null) return "false|pseudo=" + other + "|";
				}
				return "true";
			}
			case "paragraphes_edites_V1.php": {
				d = doc(t, p); t.save();
				String edited = edited(hands, d.get("id"), p.getOrDefault("sauf", ""), now);
				return edited.equals("()") ? "false" : edited;
			}
			case "paragraphesModifiesEtEdites_V1.php": {
				d = doc(t, p); t.save();
				id = d.get("id");
				String sauf = p.getOrDefault("sauf", ""), since = p.getOrDefault("depuis", "");
				long from = since.trim().isEmpty() ? 0 : parseDate(since);
				StringBuilder b = new StringBuilder(now() + " " + edited(hands, id, sauf, now) + " (");
				for (Map<String, String> m : new Table("paras").all("doc", id)) {
					Path f = data.resolve("live/" + id + "/" + m.get("file"));
					if (m.get("para").equals(sauf) || Long.parseLong(m.get("at")) < from || !Files.exists(f)) continue;
					b.append('(').append(m.get("para")).append(' ').append(read(f)).append(") ");
				}
				return b.toString().trim() + ")";
			}
			// contents
			case "writeFileLive_V1.php": case "appendFile_V2.php": {
				d = doc(t, p);
				boolean append = name.startsWith("append");
				String other = append ? null : otherHolder(d, user, session, now);
				if (other != null) { t.save(); return "false|pseudo=" + other + "|"; }
				if (holds(d, user, session)) d.put("hat", String.valueOf(now));
				else if (!append) take(d, user, session, p.get("inactivityMax")); // writing a free page holds its hand
				Path f = data.resolve("live/" + d.get("id") + ".eplw");
				// Dates have one-second resolution and a reader fetches again only for a date later than
				// the one it holds: each write of a document gets a date later than the one before.
				String old = append && Files.exists(f) ? read(f) : "", stamp = after(now(), d.getOrDefault("modified", ""));
				// A chat message is appended after the document; the file's date (its header's Date,
				// which a reader keeps as what it has received) becomes the message's.
				if (append) old = old.replaceFirst("^(<\\?epsilon [^>]*? Date=\")[^\"]*\"", "$1" + stamp + "\"");
				// the program leaves the date to the server: a placeholder in the header, and in a chat message's heading
				write(f, (old + p.getOrDefault("contenu", "").replace("d#d_d%d*d&", stamp)).getBytes(StandardCharsets.UTF_8));
				d.put("modified", stamp);
				// a chat message's writer is an account (userId = its name as sent): get_modified_at names it plainly
				Map<String, String> writer = append ? account(new Table("accounts"), user) : null;
				d.put("by", writer != null ? writer.get("id") : user);
				if (!p.getOrDefault("inactivityMax", "").isEmpty()) d.put("inactivity", p.get("inactivityMax"));
				t.save();
				return "true " + stamp;
			}
			case "writeParagrapheLive_V1.php": {
				d = doc(t, p); id = d.get("id");
				String para = p.getOrDefault("numPara", ""), file = safe(p.getOrDefault("fichierPara", ""));
				Map<String, String> h = hands.find("doc", id, "para", para);
				String other = h == null ? null : otherHolder(h, user, session, now);
				if (other != null) { t.save(); return "false|pseudo=" + other + "|"; }
				if (h != null) { h.put("at", String.valueOf(now)); hands.save(); }
				write(data.resolve("live/" + id + "/" + file), p.getOrDefault("contenu", "").getBytes(StandardCharsets.UTF_8));
				Table paras = new Table("paras");
				Map<String, String> m = paras.find("doc", id, "para", para);
				if (m == null) m = paras.add("doc", id, "para", para);
				m.put("file", file);
				m.put("at", String.valueOf(now));
				m.put("by", user);
				paras.save();
				d.put("modified", now());
				d.put("by", user);
				t.save();
				return "true";
			}
		}
		return null;
	}

	/**
	 * The live document that (chemin, fichier) as sent name. A pair seen for the first time is bound
	 * to the oldest file created by creer_fichier_live whose sent form has the same length and
	 * punctuation (the program's scrambling keeps both and adds two leading characters); that binding
	 * is what lets the program fetch the document back by its plain URL.
	 */
	static Map<String, String> doc(Table t, Map<String, String> p) {
		String c = p.get("chemin"), f = p.get("fichier");
		Map<String, String> d = t.find("chemin", c, "fichier", f);
		if (d != null) return d;
		for (Map<String, String> r : t.rows)
			if ("1".equals(r.get("pending")) && shape(c).equals("xx" + shape(r.get("pchemin"))) && shape(f).equals("xx" + shape(r.get("pfichier")))) {
				r.put("pending", "0");
				r.put("chemin", c);
				r.put("fichier", f);
				return r;
			}
		return t.add("id", newId(), "chemin", c, "fichier", f, "created", now(), "session", "0", "nextpara", "0", "nextimage", "0");
	}

	static String shape(String s) { return s.replaceAll("[A-Za-z0-9]", "x"); }

	/**
	 * The form in which the program sends a name this server chose (an id it handed out): the
	 * program's own forward scramble, app.format.MathElement.scrambleText, when the program's classes
	 * are on this server's class path (java -cp <classes> stubs/StandInServer.java ...); else the
	 * name itself. Nothing is decoded: a sent value is only compared with this form.
	 */
	static String sentForm(String plain) {
		try {
			return (String) Class.forName("app.format.MathElement").getMethod("scrambleText", String.class).invoke(null, plain);
		} catch (ReflectiveOperationException | LinkageError e) {
			return plain;
		}
	}

	/** A hand (page: fields holder/hsession/hat/hlimit) is held by user in session; "" session = any. */
	static boolean holds(Map<String, String> h, String user, String session) {
		String hs = h.getOrDefault("hsession", "");
		return !h.getOrDefault("holder", "").isEmpty() && h.get("holder").equals(user) && (hs.isEmpty() || hs.equals(session));
	}

	static boolean expired(Map<String, String> h, long now) {
		int limit = parseInt(h.get("hlimit"));
		return now - Long.parseLong(h.getOrDefault("hat", "0")) > (limit > 0 ? limit : 60) * 60000L;
	}

	/** Who else holds this hand and is still active (the pseudo they chose), or null when the caller may have it. */
	static String otherHolder(Map<String, String> h, String user, String session, long now) throws IOException {
		String holder = h.getOrDefault("holder", "");
		if (holder.isEmpty() || holds(h, user, session) || expired(h, now)) return null;
		Map<String, String> pseudo = new Table("pseudos").find("id", holder); // a user sends the id creer_pseudo gave
		return pseudo != null ? pseudo.get("pseudo") : holder;
	}

	static void take(Map<String, String> h, String user, String session, String limit) {
		h.put("holder", user);
		h.put("hsession", session);
		h.put("hat", String.valueOf(System.currentTimeMillis()));
		if (limit != null && parseInt(limit) > 0) h.put("hlimit", limit);
	}

	static void release(Map<String, String> h) { h.put("holder", ""); h.put("hsession", ""); }

	static String edited(Table hands, String doc, String sauf, long now) {
		StringBuilder b = new StringBuilder("(");
		for (Map<String, String> h : hands.all("doc", doc))
			if (!h.get("para").equals(sauf) && !h.getOrDefault("holder", "").isEmpty() && !expired(h, now))
				b.append(b.length() > 1 ? " " : "").append(h.get("para"));
		return b.append(')').toString();
	}

	// ---------------------------------------------------------------- chat

	static String chat(String name, Map<String, String> p) throws Exception {
		Table accounts = new Table("accounts"), contacts = new Table("contacts");
		switch (name) {
			case "direChatRun_V1.php": case "modifierMasque_V1.php": {
				Map<String, String> a = account(accounts, name.startsWith("dire") ? p.get("_username") : p.get("userId"));
				if (a == null) return "false";
				if (name.startsWith("dire")) a.put("last_seen", String.valueOf(System.currentTimeMillis()));
				else a.put("masque", p.getOrDefault("masque", ""));
				accounts.save();
				return "true";
			}
			case "listeDesContacts_V2.php": {
				Map<String, String> me = account(accounts, p.get("_username"));
				if (me == null) return "";
				String statut = p.getOrDefault("statut", "1");
				if (statut.equals("-1")) return "(" + person(me, null) + ")";
				StringBuilder b = new StringBuilder("(");
				for (Map<String, String> c : contacts.rows) {
					boolean from = c.get("from").equals(me.get("id")), to = c.get("to").equals(me.get("id"));
					String s = c.get("statut");
					boolean wanted = statut.equals("1") ? s.equals("1") && (from || to) : statut.equals("0") ? s.equals("0") && to : s.equals("0") && from;
					if (!wanted) continue;
					Map<String, String> other = accounts.find("id", from ? c.get("to") : c.get("from"));
					b.append(person(other != null ? other : Map.of("id", from ? c.get("to") : c.get("from")), c)).append(' ');
				}
				return b.toString().trim() + ")";
			}
			case "demanderContact_V2.php": {
				Map<String, String> me = account(accounts, p.get("_username"));
				if (me == null) return "false";
				String sent = p.getOrDefault("_contact", "");
				Map<String, String> other = accounts.find("emailkey", sent) != null ? accounts.find("emailkey", sent) : sentAs(accounts, "email", sent);
				String to = other != null ? other.get("id") : sent;
				if (to.equals(me.get("id"))) return "false";
				Map<String, String> c = contacts.find("from", me.get("id"), "to", to), back = contacts.find("from", to, "to", me.get("id"));
				if (c != null || back != null && back.get("statut").equals("1")) return "fait";
				if (back != null) back.put("statut", "1");
				else contacts.add("from", me.get("id"), "to", to, "statut", "0", "modified_at", now());
				contacts.save();
				return "true";
			}
			case "accepterContact_V2.php": {
				Map<String, String> me = account(accounts, p.get("userId")), other = account(accounts, p.get("conId"));
				Map<String, String> c = me == null || other == null ? null : contacts.find("from", other.get("id"), "to", me.get("id"));
				if (c == null) return "false";
				c.put("statut", p.getOrDefault("statut", "1"));
				c.put("modified_at", now());
				contacts.save();
				return "true";
			}
			case "sontEmailsDeComptes_V1.php": { // the pasted addresses that are accounts' (sent as one, space between)
				StringBuilder b = new StringBuilder("(");
				for (Map<String, String> a : sentItems(p.getOrDefault("emails", ""), accounts, "email", " ", false))
					b.append(b.length() > 1 ? " " : "").append(q(a.get("email")));
				return b.append(')').toString();
			}
		}
		Table convs = new Table("conversations"), presence = new Table("presence");
		switch (name) {
			case "nouvelleConversation_V1.php": { // the caller owns it; the chosen accounts (sent as one, comma between) write in it
				Map<String, String> me = account(accounts, p.get("userId"));
				List<Map<String, String>> chosen = sentItems(p.getOrDefault("les_user_id", ""), accounts, "id", ",", true);
				if (me == null || chosen == null) return "false";
				Set<String> members = new LinkedHashSet<>(List.of(me.get("id")));
				for (Map<String, String> a : chosen) members.add(a.get("id"));
				convs.add("id", newId(), "titre", p.getOrDefault("titre", ""), "owner", me.get("id"), "members", String.join(",", members),
					"invited", "", "mode", "", "modified_at", now(), "last_writer", "");
				convs.save();
				return "true";
			}
			case "modifierConversation_V1.php": { // ids taken out and added come plain, comma between
				Map<String, String> c = conv(convs, p.get("convId"));
				if (c == null) return "false";
				List<String> out = List.of(p.getOrDefault("user_id_en_moins", "").split(","));
				for (String list : new String[]{"members", "invited"}) {
					Set<String> ids = new LinkedHashSet<>(List.of(c.getOrDefault(list, "").split(",")));
					ids.removeAll(out);
					if (list.equals("members")) ids.addAll(List.of(p.getOrDefault("user_id_en_plus", "").split(",")));
					ids.remove("");
					c.put(list, String.join(",", ids));
				}
				if (!p.getOrDefault("titre", "").isEmpty()) c.put("titre", p.get("titre"));
				c.put("modified_at", now());
				convs.save();
				return "true";
			}
			case "listeDesConversations_V2.php": {
				Map<String, String> me = account(accounts, p.get("_username"));
				if (me == null) return "";
				String list = p.getOrDefault("statut", "1").equals("1") ? "members" : "invited";
				StringBuilder b = new StringBuilder("(");
				for (Map<String, String> c : convs.rows) {
					if (!List.of(c.getOrDefault(list, "").split(",")).contains(me.get("id"))) continue;
					Map<String, String> r = presence.find("conv", c.get("id"), "no", "", "user", me.get("id")), x = new LinkedHashMap<>(c);
					if (r != null && r.containsKey("last_reception")) x.put("last_reception", r.get("last_reception"));
					b.append(record(x, "id", "titre", "owner", "mode", "modified_at", "last_writer", "last_reception")).append(' ');
				}
				return b.toString().trim() + ")";
			}
			case "participantsConversation_V2.php": case "participantsLivedoc_V2.php": {
				Map<String, String> c = conv(convs, p.get("idConversation"));
				if (c == null) return "";
				String no = p.getOrDefault("livedocNo", "");
				StringBuilder b = new StringBuilder("(");
				for (String id : (c.getOrDefault("members", "") + "," + c.getOrDefault("invited", "")).split(",")) {
					if (id.isEmpty()) continue;
					Map<String, String> a = accounts.find("id", id), r = presence.find("conv", c.get("id"), "no", no, "user", id);
					Map<String, String> x = new LinkedHashMap<>(a != null ? a : Map.of("id", id));
					boolean on = r != null && System.currentTimeMillis() - Long.parseLong(r.getOrDefault("at", "0")) < PRESENCE_MS;
					x.put("connexion", on ? "1" : "0");
					x.put("main_levee_a", r == null ? "" : r.getOrDefault("main", ""));
					x.put("owner", id.equals(c.get("owner")) ? "1" : "0");
					x.put("redacteur", List.of(c.getOrDefault("members", "").split(",")).contains(id) ? "1" : "0");
					b.append(person(x, null)).append(' ');
				}
				return b.toString().trim() + ")";
			}
			case "direConnecteConversation_V2.php": case "direConnecteLivedoc_V2.php": case "updateLastReception_V1.php": {
				boolean reception = name.startsWith("update");
				Map<String, String> a = account(accounts, p.get("userId")), c = conv(convs, reception ? p.get("conId") : p.get("conversationId"));
				if (a == null || c == null) return "false";
				String no = p.getOrDefault("livedocNo", "");
				Map<String, String> r = presence.find("conv", c.get("id"), "no", no, "user", a.get("id"));
				if (r == null) r = presence.add("conv", c.get("id"), "no", no, "user", a.get("id"));
				if (reception) r.put("last_reception", p.getOrDefault("date", ""));
				else {
					r.put("at", String.valueOf(System.currentTimeMillis()));
					if (!p.getOrDefault("leverMain", "").isEmpty()) r.put("main", p.get("leverMain"));
				}
				presence.save();
				return "true";
			}
			case "setModeConversation_V1.php": case "setModeLivedoc_V1.php": {
				Map<String, String> c = conv(convs, p.get("idConversation"));
				if (c == null) return "false";
				if (name.startsWith("setModeConv")) { c.put("mode", p.getOrDefault("mode", "")); convs.save(); return "true"; }
				Table modes = new Table("modes");
				Map<String, String> m = modes.find("conv", c.get("id"), "no", p.getOrDefault("livedocNo", ""));
				if (m == null) m = modes.add("conv", c.get("id"), "no", p.getOrDefault("livedocNo", ""));
				m.put("mode", p.getOrDefault("mode", ""));
				modes.save();
				return "true";
			}
		}
		return null;
	}

	static Map<String, String> account(Table t, String sent) {
		if (sent == null) return null;
		Map<String, String> a = t.find("key", sent);
		return a != null ? a : t.find("id", sent) != null ? t.find("id", sent) : sentAs(t, "id", sent);
	}

	static Map<String, String> conv(Table t, String sent) {
		if (sent == null) return null;
		Map<String, String> c = t.find("key", sent);
		return c != null ? c : t.find("id", sent) != null ? t.find("id", sent) : sentAs(t, "id", sent);
	}

	/**
	 * The row whose field, sent through the program's forward scramble, is this sent value (rows
	 * without a key). The chat's calls scramble a name's hex letters (MathElement.encodeHexLetters,
	 * forward too); appendFile_V2 scrambles the name itself: both forms are tried.
	 */
	static Map<String, String> sentAs(Table t, String field, String sent) {
		if (sent.isEmpty()) return null;
		for (Map<String, String> r : t.rows) {
			String plain = r.getOrDefault(field, "");
			if (!plain.isEmpty() && (sent.equals(sentForm(plain)) || sent.equals(sentForm(hexLetters(plain))))) return r;
		}
		return null;
	}

	/**
	 * The rows whose field values make up, in order, a list the program sends scrambled as one
	 * (items joined by sep; with hex, the whole in hex letters first). Nothing is decoded: at each
	 * place, a row's value is sent through the program's forward scramble at that place (which
	 * changes each character by its place alone, after a head of fixed length) and compared with
	 * the sent characters there. An item that is no row's value is passed over up to the next
	 * separator when that is sent as is (no letter or digit, no hex); else the list is not known (null).
	 */
	static List<Map<String, String>> sentItems(String sent, Table t, String field, String sep, boolean hex) {
		List<Map<String, String>> found = new ArrayList<>();
		String s = hex ? hexLetters(sep) : sep;
		for (int at = sentForm("").length(), next = at; at < sent.length(); at = next) {
			Map<String, String> row = null;
			for (Map<String, String> r : t.rows) {
				String v = hex ? hexLetters(r.getOrDefault(field, "")) : r.getOrDefault(field, "");
				int end = at + v.length();
				if (!v.isEmpty() && sentAt(sent, at, v) && (end == sent.length() || sentAt(sent, end, s))) {
					row = r;
					next = Math.min(end + s.length(), sent.length());
					break;
				}
			}
			if (row != null) found.add(row);
			else if (hex) return null;
			else next = sent.indexOf(sep, at) < 0 ? sent.length() : sent.indexOf(sep, at) + sep.length();
		}
		return found;
	}

	/** Whether the sent form has, from this place, the forward scramble of plain put at that place. */
	static boolean sentAt(String sent, int at, String plain) {
		int head = sentForm("").length();
		return sent.startsWith(sentForm(" ".repeat(at - head) + plain).substring(at), at);
	}

	static String hexLetters(String plain) {
		try {
			return (String) Class.forName("app.format.MathElement").getMethod("encodeHexLetters", String.class).invoke(null, plain);
		} catch (ReflectiveOperationException | LinkageError e) {
			return plain;
		}
	}

	/** An account as the program's chat lists read it; contact rows add their status and date. */
	static String person(Map<String, String> a, Map<String, String> contact) {
		Map<String, String> x = new LinkedHashMap<>(a);
		x.putIfAbsent("username", a.get("id"));
		long seen = Long.parseLong(a.getOrDefault("last_seen", "0"));
		x.putIfAbsent("connexion", System.currentTimeMillis() - seen < PRESENCE_MS ? "1" : "0");
		if (contact != null) { x.put("statut", contact.get("statut")); x.put("modified_at", contact.getOrDefault("modified_at", "")); }
		return record(x, "id", "username", "nom", "prenom", "email", "photo_id", "masque", "connexion", "statut", "modified_at",
			"owner", "redacteur", "main_levee_a");
	}

	/** {[key 'value'] ...} in the program's term syntax, for the keys present. */
	static String record(Map<String, String> m, String... keys) {
		StringBuilder b = new StringBuilder("{");
		for (String k : keys) if (m.containsKey(k)) b.append(b.length() > 1 ? " " : "").append('[').append(k).append(' ').append(q(m.get(k))).append(']');
		return b.append('}').toString();
	}

	static String q(String s) { return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'"; }

	// ---------------------------------------------------------------- tables and files

	/** A file of records, one a line, fields "key=value" separated by tabs (\\ \t \n \r escaped). */
	static class Table {
		final Path file;
		final List<Map<String, String>> rows = new ArrayList<>();

		Table(String name) throws IOException {
			file = data.resolve(name + ".txt");
			if (!Files.exists(file)) return;
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
				if (line.isBlank()) continue;
				Map<String, String> r = new LinkedHashMap<>();
				for (String kv : line.split("\t")) {
					int i = kv.indexOf('=');
					if (i > 0) r.put(kv.substring(0, i), unescape(kv.substring(i + 1)));
				}
				rows.add(r);
			}
		}

		Map<String, String> find(String... kv) { List<Map<String, String>> l = all(kv); return l.isEmpty() ? null : l.get(0); }

		List<Map<String, String>> all(String... kv) {
			List<Map<String, String>> l = new ArrayList<>();
			next:
			for (Map<String, String> r : rows) {
				for (int i = 0; i < kv.length; i += 2) if (!kv[i + 1].equals(r.getOrDefault(kv[i], ""))) continue next;
				l.add(r);
			}
			return l;
		}

		Map<String, String> add(String... kv) {
			Map<String, String> r = new LinkedHashMap<>();
			for (int i = 0; i < kv.length; i += 2) r.put(kv[i], kv[i + 1]);
			rows.add(r);
			return r;
		}

		void save() throws IOException {
			StringBuilder b = new StringBuilder();
			for (Map<String, String> r : rows) {
				StringBuilder l = new StringBuilder();
				r.forEach((k, v) -> l.append(l.length() > 0 ? "\t" : "").append(k).append('=').append(escape(v)));
				b.append(l).append('\n');
			}
			write(file, b.toString().getBytes(StandardCharsets.UTF_8));
		}

		static String escape(String v) { return v.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r"); }

		static String unescape(String v) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < v.length(); i++) {
				char c = v.charAt(i);
				if (c != '\\' || i + 1 == v.length()) { b.append(c); continue; }
				char n = v.charAt(++i);
				b.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
			}
			return b.toString();
		}
	}

	static String read(Path f) throws IOException { return new String(Files.readAllBytes(f), StandardCharsets.UTF_8).replace("\uFEFF", ""); }

	static void write(Path f, byte[] b) throws IOException {
		Files.createDirectories(f.getParent());
		Files.write(f, b);
	}

	static void append(String log, String line) throws IOException {
		Path f = data.resolve(log);
		Files.write(f, (line + "\n").getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
	}

	/** A file name standing for a string as sent; long ones are shortened with their hash. */
	static String enc(String s) {
		String e = URLEncoder.encode(s, StandardCharsets.UTF_8).replace("*", "%2A");
		if (e.isEmpty() || e.startsWith(".")) e = "%" + e;
		return e.length() > 200 ? e.substring(0, 150) + "~" + hash(s.getBytes(StandardCharsets.UTF_8)) : e;
	}

	static String dec(String e) {
		if (e.contains("~")) return e;
		return URLDecoder.decode(e.startsWith("%") && (e.length() == 1 || e.charAt(1) == '.') ? e.substring(1) : e, StandardCharsets.UTF_8);
	}

	static String safe(String s) {
		String r = s.replaceAll("[^A-Za-z0-9._-]", "_");
		return r.startsWith(".") ? "_" + r : r;
	}

	static byte[] base64(String s) {
		try { return Base64.getMimeDecoder().decode(s.trim()); } catch (IllegalArgumentException e) { return null; }
	}

	static String hash(byte[] b) {
		try {
			StringBuilder h = new StringBuilder();
			for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) h.append(String.format("%02x", x));
			return h.substring(0, 16);
		} catch (Exception e) { throw new IllegalStateException(e); }
	}

	static String newId() {
		String a = "abcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 10; i++) b.append(a.charAt(random.nextInt(a.length())));
		return b.toString();
	}

	static int parseInt(String s) {
		try { return Integer.parseInt(s == null ? "" : s.trim()); } catch (NumberFormatException e) { return 0; }
	}

	/** The program's date format: "yyyy-MM-dd kk:mm:ss" (TimeUtil, DeadlineCheck), real clock. */
	static String now() { return new SimpleDateFormat("yyyy-MM-dd kk:mm:ss").format(new Date()); }

	/** now, or one second after last when now is not later (dates in the program's format). */
	static String after(String now, String last) {
		long l = parseDate(last);
		return parseDate(now) > l ? now : new SimpleDateFormat("yyyy-MM-dd kk:mm:ss").format(new Date(l + 1000));
	}

	static long parseDate(String s) {
		try { return new SimpleDateFormat("yyyy-MM-dd kk:mm:ss").parse(s.trim()).getTime(); } catch (Exception e) { return 0; }
	}
}
