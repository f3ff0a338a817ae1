import javax.microedition.lcdui.Graphics;

public class SudokuScreen {
    static final int NUM_LABELS = 21;

    public static int screenWidth;
    public static int screenHeight;
    public static int offsetX;
    public static int offsetY;
    public static int auxValue;
    public static int auxState;
    public static char[] textBuffer;
    public static SpriteSet[] sprites;
    public static int pendingFlags;
    public static int auxIndex;
    public static int auxCount;
    public static int dialogResult;
    public static Animation titleAnimation;
    public static int[] vars;
    public static short[] menuItems;
    public static char[] textChars;
    public static int[] textOffsets;
    public static short[] commands;
    public static SpriteSet[] menuSprites;
    public static Object[] images;
    public static Object[] back;
    public static int pendingCount;
    public static boolean open;
    public static int optionIndex;
    public static int progressValue;
    public static byte[] gameData;
    public static int resultValue;
    public static long searchSeed;
    public static int[] extraTable;

    public static boolean paintMenuState(Graphics graphics) {
        switch (GameCanvas.mode) {
            case 1:
                {
                    drawString(graphics, vars[12], screenWidth >> 1, screenHeight >> 1, 15, screenWidth, 0, vars[33]);
                    break;
                }
            case 3:
                graphics.drawImage(menuSprites[2].frames[0],
                        offsetX + (screenWidth - Engine.spriteWidth(menuSprites[2]) >> 1), offsetY + (vars[9] >> 8), 20);
                // vars[9] is a position with 8 fractional bits (>>8 gives pixels). vars[10] is the
                // speed per frame, so 1024 moves 4 px. It is clamped at the target vars[19] before
                // the equality test below, so the test is reliably reached.
                vars[9] -= vars[10];
                if (vars[9] < vars[19]) {
                    vars[9] = vars[19];
                }
                // The speed drops by half a pixel each frame but never below 128. Keeping that
                // floor means the image keeps moving and always reaches vars[19].
                vars[10] -= 128;
                if (vars[10] < 128) {
                    vars[10] = 128;
                }
                // The header image and the animation appear only after the slide has ended.
                if (vars[9] == vars[19]) {
                    graphics.drawImage(menuSprites[16].frames[0],
                            offsetX + (screenWidth - Engine.spriteWidth(menuSprites[16]) >> 1), offsetY + 4, 20);
                    titleAnimation.draw(graphics, screenWidth >> 1, screenHeight - 31);
                    titleAnimation.update();
                }
                break;
            case 4:
                if ((GameCanvas.flags & 0x800) != 0) {
                    GameCanvas.flags &= ~0x800;
                    if (shouldPrompt()) {
                        setMode(51, true);
                        setSoftKeys(6, 0);
                    }
                }
                break;
            case 5:
                {
                    // vars entries are reused per mode: here vars[10]/vars[11] are the selected
                    // column/row, while in mode 3 vars[10] is a speed.
                    vars[32] = vars[12];
                    vars[20] = 4;
                    int headerHeight = 24;
                    int gridWidth = 106;
                    int cellHeight = 13;
                    drawHeader(graphics, screenWidth, screenHeight, 17);
                    drawString(graphics, 4 + vars[12], screenWidth >> 1, headerHeight - fontHeight(4) >> 1, 11, 0, 0, 4);
                    // Shifts bind looser than + and -, so this halves the whole remainder. It
                    // centres 5 rows of cellHeight (4 grid rows plus the button) and 4 gaps of
                    // vars[20]. For example, screenHeight 208 and softKeyHeight 12 give
                    // (208-24-12-65-16)>>1 = 45, so gridTop is 69.
                    int gridTop = headerHeight
                            + (screenHeight - headerHeight - GameCanvas.softKeyHeight - cellHeight * 5 - vars[20] * 4 >> 1);
                    int gridLeft = screenWidth - gridWidth >> 1;
                    // The cursor defaults to the button below the grid (row 4). It is moved onto a
                    // cell only while vars[18] is 0, meaning the grid has focus rather than the
                    // button.
                    int cursorX = screenWidth - 104 >> 1;
                    int cursorY = gridTop + (cellHeight + vars[20]) * 4;
                    drawButton(graphics, 3, cursorX, cursorY, 104, cellHeight, vars[18] == 1 ? 0 : 1,
                            vars[18] == 1 ? 16777215 : 15592932, vars[18] == 1 ? 16729685 : 7274588, 0, 1);
                    int rowStart = gridTop;
                    // first pass draws the cell boxes, second pass their numbers and markers
                    for (int pass = 0; pass < 2; pass++) {
                        // Both passes walk the same 20 cells, so the level index restarts at 0. It
                        // becomes row*5+col, matching the index passed to startLevel.
                        int level = 0;
                        int rowY = rowStart;
                        int row = 0;
                        while (row < 4) {
                            for (int col = 0; col < 5; col++) {
                                int cellX = offsetX + gridLeft + col * 22;
                                if (pass == 0) {
                                    int fillColor;
                                    int borderColor;
                                    if (vars[18] == 0 && vars[10] == col && vars[11] == row) {
                                        fillColor = 16777215;
                                        borderColor = 16729685;
                                        if (vars[18] == 0) {
                                            cursorX = gridLeft + col * 22;
                                            cursorY = rowY;
                                        }
                                    } else {
                                        fillColor = 15592932;
                                        borderColor = 7274588;
                                    }
                                    graphics.setColor(fillColor);
                                    // Cells are 18 px wide on a 22 px pitch. The border is 17
                                    // wide, and the extra lines at +18 and +cellHeight form a
                                    // one-pixel shadow on the right and bottom.
                                    graphics.fillRect(cellX, offsetY + rowY, 18, cellHeight);
                                    graphics.setColor(borderColor);
                                    graphics.drawRect(cellX, offsetY + rowY, 17, cellHeight - 1);
                                    graphics.drawLine(cellX + 18, offsetY + rowY + 1, cellX + 18, offsetY + rowY + cellHeight);
                                    graphics.drawLine(cellX + 1, offsetY + rowY + cellHeight, cellX + 18 - 1,
                                            offsetY + rowY + cellHeight);
                                } else {
                                    int font;
                                    if (vars[18] == 0 && vars[10] == col && vars[11] == row) {
                                        font = 0;
                                    } else {
                                        font = 1;
                                    }
                                    drawNumber(graphics, level + 1, cellX - offsetX + 1, rowY - 2 + 3, 0, false, 18, font);
                                    int marker = -1;
                                    int state = levelState(vars[12], level);
                                    // The level in progress (mode 1 with matching page and level)
                                    // takes precedence over both state marks. It blinks by hiding
                                    // on one frame in 20.
                                    if (gameData[1] == 1 && gameData[19] == level && vars[12] == gameData[2]) {
                                        marker = GameCanvas.frameCounter % 20 != 0 ? 62 : -1;
                                    } else if (testBits(state, 1, 2, 23)) {
                                        marker = 60;
                                    } else if (testBits(state, 0, 2, 23)) {
                                        marker = 58;
                                    }
                                    if (marker != -1) {
                                        drawIcon(graphics, gridLeft + col * 22 + 9, rowY + (cellHeight >> 1), marker, 0, true, 0,
                                                (byte[]) back[0], (byte[]) images[0], menuSprites[0]);
                                    }
                                }
                                level++;
                            }
                            row++;
                            rowY += cellHeight + vars[20];
                        }
                    }
                    // Each of these branches opens at most one message per frame. The break also
                    // skips the cursor. The flag is set and saved before the message opens, so it
                    // is shown only once.
                    if ((gameData[0] & 0x10) == 0) {
                        gameData[0] |= 0x10;
                        saveState();
                        setMode(36, false);
                        break;
                    }
                    if ((GameCanvas.flags & 0x400) != 0) {
                        GameCanvas.flags &= ~0x400;
                        setMode(73, false);
                        break;
                    }
                    if ((gameData[0] & 2) == 0 && canShowHint()) {
                        gameData[0] |= 2;
                        setSoftKeys(2, 2);
                        setMode(43, false);
                        break;
                    }
                    // Bit 0x4000000 is set by setMode while a message is up and cleared in
                    // cellToCellOffset. The cursor is hidden during that time.
                    if ((vars[2] & 0x4000000) == 0) {
                        drawIcon(graphics, cursorX + 8, cursorY + 0, 0, 0, true, 0, (byte[]) back[0], (byte[]) images[0],
                                menuSprites[0]);
                    }
                    break;
                }
            case 9:
                {
                    int left = screenWidth - vars[17] >> 1;
                    int y = vars[16];
                    int rowHeight = 0 + fontHeight(vars[33]) + 0;
                    int index = 0;
                    while (index < menuItems.length) {
                        int srcX;
                        // The low byte of the item picks a 16 px icon column: 3, 4 and 5 map to 0,
                        // 16 and 32, and anything else maps to 48. The selected row uses the lower
                        // half of the sprite (y 16).
                        if ((menuItems[index] & 0xff) == 3) {
                            srcX = 0;
                        } else if ((menuItems[index] & 0xff) == 4) {
                            srcX = 16;
                        } else if ((menuItems[index] & 0xff) == 5) {
                            srcX = 32;
                        } else {
                            srcX = 48;
                        }
                        graphics.drawRegion(menuSprites[17].frames[0], srcX, vars[18] != index ? 0 : 16, 16, 16, 0,
                                offsetX + left + 2, offsetY + y - 1, 20);
                        index++;
                        y += rowHeight + vars[20];
                    }
                    if ((vars[2] & 0x4000000) == 0) {
                        drawIcon(graphics, left + 8, vars[16] + vars[18] * (rowHeight + vars[20]) + 0, 0, 0, true, 0,
                                (byte[]) back[0], (byte[]) images[0], menuSprites[0]);
                    }
                    break;
                }
            case 12:
                {
                    int onWidth = textWidth(vars[33], 7);
                    int offWidth = textWidth(vars[33], 8);
                    // Rows are at least 10 px tall, even with a smaller font.
                    int rowHeight = Math.max(10, fontHeight(vars[33]));
                    int y = 24 + (screenHeight - GameCanvas.softKeyHeight - 24 - menuItems.length * rowHeight >> 1);
                    int maxLabelWidth = 0;
                    for (int labelIndex = 0; labelIndex < menuItems.length; labelIndex++) {
                        int labelWidth = textWidth(vars[33], menuItems[labelIndex]);
                        if (labelWidth > maxLabelWidth) {
                            maxLabelWidth = labelWidth;
                        }
                    }
                    // drawChar with a null Graphics only measures. Here it gives the width of the
                    // arrow character, which is counted twice for the arrows on both sides of the
                    // value.
                    int totalWidth = maxLabelWidth + Math.max(onWidth, offWidth) + drawChar(null, '\u00b3', 0, 0, 3, -1) * 2 + 24;
                    int left = screenWidth - totalWidth >> 1;
                    int textOffset = rowHeight - (0 + fontHeight(vars[33])) >> 1;
                    int index = 0;
                    int valueId = 0;
                    while (index < menuItems.length) {
                        textWidth(vars[33], menuItems[index]);
                        int x = left;
                        drawString(graphics, menuItems[index], x, y + textOffset, 0, 0, 0, vars[33]);
                        // The arrow is drawn only on the selected row, but the returned x still
                        // advances on every row, so the values stay aligned.
                        int valueX = drawChar(vars[18] == index ? graphics : null, '\u00b3', x + (maxLabelWidth + 8),
                                y + textOffset, 3, -1);
                        valueX += 8;
                        switch (menuItems[index]) {
                            case 3:
                                // The sound test is inverted relative to the two flag bits: 7
                                // means sound off here, while 7 means the bit is set below.
                                valueId = !Engine.isSoundEnabled() ? 7 : 8;
                                break;
                            case 4:
                                valueId = (gameData[0] & 0x20) != 0 ? 7 : 8;
                                break;
                            case 5:
                                valueId = (gameData[0] & 0x40) != 0 ? 7 : 8;
                                break;
                            case 6:
                                // The clamp to 0..3 keeps menuSprites[10 + valueId] within slots
                                // 10..13.
                                valueId = clamp(gameData[10], 0, 3);
                                break;
                            default:
                                break;
                        }
                        if (menuItems[index] == 6) {
                            drawSpriteFrame(graphics, menuSprites[10 + valueId], 5, offsetX + valueX + 0, offsetY + y, 13, 13, 0);
                            valueX += 13;
                        } else {
                            valueX = drawString(graphics, valueId, valueX, y + textOffset, 65536, 0, 0, vars[33]);
                        }
                        valueX += 8;
                        drawChar(vars[18] == index ? graphics : null, '\u00b1', valueX, y + textOffset, 3, -1);
                        index++;
                        y += rowHeight;
                    }
                    break;
                }
            default:
                break;
        }
        return true;
    }

