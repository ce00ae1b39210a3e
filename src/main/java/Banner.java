import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text engine. A text is a byte[] of glyph indices into the font, -1 for a space and -2
 * for a line break. The font /f lists its characters in glyph order and draws them with the phone's
 * own font; /t holds "id=text" lines, each language opening with its own name as text 0, "|" for a
 * line break. Anchors: anchor & 3 is horizontal (0 left, 1 centre, 2 right), anchor >> 2 vertical
 * (0 top, 1 middle, 2 bottom).
 */
public final class Banner {

	public static int language = 0;
	private static String glyphs;
	private static Vector texts; // one Hashtable of id to text a language
	private static byte[] wrapped; // the text of the last wrapText
	private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private static final int MARGIN = 4;

	/**
	 * Reads the whole resource as UTF-8 and returns its lines trimmed, which also drops a '\r'
	 * before '\n', leaving out empty lines and lines starting with '#'.
	 */
	static Vector readLines(String path) throws IOException {
		InputStream in = Banner.class.getResourceAsStream(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1; b = in.read()) {
			out.write(b);
		}
		in.close();
		String text = new String(out.toByteArray(), "UTF-8");
		Vector lines = new Vector();
		for (int start = 0, end; start < text.length(); start = end + 1) {
			end = text.indexOf('\n', start);
			if (end < 0) {
				// A last line with no '\n' after it still counts; start then passes the length and
				// the loop ends.
				end = text.length();
			}
			String line = text.substring(start, end).trim();
			if (line.length() > 0 && line.charAt(0) != '#') {
				lines.addElement(line);
			}
		}
		return lines;
	}

	/**
	 * Only the first line is read, and a character's position in it is its glyph index. Must run
	 * before loadText, since toBytes looks glyphs up in it.
	 */
	public static void loadFont(String name) throws IOException {
		glyphs = (String) readLines("/" + name).elementAt(0);
	}

