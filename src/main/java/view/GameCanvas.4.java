package view;

import game.graphics.Sprite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	private static final byte CARD_HEIGHT = 22;

	private static boolean transitionActive;

	private static int frameTimer;

	private static String tickerText;

	private static int flagVer;

	private static int ppBallTime;

	private static long soundRun;

	private static int backImgPt;

	private static int backBulPt;

	public static final Font smallFont;
	public static final byte charMargin;

	private static Image backImage;
	private static Image bottomImage;
	private static Image arrowImage;
	private static Image backgroundImage2;
	private static Image continueImage;
	private static Image tableImage;
	private static Image continueImageMig;
	private static Image birthdayredbold;
	private static Image demon;
	private static Image digitImage;
	private static Image birthdaybold;
	private static Image birthdaygold;

	private static Image[] teamImages;

	private static Sprite backdrop;

	private static Sprite soccerBall;

	private static Sprite wishOkay;

	private static Sprite[] organisationE;

	private static Sprite[] organisationG;

	private static int[] PosMarch;

	private static String[] labels;

	private static byte gameMode;

	public static byte playerLevel;

	public static byte puppi;

	public static byte birthday;

	public static byte cap;

	public static byte ballYOffset;

	public static byte[] problem;

	public static boolean preparing;

	public static boolean ballVisible;

	public static int preparingCounter;

	private static byte puppetBirthday;

	private static byte backBulletPt;

	public static int tableScrollOffset;

	public static int matchCount;

	public static int roundCount;

	public static int tickCount;

	public static int[] valueTable;

	public static int puppetCount;

	private int frameIndex;

	private void drawMainScreen(Graphics g) {
		drawBackdrop(g);

		// During transition frames 21 to 38 only the backdrop shows, and at 41 only the panels
		// show.
		if (transitionActive && frameTimer >= 21 && frameTimer <= 38) {
			return;
		}

		drawHeader(g);

		if (gameMode == 2) {
			drawFramedPanel(g, 24 + backImgPt, 45 + backBulPt, 89, 71, puppetBirthday);
			drawFramedPanel(g, 127 + backImgPt, 226 + backBulPt, 89, 71, puppetBirthday);
			drawFramedPanel(g, 6, 119, 228, 104, puppetBirthday);

			if (transitionActive && frameTimer == 41) {
				return;
			}
			drawStatBars(g, 125 + backBulletPt + backImgPt, 47 + backBulPt, PosMarch, 0);
			drawStatBars(g, 11 - backBulletPt + backImgPt, 230 + backBulPt, PosMarch, 1);

			// The panels and stat bars leave a narrow clip, so it is reset before the free drawing
			// below.
			g.setClip(0, 0, 240, 320);

			// The arrows shift 0 to 3 px with puppetCount, and the right one is mirrored.
			g.drawImage(arrowImage, 13 - (puppetCount % 4), 74, 20);
			// transform 2: mirrored
			g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2,
				117 + (puppetCount % 4), 74, 20);

			g.drawImage(teamImages[puppi], 68 + backBulletPt + backImgPt, 80 + backBulPt, 3);
			g.drawImage(teamImages[birthday], 171 - backBulletPt + backImgPt, 261 + backBulPt, 3);

			for (int teamIdx = 0; teamIdx < 2; teamIdx++) {
				for (int playerIdx = 0; playerIdx < 3; playerIdx++) {
					// Rotates the order so player 0 takes the right slot; the middle slot sits 18
					// px lower.
					int rowIdx = (playerIdx + 2) % 3;
					int drawX = 32 + 32 * rowIdx + 116 * teamIdx
						+ (teamIdx == 0 ? -backBulletPt : (int) backBulletPt) + backImgPt;
					int drawY = 144 + 18 * (rowIdx % 2) + backBulPt;
					// E and G sprites share a spot with G on top, and each team owns three
					// consecutive entries.
					organisationE[3 * teamIdx + playerIdx].drawAt(g, drawX, drawY);
					organisationG[3 * teamIdx + playerIdx].drawAt(g, drawX, drawY);
				}
			}

			if (transitionActive && frameTimer == 55) {
				wishOkay.drawAt(g, 120, 180);
			}

		} else if (gameMode == 3) {
			drawFramedPanel(g, 7, 45, 120, 104, puppetBirthday);
			drawFramedPanel(g, 132, 45, 102, 32, puppetBirthday);
			drawFramedPanel(g, 6, 161, 228, 134, puppetBirthday);

			if (transitionActive && frameTimer == 41) {
				return;
			}
			drawStatBars(g, 132 + backBulletPt, 82, PosMarch, 0);

			for (int i = 0; i < organisationE.length; i++) {
				// limit 0 uses slot 1, limit 1 uses slots 0 and 1, and limit 2 uses slots 2, 0 and
				// 1.
				byte limit = cap <= 2 ? cap : (byte) 2;
				if (i > limit) {
					break;
				}
				int rowIdx = (4 - limit + i) % 3;
				int drawX = 33 + 34 * rowIdx;
				int drawY = 70 + 18 * (rowIdx % 2);
				organisationE[i].drawAt(g, drawX, drawY);
				organisationG[i + 3].drawAt(g, drawX, drawY);
			}

			// ballYOffset packs a team slot (/ 3) and a raised player (% 3). Slots above 9 skip
			// grid cell 10, matching the team grid below.
			int substituteRow = ballYOffset / 3;
			int patchRow = substituteRow <= 9 ? substituteRow : substituteRow + 1;
			for (int i = 0; i < 3; i++) {
				int yOffset = i == ballYOffset % 3 ? -2 : 0;
				organisationG[i].drawAt(g, 18 + 78 * (patchRow % 3) + 26 * i, 184 + 38 * (patchRow / 3) + yOffset);
			}

			for (int i = 0; i < cap; i++) {
				// problem must hold at least cap entries.
				soccerBall.setFrame(problem[i] + 1, true);
				soccerBall.drawAt(g, 153 + 30 * i, 70);
			}

			g.setClip(0, 0, 240, 320);
			for (int teamIdx = 0; teamIdx < 11; teamIdx++) {
				// The team whose slot shows the players is left out.
				if (gameMode != 3 || ballYOffset / 3 != teamIdx) {
					// The 11 teams sit in a 3-column grid, and cell 10 is left empty.
					int displayIdx = teamIdx <= 9 ? teamIdx : teamIdx + 1;
					g.drawImage(teamImages[teamIdx],
						41 + 78 * (displayIdx % 3) + (puppi == teamIdx ? 1 : 0),
						169 + 38 * (displayIdx / 3) + (puppi == teamIdx ? -1 : 0),
						3);
				}
			}

		}
	}

	private void drawMenu(Graphics g) {
		drawBackdrop(g);

		if (transitionActive && frameTimer >= 21 && frameTimer <= 38) {
			return;
		}

		drawHeader(g);

		drawFramedPanel(g, 56, 59, 120, 190, puppetBirthday);

		if (transitionActive && frameTimer == 41) {
			return;
		}

		// Below 1, both sprites show. Otherwise only the one for playerLevel 1 or 2 shows, and
		// other levels draw nothing.
		if (PosMarch[2] < 1) {
			soccerBall.setFrame(PosMarch[0], false);
			wishOkay.setFrame(PosMarch[1], false);
			soccerBall.drawAt(g, 120 + backImgPt, 118 + backBulPt);
			wishOkay.drawAt(g, 120 + backImgPt, 207 + backBulPt);
		} else {
			switch (playerLevel) {
				case 1:
					soccerBall.setFrame(PosMarch[0], false);
					soccerBall.drawAt(g, 120 + backImgPt, 160 + backBulPt);
					break;
				case 2:
					wishOkay.setFrame(PosMarch[1], false);
					wishOkay.drawAt(g, 120 + backImgPt, 160 + backBulPt);
					break;
			}
		}

	}

	private void drawBackdrop(Graphics g) {
		g.drawImage(backgroundImage2, 0, 0, 20);
		drawFooter(g);
		backdrop.draw(g);
	}

	private void drawHeader(Graphics g) {
		g.drawImage(continueImage, 64, 19, 3);
	}

	private void drawStatBars(Graphics g, int x, int y, int[] values, int teamIndex) {
		int labelX = x + 8;
		int labelY = y - 2;
		int valX = x + 32;
		int valY = y + 2;

		for (int i = 0; i < 5; i++) {
			g.setClip(x, y + 14 * i, tableImage.getWidth(), tableImage.getHeight());
			// Bars are 6.6 px per unit, so a value of 10 gives 66 px. values holds five entries
			// per team.
			int barVal = values[5 * teamIndex + i] * 66 / 10;
			int barY = valY + 14 * i;
			g.setColor(0xFDFE03);
			g.fillRect(valX, barY, barVal, 7);
			// Drawn after the bar so the strip frames it.
			g.drawImage(tableImage, x, y + 14 * i, 20);
			// the clip selects the i-th 13 pixel icon of the strip
			g.setClip(labelX, labelY + 14 * i, 24, 13);
			g.drawImage(continueImageMig, labelX, labelY + 1 * i, 20);
		}
	}

	private void drawPressAnyKey(Graphics g) {
		drawBackdrop(g);

		if (transitionActive && frameTimer >= 21 && frameTimer <= 38) {
			return;
		}

		drawHeader(g);

		drawFramedPanel(g, 10, 60, 218, 218, puppetBirthday);

		if (transitionActive && frameTimer == 41) {
			return;
		}
		for (int i = 0; i < 9; i++) {
			// Each row slides by its own PosMarch offset. labels holds the left column in 0-8 and
			// the right column in 9-17.
			g.setClip(24 + PosMarch[i], 98 + 19 * i, 192, 18);
			g.drawImage(birthdayredbold, 120 + PosMarch[i], 98 + 19 * i, 17);

			drawNumberString(g, 55 + PosMarch[i], 101 + 19 * i, labels[0 + i], digitImage, 9, 12, 1, 1);
			drawNumberString(g, 185 + PosMarch[i], 101 + 19 * i, labels[9 + i], digitImage, 9, 12, 1, 1);
			// the clip selects the i-th 15 pixel row of the strip
			g.setClip(94 + PosMarch[i], 101 + 19 * i, 52, 15);
			g.drawImage(demon, 120 + PosMarch[i], 101 + 4 * i, 17);
		}

		g.setClip(0, 0, 240, 320);

		if (transitionActive && frameTimer == 71) {
			return;
		}
		for (int i = 0; i < teamImages.length; i++) {
			// Only image 0 goes on the left; every other image is drawn on the right.
			g.drawImage(teamImages[i], 120 + (i == 0 ? -65 : 65), 70, 3);
		}

		g.setColor(0xFFFFFF);
		g.drawString("按任意键继续", 120, 318, Graphics.HCENTER | Graphics.BOTTOM);
	}

	private void drawProgress(Graphics g) {
		if (!preparing) {
			return;
		}

		// The marker sweeps right for 2000 ticks and back for the next 2000. For example, a
		// counter of 1000 gives offset 26 and 3000 gives 30.
		boolean leftToRight = preparingCounter % 4000 < 2000;
		int offset;
		if (leftToRight) {
			offset = 53 * (preparingCounter % 2000) / 2000;
		} else {
			offset = 56 - 53 * (preparingCounter % 2000) / 2000;
		}

		g.drawImage(birthdaybold, 160, 142, 20);
		g.drawImage(birthdaygold, 160 + offset, 140, 17);
	}

	private static void drawNumberString(Graphics g, int x, int y, String str, Image spriteRef,
										 int digitW, int digitH,
										 int anchor, int modelIndex) {
		if (spriteRef == null) {
			return;
		}

		if (str == null || str.length() <= 0) {
			return;
		}

		// Each character steps by glyph width plus spacing. For example, "123" with 9 px glyphs
		// and 1 px spacing is 29 px wide, so anchor 1 starts 14 px left of x.
		int strWidth = digitW + modelIndex;

		int totalWidth = strWidth * str.length() - modelIndex;
		int drawX = x;

		if (anchor == 8)
		{
			drawX = x - totalWidth;
		} else if (anchor == 1)
		{
			drawX = x - (totalWidth >> 1);
		}

		int drawY = y;

		for (int i = 0; i < str.length(); i++) {
			int digit = str.charAt(i) - '0';

			g.setClip(drawX, drawY, digitW, digitH);
			// Shifting the strip left by digit * digitW brings that glyph under the clip.
			g.drawImage(spriteRef,
				drawX - digit * digitW, drawY, Graphics.LEFT | Graphics.TOP);

			drawX += strWidth;
		}
	}

	private static void drawFramedPanel(Graphics g, int x, int y, int w, int h, int per) {
		// per is a percentage: the width grows from half to full and the height from zero. For
		// example, w 100, h 60, per 50 gives 75 x 30, centred on the box.
		int drawW = (w >> 1) + ((w >> 1) * per / 100);
		int drawH = h * per / 100;
		int drawX = x + ((w - drawW) >> 1);
		int drawY = y + ((h - drawH) >> 1);
		int imgW = backImage.getWidth();
		int imgH = backImage.getHeight();
		// Tiles loop up to and including these counts so a partial last tile covers the remainder,
		// and the clip trims the overflow.
		int cloumns = (drawW - 2) / imgW;
		int rows = (drawH - 2) / imgH;

		// The clip is still set on return, so callers reset it to the full 240x320 before drawing
		// freely.
		g.setClip(drawX, drawY, drawW, drawH);

		for (int by = 0; by <= rows; by++) {
			for (int bx = 0; bx <= cloumns; bx++) {
				g.drawImage(backImage,
					drawX + 1 + imgW * bx, drawY + 1 + imgH * by,
					Graphics.LEFT | Graphics.TOP);
			}
		}

		g.setColor(0xffffff);
		// The edges stop one pixel short of each corner, leaving the corners open.
		g.drawLine(drawX + 1, drawY, drawX + drawW - 2, drawY);
		g.drawLine(drawX + 1, drawY + drawH - 1, drawX + drawW - 2, drawY + drawH - 1);
		g.drawLine(drawX, drawY + 1, drawX, drawY + drawH - 2);
		g.drawLine(drawX + drawW - 1, drawY + 1, drawX + drawW - 1, drawY + drawH - 2);
	}

	private static void drawShadowText(Graphics g, String text, int x, int y,
									   int anchor) {
		g.setColor(0xffffff);
		// Four one-pixel offsets in white form an outline, then the text is drawn in black.
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(0x0);
		g.drawString(text, x, y, anchor);
	}

	private static void drawFooter(Graphics g) {
		// The right half is the same image mirrored, giving a footer symmetric about x 120.
		g.drawImage(bottomImage, 120, 320, Graphics.RIGHT | Graphics.BOTTOM);
		// transform 2: mirrored
		g.drawRegion(bottomImage, 0, 0, bottomImage.getWidth(),
			bottomImage.getHeight(), 2,
			120, 320, Graphics.LEFT | Graphics.BOTTOM);
	}


	// Draws text from index mode with '|' line breaks, '<' / '>' alignment and
	// "{R", "{G", "{B", "{Y", "{W" ... "}" colour markup; returns the index of the first character not drawn.
	private static final int drawWrappedText(Graphics g,
											 String text, int cx, int cy, int width, int height, int initialLines,
											 int defaultColor, int mode, boolean inGameFlag, boolean verticalFlag) {
		if (text == null) {
			return 0;
		}
		int x = cx - (width >> 1);
		int y = cy - (height >> 1);
		// Centres a grid of whole charMargin cells within the width less 6 px. For example, width
		// 100 and charMargin 12 give (100 - 7 * 12 - 3) >> 1 = 6.
		int offset = (width - ((width - 6) / charMargin) * charMargin - 3) >> 1;
		int charIdx = mode;
		// This is the number of CARD_HEIGHT lines that fit, with 4 px kept for the frame. For
		// example, height 100 in game gives 96 / 22 = 4 lines and startY = (100 - 88) >> 1 = 6.
		int maxCards = (height - (inGameFlag ? 4 : 0)) / CARD_HEIGHT;
		int startY = (height - maxCards * CARD_HEIGHT) >> 1;
		if (inGameFlag) {
			drawFramedPanel(g, x, y, width, height, 100);
		}
		if (charIdx < text.length()) {
			int color = defaultColor;
			// This is the top of the last line that still fits inside the box.
			int limitY = y + height - startY - CARD_HEIGHT;
			if (verticalFlag) {
				int pixelTotal = smallFont.stringWidth(text.substring(mode));
				// Counts the full line widths the rest of the text needs. Under one, the text is
				// centred across; under maxCards, the block is centred down.
				int pixelIdx = pixelTotal / (width - (offset << 1));
				if (pixelIdx < 1) {
					offset = (width - pixelTotal - 3) >> 1;
				}
				if (pixelIdx < maxCards) {
					startY = (height - pixelIdx * CARD_HEIGHT) >> 1;
				}
			}
			int firstY = y + startY;
			// Keeps the line loop running at least once when not even one line fits.
			if (firstY > limitY) {
				limitY = firstY + 1;
			}
			for (int ty = firstY; ty <= limitY; ty += CARD_HEIGHT) {
				int tx = x + offset;
				while (tx <= x + width - offset - charMargin && charIdx < text.length()) {
					char c = text.charAt(charIdx);
					// A '|' starts a new line. When that line falls past limitY, the loop breaks
					// with charIdx already past the '|', so the next page does not begin with it.
					if (c == '|') {
						tx = x + offset;
						ty += CARD_HEIGHT;
						charIdx++;
						if (ty <= limitY) {
							continue;
						}
					} else {
						if (c == '<') {
							tx = x + offset;
							charIdx++;
						} else if (c == '>') {
							// A '>' right-aligns by subtracting the width of every remaining
							// character, markup included.
							tx = x + width - offset - charMargin;
							for (int j = charIdx + 1; j < text.length(); j++) {
								tx -= smallFont.charWidth(text.charAt(j));
							}
							charIdx++;
						} else if (c == '{') {
							// A '{' must be followed by a character, or charAt throws. After an
							// unknown letter, that letter is drawn in the current colour.
							charIdx++;
							c = text.charAt(charIdx);
							if (c == 'R') {
								color = 0xff0000;
								charIdx++;
							} else if (c == 'G') {
								color = 0x00ff00;
								charIdx++;
							} else if (c == 'B') {
								color = 0x0000ff;
								charIdx++;
							} else if (c == 'Y') {
								color = 0xffd000;
								charIdx++;
							} else if (c == 'W') {
								color = 0xffffff;
								charIdx++;
							}
						}
						if (charIdx < text.length()) {
							// c still holds the markup character here, so "{}" or a bare '}'
							// restores defaultColor.
							if (c == '}') {
								color = defaultColor;
								charIdx++;
								continue;
							}
							char ch = text.charAt(charIdx);
							// The shadow goes one pixel right and one down, then the glyph is
							// drawn on top.
							g.setColor(0x4E5532);
							g.drawChar(ch, tx + 1, ty, 0);
							g.drawChar(ch, tx, ty + 1, 0);
							g.setColor(color);
							g.drawChar(ch, tx, ty, 0);
							tx += smallFont.charWidth(ch);
							charIdx++;
							continue;
						}
					}
					break;
				}
			}
		}

		// The caller uses this as the start index of the next page.
		return charIdx;

	}

	private static final void drawTypewriterText(Graphics g, String text, int x, int y, int width, int height,
												 int color, int defaultColor, boolean inGameFlag, boolean verticalFlag) {
		// ppBallTime is where the last draw stopped and flagVer is where the shown page starts,
		// both indexes into the text.
		if (ppBallTime < tickerText.length()) {
			// show the next page once the current one has been visible long enough
			if (getTime() - soundRun > 3500L) {
				flagVer = ppBallTime;
				soundRun = getTime();
			}
		} else {
			// all text shown: start again from the beginning after a longer pause
			if (getTime() - soundRun > 8000L) {
				ppBallTime = flagVer = 0;
				soundRun = getTime();
			}
		}
		ppBallTime = drawWrappedText(g, text, x, y, width, height, color, defaultColor, flagVer, inGameFlag, verticalFlag);
	}

}