    /**
     * This uses the same two bit tests as markers 60 and 58 in the level grid.
     */
    public static boolean hasLevelMark(int level, int page) {
        int state = levelState(page, level);
        if (!testBits(state, 1, 2, 23) && !testBits(state, 0, 2, 23)) {
            return false;
        }
        return true;
    }

    public static void drawButton(Graphics graphics, int textId, int x, int y, int width, int height, int font,
            int fillColor, int borderColor, int style, int textOffsetY) {
        graphics.setColor(fillColor);
        graphics.fillRect(offsetX + x, offsetY + y, width, height);
        graphics.setColor(borderColor);
        graphics.drawRect(offsetX + x, offsetY + y, width - 1, height - 1);
        graphics.drawLine(offsetX + x + width, offsetY + y + 1, offsetX + x + width, offsetY + y + height);
        graphics.drawLine(offsetX + x + 1, offsetY + y + height, offsetX + x + width - 1, offsetY + y + height);
        // style bit 2: left-aligned text, otherwise centred
        if ((style & 2) == 0) {
            // This halves the whole remaining width, because the shift binds looser than the
            // minus.
            x += width - textWidth(font, textId) >> 1;
        } else {
            x += 20;
        }
        drawString(graphics, textId, x, y + textOffsetY, 0, 0, 0, font);
        // style bit 1: draw arrow characters on both sides
        if ((style & 1) != 0) {
            drawChar(graphics, '\u00b3', x + 1 + 6, y, font, -1);
            // The right arrow is measured first so that it ends 6 px inside the right edge.
            drawChar(graphics, '\u00b1', x + width - 6 - drawChar(null, '\u00b1', 0, 0, font, -1), y, font, -1);
        }
    }

