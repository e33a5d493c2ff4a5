/*
 * Checks two things the running program does in the background. At start it reports its use to the
 * server: the server's connection log gains a line with the version and the mode. Once signed in,
 * an alert file written into the server data makes the program sign out and take the alert's text
 * as its title. The alert file is deleted in a finally block, so it cannot sign out the tests that
 * run after this one.
 */
package app.editor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import app.frame.Drive;
import app.frame.ProgramStart;
import app2.AppState;

class BackgroundTest {

    /**
     * Polls at most 100 times with 200 ms sleeps, so for about 20 s. It returns quietly when time
     * runs out, and the assertion that follows then fails, showing what it read.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
            Thread.sleep(200);
    }

    @Test
    void usageIsReportedAndAServerAlertDisconnects() throws Exception {
        Drive.window();
        Path log = ProgramStart.serverData.resolve("connexions.log");
        // the stand-in creates the log, then writes its line
        waitFor(() -> {
            // The log may not exist yet while polling. Reading it then throws, and that counts as
            // not done.
            try {
                return Files.readString(log).contains("version=2.3\tmode=");
            } catch (java.io.IOException e) {
                return false;
            }
        });
        assertTrue(Files.readString(log).contains("version=2.3\tmode="), Files.readString(log));

        // Signs in only when needed: the program is shared by the tests of the run, and an earlier
        // test may already have signed in.
        if (!AppState.isConnected())
            WorkspaceExplorerTest.connect("Alice", "secret");
        assertTrue(AppState.isConnected());
        Path alert = ProgramStart.serverData.resolve("alerts/all.txt");
        Files.createDirectories(alert.getParent());
        Files.writeString(alert, "deconnexion|maintenance");
        try {
            // the timer's connection check (every 5 s) sees the alert and signs out
            Drive.answering(JOptionPane.YES_OPTION, null, () -> waitFor(() -> !AppState.isConnected()));
            assertFalse(AppState.isConnected());
            assertTrue(AppState.currentTitle.equals("maintenance"), AppState.currentTitle);
        } finally {
            Files.delete(alert);
        }
    }
}
