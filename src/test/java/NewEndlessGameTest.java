/*
 * Starts two endless games from stage 0 with different argument pairs and checks the rule fields
 * each leaves on TileBoard: the group size, the pending value, level, lives, zero score and
 * points, and plain tiles coloured 1 to 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewEndlessGameTest {

	@Test
	public void kindAndGroupSizeSetTheRulesOfAFreshBoard() throws Exception {
		Game.start();
		Game.toMenu();
		Game.endless(34, 19);
		assertEquals(4, TileBoard.minGroupSize);
		assertEquals(-1, TileBoard.pendingValue);
		assertEquals(-42, TileBoard.level);
		assertEquals(2, TileBoard.lives);
		assertEquals(0, TileBoard.score);
		assertEquals("no group ready", 0, TileBoard.pendingPoints);
		for (Tile[] column : TileBoard.board) {
			for (Tile tile : column) {
				assertTrue(tile.color >= 1 && tile.color <= 6 && tile.bonus == 0);
			}
		}

		// The left soft key leads back to stage 0, where the second game is started.
		Game.press(Game.SOFT_LEFT);
		Game.waitForStage(0);
		Game.endless(35, 20);
		assertEquals(5, TileBoard.minGroupSize);
		assertEquals("bonus tiles in 30 / (4 - 2) percent", 15, TileBoard.pendingValue);
	}
}