    public static void drawPanel(Graphics graphics, int x, int y, int width, int height, int color, boolean highlighted) {
        int left = x + offsetX;
        int top = y + offsetY;
        graphics.setColor(color);
        graphics.fillRect(left, top, width, height);
        graphics.setColor(0);
        graphics.drawRect(left, top, width - 1, height - 1);
        // The four 2x2 corners come from x 192 of sprite 1, stacked at y 0, 2, 4, 6 and drawn
        // clockwise from the top left.
        graphics.drawRegion(menuSprites[1].frames[0], 192, 0, 2, 2, 0, left + 1, top + 1, 20);
        graphics.drawRegion(menuSprites[1].frames[0], 192, 2, 2, 2, 0, left + width - 2 - 1, top + 1, 20);
        graphics.drawRegion(menuSprites[1].frames[0], 192, 4, 2, 2, 0, left + width - 2 - 1, top + height - 2 - 1, 20);
        graphics.drawRegion(menuSprites[1].frames[0], 192, 6, 2, 2, 0, left + 1, top + height - 2 - 1, 20);
        if (highlighted) {
            graphics.setColor(16541188);
            // The highlight lines stop 5 px short of each corner, where the 5x5 corner pieces from
            // sprite 18 are drawn.
            graphics.drawLine(left + 2, top + 2 + 5, left + 2, top + height - 2 - 5);
            graphics.drawLine(left + width - 2 - 1, top + 2 + 5, left + width - 2 - 1, top + height - 2 - 5);
            graphics.drawLine(left + 2 + 5, top + 2, left + width - 2 - 5, top + 2);
            graphics.drawLine(left + 2 + 5, top + height - 2 - 1, left + width - 2 - 5, top + height - 2 - 1);
            graphics.drawRegion(menuSprites[18].frames[0], 0, 0, 5, 5, 0, left + 2, top + 2, 20);
            graphics.drawRegion(menuSprites[18].frames[0], 6, 0, 5, 5, 0, left + width - 5 - 2, top + 2, 20);
            graphics.drawRegion(menuSprites[18].frames[0], 12, 0, 5, 5, 0, left + width - 5 - 2, top + height - 5 - 2, 20);
            graphics.drawRegion(menuSprites[18].frames[0], 18, 0, 5, 5, 0, left + 2, top + height - 5 - 2, 20);
        }
    }

