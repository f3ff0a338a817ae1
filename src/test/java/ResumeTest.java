/*
 * Checks, in name order on one running game, that settings are saved, that a game in progress
 * resumes, that Exit ends the MIDlet, and that a restart reads back what was saved. Test b leaves
 * a classic level in progress and c exits with it saved, so d depends on both earlier tests.
 */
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

    @BeforeClass
    public static void startGame() {
        Game.toMainMenu();
    }

    @Test
    public void a_settingsChangeWithLeftAndRightAndSave() {
        Game.hold(Game.DOWN);
        Game.hold('5');
        Game.waitMode(6);
        Game.hold('5');
        // Mode 6 is Options and mode 12 the settings screen; on its first row, RIGHT turns the
        // sound off and LEFT turns it on again.
        Game.waitMode(12);
        assertFalse(BitStream.isSoundOff());
        Game.hold(Game.RIGHT);
        assertTrue("sound off", BitStream.isSoundOff());
        Game.hold(Game.LEFT);
        assertFalse("sound on again", BitStream.isSoundOff());
        // The next rows take RIGHT for vibration and LEFT for highlight, turning both off, then
        // the digits setting.
        Game.hold(Game.DOWN);
        Game.hold(Game.RIGHT);
        Game.hold(Game.DOWN);
        Game.hold(Game.LEFT);
        Game.hold(Game.DOWN);
        for (int i = 0; i < 4; i++) Game.hold(Game.RIGHT);
        Game.hold(Game.LEFT);
        // the start's defaults were vibration and highlight on, digits 0
        assertEquals(0, SudokuScreen.saveData[0] & 0x60);
        assertEquals(2, SudokuScreen.saveData[10]);
        // '#' saves and returns to Options; '*' goes back to the main menu.
        Game.hold('#');
        Game.waitMode(6);
        Game.hold('*');
        Game.waitMode(4);
    }

    @Test
    public void b_continueResumesTheGameWhereItStood() {
        Game.hold('5');
        Game.waitMode(9);
        Game.hold('5');
        Game.waitFor("the level grid's first message", () -> GameCanvas.mode == 5 && SudokuScreen.messageState == 34);
        Game.hold('#');
        Game.hold('5');
        // a first level offers the tutorial (message 64): no
        Game.waitFor("message 64", () -> GameCanvas.mode == 0 && SudokuScreen.boardState == 17
                && SudokuScreen.messageState == 34);
        // '*' declines the tutorial offer.
        Game.hold('*');
        Game.waitBoard(3);
        // Waits until the clock passes 20 ticks, so the resume check compares against a clock that
        // has really run.
        Game.waitFor("the clock", () -> SudokuScreen.readInt(11) > 20);
        Game.leaveBoard();
        int clock = SudokuScreen.readInt(11);
        int level = SudokuScreen.saveData[19];
        // Play, Continue, Options, How to play, Exit
        assertEquals(5, SudokuScreen.menuItems.length);
        // Entry id 4 is Continue, which appears only while a game is in progress.
        assertEquals(4, SudokuScreen.menuItems[1] & 0xff);
        Game.hold(Game.DOWN);
        Game.hold('5');
        Game.waitMode(10);
        // Mode 10 asks whether to resume: '*' declines it the first time and '#' accepts it the
        // second.
        Game.hold('*');
        Game.waitMode(4);
        Game.hold(Game.DOWN);
        Game.hold('5');
        Game.waitMode(10);
        Game.hold('#');
        Game.waitBoard(3);
        // saveData[1] at 1 marks a classic level in progress.
        assertEquals(1, SudokuScreen.saveData[1]);
        assertEquals(level, SudokuScreen.saveData[19]);
        assertTrue("the clock goes on from " + clock, SudokuScreen.readInt(11) >= clock);
        Game.leaveBoard();
    }

    @Test
    public void c_exitAsksThenEndsTheMidlet() {
        // UP from the first entry wraps to Exit; mode 8 is the exit question, which '*' cancels
        // and '#' confirms.
        Game.hold(Game.UP);
        Game.hold('5');
        Game.waitMode(8);
        Game.hold('*');
        Game.waitMode(4);
        assertTrue(GameCanvas.running);
        Game.hold(Game.UP);
        Game.hold('5');
        Game.waitMode(8);
        Game.hold('#');
        Game.waitFor("the end", () -> GameCanvas.loopFinished);
        // Once the loop has finished, the canvas instance is cleared and the emulator no longer
        // runs MainApp.
        assertNull(GameCanvas.instance);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MainApp);
    }

    @Test
    public void d_aRestartReadsTheSettingsBackAndOffersTheGame() {
        // as the emulator's launcher starts the MIDlet again, with the same record store
        ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Mode 1 is the sound prompt; the settings saved in test a are already loaded.
        Game.waitFor("the sound prompt", () -> GameCanvas.mode == 1 && Game.screenReady());
        assertEquals(0, SudokuScreen.saveData[0] & 0x60);
        assertEquals(2, SudokuScreen.saveData[10]);
        Game.hold('#');
        Game.waitFor("the title", () -> GameCanvas.mode == 3 && Game.screenReady()
                && SudokuScreen.screenState[9] == SudokuScreen.screenState[19]);
        Game.hold('5');
        // On the main menu, message 51 offers the game in progress, and '#' resumes it on the
        // board.
        Game.waitFor("message 51", () -> GameCanvas.mode == 4 && SudokuScreen.messageTextId == 51
                && SudokuScreen.messageState == 34);
        Game.hold('#');
        Game.waitBoard(3);
        assertEquals(1, SudokuScreen.saveData[1]);
    }
}
