/*
 * Positions and draws one on-screen object. applyZoom projects reference values into a pivot, and
 * placeAt or moveTo turn it and a target point into screen coordinates reflected around x 209.
 * drawClipped cuts a fixed frame, chosen by state, from the mask image. draw either hands off to
 * animation data or cuts the setFrameData region from the main image.
 */
package view;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.graphics.SpriteData;
import main.Main;

public final class Sprite {

	private boolean enabled = false;
	public boolean active;
	private int state = 0;
	private int zoom;
	private int pivotX;
	private int anchorX;
	private int pivotY;
	private int screenX;
	private int screenY;
	private int frameW;
	private int frameH;
	private int srcX;
	private int srcY;
	private int offsetX;
	private int offsetY;
	private Image image;
	private Image mask;
	private int scale;
	public SpriteData animation;
	public boolean mirrored;

	/**
	 * Rows are indexed by state, so state must be 0 to 6 whenever drawClipped draws.
	 */
	private static final int[][] frameTable = {
	// { sourceX, sourceY, regionWidth, regionHeight, offsetX, offsetY }
		{ 37, 59, 9, 6, 8, 14 },
		{ 55, 59, 9, 6, 8, 14 },
		{ 40, 0, 7, 7, 3, 3 },
		{ 42, 47, 22, 12, 15, 21 },
		{ 0, 0, 2, 5, 4, 51 },
		{ 46, 59, 9, 6, 8, 14 },
		{ 30, 35, 34, 11, 21, 20 }
	};

	Sprite() {

	}

	public final void release() {
		image = null;
		mask = null;
		if(animation != null) {
			animation.clear();
		}
		animation = null;
	}

	final void setImages(Image spriteImage, Image maskImage) {
		image = spriteImage;
		mask = maskImage;
	}

	final int getPivotX() {
		return pivotX;
	}

	final int getNegatedZoom() {
		return -zoom;
	}

	final int getAnchorX() {
		return anchorX;
	}

	final int getScreenX() {
		return screenX;
	}

	final int getScreenY() {
		return screenY;
	}


	final int getState() {
		return state;
	}

	/**
	 * active stays true only if the previous state was 6 and active was already set. State -99
	 * disables drawClipped, which keeps it from indexing frameTable with -99.
	 */
	final void setState(int state) {
		if(!(this.state == 6 && active)) {
			this.active = false;
		} else {
			this.active = true;
		}
		if(state == -99) {
			this.enabled = false;
		} else {
			this.enabled = true;
		}
		this.state = state;
	}

	/**
	 * With zoom 0 and refX 1024, both derived terms are 0. pivotY becomes -6, then 80 * -6 / 100 =
	 * -4, and pivotX is 102400 / 51200 = 2, then 190 * 2 / 100 = 3. anchorX takes -4 before refY
	 * >> 10 is subtracted from pivotY.
	 */
	final void applyZoom(int zoom, int refX, int refY) {
		this.zoom = zoom;
		int derecho1 = -(zoom * 400) >> 10;
		int derecho2 = (zoom * 1110) >> 10;
		pivotY = (2 * (derecho2 * 75)) / (76800 + derecho1);
		pivotY -= 6;
		pivotX = (2 * (refX * 50)) / (51200 + derecho1);
		pivotY = (80 * pivotY) / 100;
		pivotX = (190 * pivotX) / 100;
		anchorX = pivotY;
		pivotY -= refY >> 10;
	}

	final void placeAt(int zoomFactor, int anchorX, int anchorY, int targetX, int targetY) {
		this.applyZoom(zoomFactor, anchorX, anchorY);
		// A larger targetX moves the sprite left.
		this.screenX = 209 - (targetX - pivotX);
		this.screenY = 205 - targetY + pivotY;
	}

	final void moveTo(int x, int y) {
		this.screenX = 209 - (x - pivotX);
		this.screenY = 205 - y + pivotY;
	}

	final void drawClipped(Graphics gc, int clipX, int clipY) {
		if(!this.enabled) {
			return;
		}
		int srcXLocal = this.frameTable[state][0];
		int srcYLocal = this.frameTable[state][1];
		int regionWidth = this.frameTable[state][2];
		int regionHeight = this.frameTable[state][3];
		int pivotOffsetX = this.frameTable[state][4];
		int pivotOffsetY = this.frameTable[state][5];
		int adjustedX = this.screenX - pivotOffsetX;
		int adjustedY = this.screenY - pivotOffsetY;

		// State-specific vertical adjustments
		if (this.state != 2) {
			// Every state except 2 draws 40 pixels higher.
			adjustedY -= 40;
		}

		// Special case for state 6, set active flag
		if (this.state == 6) {
			this.active = true;
		}

		// Draw mask with clipping
		gc.setClip(0, 12, 240, 308 - (Main.screen.turn > 0 ? 20 : 0));
		// The clip is 240 wide from y 12, and 20 shorter while the screen's turn is positive.
		// Offsetting the image by the source corner leaves only the frame region visible.
		gc.clipRect(adjustedX, adjustedY, regionWidth, regionHeight);
		// The frame lies wholly outside the clip, so nothing is drawn.
		if(gc.getClipWidth() <= 0 || gc.getClipHeight() <= 0) {
			return;
		}
		gc.drawImage(this.mask,
			adjustedX - srcXLocal,
			adjustedY - srcYLocal, 0);
	}

	final void draw(Graphics gc, int clipX, int clipY) {
		int flippedClipWidth = Main.abs(frameW);
		if(animation != null) {
			// Animation drawing bypasses the clip and frame data below.
			animation.paintWith(gc, image, screenX, screenY, mirrored, false, scale);
			return;
		}
		try {
			int adjustedX = this.screenX - offsetX;
			int adjustedY = this.screenY - offsetY;
			gc.setClip(0, 12, 240, 308 - (Main.screen.turn > 0 ? 20 : 0));
			gc.clipRect(adjustedX, adjustedY, flippedClipWidth, frameH);
			if(gc.getClipWidth() <= 0 || gc.getClipHeight() <= 0) {
				return;
			}
			// A negative width or the mirrored flag draws the region flipped, using its absolute
			// width.
			if(frameW < 0 || mirrored) {
				gc.drawRegion(this.image, srcX, srcY, flippedClipWidth, frameH,
					javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, adjustedX, adjustedY, 0);
			} else {
				gc.drawImage(this.image,
					adjustedX - srcX,
					adjustedY - srcY, 0);
			}
		} catch(Exception error) {
			error.printStackTrace();
		}
	}

	/**
	 * A positive scale leaves mirrored as it was.
	 */
	final void setScale(int scale) {
		if(scale < 0) {
			scale = -scale;
			mirrored = true;
		}
		this.scale = scale;
	}

	final void setFrameData(int srcX, int srcY, int regionWidth, int regionHeight, int pivotX, int pivotY, int scale) {
		this.srcX = srcX;
		this.srcY = srcY;
		this.frameW = regionWidth;
		this.frameH = regionHeight;
		this.offsetX = pivotX;
		this.offsetY = pivotY;
	}
}
