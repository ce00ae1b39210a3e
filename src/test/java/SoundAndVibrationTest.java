/*
 * Reads the private current clip of SoundEffects: 0 at the menu, 2 after a clear and 4 once zero
 * lives reach stage 18. With sound off and vibration on, a clear then pushes the next vibration
 * time forward and leaves the clip at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundAndVibrationTest {

	private static int clip() throws Exception {
		return (Integer) Game.get(SoundEffects.class, "currentClip");
	}

	@Test
	public void clipsForMenuClearAndEndPagesVibrationForTheClear() throws Exception {
		Game.start();
		Game.toMenu();
		assertEquals(0, clip());
		Game.endless(34, 18);
		Game.clear(Game.GROUP_ON_TOP);
		assertEquals(2, clip());
		Game.waitForSettled();
		TileBoard.lives = 0;
		Game.waitForStage(18);
		assertEquals(4, clip());

		Game.press(Game.SOFT_RIGHT);
		Game.waitForStage(0);
		Game.choose(3);
		Game.waitForStage(6);
		// On the options page this turns sound off and vibration on, as the options test shows.
		Game.press(Game.FIRE, Game.DOWN, Game.FIRE, Game.SOFT_RIGHT);
		Game.waitForStage(0);
		Game.endless(34, 18);
		long before = System.currentTimeMillis();
		Game.clear(Game.GROUP_ON_TOP);
		assertTrue("a 500 ms vibration", (Long) Game.get(SoundEffects.class, "nextVibrationTime") >= before + 550);
		assertEquals("sound is off: still the menu's clip", 0, clip());
	}
}
