import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Text box, background music and screen layout state and helpers.
public class SudokuScreen {
    public static int screenWidth;
    public static int screenHeight;
    public static int originX;
    public static int originY;
    public static int pendingAction;
    public static int stateFlags;
    public static byte keyState;
    public static int itemIndex = 0;
    public static char[] digitBuffer;
    public static char[] labelChars;
    public static int[] lineInfo;
    public static int anchorX;
    public static int anchorY;
    public static Font font;
    public static Sprite[] sprites;
    public static Object[] fontData;
    public static byte[] pageBuffer;
    public static int charIndex;
    public static int lineStart;
    public static int layoutId;
    public static int cursorStyle;
    public static int cursorCode;
    public static int currentIndex;
    public static int itemCount;
    public static int textStyle;
    public static int lineMask;
    public static int curY;
    public static int maxLineWidth;
    public static int bottomMargin;
    public static int lineHeight;
    public static int fontId;
    public static int colorIndex;
    public static char[] charTable;
    public static int[] labelInfo;
    public static int activeIndex = -1;
    private static int lastId = -1;
    private static int musicFlags = 0;
    public static Sprite cachedFont;
    public static Layer cursorSprite;
    public static int[] cellRowCounts;
    public static short[] menuItems;
    public static char[] textBuffer;
    public static int[] altInfo;
    public static Sprite[] slotSprites;
    public static int flags;
    public static int pendingKey;
    public static int[] advanceTable;

    public static byte[] loadPalette(int index) {
        ByteStream buf = BitStream.open(index);
        BitStream.skipHeader(buf);
        int paletteBytes = 16 * 3;
        byte[] colors = BitStream.readBytes(buf, paletteBytes);

        byte[] colorArray = new byte[16 * 3];

        BitStream.putColor(colorArray,
                0,
                ((0xFF << 24) |
                    ((colors[0] & 0xFF) << 16) |
                    ((colors[1] & 0xFF) << 8) |
                    (colors[2] & 0xFF)) & 0x00FFFFFF);

        // Entry 0 is stored with its top byte cleared, and entries 1-15 keep 0xFF in it.
        for (int i = 1; i < 16; i++) {
            int x = (0xFF << 24) |
                    ((colors[i * 3] & 0xFF) << 16) |
                    ((colors[i * 3 + 1] & 0xFF) << 8) |
                    (colors[i * 3 + 2] & 0xFF);
            BitStream.putColor(colorArray, i, x);
        }
        buf.data = null;
        return colorArray;
    }

    public static Sprite loadFont(int index, int id) {
        Sprite font = BitStream.loadSprite(index, id);
        return font;
    }

    public static byte[] readPageData(int index) {
        ByteStream buf = BitStream.open(index);
        for (int i = 0; i < 7; i++) {
            BitStream.readByte(buf);
        }
        // Everything after the 7 skipped bytes is returned.
        int len = BitStream.getLength(buf) - 7;
        byte[] data = BitStream.readBytes(buf, len);
        BitStream.close(buf);
        buf = null;
        return data;
    }

    public static byte[] readBytes(int index) {
        ByteStream buf = BitStream.open(index);
        byte[] data = BitStream.readBytes(buf, BitStream.getLength(buf));
        BitStream.close(buf);
        buf = null;
        return data;
    }

    public static short[] readShortArray(int index) {
        ByteStream buf = BitStream.open(index);
        BitStream.skipHeader(buf);
        // The count is a little-endian 32-bit value. Each element after it is little-endian
        // 16-bit, so bytes 0x34 0x12 give 0x1234. Values above 0x7FFF come out negative.
        int count = (BitStream.readByte(buf) & 0xFF)
                + ((BitStream.readByte(buf) & 0xFF) << 8)
                + ((BitStream.readByte(buf) & 0xFF) << 16)
                + ((BitStream.readByte(buf) & 0xFF) << 24);

        short[] data = new short[count];
        for (int i = 0; i < count; i++) {
            data[i] = (short) (BitStream.readByte(buf) & 0xFF);
            data[i] += (short) ((BitStream.readByte(buf) & 0xFF) << 8);
        }
        BitStream.close(buf);
        buf = null;
        return data;
    }

