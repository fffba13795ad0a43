/*
 * Exercises the community features through GameWorld's screens, with a local CommunityServer on a
 * loopback port. start resets the phone-side community state and registers a user beforehand if
 * asked. community goes on to the community menu. Each test then drives key presses and compares
 * what GameWorld shows with what the server's pins, scores and ratings maps hold.
 */
package fugitive.game;

import static fugitive.game.GameHarness.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import community.CommunityServer;

/** The community jobs through GameWorld and FF43D.run, against the stand-in server on a free loopback port. */
public class CommunityTest {

    CommunityServer server;

    /**
     * Boots with the community on, past the language and sound prompts, to the boot's registration screen;
     * registered is a nickname registered beforehand, "" for an empty one kept on the phone, or null.
     */
    GameWorld start(String registered) throws Exception {
        // Port 0 lets the server take a free port, which port() reports for the boot's
        // COMMUNITYURL.
        server = new CommunityServer(0);
        GameWorld g = boot("OPERATORCOMMUNITY: IPC", "COMMUNITYURL: http://127.0.0.1:" + server.port() + "/community");
        // Phase 3 appears only on a boot that still asks a question; either way the code goes on
        // from phase 4.
        waitFor(() -> g.scenePhase == 3 || g.scenePhase == 4);
        if (g.scenePhase == 3) {
            press(g, FIRE);
        }
        waitFor(() -> g.scenePhase == 4);
        // Any failure here is ignored, for example when the store does not exist yet.
        try {
            RecordStore.deleteRecordStore("community");
        } catch (Exception e) {
        }
        // Clears the nickname and the pending-score fields that earlier boots may have left in the
        // shared player object. The last test shows that clipHeight 1 with cachedScore 777 marks
        // an unsent score.
        Arrays.fill(g.player.nicknameChars, (char) 0);
        g.player.clipHeight = g.player.cachedScore = 0;
        if ("".equals(registered)) {
            RecordStore store = RecordStore.openRecordStore("community", true);
            store.addRecord(new byte[] {0, 0, 0, 4, '1', '2', '3', '4'}, 0, 8);
            store.closeRecordStore();
        } else if (registered != null) {
            assertTrue(CarAppearance.registerUser(registered, "1234", new StringBuffer()) > 0);
        }
        press(g, RIGHT_SOFT);
        // Registration state 6 is expected when a named user exists, and 7 when there is none or
        // an empty one.
        waitFor(() -> g.scenePhase == 6 && g.inputState == (registered != null && !registered.isEmpty() ? 6 : 7));
        return g;
    }

    /** Goes on from the boot's welcome for nick, registered through the client, to the community menu. */
    GameWorld community(String nick) throws Exception {
        GameWorld g = start(nick);
        press(g, FIRE);
        // The same flag bit that GameHarness.title waits on.
        waitFor(() -> (g.flags & 0x1000) != 0);
        press(g, FIRE);
        waitFor(() -> g.activeScene == g.cursor2);
        choose(g, 159);
        return g;
    }

    static void choose(GameWorld g, int textId) throws Exception {
        // Presses at most 12 times: LEFT on the cursor2 scene, DOWN elsewhere. If the text id is
        // never reached, FIRE still opens whatever item is selected.
        for (int i = 0; i < 12 && g.activeScene.items[g.activeScene.selected].textId != textId; i++) {
            press(g, g.activeScene == g.cursor2 ? LEFT : DOWN);
        }
        press(g, FIRE);
    }

    /** Types on the keypad: each digit key once per tap, a new key starts the next letter. */
    static void type(GameWorld g, String keys) throws Exception {
        // Sends each character as its own key code. For example, '3' is sent as code 51.
        for (char c : keys.toCharArray()) {
            MIDletBridge.getMIDletAccess(bundle).getDisplayAccess().keyPressed(c);
            Thread.sleep(60);
            MIDletBridge.getMIDletAccess(bundle).getDisplayAccess().keyReleased(c);
            Thread.sleep(60);
        }
    }

