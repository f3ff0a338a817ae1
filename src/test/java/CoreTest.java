import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules the board rests on: the solver, the notes' bit field and the raw text form.
 */
public class CoreTest {

    // a solved grid with some cells emptied; row-major, 0 = empty
    static byte[] puzzle(int[][] rows) {
        byte[] b = new byte[81];
        for (int r = 0; r < 9; r++) for (int c = 0; c < 9; c++) b[r * 9 + c] = (byte) rows[r][c];
        return b;
    }

    static byte[] patternPuzzle() {
        byte[] b = new byte[81];
        for (int r = 0; r < 9; r++)
            for (int c = 0; c < 9; c++)
                b[r * 9 + c] = (byte) ((r * 3 + r / 3 + c) % 9 + 1);
        int[] holes = {0, 4, 8, 10, 13, 16, 20, 22, 24, 27, 31, 35, 37, 40, 43, 45, 49, 53, 56, 58, 60, 64, 67, 70, 72, 76, 80};
        for (int h : holes) b[h] = 0;
        return b;
    }

    @Test
    public void solverCompletesAPuzzleAndRejectsAContradiction() {
        byte[] b = patternPuzzle();
        assertTrue(SudokuScreen.initSolver(b, 0));
        assertEquals(0, SudokuScreen.solve());
        SudokuScreen.exportSolution(b, 0);
        SudokuScreen.releaseSolver();
        for (int i = 0; i < 9; i++) {
            int row = 0, col = 0, box = 0;
            for (int j = 0; j < 9; j++) {
                row |= 1 << b[i * 9 + j];
                col |= 1 << b[j * 9 + i];
                box |= 1 << b[(i / 3 * 3 + j / 3) * 9 + i % 3 * 3 + j % 3];
            }
            assertEquals(0x3FE, row);
            assertEquals(0x3FE, col);
            assertEquals(0x3FE, box);
        }

        byte[] bad = patternPuzzle();
        // two 1s in the first row: no solution
        bad[0] = bad[1];
        SudokuScreen.initSolver(bad, 0);
        assertTrue(SudokuScreen.solve() < 0);
        SudokuScreen.releaseSolver();
    }

    @Test
    public void notesKeepDigitDAtBitDMinusOneAndRefuseAFifth() {
        SudokuScreen.saveData = new byte[388];
        assertTrue(SudokuScreen.updateCandidates(5, 1, 0, true));
        assertTrue(SudokuScreen.updateCandidates(5, 3, 0, true));
        assertTrue(SudokuScreen.updateCandidates(5, 9, 0, true));
        assertEquals(1 | 4 | 256, SudokuScreen.getCandidates(5, 0));
        // the neighbours and the other side are untouched
        assertEquals(0, SudokuScreen.getCandidates(4, 0));
        assertEquals(0, SudokuScreen.getCandidates(6, 0));
        assertEquals(0, SudokuScreen.getCandidates(5, 1));

        assertTrue(SudokuScreen.updateCandidates(5, 7, 0, true));
        assertFalse(SudokuScreen.updateCandidates(5, 8, 0, true));
        assertEquals(1 | 4 | 64 | 256, SudokuScreen.getCandidates(5, 0));
        assertTrue(SudokuScreen.updateCandidates(5, 3, 0, false));
        assertEquals(1 | 64 | 256, SudokuScreen.getCandidates(5, 0));
        assertTrue(SudokuScreen.updateCandidates(5, 0, 0, true));
        assertEquals(0, SudokuScreen.getCandidates(5, 0));
    }

    @Test
    public void rawTextSplitsIntoLines() {
        byte[] raw = {0, 'a', 'b', '\n', 'c', 'd'};
        SudokuScreen.labelChars = SudokuScreen.decodeText(raw, raw.length);
        assertEquals('a', SudokuScreen.labelChars[0]);
        assertEquals(2, SudokuScreen.splitLines());
        assertArrayEquals(new int[] {0x00020000, 0x00020003}, SudokuScreen.lineInfo);
    }
}
