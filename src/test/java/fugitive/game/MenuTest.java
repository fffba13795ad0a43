/*
 * Walks the main menu's screens through GameHarness key presses. It checks the garage, paint,
 * volume, reset, language, about, more-games, exit and play items against saved state and host
 * calls. open and confirm move along menus and accept prompts. winAndLeave uses RaceTest to win a
 * race and return to the main menu, and the saved profile is reloaded from storage to check what
 * was written.
 */
package fugitive.game;

import static fugitive.game.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    /** Moves along the menu (the main menu runs across) to the item with this text and opens it. */
    static void open(GameWorld g, int textId) throws Exception {
        // No limit on presses: if the text id never appears, this keeps pressing forever, about
        // 1.3 s per press.
        while (g.activeScene.items[g.activeScene.selected].textId != textId) {
            press(g, g.activeScene == g.cursor2 ? RIGHT : DOWN);
        }
        press(g, FIRE);
    }

    /**
     * Expects confirmation overlay 4 showing strings[textId]; LEFT moves to the accepting choice
     * before FIRE.
     */
    static void confirm(GameWorld g, int textId) throws Exception {
        assertEquals(4, g.menuOverlay);
        assertEquals(g.strings[textId], g.inputText2);
        press(g, LEFT);
        press(g, FIRE);
    }

    static CarAppearance savedProfile() {
        // A fresh CarAppearance loaded from storage, so the asserts check what was saved rather
        // than the game's copy in memory.
        CarAppearance saved = new CarAppearance(false);
        saved.loadProfile();
        return saved;
    }

    /** Wins the race from near the line and goes back from the Play list to the main menu. */
    static void winAndLeave(GameWorld g) throws Exception {
        // Holds UP from near the line until gameMode becomes 4 within RaceTest's limit, then
        // releases it. Two FIREs must lead to the Play list, and RIGHT_SOFT back to the main menu,
        // whose title id is 37.
        RaceTest.nearTheLine(g.players[0]);
        RaceTest.key(UP, true);
        RaceTest.within(20, () -> g.gameMode == 4);
        RaceTest.key(UP, false);
        assertTrue(g.raceWon);
        press(g, FIRE);
        press(g, FIRE);
        RaceTest.within(5, () -> g.activeScene == g.playMenu);
        press(g, RIGHT_SOFT);
        assertEquals(37, g.activeScene.titleId);
    }

    @Test
    public void garageCarSaysSameLockedAndOpensCar2OnceAStageIsCleared() throws Exception {
        GameWorld g = mainMenu();
        g.player.refresh();
        open(g, 82);
        press(g, DOWN);
        press(g, FIRE);
        assertEquals(105, g.activeScene.titleId);
        press(g, FIRE);
        // Before a stage is cleared, the car item shows overlay 5 with strings[216] instead of the
        // confirmation.
        assertEquals(5, g.menuOverlay);
        assertEquals(g.strings[216], g.inputText2);
        press(g, FIRE);
        press(g, DOWN);
        press(g, FIRE);
        assertEquals(0, g.menuOverlay);

        press(g, RIGHT_SOFT);
        press(g, RIGHT_SOFT);
        for (int i = 0; i < 3; i++) {
            RaceTest.type(g, "#7916");
        }
        RaceTest.start(g);
        winAndLeave(g);
        open(g, 82);
        open(g, 105);
        open(g, 71);
        confirm(g, 257);
        // After the win, choosing the car must persist selectedCar 1.
        assertEquals(1, savedProfile().selectedCar);
    }

    /** Opens the Garage's colours and chooses the one below the cursor. */
    static void chooseColour(GameWorld g) throws Exception {
        open(g, 82);
        press(g, FIRE);
        press(g, FIRE);
        assertEquals(232, g.activeScene.titleId);
        press(g, DOWN);
        press(g, FIRE);
    }

    @Test
    public void paintIsRefusedWithoutPointsAndBoughtWithAWonRacesPoints() throws Exception {
        GameWorld g = mainMenu();
        g.player.refresh();
        chooseColour(g);
        // With no points, the colour choice shows strings[111] instead of a confirmation.
        assertEquals(g.strings[111], g.inputText2);
        press(g, FIRE);

        press(g, RIGHT_SOFT);
        press(g, RIGHT_SOFT);
        press(g, RIGHT_SOFT);
        RaceTest.start(g);
        winAndLeave(g);
        assertEquals(g.rewardAmount, g.player.points);
        chooseColour(g);
        confirm(g, 213);
        CarAppearance saved = savedProfile();
        // The saved points are the reward less the price in cellTable[0][0], and the chosen
        // colour's value is stored in colorTable[0][0].
        assertEquals(g.rewardAmount - g.cellTable[0][0], saved.points);
        assertEquals(g.colorRootState.items[g.colorRootState.selected].value, saved.colorTable[0][0]);
    }

    static int[] config() throws Exception {
        return BootTest.config();
    }

    @Test
    public void volumeStaysWithinZeroToFiveAndIsSaved() throws Exception {
        GameWorld g = mainMenu();
        open(g, 7);
        // Six presses from any start in 0..5 reach the limit, so the value must stop at 5, and at
        // 0 going the other way. Each value must also be written to config.
        for (int i = 0; i < 6; i++) {
            press(g, RIGHT);
        }
        assertEquals(5, g.volumeLevel);
        assertEquals(5, config()[2]);
        for (int i = 0; i < 6; i++) {
            press(g, LEFT);
        }
        assertEquals(0, g.volumeLevel);
        assertEquals(0, config()[2]);
    }

    @Test
    public void resetProgressAfterItsConfirmation() throws Exception {
        GameWorld g = mainMenu();
        int points = g.player.points;
        RaceTest.type(g, "#7901");
        // The typed sequence must add exactly 10000 points, so the reset below starts from a
        // nonzero total.
        assertEquals(points + 10000, g.player.points);
        open(g, 7);
        press(g, DOWN);
        press(g, FIRE);
        confirm(g, 24);
        assertEquals(0, savedProfile().points);
    }

    @Test
    public void languageChangeAfterItsConfirmation() throws Exception {
        GameWorld g = mainMenu("OPERATORCOMMUNITY: NONE");
        open(g, 7);
        press(g, DOWN);
        press(g, DOWN);
        press(g, FIRE);
        assertEquals(14, g.activeScene.titleId);
        press(g, DOWN);
        press(g, FIRE);
        confirm(g, 271);
        assertEquals(1, record("currentLanguage2")[0]);
        assertEquals(1, g.langIndex);
        // Paints one frame with the new language, which must now draw the French labels.
        java.util.List<String> drawn = shown(g);
        assertTrue(drawn.toString(), drawn.contains("Retour") && drawn.contains("Réinitialiser"));
    }

    @Test
    public void aboutFillsInTheSuiteProperties() throws Exception {
        GameWorld g = mainMenu();
        open(g, 8);
        press(g, DOWN);
        press(g, DOWN);
        press(g, FIRE);
        assertEquals(1, g.menuOverlay);
        // Joins only the lines in use, the first labelLineCount, to look for the JAD's suite name
        // and version.
        String text = String.join("\n", java.util.Arrays.copyOf(g.labels, g.labelLineCount));
        assertTrue(text, text.contains("Unity Bundle") && text.contains("v1.0.0"));
    }

    @Test
    public void moreGamesHandsTheCatalogUrlToTheHost() throws Exception {
        // The extra property replaces the JAD's own catalog URL line, and the proxy logs the URL
        // passed to platformRequest.
        GameWorld g = mainMenu("UNITYGAMECATALOGURL: http://127.0.0.1/catalog");
        open(g, 9);
        confirm(g, 268);
        assertTrue(hostCalls.contains("platformRequest http://127.0.0.1/catalog"));
    }

    @Test
    public void exitAfterItsConfirmationEndsTheSuite() throws Exception {
        GameWorld g = mainMenu();
        open(g, 10);
        confirm(g, 31);
        // Waits, since the host may be told after confirm returns.
        waitFor(() -> hostCalls.contains("notifyDestroyed"));
    }

    @Test
    public void playIgnoresALockedRaceAndStartsAnOpenOne() throws Exception {
        GameWorld g = mainMenu();
        g.player.refresh();
        open(g, 79);
        assertEquals(79, g.activeScene.titleId);
        press(g, RIGHT);
        // RIGHT must move the selection along the row to index 1.
        assertEquals(1, g.selectedIndex);
        press(g, LEFT);
        press(g, DOWN);
        press(g, FIRE);
        // FIRE on the locked race must leave flag 0x2000 unset; UP back to an open race and FIRE
        // must set it.
        assertEquals(0, g.flags & 0x2000);
        press(g, UP);
        press(g, FIRE);
        waitFor(() -> (g.flags & 0x2000) != 0);
    }
}
