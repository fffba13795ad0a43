package fugitive.game;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unity.BundleMIDlet;

/**
 * Boots the bundle in MicroEmulator's headless host with the README's JAD (plus any extra
 * properties), chooses the first entry with the list's Ok command and hands back the game's canvas.
 */
public final class GameHarness {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public static BundleMIDlet bundle;
    public static GameWorld game;

    public static GameWorld boot(String... properties) throws Exception {
        if (game != null) {
            game.gameThread = null;
            Thread.sleep(100);
        }
        File jad = File.createTempFile("bundle", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write(new String(Files.readAllBytes(Paths.get("src/main/resources/bundle.jad"))));
        for (String p : properties) {
            out.write(p + "\n");
        }
        out.close();
        MIDletBridge.clear();
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "unity.BundleMIDlet"});
        bundle = (BundleMIDlet) MIDletBridge.getCurrentMIDlet();
        List menu = waitFor(() -> (List) Display.getDisplay(bundle).getCurrent());
        menu.setSelectedIndex(0, true);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(menu)) {
            if (((Command) c).getLabel().equals("Ok")) {
                bundle.commandAction((Command) c, menu);
            }
        }
        game = waitFor(() -> Display.getDisplay(bundle).getCurrent() instanceof GameWorld
            ? (GameWorld) Display.getDisplay(bundle).getCurrent() : null);
        return game;
    }

    /** Holds the key for a few frames of the game loop, then lets it go; screens take keys after a second. */
    public static void press(GameWorld game, int keyCode) throws Exception {
        Thread.sleep(1100);
        game.keyPressed(keyCode);
        Thread.sleep(120);
        game.keyReleased(keyCode);
        Thread.sleep(120);
    }

    public static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    public static <T> T waitFor(Callable<T> found) throws Exception {
        for (int i = 0; i < 1500; i++) {
            T t = null;
            try {
                t = found.call();
            } catch (RuntimeException e) {
            }
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
