package app.frame;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import app.editor.CommandProcessor;
import app.editor.EditorCell;
import app.format.MathElement;
import app2.AppState;
import gui.DocumentPanel;
import gui.action.CommandMenuItem;

/**
 * Drives the program that ProgramStart started, as its users do: menu items, keys, and the
 * commands that the menus, keys and toolbars hand to CommandProcessor.
 */
public final class Drive {

    private Drive() {
    }

    public static MainWindow window() throws Exception {
        return ProgramStart.window();
    }

    /** The page that has the focus, and its document. */
    public static DocumentPanel page() throws Exception {
        return ProgramStart.activePane(window());
    }

    public static EditorCell doc() throws Exception {
        return page().currentDocument;
    }

    /** The document's text as the program writes it into a file. */
    public static String text() throws Exception {
        return MathElement.toText(doc().currentValue, 'F', true);
    }

    public static JMenuBar menuBar() throws Exception {
        window();
        return ((JFrame) SwingUtilities.getWindowAncestor(AppState.mainWindow)).getJMenuBar();
    }

    /** Clicks the menu item that hands this command (and argument, when not null) on. */
    public static void menu(String action, String argument) throws Exception {
        JMenuItem item = findItem(menuBar(), action, argument);
        if (item == null)
            throw new AssertionError("no menu item for " + action + " " + argument);
        onEdt(item::doClick);
    }

    /** Clicks the menu item that hands this command, argument and parameter (the "A"/"C" flag letter) on. */
    public static void menu(String action, String argument, String parameter) throws Exception {
        JMenuItem item = findItem(menuBar(), action, argument, parameter);
        if (item == null)
            throw new AssertionError("no menu item for " + action + " " + argument + " " + parameter);
        onEdt(item::doClick);
    }

    public static JMenuItem findItem(Component c, String action, String argument, String parameter) throws Exception {
        if (c instanceof CommandMenuItem && action.equals(field(c, "action")) && argument.equals(field(c, "argument"))
                && parameter.equals(field(c, "parameter")))
            return (JMenuItem) c;
        Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
                : c instanceof java.awt.Container ? ((java.awt.Container) c).getComponents() : new Component[0];
        for (Component child : children) {
            JMenuItem found = findItem(child, action, argument, parameter);
            if (found != null)
                return found;
        }
        return null;
    }

    public static JMenuItem findItem(Component c, String action, String argument) throws Exception {
        if (c instanceof CommandMenuItem && action.equals(field(c, "action"))
                && (argument == null || argument.equals(field(c, "argument"))))
            return (JMenuItem) c;
        Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
                : c instanceof java.awt.Container ? ((java.awt.Container) c).getComponents() : new Component[0];
        for (Component child : children) {
            JMenuItem found = findItem(child, action, argument);
            if (found != null)
                return found;
        }
        return null;
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        Field f = CommandMenuItem.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Runs a command as a menu item, key or toolbar does: process, then the page shows it. */
    public static boolean command(String action, String argument) throws Exception {
        DocumentPanel page = page();
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        onEdt(() -> {
            CommandProcessor p = new CommandProcessor(page.currentDocument, action, argument, "", 0, 0);
            if (p.process()) {
                page.processAction(p);
                done.set(true);
            }
        });
        return done.get();
    }

    /** Types text on the page, one key at a time. */
    public static void type(String text) throws Exception {
        DocumentPanel page = page();
        for (char c : text.toCharArray())
            onEdt(() -> page.keyTyped(new KeyEvent(page, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
                    KeyEvent.VK_UNDEFINED, c)));
    }

    /** Presses a key (with modifiers such as KeyEvent.CTRL_DOWN_MASK) on the page. */
    public static void press(int keyCode, int modifiers) throws Exception {
        DocumentPanel page = page();
        onEdt(() -> {
            page.keyPressed(new KeyEvent(page, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, keyCode,
                    KeyEvent.CHAR_UNDEFINED));
            page.keyReleased(new KeyEvent(page, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), modifiers, keyCode,
                    KeyEvent.CHAR_UNDEFINED));
        });
    }

    public static void onEdt(Runnable r) throws Exception {
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            SwingUtilities.invokeAndWait(r);
    }

    /** Work that may open modal dialogs (run off the EDT while {@link #answering} watches). */
    public interface Work {
        void run() throws Exception;
    }

