/*
 * Plays one short sound at a time through a single MMAPI Player held in player. Each play call
 * closes any current player, builds a resource path and MIME type from the effect number, then
 * realizes, prefetches and starts a new player at volume 65. The object listens to its own
 * players, so at end of media it may start effect 1 again, depending on the pending flags and the
 * midlet's sound settings. Every stop path tears the player down in the same stop, deallocate,
 * close order.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import unity.Bundlet;

public final class SoundEffects
    implements PlayerListener {

    public SoundEffects(GameMidlet midlet) {
        player = null;
        this.midlet = midlet;
        display = Bundlet.getDisplay(midlet);
        stopRequested = false;
    }

    public final void pausePlayer() {
        stopPlayer();
    }

    /**
     * After release, display is null, so a later vibrate throws an exception that its own catch
     * swallows.
     */
    public final void release() {
        stopPlayer();
        midlet = null;
        display = null;
        System.gc();
    }

    /**
     * Synchronized, so two play calls, including one from playerUpdate, cannot interleave; the
     * stop paths are not synchronized. Any failure is swallowed, leaving player null or holding a
     * partly set up player.
     */
    public final synchronized void play(int effect) {
        try {
            if (player != null){
                player.stop();
                player.deallocate(); // free memory used by player
                player.close();      // release player resources
                player = null;
            }
            // Example: effect 3 gives the path "/fx_nitro.mid" and "audio/midi". If null comes
            // back, prefetch throws and the catch leaves player null.
            player = createFxPlayer(effect);
            (player).prefetch();
            player.start();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Unlike stopPlayer, there is no null check here. With no player, the NullPointerException is
     * caught and stopRequested stays unchanged, so it is set only when a live player was closed.
     */
    public final void stop() {
        try {
            player.stop();
            player.deallocate(); // free memory used by player
            player.close();      // release player resources
            player = null;
            stopRequested = true;
        } catch (Exception e) {
        }
        System.gc();
    }

    public final void onHide() {
        stopPlayer();
    }

    public final void onDestroy() {
        stopPlayer();
    }

    public final void vibrate() {
        try {
            display.vibrate(500);
        } catch (Exception exception) {
            return;
        }
    }

    public final boolean isLoopTrack(int instrument) {
        switch (instrument) {
        default:
        case 2:
            return false;

        case 1:
            return true;
        }
    }

    /**
     * Null-safe teardown shared by pausePlayer, release, onHide and onDestroy. If stop or close
     * throws, player keeps its old reference.
     */
    private void stopPlayer() {
        if (player == null)
            return;
        try {
            player.stop();
            player.deallocate(); // free memory used by player
            player.close();      // release player resources
            player = null;
        } catch (Exception e) {
        }
    }

    /**
     * The type lookup runs once for the extension and once for the MIME type, and the two must
     * agree; effect 8 yields "/fx_impact_small.mid".
     */
    private Player createFxPlayer(int effect) {
        return createPlayer((new StringBuffer()).append("/").append(getFxName(effect)).append(".").append(getFileExtension(getFxType(effect))).toString(), getMimeType(getFxType(effect)));
    }

    /**
     * On any exception, the player built so far is returned: null if the stream or Manager call
     * failed, or a realized player if a later step failed. The stream is closed in both cases.
     */
    private Player createPlayer(String resourcePath, String mime) {
        Player fxPlayer = null;
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream(resourcePath);
            fxPlayer = Manager.createPlayer(is, mime);
            fxPlayer.realize();
            fxPlayer.setLoopCount(1);
            fxPlayer.addPlayerListener(this);
            VolumeControl vc = (VolumeControl) fxPlayer.getControl("VolumeControl");
            vc.setLevel(65);
        } catch (Exception e) {
            return fxPlayer;
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (Exception e) {
            }
        }
        return fxPlayer;
    }

    /**
     * Effects 2 and 4 share the countdown sound, and 0 or any unlisted number falls back to the
     * menu tune.
     */
    private String getFxName(int effect) {
        switch (effect) {

        case 1:
        default:
            return "fx_menutune";

        case 4:
        case 2:
            return "fx_countdown";

        case 8:
            return "fx_impact_small";

        case 5:
            return "fx_superdrift";

        case 7:
            return "fx_lapcount";

        case 6:
            return "fx_go";

        case 3:
            return "fx_nitro";
        }
    }

    private int getFxType(int effect) {
        switch (effect) {
        default:
        case 0:
            return 1;
        }
    }

    /**
     * Type 0 is WAV and every other type MIDI; getFileExtension keeps the same mapping so the file
     * suffix matches the MIME type.
     */
    private String getMimeType(int fxType) {
        switch (fxType) {
        case 0:
            return "audio/x-wav";

        default:
        case 1:
            return "audio/midi";
        }
    }

    private String getFileExtension(int fxType) {
        switch (fxType) {
        case 0:
            return "wav";

        default:
        case 1:
            return "mid";
        }
    }

    /**
     * A replay goes through the synchronized play, which closes the player that sent this event
     * before starting a new one. The menu branch clears fxPending whether or not sound is on, and
     * it is checked before musicPending.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals("stopped")) {
            return;
        }
        if (event.equals("endOfMedia")) {
            if (fxPending && midlet.inMenu && sfxEnabled) {
                if (midlet.soundEnabled) {
                    fxPending = false;
                    play(1);
                    return;
                }
                fxPending = false;
                return;
            }
            if (musicPending && midlet.soundEnabled && sfxEnabled) {
                musicPending = false;
                play(1);
                return;
            }
        }
    }

    private GameMidlet midlet;
    private Player player;
    private Display display;
    private boolean sfxEnabled;
    private boolean fxPending;
    private boolean musicPending;
    public boolean stopRequested;
}
