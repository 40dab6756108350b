package view;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

import main.Main;

/**
 * Job 12: Continue (menu entry 3, state 4) picks up a Versus run and a Story run saved by the
 * game's own saveUnlocks / saveProfile (records KFC22 / KFC21).
 */
public class ContinueTest {

	@Test
	public void continueSavedVersusAndStoryRuns() throws Exception {
		Game.toMenu();
		Game.saveVersusAndStoryRuns();
		Vector available = (Vector) Game.get("availableItems");
		Vector beaten = (Vector) Game.get("actionItems");

		// Continue -> Versus
		Game.openEntry(3, 4);
		Game.press(Game.DOWN); // Story -> Versus
		assertEquals(1, Game.intOf("difficulty"));
		Game.press(Game.FIRE);
		Game.waitForState(5, 0, 10000);
		Game.waitIdle();
		assertEquals(2, Game.intOf("gameMode"));
		assertEquals(2, Game.intOf("rivalIndex"));
		assertEquals("[2, 3, 4, 5, 6, 7, 8]", available.toString());
		assertEquals("[0, 1]", beaten.toString());
		Game.press(Game.RIGHT); // the pick skips the beaten team 1
		assertEquals(2, Game.intOf("homeTeamCode"));
		Game.press(Game.RIGHT_SOFT); // back to the menu
		Game.waitForState(3, -1, 5000);
		Game.waitIdle();

		// Continue -> Story
		Game.press(Game.FIRE);
		Game.waitForState(4, -1, 5000);
		Game.waitIdle();
		Game.press(Game.UP); // Versus -> Story
		assertEquals(0, Game.intOf("difficulty"));
		Game.press(Game.FIRE);
		Game.waitForState(14, 1, 5000); // chapter 2's script
		assertEquals(1, Game.intOf("gameMode"));
		assertEquals(2, Game.intOf("teamIndex"));
		for (int presses = 0; Game.intOf("state") == 14 && presses < 12; presses++) {
			Game.press(Game.FIRE);
			Thread.sleep(300);
		}
		Game.waitFor("match or tutorial", new Game.Check() {
			public boolean ok() { return Game.intOf("state") == 6; }
		}, 10000);
		assertEquals(9, Main.mode);
		assertEquals(3, Main.level); // chapter 2's opponent, team 3 (大飓风)
	}

}
