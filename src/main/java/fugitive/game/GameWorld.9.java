package fugitive.game;

import com.ixtatec.ff43d.FF43D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;

public final class GameWorld extends Canvas implements Runnable {

    public volatile int requestType;
    public volatile boolean requestDone;
    public volatile int requestArg;
    public int[] workBuffer;
    public int[] auxBuffer;
    public int[] tempBuffer;
    public int[] spareBuffer;
    public int[] extraBuffer;
    public int[] scratchBuffer;
    public int[][] cellTable;
    public int[][] indexBuffer;
    public int[][] priceTable;
    public int[] costTable;
    public int[][] rowTable;
    private static FF43D engine;
    public static boolean debugEnabled2;
    public static String lastMessage;
    public static boolean paused2;
    public static Graphics screenGraphics;
    public static String statusText;
    public static boolean debugEnabled;
    public static boolean paused;
    private boolean loadFailed;
    private boolean initialized2;
    public Thread gameThread;
    public CarAppearance rootNode;
    public boolean screenReady;
    public int flags;
    public int elapsedMs;
    public boolean loaded;
    public boolean visible;
    public boolean dirty2;
    public CarAppearance font;
    public boolean overlayVisible;
    public long startTime;
    public long stopTime;
    public long renderTime;
    public Appearance[] appearances;
    public VertexBuffer[] vertexBuffers;
    public Mesh[] meshes2;
    public PolygonMode polygonMode;
    public PolygonMode polygonMode2;
    public CompositingMode alphaBlend;
    public CompositingMode additiveBlend;
    public CompositingMode blendB;
    public int[] angleTable;
    public Image[] images;
    public Image[] altImageCache;
    public long lastShowTime;
    public boolean flashing;
    public int screenWidth;
    public int screenHeight;
    public boolean busy;
    public boolean configFlag;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public String catalogUrl;
    public boolean active;
    public int animStep;
    public int elapsedTime;
    public int ammo;
    public int menuMode;
    public int cameraMode;
    public int iconIndex;
    public boolean dirtyMenu;
    public int moneyCount;
    public boolean useGoalStr;
    public int menuState;
    public int lastMode;
    public int eventFlags;
    public short[] indexData;
    public int[] colorData;
    public int gameMode;
    public int elapsedMs2;
    public long gameClock;
    public int bonus2;
    public int countdown2;
    public boolean invincible;
    public int blinkTimer;
    public int blinkCounter;
    public CarAppearance profile;
    public CarAppearance configState;
    public CarAppearance[] players;
    public CarAppearance[] enemies;
    public CarAppearance[] effects;
    public CarAppearance[] bullets;
    public CarAppearance boss;
    public int cameraMode2;
    public int boostTimer;
    public int stripIndexCount;
    public int stripLengthCount;
    public int stripTotal;
    public short[] stripIndices;
    public short[] stripLengths;
    public CarAppearance cameraProbe;
    public CarAppearance altScene;
    public String[] strings;
    public int scoreA;
    public int cameraX2;
    public String numberText;
    public int sceneStep;
    public int selectedCar;
    public CarAppearance confirmMenu;
    public CarAppearance returnMenu;
    public CarAppearance activeScene;
    public CarAppearance controller;
    public byte cheatCode;
    public boolean gameReady;
    public int availableCount;
    public boolean requestStarted;
    public boolean requestFailed;
    public int selectedSlot;
    public boolean onlineEnabled;
    public int requestRetries;
    public boolean requestRunning;
    public boolean confirmPending;
    public short inputIndex;
    public boolean initialized;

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
    private void drawUpgradeInfo() {
        // The row under the cursor is items[state], so state must be a valid index into items.
        CarAppearance item = this.activeScene.items[this.activeScene.state];
        int part = flagToIndex(item.state);
        int value = item.value;
        int car = this.profile.carIndex;
        int installed = this.profile.upgrades[car][part];
        this.numberText = "" + this.profile.points;
        this.font.drawString(this.strings[237] + this.numberText, 0,
                this.strings[237].length() + this.numberText.length(), this.screenWidth >> 1, 12, 1);
        String s;
        int length;
        // A value of zero or below is shown with price 0, matching applySelection, which only
        // charges for values above zero.
        if (value != installed) {
            int price = 0;
            if (value > 0) {
                price = this.priceTable[this.selectedCar][part];
            }
            this.numberText = " " + price;
            s = this.strings[209] + this.numberText;
            length = this.strings[209].length() + this.numberText.length();
        } else {
            s = this.strings[223];
            length = this.strings[223].length();
        }
        this.font.drawString(s, 0, length, this.screenWidth >> 1, 24, 1);
    }

