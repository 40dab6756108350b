package view;

import game.graphics.InputForm;
import game.graphics.Sprite;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import main.Main;

public final class GameCanvas extends Canvas implements Runnable {

    private static int state;
    private static int subState;
    private static int pendingState;
    private static int cursorY;
    private static int idleCount;
    private static boolean animating;
    private static boolean exitRequested;
    private static boolean animationQueued;
    private static int frameCounter;
    private static int animTicks;
    private static Vector eventQueue;
    private static Graphics screenGraphics;
    private static String currentLabel;
    private static int lastKey;
    private static int cursorTicks;
    private static long cursorTime;
    private static Image cornerImage;
    private static Image backgroundImage;
    private static final String[] labelNames;
    private static Image iconImage4;
    private static Image barImage;
    private static Image barCapImage;
    private static Image coinImage;
    private static Image digitFillImage;
    private static Image ballImage;
    private static Image bombImage;
    private static Image cardImage1;
    private static Image barImage2;
    private static Image cardImage3;
    private static Image[] frameImages;
    private static Sprite backdrop;
    private static Sprite clockSprite;
    private static Sprite buzzerSprite;
    private static Sprite bannerSprite;
    private static Sprite dialogPanel;
    private static Sprite[] ballBoundsCheck;
    private static Sprite[] ballCheck;
    private static int[] flashBands;
    private static byte currentPhase;
    private static boolean hardModeUnlocked;
    private static boolean bonusEnabled;
    private static boolean musicOn;
    private static byte gameMode;
    public static byte difficulty2;
    private static byte backgroundIndex;
    public static byte homeRating;
    public static byte counterProgress;
    public static byte homeTeamCode;
    public static byte awayTeamCode;
    public static byte count;
    private static String[] teamNames;
    private static Vector availableItems;
    private static Vector actionItems;
    public static boolean hasSelection;
    public static boolean animating2;
    public static boolean battleWon;
    public static boolean dirty;
    public static int animTick;
    private static byte difficulty;
    private static byte bgmState;
    private static byte charIndex;
    private static byte bombs;
    private static byte slideOffset;
    private static byte power;
    public static int clutchShotCount;
    public static int clutchTeamIndex;
    public static int[] maxValues;
    public static int[] currentValues;
    public static int[][] grid2;
    private static HttpFetcher helperClass;
    public static int score;
    public static int[] bonusPoints;
    public static int frameCounter2;
    public static MIDlet midlet;
    public static boolean isPaused;
    public static final int[][] frameTable;
    public int active;
    public static boolean kickoffPending;
    public int lastX;
    public int lastY;
    private String[] labelTexts;
    private static boolean destroyed;
    private static int bonusLevel;
    private static byte resumeMode;
    public static boolean proxyEnabled;
    private int frameTime;

