import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's screen and loop: a full-screen canvas whose thread ticks the current screen and
 * repaints it. Screens: 0 title, 1 world map, 2 battle.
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
   /**
    * The direction key held on the map: 1 to 4 up, down, left, right, as Player2.autoTurn reads.
    */
   public byte heldDirection;
   public TileMap map;
   public Player2 player;
   public Enemy[] enemies;
   public byte[] enemyGroups;
   public Bomb bubble;
   /**
    * The map enemy just met, while its alert bubble plays.
    */
   public Enemy foe;
   public byte battleGroup;
   public BattleUnit[] party;
   public int[] chestTable;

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

   private static Image image(String name) {
      try {
         return Image.createImage("/" + name + ".png");
      } catch (IOException ex) {
         System.out.println("image " + name);
         return null;
      }
   }

   private static int[] table(String name) {
      ResourceStrings strings = new ResourceStrings();
      strings.load(name, false);
      int[] values = strings.toIntArray();
      strings.clear();
      return values;
   }

   /**
    * Party kind 0, 1, 2 in that order, standing on the battle ground line.
    */
   private void newParty() {
      this.party = new BattleUnit[3];
      this.party[0] = new BattleUnit("hero.txt", image("hero"), 20, 150, 1, (byte) 0, (byte) 6, (byte) 0, 0, 0, null, (byte) 0);
      this.party[1] = new BattleUnit("archer.txt", image("archer"), 0, 150, 1, (byte) 1, (byte) 4, (byte) 8, 90, 200, new Bomb("magic.txt", image("magic")), (byte) 1);
      this.party[2] = new BattleUnit("healer.txt", image("healer"), 0, 150, 1, (byte) 2, (byte) 4, (byte) 10, 30, 200, new Bomb("magic.txt", image("magic")), (byte) 2);
   }

   private void newGame() {
      this.newParty();
      this.openMap(80, 88, 0, 0);
   }

   /**
    * Loads the world map with the camera at cameraX, cameraY, the player at x, y on screen and the
    * map enemies from their table.
    */
   private void openMap(int x, int y, int cameraX, int cameraY) {
      this.map = new TileMap(screenWidth, screenHeight, 16, 8);
      this.map.cameraX = cameraX;
      this.map.cameraY = cameraY;
      this.map.loadMap("world.map", image("tiles"), 3, true);
      this.player = new Player2("player.txt", image("player"), x, y);
      this.bubble = new Bomb("bubble.txt", image("bubble"));
      this.chestTable = table("chests.txt");
      int[] rows = table("enemies.txt");
      this.enemies = new Enemy[rows.length / 4];
      this.enemyGroups = new byte[this.enemies.length];
      Image enemyImage = image("enemy");
      for (int i = 0; i < this.enemies.length; ++i) {
         this.enemies[i] = new Enemy("enemy.txt", enemyImage, (byte) rows[i * 4], rows[i * 4 + 1], rows[i * 4 + 2], (byte) 0);
         this.enemyGroups[i] = (byte) rows[i * 4 + 3];
      }
      this.foe = null;
      this.heldDirection = 0;
      this.music.stop();
      this.screen = 1;
   }

   public synchronized void tick() {
      switch (this.screen) {
      case 1:
         this.tickMap();
         break;
      case 2:
         this.tickBattle();
         break;
      default:
         break;
      }
   }

   private void tickMap() {
      if (this.foe != null) {
         // The alert bubble has played once drawCarried clears stunned.
         if (this.foe.stunned == 0) {
            this.startBattle();
         }
         return;
      }
      this.player.autoTurn = this.heldDirection;
      this.player.updateDirection(this.map, true);
      for (int i = 0; i < this.enemies.length; ++i) {
         Enemy enemy = this.enemies[i];
         if (enemy.kind == 0) {
            enemy.chasePlayer(this.player, this.map);
         }
         if (this.foe == null && enemy.collides(this.player, this.map)) {
            enemy.stunned = 1;
            this.bubble.frame = 0;
            this.bubble.frameTime = 0;
            this.battleGroup = this.enemyGroups[i];
            this.foe = enemy;
         }
      }
   }

   /**
    * Chest codes 8 and up on layer 1 index the chest table (type, slot, index, power, level); the
    * item goes to the first party bag with room and the chest becomes code 7, open.
    */
   private void openChest() {
      int code = this.player.neighborTile(this.map, 1);
      if (code < 8) {
         return;
      }
      for (int member = 0; member < this.party.length; ++member) {
         Unit[] bag = this.party[member].bagItems;
         for (int i = 0; i < bag.length; ++i) {
            if (bag[i] == null) {
               int at = (code - 8) * 5;
               bag[i] = new Unit(this.chestTable[at], this.chestTable[at + 1], this.chestTable[at + 2], this.chestTable[at + 3], this.chestTable[at + 4]);
               this.emptyChest(code);
               this.player.holding = 1;
               this.bubble.frame = 1;
               this.bubble.frameTime = 0;
               return;
            }
         }
      }
      this.message = this.words[6];
   }

   private void emptyChest(int code) {
      byte[][] walls = this.map.tileLayers[1];
      for (int row = 0; row < walls.length; ++row) {
         for (int col = 0; col < walls[row].length; ++col) {
            if (walls[row][col] == code) {
               walls[row][col] = 7;
            }
         }
      }
   }

   private void startBattle() {
      this.screen = 2;
   }

   private void tickBattle() {
      this.endBattle();
   }

   /**
    * Back on the map after a won battle: the enemy met sleeps and waits before it can meet again.
    */
   private void endBattle() {
      this.foe.sleeping = true;
      this.foe.cooldown = 60;
      this.foe = null;
      this.screen = 1;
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
      case 1:
         if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
            this.heldDirection = (byte) (action == UP ? 1 : action == DOWN ? 2 : action == LEFT ? 3 : 4);
         } else if (action == FIRE && this.foe == null && this.player.holding == 0) {
            this.message = null;
            this.openChest();
         }
         break;
      default:
         break;
      }
   }

   protected synchronized void keyReleased(int keyCode) {
      this.heldDirection = 0;
   }

   private void chooseTitle() {
      this.message = null;
      if (this.menuIndex == 0) {
         this.newGame();
      } else if (this.menuIndex == 2) {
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
      case 1:
         this.paintMap(g);
         break;
      default:
         break;
      }
      if (this.message != null) {
         g.setColor(255, 255, 255);
         g.drawString(this.message, screenWidth / 2, screenHeight - 30, Graphics.TOP | Graphics.HCENTER);
      }
   }

   /**
    * Layers 0 and 1 under the sprites, layer 2 over them.
    */
   private void paintMap(Graphics g) {
      this.map.drawLayer(g, 0, 0, 0);
      this.map.drawLayer(g, 0, 0, 1);
      for (int i = 0; i < this.enemies.length; ++i) {
         this.enemies[i].draw(g, this.map, this.player, null);
      }
      this.player.draw(g, this.map, (byte) 0, null);
      this.player.drawCarried(g, this.bubble, this.map, true);
      if (this.foe != null) {
         this.foe.drawCarried(g, this.bubble, this.map, true);
      }
      this.map.drawLayer(g, 0, 0, 2);
   }
}
