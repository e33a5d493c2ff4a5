package app.frame;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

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
}
