package alvirel.toruslw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * Rules of Board on a 9x9 board, checked through addPiece and check.
 */
class BoardTest {

    // Plays the moves (x, y pairs) on an empty 9x9 board, black first
    static Board play(int... moves) {
        Board b = new Board(9);
        for (int i = 0; i < moves.length; i += 2) {
            // addPiece returns the board after the move, or null when the move is refused, so the
            // loop goes on from the returned board.
            b = b.addPiece(b.getTurn(), moves[i], moves[i + 1], false);
            assertNotNull(b, "move " + i / 2 + " refused");
        }
        return b;
    }

    // Asserts that the side to move may not play at (x, y), and why
    static void assertRefused(Board b, int x, int y, String reason) {
        // The key is true when the move is refused, and the value gives the reason.
        Pair<Boolean, String> check = b.check(b.getTurn(), x, y);
        assertEquals(true, check.getKey());
        assertEquals(reason, check.getValue());
        assertNull(b.addPiece(b.getTurn(), x, y, false));
    }

    @Test
    void diagonalCaptureRemovesTheEnemyStonesBetween() {
        Board b = play(0, 0, 1, 1, 2, 2);
        assertEquals(0, b.getState(1, 1));
        assertEquals(1, b.getState(0, 0));
        assertEquals(1, b.getState(2, 2));
        assertEquals(0, b.getWin());
    }

    @Test
    void enclosingAnAdjacentEnemyStoneWins() {
        // Black takes three sides of white's (4,4). White's other stones go to the corners, so the
        // fourth side, (5,4), stays open.
        Board b = play(4, 3, 4, 4, 4, 5, 0, 0, 3, 4, 8, 8);
        assertEquals(0, b.getWin());
        // The win code 1 is black's.
        assertEquals(1, b.addPiece(true, 5, 4, false).getWin());
    }

    @Test
    void refusedMovesSayWhy() {
        assertRefused(play(4, 4), 4, 4, "Already occupied.");
        // black at c3 took b2; white back at b2 would take c3 against d4 and repeat the board
        assertRefused(play(0, 0, 1, 1, 5, 0, 3, 3, 2, 2), 1, 1, "Violates ko.");
        // white at b2 would sit between black stones on a diagonal
        assertRefused(play(0, 0, 1, 1, 2, 2), 1, 1, "Playing into capture state.");
        // white at e5 would be enclosed by black on all four sides
        assertRefused(play(4, 3, 0, 0, 4, 5, 8, 8, 3, 4, 0, 2, 5, 4), 4, 4, "Playing into win state.");
    }
}
