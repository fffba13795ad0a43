package fugitive.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;

public final class GameWorld extends Canvas implements Runnable {

    public volatile int loadFrame;
    public volatile boolean running;
    public volatile int phase;
    public int[] indexList;
    public int[][] indexGrid;
    public int[] offsetsX;
    public int[] offsetsY;
    public int[] offsetsZ;
    public int[] sizes;
    public int[] lapLabels;
    public int[] placeLabels;
    public int[] labelWidths;
    public int[][] pointGrid;
    public int[][] segmentGrid;
    public int[] markers;
    public static int variant;
    public static String labelText;
    public static String titleText;
    public static boolean configFlag;
    public static Graphics screenGraphics;
    public static boolean displayFlag;
    public static boolean inputFlag;
    private boolean initialized2;
    public CompositingMode blendMode;
    public Thread thread;
    public Entity world;
    public Transform cameraTransform;
    public boolean dirty;
    public int flags;
    public int drawIterCount;
    public boolean active;
    public boolean visible;
    public boolean started;
    public Entity renderer;
    public boolean prepared;
    public long startTime;
    public long lastTime;
    public long elapsedTime;
    public Mesh[] meshes;
    public TriangleStripArray[] stripArrays;
    public PolygonMode polygonMode;
    public PolygonMode polygonMode2;
    public int[] packedData;
    public byte[][] rawData;
    public long lastShowTime;
    public boolean resourcesLoaded;
    public int screenWidth;
    public int screenHeight;
    public boolean busy;
    public boolean menuShown;
    public boolean comboStarted;
    public int ammoCount;
    public int cursorY;
    public int[] cellsF;
    public int[] cellsG;
    public int ammo;
    public int money;
    public int dataType;
    public int lastMode;
    public int eventFlags;
    public Transform worldTransform;
    public Graphics backBuffer3;
    public int gameMode;
    public byte cameraMode;
    public short cameraFlag;
    public int elapsedMs2;
    public int lastOperand;
    public int countdown2;
    public boolean invincible;
    public int camX;
    public int camY;
    public int camY2;
    public int camYaw;
    public Entity player;
    public Entity configState;
    public int chosenCount;
    public Entity[] players;
    public Entity[] enemies;
    public Mesh mesh;
    public boolean cameraReady;
    public int smoothYaw;
    public int boostTimer;
    public int index;
    public String[] strings;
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
    public Entity activeScene;
    public Entity controller;
    public byte listOffset;
    public int continues;
    public boolean scrolling;
    public boolean sceneReady;
    public boolean awaitingConfirm;
    public boolean errorFlag;
    public String[] names;
    public String inputText;
    public String[] choices;
    public int selectedIndex;
    public int charWidth;
    public int gridWidth;
    public int gridTop;
    public int itemHeight;
    public int textY;
    public int panelX;
    public int lineSpacing;
    public boolean done;
    public int selection;
    public short[] vertexCoords;
    public short[] texCoords;
    public short[][][] mapLayers;
    public short[] indexTable;
    public short[][] animRows;
    public short[][][][] frameData;
    public int[] segmentStarts;
    public int[] segmentEnds;
    public int[] depths;
    public int[] cameraPos;
    public int[] distTable;
    public int[] angles;
    public Transform tempTransform;
    public float[] matrixValues;
    public boolean needsRepaint;
    public char currentChar;
    public int charIndex2;
    public boolean isSecond;
    public Entity overlay;

