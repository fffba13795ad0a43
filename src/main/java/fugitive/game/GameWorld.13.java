package fugitive.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.TriangleStripArray;

public final class GameWorld extends Canvas implements Runnable {
    public volatile boolean running;
    public int[] intBuffer;
    public int[] indexBuffer;
    public int[][] indexGrid;
    public int[] valueBuffer;
    public int[] splashSprites;
    public int[] altSplashSprites;
    public int[] offsetTable;
    public int[][] parTimes;
    public int[][] valueGrid;
    public static int sharedCounter;
    public static String sharedText;
    public static boolean altMode;
    public static Graphics graphics;
    public static boolean altModeSynced;
    private boolean loadFailed;
    public int stateFlags;
    public int stateTime;
    public boolean suspended;
    public CarAppearance font;
    public boolean overlayEnabled;
    public long lastTick;
    public long startTick;
    public Mesh[] meshes;
    public Mesh[] backgroundMeshes;
    public PolygonMode polygonMode;
    public CompositingMode compositingMode;
    public int[] spriteSizes;
    public byte[][] byteTables;
    public int screenWidth;
    public int screenHeight;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public boolean ready;
    public int frameCounter;
    public boolean practiceMode;
    public boolean redraw;
    public int cheatFlags;
    public boolean raceWon;
    public int resultPage;
    public boolean resultReady;
    public int resultTimer;
    public int gameMode;
    public int elapsedTime;
    public int loadStep;
    public int finishTime;
    public int startX;
    public int startZ;
    public int startY;
    public CarAppearance profile;
    public CarAppearance raceInfo;
    public int place;
    public CarAppearance[] playerCars;
    public CarAppearance[] rivalCars;
    public CarAppearance[] allCars;
    public CarAppearance[] sortedCars;
    public int startHeading;
    public int progressIndex;
    public int pathNodeCount;
    public int pathWidth;
    public short[] pathNodes;
    public int menuCursor;
    public int splashIndex;
    public String[] texts;
    public int difficultyBase;
    public int difficultyStep;
    public int difficultyBonus;
    public int difficultyDelay;
    public int levelScore;
    public float difficultyScale;
    public int difficultyLevel;
    public int rewardAmount;
    public boolean gameCompleted;
    public String timeText;
    public int splashTimer;
    public int splashState;
    public int fontStyle;
    public boolean scorePending;