    /**
     * The header is 11 strips of 2 px (22 px). vars[32]<<1 picks which 2 px row of the strip
     * sprite is repeated, so in mode 5 the page chooses the header row.
     */
    public static void drawHeader(Graphics graphics, int width, int height, int arrows) {
        int stripWidth = Engine.spriteWidth(menuSprites[4]);
        int y;
        for (y = 0; y < 22; y += 2) {
            graphics.drawRegion(menuSprites[4].frames[0], 0, vars[32] << 1, stripWidth, 2, 0, offsetX, offsetY + y, 20);
        }
        graphics.setColor(0);
        graphics.drawLine(offsetX, offsetY + 0, offsetX + screenWidth, offsetY + 0);
        // After the loop y is 22, so this 2 px frame sits just below the strips.
        graphics.drawRect(offsetX, offsetY + y, screenWidth - 1, 1);
        if (arrows != 0) {
            // each set bit draws one blinking arrow; bits 0-1 on the left, the rest on the right
            for (int bit = 0; bit < 5; bit++) {
                if ((arrows & 1 << bit) != 0) {
                    // The arrows jump 2 px outward for 20 of every 40 frames.
                    int shift = GameCanvas.frameCounter % 40 > 20 ? 0 : 2;
                    graphics.drawRegion(menuSprites[5].frames[0], 14 * bit, 0, 14, 22, 0,
                            bit < 2 ? offsetX - shift : offsetX + screenWidth - 14 + shift, offsetY, 20);
                }
            }
        }
    }

