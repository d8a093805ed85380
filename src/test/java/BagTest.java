/*
 * Drives the bag screen of a fresh game with key presses and checks the party members' fields
 * afterwards. openBag starts a new game through Play and presses key -6 to reach screen 3, and
 * down repeats DOWN presses to move the cursor. Each test first sets bag, equipment or tactic
 * fields directly on a BattleUnit, so the asserts see only what the screen's input handling did.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BagTest {
   static GameCanvas openBag() throws Exception {
      GameCanvas canvas = Play.newGame();
      // Asserting screen 3 here makes every test in this class fail at the point where the bag
      // does not open.
      canvas.keyPressed(-6);
      assertEquals(3, canvas.screen);
      return canvas;
   }

   static void down(GameCanvas canvas, int times) {
      for (int i = 0; i < times; ++i) {
         Play.press(canvas, Canvas.DOWN);
      }
   }

   @Test
   public void potionHealsTheChosenMemberAndIsUsedUpButNotOnTheFallen() throws Exception {
      GameCanvas canvas = openBag();
      BattleUnit hero = canvas.party[0];
      BattleUnit healer = canvas.party[2];
      // The item goes in bag cell 1, which the single DOWN press below selects.
      hero.bagItems[1] = new Unit(1, 1, 0, 0, 1);
      healer.hp = 0;
      hero.hp = 50;
      down(canvas, 1);
      Play.press(canvas, Canvas.FIRE);
      // After FIRE picks the item, LEFT moves the target to the fallen healer; FIRE there is
      // refused, so hp stays 0 and the item stays in the bag.
      Play.press(canvas, Canvas.LEFT);
      Play.press(canvas, Canvas.FIRE);
      assertEquals(0, healer.hp);
      assertNotNull(hero.bagItems[1]);
      // RIGHT, DOWN and two FIRE presses pick the item again and use it on the hero.
      Play.press(canvas, Canvas.RIGHT);
      down(canvas, 1);
      Play.press(canvas, Canvas.FIRE);
      Play.press(canvas, Canvas.FIRE);
      // The heal is 20 percent of maxHp with integer division: with maxHp 120, hp goes from 50 to
      // 50 + 2400 / 100 = 74.
      assertEquals(50 + hero.maxHp * 20 / 100, hero.hp);
      assertNull(hero.bagItems[1]);
      // Key -7 leaves the bag for screen 1, the screen a new game starts on.
      canvas.keyPressed(-7);
      assertEquals(1, canvas.screen);
   }

   @Test
   public void equipThenUnequipLeavesTheStatsAsTheyWere() throws Exception {
      GameCanvas canvas = openBag();
      BattleUnit hero = canvas.party[0];
      // The first FIRE equips this item from cell 0, moving it into equipSlots[0] and raising
      // attack and defense.
      hero.bagItems[0] = new Unit(2, 3, 0, 4, 1);
      int attack = hero.attack;
      int defense = hero.defense;
      int crit = hero.critRate;
      Play.press(canvas, Canvas.FIRE);
      assertNull(hero.bagItems[0]);
      assertNotNull(hero.equipSlots[0]);
      assertTrue(hero.attack > attack);
      assertTrue(hero.defense > defense);
      // All six bag cells are filled, so the unequipped item has nowhere to go: FIRE on the slot
      // six rows down shows words[6] and keeps it equipped.
      for (int i = 0; i < 6; ++i) {
         hero.bagItems[i] = new Unit(1, 0, 0, 0, 1);
      }
      down(canvas, 6);
      Play.press(canvas, Canvas.FIRE);
      assertEquals(canvas.words[6], canvas.message);
      assertNotNull(hero.equipSlots[0]);
      // Freeing cell 3 lets the same FIRE succeed and put the item in that cell, and the stats
      // must then match the saved values exactly.
      hero.bagItems[3] = null;
      Play.press(canvas, Canvas.FIRE);
      assertNull(hero.equipSlots[0]);
      assertNotNull(hero.bagItems[3]);
      assertEquals(attack, hero.attack);
      assertEquals(defense, hero.defense);
      assertEquals(crit, hero.critRate);
   }

   @Test
   public void allyTacticAndSlottedSkillReachItsBattleUnit() throws Exception {
      GameCanvas canvas = openBag();
      BattleUnit archer = canvas.party[1];
      // RIGHT moves to the archer, whose tactic row is ten DOWN presses away, and FIRE there sets
      // aiMode to 1.
      Play.press(canvas, Canvas.RIGHT);
      down(canvas, 10);
      Play.press(canvas, Canvas.FIRE);
      assertEquals(1, archer.aiMode);
      // One row lower is skill slot 0: FIRE fills it with skill 0, and a second FIRE empties it to
      // -1.
      down(canvas, 1);
      Play.press(canvas, Canvas.FIRE);
      assertEquals(0, archer.skillSlots[0]);
      // level 1 knows skill 0 only
      Play.press(canvas, Canvas.FIRE);
      assertEquals(-1, archer.skillSlots[0]);
   }
}
