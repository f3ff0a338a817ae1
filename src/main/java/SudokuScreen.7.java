import javax.microedition.lcdui.Graphics;

/**
 * Static screen state. cellValues holds two 81-cell blocks, one per side at offset side * 81, with
 * the digit in each cell's low nibble. saveData[3] is the active side.
 */
public class SudokuScreen {

    private static final int UI_PANEL_FILL = 15592932;
    private static final int UI_BUTTON_ENABLED = 11579568;

    public static int width;
    public static int height;
    public static int originX;
    public static int originY;
    public static int swapPhase;
    public static int stateFlags;
    public static int pendingKey = 0;
    public static char[] digitBuffer;
    public static char[] labelChars;
    public static int inputDelay;
    public static int scrollOffset;
    public static int cursorY;
    public static int bottomMargin;
    public static Animation cursorSprite;
    public static short[] menuItems;
    public static char[] textBuffer;
    public static int[] altInfo;
    public static int menuCount;
    public static SpriteSheet[] spriteSheets;
    public static int boundsLeft;
    public static int flags;
    public static int pendingAction;
    public static int markCount;
    public static int blinkTimer;
    public static boolean autoNotes;
    public static int blinkCounter;
    public static int tickCount;
    public static int keyState2;
    public static int lastKeyState;
    public static int overlayTimer;
    public static Animation boardLayer;
    public static Animation bottomOverlay;
    public static int[] advanceTable;
    public static int[] cellRows;
    public static byte[] solution;
    public static byte[] cellValues;
    public static char[] charSlots;
    public static int[] digitOrder;
    public static int lastMove;
    public static int difficulty;
    public static SpriteSheet boardSprite;
    public static byte[] saveData;
    public static int depth;

    public static void drawBoard(Graphics g, int boardX, int boardY) {
        g.setColor(UI_PANEL_FILL);

        int gridX = boardX + originX;
        int gridY = boardY + originY;

        // The board is nine 13-pixel steps minus the final separator: 9 * 13 - 1 = 116.
        g.fillRect(gridX, gridY, 116, 116);

        int x = 0;
        int y = 0;
        g.setColor(UI_BUTTON_ENABLED);
        // Cells are 12 wide on a 13-pixel stride, so the wrap at 117 follows the ninth column and
        // the spare pixel holds the grid line.
        for (int i = 0; i < 81; i++) {
            // A non-zero byte in the second block shades the cell, whatever the first block holds.
            if (cellValues[81 + i] != 0) {
                g.fillRect(gridX + x, gridY + y, 12, 12);
            }
            x += 13;
            if (x >= 117) {
                x = 0;
                y += 13;
            }
        }

        g.setColor(12105912);
        for (int i = 13; i < 117; i += 13) {
            // Drawn at i - 1 so each line falls in the gap after a cell, e.g. at 12, 25 and 38.
            g.drawLine(gridX, gridY + i - 1, gridX + 116 - 1, gridY + i - 1);
            g.drawLine(gridX + i - 1, gridY, gridX + i - 1, gridY + 116 - 1);
        }
        g.setColor(0);
        // Every third line (39 = 3 * 13) is redrawn in black over the grey line to mark the 3x3
        // boxes.
        for (int i = 39; i < 117; i += 39) {
            g.drawLine(gridX, gridY + i - 1, gridX + 116 - 1, gridY + i - 1);
            g.drawLine(gridX + i - 1, gridY, gridX + i - 1, gridY + 116 - 1);
        }

        x = 0;
        y = 0;
        for (int i = 0; i < 81; i++) {
            int cell = cellValues[i];
            if ((cell & 0x0F) != 0) {
                int color = 3;
                // Bit 0x10 gives the cell a filled background and switches the digit color from 3
                // to 0. The fill color depends on the second block.
                if ((solution[i] & 0x10) != 0) {
                    g.setColor(cellValues[81 + i] == 0 ? 14474708 : 10526880);
                    g.fillRect(gridX + x, gridY + y, 12, 12);
                    color = 0;
                }
                drawSpriteInBox(g, boardSprite, cell & 0x0F, gridX + x, gridY + y, 13, 13, color);
            }
            x += 13;
            if (x >= 117) {
                x = 0;
                y += 13;
            }
        }

        // The top bar is drawn last so it covers the board.
        if ((flags & 0x4000) != 0) {
            drawTopBar(g);
        }
    }