    /**
     * Note the parameter order: the right label comes first. Nothing is drawn unless flag 0x1000
     * is set.
     */
    public static void drawSoftKeys(Graphics graphics, int rightLabel, int leftLabel, boolean iconsOnly) {
        int unused = 0;
        if ((GameCanvas.flags & 0x1000) != 0) {
            int barY = offsetY + screenHeight - 12;
            // Each half is tiled from its outer edge inward, and the centre piece covers the
            // meeting point.
            int tiles = (screenWidth >> 1) / 12;
            if (!iconsOnly) {
                for (int tile = 0; tile < tiles; tile++) {
                    graphics.drawRegion(menuSprites[1].frames[0], 48, 0, 12, 12, 0, offsetX + tile * 12, barY, 20);
                    graphics.drawRegion(menuSprites[1].frames[0], 72, 0, 12, 12, 0, offsetX + screenWidth - 12 - tile * 12,
                            barY, 20);
                }
                graphics.drawRegion(menuSprites[1].frames[0], 60, 0, 12, 12, 0, offsetX + (screenWidth - 12 >> 1), barY, 20);
            }
            int left = leftLabel;
            int right = rightLabel;
            int leftText = left;
            // A label counts only if it is non-negative and longer than one character. Flags
            // 0x10000 (left) and 0x8000 (right) record whether it was shown.
            if (leftText >= 0 && textLength(leftText) > 1) {
                graphics.drawRegion(menuSprites[1].frames[0], 84, 0, 12, 12, 0, offsetX, barY, 20);
                if (!iconsOnly) {
                    drawString(graphics, leftText, 14, barY - offsetY + 1, 0, 0, 0, 2);
                }
                GameCanvas.flags |= 0x10000;
            } else {
                GameCanvas.flags &= ~0x10000;
            }
            if (right >= 0 && textLength(right) > 1) {
                graphics.drawRegion(menuSprites[1].frames[0], 96, 0, 12, 12, 0, offsetX + screenWidth - 12, barY, 20);
                if (!iconsOnly) {
                    drawString(graphics, right, screenWidth - textWidth(0, right) - 14, barY - offsetY + 1, 0, 0, 0, 2);
                }
                GameCanvas.flags |= 0x8000;
            } else {
                GameCanvas.flags &= ~0x8000;
            }
        }
    }

