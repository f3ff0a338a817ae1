import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Static renderer context shared by all drawing code. Text, fonts, numbers and sprite frames all
 * read these fields, so only one text, font set and origin is active at a time.
 */
public class SudokuScreen {

    // ------------------------------------------------------------
    // renderer context
    // ------------------------------------------------------------

    // screen dimensions
    public static int width;
    public static int height;

    // draw origin offset
    public static int originX;
    public static int originY;

    // position of the last drawn sprite frame
    public static int drawX;
    public static int pendingAction;
    public static int stateFlags;
    public static int activeIndex;
    // pressed key bits
    public static byte keyState;
    public static int lastId = 0;
    // small digit render buffer
    public static char[] digitBuffer;
    // 12x12 icon strip drawn for '@' escapes in text
    public static Sprite iconSheet;

    // current text lines
    public static char[] labelChars;
    // line metadata (high 16 bits length, low 16 bits start)
    public static int[] lineInfo;

    // text colour
    public static int inputTimer;
    // text shadow colour
    public static int keyState2;

    // current device font
    public static Font font;
    // font sheet per slot
    public static Sprite[] items;
    // parallel font metadata table
    public static Object[] fontData;

    // ------------------------------------------------------------
    // asset state
    // ------------------------------------------------------------

    private static int dirtyFlags = 0;
    private static int[] cachedIndices = null;
    private static Object[] cacheBuffer = null;

    public static byte[] pageBuffer;
    public static int fontLoadCount;
    public static int curY;
    public static int curX;
    public static int flags;
    public static int maxLineWidth;
    public static int boardX;
    public static int boardY;
    public static int charIndex;
    public static int cursorStyle;
    public static int cursorCode;
    public static int fontId;
    public static int currentIndex;
    public static int itemCount;
    public static int scrollOffset;
    public static int bottomMargin;
    public static char[] charSlots;
    public static int[] candidates;
    public static int lastMove = -1;
    private static int pendingKey = -1;
    private static int inputDelay = 0;
    public static Sprite cachedFont;
    public static Layer boardLayer;
    public static int[] cellRows;
    public static short[] markTable;
    public static char[] textBuffer;
    public static int[] cellRowCounts;
    public static int lineHeight;
    public static short[] noteTable;
    public static Sprite[] sprites;
    public static Object[] cachedImages;
    public static Object[] imageData;

    // ------------------------------------------------------------
    // layout/animation state
    // ------------------------------------------------------------

    public static int boundsLeft;
    public static int boundsRight;
    public static int blinkCounter;
    public static int blinkTimer;
    public static int markCount;
    public static int noteCount;
    public static int flashTimer;
    public static boolean autoNotes;
    public static int colorIndex;
    public static int difficulty;
    public static int depth;
    public static int spareCount;
    public static int cursorRow;
    public static int cursorColumn;
    public static Layer bottomOverlay;
    public static Layer cursorSprite;
    public static int[] advanceTable;
    public static int[] columnCounts;

    // ------------------------------------------------------------
    // level/data tables
    // ------------------------------------------------------------

    public static byte[] cellValues;
    public static byte[] solution;
    public static char[] inputChars;
    public static int[] digitOrder;
    public static int menuIndex;
    public static int menuCount;
    public static Sprite boardSprite;
    public static byte[] saveData;
    public static int timerValue;
    public static int scoreValue;
    public static long lastTime;
    public static int[] labelInfo;

    public static void resetIndices() {
        activeIndex = -2;
        stateFlags = -2;
    }

    public static void drawAligned(Graphics gfx, Sprite sprite, byte flags) {
        int w = BitStream.getWidth(sprite);
        int ht = BitStream.getHeight(sprite);
        int ix = 0;
        int iy = 0;
        // Bits 1 and 4 together centre vertically, 1 alone is top and 4 alone is bottom; 10 and
        // 8/2 do the same horizontally. For example, height 320 and image height 100 give iy =
        // 110.
        if ((flags & 5) == 5) iy = (height - ht) >> 1;
        else if ((flags & 1) != 0) iy = 0;
        else if ((flags & 4) != 0) iy = height - ht;
        if ((flags & 10) == 10) ix = (width - w) >> 1;
        else if ((flags & 8) != 0) ix = 0;
        else if ((flags & 2) != 0) ix = width - w;
        // Anchor 20 is TOP|LEFT, so ix/iy are the top-left corner before the origin offset.
        gfx.drawImage(sprite.images[0], ix + originX, iy + originY, 20);
    }