    public static void updateCellOverlay(int boardX, int boardY) {
        // Side 0 is forced while boundsLeft is 18. advanceTable and cellRows hold the column and
        // row for each side.
        byte side = boundsLeft == 18 ? (byte) 0 : saveData[3];
        int x = boardX + advanceTable[side] * 13;
        int y = boardY + cellRows[side] * 13;
        int cellIndex = cellRows[side] * 9 + advanceTable[side];
        int value = cellValues[side * 81 + cellIndex] & 0xf;
        boolean canClear;
        boolean canEnter;
        // Flag 0x10000 overrides the mode rules, and then both actions follow flag 0x80000.
        if ((flags & 0x10000) != 0) {
            canEnter = canClear = (flags & 0x80000) != 0;
        } else {
            canEnter = value == 0 || (solution[cellIndex] & 0x10) != 0;
            // In mode 3 an occupied cell can still be entered.
            if (difficulty == 3 && value != 0) {
                canEnter = true;
            }
            canClear = difficulty == 4 || difficulty == 5 || difficulty == 1;
        }
        if (difficulty == 5 || difficulty == 1) {
            getCandidates(cellIndex, side);
        }
        if (canEnter || canClear) {
            // The overlay animation depends on which edge of the board the cell touches
            int animation = -1;
            if (canEnter) {
                // The bottom row (8) and left column (0) pick different ids, giving four variants
                // per action.
                if (cellRows[side] == 8) {
                    animation = advanceTable[side] == 0 ? 8 : 4;
                } else {
                    animation = advanceTable[side] == 0 ? 12 : 0;
                }
            } else if (canClear && (solution[cellIndex] & 0x10) == 0) {
                if (cellRows[side] == 8) {
                    animation = advanceTable[side] == 0 ? 24 : 20;
                } else {
                    animation = advanceTable[side] == 0 ? 28 : 16;
                }
            }
            // With no matching case -1 switches the overlay off. Starting one clears flag 0x10.
            if (animation != -1) {
                bottomOverlay.start(animation);
                flags &= ~0x10;
            } else {
                bottomOverlay.setAnimation(-1);
            }
        }
    }

