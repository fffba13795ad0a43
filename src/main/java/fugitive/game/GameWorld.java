package fugitive.game;

import com.ixtatec.ff43d.FF43D;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;

import unity.Bundlet;

public final class GameWorld extends Canvas implements Runnable {
    public volatile int phase;
    public volatile boolean loopRunning;
    public volatile int loopState;
    public int[] keyCodes;
    public int[] keyFlags;
    public int[][] keyMap;
    public int[] menuItems;
    public int[] menuValues;
    public int[] menuOffsets;
    public int[] optionValues;
    public int[] optionLimits;
    public int[] lapTimes;
    public int[] bestTimes;
    public int[][] trackTimes;
    public int[][] trackRecords;
    public int[][] trackScores;
    public int[] scores;
    public int[][] indexBuffer;
    public int[] soundIds;
    private static FF43D engine;
    public static boolean debugEnabled2;
    public static int globalCounter;
    public static String statusText2;
    public static String lastMessage;
    public static String statusText3;
    public static boolean paused2;
    public static Graphics screenGraphics;
    public static String statusText;
    public static boolean debugEnabled;
    public static boolean paused;
    private boolean initialized;
    private boolean loaded;
    public CompositingMode defaultCompositing;
    public Thread gameThread;
    public CarAppearance scene;
    public Transform modelTransform;
    public boolean shown;
    public int flags;
    public int elapsedMs;
    public boolean keyDown;
    public boolean keyReleased;
    public boolean keyRepeat;
    public CarAppearance renderer;
    public boolean soundOn;
    public long frameStart;
    public long frameEnd;
    public long lastTick;
    public Mesh[] meshes;
    public Appearance[] appearances;
    public VertexBuffer[] vertexBuffers;
    public TriangleStripArray[] stripArrays;
    public Mesh[] meshes2;
    public PolygonMode polygonMode;
    public PolygonMode cullingMode;
    public CompositingMode alphaCompositing;
    public CompositingMode addCompositing;
    public CompositingMode modulateCompositing;
    public CompositingMode replaceCompositing;
    public CompositingMode shadowCompositing;
    public CompositingMode overlayCompositing;
    public int[] packedData;
    public Image[] images;
    public byte[][] imageData;
    public Image[] fontImages;
    public long startTime;
    public boolean started;
    public int screenWidth;
    public int screenHeight;
    public boolean fullScreen;
    public boolean needsRedraw;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public boolean comboStarted;
    public int ammoCount;
    public boolean demoMode;
    public boolean demoExpired;
    public String versionText;
    public boolean loading;
    public int loadProgress;
    public int loadStep;
    public int stateFlags;
    public int[] stateStack;
    public int cursorX;
    public int cursorY;
    public int[] cameraPos;
    public int[] angles;
    public boolean upPressed;
    public boolean downPressed;
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean firePressed;
    public int menuIndex;
    public int menuCount;
    public int menuScroll;
    public int menuTop;
    public int menuSelection;
    public int money;
    public boolean menuActive;
    public int dataType;
    public int dataOffset;
    public int dataLength;
    public int dataCount;
    public int stateTimer;
    public boolean gamePaused;
    public int pauseIndex;
    public int pauseTimer;
    public int pauseCount;
    public Transform worldTransform;
    public Background background;
    public Graphics3D graphics3D;
    public float aspect;
    public float fovX;
    public Camera camera;
    public Transform cameraTransform;
    public Transform objectTransform;
    public Transform tempTransform;
    public float[] matrix;
    public float[] tempMatrix;
    public Image backBuffer2;
    public Graphics backBuffer3;
    public short[] indexData;
    public int[] colorData;
    public int gameMode;
    public byte difficulty;
    public short trackId;
    public int carId;
    public long raceTime;
    public int lapCount;
    public int currentLap;
    public int position;
    public int racerCount;
    public boolean raceOver;
    public int countdown;
    public int speed;
    public int camX;
    public int camY;
    public int camHeight;
    public int camDistance;
    public float camAngle;
    public int targetX;
    public int targetY;
    public CarAppearance player;
    public CarAppearance configState;
    public Image hudImage;
    public Graphics hudGraphics;
    public CompositingMode hudCompositing;
    public Appearance hudAppearance;
    public Transform hudTransform;
    public Mesh skyMesh;
    public Mesh groundMesh;
    public Mesh shadowMesh;
    public Image[] hudImages;
    public int hudFrame;
    public CarAppearance[] racers;
    public CarAppearance[] opponents;
    public CarAppearance[] pickups;
    public CarAppearance[] players;
    public int playerCount;
    public int opponentCount;
    public int pickupCount;
    public Mesh carMesh;
    public boolean carLoaded;
    public CarAppearance followTarget;
    public int followDistance;
    public int defaultAngle;
    public int turnRate;
    public int baseSpeed;
    public int cameraZ;
    public int animFrame;
    public int animTimer;
    public int boostTimer;
    public int boostLevel;
    public int nitroCount;
    public int damage;
    public int health;
    public short[] trackNodes;
    public short[] trackEdges;
    public CarAppearance cameraProbe;
    public CarAppearance altScene;
    public int stringCount;
    public int index;
    public String[] strings;
    public CarAppearance[] staticObjects;
    public CarAppearance staticObject;
    public CarAppearance[] dynamicObjects;
    public CarAppearance dynamicObject;
    public CarAppearance[] decals;
    public CarAppearance decal;
    public CarAppearance[] markers;
    public CarAppearance marker;
    public CarAppearance[] triggers;
    public CarAppearance trigger;
    public CarAppearance[] obstacles;
    public CarAppearance obstacle;
    public CarAppearance[] props;
    public CarAppearance prop;
    public CarAppearance[] lights;
    public CarAppearance light;
    public CarAppearance[] particles;
    public CarAppearance particle;
    public CarAppearance[] effects;
    public CarAppearance effect;
    public CarAppearance[] overlays;
    public CarAppearance overlay;
    public CarAppearance[] waypoints;
    public int objectCount;
    public int visibleCount;
    public short[] collisionMap;
    public int[] collisionHeights;
    public int mapWidth;
    public int[] mapTiles;
    public int fadeIn;
    public int fadeTarget;
    public int[] fadeColors;
    public int fadeStep;
    public int fadeSpeed;
    public int scrollX;
    public int scrollY;
    public int scrollSpeed;
    public int blinkTimer;
    public int blinkState;
    public int frameCount;
    public float zoom;
    public int dialogOffset;
    public int dialogHeight;
    public boolean dialogOpen;
    public String dialogText;
    public int dialogLines;
    public int scenePhase;
    public int sceneTimer;
    public int sceneIndex;
    public int sceneCount;
    public int titleX;
    public int titleY;
    public int titleWidth;
    public boolean titleVisible;
    public int titleTimer;
    public int defaultColor;
    public int savedY;
    public int highlightColor;
    public int shadowColor;
    public int borderColor;
    public int panelColor;
    public int textColor;
    public boolean soundLoaded;
    public boolean musicOn;
    public boolean vibrationOn;
    public int volume;
    public int musicVolume;
    public int effectsVolume;
    public int settingsIndex;
    public int settingsCount;
    public boolean confirmed;
    public boolean cancelled;
    public int textWidth;
    public CarAppearance titleModel;
    public CarAppearance[] titleModels;
    public CarAppearance garageModel;
    public CarAppearance[] garageModels;
    public CarAppearance[] carModels;
    public CarAppearance wheelModel;
    public CarAppearance[] wheelModels;
    public CarAppearance[] driverModels;
    public CarAppearance driverModel;
    public CarAppearance[] policeModels;
    public CarAppearance policeModel;
    public CarAppearance[] helicopterModels;
    public CarAppearance helicopterModel;
    public CarAppearance arrowModel;
    public CarAppearance markerModel;
    public String[] labels;
    public int[] labelOffsets;
    public byte cheatCode;
    public byte lastState;
    public int labelIndex;
    public int labelCount;
    public int labelScroll;
    public boolean fadeOut;
    public int fadeAlpha;
    public boolean flashOn;
    public int flashTimer;
    public boolean shaking;
    public boolean slowMotion;
    public boolean replayMode;
    public boolean ghostMode;
    public int[] recordScores;
    public long[] recordTimes;
    public String[] recordNames;
    public String playerName;
    public String titleText;
    public String subtitleText;
    public String messageText;
    public String hintText;
    public String scoreText;
    public String timeText;
    public String lapText;
    public String positionText;
    public String[] menuTexts;
    public int menuTimer;
    public int menuDelay;
    public int menuX;
    public int menuY;
    public int charIndex;
    public int charLimit;
    public String inputText2;
    public int inputLength;
    public int colorA;
    public int colorB;
    public int charWidth;
    public int charHeight;
    public int lineHeight;
    public int textX;
    public int textY;
    public int textHeight;
    public int lineSpacing;
    public boolean textScrolling;
    public boolean textFinished;
    public int textTimer;
    public boolean resumable;
    public boolean halted;
    public boolean running;
    public boolean pauseRequested;
    public int pauseMenuIndex;
    public short vertexCount;
    public short faceCount;
    public short[] vertices;
    public short[] faces;
    public short[][][] sectorFaces;
    public short sectorRows;
    public short sectorCols;
    public short[] sectorIndex;
    public short[][] sectorData;
    public short[][][][] sectorGrid;
    public int[] sortKeys;
    public int[] sortOrder;
    public int[] drawList;
    public int[] drawDepths;
    public int[] screenX;
    public int[] screenY;
    public Transform billboardTransform;
    public float[] billboardMatrix;
    public boolean repainting;
    public boolean repainted;
    public boolean inputLocked;
    public int lastKey;
    public char lastChar;
    public int keyRepeatTimer;
    public int inputState;
    public String enteredText;
    public boolean textEntry;
    public int caretPos;
    public char[] charMap;
    public char[] charSet;
    public CarAppearance assets;
    public Random random;
    public short randomSeed;
    