    /**
     * Runs work that may open modal dialogs, from this (non-EDT) thread, while another thread
     * answers them: every message or question (JOptionPane) gets the reply (e.g.
     * JOptionPane.YES_OPTION) and its message is recorded; every file chooser gets the file and
     * is approved, or cancelled when the file is null. Returns the messages seen, in order.
     */
    public static java.util.List<String> answering(Object reply, java.io.File file, Work work) throws Exception {
        java.util.List<String> seen = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        java.util.Set<Object> done = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        java.util.Set<Object> shown = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        watching(w -> {
            java.awt.Container c = w.getContentPane();
            javax.swing.JOptionPane pane = find(c, javax.swing.JOptionPane.class);
            javax.swing.JFileChooser chooser = find(c, javax.swing.JFileChooser.class);
            // a message is answered when seen again: once shown, its dialog empties its value (a
            // dialog shown off the event thread can be seen before that, and would read as closed)
            if (pane != null && !shown.add(pane) && done.add(pane)) {
                seen.add(String.valueOf(pane.getMessage()));
                pane.setValue(reply);
            } else if (chooser != null && done.add(w)) {
                if (file == null) {
                    chooser.cancelSelection();
                } else {
                    chooser.setSelectedFile(file);
                    chooser.approveSelection();
                }
            }
        }, work);
        return seen;
    }

    /**
     * Runs work that may ask for text (the program's prompt dialog, PromptPanel), while another
     * thread fills each prompt in turn with the next of texts and presses OK; a prompt past the
     * last text is cancelled. Wrap in {@link #answering} when messages come too.
     */
    public static void prompting(java.util.List<String> texts, Work work) throws Exception {
        java.util.Deque<String> left = new java.util.concurrent.ConcurrentLinkedDeque<>(texts);
        java.util.Set<Object> done = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        watching(w -> {
            gui.dialog.PromptPanel prompt = find(w.getContentPane(), gui.dialog.PromptPanel.class);
            if (prompt == null || !done.add(w))
                return;
            String text = left.poll();
            if (text == null) {
                prompt.getCancelButton().doClick();
            } else {
                prompt.setText(text);
                prompt.getOkButton().doClick();
            }
        }, work);
    }

    /** Runs work while another thread hands each showing dialog, every 100 ms, to answer (on the EDT). */
    private static void watching(Consumer<javax.swing.JDialog> answer, Work work) throws Exception {
        java.util.concurrent.atomic.AtomicBoolean stop = new java.util.concurrent.atomic.AtomicBoolean();
        Thread watcher = new Thread(() -> {
            while (!stop.get()) {
                try {
                    Thread.sleep(100);
                    SwingUtilities.invokeAndWait(() -> {
                        for (java.awt.Window w : java.awt.Window.getWindows())
                            if (w instanceof javax.swing.JDialog && w.isShowing())
                                answer.accept((javax.swing.JDialog) w);
                    });
                } catch (Exception e) {
                    return;
                }
            }
        });
        watcher.setDaemon(true);
        watcher.start();
        try {
            work.run();
        } finally {
            stop.set(true);
            watcher.join(2000);
        }
    }

    /**
     * Closes documents (File › Close, unsaved changes dropped) until an empty untitled one is left,
     * as at the start; for tests that open documents in the program the run shares.
     */
    public static void closeDocuments() throws Exception {
        for (int i = 0; i < 20 && EditorCell.activeContainer.count() > 1; i++)
            answering(javax.swing.JOptionPane.NO_OPTION, null, () -> menu("fermer", ""));
        if (!(doc().kind.equals("document") && doc().text.isEmpty()
                && MathElement.toPlainString(doc().currentValue).trim().isEmpty()))
            answering(javax.swing.JOptionPane.NO_OPTION, null, () -> command("nouveau", ""));
    }

    /** Writes an .eplw document of these paragraphs (their markup) and opens it through the File menu. */
    public static void openDocument(String... paragraphs) throws Exception {
        StringBuilder doc = new StringBuilder("<?epsilon encrypt=1 ?>\r\n<Eps8Doc-1 version=1 mode=write> <Eps8Sec-1>");
        for (String p : paragraphs)
            doc.append(" <Eps8Par-1> ").append(p).append(" </Eps8Par-1>\r\n");
        java.nio.file.Path file = java.nio.file.Files.createTempFile("doc", ".eplw");
        java.nio.file.Files.writeString(file, doc.append("</Eps8Sec-1>\r\n</Eps8Doc-1>\r\n"));
        answering(javax.swing.JOptionPane.YES_OPTION, file.toFile(), () -> menu("readfile", ""));
    }

