import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the canvas and runs its frame loop, which calls destroyApp when it ends.
 */
public final class Kiel extends MIDlet
{
    public static Kiel instance;

    HanDynastyCanvas canvas;

    public Kiel()
    {
        instance = this;
    }

    protected void startApp()
    {
        // startApp runs again after every pause, but the game is created only once.
        if (canvas == null)
        {
            canvas = new HanDynastyCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
}
