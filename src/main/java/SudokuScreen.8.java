public class SudokuScreen {
    public static int width;
    public static int height;
    public static int pendingAction;
    public static int keyState2;
    public static byte[] pageBuffer;
    public static Layer cursorSprite;
    public static int[] cellRowCounts;
    public static char[] textBuffer;
    public static int[] altInfo;
    public static int boundsLeft;
    public static int flags;
    public static int boundsRight;
    public static int markCount;
    public static int noteCount;
    public static int flashTimer;
    public static Layer boardLayer;
    public static Layer bottomOverlay;
    public static int[] advanceTable;
    public static int[] cellRows;
    public static byte[] solution;
    public static byte[] cellValues;
    public static char[] charSlots;
    public static int lastMove;
    public static int difficulty;
    public static byte[] saveData;

    // ---Solver state---
    // (9 rows*9 cols) * 11 values(9 candidates + count + solved value) = 891.
    public static int maxDepth;
    public static int depth;
    public static long solverPass;
    public static int[] candidates;

    public static boolean verifyBoard() {
        // Each board takes 81 bytes in cellValues, and saveData[3] selects which board is used.
        // The value is in the low nibble.
        int boardOffset = saveData[3] * 81;
        if (difficulty == 4) {
            return false;
        }
        int errors = 0;
        for (int i = 0; i < 81; i++) {
            int value = cellValues[boardOffset + i] & 0xF;
            // Any empty cell ends the check before errors are counted. Mode 4 is never verified
            // here.
            if (value == 0) {
                return false;
            }
            if (value != (solution[i] & 0xF)) {
                errors++;
            }
        }
        int endWait = 7;
        if (errors == 0) {
            if (difficulty == 3) {
                lastMove = getDelay(7);

                writeInt(11 + 4 * saveData[3], 25200 - readInt(11 + 4 * saveData[3]));
                // -1281 is ~0x500, which clears flag bits 0x100 and 0x400.
                flags &= -1281;
                if (nextStage()) {
                    endWait = 15;
                    showMessage(66);
                }
            } else {
                if (difficulty == 1) {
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
                    int levelTime = readInt(11) / 840;
                    // Worked example: with saveData[9] = 100, maxLevel = 25 and levelTime = 10,
                    // score = 100 + 50 - 20 = 130. The stored value becomes (130 + 100) / 2 = 115.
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
                lastMove = getDelay(7);
                saveData[1] = 0;
            }
            saveProgress();

            // This is 90 - 86 = 4 when saveData[2] <= 1, and 91 - 86 = 5 otherwise.
            selectItem(((saveData[2] <= 1) ? 90 : 91) - 86, 0);
            boundsLeft = endWait;
        } else {
            // In mode 2 a filled board with errors returns false, so checkMove goes on to check
            // the current cell.
            if (difficulty == 2) {
                return false;
            }
            selectItem(3, 0);
            showMessage(53);
        }
        return true;
    }

    public static boolean canPlace(int cx, int cy, int num) {
        for (int x = 0; x < 9; x++) {
            // The row and column checks skip the cell itself, so a value already placed there does
            // not count against it.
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

    public static boolean checkMove() {
        if (verifyBoard()) {
            return true;
        }
        if (difficulty != 1 && difficulty != 5) {
            // The position is row * 9 + column of the current cursor cell on the active board.
            int position = (cellRows[saveData[3]] * 9) + advanceTable[saveData[3]];
            int value = cellValues[(saveData[3] * 81) + position] & 0xF;
            if (difficulty == 4) {
                // Mode 4 checks the move against the sudoku rules instead of against the stored
                // solution.
                if (canPlace(advanceTable[saveData[3]], cellRows[saveData[3]], value)) {
                    flags &= -1025;
                } else {
                    boardLayer.setState(82);
                    flags |= 256;
                    flags &= -17;
                }
            } else if (solution[position] == value) {
                flags &= -1025;
                if (difficulty == 2) {
                    int slot = saveData[3] == 0 ? 15 : 11;
                    int base = readInt(slot);
                    base += 0;
                    if (base < 0) {
                        base = 0;
                    }
                    writeInt(slot, base);
                    int slot2 = saveData[3] == 0 ? 1 : 0;
                    // -16 keeps the high nibble, so the value replaces only the low nibble of the
                    // other board's cell.
                    cellValues[(slot2 * 81) + position] = (byte) (cellValues[(slot2 * 81) + position] & -16);
                    cellValues[(slot2 * 81) + position] = (byte) (cellValues[(slot2 * 81) + position] | value);
                    updateCandidates(position, saveData[3], 0, true);
                    flags |= 512;
                }
            } else {
                boardLayer.setState(82);
                if (difficulty == 3) {
                    bottomOverlay.setState(90);
                }
                flags &= -17;
                flags |= 256;
                GameCanvas.vibrate();
            }
        }
        return false;
    }

    public static boolean nextStage() {
        int stageCount = 4;
        // -2 clears bit 0 of the status byte.
        saveData[0] = (byte) (saveData[0] & -2);
        saveData[22] = (byte) (saveData[22] + 1);
        // After four stages the run ends: saveData[1] is cleared and true is returned.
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

    public static int getCandidates(int index, int side) {
        int offset = 1640 + (side * 729) + (index * 9);
        BitStream.setBuffer(saveData);
        BitStream.seek(offset);
        return BitStream.readBits(9);
    }

    public static boolean updateCandidates(int index, int value, int side, boolean add) {
        BitStream.setBuffer(saveData);
        // Notes are a bit field starting at bit 1640, which is byte 205, the same area clearNotes
        // zeroes. Each side takes 81 cells * 9 bits = 729 bits, and each cell takes 9 bits. For
        // example, side 1, cell 3 starts at 1640 + 729 + 27 = 2396.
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
            // A cell holds at most four notes. Adding a fifth returns false and writes nothing,
            // but removing always goes through.
            if (activeCount >= 4 && add) {
                return false;
            }
        }
        // Value 0 clears all nine note bits of the cell at once.
        if (value == 0) {
            BitStream.seek(offset);
            BitStream.writeBits(0, 9);
        } else {
            // Value 9 maps to bit 0 of the cell's field and values 1-8 map to bits 8 down to 1.
            // For example, value 1 goes to offset + 8 and value 8 to offset + 1.
            int offset2 = (value == 9 ? 0 : 9 - value) + offset;
            BitStream.seek(offset2);
            BitStream.writeBits(add ? 1 : 0, 1);
        }
        return true;
    }

    public static int getDelay(int key) {
        int result = 4;
        switch (key) {
            case 7:
            case 9:
                if (difficulty == 1) {
                    result = 5;
                    break;
                }
                break;
        }
        return result;
    }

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
        lockBuffer();
        BitStream.setBuffer(pageBuffer);

        BitStream.seek(0);
        byte byte1 = (byte) BitStream.readBits(8);
        byte byte2 = (byte) BitStream.readBits(8);
        byte byte3 = (byte) BitStream.readBits(8);
        byte byte4 = (byte) BitStream.readBits(8);
        int checksum = (BitStream.readBits(16) << 16) + BitStream.readBits(16);
        boolean valid = false;
        // Only the first three header bytes are checked. The fourth byte is read but ignored.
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
        lockBuffer();
        BitStream.setBuffer(pageBuffer);

        // The data starts at bit 64, after the 8-byte header, so the page buffer needs 8 + 388 =
        // 396 bytes.
        int dataOffset = 32 * 2;
        BitStream.seek(dataOffset);
        for (int i = 0; i < 388; i++) {
            BitStream.writeBits(saveData[i] & 255, 8);
        }
        // The checksum is taken only after the data is written, and loadState compares it with the
        // same sumBuffer(8, 388) call.
        int checksum = sumBuffer(8, 388);

        BitStream.seek(0);
        BitStream.writeBits(6, 8);
        // Only the low 8 bits of -110 are written. loadState casts the 8 bits it reads back to
        // byte, which gives -110 again for the marker comparison.
        BitStream.writeBits(-110, 8);
        BitStream.writeBits(5, 8);
        BitStream.writeBits(0, 8);
        // The 32-bit checksum is split into two 16-bit halves, high half first. loadState rebuilds
        // it as (high << 16) + low.
        BitStream.writeBits(checksum >> 16, 16);
        BitStream.writeBits(checksum & 0xFFFF, 16);

        unlockBuffer();
    }

    // Reads a 32-bit little-endian integer from saveData.
    public static int readInt(int offset) {
        // Little-endian: the bytes 0x10, 0x27, 0, 0 read as 10000. writeInt stores the bytes in
        // the same order.
        return ((saveData[offset + 3] & 255) << 24) + ((saveData[offset + 2] & 255) << 16) + ((saveData[offset + 1] & 255) << 8) + (saveData[offset] & 255);
    }

    // Reads a 16-bit little-endian integer from saveData.
    public static int readShort(int offset) {
        return ((saveData[offset + 1] & 255) << 8) + (saveData[offset] & 255);
    }

    public static void writeInt(int offset, int value) {
        saveData[offset + 3] = (byte) ((value >> 24) & 255);
        saveData[offset + 2] = (byte) ((value >> 16) & 255);
        saveData[offset + 1] = (byte) ((value >> 8) & 255);
        saveData[offset] = (byte) (value & 255);
    }

    public static void writeShort(int offset, short value) {
        saveData[offset] = (byte) (value & 255);
        saveData[offset + 1] = (byte) ((value >> 8) & 255);
    }

    // Tests a flag bit in saveData for index row*cols+col starting
    // at base byte offset.
    public static boolean isBitSet(int row, int col, int cols, int base) {
        int index = (row * cols) + col;
        // Bits are numbered from the most significant bit. For example, index 10 is byte base + 1
        // with mask 0x20.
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

    public static boolean isComplete() {
        return saveData[1] != 0;
    }

    // Resets all save state to a fresh game.
    public static void resetState() {
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] = 0;
        }
        saveData[1] = 0;
        saveData[2] = 0;
        saveData[3] = 0;
        // The status byte ends up with bits 0x60 set and 0x80 clear, and the value 100 starts
        // saveData[9] as the baseline that later results are averaged with.
        saveData[19] = -1;
        saveData[0] = (byte) (saveData[0] & -129);
        saveData[9] = 100;
        saveData[0] = (byte) (saveData[0] | 96);
    }

    // Partially resets save state while preserving the rest of the save.
    public static void resetPartialState() {
        for (int i = 0; i < 20; i++) {
            saveData[23 + i] = 0;
        }
        saveData[1] = 0;
        saveData[7] = 0;
        saveData[8] = 0;
        // ~0x81 clears bits 0x80 and 0x01 of the status byte and keeps the others.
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
        int pos = offset;
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                // Cells with bit 0x10 are left as they are. Other cells get the solver's value
                // ORed into their low nibble.
                if ((bytes[pos] & 16) == 0) {
                    if (candidates[((x + (y * 9)) * 11) + 9] > 1) {
                        bytes[pos] = (byte) (bytes[pos] | 0);
                    } else {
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
        boolean valid = true;
        int columnBase = 0;
        int index = 0;
        int digitIndex = offset;
        maxDepth = 0;
        depth = 0;
        solverPass = 0L;
        candidates = new int[891];
        // The digits are read with x in the outer loop, so digit offset + x*9 + y lands at table
        // cell (x + 9*y). For example, offset + 1 is cell (0,1) at index 99, which is why index
        // steps by 99 and columnBase by 11. exportSolution walks the digits in the same order.
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                for (int z = 0; z < 9; z++) {
                    candidates[index + z] = 1;
                }
                candidates[((x + (y * 9)) * 11) + 9] = 9;
                int value = digits[digitIndex] & 15;
                digitIndex++;
                if (value > 0) {
                    for (int k = 0; k < 9; k++) {
                        candidates[index + k] = 0;
                    }
                    // A given digit leaves only its own flag set, with count 1 and the value
                    // stored in slot 10, just like a guessed cell in solve.
                    candidates[index + (value - 1)] = 1;
                    candidates[((x + (y * 9)) * 11) + 9] = 1;
                    candidates[(((x + (y * 9)) * 11)) + 10] = value;
                }
                index += 99;
            }
            columnBase += 11;
            index = columnBase;
        }
        return valid;
    }

    // Runs a candidate sudoku solver (depth limit 14).
    // Prunes with solved cells and backtracks. @return 0 solved,
    // -1 invalid, -2 depth limit reached.
    public static int solve() {
        int candidate = 0;
        int currentSolved = 0;
        int prevSolved = 0;
        int x2 = 0;
        int y2 = 0;
        int[] savedCandidates = new int[891];
        int[] tempItem = new int[11];
        // depth counts the current recursion level and maxDepth keeps the deepest level reached.
        // Calls at level 14 or deeper that go past the previous maximum end with -2.
        depth++;
        if (maxDepth < depth) {
            if (depth >= 14) {
                candidate = -2;
                return candidate;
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
            candidate = -1;
        } else if (currentSolved != 81) {
            // The search scans x in the outer loop and y in the inner loop, and branches on the
            // first cell with more than one candidate. Such a cell exists here because the board
            // is valid and not every cell is solved.
            boolean found = false;
            int x3 = 0;
            y2 = 0;
            while (true) {
                if (x3 >= 9) {
                    break;
                }
                y2 = 0;
                while (true) {
                    if (y2 >= 9) {
                        break;
                    }
                    if (candidates[((x3 + (y2 * 9)) * 11) + 9] > 1) {
                        found = true;
                        x2 = x3;
                        break;
                    }
                    y2++;
                }
                if (found) {
                    break;
                } else {
                    x3++;
                }
            }
            int base = (x2 + (y2 * 9)) * 11;
            for (int i = 0; i < 11; i++) {
                tempItem[i] = candidates[base + i];
            }
            for (int i2 = 0; i2 < 9; i2++) {
                if (tempItem[i2] == 1) {
                    // The whole table is copied before each guess and copied back if the guess
                    // fails. Every level therefore holds its own 891-int copy.
                    System.arraycopy(candidates, 0, savedCandidates, 0, 891);
                    for (int i3 = 0; i3 < 9; i3++) {
                        candidates[base + i3] = 0;
                    }
                    candidates[base + i2] = 1;
                    candidates[((x2 + (y2 * 9)) * 11) + 9] = 1;
                    candidates[(((x2 + (y2 * 9)) * 11)) + 10] = i2 + 1;
                    candidate = solve();
                    // The first branch that returns 0 wins. If every branch fails, the result is
                    // the code from the last branch tried.
                    if (candidate == 0) {
                        break;
                    } else {
                        System.arraycopy(savedCandidates, 0, candidates, 0, 891);
                    }
                }
            }
        }
        depth--;
        return candidate;
    }

    // Removes from (x2,y2) the values of the solved cells in column x2,
    // and locks in the cell's value when that leaves it with a single
    // candidate.
    public static void eliminateColumn(int x2, int y2) {
        int base = (x2 + (y2 * 9)) * 11;
        for (int y = 0; y < 9; y++) {
            if (y2 != y && candidates[((x2 + (y * 9)) * 11) + 9] == 1) {
                // The solved neighbour's value minus 1 selects the matching flag. The count drops
                // only when that flag was still set, so each value is removed at most once.
                if (candidates[((x2 + (y2 * 9)) * 11) + 9] > 1 && candidates[base + (candidates[(((x2 + (y * 9)) * 11)) + 10] - 1)] == 1) {
                    candidates[base + (candidates[(((x2 + (y * 9)) * 11)) + 10] - 1)] = 0;
                    candidates[((x2 + (y2 * 9)) * 11) + 9]--;
                    if (candidates[((x2 + (y2 * 9)) * 11) + 9] == 1) {
                        // Here the count has just reached 1, so exactly one flag remains. The
                        // value 10 never results from this call.
                        candidates[(((x2 + (y2 * 9)) * 11)) + 10] = getOnlyCandidate(x2, y2);
                    }
                }
            }
        }
    }

    // Removes from (x2,y2) the values of the solved cells in row y2,
    // and locks in the cell's value when that leaves it with a single
    // candidate.
    public static void eliminateRow(int x2, int y2) {
        int base = (x2 + (y2 * 9)) * 11;
        for (int x = 0; x < 9; x++) {
            if (x2 != x && candidates[((x + (y2 * 9)) * 11) + 9] == 1) {
                if (candidates[((x2 + (y2 * 9)) * 11) + 9] > 1 && candidates[base + (candidates[(((x + (y2 * 9)) * 11)) + 10] - 1)] == 1) {
                    candidates[base + (candidates[(((x + (y2 * 9)) * 11)) + 10] - 1)] = 0;
                    candidates[((x2 + (y2 * 9)) * 11) + 9]--;
                    if (candidates[((x2 + (y2 * 9)) * 11) + 9] == 1) {
                        candidates[(((x2 + (y2 * 9)) * 11)) + 10] = getOnlyCandidate(x2, y2);
                    }
                }
            }
        }
    }

    // Removes from (x2,y2) the values of the solved cells in its 3x3
    // box, and locks in the cell's value when that leaves it with a
    // single candidate.
    public static void eliminateBox(int x2, int y2) {
        int base = (x2 + (y2 * 9)) * 11;
        int x0 = (x2 / 3) * 3;
        int y0 = (y2 / 3) * 3;
        for (int x = x0; x < x0 + 3; x++) {
            for (int y = y0; y < y0 + 3; y++) {
                if (x2 != x || y2 != y) {
                    if (candidates[((x + (y * 9)) * 11) + 9] == 1 && candidates[base + (candidates[(((x + (y * 9)) * 11)) + 10] - 1)] == 1) {
                        candidates[base + (candidates[(((x + (y * 9)) * 11)) + 10] - 1)] = 0;
                        candidates[((x2 + (y2 * 9)) * 11) + 9]--;
                        if (candidates[((x2 + (y2 * 9)) * 11) + 9] == 1) {
                            candidates[(((x2 + (y2 * 9)) * 11)) + 10] = getOnlyCandidate(x2, y2);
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
        for (int x2 = 0; x2 < 9; x2++) {
            for (int y2 = 0; y2 < 9; y2++) {
                if (candidates[((x2 + (y2 * 9)) * 11) + 9] == 1) {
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
        for (int x2 = 0; x2 < 9; x2++) {
            for (int y2 = 0; y2 < 9; y2++) {
                // A cell with zero candidates means an earlier guess or given digit led to a
                // contradiction.
                if (candidates[((x2 + (y2 * 9)) * 11) + 9] == 0) {
                    return false;
                }
                for (int i = 0; i < 9; i++) {
                    if (candidates[((x2 + (i * 9)) * 11) + 9] == 1 && candidates[((x2 + (y2 * 9)) * 11) + 9] == 1 && y2 != i && candidates[(((x2 + (i * 9)) * 11)) + 10] == candidates[(((x2 + (y2 * 9)) * 11)) + 10]) {
                        return false;
                    }
                }
                for (int i2 = 0; i2 < 9; i2++) {
                    if (candidates[((i2 + (y2 * 9)) * 11) + 9] == 1 && candidates[((x2 + (y2 * 9)) * 11) + 9] == 1 && x2 != i2 && candidates[(((i2 + (y2 * 9)) * 11)) + 10] == candidates[(((x2 + (y2 * 9)) * 11)) + 10]) {
                        return false;
                    }
                }
                int x0 = (x2 / 3) * 3;
                int y0 = (y2 / 3) * 3;
                for (int x = x0; x < x0 + 3; x++) {
                    for (int y = y0; y < y0 + 3; y++) {
                        if (candidates[((x + (y * 9)) * 11) + 9] == 1 && candidates[((x2 + (y2 * 9)) * 11) + 9] == 1 && (x != x2 || y != y2) && candidates[(((x + (y * 9)) * 11)) + 10] == candidates[(((x2 + (y2 * 9)) * 11)) + 10]) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    // Returns the first remaining candidate value for (x2,y2),
    // or 10 when none remains.
    public static int getOnlyCandidate(int x2, int y2) {
        int value = 10;
        int base = (x2 + (y2 * 9)) * 11;
        for (int i = 0; i < 9; i++) {
            if (candidates[base + i] == 1) {
                value = i + 1;
                break;
            }
        }
        return value;
    }

}
