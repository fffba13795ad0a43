package fugitive.game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;

/**
 * A Canvas run as a Runnable that owns the menu trees and a reference-counted table of images and
 * data blocks in packedData.
 */
public final class GameWorld extends Canvas implements Runnable {

    public volatile boolean running;
    public volatile int phase;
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
    public static int edition;
    public static String lastMessage;
    public static Graphics screenGraphics;
    public static boolean debugEnabled;
    public CarAppearance purchaseMenu;
    public int flags;
    public int elapsedMs;
    public CarAppearance renderer;
    public Mesh[] meshes;
    public PolygonMode polygonMode;
    public CompositingMode opaqueMode;
    public CompositingMode blendMode;
    public CompositingMode overlayMode;
    public int[] packedData;
    public Image[] images;
    public byte[][] rawData;
    public Image[] altImageCache;
    public int screenWidth;
    public int screenHeight;
    public boolean hasExtraItem;
    public int menuMode;
    public int messageIndex;
    public int iconIndex;
    public int money;
    public int finishState;
    public int bonus;
    public int textScroll;
    public int countdown;
    public byte cameraMode;
    public short speed;
    public int lastOperand;
    public CarAppearance player2;
    public CarAppearance configState;
    public CarAppearance[] players;
    public String[] strings;
    public CarAppearance[] subOptionsItems;
    public CarAppearance subOptionsMenu;
    public CarAppearance[] titleItems;
    public CarAppearance titleSprite;
    public CarAppearance[] ammoItems;
    public CarAppearance ammoRootState;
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
    public CarAppearance[] settingsItems;
    public CarAppearance settingsMenu;
    public CarAppearance[] episodeItems;
    public boolean fading;
    public int bossHealth;
    public int defaultSlot;
    public boolean ready2;
    public boolean sceneActive;
    public boolean ready;
    public int scrollPos;
    public boolean helpShown;
    public boolean confirmed;
    public CarAppearance episodeMenu;
    public CarAppearance[] dialogItems;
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
    public CarAppearance cursor2;
    public CarAppearance activeScene;
    public CarAppearance controller;
    public boolean gameReady;
    public int selectedIndex;
    public boolean modeMenuHidden;