    public final void sizeChanged(final int width, final int height) {
        // The arguments are ignored and the size is read back from the Canvas.
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
    }
    
    public final int getSinValue(final int angle) {
        // 16384 is 64 << 8, a quarter of the 256-entry cycle, in the same 8.8 form lookupSinInterp
        // takes.
        return this.lookupSinInterp(angle + 16384);
    }
    
    // Fast inverse square root approximation (one Newton step).
    private static float invSqrt(final float value) {
        final float intBitsToFloat = Float.intBitsToFloat(1597463007 - (Float.floatToIntBits(value) >> 1));
        return intBitsToFloat * (1.5f - value * 0.5f * intBitsToFloat * intBitsToFloat);
    }
    
    private static float fastSqrt(final float value) {
        final float intBitsToFloat = Float.intBitsToFloat(1597463007 - (Float.floatToIntBits(value) >> 1));
        // Multiplying 1/sqrt(value) by value gives sqrt(value). For example, 4 gives about 0.5 × 4
        // = 2.
        return (intBitsToFloat * (1.5f - value * 0.5f * intBitsToFloat * intBitsToFloat)) * value;
    }
    
    private String getTextFile(final int section) {
        // The row comes from section (0 to 3) and the column from index (0 to 4). Any other value
        // throws ArrayIndexOutOfBoundsException.
        return new String[][] { { "text_eng_gamemodes.txt", "text_fre_gamemodes.txt", "text_itl_gamemodes.txt", "text_ger_gamemodes.txt", "text_spn_gamemodes.txt" }, { "text_eng_controls.txt", "text_fre_controls.txt", "text_itl_controls.txt", "text_ger_controls.txt", "text_spn_controls.txt" }, { "text_eng_about.txt", "text_fre_about.txt", "text_itl_about.txt", "text_ger_about.txt", "text_spn_about.txt" }, { "text_eng_credits.txt", "text_fre_credits.txt", "text_itl_credits.txt", "text_ger_credits.txt", "text_spn_credits.txt" } }[section][this.index];
    }
    