    public static char[] decodeText(byte[] data, int len) {
        int offset = 0;
        int headerLen = 4;
        char[] result = null;
        // A first byte of 0 means the text is stored as raw bytes. Otherwise the byte is the size
        // of the symbol table at data[4], and the bit stream starts right after that table.
        byte bits = data[offset++];
        if (bits == 0) {
            result = new char[len + 1];
            for (int i = 0; i < len - 1; i++) {
                result[i] = (char) (data[offset++] & 0xFF);
            }
            result[len] = 0;
        } else {
            byte optLen = data[offset++];
            // The character count is big-endian, so bytes 0x01 0x02 give 258 characters.
            int bufSize = (data[offset++] & 0xFF) << 8;
            bufSize += data[offset++] & 0xFF;
            result = new char[bufSize + 1];
            BitStream.setBitSource(data);
            BitStream.seekBit(((headerLen + bits) << 3));
            int i;
            for (i = 0; i < bufSize; i++) {
                // A 1 bit is followed by an optLen-bit table index. A 0 bit starts a run of zero
                // bits that ends at a 1 bit or after optLen bits, and the run length is the table
                // index.
                if (BitStream.readBits(1) != 0) {
                    result[i] = (char) (data[headerLen + BitStream.readBits(optLen)] & 0xFF);
                } else {
                    int j = 0;
                    while (j < optLen && BitStream.readBits(1) == 0) {
                        j++;
                    }
                    result[i] = (char) (data[headerLen + j] & 0xFF);
                }
            }
            // The result always ends in a 0 char, one slot past the decoded text.
            result[i] = 0;
        }
        return result;
    }

    public static void allocPageBuffer(int size) {
        pageBuffer = new byte[size];
        for (int i = 0; i < size; i++) {
            pageBuffer[i] = 0;
        }
    }

    public static void releasePageBuffer() {
        pageBuffer = null;
    }

    public static void lockBuffer() {
        BitStream.writeBuffer(pageBuffer);
    }

    public static void unlockBuffer() {
        BitStream.readBuffer(pageBuffer);
    }

    public static int sumBuffer(int start, int end) {
        int sum = 0;
        // end is a count, so this sums pageBuffer[start] through pageBuffer[start+end-1]. Bytes
        // add as signed values.
        for (int i = start; i < start + end; i++) {
            sum += pageBuffer[i];
        }
        return sum;
    }

    public static void setupLayout(int newLayoutId, int newCursorStyle, int newMaxLineWidth, int newFontId, int color, int newFlags) {
        fontId = newFontId;
        lineHeight = getFontHeight(newFontId);

        maxLineWidth = newMaxLineWidth;
        // The box holds four lines spaced lineHeight-1 apart plus padding, which matches the
        // four-line pages of drawLines. lineHeight 12 gives a height of 48.
        bottomMargin = 4 + (lineHeight - 1) * 4;

        cursorStyle = newCursorStyle;

        layoutId = newLayoutId;
        // State 30 makes the next update load the text.
        charIndex = 30;
        lineStart = newFlags;
        textStyle = -1;
        curY = 0;
        colorIndex = color;
        cursorCode = 0;

        resetIndices();
    }

