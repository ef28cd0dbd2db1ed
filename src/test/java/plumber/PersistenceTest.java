/*
 * Sets options, unlocks a level and adds a score on a file-backed store, quits, then boots again.
 * boot() resets maxLevel, soundEnabled and lastPlayerName, so the second boot's values can come
 * only from the store.
 */
package plumber;

import static org.junit.Assert.*;
import static plumber.Phone.*;

import java.io.File;

import org.junit.Test;

/** Job 15: what the record store "stb" keeps across a restart of the MIDlet. */
public class PersistenceTest {
    static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    @Test
    public void settingsUnlockedLevelNameAndTopTenComeBackAfterARestart() throws Exception {
        // Removing this folder under the user's home makes the first boot start with no saved
        // store.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        PipeCanvas game = boot("file");
        keys(SELECT);
        waitFor(() -> menuOpen());
        choose(1);
        // Rebinds the first key code to '4' and turns sound off, which keyCodes[0] and
        // soundEnabled are checked for after the restart.
        keys(RIGHT_SOFT, '4', RIGHT_SOFT, UP, RIGHT_SOFT, SELECT);
        PipeCanvas.maxLevel = 4;
        GameScreen.lastPlayerName = "小明";
        game.submitScore("小明", 120);
        keys(LEFT);
        waitFor(() -> menuOpen());
        choose(5);
        assertNull(CatMID.instance);

        PipeCanvas again = boot("file");
        assertEquals('4', ((int[]) get(again, "keyCodes"))[0]);
        assertFalse(PipeCanvas.soundEnabled);
        assertEquals(4, PipeCanvas.maxLevel);
        assertEquals("小明", GameScreen.lastPlayerName);
        assertEquals("小明", ((String[]) get(again, "playerNames"))[0]);
        assertEquals(120, ((int[]) get(again, "scores"))[0]);
    }
}