    // Each packedData int holds two signed 16-bit values (high and low half).
    public final void drawPacked(final int frame, final int originX, final int originY) {
        // Frame layout: word 0 holds the x and y offsets, word 1 the width and height, the high
        // half of word 2 the index of the image entry and its low half the x anchor, and the high
        // half of word 3 the y anchor. Each half is cast to short so it keeps its sign; for
        // example 0xFFFE0003 gives -2 high and 3 low.
        final int x = originX + (short)((this.packedData[frame + 0] & 0xFFFF0000) >> 16);
        final int y = originY + (short)((this.packedData[frame + 0] & 0xFFFF) >> 0);
        final short width = (short)((this.packedData[frame + 1] & 0xFFFF0000) >> 16);
        final short height = (short)((this.packedData[frame + 1] & 0xFFFF) >> 0);
        final int left = x - (short)((this.packedData[frame + 2] & 0xFFFF) >> 0);
        final int top = y - (short)((this.packedData[frame + 3] & 0xFFFF0000) >> 16);
        final int imageEntry = (short)((this.packedData[frame + 2] & 0xFFFF0000) >> 16) + 0;
        // The image id is the high half of the word that frame+2 points at, not of the frame
        // itself, so several frames can share one image entry.
        this.drawClippedImage((short)((this.packedData[imageEntry] & 0xFFFF0000) >> 16), left, top, x, y, width, height, false);
    }
    
