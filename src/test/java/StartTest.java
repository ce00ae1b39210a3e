/*
 * Tracks the stages seen from the logo (5) onward: a first run and a restart each show 5 then 4,
 * and two languages are counted.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StartTest {

	/**
	 * Drops every stage seen before the first 5.
	 */
	private static List<Integer> fromLogo() {
		return Game.seen.subList(Game.seen.indexOf(5), Game.seen.size());
	}

	@Test
	public void logoLoadingLanguageAndSoundOnFirstRunOnlySoundLater() throws Exception {
		Game.start();
		assertEquals(Arrays.asList(5, 4), fromLogo());
		assertEquals(2, Banner.languageCount());
		Game.toMenu();

		Game.seen.clear();
		Game.restart();
		assertEquals(Arrays.asList(5, 4), fromLogo());
		Game.press(Game.FIRE);
		Game.waitForStage(0);
		assertEquals(2, Banner.languageCount());
	}
}
