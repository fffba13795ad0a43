/*
 * One class plays many roles, chosen by which constructor builds it: menu and menu item, text
 * renderer, MIDI track manager, saved player profile, static community client over HTTP, race
 * configuration, track probe and race car. Each role uses its own subset of the shared public
 * fields, and some fields mean different things per role, such as heightY (lap target or
 * high-score row count), posX and wheelCompression. Profile fields go to and from record 1 of the
 * store "profile"; community calls post a versioned binary body and buffer the whole answer. A
 * car's frame work splits into step, which sets velocity from keys or the path, collide, which
 * adds pushes and trades velocity, and commit, which applies both, probes the track under the
 * wheels through world.cameraProbe and advances nodes and laps.
 */
package fugitive.game;

import com.ixtatec.ff43d.FF43D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import unity.Bundlet;

public final class CarAppearance {
    /**
     * Set by setContext; openConnection reads the connection URL from this midlet's COMMUNITYURL
     * property, so setContext must run before any community call.
     */
    public static Bundlet bundlet;
    public static boolean fastForward;
    public static String language;

    /**
     * Shared game state; text drawing reads its clip rectangle, sound reads volumeLevel and
     * comboStarted, and the race roles read packedData, the trig lookups, configState and the
     * other cars from it, so those roles need a constructor that sets it.
     */
    public GameWorld world;

    // menu and menu item
    public int titleId;
    public CarAppearance[] items;
    public int itemCount;
    public int type;
    /**
     * Index into items, set by selectByTag.
     */
    public int selected;
    public int textId;
    public int flags;
    public int value;
    public CarAppearance link;

    // text renderer
    public Font font;
    /**
     * Packed 0xRRGGBB used by drawString; clearStatus resets it to white.
     */
    public int color;

    // sound manager
    public Player[] players;
    /**
     * Track number of the started player, or -1 when none plays; applyVolume uses it to find the
     * player whose volume to change.
     */
    public int playing;

    // player profile; carIndex, upgrades, rating and region are no longer read, and keep their
    // places in the stored record
    public char[] nicknameChars;
    public int clipHeight;
    public int cachedScore;
    public int carIndex;
    public int[][] upgrades;
    public int points;
    public int rating;
    public int money;
    public int difficultyLevel;
    public int progress;
    public int level;
    public int region;
    public boolean cleared;
    public int[] stagesCleared;
    public int savedBoost;
    public int score;
    public int[][] colorTable;
    public int soundTime;
    public int selectedCar;
    public int storedResult;
    public int[] wheelCompression;

    // high-score record
    public int heightY;
    /**
     * Also the car's x position and the probe's last queried x; after readHighScores it holds the
     * player's own rank.
     */
    public int posX;
    /**
     * After readHighScores, one rank per row; the (world, boolean) constructor allocates four
     * entries for resetState and setEntry.
     */
    public int[] steerState;
    public String[] rankNames;

    // race configuration
    public boolean aiMode, animated, pendingResult, reversing, trafficDisabled, completed;
    /**
     * Filled mostly by describe from the packed race table; some fields receive the same value
     * there (elevation, lapCount and colorB; maxEnemies and colorG).
     */
    public int behavior, boost, colorB, colorG, cosYaw, duration, elevation, lapCount, laps, levelIndex,
        lightMode, maxEnemies, position, previewMode, raceType, resultValue, reward, rotationMode,
        skyTile, trackMode, id, sceneryId;
    public String trackFile;
    public TriangleStripArray strip, stripArray, strips;

    // race car and track probe
    public int posY, posZ, velX, velY, velZ, speed, topSpeed, targetSpeed, yawAngle, angleX,
        rollAngle, spinRate, pushX, pushZ, nodeCount, node, lap, lapDelta, damage, hits,
        contacts, charges, jumpTime, activeTime, farTime, idleTimer, recoverTime, fadeTime, skid, steer,
        aiState, sortDepth, probeZ, section, segment, lastQueryZ, headingBase, boostTime, yawSin, colorR,
        chassisHeight, state, slot, skin, handling, boostPower, boostAccum, pathWidth, edgeCount;
    public short edgeIndex;
    /**
     * nodes holds five shorts per path node: x and z at offsets 0 and 1, shifted left by 4 to
     * reach car units, and a heading at offset 2; edges holds six shorts per track point, a left
     * then a right point.
     */
    public short[] nodes, edges;
    /**
     * One drawn segment per stretch of track, indexed like the stretch.
     */
    public int[] segments;
    public Transform transform;
    public Mesh mesh;
    /**
     * finished makes tick, step and commit return early; setSlot sets it for negative slots.
     */
    public boolean finished, eliminated, active, rival, human, crashed, reversed, reverse, drawReversed,
        needsUpdate, highlighted;
    public CarAppearance model, shadow, partner;
    /**
     * wheels holds four probe results, one per wheel corner, filled by commit and by placeAtNode.
     */
    public CarAppearance[] wheels, linkedCars;
    public char[] textChars, name;

    /**
     * section -1 marks that no probe has found track yet.
     */
    public CarAppearance() {
        section = -1;
    }

    public CarAppearance(boolean b) {
        // These sizes are the ones loadProfile and save assume: 15 chars, four entries and 4×4
        // tables.
        nicknameChars = new char[15];
        upgrades = new int[4][4];
        stagesCleared = new int[4];
        colorTable = new int[4][4];
        wheelCompression = new int[4];
    }

    public CarAppearance(boolean b, boolean c) {
    }

    public CarAppearance(boolean b, boolean c, boolean d) {
        section = -1;
    }

    public CarAppearance(GameWorld world) {
        this.world = world;
        // Players are indexed by track number, so every track number must be below 1024; a null
        // slot means not created or creation failed.
        players = new Player[1024];
        playing = -1;
    }

