/*
 * Plays one MIDI resource at a time through a single static Player, with a volume fade on stop and
 * pause and resume wrappers. play() first fades out and closes any open player, then creates and
 * starts the new one. fadeOut() closes the player and clears it, and pause and resume do nothing
 * while no player is open.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements PlayerListener {
    private static Player player = null;
    private static VolumeControl volume;
    private static PlayerListener listener = null;

    public final void playerUpdate(Player player, String event, Object eventData) {
    }

    /**
     * loopCount goes straight to setLoopCount. A failure at any step is printed with the resource
     * path, leaving player null or unstarted.
     */
    public static void play(String resourcePath, int loopCount) {
        if (player != null) {
            fadeOut(10);
        }

        try {
            Thread.sleep(50L);
            InputStream inputStream = "".getClass().getResourceAsStream(resourcePath);
            player = Manager.createPlayer(inputStream, "audio/midi");
            // One listener instance is shared by every player and removed again in fadeOut.
            if (listener == null) {
                listener = new MidiPlayer();
            }

            player.addPlayerListener(listener);
            player.setLoopCount(loopCount);
            player.start();
            volume = (VolumeControl)player.getControl("VolumeControl");
        } catch (Exception e) {
            System.out.println("sound id:" + resourcePath);
            e.printStackTrace();
        }

    }

    /**
     * Lowers the volume in steps of 100 every 5 ms until it reaches 0, then removes the listener,
     * closes the player and clears it.
     */
    public static void fadeOut(int speed) {
        try {
            if (player != null) {
                int level = volume.getLevel();

                while(level > 0) {
                    level -= 100;
                    if (level < 0) {
                        level = 0;
                    }

                    volume.setLevel(level);

                    try {
                        Thread.sleep(5L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                player.removePlayerListener(listener);
                player.close();
                player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A missing or failing volume control still releases the player.
            player.close();
            player = null;
        }

    }

    /**
     * Errors from stop are ignored, as are errors from start in resume.
     */
    public static void pause() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }

    }

    public static void resume() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Exception e) {
        }

    }
}