    /**
     * Menus are built bottom-up, and every submenu must exist before an entry points at it;
     * otherwise that entry holds null. Entries that open a submenu all have bit 4 set in their
     * second argument.
     */
    private void buildMenus() {
        titleItems = new CarAppearance[4];
        titleItems[0] = new CarAppearance(270, 264, 0, null);
        titleItems[1] = new CarAppearance(270, 264, 1, null);
        titleItems[2] = new CarAppearance(270, 264, 2, null);
        titleItems[3] = new CarAppearance(270, 264, 3, null);
        titleSprite = new CarAppearance(79, titleItems, 4, 3);
        ammoItems = new CarAppearance[4];
        ammoItems[0] = new CarAppearance(70, 16, 0, null);
        ammoItems[1] = new CarAppearance(71, 16, 1, null);
        ammoItems[2] = new CarAppearance(73, 16, 2, null);
        ammoItems[3] = new CarAppearance(74, 16, 3, null);
        ammoRootState = new CarAppearance(105, ammoItems, 4, 1);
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
        subOptionsItems = new CarAppearance[5];
        subOptionsItems[0] = new CarAppearance(15, 16384, 0, null);
        subOptionsItems[1] = new CarAppearance(18, 16384, 1, null);
        subOptionsItems[2] = new CarAppearance(19, 16384, 2, null);
        subOptionsItems[3] = new CarAppearance(16, 16384, 3, null);
        subOptionsItems[4] = new CarAppearance(17, 16384, 4, null);
        subOptionsMenu = new CarAppearance(14, subOptionsItems, 5, 0);
        optionsItems = new CarAppearance[3];
        optionsItems[0] = new CarAppearance(203, 8192, 0, null);
        optionsItems[1] = new CarAppearance(260, 32768, 0, null);
        optionsItems[2] = new CarAppearance(14, 4, 0, subOptionsMenu);
        if (!isModeThree() && !isModeTwo()) {
            optionsMenu = new CarAppearance(7, optionsItems, 3, 0);
        } else {
            // the sub-options entry is left out in these modes
            optionsItems[2] = null;
            // The array keeps length 3, but the count of 2 limits the menu to the first two
            // entries.
            optionsMenu = new CarAppearance(7, optionsItems, 2, 0);
        }
        settingsItems = new CarAppearance[4];
        settingsItems[0] = new CarAppearance(27, 2048, 0, null);
        settingsItems[1] = new CarAppearance(28, 2048, 1, null);
        settingsItems[2] = new CarAppearance(29, 2048, 2, null);
        settingsItems[3] = new CarAppearance(30, 2048, 3, null);
        settingsMenu = new CarAppearance(8, settingsItems, 4, 0);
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
        dialogItems = new CarAppearance[10];
        // An edition outside 1 to 3 leaves dialogBox and episodeMenu null and adds no episode
        // entry to the main menu.
        if (edition == 1) {
            dialogItems[0] = new CarAppearance(132, 67108868, 5, confirmMenu);
            dialogItems[1] = new CarAppearance(131, 67108868, 4, confirmMenu);
            dialogItems[2] = new CarAppearance(130, 67108868, 3, confirmMenu);
            dialogItems[3] = new CarAppearance(129, 67108868, 2, confirmMenu);
            dialogItems[4] = new CarAppearance(128, 67108868, 1, confirmMenu);
            // Only five of the ten slots are filled here; the count of 5 keeps the rest out of the
            // menu.
            dialogBox = new CarAppearance(183, dialogItems, 5, 0);
        } else if (edition == 2 || edition == 3) {
            dialogItems[0] = new CarAppearance(175, 67108868, 10, confirmMenu);
            dialogItems[1] = new CarAppearance(174, 67108868, 9, confirmMenu);
            dialogItems[2] = new CarAppearance(173, 67108868, 8, confirmMenu);
            dialogItems[3] = new CarAppearance(172, 67108868, 7, confirmMenu);
            dialogItems[4] = new CarAppearance(171, 67108868, 6, confirmMenu);
            dialogItems[5] = new CarAppearance(170, 67108868, 5, confirmMenu);
            dialogItems[6] = new CarAppearance(169, 67108868, 4, confirmMenu);
            dialogItems[7] = new CarAppearance(168, 67108868, 3, confirmMenu);
            dialogItems[8] = new CarAppearance(167, 67108868, 2, confirmMenu);
            dialogItems[9] = new CarAppearance(166, 67108868, 1, confirmMenu);
            dialogBox = new CarAppearance(183, dialogItems, 10, 0);
        }
        episodeItems = new CarAppearance[4];
        // Each edition orders the episode entries differently and uses its own count (4, 3 or 2)
        // over the same four-slot array.
        if (edition == 2) {
            purchaseItems = new CarAppearance[1];
            purchaseItems[0] = new CarAppearance(119, 0, 154, null);
            purchaseMenu = new CarAppearance(163, purchaseItems, 1, 24);
            episodeItems[3] = new CarAppearance(165, Integer.MIN_VALUE, 0, null);
            episodeItems[2] = new CarAppearance(163, 536870916, 0, purchaseMenu);
            episodeItems[1] = new CarAppearance(161, 268435460, 0, unlockMenu);
            episodeItems[0] = new CarAppearance(127, 4, 0, dialogBox);
        } else if (edition == 3) {
            purchaseItems = new CarAppearance[1];
            purchaseItems[0] = new CarAppearance(119, 0, 154, null);
            purchaseMenu = new CarAppearance(163, purchaseItems, 1, 24);
            episodeItems[0] = new CarAppearance(161, 268435460, 0, unlockMenu);
            episodeItems[1] = new CarAppearance(127, 4, 0, dialogBox);
            episodeItems[2] = new CarAppearance(164, 536870916, 0, purchaseMenu);
        } else if (edition == 1) {
            episodeItems[0] = new CarAppearance(161, 268435460, 0, unlockMenu);
            episodeItems[1] = new CarAppearance(127, 4, 0, dialogBox);
        }
        if (edition == 2) {
            episodeMenu = new CarAppearance(159, episodeItems, 4, 0);
        } else if (edition == 1) {
            episodeMenu = new CarAppearance(126, episodeItems, 2, 0);
        } else if (edition == 3) {
            episodeMenu = new CarAppearance(160, episodeItems, 3, 0);
        }
        int itemCount = 6;
        if (hasExtraItem) {
            itemCount++;
        }
        // The array is sized before it is known whether the episode entry is hidden. When it is,
        // itemCount drops by one and the last slot stays null. For example, with hasExtraItem and
        // the entry hidden there are 7 slots and a count of 6, with the extra entry at 4 and the
        // final entry at 5.
        mainItems = new CarAppearance[itemCount];
        mainItems[0] = new CarAppearance(79, 4, 0, titleSprite);
        mainItems[1] = new CarAppearance(82, 4, 0, garageMenu);
        mainItems[2] = new CarAppearance(7, 4, 0, optionsMenu);
        mainItems[3] = new CarAppearance(8, 4, 0, settingsMenu);
        int index = 4;
        if (!modeMenuHidden) {
            if (edition == 2) {
                index++;
                mainItems[4] = new CarAppearance(159, 4, 0, episodeMenu);
            } else if (edition == 1) {
                index++;
                mainItems[4] = new CarAppearance(126, 4, 0, episodeMenu);
            } else if (edition == 3) {
                index++;
                mainItems[4] = new CarAppearance(160, 4, 0, episodeMenu);
            }
        } else {
            itemCount--;
        }
        if (hasExtraItem) {
            mainItems[index] = new CarAppearance(9, 131072, 0, null);
            index++;
        }
        // The final entry always lands right after the last one added, at index 4, 5 or 6.
        mainItems[index] = new CarAppearance(10, 1, 0, null);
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
            activeScene.boostTime = isModeOne() ? 0 : 5;
            scrollPos = 1;
        }