    public CarAppearance(GameWorld world, Object unused) {
        // All measuring and drawing use this small plain system font.
        this.world = world;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public CarAppearance(GameWorld world, boolean b) {
        this.world = world;
        steerState = new int[4];
    }

    /**
     * Race car: commit fills the four wheel probes and applyTransform writes the transform, so
     * commit and placeAtNode need an object built here.
     */
    public CarAppearance(GameWorld world, boolean b, boolean c) {
        this.world = world;
        model = new CarAppearance();
        shadow = new CarAppearance(world, true);
        wheels = new CarAppearance[] {new CarAppearance(), new CarAppearance(), new CarAppearance(), new CarAppearance()};
        transform = new Transform();
        section = -1;
    }

    public CarAppearance(GameWorld world, boolean b, boolean c, boolean d) {
        this.world = world;
    }

    public CarAppearance(int textId, int flags, int value, CarAppearance link) {
        this.textId = textId;
        this.flags = flags;
        this.value = value;
        this.link = link;
    }

    public CarAppearance(int titleId, CarAppearance[] items, int itemCount, int type) {
        this.titleId = titleId;
        this.items = items;
        this.itemCount = itemCount;
        this.type = type;
    }

    // ── Menus ────────────────────────────────────────────────────────────────
    public void selectByTag(int value) {
        // Scans every item without stopping, so with duplicate tags the last match wins; with no
        // match selected keeps its old value.
        for (int i = 0; i < itemCount; i++) {
            if (items[i].value == value) {
                selected = i;
            }
        }
    }

    // ── Text ─────────────────────────────────────────────────────────────────
    public void loadFont(int resId) {
    }

    public void clearStatus() {
        color = 0xFFFFFF;
    }

    public void dispose() {
    }

    public void setColor(int rgb) {
        color = rgb;
    }

    public void setColor(int r, int g, int b) {
        // Packs the channels as 0xRRGGBB, e.g. (255, 128, 0) gives 0xFF8000; a channel above 255
        // spills into the next one.
        color = r << 16 | g << 8 | b;
    }

    public void setStyle(int style) {
    }

    public void setTextColor(int rgb) {
        color = rgb;
    }

    public int getLineHeight() {
        return font.getHeight();
    }

    public int measureText(String s, int off, int len) {
        // Measures the mapped glyphs, so widths match exactly what drawString draws.
        return font.stringWidth(glyphs(s, off, len));
    }

    // Text reaches the renderer as glyph indices; each is drawn as the character the font table holds there.
    private static String glyphs(String s, int off, int len) {
        // Copies only the requested range, so off and len must lie within s or getChars throws.
        char[] c = new char[len];
        s.getChars(off, off + len, c, 0);
        for (int i = 0; i < len; i++) {
            // The char value is used as an index into codePage_437; values at or past the table's
            // end are kept unchanged.
            if (c[i] < GameWorld.codePage_437.length) {
                c[i] = (char) GameWorld.codePage_437[c[i]];
            }
        }
        return new String(c);
    }

    public void drawString(String s, int off, int len, int x, int y, int anchor) {
        // Nothing is drawn until the world has a screen Graphics.
        Graphics g = GameWorld.screenGraphics;
        if (g == null) {
            return;
        }
        g.setFont(font);
        g.setColor(color);
        // The clip is set on every call from the world's current rectangle, so text outside it is
        // cut.
        g.setClip(world.clipX, world.clipY, world.clipWidth, world.clipHeight);
        String text = glyphs(s, off, len);
        // The low two bits of anchor shift x left by width × (anchor & 3) / 2: 0 draws from x, 1
        // centres and 2 right-aligns; e.g. width 40 with anchor 1 starts at x - 20. y is always
        // the top edge.
        g.drawString(text, x - font.stringWidth(text) * (anchor & 3) / 2, y, Graphics.TOP | Graphics.LEFT);
    }


    // Breaks s into lines no wider than maxW, at spaces where it can; returns the line starts and ends.
    private int[] breakLines(String s, int off, int len, int maxW) {
        // Each pass ends with stop > start, so there are at most len pairs and the array cannot
        // overflow.
        int[] ends = new int[2 * len + 2];
        int n = 0;
        int end = off + len;
        int start = off;
        while (start < end) {
            int stop = start;
            int lastSpace = -1;
            // Grows the line one char at a time, re-measuring the whole prefix each time, until a
            // newline, the end, or a width above maxW.
            while (stop < end && s.charAt(stop) != '\n' && measureText(s, start, stop - start + 1) <= maxW) {
                if (s.charAt(stop) == ' ') {
                    lastSpace = stop;
                }
                stop++;
            }
            // Stopped by width inside the text: back up to the last space after the line's first
            // char so words stay whole; with no such space the line is cut at the width limit.
            if (stop < end && s.charAt(stop) != '\n' && lastSpace > start) {
                stop = lastSpace;
            } else if (stop == start) {
                // A single char wider than maxW still gets its own line, so start always advances.
                stop++;
            }
            ends[n++] = start;
            ends[n++] = stop;
            // Skips the space or newline the line ended on. Example with room for four chars in
            // "ab cd": "ab c" fits, "ab cd" does not, the last space is 2, so the line is [0, 2)
            // and the next starts at 3.
            start = stop < end && (s.charAt(stop) == ' ' || s.charAt(stop) == '\n') ? stop + 1 : stop;
        }
        int[] lines = new int[n];
        System.arraycopy(ends, 0, lines, 0, n);
        return lines;
    }

    public int wrapText(String s, int off, int len, int maxW, int y, int anchor, int unused) {
        // The result is the line count, half the pair array's length; nothing is drawn.
        return breakLines(s, off, len, maxW).length / 2;
    }

    public void drawWrapped(String s, int off, int len, int maxW, int x, int y, int anchor, int unused,
                            int firstLine, int lastLine) {
        int[] lines = breakLines(s, off, len, maxW);
        int count = lines.length / 2;
        // A negative firstLine draws every line.
        if (firstLine < 0) {
            firstLine = 0;
            lastLine = count - 1;
        }
        // lastLine is also capped by the real line count, so a range past the end draws only the
        // lines that exist.
        for (int i = firstLine; i <= lastLine && i < count; i++) {
            drawString(s, lines[2 * i], lines[2 * i + 1] - lines[2 * i], x, y, anchor);
            // Lines stack downward by the font height.
            y += getLineHeight();
        }
    }

    // ── Sound ────────────────────────────────────────────────────────────────
    public void createPlayer(int track) {
        try {
            // Each track's player is created and prefetched once, from the resource
            // "/<track>.mid"; later calls reuse it.
            if (players[track] == null) {
                players[track] = Manager.createPlayer(getClass().getResourceAsStream("/" + track + ".mid"), "audio/midi");
                players[track].prefetch();
            }
        } catch (Exception e) {
            // On any failure the slot stays null, and play then skips the track without sound.
            players[track] = null;
        }
    }

    public void playLoop(int track) {
        // A loop count of -1 makes the MMAPI player repeat until stopped.
        play(track, -1);
    }

    public void playTrack(int track, boolean once) {
        // A loop count of 1 plays the track through once.
        play(track, 1);
    }

    private void play(int track, int count) {
        // Stops every player first, so only one track sounds at a time and playing starts at -1.
        stopAllSounds();
        createPlayer(track);
        // A missing player, comboStarted false or volume 0 leaves nothing playing, with playing
        // still -1.
        if (players[track] == null || !world.comboStarted || world.volumeLevel == 0) {
            return;
        }
        try {
            players[track].setLoopCount(count);
            // playing must be set before applyVolume, which looks the player up by it.
            playing = track;
            applyVolume();
            players[track].start();
        } catch (Exception e) {
            playing = -1;
        }
    }

    public void stopTrack(int track) {
        try {
            if (players[track] != null) {
                // playing is not reset here, unlike stopAllSounds.
                players[track].stop();
            }
        } catch (Exception e) {
        }
    }

    public void stopAllSounds() {
        // Scans all slots; a player whose stop throws is skipped so the rest still stop.
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (Exception e) {
                }
            }
        }
        playing = -1;
    }

    public void releasePlayers() {
        stopAllSounds();
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                // close frees the player's resources; the null lets createPlayer build it again
                // later.
                players[i].close();
                players[i] = null;
            }
        }
    }

    public void applyVolume() {
        if (playing < 0) {
            return;
        }
        // Volume 0 stops playback rather than setting level 0.
        if (world.volumeLevel == 0) {
            stopAllSounds();
            return;
        }
        VolumeControl control = (VolumeControl) players[playing].getControl("VolumeControl");
        if (control != null) {
            // Scales the volume level by 20 onto VolumeControl's 0 to 100 range, e.g. level 3
            // gives 60; VolumeControl clamps anything above 100.
            control.setLevel(world.volumeLevel * 20);
        }
    }

    // ── Profile ──────────────────────────────────────────────────────────────
    public void loadProfile() {
        try {
            // Opens without creating, so on a first run it throws and every field keeps its
            // constructed value; a short record stops reading at the failing field, keeping those
            // read before it.
            RecordStore store = RecordStore.openRecordStore("profile", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            // Field order must match save exactly: 30 bytes of nickname, 14 ints (56 bytes), one
            // boolean byte, then 40 array ints (160 bytes), 247 bytes in all.
            for (int i = 0; i < nicknameChars.length; i++) {
                nicknameChars[i] = in.readChar();
            }
            clipHeight = in.readInt();
            cachedScore = in.readInt();
            carIndex = in.readInt();
            points = in.readInt();
            rating = in.readInt();
            money = in.readInt();
            progress = in.readInt();
            level = in.readInt();
            region = in.readInt();
            cleared = in.readBoolean();
            savedBoost = in.readInt();
            score = in.readInt();
            soundTime = in.readInt();
            selectedCar = in.readInt();
            storedResult = in.readInt();
            // Per index i: stagesCleared, wheelCompression, then four interleaved pairs of
            // upgrades and colorTable entries.
            for (int i = 0; i < 4; i++) {
                stagesCleared[i] = in.readInt();
                wheelCompression[i] = in.readInt();
                for (int j = 0; j < 4; j++) {
                    upgrades[i][j] = in.readInt();
                    colorTable[i][j] = in.readInt();
                }
            }
        } catch (Exception e) {
        }
    }

    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < nicknameChars.length; i++) {
                out.writeChar(nicknameChars[i]);
            }
            out.writeInt(clipHeight);
            out.writeInt(cachedScore);
            out.writeInt(carIndex);
            out.writeInt(points);
            out.writeInt(rating);
            out.writeInt(money);
            out.writeInt(progress);
            out.writeInt(level);
            out.writeInt(region);
            out.writeBoolean(cleared);
            out.writeInt(savedBoost);
            out.writeInt(score);
            out.writeInt(soundTime);
            out.writeInt(selectedCar);
            out.writeInt(storedResult);
            for (int i = 0; i < 4; i++) {
                out.writeInt(stagesCleared[i]);
                out.writeInt(wheelCompression[i]);
                for (int j = 0; j < 4; j++) {
                    out.writeInt(upgrades[i][j]);
                    out.writeInt(colorTable[i][j]);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("profile", true);
            // The profile lives in record 1: the first save adds it to the new store, later saves
            // overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // Clears the progress and purchases; the nickname and the cached score stay.
    public void refresh() {
        // Only memory changes; the stored record keeps its old values until save runs. clipHeight
        // is kept as well.
        carIndex = points = rating = money = progress = level = region = savedBoost = score = 0;
        soundTime = selectedCar = storedResult = 0;
        cleared = false;
        for (int i = 0; i < 4; i++) {
            stagesCleared[i] = wheelCompression[i] = 0;
            for (int j = 0; j < 4; j++) {
                upgrades[i][j] = colorTable[i][j] = 0;
            }
        }
    }

    // ── Community client ─────────────────────────────────────────────────────
    public static void setContext(FF43D game, String lang) {
        bundlet = game;
        language = lang;
    }

    public static HttpConnection openConnection() throws java.io.IOException {
        // Every call opens a new POST connection to the COMMUNITYURL property.
        HttpConnection conn = (HttpConnection) Connector.open(bundlet.getAppProperty("COMMUNITYURL"));
        conn.setRequestMethod(HttpConnection.POST);
        // Once registered, every post names its player.
        StringBuffer nick = new StringBuffer();
        StringBuffer pin = new StringBuffer();
        // Both lookups must succeed, and each opens the "community" store on its own.
        if (lookupUserProp("nickname", nick) > 0 && lookupUserProp("pin", pin) > 0) {
            conn.setRequestProperty("Nickname", nick.toString());
            conn.setRequestProperty("PIN", pin.toString());
        }
        return conn;
    }

    // Posts command with its texts, then its numbers; returns the whole answer.
    private static DataInputStream post(String command, String[] texts, int[] numbers) throws java.io.IOException {
        HttpConnection conn = openConnection();
        DataOutputStream out = null;
        DataInputStream in = null;
        try {
            // Every body starts with version 1, then the command and the texts, each with a
            // two-byte length as writeUTF writes it, then the numbers as four-byte ints.
            out = openPostStream(conn, 1);
            out.writeUTF(command);
            for (int i = 0; i < texts.length; i++) {
                out.writeUTF(texts[i]);
            }
            for (int i = 0; i < numbers.length; i++) {
                out.writeInt(numbers[i]);
            }
            in = openResponseStream(conn);
            // The response stream was opened only after all writes, since that ends the request;
            // the answer is then read fully into memory.
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            int n;
            // A read of -1 at the end of the stream, or 0, ends the loop.
            while ((n = in.read(buf)) > 0) {
                answer.write(buf, 0, n);
            }
            // Buffering lets the finally close the connection while callers keep parsing the
            // answer.
            return new DataInputStream(new ByteArrayInputStream(answer.toByteArray()));
        } finally {
            // Runs whether the exchange succeeds or throws.
            FF43D.closeStreams(conn, out, in);
        }
    }

    public static DataOutputStream openPostStream(HttpConnection conn, int version) throws java.io.IOException {
        DataOutputStream out = conn.openDataOutputStream();
        out.writeInt(version);
        return out;
    }

    public static DataInputStream openResponseStream(HttpConnection conn) throws java.io.IOException {
        return conn.openDataInputStream();
    }

    // Reads a high-score answer: the row count, the player's own rank, then rank, score and name per row.
    public int readHighScores(DataInputStream in) {
        try {
            heightY = in.readInt();
            posX = in.readInt();
            // Arrays are rebuilt to the row count; a negative count throws and lands in the catch.
            // wheelCompression then holds each row's score and rankNames its name.
            steerState = new int[heightY];
            wheelCompression = new int[heightY];
            rankNames = new String[heightY];
            for (int i = 0; i < heightY; i++) {
                steerState[i] = in.readInt();
                wheelCompression[i] = in.readInt();
                rankNames[i] = in.readUTF();
            }
            // Returns the row count; on any read error both counts are zeroed and -1 is returned,
            // while arrays already built stay.
            return heightY;
        } catch (Exception e) {
            heightY = posX = 0;
            return -1;
        }
    }

    // "nickname" or "pin" of the player this device registered, kept in the record store "community".
    public static int lookupUserProp(String key, StringBuffer out) {
        try {
            RecordStore store = RecordStore.openRecordStore("community", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            String nick = in.readUTF();
            String pin = in.readUTF();
            // Any key other than "pin" yields the nickname.
            out.append(key.equals("pin") ? pin : nick);
            // 1 on success, -40 when the store was never created, -1 on any other error;
            // openConnection tests for > 0.
            return 1;
        } catch (RecordStoreNotFoundException e) {
            return -40;
        } catch (Exception e) {
            return -1;
        }
    }

    // A lost connection is thrown, so the registration screen runs into its own time-out.
    public static int registerUser(String nick, String pin, StringBuffer out) throws java.io.IOException {
        // A null pin is sent as an empty string, and surrounding spaces are trimmed off.
        pin = pin == null ? "" : pin.trim();
        DataInputStream in = post("M7RegisterUser", new String[] {nick, pin}, new int[0]);
        // The answer is a status int, then a message appended to out.
        int status = in.readInt();
        out.append(in.readUTF());
        // Only a positive status stores nick and pin, so later posts carry them as headers;
        // storage errors are ignored and the status is still returned.
        if (status > 0) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(bytes);
                data.writeUTF(nick);
                data.writeUTF(pin);
                RecordStore store = RecordStore.openRecordStore("community", true);
                if (store.getNumRecords() == 0) {
                    store.addRecord(bytes.toByteArray(), 0, bytes.size());
                } else {
                    store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
                }
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return status;
    }

    public static int submitHighScore(int score, String a, String b, StringBuffer out) {
        try {
            // Any network or parse error returns -1.
            DataInputStream in = post("M7SubmitHighScore", new String[0], new int[] {score});
            int status = in.readInt();
            out.append(in.readUTF());
            return status;
        } catch (Exception e) {
            return -1;
        }
    }

    // The server answers with the rating it stored.
    public static int submitRating(int rating, String a) {
        try {
            return post("M7SubmitRating", new String[0], new int[] {rating}).readInt();
        } catch (Exception e) {
            return -1;
        }
    }

    // The answer after its status, for readHighScores; null on failure.
    public static DataInputStream fetchHighScores(int first, int count, String a) {
        try {
            DataInputStream in = post("M7GetHighScores", new String[0], new int[] {first, count});
            // A non-positive status returns null, as a failure does.
            if (in.readInt() > 0) {
                return in;
            }
        } catch (Exception e) {
        }
        return null;
    }

    // ── Race configuration ───────────────────────────────────────────────────
    // Four words a race in data.bin from RACES, two halves each: laps (-1: by level index) and
    // track mode; path and placement references; sky frame and opponents; reward and police
    // cars. The 16 career races come stage by stage, then the demo race.
    public static final int RACES = 552;

    public void setCareerRace(int part, int value) {
        // The entry is part / 2 × 4 + value, e.g. part 5 and value 3 give 2 × 4 + 3 = 11, read
        // from word 552 + 44 = 596.
        describe(part, value, part / 2 * 4 + value);
        raceType = 0;
        cosYaw = 0;
    }

    public void setDemoRace(int car, int type) {
        // Entry 16 is the one after the 16 career races, with race index 0.
        describe(car, 0, 16);
        raceType = 2;
    }

    private void describe(int index, int race, int raceEntry) {
        int[] data = world.packedData;
        // Four words per entry after RACES.
        int w = RACES + raceEntry * 4;
        levelIndex = id = index;
        progress = level = race;
        // The upper half is sign-extended through short, so 0xFFFF gives -1; commit counts laps
        // against heightY only when it is above 0.
        heightY = (short) (data[w] >> 16);
        // Low halves are masked to 0 to 65535; the upper halves of the other words use an
        // arithmetic shift, so a set top bit gives a negative value.
        trackMode = data[w] & 0xffff;
        sceneryId = data[w + 1] >> 16;
        savedBoost = data[w + 1] & 0xffff;
        skyTile = data[w + 2] >> 16;
        elevation = lapCount = colorB = data[w + 2] & 0xffff;
        reward = data[w + 3] >> 16;
        maxEnemies = colorG = data[w + 3] & 0xffff;
        // No opponents gives behavior 0 and disables traffic; any opponent gives behavior 100.
        behavior = maxEnemies > 0 ? 100 : 0;
        trafficDisabled = maxEnemies == 0;
        trackFile = null;
        completed = false;
        // Reset for each race so commit can record this race's completion and place.
        position = 0;
    }

    // ── Track probe ──────────────────────────────────────────────────────────
    // Keeps the track's edges, a left and a right point (x, y, z in 1/8 track units) for each
    // point of its path, and the drawn segment of each stretch between two points.
    public void setEdges(short[] data, short count, int[] ranges, boolean b) {
        edges = data;
        edgeCount = count;
        segments = ranges;
    }

    // Answers for (x, z), in track units << 8: the stretch of track there (section and edgeIndex,
    // -1 off the track), its drawn segment, and the track's height (elevation, track units << 8).
    public void probeTrack(int x, int z, CarAppearance result) {
        result.posX = x;
        result.probeZ = result.lastQueryZ = z;
        result.section = result.edgeIndex = -1;
        // The query is scaled down by 256; each stretch runs between the midpoints of consecutive
        // point pairs, taken as (left + right) × 4, eight times the midpoint. Offsets 0 and 1 of a
        // point are the ground coordinates and offset 2 its height.
        float px = x / 256f;
        float py = z / 256f;
        float best = Float.MAX_VALUE;
        // Stretches run from point i to i + 1 for i below edgeCount - 1, so the last point does
        // not join back to the first.
        for (int i = 0; edges != null && i + 1 < edgeCount; i++) {
            int a = i * 6;
            int b = a + 6;
            float ax = (edges[a] + edges[a + 3]) * 4f;
            float ay = (edges[a + 1] + edges[a + 4]) * 4f;
            float dx = (edges[b] + edges[b + 3]) * 4f - ax;
            float dy = (edges[b + 1] + edges[b + 4]) * 4f - ay;
            float length2 = dx * dx + dy * dy;
            // A zero-length stretch is skipped, which avoids dividing by zero.
            if (length2 == 0) {
                continue;
            }
            // t is the projection along the stretch, 0 at its start and 1 at its end; side becomes
            // the squared distance across it.
            float t = ((px - ax) * dx + (py - ay) * dy) / length2;
            float side = (px - ax) * dy - (py - ay) * dx;
            side = side * side / length2;
            // (left - right) × 4 is the half-width at the stretch's start in the same eight-times
            // scale, e.g. left (10, 0) and right (0, 0) give midpoint (40, 0) and half-width 40.
            float wx = (edges[a] - edges[a + 3]) * 4f;
            float wy = (edges[a + 1] - edges[a + 4]) * 4f;
            // Keeps a stretch only if the point projects at most 10% past either end, lies within
            // the half-width, and is closer than every stretch kept so far; the loop goes on
            // through all stretches.
            if (t < -0.1f || t > 1.1f || side > wx * wx + wy * wy || side >= best) {
                continue;
            }
            best = side;
            // t is clamped for the height only, so a point in the 10% overhang takes the end
            // point's height.
            t = Math.min(1f, Math.max(0f, t));
            float h = (edges[a + 2] + edges[a + 5]) * 4f;
            h += ((edges[b + 2] + edges[b + 5]) * 4f - h) * t;
            result.section = result.edgeIndex = (short) i;
            result.segment = segments[i];
            // Multiplying by 256 returns the height in the query's << 8 scale.
            result.elevation = result.colorB = (int) (h * 256f);
        }
    }

    public void clearProbeResult() {
        // -1 marks no query and no stretch.
        posX = lastQueryZ = probeZ = -1;
        section = edgeIndex = -1;
    }

    public void clearArrays() {
        edges = null;
        segments = null;
        edgeCount = 0;
    }

    // ── Race car ─────────────────────────────────────────────────────────────
    // Speed, handling and boost of the cars, as the garage shows them.
    private static final int[] SPEEDS = {85, 85, 93, 100, 80, 60};
    private static final int[] HANDLING = {65, 75, 83, 100, 50, 60};
    private static final int[] BOOSTS = {80, 80, 75, 100, 50, 60};

    // Slot 0 is the player's car, 1 and 2 the opponents', negative slots the police rivals, which
    // wait off the race until they are sent in.
    public void setSlot(int slot) {
        this.slot = slot;
        // Negative slots start finished, so tick, step and commit skip them until finished is
        // cleared.
        finished = slot < 0;
        if (slot < 0) {
            // setDifficulty overwrites both values if it runs afterwards.
            topSpeed = 15000;
            handling = 80;
        }
    }

    public void setPath(short[] nodes, int count, int width) {
        this.nodes = nodes;
        nodeCount = count;
        pathWidth = width;
    }

    // Puts the car on its nearest path node, heading along the path.
    public void updatePosition() {
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < nodeCount; i++) {
            // Node coordinates are shifted << 4 into car units; the difference is shifted >> 4
            // again before squaring so the product stays within int.
            int dx = (nodes[i * 5] << 4) - posX >> 4;
            int dz = (nodes[i * 5 + 1] << 4) - posZ >> 4;
            if (dx * dx + dz * dz < best) {
                best = dx * dx + dz * dz;
                node = i;
            }
        }
        // The heading at offset 2 is shifted << 8 into the 24-bit yaw, plus 4194304, a quarter of
        // 2^24, then masked to 24 bits.
        yawAngle = (nodes[node * 5 + 2] << 8) + 4194304 & 0xffffff;
        placeAtNode(node);
    }

    public void placeAtNode(int node) {
        this.node = node;
        // progress counts 1024 per node, e.g. node 3 gives 3072.
        progress = node << 10;
        // The probe takes x and the negated z, both << 8, so its second axis runs opposite to the
        // car's z; world.cameraProbe must already hold the track's edges.
        world.cameraProbe.probeTrack(posX << 8, -posZ << 8, wheels[0]);
        section = wheels[0].section;
        // Off the track posY keeps its old value.
        if (section >= 0) {
            posY = wheels[0].elevation >> 8;
        }
        recoverTime = 0;
    }

    public void setSkin(int skin) {
        this.skin = skin;
    }

    // The opponents drive at their level, the player's car at 120 once the race is over.
    public void setDifficulty(int car) {
        boolean known = car >= 0 && car < SPEEDS.length;
        // Unknown cars get 50 for every stat; top speed is the stat × 140, e.g. car 3 gives 14000.
        topSpeed = (known ? SPEEDS[car] : 50) * 140;
        handling = known ? HANDLING[car] : 50;
        boostPower = known ? BOOSTS[car] : 50;
        // level scales the AI's aim in step; e.g. difficulty 20 gives opponents 120, the same as
        // the player's fixed value.
        level = slot == 0 ? 120 : 100 + world.difficultyLevel;
    }

    public void tick(int dt) {
        if (finished) {
            return;
        }
        activeTime += dt;
        // flags, the boost time left, counts down by dt to 0.
        flags = flags > dt ? flags - dt : 0;
        // idleTimer grows while |speed| is under 1000 and resets otherwise.
        idleTimer = Math.abs(speed) < 1000 ? idleTimer + dt : 0;
        CarAppearance lead = world.players[0];
        // farTime counts time spent more than 30000 units (x plus z distance) from
        // world.players[0].
        farTime = Math.abs(lead.posX - posX) + Math.abs(lead.posZ - posZ) > 30000 ? farTime + dt : 0;
        if (slot == 0) {
            // Charges are whole thirds of the shared boost meter, e.g. 70 gives 2.
            charges = world.configState.boost / 33;
        }
    }

    // The player drives with up/2, down/8 and left/4, right/6, and boosts with fire/5 while a
    // charge is left; without left or right the car keeps to the path, as the others do. flags
    // is the time left of a boost, which also comes from a good start.
    public void step(int dt, int k) {
        if (finished) {
            velX = velZ = 0;
            return;
        }
        // Only human cars read keys; the others get none.
        int keys = human ? world.eventFlags : 0;
        int top = topSpeed;
        if (flags > 0) {
            // A boost raises the cap by boostPower / 300, e.g. 14000 with power 100 becomes 18666.
            top += top * boostPower / 300;
        }
        if (section < 0) {
            // Off the track the cap is halved.
            top >>= 1;
        }
        // The AI aims at topSpeed × level / 128, or 0 in aiState 4; e.g. 14000 at level 120 gives
        // 13125.
        int want = aiState == 4 ? 0 : topSpeed * level >> 7;
        if (human) {
            // Forward aims at the cap, reverse at a quarter of the cap backward, and neither at 0.
            want = (keys & 0x40001) != 0 ? top : (keys & 0x1000002) != 0 ? -top / 4 : 0;
        } else if (flags > 0 || want > top) {
            // During a boost the AI aims at the cap; otherwise its aim is held to it.
            want = top;
        }
        targetSpeed = want;
        // Acceleration per step is topSpeed × dt / 4000, doubled during a boost, e.g. 14000 over
        // 50 ms gives 175; slowing toward a lower aim uses twice that.
        int accel = topSpeed * dt / (flags > 0 ? 2000 : 4000);
        // A human car with neither pedal coasts, losing speed × dt / 2000.
        if (human && want == 0) {
            speed -= speed * dt / 2000;
        } else if (speed < want) {
            speed = Math.min(want, speed + accel);
        } else {
            speed = Math.max(want, speed - 2 * accel);
        }
        // In game mode 1 every car is held still for the first 5000 ms of elapsed time.
        if (world.gameMode == 1 && world.elapsed < 5000) {
            speed = 0;
        }
        // steer is +1 for left and -1 for right; reverse swaps them.
        steer = (keys & 0x100004) != 0 ? 1 : (keys & 0x400008) != 0 ? -1 : 0;
        if (reverse) {
            steer = -steer;
        }
        if (steer != 0) {
            // Turns by (handling + 50) × 40 yaw units per ms, e.g. handling 100 gives 6000 per ms.
            yawAngle += steer * (handling + 50) * 40 * dt;
        } else if (speed != 0) {
            // Without steering, a moving car follows the path.
            followPath(dt);
        }
        yawAngle &= 0xffffff;
        // A boost fires only when none runs and the meter holds at least 33; it lasts 1000 + 20 ×
        // boostPower ms.
        if ((keys & 0x200100) != 0 && flags == 0 && world.configState.boost >= 33) {
            flags = 1000 + boostPower * 20;
            world.configState.boost -= 33;
        }
        // The >> 14 removes the lookup tables' fixed-point scale, leaving velocity in speed units.
        velX = -world.lookupSinInterp(yawAngle >> 8) * speed >> 14;
        velZ = -world.lookupCosInterp(yawAngle >> 8) * speed >> 14;
    }

    // Turns toward the path 6000 units ahead, at most half a turn a second. The opponents keep
    // to lanes 1200 units either side of it, so the player's car can pass between them.
    private void followPath(int dt) {
        int a = node;
        int b = (a + 1) % nodeCount;
        // The look-ahead starts at the car's fraction along its current stretch (progress & 1023
        // out of 1024) plus 6000, then walks forward stretch by stretch.
        int ahead = (progress & 1023) * length(a, b) / 1024 + 6000;
        while (ahead > length(a, b)) {
            ahead -= length(a, b);
            a = b;
            b = (a + 1) % nodeCount;
        }
        int length = Math.max(1, length(a, b));
        // Human cars and slots 0 or below follow the centre line.
        int lane = human || slot <= 0 ? 0 : slot == 1 ? 1200 : -1200;
        int fx = (nodes[b * 5] - nodes[a * 5]) << 4;
        int fz = (nodes[b * 5 + 1] - nodes[a * 5 + 1]) << 4;
        // Target = point a + ahead along the stretch + lane sideways, with (fz, -fx) as the
        // perpendicular.
        int dx = (nodes[a * 5] << 4) + fx * ahead / length + fz * lane / length - posX;
        int dz = (nodes[a * 5 + 1] << 4) + fz * ahead / length - fx * lane / length - posZ;
        int sin = world.lookupSinInterp(yawAngle >> 8);
        int cos = world.lookupCosInterp(yawAngle >> 8);
        int d = Math.max(1, (int) Math.sqrt((double) dx * dx + (double) dz * dz));
        // left is the sideways part of the unit direction to the target, in the tables' scale, at
        // most ±16384.
        int left = (int) (((long) -cos * dx + (long) sin * dz) / d);
        // A target behind the car turns it at the full rate toward the nearer side.
        if ((long) -sin * dx - (long) cos * dz < 0) {
            left = left < 0 ? -16384 : 16384;
        }
        // Turns 2/3 of left per ms, capped at 8388 × dt; e.g. left 16384 gives 10922 per ms, cut
        // to 8388.
        int turn = left * 2 / 3 * dt;
        int most = 8388 * dt;
        yawAngle += Math.max(-most, Math.min(most, turn));
    }

    private int length(int a, int b) {
        int dx = nodes[b * 5] - nodes[a * 5] << 4;
        int dz = nodes[b * 5 + 1] - nodes[a * 5 + 1] << 4;
        // Stretch length in car units; doubles keep the squares from overflowing int.
        return (int) Math.sqrt((double) dx * dx + (double) dz * dz);
    }

    // Pushes two overlapping cars apart and trades their speeds along the line between them. A
    // closing speed over 2000 damages both; 76800 wrecks a car.
    public void collide(CarAppearance other, int dt, int k) {
        int dx = other.posX - posX;
        int dz = other.posZ - posZ;
        // The root is taken only when both axes are under 900, which keeps dx × dx + dz × dz
        // within int.
        int d = Math.abs(dx) < 900 && Math.abs(dz) < 900 ? (int) Math.sqrt(dx * dx + dz * dz) : 900;
        if (d >= 900) {
            return;
        }
        if (d == 0) {
            // Cars at the same spot are pushed apart along x.
            dx = d = 1;
        }
        // Each car moves half the overlap, e.g. d 600 gives 150 each.
        int push = (900 - d) / 2;
        pushX -= dx * push / d;
        pushZ -= dz * push / d;
        other.pushX += dx * push / d;
        other.pushZ += dz * push / d;
        contacts++;
        other.contacts++;
        // Closing speed is the relative velocity along the line from this car to other; it is
        // traded only while they approach.
        int closing = ((velX - other.velX) * dx + (velZ - other.velZ) * dz) / d;
        if (closing > 0) {
            // This car loses the closing part and the other gains it.
            velX -= closing * dx / d;
            velZ -= closing * dz / d;
            other.velX += closing * dx / d;
            other.velZ += closing * dz / d;
            // speed is recomputed as each car's new velocity along its own heading.
            speed = along();
            other.speed = other.along();
            if (closing > 2000) {
                // Damage is 4 per unit above 2000, e.g. closing 2500 adds 2000 to each; a single
                // closing of 21200 reaches 76800.
                damage += (closing - 2000) * 4;
                other.damage += (closing - 2000) * 4;
                hits++;
                other.hits++;
            }
        }
    }

    private int along() {
        return -world.lookupSinInterp(yawAngle >> 8) * velX - world.lookupCosInterp(yawAngle >> 8) * velZ >> 14;
    }

    // Moves the car, probes the track under its wheels, and counts its path nodes, laps and
    // finish. A car off the track for three seconds is put back on the path. The player's car is
    // wrecked at full damage.
    public void commit(int dt, int k) {
        if (finished) {
            pushX = pushZ = 0;
            return;
        }
        // Velocity is per second, hence × dt / 1000; pushes apply once and are cleared.
        posX += velX * dt / 1000 + pushX;
        posZ += velZ * dt / 1000 + pushZ;
        pushX = pushZ = 0;
        int sin = world.lookupSinInterp(yawAngle >> 8);
        int cos = world.lookupCosInterp(yawAngle >> 8);
        int height = 0;
        int onTrack = 0;
        section = -1;
        // Probes four corners 500 ahead and behind and 300 to either side of the centre, rotated
        // by yaw.
        for (int i = 0; i < 4; i++) {
            int forward = i < 2 ? 500 : -500;
            int left = (i & 1) == 0 ? 300 : -300;
            int x = posX + (-sin * forward - cos * left >> 14);
            int z = posZ + (-cos * forward + sin * left >> 14);
            world.cameraProbe.probeTrack(x << 8, -z << 8, wheels[i]);
            if (wheels[i].section >= 0) {
                section = wheels[i].section;
                height += wheels[i].elevation >> 8;
                onTrack++;
            }
        }
        if (onTrack > 0) {
            // Height is the mean over the on-track wheels only.
            posY = height / onTrack;
        }
        recoverTime = onTrack == 0 ? recoverTime + dt : 0;
        if (recoverTime > 3000) {
            // Resets the car to the last passed node with speed 0; updatePosition may then choose
            // a different nearest node.
            posX = nodes[node * 5] << 4;
            posZ = nodes[node * 5 + 1] << 4;
            speed = 0;
            updatePosition();
        }
        followNodes();
        CarAppearance config = world.configState;
        // lapDelta is how many laps this car trails world.players[0].
        lapDelta = world.players[0].lap - lap;
        // config.heightY is the race's lap target; the car's completed flag latches, so completion
        // is recorded once.
        if (!completed && config.heightY > 0 && lap >= config.heightY) {
            completed = true;
            if (slot == 0) {
                config.completed = true;
                // The finishing place is stored 0-based.
                config.position = world.place - 1;
            }
        }
        // The player on track above 3/4 of top speed gains 1 boost point per 400 ms, e.g. 10 in 4
        // seconds, up to 100.
        if (slot == 0 && section >= 0 && speed > topSpeed * 3 / 4) {
            boostAccum += dt;
            if (boostAccum >= 400) {
                boostAccum -= 400;
                config.boost = Math.min(100, config.boost + 1);
            }
        }
        // A wreck happens only in game mode 1: damage is clamped and the world goes to state 6.
        if (slot == 0 && damage >= 76800 && world.gameMode == 1) {
            damage = 76800;
            eliminated = crashed = true;
            config.position = world.place - 1;
            world.changeState(6);
        }
        // sortDepth is the x plus z distance to world.players[0], shifted >> 4.
        sortDepth = Math.abs(posX - world.players[0].posX) + Math.abs(posZ - world.players[0].posZ) >> 4;
        applyTransform();
    }

    // node is the path node the car last passed; progress counts 1024 a node. Passing node 0
    // forward counts a lap, and backward takes it off again; lapCount is the lap the HUD shows.
    private void followNodes() {
        int nearest = node;
        int best = Integer.MAX_VALUE;
        // Only nodes node - 1 to node + 2 are checked, wrapping around, so the nearest node is
        // searched locally.
        for (int j = node - 1; j <= node + 2; j++) {
            int i = (j + nodeCount) % nodeCount;
            int dx = (nodes[i * 5] << 4) - posX >> 4;
            int dz = (nodes[i * 5 + 1] << 4) - posZ >> 4;
            if (dx * dx + dz * dz < best) {
                best = dx * dx + dz * dz;
                nearest = i;
            }
        }
        int a = nearest;
        int b = (a + 1) % nodeCount;
        // A non-negative dot puts the car past node a, on stretch a to b; a negative one puts it
        // still on the stretch before a.
        long dot = (long) (posX - (nodes[a * 5] << 4)) * (nodes[b * 5] - nodes[a * 5] << 4)
            + (long) (posZ - (nodes[a * 5 + 1] << 4)) * (nodes[b * 5 + 1] - nodes[a * 5 + 1] << 4);
        if (dot < 0) {
            b = a;
            a = (a + nodeCount - 1) % nodeCount;
            dot = (long) (posX - (nodes[a * 5] << 4)) * (nodes[b * 5] - nodes[a * 5] << 4)
                + (long) (posZ - (nodes[a * 5 + 1] << 4)) * (nodes[b * 5 + 1] - nodes[a * 5 + 1] << 4);
        }
        long length = Math.max(1, length(a, b));
        // t is the 0 to 1023 fraction along the stretch, e.g. halfway gives 512.
        int t = (int) Math.max(0, Math.min(1023, dot * 1024 / (length * length)));
        // A change of node by more than half the node count is the wrap past node 0: with 20
        // nodes, 19 to 0 gives -19, below -10, so a lap is added.
        if (a - node < -nodeCount / 2) {
            lapCount = ++lap;
        } else if (a - node > nodeCount / 2) {
            lapCount = --lap;
        }
        node = a;
        progress = (a << 10) + t;
    }

    public void applyTransform() {
        transform.setIdentity();
        // Car units are divided by 256 into world units.
        transform.postTranslate(posX / 256f, posY / 256f, posZ / 256f);
        // 2.1457672E-5 is 360 / 2^24, so 2^24 yaw units make one full turn in degrees.
        transform.postRotate(yawAngle * 2.1457672E-5f, 0f, 1f, 0f);
    }

    public void render() {
        if (model.mesh != null) {
            world.graphics3D.render(model.mesh, transform);
        }
    }

    public void clearBuffers() {
        nodes = null;
        mesh = null;
    }

    // The car's model, "/car<id>.m3g"; none ships, so the mesh stays null and nothing is drawn.
    public void load(int id, boolean a, boolean b) {
        this.id = id;
        try {
            // The first object Loader returns is taken as the mesh; any failure, including a wrong
            // type, leaves mesh null.
            mesh = (Mesh) Loader.load("/car" + id + ".m3g")[0];
        } catch (Exception e) {
            mesh = null;
        }
    }

    public void setModel(int carNumber, boolean a, boolean b) {
        load(carNumber, a, b);
    }

    // cfg holds the colour, glow, flash and effect chosen for the car.
    public void resetState(int[] cfg) {
        // Copies up to the shorter of cfg and steerState; a null cfg leaves steerState unchanged.
        for (int i = 0; cfg != null && i < cfg.length && i < steerState.length; i++) {
            steerState[i] = cfg[i];
        }
    }

    public void resetPalette() {
    }

    public void applyCarPalette(int palette) {
        skin = palette;
    }

    public void renderCar(int id, Transform t, boolean b) {
    }

    public void setEntry(int index, int value) {
        // index must lie within steerState.
        steerState[index] = value;
    }

    public void drawPlateOverlay() {
    }
}
