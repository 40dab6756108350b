package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/**
 * Job 8: before the first match the tutorial (6/4) is shown; the left soft key pages through its
 * nine pages, and past the last one it is marked read (bonusEnabled, KFC20 byte 3) and the
 * match starts (6/1).
 */
public class TutorialTest {

	@Test
	public void tutorialReadToItsEndIsSavedAndStartsTheMatch() throws Exception {
		Game.toMenu();
		Game.press(Game.DOWN);
		Game.press(Game.FIRE); // Versus: the quickest way to a match
		Game.waitForState(5, 0, 10000);
		Game.waitIdle();
		Game.press(Game.FIRE);
		Game.waitForState(5, 3, 10000);
		Game.waitIdle();
		Game.press(Game.FIRE);
		Game.waitForState(6, 4, 15000);
		Game.waitIdle();
		assertFalse(Game.boolOf("tutorialSeen"));
		assertNull(Game.record("KFC20"));
		assertEquals("欢迎来到新手教学！左软键翻页，右软键跳过。", Game.get("currentLabel"));

		String previous = (String) Game.get("currentLabel");
		for (int page = 1; page <= 8; page++) {
			Game.press(Game.LEFT_SOFT);
			assertEquals(6, Game.intOf("state"));
			assertEquals(4, Game.intOf("subState"));
			assertEquals(page, Game.intOf("charIndex"));
			String label = (String) Game.get("currentLabel");
			assertTrue("page " + page + ": " + label, label != null && label.length() > 0 && !label.equals(previous));
			previous = label;
		}
		assertEquals("对方进攻时要积极防守！", previous);
		assertFalse(Game.boolOf("tutorialSeen"));

		Game.press(Game.LEFT_SOFT); // past the last page
		Game.waitForState(6, 1, 5000);
		assertTrue(Game.boolOf("tutorialSeen"));
		byte[] saved = Game.record("KFC20");
		assertEquals(24, saved.length);
		assertEquals(1, saved[3]);
	}

}
