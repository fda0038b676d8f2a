import java.lang.reflect.Field;
import java.util.ArrayList;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// MicroEmulator's default device, set up as org.microemu.app.Headless does before it starts a MIDlet,
// with the game's MIDlet made current but not started
final class Phone {
   private static boolean ready;

   static synchronized void setUp() throws Exception {
      if (!ready) {
         // Headless holds its Common in a private field "emulator", reached by reflection.
         Field field = Headless.class.getDeclaredField("emulator");
         field.setAccessible(true);
         Common emulator = (Common) field.get(new Headless());
         // No arguments, MicroEmulator's default device, on J2SEDevice.
         emulator.initParams(new ArrayList(), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
         // resources are looked up through the current MIDlet's class
         MIDletBridge.setCurrentMIDlet(new RunnerMIDlet());
         // Runs once per JVM, however many tests call it.
         ready = true;
      }
   }

   // a TileRenderer holding the shipped level tables, as GameScreen reads them
   static TileRenderer tables() {
      // The same reads as the GameScreen constructor, to be kept in step with it.
      TileRenderer tiles = new TileRenderer();
      tiles.setTypeData(MathUtil.loader.readBytes("types"));
      tiles.setTileData(MathUtil.loader.readBytes("tiles"));
      tiles.setRowData(MathUtil.loader.readBytes("rows"));
      tiles.setSpriteData(MathUtil.loader.readBytes("sprites"));
      tiles.setOverlayData(MathUtil.loader.readBytes("overlays"));
      return tiles;
   }
}
