package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import main.Main;

/**
 * Job 1, start: the real ExtendTorpedoMidlet (no TestLauncher) shows the advert stand-in; FIRE on
 * it hands on through startOriginApp to the splash, which without /_bb ends the MIDlet.
 */
public class AdvertSplashTest {

	@Test
	public void advertHandsOnToSplashWhichEndsTheMidletWithoutBb() throws Exception {
		final MIDlet midlet = startProduct();
		Game.waitFor("advert shown", new Game.Check() {
			public boolean ok() { return "AdvertTorpedoLi".equals(current(midlet).getClass().getName()); }
		}, 20000);
		assertEquals("the game is not started while the advert is up", 0, Main.startCount);

		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(Game.FIRE);

		waitForEnd(midlet, 10000);
		// The splash canvas was built for this MIDlet, and its check of /_bb ended it before the
		// game canvas was built.
		assertSame(midlet, Game.get("hostMidlet"));
		assertEquals(0, Game.intOf("lifecycleState"));
		assertNull(Main.screen);
	}

	/** Starts MicroEmulator headless with the product's MIDlet and returns that MIDlet. */
	static MIDlet startProduct() throws Exception {
		System.setProperty("java.awt.headless", "true");
		final String[] args = { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "ExtendTorpedoMidlet" };
		Thread t = new Thread(new Runnable() {
			public void run() {
				org.microemu.app.Headless.main(args);
			}
		});
		t.setDaemon(true);
		t.start();
		final MIDlet[] found = new MIDlet[1];
		Game.waitFor("ExtendTorpedoMidlet started", new Game.Check() {
			public boolean ok() {
				found[0] = MIDletBridge.getMicroEmulator().getLauncher().getCurrentMIDlet();
				return found[0] != null && "ExtendTorpedoMidlet".equals(found[0].getClass().getName());
			}
		}, 20000);
		return found[0];
	}

	static Displayable current(MIDlet midlet) {
		return Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * Waits until the MIDlet has ended: its notifyDestroyed has been called (MicroEmulator's own
	 * flag) and the emulator's launcher has become current in its place.
	 */
	static void waitForEnd(final MIDlet midlet, long timeoutMs) throws Exception {
		Game.waitFor("the MIDlet ended", new Game.Check() {
			public boolean ok() throws Exception {
				return destroyed(midlet) && MIDletBridge.getMicroEmulator().getLauncher().getCurrentMIDlet() instanceof Launcher;
			}
		}, timeoutMs);
	}

	/** MIDlet.notifyDestroyed has been called (MicroEmulator's own flag). */
	static boolean destroyed(MIDlet midlet) throws Exception {
		Field f = MIDlet.class.getDeclaredField("destroyed");
		f.setAccessible(true);
		return f.getBoolean(midlet);
	}
}