    public static void handleKey(int key) {
        // Keys act only while pages are shown (state 34).
        int state = charIndex;
        switch (state) {
            case 34:
                break;
            default:
                return;
        }
        int total = cursorCode & 0xFF;
        int page = (cursorCode >> 8) & 0xFF;

        // -6 and -7 are soft-key codes
        if ((cursorCode != 0) &&
            (cursorCode != 0x01000000) &&
            (total != 0) &&
            (page > 0) &&
            (currentIndex >= itemCount - 1)) {

            // Without lineStart 0x20, keyState 16 and 32 move the choice and -7 confirms it. With
            // 0x20, -7 picks choice 0 and -6 picks choice 1 directly.
            if ((lineStart & 0x20) == 0) {
                if (keyState == 16) {
                    cursorCode &= 0xFFFF;
                    lineStart |= 1;
                } else if (keyState == 32) {
                    cursorCode = 0x00010000 | cursorCode & 0xFFFF;
                    lineStart |= 1;
                } else if (key == -7) {
                    currentIndex++;
                    lineStart |= 1;
                    resetIndices();
                }
            }
            else if (key == -7) {
                cursorCode &= 0xFFFF;
                currentIndex++;
                lineStart |= 1;
                resetIndices();
            }
            else if (key == -6) {
                cursorCode |= 0x00010000;
                currentIndex++;
                lineStart |= 1;
                resetIndices();
            }
        } else if (key == -7 ||
                key == 8 ||
                key == 53) {
            currentIndex++;
            lineStart |= 1;
        }
    }

    public static boolean update() {
        // charTable and labelInfo keep the tables loaded in state 30. Both update and paintBox
        // pass them to setText before reading the text.
        setText(charTable, labelInfo);
        switch (charIndex) {
            case 30:
                loadTextResource(layoutId);
                charTable = labelChars;
                labelInfo = lineInfo;
                cursorCode = 0;
                currentIndex = 0;
                itemCount = drawText(null, 0, 0, 0);
                // Bit 0 of lineStart asks for a repaint, and paintBox clears it.
                lineStart |= 1;
                charIndex = 31;
                break;
            case 35:
                reset();
                // Returning true tells the caller the box is done.
                return true;
            case 33:
                if (curY != 0) {
                    int total = cursorCode & 0xFF;
                    int page = (cursorCode >> 8) & 0xFF;
                    int firstSkip = (labelChars[2] | 32) - 97;
                    int secondSkip = (labelChars[3] | 32) - 97;

                    resetIndices();

                    // curY 0 keeps waiting. 1 ends the dialog, as does a header with both sections
                    // empty. 5 moves to state 36 and 2 moves to the next page. 3 and 4 show a
                    // single follow-up paragraph with the header parse turned off.
                    if (curY == 1 || (firstSkip == 0 && secondSkip == 0)) {
                        charIndex = 35;
                    } else if (curY == 5) {
                        charIndex = 36;
                    } else {
                        if (curY == 2) {
                            page++;
                            cursorCode = (((lineStart & 0x10) != 0 ? 0 : 1) << 16) | ((page & 0xFF) << 8) | (total & 0xFF);
                        } else {
                            cursorCode = 0x01000000;
                            if (curY == 3 && firstSkip > 0) {
                                cursorStyle = 3;
                            } else if (curY == 4 && secondSkip > 0) {
                                cursorStyle = 3 + firstSkip;
                            } else {
                                charIndex = 35;
                            }
                        }

                        itemCount = drawText(null, 0, 0, 0);
                        currentIndex = 0;
                        lineStart |= 1;
                        charIndex = 34;
                        curY = 0;
                    }
                }
                break;
            case 32:
                charIndex = 34;
                break;
            case 34:
                // State 34 acts only once the last page has been passed. A page of 0 means the
                // intro just ended. A page within the total waits for a choice in state 33, and a
                // page past the total finishes.
                if (currentIndex >= itemCount) {
                    int total = cursorCode & 0xFF;
                    if (total != 0) {
                        int page = (cursorCode >> 8) & 0xFF;
                        if (page > total) {
                            charIndex = 35;
                        } else {
                            if (page != 0) {
                                charIndex = 33;
                            } else {
                                resetIndices();
                                page++;
                                cursorCode = (((lineStart & 0x10) != 0 ? 0 : 1) << 16) | ((page & 0xFF) << 8) | (total & 0xFF);
                                itemCount = drawText(null, 0, 0, 0);
                                currentIndex = 0;
                                lineStart |= 1;
                            }
                        }
                    } else {
                        charIndex = 35;
                    }
                }
                break;
            default:
                break;
        }

        return false;
    }

