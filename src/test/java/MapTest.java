/*
 * Checks the map screen on a fresh game: walking with held keys, meeting enemies, enemy cooldown,
 * reloading the map and opening chests. column turns the player's hit point 1 from screen into map
 * coordinates by adding cameraX and dividing by the tile width of 16, so column 1 is the first one
 * right of the wall in column 0. Tests set positions and map fields directly, then run ticks and
 * paints through Play.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MapTest {
   static int column(GameCanvas canvas) {
      // With hitX(1) at 20 and cameraX 0, 20 / 16 gives column 1.
      return (canvas.player.hitX(1) + canvas.map.cameraX) / 16;
   }

   @Test
   public void heldKeyWalksUntilAWall() throws Exception {
      GameCanvas canvas = Play.newGame();
      assertEquals(1, canvas.screen);
      // RIGHT is never released, so 8 ticks walk the player past column 5; LEFT then takes over,
      // and 40 ticks are enough to reach the wall.
      Play.press(canvas, Canvas.RIGHT);
      Play.run(canvas, 8);
      assertTrue(column(canvas) > 5);
      Play.press(canvas, Canvas.LEFT);
      Play.run(canvas, 40);
      // column 0 is the wall
      assertEquals(1, column(canvas));
      // After LEFT is released, dir must read 4 within 4 ticks.
      canvas.keyReleased(canvas.getKeyCode(Canvas.LEFT));
      Play.run(canvas, 4);
      assertEquals(4, canvas.player.dir);
   }

   @Test
   public void metEnemyHandsOverToItsBattleGroupAndSleepsAfter() throws Exception {
      GameCanvas canvas = Play.newGame();
      Enemy enemy = canvas.enemies[2];
      enemy.posX = canvas.player.posX + canvas.map.cameraX;
      enemy.posY = canvas.player.posY + canvas.map.cameraY;
      // One tick is enough for the meeting to register: canvas.foe is set and the enemy stunned
      // before the battle opens.
      Play.run(canvas, 1);
      assertSame(enemy, canvas.foe);
      assertTrue(enemy.stunned != 0);
      // Up to 20 more ticks are allowed for screen 2 to open, and battleGroup must then be 2 for
      // map enemy 2.
      for (int i = 0; i < 20 && canvas.screen == 1; ++i) {
         Play.run(canvas, 1);
      }
      assertEquals(2, canvas.screen);
      assertEquals(2, canvas.battleGroup);
   }

   @Test
   public void recoveringPacingEnemyLosesOneCooldownTickPerFrameAndFlickers() throws Exception {
      GameCanvas canvas = Play.newGame();
      // kind 1: paces down while drawn, and is drawn on even cooldown ticks only
      Enemy enemy = canvas.enemies[1];
      // With cooldown 20 the first tick leaves posY alone, the second adds 2, and after ten ticks
      // in all cooldown is 20 - 10 = 10.
      enemy.cooldown = 20;
      int y = enemy.posY;
      Play.run(canvas, 1);
      assertEquals(y, enemy.posY);
      Play.run(canvas, 1);
      assertEquals(y + 2, enemy.posY);
      Play.run(canvas, 8);
      assertEquals(10, enemy.cooldown);
   }

   @Test
   public void reloadingTheMapWithoutASheetKeepsTheSheet() throws Exception {
      GameCanvas canvas = Play.newGame();
      Image sheet = canvas.map.tileImage;
      // Passing null for the sheet reloads the map but keeps the current tileImage, and the extra
      // tick checks that the map still ticks and paints.
      canvas.map.loadMap("world.map", null, 3, true);
      assertSame(sheet, canvas.map.tileImage);
      Play.run(canvas, 1);
   }

   @Test
   public void chestFillsTheBagUnlessItIsFull() throws Exception {
      GameCanvas canvas = Play.newGame();
      // below the chest at row 3, column 8, facing up
      canvas.player.posX = 128;
      canvas.player.posY = 56;
      canvas.player.dir = 2;
      // FIRE facing the chest puts an item of type 1 in the hero's first bag cell, sets the chest
      // tile in layer 1 to 7 and sets holding, which 10 ticks clear.
      Play.press(canvas, Canvas.FIRE);
      assertEquals(1, canvas.party[0].bagItems[0].type);
      assertEquals(7, canvas.map.tileLayers[1][3][8]);
      assertTrue(canvas.player.holding != 0);
      Play.run(canvas, 10);
      assertEquals(0, canvas.player.holding);
      // With all 18 cells of the three bags filled, the second chest has nowhere to put its item:
      // its tile reads 9 and words[6] is shown.
      for (int member = 0; member < 3; ++member) {
         for (int i = 0; i < 6; ++i) {
            canvas.party[member].bagItems[i] = new Unit(1, 0, 0, 0, 1);
         }
      }
      // left of the chest at row 10, column 3, facing right
      canvas.player.posX = 32;
      canvas.player.posY = 152;
      canvas.player.dir = 6;
      Play.press(canvas, Canvas.FIRE);
      assertEquals(9, canvas.map.tileLayers[1][10][3]);
      assertEquals(canvas.words[6], canvas.message);
   }
}
