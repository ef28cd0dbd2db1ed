/*
 * Drives GameScreen directly, without the emulator: a board built with null is started on a
 * shipped level and advanced one frame at a time by calling the private updateState by reflection.
 * handleKey takes a key's index in "LRUD", so 3 is Down, which also pages through item pages.
 * Tests overwrite cells, timer, frame or moveCount to force a case, then check state, lives, cells
 * and the water count.
 */
package plumber;

import static org.junit.Assert.*;
import static plumber.Phone.call;
import static plumber.Phone.get;
import static plumber.Phone.set;

import org.junit.Test;

/** The rules that play rests on: GameScreen's board, items and scoring, and PipeCell's water. */
public class RulesTest {
    /** Loads a shipped level and pages through its item pages into play. */
    static GameScreen play(int level) throws Exception {
        // maxLevel starts at the level played, so a test can check that a clear did not raise it.
        PipeCanvas.maxLevel = level;
        GameScreen board = itemPage(level);
        while (state(board) != 1) {
            // Down is pressed only on an item page; other states pass as frames tick.
            if (state(board) == 0) {
                board.handleKey(3);
            }
            tick(board, 1);
        }
        return board;
    }

    /** Loads a shipped level up to its first item page. */
    static GameScreen itemPage(int level) throws Exception {
        GameScreen board = new GameScreen(null);
        board.startLevel(level, true);
        // Frames are ticked until the board reaches its first item page, state 0.
        while (state(board) != 0) {
            tick(board, 1);
        }
        return board;
    }

    static int state(GameScreen board) throws Exception {
        return (Integer) get(board, "state");
    }

    static void tick(GameScreen board, int frames) throws Exception {
        for (int i = 0; i < frames; i++) {
            call(board, "updateState");
        }
    }

    /** L, R, U and D move the cursor, one frame after each. */
    static void moves(GameScreen board, String keys) throws Exception {
        for (char key : keys.toCharArray()) {
            // indexOf maps L, R, U and D to 0 to 3; any other character gives -1.
            board.handleKey("LRUD".indexOf(key));
            tick(board, 1);
        }
    }

    static void playOut(GameScreen board) throws Exception {
        // Capped at 300 frames, so a level that never leaves state 1 cannot loop forever.
        for (int i = 0; i < 300 && state(board) == 1; i++) {
            tick(board, 1);
        }
    }