    // Maps a character code to its glyph index in the font.
    private int charToIndex(int i) {
        
            int codePage_437[] = {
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
            int j[] = new int[146];
            j[0] = 999999;
            // Slot 0 keeps 999999, which no char can equal, so the search below never returns
            // glyph 0. The other 142 slots copy the table one for one.
            for( int k = 1; k < codePage_437.length; k++ ) j[k] = codePage_437[k];
            j[143] = 223;
            j[144] = 8364;
            j[145] = 8220;
            // The table has exactly 143 entries, so this search covers all of it and stops before
            // the three slots set just above.
            for( int k = 0; k < 143; k++ ) if( i == j[k] ) return k;
            // Codes not in the table fall back to a look-alike glyph. Each fallback char is itself
            // in the table, so the recursion ends after one step.
            switch( i )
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
            int c = (int)rawData[i][lastOperand];
            lastOperand++;
            if(c < 0)
                c += 256;
            return (char)c;
        }

        /**
         * Little-endian, first byte low: bytes 0x34, 0x12 give 0x1234. The cast makes results of
         * 0x8000 and up negative.
         */
        public final short readShort(int i)
        {
            int i1 = (int)rawData[i][lastOperand];
            int i2 = (int)rawData[i][lastOperand + 1];
            if(i1 < 0)
                i1 += 256;
            if(i2 < 0)
                i2 += 256;
            lastOperand += 2;
            return (short)(i1 | i2 << 8);
        }

    /**
     * Two 16-bit values per int, counted from word i. After the increment an odd j reads the low
     * half and an even one the high half. With i = 10, j = 0 reads the low half of packedData[10]
     * and j = 1 the high half of packedData[11].
     */
    public final int readHalf(int i, int j) {

        j++;
        int k = (j >> 1) + i;
        if((j & 1) == 0)
            return (packedData[k] >> 16) & 0xffff;
        else
            return packedData[k] & 0xffff;
    }

    // Interpolates between two 16-bit angles along the shorter way round.
    private static int interpolate(int i, int j, int k) {

        if(i >= j) {
            if(i > j)
                while(i - j > 32768)
                    j += 65536;
        } else {
            while(j - i > 32768)
                j -= 65536;
        }
        return i + (((j - i) * k) >> 16);
    }


    /**
     * Same unwrapping as interpolate, applied to j against i and then to k against the unwrapped
     * j. i1 weights the step from i to j and l the step from j to k, both in 1/65536.
     */
    private static int interpolate3(int i, int j, int k, int l, int i1) {
        if(i >= j) {
            if(i > j)
                while(i - j > 32768)
                    j += 65536;
        } else {
            while(j - i > 32768)
                j -= 65536;
        }
        if(j >= k) {
            if(j > k)
                while(j - k > 32768)
                    k += 65536;
        } else {
            while(k - j > 32768)
                k -= 65536;
        }
        return i + (((j - i) * i1) >> 16) + (((k - j) * l) >> 16);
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
    private int heatColor(int i) {
        if(i < 0)
            return 32768;
        if(i > 25600)
            return (drawIterCount & 0x100) != 0 ? 8388608 : 0xff0000;
        int j = (i * 255 / 12800);
        if(j > 255)
            j = 255;
        int l;
        if(i < 12800) {
            l = 128 + (i * 72 / 12800);
        } else {
            l = 200 - ((i - 12800) * 200 / 12800);
        }
        if(l < 0)
            l = 0;
        if(l > 255)
            l = 255;
        return j << 16 | l << 8 | 0;
    }

    /**
     * Makes the camera follow player 0, with yaw in units of 0x1000000 per turn. Does nothing
     * until cameraReady is set.
     */
    private void updateColorCycle(int i) {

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
        smoothYaw = ((smoothYaw >> 4) * (lookupExpInterp(-12 * i) >> 4) >> 8) + camYaw;
        smoothYaw &= 0xffffff;
    }

    /**
     * With isSecond set, steps through choices[i] one char per call and wraps to the start at the
     * end. Otherwise currentChar becomes the char with code i and the position stays put.
     */
    private void advanceChar(int i) {
        char c;
        if(charIndex2 < choices[i].length()) {
            if(isSecond) {
                c = choices[i].charAt(charIndex2++);
            } else {
                c = (char) i;
            }
            currentChar = c;
        }
        if(charIndex2 == choices[i].length())
            charIndex2 = 0;
    }

    /**
     * Ignored once done. flag true ends the wait with an error; a null text also raises errorFlag
     * but still sets running.
     */
    public final void setMessage(boolean flag, String s)
    {
        if(!done){
            if(!flag) {
                String s1;
                if(s != null) {
                    running = true;
                    s1 = transformChars(s);
                } else {
                    errorFlag = true;
                    running = true;
                    s1 = null;
                }
                inputText = s1;
            }
            else{
                running = false;
                errorFlag = true;
            }
        }
        
    }

    /**
     * flag1 only raises errorFlag and leaves running as it was. awaitingConfirm stays set unless
     * the answer was declined.
     */
    public final void setConfirm(boolean flag, boolean flag1)
    {
        if(!done){
            awaitingConfirm = true;
            if(!flag1)
            {
                if(flag)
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
                errorFlag = true;
            }
        }
        
    }

    public final void setOptions(boolean flag)
    {
        if(!done)
            if(flag)
            {
                // Only the first ten names are converted, so names needs at least ten slots; null
                // entries are skipped.
                for(int i = 0; i < 10; i++)
                    if(names[i] != null)
                        names[i] = transformChars(names[i]);

                running = true;
                drawIterCount = 0;
            } else
            {
                errorFlag = true;
                selection = 0;
                running = false;
            }
        
    }

    /**
     * Steps boostTime through linkedCars, wrapping at colorR and skipping cars whose boostTime is
     * 0. At least one car must have a nonzero boostTime, or this loop never exits.
     */
    private void selectNext() {
        boolean i = false;
        do {
            activeScene.boostTime++;
            if(activeScene.boostTime>=activeScene.colorR)
                activeScene.boostTime= 0;
            if(activeScene.linkedCars[activeScene.boostTime].boostTime != 0)i = true;
        } while(!i);
        handleAction();
    }

    private void selectPrev() {
        boolean i = false;
        do {
            activeScene.boostTime--;
            if(activeScene.boostTime < 0)
                activeScene.boostTime= activeScene.colorR- 1;
            if(activeScene.linkedCars[activeScene.boostTime].boostTime != 0) i = true;
        } while(!i);

        handleAction();
    }

    private boolean canScroll() {
        if(activeScene.linkedCars[activeScene.boostTime].chassisHeight <= player.soundTime)
            return false;
        else
            return true;
    }

    public static boolean isModeOne() {
        if(variant != 1) return false;
        return true;
    }

    public static boolean isModeThree() {
        if(variant != 3) return false;
        return true;

    }

    public static boolean isModeTwo() {
        if(variant == 2) return true;
        return false;

    }

    /**
     * True only when nothing is running and no error was raised.
     */
    private boolean canContinue() {
        if(!running)
        {
            if(!errorFlag)
            	return true;
            else
                return false;
        } else
        {
            return false;
        }
    }

    private boolean allowsKey(int code)
    {
        if(lastMode == 2)
        {
            if(code == 4 || code == 1 || code == 3)
                return false;
            else
                return true;
        } else
        {
            return true;
        }
    }

    private boolean requestState(int i)
    {
        // running and errorFlag are cleared even when dirty is false and nothing starts. A true
        // result means the loader was started.
        if(!done){
            running = false;
            errorFlag = false;
            if(dirty == true)
            {
                phase = i;
                loadFrame = 1;
                startLoader();
                return true;
            }
        }

        return false;
    }

	private void reset()
    {
        if(!done)
        {

            phase = 0;
            loadFrame = 5;
            running = false;
            errorFlag = false;
            startLoader();
        }
    }

    private void openPauseMenu() {
    	overlay.drawCenteredText(420);
        if(!menuShown)
            updateMenu();
    }

    private void returnToMenu() {
        if(gameMode != 3)
            changeState(cursorY);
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
	
    private void renderScene() {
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
        drawPacked(placeLabels[index], 72, 35);
        drawNumber(digitIcons, (chosenCount), 103, 38, 1, 8);
        drawNumber(digitIcons, (configState.colorB+1), 118, 38, 1, 8);
        drawPacked(lapLabels[index], 54, 47);
        int i = players[0].lapCount+1;
        // Shows the lap as 1..heightY, so a count past the total after the finish still reads as
        // the last lap.
        if(i < 1) i = 1;
        else if(i > (configState.heightY)) i = (configState.heightY);
        drawNumber(digitIcons, i, 103, 49, 1, 8);
        drawNumber(digitIcons, (configState.heightY), 118, 49, 1, 8);
    }

    private void setSelection(int i)
    {
        ammoCount = i;
        comboStarted = i > 0;
    }

    private void setSubState(int i)
    {
        money = 0;
        if(i != 3)
            ammo = 0;
        dataType = i;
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

    private void setPlayers(int count)
    {
        // Zero or fewer sets every enemy below colorG to aiState 4 before switching to state 5, so
        // enemies must hold at least colorG entries.
        if(count <= 0)
        {
            for(int i = 0; i < (configState.colorG); i++)
                enemies[i].aiState = 4;

            changeState(5);
            return;
        }
        chosenCount = count;
        players[0].lapCount = (configState.heightY);
        finishSequence();
    }

    private void handleInputFlags(int flags)
    {
        if((flags & 0x200) == 512)
            invincible = true;
        if(countdown2 >= 12 && (flags & 0x80) == 128)
        {
        	releaseImageAt(332);
            int newState = configState.cosYaw != 2 ? 7 : 8;
            changeState(newState);
        }
    }

    private void handleKeyAction(int flags)
    {
        cameraFlag = 0;
        if((flags & 0x80) == 128 || (flags & 0x200) == 512)
        {
            repaintNow();
            startGame();
        } else
        {
            eventFlags |= flags;
            // A boost counts only with elapsedMs2 strictly between 3900 and 4400. eventFlags keeps
            // bits from earlier presses, so they still count here unless a release cleared them.
            if(elapsedMs2 < 4400 && elapsedMs2 > 3900)
            {
                if((eventFlags & 1) == 1 || (eventFlags & 0x40000) == 262144)
                {
                    players[0].boostTime = 6000;
                    boostTimer = 6000;
                }
            }
        }
    }

    public final synchronized void keyReleased(int i)
    {
        int j = keyToFlag(i);
        if(visible)
            if((flags & 0x2000) != 0)
            {
                if(gameMode == 1)
                {
                    eventFlags &= ~j;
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

    public final synchronized void releaseResources()
    {
        busy = true;
        // When nothing is loaded, only the menu is updated.
        if(resourcesLoaded)
        {
            unloadScene();
            freeAssets();
            if(renderer != null)
                renderer.dispose();
            cellsF = null;
            cellsG = null;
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
                updateMenu();
            releaseImageAt(394);
            System.gc();
            packedData = null;
            resourcesLoaded = false;
        }
        updateMenu();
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
        gridWidth = screenWidth - charWidth * 2;
        gridTop = screenHeight / 2 + 0;
        itemHeight = 18;
        textY = 15;
        panelX = screenWidth / 2 - gridWidth / 2;
        lineSpacing = gridTop / 16;
        createBackBuffer();
        // Later drawing through screenGraphics goes to backBuffer3.
        screenGraphics = backBuffer3;
        setClip(0, 0, screenWidth, screenHeight);
        defaultSlot = player.pathSegment;
        armTimer(defaultSlot);
        boostTimer = 0;
    }
    
	private void drawDifficulty() {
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
            renderer.setColorPacked(16777215);

            renderer.drawTextLine(strings[249], 0, strings[249].length(), 15, 13, 0);
            fillClippedRect(54, 17, 44, 9, 16777215);
            fillClippedRect(55, 18, 42, 7, 0);
            // The fill maps 50..100 onto 0..42 pixels of the inner bar, so speed 85 gives 29.
            // Every slot here uses values from 50 to 100, so widths stay within 0..42.
            fillClippedRect(55, 18, (speed - 50) * 42 / 50, 7, 10502208);

            renderer.drawTextLine(strings[250], 0, strings[250].length(), 15, 25, 0);
            fillClippedRect(54, 29, 44, 9, 16777215);
            fillClippedRect(55, 30, 42, 7, 0);
            fillClippedRect(55, 30, (handling - 50) * 42 / 50, 7, 4235328);

            renderer.drawTextLine(strings[251], 0, strings[251].length(), 15, 37, 0);
            fillClippedRect(54, 41, 44, 9, 16777215);
            fillClippedRect(55, 42, 42, 7, 0);
            fillClippedRect(55, 42, (boost - 50) * 42 / 50, 7, 4210848);

            // Marks the slot the player already has.
            if(defaultSlot == player.pathSegment)
                renderer.drawTextLine(strings[223], 0, strings[223].length(), 15, 61, 0);
        }
    }

    private void drawTitle() {
        switch(variant) {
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
        renderer.drawTextLine(strings[146], 0, strings[146].length(), screenWidth >> 1, screenHeight >> 1, 1);
    }

}