    /**
     * Runs only when idleCount is zero or less, and then drains the whole event queue in one call;
     * each event plays its own blocking frame loop before the next is read. frameCounter2 and the
     * hold timers still advance on calls skipped by idleCount, but not after destroy.
     */
    public final void tick() {
        // Once destroyed, nothing advances, not even frameCounter2 or the hold timers.
        if (destroyed) return;
        if (idleCount <= 0) {

            // Handle animation flushes
            if (animationQueued) {
                // The head is removed only after its handler returns, so anything appended to
                // eventQueue during a handler is played in this same drain, in order.
                while (eventQueue.size() > 0) {
                    animTicks = ((Integer) eventQueue.elementAt(0)).intValue();
                    System.out.println(new StringBuffer().append("AnimationID==========").append(animTicks).toString());

                    // IDs 1 to 12 bump frameCounter and clear bombs afterwards; id 10 bumps
                    // frameCounter a second time.
                    if (animTicks >= 1 && animTicks <= 12) {
                        frameCounter++;
                        String message = null;
                        switch (animTicks) {
                            case 1: case 2: case 3: {
                                playMusic(4, 1);
                                animating = true;
                                // The whole scene is redrawn on each of the 61 frames because this
                                // loop never returns to the normal paint path.
                                Sprite win = new Sprite("shengli");
                                for (int i = 0; i < 61; ++i) {
                                    beginFrame();
                                    drawHud(screenGraphics);
                                    paintScene(screenGraphics);
                                    drawStatusBars(screenGraphics);
                                    drawScores(screenGraphics);
                                    drawTimer(screenGraphics);
                                    win.drawAt(screenGraphics, 120, 120);
                                    win.advance();
                                    presentFrame();
                                    endFrame();
                                }
                                win.release();
                                animating = false;
                                break;
                            }
                            case 4: case 5: case 6: {
                                animating = true;
                                // exitToMenu runs before the 11-frame animation, so the animation
                                // plays over the state it leaves behind.
                                exitToMenu();
                                Sprite lose = new Sprite("shibai");
                                for (int i = 0; i < 11; ++i) {
                                    beginFrame();
                                    drawHud(screenGraphics);
                                    paintScene(screenGraphics);
                                    drawStatusBars(screenGraphics);
                                    drawScores(screenGraphics);
                                    drawTimer(screenGraphics);
                                    lose.drawAt(screenGraphics, 120, 120);
                                    lose.advance();
                                    presentFrame();
                                    endFrame();
                                }
                                lose.release();
                                animating = false;
                                break;
                            }
                            case 7: {
                                message = "对抗模式隐藏队伍开放";
                                break;
                            }
                            case 8: {
                                message = "隐藏队伍开放";
                                break;
                            }
                            case 9: {
                                message = "自由模式开启";
                                break;
                            }
                            case 10: {
                                frameCounter++;
                                typeText(34, labelTexts[getLeftTeam()] + " VS " + labelTexts[getRightTeam()]);
                                message = "上下半场各10分钟，对应现实时间3分钟";
                                break;
                            }
                            case 11: {
                                // homeRating is used as a 1-based index, so 1 selects
                                // labelNames[0]; a value of 0 would throw
                                // ArrayIndexOutOfBoundsException.
                                message = new StringBuffer().append("学会了").append(labelNames[homeRating - 1]).append("必杀").toString();
                                break;
                            }
                            case 12: {
                                message = "保存成功";
                                break;
                            }
                        }
                        // bombs is cleared for every id from 1 to 12, including the animation ids
                        // 1 to 6.
                        bombs = 0;
                        if (message != null) {
                            typeText(34, message);
                        }
                    } else if (animTicks == 51) {
                        setPhase(3);
                    } else if (animTicks == 52) {
                        // currentPhase is the main menu entry, kept in 0..8 by moveMenuCursor.
                        // Entry 7 needs a positive bonusPoints value, and an empty array counts as
                        // none. Entry 2 needs hardModeUnlocked, and entry 6 needs a positive
                        // score.
                        switch (currentPhase) {
                            case 3: { setPhase(4); break; }
                            case 4: { setPhase(7); break; }
                            case 5: { setPhase(8); break; }
                            case 7:
                                boolean hasBonus = false;
                                for (int ci = 0; ci < bonusPoints.length; ++ci) {
                                    if (bonusPoints[ci] > 0) { hasBonus = true; break; }
                                }
                                if (!hasBonus) { typeText(34, buildLabel(21)); }
                                else { changeView(13, 2); }
                                break;
                            case 2:
                                if (hardModeUnlocked) {
                                    resetSelection();
                                    gameMode = 3;
                                    changeView(11, 5);
                                } else { typeText(34, "需要在对抗模式下，通关后开启。"); }
                                break;
                            case 6:
                                if (score <= 0) { typeText(34, buildLabel(20)); }
                                else { setPhase(12); }
                                break;
                            case 8: { setPhase(10); break; }
                            case 0: {
                                resetStory();
                                gameMode = 1;
                                changeView(14, 1);
                                break;
                            }
                            case 1: {
                                resetCounter();
                                gameMode = 2;
                                changeView(11, 5);
                                break;
                            }
                        }
                    } else if (animTicks == 53) {
                        // Loads saved progress for the selected mode and falls back to fresh state
                        // if loading fails. A difficulty other than 0 or 1 does nothing.
                        switch (difficulty) {
                            case 0: {
                                if (!loadProfile()) { resetStory(); }
                                gameMode = 1;
                                changeView(14, 1);
                                break;
                            }
                            case 1: {
                                if (!loadUnlocks()) { resetCounter(); }
                                gameMode = 2;
                                changeView(11, 5);
                                break;
                            }
                        }
                    } else if (animTicks >= 81 && animTicks <= 87) {
                        Image sa = null;
                        // texiaoback is loaded for every id from 81 to 87. Id 82 matches no case,
                        // so sa stays null and no frame is drawn for it.
                        Image sc = loadImage("texiaoback");

                        switch (animTicks) {
                            case 81: {
                                // The variant suffix is Main.nextRandom() modulo the variant
                                // count: 2 here and for guanlan, 3 for bsdunk and jinqiu.
                                sa = loadImage(new StringBuffer().append("shot").append(Main.nextRandom() % 2).toString());
                                break;
                            }
                            case 83: {
                                sa = loadImage("bsshot0");
                                break;
                            }
                            case 84: {
                                sa = loadImage(new StringBuffer().append("bsdunk").append(Main.nextRandom() % 3).toString());
                                break;
                            }
                            case 85: {
                                sa = loadImage(new StringBuffer().append("jinqiu").append(Main.nextRandom() % 3).toString());
                                break;
                            }
                            case 86: {
                                sa = loadImage(new StringBuffer().append("guanlan").append(Main.nextRandom() % 2).toString());
                                break;
                            }
                            case 87: {
                                sa = loadImage(new StringBuffer().append("guanlan").append(Main.nextRandom() % 2).toString());
                                break;
                            }
                        }

                        if (sa != null) {
                            animating = true;
                            for (int j = 0; j < 10; ++j) {
                                beginFrame();
                                // Anchor 3 is HCENTER|VCENTER, so both images are centred on (120,
                                // 130), with the overlay drawn on top.
                                screenGraphics.drawImage(sc, 120, 130, 3);
                                screenGraphics.drawImage(sa, 120, 130, 3);
                                presentFrame();
                                endFrame();
                            }
                            animating = false;
                        }
                    } else if (animTicks >= 22 && animTicks <= 23) {
                        int frame = 0;
                        switch (animTicks) {
                            case 22: frame = 0; break;
                            case 23: frame = 1; break;
                        }
                        // Runs until the banner sprite reports no further frame. The break leaves
                        // before endFrame, so the last frame is presented but not ended here.
                        while (true) {
                            beginFrame();
                            bannerSprite.setFrame(frame, false);
                            presentFrame();
                            if (!bannerSprite.advance()) {
                                // Restore the banner frame of the current menu entry
                                moveMenuCursor(0);
                                switch (animTicks) {
                                    case 23: unlock(52); break;
                                }
                                break;
                            }
                            endFrame();
                        }
                    } else if (animTicks >= 21 && animTicks <= 38) {
                        int frame = 0;
                        switch (animTicks) {
                            case 21: case 24: case 26: case 28:
                            case 30: case 32: case 34: case 36:
                                frame = 2;
                                break;
                            case 25: case 27: case 29: case 31:
                            case 33: case 35: case 37: case 38:
                                frame = 1;
                                break;
                        }
                        for (int ii = 0; ii < 10; ++ii) {
                            beginFrame();
                            backdrop.setFrame(frame, false);
                            backdrop.advance();
                            presentFrame();
                            endFrame();
                        }
                        if (frame == 2) {
                            backdrop.setFrame(0, false);
                        }
                        switch (animTicks) {
                            case 25: {
                                // The view change is not made here. It is applied by the
                                // pending-state check once the queue has drained.
                                pendingState = 3;
                                cursorY = -1;
                                break;
                            }
                            case 29: {
                                changeView(11, 6);
                                break;
                            }
                            case 31: {
                                enterNextScreen();
                                break;
                            }
                            case 34: {
                                // Ask for the phone number and upload the score
                                InputForm form = new InputForm("积分上传", "请输入您的手机号", "13", 11, 1, midlet, true);
                                String phone = form.waitForInput();
                                // A null or empty number skips the upload and falls back to phase
                                // 3. The break inside this block is what keeps setPhase(3) from
                                // also running after an upload starts.
                                if (phone != null && phone.length() > 0) {
                                    helperClass = new HttpFetcher(this,
                                            new StringBuffer()
                                            .append("http://scores.example/game/score.jsp?cellnum=")
                                            .append(phone).append("&&productid=").append(48).append("&&score=")
                                            .append(score).toString());
                                    helperClass.execute(1);
                                    changeView(-1, 1);
                                    break;
                                }
                                setPhase(3);
                                break;
                            }
                            case 35: case 37: {
                                pendingState = 3;
                                cursorY = -1;
                                break;
                            }
                        }
                    } else if (animTicks == 41 || animTicks == 42) {
                        // Worked numbers: for 41, bombs shows 4, 34 and 64 over the three frames
                        // and ends at 100. For 42 it shows 100, 70 and 40 and ends at 4. Every
                        // value stays inside the byte range.
                        bombs = (byte) (animTicks == 41 ? 4 : 100);
                        frameCounter++;
                        for (int j = 0; j < 3; ++j) {
                            beginFrame();
                            presentFrame();
                            endFrame();
                            bombs = (byte) (bombs + (animTicks == 41 ? 30 : -30));
                        }
                        bombs = (byte) (animTicks == 41 ? 100 : 4);
                    } else if (animTicks >= 61 && animTicks <= 61) {
                        switch (animTicks) {
                            case 61: case 63:
                                slideOffset = 100;
                                power = -30;
                                break;
                            case 62: case 64:
                                slideOffset = 0;
                                power = 30;
                                break;
                        }
                        for (int ii = 0; ii < 5; ++ii) {
                            beginFrame();
                            presentFrame();
                            slideOffset += power;
                            switch (animTicks) {
                                case 61: case 63:
                                    power += 6;
                                    break;
                                case 62: case 64:
                                    power -= 6;
                                    break;
                            }
                            endFrame();
                        }
                        switch (animTicks) {
                            case 61: case 63:
                                slideOffset = 0;
                                break;
                            case 62: case 64:
                                slideOffset = 100;
                                break;
                        }
                    } else if (animTicks == 65) {
                        // Over 20 frames the away team is re-rolled on frames 0 to 4, on frames 6,
                        // 8, 10 and 12, and on frames 15 and 18, so the changes slow before
                        // settling. availableItems must not be empty, or the modulo by zero throws
                        // ArithmeticException.
                        for (int ii = 0; ii < 20; ++ii) {
                            beginFrame();
                            if (ii < 5 || (ii < 14 && (ii % 2 == 0)) || (ii > 14 && (ii % 3 == 0))) {
                                int ci = Main.nextRandom() % availableItems.size();
                                awayTeamCode = (byte) ((Integer) availableItems.elementAt(ci)).intValue();
                            }
                            applyUnitStats(awayTeamCode, flashBands, ballBoundsCheck, ballCheck, 1);
                            presentFrame();
                            endFrame();
                        }
                        unlock(55);
                    } else if (animTicks == 55) {
                        // The loop stops on the first call where advance returns false, so that
                        // final state is not presented here before the view change.
                        while (dialogPanel.advance()) {
                            beginFrame();
                            presentFrame();
                            endFrame();
                        }
                        changeView(-1, 3);
                    } else if (animTicks == 56) {
                        for (int ii = 0; ii < 10; ++ii) {
                            beginFrame();
                            presentFrame();
                            endFrame();
                        }
                    } else if (animTicks == 66) {
                        changeView(-1, 3);
                    } else if (animTicks == 54) {
                        // flashBands[2] is set for every difficulty2. Only 1 and 2 play a sprite,
                        // and each do-while presents at least one frame. unlock(29) always
                        // follows.
                        flashBands[2] = 1;
                        switch (difficulty2) {
                            case 1: {
                                flashBands[0] = 2;
                                bannerSprite.setFrame(flashBands[0], true);
                                do {
                                    beginFrame();
                                    presentFrame();
                                    endFrame();
                                } while (bannerSprite.advance());
                                break;
                            }
                            case 2: {
                                flashBands[1] = 5;
                                dialogPanel.setFrame(flashBands[1], true);
                                do {
                                    beginFrame();
                                    presentFrame();
                                    endFrame();
                                } while (dialogPanel.advance());
                                break;
                            }
                        }
                        unlock(29);
                    } else if (animTicks == 58) {
                        // The clock animation presents at least one frame, then the gift dialog is
                        // hidden before bgmState picks how play resumes.
                        do {
                            beginFrame();
                            presentFrame();
                            endFrame();
                        } while (clockSprite.advance());
                        hideGiftDialog();
                        switch (bgmState) {
                            case 0: {
                                currentLabel = buildLabel(13);
                                clearSoftKeys();
                                animating = true;
                                boolean done = false;
                                // A modal loop inside tick that polls keys every frame. On the
                                // frame a key is seen, no frame is presented. Key 262144 resumes
                                // the music and sets resumeMode to 2; key 524288 sets resumeMode
                                // to 0 and goes to the menu.
                                while (!done) {
                                    beginFrame();
                                    drawConfirmDialog(screenGraphics);
                                    if (isKeyDown(262144)) {
                                        resumeMode = 2;
                                        playMusic(bonusLevel, -1);
                                        done = true;
                                    } else if (isKeyDown(524288)) {
                                        resumeMode = 0;
                                        exitToMenu();
                                        done = true;
                                    } else {
                                        presentFrame();
                                        endFrame();
                                    }
                                }
                                setRightSoftKey(-1, "暂停");
                                animating = false;
                                break;
                            }
                            case 1: {
                                playMusic(bonusLevel, -1);
                                break;
                            }
                            case 2: {
                                setPhase(3);
                                break;
                            }
                        }
                        // Cleared whichever bgmState branch ran.
                        hasSelection = false;
                    } else if (animTicks == 71 || animTicks == 72) {
                        // Nine bands: positions at 0..8, speeds at 9..17, step counters at 18..26
                        switch (animTicks) {
                            case 71: {
                                // flashBands must hold at least 27 entries. For 71, all nine bands
                                // start at 220 with speed -45; for 72 they start at 0 with speed
                                // 4.
                                for (int ii = 0; ii < 9; ++ii) {
                                    flashBands[ii] = 220;
                                    flashBands[9 + ii] = -45;
                                    flashBands[18 + ii] = 0;
                                }
                                break;
                            }
                            case 72: {
                                for (int ii = 0; ii < 9; ++ii) {
                                    flashBands[ii] = 0;
                                    flashBands[9 + ii] = 4;
                                    flashBands[18 + ii] = 0;
                                }
                                break;
                            }
                        }
                        for (int ii = 0; ii < 20; ++ii) {
                            beginFrame();
                            presentFrame();
                            for (int cc = 0; cc < 9; ++cc) {
                                // Bands are processed in ascending order, so this reads the
                                // counter already bumped earlier in the same frame. Band cc
                                // therefore starts moving on frame cc: band 1 on frame 1, band 8
                                // on frame 8.
                                if (cc == 0 || flashBands[18 + (cc - 1)] >= 2) {
                                    ++flashBands[18 + cc];
                                    flashBands[cc] += flashBands[9 + cc];
                                }
                            }
                            switch (animTicks) {
                                case 71: {
                                    for (int cc = 0; cc < 9; ++cc) {
                                        if (cc == 0 || flashBands[18 + (cc - 1)] >= 2) {
                                            flashBands[9 + cc] += 4;
                                        }
                                        // Worked numbers for band 0 under 71: 220, 175, 134, 97,
                                        // 64, 35, 10. The next step reaches -11 and is clamped to
                                        // 0 with speed 0, and it then stays at 0.
                                        if (flashBands[9 + cc] >= 0) { flashBands[9 + cc] = -1; }
                                        if (flashBands[cc] < 0) { flashBands[cc] = 0; flashBands[9 + cc] = 0; }
                                    }
                                    break;
                                }
                                case 72: {
                                    for (int cc = 0; cc < 9; ++cc) {
                                        if (cc == 0 || flashBands[18 + (cc - 1)] >= 2) {
                                            flashBands[9 + cc] += 4;
                                        }
                                        // Under 72 the speed is kept positive and grows by 4. Band
                                        // 0 goes 4, 12, 24, 40 and so on until it passes 220 and
                                        // is clamped there.
                                        if (flashBands[9 + cc] <= 0) { flashBands[9 + cc] = 1; }
                                        if (flashBands[cc] > 220) { flashBands[cc] = 220; flashBands[9 + cc] = 0; }
                                    }
                                    break;
                                }
                            }
                            endFrame();
                        }
                        // The final positions are forced after the loop, so bands that had not
                        // reached their end within the 20 frames still finish there.
                        switch (animTicks) {
                            case 71: {
                                for (int ii = 0; ii < 9; ++ii) { flashBands[ii] = 0; }
                                break;
                            }
                            case 72: {
                                for (int ii = 0; ii < 9; ++ii) { flashBands[ii] = 220; }
                                break;
                            }
                        }
                    }

                    // frameCounter is set to 1 while events remain. On the last event, the queued
                    // flag, animTicks and frameCounter are all cleared.
                    eventQueue.removeElementAt(0);
                    if (eventQueue.size() > 0) {
                        frameCounter = 1;
                    } else {
                        animationQueued = false;
                        animTicks = 0;
                        frameCounter = 0;
                    }
                    // Called after every event, so images and sprites loaded by its handler can be
                    // reclaimed before the next one loads.
                    System.gc();
                }
            }

            // Handle pending state changes
            if (pendingState >= 0 || cursorY >= 0) {
                changeView(pendingState, cursorY);
                pendingState = -1;
                cursorY = -1;
            }

            // State 2 plays the intro and moves to phase 3 within the same tick.
            switch (state) {
                case 14: loadResources(); break;
                case 2: {
                    playIntroAnimation();
                    setPhase(3);
                    break;
                }
                case 5: {
                    checkAnimationDone();
                    break;
                }
                case 6: updateState(); break;
                case 11: updateLogic(); break;
                case 12: checkLoadResult(); break;
                case 13: checkUploadResult(); break;
            }
        }

        frameCounter2++;
        tickHoldTimers();
    }

