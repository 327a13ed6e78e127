// Stand-in for Nokia UI's com.nokia.mid.ui.FullCanvas, which no package registry serves:
// a plain MIDP Canvas that puts itself in full-screen mode, as the Nokia class does.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, addCommand is not blocked here; Nokia's throws IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
