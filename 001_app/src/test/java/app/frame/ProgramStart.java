package app.frame;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import app.editor.EditorCell;
import app.editor.MouseEditor;
import app.remote.ServerApi;
import app2.AppState;
import application.EdixApplication;
import rules.FileStore;

/**
 * Starts the program as its users start it, through EdixApplication.main, in a temporary home and
 * with the proxy setting pointed at the stand-in server in stubs/. The version-expiry check stays
 * in force: the program shows its window, says the version is past its date and asks to quit.
 * Test code alone closes that message and traps that exit, then does what MainWindow's
 * constructor does after the check, and hands back the window and host that MainWindow built.
 */
public final class ProgramStart {

    /** What the expiry check said, and that it asked to quit. */
    public static volatile String expiryMessage;
    public static boolean exitAsked;
    /** The document the start showed, as plain text, before any test changed it. */
    public static String startDocument;

    public static Path home;
    public static Path serverData;
    public static int serverPort;

    private static MainWindow window;
    private static Process server;

    private ProgramStart() {
    }

    /** The program started once for every test of the run. */
    public static synchronized MainWindow window() throws Exception {
        if (window != null)
            return window;
        home = Files.createTempDirectory("edix-home");
        System.setProperty("user.home", home.toString());
        startServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + serverPort);
        trapExit();
        Thread main = Thread.currentThread();
        Thread closer = new Thread(() -> closeExpiryMessage(main));
        closer.setDaemon(true);
        closer.start();
        try {
            EdixApplication.main(new String[0]);
        } catch (ExitTrapped trapped) {
            exitAsked = true;
        }
        MainWindow built = (MainWindow) EditorCell.activeContainer;
        SwingUtilities.invokeAndWait(() -> afterTheCheck(built));
        startDocument = app.format.MathElement.toPlainString(activePane(built).currentDocument.currentValue);
        window = built;
        return window;
    }

    /** The end of MainWindow's constructor, which the expiry check's exit cut off. */
    private static void afterTheCheck(MainWindow w) {
        try {
            if (!FileStore.isFile2(AppState.nameLabel + AppState.separator + "nepascompterconnexion"))
                ServerApi.startBackgroundSync();
            w.setActive(activePane(w).currentDocument.locked);
            w.paste();
            w.shiftRight();
            MouseEditor.active = true;
            Field timer = MainWindow.class.getDeclaredField("refreshTimer");
            timer.setAccessible(true);
            ((Timer) timer.get(w)).start();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static gui.DocumentPanel activePane(MainWindow w) {
        try {
            Field pane = MainWindow.class.getDeclaredField("activePane");
            pane.setAccessible(true);
            return (gui.DocumentPanel) pane.get(w);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Closes the message the expiry check shows, and only that one, until the check has returned:
     * the dialog, once shown, resets the pane's value, which can undo an answer given too early,
     * so the dialog is hidden as well, once its modal wait has begun.
     */
    private static void closeExpiryMessage(Thread main) {
        while (expiryMessage == null || inDeadlineCheck(main)) {
            try {
                Thread.sleep(100);
                if (!waitingInDeadlineCheck(main))
                    continue;
                // on the event thread, which builds the dialog; a failure is tried again, not fatal
                SwingUtilities.invokeAndWait(() -> {
                    for (Window w : Window.getWindows()) {
                        if (!(w instanceof JDialog) || !w.isShowing())
                            continue;
                        JOptionPane pane = find(((JDialog) w).getContentPane());
                        if (pane == null)
                            continue;
                        expiryMessage = String.valueOf(pane.getMessage());
                        pane.setValue(JOptionPane.OK_OPTION);
                        w.setVisible(false);
                    }
                });
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                // the next round looks again
            }
        }
    }

    /**
     * The check's message is modal and its wait has begun: hidden any earlier, the dialog would
     * leave that wait with nothing to end it.
     */
    private static boolean waitingInDeadlineCheck(Thread main) {
        return inDeadlineCheck(main) && java.util.Arrays.stream(main.getStackTrace())
                .anyMatch(e -> e.getClassName().equals("java.awt.WaitDispatchSupport"));
    }

    private static boolean inDeadlineCheck(Thread main) {
        for (StackTraceElement e : main.getStackTrace())
            if (e.getClassName().equals("app.editor.DeadlineCheck") && e.getMethodName().equals("checkDeadline"))
                return true;
        return false;
    }

    private static JOptionPane find(java.awt.Container c) {
        if (c instanceof JOptionPane)
            return (JOptionPane) c;
        for (java.awt.Component child : c.getComponents())
            if (child instanceof java.awt.Container) {
                JOptionPane found = find((java.awt.Container) child);
                if (found != null)
                    return found;
            }
        return null;
    }

    static final class ExitTrapped extends SecurityException {
        ExitTrapped(int status) {
            super("exit " + status);
        }
    }

    /** The program's own exits are trapped; the test runner's are let through. */
    @SuppressWarnings("removal")
    private static void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                for (StackTraceElement e : Thread.currentThread().getStackTrace())
                    if (e.getClassName().matches("(app|app2|application|gui|rules|render)\\..*")
                            && !e.getClassName().startsWith(ProgramStart.class.getName()))
                        throw new ExitTrapped(status);
            }
        });
    }

    /** The stand-in server, started as the README says, on a free port of this machine. */
    private static void startServer() throws Exception {
        // A second program of the same test (another JVM) shares the first one's server:
        // -Dstandin.port=<port> -Dstandin.data=<folder>.
        if (System.getProperty("standin.port") != null) {
            serverPort = Integer.parseInt(System.getProperty("standin.port"));
            serverData = java.nio.file.Paths.get(System.getProperty("standin.data"));
            return;
        }
        try (ServerSocket s = new ServerSocket(0)) {
            serverPort = s.getLocalPort();
        }
        serverData = Files.createTempDirectory("edix-server");
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp"); // the program's classes, for the scramble the server compares sent names with
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("stubs/StandInServer.java");
        cmd.add("" + serverPort);
        cmd.add(serverData.toString());
        server = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(serverData.resolve("server.log").toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            try (java.net.Socket probe = new java.net.Socket("127.0.0.1", serverPort)) {
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(200);
            }
        }
        throw new IllegalStateException("the stand-in server did not start");
    }
}
