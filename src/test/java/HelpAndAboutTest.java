/*
 * Checks the help page (stage 1) and the about page (stage 2). Down scrolls the help text to its
 * last page and stops there, up goes back one line, and the right soft key returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAndAboutTest {

	@Test
	public void textPagesScrollClampedAndGoBack() throws Exception {
		Game.start();
		Game.toMenu();
		Game.choose(4);
		Game.waitForStage(1);
		// Thirty presses reach the end, as the next down press shows by leaving the offset
		// unchanged.
		for (int i = 0; i < 30; i++) {
			Game.press(Game.DOWN);
		}
		int last = GameCanvas.frameOffset;
		assertTrue("the help text is longer than the page", last > 0);
		Game.press(Game.DOWN);
		assertEquals(last, GameCanvas.frameOffset);
		Game.press(Game.UP);
		assertEquals(last - 1, GameCanvas.frameOffset);
		Game.press(Game.SOFT_RIGHT);
		Game.waitForStage(0);

		Game.choose(5);
		Game.waitForStage(2);
		Game.press(Game.DOWN);
		assertEquals("the about text fits", 0, GameCanvas.frameOffset);
		Game.press(Game.SOFT_RIGHT);
		Game.waitForStage(0);
	}
}
