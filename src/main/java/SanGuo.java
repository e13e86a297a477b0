/*
 * MIDlet entry point: startApp builds the single GameCanvas, shows it and runs it on its own
 * thread; the null check keeps a resume after pauseApp from starting another, and destroyApp saves
 * sound settings before releasing the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SanGuo extends MIDlet {

    private static GameCanvas gameCanvas = null;
    public static SanGuo app;

    public SanGuo() {
        app = this;
    }

    public void startApp() {
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(gameCanvas);
            new Thread(gameCanvas).start();
        }
    }

    public void pauseApp() {
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.saveSoundSettings();
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        app = null;
    }
}
