/*
 * Runs the game as one full-screen canvas whose own thread, every 80 ms, advances the current
 * screen, repaints it and waits for the paint to finish. tick, keyPressed, keyReleased and paint
 * are synchronized, so input, game steps and drawing never overlap. The title leads to a new game
 * or a loaded save on the world map. Touching a map enemy starts a battle built from groups.txt; a
 * win pauses and returns to the map, a loss shows game over and then the title. The bag screen
 * edits items, equipment, tactics and skill slots and saves through RecordStoreHelper in the fixed
 * order that loadGame reads back, and the static fields hold battle state that tickBattle and
 * paintBattle read and startBattle resets.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's screen and loop: a full-screen canvas whose thread ticks the current screen and
 * repaints it. Screens: 0 title, 1 world map, 2 battle, 3 bag, 4 game over.
 */
public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Set once in the constructor after full-screen mode is on, so they hold the whole display;
    * every paint clears and clips to this size.
    */
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Not 0 while a team special runs: 2 for kind 1's, 3 for kind 2's.
    */
   public static byte battleTurn;
   /**
    * Counts battle ticks while battleTurn is not 0; nothing in this class resets it.
    */
   public static int animTimer;
   /**
    * tickBattle counts a combo hit each tick this newly equals 30, counts it down by one per tick,
    * and clears comboHits when it reaches 0; paintBattle shows the count while it is above 0.
    */
   public static byte comboTimer;
   /**
    * When not 0, paintBattle draws white lines over the battle: every row for 2, every fourth row
    * otherwise.
    */
   public static byte flashMode;
   /**
    * While grabActive is set, paintBattle outlines the hero, in red when grabEffect is also set.
    */
   public static boolean grabActive;
   public static boolean grabEffect;
   /**
    * Offsets added when drawing the battle ground layer.
    */
   public static byte screenShakeX;
   public static byte screenShakeY;

   public smrMIDlet midlet;
   public loadConfig config;
   public MidiPlayer music;
   /**
    * UI text from text.txt, used by index: 0 to 2 the title menu, 3 no save, 4 defeat, 5 victory,
    * 6 no room, 7 saved, 8 the level label, 9 the combo label, 10 to 12 member names, 13 tactic,
    * 14 skill, 15 save.
    */
   public String[] words;
   public byte screen;
   /**
    * Title cursor, kept between 0 and 2.
    */
   public byte menuIndex;
   /**
    * One line drawn near the bottom over any screen; null shows nothing.
    */
   public String message;
   /**
    * The loop in run stops once this is false; only the title's exit choice clears it.
    */
   public boolean running;
   /**
    * The direction key held on the map: 1 to 4 up, down, left, right, as Player2.autoTurn reads.
    */
   public byte heldDirection;
   public TileMap map;
   public Player2 player;
   /**
    * Parallel arrays: enemyGroups[i] is the groups.txt index fought on touching enemies[i].
    */
   public Enemy[] enemies;
   public byte[] enemyGroups;
   /**
    * One animation shared by the chest pickup (frame 1) and the alert shown over a met enemy
    * (frame 0).
    */
   public Bomb bubble;
   /**
    * The map enemy just met, while its alert bubble plays.
    */
   public Enemy foe;
   public byte battleGroup;
   public BattleUnit[] party;
   /**
    * Five ints per chest, for chest codes 8 and up.
    */
   public int[] chestTable;
   public TileMap field;
   public BattleUnit[] foes;
   /**
    * These three animations are handed to every unit's updateTurn and draw.
    */
   public Bomb effect;
   public Bomb particle;
   public Bomb spark;
   /**
    * Passed to each unit's draw; loaded each battle as digits, crit and heal images.
    */
   public Image[] digitImages;
   /**
    * The hero's walk from the held keys: 1 forward, 2 back, 0 idle.
    */
   public byte heroWalk;
   public int comboHits;
   /**
    * Ticks left of the victory or game-over pause.
    */
   public int endTimer;
   /**
    * The bag screen: the member shown, the cursor over its bag cells, equipment cells, then for
    * the allies their tactic and three skill slots, and the bag index of a potion picked to use.
    */
   public byte bagMember;
   public byte bagCursor;
   /**
    * -1 means no potion picked; otherwise a bag index in pickedOwner's bag, so a potion from one
    * member can be used on another.
    */
   public byte pickedItem = -1;
   public byte pickedOwner;
   /**
    * Loaded on the first openBag and kept afterwards.
    */
   public Image itemImage;
   public Image numberImage;

   public GameCanvas(smrMIDlet midlet) {
      this.midlet = midlet;
      // Full-screen mode comes before getWidth and getHeight so the stored size covers the whole
      // display.
      this.setFullScreenMode(true);
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      this.config = new loadConfig();
      ResourceStrings strings = new ResourceStrings();
      strings.load("text.txt", false);
      this.words = strings.keys;
      this.music = new MidiPlayer();
      this.openTitle();
      // running must be true before the thread starts, or run would leave its loop at once.
      this.running = true;
      new Thread(this).start();
   }

   /**
    * serviceRepaints blocks until paint has run, so each pass is one tick, one complete frame,
    * then an 80 ms sleep; an interruption only cuts the sleep short.
    */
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

   /**
    * Screen 0 has no tick; it only waits for keys while the title music loops.
    */
   private void openTitle() {
      this.screen = 0;
      this.message = null;
      this.menuIndex = 0;
      this.music.loadMidi("/title.mid");
      this.music.play(true, 60);
   }

   /**
    * A missing image prints its name and yields null instead of throwing; callers pass the null
    * on.
    */
   private static Image image(String name) {
      try {
         return Image.createImage("/" + name + ".png");
      } catch (IOException ex) {
         System.out.println("image " + name);
         return null;
      }
   }

   /**
    * The numbers of a ResourceStrings text: tables and sprite data.
    */
   static int[] table(String name) {
      ResourceStrings strings = new ResourceStrings();
      strings.load(name, false);
      int[] values = strings.toIntArray();
      strings.clear();
      return values;
   }

   /**
    * Party kind 0, 1, 2 in that order at the given levels, standing on the battle ground line.
    */
   private void newParty(int[] levels) {
      this.party = new BattleUnit[3];
      // levels is read by kind: levels[0] hero, levels[1] archer, levels[2] healer. Each ally
      // loads its own magic animation and image.
      this.party[0] = new BattleUnit("hero.txt", image("hero"), 20, 150, levels[0], (byte) 0, (byte) 6, (byte) 0, 0, 0, null, (byte) 0);
      this.party[1] = new BattleUnit("archer.txt", image("archer"), 0, 150, levels[1], (byte) 1, (byte) 4, (byte) 8, 90, 400, new Bomb("magic.txt", image("magic")), (byte) 1);
      this.party[2] = new BattleUnit("healer.txt", image("healer"), 0, 150, levels[2], (byte) 2, (byte) 4, (byte) 10, 90, 400, new Bomb("magic.txt", image("magic")), (byte) 2);
   }

   /**
    * A fresh party at level 1, with the player at 80, 88 on screen and the camera at the map
    * origin.
    */
   private void newGame() {
      this.newParty(new int[] {1, 1, 1});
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
      // Each row of enemies.txt holds four numbers: three go to the Enemy constructor and the
      // fourth is the battle group. A partial last row is dropped by the integer division.
      this.enemies = new Enemy[rows.length / 4];
      this.enemyGroups = new byte[this.enemies.length];
      Image enemyImage = image("enemy");
      for (int i = 0; i < this.enemies.length; ++i) {
         this.enemies[i] = new Enemy("enemy.txt", enemyImage, (byte) rows[i * 4], rows[i * 4 + 1], rows[i * 4 + 2], (byte) 0);
         this.enemyGroups[i] = (byte) rows[i * 4 + 3];
      }
      // Clearing foe and the held key makes a loaded or returned map start with no encounter
      // pending and no walk.
      this.foe = null;
      this.heldDirection = 0;
      this.music.stop();
      this.screen = 1;
   }

   /**
    * Only the map, battle and game-over screens change over time; title and bag change only on
    * keys.
    */
   public synchronized void tick() {
      switch (this.screen) {
      case 1:
         this.tickMap();
         break;
      case 2:
         this.tickBattle();
         break;
      case 4:
         this.tickGameOver();
         break;
      default:
         break;
      }
   }

   private void tickMap() {
      // While an encounter is pending the map is frozen: no player move and no enemy step until
      // the bubble is done.
      if (this.foe != null) {
         // The alert bubble has played once drawCarried clears stunned.
         if (this.foe.stunned == 0) {
            this.startBattle();
         }
         return;
      }
      // autoTurn is 0 when no direction key is held.
      this.player.autoTurn = this.heldDirection;
      this.player.updateDirection(this.map, true);
      for (int i = 0; i < this.enemies.length; ++i) {
         Enemy enemy = this.enemies[i];
         // Only kind 0 enemies chase; the rest stay where they are unless their own code moves
         // them.
         if (enemy.kind == 0) {
            enemy.chasePlayer(this.player, this.map);
         }
         // The first enemy touched in a tick claims the encounter; the foe check skips any later
         // touches in the same pass.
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
      // Codes below 8 are floor, walls or the open chest 7, so nothing happens.
      int code = this.player.neighborTile(this.map, 1);
      if (code < 8) {
         return;
      }
      // Party bags are tried in order 0, 1, 2. If all are full the message shows and the chest
      // stays closed.
      for (int member = 0; member < this.party.length; ++member) {
         Unit[] bag = this.party[member].bagItems;
         int free = freeSlot(bag);
         if (free != -1) {
            // Example: code 9 reads chestTable[5] to chestTable[9].
            int at = (code - 8) * 5;
            bag[free] = new Unit(this.chestTable[at], this.chestTable[at + 1], this.chestTable[at + 2], this.chestTable[at + 3], this.chestTable[at + 4]);
            this.emptyChest(code);
            // holding set to 1 blocks further fire presses on the map until it is back to 0.
            this.player.holding = 1;
            this.bubble.frame = 1;
            this.bubble.frameTime = 0;
            return;
         }
      }
      this.message = this.words[6];
   }

   /**
    * Every cell with that code turns into 7, so a chest drawn over several tiles opens everywhere
    * at once; loadGame uses this to reopen saved chests.
    */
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

   /**
    * The group's rows in groups.txt: kind, level, x, speed, cooldown, attack range, sight range,
    * then maxHp, attack, defense, critRate, exp, expReward for setStats. teamIndex is the index in
    * the enemy array; bosses (8 to 11) get their projectile.
    */
   private void startBattle() {
      int[] groups = table("groups.txt");
      int at = 0;
      // Each group is a count followed by count times 13 numbers. Example: if group 0 has 2 foes
      // and group 1 has 1, group 2 starts at 1 + 26 = 27, then 27 + 1 + 13 = 41.
      for (int group = 0; group < this.battleGroup; ++group) {
         at += 1 + groups[at] * 13;
      }
      this.foes = new BattleUnit[groups[at++]];
      for (int i = 0; i < this.foes.length; ++i, at += 13) {
         byte kind = (byte) groups[at];
         // Example: kind 9 loads boss9.txt and boss9.png; every kind below 8 shares foe.
         String name = kind < 8 ? "foe" : "boss" + kind;
         this.foes[i] = new BattleUnit(name + ".txt", image(name), groups[at + 2], 150, groups[at + 1], kind, (byte) groups[at + 3], (byte) groups[at + 4], groups[at + 5], groups[at + 6], kind < 8 ? null : new Bomb("blast.txt", image("blast")), (byte) i);
         int[] stats = new int[6];
         System.arraycopy(groups, at + 7, stats, 0, 6);
         this.foes[i].setStats(stats);
      }
      // Party members line up at x 40, 20 and 0 and lose any leftover action state. hp and mp are
      // not restored, so damage carries over between battles.
      for (int i = 0; i < this.party.length; ++i) {
         BattleUnit member = this.party[i];
         member.posX = 40 - i * 20;
         member.posY = member.groundY;
         member.state = 0;
         member.isAttacking = false;
         member.engaged = false;
         member.invulnerable = false;
         member.specialActive = false;
         member.falling = false;
         member.comboIndex = 0;
         member.comboStates = new byte[5];
      }
      this.field = new TileMap(screenWidth, screenHeight, 16, 8);
      this.field.loadMap("field.map", image("field"), 1, true);
      this.effect = new Bomb("hit.txt", image("hit"));
      this.particle = new Bomb("trail.txt", image("trail"));
      this.spark = new Bomb("spark.txt", image("spark"));
      this.digitImages = new Image[] {image("digits"), image("crit"), image("heal")};
      // The statics are shared battle state, so leftovers from the last battle are cleared before
      // the first tick.
      battleTurn = 0;
      comboTimer = 0;
      flashMode = 0;
      grabActive = false;
      grabEffect = false;
      this.comboHits = 0;
      this.heroWalk = 0;
      this.endTimer = 0;
      this.screen = 2;
   }

   /**
    * Foes count as down by their dead flag, party members by hp. An empty array counts as all
    * down.
    */
   private static boolean allDown(BattleUnit[] units, boolean byFlag) {
      for (int i = 0; i < units.length; ++i) {
         if (byFlag ? !units[i].dead : units[i].hp > 0) {
            return false;
         }
      }
      return true;
   }

   private void tickBattle() {
      // During the end pause living members play their default animation and nothing else updates;
      // when the pause reaches 0 only screen 2 gets here, because a loss has already moved to
      // screen 4.
      if (this.endTimer > 0) {
         for (int i = 0; i < this.party.length; ++i) {
            if (this.party[i].hp > 0) {
               this.party[i].setDefaultState();
               this.party[i].nextFrame();
            }
         }
         if (--this.endTimer == 0) {
            this.endBattle();
         }
         return;
      }
      BattleUnit hero = this.party[0];
      // States 0 to 2 follow the walk keys; from 3 up the hero is busy with its own action and the
      // keys do not override it.
      if (hero.state < 3) {
         hero.state = this.heroWalk;
      }
      // Taken before the updates, so a hit that sets comboTimer to 30 this tick is counted once.
      // Example: 12 becomes 30 and comboHits grows; the same tick lowers it to 29, so the next hit
      // counts again.
      byte lastCombo = comboTimer;
      for (int i = 0; i < this.party.length; ++i) {
         this.party[i].updateTurn(this.foes, this.party, this.effect, this.particle, this.spark, this.field);
      }
      for (int i = 0; i < this.foes.length; ++i) {
         this.foes[i].updateTurn(this.party, this.foes, this.effect, this.particle, this.spark, this.field);
      }
      // A team special holds battleTurn until its caster (party 1 for 2, party 2 for 3) is done.
      if (battleTurn != 0) {
         ++animTimer;
         BattleUnit caster = this.party[battleTurn - 1];
         if (!caster.isAttacking && !caster.engaged) {
            battleTurn = 0;
         }
      }
      if (comboTimer == 30 && lastCombo != 30) {
         ++this.comboHits;
      }
      if (comboTimer > 0 && --comboTimer == 0) {
         this.comboHits = 0;
      }
      // The win is checked first, so a battle where both sides fall in the same tick counts as
      // won.
      if (allDown(this.foes, true)) {
         this.winBattle();
      } else if (allDown(this.party, false)) {
         this.message = this.words[4];
         // 40 ticks at 80 ms is about 3.2 seconds on the game-over screen.
         this.endTimer = 40;
         this.screen = 4;
      }
   }

   /**
    * Every living member gains each enemy's expReward and may level up.
    */
   private void winBattle() {
      for (int i = 0; i < this.party.length; ++i) {
         BattleUnit member = this.party[i];
         if (member.hp > 0) {
            for (int j = 0; j < this.foes.length; ++j) {
               member.exp += this.foes[j].expReward;
            }
            // Members at 0 hp get no exp. Example: two foes rewarding 5 and 8 give each living
            // member 13.
            member.checkLevelUp(6, true);
         }
      }
      // Cleared so no team special holds over into the pause.
      battleTurn = 0;
      this.message = this.words[5];
      this.endTimer = 40;
   }

   private void tickGameOver() {
      // After the pause the title opens; newGame or loadGame then rebuilds the party and the map.
      if (--this.endTimer == 0) {
         this.openTitle();
      }
   }

   /**
    * Back on the map after a won battle: the enemy met sleeps and waits before it can meet again.
    */
   private void endBattle() {
      // Only a won battle gets here, so hp and mp stay as the battle left them.
      this.foe.sleeping = true;
      this.foe.cooldown = 60;
      this.foe = null;
      this.message = null;
      this.screen = 1;
   }

   protected synchronized void keyPressed(int keyCode) {
      // Codes below -5 (the soft keys) and number keys map to action 0, so they act only through
      // their raw codes and never as directions or fire.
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
            // The direction stays held until any key is released.
            this.heldDirection = (byte) (action == UP ? 1 : action == DOWN ? 2 : action == LEFT ? 3 : 4);
         } else if (action == FIRE && this.foe == null && this.player.holding == 0) {
            this.message = null;
            this.openChest();
         } else if (keyCode == -6 && this.foe == null) {
            this.openBag();
         }
         break;
      case 2:
         this.pressBattle(keyCode, action);
         break;
      case 3:
         this.pressBag(keyCode, action);
         break;
      default:
         break;
      }
   }

   /**
    * Left and right walk the hero, fire queues its combo, keys 1 to 3 cast its skill slots when mp
    * pays for them.
    */
   private void pressBattle(int keyCode, int action) {
      BattleUnit hero = this.party[0];
      if (action == RIGHT || action == LEFT) {
         // 1 walks right, 2 walks left, matching heroWalk's forward and back.
         this.heroWalk = (byte) (action == RIGHT ? 1 : 2);
      } else if (action == FIRE) {
         hero.queueCombo();
      } else if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM3 && hero.hp > 0 && !hero.isAttacking) {
         byte skill = hero.skillSlots[keyCode - KEY_NUM1];
         if (skill != -1 && hero.mp >= hero.attackCosts[skill]) {
            hero.attackType = skill;
            hero.isAttacking = true;
            hero.mp -= hero.attackCosts[skill];
         }
      }
   }

   private void openBag() {
      if (this.itemImage == null) {
         this.itemImage = image("items");
         this.numberImage = image("numbers");
      }
      // heldDirection is cleared so the player does not resume walking when the map comes back.
      this.heldDirection = 0;
      this.bagCursor = 0;
      this.pickedItem = -1;
      this.message = null;
      this.screen = 3;
   }

   /**
    * The member's cells and, for an ally, its tactic and skill slots, then the save row.
    */
   private int bagRows() {
      BattleUnit member = this.party[this.bagMember];
      // Example: an ally with 6 bag cells and 3 equipment cells has 6 + 3 + 4 + 1 = 14 rows, and
      // row 13 is save; the hero has no tactic or skill rows.
      return member.bagItems.length + member.equipSlots.length + (member.kind == 0 ? 0 : 4) + 1;
   }

   /**
    * Left and right change the member shown (or, with a potion picked, the member it is used on),
    * up and down move the cursor, fire acts on the cell under it and the right soft key closes.
    */
   private void pressBag(int keyCode, int action) {
      this.message = null;
      // Closing leaves bagMember as it was; pickedItem is cleared by the next openBag.
      if (keyCode == -7) {
         this.screen = 1;
      } else if (action == LEFT || action == RIGHT) {
         // Adding 2 modulo 3 steps back one member: from 0 to 2, from 2 to 1.
         this.bagMember = (byte) ((this.bagMember + (action == LEFT ? 2 : 1)) % 3);
         this.bagCursor = 0;
      } else if (action == UP && this.bagCursor > 0 && this.pickedItem == -1) {
         --this.bagCursor;
      } else if (action == DOWN && this.bagCursor < this.bagRows() - 1 && this.pickedItem == -1) {
         ++this.bagCursor;
      } else if (action == FIRE) {
         this.chooseBag();
      }
   }

   private void chooseBag() {
      BattleUnit member = this.party[this.bagMember];
      Unit[] bag = member.bagItems;
      int cell = this.bagCursor;
      // Each later branch subtracts the previous section's size from cell, so cell becomes an
      // index within its own section. The save row is caught first; for the hero it sits right
      // after the equipment cells.
      if (this.pickedItem == -1 && cell == this.bagRows() - 1) {
         this.saveGame();
         this.message = this.words[7];
      } else if (this.pickedItem != -1) {
         Unit[] ownerBag = this.party[this.pickedOwner].bagItems;
         // The potion acts on the member shown, not its owner, and is removed once its timer is 0
         // or less.
         ownerBag[this.pickedItem].applyEffect(member);
         if (ownerBag[this.pickedItem].timer <= 0) {
            ownerBag[this.pickedItem] = null;
         }
         this.pickedItem = -1;
      } else if (cell < bag.length) {
         // Type 1 items are picked for use; any other item moves to the first free equipment cell
         // and its effect is applied there. With every equipment cell full nothing happens.
         if (bag[cell] != null && bag[cell].type == 1) {
            this.pickedItem = (byte) cell;
            this.pickedOwner = this.bagMember;
         } else if (bag[cell] != null) {
            int slot = freeSlot(member.equipSlots);
            if (slot != -1) {
               member.equipSlots[slot] = bag[cell];
               bag[cell] = null;
               member.applyEquipment(member.equipSlots, slot, true);
            }
         }
      } else if ((cell -= bag.length) < member.equipSlots.length) {
         if (member.equipSlots[cell] != null) {
            int free = freeSlot(bag);
            if (free == -1) {
               this.message = this.words[6];
            } else {
               // The effect is removed before the item leaves the cell; a full bag keeps the item
               // equipped and shows the no-room message.
               member.applyEquipment(member.equipSlots, cell, false);
               bag[free] = member.equipSlots[cell];
               member.equipSlots[cell] = null;
            }
         }
      } else if ((cell -= member.equipSlots.length) == 0) {
         // Tactics cycle 0, 1, 2, 3, then back to 0.
         member.aiMode = (byte) ((member.aiMode + 1) % 4);
      } else {
         // Kind 1 knows the skills up to level / 4 (6 at most), kind 2 those below level / 3.
         int known = member.kind == 1 ? Math.min(member.level / 4, 6) : Math.min(member.level / 3 - 1, 8);
         // Each press moves the slot to the next skill, and past the last known one it goes back
         // to empty. Example: kind 1 at level 10 knows 2, so the slot goes -1, 0, 1, 2, -1.
         byte skill = (byte) (member.skillSlots[cell - 1] + 1);
         member.skillSlots[cell - 1] = skill > known ? -1 : skill;
      }
   }

   /**
    * Sizes the store for the whole party, the map enemies and the four chests: per member four
    * ints and two byte entries, per bag or equipment cell one six-byte entry, and the map's own.
    */
   private RecordStoreHelper store(int enemyCount) {
      int cells = 0;
      for (int i = 0; i < this.party.length; ++i) {
         cells += this.party[i].bagItems.length + this.party[i].equipSlots.length;
      }
      RecordStoreHelper store = new RecordStoreHelper("smr");
      // Four ints per member (level, exp, hp, mp) plus the player's x, y and the camera's x, y;
      // for three members that is 16.
      int ints = this.party.length * 4 + 4;
      store.allocate(ints, this.party.length * 4 + cells * 6 + enemyCount + 4, 0, ints, this.party.length * 2 + cells + 2, 0);
      return store;
   }

   private static void writeItems(RecordStoreHelper store, Unit[] items) {
      for (int i = 0; i < items.length; ++i) {
         Unit item = items[i];
         // An empty cell is still written as a six-byte entry with type -1, so every cell keeps
         // its place in the read order.
         store.writeBytes(item == null ? new byte[] {-1, 0, 0, 0, 0, 0} : new byte[] {item.type, item.slot, item.index, item.power, item.level, item.timer});
      }
   }

   private static void readItems(RecordStoreHelper store, Unit[] items) {
      for (int i = 0; i < items.length; ++i) {
         byte[] item = store.readBytes();
         // A type of -1 leaves the cell as the fresh party has it; the timer is set after
         // construction because the constructor does not take it.
         if (item[0] != -1) {
            items[i] = new Unit(item[0], item[1], item[2], item[3], item[4]);
            items[i].timer = item[5];
         }
      }
   }

   private void saveGame() {
      // Everything written here is read back by loadGame in this order; adding or moving a field
      // means changing both.
      RecordStoreHelper store = this.store(this.enemies.length);
      for (int i = 0; i < this.party.length; ++i) {
         BattleUnit member = this.party[i];
         store.writeInt(member.level);
         store.writeInt(member.exp);
         store.writeInt(member.hp);
         store.writeInt(member.mp);
         store.writeByte(member.aiMode);
         store.writeBytes(member.skillSlots);
         writeItems(store, member.bagItems);
         writeItems(store, member.equipSlots);
      }
      store.writeInt(this.player.posX);
      store.writeInt(this.player.posY);
      store.writeInt(this.map.cameraX);
      store.writeInt(this.map.cameraY);
      byte[] sleeping = new byte[this.enemies.length];
      for (int i = 0; i < sleeping.length; ++i) {
         sleeping[i] = (byte) (this.enemies[i].sleeping ? 1 : 0);
      }
      store.writeBytes(sleeping);
      // Each chest code still on layer 1 is zeroed, so only opened chests keep their code.
      // Example: only chest 9 opened gives 0, 9, 0, 0.
      byte[] chests = {8, 9, 10, 11};
      byte[][] walls = this.map.tileLayers[1];
      for (int row = 0; row < walls.length; ++row) {
         for (int col = 0; col < walls[row].length; ++col) {
            if (walls[row][col] >= 8) {
               chests[walls[row][col] - 8] = 0;
            }
         }
      }
      store.writeBytes(chests);
      store.save();
   }

   /**
    * Reads back in saveGame's order: the party is rebuilt at its levels with its equipment put
    * back through applyEquipment, then the map opens where it was saved.
    */
   private void loadGame() {
      // The store is sized from a party; the saved one is built once its levels are read.
      this.newParty(new int[] {1, 1, 1});
      // The map is not loaded yet, so the enemy count comes from enemies.txt.
      RecordStoreHelper store = this.store(table("enemies.txt").length / 4);
      store.load();
      int[] values = new int[12];
      for (int i = 0; i < values.length; ++i) {
         values[i] = store.readInt();
      }
      // The values are grouped four per member: for member 1, level is values[4], exp values[5],
      // hp values[6] and mp values[7].
      this.newParty(new int[] {values[0], values[4], values[8]});
      for (int i = 0; i < this.party.length; ++i) {
         BattleUnit member = this.party[i];
         member.exp = values[i * 4 + 1];
         member.aiMode = store.readByte();
         member.skillSlots = store.readBytes();
         readItems(store, member.bagItems);
         readItems(store, member.equipSlots);
         for (int slot = 0; slot < member.equipSlots.length; ++slot) {
            if (member.equipSlots[slot] != null) {
               member.applyEquipment(member.equipSlots, slot, true);
            }
         }
         // hp and mp are set after the equipment is applied, so the saved values are the ones that
         // stay.
         member.hp = values[i * 4 + 2];
         member.mp = values[i * 4 + 3];
      }
      int x = store.readInt();
      int y = store.readInt();
      int cameraX = store.readInt();
      // The two camera values are read in order: cameraX first, then the last int as an argument.
      this.openMap(x, y, cameraX, store.readInt());
      // openMap has just built fresh enemies, so their sleeping flags are set only after it.
      byte[] sleeping = store.readBytes();
      for (int i = 0; i < sleeping.length; ++i) {
         this.enemies[i].sleeping = sleeping[i] != 0;
      }
      byte[] chests = store.readBytes();
      // The fresh map has every chest closed; each saved nonzero code is opened again.
      for (int i = 0; i < chests.length; ++i) {
         if (chests[i] != 0) {
            this.emptyChest(chests[i]);
         }
      }
   }

   /**
    * Index of the first null cell, or -1 when every cell is filled.
    */
   private static int freeSlot(Unit[] items) {
      for (int i = 0; i < items.length; ++i) {
         if (items[i] == null) {
            return i;
         }
      }
      return -1;
   }

   protected synchronized void keyReleased(int keyCode) {
      // Releasing any key stops both kinds of walk, even while another direction key is still
      // down.
      this.heldDirection = 0;
      this.heroWalk = 0;
   }

   private void chooseTitle() {
      this.message = null;
      if (this.menuIndex == 0) {
         this.newGame();
      } else if (this.menuIndex == 1) {
         // An empty store shows the no-save message and stays on the title.
         if (new RecordStoreHelper("smr").openIsEmpty()) {
            this.message = this.words[3];
         } else {
            this.loadGame();
         }
      } else if (this.menuIndex == 2) {
         // The loop and the music are stopped before the app exits.
         this.running = false;
         this.music.stop();
         this.midlet.exitApp();
      }
   }

   protected synchronized void paint(Graphics g) {
      // Full clip and a black clear on every frame; the game-over screen draws only this and the
      // message.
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
      case 2:
         this.paintBattle(g);
         break;
      case 3:
         this.paintBag(g);
         break;
      default:
         break;
      }
      // The message goes last, so it lies over whichever screen is shown.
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

   private void paintBattle(Graphics g) {
      // Foes are drawn before the party, so party members cover them.
      this.field.drawLayer(g, screenShakeX, screenShakeY, 0);
      for (int i = 0; i < this.foes.length; ++i) {
         this.paintUnit(g, this.foes[i]);
      }
      for (int i = 0; i < this.party.length; ++i) {
         this.paintUnit(g, this.party[i]);
         g.setColor(255, 255, 255);
         // One 58-pixel status column per member: level, then hp and mp bars.
         g.drawString(this.words[8] + " " + this.party[i].level, 2 + i * 58, 2, Graphics.TOP | Graphics.LEFT);
         this.party[i].drawHpBar(g, 2 + i * 58, 16, null, 50, false);
         this.party[i].drawMpBar(g, 2 + i * 58, 22, null, 50, false);
      }
      if (comboTimer > 0) {
         g.setColor(255, 255, 0);
         g.drawString(this.comboHits + " " + this.words[9], screenWidth - 4, 34, Graphics.TOP | Graphics.RIGHT);
      }
      BattleUnit hero = this.party[0];
      if (grabActive) {
         g.setColor(grabEffect ? 0xff0000 : 0xffffff);
         // Unit positions are field coordinates, so the camera is subtracted to get screen
         // coordinates.
         g.drawRect(hero.posX - this.field.cameraX - 2, hero.posY - this.field.cameraY - 2, hero.spriteWidth() + 4, hero.spriteHeight() + 4);
      }
      if (flashMode != 0) {
         g.setColor(255, 255, 255);
         for (int y = 0; y < screenHeight; y += flashMode == 2 ? 1 : 4) {
            g.drawLine(0, y, screenWidth, y);
         }
      }
   }

   private void paintUnit(Graphics g, BattleUnit unit) {
      unit.draw(g, this.field, this.effect, this.digitImages, this.particle, this.spark, null);
      // The full clip is restored after each unit's draw, before anything else is drawn.
      g.setClip(0, 0, screenWidth, screenHeight);
      unit.drawLevelUp(g, this.field);
      // Only foes (kinds above 2) get a small bar 8 pixels above them; the party's bars are in the
      // top status.
      if (unit.kind > 2 && !unit.dead) {
         unit.drawHpBar(g, unit.posX - this.field.cameraX, unit.posY - this.field.cameraY - 8, null, 24, false);
      }
   }

   /**
    * Paints the member shown and all of its rows, with the cursor on row bagCursor.
    */
   private void paintBag(Graphics g) {
      BattleUnit member = this.party[this.bagMember];
      g.setColor(255, 255, 255);
      g.drawString(this.words[10 + this.bagMember] + "  " + this.words[8] + " " + member.level, 4, 2, Graphics.TOP | Graphics.LEFT);
      member.drawHpBar(g, 4, 26, this.numberImage, 0, true);
      member.drawMpBar(g, 64, 26, this.numberImage, 0, true);
      member.drawExp(g, 124, 26, this.numberImage);
      g.setClip(0, 0, screenWidth, screenHeight);
      int rows = this.bagRows();
      for (int i = 0; i < rows; ++i) {
         // bag cells, then equipment cells a row lower, then the tactic and skill slots as text
         int cell = i - member.bagItems.length;
         // Bag cells run at y 40 and equipment cells at y 60 in 20-pixel steps, the tactic at x 4,
         // y 84, and skill slots at y 104 in 40-pixel steps. Example: with 3 equipment cells,
         // skill slot 1 is cell 5 and sits at x 4 + 40 = 44.
         int x = 4 + (cell < 0 ? i * 20 : cell < member.equipSlots.length ? cell * 20 : cell == member.equipSlots.length ? 0 : (cell - member.equipSlots.length - 1) * 40);
         int y = cell < 0 ? 40 : cell < member.equipSlots.length ? 60 : cell == member.equipSlots.length ? 84 : 104;
         String text = null;
         // The last row is always save and overrides any position worked out above.
         if (i == rows - 1) {
            x = 4;
            y = 124;
            text = this.words[15];
         } else if (cell == member.equipSlots.length) {
            text = this.words[13] + " " + member.aiMode;
         } else if (cell > member.equipSlots.length) {
            byte skill = member.skillSlots[cell - member.equipSlots.length - 1];
            text = this.words[14] + " " + (skill == -1 ? "-" : String.valueOf(skill));
         }
         // The cursor row is yellow, or green while a potion is picked; the other rows are grey.
         g.setColor(i != this.bagCursor ? 0x606060 : this.pickedItem == -1 ? 0xffff00 : 0x00ff00);
         // Item cells always get a box; text rows only when the cursor is on them.
         if (i == this.bagCursor || text == null) {
            g.drawRect(x - 2, y - 2, text == null ? 12 : g.getFont().stringWidth(text) + 3, text == null ? 12 : 16);
         }
         Unit item = cell < 0 ? member.bagItems[i] : cell < member.equipSlots.length ? member.equipSlots[cell] : null;
         if (item != null) {
            item.draw(g, this.itemImage, x, y);
            g.setClip(0, 0, screenWidth, screenHeight);
         }
         if (text != null) {
            g.setColor(255, 255, 255);
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
         }
      }
   }
}
