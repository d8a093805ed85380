import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class TitleTest {
   static GameCanvas start() throws Exception {
      Headless.main(new String[] {"--usesystemclassloader", "smrMIDlet"});
      for (int i = 0; i < 100 && !(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas); ++i) {
         Thread.sleep(50);
      }
      return (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
   }

   @Test
   public void startsAtTitleAndExits() throws Exception {
      GameCanvas canvas = start();
      assertEquals(0, canvas.screen);
      assertEquals("smr", loadConfig.label);
      assertEquals("ok", loadConfig.note);
      smrMIDlet midlet = canvas.midlet;
      canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
      canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
      canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
      assertFalse(canvas.running);
      assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
   }
}
