package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import main.Main;

/**
 * Job 10, pausing a match: the right soft key opens the pause menu on "continue" and freezes the
 * match; FIRE there continues it; UP to the music entry asks whether to turn the music on;
 * pausing again, DOWN to "quit" and FIRE return to the main menu with nothing recorded.
 */
public class PauseTest {

	@Test
	public void rightSoftPausesContinueResumesAndQuitGoesToTheMenu() throws Exception {
		Game.reachVersusMatch(false);

		Game.pauseMatch();
		assertEquals("the pause menu opens on continue", 1, Game.intOf("bgmState"));
		int frozen = Game.intOf("stealCooldown"); // counted down by every match frame
		Thread.sleep(500);
		assertEquals("the match is frozen", frozen, Game.intOf("stealCooldown"));
		Game.press(Game.DOWN);
		assertEquals(2, Game.intOf("bgmState"));
		Game.press(Game.UP);
		assertEquals(1, Game.intOf("bgmState"));

		Game.press(Game.FIRE);
		Game.waitFor("the pause menu closed", new Game.Check() { public boolean ok() { return !Game.boolOf("hasSelection"); } }, 5000);
		final int resumed = Game.intOf("stealCooldown");
		Game.waitFor("the match running again", new Game.Check() { public boolean ok() { return Game.intOf("stealCooldown") < resumed - 200; } }, 3000);
		assertEquals(6, Game.intOf("state"));
		assertEquals(1, Game.intOf("subState"));

		// The music entry, confirmed with the left soft key, asks its question and waits for the answer.
		Game.set("musicVolume", Byte.valueOf((byte) 0));
		Game.pauseMatch();
		Game.press(Game.UP);
		assertEquals("music", 0, Game.intOf("bgmState"));
		Game.press(Game.LEFT_SOFT);
		final String question = GameCanvas.buildLabel(13);
		Game.waitFor("the music question", new Game.Check() {
			public boolean ok() { return question.equals(Game.get("currentLabel")) && Game.boolOf("animating"); }
		}, 5000);
		Thread.sleep(500);
		assertEquals("not answered yet", 0, Game.intOf("musicVolume"));
		Game.press(Game.LEFT_SOFT);
		Game.waitFor("music on", new Game.Check() { public boolean ok() { return Game.intOf("musicVolume") == 2 && !Game.boolOf("animating"); } }, 5000);

		Game.pauseMatch();
		Game.press(Game.DOWN);
		assertEquals("quit", 2, Game.intOf("bgmState"));
		Game.press(Game.FIRE);
		Game.settle(3, -1);
		assertFalse(Game.boolOf("hasSelection"));
		assertEquals("no result counted", 0, Main.levelIndex + Main.frameTicks);
		assertEquals("the save store, opened at start, stays empty", 0, records("KFC20"));
		assertTrue("no Versus progress saved", records("KFC22") <= 0);
	}

	/** The record count of the game's store, -1 when it does not exist. */
	private static int records(String name) throws Exception {
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equals(name)) {
				RecordStore rs = RecordStore.openRecordStore(name, false);
				try {
					return rs.getNumRecords();
				} finally {
					rs.closeRecordStore();
				}
			}
		}
		return -1;
	}

}
