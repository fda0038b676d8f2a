import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// the game's Canvas: the rooftop run and its loop
public final class GameScreen extends Canvas implements Runnable {
   // world units: tiles in 12-bit fixed point, y up from the ground
   public static final int RUN_SPEED = 0x500;
   /**
    * 0x1000 is one tile. A jump at 0xc00 loses 0x100 before each move, so it rises 0xb00 + 0xa00 +
    * ... + 0x100 = 0x4200, or 4.125 tiles.
    */
   public static final int GRAVITY = 0x100;
   public static final int JUMP_SPEED = 0xc00;
   /**
    * Passed to loadAssets on every restart.
    */
   public static final int LAYERS = 3;
   // the screen's state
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
   public TileRenderer tiles;
   public BlockLayout[] buildings;
   // per building: x of the box on its roof, and its frame: -1 none, 0 standing, then the steps since the runner reached it
   public int[] boxX;
   public int[] boxFrame;
   public Actor runner;
   // vertical speed of the runner, upward positive
   public int fall;
   public boolean grounded;
   public boolean jump;
   /**
    * World x where the next building is placed, already including the gap after the last one.
    */
   public int nextX;
   /**
    * Height in whole tiles that the runner lands at on the newest building: its roof, or its
    * hallway floor.
    */
   public int lastRoof;
   /**
    * Counts loop steps. paint switches the running frame every 4 of them.
    */
   public int ticks;
   /**
    * Written by the UI thread and read by the loop thread, so it must stay volatile.
    */
   private volatile Thread thread;

   public GameScreen() {
      this.setFullScreenMode(true);
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      rotated = screenHeight > screenWidth;
      clipRight = rotated ? screenHeight : screenWidth;
      clipBottom = rotated ? screenWidth : screenHeight;
      this.tiles = new TileRenderer();
      this.tiles.setTypeData(MathUtil.loader.readBytes("types"));
      this.tiles.setTileData(MathUtil.loader.readBytes("tiles"));
      this.tiles.setRowData(MathUtil.loader.readBytes("rows"));
      this.tiles.setSpriteData(MathUtil.loader.readBytes("sprites"));
      this.tiles.setOverlayData(MathUtil.loader.readBytes("overlays"));
      this.buildings = new BlockLayout[5];
      this.boxX = new int[5];
      this.boxFrame = new int[5];
      for (int n = 0; n < this.buildings.length; n++) {
         this.buildings[n] = new BlockLayout();
         // Allocated once here. build only reconfigures the same layout.
         this.buildings[n].allocate(BlockLayout.getLimit(), BlockLayout.getLimit());
      }

      this.runner = new Actor();
      // 0x1800 is one and a half tiles.
      this.runner.size = 0x1800;
      this.restart();
   }

   // the run starts over: art and backgrounds loaded again, the buildings made anew
   public final void restart() {
      TileRenderer.reset();
      this.tiles.loadAssets(LAYERS);
      this.nextX = 0;
      // The first building is built around a last roof of 6 tiles.
      this.lastRoof = 6;
      for (int n = 0; n < this.buildings.length; n++) {
         this.build(n);
      }

      this.runner.x = 1 << 12;
      // Starts on the first building's roof, one tile in from its left edge.
      this.runner.bottom = this.buildings[0].endY;
      this.fall = 0;
   }

   // building n anew, standing on the ground after the others; a hallway's floor at about the last roof
   public final void build(int n) {
      BlockLayout layout = this.buildings[n];
      int mode = MathUtil.randomInt(this.tiles.typeIndex.length);
      boolean hallway = BlockLayout.isSpecialMode(this.tiles, mode);
      // A hallway building is 7 rows taller than the last roof. Otherwise the last roof moves by
      // -3 to +3 rows, kept between 3 and 10. With a last roof of 6 that gives 3 to 9.
      int rows = hallway ? this.lastRoof + 7 : Math.min(Math.max(this.lastRoof - 3 + MathUtil.randomInt(7), 3), 10);
      // Rows the stepped height reaches above the last roof. For a hallway this sets the rows over
      // its floor, keeping the floor near the last roof.
      int above = this.tiles.getStep(mode, rows) - this.lastRoof;
      layout.configure(this.tiles, 6 + MathUtil.randomInt(BlockLayout.getLimit() - 6), rows, mode, hallway, above, MathUtil.randomInt(2));
      layout.startX = this.nextX;
      // The building stands on the ground at y 0, so its roof is at its row count.
      layout.endY = layout.totalRows << 12;
      this.lastRoof = layout.getFloor() >> 12;
      // The shift binds after the sums, so width plus gap is converted as one. Width 10 with a
      // random 1 gives 13 tiles, 0xd000.
      this.nextX += layout.width + 2 + MathUtil.randomInt(4) << 12;
      // The roof's middle: width << 11 is half the width in world units, so 10 tiles gives 0x5000.
      this.boxX[n] = layout.startX + (layout.width << 11);
      // Starts the box either absent (-1) or standing (0).
      this.boxFrame[n] = MathUtil.randomInt(2) - 1;
   }

