/*
 * Runs whole races through the emulated display and supplies the helpers RaceRulesTest imports:
 * key sends raw key events, within polls a condition against a deadline, and race, play and start
 * take the main menu to a running race. Tests steer with key or press and read the outcome from
 * GameWorld fields, so each check waits with within instead of asserting at once.
 */
package fugitive.game;

import static fugitive.game.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs of a race: from the Play menu to its result, pause, cheats and the demo. */
public class RaceTest {

    /**
     * Sends a raw press or release to the running MIDlet's display, so a key such as UP can stay
     * held across waits.
     */
    static void key(int code, boolean down) {
        if (down) {
            MIDletBridge.getMIDletAccess(bundle).getDisplayAccess().keyPressed(code);
        } else {
            MIDletBridge.getMIDletAccess(bundle).getDisplayAccess().keyReleased(code);
        }
    }

    static void within(int seconds, Callable<Boolean> done) throws Exception {
        // Polls every 10 ms, at most seconds * 100 times, and stops as soon as done is true; time
        // spent inside done adds to the wait.
        for (int i = 0; i < seconds * 100 && !done.call(); i++) {
            Thread.sleep(10);
        }
        // done runs once more after the loop, so a timeout fails here, and a done with side
        // effects acts again.
        assertTrue(done.call());
    }

    /** From a fresh profile, opens Play, picks the first race and starts it after loading. */
    static GameWorld race(String... properties) throws Exception {
        return play(mainMenu(properties));
    }

    static GameWorld play(GameWorld g) throws Exception {
        g.player.refresh();
        g.player.save();
        return start(g);
    }

    /** Opens Play from the main menu and starts the race it opens on, after loading. */
    static GameWorld start(GameWorld g) throws Exception {
        MenuTest.open(g, 79);
        press(g, FIRE);
        // LEFT_SOFT is pressed only once loading reaches step 12 in mode 2; the helper then waits
        // for mode 1.
        within(20, () -> g.gameMode == 2 && g.loadStep >= 12);
        press(g, LEFT_SOFT);
        within(10, () -> g.gameMode == 1);
        return g;
    }

    /** Puts the car on the last stretch of the lap, a short drive before the line. */
    static void nearTheLine(CarAppearance car) throws Exception {
        // Start of the last node's entry, five ints per node; +1 and +2 give the values used for z
        // and for the yaw.
        int last = (car.nodeCount - 1) * 5;
        // The first pass always runs; the placement repeats, at most five times, while after the
        // 100 ms pause the car's node is no longer the last one.
        for (int i = 0; i < 5 && (i == 0 || car.node != car.nodeCount - 1); i++) {
            // (3 * last + first) << 2 is sixteen times the point a quarter of the way from the
            // last node to the first: last 100, first 200 gives 2000, that is 16 * 125.
            car.posX = (car.nodes[last] * 3 + car.nodes[0]) << 2;
            car.posZ = (car.nodes[last + 1] * 3 + car.nodes[1]) << 2;
            car.node = car.nodeCount - 1;
            // + binds before &, so the node value times 256 plus 4194304, a quarter of the 24-bit
            // range, is wrapped to 24 bits.
            car.yawAngle = (car.nodes[last + 2] << 8) + 4194304 & 0xffffff;
            Thread.sleep(100);
        }
    }

    static void type(GameWorld g, String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            press(g, c);
        }
    }

    @Test
    public void aRaceFromTheMenuRunsToItsResult() throws Exception {
        GameWorld g = race();
        assertEquals(1, g.configState.heightY);
        key(UP, true);
        within(10, () -> g.players[0].speed > 5000);
        within(40, () -> g.gameMode == 4);
        key(UP, false);
        assertEquals(1, g.place);
        assertEquals(0, g.resultPage);
        press(g, FIRE);
        assertEquals(1, g.resultPage);
        press(g, FIRE);
        within(5, () -> (g.flags & 0x1000) != 0 && g.activeScene == g.playMenu);
    }

    @Test
    public void finishingFirstOpensTheNextRaceAndIsSaved() throws Exception {
        GameWorld g = race();
        nearTheLine(g.players[0]);
        key(UP, true);
        within(20, () -> g.gameMode == 4 && g.player.stagesCleared[0] == 1);
        key(UP, false);
        assertTrue(g.raceWon);
        // A fresh CarAppearance reads the profile back, so the check sees what was saved, not the
        // running game's copy.
        CarAppearance saved = new CarAppearance(false);
        saved.loadProfile();
        assertEquals(1, saved.stagesCleared[0]);
    }

    @Test
    public void pauseRestartsAndQuitsAfterItsQuestion() throws Exception {
        GameWorld g = race();
        press(g, LEFT_SOFT);
        assertEquals(3, g.gameMode);
        press(g, DOWN);
        press(g, FIRE);
        within(20, () -> g.gameMode == 2 && g.loadStep >= 12);
        press(g, LEFT_SOFT);
        within(10, () -> g.gameMode == 1);
        press(g, LEFT_SOFT);
        press(g, FIRE);
        within(2, () -> g.gameMode == 1);
        press(g, LEFT_SOFT);
        press(g, DOWN);
        press(g, DOWN);
        int volume = g.volumeLevel;
        press(g, RIGHT);
        // RIGHT raises the volume by one, capped at 5: 3 becomes 4, 5 stays 5.
        assertEquals(Math.min(5, volume + 1), g.volumeLevel);
        press(g, UP);
        press(g, UP);
        press(g, UP);
        press(g, FIRE);
        within(2, () -> g.menuOverlay == 7);
        press(g, RIGHT_SOFT);
        within(2, () -> g.menuOverlay == 0 && g.gameMode == 3);
        press(g, FIRE);
        within(2, () -> g.menuOverlay == 7);
        press(g, LEFT_SOFT);
        within(5, () -> (g.flags & 0x1000) != 0);
    }

    @Test
    public void cheat7903WinsTheRaceOnTheSpot() throws Exception {
        GameWorld g = race();
        type(g, "#7903");
        within(2, () -> g.gameMode == 4);
        assertEquals(1, g.place);
    }

    @Test
    public void theDemoRunsItsThreeLapRaceAndReturnsToTheMainMenu() throws Exception {
        GameWorld g = title("UNITYDEMOMODE: Y");
        press(g, FIRE);
        within(20, () -> g.gameMode == 2 && g.loadStep >= 12);
        assertEquals(3, g.configState.heightY);
        press(g, LEFT_SOFT);
        press(g, FIRE);
        press(g, FIRE);
        within(5, () -> g.gameMode == 1);
        type(g, "#7903");
        within(2, () -> g.gameMode == 4);
        press(g, FIRE);
        within(2, () -> g.gameMode == 8);
        press(g, FIRE);
        within(5, () -> g.activeScene != null && g.activeScene.titleId == 37);
    }
}
