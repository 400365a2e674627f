/*
 * Double-buffered full-screen canvas that delegates game logic and key input to a state object.
 * The timer from startTimer calls tick on its own thread. tick updates the state only once the
 * previous frame has been painted, then sets dirty and requests a repaint, and paint copies the
 * buffer and clears dirty. showNotify builds the buffer before calling the state's onShow, and
 * hideNotify drops it, pausing ticks until the screen is shown again.
 */
package Rabbit2;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameScreen extends FullCanvas
{
    public GameAppBase app = null;
    
    public Image backBuffer = null;
    public Graphics backGraphics = null;
    
    public GameState state = null;
    
    /**
     * Set while a frame awaits painting or the screen is hidden, which paces ticks to painting.
     */
    boolean dirty = false;
        
    Timer timer = null;
    
    int width = 0;
    int height = 0;

    RabbitGameScreen game = new RabbitGameScreen();

    public int randomInt(int low, int high)
    {
        int v = random.nextInt();
        if (v < 0) v = -v;
        // Maps v into the range low to high inclusive; for low 1 and high 6 it gives v % 6 + 1, a
        // value from 1 to 6.
        v = (v % (1 + high - low)) + low;
        return v;
    }
    
    Random random = new Random();
  
    public GameScreen(GameAppBase parentApp)
    {
        app = parentApp;
        dirty = true;
        width = 128;
        height = 128;
        state = game;
    }
        
    protected void showNotify()
    {
            backBuffer = Image.createImage(width,height);
            backGraphics = backBuffer.getGraphics();
            dirty = false;
            state.onShow(this);
    }
    
    protected synchronized void hideNotify()
    {
            state.onHide();
            dirty = true;
            backBuffer = null;
            backGraphics = null;
    }
    
    protected void paint(Graphics g)
    {
            if (!dirty)
                    return;
            
            if (backBuffer != null)
                    g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            dirty = false;
    }
    
    public void fillScreen(int r, int g, int b)
    {
        backGraphics.setColor(r,g,b);
        backGraphics.setClip(0,0,getWidth(),getHeight());
        backGraphics.fillRect(0,0,getWidth(),getHeight());
    }
    
    /**
     * period is in milliseconds; the first tick runs right away on the timer's thread.
     */
    public void startTimer(int period)
    {
        FrameTask task = new FrameTask(this);
        timer = new Timer();	
        timer.schedule(task, 0, period);
    }
  
    public void stopTimer()
    {
        if (timer == null)
            return;
        
        timer.cancel();
        timer = null;
    }
  
    
    public synchronized void tick()
    {
        if (backGraphics == null || dirty || state == null)
            return;
        
        state.update();
        dirty = true;
        repaint(0,0,width,height);
    }
  
    public void drawSprite(int ulx, int uly, int setwidth, int setheight, int cx, int cy, Sprite sprite)
    {
        if (sprite.image == null || backGraphics == null)
            return;

        backGraphics.setClip(ulx,uly,setwidth,setheight);
        // Offsetting by cx and cy places the sheet so that its area starting at (cx, cy) fills the
        // clip rectangle at (ulx, uly).
        backGraphics.drawImage(sprite.image, ulx-cx, uly-cy, Graphics.LEFT | Graphics.TOP);
        // Restores the full clip so later drawing is not cut to this sprite's rectangle.
        backGraphics.setClip(0,0,width,height);
    }
    
    protected void keyPressed(int keyCode)
    {
        state.onKeyPressed(keyCode);
    }
    
    protected void keyReleased(int keyCode)
    {
        state.onKeyReleased(keyCode);
    }
}
