/*
 * Checks that, with the JAD properties MoreGamesOn and SiteURL set, the More games row opens the
 * site URL and ends the MIDlet. The emulator reports the request as a message, which the listener
 * collects into a queue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MoreGamesTest {

	@Test
	public void entryOpensSiteUrlAndEndsTheMidlet() throws Exception {
		final BlockingQueue<String> messages = new ArrayBlockingQueue<String>(10);
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				messages.offer(text);
			}
		});
		Game.start("MoreGamesOn: true", "SiteURL: http://localhost:8080/games");
		Game.toMenu();
		Game.choose(6);
		// poll waits up to five seconds and returns null if no message came, which fails the test.
		String message = messages.poll(5, TimeUnit.SECONDS);
		assertEquals(true, message.endsWith("http://localhost:8080/games"));
		assertTrue(Game.destroyed());
	}
}
