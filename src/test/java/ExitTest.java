/*
 * Checks the exit question, stage 7: the right soft key goes back to the menu, and fire ends the
 * MIDlet.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

	@Test
	public void noStaysYesEndsTheMidlet() throws Exception {
		Game.start();
		Game.toMenu();
		Game.choose(7);
		Game.waitForStage(7);
		Game.press(Game.SOFT_RIGHT);
		Game.waitForStage(0);
		Game.choose(7);
		Game.waitForStage(7);
		Game.press(Game.FIRE);
		assertTrue(Game.destroyed());
	}
}
