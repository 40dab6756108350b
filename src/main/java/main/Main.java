/*
 * Boots and drives a MIDlet game. The first startApp hands off to a GameCanvas built with an extra
 * argument and starts its thread. Later starts create the shared canvas, random source and byte
 * buffers, then launch a loop that ticks and repaints the static screen about every 100 ms until
 * finished is set. Static helpers give integer square root, absolute value, random ints and raw
 * reads of bundled resources.
 */
package main;

import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import view.GameCanvas;

public class Main extends MIDlet implements Runnable {

    public static boolean finished;
    /**
     * While set, the loop keeps its 100 ms pacing but skips ticking and painting.
     */
    public static boolean paused;
    public static Main instance;
    public static GameCanvas screen;
    public static Random random;
    public static short levelIndex;
    public static short lineCount;
    public static short frameTicks;
    public static byte mode;
    public static byte level;
    public static byte[] levelTable;
    public static byte[] bufferA;
    public static byte[] bufferB;
    public static byte[] bufferC;
    public static byte[] bufferD;
    public static byte[] bufferE;
    public static byte[] bufferF;
    public static byte[] bufferG;
    public static byte phase;
    /**
     * Rises to 1 on the first startApp and stays there, so every later startApp goes through
     * initOrResume.
     */
    public static int startCount;
    
    static {
        levelIndex = 0;
        lineCount = 0;
        frameTicks = 0;
        startCount = 0;
 
    }

    protected void startApp() {
        if (startCount == 0) {
            new GameCanvas(this, 0).startThread();
            startCount++;
        } else {
            initOrResume();
        }
    }

    public void destroyApp(boolean conditional) {
        notifyDestroyed();
    }

    public void pauseApp() {
        screen.pauseGame();
    }

    /**
     * Always reports success, so the failure branch in initOrResume is not taken.
     */
    private static boolean initBuffers() {
        levelTable = new byte[] {100, 110, 90, 100, 80, 70, 110, 80, 100, 60, 60 };
        bufferA = new byte[33];
        bufferB = new byte[33];
        bufferC = new byte[33];
        bufferD = new byte[33];
        bufferE = new byte[33];
        bufferF = new byte[33];
        bufferG = new byte[33]; 
        return true;
    }

    /**
     * Newton's iteration x = (value / x + x) / 2 from 1, stopping when the new estimate equals
     * either of the previous two, which also ends alternating estimates. For 10: 1, 5, 3, 3,
     * returning 3; for 0 it returns 0 after one step.
     */
    public static final int isqrt(int value) {
        int iterations = 1;
        int prev1 = 0;
        int prev2 = 0;
        while ((iterations != prev2) && (iterations != prev1)) {
            prev2 = prev1;
            prev1 = iterations;
            iterations = (value / iterations + iterations) / 2;
        }
        return iterations;
    }

    public static final int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * Uses the shared Random, so initOrResume must have run first.
     */
    public static final int nextRandom() {
        return abs(random.nextInt());
    }

    /**
     * Joins each byte pair into one big-endian char, so bytes 0x00 0x41 give 'A'. An EOFException
     * keeps the text read so far, while any other exception returns null; the stream is closed
     * either way.
     */
    public static final String readTextResource(String resourcePath) {
        DataInputStream dataInputStream = null;
        StringBuffer buffer = new StringBuffer();
        try {
            dataInputStream = new DataInputStream("".getClass().getResourceAsStream(resourcePath));
            int i;
            while ((i = dataInputStream.read()) != -1) {
                int firstByte = (i & 0xff) << 8;
                firstByte |= dataInputStream.read() & 0xff;
                buffer.append((char) firstByte);
            }
        } catch (EOFException e) {
            // end of stream: keep what was read so far
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            } catch (Exception ex) {
            }
        }
        return buffer.toString();
    }

    /**
     * Returns 0 when all length bytes were filled and 1 when the stream ended first, with the
     * bytes already copied left in place. Any exception, such as writing past the end of buffer,
     * returns -1.
     */
    public static final int readResourceBytes(String resourcePath, byte[] buffer, int offset, int length) {
        int result = 0;
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream("".getClass().getResourceAsStream(resourcePath));
            for (int i = offset; i < offset + length; i++) {
                int byteRead = dataInputStream.read();
                if (byteRead != -1) {
                    buffer[i] = (byte) byteRead;
                } else {
                    result = 1;
                    break;
                }
            }
        } catch (Exception e) {
            result = -1;
        } finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * Sleeps whatever is left of 100 ms, so a 30 ms frame is followed by a 70 ms sleep, while
     * frames over 100 ms run back to back. Any exception, including an interrupted sleep, ends the
     * loop and destroys the app.
     */
    public final void run() {
        try {
            while (!finished) {
                long startTime = System.currentTimeMillis();
                if (!paused) {
                    screen.tick();
                    screen.repaint();
                    screen.serviceRepaints();
                }
                long elapsed = System.currentTimeMillis() - startTime;
                if (elapsed < 100L) {
                    Thread.sleep(100L - elapsed);
                }
            }
        } catch (Exception ex) {
        }
        destroyApp(true);
    }

    public void onCleanup() {
    }

    /**
     * Only the first call, while screen is null, builds the canvas, makes it current, sets mode 0
     * and level 7, and starts the loop thread. After that every call just resumes the canvas.
     */
    public void initOrResume() {
        if (instance == null) {
            instance = this;
        }
        if (screen == null) {
            screen = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(screen);
            random = new Random();
            mode = 0;
            level = 7;
            if (!initBuffers()) {
                destroyApp(true);
            }
            new Thread(this).start();
        } else {
            screen.resumeGame();
        }
    }


    public void cleanupHook() {
        onCleanup();
    }

    public void restart() {
		initOrResume();

    }




}
