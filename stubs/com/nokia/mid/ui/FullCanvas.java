package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that asks for
 * the whole screen, as the phone's full-screen canvas does.
 */
public abstract class FullCanvas extends Canvas {
    /**
     * Unlike Nokia's FullCanvas, this stub lets addCommand work instead of throwing
     * IllegalStateException.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
