/*
 * Runs a MIDP full-screen canvas that drives a game loop on its own thread. The loop switches
 * between a board mode (mode <= 0) and menu screens (mode > 0), and SudokuScreen does the update
 * and paint work for both. initialize reads the canvas size and hands instance to BitStream, so
 * instance must be set before it runs; it then loads fonts and saved state, enters mode 1 and
 * starts the loop. Each pass of run either applies a pending mode change or updates and repaints
 * the current screen. The loop, paint, the key handlers and setMode share the static flags
 * bitmask, and terminate stops the loop, waits for loopFinished, then frees resources.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, PlayerListener {
   public static Graphics graphics = null;
   public static MainApp mainApp;
   public static int softKeyHeight = 0;
   public static GameCanvas instance = null;
   public static Display display = null;
   public static int screenWidth;
   public static int screenHeight;
   public static int mode;
   public static int nextMode;
   public static int previousMode;
   public static int frameCounter;
   public static int tickCount;
   /**
    * Bitmask shared across threads: bit 1 is set when a repaint is requested, bit 2 asks for a
    * mode change, bit 16 asks for shutdown, bit 4 blocks key input, 32768 and 65536 enable the
    * soft keys, and 262144 asks for a track restart.
    */
   public static int flags;
   public static boolean loopFinished = false;
   public static boolean paused = false;
   public static long lastTimestamp = 0L;
   public static long startTime = 0L;
   public static boolean running = false;

   public GameCanvas(MainApp app) {
      this.setFullScreenMode(true);
      mainApp = app;
   }

   public static void initialize() {
      System.gc();
      flags = 0;
      screenWidth = getScreenWidth();
      screenHeight = getScreenHeight();
      SudokuScreen.width = screenWidth;
      SudokuScreen.height = screenHeight;
      SudokuScreen.originX = 0;
      SudokuScreen.originY = 0;
      BitStream.init(mainApp, screenWidth, screenHeight, 0, 0, 0);
      BitStream.canvas = instance;
      SudokuScreen.initState();
      System.gc();
      flags |= 4096;
      SudokuScreen.allocateFonts(6);
      SudokuScreen.loadFont(0, 3, 102);
      SudokuScreen.copyFontSlot(1, 0, 105);
      SudokuScreen.copyFontSlot(2, 0, 108);
      SudokuScreen.copyFontSlot(3, 0, 106);
      SudokuScreen.loadFont(4, 2, 101);
      SudokuScreen.copyFontSlot(5, 4, 106);
      SudokuScreen.loadResources();
      SudokuScreen.loadFirstSlot();
      SudokuScreen.allocateCells();
      if (SudokuScreen.loadState()) {
         flags |= 2048;
      }

      // Bit 4096 is set a few lines above, so softKeyHeight always comes out as 12 here.
      softKeyHeight = (flags & 4096) != 0 ? 12 : 0;
      setMode(1);
      startLoop(71);
   }

   public static void release() {
      SudokuScreen.cancelTrack();
      SudokuScreen.freeCells();
      SudokuScreen.clearSlotArrays();
      SudokuScreen.releaseFonts();
      SudokuScreen.releaseState();
      graphics = null;
      BitStream.release();
      paused = true;
      instance = null;
      display = null;
      System.gc();
   }

   public static void terminate() {
      stopLoop();

      // wait for the game loop thread to leave its loop
      while (!loopFinished) {
         try {
            Thread.sleep(50L);
         } catch (InterruptedException ignored) {
         }
      }

      // Releases whichever screen the current mode has open, before the shared resources are
      // freed.
      if (mode <= 0) {
         SudokuScreen.releaseBoard();
      } else {
         SudokuScreen.releaseMenuScreen();
      }

      release();
   }

   public void run() {
      loopFinished = false;

      while (running) {
         if (!paused) {
            long timestamp = System.currentTimeMillis();
            // 18 is 2|16, so a pending mode change or shutdown takes priority over a normal frame.
            if ((flags & 18) != 0) {
               // Clearing bit 2 consumes the request, so the mode change happens only once.
               flags &= -3;
               if ((flags & 16) != 0) {
                  stopLoop();
                  release();
                  break;
               }

               setMode(nextMode);
               flags &= -2;
            } else {
               ++frameCounter;
               boolean unchanged;
               if (mode <= 0) {
                  unchanged = SudokuScreen.updateBoard();
               } else {
                  unchanged = SudokuScreen.updateMenuScreen();
               }

               // The update methods return true when nothing changed; in that case the repaint is
               // skipped and bit 1 is cleared.
               if (!unchanged) {
                  SudokuScreen.startRequestedTrack();
                  flags |= 1;
                  // serviceRepaints blocks until paint has run, so the drawing time counts toward
                  // this frame's elapsed time.
                  instance.repaint();
                  instance.serviceRepaints();
               } else {
                  flags &= -2;
               }

               // For example, if the update and paint take 20 ms, the thread sleeps 51 ms; if they
               // take 80 ms, the next frame starts at once.
               long elapsed = System.currentTimeMillis() - timestamp;

               // keep a frame time of 71 ms
               try {
                  if (elapsed < 71L) {
                     Thread.sleep(71L - elapsed);
                  }
               } catch (InterruptedException ignored) {
               }
            }
         }
      }

      loopFinished = true;
      mainApp.notifyDestroyed();
   }

   public void paint(Graphics g) {
      if (!paused) {
         g.setClip(0, 0, screenWidth, screenHeight);
         if (SudokuScreen.font != null) {
            g.setFont(SudokuScreen.font);
         }

         if (mode <= 0) {
            SudokuScreen.paintBoard(g);
         } else {
            SudokuScreen.paintMenuScreen(g);
         }

         // Clearing bit 1 marks the requested repaint as done.
         flags &= -2;
      }
   }

   public void keyPressed(int keyCode) {
      if ((flags & 4) != 0) {
         return;
      }

      // raw soft key codes are ignored; soft keys arrive through '*' and '#'
      if (keyCode != -6 && keyCode != -7) {
         int mapped = mapKey(keyCode);
         SudokuScreen.updateKeyState(mapped, true);
         if (mapped != -6 && mapped != -7) {
            // Any key other than 5 that maps to the FIRE action is queued as FIRE, while key 5
            // keeps its own code.
            if (keyCode != KEY_NUM5 && mapped == FIRE) {
               keyCode = FIRE;
            }
         } else {
            keyCode = mapped;
            // A soft key is dropped unless its enable bit is set: 65536 for the left key (-6),
            // 32768 for the right key (-7).
            if (mapped == -6 && (flags & 65536) == 0 || mapped == -7 && (flags & 32768) == 0) {
               return;
            }
         }

         if (keyCode == KEY_POUND) {
            BitStream.toggleSound();
            setTrackRestart(true);
         }

         if (mode <= 0) {
            SudokuScreen.queueBoardKey(keyCode);
         } else {
            SudokuScreen.queueKey(keyCode);
         }
      }
   }

   public void keyReleased(int keyCode) {
      if ((flags & 4) != 0) {
         return;
      }

      if (keyCode != -6 && keyCode != -7) {
         SudokuScreen.updateKeyState(mapKey(keyCode), false);
      }
   }

   public static int gameAction(int keyCode) {
      int action = 0;

      try {
         // If the lookup throws, the result is 0, meaning no game action.
         action = instance.getGameAction(keyCode);
      } catch (Exception ignored) {
      }

      return action;
   }

   public static int getScreenWidth() {
      // Both dimensions are clamped to at least 128 by 160, so layout never sees a smaller screen.
      return Math.max(128, instance.getWidth());
   }

   public static int getScreenHeight() {
      return Math.max(160, instance.getHeight());
   }

   public static void vibrate() {
      // Vibrates for 1000 ms, and only when bit 0x20 of the first save byte is set.
      if (SudokuScreen.saveData != null && (SudokuScreen.saveData[0] & 0x20) != 0) {
         display.vibrate(1000);
      }

   }

   public static void startLoop(int delay) {
      stopLoop();
      running = true;
      (new Thread(instance)).start();
   }

   public static void stopLoop() {
      running = false;
   }

   public void showNotify() {
      paused = false;
      SudokuScreen.keyState = 0;
      if (SudokuScreen.screenState != null) {
         // On becoming visible again, bits 32 and 64 are set in screenState[2] when a menu state
         // exists. Otherwise board state 3 becomes 4, unless bit 256 or 1024 of SudokuScreen.flags
         // is set.
         SudokuScreen.screenState[2] |= 96;
      } else if (SudokuScreen.boardState == 3 && (SudokuScreen.flags & 1280) == 0) {
         SudokuScreen.boardState = 4;
      }

      setTrackRestart(true);
   }

   public void hideNotify() {
      paused = true;
   }

   public static void cancelTrackIfRunning() {
      if (!loopFinished) {
         SudokuScreen.cancelTrack();
      }

   }

   public void playerUpdate(Player player, String event, Object eventData) {
      // The event string is compared by reference to the END_OF_MEDIA constant, and a match clears
      // the restart request.
      if (event == END_OF_MEDIA) {
         setTrackRestart(false);
      }

   }

   public static void setTrackRestart(boolean set) {
      // While sound is off, the restart bit is left as it is.
      if (BitStream.isSoundOff()) {
         return;
      }

      if (set) {
         flags |= 262144;
      } else {
         flags &= -262145;
      }

   }

   public static void setMode(int newMode) {
      // Records the previous mode, resets frameCounter, clears the input block bit 4, and opens
      // the board or a menu screen to match the new mode.
      previousMode = mode;
      mode = newMode;
      frameCounter = 0;
      flags &= -5;
      if (mode <= 0) {
         SudokuScreen.initBoard();
      } else {
         SudokuScreen.openMenuScreen();
      }

   }

   // maps '*' and '#' to the left and right soft keys, other keys to game actions
   public static int mapKey(int keyCode) {
      int mapped;
      // The listed codes pass through unchanged, so the soft keys and digits 0, 1, 3, 7 and 9 keep
      // their codes; other keys, such as 2, 4, 6 and 8, go through getGameAction.
      switch (keyCode) {
         case -7:
         case -6:
         case KEY_POUND:
         case KEY_STAR:
         case KEY_NUM0:
         case KEY_NUM1:
         case KEY_NUM3:
         case KEY_NUM7:
         case KEY_NUM9:
            mapped = keyCode;
            break;
         default:
            mapped = gameAction(keyCode);
      }

      if (mapped == KEY_STAR) {
         mapped = -6;
      } else if (mapped == KEY_POUND) {
         mapped = -7;
      }

      return mapped;
   }
}