    public static void setStyleFlag(int flag, boolean on) {
        int f = 0;
        switch (flag) {
            case 8: case 53: f |= 1; break;
            case 1: f |= 4; break;
            case 6: f |= 8; break;
            case 2: f |= 16; break;
            case 5: f |= 32; break;
            case 49: f |= 20; break;
            case 51: f |= 36; break;
            case 55: f |= 24; break;
            case 57: f |= 40; break;
        }
        byte nv = keyState;
        // Bit 1 belongs only to codes 8 and 53; any other code clears it first, even one that maps
        // to no bits.
        if (flag != 8 && flag != 53) nv = (byte) (nv & -2);
        if (on) nv = (byte) (nv | f); else nv = (byte) (nv & ~f);
        if (keyState != nv) keyState = nv;
    }

    /**
     * Both ends are inclusive and hi must be at least lo; for example, (1, 9) yields 1..9.
     */
    public static int randomInRange(int lo, int hi) { return lo + Math.abs(BitStream.random.nextInt()) % (hi - lo + 1); }
    public static int clamp(int v, int lo, int hi) { if (v < lo) return lo; if (v > hi) return hi; return v; }

    /**
     * Draws one frame of an animation and returns true when targetFrame was clamped to the last
     * frame. The caller can use that to detect the end of the animation. The table stores
     * coordinates halved, so each byte is doubled; for example, 40 becomes 80 px.
     */
    public static boolean drawSpriteFrame(Graphics gfx, int x, int y, int frameIdx, int targetFrame, boolean loop, int flipBase, byte[] frameData, byte[] frameTable, Sprite spr) {
        int base = frameIdx << 2;
        boolean moved = false;
        int n = ((frameData[base + 1]) & 0xFF) - 1;
        if (targetFrame >= n) { targetFrame = n; moved = true; }
        // Skips the count byte and per-frame offsets of this record, then jumps 4 bytes per entry
        // to the selected frame.
        int pos = base + ((((frameData[base + 1]) & 0xFF)) + 3) + (((frameData[base + 3 + targetFrame]) & 0xFF) << 2);
        int flipBits = (frameData[pos++]) & 0xFF;
        int flip = 0;
        // Data bit 0 maps to transform 2 (mirror) and bit 1 to transform 1 (vertical flip); the
        // result is then XOR-ed with the caller's flip.
        if ((flipBits & 1) != 0) flip |= 2;
        if ((flipBits & 2) != 0) flip |= 1;
        int animFlip = flip ^ flipBase;
        // drawX and pendingAction keep the final screen position after the call returns.
        drawX = originX + x; pendingAction = originY + y;
        int extraIdx;
        // Without looping, the two offset bytes are skipped unread.
        if (!loop) { extraIdx = 0; pos += 2; }
        else {
            extraIdx = (((frameData[pos + 2]) & 0xFF) << 2) + 2;
            byte dx = frameData[pos++];
            // When mirrored, the offset is applied from the other side, so the frame width is
            // subtracted as well.
            if ((flipBase & 2) != 0) drawX -= dx + (((frameTable[extraIdx]) & 0xFF) << 1);
            else drawX += dx;
            byte dy = frameData[pos++];
            if ((flipBase & 1) != 0) pendingAction -= dy + (((frameTable[extraIdx + 1]) & 0xFF) << 1);
            else pendingAction += dy;
        }
        int fi = (((frameData[pos]) & 0xFF) << 2);
        int extra = (((frameTable[fi + 2]) & 0xFF) << 1);
        int sx = (((frameTable[fi++]) & 0xFF) << 1);
        int sy = (((frameTable[fi++]) & 0xFF) << 1);
        int sw = (((frameTable[fi++]) & 0xFF) << 1);
        int sh = (((frameTable[fi++]) & 0xFF) << 1);

        gfx.drawRegion(spr.images[0], sx, sy, sw, sh, animFlip, drawX, pendingAction, 20);
        return moved;
    }

    /**
     * Must run before loadFont, copyFontSlot or drawNumber. digitBuffer holds at most ten digits,
     * padding included.
     */
    public static void allocate(int count) {
        items = new Sprite[count];
        fontData = new Object[count];
        font = null;
        digitBuffer = new char[10];
    }

