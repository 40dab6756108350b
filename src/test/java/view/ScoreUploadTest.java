package view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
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
		int port = startScoreServer();
		// Two other phones have uploaded before; the ranking screen draws three rows.
		sendScore(port, "02000000001", 90);
		sendScore(port, "02000000002", 30);
		System.setProperty("http.request.proxy", "127.0.0.1:" + port);
		Game.toMenu();
		Game.set("score", Integer.valueOf(57));

		for (int i = 0; i < 6; i++) Game.pressWhenIdle(Game.DOWN);
		Game.pressWhenIdle(Game.FIRE);
		InputForm form = Game.waitForForm(null);
		assertEquals(12, Game.intOf("state"));

		// A non-digit ('-' passes the NUMERIC field) and a short number are refused with their alerts.
		typeAndConfirm(form, "-1234567890");
		waitForAlertThenForm(form, "不能输入非数字字符！");
		typeAndConfirm(form, "0201234");
		waitForAlertThenForm(form, "只能输入11位字符！");
		// Back leaves the form for the menu.
		fire(form, "backCommand");
		Game.waitForMenu(10000);

		Game.pressWhenIdle(Game.FIRE);
		form = Game.waitForForm(form);
		typeAndConfirm(form, "02012345678");
		final String title = GameCanvas.buildLabel(34); // 积分排行榜
		Game.waitFor("the ranking", new Game.Check() {
			public boolean ok() { return Game.intOf("state") == 12 && Game.intOf("subState") == 2 && title.equals(Game.get("currentLabel")); }
		}, 20000);

		assertArrayEquals(new String[] { "02000000001", "02012345678", "02000000002" }, (String[]) Game.get("leftColumn"));
		assertArrayEquals(new String[] { "90", "57", "30" }, (String[]) Game.get("rankLabels"));
		StringBuffer lines = new StringBuffer();
		String[] labels = (String[]) Game.get("labels");
		for (int i = 0; i < labels.length; i++) lines.append(labels[i]).append('|');
		assertTrue(lines.toString(), lines.toString().contains("您当前积分：57"));
		assertTrue(lines.toString(), lines.toString().contains("您当前排名：2"));
	}

	private static int startScoreServer() throws Exception {
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		server.ScoreServer.main(new String[] { String.valueOf(port) });
		return port;
	}

	private static void sendScore(int port, String phone, int score) throws Exception {
		URL url = new URL("http://127.0.0.1:" + port + "/game/score.jsp?cellnum=" + phone + "&&productid=48&&score=" + score);
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		assertEquals(200, c.getResponseCode());
		InputStream in = c.getInputStream();
		while (in.read() != -1) { }
		in.close();
	}

	private static void typeAndConfirm(InputForm form, String text) throws Exception {
		((TextField) form.get(0)).setString(text);
		fire(form, "okCommand");
	}

	private static void fire(InputForm form, String command) throws Exception {
		Field f = InputForm.class.getDeclaredField(command);
		f.setAccessible(true);
		((CommandListener) form).commandAction((Command) f.get(form), form);
	}

	private static void waitForAlertThenForm(final InputForm form, final String message) throws Exception {
		Game.waitFor("alert " + message, new Game.Check() {
			public boolean ok() { return Game.current() instanceof Alert && message.equals(((Alert) Game.current()).getString()); }
		}, 5000);
		// The alert stays until dismissed (MicroEmulator's default timeout is FOREVER): the user's OK.
		Alert alert = (Alert) Game.current();
		Field f = Alert.class.getDeclaredField("defaultListener");
		f.setAccessible(true);
		((CommandListener) f.get(null)).commandAction(Alert.DISMISS_COMMAND, alert);
		Game.waitFor("the form again", new Game.Check() { public boolean ok() { return Game.current() == form; } }, 5000);
	}
}
