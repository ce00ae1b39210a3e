import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one TileBoard, whose GameCanvas constructor starts the game thread.
 */
public final class Mid extends MIDlet {

	public static Mid ins;
	private TileBoard board;

	protected void startApp() {
		ins = this;
		// startApp runs again after a pause, so the board is kept, not rebuilt.
		if (board == null) {
			board = new TileBoard();
		}
		Display.getDisplay(this).setCurrent(board);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