    public static void dispose() {
        // Runs while items and fontData are still set, because releaseSlot iterates over them.
        releaseSlot(-1);
        items = null;
        fontData = null;
        digitBuffer = null;
        if (iconSheet != null) { BitStream.releaseSprite(iconSheet); iconSheet = null; }
        clearText();
    }

    public static void loadFont(int slotId, int fontTable, int imageId) {
        if (slotId == -1) {
            // metrics taken from the device font
            items[slotId] = null;
            // 516 bytes = 4 header bytes + 256 characters × (glyph index, width). md[0] == 0 marks
            // the device-font slot everywhere else.
            byte[] md = new byte[516];
            fontData[slotId] = md;
            font = Font.getFont(0, 0, 8);
            md[0] = 0; md[1] = 0; md[2] = (byte) font.getHeight(); md[3] = 0;
            for (int ch = 32; ch < 256; ch++) {
                md[4 + ch * 2 + 1] = (byte) font.charWidth((char) ch);
            }
            return;
        }
        items[slotId] = loadSprite(fontTable, 0);
        ByteStream s = BitStream.openResource(imageId);
        // The 32-bit length prefix is little-endian.
        int n = (BitStream.readByte(s) & 0xFF) + ((BitStream.readByte(s) & 0xFF) << 8)
                + ((BitStream.readByte(s) & 0xFF) << 16) + ((BitStream.readByte(s) & 0xFF) << 24);
        fontData[slotId] = BitStream.readBytes(s, n);
        BitStream.close(s);
        byte[] md = (byte[]) fontData[slotId];
        // 69 = 4 + 32×2 + 1 and 435 = 4 + 215×2 + 1. This forces the widths of ' ' and '×' to 2;
        // those two characters are never drawn from the sheet.
        md[69] = 2; md[435] = 2;
    }

    public static void copyFontSlot(int dstSlot, int srcSlot, int paletteId) {
        items[dstSlot] = BitStream.applyPalette(items[srcSlot], loadPalette(paletteId), -1);
        // The destination shares the source's metadata array, so only the image is recoloured.
        fontData[dstSlot] = fontData[srcSlot];
    }

    /**
     * slotId -1 releases every slot. The current text is always cleared afterwards.
     */
    public static void releaseSlot(int slotId) {
        for (int i = 0; i < items.length; i++) {
            if (slotId == -1 || slotId == i) {
                if (items[i] != null) { BitStream.releaseSprite(items[i]); items[i] = null; }
                if (fontData[i] != null) {
                    byte[] md = (byte[]) fontData[i];
                    // slot backed by the device font: drop the shared Font
                    if (md[0] == 0 && font != null) {
                        font = null;
                        font = null;
                    }
                    fontData[i] = null;
                }
            }
        }
        clearText();
    }

    public static void clearText() {
        labelChars = null;
        lineInfo = null;
    }

    public static void setText(char[] chars, int[] infos) {
        labelChars = chars;
        lineInfo = infos;
    }

    public static int loadTextResource(int textResId) {
        ByteStream s = BitStream.openResource(textResId);
        byte[] enc = BitStream.readBytes(s, BitStream.getLength(s));
        BitStream.close(s);
        byte[] raw = null;
        labelChars = decodeText(enc, enc.length);
        enc = null;
        return splitLines();
    }

    /**
     * Packs each line as length << 16 | start, so starts and lengths must each fit in 16 bits. A 0
     * char ends the text early. For example, "ab\ncd\n" gives {0x00020000, 0x00020003}.
     */
    public static int splitLines() {
        lineInfo = null;
        if (labelChars == null) return 0;
        int end = labelChars.length;
        int pos = 0;
        int lines = 0;
        while (pos < end) {
            char c = labelChars[pos++];
            if (c == 0 || pos >= end) { lines++; break; }
            if (c == '\n') lines++;
        }
        if (lines > 0) {
            lineInfo = new int[lines];
            int line = 0;
            pos = 0;
            lineInfo[line] = 0;
            while (pos < end) {
                char c = labelChars[pos++];
                if (c == '\n' || c == 0 || pos >= end) {
                    // At this point the entry still holds only the start, so the subtraction
                    // yields the length without the terminator.
                    lineInfo[line] |= (pos - lineInfo[line] - 1) << 16;
                    line++;
                    if (line < lines) lineInfo[line] = pos;
                    if (c == 0) return lines;
                }
            }
            return lines;
        }
        return lines;
    }

