import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the canvas, shows it and starts its loop thread. hidden is set and cleared
 * by the canvas's hideNotify and showNotify.
 */
public class MoApp extends MIDlet
{
    GameCanvas canvas;
    boolean hidden = false;

    public void startApp()
    {
        if (canvas == null)
        {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.gameThread = new Thread(canvas);
            canvas.gameThread.start();
        }
        else
        {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        // run() loops while gameThread is set.
        if (canvas != null)
            canvas.gameThread = null;
    }

    public void exitGame()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
