/*
 * Checks that a game hidden behind another screen, as by a call, returns to the main menu once the
 * canvas is shown again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class HideAndShowTest {

	@Test
	public void aGameHiddenAndShownGoesBackToTheMenu() throws Exception {
		Game.start();
		Game.toMenu();
		Game.endless(34, 18);
		Display display = Display.getDisplay(Mid.ins);
		display.setCurrent(new Form("call"));
		Thread.sleep(200);
		display.setCurrent(GameCanvas.instance);
		Game.waitForStage(0);
	}
}
