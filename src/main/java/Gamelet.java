/*
 * The first startApp builds the canvas, runs it on its own thread and shows it; later calls only
 * show it again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 程序入口
public final class Gamelet extends MIDlet {
    static Gamelet instance;
    private GameCanvas canvas;

    public Gamelet() {
        instance = this;
    }

    protected void startApp() {
        // This guard keeps a resume from starting a second game thread.
        if (canvas == null) {
            canvas = new GameCanvas();
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    // 被来电等打断时, 画布也像被遮住一样暂停
    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stop();
    }
}
