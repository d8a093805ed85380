/*
 * Starts the MIDlet through Play, checks the title screen and loadConfig's label and note, then
 * picks the third title entry, after which the emulator's current MIDlet is no longer the game's.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleTest {
   @Test
   public void startsAtTitleAndExits() throws Exception {
      GameCanvas canvas = Play.start();
      assertEquals(0, canvas.screen);
      assertEquals("smr", loadConfig.label);
      assertEquals("ok", loadConfig.note);
      smrMIDlet midlet = canvas.midlet;
      Play.press(canvas, Canvas.DOWN);
      Play.press(canvas, Canvas.DOWN);
      Play.press(canvas, Canvas.FIRE);
      assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
   }
}
