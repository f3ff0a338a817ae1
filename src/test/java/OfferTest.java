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

    @BeforeClass
    public static void startGame() {
        Game.toMainMenu();
    }

    /**
     * Main menu › Play › Puzzles, then level `level` of the first row (a new game in place
     * of the one in progress): message 64 opens when `offered`.
     */
    static void toOffer(int level, boolean offered) {
        Game.playPuzzles();
        Game.waitMode(5);
        if (SudokuScreen.messageTextId == 36) {
            // the first visit's tip
            Game.waitFor("the tip", () -> SudokuScreen.messageState == 34);
            Game.hold(Game.FIRE);
            Game.waitFor("the tip to close", () -> SudokuScreen.messageState == 35);
        }
        while (SudokuScreen.screenState[10] != level) Game.hold(Game.RIGHT);
        Game.hold(Game.FIRE);
        Game.waitFor("the board or message 63", () -> GameCanvas.mode == 0
                || SudokuScreen.messageTextId == 63 && SudokuScreen.messageState == 34);
        // a game in progress: start a new one?
        if (GameCanvas.mode != 0) Game.hold(Game.RIGHT_SOFT);
        if (offered) Game.waitFor("message 64", () -> GameCanvas.mode == 0 && SudokuScreen.boardState == 17
                && SudokuScreen.messageTextId == 64 && TutorialTest.messageReady());
    }

    /** The board plays the chosen level's puzzle, not the tutorial's. */
    static void assertLevelPlays() throws IOException {
        Game.waitFor("the level", () -> SudokuScreen.boardState == 3);
        assertEquals(0, SudokuScreen.flags & 0x10000);
        assertEquals(1, SudokuScreen.gameMode);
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
        Game.hold(Game.LEFT_SOFT);
        assertLevelPlays();
        assertEquals(0, SudokuScreen.saveData[19]);
        Game.leaveBoard();
    }

    @Test
    public void bYesRunsTheTutorialAndThenTheLevel() throws IOException {
        toOffer(1, true);
        Game.hold(Game.RIGHT_SOFT);
        Game.waitFor("the tutorial", () -> SudokuScreen.boardState == 18);
        assertEquals("37 38 39 40 42", TutorialTest.play("9"));
        assertLevelPlays();
        assertEquals(1, SudokuScreen.saveData[19]);
        assertEquals(8, SudokuScreen.saveData[0] & 8);
    }

    @Test
    public void cOnceTheTutorialIsFinishedTheLevelStartsWithNoOffer() throws IOException {
        Game.leaveBoard();
        toOffer(2, false);
        assertLevelPlays();
        assertEquals(2, SudokuScreen.saveData[19]);
        assertNotEquals(64, SudokuScreen.messageTextId);
    }
}
