package fugitive.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;

public final class GameWorld extends Canvas implements Runnable {
  public volatile boolean running;
  public volatile int phase;
  public int[] angleTable;
  public int[] cheatSequence;
  public int[][] tileMap;
  public int[] cellsB;
  public int[] iconIds;
  public int[] cellsG;
  public int[][] pathRows;
  public int[][] indexBuffer;
  public int[] soundIds;
  public static boolean debugEnabled2;
  public Thread gameThread;
  public Transform cameraTransform;
  public int gameState;
  public int flags;
  public boolean loaded;
  public boolean visible;
  public Font renderer;
  public Appearance[] appearances;
  public Mesh[] meshes;
  public PolygonMode polygonMode;
  public CompositingMode alphaBlend;
  public int screenWidth;
  public int screenHeight;
  public boolean busy;
  public int ammoCount;
  public String infoText;
  public boolean active;
  public int animStep;
  public int menuMode;
  public int messageIndex;
  public int iconIndex;
  public int bonus;
  public int scrollPos;
  public int countdown;
  public int moneyCount;
  public boolean difficultyLevel;
  public int menuState;
  public Font player;
  public String[] strings;
  public int menuRow;
  public int counter;
  public String textBuffer;
  public int saveSlots;
  public int barHeight;
  public int screenType;
  public int defaultColor;
  public int savedY;
  public int loadTarget;
  public int loadProgress;
  public boolean loadingActive;
  public boolean loadingIconShown;
  public int cursor;
  public int dialogLineCount;
  public Font cursor2;
  public Font activeScene;
  public byte menuKind;
  public int dialogChoice;
  public int cursor3;
  public int rowHeight;
  public boolean fadeOut;
  public int elapsedAccum;
  public int dialogScroll;
  public int dialogVisibleLines;
  public String dialogText;
  public int stageIndex;
  public int dialogTextColor;
  public int dialogMargin;
  public int dialogWidth;
  public int dialogTextHeight;
  public int dialogButtonHeight;
  public int dialogY;
  public int dialogX;
  public boolean itemsChanged;
  public boolean showMoney;

