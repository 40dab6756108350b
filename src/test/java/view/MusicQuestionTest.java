package view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 2, the start-up music question (state 1): yes (FIRE) and no (right soft) both go on to the
 * intro (state 2), with the music level 2 or 0.
 */
public class MusicQuestionTest {

	@Test
	public void yesAndNoBothReachTheIntro() throws Exception {
		Game.start();
		Game.settle(1, -1);
		assertEquals(0, Game.intOf("musicVolume"));
		Game.press(Game.FIRE);
		Game.waitForState(2, -1, 5000);
		assertEquals("music on", 2, Game.intOf("musicVolume"));

		Thread.sleep(150); // past the intro's clearKeys
		Game.press(Game.RIGHT_SOFT); // skips the intro
		Game.settle(3, -1);

		// Back to the question through the game's pending view change, and answer no this time.
		Game.set("pendingState", Integer.valueOf(1));
		Game.settle(1, -1);
		Game.press(Game.RIGHT_SOFT);
		// The same key may also skip the intro at once, so state 3 counts too.
		Game.waitFor("the intro", new Game.Check() {
			public boolean ok() { return Game.intOf("state") >= 2; }
		}, 5000);
		assertEquals("music off", 0, Game.intOf("musicVolume"));
	}
}
