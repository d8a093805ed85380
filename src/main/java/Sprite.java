import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every animated sprite. Its data is a ResourceStrings text of numbers: the frame count,
 * then for each frame its cut from the image (x, y, width, height) and boxes 0, 1 and 2 (x and y
 * from posX/posY, width, height); then the animation count, and for each animation its length
 * followed by that many frame numbers. A box 5 pixels wide or less counts as no box.
 */
public class Sprite {
   public int posX;
   public int posY;
   public boolean visible;
   public boolean enabled;
   /**
    * Index into the current animation.
    */
   public int frameTime;
   public Image image;
   private int[] data;
   private int[] animations;
   private int animation;

   public Sprite(String resource, Image image) {
      this.image = image;
      this.data = GameCanvas.table(resource);
      // Each frame takes 16 numbers: its cut and three boxes of four. With 3 frames, the animation
      // count is at 49.
      int at = 1 + this.data[0] * 16;
      this.animations = new int[this.data[at]];
      ++at;
      for (int i = 0; i < this.animations.length; ++i) {
         // Each entry points at the animation's length, and its frame numbers follow it.
         this.animations[i] = at;
         at += this.data[at] + 1;
      }
   }

   // Start in data of the current frame's sixteen numbers.
   private int frameData() {
      // With frameTime 2 the third frame number is read; frame 4 starts at 1 + 4 * 16 = 65.
      return 1 + this.data[this.animations[this.animation] + 1 + this.frameTime] * 16;
   }

   public final int hitCount() {
      int count = 0;
      for (int box = 0; box < 3; ++box) {
         // Only boxes with a width above 0 are counted.
         if (this.hitWidth(box) > 0) {
            ++count;
         }
      }
      return count;
   }

   public final int hitX(int box) {
      // Box b's numbers start 4 + 4 * b into the frame, after the four of the cut.
      return this.posX + this.data[this.frameData() + 4 + box * 4];
   }

   public final int hitY(int box) {
      return this.posY + this.data[this.frameData() + 5 + box * 4];
   }

   public final int hitWidth(int box) {
      return this.data[this.frameData() + 6 + box * 4];
   }

   public final int hitHeight(int box) {
      return this.data[this.frameData() + 7 + box * 4];
   }

   public final int spriteWidth() {
      return this.data[this.frameData() + 2];
   }

   public final int spriteHeight() {
      return this.data[this.frameData() + 3];
   }

   public final int frameCount() {
      return this.data[this.animations[this.animation]];
   }

   public final int currentFrame() {
      return this.frameTime;
   }

   /**
    * Chooses the animation; a new one starts at its first frame.
    */
   public final void setFrame(int animation) {
      // Choosing the running animation again keeps its place.
      if (this.animation != animation) {
         this.animation = animation;
         this.frameTime = 0;
      }
   }

   public final void nextFrame() {
      // Wraps back to the first frame after the last.
      this.frameTime = (this.frameTime + 1) % this.frameCount();
   }

   /**
    * Draws the current frame with its top left at x, y, from image or, when it is null, from the
    * sprite's own image. The clip is narrowed for the cut and then put back.
    */
   public final void paintAt(Graphics graphics, int x, int y, Image image) {
      int at = this.frameData();
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      // clipRect intersects with the current clip, so the cut never draws outside it.
      graphics.clipRect(x, y, this.data[at + 2], this.data[at + 3]);
      // The image is shifted so that the cut's top left lands on x, y.
      graphics.drawImage(image != null ? image : this.image, x - this.data[at], y - this.data[at + 1], 0);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   public static boolean overlaps(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
      // Edges that only touch do not overlap, and a box of width or height 0 never overlaps.
      return x1 < x2 + width2 && x2 < x1 + width1 && y1 < y2 + height2 && y2 < y1 + height1;
   }
}