  private void paintMessageBox() {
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
        if ((flags >> 9 & 1) == 1) {
          drawDownTriangle(screenWidth >> 1, top + 63);
        }
      }
      if (scrollPos > 0) {
        if ((flags >> 9 & 1) == 1) {
          drawUpTriangle(screenWidth >> 1, top + 5);
        }
      }
      renderer.drawWrapped(strings[messageIndex], 0, strings[messageIndex].length(), screenWidth - 5, screenWidth / 2, top + 8, 1, 0, scrollPos, scrollPos + countdown);
      if (messageIndex == 104) {
        int _top = top + 5;
        // The counter line goes below all bonus lines, at 12 px per line.
        _top += bonus * 12;
        textBuffer = new StringBuffer().append("").append(counter).toString();
        String _str = new String(strings[237]);
        _str = new StringBuffer().append(_str).append(textBuffer).toString();
        renderer.drawString(_str, 0, _str.length(), screenWidth >> 1, _top, 1);
      }
    } else if (menuMode == 3) {
      fillClippedRect(0, 0, screenWidth, screenHeight, 0);
      int _height = screenHeight >> 1;
      renderer.drawWrapped(strings[messageIndex], 0, strings[messageIndex].length(), screenWidth - 16, screenWidth >> 1, _height, 1, 0, -1, -1);
    }
    drawText(265, 0);
  }

  private void paintSelectionMenu() {
    if (menuKind != 1) {
      setClip(0, 0, screenWidth, screenHeight);
      int boxX = 0;
      int boxY = 0;
      int boxWidth = screenWidth - boxX;
      int boxHeight = screenHeight - boxY;
      fillClippedRect(boxX - 2, boxY - 2, boxWidth + 4, boxHeight + 4, 0);
      fillClippedRect(boxX - 1, boxY - 1, boxWidth + 2, boxHeight + 2, 16777215);
      fillClippedRect(boxX, boxY, boxWidth, boxHeight, 5592405);
      fillClippedRect(boxX + 3, boxY + 3, boxWidth - 6, boxHeight - 6, 6646889);
      if (menuKind != 7) {
        // boxPos starts at 24 and grows by 16 for each shown entry. Text is drawn at boxPos - 3,
        // so the first entry lands at 37, matching the fixed y below.
        int boxPos = 16 + 8;
        renderer.drawString(strings[34], 0, strings[34].length(), screenWidth >> 1, 13, 5);
        // The highlight row uses the same 16 px pitch, starting at y = 32.
        fillClippedRect(boxX, 32 + 16 * menuRow, boxWidth, 16, 8947848);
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
          textBuffer = new StringBuffer().append(textBuffer).append(ammoCount).toString();
          boxPos += 16;
          renderer.drawString(textBuffer, 0, textBuffer.length(), screenWidth >> 1, boxPos - 3, 5);
        }
        // The ammo entry is row 2. Arrows show which way the value can still move in the range
        // 0..5: left while above 0, right while below 5.
        if (menuRow == 2 && (flags >> 9 & 1) == 1) {
          if (ammoCount > 0) {
            drawUpArrow(20, boxPos - 3);
          }
          if (ammoCount < 5) {
            drawPointer(screenWidth - 20 - 4, boxPos - 3);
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
        drawText(36, 1);
        // Soft key 0 gets no label on the ammo row.
        if (menuRow != 2) {
          drawText(11, 0);
        }
      } else {
        renderer.drawWrapped(strings[42], 0, strings[42].length(), screenWidth - 8, screenWidth >> 1, barHeight >> 1, 5, 0, -1, -1);
        drawBottomBar();
        drawText(3, 1);
        drawText(2, 0);
      }
      // difficultyLevel records whether the busy icon was drawn this frame.
      if (menuState != 0) {
        drawPacked(394, (screenWidth >> 1) - 8, (screenHeight >> 1) - 12);
        difficultyLevel = true;
      } else {
        difficultyLevel = false;
      }
    } else {
      fillClippedRect(0, 0, screenWidth, screenHeight, 6646889);
      setClip(0, 4, screenWidth, barHeight);
      // List rows are drawn from 1024 + elapsedAccum. initMenu below advances elapsedAccum by
      // screenHeight << 8.
      int listTop = 1024 + elapsedAccum;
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
        int barY = (barHeight - 6) * cursor3 / saveSlots + 4;
        int barHeight3 = (barHeight - 6) * (barHeight / rowHeight) / saveSlots;
        if (barHeight3 > barHeight - 6) {
          barHeight3 = barHeight - 6;
        }
        fillClippedRect(screenWidth - 3, 3 + barY, 1, barHeight3, 16777215);
      }
      drawBottomBar();
      drawText(13, 1);
    }
  }

  private void paintGameMenu() {
    setClip(0, 0, screenWidth, screenHeight);
    int _height = screenHeight;
    itemsChanged = false;
    boolean showLeftRight = false;
    if (screenType != 1) {
      if (screenType != 3) {
        return;
      }
      if (gameState == 4098 && menuKind != 1) {
        // The screen is cleared and repainted before initMenu loads, so a blank frame shows during
        // the load.
        fillClippedRect(0, 0, screenWidth, screenHeight, 0);
        try {
          repaintNow();
          initMenu(getTextFile(3), true);
          elapsedAccum += screenHeight << 8;
        } catch (Exception exc) {
          exc.printStackTrace();
          logError(0, "d:\\ptotest\\ff_fugitive_low\\src\\menu_share.hpp", 3971, exc.toString());
        } catch (Error err) {
          logError(0, "d:\\ptotest\\ff_fugitive_low\\src\\menu_share.hpp", 3971, err.toString());
        }
      } else if (menuKind != 1) {
        // Without a scene nothing further is drawn.
        if (activeScene == null) {
          return;
        }
        setClip(0, 0, screenWidth, _height);
        drawResultScreen(_height);
        drawBottomBar();
        // Left/right hints need a nonzero key with bit 0x2000 clear. Key 264 additionally needs
        // the item value within the stage's progress and the stage unlocked.
        int _key = activeScene.items[activeScene.selected].flags;
        if (menuKind == 4 || menuKind == 5 || menuKind == 6) {
          drawText(11, 0);
          drawText(267, 1);
        } else {
          if (activeScene.type == 22) {
            if (!canContinue()) {
              drawText(272, 0);
            }
          } else if (activeScene.type == 20) {
            // nothing to add for this screen type
          } else if (activeScene.type == 24) {
            if (!canContinue()) {
              drawText(13, 1);
            }
          } else if (activeScene.type == 25) {
            if (!canContinue()) {
              drawText(13, 1);
            }
          } else if (_key != 0
              && (activeScene.items[activeScene.selected].flags & 0x2000) == 0
              && (_key != 264
              || _key == 264
              && activeScene.items[activeScene.selected].value <= player.levelProgress[stageIndex]
              && stageIndex <= player.unlockedStage)) {
            showLeftRight = true;
          }
          // cursor2 is shown as a single-item screen with its own soft key label.
          if (activeScene != cursor2) {
            if (activeScene.type != 25
                && activeScene.type != 24
                && activeScene.type != 20
                && activeScene.type != 22
                || !canContinue()) {
              drawText(13, 1);
            }
          } else {
            drawText(10, 1);
          }
        }
        if (menuKind == 3) {
          renderer.setColor(defaultColor);
          int length = ((Object[]) null).length;
          Font font = renderer;
          return;
        }
        int _x = screenWidth >> 1;
        int _y = screenHeight >> 2;
        if (activeScene.type == 4 || activeScene.type == 3) {
          _y = screenHeight >> 1;
        }
        int _total3 = 1;
        // These branches fix the title position and whether a title is drawn at all.
        if (activeScene == cursor2) {
          _total3 = 0;
          _y = screenHeight - 40;
        } else if (
            activeScene.type == 20
                || activeScene.type == 21
                || activeScene.type == 24
                || activeScene.type == 23
                || activeScene.type == 22) {
          _total3 = 1;
          _y = 24;
        } else if (activeScene.type == 25) {
          _total3 = 0;
        } else if (
            activeScene == cursor2
                || activeScene.type == 4
                || activeScene.type == 3) {
          _total3 = 0;
          _y += 40;
        }
        if (_total3 != 0) {
          if (activeScene.titleId == 105) {
            _y += 30;
          }
          String str = strings[activeScene.titleId];
          renderer.drawString(str, 0, str.length(), _x, _y, 1);
          _y += 23;
        }
        int _maxDisplayedItems = 3;
        if (activeScene.type == 4 || activeScene.type == 3) {
          _maxDisplayedItems = 1;
        }
        if (showLeftRight && !itemsChanged) {
          drawText(11, 0);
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
          if (menuKind != 4
              && menuKind != 5
              && menuKind != 6
              && cursor != 0
              && (flags >> 9 & 1) != 0) {
            drawUpTriangle(screenWidth / 2, _y);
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
              drawHeader(_y + 1);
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
                int percent = player.levelProgress[stageIndex] * 100 / 4;
                if (percent > 100) {
                  percent = 100;
                }
                textBuffer = "";
                textBuffer = new StringBuffer().append(textBuffer).append(strings[itemType]).toString();
                textBuffer = new StringBuffer().append(textBuffer).append(" (").toString();
                textBuffer = new StringBuffer().append(textBuffer).append(percent).toString();
                textBuffer = new StringBuffer().append(textBuffer).append("%)").toString();
                renderer.drawString(textBuffer, 0, textBuffer.length(), _x, _y + 2, 1);
              } else if (itemType == 270) {
                int nameId = pathRows[stageIndex][i];
                renderer.drawString(strings[nameId], 0, strings[nameId].length(), _x, _y + 2, 1);
                int iconOffset = renderer.stringWidth(strings[nameId], 0, strings[nameId].length()) / 2 + 14;
                int iconId;
                // The stage path icon is 314 for finished entries (i below progress), 306 for the
                // current one and 310 for locked ones. It is placed half the text width plus 14 px
                // left of centre.
                if (i <= player.levelProgress[stageIndex] && stageIndex <= player.unlockedStage) {
                  if (i < player.levelProgress[stageIndex]) {
                    iconId = 314;
                  } else {
                    iconId = 306;
                  }
                } else {
                  iconId = 310;
                }
                drawPacked(iconId, _x - iconOffset, _y + 7);
              } else if (itemType == 203) {
                textBuffer = "";
                textBuffer = new StringBuffer().append(textBuffer).append(strings[itemType]).toString();
                textBuffer = new StringBuffer().append(textBuffer).append(" ").toString();
                textBuffer = new StringBuffer().append(textBuffer).append(ammoCount).toString();
                renderer.drawString(textBuffer, 0, textBuffer.length(), _x, _y + 2, 1);
                if (i == activeScene.selected && (flags >> 9 & 1) == 1) {
                  if (ammoCount > 0) {
                    drawUpArrow(20, _y + 7);
                  }
                  if (ammoCount < 5) {
                    drawPointer(screenWidth - 20 - 4, _y + 7);
                  }
                }
              } else {
                renderer.drawString(strings[itemType], 0, strings[itemType].length(), _x, _y + 2, 1);
              }
            } else {
              // colour swatch item
              int swatchWidth = screenWidth >> 2;
              fillClippedRect(_x - (swatchWidth >> 1), _y + 6, swatchWidth, 8, activeScene.items[i].value);
            }
            i++;
            _y += 16;
          }
          // The down arrow shows only when the loop stopped before the last item.
          if (menuKind == 0 && i != activeScene.itemCount && count > 0 && (flags >> 9 & 1) == 1) {
            drawDownTriangle(screenWidth / 2, _y + 3);
          }
        } else {
          drawHeader(_y + 1);
          int itemType = activeScene.items[activeScene.selected].textId;
          renderer.setColor(savedY);
          renderer.drawString(strings[itemType], 0, strings[itemType].length(), _x, _y + 2, 1);
          // This uses the same bit as the arrows, inverted, so these side icons appear in the
          // frames where arrows do not.
          if (menuKind == 0 && (flags & 0x200) == 0) {
            drawPacked(326, 3, _y + 2);
            drawPacked(322, screenWidth - 12 - 9, _y + 2);
          }
        }
      } else {
        fillClippedRect(0, 0, screenWidth, screenHeight, 6646889);
        setClip(0, 4, screenWidth, barHeight);
        drawMenuItems(1024 + elapsedAccum, cursor3, barHeight / rowHeight + 1);
        if (saveSlots * rowHeight > barHeight && !fadeOut) {
          setClip(0, 0, screenWidth, screenHeight);
          fillClippedRect(screenWidth - 4, 4, 3, barHeight, 16711680);
          int barY = (barHeight - 6) * cursor3 / saveSlots + 4;
          int barHeight3 = (barHeight - 6) * (barHeight / rowHeight) / saveSlots;
          if (barHeight3 > barHeight - 6) {
            barHeight3 = barHeight - 6;
          }
          fillClippedRect(screenWidth - 3, 3 + barY, 1, barHeight3, 16777215);
        }
        setClip(0, 0, screenWidth, screenHeight);
        drawBottomBar();
        drawText(13, 1);
      }
    } else {
      fillClippedRect(0, 0, screenWidth, screenHeight, 0);
      drawPacked(368, 0, 0);
      renderer.drawWrapped(strings[204], 0, strings[204].length(), screenWidth - 16, screenWidth >> 1, 135, 1, 0, -1, -1);
    }
    if (menuKind == 4 || menuKind == 5 || menuKind == 6) {
      fillClippedRect(dialogX - 2, dialogY - 2, dialogWidth + 4, dialogTextHeight + dialogButtonHeight + 4, 0);
      fillClippedRect(dialogX - 1, dialogY - 1, dialogWidth + 2, dialogTextHeight + dialogButtonHeight + 2, 16777215);
      fillClippedRect(dialogX, dialogY, dialogWidth, dialogTextHeight, 6646889);
      fillClippedRect(dialogX, dialogY + dialogTextHeight, dialogWidth, dialogButtonHeight, 5592405);
      renderer.setColor(dialogTextColor);
      fillClippedRect(dialogX, dialogY, dialogWidth, 5, 5592405);
      // The dialog down arrow shows while the last visible line is before the second-to-last line.
      if (dialogScroll + dialogVisibleLines < dialogLineCount - 1 && (flags >> 9 & 1) == 1) {
        drawDownTriangle(dialogX + (dialogWidth >> 1), dialogY + dialogTextHeight);
      }
      if (dialogScroll > 0 && (flags >> 9 & 1) == 1) {
        drawUpTriangle(dialogX + (dialogWidth >> 1), dialogY + 3);
      }
      renderer.drawWrapped(dialogText, 0, dialogText.length(), screenWidth - dialogMargin * 3, screenWidth / 2, dialogY + 5, 1, 0, dialogScroll, dialogScroll + dialogVisibleLines);
      if (showMoney) {
        String label = new String(strings[156]);
        textBuffer = new StringBuffer().append("").append(player.money).toString();
        String line = new StringBuffer().append(label).append(" ").append(textBuffer).toString();
        // The money line sits below the dialog text at 16 px per line.
        int lineY = dialogY + 16 * (dialogLineCount + 1);
        renderer.drawString(line, 0, line.length(), screenWidth >> 1, lineY, 1);
      }
      if (menuKind == 4) {
        renderer.setColor(savedY);
        // two buttons: choice 0 sits at two thirds, choice 1 at one third of the width
        int[] buttonXs = {0, 0};
        buttonXs[1] = screenWidth / 3;
        buttonXs[0] = buttonXs[1] * 2;
        int buttonY = dialogY + dialogTextHeight + 3;
        // dialogChoice indexes buttonXs, so it must be 0 or 1.
        fillClippedRect(buttonXs[dialogChoice] - 20, buttonY, 40, 13, 0);
        renderer.drawString(strings[3], 0, strings[3].length(), buttonXs[0], buttonY - 3 + 2, 1);
        renderer.drawString(strings[2], 0, strings[2].length(), buttonXs[1], buttonY - 3 + 2, 1);
      } else {
        renderer.setColor(savedY);
        int buttonX = screenWidth >> 1;
        int buttonY = dialogY + dialogTextHeight + 3;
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
}
