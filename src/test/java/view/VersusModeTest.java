package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import main.Main;

/**
 * Job 6: Versus mode from the main menu: team pick (5/0), opponent roulette, game type (5/3),
 * loading (11/6), then the match or the tutorial. Leaving 5/0 and 5/3 each release their own
 * assets; crossing the unloaders makes one of these changes fail and the screen stick.
 */
public class VersusModeTest {

	@Test
	public void pickTeamDrawOpponentPickTypeAndPlay() throws Exception {
		Game.toMenu();
		Game.press(Game.DOWN);
		Game.press(Game.FIRE); // entry 1, Versus
		Game.waitForState(5, 0, 10000);
		Game.waitIdle();
		assertEquals(2, Game.intOf("gameMode"));
		assertEquals(9, ((Vector) Game.get("availableItems")).size());

		Game.press(Game.RIGHT); // home team 0 -> 1
		assertEquals(1, Game.intOf("homeTeamCode"));
		Game.press(Game.FIRE); // roulette, then the game type
		Game.waitForState(5, 3, 10000);
		Game.waitIdle();
		int away = Game.intOf("awayTeamCode");
		assertTrue("away team " + away, away >= 0 && away < 9);

		Game.press(Game.DOWN); // timed game
		assertEquals(2, Game.intOf("gameType"));
		Game.press(Game.FIRE);
		Game.waitFor("match or tutorial", new Game.Check() {
			public boolean ok() {
				return Game.intOf("state") == 6 && (Game.intOf("subState") == 4 || Game.intOf("subState") == 1);
			}
		}, 15000);
		assertEquals(1, Main.mode);     // home side: the picked team
		assertEquals(away, Main.level); // away side: the drawn team
		assertEquals(2, Game.intOf("gameType"));
	}

}
