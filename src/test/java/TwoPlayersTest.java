import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Two players (difficulty 2): turns, penalties, the winner; and message 63 before a new game of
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
        assertEquals(2, SudokuScreen.difficulty);
        Game.hold(Game.RIGHT_SOFT);
        Game.waitBoard(12);
        Game.hold(Game.RIGHT_SOFT);
        Game.waitBoard(3);

        // player 1: a correct digit goes to both grids and passes the turn
        int cell = Game.emptyCell(0);
        int digit = SudokuScreen.solution[cell] & 15;
        Game.enter(cell, digit);
        Game.waitFor("player 2's turn", () -> side() == 1 && SudokuScreen.boundsLeft == 12);
        assertEquals(digit, SudokuScreen.cellValues[cell] & 15);
        assertEquals(digit, SudokuScreen.cellValues[81 + cell] & 15);
        Game.hold(Game.RIGHT_SOFT);
        Game.waitBoard(3);

        // player 2, with vibration on: a wrong digit shows the error, is cleared, adds 420 ticks
        SudokuScreen.saveData[0] |= 0x20;
        int before = SudokuScreen.readInt(15);
        int wrong = Game.emptyCell(cell + 1);
        Game.enter(wrong, SudokuScreen.solution[wrong] % 9 + 1);
        Game.waitFor("the error", () -> SudokuScreen.boardLayer.getAnimation() == 82);
        Game.waitFor("player 1's turn", () -> side() == 0 && SudokuScreen.boundsLeft == 12);
        assertEquals(0, SudokuScreen.cellValues[81 + wrong] & 15);
        assertTrue(SudokuScreen.readInt(15) >= before + 420);
        assertTrue(SudokuScreen.readInt(11) < 420);
        Game.hold(Game.RIGHT_SOFT);
        Game.waitBoard(3);

        // player 1 fills the board: the result panel names player 1, who has less time
        int last = Game.fillAllButLast();
        Game.enter(last, SudokuScreen.solution[last] & 15);
        Game.waitBoard(7);
        assertEquals(0, SudokuScreen.chooseSide());
        assertEquals(0, SudokuScreen.saveData[1]);
        Game.hold(Game.RIGHT_SOFT);
        Game.waitFor("the main menu", () -> GameCanvas.mode == 4 && Game.screenReady());
    }

    /** Leaves the board through the in-game menu's Main menu entry, which keeps the game. */
    static void leaveBoard() {
        Game.hold(Game.LEFT_SOFT);
        Game.waitBoard(4);
        int entry = 0;
        while (SudokuScreen.menuItems[entry] != 22) entry++;
        Game.hold('1' + entry);
        Game.waitMessage(79);
        Game.hold(Game.RIGHT_SOFT);
        Game.waitFor("the main menu", () -> GameCanvas.mode == 4 && Game.screenReady());
    }

    @Test
    public void b_aGameInProgressIsAskedAboutBeforeANewOne() {
        // a challenge in progress, then Two players: 63, and yes starts a two-player game
        Game.choose(4, 0);
        Game.choose(9, 1);
        Game.waitMessage(68);
        Game.hold(Game.RIGHT_SOFT);
        Game.waitBoard(14);
        Game.hold(Game.RIGHT_SOFT);
        Game.waitBoard(3);
        leaveBoard();
        assertEquals(3, SudokuScreen.saveData[1]);
        Game.choose(4, 0);
        Game.choose(9, 2);
        Game.choose(14, 1);
        Game.waitFor("message 63", () -> SudokuScreen.layoutId == 63 && Game.screenReady());
        Game.hold(Game.RIGHT_SOFT);
        Game.waitMessage(27);
        assertEquals(2, SudokuScreen.saveData[1]);
        assertEquals(1, SudokuScreen.saveData[2]);

        // the two-player game in progress, then Challenge: 63, and yes starts a challenge
        Game.hold(Game.RIGHT_SOFT);
        Game.waitBoard(12);
        Game.hold(Game.RIGHT_SOFT);
        Game.waitBoard(3);
        leaveBoard();
        Game.choose(4, 0);
        Game.choose(9, 1);
        Game.waitFor("message 63", () -> SudokuScreen.layoutId == 63 && Game.screenReady());
        Game.hold(Game.RIGHT_SOFT);
        Game.waitMessage(68);
        assertEquals(3, SudokuScreen.saveData[1]);
    }
}
