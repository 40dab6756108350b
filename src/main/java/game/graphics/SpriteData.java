/*
 * Holds one sprite sheet image plus the cell, frame and sequence tables read from a .bin resource,
 * and paints a frame by drawing each of its cells from the sheet. Cells are rectangles on the
 * sheet, and a frame lists cells with offsets and per-cell mirror flags. A sequence is stored
 * expanded to one frame number per tick with -1 at the end, which is what Sprite steps through.
 * paint and paintWith share the same placement logic and differ only in the image they draw from.
 */
package game.graphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import view.GameCanvas;

public final class SpriteData {

    /**
     * Stays null when the .png cannot be loaded, in which case paint draws nothing.
     */
    private Image sheet;
    /**
     * Four entries per cell: u, v, width and height on the sheet.
     */
    public short[] cells;
    /**
     * Four entries per part: cell index, mirror flags, x offset and y offset.
     */
    public short[][] frames;
    public short[][] sequences;

    public final void load(final String resPath, final String sheetPath) throws Exception {
        if (this.sheet == null) {
            try {
                this.sheet = Image.createImage("/" + sheetPath + ".png");
            } catch (Exception unused) {
            }
        }

        // The .bin is read even if the image failed, and errors while reading it propagate to the
        // caller.
        final String path = "/" + resPath + ".bin";
        final DataInputStream is = new DataInputStream(GameCanvas.openResource(this.getClass(), path));
        this.readData(is);
        is.close();
    }

    private void readData(final DataInputStream in) throws Exception {
        // Bits 0 to 3 make the matching cell field a signed short instead of an unsigned byte.
        // Bits 4 and 5 do the same for the part x and y offsets, which are otherwise signed bytes,
        // and bit 6 widens the per-frame part count.
        final short flags = in.readShort();

        final int cellCount = in.readUnsignedShort();
        this.cells = new short[cellCount * 4];
        for (int i = 0; i < cellCount; ++i) {
            this.cells[4 * i] = (short) (((flags & 0x1) != 0x0) ? in.readShort() : in.readUnsignedByte());
            this.cells[4 * i + 1] = (short) (((flags & 0x2) != 0x0) ? in.readShort() : in.readUnsignedByte());
            this.cells[4 * i + 2] = (short) (((flags & 0x4) != 0x0) ? in.readShort() : in.readUnsignedByte());
            this.cells[4 * i + 3] = (short) (((flags & 0x8) != 0x0) ? in.readShort() : in.readUnsignedByte());
        }

        final int frameCount = in.readUnsignedByte();
        this.frames = new short[frameCount][];
        for (int i = 0; i < frameCount; ++i) {
            final int cellInFrameCount = ((flags & 0x40) != 0x0) ? in.readShort() : in.readUnsignedByte();
            this.frames[i] = new short[cellInFrameCount * 4];
            for (int j = 0; j < cellInFrameCount; ++j) {
                final int n = j << 2;
                this.frames[i][n] = (short) in.readUnsignedByte();
                this.frames[i][n + 1] = (short) in.readByte();
                if ((flags & 0x10) != 0x0) {
                    this.frames[i][n + 2] = in.readShort();
                } else {
                    this.frames[i][n + 2] = (short) in.readByte();
                }
                if ((flags & 0x20) != 0x0) {
                    this.frames[i][n + 3] = in.readShort();
                } else {
                    this.frames[i][n + 3] = (short) in.readByte();
                }
            }
        }

        final int sequenceCount = in.readUnsignedByte();
        this.sequences = new short[sequenceCount][];
        for (int i = 0; i < sequenceCount; ++i) {
            final int entryCount = in.readUnsignedByte();
            int totalDuration = 0;
            final short[] tmp = new short[entryCount << 1];
            for (int j = 0; j < entryCount; ++j) {
                final int l1 = in.readUnsignedByte();
                // Each entry is two bytes, low byte first, with the top 6 bits as the tick count
                // and the low 10 bits as the frame number. For bytes 0x05 then 0x08, v is 0x0805,
                // giving 2 ticks of frame 5.
                final short v = (short) ((in.readUnsignedByte() << 8) + l1);
                tmp[j * 2 + 0] = (short) ((v & '\uffff') >> 10);
                tmp[j * 2 + 1] = (short) (v & 0x3FF);
                totalDuration += tmp[j * 2 + 0];
            }
            // Expands the entries so each tick gets its own slot, plus the -1 terminator; e.g. (2
            // ticks, frame 5) and (1 tick, frame 7) become [5, 5, 7, -1].
            this.sequences[i] = new short[totalDuration + 1];
            this.sequences[i][totalDuration] = -1;
            int pos = 0;
            for (int j = 0; j < entryCount; ++j) {
                for (int k = 0; k < tmp[j * 2 + 0]; ++k) {
                    this.sequences[i][pos + k] = tmp[j * 2 + 1];
                }
                pos += tmp[j * 2 + 0];
            }
        }
    }

    /**
     * With every table dropped, paint draws nothing and Sprite stops stepping. Since the object
     * can be shared, all holders are affected.
     */
    public final void clear() {
        this.sequences = null;
        this.frames = null;
        this.cells = null;
        this.sheet = null;
    }

