/*
 * Draws a bomb animation at a map position, shifted by the TileMap camera, with a dark ellipse
 * under hit box 0 when asked. Carriers in Enemy and Player2 call draw, then advance, and poll
 * isAtEnd to learn when one full play of the animation is over.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bomb extends Sprite {
   public byte frame;

   public Bomb(String resource, Image image) {
      super(resource, image);
   }

   public final void draw(Graphics graphics, TileMap map, int x, int y, boolean drawShadow) {
      this.posX = x;
      this.posY = y;
      graphics.setColor(35, 37, 42);
      if (this.hitCount() > 0 && drawShadow && this.hitWidth(0) > 5) {
         graphics.fillArc(this.hitX(0) - map.cameraX, this.hitY(0) - map.cameraY, this.hitWidth(0), this.hitHeight(0), 0, 360);
      }

      this.setFrame(this.frame);
      this.paintAt(graphics, this.posX - map.cameraX, this.posY - map.cameraY, null);
   }

   public final void advance() {
      this.nextFrame();
   }

   public final boolean isAtEnd() {
      // True only on the last frame index; with 4 frames, once frameTime is 3.
      return this.frameTime == this.frameCount() - 1;
   }

   public final boolean hitsPlayer(int box, Player2 player, TileMap map) {
      // Player boxes are in screen space, so the camera is added to compare them with this
      // map-space box; a player box 5 pixels wide or less never counts.
      return player.hitWidth(1) > 5 && Sprite.overlaps(this.hitX(box), this.hitY(box), this.hitWidth(box), this.hitHeight(box), player.hitX(1) + map.cameraX, player.hitY(1) + map.cameraY, player.hitWidth(1), player.hitHeight(1));
   }
}