    public static void drawCell(Graphics g, int boardX, int boardY) {
        int icon = -1;
        boolean skipBottomHint = false;
        boolean showGreyBox = false;
        boolean showYellowBox = false;
        final byte i = boundsLeft == 18 ? 0 : saveData[3];
        final int x = boardX + advanceTable[(int) i] * 13;
        final int y = boardY + cellRows[(int) i] * 13;
        final int cellIndex = cellRows[(int) i] * 9 + advanceTable[(int) i];
        final int value = cellValues[81 * i + cellIndex] & 0x0F;
        int noteCount = 0;

        if ((flags & 0x10000) != 0) {
            showGreyBox = showYellowBox = (flags & 0x80000) != 0;
            skipBottomHint = true;
        } else {
            switch (difficulty) {
                case 1:
                case 5:
                    showYellowBox = true;
                    showGreyBox = true;
                    skipBottomHint = true;
                    noteCount = getCandidates(cellIndex, i);
                    break;
                case 2:
                    showGreyBox = true;
                    skipBottomHint = (MainCanvas.flags & 0x1000) == 0;
                    break;
                case 3:
                    showGreyBox = true;
                    skipBottomHint = (MainCanvas.flags & 0x1000) == 0;
                    break;
                case 4:
                    showYellowBox = true;
                    showGreyBox = true;
                    skipBottomHint = true;
                    break;
                default:
                    break;
            }
        }

        // Flag 0x100 holds a pending clear. The cell is emptied only after boardLayer's current
        // animation has finished, and then animation 32 starts.
        if ((flags & 0x100) != 0) {
            if (Animation.isFinished(boardLayer)) {
                // 0x500 covers both 0x100 and 0x400, so the clear is applied once.
                flags &= ~0x500;
                cellValues[81 * i + cellIndex] = 0;

                // Mode 4 also wipes the solution byte, including its 0x10 bit.
                if (difficulty == 4) {
                    solution[cellIndex] = 0;
                }

                boardLayer.start(32);
                flags &= ~0x10;

                if (difficulty == 2) {
                    // Each side keeps its own timer at 11 + 4 * side, e.g. side 1 at 15.
                    final int offset = 11 + 4 * i;
                    int challengeTimer = readInt(offset);
                    // 420 ticks is 30 seconds at 14 ticks per second. A negative sum is reset to
                    // 0.
                    challengeTimer += 420;
                    if (challengeTimer < 0) {
                        challengeTimer = 0;
                    }
                    writeInt(offset, challengeTimer);
                    flags |= 0x200;
                } else if (difficulty == 3) {
                    int elapsed = readInt(11);
                    // 42 ticks is 3 seconds. Mode 3 always charges the timer at offset 11, floored
                    // at 0, whatever the side.
                    elapsed -= 42;
                    if (elapsed < 0) {
                        elapsed = 0;
                    }
                    writeInt(11, elapsed);
                    flags &= ~0x400;
                }
            }

            boardLayer.paint(g, x + 6, y + 6);
            if (bottomOverlay.getAnimation() != -1) {
                bottomOverlay.paint(g, x + 6, y + 6);
            }
        } else {
            boardLayer.paint(g, x + 6, y + 6);
            if (overlayTimer > 0 && bottomOverlay.getAnimation() != -1) {
                bottomOverlay.paint(g, x + 6, y + 6);
            }

            if (showGreyBox || showYellowBox) {
                // Read as: an empty cell with no notes or with autoNotes on, any empty cell
                // outside mode 4, or any filled cell in mode 2.
                if (value == 0 && (noteCount == 0 && !autoNotes || autoNotes) || (difficulty != 4 && value == 0)
                        || (difficulty == 2 && value != 0)) {
                    // Icons 3 and 4 are passed on only when skipBottomHint is set, and otherwise
                    // drawRangeMarkers gets -1.
                    if (skipBottomHint) {
                        icon = 3;
                    }
                } else if (showYellowBox && (solution[cellIndex] & 0x10) == 0 && skipBottomHint) {
                    icon = 4;
                }
            }
        }

        // Flag 0x20, which showMessage sets, and flag 0x10000 both hide the markers and timers.
        if ((flags & 0x20) == 0 && (flags & 0x10000) == 0) {
            int colorDepth = 2;
            boolean isPaused = false;

            drawRangeMarkers(g, icon, 2, isPaused);

            if (difficulty == 3) {
                int timerOffsetX, timerOffsetY;
                // MainCanvas flag 0x1000 moves the mode-3 timer from the top edge to the bottom
                // strip, 11 pixels above the screen bottom.
                if ((MainCanvas.flags & 0x1000) != 0) {
                    timerOffsetX = width - 32;
                    timerOffsetY = height - 12 + 1;
                } else {
                    timerOffsetX = width - 32;
                    timerOffsetY = 2;
                }
                drawTimeText(g, timerOffsetX, timerOffsetY, readInt(11 + 4 * i), colorDepth);
            } else if (difficulty == 2 && (flags & 0x4000) != 0) {
                drawTimeText(g, 2, 2, readInt(11), -1);
                drawTimeText(g, width - 30 - 2, 2, readInt(15), -2);
            }
        }
    }

