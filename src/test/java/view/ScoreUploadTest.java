package view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import game.graphics.InputForm;

/**
 * Job 15: menu entry 6 asks for a phone number in InputForm, uploads the score to the score server
 * (the stubs' ScoreServer, reached as the game's HTTP proxy) and shows the ranking it computed.
 */
public class ScoreUploadTest {

	@Test
	public void phoneNumberUploadsScoreAndRankingIsShown() throws Exception {
		// A fresh server, as the README starts it: it holds no scores yet.
		int port = Game.startScoreServer();
		System.setProperty("http.request.proxy", "127.0.0.1:" + port);
		Game.toMenu();
		Game.set("score", Integer.valueOf(57));

		for (int i = 0; i < 6; i++) Game.pressWhenIdle(Game.DOWN);
		Game.pressWhenIdle(Game.FIRE);
		InputForm form = Game.waitForForm(null);
		assertEquals(12, Game.intOf("state"));
		// Back leaves the form for the menu.
		Game.fire(form, "backCommand");
		Game.waitForMenu(10000);

		Game.pressWhenIdle(Game.FIRE);
		form = upload(form, "02012345678");
		assertArrayEquals(new String[] { "02012345678" }, (String[]) Game.get("rankPhones"));
		assertArrayEquals(new String[] { "57" }, (String[]) Game.get("rankScores"));
		StringBuffer lines = new StringBuffer();
		String[] labels = (String[]) Game.get("textLines");
		for (int i = 0; i < labels.length; i++) lines.append(labels[i]).append('|');
		assertTrue(lines.toString(), lines.toString().contains("您当前积分：57"));
		assertTrue(lines.toString(), lines.toString().contains("您当前排名：1"));
		// The ranking screen draws the one row the server answered.
		Game.call("drawScoreUpload", new Class[] { Graphics.class }, new Object[] { Image.createImage(240, 320).getGraphics() });

		// A better score from a number that holds its own digits comes first; each row keeps its score.
		Game.press(Game.RIGHT_SOFT);
		Game.waitForMenu(10000);
		Game.set("score", Integer.valueOf(88));
		Game.pressWhenIdle(Game.FIRE);
		upload(form, "02088000000");
		assertArrayEquals(new String[] { "02088000000", "02012345678" }, (String[]) Game.get("rankPhones"));
		assertArrayEquals(new String[] { "88", "57" }, (String[]) Game.get("rankScores"));
	}

	/** Types the number into the next form, confirms it and waits for the ranking it brings. */
	private static InputForm upload(InputForm previous, String phone) throws Exception {
		InputForm form = Game.waitForForm(previous);
		((TextField) form.get(0)).setString(phone);
		Game.fire(form, "okCommand");
		final String title = GameCanvas.buildLabel(34); // 积分排行榜
		Game.waitFor("the ranking", new Game.Check() {
			public boolean ok() { return Game.intOf("state") == 12 && Game.intOf("subState") == 2 && title.equals(Game.get("currentLabel")); }
		}, 20000);
		return form;
	}
}
