import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import static org.junit.Assert.*;

public class TileRendererTest {
   private static byte[] bytes(int[] values) {
      byte[] data = new byte[values.length];
      for (int n = 0; n < values.length; n++) {
         // Each value keeps only its low 8 bits.
         data[n] = (byte)values[n];
      }

      return data;
   }

   @Test
   public void tileGroupsAreFoundByTheirEntryHeadersAndEndRecords() {
      TileRenderer tiles = new TileRenderer();
      tiles.setTileData(bytes(new int[] {
         4, 3, 2, 1, 2,  1, 1, 1, 1, 0,  0, 0, 0, 0, 0,  2, 3, 3, 2, 0,  0, 0, 0, 0, 0,
         4, 3, 2, 1, 2,  0, 0, 0, 0, 0,  0, 0, 0, 0, 0,  0, 1, 0, 0, 0,  0, 0, 0, 0, 0,
         0, 0, 0, 0, 0,
         4, 4, 0, 2, 0,  1, 1, 0, 0, 0,  0, 0, 0, 0, 0,  2, 2, 0, 0, 0,  2, 2, 0, 0, 0,  2, 2, 0, 0, 0,
         0, 0, 0, 0, 0}));
      assertEquals(2, tiles.spanCount);
      // first record and number of entries of each group
      assertArrayEquals(new int[] {0, 2, 11, 1}, tiles.tileOffsets);
      // caps (paramQ 1): two caps and whole slices of sliceSize - 2 between; else whole slices
      assertEquals(10, tiles.getStepSize(0, 11));
      assertEquals(8, tiles.getStepSize(1, 11));
      tiles.setTypeData(bytes(new int[] {0, 0, 0, 0, 0,  1, 0, 0, 0, 0}));
      // modeS 0: the roof and whole spans of spanWidth - 1 rows
      assertEquals(9, tiles.getStep(0, 10));
      // modeS 1: spanWidth rows and whole spans of spanWidth - 2 rows
      assertEquals(8, tiles.getStep(1, 11));
      tiles.setTypeData(bytes(new int[] {0, 0, 0, 0, 0,  2, 0, 0, 0, 0}));
      // modeS 2: spanWidth rows
      assertEquals(4, tiles.getStep(1, 11));
   }

   @Test
   public void entryTablesIndexEachEntryByItsHeader() {
      int[] entries = {3, 2, 0, 0, 0,  1, 2, 3, 0, 0,  1, 2, 3, 0, 0,  1, 1, 0, 0, 0,  4, 0, 0, 0, 0};
      TileRenderer tiles = new TileRenderer();
      tiles.setRowData(bytes(entries));
      tiles.setSpriteData(bytes(entries));
      tiles.setOverlayData(bytes(entries));
      assertEquals(2, tiles.colCount);
      assertArrayEquals(new int[] {0, 3}, tiles.rowIndex);
      assertArrayEquals(new int[] {0, 3}, tiles.spriteIndex);
      assertArrayEquals(new int[] {0, 3}, tiles.overlayIndex);
      assertEquals(1, tiles.getSpriteWidth(1));
      assertEquals(1, tiles.getOverlayRows(1));
   }

   // the landscape view, 220 by 176: the layers, a modeS 1 building and the runner, drawn plain or turned;
   // with a sprite table, its first sprite stands on the building's first 3 columns in place of the building's sprites
   private static Image draw(boolean turned, byte[] sprites) throws Exception {
      Phone.setUp();
      // The view is set through the statics directly, with no Canvas made. Turned, the screen is
      // 176 wide and 220 high.
      GameScreen.rotated = turned;
      GameScreen.screenWidth = turned ? 176 : 220;
      GameScreen.screenHeight = turned ? 220 : 176;
      GameScreen.clipRight = 220;
      GameScreen.clipBottom = 176;
      TileRenderer tiles = Phone.tables();
      TileRenderer.reset();
      tiles.loadAssets(3);
      BlockLayout layout = new BlockLayout();
      layout.allocate(BlockLayout.getLimit(), BlockLayout.getLimit());
      layout.configure(tiles, 6, 8, 2, false, 3, 0);
      if (sprites != null) {
         tiles.setSpriteData(sprites);
         // Replaces the building's own sprites with sprite 1 over columns 0 to 3.
         layout.levelValue = 1;
         layout.subPos = 0;
         layout.endPos = 3;
         layout.placedCount = 0;
      }

      Image image = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
      Graphics graphics = image.getGraphics();
      if (turned) {
         // 176 - 100 matches paint's screenWidth - layersY for a layers y of 100.
         TileRenderer.drawLayersV(graphics, 176 - 100, 0);
         tiles.drawEntityMirror(graphics, layout, 16, 40);
         tiles.drawRunnerMirror(graphics, 100, 100, 1, 0);
      } else {
         TileRenderer.drawLayersH(graphics, 100, 0);
         tiles.drawEntity(graphics, layout, 16, 40);
         tiles.drawRunner(graphics, 100, 100, 1, 0);
      }

      return image;
   }

   // colour of the view's pixel (x, y): the screen's pixel (175 - y, x) when turned
   private static int at(Image image, int x, int y, boolean turned) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, turned ? 175 - y : x, turned ? x : y, 1, 1);
      return rgb[0] & 0xffffff;
   }

   @Test
   public void turnedViewIsThePlainViewTurnedAQuarterClockwise() throws Exception {
      Image plain = draw(false, null);
      Image turned = draw(true, null);
      // roof row at 40, then a wall cap and windows
      assertEquals(0x404858, at(plain, 17, 41, false));
      assertEquals(0x8a9098, at(plain, 17, 49, false));
      assertEquals(0x203060, at(plain, 25, 49, false));
      // runner frame 1 is 10 wide and 12 high, bottom centre at (100, 100)
      assertEquals(0xe02020, at(plain, 95, 88, false));
      assertEquals(0xe02020, at(plain, 104, 99, false));
      // Frame 1 spans x 95 to 104, so 105 is outside it.
      assertFalse(at(plain, 105, 99, false) == 0xe02020);
      // Its top row is 100 - 12 = 88.
      assertFalse(at(plain, 95, 87, false) == 0xe02020);
      // Every pixel of the view must match in both drawings.
      for (int y = 0; y < 176; y++) {
         for (int x = 0; x < 220; x++) {
            assertEquals(x + "," + y, at(plain, x, y, false), at(turned, x, y, true));
         }
      }
   }

   // a stretched (kind 1) or tiled (kind 2) sprite three rows high on a roof at (16, 40), its rows ending at 24, 32 and 40;
   // each row starts at the first column with its own tiles: the middle one, blank then filled, over 3 columns is
   // blank, filled, filled when stretched and blank, filled, blank when tiled, in either view
   @Test
   public void everyRowOfAStretchedOrTiledSpriteStartsAtItsFirstColumn() throws Exception {
      for (int kind = 1; kind <= 2; kind++) {
         byte[] sprites = bytes(new int[] {2, 3, kind, 0, 0,  4, 4, 0, 0, 0,  0, 4, 0, 0, 0,  4, 4, 0, 0, 0});
         for (int view = 0; view < 2; view++) {
            boolean turned = view == 1;
            Image image = draw(turned, sprites);
            int colour = at(image, 17, 17, turned);
            String text = kind + " " + turned;
            assertFalse(text, colour == at(image, 17, 25, turned));
            assertEquals(text, colour, at(image, 25, 25, turned));
            assertEquals(text, kind == 1, colour == at(image, 33, 25, turned));
            assertFalse(text, colour == at(image, 41, 25, turned));
         }
      }
   }
}
