/*
 * Plays endless games to their end. A score of 500 leads to name entry (stage 15), then to the top
 * row of the first table and into the settings record. The next game ends on stage 18, where fire
 * starts a fresh game with the same group size.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class EndlessGameOverTest {

	private static void loseAllLives() throws Exception {
		// With no lives the game leaves play stage 8; the loop waits for that.
		TileBoard.lives = 0;
		while (Game.stage() == 8) {
			Thread.sleep(20);
		}
	}

	@Test
	public void highScoreTakesANameOtherwiseGameOverPlaysAgain() throws Exception {
		Game.start();
		Game.toMenu();
		Game.endless(34, 18);
		TileBoard.score = 500;
		loseAllLives();
		Game.waitForStage(15);
		byte[] letters = Banner.getText(48, Banner.language);
		Game.press(Game.FIRE, Game.RIGHT, Game.FIRE); // A B
		Game.press(Game.UP, Game.RIGHT, Game.FIRE); // Z, then right onto delete: B goes
		Game.press(Game.LEFT);
		// After delete the name is A, Z; nine more Z presses stop at the eight-glyph cap.
		for (int i = 0; i < 9; i++) {
			Game.press(Game.FIRE);
		}
		assertEquals(8, Game.get(GameCanvas.class, "selectionCount"));
		Game.press(Game.SOFT_LEFT);
		Game.waitForStage(14);
		ScoreRecord top = ((ScoreRecord[][]) Game.get(GameCanvas.class, "scoreTables"))[0][0];
		assertEquals(500, top.score);
		byte z = letters[25];
		assertArrayEquals(new byte[] {letters[0], z, z, z, z, z, z, z}, top.name);
		// In the saved record the top name starts at byte 7 and its score is the long at byte 15.
		byte[] saved = Game.record("qmoney.save.opt");
		assertEquals(letters[0], saved[7]);
		assertEquals(500, new DataInputStream(new ByteArrayInputStream(saved, 15, 8)).readLong());

		Game.press(Game.SOFT_LEFT);
		Game.waitForStage(0);
		Game.endless(34, 19);
		loseAllLives();
		Game.waitForStage(18);
		Game.press(Game.FIRE);
		Game.waitForStage(8);
		// Label 19 gave group size 4, which the replay keeps, with no pending value and a zero
		// score.
		assertEquals(4, TileBoard.minGroupSize);
		assertEquals(-1, TileBoard.pendingValue);
		assertEquals(0, TileBoard.score);
	}
}
