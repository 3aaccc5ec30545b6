// Stand-in for the Nokia UI API's FullCanvas, which only a Nokia phone carries:
// a Canvas that takes the whole screen. Not packed into the MIDlet jar.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands are still accepted here, unlike Nokia's FullCanvas, which throws.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
