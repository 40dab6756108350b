package view;

import game.graphics.Sprite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import main.Main;

/**
 * One canvas serves every screen. state picks the painter in paint, and subState picks the step
 * within it. Nearly all game data is held in static fields.
 */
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
    private static Graphics screenGraphics;
    private static String currentLabel;
    private static int artLoadStep;
    private static int artUnloadStep;
    public static final Font smallFont;
    private static Image cornerImage;
    private static Image backgroundImage2;
    private static Image bgImage;
    private static Image iconImage2;
    private static Image iconImage3;
    private static Image iconImage4;
    private static Image iconImage5;
    private static Image barCapImage;
    private static Image coinImage;
    private static Image digitFillImage;
    private static Image ballImage;
    private static Image bombImage;
    private static Image[] frameImages;
    private static Image[] archerFrames;
    private static Image[] badgeImages;
    private static Sprite clockSprite;
    private static Sprite buzzerSprite;
    private static Sprite bannerSprite;
    private static Sprite dialogPanel;
    private static int[] flashBands;
    private static String[] labels;
    private static boolean fullPlay;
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
    public static byte awaySlot;
    public static byte[] ballPositionData;
    public static boolean hasSelection;
    public static boolean animating2;
    public static boolean battleWon;
    private static byte difficulty;
    private static byte bgmState;
    private static byte charIndex;
    private static byte bombs;
    public static int clutchTimer;
    public static int clutchShotType;
    public static int clutchShotCount;
    public static int clutchTeamIndex;
    public static int[] maxValues;
    public static int[] currentValues;
    public static int[][] grid2;
    private static HttpFetcher helperClass;
    private static String[] leftColumn;
    private static String[] rankLabels;
    public static int score;
    public static int[] bonusPoints;
    public static int frameCounter2;
    private static int shakeTimer;
    public static MIDlet midlet;
    public static boolean isPaused;
    public int stageValue;
    private long lastTick;
    public int tickTotal;
    private Actor[] actors;
    public static int homeIndex;
    public static int awayIndex;
    private Image frameImage;
    private int activeSlot;
    public static boolean ballLocked;
    public static boolean busy;
    public static boolean firstPass;
    public static int flashStyle;
    public static int flashLevel;
    private static boolean destroyed;
    private static String[] stringTable;
    private int decodedCount = 0;
    private Image logoImage;
    private int frameTime;
    private long startTime;
    private static int lifecycleState;

    private void updateState() {
        switch (subState) {
            case 1:
                if (GameCanvas.hasSelection) {
                    // While paused, the banner and dialog animations stop. A pending exit opens
                    // the gift dialog once and then clears the flag.
                    if (exitRequested) {
                        this.showGiftDialog();
                        exitRequested = false;
                        return;
                    } else {
                        return;
                    }
                }
                bannerSprite.nextFrame();
                if (dialogPanel != null) {
                    dialogPanel.nextFrame();
                    return;
                }
                return;
            case 2:
                bannerSprite.nextFrame();
                return;
            case 4:
                buzzerSprite.nextFrame();
                switch (charIndex) {
                    case 6:
                        // Frame step 11 of the buzzer animation triggers the ball state, which is
                        // 4 for character 6 and 10 for character 7.
                        if (buzzerSprite.getFrameStep() == 11) {
                            this.setBallState(4);
                            return;
                        }
                        return;
                    case 7:
                        if (buzzerSprite.getFrameStep() == 11) {
                            this.setBallState(10);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    private void paintStage2(Graphics graphics) {
        switch (subState) {
            case 1:
                if (GameCanvas.hasSelection) {
                    if (exitRequested) {
                        return;
                    }
                    this.drawPause(graphics);
                    return;
                }
                // While the gift dialog is pending, this frame neither advances the game nor draws
                // it.
                if (exitRequested) return;
                long currentTime = this.getTime();
                // Elapsed time is measured from the previous frame, and lastTick is reset at once
                // so the next frame measures from here.
                long l = currentTime - this.lastTick;
                this.lastTick = currentTime;
                this.addTicks((int)l);
                this.updateGame((int)l, 125);
                try {
                    this.drawHud(graphics);
                    this.paintScene(graphics);
                    // The clip is reset after the scene and again after the overlay, so the HUD
                    // and the markers are never cut by a clip left over from the calls before
                    // them.
                    graphics.setClip(0, 0, 240, 320);
                    this.drawProgress(graphics);
                    this.drawStatusBars(graphics);
                    this.drawScores(graphics);
                    this.drawTimer(graphics);
                    this.drawOverlay(graphics);
                    graphics.setClip(0, 0, 240, 320);
                    // Turn markers show only when neither side is in a special play. Frame 1 marks
                    // the home side's turn and frame 2 the other side's.
                    if (!this.isSpecialPlay(homeIndex) && !this.isSpecialPlay(awayIndex)) {
                        if (this.activeSlot == homeIndex) {
                            graphics.drawImage(frameImages[1], 15, 101, 20);
                        } else {
                            graphics.drawImage(frameImages[2], 15, 101, 20);
                        }
                        // The arrow bobs by 2 pixels, with top y at 94 on even frames and 96 on
                        // odd ones.
                        graphics.drawImage(frameImages[0], 40, 101 - (frameCounter2 % 2 == 0 ? 7 : 5), 1 | 16);
                        // A second marker at y 64 appears once the home value reaches its maximum.
                        if (currentValues[homeIndex] >= maxValues[homeIndex]) {
                            graphics.drawImage(frameImages[3], 15, 64, 20);
                            graphics.drawImage(frameImages[0], 40, 64 - (frameCounter2 % 2 == 0 ? 7 : 5), 1 | 16);
                        }
                    }
                    this.drawFooter(graphics);
                    return;
                }
                catch (Exception exception) {
                    return;
                }
            case 2:
                this.drawHud(graphics);
                this.drawStatusBars(graphics);
                this.drawScores(graphics);
                this.drawTimer(graphics);
                bannerSprite.draw(graphics);
                this.drawFooter(graphics);
                graphics.setColor(16777215);
                graphics.drawString("中场休息", 120, 160, 1 | 16);
                return;
            case 3:
                this.drawPressAnyKey(graphics);
                return;
            case 4:
                this.advanceAnim(100);
                this.drawHud(graphics);
                graphics.setClip(0, 0, 240, 320);
                this.drawFooter(graphics);
                this.drawStatusBars(graphics);
                this.drawScores(graphics);
                this.drawTimer(graphics);
                int xMaster = this.getTotalGames();
                int yMaster = this.getWins();
                this.actors[this.actors.length - 1].draw(graphics, xMaster, yMaster);
                buzzerSprite.drawWithImage(graphics, frameImage);
                // Characters 6 and 7 use the home turn marker, and character 8 uses the other one.
                if (charIndex == 6 || charIndex == 7) {
                    graphics.drawImage(frameImages[1], 15, 101, 20);
                    graphics.drawImage(frameImages[0], 40, 101 - (frameCounter2 % 2 == 0 ? 7 : 5), 1 | 16);
                } else if (charIndex == 8) {
                    graphics.drawImage(frameImages[2], 15, 101, 20);
                    graphics.drawImage(frameImages[0], 40, 101 - (frameCounter2 % 2 == 0 ? 7 : 5), 1 | 16);
                }
                this.drawFramedPanel(graphics, 3, 244, 234, 57, 100);
                this.drawTypewriterText(graphics, currentLabel, 120, 272, 200, 46, 2697271, 15793920, false, false);
                return;
            default:
                return;
        }
    }

    private void handleMenuKey2(int keyCode, int mode) {
        switch (keyCode) {
            case 131072: 
            case 262144: {
                // The confirmed choice shows its frame offset by 3, so choices 0..2 use frames
                // 3..5.
                clockSprite.setFrame(bgmState + 3, false);
                this.unlock(58);
                break;
            }
            case 8192: {
                // The + 3 keeps the operand non-negative, because Java's % keeps the sign, so 0
                // wraps to 2.
                bgmState = (byte)((bgmState - 1 + 3) % 3);
                clockSprite.setFrame(bgmState, false);
                return;
            }
            case 16384: {
                bgmState = (byte)((bgmState + 1) % 3);
                clockSprite.setFrame(bgmState, false);
                return;
            }
            case 524288: {
                GameCanvas.hasSelection = false;
            }
        }
    }

    private void drawPause(Graphics graphics) {
        this.drawHud(graphics);
        this.drawStatusBars(graphics);
        this.drawScores(graphics);
        this.drawTimer(graphics);
        this.drawFramedPanel(graphics, 60, 99, 120, 86, bombs);
        // The clock is hidden on tick 41 of a queued animation, which gives one blank frame.
        if (animationQueued && animTicks == 41) return;
        clockSprite.draw(graphics);
    }

    private void handleOptionKey(int keyCode, int mode) {
        switch (keyCode) {
            case 131072: 
            case 262144: {
                this.unlock(53);
                break;
            }
            case 8192: {
                // Same wrap as the music setting, over two values, so 0 goes back to 1.
                difficulty = (byte)((difficulty - 1 + 2) % 2);
                bannerSprite.setFrame(difficulty, false);
                return;
            }
            case 16384: {
                difficulty = (byte)((difficulty + 1) % 2);
                bannerSprite.setFrame(difficulty, false);
                return;
            }
            case 524288: {
                this.unlock(25);
            }
        }
    }

    private void drawTeamSelect(Graphics graphics) {
        this.drawBackdrop(graphics);
        // Ticks 21..38 of a queued animation show only the backdrop. On ticks 41..42 the banner is
        // neither drawn nor advanced.
        if (!animationQueued || animTicks < 21 || animTicks > 38) {
            this.drawHeader(graphics);
            this.drawFramedPanel(graphics, 60, 60, 120, 190, bombs);
            if (!animationQueued || animTicks < 41 || animTicks > 42) {
                bannerSprite.drawAt(graphics, 120, 155);
                bannerSprite.nextFrame();
            }
        }
    }

    private void handleStartKey(int keyCode, int mode) {
        switch (keyCode) {
            case 131072: 
            case 262144: {
                // Only subState 0 starts the move to state 3. The cursor is parked at -1.
                switch (subState) {
                    case 0: {
                        pendingState = 3;
                        cursorY = -1;
                    }
                }
                return;
            }
            case 524288: {
                this.unlock(35);
            }
        }
    }

    private void checkLoadResult() {
        switch (subState) {
            case 1: {
                // This polls once per call and returns while the result is still 0. The helper is
                // released once it answers, and a null body leaves the view unchanged.
                if (helperClass.getResult() == 0) return;
                String string = helperClass.getBody();
                helperClass = null;
                if (string == null) {
                    return;
                }
                this.parseRanking(string);
                this.changeView(-1, 2);
                return;
            }
            case 0: {
                return;
            }
        }
    }

    private void drawTextMenu(Graphics graphics) {
        this.drawBackdrop(graphics);
        // The content is hidden during ticks 21..38 of a queued animation, and only the backdrop
        // is drawn.
        if (animationQueued && animTicks >= 21 && animTicks <= 38) {
            return;
        }
        this.drawHeader(graphics);
        switch (subState) {
            case 1: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                // Subtraction binds tighter than the shift, so this gives the left edge of the
                // centred image. A width of 160 gives 40.
                int n2 = 240 - GameCanvas.archerFrames[0].getWidth() >> 1;
                graphics.drawString(currentLabel, 120, 54, 1 | 16);
                for (int n = 0; n < labels.length; ++n) {
                    graphics.drawString(labels[n], 120, 188 + 30 * n, 1 | 16);
                }
                graphics.drawImage(GameCanvas.archerFrames[0], 120, 92, 1 | 16);
                // The lit bar is revealed in eighths and loops every 8 frames, because the count
                // is taken modulo 8.
                graphics.setClip(n2, 92, frameCounter2 % 8 * GameCanvas.archerFrames[0].getWidth() / 8, GameCanvas.archerFrames[0].getHeight());
                graphics.drawImage(GameCanvas.archerFrames[1], 120, 92, 1 | 16);
                return;
            }
            case 0: {
                return;
            }
            case 2: {
                this.drawFramedPanel(graphics, 14, 54, 212, 225, 100);
                graphics.setClip(0, 0, 240, 320);
                this.drawShadowText(graphics, currentLabel, 120, 70, 1 | 16);
                for (int i = 0; i < 3; ++i) {
                    this.drawShadowText(graphics, "" + (i + 1), 28, 100 + 28 * i, 1 | 16);
                    this.drawShadowText(graphics, GameCanvas.leftColumn[i], 108, 100 + 28 * i, 1 | 16);
                    this.drawShadowText(graphics, GameCanvas.rankLabels[i], 198, 100 + 28 * i, 1 | 16);
                }
                for (int i = 0; i < labels.length; ++i) {
                    this.drawShadowText(graphics, labels[i], 120, 200 + 30 * i, 1 | 16);
                }
                return;
            }
        }
    }

    private void handleResultKey(int keyCode, int mode) {
        switch (keyCode) {
            case 262144: {
                // Only subState 2 reacts, which sets pendingState to -1 with the cursor at 3.
                switch (subState) {
                    case 2: {
                        pendingState = -1;
                        cursorY = 3;
                    }
                }
                return;
            }
            case 524288: {
                this.unlock(37);
            }
        }
    }

    private void checkUploadResult() {
        switch (subState) {
            case 1: {
                if (helperClass.getResult() == 0) return;
                String string = helperClass.getBody();
                helperClass = null;
                // n stays at -1 when there is no body. Only a parsed result of exactly 0 selects
                // the label 10 text; everything else gets label 8.
                int n = -1;
                if (string != null) {
                    n = this.parseResult(string);
                }
                this.changeView(-1, 2);
                GameCanvas.currentLabel = buildLabel(22);
                this.setLeftSoftKey(-1, "上传");
                this.setRightSoftKey(-1, "返回");
                if (n == 0) {
                    this.typeText(34, buildLabel(10));
                    return;
                }
                this.typeText(34, buildLabel(8));
                return;
            }
            case 0: {
                return;
            }
        }
    }

    private void drawTeamGrid(Graphics graphics) {
        this.drawBackdrop(graphics);
        if (animationQueued && animTicks >= 21 && animTicks <= 38) {
            return;
        }
        this.drawHeader(graphics);
        switch (subState) {
            case 1: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                int n2 = 240 - GameCanvas.archerFrames[0].getWidth() >> 1;
                graphics.drawString(currentLabel, 120, 54, 1 | 16);
                for (int n = 0; n < labels.length; ++n) {
                    graphics.drawString(labels[n], 120, 188 + 30 * n, 1 | 16);
                }
                graphics.drawImage(GameCanvas.archerFrames[0], 120, 92, 1 | 16);
                // The reveal loops every 8 frames, the same as the text menu.
                graphics.setClip(n2, 92, frameCounter2 % 8 * GameCanvas.archerFrames[0].getWidth() / 8, GameCanvas.archerFrames[0].getHeight());
                graphics.drawImage(GameCanvas.archerFrames[1], 120, 92, 1 | 16);
                return;
            }
            case 0: {
                return;
            }
            case 2: {
                for (int k = 0; k < bonusPoints.length; ++k) {
                    int state = bonusPoints[k] <= 0 ? 0 : 1;
                    // Badges are laid out in two columns at x 60 and 180, with rows 98 pixels
                    // apart. For example, k = 3 is drawn at (180, 184). The lit frame and the
                    // badge appear only for positive bonus points.
                    graphics.drawImage(archerFrames[state], 60 + 120 * (k % 2), 86 + 98 * (k / 2), 3);
                    if (state != 1) continue;
                    graphics.drawImage(badgeImages[k], 60 + 120 * (k % 2), 78 + 98 * (k / 2), 3);
                }
                this.drawTypewriterText(graphics, currentLabel, 120, 260, 220, 80, 2697271, 15793920, true, false);
            }
        }
    }

    private void updateLogic() {
        switch (subState) {
            case 5: {
                // Each step of a load runs on its own frame, keyed by frameCounter2. Step 8 ends
                // the load, which matches the eight-part progress bar.
                switch (frameCounter2) {
                    case 1: {
                        loadTeamStats();
                        break;
                    }
                    case 8: {
                        this.changeView(subState, 0);
                        return;
                    }
                }
                break;
            }
            case 6: {
                switch (frameCounter2) {
                    case 1: {
                        this.initMatch(true);
                        if (gameMode == 1) {
                            loadTeamStats();
                            difficulty2 = 2;
                        } else if (gameMode == 2) {
                            Main.mode = homeTeamCode;
                        } else if (gameMode == 3) {
                            // Picks are in the range 0..32, and dividing by 3 gives a team of
                            // 0..10. For example, picks 7 and 8 both give team 2, so that team
                            // becomes the home side.
                            int i = 0;
                            for (int n = 0; n < 3; ++n) {
                                int team = ballPositionData[n] / 3;
                                for (int n2 = n + 1; n2 < 3; ++n2) {
                                    if (team != ballPositionData[n2] / 3) continue;
                                    i = 1;
                                    Main.mode = (byte)team;
                                    break;
                                }
                            }
                            // no two picks share a team: take one of the picks at random
                            if (i == 0) {
                                Main.mode = (byte)(ballPositionData[Main.nextRandom() % 3] / 3);
                            }
                        }
                        switch (gameMode) {
                            case 1: {
                                // The level is homeRating + 1 up to a rating of 4, so rating 4
                                // gives level 5. Any rating of 5 or more jumps straight to level
                                // 10.
                                Main.level = (byte)(homeRating + 1);
                                if (homeRating >= 5) {
                                    Main.level = 10;
                                }
                                break;
                            }
                            case 2: {
                                Main.level = awayTeamCode;
                                break;
                            }
                            case 3: {
                                for (int n2 = 0; n2 < 3; ++n2) {
                                    // The away picks fill slots 3..5 with values in the same range
                                    // as the home picks, 0..32.
                                    ballPositionData[3 + n2] = (byte)(Main.nextRandom() % 33);
                                }
                                Main.level = (byte)(Main.nextRandom() % 11);
                            }
                        }
                        System.out.println("logic_load HomeTeam=" + Main.mode + "; AwayTeam=" + Main.level);
                        break;
                    }
                    case 2: {
                        this.initPlayers(Main.mode, Main.level);
                        break;
                    }
                    case 3: {
                        this.loadPlayerArt();
                        break;
                    }
                    case 5: {
                        this.changeBackground();
                        break;
                    }
                    case 6: {
                        // The reference is dropped before the new 120-entry array is allocated, so
                        // the old array can be reclaimed during the allocation.
                        flashBands = null;
                        flashBands = new int[120];
                        break;
                    }
                    case 7: {
                        this.loadCourtAssets();
                        break;
                    }
                    case 8: {
                        this.loadScoreAssets();
                        // With both bonusEnabled and musicOn off, the game goes to view 4 instead
                        // of starting. For a mode outside 1..3, control falls through to the
                        // generic step-8 change below.
                        if (!bonusEnabled && !musicOn) {
                            this.changeView(subState, 4);
                            return;
                        }
                        switch (gameMode) {
                            case 1: 
                            case 2: 
                            case 3: {
                                this.startGame2();
                                this.changeView(subState, 1);
                                return;
                            }
                        }
                    }
                }
                break;
            }
        }
        // Substates other than 5, and step 8 when no branch above returned, leave through view -1.
        if (frameCounter2 == 8) {
            this.changeView(subState, -1);
        }
    }

    private void drawProgressBar(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        int n = 240 - GameCanvas.archerFrames[0].getWidth() >> 1;
        graphics.drawImage(GameCanvas.archerFrames[0], 120, 150, 1 | 16);
        // Multiplying before dividing keeps small counts from truncating to zero. With a width of
        // 160, step 3 clips 60 pixels, and step 8 reveals the full bar.
        graphics.setClip(n, 150, frameCounter2 * GameCanvas.archerFrames[0].getWidth() / 8, GameCanvas.archerFrames[0].getHeight());
        graphics.drawImage(GameCanvas.archerFrames[1], 120, 150, 1 | 16);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawString(currentLabel, 120, 256, 1 | 16);
    }

    private void loadResources() {
        switch (subState) {
            case 1: {
                this.runScripts(loadScripts("/s.s", homeRating));
                this.changeView(11, 6);
                return;
            }
            case 2: {
                this.runScripts(loadScripts("/s.s", 6));
                this.unlock(7);
                // The unlock, the full-play flag and the 100 points are all set before
                // saveProfile, so the saved profile includes them.
                fullPlay = true;
                score += 100;
                this.saveProfile();
                pendingState = 3;
                cursorY = -1;
                return;
            }
        }
    }

    protected final void paint(Graphics graphics) {
        // Until the lifecycle reaches 1, only the logo is shown. The twenty table entries are
        // decoded across twenty frames, one per frame.
        if (lifecycleState < 1) {
            // decode one table entry per frame while the logo is shown
            if (this.decodedCount < 20) {
                GameCanvas.stringTable[this.decodedCount] = this.decodeString(GameCanvas.stringTable[this.decodedCount]);
                ++this.decodedCount;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(16777215);
            if (this.logoImage != null) {
                graphics.drawImage(this.logoImage, this.getWidth() / 2, this.getHeight() / 2, 3);
            }
            return;
        }
        // The Graphics of the current frame is kept for drawing done outside paint.
        GameCanvas.screenGraphics = graphics;
        graphics.setFont(smallFont);
        if (destroyed) {
            return;
        }
        // While an animation is queued, the frame where frameCounter is 1 is skipped entirely,
        // soft keys included. Any other non-zero count keeps advancing.
        if (animationQueued) {
            if (frameCounter == 1) {
                ++frameCounter;
                return;
            }
            if (frameCounter > 0) {
                ++frameCounter;
            }
        }
        // Screen painting runs only while not animating and while ballLocked is set. The soft
        // keys, the wipe and the shake below are applied in every case.
        if (!animating && ballLocked) {
            switch (state) {
                case 10: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    graphics.drawString(currentLabel, 120, 160, 1 | 16);
                    // The two labels sit at the bottom-left and bottom-right corners, above the
                    // soft keys.
                    graphics.drawString("是", 1, 318, 4 | 32);
                    graphics.drawString("否", 239, 318, 8 | 32);
                    break;
                }
                case 6: {
                    this.paintStage2(graphics);
                    break;
                }
                case 5: {
                    this.paintStage(graphics);
                    break;
                }
                case 13: {
                    this.drawTeamGrid(graphics);
                    break;
                }
                case 8: {
                    graphics.drawImage(backgroundImage2, 0, 0, 20);
                    this.drawFooter(graphics);
                    this.drawTypewriterText(graphics, currentLabel, 120, 160, 236, 280, 2697271, 15793920, true, false);
                    break;
                }
                case 14: {
                    graphics.drawImage(backgroundImage2, 0, 0, 20);
                    break;
                }
                case 4: {
                    this.drawTeamSelect(graphics);
                    break;
                }
                case 3: {
                    this.drawMenuBackground(graphics);
                    break;
                }
                case 11: {
                    this.drawProgressBar(graphics);
                    break;
                }
                case 12: {
                    this.drawTextMenu(graphics);
                    break;
                }
                case 0: {
                    // splash sequence: logos are swapped by elapsed time and loaded ahead of use
                    long currentTime = System.currentTimeMillis();
                    long elapsed = currentTime - this.lastTick;
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 240, 320);
                    // Timeline: the corner image shows below 1900 ms, the second set from 1900 ms,
                    // the last pair from 3900 ms, and the phase changes at 5900 ms. Each image is
                    // loaded about a second before it is shown. The null checks make each load
                    // happen once.
                    if (elapsed >= 5900L) {
                        this.setPhase(1);
                        break;
                    }
                    if (elapsed >= 3900L) {
                        graphics.drawImage(iconImage4, 120, 40, 1 | 16);
                        graphics.drawImage(iconImage5, 120, 270, 1 | 16);
                        break;
                    }
                    if (elapsed >= 1900L) {
                        graphics.drawImage(bgImage, 20, 20, 20);
                        graphics.drawImage(iconImage2, 120, 115, 1 | 16);
                        graphics.drawImage(iconImage3, 210, 300, 8 | 32);
                        if (elapsed >= 2900L) {
                            if (iconImage4 == null) {
                                iconImage4 = this.loadImage("lg3v3");
                            }
                            if (iconImage5 == null) {
                                iconImage5 = this.loadImage("lgkfc");
                            }
                        }
                        break;
                    }
                    graphics.drawImage(cornerImage, 120, 160, 3);
                    if (elapsed < 200L) break;
                    if (bgImage == null) {
                        bgImage = this.loadImage("lgbbx");
                    }
                    if (iconImage2 == null) {
                        iconImage2 = this.loadImage("lgsuiqu");
                    }
                    if (iconImage3 == null) {
                        iconImage3 = this.loadImage("lgcp");
                    }
                    break;
                }
                case 1: 
                case 7: {
                    this.drawConfirmDialog(graphics);
                }
            }
        }
        graphics.setClip(0, 0, 240, 320);
        this.drawSoftKeys(graphics);
        graphics.setColor(0);
        // Wipe transition. While firstPass is set, the black shapes grow with flashLevel. At 8,
        // style 2 gives fifteen 16-pixel bars that tile the 240-pixel width, style 1 gives a
        // 240-wide centre band, and style 3 sweeps 184 degrees per arc.
        if (busy) {
            if (firstPass) {
                switch (flashStyle) {
                    case 2: {
                        for (int i = 0; i < 15; ++i) {
                            graphics.fillRect(8 + 16 * i - flashLevel, 0, 2 * flashLevel, 320);
                        }
                        break;
                    }
                    case 0: {
                        for (int i = 14; i >= 0; --i) {
                            graphics.fillRect(16 * i, 0, 2 * flashLevel, 320);
                        }
                        break;
                    }
                    case 1: {
                        graphics.fillRect(120 - 15 * flashLevel, 0, 30 * flashLevel, 320);
                        break;
                    }
                    case 3: {
                        graphics.fillArc(0, -160, 240, 320, 180, 23 * flashLevel);
                        graphics.fillArc(0, 160, 240, 320, 0, 23 * flashLevel);
                        graphics.fillArc(-120, 0, 240, 320, 270, 23 * flashLevel);
                        graphics.fillArc(120, 0, 240, 320, 90, 23 * flashLevel);
                        break;
                    }
                }
            } else {
                switch (flashStyle) {
                    case 2: {
                        for (int i = 0; i < 15; ++i) {
                            graphics.fillRect(8 + 16 * i - (8 - flashLevel), 0, 2 * (8 - flashLevel), 320);
                        }
                        break;
                    }
                    case 0: {
                        for (int i = 14; i >= 0; --i) {
                            graphics.fillRect(16 * i, 0, 2 * (8 - flashLevel), 320);
                        }
                        break;
                    }
                    case 1: {
                        graphics.fillRect(120 - 15 * (8 - flashLevel), 0, 30 * (8 - flashLevel), 320);
                        break;
                    }
                    case 3: {
                        graphics.fillArc(0, -160, 240, 320, 180, 23 * (8 - flashLevel));
                        graphics.fillArc(0, 160, 240, 320, 0, 23 * (8 - flashLevel));
                        graphics.fillArc(-120, 0, 240, 320, 270, 23 * (8 - flashLevel));
                        graphics.fillArc(120, 0, 240, 320, 90, 23 * (8 - flashLevel));
                        break;
                    }
                }
            }
        }
        // screen shake: the hundreds digit of the timer selects the pattern
        if (shakeTimer >= 301) {
            if (shakeTimer % 4 == 1) {
                artLoadStep = 2;
                artUnloadStep = 2;
            } else if (shakeTimer % 4 == 2) {
                artLoadStep = -2;
                artUnloadStep = 2;
            } else if (shakeTimer % 4 == 3) {
                artLoadStep = -2;
                artUnloadStep = -2;
            } else if (shakeTimer % 4 == 0) {
                artLoadStep = 2;
                artUnloadStep = -2;
            }
            ++shakeTimer;
            if (shakeTimer > 310) {
                shakeTimer = 0;
                artLoadStep = 0;
                artUnloadStep = 0;
            }
        } else if (shakeTimer >= 201) {
            artLoadStep = shakeTimer % 2 == 0 ? -3 : 3;
            artUnloadStep = shakeTimer % 2 == 0 ? -3 : 3;
            ++shakeTimer;
            if (shakeTimer > 210) {
                shakeTimer = 0;
                artLoadStep = 0;
                artUnloadStep = 0;
            }
        } else if (shakeTimer >= 101) {
            artUnloadStep = shakeTimer % 2 == 0 ? -2 : 2;
            ++shakeTimer;
            if (shakeTimer > 110) {
                shakeTimer = 0;
                artLoadStep = 0;
                artUnloadStep = 0;
            }
        } else if (shakeTimer >= 1) {
            artLoadStep = shakeTimer % 2 == 0 ? -2 : 2;
            ++shakeTimer;
            if (shakeTimer > 10) {
                shakeTimer = 0;
                artLoadStep = 0;
                artUnloadStep = 0;
            }
        }
    }
}