    /**
     * Fixed 240x320 layout. Anchor 1|16 centres the label horizontally at its top edge. The two
     * choices are anchored to the bottom-left and bottom-right corners, matching the keys polled
     * in the loop that draws this dialog.
     */
    private void drawConfirmDialog(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawString(currentLabel, 120, 160, 1 | 16);
        g.drawString("是", 1, 318, 4 | 32);
        g.drawString("否", 239, 318, 8 | 32);
    }

    /**
     * Keys 64 and 131072 both confirm the current entry. The second parameter is ignored.
     */
    private void handleMenuKey(int key, int unused) {
        switch (key) {
            case 64: case 131072: {
                unlock(23);
                break;
            }
            case 8192: { moveMenuCursor(-1); break; }
            case 16384: { moveMenuCursor(1); break; }
        }
    }

    /**
     * Inclusive hit boxes: 92..148 by 238..250 moves up, 92..148 by 286..298 moves down, and
     * 80..160 by 260..278 confirms. The confirm box lies between the two arrows and overlaps
     * neither.
     */
    private void handleMenuTouch(int x, int y) {
        if (x >= 92 && x <= 148 && y >= 238 && y <= 250) {
            moveMenuCursor(-1);
        } else if (x >= 92 && x <= 148 && y >= 286 && y <= 298) {
            moveMenuCursor(1);
        } else if (x >= 80 && x <= 160 && y >= 260 && y <= 278) {
            unlock(23);
        }
    }

