import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LevelTest extends GameTestCase {
    @Test
    public void trainingUnlocksAdventureAndLevelOneLeadsToLevelTwo() throws Exception {
        startToMenu();
        finishTraining();
        assertTrue((game.flags & 8) != 0);
        choose(0);
        screen(9);
        until("the map's cursor", () -> game.slideTimer == 0 && game.scrollPos == game.scrollTarget);
        tap(code(Canvas.FIRE));
        screen(18);
        assertEquals(1, game.gameView.levelIndex);
        playToExit();
        screen(9);
        assertEquals(1, game.unlockedLevels);
        until("the cursor on level 2", () -> game.scrollPos == 1 << 8);
    }

    @Test
    public void mapMenuKeyLeadsBack() throws Exception {
        startToMenu();
        finishTraining();
        choose(0);
        screen(9);
        until("the map's cursor", () -> game.slideTimer == 0 && game.scrollPos == game.scrollTarget);
        tap('*');
        screen(8);
    }

    @Test
    public void pauseAndResumeKeepTheMoment() throws Exception {
        startToMenu();
        choose(0);
        screen(7);
        choose(1);
        screen(18);
        until("the intro", () -> game.gameView.messageBox != null);
        ticks(6);
        tap('#');
        hold(code(Canvas.RIGHT), 3);
        tap('*');
        screen(19);
        int x = game.gameView.playerX;
        ticks(5);
        choose(0);
        until("the level", () -> game.state == 18);
        assertEquals(x, game.gameView.playerX);
    }
}
