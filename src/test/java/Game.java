import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator with no window, the way the README's start does, and drives
 * it with keys. The game's classes are static, so each test class runs in a JVM of its own.
 */
public class Game {
    public static final int LEFT_SOFT = '*';
    public static final int RIGHT_SOFT = '#';

    public static void start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", "sudoku.jad", "MainApp"});
        waitFor("the sound prompt", () -> GameCanvas.mode == 1 && screenReady());
    }

    /** Answers the sound prompt, waits out the logo and leaves the title: the main menu shows. */
    public static void toMainMenu() {
        start();
        // the prompt is drawn before its soft keys: hold waits for the label
        hold(RIGHT_SOFT);
        // the title takes keys once it has slid into place
        waitFor("the title", () -> {
            int[] style = SudokuScreen.cellRowCounts;
            return GameCanvas.mode == 3 && screenReady() && style[9] == style[19];
        });
        press('5');
        waitFor("the main menu", () -> GameCanvas.mode == 4 && SudokuScreen.menuItems != null);
    }

    /** The styled screen takes keys once it is active and drawn. */
    public static boolean screenReady() {
        int[] style = SudokuScreen.cellRowCounts;
        return style != null && (style[2] & 1) != 0 && (GameCanvas.flags & 8) != 0;
    }

    public static void press(int key) {
        GameCanvas.instance.keyPressed(key);
        GameCanvas.instance.keyReleased(key);
        idle(3);
    }

    public static void press(String keys) {
        for (int i = 0; i < keys.length(); i++) press(keys.charAt(i));
    }

    /** Lets the game loop run for n frames of 71 ms. */
    public static void idle(int frames) {
        try {
            Thread.sleep(71L * frames);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition c) {
        long end = System.currentTimeMillis() + 30000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            idle(1);
        }
    }

    /**
     * Holds a key down until the game has taken it, as a player's press lasts a few frames: the
     * menus read the arrows from the held-key state. A styled screen, and a soft key's label, are
     * first waited for.
     */
    public static void hold(int key) {
        if (GameCanvas.mode > 0) waitFor("the screen", Game::screenReady);
        // a soft key counts only while its label shows
        int soft = key == LEFT_SOFT ? 0x10000 : key == RIGHT_SOFT ? 0x8000 : 0;
        waitFor("the soft key", () -> (GameCanvas.flags & soft) == soft);
        GameCanvas.instance.keyPressed(key);
        waitFor("the key to be taken", () -> (SudokuScreen.flags & 0x20000) == 0);
        GameCanvas.instance.keyReleased(key);
        idle(2);
    }

    // Arrow and FIRE codes of MicroEmulator's default device (GameCanvas.mapKey: -1 up .. -5 FIRE).
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /** On a menu screen, moves down to entry i and selects it with FIRE. */
    public static void choose(int mode, int i) {
        waitFor("menu " + mode, () -> GameCanvas.mode == mode && screenReady());
        while (SudokuScreen.cellRowCounts[18] != i) hold(DOWN);
        hold(FIRE);
    }

    /** Moves the cursor of the player on turn to a cell, selects it and types a digit. */
    public static void enter(int cell, int digit) {
        int side = SudokuScreen.saveData[3];
        while (SudokuScreen.advanceTable[side] < cell % 9) hold(RIGHT);
        while (SudokuScreen.advanceTable[side] > cell % 9) hold(LEFT);
        while (SudokuScreen.cellRows[side] < cell / 9) hold(DOWN);
        while (SudokuScreen.cellRows[side] > cell / 9) hold(UP);
        hold(FIRE);
        hold('0' + digit);
    }

    /** The first empty cell of the board on screen, from cell `from` on. */
    public static int emptyCell(int from) {
        while ((SudokuScreen.cellValues[from] & 15) != 0) from++;
        return from;
    }

    /** Writes the solution into every empty cell of both grids but the last one, and returns it. */
    public static int fillAllButLast() {
        int last = 80;
        while ((SudokuScreen.cellValues[last] & 15) != 0) last--;
        for (int i = 0; i < last; i++) {
            for (int side = 0; side < 2; side++) {
                if ((SudokuScreen.cellValues[side * 81 + i] & 15) == 0) {
                    SudokuScreen.cellValues[side * 81 + i] = (byte) (SudokuScreen.solution[i] & 15);
                }
            }
        }
        return last;
    }

    public static void waitMessage(int id) {
        // state 34 pages the text and takes keys
        waitFor("message " + id, () -> (SudokuScreen.flags & 0x20) != 0 && SudokuScreen.layoutId == id
                && SudokuScreen.charIndex == 34);
        drawn();
    }

    public static void waitBoard(int state) {
        waitFor("board state " + state, () -> GameCanvas.mode == 0 && SudokuScreen.boundsLeft == state
                && (SudokuScreen.flags & 0x20) == 0);
        drawn();
    }

    /** Waits for two more frames, so that the soft keys of the screen are drawn and enabled. */
    public static void drawn() {
        int frame = GameCanvas.frameCounter + 2;
        waitFor("a frame", () -> GameCanvas.frameCounter > frame);
    }
}