	/**
	 * Each line with id 0 opens a new language, so the first line must have id 0. The text is
	 * split at the first '=' only, so a text may hold '='. A repeated id in one language keeps its
	 * last text.
	 */
	public static void loadText(String name) throws IOException {
		Vector lines = readLines("/" + name);
		texts = new Vector();
		Hashtable current = null;
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			int split = line.indexOf('=');
			int id = Integer.parseInt(line.substring(0, split));
			if (id == 0) {
				current = new Hashtable();
				texts.addElement(current);
			}
			current.put(new Integer(id), toBytes(line.substring(split + 1)));
		}
	}

	/**
	 * Null for an id the language lacks.
	 */
	public static byte[] getText(int id, int lang) {
		return (byte[]) ((Hashtable) texts.elementAt(lang)).get(new Integer(id));
	}

	public static int languageCount() {
		return texts.size();
	}

	/**
	 * Indices are stored as bytes, so only glyph positions 0 to 127 come back as glyphs; any
	 * higher one turns negative and is drawn as a space.
	 */
	public static byte[] toBytes(String s) {
		// A character that the font lacks, the space among them, becomes -1.
		byte[] bytes = new byte[s.length()];
		for (int i = 0; i < bytes.length; i++) {
			char c = s.charAt(i);
			bytes[i] = (byte) (c == '|' ? -2 : glyphs.indexOf(c));
		}
		return bytes;
	}

	/**
	 * For example, a of 3 bytes and b of 2 give 6 bytes, with the separator at index 3.
	 */
	public static byte[] join(byte[] a, byte[] b, byte separator) {
		byte[] bytes = new byte[a.length + 1 + b.length];
		System.arraycopy(a, 0, bytes, 0, a.length);
		bytes[a.length] = separator;
		System.arraycopy(b, 0, bytes, a.length + 1, b.length);
		return bytes;
	}

	public static int lineHeight() {
		return font.getHeight();
	}

	/**
	 * A negative byte, whether space, break or missing glyph, is measured as a space.
	 */
	private static int width(byte[] bytes, int from, int to) {
		int width = 0;
		for (int i = from; i < to; i++) {
			width += font.charWidth(bytes[i] < 0 ? ' ' : glyphs.charAt(bytes[i]));
		}
		return width;
	}

	/**
	 * Ids below 0: -2 and -3 are the Options rows for sound and vibration with their state, -10 - i
	 * is language i's own name.
	 */
	public static void drawTextId(Graphics g, int id, int x, int y, int anchor) {
		if (id == -2) {
			drawText(g, getText(Settings.soundEnabled ? 29 : 30, language), x, y, anchor);
		} else if (id == -3) {
			drawText(g, getText(Settings.vibrationEnabled ? 31 : 32, language), x, y, anchor);
		} else if (id <= -10) {
			drawText(g, getText(0, -10 - id), x, y, anchor);
		} else {
			drawText(g, getText(id, language), x, y, anchor);
		}
	}

	public static void drawText(Graphics g, byte[] bytes, int x, int y, int anchor) {
		drawTextRange(g, bytes, 0, bytes.length, x, y, anchor);
	}

	public static void drawTextRange(Graphics g, byte[] bytes, int from, int to, int x, int y, int anchor) {
		// anchor & 3 shifts by none, half or all of the width. A 40 pixel text centred on x = 100
		// starts at 80.
		int left = x - width(bytes, from, to) * (anchor & 3) / 2;
		int top = y - font.getHeight() * (anchor >> 2) / 2;
		// Resets any clip left by sprite drawing so it cannot cut the text.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setFont(font);
		g.setColor(0xffffff);
		for (int i = from; i < to; i++) {
			if (bytes[i] >= 0) {
				g.drawChar(glyphs.charAt(bytes[i]), left, top, Graphics.TOP | Graphics.LEFT);
			}
			// A space or break still moves on by one space width.
			left += width(bytes, i, i + 1);
		}
	}

	/**
	 * Keeps the text in wrapped, because drawWrapped draws those bytes at the indices returned
	 * here. Call it before drawWrapped.
	 */
	public static short[] wrapText(int id, int width) {
		wrapped = getText(id, language);
		return wrapBytes(wrapped, 0, wrapped.length, width);
	}

	/**
	 * Returns the lines as pairs of start and end index, breaking at -2 and at the last space that
	 * keeps a line within width.
	 */
	public static short[] wrapBytes(byte[] bytes, int from, int to, int width) {
		// There is at most one line per byte plus the last, at two shorts each, so 10 bytes need
		// 22 shorts.
		short[] lines = new short[2 * (to - from + 1)];
		int count = 0;
		int start = from;
		int space = -1;
		// i reaches to so the last line closes there. An empty range gives one empty line.
		for (int i = from; i <= to; i++) {
			if (i == to || bytes[i] == -2) {
				lines[count++] = (short) start;
				lines[count++] = (short) i;
				start = i + 1;
				space = -1;
			} else {
				// Breaks only at a space after start, leaving the space out. A word with no space
				// before it stays on one line even when too wide.
				if (width(bytes, start, i + 1) > width - 2 * MARGIN && space > start) {
					lines[count++] = (short) start;
					lines[count++] = (short) space;
					start = space + 1;
				}
				if (bytes[i] == -1) {
					space = i;
				}
			}
		}
		short[] result = new short[count];
		System.arraycopy(lines, 0, result, 0, count);
		return result;
	}

	public static int drawWrapped(Graphics g, short[] frames, int offset, int[] rect, int anchor) {
		return drawWrappedBytes(g, wrapped, frames, offset, rect, anchor);
	}

	/**
	 * Draws the lines that fit into rect = {x1, y1, x2, y2} from line offset on; up and down scroll
	 * them, clamped to the text. Returns the offset.
	 */
	public static int drawWrappedBytes(Graphics g, byte[] bytes, short[] frames, int offset, int[] rect, int anchor) {
		// Consumes the key flags, so one press scrolls one line. With 12 lines and 5 shown, the
		// offset stays within 0 to 7, and a text that fits stays at 0.
		int lineCount = frames.length / 2;
		int shown = Math.min(lineCount, (rect[3] - rect[1]) / font.getHeight());
		if (GameCanvas.keyFlags[GameCanvas.KEY_UP]) {
			GameCanvas.keyFlags[GameCanvas.KEY_UP] = false;
			offset--;
		}
		if (GameCanvas.keyFlags[GameCanvas.KEY_DOWN]) {
			GameCanvas.keyFlags[GameCanvas.KEY_DOWN] = false;
			offset++;
		}
		offset = Math.max(0, Math.min(offset, lineCount - shown));
		int x = rect[0] + MARGIN + (rect[2] - rect[0] - 2 * MARGIN) * (anchor & 3) / 2;
		int y = rect[1] + (rect[3] - rect[1] - shown * font.getHeight()) * (anchor >> 2) / 2;
		for (int i = 0; i < shown; i++) {
			int line = 2 * (offset + i);
			// Lines are stacked from y, so only the horizontal part of the anchor is passed.
			drawTextRange(g, bytes, frames[line], frames[line + 1], x, y + i * font.getHeight(), anchor & 3);
		}
		return offset;
	}
}
