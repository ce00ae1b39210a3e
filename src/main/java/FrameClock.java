import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprites from the sheet /NAME.png and its table /NAME.txt: "f id x y w h" places frame id in the
 * sheet, "a id frame frame ..." lists the frames of animation id, one a step of the clock. A clip is
 * {x1, y1, x2, y2}.
 */
public final class FrameClock {

	// Stepped every 90 ms by the scenes that animate, and reset to 0 when an animation has to start.
	public static int frame = 0;
	private static Image sheet;
	private static int[][] frames;
	private static int[][] animations;

	/**
	 * Lines starting with 'f' are frames and all others animations. Letters are skipped by
	 * numbers, so each row's first number is its id.
	 */
	public static void loadImage(String name) throws IOException {
		sheet = Image.createImage("/" + name + ".png");
		Vector lines = Banner.readLines("/" + name + ".txt");
		Vector frameRows = new Vector();
		Vector animationRows = new Vector();
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			(line.charAt(0) == 'f' ? frameRows : animationRows).addElement(numbers(line));
		}
		frames = table(frameRows);
		animations = table(animationRows);
	}

	/**
	 * Collects runs of digits only, so a '-' is dropped and the number reads as positive. i runs
	 * one past the end to close a final run.
	 */
	private static int[] numbers(String line) {
		Vector values = new Vector();
		int start = -1;
		for (int i = 0; i <= line.length(); i++) {
			boolean digit = i < line.length() && Character.isDigit(line.charAt(i));
			if (digit && start < 0) {
				start = i;
			} else if (!digit && start >= 0) {
				values.addElement(line.substring(start, i));
				start = -1;
			}
		}
		int[] row = new int[values.size()];
		for (int i = 0; i < row.length; i++) {
			row[i] = Integer.parseInt((String) values.elementAt(i));
		}
		return row;
	}

	// Indexes each row by its first number and keeps the rest.
	private static int[][] table(Vector rows) {
		int size = 0;
		for (int i = 0; i < rows.size(); i++) {
			size = Math.max(size, ((int[]) rows.elementAt(i))[0] + 1);
		}
		int[][] table = new int[size][];
		for (int i = 0; i < rows.size(); i++) {
			int[] row = (int[]) rows.elementAt(i);
			table[row[0]] = new int[row.length - 1];
			System.arraycopy(row, 1, table[row[0]], 0, row.length - 1);
		}
		return table;
	}

	/** Draws one frame, placed by a MIDP anchor. */
	public static void drawSprite(Graphics g, int frameId, int x, int y, int anchor, int[] clip, boolean mirrored) {
		// f holds x, y, width and height in the sheet.
		int[] f = frames[frameId];
		// HCENTER wins over RIGHT; LEFT and TOP need no shift.
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= f[2] / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= f[2];
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= f[3] / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= f[3];
		}
		g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
		g.drawRegion(sheet, f[0], f[1], f[2], f[3], mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y,
				Graphics.TOP | Graphics.LEFT);
	}

	/** Draws animation animId centred on x, y at its step since the clock stood at start. */
	public static void drawSprite(Graphics g, int animId, int x, int y, int start, boolean mirrored, int[] clip) {
		drawSprite(g, animId, x, y, start, 1, mirrored, clip);
	}

	/** The same, with stepTicks clock steps a frame. */
	public static void drawSprite(Graphics g, int animId, int x, int y, int start, int stepTicks, boolean mirrored,
			int[] clip) {
		int[] animation = animations[animId];
		// For example, frame 10, start 4, stepTicks 2 and 4 frames give 6 / 2 % 4 = 3. Before
		// start the remainder is negative, and adding the length wraps -1 to 3.
		int step = (frame - start) / stepTicks % animation.length;
		drawSprite(g, animation[step < 0 ? step + animation.length : step], x, y, Graphics.HCENTER | Graphics.VCENTER,
				clip, mirrored);
	}

	/** True once animation animId, started when the clock stood at start, has played through. */
	public static boolean isBlocked(int animId, int start) {
		// Counts clock steps against the frame count, whatever stepTicks the animation is drawn
		// with.
		return frame - start >= animations[animId].length;
	}
}
