// Stand-in for the Nokia UI API's Sound, which only a Nokia phone carries:
// it hands the WAV data to javax.microedition.media where the host can play it.
// Not packed into the MIDlet jar.
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {
    private byte[] data;
    private Player player;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        player = null;
    }

    public void play(int loops) {
        try {
            if (player == null) {
                player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
                player.prefetch();
            }
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
        }
    }

    public void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }
}
