/*
 * Measures and draws single-line text in the small system font, one character at a time, adding a
 * gap after each character and using a fixed advance for spaces. Of the constructor's arguments
 * only the width and spacing are kept. drawText aligns the line from flag bits and returns the
 * width it advanced.
 */
package game.graphics;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

    protected int width;
    protected int gap;

    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public TextRenderer(String resourceName, int textWidth, int charCount, int spacing, byte[] unused, int unused2) {
        System.gc();
        this.width = textWidth;
        this.gap = spacing;
    }

    public final int getCharAdvance(int characterCode) {
        boolean spaceOrTab = 32 == characterCode ;
        if (spaceOrTab) {
            // The space advance comes from width, not from the font; e.g. width 10 and gap 1 give
            // 6 pixels. Only code 32 takes this path.
            return gap + (width >> 1);  
        }
        return gap + font.charWidth((char) characterCode);  
    }

    public final int getTextWidth(String text, int limit) {
        int totalWidth = 0;
        // -1 stands for the whole string.
        if (-1 == limit) {
            limit = text.length();
        }
        for (int index = 0; index < limit; ++index) {
            totalWidth += getCharAdvance(text.charAt(index));
        }

        return totalWidth;
    }

    public final int drawText(Graphics g, int originX, int originY, String text, int limit, int flags) {
        int lineWidth = 0;
        int charIndex = 0;
        int textLength = text.length();
        int end = limit;

        // Flag 1 makes drawText render the whole string and use limit as the line width for
        // alignment; e.g. flags 3 with limit 100 shifts the start left by 50.
        if (-1 == end || 0 != (1 & flags) || end > textLength) {
            end = textLength;
        }

        boolean widthIgnored = 0 != (1 & flags);
        if (widthIgnored) {
            lineWidth = limit;  // limit is taken as the width, the whole text is drawn
        } else {
            // The string is measured only when flag 2 (center) or flag 4 (right) needs the width.
            if (0 != (flags & 6)) {
                lineWidth = getTextWidth(text, end);  // measured for center or right alignment
            }
        }

        if (0 != (flags & 2)) {
            originX -= (lineWidth / 2);  // horizontal center
        } else {
            if (0 != (flags & 4)) {
                originX -= lineWidth;  // right alignment
            }
        }

        int fontHeight = font.getHeight();

        if (0 != (flags & 8)) {
            originY -= (fontHeight / 2);  // vertical center
        } else {
            if (0 != (flags & 16)) {
                originY -= fontHeight;   // align bottom
            }
        }

        int originalX = originX;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // The color is always set to white, overriding the caller's color.
        g.setColor(0xffffff);  // white
        g.setFont(font);

        for (charIndex = 0; charIndex < end; ++charIndex) {
            char currentChar = text.charAt(charIndex);
            boolean isSpace = ' ' == currentChar;

            if (isSpace) {
                originX += gap + (width >> 1);
            } else {
                // The saved clip is restored before each character and narrowed to that
                // character's cell. Glyphs therefore never spill past their own width, and the
                // caller's clip still bounds them.
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                g.clipRect(originX, originY, font.charWidth(currentChar), fontHeight);
                g.drawChar(currentChar, originX, originY, Graphics.TOP | Graphics.LEFT);

                originX += gap + font.charWidth(currentChar);
            }

        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // The returned advance includes the gap after the last character.
        return originX - originalX;
    }
}
