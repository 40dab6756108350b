package view;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import main.Main;

/**
 * Thin integration class for a Canvas (game loop / input / SoftKeyBar).
 */
public final class  GameCanvas extends Canvas implements Runnable {


    private static int                   state;
    private static int                   subState;
    private static boolean        animating;
    private static boolean        exitRequested;
    private static boolean             animationQueued;
    private static int           frameCounter;
    private static int               animTicks;
    private static Vector                     eventQueue;
    private static Graphics      screenGraphics;

    private static boolean        bonusEnabled;
    public static byte                    difficulty2;
    public static byte                        homeRating;
    public static byte                          count;
 
    private static Vector         actionItems;
    public static boolean               hasSelection;
    private static int                      flagCount;

    private static byte              difficulty;
    private static byte          bgmState;
    private static byte              charIndex;

    public static int clutchShotCount;

    public static MIDlet         midlet;                // Main MIDlet
    public static boolean               isPaused;              // Is this game paused?
 
    public static int[][]         frameTable;

    private int                         cursorHold;
    public static int                   awayIndex;
    private static int[]             keyHoldTicks;  // Consecutive press ticks for Up/Down/Left/Right

    private static int 	               keysDown;
    private static int              bonusTicks;
    private static int               keysPrevious;

    static int dialogX, dialogY, dialogSize;

    // Soft key labels and codes
    protected String                     playerName;
    protected String                     opponentName;
    protected int                   leftKeyCode;
    protected int                   bestScore;
    private static int                  bonusLevel;

    // BGM volume level; 0 or less turns the music off
    private static byte resumeMode;

    private static Player        musicPlayer;
    private static String               lastPlayerEvent;
    public static boolean               proxyEnabled;          // Proxy setting (internet connection mode)

    // Integrity check
    private static String[] stringTable;

    private static byte[] data;


	public static final void latchKeys() {
        // bonusTicks keeps only keys that are down now but were not down at the previous latch.
        bonusTicks   = (~keysPrevious) & keysDown; // New keys
        keysPrevious = keysDown;
	}
	
	private int keyToMask(int keyCode) {
		switch (keyCode) {
			// Soft key codes are matched before getGameAction so they are never reported as
			// directions or FIRE. getGameAction may throw for codes the device does not map, which
			// is why it is guarded.
			case -203: case -22: case -11: case -7: case 22: return 0x080000; // right soft key
			case -202: case -21: case -6:  case 21:          return 0x040000; // left soft key
		}
		int gameAction = 0;
		try { gameAction = getGameAction(keyCode); } catch (Exception ex) { }
		switch (gameAction) {
			case Canvas.UP   : return 0x002000;
			case Canvas.DOWN : return 0x004000;
			case Canvas.LEFT : return 0x008000;
			case Canvas.RIGHT: return 0x010000;
			case Canvas.FIRE : return 0x020000;
		}
        switch (keyCode) {
            case '1': case 'e': case 'r': return 0x000004;
            case '2': case 't': case 'y': return 0x000008;
            case '3': case 'i': case 'u': return 0x000010;
            case '4': case 'd': case 'f': return 0x000020;
            case '5': case 'g': case 'h': return 0x000040;
            case '6': case 'j': case 'k': return 0x000080;
            case '7': case 'c': case 'x': return 0x000100;
            case '8': case 'b': case 'v': return 0x000200;
            case '9': case 'l': case 'n': return 0x000400;
            case '#':                     return 0x000800;
            case '*':                     return 0x001000;
            case ' ': case '0':           return 0x000002;
        }
		// Unmapped keys give 0, so the OR and AND-NOT updates leave the key state unchanged.
		return 0;
	}

	// ── Input Handling ──────────────────────────────────
    protected final void keyPressed(int keyCode) {

        int m = keyToMask( keyCode );

        onKeyAction( m, keyCode );

        keysDown |= m;
        // A press is also ORed into bonusTicks here, so a key pressed and released between two
        // latches is still seen by isKeyDown.
        bonusTicks |= m;

        // A counter of 1 marks a fresh press, and tickHoldTimers grows it while the key is held.
        // keyToMask returns one bit, so an equality test is enough.
        if (m == 0x002000)      keyHoldTicks[0] = 1; // UP
        else if (m == 0x004000) keyHoldTicks[1] = 1; // DOWN
        else if (m == 0x008000) keyHoldTicks[2] = 1; // LEFT
        else if (m == 0x010000) keyHoldTicks[3] = 1; // RIGHT

    }

