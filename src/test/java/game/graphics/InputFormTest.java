package game.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import main.Main;
import view.Game;

/**
 * InputForm's checks per mode: what OK refuses (with which alert, the form staying up and the
 * caller still waiting) and what it hands back.
 */
public class InputFormTest {

	@Test
	public void okChecksCharactersPerModeThenExactLength() throws Exception {
		Game.start();

		// Mode 1 (the phone number prompts): digits only, checked before the exact length.
		InputForm phone = new InputForm("t", "p", "13", 11, 1, Main.instance, true);
		Asker a = new Asker(phone);
		refused(a, "-12", "不能输入非数字字符！");
		refused(a, "0123456789", "只能输入11位字符！");
		assertEquals("01234567890", a.accept("01234567890"));

		// Mode 2: digits and Latin letters; without exact, any length passes.
		InputForm latin = new InputForm("t", "p", "", 8, 2, Main.instance, false);
		a = new Asker(latin);
		refused(a, "ab-1", "不能输入数字和英文以外的字符！");
		assertEquals("Az9", a.accept("Az9"));

		// Mode 3: digits, Latin letters and CJK ideographs; exact length 4.
		InputForm name = new InputForm("t", "p", "", 4, 3, Main.instance, true);
		a = new Asker(name);
		refused(a, "中文a!", "只能输入数字、英文和中文字符！");
		refused(a, "中文", "只能输入4位字符！");
		assertEquals("中文Z1", a.accept("中文Z1"));

		// Back hands back "" whatever was typed, without any check.
		a = new Asker(new InputForm("t", "p", "", 11, 1, Main.instance, true));
		a.form.field.setString("12");
		a.form.commandAction(a.form.backCommand, a.form);
		assertEquals("", a.result());
	}

	private static void refused(final Asker a, String text, final String message) throws Exception {
		a.form.field.setString(text);
		a.form.commandAction(a.form.okCommand, a.form);
		Game.waitFor("alert " + message, new Game.Check() {
			public boolean ok() { return current() instanceof Alert && message.equals(((Alert) current()).getString()); }
		}, 5000);
		// The user dismisses the alert and is back on the form; the caller is still waiting.
		Field f = Alert.class.getDeclaredField("defaultListener");
		f.setAccessible(true);
		((CommandListener) f.get(null)).commandAction(Alert.DISMISS_COMMAND, current());
		Game.waitFor("the form again", new Game.Check() { public boolean ok() { return current() == a.form; } }, 5000);
		assertTrue("awaitInput returned after a refused OK", a.thread.isAlive());
	}

	private static Displayable current() {
		return Display.getDisplay(Main.instance).getCurrent();
	}

	/** Runs awaitInput on its own thread, as the game's frame loop does, once the form is shown. */
	private static final class Asker {
		final InputForm form;
		final Thread thread;
		volatile String answer;

		Asker(final InputForm form) throws Exception {
			this.form = form;
			thread = new Thread(new Runnable() {
				public void run() { answer = form.awaitInput(); }
			});
			thread.start();
			// Shown, and awaitInput waiting to be notified (a notify before its wait would be lost).
			Game.waitFor("the form shown", new Game.Check() {
				public boolean ok() { return current() == form && thread.getState() == Thread.State.WAITING; }
			}, 5000);
		}

		String accept(String text) throws Exception {
			form.field.setString(text);
			form.commandAction(form.okCommand, form);
			return result();
		}

		String result() throws Exception {
			thread.join(5000);
			assertTrue("awaitInput still waiting", !thread.isAlive());
			return answer;
		}
	}
}