    private void fillClippedRect(final int x, final int y, final int width, final int height, final int color) {
        this.screenGraphics.setColor(color);
        // The clip comes from the stored fields, not from the rectangle, so setClip must run
        // before any fill. Shapes outside the stored clip are cut.
        this.screenGraphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        this.screenGraphics.fillRect(x, y, width, height);
    }
    
    private void setClip(final int clipX, final int clipY, final int clipWidth, final int clipHeight) {
        // This only stores the values. They take effect on the next fillClippedRect.
        this.clipX = clipX;
        this.clipY = clipY;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
    }
    
    public GameWorld() {
    }
    
    private void beginFrame() {
        // Every bindTarget must be matched by endFrame's releaseTarget before the Graphics is used
        // again.
        this.graphics3D.bindTarget(this.screenGraphics, true, 0);
        this.graphics3D.clear(this.background);
        this.graphics3D.setCamera(this.camera, this.worldTransform);
    }
    
    private void resetState() {
        this.labels = null;
        this.labelOffsets = null;
        this.fadeOut = false;
        this.confirmed = false;
        this.cheatCode = 0;
        this.defaultColor = this.colorB;
        this.savedY = this.colorA;
    }
    
    public final void haltAndReset() {
        this.halt();
        this.resumable = false;
    }
    
    private void releaseImages() {
        this.screenGraphics = null;
        this.backBuffer3 = null;
        this.backBuffer2 = null;
    }
    
    public final void halt() {
        this.running = false;
        this.halted = true;
        this.onHalt();
    }
    
    private void repaintNow() {
        this.repainting = true;
        this.repaint();
        // serviceRepaints blocks until the pending paint has run, so repainting is true for
        // exactly that paint.
        this.serviceRepaints();
        this.repainting = false;
        this.repainted = true;
    }
    
    private void beginStep() {
        this.comboStarted = true;
        this.ammoCount = 1;
    }
    
    private void resetMap() {
        this.fadeIn = 0;
        this.fadeTarget = -1;
    }
    
    private void tick() {
        ++this.scenePhase;
    }
    
    private void createBackBuffer() {
        this.backBuffer2 = Image.createImage(this.screenWidth, this.screenHeight);
        this.backBuffer3 = this.backBuffer2.getGraphics();
    }
    
    private void drawBottomBar() {
        // The bar is 16 rows from the bottom: 1 black, 1 white, 3 colored and the remaining 11
        // filled.
        final int top = this.screenHeight - 16;
        this.fillClippedRect(0, top, this.screenWidth, 1, 0);
        this.fillClippedRect(0, top + 1, this.screenWidth, 1, 16777215);
        this.fillClippedRect(0, top + 1 + 1, this.screenWidth, 3, 6646889);
        this.fillClippedRect(0, top + 1 + 1 + 3, this.screenWidth, this.screenHeight - (top + 1 + 1 + 3), 5592405);
    }
    
    private void drawHeader(final int top) {
        // The black block is 18 rows. The white strip starts 2 rows in and is 14 rows tall, and
        // the 12-row band leaves 1 white row on each side.
        this.fillClippedRect(0, top, this.screenWidth, 18, 0);
        this.fillClippedRect(0, top + 2, this.screenWidth, 14, 16777215);
        this.fillClippedRect(0, top + 2 + 1, this.screenWidth, 12, 6646889);
    }
    
