/**
 * Sleeps one second, ignoring any interruption, then has SplashCanvas.showMain replace the splash.
 */
final class DelayedStartThread extends Thread {

	private SplashCanvas canvas;

	DelayedStartThread(SplashCanvas canvas) {
		this.canvas = canvas;
	}

	public final void run() {
		try {
			sleep(1000L);
		} catch (Exception ignore) {
		}
		SplashCanvas.showMain();
	}
}
