/*
 * Checks the switches of the training level through their state in switchStates and their effects
 * in actors, objectStates and pickupSpecs. Events run on the game's own ticks, so each effect is
 * awaited with until. One test rewrites a script entry under the ticker's lock to chain a switch's
 * event into another event.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SwitchesTest extends GameTestCase {
    @Test
    public void switchesFireTheirEventsAndTheReceptacleTakesTheKey() throws Exception {
        startTraining();
        GameCanvas view = game.gameView;
        put(column(28), UPPER, 0);
        tap('5');
        // At column 28 with nothing in hand, the first '5' must only bring up a message.
        until("nothing to use", () -> view.messageBox != null);
        assertEquals("There is nothing to use here.", new String(view.messageBox.chars));
        closeMessage();
        takeIdol();
        // After takeIdol the key is used up: slot 0 holds the idol (7) and slot 1 is empty.
        assertTrue("the key is taken", view.inventory[0] == 7 && view.inventory[1] == -1);
        put(column(28), UPPER, 0);
        tap('5');
        until("the inventory", () -> view.inMenu);
        tap('5');
        // The idol offered to the receptacle is refused: the message shows and the inventory
        // closes.
        until("a wrong item", () -> view.messageBox != null && !view.inMenu);
        assertEquals("That does not fit here.", new String(view.messageBox.chars));
        closeMessage();
        put(column(32), FLOOR, 0);
        until("the plate to go down", () -> view.switchStates[3] == 1);
        // Standing at column 32 presses plate 3. Its event brings object 5, whose record starts at
        // 5 * 8, to state 2.
        until("its dart", () -> view.objectStates[5 * 8] == 2);
        // Stepping to column 31 takes the player off the plate, which must then come up.
        put(column(31), FLOOR, 1);
        until("the plate to come up", () -> view.switchStates[3] == 0);
        put(column(50), FLOOR, 0);
        tap('0');
        until("the pistols", () -> (view.playerAnim & -2) == 8);
        tap('5');
        until("the shot switch", () -> view.switchStates[1] == 1);
        assertEquals("its event drops a large medipack", 1, view.pickupSpecs[6 * 4]);
    }

    @Test
    public void leverOpensTheDoorWhileTheCameraShowsIt() throws Exception {
        startTraining();
        GameCanvas view = game.gameView;
        put(column(63), FLOOR, 0);
        hold(code(Canvas.RIGHT), 8);
        // Eight ticks of RIGHT from column 63 must still leave the player short of tile 64 while
        // the door is shut.
        assertTrue("the door is shut", view.playerX < 64 * 256);
        put(column(29), UPPER, 0);
        tap('5');
        // The camera must reach this exact x while the lever's state is on.
        until("the camera on the door", () -> view.switchStates[0] == 1 && view.cameraX == 64 * 256 + 128 - 938);
        until("the door to open", () -> view.actors[1].frameY == 4 * 256);
        until("the camera to come back", () -> view.cutsceneTimer == -1);
        put(column(63), FLOOR, 0);
        holdUntil(code(Canvas.RIGHT), () -> view.playerX >= column(65));
    }

    @Test
    public void platformCarriesLara() throws Exception {
        startTraining();
        GameCanvas view = game.gameView;
        put(column(57) + 128, FLOOR, 0);
        until("the platform", () -> view.actors[2].frameX == 58 * 256);
        tap(code(Canvas.RIGHT));
        until("Lara on it", () -> view.playerActor == 2);
        until("the far side", () -> view.actors[2].frameX == 60 * 256);
        // While the player is carried, playerY is relative to the platform, so adding its frameY
        // gives the floor height.
        assertEquals(FLOOR, view.playerY + view.actors[2].frameY);
        holdUntil(code(Canvas.RIGHT), () -> view.playerActor == 0);
        assertEquals(FLOOR, view.playerY);
    }

    @Test
    public void eventThatSetsASwitchRunsOnAfterTheSwitchsEvent() throws Exception {
        startTraining();
        GameCanvas view = game.gameView;
        // The script is swapped under the ticker's lock, as put does, so no tick reads a
        // half-written array. Entry 4 then points to the appended bytes.
        synchronized (game.ticker) {
            // the plate's event: the lever's state on (its own event opens the door), then the dart timer
            int at = view.scriptCode.length;
            byte[] code = new byte[at + 8];
            System.arraycopy(view.scriptCode, 0, code, 0, at);
            System.arraycopy(new byte[] {28, 0, 1, 25, 3, 0, 1, 4}, 0, code, at, 8);
            view.scriptCode = code;
            view.scriptOffsets[4] = (short) at;
        }
        put(column(32), FLOOR, 0);
        // Stepping on the plate must set the lever and open its door, and the plate's dart must
        // still fire after that.
        until("the lever's event", () -> view.switchStates[0] == 1 && view.actors[1].frameY == 4 * 256);
        until("the dart", () -> view.objectStates[5 * 8] == 2);
    }
}