    private void drawPanel(final int top) {
        this.fillClippedRect(0, top, this.screenWidth, this.screenHeight - top, 5918286);
        this.fillClippedRect(0, top, this.screenWidth, 1, 5918286);
        this.fillClippedRect(0, top + 1, this.screenWidth, 1, 16777215);
        this.fillClippedRect(0, top + 1 + 1, this.screenWidth, 2, 6708830);
        this.fillClippedRect(0, top + 1 + 1 + 2, this.screenWidth, 74, 6708830);
        // bottom is top + 78, just below the 74-row body.
        final int bottom = top + 1 + 1 + 2 + 74;
        this.fillClippedRect(0, bottom, this.screenWidth, 1, 16777215);
        this.fillClippedRect(8, bottom + 1, this.screenWidth, 9, 4340282);
    }
    
    private void drawUpArrow(final int x, final int y) {
        // Resets the clip to the full screen because fillClippedRect may have left a narrower one.
        // The same applies to the other small shapes.
        this.screenGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.screenGraphics.setColor(255, 174, 64);
        this.screenGraphics.drawLine(x + 2, y, x + 2, y);
        this.screenGraphics.drawLine(x + 1, y + 1, x + 2, y + 1);
        this.screenGraphics.drawLine(x, y + 2, x + 2, y + 2);
        this.screenGraphics.drawLine(x + 1, y + 3, x + 2, y + 3);
        this.screenGraphics.drawLine(x + 2, y + 4, x + 2, y + 4);
    }
    
    private void drawUpTriangle(final int x, final int y) {
        this.screenGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.screenGraphics.setColor(255, 174, 64);
        this.screenGraphics.drawLine(x - 2, y, x + 2, y);
        this.screenGraphics.drawLine(x - 2, y, x, y - 3);
        this.screenGraphics.drawLine(x + 2, y, x, y - 3);
        this.screenGraphics.drawLine(x, y - 1, x, y - 2);
    }
    
    private void drawDownTriangle(final int x, final int y) {
        this.screenGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.screenGraphics.setColor(255, 174, 64);
        this.screenGraphics.drawLine(x - 2, y, x + 2, y);
        this.screenGraphics.drawLine(x - 2, y, x, y + 3);
        this.screenGraphics.drawLine(x + 2, y, x, y + 3);
        this.screenGraphics.drawLine(x, y + 1, x, y + 2);
    }
    
    private void drawPointer(final int x, final int y) {
        this.screenGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.screenGraphics.setColor(255, 174, 64);
        this.screenGraphics.drawLine(x, y, x, y);
        this.screenGraphics.drawLine(x, y + 1, x + 1, y + 1);
        this.screenGraphics.drawLine(x, y + 2, x + 2, y + 2);
        this.screenGraphics.drawLine(x, y + 3, x + 1, y + 3);
        this.screenGraphics.drawLine(x, y + 4, x, y + 4);
    }
    
    private void setupPlayer(final int node) {
        this.baseSpeed = 0;
        this.cameraZ = 0;
        this.animFrame = 0;
        this.animTimer = 0;
        final CarAppearance ca = new CarAppearance();
        // nodeData holds five ints per node, with x first and y second. The track probe takes them
        // shifted left by 12 and the camera takes them shifted left by 4, and y is negated for the
        // probe.
        this.cameraProbe.moveOnTrack(this.players[0].nodeData[node * 5 + 0] << 12, -this.players[0].nodeData[node * 5 + 1] << 12, ca);
        this.cameraPos[0] = this.players[0].nodeData[node * 5 + 0] << 4;
        this.cameraPos[1] = this.players[0].nodeData[node * 5 + 1] << 4;
        this.cameraPos[2] = ca.colorB >> 8;
        this.angles[0] = 0;
        this.angles[1] = 0;
        // In the 24-bit angle units masked in finishSequence, 8388608 is half a turn and 4194304 a
        // quarter.
        this.angles[2] = (this.players[0].nodeData[2] << 8) + 4194304 + 8388608;
    }
    
    private void setPosition(final int cursorX, final int cursorY) {
        this.cursorX = cursorX;
        this.cursorY = cursorY;
        final CarAppearance ca = new CarAppearance();
        this.cameraProbe.moveOnTrack(this.camX << 8, -this.camY << 8, ca);
        this.cameraPos[0] = this.camX;
        this.cameraPos[1] = this.camY;
        this.cameraPos[2] = ca.colorB >> 8;
        this.angles[0] = this.defaultAngle;
        this.angles[1] = 0;
        // Faces the camera opposite to the player's yaw, half a turn away.
        this.angles[2] = this.players[0].yawAngle - 8388608;
    }
    
