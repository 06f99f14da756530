/*
 * Drives the offline client at size 7 through its window. start() deletes the saved settings,
 * launches Torus.main on its own thread, dismisses the default-parameters dialog and looks up the
 * board, record panel and comment box once, keeping them in statics for every test. Each test
 * begins with newGame so the board and record left by another test are replaced. Moves are placed
 * by board coordinate, and the record is walked by node position. The state behind the window is
 * checked through Ui.board() and private fields read by name.
 */
package alvirel.toruslw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The offline client at size 7, driven through its window under a display. */
class ClientWindowTest {
    /**
     * Found once in start() and reused, since all tests share one client window.
     */
    private static JFrame frame;
    private static Torus.MyDrawPanel drawing;
    private static Torus.MyRecordDrawPanel record;
    private static Torus.MyTextArea comment;

    @BeforeAll
    static void start() throws Exception {
        Files.deleteIfExists(Path.of("TorusClientData.txt"));
        new Thread(() -> Torus.main(new String[] {"7"})).start();
        assertEquals("Using default UI parameters.", Ui.dismiss());
        frame = Ui.client();
        drawing = Ui.find(frame, Torus.MyDrawPanel.class, c -> true);
        record = Ui.find(frame, Torus.MyRecordDrawPanel.class, c -> true);
        comment = Ui.find(frame, Torus.MyTextArea.class, c -> true);
    }

    /**
     * Every new game is confirmed by a "New game started." dialog, which must be dismissed before
     * the next action.
     */
    static void newGame() throws Exception {
        Ui.press(Ui.button(frame, "New Game"));
        assertEquals("New game started.", Ui.dismiss());
    }

    /**
     * Clicks with doClick on the event thread; used here only for buttons whose click opens no
     * dialog.
     */
    static void press(String button) throws Exception {
        Ui.onEdt(() -> {
            Ui.button(frame, button).doClick();
            return null;
        });
        Ui.settle();
    }

    static String shownComment() throws Exception {
        return Ui.onEdt(comment::getText);
    }

    @Test
    void stonesArePlacedCapturedRefusedAndWin() throws Exception {
        // Black (0,0), white (1,1), black (2,2) takes white's stone on the diagonal; white's
        // return to (1,1) is refused as a capture state and the point stays empty.
        newGame();
        Ui.place(0, 0);
        Ui.place(1, 1);
        assertEquals(-1, Ui.board().getState(1, 1));
        Ui.place(2, 2);
        assertEquals(0, Ui.board().getState(1, 1));
        Ui.place(1, 1);
        assertEquals("Illegal move: playing into a capture-state.", Ui.dismiss());
        assertEquals(0, Ui.board().getState(1, 1));
        newGame();
        // The enclosure win shifted for size 7: black plays (3,2), (3,4), (2,3) and (4,3) around
        // white's (3,3), and white's other moves go to the corners.
        int[] moves = {3, 2, 3, 3, 3, 4, 0, 0, 2, 3, 6, 6, 4, 3};
        for (int i = 0; i < moves.length; i += 2) {
            Ui.place(moves[i], moves[i + 1]);
        }
        assertEquals("Black wins!", Ui.dismiss());
        assertEquals(1, Ui.board().getWin());
        // After a new game the tree is a bare root again, with an empty centre.
        newGame();
        assertNull(Ui.board().getParent());
        assertEquals(0, Ui.board().getState(3, 3));
    }

    @Test
    void viewScrollsAndCtrlLocksPlacing() throws Exception {
        newGame();
        // The 3x3 view draws the board three times each way; (2 * 7 + 1, 7 + 1) = (15, 8) wraps to
        // (15 mod 7, 8 mod 7) = (1, 1).
        press("3x3 View");
        Ui.place(2 * 7 + 1, 7 + 1);
        assertEquals(1, Ui.board().getState(1, 1));
        press("2x2 View");
        // Dragging 1.5 grid spacings to the right moves scrollX from 0 to 1, and the same drag
        // back returns it to 0.
        double spacing = Ui.field("lineSpacing");
        Ui.drag(drawing, 300, 300, (int) (spacing * 1.5), 0);
        assertEquals(1, (int) Ui.field("scrollX"));
        Ui.drag(drawing, 300, 300, (int) (-spacing * 1.5), 0);
        assertEquals(0, (int) Ui.field("scrollX"));
        Ui.key(KeyEvent.VK_ENTER);
        // Black holds (1,1), so this move is white's (-1).
        Ui.place(3, 3);
        assertEquals(-1, Ui.board().getState(3, 3));
        // After one Ctrl press a click at (4,4) places nothing; a second press lets black play
        // there.
        Ui.key(KeyEvent.VK_CONTROL);
        Ui.place(4, 4);
        assertEquals(0, Ui.board().getState(4, 4));
        Ui.key(KeyEvent.VK_CONTROL);
        Ui.place(4, 4);
        assertEquals(1, Ui.board().getState(4, 4));
        // Once the comment box is clicked, keys go to it: X types "x".
        Ui.click(comment, 20, 20, 1);
        Ui.key(KeyEvent.VK_X);
        assertEquals("x", shownComment());
        assertTrue(Ui.<Boolean>field("canClick"));
    }