    public static void drawActionMenu(Graphics g) {
        final int screenWidth = width;
        // The view gives up FADE_STEPS at the bottom, and 12 more for the top bar when flag 0x4000
        // is set, with the frame starting below that bar.
        final int viewHeight = height - MainCanvas.FADE_STEPS - ((flags & 0x4000) != 0 ? 12 : 0);
        final int lineHeight = getFontHeight(0);

        // A null Graphics only measures. The width of '0' reserves room for the timer.
        int charW = drawChar(null, '0', 0, 0, 4, -1);
        int modalWidth = screenWidth;
        int modalHeight = viewHeight;
        int modalX = width - modalWidth >> 1;
        int modalY = (flags & 0x4000) != 0 ? 12 : 0;

        drawFrame(g, modalX, modalY, modalWidth, modalHeight, UI_PANEL_FILL, true);
        modalY += 3;

        g.setColor(0);

        // Title and description
        final int cx = width >> 1;
        int textOffsetY = drawWrappedText(g, 2, cx, modalY, 65035, 0, 0, 4);
        textOffsetY = drawWrappedText(g, 8, cx, textOffsetY, 64779, 0x1020000 | modalWidth - 4, 0, 3);

        textOffsetY += 5;

        // The available entries depend on the game mode
        menuCount = 0;

        // At most five entries are added (mode 5: 18, 19, 21, 22, 23), so menuItems must hold at
        // least five.
        if (difficulty == 1 && saveData[2] < 3 || difficulty == 5) {
            menuItems[menuCount++] = 18;
        }

        if (difficulty == 4) {
            menuItems[menuCount++] = 20;
            menuItems[menuCount++] = 4;
        }

        if (difficulty == 1 || difficulty == 2 || difficulty == 5) {
            menuItems[menuCount++] = 19;
        }

        menuItems[menuCount++] = 21;
        menuItems[menuCount++] = 22;

        menuItems[menuCount++] = 23;

        // Center the entries in the space left below the description
        int itemY = textOffsetY
                + (modalHeight - getFontHeight(4) - textOffsetY - (lineHeight + 0) * menuCount >> 1);

        int alignLeft = modalX + 8;

        for (int i = 0; i < menuCount; i++) {
            drawNumber(g, i + 1, alignLeft, itemY, 0, false, -1, 3);

            int contentX = alignLeft + 8;
            g.setColor(0);
            int cur = contentX;

            g.drawLine(originX + cur, originY + itemY + (lineHeight >> 1),
                    originX + cur + 2, originY + itemY + (lineHeight >> 1));
            cur += 4;

            int menuLabel = menuItems[i];
            // Entry 21 also shows label 25 or 24, following BitStream.isOptionOn(), 16 pixels
            // right of its own text.
            if (menuLabel == 21) {
                int innerIcon = BitStream.isOptionOn() ? 25 : 24;
                drawWrappedText(g, innerIcon, cur + measureLine(0, menuItems[i]) + 16, itemY, 0, 0, 0, 3);
            }

            // The return value is the next entry's y.
            itemY = drawWrappedText(g, menuItems[i], cur, itemY, 65280, 0, 0, 0);
        }

        if (difficulty != 4) {
            int labelY = ((flags & 0x4000) != 0 ? 12 : 0) + modalHeight - getFontHeight(4) - 2 - 1;

            // Five '0' widths and an 8-pixel margin are kept free right of the label for the time.
            int startX = modalWidth - measureLine(0, 26) - charW * 5 - 8;

            int timerX = drawWrappedText(g, 26, startX, labelY, 65536, 0, 0, 0);
            int selectedDiff = readInt(11 + 4 * saveData[3]);
            drawTimeText(g, timerX, labelY, selectedDiff, 4);
        }

        if ((flags & 0x20) == 0) {
            drawRangeMarkers(g, -1, 5, false);
        }

        if ((flags & 0x4000) != 0) {
            drawTopBar(g);
        }
    }