    private void applyPerspective(final float fov) {
        Camera camera;
        float ratio;
        if ((this.flags & 0x2000) == 0x0) {
            camera = this.camera;
            ratio = this.aspect;
        }
        else {
            camera = this.camera;
            ratio = this.fovX;
        }
        // Flag 0x2000 selects fovX instead of aspect as the aspect ratio. The near and far planes
        // are fixed at 0.5 and 500.
        camera.setPerspective(fov, ratio, 0.5f, 500.0f);
    }
    
    public static Texture2D createTexture(final String path, final Image image, boolean alpha) {
        if (path.startsWith("/a_") || path.startsWith("/A_")) {
            alpha = true;
        }
        Image2D image2D;
        if (alpha) {
            // In M3G, format 100 is RGBA and 99 is RGB. A path starting with "/a_" or "/A_" forces
            // alpha whatever the caller passes.
            image2D = new Image2D(100, image);
        }
        else {
            image2D = new Image2D(99, image);
        }
        final Texture2D texture2D = new Texture2D(image2D);
        // These are the M3G constants for base-level, nearest filtering, repeat wrapping in both
        // directions and replace blending.
        texture2D.setFiltering(208, 210);
        texture2D.setWrapping(241, 241);
        texture2D.setBlending(228);
        return texture2D;
    }
    
    // Returns the last entry whose key is not above value; entries with negative keys are skipped.
    private static int findIndex(final short[][] keys, final int count, final int value) {
        // Returns -1 for a zero count or missing keys. Otherwise at least entry 0 is returned,
        // even when value is below its key.
        if (count != 0 && keys != null && keys[0] != null) {
            int i = 0;
            int found = 0;
            while (i < count - 1 && value >= keys[i][0]) {
                // The skip loop has no bound, so a non-negative key must follow any run of
                // negative keys within the array.
                for (i = found + 1; keys[i][0] < 0; ++i) {}
                if (value >= keys[i][0]) {
                    found = i;
                }
            }
            return found;
        }
        return -1;
    }
    
    private boolean checkDemoMode() {
        // A missing property leaves demo mode off. The value must be exactly "Y".
        if (GameWorld.engine.getAppProperty("UNITYDEMOMODE") != null && GameWorld.engine.getAppProperty("UNITYDEMOMODE").equals("Y")) {
            return this.demoMode = true;
        }
        return this.demoMode = false;
    }
    
    private void clearBuffers() {
        if (this.collisionMap != null) {
            this.collisionMap = null;
            this.collisionMap = null;
        }
        if (this.collisionHeights != null) {
            this.collisionHeights = null;
            this.collisionHeights = null;
        }
        if (this.mapTiles != null) {
            this.mapTiles = null;
            this.mapTiles = null;
        }
    }
    
    private void updateState() {
        switch (this.inputState) {
            case 4:
                // Moves from state 4 to state 5 once 27000 ms have passed since menuTimer. Other
                // states are left alone.
                if (this.elapsedMs - this.menuTimer > 27000) {
                    this.inputState = 5;
                }
                break;
            default:
                break;
        }
    }
    
    private void finishSequence() {
        if (this.racers[0].human) {
            // Shifting down half a turn, masking to 24 bits and shifting back wraps the yaw into
            // 8388608..25165823. For example, 0x1900000 becomes 0x900000. All three steps must
            // stay in this order.
            this.racers[0].yawAngle -= 8388608;
            final CarAppearance carAppearance = this.racers[0];
            carAppearance.yawAngle &= 0xFFFFFF;
            this.racers[0].yawAngle += 8388608;
            this.racers[0].human = false;
        }
        this.configState.aiMode = true;
        if (this.gameMode != 4) {
            this.changeState(4);
        }
    }
    
    private int readNext() {
        if (this.dataType == 3) {
            final TriangleStripArray stripArray = this.configState.stripArray;
            // money acts as the read cursor and advances on every read. Any other dataType returns
            // 0 without advancing.
            return this.indexBuffer[0][this.money++];
        }
        if (this.dataType == 4) {
            return this.soundIds[this.money++];
        }
        return 0;
    }
    
    public final int nextRandom() {
        return this.random.nextInt();
    }
    
    private void endFrame() {
        this.graphics3D.releaseTarget();
    }
    
    private void updateMenu() {
        this.assets.releasePlayers();
    }
    
