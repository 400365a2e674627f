/*
 * Holds one image loaded from a resource path. load returns 0 on success and -1 on IOException,
 * leaving the image unchanged, and unload clears it.
 */
package Rabbit2;

import java.io.IOException;

import javax.microedition.lcdui.Image;

class Sprite
{
    public Image image = null;
    
    Sprite(){}
    
    Sprite(String path)
    {
        load(path);
    }
    
    public int load(String path)
    {
        try
        {
            image = Image.createImage(path);
            return 0;
        }
        catch(IOException e)
        {
            return -1;
        }
    }
    
    public void unload()
    {
        image = null;
    }
    
    /**
     * With no image loaded, this throws a NullPointerException.
     */
    public int getWidth()
    {
        return image.getWidth();
    }
    
    public int getHeight()
    {
        return image.getHeight();
    }
}
