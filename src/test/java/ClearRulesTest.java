/*
 * Tests what a running endless game does with a fired clear and with time: score, falling tiles,
 * life bonuses, streaks and the shrinking time limit. One game, with labels 34 and 18, serves all
 * tests, so each test sets the static score, lives and streak it relies on.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** What a running game does with a clear and with time. */
public class ClearRulesTest {

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
		Game.toMenu();
		Game.endless(34, 18);
	}

	@Test
	public void tilesAboveFallRefillsComeFromTopLifeBonusesAreCapped() throws Exception {
		TileBoard.score = 0;
		TileBoard.lives = 2;
		TileBoard.streak = 0;
		// a group of three 3s in column 0, rows 3 to 5, under 1, 3, 5
		Game.clear("12345612", "34561234", "56123456", "32345612", "34561234", "36123456", "12345612", "34561234");
		Game.waitForSettled();
		// Three tiles plus one, times two lives, gives 8.
		assertEquals(8, TileBoard.score);
		// Column 0 was 1,3,5 over the three 3s, then 1,3; after the clear, the 1, 3, 5 sit at rows
		// 3 to 5 and rows 6 and 7 keep 1 and 3.
		short[] fallen = {1, 3, 5, 1, 3};
		for (int row = 3; row < 8; row++) {
			assertEquals(fallen[row - 3], TileBoard.board[0][row].color);
		}

		TileBoard.score = 0;
		TileBoard.lives = 14;
		Game.board(Game.GROUP_ON_TOP);
		TileBoard.board[0][2] = new Tile((short) 1, (short) 8); // +3 lives, joining the two 3s above
		// A fresh tick time keeps the timer from taking a life before the press, which would
		// change the points.
		TileBoard.lastTickTime = System.currentTimeMillis();
		Game.evaluate();
		Game.press(Game.FIRE);
		Game.waitForSettled();
		// The points use the 14 lives held at the clear: 7 * 14 = 98. The +3 only counts
		// afterwards.
		assertEquals((3 + 3 + 1) * 14, TileBoard.score);
		assertEquals("+3 lives, at most 15", 15, TileBoard.lives);
	}

	@Test
	public void aStreakLongerThanTheLivesGivesOneBack() throws Exception {
		// One more clear makes the streak 3, longer than 2 lives, so a life comes back and the
		// streak restarts.
		TileBoard.lives = 2;
		TileBoard.streak = 2;
		Game.clear(Game.GROUP_ON_TOP);
		Game.waitForSettled();
		assertEquals(3, TileBoard.lives);
		assertEquals(0, TileBoard.streak);
	}

	@Test
	public void aLifeGoesEachTimeLimitWhichShrinksEachMinute() throws Exception {
		TileBoard.lives = 5;
		TileBoard.timeLimit = 10000;
		long now = System.currentTimeMillis();
		// Backdating both marks lets the game thread, within the 100 ms sleep, take one life and
		// cut 1000 ms from the limit.
		TileBoard.lastTickTime = now - 10000;
		TileBoard.lastMinuteMark = now - 60000;
		Thread.sleep(100);
		assertEquals(4, TileBoard.lives);
		assertEquals(9000, TileBoard.timeLimit);
		TileBoard.timeLimit = 1000;
		TileBoard.lastMinuteMark = System.currentTimeMillis() - 60000;
		Thread.sleep(100);
		assertEquals("never below a second", 1000, TileBoard.timeLimit);
		TileBoard.timeLimit = 10000;
	}
}
