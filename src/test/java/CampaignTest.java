/*
 * Plays the game through its menus and levels with the shared GameTestCase helpers and checks what
 * training, the time trial, the level map, replays, deaths and restarts leave in the game's state.
 * Tests move the player to a tile column and surface with put, tap keys, and wait for screen
 * numbers. Most of those numbers match the menu screens built into r0: 6 main, 23 best time, 24
 * slower, 25 replay warning, 26 missing item, 27 game complete, 28 died.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CampaignTest extends GameTestCase {
    @Test
    public void dyingInTrainingLeadsToTheMainMenu() throws Exception {
        startTraining();
        // The spikes object stands at column 34 on the floor, so standing there kills.
        put(column(34), FLOOR, 0);
        screen(6);
        assertEquals(0, game.flags & 8);
    }

    @Test
    public void timeTrialStoresTheBestTimeAndShowsASlowerRun() throws Exception {
        finishTraining();
        choose(2);
        screen(11);
        assertEquals("No best time yet", text(3));
        choose(2);
        screen(18);
        assertTrue(!game.gameView.training);
        closeMessage();
        leaveLevel();
        screen(23);
        assertTrue(game.bestTime > 0);
        // The first finished run sets the best time to exactly the elapsed ticks.
        assertEquals(game.bestTime, game.gameView.elapsedTicks);
        int best = game.bestTime;
        choose(2);
        screen(11);
        game.gameView.formatTime(best);
        assertEquals(new String(game.gameView.timeChars), text(3));
        choose(2);
        screen(18);
        closeMessage();
        // Ten extra ticks make this run slower than the best, so the slower screen appears and the
        // best time stays unchanged.
        ticks(10);
        leaveLevel();
        screen(24);
        assertEquals(best, game.bestTime);
    }

    @Test
    public void finishingNeedsTheIdolAndKeepsTheLevelsState() throws Exception {
        finishTraining();
        choose(3);
        screen(6);
        assertEquals("training makes the adventure choosable", 5, game.menuData[5]);
        choose(1);
        screen(8);
        choose(0);
        screen(9);
        mapSettled();
        tap(code(Canvas.FIRE));
        screen(18);
        closeMessage();
        leaveLevel();
        screen(26);
        // On the missing-item screen, item 1 is "Go back in"; item 2, "Restart level", is used in
        // missingIdolRestartsTheLevel.
        choose(1);
        until("back in the level", () -> game.state == 18 && game.gameView.transitionTicks == 0);
        GameCanvas view = game.gameView;
        // Column 23 on the upper ledge holds pickup kind 3, the weapon.
        put(column(23), UPPER, 0);
        tap(code(Canvas.DOWN));
        until("the weapon", () -> view.weapon == 3);
        view.health = 700;
        takeIdol();
        // Column 66 on the floor is the exit door, whose condition the idol satisfies.
        put(column(66), FLOOR, 0);
        tap(code(Canvas.UP));
        screen(9);
        assertEquals(1, game.unlockedLevels);
        assertEquals(700, game.levelHealth[0]);
        assertEquals(3, game.levelWeapons[0]);
        assertEquals(7, game.levelInventories[0]);
        until("the map's cursor", () -> game.slideTimer == 0 && game.scrollPos == 1 << 8);
        tap(code(Canvas.FIRE));
        screen(18);
        assertEquals(2, view.levelIndex);
        assertEquals(700, view.health);
        assertEquals(3, view.weapon);
        assertEquals(7, view.inventory[0]);
    }

    @Test
    public void missingIdolRestartsTheLevel() throws Exception {
        startWithSave(1, 1024, -1, 0, new byte[0]);
        toMap(9, 2);
        tap(code(Canvas.FIRE));
        screen(18);
        closeMessage();
        leaveLevel();
        screen(26);
        choose(2);
        until("the level again", () -> game.state == 18 && game.gameView.switchStates[0] == 0);
    }

    @Test
    public void finishingLevelFifteenCompletesTheGame() throws Exception {
        startWithSave(14, 1024, -1, 0, new byte[] {7});
        toMap(9, 15);
        tap(code(Canvas.FIRE));
        screen(18);
        assertEquals(15, game.gameView.levelIndex);
        closeMessage();
        leaveLevel();
        screen(27);
        assertEquals(15, game.unlockedLevels);
    }

    @Test
    public void dyingAndRestartingPutsBackWhatTheLevelBeganWith() throws Exception {
        startWithSave(1, 600, 3, 4, new byte[] {7});
        toMap(9, 2);
        tap(code(Canvas.FIRE));
        screen(18);
        closeMessage();
        GameCanvas view = game.gameView;
        assertEquals(600, view.health);
        put(column(27), UPPER, 0);
        tap(code(Canvas.DOWN));
        // Inventory slot 0 already holds 7 from the save, so the key lands in slot 1.
        until("the key", () -> view.inventory[1] == 4);
        put(column(24), UPPER, 0);
        tap(code(Canvas.DOWN));
        until("the ammo", () -> view.ammo == 10);
        put(column(34), FLOOR, 0);
        screen(28);
        // On the died screen, item 0 is "Restart level".
        choose(0);
        screen(18);
        closeMessage();
        assertEquals(600, view.health);
        assertEquals(3, view.weapon);
        assertEquals(4, view.ammo);
        // Slot 1 is empty again (-1), because the key picked up before dying is removed by the
        // restart.
        assertArrayEquals(new byte[] {7, -1}, new byte[] {view.inventory[0], view.inventory[1]});
    }

    @Test
    public void replayingKeepsProgressAndAnEarlierLevelLocksTheLaterOnes() throws Exception {
        startWithSave(2, 1024, -1, 0, new byte[] {7});
        toMap(10, 1);
        tap(code(Canvas.FIRE));
        screen(18);
        closeMessage();
        takeIdol();
        leaveLevel();
        screen(10);
        assertEquals(2, game.unlockedLevels);
        mapSettled();
        tap('*');
        screen(8);
        choose(0);
        screen(9);
        mapSettled();
        tap(code(Canvas.UP));
        until("the map's cursor", () -> game.scrollPos == 1 << 8);
        tap(code(Canvas.FIRE));
        screen(25);
        choose(1);
        screen(9);
        mapSettled();
        tap(code(Canvas.FIRE));
        screen(25);
        // On the replay warning screen, item 1 is "Back" and item 2 is "Replay it", which locks
        // the later levels.
        choose(2);
        screen(18);
        assertEquals(1, game.unlockedLevels);
    }
}