    public static void reset() {
        clearText();
        lineMask = 0;
        charTable = null;
        labelInfo = null;
    }

    public static void paintBox(Graphics g, int style, int x, int y) {
        g.setColor(0x00FFFFFF);
        g.fillRect(originX + x, originY + y, maxLineWidth, bottomMargin);
        g.setColor(0x00000000);
        g.drawRect(originX + x, originY + y, maxLineWidth - 1, bottomMargin - 1);
        setText(charTable, labelInfo);
        switch (charIndex) {
            case 34:
                lineStart &= ~1;
                // Clamps to the last page so the box is not blank for the frame after the last
                // page is passed.
                int pageIndex = currentIndex >= itemCount ? itemCount - 1 : currentIndex;
                drawText(g, x, y, pageIndex);
                if (itemCount > 1 && currentIndex < itemCount - 1 &&
                        (GameCanvas.frameCounter % 20) != 0) {
                    // drawChar with a null Graphics returns the glyph width, which right-aligns
                    // the marker one pixel inside the border.
                    drawChar(g, '\u00b0',
                            x + maxLineWidth - drawChar(null, '\u00b0', 0, 0, fontId, -1) - 1,
                            y + bottomMargin - lineHeight - 1, fontId, -1);
                }
                break;
        }
    }

    public static int drawText(Graphics g, int x, int y, int pageIndex) {
        int optionCount = 0;
        int page = 0;
        int choice = 0;
        int lineCount;
        int startLine;

        // A text starting with "@z" holds a paged choice dialog; its next letters give the layout
        if ((cursorCode & 0x01000000) == 0 && ((lineInfo[0] >> 16) >= 7) &&
                labelChars[0] == '@' &&
                (labelChars[1] | 32) == 'z') {

            int firstSkip = (labelChars[2] | 32) - 97;
            int secondSkip = (labelChars[3] | 32) - 97;
            lineCount = (labelChars[4] | 32) - 97;
            optionCount = (labelChars[5] | 32) - 97;
            page = (cursorCode >> 8) & 0xFF;
            choice = (cursorCode >> 16) & 0xFF;

            if (page == 0 && lineCount == 0) {
                page++;
                // cursorCode packs the option total in bits 0-7, the page in bits 8-15 and the
                // choice in bits 16-23. Bit 24 turns off this header parse. The choice starts at 1
                // unless lineStart has 0x10.
                cursorCode = (((lineStart & 0x10) != 0 ? 0 : 1) << 16) | ((page & 0xFF) << 8) | (optionCount & 0xFF);
            }

            if (page == 0) {
                startLine = 3 + firstSkip + secondSkip;
                cursorCode = (((lineStart & 0x10) != 0 ? 0 : 1) << 16) | optionCount;
            } else {
                if (page > optionCount) {
                    // Returns -1 here, so callers must check page against the total first, as
                    // update does in state 34.
                    return -1;
                }
                // Page p starts after the header, both sections and the intro. With "@zbbcd", page
                // 2 starts at paragraph 3+2+1+1+1 = 8.
                startLine = 3 + lineCount + firstSkip + secondSkip + (page - 1);
                // When the header has no count letter for this page, the page spans one paragraph.
                if ((4 + page) >= (lineInfo[0] >> 16)) {
                    lineCount = 1;
                } else {
                    lineCount = (labelChars[6 + page] | 32) - 97;
                }
            }
        } else if (cursorStyle == -1) {
            startLine = 0;
            lineCount = -1;
        } else {
            startLine = cursorStyle;
            lineCount = 1;
        }

        int maxLines = drawLines(g, x + 4, y + 2, pageIndex, maxLineWidth - 8, startLine, lineCount);
        if (((lineStart & 0x20) == 0) && (g != null) && (optionCount != 0) && (page > 0) && (currentIndex >= itemCount - 1)) {
            int symbolWidth = drawChar(null, '\u00b1', 0, 0, colorIndex, -1) * 2;
            int rightOffset = measureLine(fontId, 2);

            // Places the choice row halfway between the last text line and the bottom line. With y
            // 0, bottomMargin 48, lineHeight 12 and text ending at 30, the row lands at 30 +
            // (35-30)/2 = 32.
            maxLines += (y + bottomMargin - lineHeight - 1 - maxLines) >> 1;

            if (choice == 0) {
                drawChar(g, '\u00b1', x + 16, maxLines, colorIndex, -1);
            }
            drawChars(g, labelChars, lineInfo[1] & 0xFFFF, lineInfo[1] >> 16, x + 16 + symbolWidth, maxLines, fontId);
            if (choice == 1) {
                drawChar(g, '\u00b1', x + maxLineWidth - rightOffset - symbolWidth - 16, maxLines, colorIndex, -1);
            }
            drawChars(g, labelChars, lineInfo[2] & 0xFFFF, lineInfo[2] >> 16, x + maxLineWidth - rightOffset - 16, maxLines, fontId);
        }

        return maxLines;
    }

