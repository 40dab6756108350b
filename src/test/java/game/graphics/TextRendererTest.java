package game.graphics;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import view.Game;

/**
 * TextRenderer's widths (a space is gap + width/2, other characters gap + font width) and where
 * drawText puts the glyphs for each alignment flag, each glyph clipped to its own cell inside the
 * caller's clip, which is restored afterwards.
 */
public class TextRendererTest {

	@Test
	public void widthsAndAlignment() throws Exception {
		Game.start(); // the MIDP Font comes from the emulator's device
		Font font = TextRenderer.font;
		int a = font.charWidth('A'), b = font.charWidth('B'), h = font.getHeight();
		TextRenderer r = new TextRenderer(null, 10, 0, 1, null, 0);

		assertEquals(1 + 5, r.getCharAdvance(' '));
		assertEquals(1 + a, r.getCharAdvance('A'));
		int full = (1 + a) + 6 + (1 + b);
		assertEquals(full, r.getTextWidth("A B", -1));
		assertEquals(1 + a, r.getTextWidth("A B", 1));

		// Left/top: glyphs from the origin, the space only advancing; the width drawn is returned.
		Recorder g = new Recorder(0, 0, 240, 320);
		assertEquals(full, r.drawText(g, 100, 50, "A B", -1, 0));
		assertEquals("A@100,50 [100,50," + a + "," + h + "] B@" + (100 + 1 + a + 6) + ",50 [" + (100 + 1 + a + 6) + ",50," + b + "," + h + "]", g.log());
		assertEquals("0,0,240,320", g.clip());

		// Horizontal centre (as the game's title text) and right alignment; vertical centre, bottom.
		g = new Recorder(0, 0, 240, 320);
		r.drawText(g, 100, 50, "A B", -1, 2 | 8);
		assertEquals("A@" + (100 - full / 2) + "," + (50 - h / 2), g.firstGlyph());
		g = new Recorder(0, 0, 240, 320);
		r.drawText(g, 100, 50, "A B", -1, 4 | 16);
		assertEquals("A@" + (100 - full) + "," + (50 - h), g.firstGlyph());

		// A limit draws that many characters; with flag 1 the limit is the box width instead and
		// all the text is drawn.
		g = new Recorder(0, 0, 240, 320);
		assertEquals(1 + a, r.drawText(g, 100, 50, "A B", 1, 0));
		assertEquals(1, g.glyphs.size());
		g = new Recorder(0, 0, 240, 320);
		r.drawText(g, 100, 50, "A B", 40, 1 | 2);
		assertEquals(2, g.glyphs.size());
		assertEquals("A@80,50", g.firstGlyph());

		// A caller's clip narrower than the cell trims the glyph's clip, and comes back afterwards.
		g = new Recorder(0, 0, 101, 320);
		r.drawText(g, 100, 50, "A", -1, 0);
		assertEquals("A@100,50 [100,50,1," + h + "]", g.log());
		assertEquals("0,0,101,320", g.clip());
	}

	/** Records each glyph with the clip in force when it is drawn. */
	private static final class Recorder extends Graphics {
		final List<String> glyphs = new ArrayList<String>();
		private int cx, cy, cw, ch;

		Recorder(int x, int y, int w, int h) { setClip(x, y, w, h); }

		public void setClip(int x, int y, int w, int h) { cx = x; cy = y; cw = w; ch = h; }
		public void clipRect(int x, int y, int w, int h) {
			int x2 = Math.min(cx + cw, x + w), y2 = Math.min(cy + ch, y + h);
			cx = Math.max(cx, x); cy = Math.max(cy, y);
			cw = Math.max(0, x2 - cx); ch = Math.max(0, y2 - cy);
		}
		public int getClipX() { return cx; }
		public int getClipY() { return cy; }
		public int getClipWidth() { return cw; }
		public int getClipHeight() { return ch; }
		public void setColor(int rgb) { }
		public void setFont(Font f) { }
		public void drawChar(char c, int x, int y, int anchor) {
			glyphs.add(c + "@" + x + "," + y + " [" + clip() + "]");
		}

		String clip() { return cx + "," + cy + "," + cw + "," + ch; }
		String log() {
			StringBuffer s = new StringBuffer();
			for (int i = 0; i < glyphs.size(); i++) s.append(i > 0 ? " " : "").append(glyphs.get(i));
			return s.toString();
		}
		String firstGlyph() { return glyphs.get(0).substring(0, glyphs.get(0).indexOf(' ')); }
	}
}
