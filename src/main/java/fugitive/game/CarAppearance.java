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
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import unity.Bundlet;

public final class CarAppearance {
    public static Bundlet bundlet;
    public static boolean fastForward;
    public static String language;

    public GameWorld world;

    // menu and menu item
    public int titleId;
    public CarAppearance[] items;
    public int itemCount;
    public int type;
    public int selected;
    public int textId;
    public int flags;
    public int value;
    public CarAppearance link;

    // text renderer
    public Font font;
    public int color;

    // sound manager
    public Player[] players;
    public int playing;

    // player profile
    public char[] glyphWidths;
    public int clipHeight;
    public int steerTarget;
    public int carIndex;
    public int[][] upgrades;
    public int points;
    public int rating;
    public int money;
    public int difficultyLevel;
    public int[] slotLevels;
    public int progress;
    public int level;
    public int region;
    public boolean cleared;
    public int[] stagesCleared;
    public int[] levelProgress;
    public int unlockedStage;
    public int savedBoost;
    public int score;
    public int[][] colorTable;
    public int soundTime;
    public int pathSegment;
    public int storedResult;
    public int[] wheelCompression;

    // high-score record
    public int heightY;
    public int posX;
    public int[] steerState;
    public String[] labelTexts;

    // race configuration
    public boolean aiMode, animated, pendingResult, reversing, trafficDisabled, completed;
    public int behavior, boost, colorB, colorG, cosYaw, duration, elevation, lapCount, laps, levelIndex,
        lightMode, maxEnemies, position, previewMode, raceType, resultValue, reward, rotationMode,
        skyTile, trackMode, stars, id, sceneryId, trackFile;
    public TriangleStripArray strip, stripArray, strips;

    // race car and track probe
    public int posY, posZ, velX, velY, velZ, speed, topSpeed, targetSpeed, yawAngle, heading, angleX,
        rollAngle, spinRate, pushX, pushZ, nodeCount, pathNodeCount, node, lap, lapDelta, damage, hits,
        contacts, charges, jumpTime, activeTime, farTime, idleTimer, recoverTime, fadeTime, skid, steer,
        aiState, sortDepth, probeZ, section, segment, snapX, headingBase, boostTime, yawSin, colorR,
        chassisHeight, state;
    public short edgeIndex;
    public int[] nodes, pathNodes, nodeData;
    public boolean finished, eliminated, active, rival, human, crashed, reversed, reverse, drawReversed,
        needsUpdate, highlighted;
    public CarAppearance model, shadow, partner;
    public CarAppearance[] wheels, linkedCars;
    public char[] textChars, name;

    public CarAppearance() {
        section = -1;
    }

    public CarAppearance(boolean b) {
        glyphWidths = new char[15];
        upgrades = new int[4][4];
        slotLevels = new int[4];
        stagesCleared = new int[4];
        levelProgress = new int[4];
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
        players = new Player[1024];
        playing = -1;
    }

