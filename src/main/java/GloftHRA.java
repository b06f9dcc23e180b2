import javax.microedition.midlet.MIDlet;

/** The MIDlet: it starts the one Game canvas and quits when Game asks. */
public class GloftHRA extends MIDlet {
	/** Set before Game is first touched: Game's static initializer reads the app properties through it. */
	public static GloftHRA midlet;
	private boolean started;

	public GloftHRA() {
		// Assigned in the constructor, so it is set before startApp makes the Game.
		midlet = this;
	}

	protected void startApp() {
		// startApp runs again after a pause; the game is made only once.
		if (!started) {
			started = true;
			new Game().startGame();
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		// Nothing is saved here; the platform is only told the MIDlet has ended.
		notifyDestroyed();
	}
}
