import javax.microedition.lcdui.Graphics;

/**
 * A popup over a group that a clear takes away: once finished, it plays the group's colour icon
 * rising from the group's first tile, then turns invisible.
 */
public final class LogEntry {

	public boolean finished;
	public boolean visible;
	public int color;
	public int x;
	public int y;

	/**
	 * A new entry is visible and draws nothing until finished.
	 */
	public LogEntry(int color, int x, int y) {
		this(false, true, color, x, y);
	}

	public LogEntry(boolean finished, boolean visible, int color, int x, int y) {
		this.finished = finished;
		this.visible = visible;
		this.color = color;
		this.x = x;
		this.y = y;
	}

	public final void draw(Graphics g) {
		// The clock restarts at 0 when the clear starts, so the icon rises one pixel a step.
		if (finished && !new Tile((short) color, (short) 0).drawColorIcon(g, x, y - FrameClock.frame)) {
			visible = false;
		}
	}
}
