package fugitive.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;

public final class GameWorld extends Canvas implements Runnable {
    public volatile boolean running;
    public volatile int phase;
    public int[] angleTable;
    public int[] intTable;
    public int[][] intGrid;
    public int[] stageNameIds;
    public int[] lookupTable;
    public int[] indexTable;
    public int[] alertImageIds;
    public int[] countdownImageIds;
    public int[][] tipTextIds;
    public int[][] valueGrid;
    public int[] slotTable;
    public static Graphics screenGraphics;
    public static boolean globalFlag;
    public GameObject mainObject;
    public int stateFlags;
    public int tick;
    public boolean ready;
    public boolean loaded;
    public GameObject font;
    public boolean showFps;
    public long frameStartTime;
    public long frameEndTime;
    public long frameDuration;
    public CompositingMode compositingMode;
    public CompositingMode overlayCompositingMode;
    // each image uses two entries, each holding two 16-bit halves
    public int[] imageMetrics;
    public Image[] images;
    public int screenWidth;
    public int screenHeight;
    public boolean enabled;
    public boolean paused;
    public int selection;
    public int subSelection;
    public boolean active;
    public int counter;
    public boolean pending;
    public boolean waiting;
    public String title;
    public boolean dirty;
    public int mode;
    public int debugFlags;
    public boolean threeShown;
    public boolean twoShown;
    public boolean oneShown;
    public boolean goShown;
    public int level;
    public int lineCount;
    public int scrollLine;
    public int visibleLines;
    public boolean needsRefresh;
    public int screenMode;
    public int elapsed;
    public long lastHudUpdate;
    public int languageId;
    public int loadingProgress;
    public GameObject progress;
    public GameObject nextRace;
    public GameObject[] vehicles;
    public int graphicsSet;
    public String[] strings;
    public GameObject startMenu;
    public GameObject modeMenu;
    public GameObject selectMenu;
    public GameObject shopMenu;
    public GameObject extrasMenu;
    public int messageEndTime;
    public int messageImage;
    public int alertStart;
    public String textBuffer;
    public int listOffset;
    public int listIndex;
    public int listSpacing;
    public GameObject currentMenu;
    public byte arrowMode;
    public int playerRank;
    public boolean hasStats;
    public boolean requestFailed;
    public int[] ranks;
    public long[] scores;
    public String[] playerNames;
    public String message;
    public String accountName;
    public String firstStat;
    public String secondStat;
    public String thirdStat;
    public String fourthStat;
    public String challengeText;
    public String newsText;
    public int stageIndex;
    public int textColor;
    public boolean arrowShown;
    public boolean connected;
    public boolean hasAccount;
    public int entryCount;
    public boolean loading;
    public boolean shown;
    public int dialogType;
    public String dialogText;
    public boolean firstFieldSelected;
    public int confirmChoice;
    public char[] firstInput;
    public char[] secondInput;