    static void postScore(GameWorld g, int score) throws Exception {
        Method submit = GameWorld.class.getDeclaredMethod("submitScore", int.class);
        submit.setAccessible(true);
        // Both flags are cleared first, so the wait below sees only this request's outcome,
        // whether success or failure.
        g.running = g.requestFailed = false;
        submit.invoke(g, score);
        waitFor(() -> g.running || g.requestFailed);
    }

    @After
    public void stopServer() {
        // Also runs after tests that already stopped the server themselves.
        server.stop();
    }

    @Test
    public void aNicknameAndPinAreRegisteredAtBoot() throws Exception {
        GameWorld g = start(null);
        press(g, FIRE);
        assertEquals(1, g.inputState);
        type(g, "3266");
        press(g, DOWN);
        type(g, "1234");
        press(g, LEFT_SOFT);
        waitFor(() -> g.inputState == 2);
        assertTrue(g.replyText, g.replyText.startsWith("Welcome DAN!"));
        // The server must hold the PIN typed into the second field under the new nickname.
        assertEquals("1234", server.pins.get("DAN"));
        StringBuffer nick = new StringBuffer();
        // The client must also have kept the nickname on the phone.
        assertEquals(1, CarAppearance.lookupUserProp("nickname", nick));
        assertEquals("DAN", nick.toString());
        press(g, FIRE);
        waitFor(() -> g.scenePhase > 6);
    }

    @Test
    public void anEmptyNicknameOnThePhoneIsNoNameAndSignUpIsOffered() throws Exception {
        GameWorld g = start("");
        assertEquals("", g.playerName);
    }

    @Test
    public void aTakenNicknameIsRefusedWithTheServersMessage() throws Exception {
        GameWorld g = start(null);
        // DAN is taken with a different PIN before submitting, so the server must refuse and keep
        // 9999.
        server.pins.put("DAN", "9999");
        press(g, FIRE);
        type(g, "3266");
        press(g, LEFT_SOFT);
        waitFor(() -> g.inputState == 3);
        assertEquals("The nickname DAN is already taken. Please choose another one.", g.replyText);
        assertEquals("9999", server.pins.get("DAN"));
        press(g, FIRE);
        assertEquals(1, g.inputState);
    }

    @Test
    public void withTheServerDownRegistrationEndsOnTheFailureScreen() throws Exception {
        GameWorld g = start(null);
        server.stop();
        press(g, FIRE);
        type(g, "3266");
        press(g, LEFT_SOFT);
        // Checked right after the press, without waiting, so the failed request must already have
        // moved the state to 4.
        assertEquals(4, g.inputState);
        // Backdates menuTimer by 28000 ms against elapsedMs, so state 5 arrives without waiting
        // that long in real time.
        g.menuTimer = g.elapsedMs - 28000;
        waitFor(() -> g.inputState == 5);
    }

    @Test
    public void aWonRacePostsItsScoreOnceAndIsRewardedOnce() throws Exception {
        GameWorld g = start("DAN");
        press(g, FIRE);
        waitFor(() -> (g.flags & 0x1000) != 0);
        press(g, FIRE);
        RaceTest.play(g);
        MenuTest.winAndLeave(g);
        waitFor(() -> g.caption.startsWith("Score"));
        // Leaves time for a second post to arrive, so the one-element list check would catch a
        // duplicate.
        Thread.sleep(1000);
        int score = g.player.score;
        assertEquals(Arrays.asList(score), server.scores.get("DAN"));
        assertEquals("Score " + score + " posted for DAN. Your rank: 1.", g.caption);
        assertEquals(g.rewardAmount, g.player.points);
    }

