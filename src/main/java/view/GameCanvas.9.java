package view;

import game.graphics.Sprite;
import game.graphics.Tag;
import game.graphics.TextRenderer;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import main.Main;

public final class GameCanvas extends Canvas implements Runnable {

    private static int state;
    private static int subState;
    private static int pendingState;
    private static int cursorY;
    private static int idleCount;
    private static boolean animating;
    private static Graphics screenGraphics;
    public static final Font smallFont;
    private static Image backgroundImage2, barImage2;
    private static Image[] iconImages;
    private static Sprite cardSprite;
    private static Sprite[] defenderArray;
    private static byte currentPhase;
    private static boolean hardModeUnlocked, fullPlay, bonusEnabled;
    private static boolean musicOn;
    private static byte gameMode;
    public static byte difficulty2;
    private static byte backgroundIndex;
    public static byte homeRating, counterProgress, count;
    private static String[] teamNames;
    private static Vector availableItems;
    private static Vector actionItems;
    public static int clutchTimer, clutchShotType, clutchShotCount;
    public static int[] maxValues, currentValues;
    public static int[][] grid2;
    public static int score;
    public static int[] bonusPoints;
    private final static Random rng;
    public static int frameCounter2;
    public static MIDlet midlet;
    private int cursorHold;
    public int extraTimer;
    private int scrollOffset;
    protected Fighter[] playerGroups;
    public static int homeIndex, awayIndex;
    private static boolean loaded;
    private static byte modeCode;
    private static int currentTeam;
    private static int ballState;
    private static int[] outboundPrev;
    private static int[] ballPos, ballVel;
    private Fighter activeSprite, ballCarrier;
    private int cameraDir, cameraMode, cameraClampX, cameraClampY;
    public int[] assignedSlots;
    private int[] cardIndices;
    public int cursorX;
    private boolean[] cardHidden;
    private int[][] cellCounts;
    private Fighter[][] grid;
    private static int gridSize, altAnchorX, gridOffsetY,
            altAnchorY, cellSize, altExtra;
    public static boolean ballLocked;
    public static boolean busy;
    public static boolean firstPass;
    public static int flashStyle, flashLevel;
    private static long deadline;
    private static int[] keyHoldTicks;
    static int dialogX, dialogY, dialogSize;
    protected String playerName, opponentName;
    protected int leftKeyCode, bestScore;
    private static byte resumeMode;
    public static boolean proxyEnabled;
    private int sha1H3;
    private int frameTime;

