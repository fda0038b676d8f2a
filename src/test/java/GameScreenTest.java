/*
 * Drives GameScreen.step in the emulator Phone sets up, with building 0 reconfigured by hand and
 * the rest moved out of reach; the last test runs the real loop thread through RunnerMIDlet.
 */
import javax.microedition.lcdui.Display;
import org.junit.Before;
import org.junit.Test;
import static org.junit.Assert.*;

public class GameScreenTest {
   private GameScreen screen;
   private BlockLayout layout;

   // building 0 of the given mode at x 0, standing on the ground; the others far ahead, no boxes
   @Before
   public void setUp() throws Exception {
      Phone.setUp();
      this.screen = new GameScreen();
      for (int n = 0; n < this.screen.buildings.length; n++) {
         // Shift binds looser than addition, so building n starts at tile 1000 + n.
         this.screen.buildings[n].startX = 1000 + n << 12;
         this.screen.boxFrame[n] = -1;
      }

      this.layout = this.screen.buildings[0];
   }

   private void place(int mode, boolean hallway, int x, int bottom) {
      // Building 0 is 10 wide and 12 rows, with 4 rows asked for above a hallway and its roof at
      // totalRows; the runner starts at (x, bottom) at rest.
      this.layout.configure(this.screen.tiles, 10, 12, mode, hallway, 4, 0);
      this.layout.startX = 0;
      this.layout.endY = this.layout.totalRows << 12;
      this.screen.runner.x = x;
      this.screen.runner.bottom = bottom;
      this.screen.fall = 0;
   }

   @Test
   public void runnerLandsOnTheRoofAndJumpsFromIt() {
      this.place(2, false, 2 << 12, 0);
      // One step of gravity drops the bottom 0x80 below the roof, and because the old bottom was
      // at or above the roof it is snapped back onto it.
      this.screen.runner.bottom = this.layout.endY + 0x80;
      this.screen.step();
      assertEquals(this.layout.endY, this.screen.runner.bottom);
      assertTrue(this.screen.grounded);
      this.screen.jump = true;
      this.screen.step();
      assertEquals(this.layout.endY + GameScreen.JUMP_SPEED - GameScreen.GRAVITY, this.screen.runner.bottom);
      assertFalse(this.screen.grounded);
      // no second jump in the air
      this.screen.jump = true;
      this.screen.step();
      assertEquals(GameScreen.JUMP_SPEED - 2 * GameScreen.GRAVITY, this.screen.fall);
   }

   @Test
   public void runnerCrashesThroughTheWindowOntoTheHallwayFloor() {
      this.place(0, true, -0x1800, 0);
      assertTrue(this.layout.prefixCount > 0);
      // half a tile above the ceiling, its middle a quarter of a tile below it
      int ceiling = this.layout.endY - (this.layout.prefixBlocks + 1 << 12);
      this.screen.runner.bottom = ceiling - 0x1000 + GameScreen.GRAVITY;
      this.screen.step();
      // The hit is above the hallway with the runner's middle under the ceiling, so it lands on
      // the hallway floor and keeps its x.
      assertEquals(this.layout.getFloor(), this.screen.runner.bottom);
      assertEquals(GameScreen.RUN_SPEED - 0x1800, this.screen.runner.x);
      assertTrue(this.screen.grounded);
   }

   @Test
   public void wallStopsTheRunnerThatDropsDownIt() {
      // At 2 tiles high the runner meets the wall below the roof, so it is put back to the
      // building's start less its size while it goes on falling.
      this.place(2, false, -0x1800, 2 << 12);
      this.screen.step();
      assertEquals(-0x1800, this.screen.runner.x);
      assertEquals((2 << 12) - GameScreen.GRAVITY, this.screen.runner.bottom);
      assertFalse(this.screen.grounded);
   }

   @Test
   public void runStartsOverWhenTheRunnerFallsBelowTheScreen() {
      this.place(2, false, 20 << 12, -0x1800);
      TileRenderer.layerOffsets[0] = 5000;
      // After gravity the runner's top is at -0x100, under the ground, so the run restarts: the
      // layers are reset, building 0 is rebuilt at x 0 and the runner stands on its roof.
      this.screen.step();
      assertEquals(0, TileRenderer.layerOffsets[0]);
      assertEquals(0, this.layout.startX);
      assertEquals(1 << 12, this.screen.runner.x);
      assertEquals(this.layout.endY, this.screen.runner.bottom);
   }

   @Test
   public void boxPlaysItsFramesOnceTheRunnerReachesIt() {
      this.place(2, false, 2 << 12, 0);
      this.screen.runner.bottom = this.layout.endY;
      this.screen.boxX[0] = (4 << 12) + 0x600;
      this.screen.boxFrame[0] = 0;
      // After the first step the runner's right edge, at 0x3D00, is still short of the box's left
      // edge at 0x3E00; after the second it is at 0x4200 and reaches the box.
      this.screen.step();
      assertEquals(0, this.screen.boxFrame[0]);
      this.screen.step();
      assertEquals(1, this.screen.boxFrame[0]);
      // frames 1..getIconOffset(0), four steps each, then gone
      for (int n = 0; n < 4 * this.screen.tiles.getIconOffset(0); n++) {
         this.screen.step();
      }

      // The frame rises by one each step, and the box goes once (frame + 3) >> 2 passes
      // getIconOffset(0), which happens at frame 4 * getIconOffset(0) + 1.
      assertEquals(-1, this.screen.boxFrame[0]);
   }

   // the game loop's steps while the MIDlet runs, over a fifth of a second once the last step is done
   private static int stepsIn(GameScreen screen) throws Exception {
      Thread.sleep(200);
      int ticks = screen.ticks;
      Thread.sleep(200);
      return screen.ticks - ticks;
   }

   @Test
   public void loopStopsWhenTheMIDletIsPausedOrDestroyedAndGoesOnWhenItResumes() throws Exception {
      RunnerMIDlet midlet = new RunnerMIDlet();
      midlet.startApp();
      Thread.sleep(200);
      GameScreen screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
      assertTrue(stepsIn(screen) > 0);
      // Pausing clears the thread field, so the loop exits at its next check.
      midlet.pauseApp();
      assertEquals(0, stepsIn(screen));
      // Starting again keeps the same screen and starts a new thread through showNotify.
      midlet.startApp();
      assertTrue(stepsIn(screen) > 0);
      assertSame(screen, Display.getDisplay(midlet).getCurrent());
      midlet.destroyApp(true);
      assertEquals(0, stepsIn(screen));
   }
}