   // one step of the run: the runner moves right and falls, and lands, crashes through a window or drops down a wall
   public final void step() {
      Actor runner = this.runner;
      int oldBottom = runner.bottom;
      // A jump is taken only from the ground. The flag is cleared below, so a press in the air is
      // dropped.
      if (this.jump && this.grounded) {
         this.fall = JUMP_SPEED;
      }

      this.jump = false;
      // Set again only by a landing in this step. Standing on a roof still sinks by GRAVITY, hits
      // it and lands each step.
      this.grounded = false;
      this.fall -= GRAVITY;
      runner.x += RUN_SPEED;
      runner.bottom += this.fall;
      for (int n = 0; n < this.buildings.length; n++) {
         BlockLayout layout = this.buildings[n];
         if (layout.checkCollision(runner) > 0) {
            // upperHit and ceilingOffset are static and written by checkCollision, so they must be
            // read before the next building is checked. A hit above a hallway, or a building
            // without one, lands on the roof. Otherwise the hit lands on the hallway floor.
            int floor = BlockLayout.upperHit == 1 || layout.prefixCount == 0 ? layout.endY : layout.getFloor();
            // Lands only if the step started at or above that floor.
            if (oldBottom >= floor) {
               runner.bottom = floor;
               this.fall = 0;
               this.grounded = true;
            } else if (BlockLayout.upperHit == 1 && BlockLayout.ceilingOffset < 0) {
               runner.bottom = layout.getFloor();
               this.fall = 0;
               this.grounded = true;
            } else {
               // A wall: only x is set back to the left edge, and fall is kept, so the runner
               // drops down the wall.
               runner.x = layout.startX - runner.size;
            }
         }

         if (this.boxFrame[n] > 0) {
            this.boxFrame[n]++;
         } else if (this.boxFrame[n] == 0
            && overlap(runner, this.boxX[n] - 0x800, layout.endY, this.boxX[n] + 0x800, layout.endY + 0x1000, false) > 0) {
            this.boxFrame[n] = 1;
         }

         // Each drawn frame lasts 4 steps: steps 1 to 4 show frame 1. Frames -1 and 0 give 0 and
         // never pass here.
         if ((this.boxFrame[n] + 3 >> 2) > this.tiles.getIconOffset(0)) {
            this.boxFrame[n] = -1;
         }

         // A building whose right edge has left the view is rebuilt ahead, so array order is not
         // position order.
         if (layout.startX + (layout.width << 12) < this.cameraX()) {
            this.build(n);
         }
      }

      // The runner's top is below the ground.
      if (runner.bottom + runner.size < 0) {
         this.restart();
      }
   }

   // world x at the view's left edge: the runner a quarter of the view from it
   private int cameraX() {
      // A quarter of the view converted to world units: 220 pixels with tiles of 16 gives 220 *
      // 1024 / 16 = 14080, or 3.4375 tiles.
      return this.runner.x - (clipRight << 10) / this.tiles.tileWidth;
   }

   protected void paint(Graphics graphics) {
      int tile = this.tiles.tileWidth;
      int cameraX = this.cameraX();
      // Drawn back to front: layers, then buildings and boxes, then the runner on top.
      int layersY = clipBottom >> 1;
      if (rotated) {
         TileRenderer.drawLayersV(graphics, screenWidth - layersY, 0);
      } else {
         TileRenderer.drawLayersH(graphics, layersY, 0);
      }

      for (int n = 0; n < this.buildings.length; n++) {
         BlockLayout layout = this.buildings[n];
         int x = (layout.startX - cameraX) * tile >> 12;
         // View y grows downward and world y upward, so y is flipped against the view's bottom.
         int y = clipBottom - (layout.endY * this.tiles.tileHeight >> 12);
         if (rotated) {
            this.tiles.drawEntityMirror(graphics, layout, x, y);
         } else {
            this.tiles.drawEntity(graphics, layout, x, y);
         }

         if (this.boxFrame[n] >= 0) {
            int boxX = (this.boxX[n] - cameraX) * tile >> 12;
            int frame = this.boxFrame[n] + 3 >> 2;
            if (rotated) {
               // Turned a quarter clockwise, view x becomes screen y and view y becomes screen x =
               // screenWidth - y. The view's bottom-centre anchor becomes left and vertical
               // centre.
               this.tiles.drawIcon(graphics, screenWidth - y, boxX, Graphics.VCENTER | Graphics.LEFT, 0, frame);
            } else {
               this.tiles.drawIcon(graphics, boxX, y, Graphics.BOTTOM | Graphics.HCENTER, 0, frame);
            }
         }
      }

      // x is the runner's middle, to match the centred anchor the runner is drawn with.
      int x = (this.runner.x + (this.runner.size >> 1) - cameraX) * tile >> 12;
      int y = clipBottom - (this.runner.bottom * this.tiles.tileHeight >> 12);
      // On the ground frames 0 and 1 alternate every 4 ticks. In the air frame 0 is drawn with
      // offset 2.
      int frame = this.grounded ? this.ticks >> 2 & 1 : 0;
      int offset = this.grounded ? 0 : 2;
      if (rotated) {
         this.tiles.drawRunnerMirror(graphics, x, y, frame, offset);
      } else {
         this.tiles.drawRunner(graphics, x, y, frame, offset);
      }
   }

