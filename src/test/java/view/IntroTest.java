package view;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 3, the intro (state 2): played to its end, and skipped with the right soft key; both end on
 * the menu (state 3) with the cover loaded as its background.
 */
public class IntroTest {

	@Test
	public void introPlaysToItsEndOrIsSkippedAndEndsOnTheCover() throws Exception {
		Game.start();
		Game.settle(1, -1);
		Game.press(Game.FIRE);
		Game.waitForState(2, -1, 5000);
		long begin = System.currentTimeMillis();
		Game.waitForState(3, -1, 30000);
		long played = System.currentTimeMillis() - begin;
		// Its stages run over 60 frames of 100 ms at the least.
		assertTrue("played for " + played + " ms", played >= 5000);
		assertNotNull(Game.get("backgroundImage"));

		// Again from the menu, whose leaving drops the cover.
		Game.settle(3, -1);
		Game.set("pendingState", Integer.valueOf(2));
		Game.waitForState(2, -1, 5000);
		Thread.sleep(150); // past the intro's clearKeys
		assertNull(Game.get("backgroundImage"));
		begin = System.currentTimeMillis();
		Game.press(Game.RIGHT_SOFT);
		Game.waitForState(3, -1, 3000);
		long skipped = System.currentTimeMillis() - begin;
		assertTrue("skipped after " + skipped + " ms", skipped < 3000);
		assertNotNull(Game.get("backgroundImage"));
	}
}