    /**
     * The cursor wraps within 0..8, for example 0 minus 1 gives 8. Entries 1 to 3 show frames 11
     * to 13 while hard mode is locked and frames 3 to 5 once unlocked. Entry 0 maps to frame 2, so
     * frames 0 and 1 are only shown by the 22 and 23 transitions.
     */
    private void moveMenuCursor(int direction) {
        if (direction == -1) {
            currentPhase = (byte) (currentPhase - 1);
            if (currentPhase < 0) currentPhase = 8;
        } else if (direction == 1) {
            currentPhase = (byte) (currentPhase + 1);
            if (currentPhase > 8) currentPhase = 0;
        }
        if (!hardModeUnlocked && (currentPhase == 1 || currentPhase == 2 || currentPhase == 3)) {
            bannerSprite.setFrame(currentPhase + 10, true);
        } else {
            bannerSprite.setFrame(currentPhase + 2, true);
        }
    }

    private void drawMenuBackground(Graphics g) {
        g.drawImage(backgroundImage, 120, 160, 3);
        g.drawImage(cornerImage, 238, 2, 24);
        bannerSprite.drawAt(g, 120, 160);
    }

    /**
     * The second parameter is ignored, and subStates other than 0 and 3 drop the key.
     */
    private void handleStageKey(int key, int y) {
        switch (subState) {
            case 0: handleMainScreenKey(key); break;
            case 3: handleSetupKey(key); break;
        }
    }

