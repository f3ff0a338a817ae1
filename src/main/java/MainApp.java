import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas and starts the game loop once.
 */
public class MainApp extends MIDlet {

    protected void startApp() {
        if (GameCanvas.instance == null) {
            GameCanvas.instance = new GameCanvas(this);
            GameCanvas.display = Display.getDisplay(this);
            GameCanvas.display.setCurrent(GameCanvas.instance);
            GameCanvas.initialize();
        } else {
            // resumed: showNotify restores the game
            GameCanvas.display.setCurrent(GameCanvas.instance);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Only a running game is stopped; one that ended by itself has already released everything.
        if (GameCanvas.instance != null && GameCanvas.running) {
            GameCanvas.terminate();
        }
    }
}
