/*
 * Checks that the main menu wraps, ignores Right soft and opens settings, help, ranking and
 * credits, each returning to an open menu, and that quitting saves and ends the MIDlet. Each test
 * begins from a freshly booted menu.
 */
package plumber;

import static org.junit.Assert.*;
import static plumber.Phone.*;

import org.junit.Test;

/** Jobs 2, 8, 10, 11 and 14: the main menu and the screens it opens. */
public class MenuTest {
    @Test
    public void mainMenuWrapsIgnoresRightSoftAndChooses() throws Exception {
        PipeCanvas game = start();
        // Up from item 0 wraps to item 5, and Down from 5 wraps back to 0.
        keys(UP);
        assertEquals(5, get(game, "menuSelection"));
        keys(DOWN, RIGHT_SOFT);
        assertTrue(menuOpen());
        assertEquals(0, get(game, "menuSelection"));
        keys(DOWN, SELECT);
        assertEquals(PipeCanvas.STATE_SETTINGS, state());
        keys(SELECT);
        waitFor(() -> menuOpen());
        // The menu reopens with item 1 still selected, so one Up reaches item 0, and Left soft
        // chooses it like Select.
        keys(UP, LEFT_SOFT);
        assertEquals(PipeCanvas.STATE_LEVEL_SELECT, state());
    }

    @Test
    public void rankingShowsRowsAndAnyOtherKeyReturnsToARunningMenu() throws Exception {
        PipeCanvas game = start();
        String[] names = (String[]) get(game, "playerNames");
        int[] scores = (int[]) get(game, "scores");
        // Two rows are written straight into the arrays; opening the ranking then reports
        // rankingCount 2.
        names[0] = "甲";
        scores[0] = 300;
        names[1] = "乙";
        scores[1] = 100;
        choose(3);
        assertEquals(PipeCanvas.STATE_RANKING, state());
        assertEquals(2, get(game, "rankingCount"));
        keys(DOWN, UP);
        assertEquals(PipeCanvas.STATE_RANKING, state());
        // With only two rows, Down and Up leave scrollOffset at 0.
        assertEquals((short) 0, get(game, "scrollOffset"));
        keys(LEFT);
        waitFor(() -> menuOpen());
    }

    @Test
    public void helpScrollsAndReturns() throws Exception {
        PipeCanvas game = start();
        choose(2);
        assertEquals(PipeCanvas.STATE_HELP, state());
        keys(DOWN, DOWN, UP);
        assertEquals(1, get(game, "helpScroll"));
        keys(RIGHT_SOFT);
        waitFor(() -> menuOpen());
    }

    @Test
    public void creditsReturnOnAnyKey() throws Exception {
        start();
        choose(4);
        assertEquals(PipeCanvas.STATE_CREDITS, state());
        keys(DOWN);
        waitFor(() -> menuOpen());
    }

    @Test
    public void quitSavesAndEndsTheMidlet() throws Exception {
        PipeCanvas game = start();
        // Unlocking level 4 gives the save on quit something to write; the "stb" store then holds
        // one record.
        PipeCanvas.maxLevel = 4;
        choose(5);
        assertNull(CatMID.instance);
        assertEquals(PipeCanvas.PHASE_QUIT, get(game, "phase"));
        // Waits for the thread field to be cleared before the store is opened.
        waitFor(() -> get(game, "thread") == null);
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("stb", false);
        assertEquals(1, store.getNumRecords());
    }
}
