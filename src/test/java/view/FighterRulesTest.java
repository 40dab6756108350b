package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import main.Main;

/**
 * Rules of view.Fighter (and the GameCanvas parts they call) that a match rests on, checked on the
 * fighters of a running Versus match. The first test watches the running clock; the others
 * pause the match with the right soft key (the frame loop then leaves the fighters alone), place
 * the fighters and fix the dice.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FighterRulesTest {

	private static boolean started;

	/**
	 * Energy, which the special move needs, grows by 1 for each game second on both sides
	 * (GameCanvas.updateClock once added it only when lastSecond, which starts at 0 and is set only
	 * there, was already non-zero, so it never came).
	 */
	@Test
	public void a_energyGrowsEachGameSecond() throws Exception {
		runningMatch();
		int[] energy = (int[]) Game.get("clutchMeter");
		final int clock = Game.intOf("gameClock"); // a points game counts up
		int home = energy[0], away = energy[1];
		Game.waitFor("3 game seconds", new Game.Check() { public boolean ok() { return Game.intOf("gameClock") >= clock + 3000; } }, 15000);
		assertTrue("home energy " + home + " -> " + energy[0], energy[0] >= home + 2);
		assertTrue("away energy " + away + " -> " + energy[1], energy[1] >= away + 2);
	}

	/**
	 * rollShotMade: the shot goes in when the d100 roll beats a threshold, (10 - reach) * 6 for a
	 * 2-point jump shot, (10 - (height - 2)) * 6 from beyond the arc, 80 more beyond 30 cells,
	 * raised by 4 * center for a defender between shooter and basket, lowered by 5, 10 or 15 when
	 * the other side leads by more than 5, 10 or 15, (10 - reach) * 2 for a layup, and harder for
	 * the computer's players (4 on a 2, 1 on a 3 off their skill).
	 */
	@Test
	public void b_shotOutcome() throws Exception {
		pausedMatch();
		Fighter[] a = actors();
		Fighter shooter = a[0], defender = a[3], ai = a[4];
		for (int i = 3; i < 6; i++) a[i].setPosition(-20 << 10, -40 << 10, 0); // away from the shot
		int reach = shooter.getReach(), height = byteOf(shooter, "height");

		setScore(0, 0);
		assertEquals("2 points, 11 cells", (10 - reach) * 6, shotThreshold(shooter, 3, 30));
		assertEquals("3 points, 29 cells", (10 - (height - 2)) * 6, shotThreshold(shooter, 3, 12));
		assertEquals("beyond 30 cells: never", 100, shotThreshold(shooter, 3, 5));
		assertEquals("layup", (10 - reach) * 2, shotThreshold(shooter, 8, 38));
		assertEquals("3 points, from 25 cells to the side", (10 - (height - 2)) * 6, shotThreshold(shooter, 3, 25, 38));

		setScore(0, 5);
		assertEquals("a 5-point lead does not count", (10 - reach) * 6, shotThreshold(shooter, 3, 30));
		setScore(0, 6);
		assertEquals((10 - reach) * 6 - 5, shotThreshold(shooter, 3, 30));
		setScore(0, 16);
		assertEquals((10 - reach) * 6 - 15, shotThreshold(shooter, 3, 30));
		setScore(0, 0);

		defender.setEngaged(false);
		defender.setPosition(0, 33 << 10, 0); // 3 cells nearer the basket than the shooter
		defender.updatePlayerDist();
		assertEquals("contested", (10 - reach) * 6 + 4 * defender.getCenter(), shotThreshold(shooter, 3, 30));
		defender.setPosition(-20 << 10, -40 << 10, 0);
		defender.updatePlayerDist();

		for (int i = 0; i < 3; i++) a[i].setPosition(20 << 10, -40 << 10, 0); // the home side away from it
		assertEquals("the computer's 2-pointer", (10 - (ai.getReach() - 4)) * 6, shotThreshold(ai, 3, 30));
	}

	/**
	 * trySteal, the steal: nothing while busy or farther than sqrt(80) cells from the carrier;
	 * else it succeeds when the d10 roll beats 6 - center + the carrier's width (+2 when the
	 * carrier is in the stealer's other half): the carrier's side gets a turnover, the stealer
	 * the ball and 10 energy; a failed try holds the stealer for the carrier's width.
	 */
	@Test
	public void c_steal() throws Exception {
		pausedMatch();
		Fighter[] a = actors();
		Fighter carrier = a[0], stealer = a[3];
		((int[]) Game.get("currentPlay"))[0] = 0; // the carrier's side in a normal play
		assertEquals(-1, stealer.getSide());
		int base = 6 - stealer.getCenter() + carrier.getBodyWidth();

		assertFalse("busy", trySteal(stealer, true, carrier, 0, -5, 0, -3, 9));
		assertFalse("9 cells away", trySteal(stealer, false, carrier, 0, -5, 9, -5, 9));
		assertEquals("no try made", 0, stealer.getState());

		// The carrier in the stealer's own half (y < 0 for side -1).
		assertTrue(trySteal(stealer, false, carrier, 0, -5, 0, -3, base));
		assertSame("failed: the carrier keeps the ball", carrier, Game.get("ballCarrier"));
		assertEquals(13, stealer.getState());
		assertTrue(stealer.isBusy());
		assertEquals("held for the carrier's width", carrier.getBodyWidth(), stealer.getDelay());
		assertFalse(((Boolean) Game.call("isTurnoverPending", new Class[] { int.class }, new Object[] { Integer.valueOf(0) })).booleanValue());

		int[] energy = (int[]) Game.get("clutchMeter");
		energy[1] = 0;
		int steals = stealer.stealCount;
		assertTrue(trySteal(stealer, false, carrier, 0, -5, 0, -3, base + 1));
		assertSame("the stealer has the ball", stealer, Game.get("ballCarrier"));
		assertTrue("turnover for the carrier's side", ((Boolean) Game.call("isTurnoverPending", new Class[] { int.class }, new Object[] { Integer.valueOf(0) })).booleanValue());
		assertEquals(steals + 1, stealer.stealCount);
		assertEquals(10, energy[1]);

		// In the stealer's other half the steal is 2 harder.
		assertTrue(trySteal(stealer, false, carrier, 0, 5, 0, 3, base + 2));
		assertSame(carrier, Game.get("ballCarrier"));
		assertTrue(trySteal(stealer, false, carrier, 0, 5, 0, 3, base + 3));
		assertSame(stealer, Game.get("ballCarrier"));
	}

	/**
	 * The special move's energy cap is Main.levelTable of the team; addEnergy stops adding once
	 * the cap is reached (the last add may pass it). The '1' key starts the move only with
	 * energy at the cap, and then empties it; team 0's only move type (1) is a defensive one,
	 * refused while the user's side holds the ball.
	 */
	@Test
	public void d_specialMoveEnergyCap() throws Exception {
		pausedMatch();
		Fighter[] a = actors();
		int[] cap = (int[]) Game.get("clutchMax"), energy = (int[]) Game.get("clutchMeter");
		assertEquals(Main.levelTable[Main.mode], cap[0]);
		assertEquals(Main.levelTable[Main.level], cap[1]);

		energy[0] = cap[0] - 1;
		Game.call("addEnergy", new Class[] { int.class, int.class }, new Object[] { Integer.valueOf(0), Integer.valueOf(15) });
		assertEquals(cap[0] + 14, energy[0]);
		energy[0] = cap[0];
		Game.call("addEnergy", new Class[] { int.class, int.class }, new Object[] { Integer.valueOf(0), Integer.valueOf(1) });
		assertEquals("no more once full", cap[0], energy[0]);

		int[] plays = (int[]) Game.get("currentPlay");
		plays[0] = plays[1] = 0; // both sides in a normal play
		GameCanvas.clutchPhase = 0;
		a[3].setStateValue(0); // holding the ball, not shooting
		Main.screen.setBallTarget(a[3]); // the other side holds the ball
		energy[0] = cap[0] - 1;
		Main.screen.handleGameKeyPress(0, '1');
		assertEquals("not full: no special move", 0, GameCanvas.clutchPhase);
		assertEquals(cap[0] - 1, energy[0]);

		Main.screen.setBallTarget(a[0]); // the user's side holds the ball
		energy[0] = cap[0];
		Main.screen.handleGameKeyPress(0, '1');
		assertEquals("type 1 is not for the side with the ball", 0, GameCanvas.clutchPhase);

		Main.screen.setBallTarget(a[3]);
		Main.screen.handleGameKeyPress(0, '1');
		assertEquals("the special move starts", 1, GameCanvas.clutchPhase);
		assertEquals("and empties the energy", 0, energy[0]);
	}

	/**
	 * findNearest, which picks the pass receiver: among the two teammates, the nearest one within
	 * one direction step of the given direction (7 and 0 being neighbours), else the nearest;
	 * teammates in mode 3 are skipped, and with both in mode 3 the first one is returned.
	 */
	@Test
	public void e_findNearest() throws Exception {
		pausedMatch();
		Fighter[] a = actors();
		Fighter passer = a[0], far = a[1], near = a[2]; // a[1] and a[2] are a[0]'s teammates, in that order
		setInt(far, "mode", 0);
		setInt(near, "mode", 0);
		far.setPosition(0, 20 << 10, 0); // direction 2 from the origin
		near.setPosition(5 << 10, 0, 0); // direction 4
		assertSame("only the far one in the cone", far, passer.findNearest(true, 2, 0, 0));
		assertSame("both in the cone: the nearer", near, passer.findNearest(true, 3, 0, 0));
		assertSame("none in the cone: the nearer", near, passer.findNearest(true, 6, 0, 0));
		far.setPosition(-20 << 10, 0, 0); // direction 0
		assertSame("0 neighbours 7", far, passer.findNearest(true, 7, 0, 0));

		setInt(near, "mode", 3);
		assertSame("mode 3 skipped", far, passer.findNearest(false, 0, 0, 0));
		setInt(far, "mode", 3);
		far.setPosition(30 << 10, 0, 0);
		assertSame("all in mode 3: the first", far, passer.findNearest(false, 0, 0, 0));
	}

	/**
	 * assignSlots, as a shot goes up: each side sends the carrier, or else its fighter nearest the
	 * spot the ball comes down at, after the ball, engaged and headed for that spot.
	 */
	@Test
	public void f_assignSlots() throws Exception {
		pausedMatch();
		Fighter[][] lineups = (Fighter[][]) Game.get("lineups");
		int[] slots = (int[]) Game.get("reboundSlots");
		Game.set("lastBallHandler", lineups[0][1]);
		slots[0] = slots[1] = -1;
		Game.call("assignSlots", new Class[0], new Object[0]);
		assertEquals("the carrier's side: the carrier", 1, slots[0]);
		assertTrue("the other side too", slots[1] >= 0);
		for (int team = 0; team < 2; team++) {
			Fighter f = lineups[team][slots[team]];
			int[] target = (int[]) field("target").get(f);
			assertEquals(Main.screen.getReboundX(), target[0]);
			assertEquals(Main.screen.getReboundY(), target[1]);
		}
	}

	/**
	 * canAttackTarget: a fighter reacts to the other side's fighter within 3 cells on each axis only
	 * when it faces it, the direction taken from itself to the other (one step either way).
	 */
	@Test
	public void g_canAttackTargetFacesTheOther() throws Exception {
		pausedMatch();
		Fighter[] a = actors();
		Fighter f = a[0], other = a[3];
		Game.place(f, 10 << 10, 0);
		Game.place(other, 8 << 10, 0); // 2 cells toward -x: direction 0
		setInt(f, "aimB", 0);
		assertTrue("facing it", f.canAttackTarget(other));
		Game.place(f, 10 << 10, 0);
		setInt(f, "aimB", 4);
		assertFalse("turned away", f.canAttackTarget(other));
	}

	// ---- helpers ----

	/** The roll a shot from (0, yCells) must beat: the largest d100 roll that misses (100: all miss). */
	private static int shotThreshold(Fighter f, int state, int yCells) {
		return shotThreshold(f, state, 0, yCells);
	}

	private static int shotThreshold(Fighter f, int state, int xCells, int yCells) {
		f.setPosition(xCells << 10, yCells << 10, 0);
		f.setStateValue(state);
		f.updatePlayerDist();
		f.measureFromOrigin();
		for (int roll = 0; roll < 100; roll++) {
			dice(roll);
			if (f.rollShotMade()) return roll - 1;
		}
		return 100;
	}

	/** One steal try with the d10 at roll, the carrier holding the ball; positions in cells. */
	private static boolean trySteal(Fighter stealer, boolean busy, Fighter carrier, int cx, int cy, int sx, int sy, int roll) throws Exception {
		setBool(stealer, "busy", busy);
		stealer.setStateValue(0);
		stealer.setDelay(0);
		carrier.setPosition(cx << 10, cy << 10, 0);
		stealer.setPosition(sx << 10, sy << 10, 0);
		carrier.setEngaged(true);
		carrier.updatePlayerDist();
		Main.screen.setBallTarget(carrier);
		Main.screen.setTurnoverPending(0, false);
		dice(roll);
		return stealer.trySteal();
	}

	/** Every roll of Main.nextRandom gives roll (so roll % 100 and roll % 10 for roll < 10). */
	private static void dice(final int roll) {
		Main.random = new Random() { public int nextInt() { return roll; } };
	}

	private static void setScore(int home, int away) {
		int[][] grid = (int[][]) Game.get("periodScores");
		for (int k = 0; k < 16; k++) grid[0][k] = grid[1][k] = 0;
		grid[0][1] = home;
		grid[1][1] = away;
	}

	private static Fighter[] actors() {
		return (Fighter[]) Game.get("actors");
	}

	/** A field of Fighter, made accessible. */
	private static Field field(String name) throws Exception {
		Field fl = Fighter.class.getDeclaredField(name);
		fl.setAccessible(true);
		return fl;
	}

	private static int byteOf(Fighter f, String name) throws Exception {
		return ((Number) field(name).get(f)).intValue();
	}

	private static void setInt(Fighter f, String name, int v) throws Exception {
		field(name).setInt(f, v);
	}

	private static void setBool(Fighter f, String name, boolean v) throws Exception {
		field(name).setBoolean(f, v);
	}

	/** A Versus points game, the user's inbound passed in with FIRE so normal play runs. */
	private static void runningMatch() throws Exception {
		if (!started) {
			started = true;
			Game.reachVersusMatch(false);
			Game.waitFor("the user's inbound", new Game.Check() {
				public boolean ok() {
					Fighter f = (Fighter) Game.get("controlledPlayer");
					return Game.intOf("ballState") == 3 && Game.get("ballCarrier") == f && !f.isBusy() && f.getState() != 11 && f.getMode() == 7;
				}
			}, 10000);
			Game.press(Game.FIRE);
			Game.waitFor("normal play", new Game.Check() {
				public boolean ok() { return !((Boolean) Game.call("isSpecialPlay", new Class[] { int.class }, new Object[] { Integer.valueOf(0) })).booleanValue(); }
			}, 8000);
		}
	}

	/** The running match paused with the right soft key (the frame loop then leaves it alone). */
	private static void pausedMatch() throws Exception {
		runningMatch();
		if (!Game.boolOf("hasSelection")) Game.pauseMatch();
	}

}
