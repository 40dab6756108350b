package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import main.Main;

/**
 * Job 17, save and load: the story ending saves KFC20 (music, full play, score) and KFC21 (story
 * chapter); after the user quits and launches the MIDlet again, the new game canvas loads KFC20
 * and Continue -> Story loads KFC21.
 */
public class SaveLoadTest {

	@Test
	public void storyEndingIsSavedAndLoadedAfterARestart() throws Exception {
		Game.toMenu(true); // music on: resumeMode 2
		assertFalse(Game.boolOf("fullPlay"));
		assertEquals(0, Game.intOf("score"));

		// Precondition: the last story match has been settled (settleBattle leaves teamIndex 5
		// and the pending view 14/2, the ending). Set while the frame loop is held.
		Main.paused = true;
		Thread.sleep(250);
		Game.set("gameMode", Byte.valueOf((byte) 1));
		Game.set("teamIndex", Byte.valueOf((byte) 5));
		Game.set("pendingState", Integer.valueOf(14));
		Game.set("pendingSubState", Integer.valueOf(2));
		Main.paused = false;
		Game.waitForState(14, 2, 5000);
		// The ending's dialogs and messages, each closed by the left soft key (idle in the menu).
		long end = System.currentTimeMillis() + 40000;
		while (Game.intOf("state") != 3) {
			assertTrue("the ending never returned to the menu", System.currentTimeMillis() < end);
			Game.press(Game.LEFT_SOFT);
		}
		Game.settle(3, -1);

		byte[] kfc20 = Game.record("KFC20");
		assertEquals(24, kfc20.length);
		assertEquals("music", 2, kfc20[0]);
		assertEquals("full play", 1, kfc20[2]);
		assertEquals("score", 100, ((kfc20[4] & 0xff) << 24) | ((kfc20[5] & 0xff) << 16) | ((kfc20[6] & 0xff) << 8) | (kfc20[7] & 0xff));
		assertEquals("story chapter", 5, Game.record("KFC21")[0]);

		// Quit through the menu's exit entry, yes.
		final MIDlet first = (MIDlet) Game.get("midlet");
		Game.pressTimes(Game.UP, Game.intOf("currentPhase") + 1); // to entry 8
		Game.press(Game.FIRE);
		Game.settle(10, -1);
		Game.press(Game.LEFT_SOFT);
		AdvertSplashTest.waitForEnd(first, 5000);

		// Launch it again in the same emulator, whose memory record stores live on. A phone
		// would start a new VM; here the statics the new run must fill are put back to a fresh
		// VM's values.
		Main.screen = null;
		Main.finished = false;
		Game.set("musicVolume", Byte.valueOf((byte) 0));
		Game.set("fullPlay", Boolean.FALSE);
		Game.set("teamIndex", Byte.valueOf((byte) 0));
		Game.set("currentPhase", Byte.valueOf((byte) 0));
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		Game.waitFor("the new game canvas", new Game.Check() {
			public boolean ok() { return Main.screen != null; }
		}, 10000);
		assertTrue(Game.get("midlet") != first);
		// Loaded by the new canvas from KFC20 (before the music question overwrites resumeMode).
		assertEquals(2, Game.intOf("musicVolume"));
		assertTrue(Game.boolOf("fullPlay"));
		assertEquals(100, Game.intOf("score"));

		// Continue (entry 3) -> Story loads the chapter from KFC21.
		Game.toMenu(true);
		Game.openEntry(3, 4);
		assertEquals("Story is the first choice", 0, Game.intOf("difficulty"));
		Game.press(Game.FIRE);
		Game.waitForState(14, 1, 10000);
		assertEquals(5, Game.intOf("teamIndex"));
	}

}
