/*
 * Types text into a new document, posts it with the forum menu command and reads the one file the
 * server then holds in its forum folder, checking that it went as a reply and that its body
 * carries the typed text.
 */
package gui.forum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import app.frame.Drive;
import app.frame.ProgramStart;

class ForumPostTest {

    @Test
    void theForumMenuPostsTheDocumentToTheForumServer() throws Exception {
        Drive.window();
        Drive.menu("nouveau", null);
        Drive.type("Forum question y");
        Path dir = ProgramStart.serverData.resolve("forum");

        Drive.menu("affichePanneauForum", "");

        List<Path> posts;
        try (Stream<Path> s = Files.list(dir)) {
            posts = s.collect(Collectors.toList());
        }
        // The folder must hold exactly one post, the one just sent.
        assertEquals(1, posts.size());
        String post = Files.readString(posts.get(0));
        // Without a subject the desktop post is a reply, sent directly (no applet page).
        assertTrue(post.contains("== mode ==\nreply\n"), post);
        assertTrue(post.substring(post.indexOf("== corps ==")).contains("Forum question y"), post);
    }
}