    // Wraps the given paragraphs into pages of four lines; draws the requested page when g is set.
    // Returns the page count without a Graphics, else the y below the last drawn line.
    public static int drawLines(Graphics g,
                                int x,
                                int y,
                                int page,
                                int width,
                                int startLine,
                                int lineCount) {
        int pageEnded = 0;
        int paragraph = startLine;
        int lastParagraph = lineCount == -1 ? -1 : startLine + lineCount - 1;
        byte[] widths = (byte[]) fontData[fontId];
        int pageNo = 0;
        int escapeBreak = 0;
        int linesOnPage = 0;
        do {
            int length = lineInfo[paragraph] >> 16;
            int offset = lineInfo[paragraph] & 0xFFFF;
            int from = 0;
            int to = 0;
            // paragraphs left out of a non-empty line mask are skipped
            if (lineMask != 0 && (lineMask & 1 << paragraph) == 0) {
                from = length;
            }
            lines:
            while (from < length) {
                pageEnded = 0;
                int lineWidth = 0;
                int pos = from;
                while (true) {
                    if (pos < length) {
                        if (labelChars[offset + pos] == '@') {
                            // "@x" sets the text style at the top of a page, elsewhere it ends the page
                            pos++;
                            int charWidth = 0;
                            if (lineWidth + charWidth < width) {
                                lineWidth += charWidth;
                                if (linesOnPage == 0) {
                                    if (g != null) {
                                        textStyle = (labelChars[offset + pos] | 0x20) - 97;
                                    }
                                    pos++;
                                    continue;
                                }
                                // A '@' below the first line of a page ends the page without
                                // drawing this line. The same line is retried at the top of the
                                // next page, where linesOnPage is 0 and the letter after '@'
                                // becomes the text style.
                                escapeBreak = 1;
                            }
                        } else {
                            if (labelChars[offset + pos] == ' ') {
                                // Breaks at the last space that fits. Setting from to to + 2 later
                                // skips that space.
                                to = pos - 1;
                            }
                            // Each character has a two-byte entry after a 4-byte header, and the
                            // second byte is its advance. Code 65 reads widths[135].
                            int charWidth = widths[4 + ((labelChars[offset + pos] & 0xFF) << 1) + 1] & 0xFF;
                            if (lineWidth + charWidth < width) {
                                lineWidth += charWidth;
                                pos++;
                                continue;
                            }
                        }
                    }
                    if (pos >= length) {
                        to = length - 1;
                    }
                    if (escapeBreak == 0) {
                        if (g != null && pageNo == page) {
                            drawChars(g, labelChars, offset + from, to - from + 1, x, y, fontId);
                            y += lineHeight - 1;
                        }
                        from = to + 2;
                    }
                    if (++linesOnPage < 4 && escapeBreak == 0) {
                        continue lines;
                    }
                    linesOnPage = 0;
                    escapeBreak = 0;
                    pageNo++;
                    pageEnded = 1;
                    // When drawing, the scan stops once the requested page is complete.
                    if (g != null && pageNo > page) {
                        break lines;
                    }
                    continue lines;
                }
            }
            if (g != null && pageNo > page) {
                break;
            }
            paragraph++;
        } while (lastParagraph == -1 && paragraph < lineInfo.length || lastParagraph != -1 && paragraph <= lastParagraph);
        // Text that ends exactly on a page boundary adds no empty page. Empty text still counts as
        // one page.
        if (pageEnded == 0) {
            pageNo++;
        }
        return g == null ? pageNo : y;
    }

