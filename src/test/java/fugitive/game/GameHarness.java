package fugitive.game;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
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
    /** notifyDestroyed and platformRequest calls that reached the host. */
    public static Vector<String> hostCalls;

    public static GameWorld boot(String... properties) throws Exception {
        if (game != null) {
            game.gameThread = null;
            Thread.sleep(100);
        }
        File jad = File.createTempFile("bundle", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        for (String line : Files.readAllLines(Paths.get("src/main/resources/bundle.jad"))) {
            boolean replaced = false;
            for (String p : properties) {
                replaced |= p.startsWith(line.substring(0, line.indexOf(':') + 1));
            }
            if (!replaced) {
                out.write(line + "\n");
            }
        }
        for (String p : properties) {
            out.write(p + "\n");
        }
        out.close();
        MIDletBridge.clear();
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "unity.BundleMIDlet"});
        hostCalls = new Vector<String>();
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(GameHarness.class.getClassLoader(),
            new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
                if (method.getName().equals("notifyDestroyed") || method.getName().equals("platformRequest")) {
                    hostCalls.addElement(method.getName() + (method.getName().equals("platformRequest") ? " " + args[0] : ""));
                }
                return method.invoke(host, args);
            }));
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

    /** Leaves the title for the main menu. */
    public static GameWorld mainMenu(String... properties) throws Exception {
        GameWorld g = title(properties);
        press(g, FIRE);
        waitFor(() -> g.activeScene != null && g.activeScene.titleId == 37);
        return g;
    }

    /** Answers the language and sound questions and plays offline at the sign-up offer, up to the title. */
    public static GameWorld title(String... properties) throws Exception {
        GameWorld g = boot(properties);
        waitFor(() -> g.scenePhase == 3 || g.scenePhase == 4);
        if (g.scenePhase == 3) {
            press(g, FIRE);
            waitFor(() -> g.scenePhase == 4);
        }
        press(g, LEFT_SOFT);
        waitFor(() -> g.scenePhase == 6 || (g.flags & 0x1000) != 0);
        if (g.scenePhase == 6) {
            press(g, DOWN);
            press(g, FIRE);
        }
        waitFor(() -> (g.flags & 0x1000) != 0);
        return g;
    }

    /**
     * Holds the key for a few frames of the game loop, then lets it go; screens take keys after a second. The
     * keys go through the display's event thread, as a phone's do: a key handler that repaints and waits for
     * the paint would deadlock with that thread if it ran on the test's.
     */
    public static void press(GameWorld game, int keyCode) throws Exception {
        Thread.sleep(1100);
        MIDletBridge.getMIDletAccess(bundle).getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(120);
        if (MIDletBridge.getMIDletContext(bundle) != null && MIDletBridge.getMIDletAccess(bundle).getDisplayAccess() != null) {
            MIDletBridge.getMIDletAccess(bundle).getDisplayAccess().keyReleased(keyCode);
        }
        Thread.sleep(120);
    }

    /** Paints one frame of the game and hands back the strings it gave the screen's font. */
    public static java.util.List<String> shown(GameWorld game) {
        java.util.List<String> drawn = new java.util.ArrayList<String>();
        game.paint(new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                drawn.add(s);
            }
        });
        return drawn;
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
