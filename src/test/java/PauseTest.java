/*
 * Uses the right soft key as a pause toggle: the first press stops the board and writes the save
 * record, and the second restarts play on stage 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

	@Test
	public void rightSoftKeySavesAndPausesThenResumes() throws Exception {
		Game.start();
		Game.toMenu();
		Game.endless(34, 18);
		TileBoard.score = 40;
		Game.press(Game.SOFT_RIGHT);
		assertFalse(TileBoard.running);
		assertNotNull(Game.record("qmoney.save"));
		// The score is cleared while paused, so getting 40 back shows the resume reloads the saved
		// value.
		TileBoard.score = 0;
		Game.press(Game.SOFT_RIGHT);
		assertTrue(TileBoard.running);
		assertEquals(40, TileBoard.score);
		assertEquals(8, Game.stage());
	}
}