    public static boolean selectItem(int id, int flags) {
        if (id == -1) return false;
        activeIndex = id;
        musicFlags |= 0x00000001;
        // Flag 2 loops the track. Flag 4 forgets the last track so the same one restarts.
        BitStream.looping = (flags & 0x00000002) != 0;
        if ((flags & 0x00000004) != 0) lastId = -1;
        return true;
    }

    public static void saveSelection() {
        // A looping track that was the last one started is not restarted. The pending bit then
        // stays set.
        if ((musicFlags & 0x00000001) != 0 &&
                activeIndex != -1 &&
                (!BitStream.looping ||
                    activeIndex != lastId)) {
            musicFlags &= ~0x00000001;
            lastId = activeIndex;
            BitStream.stopMusic();
            // Track 3 is played from the key "/m3".
            StringBuffer key = new StringBuffer(4).append("/m").append(lastId);
            BitStream.playMusic(GameCanvas.mainApp, key.toString());
        }
    }

    public static void clearSelection() {
        BitStream.stopMusic();
        BitStream.looping = false;
        lastId = -1;
        activeIndex = -1;
        musicFlags &= ~0x00000001;
    }

    public static void loadStyles() {
        cellRowCounts = new int[36];
        short[] data = readShortArray(99);

        // Resource 99 holds ten shorts per mode, with modes counted from 1, so mode 3 reads
        // entries 20-29.
        int base = (GameCanvas.mode - 1) * 10;

        cellRowCounts[0] = data[base];
        cellRowCounts[1] = data[base + 1];
        cellRowCounts[4] = data[base + 2];
        cellRowCounts[31] = data[base + 3];
        cellRowCounts[5] = data[base + 4] & 0xFF;
        cellRowCounts[12] = data[base + 8];
        cellRowCounts[8] = data[base + 9] & 0xFF;
        cellRowCounts[26] = data[base + 5];
        short colorCode = data[base + 7];
        cellRowCounts[27] = data[base + 6];

        if (colorCode == 1) {
            cellRowCounts[7] = 0x00000000;
        } else if (colorCode == 2) {
            cellRowCounts[7] = 0x00FFFFFF;
        } else if (colorCode == 3) {
            cellRowCounts[7] = 0x00A66F85;
        } else {
            cellRowCounts[7] = 0x00EDEDE4;
        }
        // Track selection uses the values read above before the mode-specific layout flags are
        // set. Mode 3 then overrides the background afterwards.
        applyStyle(0);

        cellRowCounts[32] = 1;
        if (GameCanvas.mode == 1) {
            cellRowCounts[2] = 0x02200800;
            cellRowCounts[33] = 2;
        } else if (GameCanvas.mode == 2) {
            cellRowCounts[2] = 0x00000018;
            cellRowCounts[6] = 70;
            cellRowCounts[3] = 13;
        } else if (GameCanvas.mode == 3) {
            cellRowCounts[7] = 0x00FFFFFF;
            cellRowCounts[2] = 0x00200500;
            cellRowCounts[33] = 3;
        } else if (GameCanvas.mode == 4) {
            cellRowCounts[2] = 0x02203800;
            cellRowCounts[3] = 2;
        } else if (GameCanvas.mode == 5) {
            cellRowCounts[2] = 0x02201800;
            cellRowCounts[3] = 2;
        } else if (GameCanvas.mode == 6) {
            cellRowCounts[2] = 0x02203000;
            cellRowCounts[3] = 10;
        } else if (GameCanvas.mode == 7) {
            cellRowCounts[2] = 0x00200400;
            cellRowCounts[3] = 2;
        } else if (GameCanvas.mode == 8) {
            cellRowCounts[2] = 0x00005000;
        } else if (GameCanvas.mode == 9) {
            cellRowCounts[2] = 0x0A203800;
            cellRowCounts[3] = 2;
        } else if (GameCanvas.mode == 10) {
            cellRowCounts[2] = 0x00005000;
        } else if (GameCanvas.mode == 11) {
            cellRowCounts[2] = 0x02203000;
            cellRowCounts[3] = 2;
        } else if (GameCanvas.mode == 12) {
            cellRowCounts[2] = 0x02209800;
            cellRowCounts[3] = 1;
        } else if (GameCanvas.mode == 13) {
            cellRowCounts[13] = -1;
            cellRowCounts[2] = 0x02011800;
            cellRowCounts[3] = 1;
        } else if (GameCanvas.mode == 14) {
            cellRowCounts[2] = 0x02203000;
            cellRowCounts[3] = 2;
        } else if (GameCanvas.mode == 15) {
            cellRowCounts[2] = 0x02611800;
            cellRowCounts[33] = 0;
            cellRowCounts[6] = 28;
        } else {
            cellRowCounts[2] = 0x00001000;
            cellRowCounts[3] = 2;
        }

        layoutPage();
    }

