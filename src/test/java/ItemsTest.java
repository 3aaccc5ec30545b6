/*
 * Places the player beside each pickup and enemy of the training level, taps a key, and polls the
 * game's own fields until the expected change shows. put writes the position under the ticker's
 * lock between ticks, so each check depends on the timing of GameTestCase.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ItemsTest extends GameTestCase {
    @Test
    public void pickupsHealArmAndFillTheInventory() throws Exception {
        startTraining();
        GameCanvas view = game.gameView;
        view.health = 200;
        put(column(25), UPPER, 0);
        tap(code(Canvas.DOWN));
        // Health is set to 200 just above, so reaching 456 means the small medipack added 256. The
        // large one then has to bring it to exactly 1024.
        until("the small medipack", () -> view.health == 456);
        put(column(26), UPPER, 0);
        tap(code(Canvas.DOWN));
        until("the large medipack", () -> view.health == 1024);
        put(column(24), UPPER, 0);
        tap(code(Canvas.DOWN));
        // pickupSpecs holds 4 bytes per pickup, so index 1 * 4 is the first byte of the second
        // pickup; it reads -1 once that pickup is gone.
        until("Lara to pass the ammo by", () -> view.pickupSpecs[1 * 4] == -1);
        assertEquals("ammo without the weapon is lost", -1, view.weapon);
        put(column(23), UPPER, 0);
        tap(code(Canvas.DOWN));
        until("the weapon", () -> view.weapon == 3 && view.ammo == 6);
        put(column(27), UPPER, 0);
        tap(code(Canvas.DOWN));
        until("the key", () -> view.inventory[0] == 4);
        assertEquals(31, game.gameView.pickupFlags[0]);
    }

    @Test
    public void weaponsShootBothEnemiesWhileTheyFightBack() throws Exception {
        startTraining();
        GameCanvas view = game.gameView;
        put(column(40), FLOOR, 0);
        tap('0');
        // The mask -2 clears the facing bit that put writes into playerAnim, so 8 matches either
        // facing.
        until("the pistols", () -> view.weaponsDrawn && (view.playerAnim & -2) == 8);
        boolean[] attacked = new boolean[2];
        // The flags are sticky because the biter's state and the shot's state need not hold at the
        // same poll; the wait ends once each has been seen at least once.
        until("a bite and a shot", () -> {
            attacked[0] |= view.enemyStates[6] != 0;
            attacked[1] |= view.objectStates[7 * 8] == 7;
            return attacked[0] && attacked[1];
        });
        assertTrue(view.health < 1024);
        // Down stays held through the first loop so the player shoots from the crouch, and it is
        // released only after that loop.
        view.keyPressed(code(Canvas.DOWN));
        until("a crouch", () -> (view.playerAnim & -2) == 48);
        // Each loop gives up after 40 shots. The enemies' records sit 9 bytes apart, and the test
        // counts a value of 32 or more at offset 7 as dead.
        for (int i = 0; i < 40 && view.enemyStates[7] < 32; i++) {
            tap('5');
        }
        view.keyReleased(code(Canvas.DOWN));
        assertTrue("the biter dies to shots low down", view.enemyStates[7] >= 32);
        for (int i = 0; i < 40 && view.enemyStates[9 + 7] < 32; i++) {
            tap('5');
        }
        assertTrue("the gunman dies", view.enemyStates[9 + 7] >= 32);
        tap('0');
        until("the pistols away", () -> !view.weaponsDrawn);
    }
}
