/*
 * Checks hazards, messages and doors on the training level. It covers timed spikes, fire, a dart
 * and a collapsing floor measured against health, and the intro and training messages in the two
 * ways of starting the level. It also covers doors that move the player to another spot, with the
 * exit shut until the lever is pulled.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TrapsTest extends GameTestCase {
    @Test
    public void spikesFireDartsAndTheCollapsingFloorHurt() throws Exception {
        startTraining();
        GameCanvas view = game.gameView;
        // Field 4 of object 3's 8-byte record must reach 12 and then 4.
        until("the timer to lower the spikes", () -> view.objectStates[3 * 8 + 4] == 12);
        until("the timer to raise them", () -> view.objectStates[3 * 8 + 4] == 4);
        put(column(34), FLOOR, 0);
        until("the spikes to hurt", () -> view.health < 1024);
        view.health = 1024;
        put(column(36), FLOOR, 0);
        until("the fire to hurt", () -> view.health < 1024);
        view.health = 1024;
        put(column(32), FLOOR, 0);
        // Health is reset to 1024 first, so the dart must take exactly 128.
        until("the dart", () -> view.health == 1024 - 128);
        put(column(55) + 128, FLOOR, 0);
        tap(code(Canvas.RIGHT));
        until("the floor to fall", () -> view.actors[3].frontTiles[0] == -1);
        until("the landing in the cave", () -> view.playerY == 13 * 256 && (view.playerAnim & -2) == 0);
        // Health was 896 after the dart, so any further loss shows the fall hurt too.
        assertTrue(view.health < 1024 - 128);
    }

    @Test
    public void introShowsAtTheStartAndTheTrainingMessageOnlyInTraining() throws Exception {
        // Screen 8 entry 2, then screen 11 entry 2, starts the level another way. There the intro
        // is message mode 2, and walking past column 5 must bring up no message.
        finishTraining();
        choose(2);
        screen(11);
        choose(2);
        screen(18);
        GameCanvas view = game.gameView;
        until("the intro", () -> view.messageBox != null);
        assertEquals(2, view.messageBox.mode);
        assertTrue(new String(view.messageBox.chars).startsWith("Find the idol"));
        closeMessage();
        put(column(3), FLOOR, 0);
        holdUntil(code(Canvas.RIGHT), () -> view.playerX >= column(5));
        assertNull("no training message against the clock", view.messageBox);
        // The first MIDlet is ended mid-test so startTraining can boot a fresh one; stop then ends
        // this second game.
        game.destroyApp(true);
        startTraining();
        put(column(3), FLOOR, 0);
        game.gameView.keyPressed(code(Canvas.RIGHT));
        until("the training message", () -> game.gameView.messageBox != null);
        game.gameView.keyReleased(code(Canvas.RIGHT));
        assertEquals(3, game.gameView.messageBox.mode);
        assertTrue(new String(game.gameView.messageBox.chars).startsWith("Training: 2 climbs"));
    }

    @Test
    public void doorLeadsElsewhereAndTheExitIsShutUntilTheLever() throws Exception {
        startTraining();
        GameCanvas view = game.gameView;
        put(column(61), 13 * 256, 0);
        tap(code(Canvas.UP));
        // Going up at the cave door at column 61 must move the player to column 65 on FLOOR, with
        // the fade finished.
        until("the exit's side of the lever's door", () -> view.playerX == column(65) && view.playerY == FLOOR && view.fadeTicks == 0);
        holdUntil(code(Canvas.RIGHT), () -> view.playerX >> 8 == 66);
        tap(code(Canvas.UP));
        until("the way is shut", () -> view.messageBox != null);
        assertEquals("The way is shut.", new String(view.messageBox.chars));
        closeMessage();
        holdUntil(code(Canvas.LEFT), () -> view.playerX >> 8 == 65);
        tap(code(Canvas.UP));
        // Going up at column 65 must lead back to column 63, on the lever's side of the door.
        until("the second door back", () -> view.playerX >> 8 == 63 && view.playerY == FLOOR && view.fadeTicks == 0);
        leaveLevel();
        screen(8);
    }
}
