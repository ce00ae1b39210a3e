/*
 * Checks the six default high-score tables, each with ten rows from 100 down by 10. On the table
 * screen, left and right move between tables, wrapping at both ends, and all ten rows fit without
 * scrolling.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoresTest {

	@Test
	public void sixDefaultTablesLeftAndRightBetweenThem() throws Exception {
		Game.start();
		ScoreRecord[][] tables = (ScoreRecord[][]) Game.get(GameCanvas.class, "scoreTables");
		for (ScoreRecord[] table : tables) {
			for (int row = 0; row < 10; row++) {
				assertEquals(100 - 10 * row, table[row].score);
			}
		}
		Game.toMenu();
		Game.choose(40);
		Game.waitForStage(14);
		assertEquals(0, Game.get(GameCanvas.class, "selectedColumn"));
		// Left from table 0 wraps to 5; two rights then pass 0 and stop at 1.
		Game.press(Game.LEFT);
		assertEquals(5, Game.get(GameCanvas.class, "selectedColumn"));
		Game.press(Game.RIGHT, Game.RIGHT);
		assertEquals(1, Game.get(GameCanvas.class, "selectedColumn"));
		Game.press(Game.DOWN);
		assertEquals("all ten rows fit", 0, Game.get(GameCanvas.class, "scrollOffset"));
		Game.press(Game.SOFT_LEFT);
		Game.waitForStage(0);
	}
}
