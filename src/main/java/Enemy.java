/*
 * Enemies live in map coordinates and meet the player, whose position is screen-space, by adding
 * or subtracting the TileMap camera. Kinds 1 to 4 patrol a straight line from inside draw, while
 * chasePlayer steps toward a nearby player or else wanders in a box of side range around the spawn
 * point. collides is the per-frame tick: it counts down the blink cooldown and the sleep of kind
 * 0, then reports overlap with the player. drawCarried shows a bomb above a stunned enemy and
 * clears stunned once the bomb animation ends.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy extends Sprite {
   public byte frame;
   public byte stepCount;
   public byte sleepTimer;
   public byte kind;
   public byte wanderDir;
   public byte cooldown;
   public byte stunned;
   public byte mode;
   /**
    * Side of the wander box and reach of the chase test, in pixels.
    */
   public byte range = 80;
   public int homeX;
   public int homeY;
   public Random rng;
   public boolean reversing;
   public boolean sleeping;
   public String[] lines;
   public String[] alternates;
   private int tileRow;
   private int tileCol;

   public Enemy(String resource, Image image, byte kind, int x, int y, byte variant) {
      super(resource, image);
      this.kind = kind;
      this.posX = x;
      this.posY = y;
      this.rng = new Random();
      // Home is the top-left corner of a box centred on the spawn point: spawning at (200, 120)
      // with range 80 gives home (160, 80) and a box from x 160 to 240 and y 80 to 160.
      this.homeX = this.posX - this.range / 2;
      this.homeY = this.posY - this.range / 2;
   }

   public final void draw(Graphics graphics, TileMap map, Player2 player, Image image) {
      // While cooldown runs the enemy is drawn only on even values, so it blinks; a sleeping enemy
      // is neither drawn nor moved by its patrol.
      if (!this.sleeping && this.cooldown % 2 == 0) {
         graphics.setColor(75, 77, 82);
         graphics.fillArc(this.hitX(0) - map.cameraX, this.hitY(0) - map.cameraY, this.hitWidth(0), this.hitHeight(0), 0, 360);
         this.setFrame(this.frame);
         this.nextFrame();
         this.paintAt(graphics, this.posX - map.cameraX, this.posY - map.cameraY, image);
         if (this.kind > 0 && this.kind < 5) {
            this.animate(player, map);
         }

      }
   }

   public final void drawCarried(Graphics graphics, Bomb bomb, TileMap map, boolean finishAnimation) {
      if (this.stunned != 0) {
         bomb.draw(graphics, map, this.posX, this.posY - 16, true);
         bomb.advance();
      }

      // Cleared only when the caller asks and the bomb shows its last frame; resetting frameTime
      // makes the next bomb start from its first frame.
      if (finishAnimation && this.stunned != 0 && bomb.isAtEnd()) {
         this.stunned = 0;
         bomb.frameTime = 0;
      }

   }

   private void tickWander() {
      // A new random direction from 0 to 3 is picked once stepCount passes 10, so every 11 calls.
      ++this.stepCount;
      if (this.stepCount > 10) {
         this.stepCount = 0;
         this.wanderDir = (byte)this.randomRange(0, 3);
      }

   }

   /**
    * Kinds 1 to 4 pace one way for 90 unblocked steps, then back the same count. Steps are not
    * counted while touching the player. collides is false while the cooldown runs and is not
    * called then, as it would tick the cooldown again in the frame the canvas already ticked.
    */
   private void animate(Player2 player, TileMap map) {
      if (!this.reversing) {
         if (this.cooldown > 0 || !this.collides(player, map)) {
            // Kind 1 steps 2 pixels down, kind 2 2 right, kind 3 4 left and kind 4 4 down, so
            // kinds 3 and 4 cover twice the distance per leg.
            if (this.kind == 1) {
               this.frame = 1;
               this.posY += 2;
            } else if (this.kind == 2) {
               this.frame = 5;
               this.posX += 2;
            } else if (this.kind == 3) {
               this.frame = 1;
               this.posX -= 4;
            } else if (this.kind == 4) {
               this.frame = 1;
               this.posY += 4;
            }

            ++this.stepCount;
         }

         if (this.stepCount > 90) {
            this.reversing = true;
         }
      } else {
         if (this.cooldown > 0 || !this.collides(player, map)) {
            if (this.kind == 1) {
               this.frame = 3;
               this.posY -= 2;
            } else if (this.kind == 2) {
               this.frame = 6;
               this.posX -= 2;
            } else if (this.kind == 3) {
               this.frame = 3;
               this.posX += 4;
            } else if (this.kind == 4) {
               this.frame = 3;
               this.posY -= 4;
            }

            --this.stepCount;
         }

         if (this.stepCount == 0) {
            this.reversing = false;
         }
      }

      // Touching the player with no cooldown, kinds 1 and 2 face by player.dir: dir 0 shows frame
      // 2, dirs 2 and 6 frame 0, dir 4 frame 4; other dirs keep the walking frame. Cooldown is 0
      // here, so this collides call does not tick it.
      if ((this.kind == 1 || this.kind == 2) && this.cooldown == 0 && this.collides(player, map)) {
         switch(player.dir) {
         case 0:
            this.frame = 2;
            break;
         case 1:
         case 3:
         case 5:
         default:
            break;
         case 2:
         case 6:
            this.frame = 0;
            break;
         case 4:
            this.frame = 4;
         }
      }

      if (this.kind == 3 || this.kind == 4) {
         // Kinds 3 and 4 have two facings: dirs 0 and 6 show frame 0, dirs 2 and 4 frame 2.
         if (this.cooldown == 0 && this.collides(player, map)) {
            switch(player.dir) {
            case 0:
            case 6:
               this.frame = 0;
               break;
            case 1:
            case 3:
            case 5:
            case 7:
            default:
               break;
            case 2:
            case 4:
               this.frame = 2;
            }
         }

      }
   }

   private int tileAhead(TileMap map, int layerIndex) {
      // Cell of hit box 1 in 16-pixel tiles, with no camera since enemy coordinates are map-space.
      // wanderDir 0 looks up, 1 down, 2 left, 3 right; 0 comes back when no direction has a
      // neighbour in range.
      this.tileRow = this.hitY(1) / 16;
      this.tileCol = this.hitX(1) / 16;
      // a neighbour outside the map falls through to the next direction
      switch(this.wanderDir) {
      case 0:
         if (this.tileRow > 0 && this.tileCol >= 0 && this.tileCol < map.mapWidth - 1) {
            return map.tileLayers[layerIndex][this.tileRow - 1][this.tileCol];
         }
      case 1:
         if (this.tileRow < map.mapHeight - 1 && this.tileCol >= 0 && this.tileCol < map.mapWidth - 1) {
            return map.tileLayers[layerIndex][this.tileRow + 1][this.tileCol];
         }
      case 2:
         if (this.tileCol > 0 && this.tileRow > 0 && this.tileRow < map.mapHeight - 1) {
            return map.tileLayers[layerIndex][this.tileRow][this.tileCol - 1];
         }
      case 3:
         if (this.tileCol < map.mapWidth - 1 && this.tileRow > 0 && this.tileRow < map.mapHeight - 1) {
            return map.tileLayers[layerIndex][this.tileRow][this.tileCol + 1];
         }
         break;
      default:
         break;
      }
      return 0;
   }

   public final void chasePlayer(Player2 player, TileMap map) {
      if (!this.sleeping) {
         // Player position plus camera is its map position; the player is chased only when within
         // range on both axes.
         if (Math.abs(player.posX + map.cameraX - this.posX) < this.range && Math.abs(player.posY + map.cameraY - this.posY) < this.range) {
            // Frame 3 when the player is right of and above the enemy, frame 1 otherwise.
            if (player.posX + map.cameraX - this.posX > 0 && player.posY + map.cameraY - this.posY < 0) {
               this.frame = 3;
            } else {
               this.frame = 1;
            }

            // Movement needs the enemy strictly inside the map and the layer 1 tile ahead in
            // wanderDir to differ from 1.
            if (this.posX > 0 && this.posY > 0 && this.posX < map.mapWidth * 16 && this.posY < map.mapHeight * 16 && this.tileAhead(map, 1) != 1) {
               // Each call closes a sixteenth of the gap, truncated toward zero: a gap of 50
               // pixels moves 3, and a gap under 16 moves nothing on that axis.
               this.posX -= (this.posX - player.posX - map.cameraX) / 16;
               this.posY -= (this.posY - player.posY - map.cameraY) / 16;
               return;
            }
         } else {
            this.tickWander();
            if (this.posX > 0 && this.posY > 0 && this.posX < map.mapWidth * 16 && this.posY < map.mapHeight * 16 && this.tileAhead(map, 1) != 1) {
               switch(this.wanderDir) {
               case 0:
                  this.frame = 3;
                  // At the box edge the enemy stays put and only turns to an idle frame until
                  // tickWander picks another direction.
                  if (this.posY > this.homeY) {
                     this.posY -= 2;
                     return;
                  }

                  this.frame = 2;
                  break;
               case 1:
                  this.frame = 1;
                  if (this.posY < this.homeY + this.range) {
                     this.posY += 2;
                     return;
                  }

                  this.frame = 0;
                  break;
               case 2:
                  this.frame = 1;
                  if (this.posX > this.homeX) {
                     this.posX -= 2;
                     return;
                  }

                  this.frame = 0;
                  break;
               case 3:
                  this.frame = 3;
                  if (this.posX < this.homeX + this.range) {
                     this.posX += 2;
                     return;
                  }

                  this.frame = 2;
               }

            }
         }
      }
   }

   private int randomRange(int min, int max) {
      // nextInt can be negative and % keeps the sign, so abs folds it into range: for 0 to 3, -7 %
      // 4 is -3, giving 3.
      return Math.abs(this.rng.nextInt() % (max + 1 - min)) + min;
   }

   public final boolean collides(Player2 player, TileMap map) {
      // A cooldown of 1 reaches 0 here, and the overlap test already runs in the same call.
      if (this.cooldown > 0) {
         --this.cooldown;
      }

      // Only kind 0 wakes by itself, once sleepTimer passes 110.
      if (this.sleeping && this.kind == 0) {
         ++this.sleepTimer;
         if (this.sleepTimer > 110) {
            this.sleepTimer = 0;
            this.sleeping = false;
         }
      }

      // Enemy box 1 is moved into screen space by subtracting the camera and tested against the
      // player's hit box 2.
      return !this.sleeping && this.cooldown == 0 && Sprite.overlaps(this.hitX(1) - map.cameraX, this.hitY(1) - map.cameraY, this.hitWidth(1), this.hitHeight(1), player.hitX(2), player.hitY(2), player.hitWidth(2), player.hitHeight(2));
   }
}
