import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * The rules the board rests on: the solver, the notes' bit field, the raw text form, and the
 * wrapping and paging of texts.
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

        // a unique puzzle whose search meets the depth limit in one branch before it solves
        String deep = "006040000000970060020080070000000000082000510030010000508000200000009000604150000";
        byte[] d = new byte[81];
        for (int i = 0; i < 81; i++) d[i] = (byte) (deep.charAt(i) - '0');
        SudokuScreen.initSolver(d, 0);
        assertEquals(0, SudokuScreen.solve());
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
        // a last line without a terminator keeps its last character
        SudokuScreen.labelChars = "ab\ncd".toCharArray();
        SudokuScreen.splitLines();
        assertArrayEquals(new int[] {0x00020000, 0x00020003}, SudokuScreen.lineInfo);
    }

    // slot 0: a sheet font whose characters are all 5 pixels wide and 10 high
    static void text(String t) {
        SudokuScreen.allocateFonts(1);
        byte[] md = new byte[516];
        md[0] = 1; md[1] = 5; md[2] = 10; md[3] = 16;
        for (int ch = 0; ch < 256; ch++) md[4 + ch * 2 + 1] = 5;
        SudokuScreen.fontData[0] = md;
        SudokuScreen.fontSheets[0] = new Sprite();
        SudokuScreen.fontSheets[0].images = new Image[1];
        SudokuScreen.labelChars = t.toCharArray();
        SudokuScreen.splitLines();
    }

    @Test(timeout = 10000)
    public void wrappedTextStartsAtTheCallersXAndCutsAWordWiderThanTheRow() {
        Graphics g = new Graphics() {
            public void drawRegion(Image src, int x, int y, int w, int h, int t, int dx, int dy, int a) {}
        };
        text("ab cd\n");
        // left alignment, returning the end x of the text: the row starts at x 30
        assertEquals(30 + 25, SudokuScreen.drawWrappedText(g, 0, 30, 0, 1 << 16, 100, 0, 0));

        text("abcdefghijklmno\n");
        // 20 pixels hold three characters: abc def ghi jkl mno
        assertEquals(5, SudokuScreen.drawWrappedText(null, 0, 0, 0, 0, 20, 0, 0));
        SudokuScreen.setupLayout(0, -1, 20, 0, 0, 0);
        // the message box puts four lines on a page
        assertEquals(2, SudokuScreen.drawLines(null, 0, 0, 0, 20, 0, -1));
    }

    @Test
    public void choiceDialogClosesOnAnEmptyFollowUpAndPagesWithoutCountLetters() {
        // no section for Yes, one paragraph for No, one page
        text("@zababab\nYes\nNo\nPity\nSure?\n");
        SudokuScreen.setupLayout(0, -1, 100, 0, 0, 0);
        SudokuScreen.messageText = SudokuScreen.labelChars;
        SudokuScreen.messageLineInfo = SudokuScreen.lineInfo;
        SudokuScreen.messageState = 33;
        SudokuScreen.choiceState = (1 << 16) | (1 << 8) | 1;
        SudokuScreen.messageResult = 4;
        SudokuScreen.updateMessage();
        assertEquals(34, SudokuScreen.messageState);
        assertEquals(3, SudokuScreen.messageParagraph);

        SudokuScreen.messageState = 33;
        SudokuScreen.choiceState = (1 << 16) | (1 << 8) | 1;
        SudokuScreen.messageResult = 3;
        SudokuScreen.updateMessage();
        assertEquals(35, SudokuScreen.messageState);
        assertTrue(SudokuScreen.updateMessage());

        // two pages and no count letter for either: each page is one paragraph
        text("@zaaacx\nYes\nNo\nOne\nTwo\n");
        SudokuScreen.setupLayout(0, -1, 100, 0, 0, 0);
        SudokuScreen.choiceState = (1 << 16) | (2 << 8) | 2;
        assertEquals(1, SudokuScreen.drawText(null, 0, 0, 0));
    }
}
