package fugitive.game;

import com.ixtatec.ff43d.FF43D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;

public final class GameWorld extends Canvas implements Runnable {

    /**
     * These fields are volatile so that writes are seen by other threads.
     */
    public volatile boolean running;
    public volatile int phase;
    public int[][] tileMap;
    public int[] tileIndex;
    public int[] iconIds;
    public int[] cameraY2;
    public int[] cellsG;
    public int[][] animRows;
    public int[][] cellTable;
    public int[] colorTable;
    public int[] soundIds;

    private static FF43D engine;
    public static boolean debugEnabled2;
    public static int frameCounter;
    public static boolean debugEnabled;
    public static boolean optionEnabled;
    public CompositingMode blendMode;
    public Thread gameThread;
    public Transform cameraTransform;
    public boolean dirty;
    public int flags;
    public int elapsedMs;
    public CarAppearance renderer;
    public boolean invertControls;
    public long startTime;
    public Appearance[] appearances;
    public TriangleStripArray[] stripArrays;
    public Mesh[] meshes2;
    public PolygonMode polygonMode2;
    public CompositingMode compositing;
    public CompositingMode alphaBlend;
    public CompositingMode blendC;
    public CompositingMode alphaMode;
    public int[] packedData;
    public Image[] images;
    public byte[][] rawData;
    public long lastShowTime;
    public boolean animating;
    public int screenWidth;
    public int bonus;
    public int scrollPos;
    public byte cameraMode;
    public short cameraFlag;
    public CarAppearance player;
    public CarAppearance configState;
    public String[] strings;
    public int scenePhase;
    public int maxDepth;
    public int killCount;
    public int saveSlots;
    public int barHeight;
    public int baseX;
    public int bossHealth;
    public int defaultColor;
    public int savedY;
    public int elapsedAccum;
    public int lastInput;
    public int defaultSlot;
    public int menuSelect;
    public int deadline;
    public boolean inputLocked;
    public boolean ready;
    public boolean dialogShown;
    public int difficulty;
    public int delayCounter;
    public boolean confirmed;
    public int textWidth;
    public CarAppearance cursor2;
    public CarAppearance activeScene;
    public CarAppearance controller;
    public String[] labels;
    public int[] labelOffsets;
    public byte cheatCode;
    public byte lastState;
    public int labelIndex;
    public int cursor3;
    public int rowHeight;
    public boolean fadeOut;
    public int labelX;
    public boolean flashing;
    public boolean errorFlag;
    public String message;
    public int menuTimer;
    public int charIndex;
    public int charLimit;
    public String inputText2;
    public int colorA;
    public int colorB;
    public int textY;
    public int lineSpacing;
    public boolean cancelled;
    public boolean collided;
    public int inputState;
    public boolean isSecond;
    public int depth;
    public char[] charBuf;
    public char[] charBuf2;
    /**
     * Per-tick update, with delta in ms. It drives the slot-switch deadline, the collision dialog,
     * key repeat and text auto-scroll.
     */
    private void updateTimers2(int delta) {
        elapsedAccum += delta;
        if (bossHealth == 3) {
            if (debugEnabled2) {
                showHelpText(124);
                debugEnabled2 = false;
            }
            if (activeScene != null){
                if (activeScene.yawSin == 2) {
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

            // A collision opens a two-option confirm dialog (cheatCode 4) with text 176. The
            // previous state is kept in lastState, and option 0 starts selected.
            if (flags != 0x1002 && cheatCode == 0 && collided) {
                if (dirty) {
                    if (!cancelled) {
                        String msg = strings[176];
                        lastState = cheatCode;

                        byte state = 4;
                        cheatCode = state;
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
            if (bossHealth == 1 && elapsedMs > 10000 && !checkDemoMode()) {
                releaseImageAt(368);
                bossHealth++;
                copyTextToBuffer();
                updateIntro();
                return;
            }
            // The deadline is only refreshed while bossHealth is not 3. In state 3 it therefore
            // holds a time 2000 ms after the last earlier tick, which delays the slot switch
            // above.
            deadline = (elapsedAccum + 2000);
        }

        // Key repeat for held directions. cameraMode records the direction from handleKeys, and
        // cameraFlag counts the ms since that press. Text screens repeat every 100 ms. Other
        // screens wait 400 ms, and after that repeat on every tick, because cameraFlag is not
        // reset on this path.
        if (cheatCode < 3) {
            if (!fadeOut) {
                cameraFlag += delta;
                if (cheatCode == 1) {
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
        if (bossHealth == 1) {
            releaseImageAt(368);
            bossHealth++;
            copyTextToBuffer();
            if (checkDemoMode()) {
                int idx = player.soundTime * 2;
                setSubState(4);
                configState.cosYaw = 2;
                configState.setCarType(idx, -1);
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
        } else if (bossHealth == 3) {
            // Scenes 20, 22, 24 and 25 ignore input while canContinue() holds. Scenes 20 and 24
            // also ignore every key without bit 0x40.
            if ((activeScene.yawSin == 24 && (keys & 0x40) != 64) || ((activeScene.yawSin == 20 || activeScene.yawSin == 24
                || activeScene.yawSin == 22 || activeScene.yawSin == 25) && canContinue())
                || (activeScene.yawSin == 20 && (keys & 0x40) != 64))
            {
                return;
            }

            if ((keys & 0x80) == 128) {
                if (activeScene.yawSin == 20 || activeScene.yawSin == 24) {
                    return;
                }
                // The 0x80 bit skips ahead, by three scenes from scene 21 and by two scenes from
                // scene 22.
                if (activeScene.yawSin == 21) {
                    int i = 0;
                    while (i < 3) {
                        goNextScene();
                        i++;
                    }
                    return;
                }
                if (activeScene.yawSin == 22) {
                    int i = 0;
                    while (i < 2) {
                        goNextScene();
                        i++;
                    }
                    return;
                }
            }

            if (activeScene.yawSin == 25) {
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
            // Every other closing key clears the pending reset. Both ways return to cheatCode 0.
            if (cheatCode == 4) {
                if ((keys & 0x80) == 128 || (keys & 0x40) == 64 || (keys & 0x100) == 256 ||
                    (keys & 0x200000) == 2097152 || (keys & 0x200) == 512) {
                    cheatCode = lastState;
                    if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
                        if (labelIndex == 1) {
                            cheatCode = 0;
                            processCommand();
                        } else {
                            cheatCode = 0;
                            clearPendingReset();
                        }
                    } else {
                        cheatCode = 0;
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
            } else if (cheatCode == 5) {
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
                    cheatCode = lastState;
                    cheatCode = 0;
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
            } else if (cheatCode == 1) {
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
                        cameraMode = 1;
                        cameraFlag = 0;
                    } else if ((keys & 8) == 8 || (keys & 0x400000) == 4194304) {
                        selectNext();
                        cameraMode = 2;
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
                    String host = new String("");
                    int j = 0;
                    while (j < 10) {
                        if (charBuf[j] != ' ') {
                            host = new StringBuffer().append(host).append(charBuf[j]).toString();
                        }
                        j++;
                    }
                    String port = new String("");
                    j = 0;
                    while (j < 10) {
                        if (charBuf2[j] != ' ') {
                            port = new StringBuffer().append(port).append(charBuf2[j]).toString();
                        }
                        j++;
                    }
                    String fullUrl = new String(charBuf2);
                    cancelled = false;
                    if (isModeTwo() || isModeThree()) {
                        startLoad(host, fullUrl);
                    } else {
                        startLoad(host, null);
                    }
                } else if ((isModeTwo() || isModeThree()) && ((keys & 2) == 2 || (keys & 1) == 1)) {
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
     * Ignored once cancelled. A code equal to phase sets running and the result message. A code
     * outside the text ranges gives an empty message. Any other code sets errorFlag.
     */
    public final void handleResponse(int code) {
        if (!cancelled) {
            flashing = false;
            if (code == phase) {
                String text = new String("");
                if (frameCounter != 1) {
                    // result texts 1..10 are stored from index 166 on
                    if (code >= 1 && code <= 10) {
                        text = new StringBuffer().append(text).append(strings[165 + code]).toString();
                    }
                } else if (code >= 1 && code <= 5) {
                    // alternative result texts 1..5 are stored from index 128 on
                    text = new StringBuffer().append(text).append(strings[127 + code]).toString();
                }
                running = true;
                message = text;
                return;
            }
            errorFlag = true;
        }
    }

    /**
     * Loads up to 128 lines from path, applies the backslash codes, and records each line's row
     * count and style in labelOffsets. It then opens the text screen at the top, with cheatCode 1.
     */
    private void openTextScreen(String path, boolean autoScroll) {
        baseX = 4;
        defaultColor = colorB;
        savedY = colorA;
        System.gc();
        labels = new String[128];
        labelOffsets = new int[128];
        killCount = loadStrings(labels, path, 128);
        int lineFlags = 0;
        // saveSlots ends up as the sum of all wrapped rows plus one. The scroll limits and the row
        // clamp in drawMenuItems both depend on this total.
        saveSlots = 1;
        for (int line = 0; line < killCount; line++) {
            // The \h style (0x500) applies to one line only and is dropped at the next line. The
            // \c style lasts until a \l line clears it.
            if ((lineFlags & 0x500) == 1280) {
                lineFlags &= ~0x500;
            }
            // lines starting with a backslash are control codes or placeholders
            if (labels[line].length() >= 2 && labels[line].charAt(0) == '\\') {
                boolean stripCode = true;
                // The \a, \n and \v codes replace the whole line with the app property. Every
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
            debugAssert(fits, "d:\\ptotest\\ff_fugitive_low\\src\\menu_share.hpp", 3000);
            saveSlots += rows;
            labelOffsets[line] = lineFlags;
        }
        this.fadeOut = autoScroll;
        confirmed = false;
        cheatCode = 1;
        labelX = 0;
        cursor3 = 0;
    }

    /**
     * Draws the text screen from row start on, covering x rows. packed holds the top Y with 8
     * fraction bits. start is clamped to the range 0 to saveSlots + 1. If start falls inside a
     * line, that line is still drawn from its first row, placed above the top Y, and the skipped
     * rows are added to the row budget.
     */
    private void drawMenuItems(int packed, int start, int x) {
        int rowY = packed >> 8;
        int w = x;
        int i = 0;
        if (start < 0) {
            start = 0;
        }
        if (start > saveSlots + 1) {
            start = saveSlots + 1;
        }

        int idx = 0;
        while (idx < killCount) {
            int len = labelOffsets[idx] & 0xFF;
            // For example, with line row counts 2 and 3, start 3 and x 4, the second line is
            // chosen. It is drawn one row above the top Y, and the budget grows to 5.
            if (i + len > start) {
                int deltaUnits = start - i;
                w += deltaUnits;
                rowY -= deltaUnits * rowHeight;
                break;
            }
            i += len;
            idx++;
        }

        int endUnits = w + start;
        while (start < endUnits && idx < killCount) {
            int span = labelOffsets[idx] & 0xFF;
            if ((labelOffsets[idx] & 0x400) == 1024) {
                fillClippedRect(4, rowY + 1, screenWidth - 4 - 5, rowHeight * span, 0x888888);
                renderer.setColorPacked(savedY);
            } else {
                renderer.setColorPacked(defaultColor);
            }

            if (labels[idx] != null && labels[idx].length() > 0) {
                if ((labelOffsets[idx] & 0x100) == 256) {
                    renderer.drawWrappedText(labels[idx], 0, labels[idx].length(),
                        screenWidth - 8, screenWidth / 2, rowY, 1, 0, -1, -1);
                } else {
                    renderer.drawWrappedText(labels[idx], 0, labels[idx].length(),
                        screenWidth - 8, baseX, rowY, 0, 0, -1, -1);
                }
            }
            idx++;
            start += span;
            rowY += rowHeight * span;
        }
    }
}
