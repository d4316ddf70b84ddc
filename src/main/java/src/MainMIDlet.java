package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMIDlet extends MIDlet {

	private GameCanvas canvas;

	protected void startApp() {
		// The canvas is built only on the first start.
		if (canvas == null) {
			canvas = new GameCanvas(this);
			canvas.display = Display.getDisplay(this);
			canvas.display.setCurrent(canvas);
		} else {
			// A later start resumes the paused canvas through showNotify. The canvas is still the
			// current screen, and setting it again would have the host send its hideNotify after
			// the showNotify, which pauses it again.
			canvas.showNotify();
		}
	}

	protected void pauseApp() {
		// The canvas exists here, since the host starts the MIDlet before it can pause it.
		canvas.pause();
	}

	protected void destroyApp(boolean unconditional) {
		// Ends the MIDlet whether or not the request is unconditional.
		notifyDestroyed();
	}
}