    public static void applyStyle(int extraFlags) {
        if (activeIndex != cellRowCounts[26] && cellRowCounts[26] >= 0) {
            int loop = cellRowCounts[27] > 0 ? 2 : 0;
            // Entry 26 holds the track number offset by 86.
            selectItem(cellRowCounts[26] - 86, extraFlags | loop);
        } else {
            clearSelection();
        }
    }

    public static void release() {
        GameCanvas.flags &= ~0x4000;
        BitStream.releaseSprite(cachedFont);
        cachedFont = null;
        cellRowCounts = null;
        menuItems = null;
        if (cursorSprite != null) {
            cursorSprite.release();
            cursorSprite = null;
        }
        clearText();
        textBuffer = null;
        altInfo = null;
        unloadSlots();
        System.gc();
    }

    public static void layoutPage() {
        if (cellRowCounts == null) {
            return;
        }
        int rowHeight = getFontHeight(cellRowCounts[33]);
        // 24 pixels at the top are reserved. With screenHeight 320, softkeyHeight 20 and rowHeight
        // 16, (320-24-20)/16 gives 17 rows.
        int maxVisRows = (screenHeight - 24 - GameCanvas.softkeyHeight) / rowHeight;

        GameCanvas.flags &= ~0x18000;
        resetIndices();
        loadSlot(1, -1);
        if ((cellRowCounts[2] & 0x1000) != 0) {
            if (cellRowCounts[7] == 0xA66F85) {
                loadSlot(3, -1);
            }
            loadSlot(4, -1);
        }
        if ((cellRowCounts[2] & 0x0008) != 0) {
            cachedFont = loadFont(cellRowCounts[5], 0);
            if ((cellRowCounts[2] & 0x0080) != 0) {
                cellRowCounts[9] = -BitStream.getHeight(cachedFont);
            }
            if (cellRowCounts[19] == -1) {
                // The shift binds after the subtractions, so the whole difference is halved. The
                // same holds at the other "... >> 1" lines below.
                cellRowCounts[19] = screenHeight - GameCanvas.softkeyHeight - BitStream.getHeight(cachedFont) >> 1;
            }
        }
        if (cellRowCounts[8] != 0) {
            loadTextResource(cellRowCounts[8]);
            textBuffer = labelChars;
            altInfo = lineInfo;
        }
        if ((cellRowCounts[2] & 0xc00) != 0) {
            initScreen();
        }
        if ((cellRowCounts[2] & 0x2000) != 0) {
            cellRowCounts[2] |= 0x00008000;
            cellRowCounts[20] = 2;
            cellRowCounts[19] = 0;
            initMenuItems();
            cellRowCounts[18] = 0;
            cellRowCounts[13] = cellRowCounts[35] = menuItems.length;
            // List height is the rows plus the gaps between them. Five rows of 16 with a gap of 2
            // give 88.
            int listHeight = rowHeight * cellRowCounts[13] + cellRowCounts[20] * (cellRowCounts[13] - 1);
            int available = screenHeight - 24 - 6 - GameCanvas.softkeyHeight;
            if (listHeight > available) {
                cellRowCounts[2] |= 0x20000000;
                int top = 24;
                // When the list does not fit, it scrolls and shows this many rows. An available
                // height of 270 with rows of 16 and gaps of 2 gives (270-24)/18 = 13.
                cellRowCounts[35] = (available - top) / (rowHeight + cellRowCounts[20]);
                int used = top + (rowHeight * cellRowCounts[35] + cellRowCounts[20] * (cellRowCounts[35] - 1));
                cellRowCounts[16] = 27 + (available - used >> 1) + 8 + 2;
            } else {
                cellRowCounts[16] = 27 + (available - listHeight >> 1);
            }
            cellRowCounts[17] = 98;

            for (int index = 0; index < menuItems.length; index++) {
                // Entry 17 is the list width: at least 98, widened to the widest item plus
                // padding.
                int rowWidth = measureLine(cellRowCounts[33], menuItems[index] & 0xFF) + cellRowCounts[19] + 10;

                if (rowWidth > cellRowCounts[17]) {
                    cellRowCounts[17] = rowWidth;
                }
            }
        } else if ((cellRowCounts[2] & 0x4000) != 0) {
            cellRowCounts[2] |= 0x2000000;
            cellRowCounts[3] &= ~0x1;
            cellRowCounts[3] |= 0x2;
            // The wrapped line count is used only for centering here and is then replaced by 2.
            cellRowCounts[13] = drawWrappedText(null, cellRowCounts[12], 0, 0, 11, screenWidth, 0, cellRowCounts[33]);
            if (cellRowCounts[13] > maxVisRows) {
                cellRowCounts[16] = 24;
            } else {
                cellRowCounts[16] = screenHeight - GameCanvas.softkeyHeight - cellRowCounts[13] * rowHeight >> 1;
            }
            cellRowCounts[18] = 1;
            cellRowCounts[13] = 2;
        } else if ((cellRowCounts[2] & 0x10000) != 0) {
            // Packs the previous entry 13 in the top byte, the visible row count in the next byte
            // and the width in the low 16 bits.
            cellRowCounts[17] = ((cellRowCounts[13] & 0xFF) << 24) | ((maxVisRows & 0xFF) << 16) | screenWidth;
            cellRowCounts[14] = 0;
            cellRowCounts[13] = drawWrappedText(null, cellRowCounts[12], 0, 0, 11, cellRowCounts[17], 0, cellRowCounts[33]);
            if (cellRowCounts[13] >= maxVisRows) {
                cellRowCounts[16] = 24;
                // Entry 13 becomes the number of rows beyond the first screen, and 0x20000 marks
                // the text as scrolling.
                cellRowCounts[13] -= maxVisRows;
                cellRowCounts[2] |= 0x20000;
            } else {
                cellRowCounts[16] = 24 + (screenHeight - 24 - GameCanvas.softkeyHeight - cellRowCounts[19] - cellRowCounts[13] * rowHeight >> 1);
                cellRowCounts[13] = 0;
            }
        }

        if ((cellRowCounts[2] & 0x2000000) != 0) {
            cellRowCounts[28] = 1;
            cellRowCounts[29] = 2;
        } else if ((GameCanvas.flags & 0x00001000) == 0) {
            drawRangeMarkers(null, -1, -1, false);
        }
        cellRowCounts[2] |= 0x61;
        keyState = 0;
        pendingKey = 0;
        flags &= ~0x20000;
        GameCanvas.flags &= ~8;
    }

}