    public final void paint(final Graphics g, final int dx, final int dy, final boolean mirrorX, final boolean mirrorY, final int frame) {
        if (this.sheet == null) {
            return;
        }
        // Without frame tables, the whole sheet is drawn as one image at dx, dy.
        if (this.frames == null || this.cells == null || this.frames[frame] == null) {
            final int transform = transformOf(mirrorX, mirrorY);
            if (transform == 0) {
                g.drawImage(this.sheet, dx, dy, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawRegion(this.sheet, 0, 0, this.sheet.getWidth(), this.sheet.getHeight(), transform, dx, dy, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            for (int i = 0; i < this.frames[frame].length; i += 4) {
                final int k = (this.frames[frame][i] & 0xFFFF) << 2;
                final int flag = this.frames[frame][i + 1] & 0xFFFF;
                int u = this.cells[k];
                int v = this.cells[k + 1];
                final short w = this.cells[k + 2];
                final short h = this.cells[k + 3];
                final boolean mx = mirrorX ^ ((flag & 0x1) != 0x0);
                final boolean my = mirrorY ^ ((flag & 0x2) != 0x0);
                int x = mirrorX ? (dx - this.frames[frame][i + 2]) : (dx + this.frames[frame][i + 2]);
                int y = mirrorY ? (dy - this.frames[frame][i + 3]) : (dy + this.frames[frame][i + 3]);
                // When the part ends up mirrored, x moves left by the cell width. u is reflected
                // because the whole sheet is transformed before drawing; e.g. in a 100-pixel-wide
                // sheet, a 20-wide cell at u 10 lies at u 70 after the flip.
                if (mx) {
                    x -= w;
                    u = this.sheet.getWidth() - u - w;
                }
                if (my) {
                    y -= h;
                    v = this.sheet.getHeight() - v - h;
                }
                final int transform2 = transformOf(mx, my);
                // Parts lying wholly outside a 240 by 320 area are skipped before any drawing.
                if (y + h < 0 || x + w < 0 || x >= 240 || y >= 320) {
                    continue;
                }
                // Clipping to the cell and drawing the whole sheet offset by u, v shows only that
                // cell at x, y.
                g.setClip(x, y, w, h);
                if (transform2 == 0) {
                    g.drawImage(this.sheet, x - u, y - v, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawRegion(this.sheet, 0, 0, this.sheet.getWidth(), this.sheet.getHeight(), transform2, x - u, y - v, Graphics.TOP | Graphics.LEFT);
                }
            }
            // Resets the clip to the full 240 by 320 area, not to the clip the caller had set.
            g.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Same placement as paint, but draws from overrideSheet when given and falls back to the own
     * sheet. The override must share the sheet's layout, since the cell rectangles still come from
     * cells.
     */
    public final void paintWith(final Graphics g, final Image overrideSheet, final int dx, final int dy, final boolean mirrorX, final boolean mirrorY, final int frame) {
        Image src = overrideSheet;
        if (src == null) {
            src = this.sheet;
        }
        if (src == null) {
            return;
        }
        if (this.frames == null || this.cells == null || this.frames[frame] == null) {
            final int transform = transformOf(mirrorX, mirrorY);
            if (transform == 0) {
                g.drawImage(src, dx, dy, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawRegion(src, 0, 0, src.getWidth(), src.getHeight(), transform, dx, dy, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            for (int i = 0; i < this.frames[frame].length; i += 4) {
                final int k = (this.frames[frame][i] & 0xFFFF) << 2;
                final int flag = this.frames[frame][i + 1] & 0xFFFF;
                int u = this.cells[k];
                int v = this.cells[k + 1];
                final short w = this.cells[k + 2];
                final short h = this.cells[k + 3];
                final boolean mx = mirrorX ^ ((flag & 0x1) != 0x0);
                final boolean my = mirrorY ^ ((flag & 0x2) != 0x0);
                int x = mirrorX ? (dx - this.frames[frame][i + 2]) : (dx + this.frames[frame][i + 2]);
                int y = mirrorY ? (dy - this.frames[frame][i + 3]) : (dy + this.frames[frame][i + 3]);
                if (mx) {
                    x -= w;
                    u = src.getWidth() - u - w;
                }
                if (my) {
                    y -= h;
                    v = src.getHeight() - v - h;
                }
                final int transform2 = transformOf(mx, my);
                if (y + h < 0 || x + w < 0 || x >= 240 || y >= 320) {
                    continue;
                }
                g.setClip(x, y, w, h);
                if (transform2 == 0) {
                    g.drawImage(src, x - u, y - v, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawRegion(src, 0, 0, src.getWidth(), src.getHeight(), transform2, x - u, y - v, Graphics.TOP | Graphics.LEFT);
                }
            }
            g.setClip(0, 0, 240, 320);
        }
    }

    // drawRegion transform: 0 none, 1 mirror + rotate 180, 2 mirror, 3 rotate 180
    public static final int transformOf(final boolean mirrorX, final boolean mirrorY) {
        // Horizontal mirror alone maps to MIDP's TRANS_MIRROR, and vertical alone maps to mirror
        // plus a 180-degree turn, which amounts to a vertical flip. Both together map to a plain
        // 180-degree turn.
        if (mirrorX) {
            return mirrorY ? 3 : 2;
        }
        return mirrorY ? 1 : 0;
    }
}
