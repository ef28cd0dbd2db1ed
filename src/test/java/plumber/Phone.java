package plumber;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/** Runs CatMID in MicroEmulator headless, as the phone does, and presses its keys. */
class Phone {
    /**
     * Codes for the direction, select and soft keys; digit keys pass as their characters, as '4'
     * does in the tests.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Values of PipeCanvas's state field.
     */
    static final int MENU = 21, PLAYING = 22, SPLASH = 23;

    /** Starts the MIDlet afresh on the given record store ("memory" or "file"); the splash is left running. */
    static PipeCanvas boot(String rms) throws Exception {
        // Ends a MIDlet left by an earlier test before starting another.
        if (CatMID.instance != null) {
            CatMID.quit();
        }
        // Cleared so that the wait below sees the new canvas, not the old one.
        CatMID.game = null;
        // The MIDlet runs in the test JVM on the system class loader, so its statics outlive a
        // restart and must be reset here.
        PipeCanvas.maxLevel = 1;
        PipeCanvas.soundEnabled = true;
        GameScreen.lastPlayerName = "";
        Headless.main(new String[]{"--usesystemclassloader", "--rms", rms, "plumber.CatMID"});
        waitFor(() -> CatMID.game != null);
        return CatMID.game;
    }

    /** Boots, skips the splash with a key and waits for the main menu. */
    static PipeCanvas start() throws Exception {
        PipeCanvas game = boot("memory");
        // The key is pressed only once the splash is on screen.
        waitFor(() -> game.isShown());
        game.keyPressed(SELECT);
        waitFor(() -> menuOpen());
        return game;
    }

    static void keys(int... codes) {
        for (int code : codes) {
            // Calls keyPressed directly on the test thread, with no keyReleased.
            CatMID.game.keyPressed(code);
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms and fails after 20 s; an exception from the condition fails at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static int state() throws Exception {
        return (Integer) get(CatMID.game, "state");
    }

    static boolean menuOpen() throws Exception {
        return state() == MENU && (Boolean) get(CatMID.game, "menuOpen");
    }

    static GameScreen board() throws Exception {
        return (GameScreen) get(CatMID.game, "board");
    }

    static int boardState() throws Exception {
        return (Integer) get(board(), "state");
    }

    static Displayable current() {
        return Display.getDisplay(CatMID.instance).getCurrent();
    }

    /** Opens the menu where it is closed and chooses item k (0-5). */
    static void choose(int k) throws Exception {
        if (!(Boolean) get(CatMID.game, "menuOpen")) {
            keys(LEFT_SOFT);
        }
        // The loop ends only when the selection reaches k, so k must be an item the menu has.
        while ((Integer) get(CatMID.game, "menuSelection") != k) {
            keys(DOWN);
        }
        keys(SELECT);
    }

    /** From the main menu: picks level n in the level select and waits for its first item page. */
    static GameScreen startLevel(int n) throws Exception {
        choose(0);
        for (int i = 1; i < n; i++) {
            keys(DOWN);
        }
        keys(SELECT);
        // Times out where level n is still locked.
        waitFor(() -> state() == PLAYING && board().level == n && boardState() == 0);
        return board();
    }

    /** Pages through the item pages with the down key until the board is in play. */
    static void toPlay() throws Exception {
        waitFor(() -> boardState() == 0);
        while (boardState() == 0) {
            keys(DOWN);
        }
        waitFor(() -> boardState() == 1);
    }

    static Object get(Object o, String name) throws Exception {
        // Only fields declared on the object's own class are found, not those of a superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static Object call(Object o, String name) throws Exception {
        Method m = o.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(o);
    }
}
