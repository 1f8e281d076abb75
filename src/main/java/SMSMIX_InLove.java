import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the canvas, and pauses and resumes it with the phone.
 */
public class SMSMIX_InLove extends MIDlet {
	/** The content reader; MainCanvas creates it on the first splash. */
	static ResourceReader resourceReader;

	private MainCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			canvas = new MainCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
		} else
			MainCanvas.suspended = false;
	}

	protected void pauseApp() {
		MainCanvas.suspended = true;
	}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
