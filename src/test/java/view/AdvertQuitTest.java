package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import main.Main;

/**
 * Job 1, leaving from the advert: the right soft key on the advert stand-in calls
 * destroyOriginApp, which ends the real ExtendTorpedoMidlet before the game starts.
 */
public class AdvertQuitTest {

	@Test
	public void rightSoftOnAdvertEndsTheMidlet() throws Exception {
		final MIDlet midlet = AdvertSplashTest.startProduct();
		Game.waitFor("advert shown", new Game.Check() {
			public boolean ok() { return "AdvertTorpedoLi".equals(AdvertSplashTest.current(midlet).getClass().getName()); }
		}, 20000);

		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(Game.RIGHT_SOFT);

		AdvertSplashTest.waitForEnd(midlet, 10000);
		// Ended from the advert: neither the splash nor the game was started.
		assertEquals(0, Main.startCount);
		assertNull(Game.get("hostMidlet"));
		assertNull(Main.screen);
	}
}