    public static void drawChoicePanel(Graphics g) {

        /* The side that is not currently selected */
        final int hiddenSide = saveData[3] == 0 ? 1 : 0;
        final int panelWidth = 116;
        final int panelHeight = height - MainCanvas.FADE_STEPS;
        final int lineHeight = getFontHeight(4);

        /* Measure both time boxes (height << 16 | width) */
        int measureBox0 = drawPopupBox(null, 0, 0, readInt(11 + 4 * saveData[3]), 12 + saveData[3], 0);
        // Both boxes are measured first so the stack of two text lines, two 4-pixel gaps and both
        // boxes can be centered vertically.
        int measureBox1 = drawPopupBox(null, 0, 0, readInt(11 + 4 * hiddenSide), 12 + hiddenSide, 0);

        final int panelX = width - panelWidth >> 1;
        final int panelY = 0;

        drawFrame(g, panelX, panelY, panelWidth, panelHeight, UI_PANEL_FILL, true);

        int currentY = drawWrappedText(g, 14, width >> 1,
                panelY + (panelHeight - (2 * lineHeight + 4 + (measureBox0 >> 16) + 4 + (measureBox1 >> 16)) >> 1),
                11, 0, 0, 4);

        int titleWidth = measureLine(0, 15)
                + drawNumber(null, saveData[3] + 1, 0, 0, 0, false, -1, 4);
        int startX = panelX + (panelWidth - titleWidth >> 1);

        // The return value is the x just after the label, where the side number goes.
        int nextX = drawWrappedText(g, 15, startX, currentY, 65536, 0, 0, 4);
        drawNumber(g, saveData[3] + 1, nextX, currentY, 0, false, -1, 4);
        int boxY = currentY + (lineHeight + 4);

        /* Selected side first, the other side below it */
        drawPopupBox(g, width - (measureBox0 & 0xffff) >> 1, boxY,
                readInt(11 + 4 * saveData[3]), 12 + saveData[3],
                saveData[3] == 0 ? 7628735 : 13130092);
        // Colors follow the side rather than the position, so each side keeps its color when the
        // order flips.
        drawPopupBox(g, width - (measureBox1 & 0xffff) >> 1,
                boxY + ((measureBox0 >> 16) + 4),
                readInt(11 + 4 * hiddenSide), 12 + hiddenSide,
                hiddenSide == 0 ? 7628735 : 13130092);
    }

    public static void drawSettingsPanel(Graphics g) {
        final int boardHeight = height - MainCanvas.FADE_STEPS
                - ((flags & 0x4000) != 0 ? 12 : 0);
        final int lineHeight = getFontHeight(4);
        final int panelWidth = 116;
        final int panelHeight = boardHeight;
        final int panelX = width - panelWidth >> 1;
        // Centered above the fade strip. With the top bar the panel is 12 shorter, so it starts 6
        // pixels down.
        final int panelY = height - MainCanvas.FADE_STEPS - panelHeight >> 1;

        drawFrame(g, panelX, panelY, panelWidth, panelHeight, UI_PANEL_FILL, true);

        int startY = panelY + (boardHeight - (3 * lineHeight + 4) >> 1);

        int optLabel = 27;

        // The stored value counts from 0 and is shown counting from 1.
        int themeVal = saveData[22] + 1;
        int textW = measureLine(5, optLabel) + drawNumber(null, themeVal, 0, 0, 0, false, -1, 5);
        int currentX = panelX + (panelWidth - textW >> 1);

        currentX = drawWrappedText(g, optLabel, currentX, startY, 65536, 0, 0, 5);
        drawNumber(g, themeVal, currentX, startY, 0, false, -1, 5);

        int nextY = drawWrappedText(g, 28, width >> 1, startY + (lineHeight + 4), 11, 0, 0, 4);

        // Text ids from 29 upward are picked by saveData[2].
        int dayVal = saveData[2] + 29;
        drawWrappedText(g, dayVal, width >> 1, nextY, 11, 0, 0, 4);
    }

    public static void drawTitlePanel(Graphics g) {
        // Mode 2 labels its first box with id 12 and the others use 11. The second box always uses
        // 13 and the timer at offset 15.
        final int i = difficulty == 2 ? 12 : 11;

        // Sizes are packed as height << 16 | width
        int headerSize = drawHeaderPanel(null, 0, 0);
        int timeSize1 = drawPopupBox(null, 0, 0, readInt(11), i, 0);
        int timeSize2 = 0;
        int totalH = (headerSize >> 16) + 4 + (timeSize1 >> 16);

        if (difficulty == 2) {
            timeSize2 = drawPopupBox(null, 0, 0, readInt(15), i, 0);
            totalH += 4 + (timeSize2 >> 16);
        }

        int currentY = height - MainCanvas.FADE_STEPS - totalH >> 1;

        drawHeaderPanel(g, width - (headerSize & 0xffff) >> 1, currentY);

        int time1X = width - (timeSize1 & 0xffff) >> 1;
        int time1Y = currentY + (headerSize >> 16) + 4;
        drawPopupBox(g, time1X, time1Y, readInt(11), i, 7628735);

        if (difficulty == 2) {
            drawPopupBox(g, width - (timeSize2 & 0xffff) >> 1, time1Y + (4 + (timeSize1 >> 16)), readInt(15), 13,
                    13130092);
        }
    }

