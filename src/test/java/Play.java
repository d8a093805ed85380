import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts smrMIDlet in MicroEmulator headless in this JVM and drives its GameCanvas: the canvas
 * loop is stopped so that each tick and paint is the test's own.
 */
final class Play {
   static GameCanvas start() throws Exception {
      // MicroEmulator runs in this JVM, so the test can reach the same GameCanvas object.
      Headless.main(new String[] {"--usesystemclassloader", "smrMIDlet"});
      // Waits up to 100 x 50 ms, that is 5 s, for the MIDlet to show its canvas.
      for (int i = 0; i < 100 && !(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas); ++i) {
         Thread.sleep(50);
      }
      GameCanvas canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
      canvas.running = false;
      // Gives the canvas loop time to see running false before the test starts ticking.
      Thread.sleep(200);
      return canvas;
   }

   static void press(GameCanvas canvas, int action) {
      // Game actions are mapped to the emulator's key codes, so tests don't depend on device
      // codes.
      canvas.keyPressed(canvas.getKeyCode(action));
   }

   static void run(GameCanvas canvas, int ticks) {
      // Paint runs with every tick because drawing also changes state; an enemy paces only while
      // drawn.
      Graphics g = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics();
      for (int i = 0; i < ticks; ++i) {
         canvas.tick();
         canvas.paint(g);
      }
   }

   /**
    * New game from the title.
    */
   static GameCanvas newGame() throws Exception {
      GameCanvas canvas = start();
      // FIRE on the first title entry starts a new game.
      press(canvas, GameCanvas.FIRE);
      return canvas;
   }
}
