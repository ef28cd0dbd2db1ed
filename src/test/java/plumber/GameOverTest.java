/*
 * Plays through the emulator with Phone's helpers until every life is lost, then checks the name
 * Form and the ranking it feeds. gameOver() is the shared route from level 1 to that Form. The
 * ranking tests read PipeCanvas's private arrays by reflection.
 */
package plumber;

import static org.junit.Assert.*;
import static plumber.Phone.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Jobs 6 and 7: losing lives, the end of the game and the score entry. */
public class GameOverTest {
    @Test
    public void powerPointCostsALifeAndTheLastOneEndsTheGame() throws Exception {
        start();
        // start() resets maxLevel to 1, so level 6 must be unlocked here before startLevel can
        // choose it.
        PipeCanvas.maxLevel = 6;
        GameScreen board = startLevel(6);
        // One round per life: lives read 2, 1, then 0 after each state 9, and Down sends the board
        // back to its item pages.
        for (int lives = 2; lives >= 0; lives--) {
            toPlay();
            keys(UP, UP, UP, LEFT, LEFT);
            waitFor(() -> boardState() == 9);
            assertEquals(lives, board.lives);
            keys(DOWN);
        }
        // With no life left the board reaches state 5, and two Downs lead through state 6 to the
        // name Form.
        waitFor(() -> boardState() == 5);
        keys(DOWN);
        assertEquals(6, boardState());
        keys(DOWN);
        waitFor(() -> current() instanceof Form);
    }

    /** Ends a game by replaying the level until no life is left, and waits for the score entry. */
    static Form gameOver() throws Exception {
        startLevel(1);
        for (int i = 0; i < 3; i++) {
            // In-game item 0 replays the level for a life, so three replays use up all three
            // lives.
            choose(0);
        }
        waitFor(() -> boardState() == 5);
        keys(DOWN, DOWN);
        waitFor(() -> current() instanceof Form);
        return (Form) current();
    }

    @Test
    public void confirmedNameGoesIntoTheRankingAndBackToARunningMenu() throws Exception {
        PipeCanvas game = start();
        // The text field is prefilled from lastPlayerName, and confirming writes the edited name
        // back there.
        GameScreen.lastPlayerName = "老王";
        Form form = gameOver();
        TextField name = (TextField) form.get(0);
        assertEquals("老王", name.getString());
        name.setString("小李");
        game.commandAction((Command) get(game, "okCommand"), form);
        waitFor(() -> current() == game);
        assertEquals(PipeCanvas.STATE_RANKING, state());
        assertEquals("小李", ((String[]) get(game, "playerNames"))[0]);
        assertEquals("小李", GameScreen.lastPlayerName);
        keys(LEFT);
        waitFor(() -> menuOpen());
    }

    @Test
    public void emptyNameIsPlayerAndCancelAddsNothing() throws Exception {
        PipeCanvas game = start();
        Form form = gameOver();
        // A freshly made Cancel command, not okCommand, leaves without adding a ranking row.
        game.commandAction(new Command("取消", Command.CANCEL, 1), form);
        waitFor(() -> menuOpen());
        assertEquals(0, get(game, "rankingCount"));
        form = gameOver();
        ((TextField) form.get(0)).setString("");
        game.commandAction((Command) get(game, "okCommand"), form);
        assertEquals("玩家", ((String[]) get(game, "playerNames"))[0]);
    }

    @Test
    public void topTenKeepsScoresHighToLow() throws Exception {
        PipeCanvas game = start();
        for (int i = 1; i <= 11; i++) {
            // Scores run 10, 20, 30, 40, 50, 60, 0, 10, 20, 30, 40 for p1 to p11; only ten are
            // kept, so p7's 0 is dropped.
            game.submitScore("p" + i, i * 10 % 70);
        }
        int[] scores = (int[]) get(game, "scores");
        assertArrayEquals(new int[]{60, 50, 40, 40, 30, 30, 20, 20, 10, 10}, scores);
        // p11's 40 sits at index 2, above p4's equal 40, so a later tie ranks ahead of an earlier
        // one.
        assertEquals("p11", ((String[]) get(game, "playerNames"))[2]);
        assertEquals(10, get(game, "rankingCount"));
    }
}
