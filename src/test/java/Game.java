import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the game as the emulator does, presses the player's keys on GameCanvas.instance and reads
 * what the game holds.
 */
public final class Game {

	/**
	 * Negative codes for the game keys; digits are pressed by their character codes.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** Starts the MIDlet in the headless emulator, with JAD properties when given, up to the language list. */
	public static void start(String... jadLines) throws Exception {
		// An in-memory record store starts every run empty. The system class loader lets the tests
		// read the same static fields the game uses.
		List<String> args = new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "memory", "Mid"));
		if (jadLines.length > 0) {
			java.io.File jad = java.io.File.createTempFile("game", ".jad");
			jad.deleteOnExit();
			java.nio.file.Files.write(jad.toPath(), Arrays.asList(jadLines));
			args.add("--propertiesjad");
			args.add(jad.getPath());
		}
		Headless.main(args.toArray(new String[0]));
		waitForStage(10);
	}

	/** Starts the MIDlet again in the same emulator, as its launcher does, and waits for the loading to end. */
	public static void restart() throws Exception {
		GameCanvas old = GameCanvas.instance;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		long end = System.currentTimeMillis() + 10000;
		while (GameCanvas.instance == old && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		waitForStage(3);
	}

	/** From the language list through the sound question (yes) to the main menu. */
	public static void toMenu() throws Exception {
		press(FIRE);
		press(FIRE);
		waitForStage(0);
	}

	/** Moves down a menu to the row labelled labelId and selects it. */
	public static void choose(int labelId) throws Exception {
		int[] list = (int[]) get(GameCanvas.class, "currentList");
		// currentList holds pairs with the label first. Gives up after one pass and selects
		// wherever it stopped.
		for (int i = 0; i < list.length / 2 && list[2 * (Integer) get(GameCanvas.class, "selectedRow")] != labelId; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** From the main menu to a new endless game of that kind (34, 35) and group size (18 to 20). */
	public static void endless(int kindLabel, int sizeLabel) throws Exception {
		choose(2);
		waitForStage(11);
		choose(kindLabel);
		waitForStage(12);
		choose(sizeLabel);
		waitForStage(8);
	}

	/**
	 * Waits up to 300 ms for the game thread to consume the key flag before releasing, so each key
	 * is seen once.
	 */
	public static void press(int... keys) throws Exception {
		for (int key : keys) {
			GameCanvas.instance.keyPressed(key);
			long end = System.currentTimeMillis() + 300;
			while (anyFlag() && System.currentTimeMillis() < end) {
				Thread.sleep(5);
			}
			Thread.sleep(40);
			GameCanvas.instance.keyReleased(key);
			Thread.sleep(20);
		}
	}

	private static boolean anyFlag() {
		for (boolean flag : GameCanvas.keyFlags) {
			if (flag) {
				return true;
			}
		}
		return false;
	}

	public static int stage() throws Exception {
		return ((Integer) get(GameCanvas.class, "stage")).intValue();
	}

	/** The stages that waitForStage saw pass, in order. */
	public static final List<Integer> seen = new ArrayList<Integer>();

	public static void waitForStage(int stage) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (stage() != stage && System.currentTimeMillis() < end) {
			// Records each stage once, when it first shows.
			if (seen.isEmpty() || seen.get(seen.size() - 1) != stage()) {
				seen.add(stage());
			}
			Thread.sleep(5);
		}
		assertEquals("stage", stage, stage());
		// Gives the new stage time to draw and read keys.
		Thread.sleep(50);
	}

	/** Waits until the board is back in phase 0 with no clear in flight. */
	public static void waitForSettled() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while ((TileBoard.phase != 0 || TileBoard.resolving) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals("phase", 0, TileBoard.phase);
	}

	/**
	 * Static fields only, since the target is null.
	 */
	public static Object get(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	public static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs TileBoard's own evaluation of the board, as a move does. */
	public static boolean evaluate() throws Exception {
		Method method = TileBoard.class.getDeclaredMethod("evaluateBoard");
		method.setAccessible(true);
		// Invoked on GameCanvas.instance, the TileBoard that Mid created.
		return ((Boolean) method.invoke(GameCanvas.instance)).booleanValue();
	}

	/** Column 0 starts with a group of three 3s; no other tiles of one colour touch. */
	public static final String[] GROUP_ON_TOP = {"32345612", "34561234", "36123456", "12345612", "34561234", "56123456", "12345612", "34561234"};

	/** Fills the board from rows of colour digits, row 0 on top, and fires at it. */
	public static void clear(String... rows) throws Exception {
		board(rows);
		TileBoard.lastTickTime = System.currentTimeMillis();
		evaluate();
		press(FIRE);
	}

	public static boolean destroyed() throws Exception {
		// Reads the MIDlet's private destroyed flag.
		Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		return destroyed.getBoolean(Mid.ins);
	}

	/** Fills the board from rows of colour digits, row 0 on top. */
	public static void board(String... rows) {
		// board[column][row]; the digit at position column of row string row gives the colour,
		// with no bonus.
		TileBoard.board = new Tile[8][8];
		for (int col = 0; col < 8; col++) {
			for (int row = 0; row < 8; row++) {
				TileBoard.board[col][row] = new Tile((short) (rows[row].charAt(col) - '0'), (short) 0);
			}
		}
	}

	/** The bytes of record 1 of a record store, or null when it does not exist. */
	public static byte[] record(String name) throws Exception {
		// Any failure, including a missing store or record, gives null.
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		} catch (Exception missing) {
			return null;
		}
	}
}
