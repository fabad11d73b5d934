/*
 * MIDlet entry point that keeps one shared display and game canvas in static fields, and opens any
 * pending platform URL before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftBFWH extends MIDlet {

	public static GloftBFWH instance;

	public static GameCanvas canvas = null;

	public static Display display = null;

	public GloftBFWH() {
		super();
		System.gc();
		instance = this;
	}

	public final void startApp() // Game initialisation
	{
		if (display == null) {
			display = Display.getDisplay(this);
		}
		// The first start builds the canvas and runs it on a new thread; later starts only show it
		// again and resume, without starting another thread.
		if (canvas == null) {
			canvas = new GameCanvas();
			display.setCurrent(canvas);
			new Thread(canvas).start();
		} else {
			display.setCurrent(canvas);
			GameCanvas.resumeGame();
		}
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean parm1) {
		// Open the pending platform request, if any, before exiting
		if (PlatformFlags.pendingUrl != null) {
			// A failed request is swallowed, so notifyDestroyed is still reached.
			try {
				instance.platformRequest(PlatformFlags.pendingUrl);
			} catch (Exception e) {
			}
		}
		this.notifyDestroyed();
	}
}
