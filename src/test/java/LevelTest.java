/*
 * Drives a classic level through key presses and checks the board and save data the game keeps.
 * The tests run in name order on one running game: a solves level 1, b starts level 2 and leaves
 * it in progress, c to f keep working on that same board, and g works on the level grid it ends
 * on. The helpers read SudokuScreen's arrays directly: the low four bits of a cell hold its digit,
 * and bit 16 of solution marks a given.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Classic levels: the level grid, a level played and solved by keys, notes, hints, the solution
 * and the in-game menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

    @BeforeClass
    public static void toGrid() {
        Game.toMainMenu();
        Game.playPuzzles();
        // Mode 5 is the level grid; message 36 must be open before it can be accepted, so the
        // class starts on the grid.
        Game.waitFor("message 36", () -> GameCanvas.mode == 5 && Game.open(36));
        Game.accept(36);
    }

    /** Presses k until c holds: a key the game loses to a race is pressed again. */
    static void until(int k, String what, Game.Condition c) {
        // Up to five presses, each followed by a 700 ms poll, before the test fails.
        for (int i = 0; i < 5; i++) {
            Game.hold(k);
            if (Game.poll(c, 700)) return;
        }
        fail("no " + what + " after key " + k);
    }

    static void enter(int cell, int digit) {
        Game.enter(cell, digit);
        Game.waitFor("digit " + digit, () -> (SudokuScreen.cellValues[cell] & 15) == digit);
    }

    static int answer(int cell) { return SudokuScreen.solution[cell] & 15; }
    static boolean given(int cell) { return (SudokuScreen.solution[cell] & 16) != 0; }

    /** Picks level row*5+col on the grid and waits for the board to take keys. */
    static void startLevel(int level) {
        pick(level);
        // Message 64, the tutorial offer, can stand in front of the board; the board takes keys
        // once boardState is 3.
        Game.waitFor("the board", () -> GameCanvas.mode == 0 && (SudokuScreen.boardState == 3 || Game.open(64)));
        if (Game.open(64)) until(Game.LEFT_SOFT, "play", () -> SudokuScreen.boardState == 3 && !Game.open(64));
    }

    static void pick(int level) {
        int[] grid = SudokuScreen.screenState;
        // screenState[11] is the focused row and [10] the column, so level 7 needs row 1 and
        // column 2. Each loop stops after 20 presses even if it is short of its target, and '5' is
        // pressed anyway.
        for (int i = 0; i < 20 && (grid[11] != level / 5 || grid[18] != 0); i++) Game.hold(Game.DOWN);
        for (int i = 0; i < 20 && grid[10] != level % 5; i++) Game.hold(Game.RIGHT);
        Game.hold('5');
    }

    static boolean levelBit(int page, int level, int bit) {
        return SudokuScreen.isBitSet(SudokuScreen.packIndex(page, level), bit, 2, 23);
    }

    @Test
    public void a_aLevelStartedFromTheGridIsSolvedByKeys() {
        startLevel(1);
        // saveData[19] holds the level being played.
        assertEquals(1, SudokuScreen.saveData[19]);
        int rating = SudokuScreen.saveData[9];
        int time = SudokuScreen.readInt(11);
        for (int i = 0; i < 81; i++) if (!given(i)) enter(i, answer(i));
        Game.waitFor("the result", () -> SudokuScreen.boardState == 7);
        // readInt(11) is the clock, and it must have moved on during the solve.
        assertTrue(SudokuScreen.readInt(11) > time);
        until(Game.RIGHT_SOFT, "the grid", () -> GameCanvas.mode == 5);
        // Bit 0 marks the level solved; bit 1 stays clear because the solution was never shown.
        assertTrue(levelBit(0, 1, 0));
        assertFalse(levelBit(0, 1, 1));
        // readShort(4) counts the solved levels, and saveData[1] at 0 means no game is left in
        // progress.
        assertEquals(1, SudokuScreen.readShort(4));
        assertNotEquals(rating, SudokuScreen.saveData[9]);
        assertEquals(0, SudokuScreen.saveData[1]);
    }

    static int filled() {
        int n = 0;
        for (int i = 0; i < 81; i++) if ((SudokuScreen.cellValues[i] & 15) != 0) n++;
        return n;
    }

    @Test
    public void b_notesAreTakenByKey0AndAnOwnDigitIsClearedBySelect() {
        startLevel(2);
        int cell = 0;
        while (given(cell)) cell += 9;
        Game.moveTo(cell);
        until('0', "notes", () -> SudokuScreen.editingNotes);
        for (char d : "13579".toCharArray()) Game.hold(d);
        // Digits 1, 3, 5 and 7 map to note bits 1, 4, 16 and 64; pressing 3 a second time clears
        // bit 4.
        assertEquals(1 | 4 | 16 | 64, SudokuScreen.getCandidates(cell, 0));
        Game.hold('3');
        assertEquals(1 | 16 | 64, SudokuScreen.getCandidates(cell, 0));
        // From column 0, LEFT wraps the cursor to column 8, and moving the cursor ends note entry.
        until(Game.LEFT, "the cursor wrapped", () -> SudokuScreen.cursorColumns[0] == 8);
        assertFalse(SudokuScreen.editingNotes);
        int c = cell;
        enter(c, 5);
        assertEquals(0, SudokuScreen.getCandidates(c, 0));
        // The first '5' selects the cell and the second clears the player's own digit. The board
        // stays in progress for the next tests.
        until('5', "selected cell", () -> SudokuScreen.selectedCell == c);
        until('5', "cleared cell", () -> (SudokuScreen.cellValues[c] & 15) == 0);
    }

    @Test
    public void c_hintsFillACellAndAddAMinuteUntilNoneAreLeft() {
        // Messages 54 to 56 are the three hint prompts; each hint fills one cell and adds at least
        // 840 clock ticks.
        for (int n = 0; n < 3; n++) {
            int cells = filled(), time = SudokuScreen.readInt(11);
            Game.menu(1);
            Game.accept(54 + n);
            Game.waitFor("the hint", () -> SudokuScreen.boardState == 3);
            assertEquals(cells + 1, filled());
            assertTrue(SudokuScreen.readInt(11) >= time + 840);
        }
        Game.menu(1);
        // A fourth hint request gets message 57 instead of a hint.
        Game.accept(57);
        until(Game.LEFT_SOFT, "play", () -> SudokuScreen.boardState == 3);
    }

    @Test
    public void d_aFullBoardWithAWrongDigitAsks53AndLosesIt() {
        int last = 80;
        while ((SudokuScreen.cellValues[last] & 15) != 0) last--;
        // the rest as if typed (test a types a whole board); the last cell by keys, wrong
        for (int i = 0; i < last; i++) if (!given(i)) SudokuScreen.cellValues[i] = (byte) answer(i);
        // answer % 9 + 1 is always a different digit from 1 to 9: 9 becomes 1 and 4 becomes 5.
        enter(last, answer(last) % 9 + 1);
        Game.accept(53);
        // Accepting message 53 clears the wrong digit and leaves the other 80 cells filled, with
        // play going on.
        assertEquals(0, SudokuScreen.cellValues[last] & 15);
        assertEquals(80, filled());
        assertEquals(3, SudokuScreen.boardState);
    }

    @Test
    public void e_aLeftBoardContinuesFromTheMainMenuAndTheGrid() {
        byte[] cells = new byte[81];
        for (int i = 0; i < 81; i++) cells[i] = (byte) (SudokuScreen.cellValues[i] & 15);
        for (int round = 0; round < 2; round++) {
            Game.leaveBoard();
            if (round == 0) {
                // screenState[18] at 1 is the Continue entry; mode 10 asks whether to resume.
                until(Game.DOWN, "Continue", () -> SudokuScreen.screenState[18] == 1);
                until('5', "resume?", () -> GameCanvas.mode == 10);
                until(Game.RIGHT_SOFT, "the board", () -> GameCanvas.mode == 0);
            } else {
                Game.playPuzzles();
                Game.waitMode(5);
                // Picking level 3 while level 2 is in progress brings up message 63. The left soft
                // key declines it, and the cursor moves back to level 2 to resume it.
                pick(3);
                Game.waitFor("message 63", () -> Game.open(63));
                until(Game.LEFT_SOFT, "the grid", () -> !Game.open(63));
                until(Game.LEFT, "level 2", () -> SudokuScreen.screenState[10] == 2);
                Game.hold('5');
            }
            Game.waitFor("play", () -> SudokuScreen.boardState == 3);
            assertEquals(2, SudokuScreen.saveData[19]);
            for (int i = 0; i < 81; i++) assertEquals(cells[i], SudokuScreen.cellValues[i] & 15);
        }
    }

    @Test
    public void f_theSolutionShowsAndMarksTheLevelRevealed() {
        Game.menu(2);
        Game.accept(62);
        Game.waitFor("message 65", () -> Game.open(65));
        for (int i = 0; i < 81; i++) assertEquals(answer(i), SudokuScreen.cellValues[i] & 15);
        Game.accept(65);
        until(Game.RIGHT_SOFT, "the grid", () -> GameCanvas.mode == 5);
        // Showing the solution sets bits 0 and 1 for level 2, but the solved count stays at 1.
        assertTrue(levelBit(0, 2, 0) && levelBit(0, 2, 1));
        assertEquals(1, SudokuScreen.readShort(4));
    }

    @Test
    public void g_aMarkedLevelWaitsForTheResetOfThePageShown() {
        int[] grid = SudokuScreen.screenState;
        // '1' steps back a page with wraparound and '3' steps forward, so from the first page '1'
        // reaches the third.
        until('1', "page 3", () -> grid[12] == 2);
        until('3', "page 1", () -> grid[12] == 0);
        until('3', "page 2", () -> grid[12] == 1);
        // Marks level 0 of page 2 directly, then moves down to the reset entry (screenState[18] at
        // 1).
        SudokuScreen.setBit(SudokuScreen.packIndex(1, 0), 0, 2, 23);
        for (int i = 0; i < 20 && grid[18] != 1; i++) Game.hold(Game.DOWN);
        until('5', "message 81", () -> Game.open(81));
        Game.accept(81);
        Game.waitFor("message 73", () -> Game.open(73));
        // The reset clears only the page shown, so level 1 on the first page keeps its mark.
        assertFalse(levelBit(1, 0, 0));
        assertTrue(levelBit(0, 1, 0));
        Game.accept(73);
        until('1', "page 1", () -> grid[12] == 0);
        pick(1);
        // A marked level does not open: the grid stays in mode 5 for a full second.
        assertFalse(Game.poll(() -> GameCanvas.mode != 5, 1000));
        SudokuScreen.writeShort(4, (short) 10);
        Game.accept(43);
        // With the solved count set to 10, '1' now wraps to a fourth page, where before it reached
        // the third.
        until('1', "page 4", () -> grid[12] == 3);
    }
}
