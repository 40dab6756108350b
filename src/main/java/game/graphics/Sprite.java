/*
 * Animates a sprite over SpriteData that is loaded once per base path and shared through a static
 * cache, so every Sprite built from the same name draws from one object. setFrame picks a sequence
 * and resets playback, and nextFrame and advance step through that sequence's per-tick entries.
 * draw and drawWithImage paint the current frameId at the stored position. release and clearCache
 * empty the shared data, which affects every Sprite still holding it.
 */
package game.graphics;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    static private Hashtable cache = new Hashtable();

    public boolean visible = true;
    public SpriteData data;

    public int kind;
    public int frameId;
    public int index;
    public int duration;
    public int subFrame;


    protected boolean finished; 
    protected boolean mirrorX;  
    protected boolean mirrorY;  
    protected int prevIndex;    
    protected int frameStep;    
    protected int x;            
    protected int y;            
    private String key;         

    public Sprite() {
    }

    public Sprite(String name) {
        this(name, name);
    }

    /**
     * Load errors are swallowed. A failed read can leave data set to a partly filled SpriteData
     * that was never cached.
     */
    public Sprite(String name, String imageName) {
        kind = 0;
        try {
            load(name, imageName);
        } catch (Exception e) {
        }

        index = 0;
    }

    public final void release() {
        if (data != null) {
            data.clear();
        }
        data = null;
        if (key != null) {
            cache.remove(key);
        }
    }

    private void load(String basePath, String imageName) throws Exception {
        SpriteData cached;
        if ((cached = (SpriteData) cache.get(basePath)) != null) {
            data = cached;
        } else if (data == null) {
            data = new SpriteData();
            data.load(basePath, imageName);
            cache.put(basePath, data);
        }
        key = basePath;
    }

    public final void setFrame(int frameIndex, boolean force) {
        // A negative frameIndex selects the same sequence mirrored horizontally, e.g. -3 plays
        // sequence 3 flipped. A repeated mirrored request is never skipped, because the early
        // return requires mirrorX to be false.
        if (!force && index == frameIndex && !mirrorX) {
            return;
        }

        if (frameIndex < 0) {
            frameIndex = -frameIndex;
            mirrorX = true;
        } else {
            mirrorX = false;
        }

        prevIndex = index;
        index = frameIndex;
        frameStep = 0;
        duration = 0;
        frameId = 0;
        subFrame = 0;
        finished = false;

        if (data != null && data.sequences != null && data.sequences[index] != null) {
            // Only the low 10 bits are kept as the frame number.
            frameId = data.sequences[index][0] & 1023;  

            for (int i = 0; i < data.sequences[index].length; ++i) {
                // duration sums the bits above the low 10 of every entry in the expanded sequence.
                duration += (data.sequences[index][i] & '\uffff') >> 10;
            }
        }
    }

    public final void setPosition(int posX, int posY) {
        x = posX;
        y = posY;
    }

    public final int getFrameStep() {
        return frameStep;
    }

    public final void nextFrame() {
        if (data == null || data.sequences == null || data.sequences[index] == null) {
            return;
        }
        ++frameStep;

        // Reaching the array end or the -1 terminator wraps to the first entry and sets finished,
        // so nextFrame loops; e.g. for [5, 5, 7, -1], calls from step 0 give 5, 7, then 5 again.
        if (frameStep >= data.sequences[index].length || data.sequences[index][frameStep] == -1) {
            finished = true;
            frameStep = 0;
        }

        frameId = data.sequences[index][frameStep];
    }

    public final boolean advance() {
        if (data == null || data.sequences == null || data.sequences[index] == null) {
            return false;
        }

        ++frameStep;
        // Unlike nextFrame, this stops on the last real entry and returns false, leaving frameId
        // unchanged.
        if (frameStep >= data.sequences[index].length || data.sequences[index][frameStep] == -1) {
            finished = true;
            --frameStep;
            return false;
        }

        frameId = data.sequences[index][frameStep];
        subFrame = 0;
        return true;
    }

    public final void drawAt(Graphics g, int screenX, int screenY) {
        if (data != null) {
            data.paint(g, screenX, screenY, mirrorX, mirrorY, frameId);
        }
    }

    public final void draw(Graphics g) {
        drawAt(g, x, y);
    }

    public final void drawWithImage(Graphics g, Image overrideImage) {
        if (data != null) {
            data.paintWith(g, overrideImage, x, y, mirrorX, mirrorY, frameId);
        }
    }

    /**
     * The clone shares data rather than copying it; x, y and duration stay zero.
     */
    public final Sprite copy() {
        Sprite clone = new Sprite();
        clone.kind = kind;
        clone.data = data;
        clone.index = index;
        clone.finished = finished;
        clone.frameStep = frameStep;
        clone.frameId = frameId;
        clone.subFrame = subFrame;
        clone.mirrorX = mirrorX;
        clone.mirrorY = mirrorY;
        clone.visible = visible;
        clone.prevIndex = prevIndex;
        clone.key = key;
        return clone;
    }

    /**
     * Sprites still referencing cleared data draw nothing afterwards, since paint returns when
     * there is no sheet.
     */
    public static final void clearCache() {
        Enumeration enu = cache.elements();
        SpriteData sd = null;
        while (enu.hasMoreElements()) {
            sd = (SpriteData) enu.nextElement();
            sd.clear();
        }
        cache.clear();
        System.gc();
    }
}
