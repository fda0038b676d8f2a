/*
 * Checks BlockLayout.configure against the level tables read by Phone.tables, and checks
 * checkCollision and getFloor on layouts whose fields are set by hand; world values are 12-bit
 * fixed point, so 1 << 12 is one tile.
 */
import org.junit.Test;
import static org.junit.Assert.*;

// modes of the shipped tables: 0 modeS 0 with a hallway possible, 1 modeS 0 and modeU 1,
// 2 modeS 1, 3 modeS 3, 4 modeS 2, 5 and 6 modeS 4 and 5 drawn from blocks
public class BlockLayoutTest {
   private final TileRenderer tables = Phone.tables();
   private final BlockLayout layout = new BlockLayout();

   public BlockLayoutTest() {
      // The arrays are allocated once at the size limit, and each test then reconfigures this same
      // layout.
      this.layout.allocate(BlockLayout.getLimit(), BlockLayout.getLimit());
   }

   private static boolean in(int value, int[] set) {
      for (int n = 0; n < set.length; n++) {
         if (set[n] == value) {
            return true;
         }
      }

      return false;
   }

   @Test
   public void plainRoofGetsARoofSpriteAndSpritesWithinItsWidth() {
      // Configures the same plain roof 30 times and checks every result.
      for (int n = 0; n < 30; n++) {
         this.layout.configure(this.tables, 14, 9, 0, false, 3, 0);
         // Width and rows come back as the tables' step functions give them, and without a hallway
         // totalRows equals rowCount.
         assertEquals(this.tables.getStepSize(0, 14), this.layout.width);
         assertEquals(this.tables.getStep(0, 9), this.layout.rowCount);
         assertEquals(0, this.layout.prefixCount);
         assertEquals(this.layout.rowCount, this.layout.totalRows);
         assertTrue(in(this.layout.levelValue, new int[] {1, 11, 20, 21, 28, 29, 30, 31}));
         assertTrue(this.layout.endPos <= this.layout.width);
         assertTrue(this.layout.placedCount >= 2);
         for (int k = 0; k < this.layout.placedCount; k++) {
            // placedItems holds pairs of x and sprite number; the number is one above the sprite's
            // index, so its width is read at sprite - 1, and each sprite's right edge must stay
            // within the building.
            int sprite = this.layout.placedItems[(k << 1) + 1];
            assertTrue(this.layout.placedItems[k << 1] + this.tables.getSpriteWidth(sprite - 1) <= this.layout.width);
         }
      }
   }

   @Test
   public void hallwayLiesBelowTheRowsAskedForAboveItWhereTheModeAndHeightAllowOne() {
      assertTrue(BlockLayout.isSpecialMode(this.tables, 0));
      // Mode 0, 13 rows and 6 rows asked for above the hallway give one hallway.
      this.layout.configure(this.tables, 10, 13, 0, true, 6, 1);
      assertEquals(1, this.layout.prefixCount);
      // (6 - 1) / (spanWidth - 1) = 2 blocks of 2 rows
      assertEquals(4, this.layout.prefixBlocks);
      // the window entry's 3 rows and yMod
      assertEquals(4, this.layout.startShift);
      assertEquals(this.layout.rowCount + 4, this.layout.totalRows);
      // At 4 rows the building gets no hallway, though the mode allows one.
      this.layout.configure(this.tables, 10, 4, 0, true, 6, 1);
      assertEquals(0, this.layout.prefixCount);
      assertFalse(BlockLayout.isSpecialMode(this.tables, 2));
      // Mode 2 allows no hallway, so the hallway flag passed in is ignored.
      this.layout.configure(this.tables, 10, 13, 2, true, 6, 1);
      assertEquals(0, this.layout.prefixCount);
      assertEquals(this.layout.rowCount, this.layout.totalRows);
   }

   @Test
   public void modeU1AndModeS1And3StretchOneSpriteOverTheRoof() {
      for (int n = 0; n < 30; n++) {
         this.layout.configure(this.tables, 12, 9, 1, false, 3, 0);
         assertTrue(in(this.layout.levelValue, BlockLayout.setP));
         assertEquals(this.layout.width, this.layout.endPos);
         // Mode 1 places either nothing or a single sprite numbered 22.
         assertTrue(this.layout.placedCount == 0 || this.layout.placedCount == 1 && this.layout.placedItems[1] == 22);
         for (int mode = 2; mode < 4; mode++) {
            this.layout.configure(this.tables, 12, 10, mode, false, 3, 0);
            assertTrue(in(this.layout.levelValue, BlockLayout.sizeCodes));
            assertEquals(this.layout.width, this.layout.endPos);
            assertEquals(0, this.layout.placedCount);
         }
      }
   }

