import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unity.BundleMIDlet;

public class BundleTest {

    // Starts the bundle in MicroEmulator's headless host, as the README's start command does in a window.
    static BundleMIDlet startBundle() throws Exception {
        MIDletBridge.clear();
        Thread host = new Thread() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--propertiesjad", "src/main/resources/bundle.jad", "unity.BundleMIDlet"});
            }
        };
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 200; i++) {
            if (MIDletBridge.getCurrentMIDlet() instanceof BundleMIDlet
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof List) {
                return (BundleMIDlet) MIDletBridge.getCurrentMIDlet();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the bundle list did not show");
    }

    static List list(BundleMIDlet bundle) {
        return (List) Display.getDisplay(bundle).getCurrent();
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void okOnSecondEntryStartsGameMidletWithItsMenuTune() throws Exception {
        final BundleMIDlet bundle = startBundle();
        List menu = list(bundle);
        assertEquals(2, menu.size());
        menu.setSelectedIndex(1, true);
        bundle.commandAction(new Command("Ok", Command.OK, 1), menu);
        waitFor(() -> field(bundle, "activeMidlet") != null);
        GameMidlet game = (GameMidlet) field(bundle, "activeMidlet");
        waitFor(() -> game.sound != null && field(game.sound, "player") != null);
        assertTrue(game.inMenu && game.soundEnabled);
        Player player = (Player) field(game.sound, "player");
        assertEquals(Player.STARTED, player.getState());

        bundle.pauseApp();
        assertTrue(field(game.sound, "player") == null);
    }

    @Test
    public void exitEndsTheSuite() throws Exception {
        BundleMIDlet bundle = startBundle();
        bundle.commandAction(new Command("Exit", Command.BACK, 2), list(bundle));
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != bundle);
        assertNotSame(bundle, MIDletBridge.getCurrentMIDlet());
    }
}
