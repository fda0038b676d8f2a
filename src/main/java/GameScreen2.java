import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// the screen's state and the image helpers of the drawing code
public final class GameScreen2 {
   public static int screenWidth;
   public static int screenHeight;
   // width and height of the landscape view: the screen's, swapped when rotated
   public static int clipRight;
   public static int clipBottom;
   // the landscape view is drawn turned a quarter clockwise
   public static boolean rotated;
   // milliseconds of the last frame
   public static int frameDelta;
   public static boolean backgroundIcon;

   // the PNG resource, turned a quarter clockwise when rotated; null when it is missing
   public static final Image loadImage(String name) {
      try {
         Image image = Image.createImage(name);
         return rotated ? transform(image, Sprite.TRANS_ROT90) : image;
      } catch (Exception e) {
         return null;
      }
   }

   // mirrored left to right in the view: top to bottom when the image is turned
   public static final Image mirrorImage(Image image) {
      return transform(image, rotated ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_MIRROR);
   }

   private static Image transform(Image image, int transform) {
      if (image == null) {
         return null;
      }

      return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform);
   }

   // each pixel's colour mixed half and half with rgb, its alpha kept
   public static final Image tintImage(Image image, int rgb) {
      if (image == null) {
         return null;
      }

      int width = image.getWidth();
      int height = image.getHeight();
      int[] pixels = new int[width * height];
      image.getRGB(pixels, 0, width, 0, 0, width, height);
      for (int n = 0; n < pixels.length; n++) {
         pixels[n] = pixels[n] & 0xff000000 | ((pixels[n] & 0xfefefe) >> 1) + ((rgb & 0xfefefe) >> 1);
      }

      return Image.createRGBImage(pixels, width, height, true);
   }

   // value field of frame in a table of 7 values a frame
   public static final int paletteValue(short[] frames, int frame, int field) {
      return frames[frame * 7 + field];
   }
}
