import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// drawing of frames from the frame tables
public final class GameScreen {
   // draws frame of a table of shorts (7 values a frame): its region of images[sheet]
   public static final void drawSprite(Graphics graphics, Image[] images, short[] frames, int x, int y, int frame, int anchor) {
      int pos = frame * 7;
      drawRegion(graphics, images[frames[pos + 6]], frames[pos], frames[pos + 1], frames[pos + 2], frames[pos + 3], x, y, anchor);
   }

   // draws frame of a table of bytes (7 values a frame): its region of images[sheet]
   public static final void drawSpriteBytes(Graphics graphics, Image[] images, byte[] frames, int x, int y, int frame, int anchor) {
      drawRegion(graphics, images[spriteByteAt(frames, frame, 6)], spriteByteAt(frames, frame, 0), spriteByteAt(frames, frame, 1),
         spriteByteAt(frames, frame, 2), spriteByteAt(frames, frame, 3), x, y, anchor);
   }

   public static final int spriteByteAt(byte[] frames, int frame, int field) {
      return frames[frame * 7 + field] & 255;
   }

   // a sheet turned a quarter clockwise holds the region at (its width - y - height, x), height by width;
   // the anchor is applied here, as MicroEmulator 2.0.4's drawRegion puts right, bottom and centre a pixel off
   private static void drawRegion(Graphics graphics, Image image, int x, int y, int width, int height, int destX, int destY, int anchor) {
      if (image == null) {
         return;
      }

      if (GameScreen2.rotated) {
         int turnedX = image.getWidth() - y - height;
         y = x;
         x = turnedX;
         int turnedWidth = height;
         height = width;
         width = turnedWidth;
      }

      if ((anchor & Graphics.RIGHT) != 0) {
         destX -= width;
      } else if ((anchor & Graphics.HCENTER) != 0) {
         destX -= width >> 1;
      }

      if ((anchor & Graphics.BOTTOM) != 0) {
         destY -= height;
      } else if ((anchor & Graphics.VCENTER) != 0) {
         destY -= height >> 1;
      }

      graphics.drawRegion(image, x, y, width, height, Sprite.TRANS_NONE, destX, destY, Graphics.TOP | Graphics.LEFT);
   }
}
