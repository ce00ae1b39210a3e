/*
 * Drives the options page reached by menu choice 3. FIRE turns sound off and stores 0 at element 0
 * of the options record. After DOWN, FIRE turns vibration on and stores 1 at element 1. The next
 * item leads to stage 10.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {

	@Test
	public void togglesSoundAndVibrationSavesThemAndOpensLanguages() throws Exception {
		Game.start();
		Game.toMenu();
		Game.choose(3);
		Game.waitForStage(6);
		Game.press(Game.FIRE);
		assertEquals(false, Settings.soundEnabled);
		assertEquals(0, Game.record("qmoney.save.opt")[0]);
		Game.press(Game.DOWN, Game.FIRE);
		assertEquals(true, Settings.vibrationEnabled);
		assertEquals(1, Game.record("qmoney.save.opt")[1]);
		Game.press(Game.DOWN, Game.FIRE);
		Game.waitForStage(10);
	}
}