    @Test
    public void theHighScoreTableShowsTheTopRowsAndTheOwnRank() throws Exception {
        GameWorld g = community("DAN");
        server.pins.put("ANN", "");
        // ANN's best score is 2000, DAN posts 1500, so the table expects one row per user ordered
        // by best: ANN 2000 first, DAN 1500 second, DAN ranked 2.
        server.scores.put("ANN", new java.util.ArrayList<>(Arrays.asList(900, 2000)));
        postScore(g, 1500);
        choose(g, 161);
        waitFor(() -> g.running);
        assertEquals(20, g.activeScene.type);
        assertEquals(2, g.entryCount);
        assertEquals(2, g.playerRank);
        assertEquals("ANN", g.names[0]);
        assertEquals("DAN", g.names[1]);
        assertEquals(2000L, g.scores[0]);
        assertEquals(1500L, g.scores[1]);
        // Only the first three rank slots are compared, and the third must read 3 even though just
        // two rows are filled.
        assertArrayEquals(new int[] {1, 2, 3}, Arrays.copyOf(g.scoreRanks, 3));
    }

    @Test
    public void anEmptyTableShowsNoRows() throws Exception {
        GameWorld g = community("DAN");
        choose(g, 161);
        waitFor(() -> g.running);
        assertEquals(0, g.entryCount);
        assertEquals(0, g.playerRank);
        assertFalse(g.requestFailed);
    }

    @Test
    public void aRatingIsSentAndTheReplyShown() throws Exception {
        GameWorld g = community("DAN");
        choose(g, 127);
        // The rating starts at 5; one UP makes it 6, which both the reply text and the server must
        // show.
        assertEquals(5, g.activeScene.items[g.activeScene.selected].value);
        press(g, UP);
        press(g, FIRE);
        waitFor(() -> g.running);
        assertEquals(22, g.activeScene.type);
        assertEquals("6", g.challengeText);
        assertEquals(Integer.valueOf(6), server.ratings.get("DAN"));
    }

    @Test
    public void recommendShowsTheNamesFromTheServer() throws Exception {
        GameWorld g = community("DAN");
        server.pins.put("ANN", "");
        server.pins.put("BEA", "");
        choose(g, 163);
        waitFor(() -> g.running);
        assertEquals(24, g.activeScene.type);
        // DAN is also registered, yet the expected list holds only the two other names, joined by
        // a comma.
        assertEquals("ANN,BEA", g.message);
    }

    @Test
    public void userStatsShowWhatTheServerKnows() throws Exception {
        GameWorld g = community("DAN");
        postScore(g, 1000);
        postScore(g, 2000);
        choose(g, 165);
        waitFor(() -> g.running);
        assertEquals(23, g.activeScene.type);
        assertTrue(g.awaitingConfirm);
        // 1500 is the mean of the two posts, 1000 and 2000, and 2000 is the best of them.
        assertEquals("1500", g.firstStat);
        assertEquals("1", g.secondStat);
        assertEquals(server.lastPlays.get("DAN"), g.thirdStat);
        assertEquals("2000", g.fourthStat);
        // DOWN then RIGHT_SOFT must leave the stats screen for the online menu.
        press(g, DOWN);
        press(g, RIGHT_SOFT);
        waitFor(() -> g.activeScene == g.onlineMenu);
    }

    @Test
    public void withTheServerDownRequestsFailAndTheScoreIsPostedOnTheNextRequest() throws Exception {
        GameWorld g = community("DAN");
        // The port is kept so the server can be restarted where the boot's URL points.
        int port = server.port();
        server.stop();
        postScore(g, 777);
        assertTrue(g.requestFailed);
        // The unsent score stays on the phone with its pending mark set.
        assertEquals(1, g.player.clipHeight);
        assertEquals(777, g.player.cachedScore);
        choose(g, 163);
        waitFor(() -> g.requestFailed);
        assertFalse(g.running);
        press(g, RIGHT_SOFT);
        // The new server starts empty, so DAN's PIN and an empty score list are put back.
        server = new CommunityServer(port);
        server.pins.put("DAN", "1234");
        server.scores.put("DAN", new java.util.ArrayList<>());
        choose(g, 161);
        waitFor(() -> g.running);
        // The next request posts the cached 777 first and clears the pending mark, so the table
        // then holds it.
        assertEquals(0, g.player.clipHeight);
        assertEquals(Arrays.asList(777), server.scores.get("DAN"));
        assertEquals("DAN", g.names[0]);
        assertEquals(777L, g.scores[0]);
    }
}
