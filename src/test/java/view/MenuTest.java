package view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 4, the main menu (state 3): UP and DOWN move the cursor over the 9 entries and wrap; FIRE
 * opens the entry under the cursor.
 */
public class MenuTest {

	@Test
	public void upDownMoveTheCursorWithWrapAndFireOpensTheEntry() throws Exception {
		Game.toMenu();
		assertEquals(0, Game.intOf("currentPhase"));
		Game.press(Game.UP);
		assertEquals("UP from the first entry wraps to the last", 8, Game.intOf("currentPhase"));
		Game.press(Game.DOWN);
		assertEquals("DOWN from the last entry wraps to the first", 0, Game.intOf("currentPhase"));
		Game.pressTimes(Game.DOWN, 3);
		assertEquals(3, Game.intOf("currentPhase"));
		Game.press(Game.UP);
		assertEquals(2, Game.intOf("currentPhase"));
		Game.press(Game.DOWN);

		Game.press(Game.FIRE);
		Game.settle(4, -1); // entry 3, Continue: the Story / Versus choice
	}

	/**
	 * keyToMask, which every key handler reads: all soft key codes, the game actions, digits with
	 * their letter twins, and unmapped codes giving 0 (so they change no key state).
	 */
	@Test
	public void keyToMaskMapsSoftKeysGameActionsDigitsAndLetters() throws Exception {
		Game.start();
		int[][] expected = {
				{ -6, 0x040000 }, { -21, 0x040000 }, { -202, 0x040000 }, { 21, 0x040000 },
				{ -7, 0x080000 }, { -11, 0x080000 }, { -22, 0x080000 }, { -203, 0x080000 }, { 22, 0x080000 },
				{ Game.UP, 0x002000 }, { Game.DOWN, 0x004000 }, { Game.LEFT, 0x008000 },
				{ Game.RIGHT, 0x010000 }, { Game.FIRE, 0x020000 },
				{ '1', 0x04 }, { 'e', 0x04 }, { 'r', 0x04 }, { '2', 0x08 }, { '3', 0x10 }, { '4', 0x20 },
				{ 'f', 0x20 }, { '5', 0x40 }, { 'g', 0x40 }, { 'h', 0x40 }, { '6', 0x80 }, { '7', 0x100 },
				{ '8', 0x200 }, { '9', 0x400 }, { 'n', 0x400 }, { '#', 0x800 }, { '*', 0x1000 },
				{ '0', 0x02 }, { ' ', 0x02 },
				{ 'z', 0 }, { 'a', 0 }, { -8, 0 }, { 0, 0 }, { -100, 0 } };
		for (int i = 0; i < expected.length; i++) {
			Object mask = Game.call("keyToMask", new Class[] { int.class }, new Object[] { Integer.valueOf(expected[i][0]) });
			assertEquals("key code " + expected[i][0], expected[i][1], ((Integer) mask).intValue());
		}
	}
}
