package view;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Assert;

import game.graphics.InputForm;
import main.Main;

/**
 * Test helper: runs the game in MicroEmulator headless through the tests' launcher (one game per
 * test JVM) and drives the real GameCanvas as a user would, with key presses, then reads what it
 * holds.
 */
public final class Game {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static boolean started;

	/** Starts the emulator with the launcher once and waits for the music question (state 1). */
	public static synchronized GameCanvas start() throws Exception {
		if (!started) {
			started = true;
			System.setProperty("java.awt.headless", "true");
			final String[] args = { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "TestLauncher" };
			Thread t = new Thread(new Runnable() {
				public void run() {
					org.microemu.app.Headless.main(args);
				}
			});
			t.setDaemon(true);
			t.start();
		}
		waitFor("state 1", new Check() { public boolean ok() { return Main.screen != null && intOf("state") >= 1; } }, 20000);
		return Main.screen;
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	/** Waits until the check holds, failing the test after timeoutMs. */
	public static void waitFor(String what, Check c, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			try {
				if (c.ok()) return;
			} catch (NullPointerException e) {
				// not there yet
			}
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	public static void waitForState(final int state, final int sub, long timeoutMs) throws Exception {
		waitFor("state " + state + "/" + sub, new Check() {
			public boolean ok() { return intOf("state") == state && intOf("subState") == sub; }
		}, timeoutMs);
	}

	/** Presses and releases a key, as the device delivers it, with a pause for the frame loop. */
	public static void press(int keyCode) throws Exception {
		Main.screen.keyPressed(keyCode);
		Thread.sleep(120);
		Main.screen.keyReleased(keyCode);
		Thread.sleep(120);
	}

	/** Starts the game, answers the music question with no, skips the intro and waits for the menu. */
	public static void toMenu() throws Exception {
		toMenu(false);
	}

	/** Starts the game, answers the music question (yes: FIRE, no: right soft), skips the intro and waits for the menu. */
	public static void toMenu(boolean music) throws Exception {
		start();
		settle(1, -1);
		press(music ? FIRE : RIGHT_SOFT);
		waitFor("intro", new Check() { public boolean ok() { return intOf("state") >= 2; } }, 5000);
		long end = System.currentTimeMillis() + 20000;
		while (intOf("state") != 3 && System.currentTimeMillis() < end) {
			press(RIGHT_SOFT); // skips the intro
		}
		waitForMenu(1000);
		waitIdle();
	}

	public static void pressTimes(int key, int n) throws Exception {
		for (int i = 0; i < n; i++) press(key);
	}

	/** From the idle menu with the cursor on entry 0, opens entry n by DOWN x n and FIRE, and waits for its state settled. */
	public static void openEntry(int n, int state) throws Exception {
		pressTimes(DOWN, n);
		Assert.assertEquals(n, intOf("currentPhase"));
		press(FIRE);
		settle(state, -1);
	}

	/** The menu set up (changeView publishes the state before its setup loads the banner). */
	public static void waitForMenu(long timeoutMs) throws Exception {
		waitFor("the menu", new Check() {
			public boolean ok() { return intOf("state") == 3 && get("bannerSprite") != null; }
		}, timeoutMs);
	}

	/** Waits until the screen is loaded and its queued animations have played (two whole ticks in it). */
	public static void waitIdle() throws Exception {
		waitFor("idle", new Check() {
			public boolean ok() {
				return !boolOf("animationQueued") && intOf("pendingState") < 0 && intOf("pendingSubState") < 0
						&& intOf("viewTicks") >= 2;
			}
		}, 10000);
	}

	/** Presses a key once no animation is queued (dispatchKeyPress ignores keys while one is). */
	public static void pressWhenIdle(int key) throws Exception {
		waitFor("no queued animation", new Check() { public boolean ok() { return !boolOf("animationQueued"); } }, 10000);
		press(key);
	}

	public static Displayable current() {
		return Display.getDisplay(Main.instance).getCurrent();
	}

	/** A new InputForm shown, with the game's frame loop waiting in its awaitInput (a command fired earlier would be lost). */
	public static InputForm waitForForm(final InputForm previous) throws Exception {
		waitFor("the phone number form", new Check() {
			public boolean ok() { return current() instanceof InputForm && current() != previous && waitingForInput(); }
		}, 15000);
		return (InputForm) current();
	}

	private static boolean waitingForInput() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getKey().getState() != Thread.State.WAITING) continue;
			for (StackTraceElement e : t.getValue()) {
				if (e.getClassName().equals(InputForm.class.getName()) && e.getMethodName().equals("awaitInput")) return true;
			}
		}
		return false;
	}

	/** Waits until the screen has settled: loaded, no animation or view change pending, a frame finished. */
	public static void settle(final int state, final int sub) throws Exception {
		for (int i = 0; i < 3; i++) {
			waitFor("settled " + state + "/" + sub, new Check() {
				public boolean ok() {
					return intOf("state") == state && intOf("subState") == sub && !boolOf("animationQueued")
							&& intOf("pendingState") < 0 && intOf("pendingSubState") < 0 && intOf("viewTicks") >= 1;
				}
			}, 20000);
			Thread.sleep(120);
		}
	}

	/** Music on, intro skipped, Versus with the first team, the game type (timed or points), tutorial skipped: the match (6/1). */
	public static void reachVersusMatch(boolean timed) throws Exception {
		toMenu(true);
		press(DOWN);
		press(FIRE);
		settle(5, 0);
		press(FIRE);
		settle(5, 3);
		if (timed) press(DOWN);
		press(FIRE);
		settle(6, 4);
		press(RIGHT_SOFT);
		settle(6, 1);
	}

	/** Right soft in the settled match (6/1); the next frame opens the pause menu. */
	public static void pauseMatch() throws Exception {
		settle(6, 1);
		press(RIGHT_SOFT);
		waitFor("the pause menu", new Check() {
			public boolean ok() { return boolOf("hasSelection") && !boolOf("pauseMenuPending") && !boolOf("animationQueued"); }
		}, 5000);
	}

	/**
	 * From the menu, a previous session's progress saved through the game's own saves: Versus
	 * after two wins, over teams 0 and 1 (saveUnlocks, KFC22), Story at chapter 2 (saveProfile,
	 * KFC21); the saved message closed, then the memory put back as at launch.
	 */
	public static void saveVersusAndStoryRuns() throws Exception {
		Vector available = (Vector) get("availableItems");
		Vector beaten = (Vector) get("actionItems");
		for (int team = 2; team < 9; team++) available.addElement(new Integer(team));
		beaten.addElement(new Integer(0));
		beaten.addElement(new Integer(1));
		set("rivalIndex", Byte.valueOf((byte) 2));
		set("teamIndex", Byte.valueOf((byte) 2));
		call("saveUnlocks", new Class[0], new Object[0]);
		call("saveProfile", new Class[0], new Object[0]);
		waitFor("the saved message", new Check() { public boolean ok() { return boolOf("animating"); } }, 5000);
		press(FIRE); // closes it
		waitIdle();
		available.removeAllElements();
		beaten.removeAllElements();
		set("rivalIndex", Byte.valueOf((byte) 0));
		set("teamIndex", Byte.valueOf((byte) 0));
	}

	/** The user's fighter when it holds the ball, else null. */
	public static Fighter userCarrier() {
		Fighter sel = (Fighter) get("controlledPlayer");
		if (sel == null) return null;
		return intOf("ballState") == 3 && get("ballCarrier") == sel && sel.getTeam() == 0 ? sel : null;
	}

	/**
	 * Whether the carrier takes FIRE now: not busy, the catch (state 11) over, and during an
	 * inbound play (the "in the air" plays 15 and 17) only once it reaches the passing step (mode 7).
	 */
	private static boolean ready(Fighter f) {
		return f != null && !f.isBusy() && f.getState() != 11 && (!f.inAirState() || f.getMode() == 7);
	}

	/** Waits until the user holds the ball and can act on it. */
	public static Fighter waitForUserCarrier(long ms) throws Exception {
		waitFor("the user holding the ball", new Check() { public boolean ok() { return ready(userCarrier()); } }, ms);
		return userCarrier();
	}

	/** A team's points (GameCanvas.getTeamScore). */
	public static int total(int team) {
		return ((Integer) call("getTeamScore", new Class[] { int.class }, new Object[] { Integer.valueOf(team) })).intValue();
	}

	/**
	 * Puts the fighter at (x, y), pos and next-step vel alike, so the frame loop does not step it
	 * back; retried in case a frame committed the old step in between.
	 */
	public static void place(Fighter f, int x, int y) throws Exception {
		Field pos = Fighter.class.getDeclaredField("pos"), vel = Fighter.class.getDeclaredField("vel");
		pos.setAccessible(true);
		vel.setAccessible(true);
		for (int i = 0; i < 10; i++) {
			int[] p = (int[]) pos.get(f), v = (int[]) vel.get(f);
			v[0] = p[0] = x;
			v[1] = p[1] = y;
			Thread.sleep(150);
			if (Math.abs(f.getX() - x) < 1024 && Math.abs(f.getY() - y) < 1024) return;
		}
		throw new AssertionError("could not place the fighter");
	}

	/** A port nothing listens on now. */
	public static int freePort() throws Exception {
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		return port;
	}

	/** Starts the score/treasure server stand-in (stubs' ScoreServer) on a free port, which it returns. */
	public static int startScoreServer() throws Exception {
		int port = freePort();
		server.ScoreServer.main(new String[] { String.valueOf(port) });
		return port;
	}

	/** Fires one of the form's commands ("okCommand", "backCommand"), as the user's choice does. */
	public static void fire(InputForm form, String command) throws Exception {
		Field f = InputForm.class.getDeclaredField(command);
		f.setAccessible(true);
		((CommandListener) form).commandAction((Command) f.get(form), form);
	}

	/** The first record of a record store the game wrote, or null when there is none. */
	public static byte[] record(String name) throws Exception {
		RecordStore store;
		try {
			store = RecordStore.openRecordStore(name, false);
		} catch (RecordStoreNotFoundException e) {
			return null;
		}
		try {
			return store.getNumRecords() < 1 ? null : store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	public static Object get(String name) {
		try {
			Field f = GameCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : Main.screen);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	public static void set(String name, Object value) {
		try {
			Field f = GameCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : Main.screen, value);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	public static int intOf(String name) {
		return ((Number) get(name)).intValue();
	}

	public static boolean boolOf(String name) {
		return ((Boolean) get(name)).booleanValue();
	}

	public static Object call(String name, Class[] types, Object[] args) {
		try {
			Method m = GameCanvas.class.getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : Main.screen, args);
		} catch (java.lang.reflect.InvocationTargetException e) {
			Throwable t = e.getTargetException();
			if (t instanceof RuntimeException) throw (RuntimeException) t;
			throw new RuntimeException(t.toString());
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}
}
