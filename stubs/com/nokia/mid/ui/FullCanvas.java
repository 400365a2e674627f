/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a plain Canvas
 * that turns on full-screen mode, so the game's screen can run in MicroEmulator.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
