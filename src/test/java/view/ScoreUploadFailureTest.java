package view;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

import game.graphics.InputForm;

/**
 * Job 15 with no network: both tries of the upload fail. The game must tell the user and take
 * them back to the menu, and go on running. (GameCanvas.pollScoreUpload used to drop the
 * fetcher on a null body but stay in state 12/1, so the next tick's fetcher.getResult()
 * threw a NullPointerException, which ended the MIDlet.)
 */
public class ScoreUploadFailureTest {

	@Test
	public void failedUploadReturnsToMenuAndGameGoesOn() throws Exception {
		System.setProperty("http.request.proxy", "127.0.0.1:" + Game.freePort()); // nothing listens there
		Game.toMenu();
		Game.set("score", Integer.valueOf(57));
		for (int i = 0; i < 6; i++) Game.pressWhenIdle(Game.DOWN);
		Game.pressWhenIdle(Game.FIRE);
		InputForm form = Game.waitForForm(null);
		((TextField) form.get(0)).setString("02012345678");
		Game.fire(form, "okCommand");
		Game.waitForState(12, 1, 10000);
		Game.waitForMenu(20000);
		// the frame loop still runs: the menu still answers a key
		final int before = Game.intOf("currentPhase");
		Game.pressWhenIdle(Game.DOWN);
		Game.waitFor("the menu cursor moving", new Game.Check() { public boolean ok() { return Game.intOf("currentPhase") != before; } }, 5000);
	}

}
