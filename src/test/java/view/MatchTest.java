package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

import main.Main;

/**
 * Job 9, a match: Versus, timed game, tutorial skipped. The clock holds until the user inbounds
 * with FIRE, then runs; the direction keys move the ball carrier; the '0' action near the basket
 * scores; the clock, set to run out, brings halftime, the skip key the second half, and the end
 * counts the result and leads to the statistics.
 */
public class MatchTest {

	private static final int BASKET_Y = 41; // cells; the user's side attacks (0, 41) in the first half

	@Test
	public void playersMoveScoreAndTheClockBringsHalftimeAndTheEnd() throws Exception {
		Game.reachVersusMatch(true);
		assertEquals("timed game", 2, Game.intOf("gameType"));
		assertEquals("3 minutes on the clock", 180000, Game.intOf("gameClock"));
		assertEquals("暂停", Game.get("messageText"));

		// Fixed dice from the inbound to the basket (every roll 90, so 0 on a d10): no defender's
		// steal or block roll succeeds and the layup roll beats its threshold.
		Random dice = Main.random;
		Main.random = new Random() { public int nextInt() { return 90; } };
		try {
			// The inbound waits for the user: the clock holds until the pass comes in.
			final Fighter inbounder = Game.waitForUserCarrier(10000);
			assertEquals(180000, Game.intOf("gameClock"));
			Game.press(Game.FIRE);
			Game.waitFor("the inbound pass caught", new Game.Check() {
				public boolean ok() { return Game.userCarrier() != null && Game.userCarrier() != inbounder; }
			}, 8000);
			Game.waitFor("the clock running", new Game.Check() {
				public boolean ok() { return Game.intOf("gameClock") < 180000; }
			}, 5000);

			Fighter carrier = Game.waitForUserCarrier(3000);
			// LEFT walks the carrier down the court (-y), away from the defender between it and the
			// basket, who would stop a step towards him.
			int y0 = carrier.getY();
			Main.screen.keyPressed(Game.LEFT);
			Thread.sleep(400);
			Main.screen.keyReleased(Game.LEFT);
			assertTrue("the carrier moved", Game.userCarrier().getY() < y0 - 1024);

			// A defender in the way stops the carrier (syncAim), so the walk past it is skipped: the
			// carrier is put 4 cells in front of the basket, in layup or dunk range (under 8).
			Game.place(Game.userCarrier(), 0, (BASKET_Y - 4) << 10);
			assertTrue("near the basket", cellsToBasket(Game.waitForUserCarrier(2000)) < 8);
			Main.screen.keyPressed('0');
			Thread.sleep(150);
			Main.screen.keyReleased('0');
			Game.waitFor("the basket counted", new Game.Check() {
				public boolean ok() { return Game.total(0) > 0; }
			}, 10000);
		} finally {
			Main.random = dice;
		}
		int home = Game.total(0);
		assertTrue("a basket is worth 1 or 2: " + home, home == 1 || home == 2);
		assertEquals(0, Game.total(1));

		// Halftime: with the clock run out (the last 700 ms count as 0) the first half stops.
		Game.set("gameClock", Integer.valueOf(600));
		Game.settle(6, 2);
		assertEquals("跳过", Game.get("messageText"));
		Game.press(Game.RIGHT_SOFT);
		Game.settle(6, 1);
		assertEquals("second half", 2, Game.intOf("currentPeriod"));
		assertEquals(180000, Game.intOf("gameClock"));

		// The end of the second half: the result is counted once and its animation (2 won, 5 lost in
		// Versus) leads to the statistics.
		Game.set("gameClock", Integer.valueOf(600));
		Game.waitFor("the end of the match", new Game.Check() { public boolean ok() { return Game.boolOf("gameOver"); } }, 10000);
		final boolean won = Game.total(0) > Game.total(1);
		Game.waitFor("the result animation", new Game.Check() { public boolean ok() { return Game.intOf("currentEventId") == (won ? 2 : 5); } }, 5000);
		assertEquals(won ? 1 : 0, Main.levelIndex);
		assertEquals(won ? 0 : 1, Main.frameTicks);
		assertEquals("the statistics come next", 3, Game.intOf("pendingSubState"));
	}

	private static int cellsToBasket(Fighter f) {
		int dx = f.getX() >> 10, dy = BASKET_Y - (f.getY() >> 10);
		return Main.isqrt(dx * dx + dy * dy);
	}
}
