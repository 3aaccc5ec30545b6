/*
 * Timer callback that waits while drawReady or painting is set, then holds drawReady while running
 * fixed 100 ms game ticks, and finally applies key changes and sleeps 5 ms.
 */
import java.util.TimerTask;

public class GameLoopTask extends TimerTask {
    public TombRaiderMIDlet game;
    public int lastTickTime;

    public GameLoopTask(TombRaiderMIDlet game) {
        this.game = game;
    }

    public final synchronized void run() {
        int currentTime = (int) System.currentTimeMillis();
        while (game.drawReady || game.painting) {
        }
        game.drawReady = true;
        // Run fixed 100 ms ticks until the game has caught up with the current time
        while (lastTickTime == 0 || currentTime - lastTickTime >= 100) {
            game.tick();
            // The first run ticks once and starts the clock at now; with lastTickTime 1000 and now
            // 1250, two ticks run and the leftover 50 ms carries over.
            if (lastTickTime == 0) {
                lastTickTime = (int) System.currentTimeMillis();
            } else {
                lastTickTime += 100;
            }
        }
        game.drawReady = false;
        game.gameView.applyKeyChanges();
        try {
            Thread.sleep(5L);
        } catch (Exception ignore) {
        }
    }
}