    /** The showing component of this kind in any window of the program (e.g. a panel or dialog), or null. */
    public static <T> T findShowing(Class<T> kind) {
        for (java.awt.Window w : java.awt.Window.getWindows()) {
            T found = w.isShowing() ? findVisible(w, kind) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    private static <T> T findVisible(Component c, Class<T> kind) {
        if (!c.isVisible())
            return null;
        if (kind.isInstance(c))
            return kind.cast(c);
        if (c instanceof java.awt.Container)
            for (Component child : ((java.awt.Container) c).getComponents()) {
                T found = findVisible(child, kind);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The button of this text in the component, or null. */
    public static javax.swing.AbstractButton button(Component c, String text) {
        if (c instanceof javax.swing.AbstractButton && text.equals(((javax.swing.AbstractButton) c).getText()))
            return (javax.swing.AbstractButton) c;
        if (c instanceof java.awt.Container)
            for (Component child : ((java.awt.Container) c).getComponents()) {
                javax.swing.AbstractButton found = button(child, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static <T> T find(java.awt.Container c, Class<T> kind) {
        if (kind.isInstance(c))
            return kind.cast(c);
        for (Component child : c.getComponents())
            if (child instanceof java.awt.Container) {
                T found = find((java.awt.Container) child, kind);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Waits on another thread (a modal dialog on the EDT blocks onEdt) for a showing window that is,
     * or holds, a component of this type; then runs act on it on the EDT, once. The reference holds
     * the component found (null while none has shown; gives up after 20 s).
     */
    public static <T extends Component> AtomicReference<T> whenShown(Class<T> type, Consumer<T> act) {
        AtomicReference<T> found = new AtomicReference<>();
        Thread t = new Thread(() -> {
            long end = System.currentTimeMillis() + 20000;
            while (found.get() == null && System.currentTimeMillis() < end) {
                for (java.awt.Window w : java.awt.Window.getWindows()) {
                    T c = w.isShowing() ? findIn(w, type) : null;
                    if (c != null) {
                        found.set(c);
                        SwingUtilities.invokeLater(() -> act.accept(c));
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return found;
    }

    /** The first component of this type in c (c itself included), or null. */
    public static <T extends Component> T findIn(Component c, Class<T> type) {
        if (type.isInstance(c))
            return type.cast(c);
        if (c instanceof java.awt.Container)
            for (Component child : ((java.awt.Container) c).getComponents()) {
                T found = findIn(child, type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Clicks the radio menu item (CommandRadioMenuItem, e.g. Zoom) that hands this command and argument on. */
    public static void radio(String action, String argument) throws Exception {
        JMenuItem item = findRadio(menuBar(), action, argument);
        if (item == null)
            throw new AssertionError("no radio menu item for " + action + " " + argument);
        onEdt(item::doClick);
    }

    private static JMenuItem findRadio(Component c, String action, String argument) throws Exception {
        if (c instanceof gui.action.CommandRadioMenuItem) {
            Field a = gui.action.CommandRadioMenuItem.class.getDeclaredField("action");
            Field g = gui.action.CommandRadioMenuItem.class.getDeclaredField("argument");
            a.setAccessible(true);
            g.setAccessible(true);
            if (action.equals(a.get(c)) && argument.equals(g.get(c)))
                return (JMenuItem) c;
        }
        Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
                : c instanceof java.awt.Container ? ((java.awt.Container) c).getComponents() : new Component[0];
        for (Component child : children) {
            JMenuItem found = findRadio(child, action, argument);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Presses and releases a key in a component (e.g. Enter in a dialog's text field) as the
     * keyboard does: pressed, typed (when keyChar is not CHAR_UNDEFINED), released, each through
     * the component's listeners and key bindings. Call on the EDT.
     */
    public static void key(Component c, int keyCode, char keyChar) {
        long t = System.currentTimeMillis();
        c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, t, 0, keyCode, keyChar));
        if (keyChar != KeyEvent.CHAR_UNDEFINED)
            c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, t, 0, KeyEvent.VK_UNDEFINED, keyChar));
        c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, t, 0, keyCode, keyChar));
    }
}