    @Test
    void commentBoxFollowsTheRecordAndMarksAreKept() throws Exception {
        // The comment is typed on move 2 and saved into its C property when the record moves to
        // move 1 and back.
        newGame();
        Ui.place(0, 0);
        Ui.place(3, 3);
        Ui.click(comment, 20, 20, 1);
        for (char c : "nice move".toCharArray()) {
            Ui.key(KeyEvent.getExtendedKeyCodeForChar(c));
        }
        Ui.node(1, 0, 1);
        assertEquals("", shownComment());
        Ui.node(2, 0, 1);
        assertEquals("nice move", shownComment());
        assertEquals("nice move", Ui.board().getProp("C").get(1));
        // Text set straight into the box, including a colon, is kept verbatim when moving away and
        // back.
        Ui.onEdt(() -> {
            comment.setText("note: keep");
            return null;
        });
        Ui.node(1, 0, 1);
        Ui.node(2, 0, 1);
        assertEquals("note: keep", shownComment());
        // BB sets GB to 2; W sets GW to 1 and removes GB, so a node keeps one mark at a time;
        // clear removes GW.
        press("BB");
        assertEquals("2", Ui.board().getProp("GB").get(1));
        press("W");
        assertEquals("1", Ui.board().getProp("GW").get(1));
        assertFalse(Ui.board().hasProp("GB"));
        press("clear");
        assertFalse(Ui.board().hasProp("GW"));
        int panX = Ui.field("recordPanX");
        // A drag of 40 px shifts the record's pan by exactly 40.
        Ui.drag(record, 300, 150, 40, 0);
        assertEquals(panX + 40, (int) Ui.field("recordPanX"));
        Ui.click(record, 400, 150, 2);
        // The double click at x = 400 gives a pan of 400 - 25 - (5 + 2 * 50) = 270, where 2
        // matches the current move's depth.
        assertEquals(400 - 25 - (5 + 2 * 50), (int) Ui.field("recordPanX"));
    }

    @Test
    void savedGameLoadsBackAndABadFileKeepsTheGame(@TempDir Path dir) throws Exception {
        // Going back to move 1 and playing white at (5,5) adds a second branch beside (3,3).
        newGame();
        Ui.place(0, 0);
        Ui.place(3, 3);
        Ui.node(1, 0, 1);
        Ui.place(5, 5);
        Ui.onEdt(() -> {
            comment.setText("branch note");
            return null;
        });
        Ui.press(Ui.button(frame, "Save Game"));
        Ui.choose(new File(dir.toFile(), "mygame"), true);
        String saved = Files.readString(dir.resolve("mygame.sgf"));
        assertTrue(saved.contains("GN[mygame]"), saved);
        // The game name comes from the file name; W[ff] is (5,5), and its comment is followed by
        // CM[], which marks it as the current move.
        assertTrue(saved.contains("W[ff]") && saved.contains("C[branch note]CM[]"), saved);
        newGame();
        Ui.press(Ui.button(frame, "Load Game"));
        // Cancelling the load keeps the new empty game, whose root has no parent.
        Ui.choose(dir.resolve("mygame.sgf").toFile(), false);
        assertNull(Ui.board().getParent());
        // A cancelled save leaves the file as it was.
        Ui.press(Ui.button(frame, "Save Game"));
        Ui.choose(dir.resolve("mygame.sgf").toFile(), false);
        assertEquals(saved, Files.readString(dir.resolve("mygame.sgf")));
        Ui.press(Ui.button(frame, "Load Game"));
        // The loaded record comes back at the marked branch move: white at (5,5), two children
        // under move 1 and the branch comment shown.
        Ui.choose(dir.resolve("mygame.sgf").toFile(), true);
        Ui.settle();
        assertEquals(-1, Ui.board().getState(5, 5));
        assertEquals(2, Ui.board().getParent().getChildrenNum());
        assertEquals("branch note", shownComment());
        Board before = Ui.board();
        // A node holding only a comment fails to parse; both dialogs are dismissed and the game
        // shown stays the same object.
        Files.writeString(dir.resolve("bad.sgf"), "(;SZ[7];C[x])\n");
        Ui.press(Ui.button(frame, "Load Game"));
        Ui.choose(dir.resolve("bad.sgf").toFile(), true);
        assertEquals("Parsing error while loading. Aborting...", Ui.dismiss());
        Ui.dismiss();
        assertSame(before, Ui.board());
        // Black is to move after white's (5,5), so (6,6) becomes black.
        Ui.place(6, 6);
        assertEquals(1, Ui.board().getState(6, 6));
    }
}
