/*
 * Pauses twice around a prepared group: once while its score popup is pending, and once after FIRE
 * has moved the clear to phase 2. Each time it spoils the live state while paused, then checks
 * that resuming brings back the popup, board and points and that the clear still ends with 12
 * added to the score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A paused game is saved whole and loaded back, popups of a clear included. */
public class SaveLoadTest {

	/**
	 * Runs the given changes between two right soft key presses, so anything they alter in memory
	 * has to be replaced by the reload.
	 */
	private static void pauseAndResume(Runnable whilePaused) throws Exception {
		Game.press(Game.SOFT_RIGHT);
		assertFalse(TileBoard.running);
		whilePaused.run();
		Game.press(Game.SOFT_RIGHT);
		assertTrue(TileBoard.running);
	}

	@Test
	public void popupsAndTheBoardComeBackAndAClearInFlightGoesOn() throws Exception {
		Game.start();
		Game.toMenu();
		Game.endless(34, 18);
		Game.board(Game.GROUP_ON_TOP);
		TileBoard.lives = 3;
		TileBoard.lastTickTime = System.currentTimeMillis();
		Game.evaluate();
		pauseAndResume(new Runnable() {
			public void run() {
				TileBoard.popups.removeAllElements();
				TileBoard.pendingPoints = 0;
				TileBoard.board[0][0].color = 1;
			}
		});
		assertEquals(1, TileBoard.popups.size());
		LogEntry popup = (LogEntry) TileBoard.popups.elementAt(0);
		assertFalse(popup.finished);
		assertTrue(popup.visible);
		assertEquals(3, popup.color);
		assertEquals(25, popup.x);
		assertEquals(37, popup.y);
		assertEquals(3, TileBoard.board[0][0].color);
		assertEquals(12, TileBoard.pendingPoints);

		GameCanvas.instance.keyPressed(Game.FIRE);
		// FIRE is held until phase 2, so the pause below catches the clear partway through.
		while (TileBoard.phase != 2) {
			Thread.sleep(2);
		}
		GameCanvas.instance.keyReleased(Game.FIRE);
		pauseAndResume(new Runnable() {
			public void run() {
				TileBoard.phase = 0;
				TileBoard.popups.removeAllElements();
			}
		});
		assertEquals(2, TileBoard.phase);
		assertTrue(((LogEntry) TileBoard.popups.elementAt(0)).finished);
		Game.waitForSettled();
		assertEquals(12, TileBoard.score);
		assertEquals(0, TileBoard.popups.size());
	}
}
