import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Message 64 before a classic level, while the tutorial was never finished and no level is
 * solved: yes runs the tutorial and then the level, no plays the level.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OfferTest {
    static final int FIRE = -5, RIGHT = -4;

    @BeforeClass
    public static void startGame() {
        Game.toMainMenu();
    }

    /**
     * Main menu › Play › Puzzles, then level `level` of the first row (a new game in place
     * of the one in progress): message 64 opens when `offered`.
     */
    static void toOffer(int level, boolean offered) {
        TutorialTest.hold(FIRE);
        Game.waitFor("the play menu", () -> GameCanvas.mode == 9 && Game.screenReady());
        TutorialTest.hold(FIRE);
        Game.waitFor("the level grid", () -> GameCanvas.mode == 5 && Game.screenReady());
        if (SudokuScreen.layoutId == 36) {
            // the first visit's tip
            Game.waitFor("the tip", () -> SudokuScreen.charIndex == 34);
            TutorialTest.hold(FIRE);
            Game.waitFor("the tip to close", () -> SudokuScreen.charIndex == 35);
        }
        while (SudokuScreen.cellRowCounts[10] != level) TutorialTest.hold(RIGHT);
        TutorialTest.hold(FIRE);
        Game.waitFor("the board or message 63", () -> GameCanvas.mode == 0
                || SudokuScreen.layoutId == 63 && SudokuScreen.charIndex == 34);
        // a game in progress: start a new one?
        if (GameCanvas.mode != 0) TutorialTest.hold(Game.RIGHT_SOFT);
        if (offered) Game.waitFor("message 64", () -> GameCanvas.mode == 0 && SudokuScreen.boundsLeft == 17
                && SudokuScreen.layoutId == 64 && TutorialTest.messageReady());
    }

    /** The board plays the chosen level's puzzle, not the tutorial's. */
    static void assertLevelPlays() throws IOException {
        Game.waitFor("the level", () -> SudokuScreen.boundsLeft == 3);
        assertEquals(0, SudokuScreen.flags & 0x10000);
        assertEquals(1, SudokuScreen.difficulty);
        int slot = SudokuScreen.saveData[19] + 20 * SudokuScreen.saveData[20];
        byte[] p = TutorialTest.puzzle(112, slot), g = TutorialTest.givens();
        int given = 0, shown = 0;
        for (int i = 0; i < 81; i++) {
            if (p[i] != 0) given++;
            if (g[i] != 0) shown++;
            assertEquals(g[i], SudokuScreen.cellValues[i] & 15);
        }
        assertEquals(given, shown);
    }

    @Test
    public void aNoPlaysTheLevel() throws IOException {
        toOffer(0, true);
        TutorialTest.hold(Game.LEFT_SOFT);
        assertLevelPlays();
        assertEquals(0, SudokuScreen.saveData[19]);
        leaveToMainMenu();
    }

    /** In-game menu › Main menu › Yes. */
    static void leaveToMainMenu() {
        TutorialTest.hold(Game.LEFT_SOFT);
        TutorialTest.hold('4');
        Game.waitFor("message 79", () -> SudokuScreen.layoutId == 79 && TutorialTest.messageReady());
        TutorialTest.hold(Game.RIGHT_SOFT);
        Game.waitFor("the main menu", () -> GameCanvas.mode == 4 && Game.screenReady());
    }

    @Test
    public void bYesRunsTheTutorialAndThenTheLevel() throws IOException {
        toOffer(1, true);
        TutorialTest.hold(Game.RIGHT_SOFT);
        Game.waitFor("the tutorial", () -> SudokuScreen.boundsLeft == 18);
        assertEquals("37 38 39 40 42", TutorialTest.play("9"));
        assertLevelPlays();
        assertEquals(1, SudokuScreen.saveData[19]);
        assertEquals(8, SudokuScreen.saveData[0] & 8);
    }

    @Test
    public void cOnceTheTutorialIsFinishedTheLevelStartsWithNoOffer() throws IOException {
        leaveToMainMenu();
        toOffer(2, false);
        assertLevelPlays();
        assertEquals(2, SudokuScreen.saveData[19]);
        assertNotEquals(64, SudokuScreen.layoutId);
    }
}
