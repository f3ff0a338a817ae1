import javax.microedition.lcdui.Graphics;

public class SudokuScreen {
    public static int width;
    public static int height;
    public static int offsetX;
    public static int offsetY;
    public static int stateTimer;
    public static int stateStep;
    public static byte keyState;
    public static int selectedIndex = 0;
    public static char[] textBuffer;
    public static int textLength;
    public static Object[] resources;
    public static int states;
    public static int dialogFlags;
    public static int mode;
    public static int itemOffset;
    public static int cursorCode;
    public static int currentIndex;
    public static int itemCount;
    public static int scrollOffset;
    public static int scrollLimit;
    public static int bottomMargin;
    public static int selection = -1;
    public static SpriteSheet logo;
    public static Animator cursorSprite;
    public static int[] flags;
    public static short[] menuItems;
    public static char[] textSection;
    public static int[] badge;
    public static short[] itemValues;
    public static SpriteSheet[] spriteSheets;
    public static Object[] cachedImages;
    public static Object[] bitmapCache;
    public static int pendingFlags;
    public static int pendingKey;
    public static boolean paused;
    public static int optionIndex;
    public static byte[] saveData;
    public static long startTime;
    public static int[] scores;

    public static boolean updateFrame() {
        if (flags == null) {
            return false;
        }
        // Cleared only when selectItem succeeds, so a failed attempt repeats on the next frame.
        if ((MainCanvas.flags & 0x40000) != 0 && selectItem(selection, 6)) {
            MainCanvas.flags &= ~0x40000;
        }
        flags[25]++;
        // Every 3360 frames, counted in flags[25], a GC is forced and logged.
        if (flags[25] % 3360 == 0) {
            DebugLog.log(flags[25] + " GC");
            System.gc();
        }
        if ((flags[2] & 1) == 0) {
            return false;
        }
        // Pending keys are applied before the dialog and transition checks, so a key can trigger a
        // transition in the same frame.
        processPendingKey();
        if ((flags[2] & 0x4000000) != 0) {
            if (!update()) {
                if (states == 31) {
                    states = 32;
                } else if (states == 33) {
                    // cursorCode packs the action: bits 8-15 and 0-7 are the two arguments, and a
                    // zero in bits 16-23 passes true.
                    handleAction(mode, cursorCode >> 8 & 0xff, cursorCode & 0xff,
                            (cursorCode >> 16 & 0xff) == 0);
                }
            } else {
                reloadResources();
            }
            return false;
        }
        if ((flags[2] & 0x1000000) != 0) {
            initScreen();
            return false;
        }
        // flags[6] counts frames down. On reaching zero it may run the speed-level screen and,
        // with 0x10 set, request the forward transition.
        if (flags[6] > 0) {
            flags[6]--;
            if (flags[6] <= 0) {
                flags[6] = 0;
                if ((flags[2] & 0x400000) != 0) {
                    selectSpeedLevel();
                }
                if ((flags[2] & 0x10) != 0) {
                    flags[2] |= 2;
                }
            }
        }
        // A transition waits until paint has set MainCanvas flag 8, so the current screen is drawn
        // at least once. Bit 2 goes to flags[0]. Bit 4 alone goes to flags[1] unless that is -1.
        if ((MainCanvas.flags & 8) != 0 && (flags[2] & 6) != 0) {
            MainCanvas.flags |= 6;
            flags[2] &= ~1;
            if ((flags[2] & 2) == 0 && flags[1] != -1) {
                MainCanvas.nextMode = flags[1];
            } else {
                MainCanvas.nextMode = flags[0];
            }
            refreshCounters();
            release();
            // A target mode of -1 sets MainCanvas flag 0x10 and returns true instead of opening a
            // screen.
            if (MainCanvas.nextMode == -1) {
                MainCanvas.flags |= 0x10;
                return true;
            }
        }
        return false;
    }