    public static void drawTitleBar(Graphics graphics) {
        // The bar width is rounded down to a multiple of 12, so 176 becomes 168. The right cap at
        // width-12 covers the remaining pixels.
        int barWidth = screenWidth / 12 * 12;
        for (int x = 0; x < barWidth; x += 12) {
            graphics.drawRegion(menuSprites[1].frames[0], 12, 0, 12, 12, 0, offsetX + x, offsetY, 20);
        }
        // The caps and the 60 px centre piece are drawn after the tiles so they overwrite them.
        graphics.drawRegion(menuSprites[1].frames[0], 0, 0, 12, 12, 0, offsetX, offsetY, 20);
        graphics.drawRegion(menuSprites[1].frames[0], 24, 0, 12, 12, 0, offsetX + screenWidth - 12, offsetY, 20);
        graphics.drawRegion(menuSprites[1].frames[0], 132, 0, 60, 12, 0, offsetX + (screenWidth - 60 >> 1), offsetY, 20);
    }

    /**
     * Marks a message as open (bit 0x4000000) until cellToCellOffset clears it. Flag 16 lets the
     * message be dismissed.
     */
    public static void setMode(int mode, boolean dismissable) {
        setAnimation(8, -1);
        setAnimation(9, -1);
        vars[2] |= 0x4000000;
        openMessage(mode, -1, screenWidth, 0, 3, 0x20 | (dismissable ? 16 : 0));
        if (mode == 63) {
            setSoftKeys(6, 0);
        }
    }

    /**
     * Tears down the open message and releases its text before collecting garbage. Pending bit 4
     * takes precedence over bit 8, and with neither set the state changes to 0.
     */
    public static void cellToCellOffset() {
        stopAnimation(8);
        stopAnimation(9);
        clearMessage();
        resetText(textChars, textOffsets);
        vars[2] &= 0xfbffffff;
        System.gc();
        vars[2] |= 0x60;
        if ((pendingFlags & 4) != 0) {
            vars[2] |= 2;
        } else if ((pendingFlags & 8) != 0) {
            vars[2] |= 4;
        } else {
            changeState(0);
        }
    }

    public static void onDialogResult(int messageId, int arg1, int arg2, boolean accepted) {
        switch (messageId) {
            case 29:
                if (accepted) {
                    // This clears 162 bytes from offset 43 (43..204). Case 32 clears only the
                    // first 81 of them.
                    for (int i = 0; i < 162; i++) {
                        gameData[43 + i] = 0;
                    }
                    gameData[0] &= ~4;
                    gameData[19] = -1;
                    dialogResult = 3;
                    return;
                }
                break;
            case 32:
                if (accepted) {
                    for (int i = 0; i < 81; i++) {
                        gameData[43 + i] = 0;
                    }
                    gameData[1] = 4;
                    gameData[6] = 0;
                    GameCanvas.flags |= 0x200;
                    vars[0] = 0;
                    pendingFlags |= 4;
                    dialogResult = 3;
                    return;
                }
                break;
            case 51:
                if (accepted) {
                    GameCanvas.flags |= 0x200;
                    vars[0] = 0;
                    pendingFlags |= 4;
                    dialogResult = 3;
                    return;
                }
                // Declining message 51 also changes state before the result of 4 is set.
                changeState(0);
                break;
            case 58:
                if (accepted) {
                    pendingFlags |= 4;
                    dialogResult = 3;
                    return;
                }
                break;
            case 60:
                if (accepted) {
                    restoreDefaults();
                    saveState();
                    dialogResult = 3;
                    return;
                }
                break;
            case 63:
                if (accepted) {
                    if (GameCanvas.mode == 14) {
                        gameData[1] = 0;
                        startRandom(0 + vars[18]);
                        pendingFlags |= 4;
                        dialogResult = 3;
                    } else if (GameCanvas.mode == 9) {
                        if ((menuItems[vars[18]] & 0xff) == 6) {
                            // If an editor board exists (kind 4 or 5), vars[0] = 11 leaves it
                            // intact instead of starting a new one.
                            if (gameData[1] != 4 && gameData[1] != 5) {
                                startEditor(false);
                                vars[0] = 0;
                            } else {
                                vars[0] = 11;
                            }
                        } else if ((menuItems[vars[18]] & 0xff) == 5) {
                            gameData[1] = 0;
                            startFreePlay();
                        }
                        pendingFlags |= 4;
                        dialogResult = 3;
                    } else if (GameCanvas.mode == 5) {
                        // The level index uses the same row*5+col layout as the grid in mode 5.
                        startLevel(vars[12], vars[11] * 5 + vars[10]);
                        pendingFlags |= 4;
                        dialogResult = 3;
                    }
                    return;
                }
                break;
            case 81:
                if (accepted) {
                    applyReset();
                    GameCanvas.flags |= 0x400;
                    dialogResult = 3;
                    return;
                }
                break;
            default:
                break;
        }
        // Reached for every declined or unhandled message. Accepted ones set 3 and return.
        dialogResult = 4;
    }

