import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu, Options, About, Reset data, the skill rating and How to play, driven by keys from
 * a fresh start. Each test starts and ends on the main menu, except the last, which leaves it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void startGame() {
        Game.toMainMenu();
    }

    /** The text ids of the menu entries shown, once mode m is up. */
    static String entries(int m) {
        Game.waitMode(m);
        StringBuilder b = new StringBuilder();
        for (short item : SudokuScreen.menuItems) b.append(item & 0xff);
        return b.toString();
    }

    static String screenText() {
        return new String(SudokuScreen.screenText);
    }

    @Test
    public void a_theMainMenuAndOptionsOpenTheirEntries() {
        // no game in progress and no level solved: Play, Options, How to play, Exit
        assertEquals("3678", entries(4));
        Game.hold(Game.DOWN);
        Game.hold('5');
        assertEquals("345", entries(6));
        Game.hold('*');
        assertEquals("3678", entries(4));
        Game.hold(Game.UP);
        Game.hold('#');
        // the exit question
        Game.waitMode(8);
        Game.hold('*');
        assertEquals("3678", entries(4));
    }

    @Test
    public void b_aboutShowsTheVersionFromTheDescriptor() throws Exception {
        String version = null;
        for (String line : Files.readAllLines(Paths.get("sudoku.jad"))) {
            if (line.startsWith("MIDlet-Version:")) version = line.substring(15).trim();
        }
        entries(4);
        Game.hold(Game.DOWN);
        Game.hold('5');
        entries(6);
        Game.hold(Game.DOWN);
        Game.hold('5');
        String expected = "Version " + version;
        Game.waitFor("the version", () -> GameCanvas.mode == 13 && screenText().contains(expected));
        Game.hold('#');
        entries(6);
        Game.hold('*');
        entries(4);
    }

    @Test
    public void c_theRatingShowsItsValueThenTheVerdictOfItsBand() {
        // as solving a level does: the rating (here past the signed byte range) and bit 0x80
        SudokuScreen.saveData[9] = (byte) 200;
        SudokuScreen.saveData[0] |= 0x80;
        Game.hold(Game.DOWN);
        Game.hold('5');
        entries(6);
        Game.hold('*');
        assertEquals("35678", entries(4));
        Game.hold(Game.DOWN);
        Game.hold('5');
        Game.waitFor("the rating", () -> GameCanvas.mode == 15 && screenText().contains("Your rating: 200"));
        // 200 is past every threshold: the top verdict, 48, follows by itself
        Game.waitMessage(48);
        Game.hold('#');
        Game.waitFor("the message to close", () -> (SudokuScreen.screenState[2] & 0x4000000) == 0);
        Game.hold('#');
        entries(4);
    }

    @Test
    public void d_fiveOnResetDataAsksThenClearsTheProgressAndSaves() {
        SudokuScreen.saveData[23] = 5;
        Game.hold(Game.DOWN);
        Game.hold(Game.DOWN);
        Game.hold('5');
        entries(6);
        Game.hold(Game.UP);
        // '5' on Reset data asks first; it once quit the game here
        Game.hold('5');
        Game.waitMessage(60);
        Game.hold('*');
        Game.waitFor("the message to close", () -> (SudokuScreen.screenState[2] & 0x4000000) == 0);
        assertEquals(5, SudokuScreen.saveData[23]);
        Game.hold('5');
        Game.waitMessage(60);
        Game.hold('#');
        Game.waitFor("the message to close", () -> (SudokuScreen.screenState[2] & 0x4000000) == 0);
        assertEquals(6, GameCanvas.mode);
        assertEquals(100, SudokuScreen.saveData[9]);
        // the cleared progress is what the record store holds
        SudokuScreen.saveData[23] = 5;
        SudokuScreen.allocPageBuffer(396);
        assertTrue(SudokuScreen.loadState());
        assertEquals(0, SudokuScreen.saveData[23]);
        assertEquals(0, SudokuScreen.saveData[0] & 0x80);
        Game.hold('*');
        assertEquals("3678", entries(4));
    }

    @Test
    public void e_fiveOnHowToPlayOpensTheTutorial() {
        entries(4);
        Game.hold(Game.UP);
        Game.hold(Game.UP);
        // '5' on How to play once opened a board with no puzzle
        Game.hold('5');
        Game.waitFor("the tutorial", () -> GameCanvas.mode == 0 && SudokuScreen.boardState == 18);
    }
}
