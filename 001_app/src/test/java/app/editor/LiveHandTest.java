/*
 * Tests who holds the editing hand on a live page, using a local HTTP server that answers the way
 * the real server does. The server records the last URL-decoded request body for each endpoint
 * name and replies with a preset text, or with no body. The window's refresh timer is stopped, so
 * the test runs LiveCheckThread and ServerPollThread itself, one at a time and in a known order.
 * The HTTP proxy port points at the local server for the whole test. The finally block closes the
 * page and restores the pseudo, user name, proxy port and timer.
 */
package app.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import app.frame.Drive;
import app.frame.MainWindow;
import app.frame.ProgramStart;
import app.format.TimeUtil;
import app2.AppState;
import app2.Messages;

/** The page hand against replies in the format the server gives: held, unanswered, lost. */
class LiveHandTest {

    /**
     * Reply text for each endpoint name; a name with no entry gets an empty body.
     */
    final Map<String, String> replies = new ConcurrentHashMap<>();
    final Map<String, String> sent = new ConcurrentHashMap<>(); // endpoint -> last request body

    @Test
    void theHandIsKeptWhileTheServerSaysSoAndLostWithTheNameOfWhoTookIt() throws Exception {
        MainWindow w = Drive.window();
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", x -> {
            // The endpoint name is the path's last segment, so "/a/take_control_V1.php" is stored
            // as "take_control_V1.php".
            String path = x.getRequestURI().getPath(), name = path.substring(path.lastIndexOf('/') + 1);
            // The body is URL-decoded so assertions can look for plain text such as "userId=".
            sent.put(name, URLDecoder.decode(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
            byte[] body = replies.getOrDefault(name, "").getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no response body; an empty reply is sent
            // that way.
            x.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        fake.start();
        // refreshTimer is private, so reflection reads it from the window.
        Field f = MainWindow.class.getDeclaredField("refreshTimer");
        f.setAccessible(true);
        Timer timer = (Timer) f.get(w);
        timer.stop(); // the workers are run here, one at a time
        // Requests sent through the HTTP proxy setting now reach this server, whatever path they
        // ask for.
        System.setProperty("http.proxyPort", "" + fake.getAddress().getPort());
        // Saved here because creating the page may prompt for and set a new pseudo.
        String pseudo = AppState.pseudo, userName = AppState.userName;
        try {
            // Replies for the server calls made while the live page is created: a pseudo, the page
            // path, a session number, the new session and the first write.
            replies.put("creer_pseudo_V1.php", "true:p7");
            replies.put("creer_fichier_live.php", "live/f1.eplw");
            replies.put("get_session_number_V1.php", "4");
            replies.put("new_live_V1.php", "true");
            replies.put("writeFileLive_V1.php", "true 2026-02-03 10:20:30");
            Drive.command("nouveau", "onglet");
            // Without a pseudo, the first prompt asks for a name and the second for the title.
            List<String> answers = AppState.hasPseudo() ? List.of("Essai") : List.of("Zoe", "Essai");
            Drive.answering(JOptionPane.OK_OPTION, null, () -> Drive.prompting(answers,
                    () -> Drive.command("webwriteas", "live_sans_con-live")));
            EditorCell doc = Drive.doc();
            // The prefix, the suffix "/f1.eplw" and the spacing 4 come from the file path and
            // session number replies above.
            assertEquals(2, doc.depth);
            assertTrue(doc.locked);
            assertEquals("../live/live", doc.prefix);
            assertEquals("/f1.eplw", doc.suffix);
            assertEquals(4, doc.spacing);
            assertEquals(TimeUtil.parseDate("2026-02-03 10:20:30"), doc.startDate, "the date the server wrote the page");
            EditorCell[] documents = ProgramStart.activePane(w).documents;

            // held: the check keeps it, and a change goes to the server
            replies.put("have_control_V2.php", "true");
            // run() is called directly, so the check finishes on this thread before the next
            // assertion.
            new LiveCheckThread(doc, documents).run();
            assertTrue(doc.locked);
            assertEquals("", doc.hint);
            replies.put("take_control_V1.php", "true");
            // Typed changes are sent by the next poll, and the request must carry both the text
            // and the display name.
            Drive.type("ab");
            new ServerPollThread(doc).run();
            assertTrue(sent.get("writeFileLive_V1.php").contains("ab"), sent.get("writeFileLive_V1.php"));
            assertTrue(sent.get("writeFileLive_V1.php").contains("userId=" + AppState.getDisplayName()));
            assertEquals("", doc.hint);

            // no answer: an error is shown, the hand stays
            replies.put("have_control_V2.php", "");
            // An empty reply to the control check sets the "erreur" hint but keeps the hand.
            new LiveCheckThread(doc, documents).run();
            assertTrue(doc.locked);
            assertEquals("erreur", doc.hint);

            // lost to Bob while changes were waiting: said, with his name, and the page is read only
            replies.put("take_control_V1.php", "false|pseudo=Bob|");
            Drive.type("c");
            List<String> seen = Drive.answering(JOptionPane.OK_OPTION, null, () -> new ServerPollThread(doc).run());
            assertEquals(List.of(Messages.translate("plus_main_perte_modif") + "\n"
                    + Messages.translateWithArg("x_a_la__main", "Bob")), seen);
            assertEquals(1, doc.depth);
            assertTrue(!doc.locked);
            assertNull(doc.startDate);

            // asking for it back while Bob holds it: refused, with his name
            seen = Drive.answering(JOptionPane.OK_OPTION, null, () -> Drive.command("traite_live", "prendre_main_live"));
            assertEquals(List.of(Messages.translate("pas_prendre_main") + "\n"
                    + Messages.translateWithArg("x_a_la__main", "Bob")), seen);
            assertTrue(!doc.locked);
        } finally {
            // No answers the save question, so closing discards the test's changes.
            Drive.answering(JOptionPane.NO_OPTION, null, () -> Drive.command("fermer", ""));
            AppState.pseudo = pseudo; // the stand-in's pseudo for the tests after this one
            AppState.userName = userName;
            System.setProperty("http.proxyPort", "" + ProgramStart.serverPort);
            timer.start();
            fake.stop(0);
        }
    }
}
