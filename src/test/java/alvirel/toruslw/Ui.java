package alvirel.toruslw;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Finds and answers the programs' windows and dialogs the way a user would. */
final class Ui {
    /**
     * Created on first use by robot(); the methods call robot() before they use this field
     * directly, so that order must stay.
     */
    private static Robot robot;

    private Ui() {
    }

    // Waits up to ten seconds for a showing component of the type in any window
    static <T extends Component> T await(Class<T> type, Predicate<T> test) throws Exception {
        // Each pass looks at every window again, since the wanted one may open between passes; 200
        // passes of 50 ms.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                T found = w.isShowing() ? find(w, type, test) : null;
                if (found != null) {
                    return found;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " showed");
    }

    /**
     * Depth-first with the root itself first; returns the first match in component order, or null
     * when none matches.
     */
    static <T extends Component> T find(Component root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof Container) {
            for (Component c : ((Container) root).getComponents()) {
                T found = find(c, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static AbstractButton button(Component root, String text) {
        // The text must match exactly; null when no button in the tree has it.
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    // Presses a button later on the event thread, so that a dialog it opens does not block the test
    static void press(AbstractButton b) {
        SwingUtilities.invokeLater(b::doClick);
    }

    static <T> T onEdt(Callable<T> task) throws Exception {
        // invokeAndWait throws when called on the event thread itself, so the task runs directly
        // there.
        if (SwingUtilities.isEventDispatchThread()) {
            return task.call();
        }
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception ex) {
                error.set(ex);
            }
        });
        // A checked exception of the task is rethrown on the calling thread; a null result comes
        // back as null.
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    // The message of the next dialog, which is closed with the option given (OK if none)
    static String answer(Object... option) throws Exception {
        // Only a pane not yet answered is taken, so one still closing from an earlier answer is
        // not answered twice.
        JOptionPane pane = await(JOptionPane.class, p -> p.getValue() == JOptionPane.UNINITIALIZED_VALUE);
        String message = String.valueOf(pane.getMessage());
        // answer as a user would, once the dialog is up: hidden at once, a modal dialog shown from
        // outside the event thread can miss it; and it clears its value when it has shown
        Thread.sleep(300);
        // Gives up after 50 tries of 100 ms, about five seconds, and returns the message even if
        // the pane still shows.
        for (int i = 0; i < 50 && pane.isShowing(); i++) {
            onEdt(() -> {
                if (pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
                    // Only the first option is used; any others are ignored.
                    pane.setValue(option.length > 0 ? option[0] : JOptionPane.OK_OPTION);
                }
                return null;
            });
            Thread.sleep(100);
        }
        return message;
    }

    static String dismiss() throws Exception {
        return answer();
    }

    // Picks the file in the open file chooser and approves it, or presses Cancel
    static void choose(File file, boolean approve) throws Exception {
        JFileChooser chooser = await(JFileChooser.class, c -> true);
        Thread.sleep(300);
        onEdt(() -> {
            chooser.setSelectedFile(file);
            if (approve) {
                chooser.approveSelection();
            } else {
                chooser.cancelSelection();
            }
            return null;
        });
        // Waits at most five seconds for the chooser to close, and does not fail if it stays open.
        for (int i = 0; i < 100 && chooser.isShowing(); i++) {
            Thread.sleep(50);
        }
        settle();
    }

    static boolean dialogShowing() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                return true;
            }
        }
        return false;
    }

    // A real mouse click (or several) at a point of the component
    static void click(Component c, int x, int y, int count) throws Exception {
        // x and y are offsets from the component's top-left corner on screen.
        Point p = onEdt(c::getLocationOnScreen);
        robot().mouseMove(p.x + x, p.y + y);
        settle();
        // The presses follow each other without settling, so two quick clicks can count as one
        // double click.
        for (int i = 0; i < count; i++) {
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        }
        settle();
    }

    static void drag(Component c, int x, int y, int dx, int dy) throws Exception {
        Point p = onEdt(c::getLocationOnScreen);
        robot().mouseMove(p.x + x, p.y + y);
        settle();
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        for (int i = 1; i <= 10; i++) {
            // Ten even steps, so the component sees a drag rather than a jump; integer division
            // still ends exactly on the target: dx 25 moves by 2, 5, 7, 10 ... 25.
            robot.mouseMove(p.x + x + dx * i / 10, p.y + y + dy * i / 10);
            robot.delay(20);
        }
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        settle();
    }

    static void key(int code) throws Exception {
        robot().keyPress(code);
        robot.keyRelease(code);
        settle();
    }

    static void settle() throws Exception {
        // The second wait handles the events posted by work that ran during the pause.
        robot().waitForIdle();
        Thread.sleep(150);
        robot.waitForIdle();
    }

    static Robot robot() throws Exception {
        if (robot == null) {
            robot = new Robot();
        }
        return robot;
    }

    static JFrame client() throws Exception {
        return await(JFrame.class, f -> f.getTitle().startsWith("Torus Lightweight Client"));
    }

    static Board board() throws Exception {
        return field("currentBoard");
    }

    // Clicks the crossing at (x, y) of the drawn board
    static void place(int x, int y) throws Exception {
        Torus.MyDrawPanel drawing = find(client(), Torus.MyDrawPanel.class, c -> true);
        settle();
        click(drawing, Torus.MyDrawPanel.gToRX(x, 0), Torus.MyDrawPanel.gToRY(y, 0), 1);
    }

    // Clicks the node at (gx, gy) of the drawn record
    static void node(int gx, int gy, int clicks) throws Exception {
        int panX = field("recordPanX");
        int panY = field("recordPanY");
        // Grid steps are 50 pixels, shifted by the pan and 30 pixels: gx 2 with recordPanX -40
        // clicks at x 90.
        click(find(client(), Torus.MyRecordDrawPanel.class, c -> true), gx * 50 + panX + 30, gy * 50 + panY + 30, clicks);
    }

    // Reads a private static field of the client, such as the shown board
    @SuppressWarnings("unchecked")
    static <T> T field(String name) throws Exception {
        // Only fields declared on Torus itself are found, and the field must be static, since it
        // is read with no instance; it is read on the event thread.
        Field f = Torus.class.getDeclaredField(name);
        f.setAccessible(true);
        return onEdt(() -> (T) f.get(null));
    }
}