        // Each appearance menu preselects from the controller's steerState: color uses 0, glow 1,
        // flash 2 and effect 3.
        if (activeScene == ammoRootState) {
            activeScene.boostTime = defaultSlot;
        } else if (activeScene == colorRootState) {
            activeScene.selectByTag(controller.steerState[0]);
        } else if (activeScene == effectRootState) {
            activeScene.selectByTag(controller.steerState[3]);
        } else if (activeScene == glowRootState) {
            activeScene.selectByTag(controller.steerState[1]);
        } else if (activeScene == flashRootState) {
            activeScene.selectByTag(controller.steerState[2]);
        } else if (activeScene == titleSprite) {
            selectedIndex = player2.soundTime;
            // titleSprite has four entries, so both the stored index and the chosen value are
            // capped at 3. selectedIndex also sets the opponent range in placeUnits.
            if (selectedIndex >= 4) {
                selectedIndex = 3;
            }
            activeScene.boostTime = player2.wheelCompression[selectedIndex];

            if (activeScene.boostTime >= 4) {
                activeScene.boostTime = 3;
            }
        }

        // This runs after the preselection so handleAction sees the initial choice.
        handleAction();
    }

    private void updateIntro() {
        // bossHealth acts as the loading phase. Phase 0 runs initGrid and falls into 1, while
        // phase 2 builds the scene and moves to 3, where nothing more runs.
        switch (bossHealth) {
            case 0:
                initGrid();
                ++bossHealth;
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

                controller.resetState(player2.colorTable[defaultSlot]);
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

                // cursor2 is set first and is then replaced by titleSprite when aiMode is on, so
                // handleAction runs for both screens in that order.
                setCurrentScreen(cursor2);

                if (configState.aiMode) {
                    setCurrentScreen(titleSprite);
                }

                cameraMode = 0;
                speed = 0;
                ready = false;
                bossHealth = 3;

                // bossHealth was just set to 3, so a pending confirmation is always cleared here.
                // Help text 34 shows only the first time.
                if (confirmed) {
                    confirmed = false;
                    if (bossHealth >= 3) {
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
        // pathSegment, and every opponent draws a random car.
        int[] PlayerIndex = new int[6];
        int i, j;

        for (i = 0; i < 6; ++i) {
            PlayerIndex[i] = -1;
        }

        for (j = 0; j < 3; ++j) {
            players[j].finished = true;
        }

        if (PlayerIndex[0] == -1) {
            PlayerIndex[0] = player2.pathSegment;
        }
        // Ids above 255 go whole to applyCarPalette, and only the low byte is used as the model.
        // For example, 0x103 applies that palette and loads model 3.
        if (PlayerIndex[0] > 255) {
            players[0].shadow.applyCarPalette(PlayerIndex[0]);
        } else {
            players[0].shadow.resetState(player2.colorTable[PlayerIndex[0]]);
        }

        players[0].human = true;
        players[0].finished = false;
        players[0].soundTime = 128;
        players[0].shadow.setModel(PlayerIndex[0] & 0xff, true, true);
        players[0].shadow.aiMode = true;
        players[0].setDifficulty(PlayerIndex[0] & 0xff);

        // Opponents fill players 1 to lapCount, so players must hold lapCount + 1 entries. The
        // first loop marks players 0 to 2 finished, and any outside this range stay finished.
        for (i = 1; i < configState.lapCount + 1; ++i) {
            players[i].human = false;
            players[i].finished = false;

            if (PlayerIndex[i] == -1) {
                // selectedIndex picks the opponent range: 0 gives 0–1, 1 gives 0–2, 2 gives 1–2,
                // and 3 gives 2–3. Any other value leaves -1, which becomes model 255.
                switch (selectedIndex) {
                    case 0:
                        PlayerIndex[i] = Math.abs(nextRandom()) % 2;
                        break;
                    case 1:
                        PlayerIndex[i] = Math.abs(nextRandom()) % 3;
                        break;
                    case 2:
                        PlayerIndex[i] = Math.abs(nextRandom()) % 2 + 1;
                        break;
                    case 3:
                        PlayerIndex[i] = Math.abs(nextRandom()) % 2 + 2;
                        break;
                }
            }

            if (PlayerIndex[i] > 255) {
                players[i].shadow.applyCarPalette(PlayerIndex[i]);
            } else {
                players[i].shadow.applyCarPalette(-1);
            }

            players[i].shadow.setModel(PlayerIndex[i] & 255, false, true);
            players[i].setDifficulty(PlayerIndex[0] & 255);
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
                    player2.storedResult = configState.resultValue;
                    player2.commit();
                }
                money = 0;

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
                setPosition(i, 8);
                setupPlayer(0);
                int j = readNext();

                for (int i1 = 0; i1 < j; ++i1) {
                    int k1 = readNext();
                    players[i1].human = false;
                    players[i1].finished = false;

                    if (k1 > 255) {
                        players[i1].shadow.applyCarPalette(k1);
                    } else if (k1 >= 4) {
                        players[i1].shadow.steerState[1] = -1;
                        players[i1].shadow.steerState[2] = -1;
                        players[i1].shadow.steerState[3] = -1;
                    } else {
                        players[i1].shadow.applyCarPalette(-1);
                    }

                    players[i1].shadow.setModel(k1 & 255, false, true);
                    players[i1].setDifficulty(k1 & 255);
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
            int index = (short) (this.packedData[i + 1] & 0xffff);
            short short1 = (short) ((this.packedData[index] & ~0xffff) >> 16);

            this.lastOperand = this.packedData[i + 0];
            return short1;
        } catch (Exception exception) {
            failure = exception;
            exception.printStackTrace();
        } catch (Error error) {
            failure = error;
        }

        assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 856, failure.toString());
        return -1;
    }

    public final void loadAssetsAt(int n) {
        short n2 = (short) (packedData[n + 1] & 0xffff);
        // The high half of this entry holds how many images the group lists. Each one gets one
        // reference, and releaseAssetsAt walks the same list, so the two calls must pair up.
        short n3 = (short) ((packedData[n2 + 0] & ~0xffff) >> 16);

        for (int i = 0; i < n3; i += 1) {
            int n4 = this.readHalf(n2, i) + 1;

            this.loadImageAt((short) (packedData[n4] & 0xffff), false);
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
            short idx2 = (short) ((packedData[idx + 0] & ~0xffff) >> 16);
            short imgId = (short) (packedData[idx + 0 + 1] & 0xffff);

            assertTrue(refCounter >= 0, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\asset_java.hpp", 1318);

            // Only the first reference creates the image. The "/f/" alternate is read only if that
            // first call asks for it; later calls with loadAlt true add a reference but read
            // nothing.
            if (0 == refCounter) {
                images[idx2] = Image.createImage("/" + Integer.toString(imgId) + ".png");

                if (loadAlt) {
                    altImageCache[idx2] = Image.createImage("/f/" + Integer.toString(imgId) + ".png");
                }
            }

            // Adding 1 to a count of 32767 stores 0x8000, which the next read as a short sees as
            // -32768, and the assertion above rejects it.
            this.packedData[idx + 0] = this.packedData[idx + 0] & ~0xffff | (refCounter + 1) << 0;
        } catch (Throwable exc) {
            throw rethrow(exc);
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
            throw rethrow(exc);
        }
    }

}
