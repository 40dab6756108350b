package view;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * Job 18, exit (menu entry 8, state 10): no (right soft) returns to the menu, yes (left soft) ends
 * the MIDlet.
 */
public class ExitTest {

	@Test
	public void noReturnsToTheMenuYesEndsTheMidlet() throws Exception {
		Game.toMenu();
		final MIDlet midlet = (MIDlet) Game.get("hostMidlet");
		Game.press(Game.UP); // entry 8
		Game.press(Game.FIRE);
		Game.settle(10, -1);
		Game.press(Game.RIGHT_SOFT);
		Game.settle(3, -1);

		Game.press(Game.FIRE);
		Game.settle(10, -1);
		Game.press(Game.LEFT_SOFT);
		AdvertSplashTest.waitForEnd(midlet, 5000);
	}
}
