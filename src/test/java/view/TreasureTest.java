package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import game.graphics.InputForm;

/**
 * Job 16: menu entry 7 shows the treasures, uploads them with a phone number to the treasure
 * server (the stubs' ScoreServer as the game's HTTP proxy) and tells the result its <ret> decides;
 * leaving for the menu releases the treasure art.
 */
public class TreasureTest {

	@Test
	public void treasuresAreShownUploadedAndReleased() throws Exception {
		int port = Game.startScoreServer();
		System.setProperty("http.request.proxy", "127.0.0.1:" + port);

		Game.toMenu();
		int[] bonus = (int[]) Game.get("bonusPoints");
		bonus[0] = 2;
		bonus[2] = 4;

		Game.pressWhenIdle(Game.UP);
		Game.pressWhenIdle(Game.UP);
		Game.pressWhenIdle(Game.FIRE);
		final String info = GameCanvas.buildLabel(22); // set once the screen's art is loaded
		Game.waitFor("the treasure screen", new Game.Check() {
			public boolean ok() { return Game.intOf("state") == 13 && Game.intOf("subState") == 2 && info.equals(Game.get("currentLabel")); }
		}, 10000);
		Object[] badges = (Object[]) Game.get("badgeImages");
		for (int k = 0; k < 4; k++) assertNotNull("badge " + k, badges[k]);

		Game.pressWhenIdle(Game.LEFT_SOFT); // 上传
		InputForm form = Game.waitForForm(null);
		((TextField) form.get(0)).setString("02012345678");
		TextCapture capture = new TextCapture();
		capture.start();
		try {
			Game.fire(form, "okCommand");
			final TextCapture c = capture;
			final String success = GameCanvas.buildLabel(10);
			Game.waitFor("the upload's message", new Game.Check() { public boolean ok() { return c.text().contains(success); } }, 20000);
		} finally {
			capture.stopCapture();
		}
		// <ret>0</ret> from the server: the success message (label 10), not the failure one (label 8).
		assertFalse(capture.text().contains(GameCanvas.buildLabel(8)));
		assertEquals(13, Game.intOf("state"));
		assertEquals(2, Game.intOf("subState"));

		// Right soft ends the message and leaves for the menu, which releases the treasure art.
		Game.press(Game.RIGHT_SOFT);
		Game.waitForMenu(10000);
		assertNull(Game.get("badgeImages"));
	}

	/**
	 * The game draws its messages (typeText) outside paint on the static screenGraphics, which
	 * each paint resets: this thread keeps pointing it at a Graphics that records the glyphs drawn
	 * in front (the shadow colour 0x4E5532 left out).
	 */
	private static final class TextCapture extends Thread {
		private final StringBuffer drawn = new StringBuffer();
		private volatile boolean running = true;
		private final Graphics recorder = new Graphics() {
			private int color;
			public void setColor(int rgb) { color = rgb; }
			public int getColor() { return color; }
			public void drawChar(char ch, int x, int y, int anchor) {
				if (color != 0x4E5532) synchronized (drawn) { drawn.append(ch); }
			}
			public void drawString(String s, int x, int y, int anchor) { }
			public void drawImage(javax.microedition.lcdui.Image img, int x, int y, int anchor) { }
			public void drawRegion(javax.microedition.lcdui.Image img, int xs, int ys, int w, int h, int t, int x, int y, int a) { }
			public void drawLine(int x1, int y1, int x2, int y2) { }
			public void drawRect(int x, int y, int w, int h) { }
			public void fillRect(int x, int y, int w, int h) { }
			public void setClip(int x, int y, int w, int h) { }
			public void clipRect(int x, int y, int w, int h) { }
			public int getClipX() { return 0; }
			public int getClipY() { return 0; }
			public int getClipWidth() { return 240; }
			public int getClipHeight() { return 320; }
			public void setFont(javax.microedition.lcdui.Font f) { }
		};

		String text() {
			synchronized (drawn) { return drawn.toString(); }
		}

		void stopCapture() throws InterruptedException {
			running = false;
			join();
		}

		public void run() {
			while (running) {
				Game.set("screenGraphics", recorder);
				try { Thread.sleep(2); } catch (InterruptedException e) { return; }
			}
		}
	}
}
