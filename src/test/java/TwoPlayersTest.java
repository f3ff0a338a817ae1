import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Two players (game mode 2): turns, penalties, the winner; and message 63 before a new game of
 * either kind when another one is in progress.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwoPlayersTest {

    @BeforeClass
    public static void start() {
        Game.toMainMenu();
    }

    static int side() {
        return SudokuScreen.saveData[3];
    }

    @Test
    public void a_playersTakeTurnsAWrongDigitCostsThirtySecondsAndTheLowerTimeWins() {
        Game.choose(4, 0);
        Game.choose(9, 2);
        Game.choose(14, 0);
        Game.waitMessage(27);
        assertEquals(2, SudokuScreen.gameMode);
        Game.hold(Game.RIGHT_SOFT);
        Game.waitBoard(12);
        Game.hold(Game.RIGHT_SOFT);
        Game.waitBoard(3);

        // player 1: a correct digit goes to both grids and passes the turn
        int cell = Game.emptyCell(0);
        int digit = SudokuScreen.solution[cell] & 15;
        Game.enter(cell, digit);
        Game.waitFor("player 2's turn", () -> side() == 1 && SudokuScreen.boardState == 12);
        assertEquals(digit, SudokuScreen.cellValues[cell] & 15);
        assertEquals(digit, SudokuScreen.cellValues[81 + cell] & 15);
        Game.hold(Game.RIGHT_SOFT);
        Game.waitBoard(3);

        // player 2, with vibration on: a wrong digit shows the error, is cleared, adds 420 ticks
        SudokuScreen.saveData[0] |= 0x20;
        int before = SudokuScreen.readInt(15);
        int wrong = Game.emptyCell(cell + 1);
        Game.enter(wrong, SudokuScreen.solution[wrong] % 9 + 1);
        Game.waitFor("the error", () -> SudokuScreen.cursorLayer.getAnimation() == 82);
        Game.waitFor("player 1's turn", () -> side() == 0 && SudokuScreen.boardState == 12);
        assertEquals(0, SudokuScreen.cellValues[81 + wrong] & 15);
        assertTrue(SudokuScreen.readInt(15) >= before + 420);
        assertTrue(SudokuScreen.readInt(11) < 420);
        Game.hold(Game.RIGHT_SOFT);
        Game.waitBoard(3);

        // player 1 fills the board: the result panel names player 1, who has less time
        Game.solve();
        Game.waitBoard(7);
        assertEquals(0, SudokuScreen.getWinningSide());
        assertEquals(0, SudokuScreen.saveData[1]);
        Game.hold(Game.RIGHT_SOFT);
        Game.waitMode(4);
    }

    /** Message 63 asks before a new game replaces the one in progress: yes opens message m. */
    static void replace(int m) {
        Game.waitFor("message 63", () -> SudokuScreen.messageTextId == 63 && Game.screenReady());
        Game.hold(Game.RIGHT_SOFT);
        Game.waitMessage(m);
    }

    @Test
    public void b_aGameInProgressIsAskedAboutBeforeANewOne() {
        // a challenge in progress, then Two players: 63, and yes starts a two-player game
        Game.startChallenge();
        Game.hold(Game.RIGHT_SOFT);
        Game.waitBoard(14);
        Game.hold(Game.RIGHT_SOFT);
        Game.waitBoard(3);
        Game.leaveBoard();
        assertEquals(3, SudokuScreen.saveData[1]);
        Game.choose(4, 0);
        Game.choose(9, 2);
        Game.choose(14, 1);
        replace(27);
        assertEquals(2, SudokuScreen.saveData[1]);
        assertEquals(1, SudokuScreen.saveData[2]);

        // the two-player game in progress, then Challenge: 63, and yes starts a challenge
        Game.hold(Game.RIGHT_SOFT);
        Game.waitBoard(12);
        Game.hold(Game.RIGHT_SOFT);
        Game.waitBoard(3);
        Game.leaveBoard();
        Game.choose(4, 0);
        Game.choose(9, 1);
        replace(68);
        assertEquals(3, SudokuScreen.saveData[1]);
    }
}
