package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;


import org.junit.Test;

import main.Main;

/**
 * Job 11: after a won Versus match the statistics screen (6/3) shows both sides' counters; any
 * key settles the result. Here it is the sixth Versus win, so settling also opens the hidden
 * teams and Free mode, adds the 100-point bonus, saves ("保存成功") and returns to the menu.
 */
public class StatisticsTest {

	@Test
	public void statisticsThenAnyKeySettlesTheSixthVersusWin() throws Exception {
		Game.reachVersusMatch(false);
		// Preconditions: five Versus wins already, and the home side at 20 points, which ends a
		// points game at its next frame.
		Game.set("rivalIndex", Byte.valueOf((byte) 5));
		((int[][]) Game.get("periodScores"))[0][1] = 20;

		Game.settle(6, 3);
		assertEquals("won", 1, Main.levelIndex);
		String[] table = (String[]) Game.get("textLines");
		assertEquals("home points", "20", table[0]);
		assertEquals("away points", "0", table[9]);
		assertEquals("statistics music", 5, Game.intOf("musicTrack"));
		Fighter[] actors = (Fighter[]) Game.get("actors");
		int edge = 0; // own minus opponent's made shots: 3 points each in the win bonus
		for (int i = 0; i < 6; i++) {
			edge += (i < 3 ? 1 : -1) * (actors[i].onePointMadeCount + actors[i].twoPointMadeCount + actors[i].specialScoreCount);
		}
		int scoreBefore = Game.intOf("score");

		Game.press('7'); // any key
		Vector shown = new Vector();
		long end = System.currentTimeMillis() + 30000;
		while (!(Game.intOf("state") == 3 && !Game.boolOf("animationQueued"))) {
			if (System.currentTimeMillis() > end) throw new AssertionError("no return to the menu; events " + shown);
			Integer id = Integer.valueOf(Game.intOf("currentEventId"));
			if (id.intValue() != 0 && !shown.contains(id)) {
				shown.addElement(id);
				if (id.intValue() >= 7 && id.intValue() <= 12) {
					Thread.sleep(300);
					Game.press(Game.FIRE); // a message goes on with a key
				}
			}
			Thread.sleep(20);
		}
		assertTrue("events " + shown, shown.indexOf(Integer.valueOf(31)) >= 0);
		assertTrue("隐藏队伍开放 then 自由模式开启 then 保存成功: " + shown,
				shown.indexOf(Integer.valueOf(31)) < shown.indexOf(Integer.valueOf(8))
						&& shown.indexOf(Integer.valueOf(8)) < shown.indexOf(Integer.valueOf(9))
						&& shown.indexOf(Integer.valueOf(9)) < shown.indexOf(Integer.valueOf(12)));

		assertEquals(6, Game.intOf("rivalIndex"));
		assertTrue(Game.boolOf("hardModeUnlocked"));
		assertTrue(Game.boolOf("fullPlay"));
		int gained = Game.intOf("score") - scoreBefore;
		assertTrue("100 plus a win bonus of 3 to 5 plus 3 per edge (" + edge + "): " + gained,
				gained >= 103 + 3 * edge && gained <= 105 + 3 * edge);

		byte[] save = Game.record("KFC20");
		assertEquals("hidden teams saved", 1, save[1]);
		assertEquals("Free mode saved", 1, save[2]);
		assertEquals("score saved", Game.intOf("score"), GameCanvas.readInt(save, 4));
		assertEquals("Versus progress saved", 6, Game.record("KFC22")[0]);
	}

}
