package view;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/**
 * Job 12, a branch of loading a saved Versus run: when a new Versus run was opened earlier in the
 * session (its roster refilled with all teams), Continue must still offer only the saved run's
 * teams, not the teams that run has already beaten.
 */
public class ContinueAfterNewRunTest {

	@Test
	public void continuedVersusRunDoesNotGetBeatenTeamsBack() throws Exception {
		Game.toMenu();
		Game.saveVersusAndStoryRuns(); // the Versus run after two wins, over teams 0 and 1
		Vector available = (Vector) Game.get("availableItems");
		Vector beaten = (Vector) Game.get("actionItems");

		// The player opens a new Versus run, backs out, then continues the saved one.
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitForState(5, 0, 10000);
		Game.waitIdle();
		Game.press(Game.RIGHT_SOFT);
		Game.waitForState(3, -1, 5000);
		Game.waitIdle();
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitForState(4, -1, 5000);
		Game.waitIdle();
		Game.press(Game.DOWN); // Versus
		Game.press(Game.FIRE);
		Game.waitForState(5, 0, 10000);
		Game.waitIdle();
		assertEquals(2, Game.intOf("rivalIndex"));
		// The roulette draws from availableItems: beaten teams 0 and 1 must not be there.
		assertEquals("[2, 3, 4, 5, 6, 7, 8]", available.toString());
		assertEquals("[0, 1]", beaten.toString());
	}

}
