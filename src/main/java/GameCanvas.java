import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's screen and loop: a full-screen canvas whose thread ticks the current screen and
 * repaints it. Screens: 0 title.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Not 0 while a team special runs: 2 for kind 1's, 3 for kind 2's.
    */
   public static byte battleTurn;
   public static int animTimer;
   public static byte comboTimer2;
   public static byte flashMode;
   public static boolean grabActive;
   public static boolean grabEffect;
   public static byte screenShakeX;
   public static byte screenShakeY;

   public smrMIDlet midlet;
   public loadConfig config;
   public MidiPlayer music;
   public String[] words;
   public byte screen;
   public byte menuIndex;
   public String message;
   public boolean running;

   public GameCanvas(smrMIDlet midlet) {
      this.midlet = midlet;
      this.setFullScreenMode(true);
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      this.config = new loadConfig();
      ResourceStrings strings = new ResourceStrings();
      strings.load("text.txt", false);
      this.words = strings.keys;
      this.music = new MidiPlayer();
      this.openTitle();
      this.running = true;
      new Thread(this).start();
   }

   public void run() {
      while (this.running) {
         this.tick();
         this.repaint();
         this.serviceRepaints();
         try {
            Thread.sleep(80);
         } catch (InterruptedException ex) {
         }
      }
   }

   private void openTitle() {
      this.screen = 0;
      this.menuIndex = 0;
      this.music.loadMidi("/title.mid");
      this.music.play(true, 60);
   }

   public synchronized void tick() {
   }

   protected synchronized void keyPressed(int keyCode) {
      int action = keyCode < -5 || keyCode >= KEY_NUM0 ? 0 : this.getGameAction(keyCode);
      switch (this.screen) {
      case 0:
         if (action == UP && this.menuIndex > 0) {
            --this.menuIndex;
         } else if (action == DOWN && this.menuIndex < 2) {
            ++this.menuIndex;
         } else if (action == FIRE) {
            this.chooseTitle();
         }
         break;
      default:
         break;
      }
   }

   private void chooseTitle() {
      this.message = null;
      if (this.menuIndex == 2) {
         this.running = false;
         this.music.stop();
         this.midlet.exitApp();
      }
   }

   protected synchronized void paint(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      switch (this.screen) {
      case 0:
         g.setColor(255, 255, 255);
         g.drawString(loadConfig.label, screenWidth / 2, 40, Graphics.TOP | Graphics.HCENTER);
         for (int i = 0; i < 3; ++i) {
            g.setColor(i == this.menuIndex ? 0xffff00 : 0xffffff);
            g.drawString(this.words[i], screenWidth / 2, 100 + i * 20, Graphics.TOP | Graphics.HCENTER);
         }
         break;
      default:
         break;
      }
      if (this.message != null) {
         g.setColor(255, 255, 255);
         g.drawString(this.message, screenWidth / 2, screenHeight - 30, Graphics.TOP | Graphics.HCENTER);
      }
   }
}
