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
    public TombRaiderMIDlet game;

    /** Starts the MIDlet; with a store, the record store of an earlier run is kept. */
    public final TombRaiderMIDlet start(RecordStoreManager store) throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "TombRaiderMIDlet"});
        if (store != null) {
            ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
        }
        game = (TombRaiderMIDlet) MIDletBridge.getCurrentMIDlet();
        return game;
    }

    /** Starts the game and skips the pictures up to the main menu. */
    public final void startToMenu() throws Exception {
        start(null);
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
        if (game != null && MIDletBridge.getCurrentMIDlet() == game) {
            game.destroyApp(true);
        }
        MIDletBridge.getRecordStoreManager().deleteStores();
    }

    public final int code(int gameAction) {
        return game.gameView.getKeyCode(gameAction);
    }

    /** Presses and releases a key within one tick: the game sees it for one tick. */
    public final void tap(int keyCode) throws Exception {
        game.gameView.keyPressed(keyCode);
        game.gameView.keyReleased(keyCode);
        ticks(2);
    }

    /** Holds a key for the given number of ticks. */
    public final void hold(int keyCode, int count) throws Exception {
        game.gameView.keyPressed(keyCode);
        ticks(count);
        game.gameView.keyReleased(keyCode);
        ticks(2);
    }

    public final void ticks(int count) throws InterruptedException {
        Thread.sleep(count * 100L + 20);
    }

    /** Waits for a menu to finish sliding in. */
    public final void settle() throws Exception {
        until("the menu", () -> game.slideTimer == 0 && game.actionTimer == 0);
        ticks(1);
    }

    /** Moves the cursor to a menu entry and chooses it. */
    public final void choose(int entry) throws Exception {
        settle();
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
        for (int i = 0; i < 750 && !check.holds(); i++) {
            Thread.sleep(20);
        }
        assertTrue("waited for " + what + ", state " + game.state, check.holds());
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    /** The saved record, or null when nothing was saved. */
    public final byte[] savedRecord() {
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

    /** Finishes the training level: walks right to the exit door and goes up. */
    public final void finishTraining() throws Exception {
        choose(0);
        screen(7);
        choose(1);
        screen(18);
        playToExit();
        screen(8);
    }

    /** In a level: closes the intro message, walks right to the door at the wall and goes up through it. */
    public final void playToExit() throws Exception {
        until("the intro", () -> game.gameView.messageBox != null);
        ticks(6);
        tap('#');
        until("the message to close", () -> game.gameView.messageBox == null);
        holdUntil(code(Canvas.RIGHT), () -> game.gameView.playerX >> 8 == 8);
        tap(code(Canvas.UP));
        until("the door", () -> game.gameView.transitionTicks != 0);
    }

    /** Holds a key until the check holds, then lets go and waits for Lara to stand. */
    public final void holdUntil(int keyCode, Check check) throws Exception {
        game.gameView.keyPressed(keyCode);
        until("a move", check);
        game.gameView.keyReleased(keyCode);
        until("Lara to stand", () -> (game.gameView.playerAnim & -2) == 0 || (game.gameView.playerAnim & -2) == 8);
    }
}