    public static void paint(Graphics graphics) {
        if (flags == null || (flags[2] & 1) == 0) {
            return;
        }
        // Marks that a frame has been painted. updateFrame waits for this before switching
        // screens.
        MainCanvas.flags |= 8;
        setText(textSection, badge);
        int bgColor = flags[7];
        int lineY = getFontHeight(flags[33]) + 0;
        graphics.setColor(bgColor);
        graphics.fillRect(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
        if ((flags[2] & 0x200) == 0) {
            flags[2] &= ~0x20;
        }
        // The arrows are hidden on one frame in four, so they blink. drawChar with a null Graphics
        // only measures width.
        if ((flags[2] & 0x20000) != 0 && (flags[25] & 3) != 0) {
            if (flags[14] > 0) {
                drawChar(graphics, '\u00b2', width - drawChar(null, '\u00b2', 0, 0, 3, -1), 24, 3, -1);
            }
            if (flags[14] < flags[13]) {
                drawChar(graphics, '\u00b0', width - drawChar(null, '\u00b0', 0, 0, 3, -1),
                        height - MainCanvas.phase - getFontHeight(3), 3, -1);
            }
        }
        // A false result from the pre-pass ends painting for this frame.
        if ((flags[2] & 0x400) != 0 && !paintScreen(graphics)) {
            return;
        }
        if ((flags[2] & 0x1000) != 0 && (flags[2] & 0x40) != 0) {
            if (flags[7] == 10907525) {
                drawAligned(graphics, spriteSheets[3], (byte) 14);
            }
            drawBoard(graphics, width, height, 0);
            if (flags[4] != -1) {
                drawWrappedText(graphics, flags[4], width >> 1, 24 - getFontHeight(4) >> 1, 11, 0, 0, 4);
            }
        }
        // True only when 0x2000000 is set and 0x4000000 is clear.
        if ((flags[2] & 0x6000000) == 33554432) {
            drawRangeMarkers(graphics, flags[28], flags[29], false);
        }
        if ((flags[2] & 8) != 0 && logo != null) {
            if ((flags[2] & 0x80) != 0) {
                // Slides the logo down 4 pixels per painted frame. It can pass flags[19] by up to
                // 3.
                if (flags[9] < flags[19]) {
                    flags[9] += 4;
                }
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                graphics.drawImage(logo.frames[0], offsetX + (width - Media.spriteWidth(logo) >> 1),
                        offsetY + flags[9], 20);
            } else {
                drawAligned(graphics, logo, (byte) 15);
            }
        }
        if ((flags[2] & 0x2000) != 0) {
            int menuX = width - flags[17] >> 1;
            int menuY = flags[16];
            int lineHeight = 0 + lineY;
            int firstIdx;
            // Keeps the selected entry on the last visible row once it passes the window, e.g.
            // flags[35]=4 and flags[18]=6 give firstIdx=3, showing entries 3 to 6.
            if (flags[18] < flags[35]) {
                firstIdx = 0;
            } else {
                firstIdx = flags[18] - flags[35] + 1;
            }
            for (int idx = firstIdx, shown = 0; shown < flags[35] && idx < menuItems.length; shown++, idx++) {
                drawButton(graphics, menuItems[idx] & 0xff, menuX, menuY, flags[17], lineHeight,
                        idx == flags[18] ? flags[33] : 1,
                        idx == flags[18] ? 16777215 : 15592932,
                        idx == flags[18] ? 16729685 : 7274588,
                        (flags[2] & 0x8000000) == 0 ? 0 : 2, 0);
                menuY += lineHeight + flags[20];
            }
            // The scroll arrows show only when not all entries fit, and are skipped every 20th
            // frame.
            if (flags[35] != menuItems.length && MainCanvas.frameCounter % 20 != 0) {
                if (firstIdx > 0) {
                    drawChar(graphics, '\u00b2', 0, 27, 2, width);
                }
                if (flags[18] < menuItems.length - 1) {
                    drawChar(graphics, '\u00b0', 0, menuY, 2, width);
                }
            }
            if ((flags[2] & 0x4000000) == 0) {
                // Pointer next to the selected menu entry
                drawSpriteFrame(graphics, menuX + 8, flags[16] + (flags[18] - firstIdx) * (lineHeight + flags[20]),
                        0, 0, true, 0, (byte[]) bitmapCache[0], (byte[]) cachedImages[0], spriteSheets[0]);
            }
        } else if ((flags[2] & 0x4000) != 0) {
            int arrowW = drawChar(null, '\u00b1', 0, 0, 3, -1);
            int textY = flags[16];
            int textBottom = drawWrappedText(graphics, flags[12], width >> 1, textY, 11, width, 0, flags[33]);
            if ((flags[2] & 0x2000000) == 0) {
                int buttonY = textBottom + (lineY >> 1);
                // Left button inset scales from 32 pixels at 240 wide, e.g. 23 at 176. The right
                // button mirrors it.
                int arrowLx = width * 32 / 240;
                int arrowRx = width - arrowLx - measureLine(flags[33], 2) - arrowW * 2;
                drawChar(graphics, '\u00b1', flags[18] == 0 ? arrowLx : arrowRx, buttonY, 3, -1);
                int leftX = arrowLx + arrowW;
                int rightX = arrowRx + arrowW;
                drawWrappedText(graphics, 1, leftX, buttonY, 0, 0, 0, flags[33]);
                drawWrappedText(graphics, 2, rightX, buttonY, 0, 0, 0, flags[33]);
            }
        } else if ((flags[2] & 0x10000) != 0) {
            flags[24] = drawWrappedText(graphics, flags[12], width >> 1, flags[16], 11, flags[17], flags[14], flags[33]);
        }
        if ((flags[2] & 0x800) != 0) {
            paintScreen(graphics);
        }
        if ((flags[2] & 0x4000000) != 0) {
            paintBox(graphics, MainCanvas.frameCounter, 0, height - bottomMargin - MainCanvas.phase);
            drawCursorIcon(graphics);
            boolean paintScrollArrow = false;
            if ((dialogFlags & 0x20) != 0) {
                // 16777216 is 0x1000000.
                paintScrollArrow = cursorCode != 16777216
                        && (cursorCode & 0xff) != 0
                        && (cursorCode >> 8 & 0xff) > 0
                        && currentIndex >= itemCount - 1;
                if (paintScrollArrow) {
                    drawRangeMarkers(graphics, 1, 2, false);
                }
            }
            setText(textSection, badge);
            if ((dialogFlags & 0x20) != 0 && !paintScrollArrow) {
                drawRangeMarkers(graphics, flags[28], -1, false);
            }
        }
        // The request to leave is raised only after the screen has been painted once.
        if ((flags[2] & 0x100000) != 0) {
            flags[2] |= 2;
        }
    }

    // Queues a key code to be handled on the next update
    public static void postKey(int keyCode) {
        // Holds only one key, so a second key posted before the next update replaces the first.
        pendingFlags |= 0x20000;
        pendingKey = keyCode;
    }

    public static void processPendingKey() {
        if (flags == null || (flags[2] & 1) == 0) {
            return;
        }
        if ((pendingFlags & 0x20000) == 0) {
            return;
        }
        pendingFlags &= ~0x20000;
        // While a dialog is open it takes every key, and the 0x60 bits below are not set.
        if ((flags[2] & 0x4000000) != 0) {
            handleKey(pendingKey);
            return;
        }
        // A screen-specific handler may consume the key. If it does, the generic handling and the
        // 0x60 bits are skipped.
        if ((flags[2] & 0x200000) != 0 && handleCommand(pendingKey)) {
            return;
        }
        // With the 0x2000000 variant of the two-choice screen, key -6 always picks choice 1 and
        // key -7 picks choice 0.
        if (pendingKey == -6) {
            if ((flags[2] & 0x4000) != 0) {
                if ((flags[2] & 0x2000000) != 0) {
                    flags[18] = 1;
                }
                handleSelect();
            } else if ((flags[2] & 0xc0000) == 0 && (flags[3] & 2) == 0) {
                if ((flags[3] & 4) != 0) {
                    flags[2] |= 2;
                }
            } else {
                flags[2] |= 4;
            }
        } else if (pendingKey == -7 && (flags[2] & 0x40000) == 0) {
            if ((flags[2] & 0x2000) != 0) {
                flags[0] = menuItems[flags[18]] >> 8;
                flags[2] |= 2;
            } else if ((flags[3] & 1) != 0) {
                flags[2] |= 2;
            } else if ((flags[2] & 0xc000) != 0) {
                if ((flags[2] & 0x2000000) != 0) {
                    flags[18] = 0;
                }
                handleSelect();
            }
        } else if (pendingKey != 8 && pendingKey != 53) {
            // keyState 4 and 8 move the selection through flags[13] items. It wraps at the ends
            // unless 0x20000000 clamps it. Without 0x8000 they scroll flags[14] within
            // 0..flags[13].
            if (keyState == 4) {
                if ((flags[2] & 0x8000) != 0) {
                    flags[18]--;
                    if (flags[18] < 0) {
                        flags[18] = (flags[2] & 0x20000000) != 0 ? 0 : flags[13] - 1;
                    }
                } else if ((flags[2] & 0x20000) != 0 && flags[14] > 0) {
                    flags[14]--;
                }
            } else if (keyState == 8) {
                if ((flags[2] & 0x8000) != 0) {
                    flags[18]++;
                    if (flags[18] >= flags[13]) {
                        flags[18] = (flags[2] & 0x20000000) != 0 ? flags[13] - 1 : 0;
                    }
                } else if ((flags[2] & 0x20000) != 0 && flags[14] < flags[13]) {
                    flags[14]++;
                }
            } else if (keyState == 16) {
                if ((flags[2] & 0x4000) != 0 && (flags[2] & 0x2000000) == 0) {
                    flags[18] = 0;
                }
            } else if (keyState == 32 && (flags[2] & 0x4000) != 0 && (flags[2] & 0x2000000) == 0) {
                flags[18] = 1;
            }
        } else if ((flags[2] & 0x2000) != 0) {
            flags[0] = menuItems[flags[18]] >> 8;
            flags[2] |= 2;
        } else if ((flags[3] & 8) != 0) {
            flags[2] |= 2;
        }
        // Set after every key that reaches generic handling.
        flags[2] |= 0x60;
    }

    public static void initMenuItems() {
        flags[34] = 98;
        switch (MainCanvas.mode) {
            case 4: {
                flags[13] = 4;
                // The optional entries here must be counted by the same conditions that add them
                // below.
                if (isComplete()) {
                    flags[13]++;
                }
                if ((saveData[0] & 0x80) != 0) {
                    flags[13]++;
                }
                menuItems = new short[flags[13]];
                int mi = 0;
                // Each entry packs target mode in the high byte and text id in the low byte, e.g.
                // 2307 = 9 << 8 | 3. The array length must equal the number of entries written.
                menuItems[mi++] = 2307;
                if (isComplete()) {
                    menuItems[mi++] = 2564;
                }
                if ((saveData[0] & 0x80) != 0) {
                    menuItems[mi++] = 3845;
                }
                menuItems[mi++] = 1542;
                menuItems[mi++] = 7;
                menuItems[mi++] = 2056;
                break;
            }
            case 6:
                menuItems = new short[3];
                menuItems[0] = 3075;
                menuItems[1] = 3332;
                // As a short, -251 is 0xFF05, so the entry's text id is 5 and its target (>> 8,
                // sign-extended) is -1, which makes updateFrame flag the app to end.
                menuItems[2] = -251;
                break;
            case 9:
                menuItems = new short[4];
                menuItems[0] = 1283;
                menuItems[1] = 5;
                menuItems[2] = 3588;
                menuItems[3] = 2822;
                flags[20] = 4;
                flags[34] = 98;
                flags[19] = 18;
                break;
            case 11:
                menuItems = new short[3];
                menuItems[0] = 2819;
                menuItems[1] = 2820;
                menuItems[2] = 2821;
                break;
            case 14:
                // isLimitReached is called twice. Both calls must agree or the array length and
                // entries disagree.
                menuItems = new short[isLimitReached() ? 4 : 3];
                menuItems[0] = 3;
                menuItems[1] = 260;
                menuItems[2] = 517;
                if (isLimitReached()) {
                    menuItems[3] = 774;
                }
                break;
            default:
                break;
        }
    }

    public static void handleSelect() {
        switch (MainCanvas.mode) {
            // Choice 0 takes the forward target, and any other choice takes the back target.
            case 8:
                if (flags[18] == 0) {
                    flags[2] |= 2;
                    break;
                }
                flags[2] |= 4;
                break;
            case 10:
                if (flags[18] == 0) {
                    loadState();
                    MainCanvas.flags |= 0x200;
                    flags[0] = 0;
                    flags[2] |= 2;
                    break;
                }
                flags[2] |= 4;
                break;
            default:
                break;
        }
    }

    /**
     * Runs only once, because the bit that triggers it is cleared. The thresholds are checked from
     * highest down, and the resulting screen ids are not in threshold order.
     */
    public static void selectSpeedLevel() {
        if (MainCanvas.mode == 15) {
            flags[2] &= ~0x400000;
            int tryValue = saveData[9] & 0xff;
            int result;
            if (tryValue >= 126) {
                result = 48;
            } else if (tryValue >= 116) {
                result = 47;
            } else if (tryValue >= 110) {
                result = 46;
            } else if (tryValue >= 103) {
                result = 45;
            } else if (tryValue >= 98) {
                result = 50;
            } else if (tryValue >= 86) {
                result = 49;
            } else {
                result = 44;
            }
            openScreen(result, false);
        }
    }

    public static void initScreen() {
        switch (MainCanvas.mode) {
            case 3:
                loadSlot(2, -1);
                loadSlot(16, -1);
                loadSlot(7, -1);
                // Immediately overwritten below.
                flags[19] = -1;
                cursorSprite = new Animator();
                loadSlotInto(cursorSprite, 7);
                cursorSprite.setFrame(0);
                // Positions are fixed point with 8 fraction bits. The value starts at height and
                // moves toward flags[19]. 3584 is 14 << 8.
                flags[9] = height << 8;
                flags[19] = height - Media.spriteHeight(spriteSheets[2]) << 8;
                flags[10] = 3584;
                MainCanvas.flags |= 0x18000;
                break;
            case 5: {
                loadSlot(5, -1);
                flags[32] = flags[12] = saveData[2];
                flags[18] = 0;
                if (saveData[19] != -1 && saveData[1] == 1) {
                    // The saved cell index is split into a row and a column over five columns,
                    // e.g. 17 gives row 3, column 2. -1 means no saved cell.
                    flags[11] = saveData[19] / 5;
                    flags[10] = saveData[19] - flags[11] * 5;
                    break;
                }
                flags[11] = flags[10] = 0;
                break;
            }
            case 9:
                loadSlot(17, -1);
                break;
            case 12: {
                // These slots are released by refreshCounters when the screen is left.
                for (int i = 0; i < 4; i++) {
                    loadSlot(10 + i, -1);
                }
                // Ends at 4, one per entry written below.
                int count = 2;
                count++;
                count++;
                menuItems = new short[count];
                int pos = 0;
                menuItems[pos++] = 3;
                menuItems[pos++] = 4;
                menuItems[pos++] = 5;
                menuItems[pos++] = 6;
                flags[13] = menuItems.length;
                break;
            }
            case 13:
                fillPlaceholders(1, 0, 0, MainCanvas.mainApp.getAppProperty("MIDlet-Version"));
                break;
            case 15:
                fillPlaceholders(1, 0, saveData[9] & 0xff, null);
                break;
            default:
                break;
        }
    }

    public static void refreshCounters() {
        if (MainCanvas.mode == 12) {
            for (int i = 0; i < 4; i++) {
                unloadSlot(10 + i);
            }
        }
    }

    public static boolean handleCommand(int kp) {
        switch (MainCanvas.mode) {
            case 1: {
                if (kp != -7 && kp != 8) {
                    if (kp == -6) {
                        Media.setEnabled(true);
                        clearSelection();
                        flags[2] |= 2;
                    }
                    break;
                }
                Media.setEnabled(false);
                MainCanvas.setPendingFlag(true);
                flags[2] |= 2;
                break;
            }
            case 3:
                // Keys are ignored until the fixed-point position has reached its target.
                if (flags[9] == flags[19]) {
                    if (kp == -6) {
                        flags[0] = 8;
                    }
                    flags[2] |= 2;
                }
                break;
            case 4:
                if (kp != -7 && kp != 8) {
                    break;
                }
                if ((menuItems[flags[18]] & 0xff) == 7) {
                    MainCanvas.flags |= 0x2000;
                    flags[0] = 0;
                    flags[2] |= 2;
                    break;
                }
                flags[0] = menuItems[flags[18]] >> 8;
                flags[2] |= 2;
                break;
            case 5:
                if (kp != -7 && kp != 8 && kp != 53) {
                    if (kp == -6) {
                        flags[2] |= 4;
                    } else if (kp == 49) {
                        // Keys 49 and 51 (Canvas.KEY_NUM1 and KEY_NUM3) cycle flags[12] through
                        // 0..2, or 0..3 when isLimitReached is true.
                        if (flags[12] == 0) {
                            flags[12] = (byte) (isLimitReached() ? 3 : 2);
                        } else {
                            flags[12]--;
                        }
                        flags[2] |= 0x40;
                    } else if (kp == 51) {
                        flags[12]++;
                        if (flags[12] > 3 || !isLimitReached() && flags[12] == 3) {
                            flags[12] = 0;
                        }
                        flags[2] |= 0x40;
                    } else if (keyState == 4) {
                        if (flags[18] == 1) {
                            flags[11] = 3;
                            flags[18] = 0;
                        } else if (flags[18] == 0 && flags[11] != 0) {
                            flags[11]--;
                        } else {
                            flags[18] = 1;
                        }
                        flags[2] |= 0x40;
                    } else if (keyState == 8) {
                        if (flags[18] == 1) {
                            flags[18] = 0;
                        } else if (flags[18] == 0 && flags[11] != 3) {
                            flags[11]++;
                        } else {
                            flags[11] = 0;
                            flags[18]++;
                        }
                        flags[2] |= 0x40;
                    } else if (keyState == 16) {
                        if (flags[18] == 0) {
                            if (flags[10] == 0) {
                                flags[10] = 4;
                            } else {
                                flags[10]--;
                            }
                        }
                        flags[2] |= 0x40;
                    } else if (keyState == 32) {
                        if (flags[18] == 0) {
                            if (flags[10] >= 4) {
                                flags[10] = 0;
                            } else {
                                flags[10]++;
                            }
                        }
                        flags[2] |= 0x40;
                    }
                } else {
                    if (flags[18] == 0) {
                        // Cell index is row * 5 + column, covering 0 to 19 for rows 0 to 3 and
                        // columns 0 to 4.
                        if (isAvailable(flags[11] * 5 + flags[10], flags[12])) {
                            return true;
                        }
                        // Only a state of 0, or state 1 on the same level and cell, continues
                        // directly. Anything else opens screen 63 first.
                        if (saveData[1] != 0 && (saveData[1] != 1 || flags[12] != saveData[2]
                                || flags[11] * 5 + flags[10] != saveData[19])) {
                            openScreen(63, false);
                        } else {
                            selectCell(flags[12], flags[11] * 5 + flags[10]);
                            flags[0] = 0;
                            flags[2] |= 2;
                        }
                    } else {
                        openScreen(81, false);
                    }
                    flags[2] |= 0x40;
                }
                // This mode returns true for every key, so the generic key handling never runs
                // here.
                return true;
            case 6:
                if (kp != -7 && kp != 8 || (menuItems[flags[18]] & 0xff) != 5) {
                    break;
                }
                openScreen(60, false);
                return true;
            case 9:
                if (kp != -7 && kp != 8) {
                    break;
                }
                flags[0] = menuItems[flags[18]] >> 8;
                if ((menuItems[flags[18]] & 0xff) == 5) {
                    if (saveData[1] == 0) {
                        enterSettings();
                        flags[2] |= 2;
                    } else {
                        openScreen(63, false);
                    }
                    return true;
                }
                if ((menuItems[flags[18]] & 0xff) == 6) {
                    // Only states 0, 4 and 5 continue. State 0 switches mode and returns to mode
                    // 0, while 4 and 5 open mode 11.
                    if (saveData[1] != 4 && saveData[1] != 0 && saveData[1] != 5) {
                        openScreen(63, false);
                        return true;
                    }
                    if (saveData[1] != 4 && saveData[1] != 5) {
                        changeMode(false);
                        flags[0] = 0;
                    } else {
                        flags[0] = 11;
                    }
                    flags[2] |= 2;
                    return true;
                }
                break;
            case 11:
                if (kp != -7 && kp != 8) {
                    break;
                }
                if ((menuItems[flags[18]] & 0xff) == 3) {
                    if ((saveData[0] & 4) == 0) {
                        openScreen(33, false);
                    } else {
                        changeMode(true);
                        flags[0] = 0;
                        flags[2] |= 2;
                    }
                    return true;
                }
                if ((menuItems[flags[18]] & 0xff) == 4) {
                    if ((saveData[0] & 4) != 0) {
                        openScreen(32, false);
                    } else {
                        saveData[1] = 4;
                        saveData[6] = 0;
                        MainCanvas.flags |= 0x200;
                        flags[0] = 0;
                        flags[2] |= 2;
                    }
                    return true;
                }
                if ((menuItems[flags[18]] & 0xff) == 5) {
                    openScreen(29, false);
                    return true;
                }
                break;
            case 12:
                if (kp != -7 && kp != 8 && kp != 53) {
                    if (keyState != 16 && keyState != 32) {
                        break;
                    }
                    switch (menuItems[flags[18]] & 0xff) {
                        case 3:
                            if (!Media.isActive()) {
                                showPage(4);
                            }
                            break;
                        case 4:
                            saveData[0] ^= 0x20;
                            break;
                        case 5:
                            saveData[0] ^= 0x40;
                            break;
                        case 6:
                            // Steps by -1 for keyState 16 and +1 otherwise, kept within 0 to 3.
                            saveData[10] = (byte) clamp(saveData[10] + (keyState == 16 ? -1 : 1), 0, 3);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Returns false afterwards, so the generic key handling in processPendingKey still
                // runs for this key.
                saveSettings();
                break;
            case 14:
                if (kp != -7 && kp != 8) {
                    break;
                }
                if (saveData[1] == 0) {
                    startGame(0 + flags[18]);
                    flags[2] |= 2;
                } else {
                    openScreen(63, false);
                }
                return true;
            case 15:
                if (kp != -7 && kp != 8 && kp != 53 && kp != -6) {
                    break;
                }
                if ((flags[2] & 0x400000) != 0) {
                    // Setting the countdown to 1 makes the next updateFrame reach zero and run
                    // selectSpeedLevel.
                    flags[6] = 1;
                    break;
                }
                flags[2] |= 2;
                break;
            default:
                break;
        }
        return false;
    }
}
