package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * Job 14, help (menu entry 5, state 8): the text of /help.txt, paged through on its own; the right
 * soft key goes back to the menu.
 */
public class HelpTest {

	@Test
	public void helpShowsHelpTxtPageByPageAndRightSoftReturns() throws Exception {
		Game.toMenu();
		Game.openEntry(5, 8);
		final String text = helpTxt();
		Game.waitFor("the help text", new Game.Check() {
			public boolean ok() { return text.equals(Game.get("currentLabel")); }
		}, 3000);

		// The first page ends before the text does; after 3.5 s the next page starts there.
		Game.waitFor("the first page drawn", new Game.Check() {
			public boolean ok() { return Game.intOf("cursorTicks") > 0; }
		}, 3000);
		final int firstPageEnd = Game.intOf("cursorTicks");
		assertEquals(0, Game.intOf("lastKey"));
		assertTrue(firstPageEnd < text.length());
		Game.waitFor("the second page", new Game.Check() {
			public boolean ok() { return Game.intOf("lastKey") > 0; }
		}, 6000);
		assertEquals(firstPageEnd, Game.intOf("lastKey"));

		Game.press(Game.RIGHT_SOFT);
		Game.settle(3, -1);
	}

	/** /help.txt as the game stores it: UTF-16BE. */
	private static String helpTxt() throws Exception {
		InputStream in = HelpTest.class.getResourceAsStream("/help.txt");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[512];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return new String(out.toByteArray(), "UTF-16BE");
	}
}
