/*
 * Checks the map of a saved game, which locks levels past the unlocked ones, and a pause reached
 * by the menu key or by the host that keeps the player where he stood.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LevelTest extends GameTestCase {
    @Test
    public void mapChoosesUpToTheNextLevelShowsCodesAndLeadsBack() throws Exception {
        startWithSave(2, 1024, -1, 0, new byte[0]);
        toMap(9, 4);
        tap(code(Canvas.FIRE));
        ticks(3);
        // Two levels are unlocked, so FIRE on level 4 must leave the game on screen 9.
        assertEquals("level 4 is locked", 9, game.state);
        for (int i = 0; i < 3; i++) {
            tap(code(Canvas.UP));
            until("the map's cursor", () -> game.scrollPos == game.scrollTarget);
        }
        until("the code of a finished level", () -> game.items[2] != null && text(2).startsWith("(MP"));
        until("its name", () -> game.items[2] != null && text(2).equals("1 Caves"));
        tap('*');
        screen(8);
    }

    @Test
    public void pauseByMenuKeyOrHostAndResumeKeepTheMoment() throws Exception {
        startTraining();
        hold(code(Canvas.RIGHT), 3);
        tap('*');
        screen(19);
        int x = game.gameView.playerX;
        ticks(5);
        choose(0);
        until("the level", () -> game.state == 18);
        // The position is read once the pause shows and is compared after resuming, so any
        // movement while paused fails the test.
        assertEquals(x, game.gameView.playerX);
        game.pauseApp();
        screen(19);
    }
}
