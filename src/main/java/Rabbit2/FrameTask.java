/*
 * Timer task forwarding each firing to the screen's tick, doing nothing when no screen is set.
 */
package Rabbit2;

import java.util.TimerTask;

class FrameTask extends TimerTask
{
    private GameScreen canvas = null;
    
    public FrameTask(GameScreen canvas)
    {
        this.canvas = canvas;
    }
    public void run()
    {
        if (canvas != null)
            canvas.tick();
    }
}
