/*
 * Checks that the language picked on first run, the second entry, is used and saved at byte 2 of
 * the settings record. It also checks that the language row in Options sets and saves it again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LanguageTest {

	@Test
	public void chosenOnFirstRunAndFromOptionsUsedAndSaved() throws Exception {
		Game.start();
		Game.press(Game.DOWN, Game.FIRE);
		Game.waitForStage(3);
		assertEquals(1, Banner.language);
		// the sound question is wrapped from the chosen language's text
		assertSame(Banner.getText(28, 1), Game.get(Banner.class, "wrapped"));
		Game.press(Game.FIRE);
		Game.waitForStage(0);
		assertEquals(1, Game.record("qmoney.save.opt")[2]);

		Game.choose(3);
		Game.waitForStage(6);
		// Options, then its language row, open the language list, stage 10, whose first entry is
		// language 0.
		Game.choose(14);
		Game.waitForStage(10);
		Game.press(Game.FIRE);
		Game.waitForStage(0);
		assertEquals(0, Banner.language);
		assertEquals(0, Game.record("qmoney.save.opt")[2]);
	}
}
