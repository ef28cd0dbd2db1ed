/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves.
 * A Canvas put in MIDP 2.0 full-screen mode, so getWidth()/getHeight() give the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas also declares key constants such as KEY_SOFTKEY1; this stub has none.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
