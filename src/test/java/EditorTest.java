import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The puzzle editor, by keys from the main menu: enter, check and play an own puzzle; refuse a
 * too-small or contradictory one; clear; delete.
 */
public class EditorTest {
    // givens of a puzzle the solver solves, taken from the grid digit(cell)
    static final int[] GIVENS = {3, 4, 5, 6, 13, 15, 19, 20, 22, 23, 25, 28, 32, 33, 34, 36, 37, 38, 41, 42, 43};

    static int digit(int cell) {
        int r = cell / 9;
        return (r * 3 + r / 3 + cell % 9) % 9 + 1;
    }

    @BeforeClass
    public static void startGame() {
        Game.toMainMenu();
    }

    /** Selects the cell and types d; waits until the editor has checked the digit. */
    static void type(int cell, int d) {
        Game.enter(cell, d);
        Game.waitFor("the digit checked", () -> (SudokuScreen.flags & 0x500) == 0);
    }

    static void toBoard(int gameMode) {
        Game.waitFor("the board", () -> GameCanvas.mode == 0 && SudokuScreen.gameMode == gameMode
                && SudokuScreen.boardState == 3);
    }

    /** From the main menu: Play, Editor; a new puzzle opens with message 28. */
    static void newPuzzle() {
        Game.chooseItem(4, 3);
        Game.chooseItem(9, 6);
        toBoard(4);
        Game.accept(28);
    }

    @Test
    public void aValidPuzzleIsCheckedAndPlayedToTheEnd() {
        newPuzzle();
        for (int c : GIVENS) type(c, digit(c));
        assertEquals(digit(3) | 0x10, SudokuScreen.solution[3]);
        Game.menu(1);
        Game.accept(34);
        toBoard(5);
        byte[] found = SudokuScreen.solution.clone();
        for (int i = 0; i < 9; i++) {
            int row = 0, col = 0, box = 0;
            for (int j = 0; j < 9; j++) {
                row |= 1 << (found[i * 9 + j] & 15);
                col |= 1 << (found[j * 9 + i] & 15);
                box |= 1 << (found[(i / 3 * 3 + j / 3) * 9 + i % 3 * 3 + j % 3] & 15);
            }
            assertEquals(0x3fe, row & col & box);
        }
        // a note on a free cell
        Game.moveTo(0);
        Game.hold('0', () -> SudokuScreen.editingNotes);
        Game.hold('7', () -> SudokuScreen.getCandidates(0, 0) == 1 << 6);
        Game.hold(Game.RIGHT, () -> !SudokuScreen.editingNotes);

        // half the free cells, then leave; the editor menu's Play puzzle brings them back
        for (int c = 0; c < 40; c++) {
            if ((found[c] & 0x10) == 0) type(c, found[c]);
        }
        Game.leaveBoard();
        Game.chooseItem(4, 3);
        Game.chooseItem(9, 6);
        Game.chooseItem(11, 3);
        toBoard(5);
        for (int c = 0; c < 81; c++) {
            assertEquals(c < 40 ? found[c] & 15 : (found[c] & 0x10) != 0 ? found[c] & 15 : 0,
                    SudokuScreen.cellValues[c] & 15);
        }
        for (int c = 40; c < 81; c++) {
            if ((found[c] & 0x10) == 0) type(c, found[c]);
        }
        Game.waitFor("the result", () -> SudokuScreen.boardState == 7);
        Game.press(Game.RIGHT_SOFT);
        Game.waitMode(4);
        assertEquals(0, SudokuScreen.saveData[1]);
    }

    @Test
    public void aTooSmallOrContradictoryPuzzleIsRefused() {
        newPuzzle();
        // 17 givens: row 0 but its last cell, and row 6
        for (int c = 0; c < 8; c++) type(c, digit(c));
        for (int c = 54; c < 63; c++) type(c, digit(c));
        Game.menu(1);
        Game.accept(31);
        // an 18th that leaves row 0's last cell no digit
        Game.press(Game.LEFT_SOFT);
        type(35, 9);
        assertEquals(9 | 0x10, SudokuScreen.solution[35]);
        Game.menu(1);
        Game.accept(31);
        Game.press(Game.LEFT_SOFT);

        // a digit that breaks row 3 plays the error and is cleared; select on a given removes it
        Game.enter(27, 9);
        Game.waitFor("the error", () -> SudokuScreen.cursorLayer.getAnimation() == 82);
        Game.waitFor("the wrong digit cleared", () -> (SudokuScreen.flags & 0x500) == 0);
        assertEquals(0, SudokuScreen.cellValues[27]);
        assertEquals(0, SudokuScreen.solution[27]);
        Game.moveTo(35);
        Game.hold('5', () -> SudokuScreen.selectedCell == 35);
        Game.hold('5', () -> SudokuScreen.solution[35] == 0);
        assertEquals(0, SudokuScreen.cellValues[35]);

        Game.menu(2);
        Game.accept(35);
        for (int c = 0; c < 81; c++) assertEquals(0, SudokuScreen.cellValues[c] | SudokuScreen.solution[c]);
        // leaving an empty grid goes straight to the main menu
        Game.menu(4);
        Game.waitMode(4);
        assertEquals(0, SudokuScreen.saveData[1]);
    }

    @Test
    public void theEditorMenuEditsAgainAndDeletes() {
        newPuzzle();
        for (int c : GIVENS) type(c, digit(c));
        Game.menu(1);
        Game.accept(34);
        toBoard(5);
        Game.leaveBoard();
        Game.chooseItem(4, 3);
        Game.chooseItem(9, 6);
        Game.chooseItem(11, 4);
        Game.accept(32);
        // editing again: the givens stay and the solved digits are gone
        toBoard(4);
        for (int c = 0; c < 81; c++) {
            boolean given = java.util.Arrays.binarySearch(GIVENS, c) >= 0;
            assertEquals(given ? digit(c) | 0x10 : 0, SudokuScreen.solution[c]);
        }
        // once a given is removed, the puzzle must be checked again
        Game.moveTo(3);
        Game.hold('5', () -> SudokuScreen.selectedCell == 3);
        Game.hold('5', () -> SudokuScreen.solution[3] == 0);
        Game.leaveBoard();
        Game.chooseItem(4, 3);
        Game.chooseItem(9, 6);
        Game.chooseItem(11, 3);
        Game.accept(33);
        Game.chooseItem(11, 5);
        Game.accept(29);
        // Edit puzzle opens an empty grid
        Game.chooseItem(11, 4);
        toBoard(4);
        for (int c = 0; c < 81; c++) assertEquals(0, SudokuScreen.cellValues[c] | SudokuScreen.solution[c]);
        Game.menu(1);
        Game.accept(31);
        Game.menu(4);
        Game.waitMode(4);
        assertEquals(0, SudokuScreen.saveData[1]);
    }
}