    protected final void keyReleased(int keyCode) {

        int m = keyToMask( keyCode );

        onPointerPressed( m, keyCode );

        keysDown &= ~m;

        if      (m == 0x002000) keyHoldTicks[0] = 0; // UP
        else if (m == 0x004000) keyHoldTicks[1] = 0; // DOWN
        else if (m == 0x008000) keyHoldTicks[2] = 0; // LEFT
        else if (m == 0x010000) keyHoldTicks[3] = 0; // RIGHT
    }

    /**
     * Pointer press.
     * Maps the soft key areas at the bottom of the screen to key masks.
     */
    protected final void pointerPressed(int x, int y) {
    	// A touch outside the soft key corners reports 0x100000. The bottom band and the x ranges
    	// match the 240x320 layout used in drawSoftKeys.
    	int m = 0x100000;
        if (y > 290) {
            if      (x >= 0   && x <= 50)  m = 0x040000;
            else if (x >= 190 && x <= 240) m = 0x080000;
            onKeyAction( m, 0 );
        }
        onPointerDragged( x, y );

        keysDown |= m;
        bonusTicks |= m;
    }

    /**
     * Advances the hold counters of the pressed direction keys.
     */
    private static final void tickHoldTimers() {
        // Only counters of released keys stay at 0, so only held keys advance.
        for (int i = keyHoldTicks.length - 1; i >= 0; i--) {
            if (keyHoldTicks[i] > 0) {
                keyHoldTicks[i]++;
            }
        }
    }

    protected final void pointerReleased(int x, int y) {
    	int m = 0x100000;
        if (y > 290) {
            if      (x >= 0   && x <= 50)  m = 0x040000;
            else if (x >= 190 && x <= 240) m = 0x080000;
        }
        onPointerReleased( x, y );

        keysDown &= ~m;
    }

    /**
     * Clears the key state.
     */
    private static final void clearKeys() {
        bonusTicks = 0;
        keysDown       = 0;
    }

    public static final boolean isKeyDown(int m) {
        return (bonusTicks & m) != 0;
    }

// ── Application Lifecycle ──────────────────────────────────────────────────

    /**
     * Called when the canvas is hidden.
     * The first hide after the splash only advances the lifecycle state;
     * later ones pause the game.
     */
    protected final void hideNotify() {
        // lifecycleState becomes 1 only after the splash, so the first hide after that moves it to
        // 2 instead of pausing.
        if (lifecycleState == 1) {
            lifecycleState++;
            return;
        }
        pauseGame();
    }

    /**
     * Called when the canvas is shown again; resumes from the paused state.
     */
    protected final void showNotify() {
        resumeGame();
    }
    
    public final void pauseGame() {
        for (int i = keyHoldTicks.length - 1; i >= 0; i--) {
            keyHoldTicks[i] = 0;
        }

        // Key state is dropped so keys held while hidden do not stay down, and the music player is
        // released.
        clearKeys();
        exitToMenu();

        if (state == 6 && subState == 1) {
            exitRequested = true;
            hasSelection   = true;
        } else {
            Main.paused = true;
        }
    }

    public final void resumeGame() {
        // The music is restarted through playMusic. With a loop count of -1, MMAPI loops it
        // without end.
        try { Thread.sleep(100); } catch (Exception ex) {}
        playMusic(bonusLevel, -1);
        Main.paused = false;
    }

