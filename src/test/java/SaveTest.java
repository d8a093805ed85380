/*
 * Checks the title's continue entry with and without saved data. The first test presses DOWN and
 * FIRE at the title and expects to stay on screen 0 with words[3]. The second scrolls the camera,
 * changes level, hp, tactic, skill, equipment, bag, sleeping enemies and a map tile, then saves
 * from the bag screen. It then builds a second GameCanvas on the same MIDlet, continues and
 * compares each value.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SaveTest {
   @Test
   public void continueWithoutASaveStaysAtTheTitle() throws Exception {
      GameCanvas canvas = Play.start();
      Play.press(canvas, Canvas.DOWN);
      Play.press(canvas, Canvas.FIRE);
      assertEquals(0, canvas.screen);
      assertEquals(canvas.words[3], canvas.message);
   }

   @Test
   public void savedGameComesBackWithContinue() throws Exception {
      GameCanvas canvas = Play.newGame();
      // Every enemy sleeps so that walking right cannot start a battle.
      for (int i = 0; i < canvas.enemies.length; ++i) {
         canvas.enemies[i].sleeping = true;
      }
      Play.press(canvas, Canvas.RIGHT);
      // RIGHT held for 12 ticks scrolls the camera, and keyReleased(0) ends the walk; cameraX
      // above 0 is what the load must bring back.
      Play.run(canvas, 12);
      canvas.keyReleased(0);
      Play.run(canvas, 4);
      BattleUnit archer = canvas.party[1];
      archer.exp = 200;
      // exp 200 with checkLevelUp raises the archer's level, which the load must return.
      archer.checkLevelUp(6, true);
      archer.hp = 33;
      archer.aiMode = 3;
      archer.skillSlots[1] = 2;
      canvas.party[0].equipSlots[1] = new Unit(2, 3, 0, 4, 1);
      // applyEquipment adds the item's stats, so the saved defense already includes them.
      canvas.party[0].applyEquipment(canvas.party[0].equipSlots, 1, true);
      canvas.party[2].bagItems[4] = new Unit(1, 5, 0, 0, 1);
      // Now only enemy 3 sleeps, so the load must restore each flag and not the earlier all-asleep
      // state.
      for (int i = 0; i < canvas.enemies.length; ++i) {
         canvas.enemies[i].sleeping = i == 3;
      }
      canvas.map.tileLayers[1][20][20] = 7;
      int defense = canvas.party[0].defense;
      int x = canvas.player.posX;
      int cameraX = canvas.map.cameraX;
      assertTrue(cameraX > 0);
      canvas.keyPressed(-6);
      // From the bag's first row, ten DOWN presses reach the save row, and words[7] confirms the
      // save.
      for (int i = 0; i < 10; ++i) {
         Play.press(canvas, Canvas.DOWN);
      }
      Play.press(canvas, Canvas.FIRE);
      assertEquals(canvas.words[7], canvas.message);
      canvas.keyPressed(-7);

      // the game started again in the same emulator, whose record stores are kept in memory
      GameCanvas again = new GameCanvas(canvas.midlet);
      // Its loop is stopped, as Play.start does, so only the test ticks it.
      again.running = false;
      Play.press(again, Canvas.DOWN);
      Play.press(again, Canvas.FIRE);
      assertEquals(1, again.screen);
      assertNotSame(canvas.party, again.party);
      assertEquals(archer.level, again.party[1].level);
      assertEquals(200, again.party[1].exp);
      assertEquals(33, again.party[1].hp);
      assertEquals(3, again.party[1].aiMode);
      assertEquals(2, again.party[1].skillSlots[1]);
      assertEquals(defense, again.party[0].defense);
      assertEquals(5, again.party[2].bagItems[4].slot);
      assertTrue(again.enemies[3].sleeping);
      assertFalse(again.enemies[2].sleeping);
      assertEquals(7, again.map.tileLayers[1][20][20]);
      assertEquals(8, again.map.tileLayers[1][3][8]);
      assertEquals(x, again.player.posX);
      assertEquals(cameraX, again.map.cameraX);
   }
}