    static int water(GameScreen board) {
        int n = 0;
        for (int cell : board.levelData[0]) {
            n += cell == 7 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void waterRestsOnDirtThenFallsAndDrainsAtTheBottomRow() throws Exception {
        GameScreen board = play(1);
        // After 30 frames the water has settled in three cells, one of them cell 24.
        tick(board, 30);
        assertEquals(7, board.levelData[0][24]);
        assertEquals(3, water(board));
        moves(board, "UULLL");
        tick(board, 3);
        // Cell 0 is emptied by the moves while all three water cells still remain.
        assertEquals(0, board.levelData[0][0]);
        assertEquals(3, water(board));
        playOut(board);
        assertEquals(2, state(board));
        assertEquals(0, water(board));
        assertTrue(board.levelDone);
    }

    @Test
    public void waterSlidesIntoTheFreeColumn() throws Exception {
        GameScreen board = play(4);
        moves(board, "UUUULLLU");
        playOut(board);
        assertEquals(8, board.levelData[0][37]);
        assertTrue(board.levelDone);
    }

    @Test
    public void furtherDropsEnterAtTheEntryCell() throws Exception {
        GameScreen board = play(2);
        assertEquals(2, board.levelData[1][0]);
        moves(board, "UUULLLUULLU");
        playOut(board);
        assertEquals(0, board.levelData[1][0]);
        assertTrue(board.levelDone);
    }

    @Test
    public void cursorStopsAtTheGridEdgeAndAtDirtWithoutTheSucker() throws Exception {
        GameScreen board = play(1);
        // From 63, three Lefts reach 60 and the fourth stops at the left edge; the second Up stops
        // at 36, which keeps its 8, so moveCount is 3 + 1 = 4.
        moves(board, "LLLL");
        assertEquals(60, get(board, "cursor"));
        moves(board, "UU");
        assertEquals(48, get(board, "cursor"));
        assertEquals(8, board.levelData[0][36]);
        assertEquals(4, get(board, "moveCount"));
    }

    @Test
    public void stopperBouncesOffWaterAndOffTheGridEdge() throws Exception {
        GameScreen board = play(4);
        moves(board, "UUUUUUL");
        assertEquals(27, get(board, "cursor"));
        assertEquals(4, board.levelData[0][26]);
        assertEquals(6, get(board, "moveCount"));
        // On level 7, five of the six moves count, and the value 4 ends at cell 36.
        board = play(7);
        moves(board, "UUULLL");
        assertEquals(37, get(board, "cursor"));
        assertEquals(4, board.levelData[0][36]);
        assertEquals(5, get(board, "moveCount"));
    }

    @Test
    public void cleanerValveReleasesWaterThatClearsTheDirtBelow() throws Exception {
        GameScreen board = play(5);
        moves(board, "LL");
        assertEquals(10, board.levelData[0][1]);
        assertEquals(0, board.levelData[1][4]);
        boolean cleaner = false;
        // At least one drop must have mode 1 after the valve opens.
        for (PipeCell drop : board.pieces) {
            cleaner |= drop != null && drop.mode == 1;
        }
        assertTrue(cleaner);
        playOut(board);
        assertEquals(0, board.levelData[0][48]);
        assertEquals(0, board.levelData[0][49]);
        assertTrue(board.levelDone);
    }

    @Test
    public void timeBonusIsNeverBelowZero() throws Exception {
        GameScreen board = play(1);
        moves(board, "UULL");
        set(board, "timer", 70);
        moves(board, "L");
        playOut(board);
        tick(board, 30);
        assertEquals(3 * 20, board.getScore());
    }

    @Test
    public void clearWithWaterLeftUnlocksNothingAndCostsALife() throws Exception {
        GameScreen board = play(4);
        // Emptying these two cells leaves water when play ends, so state 2 comes without
        // levelDone.
        board.levelData[0][14] = 0;
        board.levelData[0][26] = 0;
        playOut(board);
        assertEquals(2, state(board));
        assertFalse(board.levelDone);
        assertEquals(4, PipeCanvas.maxLevel);
        // Down after such a clear costs a life and goes to state 11.
        board.handleKey(3);
        assertEquals(2, board.lives);
        assertEquals(11, state(board));
    }

    @Test
    public void clearingTheTenthLevelEndsTheGame() throws Exception {
        GameScreen board = play(10);
        moves(board, "LLDLLU");
        playOut(board);
        assertTrue(board.levelDone);
        tick(board, 30);
        board.handleKey(3);
        assertEquals(6, state(board));
    }

    @Test
    public void timeoutAndTooManyStepsCostALife() throws Exception {
        GameScreen board = play(1);
        set(board, "timer", 9998);
        set(board, "frame", 9);
        tick(board, 1);
        assertEquals(3, state(board));
        assertEquals(2, board.lives);
        board = play(1);
        set(board, "moveCount", 998);
        moves(board, "R");
        assertEquals(4, state(board));
        assertEquals(2, board.lives);
    }

    @Test
    public void waterOnAPowerPointShocks() throws Exception {
        GameScreen board = play(1);
        board.levelData[1][6] = 1;
        board.levelData[2] = new int[]{132};
        moves(board, "UULLL");
        playOut(board);
        // Once the water runs, the board goes to state 9 and one life is lost.
        assertEquals(9, state(board));
        assertEquals(2, board.lives);
    }

    @Test
    public void dropsAtTheRowEndsAreNoNeighboursAndTheTopLeftDropPushesSafely() throws Exception {
        GameScreen board = play(1);
        board.levelData[0][11] = 7;
        board.levelData[1][0] = 4;
        call(board, "initPieces");
        // Two passes check that both initPieces and findNeighbours keep 11's right and 12's left
        // at -1.
        for (int pass = 0; pass < 2; pass++) {
            for (PipeCell drop : board.pieces) {
                assertEquals(-1, drop.cell == 11 ? drop.right : drop.cell == 12 ? drop.left : -1);
                drop.findNeighbours();
            }
        }
        board = play(1);
        board.levelData[0][1] = 0;
        for (PipeCell drop : board.pieces) {
            // With cell 1 empty and every drop given surplus, one tick puts water into cell 0
            // without an exception.
            drop.surplus = 1;
        }
        tick(board, 1);
        assertEquals(7, board.levelData[0][0]);
    }

    @Test
    public void levelWithOnlyDirtGoesFromItsPageToTheBoard() throws Exception {
        GameScreen board = itemPage(1);
        board.levelData[0][39] = 0;
        // loadItemFlags rereads the edited board; with only dirt left, one Down goes from the page
        // to state 8.
        call(board, "loadItemFlags");
        board.handleKey(3);
        assertEquals(8, state(board));
    }

    @Test
    public void levelFourShowsThePrinciplePagesAfterItsItems() throws Exception {
        GameScreen board = itemPage(4);
        int keys = 0;
        for (; state(board) == 0; keys++) {
            board.handleKey(3);
        }
        // Level 4 needs eight Downs to leave its pages, ending on selectedItem 9.
        assertEquals(9, board.selectedItem);
        assertEquals(8, keys);
    }
}