    // ------------------------------------------------------------
    // measurement and drawing
    // ------------------------------------------------------------

    public static int getFontHeight(int slotId) {
        byte[] md = (byte[]) fontData[slotId];
        return md[2];
    }

    /**
     * Returns the character count, not pixels; measureLine gives the pixel width.
     */
    public static int getLineWidth(int lineIdx) {
        if (labelChars == null || lineIdx >= lineInfo.length) return 0;
        return lineInfo[lineIdx] >> 16;
    }

    public static int measureLine(int slotId, int lineIdx) {
        if (labelChars == null || lineIdx >= lineInfo.length) return 0;
        int n = lineInfo[lineIdx] >> 16;
        int start = lineInfo[lineIdx] & 0xFFFF;
        int w = 0;
        byte[] md = (byte[]) fontData[slotId];
        if (md[0] == 0) {
            return font.charsWidth(labelChars, start, n);
        }
        for (int i = 0; i < n; i++) {
            int c = labelChars[start + i] & 0xFF;
            // '@' plus the next character is one 12 px icon, counted only when iconSheet is
            // loaded.
            if (c == '@') {
                i++;
                if (iconSheet != null) w += 12;
            } else {
                byte vw = md[4 + (c << 1) + 1];
                if (vw != 0) w += vw + 0;
            }
        }
        return w;
    }

    /**
     * A width other than -1 centres the glyph in a cell of that width. A glyph with zero width
     * leaves x unchanged, and a null gfx only measures.
     */
    public static int drawChar(Graphics gfx, char ch, int x, int y, int slotId, int width) {
        int code = ch & 0xFF;
        byte[] md = (byte[]) fontData[slotId];
        byte w = md[4 + (code << 1) + 1];
        if (w > 0) {
            if (width != -1) x += (width - w) >> 1;
            if (ch != ' ' && ch != '\u00d7' && gfx != null && md[0] != 0) {
                byte cw = md[1];
                byte ch2 = md[2];
                int idx = (md[4 + (code << 1) + 0]) & 0xFF;
                // Glyph index to sheet cell; with 16 columns, index 35 is row 2, column 3.
                int row = idx / md[3];
                int col = (idx - row * md[3]) * cw;
                gfx.drawRegion(items[slotId].images[0], col, row * ch2, cw, ch2, 0, originX + x, originY + y, 20);
            }
            x += w + 0;
        }
        return x;
    }

