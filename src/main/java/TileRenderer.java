/*
 * Draws a scrolling background of up to three image layers with drifting spark particles, plus
 * tiled block structures, through a MIDP Graphics, either upright or turned a quarter turn. The
 * background state is static. loadBackground fills the layer images, colours and 12-bit
 * fixed-point offsets. updateLayers advances the offsets and sparks each frame, and drawLayersH or
 * drawLayersV paints them. The block state is per instance: loadAssets loads the image sheets and
 * sets tileWidth and tileHeight, and the set*Data methods index byte tables of 5-byte records that
 * drawEntity walks through drawTileRow, drawTileBlock, drawFrontRows, drawSprite and drawOverlay.
 * The Mirror forms draw each logical point (x, y) at screen position (screenWidth - y, x), and
 * loadAssets and the table setters must run before any entity is drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileRenderer {
   /**
    * Type table of 5-byte records; getStep reads the first byte of record mode as that mode's step
    * type.
    */
   public byte[] typeData;
   /**
    * Byte offset of each type record, n * 5, filled by setTypeData.
    */
   public int[] typeIndex;
   public Image[] gfxImages;
   /**
    * Frame table for gfxImages, widened by toShortsMasked; its frame 0 also supplies tileWidth and
    * tileHeight in loadAssets.
    */
   public short[] gfxPalette;
   /**
    * Tile table of 5-byte records split into groups by all-zero records; each entry starts with a
    * header whose byte 0 is a column count and byte 1 a row count.
    */
   public byte[] tileData;
   /**
    * Two ints per group, indexed by mode * 2: the group's first record and its entry count as
    * stored by setTileData.
    */
   public int[] tileOffsets;
   /**
    * Pixel size of one tile cell, read from gfxPalette in loadAssets; every row and column advance
    * in the draw methods uses these two values.
    */
   public int tileHeight;
   public int tileWidth;
   public byte[] rowData;
   /**
    * First record of each row-data entry, filled by setRowData; drawFrontRows looks entries up by
    * index here.
    */
   public int[] rowIndex;
   /**
    * Frame records of 7 bytes for frontImages; byte 6 of each record selects the image sheet the
    * frame uses.
    */
   public byte[] frontData;
   /**
    * Length of the run of consecutive frames from frontStart whose sheet is loaded; loadAssets
    * recomputes it on every call.
    */
   public int frontCount;
   public Image[] frontImages;
   public int frontStart;
   public static Image[] sparkImages;
   /**
    * Frame table for the spark sheet; fields 2 and 3 of a frame give the sizes updateSparks uses
    * to space a chain of sparks.
    */
   public static byte[] sparkPalette;
   /**
    * Set to the tile group count by setTileData, the same value as spanCount.
    */
   public int rowCount;
   /**
    * Number of row-data entries, set by setRowData.
    */
   public int colCount;
   public int spanCount;
   /**
    * Length of the leading run of loaded icon images; drawIcon takes the part-sheet path for every
    * non-negative index when it is zero.
    */
   public int iconCount;
   /**
    * Two bytes per icon: byte 0 is the base frame drawIcon adds the frame number to, byte 1 is
    * returned by getIconOffset.
    */
   public byte[] iconOffsets;
   public Image[] iconImages;
   public byte[] iconPalette;
   public Image[] partImages;
   public byte[] partPalette;
   /**
    * Up to three background layer images, packed from index 0 by loadBackground; null slots are
    * skipped when drawing.
    */
   public static Image[] bgImages;
   public byte[] spriteData;
   public int[] spriteIndex;
   // scroll positions of the background layers, 12-bit fixed point
   public static int[] layerOffsets;
   /**
    * Per-update advance of each layer offset, recomputed by updateLayers as speed * (1 + n * n).
    */
   public static int[] layerSpeeds;
   /**
    * Pixel distance between successive layers along the draw axis, set in resetState to a third of
    * each image's height, or its width when rotated.
    */
   public static int[] layerSteps;
   /**
    * Fill colours: index 0 is the sky and index n the colour sampled from layer n - 1, so index
    * layerCount lies below the last loaded layer.
    */
   public static int[] bgColors;
   /**
    * Number of layer images loaded successfully; zero makes both layer draws fall back to one
    * full-screen colour.
    */
   public static int layerCount;
   // 32 slots of 8 ints: active flag, x, y (12-bit fixed point), frame, rise speed
   public static int[] sparks;
   /**
    * Countdown to the next spark burst attempt; set to 1500 after each attempt and reduced by
    * GameScreen.frameDelta on the other updates.
    */
   public static int sparkTimer;
   /**
    * With solidColor, replaces the sky colour; in parallax mode it switches the layer draws to a
    * single full-screen fill instead.
    */
   public static boolean solidMode;
   public static int solidColor;
   public static boolean scrollEnabled;
   public Image[] runnerImages;
   public byte[] runnerPalette;
   public byte[] overlayData;
   public int[] overlayIndex;
   /**
    * When set, the first background layer is tinted with the sky colour on load, and sparks are
    * drawn after that layer and clipped to the sky.
    */
   public static boolean parallax;
   /**
    * Number of image files loadBackground tries, counted up from firstImage.
    */
   public static int bgCount;

   /**
    * Paints the upright background with the top of the layer stack at y: sky above a horizon, the
    * ground colour below it, then each layer tiled across the screen. The horizon sits the average
    * layer height below y, so layers 40 and 60 pixels high put it at y + 50. Any exception, such
    * as arrays not yet loaded, is swallowed and the frame keeps whatever was already drawn.
    */
   public static final void drawLayersH(Graphics graphics, int y, int layer) {
      try {
         int width = GameScreen.screenWidth;
         int height = GameScreen.screenHeight;
         int layerHeight = 0;
         int first = 0;
         // With more than two layers, a positive layer argument starts at image layer - 1, so
         // layer 2 skips image 0.
         if (layerCount > 2 && layer > 0) {
            first = layer - 1;
         }

         int count = 0;

         for (int n = first; n < bgImages.length; n++) {
            if (bgImages[n] != null) {
               layerHeight += bgImages[n].getHeight();
               count++;
            }
         }

         // Divide only when averaging two or more images; with one image the sum already is its
         // height, and with none it stays 0.
         if (count > 1) {
            layerHeight /= count;
         }

         int horizon = y + layerHeight;
         int skyColor = bgColors[0];
         graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         // Layered drawing applies unless no layer loaded or parallax and solidMode are both set;
         // those cases fall through to the single full-screen fill below.
         if (layerCount != 0 && (!parallax || !solidMode)) {
            if (solidMode && !parallax) {
               graphics.setColor(solidColor);
            } else {
               graphics.setColor(skyColor);
            }

            graphics.fillRect(0, 0, width, horizon);
            // Without parallax, sparks sit behind all layers because they are drawn right after
            // the sky.
            if (!parallax) {
               drawSparks(graphics, 0);
            }

            // The ground fill starts at the horizon and runs one pixel past the bottom of the
            // screen.
            graphics.setColor(bgColors[layerCount]);
            graphics.fillRect(0, horizon, width, height - horizon + 1);
            int drawn = 0;

            for (int n = first; n < bgImages.length; n++) {
               if (bgImages[n] != null) {
                  drawn++;
                  int imageWidth = bgImages[n].getWidth();
                  // Offsets are 12-bit fixed point, so an offset of 20 << 12 starts the first copy
                  // 20 pixels left of the screen edge; copies follow one image width apart until
                  // the right edge is passed.
                  int x = -(layerOffsets[n] >> 12);

                  do {
                     // 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is each copy's top-left
                     // corner.
                     graphics.drawImage(bgImages[n], x, y, 20);
                     x += imageWidth;
                  } while (x < GameScreen.screenWidth);

                  // Each later layer starts layerSteps pixels lower, which stacks the layers with
                  // overlap.
                  y += layerSteps[n];
               }

               // In parallax mode sparks are drawn after the first layer, clipped to the sky above
               // the horizon, and the full-screen clip is restored before the next layer.
               if (drawn == 1 && parallax) {
                  graphics.setClip(0, 0, GameScreen.screenWidth, horizon);
                  drawSparks(graphics, 0);
                  graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
               }
            }

            return;
         }

         // Single-colour fallback: solidColor when solidMode is set, otherwise bgColors[2].
         if (solidMode) {
            graphics.setColor(solidColor);
         } else {
            graphics.setColor(bgColors[2]);
         }

         graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      } catch (Exception e) {
      }
   }

   /**
    * Rotated twin of drawLayersH: the stack grows leftward from column x, and the horizon lies the
    * average layer width left of x. The sky fills to the right of the horizon and the ground
    * colour to its left, and each layer repeats down the screen. Layers are drawn with anchor 24,
    * Graphics.TOP | Graphics.RIGHT, so x is their right edge, and each later layer moves
    * layerSteps pixels further left.
    */
   public static final void drawLayersV(Graphics graphics, int x, int layer) {
      graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

      try {
         int width = GameScreen.screenWidth;
         int height = GameScreen.screenHeight;
         int layerWidth = 0;
         int first = 0;
         if (layerCount > 2 && layer > 0) {
            first = layer - 1;
         }

         int count = 0;

         for (int n = first; n < bgImages.length; n++) {
            if (bgImages[n] != null) {
               layerWidth += bgImages[n].getWidth();
               count++;
            }
         }

         if (count > 1) {
            layerWidth /= count;
         }

         int horizon = x - layerWidth;
         int skyColor = bgColors[0];
         if (layerCount != 0 && (!parallax || !solidMode)) {
            if (solidMode && !parallax) {
               graphics.setColor(solidColor);
            } else {
               graphics.setColor(skyColor);
            }

            graphics.fillRect(horizon, 0, width - horizon, height);
            if (!parallax) {
               drawSparksMirror(graphics, 0);
            }

            graphics.setColor(bgColors[layerCount]);
            // The ground fill covers from the left screen edge up to one pixel past the horizon.
            graphics.fillRect(0, 0, horizon + 1, height);
            int drawn = 0;

            for (int n = first; n < bgImages.length; n++) {
               if (bgImages[n] != null) {
                  drawn++;
                  int imageHeight = bgImages[n].getHeight();
                  // Vertical tiling starts at the fixed-point offset converted to pixels and stops
                  // once y reaches GameScreen.clipRight.
                  int y = -(layerOffsets[n] >> 12);

                  do {
                     graphics.drawImage(bgImages[n], x, y, 24);
                     y += imageHeight;
                  } while (y < GameScreen.clipRight);

                  x -= layerSteps[n];
               }

               // Sparks drawn after the first layer here are clipped to the sky side, right of the
               // horizon.
               if (drawn == 1 && parallax) {
                  graphics.setClip(horizon, 0, GameScreen.screenWidth - horizon, GameScreen.screenHeight);
                  drawSparksMirror(graphics, 0);
                  graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
               }
            }

            return;
         }

         if (solidMode) {
            graphics.setColor(solidColor);
         } else {
            graphics.setColor(bgColors[2]);
         }

         graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      } catch (Exception e) {
      }
   }

   /**
    * Draws one block structure with its top-left cell at (x, y). paramR 254 selects a framed form:
    * row records 0 and 2 of the layout's table across the top, then either two narrow columns
    * (modeS 5) or one column (modeS 4) of tile blocks below. Any other paramR draws the top row
    * with its sprites, then the body rows one tileHeight lower.
    */
   public final void drawEntity(Graphics graphics, BlockLayout layout, int x, int y) {
      if (layout.paramR == 254) {
         int top = y;
         this.drawTileRow(graphics, layout, x, y, 0, null);
         int rowY = y + this.tileHeight;
         this.drawTileRow(graphics, layout, x, rowY, 2, null);
         rowY += this.tileHeight;
         if (layout.modeS == 5) {
            // Width in tiles of block 1 of the mode's tile group, used so the right column keeps
            // the same margin as the left one.
            int span = this.tileSpan(layout.mode, 1);
            int leftX = x + layout.extraSpan * this.tileWidth;
            // Example: width 10, extraSpan 1 and span 2 put leftX at column 1 and rightX at column
            // 7, so the right block covers columns 7 and 8 and one column stays free on each side.
            int rightX = x + layout.width * this.tileWidth - (layout.extraSpan + span) * this.tileWidth;

            // rowCount - 1 pairs of blocks, each pair two tileHeights below the previous one.
            for (int n = layout.rowCount - 1; n > 0; n--) {
               this.drawTileBlock(graphics, leftX, rowY, layout.mode, 1);
               this.drawTileBlock(graphics, rightX, rowY, layout.mode, 1);
               rowY += this.tileHeight * 2;
            }
         } else if (layout.modeS == 4) {
            int rows = layout.rowCount - 1;
            int blockX = x + layout.extraSpan * this.tileWidth;
            // Block 1 starts at the structure's top, over the two rows just drawn, and block 2
            // repeats below it rowCount - 1 times.
            this.drawTileBlock(graphics, blockX, top, layout.mode, 1);

            while (rows > 0) {
               this.drawTileBlock(graphics, blockX, rowY, layout.mode, 2);
               rowY += this.tileHeight * 2;
               rows--;
            }
         }
      } else {
         this.drawEntityTiles(graphics, layout, x, y);
         this.drawEntityRows(graphics, layout, x, y + this.tileHeight);
      }
   }

   /**
    * Rotated twin of drawEntity, taking the same branches and calling the Mirror form of each
    * helper.
    */
   public final void drawEntityMirror(Graphics graphics, BlockLayout layout, int x, int y) {
      if (layout.paramR == 254) {
         int top = y;
         this.drawTileRowMirror(graphics, layout, x, y, 0, null);
         int rowY = y + this.tileHeight;
         this.drawTileRowMirror(graphics, layout, x, rowY, 2, null);
         rowY += this.tileHeight;
         if (layout.modeS == 5) {
            int span = this.tileSpan(layout.mode, 1);
            int leftX = x + layout.extraSpan * this.tileWidth;
            int rightX = x + layout.width * this.tileWidth - (layout.extraSpan + span) * this.tileWidth;

            for (int n = layout.rowCount - 1; n > 0; n--) {
               this.drawTileBlockMirror(graphics, leftX, rowY, layout.mode, 1);
               this.drawTileBlockMirror(graphics, rightX, rowY, layout.mode, 1);
               rowY += this.tileHeight * 2;
            }
         } else if (layout.modeS == 4) {
            int rows = layout.rowCount - 1;
            int blockX = x + layout.extraSpan * this.tileWidth;
            this.drawTileBlockMirror(graphics, blockX, top, layout.mode, 1);

            while (rows > 0) {
               this.drawTileBlockMirror(graphics, blockX, rowY, layout.mode, 2);
               rowY += this.tileHeight * 2;
               rows--;
            }
         }
      } else {
         this.drawEntityTilesMirror(graphics, layout, x, y);
         this.drawEntityRowsMirror(graphics, layout, x, y + this.tileHeight);
      }
   }

   /**
    * Draws the body rows below the top row. Row record slice + 2 of the layout's table is drawn
    * for each row, with slice cycling through period = spanWidth - 1 values. Each full cycle moves
    * to the next layout.grid entry, whose bytes select part overrides for drawTileRow. When paramP
    * is 2, side overlays are then placed on both edges every period rows.
    */
   private void drawEntityRows(Graphics graphics, BlockLayout layout, int x, int y) {
      int mode = layout.mode;
      int rows = layout.rowCount - 1;
      int period = layout.spanWidth - 1;
      int slice = 0;
      int sideY = y;
      int gridRow = 0;
      // modeS 0 and 3 draw whole cycles only: with 7 rows and period 3, total is 6 and the seventh
      // row is not drawn.
      if (layout.modeS == 0 || layout.modeS == 3) {
         int total = rows / period * period;
         // With a front prefix, startShift extra iterations join the loop. When the loop reaches
         // row prefixBlocks, a front block of startShift rows from row entry prefixCount - 1 is
         // drawn, and everything after it moves down by the same amount.
         if (layout.prefixCount > 0) {
            int count = total + layout.startShift;

            for (int n = 0; n < count; n++) {
               if (n == layout.prefixBlocks) {
                  int shift = layout.startShift;
                  // The front block is drawn only when it overlaps the screen vertically; y still
                  // advances either way so the rows below stay aligned.
                  if (y + shift * this.tileHeight >= 0 && y < GameScreen.screenHeight) {
                     this.drawFrontRows(graphics, x, y, layout.prefixCount - 1, this.getStepSize(mode, layout.width), layout.startShift);
                  }

                  y += this.tileHeight * shift;
               }

               // Rows wholly above or below the screen are skipped but still counted, so slice and
               // gridRow stay in step with the pattern.
               if (y + this.tileHeight >= 0 && y < GameScreen.screenHeight) {
                  this.drawTileRow(graphics, layout, x, y, slice + 2, layout.grid[gridRow]);
               }

               if (++slice >= period) {
                  slice = 0;
                  gridRow++;
               }

               y += this.tileHeight;
            }
         } else {
            for (int n = 0; n < total; n++) {
               if (y + this.tileHeight >= 0 && y < GameScreen.screenHeight) {
                  this.drawTileRow(graphics, layout, x, y, slice + 2, layout.grid[gridRow]);
               }

               if (++slice >= period) {
                  slice = 0;
                  gridRow++;
               }

               y += this.tileHeight;
            }
         }
      } else if (layout.modeS == 1) {
         // modeS 1 draws the first row from slice 0 with grid[0], then cycles slices 1 to period -
         // 1 only, so slice 0 is used once.
         int count = rows - 1;
         this.drawTileRow(graphics, layout, x, y, 2, layout.grid[0]);
         int rowY = y + this.tileHeight;
         slice++;

         for (int n = 0; n < count; n++) {
            this.drawTileRow(graphics, layout, x, rowY, slice + 2, layout.grid[gridRow]);
            if (++slice >= period) {
               slice = 1;
               gridRow++;
            }

            rowY += this.tileHeight;
         }
      } else if (layout.modeS == 2) {
         // modeS 2 draws every row, with no culling and no rounding to whole cycles.
         for (int n = 0; n < rows; n++) {
            this.drawTileRow(graphics, layout, x, y, slice + 2, layout.grid[gridRow]);
            if (++slice >= period) {
               slice = 0;
               gridRow++;
            }

            y += this.tileHeight;
         }
      }

      // sideY still holds the starting y, so overlays begin at the first body row even though y
      // has advanced.
      if (layout.paramP == 2) {
         int leftX = x;
         int rightX = x + layout.width * this.tileWidth;
         // Overlay entries come in pairs per sizeCode: the even one goes on the right edge with
         // anchor 20, the odd one on the left edge with anchor 24.
         int overlay = layout.sizeCode << 1;
         int slots = layout.rowSlots;
         int step = layout.period * this.tileHeight;
         if (layout.prefixCount > 0) {
            int block = 0;

            for (int n = 0; n < slots; n++) {
               // Slots that overlap the front prefix are skipped. With period 3, prefixBlocks 6
               // and startShift 2, the slots at blocks 0 and 9 draw while those at blocks 3 and 6
               // do not.
               if ((block + layout.period < layout.prefixBlocks || block > layout.prefixBlocks + layout.startShift)
                  && sideY >= 0
                  && sideY < GameScreen.clipBottom) {
                  // The left overlay is dropped when the structure's left edge is off screen, and
                  // the right one when its right edge is at or past clipRight.
                  if (leftX >= 0) {
                     this.drawOverlay(graphics, leftX, sideY, overlay + 1, 24);
                  }

                  if (rightX < GameScreen.clipRight) {
                     this.drawOverlay(graphics, rightX, sideY, overlay, 20);
                  }
               }

               block += layout.period;
               sideY += step;
            }
         } else {
            for (int n = 0; n < slots; n++) {
               if (sideY >= 0 && sideY < GameScreen.clipBottom) {
                  if (leftX >= 0) {
                     this.drawOverlay(graphics, leftX, sideY, overlay + 1, 24);
                  }

                  if (rightX < GameScreen.clipRight) {
                     this.drawOverlay(graphics, rightX, sideY, overlay, 20);
                  }
               }

               sideY += step;
            }
         }
      }
   }

   /**
    * Rotated twin of drawEntityRows. Row culling compares the logical y against screenWidth, since
    * that axis runs across the screen here, and in the unprefixed branch the loop stops once y
    * passes clipBottom. Side overlays use anchors 40 and 24.
    */
   private void drawEntityRowsMirror(Graphics graphics, BlockLayout layout, int x, int y) {
      int mode = layout.mode;
      int rows = layout.rowCount - 1;
      int period = layout.spanWidth - 1;
      int slice = 0;
      int sideY = y;
      int gridRow = 0;
      if (layout.modeS == 0 || layout.modeS == 3) {
         int total = rows / period * period;
         if (layout.prefixCount > 0) {
            int count = total + layout.startShift;

            for (int n = 0; n < count; n++) {
               if (n == layout.prefixBlocks) {
                  int shift = layout.startShift;
                  if (y + shift * this.tileHeight >= 0 && y < GameScreen.screenWidth) {
                     this.drawFrontRowsMirror(graphics, x, y, layout.prefixCount - 1, this.getStepSize(mode, layout.width), shift);
                  }

                  y += this.tileHeight * shift;
               }

               if (y + this.tileHeight >= 0 && y < GameScreen.screenWidth) {
                  this.drawTileRowMirror(graphics, layout, x, y, slice + 2, layout.grid[gridRow]);
               }

               if (++slice >= period) {
                  slice = 0;
                  gridRow++;
               }

               y += this.tileHeight;
            }
         } else {
            for (int n = 0; n < total; n++) {
               if (y + this.tileHeight >= 0 && y < GameScreen.clipBottom) {
                  this.drawTileRowMirror(graphics, layout, x, y, slice + 2, layout.grid[gridRow]);
               }

               if (++slice >= period) {
                  slice = 0;
                  gridRow++;
               }

               y += this.tileHeight;
               if (y > GameScreen.clipBottom) {
                  break;
               }
            }
         }
      } else if (layout.modeS == 1) {
         int count = rows - 1;
         this.drawTileRowMirror(graphics, layout, x, y, 2, layout.grid[0]);
         int rowY = y + this.tileHeight;
         slice++;

         for (int n = 0; n < count; n++) {
            this.drawTileRowMirror(graphics, layout, x, rowY, slice + 2, layout.grid[gridRow]);
            if (++slice >= period) {
               slice = 1;
               gridRow++;
            }

            rowY += this.tileHeight;
         }
      } else if (layout.modeS == 2) {
         for (int n = 0; n < rows; n++) {
            this.drawTileRowMirror(graphics, layout, x, y, slice + 2, layout.grid[gridRow]);
            if (++slice >= period) {
               slice = 0;
               gridRow++;
            }

            y += this.tileHeight;
         }
      }

      if (layout.paramP == 2) {
         int leftX = x;
         int rightX = x + layout.width * this.tileWidth;
         int overlay = layout.sizeCode << 1;
         int slots = layout.rowSlots;
         int step = layout.period * this.tileHeight;
         if (layout.prefixCount > 0) {
            int block = 0;

            for (int n = 0; n < slots; n++) {
               if ((block + layout.period < layout.prefixBlocks || block > layout.prefixBlocks + layout.startShift)
                  && sideY >= 0
                  && sideY < GameScreen.clipBottom) {
                  if (leftX >= 0) {
                     this.drawOverlayMirror(graphics, leftX, sideY, overlay + 1, 40);
                  }

                  if (rightX < GameScreen.clipRight) {
                     this.drawOverlayMirror(graphics, rightX, sideY, overlay, 24);
                  }
               }

               block += layout.period;
               sideY += step;
            }
         } else {
            for (int n = 0; n < slots; n++) {
               if (sideY >= 0 && sideY < GameScreen.clipBottom) {
                  if (leftX >= 0) {
                     this.drawOverlayMirror(graphics, leftX, sideY, overlay + 1, 40);
                  }

                  if (rightX < GameScreen.clipRight) {
                     this.drawOverlayMirror(graphics, rightX, sideY, overlay, 24);
                  }
               }

               sideY += step;
            }
         }
      }
   }

   /**
    * Draws one tile row of the layout's table at (x, y) across layout.width cells. The row's
    * pattern starts at byte (tableIndex + row + 1) * 5 of tileData, and tile values are 1-based,
    * so 0 leaves a cell empty. When parts[k] is non-zero and below the mode's entry count, the
    * k-th repeat of the pattern takes its bytes parts[k] * 5 * (spanWidth + 2) further on and
    * draws them from the part sheet; a zero part byte falls back to the base tile.
    */
   private void drawTileRow(Graphics graphics, BlockLayout layout, int x, int y, int row, byte[] parts) {
      // Rows that start below the screen draw nothing.
      if (y > GameScreen.screenHeight) {
         return;
      }

      int mode = layout.mode;
      int table = layout.tableIndex;
      int partLimit = this.tileOffsets[(mode << 1) + 1];
      int rowY = y;
      int pos = (table + (row + 1)) * 5;
      int rowStart = pos;
      int partStride = layout.spanWidth + 2;
      // paramQ 1 is a capped row: a left cap byte, middle bytes repeated, and a right cap from the
      // pattern's last byte.
      if (layout.paramQ == 1) {
         // left cap
         if (x > -this.tileWidth && x < GameScreen.clipRight) {
            if (parts != null && parts[0] != 0 && parts[0] < partLimit) {
               int partOffset = parts[0] * 5 * partStride;
               int tile = this.tileData[pos] & 255;
               int part = this.tileData[pos + partOffset] & 255;
               pos++;
               // The cap is drawn at x + tileWidth with anchor 24, unlike the anchor 20 used for
               // the middle tiles.
               if (part > 0) {
                  GameScreen.drawSpriteBytes(graphics, this.partImages, this.partPalette, x + this.tileWidth, rowY, part - 1, 24);
               } else if (tile > 0) {
                  GameScreen.drawSprite(graphics, this.gfxImages, this.gfxPalette, x + this.tileWidth, rowY, tile - 1, 24);
               }
            } else {
               int tile = (this.tileData[pos++] & 255) - 1;
               if (tile >= 0) {
                  GameScreen.drawSprite(graphics, this.gfxImages, this.gfxPalette, x + this.tileWidth, rowY, tile, 24);
               }
            }
         } else {
            // An off-screen cap still consumes its byte so the middle pattern starts at the right
            // place.
            pos++;
         }

         // repeating middle section, skipping tiles left of the screen
         int midX = x + this.tileWidth;
         // Middle tiles repeat a pattern of sliceSize - 2 bytes that lies between the two caps.
         int sliceLen = layout.sliceSize - 2;
         int sliceStart = pos;
         int skip = 0;
         // Whole tiles left of the screen are skipped by arithmetic. With tileWidth 16 and x =
         // -100, midX is -84, skip is 5 and drawing resumes at tileX -4; with sliceLen 3 that is
         // slice 2 of repeat 1, so partIndex is 1.
         if (midX + this.tileWidth < 0) {
            skip = Math.abs(midX) / this.tileWidth;
         }

         int tileX = midX + this.tileWidth * skip;
         int slice = skip % sliceLen;
         int tilePos = pos + slice;
         int partIndex = skip / sliceLen;
         int end = layout.width - 2;
         int endX;
         // Tiles past clipRight are trimmed the same way: the overshoot in whole tiles is taken
         // off end.
         if ((endX = tileX + (end - skip) * this.tileWidth) > GameScreen.clipRight) {
            end -= Math.abs(endX - GameScreen.clipRight) / this.tileWidth;
         }

         for (int n = skip; n < end; n++) {
            if (parts != null && parts[partIndex] != 0 && parts[partIndex] < partLimit) {
               int partOffset = parts[partIndex] * 5 * partStride;
               int tile = this.tileData[tilePos] & 255;
               int part = this.tileData[tilePos + partOffset] & 255;
               tilePos++;
               if (part > 0) {
                  GameScreen.drawSpriteBytes(graphics, this.partImages, this.partPalette, tileX, rowY, part - 1, 20);
               } else if (tile > 0) {
                  GameScreen.drawSprite(graphics, this.gfxImages, this.gfxPalette, tileX, rowY, tile - 1, 20);
               }
            } else {
               int tile;
               if ((tile = this.tileData[tilePos++] & 255) > 0) {
                  GameScreen.drawSprite(graphics, this.gfxImages, this.gfxPalette, tileX, rowY, tile - 1, 20);
               }
            }

            // At the end of each repeat the pattern restarts just after the left cap byte, and the
            // next parts entry applies.
            if (++slice >= sliceLen) {
               slice = 0;
               tilePos = sliceStart;
               partIndex++;
            }

            tileX += this.tileWidth;
         }

         // right cap
         if (tileX > -this.tileWidth && tileX < GameScreen.clipRight) {
            if (parts != null && parts[partIndex] != 0 && parts[partIndex] < partLimit) {
               int capPos = rowStart + layout.sliceSize - 1;
               int tile = (this.tileData[capPos] & 255) - 1;
               int partOffset = parts[partIndex] * 5 * partStride;
               int part;
               // A missing part byte draws the base cap tile instead and ends the row there.
               if ((part = (this.tileData[capPos + partOffset] & 255) - 1) < 0) {
                  if (tile >= 0) {
                     GameScreen.drawSprite(graphics, this.gfxImages, this.gfxPalette, tileX, rowY, tile, 20);
                  }

                  return;
               }

               GameScreen.drawSpriteBytes(graphics, this.partImages, this.partPalette, tileX, rowY, part, 20);
            } else {
               int capPos = rowStart + layout.sliceSize - 1;
               int tile;
               if ((tile = (this.tileData[capPos] & 255) - 1) >= 0) {
                  GameScreen.drawSprite(graphics, this.gfxImages, this.gfxPalette, tileX, rowY, tile, 20);
               }
            }
         }
      } else if (layout.paramQ == 2) {
         int width = this.tileWidth;
         int skip = 0;
         // Off-screen skipping and right trimming follow the capped branch but use the full width
         // and sliceSize.
         if (x + this.tileWidth < 0) {
            skip = Math.abs(x) / this.tileWidth;
         }

         int tileX = x + this.tileWidth * skip;
         int slice = skip % layout.sliceSize;
         int tilePos = pos + slice;
         int partIndex = skip / layout.sliceSize;
         int end = layout.width;
         int endX;
         if ((endX = tileX + (end - skip) * this.tileWidth) > GameScreen.clipRight) {
            end -= Math.abs(endX - GameScreen.clipRight) / this.tileWidth;
         }

         for (int n = skip; n < end; n++) {
            if (parts != null && parts[partIndex] != 0 && parts[partIndex] < partLimit) {
               int partOffset = parts[partIndex] * 5 * partStride;
               int tile = this.tileData[tilePos] & 255;
               int part = this.tileData[tilePos + partOffset] & 255;
               tilePos++;
               if (part > 0) {
                  GameScreen.drawSpriteBytes(graphics, this.partImages, this.partPalette, tileX + width, rowY, part - 1, 24);
               } else if (tile > 0) {
                  GameScreen.drawSprite(graphics, this.gfxImages, this.gfxPalette, tileX + width, rowY, tile - 1, 24);
               }
            } else {
               int tile;
               if ((tile = this.tileData[tilePos++] & 255) > 0) {
                  GameScreen.drawSprite(graphics, this.gfxImages, this.gfxPalette, tileX + width, rowY, tile - 1, 24);
               }
            }

            tileX += this.tileWidth;
            slice++;
            if (slice >= layout.sliceSize) {
               slice = 0;
               // The wrap restarts at the row start, since there is no cap byte to step over.
               tilePos = rowStart;
               partIndex++;
            }
         }
      }
   }

   /**
    * Rotated twin of drawTileRow: each tile goes to (screenWidth - rowY, tileX). Caps and the
    * uncapped form use anchor 40 and middle tiles use 24, while the cull tests still use clipRight
    * along the row and clipBottom for the row itself.
    */
   private void drawTileRowMirror(Graphics graphics, BlockLayout layout, int x, int y, int row, byte[] parts) {
      if (y > GameScreen.clipBottom) {
         return;
      }

      int mode = layout.mode;
      int table = layout.tableIndex;
      int partLimit = this.tileOffsets[(mode << 1) + 1];
      int rowY = y;
      int pos = (table + (row + 1)) * 5;
      int rowStart = pos;
      int partStride = layout.spanWidth + 2;
      if (layout.paramQ == 1) {
         // left cap
         if (x > -this.tileWidth && x < GameScreen.clipRight) {
            if (parts != null && parts[0] != 0 && parts[0] < partLimit) {
               int partOffset = parts[0] * 5 * partStride;
               int tile = this.tileData[pos] & 255;
               int part = this.tileData[pos + partOffset] & 255;
               pos++;
               if (part > 0) {
                  GameScreen.drawSpriteBytes(
                     graphics, this.partImages, this.partPalette, GameScreen.screenWidth - rowY, x + this.tileWidth, part - 1, 40
                  );
               } else if (tile > 0) {
                  GameScreen.drawSprite(
                     graphics, this.gfxImages, this.gfxPalette, GameScreen.screenWidth - rowY, x + this.tileWidth, tile - 1, 40
                  );
               }
            } else {
               int tile = (this.tileData[pos++] & 255) - 1;
               if (tile >= 0) {
                  GameScreen.drawSprite(
                     graphics, this.gfxImages, this.gfxPalette, GameScreen.screenWidth - rowY, x + this.tileWidth, tile, 40
                  );
               }
            }
         } else {
            pos++;
         }

         // repeating middle section, skipping tiles left of the screen
         int midX = x + this.tileWidth;
         int sliceLen = layout.sliceSize - 2;
         int sliceStart = pos;
         int skip = 0;
         if (midX + this.tileWidth < 0) {
            skip = Math.abs(midX) / this.tileWidth;
         }

         int tileX = midX + this.tileWidth * skip;
         int slice = skip % sliceLen;
         int tilePos = pos + slice;
         int partIndex = skip / sliceLen;
         int end = layout.width - 2;
         int endX;
         if ((endX = tileX + (end - skip) * this.tileWidth) > GameScreen.clipRight) {
            end -= Math.abs(endX - GameScreen.clipRight) / this.tileWidth;
         }

         for (int n = skip; n < end; n++) {
            if (parts != null && parts[partIndex] != 0 && parts[partIndex] < partLimit) {
               int partOffset = parts[partIndex] * 5 * partStride;
               int tile = this.tileData[tilePos] & 255;
               int part = this.tileData[tilePos + partOffset] & 255;
               tilePos++;
               if (part > 0) {
                  GameScreen.drawSpriteBytes(
                     graphics, this.partImages, this.partPalette, GameScreen.screenWidth - rowY, tileX, part - 1, 24
                  );
               } else if (tile > 0) {
                  GameScreen.drawSprite(
                     graphics, this.gfxImages, this.gfxPalette, GameScreen.screenWidth - rowY, tileX, tile - 1, 24
                  );
               }
            } else {
               int tile;
               if ((tile = this.tileData[tilePos++] & 255) > 0) {
                  GameScreen.drawSprite(
                     graphics, this.gfxImages, this.gfxPalette, GameScreen.screenWidth - rowY, tileX, tile - 1, 24
                  );
               }
            }

            if (++slice >= sliceLen) {
               slice = 0;
               tilePos = sliceStart;
               partIndex++;
            }

            tileX += this.tileWidth;
         }

         // right cap
         if (tileX > -this.tileWidth && tileX < GameScreen.clipRight) {
            if (parts != null && parts[partIndex] != 0 && parts[partIndex] < partLimit) {
               int capPos = rowStart + layout.sliceSize - 1;
               int tile = (this.tileData[capPos] & 255) - 1;
               int partOffset = parts[partIndex] * 5 * partStride;
               int part;
               if ((part = (this.tileData[capPos + partOffset] & 255) - 1) < 0) {
                  if (tile >= 0) {
                     GameScreen.drawSprite(
                        graphics, this.gfxImages, this.gfxPalette, GameScreen.screenWidth - rowY, tileX, tile, 24
                     );
                  }

                  return;
               }

               GameScreen.drawSpriteBytes(
                  graphics, this.partImages, this.partPalette, GameScreen.screenWidth - rowY, tileX, part, 24
               );
            } else {
               int capPos = rowStart + layout.sliceSize - 1;
               int tile;
               if ((tile = (this.tileData[capPos] & 255) - 1) >= 0) {
                  GameScreen.drawSprite(
                     graphics, this.gfxImages, this.gfxPalette, GameScreen.screenWidth - rowY, tileX, tile, 24
                  );
               }
            }
         }
      } else if (layout.paramQ == 2) {
         int width = this.tileWidth;
         int skip = 0;
         if (x + this.tileWidth < 0) {
            skip = Math.abs(x) / this.tileWidth;
         }

         int tileX = x + this.tileWidth * skip;
         int slice = skip % layout.sliceSize;
         int tilePos = pos + slice;
         int partIndex = skip / layout.sliceSize;
         int end = layout.width;
         int endX;
         if ((endX = tileX + (end - skip) * this.tileWidth) > GameScreen.clipRight) {
            end -= Math.abs(endX - GameScreen.clipRight) / this.tileWidth;
         }

         for (int n = skip; n < end; n++) {
            if (parts != null && parts[partIndex] != 0 && parts[partIndex] < partLimit) {
               int partOffset = parts[partIndex] * 5 * partStride;
               int tile = this.tileData[tilePos] & 255;
               int part = this.tileData[tilePos + partOffset] & 255;
               tilePos++;
               if (part > 0) {
                  GameScreen.drawSpriteBytes(
                     graphics, this.partImages, this.partPalette, GameScreen.screenWidth - rowY, tileX + width, part - 1, 40
                  );
               } else if (tile > 0) {
                  GameScreen.drawSprite(
                     graphics, this.gfxImages, this.gfxPalette, GameScreen.screenWidth - rowY, tileX + width, tile - 1, 40
                  );
               }
            } else {
               int tile;
               if ((tile = this.tileData[tilePos++] & 255) > 0) {
                  GameScreen.drawSprite(
                     graphics, this.gfxImages, this.gfxPalette, GameScreen.screenWidth - rowY, tileX + width, tile - 1, 40
                  );
               }
            }

            tileX += this.tileWidth;
            slice++;
            if (slice >= layout.sliceSize) {
               slice = 0;
               tilePos = rowStart;
               partIndex++;
            }
         }
      }
   }

   /**
    * Draws tile block number block of mode's tile group, top-left at (x, y). The block's header
    * record gives columns in byte 0 and rows in byte 1, and the row records follow. Blocks are
    * found by walking from the group start, advancing rows * 2 records per block. A block index
    * above the group's entry count draws nothing, and 0 draws the first block.
    */
   private void drawTileBlock(Graphics graphics, int x, int y, int mode, int block) {
      int first = this.tileOffsets[mode << 1];
      int blocks = this.tileOffsets[(mode << 1) + 1];
      int entry = 0;
      if (block > 0) {
         if (block > blocks) {
            return;
         }

         for (int n = 0; n < block; n++) {
            int pos = (first + entry) * 5;
            pos++;
            // Example: if block 0's header says 2 rows, block 1's header is 4 records further on.
            entry += this.tileData[pos] * 2;
         }
      }

      int pos = (first + entry) * 5;
      int columns = this.tileData[pos++];
      int rows = this.tileData[pos];
      entry++;
      int rowY = y;

      for (int row = 0; row < rows; row++) {
         int tileX = x;
         int tilePos = (first + entry) * 5;

         for (int column = 0; column < columns; column++) {
            int tile;
            if ((tile = this.tileData[tilePos++] & 255) > 0) {
               GameScreen.drawSprite(graphics, this.gfxImages, this.gfxPalette, tileX, rowY, tile - 1, 20);
            }

            tileX += this.tileWidth;
         }

         entry++;
         // One extra record lies between the first row and the second, so it is stepped over here.
         if (row == 0) {
            entry++;
         }

         rowY += this.tileHeight;
      }
   }

   /**
    * Rotated twin of drawTileBlock, drawing each tile at (screenWidth - rowY, tileX) with anchor
    * 24.
    */
   private void drawTileBlockMirror(Graphics graphics, int x, int y, int mode, int block) {
      int first = this.tileOffsets[mode << 1];
      int blocks = this.tileOffsets[(mode << 1) + 1];
      int entry = 0;
      if (block > 0) {
         if (block > blocks) {
            return;
         }

         for (int n = 0; n < block; n++) {
            int pos = (first + entry) * 5;
            pos++;
            entry += this.tileData[pos] * 2;
         }
      }

      int pos = (first + entry) * 5;
      int columns = this.tileData[pos++];
      int rows = this.tileData[pos];
      entry++;
      int rowY = y;

      for (int row = 0; row < rows; row++) {
         int tileX = x;
         int tilePos = (first + entry) * 5;

         for (int column = 0; column < columns; column++) {
            int tile;
            if ((tile = this.tileData[tilePos++] & 255) > 0) {
               GameScreen.drawSprite(
                  graphics, this.gfxImages, this.gfxPalette, GameScreen.screenWidth - rowY, tileX, tile - 1, 24
               );
            }

            tileX += this.tileWidth;
         }

         entry++;
         if (row == 0) {
            entry++;
         }

         rowY += this.tileHeight;
      }
   }

   // first row, middle rows and last row of a row-data entry, each row with repeating middle columns
   private void drawFrontRows(Graphics graphics, int x, int y, int index, int columns, int rows) {
      int entry = this.rowIndex[index];
      int width = this.rowData[entry * 5];
      entry++;
      int rowY = y;
      int repeatLen = width - 1;
      int repeat = 0;
      int firstEntry = entry;

      for (int row = 0; row < rows; row++) {
         if (row > 0 && row < rows - 1) {
            entry = firstEntry + 1;
         } else if (row == rows - 1) {
            entry = firstEntry + 2;
         }

         int tilePos = entry * 5;
         int start = tilePos;
         int tileX = x;

         // Columns read byte 0, then cycle through bytes 1 to width - 2, and the last column jumps
         // to byte width - 1. With width 4, six columns and repeat starting at 0, the bytes read
         // are 0, 1, 2, 1, 2, 3.
         for (int column = 0; column < columns; column++) {
            if (column == columns - 1) {
               tilePos = start + width - 1;
            }

            if (tileX > -this.tileWidth && tileX < GameScreen.clipRight) {
               int tile;
               if ((tile = this.rowData[tilePos++] & 255) > 0) {
                  GameScreen.drawSprite(graphics, this.gfxImages, this.gfxPalette, tileX, rowY, tile - 1, 20);
               }
            } else {
               tilePos++;
            }

            tileX += this.tileWidth;
            if (++repeat >= repeatLen) {
               repeat = 1;
               tilePos = start + 1;
            }
         }

         rowY += this.tileHeight;
      }
   }

   /**
    * Rotated twin of drawFrontRows, drawing each tile at (screenWidth - rowY, tileX) with anchor
    * 24.
    */
   private void drawFrontRowsMirror(Graphics graphics, int x, int y, int index, int columns, int rows) {
      int entry = this.rowIndex[index];
      int width = this.rowData[entry * 5];
      entry++;
      int rowY = y;
      int repeatLen = width - 1;
      int repeat = 0;
      int firstEntry = entry;

      for (int row = 0; row < rows; row++) {
         if (row > 0 && row < rows - 1) {
            entry = firstEntry + 1;
         } else if (row == rows - 1) {
            entry = firstEntry + 2;
         }

         int tilePos = entry * 5;
         int start = tilePos;
         int tileX = x;

         for (int column = 0; column < columns; column++) {
            if (column == columns - 1) {
               tilePos = start + width - 1;
            }

            if (tileX > -this.tileWidth && tileX < GameScreen.clipRight) {
               int tile;
               if ((tile = this.rowData[tilePos++] & 255) > 0) {
                  GameScreen.drawSprite(
                     graphics, this.gfxImages, this.gfxPalette, GameScreen.screenWidth - rowY, tileX, tile - 1, 24
                  );
               }
            } else {
               tilePos++;
            }

            tileX += this.tileWidth;
            if (++repeat >= repeatLen) {
               repeat = 1;
               tilePos = start + 1;
            }
         }

         entry++;
         rowY += this.tileHeight;
      }
   }

   /**
    * Draws the structure's top row: the level sprite at column subPos spread over endPos columns,
    * each placed item, then tile row 0 with grid[0] as part overrides. The tiles are drawn after
    * the sprites whose bottom rows share this row.
    */
   private void drawEntityTiles(Graphics graphics, BlockLayout layout, int x, int y) {
      if (layout.levelValue > 0) {
         this.drawSprite(graphics, x + layout.subPos * this.tileWidth, y, layout.levelValue - 1, layout.endPos);
      }

      if (layout.placedCount > 0) {
         for (int n = 0; n < layout.placedCount; n++) {
            int pos = n << 1;
            // placedItems holds pairs of a column and a 1-based unsigned sprite index. They are
            // drawn with a span of 0 columns, for which only sprites of the centred kind produce
            // tiles.
            this.drawSprite(graphics, x + layout.placedItems[pos] * this.tileWidth, y, (layout.placedItems[pos + 1] & 255) - 1, 0);
         }
      }

      this.drawTileRow(graphics, layout, x, y, 0, layout.grid[0]);
   }

   /**
    * Rotated twin of drawEntityTiles, calling the Mirror sprite and row helpers.
    */
   private void drawEntityTilesMirror(Graphics graphics, BlockLayout layout, int x, int y) {
      if (layout.levelValue > 0) {
         this.drawSpriteMirror(graphics, x + layout.subPos * this.tileWidth, y, layout.levelValue - 1, layout.endPos);
      }

      if (layout.placedCount > 0) {
         for (int n = 0; n < layout.placedCount; n++) {
            int pos = n << 1;
            this.drawSpriteMirror(graphics, x + layout.placedItems[pos] * this.tileWidth, y, (layout.placedItems[pos + 1] & 255) - 1, 0);
         }
      }

      this.drawTileRowMirror(graphics, layout, x, y, 0, layout.grid[0]);
   }

   /**
    * Draws overlay entry index: a header record with columns in byte 0 and rows in byte 1, then
    * one record per row. Every non-zero tile is drawn from gfxImages with the caller's anchor, one
    * tile cell apart.
    */
   private void drawOverlay(Graphics graphics, int x, int y, int index, int anchor) {
      int entry = this.overlayIndex[index];
      int pos = entry * 5;
      int columns = this.overlayData[pos++];
      int rows = this.overlayData[pos];
      entry++;
      int rowY = y;

      for (int row = 0; row < rows; row++) {
         int tilePos = entry * 5;
         int tileX = x;

         for (int column = 0; column < columns; column++) {
            int tile;
            if ((tile = this.overlayData[tilePos++] & 255) > 0) {
               GameScreen.drawSprite(graphics, this.gfxImages, this.gfxPalette, tileX, rowY, tile - 1, anchor);
            }

            tileX += this.tileWidth;
         }

         rowY += this.tileHeight;
         entry++;
      }
   }

   /**
    * Rotated twin of drawOverlay, placing each tile at (screenWidth - rowY, tileX).
    */
   private void drawOverlayMirror(Graphics graphics, int x, int y, int index, int anchor) {
      int entry = this.overlayIndex[index];
      int pos = entry * 5;
      int columns = this.overlayData[pos++];
      int rows = this.overlayData[pos];
      entry++;
      int rowY = y;

      for (int row = 0; row < rows; row++) {
         int tilePos = entry * 5;
         int tileX = x;

         for (int column = 0; column < columns; column++) {
            int tile;
            if ((tile = this.overlayData[tilePos++] & 255) > 0) {
               GameScreen.drawSprite(
                  graphics, this.gfxImages, this.gfxPalette, GameScreen.screenWidth - rowY, tileX, tile - 1, anchor
               );
            }

            tileX += this.tileWidth;
         }

         rowY += this.tileHeight;
         entry++;
      }
   }

   /**
    * Draws sprite index with its bottom row at y, reading a header of width, height and kind, then
    * height row records. columns is the span to fill for kinds 1 and 2 and the span whose midpoint
    * starts other kinds; every tile uses anchor 36.
    */
   private void drawSprite(Graphics graphics, int x, int y, int index, int columns) {
      int entry = this.spriteIndex[index];
      int pos = entry * 5;
      int width = this.spriteData[pos++];
      int height = this.spriteData[pos++];
      int kind = this.spriteData[pos];
      entry++;
      // Sprites grow upward: with height 3 and tileHeight 16, the top row starts at y - 32.
      int rowY = y + this.tileHeight - height * this.tileHeight;
      if (kind == 1) {
         // stretched: first column, repeated middle columns, last column
         int repeatLen = width - 1;

         for (int row = 0; row < height; row++) {
            int tilePos = entry * 5;
            int tileX = x;
            int repeat = 0;
            int start = tilePos;

            for (int column = 0; column < columns; column++) {
               if (column == columns - 1) {
                  tilePos = start + width - 1;
               }

               int tile;
               if ((tile = this.spriteData[tilePos++] & 255) > 0) {
                  GameScreen.drawSprite(graphics, this.gfxImages, this.gfxPalette, tileX, rowY, tile - 1, 36);
               }

               tileX += this.tileWidth;
               if (++repeat >= repeatLen) {
                  repeat = 1;
                  tilePos = start + 1;
               }
            }

            entry++;
            rowY += this.tileHeight;
         }
      } else if (kind == 2) {
         // tiled: all columns repeat
         for (int row = 0; row < height; row++) {
            int tilePos = entry * 5;
            int tileX = x;
            int repeat = 0;
            int start = tilePos;

            for (int column = 0; column < columns; column++) {
               int tile;
               if ((tile = this.spriteData[tilePos++] & 255) > 0) {
                  GameScreen.drawSprite(graphics, this.gfxImages, this.gfxPalette, tileX, rowY, tile - 1, 36);
               }

               tileX += this.tileWidth;
               // Wraps back to byte 0 after width columns, so width 3 over seven columns reads 0,
               // 1, 2, 0, 1, 2, 0.
               if (++repeat >= width) {
                  repeat = 0;
                  tilePos = start;
               }
            }

            entry++;
            rowY += this.tileHeight;
         }
      } else {
         // centered over the given width
         int centerX = x + (columns * this.tileWidth >> 1);

         for (int row = 0; row < height; row++) {
            int tilePos = entry * 5;
            int tileX = centerX;

            for (int column = 0; column < width; column++) {
               int tile;
               if ((tile = this.spriteData[tilePos++] & 255) > 0) {
                  GameScreen.drawSprite(graphics, this.gfxImages, this.gfxPalette, tileX, rowY, tile - 1, 36);
               }

               tileX += this.tileWidth;
            }

            entry++;
            rowY += this.tileHeight;
         }
      }
   }

   /**
    * Rotated twin of drawSprite, drawing each tile at (screenWidth - rowY, tileX) with anchor 20.
    */
   private void drawSpriteMirror(Graphics graphics, int x, int y, int index, int columns) {
      int entry = this.spriteIndex[index];
      int pos = entry * 5;
      int width = this.spriteData[pos++];
      int height = this.spriteData[pos++];
      int kind = this.spriteData[pos];
      entry++;
      int rowY = y + this.tileHeight - height * this.tileHeight;
      if (kind == 1) {
         int repeatLen = width - 1;

         for (int row = 0; row < height; row++) {
            int tilePos = entry * 5;
            int tileX = x;
            int repeat = 0;
            int start = tilePos;

            for (int column = 0; column < columns; column++) {
               if (column == columns - 1) {
                  tilePos = start + width - 1;
               }

               int tile;
               if ((tile = this.spriteData[tilePos++] & 255) > 0) {
                  GameScreen.drawSprite(
                     graphics, this.gfxImages, this.gfxPalette, GameScreen.screenWidth - rowY, tileX, tile - 1, 20
                  );
               }

               tileX += this.tileWidth;
               if (++repeat >= repeatLen) {
                  repeat = 1;
                  tilePos = start + 1;
               }
            }

            entry++;
            rowY += this.tileHeight;
         }
      } else if (kind == 2) {
         for (int row = 0; row < height; row++) {
            int tilePos = entry * 5;
            int tileX = x;
            int repeat = 0;
            int start = tilePos;

            for (int column = 0; column < columns; column++) {
               int tile;
               if ((tile = this.spriteData[tilePos++] & 255) > 0) {
                  GameScreen.drawSprite(
                     graphics, this.gfxImages, this.gfxPalette, GameScreen.screenWidth - rowY, tileX, tile - 1, 20
                  );
               }

               tileX += this.tileWidth;
               if (++repeat >= width) {
                  repeat = 0;
                  tilePos = start;
               }
            }

            entry++;
            rowY += this.tileHeight;
         }
      } else {
         int centerX = x + (columns * this.tileWidth >> 1);

         for (int row = 0; row < height; row++) {
            int tilePos = entry * 5;
            int tileX = centerX;

            for (int column = 0; column < width; column++) {
               int tile;
               if ((tile = this.spriteData[tilePos++] & 255) > 0) {
                  GameScreen.drawSprite(
                     graphics, this.gfxImages, this.gfxPalette, GameScreen.screenWidth - rowY, tileX, tile - 1, 20
                  );
               }

               tileX += this.tileWidth;
            }

            entry++;
            rowY += this.tileHeight;
         }
      }
   }

   /**
    * Frame 0 draws part-sheet frame 53 + index, and any other frame draws icon frame
    * iconOffsets[index * 2] + frame. When icons are loaded, an index at or past iconCount falls
    * back to icon 0. With no icons loaded, every non-negative index takes the part-sheet path.
    */
   public final void drawIcon(Graphics graphics, int x, int y, int anchor, int index, int frame) {
      if (this.iconCount > 0) {
         if (index >= this.iconCount) {
            index = 0;
         }

         if (frame != 0) {
            int iconFrame = this.iconOffsets[index << 1] + frame;
            GameScreen.drawSpriteBytes(graphics, this.iconImages, this.iconPalette, x, y, iconFrame, anchor);
         } else {
            int partFrame = 53 + index;
            GameScreen.drawSpriteBytes(graphics, this.partImages, this.partPalette, x, y, partFrame, anchor);
         }
      } else if (index >= this.iconCount || frame == 0) {
         int partFrame = 53 + index;
         GameScreen.drawSpriteBytes(graphics, this.partImages, this.partPalette, x, y, partFrame, anchor);
      } else {
         int iconFrame = this.iconOffsets[index << 1] + frame;
         GameScreen.drawSpriteBytes(graphics, this.iconImages, this.iconPalette, x, y, iconFrame, anchor);
      }
   }

   /**
    * Draws runner frame frame + offset at (x, y) with anchor 33; the mirror form below uses
    * (screenWidth - y, x) and anchor 6.
    */
   public final void drawRunner(Graphics graphics, int x, int y, int frame, int offset) {
      int runnerFrame = frame + offset;
      GameScreen.drawSpriteBytes(graphics, this.runnerImages, this.runnerPalette, x, y, runnerFrame, 33);
   }

   public final void drawRunnerMirror(Graphics graphics, int x, int y, int frame, int offset) {
      int runnerFrame = frame + offset;
      GameScreen.drawSpriteBytes(graphics, this.runnerImages, this.runnerPalette, GameScreen.screenWidth - y, x, runnerFrame, 6);
   }

   /**
    * Draws each active spark slot. Spark x is stored as distance moved leftward from the layer's
    * right edge, so screen x is the layer width minus x >> 12: with a 240-pixel layer and x = 40
    * << 12, the spark appears at 200. Nothing is drawn until the spark array, sheet and palette
    * all exist.
    */
   private static void drawSparks(Graphics graphics, int layer) {
      if (sparks != null && sparkImages != null && sparkPalette != null) {
         int width = GameScreen.screenWidth;
         if (bgImages[layer] != null) {
            width = bgImages[layer].getWidth();
         }

         for (int slot = 0; slot < 32; slot++) {
            int base = slot << 3;
            if (sparks[base] != 0) {
               GameScreen.drawSpriteBytes(
                  graphics, sparkImages, sparkPalette, -(sparks[base + 1] >> 12) + width, sparks[base + 2] >> 12, sparks[base + 3], 10
               );
            }
         }
      }
   }

   /**
    * Rotated twin of drawSparks: a spark's y maps to screen x as screenWidth - y, and its x maps
    * to screen y as the layer height minus x, both in pixels.
    */
   private static void drawSparksMirror(Graphics graphics, int layer) {
      if (sparks != null && sparkImages != null && sparkPalette != null) {
         int height = GameScreen.screenHeight;
         if (bgImages[layer] != null) {
            height = bgImages[layer].getHeight();
         }

         for (int slot = 0; slot < 32; slot++) {
            int base = slot << 3;
            if (sparks[base] != 0) {
               GameScreen.drawSpriteBytes(
                  graphics,
                  sparkImages,
                  sparkPalette,
                  GameScreen.screenWidth - (sparks[base + 2] >> 12),
                  -(sparks[base + 1] >> 12) + height,
                  sparks[base + 3],
                  10
               );
            }
         }
      }
   }

   /**
    * Drops the static layer arrays and spark state so the next loadBackground reloads the images
    * and samples the colours again; layerCount and sparkPalette keep their values.
    */
   public static final void reset() {
      bgImages = null;
      layerOffsets = null;
      layerSpeeds = null;
      layerSteps = null;
      bgColors = null;
      sparks = null;
      sparkImages = null;
   }

   /**
    * Returns the column count from the header of block number block in mode's tile group, walking
    * headers as drawTileBlock does, or 0 when block is beyond the group's entry count.
    */
   private int tileSpan(int mode, int block) {
      int first = this.tileOffsets[mode << 1];
      int blocks = this.tileOffsets[(mode << 1) + 1];
      int entry = 0;
      if (block > 0) {
         if (block > blocks) {
            return 0;
         }

         for (int n = 0; n < block; n++) {
            int pos = (first + entry) * 5;
            pos++;
            entry += this.tileData[pos] * 2;
         }
      }

      return this.tileData[(first + entry) * 5];
   }

   /**
    * Rounds length to a size the mode's pattern can fill, with size from byte 1 of the group's
    * first header and type from the mode's type record. Type 1 fits whole repeats of size - 2 plus
    * size: length 20, size 4 gives 14 / 2 * 2 + 4 = 18. Type 2 returns size itself. Other types
    * fit repeats of size - 1 plus one: 19 / 3 * 3 + 1 = 19. A size of 2 for type 1, or 1
    * otherwise, throws ArithmeticException.
    */
   public final int getStep(int mode, int length) {
      int first = this.tileOffsets[mode << 1];
      int pos = first * 5;
      pos++;
      int size = this.tileData[pos];
      int type = this.typeData[this.typeIndex[mode]];
      if (type == 1) {
         return (length - 1 - size - 1) / (size - 2) * (size - 2) + size;
      } else {
         return type == 2 ? size : (length - 1) / (size - 1) * (size - 1) + 1;
      }
   }

   /**
    * Rounds length down to a width the mode's first block can tile, with size from header byte 0
    * and kind from byte 3. Kind 1 keeps two cap columns and fits repeats of size - 2: length 11,
    * size 4 gives 9 / 2 * 2 + 2 = 10. Other kinds use whole repeats: 11 / 4 * 4 = 8.
    */
   public final int getStepSize(int mode, int length) {
      int first = this.tileOffsets[mode << 1];
      int pos = first * 5;
      int size = this.tileData[pos++];
      pos++;
      pos++;
      int kind = this.tileData[pos];
      return kind == 1 ? (length - 2) / (size - 2) * (size - 2) + 2 : length / size * size;
   }

   /**
    * Byte 1 of the icon's two-byte pair; drawIcon uses byte 0.
    */
   public final int getIconOffset(int index) {
      return this.iconOffsets[(index << 1) + 1];
   }

   /**
    * Byte 1 of the overlay entry's header, its row count.
    */
   public final int getOverlayRows(int index) {
      return this.overlayData[this.overlayIndex[index] * 5 + 1];
   }

   /**
    * Entry count of mode's tile group, the same limit drawTileRow applies to part indexes.
    */
   public final int getRowSpan(int mode) {
      return this.tileOffsets[(mode << 1) + 1];
   }

   /**
    * Byte 0 of the sprite's header, its width in tiles.
    */
   public final int getSpriteWidth(int index) {
      return this.spriteData[this.spriteIndex[index] * 5];
   }

   /**
    * Loads up to count layer images named /<prefix>bg<n>.png from firstImage on. It then allocates
    * the offsets, speeds, steps and colours, loads the spark sheet when withSparks is set, and
    * resets all scrolling state. Each array is created only when null, so repeat calls reuse what
    * exists and just rerun resetState; a new skyColor takes effect only after reset().
    */
   public static final void loadBackground(String prefix, int skyColor, boolean withSparks, int firstImage, int count) {
      scrollEnabled = GameScreen.backgroundIcon;
      bgCount = count;
      if (bgImages == null) {
         layerCount = 0;
         bgImages = new Image[3];

         // layerCount rises only on a successful load, so a missing file leaves its slot for the
         // next image and the loaded layers stay packed from index 0.
         for (int n = 0; n < bgCount; n++) {
            bgImages[layerCount] = GameScreen.loadImage(new StringBuffer().append("/").append(prefix).append("bg")
               .append(n + firstImage).append(".png").toString());
            // In parallax mode the first loaded layer is replaced by the result of
            // GameScreen.tintImage with skyColor.
            if (parallax && layerCount == 0) {
               bgImages[layerCount] = GameScreen.tintImage(bgImages[layerCount], skyColor);
            }

            if (bgImages[layerCount] != null) {
               layerCount++;
            }
         }
      }

      if (layerOffsets == null) {
         layerOffsets = new int[3];
      }

      if (layerSpeeds == null) {
         layerSpeeds = new int[3];
      }

      if (layerSteps == null) {
         layerSteps = new int[3];
      }

      if (bgColors == null) {
         bgColors = new int[4];
         bgColors[0] = skyColor;
         // Fixed defaults for the entries that sampling does not replace; bgColors[2] is also the
         // single-colour fallback in both layer draws.
         bgColors[1] = 6579572;
         bgColors[2] = 6579572;
         bgColors[3] = 6579572;

         // fill colour below each layer is sampled near the bottom of its image
         for (int n = 1; n < layerCount + 1; n++) {
            if (bgImages[n - 1] != null) {
               try {
                  // getRGB copies the one pixel at column 0, three rows above the image's bottom,
                  // into bgColors[n]; a failing read keeps the default.
                  bgImages[n - 1]
                     .getRGB(bgColors, n, 1, 0, bgImages[n - 1].getHeight() - 3, 1, 1);
               } catch (Exception e) {
               }
            }
         }
      }

      if (withSparks) {
         if (sparkImages == null) {
            sparkImages = new Image[1];
            sparkImages[0] = GameScreen.loadImage("/s.png");
            // A missing sheet leaves sparkImages null, which keeps sparks null, so updateSparks
            // and both spark draws do nothing.
            if (sparkImages[0] == null) {
               sparkImages = null;
            }
         }

         if (sparkPalette == null && sparkImages != null) {
            sparkPalette = MathUtil.loader.readBytes("s_c");
         }

         if (sparkImages != null) {
            // A fresh array on each call with sparks enabled, so any earlier sparks are gone.
            sparks = new int[256];
         }
      }

      // Clears sparks and offsets and recomputes the layer steps for the images just loaded.
      resetState();
   }

   /**
    * Indexes the type table as fixed 5-byte records; trailing bytes short of a full record are
    * ignored.
    */
   public final void setTypeData(byte[] data) {
      this.typeData = data;
      int count = data.length / 5;
      this.typeIndex = new int[count];

      for (int n = 0; n < count; n++) {
         this.typeIndex[n] = n * 5;
      }
   }

   // records are 5 bytes; an all-zero record separates groups of entries
   public final void setTileData(byte[] data) {
      // Two passes over the records: the first counts groups to size tileOffsets, the second
      // stores each group's first record and entry count.
      this.tileData = data;
      int groups = 0;
      int records = data.length / 5;
      int record = 0;

      while (record < records) {
         int pos = record * 5;
         int zeros = 0;

         for (int n = 0; n < 5; n++) {
            if (data[pos + n] == 0) {
               zeros++;
            }
         }

         if (zeros == 5) {
            groups++;
            record++;
         } else {
            pos++;
            // A non-separator record is an entry header whose byte 1 makes the entry span that
            // value + 2 records; an entry ending exactly at the last record also closes a final
            // group that has no separator.
            record += data[pos] + 2;
            if (record == records) {
               groups++;
            }
         }
      }

      this.spanCount = groups;
      this.rowCount = groups;
      this.tileOffsets = new int[this.spanCount << 1];
      int group = 0;
      record = 0;
      int entries = 0;
      int groupStart = 0;

      // Example: headers at record 0 with byte 1 of 2 and at record 4 with byte 1 of 1, then a
      // zero record at 7, give a group that starts at record 0 and has 2 entries.
      while (record < records) {
         int pos = record * 5;
         int zeros = 0;

         for (int n = 0; n < 5; n++) {
            if (data[pos + n] == 0) {
               zeros++;
            }
         }

         if (zeros == 5) {
            record++;
            this.tileOffsets[group << 1] = groupStart;
            this.tileOffsets[(group << 1) + 1] = entries;
            entries = 0;
            group++;
         } else {
            if (entries == 0) {
               // groupStart is taken from the first header after a separator or at the start of
               // data.
               groupStart = record;
            }

            pos++;
            record += data[pos] + 2;
            entries++;
            if (record == records) {
               this.tileOffsets[group << 1] = groupStart;
               // A group closed by the end of the data stores entries - 1, not entries.
               this.tileOffsets[(group << 1) + 1] = entries - 1;
               group++;
            }
         }
      }
   }

   /**
    * Indexes row-data entries, each starting with a header whose byte 1 is its row count and
    * spanning that count + 1 records. The first pass counts entries and the second stores each
    * one's first record in rowIndex. Row counts of 3 and then 2 give entries at records 0 and 4.
    */
   public final void setRowData(byte[] data) {
      this.rowData = data;
      int count = 0;
      int records = data.length / 5;
      int record = 0;

      while (record < records) {
         int pos = record * 5;
         pos++;
         record += data[pos] + 1;
         count++;
      }

      this.rowIndex = new int[count];
      this.colCount = count;
      int entry = 0;
      int rows;

      for (record = 0; record < records; record += rows + 1) {
         int pos = record * 5;
         pos++;
         rows = data[pos];
         this.rowIndex[entry++] = record;
      }
   }

   /**
    * Packs length bytes from offset into big-endian 16-bit values, so bytes 1 and 2 become 258; an
    * odd final byte is ignored. Returns null for null data or when reading runs past the array.
    */
   public static final short[] toShorts(byte[] data, int offset, int length) {
      if (data == null) {
         return null;
      } else {
         try {
            short[] result = new short[length >> 1];
            int index = 0;
            int remaining = (length >> 1) - 1;

            while (remaining >= 0) {
               // Java evaluates the left operand first, so the high byte is read before the low
               // byte.
               result[index] = (short)(((data[offset++] & 255) << 8) + (data[offset++] & 255));
               remaining--;
               index++;
            }

            return result;
         } catch (Exception e) {
            return null;
         }
      }
   }

   // small tables keep one byte per value, the first two of each record unsigned
   private static short[] toShortsMasked(byte[] data, int maxRecords, int recordSize) {
      if (data.length / recordSize > maxRecords) {
         return toShorts(data, 0, data.length);
      } else {
         short[] result = new short[data.length];
         int field = 0;

         for (int n = 0; n < data.length; n++) {
            result[n] = data[n];
            if (field < 2) {
               result[n] = (short)(result[n] & 255);
            }

            if (++field >= recordSize) {
               field = 0;
            }
         }

         return result;
      }
   }

   /**
    * Loads the background with sparks and every image sheet and frame table the draw methods use,
    * skipping any that are already loaded, then reads the tile cell size from frame 0 of the gfx
    * table. gfx sheets 0 and 2 and part sheet 0 pass through GameScreen.mirrorImage on first load
    * only.
    */
   public final void loadAssets(int count) {
      loadBackground("g", 12699097, true, 0, count);
      if (this.gfxImages == null) {
         this.gfxImages = new Image[6];

         for (int n = 0; n < this.gfxImages.length; n++) {
            this.gfxImages[n] = GameScreen.loadImage(new StringBuffer().append("/gfx").append(n).append(".png").toString());
            if (n == 0 || n == 2) {
               this.gfxImages[n] = GameScreen.mirrorImage(this.gfxImages[n]);
            }
         }
      }

      if (this.gfxPalette == null) {
         byte[] raw = MathUtil.loader.readBytes("gfx_c");
         this.gfxPalette = toShortsMasked(raw, 255, 7);
      }

      if (this.partImages == null) {
         this.partImages = new Image[2];

         for (int n = 0; n < this.partImages.length; n++) {
            this.partImages[n] = GameScreen.loadImage(new StringBuffer().append("/parts").append(n).append(".png").toString());
            if (n == 0) {
               this.partImages[n] = GameScreen.mirrorImage(this.partImages[n]);
            }
         }
      }

      if (this.partPalette == null) {
         this.partPalette = MathUtil.loader.readBytes("parts_c");
      }

      if (this.frontImages == null) {
         this.frontImages = new Image[2];

         for (int n = 0; n < this.frontImages.length; n++) {
            this.frontImages[n] = GameScreen.loadImage(new StringBuffer().append("/front").append(n).append(".png").toString());
         }
      }

      if (this.frontData == null) {
         this.frontData = MathUtil.loader.readBytes("front_c");
      }

      this.frontCount = 0;

      try {
         if (this.frontData != null && this.frontImages != null) {
            // Front frames are 7-byte records. frontStart becomes the first frame whose sheet
            // loaded, or keeps its old value when none did, and frontCount counts the loaded-sheet
            // frames that follow it without a gap. An exception, such as a sheet index out of
            // range, sets frontCount to 0.
            int frames = this.frontData.length / 7;

            for (int n = 0; n < frames; n++) {
               byte image = this.frontData[n * 7 + 6];
               if (this.frontImages[image] != null) {
                  this.frontStart = n;
                  break;
               }
            }

            for (int n = this.frontStart; n < frames; n++) {
               byte image = this.frontData[n * 7 + 6];
               if (this.frontImages[image] == null) {
                  break;
               }

               this.frontCount++;
            }
         }
      } catch (Exception e) {
         this.frontCount = 0;
      }

      if (this.iconImages == null) {
         this.iconImages = new Image[13];
         this.iconCount = 0;

         for (int n = 0; n < this.iconImages.length; n++) {
            this.iconImages[n] = GameScreen.loadImage(new StringBuffer().append("/o").append(n).append(".png").toString());
         }

         // iconCount counts only the unbroken run of loaded icons from index 0, so a missing file
         // hides every icon after it.
         for (int n = 0; n < this.iconImages.length && this.iconImages[n] != null; n++) {
            this.iconCount++;
         }
      }

      if (this.iconPalette == null) {
         this.iconPalette = MathUtil.loader.readBytes("o_c");
      }

      if (this.iconOffsets == null) {
         this.iconOffsets = MathUtil.loader.readBytes("of_c");
      }

      if (this.runnerImages == null) {
         this.runnerImages = new Image[2];

         for (int n = 0; n < 2; n++) {
            this.runnerImages[n] = GameScreen.loadImage(new StringBuffer().append("/runner").append(n).append(".png").toString());
         }
      }

      if (this.runnerPalette == null) {
         this.runnerPalette = MathUtil.loader.readBytes("runner_c");
      }

      // Must come after gfxPalette is set, since both sizes come from its frame 0.
      this.tileWidth = GameScreen.paletteValue(this.gfxPalette, 0, 2);
      this.tileHeight = GameScreen.paletteValue(this.gfxPalette, 0, 3);
   }

   /**
    * Indexes sprite entries like setRowData: header byte 1 gives the row count, and each entry
    * spans that count + 1 records.
    */
   public final void setSpriteData(byte[] data) {
      this.spriteData = data;
      int count = 0;
      int records = data.length / 5;
      int record = 0;

      while (record < records) {
         int pos = record * 5;
         pos++;
         record += data[pos] + 1;
         count++;
      }

      this.spriteIndex = new int[count];
      int entry = 0;
      int rows;

      for (record = 0; record < records; record += rows + 1) {
         int pos = record * 5;
         pos++;
         rows = data[pos];
         this.spriteIndex[entry++] = record;
      }
   }

   /**
    * Indexes overlay entries the same way; drawOverlay and getOverlayRows look them up through
    * overlayIndex.
    */
   public final void setOverlayData(byte[] data) {
      this.overlayData = data;
      int count = 0;
      int records = data.length / 5;
      int record = 0;

      while (record < records) {
         int pos = record * 5;
         pos++;
         record += data[pos] + 1;
         count++;
      }

      this.overlayIndex = new int[count];
      int entry = 0;
      int rows;

      for (record = 0; record < records; record += rows + 1) {
         int pos = record * 5;
         pos++;
         rows = data[pos];
         this.overlayIndex[entry++] = record;
      }
   }

   /**
    * Ranges 0 and 1 return 0 without calling MathUtil.randomInt.
    */
   public static final int randomIndex(int range) {
      if (range != 0 && range != 1) {
         return MathUtil.randomInt(range);
      }

      return 0;
   }

   /**
    * Zeroes the spark slots, the spawn timer and all layer arrays, then sets each loaded layer's
    * step to a third of its size: its width when rotated and its height otherwise, so a
    * 90-pixel-high layer steps 30. An exception, such as arrays not yet allocated, ends the reset
    * early without notice.
    */
   private static void resetState() {
      if (sparks != null) {
         for (int n = 0; n < sparks.length; n++) {
            sparks[n] = 0;
         }
      }

      sparkTimer = 0;

      try {
         for (int n = 0; n < layerOffsets.length; n++) {
            layerOffsets[n] = 0;
         }

         for (int n = 0; n < layerSpeeds.length; n++) {
            layerSpeeds[n] = 0;
         }

         for (int n = 0; n < layerSteps.length; n++) {
            layerSteps[n] = 0;
         }

         for (int n = 0; n < layerSteps.length; n++) {
            if (bgImages[n] != null) {
               if (GameScreen.rotated) {
                  layerSteps[n] = bgImages[n].getWidth() / 3;
               } else {
                  layerSteps[n] = bgImages[n].getHeight() / 3;
               }
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * Advances sparks and every layer by one update. range is the screen height (or width when
    * rotated) divided by 128 in fixed point, so a 320-pixel height gives 10240, which is 2.5
    * pixels; sparks rise between half of that and all of it per update.
    */
   public static final void updateLayers(int speed) {
      int range;
      if (GameScreen.rotated) {
         range = GameScreen.screenWidth << 12 >> 7;
      } else {
         range = GameScreen.screenHeight << 12 >> 7;
      }

      updateSparks(speed, range, 0);

      try {
         for (int n = 0; n < bgImages.length; n++) {
            // Deeper layers move faster: speed, 2 * speed and 5 * speed for layers 0, 1 and 2.
            layerSpeeds[n] = speed + speed * (n * n);
         }

         for (int n = 0; n < bgImages.length; n++) {
            layerOffsets[n] += layerSpeeds[n];
            if (bgImages[n] != null) {
               int length;
               if (GameScreen.rotated) {
                  length = bgImages[n].getHeight() << 12;
               } else {
                  length = bgImages[n].getWidth() << 12;
               }

               // Offsets wrap by one image length along the scroll axis, kept in fixed point; a
               // single subtraction happens per update, and offsets of slots without an image keep
               // growing.
               if (layerOffsets[n] > length) {
                  layerOffsets[n] -= length;
               }
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * Moves active sparks, retires those out of range, and may spawn a chain each time sparkTimer
    * has dropped below 0. x grows by speed, which drawSparks turns into leftward motion, and y
    * falls by each spark's rise.
    */
   private static void updateSparks(int speed, int range, int layer) {
      if (sparks == null) {
         return;
      }

      int span;
      int limit;
      if (GameScreen.rotated) {
         span = GameScreen.screenHeight << 12;
         limit = GameScreen.screenWidth << 12 >> 2;
         if (bgImages[layer] != null) {
            span = bgImages[layer].getHeight() << 12;
         }
      } else {
         span = GameScreen.screenWidth << 12;
         limit = GameScreen.screenHeight << 12 >> 2;
         if (bgImages[layer] != null) {
            span = bgImages[layer].getWidth() << 12;
         }
      }

      for (int slot = 0; slot < 32; slot++) {
         int base = slot << 3;
         if (sparks[base] != 0) {
            sparks[base + 1] += speed;
            sparks[base + 2] -= sparks[base + 4];
            // A spark retires once x passes twice span, the layer length in fixed point, or once y
            // is more than a quarter screen above the top.
            if (sparks[base + 1] - span > span) {
               sparks[base] = 0;
            }

            if (sparks[base + 2] < -limit) {
               sparks[base] = 0;
            }
         }
      }

      if (sparkTimer < 0) {
         // A burst happens only when MathUtil.randomInt(1000) returns below 400; the timer is
         // reset to 1500 either way.
         if (MathUtil.randomInt(1000) < 400) {
            int screen;
            if (GameScreen.rotated) {
               screen = GameScreen.screenWidth << 12;
            } else {
               screen = GameScreen.screenHeight << 12;
            }

            // a short chain of sparks placed next to each other
            int count = MathUtil.randomInt(4) + 2;
            int sparkY = screen >> 1;
            // Chains start halfway down the screen, at x = span / 4 plus MathUtil.randomInt(span /
            // 2); every spark in a chain shares one rise value.
            int sparkX = (span >> 1) + MathUtil.randomInt(span >> 1) - (span >> 2);
            int direction = 0;
            int frameHeight = 0;
            int frameWidth = 0;
            int rise = (range >> 1) + MathUtil.randomInt(range >> 1);

            for (int n = 0; n < count; n++) {
               int frame = MathUtil.randomInt(3);
               // After the first spark, each one goes left (-1) or keeps the value randomInt(2)
               // gave. Its offset from the chain origin is a quarter of the previous frame's size
               // plus a quarter of its own, and sparkY moves down one frame height per spark.
               if (n > 0 && (direction = MathUtil.randomInt(2)) == 0) {
                  direction = -1;
               }

               int lastWidth = frameWidth;
               int lastHeight = frameHeight;
               frameWidth = GameScreen.spriteByteAt(sparkPalette, frame, 2);
               frameHeight = GameScreen.spriteByteAt(sparkPalette, frame, 3);
               int offsetX = 0;
               int offsetY = 0;
               if (n > 0) {
                  offsetX = ((lastWidth >> 2) + (frameWidth >> 2)) * direction << 12;
                  offsetY = (lastHeight >> 2) + (frameHeight >> 2) << 12;
               }

               addSpark(sparkX + offsetX, sparkY + offsetY, frame, rise);
               sparkY += frameHeight << 12;
            }
         }

         sparkTimer = 1500;
         return;
      }

      // Between attempts the countdown shrinks by GameScreen.frameDelta.
      sparkTimer -= GameScreen.frameDelta;
   }

   /**
    * Fills the first free slot of the 32; when all are active the new spark is dropped.
    */
   private static void addSpark(int x, int y, int frame, int rise) {
      for (int slot = 0; slot < 32; slot++) {
         int base = slot << 3;
         if (sparks[base] == 0) {
            sparks[base] = 1;
            sparks[base + 1] = x;
            sparks[base + 2] = y;
            sparks[base + 3] = frame;
            sparks[base + 4] = rise;
            return;
         }
      }
   }

   static {
      // Parallax is on by default, and sparks stay off until loadBackground creates the slot
      // array.
      parallax = true;
      sparks = null;
      sparkTimer = 0;
      solidMode = false;
      solidColor = 0;
      scrollEnabled = false;
   }
}
