/*
 * Builds the game screen on the first start and shows it; pausing or destroying ends its loop
 * through hideNotify, and each later start calls showNotify to begin a new loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class RunnerMIDlet extends MIDlet {
   private GameScreen screen;

   protected void startApp() {
      if (this.screen == null) {
         this.screen = new GameScreen();
         Display.getDisplay(this).setCurrent(this.screen);
      } else {
         // resumed: the screen is still current, its loop starts again
         this.screen.showNotify();
      }
   }

   protected void pauseApp() {
      this.screen.hideNotify();
   }

   protected void destroyApp(boolean unconditional) {
      this.screen.hideNotify();
   }
}
