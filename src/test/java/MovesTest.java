/*
 * Checks the player's moves on the training map. Each test places the player with put at a column
 * and a height, drives keys, and waits for animation numbers read through anim. Heights use 256
 * units per tile and grow downward: FLOOR is four tiles below UPPER, a half-tile step is 128, and
 * the cave floor at 13 * 256 is three tiles below FLOOR.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MovesTest extends GameTestCase {
    /**
     * Clears bit 0, which put sets to the facing, so one animation number matches the player
     * facing either way.
     */
    public final int anim() {
        return game.gameView.playerAnim & -2;
    }

    @Test
    public void walkTurnRunStepUpAndDownAndFallHurts() throws Exception {
        startTraining();
        GameCanvas view = game.gameView;
        put(column(5), FLOOR, 0);
        hold(code(Canvas.RIGHT), 6);
        // Six ticks of RIGHT from column 5 must bring the player onto a step half a tile high.
        assertEquals("half a tile up the step", FLOOR - 128, view.playerY);
        holdUntil(code(Canvas.RIGHT), () -> view.playerX >= column(8));
        assertEquals("and down again", FLOOR, view.playerY);
        tap(code(Canvas.LEFT));
        ticks(2);
        assertEquals("turned", 1, view.playerAnim & 1);
        put(column(11), FLOOR, 1);
        int x = view.playerX;
        view.keyPressed(code(Canvas.LEFT));
        // The key is released at frame 2 of the 4-frame walk cycle. The next wait checks that the
        // step still goes on to frame 3 with the key up.
        until("a walk", () -> anim() == 10 && view.animFrame % 4 == 2);
        view.keyReleased(code(Canvas.LEFT));
        until("the second half of the step", () -> view.animFrame % 4 == 3);
        holdUntil(code(Canvas.LEFT), () -> anim() == 14);
        // 384 units is one and a half tiles, so the run must carry the player at least that far
        // left of x.
        assertTrue("a run goes a tile a step", view.playerX <= x - 384);
        put(column(57) + 128, FLOOR, 0);
        // The platform has to be at column 60, across the pit, before the player steps to the
        // edge.
        until("the platform to go", () -> view.actors[2].frameX == 60 * 256);
        tap(code(Canvas.DOWN));
        until("the hang over the pit", () -> anim() == 20);
        tap(code(Canvas.DOWN));
        // Dropping from the hang lands the player on the cave floor, and the fall must cost
        // health.
        until("the fall into the cave", () -> view.playerY == 13 * 256 && anim() == 0);
        assertTrue(view.health < 1024);
    }

    @Test
    public void climbHangDropJumpAndLadder() throws Exception {
        startTraining();
        GameCanvas view = game.gameView;
        put(column(3), FLOOR, 0);
        tap(code(Canvas.UP));
        until("a standing jump", () -> anim() == 58);
        until("the landing", () -> anim() == 0);
        put(column(11), FLOOR, 0);
        holdUntil(code(Canvas.RIGHT), () -> anim() == 22);
        assertEquals("onto the ledge", FLOOR - 256, view.playerY);
        put(column(14) + 128, FLOOR, 0);
        tap(code(Canvas.UP));
        until("the hang after the jump up", () -> anim() == 20);
        tap(code(Canvas.UP));
        until("the climb", () -> anim() == 0);
        assertEquals(FLOOR - 512, view.playerY);
        put(column(16) + 128, FLOOR - 512, 0);
        tap(code(Canvas.DOWN));
        until("the hang over the edge", () -> anim() == 20);
        tap(code(Canvas.DOWN));
        until("the drop", () -> anim() == 0);
        assertEquals(FLOOR, view.playerY);
        put(column(18), FLOOR, 0);
        tap('5');
        until("the running jump", () -> anim() == 38);
        until("the landing", () -> anim() == 0);
        // The running jump from column 18 must land exactly on column 20, at the same height.
        assertEquals("over the gap", column(20), view.playerX);
        assertEquals(FLOOR, view.playerY);
        put(column(21) + 128, FLOOR, 0);
        // After climbing to UPPER, a LEFT tap and then a DOWN tap must put the player on the
        // ladder (46), and holding DOWN climbs back to FLOOR.
        holdUntil(code(Canvas.UP), () -> view.playerY == UPPER);
        tap(code(Canvas.LEFT));
        tap(code(Canvas.DOWN));
        until("onto the ladder", () -> anim() == 46);
        holdUntil(code(Canvas.DOWN), () -> view.playerY == FLOOR);
    }

    @Test
    public void blockPushesAndPulls() throws Exception {
        startTraining();
        GameCanvas view = game.gameView;
        put(column(23) + 128, FLOOR, 0);
        tap('5');
        // '5' grips the block, and playerActor becomes the block's actor index, 4.
        until("a grip on the block", () -> anim() == 34 && view.playerActor == 4);
        hold(code(Canvas.RIGHT), 2);
        until("the push", () -> anim() == 32);
        // Each push or pull moves the block by one whole tile, from 24 to 25 tiles and back.
        assertEquals(25 * 256, view.actors[4].frameX);
        hold(code(Canvas.LEFT), 2);
        until("the pull", () -> anim() == 34);
        assertEquals(24 * 256, view.actors[4].frameX);
        tap('5');
        until("letting go", () -> anim() == 0 && view.playerActor == 0);
    }

    @Test
    public void blocksKeepTheirOwnTiles() throws Exception {
        startToMenu();
        GameCanvas view = game.gameView;
        // The flag is set before the level loads, so the loaded level reflects it. The asserts
        // then expect 8 actors, with tile 1 as the front tile of actor 5.
        view.tileFlags[1] |= 2;
        choose(0);
        screen(7);
        choose(1);
        screen(18);
        closeMessage();
        assertEquals("the doors as blocks", 8, view.actors.length);
        assertEquals("the block", 4, view.actors[4].frontTiles[0]);
        assertEquals("a door", 1, view.actors[5].frontTiles[0]);
    }
}
