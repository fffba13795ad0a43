/*
 * Boots the game through GameHarness and checks what the first boots write to record stores: the
 * language byte and the four ints of the config record. It also checks that a second FF43D started
 * on the same stores skips the prompts, and that an unreadable config record is replaced.
 */
package fugitive.game;

import static fugitive.game.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.ixtatec.ff43d.FF43D;

public class BootTest {

    /**
     * Reads record 1 of "config" as four big-endian ints. A record shorter than 16 bytes throws
     * EOFException.
     */
    static int[] config() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("config")));
        return new int[] {in.readInt(), in.readInt(), in.readInt(), in.readInt()};
    }

    static GameWorld game(FF43D engine) throws Exception {
        // The engine's world field is private, so it is read by reflection.
        java.lang.reflect.Field f = FF43D.class.getDeclaredField("world");
        f.setAccessible(true);
        return (GameWorld) f.get(engine);
    }

    @Test
    public void firstBootAsksForTheLanguageAndASecondBootDoesNot() throws Exception {
        GameWorld g = boot("OPERATORCOMMUNITY: NONE");
        waitFor(() -> g.scenePhase == 3);
        press(g, DOWN);
        press(g, FIRE);
        waitFor(() -> g.scenePhase == 4);
        assertEquals(1, record("currentLanguage2")[0]);
        assertEquals(1, g.langIndex);

        // Starts a second engine directly in the same emulator. It reads the stores the first boot
        // wrote, so it should reach phase 4 with language 1 without any key presses.
        FF43D again = new FF43D();
        again.startApp();
        GameWorld second = game(again);
        waitFor(() -> second.scenePhase >= 2);
        waitFor(() -> second.scenePhase == 4);
        assertEquals(1, second.langIndex);
        // Clears the field the same way GameHarness.boot does before its next boot.
        second.gameThread = null;
    }

    @Test
    public void soundAnswerIsStoredInConfig() throws Exception {
        GameWorld g = boot("OPERATORCOMMUNITY: NONE");
        waitFor(() -> g.scenePhase == 3);
        press(g, FIRE);
        waitFor(() -> g.scenePhase == 4);
        press(g, RIGHT_SOFT);
        waitFor(() -> g.scenePhase > 4);
        int[] c = config();
        assertEquals(38, c[0]);
        // Slot 2 is the one MenuTest's volume test compares with volumeLevel.
        assertEquals(0, c[2]);
    }

    @Test
    public void badConfigRecordIsRewrittenWithDefaults() throws Exception {
        boot("OPERATORCOMMUNITY: NONE");
        RecordStore rs = RecordStore.openRecordStore("config", true);
        // Overwrites record 1 with sixteen zero bytes, or adds it if the store is empty. The next
        // start must replace it, so its first int reads 38 again.
        byte[] bad = new byte[16];
        if (rs.getNumRecords() == 0) rs.addRecord(bad, 0, 16); else rs.setRecord(1, bad, 0, 16);
        rs.closeRecordStore();
        FF43D again = new FF43D();
        again.startApp();
        GameWorld g = game(again);
        waitFor(() -> g.scenePhase >= 2);
        assertEquals(38, config()[0]);
        g.gameThread = null;
    }

    @Test
    public void bootReachesTheMainMenu() throws Exception {
        GameWorld g = mainMenu();
        assertEquals(79, g.activeScene.items[g.activeScene.selected].textId);
    }
}
