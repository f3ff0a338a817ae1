import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Challenge (game mode 3): a countdown from 30:00, penalties, four stages, time up.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest {

    @BeforeClass
    public static void start() {
        Game.toMainMenu();
        Game.startChallenge();
        assertEquals(3, SudokuScreen.gameMode);
        Game.hold(Game.RIGHT_SOFT);
    }

    /** The run ends with message m and, past it, panel p: both lead back to the main menu. */
    static void runEnds(int m, int p) {
        Game.waitMessage(m);
        assertEquals(0, SudokuScreen.saveData[1]);
        Game.hold(Game.RIGHT_SOFT);
        Game.waitBoard(p);
        Game.hold(Game.RIGHT_SOFT);
        Game.waitMode(4);
    }

    @Test
    public void a_aSolvedStageLeadsToTheNextAndTimeUpEndsTheRun() {
        // the stage panel: stage 1 on page Easy, then a countdown from 30:00 (25200 ticks)
        Game.waitBoard(14);
        assertEquals(0, SudokuScreen.saveData[22]);
        assertEquals(0, SudokuScreen.saveData[2]);
        Game.hold(Game.RIGHT_SOFT);
        Game.waitBoard(3);
        Game.waitFor("the countdown", () -> SudokuScreen.readInt(11) < 25200);

        // with vibration on, a wrong digit plays both animations, is cleared and costs 42 ticks
        SudokuScreen.saveData[0] |= 0x20;
        int cell = Game.emptyCell(0);
        int time = SudokuScreen.readInt(11) + GameCanvas.frameCounter;
        Game.enter(cell, SudokuScreen.solution[cell] % 9 + 1);
        Game.waitFor("the error and penalty", () -> SudokuScreen.cursorLayer.getAnimation() == 82
                && SudokuScreen.cursorOverlay.getAnimation() == 90);
        Game.waitFor("the digit cleared", () -> (SudokuScreen.flags & 0x500) == 0);
        assertEquals(0, SudokuScreen.cellValues[cell] & 15);
        int penalty = time - SudokuScreen.readInt(11) - GameCanvas.frameCounter;
        assertTrue("penalty " + penalty, penalty >= 40 && penalty <= 44);

        // a solved board leads to stage 2 on page Medium, with a new countdown
        Game.solve();
        Game.waitBoard(7);
        Game.hold(Game.RIGHT_SOFT);
        Game.waitBoard(14);
        assertEquals(1, SudokuScreen.saveData[22]);
        assertEquals(1, SudokuScreen.saveData[2]);
        assertEquals(25200, SudokuScreen.readInt(11));
        Game.hold(Game.RIGHT_SOFT);
        Game.waitBoard(3);

        // time up: message 69, the run ends, and the board goes back to the main menu
        Game.waitFor("time up", () -> {
            if (SudokuScreen.readInt(11) > 20) SudokuScreen.writeInt(11, 20);
            return SudokuScreen.messageTextId == 69;
        });
        runEnds(69, 16);
    }

    @Test
    public void b_theFourthSolvedStageEndsTheRunWith66() {
        Game.startChallenge();
        Game.hold(Game.RIGHT_SOFT);
        // the four stages take pages Easy, Medium, Medium, Hard
        int[] pages = {0, 1, 1, 2};
        for (int stage = 0; stage < 4; stage++) {
            if (stage > 0) {
                Game.waitBoard(7);
                Game.hold(Game.RIGHT_SOFT);
            }
            Game.waitBoard(14);
            assertEquals(pages[stage], SudokuScreen.saveData[2]);
            Game.hold(Game.RIGHT_SOFT);
            Game.waitBoard(3);
            Game.solve();
        }
        runEnds(66, 15);
    }
}
