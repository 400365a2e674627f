package Rabbit2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameAppBase extends MIDlet
{
    GameScreen screen = null;

    public GameAppBase()
    {
    }

    protected void startApp()
    {
        if (screen == null)
            screen = new GameScreen(this);
        Display.getDisplay(this).setCurrent(screen);
    }

    /**
     * Stops the frames before freeing the sprites; showNotify reloads them on the next startApp.
     */
    protected void pauseApp()
    {
        screen.stopTimer();
        screen.idleState.releaseImages();
    }

    protected void destroyApp(boolean unconditional)
    {
        if (screen != null)
            screen.stopTimer();
    }
}
