/*
 * Checks SGF round trips through Board.saveString and TorusUtils.loadSgf: a tree with a branch and
 * a comment, the single CM mark for the current move, records with loose spacing, and a move that
 * breaks the rules. Torus.size is static, so it is set to 9 before each test to match the 9x9
 * records.
 */
package alvirel.toruslw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Dimension;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RecordTest {

    @BeforeEach
    void boardSize() {
        Torus.size = 9;
    }

    @Test
    void savedTreeLoadsBackWithItsBranchCommentAndCurrentMove() {
        // Black (0,0), then a main line of white (4,4) and black (6,6), and a variation of white
        // (5,5) whose comment holds brackets, a semicolon, parentheses and a backslash.
        Board root = new Board(9);
        Board first = root.addPiece(true, 0, 0, false);
        Board main = first.addPiece(false, 4, 4, false).addPiece(true, 6, 6, false);
        Board variation = first.addPiece(false, 5, 5, false);
        variation.setProp("C", "ann: a [note]; (see) \\ here");

        // Saving with the variation's ID marks it as current, so loading returns that node rather
        // than the root.
        Board loaded = TorusUtils.loadSgf(root.saveString(variation.getID()));

        assertEquals(variation, loaded);
        assertEquals("ann: a [note]; (see) \\ here", loaded.getProp("C").get(1));
        Board loadedFirst = loaded.getParent();
        assertEquals(first, loadedFirst);
        assertEquals(2, loadedFirst.getChildrenNum());
        assertEquals(main, loadedFirst.getChild(0).getChild(0));
        // The variation is at depth 2 on branch 1, and traversing from move 1 to those coordinates
        // reaches the same object.
        assertEquals(new Dimension(2, 1), TorusUtils.getGCoords(loaded));
        assertSame(loaded, TorusUtils.traverseToGCoords(loadedFirst, 2, 1));
    }

    @Test
    void recordSavedAtAnotherMoveHoldsOneCurrentMove() {
        // CM marks W[ee]; saving with move 1's ID must move the mark there, not add a second one.
        Board loaded = TorusUtils.loadSgf("(;SZ[9];B[aa];W[ee]CM[];B[gg])");
        Board first = loaded.getParent();
        String saved = first.getParent().saveString(first.getID());

        assertEquals(saved.indexOf("CM["), saved.lastIndexOf("CM["), saved);
        assertEquals(first, TorusUtils.loadSgf(saved));
    }

    @Test
    void recordFromAnotherProgramLoads() throws Exception {
        // spaces before a property and its value, and a ; and ) in a comment, which SGF leaves unescaped;
        // a misread record would stop at an error dialog
        Board b = CompletableFuture.supplyAsync(() -> TorusUtils.loadSgf("(;SZ[9]\n; \n B [ee]C[a; b) c];W[ff])"))
                .get(10, TimeUnit.SECONDS);
        // W[ff] is (5,5) white and B[ee] is (4,4) black.
        assertEquals(-1, b.getState(5, 5));
        assertEquals(1, b.getParent().getState(4, 4));
        assertEquals("a; b) c", b.getParent().getProp("C").get(1));
    }

    @Test
    void ruleBreakingMoveLoadsInItsOwnColour() throws Exception {
        // The third move repeats the occupied (4,4); loading reports a rules error in a dialog, so
        // it runs on another thread while this one dismisses the dialog.
        CompletableFuture<Board> load = CompletableFuture.supplyAsync(() -> TorusUtils.loadSgf("(;SZ[9];B[ee];W[ff];B[ee])"));
        assertEquals("Rules error encountered while loading. Continuing...", Ui.dismiss());
        Board b = load.get();
        // (4,4) stays black and white's (5,5) remains.
        assertEquals(1, b.getState(4, 4));
        assertEquals(-1, b.getState(5, 5));
    }
}
