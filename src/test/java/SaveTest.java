import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;

import static org.junit.Assert.assertEquals;

public class SaveTest extends GameTestCase {
    @Test
    public void progressOptionsKeysAndBestTimeAreReadBackOnNextStart() throws Exception {
        startToMenu();
        RecordStoreManager store = MIDletBridge.getRecordStoreManager();
        finishTraining();
        choose(3);
        screen(6);
        choose(2);
        screen(12);
        choose(2);
        until("music on", () -> (game.flags & 2) != 0);
        game.destroyApp(true);
        start(store);
        until("the main menu", () -> game.state >= 2);
        assertEquals(8 | 2, game.flags);
    }
}
