/*
 * The player is kept in screen coordinates; adding the TileMap camera gives its map position. dir
 * holds 0, 2, 4, 6 as resting facings that double as frames (down, up, left, right), 1, 3, 5, 7 as
 * moves those ways, and 100 as a parked move. Each frame updateDirection turns an autoTurn request
 * (1 up, 2 down, 3 left, 4 right) into a move, and alignAndTurn walks the player, or scrolls the
 * map once it nears mid-screen, until hit box 1 lands on a 16-pixel tile boundary.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player2 extends Sprite {
   public byte speed;
   public byte dir;
   public byte autoTurn;
   public boolean turning;
   public boolean stopped;
   public byte holding;
   private byte savedDir;
   private int tileRow;
   private int tileCol;

   public Player2(String resource, Image image, int x, int y) {
      super(resource, image);
      // Pixels per step; also handed to moveCamera so scrolling and walking advance at the same
      // rate.
      this.speed = 8;
      this.enabled = true;
      this.posX = x;
      this.posY = y;
      this.dir = 0;
   }

   public final void draw(Graphics graphics, TileMap map, byte offsetY, Image image) {
      if (!this.stopped) {
         // The layer count is tested first so layer 2 is read only on three-layer maps; there the
         // shadow hides while the layer 2 tile under hit box 1 is non-zero.
         if (map.tileLayers.length != 3 || this.layerTile(map, 2) == 0 || map.tileLayers.length != 3) {
            graphics.setColor(75, 77, 82);
            if (this.hitWidth(0) > 5) {
               graphics.fillArc(this.hitX(0), this.hitY(0), this.hitWidth(0), this.hitHeight(0), 0, 360);
            }
         }

         // A parked move has no frame of its own, so the last frame stays.
         if (this.dir != 100) {
            this.setFrame(this.dir);
         }

         this.nextFrame();
         this.paintAt(graphics, this.posX, this.posY + offsetY, image);
      }
   }

   public final void drawCarried(Graphics graphics, Bomb bomb, TileMap map, boolean finishAnimation) {
      if (this.holding != 0) {
         bomb.draw(graphics, map, this.posX + map.cameraX, this.posY + map.cameraY - 16, true);
         bomb.advance();
      }

      if (finishAnimation && this.holding != 0 && bomb.isAtEnd()) {
         this.holding = 0;
         bomb.frameTime = 0;
      }

   }

   private void applyPending() {
      // Moves drop to the resting facing of the same direction, 100 resumes from savedDir, resting
      // values stay.
      switch(this.dir) {
      case 1:
         this.dir = 0;
         return;
      case 3:
         this.dir = 2;
         return;
      case 5:
         this.dir = 4;
         return;
      case 7:
         this.dir = 6;
         return;
      case 100:
         this.dir = toFrame(this.savedDir);
         return;
      default:
      }
   }

   private static byte toFrame(int direction) {
      switch(direction) {
      case 1:
         return 0;
      case 3:
         return 2;
      case 5:
         return 4;
      case 7:
         return 6;
      default:
         return 0;
      }
   }

   private void chooseMove(TileMap map) {
      switch(this.dir) {
      case 1:
         // Scrolls down instead of walking once the map continues below and posY plus half the box
         // height, in 16-pixel steps, reaches half the screen likewise rounded: with a 208-pixel
         // screen and a 40-pixel box, 208/32*16 is 96 and 40/32*16 is 16, so from posY 80.
         if ((this.posY + this.spriteHeight() >= GameCanvas.screenHeight || map.mapHeight * 16 - map.cameraY > GameCanvas.screenHeight) && this.posY + this.hitHeight(0) / 32 * 16 >= GameCanvas.screenHeight / 32 * 16) {
            map.direction = 20;
            return;
         }

         this.posY += this.speed;
         return;
      case 3:
         // Walks up while the camera is at the top and the player is below y 0, or while still in
         // the lower half; otherwise scrolls up.
         if (this.posY > 0 && map.cameraY <= 0 || this.posY + this.hitHeight(0) / 32 * 16 >= GameCanvas.screenHeight / 32 * 16) {
            this.posY -= this.speed;
            return;
         }

         map.direction = 10;
         return;
      case 5:
         if (this.posX > 0 && map.cameraX <= 0 || this.posX + this.hitWidth(0) / 32 * 16 >= GameCanvas.screenWidth / 32 * 16) {
            this.posX -= this.speed;
            return;
         }

         map.direction = 30;
         return;
      case 7:
         if ((this.posX + 16 >= GameCanvas.screenWidth || map.mapWidth * 16 - map.cameraX > GameCanvas.screenWidth) && this.posX + this.hitWidth(0) / 32 * 16 >= GameCanvas.screenWidth / 32 * 16) {
            map.direction = 40;
            return;
         }

         this.posX += this.speed;
         return;
      default:
      }
   }

   private void alignAndTurn(TileMap map) {
      this.chooseMove(map);
      // moveCamera scrolls only while map.direction holds a code from chooseMove; the code is
      // reset to 0 when the step lands.
      map.moveCamera(this.speed, GameCanvas.screenWidth, GameCanvas.screenHeight, false);
      int position;
      switch(this.dir) {
      case 1:
      case 3:
         // position is hit box 1 in map space, taken before the nudge, so the boundary test below
         // uses the unnudged value; 43 adds 3.
         if ((position = this.hitY(1) + map.cameraY) % 8 != 0) {
            this.posY += position % 8;
         }

         // Landing ends the step: with no request the move becomes a resting facing, while a held
         // request parks dir at 100 and saves the move.
         if (position % 16 == 0) {
            if (this.autoTurn == 0) {
               this.applyPending();
            } else {
               this.savedDir = this.dir;
               this.dir = 100;
            }

            map.direction = 0;
            this.turning = false;
            return;
         }
         break;
      case 5:
      case 7:
         if ((position = this.hitX(1) + map.cameraX) % 8 != 0) {
            this.posX += position % 8;
         }

         if (position % 16 == 0) {
            if (this.autoTurn == 0) {
               this.applyPending();
            } else {
               this.savedDir = this.dir;
               this.dir = 100;
            }

            map.direction = 0;
            this.turning = false;
         }
      }

   }

   private int layerTile(TileMap map, int layerIndex) {
      // No bounds check, so hit box 1 must lie inside the map.
      this.tileRow = (this.hitY(1) + map.cameraY) / 16;
      this.tileCol = (this.hitX(1) + map.cameraX) / 16;
      return map.tileLayers[layerIndex][this.tileRow][this.tileCol];
   }

   public final int neighborTile(TileMap map, int layerIndex) {
      // Dirs 2 and 3 look up, 0 and 1 down, 4 and 5 left, 6 and 7 right; 0 comes back for dir 100
      // or when no neighbour is in range.
      this.tileRow = (this.hitY(1) + map.cameraY) / 16;
      this.tileCol = (this.hitX(1) + map.cameraX) / 16;
      // a neighbour outside the map falls through to the next direction
      switch(this.dir) {
      case 2:
      case 3:
         if (this.tileRow > 0) {
            return map.tileLayers[layerIndex][this.tileRow - 1][this.tileCol];
         }
      case 0:
      case 1:
         if (this.tileRow < map.mapHeight - 1) {
            return map.tileLayers[layerIndex][this.tileRow + 1][this.tileCol];
         }
      case 4:
      case 5:
         if (this.tileCol > 0) {
            return map.tileLayers[layerIndex][this.tileRow][this.tileCol - 1];
         }
      case 6:
      case 7:
         if (this.tileCol < map.mapWidth - 1) {
            return map.tileLayers[layerIndex][this.tileRow][this.tileCol + 1];
         }
         break;
      default:
         break;
      }
      return 0;
   }

   public final void updateDirection(TileMap map, boolean checkWalls) {
      if (!this.stopped) {
         this.tileRow = (this.hitY(1) + map.cameraY) / 16;
         this.tileCol = (this.hitX(1) + map.cameraX) / 16;
         switch(this.autoTurn) {
         case 0:
            if (this.dir == 100) {
               this.applyPending();
            }
            break;
         case 1:
            // A request starts a move only if the layer 1 neighbour is not 1 or walls are ignored,
            // and upward only above row 2. Blocked, dir changes but no step is taken; a move in
            // progress is never replaced.
            if (this.tileRow > 2 && map.tileLayers[1][this.tileRow - 1][this.tileCol] != 1 || !checkWalls) {
               if (!this.turning) {
                  this.dir = 3;
                  this.turning = true;
               }
            } else if (!this.turning) {
               this.dir = 3;
            }
            break;
         case 2:
            if (this.tileRow < map.mapHeight - 1 && map.tileLayers[1][this.tileRow + 1][this.tileCol] != 1 || !checkWalls) {
               if (!this.turning) {
                  this.dir = 1;
                  this.turning = true;
               }
            } else if (!this.turning) {
               this.dir = 1;
            }
            break;
         case 3:
            if (this.tileCol > 0 && map.tileLayers[1][this.tileRow][this.tileCol - 1] != 1 || !checkWalls) {
               if (!this.turning) {
                  this.dir = 5;
                  this.turning = true;
               }
            } else if (!this.turning) {
               this.dir = 5;
            }
            break;
         case 4:
            if (this.tileCol < map.mapWidth - 1 && map.tileLayers[1][this.tileRow][this.tileCol + 1] != 1 || !checkWalls) {
               if (!this.turning) {
                  this.dir = 7;
                  this.turning = true;
               }
            } else if (!this.turning) {
               this.dir = 7;
            }
         }

         // With no request, a leftover moving dir falls back to its resting facing.
         if (this.turning) {
            this.alignAndTurn(map);
         } else if (this.autoTurn == 0) {
            this.applyPending();
         }
      }

   }

   public final boolean hits(int x, int y, int width, int height) {
      if (!this.enabled) {
         return false;
      } else {
         if (this.hitCount() == 0) {
            return false;
         }

         // Tests the whole sprite rectangle at its screen position, not a hit box.
         return Sprite.overlaps(this.posX, this.posY, this.spriteWidth(), this.spriteHeight(), x, y, width, height);
      }
   }
}