    /**
     * Draws one frame. Nothing is drawn while paused or not shown, and while loading only a
     * centred indicator is drawn. Bit 0x2000 of stateFlags picks a race screen by screenMode and
     * wins over 0x1000 (splash), which wins over 0x4000 (menus).
     */
    public final synchronized void paint(Graphics graphics) {
        if (!paused && shown) {
            // Set only for the length of this call and reset to null at the end, so it never
            // refers to a Graphics after paint returns.
            screenGraphics = graphics;
            if (!loading) {
                if (!paused && ready && loaded) {
                    try {
                        if ((stateFlags & 0x2000) != 0) {
                            int currentMode = this.screenMode;
                            if (currentMode == 1) {
                                drawPlayfield();
                            } else if (currentMode == 4 || currentMode == 6 || currentMode == 5) {
                                drawFinishScreen();
                            } else if (currentMode == 3) {
                                drawPauseScreen();
                            } else if (currentMode == 2) {
                                setClip(0, 0, screenWidth, screenHeight);
                                fillClippedRect(0, 0, screenWidth, screenHeight, 0);
                                font.setRgb(255, 255, 255);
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
                                if (loadingProgress < 12) {
                                    font.drawString(strings[32], 0, strings[32].length(), screenWidth >> 1, textY + 0, 1);
                                }
                                // Two consecutive ids share one row of tips. Levels 4 and above
                                // show no tip.
                                int tipGroup = nextRace.id / 2;
                                int tipIndex = nextRace.level;
                                if (tipIndex < 4) {
                                    int textId = tipTextIds[tipGroup][tipIndex];
                                    font.drawString(strings[textId], 0, strings[textId].length(), screenWidth >> 1, textY - 16, 1);
                                }
                                if (loadingProgress < 12) {
                                    fillClippedRect(barX, barY, barWidth, barHeight, 16777215);
                                    // The width grows in twelfths of the track and is multiplied
                                    // before dividing so no precision is lost; progress 6 on a 187
                                    // track gives 93.
                                    fillClippedRect(fillX, fillY, loadingProgress * fillWidth / 12, fillHeight, 16711680);
                                } else {
                                    resetTextColor();
                                    drawText(265, 0);
                                }
                                // A negative progress counts up by one per painted frame until it
                                // reaches zero.
                                if (loadingProgress < 0) {
                                    loadingProgress++;
                                }
                                int lineSpacing = 0;
                                if (languageId == 2 || languageId == 1 || languageId == 4) {
                                    lineSpacing = -2;
                                }
                                font.drawWrapped(strings[65], 0, strings[65].length(), screenWidth - 16, screenWidth >> 1, 8, 1, lineSpacing, -1, -1);
                            } else if (currentMode == 7) {
                                drawPlayfield();
                                resetTextColor();
                                // Entry 151 is the second entry of image 150. (16 - its lower
                                // half) >> 1 centres the image vertically in the bottom 16-pixel
                                // strip.
                                drawPacked(150, 0, (16 - (short) ((imageMetrics[151] & 0xffff) >> 0) >> 1) + (screenHeight - 16));
                                drawText(269, 1);
                            } else if (currentMode == 8) {
                                drawCutscene();
                            }
                        } else if ((stateFlags & 0x1000) == 0) {
                            if ((stateFlags & 0x4000) != 0) {
                                drawMenuScreen();
                            }
                        } else {
                            drawSplash();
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
                            font.setRgb(255, 255, 255);
                            textBuffer = new StringBuffer().append("").append(fps).toString();
                            font.drawString(textBuffer, 0, textBuffer.length(), screenWidth - 16, 8, 1);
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
        if (vehicles[0].completed && !this.vehicles[0].eliminated && this.vehicles[0].lap > 0) {
            // An alertStart of 0 means no alert is being timed. The image appears only after the
            // player's vehicle has stayed completed for more than 1500 ms of elapsed time. If
            // completion is first seen at elapsed 0, the start stays 0 and is taken again on the
            // next call.
            if (alertStart != 0) {
                if (this.elapsed - this.alertStart > 1500) {
                    int alertX = (this.screenWidth >> 1) - 88;
                    this.drawPacked(this.alertImageIds[this.graphicsSet], alertX, this.screenHeight >> 1);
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
                    int halfSecondWidth = (short) ((imageMetrics[this.angleTable[this.languageId] + 1] & ~0xffff) >> 16) >> 1;
                    short firstWidth = (short) ((imageMetrics[this.angleTable[this.languageId] + 0] & ~0xffff) >> 16);
                    // Shifted left by the first entry's upper half plus half the second entry's
                    // upper half; on a 240-wide screen with halves 40 and 60 this gives 120 - 40 -
                    // 30 = 50.
                    int goX = (this.screenWidth >> 1) - firstWidth - halfSecondWidth;
                    this.setClip(0, 0, this.screenWidth, this.screenHeight);
                    // Subtraction binds tighter than >>, so y is (screenHeight - both lower
                    // halves) >> 1, centring their sum; 320 - 30 - 30 = 260 gives 130.
                    this.drawPacked(this.angleTable[this.graphicsSet], goX,
                            this.screenHeight - (short) ((imageMetrics[this.angleTable[this.languageId] + 1] & 0xffff) >> 0) - (short) ((imageMetrics[this.angleTable[this.languageId] + 0] & 0xffff) >> 0)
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
                    // countdownImageIds is indexed from zero, so count 1 uses entry 0 and count 3
                    // uses entry 2.
                    this.drawPacked(this.countdownImageIds[count - 1], (this.screenWidth >> 1) - 32,
                            this.screenHeight - (short) ((imageMetrics[this.countdownImageIds[count - 1] + 1] & 0xffff) >> 0) - (short) ((imageMetrics[this.countdownImageIds[count - 1] + 0] & 0xffff) >> 0)
                            >> 1);
                    if (!this.oneShown) {
                        this.oneShown = true;
                    }
                }
                case 2 -> {
                    this.setClip(0, 0, this.screenWidth, this.screenHeight);
                    this.drawPacked(this.countdownImageIds[count - 1], (this.screenWidth >> 1) - 32,
                            this.screenHeight - (short) ((imageMetrics[this.countdownImageIds[count - 1] + 1] & 0xffff) >> 0) - (short) ((imageMetrics[this.countdownImageIds[count - 1] + 0] & 0xffff) >> 0)
                            >> 1);
                    if (!this.twoShown) {
                        this.twoShown = true;
                    }
                }
                case 3 -> {
                    this.setClip(0, 0, this.screenWidth, this.screenHeight);
                    this.drawPacked(this.countdownImageIds[count - 1], (this.screenWidth >> 1) - 32,
                            this.screenHeight - (short) ((imageMetrics[this.countdownImageIds[count - 1] + 1] & 0xffff) >> 0) - (short) ((imageMetrics[this.countdownImageIds[count - 1] + 0] & 0xffff) >> 0)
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
        } else if (messageEndTime > this.elapsed && screenMode == 1) {
            if (messageImage != -1) {
                this.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.drawPacked(messageImage, (this.screenWidth >> 1) - 68, (this.screenHeight >> 1) - 20);
            } else {
                // Without an image the message ends at once: an end time just before elapsed sends
                // the next call to the branch below.
                this.messageEndTime = this.elapsed - 1;
            }
        } else if (messageEndTime > 0) {
            this.resetMap();
        }

        if ((debugFlags & 2) != 0) {
            // Shifting by 8 drops the low 8 bits of each coordinate before it is printed.
            this.textBuffer = "" + (vehicles[0].posX >> 8);
            this.font.drawString(this.textBuffer, 0, this.textBuffer.length(), this.screenWidth - 68, this.screenHeight - 68, 0);
            this.textBuffer = "" + (this.vehicles[0].posY >> 8);
            this.font.drawString(this.textBuffer, 0, this.textBuffer.length(), this.screenWidth - 68, this.screenHeight - 58, 0);
            this.textBuffer = "" + (this.vehicles[0].posZ >> 8);
            this.font.drawString(this.textBuffer, 0, this.textBuffer.length(), this.screenWidth - 68, this.screenHeight - 48, 0);
        }

    }

    /**
     * Draws the screen behind currentMenu according to its type, clipped to the rows above
     * clipHeight.
     */
    private void drawResultScreen(int clipHeight) {
        this.setClip(0, 0, this.screenWidth, clipHeight);
        this.fillClippedRect(0, 0, this.screenWidth, this.screenHeight, 0);
        if (currentMenu.type != 4 && currentMenu.type != 3) {
            this.drawPacked(332, 0, 0);
            this.renderScene();
        } else {
            this.drawPacked(338, 0, 0);
            int stage = this.stageIndex;
            this.font.drawString(this.strings[stageNameIds[stage]], 0, this.strings[stageNameIds[stage]].length(), this.screenWidth >> 1, 8, 1);
            // Each star count adds one more overlay, and the fourth is also shown once progress is
            // completed.
            if (progress.stars > 0) {
                this.drawPacked(298, 0, 0);
            }

            if (progress.stars > 1) {
                this.drawPacked(290, 0, 0);
            }

            if (progress.stars > 2) {
                this.drawPacked(302, 0, 0);
            }

            if (progress.stars > 3 || progress.completed) {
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

            if (currentMenu.type != 3) {
                this.textBuffer = "";
                this.textBuffer = this.textBuffer + this.strings[237];
                this.textBuffer = this.textBuffer + progress.level;
                this.font.drawString(this.textBuffer, 0, this.textBuffer.length(), this.screenWidth >> 1, 40, 1);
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
        if (currentMenu.type == 22) {
            int top = this.screenHeight >> 2;
            String label = new String(this.strings[133]);
            if (running) {
                // The challenge text starts below the wrapped label, allowing 16 pixels per line.
                int textY = top + this.font.countLines(label, 0, label.length(), this.screenWidth - 16, top, 1, 0) * 16;
                this.font.drawWrapped(label, 0, label.length(), this.screenWidth - 16, this.screenWidth >> 1, top, 1, 0, -1, -1);
                this.font.drawWrapped(this.challengeText, 0, this.challengeText.length(), this.screenWidth - 16, this.screenWidth >> 1, textY, 1, 0, -1, -1);
                String footer = new String(this.strings[184]);
                this.font.drawWrapped(footer, 0, footer.length(), this.screenWidth - 16, this.screenWidth >> 1, textY + 32, 1, 0, -1, -1);
            } else {
                if (!requestFailed) {
                    this.font.drawString(this.strings[146], 0, this.strings[146].length(), centerX, centerY, 1);
                } else {
                    this.font.drawString(this.strings[145], 0, this.strings[145].length(), centerX, centerY, 1);
                }
            }
        }

        if (currentMenu.type == 25) {
            int top = this.screenHeight >> 2;
            if (running) {
                this.font.drawWrapped(this.newsText, 0, this.newsText.length(), this.screenWidth - 5, this.screenWidth / 2, top, 1, 0, scrollLine, scrollLine + visibleLines);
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
                    this.font.drawString(this.strings[146], 0, this.strings[146].length(), centerX, centerY, 1);
                } else {
                    this.font.drawString(this.strings[145], 0, this.strings[145].length(), centerX, centerY, 1);
                }
            }
        }

        if (currentMenu.type == 24) {
            if (running) {
                int top = this.screenHeight >> 3;
                // Trimmed in place on every frame, so a message of only blanks shows strings[178]
                // instead.
                this.message = this.message.trim();
                if (this.message.length() > 0) {
                    // One extra line leaves a gap between the heading and the message.
                    int textY = top + 16 * (this.font.countLines(this.strings[177], 0, this.strings[177].length(), this.screenWidth - 16, top + 16, 1, 0) + 1);
                    this.font.drawWrapped(this.strings[177], 0, this.strings[177].length(), this.screenWidth - 16, this.screenWidth >> 1, top + 16, 1, 0, -1, -1);
                    String prefix = new String("");
                    String text = prefix + this.message;
                    this.font.drawWrapped(text, 0, text.length(), this.screenWidth - 16, this.screenWidth >> 1, textY, 1, 0, -1, -1);
                } else {
                    this.font.drawWrapped(this.strings[178], 0, this.strings[178].length(), this.screenWidth - 16, this.screenWidth >> 1, centerY, 1, 0, -1, -1);
                }
            } else {
                if (!requestFailed) {
                    this.font.drawString(this.strings[146], 0, this.strings[146].length(), centerX, centerY, 1);
                } else {
                    this.font.drawString(this.strings[145], 0, this.strings[145].length(), centerX, centerY, 1);
                }
            }
        }

        if (currentMenu.type == 23) {
            if (running) {
                if (hasStats) {
                    int statsX = this.screenWidth >> 1;
                    this.font.drawString(this.strings[246], 0, this.strings[246].length(), statsX, 64, 1);
                    this.font.drawString(this.firstStat, 0, this.firstStat.length(), statsX, 80, 1);
                    this.font.drawString(this.strings[247], 0, this.strings[247].length(), statsX, 104, 1);
                    this.font.drawString(this.secondStat, 0, this.secondStat.length(), statsX, 120, 1);
                    this.font.drawString(this.strings[245], 0, this.strings[245].length(), statsX, 144, 1);
                    this.font.drawString(this.thirdStat, 0, this.thirdStat.length(), statsX, 160, 1);
                    this.font.drawString(this.strings[248], 0, this.strings[248].length(), statsX, 184, 1);
                    this.font.drawString(this.fourthStat, 0, this.fourthStat.length(), statsX, 200, 1);
                } else {
                    this.font.drawWrapped(this.strings[155], 0, this.strings[155].length(), this.screenWidth - 16, this.screenWidth >> 1, this.screenHeight >> 2, 1, 0, -1, -1);
                }
            } else {
                if (!requestFailed) {
                    this.font.drawString(this.strings[146], 0, this.strings[146].length(), centerX, centerY, 1);
                } else {
                    this.font.drawString(this.strings[145], 0, this.strings[145].length(), centerX, centerY, 1);
                }
            }
        }

        if (currentMenu.type == 20 || currentMenu.type == 21) {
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
                        if (currentMenu.type == 20 && (row > entryCount || this.playerNames[row] == null)) {
                            String number = new String("") + (row + 1);
                            this.font.drawString(number, 0, number.length(), 8, rowY, 0);
                            this.font.drawString("-", 0, "-".length(), 32, rowY, 0);
                            this.font.drawString("-", 0, "-".length(), scoreX, rowY, 0);
                        } else {
                            if (currentMenu.type == 20) {
                                name = this.fitText(this.playerNames[row], 32, scoreX);
                                rank = rank + this.ranks[row];
                                score = score + this.scores[row];
                                if (this.playerRank == this.ranks[row]) {
                                    highlight = true;
                                }
                            }

                            // The highlight bar for the row matching the player's rank is drawn
                            // before the text so the text stays on top.
                            if (highlight) {
                                this.fillClippedRect(0, rowY + 2, this.screenWidth, 14, 32768);
                            }

                            this.font.drawString(rank, 0, rank.length(), 8, rowY, 0);
                            this.font.drawString(name, 0, name.length(), 32, rowY, 0);
                            entries++;
                            this.font.drawString(score, 0, score.length(), scoreX, rowY, 0);
                        }

                        rowY += 16;
                    }
                }

                if (this.playerRank != 0) {
                    if (currentMenu.type == 20) {
                        String rankText = new String("") + this.playerRank;
                        String label = new String(this.strings[157]);
                        String line = label + " " + rankText;
                        rowY += 16;
                        this.font.drawWrapped(line, 0, line.length(), this.screenWidth - 16, centerX, rowY, 1, 0, -1, -1);
                    }
                } else {
                    this.font.drawWrapped(this.strings[158], 0, this.strings[158].length(), this.screenWidth - 16, this.screenWidth >> 1, rowY, 1, 0, -1, -1);
                }

                // When no row was counted, the empty-list text is drawn near the middle.
                if (entries == 0) {
                    String empty = new String(this.strings[155]);
                    this.font.drawWrapped(empty, 0, empty.length(), this.screenWidth - 16, centerX, centerY - 16, 1, 0, -1, -1);
                }
            } else {
                if (this.connected) {
                    if (!requestFailed) {
                        this.font.drawString(this.strings[146], 0, this.strings[146].length(), centerX, centerY, 1);
                    } else {
                        this.font.drawString(this.strings[145], 0, this.strings[145].length(), centerX, centerY, 1);
                    }
                } else {
                    this.font.drawString(this.strings[252], 0, this.strings[252].length(), centerX, centerY, 1);
                }
            }
        }

        this.listSpacing = 30;
        if (currentMenu.type == 2 || currentMenu.type == 1) {
            if (currentMenu.type == 2) {
                int spacing;
                if (this.currentMenu != shopMenu) {
                    if (this.currentMenu == extrasMenu) {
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
                    this.font.drawString("1", 0, "1".length(), 30, hintY - 8, 1);
                    this.drawUpArrow(18, hintY);
                    int rightX = this.screenWidth - 30 + 0;
                    this.font.drawString("3", 0, "3".length(), rightX, hintY - 8, 1);
                    this.drawPointer(rightX + 12, hintY);
                }
            } else if (this.currentMenu == startMenu) {
                this.drawDifficulty();
            }

            if (this.currentMenu == modeMenu || this.currentMenu == selectMenu || this.currentMenu == shopMenu || this.currentMenu == extrasMenu) {
                this.drawItemCount();
            }

            if (this.currentMenu == startMenu && this.canScroll()) {
                // Centred horizontally by half the upper half of entry 287, and raised above the
                // middle by its lower half plus 10 pixels.
                this.drawPacked(286, (this.screenWidth >> 1) - ((short) ((imageMetrics[287] & ~0xffff) >> 16) >> 1),
                        (this.screenHeight >> 1) - ((short) ((imageMetrics[287] & 0xffff) >> 0) + 10) + 0);
                this.arrowShown = true;
            }
        }

    }

    /**
     * Draws the dialog chosen by dialogType over a full-screen fill with a band at y 10. Types
     * outside 1 to 7 draw only the background.
     */
    private void drawScreenMode() {
        this.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.fillClippedRect(0, 0, this.screenWidth, this.screenHeight, 5063493);
        this.fillClippedRect(0, 10, this.screenWidth, 17, 5984079);
        this.resetTextColor();
        switch (this.dialogType) {
            case 1 -> {
                this.drawTitle(139);
                int px0 = this.screenWidth >> 4;
                int pw0 = this.screenWidth - (px0 << 1);
                // On a 320-pixel screen the first field sits at y 80 with its label at 64, and the
                // second at 128 with its label at 112.
                int py0 = this.screenHeight >> 2;
                int py21 = py0 - 16 + 0;
                int py31 = py0 + 48;
                int py1 = py31 - 16;
                int px1;
                int py2;
                if (!firstFieldSelected) {
                    px1 = px0 - 1;
                    py2 = py31;
                } else {
                    px1 = px0 - 1;
                    py2 = py0;
                }

                // The white frame is one pixel larger than a field on each side and is drawn
                // first. The field fill then leaves only a border around the selected field.
                this.fillClippedRect(px1, py2 - 1 + 0, pw0 + 2, 18, 16777215);
                this.fillClippedRect(px0, py0 + 0, pw0, 16, 5592405);
                String firstText = new String(this.firstInput);
                this.font.drawString(this.strings[140], 0, this.strings[140].length(), px0, py21, 0);
                this.font.drawString(firstText, 0, firstText.length(), px0, py0 + 0, 0);
                // The second field is drawn only when signing up or changing a password.
                if (isSignUp() || isPasswordChange()) {
                    String secondText = new String(this.secondInput);
                    this.fillClippedRect(px0, py31, pw0, 16, 5592405);
                    this.font.drawString(this.strings[143], 0, this.strings[143].length(), px0, py1, 0);
                    this.font.drawString(secondText, 0, secondText.length(), px0, py1 + 16, 0);
                }

                this.drawText(13, 1);
                this.drawText(11, 0);
            }
            case 2 -> {
                this.drawTitle(139);
                this.font.drawWrapped(this.dialogText, 0, this.dialogText.length(), this.screenWidth - 5, this.screenWidth / 2, this.screenHeight >> 2, 1, 0, scrollLine, scrollLine + visibleLines);
                if (scrollLine + visibleLines + 1 < lineCount && (tick >> 9 & 1) == 1) {
                    this.drawDownTriangle(this.screenWidth >> 1, (this.screenHeight >> 2) + visibleLines * 17 + 0);
                }

                if (scrollLine > 0 && (tick >> 9 & 1) == 1) {
                    this.drawUpTriangle(this.screenWidth >> 1, (this.screenHeight >> 2) + 0);
                }

                this.drawText(11, 0);
            }
            case 3 -> {
                this.drawTitle(259);
                if (this.dialogText != null) {
                    this.font.drawWrapped(this.dialogText, 0, this.dialogText.length(), this.screenWidth - 16, this.screenWidth >> 1, this.screenHeight >> 2, 1, 0, -1, -1);
                }

                this.drawText(13, 1);
            }
            case 4 -> this.drawWaitScreen();
            case 5 -> {
                this.drawTitle(145);
                this.font.drawWrapped(this.strings[181], 0, this.strings[181].length(), this.screenWidth - 16, this.screenWidth >> 1, this.screenHeight >> 2, 1, 0, -1, -1);
                this.drawText(12, 0);
            }
            case 6 -> {
                if (hasAccount) {
                    this.drawTitle(136);
                    String var7 = new String(this.strings[137]);
                    // The label and account name are cut to fit between x 5 and screenWidth - 5.
                    String var8 = this.fitText(var7 + " " + this.accountName, 5, this.screenWidth - 5);
                    int py = (this.screenHeight >> 2) + 20;
                    int py4 = (this.screenHeight >> 2) + 40;
                    // A nonzero confirmChoice marks the lower row.
                    int py5 = (this.confirmChoice != 0) ? py4 : py;
                    this.drawHeader(py5);
                    this.font.drawString(var8, 0, var8.length(), this.screenWidth >> 1, py, 1);
                    // Only the second row uses textColor, and the colour is reset right after it.
                    this.font.setTextColor(this.textColor);
                    this.font.drawString(this.strings[138], 0, this.strings[138].length(), this.screenWidth >> 1, py4, 1);
                    this.resetTextColor();
                    this.drawText(11, 0);
                }
            }
            case 7 -> this.drawOptionsMenu();
            default -> {
            }
        }

    }

}
