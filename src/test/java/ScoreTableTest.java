/*
 * Ends four endless games with chosen scores and first letters. It checks that the first table
 * orders them by score, with the earlier 300 above the later one and the 100 row keeping its
 * default name, and that the second table still holds only default names.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** New high scores go into their table in order, each row keeping its own name. */
public class ScoreTableTest {

	/**
	 * Sets the score and zeroes lives, which leads to the name entry at stage 15. There it presses
	 * RIGHT letter times, confirms with FIRE and the left soft key, and goes on through stage 14
	 * back to stage 0.
	 */
	private static void enter(long score, int letter) throws Exception {
		Game.endless(34, 18);
		TileBoard.score = score;
		TileBoard.lives = 0;
		Game.waitForStage(15);
		for (int i = 0; i < letter; i++) {
			Game.press(Game.RIGHT);
		}
		Game.press(Game.FIRE, Game.SOFT_LEFT);
		Game.waitForStage(14);
		Game.press(Game.SOFT_LEFT);
		Game.waitForStage(0);
	}

	@Test
	public void insertedByScoreTiesBelowOtherRowsUntouched() throws Exception {
		Game.start();
		ScoreRecord[][] tables = (ScoreRecord[][]) Game.get(GameCanvas.class, "scoreTables");
		byte[] defaultName = tables[1][0].name.clone();
		Game.toMenu();
		enter(500, 0);
		enter(300, 1);
		enter(700, 2);
		enter(300, 3);
		byte[] letters = Banner.getText(48, Banner.language);
		long[] scores = {700, 500, 300, 300, 100};
		int[] names = {2, 0, 1, 3};
		for (int row = 0; row < 5; row++) {
			assertEquals(scores[row], tables[0][row].score);
			assertEquals(row < 4 ? letters[names[row]] : defaultName[0], tables[0][row].name[0]);
		}
		for (int row = 0; row < 10; row++) {
			assertArrayEquals("other tables keep their names", defaultName, tables[1][row].name);
		}
	}
}
