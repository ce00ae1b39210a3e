/*
 * Checks that the digit keys 0048613, typed while playing level 0, end it as cleared (stage 19)
 * and unlock level 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeySequenceTest {

	@Test
	public void sequenceClearsTheLevelAndUnlocksTheNext() throws Exception {
		Game.start();
		Game.toMenu();
		Game.choose(36);
		Game.waitForStage(22);
		Game.press(Game.FIRE, Game.FIRE);
		Game.waitForStage(8);
		Game.press('0', '0', '4', '8', '6', '1', '3');
		Game.waitForStage(19);
		assertEquals(1, GameCanvas.maxLevel);
	}
}
