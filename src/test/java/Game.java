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
        // the soft key counts once its label is drawn, later in the paint that makes the screen
        // ready: a press in between is dropped
        waitFor("the Yes label", () -> (GameCanvas.flags & 0x8000) != 0);
        press(RIGHT_SOFT);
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
}
