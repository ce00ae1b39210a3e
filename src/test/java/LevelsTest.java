/*
 * Plays levels to their end stages. Reaching the target score gives stage 19 and unlocks and saves
 * the next level. Losing all lives gives stage 20, whose fire offers the same level again.
 * Clearing level 24 gives stage 21 and leaves maxLevel at 24.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelsTest {

	/**
	 * Fire leads from the level list, stage 22, to the level screen, stage 16, and from there into
	 * play, stage 8.
	 */
	private static void play(int level) throws Exception {
		Game.waitForStage(22);
		Game.press(Game.FIRE);
		Game.waitForStage(16);
		assertEquals(level, GameCanvas.levelIndex);
		Game.press(Game.FIRE);
		Game.waitForStage(8);
		assertEquals(level, TileBoard.level);
	}

	private static void end(int stage) throws Exception {
		while (Game.stage() == 8) {
			Thread.sleep(20);
		}
		Game.waitForStage(stage);
	}

	@Test
	public void clearUnlocksTheNextFailRetriesTheLastEnds() throws Exception {
		Game.start();
		Game.toMenu();
		Game.choose(36);
		play(0);
		assertEquals(3, TileBoard.minGroupSize);
		assertEquals(1000, TileBoard.targetScore);
		TileBoard.score = 1000;
		end(19);
		assertEquals(1, GameCanvas.maxLevel);
		// Byte 6 of the settings record holds the highest unlocked level.
		assertEquals(1, Game.record("qmoney.save.opt")[6]);

		Game.press(Game.FIRE);
		play(1);
		assertEquals(5, TileBoard.pendingValue);
		TileBoard.lives = 0;
		end(20);
		Game.press(Game.FIRE);
		Game.waitForStage(16);
		assertEquals(1, GameCanvas.levelIndex);

		// Unlocks the last level directly, so it can be reached without playing the others.
		GameCanvas.maxLevel = 24;
		Game.press(Game.SOFT_RIGHT);
		Game.waitForStage(0);
		Game.choose(36);
		play(24);
		assertEquals(6, TileBoard.minGroupSize);
		TileBoard.score = 6000;
		end(21);
		assertEquals(24, GameCanvas.maxLevel);
	}
}