    private void drawMenu2() {
        this.assets.stopAllSounds();
    }
    
    private void closeMenu(final boolean b) {
        this.assets.applyVolume();
    }
    
    public final int lookupExp(final int value) {
        // value must be zero or negative, since it is negated to form the index.
        return this.colorData[-value];
    }
    
    public final int lookupExpInterp(final int value) {
        final int negated = -value;
        // Only non-positive values are valid here. The index is not masked, so colorData must have
        // at least (-value >> 8) + 2 entries. For example, -0x0340 reads entries 3 and 4, weighted
        // by 0x40/256.
        final int base = this.colorData[negated >> 8];
        return base + ((this.colorData[1 + (negated >> 8)] - base) * (negated - (negated & 0xFFFFFF00)) >> 8);
    }
    
    // Linear interpolation between neighbouring entries of the 256-entry table.
    public final int lookupSinInterp(final int value) {
        final short base = this.indexData[(value >> 8) & 0xFF];
        // The precedence is (1 + (value >> 8)) & 0xFF, so the next entry wraps from 255 to 0. The
        // low 8 bits are the fraction. For example, value 0x0180 gives entries 1 and 2 weighted
        // half and half.
        return base + ((this.indexData[1 + (value >> 8) & 0xFF] - base) * (value - (value & 0xFFFFFF00)) >> 8);
    }
    
    public final int lookupSinRaw(final int value) {
        return this.indexData[value & 0xFF];
    }
    
    public final int lookupCos(final int value) {
        // Adds 64 entries, a quarter of the 256-entry table, before wrapping the index.
        return this.indexData[value + 64 & 0xFF];
    }
    
    private int hashPacked(final int stream) {
        // Java evaluates operands left to right, so the first readChar lands in the lowest byte.
        // For example, reads of 1, 2, 3 and 4 give 0x04030201.
        return this.readChar(stream) | (this.readChar(stream) << 8 | (this.readChar(stream) << 16 | this.readChar(stream) << 24));
    }
    
    public final void handleEvent(final int event) {
        this.processEvent(event);
    }
    
    private synchronized void setGameState(final int track) {
        this.assets.playLoop(track);
    }
    
    private void applyState(final int track) {
        this.assets.createPlayer(track);
    }
    
    private synchronized void pushState(final int track) {
        this.assets.playTrack(track, true);
    }
    
    private void switchScreen(final int screen) {
        this.stateFlags &= ~2;
        this.stateTimer = 0;
        this.repaintNow();
        this.openScreen(screen);
    }
    
    private void showText(final int textId) {
        // Saves the previous mode in lastState before replacing it, so it can be restored later.
        this.lastState = this.cheatCode;
        this.cheatCode = 4;
        this.labelIndex = 0;
        this.inputText2 = this.strings[textId];
        // Wraps the text to the screen width minus three character widths.
        this.textWidth = this.renderer.wrapText(this.strings[textId], 0, this.strings[textId].length(), this.screenWidth - this.charWidth * 3, this.textY + 5, 1, 0);
        this.charIndex = 0;
        this.charLimit = this.lineSpacing;
    }
    
    private void showHelpText(final int textId) {
        this.lastState = this.cheatCode;
        this.cheatCode = 5;
        this.labelIndex = 0;
        this.inputText2 = this.strings[textId];
        this.textWidth = this.renderer.wrapText(this.strings[textId], 0, this.strings[textId].length(), this.screenWidth - this.charWidth * 3, this.textY + 5, 1, 0);
        this.charIndex = 0;
        this.charLimit = this.lineSpacing;
    }
    
    private void drawCenteredText(final int textId) {
        this.renderer.drawTextLine(this.strings[textId], 0, this.strings[textId].length(), this.screenWidth >> 1, 10, 1);
    }
    
    private void drawText(final int textId, final int alignRight) {
        this.renderer.setColorPacked(16777215);
        CarAppearance carAppearance;
        String s;
        int start;
        int length;
        int x;
        int y;
        int anchor;
        if (alignRight != 0) {
            // A nonzero alignRight anchors the text at the right, 3 pixels from the edge, and both
            // cases sit 13 rows above the bottom.
            anchor = 2;
            carAppearance = this.renderer;
            s = this.strings[textId];
            start = 0;
            length = this.strings[textId].length();
            x = this.screenWidth - 3;
            y = this.screenHeight - 13;
        }
        else {
            carAppearance = this.renderer;
            s = this.strings[textId];
            start = 0;
            length = this.strings[textId].length();
            y = this.screenHeight - 13;
            anchor = 0;
            x = 3;
        }
        carAppearance.drawTextLine(s, start, length, x, y, anchor);
    }
    