    /**
     * While confirmPending is set, the next selection only answers the confirmation and no item
     * action runs.
     */
    private void applySelection() {
        if (!this.confirmPending) {
            CarAppearance item = this.activeScene.items[this.activeScene.state];
            int itemFlags = item.state;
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
                int car = this.profile.carIndex;
                this.profile.upgrades[car][part] = item.value;
                // Points and rating are charged only for a value above zero. Rating is floored at
                // 0.
                if (item.value > 0) {
                    this.profile.points -= this.priceTable[this.selectedCar][part];
                    this.profile.rating -= this.costTable[part];
                    if (this.profile.rating < 0) {
                        this.profile.rating = 0;
                    }
                }
                // The profile is saved before the menu closes, so the change persists even if the
                // menu transition fails.
                this.profile.save();
                this.closeMenu();
                return;
            }
            if ((itemFlags & 0x10) != 0) {
                this.profile.carIndex = item.value;
                this.profile.save();
                this.closeMenu();
                return;
            }
            if ((itemFlags & 0x8000) != 0) {
                this.profile.refresh();
                this.profile.save();
                this.refreshCar(this.profile.carIndex);
                return;
            }
            if ((itemFlags & 0x4000) != 0) {
                this.repaintNow();
                this.setLanguage(item.value);
                this.saveLanguage();
                this.closeMenu();
                return;
            }
            if ((itemFlags & 1) != 0) {
                this.configFlag = true;
            }
        } else {
            this.confirmPending = false;
            this.checkUnlock(this.profile.progress);
            this.confirmMenu.link = this.returnMenu;
            this.setCurrentScreen(this.confirmMenu);
        }
    }

    /**
     * Flags are tested independently, so one item can trigger several actions. The exception is
     * the request group (0x4000000, 0x20000000, 0x10000000, 0x40000000), which is an else-if chain
     * where only the first match runs.
     */
    private void handleCommand() {
        CarAppearance item = this.activeScene.items[this.activeScene.state];
        int itemFlags = item.state;
        if ((itemFlags & 1) != 0) {
            this.showText(31);
        }
        if ((itemFlags & 2) != 0) {
            this.closeMenu();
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
                this.requestDone = false;
                this.requestArg = value;
                this.requestType = 2;
                this.startRequest();
            }
        } else if ((itemFlags & 0x20000000) != 0) {
            if (!this.requestRunning) {
                this.requestFailed = false;
                this.requestDone = false;
                this.requestType = 4;
                this.startRequest();
            }
        } else if ((itemFlags & 0x10000000) != 0) {
            // This item does nothing when the scene's rating is 20 and availableCount is 0.
            if (this.activeScene.rating == 20 && this.availableCount == 0) {
                return;
            }
            if (item.value != 1) {
            }
            boolean started;
            if (!this.requestRunning) {
                this.requestDone = false;
                this.requestFailed = false;
                if (this.onlineEnabled) {
                    this.requestType = 3;
                    // Each online request of type 3 starts with a budget of 5 retries.
                    this.requestRetries = 5;
                    this.startRequest();
                    started = true;
                } else {
                    // When online use is disabled, no request is started. The failure is recorded
                    // and the code falls through to return to the parent screen below.
                    started = false;
                    this.requestDone = false;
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
            this.handleBack();
        }
        if ((itemFlags & 0x8000) != 0) {
            this.showText(24);
        }
        if ((itemFlags & 0x4000) != 0) {
            this.showText(271);
        }
        if ((itemFlags & 0x10) != 0) {
            if (this.profile.carIndex != item.value) {
                if (!this.checkCarChange()) {
                    this.showText(257);
                }
            } else {
                this.showHelpText(216);
            }
        }
        if ((itemFlags & 0x1f00000) != 0) {
            int part = flagToIndex(itemFlags);
            int value = item.value;
            int car = this.profile.carIndex;
            int installed = this.profile.upgrades[car][part];
            int price = this.priceTable[this.selectedCar][part];
            if (value != installed) {
                if (value <= 0) {
                    this.showText(214);
                } else if (this.profile.points >= price) {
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
            this.initMenu(this.textFor(item.value), false);
        }
        if ((itemFlags & 0x20000) != 0) {
            this.showText(268);
        }
        if ((itemFlags & 0x100) != 0) {
            // A slot above the profile's difficulty level, or a value above that slot's unlocked
            // level, is ignored without feedback.
            if (this.selectedSlot > this.profile.difficultyLevel || item.value > this.profile.slotLevels[this.selectedSlot]) {
                return;
            }
            // Each slot uses every second part index, so slot 1 maps to part 2.
            int part = this.selectedSlot * 2;
            this.setupPreview(4);
            this.configState.previewMode = 2;
            this.configState.setPart(part, item.value);
            this.configState.rotationMode = 3;
            this.configState.lightMode = 2;
            this.configState.animated = true;
            TriangleStripArray strip = this.configState.strip;
            int level = this.configState.points;
            // Preview durations: slot 0 is 200, slot 1 is 1000 and slot 2 is 5000, plus 200, 300
            // or 350 for levels 1 to 3, and any other slot is 6000. For example, slot 2 at level 3
            // gives 5350.
            if (this.selectedSlot == 0) {
                this.configState.duration = 200;
            } else if (this.selectedSlot == 1 || this.selectedSlot == 2) {
                this.configState.duration = this.selectedSlot == 1 ? 1000 : 5000;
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
            this.switchScene(8192);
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
                int n2 = (int)(currentTimeMillis - this.lastShowTime);
                this.lastShowTime = currentTimeMillis;
                // abs covers a clock that steps backwards. The cap keeps one long stall from
                // advancing game time by more than 100 ms; for example, a 250 ms gap counts as
                // 100.
                int n3 = Math.abs(n2);
                if (n3 > 100) {
                    n3 = 100;
                }
                if (!this.active && !this.configFlag && this.visible) {
                    if (this.loaded) {
                        this.elapsedMs += n3;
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
                                                // cheatCode 7 marks that option 4 was chosen. A
                                                // later menuState 1 clears it, while menuState 2
                                                // with it set resets player 0 and switches to scene
                                                // 4097.
                                                if (this.cheatCode == 7) {
                                                    this.cheatCode = (byte)0;
                                                } else {
                                                    this.cameraX2 = 0;
                                                    this.menuState = 2;
                                                }
                                            }
                                            if (this.menuState == 2) {
                                                if (this.cheatCode != 7) {
                                                    switch (this.cameraX2) {
                                                        case 0: {
                                                            this.gameMode = this.lastMode;
                                                            this.resumeGame();
                                                            break;
                                                        }
                                                        case 3: {
                                                            this.repaintNow();
                                                            this.initMenu(this.textFor(1), false);
                                                            break;
                                                        }
                                                        case 1: {
                                                            if (this.lastMode == 2) break;
                                                            this.repaintNow();
                                                            this.switchScene(8192);
                                                            // Breaking out of the frame here skips the menuState
                                                            // and useGoalStr reset below.
                                                            break frame;
                                                        }
                                                        case 4: {
                                                            this.cheatCode = (byte)7;
                                                        }
                                                    }
                                                } else {
                                                    this.players[0].state = 0;
                                                    this.repaintNow();
                                                    this.switchScene(4097);
                                                }
                                            }
                                            this.menuState = 0;
                                            this.useGoalStr = false;
                                        }
                                        break;
                                    }
                                    case 7: {
                                        this.updateResult(n3);
                                        break;
                                    }
                                    case 8: {
                                        if (this.menuMode != 4) break;
                                        this.blinkCounter += n3;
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
                                            this.runLoadingStep(n3);
                                        } catch (Exception exception2) {
                                            this.loadFailed = true;
                                        } catch (OutOfMemoryError outOfMemoryError) {}
                                        break;
                                    }
                                    case 4:
                                    case 5:
                                    case 6: {
                                        // Race updates stop once moneyCount leaves 0. elapsedMs
                                        // only grows while loaded, and passing 10000 ms increments
                                        // the count and resets the timer.
                                        if (this.moneyCount == 0) {
                                            this.updateRace(n3);
                                            if (this.elapsedMs > 10000) {
                                                ++this.moneyCount;
                                                this.elapsedMs = 0;
                                            }
                                        }
                                        break;
                                    }
                                    case 1: {
                                        this.updateRace(n3);
                                        break;
                                    }
                                }
                                break frame;
                            }
                            if ((this.flags & 0x1000) != 0) {
                                this.updateTimers2(n3);
                                break frame;
                            }
                            if ((this.flags & 16384) != 0) {
                                this.updateTimers(n3);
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
                    if (this.renderTime < 16L) {
                        Thread.sleep(16L - this.renderTime);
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

    public final void changeState(int n2) {
        // The byte cast means only mode values from -128 to 127 survive unchanged. The modes used
        // here are 1 to 8.
        this.gameMode = (byte)n2;
        if (n2 != 3) {
            this.repaintNow();
        }
        try {
            if (n2 == 1) {
                try {
                    this.scoreA = 0;
                    this.eventFlags = 0;
                    this.bonus2 = 0;
                    // Starting gameClock 1000 below elapsedMs2 and running two 100 ms race steps
                    // primes the race with 200 ms of simulation before the first drawn frame.
                    this.gameClock = this.elapsedMs2 - 1000;
                    this.resetMap();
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
            } else if (n2 == 2) {
                try {
                    this.repaintNow();
                    this.countdown2 = -2;
                    this.eventFlags = 0;
                    this.invincible = false;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 716, exception.toString());
                } catch (Error error) {
                    assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 716, error.toString());
                }
            } else if (n2 == 3) {
                try {
                    this.eventFlags = 0;
                    this.elapsedMs = 0;
                    this.useGoalStr = false;
                    this.menuState = 0;
                    this.openPauseMenu();
                    this.drawMenu2();
                    this.cameraX2 = 0;
                    this.cheatCode = (byte)0;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 724, exception.toString());
                } catch (Error error) {
                    assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 724, error.toString());
                }
            } else if (n2 == 4 || n2 == 5 || this.gameMode == 6) {
                try {
                    this.startRace();
                } catch (Exception exception) {
                    exception.printStackTrace();
                    assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 732, exception.toString());
                } catch (Error error) {
                    assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 732, error.toString());
                }
            } else if (n2 == 7) {
                try {
                    this.inputIndex = (short)0;
                    this.cameraMode2 = 0;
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
            } else if (n2 == 8) {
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
        if (n2 != 3 && this.invincible) {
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
        this.updateMenu();
        // configState must be non-null here, because its difficultyLevel chooses the image to
        // release.
        this.releaseImageAt(this.configState.difficultyLevel);
        this.resetMap();
        this.clearBuffers();
        if (this.meshes2 != null) {
            int n2 = this.meshes2.length - 1;
            while (n2 >= 0) {
                this.meshes2[n2] = null;
                --n2;
            }
            this.meshes2 = null;
        }
        // The players and enemies arrays are kept, but their entries are cleared and nulled. The
        // effects and meshes2 arrays are dropped entirely.
        if (this.players != null) {
            int n3 = this.players.length - 1;
            while (n3 >= 0) {
                if (this.players[n3] != null) {
                    this.players[n3].clearBuffers();
                    this.players[n3] = null;
                }
                --n3;
            }
        }
        if (this.enemies != null) {
            int n4 = this.enemies.length - 1;
            while (n4 >= 0) {
                if (this.enemies[n4] != null) {
                    this.enemies[n4].clearBuffers();
                    this.enemies[n4] = null;
                }
                --n4;
            }
        }
        if (this.effects != null) {
            int n5 = this.effects.length - 1;
            while (n5 >= 0) {
                this.effects[n5] = null;
                --n5;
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
                this.releaseImages();
                this.freeCache();
                this.updateMenu();
                this.releaseImageAt(this.configState.difficultyLevel);
                this.resetMap();
                this.clearBuffers();
                if (this.dirtyMenu) {
                    this.releaseImageAt(2);
                    this.releaseImageAt(8);
                    this.dirtyMenu = false;
                }
                int n2 = 0;
                // Only the first 3 entries are cleared, so both arrays must hold at least 3
                // entries when they are non-null.
                while (n2 < 3 && this.players != null) {
                    if (this.players[n2] != null) {
                        this.players[n2].clearBuffers();
                    }
                    ++n2;
                }
                n2 = 0;
                while (n2 < 3 && this.enemies != null) {
                    if (this.enemies[n2] != null) {
                        this.enemies[n2].clearBuffers();
                    }
                    ++n2;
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
                this.releaseImages();
                this.gameReady = false;
                // During shutdown, signalled by configFlag, the menu is not rebuilt.
                if (!this.configFlag) {
                    this.updateMenu();
                }
                // Marking loaded and setting sceneStep to 2 lets elapsedMs accumulate again in the
                // run loop.
                this.loaded = true;
                this.sceneStep = 2;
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
}
