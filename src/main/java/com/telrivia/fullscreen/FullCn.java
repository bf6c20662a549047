/*
 * An abstract canvas that turns on full-screen mode and reports a fixed 176 by 204 size.
 */
package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

    public int getWidth() {
        return 176;
    }

    public int getHeight() {
        return 204;
    }

    protected FullCn() {
        setFullScreenMode(true);
    }
}