    /**
     * Only subState 0 in game mode 3 reacts: a queued animation flag is cleared here and one frame
     * is presented.
     */
    private void checkAnimationDone() {
        switch (subState) {
            case 0: {
                if (gameMode == 3 && animationQueued) {
                    animationQueued = false;
                    presentFrame();
                }
                break;
            }
        }
    }

    private void paintStage(Graphics g) {
        switch (subState) {
            case 0: drawMainScreen(g); break;
            case 3: drawMenu(g); break;
        }
    }

    /**
     * In subState 1, keys are ignored while exitRequested is set. Without a selection, 524288
     * pauses instead of reaching onKeyPress. In subState 3, any key calls unlock(72) and then
     * unlock(31).
     */
    private void handleKeyPress(int key, int repeat) {
        switch (subState) {
            case 3: unlock(72); unlock(31); break;
            case 1: {
                if (hasSelection) {
                    if (exitRequested) return;
                    handleMenuKey2(key, repeat);
                } else {
                    if (exitRequested) return;
                    if (key == 524288) { pauseGame(); return; }
                    onKeyPress(key, repeat);
                }
                break;
            }
            case 2: {
                if (key == 524288) {
                    setupPlay();
                    lastY++;
                    // lastY is incremented before use, so the first call passes 1.
                    setDribbleIndex(lastY);
                    pendingState = -1;
                    cursorY = 1;
                    // The track number is offset by backgroundIndex, for example backgroundIndex 1
                    // selects track 6.
                    playMusic(6 + (backgroundIndex - 1), -1);
                }
                break;
            }
            case 4: {
                switch (key) {
                    case 262144: {
                        charIndex++;
                        // charIndex runs 1..8 on screen with label 23 + charIndex, so 1 shows
                        // label 24 and 8 shows label 31. Passing 8 saves and starts the game.
                        // Outside game modes 1 to 3 it falls through to runRound with charIndex 9.
                        if (charIndex > 8) {
                            bonusEnabled = true;
                            writeSaveData();
                            switch (gameMode) {
                                case 1: case 2: case 3: {
                                    startGame2();
                                    pendingState = -1;
                                    cursorY = 1;
                                    return;
                                }
                            }
                        }
                        runRound(true);
                        buzzerSprite.setFrame(charIndex, true);
                        currentLabel = buildLabel(23 + charIndex);
                        lastKey = 0;
                        cursorTicks = 0;
                        cursorTime = getTime();
                        break;
                    }
                    case 524288: {
                        // Skipping sets bonusEnabled and musicOn in every game mode, but only
                        // modes 1 to 3 start the game. Unlike the path past the last step, this
                        // path does not call writeSaveData.
                        switch (gameMode) {
                            case 1: case 2: case 3: {
                                startGame2();
                                pendingState = -1;
                                cursorY = 1;
                                break;
                            }
                        }
                        bonusEnabled = true;
                        musicOn = true;
                        break;
                    }
                }
                break;
            }
        }
    }

    private void handleKeyRelease(int key, int repeat) {
        switch (subState) {
            case 3: unlock(72); unlock(31); break;
            case 1: {
                if (hasSelection) {
                    if (exitRequested) return;
                } else {
                    if (exitRequested) return;
                    // Only in subState 1 without a selection. A release with key in 15..65 and the
                    // second value in 65..95 acts as onKeyPress(0, 49). A release with the second
                    // value in 102..132 acts as onKeyPress(0, 48). Any other release does nothing.
                    if (key >= 15 && key <= 65 && repeat >= 65 && repeat <= 95) {
                        onKeyPress(0, 49);
                    } else if (key >= 15 && key <= 65 && repeat >= 102 && repeat <= 132) {
                        onKeyPress(0, 48);
                    }
                }
                break;
            }
            case 4: break;
            case 2: break;
        }
    }

}