    /**
     * extent packs lineCount << 24 | maxRows << 16 | wrapWidth; for example, (2 << 24) | (3 << 16)
     * | 120. In wrapFlags, the low byte is alignment (11 centres x, 15 centres both) and byte 1 is
     * the row gap. Byte 2 picks the return value: 0 returns y after the rows, otherwise the end x
     * of the last text. A null gfx returns the wrapped row count instead.
     */
    public static int drawWrappedText(Graphics gfx, int lineIdx, int x, int y, int wrapFlags, int extent, int skip, int slotId) {
        int lineCountOverride = extent >> 24;
        int maxLines = (extent >> 16) & 255;
        int wrapWidth = extent & 65535;
        if (labelChars == null) return 0;
        int n = 0;
        int result;
        byte[] md = (byte[]) fontData[slotId];
        int row = md[2] + 0;
        // The override applies only when it stays within the text; otherwise all remaining lines
        // are used.
        int endLine = lineCountOverride > 0 && lineIdx + lineCountOverride <= lineInfo.length ? lineIdx + lineCountOverride : lineInfo.length;
        byte gap = (byte)((wrapFlags >> 8) & 255);
        n = lineInfo[lineIdx] >> 16;
        int start = lineInfo[lineIdx] & 0xFFFF;
        // wrapped rows processed so far
        int line = 0;
        if (wrapWidth != 0) {
            for (;;) {
                int lineStart = 0;
                int lastBreak = 0;
                result = x;
                if (n == 0) {
                    // Rows before skip are counted but neither drawn nor advanced.
                    if (gfx != null && (endLine == 0 || (endLine != 0 && line >= skip))) {
                        y += row + gap;
                        if (endLine != 0 && maxLines != 0 && --maxLines <= 0) return (wrapFlags >> 16 & 255) == 0 ? y : result;
                    }
                    line++;
                }
                while (lineStart < n) {
                    int lineY = y;
                    int lineW = 0;
                    int lastBreakW = 0;
                    result = 0;
                    int i;
                    for (i = lineStart; i < n; i++) {
                        char c = labelChars[start + i];
                        // Placeholder and blanked characters take no width.
                        if (c == '§' || c == '~') continue;
                        if (c == '@') {
                            i++;
                            lineW += 12;
                        }
                        else if (c == ' ') {
                            lastBreakW = lineW;
                            // Remembers the character before the space; lineStart = lastBreak + 2
                            // then skips the space itself.
                            lastBreak = i - 1;
                            byte cw = md[4 + ((c & 0xFF) << 1) + 1];
                            lineW += cw + 0;
                        } else {
                            byte cw = md[4 + ((c & 0xFF) << 1) + 1];
                            lineW += cw + 0;
                        }
                        if (lineW >= wrapWidth) break;
                    }
                    // The remainder fits, so the whole rest becomes this row.
                    if (i >= n) { lastBreak = n - 1; lastBreakW = lineW; }
                    if (gfx != null && (endLine == 0 || (endLine != 0 && line >= skip))) {
                        int drawLen = lastBreak - lineStart + 1;
                        int drawX = lineW;
                        switch (wrapFlags & 255) {
                            case 11: drawX = x - (lastBreakW >> 1); break;
                            case 15: drawX = x - (lastBreakW >> 1); lineY = y - (row + gap >> 1); break;
                        }
                        result = drawChars(gfx, labelChars, start + lineStart, drawLen, drawX, lineY, slotId);
                        y += row + gap;
                        if (endLine != 0 && maxLines != 0 && --maxLines <= 0) return (wrapFlags >> 16 & 255) == 0 ? y : result;
                    }
                    lineStart = lastBreak + 2;
                    line++;
                }
                if (++lineIdx < endLine) {
                    n = lineInfo[lineIdx] >> 16;
                    start = lineInfo[lineIdx] & 0xFFFF;
                } else break;
            }
        } else {
            // Without a wrap width, only the single line lineIdx is drawn.
            int drawX = x;
            result = x;
            int w = measureLine(slotId, lineIdx);
            switch (wrapFlags & 255) {
                case 11: drawX -= w >> 1; break;
                case 15: drawX -= w >> 1; y -= row >> 1; break;
            }
            if (gfx != null) {
                result = drawChars(gfx, labelChars, start, n, drawX, y, slotId);
            }
            y += row + gap;
        }
        if (gfx != null) return (wrapFlags >> 16 & 255) == 0 ? y : result;
        return line;
    }

    public static int drawChars(Graphics gfx, char[] buf, int off, int len, int x, int y, int slotId) {
        int sx = x + originX, sy = y + originY;
        int count = off + len;
        byte[] md = (byte[]) fontData[slotId];
        if (md[0] == 0) {
            StringBuffer sb = new StringBuffer(count);
            // The device-font path draws icons first and the string after the last icon, so icons
            // are expected before the text.
            int iconX = sx;
            for (int i = off; i < count; i++) {
                char ch = buf[i];
                if (ch == '@') {
                    i++;
                    // The letter after '@' selects a 12 px icon; 'a' is 0 and 'c' starts at x =
                    // 24.
                    int ic = buf[i] - 97;
                    if (iconSheet != null) {
                        gfx.drawRegion(iconSheet.images[0], ic * 12, 0, 12, 12, 0, sx, sy - 2, 20);
                        sx += 12 + 1;
                        iconX = sx;
                    }
                } else {
                    if (ch == '§' || ch == '~') continue;
                    sb.append(ch);
                    sx += font.charWidth(ch);
                }
            }
            String s = sb.toString();
            // The shadow is drawn one pixel down-right first, then the main colour over it.
            gfx.setColor(keyState2);
            gfx.drawString(s, iconX + 1, sy + 1, 20);
            gfx.setColor(inputTimer);
            gfx.drawString(s, iconX, sy, 20);
        } else {
            byte hbox = md[1];
            byte vbox = md[2];
            for (int i = off; i < count; i++) {
                int ch = buf[i] & 0xFF;
                if (ch == '@') {
                    i++;
                    int ic = buf[i] - 97;
                    if (iconSheet != null) {
                        gfx.drawRegion(iconSheet.images[0], ic * 12, 0, 12, 12, 0, sx, sy, 20);
                        sx += 12;
                    }
                } else if (ch != '§' && ch != '~') {
                    byte vw = md[4 + (ch << 1) + 1];
                    if (vw != 0) {
                        if (ch != ' ' && ch != '×') {
                            int idx = (md[4 + (ch << 1) + 0]) & 0xFF;
                            int row = idx / md[3];
                            int col = (idx - row * md[3]) * hbox;
                            gfx.drawRegion(items[slotId].images[0], col, row * vbox, hbox, vbox, 0, sx, sy, 20);
                        }
                        sx += vw + 0;
                    }
                }
            }
        }
        // The result is relative to the origin, matching the x passed in.
        return sx - originX;
    }