    // Runs one step of level loading per call; loadStep advances after each step.
    private void loadLevelStep(int frameTime) {
        // Steps 0, 6 and 7 do nothing but still advance. After step 11, loadStep reaches 12 and
        // further calls do no work.
        if (loadStep >= 0 && loadStep < 12) {
            switch (loadStep) {
                case 1:
                    loadCommonData();
                    loadAsset(417);
                    break;
                case 2:
                    {
                        // For example, level index 2 gives 300.
                        levelScore = 100 + this.raceInfo.levelIndex * 100;
                        // Two level indexes share a region, and region 3 and above all use the
                        // hardest settings.
                        int region = this.raceInfo.levelIndex / 2;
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
                        this.raceInfo.boost = profile.savedBoost;
                        // The boost bonus per region is 25, 35, 55 or 75, and region 4 and above
                        // get none. The cap at 85 follows, so a savedBoost of 40 on level index 5
                        // gives 95, cut to 85.
                        int boostRegion = this.raceInfo.levelIndex / 2;
                        int bonus;
                        CarAppearance race;
                        int boost;
                        if (boostRegion != 0) {
                            if (boostRegion != 1) {
                                if (boostRegion != 2) {
                                    if (boostRegion == 3) {
                                        bonus = 75;
                                        race = this.raceInfo;
                                        boost = race.boost;
                                        race.boost = boost + bonus;
                                    }
                                } else {
                                    bonus = 55;
                                    race = this.raceInfo;
                                    boost = race.boost;
                                    race.boost = boost + bonus;
                                }
                            } else {
                                bonus = 35;
                                race = this.raceInfo;
                                boost = race.boost;
                                race.boost = boost + bonus;
                            }
                        } else {
                            race = this.raceInfo;
                            boost = race.boost;
                            bonus = 25;
                            race.boost = boost + bonus;
                        }
                        if (this.raceInfo.boost > 85) {
                            this.raceInfo.boost = 85;
                        }
                        progressIndex = 0;
                        resetRace();
                        loadScenery(this.raceInfo.sceneryId);
                        // Path nodes hold five shorts each with x and z first, and the shift by 4
                        // scales them by 16.
                        startX = pathNodes[0 * 5 + 0] << 4;
                        startZ = pathNodes[0 * 5 + 1] << 4;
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
                        releaseResources();
                        loadTrack(this.raceInfo.level, false);
                        prepareTrack(this.raceInfo.savedBoost);
                        System.gc();
                        loadTrackFile(this.raceInfo.trackFile);
                        break;
                    }
                case 4:
                    for (int idx = 0; idx < 3; idx++) {
                        playerCars[idx] = new CarAppearance(this, false, false);
                        playerCars[idx].setSlot(idx);
                        playerCars[idx].setPath(pathNodes, pathNodeCount, pathWidth);
                        playerCars[idx].updatePosition();
                        playerCars[idx].active = true;
                        playerCars[idx].setSkin(0);
                    }
                    break;
                case 5:
                    // The loop must start at index 0, since rivals 1 and 2 copy the model loaded
                    // by rival 0.
                    for (int idx = 0; idx < 3; idx++) {
                        rivalCars[idx] = new CarAppearance(this, false, false);
                        // Rivals take the negative slots -1 to -3, apart from the player slots 0
                        // to 2.
                        rivalCars[idx].setSlot(-(idx + 1));
                        rivalCars[idx].setPath(pathNodes, pathNodeCount, pathWidth);
                        rivalCars[idx].active = true;
                        rivalCars[idx].rival = true;
                        rivalCars[idx].level = 112;
                        // rivals share the model loaded for the first one
                        if (idx != 0) {
                            rivalCars[idx].model = rivalCars[0].model;
                        } else {
                            rivalCars[idx].model.load(6, false, false);
                        }
                        rivalCars[idx].setSkin(6);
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
                        logError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_levelloading_share.hpp", 674, e.toString());
                        loadFailed = true;
                    }
                    // This runs whether or not loadModels succeeded.
                    playerCars[0].model.selected = true;
                    break;
                case 9:
                    try {
                        for (int idx = 0; idx < 3; idx++) {
                            playerCars[idx].posX = startX;
                            playerCars[idx].posZ = startZ;
                            playerCars[idx].posY = 0;
                            playerCars[idx].updatePosition();
                        }
                        int side = 0;
                        int dirX = -fixedSin(playerCars[0].heading >> 8);
                        int dirZ = -fixedCos(playerCars[0].heading >> 8);
                        // heading turned by a quarter circle
                        int sideHeading = playerCars[0].heading + 4194304;
                        int sideX = -fixedSin(sideHeading >> 8);
                        int sideZ = -fixedCos(sideHeading >> 8);
                        for (int car = 0; car < 3; car++) {
                            // Cars are spaced 1000 units apart along the negated heading vector
                            // and alternate -400, +400, -400 sideways. Each product is shifted by
                            // 14 to remove the fixed-point scale of the sine values. Car 2 sits
                            // 2001 units out.
                            int distance = 1 + car * 1000;
                            playerCars[car].posX = (distance * dirX >> 14) + startX;
                            playerCars[car].posZ = startZ + (dirZ * distance >> 14);
                            int offset;
                            if (side == 0) {
                                offset = -400;
                            } else {
                                offset = 400;
                            }
                            playerCars[car].posX += sideX * offset >> 14;
                            playerCars[car].posZ += sideZ * offset >> 14;
                            if (side != 0) {
                                side = 0;
                            } else {
                                side = 1;
                            }
                            playerCars[car].updatePosition();
                        }
                        int firstX = playerCars[0].pathNodes[0] << 4;
                        Math.abs((playerCars[0].pathNodes[(playerCars[0].pathNodeCount - 1) * 5 + 0] << 4) - firstX);
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        logError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_levelloading_share.hpp", 767, e.toString());
                        loadFailed = true;
                        break;
                    } catch (Error e) {
                        logError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_levelloading_share.hpp", 767, e.toString());
                        loadFailed = true;
                        break;
                    }
                case 10:
                    try {
                        // A negative lap count means none was set. Level indexes 0 and 1 get 1
                        // lap, 2 to 5 get 2, and 6 and up get 3.
                        if (this.raceInfo.laps < 0) {
                            CarAppearance race;
                            int laps;
                            if (this.raceInfo.levelIndex >= 2) {
                                if (this.raceInfo.levelIndex >= 6) {
                                    race = this.raceInfo;
                                    laps = 3;
                                } else {
                                    laps = 2;
                                    race = this.raceInfo;
                                }
                            } else {
                                race = this.raceInfo;
                                laps = 1;
                            }
                            race.laps = laps;
                        }
                        int index = 0;
                        // Both arrays start in the same order, players then rivals. They are
                        // separate so that reordering sortedCars leaves allCars in slot order.
                        allCars = new CarAppearance[6];
                        sortedCars = new CarAppearance[6];
                        for (; index < 3; index++) {
                            allCars[index] = playerCars[index];
                        }
                        for (int n = 0; n < 3; n++) {
                            allCars[n + 3] = rivalCars[n];
                        }
                        for (int n = 0; n < 3; n++) {
                            sortedCars[n] = playerCars[n];
                        }
                        for (int n = 0; n < 3; n++) {
                            sortedCars[n + 3] = rivalCars[n];
                        }
                        // Two physics passes with the cars still on the grid push overlapping
                        // start positions apart before the race begins. Only car 0 is tested
                        // against the other two.
                        for (int n = 0; n < 2; n++) {
                            for (int c = 0; c < 3; c++) {
                                playerCars[c].beginStep(frameTime, 1310);
                            }
                            for (int c = 0; c < 3; c++) {
                                // Push and contact totals are cleared between beginStep and the
                                // collisions, so each pass starts from zero.
                                playerCars[c].pushX = 0;
                                playerCars[c].pushZ = 0;
                                playerCars[c].contacts = 0;
                            }
                            for (int c = 1; c < 3; c++) {
                                playerCars[0].collide(playerCars[c], frameTime, 1310);
                            }
                            for (int c = 0; c < 3; c++) {
                                playerCars[c].endStep(frameTime, 1310);
                            }
                        }
                        setLoadProgress(100);
                        finishLoading();
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        logError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_levelloading_share.hpp", 868, e.toString());
                        loadFailed = true;
                        break;
                    } catch (Error e) {
                        logError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_levelloading_share.hpp", 868, e.toString());
                        loadFailed = true;
                        break;
                    }
                case 11:
                    // Race type 2 skips the menu and goes straight to race state 4.
                    if (this.raceInfo.raceType != 2) {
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

    private void drawHud() {
        setClip(0, 0, screenWidth, screenHeight);
        drawSprite(206, 0, 0);
        int needle = playerCars[0].speed * 3;
        if (needle < 0) {
            needle = 0;
        }
        // The needle pivots at (13, 13), and speed times 3 turns it from the angle -21000.
        // Negative speeds leave it at rest.
        int needleX = 13 + (fixedSin(needle - 21000) >> 11);
        int needleY = 13 + (-fixedCos(needle - 21000) >> 11);
        int charge = 0;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16775581);
        graphics.drawLine(13, 13, needleX, needleY);
        for (; charge < playerCars[0].charges; charge++) {
            drawSprite(202, 63, 16 - charge * 5);
        }
        int damage = playerCars[0].damage;
        // Each of the three damage cells covers 25600 of damage. The second and third cells get
        // the damage less 25600 and less 51200.
        int secondBar = damage - 25600;
        fillRect(71, 6, 18, 14, damageColor(damage));
        drawSprite(210, 71, 6);
        fillRect(91, 6, 18, 14, damageColor(secondBar));
        drawSprite(154, 90, 6);
        fillRect(108, 6, 18, 14, damageColor(secondBar - 25600));
        drawSprite(142, 108, 6);
        // Drawing writes this clamp back into raceInfo.boost, so a value above 100 is lost once
        // the HUD is drawn.
        if (raceInfo.boost > 100) {
            raceInfo.boost = 100;
        }
        // Boost is scaled through 8 fractional bits to keep precision in integer math. A boost of
        // 50 gives 12800 / 100 = 128, times 108 is 13824, shifted back to 54 pixels. A boost of
        // 100 gives the full 108.
        int boostWidth = (raceInfo.boost << 8) / 100 * 108 >> 8;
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
            fillRect(18, 28, boostWidth, 5, boostColor);
        }
        setClip(0, 0, screenWidth, screenHeight);
        drawFrame();
        if (gameMode == 1) {
            // The low 16 bits of size 151 are its height, and the sprite is centred within the
            // bottom 16 pixels. A height of 10 gives y = screenHeight - 13.
            drawSprite(150, 0, (16 - (short) ((spriteSizes[151] & 0xffff) >> 0) >> 1) + (screenHeight - 16));
        }
    }

    /**
     * Each code makes one change, and code 20 does nothing. Codes 3, 4, 10 and 13 to 15 act only
     * with stateFlags bit 0x2000 in game mode 1, and codes 12, 16 and 17 only with 0x1000 when
     * 0x2000 is clear.
     */
    private void applyCheat(int code) {
        if (code == 1) {
            profile.progress += 10000;
        } else if (code != 20) {
            if (code == 6) {
                profile.savedBoost = 100;
                raceInfo.boost = 100;
                return;
            }
            if (code == 7) {
                raceInfo.boost = 0;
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
                if ((stateFlags & 0x2000) != 0) {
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
                            if (playerCars[0].reverse) {
                                // Subtracting 8388608, masking to 24 bits and adding 8388608 back
                                // keeps the heading equal modulo 2^24 but moves it into
                                // 8388608..25165823. For example, -1000 becomes 16776216.
                                playerCars[0].heading -= 8388608;
                                playerCars[0].heading &= 0xffffff;
                                playerCars[0].heading += 8388608;
                                playerCars[0].reverse = false;
                                // Leaving reverse also sets flag bit 2, the same bit that code 9
                                // toggles.
                                cheatFlags |= 2;
                                return;
                            }
                            playerCars[0].reverse = true;
                            return;
                        }
                    }
                } else if ((stateFlags & 0x1000) != 0) {
                    if (code == 12) {
                        for (int idx = 0; idx < 15; idx++) {
                            // Only the first 15 characters are cleared before saving and
                            // reloading.
                            profile.name[idx] = '\0';
                        }
                        profile.save();
                        reloadProfile();
                        setScreen(16384);
                        return;
                    }
                    if (code == 16) {
                        int region = profile.level;
                        // Region is capped at 3 to stay inside the four-entry stagesCleared array,
                        // and level never rises past 3.
                        if (region >= 4) {
                            region = 3;
                        }
                        profile.stagesCleared[region]++;
                        if (profile.stagesCleared[region] >= 4) {
                            profile.level++;
                            if (profile.level >= 4) {
                                profile.level = 3;
                                return;
                            }
                        }
                    } else if (code == 17) {
                        profile.level++;
                        if (profile.level >= 4) {
                            profile.level = 3;
                            return;
                        }
                    }
                }
            } else {
                // Code 0 marks the game cleared and sets all four regions to 99 cleared stages.
                profile.level = 3;
                profile.cleared = true;
                for (int idx = 0; idx < 4; idx++) {
                    profile.stagesCleared[idx] = 99;
                }
            }
        }
    }

