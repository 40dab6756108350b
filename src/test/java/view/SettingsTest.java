package view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 13, settings (menu entry 4, state 7): the right soft key turns the music off, the left soft
 * key turns it on; both go back to the menu.
 */
public class SettingsTest {

	@Test
	public void musicOffAndOnReturnToTheMenu() throws Exception {
		Game.toMenu(true);
		assertEquals(2, Game.intOf("musicVolume"));
		Game.openEntry(4, 7);
		Game.press(Game.RIGHT_SOFT);
		Game.settle(3, -1);
		assertEquals("music off", 0, Game.intOf("musicVolume"));

		Game.press(Game.FIRE); // the cursor stays on entry 4
		Game.settle(7, -1);
		Game.press(Game.LEFT_SOFT);
		Game.settle(3, -1);
		assertEquals("music on", 2, Game.intOf("musicVolume"));
	}
}