    public static int chooseSide() {
        final int side1Score = readInt(11);
        final int side2Score = readInt(12);

        boolean useCachedScore = (side1Score != side2Score);

        if (useCachedScore) {
            return (readInt(11) > readInt(11)) ? 0 : 1;
        } else {
            // When both reads agree, cells where getCandidates(cell, 1) returns 0 are counted
            // against the rest, and a tie gives side 1.
            int side0EntryCount = 0;
            int side1EntryCount = 0;

            for (int cell = 0; cell < 81; cell++) {
                int candidates = getCandidates(cell, 1);

                if (candidates == 0) {
                    side0EntryCount++;
                } else {
                    side1EntryCount++;
                }
            }

            return (side0EntryCount > side1EntryCount) ? 0 : 1;
        }
    }

    /* With a null Graphics only measures and returns height << 16 | width. */
    public static int drawHeaderPanel(Graphics g, int panelX, int startScreenY) {
        // Mode 4 shows no number, and mode 3 or boundsLeft 15 shows saveData[22] as stored.
        // Otherwise saveData[19] is shown counting from 1, and only a value above 0 is drawn.
        int separatorIndex;
        if (difficulty == 4) {
            separatorIndex = 0;
        } else if (difficulty != 3 && boundsLeft != 15) {
            separatorIndex = saveData[19] + 1;
        } else {
            separatorIndex = saveData[22];
        }
        final int fontHeight = getFontHeight(0);
        final int spaceWidth = drawChar(null, ' ', 0, 0, 0, -1);

        int contentW;
        if (difficulty == 2) {
            contentW = measureLine(0, 16) + drawNumber(null, saveData[3] + 1, 0, 0, 0, false, -1, 0);
        } else {
            int lineW = spaceWidth * 2 + measureLine(0, 9);
            if (separatorIndex > 0) {
                lineW += drawNumber(null, separatorIndex, 0, 0, 2, false, -1, 0);
            }
            contentW = lineW + measureLine(0, 10);
        }

        // The panel is always 116 wide and the content is centered in it.
        int panelWidth = 116;
        int panelHeight = getFontHeight(0) + fontHeight + 12;

        // Measuring returns the packed size, but drawing returns the y of the time label.
        if (g == null) {
            return panelHeight << 16 | panelWidth;
        }

        drawFrame(g, panelX, startScreenY, panelWidth, panelHeight, UI_PANEL_FILL, true);

        startScreenY += 4;

        int currentX = panelX + (panelWidth - contentW >> 1);

        if (difficulty == 2) {
            currentX = drawWrappedText(g, 16, currentX, startScreenY, 65536, 0, 0, 0);
            drawNumber(g, chooseSide() + 1, currentX, startScreenY, 0, false, -1, 0);
        } else {
            int nextX = drawWrappedText(g, 9, currentX, startScreenY, 65536, 0, 0, 3) + spaceWidth;
            if (separatorIndex > 0) {
                nextX = drawNumber(g, separatorIndex, nextX, startScreenY, 2, false, -1, 3) + spaceWidth;
            }
            drawWrappedText(g, 10, nextX, startScreenY, 65536, 0, 0, 3);
        }

        int timeLabelY = startScreenY + (fontHeight - 2 + 4);
        drawWrappedText(g, 17, width >> 1, timeLabelY, 11, 0, 0, 4);

        return timeLabelY;
    }