    public static int drawNumber(Graphics gfx, int value, int x, int y, int minDigits, boolean space, int width, int slotId) {
        int cnt = 0;
        int sx = x + originX, sy = y + originY;
        if (value == 0) digitBuffer[cnt++] = '0';
        else while (value > 0) { digitBuffer[cnt++] = (char)(48 + value % 10); value /= 10; }
        // Pads with leading zeros; for example, 42 with minDigits 4 is stored "2400" and drawn
        // "0042".
        if (minDigits > 0 && minDigits - cnt > 0) for (int i = 0; i < Math.min(minDigits - cnt, 10); i++) digitBuffer[cnt++] = '0';
        // Returns before any font lookup, so fillPlaceholders can fill digitBuffer without a
        // loaded slot.
        if (width == -2) return cnt;
        byte[] md = (byte[]) fontData[slotId];
        if (md[0] == 0) {
            StringBuffer sb = new StringBuffer(10);
            while (--cnt >= 0) sb.append(String.valueOf(digitBuffer[cnt]));
            String s = sb.toString();
            if (width != -1) sx += (width - font.stringWidth(s)) >> 1;
            if (gfx != null) {
                if (space) {
                    gfx.setColor(keyState2);
                    gfx.drawString(s, sx + 1, sy + 1, 20);
                    gfx.setColor(inputTimer);
                }
                gfx.drawString(s, sx, sy, 20);
            }
            sx += font.stringWidth(s);
        } else {
            if (width != -1) {
                int w = 0; for (int i = cnt; --i >= 0;) { byte wd = md[4 + (digitBuffer[i] << 1) + 1]; if (wd != 0) w += wd + 0; }
                sx += (width - w) >> 1;
            }
            while (--cnt >= 0) {
                char ch = digitBuffer[cnt];
                byte vw = md[4 + (ch << 1) + 1];
                if (vw == 0) continue;
                if (gfx != null) {
                    byte hbox = md[1];
                    byte vbox = md[2];
                    int idx = (md[4 + (ch << 1) + 0]) & 0xFF;
                    int row = idx / md[3];
                    int col = (idx - row * md[3]) * hbox;
                    gfx.drawRegion(items[slotId].images[0], col, row * vbox, hbox, vbox, 0, sx, sy, 20);
                }
                sx += vw + 0;
            }
        }
        return sx - originX;
    }

    // ------------------------------------------------------------
    // template substitution
    // ------------------------------------------------------------

    public static void fillPlaceholders(int lineIdx, int slot, int intVal, String strVal) {
        boolean found = false;
        int n = 0;
        boolean gap = false;
        int lit = 0;
        char[] s = null;
        int j = 0;
        if (strVal == null) {
            lit = drawNumber(null, intVal, 0, 0, 0, true, -2, 0);
        } else {
            s = strVal.toCharArray();
        }
        int idx = 0;
        outer:
        for (int i = lineIdx; i < lineInfo.length; i++) {
            n = lineInfo[i] >> 16;
            int p = lineInfo[i] & 0xFFFF;
            for (j = 0; j < n; j++) {
                char ch = labelChars[p + j];
                if (ch == '~') {
                    if (idx == slot) {
                        found = true;
                        if (strVal == null) {
                            // The first '~' receives the most significant digit, because the
                            // buffer is stored in reverse.
                            lit--;
                            if (lit >= 0) labelChars[p + j] = digitBuffer[lit];
                            else labelChars[p + j] = '§';
                        } else {
                            if (lit < strVal.length()) labelChars[p + j] = s[lit++];
                            else labelChars[p + j] = '§';
                        }
                    } else if (!gap) gap = true;
                }
                else if (found) break outer;
                else if (gap) { gap = false; idx++; }
            }
            // Stops at the end of the line holding the filled run, even if the run would continue.
            if (found) break outer;
        }
    }

}
