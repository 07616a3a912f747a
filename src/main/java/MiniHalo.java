import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the splash, which leads to the main menu.
 */
public final class MiniHalo extends MIDlet {

	/**
	 * This is set in startApp, and it is null before that.
	 */
	public static Display display;

	/**
	 * Kept so the menu's Выход can end the MIDlet.
	 */
	static MiniHalo midlet;

	protected final void startApp() {
		midlet = this;
		display = Display.getDisplay(this);
		// The splash comes first and leads to the main menu.
		display.setCurrent(new SplashCanvas());
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
	}
}
