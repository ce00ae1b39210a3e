import javax.microedition.lcdui.Graphics;

/**
 * A popup over a group that a clear takes away: once finished, it plays the group's colour icon
 * rising from the group's first tile, then turns invisible.
 */
public final class LogEntry {

	public boolean finished;
	public boolean visible;
	public int countA; // colour of the group
	public int countB; // x
	public int countC; // y

	public LogEntry(int color, int x, int y) {
		this(false, true, color, x, y);
	}

	public LogEntry(boolean finished, boolean visible, int countA, int countB, int countC) {
		this.finished = finished;
		this.visible = visible;
		this.countA = countA;
		this.countB = countB;
		this.countC = countC;
	}

	public final void draw(Graphics g) {
		// The clock restarts at 0 when the clear starts, so the icon rises one pixel a step.
		if (finished && !new Tile((short) countA, (short) 0).drawColorIcon(g, countB, countC - FrameClock.frame)) {
			visible = false;
		}
	}
}