    public CarAppearance(GameWorld world, Object unused) {
        this.world = world;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public CarAppearance(GameWorld world, boolean b) {
        this.world = world;
        steerState = new int[4];
    }

    public CarAppearance(GameWorld world, boolean b, boolean c) {
        this.world = world;
        model = new CarAppearance();
        shadow = new CarAppearance(world, true);
        wheels = new CarAppearance[] {new CarAppearance(), new CarAppearance(), new CarAppearance(), new CarAppearance()};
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
        return font.substringWidth(s, off, len);
    }

    public void drawString(String s, int off, int len, int x, int y, int anchor) {
        Graphics g = GameWorld.screenGraphics;
        if (g == null) {
            return;
        }
        g.setFont(font);
        g.setColor(color);
        g.drawSubstring(s, off, len, x - measureText(s, off, len) * anchor / 2, y, Graphics.TOP | Graphics.LEFT);
    }


    // Breaks s into lines no wider than maxW, at spaces where it can; returns the line starts and ends.
    private int[] breakLines(String s, int off, int len, int maxW) {
        int[] ends = new int[2 * len + 2];
        int n = 0;
        int end = off + len;
        int start = off;
        while (start < end) {
            int stop = start;
            int lastSpace = -1;
            while (stop < end && s.charAt(stop) != '\n' && measureText(s, start, stop - start + 1) <= maxW) {
                if (s.charAt(stop) == ' ') {
                    lastSpace = stop;
                }
                stop++;
            }
            if (stop < end && s.charAt(stop) != '\n' && lastSpace > start) {
                stop = lastSpace;
            } else if (stop == start) {
                stop++;
            }
            ends[n++] = start;
            ends[n++] = stop;
            start = stop < end && (s.charAt(stop) == ' ' || s.charAt(stop) == '\n') ? stop + 1 : stop;
        }
        int[] lines = new int[n];
        System.arraycopy(ends, 0, lines, 0, n);
        return lines;
    }

    public int wrapText(String s, int off, int len, int maxW, int y, int anchor, int unused) {
        return breakLines(s, off, len, maxW).length / 2;
    }

    public void drawWrapped(String s, int off, int len, int maxW, int x, int y, int anchor, int unused,
                            int firstLine, int lastLine) {
        int[] lines = breakLines(s, off, len, maxW);
        int count = lines.length / 2;
        if (firstLine < 0) {
            firstLine = 0;
            lastLine = count - 1;
        }
        for (int i = firstLine; i <= lastLine && i < count; i++) {
            drawString(s, lines[2 * i], lines[2 * i + 1] - lines[2 * i], x, y, anchor);
            y += getLineHeight();
        }
    }

    // ── Sound ────────────────────────────────────────────────────────────────
    public void createPlayer(int track) {
        try {
            if (players[track] == null) {
                players[track] = Manager.createPlayer(getClass().getResourceAsStream("/" + track + ".mid"), "audio/midi");
                players[track].prefetch();
            }
        } catch (Exception e) {
            players[track] = null;
        }
    }

    public void playLoop(int track) {
        play(track, -1);
    }

    public void playTrack(int track, boolean once) {
        play(track, 1);
    }

    private void play(int track, int count) {
        stopAllSounds();
        createPlayer(track);
        if (players[track] == null || !world.comboStarted || world.ammoCount == 0) {
            return;
        }
        try {
            players[track].setLoopCount(count);
            playing = track;
            applyVolume();
            players[track].start();
        } catch (Exception e) {
            playing = -1;
        }
    }

    public void drawCenteredText(int track) {
        try {
            if (players[track] != null) {
                players[track].stop();
            }
        } catch (Exception e) {
        }
    }

    public void stopAllSounds() {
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
                players[i].close();
                players[i] = null;
            }
        }
    }

    public void applyVolume() {
        if (playing < 0) {
            return;
        }
        if (world.ammoCount == 0) {
            stopAllSounds();
            return;
        }
        VolumeControl control = (VolumeControl) players[playing].getControl("VolumeControl");
        if (control != null) {
            control.setLevel(world.ammoCount * 20);
        }
    }

    // ── Profile ──────────────────────────────────────────────────────────────
    public void loadProfile() {
        try {
            RecordStore store = RecordStore.openRecordStore("profile", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            for (int i = 0; i < glyphWidths.length; i++) {
                glyphWidths[i] = in.readChar();
            }
            clipHeight = in.readInt();
            steerTarget = in.readInt();
            carIndex = in.readInt();
            points = in.readInt();
            rating = in.readInt();
            money = in.readInt();
            progress = in.readInt();
            level = in.readInt();
            region = in.readInt();
            cleared = in.readBoolean();
            unlockedStage = in.readInt();
            savedBoost = in.readInt();
            score = in.readInt();
            soundTime = in.readInt();
            pathSegment = in.readInt();
            storedResult = in.readInt();
            for (int i = 0; i < 4; i++) {
                slotLevels[i] = in.readInt();
                stagesCleared[i] = in.readInt();
                levelProgress[i] = in.readInt();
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
            for (int i = 0; i < glyphWidths.length; i++) {
                out.writeChar(glyphWidths[i]);
            }
            out.writeInt(clipHeight);
            out.writeInt(steerTarget);
            out.writeInt(carIndex);
            out.writeInt(points);
            out.writeInt(rating);
            out.writeInt(money);
            out.writeInt(progress);
            out.writeInt(level);
            out.writeInt(region);
            out.writeBoolean(cleared);
            out.writeInt(unlockedStage);
            out.writeInt(savedBoost);
            out.writeInt(score);
            out.writeInt(soundTime);
            out.writeInt(pathSegment);
            out.writeInt(storedResult);
            for (int i = 0; i < 4; i++) {
                out.writeInt(slotLevels[i]);
                out.writeInt(stagesCleared[i]);
                out.writeInt(levelProgress[i]);
                out.writeInt(wheelCompression[i]);
                for (int j = 0; j < 4; j++) {
                    out.writeInt(upgrades[i][j]);
                    out.writeInt(colorTable[i][j]);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("profile", true);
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
        carIndex = points = rating = money = progress = level = region = unlockedStage = savedBoost = score = 0;
        soundTime = pathSegment = storedResult = 0;
        cleared = false;
        for (int i = 0; i < 4; i++) {
            slotLevels[i] = stagesCleared[i] = levelProgress[i] = wheelCompression[i] = 0;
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
        HttpConnection conn = (HttpConnection) Connector.open(bundlet.getAppProperty("COMMUNITYURL"));
        conn.setRequestMethod(HttpConnection.POST);
        return conn;
    }

    public static DataOutputStream openPostStream(HttpConnection conn, int version) throws java.io.IOException {
        DataOutputStream out = conn.openDataOutputStream();
        out.writeInt(version);
        return out;
    }

    public static DataInputStream openResponseStream(HttpConnection conn) throws java.io.IOException {
        return conn.openDataInputStream();
    }

    public int readSaveData(DataInputStream in) {
        return -1;
    }

    public static int lookupUserProp(String key, StringBuffer out) {
        return -40;
    }

    public static int registerUser(String nick, String pin, StringBuffer out) {
        return -1;
    }

    public static int submitHighScore(int score, String a, String b, StringBuffer out) {
        return -1;
    }

    public static int submitRating(int rating, String a) {
        return -1;
    }

    public static DataInputStream fetchHighScores(int first, int count, String a) {
        return null;
    }

    // ── Race configuration, cars, track probe and garage preview ─────────────
    public void setPart(int part, int value) {
    }

    public void setCarType(int car, int type) {
    }

    public void buildMesh(short[] data, short count, int[] ranges, boolean b) {
    }

    public void moveOnTrack(int x, int z, CarAppearance result) {
    }

    public void resetCar() {
    }

    public void clearArrays() {
    }

    public void setSlot(int slot) {
    }

    public void setPath(short[] nodes, int count, int width) {
    }

    public void placeAtNode(int node) {
    }

    public void setSkin(int skin) {
    }

    public void setDifficulty(int level) {
    }

    public void step(int dt, int k) {
    }

    public void beginStep(int dt, int k) {
    }

    public void commit(int a, int b) {
    }

    public void endStep(int a, int b) {
    }

    public void tick(int dt) {
    }

    public void collide(CarAppearance other, int dt, int k) {
    }

    public void updatePosition() {
    }

    public void applyTransform() {
    }

    public void render() {
    }

    public void clearBuffers() {
    }

    public void load(int id, boolean a, boolean b) {
    }

    public void setModel(int slot, boolean a, boolean b) {
    }

    public void resetState(int[] cfg) {
    }

    public void resetPalette() {
    }

    public void applyCarPalette(int palette) {
    }

    public void renderCar(int id, Transform t, boolean b) {
    }

    public void setEntry(int index, int value) {
        steerState[index] = value;
    }

    public void drawPlateOverlay() {
    }
}