    private void onRaceFinished() {
        stateTime = 0;
        resultPage = 0;
        resultTimer = 0;
        scorePending = false;
        playerCars[0].laps = 0;
        playerCars[0].hits = 0;
        this.finishTime = elapsedTime - 5000;
        formatTime(this.finishTime);
        gameCompleted = false;
        raceInfo.cleared = false;
        if (gameMode == 5 || gameMode == 6) {
            // In modes 5 and 6 the place comes from the race position. Because clearing requires a
            // mode other than 5 or 6, those modes never count as won.
            place = raceInfo.position + 1;
        }
        if (raceInfo.completed && gameMode != 5 && gameMode != 6 && place == 1) {
            raceInfo.cleared = true;
        }
        if (raceInfo.cleared) {
            raceWon = true;
            // A full boost is brought down to 85 after a win.
            if (profile.savedBoost >= 100 || raceInfo.boost >= 100) {
                profile.savedBoost = 85;
                raceInfo.boost = 85;
            }
            int factor = 9;
            int parTime = parTimes[raceInfo.levelIndex / 2][raceInfo.progress];
            int time = this.finishTime;
            // damage lowers the bonus factor
            if (playerCars[0].damage != 0) {
                // 76800 is the span of the three HUD damage cells, so the factor falls from 9 at
                // no damage to the floor of 1 at full damage. A damage of 38400 gives 9 - 4 = 5.
                factor = 9 - (int) (9.0F * ((float) playerCars[0].damage / 76800));
                if (factor < 1) {
                    factor = 1;
                }
            }
            // Integer division drops partial seconds, and a time slower than par gives a negative
            // bonus that lowers the score. Par 60000 and time 45500 with factor 5 give 14 * 5 =
            // 70.
            int bonus = (parTime - time) / 1000 * factor;
            profile.score += bonus;
            if (!isScoreSubmitDisabled() && !isScoreSubmitBlocked()) {
                submitScore(profile.score);
            } else {
                scorePending = true;
            }
            profile.progress += raceInfo.reward;
            rewardAmount = raceInfo.reward;
            int region = raceInfo.levelIndex / 2;
            // Progress is recorded only outside practice, and only when the stored count does not
            // already pass this stage. stagesCleared has four entries, so levelIndex must stay
            // below 8.
            if (!practiceMode && profile.stagesCleared[region] <= raceInfo.progress) {
                profile.stagesCleared[region] = raceInfo.progress + 1;
                // The fourth cleared stage moves the profile to the next level and empties the
                // boost. A level past 3 marks the game complete and leaves region unchanged.
                if (profile.stagesCleared[region] >= 4) {
                    profile.level++;
                    if (profile.level <= 3) {
                        profile.region = profile.level;
                    }
                    if (profile.level > 3) {
                        gameCompleted = true;
                    }
                    profile.savedBoost = 0;
                    raceInfo.boost = 0;
                }
                // The profile is saved here only when stage progress changed, not for score or
                // progress gains alone.
                profile.save();
            }
        } else {
            raceWon = false;
        }
        if (gameMode == 6) {
            stateTime = 0;
            resultPage = 1;
        }
    }

