/*
 * Makes the game canvas current on the first startApp. Later startApp and pauseApp calls go on to
 * the canvas's show and hide handling, and destroyApp stops the game loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it creates the game screen and shows it.
 */
public class GloftSOUN extends MIDlet {

    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this, this);
            Display.getDisplay(this).setCurrent(screen);
        } else {
            // back from pauseApp: the screen is still current, so the display does not notify it
            screen.showNotify();
        }
    }

    protected void pauseApp() {
        screen.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvasBase.running = false;
    }
}
