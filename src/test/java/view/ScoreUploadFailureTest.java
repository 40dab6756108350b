package view;


import java.lang.reflect.Field;
import java.net.ServerSocket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import game.graphics.InputForm;
import main.Main;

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
		toMenu();
		Game.set("score", Integer.valueOf(57));
		for (int i = 0; i < 6; i++) pressWhenIdle(Game.DOWN);
		pressWhenIdle(Game.FIRE);
		InputForm form = waitForForm(null);
		((TextField) form.get(0)).setString("02012345678");
		Field f = InputForm.class.getDeclaredField("okCommand");
		f.setAccessible(true);
		((CommandListener) form).commandAction((Command) f.get(form), form);
		Game.waitForState(12, 1, 10000);
		waitForMenu(20000);
		// the frame loop still runs: the menu still answers a key
		final int before = Game.intOf("currentPhase");
		pressWhenIdle(Game.DOWN);
		Game.waitFor("the menu cursor moving", new Game.Check() { public boolean ok() { return Game.intOf("currentPhase") != before; } }, 5000);
	}

	private static void toMenu() throws Exception {
		Game.start();
		Game.waitForState(1, -1, 20000);
		Game.press(Game.RIGHT_SOFT); // music off
		Game.waitFor("intro", new Game.Check() { public boolean ok() { return Game.intOf("state") >= 2; } }, 5000);
		Game.press(Game.RIGHT_SOFT); // skips the intro
		waitForMenu(20000);
	}

	/** The menu set up (changeView publishes the state before its setup loads the banner). */
	private static void waitForMenu(long timeoutMs) throws Exception {
		Game.waitFor("the menu", new Game.Check() {
			public boolean ok() { return Game.intOf("state") == 3 && Game.get("bannerSprite") != null; }
		}, timeoutMs);
	}

	private static void pressWhenIdle(int key) throws Exception {
		Game.waitFor("no queued animation", new Game.Check() { public boolean ok() { return !Game.boolOf("animationQueued"); } }, 10000);
		Game.press(key);
	}

	private static Displayable current() {
		return Display.getDisplay(Main.instance).getCurrent();
	}

	/** A new InputForm shown, with the game's frame loop waiting in its awaitInput (a command fired earlier would be lost). */
	private static InputForm waitForForm(final InputForm previous) throws Exception {
		Game.waitFor("the phone number form", new Game.Check() {
			public boolean ok() { return current() instanceof InputForm && current() != previous && waitingForInput(); }
		}, 15000);
		return (InputForm) current();
	}

	private static boolean waitingForInput() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getKey().getState() != Thread.State.WAITING) continue;
			for (StackTraceElement e : t.getValue()) {
				if (e.getClassName().equals(InputForm.class.getName()) && e.getMethodName().equals("awaitInput")) return true;
			}
		}
		return false;
	}
}