    private void drawRaceResult() {
        int placeText;
        // Places 1 to 3 map to texts 217 to 219, and any other place, including 0, uses 220.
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
            fillRect(0, 0, screenWidth, screenHeight, 6646889);
            font.setColor(255, 255, 255);
            CarAppearance textFont;
            String text;
            int length;
            int x;
            int y;
            if (gameMode != 6) {
                if (gameMode != 5) {
                    if (gameCompleted) {
                        font.drawWrapped(texts[98], 0, texts[98].length(), screenWidth - 16, screenWidth >> 1, 40, 1, 0, -1, -1);
                    } else {
                        font.drawString(texts[239], 0, texts[239].length(), screenWidth >> 1, 40, 1);
                        // The place text appears only for a positive race position.
                        if (raceInfo.position > 0) {
                            font.drawString(texts[placeText], 0, texts[placeText].length(), screenWidth >> 1, 60, 1);
                        }
                        formatTime(finishTime);
                        textFont = font;
                        text = this.timeText;
                        length = this.timeText.length();
                        x = screenWidth >> 1;
                        y = 80;
                        textFont.drawString(text, 0, length, x, y, 1);
                    }
                } else {
                    textFont = font;
                    text = texts[117];
                    y = 40;
                    length = texts[117].length();
                    x = screenWidth >> 1;
                    textFont.drawString(text, 0, length, x, y, 1);
                }
            } else {
                textFont = font;
                text = texts[206];
                length = texts[206].length();
                x = screenWidth >> 1;
                y = 20;
                textFont.drawString(text, 0, length, x, y, 1);
            }
        } else {
            renderBackground();
            font.setColor(255, 255, 255);
            setClip(0, 0, screenWidth, screenHeight);
            if (gameMode != 5) {
                drawSprite(splashSprites[splashIndex], (screenWidth >> 1) - 62, screenHeight >> 1);
                TriangleStripArray strips = raceInfo.strips;
                if (0 == 0 && raceInfo.position > 0 && gameMode != 6) {
                    font.drawString(texts[placeText], 0, texts[placeText].length(), screenWidth >> 1, (screenHeight >> 1) + 25 + 3, 1);
                }
            } else {
                drawSprite(this.altSplashSprites[splashIndex], (screenWidth >> 1) - 62, screenHeight >> 1);
            }
            drawFrame();
        }
        setSoftKeys(265, 0);
    }

    // Sprite sizes are packed as width in the high and height in the low 16 bits.
    private void drawSplash() {
        // Drawing happens only while the timer is strictly between 0 and 3000.
        if (splashTimer < 3000 && splashTimer > 0) {
            setClip(0, 0, screenWidth, screenHeight);
            fillRect(0, 0, screenWidth, screenHeight, 16777215);
            int softKeyMode;
            int softKey;
            switch (splashState) {
                // These states draw no image; they reset the timer and move to the next state.
                case -99:
                case 5:
                    splashTimer = 0;
                    splashState++;
                    return;
                case 0:
                case 1:
                    drawSprite(394, screenWidth - 16 >> 1, screenHeight - 24 >> 1);
                    // State 0 advances to 1 after its first frame, while state 1 keeps this image
                    // until the state is changed elsewhere.
                    if (splashState == 0) {
                        splashState++;
                        return;
                    }
                    return;
                case 2:
                    // Shift binds looser than minus, so the space left after both sprite widths is
                    // halved as a whole. This centres the pair side by side, and sprite 379's
                    // height sets the vertical centring. States 7 and 8 use the same pattern.
                    drawSprite(378, screenWidth - (short) ((spriteSizes[379] & ~0xffff) >> 16) - (short) ((spriteSizes[378] & ~0xffff) >> 16) >> 1,
                            screenHeight - (short) ((spriteSizes[379] & 0xffff) >> 0) >> 1);
                    return;
                case 3:
                    {
                        fillRect(0, 0, screenWidth, screenHeight, 6646889);
                        int centerX = screenWidth >> 1;
                        // Menu rows are 25 pixels tall, starting at y = 8. The highlight follows
                        // menuCursor, and each label sits 4 pixels below its row's top.
                        fillRect(4, 8 + menuCursor * 25, screenWidth - 4, 25, 8429708);
                        font.drawString("English", 0, "English".length(), centerX, 12, 1);
                        font.drawString("Fran]ais", 0, "Fran]ais".length(), centerX, 37, 1);
                        font.drawString("Italiano", 0, "Italiano".length(), centerX, 62, 1);
                        font.drawString("Deutsch", 0, "Deutsch".length(), centerX, 87, 1);
                        font.drawString("Espa^ol", 0, "Espa^ol".length(), centerX, 112, 1);
                        drawSprite(384, 0, screenHeight - (short) ((spriteSizes[385] & 0xffff) >> 0));
                        return;
                    }
                case 4:
                    softKeyMode = 1;
                    fillRect(0, 0, screenWidth, screenHeight, 6646889);
                    font.setStyle(fontStyle);
                    font.drawWrapped(texts[0], 0, texts[0].length(), screenWidth - 24, screenWidth / 2, screenHeight / 3, 1, 0, -1, -1);
                    font.drawWrapped(texts[1], 0, texts[1].length(), screenWidth - 24, screenWidth / 2, screenHeight / 2, 1, 0, -1, -1);
                    drawFrame();
                    setSoftKeys(2, 0);
                    softKey = 3;
                    break;
                case 6:
                    drawLogo();
                    return;
                case 7:
                    drawSprite(374, screenWidth - (short) ((spriteSizes[375] & ~0xffff) >> 16) - (short) ((spriteSizes[374] & ~0xffff) >> 16) >> 1,
                            screenHeight - (short) ((spriteSizes[375] & 0xffff) >> 0) >> 1);
                    return;
                case 8:
                    drawSprite(388, screenWidth - (short) ((spriteSizes[389] & ~0xffff) >> 16) - (short) ((spriteSizes[388] & ~0xffff) >> 16) >> 1,
                            screenHeight - (short) ((spriteSizes[389] & 0xffff) >> 0) >> 1);
                    return;
                case 99:
                    softKeyMode = 0;
                    softKey = 12;
                    fillRect(0, 0, screenWidth, screenHeight, 6646889);
                    font.setStyle(fontStyle);
                    font.drawWrapped(texts[276], 0, texts[276].length(), screenWidth - 16, screenWidth / 2, screenHeight / 3, 1, 0, -1, -1);
                    drawFrame();
                    break;
                default:
                    return;
            }
            // Only states 4 and 99 reach here, as they are the only ones that set softKey and
            // softKeyMode.
            setSoftKeys(softKey, softKeyMode);
            return;
        }
    }
}
