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
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "sudoku.jad", "MainApp"});
        waitFor("the sound prompt", () -> GameCanvas.mode == 1 && screenReady());
    }

    /** Answers the sound prompt, waits out the logo and leaves the title: the main menu shows. */
    public static void toMainMenu() {
        start();
        // the prompt is drawn before its soft keys: hold waits for the label
        hold(RIGHT_SOFT);
        // the title takes keys once it has slid into place
        waitFor("the title", () -> {
            int[] screen = SudokuScreen.screenState;
            return GameCanvas.mode == 3 && screenReady() && screen[9] == screen[19];
        });
        press('5');
        waitFor("the main menu", () -> GameCanvas.mode == 4 && SudokuScreen.menuItems != null);
    }

    /** The styled screen takes keys once it is active and drawn. */
    public static boolean screenReady() {
        int[] screen = SudokuScreen.screenState;
        return screen != null && (screen[2] & 1) != 0 && (GameCanvas.flags & 8) != 0;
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
        if (!poll(c, 30000)) throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits up to ms milliseconds for c, and tells whether it came. */
    public static boolean poll(Condition c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) return false;
            idle(1);
        }
        return true;
    }

    /** Waits for the menu screen of mode m to take keys. */
    public static void waitMode(int m) {
        waitFor("mode " + m, () -> GameCanvas.mode == m && screenReady());
    }

    /**
     * Holds a key down until the game has taken it, as a player's press lasts a few frames: the
     * menus read the arrows from the held-key state. A styled screen, and a soft key's label, are
     * first waited for.
     */
    public static void hold(int key) {
        hold(key, () -> (SudokuScreen.flags & 0x20000) == 0);
        idle(2);
    }

    /** Holds a key down, as hold does, until the game has done what it does: until done holds. */
    public static void hold(int key, Condition done) {
        if (GameCanvas.mode > 0) waitFor("the screen", Game::screenReady);
        // a soft key counts only while its label shows
        int soft = key == LEFT_SOFT ? 0x10000 : key == RIGHT_SOFT ? 0x8000 : 0;
        waitFor("the soft key", () -> (GameCanvas.flags & soft) == soft);
        GameCanvas.instance.keyPressed(key);
        waitFor("key " + key + " to take effect", done);
        GameCanvas.instance.keyReleased(key);
    }

    // Arrow and FIRE codes of MicroEmulator's default device (GameCanvas.mapKey: -1 up .. -5 FIRE).
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /** On a menu screen, moves down to entry i and selects it with FIRE. */
    public static void choose(int mode, int i) {
        waitMode(mode);
        while (SudokuScreen.screenState[18] != i) hold(DOWN);
        hold(FIRE);
    }

    /** On a menu screen, moves down to the entry whose text is item and selects it with FIRE. */
    public static void chooseItem(int mode, int item) {
        waitMode(mode);
        choose(mode, entry(item));
    }

    /** The index of the entry whose text is item in the menu on screen. */
    public static int entry(int item) {
        int i = 0;
        while ((SudokuScreen.menuItems[i] & 0xff) != item) i++;
        return i;
    }

    /** Main menu › Play › Puzzles: the level grid opens. */
    public static void playPuzzles() {
        choose(4, 0);
        choose(9, 0);
    }

    /** Main menu › Play › Challenge: message 68 opens. */
    public static void startChallenge() {
        choose(4, 0);
        choose(9, 1);
        waitMessage(68);
    }

    /** The in-game menu's entry n (keys 1..n), from the board or from the menu. */
    public static void menu(int n) {
        waitFor("the board or its menu", () -> (SudokuScreen.flags & 0x20) == 0
                && (SudokuScreen.boardState == 3 || SudokuScreen.boardState == 4));
        if (SudokuScreen.boardState == 3) hold(LEFT_SOFT);
        waitBoard(4);
        hold('0' + n);
    }

    /** Leaves the board by the in-game menu's Main menu entry and message 79: the game is kept. */
    public static void leaveBoard() {
        hold(LEFT_SOFT);
        waitBoard(4);
        hold('1' + entry(22));
        waitMessage(79);
        hold(RIGHT_SOFT);
        waitMode(4);
    }

    /** The cell under the cursor of the player on turn. */
    public static int cursor() {
        int side = SudokuScreen.saveData[3];
        return SudokuScreen.cursorRows[side] * 9 + SudokuScreen.cursorColumns[side];
    }

    /** Moves the cursor of the player on turn to a cell, the short way round the board's edges. */
    public static void moveTo(int cell) {
        while (cursor() != cell) {
            int from = cursor();
            int dc = (cell % 9 - from % 9 + 9) % 9, dr = (cell / 9 - from / 9 + 9) % 9;
            hold(dc != 0 ? (dc <= 4 ? RIGHT : LEFT) : (dr <= 4 ? DOWN : UP), () -> cursor() != from);
        }
    }

    /** Moves the cursor of the player on turn to an empty cell, selects it and types a digit. */
    public static void enter(int cell, int digit) {
        moveTo(cell);
        hold(FIRE, () -> SudokuScreen.selectedCell == cell);
        hold('0' + digit, () -> SudokuScreen.selectedCell == -1);
    }

    /** The first empty cell of the board on screen, from cell `from` on. */
    public static int emptyCell(int from) {
        while ((SudokuScreen.cellValues[from] & 15) != 0) from++;
        return from;
    }

    /**
     * Solves the board: writes the solution into every empty cell of both grids but the last one,
     * and types that one by keys.
     */
    public static void solve() {
        int last = 80;
        while ((SudokuScreen.cellValues[last] & 15) != 0) last--;
        for (int i = 0; i < last; i++) {
            for (int side = 0; side < 2; side++) {
                if ((SudokuScreen.cellValues[side * 81 + i] & 15) == 0) {
                    SudokuScreen.cellValues[side * 81 + i] = (byte) (SudokuScreen.solution[i] & 15);
                }
            }
        }
        enter(last, SudokuScreen.solution[last] & 15);
    }

    /** Message id is open: on the board (flag 0x20) or on a menu screen (screenState bit 0x4000000). */
    public static boolean open(int id) {
        int[] screen = SudokuScreen.screenState;
        return SudokuScreen.messageTextId == id && (GameCanvas.mode == 0 ? (SudokuScreen.flags & 0x20) != 0
                : screen != null && (screen[2] & 0x4000000) != 0);
    }

    public static void waitMessage(int id) {
        // state 34 pages the text and takes keys
        waitFor("message " + id, () -> open(id) && SudokuScreen.messageState == 34);
        drawn();
    }

    /** Waits for message id and pages through it with the right soft key: accepts a question. */
    public static void accept(int id) {
        waitFor("message " + id, () -> open(id));
        waitFor("an answer to " + id, () -> {
            if (open(id) && SudokuScreen.messageState == 34) hold(RIGHT_SOFT);
            return !open(id);
        });
    }

    public static void waitBoard(int state) {
        waitFor("board state " + state, () -> GameCanvas.mode == 0 && SudokuScreen.boardState == state
                && (SudokuScreen.flags & 0x20) == 0);
        drawn();
    }

    /** Waits for two more frames, so that the soft keys of the screen are drawn and enabled. */
    public static void drawn() {
        int frame = GameCanvas.frameCounter + 2;
        waitFor("a frame", () -> GameCanvas.frameCounter > frame);
    }
}
