/*
 * Runs the application lifecycle: start creates the SoundEffects helper once, sets the menu and
 * sound flags and calls play(1); pause and destroy forward to it.
 */
import unity.Bundlet;

public final class GameMidlet
    extends Bundlet {

    public boolean inMenu;
    public boolean soundEnabled;
    private SoundEffects sound;

    public void startApp() {
        if (sound == null) {
            sound = new SoundEffects(this);
        }
        inMenu = true;
        soundEnabled = true;
        sound.play(1);
    }

    public void pauseApp() {
        sound.pausePlayer();
    }

    public void destroyApp(boolean unconditional) {
        sound.release();
    }
}
