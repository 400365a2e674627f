package Rabbit2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameAppBase extends MIDlet
{
    GameScreen screen = null;

    protected void startApp()
    {
        Display display = Display.getDisplay(this);
        if (screen != null && display.getCurrent() == screen)
        {
            // Setting the current screen again makes MicroEmulator run its hideNotify after the
            // showNotify, which would leave a resumed game stopped, so it is shown here directly.
            screen.showNotify();
            return;
        }
        if (screen == null)
            screen = new GameScreen(this);
        display.setCurrent(screen);
    }

    /**
     * Stops the frames, and waits out one still running, before freeing the sprites; showNotify
     * reloads them on the next startApp.
     */
    protected void pauseApp()
    {
        synchronized (screen)
        {
            screen.stopTimer();
            screen.game.releaseImages();
        }
    }

    protected void destroyApp(boolean unconditional)
    {
        if (screen != null)
            screen.stopTimer();
    }
}
