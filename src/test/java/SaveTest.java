/*
 * Finishes training and mutes music, then ends the MIDlet and boots a new one on the same record
 * store manager. The new instance must read the flags, the key bindings and the found pickups back
 * from the saved record.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class SaveTest extends GameTestCase {
    @Test
    public void progressOptionsKeysAndCollectionAreReadBackOnNextStart() throws Exception {
        finishTraining();
        RecordStoreManager store = MIDletBridge.getRecordStoreManager();
        choose(3);
        screen(6);
        choose(2);
        screen(12);
        choose(2);
        until("music muted", () -> (game.flags & 2) != 0);
        byte[] keys = game.keyBindings.clone();
        byte[] found = game.gameView.pickupFlags.clone();
        game.destroyApp(true);
        start(store);
        until("the main menu", () -> game.state >= 2);
        // Music's bit 2 must come back together with 8, the value startWithSave also writes into
        // the flags byte.
        assertEquals(8 | 2, game.flags);
        assertArrayEquals(keys, game.keyBindings);
        assertArrayEquals(found, game.gameView.pickupFlags);
    }
}
