import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class RunnerMIDlet extends MIDlet {
   private GameScreen screen;

   protected void startApp() {
      if (this.screen == null) {
         this.screen = new GameScreen();
      }

      Display.getDisplay(this).setCurrent(this.screen);
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }
}
