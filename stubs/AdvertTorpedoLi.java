/*
 * Stand-in for the outside advert service (AdvertTorpedoLi) that ExtendTorpedoMidlet shows before
 * the game. Written from that caller only. It shows no adverts, loads nothing and uses no network:
 * a plain white Canvas with a line of text that hands on to the game. FIRE, '5' or the left soft
 * key calls startOriginApp(); the right soft key calls destroyOriginApp(). Both run on a new
 * thread, because startOriginApp waits for the display to change, which the event thread that
 * delivers key presses would otherwise have to do.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class AdvertTorpedoLi extends Canvas implements Runnable {

	private static AdvertTorpedoLi instance;

	private final ExtendTorpedoMidlet midlet;
	private boolean quit;       // which call run() makes
	private boolean handedOn;   // one hand-off per showing, so a double press starts one thread

	private AdvertTorpedoLi(ExtendTorpedoMidlet midlet) {
		this.midlet = midlet;
	}

	/** The one advert screen of this MIDlet, made on first use. */
	public static synchronized AdvertTorpedoLi Instance(ExtendTorpedoMidlet midlet) {
		if (instance == null || instance.midlet != midlet) {
			instance = new AdvertTorpedoLi(midlet);
		}
		return instance;
	}

	/** The placeholder is always shown at start. */
	public boolean isStartScreen() {
		return true;
	}

	protected void showNotify() {
		handedOn = false;
	}

	protected void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);
		g.setColor(0x000000);
		Font font = Font.getDefaultFont();
		g.setFont(font);
		int y = h / 2 - 2 * font.getHeight();
		g.drawString("Advert placeholder", w / 2, y, Graphics.HCENTER | Graphics.TOP);
		g.drawString("(no adverts shown)", w / 2, y + font.getHeight(), Graphics.HCENTER | Graphics.TOP);
		g.drawString("5 / FIRE / left soft: play", w / 2, y + 3 * font.getHeight(), Graphics.HCENTER | Graphics.TOP);
		g.drawString("right soft: quit", w / 2, y + 4 * font.getHeight(), Graphics.HCENTER | Graphics.TOP);
	}

	protected void keyPressed(int keyCode) {
		// Soft key codes as the game reads them (GameCanvas keyToMask), checked before
		// getGameAction, which may throw for codes the device does not map.
		switch (keyCode) {
			case -202: case -21: case -6: case 21:
				handOn(false);
				return;
			case -203: case -22: case -11: case -7: case 22:
				handOn(true);
				return;
			case '5':
				handOn(false);
				return;
		}
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}
		if (action == FIRE) {
			handOn(false);
		}
	}

	/** A tap in the bottom-right corner quits; any other tap plays. */
	protected void pointerPressed(int x, int y) {
		handOn(y > getHeight() - 30 && x > getWidth() - 50);
	}

	private synchronized void handOn(boolean toQuit) {
		if (handedOn) {
			return;
		}
		handedOn = true;
		quit = toQuit;
		new Thread(this).start();
	}

	public void run() {
		if (quit) {
			midlet.destroyOriginApp();
		} else {
			midlet.startOriginApp();
		}
	}
}
