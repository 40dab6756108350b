package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import main.Main;

/** Job 5: Story mode from the main menu runs chapter 0 of /s.s, then its match loads. */
public class StoryModeTest {

	@Test
	public void storyRunsItsScriptThenStartsTheFirstMatch() throws Exception {
		Game.toMenu();
		Game.press(Game.FIRE); // entry 0, Story
		Game.waitForState(14, 1, 10000);
		assertEquals(1, Game.intOf("gameMode"));
		assertEquals(0, Game.intOf("teamIndex"));

		// The script's face dialogs hold the screen until the player answers them: chapter 0 has
		// three, so at least three FIRE presses are needed to leave it. Each press is released
		// before the next frame, as a quick tap is, and still counts.
		Thread.sleep(4000);
		assertEquals(14, Game.intOf("state"));
		int presses = 0;
		while (Game.intOf("state") == 14 && presses < 12) {
			Main.screen.keyPressed(Game.FIRE);
			Main.screen.keyReleased(Game.FIRE);
			presses++;
			Thread.sleep(400);
		}
		assertTrue("the script ended after " + presses + " presses", presses >= 3 && presses < 12);

		// The loading bar (11/6) leads to the tutorial on a first match, else to the match.
		Game.waitFor("match or tutorial", new Game.Check() {
			public boolean ok() {
				return Game.intOf("state") == 6 && (Game.intOf("subState") == 4 || Game.intOf("subState") == 1);
			}
		}, 10000);
		assertEquals(9, Main.mode);  // the user's team, 梦幻组合
		assertEquals(1, Main.level); // chapter 0's opponent, team 1 (神奇)
		assertEquals(2, Game.intOf("gameType")); // a timed game
	}

}
