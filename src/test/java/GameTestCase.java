import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts the real MIDlet in headless MicroEmulator, with an empty record store, and plays it by keys. */
public abstract class GameTestCase {
    /**
     * Replaced on each start; the other helpers read this field, so they always act on the latest
     * MIDlet.
     */
    public TombRaiderMIDlet game;

    /** Starts the MIDlet; with a store, the record store of an earlier run is kept. */
    public final TombRaiderMIDlet start(RecordStoreManager store) throws Exception {
        // With the system class loader the MIDlet class is the one the tests compiled against, so
        // the cast below and the direct field reads work.
        Headless.main(new String[] {"--usesystemclassloader", "TombRaiderMIDlet"});
        // Hands over the store manager of an earlier run, so the next reads see its stores. With
        // null, the stores Headless starts with are kept.
        if (store != null) {
            ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
        }
        game = (TombRaiderMIDlet) MIDletBridge.getCurrentMIDlet();
        return game;
    }

    /** Starts the game and skips the pictures up to the main menu. */
    public final void startToMenu() throws Exception {
        start(null);
        // Waits for state 2 or later. Then '#' is pressed once a tick until state 6, whichever
        // picture is showing.
        until("the pictures", () -> game.state >= 2);
        while (game.state != 6) {
            tap('#');
            ticks(1);
        }
        settle();
    }

    /** Ends the MIDlet as the host would, then empties the record store for the next test. */
    @After
    public final void stop() throws Exception {
        // Skips a MIDlet that has already ended. The exit test ends it through the game's own
        // menu.
        if (game != null && MIDletBridge.getCurrentMIDlet() == game) {
            game.destroyApp(true);
        }
        // Every test starts from an empty record store, so savedRecord() is null until the game
        // saves.
        MIDletBridge.getRecordStoreManager().deleteStores();
    }

    public final int code(int gameAction) {
        // Goes through the canvas rather than a fixed key, so the helpers follow the game's own
        // mapping of actions to keys.
        return game.gameView.getKeyCode(gameAction);
    }

    /** Presses and releases a key within one tick: the game sees it for one tick. */
    public final void tap(int keyCode) throws Exception {
        game.gameView.keyPressed(keyCode);
        game.gameView.keyReleased(keyCode);
        // The release comes right after the press, before any tick. The two ticks give the game
        // time to act on the key.
        ticks(2);
    }

    /** Holds a key for the given number of ticks. */
    public final void hold(int keyCode, int count) throws Exception {
        game.gameView.keyPressed(keyCode);
        ticks(count);
        game.gameView.keyReleased(keyCode);
        // Waits two ticks after the release, as tap does.
        ticks(2);
    }

    public final void ticks(int count) throws InterruptedException {
        // One tick is taken as 100 ms, plus a 20 ms margin; for example, ticks(3) sleeps 320 ms.
        Thread.sleep(count * 100L + 20);
    }

    /** Waits for a menu to finish sliding in. */
    public final void settle() throws Exception {
        // Both timers must be 0; the extra tick lets the settled menu take keys.
        until("the menu", () -> game.slideTimer == 0 && game.actionTimer == 0);
        ticks(1);
    }

    /** Moves the cursor to a menu entry and chooses it. */
    public final void choose(int entry) throws Exception {
        settle();
        // Taps one step at a time and looks again after each, since the cursor may jump over
        // entries. After 20 taps FIRE is pressed wherever the cursor stands.
        for (int i = 0; i < 20 && game.selectedIndex != entry; i++) {
            tap(code(game.selectedIndex < entry ? Canvas.DOWN : Canvas.UP));
            ticks(1);
        }
        tap(code(Canvas.FIRE));
    }

    public final void screen(int state) throws Exception {
        until("screen " + state, () -> game.state == state);
    }

    public final void until(String what, Check check) throws Exception {
        // Polls every 20 ms, up to 750 times, which is about 15 s. The check runs once more for
        // the assertion, so a late true still passes.
        for (int i = 0; i < 750 && !check.holds(); i++) {
            Thread.sleep(20);
        }
        assertTrue("waited for " + what + ", state " + game.state, check.holds());
    }

    /**
     * Unlike Runnable or Supplier, the check may throw, so a lambda can read game state that
     * throws.
     */
    public interface Check {
        boolean holds() throws Exception;
    }

