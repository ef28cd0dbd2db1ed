/*
 * Plays levels through the emulator with key presses: the level select, item pages, cursor moves,
 * scoring, rebound keys, pause and the in-game menu. Board fields such as cursor, frame and
 * moveCount are read by reflection.
 */
package plumber;

import static org.junit.Assert.*;
import static plumber.Phone.*;

import org.junit.Test;

/** Jobs 3, 4, 5, 9, 12 and 13: from the level select through play. */
public class PlayTest {
    @Test
    public void levelSelectScrollsToTenAndStartsOnlyUnlockedLevels() throws Exception {
        PipeCanvas game = start();
        choose(0);
        assertEquals(PipeCanvas.STATE_LEVEL_SELECT, state());
        // Only level 1 is unlocked after boot, so selecting level 2 leaves the level select open.
        keys(DOWN, SELECT);
        assertEquals(PipeCanvas.STATE_LEVEL_SELECT, state());
        // Nine Downs from level 1 reach level 10: firstVisibleLevel 8 plus levelRow 2.
        for (int i = 0; i < 9; i++) {
            keys(DOWN);
        }
        assertEquals(8, game.firstVisibleLevel);
        assertEquals(2, game.levelRow);
        for (int i = 0; i < 9; i++) {
            keys(UP);
        }
        assertEquals(1, game.firstVisibleLevel + game.levelRow);
        // Left soft starts the selected level just as Select does.
        keys(LEFT_SOFT);
        assertEquals(PLAYING, state());
        assertEquals(1, board().level);
    }

    @Test
    public void itemPagesThenCursorTakesSuckerClearsDirtAndPushesStopper() throws Exception {
        start();
        PipeCanvas.maxLevel = 3;
        GameScreen board = startLevel(3);
        // Down on an item page moves selectedItem, so the board stays in state 0.
        keys(DOWN, DOWN);
        assertEquals(0, boardState());
        assertEquals((short) 2, board.selectedItem);
        toPlay();
        int[] cells = board.levelData[0];
        // The two Ups empty cell 60, then cell 48; indices are twelve apart per row.
        keys(UP);
        assertEquals(0, cells[60]);
        keys(UP);
        assertEquals(0, cells[48]);
        // The cursor ends on 37, the value 4 now sits one cell on at 38, and all four moves are
        // counted.
        keys(UP, RIGHT);
        assertEquals(37, get(board, "cursor"));
        assertEquals(4, cells[38]);
        assertEquals(4, get(board, "moveCount"));
        waitFor(() -> boardState() == 2);
        assertTrue(board.levelDone);
        assertEquals(3, board.lives);
    }

    @Test
    public void clearedLevelScoresUnlocksAndGoesOnWithDown() throws Exception {
        start();
        GameScreen board = startLevel(1);
        toPlay();
        keys(UP, UP, LEFT, LEFT, LEFT);
        waitFor(() -> boardState() == 2 && board.levelScore == 0 && board.getScore() > 0);
        int time = (Integer) get(board, "timer");
        // With 3 lives and a timer of 10, this gives 60 + 300 − 50 = 310.
        assertEquals(3 * 20 + 300 - 5 * time, board.getScore());
        // Clearing level 1 unlocks level 2, and Down loads it.
        assertEquals(2, PipeCanvas.maxLevel);
        keys(DOWN);
        waitFor(() -> board.level == 2 && boardState() == 0);
    }

    @Test
    public void reboundDirectionKeyMovesTheCursorAndSoundToggles() throws Exception {
        PipeCanvas game = start();
        choose(1);
        // This settings sequence rebinds the left key to '4' and turns sound off.
        keys(RIGHT_SOFT, '4', RIGHT_SOFT, DOWN, DOWN, DOWN, DOWN, RIGHT_SOFT, SELECT);
        assertFalse(PipeCanvas.soundEnabled);
        waitFor(() -> menuOpen());
        GameScreen board = startLevel(1);
        toPlay();
        // Once rebound, the Left key leaves the cursor on 63, and '4' moves it to 62.
        keys(LEFT);
        assertEquals(63, get(board, "cursor"));
        keys('4');
        assertEquals(62, get(board, "cursor"));
    }

    @Test
    public void rightSoftPausesAndResumes() throws Exception {
        PipeCanvas game = start();
        GameScreen board = startLevel(1);
        toPlay();
        keys(RIGHT_SOFT);
        assertEquals(PipeCanvas.PHASE_PAUSED, get(game, "phase"));
        // The first sleep lets the pause take hold; frame must then stay put for 300 ms.
        Thread.sleep(100);
        int frame = (Integer) get(board, "frame");
        Thread.sleep(300);
        assertEquals(frame, get(board, "frame"));
        keys(RIGHT_SOFT);
        waitFor(() -> (Integer) get(board, "frame") > frame);
    }

    @Test
    public void inGameMenuReplaysRestartsAndReturnsToPlay() throws Exception {
        PipeCanvas game = start();
        GameScreen board = startLevel(1);
        toPlay();
        // Replaying after one move costs a life and puts the cursor back on 63.
        keys(UP);
        choose(0);
        assertEquals(2, board.lives);
        waitFor(() -> boardState() == 0);
        assertEquals(63, get(board, "cursor"));
        toPlay();
        // Items 2 to 4 each open a screen over play; Select returns, and frames advance again.
        for (int item = 2; item <= 4; item++) {
            choose(item);
            assertNotEquals(PLAYING, state());
            keys(SELECT);
            assertEquals(PLAYING, state());
            int frame = (Integer) get(board, "frame");
            waitFor(() -> (Integer) get(board, "frame") > frame);
        }
        choose(1);
        assertEquals(PipeCanvas.STATE_LEVEL_SELECT, state());
    }
}