    public static void startLevel(int page, int level) {
        // gameData is bytes, so the current values are cast before comparing. If the same level is
        // already running it is resumed through flag 0x200 and not reset.
        if (gameData[1] == 1 && gameData[2] == (byte) vars[12] && gameData[19] == (byte) (vars[11] * 5 + vars[10])) {
            GameCanvas.flags |= 0x200;
            return;
        }
        // gameData[1] is the game kind: 1 level, 2 random, 3 free play, 4 new editor, 5 editor
        // resumed. Each start method writes its own kind, and gameData[19] = -1 means no level.
        gameData[0] &= ~1;
        gameData[1] = 1;
        gameData[2] = (byte) page;
        gameData[3] = 0;
        gameData[6] = 0;
        gameData[19] = (byte) level;
        resetCounter(11, 0);
        resetCounter(15, 0);
        initBoard();
        saveState();
    }

    public static void startRandom(int page) {
        // A random game already in progress is resumed, not re-rolled.
        if (gameData[1] == 2) {
            GameCanvas.flags |= 0x200;
            return;
        }
        gameData[0] &= ~1;
        gameData[1] = 2;
        gameData[2] = (byte) page;
        gameData[3] = 0;
        gameData[6] = 0;
        gameData[19] = (byte) random(0, 39);
        resetCounter(11, 0);
        resetCounter(15, 0);
        initBoard();
        saveState();
    }

    public static void startEditor(boolean resume) {
        // resume=false still takes the resume branch when the editor is already in state 5.
        if (!resume && gameData[1] != 5) {
            for (int i = 0; i < 162; i++) {
                gameData[43 + i] = 0;
            }
            gameData[0] &= ~1;
            gameData[1] = 4;
            gameData[6] = 0;
            gameData[19] = -1;
            gameData[3] = 0;
            gameData[0] &= ~4;
            initBoard();
            saveState();
            return;
        }
        gameData[1] = 5;
        GameCanvas.flags |= 0x200;
    }

    public static void startFreePlay() {
        // A free-play game in progress is resumed rather than restarted.
        if (gameData[1] == 3) {
            GameCanvas.flags |= 0x200;
            return;
        }
        gameData[0] &= ~1;
        gameData[1] = 3;
        gameData[6] = 0;
        gameData[19] = -1;
        gameData[3] = 0;
        gameData[22] = -1;
        initBoard();
        setupBoard();
        saveState();
    }

    /**
     * There are 21 slots per table. unload() runs on the fresh, empty arrays, so this always
     * returns true.
     */
    public static boolean init() {
        commands = readShorts(98);
        menuSprites = new SpriteSet[NUM_LABELS];
        images = new Object[NUM_LABELS];
        back = new Object[NUM_LABELS];
        unload();
        return menuSprites != null;
    }

    /**
     * Only the slots are released and nulled. The arrays themselves stay allocated for reuse.
     */
    public static void unload() {
        if (menuSprites != null) {
            for (int i = 0; i < menuSprites.length; i++) {
                Engine.releaseSprite(menuSprites[i]);
                menuSprites[i] = null;
            }
        }
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }
        }
        if (back != null) {
            for (int i = 0; i < back.length; i++) {
                back[i] = null;
            }
        }
    }
}
