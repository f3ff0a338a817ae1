import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;

/**
 * Settings, Continue, Exit and a restart of the MIDlet, in that order: a level started from the
 * grid is the game in progress, and the restart reads back what was saved before Exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResumeTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    @BeforeClass
    public static void startGame() {
        Game.toMainMenu();
    }

    static void waitForMode(int m) {
        Game.waitFor("mode " + m, () -> GameCanvas.mode == m && Game.screenReady());
    }

    static void waitForPlay() {
        Game.waitFor("the board", () -> GameCanvas.mode == 0 && SudokuScreen.boundsLeft == 3);
    }

    /** From the board, through its menu's "Main menu" entry and message 79. */
    static void boardToMainMenu() {
        Game.hold('*');
        Game.waitFor("the board menu", () -> SudokuScreen.boundsLeft == 4);
        int entry = 0;
        while (SudokuScreen.menuItems[entry] != 22) entry++;
        Game.hold('1' + entry);
        Game.waitFor("message 79", () -> SudokuScreen.layoutId == 79 && SudokuScreen.charIndex == 34);
        Game.hold('#');
        waitForMode(4);
    }

    @Test
    public void a_settingsChangeWithLeftAndRightAndSave() {
        Game.hold(DOWN);
        Game.hold('5');
        waitForMode(6);
        Game.hold('5');
        waitForMode(12);
        assertFalse(BitStream.isOptionOn());
        Game.hold(RIGHT);
        assertTrue("sound off", BitStream.isOptionOn());
        Game.hold(LEFT);
        assertFalse("sound on again", BitStream.isOptionOn());
        Game.hold(DOWN);
        Game.hold(RIGHT);
        Game.hold(DOWN);
        Game.hold(LEFT);
        Game.hold(DOWN);
        for (int i = 0; i < 4; i++) Game.hold(RIGHT);
        Game.hold(LEFT);
        // the start's defaults were vibration and highlight on, digits 0
        assertEquals(0, SudokuScreen.saveData[0] & 0x60);
        assertEquals(2, SudokuScreen.saveData[10]);
        Game.hold('#');
        waitForMode(6);
        Game.hold('*');
        waitForMode(4);
    }

    @Test
    public void b_continueResumesTheGameWhereItStood() {
        Game.hold('5');
        waitForMode(9);
        Game.hold('5');
        Game.waitFor("the level grid's first message", () -> GameCanvas.mode == 5 && SudokuScreen.charIndex == 34);
        Game.hold('#');
        Game.hold('5');
        // a first level offers the tutorial (message 64): no
        Game.waitFor("message 64", () -> GameCanvas.mode == 0 && SudokuScreen.boundsLeft == 17
                && SudokuScreen.charIndex == 34);
        Game.hold('*');
        waitForPlay();
        Game.waitFor("the clock", () -> SudokuScreen.readInt(11) > 20);
        boardToMainMenu();
        int clock = SudokuScreen.readInt(11);
        int level = SudokuScreen.saveData[19];
        // Play, Continue, Options, How to play, Exit
        assertEquals(5, SudokuScreen.menuItems.length);
        assertEquals(4, SudokuScreen.menuItems[1] & 0xff);
        Game.hold(DOWN);
        Game.hold('5');
        waitForMode(10);
        Game.hold('*');
        waitForMode(4);
        Game.hold(DOWN);
        Game.hold('5');
        waitForMode(10);
        Game.hold('#');
        waitForPlay();
        assertEquals(1, SudokuScreen.saveData[1]);
        assertEquals(level, SudokuScreen.saveData[19]);
        assertTrue("the clock goes on from " + clock, SudokuScreen.readInt(11) >= clock);
        boardToMainMenu();
    }

    @Test
    public void c_exitAsksThenEndsTheMidlet() {
        Game.hold(UP);
        Game.hold('5');
        waitForMode(8);
        Game.hold('*');
        waitForMode(4);
        assertTrue(GameCanvas.running);
        Game.hold(UP);
        Game.hold('5');
        waitForMode(8);
        Game.hold('#');
        Game.waitFor("the end", () -> GameCanvas.loopFinished);
        assertNull(GameCanvas.instance);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MainApp);
    }

    @Test
    public void d_aRestartReadsTheSettingsBackAndOffersTheGame() {
        // as the emulator's launcher starts the MIDlet again, with the same record store
        ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Game.waitFor("the sound prompt", () -> GameCanvas.mode == 1 && Game.screenReady());
        assertEquals(0, SudokuScreen.saveData[0] & 0x60);
        assertEquals(2, SudokuScreen.saveData[10]);
        Game.hold('#');
        Game.waitFor("the title", () -> GameCanvas.mode == 3 && Game.screenReady()
                && SudokuScreen.cellRowCounts[9] == SudokuScreen.cellRowCounts[19]);
        Game.hold('5');
        Game.waitFor("message 51", () -> GameCanvas.mode == 4 && SudokuScreen.layoutId == 51
                && SudokuScreen.charIndex == 34);
        Game.hold('#');
        waitForPlay();
        assertEquals(1, SudokuScreen.saveData[1]);
    }
}
