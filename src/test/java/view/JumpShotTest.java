package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

import main.Main;

/**
 * A jump shot in a Versus match (the '0' action from 8 cells out or more, Fighter state 3) leaves
 * the hand at the height that player.bin's frame gives it (Fighter.attackSizes) and, from
 * mid-range as from beyond the line, drops through the rim: 71 cells up, within 2 cells of the
 * basket at (0, 41). The roll made at the release then decides: 1 point inside the line, 2 beyond
 * it, or a rebound off the rim.
 */
public class JumpShotTest {

	@Test
	public void jumpShotsFromMidRangeAndBeyondTheLineReachTheRim() throws Exception {
		Game.reachVersusMatch(false);
		// Every roll 90 (0 on a d10): no defender's steal or block roll succeeds.
		Main.random = new Random() { public int nextInt() { return 90; } };
		jumpShot(26, 2, 1); // 15 cells out, inside the line
		jumpShot(12, 3, 2); // 29 cells out, beyond it
	}

	/**
	 * The user's carrier, put at (0, yCells), shoots with '0'; kind is the game's own class of the
	 * shot (2 inside the line, 3 beyond it), points what a basket from there adds.
	 */
	private static void jumpShot(int yCells, int kind, int points) throws Exception {
		final Fighter shooter = userWithBall();
		Game.place(shooter, 0, yCells << 10);
		Game.set("bounceType", Byte.valueOf((byte) 0)); // the stance a rebound sets
		final int before = Game.total(0);
		assertFalse("no rim touched yet", Game.boolOf("rimHit"));
		Main.screen.keyPressed('0');
		Thread.sleep(150);
		Main.screen.keyReleased('0');
		Game.waitFor("the jump shot", new Game.Check() { public boolean ok() { return shooter.getState() == 3; } }, 3000);
		Game.waitFor("the release", new Game.Check() { public boolean ok() { return Game.intOf("ballState") == 2; } }, 3000);
		assertEquals(kind, Main.screen.getShotKind());
		Game.waitFor("the ball at the rim", new Game.Check() { public boolean ok() { return Game.boolOf("rimHit"); } }, 5000);
		if (Game.boolOf("shotMade")) { // the roll made the shot
			Game.waitFor("the basket counted", new Game.Check() { public boolean ok() { return Game.total(0) != before; } }, 5000);
			assertEquals(before + points, Game.total(0));
		} else {
			int stance = Game.intOf("bounceType");
			assertTrue("a rebound off the rim: stance " + stance, stance == 5 || stance == 6);
			assertEquals(before, Game.total(0));
		}
	}

	/** Waits until the user holds the ball, passing an inbound in with FIRE. */
	private static Fighter userWithBall() throws Exception {
		final Fighter f = Game.waitForUserCarrier(60000);
		if (!f.inAirState()) return f;
		Game.press(Game.FIRE);
		Game.waitFor("the inbound caught", new Game.Check() { public boolean ok() { return Game.userCarrier() != null && Game.userCarrier() != f; } }, 8000);
		return Game.waitForUserCarrier(5000);
	}
}
