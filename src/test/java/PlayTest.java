/*
 * Plays one endless board. The cursor wraps between columns 0 and 7, DOWN rotates the cursor's
 * column by one row and UP undoes it, and FIRE on a prepared group adds its pending points to the
 * score and leaves no consumed tiles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

	/**
	 * Copies the eight colours of one column, row 0 first, so two states can be compared after a
	 * rotation.
	 */
	private static short[] column(int col) {
		short[] colors = new short[8];
		for (int row = 0; row < 8; row++) {
			colors[row] = TileBoard.board[col][row].color;
		}
		return colors;
	}

	@Test
	public void cursorWrapsColumnsRotateAndFireClearsAGroup() throws Exception {
		Game.start();
		Game.toMenu();
		Game.endless(34, 18);
		Game.press(Game.LEFT);
		assertEquals(7, TileBoard.cursorColumn);
		Game.press(Game.RIGHT);
		assertEquals(0, TileBoard.cursorColumn);

		short[] before = column(0);
		Game.press(Game.DOWN);
		Game.waitForSettled();
		short[] after = column(0);
		for (int row = 0; row < 8; row++) {
			// After DOWN, row r holds what row r-1 held, wrapping so that row 0 takes the old row
			// 7.
			assertEquals(before[(row + 7) % 8], after[row]);
		}
		Game.press(Game.UP);
		Game.waitForSettled();
		assertEquals(java.util.Arrays.toString(before), java.util.Arrays.toString(column(0)));

		Game.board(Game.GROUP_ON_TOP);
		TileBoard.lives = 3;
		TileBoard.lastTickTime = System.currentTimeMillis();
		assertTrue(Game.evaluate());
		assertEquals("(3 tiles + 1 group) x 3 lives", 12, TileBoard.pendingPoints);
		Game.press(Game.FIRE);
		Game.waitForSettled();
		assertEquals(12, TileBoard.score);
		for (Tile[] col : TileBoard.board) {
			for (Tile tile : col) {
				assertFalse(tile.consumed);
				assertTrue(tile.color >= 1 && tile.color <= 6);
			}
		}
	}
}
