/*
 * On a first run FIRE leads to the stage 3 sound question, where the left soft key turns sound on;
 * after a restart, the right soft key turns it off.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundQuestionTest {

	@Test
	public void yesTurnsSoundOnNoTurnsItOff() throws Exception {
		Game.start();
		Game.press(Game.FIRE);
		Game.waitForStage(3);
		Game.press(Game.SOFT_LEFT);
		Game.waitForStage(0);
		assertTrue(Settings.soundEnabled);

		Game.restart();
		Game.press(Game.SOFT_RIGHT);
		Game.waitForStage(0);
		assertFalse(Settings.soundEnabled);
	}
}
