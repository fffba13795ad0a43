/*
 * Checks the bundle's launcher list end to end. Each test boots a fresh headless emulator and
 * waits for the List to become current. It then fires the list's commands the way the emulator
 * would and reads private fields by reflection. It polls with waitFor wherever the bundle's own
 * threads must catch up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.Sequence;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

import unity.BundleMIDlet;

/**
 * Boots the bundle in MicroEmulator's headless host with the README's arguments and works it as
 * the emulator does: a List command reaches the listener through the display, pause comes
 * through the MIDlet's access. The host is wrapped only to see notifyDestroyed.
 */
public class BundleTest {

    private BundleMIDlet bundle;
    private List menu;
    /**
     * Written by the proxy on whichever thread calls notifyDestroyed and read on the test thread,
     * hence volatile.
     */
    private volatile boolean destroyed;

    @Before
    public void startBundle() throws Exception {
        // Drops the previous test's emulator state, so getCurrentMIDlet below returns the MIDlet
        // this boot creates.
        MIDletBridge.clear();
        Headless.main(new String[] {"--appclassloader", "system",
            "--propertiesjad", "src/main/resources/bundle.jad", "unity.BundleMIDlet"});
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        // Installed after Headless.main has created the host. Every call passes through unchanged;
        // the |= keeps the flag true once notifyDestroyed has been seen.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
                destroyed |= method.getName().equals("notifyDestroyed");
                return method.invoke(host, args);
            }));
        bundle = (BundleMIDlet) MIDletBridge.getCurrentMIDlet();
        // Polls because the list is shown asynchronously. A null current displayable keeps
        // polling, but a current non-List throws ClassCastException at once, since this waitFor
        // lets exceptions through.
        menu = waitFor(() -> (List) Display.getDisplay(bundle).getCurrent());
    }

    @Test
    public void okOnTheSecondEntryStartsGameMidlet() throws Exception {
        assertEquals(2, menu.size());
        assertEquals("The Fast and the Furious Tokyo", menu.getString(1));
        menu.setSelectedIndex(1, true);
        choose("Ok");
        // Waits for both conditions: activeMidlet must be a GameMidlet and its inMenu flag must be
        // set, so a game that is created but still starting is not accepted yet.
        GameMidlet game = waitFor(() -> {
            Object active = field(bundle, "activeMidlet");
            return active instanceof GameMidlet && ((GameMidlet) active).inMenu ? (GameMidlet) active : null;
        });
        assertTrue(game.soundEnabled);
        // Starting the game must not replace the bundle's list as the current displayable.
        assertSame(menu, Display.getDisplay(bundle).getCurrent());
        assertFalse(destroyed);
    }

    @Test
    public void exitEndsTheSuite() throws Exception {
        // The next line asserts without waiting, so the Exit command must reach notifyDestroyed
        // before commandAction returns.
        choose("Exit");
        assertTrue(destroyed);
        assertNull(field(bundle, "activeMidlet"));
    }

    @Test
    public void gameMidletPlaysTheMenuTuneUntilPaused() throws Exception {
        menu.setSelectedIndex(1, true);
        choose("Ok");
        Object sound = waitFor(() -> {
            Object active = field(bundle, "activeMidlet");
            return active == null ? null : field(active, "sound");
        });
        Player player = waitFor(() -> {
            // The player field stays null until sound starts, so this polls until a player exists
            // and is STARTED.
            Player p = (Player) field(sound, "player");
            return p != null && p.getState() == Player.STARTED ? p : null;
        });
        assertEquals("fx_menutune", trackName((Sequence) field(player, "sequence")));

        // Pauses through the MIDlet access, as the emulator does. The following asserts do not
        // wait, so pausing must close and drop the player synchronously.
        MIDletBridge.getMIDletAccess(bundle).pauseApp();
        assertNull(field(sound, "player"));
        assertEquals(Player.CLOSED, player.getState());
    }

    private void choose(String label) throws Exception {
        // getCommands is not public on Displayable, hence reflection. Every command whose label
        // matches is fired; if none matches, nothing happens and no error is raised.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(menu)) {
            if (((Command) c).getLabel().equals(label))
                MIDletBridge.getMIDletAccess(bundle).getDisplayAccess().commandAction((Command) c, menu);
        }
    }

    private static String trackName(Sequence sequence) {
        // Assumes the first event of track 0 is a MetaMessage, such as a track-name event. Any
        // other message type throws ClassCastException. The bytes are decoded with the platform
        // default charset.
        MidiEvent first = sequence.getTracks()[0].get(0);
        return new String(((MetaMessage) first.getMessage()).getData());
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class, so a field declared in a superclass
        // throws NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static <T> T waitFor(Callable<T> found) throws Exception {
        // Tries 500 times with a 10 ms sleep between tries, so the limit is about 5 seconds plus
        // the time spent in the calls.
        for (int i = 0; i < 500; i++) {
            T t = found.call();
            if (t != null)
                return t;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