    /* With a null Graphics only measures and returns height << 16 | width. */
    public static int drawPopupBox(Graphics g, int x, int y, int ticks, int actionId, int color) {
        // The height is 4 pixels of padding above and below, plus the header line and a font-4
        // time line.
        final int headerH = getFontHeight(2) + 0;
        final int boxH = 8 + headerH + (getFontHeight(4) + 0);
        final int labelW = measureLine(0, actionId);
        final int timeW = drawTimeText(null, 0, 0, ticks, 4);
        final int boxW = 8 + Math.max(labelW, timeW);

        if (g == null)
            return boxH << 16 | boxW;

        // Graphics calls take origin-shifted coordinates, while the text helpers below get x and y
        // unshifted.
        final int absX = originX + x;
        final int absY = originY + y;

        g.setColor(0xffffff);
        g.fillRect(absX, absY, boxW, boxH);
        g.setColor(color);
        // The colored band covers the header line plus 4 pixels.
        g.fillRect(absX, absY, boxW, headerH + 4);
        g.setColor(0);
        // drawRect covers one pixel more than its width and height, so the outline reaches one
        // past the fill on the right and bottom.
        g.drawRect(absX, absY, boxW, boxH);

        int headerY = y + 2;
        int centerX = x + (boxW - labelW >> 1);
        drawWrappedText(g, actionId, centerX, headerY, 0, 0, 0, 2);

        int timeY = headerY + (headerH + 2 + 2);
        drawTimeText(g, x + (boxW - timeW >> 1), timeY, ticks, 4);

        // Drawing returns the y of the time line, not a size.
        return timeY;
    }

    public static int drawTimeText(Graphics g, int x, int y, int ticks, int colorIndex) {

        /* 14 ticks per second, 840 per minute */
        final int minutes = ticks / 840;
        // Example: 1000 ticks is 1 minute and (1000 - 840) / 14 = 11 seconds, shown as 1'11". Any
        // remainder under a second is dropped.
        final int remainingSeconds = (ticks - minutes * 60 * 14) / 14;

        // A negative colorIndex draws 4x5 glyphs from an atlas, while a non-negative one goes
        // through the regular number and char drawing.
        if (colorIndex < 0) {

            /* Small digit atlas: -1 uses sheet 19, any other negative value sheet 20 */
            SpriteSheet digitAtlas = colorIndex == -1 ? spriteSheets[19] : spriteSheets[20];
            int currentX = originX + x;
            int boxTop = y + originY;

            // Measuring with -2 leaves the digits in digitBuffer
            int minuteLen = drawNumber(null, minutes, 0, 0, 2, false, -2, 0);
            // digitBuffer is read from its last filled index down to 0. Each glyph is 4 pixels
            // wide, followed by a 1-pixel gap.
            while (--minuteLen >= 0) {
                // Digit d sits at x = d * 4 in the atlas, and the two time marks follow the ten
                // digits at 40 and 44. Anchor 20 is TOP | LEFT.
                g.drawRegion(digitAtlas.frames[0], (digitBuffer[minuteLen] - 48) * 4, 0, 4, 5,
                        0, currentX, boxTop, 20);
                currentX += 5;
            }

            g.drawRegion(digitAtlas.frames[0], 40, 0, 4, 5, 0,
                    currentX, boxTop, 20);
            currentX += 5;

            int secondLen = drawNumber(null, remainingSeconds, 0, 0, 2,
                    false, -2, 0);
            while (--secondLen >= 0) {
                g.drawRegion(digitAtlas.frames[0], (digitBuffer[secondLen] - 48) * 4, 0, 4, 5,
                        0, currentX, boxTop, 20);
                currentX += 5;
            }

            g.drawRegion(digitAtlas.frames[0], 44, 0, 4, 5, 0, currentX,
                    boxTop, 20);
            currentX += 5;

            // Returns the x after the last glyph relative to the origin, as the other branch does.
            return currentX - originX;
        } else {
            int result = x;
            result = drawNumber(g, minutes, result, y, 2, false, -1, colorIndex);
            result = drawChar(g, '\'', result, y, colorIndex, -1);
            result = drawNumber(g, remainingSeconds, result, y, 2, false, -1, colorIndex);
            result = drawChar(g, '\"', result, y, colorIndex, -1);
            return result;
        }
    }

    public static void showMessage(int id) {
        if ((flags & 0x20) != 0) {
        }

        // While flag 0x20 is set, drawCell and drawActionMenu skip markers and timers.
        flags |= 0x20;
        setupLayout(id, -1, width, 0, 3, 32);
    }

