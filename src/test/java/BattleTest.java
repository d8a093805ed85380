/*
 * Starts battles from the map and runs them tick by tick to check winning, losing, damage floors,
 * skill costs, team specials and healer tactics. meet places map enemy i at the player's map
 * position and runs up to 40 ticks until screen 2 opens. Tests then either press FIRE every tick
 * so the hero keeps attacking or let the party act alone, with loop caps so that a stuck battle
 * fails an assert instead of hanging. battleTurn and animTimer are read through the class, so they
 * are static and shared by every canvas.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BattleTest {
   /**
    * Meets map enemy i and plays its alert bubble until the battle opens.
    */
   static GameCanvas meet(int i) throws Exception {
      GameCanvas canvas = Play.newGame();
      Enemy enemy = canvas.enemies[i];
      // Enemy positions are in map coordinates, so the camera offset is added to the player's
      // screen position to put both on the same spot.
      enemy.posX = canvas.player.posX + canvas.map.cameraX;
      enemy.posY = canvas.player.posY + canvas.map.cameraY;
      // The 40-tick cap makes a meeting that never starts fail the assert below instead of
      // looping.
      for (int t = 0; t < 40 && canvas.screen != 2; ++t) {
         Play.run(canvas, 1);
      }
      assertEquals(2, canvas.screen);
      return canvas;
   }

   @Test
   public void battleWonGivesExpAndLevelsAndPutsTheEnemyToSleep() throws Exception {
      GameCanvas canvas = meet(0);
      Enemy enemy = canvas.foe;
      int exp = canvas.party[0].exp;
      // After one RIGHT press, FIRE is pressed every tick until the battle closes or 3000 ticks
      // pass.
      Play.press(canvas, Canvas.RIGHT);
      for (int t = 0; t < 3000 && canvas.screen == 2; ++t) {
         Play.press(canvas, Canvas.FIRE);
         Play.run(canvas, 1);
      }
      assertEquals(1, canvas.screen);
      // Winning returns to screen 1 and marks canvas.foe, the map enemy that was met, as sleeping.
      assertTrue(enemy.sleeping);
      assertTrue(canvas.party[0].exp > exp);
      assertTrue(canvas.party[0].level > 1);
   }

   @Test
   public void battleLostShowsGameOverThenTheTitle() throws Exception {
      GameCanvas canvas = meet(0);
      // With the hero on 1 hp and both allies already fallen, one hit on the hero loses the battle
      // without any input.
      canvas.party[0].hp = 1;
      canvas.party[1].hp = 0;
      canvas.party[2].hp = 0;
      Play.press(canvas, Canvas.RIGHT);
      for (int t = 0; t < 3000 && canvas.screen == 2; ++t) {
         Play.run(canvas, 1);
      }
      assertEquals(4, canvas.screen);
      assertEquals(canvas.words[4], canvas.message);
      // The game over message holds for some ticks, and 40 ticks are enough to reach the title,
      // screen 0.
      Play.run(canvas, 40);
      assertEquals(0, canvas.screen);
   }

   @Test
   public void hitTooWeakForABusyBossDealsNothingAndNeverHeals() throws Exception {
      // foes[0] in the battle met through map enemy 3 is the boss.
      GameCanvas canvas = meet(3);
      BattleUnit boss = canvas.foes[0];
      // hero attack one below half the boss's defense: the flat 2 to 10 applies only while the
      // boss is neither attacking nor engaged, and 0 while it is
      boss.defense = canvas.party[0].attack * 2 + 2;
      // Each tick boss hp may only fall or stay the same, so a weak hit that raised it would fail
      // the assert in the loop.
      int last = boss.hp;
      Play.press(canvas, Canvas.RIGHT);
      for (int t = 0; t < 1500 && canvas.screen == 2; ++t) {
         Play.press(canvas, Canvas.FIRE);
         Play.run(canvas, 1);
         assertTrue(boss.hp <= last);
         last = boss.hp;
      }
   }

   @Test
   public void skillCastsOnlyWhenMpPays() throws Exception {
      GameCanvas canvas = meet(0);
      BattleUnit hero = canvas.party[0];
      // KEY_NUM2 casts a skill that costs 2 mp: with 1 mp the key does nothing, and with 10 it
      // starts attackType 1 and leaves 8.
      hero.mp = 1;
      canvas.keyPressed(Canvas.KEY_NUM2);
      assertFalse(hero.isAttacking);
      assertEquals(1, hero.mp);
      hero.mp = 10;
      canvas.keyPressed(Canvas.KEY_NUM2);
      assertTrue(hero.isAttacking);
      assertEquals(1, hero.attackType);
      assertEquals(8, hero.mp);
      Play.run(canvas, 2);
      assertEquals(20, hero.state);
   }

   @Test
   public void teamSpecialHoldsBattleTurnUntilItsCasterIsDone() throws Exception {
      GameCanvas canvas = meet(0);
      BattleUnit archer = canvas.party[1];
      // Tactic 2 with comboCount 10 lets the archer start its team special on its own, with the
      // foe placed 60 to its right.
      archer.aiMode = 2;
      archer.comboCount = 10;
      canvas.foes[0].posX = archer.posX + 60;
      // battleTurn must become 2 while the archer runs attackType 7, then go back to 0 once it is
      // done, with animTimer above 10 afterwards.
      for (int t = 0; t < 200 && GameCanvas.battleTurn == 0; ++t) {
         Play.run(canvas, 1);
      }
      assertEquals(2, GameCanvas.battleTurn);
      assertEquals(7, archer.attackType);
      for (int t = 0; t < 400 && GameCanvas.battleTurn != 0; ++t) {
         Play.run(canvas, 1);
      }
      assertEquals(0, GameCanvas.battleTurn);
      assertTrue(GameCanvas.animTimer > 10);
   }

   @Test
   public void healerOnTacticOneHealsAHurtAllyWhileTheHeroFights() throws Exception {
      GameCanvas canvas = meet(0);
      BattleUnit archer = canvas.party[1];
      BattleUnit healer = canvas.party[2];
      healer.aiMode = 1;
      // The archer on half hp gives the healer on tactic 1 a hurt ally, and the healer's mp must
      // drop with the heal.
      archer.hp = archer.maxHp / 2;
      int mp = healer.mp;
      int last = archer.hp;
      boolean healed = false;
      Play.press(canvas, Canvas.RIGHT);
      for (int t = 0; t < 600 && canvas.screen == 2 && !healed; ++t) {
         Play.press(canvas, Canvas.FIRE);
         Play.run(canvas, 1);
         // A rise in archer hp counts only while the screen is still 2.
         healed = canvas.screen == 2 && archer.hp > last;
         last = archer.hp;
      }
      assertTrue(healer.mp < mp);
      assertTrue(healed);
   }
}