   @Test
   public void modeS2IsSpanWidthHighWithTwoSprites() {
      this.layout.configure(this.tables, 12, 10, 4, false, 3, 0);
      assertEquals(4, this.layout.rowCount);
      assertEquals(0, this.layout.levelValue);
      assertEquals(2, this.layout.placedCount);
      // at 2 + (12 - 4) / 5 and at 2 - 1 + 12 - 4
      assertArrayEquals(new byte[] {3, 23, 9, 23}, new byte[] {this.layout.placedItems[0], this.layout.placedItems[1], this.layout.placedItems[2], this.layout.placedItems[3]});
   }

   @Test
   public void modeS4And5AreDrawnFromBlocksSetIn() {
      this.layout.configure(this.tables, 16, 10, 5, false, 3, 0);
      // Mode 5 sets paramR to 254, keeps all 10 rows asked for and gives extraSpan 16 - 8 + 2 =
      // 10, while mode 6 keeps extraSpan at 2 and places no sprites.
      assertEquals(254, this.layout.paramR);
      assertEquals(10, this.layout.rowCount);
      assertEquals(16 - 8 + 2, this.layout.extraSpan);
      this.layout.configure(this.tables, 16, 10, 6, false, 3, 0);
      assertEquals(2, this.layout.extraSpan);
      assertEquals(0, this.layout.placedCount);
   }

   /**
    * An actor of the runner's size: 0x1800 is a tile and a half square.
    */
   private static Actor actor(int x, int bottom) {
      Actor actor = new Actor();
      actor.x = x;
      actor.bottom = bottom;
      actor.size = 0x1800;
      return actor;
   }

   @Test
   public void collisionWithoutHallwayCoversTheWholeBuilding() {
      // A building 6 tiles wide, from x 10 to 16, with its roof at 8 and no hallway.
      this.layout.startX = 10 << 12;
      this.layout.width = 6;
      this.layout.endY = 8 << 12;
      this.layout.rowCount = 8;
      this.layout.prefixCount = 0;
      assertTrue(this.layout.checkCollision(actor(12 << 12, 7 << 12)) > 0);
      assertEquals(0, BlockLayout.upperHit);
      // Edges that only touch do not hit: a bottom exactly at the roof, or a left edge exactly at
      // the right wall at 16.
      assertEquals(0, this.layout.checkCollision(actor(12 << 12, 8 << 12)));
      assertEquals(0, this.layout.checkCollision(actor(16 << 12, 4 << 12)));
      assertEquals(this.layout.endY, this.layout.getFloor());
   }

   @Test
   public void hallwaySplitsTheBuildingAndFlagsHitsAboveIt() {
      // roof at 20, ceiling at 20 - 3 = 17, floor at 17 - 4 = 13, bottom at 20 - 12 - 4 = 4
      this.layout.startX = 0;
      this.layout.width = 6;
      this.layout.endY = 20 << 12;
      this.layout.rowCount = 12;
      this.layout.prefixCount = 1;
      this.layout.prefixBlocks = 2;
      this.layout.startShift = 4;
      assertEquals(13 << 12, this.layout.getFloor());
      // Standing on the hallway floor at 13, the actor's top at 14.5 stays below the ceiling at
      // 17, so nothing is hit.
      assertEquals(0, this.layout.checkCollision(actor(2 << 12, 13 << 12)));
      // At bottom 16 the actor reaches into the part above the hallway, which sets upperHit.
      assertTrue(this.layout.checkCollision(actor(2 << 12, 16 << 12)) > 0);
      assertEquals(1, BlockLayout.upperHit);
      // middle 16 + 0.75 tiles, a quarter of a tile below the ceiling
      assertEquals(-0x400, BlockLayout.ceilingOffset);
      // At bottom 12 it overlaps the part below the floor, and upperHit goes back to 0.
      assertTrue(this.layout.checkCollision(actor(2 << 12, 12 << 12)) > 0);
      assertEquals(0, BlockLayout.upperHit);
      // At bottom 2 its top, at 3.5, is under the building's bottom at 4.
      assertEquals(0, this.layout.checkCollision(actor(2 << 12, 2 << 12)));
   }
}