    public static void saveGame() {
        resetIndices();
        setText(charSlots, digitOrder);
        flags |= 0x4;
        // 0x30 clears both 0x10 and 0x20, which also ends any message.
        flags &= ~0x30;
        MainCanvas.frameCounter = 0;
        System.gc();
    }

    public static void drawCursorIcon(Graphics g) {
        // Only offsets 0 and 1 have sheets, 8 and 9.
        if (scrollOffset < 0 || scrollOffset >= 2) {
            return;
        }
        final int y = height - bottomMargin - MainCanvas.FADE_STEPS;

        // With a top-left anchor the frame size is subtracted to pin it to the right edge above
        // bottomMargin and the fade strip.
        g.drawImage(spriteSheets[8 + scrollOffset].frames[0],
                originX + width - BitStream.frameWidth(spriteSheets[8 + scrollOffset]),
                originY + y - BitStream.frameHeight(spriteSheets[8 + scrollOffset]), 20);
    }

    public static void showStatusMessage() {
        showMessage(54 + saveData[6]);
    }

    public static void handleCommand(int action, int sourceId, int row, boolean isSequence) {
        // With isSequence the handled actions return early with cursorY 3. The others fall through
        // to cursorY 4 and showStatus(0).
        switch (action) {
            case 34:
                if (isSequence) {
                    exportSolution(solution, 0);
                    releaseSolver();
                    unloadSlot(1);
                    loadSlot(1, -1);
                    flags &= ~0x400;
                    saveData[1] = 5;
                    difficulty = 5;
                    resetRound();
                    cursorY = 3;
                    return;
                }
                // Without a sequence the solver is still released before the common ending.
                releaseSolver();
                break;
            case 35:
                if (isSequence) {
                    resetBoard();
                    flags |= 4;
                    boundsLeft = 3;
                    cursorY = 3;
                    showStatus(0);
                    return;
                }
                break;
            case 53:
                // Flag 0x400 is cleared whether or not isSequence is set.
                flags &= ~0x400;
                if (isSequence) {
                    removeWrongEntries();
                    cursorY = 3;
                    return;
                }
                break;
            case 54:
            case 55:
            case 56:
                if (isSequence) {
                    lastKeyState = 0;
                    keyState2 = 14;
                    boundsLeft = 11;
                    cursorY = 3;
                    return;
                }
                break;
            case 59:
                if (isSequence) {
                    boundsLeft = 6;
                    cursorY = 3;
                    return;
                }
                break;
            case 62:
                if (isSequence) {
                    // In mode 1 both bits are set together, only while bit 0 is unset.
                    if (difficulty == 1 && !isBitSet(slotIndex(saveData[2], saveData[19]), 0, 2, 23)) {
                        setBit(slotIndex(saveData[2], saveData[19]), 0, 2, 23);
                        setBit(slotIndex(saveData[2], saveData[19]), 1, 2, 23);
                    }
                    lastMove = getDelay(9);
                    saveData[1] = 0;
                    resetProgress();
                    lastKeyState = 0;
                    keyState2 = 14;
                    boundsLeft = 9;
                    cursorY = 3;
                    selectItem(7, 0);
                    return;
                }
                break;
            case 64:
                // boundsLeft becomes 1 even when the action does not return early.
                boundsLeft = 1;
                if (isSequence) {
                    // 0x410000 is 0x400000 | 0x10000. The latter is the override read by drawCell
                    // and updateCellOverlay.
                    flags |= 0x410000;
                    cursorY = 3;
                    return;
                }
                break;
            case 79:
                if (isSequence) {
                    boundsLeft = 5;
                    cursorY = 3;
                    return;
                }
                break;
            default:
                break;
        }
        cursorY = 4;
        showStatus(0);
    }

    public static void nextSetting() {

        /* Toggles the active side between 0 and 1 */
        final int physicalIdx1;
        physicalIdx1 = saveData[3] + 1;
        saveData[3] = (byte) physicalIdx1;
        // Values 0 and 1 alternate, and anything at 2 or above wraps to 0.
        if (saveData[3] >= 2) {
            saveData[3] = 0;
        }
        // Clearing 0x500 drops any pending cell clear.
        flags &= ~0x500;
        blinkCounter = 0;
        boundsLeft = 12;
    }

}
