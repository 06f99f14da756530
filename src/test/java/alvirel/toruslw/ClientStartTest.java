package alvirel.toruslw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts and exits of the client, each in a JVM of its own, since the client exits it. */
class ClientStartTest {

    // In the child JVM: "big" starts at size 10; "close" starts at 7, picks the 3x3 view and closes
    // the window; "check" starts at 7 and exits with 0 only if the 3x3 view came back without defaults
    public static void main(String[] args) throws Exception {
        String size = args[0].equals("big") ? "10" : "7";
        if (args[0].equals("check")) {
            Torus.main(new String[] {size});
            JFrame frame = Ui.client();
            System.exit(!Ui.dialogShowing() && Ui.button(frame, "3x3 View").isSelected() ? 0 : 3);
        }
        // On its own thread, so this one can dismiss the start dialog.
        new Thread(() -> Torus.main(new String[] {size})).start();
        String message = Ui.dismiss();
        if (args[0].equals("close")) {
            JFrame frame = Ui.client();
            Ui.onEdt(() -> {
                Ui.button(frame, "3x3 View").doClick();
                frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
                return null;
            });
        }
        // The message goes to the inherited output. If the client has not exited within 10 s, the
        // exit code is 4.
        System.out.println(message);
        Thread.sleep(10000);
        System.exit(4);
    }

    static int run(Path dir, String mode) throws Exception {
        // Same java and class path as this JVM, run in the temporary directory so the settings
        // file lands there.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ClientStartTest.class.getName(), mode)
                .directory(dir.toFile()).inheritIO().start();
        // A child still running after 60 s is killed, and waitFor then returns its exit code.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        return p.waitFor();
    }

    @Test
    void sizeAboveNineIsRefused(@TempDir Path dir) throws Exception {
        assertEquals(1, run(dir, "big"));
    }

    @Test
    void windowSettingsAreSavedOnExitAndRestored(@TempDir Path dir) throws Exception {
        assertEquals(0, run(dir, "close"));
        List<String> saved = Files.readAllLines(dir.resolve("TorusClientData.txt"));
        assertEquals("2.3.0", saved.get(0));
        // The first line is the version. The view mode is the tenth field of the second line.
        assertEquals("" + ViewMode.THREE_BY_THREE.getValue(), saved.get(1).split(" ")[9]);
        assertEquals(0, run(dir, "check"));
    }
}