    /** The saved record, or null when nothing was saved. */
    public final byte[] savedRecord() {
        // Any exception, such as a missing store or no record 1, gives null.
        try {
            RecordStore store = RecordStore.openRecordStore("TombRaider1", false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return record;
        } catch (Exception e) {
            return null;
        }
    }

    public final String text(int item) {
        return new String(game.items[item].chars);
    }

    /** Starts the training level from the main menu and closes its intro message. */
    public final void startTraining() throws Exception {
        startToMenu();
        choose(0);
        screen(7);
        choose(1);
        screen(18);
        closeMessage();
    }

    /** Waits for a level message to show, then closes it with a key. */
    public final void closeMessage() throws Exception {
        until("a message", () -> game.gameView.messageBox != null);
        ticks(6);
        tap('#');
        until("the message to close", () -> game.gameView.messageBox == null);
    }

    /** Puts Lara, between two ticks, standing at x, y of the map, facing right (0) or left (1). */
    public final void put(int x, int y, int facing) throws Exception {
        GameCanvas view = game.gameView;
        // Holding the ticker's lock makes the change fall between two ticks, never halfway through
        // one.
        synchronized (game.ticker) {
            view.playerActor = 0;
            view.playerX = x;
            view.playerY = y;
            view.playerAnim = facing;
            view.animFrame = 0;
            view.cameraX = -10000;
        }
        ticks(2);
    }

    /** The left half of a map column, where Lara stands. */
    public static int column(int column) {
        // A column is 256 map units; for example, column(5) = 1344, and column(n) >> 8 gives n
        // back.
        return column * 256 + 64;
    }

    /**
     * FLOOR is 10 × 256 and UPPER is 6 × 256, in map units.
     */
    public static final int FLOOR = 2560, UPPER = 1536;

    /** Starts the game from a saved record: flags 8, default keys, the given unlocked levels and kept level states. */
    public final void startWithSave(int unlocked, int health, int weapon, int ammo, byte[] inventory) throws Exception {
        startToMenu();
        RecordStoreManager store = MIDletBridge.getRecordStoreManager();
        // The store manager is taken before the MIDlet ends, so the rewritten store is the one the
        // next start reads.
        game.destroyApp(true);
        // Layout: [1] flags; [2..8] the seven key bindings; [9] unlocked levels; for each of 14
        // levels, health as two big-endian bytes at 10 + 2·level, weapon at 38 + level, ammo at 52
        // + level, and 32 inventory slots from 66 + 32·level, so the last level ends at 513. Bytes
        // 514, 515 and 517 stay 0.
        byte[] record = new byte[518];
        record[0] = 1;
        record[1] = 8;
        System.arraycopy(new byte[] {2, 8, 4, 6, 5, 0, 11}, 0, record, 2, 7);
        record[9] = (byte) unlocked;
        for (int level = 0; level < 14; level++) {
            record[10 + level * 2] = (byte) (health >> 8);
            record[11 + level * 2] = (byte) health;
            record[38 + level] = (byte) weapon;
            record[52 + level] = (byte) ammo;
            for (int slot = 0; slot < 32; slot++) {
                // Slots past the given inventory are filled with -1.
                record[66 + level * 32 + slot] = slot < inventory.length ? inventory[slot] : -1;
            }
        }
        record[516] = 3;
        // deleteRecordStore throws when no such store exists, so the store must be there at this
        // point.
        RecordStore.deleteRecordStore("TombRaider1");
        RecordStore saved = RecordStore.openRecordStore("TombRaider1", true);
        saved.addRecord(record, 0, record.length);
        saved.closeRecordStore();
        start(store);
        // Matching unlockedLevels shows the record was read, not a fresh default.
        until("the saved game", () -> game.state >= 2 && game.unlockedLevels == unlocked);
        while (game.state != 6) {
            tap('#');
            ticks(1);
        }
    }

    /** Waits for the level map to slide in and its cursor to stop. */
    public final void mapSettled() throws Exception {
        until("the map's cursor", () -> game.slideTimer == 0 && game.scrollPos == game.scrollTarget);
    }

    /** From the main menu, through the adventure menu, the map's cursor on the given level. */
    public final void toMap(int screen, int level) throws Exception {
        choose(1);
        screen(8);
        // Screen 9 is reached by entry 0; any other screen by entry 1.
        choose(screen == 9 ? 0 : 1);
        screen(screen);
        mapSettled();
        // Shift binds looser than minus, so this is (level - 1) << 8; level 4 gives 768.
        while (game.scrollPos != level - 1 << 8) {
            tap(code(game.scrollPos < level - 1 << 8 ? Canvas.DOWN : Canvas.UP));
            until("the map's cursor", () -> game.scrollPos == game.scrollTarget);
        }
    }

    /** Takes the key, gives it to the receptacle and picks up the idol it gives. */
    public final void takeIdol() throws Exception {
        put(column(27), UPPER, 0);
        tap(code(Canvas.DOWN));
        until("the key", () -> game.gameView.inventory[0] == 4);
        put(column(28), UPPER, 0);
        tap('5');
        until("the inventory", () -> game.gameView.inMenu);
        tap('5');
        // pickupSpecs has four bytes per pickup, so [20] is pickup 5. It holds 7 once the idol
        // appears and -1 once it is taken.
        until("the idol", () -> game.gameView.pickupSpecs[5 * 4] == 7);
        put(column(27), UPPER, 0);
        tap(code(Canvas.DOWN));
        until("Lara to take the idol", () -> game.gameView.pickupSpecs[5 * 4] == -1);
    }

    /** Pulls the lever, which opens the exit, then goes up at the exit door. */
    public final void leaveLevel() throws Exception {
        put(column(29), UPPER, 0);
        tap('5');
        until("the lever", () -> game.gameView.switchStates[0] == 1);
        until("the camera to come back", () -> game.gameView.cutsceneTimer == -1);
        put(column(66), FLOOR, 0);
        tap(code(Canvas.UP));
        until("the exit", () -> game.gameView.transitionTicks != 0);
    }

    /** Finishes the training level by the lever and the exit; the game shows screen 8. */
    public final void finishTraining() throws Exception {
        startTraining();
        leaveLevel();
        screen(8);
    }

    /** Holds a key until the check holds, then lets go and waits for Lara to stand. */
    public final void holdUntil(int keyCode, Check check) throws Exception {
        game.gameView.keyPressed(keyCode);
        until("a move", check);
        game.gameView.keyReleased(keyCode);
        // & -2 clears the low bit, the facing that put stores in playerAnim, so both facings match
        // anim 0 or 8.
        until("Lara to stand", () -> (game.gameView.playerAnim & -2) == 0 || (game.gameView.playerAnim & -2) == 8);
    }
}
