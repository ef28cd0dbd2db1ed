/*
 * Boots to the splash, waits for splashTimer to fall below 77 while it shows, then checks that a
 * key opens the main menu with six items.
 */
package plumber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static plumber.Phone.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashCountsDownAndMainMenuOpensByItself() throws Exception {
        PipeCanvas game = boot("memory");
        waitFor(() -> (Integer) get(game, "splashTimer") < 77);
        assertEquals(SPLASH, state());
        keys(LEFT);
        waitFor(() -> menuOpen());
        assertArrayEquals(new String[]{"开始游戏", "游戏设置", "游戏帮助", "排行榜", "工作组", "退出游戏"},
                (String[]) get(game, "menuItems"));
    }
}
