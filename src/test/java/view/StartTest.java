package view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void launcherReachesMusicQuestion() throws Exception {
		Game.start();
		Game.waitForState(1, -1, 20000);
		Game.press(Game.FIRE);
		Game.waitFor("intro or menu", new Game.Check() { public boolean ok() { return Game.intOf("state") >= 2; } }, 5000);
		Game.waitForState(3, -1, 60000);
		assertEquals(3, Game.intOf("state"));
	}
}