    public final String transformChars(final String text) {
        final int length = text.length();
        final char[] charArray = text.toCharArray();
        for (int i = 0; i < length; ++i) {
            charArray[i] = (char)this.charToIndex(charArray[i]);
        }
        return new String(charArray);
    }
    
    public static int[] readIntArray(final int offset, final String data) {
        // The char at offset holds the element count, and the elements follow it. Chars above
        // 32767 become negative: 32768 gives -1 and 65535 gives -32768.
        final int[] array = new int[data.charAt(offset)];
        for (int i = 0, j = offset + 1; i < array.length; ++i) {
            final int charAt = data.charAt(j++);
            if (charAt > 32767) {
                array[i] = 32767 - charAt;
            }
            else {
                array[i] = charAt;
            }
        }
        return array;
    }
    
    private void drawNumber(final int[] digits, int value, int x, final int y, int width, final int step) {
        // Digits are drawn right to left from x. Zeros then pad until width digits have been
        // drawn. For example, 42 with width 4 shows 0042. A value of 0 or below draws only the
        // padding.
        while (value > 0) {
            // digits holds packedData frame offsets, one per decimal digit.
            this.drawPacked(digits[value % 10], x, y);
            value /= 10;
            --width;
            x -= step;
        }
        while (width > 0) {
            this.drawPacked(digits[0], x, y);
            x -= step;
            --width;
        }
    }
    
    private void fillVertices(final short[] coords, final int count, final int stream) {
        for (int i = 0; i < count; ++i) {
            // Each vertex takes five shorts: x, negated y, z, an edge index preset to -1 and a
            // trailing 0. transformVertices later fills the edge index.
            coords[i * 5 + 0] = this.readShort(stream);
            coords[i * 5 + 1] = (short)(-this.readShort(stream));
            coords[i * 5 + 2] = this.readShort(stream);
            coords[i * 5 + 3] = -1;
            coords[i * 5 + 4] = 0;
        }
    }
    
    private void transformVertices(final short[] coords, final int count) {
        int j = 0;
        int z = -1;
        this.altScene.resetCar();
        int x = -1;
        while (j < count) {
            // The probe result is reset first unless altScene still matches the coordinates of the
            // previous query.
            if (x != this.altScene.posX || z != this.altScene.snapX) {
                this.altScene.resetCar();
            }
            x = (coords[j * 5 + 0] << 12);
            // The stored y was negated on load, so negating it again gives the probe its original
            // sign. The shift by 12 matches the scale used in setupPlayer.
            z = (-coords[j * 5 + 1] << 12);
            this.cameraProbe.moveOnTrack(x, z, this.altScene);
            coords[j * 5 + 3] = this.altScene.edgeIndex;
            ++j;
        }
    }
    
    private static void logOrShow(final String prefix, final String message) {
        if (GameWorld.debugEnabled) {
            if (!GameWorld.paused) {
                final String title = "";
                String text;
                if (GameWorld.paused2) {
                    text = message;
                }
                else {
                    text = GameWorld.statusText;
                }
                // A TextBox throws if its text is longer than the 1000-char limit. 131072 is
                // TextField.UNEDITABLE.
                Bundlet.getDisplay(GameWorld.engine).setCurrent(new TextBox(title, text, 1000, 131072));
                // Once set, this flag stops later calls from showing anything until it is cleared
                // elsewhere, so only the first message appears.
                GameWorld.paused = true;
            }
            return;
        }
        // With debug off, the message is only printed, prefixed.
        System.out.println(prefix.concat(message));
    }
    
    private void loadMeshes2(final String name) {
        if (name != null && name != "NONE") {
            this.meshes2 = this.loadMeshes(name);
        }
    }
    
    static {
        new Object();
        GameWorld.statusText2 = "IPC";
        GameWorld.lastMessage = "SPR";
        GameWorld.statusText3 = "CNG";
        GameWorld.paused2 = false;
        GameWorld.debugEnabled = false;
        GameWorld.paused = false;
    }
}
