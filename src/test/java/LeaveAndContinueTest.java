/*
 * Checks that the left soft key saves a running game and puts Continue at the top of the menu.
 * After a restart of the MIDlet, Continue brings back the score, the board, the group size and the
 * pending value.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LeaveAndContinueTest {

	/**
	 * Writes every tile as colour then bonus, column by column, so two boards compare as strings.
	 */
	private static String board() {
		StringBuilder colors = new StringBuilder();
		for (Tile[] column : TileBoard.board) {
			for (Tile tile : column) {
				colors.append(tile.color).append(tile.bonus);
			}
		}
		return colors.toString();
	}

	@Test
	public void leftSoftKeySavesAndContinueRestoresAfterARestart() throws Exception {
		Game.start();
		Game.toMenu();
		Game.endless(35, 19);
		TileBoard.score = 55;
		String saved = board();
		Game.press(Game.SOFT_LEFT);
		Game.waitForStage(0);
		assertEquals("Continue leads the menu", 8, ((int[]) Game.get(GameCanvas.class, "currentList"))[0]);

		Game.restart();
		Game.press(Game.FIRE);
		Game.waitForStage(0);
		// These values are changed before continuing, so the asserts below can only pass if the
		// save restores them.
		TileBoard.score = 0;
		TileBoard.minGroupSize = 3;
		TileBoard.pendingValue = -1;
		Game.choose(8);
		Game.waitForStage(9);
		assertEquals(55, TileBoard.score);
		assertEquals(saved, board());
		assertEquals(4, TileBoard.minGroupSize);
		assertEquals(10, TileBoard.pendingValue);
	}
}