   protected void showNotify() {
      // Only one loop thread: a second showNotify while it runs starts nothing.
      if (this.thread == null) {
         this.thread = new Thread(this);
         this.thread.start();
      }
   }

   // the loop ends; showNotify starts it again
   protected void hideNotify() {
      this.thread = null;
   }

   public void run() {
      long last = System.currentTimeMillis();
      while (this.thread == Thread.currentThread()) {
         long now = System.currentTimeMillis();
         // Milliseconds since the last step, sleep included. Movement is per step and does not use
         // it.
         frameDelta = (int)(now - last);
         last = now;
         this.ticks++;
         this.step();
         // The runner's pixels per step times 512. With tiles of 16 that is 5 pixels, and 0x500 *
         // 16 >> 3 = 2560.
         TileRenderer.updateLayers(RUN_SPEED * this.tiles.tileWidth >> 3);
         this.repaint();
         // Waits for paint to finish, so paint never runs while step changes the state.
         this.serviceRepaints();
         try {
            // At most 25 steps a second.
            Thread.sleep(40);
         } catch (InterruptedException e) {
         }
      }
   }

   protected void keyPressed(int keyCode) {
      // Any key asks for a jump. step reads and clears it.
      this.jump = true;
   }

   // draws frame of a table of shorts (7 values a frame): its region of images[sheet]
   public static final void drawSprite(Graphics graphics, Image[] images, short[] frames, int x, int y, int frame, int anchor) {
      // Fields 0 to 3 are the region's x, y, width and height, and field 6 is the sheet. Fields 4
      // and 5 are not read here.
      int pos = frame * 7;
      drawRegion(graphics, images[frames[pos + 6]], frames[pos], frames[pos + 1], frames[pos + 2], frames[pos + 3], x, y, anchor);
   }

   // draws frame of a table of bytes (7 values a frame): its region of images[sheet]
   public static final void drawSpriteBytes(Graphics graphics, Image[] images, byte[] frames, int x, int y, int frame, int anchor) {
      drawRegion(graphics, images[spriteByteAt(frames, frame, 6)], spriteByteAt(frames, frame, 0), spriteByteAt(frames, frame, 1),
         spriteByteAt(frames, frame, 2), spriteByteAt(frames, frame, 3), x, y, anchor);
   }

   public static final int spriteByteAt(byte[] frames, int frame, int field) {
      // Read unsigned, 0 to 255.
      return frames[frame * 7 + field] & 255;
   }

   // a sheet turned a quarter clockwise holds the region at (its width - y - height, x), height by width;
   // the anchor is applied here, as MicroEmulator 2.0.4's drawRegion puts right, bottom and centre a pixel off
   private static void drawRegion(Graphics graphics, Image image, int x, int y, int width, int height, int destX, int destY, int anchor) {
      if (image == null) {
         return;
      }

      if (rotated) {
         // Uses the turned sheet's width, which is the original height. Region (8, 10) 6 by 12 on
         // a sheet 40 high becomes (18, 8) 12 by 6.
         int turnedX = image.getWidth() - y - height;
         y = x;
         x = turnedX;
         int turnedWidth = height;
         height = width;
         width = turnedWidth;
      }

      // The anchor applies to the on-screen size, so it comes after the swap.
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
      // In a turned image the view's left-right is the screen's top-bottom, hence a flip top to
      // bottom.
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
         // Masking 0xfefefe before halving stops one channel's low bit from spilling into the
         // next. The two halves add without carry: 0xff0000 with 0x0000ff gives 0x7f007f.
         pixels[n] = pixels[n] & 0xff000000 | ((pixels[n] & 0xfefefe) >> 1) + ((rgb & 0xfefefe) >> 1);
      }

      return Image.createRGBImage(pixels, width, height, true);
   }

   // value field of frame in a table of 7 values a frame
   public static final int paletteValue(short[] frames, int frame, int field) {
      return frames[frame * 7 + field];
   }

   // more than 0 when the actor's box overlaps the rectangle (world units, y up), else 0
   public static final int overlap(Actor actor, int left, int bottom, int right, int top, boolean flag) {
      // Comparisons are strict, so touching edges do not count. A runner standing exactly on a
      // roof does not overlap it.
      if (actor.x < right && actor.x + actor.size > left && actor.bottom < top && actor.bottom + actor.size > bottom) {
         return 1;
      }

      return 0;
   }
}