    public static final String buildLabel(int index) {
        StringBuffer sb = new StringBuffer();
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(openResource("".getClass(), "/string.res"));
            // The file begins with a table of 2-byte offsets. Each offset is counted from the byte
            // after its own entry. For index 3, six bytes are skipped, the entry at 6..7 is read,
            // and the offset is skipped from byte 8.
            dis.skip(index << 1);
            int offset = dis.readUnsignedShort();
            dis.skip(offset);
            // The stored length is in bytes, and each char is a big-endian 16-bit unit.
            int len = dis.readUnsignedShort() / 2;
            for (int i = len - 1; i >= 0; i--) {
                sb.append((char)dis.readUnsignedShort());
            }
        } catch (Exception ex) { return null; }
        finally { try { if (dis != null) dis.close(); } catch (Exception ex2) {} }
        return sb.toString();
    }

    // ── SoftKey ─────────────────────────────
    protected final void setLeftSoftKey(int keyCode, String text) {
        leftKeyCode   = keyCode;
        playerName = text;
    }

    protected final void setRightSoftKey(int keyCode, String text) {
        bestScore = keyCode;
        opponentName  = text;
    }

    protected final void clearSoftKeys() {
        leftKeyCode = 0;
        playerName  = null;
        bestScore  = 0;
        opponentName   = null;
    }

    protected final void drawSoftKeys(Graphics g) {
        // Labels are drawn only when at least one soft key code is set. Anchor 33 is BOTTOM |
        // HCENTER.
        if (leftKeyCode == 0 && bestScore == 0) return;
        g.setColor(0xFFFFFF);
        if (playerName != null)
            g.drawString(playerName, 22, 319, 33); // 240x320 Screen bottom-left
        if (opponentName != null)
            g.drawString(opponentName, 218, 319, 33); // 240x320 Screen bottom-right
    }

    // ── BGM utility ───────────────
    private static final void playMusic(int level, int loop) {
        // When music is off, the level is still recorded so it can be used when music is turned
        // back on.
        if (resumeMode <= 0) {
        	exitToMenu();
            bonusLevel = level;
            return;
        }
        InputStream inputStream = null;
        try {
            // An existing player is reused only for the same level. Otherwise the old one is
            // released before the new file is loaded.
            if (bonusLevel != level || musicPlayer == null) {
            	exitToMenu();
                inputStream = openResource("".getClass(), "/s" + level + ".mid");
                musicPlayer  = Manager.createPlayer(inputStream, "audio/midi");
                musicPlayer.realize();
                musicPlayer.prefetch();
                bonusLevel = level;
                musicPlayer.setLoopCount(loop);

                musicPlayer.addPlayerListener(new PlayerListener(){
                    public final void playerUpdate(Player player, String eventName, Object eventData) {
                        try {
                            // After deviceAvailable, playback restarts only if an earlier event
                            // was seen, the same player is still current and all three dialog
                            // fields are 0. The one-second wait runs on the listener's thread.
                            if (getLastPlayerEvent() != null && getMusicPlayer() == player && dialogX == 0 && dialogY == 0 && dialogSize == 0
                               && eventName != null && eventName.equals("deviceAvailable")) {
                                Thread.sleep(1000);
                                getMusicPlayer().prefetch();
                                getMusicPlayer().start();
                            }
                            setLastPlayerEvent(eventName);
                        } catch(Exception ex) {}
                    }
                });
            }

            VolumeControl vc = (VolumeControl)musicPlayer.getControl("VolumeControl");
            // Levels 1, 2 and 3 give volumes 33, 66 and 100.
            if (vc != null) vc.setLevel(resumeMode * 100 / 3);
            musicPlayer.start();
        } catch(Exception ex) {
            // After any failure no player is kept, so the next call builds one again.
            musicPlayer = null;
        } finally {
            try{if (inputStream != null) inputStream.close();}catch(Exception ex2){}
        }
    }

    private static final void exitToMenu() {
        // The player is stopped and freed before closing, and the reference is cleared even when a
        // step throws.
        if (musicPlayer == null) return;
        try{
            if (musicPlayer
                .getState() == Player.STARTED) musicPlayer.stop();
            if (musicPlayer
                .getState() == Player.PREFETCHED
            ) musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
        } catch(Exception ex) {
            musicPlayer = null;
        }
    }

    private static final boolean checkLicense() {
        RecordStore record = null;
        try {
            record = RecordStore.openRecordStore("NETPROXY", true);
            // Without a stored record the proxy flag keeps its current value and false is
            // returned.
            if (record.getNumRecords() < 1) {
                return false;
            }
            byte[] data = record.getRecord(1);
            proxyEnabled = (data[0] == 1);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private static final void saveProxySetting() {
        RecordStore record = null;
        try {
            record = RecordStore.openRecordStore("NETPROXY", true);
            byte[] data = new byte[1];
            data[0] = proxyEnabled ? (byte)1 : (byte)0;
            // The setting is read back from record 1, so overwrite it once it exists
            if (record.getNumRecords() > 0) {
                record.setRecord(1, data, 0, data.length);
            } else {
                record.addRecord(data, 0, data.length);
            }
        } catch (Exception ex) {}
    }

    // Accessors for the music player state
    static final String getLastPlayerEvent()                                   { return lastPlayerEvent; }
    static final Player getMusicPlayer()                                       { return musicPlayer; }
    static final String setLastPlayerEvent(String event)                       { return lastPlayerEvent = event; }
    static final void saveSettings()                                        { saveProxySetting(); }

    // ── Font effect ──
    private static final void DrawEffect(Graphics g, String s, int dx, int dy) {
        // The text is drawn in black at four one-pixel offsets and then in white on top, which
        // gives an outline.
        g.setColor(0x000000);
        g.drawString(s, dx, dy - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, dx - 1, dy, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, dx + 1, dy, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, dx, dy + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawString(s, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    // ── Scene transition ────────────────────────────────
    public void startGame() throws Exception {
		((Main)owner).cleanupHook();
		((Main)owner).restart();
    }
    private void updateFrame() {}

    // ── State variables ─────────────────────────────────
    private Image logoImage;

    // RC4 stream cipher
    private final byte[]  byteBuffer       = new byte[256];
    private int                   frameTimer;
    private int                   rc4J    ;

    private int sha1H0, sha1H1, sha1H2, sha1H3;
    private int frameTime;
    private long startTime;
    private int  elapsedTicks;
    private byte[]      sha1Block;
    private int[]       sha1Words;


    private int frameDelayMs;     // frame delay in ms
    private long maxElapsedMs;    // splash duration in ms

    private static int        lifecycleState;
    private static MIDlet                owner;

    private static int     checkValue0  = 456141970;
    private static long    checkValue3  = -729271100;
    private static long     checkValue5  = 1294978629;

    private byte magicByte  = 2;

    private static long elapsedTime;


    private static int readIntFrom(byte[] d, int pos) {
        return (d[pos]&0xff)<<24|(d[pos+1]&0xff)<<16|(d[pos+2]&0xff)<<8|(d[pos+3]&0xff);
    }

    /**
     * Expected layout: byte 0 equals magicByte, bytes 1..7 are mixed with keyMaterial into a
     * 20-byte SHA-1 digest used as the RC4 key, and the rest is enciphered. The minimum of 36 is 8
     * header bytes, 8 bytes of length and flag, and a 20-byte digest.
     */
    private byte[] decryptData(byte[] keyMaterial, byte[] d) {
        int dataLen = d.length;
        if (dataLen < 36 || d[0] != magicByte) throw new IllegalArgumentException();

        // SHA-1 key derivation
        sha1Init();
        sha1Update(d, 1, 7);
        sha1Update(keyMaterial, 0, keyMaterial.length);
        rc4Init(sha1Digest());

        // RC4 decryption
        byte[] payload = new byte[dataLen - 8];
        rc4Crypt(d, 8, payload, 0, dataLen - 8);

        // SHA-1 integrity check
        sha1Init();
        sha1Update(d, 0, 8);
        // The digest covers the 8 plain header bytes plus the deciphered payload up to its last 20
        // bytes, which hold the stored digest. For dataLen 100, payload is 92 bytes, the body is
        // 72 bytes and the stored digest sits at 72..91.
        sha1Update(payload, 0, dataLen - 28);
        byte[] digest = sha1Digest();

        for (int i = 0; i < 20; i++) {
            if (digest[i] != payload[dataLen - 28 + i]) throw new IllegalArgumentException();
        }

        // The first int gives the result size and the second must be -1. The body payload[8,
        // dataLen-28) is copied, so a declared length shorter than dataLen-36 throws and a longer
        // one leaves zero bytes at the end.
        int wrappedKeyLen = readIntFrom(payload, 0);
        int wrapperFlag  = readIntFrom(payload, 4);
        byte[] result = new byte[wrappedKeyLen];

        if (wrapperFlag == -1) {
            System.arraycopy(payload, 8, result, 0, dataLen - 36);
            return result;
        }
        throw new IllegalArgumentException();
    }

    private String decodeString(String s) {
        char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        char pos = (char)0;
        for (int i = 0; i < chars.length; ) {
            // Each char is reduced by 1 and then XORed with its position, since subtraction binds
            // tighter than ^.
            chars[i] = (char)(chars[i++] - 1 ^ pos++);
        }
        return new String(chars);
    }

    private void rc4Init(byte[] key) {
        int swapIdx, swapTmp;
        for (swapIdx = 0; swapIdx < 256; swapIdx++) byteBuffer[swapIdx] = (byte)swapIdx;
        int j = 0;
        for (swapIdx = 0; swapIdx < 256; swapIdx++) {
            // byteBuffer holds signed bytes, but adding them and masking with 0xff gives the same
            // value modulo 256 as adding them unsigned, so the key schedule is unaffected.
            j = (j + byteBuffer[swapIdx] + key[swapIdx % key.length]) & 0xff;
            swapTmp = byteBuffer[swapIdx]; byteBuffer[swapIdx] = byteBuffer[j]; byteBuffer[j] = (byte)swapTmp;
        }
        frameTimer = 0; rc4J = 0;
    }

    private void rc4Crypt(byte[] src, int srcPos, byte[] dst, int dstPos, int len) {
        // i and j are carried over between calls in frameTimer and rc4J, so consecutive calls
        // continue one keystream.
        int i = frameTimer, temp, j = rc4J;
        for (int k = 0; k < len; k++) {
            i = (i + 1) & 0xff; j += byteBuffer[i] & 0xff; j &= 0xff;
            temp = byteBuffer[i]; byteBuffer[i] = byteBuffer[j]; byteBuffer[j] = (byte)temp;
            int xi = byteBuffer[i] + byteBuffer[j];
            int xj = byteBuffer[xi & 0xff];
            dst[dstPos + k] = (byte)(src[srcPos + k] ^ xj);
        }
        frameTimer = i; rc4J = j;
    }

    /**
     * The bytes are folded from last to first with multiplier 147. Bytes are signed, so values
     * above 0x7F XOR in sign-extended. An empty string hashes to 147.
     */
    private static final int hashString(String s) {
        byte[] b = s.getBytes();
        int h = 22 * 6 + 15; // 147: Hash calculation constant
        try {
            int i = b.length;
            while (i > 0) {
            	i--;
            	h = ( h * (22 * 6 + 15)) ^ b[i];
            }
        } catch (Exception ex) {}
        return h;
    }

    /**
     * startTime counts the bits already transformed and elapsedTicks the bytes still buffered, so
     * bits is the total message length. The 0x80 marker plus the 8-byte length must fit, so a
     * marker ending past byte 56 forces one extra block.
     */
    private final void sha1Finish(byte[] output, int outPos) {
        if (sha1Block != null) {
            int pos = elapsedTicks;
            long bits = startTime + ((long)pos << 3);
            sha1Block[pos++] = (byte)0x80;
            if (pos > 56) {
                while (pos < 64) sha1Block[pos++] = 0;
                sha1Transform(sha1Block, 0); pos = 0;
            }
            while (pos < 56) sha1Block[pos++] = 0;
            writeInt(sha1Block, 56, (int)(bits >> 32));
            writeInt(sha1Block, 60, (int) bits);
            sha1Transform(sha1Block, 0);
            // Dropping the buffers makes a second finish return the same digest, but sha1Update
            // fails until sha1Init runs again.
            sha1Block = null; sha1Words = null;
        }
        writeInt(output, outPos,     sha1H0);
        writeInt(output, outPos + 4, sha1H1);
        writeInt(output, outPos + 8, sha1H2);
        writeInt(output, outPos + 12, sha1H3);
        writeInt(output, outPos + 16, frameTime);
    }

    private final void sha1Init() {
        // sha1H0..sha1H3 and frameTime are the five SHA-1 chaining words. startTime is the bit
        // count and elapsedTicks is the number of bytes buffered in sha1Block.
        sha1H0 = 1732584193; sha1H1 = -271733879; sha1H2 = -1732584194; sha1H3 = 271733878;
        frameTime = 0; startTime = 0L; elapsedTicks = 0;
        frameTime = -1009589776;
        sha1Block = new byte[64]; sha1Words = new int[80];
    }

    /**
     * A partly filled buffer is completed first. If the input cannot complete it, the bytes are
     * appended at elapsedTicks below, and whole 64-byte blocks are hashed straight from input.
     */
    private final void sha1Update(byte[] input, int pos, int len) {
        if (elapsedTicks > 0) {
            int remaining = 64 - elapsedTicks;
            if (len >= remaining) {
                System.arraycopy(input, pos, sha1Block, elapsedTicks, remaining);
                sha1Transform(sha1Block, 0);
                elapsedTicks = 0; pos += remaining; len -= remaining;
            }
        }
        while (len >= 64) { sha1Transform(input, pos); pos += 64; len -= 64; }
        System.arraycopy(input, pos, sha1Block, elapsedTicks, len);
        elapsedTicks += len;
    }

    private final byte[] sha1Digest() {
        byte[] result = new byte[20];
        sha1Finish(result, 0);
        return result;
    }

    private static void writeInt(byte[] dst, int pos, int value) {
        dst[pos]   = (byte)( value >>> 24 );
        dst[pos+1] = (byte)( value >>> 16 );
        dst[pos+2] = (byte)( value >>> 8  );
        dst[pos+3] = (byte)( value        );
    }

    private void sha1Transform(byte[] block, int posBlock) {
        int pos, j1, idx;
        int[] slots = sha1Words;
        for (pos = 0; pos < 16; pos++) {
            // The top byte is left unmasked because shifting it by 24 pushes out any
            // sign-extension bits.
            slots[pos] = (block[posBlock] << 24)
                       | ((block[posBlock+1]&0xff)<<16)
                       | ((block[posBlock+2]&0xff)<<8)
                       | (block[posBlock+3]&0xff);
            posBlock += 4;
        }
        for (pos = 16; pos < 80; pos++) {
            int temp = ( slots[pos-3] ^ slots[pos-8] ) ^ ( slots[pos-14] ^ slots[pos-16] );
            slots[pos] = (temp<<1) | (temp>>>31);
        }
        int h1 = sha1H0, h2 = sha1H1, h3 = sha1H2, h4 = sha1H3, h5 = frameTime;
        for (j1 = 0; j1 < 20; j1++) {
            idx = ((h1 << 5) | (h1 >>> (32 - 5))) + ((h2 & h3) | (~h2 & h4)) + h5 + slots[j1] + 0x5A827999;
            h5 = h4; h4 = h3; h3 = (h2 << 30) | (h2 >>> 2); h2 = h1; h1 = idx;
        }
        for (; j1 < 40; j1++) {
            idx = ((h1 << 5) | (h1 >>> (32 - 5))) + (h2 ^ h3 ^ h4) + h5 + slots[j1] + 0x6ED9EBA1;
            h5 = h4; h4 = h3; h3 = (h2 << 30) | (h2 >>> 2); h2 = h1; h1 = idx;
        }
        for (; j1 < 60; j1++) {
            idx = ((h1 << 5) | (h1 >>> (32 - 5))) + ((h2 & h3) | (h2 & h4) | (h3 & h4)) + h5 + slots[j1] + 0x8F1BBCDC;
            h5 = h4; h4 = h3; h3 = (h2 << 30) | (h2 >>> 2); h2 = h1; h1 = idx;
        }
        for (; j1 < 80; j1++) {
            idx = ((h1 << 5) | (h1 >>> (32 - 5))) + (h2 ^ h3 ^ h4) + h5 + slots[j1] + 0xCA62C1D6;
            h5 = h4; h4 = h3; h3 = (h2 << 30) | (h2 >>> 2); h2 = h1; h1 = idx;
        }
        sha1H0 += h1; sha1H1 += h2; sha1H2 += h3; sha1H3 += h4; frameTime += h5;
        // Each transform consumes one 64-byte block, which is 512 bits.
        startTime += 512;
    }

    private void initResources() {
        try {
            byte[] fileData = null;
            data = loadData();
            fileData = data;

            int offset = 0;
            for ( int j = 0; j < ((String[])stringTable).length; j++ ) {
                // Each entry is the decimal text of a big-endian 4-byte int taken from consecutive
                // positions at the start of the deciphered data.
                stringTable[j] = "" + ( ( (data[offset]&255) << 24 ) | ( (data[offset+1]&255) << 16 ) | ( (data[offset+2]&255) << 8 ) | (data[offset+3]&255) );
                offset = offset + 4;
            }

            // The image data starts at byte 80 of the deciphered block.
            logoImage = Image.createImage(
                fileData, 80, fileData.length - 80);

            data = null;

            // Any failure to decipher or decode the splash ends the MIDlet.
            if (logoImage == null) {
                owner.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            owner.notifyDestroyed();
        }
    }

    private byte[] loadData() {
		try {
			byte[] lbVal = new byte[16];
			System.arraycopy(decodeString(":386h8e2").getBytes(), 0, lbVal, 0, 8);
			System.arraycopy(decodeString("e58<gg1g").getBytes(), 0, lbVal, 8, 8);
			return decryptData(lbVal, data);
		} catch (Exception e) {
			return null;
		}
	}

    public GameCanvas(MIDlet mIDlet, int d) {
        // 64 ms per frame over 2048 ms gives a 32-frame splash.
        frameDelayMs = 64;
        maxElapsedMs = 2048L;
        elapsedTime = 0L;
        owner = mIDlet;
        this.initResources();
        this.setFullScreenMode(true);
        Display.getDisplay( owner ).setCurrent( this );
    }

    public void run() {
    	while (elapsedTime < (long)maxElapsedMs) {
    		if (this.isShown()) {
                long start = System.currentTimeMillis();
                this.updateFrame();
    	        this.repaint();
    	        this.serviceRepaints();
    		    // elapsedTime advances by the frame budget, not by wall time, and only while the
    		    // canvas is shown. A slow frame therefore does not shorten the splash.
    		    int dspent = (int)(System.currentTimeMillis() - start);
    	        if (dspent < frameDelayMs) {
    	            try { Thread.sleep(frameDelayMs - dspent); } catch (Exception ex) {}
    	            elapsedTime += frameDelayMs;
    	        } else {
    	            elapsedTime += frameDelayMs;
    	        }
    		}
    	}

		// Raising lifecycleState to 1 enables openResource, getTime and getCurrentDisplayable, and
		// arms the one-time skip in hideNotify.
		this.incrementLifecycle();

    	// Hand over to the game once the splash time has run out
    	try { this.startGame(); } catch (Exception ex) {}
    }

    public void startThread() {
        new Thread(this).start();
    }

    private void incrementLifecycle() {
        lifecycleState++;
    }

    public static long getTime() {
        // This returns 0 until the splash has finished.
        return lifecycleState >= 1 ? System.currentTimeMillis() : 0L;
    }

    public static boolean checkIntegrity0() {
        // Each check returns true on a mismatch. elapsedTime ends the splash at exactly 2048,
        // because 32 frames of 64 ms reach maxElapsedMs with nothing left over, so each stored
        // value must equal the hash minus 2048.
        return checkValue3 != hashString( (String)( (String[])stringTable )[3] ) - elapsedTime;
    }

    public static boolean checkIntegrity1() {
        return checkValue5 != hashString( (String)( (String[])stringTable )[5] ) - elapsedTime;
    }

    public static boolean checkIntegrity2() {
        return checkValue0 != hashString( (String)( (String[])stringTable )[0] ) - elapsedTime;
    }

    public static Displayable getCurrentDisplayable() {
        return Display.getDisplay( owner ).getCurrent() == null ? null : lifecycleState < 1 ? null : Display.getDisplay( owner ).getCurrent();
    }

    public static InputStream openResource(Class clazz, String res)  {
        // This returns null until the splash has finished, so buildLabel returns null and
        // playMusic leaves no player before then.
        if ( lifecycleState >= 1 ) {
            if ( clazz != null ) {
                return clazz.getResourceAsStream(res);
            }
            else {
                if ( !res.startsWith("/") ) res = "/".concat(res);
                    return "".getClass().getResourceAsStream(res);
            }
        }
        else {
            return null;
        }
    }
}
