/*
 * Background music: one looping MIDI player at a time. Without an audio device (or the file)
 * the game runs on in silence: every failure is swallowed and current stays null.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class Music {

    /** 0 = music off, above 0 = on. */
    public int mode;
    /** The playing (or paused) song; null when none. */
    public Player current;
    /** Volume while fading out, -1 when not fading. */
    private int fade = -1;
    private boolean paused;

    /**
     * Stops the old song and loops the MIDI file at path at full volume.
     */
    public void play(String path) {
        stop();
        try {
            InputStream in = getClass().getResourceAsStream(path);
            if (in == null) {
                throw new IOException("not found");
            }
            Player player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(-1);
            setVolume(player, 100);
            player.start();
            current = player;
        } catch (Exception e) {
            System.out.println(path + ": " + e);
            current = null;
        }
    }

    public void stop() {
        if (current != null) {
            try {
                current.stop();
            } catch (Exception e) {
            }
            current.close();
            current = null;
        }
        fade = -1;
        paused = false;
    }

    /**
     * Starts lowering the volume of the current song; update stops it after about ten frames.
     */
    public void fadeOut() {
        if (current != null && fade < 0) {
            fade = 100;
        }
    }

    /**
     * Advances a fade by one frame.
     */
    public void update() {
        if (fade >= 0) {
            fade -= 10;
            if (fade <= 0) {
                stop();
            } else {
                setVolume(current, fade);
            }
        }
    }

    public void pause() {
        if (current != null && !paused) {
            try {
                current.stop();
            } catch (Exception e) {
            }
            paused = true;
        }
    }

    /**
     * Restarts a paused song; otherwise does nothing.
     */
    public void resume() {
        if (paused) {
            paused = false;
            try {
                current.start();
            } catch (Exception e) {
            }
        }
    }

    private static void setVolume(Player player, int level) {
        VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
        if (volume != null) {
            volume.setLevel(level);
        }
    }
}
