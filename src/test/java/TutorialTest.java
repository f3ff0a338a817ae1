import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Main menu › How to play: the tutorial board on puzzle 116, its scripted walk, the digit it asks
 * for, the skip, and the way back to the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {

    @BeforeClass
    public static void startGame() {
        Game.toMainMenu();
    }

    static boolean messageReady() {
        return (SudokuScreen.flags & 0x20) != 0 && SudokuScreen.messageState == 34;
    }

    static void startFromMainMenu() {
        Game.chooseItem(4, 7);
        Game.waitFor("the tutorial", () -> GameCanvas.mode == 0 && SudokuScreen.boardState == 18);
    }

    /**
     * Plays the tutorial as a player would: closes each message, selects when asked and types the
     * digits in turn when a digit is asked for. Returns the message ids in the order they opened.
     */
    static String play(String digits) {
        StringBuilder seen = new StringBuilder();
        int typed = 0;
        long end = System.currentTimeMillis() + 90000;
        while (GameCanvas.mode == 0 && SudokuScreen.boardState == 18) {
            assertTrue("the tutorial ends", System.currentTimeMillis() < end);
            int step = SudokuScreen.step;
            if (messageReady()) {
                seen.append(SudokuScreen.messageTextId).append(' ');
                Game.hold(Game.FIRE);
                Game.waitFor("the message to close", () -> (SudokuScreen.flags & 0x20) == 0);
            } else if ((SudokuScreen.flags & 0x20) == 0 && (step == 7 || step == 11 || step == 12)) {
                Game.hold(Game.FIRE);
                Game.waitFor("the step after " + step, () -> SudokuScreen.step != step);
            } else if ((SudokuScreen.flags & 0x20) == 0 && step == 9) {
                // the cursor walked to the centre cell by itself
                assertEquals(40, Game.cursor());
                Game.hold(digits.charAt(typed++));
                Game.waitFor("the digit", () -> SudokuScreen.step != 9);
            } else {
                Game.idle(1);
            }
        }
        return seen.toString().trim();
    }

    static byte[] puzzle(int id, int slot) throws IOException {
        DataInputStream in = new DataInputStream(TutorialTest.class.getResourceAsStream("/r/" + id));
        byte[] b = new byte[4 + 81 * (slot + 1)];
        in.readFully(b);
        in.close();
        byte[] p = new byte[81];
        System.arraycopy(b, 4 + 81 * slot, p, 0, 81);
        return p;
    }

    /** The givens on the board, as the puzzle file writes them (0 = empty). */
    static byte[] givens() {
        byte[] g = new byte[81];
        for (int i = 0; i < 81; i++) {
            int v = SudokuScreen.solution[i];
            g[i] = (byte) ((v & 0x10) != 0 ? v & 15 : 0);
        }
        return g;
    }

    @Test
    public void aTheLeftSoftKeySkipsToTheMainMenuWithoutRecordingIt() {
        startFromMainMenu();
        Game.waitFor("message 37", TutorialTest::messageReady);
        Game.hold(Game.FIRE);
        Game.waitFor("the walk", () -> (SudokuScreen.flags & 0x20) == 0);
        Game.hold(Game.LEFT_SOFT);
        Game.waitFor("the main menu", () -> GameCanvas.mode == 4 && SudokuScreen.menuItems != null);
        assertEquals(0, SudokuScreen.saveData[0] & 8);
    }

    @Test
    public void bHowToPlayFinishedWithNineReturnsToTheMainMenu() throws IOException {
        startFromMainMenu();
        byte[] p = puzzle(116, 0);
        assertArrayEquals(p, givens());
        // the centre cell is empty and its row, column and box hold 1 to 8: only 9 fits
        int seen = 0;
        for (int i = 0; i < 81; i++) {
            if (i / 9 == 4 || i % 9 == 4 || i / 27 == 1 && i % 9 / 3 == 1) seen |= 1 << p[i];
        }
        assertEquals(0, p[40]);
        assertEquals(0x1fe, seen & ~1);
        assertEquals("37 38 39 40 42", play("9"));
        Game.waitFor("the main menu", () -> GameCanvas.mode == 4 && SudokuScreen.menuItems != null);
        assertEquals(8, SudokuScreen.saveData[0] & 8);
    }

    @Test
    public void cAnotherDigitGivesMessage41AndARetry() {
        startFromMainMenu();
        assertEquals("37 38 39 40 41 40 42", play("39"));
        Game.waitFor("the main menu", () -> GameCanvas.mode == 4 && SudokuScreen.menuItems != null);
    }
}
