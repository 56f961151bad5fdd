package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Start of the game. The first startApp creates the one GameCanvas, which builds the game and runs
 * its own frame loop; every startApp shows it. The canvas calls destroyApp when its loop ends.
 */
public final class GameMIDlet extends MIDlet {

    /**
     * The only canvas. It is created once, so a startApp after pauseApp shows the same game again.
     */
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    /**
     * Ends the MIDlet. It declares no checked exception, as GameCanvas calls it outside a try
     * block when its loop ends.
     */
    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
