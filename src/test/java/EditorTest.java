import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The puzzle editor, by keys from the main menu: enter, check and play an own puzzle; refuse a
 * too-small or contradictory one; clear; delete.
 */
public class EditorTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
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

    /** Holds a key until the game has done what it does, then lets it go. */
    static void key(int code, Game.Condition done) {
        GameCanvas.instance.keyPressed(code);
        Game.waitFor("key " + code, done);
        GameCanvas.instance.keyReleased(code);
    }

    static int cursor() {
        return SudokuScreen.cellRows[0] * 9 + SudokuScreen.advanceTable[0];
    }

    static void moveTo(int cell) {
        while (cursor() != cell) {
            int from = cursor();
            int dc = (cell % 9 - from % 9 + 9) % 9, dr = (cell / 9 - from / 9 + 9) % 9;
            key(dc != 0 ? (dc <= 4 ? RIGHT : LEFT) : (dr <= 4 ? DOWN : UP), () -> cursor() != from);
        }
    }

    /** Selects the cell and types d; waits until the editor has checked the digit. */
    static void type(int cell, int d) {
        moveTo(cell);
        key('5', () -> SudokuScreen.clipWidth == cell);
        key('0' + d, () -> SudokuScreen.clipWidth == -1);
        Game.waitFor("the digit checked", () -> (SudokuScreen.flags & 0x500) == 0);
    }

    static boolean open(int id) {
        int[] style = SudokuScreen.cellRowCounts;
        return SudokuScreen.layoutId == id && (GameCanvas.mode == 0 ? (SudokuScreen.flags & 0x20) != 0
                : style != null && (style[2] & 0x4000000) != 0);
    }

    /** Waits for message id and pages through it with the right soft key: accepts a question. */
    static void accept(int id) {
        Game.waitFor("message " + id, () -> open(id));
        while (open(id)) {
            if (SudokuScreen.charIndex == 34) Game.press(Game.RIGHT_SOFT);
            else Game.idle(1);
        }
    }

    /** In the menu on screen, moves to the entry whose item is item and takes it. */
    static void choose(int mode, int item) {
        Game.waitFor("screen " + mode, () -> GameCanvas.mode == mode && Game.screenReady());
        while ((SudokuScreen.menuItems[SudokuScreen.cellRowCounts[18]] & 0xff) != item) {
            int at = SudokuScreen.cellRowCounts[18];
            key(DOWN, () -> SudokuScreen.cellRowCounts[18] != at);
        }
        Game.press(Game.RIGHT_SOFT);
    }

    static void toBoard(int difficulty) {
        Game.waitFor("the board", () -> GameCanvas.mode == 0 && SudokuScreen.difficulty == difficulty
                && SudokuScreen.boundsLeft == 3);
    }

    /** From the main menu: Play, Editor; a new puzzle opens with message 28. */
    static void newPuzzle() {
        choose(4, 3);
        choose(9, 6);
        toBoard(4);
        accept(28);
    }

    /** The in-game menu's entry n (keys 1..n). */
    static void menu(int n) {
        Game.waitFor("the board or its menu", () -> (SudokuScreen.flags & 0x20) == 0
                && (SudokuScreen.boundsLeft == 3 || SudokuScreen.boundsLeft == 4));
        if (SudokuScreen.boundsLeft == 3) Game.press(Game.LEFT_SOFT);
        Game.waitFor("the in-game menu", () -> SudokuScreen.boundsLeft == 4);
        Game.press('0' + n);
    }

    static void toMainMenu() {
        Game.waitFor("the main menu", () -> GameCanvas.mode == 4 && Game.screenReady());
    }

    @Test
    public void aValidPuzzleIsCheckedAndPlayedToTheEnd() {
        newPuzzle();
        for (int c : GIVENS) type(c, digit(c));
        assertEquals(digit(3) | 0x10, SudokuScreen.solution[3]);
        menu(1);
        accept(34);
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
        moveTo(0);
        key('0', () -> SudokuScreen.autoNotes);
        key('7', () -> SudokuScreen.getCandidates(0, 0) == 1 << 6);
        key(RIGHT, () -> !SudokuScreen.autoNotes);

        // half the free cells, then leave; the editor menu's Play puzzle brings them back
        for (int c = 0; c < 40; c++) {
            if ((found[c] & 0x10) == 0) type(c, found[c]);
        }
        menu(4);
        accept(79);
        toMainMenu();
        choose(4, 3);
        choose(9, 6);
        choose(11, 3);
        toBoard(5);
        for (int c = 0; c < 81; c++) {
            assertEquals(c < 40 ? found[c] & 15 : (found[c] & 0x10) != 0 ? found[c] & 15 : 0,
                    SudokuScreen.cellValues[c] & 15);
        }
        for (int c = 40; c < 81; c++) {
            if ((found[c] & 0x10) == 0) type(c, found[c]);
        }
        Game.waitFor("the result", () -> SudokuScreen.boundsLeft == 7);
        Game.press(Game.RIGHT_SOFT);
        toMainMenu();
        assertEquals(0, SudokuScreen.saveData[1]);
    }

    @Test
    public void aTooSmallOrContradictoryPuzzleIsRefused() {
        newPuzzle();
        // 17 givens: row 0 but its last cell, and row 6
        for (int c = 0; c < 8; c++) type(c, digit(c));
        for (int c = 54; c < 63; c++) type(c, digit(c));
        menu(1);
        accept(31);
        // an 18th that leaves row 0's last cell no digit
        Game.press(Game.LEFT_SOFT);
        type(35, 9);
        assertEquals(9 | 0x10, SudokuScreen.solution[35]);
        menu(1);
        accept(31);
        Game.press(Game.LEFT_SOFT);

        // a digit that breaks row 3 plays the error and is cleared; select on a given removes it
        moveTo(27);
        key('5', () -> SudokuScreen.clipWidth == 27);
        key('9', () -> SudokuScreen.boardLayer.getAnimation() == 82);
        Game.waitFor("the wrong digit cleared", () -> (SudokuScreen.flags & 0x500) == 0);
        assertEquals(0, SudokuScreen.cellValues[27]);
        assertEquals(0, SudokuScreen.solution[27]);
        moveTo(35);
        key('5', () -> SudokuScreen.clipWidth == 35);
        key('5', () -> SudokuScreen.solution[35] == 0);
        assertEquals(0, SudokuScreen.cellValues[35]);

        menu(2);
        accept(35);
        for (int c = 0; c < 81; c++) assertEquals(0, SudokuScreen.cellValues[c] | SudokuScreen.solution[c]);
        // leaving an empty grid goes straight to the main menu
        menu(4);
        toMainMenu();
        assertEquals(0, SudokuScreen.saveData[1]);
    }

    @Test
    public void theEditorMenuEditsAgainAndDeletes() {
        newPuzzle();
        for (int c : GIVENS) type(c, digit(c));
        menu(1);
        accept(34);
        toBoard(5);
        menu(4);
        accept(79);
        toMainMenu();
        choose(4, 3);
        choose(9, 6);
        choose(11, 4);
        accept(32);
        // editing again: the givens stay and the solved digits are gone
        toBoard(4);
        for (int c = 0; c < 81; c++) {
            boolean given = java.util.Arrays.binarySearch(GIVENS, c) >= 0;
            assertEquals(given ? digit(c) | 0x10 : 0, SudokuScreen.solution[c]);
        }
        // once a given is removed, the puzzle must be checked again
        moveTo(3);
        key('5', () -> SudokuScreen.clipWidth == 3);
        key('5', () -> SudokuScreen.solution[3] == 0);
        menu(4);
        accept(79);
        toMainMenu();
        choose(4, 3);
        choose(9, 6);
        choose(11, 3);
        accept(33);
        choose(11, 5);
        accept(29);
        // Edit puzzle opens an empty grid
        choose(11, 4);
        toBoard(4);
        for (int c = 0; c < 81; c++) assertEquals(0, SudokuScreen.cellValues[c] | SudokuScreen.solution[c]);
        menu(1);
        accept(31);
        menu(4);
        toMainMenu();
        assertEquals(0, SudokuScreen.saveData[1]);
    }
}
