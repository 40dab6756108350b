import java.lang.reflect.Field;
import java.lang.reflect.Method;

import main.Main;
import view.GameCanvas;

/**
 * The tests' launcher, among the tests alone. It starts the game behind the splash protection:
 * test code puts GameCanvas in the state the splash's passing leaves (the splash time run out,
 * lifecycle past the splash, a string table of its own with the stored check values made from
 * those strings), then hands over as the splash's run() does, through cleanupHook() and
 * restart(). The product's /_bb is neither needed nor made.
 */
public class TestLauncher extends ExtendTorpedoMidlet {

	public void startApp() {
		if (Main.startCount == 0) {
			Main.startCount++;
			passSplash();
			cleanupHook();
			restart();
		} else {
			restart();
		}
	}

	private void passSplash() {
		try {
			long splashTime = 2048L;
			String[] table = new String[20];
			for (int i = 0; i < table.length; i++) {
				table[i] = "check" + i;
			}
			Method hash = GameCanvas.class.getDeclaredMethod("hashString", new Class[] { String.class });
			hash.setAccessible(true);
			set("hostMidlet", this);
			set("startTime", new Long(splashTime));
			set("stringTable", table);
			set("seed0", new Integer(hashOf(hash, table[0]) - (int) splashTime));
			set("seed3", new Long(hashOf(hash, table[3]) - splashTime));
			set("seed5", new Long(hashOf(hash, table[5]) - splashTime));
			// 1 after the splash, 2 once the splash canvas has been hidden by the game's.
			set("lifecycleState", new Integer(2));
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	private static int hashOf(Method hash, String s) throws Exception {
		return ((Integer) hash.invoke(null, new Object[] { s })).intValue();
	}

	private static void set(String name, Object value) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
