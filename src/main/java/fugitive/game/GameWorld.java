package fugitive.game;

import com.ixtatec.ff43d.FF43D;
import java.io.DataInputStream;
import java.io.InputStreamReader;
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
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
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
    public int[][] indexBuffer;
    public int[] soundIds;
    private static FF43D engine;
    public static boolean debugEnabled2;
    public static int globalCounter;
    public static String lastMessage;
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
    public boolean started;
    public boolean fullScreen;
    public boolean needsRedraw;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public boolean comboStarted;
    public boolean demoMode;
    public boolean demoExpired;
    public String versionText;
    public boolean loading;
    public int loadProgress;
    public int loadStep;
    public int[] stateStack;
    public int cutsceneId;
    public int cutsceneNextMode;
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
    public Image offscreenImage;
    public Graphics backBuffer3;
    public short[] indexData;
    public int[] colorData;
    public int gameMode;
    public short trackId;
    public int carId;
    public long raceTime;
    public int lapCount;
    public int currentLap;
    public int position;
    public int racerCount;
    public boolean raceOver;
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
    public CarAppearance[] waypoints;
    public int objectCount;
    public int visibleCount;
    public short[] sceneryMeshIds;
    public int[] sceneryPlacements;
    public int mapWidth;
    public int[] mapTiles;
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
    public byte menuOverlay;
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
    public String subtitleText;
    public String hintText;
    public String scoreText;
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
    public int colorA;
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
    public String enteredText;
    public boolean textEntry;
    public int caretPos;
    public char[] charMap;
    public char[] charSet;
    public CarAppearance assets;
    public Random random;
    public short randomSeed;
    public static int currentState;
    public static String COMMUNITY_SPR;
    public static String COMMUNITY_IPC;
    public static boolean flagA;
    public static boolean flagB;
    public volatile boolean flagC;
    public boolean flagD;
    public boolean flagE;
    public boolean skipLoader;
    public long lastShowTime;
    public short[][] segmentVertexCounts;
    public int[][] buffers;
    public int[] buffer2;
    public int[] sounds;
    public static String COMMUNITY_CNG;
    public static String STATE_DEMO2;
    public CompositingMode blendMode;
    public CarAppearance archive;

    public volatile int requestType;
    public volatile boolean running;
    public int[] indexList;
    public int[][] indexGrid;
    public int[] offsetsX;
    public int[] offsetsY;
    public int[] offsetsZ;
    public int[] sizes;
    public int[] labelWidths;
    public int[][] pointGrid;
    public int[][] segmentGrid;
    public static String labelText;
    public static String titleText;
    public static boolean displayFlag;
    public static boolean inputFlag;
    private boolean initialized2;
    public Thread thread;
    public CarAppearance world;
    public boolean dirty;
    public int drawIterCount;
    public boolean active;
    public boolean visible;
    public boolean prepared;
    public long lastTime;
    public PolygonMode polygonMode2;
    public byte[][] rawData;
    public boolean resourcesLoaded;
    public boolean busy;
    public boolean menuShown;
    public int[] cellsF;
    public int ammo;
    public int lastMode;
    public int eventFlags;
    public short cameraFlag;
    public int lastOperand;
    public boolean invincible;
    public int camY2;
    public int camYaw;
    public Mesh mesh;
    public boolean cameraReady;
    public int smoothYaw;
    public int[] digitIcons;
    public int barHeight;
    public int baseX;
    public int lastInput;
    public int defaultSlot;
    public boolean ready;
    public int difficulty;
    public int rowHeight;
    public int coinCount;
    public int cursor;
    public boolean listDirty;
    public int continues;
    public boolean scrolling;
    public boolean sceneReady;
    public boolean awaitingConfirm;
    public boolean errorFlag;
    public String[] names;
    public String inputText;
    public String[] choices;
    public int selectedIndex;
    public int dialogWidth;
    public int dialogTextHeight;
    public int dialogButtonHeight;
    public int panelX;
    public boolean done;
    public int selection;
    public short[] vertexCoords;
    public short[] texCoords;
    public short[][][] mapLayers;
    public int[] segmentStarts;
    public int[] segmentEnds;
    public int[] depths;
    public int[] distTable;
    public float[] matrixValues;
    public boolean needsRepaint;
    public char currentChar;
    public int charIndex2;
    public boolean isSecond;
	public volatile int
			frameTick;
	
	public int[] goImageIds;
	public int[] cellsE;
	public int[] cellsB;
	public int[] iconIds2;
	public int[] cameraX3;
	public int[] cameraY2;
	public int[] sharedImageIds;
	public int[][] animRows;
	public static String
			statusText2,
			statusText3,
			memoryFullText;
	public static boolean isMenuActive;
	
	private boolean loadFailed;
	public boolean animating;
	
	public long
			currentTime,
			startTime;
	
	public byte[][] dataBlocks;
	public boolean running2;
	public int
			screenWidth,
			screenHeight;
	public int
			volumeLevel,
			bonus,
			scrollPos,
			countdown;
	public int langIndex;
	public int
			cameraX,
			baseSpeed,
			cameraZ,
			presetPitch,
			presetYaw,
			cameraPreset;
	public short[] shortTable;
	public int sceneryCount;
	public String
			playerName,
			pageBody,
			caption;
	public int
			lastTapKey,
			lastTapTime,
			inputLength,
			initialTextColor;
	public boolean
			cancelled,
			hasName;
	public short inputIndex;
	public int
			tapCount,
			inputState;
	public String replyText;
	public int depth;
	public char[]
			charBuf,
			charBuf2;
	public short inputLimit;


	public CarAppearance rootScene;

	public Mesh[] extraMeshes;

	public CompositingMode compositing;

	public CompositingMode alphaBlend;

	public CompositingMode additiveBlend;

	public CompositingMode blendB;

	public CompositingMode blendC;

	public CompositingMode alphaMode;

	public Image[] altImageCache;




	public float[] matrixBuffer;

	public int frameX;

	public int frameY;

	public int averageEdge;

	public short[] shortBufA;

	public short[] indexStrip;

	public CarAppearance ammoRootState;

	public CarAppearance bombLabel;

	public int plateOverlayTimer;

	public boolean plateOverlayPending;

	public int elapsedAccum;

	public int menuSelect;

	public int deadline;

	public int delayCounter;

	public CarAppearance cursor2;

	public CarAppearance activeScene;

	public CarAppearance controller;

	public int[] deltaA;

	public int[] deltaB;

	public int[] deltaC;
    public int[][] tileMap;
    public int[] tileIndex;
    public int[][] pathRows;
    public int[][] cellTable;
    public int[] colorTable;
    public int[] carOrder;
    public Image backBuffer;
    public CompositingMode compositing2;
    public Appearance appearance;
    public Transform spriteTransform;
    public Mesh meshA;
    public Mesh enemyMesh;
    public Mesh bossMesh;
    public String textBuffer;
    public int[] scoreRanks;
    public long[] scores;
    public String buttonLabel;
    public String errorText;
    public String footer;
    public String message;
    public boolean dirty3;
    public int[] valueTable;
    public int[][] gridTable;
    public int[] offsetTable;
    public int[] indexTable;
    public int[] countTable;
    public int[] startTable;
    public int[] endTable;
    public int[] stepTable;
    public int[][] pathTable;
    public int[][] nodeTable;
    public int[][] linkTable;
    public int[] stateTable;
    public CarAppearance recommendMenu;
    public CompositingMode opaqueMode;
    public CompositingMode overlayMode;
    public int menuMode;
    public int messageIndex;
    public int iconIndex;
    public int finishState;
    public int textScroll;
    public CarAppearance[] languageItems;
    public CarAppearance languageMenu;
    public CarAppearance[] playItems;
    public CarAppearance playMenu;
    public CarAppearance[] carItems;
    public CarAppearance[] colorItems;
    public CarAppearance colorRootState;
    public CarAppearance[] effectItems;
    public CarAppearance effectRootState;
    public CarAppearance[] flashItems;
    public CarAppearance flashRootState;
    public CarAppearance[] glowItems;
    public CarAppearance glowRootState;
    public CarAppearance[] paintItems;
    public CarAppearance paintMenu;
    public CarAppearance[] garageItems;
    public CarAppearance garageMenu;
    public CarAppearance[] optionsItems;
    public CarAppearance optionsMenu;
    public CarAppearance[] helpItems;
    public CarAppearance helpMenu;
    public CarAppearance[] onlineItems;
    public boolean fading;
    public int menuPhase;
    public boolean ready2;
    public boolean sceneActive;
    public boolean helpShown;
    public CarAppearance onlineMenu;
    public CarAppearance[] ratingItems;
    public CarAppearance dialogBox;
    public CarAppearance[] purchaseItems;
    public CarAppearance[] unlockItems;
    public CarAppearance unlockMenu;
    public CarAppearance[] noticeItems;
    public CarAppearance[] rewardItems;
    public CarAppearance rewardMenu;
    public CarAppearance[] confirmItems;
    public CarAppearance confirmMenu;
    public CarAppearance[] mainItems;
    public boolean gameReady;
    public boolean modeMenuHidden;

    public int[]            cheatSeq;
    public int[]            aiPrevState;
    public int[]            totalFrames;
    public CarAppearance    aiMeshBase;
    public boolean          screenDirty;

    public PolygonMode      polyMode;
    public Image[]          bgImages;
    public byte[][]         rawInput;
    public int              languageIndex;

    public int              numSplines;
    public short            totalPathVerts;
    public short[]          pathVertexIdx;

    public short[]          numMovesPerGroup;
    /**
     * Indexed as [group 0-2][move][4 shorts].
     */
    public short[][][]      moveFlends;

    public short            numContacts;
    public short            numContactEntries;
    public short[]          contactRanges;
    public short[][]        contactSides;
    /**
     * Indexed as [contact][side 0-3][record][4 shorts]. The side counts are kept in contactSides.
     */
    public short[][][][]    contactXzArray;

    public short            spline2dCount;

    public volatile boolean requestDone;
    public volatile int requestArg;
    public int[] workBuffer;
    public int[] auxBuffer;
    public int[] tempBuffer;
    public int[] spareBuffer;
    public int[] extraBuffer;
    public int[] scratchBuffer;
    public int[][] rowTable;
    public CarAppearance rootNode;
    public boolean screenReady;
    public boolean dirty2;
    public boolean overlayVisible;
    public long stopTime;
    public boolean flashing;
    public boolean configFlag;
    public String catalogUrl;
    public int animStep;
    public int elapsedTime;
    public int cameraMode;
    public boolean dirtyMenu;
    public int moneyCount;
    public boolean useGoalStr;
    public int menuState;
    public long gameClock;
    public int bonus2;
    public int blinkCounter;
    public CarAppearance[] enemies;
    public CarAppearance[] bullets;
    public CarAppearance boss;
    public int stripIndexCount;
    public int stripLengthCount;
    public int stripTotal;
    public short[] stripIndices;
    public short[] stripLengths;
    public int scoreA;
    public int cameraX2;
    public String numberText;
    public CarAppearance returnMenu;
    public int availableCount;
    public boolean requestStarted;
    public boolean requestFailed;
    public boolean onlineEnabled;
    public int requestRetries;
    public boolean requestRunning;
    public boolean confirmPending;
	public int[] cheatSequence;
	public int[] lookupTable;
	public int[] sizeTable;
	public int[][] grid;
	public int[] flagTable;
	public int[] orderTable;
	public static String lastError;
	public static boolean globalFlag;
	public static String globalText;
	public Transform transform;
	public boolean invertControls;
	public long frameStamp;
	public CompositingMode blendCompositing;
	public CompositingMode additiveCompositing;
	public byte[][] byteBlocks;
	public boolean suspended;
	public boolean catalogEnabled;
	public int cheatKeyIndex;
	public boolean collisionActive;
	public boolean falling;
	public boolean itemShownB;
	public boolean attacking;
	public boolean dead;
	public int menuItem;
	public int resultPage;
	public byte stateByte;
	public int stepCount;
	public int spawnTimer;
	public int activeRacers;
	public int cameraHeight;
	public Mesh levelMesh;
	public int cameraDistance2;
	public int languageCursor;
	public int selectedLanguage;
	public int cursorIndex;
	public int sceneCounter;
	public int maxDepth;
	public int saveSlots;
	public int cursor3;
	public boolean blinking;
	public boolean nameMode;
	public boolean nameReady;
	public int[] ease;
	public float[] lightPos;
	public int fpsCount;
    public static boolean optionEnabled;
    public int labelLineCount;
    public boolean dialogShown;
    public int labelX;
    public boolean collided;
	public int[] intTable;
	public int[][] intGrid;
	public int[] counters;
	public int[][] valueGrid;
	public int[] offsets;
	public static String messageText;
	public int stage;
	public int cheatPosition;
	public int[] settings;
	public Transform viewProjTransform;
	public Transform projTransform;
	public int bonusTime;
	public float cameraDistance;
	public short[] groupCounts;
	public short[][][] frameData;
	public short[][][][] racerFrames;
    public int[] intBuffer;
    public int[] valueBuffer;
    public static int sharedCounter;
    public static String sharedText;
    public static boolean altMode;
    public static boolean altModeSynced;
    public int stateTime;
    public boolean overlayEnabled;
    public long startTick;
    public Mesh[] backgroundMeshes;
    public CompositingMode compositingMode;
    public byte[][] byteTables;
    public boolean practiceMode;
    public boolean redraw;
    public int cheatFlags;
    public boolean raceWon;
    public boolean resultReady;
    public int resultTimer;
    public int finishTime;
    public int startX;
    public int startZ;
    public int startY;
    public int place;
    public int startHeading;
    public int progressIndex;
    public int splashIndex;
    public int difficultyBase;
    public int difficultyStep;
    public int difficultyBonus;
    public int difficultyDelay;
    public int levelScore;
    public float difficultyScale;
    public int difficultyLevel;
    public int rewardAmount;
    public boolean gameCompleted;
    public int fontStyle;
    public boolean scorePending;
    public int[] stageNameIds;
    public int[][] tipTextIds;
    public int[] slotTable;
    public CarAppearance mainObject;
    public int tick;
    public boolean showFps;
    public long frameStartTime;
    public long frameEndTime;
    public long frameDuration;
    public CompositingMode overlayCompositingMode;
    // each image uses two entries, each holding two 16-bit halves
    public boolean enabled;
    public int subSelection;
    public int counter;
    public boolean pending;
    public boolean waiting;
    public String title;
    public int mode;
    public boolean threeShown;
    public boolean twoShown;
    public boolean oneShown;
    public boolean goShown;
    public int level;
    public int lineCount;
    public int scrollLine;
    public int visibleLines;
    public boolean needsRefresh;
    public int elapsed;
    public long lastHudUpdate;
    public int messageEndTime;
    public int messageImage;
    public int alertStart;
    public int listOffset;
    public int listIndex;
    public int listSpacing;
    public byte arrowMode;
    public int playerRank;
    public boolean hasStats;
    public String accountName;
    public String firstStat;
    public String secondStat;
    public String thirdStat;
    public String fourthStat;
    public String challengeText;
    public String newsText;
    public boolean arrowShown;
    public boolean connected;
    public boolean hasAccount;
    public int entryCount;
    public int dialogType;
    public boolean firstFieldSelected;
    public int confirmChoice;
    public char[] firstInput;
    public char[] secondInput;
  public String infoText;
  public int loadTarget;
  public boolean loadingActive;
  public boolean loadingIconShown;
  public int dialogTextColor;
  public boolean itemsChanged;
  public boolean showMoney;
    
    public final void sizeChanged(final int width, final int height) {
        // The arguments are ignored and the size is read back from the Canvas.
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
    }
    
    public final int lookupCosInterp(final int angle) {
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
        this.menuOverlay = 0;
        this.defaultColor = this.initialTextColor;
        this.savedY = this.colorA;
    }
    
    public final void haltAndReset() {
        this.halt();
        this.resumable = false;
    }
    
    private void releaseBackBuffer() {
        this.screenGraphics = null;
        this.backBuffer3 = null;
        this.offscreenImage = null;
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
        this.volumeLevel = 1;
    }
    
    private void clearMessage() {
        this.messageEndTime = 0;
        this.messageImage = -1;
    }
    
    private void tick() {
        ++this.scenePhase;
    }
    
    private void createBackBuffer() {
        this.offscreenImage = Image.createImage(this.screenWidth, this.screenHeight);
        this.backBuffer3 = this.offscreenImage.getGraphics();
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
    
    private void drawLeftArrow(final int x, final int y) {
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
    
    private void drawRightArrow(final int x, final int y) {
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
        this.presetPitch = 0;
        this.presetYaw = 0;
        final CarAppearance ca = new CarAppearance();
        // nodeData holds five ints per node, with x first and y second. The track probe takes them
        // shifted left by 12 and the camera takes them shifted left by 4, and y is negated for the
        // probe.
        this.cameraProbe.probeTrack(this.players[0].nodes[node * 5 + 0] << 12, -this.players[0].nodes[node * 5 + 1] << 12, ca);
        this.cameraPos[0] = this.players[0].nodes[node * 5 + 0] << 4;
        this.cameraPos[1] = this.players[0].nodes[node * 5 + 1] << 4;
        this.cameraPos[2] = ca.colorB >> 8;
        this.angles[0] = 0;
        this.angles[1] = 0;
        // In the 24-bit angle units masked in finishSequence, 8388608 is half a turn and 4194304 a
        // quarter.
        this.angles[2] = (this.players[0].nodes[node * 5 + 2] << 8) + 4194304 + 8388608;
    }
    
    private void setupCutscene(final int cutsceneId, final int cutsceneNextMode) {
        this.cutsceneId = cutsceneId;
        this.cutsceneNextMode = cutsceneNextMode;
        final CarAppearance ca = new CarAppearance();
        this.cameraProbe.probeTrack(this.camX << 8, -this.camY << 8, ca);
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
        if (this.sceneryMeshIds != null) {
            this.sceneryMeshIds = null;
            this.sceneryMeshIds = null;
        }
        if (this.sceneryPlacements != null) {
            this.sceneryPlacements = null;
            this.sceneryPlacements = null;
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
        if (this.players[0].human) {
            // Shifting down half a turn, masking to 24 bits and shifting back wraps the yaw into
            // 8388608..25165823. For example, 0x1900000 becomes 0x900000. All three steps must
            // stay in this order.
            this.players[0].yawAngle -= 8388608;
            final CarAppearance carAppearance = this.players[0];
            carAppearance.yawAngle &= 0xFFFFFF;
            this.players[0].yawAngle += 8388608;
            this.players[0].human = false;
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
    
    private void releaseSoundPlayers() {
        this.assets.releasePlayers();
    }
    
    private void stopSounds() {
        this.assets.stopAllSounds();
    }
    
    private void applySoundVolume(final boolean b) {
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
    
    
    private synchronized void playMusicLoop(final int track) {
        this.assets.playLoop(track);
    }
    
    private void createSoundPlayer(final int track) {
        this.assets.createPlayer(track);
    }
    
    private synchronized void playSound(final int track) {
        this.assets.playTrack(track, true);
    }
    
    private void startNewLevel(final int screen) {
        this.flags &= ~2;
        this.stateTimer = 0;
        this.repaintNow();
        this.pauseGame(screen);
    }
    
    private void showText(final int textId) {
        // Saves the previous mode in lastState before replacing it, so it can be restored later.
        this.lastState = this.menuOverlay;
        this.menuOverlay = 4;
        this.labelIndex = 0;
        this.inputText2 = this.strings[textId];
        // Wraps the text to the screen width minus three character widths.
        this.textWidth = this.renderer.wrapText(this.strings[textId], 0, this.strings[textId].length(), this.screenWidth - this.charWidth * 3, this.textY + 5, 1, 0);
        this.charIndex = 0;
        this.charLimit = this.lineSpacing;
    }
    
    private void showHelpText(final int textId) {
        this.lastState = this.menuOverlay;
        this.menuOverlay = 5;
        this.labelIndex = 0;
        this.inputText2 = this.strings[textId];
        this.textWidth = this.renderer.wrapText(this.strings[textId], 0, this.strings[textId].length(), this.screenWidth - this.charWidth * 3, this.textY + 5, 1, 0);
        this.charIndex = 0;
        this.charLimit = this.lineSpacing;
    }
    
    private void drawCenteredText(final int textId) {
        this.renderer.drawString(this.strings[textId], 0, this.strings[textId].length(), this.screenWidth >> 1, 10, 1);
    }
    
    private void drawSoftKeyLabel(final int textId, final int alignRight) {
        this.renderer.setColor(16777215);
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
        carAppearance.drawString(s, start, length, x, y, anchor);
    }
    
    public final String toGlyphIndices(final String text) {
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
        this.altScene.clearProbeResult();
        int x = -1;
        while (j < count) {
            // The probe result is reset first unless altScene still matches the coordinates of the
            // previous query.
            if (x != this.altScene.posX || z != this.altScene.lastQueryZ) {
                this.altScene.clearProbeResult();
            }
            x = (coords[j * 5 + 0] << 12);
            // The stored y was negated on load, so negating it again gives the probe its original
            // sign. The shift by 12 matches the scale used in setupPlayer.
            z = (-coords[j * 5 + 1] << 12);
            this.cameraProbe.probeTrack(x, z, this.altScene);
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
    
    private void loadTrackMeshes(final String name) {
        if (name != null && !name.equals("NONE")) {
            this.meshes2 = this.loadMeshes(name);
        }
    }
    
    static {
        new Object();
        GameWorld.COMMUNITY_IPC = "IPC";
        GameWorld.COMMUNITY_SPR = "SPR";
        GameWorld.COMMUNITY_CNG = "CNG";
        GameWorld.paused2 = false;
        GameWorld.debugEnabled = false;
        GameWorld.paused = false;
    }

    /**
     * Only logs; execution continues after a failed check.
     */
    public static void assertTrue(boolean condition, String s, int line) {
        if (!condition) {
            logOrShow("Assert", s + " Line=" + line);
        }
    }

    /**
     * Logs when x is zero, so passing 0 always logs.
     */
    public static void assertZero(int x, String s, int line) {
        if (x == 0) {
            logOrShow("Assert", s + " Line=" + line);
        }
    }

    public static void assertZeroWithError(int x, String s, int line, String message) {
        if (x == 0) {
            logOrShow("Assert", s + " Line=" + line + " Error: " + message);
        }
    }

    /**
     * Returns text unchanged when it fits in maxWidth - availableWidth. Otherwise it drops one
     * character at a time and appends "...". The space must be at least as wide as "..." itself,
     * or the loop runs out of characters.
     */
    private String fitText(String text, int reservedWidth, int maxWidth) {
        int length = text.length();
        int textWidth = renderer.measureText(text, 0, length);
        int ellipsisWidth = renderer.measureText("...", 0, 3);
        new String(text);
        if (textWidth <= maxWidth - reservedWidth) {
            return text;
        }
        // Drop trailing characters until the text followed by "..." fits
        for (; textWidth + ellipsisWidth > maxWidth - reservedWidth; textWidth = renderer.measureText(text, 0, length)) {
            text = text.substring(0, length - 1);
            length = text.length();
        }
        return new StringBuffer().append(text).append("...").toString();
    }

    /**
     * Uses 4 ints of properties per texture and sets the first two to 0, so properties needs at
     * least 4*numTx entries. Each name is a count from readChar followed by that many readChar
     * calls.
     */
    private Texture2D[] createTextures(int input, int numTx, int[] properties) {
        StringBuffer nameBuffer = new StringBuffer();
        Texture2D[] textures = new Texture2D[numTx];
 
        int textureIndex;
        int charsRead; 
        int nbChars; 
        int h=0; 
        
        while ( h<numTx ) {
            properties[h*4+0] = 0;
            properties[h*4+1] = 0;
            // Read the length-prefixed name
            charsRead = 0;
            textureIndex = h++;
            nbChars = readChar(input);
            while ( charsRead<nbChars ) {
                charsRead +=1;
                nameBuffer.append(readChar(input));
            }
            String textureName = nameBuffer.toString();
            // Cleared so the next name does not start with this one.
            nameBuffer.setLength( 0 );
            textures[textureIndex] = createTexture(textureName, loadImage(textureName), false);
 
        }
        return textures;
    } 

    private void applyTexCoords(boolean closed, int vertCount, short[] position, VertexBuffer outBuff, int[] texturesProperties, int textureInd, int stallPos, int nbUVs, VertexArray vertArray, short[] textureUpTill, int stallID, boolean flipT) {
        float[] texScale = new float[3];
        texScale[0] = (float)texturesProperties[textureInd*4+0];
        texScale[1] = (float)texturesProperties[textureInd*4+1];
        texScale[2] = 0;

        // Equals 256/nbUVs. With nbUVs=256 this is 1, so two edges of 1 unit each give (1+1)*128 =
        // 256 below, which is one full texture repeat at the 1/256 scale.
        float texcoordDelta = 1.f/(nbUVs*0.00390625f);

        short[] texCoord = new short[2*vertCount];
        int tstart = 0;
        int tstep = 1;
        if (flipT) {
            tstart = 1;
            tstep = 0;
        }
        // First coordinate alternates between 256 and 0 across the strip
        for (int t=tstart;t<vertCount;t+=2) {
            texCoord[t*2+0] = (short)256;
        }
        for (int t=tstep;t<vertCount;t+=2) {
            texCoord[t*2+0] = 0;
        }
        short sLeft = 0;
        short sRight = 0;
        
        // Continue from the second coordinates reached by the previous strip
        texCoord[ 1] = textureUpTill[stallID];
        texCoord[ 3] = textureUpTill[stallID+1];

        // vertCount must be even, since each step reads vertex t+1.
        for (int t=2;t<vertCount;t+=2) {
            // Get the length between current vertex and previous one
            int x = t;
            int tm2 = x - 2;
            int tm1 = x - 1;
            int tp1=  x + 1;
            float toPreviousVertexDelta2 = (position[ x*3 + 0]- position[ tm2*3+ 0]);
            float toPreviousVertexDelta1 = (position[ x*3 + 1]- position[ tm2*3+ 1]);
            float toPreviousVertexDelta0 = (position[ x*3 + 2]- position[ tm2*3+ 2]);
            toPreviousVertexDelta2*=0.03125f;
            toPreviousVertexDelta1*=0.03125f;
            toPreviousVertexDelta0*=0.03125f;
            float toPreviousVertexDelta = 
                fastSqrt(toPreviousVertexDelta2*toPreviousVertexDelta2+
                                        toPreviousVertexDelta1*toPreviousVertexDelta1+
                                        toPreviousVertexDelta0*toPreviousVertexDelta0);

            // Length between the opposite vertex and its previous one
            float toNextVertexDelta2 = (position[ tp1*3 + 0]- position[ tm1*3+ 0]);
            float toNextVertexDelta1 = (position[ tp1*3 + 1]- position[ tm1*3+ 1]);
            float toNextVertexDelta0 = (position[ tp1*3 + 2]- position[ tm1*3+ 2]);
            toNextVertexDelta2*=0.03125f;
            toNextVertexDelta1*=0.03125f;
            toNextVertexDelta0*=0.03125f;
            float toNextVertexDelta = 
                fastSqrt(toNextVertexDelta2*toNextVertexDelta2+
                                      toNextVertexDelta1*toNextVertexDelta1+
                                      toNextVertexDelta0*toNextVertexDelta0);
            // Averaging both edge lengths makes the two sides advance by the same amount.
            // Coordinates are stored as short, so the running sum within one strip must stay below
            // 32768.
            float texDelta = (toPreviousVertexDelta+toNextVertexDelta)*(texcoordDelta*128.f);
            texCoord[x*2+1] = sLeft = (short)(texDelta+texCoord[tm2*2+1]);
            texCoord[tp1*2+1] = sRight = (short)(texDelta+texCoord[tm1*2+1]);
        }
        // Keeping only 0..255 drops whole repeats, so the carried value never grows across strips.
        // With two or fewer vertices, sLeft and sRight stay 0 and the carry restarts at 0.
        textureUpTill[stallID] = (short)(sLeft&0xFF);
        textureUpTill[stallID+1] = (short)(sRight&0xFF);
        vertArray.set(0,vertCount,texCoord);
        outBuff.setTexCoords(0,vertArray,0.00390625f,texScale);
    }

    /**
     * Writes 3 shorts per path point and band. The chosen edge point from tangents is moved
     * outward along the edge direction and raised by the band's offsets, interpolated between this
     * stall's lod row and the next. skidInfo holds ascending stall start indices, lod holds one
     * row per stall, and segments holds two ints per entry. numPathCtrlPts must be at least 3.
     */
    private void buildBandVertices(int[] position, int numPathCtrlPts, short[] tangents, int[] segments, int numSegPts, int numSegmentsB, boolean mirror, short[] out, int  stallCount, int[] skidInfo, int[] lod) {
        float alpha=0.f;
        float[] direction=new float[2];
         
        float[] normalA=new float[3];
        int firstNextStall = numSegPts + lod[0]*numSegmentsB;
        int thisStall = firstNextStall;
        int nextStall=0;
        int currentSS=numPathCtrlPts;

        for (int i=0;i<numPathCtrlPts;++i) {

            int x = i*6;

            // Compute the direction from current path vertex to current T vertex
            direction[0] = (float)tangents[x]*0.03125f-(float)position[i*5+0]*0.00390625f;
            direction[1] = (float)tangents[x+1]*0.03125f-(float)position[i*5+1]*0.00390625f;
            float norm = direction[0]*direction[0]+direction[1]*direction[1];
            float rnorm = invSqrt(norm);

            direction[0] *= rnorm;
            direction[1] *= rnorm;

            if (nextStall<stallCount) {

                if (i>=skidInfo[nextStall]) {
                    // New stall
                    alpha = 0.f;
                    nextStall++;
                    if (nextStall!=stallCount) {
                        currentSS = skidInfo[nextStall]-skidInfo[nextStall-1];
                        thisStall = numSegPts + lod[nextStall-1]*numSegmentsB;
                        firstNextStall = numSegPts + lod[nextStall]*numSegmentsB;
                    } else {
                        // Compute current stall length
                        currentSS = numPathCtrlPts-skidInfo[nextStall-1];
                        firstNextStall = numSegPts + lod[nextStall-1]*numSegmentsB;
                        thisStall = firstNextStall;
                    }
                } else {
                    // Progress inside the current stall
                    alpha = currentSS-(skidInfo[nextStall]-i);
                    alpha /= currentSS;
                }
            }
            // Interpolate the band offsets between both stalls
            for (int band=0;band<numSegmentsB;++band) {

                int thisStallOffset  = (band+thisStall)*2;
                int firstNextStallOffset   = (band+firstNextStall)*2;
                normalA[0]  = direction[0];
                normalA[1]  = direction[1];
                normalA[0]  *= segments[thisStallOffset]+alpha*(segments[firstNextStallOffset]-segments[thisStallOffset]);
                normalA[1]  *= segments[thisStallOffset]+alpha*(segments[firstNextStallOffset]-segments[thisStallOffset]);
                normalA[2]  = segments[thisStallOffset+1]+alpha*(segments[firstNextStallOffset+1]-segments[thisStallOffset+1]);
                normalA[0]  *= 0.00390625f;
                normalA[1]  *= 0.00390625f;
                normalA[2]  *= 0.00390625f;
 
                if (!mirror) {
                    normalA[0] += ((float)(tangents[x+3]))*0.03125f;
                    normalA[1] += ((float)(tangents[x+4]))*0.03125f;
                    normalA[2] += ((float)(tangents[x+5]))*0.03125f;
                } else {
                    normalA[0] += ((float)(tangents[x]))*0.03125f;
                    normalA[1] += ((float)(tangents[x+1]))*0.03125f;
                    normalA[2] += ((float)(tangents[x+2]))*0.03125f;
                }
 
                // Save data in buffer
                int y = i*numSegmentsB*3 + band*3;
                // Multiplying by 32 returns to the scale in which tangents is stored.
                out[y+0] = (short)(normalA[0]*32.f);
                out[y+1] = (short)(normalA[1]*32.f);
                out[y+2] = (short)(normalA[2]*32.f);

            }
        }

        // Copy the first row into the last three rows
        for (int j=0;j<numSegmentsB;++j) { 
            int x = j*3;
            int y = (numPathCtrlPts-1)*numSegmentsB*3+x;
            out[y]   = out[x];
            out[y+1] = out[x+1];
            out[y+2] = out[x+2];
        }
        for (int j=0;j<numSegmentsB;++j) { 
            int x = j*3;
            int y = (numPathCtrlPts-2)*numSegmentsB*3+x;
            out[y]   = out[x];
            out[y+1] = out[x+1];
            out[y+2] = out[x+2];
        }
        for (int j=0;j<numSegmentsB;++j) { 
            int x = j*3;
            int y = (numPathCtrlPts-3)*numSegmentsB*3+x;
            out[y]   = out[x];
            out[y+1] = out[x+1];
            out[y+2] = out[x+2];
        }


    }

    /**
     * Reads five ints per point: x, y, z, then an edge distance and a bank value. Writes six
     * shorts per point, a left and a right edge point, at 1/8 of the input scale. numPathCtrlPts
     * must be at least 3.
     */
    private short[] buildPathData(int[] position, int numPathCtrlPts) {
        short[] out = new short[6*numPathCtrlPts];
        float[] a = new float[2];
        float[] b = new float[2];

        float[] normalA = new float[2];
        float[] normalB = new float[2];
        float[] computedNormal = new float[2];
        float magnitude;
        for (int i=0; i<numPathCtrlPts;++i) {
            boolean bHandledDoublePoint = false;
            if (i==0) {
                // First pt 
                a[0] = ((float)(position[(i+1)*5+0]-position[(i+0)*5+0]))*0.00390625f;
                a[1] = ((float)(position[(i+1)*5+1]-position[(i+0)*5+1]))*0.00390625f;
                computedNormal[0] = a[1];
                computedNormal[1] = -a[0];
            } else if (i==numPathCtrlPts-1) {
                // Last pt 
                a[0] = ((float)(position[(i+0)*5+0]-position[(i-1)*5+0]))*0.00390625f;
                a[1] = ((float)(position[(i+0)*5+1]-position[(i-1)*5+1]))*0.00390625f;
                computedNormal[0] = a[1];
                computedNormal[1] = -a[0];
            } else {
                // A point equal to the previous one would give a zero-length segment. Its output
                // is copied from the previous point instead, and the bank is not applied again.
                if ((position[(i+0)*5+0]==position[(i-1)*5+0])&&
                   (position[(i+0)*5+1]==position[(i-1)*5+1])&&
                   (position[(i+0)*5+2]==position[(i-1)*5+2]))
                {
                    // Double point: reuse the previous values
                    out[(i-0)*6+0] = out[(i-1)*6+0];
                    out[(i-0)*6+1] = out[(i-1)*6+1];
                    out[(i-0)*6+2] = out[(i-1)*6+2];
                    out[(i-0)*6+3] = out[(i-1)*6+3];
                    out[(i-0)*6+4] = out[(i-1)*6+4];
                    bHandledDoublePoint = true;
                    out[(i-0)*6+5] = out[(i-1)*6+5];
                } else {

                    a[0] = ((float)(position[(i+0)*5+0]-position[(i-1)*5+0]))*0.00390625f;
                    a[1] = ((float)(position[(i+0)*5+1]-position[(i-1)*5+1]))*0.00390625f;
                    b[0] = ((float)(position[(i+1)*5+0]-position[(i+0)*5+0]))*0.00390625f;
                    b[1] = ((float)(position[(i+1)*5+1]-position[(i+0)*5+1]))*0.00390625f;
                    normalA[0] = a[1];
                    normalA[1] = -a[0];
                    normalB[0] = b[1];
                    normalB[1] = -b[0];
                    // Normal shared by the 2 segments
                    magnitude = invSqrt(normalA[0]*normalA[0]+normalA[1]*normalA[1]);
                    normalA[0] *= magnitude;
                    normalA[1] *= magnitude;
                    magnitude = invSqrt(normalB[0]*normalB[0]+normalB[1]*normalB[1]);
                    normalB[0] *= magnitude;
                    normalB[1] *= magnitude;
                    computedNormal[0] = normalA[0]+normalB[0];
                    computedNormal[1] = normalA[1]+normalB[1];
                }
            }
            if (!bHandledDoublePoint) {
                // Normalize
                magnitude = invSqrt(computedNormal[0]*computedNormal[0]+computedNormal[1]*computedNormal[1]);
                // Scale based on segment width
                computedNormal[0] *= magnitude*position[i*5+3];
                computedNormal[1] *= magnitude*position[i*5+3];

     
            // Left
            short scaleF = 1;
            int y = i*6;
            out[y+0] = (short)((float)(position[i*5+0]+computedNormal[0])*(scaleF*0.125f));
            out[y+1] = (short)((float)(position[i*5+1]+computedNormal[1])*(scaleF*0.125f));
            out[y+2] = (short)(position[i*5+2]>>3);
			
            // right 
 			out[y+3] = (short)((float)(position[i*5+0]-computedNormal[0])*(scaleF*0.125f));
            out[y+4] = (short)((float)(position[i*5+1]-computedNormal[1])*(scaleF*0.125f));
            out[y+5] = (short)(position[i*5+2]>>3);

            // Bank: raise the left edge for a positive value, else the right edge
			if ((position[i*5+4])>0)
				out[y+2] = (short)((position[i*5+2]>>3)+((position[i*5+4])>>4));
			else
				out[y+5] = (short)((position[i*5+2]>>3)-((position[i*5+4])>>4));
			}
        }

        // Copy the first point's values into the last three points
        for (int l=1; l<=3;++l) {
            int m = (numPathCtrlPts-l)*6;
            for (int v=0;v<6;++v) {
                out[m+v]=out[v];
            }
        }

        return out;
    }

    private static void clearLanguageStore() {
        try { 
            // Throws when the store is missing or still open. Both cases are ignored, so calling
            // it without a store has no effect.
            RecordStore.deleteRecordStore("currentLanguage2");
        } catch (Exception e) {
            // ignored
        }
    }

    // Closes a store left open by a failed read or write; a store that is closed or was never
    // opened is ignored.
    private static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    private void startLoader() {
        // A failure to start the engine thread is only printed.
        if (!skipLoader) {
            try {
                Thread thread = new Thread( engine );
                thread.start();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void startGameThread() {
        lastShowTime = System.currentTimeMillis();
        System.currentTimeMillis();
        // Only one game thread is started. shown is set before start, so the new thread sees it
        // already true.
        if (gameThread == null) {
            shown = true;
            flagD = false;
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    private void clearPendingReset() {
        if (flagE) flagE = false;
    }

    public static void selectCommunity(String communityCode) {
	    // A null argument leaves currentState unchanged. STATE_DEMO2 and unknown strings map to
	    // -99.
	    if(communityCode!=null) {
		    if (communityCode.equals(COMMUNITY_IPC))
		        currentState = 2;
		    else if (communityCode.equals(COMMUNITY_SPR))
		        currentState = 3;
		    else if (communityCode.equals(COMMUNITY_CNG))
		        currentState = 1;
		    else
		        currentState = -99;
	    }
    }

    /**
     * Returns a bit mask rather than an index, so several keys can be combined in one int. Digits
     * 0 to 9 (codes 48 to 57) map to bits 16 to 25, and unknown codes give 0.
     */
    private static int keyToFlag(int keyCode) {
        switch (keyCode) {
            case -1:
                return 1;
            case -2:
                return 2;
            case -3:
                return 4;
            case -4:
                return 8;
            default:
                return 0;

            case -5:
                return 256; 

            case -6:
                return 128;
            case -7:
                return 64; 

            case -8:
                return 1024;  
            case 42:
                return 32; 

            case 35:
                return 16; 

            case 48:
                return 65536;  
            case 49:
                return 131072; 
            case 50:
                return 262144; 
            case 51:
                return 524288; 
            case 52:
                return 1048576; 
            case 53:
                return 2097152; 
            case 54:
                return 4194304; 
            case 55:
                return 8388608; 
            case 56:
                return 16777216; 

            case 57:
                return 33554432; 

        }
    }

    /**
     * Matches single-key masks only: digits 4, 5, 6 and 7 map to 0, 3, 1 and 2. Combined masks
     * give -1.
     */
    private static int flagToIndex(int keyMask) {
        switch (keyMask) {
            case 1048576:                  return 0;
            case 4194304:             return 1;
            case 8388608:                  return 2;
            case 2097152:                  return 3;
            default:                       return -1;
        }
    }

    /**
     * Only 9, 10 and 13 have names. Any other value logs an assert and returns null, which callers
     * must handle.
     */
    private static String getResourceName(int resource) {
        switch (resource) {

       
            case 9:
                return "2f2fFinishLose.nrf";
            case 10:
                return "2f2fFinishWin.nrf";
    



            case 13:
                return "2F2FLowStart.nrf"; 

        }

        assertZero(0,"d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 1470);

        return null;
    }

    // Passes the language code for the given index to the engine
    private static void setLanguage(int language) {
        String strLang = new String("");
        // Indexes outside 0..4 fall back to "en".
        switch (language) {
        case 0: strLang = "en";    break;
        case 1: strLang = "fr";    break;
        case 2: strLang = "it";    break;
        case 3: strLang = "de";    break;
        case 4: strLang = "es";    break;
        default: strLang = "en";    break;
        }

        engine.showMessage(strLang);
    }

    // The font's glyphs: a glyph index stands for the character at that place.
    public static final int codePage_437[] = {
        '\u00DF' ,'\u00C2' ,'\u00CA' ,'\u00CE' ,'\u00D4' ,'\u00DB' ,'\u00C1' ,'\u00C9' ,'\u00CD' ,'\u00D3' ,'\u00DA' ,'\u00C0',
        '\u00C8', '\u00CC', '\u00D2' ,'\u00D9' ,'\u00C4' ,'\u00CB' ,'\u00CF' ,'\u00D6' ,'\u00DC' ,'\u00D1' ,'\u00C7' ,'\u00F4', '\u00BF',
        '\u00A1', '\u00A9', '\u00B0', '\u00AB', '\u00BB' ,'\u201E' ,'\u00AE' ,' ', '!', '\"', '#', '$', '%',
        '&', '\'', '(', ')', '\u00A3' ,'+', ',', '-', '.', '/', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        ':', ';', '\u20AC' ,'\u200B' ,'\u0082' ,'?', '@', 'A', 'B', 'C', 'D', 'E', 'F', 
        'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 
        'U', 'V', 'W', 'X', 'Y', 'Z' ,'\u00E2' ,'\\' ,'\u00E7' ,'\u00F1' ,'_', '\u2019',
        'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n',
        'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' ,'\u00EA' ,'\u00EE' ,'\u00FB' ,
        '\u00E1', '\u00E9', '\u00ED', '\u00F3', '\u00FA', '\u00E0', '\u00E8', '\u00EC', '\u00F2', '\u00F9', '\u00E4' ,'\u00EB' ,
        '\u00EF' ,'\u00F6' ,'\u00FC', '\u201D' ,'\u00A0' };

    // Maps a character code to its glyph index in the renderer.
    private int charToIndex(int charCode) {
            int glyphCodes[] = new int[146];
            glyphCodes[0] = 999999;
            // Slot 0 keeps 999999, which no char can equal, so the search below never returns
            // glyph 0. The other 142 slots copy the table one for one.
            for( int k = 1; k < codePage_437.length; k++ ) glyphCodes[k] = codePage_437[k];
            glyphCodes[143] = 223;
            glyphCodes[144] = 8364;
            glyphCodes[145] = 8220;
            // The table has exactly 143 entries, so this search covers all of it and stops before
            // the three slots set just above.
            for( int k = 0; k < 143; k++ ) if( charCode == glyphCodes[k] ) return k;
            // Codes not in the table fall back to a look-alike glyph. Each fallback char is itself
            // in the table, so the recursion ends after one step.
            switch( charCode )
            {
            	case 145:
            	case 146: return charToIndex('\'');
            	case 147:
            	case 148: return charToIndex('\"');
            	case 150:
            	case 8211: return charToIndex('-');
            	case 133: return charToIndex('_');
            	case 186: return charToIndex('\u00B0');
            	case 8220:
            	case 8221: return charToIndex('\"');
            }
            // Any other unknown code draws as a space.
            return charToIndex(' ');

        }

        /**
         * Returns the first index in [i, j) holding c, or j when c is absent; returns i when i >=
         * j.
         */
        public static int indexOfChar(String s, int i, int j, char c)
        {
            int k;
            for(k = i; k < j && s.charAt(k) != c; k++);
            return k;
        }

        public final char readChar(int i)
        {
            // rawData[i] is read at the shared cursor lastOperand, which every read advances.
            // Adding 256 turns the signed byte into 0..255.
            int byteValue = (int)rawData[i][lastOperand];
            lastOperand++;
            if(byteValue < 0)
                byteValue += 256;
            return (char)byteValue;
        }

        /**
         * Little-endian, first byte low: bytes 0x34, 0x12 give 0x1234. The cast makes results of
         * 0x8000 and up negative.
         */
        public final short readShort(int blockIndex)
        {
            int lowByte = (int)rawData[blockIndex][lastOperand];
            int highByte = (int)rawData[blockIndex][lastOperand + 1];
            if(lowByte < 0)
                lowByte += 256;
            if(highByte < 0)
                highByte += 256;
            lastOperand += 2;
            return (short)(lowByte | highByte << 8);
        }

    /**
     * Two 16-bit values per int, counted from word i. After the increment an odd j reads the low
     * half and an even one the high half. With i = 10, j = 0 reads the low half of packedData[10]
     * and j = 1 the high half of packedData[11].
     */
    public final int readHalf(int baseWord, int halfIndex) {

        halfIndex++;
        int wordIndex = (halfIndex >> 1) + baseWord;
        if((halfIndex & 1) == 0)
            return (packedData[wordIndex] >> 16) & 0xffff;
        else
            return packedData[wordIndex] & 0xffff;
    }

    // Interpolates between two 16-bit angles along the shorter way round.
    private static int interpolate(int fromAngle, int toAngle, int blendWeight) {

        if(fromAngle >= toAngle) {
            if(fromAngle > toAngle)
                while(fromAngle - toAngle > 32768)
                    toAngle += 65536;
        } else {
            while(toAngle - fromAngle > 32768)
                toAngle -= 65536;
        }
        return fromAngle + (((toAngle - fromAngle) * blendWeight) >> 16);
    }


    /**
     * Same unwrapping as interpolate, applied to j against i and then to k against the unwrapped
     * j. i1 weights the step from i to j and l the step from j to k, both in 1/65536.
     */
    private static int interpolate3(int fromAngle, int viaAngle, int toAngle, int secondWeight, int firstWeight) {
        if(fromAngle >= viaAngle) {
            if(fromAngle > viaAngle)
                while(fromAngle - viaAngle > 32768)
                    viaAngle += 65536;
        } else {
            while(viaAngle - fromAngle > 32768)
                viaAngle -= 65536;
        }
        if(viaAngle >= toAngle) {
            if(viaAngle > toAngle)
                while(viaAngle - toAngle > 32768)
                    toAngle += 65536;
        } else {
            while(toAngle - viaAngle > 32768)
                toAngle -= 65536;
        }
        return fromAngle + (((viaAngle - fromAngle) * firstWeight) >> 16) + (((toAngle - viaAngle) * secondWeight) >> 16);
    }

    /**
     * i and j are 16.16 values. Any negative j, or a j of at least 65536, takes the ratio path and
     * the result takes the sign of i. Each division is skipped when its divisor would be zero,
     * leaving 0.
     */
    public static int arcTan(int i, int j) {
        if(j >> 16 != 0) {
            int absI;
            if(i >= 0)
                absI = i;
            else
                absI = -i;
            int k1 = 0;
            if(j < 0) {
                if((absI - j) >> 16 != 0)
                    k1 = (0xc00000 - (((j + absI) / ((absI - j) >> 16)) >> 8 << 13));
            } else {
                if((j + absI) >> 16 != 0) {
                    k1 = (0x200000 - ((((j - absI) / ((j + absI) >> 16)) >> 8) << 13));
                }
            }
            if(i >= 0)
                return k1;
            else
                return -k1;
        }
        // A j in [0, 65536) snaps to 0x400000 or -0x400000 by the sign of i, or to 0 when i lies
        // in [0, 65536).
        if((i >> 16) != 0)
            return i < 0 ? -4194304 : 0x400000;
        else
            return 0;
    }

    /**
     * Returns 0xRRGGBB. Red rises 0..255 over 0..12800 and then holds; green goes from 128 to 200
     * up to 12800, then down to 0 at 25600. For i = 12800 that gives 0xFFC800. Negative input
     * gives plain 0x008000, and anything above 25600 swaps between 0x800000 and 0xFF0000 as bit 8
     * of drawIterCount flips.
     */
    private int damageColor(int damageValue) {
        if(damageValue < 0)
            return 32768;
        if(damageValue > 25600)
            return (drawIterCount & 0x100) != 0 ? 8388608 : 0xff0000;
        int redLevel = (damageValue * 255 / 12800);
        if(redLevel > 255)
            redLevel = 255;
        int greenLevel;
        if(damageValue < 12800) {
            greenLevel = 128 + (damageValue * 72 / 12800);
        } else {
            greenLevel = 200 - ((damageValue - 12800) * 200 / 12800);
        }
        if(greenLevel < 0)
            greenLevel = 0;
        if(greenLevel > 255)
            greenLevel = 255;
        return redLevel << 16 | greenLevel << 8 | 0;
    }

    /**
     * Makes the camera follow player 0, with yaw in units of 0x1000000 per turn. Does nothing
     * until cameraReady is set.
     */
    private void updateFollowCamera(int frameMs) {

        if(!cameraReady)
            return;
        camX = players[0].posX;
        camY = players[0].posZ;
        camY2 = players[0].heightY;
        if(!(0 != 0))
            camYaw = players[0].yawAngle;
        // In mode 5 the target sits 1048576 ahead of the current smoothed yaw, so the camera keeps
        // turning by that step on every call.
        if(gameMode == 5)
            camYaw = smoothYaw + 1048576;
        camYaw &= 0xffffff;
        // keep the smoothed yaw on the same turn as the target before easing towards it
        if((smoothYaw - camYaw) > 8388608)
            smoothYaw -= 16777216;
        else
        if((smoothYaw - camYaw) < -8388608)
            smoothYaw += 16777216;
        smoothYaw -= camYaw;
        // Scales the remaining gap by the lookup result taken as a fraction of 65536. Shifting
        // each factor right by 4 first keeps the product of a gap up to 8388608 and a factor below
        // 65536 inside int.
        smoothYaw = ((smoothYaw >> 4) * (lookupExpInterp(-12 * frameMs) >> 4) >> 8) + camYaw;
        smoothYaw &= 0xffffff;
    }

    /**
     * With isSecond set, steps through choices[i] one char per call and wraps to the start at the
     * end. Otherwise currentChar becomes the char with code i and the position stays put.
     */
    private void advanceChar(int keyDigit) {
        char c;
        if(tapCount < choices[keyDigit].length()) {
            if(isSecond) {
                c = choices[keyDigit].charAt(tapCount++);
            } else {
                c = (char) keyDigit;
            }
            currentChar = c;
        }
        if(tapCount == choices[keyDigit].length())
            tapCount = 0;
    }

    /**
     * Ignored once done. flag true ends the wait with an error; a null text also raises requestFailed
     * but still sets running, with an empty list.
     */
    public final void setRecommendResult(boolean hasFailed, String reply)
    {
        if(!done){
            if(!hasFailed) {
                String shownText;
                if(reply != null) {
                    running = true;
                    shownText = toGlyphIndices(reply);
                } else {
                    requestFailed = true;
                    running = true;
                    shownText = "";
                }
                message = shownText;
            }
            else{
                running = false;
                requestFailed = true;
            }
        }
        
    }

    /**
     * flag1 only raises requestFailed and leaves running as it was. awaitingConfirm stays set unless
     * the answer was declined.
     */
    public final void setUserStatsResult(boolean statsFound, boolean hasFailed)
    {
        if(!done){
            awaitingConfirm = true;
            if(!hasFailed)
            {
                if(statsFound)
                {
                    running = true;
                    drawIterCount = 0;
                } else
                {
                    running = true;
                    awaitingConfirm = false;
                }
            } else
            {
                requestFailed = true;
            }
        }
        
    }

    public final void setHighScoresResult(boolean fetchOk)
    {
        if(!done)
            if(fetchOk)
            {
                // Only the first ten names are converted, so names needs at least ten slots; null
                // entries are skipped.
                for(int i = 0; i < 10; i++)
                    if(names[i] != null)
                        names[i] = toGlyphIndices(names[i]);

                running = true;
                drawIterCount = 0;
            } else
            {
                requestFailed = true;
                selection = 0;
                running = false;
            }
        
    }

    /**
     * Steps selected through items, wrapping at itemCount and skipping items whose flags are
     * 0. When no item has nonzero flags, the loop stops where it started, after a full round.
     */
    private void selectNext() {
        boolean searchDone = false;
        int start = activeScene.selected;
        do {
            activeScene.selected++;
            if(activeScene.selected>=activeScene.itemCount)
                activeScene.selected= 0;
            if(activeScene.items[activeScene.selected].flags != 0)searchDone = true;
            if(activeScene.selected == start) searchDone = true;
        } while(!searchDone);
        handleAction();
    }

    private void selectPrev() {
        boolean searchDone = false;
        int start = activeScene.selected;
        do {
            activeScene.selected--;
            if(activeScene.selected < 0)
                activeScene.selected= activeScene.itemCount- 1;
            if(activeScene.items[activeScene.selected].flags != 0) searchDone = true;
            if(activeScene.selected == start) searchDone = true;
        } while(!searchDone);

        handleAction();
    }

    private boolean isSelectionLocked() {
        if(activeScene.items[activeScene.selected].value <= player.soundTime)
            return false;
        else
            return true;
    }

    public static boolean isCngCommunity() {
        if(currentState != 1) return false;
        return true;
    }

    public static boolean isSprCommunity() {
        if(currentState != 3) return false;
        return true;

    }

    public static boolean isIpcCommunity() {
        if(currentState == 2) return true;
        return false;

    }

    /**
     * True only when nothing is running and no error was raised.
     */
    private boolean canContinue() {
        if(!running)
        {
            if(!requestFailed)
            	return true;
            else
                return false;
        } else
        {
            return false;
        }
    }

    private boolean allowsKey(int pauseEntry)
    {
        if(lastMode == 2)
        {
            if(pauseEntry == 4 || pauseEntry == 1 || pauseEntry == 3)
                return false;
            else
                return true;
        } else
        {
            return true;
        }
    }

    private boolean requestScoreSubmit(int submittedScore)
    {
        // running and requestFailed are cleared even when nothing starts. A true
        // result means the loader was started.
        if(!done){
            running = false;
            requestFailed = false;
            if(communityEnabled)
            {
                requestArg = submittedScore;
                requestType = 1;
                startLoader();
                return true;
            }
        }

        return false;
    }

	private void requestUserStats()
    {
        if(!done)
        {

            phase = 0;
            requestType = 5;
            running = false;
            requestFailed = false;
            startLoader();
        }
    }

    private void openPauseMenu() {
    	assets.stopTrack(420);
        if(!menuShown)
            releaseSoundPlayers();
    }

    private void returnToMenu() {
        if(gameMode != 3)
            changeState(cutsceneNextMode);
    }

    private void startGame() {
        eventFlags = 0;
        if(gameMode == 2) {
        	invincible = true;
            openPauseMenu();
            showPauseScreen();
            return;
        }
        // Entering state 3 from state 3 keeps the earlier lastMode, which allowsKey reads.
        if(!(gameMode == 3))
            lastMode = gameMode;
        changeState(3);
    }
	
    private void renderMenuCar() {
        smoothYaw = 0;

        setClip(0, 0, screenWidth, screenHeight);

        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        cameraTransform.setIdentity();
        cameraTransform.postTranslate(0.0F, 0.2390625F, -3.90625F);
        // M3G postRotate takes degrees: coinCount tilts about x and difficulty / 32 turns about y.
        cameraTransform.postRotate(coinCount, 1.0F, 0.0F, 0.0F);
        cameraTransform.postRotate(difficulty >> 5, 0.0F, 1.0F, 0.0F);
        applyPerspective(90.0F);
        worldTransform.setIdentity();
        beginFrame();
        if(ready) {
            controller.headingBase = 0;
            controller.renderCar(0, cameraTransform, false);
        }
        endFrame();

 
    }

    private void drawHud() {
        setClip(0, 0, screenWidth, screenHeight);
        drawPacked(cellsF[index], 72, 35);
        drawNumber(digitIcons, (place), 103, 38, 1, 8);
        drawNumber(digitIcons, (configState.colorB+1), 118, 38, 1, 8);
        drawPacked(cameraY2[index], 54, 47);
        int shownLap = players[0].lapCount+1;
        // Shows the lap as 1..heightY, so a count past the total after the finish still reads as
        // the last lap.
        if(shownLap < 1) shownLap = 1;
        else if(shownLap > (configState.heightY)) shownLap = (configState.heightY);
        drawNumber(digitIcons, shownLap, 103, 49, 1, 8);
        drawNumber(digitIcons, (configState.heightY), 118, 49, 1, 8);
    }

    private void setSoundLevel(int newLevel)
    {
        volumeLevel = newLevel;
        comboStarted = newLevel > 0;
    }

    private void selectScript(int scriptId)
    {
        money = 0;
        if(scriptId != 3)
            ammo = 0;
        dataType = scriptId;
    }

    private void pauseGame(int newFlags)
    {
        // 6144 is 0x800 | 0x1000; the scene is kept only when both bits are set.
        if((flags & 6144) != 6144)
            unloadScene();
        System.gc();
        flags = newFlags;
        initBuffers();
    }

    private void endRace(int finishPlace)
    {
        // Zero or fewer sets every enemy below colorG to aiState 4 before switching to state 5, so
        // enemies must hold at least colorG entries.
        if(finishPlace <= 0)
        {
            for(int i = 0; i < (configState.colorG); i++)
                enemies[i].aiState = 4;

            changeState(5);
            return;
        }
        place = finishPlace;
        players[0].lapCount = (configState.heightY);
        finishSequence();
    }

    private void handleKeyMode2(int keyBits)
    {
        if((keyBits & 0x200) == 512)
            invincible = true;
        if(loadStep >= 12 && (keyBits & 0x80) == 128)
        {
        	releaseImageAt(332);
            int newState = configState.cosYaw != 2 ? 7 : 8;
            changeState(newState);
        }
    }

    private void handleRaceKeys(int keyBits)
    {
        cameraFlag = 0;
        if((keyBits & 0x80) == 128 || (keyBits & 0x200) == 512)
        {
            repaintNow();
            startGame();
        } else
        {
            eventFlags |= keyBits;
            // A boost counts only with elapsed strictly between 3900 and 4400. eventFlags keeps
            // bits from earlier presses, so they still count here unless a release cleared them.
            if(elapsed < 4400 && elapsed > 3900)
            {
                if((eventFlags & 1) == 1 || (eventFlags & 0x40000) == 262144)
                {
                    players[0].flags = 6000;
                    boostTimer = 6000;
                }
            }
        }
    }

    public final synchronized void keyReleased(int releasedKey)
    {
        int releasedBit = keyToFlag(releasedKey);
        if(visible)
            if((flags & 0x2000) != 0)
            {
                if(gameMode == 1)
                {
                    eventFlags &= ~releasedBit;
                    cameraMode = 0;
                    cameraFlag = 0;
                }
            } else
            if((flags & 0x1000) != 0)
            {
                lastInput = 0;
                cameraMode = 0;
                cameraFlag = 0;
            }
        if(needsRepaint)
        {
            needsRepaint = false;
            repaint();
        }
    }

    public final synchronized void showNotify()
    {
        busy = false;
        lastShowTime = System.currentTimeMillis();
        runSceneUpdate(true);
        if(needsRepaint)
        {
            needsRepaint = false;
            repaint();
        }
    }

    public final synchronized void hideNotify()
    {
        System.gc();
        if(needsRepaint)
        {
            needsRepaint = false;
            repaint();
        }
        // Any pending repaint is issued and the scene update stopped before busy is raised.
        runSceneUpdate(false);
        busy = true;
        initialized2 = true;
    }

    public final synchronized void releaseResources2()
    {
        busy = true;
        // When nothing is loaded, only the menu is updated.
        if(resourcesLoaded)
        {
            unloadScene();
            freeCache();
            if(renderer != null)
                renderer.dispose();
            cellsF = null;
            sharedImageIds = null;
            vertexCoords = null;
            texCoords = null;
            mapLayers = null;
            indexTable = null;
            animRows = null;
            frameData = null;
            segmentStarts = null;
            segmentEnds = null;
            depths = null;
            cameraPos = null;
            distTable = null;
            angles = null;
            tempTransform = null;
            matrixValues = null;
            System.gc();
            player = null;
            configState = null;
            mesh = null;
            worldTransform = null;
            sceneReady = false;
            if(!menuShown)
                releaseSoundPlayers();
            releaseImageAt(394);
            System.gc();
            packedData = null;
            resourcesLoaded = false;
        }
        releaseSoundPlayers();
        System.currentTimeMillis();
    }


    private void initGrid()
    {
    	listDirty = false;
        listOffset = 0;
        int lineHeight = renderer.getLineHeight();
        rowHeight = lineHeight;
        continues = lineHeight;
        int startY = 4;
        // Rounds the bar down to whole text lines: a 208-pixel screen with 16-pixel lines gives
        // 187 / 16 = 11 lines, 176 pixels. A zero line height would throw here.
        barHeight = ((screenHeight - startY) - 17) / continues * continues;
        baseX = 4;
        scrolling = false;
        cursor = 0;
        selectedIndex = 0;
        charWidth = 15;
        dialogWidth = screenWidth - charWidth * 2;
        dialogTextHeight = screenHeight / 2 + 0;
        dialogButtonHeight = 18;
        textY = 15;
        panelX = screenWidth / 2 - dialogWidth / 2;
        lineSpacing = dialogTextHeight / 16;
        createBackBuffer();
        // Later drawing through screenGraphics goes to backBuffer3.
        screenGraphics = backBuffer3;
        setClip(0, 0, screenWidth, screenHeight);
        defaultSlot = player.selectedCar;
        armTimer(defaultSlot);
        boostTimer = 0;
    }
    
	private void drawCarStats() {
        if(ready) {
            int speed;
            int handling;
            int boost;
            switch(defaultSlot) {
            case 0:
                speed = 85;
                handling = 65;
                boost = 80;
                break;
            case 1:
                handling = 75;
                boost = 80;
                speed = 85;
                break;
            case 2:
                handling = 83;
                boost = 75;
                speed = 93;
                break;
            case 3:
                speed = 100;
                boost = 100;
                handling = 100;
                break;
            case 4:
                speed = 80;
                boost = 50;
                handling = 50;
                break;
            case 5:
                handling = 60;
                speed = 60;
                boost = 60;
                break;
            default:
                speed = 50;
                boost = 50;
                handling = 50;
                break;
            }
            fillClippedRect(9, 9, 102, 49, 8421504);
            fillClippedRect(10, 10, 100, 47, 0);
            renderer.setColor(16777215);

            renderer.drawString(strings[249], 0, strings[249].length(), 15, 13, 0);
            fillClippedRect(54, 17, 44, 9, 16777215);
            fillClippedRect(55, 18, 42, 7, 0);
            // The fill maps 50..100 onto 0..42 pixels of the inner bar, so speed 85 gives 29.
            // Every slot here uses values from 50 to 100, so widths stay within 0..42.
            fillClippedRect(55, 18, (speed - 50) * 42 / 50, 7, 10502208);

            renderer.drawString(strings[250], 0, strings[250].length(), 15, 25, 0);
            fillClippedRect(54, 29, 44, 9, 16777215);
            fillClippedRect(55, 30, 42, 7, 0);
            fillClippedRect(55, 30, (handling - 50) * 42 / 50, 7, 4235328);

            renderer.drawString(strings[251], 0, strings[251].length(), 15, 37, 0);
            fillClippedRect(54, 41, 44, 9, 16777215);
            fillClippedRect(55, 42, 42, 7, 0);
            fillClippedRect(55, 42, (boost - 50) * 42 / 50, 7, 4210848);

            // Marks the slot the player already has.
            if(defaultSlot == player.selectedCar)
                renderer.drawString(strings[223], 0, strings[223].length(), 15, 61, 0);
        }
    }

    private void drawWaitScreen() {
        switch(currentState) {
        case 1:
            drawCenteredText(126);
            break;

        case 2:
            drawCenteredText(159);
            break;

        case 3:
            drawCenteredText(160);
            break;

        default:
            break;
        }
        renderer.drawString(strings[146], 0, strings[146].length(), screenWidth >> 1, screenHeight >> 1, 1);
    }
	
	private void drawOptionsMenu()
	{
		drawCenteredText(135);
		// The label row sits a quarter of the way down, with the header below it. For example, a
		// height of 320 puts the label at 100 and the second line at 120.
		int promptY = 20 + (screenHeight >> 2);
		int offlineY = 40 + (screenHeight >> 2);
		drawHeader(depth != 0 ? offlineY : promptY);
		// Only frame values 1 to 3 draw a label. Any other value leaves the row empty.
		switch(currentState) 
		{
			case 1:
				renderer.drawString(strings[141], 0, strings[141].length(), screenWidth >> 1, promptY, 1);
				break;
	
			case 2:
				renderer.drawString(strings[179], 0, strings[179].length(), screenWidth >> 1, promptY, 1);
				break;
	
			case 3:
				renderer.drawString(strings[180], 0, strings[180].length(), screenWidth >> 1, promptY, 1);
				break;
	
			default:
				break;
		}
		renderer.setColor(initialTextColor);
		renderer.drawString(strings[138], 0, strings[138].length(), screenWidth >> 1, offlineY, 1);
		drawBottomBar();
		drawSoftKeyLabel(11, 0);
	}
	
	public final void applyCameraPreset()
	{
		if(cameraReady) 
		{
			int presetMode = cameraPreset;
			if((0 != 0 ? 1 : 0) != 0)
				presetMode = 11;
			switch(presetMode) 
			{
				default:
					break;
	
				case 0:
					baseSpeed = -200;
					cameraZ = -350;
					presetPitch = -699050;
					presetYaw = 0;
					break;
	
				case 1:
					baseSpeed = 10;
					cameraZ = 20;
					presetPitch = -372827;
					presetYaw = 0;
					break;
	
				case 2:
					baseSpeed = 0;
					cameraZ = 300;
					presetPitch = 0;
					presetYaw = 0;
					break;
	
				case 3:
					baseSpeed = 0;
					cameraZ = 0;
					presetPitch = 0;
					presetYaw = -2097152;
					break;
	
				case 4:
					baseSpeed = 0;
					cameraZ = 0;
					presetPitch = 0;
					presetYaw = 2097152;
					break;
	
				case 10:
					baseSpeed = -15000;
					cameraZ = 400;
					presetPitch = 0;
					presetYaw = 1631118;
					break;
	
				case 11:
					baseSpeed = 0;
					cameraZ = -350;
					presetPitch = 0;
					if(0 == 1  )
						presetYaw = -1165084;
					else
						presetYaw = 1165084;
					break;
			}
			// Every mode except 2 is shifted by 250. Mode 0, for example, gives cameraX = -200 +
			// 250 = 50. Unlisted modes keep the previous baseSpeed and cameraZ, and the offset is
			// still added on top.
			if(cameraPreset != 2)
				baseSpeed += 250;
			cameraX = baseSpeed;
		}
	}

	/**
	 * This list must mirror preloadAssets and must run with the same index, or other slots' images
	 * are released.
	 */
	private void freeCache()
	{
		releaseImageAt(202);
		for(int i = 0; i < 3; i++)
			releaseImageAt(sharedImageIds[i]);
		releaseImageAt(goImageIds[index]);
		releaseImageAt(cameraX3[index]);
		releaseImageAt(cellsB[index]);
		releaseImageAt(iconIds2[index]);
		releaseImageAt(198);
		releaseImageAt(194);
		releaseImageAt(190);
		releaseImageAt(186);
		releaseImageAt(182);
		releaseImageAt(178);
		releaseImageAt(174);
		releaseImageAt(170);
		releaseImageAt(166);
		releaseImageAt(162);
		digitIcons = null;
		releaseImageAt(214);
		releaseImageAt(210);
		releaseImageAt(158);
		releaseImageAt(154);
		releaseImageAt(146);
		releaseImageAt(142);
		releaseImageAt(cameraY2[index]);
		releaseImageAt(cellsF[index]);
		releaseImageAt(138);
		releaseImageAt(206);
		System.gc();
	}

	private void loadCommonData()
	{
		try
		{
			loadImageAt(202, false);
			for(int i = 0; i < 3; i++)
				loadImageAt(sharedImageIds[i], false);
	
			loadImageAt(goImageIds[index], false);
			loadImageAt(cameraX3[index], false);
			loadImageAt(cellsB[index], false);
			loadImageAt(iconIds2[index], false);
			loadImageAt(198, false);
			loadImageAt(194, false);
			loadImageAt(190, false);
			loadImageAt(186, false);
			loadImageAt(182, false);
			loadImageAt(178, false);
			loadImageAt(174, false);
			loadImageAt(170, false);
			loadImageAt(166, false);
			loadImageAt(162, false);
			// digitIcons[n] is the image id for digit n. The ids step down by 4 from 198 for 0 to
			// 162 for 9.
			digitIcons = new int[10];
			digitIcons[0] = 198;
			digitIcons[1] = 194;
			digitIcons[2] = 190;
			digitIcons[3] = 186;
			digitIcons[4] = 182;
			digitIcons[5] = 178;
			digitIcons[6] = 174;
			digitIcons[7] = 170;
			digitIcons[8] = 166;
			digitIcons[9] = 162;
			loadImageAt(214, false);
			loadImageAt(210, false);
			loadImageAt(158, false);
			loadImageAt(154, false);
			loadImageAt(146, false);
			loadImageAt(142, false);
			loadImageAt(cameraY2[index], false);
			loadImageAt(cellsF[index], false); 
			loadImageAt(138, false);
			loadImageAt(206, false);
			return;
		}
		catch(Throwable throwable)
		{
			loadFailed = true;
			return;
		}
	}
	
	private void copyTextToBuffer()
	{
		if(!cancelled)
		{
			char[] nameChars = playerName .toCharArray();
			// At most 15 chars are copied. Slots beyond a shorter name keep their earlier
			// contents.
			for(int i = 0; i < 15 && i < nameChars.length; i++)
				player.nicknameChars[i] = nameChars[i];
	
			player.save();
		}
	}
	
	public final void setText(final String value)
	{
		if(value != null) 
		{
			hasName = true;
			final String cleanName = toGlyphIndices(value);
			// This compares references, so an equal string held in a different object still
			// rewrites the chars and refreshes.
			if(cleanName != playerName) 
			{
				playerName  = cleanName;
				for(int i = 0; i < 15; i++)
				{
					player.nicknameChars[i] = i < playerName.length() ? playerName.charAt(i) : 0;
				}
		
				player.save();
			}
		} else
		{
			hasName = false;
		}
	}

	public final void setHint(final String replyText, boolean skipLayout)
	{
		this.replyText = replyText;
		byte nextState;
		if(!skipLayout)
		{
			if(replyText != null)
			{
				bonus = renderer.wrapText(replyText, 0, replyText.length(), screenWidth - 5, screenHeight >> 2, 1, 0);
				scrollPos = 0;
				countdown = 6;
			}
			// Without skipLayout the state becomes 2, and a null hint keeps the previous layout.
			// With skipLayout the state becomes 3.
			nextState = 2;
		} else
		{
			nextState = 3;
		}
		inputState = nextState;
	}

	public final void showStatus(final int retries, String captionText)
	{
		if(cancelled)
			return;
		captionText = toGlyphIndices(captionText);
		caption = captionText;
		
		// A negative retries value marks the error, stops running, and sets clipHeight to 1 for
		// the next call to see.
		if(retries < 0)
		{
			requestFailed = true;
			running = false;
			// One score is cached: the best one not posted yet.
			if(player.clipHeight != 1 || requestArg > player.cachedScore)
				player.cachedScore = requestArg;
			player.clipHeight = 1;
			player.save();
			return;
		}
		running = true;
		
		// The first non-negative call after an error only clears clipHeight and skips the layout.
		if(player.clipHeight == 1)
		{
			player.clipHeight = 0;
			player.save();
			return;
		}
		bonus  = renderer.wrapText(captionText, 0, captionText.length(), screenWidth - 5, (screenHeight >> 1) + 15, 1, 0);
		scrollPos = 0;
		countdown = 6;
	}
	
	private boolean startLoad(final String nameText, final String name)
	{
		if(cancelled)
		{
			return false;
		}
		// Loading starts only when no name has been set yet. With a name already set, this returns
		// true without starting a thread.
		if(!hasName)
		{
			// Frames 2 and 3 also need a page body. A null name aborts before anything is changed.
			if((currentState == 2) || (currentState == 3))
			{
				if(name == null)
				{
					return false;
				}
				pageBody = new String(name);
			}
			if(nameText == null)
			{
				return false;
			}
			playerName = new String(nameText);
			try
			{
				// The request type is set before the engine thread starts: 0 registers.
				requestType = 0;
				(new Thread(engine)).start();
			}
			catch(final Exception e)
			{
				e.printStackTrace();
				return false;
			} 
		}
		return true;
	}
	
	private void saveLanguage()
	{
		RecordStore recordstore = null;
		try
		{
			recordstore = RecordStore.openRecordStore("currentLanguage2", true);
			final byte newRecord[] = new byte[1];
			// The index is narrowed to one byte, so only values from -128 to 127 survive the round
			// trip.
			newRecord[0] = (byte)index;
			// Any count other than exactly one record causes the store to be recreated, so that
			// the language byte ends up alone as record 1.
			if(recordstore.getNumRecords() != 1)
			{
				recordstore.closeRecordStore();
				RecordStore.deleteRecordStore("currentLanguage2");
				recordstore = RecordStore.openRecordStore("currentLanguage2", true);
				recordstore.addRecord(newRecord, 0, 1);
			} else
			{
				byte record[] = recordstore.getRecord(1);
				record[0] = (byte)index;
				recordstore.setRecord(1, record, 0, 1);
			}
			recordstore.closeRecordStore();
			return;
		}
		catch(final RecordStoreFullException e)
		{
			closeStore(recordstore);
			debugEnabled2 = true;
			return;
		}
		catch(final Exception e)
		{
			closeStore(recordstore);
			clearLanguageStore();
			return;
		}
	}

	private void saveConfig()
	{
		int values[] = new int[24];
		values[0] = 38;
		int comboFlag;
		if(!comboStarted)
		{
			comboFlag = 0;
		} else
		{
			comboFlag = 1;
		}
		values[1] = comboFlag;
		values[2] = volumeLevel;
		values[3] = langIndex;
		assertTrue(true, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\system_java.hpp", 195);
		// Only the first four of the 24 values are stored, as 16 big-endian bytes. For example, an
		// volumeLevel of 300 is stored as 00 00 01 2C at offsets 8 to 11.
		byte configBytes[] = new byte[16];
		// Pack the first four values as big-endian ints
		for(int j = 0; j < 4; j++)
		{
			int value = values[j];
			int offset = j << 2;
			configBytes[offset] = (byte)(value >> 24);
			configBytes[offset + 1] = (byte)(value >> 16);
			configBytes[offset + 2] = (byte)(value >> 8);
			configBytes[offset + 3] = (byte)value;
		}
		RecordStore recordstore = null;
		try
		{
			recordstore = RecordStore.openRecordStore("config", true);
			if(recordstore.getNumRecords() == 0)
			{
				recordstore.addRecord(configBytes, 0, configBytes.length);
			} else
			{
				// RecordStore IDs start at 1, so an existing store is expected to keep its single
				// record under ID 1.
				recordstore.setRecord(1, configBytes, 0, configBytes.length);
			}
			recordstore.closeRecordStore();
			return;
		}
		catch(Exception exception)
		{
			closeStore(recordstore);
			return;
		}
	}

	private void restoreState()
	{
		try
		{
			openPauseMenu();
			// The state switches only when volumeLevel is positive.
			if(volumeLevel > 0 )
			{
				createSoundPlayer(420);
				playMusicLoop(420);
			}
			return;
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
			assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_play_share.hpp", 90, exception.toString());
		}
		catch(Error error)
		{
			assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_play_share.hpp", 90, error.toString());
		}
	}

	public static Image loadImage(final String name)
	{
		try
		{
			// The name must contain ".png" after at least one character. The leading slash added
			// below makes the path absolute from the jar root.
			if(name.indexOf(".png") <= 0 )
			{
				assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 1861, "LoadTexImage: Invalid image name: " +name );
				return null;
			}
			
			return Image.createImage("/"+name);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
			assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 1877, exception.toString());
		}
		catch(Error error)
		{
			assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 1877, error.toString());
		}
		return null;
	}
	
	// Loads meshes from the specified binary file in the resources folder
	
	public final Mesh[] loadMeshes(final String name)
	{
		final String path = "/" + name;
		
		Object3D[] loaded;
		try 
		{
			loaded = Loader.load(path);
		}
		catch(final Exception ex)
		{
			ex.printStackTrace();
			assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 1782, ex.toString());
			loadFailed = true;
			loaded = null;
		}
		catch(final Error err)
		{
			assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 1782, err.toString());
			loadFailed = true;
			loaded = null;
		}
		if(loaded == null)
		{
			return null;
		}
		
		// Count the number of meshes
		
		int count = 0;
		
		for (int i = 0; i < loaded.length; i++)
		{
			if (loaded[i] instanceof Mesh)
			{
				count++;
			}
		}
				
		final Mesh[] models = new Mesh[count];
				
		int m = 0;
		for (int i = 0; i < loaded.length; i++)
		{
			if (loaded[i] instanceof Mesh)
			{
				models[m++] = (Mesh) loaded[i];
			}
		}
		return models;
	}
	
	private void runSceneUpdate(boolean flag)
	{
		cameraMode = 0;
		cameraFlag = 0;
		// When flag is true, only the camera fields are reset.
		if(!flag)
		{
			try
			{
				cameraMode = 0;
				cameraFlag = 0;
				// startGame runs only when bit 0x2000 of flags is set.
				if(1 != 0 && (flags & 0x2000) != 0)
				{
					try
					{
						startGame();
						return;
					}
					catch(Exception e)
					{
						e.printStackTrace();
						assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 292, e.toString());
					}
					catch(Error error)
					{
						assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 292, error.toString());
					}
				}
				return;
			}
			catch(Exception exception)
			{
				exception.printStackTrace();
				assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 346, exception.toString());
			}
			catch(Error error)
			{
				assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 346, error.toString());
			}
		}
	}
	
	private void handleKey(int pressedFlags)
	{
		// Keys are ignored until elapsedMs reaches 400.
		if(elapsedMs >= 400)
		{
			if((pressedFlags & 0x80) != 128 && (pressedFlags & 0x200) != 512)
			{
				if((pressedFlags & 0x40) == 64 || (pressedFlags & 0x100) == 256 || (pressedFlags & 0x200000) == 2097152)
				{
					// These keys jump straight to the last intro step.
					inputIndex = (short)(inputLimit - 1);
					updateIntro(0);
					return;
				}
			} 
			else
			{
				try
				{
					repaintNow();
					startGame();
					return;
				}
				catch(Exception exception0) 
				{
					exception0.printStackTrace();
					assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_cutscene_share_java.hpp", 801, exception0.toString());
					return;
				} 
				catch(Error error1) 
				{
					assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_cutscene_share_java.hpp", 801, error1.toString());
				}
			}
		}
	}
	
	private void setLanguage2(int language)
	{
		final String file;
		index = language;
		langIndex = language;
		try
		{
			switch(index)
			{
			case 1: // Français
				file = "text_fre.txt";
				break;
			case 2: // Italiano
				file = "text_itl.txt";
				break;
			case 3: // Deutsch
				file = "text_ger.txt";
				break;
			case 4: // Español
				file = "text_spn.txt";
				break;
			case 0: // English
			default:
				file = "text_eng.txt";
				break;
			}
			// The text file must supply exactly 277 strings.
			if(loadStrings(strings, file, 277) != 277 )
			{
				assertZero(0, "d:\\ptotest\\ff_fugitive_low\\src\\gametext.hpp", 96);
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
			assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\gametext.hpp", 99, exception.toString());
		}
		catch(Error error)
		{
			assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\gametext.hpp", 99, error.toString());
		}
		String message;
		switch(language)
		{
		case 0: // English
			{
				Bundlet bundlet = CarAppearance.bundlet;
				if(0 == 0)
				{
					message = "Memory is full. Please ensure all applications and data connections are closed and try again. If this problem persists try turning the phone off and on again. If this problem still persists please contact help@support.example";
					break;
				}
				message = "Memory is full. Please ensure all applications and data connections  are closed and try     again. If this problem  persists try  turning the   phone off and on again. If this problem still  persists please contact help@support.example.";
				break;
			}
		case 1: // French
			{
				Bundlet bundlet = CarAppearance.bundlet;
				if(0 != 0)
				{
					message = "M\u00e9moire pleine. V\u00e9rifie que toutes les        applications et les    connections de donn\u00e9es sont d\u00e9sactiv\u00e9es et    r\u00e9essaie.Si le probl\u00e8me persiste, essaie      d'\u00e9teindre et de       rallumer ton t\u00e9l\u00e9phone. Si ce probl\u00e8me        continue, contacte     help@support.example";
					break;
				}
				message = "M\u00e9moire pleine. V\u00e9rifie que toutes les applications et les connections de donn\u00e9es sont d\u00e9sactiv\u00e9es et r\u00e9essaie. Si le probl\u00e8me persiste, essaie d'\u00e9teindre et de rallumer ton t\u00e9l\u00e9phone. Si ce probl\u00e8me continue, contacte help@support.example";
				break;
			}
		case 2: // Italian
			{
				Bundlet bundlet = CarAppearance.bundlet;
				if(0 != 0)
				{
					message = "Memoria piena.         Chiudere tutte le      applicazioni e         connessioni e          ritentare. Se il       problema persiste,     spegnere e riaccendere il telefono. Se neanche ci\u00f2 dovesse risolvere, contattare             help@support.example";
					break;
				}
				message = "Memoria piena. Chiudere tutte le applicazioni e connessioni e ritentare. Se il problema persiste, spegnere e riaccendere il telefono. Se neanche ci\u00f2 dovesse risolvere, contattare help@support.example";
				break;
			}
		case 3: // German
			{
				Bundlet bundlet = CarAppearance.bundlet;
				if(0 != 0)
				{
					message = "Speicher ist voll.     Stelle sicher, dass    alle Anwendungen und   Datenverbindungen      beendet wurden, und    versuche es erneut.    Gibt es weiterhin      Probleme, schalte das  Handy aus und wieder   ein, oder schreibe an  help@support.example";
					break;
				}
				message = "Speicher ist voll. Stelle sicher, dass alle Anwendungen und Datenverbindungen beendet wurden, und versuche es erneut. Gibt es weiterhin Probleme, schalte das Handy aus und wieder ein, oder schreibe an help@support.example";
				break;
			}
		case 4: // Spanish
			{
				Bundlet bundlet = CarAppearance.bundlet;
				if(0 != 0)
				{
					message = "Memoria llena.         Aseg\u00farate de que todas las aplicaciones y     conexiones est\u00e1n       cerradas e int\u00e9ntalo de nuevo. Si el problema persiste apaga el      tel\u00e9fono y vu\u00e9lvelo a  encender. Si el        problema todav\u00eda       persiste, contacta     help@support.example";
					break;
				}
				message = "Memoria llena. Aseg\u00farate de que todas las aplicaciones y conexiones est\u00e1n cerradas e int\u00e9ntalo de nuevo. Si el problema persiste apaga el tel\u00e9fono y vu\u00e9lvelo a encender. Si el problema todav\u00eda persiste, contacta help@support.example";
				break;
			}
		// An unknown language has already loaded English text, but it leaves memoryFullText
		// unchanged.
		default:
			return;
		}
		memoryFullText = message;
	}
	
	// Multi-tap text entry: handles one key press for the active buffer
	private void handleKeyInput(int keyBit)
	{
		boolean cursorAdvanced = false;
	
		if(!isSecond )
		{
			// A new character position starts when a different key is pressed or the same key is
			// pressed again after the window has passed. The window is 60 elapsedMs units for the
			// first buffer and 1000 for the second.
			if(lastTapTime < elapsedMs - 60 || lastTapKey != keyBit)
			{
				// The cursor stops at index 9, so each buffer must hold at least 10 chars. Keys
				// 64, 4, 512 and 1024 never advance it.
				if(inputLength < 9 && keyBit != 64 && keyBit != 0x400 && keyBit != 4 && keyBit != 0x200)
				{
					inputLength++;
					cursorAdvanced = true;
				}
				currentChar = ' ';
				tapCount = 0;
			}
		}
		else if(lastTapTime < elapsedMs - 1000 || lastTapKey != keyBit )
		{
			if(charIndex2 < 9 && keyBit != 64 && keyBit != 0x400 && keyBit != 4 && keyBit != 0x200)
			{
				charIndex2++;
				cursorAdvanced = true;
			}
			currentChar = ' ';
			tapCount = 0;
		}
		lastTapKey = keyBit;
	
		switch(keyBit)
		{
			// This key sets inputState but still falls through to write the current char and
			// record the press time.
			case 64:
				inputState = 7;
				break;
	
			case 4:
			case 512:
			case 1024:
				if(!isSecond)
				{
					if(inputLength <= -1)
						return;
					// Delete blanks the current slot and then steps back. At -1 nothing is
					// written.
					charBuf2[inputLength--] = ' ';
				} else
				{
					if(charIndex2 <= -1)
						return;
					charBuf[charIndex2--] = ' ';
				}
				return;
	
			// Each successive power-of-two key bit, from 65536 to 33554432, selects advanceChar 0
			// to 9.
			case 65536: 
				advanceChar(0);
				break;
	
			case 131072: 
				advanceChar(1);
				break;
	
			case 262144: 
				advanceChar(2);
				break;
	
			case 524288: 
				advanceChar(3);
				break;
	
			case 1048576: 
				advanceChar(4);
				break;
	
			case 2097152: 
				advanceChar(5);
				break;
	
			case 4194304: 
				advanceChar(6);
				break;
	
			case 8388608: 
				advanceChar(7);
				break;
	
			case 16777216: 
				advanceChar(8);
				break;
	
			case 33554432: 
				advanceChar(9);
				break;
			
			default:
				// An unrecognised key undoes the cursor advance made above, so the cursor only
				// moves when a character is actually entered.
				if(cursorAdvanced)
				{
					if(!isSecond)
					{
						inputLength--;
					} else
					{
						charIndex2--;
					}
				}
				return;
		}
		if(isSecond)
		{
			charBuf[charIndex2] = currentChar;
		} else
		{
			// The first buffer stores digits as characters: a currentChar of 3 becomes '3' (48 +
			// 3).
			charBuf2[inputLength] = (char)(currentChar + 48);
		}
		lastTapTime = elapsedMs;
	}
	
	private void loadScenery(int meshDataId)
	{
		if(meshDataId != -1)
		{
			int dataSlot = readShortAt(meshDataId);
			sceneryCount = readShort(dataSlot);
			sceneryMeshIds = new short[sceneryCount];
			// Each collision entry owns four consecutive ints, so entry 2 occupies indexes 8 to
			// 11.
			sceneryPlacements = new int[sceneryCount * 4];
			for(int i1 = 0; i1 < sceneryCount; i1++)
			{
				sceneryMeshIds[i1] = readShort(dataSlot);
				// Each field is four bytes read low byte first into a little-endian int, because
				// Java evaluates the left operand of | before the right. For example, the bytes
				// 0x2C, 0x01, 0x00, 0x00 give 300.
				int i2 = readChar(dataSlot) | (readChar(dataSlot) << 8 | (readChar(dataSlot) << 16 | readChar(dataSlot) << 24));
				int placementBase = i1 * 4;
				sceneryPlacements[placementBase + 0] = i2;
				int i4 = placementBase;
				int i5 = readChar(dataSlot) | (readChar(dataSlot) << 8 | (readChar(dataSlot) << 16 | readChar(dataSlot) << 24));
				sceneryPlacements[i4 += 1] = i5;
				int i6 = readChar(dataSlot) | (readChar(dataSlot) << 8 | (readChar(dataSlot) << 16 | readChar(dataSlot) << 24));
				sceneryPlacements[i4 += 1] = i6;
				int i7 = readChar(dataSlot) | (readChar(dataSlot) << 8 | (readChar(dataSlot) << 16 | readChar(dataSlot) << 24));
				sceneryPlacements[i4 += 1] = i7;
			}
			mapTiles = null;
			mapWidth = readShort(dataSlot);
			boolean widthValid;
			if(mapWidth >= 0)
			{
				widthValid = true;
			} else
			{
				widthValid = false;
			}
			assertTrue(widthValid, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 1364);
			// A mapWidth of zero leaves mapTiles null, so readers must handle a missing tile
			// table.
			if(mapWidth > 0)
			{
				int i1 = 0;
				mapTiles = new int[mapWidth * 2];
				for(; i1 < mapWidth; i1++)
				{
					// Each tile uses two ints. The first is masked to the unsigned range 0 to
					// 65535; the second is kept as readShort returned it.
					mapTiles[i1 * 2 + 0] = readShort(dataSlot) & 0xffff;
					mapTiles[i1 * 2 + 1] = readShort(dataSlot);
				}
	
			}
			// The data block is released only after every field has been read from it.
			releaseDataAt(meshDataId);
		}
	}

	private void buildPath(int dataOffset) {
		int frameBase = readShortAt(dataOffset);
		this.frameX = readShort(frameBase);
		// Each point takes five shorts; the first two are the x and y used for the edge lengths.
		this.shortBufA = new short[this.frameX * 5];
		fillVertices(this.shortBufA, this.frameX, frameBase);
		int total = 0;
		short[] points = this.shortBufA;
		int c = this.frameX;
		for (int i = 0; i < c; i++) {
			if (i + 1 < c) {
				int next = (i + 1) * 5;
				int dx = points[i * 5 + 0] - points[next + 0];
				int dy = points[i * 5 + 1] - points[next + 1];
				if (dx < 0) {
					dx = -dx;
				}
				if (dy < 0) {
					dy = -dy;
				}
				int shortSide;
				if (dx < dy) {
					shortSide = dx;
					dx = dy;
				} else {
					shortSide = dy;
				}
				// approximate segment length without a square root, scaled by 1024
				int length = dx * 1007 + shortSide * 441;
				// When the short side is under a sixteenth of the long side there is no
				// correction; otherwise 40/1024 of the long side is taken off. Example: dx 3, dy 4
				// gives 4*1007 + 3*441 = 5351, minus 160 = 5191, which rounds to 5.
				if (dx < shortSide << 4) {
					length -= dx * 40;
				}
				// The 512 makes each segment round to the nearest unit; shift binds looser than
				// plus, so this is (length + 512) >> 10.
				total += length + 512 >> 10;
			}
		}
		// The divisor is the point count c; a frameX of zero throws ArithmeticException here.
		averageEdge = total / c;
		// Lengths are measured on the coordinates as read, before transformVertices rewrites the
		// buffer.
		transformVertices(this.shortBufA, this.frameX);
		frameY = readShort(frameBase);
		indexStrip = new short[frameY * 5];
		fillVertices(indexStrip, frameY, frameBase);
		transformVertices(indexStrip, frameY);
		releaseDataAt(dataOffset);
	}

	private boolean interpolateForward(int[] out, int pos, short[][] points, int count) {
		if (count <= 0) {
			return false;
		}
		// Position is 16.16 fixed point with the key in the high half; a negative one is mirrored.
		if (pos < 0) {
			pos = -pos;
		}
		int lowerIndex = findIndex(points, count, pos >> 16);
		// At the last point both indices match, so the equal-key branch returns that point
		// unchanged.
		int upperIndex = lowerIndex == count - 1 ? lowerIndex : lowerIndex + 1;
		int controlIndex = -1;
		int nextIndex = -1;
		// a negative key marks a control point of a curved segment
		if (points[upperIndex][0] < 0) {
			// One control point becomes both nextIndex and controlIndex; two in a row make the
			// first nextIndex and the second controlIndex. A keyed point must follow inside the
			// array, or the index runs past its end.
			int afterIndex = upperIndex + 1;
			if (points[afterIndex][0] >= 0) {
				controlIndex = upperIndex;
			} else {
				controlIndex = afterIndex;
				afterIndex++;
			}
			assertTrue(points[afterIndex][0] >= 0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_cutscene_share_java.hpp", 368);
			nextIndex = upperIndex;
			upperIndex = afterIndex;
		}
		short start = points[lowerIndex][0];
		short end = points[upperIndex][0];
		int value;
		// Equal keys snap to the upper point and avoid a division by zero.
		if (start != end) {
			int ratio;
			if (nextIndex != -1) {
				for (int i = 0; i < 3; i++) {
					deltaA[i] = points[nextIndex][1 + i] - points[lowerIndex][1 + i];
					deltaB[i] = points[upperIndex][1 + i] - points[controlIndex][1 + i];
					deltaC[i] = points[controlIndex][1 + i] - points[nextIndex][1 + i];
				}
				// Fraction of the segment in Q15, where 32768 is the whole segment. Example: keys
				// 2 and 4 with pos 3 << 16 give (98304 - 65536) / 2 = 16384, half way.
				int t = ((pos >> 1) - (start << 15)) / (end - start);
				int w1 = lookupSinInterp(t >> 1) << 1;
				int w2 = 32768 - (lookupCosInterp(t >> 1) << 1);
				int w3 = 32768 - (lookupCosInterp(t) << 1) >> 1;
				out[0] = points[lowerIndex][1] + (w1 * deltaA[0] >> 15) + (w2 * deltaB[0] >> 15) + (w3 * deltaC[0] >> 15);
				out[1] = points[lowerIndex][2] + (w1 * deltaA[1] >> 15) + (w2 * deltaB[1] >> 15) + (w3 * deltaC[1] >> 15);
				value = points[lowerIndex][3] + (w1 * deltaA[2] >> 15) + (w2 * deltaB[2] >> 15) + (w3 * deltaC[2] >> 15);
			} else {
				pos = (pos >> 1) - (start << 15);
				ratio = pos / (end - start);
				out[0] = points[lowerIndex][1] + (ratio * (points[upperIndex][1] - points[lowerIndex][1]) >> 15);
				out[1] = points[lowerIndex][2] + (ratio * (points[upperIndex][2] - points[lowerIndex][2]) >> 15);
				value = points[lowerIndex][3] + (ratio * (points[upperIndex][3] - points[lowerIndex][3]) >> 15);
			}
		} else {
			out[0] = points[upperIndex][1];
			out[1] = points[upperIndex][2];
			value = points[upperIndex][3];
		}
		out[2] = value;
		return true;
	}

	private boolean interpolateBackward(int[] out, int pos, short[][] points, int count) {
		if (count <= 0) {
			return false;
		}
		if (pos < 0) {
			pos = -pos;
		}
		int lowerIndex = findIndex(points, count, pos >> 16);
		int upperIndex = lowerIndex == count - 1 ? lowerIndex : lowerIndex + 1;
		int midPos = -1;
		int targetIndex;
		// a negative key marks a control point; its negation is the key where the curve bends
		if (points[upperIndex][0] < 0) {
			midPos = -points[upperIndex][0];
			targetIndex = upperIndex + 1;
			assertTrue(points[targetIndex][0] >= 0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_cutscene_share_java.hpp", 433);
		} else {
			targetIndex = upperIndex;
			// -1 flags a plain linear segment for the branch below.
			upperIndex = -1;
		}
		short start = points[lowerIndex][0];
		short end = points[targetIndex][0];
		int value;
		if (start != end) {
			if (upperIndex != -1) {
				int t;
				if (pos >> 16 >= midPos) {
					// Past the bend t runs from 8192 to 16384, before it from 0 to 8192; the
					// divisor is (end - midPos) << 3. Example: start 0, bend 2, end 4, pos 3 << 16
					// gives 8192 + 65536 / 16 = 12288.
					t = 8192 + (pos - (midPos << 16)) / (end - midPos << 3);
				} else {
					t = (pos - (start << 16)) / (midPos - start << 3);
				}
				int w1 = 32768 - (lookupCosInterp(t) << 1) << 1;
				int w2 = lookupSinInterp(t) << 1 << 1;
				out[0] = interpolate3(points[lowerIndex][1], points[upperIndex][1], points[targetIndex][1], w1, w2);
				out[1] = interpolate3(points[lowerIndex][2], points[upperIndex][2], points[targetIndex][2], w1, w2);
				value = interpolate3(points[lowerIndex][3], points[upperIndex][3], points[targetIndex][3], w1, w2);
			} else {
				// Fraction of the segment scaled so 65536 is the whole segment.
				pos = (pos - (start << 16)) / (end - start);
				out[0] = interpolate(points[lowerIndex][1], points[targetIndex][1], pos);
				out[1] = interpolate(points[lowerIndex][2], points[targetIndex][2], pos);
				value = interpolate(points[lowerIndex][3], points[targetIndex][3], pos);
			}
		} else {
			out[0] = points[targetIndex][1];
			out[1] = points[targetIndex][2];
			value = points[targetIndex][3];
		}
		out[2] = value;
		return true;
	}

	public final void drawClippedImage(int imageId, int screenX, int screenY, int clipLeft, int clipTop, int clipW, int clipH, boolean maskImage) {
		// The requested rectangle is cut to the stored clip area; an empty result draws nothing.
		if (clipLeft < clipX) {
			clipW -= clipX - clipLeft;
			clipLeft = clipX;
		}
		if (clipLeft + clipW > clipX + clipWidth) {
			clipW = clipX + clipWidth - clipLeft;
		}
		if (clipTop < clipY) {
			clipH -= clipY - clipTop;
			clipTop = clipY;
		}
		if (clipTop + clipH > clipY + clipHeight) {
			clipH = clipY + clipHeight - clipTop;
		}
		if (clipW <= 0 || clipH <= 0) {
			return;
		}
		// The clip stays set on the shared Graphics even when the checks below return without
		// drawing.
		screenGraphics.setClip(clipLeft, clipTop, clipW, clipH);
		if (images[imageId] == null) {
			return;
		}
		if (maskImage && altImageCache[imageId] == null) {
			return;
		}
		if (maskImage) {
			assertTrue(altImageCache[imageId] != null, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\asset_java.hpp", 1612);
			// Anchor 20 is TOP | LEFT.
			screenGraphics.drawImage(altImageCache[imageId], screenX, screenY, 20);
		} else {
			screenGraphics.drawImage(images[imageId], screenX, screenY, 20);
		}
	}

	/**
	 * Net effect: inputLocked ends true, ready ends false, and the deadline moves 2000 past
	 * elapsedAccum.
	 */
	private void armTimer(int newSlot) {
		inputLocked = false;
		ready = false;
		ready = true;
		if (ready) {
			inputLocked = true;
			ready = false;
			this.menuSelect = newSlot;
			deadline = elapsedAccum + 2000;
		}
	}

	private void tickIdle(int delta) {
		if (activeScene != null && plateOverlayPending && (activeScene.items[activeScene.selected].flags & 0x1f00000) != 0) {
			plateOverlayTimer += delta;
			// Fires once plateOverlayTimer passes 1000 while ready; armTimer clears ready, so after it
			// this waits for ready to be set again.
			if (plateOverlayTimer > 1000 && ready) {
				repaintNow();
				controller.drawPlateOverlay();
				plateOverlayPending = false;
				plateOverlayTimer = 0;
			}
		}
	}

	private void handleAction() {
		CarAppearance current = activeScene.items[activeScene.selected];
		int state = current.flags;
		// Bit 0x10 takes the timer path; otherwise any of bits 0x1f00000 picks an entry and starts
		// the countdown in tickIdle.
		if ((state & 0x10) == 0) {
			if ((state & 0x1f00000) != 0) {
				int partIndex = flagToIndex(state);
				controller.setEntry(partIndex, current.value);
				plateOverlayPending = true;
				plateOverlayTimer = 0;
			}
		} else {
			armTimer(current.value);
		}
		// Every path pushes the deadline 2000 past elapsedAccum.
		deadline = elapsedAccum + 2000;
	}

	private void goNextScene() {
		if (activeScene.link != null) {
			delayCounter = 0;
			if (menuOverlay == 2) {
				menuOverlay = 0;
			}
			if (activeScene == bombLabel || activeScene == ammoRootState) {
				armTimer(player.selectedCar);
				menuOverlay = 0;
			}
			setCurrentScreen(activeScene.link);
			deadline = elapsedAccum + 2000;
		} else {
			cursor2.selected = cursor2.itemCount - 1;
			activeScene.items[activeScene.selected].flags = 1;
			showText(31);
		}
	}

	private void decrementSelection() {
		if ((activeScene.items[activeScene.selected].flags & 0x2000) != 0) {
			// volumeLevel stays within 0 to 5; at 0 openPauseMenu runs on each press, and saveConfig
			// runs even when nothing changed.
			if (volumeLevel > 0) {
				volumeLevel--;
				setSoundLevel(volumeLevel);
				applySoundVolume(false);
			}
			if (volumeLevel == 0) {
				openPauseMenu();
			}
			saveConfig();
		}
		// selectedIndex wraps within 0 to 3, and only while type is 3 or 4.
		if (activeScene.type == 4 || activeScene.type == 3) {
			selectedIndex--;
			if (selectedIndex < 0) {
				selectedIndex = 3;
			}
		}
	}

	private void incrementSelection() {
		if ((activeScene.items[activeScene.selected].flags & 0x2000) != 0) {
			int previous = this.volumeLevel;
			if (this.volumeLevel < 5) {
				this.volumeLevel++;
				comboStarted = true;
				setSoundLevel(this.volumeLevel);
				applySoundVolume(false);
			}
			// restoreState runs only on the step up from zero.
			if (previous == 0 && this.volumeLevel > 0) {
				restoreState();
			}
			saveConfig();
		}
		if (activeScene.type == 4 || activeScene.type == 3) {
			selectedIndex++;
			if (selectedIndex >= 4) {
				selectedIndex = 0;
			}
		}
	}

	private void releaseMeshes() {
		if (meshes != null) {
			for (int i = 0; i < meshes.length; i++) {
				meshes[i] = null;
			}
			meshes = null;
		}
		// vertexBuffers and stripArrays are cleared by the same index, so they must be at least as
		// long as appearances.
		if (appearances != null) {
			for (int i = 0; i < appearances.length; i++) {
				appearances[i] = null;
				vertexBuffers[i] = null;
				stripArrays[i] = null;
			}
			appearances = null;
			vertexBuffers = null;
			stripArrays = null;
		}
		// modelTransform and matrix survive; initGraphics zeroes matrix and reuses it.
		polygonMode = null;
		polygonMode2 = null;
		blendC = null;
		alphaBlend = null;
		compositing = null;
		blendMode = null;
		alphaMode = null;
		additiveBlend = null;
		blendB = null;
		viewProjTransform = null;
		projTransform = null;
		matrixBuffer = null;
		background = null;
		camera = null;
	}

	private void initGraphics() {
		// screenHeight must exceed 52; at 52 the float division gives infinity rather than an
		// exception.
		fovX = (float) screenWidth / (screenHeight - 36 - 16);
		aspect = (float) screenWidth / screenHeight;
		graphics3D = Graphics3D.getInstance();
		background = new Background();
		background.setColor(5732756);
		// With colour clearing off only depth is cleared, so the colour set above is not painted.
		background.setColorClearEnable(false);
		background.setDepthClearEnable(true);
		camera = new Camera();
		camera.setPerspective(80.0F, aspect, 0.5F, 500.0F);
		polygonMode = new PolygonMode();
		polygonMode2 = new PolygonMode();
		blendC = new CompositingMode();
		alphaBlend = new CompositingMode();
		compositing = new CompositingMode();
		blendMode = new CompositingMode();
		alphaMode = new CompositingMode();
		additiveBlend = new CompositingMode();
		blendB = new CompositingMode();
		polygonMode2.setPerspectiveCorrectionEnable(false);
		// 160 is CULL_BACK and 164 is SHADE_FLAT; this mode differs from polygonMode only in
		// skipping perspective correction.
		polygonMode2.setCulling(160);
		polygonMode2.setShading(164);
		polygonMode.setPerspectiveCorrectionEnable(true);
		polygonMode.setCulling(160);
		polygonMode.setShading(164);
		compositing.setDepthTestEnable(false);
		compositing.setDepthWriteEnable(false);
		additiveBlend.setDepthTestEnable(true);
		additiveBlend.setDepthWriteEnable(false);
		// 65 is ALPHA_ADD and 64 is ALPHA; modes with no setBlending call keep the default
		// REPLACE.
		additiveBlend.setBlending(65);
		blendB.setDepthTestEnable(false);
		blendB.setDepthWriteEnable(false);
		blendB.setBlending(65);
		blendMode.setDepthTestEnable(true);
		blendMode.setDepthWriteEnable(false);
		blendMode.setBlending(64);
		alphaMode.setDepthTestEnable(false);
		alphaMode.setDepthWriteEnable(true);
		alphaMode.setBlending(64);
		blendC.setDepthTestEnable(true);
		blendC.setDepthWriteEnable(true);
		alphaBlend.setDepthTestEnable(false);
		alphaBlend.setDepthWriteEnable(true);
		new Transform();
		new Transform();
		modelTransform = new Transform();
		new Transform();
		if (matrix != null) {
			// A kept matrix is cleared in place; a new one holds a 4x4 as 16 floats.
			for (int i = matrix.length - 1; i >= 0; i--) {
				matrix[i] = 0.0F;
			}
		} else {
			matrix = new float[16];
		}
		viewProjTransform = new Transform();
		projTransform = new Transform();
		matrixBuffer = new float[16];
	}

    // ── Constructor ───────────────────────────────────────────────────────────
    public GameWorld(FF43D engine) {
        super();
        this.images           = new Image[29];
        this.rawData          = new byte[11][];
        this.altImageCache    = new Image[29];
        this.carOrder         = new int[5];
        this.aspect           = 1.0f;
        this.fovX             = 1.0f;
        this.backBuffer       = Image.createImage(128, 128);
        this.screenGraphics         = null;
        this.compositing2     = new CompositingMode();
        this.appearance       = new Appearance();
        this.spriteTransform  = new Transform();
        this.meshA            = null;
        this.enemyMesh        = null;
        this.bossMesh         = null;
        this.fontImages       = new Image[5];
        this.textBuffer       = "";
        this.index            = 0;
        this.strings          = new String[277];
        this.cameraTransform  = new Transform();
        this.scoreRanks         = new int[10];
        this.scores           = new long[10];
        this.names            = new String[10];
        this.inputText        = new String();
        this.buttonLabel      = new String();
        this.hintText         = new String();
        this.playerName       = new String();
        this.pageBody         = new String();
        this.errorText        = new String();
        this.footer           = new String();
        this.message          = new String();
        this.caption          = new String();
        this.choices          = new String[10];
        this.charBuf          = new char[11];
        this.charBuf2         = new char[10];
        this.assets           = null;
        this.random           = new Random(System.currentTimeMillis());

        // Load all data row arrays
        this.tileIndex   = readIntArray(0, TABLES);
        this.stageNameIds = readIntArray(0, TABLES);
        this.cellsB      = readIntArray(84, TABLES);
        this.iconIds2     = readIntArray(78, TABLES);
        this.cameraX3    = readIntArray(60, TABLES);
        this.cameraY2    = readIntArray(66, TABLES);
        this.cellsF      = readIntArray(49, TABLES);
        this.goImageIds  = readIntArray(72, TABLES);
        this.sharedImageIds      = readIntArray(45, TABLES);
        this.animRows    = new int[][]{ {60000, 65000, 70000, 75000}, {65000, 70000, 75000, 80000}, {70000, 75000, 80000, 85000}, {75000, 80000, 85000, 90000} };
        this.tipTextIds  = new int[][]{ {47, 48, 49, 50}, {48, 49, 50, 47}, {49, 50, 47, 48}, {50, 47, 48, 49} };

        int[] pathRow0 = readIntArray(105, TABLES);
        int[] pathRow1 = readIntArray(110, TABLES);
        int[] pathRow2 = readIntArray(40, TABLES);
        int[] pathRow3 = readIntArray(90, TABLES);
        this.pathRows  = new int[][]{ pathRow0, pathRow1, pathRow2, pathRow3 };

        readIntArray(5, TABLES);
        int[] goldThresh = new int[]{5000, 50000, 70000, 75000};
        int[] band0 = readIntArray(35, TABLES);
        int[] band1 = readIntArray(55, TABLES);
        int[] band2 = readIntArray(95, TABLES);
        int[] band3 = readIntArray(100, TABLES);
        this.cellTable   = new int[][]{ band0, band1, band2, band3 };

        this.colorTable  = readIntArray(10, TABLES);
        int[] band4      = readIntArray(30, TABLES);
        this.indexBuffer = new int[][]{ band4 };
        this.soundIds    = readIntArray(15, TABLES);

        this.loadFailed    = false;
        this.initialized2  = false;
        this.cheatSequence    = new int[]{16};
        this.tileMap       = new int[][]{
            {8388608, 33554432, 65536, 65536, -1},
            {8388608, 33554432, 65536, 131072, -1},
            {-2, -1},
            {8388608, 33554432, 65536, 524288, -1},
            {8388608, 33554432, 65536, 1048576, -1},
            {8388608, 33554432, 65536, 2097152, -1},
            {8388608, 33554432, 65536, 4194304, -1},
            {8388608, 33554432, 65536, 8388608, -1},
            {8388608, 33554432, 65536, 16777216, -1},
            {8388608, 33554432, 65536, 33554432, -1},
            {8388608, 33554432, 131072, 65536, -1},
            {8388608, 33554432, 131072, 131072, -1},
            {8388608, 33554432, 131072, 262144, -1},
            {8388608, 33554432, 131072, 524288, -1},
            {8388608, 33554432, 131072, 1048576, -1},
            {8388608, 33554432, 131072, 2097152, -1},
            {8388608, 33554432, 131072, 4194304, -1},
            {8388608, 33554432, 131072, 8388608, -1},
            {8388608, 33554432, 131072, 16777216, -1}
        };
        this.dirty3        = false;
        this.needsRepaint  = false;

        this.getWidth();
        this.getHeight();
        GameWorld.engine = engine;

        assertTrue(this.isDoubleBuffered(), "", 215);

        this.active = false;
        Bundlet bundlet = CarAppearance.bundlet;
        String text;
        if (0 != 0) {
            text = "";
        } else {
            text = "";
        }
        statusText = text;
    }

    /**
     * Menus are built bottom-up, and every submenu must exist before an entry points at it;
     * otherwise that entry holds null. Entries that open a submenu all have bit 4 set in their
     * second argument.
     */
    private void initStates() {
        playItems = new CarAppearance[4];
        playItems[0] = new CarAppearance(270, 264, 0, null);
        playItems[1] = new CarAppearance(270, 264, 1, null);
        playItems[2] = new CarAppearance(270, 264, 2, null);
        playItems[3] = new CarAppearance(270, 264, 3, null);
        playMenu = new CarAppearance(79, playItems, 4, 3);
        carItems = new CarAppearance[4];
        carItems[0] = new CarAppearance(70, 16, 0, null);
        carItems[1] = new CarAppearance(71, 16, 1, null);
        carItems[2] = new CarAppearance(73, 16, 2, null);
        carItems[3] = new CarAppearance(74, 16, 3, null);
        ammoRootState = new CarAppearance(105, carItems, 4, 1);
        flashItems = new CarAppearance[3];
        flashItems[0] = new CarAppearance(226, 8388608, 0, null);
        flashItems[1] = new CarAppearance(227, 8388608, 1, null);
        flashItems[2] = new CarAppearance(228, 8388608, 2, null);
        flashRootState = new CarAppearance(229, flashItems, 3, 2);
        glowItems = new CarAppearance[3];
        glowItems[0] = new CarAppearance(226, 4194304, 0, null);
        glowItems[1] = new CarAppearance(227, 4194304, 1, null);
        glowItems[2] = new CarAppearance(228, 4194304, 2, null);
        glowRootState = new CarAppearance(230, glowItems, 3, 2);
        effectItems = new CarAppearance[3];
        effectItems[0] = new CarAppearance(226, 2097152, 0, null);
        effectItems[1] = new CarAppearance(227, 2097152, 1, null);
        effectItems[2] = new CarAppearance(228, 2097152, 2, null);
        effectRootState = new CarAppearance(231, effectItems, 3, 2);
        colorItems = new CarAppearance[13];
        colorItems[0] = new CarAppearance(255, 1048576, 1546498, null);
        colorItems[1] = new CarAppearance(255, 1048576, 740097, null);
        colorItems[2] = new CarAppearance(255, 1048576, 132761, null);
        colorItems[3] = new CarAppearance(255, 1048576, 2134711, null);
        colorItems[4] = new CarAppearance(255, 1048576, 8324610, null);
        colorItems[5] = new CarAppearance(255, 1048576, 13769216, null);
        colorItems[6] = new CarAppearance(255, 1048576, 13284864, null);
        colorItems[7] = new CarAppearance(255, 1048576, 10184192, null);
        colorItems[8] = new CarAppearance(255, 1048576, 10045442, null);
        colorItems[9] = new CarAppearance(255, 1048576, 7275138, null);
        colorItems[10] = new CarAppearance(255, 1048576, 10027638, null);
        colorItems[11] = new CarAppearance(255, 1048576, 10921638, null);
        colorItems[12] = new CarAppearance(255, 1048576, 328965, null);
        colorRootState = new CarAppearance(232, colorItems, 13, 1);
        paintItems = new CarAppearance[2];
        paintItems[0] = new CarAppearance(232, 4, 0, colorRootState);
        paintItems[1] = new CarAppearance(231, 4, 0, effectRootState);
        paintMenu = new CarAppearance(106, paintItems, 2, 1);
        garageItems = new CarAppearance[2];
        garageItems[0] = new CarAppearance(106, 4, 0, paintMenu);
        garageItems[1] = new CarAppearance(105, 4, 0, ammoRootState);
        garageMenu = new CarAppearance(82, garageItems, 2, 1);
        languageItems = new CarAppearance[5];
        languageItems[0] = new CarAppearance(15, 16384, 0, null);
        languageItems[1] = new CarAppearance(18, 16384, 1, null);
        languageItems[2] = new CarAppearance(19, 16384, 2, null);
        languageItems[3] = new CarAppearance(16, 16384, 3, null);
        languageItems[4] = new CarAppearance(17, 16384, 4, null);
        languageMenu = new CarAppearance(14, languageItems, 5, 0);
        optionsItems = new CarAppearance[3];
        optionsItems[0] = new CarAppearance(203, 8192, 0, null);
        optionsItems[1] = new CarAppearance(260, 32768, 0, null);
        optionsItems[2] = new CarAppearance(14, 4, 0, languageMenu);
        if (!isSprCommunity() && !isIpcCommunity()) {
            optionsMenu = new CarAppearance(7, optionsItems, 3, 0);
        } else {
            // the sub-options entry is left out in these modes
            optionsItems[2] = null;
            // The array keeps length 3, but the count of 2 limits the menu to the first two
            // entries.
            optionsMenu = new CarAppearance(7, optionsItems, 2, 0);
        }
        helpItems = new CarAppearance[4];
        helpItems[0] = new CarAppearance(27, 2048, 0, null);
        helpItems[1] = new CarAppearance(28, 2048, 1, null);
        helpItems[2] = new CarAppearance(29, 2048, 2, null);
        helpItems[3] = new CarAppearance(30, 2048, 3, null);
        helpMenu = new CarAppearance(8, helpItems, 4, 0);
        confirmItems = new CarAppearance[1];
        confirmItems[0] = new CarAppearance(119, 33554432, 0, null);
        confirmMenu = new CarAppearance(183, confirmItems, 1, 22);
        noticeItems = new CarAppearance[1];
        noticeItems[0] = new CarAppearance(119, 0, 0, null);
        new CarAppearance(273, noticeItems, 1, 21);
        unlockItems = new CarAppearance[1];
        unlockItems[0] = new CarAppearance(119, 268435456, 1, null);
        unlockMenu = new CarAppearance(274, unlockItems, 1, 20);
        rewardItems = new CarAppearance[1];
        rewardItems[0] = new CarAppearance(119, 134217728, 1, null);
        rewardMenu = new CarAppearance(274, rewardItems, 1, 25);
        ratingItems = new CarAppearance[10];
        // An currentState outside 1 to 3 leaves dialogBox and onlineMenu null and adds no episode
        // entry to the main menu.
        if (currentState == 1) {
            ratingItems[0] = new CarAppearance(132, 67108868, 5, confirmMenu);
            ratingItems[1] = new CarAppearance(131, 67108868, 4, confirmMenu);
            ratingItems[2] = new CarAppearance(130, 67108868, 3, confirmMenu);
            ratingItems[3] = new CarAppearance(129, 67108868, 2, confirmMenu);
            ratingItems[4] = new CarAppearance(128, 67108868, 1, confirmMenu);
            // Only five of the ten slots are filled here; the count of 5 keeps the rest out of the
            // menu.
            dialogBox = new CarAppearance(183, ratingItems, 5, 0);
        } else if (currentState == 2 || currentState == 3) {
            ratingItems[0] = new CarAppearance(175, 67108868, 10, confirmMenu);
            ratingItems[1] = new CarAppearance(174, 67108868, 9, confirmMenu);
            ratingItems[2] = new CarAppearance(173, 67108868, 8, confirmMenu);
            ratingItems[3] = new CarAppearance(172, 67108868, 7, confirmMenu);
            ratingItems[4] = new CarAppearance(171, 67108868, 6, confirmMenu);
            ratingItems[5] = new CarAppearance(170, 67108868, 5, confirmMenu);
            ratingItems[6] = new CarAppearance(169, 67108868, 4, confirmMenu);
            ratingItems[7] = new CarAppearance(168, 67108868, 3, confirmMenu);
            ratingItems[8] = new CarAppearance(167, 67108868, 2, confirmMenu);
            ratingItems[9] = new CarAppearance(166, 67108868, 1, confirmMenu);
            dialogBox = new CarAppearance(183, ratingItems, 10, 0);
        }
        onlineItems = new CarAppearance[4];
        // Each currentState orders the episode entries differently and uses its own count (4, 3 or 2)
        // over the same four-slot array.
        if (currentState == 2) {
            purchaseItems = new CarAppearance[1];
            purchaseItems[0] = new CarAppearance(119, 0, 154, null);
            recommendMenu = new CarAppearance(163, purchaseItems, 1, 24);
            onlineItems[3] = new CarAppearance(165, 1073741828, 0, new CarAppearance(165, purchaseItems, 1, 23));
            onlineItems[2] = new CarAppearance(163, 536870916, 0, recommendMenu);
            onlineItems[1] = new CarAppearance(161, 268435460, 0, unlockMenu);
            onlineItems[0] = new CarAppearance(127, 4, 0, dialogBox);
        } else if (currentState == 3) {
            purchaseItems = new CarAppearance[1];
            purchaseItems[0] = new CarAppearance(119, 0, 154, null);
            recommendMenu = new CarAppearance(163, purchaseItems, 1, 24);
            onlineItems[0] = new CarAppearance(161, 268435460, 0, unlockMenu);
            onlineItems[1] = new CarAppearance(127, 4, 0, dialogBox);
            onlineItems[2] = new CarAppearance(164, 536870916, 0, recommendMenu);
        } else if (currentState == 1) {
            onlineItems[0] = new CarAppearance(161, 268435460, 0, unlockMenu);
            onlineItems[1] = new CarAppearance(127, 4, 0, dialogBox);
        }
        if (currentState == 2) {
            onlineMenu = new CarAppearance(159, onlineItems, 4, 0);
        } else if (currentState == 1) {
            onlineMenu = new CarAppearance(126, onlineItems, 2, 0);
        } else if (currentState == 3) {
            onlineMenu = new CarAppearance(160, onlineItems, 3, 0);
        }
        int itemCount = 6;
        if (catalogEnabled) {
            itemCount++;
        }
        // The array is sized before it is known whether the episode entry is hidden. When it is,
        // itemCount drops by one and the last slot stays null. For example, with catalogEnabled and
        // the entry hidden there are 7 slots and a count of 6, with the extra entry at 4 and the
        // final entry at 5.
        mainItems = new CarAppearance[itemCount];
        mainItems[0] = new CarAppearance(79, 4, 0, playMenu);
        mainItems[1] = new CarAppearance(82, 4, 0, garageMenu);
        mainItems[2] = new CarAppearance(7, 4, 0, optionsMenu);
        mainItems[3] = new CarAppearance(8, 4, 0, helpMenu);
        int nextSlot = 4;
        if (!modeMenuHidden) {
            if (currentState == 2) {
                nextSlot++;
                mainItems[4] = new CarAppearance(159, 4, 0, onlineMenu);
            } else if (currentState == 1) {
                nextSlot++;
                mainItems[4] = new CarAppearance(126, 4, 0, onlineMenu);
            } else if (currentState == 3) {
                nextSlot++;
                mainItems[4] = new CarAppearance(160, 4, 0, onlineMenu);
            }
        } else {
            itemCount--;
        }
        if (catalogEnabled) {
            mainItems[nextSlot] = new CarAppearance(9, 131072, 0, null);
            nextSlot++;
        }
        // The final entry always lands right after the last one added, at index 4, 5 or 6.
        mainItems[nextSlot] = new CarAppearance(10, 1, 0, null);
        cursor2 = new CarAppearance(37, mainItems, itemCount, 1);
        activeScene = cursor2;
        helpShown = false;
        confirmed = false;
    }

    private void setCurrentScreen(CarAppearance scene) {
        System.gc();
        activeScene = scene;
        scrollPos = 0;

        // dialogBox starts at 0 in mode one and at 5 otherwise, with scrollPos 1.
        if (scene == dialogBox) {
            activeScene.selected = isCngCommunity() ? 0 : 5;
            scrollPos = 1;
        }

        // Each appearance menu preselects from the controller's steerState: color uses 0, glow 1,
        // flash 2 and effect 3.
        if (activeScene == ammoRootState) {
            activeScene.selected = defaultSlot;
        } else if (activeScene == colorRootState) {
            activeScene.selectByTag(controller.steerState[0]);
        } else if (activeScene == effectRootState) {
            activeScene.selectByTag(controller.steerState[3]);
        } else if (activeScene == glowRootState) {
            activeScene.selectByTag(controller.steerState[1]);
        } else if (activeScene == flashRootState) {
            activeScene.selectByTag(controller.steerState[2]);
        } else if (activeScene == playMenu) {
            selectedIndex = player.soundTime;
            // playMenu has four entries, so both the stored index and the chosen value are
            // capped at 3. selectedIndex also sets the opponent range in placeUnits.
            if (selectedIndex >= 4) {
                selectedIndex = 3;
            }
            activeScene.selected = player.stagesCleared[selectedIndex];

            if (activeScene.selected >= 4) {
                activeScene.selected = 3;
            }
        }

        // This runs after the preselection so handleAction sees the initial choice.
        handleAction();
    }

    private void updateIntro() {
        // menuPhase acts as the loading phase. Phase 0 runs initGrid and falls into 1, while
        // phase 2 builds the scene and moves to 3, where nothing more runs.
        switch (menuPhase) {
            case 0:
                initGrid();
                ++menuPhase;
                // falls through
            case 1:
                loadImageAt(368, false);
                restoreState();
                gameReady = true;

                break;
            case 2:
                initGrid();

                if (controller == null) {
                    controller = new CarAppearance(this, true);
                }

                controller.resetState(player.colorTable[defaultSlot]);
                controller.setModel(defaultSlot, true, true);

                ready2 = false;
                ready = false;
                sceneActive = true;

                if (!gameReady) {
                    restoreState();
                    gameReady = true;
                }

                loadImageAt(338, false);
                loadImageAt(332, false);
                loadImageAt(286, false);
                loadImageAt(318, false);
                loadImageAt(326, false);
                loadImageAt(322, false);

                // cursor2 is set first and is then replaced by playMenu when aiMode is on, so
                // handleAction runs for both screens in that order.
                setCurrentScreen(cursor2);

                if (configState.aiMode) {
                    setCurrentScreen(playMenu);
                }

                cameraMode = 0;
                speed = 0;
                ready = false;
                menuPhase = 3;

                // menuPhase was just set to 3, so a pending confirmation is always cleared here.
                // Help text 34 shows only the first time.
                if (confirmed) {
                    confirmed = false;
                    if (menuPhase >= 3) {
                        if (!helpShown) {
                            helpShown = true;
                            showHelpText(34);
                        }
                        break;
                    }
                    confirmed = true;
                }
                break;
            default:
                break;
        }

        // Every phase restarts the elapsed timer, including the default one.
        elapsedMs = 0;
    }

    private void placeUnits() {
        // All slots start at -1 and nothing fills them before use. Slot 0 therefore always takes
        // selectedCar, and every opponent draws a random car.
        int[] carIds = new int[6];
        int i, j;

        for (i = 0; i < 6; ++i) {
            carIds[i] = -1;
        }

        for (j = 0; j < 3; ++j) {
            players[j].finished = true;
        }

        if (carIds[0] == -1) {
            carIds[0] = player.selectedCar;
        }
        // Ids above 255 go whole to applyCarPalette, and only the low byte is used as the model.
        // For example, 0x103 applies that palette and loads model 3.
        if (carIds[0] > 255) {
            players[0].shadow.applyCarPalette(carIds[0]);
        } else {
            players[0].shadow.resetState(player.colorTable[carIds[0]]);
        }

        players[0].human = true;
        players[0].finished = false;
        players[0].soundTime = 128;
        players[0].shadow.setModel(carIds[0] & 0xff, true, true);
        players[0].shadow.aiMode = true;
        players[0].setDifficulty(carIds[0] & 0xff);

        // Opponents fill players 1 to lapCount, so players must hold lapCount + 1 entries. The
        // first loop marks players 0 to 2 finished, and any outside this range stay finished.
        for (i = 1; i < configState.lapCount + 1; ++i) {
            players[i].human = false;
            players[i].finished = false;

            if (carIds[i] == -1) {
                // selectedIndex picks the opponent range: 0 gives 0–1, 1 gives 0–2, 2 gives 1–2,
                // and 3 gives 2–3. Any other value leaves -1, which becomes model 255.
                switch (selectedIndex) {
                    case 0:
                        carIds[i] = Math.abs(nextRandom()) % 2;
                        break;
                    case 1:
                        carIds[i] = Math.abs(nextRandom()) % 3;
                        break;
                    case 2:
                        carIds[i] = Math.abs(nextRandom()) % 2 + 1;
                        break;
                    case 3:
                        carIds[i] = Math.abs(nextRandom()) % 2 + 2;
                        break;
                }
            }

            if (carIds[i] > 255) {
                players[i].shadow.applyCarPalette(carIds[i]);
            } else {
                players[i].shadow.applyCarPalette(-1);
            }

            players[i].shadow.setModel(carIds[i] & 255, false, true);
            players[i].setDifficulty(carIds[i] & 255);
        }
    }

    /**
     * Runs one script command. -99 and -5 return false and the rest return true. menuMode is
     * cleared first, so only -1 leaves it at 1.
     */
    private boolean runCommand(int cmdIndex) {
        menuMode = 0;

        switch (cmdIndex) {
            case -99:
                break;
            case -5:
                // When finishState is 3 the result is neither stored nor committed.
                if (finishState != 3) {
                    configState.pendingResult = false;
                    player.storedResult = configState.resultValue;
                    player.save();
                }
                money = 0;
                // The front end opens on the main menu, not on the race list.
                configState.aiMode = false;

                try {
                    // 6144 is 2048 | 4096, and no new level starts only when both flags are set.
                    if ((flags & 6144) == 6144) {
                        return false;
                    }

                    if (fading) {
                        startNewLevel(4098);
                    } else {
                        startNewLevel(4097);
                    }

                    return false;
                } catch (Exception exc) {
                    exc.printStackTrace();
                    assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_story_share.hpp", 530, exc.toString());
                    return false;
                } catch (Error err) {
                    assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_story_share.hpp", 530, err.toString());
                    return false;
                }
            case -4:
                changeState(1);

                return true;
            case -2:
                // The operand order is fixed: position, opponent count, then one car id per
                // opponent. Cars fill players starting at index 0.
                int i = readNext();
                repaintNow();
                setupCutscene(i, 8);
                setupPlayer(0);
                int numOpponents = readNext();

                for (int i1 = 0; i1 < numOpponents; ++i1) {
                    int opponentCar = readNext();
                    players[i1].human = false;
                    players[i1].finished = false;

                    if (opponentCar > 255) {
                        players[i1].shadow.applyCarPalette(opponentCar);
                    } else if (opponentCar >= 4) {
                        players[i1].shadow.steerState[1] = -1;
                        players[i1].shadow.steerState[2] = -1;
                        players[i1].shadow.steerState[3] = -1;
                    } else {
                        players[i1].shadow.applyCarPalette(-1);
                    }

                    players[i1].shadow.setModel(opponentCar & 255, false, true);
                    players[i1].setDifficulty(opponentCar & 255);
                }

                changeState(7);

                return true;
            case -1:
                iconIndex = readNext();
                messageIndex = readNext();
                menuMode = 1;
                // The message is wrapped to the screen width minus 24, and the returned value is
                // kept in bonus before the scroll restarts.
                bonus = renderer.wrapText(strings[messageIndex], 0, strings[messageIndex].length(), screenWidth - 24, (screenHeight >> 1) + 15, 1, 0);
                textScroll = 0;
                countdown = 2;
                return true;
            default:
                assertZero(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_story_share.hpp", 553);
                return true;
        }
        return false;
    }

    public final int readShortAt(int i) {
        Throwable failure;
        try {
            loadDataAt(i);
            // Loading adds a reference, so each call needs a later releaseDataAt. The value
            // returned is the slot id from the entry's high half, and packedData[i] is kept in
            // lastOperand. On failure the error is reported and -1 returned.
            int slotEntry = (short) (this.packedData[i + 1] & 0xffff);
            short slotId = (short) ((this.packedData[slotEntry] & ~0xffff) >> 16);

            this.lastOperand = this.packedData[i + 0];
            return slotId;
        } catch (Exception exception) {
            failure = exception;
            exception.printStackTrace();
        } catch (Error error) {
            failure = error;
        }

        assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 856, failure.toString());
        return -1;
    }

    public final void loadAssetsAt(int assetId) {
        short groupEntry = (short) (packedData[assetId + 1] & 0xffff);
        // The high half of this entry holds how many images the group lists. Each one gets one
        // reference, and releaseAssetsAt walks the same list, so the two calls must pair up.
        short imageCount = (short) ((packedData[groupEntry + 0] & ~0xffff) >> 16);

        for (int i = 0; i < imageCount; i += 1) {
            int imageIdPos = this.readHalf(groupEntry, i) + 1;

            this.loadImageAt((short) (packedData[imageIdPos] & 0xffff), false);
        }
    }

    public final void releaseAssetsAt(int id) {
        short subId = (short) (this.packedData[id + 1] & 0xffff);
        short count = (short) ((this.packedData[subId + 0] & ~0xffff) >> 16);

        for (int i = 0; i < count; i += 1) {
            int imageId = this.readHalf(subId, i) + 1;

            this.releaseImageAt((short) (this.packedData[imageId] & 0xffff));
        }
    }

    // Each packed entry keeps a reference count in its low 16 bits and a slot id in its high 16 bits.
    public final void releaseDataAt(int id) {
        // Unlike releaseImageAt, releasing at a count of zero is asserted against rather than
        // clamped, so every call must follow a matching loadDataAt.
        short entry = (short) (this.packedData[id + 1] & 0xffff);
        int refCounter = (short) (this.packedData[entry + 0] & 0xffff);
        assertTrue(refCounter != 0, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\asset_java.hpp", 1713);
        refCounter -= 1;

        if (refCounter == 0) {
            short dataId = (short) ((this.packedData[entry + 0] & ~0xffff) >> 16);
            assertTrue(this.rawData[dataId] != null, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\asset_java.hpp", 1718);
            this.rawData[dataId] = null;
            System.gc();
        }

        // The mask keeps the slot id in the high half. Once the count reaches 0 the bytes are
        // dropped, and the next loadDataAt reads the file again.
        this.packedData[entry + 0] = this.packedData[entry + 0] & ~0xffff | refCounter << 0;
    }

    public final void releaseImageAt(int id) {
        short entry = (short) ((this.packedData[id + 2] & ~0xffff) >> 16);

        // Releasing at a count of zero gives -1 here. The image slot is left alone and the stored
        // count is clamped back to 0 below, so surplus releases leave the table at 0.
        int refCounter = (short) (this.packedData[entry + 0] & 0xffff) - 1;
        short imgId = (short) ((this.packedData[entry + 0] & ~0xffff) >> 16);

        if (refCounter == 0) {
            assertTrue(this.images[imgId] != null, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\asset_java.hpp", 1518);
            this.images[imgId] = null;
        }

        if (refCounter < 0) {
            refCounter = 0;
        }

        this.packedData[entry + 0] = this.packedData[entry + 0] & ~0xffff | refCounter << 0;
    }

    public final void loadImageAt(int arrayId, boolean loadAlt) {
        try {
            // The image entry index sits in the high half of the word two past arrayId. Its next
            // word holds the resource number in its low half, so 12 there loads "/12.png". Halves
            // are read through a short cast, so values above 32767 come out negative.
            short idx = (short) ((packedData[arrayId + 2] & ~0xffff) >> 16);

            short refCounter = (short) (packedData[idx + 0] & 0xffff);
            short imageSlot = (short) ((packedData[idx + 0] & ~0xffff) >> 16);
            short fileNumber = (short) (packedData[idx + 0 + 1] & 0xffff);

            assertTrue(refCounter >= 0, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\asset_java.hpp", 1318);

            // Only the first reference creates the image. The "/f/" alternate is read only if that
            // first call asks for it; later calls with loadAlt true add a reference but read
            // nothing.
            if (0 == refCounter) {
                images[imageSlot] = Image.createImage("/" + Integer.toString(fileNumber) + ".png");

                if (loadAlt) {
                    altImageCache[imageSlot] = Image.createImage("/f/" + Integer.toString(fileNumber) + ".png");
                }
            }

            // Adding 1 to a count of 32767 stores 0x8000, which the next read as a short sees as
            // -32768, and the assertion above rejects it.
            this.packedData[idx + 0] = this.packedData[idx + 0] & ~0xffff | (refCounter + 1) << 0;
        } catch (Throwable exc) {
            throw sneakyThrow(exc);
        }
    }

    public final void loadDataAt(int id) {
        try {
            // Data entries are found through the low half of the word one past id, while images
            // use the high half of id + 2.
            short idx = (short) (packedData[id + 1] & 0xffff);
            short refCounter = (short) (packedData[idx + 0] & 0xffff);

            assertTrue(refCounter >= 0, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\asset_java.hpp", 1662);
            short dataId;

            boolean isNull;
            // Bytes are read only on the first reference. The assertion requires the slot to be
            // empty then, so data may never sit in a slot whose count is zero.
            if (0 == refCounter) {
                dataId = (short) ((packedData[idx + 0] & ~0xffff) >> 16);
                isNull = rawData[dataId] == null;
                assertTrue(isNull, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\asset_java.hpp", 1671);
                String location = "/" + Integer.toString(dataId) + ".dat";

                // resource layout: a length prefix followed by the raw bytes
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(location));
                this.rawData[dataId] = new byte[stream.readInt()];

                stream.readFully(this.rawData[dataId]);
                stream.close();
            }

            int newCount = refCounter + 1;

            packedData[idx + 0] = packedData[idx + 0] & ~0xffff | newCount << 0;
        } catch (Throwable exc) {
            throw sneakyThrow(exc);
        }
    }
    
    // Loads the path, move and contact tables of the selected resource; returns the number of shorts read or -1.
    private int loadResourceData() {
        short[] dataShorts;

        if (getResourceName(cutsceneId) == null) 
            return -1;
        try {
            DataInputStream data_input = new DataInputStream(getClass().getResourceAsStream("/" + getResourceName(cutsceneId)));

            // available() is taken as the whole resource length. An odd last byte is dropped, so
            // 41 bytes give 20 shorts.
            int i = data_input.available() >> 1;
            dataShorts = new short[i];

            for (int v = 0; v < i; v++) {
                // little-endian 16-bit values
                dataShorts[v] = (short) (data_input.readUnsignedByte() | (data_input.readUnsignedByte() << 8));
            }
            data_input.close();
        } catch (Exception e) {return -1;}
        
        // The old tables are dropped before gc so the collector can reclaim them before the new
        // ones are allocated. Parsing runs outside the try block, so truncated data throws out of
        // the method instead of returning -1, and these fields stay null.
        pathVertexIdx = null;
        numMovesPerGroup = null;
        moveFlends = null;
        contactRanges = null;
        contactSides = null;
        contactXzArray = null;
        System.gc();

        int index = 1; // first short is skipped
        
        spline2dCount = dataShorts[index];
        numMovesPerGroup = new short[3];

        index += 1;
        totalPathVerts = dataShorts[index];
        index += 1;

        // Counts are signed shorts. A stored value above 32767 reads as negative and the
        // allocation throws.
        pathVertexIdx = new short[totalPathVerts];

        for (int mi = 0; mi < totalPathVerts; mi++, index+=1) {
            pathVertexIdx[mi] = dataShorts[index];
        }

        // Three move groups follow, each a count and then that many records of 4 shorts. With 2
        // path vertices and one move per group, index reaches 20 after the third group.
        moveFlends = new short[3][][];

        short move_count = dataShorts[index]; // 1st move info
        numMovesPerGroup[0] = move_count;
        index += 1;

        moveFlends[0] = new short[numMovesPerGroup[0]][4];

        for (int mi = 0; mi < numMovesPerGroup[0]; mi++) {
            for (int m4 = 0; m4 < 4; m4++, index+= 1) {
                moveFlends[0][mi][m4] = dataShorts[index];
            }
        }

        move_count = dataShorts[index]; // 2nd move info
        numMovesPerGroup[1] = move_count;
        index += 1;

        moveFlends[1] = new short[numMovesPerGroup[1]][4];

        for (int mi = 0; mi < numMovesPerGroup[1]; mi++) {
            for (int m4 = 0; m4 < 4; m4++, index+= 1) {
                moveFlends[1][mi][m4] = dataShorts[index];
            }
        }

        move_count = dataShorts[index]; // 3rd move info
        numMovesPerGroup[2] = move_count;
        index += 1;

        moveFlends[2] = new short[numMovesPerGroup[2]][4];

        for (int mi = 0; mi < numMovesPerGroup[2]; mi++) {
            for (int m4 = 0; m4 < 4; m4++, index += 1) {
                moveFlends[2][mi][m4] = dataShorts[index];
            }
        }

        numContacts = dataShorts[index]; index += 1;
        numContactEntries = dataShorts[index]; index += 1;

        // contactSides[i][k] keeps the record count of side k, and contactXzArray[i][k] holds
        // those records, 4 shorts each.
        contactSides = new short[numContacts][4];
        contactRanges = new short[numContactEntries];
        for (int ri = 0; ri < numContactEntries; ri++, index += 1) {
            contactRanges[ri] = dataShorts[index];
        }

        contactXzArray = new short[numContacts][4][][];

        for (int i = 0; i < numContacts; i++) {
            contactSides[i][0] = dataShorts[index];
            contactXzArray[i][0] = new short[contactSides[i][0]][4];

            index += 1;
            for (int i1 = 0; i1 < contactSides[i][0]; i1++) {
                for (int i2 = 0; i2 < 4; i2++, index += 1) {
                    contactXzArray[i][0][i1][i2] = dataShorts[index];
                }
            }

            contactSides[i][1] = dataShorts[index];
            index += 1;
            contactXzArray[i][1] = new short[contactSides[i][1]][4];
            for (int i1 = 0; i1 < contactSides[i][1]; i1++) {
                for (int i2 = 0; i2 < 4; i2++, index += 1) {
                    contactXzArray[i][1][i1][i2] = dataShorts[index];
                }
            }

            contactSides[i][2] = dataShorts[index];
            index += 1;
            contactXzArray[i][2] = new short[contactSides[i][2]][4];

            for (int i1 = 0; i1 < contactSides[i][2]; i1++) {
                for (int i2 = 0; i2 < 4; i2++, index += 1) {
                    contactXzArray[i][2][i1][i2] = dataShorts[index];
                }
            }

            contactSides[i][3] = dataShorts[index];
            index += 1;
            contactXzArray[i][3] = new short[contactSides[i][3]][4];

            for (int i1 = 0; i1 < contactSides[i][3]; i1++) {
                for (int i2 = 0; i2 < 4; i2++, index += 1) {
                    contactXzArray[i][3][i1][i2] = dataShorts[index];
                }
            }
        }

        System.gc();

        // This is the position after the last short read, counting the skipped first one. Trailing
        // data is not checked.
        return index;
    }

    // Reads the lines of a UTF-8 text resource into strings; returns the number of lines filled.
    private int loadStrings(String[] strings, String filename, int max_entries) {
        
        // strings must hold at least max_entries slots. Every slot is cleared before reading.
        for (int i = 0; i < max_entries; i++) {
            strings[i] = null;
        }

        int linesRead = 0;
        boolean reading = true;
        boolean stringsDone = false;

        try {
            DataInputStream data_stream = new DataInputStream(getClass().getResourceAsStream("/" + filename));
            InputStreamReader stream_reader = new InputStreamReader(data_stream, "UTF-8");
                
            while (!stringsDone) {
                if (strings[linesRead] == null) {
                    strings[linesRead] = "";
                }

                if (!reading) {
                    switch (languageIndex) {
                        case 0:  strings[linesRead++] = "English!";  break;
                        case 1:  strings[linesRead++] = "French!";   break;
                        case 2:  strings[linesRead++] = "Italian!";  break;
                        case 3:  strings[linesRead++] = "German!";   break;
                        case 4:  strings[linesRead++] = "Spanish!";  break;
                        default: strings[linesRead++] = "Random!";   break;
                    }
                } else { // add chars until a line feed; carriage returns are skipped
                    // Each character passes through charToIndex before it is stored.
                    int read_char = stream_reader.read();
                    char c = (char) read_char;

                    if (read_char <= -1)  {
                        reading = false;
                        stringsDone = true;
                    } else if (c != '\n' && c != '\r') {
                        strings[linesRead] = strings[linesRead] + (char) charToIndex(read_char);
                    } else if (c == '\n' && ++linesRead < max_entries) {
                        strings[linesRead] = "";
                    }
                }
                if (linesRead >= max_entries) {
                    stringsDone = true;
                }
            }
            stream_reader.close();
        }  catch (Exception e) {
            e.printStackTrace();
            assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_utils.hpp", 514, e.toString());
        } catch (Error e) {
            assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_utils.hpp", 514, e.toString());
        }

        // The result is the number of line feeds seen, up to max_entries. "a\nb\n" gives 2, while
        // "a\nb" gives 1 with "b" still stored in slot 1. A read failure is reported through
        // assertZeroWithError, and the lines read so far are returned.
        return linesRead;
    }

    // Builds the textured strip geometry of the current track section.
    private boolean buildMeshes() {
        try {
            int actualMeshStart = 0;

            System.gc();

            switch (configState.trackMode) {
                // Each mode maps to its mesh table start, mostly 0x10 below the mode (0x1d1 gives
                // 0x1c1). The four modes 0x1d7, 0x1f0, 0x209 and 0x222 map only 8 below.
                case 0x1d1 -> actualMeshStart = 0x1c1;
                case 0x1d3 -> actualMeshStart = 0x1c3;
                case 0x1d5 -> actualMeshStart = 0x1c5;
                case 0x1d7 -> actualMeshStart = 0x1cf;
                case 0x1ea -> actualMeshStart = 0x1da;
                case 0x1ec -> actualMeshStart = 0x1dc;
                case 0x1ee -> actualMeshStart = 0x1de;
                case 0x1f0 -> actualMeshStart = 0x1e8;
                case 0x203 -> actualMeshStart = 0x1f3;
                case 0x205 -> actualMeshStart = 0x1f5;
                case 0x207 -> actualMeshStart = 0x1f7;
                case 0x209 -> actualMeshStart = 0x201;
                case 0x21c -> actualMeshStart = 0x20c;
                case 0x21e -> actualMeshStart = 0x20e;
                case 0x220 -> actualMeshStart = 0x210;
                case 0x222 -> actualMeshStart = 0x21a;
                // An unlisted mode is reported here. If assertZero returns, the start stays 0.
                default ->  
                    assertZero(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 0x14f);
            }

            int dataSlot = readShortAt(actualMeshStart);
            short textureCount = readShort(dataSlot);
            int[]     textureProps = new int[textureCount * 4];
            Texture2D[] bgTextures = createTextures(dataSlot, textureCount, textureProps);
            Appearance[] bgAppearances = new Appearance[bgTextures.length];
            for (int c = 0; c < bgAppearances.length; c++) {
                bgAppearances[c] = new Appearance();
                bgAppearances[c].setTexture(0, bgTextures[c]);
                bgAppearances[c].setPolygonMode(polyMode);
                bgAppearances[c].setCompositingMode(blendMode);
            }

            // The field order in the data matches the order of these readShort calls, so they must
            // not be reordered.
            short atlasIdxStripCount    = readShort(dataSlot);
            short cornerIdxStripCount   = readShort(dataSlot);
            short centerIdxStripCount   = readShort(dataSlot);

            int[]     cornerVertexIdx = new int[cornerIdxStripCount * 2];
            int[]     centerVertexIdx = new int[centerIdxStripCount * 2];

            int[]     atlasUVs        = new int[atlasIdxStripCount * 3];
            int[]     cornerUVs       = new int[cornerIdxStripCount * 3];
            int[]     centerUVs       = new int[centerIdxStripCount * 3];

            int[]     stripWidthIdx   = new int[atlasIdxStripCount]; 
            int[]     stripHeights  = new int[atlasIdxStripCount];

            int nextCornerIdxStrip = 0;
            int nextCenterIdxStrip = 0;

            // Each atlas strip carries 3 UV values, a width and a height. These are followed by
            // width corner records and height center records, each of 2 indices and 3 UVs. The
            // widths summed over all strips must not exceed cornerIdxStripCount, and the heights
            // must not exceed centerIdxStripCount, or the writes run out of bounds and the build
            // fails.
            for (int stripIdx = 0; stripIdx < atlasIdxStripCount; stripIdx++) {
                
                atlasUVs[stripIdx * 3 + 0]  = readShort(dataSlot);
                atlasUVs[stripIdx * 3 + 1]  = readShort(dataSlot);
                atlasUVs[stripIdx * 3 + 2]  = readShort(dataSlot);

                stripWidthIdx[stripIdx]     = readShort(dataSlot);
                stripHeights[stripIdx]    = readShort(dataSlot);

                for (int j = 0; j < stripWidthIdx[stripIdx]; j++) {

                    cornerVertexIdx[nextCornerIdxStrip * 2 + 0] = readShort(dataSlot);
                    cornerVertexIdx[nextCornerIdxStrip * 2 + 1] = readShort(dataSlot);

                    cornerUVs[nextCornerIdxStrip * 3 + 0] = readShort(dataSlot);
                    cornerUVs[nextCornerIdxStrip * 3 + 1] = readShort(dataSlot);
                    cornerUVs[nextCornerIdxStrip * 3 + 2] = readShort(dataSlot);
                    ++nextCornerIdxStrip;
                }
                for (int i = 0; i < stripHeights[stripIdx]; i++) {
                    centerVertexIdx[nextCenterIdxStrip * 2 + 0] = readShort(dataSlot);
                    centerVertexIdx[nextCenterIdxStrip * 2 + 1] = readShort(dataSlot);
                    
                    centerUVs[nextCenterIdxStrip* 3 + 0] = readShort(dataSlot);
                    centerUVs[nextCenterIdxStrip* 3 + 1] = readShort(dataSlot);
                    centerUVs[nextCenterIdxStrip* 3 + 2] = readShort(dataSlot);
                    ++nextCenterIdxStrip;
                }
            }

            short shapeCount  = readShort(dataSlot);
            short layerCount  = readShort(dataSlot);

            int cornerRowBase  = 0;
            int centerRowBase = 0;
            int totalObjectCount  = 0;

            System.out.println("******************* Total objects: " + shapeCount);
            
            meshes          = new Mesh[shapeCount];
            appearances     = new Appearance[shapeCount];
            vertexBuffers   = new VertexBuffer[shapeCount];
            stripArrays     = new TriangleStripArray[shapeCount];

            for (int trackLoopIdx = 0; trackLoopIdx < layerCount; trackLoopIdx++) {
                short v1 = readShort(dataSlot);
                short v2 = readShort(dataSlot);
                short v3 = readShort(dataSlot);
                // v3 ranges follow, each a pair of (first point, range index).
                int[] sub_objects_count = new int[v3];
                int[] sub_objects_index = new int[v3];

                for (int i = 0; i < v3; i++) {
                    sub_objects_count[i] = readShort(dataSlot);
                    sub_objects_index[i] = readShort(dataSlot);
                }

                short pointCount   = readShort(dataSlot);
                // Five values per path point: three from hashPacked and two shorts.
                int[]     pointData = new int[pointCount * 5];

                short reuse = readShort(dataSlot);
                
                // Only a reuse of 5 is accepted. This is the only path that returns false.
                if (reuse != 5) {
                    assertZero(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 0x1db);
                    return false;
                }
                
                int[]     segmentObjects    = new int[layerCount * pointCount];

                for (int parts = 0; parts < pointCount; parts++) {
                    int v = hashPacked(dataSlot);
                    int w = hashPacked(dataSlot);
                    int x = hashPacked(dataSlot);
                    int y = readShort(dataSlot);
                    int z = readShort(dataSlot);

                    pointData[(parts * 5) + 0] = v;
                    pointData[(parts * 5) + 1] = w;
                    pointData[(parts * 5) + 2] = x;
                    pointData[(parts * 5) + 3] = y;
                    pointData[(parts * 5) + 4] = z;
                }
                short[] trackRotationPathPts = buildPathData(pointData, pointCount);

                // The gc calls between stages free the previous stage's temporaries before the
                // next large per-layer arrays are allocated.
                System.gc();
                // Per point, stripWidthIdx[v1] positions of 3 shorts each. For example, 10 points
                // with width 2 need 60 shorts.
                short[] cornerPositions = new short[pointCount * stripWidthIdx[v1] * 3];

                buildBandVertices(pointData, pointCount, trackRotationPathPts, cornerVertexIdx, cornerRowBase, stripWidthIdx[v1],
                                    true, cornerPositions, v3, sub_objects_count, sub_objects_index);
                System.gc();

                short[] centerPositions = new short[pointCount * stripHeights[v1] * 3];
                buildBandVertices(pointData, pointCount, trackRotationPathPts, centerVertexIdx, centerRowBase, stripHeights[v1],
                   false, centerPositions, v3, sub_objects_count, sub_objects_index);
                System.gc();
                
                int stripVertexCount = reuse * 2;
                
                // allocated but never used
                new VertexArray(stripVertexCount, 3, 2);
                new VertexArray(stripVertexCount, 2, 2);
                
                // A full window of 5 points is one strip of 10 indices, 0 to 9. The same
                // TriangleStripArray is shared by every object of the window.
                int[] stripIndices = new int[stripVertexCount];

                for (int i = 0; i < stripIndices.length; i++) {
                    stripIndices[i] = i;
                }

                int[] stripLengths = new int[] {
                        stripVertexCount
                };
                TriangleStripArray triangleStripArray = new TriangleStripArray(stripIndices, stripLengths);
                
                int currentRange = -1;
                short[] atlasTexCarry = new short[2];
                
                short[] rr_0 = new short[stripWidthIdx[v1] * 2];
                short[] rr_1 = new short[stripHeights[v1] * 2];

                int vi = 0;
                while (vi < pointCount -1) {

                    // sub_objects_count holds the first point of each range. The range index
                    // starts at -1, so the first entry must be 0, or no range is selected and
                    // sub_objects_index[-1] throws. It advances by at most one range per window.
                    if (currentRange+1 < sub_objects_count.length && vi >= sub_objects_count[currentRange+1])
                        ++currentRange;
                    
                    int nextPointOffset = ((vi+1) * 5);
                    // consecutive points at the same position skip a whole strip
                    if (pointData[vi*5 + 0] == pointData[nextPointOffset + 0]
                        && pointData[vi*5 + 1] == pointData[nextPointOffset + 1]
                        && pointData[vi*5 + 2] == pointData[nextPointOffset + 2]) {
                            vi += reuse -1;
                    } else {
                        // last strip is shorter
                        if (vi + reuse > pointCount) {
                            // Two vertices per point: a window starting at point 8 of 11 keeps 3
                            // points and gets 6 vertices.
                            stripVertexCount = (pointCount-vi) * 2;
                            new VertexArray(stripVertexCount, 3, 2);
                            new VertexArray(stripVertexCount, 2, 2);
                            stripIndices = new int[stripVertexCount];

                            for (int i = 0; i < stripIndices.length; i++) {
                                stripIndices[i] = i;
                            }
                            
                            stripLengths = new int[] {
                                    stripVertexCount
                            };
                            triangleStripArray = new TriangleStripArray(stripIndices, stripLengths);
                        }

                        int face_r_idx0 = 0;
                        short[] stripPositions = new short[stripVertexCount * 3];

                        // positions are stored as (x, z, -y)
                        for (int ii = vi; ii < vi + reuse && ii < pointCount; ii++, face_r_idx0++) {

                            // trackRotationPathPts holds two positions per point: edge 0 at
                            // (ii*2)*3 and edge 1 at (ii*2+1)*3. Point 4 uses offsets 24 and 27.
                            int edge0Offset = (ii * 2 + 0) * 3;
                            int edge1Offset = (ii * 2 + 1) * 3;
                            
                            // Atlas strip: for each point, the vertex from edge 1 is written
                            // before edge 0. Swapping the two writes of a point flips the winding
                            // of every triangle in the strip.
                            stripPositions[face_r_idx0 * 3 + 0] = trackRotationPathPts[edge1Offset + 0];
                            stripPositions[face_r_idx0 * 3 + 1] = trackRotationPathPts[edge1Offset + 2];
                            stripPositions[face_r_idx0 * 3 + 2] = (short) -trackRotationPathPts[edge1Offset + 1];

                            face_r_idx0++;
                            stripPositions[face_r_idx0 * 3 + 0] = trackRotationPathPts[edge0Offset + 0];
                            stripPositions[face_r_idx0 * 3 + 1] = trackRotationPathPts[edge0Offset + 2];
                            stripPositions[face_r_idx0 * 3 + 2] = (short) -trackRotationPathPts[edge0Offset + 1];
                        }

                        VertexArray positionArray = new VertexArray(stripVertexCount, 3, 2);
                        positionArray.set(0, stripVertexCount, stripPositions);

                        VertexBuffer vertexBuffer = new VertexBuffer();
                        // Positions are shorts scaled by 1/32, so a stored 64 is 2.0 units.
                        vertexBuffer.setPositions(positionArray, 0.03125F, null);

                        // The atlas UV triple is picked by strip v1 plus the current range's
                        // index. Its first value p1 also selects the appearance, and with it the
                        // texture.
                        int uvIndex = v1 + sub_objects_index[currentRange];
                        int p1 = atlasUVs[uvIndex*3 + 0];
                        int p2 = atlasUVs[uvIndex*3 + 1];
                        int p3 = atlasUVs[uvIndex*3 + 2];

                        applyTexCoords(false, stripVertexCount, stripPositions, vertexBuffer, textureProps, p1, p2, p3, new VertexArray(stripVertexCount, 2, 2), atlasTexCarry, 0, true);
                        
                        appearances[totalObjectCount] = bgAppearances[p1];
                        vertexBuffers[totalObjectCount] = vertexBuffer;
                        stripArrays[totalObjectCount] = triangleStripArray;

                        // Maps the reuse - 1 segments of this window to the window's first (atlas)
                        // object. At layer 0 with vi = 4, slots 4 to 7 all hold the same index.
                        for (int mp = 0; mp < reuse -1 && vi + mp < pointCount -1; mp++) {
                            segmentObjects[(trackLoopIdx * (pointCount -1)) + vi + mp] = totalObjectCount;
                        }
                        
                        int firstCornerObject = totalObjectCount + 1;
                        face_r_idx0 = 0;

                        for (int ii = vi; ii < vi + reuse && ii < pointCount; ii++, face_r_idx0++) {
                            int edgeOffset = (ii * 2 + 0) * 3;
                            int cornerOffset = (ii*stripWidthIdx[v1] + 0) * 3;
                            
                            stripPositions[face_r_idx0 * 3 + 0] = trackRotationPathPts[edgeOffset + 0];
                            stripPositions[face_r_idx0 * 3 + 1] = trackRotationPathPts[edgeOffset + 2];
                            stripPositions[face_r_idx0 * 3 + 2] = (short) -trackRotationPathPts[edgeOffset + 1];
                            
                            face_r_idx0++;
                            stripPositions[face_r_idx0 * 3 + 0] = cornerPositions[cornerOffset + 0];
                            stripPositions[face_r_idx0 * 3 + 1] = cornerPositions[cornerOffset + 2];
                            stripPositions[face_r_idx0 * 3 + 2] = (short) -cornerPositions[cornerOffset + 1];
                        }

                        positionArray = new VertexArray(stripVertexCount, 3, 2);
                        positionArray.set(0, stripVertexCount, stripPositions);

                        vertexBuffer = new VertexBuffer();
                        vertexBuffer.setPositions(positionArray, 0.03125F, null);

                        uvIndex = cornerRowBase + sub_objects_index[currentRange] * stripWidthIdx[v1];
                        p1 = cornerUVs[uvIndex*3 + 0];
                        p2 = cornerUVs[uvIndex*3 + 1];
                        p3 = cornerUVs[uvIndex*3 + 2];

                        // rr_0 holds two entries per corner column, and each column passes eax * 2
                        // as its offset into it. rr_1 does the same for center columns.
                        applyTexCoords(false, stripVertexCount, stripPositions, vertexBuffer, textureProps, p1, p2, p3, new VertexArray(stripVertexCount, 2, 2), rr_0, 0, true);
                        
                        appearances[firstCornerObject] = bgAppearances[p1];
                        vertexBuffers[firstCornerObject] = vertexBuffer;
                        stripArrays[firstCornerObject] = triangleStripArray;
                        int nextObject = firstCornerObject + 1;

                        for (int eax = 1; eax < stripWidthIdx[v1]; eax++) {
                            face_r_idx0 = -1;
                            
                            for (int ii = vi; ii < vi + reuse && ii < pointCount; ii++) {

                                int cornerPrevColumnOffset = (ii * stripWidthIdx[v1] + eax - 1) * 3;
                                int cornerColumnOffset = (ii * stripWidthIdx[v1] + eax) * 3;

                                // pre-increment because the index starts at -1
                                face_r_idx0++;
                                stripPositions[face_r_idx0] = (short) cornerPositions[cornerPrevColumnOffset + 0];
                                face_r_idx0++;
                                stripPositions[face_r_idx0] = (short) cornerPositions[cornerPrevColumnOffset + 2];
                                face_r_idx0++;
                                stripPositions[face_r_idx0] = (short) -cornerPositions[cornerPrevColumnOffset + 1];
                                
                                face_r_idx0++;
                                stripPositions[face_r_idx0] = (short) cornerPositions[cornerColumnOffset + 0];
                                face_r_idx0++;
                                stripPositions[face_r_idx0] = (short) cornerPositions[cornerColumnOffset + 2];
                                face_r_idx0++;
                                stripPositions[face_r_idx0] = (short) -cornerPositions[cornerColumnOffset + 1];
                            }

                            positionArray = new VertexArray(stripVertexCount, 3, 2);
                            positionArray.set(0, stripVertexCount, stripPositions);
                            
                            vertexBuffer = new VertexBuffer();
                            vertexBuffer.setPositions(positionArray, 0.03125F, null);

                            uvIndex = cornerRowBase + eax + (sub_objects_index[currentRange] * stripWidthIdx[v1]);
                            p1 = cornerUVs[uvIndex*3 + 0];
                            p2 = cornerUVs[uvIndex*3 + 1];
                            p3 = cornerUVs[uvIndex*3 + 2];
                            
                            applyTexCoords(false, stripVertexCount, stripPositions, vertexBuffer, textureProps, p1, p2, p3, 
                            new VertexArray(stripVertexCount, 2, 2), rr_0, eax * 2, true);
                            
                            appearances[nextObject] = bgAppearances[p1];
                            vertexBuffers[nextObject] = vertexBuffer;
                            stripArrays[nextObject] = triangleStripArray;
                            nextObject++;
                        }
                        
                        int face_r_i = -1;
                        for (int ii = vi; ii < vi + reuse && ii < pointCount; ii++) {
                            
                            int centerOffset = (ii * stripHeights[v1] + 0) * 3;
                            int pathPts_i1 = ((ii * 2) + 1) * 3;
                            
                            face_r_i++;
                            stripPositions[face_r_i] = (short) centerPositions[centerOffset + 0];
                            face_r_i++;
                            stripPositions[face_r_i] = (short) centerPositions[centerOffset + 2];
                            face_r_i++;
                            stripPositions[face_r_i] = (short) -centerPositions[centerOffset + 1];

                            face_r_i++;
                            stripPositions[face_r_i] = (short) trackRotationPathPts[pathPts_i1 + 0];
                            face_r_i++;
                            stripPositions[face_r_i] = (short) trackRotationPathPts[pathPts_i1 + 2];
                            face_r_i++;
                            stripPositions[face_r_i] = (short) -trackRotationPathPts[pathPts_i1 + 1];
                        }

                        positionArray = new VertexArray(stripVertexCount, 3, 2);
                        positionArray.set(0, stripVertexCount, stripPositions);
                        vertexBuffer = new VertexBuffer();
                        vertexBuffer.setPositions(positionArray, 0.03125F, null);
                        
                        uvIndex = centerRowBase + (sub_objects_index[currentRange] * stripHeights[v1]);
                        p1 = centerUVs[uvIndex*3 + 0];
                        p2 = centerUVs[uvIndex*3 + 1];
                        p3 = centerUVs[uvIndex*3 + 2];

                        nextObject++;
                        applyTexCoords(false, stripVertexCount, stripPositions, vertexBuffer, textureProps, p1, p2, p3, 
                                                 new VertexArray(stripVertexCount, 2, 2), rr_1, 0, false);
                        
                        appearances[nextObject-1] = bgAppearances[p1];
                        vertexBuffers[nextObject-1] = vertexBuffer;
                        stripArrays[nextObject-1] = triangleStripArray;

                        for (int eax = 1; eax < stripHeights[v1]; eax++) {

                            int enbp0= -1;
                            for (int ii = vi; ii < vi + reuse && ii < pointCount; ii++) {

                                // Center columns take column eax before eax - 1, the reverse of
                                // the corner columns. Reversing either order flips that column's
                                // triangles.
                                int centerColumnOffset = (ii * stripHeights[v1] + eax) * 3;
                                int centerPrevColumnOffset = (ii * stripHeights[v1] + eax - 1) * 3;

                                enbp0++;
                                stripPositions[enbp0] = (short) centerPositions[centerColumnOffset + 0];
                                enbp0++;
                                stripPositions[enbp0] = (short) centerPositions[centerColumnOffset + 2];
                                enbp0++;
                                stripPositions[enbp0] = (short) -centerPositions[centerColumnOffset + 1];
                                
                                enbp0++;
                                stripPositions[enbp0] = (short) centerPositions[centerPrevColumnOffset + 0];
                                enbp0++;
                                stripPositions[enbp0] = (short) centerPositions[centerPrevColumnOffset + 2];
                                enbp0++;
                                stripPositions[enbp0] = (short) -centerPositions[centerPrevColumnOffset + 1];
                            }

                            positionArray = new VertexArray(stripVertexCount, 3, 2);
                            positionArray.set(0, stripVertexCount, stripPositions);
                            vertexBuffer = new VertexBuffer();
                            vertexBuffer.setPositions(positionArray, 0.03125F, null);

                            uvIndex = centerRowBase + eax + (sub_objects_index[currentRange] * stripHeights[v1]);
                            p1 = centerUVs[uvIndex*3 + 0];
                            p2 = centerUVs[uvIndex*3 + 1];
                            p3 = centerUVs[uvIndex*3 + 2];
                            
                            applyTexCoords(false, stripVertexCount, stripPositions, vertexBuffer, textureProps, p1, p2, p3, 
                                                     new VertexArray(stripVertexCount, 2, 2), rr_1, eax * 2, false);
                            
                            appearances[nextObject] = bgAppearances[p1];
                            vertexBuffers[nextObject] = vertexBuffer;
                            stripArrays[nextObject] = triangleStripArray;
                            nextObject++;
                        }
                        // Each window emits w + h + 1 objects: one atlas strip, w corner strips
                        // and h center strips. With w = 2 and h = 3 a window fills 6 consecutive
                        // slots, so shapeCount must cover the total over all windows of all
                        // layers.
                        totalObjectCount = nextObject;
                        // Windows advance by reuse - 1 points, so each window starts on the last
                        // point of the previous one and the strips join without a gap. With 11
                        // points the windows are 0-4, 4-8 and a shortened 8-10.
                        vi += reuse - 1;
                    }
                }

                // Moves the corner and center UV row offsets past the rows this layer used. For
                // example, width 2 with v2 = 3 advances the corner rows by 6.
                cornerRowBase   += stripWidthIdx[v1] * v2;
                centerRowBase    += stripHeights[v1] * v2;

                cameraProbe.setEdges(trackRotationPathPts, pointCount, segmentObjects, true);
            }

            releaseDataAt(actualMeshStart); 
        } catch (Exception e) {
            e.printStackTrace();
            assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 0x3aa, e.toString());
            // Any exception or error while building sets loadFailed, and the method returns false.
            loadFailed = true;
        } catch (Error e) {
            assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 0x3aa, e.toString());
            loadFailed = true;
        }
        System.gc();
        return !loadFailed;
    }

    // Formats a time in milliseconds as mm:ss.hh into numberText.
    private void formatTime(int ms) {
        // A negative time is clamped so it prints as 00:00.00.
        if (ms < 0) {
            ms = 0;
        }
        // Worked example: 83456 ms gives hundredths 45 (8345 % 100), seconds 23 (83 % 60) and
        // minutes 1, so the text is "01:23.45".
        int hundredths = ms / 10 % 100;
        int seconds = ms / 1000 % 60;
        int minutes = ms / 60000;
        // Minutes are zero-padded to two digits but never wrap, so 100 minutes or more prints
        // three digits.
        this.numberText = (minutes >= 10 ? "" : "0") + minutes;
        this.numberText = this.numberText + ":";
        if (seconds < 10) {
            // Appending the int 0 to a String adds the character "0" as padding.
            this.numberText = this.numberText + 0;
        }
        this.numberText = this.numberText + seconds;
        this.numberText = this.numberText + ".";
        if (hundredths < 10) {
            this.numberText = this.numberText + 0;
        }
        this.numberText = this.numberText + hundredths;
    }

    /**
     * Draws two text lines centred on half the screen width: the profile's points at y 12, then
     * either a price line or the already-installed text at y 24.
     */
    private void drawItemCount() {
        // The row under the cursor is items[state], so state must be a valid index into items.
        CarAppearance item = this.activeScene.items[this.activeScene.selected];
        int part = flagToIndex(item.flags);
        int value = item.value;
        int car = this.player.selectedCar;
        int installed = this.player.colorTable[car][part];
        this.numberText = "" + this.player.points;
        this.renderer.drawString(this.strings[237] + this.numberText, 0,
                this.strings[237].length() + this.numberText.length(), this.screenWidth >> 1, 12, 1);
        String statusLine;
        int length;
        // A value of zero or below is shown with price 0, matching applySelection, which only
        // charges for values above zero.
        if (value != installed) {
            int price = 0;
            if (value > 0) {
                price = this.cellTable[car][part];
            }
            this.numberText = " " + price;
            statusLine = this.strings[209] + this.numberText;
            length = this.strings[209].length() + this.numberText.length();
        } else {
            statusLine = this.strings[223];
            length = this.strings[223].length();
        }
        this.renderer.drawString(statusLine, 0, length, this.screenWidth >> 1, 24, 1);
    }

    /**
     * While confirmPending is set, the next selection only answers the confirmation and no item
     * action runs.
     */
    private void processCommand() {
        if (!this.confirmPending) {
            CarAppearance item = this.activeScene.items[this.activeScene.selected];
            int itemFlags = item.flags;
            if ((itemFlags & 0x20000) != 0) {
                try {
                    // Under MIDP, a true result means the application must exit before the request
                    // is served, so configFlag makes the run loop shut down. A failed request is
                    // swallowed and the game keeps running.
                    if (engine.platformRequest(this.catalogUrl)) {
                        this.configFlag = true;
                    }
                } catch (Exception e) {
                }
            }
            // Each of the next branches returns, so an item carrying several of these flags acts
            // only on the first match. Flag 1 is reached only when none of them matched.
            if ((itemFlags & 0x1f00000) != 0) {
                int part = flagToIndex(itemFlags);
                int car = this.player.selectedCar;
                this.player.colorTable[car][part] = item.value;
                // Points and money are charged only for a value above zero. Money is floored at
                // 0.
                if (item.value > 0) {
                    this.player.points -= this.cellTable[car][part];
                    this.player.money -= this.colorTable[part];
                    if (this.player.money < 0) {
                        this.player.money = 0;
                    }
                }
                // The profile is saved before the menu closes, so the change persists even if the
                // menu transition fails.
                this.player.save();
                this.goNextScene();
                return;
            }
            if ((itemFlags & 0x10) != 0) {
                this.player.selectedCar = item.value;
                this.player.save();
                this.goNextScene();
                return;
            }
            if ((itemFlags & 0x8000) != 0) {
                this.player.refresh();
                this.player.save();
                this.refreshCar(this.player.selectedCar);
                return;
            }
            if ((itemFlags & 0x4000) != 0) {
                this.repaintNow();
                this.setLanguage2(item.value);
                this.setLanguage(item.value);
                this.saveLanguage();
                this.goNextScene();
                return;
            }
            if ((itemFlags & 1) != 0) {
                this.configFlag = true;
            }
        } else {
            this.confirmPending = false;
            this.checkUnlock(this.player.points);
            this.confirmMenu.link = this.returnMenu;
            this.setCurrentScreen(this.confirmMenu);
        }
    }

    /**
     * Flags are tested independently, so one item can trigger several actions. The exception is
     * the request group (0x4000000, 0x20000000, 0x10000000, 0x40000000), which is an else-if chain
     * where only the first match runs.
     */
    private void dispatchFlags() {
        CarAppearance item = this.activeScene.items[this.activeScene.selected];
        int itemFlags = item.flags;
        if ((itemFlags & 1) != 0) {
            this.showText(31);
        }
        if ((itemFlags & 2) != 0) {
            this.goNextScene();
        }
        if ((itemFlags & 0x4000000) != 0) {
            int value = item.value;
            // requestStarted is set here but not cleared in this method, so a second type-2
            // request is refused even after the first one finishes.
            if (!this.requestRunning && !this.requestStarted) {
                this.requestStarted = true;
                // The result flags are cleared before requestType is set and startRequest runs, so
                // a result left over from an earlier request cannot be read as this one's.
                this.requestFailed = false;
                this.running = false;
                this.requestArg = value;
                this.requestType = 2;
                this.startLoader();
            }
        } else if ((itemFlags & 0x20000000) != 0) {
            if (!this.requestRunning) {
                this.requestFailed = false;
                this.running = false;
                this.requestType = 4;
                this.startLoader();
            }
        } else if ((itemFlags & 0x10000000) != 0) {
            // This item does nothing when the scene's rating is 20 and availableCount is 0.
            if (this.activeScene.type == 20 && this.availableCount == 0) {
                return;
            }
            if (item.value != 1) {
            }
            boolean started;
            if (!this.requestRunning) {
                this.running = false;
                this.requestFailed = false;
                if (this.communityEnabled) {
                    this.requestType = 3;
                    // Each online request of type 3 starts with a budget of 5 retries.
                    this.requestRetries = 5;
                    this.startLoader();
                    started = true;
                } else {
                    // When online use is disabled, no request is started. The failure is recorded
                    // and the code falls through to return to the parent screen below.
                    started = false;
                    this.running = false;
                    this.requestFailed = true;
                }
            } else {
                started = false;
            }
            if (!started) {
                this.setCurrentScreen(this.activeScene.link);
                this.refreshMenu();
                return;
            }
        } else if ((itemFlags & 0x40000000) != 0) {
            this.requestUserStats();
        }
        if ((itemFlags & 0x8000) != 0) {
            this.showText(24);
        }
        if ((itemFlags & 0x4000) != 0) {
            this.showText(271);
        }
        if ((itemFlags & 0x10) != 0) {
            if (this.player.selectedCar != item.value) {
                if (!this.isSelectionLocked()) {
                    this.showText(257);
                }
            } else {
                this.showHelpText(216);
            }
        }
        if ((itemFlags & 0x1f00000) != 0) {
            int part = flagToIndex(itemFlags);
            int value = item.value;
            int car = this.player.selectedCar;
            int installed = this.player.colorTable[car][part];
            int price = this.cellTable[car][part];
            if (value != installed) {
                if (value <= 0) {
                    this.showText(214);
                } else if (this.player.points >= price) {
                    this.showText(213);
                } else {
                    this.showHelpText(111);
                }
            } else {
                this.showHelpText(215);
            }
            // Clearing itemFlags stops every later flag test, so an upgrade row only shows its
            // text and never navigates or previews.
            itemFlags = 0;
        }
        if ((itemFlags & 0x800) != 0) {
            this.repaintNow();
            this.initMenu(this.getTextFile(item.value), false);
        }
        if ((itemFlags & 0x20000) != 0) {
            this.showText(268);
        }
        if ((itemFlags & 0x100) != 0) {
            // A slot above the profile's difficulty level, or a value above that slot's unlocked
            // level, is ignored without feedback.
            if (this.selectedIndex > this.player.level || item.value > this.player.stagesCleared[this.selectedIndex]) {
                return;
            }
            // Each slot uses every second part index, so slot 1 maps to part 2.
            int part = this.selectedIndex * 2;
            this.setupPreview(4);
            this.configState.previewMode = 2;
            this.configState.setCareerRace(part, item.value);
            this.configState.rotationMode = 3;
            this.configState.lightMode = 2;
            this.configState.animated = true;
            TriangleStripArray strip = this.configState.strip;
            int level = this.configState.points;
            // Preview durations: slot 0 is 200, slot 1 is 1000 and slot 2 is 5000, plus 200, 300
            // or 350 for levels 1 to 3, and any other slot is 6000. For example, slot 2 at level 3
            // gives 5350.
            if (this.selectedIndex == 0) {
                this.configState.duration = 200;
            } else if (this.selectedIndex == 1 || this.selectedIndex == 2) {
                this.configState.duration = this.selectedIndex == 1 ? 1000 : 5000;
                if (level == 1) {
                    this.configState.duration += 200;
                } else if (level == 2) {
                    this.configState.duration += 300;
                } else if (level == 3) {
                    this.configState.duration += 350;
                }
            } else {
                this.configState.duration = 6000;
            }
        }
        if ((itemFlags & 8) != 0) {
            this.repaintNow();
            this.startNewLevel(8192);
        }
        // The back-link is pointed at the current scene before switching, so going back from the
        // target returns here.
        if ((itemFlags & 4) != 0 && item.link != null) {
            item.link.link = this.activeScene;
            this.setCurrentScreen(item.link);
        }
    }

    public final void run() {
        // Initialization runs once per object. If it throws, configFlag is set and the thread ends
        // before entering the loop.
        if (!this.initialized) {
            this.active = true;
            try {
                this.initialize();
            } catch (Exception e2) {
                e2.printStackTrace();
                this.configFlag = true;
                this.initialized = true;
                return;
            }
            this.active = false;
            this.animStep = 0;
            this.lastShowTime = System.currentTimeMillis();
            this.initialized = true;
        }
        GameWorld.debugEnabled = true;
        // The loop runs only while this thread is the registered gameThread, so replacing or
        // nulling gameThread stops it.
        while (this.gameThread == Thread.currentThread()) {
            // While busy is set, this continues without sleeping or repainting.
            if (this.busy) continue;
            if (this.configFlag) {
                // When paused, the loop exits without destroying the MIDlet. Otherwise resources
                // are released before notifyDestroyed.
                if (!GameWorld.paused) {
                    this.hideNotify();
                    this.releaseResources2();
                    engine.notifyDestroyed();
                    return;
                }
                break;
            }
            try {
                long currentTimeMillis = System.currentTimeMillis();
                int rawDelta = (int)(currentTimeMillis - this.lastShowTime);
                this.lastShowTime = currentTimeMillis;
                // abs covers a clock that steps backwards. The cap keeps one long stall from
                // advancing game time by more than 100 ms; for example, a 250 ms gap counts as
                // 100.
                int stepMs = Math.abs(rawDelta);
                if (stepMs > 100) {
                    stepMs = 100;
                }
                if (!this.active && !this.configFlag && this.visible) {
                    if (this.loaded) {
                        this.elapsedMs += stepMs;
                    }
                    try {
                        // Only one branch runs per frame, with 8192 taking precedence over 0x1000,
                        // which takes precedence over 16384.
                        frame: {
                            if ((this.flags & 8192) != 0) {
                                if (this.gameMode == 2) {
                                    // In loading mode, a pending reinit or an earlier load failure
                                    // frees everything and skips the rest of this frame.
                                    if (this.initialized2) {
                                        this.initialized2 = false;
                                        this.releaseResources();
                                        break frame;
                                    }
                                    if (this.loadFailed) {
                                        this.releaseResources();
                                        break frame;
                                    }
                                }
                                switch (this.gameMode) {
                                    case 3: {
                                        if (this.menuState != 0 && this.useGoalStr) {
                                            if (this.menuState == 1) {
                                                // menuOverlay 7 marks that option 4 was chosen. A
                                                // later menuState 1 clears it, while menuState 2
                                                // with it set resets player 0 and switches to scene
                                                // 4097.
                                                if (this.menuOverlay == 7) {
                                                    this.menuOverlay = (byte)0;
                                                } else {
                                                    this.cameraX2 = 0;
                                                    this.menuState = 2;
                                                }
                                            }
                                            if (this.menuState == 2) {
                                                if (this.menuOverlay != 7) {
                                                    switch (this.cameraX2) {
                                                        case 0: {
                                                            this.gameMode = this.lastMode;
                                                            this.resumeGame();
                                                            break;
                                                        }
                                                        case 3: {
                                                            this.repaintNow();
                                                            this.initMenu(this.getTextFile(1), false);
                                                            break;
                                                        }
                                                        case 1: {
                                                            if (this.lastMode == 2) break;
                                                            this.repaintNow();
                                                            this.startNewLevel(8192);
                                                            // Breaking out of the frame here skips the menuState
                                                            // and useGoalStr reset below.
                                                            break frame;
                                                        }
                                                        case 4: {
                                                            this.menuOverlay = (byte)7;
                                                        }
                                                    }
                                                } else {
                                                    this.players[0].state = 0;
                                                    this.repaintNow();
                                                    this.startNewLevel(4097);
                                                }
                                            }
                                            this.menuState = 0;
                                            this.useGoalStr = false;
                                        }
                                        break;
                                    }
                                    case 7: {
                                        this.updateIntro(stepMs);
                                        break;
                                    }
                                    case 8: {
                                        if (this.menuMode != 4) break;
                                        this.blinkCounter += stepMs;
                                        // blinkTimer drops once each time more than 30 ms have
                                        // gathered, and the remainder is discarded. At 16 ms
                                        // frames it drops every second frame.
                                        if (this.blinkCounter <= 30) break;
                                        this.blinkCounter = 0;
                                        --this.blinkTimer;
                                        break;
                                    }
                                    case 2: {
                                        try {
                                            this.runLoadingStep(stepMs);
                                        } catch (Exception exception2) {
                                            this.loadFailed = true;
                                        } catch (OutOfMemoryError outOfMemoryError) {
                                            this.loadFailed = true;
                                        }
                                        break;
                                    }
                                    case 4:
                                    case 5:
                                    case 6: {
                                        // Race updates stop once moneyCount leaves 0. elapsedMs
                                        // only grows while loaded, and passing 10000 ms increments
                                        // the count and resets the timer.
                                        if (this.moneyCount == 0) {
                                            this.updateRace(stepMs);
                                            if (this.elapsedMs > 10000) {
                                                ++this.moneyCount;
                                                this.elapsedMs = 0;
                                            }
                                        }
                                        break;
                                    }
                                    case 1: {
                                        this.updateRace(stepMs);
                                        break;
                                    }
                                }
                                break frame;
                            }
                            if ((this.flags & 0x1000) != 0) {
                                this.updateTimers2(stepMs);
                                break frame;
                            }
                            if ((this.flags & 16384) != 0) {
                                this.updateTimers(stepMs);
                            }
                        }
                    }
                    catch (Exception exception3) {
                        exception3.printStackTrace();
                        assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 446, exception3.toString());
                    }
                    catch (Error error) {
                        assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 446, error.toString());
                    }
                    // dirty2 is set even when the update threw, so the frame is still marked for
                    // drawing.
                    this.dirty2 = true;
                }
            }
            catch (Throwable throwable) {
                assertZeroWithError(0, "Run", 24637, throwable.toString());
            }
            ++this.animStep;
            if (!this.configFlag) {
                this.repaint();
                this.serviceRepaints();
                try {
                    // This targets about 16 ms per frame: a render taking 5 ms leads to an 11 ms
                    // sleep, and a render of 16 ms or more skips the sleep.
                    if (this.frameDuration < 16L) {
                        Thread.sleep(16L - this.frameDuration);
                    }
                    continue;
                }
                catch (Exception e3) {
                    e3.printStackTrace();
                    assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\thegamej2me.hpp", 1015, e3.toString());
                    continue;
                }
                catch (Error error) {
                    assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\thegamej2me.hpp", 1015, error.toString());
                    continue;
                }
            }
            // This is reached when configFlag became set during this iteration, and it shuts down
            // the same way as the check at the top of the loop.
            if (!GameWorld.paused) {
                this.hideNotify();
                this.releaseResources2();
                engine.notifyDestroyed();
            }
            break;
        }
    }

    public final void changeState(int newMode) {
        // The byte cast means only mode values from -128 to 127 survive unchanged. The modes used
        // here are 1 to 8.
        this.gameMode = (byte)newMode;
        if (newMode != 3) {
            this.repaintNow();
        }
        try {
            if (newMode == 1) {
                try {
                    this.scoreA = 0;
                    this.eventFlags = 0;
                    this.bonus2 = 0;
                    // Starting gameClock 1000 below elapsed and running two 100 ms race steps
                    // primes the race with 200 ms of simulation before the first drawn frame.
                    this.gameClock = this.elapsed - 1000;
                    this.clearMessage();
                    this.placeUnits();
                    this.elapsedTime = 0;
                    this.players[0].human = true;
                    this.players[0].model.needsUpdate = true;
                    for (int i = 0; i < 2; ++i) {
                        this.updateRace(100);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 708, exception.toString());
                } catch (Error error) {
                    assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 708, error.toString());
                }
            } else if (newMode == 2) {
                try {
                    this.repaintNow();
                    this.loadStep = -2;
                    this.eventFlags = 0;
                    this.invincible = false;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 716, exception.toString());
                } catch (Error error) {
                    assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 716, error.toString());
                }
            } else if (newMode == 3) {
                try {
                    this.eventFlags = 0;
                    this.elapsedMs = 0;
                    this.useGoalStr = false;
                    this.menuState = 0;
                    this.openPauseMenu();
                    this.stopSounds();
                    this.cameraX2 = 0;
                    this.menuOverlay = (byte)0;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 724, exception.toString());
                } catch (Error error) {
                    assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 724, error.toString());
                }
            } else if (newMode == 4 || newMode == 5 || this.gameMode == 6) {
                try {
                    this.startRace();
                } catch (Exception exception) {
                    exception.printStackTrace();
                    assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 732, exception.toString());
                } catch (Error error) {
                    assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 732, error.toString());
                }
            } else if (newMode == 7) {
                try {
                    this.inputIndex = (short)0;
                    this.cameraPreset = 0;
                    this.players[0].state = 0;
                    this.boostTimer = 0;
                    // This assumes effects holds at least 6 entries.
                    for (int i = 0; i < 6; ++i) {
                        this.effects[i].finished = true;
                    }
                    // A return of -1 from loading the resource data sends the player back to the
                    // menu, after which elapsedMs is still reset.
                    if (this.loadResourceData() == -1) {
                        this.returnToMenu();
                    }
                    this.elapsedMs = 0;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 740, exception.toString());
                } catch (Error error) {
                    assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 740, error.toString());
                }
            } else if (newMode == 8) {
                try {
                    // Images 2 and 8 are loaded once. dirtyMenu records this so unloadScene can
                    // release them as a pair.
                    if (!this.dirtyMenu) {
                        this.loadImageAt(2, false);
                        this.loadImageAt(8, false);
                        this.dirtyMenu = true;
                    }
                    // An ammo value of -5 stops further commands from being read.
                    if (this.ammo != -5) {
                        this.ammo = this.readNext();
                        this.runCommand(this.ammo);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 748, exception.toString());
                } catch (Error error) {
                    assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 748, error.toString());
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 751, exception.toString());
        } catch (Error error) {
            assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 751, error.toString());
        }
        // Every state except pause clears invincible and calls startGame.
        if (newMode != 3 && this.invincible) {
            try {
                this.invincible = false;
                this.startGame();
            } catch (Exception exception) {
                exception.printStackTrace();
                assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 760, exception.toString());
            } catch (Error error) {
                assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 760, error.toString());
            }
        }
    }

    private void releaseResources() {
        this.stripIndices = null;
        this.stripLengths = null;
        this.stripIndexCount = 0;
        this.stripLengthCount = 0;
        this.freeCache();
        this.releaseMeshes();
        this.freeCache();
        this.releaseSoundPlayers();
        // configState must be non-null here, because its difficultyLevel chooses the image to
        // release.
        this.releaseImageAt(this.configState.difficultyLevel);
        this.clearMessage();
        this.clearBuffers();
        if (this.meshes2 != null) {
            int meshSlot = this.meshes2.length - 1;
            while (meshSlot >= 0) {
                this.meshes2[meshSlot] = null;
                --meshSlot;
            }
            this.meshes2 = null;
        }
        // The players and enemies arrays are kept, but their entries are cleared and nulled. The
        // effects and meshes2 arrays are dropped entirely.
        if (this.players != null) {
            int playerSlot = this.players.length - 1;
            while (playerSlot >= 0) {
                if (this.players[playerSlot] != null) {
                    this.players[playerSlot].clearBuffers();
                    this.players[playerSlot] = null;
                }
                --playerSlot;
            }
        }
        if (this.enemies != null) {
            int enemySlot = this.enemies.length - 1;
            while (enemySlot >= 0) {
                if (this.enemies[enemySlot] != null) {
                    this.enemies[enemySlot].clearBuffers();
                    this.enemies[enemySlot] = null;
                }
                --enemySlot;
            }
        }
        if (this.effects != null) {
            int effectSlot = this.effects.length - 1;
            while (effectSlot >= 0) {
                this.effects[effectSlot] = null;
                --effectSlot;
            }
            this.effects = null;
        }
        if (this.bullets != null) {
            int n6 = this.bullets.length - 1;
            while (n6 >= 0) {
                --n6;
                this.bullets = null;
            }
            this.bullets = null;
        }
        // Collection and a short sleep come before initBuffers reallocates, so freed memory is
        // available for the new buffers.
        System.gc();
        try {
            Thread.sleep(10L);
        } catch (Exception exception) {
        }
        // Clearing loadFailed lets the next loading pass run instead of being released again on
        // the next frame.
        this.loadFailed = false;
        this.initBuffers();
    }

    private void unloadScene() {
        // Clearing visible first stops the run loop from updating this scene while it is being
        // torn down.
        this.visible = false;
        this.dirty2 = false;
        try {
            if ((this.flags & 8192) != 0) {
                this.returnToMenu();
                this.releaseBackBuffer();
                this.freeCache();
                this.releaseSoundPlayers();
                this.releaseImageAt(this.configState.difficultyLevel);
                this.clearMessage();
                this.clearBuffers();
                if (this.dirtyMenu) {
                    this.releaseImageAt(2);
                    this.releaseImageAt(8);
                    this.dirtyMenu = false;
                }
                int racerSlot = 0;
                // Only the first 3 entries are cleared, so both arrays must hold at least 3
                // entries when they are non-null.
                while (racerSlot < 3 && this.players != null) {
                    if (this.players[racerSlot] != null) {
                        this.players[racerSlot].clearBuffers();
                    }
                    ++racerSlot;
                }
                racerSlot = 0;
                while (racerSlot < 3 && this.enemies != null) {
                    if (this.enemies[racerSlot] != null) {
                        this.enemies[racerSlot].clearBuffers();
                    }
                    ++racerSlot;
                }
                if (this.stripIndices != null) {
                    this.stripIndices = null;
                }
                if (this.stripLengths != null) {
                    this.stripLengths = null;
                }
                this.stripIndexCount = 0;
                this.stripLengthCount = 0;
                this.stripTotal = 0;
                this.cameraProbe.clearArrays();
                this.altScene = null;
                this.boss = null;
                this.indexData = null;
                this.colorData = null;
                this.releaseMeshes();
                return;
            }
            if ((this.flags & 0x1000) != 0) {
                this.activeScene = null;
                this.releaseImageAt(338);
                this.releaseImageAt(332);
                this.releaseImageAt(318);
                this.releaseImageAt(326);
                this.releaseImageAt(322);
                this.releaseImageAt(286);
                this.releaseBackBuffer();
                this.gameReady = false;
                // During shutdown, signalled by configFlag, the menu is not rebuilt.
                if (!this.configFlag) {
                    this.releaseSoundPlayers();
                }
                // Marking loaded and setting sceneStep to 2 lets elapsedMs accumulate again in the
                // run loop.
                this.loaded = true;
                this.menuPhase = 2;
                this.controller = null;
                this.controller = null;
                System.gc();
                this.releaseMeshes();
                return;
            }
            if ((this.flags & 0x4000) != 0) {
                this.releaseImageAt(378);
                this.releaseImageAt(374);
                this.releaseImageAt(388);
                this.releaseImageAt(384);
            }
        } catch (Exception exception) {
            // Failures are reported rather than thrown, so unloading never propagates an exception
            // to its caller.
            exception.printStackTrace();
            assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 260, exception.toString());
        } catch (Error error) {
            assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 260, error.toString());
        }
    }

	private void initBuffers() {
		try {

			// Only the first set bit is handled, in the order 0x2000, 0x1000, 0x4000. Startup sets
			// flags to 0x4000, so the last branch runs then.
			if ((flags & 0x2000) != 0) {
				int pos;
				int i;
				initGraphics();
				createBackBuffer();

				sceneCounter = 0;
				restoreState();

				pos = readShortAt(446);
				// The upper 16 bits of the following entry give the byte length. For example,
				// 0x00200000 gives 32 bytes, which is 16 shorts.
				int len = (packedData[447] & 0xFFFF0000) >> 16;
				indexData = new short[len >> 1];
				for (int j = 0; j < len >> 1; ++j) {
					// The first value read becomes the low byte. For example, 0x34 then 0x12 gives
					// 0x1234.
					int low = readChar(pos);
					int high = readChar(pos);
					indexData[j] = (short) (low | (high << 8));
				}

				// The table is copied out before its data is released.
				releaseDataAt(446);
				pos = readShortAt(440);
				len = (packedData[441] & 0xFFFF0000) >> 16;
				colorData = new int[len >> 2];

				for (i = 0; i < len >> 2; ++i) {
					// Bytes are combined least significant first. For example, 0x11, 0x22, 0x33,
					// 0x44 gives 0x44332211.
					int byte0 = readChar(pos) << 0;
					int byte1 = readChar(pos) << 8;
					int byte2 = readChar(pos) << 16;
					int byte3 = readChar(pos) << 24;
					colorData[i] = byte0 | byte1 | byte2 | byte3;
				}


				releaseDataAt(440);
				gameMode = 2;
				changeState(2);
				enemies = new CarAppearance[3];
				players = new CarAppearance[3];
				camX = 0;
				camY = 0;
				camY2 = 0;
				cameraDistance2 = 0;
				defaultAngle = 0;
				shortBufA = null;
				indexStrip = null;
				frameX = 0;
				frameY = 0;
				averageEdge = 0;
				stepCount = 1;
				cameraProbe = new CarAppearance(false, false, false);
				altScene = new CarAppearance();
				boss = new CarAppearance();
				bullets = null;
				effects = null;
				cameraHeight = 0;
				cursorIndex = 0;
				eventFlags = 0;
				elapsed = 0;
				spawnTimer = 0;
				activeRacers = 0;
				gameClock = -100000L;
				bonus2 = 0;
				messageEndTime = 0;
				messageImage = -1;
				lastMode = 1;
				cameraReady = true;
				fading = false;
				configState.aiMode = false;
			} else if ((flags & 0x1000) != 0) {
				initGraphics();
				updateIntro();
			} else if ((flags & 0x4000) != 0) {
				createSoundPlayer(420);
				releaseSoundPlayers();

				// 0xFFFFFF9D is the int -99. That phase is kept and every other phase restarts at
				// 0.
				if (scenePhase != 0xFFFFFF9D)
					scenePhase = 0;

				dataCount = 1;
			}

			visible = true;
			dirty2 = false;
		} catch (Exception e) {
			e.printStackTrace();
			assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 222, e.toString());
		} catch (Error e) {
			assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 222, e.toString());
		}
	}

	private void initialize() {
		try {
			// animating is set only at the end, so once setup has completed, later calls return
			// here.
			if (animating)
				return;

			setFullScreenMode(true);
			screenWidth = getWidth();
			screenHeight = getHeight();
			clipX = 0;
			clipY = 0;
			clipWidth = screenWidth;
			clipHeight = screenHeight;
			assets = new CarAppearance(this);

			// data.bin: total byte length followed by big-endian ints
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/data.bin"));
			// The first int is the byte count. Only whole groups of 4 bytes become entries.
			int length = stream.readInt();
			int count = length >> 2;
			packedData = new int[length >> 2];
			byte[] raw = new byte[length];
			stream.readFully(raw);

			for (int i = 0; i < count; ++i) {
				int j = i << 2;
				// Lower bytes are masked so negative bytes do not sign-extend. For example, 01 02
				// 03 04 gives 0x01020304. Without the mask, a byte 0x80 would fill the upper bits
				// with ones.
				packedData[i] = raw[j] << 24 | (raw[j + 1] & 0xFF) << 16 | (raw[j + 2] & 0xFF) << 8 | raw[j + 3] & 0xFF;
			}

			stream.close();
			langIndex = -1;
			beginStep();
			// 96 bytes hold 24 big-endian ints.
			byte[] savedData = new byte[96];
			int[] intData = new int[24];
			boolean configRead;

			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore("config", false);
				store.getRecord(1, savedData, 0);
				store.closeRecordStore();
				configRead = true;
			} catch (RecordStoreNotFoundException e) {
				saveConfig();
				configRead = false;
			} catch (Exception e) {
				closeStore(store);
				langIndex = -1;
				beginStep();
				saveConfig();
				configRead = false;
			}

			if (configRead) {
				for (int i = 0; i < 24; ++i) {
					int j = i << 2;
					intData[i] = savedData[j] << 24 | (savedData[j + 1] & 0xFF) << 16 | (savedData[j + 2] & 0xFF) << 8 | savedData[j + 3] & 0xFF;
				}

				// The first int must be 38, or the stored config is overwritten with defaults.
				if (intData[0] == 38) {
					comboStarted = intData[1] != 0;
					volumeLevel = intData[2];
					comboStarted = true;
					// The cast keeps only the low 8 bits, sign-extended, so 255 becomes -1.
					langIndex = (byte) intData[3];
					assertTrue(true, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\system_java.hpp", 308);
				} else {
					saveConfig();
				}
			}

			setSoundLevel(volumeLevel);
			demoMode = false;
			visible = false;
			scenePhase = 0;
			catalogEnabled = false;
			catalogUrl = null;

			// Demo mode needs the property to be exactly "Y".
			if (engine.getAppProperty("UNITYDEMOMODE") != null && engine.getAppProperty("UNITYDEMOMODE").equals("Y"))
				demoMode = true;

			if (engine.getAppProperty("UNITYGAMECATALOGURL") != null) {
				catalogEnabled = true;
				catalogUrl = new String(engine.getAppProperty("UNITYGAMECATALOGURL"));
			}

			renderer = new CarAppearance(this, null);
			renderer.clearStatus();
			renderer.loadFont(548);
			engine.readAppProperties();
			menuPhase = 0;
			plateOverlayTimer = 0;
			plateOverlayPending = false;
			colorA = 16777215;
			initialTextColor = 8421504;
			gameReady = false;
			confirmed = false;
			menuOverlay = 0;
			loadImageAt(394, false);
			initStates();
			defaultColor = initialTextColor;
			savedY = colorA;
			money = 0;
			player = new CarAppearance(false);
			configState = new CarAppearance(this, false, false, false);
			levelMesh = null;
			worldTransform = new Transform();
			falling = false;
			itemShownB = false;
			attacking = false;
			dead = false;
			dirtyMenu = false;
			cameraPos = new int[3];
			angles = new int[3];
			inputIndex = 0;
			deltaA = new int[3];
			deltaB = new int[3];
			deltaC = new int[3];
			ease = new int[3];
			depths = new int[3];
			distTable = new int[3];
			tempTransform = new Transform();
			lightPos = new float[16];

			// Set before initBuffers, so the 0x4000 branch runs.
			flags = 16384;
			elapsedMs = 0;
			loaded = true;
			initBuffers();
			startTime = System.currentTimeMillis();
			currentTime = 0L;
			frameStamp = 1L;
			invertControls = false;
			animating = true;
			initialized2 = false;
			loadFailed = false;
			Bundlet.getDisplay(engine).setCurrent(this);
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}

	}

	private void updateTimers(int delta) {
		// A gap over 10 s, such as after a suspend, counts as 100 ms, so one long pause cannot
		// skip a phase.
		if (delta > 10000)
			delta = 100;

		if (dataCount <= 3000) {
			// These phases are pinned at 1000 and never time out. Only a key press setting 3001
			// moves them on. 0xFFFFFF9D is the int -99.
			if (scenePhase == 4 || scenePhase == 3 || scenePhase == 0xFFFFFF9D || scenePhase == 6)
				dataCount = 1000;
			else
				dataCount += delta;
		}

		if (scenePhase != 0) {
			if (scenePhase != 6) {
				if (scenePhase == 1) {
					loadImageAt(388, false);
					loadImageAt(384, false);
					loadImageAt(378, false);
					loadImageAt(374, false);
					maxDepth = 1;
					player.loadProfile();
					catalogEnabled = false;
					catalogUrl = null;

					if (engine.getAppProperty("UNITYGAMECATALOGURL") != null) {
						catalogEnabled = true;
						catalogUrl = new String(engine.getAppProperty("UNITYGAMECATALOGURL"));
					}

					// Phase 1 loads its resources once, then forces 3001 to advance on this same
					// tick.
					dataCount = 3001;
				}
			} else {
				updateState();
			}

			if (dataCount > 3000) {
				++scenePhase;
				dataCount = 0;

				if (scenePhase == 3) {
					boolean hasSavedLang;
					RecordStore store = null;
					try {
						store = RecordStore.openRecordStore("currentLanguage2", false);
						if (store.getNumRecords() == 1) {
							// The stored byte is sign-extended, so a value above 127 becomes
							// negative and fails the 0..4 check.
							selectedLanguage = store.getRecord(1)[0];
							store.closeRecordStore();

							// Five languages, matching the 0..4 bounds of languageCursor.
							if (selectedLanguage > -1 && selectedLanguage < 5) {
								hasSavedLang = true;
								setLanguage2(selectedLanguage);
							} else {
								hasSavedLang = false;
								selectedLanguage = 0;
							}
						} else {
							store.closeRecordStore();
							selectedLanguage = 0;
							hasSavedLang = false;
						}
					} catch (Exception e) {
						hasSavedLang = false;
						closeStore(store);
						clearLanguageStore();
						selectedLanguage = 0;
					}

					if (!hasSavedLang) {
						if (isIpcCommunity() || isSprCommunity()) {
							setLanguage2(0);
							saveLanguage();
							++scenePhase;
						}
					} else {
						setLanguage(selectedLanguage);
						// With a saved language, the extra increment skips the language screen and
						// goes straight to phase 4. Without one, phase 3 stays and shows the
						// selection, unless mode two or three picks language 0.
						++scenePhase;
					}
				}

				// Phase 5 is always skipped; the sound answer of phase 4 is stored on the way.
				if (scenePhase == 5) {
					saveConfig();
					++scenePhase;
				}

				if (scenePhase == 6) {
					if (communityEnabled) {
						boolean hasName;

						// charBuf holds 11 slots and charBuf2 holds 10. choices maps keypad digits
						// 0..9 to their letter groups.
						scenePhase = 6;
						for (int slot = 0; slot < 11; ++slot)
							charBuf[slot] = ' ';

						for (int slot = 0; slot < 10; ++slot)
							charBuf2[slot] = ' ';

						charIndex2 = -1;
						inputLength = -1;
						lastTapTime = 0;
						choices[0] = "0_";
						choices[1] = "1";
						choices[2] = "ABC2";
						choices[3] = "DEF3";
						choices[4] = "GHI4";
						choices[5] = "JKL5";
						choices[6] = "MNO6";
						choices[7] = "PQRS7";
						choices[8] = "TUV8";
						choices[9] = "WXYZ9";
						inputState = 4;
						menuTimer = elapsedMs;

						if (communityEnabled) {
							if (!cancelled) {
								new String(player.nicknameChars);
								blinking = true;
								hasName = false;

								// A name counts as present if any of the first 15 nicknameChars
								// entries is nonzero.
								for (int slot = 0; slot < 15; ++slot) {
									if (player.nicknameChars[slot] != 0) {
										hasName = true;
										break;
									}
								}

								if (!hasName) {

									{
										dataCount = 1;
										repaint();
										serviceRepaints();
									}

									nameReady = false;
									blinking = false;
									playerName = engine.getNickname();
									nameReady = playerName != null && playerName.length() > 0;
								} else {
									playerName = new String();

									for (int slot = 0; slot < 15; ++slot) {
										if (player.nicknameChars[slot] != 0 && player.nicknameChars[slot] != 0)
											playerName = new StringBuffer().append(playerName).append(player.nicknameChars[slot]).toString();
									}

									nameReady = true;
								}
							}

							if (!nameReady) {
								inputState = !blinking ? 7 : 5;
							} else {
								inputState = 6;
								depth = 0;
							}
						} else {
							requestRedraw();
							initStates();
						}

						isSecond = true;
					} else {
						scenePhase = 7;
					}
				}

				dataCount = 0;
			}

			// From phase 9 on, control passes on through pauseGame(4096).
			if (scenePhase >= 9)
				pauseGame(4096);
		}
	}

	@Override
	public final synchronized void keyPressed(int keyCode) {
		int flag = 0;
		try {
			boolean handled = false;

			// Key codes whose bits 4..19 equal 0x90000 keep flag at 0.
			if ((keyCode & 0xFFFF0) != 589824)
				flag = keyToFlag(keyCode);

			if (visible) {
				// cheat entry: once the first key matched, the typed keys are compared against the code table
				if (cheatKeyIndex >= 1) {
					int candidate = 0;
					int last = cheatKeyIndex - 1;
					tileIndex[last] = flag;
					cheatKeyIndex++;
					boolean matched;
					int command;

					while (true) {
						matched = false;
						if (candidate >= 19) {
							command = -1;
							break;
						}

						matched = true;
						for (int pos = 0; pos <= last; ++pos) {
							if (tileMap[candidate][pos] != tileIndex[pos]) {
								matched = false;
								break;
							}
						}

						// A row whose prefix matches but is not yet terminated keeps the search
						// going. After 5 stored keys with no match, the entry resets.
						if (matched && tileMap[candidate][last + 1] == -1) {
							command = candidate;
							break;
						}

						candidate++;
					}

					// A matched code consumes the key, so it never reaches the menu handlers.
					// Unmatched keys still do.
					if (matched) {
						applyCheat(command);
						cheatKeyIndex = 0;
						handled = true;
					} else if (last >= 4) {
						cheatKeyIndex = 0;
					}
				} else {
					// This branch runs only while the index is 0, so only cheatSequence[0] is
					// compared here.
					if (flag != cheatSequence[cheatKeyIndex])
						cheatKeyIndex = 0;
					else
						cheatKeyIndex++;
				}

				if (!handled) {
					if ((flags & 0x2000) != 0) {
						handleMenuInput(flag);
					} else if ((flags & 0x1000) != 0) {
						handleKeys(flag);
					} else if ((flags & 0x4000) != 0) {
						if (scenePhase == 6) {
							handleMenuKeys(flag);
						} else if (scenePhase < 9 && (dataCount >= 1000 || scenePhase != 2 && scenePhase != 7 && scenePhase != 8) && dataCount >= 400) {
							if (scenePhase == 3) {
								// Both cursor checks run, so a flag with bits in both groups moves
								// the cursor twice, still clamped to 0..4.
								if ((flag & 0x80) != 128 && (flag & 0x100) != 256 && (flag & 0x200000) != 2097152) {
									if (((flag & 4) == 4 || (flag & 0x100000) == 1048576) && languageCursor > 0)
										languageCursor--;
									else if (((flag & 8) == 8 || (flag & 0x400000) == 4194304) && languageCursor < 4)
										languageCursor++;

									if (((flag & 1) == 1 || (flag & 0x40000) == 262144) && languageCursor > 0)
										languageCursor--;
									else if (((flag & 2) == 2 || (flag & 0x1000000) == 16777216) && languageCursor < 4)
										languageCursor++;
								} else {
									// The choice is stored before it is applied. Resetting
									// dataCount starts the next phase's timer from zero.
									setLanguage2(languageCursor);
									saveLanguage();
									setLanguage(languageCursor);
									dataCount = 0;
									scenePhase++;
								}
							} else if (scenePhase != 99) {
								if (scenePhase == 4) {
									// 0x40 picks 0. 0x80 keeps the current value, or 2 if it is
									// not positive. Either way, 3001 advances the phase on the
									// next timer tick.
									if ((flag & 0x80) != 128) {
										if ((flag & 0x40) == 64) {
											volumeLevel = 0;
											setSoundLevel(volumeLevel);
											dataCount = 3001;
										}
									} else {
										if (volumeLevel <= 0)
											volumeLevel = 2;

										setSoundLevel(volumeLevel);
										dataCount = 3001;
									}
								} else {
									dataCount = 3001;
								}
							}
						}
					}
				}
			}
		} catch (Throwable throwable) {
			// Any throwable is reported and swallowed, so the repaint check below still runs.
			assertZeroWithError(0, "keyPressed", 24342, throwable.toString());
		}

		if (needsRepaint) {
			needsRepaint = false;
			repaint();
		}

	}

	private void handleScrollInput(int keyBits) {
		boolean commandAccepted;

		// Keys are ignored until 400 ms have passed, so a press that closed the previous screen
		// cannot also act on this one.
		if (elapsedMs >= 400) {
			if ((keyBits & 0x80) == 128 || (keyBits & 0x100) == 256 || (keyBits & 0x200000) == 2097152) {
				if (menuMode == 1 || menuMode == 4) {
					int prevScrollPos = scrollPos;

					// With more than three lines left, confirm first scrolls up to three lines,
					// capped at bonus - 1. It only returns if the position moved; otherwise it
					// falls through and runs commands.
					if (prevScrollPos + 3 < bonus) {
						for (int step = 0; step <= 2; ++step) {
							if (scrollPos < bonus - 1)
								++scrollPos;
						}

						if (prevScrollPos != scrollPos)
							return;
					}
				}

				// Commands are read and run until one is accepted or the -5 end marker comes back.
				do {
					ammo = readNext();
					commandAccepted = runCommand(ammo);
				} while (!commandAccepted && ammo != -5);

				// an accepted command goes on to the up/down handling below
				if (!commandAccepted)
					return;
			}

			if ((menuMode == 1 || menuMode == 4) && ((keyBits & 1) == 1 || (keyBits & 0x40000) == 262144) && scrollPos > 0)
				--scrollPos;

			// Down stops at bonus - 3, so the last page never scrolls past its final lines.
			if ((menuMode == 1 || menuMode == 4) && ((keyBits & 2) == 2 || (keyBits & 0x1000000) == 16777216) && bonus > 2 && scrollPos < bonus - 2 - 1)
				++scrollPos;
		}
	}

	private void handleMenuInput(int keyBits) {
		if (gameMode == 1) {
			handleRaceKeys(keyBits);
		} else if (gameMode == 2) {
			handleKeyMode2(keyBits);
		} else if (gameMode == 3) {
			if (elapsedMs >= 400) {
				elapsedMs = 0;
				if (menuOverlay != 1) {
					if ((keyBits & 0x40) == 64) {
						menuState = 1;
						return;
					}

					if (menuOverlay == 7) {
						if ((keyBits & 0x80) == 128) {
							menuState = 2;
							return;
						}
					} else if ((keyBits & 0x80) != 128 && (keyBits & 0x100) != 256 && (keyBits & 0x200000) != 2097152 && (keyBits & 0x200) != 512) {
						if ((keyBits & 1) == 1 || (keyBits & 0x40000) == 262144) {
							// Moves up through entries 0..4 with wraparound, skipping those
							// allowsKey rejects. At least one entry must be allowed, or this loop
							// never ends.
							do {
								--cameraX2;
								if (cameraX2 < 0)
									cameraX2 = 4;
							} while (!allowsKey(cameraX2));

							return;
						}

						if ((keyBits & 2) == 2 || (keyBits & 0x1000000) == 16777216) {
							do {
								++cameraX2;
								if (cameraX2 >= 5)
									cameraX2 = 0;
							} while (!allowsKey(cameraX2));

							return;
						}

						if (cameraX2 == 2) {
							if ((keyBits & 4) != 4 && (keyBits & 0x100000) != 1048576) {
								if ((keyBits & 8) != 8 && (keyBits & 0x400000) != 4194304)
									return;

								// volumeLevel stays within 0..5. Reaching 0 also opens the pause
								// menu.
								if (volumeLevel < 5) {
									volumeLevel++;
									comboStarted = true;
									setSoundLevel(volumeLevel);
									applySoundVolume(false);
								}
							} else {
								if (volumeLevel > 0) {
									volumeLevel--;
									setSoundLevel(volumeLevel);
									applySoundVolume(false);
								}

								if (volumeLevel == 0)
									openPauseMenu();
							}

							// Runs after every left/right press on entry 2, even when volumeLevel
							// was already at a bound.
							saveConfig();
							playSound(417);
							return;
						}
					} else if (cameraX2 != 2) {
						menuState = 2;
						return;
					}
				} else {
					if ((keyBits & 1) != 1 && (keyBits & 0x40000) != 262144) {
						if ((keyBits & 2) == 2 || (keyBits & 0x1000000) == 16777216) {
							// Scrolling stops once the rows that fit (barHeight / rowHeight) reach
							// saveSlots. rowHeight must not be zero.
							if (cursor3 + barHeight / rowHeight < saveSlots)
								++cursor3;
						}
					} else if (cursor3 > 0) {
						--cursor3;
						if (cursor3 < 0)
							cursor3 = 0;
					}

					if ((keyBits & 0x40) == 64 || (keyBits & 0x200) == 512) {
						resetState();
						return;
					}
				}
			}
		} else if (gameMode == 8) {
			handleScrollInput(keyBits);
		} else if (gameMode == 7) {
			handleKey(keyBits);
		} else if (gameMode == 4 || gameMode == 5 || gameMode == 6) {
			if (elapsedMs >= 400) {
				// resultPage is a small stage counter: 0, then 1, then any other value. Each stage
				// takes a confirm press and resets elapsedMs, so the 400 ms gate applies again.
				if (resultPage == 0) {
					if ((keyBits & 0x80) == 128 || (keyBits & 0x100) == 256 || (keyBits & 0x200000) == 2097152) {
						if (CarAppearance.fastForward) {
							// Pushes elapsedMs past the 400 ms gate without advancing the stage.
							elapsedMs = 10000;
							return;
						}

						elapsedMs = 0;
						resultPage++;
						if (!collisionActive && configState.cosYaw == 2) {
							selectScript(3);
							changeState(8);
							return;
						}
					}
				} else if (resultPage == 1) {
					if ((keyBits & 0x80) == 128 || (keyBits & 0x100) == 256 || (keyBits & 0x200000) == 2097152) {
						elapsedMs = 0;
						resultPage = 0;
						if (!demoMode) {
							if (configState.cosYaw == 2) {
								if (!collisionActive)
									selectScript(3);

								changeState(8);
								return;
							}

							startNewLevel(4097);
						} else {
							startNewLevel(4097);
							setCurrentScreen(cursor2);
						}

						money = 0;
						return;
					}
				} else {
					if ((keyBits & 0x80) == 128 && collisionActive)
						if (configState.cosYaw != 2) {
							startNewLevel(4097);
							money = 0;
							return;
						} else {
							startNewLevel(131072);
							return;
						}

					if ((keyBits & 0x80) == 128 || (keyBits & 0x100) == 256 || (keyBits & 0x200000) == 2097152) {
						startNewLevel(4097);
						return;
					}
				}
			}
		}

	}
    /**
     * Per-tick update, with delta in ms. It drives the slot-switch deadline, the collision dialog,
     * key repeat and text auto-scroll.
     */
    private void updateTimers2(int delta) {
        elapsedAccum += delta;
        if (menuPhase == 3) {
            if (debugEnabled2) {
                showHelpText(124);
                debugEnabled2 = false;
            }
            if (activeScene != null){
                if (activeScene.type == 2) {
                    if (lastInput == 0x20000) {
                        delayCounter += 5;
                    } else if (lastInput == 0x80000) {
                        delayCounter -= 5;
                    } else if (lastInput == 0x40000) {
                        delayCounter = 0;
                    }
                } else {
                    difficulty += (delta >> 1);
                }
            }
            tickIdle(delta);

            // After the deadline passes, the pending menuSelect becomes the default slot and its
            // model is loaded. This happens once, because inputLocked and dialogShown are cleared.
            if (inputLocked && dialogShown && deadline < elapsedAccum) {
                controller.resetPalette();
                defaultSlot = menuSelect;
                controller.resetState(player.colorTable[defaultSlot]);
                controller.setModel(defaultSlot, true, true);

                inputLocked = false;
                dialogShown = false;
                ready = true;
                System.gc();
            }

            // A collision opens a two-option confirm dialog (menuOverlay 4) with text 176. The
            // previous state is kept in lastState, and option 0 starts selected.
            if (flags != 0x1002 && menuOverlay == 0 && collided) {
                if (dirty) {
                    if (!cancelled) {
                        String msg = strings[176];
                        lastState = menuOverlay;

                        byte state = 4;
                        menuOverlay = state;
                        labelIndex = 0;
                        inputText2 = msg;


                        // textWidth is used below as the row count of the dialog text, and
                        // charLimit as the number of rows shown at once.
                        textWidth = renderer.wrapText(inputText2, 0, inputText2.length(), screenWidth - 40, textY + 3, 1, 0);
                        charIndex = 0;
                        charLimit = lineSpacing;
                    } else {
                        collided = false;
                    }
                } else {
                    collided = false;
                }
            }
        } else {
            // Unless in demo mode, the intro moves on by itself after 10 s, taking the same first
            // steps as a key press.
            if (menuPhase == 1 && elapsedMs > 10000 && !checkDemoMode()) {
                releaseImageAt(368);
                menuPhase++;
                copyTextToBuffer();
                updateIntro();
                return;
            }
            // The deadline is only refreshed while menuPhase is not 3. In state 3 it therefore
            // holds a time 2000 ms after the last earlier tick, which delays the slot switch
            // above.
            deadline = (elapsedAccum + 2000);
        }

        // Key repeat for held directions. cameraMode records the direction from handleKeys, and
        // cameraFlag counts the ms since that press. Text screens repeat every 100 ms. Other
        // screens wait 400 ms, and after that repeat on every tick, because cameraFlag is not
        // reset on this path.
        if (menuOverlay < 3) {
            if (!fadeOut) {
                cameraFlag += delta;
                if (menuOverlay == 1) {
                    if (cameraFlag > 100) {
                        cameraFlag = 0;
                        if ((cameraMode & 1) == 1 || (cameraMode & 0x40000) == 262144) {
                            if (cursor3 > 0) cursor3--;
                            if (cursor3 < 0) cursor3 = 0;
                            return;
                        }
                        if ((cameraMode & 2) == 2 || (cameraMode & 0x1000000) == 16777216) {
                            // barHeight / rowHeight is the number of visible rows, so rowHeight
                            // must not be zero. Scrolling down stops once the last visible row
                            // reaches the total row count.
                            if (cursor3 + barHeight / rowHeight < saveSlots) {
                                cursor3 = cursor3 + 1;
                            }
                        }
                    }
                } else if (cameraFlag > 400) {
                    if (activeScene == cursor2) {
                        if ((cameraMode & 4) == 4 || (cameraMode & 0x100000) == 1048576) {
                            selectPrev();
                            return;
                        }
                        if ((cameraMode & 8) == 8 || (cameraMode & 0x400000) == 4194304) {
                            selectNext();
                            return;
                        }
                    } else {
                        if ((cameraMode & 1) == 1 || (cameraMode & 0x40000) == 262144) {
                            selectPrev();
                            return;
                        }
                        if ((cameraMode & 2) == 2 || (cameraMode & 0x1000000) == 16777216) {
                            selectNext();
                            return;
                        }
                        if ((cameraMode & 4) == 4 || (cameraMode & 0x100000) == 1048576) {
                            decrementSelection();
                            return;
                        }
                        if ((cameraMode & 8) == 8 || (cameraMode & 0x400000) == 4194304) {
                            incrementSelection();
                            return;
                        }
                    }
                }
            } else {
                // labelX is fixed point with 8 fraction bits, as the shift below shows, so 4608
                // units per second is 18 pixels per second. For example, a 50 ms tick gives 4608 *
                // 50 / 1000 = 230 units, just under one pixel.
                int displ = (4608 * delta / 1000);
                labelX -= displ;
                // Once a full row has scrolled off, the offset restarts at zero and the top row
                // index moves on by one. Past the last row, auto-scroll ends and the screen is
                // closed as if key bit 0x40 had been pressed, which handleKeys ignores while
                // elapsedMs is below 400.
                if ((labelX >> 8) <= -rowHeight) {
                    labelX = 0;
                    cursor3++;
                    if (cursor3 >= saveSlots) {
                        fadeOut = false;
                        handleKeys(0x40);
                    }
                }
            }
        }
    }

    private void handleKeys(int keys) {
        // All input is dropped during the first 400 ms of elapsedMs.
        if (elapsedMs < 400) return;

        lastInput = keys;
        if (0 != 0) {
            restoreState();
        }
        // The first key after the intro moves on to state 2. In demo mode it also sets up
        // configState and pauses the game.
        if (menuPhase == 1) {
            releaseImageAt(368);
            menuPhase++;
            copyTextToBuffer();
            if (checkDemoMode()) {
                int idx = player.soundTime * 2;
                selectScript(4);
                configState.cosYaw = 2;
                configState.setDemoRace(idx, -1);
                TriangleStripArray car = configState.stripArray;
                configState.heightY = 3;
                configState.colorB = 2;
                configState.reversing = true;
                TriangleStripArray body = configState.stripArray;
                repaintNow();
                pauseGame(8192);
            } else {
                updateIntro();
            }
            return;
        } else if (menuPhase == 3) {
            // Scenes 20, 22, 24 and 25 ignore input while canContinue() holds. Scenes 20 and 24
            // also ignore every key without bit 0x40.
            if ((activeScene.type == 24 && (keys & 0x40) != 64) || ((activeScene.type == 20 || activeScene.type == 24
                || activeScene.type == 22 || activeScene.type == 25) && canContinue())
                || (activeScene.type == 20 && (keys & 0x40) != 64))
            {
                return;
            }

            if ((keys & 0x80) == 128) {
                if (activeScene.type == 20 || activeScene.type == 24) {
                    return;
                }
                // The 0x80 bit skips ahead, by three scenes from scene 21 and by two scenes from
                // scene 22.
                if (activeScene.type == 21) {
                    int i = 0;
                    while (i < 3) {
                        goNextScene();
                        i++;
                    }
                    return;
                }
                if (activeScene.type == 22) {
                    int i = 0;
                    while (i < 2) {
                        goNextScene();
                        i++;
                    }
                    return;
                }
            }

            if (activeScene.type == 25) {
                if ((((keys & 1) == 1 || (keys & 0x40000) == 262144) && scrollPos > 0)) {
                    scrollPos--;
                }
                // Seven rows are visible, so scrolling down stops when the last visible row
                // reaches bonus. For example, bonus 10 allows scrollPos up to 3.
                if (((keys & 2) == 2 || (keys & 0x1000000) == 16777216) && bonus > 7 && (scrollPos + 7 < bonus)) {
                    scrollPos++;
                }
            }

            // Confirm dialog. Only the accept bits with option 1 selected run processCommand.
            // Every other closing key clears the pending reset. Both ways return to menuOverlay 0.
            if (menuOverlay == 4) {
                if ((keys & 0x80) == 128 || (keys & 0x40) == 64 || (keys & 0x100) == 256 ||
                    (keys & 0x200000) == 2097152 || (keys & 0x200) == 512) {
                    menuOverlay = lastState;
                    if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
                        if (labelIndex == 1) {
                            menuOverlay = 0;
                            processCommand();
                        } else {
                            menuOverlay = 0;
                            clearPendingReset();
                        }
                    } else {
                        menuOverlay = 0;
                        clearPendingReset();
                    }
                }
                if (((keys & 4) == 4 || (keys & 0x100000) == 1048576) && labelIndex < 1) {
                    labelIndex++;
                }
                if (((keys & 8) == 8 || (keys & 0x400000) == 4194304) && labelIndex > 0) {
                    labelIndex--;
                }
                if (((keys & 1) == 1 || (keys & 0x40000) == 262144) && charIndex > 0) {
                    charIndex--;
                }
                // Scrolling stops while charIndex + lineSpacing >= textWidth - 1. For example,
                // textWidth 8 and lineSpacing 4 let charIndex reach 3.
                if (((keys & 2) != 2 && (keys & 0x1000000) != 16777216) || textWidth <= lineSpacing || charIndex + lineSpacing >= textWidth - 1) {
                    return;
                }
                charIndex++;
                return;
            } else if (menuOverlay == 5) {
                if ((keys & 0x80) == 128 || (keys & 0x40) == 64 || (keys & 0x100) == 256 ||
                    (keys & 0x200000) == 2097152 || (keys & 0x200) == 512) {
                    // Accept first moves down by up to one page, limited to textWidth -
                    // lineSpacing - 1, and then closes the text.
                    int pad = 0;
                    while (pad < lineSpacing) {
                        if (charIndex < textWidth - lineSpacing - 1) {
                            charIndex++;
                        }
                        pad++;
                    }
                    menuOverlay = lastState;
                    menuOverlay = 0;
                    if (confirmed) {
                        confirmed = false;
                    }
                }
                if (((keys & 1) == 1 || (keys & 0x40000) == 262144) && charIndex > 0) {
                    charIndex--;
                }
                // The limit here is textWidth - 1, unlike the page-based limit used in the confirm
                // dialog.
                if (((keys & 2) != 2 && (keys & 0x1000000) != 16777216) || textWidth <= lineSpacing || charIndex >= textWidth - 1) {
                    return;
                }
                charIndex++;
                return;
            } else if (menuOverlay == 1) {
                // On the text screen keys only set the repeat direction, and only when not
                // auto-scrolling. Releasing all directions stops the repeat.
                if (!fadeOut) {
                    if ((keys & 1) != 1 && (keys & 0x40000) != 262144) {
                        if ((keys & 2) != 2 && (keys & 0x1000000) != 16777216) {
                            cameraMode = 0;
                            cameraFlag = 0;
                        } else {
                            cameraMode = 2;
                        }
                    } else {
                        cameraMode = 1;
                    }
                }
                if ((keys & 0x40) != 64 && (keys & 0x200) != 512) {
                    return;
                }
                resetState();
                flags = 4096;
                return;
            } else {
                // Each direction also sets cameraMode and resets cameraFlag, so that holding the
                // key repeats through updateTimers2.
                if (activeScene == cursor2) {
                    if ((keys & 4) == 4 || (keys & 0x100000) == 1048576) {
                        selectPrev();
                        cameraMode = 4;
                        cameraFlag = 0;
                    } else if ((keys & 8) == 8 || (keys & 0x400000) == 4194304) {
                        selectNext();
                        cameraMode = 8;
                        cameraFlag = 0;
                    }
                } else {
                    if ((keys & 4) == 4 || (keys & 0x100000) == 1048576) {
                        decrementSelection();
                        cameraMode = 4;
                        cameraFlag = 0;
                    } else if ((keys & 8) == 8 || (keys & 0x400000) == 4194304) {
                        incrementSelection();
                        cameraMode = 8;
                        cameraFlag = 0;
                    }
                    if ((keys & 1) == 1 || (keys & 0x40000) == 262144) {
                        selectPrev();
                        cameraMode = 1;
                        cameraFlag = 0;
                    }
                    if ((keys & 2) == 2 || (keys & 0x1000000) == 16777216) {
                        selectNext();
                        cameraMode = 2;
                        cameraFlag = 0;
                    }
                }
                if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
                    dispatchFlags();
                }
                if ((keys & 0x40) == 64 || (keys & 0x200) == 512) {
                    goNextScene();
                }
                return;
            }
        }
    }

    private void handleMenuKeys(int keys) {
        switch (inputState) {
            case 1:
                if ((keys & 0x40) == 64) {
                    inputState = 7;
                    return;
                }
                if ((keys & 0x80) == 128) {
                    inputState = 4;
                    menuTimer = elapsedMs;
                    // The first argument is charBuf's first 10 characters with spaces removed, so
                    // charBuf must hold at least 10 characters. The second argument is all of
                    // charBuf2, spaces included, and is passed only in modes two and three.
                    String typedName = new String("");
                    int j = 0;
                    while (j < 10) {
                        if (charBuf[j] != ' ') {
                            typedName = new StringBuffer().append(typedName).append(charBuf[j]).toString();
                        }
                        j++;
                    }
                    String typedPin = new String("");
                    j = 0;
                    while (j < 10) {
                        if (charBuf2[j] != ' ') {
                            typedPin = new StringBuffer().append(typedPin).append(charBuf2[j]).toString();
                        }
                        j++;
                    }
                    String paddedPin = new String(charBuf2);
                    cancelled = false;
                    if (isIpcCommunity() || isSprCommunity()) {
                        startLoad(typedName, paddedPin);
                    } else {
                        startLoad(typedName, null);
                    }
                } else if ((isIpcCommunity() || isSprCommunity()) && ((keys & 2) == 2 || (keys & 1) == 1)) {
                    boolean target;
                    if (isSecond) {
                        target = false;
                    } else {
                        target = true;
                    }
                    isSecond = target;
                } else {
                    handleKeyInput(keys);
                }
                return;
            case 2:
                if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
                    int prev = scrollPos;
                    // Pages forward by seven rows. With bonus 10 and scrollPos 0, a single page
                    // moves to 7, leaving three rows shown. Only when no row moved does the key
                    // fall through to tick().
                    if (scrollPos + 7 < bonus) {
                        int i = 0;
                        while (i < 7) {
                            if (scrollPos < bonus) {
                                scrollPos++;
                            }
                            i++;
                        }
                        if (prev != scrollPos) return;
                    }
                    tick();
                }
                if (((keys & 1) == 1 || (keys & 0x40000) == 262144) && scrollPos > 0) {
                    scrollPos--;
                }
                if (((keys & 2) == 2 || (keys & 0x1000000) == 16777216) && bonus > 7 && scrollPos + 7 < bonus) {
                    scrollPos++;
                }
                return;
            case 3:
                if ((keys & 0x40) == 64 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
                    inputState = 1;
                }
                return;
            // Keys are ignored in this state.
            case 4: {
                return;
            }
            case 5: {
                if ((keys & 0x80) == 128) {
                    requestRedraw();
                    this.scenePhase++;
                }
                return;
            }
            case 6:
                if ((keys & 1) == 1 || (keys & 0x40000) == 262144) {
                    if (depth > 0) {
                        depth--;
                    }
                    return;
                }
                if ((keys & 2) == 2 || (keys & 0x1000000) == 16777216) {
                    if (depth < maxDepth) {
                        depth++;
                    }
                    return;
                }
                if ((keys & 0x100) != 256 && (keys & 0x200000) != 2097152 && (keys & 0x80) != 128) {
                    return;
                }
                // Depth 0 just calls tick(). Depth 1 also redraws and reinitialises first. Deeper
                // entries do nothing.
                switch (depth) {
                    case 0:
                        break;
                    case 1:
                        requestRedraw();
                        initStates();
                        break;
                    default:
                        return;
                }
                tick();
                return;
            case 7:
                if ((keys & 1) != 1 && (keys & 0x40000) != 262144) {
                    if ((keys & 2) == 2 || (keys & 0x1000000) == 16777216) {
                        if (depth < maxDepth) {
                            depth++;
                        }
                    } else if ((keys & 0x100) == 256 || (keys & 0x200000) == 2097152 || (keys & 0x80) == 128) {
                        // Depth 0 returns to input state 1. Depth 1 redraws and calls tick().
                        switch (depth) {
                            case 0:
                                inputState = 1;
                                break;
                            case 1:
                                requestRedraw();
                                tick();
                                break;
                            default:
                                break;
                        }
                    }
                } else if (depth > 0) {
                    depth--;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Ignored once cancelled. A code equal to requestArg sets running and the result message. A code
     * outside the text ranges gives an empty message. Any other code sets requestFailed.
     */
    public final void handleResponse(int code) {
        if (!cancelled) {
            flashing = false;
            if (code == requestArg) {
                String text = new String("");
                if (currentState != 1) {
                    // result strings 1..10 are stored from index 166 on
                    if (code >= 1 && code <= 10) {
                        text = new StringBuffer().append(text).append(strings[165 + code]).toString();
                    }
                } else if (code >= 1 && code <= 5) {
                    // alternative result strings 1..5 are stored from index 128 on
                    text = new StringBuffer().append(text).append(strings[127 + code]).toString();
                }
                running = true;
                challengeText = text;
                return;
            }
            requestFailed = true;
        }
    }

    /**
     * Loads up to 128 lines from path, applies the backslash codes, and records each line's row
     * count and style in labelOffsets. It then opens the text screen at the top, with menuOverlay 1.
     */
    private void initMenu(String path, boolean autoScroll) {
        baseX = 4;
        defaultColor = initialTextColor;
        savedY = colorA;
        System.gc();
        labels = new String[128];
        labelOffsets = new int[128];
        labelLineCount = loadStrings(labels, path, 128);
        int lineFlags = 0;
        // saveSlots ends up as the sum of all wrapped rows plus one. The scroll limits and the row
        // clamp in drawMenuItems both depend on this total.
        saveSlots = 1;
        for (int line = 0; line < labelLineCount; line++) {
            // The \h style (0x500) applies to one line only and is dropped at the next line. The
            // \c style lasts until a \l line clears it.
            if ((lineFlags & 0x500) == 1280) {
                lineFlags &= ~0x500;
            }
            // lines starting with a backslash are control codes or placeholders
            if (labels[line].length() >= 2 && labels[line].charAt(0) == '\\') {
                boolean stripCode = true;
                // The \a, \n and \v codes replace the whole line with the engine property. Every
                // other code only has its two marker characters removed.
                switch (labels[line].charAt(1)) {
                    case 'a':
                        labels[line] = new StringBuffer().append("").append(engine.getAppProperty("MIDlet-Name")).toString();
                        stripCode = false;
                        break;
                    case 'c':
                        lineFlags = 256;
                        break;
                    case 'h':
                        lineFlags = 1280;
                        break;
                    case 'l':
                        lineFlags &= ~0x100;
                        break;
                    case 'n':
                        labels[line] = new StringBuffer().append("v").append(engine.getAppProperty("MIDlet-Version")).toString();
                        stripCode = false;
                        break;
                    case 'v':
                        labels[line] = new StringBuffer().append("").append(engine.getAppProperty("MIDlet-Vendor")).toString();
                        stripCode = false;
                        break;
                    default:
                        break;
                }
                if (stripCode) {
                    labels[line] = labels[line].substring(2);
                }
            }
            int rows = renderer.wrapText(labels[line], 0, labels[line].length(), screenWidth - 8 - 0, 0, 1, 0);
            int upperFlags = lineFlags & ~0xff;
            // An empty line still takes one row, so that blank lines keep their spacing.
            if (rows < 1) {
                rows = 1;
            }
            boolean fits;
            if (rows < 255) {
                fits = true;
            } else {
                fits = false;
            }
            // low byte holds the row count of the line, upper bits its style flags
            lineFlags = upperFlags | rows;
            assertTrue(fits, "d:\\ptotest\\ff_fugitive_low\\src\\menu_share.hpp", 3000);
            saveSlots += rows;
            labelOffsets[line] = lineFlags;
        }
        this.fadeOut = autoScroll;
        confirmed = false;
        menuOverlay = 1;
        labelX = 0;
        cursor3 = 0;
    }

    /**
     * Draws the text screen from row start on, covering x rows. packed holds the top Y with 8
     * fraction bits. start is clamped to the range 0 to saveSlots + 1. If start falls inside a
     * line, that line is still drawn from its first row, placed above the top Y, and the skipped
     * rows are added to the row budget.
     */
    private void drawMenuItems(int topYFixed, int start, int x) {
        int rowY = topYFixed >> 8;
        int rowBudget = x;
        int rowsBefore = 0;
        if (start < 0) {
            start = 0;
        }
        if (start > saveSlots + 1) {
            start = saveSlots + 1;
        }

        int lineIndex = 0;
        while (lineIndex < labelLineCount) {
            int lineRows = labelOffsets[lineIndex] & 0xFF;
            // For example, with line row counts 2 and 3, start 3 and x 4, the second line is
            // chosen. It is drawn one row above the top Y, and the budget grows to 5.
            if (rowsBefore + lineRows > start) {
                int skippedRows = start - rowsBefore;
                rowBudget += skippedRows;
                rowY -= skippedRows * rowHeight;
                break;
            }
            rowsBefore += lineRows;
            lineIndex++;
        }

        int endRow = rowBudget + start;
        while (start < endRow && lineIndex < labelLineCount) {
            int span = labelOffsets[lineIndex] & 0xFF;
            if ((labelOffsets[lineIndex] & 0x400) == 1024) {
                fillClippedRect(4, rowY + 1, screenWidth - 4 - 5, rowHeight * span, 0x888888);
                renderer.setColor(savedY);
            } else {
                renderer.setColor(defaultColor);
            }

            if (labels[lineIndex] != null && labels[lineIndex].length() > 0) {
                if ((labelOffsets[lineIndex] & 0x100) == 256) {
                    renderer.drawWrapped(labels[lineIndex], 0, labels[lineIndex].length(),
                        screenWidth - 8, screenWidth / 2, rowY, 1, 0, -1, -1);
                } else {
                    renderer.drawWrapped(labels[lineIndex], 0, labels[lineIndex].length(),
                        screenWidth - 8, baseX, rowY, 0, 0, -1, -1);
                }
            }
            lineIndex++;
            start += span;
            rowY += rowHeight * span;
        }
    }

	private void spawnTraffic(int deltaMs) {
		int carTotal = this.configState.elevation + 1;
		int comboDelay = 0;
		int maxEnemies = this.configState.maxEnemies;
		if (this.configState.behavior >= 100 && this.elapsed >= 15000) {
			// With elevation 0 every enemy slot may be used. Otherwise each rival that has been
			// far for over 5000 ms allows one slot, capped at maxEnemies.
			if (carTotal != 1) {
				if (carTotal > 1) {
					for (int t = 1; t < carTotal; t++) {
						if (this.players[t].farTime > 5000 && comboDelay < maxEnemies) {
							comboDelay++;
						}
					}
				}
			} else {
				comboDelay = maxEnemies;
			}

			this.spawnTimer += deltaMs;
			if (comboDelay > 0 && this.spawnTimer > 5000 && this.players[0].activeTime > 2000) {
				int t = 0;
				// Only the first comboDelay slots are candidates. The break spawns at most one
				// enemy per call, and resetting spawnTimer keeps spawns more than 5000 ms apart.
				while (t < comboDelay) {
					if (!this.enemies[t].finished) {
						t++;
						continue;
					}

					this.enemies[t].finished = false;
					this.enemies[t].recoverTime = 0;
					this.enemies[t].lap = this.players[0].lap;
					++this.activeRacers;
					int spawnNode = this.players[0].node;
					int speed;
					boolean isRear;
					CarAppearance enemy;
					if (0 == 0) {
						int shift;
						int limit;
						if (this.nextRandom() < 1778384896) {
							// Spawn two nodes behind the player. Passing node 0 wraps the index
							// and moves the enemy back a lap.
							spawnNode -= 2;
							this.enemies[t].behavior = 0;
							if (spawnNode < 0) {
								spawnNode += this.enemies[t].nodeCount;
								--this.enemies[t].lap;
							}

							// Speed has a floor of a quarter of top speed. Player speed 2000 gives
							// 5000, but with topSpeed 24000 it becomes 6000.
							speed = this.players[0].speed + 3000;
							if (speed < this.enemies[t].topSpeed >> 2) {
								shift = 2;
								limit = this.enemies[t].topSpeed;
								speed = limit >> shift;
							}
						} else {
							// Spawn twelve nodes ahead at half the player's speed. Passing the end
							// wraps the index and counts a lap.
							spawnNode += 12;
							this.enemies[t].behavior = 6;
							if (spawnNode >= this.enemies[t].nodeCount) {
								spawnNode -= this.enemies[t].nodeCount;
								++this.enemies[t].lap;
							}

							limit = this.players[0].speed;
							shift = 1;
							speed = limit >> shift;
						}

						// Node records are five ints, with x, z and heading at offsets 0, 1 and 2.
						// The heading is shifted into the 24-bit angle range, turned a quarter,
						// and wrapped by the mask.
						this.enemies[t].yawAngle = (this.enemies[t].nodes[spawnNode * 5 + 2] << 8) + 4194304 & 0xffffff;
						this.enemies[t].reversed = false;
						isRear = false;
						enemy = this.enemies[t];
					} else {
						spawnNode += 12;
						this.enemies[t].behavior = 4;
						if (spawnNode >= this.enemies[t].nodeCount) {
							spawnNode -= this.enemies[t].nodeCount;
							++this.enemies[t].lap;
						}

						this.enemies[t].yawAngle = (this.enemies[t].nodes[spawnNode * 5 + 2] << 8) + 8388608 & 0xffffff;
						this.enemies[t].reversed = true;
						isRear = true;
						enemy = this.enemies[t];
						speed = 0;
					}

					enemy.drawReversed = isRear;
					this.enemies[t].posZ = this.enemies[t].nodes[spawnNode * 5 + 1] << 4;
					this.enemies[t].posX = this.enemies[t].nodes[spawnNode * 5 + 0] << 4;
					this.enemies[t].node = spawnNode;
					this.enemies[t].placeAtNode(spawnNode);
					this.enemies[t].farTime = 2000;
					this.enemies[t].idleTimer = 0;
					this.enemies[t].recoverTime = 0;
					this.enemies[t].steer = 0;
					// The >>14 brings the sine product back to speed units. Velocity points along
					// the new yaw, while speed itself starts at 0.
					this.enemies[t].velX = -this.lookupSinInterp(this.enemies[t].yawAngle >> 8) * speed >> 14;
					this.enemies[t].velZ = -this.lookupCosInterp(this.enemies[t].yawAngle >> 8) * speed >> 14;
					this.enemies[t].speed = 0;
					this.enemies[t].crashed = false;
					this.enemies[t].activeTime = 0;
					this.enemies[t].targetSpeed = this.enemies[t].topSpeed;
					this.enemies[t].skid = 0;
					this.spawnTimer = 0;
					break;
				}
			}

			// An enemy is retired only after the player has been active over 2000 ms and the enemy
			// has been both far and idle for over 5000 ms. This keeps activeRacers in step with
			// spawns.
			if (this.players[0].activeTime > 2000) {
				for (int t = 0; t < maxEnemies; t++) {
					if (!this.enemies[t].finished && this.enemies[t].farTime > 5000 && this.enemies[t].idleTimer > 5000) {
						this.enemies[t].finished = true;
						--this.activeRacers;
					}
				}
			}
		}
	}

	private void updateRace(int deltaMs) {
		if ((this.cheatFlags & 8) == 0) {
			this.elapsedTime += deltaMs;
			// Integer division truncates toward zero, so remaining reaches 0 once elapsed
			// passes 4000, not 5000. bonusTime accrues from then on.
			int remaining = (5000 - this.elapsed) / 1000;
			if (remaining <= 0) {
				this.bonusTime += deltaMs;
			}
		}

		this.boostTimer -= deltaMs;
		if (this.boostTimer < 0) {
			this.boostTimer = 0;
		}

		int k;

		// Bit 0x10000 requests the next camera mode, cycling 0, 1, 2. The mask -65537 clears only
		// that bit, so each request is handled once.
		if ((this.eventFlags & 0x10000) == 65536) {
			this.cameraPreset++;
			if (this.cameraPreset >= 3) {
				this.cameraPreset = 0;
			}

			this.applyCameraPreset();
			this.eventFlags &= -65537;
		}

		if (deltaMs != 0) {
			// This rate is passed to collide and commit. For example, deltaMs 31 gives 2114, the
			// same constant the fixed steps below use.
			int invDelta = 65536 / deltaMs;

			// Insertion sort by depth for draw order
			for (k = 1; k < 6; k++) {
				int t = k;
				int v = this.bullets[k].sortDepth;
				CarAppearance tmp = this.bullets[k];

				// Strict > keeps equal depths in their current order.
				while (this.bullets[t - 1].sortDepth > v) {
					this.bullets[t] = this.bullets[t - 1];
					--t;
					if (t <= 0) {
						break;
					}
				}

				this.bullets[t] = tmp;
			}

			for (k = 0; k < 6; k++) {
				this.effects[k].tick(deltaMs);
			}

			// Simulate in fixed 31 ms steps, keeping the remainder
			k = this.scoreA + deltaMs;

			// The remainder stays in 0..31, because exactly 31 is carried over rather than
			// stepped. Example: scoreA 20 plus deltaMs 50 gives 70, which runs two steps and keeps
			// 8.
			while (k > 31) {
				for (int idx = 0; idx < 6; idx++) {
					this.effects[idx].step(31, 2114);
				}

				k -= 31;
			}

			this.scoreA = k;

			int carIdx;

			// During the first 5000 ms every car is held in place.
			if (this.elapsed < 5000) {
				for (carIdx = 0; carIdx < 6; carIdx++) {
					this.bullets[carIdx].velX = 0;
					this.bullets[carIdx].velZ = 0;
					this.bullets[carIdx].velY = 0;
				}
			}

			// Collisions
			for (carIdx = 0; carIdx < 6; carIdx++) {
				// Each unordered pair is tested once, only for live cars with farTime at most
				// 2000, and only inside a 1500-unit square in X and Z.
				if (!this.bullets[carIdx].finished && this.bullets[carIdx].farTime <= 2000) {
					for (int i = carIdx + 1; i < 6; i++) {
						if (!this.bullets[i].finished && this.bullets[i].farTime <= 2000) {
							if (Math.abs(this.bullets[carIdx].posX - this.bullets[i].posX) < 1500) {
								if (Math.abs(this.bullets[carIdx].posZ - this.bullets[i].posZ) < 1500) {
									this.bullets[carIdx].collide(this.bullets[i], deltaMs, invDelta);
								}
							}
						}
					}
				}
			}

			if (!this.configState.trafficDisabled) {
				this.spawnTraffic(deltaMs);
			}

			for (k = 0; k < 6; k++) {
				this.effects[k].commit(deltaMs, invDelta);
			}
		}

		// Position is 1 plus each rival on a later lap (negative lapDelta) or on the same lap with
		// more player.
		if (this.gameMode == 1) {
			k = 1;

			for (int ix = 1; ix < this.configState.elevation + 1; ix++) {
				if (this.players[ix].lapDelta < 0) {
					++k;
				} else if (this.players[ix].lapDelta == 0) {
					if (this.players[0].progress < this.players[ix].progress) {
						++k;
					}
				}
			}

			this.place = k;
		}

		if (this.players[0].lap >= this.configState.heightY) {
			this.finishSequence();
		}

		if (this.gameMode == 4 || this.gameMode == 5) {
			k = 0;
			// Each call scales the player's velocity by 0.95, for example 1000 to 950. The decay
			// is per call, not per fixed step.
			this.players[0].velX = (int) ((float) this.players[0].velX * 0.95F);
			this.players[0].velZ = (int) ((float) this.players[0].velZ * 0.95F);

			while (k < this.configState.maxEnemies) {
				++k;
				this.enemies[k - 1].velX = (int) ((float) this.enemies[k - 1].velX * 0.95F);
				this.enemies[k - 1].velZ = (int) ((float) this.enemies[k - 1].velZ * 0.95F);
			}
		}

		// elapsed is advanced last, so every check above sees the time before this frame.
		this.elapsed += deltaMs;
		this.updateFollowCamera(deltaMs);
		this.updateCamera();
	}

	/**
	 * Draws the view between a 36-pixel top band and a 16-pixel bottom band. y is that height, for
	 * example 268 on a 320-pixel screen.
	 */
	private void drawPlayfield() {
		if (this.gameMode != 7 && this.gameMode != 3) {
			this.updateCamera();
		}

		int tileSize = 64;
		int viewHeight = this.screenHeight - 36 - 16;
		this.setClip(0, 36, this.screenWidth, viewHeight);
		this.projTransform.set(this.worldTransform);
		this.projTransform.transpose();
		this.camera.getProjection(this.viewProjTransform);
		this.viewProjTransform.postMultiply(this.projTransform);
		this.viewProjTransform.postTranslate(0.0F, 0.0F, -10000.0F);
		// In the row-major copy, entries 7 and 15 are the projected y and w of a point 10000 units
		// ahead.
		this.viewProjTransform.get(this.matrixBuffer);
		// Screen row of a far point straight ahead, used to place the sky strip
		int skyY = (int) ((-this.matrixBuffer[7] / this.matrixBuffer[15] + 1.0F) / 2.0F * viewHeight + 36.0F) - 128 + 30;
		if (skyY > 36) {
			skyY = 36;
		}

		if (skyY < -36) {
			skyY = -36;
		}

		// One full turn (16777216 >> 8 = 65536) scrolls the sky 640 pixels.
		int k = 640 * (this.cameraDistance2 >> 8);
		int skyScroll = k >> 16;
		int x;

		// The start moves to a tile edge at or left of 0, so the row covers the left border.
		for (x = skyScroll % tileSize; x > 0; x -= tileSize) { }

		for (x = x; x < this.screenWidth; x += tileSize) {
			this.drawPacked(this.configState.skyTile, x, skyY);
		}
		screenGraphics.setClip(0, 36, this.screenWidth, viewHeight);
		this.beginFrame();
		k = this.vertexBuffers.length;
		// Renders 32 segments, from 16 before wheel 0's segment to 15 after. A single add or
		// subtract wraps the index, which holds while the track has at least 16 segments.
		int segIndex = this.effects[0].wheels[0].segment - 16;

		int segEnd;
		int ddx;
		int ddy;
		// Draw the track segments around the current one, wrapping around the lap
		for (segEnd = segIndex + 32; segIndex < segEnd; ++segIndex) {
			ddx = segIndex;
			if (segIndex < 0) {
				ddx = segIndex + k;
			}

			if (ddx >= k) {
				ddx -= k;
			}

			if (this.vertexBuffers[ddx] != null) {
				this.graphics3D.render(this.vertexBuffers[ddx], this.stripArrays[ddx], this.appearances[ddx], (Transform) null);
			}
		}

		for (int i = 0; i < this.sceneryCount; i++) {
			// Coordinates are divided by 64 before squaring to keep the sum in int range. 600000
			// is about 775 squared, so scenery within roughly 49600 units is drawn. Placements are
			// four ints: x, y, z, yaw.
			ddx = this.camX >> 3;
			ddy = this.camY >> 3;
			int placementBase = i * 4;
			int dx = (this.sceneryPlacements[placementBase + 0] >> 3) - ddx;
			int dy = (this.sceneryPlacements[placementBase + 2] >> 3) - ddy;
			dx >>= 3;
			dy >>= 3;
			int distSq = dx * dx + dy * dy;
			if (distSq < 600000) {
				short meshIndex = this.sceneryMeshIds[i];
				float x2 = (float) this.sceneryPlacements[placementBase + 0] * 0.00390625F;
				float y2 = (float) this.sceneryPlacements[placementBase + 1] * 0.00390625F;
				float z2 = (float) this.sceneryPlacements[placementBase + 2] * 0.00390625F;
				float rot = (float) this.sceneryPlacements[placementBase + 3] * 2.1457672E-5F;
				this.modelTransform.setIdentity();
				this.modelTransform.postTranslate(x2, y2, z2);
				this.modelTransform.postRotate(rot, 0.0F, 1.0F, 0.0F);
				this.graphics3D.render(this.meshes2[meshIndex], this.modelTransform);
			}
		}

		// bullets is sorted by ascending sortDepth, so the normal pass draws the highest depth
		// first. The order flips when the player is drawn reversed.
		if (!this.players[0].drawReversed) {
			for (int i = 5; i > -1; i--) {
				if (!this.bullets[i].finished) {
					this.bullets[i].render();
				}
			}
		} else {
			for (int i = 0; i < 6; i++) {
				if (!this.bullets[i].finished) {
					this.bullets[i].render();
				}
			}
		}

		this.endFrame();
		this.updateTimers();
		++this.bonus2;
	}

	private void updateCamera() {
		float yawDeg;
		// Outside mode 7 the distance restarts at 50 on every call. It then grows with speed
		// (25000 adds 10) and with jumps, and is clamped to 40..120.
		if (this.gameMode != 7) {
			this.cameraDistance = 50.0F;
		}

		if (0 == 0) {

			this.cameraDistance += (float) this.players[0].speed / 2500.0F;
			if (this.players[0].jumpTime > 0) {
				// jumpTime 1500 adds 15, while at 750 the lower branch adds 18.75.
				if (this.players[0].jumpTime > 750) {
					this.cameraDistance += (float) (3000 - this.players[0].jumpTime) / 100.0F;
				} else {
					this.cameraDistance += (float) this.players[0].jumpTime / 40.0F;
				}
			}

			if (this.cameraDistance >= 120.0F) {
				this.cameraDistance = 120.0F;
			} else if (this.cameraDistance <= 40.0F) {
				this.cameraDistance = 40.0F;
			}
		}

		if (this.cameraReady) {
			this.applyPerspective(this.cameraDistance);
		}

		int trailTotal;
		// In modes 2 and 10 the offset is baseSpeed alone. Otherwise it is speed>>5 clamped to
		// -300..500 (speed 8000 gives 250), plus a jump term that is negative before jumpTime
		// 1500.
		if (this.cameraPreset != 2 && this.cameraPreset != 10) {
			this.cameraX = this.players[0].speed >> 5;

			if (this.cameraX < -300) {
				this.cameraX = -300;
			} else if (this.cameraX > 500) {
				this.cameraX = 500;
			}

			if (this.players[0].jumpTime > 0) {
				this.cameraX += (this.players[0].jumpTime - 1500) / 50;
			}

			trailTotal = this.cameraX + this.baseSpeed;
		} else {
			trailTotal = this.baseSpeed;
		}

		this.cameraX = trailTotal;
		int offsetX = this.lookupSinInterp(this.cameraDistance2 >> 8) * this.cameraX >> 14;
		int offsetZ = this.lookupCosInterp(this.cameraDistance2 >> 8) * this.cameraX >> 14;
		this.worldTransform.setIdentity();
		this.worldTransform.postTranslate((float) (this.camX + offsetX) * 0.00390625F, (float) (this.camY2 + this.cameraZ) * 0.00390625F, (float) (this.camY + offsetZ) * 0.00390625F);
		int pitchAngle = this.presetPitch;
		int lookYaw = this.presetYaw;
		if (this.cameraPreset == 2) {
			float carYawDeg = (float) this.camYaw * 2.1457672E-5F;
			this.worldTransform.postRotate(carYawDeg, 0.0F, 1.0F, 0.0F);
			this.worldTransform.postRotate((float) pitchAngle * 2.1457672E-5F, 1.0F, 0.0F, 0.0F);
			this.worldTransform.postRotate((float) 0 * 2.1457672E-5F, 0.0F, 0.0F, 1.0F);
			this.worldTransform.postRotate((float) lookYaw * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
		} else if (this.cameraPreset == 10) {
			// Adding half a turn makes mode 10 face opposite to mode 2.
			float rearYawDeg = (float) (this.camYaw + 8388608) * 2.1457672E-5F;
			this.worldTransform.postRotate(rearYawDeg, 0.0F, 1.0F, 0.0F);
			this.worldTransform.postRotate((float) pitchAngle * 2.1457672E-5F, 1.0F, 0.0F, 0.0F);
			this.worldTransform.postRotate((float) 0 * 2.1457672E-5F, 0.0F, 0.0F, 1.0F);
			this.worldTransform.postRotate((float) lookYaw * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
		} else {
			yawDeg = (float) this.cameraDistance2 * 2.1457672E-5F;
			this.worldTransform.postRotate(yawDeg, 0.0F, 1.0F, 0.0F);
			this.worldTransform.postRotate((float) pitchAngle * 2.1457672E-5F, 1.0F, 0.0F, 0.0F);
			this.worldTransform.postRotate((float) 0 * 2.1457672E-5F, 0.0F, 0.0F, 1.0F);
			this.worldTransform.postRotate((float) lookYaw * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
			// Probe reach shrinks as distance grows: distance 60 gives 1408, and 120 gives 1152.
			int probeReach = (int) ((6.5F - this.cameraDistance / 60.0F) * 256.0F);
			// Probe the track on both sides in front of the camera and keep the nearer hit
			this.boss.posX = this.players[0].wheels[2].posX;
			this.boss.probeZ = this.players[0].wheels[2].probeZ;
			this.boss.elevation = this.players[0].wheels[2].elevation;
			this.boss.section = this.players[0].wheels[2].section;
			int axisX = this.lookupSinInterp(this.cameraDistance2 >> 8);
			int axisZ = this.lookupCosInterp(this.cameraDistance2 >> 8);
			int negAxisZ = -axisZ;
			int sideAX = this.camX + (axisX * probeReach >> 14) + (negAxisZ * -300 >> 14);
			int sideAZ = this.camY + (axisZ * probeReach >> 14) + (axisX * -300 >> 14);
			this.cameraProbe.probeTrack(sideAX << 8, -sideAZ << 8, this.boss);
			// Section -1 means no track was found, so the bare probe point at camera height is
			// used instead.
			if (this.boss.section == -1) {
				this.boss.posX = sideAX << 8;
				this.boss.probeZ = -sideAZ << 8;
				this.boss.elevation = this.camY2 << 8;
			}

			// This is the hit's distance along the camera heading. The smaller of the two sides
			// sets the forward push.
			int v60 = ((this.boss.posX >> 8) - this.camX) * axisX + ((-this.boss.probeZ >> 8) - this.camY) * axisZ >> 14;
			this.boss.posX = this.players[0].wheels[3].posX;
			this.boss.probeZ = this.players[0].wheels[3].probeZ;
			this.boss.elevation = this.players[0].wheels[3].elevation;
			this.boss.section = this.players[0].wheels[3].section;
			int sideBX = this.camX + (axisX * probeReach >> 14) - (negAxisZ * -300 >> 14);
			int sideBZ = this.camY + (axisZ * probeReach >> 14) - (axisX * -300 >> 14);
			this.cameraProbe.probeTrack(sideBX << 8, -sideBZ << 8, this.boss);
			if (this.boss.section == -1) {
				this.boss.posX = sideBX << 8;
				this.boss.probeZ = -sideBZ << 8;
				this.boss.elevation = this.camY2 << 8;
			}

			int hitDistB = ((this.boss.posX >> 8) - this.camX) * axisX + ((-this.boss.probeZ >> 8) - this.camY) * axisZ >> 14;
			if (v60 > hitDistB) {
				v60 = hitDistB;
			}

			this.defaultAngle -= 0;
			// defaultAngle decays by 200/256 per call, for example 1000 to 781.
			this.defaultAngle = this.defaultAngle * 200 >> 8;
			this.defaultAngle += 0;
			float pitchDeg = (float) (-this.defaultAngle) * 2.1457672E-5F;
			this.worldTransform.postRotate(pitchDeg, 1.0F, 0.0F, 0.0F);
			// The net scale is 1/256, so v60 512 moves the camera 2 units.
			float v66 = (float) v60;
			v66 *= 0.00390625F;
			v66 *= 256.0F;
			float v67 = v66 * 0.00390625F;
			this.worldTransform.postTranslate(0.0F, 2.0F, v67);
		}

	}

	/**
	 * Plays the intro tracks while inputIndex is within inputLimit, then runs ten settle passes
	 * and returns to the menu.
	 */
	private void updateIntro(int deltaMs) {
		int t1;
		// Without a cutscene file there is nothing to play; changeState moves on by itself.
		if (this.frameData == null) {
			return;
		}
		// Every intro racer is marked live on each call.
		for (int idx = 0; idx < this.racerCount; idx++) {
			this.effects[idx].finished = false;
		}

		// inputIndex is a short, so inputLimit plus deltaMs must stay below 32768. t1 holds the
		// time with 16 fractional bits.
		if (this.inputIndex <= this.inputLimit) {
			this.inputIndex += deltaMs;
			t1 = this.inputIndex << 16;
			try {
				this.interpolateForward(this.ease, t1, this.frameData[0], this.groupCounts[0]);
			} catch (Exception ex) {
				// The data is reloaded and tried once more. returnToMenu does not end this call,
				// so the steps below still run.
				this.loadResourceData();
				try {
					this.interpolateForward(this.ease, t1, this.frameData[0], this.groupCounts[0]);
				} catch (Exception ex2) {
					this.returnToMenu();
				}
			}

			this.interpolateBackward(this.depths, t1, this.frameData[1], this.groupCounts[1]);
			this.interpolateBackward(this.distTable, t1, this.frameData[2], this.groupCounts[2]);
			// This is integer division, so distTable[2] must be non-zero. 1024 gives 64.
			this.cameraDistance = 65536 / this.distTable[2];
			this.applyPerspective(this.cameraDistance);
			this.camX = this.cameraPos[0];
			this.camY = this.cameraPos[1];
			this.camY2 = this.cameraPos[2];
			this.defaultAngle = this.angles[0] + (this.depths[0] << 8);
			this.cameraDistance2 = this.angles[2] - (this.depths[1] << 8);
			this.tempTransform.setIdentity();
			this.tempTransform.postRotate((float) this.angles[2] * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
			this.tempTransform.postRotate((float) this.angles[0] * 2.1457672E-5F, 1.0F, 0.0F, 0.0F);
			this.tempTransform.postTranslate((float) (-this.ease[0]) * 0.00390625F, (float) (-this.ease[1]) * 0.00390625F, (float) this.ease[2] * 0.00390625F);
			this.tempTransform.get(this.lightPos);
			// Entries 3, 7 and 11 are the x, y and z translation. z goes to camY and y to camY2,
			// matching worldTransform's argument order.
			this.camX = (int) ((float) this.camX + this.lightPos[3] * 256.0F);
			this.camY = (int) ((float) this.camY + this.lightPos[11] * 256.0F);
			this.camY2 = (int) ((float) this.camY2 + this.lightPos[7] * 256.0F);
			this.worldTransform.setIdentity();
			this.worldTransform.postTranslate((float) this.camX * 0.00390625F, (float) this.camY2 * 0.00390625F, (float) this.camY * 0.00390625F);
			this.worldTransform.postRotate((float) this.cameraDistance2 * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
			this.worldTransform.postRotate((float) (-this.defaultAngle) * 2.1457672E-5F, 1.0F, 0.0F, 0.0F);

			int vertCount;
			int trackIndex;
			int ang;
			CarAppearance racer;

			for (int i = 0; i < this.racerCount; i++) {
				vertCount = i;

				// Cursor position 13 plays the racers' animation tracks in reverse order
				if (this.cutsceneId == 13) {
					trackIndex = this.racerCount - 1 - i;
				} else {
					trackIndex = vertCount;
				}

				// && skips the second interpolation when the first returns false, and a racer then
				// keeps its previous pose.
				if (this.interpolateForward(this.ease, t1, this.racerFrames[trackIndex][0], this.segmentVertexCounts[trackIndex][0])
						&& this.interpolateBackward(this.depths, t1, this.racerFrames[trackIndex][1], this.segmentVertexCounts[trackIndex][1])) {
					racer = this.effects[i];
					racer.posX = this.cameraPos[0];
					racer.posZ = this.cameraPos[1];
					racer.heightY = this.cameraPos[2];
					ang = this.angles[0] + (this.depths[0] << 8);
					racer.angleX = ang;
					ang = this.angles[1] + (this.depths[2] << 8);
					racer.rollAngle = ang;
					ang = this.angles[2] - (this.depths[1] << 8);
					racer.yawAngle = ang;
					this.tempTransform.setIdentity();
					this.tempTransform.postRotate((float) this.angles[2] * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
					this.tempTransform.postTranslate((float) (-this.ease[0]) * 0.00390625F, (float) (-this.ease[1]) * 0.00390625F, (float) this.ease[2] * 0.00390625F);
					this.tempTransform.get(this.lightPos);
					racer = this.effects[i];
					racer.posX = (int) ((float) racer.posX + this.lightPos[3] * 256.0F);
					racer = this.effects[i];
					racer.posZ = (int) ((float) racer.posZ + this.lightPos[11] * 256.0F);
					racer = this.effects[i];
					racer.heightY = (int) ((float) racer.heightY + this.lightPos[7] * 256.0F);
					this.effects[i].fadeTime = 24999;
					this.effects[i].applyTransform();
				}
			}
		} else {
			this.inputIndex = 0;

			for (t1 = 0; t1 < 10; t1++) {
				for (int ix = 0; ix < 3; ix++) {
					// 1310 is 65536/50, the same form as 2114 = 65536/31, and it stays fixed
					// whatever deltaMs is.
					this.players[ix].step(deltaMs, 1310);
				}

				for (int ix = 0; ix < 3; ix++) {
					this.players[ix].velX = 0;
					this.players[ix].velZ = 0;
					this.players[ix].spinRate = 0;
				}

				for (int ix = 1; ix < 3; ix++) {
					this.players[0].collide(this.players[ix], deltaMs, 1310);
				}

				for (int ix = 0; ix < 3; ix++) {
					this.players[ix].commit(deltaMs, 1310);
				}
			}

			this.returnToMenu();
		}
	}

    // Runs one step of level loading per call; loadStep advances after each step.
    private void runLoadingStep(int frameTime) {
        // Steps 0, 6 and 7 do nothing but still advance. After step 11, loadStep reaches 12 and
        // further calls do no work.
        if (loadStep >= 0 && loadStep < 12) {
            switch (loadStep) {
                case 1:
                    loadCommonData();
                    createSoundPlayer(417);
                    break;
                case 2:
                    {
                        // For example, level index 2 gives 300.
                        levelScore = 100 + this.configState.levelIndex * 100;
                        // Two level indexes share a region, and region 3 and above all use the
                        // hardest settings.
                        int region = this.configState.levelIndex / 2;
                        int aiLevel;
                        if (region != 0) {
                            if (region != 1) {
                                if (region != 2) {
                                    difficultyBase = 8;
                                    difficultyStep = 10;
                                    difficultyBonus = 3;
                                    difficultyDelay = 30;
                                    difficultyScale = 1.4F;
                                    aiLevel = 17;
                                } else {
                                    difficultyBase = 10;
                                    difficultyStep = 10;
                                    difficultyBonus = 1;
                                    difficultyDelay = 30;
                                    difficultyScale = 1.2F;
                                    aiLevel = 12;
                                }
                            } else {
                                difficultyBase = 12;
                                difficultyStep = 8;
                                difficultyBonus = 1;
                                difficultyDelay = 40;
                                difficultyScale = 1.2F;
                                aiLevel = 8;
                            }
                        } else {
                            difficultyBase = 12;
                            difficultyStep = 4;
                            difficultyBonus = 0;
                            difficultyDelay = 60;
                            difficultyScale = 1.0F;
                            aiLevel = 5;
                        }
                        difficultyLevel = aiLevel;
                        this.configState.boost = player.savedBoost;
                        // The boost bonus per region is 25, 35, 55 or 75, and region 4 and above
                        // get none. The cap at 85 follows, so a savedBoost of 40 on level index 5
                        // gives 95, cut to 85.
                        int boostRegion = this.configState.levelIndex / 2;
                        int bonus;
                        CarAppearance race;
                        int boost;
                        if (boostRegion != 0) {
                            if (boostRegion != 1) {
                                if (boostRegion != 2) {
                                    if (boostRegion == 3) {
                                        bonus = 75;
                                        race = this.configState;
                                        boost = race.boost;
                                        race.boost = boost + bonus;
                                    }
                                } else {
                                    bonus = 55;
                                    race = this.configState;
                                    boost = race.boost;
                                    race.boost = boost + bonus;
                                }
                            } else {
                                bonus = 35;
                                race = this.configState;
                                boost = race.boost;
                                race.boost = boost + bonus;
                            }
                        } else {
                            race = this.configState;
                            boost = race.boost;
                            bonus = 25;
                            race.boost = boost + bonus;
                        }
                        if (this.configState.boost > 85) {
                            this.configState.boost = 85;
                        }
                        progressIndex = 0;
                        resetRace();
                        buildPath(this.configState.sceneryId);
                        // Path nodes hold five shorts each with x and z first, and the shift by 4
                        // scales them by 16.
                        startX = shortBufA[0 * 5 + 0] << 4;
                        startZ = shortBufA[0 * 5 + 1] << 4;
                        startY = 0;
                        // 4194304 is a quarter of the 2^24 heading circle that applyCheat masks
                        // headings to.
                        startHeading = 4194304;
                        break;
                    }
                case 3:
                    {
                        // Collecting before the old resources are released and again before the
                        // track file loads leaves the most free heap for the large allocations.
                        System.gc();
                        clearBuffers();
                        buildMeshes();
                        loadScenery(this.configState.savedBoost);
                        System.gc();
                        loadTrackMeshes(this.configState.trackFile);
                        break;
                    }
                case 4:
                    for (int idx = 0; idx < 3; idx++) {
                        players[idx] = new CarAppearance(this, false, false);
                        players[idx].setSlot(idx);
                        players[idx].setPath(shortBufA, frameX, averageEdge);
                        players[idx].updatePosition();
                        players[idx].active = true;
                        players[idx].setSkin(0);
                    }
                    break;
                case 5:
                    // The loop must start at index 0, since rivals 1 and 2 copy the model loaded
                    // by rival 0.
                    for (int idx = 0; idx < 3; idx++) {
                        enemies[idx] = new CarAppearance(this, false, false);
                        // Rivals take the negative slots -1 to -3, apart from the player slots 0
                        // to 2.
                        enemies[idx].setSlot(-(idx + 1));
                        enemies[idx].setPath(shortBufA, frameX, averageEdge);
                        enemies[idx].active = true;
                        enemies[idx].rival = true;
                        enemies[idx].level = 112;
                        // rivals share the model loaded for the first one
                        if (idx != 0) {
                            enemies[idx].model = enemies[0].model;
                        } else {
                            enemies[idx].model.load(6, false, false);
                        }
                        enemies[idx].setSkin(6);
                    }
                    break;
                case 8:
                    modelLoad: {
                        // Errors such as OutOfMemoryError are caught too, so a failed model load
                        // sets loadFailed instead of ending the thread.
                        Throwable e;
                        try {
                            loadModels();
                            break modelLoad;
                        } catch (Exception ex) {
                            e = ex;
                            e.printStackTrace();
                        } catch (Error ex) {
                            e = ex;
                        }
                        assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_levelloading_share.hpp", 674, e.toString());
                        loadFailed = true;
                    }
                    // This runs whether or not loadModels succeeded.
                    players[0].model.highlighted = true;
                    break;
                case 9:
                    try {
                        for (int idx = 0; idx < 3; idx++) {
                            players[idx].posX = startX;
                            players[idx].posZ = startZ;
                            players[idx].posY = 0;
                            players[idx].updatePosition();
                        }
                        int side = 0;
                        int dirX = -lookupSinInterp(players[0].yawAngle >> 8);
                        int dirZ = -lookupCosInterp(players[0].yawAngle >> 8);
                        // heading turned by a quarter circle
                        int sideHeading = players[0].yawAngle + 4194304;
                        int sideX = -lookupSinInterp(sideHeading >> 8);
                        int sideZ = -lookupCosInterp(sideHeading >> 8);
                        for (int car = 0; car < 3; car++) {
                            // Cars are spaced 1000 units apart along the negated heading vector
                            // and alternate -400, +400, -400 sideways. Each product is shifted by
                            // 14 to remove the fixed-point scale of the sine values. Car 2 sits
                            // 2001 units out.
                            int distance = 1 + car * 1000;
                            players[car].posX = (distance * dirX >> 14) + startX;
                            players[car].posZ = startZ + (dirZ * distance >> 14);
                            int offset;
                            if (side == 0) {
                                offset = -400;
                            } else {
                                offset = 400;
                            }
                            players[car].posX += sideX * offset >> 14;
                            players[car].posZ += sideZ * offset >> 14;
                            if (side != 0) {
                                side = 0;
                            } else {
                                side = 1;
                            }
                            players[car].updatePosition();
                        }
                        int firstX = players[0].nodes[0] << 4;
                        Math.abs((players[0].nodes[(players[0].nodeCount - 1) * 5 + 0] << 4) - firstX);
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_levelloading_share.hpp", 767, e.toString());
                        loadFailed = true;
                        break;
                    } catch (Error e) {
                        assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_levelloading_share.hpp", 767, e.toString());
                        loadFailed = true;
                        break;
                    }
                case 10:
                    try {
                        // A negative lap count means none was set. Level indexes 0 and 1 get 1
                        // lap, 2 to 5 get 2, and 6 and up get 3.
                        if (this.configState.heightY < 0) {
                            CarAppearance race;
                            int laps;
                            if (this.configState.levelIndex >= 2) {
                                if (this.configState.levelIndex >= 6) {
                                    race = this.configState;
                                    laps = 3;
                                } else {
                                    laps = 2;
                                    race = this.configState;
                                }
                            } else {
                                race = this.configState;
                                laps = 1;
                            }
                            race.heightY = laps;
                        }
                        int index = 0;
                        // Both arrays start in the same order, players then rivals. They are
                        // separate so that reordering sortedCars leaves allCars in slot order.
                        effects = new CarAppearance[6];
                        bullets = new CarAppearance[6];
                        for (; index < 3; index++) {
                            effects[index] = players[index];
                        }
                        for (int n = 0; n < 3; n++) {
                            effects[n + 3] = enemies[n];
                        }
                        for (int n = 0; n < 3; n++) {
                            bullets[n] = players[n];
                        }
                        for (int n = 0; n < 3; n++) {
                            bullets[n + 3] = enemies[n];
                        }
                        // Two physics passes with the cars still on the grid push overlapping
                        // start positions apart before the race begins. Only car 0 is tested
                        // against the other two.
                        for (int n = 0; n < 2; n++) {
                            for (int c = 0; c < 3; c++) {
                                players[c].step(frameTime, 1310);
                            }
                            for (int c = 0; c < 3; c++) {
                                // Push and contact totals are cleared between beginStep and the
                                // collisions, so each pass starts from zero.
                                players[c].pushX = 0;
                                players[c].pushZ = 0;
                                players[c].contacts = 0;
                            }
                            for (int c = 1; c < 3; c++) {
                                players[0].collide(players[c], frameTime, 1310);
                            }
                            for (int c = 0; c < 3; c++) {
                                players[c].commit(frameTime, 1310);
                            }
                        }
                        setLoadProgress(100);
                        finishLoading();
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_levelloading_share.hpp", 868, e.toString());
                        loadFailed = true;
                        break;
                    } catch (Error e) {
                        assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_levelloading_share.hpp", 868, e.toString());
                        loadFailed = true;
                        break;
                    }
                case 11:
                    // Race type 2 skips the menu and goes straight to race state 4.
                    if (this.configState.raceType != 2) {
                        openMenu(13, 1);
                        selectMenuItem(0);
                        break;
                    }
                    setRaceState(4);
                    break;
                default:
                    break;
            }
            // The step advances even when this step set loadFailed, so loadFailed is the only
            // record of a failure.
            loadStep++;
        }
    }

    private void drawHud2() {
        setClip(0, 0, screenWidth, screenHeight);
        drawPacked(206, 0, 0);
        int needle = players[0].speed * 3;
        if (needle < 0) {
            needle = 0;
        }
        // The needle pivots at (13, 13), and speed times 3 turns it from the angle -21000.
        // Negative speeds leave it at rest.
        int needleX = 13 + (lookupSinInterp(needle - 21000) >> 11);
        int needleY = 13 + (-lookupCosInterp(needle - 21000) >> 11);
        int charge = 0;
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(16775581);
        screenGraphics.drawLine(13, 13, needleX, needleY);
        for (; charge < players[0].charges; charge++) {
            drawPacked(202, 63, 16 - charge * 5);
        }
        int damage = players[0].damage;
        // Each of the three damage cells covers 25600 of damage. The second and third cells get
        // the damage less 25600 and less 51200.
        int secondBar = damage - 25600;
        fillClippedRect(71, 6, 18, 14, damageColor(damage));
        drawPacked(210, 71, 6);
        fillClippedRect(91, 6, 18, 14, damageColor(secondBar));
        drawPacked(154, 90, 6);
        fillClippedRect(108, 6, 18, 14, damageColor(secondBar - 25600));
        drawPacked(142, 108, 6);
        // Drawing writes this clamp back into raceInfo.boost, so a value above 100 is lost once
        // the HUD is drawn.
        if (configState.boost > 100) {
            configState.boost = 100;
        }
        // Boost is scaled through 8 fractional bits to keep precision in integer math. A boost of
        // 50 gives 12800 / 100 = 128, times 108 is 13824, shifted back to 54 pixels. A boost of
        // 100 gives the full 108.
        int boostWidth = (configState.boost << 8) / 100 * 108 >> 8;
        if (boostWidth > 0) {
            int boostColor = 16558596;
            // a full gauge blinks every other second
            if (boostWidth >= 108) {
                int seconds = stateTime / 1000;
                // This is true only for even seconds (4 - 2 equals 2, but 5 - 2 does not). So the
                // full gauge turns black for one second in every two.
                if (seconds - (seconds >> 1) == seconds >> 1) {
                    boostColor = 0;
                }
            }
            fillClippedRect(18, 28, boostWidth, 5, boostColor);
        }
        setClip(0, 0, screenWidth, screenHeight);
        drawBottomBar();
        if (gameMode == 1) {
            // The low 16 bits of size 151 are its height, and the sprite is centred within the
            // bottom 16 pixels. A height of 10 gives y = screenHeight - 13.
            drawPacked(150, 0, (16 - (short) ((packedData[151] & 0xffff) >> 0) >> 1) + (screenHeight - 16));
        }
    }

    /**
     * Each code makes one change, and code 20 does nothing. Codes 3, 4, 10 and 13 to 15 act only
     * with flags bit 0x2000 in game mode 1, and codes 12, 16 and 17 only with 0x1000 when
     * 0x2000 is clear.
     */
    private void applyCheat(int code) {
        if (code == 1) {
            player.points += 10000;
        } else if (code != 20) {
            if (code == 6) {
                player.savedBoost = 100;
                configState.boost = 100;
                return;
            }
            if (code == 7) {
                configState.boost = 0;
                // Code 7 always empties the boost, then flips flag bit 4.
                if ((cheatFlags & 4) == 0) {
                    cheatFlags |= 4;
                    return;
                }
                cheatFlags &= ~4;
                return;
            }
            if (code == 11) {
                boolean toggled;
                if (overlayEnabled) {
                    toggled = false;
                } else {
                    toggled = true;
                }
                overlayEnabled = toggled;
                return;
            }
            if (code != 0) {
                if (code == 5) {
                    cheatFlags ^= 1;
                    return;
                }
                if (code == 8) {
                    cheatFlags ^= 8;
                    return;
                }
                if (code == 9) {
                    cheatFlags ^= 2;
                    return;
                }
                if (code == 18) {
                    boolean toggled;
                    if (altMode) {
                        toggled = false;
                    } else {
                        toggled = true;
                    }
                    altMode = toggled;
                    altModeSynced = false;
                    return;
                }
                if ((flags & 0x2000) != 0) {
                    if (gameMode == 1) {
                        if (code == 3) {
                            endRace(1);
                            return;
                        }
                        if (code == 13) {
                            endRace(2);
                            return;
                        }
                        if (code == 14) {
                            endRace(3);
                            return;
                        }
                        if (code == 15) {
                            endRace(4);
                            return;
                        }
                        if (code == 4) {
                            endRace(-1);
                            return;
                        }
                        if (code == 10) {
                            if (players[0].reverse) {
                                // Subtracting 8388608, masking to 24 bits and adding 8388608 back
                                // keeps the heading equal modulo 2^24 but moves it into
                                // 8388608..25165823. For example, -1000 becomes 16776216.
                                players[0].yawAngle -= 8388608;
                                players[0].yawAngle &= 0xffffff;
                                players[0].yawAngle += 8388608;
                                players[0].reverse = false;
                                // Leaving reverse also sets flag bit 2, the same bit that code 9
                                // toggles.
                                cheatFlags |= 2;
                                return;
                            }
                            players[0].reverse = true;
                            return;
                        }
                    }
                } else if ((flags & 0x1000) != 0) {
                    if (code == 12) {
                        for (int idx = 0; idx < 15; idx++) {
                            // Only the first 15 characters are cleared before saving and
                            // reloading.
                            player.nicknameChars[idx] = '\0';
                        }
                        player.save();
                        reloadProfile();
                        startNewLevel(16384);
                        return;
                    }
                    if (code == 16) {
                        int region = player.level;
                        // Region is capped at 3 to stay inside the four-entry stagesCleared array,
                        // and level never rises past 3.
                        if (region >= 4) {
                            region = 3;
                        }
                        player.stagesCleared[region]++;
                        if (player.stagesCleared[region] >= 4) {
                            player.level++;
                            if (player.level >= 4) {
                                player.level = 3;
                                return;
                            }
                        }
                    } else if (code == 17) {
                        player.level++;
                        if (player.level >= 4) {
                            player.level = 3;
                            return;
                        }
                    }
                }
            } else {
                // Code 0 marks the game cleared and sets all four regions to 99 cleared stages.
                player.level = 3;
                player.cleared = true;
                for (int idx = 0; idx < 4; idx++) {
                    player.stagesCleared[idx] = 99;
                }
            }
        }
    }

    private void startRace() {
        stateTime = 0;
        resultPage = 0;
        resultTimer = 0;
        scorePending = false;
        players[0].lap = 0;
        players[0].hits = 0;
        this.finishTime = elapsedTime - 5000;
        formatTime(this.finishTime);
        gameCompleted = false;
        configState.cleared = false;
        if (gameMode == 5 || gameMode == 6) {
            // In modes 5 and 6 the place comes from the race position. Because clearing requires a
            // mode other than 5 or 6, those modes never count as won.
            place = configState.position + 1;
        }
        if (configState.completed && gameMode != 5 && gameMode != 6 && place == 1) {
            configState.cleared = true;
        }
        if (configState.cleared) {
            raceWon = true;
            // A full boost is brought down to 85 after a win.
            if (player.savedBoost >= 100 || configState.boost >= 100) {
                player.savedBoost = 85;
                configState.boost = 85;
            }
            int factor = 9;
            int parTime = animRows[configState.levelIndex / 2][configState.progress];
            int time = this.finishTime;
            // damage lowers the bonus factor
            if (players[0].damage != 0) {
                // 76800 is the span of the three HUD damage cells, so the factor falls from 9 at
                // no damage to the floor of 1 at full damage. A damage of 38400 gives 9 - 4 = 5.
                factor = 9 - (int) (9.0F * ((float) players[0].damage / 76800));
                if (factor < 1) {
                    factor = 1;
                }
            }
            // Integer division drops partial seconds, and a time slower than par gives a negative
            // bonus that lowers the score. Par 60000 and time 45500 with factor 5 give 14 * 5 =
            // 70.
            int bonus = (parTime - time) / 1000 * factor;
            player.score += bonus;
            if (!isScoreSubmitDisabled() && !isScoreSubmitBlocked()) {
                submitScore(player.score);
            } else {
                scorePending = true;
            }
            player.points += configState.reward;
            rewardAmount = configState.reward;
            int region = configState.levelIndex / 2;
            // Progress is recorded only outside practice, and only when the stored count does not
            // already pass this stage. stagesCleared has four entries, so levelIndex must stay
            // below 8.
            if (!practiceMode && player.stagesCleared[region] <= configState.progress) {
                player.stagesCleared[region] = configState.progress + 1;
                // The fourth cleared stage moves the profile to the next level and empties the
                // boost. A level past 3 marks the game complete and leaves soundTime unchanged.
                if (player.stagesCleared[region] >= 4) {
                    player.level++;
                    if (player.level <= 3) {
                        player.soundTime = player.level;
                    }
                    if (player.level > 3) {
                        gameCompleted = true;
                    }
                    player.savedBoost = 0;
                    configState.boost = 0;
                }
                // The profile is saved here only when stage progress changed, not for score or
                // progress gains alone.
                player.save();
            }
        } else {
            raceWon = false;
        }
        if (gameMode == 6) {
            stateTime = 0;
            resultPage = 1;
        }
    }

    private void drawFinishScreen() {
        int placeText;
        // Places 1 to 3 map to strings 217 to 219, and any other place, including 0, uses 220.
        if (place != 1) {
            if (place != 2) {
                if (place == 3) {
                    placeText = 219;
                } else {
                    placeText = 220;
                }
            } else {
                placeText = 218;
            }
        } else {
            placeText = 217;
        }
        if (resultPage != 0) {
            if (resultPage != 1) {
                // Pages other than 0 and 1 draw nothing and also skip setting the soft keys.
                return;
            }
            setClip(0, 0, screenWidth, screenHeight);
            setClip(0, 0, screenWidth, screenHeight);
            fillClippedRect(0, 0, screenWidth, screenHeight, 6646889);
            renderer.setColor(255, 255, 255);
            CarAppearance textFont;
            String text;
            int length;
            int x;
            int y;
            if (gameMode != 6) {
                if (gameMode != 5) {
                    if (gameCompleted) {
                        renderer.drawWrapped(strings[98], 0, strings[98].length(), screenWidth - 16, screenWidth >> 1, 40, 1, 0, -1, -1);
                    } else {
                        renderer.drawString(strings[239], 0, strings[239].length(), screenWidth >> 1, 40, 1);
                        // The place text appears only for a positive race position.
                        if (configState.position > 0) {
                            renderer.drawString(strings[placeText], 0, strings[placeText].length(), screenWidth >> 1, 60, 1);
                        }
                        formatTime(finishTime);
                        textFont = renderer;
                        text = this.numberText;
                        length = this.numberText.length();
                        x = screenWidth >> 1;
                        y = 80;
                        renderer.drawString(text, 0, length, x, y, 1);
                    }
                } else {
                    textFont = renderer;
                    text = strings[117];
                    y = 40;
                    length = strings[117].length();
                    x = screenWidth >> 1;
                    renderer.drawString(text, 0, length, x, y, 1);
                }
            } else {
                textFont = renderer;
                text = strings[206];
                length = strings[206].length();
                x = screenWidth >> 1;
                y = 20;
                renderer.drawString(text, 0, length, x, y, 1);
            }
        } else {
            renderBackground();
            renderer.setColor(255, 255, 255);
            setClip(0, 0, screenWidth, screenHeight);
            if (gameMode != 5) {
                drawPacked(cellsB[splashIndex], (screenWidth >> 1) - 62, screenHeight >> 1);
                TriangleStripArray strips = configState.strips;
                if (0 == 0 && configState.position > 0 && gameMode != 6) {
                    renderer.drawString(strings[placeText], 0, strings[placeText].length(), screenWidth >> 1, (screenHeight >> 1) + 25 + 3, 1);
                }
            } else {
                drawPacked(this.iconIds2[splashIndex], (screenWidth >> 1) - 62, screenHeight >> 1);
            }
            drawBottomBar();
        }
        drawSoftKeyLabel(265, 0);
    }

    // Sprite sizes are packed as width in the high and height in the low 16 bits.
    private void drawSplash() {
        // Drawing happens only while the timer is strictly between 0 and 3000.
        if (dataCount < 3000 && dataCount > 0) {
            setClip(0, 0, screenWidth, screenHeight);
            fillClippedRect(0, 0, screenWidth, screenHeight, 16777215);
            int softKeyMode;
            int softKey;
            switch (scenePhase) {
                // These states draw no image; they reset the timer and move to the next state.
                case -99:
                case 5:
                    dataCount = 0;
                    scenePhase++;
                    return;
                case 0:
                case 1:
                    drawPacked(394, screenWidth - 16 >> 1, screenHeight - 24 >> 1);
                    // State 0 advances to 1 after its first frame, while state 1 keeps this image
                    // until the state is changed elsewhere.
                    if (scenePhase == 0) {
                        scenePhase++;
                        return;
                    }
                    return;
                case 2:
                    // Shift binds looser than minus, so the space left after both sprite widths is
                    // halved as a whole. This centres the pair side by side, and sprite 379's
                    // height sets the vertical centring. States 7 and 8 use the same pattern.
                    drawPacked(378, screenWidth - (short) ((packedData[379] & ~0xffff) >> 16) - (short) ((packedData[378] & ~0xffff) >> 16) >> 1,
                            screenHeight - (short) ((packedData[379] & 0xffff) >> 0) >> 1);
                    return;
                case 3:
                    {
                        fillClippedRect(0, 0, screenWidth, screenHeight, 6646889);
                        int centerX = screenWidth >> 1;
                        // Menu rows are 25 pixels tall, starting at y = 8. The highlight follows
                        // languageCursor, and each label sits 4 pixels below its row's top.
                        fillClippedRect(4, 8 + languageCursor * 25, screenWidth - 4, 25, 8429708);
                        renderer.drawString("English", 0, "English".length(), centerX, 12, 1);
                        renderer.drawString("Fran]ais", 0, "Fran]ais".length(), centerX, 37, 1);
                        renderer.drawString("Italiano", 0, "Italiano".length(), centerX, 62, 1);
                        renderer.drawString("Deutsch", 0, "Deutsch".length(), centerX, 87, 1);
                        renderer.drawString("Espa^ol", 0, "Espa^ol".length(), centerX, 112, 1);
                        drawPacked(384, 0, screenHeight - (short) ((packedData[385] & 0xffff) >> 0));
                        return;
                    }
                case 4:
                    softKeyMode = 1;
                    fillClippedRect(0, 0, screenWidth, screenHeight, 6646889);
                    renderer.setStyle(fontStyle);
                    renderer.drawWrapped(strings[0], 0, strings[0].length(), screenWidth - 24, screenWidth / 2, screenHeight / 3, 1, 0, -1, -1);
                    renderer.drawWrapped(strings[1], 0, strings[1].length(), screenWidth - 24, screenWidth / 2, screenHeight / 2, 1, 0, -1, -1);
                    drawBottomBar();
                    drawSoftKeyLabel(2, 0);
                    softKey = 3;
                    break;
                case 6:
                    drawLogo();
                    return;
                case 7:
                    drawPacked(374, screenWidth - (short) ((packedData[375] & ~0xffff) >> 16) - (short) ((packedData[374] & ~0xffff) >> 16) >> 1,
                            screenHeight - (short) ((packedData[375] & 0xffff) >> 0) >> 1);
                    return;
                case 8:
                    drawPacked(388, screenWidth - (short) ((packedData[389] & ~0xffff) >> 16) - (short) ((packedData[388] & ~0xffff) >> 16) >> 1,
                            screenHeight - (short) ((packedData[389] & 0xffff) >> 0) >> 1);
                    return;
                case 99:
                    softKeyMode = 0;
                    softKey = 12;
                    fillClippedRect(0, 0, screenWidth, screenHeight, 6646889);
                    renderer.setStyle(fontStyle);
                    renderer.drawWrapped(strings[276], 0, strings[276].length(), screenWidth - 16, screenWidth / 2, screenHeight / 3, 1, 0, -1, -1);
                    drawBottomBar();
                    break;
                default:
                    return;
            }
            // Only states 4 and 99 reach here, as they are the only ones that set softKey and
            // softKeyMode.
            drawSoftKeyLabel(softKey, softKeyMode);
            return;
        }
    }

    /**
     * Draws one frame. Nothing is drawn while paused or not shown, and while loading only a
     * centred indicator is drawn. Bit 0x2000 of flags picks a race screen by gameMode and
     * wins over 0x1000 (splash), which wins over 0x4000 (menus).
     */
    public final synchronized void paint(Graphics graphics) {
        if (!paused && shown) {
            // Set only for the length of this call and reset to null at the end, so it never
            // refers to a Graphics after paint returns.
            screenGraphics = graphics;
            if (!loading) {
                if (!paused && animating && loaded) {
                    try {
                        if ((flags & 0x2000) != 0) {
                            int currentMode = this.gameMode;
                            if (currentMode == 1) {
                                drawPlayfield();
                            } else if (currentMode == 4 || currentMode == 6 || currentMode == 5) {
                                drawFinishScreen();
                            } else if (currentMode == 3) {
                                drawPauseScreen();
                            } else if (currentMode == 2) {
                                setClip(0, 0, screenWidth, screenHeight);
                                fillClippedRect(0, 0, screenWidth, screenHeight, 0);
                                renderer.setColor(255, 255, 255);
                                // The loading bar scales with the screen, with fractions
                                // truncated. On 240x320 the frame is 192x12 at (24, 288) and the
                                // fill track is 187x6 at (26, 291).
                                int barHeight = (int) (screenHeight * 0.04F);
                                int barWidth = (int) (screenWidth * 0.8F);
                                int barY = (int) (screenHeight - screenHeight * 0.1F);
                                int barX = (int) (screenWidth * 0.1F);
                                int fillHeight = (int) (screenHeight * 0.02F);
                                int fillY = barY + (barHeight - fillHeight) / 2;
                                int fillWidth = (int) (screenWidth * 0.78F);
                                int fillX = barX + (barWidth - fillWidth) / 2;
                                int textY = barY - 24;
                                if (loadStep < 12) {
                                    renderer.drawString(strings[32], 0, strings[32].length(), screenWidth >> 1, textY + 0, 1);
                                }
                                // Two consecutive ids share one row of tips. Levels 4 and above
                                // show no tip.
                                int tipGroup = configState.id / 2;
                                int tipIndex = configState.level;
                                if (tipIndex < 4) {
                                    int textId = tipTextIds[tipGroup][tipIndex];
                                    renderer.drawString(strings[textId], 0, strings[textId].length(), screenWidth >> 1, textY - 16, 1);
                                }
                                if (loadStep < 12) {
                                    fillClippedRect(barX, barY, barWidth, barHeight, 16777215);
                                    // The width grows in twelfths of the track and is multiplied
                                    // before dividing so no precision is lost; progress 6 on a 187
                                    // track gives 93.
                                    fillClippedRect(fillX, fillY, loadStep * fillWidth / 12, fillHeight, 16711680);
                                } else {
                                    resetTextColor();
                                    drawSoftKeyLabel(265, 0);
                                }
                                // A negative progress counts up by one per painted frame until it
                                // reaches zero.
                                if (loadStep < 0) {
                                    loadStep++;
                                }
                                int lineSpacing = 0;
                                if (langIndex == 2 || langIndex == 1 || langIndex == 4) {
                                    lineSpacing = -2;
                                }
                                renderer.drawWrapped(strings[65], 0, strings[65].length(), screenWidth - 16, screenWidth >> 1, 8, 1, lineSpacing, -1, -1);
                            } else if (currentMode == 7) {
                                drawPlayfield();
                                resetTextColor();
                                // Entry 151 is the second entry of image 150. (16 - its lower
                                // half) >> 1 centres the image vertically in the bottom 16-pixel
                                // strip.
                                drawPacked(150, 0, (16 - (short) ((packedData[151] & 0xffff) >> 0) >> 1) + (screenHeight - 16));
                                drawSoftKeyLabel(269, 1);
                            } else if (currentMode == 8) {
                                drawCutscene();
                            }
                        } else if ((flags & 0x1000) == 0) {
                            if ((flags & 0x4000) != 0) {
                                drawSplash();
                            }
                        } else {
                            paintGameMenu();
                        }
                        frameEndTime = System.currentTimeMillis();
                        frameDuration = frameEndTime - frameStartTime;
                        // Two paints within the same millisecond would give 0 and divide by zero
                        // below, so the duration is floored at 1.
                        if (frameDuration <= 0L) {
                            frameDuration = 1L;
                        }
                        if (showFps) {
                            int fps = (int) (1000 / frameDuration);
                            fillClippedRect(screenWidth - 32, 8, 32, 14, 0);
                            renderer.setColor(255, 255, 255);
                            textBuffer = new StringBuffer().append("").append(fps).toString();
                            renderer.drawString(textBuffer, 0, textBuffer.length(), screenWidth - 16, 8, 1);
                        }
                        // Taken after drawing, so the next duration spans the whole gap between
                        // the ends of two paints rather than only the drawing time. On the first
                        // frame the start is still 0, so the rate shown is 0.
                        frameStartTime = System.currentTimeMillis();
                    } catch (Exception | Error e) {
                        // a failed frame is skipped
                    }
                }
            } else {
                // Subtraction binds before >>, so the position is ((screenWidth - 16) >> 1,
                // (screenHeight - 24) >> 1).
                drawPacked(394, screenWidth - 16 >> 1, screenHeight - 24 >> 1);
            }
            screenGraphics = null;
        }
    }

    private void updateTimers() {
        long currentTimeMillis = System.currentTimeMillis();
        // drawHud2 runs only when the clock has moved on by at least 1 ms since its last run;
        // drawHud runs on every call.
        if (currentTimeMillis - this.lastHudUpdate > 0L) {
            this.drawHud2();
            this.lastHudUpdate = currentTimeMillis;
        }

        this.drawHud();
        if (players[0].completed && !this.players[0].eliminated && this.players[0].lap > 0) {
            // An alertStart of 0 means no alert is being timed. The image appears only after the
            // player's vehicle has stayed completed for more than 1500 ms of elapsed time. If
            // completion is first seen at elapsed 0, the start stays 0 and is taken again on the
            // next call.
            if (alertStart != 0) {
                if (this.elapsed - this.alertStart > 1500) {
                    int alertX = (this.screenWidth >> 1) - 88;
                    this.drawPacked(this.cameraX3[this.langIndex], alertX, this.screenHeight >> 1);
                }
            } else {
                this.alertStart = this.elapsed;
            }
        } else if (this.alertStart > 0) {
            this.alertStart = 0;
        }

        this.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.elapsed < 6000) {
            // Java integer division truncates toward zero, so elapsed 4001..5000 gives 0 and
            // 1001..2000 gives 3. At 1000 or below the count is 4 or 5, and nothing is drawn.
            int count = (5000 - this.elapsed) / 1000;
            // Past 5000 the quotient would also truncate to 0 and draw the go image again.
            // Negative remainders are therefore forced to -1, which matches no case.
            if (5000 - this.elapsed < 0) {
                count = -1;
            }
            switch (count) {
                case 0 -> {
                    int halfSecondWidth = (short) ((packedData[this.goImageIds[this.langIndex] + 1] & ~0xffff) >> 16) >> 1;
                    short firstWidth = (short) ((packedData[this.goImageIds[this.langIndex] + 0] & ~0xffff) >> 16);
                    // Shifted left by the first entry's upper half plus half the second entry's
                    // upper half; on a 240-wide screen with halves 40 and 60 this gives 120 - 40 -
                    // 30 = 50.
                    int goX = (this.screenWidth >> 1) - firstWidth - halfSecondWidth;
                    this.setClip(0, 0, this.screenWidth, this.screenHeight);
                    // Subtraction binds tighter than >>, so y is (screenHeight - both lower
                    // halves) >> 1, centring their sum; 320 - 30 - 30 = 260 gives 130.
                    this.drawPacked(this.goImageIds[this.langIndex], goX,
                            this.screenHeight - (short) ((packedData[this.goImageIds[this.langIndex] + 1] & 0xffff) >> 0) - (short) ((packedData[this.goImageIds[this.langIndex] + 0] & 0xffff) >> 0)
                            >> 1);
                    if (!this.goShown) {
                        this.goShown = true;
                    }

                    this.threeShown = false;
                    this.twoShown = false;
                    this.oneShown = false;
                }
                case 1 -> {
                    this.setClip(0, 0, this.screenWidth, this.screenHeight);
                    // sharedImageIds is indexed from zero, so count 1 uses entry 0 and count 3
                    // uses entry 2.
                    this.drawPacked(this.sharedImageIds[count - 1], (this.screenWidth >> 1) - 32,
                            this.screenHeight - (short) ((packedData[this.sharedImageIds[count - 1] + 1] & 0xffff) >> 0) - (short) ((packedData[this.sharedImageIds[count - 1] + 0] & 0xffff) >> 0)
                            >> 1);
                    if (!this.oneShown) {
                        this.oneShown = true;
                    }
                }
                case 2 -> {
                    this.setClip(0, 0, this.screenWidth, this.screenHeight);
                    this.drawPacked(this.sharedImageIds[count - 1], (this.screenWidth >> 1) - 32,
                            this.screenHeight - (short) ((packedData[this.sharedImageIds[count - 1] + 1] & 0xffff) >> 0) - (short) ((packedData[this.sharedImageIds[count - 1] + 0] & 0xffff) >> 0)
                            >> 1);
                    if (!this.twoShown) {
                        this.twoShown = true;
                    }
                }
                case 3 -> {
                    this.setClip(0, 0, this.screenWidth, this.screenHeight);
                    this.drawPacked(this.sharedImageIds[count - 1], (this.screenWidth >> 1) - 32,
                            this.screenHeight - (short) ((packedData[this.sharedImageIds[count - 1] + 1] & 0xffff) >> 0) - (short) ((packedData[this.sharedImageIds[count - 1] + 0] & 0xffff) >> 0)
                            >> 1);
                    if (!this.threeShown) {
                        this.threeShown = true;
                        // Clearing goShown here lets it be set again in the next countdown, while
                        // case 0 clears the three number flags in turn.
                        this.goShown = false;
                    }
                }
                default -> {
                }
            }
        } else if (messageEndTime > this.elapsed && gameMode == 1) {
            if (messageImage != -1) {
                this.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.drawPacked(messageImage, (this.screenWidth >> 1) - 68, (this.screenHeight >> 1) - 20);
            } else {
                // Without an image the message ends at once: an end time just before elapsed sends
                // the next call to the branch below.
                this.messageEndTime = this.elapsed - 1;
            }
        } else if (messageEndTime > 0) {
            this.clearMessage();
        }

        if ((cheatFlags & 2) != 0) {
            // Shifting by 8 drops the low 8 bits of each coordinate before it is printed.
            this.textBuffer = "" + (players[0].posX >> 8);
            this.renderer.drawString(this.textBuffer, 0, this.textBuffer.length(), this.screenWidth - 68, this.screenHeight - 68, 0);
            this.textBuffer = "" + (this.players[0].posY >> 8);
            this.renderer.drawString(this.textBuffer, 0, this.textBuffer.length(), this.screenWidth - 68, this.screenHeight - 58, 0);
            this.textBuffer = "" + (this.players[0].posZ >> 8);
            this.renderer.drawString(this.textBuffer, 0, this.textBuffer.length(), this.screenWidth - 68, this.screenHeight - 48, 0);
        }

    }

    /**
     * Draws the screen behind activeScene according to its type, clipped to the rows above
     * clipHeight.
     */
    private void drawResultScreen(int clipHeight) {
        this.setClip(0, 0, this.screenWidth, clipHeight);
        this.fillClippedRect(0, 0, this.screenWidth, this.screenHeight, 0);
        if (activeScene.type != 4 && activeScene.type != 3) {
            this.drawPacked(332, 0, 0);
            this.renderMenuCar();
        } else {
            this.drawPacked(338, 0, 0);
            int stage = this.selectedIndex;
            this.renderer.drawString(this.strings[stageNameIds[stage]], 0, this.strings[stageNameIds[stage]].length(), this.screenWidth >> 1, 8, 1);
            // Each cleared level adds an overlay, and the fourth is also shown once the game is
            // completed.
            if (player.level > 0) {
                this.drawPacked(298, 0, 0);
            }

            if (player.level > 1) {
                this.drawPacked(290, 0, 0);
            }

            if (player.level > 2) {
                this.drawPacked(302, 0, 0);
            }

            if (player.level > 3 || player.cleared) {
                this.drawPacked(294, 0, 0);
            }

            // Only stages 0 to 3 have a marker position.
            switch (stage) {
                case 0 -> this.drawPacked(318, 16, 57);
                case 1 -> this.drawPacked(318, 41, 58);
                case 2 -> this.drawPacked(318, 70, 71);
                case 3 -> this.drawPacked(318, 95, 80);
                default -> {
                }
            }

            if (activeScene.type != 3) {
                this.textBuffer = "";
                this.textBuffer = this.textBuffer + this.strings[237];
                this.textBuffer = this.textBuffer + player.level;
                this.renderer.drawString(this.textBuffer, 0, this.textBuffer.length(), this.screenWidth >> 1, 40, 1);
            }

            if (this.arrowMode == 0) {
                int arrowInset = 12;
                // Bit 9 of tick flips every 512 ticks, so both arrows step one pixel inward and
                // back as a pulse.
                if ((tick >> 9 & 1) == 1) {
                    arrowInset = 12 - 1;
                }

                this.drawPacked(326, arrowInset - 9, (this.screenHeight >> 1) + 12);
                this.drawPacked(322, this.screenWidth - arrowInset - 9, (this.screenHeight >> 1) + 12);
            }
        }

        int centerY = this.screenHeight >> 1;
        int centerX = this.screenWidth >> 1;
        if (activeScene.type == 22) {
            int top = this.screenHeight >> 2;
            String label = new String(this.strings[133]);
            if (running) {
                // The challenge text starts below the wrapped label, allowing 16 pixels per line.
                int textY = top + this.renderer.wrapText(label, 0, label.length(), this.screenWidth - 16, top, 1, 0) * 16;
                this.renderer.drawWrapped(label, 0, label.length(), this.screenWidth - 16, this.screenWidth >> 1, top, 1, 0, -1, -1);
                this.renderer.drawWrapped(this.challengeText, 0, this.challengeText.length(), this.screenWidth - 16, this.screenWidth >> 1, textY, 1, 0, -1, -1);
                String footer = new String(this.strings[184]);
                this.renderer.drawWrapped(footer, 0, footer.length(), this.screenWidth - 16, this.screenWidth >> 1, textY + 32, 1, 0, -1, -1);
            } else {
                if (!requestFailed) {
                    this.renderer.drawString(this.strings[146], 0, this.strings[146].length(), centerX, centerY, 1);
                } else {
                    this.renderer.drawString(this.strings[145], 0, this.strings[145].length(), centerX, centerY, 1);
                }
            }
        }

        if (activeScene.type == 25) {
            int top = this.screenHeight >> 2;
            if (running) {
                this.renderer.drawWrapped(this.newsText, 0, this.newsText.length(), this.screenWidth - 5, this.screenWidth / 2, top, 1, 0, scrollLine, scrollLine + visibleLines);
                // The down marker shows only while lines remain below the window, and both markers
                // blink with bit 9 of tick. The marker's y assumes 17-pixel rows.
                if (scrollLine + visibleLines + 1 < lineCount && (tick >> 9 & 1) == 1) {
                    this.drawDownTriangle(this.screenWidth >> 1, top + visibleLines * 17 + 0);
                }

                if (scrollLine > 0 && (tick >> 9 & 1) == 1) {
                    this.drawUpTriangle(this.screenWidth >> 1, top);
                }
            } else {
                if (!requestFailed) {
                    this.renderer.drawString(this.strings[146], 0, this.strings[146].length(), centerX, centerY, 1);
                } else {
                    this.renderer.drawString(this.strings[145], 0, this.strings[145].length(), centerX, centerY, 1);
                }
            }
        }

        if (activeScene.type == 24) {
            if (running) {
                int top = this.screenHeight >> 3;
                // Trimmed in place on every frame, so a message of only blanks shows strings[178]
                // instead.
                this.message = this.message.trim();
                if (this.message.length() > 0) {
                    // One extra line leaves a gap between the heading and the message.
                    int textY = top + 16 * (this.renderer.wrapText(this.strings[177], 0, this.strings[177].length(), this.screenWidth - 16, top + 16, 1, 0) + 1);
                    this.renderer.drawWrapped(this.strings[177], 0, this.strings[177].length(), this.screenWidth - 16, this.screenWidth >> 1, top + 16, 1, 0, -1, -1);
                    String prefix = new String("");
                    String text = prefix + this.message;
                    this.renderer.drawWrapped(text, 0, text.length(), this.screenWidth - 16, this.screenWidth >> 1, textY, 1, 0, -1, -1);
                } else {
                    this.renderer.drawWrapped(this.strings[178], 0, this.strings[178].length(), this.screenWidth - 16, this.screenWidth >> 1, centerY, 1, 0, -1, -1);
                }
            } else {
                if (!requestFailed) {
                    this.renderer.drawString(this.strings[146], 0, this.strings[146].length(), centerX, centerY, 1);
                } else {
                    this.renderer.drawString(this.strings[145], 0, this.strings[145].length(), centerX, centerY, 1);
                }
            }
        }

        if (activeScene.type == 23) {
            if (running) {
                if (awaitingConfirm) {
                    int statsX = this.screenWidth >> 1;
                    this.renderer.drawString(this.strings[246], 0, this.strings[246].length(), statsX, 64, 1);
                    this.renderer.drawString(this.firstStat, 0, this.firstStat.length(), statsX, 80, 1);
                    this.renderer.drawString(this.strings[247], 0, this.strings[247].length(), statsX, 104, 1);
                    this.renderer.drawString(this.secondStat, 0, this.secondStat.length(), statsX, 120, 1);
                    this.renderer.drawString(this.strings[245], 0, this.strings[245].length(), statsX, 144, 1);
                    this.renderer.drawString(this.thirdStat, 0, this.thirdStat.length(), statsX, 160, 1);
                    this.renderer.drawString(this.strings[248], 0, this.strings[248].length(), statsX, 184, 1);
                    this.renderer.drawString(this.fourthStat, 0, this.fourthStat.length(), statsX, 200, 1);
                } else {
                    this.renderer.drawWrapped(this.strings[155], 0, this.strings[155].length(), this.screenWidth - 16, this.screenWidth >> 1, this.screenHeight >> 2, 1, 0, -1, -1);
                }
            } else {
                if (!requestFailed) {
                    this.renderer.drawString(this.strings[146], 0, this.strings[146].length(), centerX, centerY, 1);
                } else {
                    this.renderer.drawString(this.strings[145], 0, this.strings[145].length(), centerX, centerY, 1);
                }
            }
        }

        if (activeScene.type == 20 || activeScene.type == 21) {
            if (running) {
                int entries = 0;
                int rowY = 44;
                int scoreX = this.screenWidth - 48 + 0;
                if (entryCount > 0) {
                    // Five rows 16 pixels apart start at y 44, so after the loop rowY is 124 and
                    // the rank line below lands at 140. With no entries rowY stays 44.
                    for (int row = 0; row < 5; row++) {
                        boolean highlight = false;
                        String name = new String("");
                        String rank = new String("");
                        String score = new String("");
                        // For type 20, a row beyond entryCount or without a name is drawn as a
                        // numbered placeholder and is not counted in entries.
                        if (activeScene.type == 20 && (row >= entryCount || this.names[row] == null)) {
                            String number = new String("") + (row + 1);
                            this.renderer.drawString(number, 0, number.length(), 8, rowY, 0);
                            this.renderer.drawString("-", 0, "-".length(), 32, rowY, 0);
                            this.renderer.drawString("-", 0, "-".length(), scoreX, rowY, 0);
                        } else {
                            if (activeScene.type == 20) {
                                name = this.fitText(this.names[row], 32, scoreX);
                                rank = rank + this.scoreRanks[row];
                                score = score + this.scores[row];
                                if (this.playerRank == this.scoreRanks[row]) {
                                    highlight = true;
                                }
                            }

                            // The highlight bar for the row matching the player's rank is drawn
                            // before the text so the text stays on top.
                            if (highlight) {
                                this.fillClippedRect(0, rowY + 2, this.screenWidth, 14, 32768);
                            }

                            this.renderer.drawString(rank, 0, rank.length(), 8, rowY, 0);
                            this.renderer.drawString(name, 0, name.length(), 32, rowY, 0);
                            entries++;
                            this.renderer.drawString(score, 0, score.length(), scoreX, rowY, 0);
                        }

                        rowY += 16;
                    }
                }

                if (this.playerRank != 0) {
                    if (activeScene.type == 20) {
                        String rankText = new String("") + this.playerRank;
                        String label = new String(this.strings[157]);
                        String line = label + " " + rankText;
                        rowY += 16;
                        this.renderer.drawWrapped(line, 0, line.length(), this.screenWidth - 16, centerX, rowY, 1, 0, -1, -1);
                    }
                } else {
                    this.renderer.drawWrapped(this.strings[158], 0, this.strings[158].length(), this.screenWidth - 16, this.screenWidth >> 1, rowY, 1, 0, -1, -1);
                }

                // When no row was counted, the empty-list text is drawn near the middle.
                if (entries == 0) {
                    String empty = new String(this.strings[155]);
                    this.renderer.drawWrapped(empty, 0, empty.length(), this.screenWidth - 16, centerX, centerY - 16, 1, 0, -1, -1);
                }
            } else {
                if (this.communityEnabled) {
                    if (!requestFailed) {
                        this.renderer.drawString(this.strings[146], 0, this.strings[146].length(), centerX, centerY, 1);
                    } else {
                        this.renderer.drawString(this.strings[145], 0, this.strings[145].length(), centerX, centerY, 1);
                    }
                } else {
                    this.renderer.drawString(this.strings[252], 0, this.strings[252].length(), centerX, centerY, 1);
                }
            }
        }

        this.listSpacing = 30;
        if (activeScene.type == 2 || activeScene.type == 1) {
            if (activeScene.type == 2) {
                int spacing;
                if (this.activeScene != flashRootState) {
                    if (this.activeScene == effectRootState) {
                        this.listOffset = 960;
                        spacing = 29;
                    } else {
                        this.listOffset = 4320;
                        spacing = 37;
                    }
                } else {
                    this.listOffset = 6560;
                    spacing = 23;
                }

                this.listSpacing = spacing;
                // Each list index moves the offset by 32; in the extras menu, index 3 gives 960 +
                // 96 = 1056.
                this.listOffset += this.listIndex << 5;
                // Bit 10 of tick shows the key hints for 1024 ticks and hides them for the next
                // 1024.
                if ((tick & 0x400) == 0) {
                    int hintY = this.screenHeight - 26 + 0;
                    this.renderer.drawString("1", 0, "1".length(), 30, hintY - 8, 1);
                    this.drawLeftArrow(18, hintY);
                    int rightX = this.screenWidth - 30 + 0;
                    this.renderer.drawString("3", 0, "3".length(), rightX, hintY - 8, 1);
                    this.drawRightArrow(rightX + 12, hintY);
                }
            } else if (this.activeScene == ammoRootState) {
                this.drawCarStats();
            }

            if (this.activeScene == colorRootState || this.activeScene == glowRootState || this.activeScene == flashRootState || this.activeScene == effectRootState) {
                this.drawItemCount();
            }

            if (this.activeScene == ammoRootState && this.isSelectionLocked()) {
                // Centred horizontally by half the upper half of entry 287, and raised above the
                // middle by its lower half plus 10 pixels.
                this.drawPacked(286, (this.screenWidth >> 1) - ((short) ((packedData[287] & ~0xffff) >> 16) >> 1),
                        (this.screenHeight >> 1) - ((short) ((packedData[287] & 0xffff) >> 0) + 10) + 0);
                this.arrowShown = true;
            }
        }

    }

    /**
     * Draws the dialog chosen by dialogType over a full-screen fill with a band at y 10. Types
     * outside 1 to 7 draw only the background.
     */
    private void drawLogo() {
        this.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.fillClippedRect(0, 0, this.screenWidth, this.screenHeight, 5063493);
        this.fillClippedRect(0, 10, this.screenWidth, 17, 5984079);
        this.resetTextColor();
        switch (this.inputState) {
            case 1 -> {
                this.drawCenteredText(139);
                int fieldX = this.screenWidth >> 4;
                int fieldWidth = this.screenWidth - (fieldX << 1);
                // On a 320-pixel screen the first field sits at y 80 with its label at 64, and the
                // second at 128 with its label at 112.
                int firstFieldY = this.screenHeight >> 2;
                int firstLabelY = firstFieldY - 16 + 0;
                int secondFieldY = firstFieldY + 48;
                int secondLabelY = secondFieldY - 16;
                int framedFieldX;
                int framedFieldY;
                if (!isSecond) {
                    framedFieldX = fieldX - 1;
                    framedFieldY = secondFieldY;
                } else {
                    framedFieldX = fieldX - 1;
                    framedFieldY = firstFieldY;
                }

                // The white frame is one pixel larger than a field on each side and is drawn
                // first. The field fill then leaves only a border around the selected field.
                this.fillClippedRect(framedFieldX, framedFieldY - 1 + 0, fieldWidth + 2, 18, 16777215);
                this.fillClippedRect(fieldX, firstFieldY + 0, fieldWidth, 16, 5592405);
                String firstText = new String(this.charBuf);
                this.renderer.drawString(this.strings[140], 0, this.strings[140].length(), fieldX, firstLabelY, 0);
                this.renderer.drawString(firstText, 0, firstText.length(), fieldX, firstFieldY + 0, 0);
                // The second field is drawn only when signing up or changing a password.
                if (isIpcCommunity() || isSprCommunity()) {
                    String secondText = new String(this.charBuf2);
                    this.fillClippedRect(fieldX, secondFieldY, fieldWidth, 16, 5592405);
                    this.renderer.drawString(this.strings[143], 0, this.strings[143].length(), fieldX, secondLabelY, 0);
                    this.renderer.drawString(secondText, 0, secondText.length(), fieldX, secondLabelY + 16, 0);
                }

                this.drawSoftKeyLabel(13, 1);
                this.drawSoftKeyLabel(11, 0);
            }
            case 2 -> {
                this.drawCenteredText(139);
                this.renderer.drawWrapped(this.replyText, 0, this.replyText.length(), this.screenWidth - 5, this.screenWidth / 2, this.screenHeight >> 2, 1, 0, scrollPos, scrollPos + countdown);
                if (scrollPos + countdown + 1 < bonus && (tick >> 9 & 1) == 1) {
                    this.drawDownTriangle(this.screenWidth >> 1, (this.screenHeight >> 2) + countdown * 17 + 0);
                }

                if (scrollPos > 0 && (tick >> 9 & 1) == 1) {
                    this.drawUpTriangle(this.screenWidth >> 1, (this.screenHeight >> 2) + 0);
                }

                this.drawSoftKeyLabel(11, 0);
            }
            case 3 -> {
                this.drawCenteredText(259);
                if (this.replyText != null) {
                    this.renderer.drawWrapped(this.replyText, 0, this.replyText.length(), this.screenWidth - 16, this.screenWidth >> 1, this.screenHeight >> 2, 1, 0, -1, -1);
                }

                this.drawSoftKeyLabel(13, 1);
            }
            case 4 -> this.drawWaitScreen();
            case 5 -> {
                this.drawCenteredText(145);
                this.renderer.drawWrapped(this.strings[181], 0, this.strings[181].length(), this.screenWidth - 16, this.screenWidth >> 1, this.screenHeight >> 2, 1, 0, -1, -1);
                this.drawSoftKeyLabel(12, 0);
            }
            case 6 -> {
                if (nameReady) {
                    this.drawCenteredText(136);
                    String accountLabel = new String(this.strings[137]);
                    // The label and account name are cut to fit between x 5 and screenWidth - 5.
                    String accountLine = this.fitText(accountLabel + " " + this.playerName, 5, this.screenWidth - 5);
                    int firstRowY = (this.screenHeight >> 2) + 20;
                    int secondRowY = (this.screenHeight >> 2) + 40;
                    // A nonzero confirmChoice marks the lower row.
                    int highlightY = (this.depth != 0) ? secondRowY : firstRowY;
                    this.drawHeader(highlightY);
                    this.renderer.drawString(accountLine, 0, accountLine.length(), this.screenWidth >> 1, firstRowY, 1);
                    // Only the second row uses initialTextColor, and the colour is reset right after it.
                    this.renderer.setTextColor(this.initialTextColor);
                    this.renderer.drawString(this.strings[138], 0, this.strings[138].length(), this.screenWidth >> 1, secondRowY, 1);
                    this.resetTextColor();
                    this.drawSoftKeyLabel(11, 0);
                }
            }
            case 7 -> this.drawOptionsMenu();
            default -> {
            }
        }

    }

  private void drawCutscene() {
    if (menuMode == 1) {
      setClip(0, 0, screenWidth, screenHeight);
      fillClippedRect(0, 0, screenWidth, screenHeight, 5918286);
      // The box sits just above centre. With a height of 320: 160 - 10 = 150, and top becomes 150
      // + 20 = 170.
      int boxY = (screenHeight >> 1) - (screenHeight >> 5);
      drawPanel((screenHeight >> 1) + 13);
      drawPanel(114);
      drawPacked(8, 0, 16);
      drawPacked(iconIndex, 0, 16);
      int top = boxY + (screenHeight >> 4);
      // The down arrow appears only while lines remain below the window. For example, with bonus =
      // 10 lines, countdown = 4 and scrollPos = 0, 0 + 4 + 1 < 10, so it is shown.
      if (scrollPos + countdown + 1 < bonus) {
        // Scroll arrows are drawn only while bit 9 (0x200) of flags is set. The same test gates
        // every arrow on these screens.
        if ((tick >> 9 & 1) == 1) {
          drawDownTriangle(screenWidth >> 1, top + 63);
        }
      }
      if (scrollPos > 0) {
        if ((tick >> 9 & 1) == 1) {
          drawUpTriangle(screenWidth >> 1, top + 5);
        }
      }
      renderer.drawWrapped(strings[messageIndex], 0, strings[messageIndex].length(), screenWidth - 5, screenWidth / 2, top + 8, 1, 0, scrollPos, scrollPos + countdown);
      if (messageIndex == 104) {
        int counterY = top + 5;
        // The counter line goes below all bonus lines, at 12 px per line.
        counterY += bonus * 12;
        textBuffer = new StringBuffer().append("").append(counter).toString();
        String counterText = new String(strings[237]);
        counterText = new StringBuffer().append(counterText).append(textBuffer).toString();
        renderer.drawString(counterText, 0, counterText.length(), screenWidth >> 1, counterY, 1);
      }
    } else if (menuMode == 3) {
      fillClippedRect(0, 0, screenWidth, screenHeight, 0);
      int messageY = screenHeight >> 1;
      renderer.drawWrapped(strings[messageIndex], 0, strings[messageIndex].length(), screenWidth - 16, screenWidth >> 1, messageY, 1, 0, -1, -1);
    }
    drawSoftKeyLabel(265, 0);
  }

  private void drawPauseScreen() {
    if (menuOverlay != 1) {
      setClip(0, 0, screenWidth, screenHeight);
      int boxX = 0;
      int boxY = 0;
      int boxWidth = screenWidth - boxX;
      int boxHeight = screenHeight - boxY;
      fillClippedRect(boxX - 2, boxY - 2, boxWidth + 4, boxHeight + 4, 0);
      fillClippedRect(boxX - 1, boxY - 1, boxWidth + 2, boxHeight + 2, 16777215);
      fillClippedRect(boxX, boxY, boxWidth, boxHeight, 5592405);
      fillClippedRect(boxX + 3, boxY + 3, boxWidth - 6, boxHeight - 6, 6646889);
      if (menuOverlay != 7) {
        // boxPos starts at 24 and grows by 16 for each shown entry. Text is drawn at boxPos - 3,
        // so the first entry lands at 37, matching the fixed y below.
        int boxPos = 16 + 8;
        renderer.drawString(strings[34], 0, strings[34].length(), screenWidth >> 1, 13, 5);
        // The highlight row uses the same 16 px pitch, starting at y = 32.
        fillClippedRect(boxX, 32 + 16 * cameraX2, boxWidth, 16, 8947848);
        if (allowsKey(0)) {
          boxPos += 16;
          renderer.drawString(strings[36], 0, strings[36].length(), screenWidth >> 1, 37, 5);
        }
        if (allowsKey(1)) {
          boxPos += 16;
          renderer.drawString(strings[39], 0, strings[39].length(), screenWidth >> 1, boxPos - 3, 5);
        }
        if (allowsKey(2)) {
          textBuffer = "";
          textBuffer = new StringBuffer().append(textBuffer).append(strings[203]).toString();
          textBuffer = new StringBuffer().append(textBuffer).append(" ").toString();
          textBuffer = new StringBuffer().append(textBuffer).append(volumeLevel).toString();
          boxPos += 16;
          renderer.drawString(textBuffer, 0, textBuffer.length(), screenWidth >> 1, boxPos - 3, 5);
        }
        // The volume entry is row 2. Arrows show which way the value can still move in the range
        // 0..5: left while above 0, right while below 5.
        if (cameraX2 == 2 && (tick >> 9 & 1) == 1) {
          if (volumeLevel > 0) {
            drawLeftArrow(20, boxPos - 3);
          }
          if (volumeLevel < 5) {
            drawRightArrow(screenWidth - 20 - 4, boxPos - 3);
          }
        }
        if (allowsKey(3)) {
          boxPos += 16;
          renderer.drawString(strings[28], 0, strings[28].length(), screenWidth >> 1, boxPos - 3, 5);
        }
        if (allowsKey(4)) {
          // The last entry is drawn one row further down without advancing boxPos.
          renderer.drawString(strings[37], 0, strings[37].length(), screenWidth >> 1, boxPos + 16 - 3, 5);
        }
        drawBottomBar();
        drawSoftKeyLabel(36, 1);
        // Soft key 0 gets no label on the volume row.
        if (cameraX2 != 2) {
          drawSoftKeyLabel(11, 0);
        }
      } else {
        renderer.drawWrapped(strings[42], 0, strings[42].length(), screenWidth - 8, screenWidth >> 1, barHeight >> 1, 5, 0, -1, -1);
        drawBottomBar();
        drawSoftKeyLabel(3, 1);
        drawSoftKeyLabel(2, 0);
      }
      // busyIconDrawn records whether the busy icon was drawn this frame.
      if (menuState != 0) {
        drawPacked(394, (screenWidth >> 1) - 8, (screenHeight >> 1) - 12);
        useGoalStr = true;
      } else {
        useGoalStr = false;
      }
    } else {
      fillClippedRect(0, 0, screenWidth, screenHeight, 6646889);
      setClip(0, 4, screenWidth, barHeight);
      // List rows are drawn from 1024 + labelX. initMenu below advances labelX by
      // screenHeight << 8.
      int listTop = 1024 + labelX;
      drawMenuItems(listTop, cursor3, barHeight / rowHeight + 1);
      fillClippedRect(0, listTop, screenWidth, barHeight - listTop, 255);
      // The scrollbar is shown only when the slots overflow the visible height. This also keeps
      // saveSlots above zero for the divisions below.
      if (saveSlots * rowHeight > barHeight && !fadeOut) {
        setClip(0, 0, screenWidth, screenHeight);
        fillClippedRect(screenWidth - 4, 4, 3, barHeight, 16711680);
        // Thumb position and size scale with the slot count. For example, barHeight 206, rowHeight
        // 16, saveSlots 40 and cursor3 10 give y = 200 * 10 / 40 + 4 = 54 and height = 200 * 12 /
        // 40 = 60. The height is clamped to the track.
        int thumbY = (barHeight - 6) * cursor3 / saveSlots + 4;
        int thumbHeight = (barHeight - 6) * (barHeight / rowHeight) / saveSlots;
        if (thumbHeight > barHeight - 6) {
          thumbHeight = barHeight - 6;
        }
        fillClippedRect(screenWidth - 3, 3 + thumbY, 1, thumbHeight, 16777215);
      }
      drawBottomBar();
      drawSoftKeyLabel(13, 1);
    }
  }

  private void paintGameMenu() {
    setClip(0, 0, screenWidth, screenHeight);
    int visibleHeight = screenHeight;
    itemsChanged = false;
    boolean showLeftRight = false;
    if (menuPhase != 1) {
      if (menuPhase != 3) {
        return;
      }
      if (flags == 4098 && menuOverlay != 1) {
        // The screen is cleared and repainted before initMenu loads, so a blank frame shows during
        // the load.
        fillClippedRect(0, 0, screenWidth, screenHeight, 0);
        try {
          repaintNow();
          initMenu(getTextFile(3), true);
          labelX += screenHeight << 8;
        } catch (Exception exc) {
          exc.printStackTrace();
          assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\menu_share.hpp", 3971, exc.toString());
        } catch (Error err) {
          assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\menu_share.hpp", 3971, err.toString());
        }
      } else if (menuOverlay != 1) {
        // Without a scene nothing further is drawn.
        if (activeScene == null) {
          return;
        }
        setClip(0, 0, screenWidth, visibleHeight);
        drawResultScreen(visibleHeight);
        drawBottomBar();
        // Left/right hints need a nonzero key with bit 0x2000 clear. Key 264 additionally needs
        // the item value within the stage's progress and the stage unlocked.
        int selectedFlags = activeScene.items[activeScene.selected].flags;
        if (menuOverlay == 4 || menuOverlay == 5 || menuOverlay == 6) {
          drawSoftKeyLabel(11, 0);
          drawSoftKeyLabel(267, 1);
        } else {
          if (activeScene.type == 22) {
            if (!canContinue()) {
              drawSoftKeyLabel(272, 0);
            }
          } else if (activeScene.type == 20) {
            // nothing to add for this screen type
          } else if (activeScene.type == 24) {
            if (!canContinue()) {
              drawSoftKeyLabel(13, 1);
            }
          } else if (activeScene.type == 25) {
            if (!canContinue()) {
              drawSoftKeyLabel(13, 1);
            }
          } else if (selectedFlags != 0
              && (activeScene.items[activeScene.selected].flags & 0x2000) == 0
              && (selectedFlags != 264
              || selectedFlags == 264
              && activeScene.items[activeScene.selected].value <= player.stagesCleared[selectedIndex]
              && selectedIndex <= player.level)) {
            showLeftRight = true;
          }
          // cursor2 is shown as a single-item screen with its own soft key label.
          if (activeScene != cursor2) {
            if (activeScene.type != 25
                && activeScene.type != 24
                && activeScene.type != 20
                && activeScene.type != 22
                || !canContinue()) {
              drawSoftKeyLabel(13, 1);
            }
          } else {
            drawSoftKeyLabel(10, 1);
          }
        }
        if (menuOverlay == 3) {
          renderer.setColor(defaultColor);
          int length = ((Object[]) null).length;
          CarAppearance font = renderer;
          return;
        }
        int itemX = screenWidth >> 1;
        int itemY = screenHeight >> 2;
        if (activeScene.type == 4 || activeScene.type == 3) {
          itemY = screenHeight >> 1;
        }
        int showTitle = 1;
        // These branches fix the title position and whether a title is drawn at all.
        if (activeScene == cursor2) {
          showTitle = 0;
          itemY = screenHeight - 40;
        } else if (
            activeScene.type == 20
                || activeScene.type == 21
                || activeScene.type == 24
                || activeScene.type == 23
                || activeScene.type == 22) {
          showTitle = 1;
          itemY = 24;
        } else if (activeScene.type == 25) {
          showTitle = 0;
        } else if (
            activeScene == cursor2
                || activeScene.type == 4
                || activeScene.type == 3) {
          showTitle = 0;
          itemY += 40;
        }
        if (showTitle != 0) {
          if (activeScene.titleId == 105) {
            itemY += 30;
          }
          String str = strings[activeScene.titleId];
          renderer.drawString(str, 0, str.length(), itemX, itemY, 1);
          itemY += 23;
        }
        int _maxDisplayedItems = 3;
        if (activeScene.type == 4 || activeScene.type == 3) {
          _maxDisplayedItems = 1;
        }
        if (showLeftRight && !itemsChanged) {
          drawSoftKeyLabel(11, 0);
        }
        // The window of at most _maxDisplayedItems rows follows the selection. For example, with a
        // max of 3, cursor 0 and selected 4, cursor becomes 2, showing items 2..4. A selection
        // above the window moves cursor onto it.
        if (cursor <= activeScene.selected) {
          if (activeScene.selected - cursor > _maxDisplayedItems - 1) {
            cursor = activeScene.selected - _maxDisplayedItems + 1;
          }
        } else {
          cursor = activeScene.selected;
        }
        if (activeScene != cursor2) {
          if (menuOverlay != 4
              && menuOverlay != 5
              && menuOverlay != 6
              && cursor != 0
              && (tick >> 9 & 1) != 0) {
            drawUpTriangle(screenWidth / 2, itemY);
          }
          // Scene types 20, 21, 22, 24 and 25 list no items.
          int count = activeScene.itemCount;
          if (activeScene.type == 20
              || activeScene.type == 21
              || activeScene.type == 24
              || activeScene.type == 25) {
            count = 0;
          }
          if (activeScene.type == 22) {
            count = 0;
          }
          int i = cursor;
          while (i < count && i < cursor + _maxDisplayedItems) {
            if (i == activeScene.selected) {
              drawHeader(itemY + 1);
              renderer.setColor(savedY);
            } else {
              renderer.setColor(defaultColor);
            }
            int itemType = activeScene.items[i].textId;
            // textId 255 marks a colour swatch whose item value is used as the fill colour.
            if (itemType != 255) {
              if (itemType == 79) {
                // The percent completed is capped at 100. A progress of 3 gives 75; a progress of
                // 5 gives 125, which is shown as 100.
                int percent = player.stagesCleared[selectedIndex] * 100 / 4;
                if (percent > 100) {
                  percent = 100;
                }
                textBuffer = "";
                textBuffer = new StringBuffer().append(textBuffer).append(strings[itemType]).toString();
                textBuffer = new StringBuffer().append(textBuffer).append(" (").toString();
                textBuffer = new StringBuffer().append(textBuffer).append(percent).toString();
                textBuffer = new StringBuffer().append(textBuffer).append("%)").toString();
                renderer.drawString(textBuffer, 0, textBuffer.length(), itemX, itemY + 2, 1);
              } else if (itemType == 270) {
                int nameId = pathRows[selectedIndex][i];
                renderer.drawString(strings[nameId], 0, strings[nameId].length(), itemX, itemY + 2, 1);
                int iconOffset = renderer.measureText(strings[nameId], 0, strings[nameId].length()) / 2 + 14;
                int iconId;
                // The stage path icon is 314 for finished entries (i below progress), 306 for the
                // current one and 310 for locked ones. It is placed half the text width plus 14 px
                // left of centre.
                if (i <= player.stagesCleared[selectedIndex] && selectedIndex <= player.level) {
                  if (i < player.stagesCleared[selectedIndex]) {
                    iconId = 314;
                  } else {
                    iconId = 306;
                  }
                } else {
                  iconId = 310;
                }
                drawPacked(iconId, itemX - iconOffset, itemY + 7);
              } else if (itemType == 203) {
                textBuffer = "";
                textBuffer = new StringBuffer().append(textBuffer).append(strings[itemType]).toString();
                textBuffer = new StringBuffer().append(textBuffer).append(" ").toString();
                textBuffer = new StringBuffer().append(textBuffer).append(volumeLevel).toString();
                renderer.drawString(textBuffer, 0, textBuffer.length(), itemX, itemY + 2, 1);
                if (i == activeScene.selected && (tick >> 9 & 1) == 1) {
                  if (volumeLevel > 0) {
                    drawLeftArrow(20, itemY + 7);
                  }
                  if (volumeLevel < 5) {
                    drawRightArrow(screenWidth - 20 - 4, itemY + 7);
                  }
                }
              } else {
                renderer.drawString(strings[itemType], 0, strings[itemType].length(), itemX, itemY + 2, 1);
              }
            } else {
              // colour swatch item
              int swatchWidth = screenWidth >> 2;
              fillClippedRect(itemX - (swatchWidth >> 1), itemY + 6, swatchWidth, 8, activeScene.items[i].value);
            }
            i++;
            itemY += 16;
          }
          // The down arrow shows only when the loop stopped before the last item.
          if (menuOverlay == 0 && i != activeScene.itemCount && count > 0 && (tick >> 9 & 1) == 1) {
            drawDownTriangle(screenWidth / 2, itemY + 3);
          }
        } else {
          drawHeader(itemY + 1);
          int itemType = activeScene.items[activeScene.selected].textId;
          renderer.setColor(savedY);
          renderer.drawString(strings[itemType], 0, strings[itemType].length(), itemX, itemY + 2, 1);
          // This uses the same bit as the arrows, inverted, so these side icons appear in the
          // frames where arrows do not.
          if (menuOverlay == 0 && (flags & 0x200) == 0) {
            drawPacked(326, 3, itemY + 2);
            drawPacked(322, screenWidth - 12 - 9, itemY + 2);
          }
        }
      } else {
        fillClippedRect(0, 0, screenWidth, screenHeight, 6646889);
        setClip(0, 4, screenWidth, barHeight);
        drawMenuItems(1024 + labelX, cursor3, barHeight / rowHeight + 1);
        if (saveSlots * rowHeight > barHeight && !fadeOut) {
          setClip(0, 0, screenWidth, screenHeight);
          fillClippedRect(screenWidth - 4, 4, 3, barHeight, 16711680);
          int thumbY = (barHeight - 6) * cursor3 / saveSlots + 4;
          int thumbHeight = (barHeight - 6) * (barHeight / rowHeight) / saveSlots;
          if (thumbHeight > barHeight - 6) {
            thumbHeight = barHeight - 6;
          }
          fillClippedRect(screenWidth - 3, 3 + thumbY, 1, thumbHeight, 16777215);
        }
        setClip(0, 0, screenWidth, screenHeight);
        drawBottomBar();
        drawSoftKeyLabel(13, 1);
      }
    } else {
      fillClippedRect(0, 0, screenWidth, screenHeight, 0);
      drawPacked(368, 0, 0);
      renderer.drawWrapped(strings[204], 0, strings[204].length(), screenWidth - 16, screenWidth >> 1, 135, 1, 0, -1, -1);
    }
    if (menuOverlay == 4 || menuOverlay == 5 || menuOverlay == 6) {
      fillClippedRect(panelX - 2, textY - 2, dialogWidth + 4, dialogTextHeight + dialogButtonHeight + 4, 0);
      fillClippedRect(panelX - 1, textY - 1, dialogWidth + 2, dialogTextHeight + dialogButtonHeight + 2, 16777215);
      fillClippedRect(panelX, textY, dialogWidth, dialogTextHeight, 6646889);
      fillClippedRect(panelX, textY + dialogTextHeight, dialogWidth, dialogButtonHeight, 5592405);
      renderer.setColor(dialogTextColor);
      fillClippedRect(panelX, textY, dialogWidth, 5, 5592405);
      // The dialog down arrow shows while the last visible line is before the second-to-last line.
      if (charIndex + charLimit < textWidth - 1 && (tick >> 9 & 1) == 1) {
        drawDownTriangle(panelX + (dialogWidth >> 1), textY + dialogTextHeight);
      }
      if (charIndex > 0 && (tick >> 9 & 1) == 1) {
        drawUpTriangle(panelX + (dialogWidth >> 1), textY + 3);
      }
      renderer.drawWrapped(inputText2, 0, inputText2.length(), screenWidth - charWidth * 3, screenWidth / 2, textY + 5, 1, 0, charIndex, charIndex + charLimit);
      if (showMoney) {
        String label = new String(strings[156]);
        textBuffer = new StringBuffer().append("").append(player.money).toString();
        String line = new StringBuffer().append(label).append(" ").append(textBuffer).toString();
        // The money line sits below the dialog text at 16 px per line.
        int lineY = textY + 16 * (textWidth + 1);
        renderer.drawString(line, 0, line.length(), screenWidth >> 1, lineY, 1);
      }
      if (menuOverlay == 4) {
        renderer.setColor(savedY);
        // two buttons: choice 0 sits at two thirds, choice 1 at one third of the width
        int[] buttonXs = {0, 0};
        buttonXs[1] = screenWidth / 3;
        buttonXs[0] = buttonXs[1] * 2;
        int buttonY = textY + dialogTextHeight + 3;
        // labelIndex indexes buttonXs, so it must be 0 or 1.
        fillClippedRect(buttonXs[labelIndex] - 20, buttonY, 40, 13, 0);
        renderer.drawString(strings[3], 0, strings[3].length(), buttonXs[0], buttonY - 3 + 2, 1);
        renderer.drawString(strings[2], 0, strings[2].length(), buttonXs[1], buttonY - 3 + 2, 1);
      } else {
        renderer.setColor(savedY);
        int buttonX = screenWidth >> 1;
        int buttonY = textY + dialogTextHeight + 3;
        fillClippedRect(buttonX - 20, buttonY, 40, 13, 0);
        renderer.drawString(strings[12], 0, strings[12].length(), buttonX, buttonY - 3 + 2, 1);
      }
    }
    // The load icon is drawn last so it overlays the menu. loadingIconShown records that it was
    // drawn.
    if (loadingActive && loadProgress < loadTarget) {
      drawPacked(394, (screenWidth >> 1) - 8, (screenHeight >> 1) - 12);
      loadingIconShown = true;
      return;
    }
  }

  /**
   * Rethrows any Throwable without declaring it. T is inferred as an unchecked type at the call
   * site, so checked exceptions pass through. The return type lets callers write "throw
   * sneakyThrow(e)" to end a path.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
    private static final String TABLES = "\005\113\114\115\116\004\000\000\000\000\004\012\005\005\005\016\u8000\002\054\u8000\002\055\u8001\015\003\000\001\002\u8003\u8004\004\u8000\002\056\u8004\004\144\310\310\u012C\004\301\302\303\304\003\332\336\342\005\040\044\050\054\060\004\226\u012C\u012C\u01C2\005\110\114\120\124\130\005\064\070\074\100\104\005\014\020\024\030\034\005\160\164\170\174\200\005\134\140\144\150\154\004\305\306\307\310\004\310\u0190\u0190\u0258\004\372\u01F4\u01F4\u02EE\004\271\272\273\274\004\275\276\277\300";
    public int highScoreCount = 10;
    public boolean registered;
    public boolean nicknameReady;
    public boolean communityEnabled;
    public boolean deployedPrimary;
    public boolean deployedSecondary;

    public final void shutdown() {
        this.haltAndReset();
        this.releaseResources2();
    }

    public final void disableCommunity() {
        this.communityEnabled = false;
        this.registered = false;
        this.modeMenuHidden = true;
    }

    public final void applyDefaultSettings() {
        this.deployedPrimary = false;
        this.deployedSecondary = false;
        this.modeMenuHidden = !isCngCommunity() && !isIpcCommunity() && !isSprCommunity();
    }

    private void onHalt() {
        this.configFlag = true;
    }

    private void resetTextColor() {
        this.renderer.setColor(16777215);
    }

    private void showPauseScreen() {
        this.repaintNow();
    }

    // Keys held when the game paused are let go.
    private void resumeGame() {
        this.eventFlags = 0;
    }

    private void refreshCar(int car) {
        this.controller.setModel(car, false, false);
    }

    private void checkUnlock(int progress) {
    }

    private void refreshMenu() {
    }

    private void setupPreview(int mode) {
        this.configState.previewMode = mode;
    }

    private void requestRedraw() {
        this.repaintNow();
    }

    private void reloadProfile() {
        this.player.loadProfile();
    }

    private boolean isScoreSubmitDisabled() {
        return !this.communityEnabled;
    }

    private boolean isScoreSubmitBlocked() {
        return this.demoMode;
    }

    private void submitScore(int score) {
        this.requestScoreSubmit(score);
    }

    // A new or restarted race starts unfinished, on its first result page.
    private void resetRace() {
        this.moneyCount = 0;
        this.resultPage = 0;
        this.alertStart = 0;
        this.configState.completed = false;
        this.configState.position = 0;
    }

    private void loadModels() {
        for (int i = 0; i < 3; i++) {
            this.players[i].model.load(this.player.selectedCar, true, false);
        }
    }

    private void setLoadProgress(int percent) {
        this.loadProgress = percent;
    }

    private void finishLoading() {
        this.loadingActive = false;
    }

    // The camera waits at the path node for the start, seen from the cutscene position.
    private void openMenu(int cutscene, int nextMode) {
        this.setupCutscene(cutscene, nextMode);
    }

    private void selectMenuItem(int node) {
        this.setupPlayer(node);
    }

    private void setRaceState(int script) {
        this.selectScript(script);
    }

    private void renderBackground() {
        this.drawPlayfield();
    }
}
