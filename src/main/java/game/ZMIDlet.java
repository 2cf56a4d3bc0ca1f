package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet: creates the one game canvas and makes it current.
 */
public final class ZMIDlet extends MIDlet
{
	public static ZMIDlet instance;

	public GameCanvas canvas;

	public ZMIDlet()
	{
		instance = this;
	}

	protected void startApp()
	{
		if (canvas == null)
		{
			canvas = new GameCanvas();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}
}