    private void drawPowerBars(Graphics graphics) {
        cardSprite.draw(graphics);
        for (int index = 0; index < iconImages.length; index++) {
            // Index 0 is drawn at x 21 and every other icon at x 219.
            final int dx = 120 + (index == 0 ? -99 : 99);
            graphics.drawImage(iconImages[index], dx, 22, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Each bar's clip width is current * 73 / max. For example, 50 of 100 gives 36 pixels.
        // Each maxValues entry must be nonzero.
        graphics.setClip(42, 11, currentValues[homeIndex] * 73 / maxValues[homeIndex], 11);
        graphics.drawImage(barImage2, 115, 11, Graphics.RIGHT | Graphics.TOP);
        // A full bar also draws and advances that side's defender sprite.
        if (currentValues[homeIndex] >= maxValues[homeIndex]) {
            defenderArray[homeIndex].draw(graphics);
            defenderArray[homeIndex].nextFrame();
        }
        final int barWidth = currentValues[awayIndex] * 73 / maxValues[awayIndex];
        // The away bar is clipped from its right edge at x 198, so it grows leftward.
        graphics.setClip(198 - barWidth, 11, barWidth, 11);
        // transform 2: horizontally mirrored bar
        graphics.drawRegion(barImage2, 0, 0, barImage2.getWidth(), barImage2.getHeight(),
                2, 125, 11, Graphics.TOP | Graphics.LEFT);
        if (currentValues[awayIndex] >= maxValues[awayIndex]) {
            defenderArray[awayIndex].draw(graphics);
            defenderArray[awayIndex].nextFrame();
        }
    }

    final int getActiveCount() {
        return ballState;
    }

    final int getCardType(int index) {
        return cardIndices[index];
    }

    final int getGridY(int index) {
        return grid[index][0].getSide();
    }

    private int findSideIndex(int side) {
        // Falls back to awayIndex whenever home's side does not match, including when neither side
        // matches.
        if (getGridY(homeIndex) == side) {
            return homeIndex;
        }
        return awayIndex;
    }

    final int getCellTotal(int index) {
        int total = 0;
        // Each cellCounts row must have at least 16 entries.
        for (int k = 0; k < 16; k++) {
            total += cellCounts[index][k];
        }
        return total;
    }

    final void setCurrentTeam(int team) {
        currentTeam = team;
    }

    public final int getCurrentTeam() {
        return currentTeam;
    }

    final Fighter getSelectedSprite() {
        return ballCarrier;
    }

    private void updateActiveSprite() {
        if (activeSprite != null) {
            activeSprite.addCount(currentTeam);
        }
    }

    private boolean isPaused() {
        return loaded;
    }

    final void setPaused(boolean paused) {
        loaded = paused;
    }

    final boolean isFlagSet(int index) {
        return cardHidden[index];
    }

    final void setFlag(int index, boolean flag) {
        cardHidden[index] = flag;
    }

    public final int getCurrentSide() {
        int side;
        return side = findSideIndex(scrollOffset);
    }

    final Fighter getGridSprite(int row, int col) {
        return grid[row][col];
    }

    private void setMenuState(int dir) {
        // cameraMode is reset only when the direction actually changes.
        if (cameraDir != dir) {
            cameraDir = dir;
            cameraMode = 2;
        }
    }

    private int getTurnState() {
        return modeCode;
    }

    public final int getTotalGames() {
        return cameraClampX;
    }

    public final int getWins() {
        return cameraClampY;
    }

    final int getTeamRatingA() {
        return ballPos[0];
    }

    final int getTeamRatingB() {
        return ballPos[1];
    }

    final int getTeamRatingC() {
        return ballPos[2];
    }

    final int getTeamBonusC() {
        return ballVel[2];
    }

    final int getTeamBonusA() {
        return ballVel[0];
    }

    final int getTeamBonusB() {
        return ballVel[1];
    }

    final int getScoreA() {
        return outboundPrev[0];
    }

    final int getScoreB() {
        return outboundPrev[1];
    }

    public final int getLeftTeam() {
        return homeIndex;
    }

    public final int getRightTeam() {
        return awayIndex;
    }

    public static final void setAnchors(String str, int gridSize, int gridOffsetY,
            int cellSize, byte[] fa, String str2, int altAnchorX, int altAnchorY, int altExtra, byte[] fb) {
        // Stores the two anchor sets later read by createSprite; the other arguments are not kept.
        GameCanvas.gridSize = gridSize;
        GameCanvas.altAnchorX = altAnchorX;
        GameCanvas.gridOffsetY = gridOffsetY;
        GameCanvas.altAnchorY = altAnchorY;
        GameCanvas.cellSize = cellSize;
        GameCanvas.altExtra = altExtra;
    }

    public static final TextRenderer createSprite(
            int actionId, boolean alt) {
        TextRenderer spr;
        // alt selects the second anchor set; both branches pass actionId unchanged.
        if (alt) {
            spr = new TextRenderer(null, altAnchorX, altAnchorY, altExtra,
                    null, actionId);
        } else {
            spr = new TextRenderer(null, gridSize, gridOffsetY, cellSize,
                    null, actionId);
        }
        return spr;

    }

    public final void runRound(boolean first) {
        // Only a first round clears ballLocked; a later round leaves it as it was until the end.
        if (first) {
            ballLocked = false;
        }
        busy = true;
        firstPass = first;
        // Nine frames are shown, with flashLevel 1 through 9 while painting. After the round,
        // ballLocked is set, firstPass is flipped and flashLevel returns to 0.
        flashStyle = randomInRange(0, 3);
        flashLevel = 0;
        for (;;) {
            if (flashLevel > 0x08) {
                break;
            }
            beginFrame();
            flashLevel++;
            presentFrame();
            endFrame();
        }
        ballLocked = true;
        busy = false;
        firstPass = !firstPass;
        flashLevel = 0;
    }

    public static final void beginFrame() {
        deadline = getTime();
    }

    public static final void endFrame() {
        deadline += 0x64L;
        // The next deadline is 100 getTime() units after the previous deadline, not after now. A
        // slow frame is therefore caught up rather than pushing every later frame back. The loop
        // only yields and never returns while Main.paused is set.
        for (;; Thread.yield()) {
            if (deadline <= getTime()) {
                if (!Main.paused) {
                    break;
                }
            }
        }
    }

    public final void presentFrame() {
        repaint();
        serviceRepaints();
    }

    /**
     * The fill covers a fixed 240 by 320 area, whatever the canvas size.
     */
    public final void drawFullScreen(int color) {
        fillRectColor(screenGraphics, 0, 0, 240, 320, color);
    }

    public static final int randomInRange(int min, int max) {
        int result;
        // Equal bounds return min without drawing from rng. Reversed bounds are swapped first, so
        // the argument order does not matter.
        if (max == min) {
            result = min;
        } else {
            if (max < min) {
                final int lower = min;
                min = max;
                max = lower;
            }
            // Math.abs then modulo maps the draw onto the inclusive range. For example, min 0 and
            // max 3 give a span of 4, so the result is 0 to 3.
            result = rng.nextInt();
            result = Math.abs(result);
            result %= max - min + 1;
            result += min;
        }
        return result;
    }

    private static final RecordStore openSaveStore(int slot)
            throws Exception {
        // Each slot gets its own record store, named by the prefix plus the slot number and
        // created if it is missing.
        return RecordStore.openRecordStore(
                new StringBuffer().append("KFC2").append(slot).toString(), true);
    }

    private static final void closeStore(RecordStore store)
            throws Exception {
        if (store != null) {
            store.closeRecordStore();
        }
    }

    /**
     * Loads the eleven team names and 33 seven-byte player records into the Main buffers. A read
     * failure is ignored and leaves later entries unfilled.
     */
    public static final void loadTeamStats() {
        System.out.println("LoadTeamStats");
        teamNames = new String[]{"\u5929\u5802\u706b", "\u795e\u5947", "\u8d85\u7ea7\u65cb\u8f6c", "\u5927\u98d3\u98ce",
            "\u7266\u725b", "\u5927\u84dd\u9ca8", "\u591c\u72fc", "\u4e07\u80fd\u80f6",
            "\u70c8\u9633", "\u68a6\u5e7b\u7ec4\u5408", "\u9ed1\u9a91\u58eb"};
        try {
            String resourcePath = "/players.stats";
            // Any Class object works as the anchor, since the resource path is absolute.
            Class resourceClass = resourcePath.getClass();
            DataInputStream stream = new DataInputStream(openResource(resourceClass, resourcePath));
            int index = 0;
            for (;; index++) {
                if (index >= 33) {
                    break;
                }
                Main.bufferA[index] = stream.readByte();
                Main.bufferB[index] = stream.readByte();
                Main.bufferC[index] = stream.readByte();
                Main.bufferD[index] = stream.readByte();
                Main.bufferE[index] = stream.readByte();
                Main.bufferF[index] = stream.readByte();
                Main.bufferG[index] = stream.readByte();
            }

            stream.close();
        } catch (Exception ex) {
        }
    }

    private final boolean initGameState() {
        RecordStore store = null;
        try {
            store = openSaveStore(0);
            if (store.getNumRecords() >= 1) {
                byte[] record;
                // Reads the same offsets writeSaveData writes. Any exception returns true; false
                // is returned only when the store exists but holds no record.
                resumeMode = (record = store.getRecord(1))[0];
                hardModeUnlocked = record[1] > 0;
                fullPlay = record[2] > 0;
                bonusEnabled = record[3] > 0;
                score = readInt2(record, 4);
                for (int index = 0; index < bonusPoints.length; index++) {
                    bonusPoints[index] = readInt2(record, 8 + index * 4);
                }
                return true;
            }
            return false;
        } catch (Exception ex) {
            return true;

        } finally {
            try {
                closeStore(store);
            } catch (Exception ex) {
            }
        }
    }

    private final void writeSaveData() {
        try {
            RecordStore store = openSaveStore(0);
            // A fresh store has no record 1, so a placeholder is added first; otherwise
            // setRecord(1, ...) would fail.
            if (store.getNumRecords() < 1) {
                store.addRecord(new byte[1], 0, 1);
            }
            byte[] bytes;
            (bytes = new byte[24])[0] = resumeMode;
            bytes[1] = (byte) (hardModeUnlocked ? 1 : 0);
            bytes[2] = (byte) (fullPlay ? 1 : 0);
            bytes[3] = (byte) (bonusEnabled ? 1 : 0);
            writeInt(score, bytes, 4);
            for (int i = 0; i < bonusPoints.length; i++) {
                writeInt(bonusPoints[i], bytes, 8 + i * 4);
            }
            store.setRecord(1, bytes, 0, bytes.length);
            closeStore(store);
        } catch (Exception ex) {
        }
    }

    private boolean loadProfile() {
        RecordStore store = null;
        try {
            store = openSaveStore(1);
            if (store.getNumRecords() >= 1) {
                byte[] record;
                // Main.mode is changed only when a profile record exists.
                homeRating = (record = store.getRecord(1))[0];
                Main.mode = 0x09;
                return true;
            }
            return false;
        } catch (Exception ex) {
            return true;
        } finally {
            try {
                closeStore(store);
            } catch (Exception ex) {
            }
        }
    }

    private void saveProfile() {
        // The main record is saved before the profile record, so both are always written together.
        writeSaveData();
        RecordStore store = null;
        try {
            store = openSaveStore(1);
            if (store.getNumRecords() < 1) {
                store.addRecord(new byte[1], 0, 1);
            }
            byte[] bytes;
            (bytes = new byte[1])[0] = homeRating;
            store.setRecord(1, bytes, 0, bytes.length);
            unlock(0x0C);
        } catch (Exception ex) {
        } finally {
            try {
                closeStore(store);
            } catch (Exception ex) {
            }
        }
    }

    private boolean loadUnlocks() {
        RecordStore store = null;
        try {
            store = openSaveStore(2);
            if (store.getNumRecords() >= 1) {
                byte[] record;
                // Entries are appended to the existing vectors without clearing them, so a second
                // load adds duplicates.
                counterProgress = (record = store.getRecord(1))[0];
                for (int index = 0; index < 11; index++) {
                    if (record[1 + index] != 0) {
                        availableItems.addElement(new Integer(index));
                    }
                }
                for (int index = 0; index < 11; index++) {
                    if (record[12 + index] != 0) {
                        actionItems.addElement(new Integer(index));
                    }
                }
                return true;
            }
            return false;
        } catch (Exception ex) {
            return true;
        } finally {
            try {
                closeStore(store);
            } catch (Exception ex) {
            }
        }
    }

    private void saveUnlocks() {
        // The main record is written before the unlock record, as in saveProfile.
        writeSaveData();
        RecordStore store = null;
        try {
            store = openSaveStore(2);
            if (store.getNumRecords() < 1) {
                store.addRecord(new byte[1], 0, 1);
            }
            byte[] bytes;
            (bytes = new byte[23])[0] = counterProgress;
            for (int index = 0; index < availableItems.size(); index++) {
                bytes[1 + ((Integer) availableItems.elementAt(index)).intValue()] = 1;
            }
            for (int index = 0; index < actionItems.size(); index++) {
                bytes[12 + ((Integer) actionItems.elementAt(index)).intValue()] = 1;
            }
            store.setRecord(1, bytes, 0, bytes.length);
            unlock(0x0C);
            closeStore(store);
        } catch (Exception ex) {
        } finally {
            try {
                closeStore(store);
            } catch (Exception ex) {
            }
        }
    }

    private void typeText(int slot, String text) {
        presentFrame();
        int textStart = 0;
        int shownLength = 0;
        int holdTicks = 0;
        int textColor = 2697271;
        int bgColor = 15793920;
        animating = true;
        for (;;) {
            beginFrame();
            latchKeys();
            if (shownLength < text.length()) {
                if (isKeyDown(0x20000)) {
                    textStart = shownLength;
                    holdTicks = 0;
                }
                if (holdTicks > 0) {
                    // Once the shown text stops, the page advances by itself after 30 ticks.
                    // drawWrappedText returns how far the text got, and that becomes the next
                    // start.
                    if (holdTicks > 30) {
                        textStart = shownLength;
                        holdTicks = 0;
                    }
                } else {
                    holdTicks = 1;
                }
            } else if (isKeyDown(0x40000) || isKeyDown(0x20000) || isKeyDown(0x80000) || holdTicks > 0x28) {
                break;
            }
            holdTicks++;
            shownLength = drawWrappedText(screenGraphics, text, 120, 112, 210, 96,
                    textColor, bgColor, textStart, true, true);
            presentFrame();
            endFrame();
        }
        animating = false;
    }

    private boolean showFaceDialog(int slot, String text, int face) {
        Image image = loadImage(new StringBuffer().append("face").append(face).toString());
        int start = 0;
        int shown = 0;
        int holdTicks = 0;
        animating = true;
        for (;;) {
            beginFrame();
            latchKeys();
            // After all text is shown the dialog waits indefinitely. Two keys return true and the
            // third returns false.
            if (shown >= text.length()) {
                if (isKeyDown(0x40000) || isKeyDown(0x20000)) {
                    animating = false;
                    return true;
                }
                if (isKeyDown(0x80000)) {
                    animating = false;
                    return false;
                }
            } else {
                if (isKeyDown(0x20000)) {
                    start = shown;
                    holdTicks = 0;
                }
                if (holdTicks > 0) {
                    if (++holdTicks > 30) {
                        start = shown;
                        holdTicks = 0;
                    }
                } else {
                    holdTicks = 1;
                }
            }
            screenGraphics.drawImage(backgroundImage2, 0, 0, 0x14);
            drawFooter(screenGraphics);
            // A missing face image is skipped; the panel and text are still drawn.
            if (image != null) {
                screenGraphics.drawImage(image, 120, 0xF4, 0x21);
            }
            drawFramedPanel(screenGraphics, 3, 0xF4, 0xEA, 57, 0x64);
            shown = drawWrappedText(screenGraphics, text, 120, 272, 200, 46, 2697271, 15793920, start, false, false);
            presentFrame();
            endFrame();
        }
    }

    private Tag[] loadScripts(String path, int offset) {
        Tag[] scripts = null;
        try {
            DataInputStream stream;
            Class resourceClass = getClass();
            stream = new DataInputStream(openResource(resourceClass, path));
            // skip to this entry's offset in the table, then jump to its data
            stream.skip(offset << 1);
            stream.skip(stream.readUnsignedShort());
            scripts = readScripts(stream);
            stream.close();
        } catch (Exception ex) {
        }
        return scripts;
    }

    private Tag[] readScripts(DataInputStream stream)
            throws Exception {
        final short readShort = stream.readShort();
        System.out.println(new StringBuffer().append("scripts num ").append(readShort).toString());
        final Tag[] scripts = new Tag[readShort];
        for (int index = 0; index < readShort; index++) {
            scripts[index] = readScript(stream);
        }
        return scripts;
    }

    private Tag readScript(DataInputStream stream)
            throws Exception {
        final Tag tag;
        // Only the listed tag types read a payload. Any other type consumes just its type byte, so
        // each later tag is read from wherever that leaves the stream.
        switch ((tag = new Tag(stream.read())).low) {
            case 16:
            case 20: {
                tag.value = stream.readInt();
                break;
            }

            case 13:
            case 19: {
                int length;
                // The length prefix counts chars, and each readChar consumes two bytes.
                final char[] chars = new char[length = stream.readUnsignedShort()];
                for (int index = 0; index < length; ++index) {
                    chars[index] = stream.readChar();
                }
                tag.label = new String(chars);
                break;
            }
            case 0: {
                tag.high = stream.readByte();
                tag.value = stream.readInt();
                break;
            }
            case 12: {
                tag.high = stream.readByte();
                int dataLength;
                final char[] dataChars = new char[dataLength = stream.readUnsignedShort()];
                for (int index = 0; index < dataLength; ++index) {
                    dataChars[index] = stream.readChar();
                }
                tag.label = new String(dataChars);
                break;
            }
        }
        return tag;
    }

    private void runScripts(Tag[] scripts) {
        if (scripts == null) {
            return;
        }
        if (scripts.length == 0) {
            return;
        }
        SCRIPT:
        for (int index = 0; index < scripts.length; index++) {
            switch ((scripts[index]).low) {
                case 4:
                    presentFrame();
                    break;
                case 16:
                    animating = true;
                    for (int frame = 0; frame < 2; frame++) {
                        beginFrame();
                        drawFullScreen((scripts[index]).value);
                        presentFrame();
                        endFrame();
                    }
                    animating = false;
                    break;
                case 12:
                    showFaceDialog(0x21, (scripts[index]).label, (scripts[index]).high);
                    break;
                case 6:
                    runRound(true);
                    break;
                case 5:
                    runRound(false);
                    break;
                case 2:
                    // Type 2 ends the script early; the cleanup below still runs.
                    break SCRIPT;
                default:
                    break;
            }
        }

        // The caller's array is emptied after running, so the same Tag[] cannot be run again.
        for (int index = 0; index < scripts.length; index++) {
            scripts[index] = null;
        }
        System.gc();
    }

    private static final void fillRectColor(Graphics graphics, int x, int y, int width,
            int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    public static final Image loadImage(String name) {
        Image image = null;
        try {
            image = Image.createImage(new StringBuffer().append("/").append(name)
                    .append(".png").toString());
        } catch (Exception ex) {
            image = null;
        }
        return image;
    }

    public static final String[] wrapText(String text, int maxWidth) {
        Vector lines = new Vector();

        int pos = 0;
        StringBuffer line = new StringBuffer();
        // Text that fits in one width is split only at '|'. pos is then moved to the end, so the
        // character loop below is skipped. Empty text yields one empty line.
        if (smallFont.stringWidth(text) <= maxWidth) {
            int index;
            do {
                if ((index = text.indexOf('|', pos)) == -1) {

                    lines.addElement(text.substring(pos, text.length()));
                    pos = text.length();
                    continue;
                }
                lines.addElement(text.substring(pos, index));
                pos = index + 1;
            } while (index != -1);
        }
        for (;;) {
            if (pos >= text.length()) {
                break;
            }
            if (text.charAt(pos) != '|') {
                line.append(text.charAt(pos));
                final int stringWidth = smallFont.stringWidth(line.toString());
                pos++;
                // The character that overflowed is removed and pos steps back, so that character
                // begins the next line.
                if (stringWidth > maxWidth) {
                    line.setLength(line.length() - 1);
                    pos--;
                    lines.addElement(line.toString());
                    line = new StringBuffer();
                }
                // The last partial line is added only when the end of the text is reached with
                // characters pending.
                if (pos != text.length() || line.length() <= 0) {
                    continue;
                }
                lines.addElement(line.toString());
            } else {
                lines.addElement(line.toString());
                line = new StringBuffer();
                pos++;
            }
        }

        final String[] result = new String[lines.size()];
        for (int index = 0; index < lines.size(); index++) {
            result[index] = (String) lines.elementAt(index);
        }
        return result;
    }

    /**
     * Writes the value big-endian. For example, 0x01020304 becomes 01 02 03 04 at
     * offset..offset+3, which is the layout readInt2 reads back.
     */
    public static final byte[] writeInt(int value, byte[] bytes, int offset) {
        bytes[offset] = (byte) ((value & 0xFF000000) >> 24);
        offset++;
        bytes[offset] = (byte) ((value & 0x00FF0000) >> 16);
        offset++;
        bytes[offset] = (byte) ((value & 0x0000FF00) >> 8);
        offset++;
        bytes[offset] = (byte) (value & 0x000000FF);
        return bytes;
    }

    public static final int readInt2(byte[] bytes, int offset) {

        int i2;
        // Each byte is masked after the shift because Java bytes are signed. Without the mask a
        // byte such as 0xFF, read as -1, would fill the upper bits.
        i2 = (bytes[offset] << 24) & 0xFF000000;
        offset++;
        i2 |= (bytes[offset] << 16) & 0x00FF0000;
        offset++;
        i2 |= (bytes[offset] << 8) & 0x0000FF00;
        offset++;
        i2 |= bytes[offset] & 0x000000FF;

        return i2;
    }
}
