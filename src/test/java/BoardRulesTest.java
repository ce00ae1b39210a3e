/*
 * Tests how TileBoard's evaluateBoard scores a board. A group forms from minGroupSize touching
 * tiles of one colour and pays its tile count plus one, times the lives. Bonus tiles join a group
 * and consume more tiles. Setup runs once: it starts the emulator, goes to the menu and fixes a
 * group size of 3 and one life, so each sum below is the tiles consumed plus one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** evaluateBoard: groups, bonus tiles and points, on boards where no other tiles of one colour touch. */
public class BoardRulesTest {

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
		Game.toMenu();
		TileBoard.minGroupSize = 3;
		TileBoard.lives = 1;
	}

	/** Points of the group of column 0, rows 0 and 1 plus a bonus tile at row 2, with more bonus tiles where given. */
	private static int points(int bonus, int... bonusColumnRowKind) throws Exception {
		// bonusColumnRowKind holds triples of column, row and bonus kind, each placing one more
		// colour-1 bonus tile on the fresh board.
		Game.board(Game.GROUP_ON_TOP);
		TileBoard.board[0][2] = new Tile((short) 1, (short) bonus);
		for (int i = 0; i < bonusColumnRowKind.length; i += 3) {
			TileBoard.board[bonusColumnRowKind[i]][bonusColumnRowKind[i + 1]] = new Tile((short) 1, (short) bonusColumnRowKind[i + 2]);
		}
		Game.evaluate();
		return TileBoard.pendingPoints;
	}

	@Test
	public void groupsClearFromTheGroupSizeAndPayTilesAndGroupsTimesLives() throws Exception {
		Game.board(Game.GROUP_ON_TOP);
		TileBoard.board[0][2].color = 5;
		assertFalse("two 3s are no group", Game.evaluate());
		TileBoard.board[0][2].color = 3;
		assertTrue(Game.evaluate());
		// Three tiles plus one for the group, times one life.
		assertEquals(3 + 1, TileBoard.pendingPoints);
		// Only the group's tiles are marked; the tile beside the bonus tile, at column 1 row 2,
		// stays.
		assertTrue(TileBoard.board[0][2].consumed && !TileBoard.board[1][2].consumed);
		TileBoard.minGroupSize = 4;
		assertFalse(Game.evaluate());
		TileBoard.minGroupSize = 3;
		TileBoard.lives = 5;
		Game.evaluate();
		assertEquals((3 + 1) * 5, TileBoard.pendingPoints);
		TileBoard.lives = 0;
		assertFalse("no lives, no points", Game.evaluate());
		TileBoard.lives = 1;
	}

	@Test
	public void bonusTilesJoinAGroupAndClearWhatTheyReach() throws Exception {
		assertEquals("row: 7 more tiles", 3 + 7 + 1, points(1));
		assertEquals("column: 5 more tiles", 3 + 5 + 1, points(2));
		assertEquals("anti-diagonal through 0,2: 2 more tiles", 3 + 2 + 1, points(3));
		assertEquals("diagonal through 0,2: 5 more tiles", 3 + 5 + 1, points(4));
		assertEquals("blast: 5 neighbours", 3 + 5 + 1, points(5));
		// The blast reaches one step: 1,3 is consumed, 2,3 two columns away is not.
		assertTrue(TileBoard.board[1][3].consumed && !TileBoard.board[2][3].consumed);
		// Kinds 6, 7 and 8 add 1, 2 and 3 to the points; these asserts do not name which tiles.
		assertEquals(3 + 1 + 1, points(6));
		assertEquals(3 + 2 + 1, points(7));
		assertEquals(3 + 3 + 1, points(8));
		// The row bonus reaches the column bonus at 4,2, which then takes the other 7 tiles of
		// column 4: 3 + 7 + 7 + 1 = 18, and 4,7 goes with them.
		assertEquals("a column bonus in the row fires too", 3 + 7 + 7 + 1, points(1, 4, 2, 2));
		assertTrue(TileBoard.board[4][7].consumed);
	}
}
