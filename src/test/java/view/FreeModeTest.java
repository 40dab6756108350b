package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import main.Main;

/**
 * Job 7: Free mode is refused with a message while locked; once Versus has been cleared
 * (hardModeUnlocked) the player picks three players and the match starts.
 */
public class FreeModeTest {

	@Test
	public void lockedUntilVersusClearedThenPickThreeAndPlay() throws Exception {
		Game.toMenu();
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		assertEquals(2, Game.intOf("currentPhase"));
		Game.press(Game.FIRE);
		// Locked: a message is shown over the menu, and the menu stays.
		Game.waitFor("the refusal message", new Game.Check() {
			public boolean ok() { return Game.boolOf("animating"); }
		}, 5000);
		assertEquals(3, Game.intOf("state"));
		Game.press(Game.FIRE); // closes the message
		Game.waitIdle();
		assertEquals(3, Game.intOf("state"));
		assertEquals(2, Game.intOf("currentPhase"));
		assertFalse(Game.intOf("gameMode") == 3);

		Game.set("hardModeUnlocked", Boolean.TRUE); // as the sixth Versus win leaves it
		Game.press(Game.FIRE);
		Game.waitForState(5, 0, 10000);
		Game.waitIdle();
		assertEquals(3, Game.intOf("gameMode"));

		Game.press(Game.RIGHT); // player 1
		Game.press(Game.FIRE);
		Game.waitIdle();
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT); // player 3
		Game.press(Game.FIRE);
		Game.waitIdle();
		Game.press(Game.FIRE);  // player 3 again: the third pick ends the selection
		Game.waitForState(5, 3, 10000);
		Game.waitIdle();
		byte[] picks = (byte[]) Game.get("rosterPicks");
		assertEquals(1, picks[0]);
		assertEquals(3, picks[1]);
		assertEquals(3, picks[2]);

		Game.press(Game.FIRE); // game type, default points game
		Game.waitFor("match or tutorial", new Game.Check() {
			public boolean ok() {
				return Game.intOf("state") == 6 && (Game.intOf("subState") == 4 || Game.intOf("subState") == 1);
			}
		}, 15000);
		// Picks 3 and 3 are both of team 1, so team 1 is the home side.
		assertEquals(1, Main.mode);
		assertTrue(Main.level >= 0 && Main.level < 11);
	}

}
