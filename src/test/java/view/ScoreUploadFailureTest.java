package view;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import game.graphics.InputForm;

/**
 * Job 15 with no network: both tries of the upload fail. The game must tell the user and take
 * them back to the menu, and go on running. (GameCanvas.checkLoadResult used to drop the
 * helper on a null body but stay in state 12/1, so the next tick's helperClass.getResult()
 * threw a NullPointerException, which ended the MIDlet.)
 */
public class ScoreUploadFailureTest {

	@Test
	public void failedUploadReturnsToMenuAndGameGoesOn() throws Exception {
		ServerSocket probe = new ServerSocket(0);
		int closed = probe.getLocalPort();
		probe.close();
		System.setProperty("http.request.proxy", "127.0.0.1:" + closed);
		Game.toMenu();
		Game.set("score", Integer.valueOf(57));
		for (int i = 0; i < 6; i++) Game.pressWhenIdle(Game.DOWN);
		Game.pressWhenIdle(Game.FIRE);
		InputForm form = Game.waitForForm(null);
		((TextField) form.get(0)).setString("02012345678");
		Field f = InputForm.class.getDeclaredField("okCommand");
		f.setAccessible(true);
		((CommandListener) form).commandAction((Command) f.get(form), form);
		Game.waitForState(12, 1, 10000);
		Game.waitForMenu(20000);
		// the frame loop still runs: the menu still answers a key
		final int before = Game.intOf("currentPhase");
		Game.pressWhenIdle(Game.DOWN);
		Game.waitFor("the menu cursor moving", new Game.Check() { public boolean ok() { return Game.intOf("currentPhase") != before; } }, 5000);
	}

}
