/*
 * Runs a 9x9 digit-placement game on MIDP. Its parts are text drawn with bitmap or device fonts
 * from line tables, resource slots, a paged message box, menu screens chosen by GameCanvas.mode,
 * the board screen driven by boardState, a checksummed save record and a backtracking solver. Each
 * frame the canvas calls updateMenuScreen or updateBoard and then the matching paint method.
 * queueKey and queueBoardKey store a key for the next update. All state is static: text routines
 * read labelChars and lineInfo, so each text set is swapped in with setText first. Slots need
 * loadSlot, and saveData needs initState, before screens use them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SudokuScreen {

    // ------------------------------------------------------------
    // renderer context
    // ------------------------------------------------------------

    // screen dimensions
    public static int width;
    /**
     * Logical size used by all layout arithmetic. Full-screen clears use GameCanvas.screenWidth
     * and screenHeight instead.
     */
    public static int height;

    // draw origin offset
    public static int originX;
    /**
     * Added to every drawing position, so layout code works in coordinates relative to this
     * offset. drawChars, drawNumber and drawTimeText subtract originX again from the x they
     * return, so that value can feed the next call directly.
     */
    public static int originY;

    // position of the last drawn sprite frame
    public static int drawX;
    public static int drawY;
    /**
     * stateFlags and activeIndex are only ever set, both to -2, by resetIndices. That runs
     * whenever a layout, a message page or a screen changes.
     */
    public static int stateFlags;
    public static int activeIndex;
    // pressed key bits
    public static byte keyState;
    /**
     * Track most recently started by startRequestedTrack. With -1, the next request starts even
     * while looping is on.
     */
    public static int lastTrack = -1;
    // small digit render buffer
    public static char[] digitBuffer;
    // 12x12 icon strip drawn for '@' escapes in text
    public static Sprite iconSheet;

    // current text lines
    public static char[] labelChars;
    // line metadata (high 16 bits length, low 16 bits start)
    public static int[] lineInfo;

    // text colour
    public static int textColor;
    // text shadow colour
    public static int textShadowColor;

    // current device font
    public static Font font;
    // font sheet per slot
    public static Sprite[] fontSheets;
    // parallel font metadata table
    public static Object[] fontData;

    // ------------------------------------------------------------
    // asset state
    // ------------------------------------------------------------

    public static byte[] pageBuffer;
    /**
     * Written by onDialogResult and onBoardDialogResult: 3 when an accepted choice was handled, 4
     * otherwise. updateMessage reads it in state 33 and sets it back to 0 once it moves to a
     * follow-up page.
     */
    public static int messageResult;
    /**
     * Shared flag word for the menu key queue and the board. Board bits used here: 0x4 clear the
     * screen on the next paint, 0x8 repaint, 0x20 dialog open, 0x100 pending cell clear, 0x400
     * input locked until a check finishes, 0x8000 notes allowed, 0x10000 tutorial run, 0x20000 key
     * queued, 0x40000 cursor moved.
     */
    public static int flags;
    public static int messageWidth;
    public static int boardX;
    public static int boardY;
    /**
     * Message box state. 30 loads the text. 31 is loaded and waits for the caller to move it to
     * 32, and 32 moves on to 34. 34 shows pages and takes keys, 33 waits for a dialog result, and
     * 35 closes. Result 5 moves to 36, which updateMessage leaves untouched.
     */
    public static int messageState;
    /**
     * First text line that drawText shows when the text has no choice header; -1 shows every line.
     */
    public static int messageParagraph;
    /**
     * Packed choice state; drawText shows the layout. The value 0x01000000 marks a follow-up
     * paragraph and switches header parsing off.
     */
    public static int choiceState;
    /**
     * Font slot used for message text and for page-count layout.
     */
    public static int fontId;
    public static int messagePage;
    /**
     * Number of four-line pages in the current message, from drawText called without a Graphics.
     */
    public static int messagePageCount;
    /**
     * Set from an '@' escape at the start of a message page. drawMessageIcon draws slot 8 or 9,
     * and only for values 0 and 1.
     */
    public static int messageIcon;
    public static int messageHeight;
    /**
     * Board text lines from resource 70, kept so they can be swapped back in after a dialog
     * replaced the current text.
     */
    public static char[] boardText;
    public static int[] candidates;
    /**
     * Mode the canvas switches to when the board closes in states 5, 8 or 10. It is set through
     * getReturnMode.
     */
    public static int returnMode = -1;
    /**
     * Last queued key code. queueKey and queueBoardKey set it together with flag 0x20000, which
     * tells the next update the key is new.
     */
    private static int pendingKey = -1;
    /**
     * Logo sprite owned by the menu screen; releaseMenuScreen frees it.
     */
    public static Sprite logoSprite;
    /**
     * Cursor animation drawn over the active board cell, sharing the tables of slot 0.
     */
    public static Layer cursorLayer;
    /**
     * Cursor row per side, indexed by saveData[3]. cursorColumns holds the matching column.
     */
    public static int[] cursorRows;
    /**
     * Menu screen text and its line table. paintMenuScreen swaps them back in with setText before
     * each paint.
     */
    public static char[] screenText;
    /**
     * Per-screen state of 36 ints created by openMenuScreen, where the meaning of each entry is
     * listed.
     */
    public static int[] screenState;
    /**
     * Message font height, cached by setupLayout.
     */
    public static int lineHeight;
    /**
     * Tile rectangle tables per slot, read by readTileTable; the entry is null when the slot has
     * none.
     */
    public static Object[] slotTileTables;

    // ------------------------------------------------------------
    // layout/animation state
    // ------------------------------------------------------------

    public static int boardState;
    /**
     * Counts drawGrid calls. Every second call advances the fade step of player digits.
     */
    public static int fadeCounter;
    /**
     * Frames of cursor blink after a move or an entry. It is set to 14 and counted down in
     * updateBoard.
     */
    public static int blinkTimer;
    /**
     * True while the selected empty cell takes note digits instead of a value.
     */
    public static boolean editingNotes;
    /**
     * Font slot for the choice arrow glyphs in drawText.
     */
    public static int colorIndex;
    /**
     * Copy of saveData[1], the game kind, taken when the board starts. It becomes 5 once an edited
     * puzzle is accepted.
     */
    public static int gameMode;
    /**
     * Current recursion depth of solve; maxDepth keeps the deepest level reached.
     */
    public static int depth;
    /**
     * Second cursor layer showing which action the cell allows; animation -1 hides it.
     */
    public static Layer cursorOverlay;
    /**
     * Animated layer on the mode 3 title screen, released with the menu screen.
     */
    public static Layer titleLayer;
    /**
     * Cursor column per side, indexed by saveData[3], with values 0 to 8.
     */
    public static int[] cursorColumns;

    // ------------------------------------------------------------
    // level/data tables
    // ------------------------------------------------------------

    public static byte[] cellValues;
    /**
     * 81 bytes. The low nibble holds the solved digit, and bit 0x10 marks a given cell that play
     * cannot change.
     */
    public static byte[] solution;
    /**
     * Line table for boardText.
     */
    public static int[] boardLineInfo;
    /**
     * Number of entries drawActionMenu placed in menuItems. Number keys 1 to menuCount pick them.
     */
    public static int menuCount;
    /**
     * Digit sheet chosen in setupBoard from saveData[10]. It stays null for two-player games,
     * which pick sheet 14 or 15 per cell.
     */
    public static Sprite digitSheet;
    /**
     * 388-byte save record. Offsets used: 0 flag bits, 1 game kind, 2 page, 3 active side, 4
     * solved-level count (2 bytes), 6 hint count, 7 and 8 puzzle variant, 9 score, 10 digit style,
     * 11 and 15 side timers, 19 level, 20 to 22 stored variant and stage, 23 level marks, 43 and
     * 124 two 81-cell grids, and 205 to the end note bits.
     */
    public static byte[] saveData;
    /**
     * Holds the start time while solving, then the elapsed milliseconds once a solve succeeds.
     */
    public static long solveMillis;
    /**
     * Line table for messageText.
     */
    public static int[] messageLineInfo;
    /**
     * Message option bits. 1 wants a repaint. 4 makes closing set screenState[2] bit 2, and 8
     * makes it set bit 4. 0x10 preselects choice 0, and 0x20 makes the two soft keys pick the
     * choice.
     */
    public static int messageFlags;
    /**
     * Text resource id of the open message, also passed to the dialog result handlers to pick the
     * action.
     */
    public static int messageTextId;
    /**
     * When non-zero, paragraph p is shown by drawLines only if bit p is set.
     */
    public static int lineMask;
    public static char[] messageText;
    /**
     * Track waiting to be started by startRequestedTrack; -1 when none.
     */
    public static int requestedTrack = -1;
    /**
     * Bit 1 marks a request that has not started yet.
     */
    private static int musicFlags = 0;
    /**
     * Menu entries. The low byte is a text line, and the high byte, taken with >> 8, is the mode
     * to open. On the board the same array holds the action ids drawActionMenu lists.
     */
    public static short[] menuItems;
    public static int[] screenLineInfo;
    /**
     * Sprite per resource slot, filled by loadSlot and released by unloadSlot.
     */
    public static Sprite[] spriteSheets;
    /**
     * Animation tables per slot, read whole by readBytes.
     */
    public static Object[] slotAnimData;
    /**
     * loadSlot reads three ids per slot, so slotResourceIds needs 3 * 21 = 63 entries.
     */
    static final int NUM_SLOTS = 21;
    /**
     * Ids from resource 98: a sprite, a tile table and animation data for each slot, with -1 for
     * none.
     */
    public static short[] slotResourceIds;
    /**
     * Frames left before a held direction repeats; queueBoardKey sets 7.
     */
    public static int keyDelay;
    /**
     * Index of the cell chosen for entry, or -1. markPeers also stores the highlighted cell here.
     */
    public static int selectedCell;
    /**
     * Frames until the move check runs after a digit was entered.
     */
    public static int moveCheckDelay;
    /**
     * Frames between scripted steps in the tutorial, solution reveal and hint states.
     */
    public static int stepDelay;
    /**
     * Step counter of the scripted board states 9, 11 and 18.
     */
    public static int step;
    /**
     * Frames the cursor overlay stays visible after a move; set to 42.
     */
    public static int cursorTimer;
    private static final int UI_PANEL_FILL = 15592932;
    private static final int MARKED_CELL_COLOR = 11579568;
    // ---Solver state---
    // (9 rows*9 cols) * 11 values(9 candidates + count + solved value) = 891.
    public static int maxDepth;

    /**
     * Marks the cached indices stale by setting both to -2.
     */
    public static void resetIndices() {
        activeIndex = -2;
        stateFlags = -2;
    }

    /**
     * Draws frame 0 of a sprite aligned by flag bits. 1 is top and 4 bottom, with both together
     * centring vertically. 8 is left and 2 right, with both together centring horizontally. For
     * example, 14 centres horizontally at the bottom and 15 centres on both axes. With no bit for
     * an axis, the sprite sits at 0 on it.
     */
    public static void drawAligned(Graphics gfx, Sprite sprite, byte flags) {
        int w = BitStream.getWidth(sprite);
        int ht = BitStream.getHeight(sprite);
        int ix = 0;
        int iy = 0;
        if ((flags & 5) == 5) iy = (height - ht) >> 1;
        else if ((flags & 1) != 0) iy = 0;
        else if ((flags & 4) != 0) iy = height - ht;
        if ((flags & 10) == 10) ix = (width - w) >> 1;
        else if ((flags & 8) != 0) ix = 0;
        else if ((flags & 2) != 0) ix = width - w;
        // ix/iy are the top-left corner before the origin offset.
        gfx.drawImage(sprite.images[0], ix + originX, iy + originY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Turns one key event into keyState bits: 1 fire, 4 up, 8 down, 16 left, 32 right. Keys 1, 3,
     * 7 and 9 set two bits, e.g. key 1 gives 20, left plus up. A release clears only that key's
     * bits, so another held direction survives.
     */
    public static void updateKeyState(int key, boolean pressed) {
        int f = 0;
        switch (key) {
            case Canvas.FIRE: case Canvas.KEY_NUM5: f |= 1; break;
            case Canvas.UP: f |= 4; break;
            case Canvas.DOWN: f |= 8; break;
            case Canvas.LEFT: f |= 16; break;
            case Canvas.RIGHT: f |= 32; break;
            case Canvas.KEY_NUM1: f |= 20; break;
            case Canvas.KEY_NUM3: f |= 36; break;
            case Canvas.KEY_NUM7: f |= 24; break;
            case Canvas.KEY_NUM9: f |= 40; break;
        }
        byte nv = keyState;
        // Any non-fire event clears the fire bit, so fire never stays combined with a direction.
        if (key != Canvas.FIRE && key != Canvas.KEY_NUM5) nv = (byte) (nv & -2);
        if (pressed) nv = (byte) (nv | f); else nv = (byte) (nv & ~f);
        if (keyState != nv) keyState = nv;
    }

    /**
     * Both bounds are inclusive: randomInRange(0, 39) gives one of 40 values.
     */
    public static int randomInRange(int lo, int hi) { return lo + Math.abs(BitStream.random.nextInt()) % (hi - lo + 1); }
    public static int clamp(int v, int lo, int hi) { if (v < lo) return lo; if (v > hi) return hi; return v; }

    /**
     * Draws one frame of an animation. animTable keeps 4-byte headers at animation << 2, with the
     * frame count in byte 1. Each frame record holds flip bits, an x and y offset and a tile
     * index. The tile table gives the source rectangle's x, y, width and height, each stored
     * halved. Returns true when targetFrame had to be clamped to the last frame, which callers can
     * test as the end of the animation.
     */
    public static boolean drawSpriteFrame(Graphics gfx, int x, int y, int animation, int targetFrame, boolean withOffset, int flipBase, byte[] animTable, byte[] tileTable, Sprite spr) {
        int base = animation << 2;
        boolean moved = false;
        int n = ((animTable[base + 1]) & 0xFF) - 1;
        if (targetFrame >= n) { targetFrame = n; moved = true; }
        // The record lies past the count-dependent list, at base + count + 3 plus four bytes per
        // entry. The entry is picked by the byte listed for this frame.
        int pos = base + ((((animTable[base + 1]) & 0xFF)) + 3) + (((animTable[base + 3 + targetFrame]) & 0xFF) << 2);
        int flipBits = (animTable[pos++]) & 0xFF;
        int flip = 0;
        // Record bit 0 becomes MIDP's TRANS_MIRROR (2) and bit 1 TRANS_MIRROR_ROT180 (1), a
        // vertical flip. flipBase is combined by XOR, so flipping an already flipped frame
        // restores it.
        if ((flipBits & 1) != 0) flip |= 2;
        if ((flipBits & 2) != 0) flip |= 1;
        int animFlip = flip ^ flipBase;
        // drawX and drawY keep the final screen position after the call returns.
        drawX = originX + x; drawY = originY + y;
        int extraIdx;
        // Unless withOffset is set, the two offset bytes are skipped unread.
        if (!withOffset) { extraIdx = 0; pos += 2; }
        else {
            // Tile record of this frame, moved 2 bytes on to its width and height. A flipped frame
            // is mirrored around its own size: x becomes x - dx - 2 * stored width.
            extraIdx = (((animTable[pos + 2]) & 0xFF) << 2) + 2;
            byte dx = animTable[pos++];
            if ((flipBase & 2) != 0) drawX -= dx + (((tileTable[extraIdx]) & 0xFF) << 1);
            else drawX += dx;
            byte dy = animTable[pos++];
            if ((flipBase & 1) != 0) drawY -= dy + (((tileTable[extraIdx + 1]) & 0xFF) << 1);
            else drawY += dy;
        }
        // Tile rectangle of this frame; all four values are stored halved, hence the << 1.
        int fi = (((animTable[pos]) & 0xFF) << 2);
        int sx = (((tileTable[fi++]) & 0xFF) << 1);
        int sy = (((tileTable[fi++]) & 0xFF) << 1);
        int sw = (((tileTable[fi++]) & 0xFF) << 1);
        int sh = (((tileTable[fi++]) & 0xFF) << 1);

        gfx.drawRegion(spr.images[0], sx, sy, sw, sh, animFlip, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        return moved;
    }

    /**
     * Creates count empty font slots and the 10-character digit buffer. drawNumber,
     * fillPlaceholders and drawTimeText all share that buffer. Must run before loadFont.
     */
    public static void allocateFonts(int count) {
        fontSheets = new Sprite[count];
        fontData = new Object[count];
        font = null;
        digitBuffer = new char[10];
    }

    public static void releaseFonts() {
        // Runs while fontSheets and fontData are still set, because releaseFontSlot iterates over them.
        releaseFontSlot(-1);
        fontSheets = null;
        fontData = null;
        digitBuffer = null;
        if (iconSheet != null) { BitStream.releaseSprite(iconSheet); iconSheet = null; }
        clearText();
    }

    /**
     * Fills a font slot. In the metrics, byte 0 being zero marks a device-font slot, byte 1 is the
     * glyph cell width, byte 2 the height and byte 3 the glyphs per sheet row. Two bytes per
     * character code follow: glyph index, then advance width. With metricsId -1 the table is built
     * from the small system font and no sheet is loaded.
     */
    public static void loadFont(int slotId, int spriteId, int metricsId) {
        if (metricsId == -1) {
            // metrics taken from the device font
            fontSheets[slotId] = null;
            // 4 header bytes plus 2 for each of the 256 codes.
            byte[] md = new byte[516];
            fontData[slotId] = md;
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            md[0] = 0; md[1] = 0; md[2] = (byte) font.getHeight(); md[3] = 0;
            // Only advance widths are stored. Codes below 32 keep width 0, so drawChar and
            // measureLine skip them.
            for (int ch = 32; ch < 256; ch++) {
                md[4 + ch * 2 + 1] = (byte) font.charWidth((char) ch);
            }
            return;
        }
        fontSheets[slotId] = loadSpriteSheet(spriteId, 0);
        ByteStream s = BitStream.openResource(metricsId);
        // Four-byte little-endian length of the metrics that follow.
        int n = (BitStream.readByte(s) & 0xFF) + ((BitStream.readByte(s) & 0xFF) << 8)
                + ((BitStream.readByte(s) & 0xFF) << 16) + ((BitStream.readByte(s) & 0xFF) << 24);
        fontData[slotId] = BitStream.readBytes(s, n);
        BitStream.close(s);
        byte[] md = (byte[]) fontData[slotId];
        md[69] = 2; md[435] = 2;
    }

    /**
     * Recolours the source sheet with a palette into the destination slot. The metrics array is
     * shared by reference, so both slots measure alike.
     */
    public static void copyFontSlot(int dstSlot, int srcSlot, int paletteId) {
        fontSheets[dstSlot] = BitStream.applyPalette(fontSheets[srcSlot], loadPalette(paletteId), -1);
        fontData[dstSlot] = fontData[srcSlot];
    }

    /**
     * Releases one slot, or every slot for -1. It always clears the current text as well.
     */
    public static void releaseFontSlot(int slotId) {
        for (int i = 0; i < fontSheets.length; i++) {
            if (slotId == -1 || slotId == i) {
                if (fontSheets[i] != null) { BitStream.releaseSprite(fontSheets[i]); fontSheets[i] = null; }
                if (fontData[i] != null) {
                    byte[] md = (byte[]) fontData[i];
                    // slot backed by the device font: drop the shared Font
                    if (md[0] == 0 && font != null) {
                        font = null;
                    }
                    fontData[i] = null;
                }
            }
        }
        clearText();
    }

    /**
     * Drops the current text; measureLine and drawWrappedText then return 0.
     */
    public static void clearText() {
        labelChars = null;
        lineInfo = null;
    }

    /**
     * Installs text and line tables by reference. Callers keep their own references and swap them
     * back in before drawing, because only one text set is current at a time.
     */
    public static void setText(char[] chars, int[] infos) {
        labelChars = chars;
        lineInfo = infos;
    }

    /**
     * Loads and decodes a text resource into labelChars, builds lineInfo and returns the line
     * count.
     */
    public static int loadTextResource(int textResId) {
        ByteStream s = BitStream.openResource(textResId);
        byte[] enc = BitStream.readBytes(s, BitStream.getLength(s));
        BitStream.close(s);
        labelChars = decodeText(enc, enc.length);
        enc = null;
        return splitLines();
    }

    /**
     * Splits labelChars at newline and NUL. The first pass counts lines and the second stores
     * start | length << 16. For 'ab', newline, 'cd', NUL it returns 2 with entries 2 << 16 | 0 and
     * 2 << 16 | 3. Text after the first NUL is ignored, and empty text leaves lineInfo null.
     */
    public static int splitLines() {
        lineInfo = null;
        if (labelChars == null) return 0;
        int end = labelChars.length;
        int pos = 0;
        int lines = 0;
        while (pos < end) {
            char c = labelChars[pos++];
            // A NUL, or the last character, ends the count.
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
                    // yields the length without the terminator. A last line without one keeps
                    // its last character.
                    lineInfo[line] |= (pos - lineInfo[line] - (c == '\n' || c == 0 ? 1 : 0)) << 16;
                    line++;
                    // The next line starts just past the terminator.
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
        // Glyph height, from byte 2 of the slot's metrics.
        byte[] md = (byte[]) fontData[slotId];
        return md[2];
    }

    public static int getLineLength(int lineIdx) {
        if (labelChars == null || lineIdx >= lineInfo.length) return 0;
        return lineInfo[lineIdx] >> 16;
    }

    /**
     * Width in pixels of one text line. Device-font slots ask the Font for the raw characters,
     * escapes included. Bitmap slots add advance widths and count an '@' escape plus its letter as
     * one 12-pixel icon when iconSheet exists.
     */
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
            if (c == '@') {
                i++;
                if (iconSheet != null) w += 12;
            } else {
                byte vw = md[4 + (c << 1) + 1];
                if (vw != 0) w += vw;
            }
        }
        return w;
    }

    /**
     * Draws one character, or measures it when gfx is null, and returns the x after it. A width
     * other than -1 centres the glyph in a cell that wide. Zero-width codes neither draw nor
     * advance, and device-font slots only advance because they have no sheet.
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
                // Glyph grid lookup. With 16 glyphs per row, index 37 is row 2, column 5, so the
                // source x is 5 times the cell width.
                int row = idx / md[3];
                int col = (idx - row * md[3]) * cw;
                gfx.drawRegion(fontSheets[slotId].images[0], col, row * ch2, cw, ch2, 0, originX + x, originY + y, Graphics.TOP | Graphics.LEFT);
            }
            x += w;
        }
        return x;
    }

    /**
     * Lays out lines from lineIdx and wraps them at extent's width. extent packs a line-count
     * limit in bits 24 and up, a row limit in bits 16-23 and the wrap width in the low 16 bits.
     * wrapFlags packs alignment in the low byte (0 left, 11 centred on x, 15 also centred on y).
     * Bits 8-15 hold a signed row gap, and non-zero bits 16-23 ask for the end x instead of the y.
     * 64779 is centring with gap -3. Without gfx it returns the wrapped row count.
     */
    public static int drawWrappedText(Graphics gfx, int lineIdx, int x, int y, int wrapFlags, int extent, int skip, int slotId) {
        int lineCountOverride = extent >> 24;
        int maxLines = (extent >> 16) & 255;
        int wrapWidth = extent & 65535;
        if (labelChars == null) return 0;
        int n = 0;
        int result;
        byte[] md = (byte[]) fontData[slotId];
        int row = md[2];
        // Without an override every line from lineIdx to the table's end is laid out. The override
        // is also ignored when it would run past the table.
        int endLine = lineCountOverride > 0 && lineIdx + lineCountOverride <= lineInfo.length ? lineIdx + lineCountOverride : lineInfo.length;
        byte gap = (byte)((wrapFlags >> 8) & 255);
        n = lineInfo[lineIdx] >> 16;
        int start = lineInfo[lineIdx] & 0xFFFF;
        // wrapped rows processed so far
        int line = 0;
        // skip counts wrapped rows that are measured but not drawn. The scrolling text screen uses
        // it to start at row screenState[14].
        if (wrapWidth != 0) {
            for (;;) {
                int lineStart = 0;
                int lastBreak = -1;
                result = x;
                // An empty line still advances y by one row.
                if (n == 0) {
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
                        // Placeholder marks have no width, so unfilled '~' and '§' slots take no
                        // room.
                        if (c == '§' || c == '~') continue;
                        // An '@' escape and its letter take one 12-pixel icon.
                        if (c == '@') {
                            i++;
                            lineW += 12;
                        }
                        else if (c == ' ') {
                            // A space records the end of the preceding word, and that word's
                            // width, as the break to fall back to.
                            lastBreakW = lineW;
                            lastBreak = i - 1;
                            byte cw = md[4 + ((c & 0xFF) << 1) + 1];
                            lineW += cw;
                        } else {
                            byte cw = md[4 + ((c & 0xFF) << 1) + 1];
                            lineW += cw;
                        }
                        // Stops at the character that reaches the width. The row is then cut at
                        // the last space before it.
                        if (lineW >= wrapWidth) break;
                    }
                    if (i >= n) { lastBreak = n - 1; lastBreakW = lineW; }
                    // A word wider than the row, with no space before the wrap point, is cut
                    // before the character that passed it.
                    else if (lastBreak < lineStart) { lastBreak = i > lineStart ? i - 1 : i; lastBreakW = lineW; }
                    if (gfx != null && (endLine == 0 || (endLine != 0 && line >= skip))) {
                        int drawLen = lastBreak - lineStart + 1;
                        int drawX = x;
                        switch (wrapFlags & 255) {
                            // Centring uses the width up to the break, so the trailing space does
                            // not shift the row.
                            case 11: drawX = x - (lastBreakW >> 1); break;
                            case 15: drawX = x - (lastBreakW >> 1); lineY = y - (row + gap >> 1); break;
                        }
                        result = drawChars(gfx, labelChars, start + lineStart, drawLen, drawX, lineY, slotId);
                        y += row + gap;
                        if (endLine != 0 && maxLines != 0 && --maxLines <= 0) return (wrapFlags >> 16 & 255) == 0 ? y : result;
                    }
                    // The space after the row is skipped; a cut word goes on at the next character.
                    lineStart = lastBreak + (lastBreak + 1 < n && labelChars[start + lastBreak + 1] != ' ' ? 1 : 2);
                    line++;
                }
                // Continues with the next table line until endLine.
                if (++lineIdx < endLine) {
                    n = lineInfo[lineIdx] >> 16;
                    start = lineInfo[lineIdx] & 0xFFFF;
                } else break;
            }
        } else {
            // Without a wrap width, only the line at lineIdx is drawn, as one row.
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
        // Bits 16-23 of wrapFlags choose between the next row's y and the x after the last drawn
        // row.
        if (gfx != null) return (wrapFlags >> 16 & 255) == 0 ? y : result;
        return line;
    }

    /**
     * Draws len characters from off and returns the x after the text, relative to originX. '@'
     * plus a letter draws a 12x12 icon from iconSheet, and '§' and '~' are skipped. Device-font
     * slots draw the collected characters as one string with a one-pixel shadow, starting right of
     * the last icon. Bitmap slots draw glyph by glyph without a shadow.
     */
    public static int drawChars(Graphics gfx, char[] buf, int off, int len, int x, int y, int slotId) {
        int sx = x + originX, sy = y + originY;
        // An end index, not a length.
        int count = off + len;
        byte[] md = (byte[]) fontData[slotId];
        if (md[0] == 0) {
            StringBuffer sb = new StringBuffer(count);
            int iconX = sx;
            for (int i = off; i < count; i++) {
                char ch = buf[i];
                if (ch == '@') {
                    i++;
                    // Icon column from the letter after '@': 'a' is 0, and 'c' gives 2, taken from
                    // x 24 of the strip.
                    int ic = buf[i] - 97;
                    if (iconSheet != null) {
                        gfx.drawRegion(iconSheet.images[0], ic * 12, 0, 12, 12, 0, sx, sy - 2, Graphics.TOP | Graphics.LEFT);
                        sx += 12 + 1;
                        iconX = sx;
                    }
                } else {
                    if (ch == '§' || ch == '~') continue;
                    sb.append(ch);
                    // sx tracks the width for the return value; the string itself is drawn after
                    // the loop.
                    sx += font.charWidth(ch);
                }
            }
            String s = sb.toString();
            gfx.setColor(textShadowColor);
            gfx.drawString(s, iconX + 1, sy + 1, Graphics.TOP | Graphics.LEFT);
            gfx.setColor(textColor);
            gfx.drawString(s, iconX, sy, Graphics.TOP | Graphics.LEFT);
        } else {
            byte hbox = md[1];
            byte vbox = md[2];
            for (int i = off; i < count; i++) {
                int ch = buf[i] & 0xFF;
                if (ch == '@') {
                    i++;
                    int ic = buf[i] - 97;
                    if (iconSheet != null) {
                        gfx.drawRegion(iconSheet.images[0], ic * 12, 0, 12, 12, 0, sx, sy, Graphics.TOP | Graphics.LEFT);
                        sx += 12;
                    }
                } else if (ch != '§' && ch != '~') {
                    byte vw = md[4 + (ch << 1) + 1];
                    if (vw != 0) {
                        if (ch != ' ' && ch != '×') {
                            int idx = (md[4 + (ch << 1) + 0]) & 0xFF;
                            int row = idx / md[3];
                            int col = (idx - row * md[3]) * hbox;
                            gfx.drawRegion(fontSheets[slotId].images[0], col, row * vbox, hbox, vbox, 0, sx, sy, Graphics.TOP | Graphics.LEFT);
                        }
                        sx += vw;
                    }
                }
            }
        }
        return sx - originX;
    }

    /**
     * Writes value's decimal digits into digitBuffer, least significant first, zero-padded to
     * minDigits, then draws them starting with the last stored. width -2 only returns the digit
     * count and leaves the digits in the buffer. -1 draws from x, and any other width centres the
     * number within it. Returns the x after the number, or the count for -2. A negative value
     * yields no digits.
     */
    public static int drawNumber(Graphics gfx, int value, int x, int y, int minDigits, boolean shadow, int width, int slotId) {
        int cnt = 0;
        int sx = x + originX, sy = y + originY;
        if (value == 0) digitBuffer[cnt++] = '0';
        else while (value > 0) { digitBuffer[cnt++] = (char)(48 + value % 10); value /= 10; }
        // Padding is stored after the digits, so it is drawn first: 7 with minDigits 2 becomes
        // '07'.
        if (minDigits > 0 && minDigits - cnt > 0) for (int i = 0; i < Math.min(minDigits - cnt, 10); i++) digitBuffer[cnt++] = '0';
        if (width == -2) return cnt;
        byte[] md = (byte[]) fontData[slotId];
        if (md[0] == 0) {
            // The loop below reverses the buffer so the most significant digit comes first.
            StringBuffer sb = new StringBuffer(10);
            while (--cnt >= 0) sb.append(String.valueOf(digitBuffer[cnt]));
            String s = sb.toString();
            if (width != -1) sx += (width - font.stringWidth(s)) >> 1;
            if (gfx != null) {
                if (shadow) {
                    gfx.setColor(textShadowColor);
                    gfx.drawString(s, sx + 1, sy + 1, Graphics.TOP | Graphics.LEFT);
                    gfx.setColor(textColor);
                }
                gfx.drawString(s, sx, sy, Graphics.TOP | Graphics.LEFT);
            }
            sx += font.stringWidth(s);
        } else {
            if (width != -1) {
                // Sums advance widths first so the centring offset is known before drawing.
                int w = 0; for (int i = cnt; --i >= 0;) { byte wd = md[4 + (digitBuffer[i] << 1) + 1]; if (wd != 0) w += wd; }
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
                    gfx.drawRegion(fontSheets[slotId].images[0], col, row * vbox, hbox, vbox, 0, sx, sy, Graphics.TOP | Graphics.LEFT);
                }
                sx += vw;
            }
        }
        return sx - originX;
    }

    // ------------------------------------------------------------
    // template substitution
    // ------------------------------------------------------------

    public static void fillPlaceholders(int lineIdx, int placeholder, int intVal, String strVal) {
        // Writes a value into the placeholder-th run of '~' characters, counting runs from line
        // lineIdx on, and changes labelChars in place. A number is written most significant digit
        // first. Slots in the run that the value does not need become '§', which drawing and
        // measuring skip. A three-'~' run filled with 42 becomes '4', '2', '§'. A value longer
        // than its run is cut off.
        boolean found = false;
        int n = 0;
        boolean gap = false;
        int lit = 0;
        char[] s = null;
        int j = 0;
        if (strVal == null) {
            // Measures only. Width -2 returns the digit count and leaves the digits, lowest first,
            // in digitBuffer, so the fill below reads them backwards.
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
                // A '~' either fills the target run or marks that another run is being passed. The
                // first other character after such a run raises the run index. The first one after
                // the filled run ends the search.
                if (ch == '~') {
                    if (idx == placeholder) {
                        found = true;
                        if (strVal == null) {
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
            // Stops once the target run was met, even if it ended with the line.
            if (found) break outer;
        }
    }

    /**
     * Reads 16 RGB triples after the resource header into a 48-byte colour array through
     * BitStream.putColor. Entry 0 is passed with its top byte cleared; the other fifteen have 0xFF
     * there.
     */
    public static byte[] loadPalette(int index) {
        ByteStream buf = BitStream.openResource(index);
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

    /**
     * Passes straight to BitStream.loadSprite.
     */
    public static Sprite loadSpriteSheet(int index, int id) {
        return BitStream.loadSprite(index, id);
    }

    /**
     * Returns a resource's bytes after its first 7. drawSpriteFrame reads this layout as 4-byte
     * tile records.
     */
    public static byte[] readTileTable(int index) {
        ByteStream buf = BitStream.openResource(index);
        for (int i = 0; i < 7; i++) {
            BitStream.readByte(buf);
        }
        int len = BitStream.getLength(buf) - 7;
        byte[] data = BitStream.readBytes(buf, len);
        BitStream.close(buf);
        buf = null;
        return data;
    }

    /**
     * Returns a whole resource as bytes.
     */
    public static byte[] readBytes(int index) {
        ByteStream buf = BitStream.openResource(index);
        byte[] data = BitStream.readBytes(buf, BitStream.getLength(buf));
        BitStream.close(buf);
        buf = null;
        return data;
    }

    /**
     * Reads a 4-byte little-endian count, then count little-endian 16-bit values. The compound +=
     * narrows to short, so bytes 0xFF 0xFF give -1, the 'none' marker loadSlot tests.
     */
    public static short[] readShortArray(int index) {
        ByteStream buf = BitStream.openResource(index);
        BitStream.skipHeader(buf);
        int count = (BitStream.readByte(buf) & 0xFF)
                + ((BitStream.readByte(buf) & 0xFF) << 8)
                + ((BitStream.readByte(buf) & 0xFF) << 16)
                + ((BitStream.readByte(buf) & 0xFF) << 24);

        short[] data = new short[count];
        for (int i = 0; i < count; i++) {
            data[i] = (short) (BitStream.readByte(buf) & 0xFF);
            data[i] += (BitStream.readByte(buf) & 0xFF) << 8;
        }
        BitStream.close(buf);
        buf = null;
        return data;
    }

    /**
     * Decodes a text resource into chars ending in NUL. If the first byte is 0, the remaining
     * bytes are the characters. Otherwise byte 0 is the size of a byte table at offset 4, byte 1
     * an index width and bytes 2-3 the character count, high byte first. The bit stream starts
     * after the table. Each character is a 1 flag plus an index of that many bits, or a 0 flag
     * plus a run of 0 bits ended by a 1. The run length, capped at the index width, picks the
     * table entry.
     */
    public static char[] decodeText(byte[] data, int len) {
        int offset = 0;
        int headerLen = 4;
        char[] result = null;
        byte bits = data[offset++];
        if (bits == 0) {
            result = new char[len + 1];
            // Copies len - 1 bytes that follow the marker byte.
            for (int i = 0; i < len - 1; i++) {
                result[i] = (char) (data[offset++] & 0xFF);
            }
            result[len] = 0;
        } else {
            byte optLen = data[offset++];
            int bufSize = (data[offset++] & 0xFF) << 8;
            bufSize += data[offset++] & 0xFF;
            result = new char[bufSize + 1];
            BitStream.setBuffer(data);
            BitStream.seek(((headerLen + bits) << 3));
            int i;
            for (i = 0; i < bufSize; i++) {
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
            result[i] = 0;
        }
        return result;
    }

    /**
     * Allocates the zeroed buffer that BitStream.loadRecord and storeRecord fill and store.
     */
    public static void allocPageBuffer(int size) {
        pageBuffer = new byte[size];
        for (int i = 0; i < size; i++) {
            pageBuffer[i] = 0;
        }
    }

    public static void releasePageBuffer() {
        pageBuffer = null;
    }

    public static void loadPageBuffer() {
        BitStream.loadRecord(pageBuffer);
    }

    public static void storePageBuffer() {
        BitStream.storeRecord(pageBuffer);
    }

    public static int sumBuffer(int start, int count) {
        int sum = 0;
        // This sums pageBuffer[start] through pageBuffer[start+count-1]. Bytes
        // add as signed values.
        for (int i = start; i < start + count; i++) {
            sum += pageBuffer[i];
        }
        return sum;
    }

    /**
     * Prepares a message for updateMessage. The layout id is the text resource and newCursorStyle
     * the paragraph to show (-1 for all). color is the font slot for the choice arrows, and
     * newFlags becomes messageFlags. Call it before the first updateMessage of each message.
     */
    public static void setupLayout(int newLayoutId, int newCursorStyle, int newMaxLineWidth, int newFontId, int color, int newFlags) {
        fontId = newFontId;
        lineHeight = getFontHeight(newFontId);

        messageWidth = newMaxLineWidth;
        // Room for four lines advanced by lineHeight - 1, as drawLines steps, plus 4. A lineHeight
        // of 12 gives 48.
        messageHeight = 4 + (lineHeight - 1) * 4;

        messageParagraph = newCursorStyle;

        messageTextId = newLayoutId;
        // State 30 makes the next updateMessage load the text.
        messageState = 30;
        messageFlags = newFlags;
        messageIcon = -1;
        messageResult = 0;
        colorIndex = color;
        choiceState = 0;

        resetIndices();
    }

    /**
     * Handles a key for the open message; only state 34 takes keys. On the last page of a choice
     * dialog, keys move or confirm the choice and step past the last page, and updateMessage turns
     * that into a result. Otherwise -7, fire and 5 turn the page.
     */
    public static void handleMessageKey(int key) {
        switch (messageState) {
            case 34:
                break;
            default:
                return;
        }
        int total = choiceState & 0xFF;
        int page = (choiceState >> 8) & 0xFF;

        // -6 and -7 are soft-key codes
        if ((choiceState != 0) &&
            (choiceState != 0x01000000) &&
            (total != 0) &&
            (page > 0) &&
            (messagePage >= messagePageCount - 1)) {

            // Without messageFlags 0x20, keyState 16 and 32 move the choice and -7 confirms it. With
            // 0x20, -7 picks choice 0 and -6 picks choice 1 directly.
            if ((messageFlags & 0x20) == 0) {
                if (keyState == 16) {
                    // Left selects choice 0 by clearing bits 16-23.
                    choiceState &= 0xFFFF;
                    messageFlags |= 1;
                } else if (keyState == 32) {
                    // Right sets choice 1 and keeps the total and page.
                    choiceState = 0x00010000 | choiceState & 0xFFFF;
                    messageFlags |= 1;
                } else if (key == -7) {
                    messagePage++;
                    messageFlags |= 1;
                    resetIndices();
                }
            }
            else if (key == -7) {
                choiceState &= 0xFFFF;
                messagePage++;
                messageFlags |= 1;
                resetIndices();
            }
            else if (key == -6) {
                choiceState |= 0x00010000;
                messagePage++;
                messageFlags |= 1;
                resetIndices();
            }
        } else if (key == -7 ||
                key == Canvas.FIRE ||
                key == Canvas.KEY_NUM5) {
            // Page turns need no bounds check, because updateMessage notices messagePage reaching
            // messagePageCount.
            messagePage++;
            messageFlags |= 1;
        }
    }

    /**
     * Advances the message state machine once per frame. It returns true only in state 35, after
     * clearing the message. Callers watch for state 31, which they move to 32, and state 33, where
     * they run their result handler to set messageResult.
     */
    public static boolean updateMessage() {
        // messageText and messageLineInfo keep the tables loaded in state 30. Both updateMessage and paintBox
        // pass them to setText before reading the text.
        setText(messageText, messageLineInfo);
        switch (messageState) {
            case 30:
                loadTextResource(messageTextId);
                messageText = labelChars;
                messageLineInfo = lineInfo;
                choiceState = 0;
                messagePage = 0;
                // Measures only: drawText without a Graphics returns the number of pages.
                messagePageCount = drawText(null, 0, 0, 0);
                // Bit 0 of messageFlags asks for a repaint, and paintBox clears it.
                messageFlags |= 1;
                messageState = 31;
                break;
            case 35:
                clearMessage();
                return true;
            case 33:
                if (messageResult != 0) {
                    int total = choiceState & 0xFF;
                    int page = (choiceState >> 8) & 0xFF;
                    // Section sizes from header letters 3 and 4. 'a' counts as 0, and | 32 folds
                    // upper case.
                    int firstSkip = (labelChars[2] | 32) - 97;
                    int secondSkip = (labelChars[3] | 32) - 97;

                    resetIndices();

                    // messageResult 0 keeps waiting. 1 ends the dialog, as does a header with both sections
                    // empty. 5 moves to state 36 and 2 moves to the next page. 3 and 4 show a
                    // single follow-up paragraph with the header parse turned off, or end the
                    // dialog when their section is empty.
                    if (messageResult == 1 || (firstSkip == 0 && secondSkip == 0)) {
                        messageState = 35;
                    } else if (messageResult == 5) {
                        messageState = 36;
                    } else {
                        if (messageResult == 2) {
                            page++;
                            choiceState = (((messageFlags & 0x10) != 0 ? 0 : 1) << 16) | ((page & 0xFF) << 8) | (total & 0xFF);
                        } else {
                            choiceState = 0x01000000;
                            if (messageResult == 3 && firstSkip > 0) {
                                messageParagraph = 3;
                            } else if (messageResult == 4 && secondSkip > 0) {
                                messageParagraph = 3 + firstSkip;
                            } else {
                                messageState = 35;
                                break;
                            }
                        }

                        // Page count of the newly chosen section.
                        messagePageCount = drawText(null, 0, 0, 0);
                        messagePage = 0;
                        messageFlags |= 1;
                        messageState = 34;
                        messageResult = 0;
                    }
                }
                break;
            case 32:
                messageState = 34;
                break;
            case 34:
                // Reached once the last page was passed. With no options the dialog closes. Page 0
                // starts the option pages, a later page waits in state 33 for the result, and a
                // page beyond the option total closes.
                if (messagePage >= messagePageCount) {
                    int total = choiceState & 0xFF;
                    if (total != 0) {
                        int page = (choiceState >> 8) & 0xFF;
                        if (page > total) {
                            messageState = 35;
                        } else {
                            if (page != 0) {
                                messageState = 33;
                            } else {
                                resetIndices();
                                page++;
                                choiceState = (((messageFlags & 0x10) != 0 ? 0 : 1) << 16) | ((page & 0xFF) << 8) | (total & 0xFF);
                                messagePageCount = drawText(null, 0, 0, 0);
                                messagePage = 0;
                                messageFlags |= 1;
                            }
                        }
                    } else {
                        messageState = 35;
                    }
                }
                break;
            default:
                break;
        }

        return false;
    }

    public static void clearMessage() {
        clearText();
        lineMask = 0;
        messageText = null;
        messageLineInfo = null;
    }

    /**
     * Draws the message frame with a white fill and black border. In state 34 it also draws the
     * current page and a blinking marker glyph when more pages follow, and clears repaint bit 1.
     */
    public static void paintBox(Graphics g, int style, int x, int y) {
        g.setColor(0x00FFFFFF);
        g.fillRect(originX + x, originY + y, messageWidth, messageHeight);
        g.setColor(0x00000000);
        g.drawRect(originX + x, originY + y, messageWidth - 1, messageHeight - 1);
        setText(messageText, messageLineInfo);
        switch (messageState) {
            case 34:
                messageFlags &= ~1;
                // Once the last page was passed, keeps showing it until the state changes.
                int pageIndex = messagePage >= messagePageCount ? messagePageCount - 1 : messagePage;
                drawText(g, x, y, pageIndex);
                // The marker is hidden on every 20th frame, which makes it blink.
                if (messagePageCount > 1 && messagePage < messagePageCount - 1 &&
                        (GameCanvas.frameCounter % 20) != 0) {
                    drawChar(g, '\u00b0',
                            x + messageWidth - drawChar(null, '\u00b0', 0, 0, fontId, -1) - 1,
                            y + messageHeight - lineHeight - 1, fontId, -1);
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
        if ((choiceState & 0x01000000) == 0 && ((lineInfo[0] >> 16) >= 7) &&
                labelChars[0] == '@' &&
                (labelChars[1] | 32) == 'z') {

            int firstSkip = (labelChars[2] | 32) - 97;
            int secondSkip = (labelChars[3] | 32) - 97;
            lineCount = (labelChars[4] | 32) - 97;
            optionCount = (labelChars[5] | 32) - 97;
            page = (choiceState >> 8) & 0xFF;
            choice = (choiceState >> 16) & 0xFF;

            if (page == 0 && lineCount == 0) {
                page++;
                // choiceState packs the option total in bits 0-7, the page in bits 8-15 and the
                // choice in bits 16-23. Bit 24 turns off this header parse. The choice starts at 1
                // unless messageFlags has 0x10.
                choiceState = (((messageFlags & 0x10) != 0 ? 0 : 1) << 16) | ((page & 0xFF) << 8) | (optionCount & 0xFF);
            }

            if (page == 0) {
                // Intro page: starts after the header, both label lines and both follow-up
                // sections.
                startLine = 3 + firstSkip + secondSkip;
                choiceState = (((messageFlags & 0x10) != 0 ? 0 : 1) << 16) | optionCount;
            } else {
                if (page > optionCount) {
                    // Returns -1 here, so callers must check page against the total first, as
                    // updateMessage does in state 34.
                    return -1;
                }
                // Option page p starts after the intro lines plus one line per earlier option. Its
                // length comes from header letter 6 + p, or 1 when the header is shorter.
                startLine = 3 + lineCount + firstSkip + secondSkip + (page - 1);
                if ((6 + page) >= (lineInfo[0] >> 16)) {
                    lineCount = 1;
                } else {
                    lineCount = (labelChars[6 + page] | 32) - 97;
                }
            }
        } else if (messageParagraph == -1) {
            startLine = 0;
            lineCount = -1;
        } else {
            startLine = messageParagraph;
            lineCount = 1;
        }

        // Text is inset 4 px left and 2 px from the top, and is 8 px narrower than the box.
        int maxLines = drawLines(g, x + 4, y + 2, pageIndex, messageWidth - 8, startLine, lineCount);
        if (((messageFlags & 0x20) == 0) && (g != null) && (optionCount != 0) && (page > 0) && (messagePage >= messagePageCount - 1)) {
            // The doubled glyph width leaves a gap between the marker and its label.
            int symbolWidth = drawChar(null, '\u00b1', 0, 0, colorIndex, -1) * 2;
            int rightOffset = measureLine(fontId, 2);

            // Places the choice row halfway between the last text line and the bottom line. With y
            // 0, messageHeight 48, lineHeight 12 and text ending at 30, the row lands at 30 +
            // (35-30)/2 = 32.
            maxLines += (y + messageHeight - lineHeight - 1 - maxLines) >> 1;

            if (choice == 0) {
                drawChar(g, '\u00b1', x + 16, maxLines, colorIndex, -1);
            }
            drawChars(g, labelChars, lineInfo[1] & 0xFFFF, lineInfo[1] >> 16, x + 16 + symbolWidth, maxLines, fontId);
            if (choice == 1) {
                drawChar(g, '\u00b1', x + messageWidth - rightOffset - symbolWidth - 16, maxLines, colorIndex, -1);
            }
            drawChars(g, labelChars, lineInfo[2] & 0xFFFF, lineInfo[2] >> 16, x + messageWidth - rightOffset - 16, maxLines, fontId);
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
        // -1 means lay out to the end of the table.
        int lastParagraph = lineCount == -1 ? -1 : startLine + lineCount - 1;
        byte[] widths = (byte[]) fontData[fontId];
        int pageNo = 0;
        int escapeBreak = 0;
        int linesOnPage = 0;
        do {
            int length = lineInfo[paragraph] >> 16;
            int offset = lineInfo[paragraph] & 0xFFFF;
            int from = 0;
            int to = -1;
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
                            // The escape itself has no width.
                            if (lineWidth + charWidth < width) {
                                lineWidth += charWidth;
                                if (linesOnPage == 0) {
                                    if (g != null) {
                                        messageIcon = (labelChars[offset + pos] | 0x20) - 97;
                                    }
                                    pos++;
                                    continue;
                                }
                                escapeBreak = 1;
                            }
                        } else {
                            if (labelChars[offset + pos] == ' ') {
                                to = pos - 1;
                            }
                            // A character that would make the line reach the width ends it. The
                            // line then breaks at the last space seen.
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
                    } else if (to < from && escapeBreak == 0) {
                        // A word wider than the box, with no space before the edge, is cut
                        // before the character that passed it.
                        to = pos > from ? pos - 1 : pos;
                    }
                    if (escapeBreak == 0) {
                        if (g != null && pageNo == page) {
                            drawChars(g, labelChars, offset + from, to - from + 1, x, y, fontId);
                            // Lines are lineHeight - 1 apart, which is what setupLayout sizes the
                            // box for.
                            y += lineHeight - 1;
                        }
                        // The space after the line is skipped; a cut word goes on at the next
                        // character.
                        from = to + (to + 1 < length && labelChars[offset + to + 1] != ' ' ? 1 : 2);
                    }
                    // Four lines fill a page; an escape break ends the page at once.
                    if (++linesOnPage < 4 && escapeBreak == 0) {
                        continue lines;
                    }
                    linesOnPage = 0;
                    escapeBreak = 0;
                    pageNo++;
                    pageEnded = 1;
                    // When drawing, stops as soon as the requested page is done.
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
        // A partly filled last page still counts, so text of one to four lines gives 1.
        if (pageEnded == 0) {
            pageNo++;
        }
        return g == null ? pageNo : y;
    }

    /**
     * Queues a track for startRequestedTrack and returns false only for -1. flags bit 2 turns
     * looping on. Bit 4 forgets the last track, so the same track can start again.
     */
    public static boolean requestTrack(int trackId, int flags) {
        if (trackId == -1) return false;
        requestedTrack = trackId;
        musicFlags |= 0x00000001;
        BitStream.looping = (flags & 0x00000002) != 0;
        if ((flags & 0x00000004) != 0) lastTrack = -1;
        return true;
    }

    /**
     * Starts the queued track unless looping is on and it is already the last one started. The
     * resource name is '/m' plus the id, so track 8 plays '/m8'.
     */
    public static void startRequestedTrack() {
        if ((musicFlags & 0x00000001) != 0 &&
                requestedTrack != -1 &&
                (!BitStream.looping ||
                    requestedTrack != lastTrack)) {
            musicFlags &= ~0x00000001;
            lastTrack = requestedTrack;
            BitStream.stopMusic();
            StringBuffer key = new StringBuffer(4).append("/m").append(lastTrack);
            BitStream.playMusic(GameCanvas.mainApp, key.toString());
        }
    }

    /**
     * Stops the music and forgets both the playing and the queued track.
     */
    public static void cancelTrack() {
        BitStream.stopMusic();
        BitStream.looping = false;
        lastTrack = -1;
        requestedTrack = -1;
        musicFlags &= ~0x00000001;
    }

    /**
     * Builds screenState for the current GameCanvas.mode from resource 99. Each mode has 10
     * shorts, so mode 3 reads entries 20 to 29. It then sets mode-specific flag words and lays the
     * page out.
     */
    public static void openMenuScreen() {
        // Entries: 0 forward mode, 1 back mode, 2 flag word, 3 key options, 4 header line, 5 logo
        // resource, 6 countdown, 7 background, 8 text resource. 9, 10, 11 and 19 hold positions or
        // mode values, 12 a text line or page, 13 a count. 14 is the scroll row, 16 top y, 17
        // width or extent, 18 selection, 20 row gap, 25 frames. 26-27 are music, 28-29 soft keys,
        // 32 header row, 33 font slot, 35 visible rows.
        screenState = new int[36];
        short[] data = readShortArray(99);

        int base = (GameCanvas.mode - 1) * 10;

        screenState[0] = data[base];
        screenState[1] = data[base + 1];
        screenState[4] = data[base + 2];
        screenState[31] = data[base + 3];
        screenState[5] = data[base + 4] & 0xFF;
        screenState[12] = data[base + 8];
        screenState[8] = data[base + 9] & 0xFF;
        screenState[26] = data[base + 5];
        short colorCode = data[base + 7];
        screenState[27] = data[base + 6];

        // Background from a colour code; unknown codes fall to the last colour.
        if (colorCode == 1) {
            screenState[7] = 0x00000000;
        } else if (colorCode == 2) {
            screenState[7] = 0x00FFFFFF;
        } else if (colorCode == 3) {
            screenState[7] = 0x00A66F85;
        } else {
            screenState[7] = 0x00EDEDE4;
        }
        playScreenTrack(0);

        screenState[32] = 1;
        // Flag bits: 0x8 logo, 0x10 leave when the countdown ends, 0x80 sliding logo, 0x400 mode
        // painter first, 0x800 after. 0x1000 header, 0x2000 menu list, 0x4000 two-choice text,
        // 0x10000 scrolling text, 0x100000 leave after one paint. 0x200000 mode key handler first,
        // 0x400000 speed-level message, 0x2000000 soft-key choices, 0x8000000 left-aligned
        // buttons, 0x20000000 clamp selection.
        if (GameCanvas.mode == 1) {
            screenState[2] = 0x02200800;
            screenState[33] = 2;
        } else if (GameCanvas.mode == 2) {
            screenState[2] = 0x00000018;
            screenState[6] = 70;
            screenState[3] = 13;
        } else if (GameCanvas.mode == 3) {
            screenState[7] = 0x00FFFFFF;
            screenState[2] = 0x00200500;
            screenState[33] = 3;
        } else if (GameCanvas.mode == 4) {
            screenState[2] = 0x02203800;
            screenState[3] = 2;
        } else if (GameCanvas.mode == 5) {
            screenState[2] = 0x02201800;
            screenState[3] = 2;
        } else if (GameCanvas.mode == 6) {
            screenState[2] = 0x02203000;
            screenState[3] = 10;
        } else if (GameCanvas.mode == 7) {
            screenState[2] = 0x00200400;
            screenState[3] = 2;
        } else if (GameCanvas.mode == 8) {
            screenState[2] = 0x00005000;
        } else if (GameCanvas.mode == 9) {
            screenState[2] = 0x0A203800;
            screenState[3] = 2;
        } else if (GameCanvas.mode == 10) {
            screenState[2] = 0x00005000;
        } else if (GameCanvas.mode == 11) {
            screenState[2] = 0x02203000;
            screenState[3] = 2;
        } else if (GameCanvas.mode == 12) {
            screenState[2] = 0x02209800;
            screenState[3] = 1;
        } else if (GameCanvas.mode == 13) {
            screenState[13] = -1;
            screenState[2] = 0x02011800;
            screenState[3] = 1;
        } else if (GameCanvas.mode == 14) {
            screenState[2] = 0x02203000;
            screenState[3] = 2;
        } else if (GameCanvas.mode == 15) {
            screenState[2] = 0x02611800;
            screenState[33] = 0;
            screenState[6] = 28;
        } else {
            screenState[2] = 0x00001000;
            screenState[3] = 2;
        }

        layoutPage();
    }

    /**
     * Requests screenState[26] - 86 as the screen's track, looping when screenState[27] is
     * positive. When screenState[26] is negative or equals requestedTrack, the music is cancelled
     * instead.
     */
    public static void playScreenTrack(int extraFlags) {
        if (requestedTrack != screenState[26] && screenState[26] >= 0) {
            int loop = screenState[27] > 0 ? 2 : 0;
            requestTrack(screenState[26] - 86, extraFlags | loop);
        } else {
            cancelTrack();
        }
    }

    /**
     * Undoes openMenuScreen and layoutPage: frees the logo, the title layer, the text and every
     * slot except 0.
     */
    public static void releaseMenuScreen() {
        GameCanvas.flags &= ~0x4000;
        BitStream.releaseSprite(logoSprite);
        logoSprite = null;
        screenState = null;
        menuItems = null;
        if (titleLayer != null) {
            titleLayer.release();
            titleLayer = null;
        }
        clearText();
        screenText = null;
        screenLineInfo = null;
        unloadSlots();
        System.gc();
    }

    /**
     * Loads what the flag word needs and computes list, text and logo positions. It ends by
     * enabling update and paint through bit 1 and discarding any queued key.
     */
    public static void layoutPage() {
        if (screenState == null) {
            return;
        }
        // Row height of the screen's font slot, screenState[33].
        int rowHeight = getFontHeight(screenState[33]);
        // 24 pixels at the top are reserved. With height 320, softKeyHeight 20 and rowHeight
        // 16, (320-24-20)/16 gives 17 rows.
        int maxVisRows = (height - 24 - GameCanvas.softKeyHeight) / rowHeight;

        GameCanvas.flags &= ~0x18000;
        resetIndices();
        loadSlot(1, -1);
        if ((screenState[2] & 0x1000) != 0) {
            if (screenState[7] == 0xA66F85) {
                loadSlot(3, -1);
            }
            loadSlot(4, -1);
        }
        if ((screenState[2] & 0x0008) != 0) {
            logoSprite = loadSpriteSheet(screenState[5], 0);
            if ((screenState[2] & 0x0080) != 0) {
                // A sliding logo starts just above the top edge.
                screenState[9] = -BitStream.getHeight(logoSprite);
            }
            if (screenState[19] == -1) {
                // The default logo y centres it above the soft keys; >> binds looser than -, so
                // the whole remainder is halved.
                screenState[19] = height - GameCanvas.softKeyHeight - BitStream.getHeight(logoSprite) >> 1;
            }
        }
        if (screenState[8] != 0) {
            loadTextResource(screenState[8]);
            screenText = labelChars;
            screenLineInfo = lineInfo;
        }
        if ((screenState[2] & 0xc00) != 0) {
            initScreen();
        }
        if ((screenState[2] & 0x2000) != 0) {
            // 0x8000 lets up and down move the selection in processPendingKey.
            screenState[2] |= 0x00008000;
            screenState[20] = 2;
            screenState[19] = 0;
            initMenuItems();
            screenState[18] = 0;
            screenState[13] = screenState[35] = menuItems.length;
            // Height of all rows plus the gaps between them: 5 rows of 16 with gap 2 give 88.
            int listHeight = rowHeight * screenState[13] + screenState[20] * (screenState[13] - 1);
            int available = height - 24 - 6 - GameCanvas.softKeyHeight;
            // Too tall: only screenState[35] rows show, and the selection clamps at the ends
            // instead of wrapping.
            if (listHeight > available) {
                screenState[2] |= 0x20000000;
                int top = 24;
                screenState[35] = (available - top) / (rowHeight + screenState[20]);
                int used = top + (rowHeight * screenState[35] + screenState[20] * (screenState[35] - 1));
                screenState[16] = 27 + (available - used >> 1) + 8 + 2;
            } else {
                screenState[16] = 27 + (available - listHeight >> 1);
            }
            // Menu width: at least 98, widened to the longest label plus the left inset and 10.
            screenState[17] = 98;

            for (int index = 0; index < menuItems.length; index++) {
                // The low byte of an entry is its label's text line.
                int rowWidth = measureLine(screenState[33], menuItems[index] & 0xFF) + screenState[19] + 10;

                if (rowWidth > screenState[17]) {
                    screenState[17] = rowWidth;
                }
            }
        } else if ((screenState[2] & 0x4000) != 0) {
            // Two-choice text screens answer with the soft keys: screenState[3] bit 2 is set and
            // bit 1 cleared.
            screenState[2] |= 0x2000000;
            screenState[3] &= ~0x1;
            screenState[3] |= 0x2;
            // Counts wrapped rows so the text can be centred vertically when it fits.
            screenState[13] = drawWrappedText(null, screenState[12], 0, 0, 11, width, 0, screenState[33]);
            if (screenState[13] > maxVisRows) {
                screenState[16] = 24;
            } else {
                screenState[16] = height - GameCanvas.softKeyHeight - screenState[13] * rowHeight >> 1;
            }
            screenState[18] = 1;
            // From here on screenState[13] is the number of choices, not rows.
            screenState[13] = 2;
        } else if ((screenState[2] & 0x10000) != 0) {
            // Packs the line-count limit from screenState[13], the visible row limit and the wrap
            // width into one extent.
            screenState[17] = ((screenState[13] & 0xFF) << 24) | ((maxVisRows & 0xFF) << 16) | width;
            screenState[14] = 0;
            screenState[13] = drawWrappedText(null, screenState[12], 0, 0, 11, screenState[17], 0, screenState[33]);
            if (screenState[13] >= maxVisRows) {
                screenState[16] = 24;
                // screenState[13] becomes how many rows can be scrolled past, the upper bound for
                // screenState[14].
                screenState[13] -= maxVisRows;
                screenState[2] |= 0x20000;
            } else {
                screenState[16] = 24 + (height - 24 - GameCanvas.softKeyHeight - screenState[19] - screenState[13] * rowHeight >> 1);
                screenState[13] = 0;
            }
        }

        if ((screenState[2] & 0x2000000) != 0) {
            screenState[28] = 1;
            screenState[29] = 2;
        } else if ((GameCanvas.flags & 0x00001000) == 0) {
            drawSoftKeys(null, -1, -1, false);
        }
        // Sets bit 1, screen active, plus 0x20 and 0x40, which processPendingKey also sets after
        // each key.
        screenState[2] |= 0x61;
        keyState = 0;
        pendingKey = 0;
        flags &= ~0x20000;
        GameCanvas.flags &= ~8;
    }

    /**
     * Per-frame menu update: retries a pending track, counts frames, runs the queued key, advances
     * an open message, runs the countdown and performs a requested transition. Returns true only
     * when the target mode is -1.
     */
    public static boolean updateMenuScreen() {
        if (screenState == null) {
            return false;
        }
        // Cleared only when requestTrack succeeds, so a failed attempt repeats on the next frame.
        if ((GameCanvas.flags & 0x40000) != 0 && requestTrack(requestedTrack, 6)) {
            GameCanvas.flags &= ~0x40000;
        }
        screenState[25]++;
        // Every 3360 frames, counted in screenState[25], a GC is forced and logged.
        if (screenState[25] % 3360 == 0) {
            DebugLog.log(screenState[25] + " GC");
            System.gc();
        }
        if ((screenState[2] & 1) == 0) {
            return false;
        }
        // The key runs before the transition check, so a key that requests a transition can take
        // effect in the same update.
        processPendingKey();
        if ((screenState[2] & 0x4000000) != 0) {
            // While a message is open, only the message advances. Countdown and transitions wait
            // until closeMenuMessage clears bit 0x4000000.
            if (!updateMessage()) {
                if (messageState == 31) {
                    messageState = 32;
                } else if (messageState == 33) {
                    // choiceState packs the action: bits 8-15 and 0-7 are the two arguments, and a
                    // zero in bits 16-23 passes true.
                    onDialogResult(messageTextId, choiceState >> 8 & 0xff, choiceState & 0xff,
                            (choiceState >> 16 & 0xff) == 0);
                }
            } else {
                closeMenuMessage();
            }
            return false;
        }
        // While bit 0x1000000 is set, initScreen runs on every update instead of the rest.
        if ((screenState[2] & 0x1000000) != 0) {
            initScreen();
            return false;
        }
        // screenState[6] counts frames down. On reaching zero it may run the speed-level screen
        // and, with 0x10 set, request the forward transition.
        if (screenState[6] > 0) {
            screenState[6]--;
            if (screenState[6] <= 0) {
                screenState[6] = 0;
                if ((screenState[2] & 0x400000) != 0) {
                    selectSpeedLevel();
                }
                if ((screenState[2] & 0x10) != 0) {
                    screenState[2] |= 2;
                }
            }
        }
        // A transition waits until paintMenuScreen has set GameCanvas flag 8, so the current screen is drawn
        // at least once. Bit 2 goes to screenState[0]. Bit 4 alone goes to screenState[1]
        // unless that is -1.
        if ((GameCanvas.flags & 8) != 0 && (screenState[2] & 6) != 0) {
            GameCanvas.flags |= 6;
            screenState[2] &= ~1;
            if ((screenState[2] & 2) == 0 && screenState[1] != -1) {
                GameCanvas.nextMode = screenState[1];
            } else {
                GameCanvas.nextMode = screenState[0];
            }
            // Mode slots and the screen are released before the new mode opens.
            unloadModeSlots();
            releaseMenuScreen();
            // A target mode of -1 sets GameCanvas flag 0x10 and returns true instead of opening a
            // screen.
            if (GameCanvas.nextMode == -1) {
                GameCanvas.flags |= 0x10;
                return true;
            }
        }
        return false;
    }

    /**
     * Paints the active menu screen in layers: background, scroll arrows, an optional mode
     * painter, header, logo, then the list, two-choice or scrolling text, and finally an open
     * message.
     */
    public static void paintMenuScreen(Graphics graphics) {
        if (screenState == null || (screenState[2] & 1) == 0) {
            return;
        }
        // Marks that a frame has been painted. updateMenuScreen waits for this before switching
        // screens.
        GameCanvas.flags |= 8;
        setText(screenText, screenLineInfo);
        int bgColor = screenState[7];
        // Font height of the screen's slot, also used as the list row height.
        int lineY = getFontHeight(screenState[33]);
        graphics.setColor(bgColor);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if ((screenState[2] & 0x200) == 0) {
            screenState[2] &= ~0x20;
        }
        // Scroll arrows show on three of every four frames, and only toward rows that exist.
        if ((screenState[2] & 0x20000) != 0 && (screenState[25] & 3) != 0) {
            if (screenState[14] > 0) {
                drawChar(graphics, '\u00b2', width - drawChar(null, '\u00b2', 0, 0, 3, -1), 24, 3, -1);
            }
            if (screenState[14] < screenState[13]) {
                drawChar(graphics, '\u00b0', width - drawChar(null, '\u00b0', 0, 0, 3, -1),
                        height - GameCanvas.softKeyHeight - getFontHeight(3), 3, -1);
            }
        }
        if ((screenState[2] & 0x400) != 0 && !paintMenuState(graphics)) {
            return;
        }
        if ((screenState[2] & 0x1000) != 0 && (screenState[2] & 0x40) != 0) {
            // 10907525 is the value colour code 3 stores in screenState[7]. That background gets
            // the extra sprite of slot 3, which layoutPage loaded for it.
            if (screenState[7] == 10907525) {
                drawAligned(graphics, spriteSheets[3], (byte) 14);
            }
            drawHeader(graphics, width, height, 0);
            if (screenState[4] != -1) {
                drawWrappedText(graphics, screenState[4], width >> 1, 24 - getFontHeight(4) >> 1, 11, 0, 0, 4);
            }
        }
        // Soft keys are drawn here only with soft-key choices on and no message open.
        if ((screenState[2] & 0x6000000) == 33554432) {
            drawSoftKeys(graphics, screenState[28], screenState[29], false);
        }
        if ((screenState[2] & 8) != 0 && logoSprite != null) {
            if ((screenState[2] & 0x80) != 0) {
                // Slides the logo down 4 pixels per painted frame. It can pass screenState[19] by
                // up to 3.
                if (screenState[9] < screenState[19]) {
                    screenState[9] += 4;
                }
                graphics.drawImage(logoSprite.images[0], originX + (width - BitStream.getWidth(logoSprite) >> 1),
                        originY + screenState[9], Graphics.TOP | Graphics.LEFT);
            } else {
                drawAligned(graphics, logoSprite, (byte) 15);
            }
        }
        if ((screenState[2] & 0x2000) != 0) {
            // The menu is centred on the width computed in layoutPage.
            int menuX = width - screenState[17] >> 1;
            int menuY = screenState[16];
            int lineHeight = lineY;
            int firstIdx;
            // Keeps the selected entry on the last visible row once it passes the window, e.g.
            // screenState[35]=4 and screenState[18]=6 give firstIdx=3, showing entries 3 to 6.
            if (screenState[18] < screenState[35]) {
                firstIdx = 0;
            } else {
                firstIdx = screenState[18] - screenState[35] + 1;
            }
            for (int idx = firstIdx, shown = 0; shown < screenState[35] && idx < menuItems.length; shown++, idx++) {
                // The selected row uses the screen's font slot and the highlight colours; the
                // others use slot 1.
                drawButton(graphics, menuItems[idx] & 0xff, menuX, menuY, screenState[17], lineHeight,
                        idx == screenState[18] ? screenState[33] : 1,
                        idx == screenState[18] ? 16777215 : UI_PANEL_FILL,
                        idx == screenState[18] ? 16729685 : 7274588,
                        (screenState[2] & 0x8000000) == 0 ? 0 : 2, 0);
                menuY += lineHeight + screenState[20];
            }
            // Blinking arrows appear only when the list is clipped.
            if (screenState[35] != menuItems.length && GameCanvas.frameCounter % 20 != 0) {
                if (firstIdx > 0) {
                    drawChar(graphics, '\u00b2', 0, 27, 2, width);
                }
                if (screenState[18] < menuItems.length - 1) {
                    drawChar(graphics, '\u00b0', 0, menuY, 2, width);
                }
            }
            if ((screenState[2] & 0x4000000) == 0) {
                // Pointer next to the selected menu entry
                drawSpriteFrame(graphics, menuX + 8, screenState[16] + (screenState[18] - firstIdx) * (lineHeight + screenState[20]),
                        0, 0, true, 0, (byte[]) slotAnimData[0], (byte[]) slotTileTables[0], spriteSheets[0]);
            }
        } else if ((screenState[2] & 0x4000) != 0) {
            int arrowW = drawChar(null, '\u00b1', 0, 0, 3, -1);
            int textY = screenState[16];
            int textBottom = drawWrappedText(graphics, screenState[12], width >> 1, textY, 11, width, 0, screenState[33]);
            if ((screenState[2] & 0x2000000) == 0) {
                int buttonY = textBottom + (lineY >> 1);
                int arrowLx = width * 32 / 240;
                int arrowRx = width - arrowLx - measureLine(screenState[33], 2) - arrowW * 2;
                drawChar(graphics, '\u00b1', screenState[18] == 0 ? arrowLx : arrowRx, buttonY, 3, -1);
                int leftX = arrowLx + arrowW;
                int rightX = arrowRx + arrowW;
                drawWrappedText(graphics, 1, leftX, buttonY, 0, 0, 0, screenState[33]);
                drawWrappedText(graphics, 2, rightX, buttonY, 0, 0, 0, screenState[33]);
            }
        } else if ((screenState[2] & 0x10000) != 0) {
            screenState[24] = drawWrappedText(graphics, screenState[12], width >> 1, screenState[16], 11, screenState[17], screenState[14], screenState[33]);
        }
        if ((screenState[2] & 0x800) != 0) {
            paintMenuState(graphics);
        }
        if ((screenState[2] & 0x4000000) != 0) {
            // The message box sits at the bottom, just above the soft keys.
            paintBox(graphics, GameCanvas.frameCounter, 0, height - messageHeight - GameCanvas.softKeyHeight);
            drawMessageIcon(graphics);
            boolean paintScrollArrow = false;
            if ((messageFlags & 0x20) != 0) {
                paintScrollArrow = choiceState != 16777216
                        && (choiceState & 0xff) != 0
                        && (choiceState >> 8 & 0xff) > 0
                        && messagePage >= messagePageCount - 1;
                if (paintScrollArrow) {
                    drawSoftKeys(graphics, 1, 2, false);
                }
            }
            setText(screenText, screenLineInfo);
            if ((messageFlags & 0x20) != 0 && !paintScrollArrow) {
                drawSoftKeys(graphics, screenState[28], -1, false);
            }
        }
        // Requests the forward transition after this paint; updateMenuScreen performs it once flag
        // 8 is seen.
        if ((screenState[2] & 0x100000) != 0) {
            screenState[2] |= 2;
        }
    }

    // Queues a key code to be handled on the next update
    public static void queueKey(int keyCode) {
        flags |= 0x20000;
        pendingKey = keyCode;
    }

    /**
     * Runs the key stored by queueKey once. It goes first to an open message, then to
     * handleScreenKey when bit 0x200000 is set, then to the generic soft-key, direction and fire
     * handling. The generic path ends by setting bits 0x20 and 0x40.
     */
    public static void processPendingKey() {
        if (screenState == null || (screenState[2] & 1) == 0) {
            return;
        }
        if ((flags & 0x20000) == 0) {
            return;
        }
        flags &= ~0x20000;
        if ((screenState[2] & 0x4000000) != 0) {
            handleMessageKey(pendingKey);
            return;
        }
        if ((screenState[2] & 0x200000) != 0 && handleScreenKey(pendingKey)) {
            return;
        }
        // On a two-choice screen, -6 confirms, forcing option 1 when soft keys choose. Elsewhere
        // it goes back through bit 4 when 0xc0000 or screenState[3] bit 2 is set. Otherwise it
        // goes forward only when screenState[3] bit 4 is set.
        if (pendingKey == -6) {
            if ((screenState[2] & 0x4000) != 0) {
                if ((screenState[2] & 0x2000000) != 0) {
                    screenState[18] = 1;
                }
                handleSelect();
            } else if ((screenState[2] & 0xc0000) == 0 && (screenState[3] & 2) == 0) {
                if ((screenState[3] & 4) != 0) {
                    screenState[2] |= 2;
                }
            } else {
                screenState[2] |= 4;
            }
        } else if (pendingKey == -7 && (screenState[2] & 0x40000) == 0) {
            // -7 opens the selected entry's target, leaves forward when screenState[3] bit 1
            // allows, or confirms on screens with 0x4000 or 0x8000. A soft-key choice takes option
            // 0.
            if ((screenState[2] & 0x2000) != 0) {
                screenState[0] = menuItems[screenState[18]] >> 8;
                screenState[2] |= 2;
            } else if ((screenState[3] & 1) != 0) {
                screenState[2] |= 2;
            } else if ((screenState[2] & 0xc000) != 0) {
                if ((screenState[2] & 0x2000000) != 0) {
                    screenState[18] = 0;
                }
                handleSelect();
            }
        } else if (pendingKey != Canvas.FIRE && pendingKey != Canvas.KEY_NUM5) {
            // keyState 4 and 8 move the selection through screenState[13] items. It wraps at the
            // ends unless 0x20000000 clamps it. Without 0x8000 they scroll screenState[14] within
            // 0..screenState[13].
            if (keyState == 4) {
                if ((screenState[2] & 0x8000) != 0) {
                    screenState[18]--;
                    if (screenState[18] < 0) {
                        screenState[18] = (screenState[2] & 0x20000000) != 0 ? 0 : screenState[13] - 1;
                    }
                } else if ((screenState[2] & 0x20000) != 0 && screenState[14] > 0) {
                    screenState[14]--;
                }
            } else if (keyState == 8) {
                if ((screenState[2] & 0x8000) != 0) {
                    screenState[18]++;
                    if (screenState[18] >= screenState[13]) {
                        screenState[18] = (screenState[2] & 0x20000000) != 0 ? screenState[13] - 1 : 0;
                    }
                } else if ((screenState[2] & 0x20000) != 0 && screenState[14] < screenState[13]) {
                    screenState[14]++;
                }
            } else if (keyState == 16) {
                if ((screenState[2] & 0x4000) != 0 && (screenState[2] & 0x2000000) == 0) {
                    screenState[18] = 0;
                }
            } else if (keyState == 32 && (screenState[2] & 0x4000) != 0 && (screenState[2] & 0x2000000) == 0) {
                screenState[18] = 1;
            }
        } else if ((screenState[2] & 0x2000) != 0) {
            // Fire and 5 open the selected entry's target, or leave forward when screenState[3]
            // bit 8 is set.
            screenState[0] = menuItems[screenState[18]] >> 8;
            screenState[2] |= 2;
        } else if ((screenState[3] & 8) != 0) {
            screenState[2] |= 2;
        }
        screenState[2] |= 0x60;
    }

    public static void initMenuItems() {
        screenState[34] = 98;
        switch (GameCanvas.mode) {
            case 4: {
                screenState[13] = 4;
                // Two optional entries: one while a game is in progress and one when saveData[0]
                // bit 0x80 is set.
                if (hasGameInProgress()) {
                    screenState[13]++;
                }
                if ((saveData[0] & 0x80) != 0) {
                    screenState[13]++;
                }
                menuItems = new short[screenState[13]];
                int mi = 0;
                menuItems[mi++] = 2307;
                if (hasGameInProgress()) {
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
                // sign-extended) is -1. handleScreenKey takes every select key on it first and
                // opens message 60.
                menuItems[2] = -251;
                break;
            case 9:
                menuItems = new short[4];
                menuItems[0] = 1283;
                menuItems[1] = 5;
                menuItems[2] = 3588;
                menuItems[3] = 2822;
                // Mode 9 rows are spaced 4 apart and inset 18 px for the icon drawn beside each.
                screenState[20] = 4;
                screenState[19] = 18;
                break;
            case 11:
                menuItems = new short[3];
                menuItems[0] = 2819;
                menuItems[1] = 2820;
                menuItems[2] = 2821;
                break;
            // High bytes 0 to 3 match the entry positions. handleScreenKey consumes the select key
            // here and passes the position to startTwoPlayers.
            case 14:
                // isLastPageUnlocked is called twice. Both calls must agree or the array length and
                // entries disagree.
                menuItems = new short[isLastPageUnlocked() ? 4 : 3];
                menuItems[0] = 3;
                menuItems[1] = 260;
                menuItems[2] = 517;
                if (isLastPageUnlocked()) {
                    menuItems[3] = 774;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Confirms a two-choice screen. Option 0 leaves forward, and mode 10 first restores the save
     * and asks the board to resume; option 1 leaves back.
     */
    public static void handleSelect() {
        switch (GameCanvas.mode) {
            case 8:
                if (screenState[18] == 0) {
                    screenState[2] |= 2;
                    break;
                }
                screenState[2] |= 4;
                break;
            case 10:
                if (screenState[18] == 0) {
                    loadState();
                    GameCanvas.flags |= 0x200;
                    screenState[0] = 0;
                    screenState[2] |= 2;
                    break;
                }
                screenState[2] |= 4;
                break;
            default:
                break;
        }
    }

    /**
     * Picks one of seven message ids by thresholds on saveData[9], read unsigned; the reset value
     * 100 falls in the 98 band. Clearing 0x400000 makes it run once.
     */
    public static void selectSpeedLevel() {
        if (GameCanvas.mode == 15) {
            screenState[2] &= ~0x400000;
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
            showMenuMessage(result, false);
        }
    }

    /**
     * Mode-specific setup, run from layoutPage for flags 0xc00 and on every update while bit
     * 0x1000000 is set.
     */
    public static void initScreen() {
        switch (GameCanvas.mode) {
            case 3:
                loadSlot(2, -1);
                loadSlot(16, -1);
                loadSlot(7, -1);
                titleLayer = new Layer();
                loadSlotInto(titleLayer, 7);
                titleLayer.setFrame(0);
                // Positions are fixed point with 8 fraction bits. The value starts at height and
                // moves toward screenState[19]. 3584 is 14 << 8.
                screenState[9] = height << 8;
                screenState[19] = height - BitStream.getHeight(spriteSheets[2]) << 8;
                screenState[10] = 3584;
                GameCanvas.flags |= 0x18000;
                break;
            case 5: {
                loadSlot(5, -1);
                // The page comes from the save and also picks the header strip row.
                screenState[32] = screenState[12] = saveData[2];
                screenState[18] = 0;
                if (saveData[19] != -1 && saveData[1] == 1) {
                    // The grid is 5 columns by 4 rows, so level 13 is row 2, column 3.
                    screenState[11] = saveData[19] / 5;
                    screenState[10] = saveData[19] - screenState[11] * 5;
                    break;
                }
                screenState[11] = screenState[10] = 0;
                break;
            }
            case 9:
                loadSlot(17, -1);
                break;
            case 12: {
                // These slots are released by unloadModeSlots when the screen is left.
                for (int i = 0; i < 4; i++) {
                    loadSlot(10 + i, -1);
                }
                menuItems = new short[4];
                int pos = 0;
                menuItems[pos++] = 3;
                menuItems[pos++] = 4;
                menuItems[pos++] = 5;
                menuItems[pos++] = 6;
                screenState[13] = menuItems.length;
                break;
            }
            case 13:
                fillPlaceholders(1, 0, 0, GameCanvas.mainApp.getAppProperty("MIDlet-Version"));
                break;
            case 15:
                // Writes the score into the first '~' run.
                fillPlaceholders(1, 0, saveData[9] & 0xff, null);
                break;
            default:
                break;
        }
    }

    /**
     * Releases the four digit-style slots that mode 12 loaded for its preview.
     */
    public static void unloadModeSlots() {
        if (GameCanvas.mode == 12) {
            for (int i = 0; i < 4; i++) {
                unloadSlot(10 + i);
            }
        }
    }

    /**
     * Mode-specific key handling, run before the generic handling when flag 0x200000 is set.
     * Returns true when the key is fully consumed; false lets processPendingKey continue.
     */
    public static boolean handleScreenKey(int key) {
        switch (GameCanvas.mode) {
            case 1: {
                if (key != -7 && key != Canvas.FIRE) {
                    if (key == -6) {
                        BitStream.setSoundOff(true);
                        cancelTrack();
                        screenState[2] |= 2;
                    }
                    break;
                }
                // Accept keys turn sound on and ask the canvas to restart the track. Both this and
                // -6 leave forward.
                BitStream.setSoundOff(false);
                GameCanvas.setTrackRestart(true);
                screenState[2] |= 2;
                break;
            }
            case 3:
                // Keys wait until the sliding image has reached its target.
                if (screenState[9] == screenState[19]) {
                    if (key == -6) {
                        screenState[0] = 8;
                    }
                    screenState[2] |= 2;
                }
                break;
            case 4:
                if (key != -7 && key != Canvas.FIRE && key != Canvas.KEY_NUM5) {
                    break;
                }
                // The line-7 entry sets GameCanvas flag 0x2000, which initBoard turns into the
                // tutorial run.
                if ((menuItems[screenState[18]] & 0xff) == 7) {
                    GameCanvas.flags |= 0x2000;
                    screenState[0] = 0;
                    screenState[2] |= 2;
                    break;
                }
                screenState[0] = menuItems[screenState[18]] >> 8;
                screenState[2] |= 2;
                break;
            case 5:
                if (key != -7 && key != Canvas.FIRE && key != Canvas.KEY_NUM5) {
                    if (key == -6) {
                        screenState[2] |= 4;
                    } else if (key == Canvas.KEY_NUM1) {
                        // Keys 1 and 3 cycle screenState[12]
                        // through 0..2, or 0..3 when isLastPageUnlocked is true.
                        if (screenState[12] == 0) {
                            screenState[12] = isLastPageUnlocked() ? 3 : 2;
                        } else {
                            screenState[12]--;
                        }
                        screenState[2] |= 0x40;
                    } else if (key == Canvas.KEY_NUM3) {
                        screenState[12]++;
                        if (screenState[12] > 3 || !isLastPageUnlocked() && screenState[12] == 3) {
                            screenState[12] = 0;
                        }
                        screenState[2] |= 0x40;
                    } else if (keyState == 4) {
                        // Up moves through grid rows. From row 0 it goes to the button below, and
                        // from the button to the last row.
                        if (screenState[18] == 1) {
                            screenState[11] = 3;
                            screenState[18] = 0;
                        } else if (screenState[18] == 0 && screenState[11] != 0) {
                            screenState[11]--;
                        } else {
                            screenState[18] = 1;
                        }
                        screenState[2] |= 0x40;
                    } else if (keyState == 8) {
                        // Down mirrors this: past row 3, focus moves to the button with the row
                        // reset to 0, and from the button back to the grid.
                        if (screenState[18] == 1) {
                            screenState[18] = 0;
                        } else if (screenState[18] == 0 && screenState[11] != 3) {
                            screenState[11]++;
                        } else {
                            screenState[11] = 0;
                            screenState[18]++;
                        }
                        screenState[2] |= 0x40;
                    } else if (keyState == 16) {
                        // Left and right wrap the column through 0 to 4 while the grid has focus.
                        if (screenState[18] == 0) {
                            if (screenState[10] == 0) {
                                screenState[10] = 4;
                            } else {
                                screenState[10]--;
                            }
                        }
                        screenState[2] |= 0x40;
                    } else if (keyState == 32) {
                        if (screenState[18] == 0) {
                            if (screenState[10] >= 4) {
                                screenState[10] = 0;
                            } else {
                                screenState[10]++;
                            }
                        }
                        screenState[2] |= 0x40;
                    }
                } else {
                    // Selecting a cell: a marked level does nothing, a different game in progress
                    // asks first with message 63, and otherwise the level starts.
                    if (screenState[18] == 0) {
                        if (hasLevelMark(screenState[11] * 5 + screenState[10], screenState[12])) {
                            return true;
                        }
                        // No confirmation is needed when nothing is in progress or this exact
                        // level is the one in progress.
                        if (saveData[1] != 0 && (saveData[1] != 1 || screenState[12] != saveData[2]
                                || screenState[11] * 5 + screenState[10] != saveData[19])) {
                            showMenuMessage(63, false);
                        } else {
                            startLevel(screenState[12], screenState[11] * 5 + screenState[10]);
                            screenState[0] = 0;
                            screenState[2] |= 2;
                        }
                    } else {
                        // The button below the grid opens message 81, whose acceptance resets the
                        // page.
                        showMenuMessage(81, false);
                    }
                    screenState[2] |= 0x40;
                }
                return true;
            case 6:
                if (key != -7 && key != Canvas.FIRE && key != Canvas.KEY_NUM5 || (menuItems[screenState[18]] & 0xff) != 5) {
                    break;
                }
                showMenuMessage(60, false);
                return true;
            case 9:
                if (key != -7 && key != Canvas.FIRE && key != Canvas.KEY_NUM5) {
                    break;
                }
                screenState[0] = menuItems[screenState[18]] >> 8;
                if ((menuItems[screenState[18]] & 0xff) == 5) {
                    // A challenge starts only with no game in progress; otherwise message 63 asks
                    // first.
                    if (saveData[1] == 0) {
                        startChallenge();
                        screenState[2] |= 2;
                    } else {
                        showMenuMessage(63, false);
                    }
                    return true;
                }
                if ((menuItems[screenState[18]] & 0xff) == 6) {
                    // Game kinds 4 and 5 are editor boards and 0 is none; any other kind asks for
                    // confirmation.
                    if (saveData[1] != 4 && saveData[1] != 0 && saveData[1] != 5) {
                        showMenuMessage(63, false);
                        return true;
                    }
                    if (saveData[1] != 4 && saveData[1] != 5) {
                        startEditor(false);
                        screenState[0] = 0;
                    } else {
                        screenState[0] = 11;
                    }
                    screenState[2] |= 2;
                    return true;
                }
                break;
            case 11:
                if (key != -7 && key != Canvas.FIRE && key != Canvas.KEY_NUM5) {
                    break;
                }
                if ((menuItems[screenState[18]] & 0xff) == 3) {
                    if ((saveData[0] & 4) == 0) {
                        showMenuMessage(33, false);
                    } else {
                        startEditor(true);
                        screenState[0] = 0;
                        screenState[2] |= 2;
                    }
                    return true;
                }
                if ((menuItems[screenState[18]] & 0xff) == 4) {
                    if ((saveData[0] & 4) != 0) {
                        showMenuMessage(32, false);
                    } else {
                        saveData[1] = 4;
                        saveData[6] = 0;
                        GameCanvas.flags |= 0x200;
                        screenState[0] = 0;
                        screenState[2] |= 2;
                    }
                    return true;
                }
                if ((menuItems[screenState[18]] & 0xff) == 5) {
                    showMenuMessage(29, false);
                    return true;
                }
                break;
            case 12:
                if (key != -7 && key != Canvas.FIRE && key != Canvas.KEY_NUM5) {
                    // Left and right change the selected setting, and select keys save the
                    // settings.
                    if (keyState != 16 && keyState != 32) {
                        break;
                    }
                    switch (menuItems[screenState[18]] & 0xff) {
                        case 3:
                            if (!BitStream.toggleSound()) {
                                playScreenTrack(4);
                            }
                            break;
                        case 4:
                            // Toggles saveData[0] bit 0x20 or 0x40. initBoard turns 0x40 into the
                            // same-digit highlight.
                            saveData[0] ^= 0x20;
                            break;
                        case 5:
                            saveData[0] ^= 0x40;
                            break;
                        case 6:
                            saveData[10] = (byte) clamp(saveData[10] + (keyState == 16 ? -1 : 1), 0, 3);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                saveState();
                break;
            case 14:
                if (key != -7 && key != Canvas.FIRE && key != Canvas.KEY_NUM5) {
                    break;
                }
                if (saveData[1] == 0) {
                    startTwoPlayers(screenState[18]);
                    screenState[2] |= 2;
                } else {
                    showMenuMessage(63, false);
                }
                return true;
            case 15:
                // -6 is accepted as well on this screen.
                if (key != -7 && key != Canvas.FIRE && key != Canvas.KEY_NUM5 && key != -6) {
                    break;
                }
                if ((screenState[2] & 0x400000) != 0) {
                    // Setting the countdown to 1 makes the next updateMenuScreen reach zero and run
                    // selectSpeedLevel.
                    screenState[6] = 1;
                    break;
                }
                screenState[2] |= 2;
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Mode-specific painting for flags 0x400 and 0x800. It always returns true, so painting
     * continues.
     */
    public static boolean paintMenuState(Graphics graphics) {
        switch (GameCanvas.mode) {
            case 1:
                {
                    // Text centred on both axes.
                    drawWrappedText(graphics, screenState[12], width >> 1, height >> 1, 15, width, 0, screenState[33]);
                    break;
                }
            case 3:
                // The image slides up from the bottom; position and speed are in 1/256 pixel.
                graphics.drawImage(spriteSheets[2].images[0],
                        originX + (width - BitStream.getWidth(spriteSheets[2]) >> 1), originY + (screenState[9] >> 8), Graphics.TOP | Graphics.LEFT);
                // screenState[9] is a position with 8 fractional bits (>>8 gives pixels).
                // screenState[10] is the speed per frame, so 1024 moves 4 px. It is clamped at the
                // target screenState[19] before the equality test below, so the test is reliably
                // reached.
                screenState[9] -= screenState[10];
                if (screenState[9] < screenState[19]) {
                    screenState[9] = screenState[19];
                }
                // The speed drops by half a pixel each frame but never below 128. Keeping that
                // floor means the image keeps moving and always reaches screenState[19].
                screenState[10] -= 128;
                if (screenState[10] < 128) {
                    screenState[10] = 128;
                }
                if (screenState[9] == screenState[19]) {
                    graphics.drawImage(spriteSheets[16].images[0],
                            originX + (width - BitStream.getWidth(spriteSheets[16]) >> 1), originY + 4, Graphics.TOP | Graphics.LEFT);
                    titleLayer.paint(graphics, width >> 1, height - 31);
                    titleLayer.advance();
                }
                break;
            case 4:
                // Flag 0x800 offers once to continue a game, with message 51.
                if ((GameCanvas.flags & 0x800) != 0) {
                    GameCanvas.flags &= ~0x800;
                    if (hasGameInProgress()) {
                        showMenuMessage(51, true);
                        requestTrack(6, 0);
                    }
                }
                break;
            case 5:
                {
                    // screenState entries are reused per mode: here screenState[10]/screenState[11]
                    // are the selected column/row, while in mode 3 screenState[10] is a speed.
                    screenState[32] = screenState[12];
                    screenState[20] = 4;
                    int headerHeight = 24;
                    int gridWidth = 106;
                    int cellHeight = 13;
                    drawHeader(graphics, width, height, 17);
                    drawWrappedText(graphics, 4 + screenState[12], width >> 1, headerHeight - getFontHeight(4) >> 1, 11, 0, 0, 4);
                    // Shifts bind looser than + and -, so this halves the whole remainder. It
                    // centres 5 rows of cellHeight (4 grid rows plus the button) and 4 gaps of
                    // screenState[20]. For example, height 208 and GameCanvas.softKeyHeight 12 give
                    // (208-24-12-65-16)>>1 = 45, so gridTop is 69.
                    int gridTop = headerHeight
                            + (height - headerHeight - GameCanvas.softKeyHeight - cellHeight * 5 - screenState[20] * 4 >> 1);
                    int gridLeft = width - gridWidth >> 1;
                    // The cursor defaults to the button below the grid (row 4). It is moved onto a
                    // cell only while screenState[18] is 0, meaning the grid has focus rather than the
                    // button.
                    int cursorX = width - 104 >> 1;
                    int cursorY = gridTop + (cellHeight + screenState[20]) * 4;
                    drawButton(graphics, 3, cursorX, cursorY, 104, cellHeight, screenState[18] == 1 ? 0 : 1,
                            screenState[18] == 1 ? 16777215 : UI_PANEL_FILL, screenState[18] == 1 ? 16729685 : 7274588, 0, 1);
                    int rowStart = gridTop;
                    // first pass draws the cell boxes, second pass their numbers and markers
                    for (int pass = 0; pass < 2; pass++) {
                        // level counts cells row by row from 0 to 19, matching packIndex.
                        int level = 0;
                        int rowY = rowStart;
                        int row = 0;
                        while (row < 4) {
                            for (int col = 0; col < 5; col++) {
                                // Cells are 18 px wide on a 22-px pitch, so five columns span 4 *
                                // 22 + 18 = 106, the gridWidth.
                                int cellX = originX + gridLeft + col * 22;
                                if (pass == 0) {
                                    int fillColor;
                                    int borderColor;
                                    if (screenState[18] == 0 && screenState[10] == col && screenState[11] == row) {
                                        fillColor = 16777215;
                                        borderColor = 16729685;
                                        if (screenState[18] == 0) {
                                            cursorX = gridLeft + col * 22;
                                            cursorY = rowY;
                                        }
                                    } else {
                                        fillColor = UI_PANEL_FILL;
                                        borderColor = 7274588;
                                    }
                                    graphics.setColor(fillColor);
                                    graphics.fillRect(cellX, originY + rowY, 18, cellHeight);
                                    graphics.setColor(borderColor);
                                    graphics.drawRect(cellX, originY + rowY, 17, cellHeight - 1);
                                    // Extra lines along the right and bottom edge, one pixel
                                    // outside the box.
                                    graphics.drawLine(cellX + 18, originY + rowY + 1, cellX + 18, originY + rowY + cellHeight);
                                    graphics.drawLine(cellX + 1, originY + rowY + cellHeight, cellX + 18 - 1,
                                            originY + rowY + cellHeight);
                                } else {
                                    int font;
                                    if (screenState[18] == 0 && screenState[10] == col && screenState[11] == row) {
                                        font = 0;
                                    } else {
                                        font = 1;
                                    }
                                    // Level number counting from 1, centred in the 18-px cell, in
                                    // font 0 for the selected cell.
                                    drawNumber(graphics, level + 1, cellX - originX + 1, rowY - 2 + 3, 0, false, 18, font);
                                    int marker = -1;
                                    // packIndex gives page * 20 + level, and isBitSet then reads
                                    // bits 2 * index and 2 * index + 1 from byte 23. Page 1, level
                                    // 3 is index 23, which gives bits 46 and 47, both in byte 28.
                                    int state = packIndex(screenState[12], level);
                                    if (saveData[1] == 1 && saveData[19] == level && screenState[12] == saveData[2]) {
                                        // The level in progress on this page blinks.
                                        marker = GameCanvas.frameCounter % 20 != 0 ? 62 : -1;
                                    } else if (isBitSet(state, 1, 2, 23)) {
                                        marker = 60;
                                    } else if (isBitSet(state, 0, 2, 23)) {
                                        marker = 58;
                                    }
                                    if (marker != -1) {
                                        drawSpriteFrame(graphics, gridLeft + col * 22 + 9, rowY + (cellHeight >> 1), marker, 0, true, 0,
                                                (byte[]) slotAnimData[0], (byte[]) slotTileTables[0], spriteSheets[0]);
                                    }
                                }
                                level++;
                            }
                            row++;
                            rowY += cellHeight + screenState[20];
                        }
                    }
                    // First visit: saveData[0] bit 0x10 records that message 36 was shown. Saving
                    // at once makes it show only once.
                    if ((saveData[0] & 0x10) == 0) {
                        saveData[0] |= 0x10;
                        saveState();
                        showMenuMessage(36, false);
                        break;
                    }
                    if ((GameCanvas.flags & 0x400) != 0) {
                        GameCanvas.flags &= ~0x400;
                        showMenuMessage(73, false);
                        break;
                    }
                    // Once the last page opens, message 43 is shown once and bit 2 records it.
                    if ((saveData[0] & 2) == 0 && isLastPageUnlocked()) {
                        saveData[0] |= 2;
                        requestTrack(2, 2);
                        showMenuMessage(43, false);
                        break;
                    }
                    // Bit 0x4000000 is set by showMenuMessage while a message is up and cleared in
                    // closeMenuMessage. The cursor is hidden during that time.
                    if ((screenState[2] & 0x4000000) == 0) {
                        drawSpriteFrame(graphics, cursorX + 8, cursorY, 0, 0, true, 0, (byte[]) slotAnimData[0], (byte[]) slotTileTables[0],
                                spriteSheets[0]);
                    }
                    break;
                }
            case 9:
                {
                    // Icons sit beside each row; the selected row uses the second icon row of the
                    // sheet.
                    int left = width - screenState[17] >> 1;
                    int y = screenState[16];
                    int rowHeight = getFontHeight(screenState[33]);
                    int index = 0;
                    while (index < menuItems.length) {
                        int srcX;
                        // Icon column chosen by the entry's text line: 3, 4, 5, then any other.
                        if ((menuItems[index] & 0xff) == 3) {
                            srcX = 0;
                        } else if ((menuItems[index] & 0xff) == 4) {
                            srcX = 16;
                        } else if ((menuItems[index] & 0xff) == 5) {
                            srcX = 32;
                        } else {
                            srcX = 48;
                        }
                        graphics.drawRegion(spriteSheets[17].images[0], srcX, screenState[18] != index ? 0 : 16, 16, 16, 0,
                                originX + left + 2, originY + y - 1, Graphics.TOP | Graphics.LEFT);
                        index++;
                        y += rowHeight + screenState[20];
                    }
                    if ((screenState[2] & 0x4000000) == 0) {
                        drawSpriteFrame(graphics, left + 8, screenState[16] + screenState[18] * (rowHeight + screenState[20]), 0, 0, true, 0,
                                (byte[]) slotAnimData[0], (byte[]) slotTileTables[0], spriteSheets[0]);
                    }
                    break;
                }
            case 12:
                {
                    int onWidth = measureLine(screenState[33], 7);
                    int offWidth = measureLine(screenState[33], 8);
                    // Rows are at least 10 px high even with a smaller font.
                    int rowHeight = Math.max(10, getFontHeight(screenState[33]));
                    int y = 24 + (height - GameCanvas.softKeyHeight - 24 - menuItems.length * rowHeight >> 1);
                    int maxLabelWidth = 0;
                    for (int labelIndex = 0; labelIndex < menuItems.length; labelIndex++) {
                        int labelWidth = measureLine(screenState[33], menuItems[labelIndex]);
                        if (labelWidth > maxLabelWidth) {
                            maxLabelWidth = labelWidth;
                        }
                    }
                    // Widest label, widest value, two arrow glyphs and 24 px of gaps.
                    int totalWidth = maxLabelWidth + Math.max(onWidth, offWidth) + drawChar(null, '\u00b3', 0, 0, 3, -1) * 2 + 24;
                    int left = width - totalWidth >> 1;
                    int textOffset = rowHeight - getFontHeight(screenState[33]) >> 1;
                    int index = 0;
                    int valueId = 0;
                    while (index < menuItems.length) {
                        int x = left;
                        drawWrappedText(graphics, menuItems[index], x, y + textOffset, 0, 0, 0, screenState[33]);
                        // The left arrow is drawn only on the selected row, but its width is
                        // always added.
                        int valueX = drawChar(screenState[18] == index ? graphics : null, '\u00b3', x + (maxLabelWidth + 8),
                                y + textOffset, 3, -1);
                        valueX += 8;
                        // valueId is a text line: 7 when the setting's bit is set and 8 when
                        // clear. For the digit-style row it is a style 0 to 3.
                        switch (menuItems[index]) {
                            case 3:
                                valueId = !BitStream.isSoundOff() ? 7 : 8;
                                break;
                            case 4:
                                valueId = (saveData[0] & 0x20) != 0 ? 7 : 8;
                                break;
                            case 5:
                                valueId = (saveData[0] & 0x40) != 0 ? 7 : 8;
                                break;
                            case 6:
                                // The clamp to 0..3 keeps spriteSheets[10 + valueId] within slots
                                // 10..13.
                                valueId = clamp(saveData[10], 0, 3);
                                break;
                            default:
                                break;
                        }
                        if (menuItems[index] == 6) {
                            // Digit style preview: the number 5 from the selected style's sheet in
                            // a 13 x 13 box. This overload adds no origin, so the caller adds it.
                            drawNumber(graphics, spriteSheets[10 + valueId], 5, originX + valueX, originY + y, 13, 13, 0);
                            valueX += 13;
                        } else {
                            // 65536 asks drawWrappedText for the x after the label.
                            valueX = drawWrappedText(graphics, valueId, valueX, y + textOffset, 65536, 0, 0, screenState[33]);
                        }
                        valueX += 8;
                        drawChar(screenState[18] == index ? graphics : null, '\u00b1', valueX, y + textOffset, 3, -1);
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
     * True when either mark bit of the level is set.
     */
    public static boolean hasLevelMark(int level, int page) {
        int state = packIndex(page, level);
        if (!isBitSet(state, 1, 2, 23) && !isBitSet(state, 0, 2, 23)) {
            return false;
        }
        return true;
    }

    /**
     * Draws a filled box with a border, plus extra right and bottom lines, then one text line.
     * Style bit 1 adds the arrow glyphs inside both ends.
     */
    public static void drawButton(Graphics graphics, int textId, int x, int y, int width, int height, int font,
            int fillColor, int borderColor, int style, int textOffsetY) {
        graphics.setColor(fillColor);
        graphics.fillRect(originX + x, originY + y, width, height);
        graphics.setColor(borderColor);
        graphics.drawRect(originX + x, originY + y, width - 1, height - 1);
        graphics.drawLine(originX + x + width, originY + y + 1, originX + x + width, originY + y + height);
        graphics.drawLine(originX + x + 1, originY + y + height, originX + x + width - 1, originY + y + height);
        // style bit 2: left-aligned text, otherwise centred
        if ((style & 2) == 0) {
            x += width - measureLine(font, textId) >> 1;
        } else {
            x += 20;
        }
        drawWrappedText(graphics, textId, x, y + textOffsetY, 0, 0, 0, font);
        // style bit 1: draw arrow characters on both sides
        if ((style & 1) != 0) {
            drawChar(graphics, '\u00b3', x + 1 + 6, y, font, -1);
            drawChar(graphics, '\u00b1', x + width - 6 - drawChar(null, '\u00b1', 0, 0, font, -1), y, font, -1);
        }
    }

    /**
     * Filled box with a black border and 2 x 2 corner pieces from slot 1 at x 192, stacked 2 px
     * apart. highlighted adds an inner frame in a fixed colour with 5 x 5 corners from slot 18.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height, int color, boolean highlighted) {
        int left = x + originX;
        int top = y + originY;
        graphics.setColor(color);
        graphics.fillRect(left, top, width, height);
        graphics.setColor(0);
        graphics.drawRect(left, top, width - 1, height - 1);
        graphics.drawRegion(spriteSheets[1].images[0], 192, 0, 2, 2, 0, left + 1, top + 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(spriteSheets[1].images[0], 192, 2, 2, 2, 0, left + width - 2 - 1, top + 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(spriteSheets[1].images[0], 192, 4, 2, 2, 0, left + width - 2 - 1, top + height - 2 - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(spriteSheets[1].images[0], 192, 6, 2, 2, 0, left + 1, top + height - 2 - 1, Graphics.TOP | Graphics.LEFT);
        if (highlighted) {
            graphics.setColor(16541188);
            graphics.drawLine(left + 2, top + 2 + 5, left + 2, top + height - 2 - 5);
            graphics.drawLine(left + width - 2 - 1, top + 2 + 5, left + width - 2 - 1, top + height - 2 - 5);
            graphics.drawLine(left + 2 + 5, top + 2, left + width - 2 - 5, top + 2);
            graphics.drawLine(left + 2 + 5, top + height - 2 - 1, left + width - 2 - 5, top + height - 2 - 1);
            graphics.drawRegion(spriteSheets[18].images[0], 0, 0, 5, 5, 0, left + 2, top + 2, Graphics.TOP | Graphics.LEFT);
            graphics.drawRegion(spriteSheets[18].images[0], 6, 0, 5, 5, 0, left + width - 5 - 2, top + 2, Graphics.TOP | Graphics.LEFT);
            graphics.drawRegion(spriteSheets[18].images[0], 12, 0, 5, 5, 0, left + width - 5 - 2, top + height - 5 - 2, Graphics.TOP | Graphics.LEFT);
            graphics.drawRegion(spriteSheets[18].images[0], 18, 0, 5, 5, 0, left + 2, top + height - 5 - 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The header is 11 strips of 2 px (22 px). screenState[32]<<1 picks which 2 px row of the strip
     * sprite is repeated, so in mode 5 the page chooses the header row.
     */
    public static void drawHeader(Graphics graphics, int w, int h, int arrows) {
        int stripWidth = BitStream.getWidth(spriteSheets[4]);
        int y;
        // After the loop y is 22, where the bottom rule is drawn.
        for (y = 0; y < 22; y += 2) {
            graphics.drawRegion(spriteSheets[4].images[0], 0, screenState[32] << 1, stripWidth, 2, 0, originX, originY + y, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(0);
        graphics.drawLine(originX, originY, originX + width, originY);
        graphics.drawRect(originX, originY + y, width - 1, 1);
        if (arrows != 0) {
            // each set bit draws one blinking arrow; bits 0-1 on the left, the rest on the right
            for (int bit = 0; bit < 5; bit++) {
                if ((arrows & 1 << bit) != 0) {
                    // Arrows shift 2 px outward for the first 21 frames of every 40, which makes
                    // them pulse.
                    int shift = GameCanvas.frameCounter % 40 > 20 ? 0 : 2;
                    graphics.drawRegion(spriteSheets[5].images[0], 14 * bit, 0, 14, 22, 0,
                            bit < 2 ? originX - shift : originX + width - 14 + shift, originY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws the soft-key bar only when GameCanvas flag 0x1000 is set. Labels are text lines, shown
     * only when non-negative and longer than one character. GameCanvas flags 0x10000 and 0x8000
     * record whether a left and a right label are showing. iconsOnly skips the bar tiles and label
     * text but keeps the corner icons.
     */
    public static void drawSoftKeys(Graphics graphics, int rightLabel, int leftLabel, boolean iconsOnly) {
        if ((GameCanvas.flags & 0x1000) != 0) {
            int barY = originY + height - 12;
            // Tiles fill each half from its outer edge, and a 12-px centre tile covers the middle.
            int tiles = (width >> 1) / 12;
            if (!iconsOnly) {
                for (int tile = 0; tile < tiles; tile++) {
                    graphics.drawRegion(spriteSheets[1].images[0], 48, 0, 12, 12, 0, originX + tile * 12, barY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawRegion(spriteSheets[1].images[0], 72, 0, 12, 12, 0, originX + width - 12 - tile * 12,
                            barY, Graphics.TOP | Graphics.LEFT);
                }
                graphics.drawRegion(spriteSheets[1].images[0], 60, 0, 12, 12, 0, originX + (width - 12 >> 1), barY, Graphics.TOP | Graphics.LEFT);
            }
            if (leftLabel >= 0 && getLineLength(leftLabel) > 1) {
                graphics.drawRegion(spriteSheets[1].images[0], 84, 0, 12, 12, 0, originX, barY, Graphics.TOP | Graphics.LEFT);
                if (!iconsOnly) {
                    drawWrappedText(graphics, leftLabel, 14, barY - originY + 1, 0, 0, 0, 2);
                }
                GameCanvas.flags |= 0x10000;
            } else {
                GameCanvas.flags &= ~0x10000;
            }
            if (rightLabel >= 0 && getLineLength(rightLabel) > 1) {
                graphics.drawRegion(spriteSheets[1].images[0], 96, 0, 12, 12, 0, originX + width - 12, barY, Graphics.TOP | Graphics.LEFT);
                if (!iconsOnly) {
                    // The right label is right-aligned 14 px from the edge.
                    drawWrappedText(graphics, rightLabel, width - measureLine(0, rightLabel) - 14, barY - originY + 1, 0, 0, 0, 2);
                }
                GameCanvas.flags |= 0x8000;
            } else {
                GameCanvas.flags &= ~0x8000;
            }
        }
    }

    /**
     * Top bar of 12-px tiles across the width, rounded down to a multiple of 12 (176 gives 168).
     * End caps and a 60-px centre piece go on top.
     */
    public static void drawTitleBar(Graphics graphics) {
        int barWidth = width / 12 * 12;
        for (int x = 0; x < barWidth; x += 12) {
            graphics.drawRegion(spriteSheets[1].images[0], 12, 0, 12, 12, 0, originX + x, originY, Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawRegion(spriteSheets[1].images[0], 0, 0, 12, 12, 0, originX, originY, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(spriteSheets[1].images[0], 24, 0, 12, 12, 0, originX + width - 12, originY, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(spriteSheets[1].images[0], 132, 0, 60, 12, 0, originX + (width - 60 >> 1), originY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Marks a message as open (bit 0x4000000) until closeMenuMessage clears it. Flag 16 lets the
     * message be dismissed.
     */
    public static void showMenuMessage(int mode, boolean dismissable) {
        // Slots 8 and 9 hold the icons drawMessageIcon uses. The message shows every paragraph of
        // text resource mode over the full width in font 0, with soft-key choices. Message 63 also
        // requests track 6.
        loadSlot(8, -1);
        loadSlot(9, -1);
        screenState[2] |= 0x4000000;
        setupLayout(mode, -1, width, 0, 3, 0x20 | (dismissable ? 16 : 0));
        if (mode == 63) {
            requestTrack(6, 0);
        }
    }

    /**
     * Closes a menu message: frees its slots, restores the screen text, clears bit 0x4000000 and
     * requests a repaint. messageFlags 4 or 8, set by a handled result, then request a transition;
     * otherwise the screen's music restarts.
     */
    public static void closeMenuMessage() {
        unloadSlot(8);
        unloadSlot(9);
        resetIndices();
        setText(screenText, screenLineInfo);
        // 0xfbffffff is ~0x4000000.
        screenState[2] &= 0xfbffffff;
        System.gc();
        screenState[2] |= 0x60;
        if ((messageFlags & 4) != 0) {
            screenState[2] |= 2;
        } else if ((messageFlags & 8) != 0) {
            screenState[2] |= 4;
        } else {
            playScreenTrack(0);
        }
    }

    /**
     * Applies the result of a menu dialog; accepted is true when the choice byte is 0. A handled
     * acceptance sets messageResult 3, which shows the first follow-up section. Anything else ends
     * with 4, the second section.
     */
    public static void onDialogResult(int messageId, int page, int optionCount, boolean accepted) {
        switch (messageId) {
            case 29:
                if (accepted) {
                    // 162 bytes from offset 43 cover both 81-cell grids; bit 4 and the level are
                    // reset with them.
                    for (int i = 0; i < 162; i++) {
                        saveData[43 + i] = 0;
                    }
                    saveData[0] &= ~4;
                    saveData[19] = -1;
                    messageResult = 3;
                    return;
                }
                break;
            case 32:
                if (accepted) {
                    // Only the first grid is cleared before a fresh editor board starts.
                    for (int i = 0; i < 81; i++) {
                        saveData[43 + i] = 0;
                    }
                    saveData[1] = 4;
                    saveData[6] = 0;
                    GameCanvas.flags |= 0x200;
                    screenState[0] = 0;
                    messageFlags |= 4;
                    messageResult = 3;
                    return;
                }
                break;
            case 51:
                if (accepted) {
                    GameCanvas.flags |= 0x200;
                    screenState[0] = 0;
                    messageFlags |= 4;
                    messageResult = 3;
                    return;
                }
                playScreenTrack(0);
                break;
            case 58:
                if (accepted) {
                    messageFlags |= 4;
                    messageResult = 3;
                    return;
                }
                break;
            case 60:
                if (accepted) {
                    resetPartialState();
                    saveState();
                    messageResult = 3;
                    return;
                }
                break;
            case 63:
                if (accepted) {
                    if (GameCanvas.mode == 14) {
                        saveData[1] = 0;
                        startTwoPlayers(screenState[18]);
                        messageFlags |= 4;
                        messageResult = 3;
                    } else if (GameCanvas.mode == 9) {
                        if ((menuItems[screenState[18]] & 0xff) == 6) {
                            // If an editor board exists (kind 4 or 5), screenState[0] = 11 leaves it
                            // intact instead of starting a new one.
                            if (saveData[1] != 4 && saveData[1] != 5) {
                                startEditor(false);
                                screenState[0] = 0;
                            } else {
                                screenState[0] = 11;
                            }
                        } else if ((menuItems[screenState[18]] & 0xff) == 5) {
                            saveData[1] = 0;
                            startChallenge();
                        }
                        messageFlags |= 4;
                        messageResult = 3;
                    } else if (GameCanvas.mode == 5) {
                        // Starts the level picked on the grid.
                        startLevel(screenState[12], screenState[11] * 5 + screenState[10]);
                        messageFlags |= 4;
                        messageResult = 3;
                    }
                    return;
                }
                break;
            case 81:
                if (accepted) {
                    // resetPage resets page saveData[2]: make it the page the grid shows.
                    saveData[2] = (byte) screenState[12];
                    resetPage();
                    GameCanvas.flags |= 0x400;
                    messageResult = 3;
                    return;
                }
                break;
            default:
                break;
        }
        messageResult = 4;
    }

    /**
     * Starts or resumes a level. A new start clears the resume bit, stores the page and level,
     * zeroes both timers and the notes, and saves.
     */
    public static void startLevel(int page, int level) {
        // saveData is bytes, so the current values are cast before comparing. If the same level is
        // already running it is resumed through flag 0x200 and not reset.
        if (saveData[1] == 1 && saveData[2] == (byte) screenState[12] && saveData[19] == (byte) (screenState[11] * 5 + screenState[10])) {
            GameCanvas.flags |= 0x200;
            return;
        }
        // saveData[1] is the game kind: 1 level, 2 random, 3 free play, 4 new editor, 5 editor
        // resumed. Each start method writes its own kind, and saveData[19] = -1 means no level.
        saveData[0] &= ~1;
        saveData[1] = 1;
        saveData[2] = (byte) page;
        // Side 0 starts, and no hints are used yet.
        saveData[3] = 0;
        saveData[6] = 0;
        saveData[19] = (byte) level;
        writeInt(11, 0);
        writeInt(15, 0);
        clearNotes();
        saveState();
    }

    /**
     * Starts a two-player game on the given page with a random level from 0 to 39, or resumes one
     * already in progress.
     */
    public static void startTwoPlayers(int page) {
        if (saveData[1] == 2) {
            GameCanvas.flags |= 0x200;
            return;
        }
        saveData[0] &= ~1;
        saveData[1] = 2;
        saveData[2] = (byte) page;
        saveData[3] = 0;
        saveData[6] = 0;
        saveData[19] = (byte) randomInRange(0, 39);
        writeInt(11, 0);
        writeInt(15, 0);
        clearNotes();
        saveState();
    }

    /**
     * With resume false and no resumable editor board, clears both grids and starts an empty board
     * of kind 4. Otherwise it marks kind 5 and asks the board to resume.
     */
    public static void startEditor(boolean resume) {
        if (!resume && saveData[1] != 5) {
            for (int i = 0; i < 162; i++) {
                saveData[43 + i] = 0;
            }
            saveData[0] &= ~1;
            saveData[1] = 4;
            saveData[6] = 0;
            saveData[19] = -1;
            saveData[3] = 0;
            saveData[0] &= ~4;
            clearNotes();
            saveState();
            return;
        }
        saveData[1] = 5;
        GameCanvas.flags |= 0x200;
    }

    /**
     * Starts a challenge. saveData[22] is set to -1 so that nextStage moves it to stage 0 and
     * picks the page and level.
     */
    public static void startChallenge() {
        if (saveData[1] == 3) {
            GameCanvas.flags |= 0x200;
            return;
        }
        saveData[0] &= ~1;
        saveData[1] = 3;
        saveData[6] = 0;
        saveData[19] = -1;
        saveData[3] = 0;
        saveData[22] = -1;
        clearNotes();
        nextStage();
        saveState();
    }

    /**
     * Reads the slot resource table and allocates the three 21-entry slot arrays, which unload
     * leaves empty.
     */
    public static boolean loadResources() {
        slotResourceIds = readShortArray(98);
        spriteSheets = new Sprite[NUM_SLOTS];
        slotTileTables = new Object[NUM_SLOTS];
        slotAnimData = new Object[NUM_SLOTS];
        unload();
        return spriteSheets != null;
    }

    public static void unload() {
        if (spriteSheets != null) {
            for (int i = 0; i < spriteSheets.length; i++) {
                BitStream.releaseSprite(spriteSheets[i]);
                spriteSheets[i] = null;
            }
        }
        if (slotTileTables != null) {
            for (int i = 0; i < slotTileTables.length; i++) {
                slotTileTables[i] = null;
            }
        }
        if (slotAnimData != null) {
            for (int i = 0; i < slotAnimData.length; i++) {
                slotAnimData[i] = null;
            }
        }
    }

	public static void clearSlotArrays() {
		unload();
		spriteSheets = null;
		slotTileTables = null;
		slotAnimData = null;
		slotResourceIds = null;
	}

	/**
	 * Slot 0 holds the pointer and cursor animations used by menus and the board; unloadSlots
	 * keeps it.
	 */
	public static boolean loadFirstSlot() {
		loadSlot(0, -1);
		return true;
	}

	/*
	 * slotResourceIds[slotIndex * 3 + 0] = spriteId slotResourceIds[slotIndex * 3 + 1]
	 * = tileTableId slotResourceIds[slotIndex * 3 + 2] = animDataId
	 */
	public static void loadSlot(int slotIndex, int paletteId) {
		// slot already loaded
		if (spriteSheets[slotIndex] != null) return;

		short spriteId = slotResourceIds[slotIndex * 3 + 0];
		if (spriteId != -1) {
			if (paletteId != -1) {
				Sprite sprite = loadSpriteSheet(spriteId, 0);
				spriteSheets[slotIndex] = BitStream.applyPalette(sprite, loadPalette(paletteId), -1);
				BitStream.releaseSprite(sprite); // free the original base sprite
				sprite = null;
			} else spriteSheets[slotIndex] = loadSpriteSheet(spriteId, 0);
		} else spriteSheets[slotIndex] = null;

		short tileTableId = slotResourceIds[slotIndex * 3 + 1];
		// -1 in a column leaves that part of the slot null.
		slotTileTables[slotIndex] = (tileTableId == -1 ? null : readTileTable(tileTableId));

		short animDataId = slotResourceIds[slotIndex * 3 + 2];
		slotAnimData[slotIndex] = (animDataId == -1 ? null : readBytes(animDataId));
	}

	/**
	 * Frees slots 1 to 20; slot 0 stays loaded.
	 */
	public static boolean unloadSlots() {
		for (int i = 1; i < NUM_SLOTS; i++) {
			unloadSlot(i);
		}
		return true;
	}

	public static void unloadSlot(int slotIndex) {
		if (spriteSheets[slotIndex] != null) {
			BitStream.releaseSprite(spriteSheets[slotIndex]);
			spriteSheets[slotIndex] = null;
		}
		slotTileTables[slotIndex] = null;
		slotAnimData[slotIndex] = null;
	}

	/**
	 * Points the layer at the slot's sprite and tables without copying, so the slot must stay
	 * loaded while the layer is in use.
	 */
	public static void loadSlotInto(Layer layer, int slotIndex) {
		layer.sprite = spriteSheets[slotIndex];
		layer.frameData = (byte[]) slotTileTables[slotIndex];
		layer.animData = (byte[]) slotAnimData[slotIndex];
		layer.setFrame(0);
	}

	/**
	 * Draws a number with 10 x 10 digit glyphs, centred in a w x h box; anim picks the glyph row.
	 * Digits 1 to 9 come from columns 0 to 80. Positions are absolute, so callers add the origin.
	 */
	public static void drawNumber(Graphics g, Sprite sprite, int n, int x, int y, int w, int h, int anim) {
		int j = 0;
		if (n == 0) {
			digitBuffer[j++] = '0';
		} else {
			while (n > 0) {
				digitBuffer[j++] = (char) ('0' + n % 10);
				n /= 10;
			}
		}

		// One digit in a 13-px cell starts 1 px in.
		int ox = x + ((w - 10 * j) >> 1);
		int oy = y + ((h - 10) >> 1);
			
		// digits are stored least significant first, draw them in reverse
		while (--j >= 0) {
			g.drawRegion(sprite.images[0], (digitBuffer[j] - 49) * 10, anim * 10, 10, 10, 0, ox, oy, Graphics.TOP | Graphics.LEFT);
			ox += 10;
		}
	}

	// Ham cap phat bo nho cho cac mang o tren
	public static void allocateCells() {
		// Two 81-cell layers. Layer 0 is side 0's grid; layer 1 is side 1's grid in two-player
		// games and the peer mask in the tutorial. Each byte keeps the digit in the low nibble and
		// a fade step in bits 5-7.
		cellValues = new byte[162];
		solution = new byte[81];
	}

	public static void freeCells() {
		cellValues = null;
		solution = null;
		digitSheet = null;
	}

	/**
	 * Prepares board state from the save before the first updateBoard. Flags start at 0x5: keys
	 * are cleared on reset and the screen is cleared. A tutorial request becomes flag 0x10000 and
	 * a resume request 0x800, and gameMode copies saveData[1].
	 */
	public static void initBoard() {
		flags = 0x5;
		// Save bit 0x40 turns on same-digit highlighting.
		if ((saveData[0] & 0x40) != 0) flags |= 0x100000;

		if ((GameCanvas.flags & 0x2000) != 0) {
			GameCanvas.flags &= ~0x2000;
			flags |= 0x10000;
		} 
		else if ((GameCanvas.flags & 0x200) != 0 && (saveData[0] & 1) != 0) {
			GameCanvas.flags &= ~0x200;
			flags |= 0x800;
		}

		// An editor board that was never validated resumes as a fresh editor kind.
		if (saveData[1] == 5 && (saveData[0] & 4) == 0) {
			saveData[1] = 4;
		}

		cursorColumns = new int[2];
		cursorRows = new int[2];

		cursorLayer = new Layer();
		cursorOverlay = new Layer();

		// Room for the action menu, which fills up to six entries.
		menuItems = new short[8];
		
		resetIndices();

		gameMode = saveData[1];
		boardState = 0;
	}

	public static void releaseBoard() {
		cursorColumns = null;
		cursorRows = null;
		if (cursorLayer != null) {
			cursorLayer.release();
			cursorLayer = null;
		}
		if (cursorOverlay != null) {
			cursorOverlay.release();
			cursorOverlay = null;
		}
		boardText = null;
		boardLineInfo = null;
		digitSheet = null;
		unloadSlots();
		menuItems = null;
		System.gc();
	}

	/**
	 * Loads board text, digit sheets, the background slot (recoloured per game mode), icon slots
	 * and the cursor layers, then places the 116-px board.
	 */
	public static void setupBoard() {
		int i;
		loadTextResource(70);
		boardText = labelChars;
		boardLineInfo = lineInfo;

		// The tutorial and single-player games use one digit sheet chosen by saveData[10].
		// Two-player games load sheets 14, 15, 19 and 20 instead.
		if ((flags & 0x10000) != 0 || gameMode != 2) {
			i = clamp(saveData[10], 0, 3);
			loadSlot(10 + i, -1);
			digitSheet = spriteSheets[10 + i];
		} else {
			loadSlot(14, -1);
			loadSlot(15, -1);
			loadSlot(19, -1);
			loadSlot(20, -1);
			digitSheet = null;
		}

		// Board background
		if (gameMode == 2) loadSlot(1, 109);
		else if (gameMode == 3) loadSlot(1, 111);
		else if (gameMode == 4) loadSlot(1, 110);
		else loadSlot(1, -1);

		loadSlot(6, -1);
		loadSlot(18, -1);
		loadSlot(8, -1);
		loadSlot(9, -1);

		loadSlotInto(cursorLayer, 0);
		// Animation 32 is the cursor's resting animation, which updateBoard restarts when it ends.
		cursorLayer.setFrame(32);
		loadSlotInto(cursorOverlay, 0);
		cursorOverlay.setFrame(-1);

		// Tinh toan lai vi tri cua board
		boardX = (width - 116) >> 1;
		// Too short for the top bar: the board starts at 0 and flag 0x4000 stays off, so no top
		// bar is drawn.
		if (height < 12 + GameCanvas.softKeyHeight + 116) {
			boardY = 0;
		} else {
			flags |= 0x4000;
			// With room for the 12-pixel top area plus softKeyHeight, the board is centred below it. For
			// height 208 and softKeyHeight 20, boardY = 30 + 12 = 42.
			boardY = ((height - GameCanvas.softKeyHeight - 12 - 116) >> 1) + 12;
		}
	}

	// Thiet lap cac thong so cho trang thai reset
	public static void resetRound() {
		// Starts a round after loading. It resets timers and selection and puts the cursor on the
		// centre cell, or the corner in the tutorial. It then picks the first board state by game
		// mode, shows the intro message unless resuming, and starts the music.
		if ((flags & 0x1) != 0) keyState = 0;
		selectedCell = -1;
		moveCheckDelay = 0;
		fadeCounter = 0;
		cursorTimer = 0;
		blinkTimer = 0;
		// 0x28003 clears bits 1 and 2, notes (0x8000) and a queued key (0x20000).
		flags &= ~0x00028003;
		step = 0;
		pendingKey = 0;
		if ((flags & 0x10000) != 0) {
			cursorColumns[0] = cursorColumns[1] = cursorRows[0] = cursorRows[1] = 0;
			boardState = 18;
			stepDelay = 8;
			GameCanvas.tickCount = 0;
		} else {
			cursorColumns[0] = cursorColumns[1] = cursorRows[0] = cursorRows[1] = 4;
			boardState = 3;
			switch (gameMode) {
			case 1:
				// Notes are allowed only in modes 1 and 5.
				flags |= 0x8000;
				break;
			case 2:
				if ((flags & 0x800) == 0) showMessage(27);
				boardState = 12;
				break;
			case 3:
				// The challenge intro shows only before stage 0 and never on resume.
				if ((flags & 0x800) == 0 && saveData[22] == 0) showMessage(68);
				boardState = 14;
				break;
			case 4:
				if ((flags & 0x800) == 0) showMessage(28);
				break;
			case 5:
				flags |= 0x8000;
				break;
			default:
				break;
			}
		}
		// The resume flag is used once.
		flags &= ~0x800;
		playBoardTrack(0);
	}

	/**
	 * The tutorial plays track 2. Otherwise pages 0-1 play track 94 - 86 = 8 and later pages track
	 * 9.
	 */
	public static void playBoardTrack(int status) {
		if ((flags & 0x10000) != 0) requestTrack(2, 2);
		else requestTrack((saveData[2] <= 1 ? 94 : 95) - 0x56, status);
	}

	// Di chuyen vi tri cua board len xuong va sang trai phai
	public static boolean moveCursor() {
		// Moves the active side's cursor by keyState bits, wrapping at the edges, and clears any
		// selection. Returns false when no direction is held.
		int rowStep = 0;
		int colStep = 0;
		if ((keyState & 0x20) != 0) colStep = 1;
		if ((keyState & 0x10) != 0) colStep = -1;
		if ((keyState & 4) != 0) rowStep = -1;
		if ((keyState & 8) != 0) rowStep = 1;
		if (colStep == 0 && rowStep == 0) {
			return false;
		}
		int newCol = cursorColumns[saveData[3]] + colStep;
		int newRow = cursorRows[saveData[3]] + rowStep;
		// wrap around the 9x9 board
		if (newCol >= 9 || newCol < 0) {
			// 9 wraps to 0 and -1 to 8.
			newCol = 9 - BitStream.abs(newCol);
		}
		if (newRow >= 9 || newRow < 0) {
			newRow = 9 - BitStream.abs(newRow);
		}
		cursorColumns[saveData[3]] = newCol;
		cursorRows[saveData[3]] = newRow;
		// Restarts the blink and overlay timers; 42 frames is three of drawTimeText's 14-tick
		// seconds.
		blinkTimer = 14;
		cursorTimer = 42;
		flags |= 0x40000;
		selectedCell = -1;
		editingNotes = false;
		return true;
	}

	/**
	 * Stores a key for handleInput and delays auto-repeat by 7 frames.
	 */
	public static void queueBoardKey(int key) {
		keyDelay = 7;
		flags |= 0x00020000;
		pendingKey = key;
	}

	/*
	 * Xu ly phim da duoc dua vao hang doi dua tren trang thai hien tai (boardState)
	 */
	public static void handleInput() {
		// Runs once per update. Without a new key, a held direction repeats moveCursor every frame
		// once keyDelay runs out. A new key goes to the open dialog or to the handler for
		// boardState.
		int index = cursorRows[saveData[3]] * 9 + cursorColumns[saveData[3]];
		if ((flags & 0x00020000) == 0) {
			// phim dang giu: lap lai di chuyen sau mot khoang tre
			keyDelay--;
			if (keyDelay <= 0) {
				keyDelay = 0;
				// Direction bits 4, 8, 16 and 32 make up 0x3c; repeat works only in play.
				if (boardState == 3 && (keyState & 0x3c) != 0) {
					moveCursor();
				}
			}
			return;
		}
		flags &= ~0x00020000;
		if ((flags & 0x00000020) != 0) {
			handleMessageKey(pendingKey);
		} else if (boardState == 18) {
			// Tutorial
			if (pendingKey == -6) {
				// -6 skips to the end of the tutorial.
				step = 20;
			} else if (step == 7) {
				if (pendingKey == Canvas.FIRE || pendingKey == Canvas.KEY_NUM5) {
					markPeers(cursorRows[0] * 9 + cursorColumns[0], false);
					step++;
					flags &= ~0x80000;
					stepDelay = 8;
				}
			} else if (step == 9) {
				if (selectedCell != -1 && pendingKey >= Canvas.KEY_NUM1 && pendingKey <= Canvas.KEY_NUM9) {
					int cell = cursorRows[0] * 9 + cursorColumns[0];
					markPeers(-1, false);
					cellValues[cell] &= ~0xf;
					// KEY_NUM0 to KEY_NUM9 are consecutive codes, so subtracting KEY_NUM0 gives
					// the digit.
					cellValues[cell] |= pendingKey - Canvas.KEY_NUM0;
					fadeCounter = 0;
					blinkTimer = 14;
					cursorTimer = 42;
					flags |= 0x40000;
					step++;
					flags &= ~0x80000;
					stepDelay = 8;
				} else if (pendingKey == Canvas.FIRE || pendingKey == Canvas.KEY_NUM5) {
					markPeers(selectedCell == -1 ? cursorRows[0] * 9 + cursorColumns[0] : -1, false);
				}
			} else if (step >= 11 && (pendingKey == Canvas.FIRE || pendingKey == Canvas.KEY_NUM5 || pendingKey == -7)) {
				if (step == 11) {
					markPeers(cursorRows[0] * 9 + cursorColumns[0], false);
					step++;
					flags &= ~0x80000;
				} else {
					// Any later accept clears the entered digit and returns to step 7 for another
					// try.
					int cell = cursorRows[0] * 9 + cursorColumns[0];
					cellValues[cell] &= ~0xf;
					markPeers(-1, false);
					step = 7;
				}
				stepDelay = 8;
			}
		} else if (boardState == 15) {
			// Result screens: either soft key leaves toward returnMode.
			if (pendingKey == -6 || pendingKey == -7) boardState = 8;
		} else if (boardState == 16) {
			if (pendingKey == -7) boardState = 13;
		} else if (boardState == 12 || boardState == 14) {
			if (pendingKey == -7) boardState = 3;
		} else if (boardState == 9) {
			// The solution reveal waits for step 2 before -7 leaves.
			if (step == 2 && pendingKey == -7) boardState = 10;
		} else if (boardState == 4) {
			// Menu trong man choi
			if (pendingKey == -6) {
				flags |= 0x4;
				boardState = 3;
			} else if (pendingKey >= Canvas.KEY_NUM1 && pendingKey < Canvas.KEY_NUM1 + menuCount) {
				switch (menuItems[pendingKey - Canvas.KEY_NUM1]) {
				case 4:
					showMessage(35);
					break;
				case 18:
					requestTrack(6, 0);
					showHintMessage();
					break;
				case 19:
					requestTrack(6, 2);
					showMessage(62);
					break;
				case 20:
					checkPuzzleReady();
					break;
				case 21:
					if (!BitStream.toggleSound()) playBoardTrack(4);
					System.gc();
					break;
				case 22:
					// Leaving without a question happens only on an editor board with no givens;
					// anything else asks first with message 79.
					if ((gameMode != 4 && gameMode != 5) || countFilledCells() != 0) {
						showMessage(79);
						break;
					}
					boardState = 5;
					break;
				case 23:
					showMessage(59);
					break;
				default:
					break;
				}
			}
		} else if (boardState == 7) {
			if (pendingKey == -7) {
				if (gameMode == 3) boardState = 1;
				else boardState = 8;
			}
		} else if (boardState == 3) {
			// Man choi dang hoat dong
			if (pendingKey == -6) {
				// The action menu opens only when no move check (0x400) or pending clear (0x100)
				// is in progress.
				if ((flags & 0x500) == 0) {
					selectedCell = -1;
					editingNotes = false;
					flags &= ~0x00240000;
					flags |= 0x4;
					boardState = 4;
				}
			} else if ((flags & 0x400) == 0) {
				if (selectedCell == -1) {
					// Chua co o nao duoc chon
					if (pendingKey != -7 && pendingKey != Canvas.FIRE && pendingKey != Canvas.KEY_NUM5) {
						// Key 0 starts note entry on an empty, non-given cell when notes are
						// allowed.
						if (pendingKey == Canvas.KEY_NUM0 && (flags & 0x8000) != 0) {
							flags &= ~0x00200000;
							if ((cellValues[index] & 0xF) == 0 && (solution[index] & 0x10) == 0) {
								selectedCell = index;
								editingNotes = true;
								blinkTimer = 14;
								cursorTimer = 42;
								flags |= 0x40000;
							}
						} else {
							flags &= ~0x00200000;
							moveCursor();
						}
					} else if (gameMode != 4 && (solution[index] & 0x10) != 0
							|| gameMode == 2 && (cellValues[saveData[3] * 81 + index] & 0xf) != 0
							|| gameMode == 3 && (cellValues[index] & 0xf) != 0) {
						// Select on a given, or on a filled cell in modes 2 and 3, toggles the
						// peer highlight 0x200000 instead of selecting.
						flags ^= 0x200000;
					} else if ((solution[index] & 0x10) == 0 || gameMode == 4
							|| (gameMode == 1 || gameMode == 3) && (cellValues[index] & 0xf) == 0) {
						// Cells that can be selected: non-givens, any cell in the editor, and an
						// empty cell in modes 1 and 3.
						selectedCell = index;
						editingNotes = false;
						blinkTimer = 14;
						cursorTimer = 42;
						flags |= 0x40000;
					}
				} else if (editingNotes) {
					// Che do ghi chu: bat/tat candidate
					if ((flags & 0x8000) != 0 && pendingKey >= Canvas.KEY_NUM1 && pendingKey <= Canvas.KEY_NUM9) {
						// The key's note bit is added when clear and removed when set;
						// updateCandidates refuses a fifth note.
						int bits = getCandidates(selectedCell, saveData[3]);
						updateCandidates(selectedCell, pendingKey - Canvas.KEY_NUM0, saveData[3], (bits & (1 << (pendingKey - Canvas.KEY_NUM1))) == 0);
					} else {
						moveCursor();
						blinkTimer = 14;
						cursorTimer = 42;
						flags |= 0x40000;
						selectedCell = -1;
						editingNotes = false;
					}
				} else if ((cellValues[index] & 0xf) != 0) {
					// O da co so
					if ((pendingKey != -7 && pendingKey != Canvas.FIRE && pendingKey != Canvas.KEY_NUM5) || gameMode == 2) {
						// On a filled cell, direction keys move. Select clears it; in the editor a
						// given is removed and the puzzle loses its validated bit.
						moveCursor();
					} else if ((solution[index] & 0x10) != 0 && gameMode == 4) {
						saveData[0] &= ~4;
						solution[index] = cellValues[index] = 0;
					} else {
						cellValues[saveData[3] * 81 + index] = 0;
						updateCandidates(selectedCell, 0, saveData[3], true);
					}
					blinkTimer = 14;
					cursorTimer = 42;
					selectedCell = -1;
				} else if (pendingKey >= Canvas.KEY_NUM1 && pendingKey <= Canvas.KEY_NUM9) {
					// Writes the digit into the active side's layer, keeping only the upper bits.
					cellValues[saveData[3] * 81 + index] &= ~0x0f;
					cellValues[saveData[3] * 81 + index] |= pendingKey - Canvas.KEY_NUM0;
					// Mode 2 records the owning side in side 0's note field; other modes clear the
					// cell's notes.
					if (gameMode == 2) updateCandidates(selectedCell, saveData[3], 0, true);
					else updateCandidates(selectedCell, 0, saveData[3], true);
					fadeCounter = 0;
					// The check runs 10 frames later, when moveCheckDelay runs out in updateBoard
					// state 3.
					moveCheckDelay = 10;
					flags |= 0xc0;
					if (gameMode == 4) {
						saveData[0] &= ~4;
						// In game mode 4, the entered digit is also written into solution with
						// bit 0x10, which locks the cell.
						solution[index] = (byte) (pendingKey - Canvas.KEY_NUM0 | 0x10);
						flags &= ~0x40;
						// Input stays locked by 0x400 until checkMove clears it or a pending clear
						// finishes.
						flags |= 0x400;
					} else if (gameMode == 3 || gameMode == 2) {
						flags |= 0x400;
					}
					blinkTimer = 14;
					cursorTimer = 42;
					flags |= 0x40000;
					selectedCell = -1;
				} else {
					moveCursor();
					blinkTimer = 14;
					cursorTimer = 42;
					selectedCell = -1;
				}
			}
		}
	}

	/**
	 * Per-frame board update. It retries the track, counts timers down, handles input and
	 * refreshes the cursor overlay. It then advances an open dialog, or runs the step for
	 * boardState. Returns true for states 0 to 2 and when a dialog closes.
	 */
	public static boolean updateBoard() 
	{
		// The pending menu is retried every frame until requestTrack accepts it.
		if ((GameCanvas.flags & 0x40000) != 0 && requestTrack(requestedTrack, 6))
			GameCanvas.flags &= ~0x40000;
		
		blinkTimer--;
		if (blinkTimer < 0) blinkTimer = 0;
		
		cursorTimer--;
		if (cursorTimer < 0) cursorTimer = 0;
		
		handleInput();
		
		// Kiem tra xem ban co can ve lai hay khong?
		if ((flags & 0x40000) != 0) 
		{
			flags &= ~0x40000;
			
			// The overlay shows what the cell under the moved cursor allows.
			updateCellOverlay(boardX, boardY);
			// When resting animation 32 ends it is restarted, so it loops.
			if (Layer.isFinished(cursorLayer) && cursorLayer.getAnimation() == 32) 
			{
				cursorLayer.setFrame(32);
				flags &= ~0x10;
			}
		}
		
		// While a dialog is open, this path replaces the state switch. It returns true only after
		// updateMessage() finishes and the game is saved.
		if ((flags & 0x20) != 0) 
		{
			if (updateMessage())
			{
				closeBoardMessage();
				return true;
			}
			
			setText(boardText, boardLineInfo);
			
			if (messageState == 31) messageState = 32;
			else if (messageState == 33)
			{
				// choiceState packs bits 8-15 and bits 0-7 as the two arguments, and bits 16-23
				// equal to zero give true. 0x010203 yields 2, 3 and false.
				onBoardDialogResult(messageTextId, 
								(choiceState >> 8) & 0xFF,
								choiceState & 0xFF, 
								((choiceState >> 16) & 0xFF) == 0);
			}
			flags |= 0x8;
			return false;
		}
		
		switch (boardState) {
		// States: 0 setup, 1 load puzzle, 2 solve, 3 play, 4 action menu, 5 and 6 leave after
		// saving, 7 and 15 result. 8 and 10 leave, 9 solution reveal, 11 hint, 12 turn panel, 13
		// back to mode 4, 14 stage panel, 16 timeout panel, 17 tutorial offer, 18 tutorial.
		case 0:
			setupBoard();
			// Offers the tutorial with message 64 on a new level game when saveData[0] bit 8 is
			// clear and no level is solved yet.
			if ((flags & 0x10000) == 0 && (flags & 0x800) == 0 && gameMode == 1 && (saveData[0] & 8) == 0
					&& readShort(4) == 0) {
				showMessage(64);
				boardState = 17;
			}
			else boardState = 1;
			return true;
		case 1:
			// loadPuzzle returns false only for a new empty editor board, which skips solving.
			if (loadPuzzle()) boardState = 2;
			else resetRound();
			return true;
		case 2:
			// Fills solution with the solved digits before play starts.
			validateAndSolve();
			resetRound();
			return true;
		case 3:
			// While bit 2 is set, nothing in play advances.
			if ((flags & 0x02) != 0) break;
			moveCheckDelay--;
			if (moveCheckDelay < 0) {
				moveCheckDelay = 0;
				flags &= ~0x40;
			}
			if ((flags & 0x40) == 0 && (flags & 0x80) != 0) {
				flags &= ~0x80;
				checkMove();
			}
			if (gameMode != 4) {
				// Thoi gian choi cua nguoi choi hien tai
				int n = readInt(11 + 4 * saveData[3]);
				// Che do thach thuc: dem nguoc
				if (gameMode == 3) {
					// The challenge countdown ends the game at 0 with message 69 and state 16.
					if (--n <= 0) {
						n = 0;
						saveData[1] = 0;
						saveProgress();
						requestTrack(3, 0);
						showMessage(69);
						boardState = 16;
					}
				} else n++;
				
				writeInt(11 + 4 * saveData[3], n);
			}
			
			// In two-player games a correct entry (0x200) passes the turn.
			if (gameMode == 2 && (flags & 0x200) != 0) {
				flags &= ~0x200;
				switchPlayer();
			}
			flags |= 0x08;
			break;
		case 4:
			flags |= 0x8;
			break;
		case 5:
			// Leaves with the progress saved.
			returnMode = getReturnMode(5);
			saveProgress();
			releaseBoard();
			GameCanvas.nextMode = returnMode;
			GameCanvas.flags |= 0x6;
			break;
		case 6:
			saveProgress();
			releaseBoard();
			GameCanvas.flags |= 0x16;
			break;
		case 7:
		case 12:
		case 14:
		case 15:
		case 16:
		case 17:
			flags |= 0x08;
			break;
		case 8:
			releaseBoard();
			GameCanvas.nextMode = returnMode;
			GameCanvas.flags |= 0x6;
			break;
		case 9:
			stepDelay--;
			if (stepDelay < 0) {
				stepDelay = 0;
			}
			// Reveal: waits for stepDelay, copies the solution into the grid, then 14 frames later
			// offers message 65 once in level games.
			if (step == 0) {
				if (stepDelay == 0) {
					step++;
				}
				break;
			}
			if (step == 1) {
				step++;
				copyToPlayer();
				stepDelay = 14;
				break;
			}
			if (stepDelay == 0 && gameMode == 1 && (flags & 0x10) != 0 && (flags & 0x2000) == 0) {
				flags |= 0x2000;
				showMessage(65);
			}
			break;
		case 10:
			releaseBoard();
			GameCanvas.nextMode = returnMode;
			GameCanvas.flags |= 0x6;
			break;
		case 11:
			stepDelay--;
			if (stepDelay < 0) {
				stepDelay = 0;
			}
			if (step == 0) {
				if (stepDelay == 0) {
					step++;
				}
			} else if (step == 1) {
				// Hint: after the wait, fills one hint and checks the board, then returns to play
				// 14 frames later.
				step++;
				stepDelay = 14;
				fillHint();
				checkMove();
			} else if (step == 2 && stepDelay == 0) {
				step = 0;
				boardState = 3;
			}
			flags |= 0x08;
			break;
		case 13:
			flags &= ~0x10000;
			releaseBoard();
			GameCanvas.nextMode = 0x4;
			GameCanvas.flags |= 0x6;
			break;
		case 18:
			// Tutorial tu dong
			if ((flags & 0x02) != 0) break;
			moveCheckDelay--;
			if (moveCheckDelay < 0) {
				moveCheckDelay = 0;
				flags &= ~0x40;
			}
			GameCanvas.tickCount++;
			if (GameCanvas.tickCount > stepDelay) {
				GameCanvas.tickCount = 0;
				// Tutorial end. Flag 0x400000, set when the offer was accepted, continues into the
				// level; otherwise the board returns to the menu.
				if (step >= 20) {
					if ((flags & 0x400000) == 0) boardState = 13;
					else {
						flags &= ~0x10000;
						boardState = 1;
					}
				}
				else switch (step) {
				case 0:
					showMessage(37);
					step++;
					break;
				case 1:
					stepDelay = 2;
					// Each scripted step moves the cursor one cell every few frames toward a
					// target.
					if (cursorColumns[0] != 2) cursorColumns[0]++;
					else if (cursorRows[0] != 5) cursorRows[0]++;
					else {
						step++;
						stepDelay = 8;
					}
					break;
				case 2:
					markPeers(cursorRows[0] * 9 + cursorColumns[0], true);
					step++;
					stepDelay = 8;
					break;
				case 3:
					stepDelay = 2;
					if (cursorColumns[0] != 6) cursorColumns[0]++;
					else if (cursorRows[0] != 3) cursorRows[0]--;
					else {
						markPeers(cursorRows[0] * 9 + cursorColumns[0], true);
						step++;
						stepDelay = 8;
					}
					break;
				case 4:
					showMessage(38);
					step++;
					stepDelay = 8;
					break;
				case 5:
					stepDelay = 2;
					if (cursorColumns[0] != 4) cursorColumns[0]--;
					else if (cursorRows[0] != 4) cursorRows[0]++;
					else {
						markPeers(-1, false);
						step++;
						stepDelay = 8;
					}
					break;
				case 6:
					showMessage(39);
					step++;
					stepDelay = 8;
					flags |= 0x80000;
					break;
				case 8:
					showMessage(40);
					step++;
					flags |= 0x80000;
					break;
				case 10:
					// Digit 9 in the demonstrated cell finishes the tutorial and records bit 8 in
					// the save.
					if ((cellValues[cursorRows[0] * 9 + cursorColumns[0]] & 0xf) == 9) {
						showMessage(42);
						step = 20;
						saveData[0] |= 8;
						stepDelay = 8;
						break;
					}
					showMessage(41);
					step++;
					stepDelay = 8;
					flags |= 0x80000;
					break;
				default:
					break;
				}
			}
			flags |= 0x08;
			break;
		default:
			break;
		}
		return false;
	}

    /**
     * Paints the screen selected by boardState. Screens 3, 4, 7 and 15 paint only while flag 8 is
     * set, and flag 8 is cleared at the end of every call.
     */
    public static void paintBoard(Graphics g) {
        // Clears the whole screen to black when flag 4 requests it.
        if ( ( flags & 4 ) != 0 ) {
            flags &= ~4;
            g.setColor( 0 );
            g.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
        }
        if ( ( flags & 32 ) != 0 ) {
            // An open dialog always repaints its box.
            messageFlags |= 1;
        }
        
        // Tutorial offer: a black screen with only the soft keys.
        if ( boardState == 17 ) {
            g.setColor( 0 );
            g.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
            if ( ( flags & 32 ) == 0 ) {
                drawSoftKeys( g, -1, 0, false );
            }
        } else if ( boardState == 18 ) {
            g.setColor( 0 );
            g.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
            drawBoard( g, boardX, boardY );
            drawCell( g, boardX, boardY );
            if ( ( flags & 32 ) == 0 ) {
                int mode = -1;
                // step 8 or 9 selects mode 3 and 11 or more selects mode 4; 10 and anything
                // below 8 keep -1.
                if ( step >= 8 && step <= 9 ) {
					mode = 3;
				} else if ( step >= 11 ) {
					mode = 4;
				}
                drawSoftKeys( g, mode, 0, false );
            }
        } else if ( boardState == 14 ) {
            g.setColor( 0 );
            g.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
            drawStagePanel( g );
            if ( ( flags & 32 ) == 0 ) {
                drawSoftKeys( g, 1, -1, false );
            }
        } else if ( boardState == 16 ) {
            g.setColor( 0 );
            g.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
            drawGrid( g, boardX, boardY, -1, false );
            if ( ( flags & 32 ) == 0 ) {
                drawSoftKeys( g, 1, -1, false );
            }
        } else if ( boardState == 12 ) {
            g.setColor( 0 );
            g.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
            drawTurnPanel( g );
            if ( ( flags & 32 ) == 0 ) {
                drawSoftKeys( g, 1, -1, false );
            }
        } else if ( boardState == 9 ) {
            g.setColor( 0 );
            g.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
            drawGrid( g, boardX, boardY, -1, false );
            if ( ( flags & 32 ) == 0 ) {
                drawSoftKeys( g, 1, -1, false );
            }
        } else if ( boardState == 11 ) {
            g.setColor( 0 );
            g.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
            drawGrid( g, boardX, boardY, -1, false );
            if ( ( flags & 32 ) == 0 ) {
                drawSoftKeys( g, -1, -1, false );
            }
        } else if ( ( boardState == 3 ) && ( ( flags & 8 ) != 0 ) ) {
            // Play, menu and result screens paint only when updateBoard set flag 8 this frame.
            g.setColor( 0 );
            g.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
            drawGrid( g, boardX, boardY, selectedCell, false );
            drawCell( g, boardX, boardY );
        } else if ( ( boardState == 4 ) && ( ( flags & 8 ) != 0 ) ) {
            drawActionMenu( g );
        } else if ( ( ( boardState == 7 ) || ( boardState == 15 ) ) && ( ( flags & 8 ) != 0 ) ) {
            g.setColor( 0 );
            g.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
            drawGrid( g, boardX, boardY, -1, true );
            drawResultPanel( g );
            if ( ( flags & 32 ) == 0 ) {
                drawSoftKeys( g, 1, -1, false );
            }
        }
        // Dialog box over the board, with soft keys chosen by whether the dialog is taking a
        // choice.
        if ( ( flags & 32 ) != 0 ) {
            paintBox( g, GameCanvas.frameCounter, 0, height - messageHeight - GameCanvas.softKeyHeight );
            drawMessageIcon( g );
            // This test and the one before the next call are exact complements, so exactly one
            // drawSoftKeys call runs. A zero choiceState has a zero second byte and always
            // takes the second branch.
            if ( ( ( messageFlags & 32 ) != 0 ) && ( choiceState != 0 ) && ( choiceState != 16777216 ) && ( ( ( choiceState >> 8 ) & 0xFF ) != 0 ) ) {
                drawSoftKeys( g, 1, 2, false );
            }
            setText( boardText, boardLineInfo );
            if ( ( ( messageFlags & 32 ) == 0 ) || ( ( ( choiceState >> 8 ) & 0xFF ) == 0 ) || ( choiceState == 16777216 ) ) {
                drawSoftKeys( g, 1, -1, false );
            }
        }
        if ( cursorLayer != null ) {
            // Layer animations advance once per paint.
            cursorLayer.advance();
        }
        if ( cursorOverlay != null ) {
            cursorOverlay.advance();
        }
        // Sets bit 16, which is cleared when a cursor animation restarts. -9 is ~8, so the repaint
        // request is consumed.
        flags |= 16;
        flags &= -9;
    }

    /**
     * The last page opens once 10 levels are solved.
     */
    public static boolean isLastPageUnlocked() {
        return readShort( 4 ) >= 10;
    }

    /**
     * Four pages of 20 levels give indices 0 to 79; out-of-range arguments are clamped.
     */
    public static int packIndex( int page, int level ) {
        return clamp( page, 0, 3 ) * 20 + clamp( level, 0, 19 );
    }

    /**
     * Clears both mark bits of all 20 levels of page saveData[2], advances the puzzle variant,
     * ends any game and saves. saveData[7] alternates 0 and 1. Every second reset steps
     * saveData[8], whose bits 4-5 cycle 0-3 and, on wrapping, step the low nibble through 0-8.
     * 0x30 becomes 0x01.
     */
    public static void resetPage() {
        for ( int i = 0; i < 20; i++ ) {
            clearBit( packIndex( saveData[2], i ), 0, 2, 23 );
            clearBit( packIndex( saveData[2], i ), 1, 2, 23 );
        }
        if ( saveData[7] < 1 ) {
            saveData[7]++;
        } else {
            saveData[7] = 0;
            byte packed = saveData[8];
            int  tens   = packed & 0xF;
            int  ones   = ( packed >>  4 ) & 0x3;
            if ( ones <= 2 ) {
                ones++;
            } else {
                ones = 0;
                if ( tens <= 7 ) {
                    tens++;
                } else {
                    tens = 0;
                }
            }
            saveData[8] = (byte)( ( ( ones & 0x3 ) << 4 ) | ( tens & 0xF ) );
        }
        saveData[1] = 0;
        saveState();
    }

    /**
     * Returns false only for game mode 4 when flag 65536 is clear. That case and game mode 5 set
     * up a blank or restored board instead of reading a resource.
     */
    public static boolean loadPuzzle() {
        ByteStream puzzleIo;
        int puzzleSlot;
        if ( ( gameMode == 4 ) || ( gameMode == 5 ) ) {
            if ( ( flags & 65536 ) == 0 ) {
                for ( int idx = 0; idx < 81; idx++ ) {
                    if ( ( flags & 2048 ) == 0 ) {
                        cellValues[idx] = solution[idx] = 0;
                    } else {
                        // On resume, a nonzero byte in the 124.. area is a given and is restored
                        // with bit 16. Otherwise the player digit comes from the 43.. area, and
                        // the cell's solution byte is cleared of the previous board's digit.
                        int stored = saveData[124 + idx];
                        if ( stored != 0 ) {
                            solution[idx] = (byte)( stored | 0x10 );
                        } else {
                            solution[idx] = 0;
                            stored = saveData[43 + idx] & 0xF;
                        }
                        cellValues[idx] = (byte)( stored & 0xF );
                    }
                }
                saveData[0] |= 1;
                if ( gameMode == 5 ) {
                    return true;
                }
                return false;
            }
            // With flag 65536 the editor board comes from resource 116, puzzle 0.
            puzzleIo = BitStream.openResource( 116 );
            puzzleSlot = 0;
        } else {
            if ( ( flags & 65536 ) != 0 ) {
                puzzleIo = BitStream.openResource( 116 );
                puzzleSlot = 0;
            } else {
                // Level puzzles: resource 112 + page, with the level as puzzle number.
                puzzleIo = BitStream.openResource( 112 + saveData[2] );
                puzzleSlot = saveData[19];
            }
        }
        // Little-endian byte count, then 81 bytes per puzzle.
        int totalPuzzles = ( BitStream.readByte( puzzleIo ) & 255 ) + ( ( BitStream.readByte( puzzleIo ) & 255 ) << 8 ) + ( ( BitStream.readByte( puzzleIo ) & 255 ) << 16 ) + ( ( BitStream.readByte( puzzleIo ) & 255 ) << 24 );
        byte[] puzzleData = BitStream.readBytes( puzzleIo, totalPuzzles );
        BitStream.close( puzzleIo );
        int puzzleCount     = totalPuzzles / 81;
        byte row         = 0;
        if ( ( flags & 65536 ) == 0 ) {
            row = ( flags & 2048 ) == 0 ? saveData[7] : saveData[20];
            // Variant row 0 or 1 selects the first or second group of 20 puzzles.
            puzzleSlot += 20 * row;
        }
        // The puzzle number is clamped to the last puzzle present.
        if ( puzzleSlot >= puzzleCount ) {
            puzzleSlot = puzzleCount - 1;
        }
        int rowOffset     = puzzleSlot * 81;
        byte colOffset    = 0;
        for ( int idx = 0; idx < 81; idx++ ) {
            int  val      = puzzleData[rowOffset + idx];
            if ( val != 0 ) {
                // Non-zero cells become givens.
                val |= 16;
            }
            solution[idx] = (byte)val;
        }
        if ( ( flags & 65536 ) == 0 ) {
            colOffset = ( flags & 2048 ) == 0 ? saveData[8] : saveData[21];
            int rotateIndex = ( colOffset & 0xF );
            for ( int idx = 0; idx < 81; idx++ ) {
                int v = solution[idx] & 15;
                if ( v != 0 ) {
                    // Relabels digits by adding the variant's low nibble modulo 9: with 2, an 8
                    // becomes 1.
                    int rv = 1 + ( ( v - 1 ) + rotateIndex ) % 9;
                    solution[idx] = (byte)( 16 | rv );
                }
            }
            // Bit 16 of the variant mirrors the columns.
            if ( ( colOffset & 16 ) != 0 ) {
                for ( int rr = 0; rr < 9; rr++ ) {
                    for ( int cc = 0; cc < 4; cc++ ) {
                        byte tmpA = solution[rr * 9 + cc];
                        solution[rr * 9 + cc] = solution[rr * 9 + 9 - cc - 1];
                        solution[rr * 9 + 9 - cc - 1] = tmpA;
                    }
                }
            }
            // Bit 32 of the variant mirrors the rows.
            if ( ( colOffset & 32 ) != 0 ) {
                for ( int cc = 0; cc < 9; cc++ ) {
                    for ( int rr = 0; rr < 4; rr++ ) {
                        byte tmpA = solution[rr * 9 + cc];
                        solution[rr * 9 + cc] = solution[( 9 - rr - 1 ) * 9 + cc];
                        solution[( 9 - rr - 1 ) * 9 + cc] = tmpA;
                    }
                }
            }
        }
        // Flag 2048 restores the player's grid from the save. The 124.. area is loaded into layer
        // 1 only for game mode 2.
        if ( ( flags & 2048 ) != 0 ) {
            for ( int idx = 0; idx < 81; idx++ ) {
                cellValues[idx] = saveData[43 + idx];
                if ( gameMode == 2 ) {
                    cellValues[81 + idx] = saveData[124 + idx];
                }
            }
        } else {
            if ( gameMode == 3 ) {
                // The challenge clock starts at 25200 ticks, 30 minutes at 840 per minute.
                writeInt( 11, 25200 );
            }
            for ( int idx = 0; idx < 81; idx++ ) {
                int mv   = solution[idx] & 15;
                cellValues[idx] = (byte)mv;
                // The tutorial clears layer 1 for markPeers; two-player games copy the givens into
                // side 1's layer.
                if ( ( flags & 65536 ) != 0 ) {
                    cellValues[81 + idx] = 0;
                } else if ( gameMode == 2 ) {
                    cellValues[81 + idx] = (byte)mv;
                }
            }
            // The variant is stored so a resume rebuilds the same board.
            saveData[21] = colOffset;
            saveData[20] = row;
        }
        saveData[0] |= 1;
        return true;
    }

    /**
     * Counts givens on editor boards and clears the game kind when there are none. Returns 0 in
     * other modes.
     */
    public static int countFilledCells() {
        int countA = 0;
        if ( ( gameMode == 4 ) || ( gameMode == 5 ) ) {
            for ( int idx = 0; idx < 81; idx++ ) {
                if ( ( ( solution[idx] & 16 ) != 0 ) && ( ( solution[idx] & 15 ) != 0 ) ) {
                    countA++;
                }
            }
            if ( countA == 0 ) {
                saveData[1] = 0;
            }
        }
        return countA;
    }

    /**
     * Copies the board into the save and writes it, except in the tutorial. Editor boards store
     * player digits at 43 and givens at 124; other modes store both layers.
     */
    public static void saveProgress() {
        if ( ( flags & 65536 ) != 0 ) {
            return;
        }
        if ( ( gameMode == 4 ) || ( gameMode == 5 ) ) {
            if ( countFilledCells() == 0 ) {
                saveData[1] = 0;
            } else {
                for ( int idx = 0; idx < 81; idx++ ) {
                    if ( ( solution[idx] & 16 ) == 0 ) {
                        saveData[43 + idx] = (byte)( ( cellValues[idx] & 0xF ) );
                        saveData[124 + idx] = 0;
                    } else {
                        saveData[124 + idx] = (byte)( ( solution[idx] & 0xF ) );
                        saveData[43 + idx] = 0;
                    }
                }
            }
        } else {
            for ( int idx = 0; idx < 81; idx++ ) {
                saveData[43 + idx] = (byte)( cellValues[idx] & 0xF );
                saveData[124 + idx] = (byte)( cellValues[81 + idx] & 0xF );
            }
        }
        saveState();
    }

    public static void clearBoard() {
        for ( int idx = 0; idx < 81; idx++ ) {
            solution[idx] = 0;
            cellValues[idx] = 0;
            cellValues[81 + idx] = 0;
        }
    }

    /**
     * Every exit path releases the solver. solveMillis becomes the solve duration in milliseconds
     * only on success; on failure it still holds the start time.
     */
    public static boolean validateAndSolve() {
        if ( !initSolver( solution, 0 ) ) {
            releaseSolver();
            return false;
        }
        solveMillis = System.currentTimeMillis();
        if ( solve() < 0 ) {
            releaseSolver();
            return false;
        }
        solveMillis = System.currentTimeMillis() - solveMillis;
        exportSolution( solution, 0 );
        releaseSolver();
        return true;
    }

    /**
     * Accepts an edited puzzle. It needs at least 18 givens and a solution, then sets saveData[0]
     * bit 4 and shows message 34. The solver is kept on success, and message 34's result handler
     * exports and releases it.
     */
    public static boolean checkPuzzleReady() {
        int ca = 0;
        for ( int idx = 0; idx < 81; idx++ ) {
            if ( ( ( solution[idx] & 16 ) != 0 ) && ( ( solution[idx] & 15 ) != 0 ) ) {
                ca++;
            }
        }
        if ( ca < 18 ) {
            showMessage( 31 );
            return false;
        }
        if ( !initSolver( solution, 0 ) ) {
            releaseSolver();
            return false;
        }
        solveMillis = System.currentTimeMillis();
        if ( solve() < 0 ) {
            releaseSolver();
            showMessage( 31 );
            return false;
        }
        solveMillis = System.currentTimeMillis() - solveMillis;
        saveData[0] |= 4;
        showMessage( 34 );
        return true;
    }

    /**
     * Clears side 0's digits that differ from the solution.
     */
    public static void removeWrongEntries() {
        int rowOffset   = 0;
        for ( int idx = 0; idx < 81; idx++ ) {
            if ( ( cellValues[rowOffset + idx] & 15 ) != ( solution[idx] & 15 ) ) {
                cellValues[rowOffset + idx] = 0;
            }
        }
    }

    /**
     * Fills side 0's grid with the solution and makes it the active side.
     */
    public static void copyToPlayer() {
        int rowOffset   = 0;
        saveData[3]     = 0;
        for ( int idx = 0; idx < 81; idx++ ) {
            cellValues[rowOffset + idx] = (byte)( ( solution[idx] & 15 ) );
        }
    }

    /**
     * Hint: clears every wrong entry and moves the cursor to the last one. With none wrong, it
     * reveals a random empty non-given cell. Level games add 840 ticks, one minute, and the hint
     * count stops at 3.
     */
    public static void fillHint() {
        int rowOffset    = 0;
        int  wrongCount    = 0;
        int  emptyCount = 0;
        for ( int idx = 0; idx < 81; idx++ ) {
            if ( ( ( cellValues[rowOffset + idx] & 15 ) ) == 0 ) {
                emptyCount++;
            } else if ( ( ( cellValues[rowOffset + idx] & 15 ) ) != ( solution[idx] & 15 ) ) {
                wrongCount++;
            }
        }
        if ( wrongCount == 0 && emptyCount == 0 ) {
            return;
        }
        int target;
        if ( wrongCount > 0 ) {
            for ( int idx = 0; idx < 81; idx++ ) {
                if ( ( ( cellValues[rowOffset + idx] & 15 ) ) != 0 && ( ( cellValues[rowOffset + idx] & 15 ) ) != ( solution[idx] & 15 ) ) {
                    cellValues[rowOffset + idx] = 0;
                    cursorRows[saveData[3]]  = idx / 9;
                    cursorColumns[saveData[3]]  = idx - cursorRows[saveData[3]] * 9;
                }
            }
        } else {
            do {
                // Draws again until the cell is not a given and, while empty cells remain, is
                // empty.
                target = randomInRange( 0, 80 );
            } while ( ( ( solution[target] & 16 ) != 0 ) || ( emptyCount > 0 && ( ( cellValues[rowOffset + target] & 15 ) ) != 0 ) );
            cursorRows[saveData[3]] = target / 9;
            cursorColumns[saveData[3]] = target - cursorRows[saveData[3]] * 9;
            cellValues[rowOffset + target] = (byte)( ( solution[target] & 15 ) );
        }
        int t;
        if ( gameMode == 1 ) {
            t = readInt( 11 );
            t += 840;
            if ( t < 0 ) {
                t = 0;
            }
            writeInt( 11, t );
        }

        if ( saveData[6] < 3 ) {
            saveData[6]++;
        }
    }

    /**
     * Draws the active side's grid. It paints the background and highlights the row, column and
     * box of peerCell, or of the cursor with 0x200000. Then it draws 13-px cell lines with thicker
     * lines every 39 px, digits and notes. gridOnly skips highlights. Player digits fade in: bits
     * 5-7 step from 0 to 2 on every second call, picking glyph rows 1 to 3.
     */
    public static void drawGrid( Graphics g, int x, int y, int peerCell, boolean gridOnly ) {
        int  highlightX   = 0;
        int  highlightY   = 0;
        int  boxX         = 0;
        int  boxY         = 0;
        int  rowOffset    = saveData[3] * 81;
        int  animFrame    = 0;
        Sprite s          = digitSheet;
        int  activeIdx    = cursorRows[saveData[3]] * 9 + cursorColumns[saveData[3]];
        int  activeValue  = cellValues[rowOffset + activeIdx] & 15;
        // 0x200000 makes the cursor cell the highlight centre.
        int  peerIdx      = ( flags & 2097152 ) != 0 ? activeIdx : peerCell;
        int  left         = x + originX;
        int  top          = y + originY;
        int  bgColor      = ( flags & 2097152 ) != 0 ? UI_PANEL_FILL : ( !gridOnly && peerIdx < 0 ) ? ( editingNotes ? 16776614 : UI_PANEL_FILL ) : 10855839;

        g.setColor( bgColor );
        g.fillRect( left, top, 116, 116 );
        if ( !gridOnly && peerIdx >= 0 ) {
            int rowCell = peerIdx / 9;
            highlightX = ( peerIdx - rowCell * 9 ) * 13;
            highlightY = rowCell * 13;
            g.setColor( ( flags & 2097152 ) != 0 ? MARKED_CELL_COLOR : editingNotes ? 16776614 : UI_PANEL_FILL );
            g.fillRect( left, top + highlightY, 116, 12 );
            g.fillRect( left + highlightX, top, 12, 116 );
            // Box origin in pixels: an x of 65 gives box x 39.
            boxX = ( highlightX / 39 ) * 39;
            boxY = ( highlightY / 39 ) * 39;
            g.fillRect( left + boxX, top + boxY, 38, 38 );
        }
        g.setColor( 12105912 );
        for ( int i = 13; i < 117; i += 13 ) {
            g.drawLine( left, top + i - 1, left + 116 - 1, top + i - 1 );
            g.drawLine( left + i - 1, top, left + i - 1, top + 116 - 1 );
        }
        g.setColor( 0 );
        for ( int i = 39; i < 117; i += 39 ) {
            g.drawLine( left, top + i - 1, left + 116 - 1, top + i - 1 );
            g.drawLine( left + i - 1, top, left + i - 1, top + 116 - 1 );
        }
        fadeCounter++;
        if ( fadeCounter >= 2 ) {
            animFrame = 1;
            fadeCounter = 0;
        }
        int  tileColor;
        int  cellY = 0;
        int  cellX = 0;
        for ( int idx = 0; idx < 81; idx++ ) {
            byte packed = cellValues[rowOffset + idx];
            if ( ( packed & 15 ) != 0 ) {
                int spr;
                if ( ( solution[idx] & 16 ) != 0 ) {
                    // 0x100000 highlights every given holding the cursor's digit.
                    if ( !gridOnly && ( flags & 1048576 ) != 0 && ( ( packed & 15 ) == activeValue ) ) {
                        tileColor = 16776614;
                    } else if ( !gridOnly && ( peerIdx < 0 || peerIdx >= 0 && ( cellX == highlightX || cellY == highlightY || cellX >= boxX && cellX - boxX < 39 && cellY >= boxY && cellY - boxY < 39 ) ) ) {
                        tileColor = ( flags & 2097152 ) != 0 ? 10526880 : editingNotes ? 16776034 : 14474708;
                    } else {
                        tileColor = ( flags & 2097152 ) != 0 ? 14474708 : 10526880;
                    }
                    g.setColor( tileColor );

                    g.fillRect( left + cellX, top + cellY, 12, 12 );
                    spr = 0;
                } else {
                    if ( !gridOnly && ( flags & 1048576 ) != 0 && ( ( packed & 15 ) == activeValue ) ) {
                        g.setColor( 16776614 );
                        g.fillRect( left + cellX, top + cellY, 12, 12 );
                    }
                    // bits 5..7 hold the fade-in step of a player-entered digit
                    int fadeStep = ( packed >> 5 ) & 7;
                    if ( animFrame != 0 && fadeStep < 2 ) {
                        fadeStep++;
                        cellValues[rowOffset + idx] = (byte)( packed & ~224 | ( ( fadeStep & 7 ) << 5 ) );
                    }
                    spr = 1 + fadeStep;
                }
                if ( gameMode == 2 ) {
                    // In mode 2, side 0's note field records the side that entered the digit. Zero
                    // picks sheet 14, any other value sheet 15.
                    s = getCandidates( idx, 0 ) == 0 ? spriteSheets[14] : spriteSheets[15];
                }
                drawNumber( g, s, packed & 15, left + cellX, top + cellY, 13, 13, spr );
            } else if ( ( solution[idx] & 16 ) == 0 && ( flags & 32768 ) != 0 ) {
                // Empty non-given cells show up to four notes, lowest digits first, at top-left,
                // top-right, bottom-right and bottom-left.
                int cc = getCandidates( idx, saveData[3] );
                if ( cc != 0 ) {
                    int miniX = 0;
                    int miniY = 0;
                    int dotCount = 0;
                    for ( int bit = 0; dotCount < 4 && bit < 9; bit++ ) {
                        if ( ( cc & ( 1 << bit ) ) != 0 ) {
                            int dx = dotCount == 0 || dotCount == 3 ? 1 : 7;
                            int dy = dotCount < 2 ? 1 : 7;
                            // Note glyph for digit d is 4 x 5 px at x 4 * (d - 1) in slot 6.
                            g.drawRegion( spriteSheets[6].images[0], bit * 4, 0, 4, 5, 0, left + cellX + dx, top + cellY + dy, Graphics.TOP | Graphics.LEFT );
                            dotCount++;
                        }
                    }
                }
            }
            cellX += 13;
            // Nine 13-px cells per row: the tenth step reaches 117 and wraps.
            if ( cellX >= 117 ) {
                cellX = 0;
                cellY += 13;
            }
        }
        if ( ( flags & 16384 ) != 0 ) {
            drawTitleBar( g );
        }
    }

    /**
     * Writes layer 1 as a 0/1 mask, and selectedCell remembers the cell for paintBoard. A negative cell
     * clears the mask.
     */
    public static void markPeers( int cell, boolean block ) {
        selectedCell = cell;
        if ( cell < 0 ) {
            for ( int idx = 0; idx < 81; idx++ ) {
                cellValues[81 + idx] = 0;
            }
            return;
        }
        int rr = cell / 9;
        int cc = cell - rr * 9;
        int bx = ( cc / 3 ) * 3;
        int by = ( rr / 3 ) * 3;
        // block marks the cell's row, column and box.
        if ( block ) {
            for ( int i = 0; i < 9; i++ ) {
                cellValues[81 + i * 9 + cc] = 1;
                cellValues[81 + rr * 9 + i] = 1;
            }
            for ( int xx = bx; xx < bx + 3; xx++ ) {
                for ( int yy = by; yy < by + 3; yy++ ) {
                    cellValues[81 + yy * 9 + xx] = 1;
                }
            }
        } else {
            int x = 0;
            int y = 0;
            for ( int idx = 0; idx < 81; idx++ ) {
                // Otherwise every cell outside them is marked, so only the peers stay unshaded in
                // drawBoard.
                cellValues[81 + idx] = (byte)( ( x != cc && y != rr && ( x < bx || x - bx >= 3 || y < by || y - by >= 3 ) ) ? 1 : 0 );
                x++;
                if ( x >= 9 ) {
                    x = 0;
                    y++;
                }
            }
        }
    }

    /**
     * Tutorial board: cells marked in layer 1 are shaded. Givens get a tile background and glyph
     * row 0, and player digits row 3.
     */
    public static void drawBoard(Graphics g, int boardX, int boardY) {
        g.setColor(UI_PANEL_FILL);

        int gridX = boardX + originX;
        int gridY = boardY + originY;

        g.fillRect(gridX, gridY, 116, 116);

        int x = 0;
        int y = 0;
        g.setColor(MARKED_CELL_COLOR);
        for (int i = 0; i < 81; i++) {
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
            g.drawLine(gridX, gridY + i - 1, gridX + 116 - 1, gridY + i - 1);
            g.drawLine(gridX + i - 1, gridY, gridX + i - 1, gridY + 116 - 1);
        }
        g.setColor(0);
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
                if ((solution[i] & 0x10) != 0) {
                    g.setColor(cellValues[81 + i] == 0 ? 14474708 : 10526880);
                    g.fillRect(gridX + x, gridY + y, 12, 12);
                    color = 0;
                }
                drawNumber(g, digitSheet, cell & 0x0F, gridX + x, gridY + y, 13, 13, color);
            }
            x += 13;
            if (x >= 117) {
                x = 0;
                y += 13;
            }
        }

        if ((flags & 0x4000) != 0) {
            drawTitleBar(g);
        }
    }

    /**
     * Chooses the cursor overlay for the active cell. One animation family applies when a digit
     * can be entered and another when the cell can be cleared. Each varies by whether the cell is
     * in column 0 or row 8, and -1 hides the overlay. In the tutorial both follow flag 0x80000.
     */
    public static void updateCellOverlay(int boardX, int boardY) {
        // Side 0 is forced while boardState is 18. cursorColumns and cursorRows hold the column and
        // row for each side.
        byte side = boardState == 18 ? 0 : saveData[3];
        int cellIndex = cursorRows[side] * 9 + cursorColumns[side];
        int value = cellValues[side * 81 + cellIndex] & 0xf;
        boolean canClear;
        boolean canEnter;
        if ((flags & 0x10000) != 0) {
            canEnter = canClear = (flags & 0x80000) != 0;
        } else {
            // Entry is allowed on empty cells and on givens; mode 3 also allows it on any filled
            // cell.
            canEnter = value == 0 || (solution[cellIndex] & 0x10) != 0;
            if (gameMode == 3 && value != 0) {
                canEnter = true;
            }
            canClear = gameMode == 4 || gameMode == 5 || gameMode == 1;
        }
        if (gameMode == 5 || gameMode == 1) {
            getCandidates(cellIndex, side);
        }
        if (canEnter || canClear) {
            // The overlay animation depends on which edge of the board the cell touches
            int animation = -1;
            if (canEnter) {
                if (cursorRows[side] == 8) {
                    animation = cursorColumns[side] == 0 ? 8 : 4;
                } else {
                    animation = cursorColumns[side] == 0 ? 12 : 0;
                }
            } else if (canClear && (solution[cellIndex] & 0x10) == 0) {
                if (cursorRows[side] == 8) {
                    animation = cursorColumns[side] == 0 ? 24 : 20;
                } else {
                    animation = cursorColumns[side] == 0 ? 28 : 16;
                }
            }
            if (animation != -1) {
                cursorOverlay.setFrame(animation);
                flags &= ~0x10;
            } else {
                cursorOverlay.setFrame(-1);
            }
        }
    }

    /**
     * Paints the cursor on the active cell and applies a pending clear once the current cursor
     * animation ends. Then it draws soft keys and timers, with a soft-key icon of 3 or 4 by what
     * the cell allows.
     */
    public static void drawCell(Graphics g, int boardX, int boardY) {
        int icon = -1;
        boolean skipBottomHint = false;
        boolean showGreyBox = false;
        boolean showYellowBox = false;
        final byte i = boardState == 18 ? 0 : saveData[3];
        final int x = boardX + cursorColumns[i] * 13;
        final int y = boardY + cursorRows[i] * 13;
        final int cellIndex = cursorRows[i] * 9 + cursorColumns[i];
        final int value = cellValues[81 * i + cellIndex] & 0x0F;
        int noteCount = 0;

        if ((flags & 0x10000) != 0) {
            showGreyBox = showYellowBox = (flags & 0x80000) != 0;
            skipBottomHint = true;
        } else {
            switch (gameMode) {
                case 1:
                case 5:
                    showYellowBox = true;
                    showGreyBox = true;
                    skipBottomHint = true;
                    noteCount = getCandidates(cellIndex, i);
                    break;
                case 2:
                    showGreyBox = true;
                    skipBottomHint = (GameCanvas.flags & 0x1000) == 0;
                    break;
                case 3:
                    showGreyBox = true;
                    skipBottomHint = (GameCanvas.flags & 0x1000) == 0;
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

        // Flag 0x100 holds a pending clear. The cell is emptied only after cursorLayer's current
        // animation has finished, and then animation 32 starts.
        if ((flags & 0x100) != 0) {
            if (Layer.isFinished(cursorLayer)) {
                flags &= ~0x500;
                cellValues[81 * i + cellIndex] = 0;

                if (gameMode == 4) {
                    solution[cellIndex] = 0;
                }

                cursorLayer.setFrame(32);
                flags &= ~0x10;

                if (gameMode == 2) {
                    // A two-player clear costs the side 420 ticks, half a minute, and passes the
                    // turn.
                    final int offset = 11 + 4 * i;
                    int challengeTimer = readInt(offset);
                    challengeTimer += 420;
                    if (challengeTimer < 0) {
                        challengeTimer = 0;
                    }
                    writeInt(offset, challengeTimer);
                    flags |= 0x200;
                } else if (gameMode == 3) {
                    // A challenge clear takes 42 ticks, three seconds, off the countdown.
                    int elapsed = readInt(11);
                    elapsed -= 42;
                    if (elapsed < 0) {
                        elapsed = 0;
                    }
                    writeInt(11, elapsed);
                    flags &= ~0x400;
                }
            }

            cursorLayer.paint(g, x + 6, y + 6);
            if (cursorOverlay.getAnimation() != -1) {
                cursorOverlay.paint(g, x + 6, y + 6);
            }
        } else {
            cursorLayer.paint(g, x + 6, y + 6);
            if (cursorTimer > 0 && cursorOverlay.getAnimation() != -1) {
                cursorOverlay.paint(g, x + 6, y + 6);
            }

            if (showGreyBox || showYellowBox) {
                // Read as: an empty cell with no notes or with editingNotes on, any empty cell
                // outside mode 4, or any filled cell in mode 2.
                if (value == 0 && (noteCount == 0 && !editingNotes || editingNotes) || (gameMode != 4 && value == 0)
                        || (gameMode == 2 && value != 0)) {
                    // Icons 3 and 4 are passed on only when skipBottomHint is set, and otherwise
                    // drawSoftKeys gets -1.
                    if (skipBottomHint) {
                        icon = 3;
                    }
                } else if (showYellowBox && (solution[cellIndex] & 0x10) == 0 && skipBottomHint) {
                    icon = 4;
                }
            }
        }

        if ((flags & 0x20) == 0 && (flags & 0x10000) == 0) {
            int colorDepth = 2;

            drawSoftKeys(g, icon, 2, false);

            if (gameMode == 3) {
                int timerOffsetX, timerOffsetY;
                // GameCanvas flag 0x1000 moves the mode-3 timer from the top edge to the bottom
                // strip, 11 pixels above the screen bottom.
                if ((GameCanvas.flags & 0x1000) != 0) {
                    timerOffsetX = width - 32;
                    timerOffsetY = height - 12 + 1;
                } else {
                    timerOffsetX = width - 32;
                    timerOffsetY = 2;
                }
                drawTimeText(g, timerOffsetX, timerOffsetY, readInt(11 + 4 * i), colorDepth);
            } else if (gameMode == 2 && (flags & 0x4000) != 0) {
                drawTimeText(g, 2, 2, readInt(11), -1);
                drawTimeText(g, width - 30 - 2, 2, readInt(15), -2);
            }
        }
    }

    /**
     * Action menu over the view: title, description, numbered entries chosen by game mode, the
     * elapsed time and soft keys. It fills menuItems and menuCount, which handleInput uses for
     * number keys.
     */
    public static void drawActionMenu(Graphics g) {
        // The view gives up GameCanvas.softKeyHeight at the bottom, and 12 more for the top bar when flag
        // 0x4000 is set, with the frame starting below that bar.
        final int viewHeight = height - GameCanvas.softKeyHeight - ((flags & 0x4000) != 0 ? 12 : 0);
        final int lineHeight = getFontHeight(0);

        int charW = drawChar(null, '0', 0, 0, 4, -1);
        int modalWidth = width;
        int modalHeight = viewHeight;
        int modalX = width - modalWidth >> 1;
        int modalY = (flags & 0x4000) != 0 ? 12 : 0;

        drawPanel(g, modalX, modalY, modalWidth, modalHeight, UI_PANEL_FILL, true);
        modalY += 3;

        g.setColor(0);

        // Title and description
        final int cx = width >> 1;
        // 65035 centres with a -2 row gap. The description uses 64779 (gap -3) with extent
        // 0x1020000 | width: one line, at most two rows, modalWidth - 4 wide.
        int textOffsetY = drawWrappedText(g, 2, cx, modalY, 65035, 0, 0, 4);
        textOffsetY = drawWrappedText(g, 8, cx, textOffsetY, 64779, 0x1020000 | modalWidth - 4, 0, 3);

        textOffsetY += 5;

        // The available entries depend on the game mode
        menuCount = 0;

        // Hint entry for pages 0 to 2 of level games and for resumed editor games.
        if (gameMode == 1 && saveData[2] < 3 || gameMode == 5) {
            menuItems[menuCount++] = 18;
        }

        if (gameMode == 4) {
            menuItems[menuCount++] = 20;
            menuItems[menuCount++] = 4;
        }

        if (gameMode == 1 || gameMode == 2 || gameMode == 5) {
            menuItems[menuCount++] = 19;
        }

        menuItems[menuCount++] = 21;
        menuItems[menuCount++] = 22;

        menuItems[menuCount++] = 23;

        // Center the entries in the space left below the description
        int itemY = textOffsetY
                + (modalHeight - getFontHeight(4) - textOffsetY - lineHeight * menuCount >> 1);

        int alignLeft = modalX + 8;

        for (int i = 0; i < menuCount; i++) {
            // Entry i is labelled i + 1, the number key that picks it.
            drawNumber(g, i + 1, alignLeft, itemY, 0, false, -1, 3);

            g.setColor(0);
            int cur = alignLeft + 8;

            g.drawLine(originX + cur, originY + itemY + (lineHeight >> 1),
                    originX + cur + 2, originY + itemY + (lineHeight >> 1));
            cur += 4;

            int menuLabel = menuItems[i];
            // Entry 21 also shows label 25 or 24, following BitStream.isSoundOff(), 16 pixels
            // right of its own text.
            if (menuLabel == 21) {
                int innerIcon = BitStream.isSoundOff() ? 25 : 24;
                drawWrappedText(g, innerIcon, cur + measureLine(0, menuItems[i]) + 16, itemY, 0, 0, 0, 3);
            }

            // 65280 is left-aligned and steps down a row with a -1 gap.
            itemY = drawWrappedText(g, menuItems[i], cur, itemY, 65280, 0, 0, 0);
        }

        if (gameMode != 4) {
            int labelY = ((flags & 0x4000) != 0 ? 12 : 0) + modalHeight - getFontHeight(4) - 2 - 1;

            // Room for the label and five digit widths at the right.
            int startX = modalWidth - measureLine(0, 26) - charW * 5 - 8;

            int timerX = drawWrappedText(g, 26, startX, labelY, 65536, 0, 0, 0);
            int selectedDiff = readInt(11 + 4 * saveData[3]);
            drawTimeText(g, timerX, labelY, selectedDiff, 4);
        }

        if ((flags & 0x20) == 0) {
            drawSoftKeys(g, -1, 5, false);
        }

        if ((flags & 0x4000) != 0) {
            drawTitleBar(g);
        }
    }

    /**
     * Two-player turn panel: title, current side number and both sides' time boxes, with the
     * active side first.
     */
    public static void drawTurnPanel(Graphics g) {

        /* The side that is not currently selected */
        final int hiddenSide = saveData[3] == 0 ? 1 : 0;
        final int panelWidth = 116;
        final int panelHeight = height - GameCanvas.softKeyHeight;
        final int lineHeight = getFontHeight(4);

        /* Measure both time boxes (height << 16 | width) */
        int measureBox0 = drawPopupBox(null, 0, 0, readInt(11 + 4 * saveData[3]), 12 + saveData[3], 0);
        int measureBox1 = drawPopupBox(null, 0, 0, readInt(11 + 4 * hiddenSide), 12 + hiddenSide, 0);

        final int panelX = width - panelWidth >> 1;
        final int panelY = 0;

        drawPanel(g, panelX, panelY, panelWidth, panelHeight, UI_PANEL_FILL, true);

        int currentY = drawWrappedText(g, 14, width >> 1,
                panelY + (panelHeight - (2 * lineHeight + 4 + (measureBox0 >> 16) + 4 + (measureBox1 >> 16)) >> 1),
                11, 0, 0, 4);

        int titleWidth = measureLine(4, 15)
                + drawNumber(null, saveData[3] + 1, 0, 0, 0, false, -1, 4);
        int startX = panelX + (panelWidth - titleWidth >> 1);

        int nextX = drawWrappedText(g, 15, startX, currentY, 65536, 0, 0, 4);
        drawNumber(g, saveData[3] + 1, nextX, currentY, 0, false, -1, 4);
        int boxY = currentY + (lineHeight + 4);

        /* Selected side first, the other side below it */
        drawPopupBox(g, width - (measureBox0 & 0xffff) >> 1, boxY,
                readInt(11 + 4 * saveData[3]), 12 + saveData[3],
                saveData[3] == 0 ? 7628735 : 13130092);
        drawPopupBox(g, width - (measureBox1 & 0xffff) >> 1,
                boxY + ((measureBox0 >> 16) + 4),
                readInt(11 + 4 * hiddenSide), 12 + hiddenSide,
                hiddenSide == 0 ? 7628735 : 13130092);
    }

    public static void drawStagePanel(Graphics g) {
        final int boardHeight = height - GameCanvas.softKeyHeight
                - ((flags & 0x4000) != 0 ? 12 : 0);
        final int lineHeight = getFontHeight(4);
        final int panelWidth = 116;
        final int panelHeight = boardHeight;
        final int panelX = width - panelWidth >> 1;
        final int panelY = height - GameCanvas.softKeyHeight - panelHeight >> 1;

        drawPanel(g, panelX, panelY, panelWidth, panelHeight, UI_PANEL_FILL, true);

        int startY = panelY + (boardHeight - (3 * lineHeight + 4) >> 1);

        int optLabel = 27;

        int themeVal = saveData[22] + 1;
        int textW = measureLine(5, optLabel) + drawNumber(null, themeVal, 0, 0, 0, false, -1, 5);
        int currentX = panelX + (panelWidth - textW >> 1);

        currentX = drawWrappedText(g, optLabel, currentX, startY, 65536, 0, 0, 5);
        drawNumber(g, themeVal, currentX, startY, 0, false, -1, 5);

        int nextY = drawWrappedText(g, 28, width >> 1, startY + (lineHeight + 4), 11, 0, 0, 4);

        int dayVal = saveData[2] + 29;
        drawWrappedText(g, dayVal, width >> 1, nextY, 11, 0, 0, 4);
    }

    /**
     * Result panel: header, a time box for side 0 and, in two-player games, one for side 1,
     * stacked and centred vertically.
     */
    public static void drawResultPanel(Graphics g) {
        final int i = gameMode == 2 ? 12 : 11;

        // Sizes are packed as height << 16 | width
        int headerSize = drawHeaderPanel(null, 0, 0);
        int timeSize1 = drawPopupBox(null, 0, 0, readInt(11), i, 0);
        int timeSize2 = 0;
        int totalH = (headerSize >> 16) + 4 + (timeSize1 >> 16);

        if (gameMode == 2) {
            timeSize2 = drawPopupBox(null, 0, 0, readInt(15), 13, 0);
            totalH += 4 + (timeSize2 >> 16);
        }

        int currentY = height - GameCanvas.softKeyHeight - totalH >> 1;

        drawHeaderPanel(g, width - (headerSize & 0xffff) >> 1, currentY);

        int time1X = width - (timeSize1 & 0xffff) >> 1;
        int time1Y = currentY + (headerSize >> 16) + 4;
        drawPopupBox(g, time1X, time1Y, readInt(11), i, 7628735);

        if (gameMode == 2) {
            drawPopupBox(g, width - (timeSize2 & 0xffff) >> 1, time1Y + (4 + (timeSize1 >> 16)), readInt(15), 13,
                    13130092);
        }
    }

    /**
     * The side with the lower timer wins. A tie counts cells by whether side 1's note field is
     * zero, and more zeros return 0.
     */
    public static int getWinningSide() {
        final int side1Score = readInt(11);
        final int side2Score = readInt(15);


        if (side1Score != side2Score) {
            return (side2Score > side1Score) ? 0 : 1;
        } else {
            int side0EntryCount = 0;
            int side1EntryCount = 0;

            for (int cell = 0; cell < 81; cell++) {
                if (getCandidates(cell, 1) == 0) {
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
        // Mode 4 shows no number, and mode 3 or boardState 15 shows saveData[22] as stored.
        // Otherwise saveData[19] is shown counting from 1, and only a value above 0 is drawn.
        int separatorIndex;
        if (gameMode == 4) {
            separatorIndex = 0;
        } else if (gameMode != 3 && boardState != 15) {
            separatorIndex = saveData[19] + 1;
        } else {
            separatorIndex = saveData[22];
        }
        final int fontHeight = getFontHeight(0);
        final int spaceWidth = drawChar(null, ' ', 0, 0, 0, -1);

        int contentW;
        if (gameMode == 2) {
            contentW = measureLine(0, 16) + drawNumber(null, saveData[3] + 1, 0, 0, 0, false, -1, 0);
        } else {
            int lineW = spaceWidth * 2 + measureLine(0, 9);
            if (separatorIndex > 0) {
                lineW += drawNumber(null, separatorIndex, 0, 0, 2, false, -1, 0);
            }
            contentW = lineW + measureLine(0, 10);
        }

        int panelWidth = 116;
        // Two font heights plus 12.
        int panelHeight = getFontHeight(0) + fontHeight + 12;

        if (g == null) {
            return panelHeight << 16 | panelWidth;
        }

        drawPanel(g, panelX, startScreenY, panelWidth, panelHeight, UI_PANEL_FILL, true);

        startScreenY += 4;

        int currentX = panelX + (panelWidth - contentW >> 1);

        if (gameMode == 2) {
            currentX = drawWrappedText(g, 16, currentX, startScreenY, 65536, 0, 0, 0);
            drawNumber(g, getWinningSide() + 1, currentX, startScreenY, 0, false, -1, 0);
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
    public static int drawPopupBox(Graphics g, int x, int y, int ticks, int labelId, int color) {
        // Time box with a coloured header strip holding the label line and the time below. It
        // returns the time row's y, or the packed size when g is null.
        final int headerH = getFontHeight(2);
        final int boxH = 8 + headerH + getFontHeight(4);
        final int labelW = measureLine(0, labelId);
        final int timeW = drawTimeText(null, 0, 0, ticks, 4);
        final int boxW = 8 + Math.max(labelW, timeW);

        if (g == null)
            return boxH << 16 | boxW;

        final int absX = originX + x;
        final int absY = originY + y;

        g.setColor(0xffffff);
        g.fillRect(absX, absY, boxW, boxH);
        g.setColor(color);
        g.fillRect(absX, absY, boxW, headerH + 4);
        g.setColor(0);
        g.drawRect(absX, absY, boxW, boxH);

        int headerY = y + 2;
        int centerX = x + (boxW - labelW >> 1);
        drawWrappedText(g, labelId, centerX, headerY, 0, 0, 0, 2);

        int timeY = headerY + (headerH + 2 + 2);
        drawTimeText(g, x + (boxW - timeW >> 1), timeY, ticks, 4);

        return timeY;
    }

    /**
     * Draws ticks as minutes and seconds, two digits each; 1000 ticks show 01 and 11. A negative
     * colorIndex uses the small 4 x 5 digit atlas with 5-px steps; otherwise a font slot is used
     * with quote marks. Returns the x after the text.
     */
    public static int drawTimeText(Graphics g, int x, int y, int ticks, int colorIndex) {

        /* 14 ticks per second, 840 per minute */
        final int minutes = ticks / 840;
        final int remainingSeconds = (ticks - minutes * 60 * 14) / 14;

        if (colorIndex < 0) {

            /* Small digit atlas: -1 uses sheet 19, any other negative value sheet 20 */
            Sprite digitAtlas = colorIndex == -1 ? spriteSheets[19] : spriteSheets[20];
            int currentX = originX + x;
            int boxTop = y + originY;

            // Measuring with -2 leaves the digits in digitBuffer
            int minuteLen = drawNumber(null, minutes, 0, 0, 2, false, -2, 0);
            while (--minuteLen >= 0) {
                // Digit d sits at x = d * 4 in the atlas, and the two time marks follow the ten
                // digits at 40 and 44.
                g.drawRegion(digitAtlas.images[0], (digitBuffer[minuteLen] - 48) * 4, 0, 4, 5,
                        0, currentX, boxTop, Graphics.TOP | Graphics.LEFT);
                currentX += 5;
            }

            g.drawRegion(digitAtlas.images[0], 40, 0, 4, 5, 0,
                    currentX, boxTop, Graphics.TOP | Graphics.LEFT);
            currentX += 5;

            int secondLen = drawNumber(null, remainingSeconds, 0, 0, 2,
                    false, -2, 0);
            while (--secondLen >= 0) {
                g.drawRegion(digitAtlas.images[0], (digitBuffer[secondLen] - 48) * 4, 0, 4, 5,
                        0, currentX, boxTop, Graphics.TOP | Graphics.LEFT);
                currentX += 5;
            }

            g.drawRegion(digitAtlas.images[0], 44, 0, 4, 5, 0, currentX,
                    boxTop, Graphics.TOP | Graphics.LEFT);
            currentX += 5;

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

    /**
     * Opens a board dialog. Flag 0x20 routes keys to handleMessageKey and makes updateBoard
     * advance the message.
     */
    public static void showMessage(int id) {
        flags |= 0x20;
        setupLayout(id, -1, width, 0, 3, 32);
    }

    /**
     * Closes a board dialog: restores the board text, requests a clear and repaint, and resets the
     * frame counter.
     */
    public static void closeBoardMessage() {
        resetIndices();
        setText(boardText, boardLineInfo);
        flags |= 0x4;
        flags &= ~0x30;
        GameCanvas.frameCounter = 0;
        System.gc();
    }

    /**
     * Draws icon slot 8 or 9, by messageIcon, on the right above the message box.
     */
    public static void drawMessageIcon(Graphics g) {
        if (messageIcon < 0 || messageIcon >= 2) {
            return;
        }
        final int y = height - messageHeight - GameCanvas.softKeyHeight;

        // With a top-left anchor the frame size is subtracted to pin it to the right edge above
        // messageHeight and the fade strip.
        g.drawImage(spriteSheets[8 + messageIcon].images[0],
                originX + width - BitStream.getWidth(spriteSheets[8 + messageIcon]),
                originY + y - BitStream.getHeight(spriteSheets[8 + messageIcon]), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Hint message chosen by how many hints were used.
     */
    public static void showHintMessage() {
        showMessage(54 + saveData[6]);
    }

    public static void onBoardDialogResult(int messageId, int page, int optionCount, boolean accepted) {
        // When accepted, the handled actions return early with messageResult 3. The others fall through
        // to messageResult 4 and playBoardTrack(0).
        switch (messageId) {
            case 34:
                if (accepted) {
                    // Accepting an edited puzzle fills in its solution, reloads the plain
                    // background and continues as kind 5.
                    exportSolution(solution, 0);
                    releaseSolver();
                    unloadSlot(1);
                    loadSlot(1, -1);
                    flags &= ~0x400;
                    saveData[1] = 5;
                    gameMode = 5;
                    resetRound();
                    messageResult = 3;
                    return;
                }
                releaseSolver();
                break;
            case 35:
                if (accepted) {
                    clearBoard();
                    flags |= 4;
                    boardState = 3;
                    messageResult = 3;
                    playBoardTrack(0);
                    return;
                }
                break;
            case 53:
                // Flag 0x400 is cleared whether or not the choice was accepted.
                flags &= ~0x400;
                if (accepted) {
                    removeWrongEntries();
                    messageResult = 3;
                    return;
                }
                break;
            case 54:
            case 55:
            case 56:
                if (accepted) {
                    step = 0;
                    stepDelay = 14;
                    boardState = 11;
                    messageResult = 3;
                    return;
                }
                break;
            case 59:
                if (accepted) {
                    boardState = 6;
                    messageResult = 3;
                    return;
                }
                break;
            case 62:
                if (accepted) {
                    // Solving a level records both mark bits, once.
                    if (gameMode == 1 && !isBitSet(packIndex(saveData[2], saveData[19]), 0, 2, 23)) {
                        setBit(packIndex(saveData[2], saveData[19]), 0, 2, 23);
                        setBit(packIndex(saveData[2], saveData[19]), 1, 2, 23);
                    }
                    returnMode = getReturnMode(9);
                    saveData[1] = 0;
                    saveProgress();
                    step = 0;
                    stepDelay = 14;
                    boardState = 9;
                    messageResult = 3;
                    requestTrack(7, 0);
                    return;
                }
                break;
            case 64:
                // boardState becomes 1 even when the message does not return early.
                boardState = 1;
                if (accepted) {
                    flags |= 0x410000;
                    messageResult = 3;
                    return;
                }
                break;
            case 79:
                if (accepted) {
                    boardState = 5;
                    messageResult = 3;
                    return;
                }
                break;
            default:
                break;
        }
        messageResult = 4;
        playBoardTrack(0);
    }

    /**
     * Passes the turn: flips saveData[3], clears the check bits and shows the turn panel.
     */
    public static void switchPlayer() {

        /* Toggles the active side between 0 and 1 */
        saveData[3] = (byte) (saveData[3] + 1);
        if (saveData[3] >= 2) {
            saveData[3] = 0;
        }
        flags &= ~0x500;
        fadeCounter = 0;
        boardState = 12;
    }

    /**
     * Checks a full board. It returns false while any cell is empty, in editor mode, or on a wrong
     * two-player board. A correct board ends the round, and a challenge moves to the next stage. A
     * wrong board shows message 53.
     */
    public static boolean verifyBoard() {
        int boardOffset = saveData[3] * 81;
        if (gameMode == 4) {
            return false;
        }
        int errors = 0;
        for (int i = 0; i < 81; i++) {
            int value = cellValues[boardOffset + i] & 0xF;
            if (value == 0) {
                return false;
            }
            if (value != (solution[i] & 0xF)) {
                errors++;
            }
        }
        int endWait = 7;
        if (errors == 0) {
            if (gameMode == 3) {
                returnMode = getReturnMode(7);

                // Stores the time used: 25200 minus the remaining countdown.
                writeInt(11 + 4 * saveData[3], 25200 - readInt(11 + 4 * saveData[3]));
                // -1281 is ~0x500.
                flags &= -1281;
                if (nextStage()) {
                    endWait = 15;
                    showMessage(66);
                }
            } else {
                if (gameMode == 1) {
                    if (!isBitSet(packIndex(saveData[2], saveData[19]), 0, 2, 23)) {
                        setBit(packIndex(saveData[2], saveData[19]), 0, 2, 23);
                        writeShort(4, (short) (1 + readShort(4)));
                    }
                    int maxLevel = 15;
                    switch (saveData[2]) {
                        case 1:
                            maxLevel = 25;
                            break;
                        case 2:
                            maxLevel = 40;
                            break;
                        case 3:
                            maxLevel = 70;
                            break;
                    }
                    // The score blends the old score with a new one. Page 0, 5 minutes and score
                    // 100 give 100 + 30 - 10 = 120, averaged to 110.
                    int levelTime = readInt(11) / 840;
                    int score = ((saveData[9] & 0xFF) + (maxLevel * 2) + ((-levelTime) * 2));
                    if (score < 0) {
                        score = 0;
                    }
                    int newScore = (score + (saveData[9] & 0xFF)) / 2;
                    if (newScore < 0) {
                        newScore = 0;
                    }
                    saveData[9] = (byte) newScore;
                    saveData[0] = (byte) (saveData[0] | 128);
                }
                returnMode = getReturnMode(7);
                saveData[1] = 0;
            }
            saveProgress();

            // Track 4 for pages 0-1, track 5 after.
            requestTrack(((saveData[2] <= 1) ? 90 : 91) - 86, 0);
            boardState = endWait;
        } else {
            if (gameMode == 2) {
                return false;
            }
            requestTrack(3, 0);
            showMessage(53);
        }
        return true;
    }

    /**
     * True when no other cell of row cy, column cx or their 3 x 3 box in layer 0 holds num.
     */
    public static boolean canPlace(int cx, int cy, int num) {
        for (int x = 0; x < 9; x++) {
            if (x != cx && (cellValues[(cy * 9) + x] & 0xF) == num) {
                return false;
            }
            if (x != cy && (cellValues[(x * 9) + cx] & 0xF) == num) {
                return false;
            }
        }
        int bx = (cx / 3) * 3;
        int by = (cy / 3) * 3;
        for (int y2 = by; y2 < by + 3; y2++) {
            for (int x2 = bx; x2 < bx + 3; x2++) {
                if (x2 != cx || y2 != cy) {
                    if ((cellValues[(y2 * 9) + x2] & 0xF) == num) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Runs verifyBoard; if the board is not finished, it tests the last entry. A conflict or wrong
     * digit plays cursor animation 82 and sets the pending clear 0x100. A correct one unlocks
     * input; in two-player games it also copies the digit to the other side and passes the turn.
     */
    public static boolean checkMove() {
        if (verifyBoard()) {
            return true;
        }
        if (gameMode != 1 && gameMode != 5) {
            int position = (cursorRows[saveData[3]] * 9) + cursorColumns[saveData[3]];
            int value = cellValues[(saveData[3] * 81) + position] & 0xF;
            if (gameMode == 4) {
                if (canPlace(cursorColumns[saveData[3]], cursorRows[saveData[3]], value)) {
                    flags &= -1025;
                } else {
                    cursorLayer.setFrame(82);
                    flags |= 256;
                    flags &= -17;
                }
            } else if (solution[position] == value) {
                flags &= -1025;
                if (gameMode == 2) {
                    // Timer of the other side.
                    int slot = saveData[3] == 0 ? 15 : 11;
                    int base = readInt(slot);
                    if (base < 0) {
                        base = 0;
                    }
                    writeInt(slot, base);
                    int slot2 = saveData[3] == 0 ? 1 : 0;
                    cellValues[(slot2 * 81) + position] = (byte) (cellValues[(slot2 * 81) + position] & -16);
                    cellValues[(slot2 * 81) + position] = (byte) (cellValues[(slot2 * 81) + position] | value);
                    updateCandidates(position, saveData[3], 0, true);
                    flags |= 512;
                }
            } else {
                cursorLayer.setFrame(82);
                if (gameMode == 3) {
                    cursorOverlay.setFrame(90);
                }
                flags &= -17;
                flags |= 256;
                GameCanvas.vibrate();
            }
        }
        return false;
    }

    /**
     * Advances the challenge stage. Stages 0 to 3 use pages 0, 1, 1 and 2 with a random level.
     * Returns true after the last stage, ending the game.
     */
    public static boolean nextStage() {
        int stageCount = 4;
        saveData[0] = (byte) (saveData[0] & -2);
        saveData[22] = (byte) (saveData[22] + 1);
        if (saveData[22] >= stageCount) {
            saveData[1] = 0;
            return true;
        }
        switch (saveData[22]) {
            case 1:
                saveData[2] = 1;
                break;
            case 2:
                saveData[2] = 1;
                break;
            case 3:
                saveData[2] = 2;
                break;
            default:
                saveData[2] = 0;
                break;
        }
        saveData[19] = (byte) randomInRange(0, 39);
        return false;
    }

    /**
     * Reads a cell's 9 note bits. Notes start at bit 1640 (byte 205), 729 bits per side, so index
     * 10 on side 1 starts at bit 1640 + 729 + 90 = 2459.
     */
    public static int getCandidates(int index, int side) {
        int offset = 1640 + (side * 729) + (index * 9);
        BitStream.setBuffer(saveData);
        BitStream.seek(offset);
        return BitStream.readBits(9);
    }

    /**
     * Sets or clears one note bit, or all nine for value 0. Adding a fifth note is refused and
     * returns false.
     */
    public static boolean updateCandidates(int index, int value, int side, boolean add) {
        BitStream.setBuffer(saveData);
        int offset = 1640 + (side * 729) + (index * 9);
        if (value > 0) {
            BitStream.seek(offset);
            int activeMask = BitStream.readBits(9);
            int activeCount = 0;
            for (int i = 0; i < 9; i++) {
                if ((activeMask & (1 << i)) != 0) {
                    activeCount++;
                }
            }
            if (activeCount >= 4 && add) {
                return false;
            }
        }
        if (value == 0) {
            BitStream.seek(offset);
            BitStream.writeBits(0, 9);
        } else {
            // The bit for digit v sits 9 - v bits in, with digit 9 at the first bit.
            int offset2 = (value == 9 ? 0 : 9 - value) + offset;
            BitStream.seek(offset2);
            BitStream.writeBits(add ? 1 : 0, 1);
        }
        return true;
    }

    /**
     * Level games return to mode 5 after a win or a reveal; everything else returns to mode 4.
     */
    public static int getReturnMode(int key) {
        int result = 4;
        switch (key) {
            case 7:
            case 9:
                if (gameMode == 1) {
                    result = 5;
                }
                break;
        }
        return result;
    }

    /**
     * 8 header bytes plus the 388-byte record make 396.
     */
    public static void initState() {
        allocPageBuffer(396);
        saveData = new byte[388];
    }

    public static void releaseState() {
        releasePageBuffer();
        saveData = null;
    }

    // Reads the save from the page buffer, validates its header
    // and checksum, and resets to defaults on any mismatch.
    // Returns true only when a valid save existed and was loaded.
    public static boolean loadState() {
        loadPageBuffer();
        BitStream.setBuffer(pageBuffer);

        BitStream.seek(0);
        byte byte1 = (byte) BitStream.readBits(8);
        byte byte2 = (byte) BitStream.readBits(8);
        byte byte3 = (byte) BitStream.readBits(8);
        byte byte4 = (byte) BitStream.readBits(8);
        // 32-bit sum stored as two 16-bit halves.
        int checksum = (BitStream.readBits(16) << 16) + BitStream.readBits(16);
        boolean valid = false;
        // The header is bytes 6, -110 and 5; the fourth byte is not checked.
        if (byte1 != 6 || byte2 != -110 || byte3 != 5) {
            resetState();
        } else if (sumBuffer(8, 388) != checksum) {
            resetState();
        } else {
            BitStream.seek(64);
            for (int i = 0; i < 388; i++) {
                saveData[i] = (byte) BitStream.readBits(8);
            }
            valid = true;
        }
        return valid;
    }

    // Saves the state: writes saveData after the 8-byte header,
    // then fills the header with its marker bytes and a checksum.
    public static void saveState() {
        loadPageBuffer();
        BitStream.setBuffer(pageBuffer);

        BitStream.seek(64);
        for (int i = 0; i < 388; i++) {
            BitStream.writeBits(saveData[i] & 255, 8);
        }
        int checksum = sumBuffer(8, 388);

        BitStream.seek(0);
        BitStream.writeBits(6, 8);
        // Only the low 8 bits are written, which read back as -110.
        BitStream.writeBits(-110, 8);
        BitStream.writeBits(5, 8);
        BitStream.writeBits(0, 8);
        BitStream.writeBits(checksum >> 16, 16);
        BitStream.writeBits(checksum & 0xFFFF, 16);

        storePageBuffer();
    }

    // Reads a 32-bit little-endian integer from saveData.
    public static int readInt(int offset) {
        return ((saveData[offset + 3] & 255) << 24) + ((saveData[offset + 2] & 255) << 16) + ((saveData[offset + 1] & 255) << 8) + (saveData[offset] & 255);
    }

    // Reads a 16-bit little-endian integer from saveData.
    public static int readShort(int offset) {
        return ((saveData[offset + 1] & 255) << 8) + (saveData[offset] & 255);
    }

    /**
     * Little-endian, matching readInt.
     */
    public static void writeInt(int offset, int value) {
        saveData[offset + 3] = (byte) ((value >> 24) & 255);
        saveData[offset + 2] = (byte) ((value >> 16) & 255);
        saveData[offset + 1] = (byte) ((value >> 8) & 255);
        saveData[offset] = (byte) (value & 255);
    }

    /**
     * Little-endian, matching readShort.
     */
    public static void writeShort(int offset, short value) {
        saveData[offset] = (byte) (value & 255);
        saveData[offset + 1] = (byte) ((value >> 8) & 255);
    }

    // Tests a flag bit in saveData for index row*cols+col starting
    // at base byte offset.
    public static boolean isBitSet(int row, int col, int cols, int base) {
        int index = (row * cols) + col;
        // Bits are taken from the high end of each byte: index 10 is byte base + 1, mask 1 << 5.
        return (saveData[base + (index >> 3)] & (1 << (7 - (index % 8)))) != 0;
    }

    public static void setBit(int row, int col, int cols, int base) {
        int index = (row * cols) + col;
        saveData[base + (index >> 3)] = (byte) (saveData[base + (index >> 3)] | (1 << (7 - (index % 8))));
    }

    public static void clearBit(int row, int col, int cols, int base) {
        int index = (row * cols) + col;
        saveData[base + (index >> 3)] = (byte) (saveData[base + (index >> 3)] & (~(1 << (7 - (index % 8)))));
    }

    // Zeroes the note bit array (183 bytes at offset 205).
    public static void clearNotes() {
        for (int i = 0; i < 183; i++) {
            saveData[205 + i] = 0;
        }
    }

    public static boolean hasGameInProgress() {
        return saveData[1] != 0;
    }

    // Resets all save state to a fresh game.
    public static void resetState() {
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] = 0;
        }
        // -1 means no level.
        saveData[19] = -1;
        saveData[9] = 100;
        // Bits 0x20 and 0x40 start set; the settings screen toggles them.
        saveData[0] = (byte) (saveData[0] | 96);
    }

    // Partially resets save state while preserving the rest of the save.
    public static void resetPartialState() {
        // Bytes 23 to 42 hold the 160 mark bits: 4 pages x 20 levels x 2.
        for (int i = 0; i < 20; i++) {
            saveData[23 + i] = 0;
        }
        saveData[1] = 0;
        saveData[7] = 0;
        saveData[8] = 0;
        // Clears the resume bit 1 and bit 0x80.
        saveData[0] = (byte) (saveData[0] & ~0x81);
        saveData[9] = 100;
    }

    // Frees the candidate table.
    public static void releaseSolver() {
        candidates = null;
        System.gc();
    }

    // Fills the cells of `bytes` (starting at `offset`) that lack bit
    // 0x10 with the solver's value; cells that still have more than
    // one candidate are left unchanged.
    public static void exportSolution(byte[] bytes, int offset) {
        // Cells are visited in initSolver's order, so board index x * 9 + y maps to candidate cell
        // x + y * 9 in both directions.
        int pos = offset;
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                if ((bytes[pos] & 16) == 0) {
                    if (candidates[((x + (y * 9)) * 11) + 9] <= 1) {
                        bytes[pos] = (byte) (bytes[pos] | (candidates[(((x + (y * 9)) * 11)) + 10] & 15));
                    }
                }
                pos++;
            }
        }
    }

    // Allocates the solver candidate table and seeds it from
    // `digits`, where a non-zero digit pins that cell to a fixed value.
    public static boolean initSolver(byte[] digits, int offset) {
        int columnBase = 0;
        int index = 0;
        int digitIndex = offset;
        maxDepth = 0;
        depth = 0;
        candidates = new int[891];
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                for (int z = 0; z < 9; z++) {
                    // index walks 11 * x + 99 * y, which equals 11 * (x + 9 * y).
                    candidates[index + z] = 1;
                }
                candidates[((x + (y * 9)) * 11) + 9] = 9;
                int value = digits[digitIndex] & 15;
                digitIndex++;
                if (value > 0) {
                    for (int k = 0; k < 9; k++) {
                        candidates[index + k] = 0;
                    }
                    candidates[index + (value - 1)] = 1;
                    candidates[((x + (y * 9)) * 11) + 9] = 1;
                    candidates[(((x + (y * 9)) * 11)) + 10] = value;
                }
                index += 99;
            }
            columnBase += 11;
            // The next column starts 11 entries further on.
            index = columnBase;
        }
        return true;
    }

    // Runs a candidate sudoku solver (depth limit 14).
    // Prunes with solved cells and backtracks. @return 0 solved,
    // -1 invalid, -2 depth limit reached.
    public static int solve() {
        int result = 0;
        int currentSolved = 0;
        int prevSolved = 0;
        int cellX = 0;
        int cellY = 0;
        int[] savedCandidates = new int[891];
        int[] savedCell = new int[11];
        depth++;
        if (maxDepth < depth) {
            if (depth >= 14) {
                result = -2;
                depth--;
                return result;
            }
            maxDepth = depth;
        }
        // Prune until a pass solves no further cells.
        while ((currentSolved = countSolved()) > prevSolved && currentSolved < 81) {
            prevSolved = currentSolved;
            for (int x = 0; x < 9; x++) {
                for (int y = 0; y < 9; y++) {
                    if (candidates[((x + (y * 9)) * 11) + 9] > 1) {
                        eliminateColumn(x, y);
                        eliminateRow(x, y);
                        eliminateBox(x, y);
                    }
                }
            }
        }
        if (!isValidSolution()) {
            result = -1;
        } else if (currentSolved != 81) {
            boolean found = false;
            int x = 0;
            while (true) {
                if (x >= 9) {
                    break;
                }
                cellY = 0;
                while (true) {
                    if (cellY >= 9) {
                        break;
                    }
                    if (candidates[((x + (cellY * 9)) * 11) + 9] > 1) {
                        found = true;
                        cellX = x;
                        break;
                    }
                    cellY++;
                }
                if (found) {
                    break;
                } else {
                    x++;
                }
            }
            int base = (cellX + (cellY * 9)) * 11;
            for (int i = 0; i < 11; i++) {
                savedCell[i] = candidates[base + i];
            }
            for (int i2 = 0; i2 < 9; i2++) {
                if (savedCell[i2] == 1) {
                    System.arraycopy(candidates, 0, savedCandidates, 0, 891);
                    for (int i3 = 0; i3 < 9; i3++) {
                        candidates[base + i3] = 0;
                    }
                    candidates[base + i2] = 1;
                    candidates[((cellX + (cellY * 9)) * 11) + 9] = 1;
                    candidates[(((cellX + (cellY * 9)) * 11)) + 10] = i2 + 1;
                    result = solve();
                    if (result == 0) {
                        break;
                    } else {
                        System.arraycopy(savedCandidates, 0, candidates, 0, 891);
                    }
                }
            }
        }
        depth--;
        return result;
    }

    // Removes from (cellX,cellY) the values of the solved cells in column cellX,
    // and locks in the cell's value when that leaves it with a single
    // candidate.
    public static void eliminateColumn(int cellX, int cellY) {
        int base = (cellX + (cellY * 9)) * 11;
        for (int y = 0; y < 9; y++) {
            if (cellY != y && candidates[((cellX + (y * 9)) * 11) + 9] == 1) {
                if (candidates[((cellX + (cellY * 9)) * 11) + 9] > 1 && candidates[base + (candidates[(((cellX + (y * 9)) * 11)) + 10] - 1)] == 1) {
                    candidates[base + (candidates[(((cellX + (y * 9)) * 11)) + 10] - 1)] = 0;
                    candidates[((cellX + (cellY * 9)) * 11) + 9]--;
                    if (candidates[((cellX + (cellY * 9)) * 11) + 9] == 1) {
                        candidates[(((cellX + (cellY * 9)) * 11)) + 10] = getOnlyCandidate(cellX, cellY);
                    }
                }
            }
        }
    }

    // Removes from (cellX,cellY) the values of the solved cells in row cellY,
    // and locks in the cell's value when that leaves it with a single
    // candidate.
    public static void eliminateRow(int cellX, int cellY) {
        int base = (cellX + (cellY * 9)) * 11;
        for (int x = 0; x < 9; x++) {
            if (cellX != x && candidates[((x + (cellY * 9)) * 11) + 9] == 1) {
                if (candidates[((cellX + (cellY * 9)) * 11) + 9] > 1 && candidates[base + (candidates[(((x + (cellY * 9)) * 11)) + 10] - 1)] == 1) {
                    candidates[base + (candidates[(((x + (cellY * 9)) * 11)) + 10] - 1)] = 0;
                    candidates[((cellX + (cellY * 9)) * 11) + 9]--;
                    if (candidates[((cellX + (cellY * 9)) * 11) + 9] == 1) {
                        candidates[(((cellX + (cellY * 9)) * 11)) + 10] = getOnlyCandidate(cellX, cellY);
                    }
                }
            }
        }
    }

    // Removes from (cellX,cellY) the values of the solved cells in its 3x3
    // box, and locks in the cell's value when that leaves it with a
    // single candidate.
    public static void eliminateBox(int cellX, int cellY) {
        int base = (cellX + (cellY * 9)) * 11;
        int x0 = (cellX / 3) * 3;
        int y0 = (cellY / 3) * 3;
        for (int x = x0; x < x0 + 3; x++) {
            for (int y = y0; y < y0 + 3; y++) {
                if (cellX != x || cellY != y) {
                    if (candidates[((x + (y * 9)) * 11) + 9] == 1 && candidates[base + (candidates[(((x + (y * 9)) * 11)) + 10] - 1)] == 1) {
                        candidates[base + (candidates[(((x + (y * 9)) * 11)) + 10] - 1)] = 0;
                        candidates[((cellX + (cellY * 9)) * 11) + 9]--;
                        if (candidates[((cellX + (cellY * 9)) * 11) + 9] == 1) {
                            candidates[(((cellX + (cellY * 9)) * 11)) + 10] = getOnlyCandidate(cellX, cellY);
                        }
                    }
                }
            }
        }
    }

    // Counts how many of the 81 cells are fully solved (have
    // exactly one remaining candidate).
    public static int countSolved() {
        int count = 0;
        for (int cellX = 0; cellX < 9; cellX++) {
            for (int cellY = 0; cellY < 9; cellY++) {
                if (candidates[((cellX + (cellY * 9)) * 11) + 9] == 1) {
                    count++;
                }
            }
        }
        return count;
    }

    // A board is valid if no cell is left with zero candidates and
    // no two solved cells in the same row, column, or 3x3 box share
    // the same value.
    public static boolean isValidSolution() {
        for (int cellX = 0; cellX < 9; cellX++) {
            for (int cellY = 0; cellY < 9; cellY++) {
                if (candidates[((cellX + (cellY * 9)) * 11) + 9] == 0) {
                    return false;
                }
                for (int i = 0; i < 9; i++) {
                    if (candidates[((cellX + (i * 9)) * 11) + 9] == 1 && candidates[((cellX + (cellY * 9)) * 11) + 9] == 1 && cellY != i && candidates[(((cellX + (i * 9)) * 11)) + 10] == candidates[(((cellX + (cellY * 9)) * 11)) + 10]) {
                        return false;
                    }
                }
                for (int i2 = 0; i2 < 9; i2++) {
                    if (candidates[((i2 + (cellY * 9)) * 11) + 9] == 1 && candidates[((cellX + (cellY * 9)) * 11) + 9] == 1 && cellX != i2 && candidates[(((i2 + (cellY * 9)) * 11)) + 10] == candidates[(((cellX + (cellY * 9)) * 11)) + 10]) {
                        return false;
                    }
                }
                int x0 = (cellX / 3) * 3;
                int y0 = (cellY / 3) * 3;
                for (int x = x0; x < x0 + 3; x++) {
                    for (int y = y0; y < y0 + 3; y++) {
                        if (candidates[((x + (y * 9)) * 11) + 9] == 1 && candidates[((cellX + (cellY * 9)) * 11) + 9] == 1 && (x != cellX || y != cellY) && candidates[(((x + (y * 9)) * 11)) + 10] == candidates[(((cellX + (cellY * 9)) * 11)) + 10]) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    // Returns the first remaining candidate value for (cellX,cellY),
    // or 10 when none remains.
    public static int getOnlyCandidate(int cellX, int cellY) {
        int value = 10;
        int base = (cellX + (cellY * 9)) * 11;
        for (int i = 0; i < 9; i++) {
            if (candidates[base + i] == 1) {
                value = i + 1;
                break;
            }
        }
        return value;
    }
}
