package view;

import game.graphics.BitmapFont;
import game.graphics.Element;
import game.graphics.SpriteData;
import main.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static int frameCounter;
    public static byte fontHeight;
    private static Image bombImage;
    private static Image cardImage1;
    private static Element buzzerSprite;
    private static Element bannerSprite;
    private static Element dialogPanel;
    private static Element[] ballCheck;
    private static Element[] defenderArray;
    private static SpriteData imageBank;
    private static int[] flashBands;
    private static String[] labels;
    private static boolean initFlag;
    private static byte gameMode;
    public static byte difficulty2;
    public static byte homeRating;
    public static byte count;
    public static byte awaySlot;
    public static boolean animating2;
    public static boolean battleWon;
    public static boolean dirty;
    private static int flagCount;
    public static int animTick;
    public static int clutchTimer;
    public static int clutchShotType;
    public static int clutchShotCount;
    public static int clutchTeamIndex;
    public static int[] maxValues;
    public static int[] currentValues;
    public static int[][] grid2;
    public static int score;
    public static int[] bonusPoints;
    public int active;
    private int columnIndex;
    private int holdMode;
    private int countdown;
    private boolean boolHold;
    private boolean clockRunning;
    private int elapsedTime2;
    private int hitCount;
    private int frameIndex;
    private int animStep;
    public int lastX;
    private int keyStateA;
    private int keyStateB;
    private int keyStateC;
    private int keyStateD;
    private int keyStateE;
    private int keyStateF;
    private int keyStateG;
    private int keyStateH;
    private int keyStateI;
    private int repeatState;
    private int repeatKey;
    private int cameraTime;
    private int lockTimer;
    private int cursorHold;
    public int gameClockMs;
    public int holdTicks;
    public int dragTicks;
    public int focusIndex;
    public int dribbleIndex;
    private int[] drawOrder;
    private Sprite[] actors;
    private Fighter activeDefender;
    protected Fighter[] playerGroups;
    public static int homeIndex;
    public static int awayIndex;
    public static int userTeamIndex;
    public static int offenseTeam;
    private BitmapFont defaultStyle;
    public static boolean looseBall;
    public static int eventCode;
    public static boolean eventFlag;
    private static int ballState;
    private static int[] outboundPrev;
    private static int[] posArrayB;
    private static int[] ballPos;
    private static int[] ballVel;
    private Sprite ball;
    private int activeSlot;
    private int cameraClampX;
    private int cameraClampY;
    private Image backdrop2;
    public int[] assignedSlots;
    private Fighter[][] grid;
    public static boolean statusFlag;
    public static boolean firstPass;
    protected int leftKeyCode;
    protected int bestScore;

    // Steps the scoring animation of the last actor; frame 5 prepares the kickoff
    final void advanceAnim(int i) {
        if (this.getActiveCount() == 4 || this.getActiveCount() == 11) {
            this.animStep = 1;
        } else if (this.getActiveCount() == 10 || this.getActiveCount() == 12) {
            this.animStep = 2;
        }
        if (this.animStep == 1 || this.animStep == 2) {
            int last = this.actors.length - 1;
            if (this.frameIndex < 13) {
                if (frameIndex == 5) {
                    this.prepareKickoff();
                }
                this.frameIndex++;
            } else {
                this.frameIndex = 0;
                this.animStep = 0;
            }
            short frame;
            if ((frame = actors[last].animation.sequences[this.animStep][this.frameIndex]) == -1) {
                this.frameIndex = 0;
                this.animStep = 0;
                frame = 0;
            }
            actors[last].setScale(frame);
        }
    }

    // Positions are fixed point with 10 fractional bits
    private void stepPhysics(int dt) {
        for (int axis = 0; axis < 3; axis++) {
            posArrayB[axis] = ballPos[axis];
            ballPos[axis] += ((ballVel[axis] * dt) >> 10);
        }
        if (ballState != 6)
            this.clampVertical(dt);
        this.handleBallSnap();
        ball.setPosition(54, 0, 7, 7, 3, 3, 0);
    }

    final void refreshDefender() {
        // The guard flag is cleared on the old defender before the new one is chosen, so only one
        // defender is guarding at a time. This happens only while the user team holds activeSlot
        // at active count 3.
        if (this.activeSlot == userTeamIndex
                && this.getActiveCount() == 3) {
            this.activeDefender.setGuarding(false);
            this.activeDefender = this.getSelectedSprite();
            this.activeDefender.setGuarding(true);
        }
    }

    final void tickTimers(int dt) {
        switch (holdMode) {
            case 3:
                if (0 != countdown) {
                    int step;
                    if ((step = (300 * dt)) >= countdown) {
                        countdown = 0;
                    } else {
                        countdown -= step;
                        return;
                    }
                }
                break;
            case 4:
            case 8:
                if (0 != countdown) {
                    int step;
                    if ((step = (250 * dt)) >= countdown) {
                        countdown = 0;
                    } else {
                        countdown -= step;
                        return;
                    }
                }
                break;
            // Mode 9 has three phases. First the countdown drains at 200*dt and then parks at -2.
            // Next it goes down by dt each tick until it passes -500. Then it becomes -1, and on
            // the following tick it reloads to 245760 (240.0) with boolHold set, and from there
            // drains to 0 and stays there.
            case 9:
                if (0 <= countdown) {
                    int step = (200 * dt);
                    if (!boolHold) {
                        if (step >= countdown) {
                            countdown = -2;
                        } else {
                            countdown -= step;
                            return;
                        }
                    } else {
                        if (step >= countdown) {
                            countdown = 0;
                        } else {
                            countdown -= step;
                            return;
                        }
                    }
                } else {
                    if (boolHold == false) {
                        if (countdown < -500) {
                            countdown = -1;
                        } else if (countdown < -1) {
                            countdown -= dt;
                            break;
                        } else if (countdown == -1) {
                            boolHold = true;
                            countdown = 245760;
                        }
                    }
                }
                break;
            default:
                break;
        }
        // The countdown cases return early while they are still draining, so columnIndex only goes
        // down on ticks where no countdown is running or one has just reached its end. It stops at
        // 0 and never goes negative.
        if (columnIndex > dt) {
            columnIndex -= dt;
        } else {
            columnIndex = 0;
        }
    }

    final void knockBack(int amount) {
        active = 0;
        lastX -= amount;
        hitCount--;
    }

    private void addTicks(int ticks) {
        if (!animating2)
            return;
        animTick += ticks;
    }

    // Each side gets the ball holder, or else the fighter nearest to the score position
    final void assignSlots() {
        try {
            int bestDistance = 9999999;
            int bestSlot = -1;
            if (this.assignedSlots[0] == -1) {
                for (int slot = 0; slot < 3; slot++) {
                    Fighter p;
                    if ((p = this.grid[0][slot]).id == this.getHolderId()) {
                        this.assignedSlots[0] = slot;
                        p.setEngaged(true);
                        p.setTarget(getScoreA(), getScoreB(), 0);
                        break;
                    }
                    int px = p.getX();
                    int py = p.getY();
                    int dx = (this.getScoreA() - px) >> 10;
                    int dy = (this.getScoreB() - py) >> 10;
                    int distance;
                    if ((distance = (dx * dx) + (dy * dy)) < bestDistance) {
                        bestSlot = slot;
                        bestDistance = distance;
                    }
                }
            }
            if (this.assignedSlots[0] == -1) {
                this.assignedSlots[0] = bestSlot;
                this.grid[0][bestSlot].setEngaged(true);
                this.grid[0][bestSlot].setTarget(getScoreA(), getScoreB(), 0);
            }
            int bestDistance2 = 9999999;
            int bestSlot2 = -1;
            if (this.assignedSlots[1] == -1) {
                for (int slot = 0; slot < 3; slot++) {
                    Fighter p;
                    if ((p = this.grid[1][slot]).id == this.getHolderId() && this.assignedSlots[1] == -1) {
                        this.assignedSlots[1] = slot;
                        p.setEngaged(true);
                        p.setTarget(getScoreA(), getScoreB(), 0);
                        break;
                    }
                    int px = p.getX();
                    int py = p.getY();
                    int dx = (this.getScoreA() - px) >> 10;
                    int dy = (this.getScoreB() - py) >> 10;
                    int distance;
                    if ((distance = (dx * dx) + (dy * dy)) < bestDistance2) {
                        bestSlot2 = slot;
                        bestDistance2 = distance;
                    }
                }
            }
            if (this.assignedSlots[1] == -1) {
                this.assignedSlots[1] = bestSlot2;
                this.grid[1][bestSlot2].setEngaged(true);
                this.grid[1][bestSlot2].setTarget(getScoreA(), getScoreB(), 0);
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }

    // Picks one of the nearby fighters in state 7, weighted by their range limit
    final void pickNearestTarget() {
        Fighter[] nearbyFighters = new Fighter[3];
        int k = 0;
        int targetX = this.getTeamRatingA();
        int targetY = this.getTeamRatingB();

        for (int f = 0; f < 6 && k < 3; f++) {
            if (playerGroups[f].getState() == 7) {
                int px = playerGroups[f].getX();
                int py = playerGroups[f].getY();
                int dx = (targetX - px) >> 10;
                int dy = (targetY - py) >> 10;
                int distance;
                if ((distance = (dx * dx) + (dy * dy)) < 16) {
                    nearbyFighters[k] = playerGroups[f];
                    k++;
                }
            }
        }
        if (k > 0) {
            int launch = 0;
            if (this.getActiveCount() == 7) {
                launch = 1;
            }
            int totalWeight = 0;
            int[] weights = new int[3];
            for (int ix = 0; ix < k; ix++) {
                weights[ix] += ((ix > 0) ? weights[ix - 1] : 0);
                weights[ix] += nearbyFighters[ix].getRangeLimit();
                totalWeight += weights[ix];
            }
            int roll = Main.nextRandom() % totalWeight;
            int lower = 0;
            int chosen = 0;
            for (int ix = 0; ix < k; ix++) {
                if (roll < weights[ix] && roll > lower) {
                    chosen = ix;
                }
                lower += weights[ix];
            }
            if (launch == 1) {
                this.setBallState(0);
                this.setBallHandler(nearbyFighters[chosen]);
                int velocityX = nearbyFighters[chosen].getSide() * -3000;
                int velocityY = nearbyFighters[chosen].getSide() * -18000;
                int velocityZ = 0;
                this.setBallVelocity(velocityX, velocityY, 3000);
                return;
            }
            this.active = 2;
            nearbyFighters[chosen].setAttacking(true);
            nearbyFighters[chosen].takeBall();
            this.setBallTarget(nearbyFighters[chosen]);
            if (nearbyFighters[chosen].getTeam() != offenseTeam) {
                doTurnover();
                return;
            }
            looseBall = false;
        }
    }

    /**
     * The x range is ±2.0 and the y range is between 39.0 and 43.0, and the ball must have just
     * dropped through 71.0.
     */
    private boolean inRange(int x, int y, int z) {
        if (x > -2048 && x < 2048 && y > 39936 && y < 44032 && isLanded(z)) {
            return true;
        }
        return false;
    }

    // True when the ball has just dropped through the rim height
    private boolean isLanded(int z) {
        // 72704 is 71.0 in fixed point. The test only holds on the one step where the ball goes
        // from above that height to at or below it. Its z argument is ignored.
        if (posArrayB[2] > 72704 && ballPos[2] <= 72704) {
            return true;
        }
        return false;
    }

    /**
     * The height must lie between 59.0 and 99.0.
     */
    private boolean inZone(int x, int y, int z) {
        if (x > -10240 && x < 10240 && y > 43520 && z > 60416 && z < 101376) {
            return true;
        }
        return false;
    }

    private void computeAimPoints() {
        int steps = Main.isqrt(6);
        outboundPrev[0] = ballPos[0] + 3 * ballVel[0] * steps / 4;
        outboundPrev[1] = ballPos[1] + 3 * ballVel[1] * steps / 4;
    }

    // Applies gravity and lets the ball bounce off the floor with damping
    private void clampVertical(int dt) {
        int gravity = 96000;
        if (ballPos[2] > 0) {
            ballVel[2] -= (gravity * dt) >> 10;
        }
        if (ballPos[2] < 0) {
            if (ballVel[2] >= -(gravity / 2)) {
                ballVel[2] = 0;
                ballVel[0] = 0;
                ballVel[1] = 0;
            } else {
                ballVel[2] = -(3 * ballVel[2] / 5);
                ballVel[0] = ballVel[0] * 3 / 5;
                ballVel[1] = ballVel[1] * 3 / 5;
            }
            if (ballState != 5) {
                ballState = 0;
            }
            ballPos[2] = 0;
        }
    }

    public final int onKeyPress(int keyTrans, int keyCode) {
        System.out.println("gameInputKeyPress keyTrans=" + keyTrans + "; keyCode=" + keyCode);
        // Presses are swallowed, but still reported as handled, while lockTimer is above 512 or a
        // clutch shot is running.
        if (lockTimer > 512) {
            return 1;
        }
        if (clutchTimer != 0) {
            return 1;
        }
        switch (keyTrans) {
            case 8192:
                if ((keyStateA == 7) || keyStateA == 5 || keyStateA == 6) {
                    keyStateB = 3;
                    keyStateC = 0;
                    keyStateI = 0;
                    keyStateA = 6;
                } else if (((keyStateA > 5) || (keyStateA < 3)) && (keyStateB == 0)) {
                    keyStateC = 3;
                    keyStateA = 7;
                } else if (((keyStateA > 1) || (keyStateA < 7)) && (keyStateB == 0)) {
                    keyStateI = 3;
                    keyStateA = 5;
                }
                break;
            case 16384:
                if ((keyStateA == 1) || keyStateA == 3 || keyStateA == 2) {
                    keyStateF = 3;
                    keyStateE = 0;
                    keyStateG = 0;
                    keyStateA = 2;
                } else if (((keyStateA > 5) || (keyStateA < 3)) && (keyStateF == 0)) {
                    keyStateE = 3;
                    keyStateA = 1;
                } else if (((keyStateA > 1) || (keyStateA < 7)) && (keyStateF == 0)) {
                    keyStateG = 3;
                    keyStateA = 3;
                }
                break;
            case 32768:
                keyStateH = 3;
                keyStateA = 4;
                break;
            case 65536:
                keyStateD = 3;
                keyStateA = 0;
                break;
            case 131072:
                if (!clockRunning) {
                    elapsedTime2 = 0;
                }
                break;
            default:
                break;
        }
        switch (keyCode) {
            case 48:
                if (!clockRunning) {
                    clockRunning = true;
                    // Starting the clock at 400 puts it above the 350 tap limit at once, so from
                    // the next update updateCursorInput treats it as a held press.
                    elapsedTime2 = 400;
                }
                break;
            case 49: {
                // A clutch shot needs the gauge to be full (current at or above max). Type 1 fires
                // only when the user team does not hold activeSlot, and types 2 to 5 only when it
                // does. When homeRating is 0 in mode 1, shotType stays -1 and nothing happens.
                int team = userTeamIndex;
                if (currentValues[team] >= maxValues[team]) {
                    int shotType = -1;
                    if ((gameMode != 1) || (team != userTeamIndex)) {
                        int pick = Main.nextRandom() % grid2[team].length;
                        shotType = grid2[team][pick];
                    } else {
                        if (homeRating > 0) {
                            shotType = Main.nextRandom() % (homeRating + 1);
                        }
                    }
                    switch (shotType) {
                        case 1:
                            if (activeSlot != team) {
                                enableClutchShot(team, shotType);
                            }
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            if (activeSlot == team) {
                                enableClutchShot(team, shotType);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            default:
                break;
        }
        if (!handleKeyCode(keyTrans)) {
            handleKeyCode(keyCode);
        }
        return 1;
    }

    public final int handleTap(int keyTrans, int keyCode) {
        if (lockTimer > 512) {
            return 1;
        }

        switch (keyTrans) {
            case 8192:
                keyStateB &= ~2;
                keyStateC &= ~2;
                keyStateI &= ~2;
                // Key states are set to 3, which is bit 1 plus bit 2. Release clears bit 2 and
                // updateCursorInput clears bit 1 after acting. A key released before the next
                // update still gives one move, and a held key keeps the value 2 and keeps moving.
                // cursorHold makes the defender stay in state 1 for four more updates after
                // release.
                cursorHold = 4;
                break;
            case 16384:
                keyStateF &= ~2;
                keyStateE &= ~2;
                keyStateG &= ~2;
                cursorHold = 4;
                break;
            case 32768:
                keyStateH &= ~2;
                keyStateI &= ~2;
                keyStateG &= ~2;
                cursorHold = 4;
                repeatKey = keyTrans;
                break;
            case 65536:
                keyStateD &= ~2;
                keyStateE &= ~2;
                keyStateC &= ~2;
                cursorHold = 4;
                repeatKey = keyTrans;
                break;
            case 131072:
                clockRunning = false;
                // A release counts as a tap only while elapsedTime2 is 350 or less. Longer holds
                // are handled in updateCursorInput. A no-op clutch check comes first, so taps are
                // ignored while a clutch shot is playing.
                if (clutchTimer == 0 && elapsedTime2 <= 350) {
                    if (activeDefender.attacking) {
                        if (activeDefender.getState() != 18
                                && activeDefender.getState() != 21
                                && activeDefender.getState() != 10) {
                            activeDefender.coordinateAttack();
                        }
                    } else if (!activeDefender.tryBlockOrRetreat()) {
                        this.switchDefender();
                    }
                }
                break;
            default:
                break;
        }

        switch (keyCode) {
            case -203:
            case -22:
            case -11:
            case -7:
            case 22:
                clockRunning = false;
                if (clutchTimer == 0 && elapsedTime2 <= 350) {
                    if (activeDefender.attacking) {
                        if (activeDefender.getState() != 10) {
                            activeDefender.coordinateAttack();
                        }
                    } else if (!activeDefender.tryBlockOrRetreat()) {
                        this.switchDefender();
                    }
                }
                break;
            case 48:
                clockRunning = false;
                break;
            default:
                break;
        }

        releaseKey(keyTrans, keyCode);
        return 1;
    }

    final boolean handleKeyCode(int key) {
        // The repeat state goes 1 on a first press (a 500 window), then 2 on release inside that
        // window (in releaseKey), then 3 when the same key is pressed again while the window is
        // still open. Keys outside the list return false, so onKeyPress tries keyTrans first and
        // only then keyCode.
        if ((cameraTime > 0) && (repeatKey == key) && (repeatState == 2)) {
            repeatState = 3;
        } else {
            switch (key) {
                case 4:
                case 8:
                case 16:
                case 32:
                case 128:
                case 256:
                case 512:
                case 1024:
                case 8192:
                case 16384:
                case 32768:
                case 65536:
                    repeatState = 1;
                    cameraTime = 500;
                    repeatKey = key;
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    final void releaseKey(int keyTrans, int keyCode) {
        if ((cameraTime > 0) && (repeatState == 1) && ((repeatKey == keyTrans) || (repeatKey == keyCode))) {
            repeatState = 2;
        } else {
            repeatState = 0;
            cameraTime = 0;
            repeatKey = 0;
        }
    }

    private void updateCursorInput() {
        if (activeDefender.isBusy()) {
            return;
        }
        int n = 0;
        if (keyStateB > 0) {
            activeDefender.approach(0, 0, true);
            activeDefender.checkSpecial(true);
            keyStateB &= ~1;
            n = 1;
        }
        if (keyStateC > 0) {
            activeDefender.approach(1, 1, true);
            activeDefender.checkSpecial(true);
            keyStateC &= ~1;
            n = 1;
        }
        if (keyStateD > 0) {
            activeDefender.approach(2, 2, true);
            keyStateD &= ~1;
            n = 1;
        }
        if (keyStateE > 0) {
            activeDefender.approach(3, 3, true);
            activeDefender.checkSpecial(false);
            keyStateE &= ~1;
            n = 1;
        }
        if (keyStateF > 0) {
            activeDefender.approach(4, 4, true);
            activeDefender.checkSpecial(false);
            keyStateF &= ~1;
            n = 1;
        }
        if (keyStateG > 0) {
            activeDefender.approach(5, 5, true);
            activeDefender.checkSpecial(false);
            keyStateG &= ~1;
            n = 1;
        }
        if (keyStateH > 0) {
            activeDefender.approach(6, 6, true);
            keyStateH &= ~1;
            n = 1;
        }
        if (keyStateI > 0) {
            activeDefender.approach(7, 7, true);
            activeDefender.checkSpecial(true);
            keyStateI &= ~1;
            n = 1;
        }
        if ((cursorHold > 0) || n == 1) {
            if (!activeDefender.inAirState() && !activeDefender.isBusy())
                activeDefender.setStateValue(1);
        }
        cursorHold = cursorHold > 0 ? (cursorHold - 1) : 0;
        if (clutchTimer != 0) {
            return;
        }
        // A held press, running longer than 350, tries a block or retreat first. A defender that
        // is not attacking then falls back to a pounce.
        if (clockRunning && (elapsedTime2 > 350)) {
            if (activeDefender.attacking) {
                activeDefender.tryBlockOrRetreat();
                return;
            }
            if (!activeDefender.tryBlockOrRetreat()) {
                activeDefender.tryPounce();
            }
        }
    }

    final void resetInputs() {
        keyStateB = 0;
        keyStateC = 0;
        keyStateD = 0;
        keyStateE = 0;
        keyStateF = 0;
        keyStateG = 0;
        keyStateH = 0;
        keyStateI = 0;
        cameraTime = 0;
        repeatKey = 0;
        repeatState = 0;
        cursorHold = 0;
    }

    // Insertion sort of the actors for drawing, highest value first
    private void sortDrawOrder() {
        for (int i = 1; i < this.drawOrder.length; i++) {
            int k = this.drawOrder[i];
            int j;
            for (j = i; 0 < j; j--) {
                if (this.actors[this.drawOrder[j - 1]].getNegatedZoom() >= this.actors[k].getNegatedZoom()) {
                    break;
                }
                this.drawOrder[j] = this.drawOrder[j - 1];
            }
            this.drawOrder[j] = k;
        }
    }

    /**
     * Only one number is drawn, chosen in this order: drag, dribble, focus, game clock. Integer
     * division rounds down, so 10999 shows 10. The game clock only counts down in difficulty 2
     * under 10 s, and negative values show 0.
     */
    final void drawCountdown(Graphics g) {
        if (isDragCountdown() && dragTicks < 11000 && gameClockMs > dragTicks) {
            drawCountdownNumber(g, dragTicks / 1000);
            return;
        }
        if (isDribbleCountdown() && dribbleIndex < 3000) {
            drawCountdownNumber(g, dribbleIndex / 1000);
            return;
        }
        if (isFocusCountdown() && focusIndex < 4000) {
            drawCountdownNumber(g, focusIndex / 1000);
            return;
        }
        if (difficulty2 == 2 && isClockCountdown() && gameClockMs < 10000) {
            int seconds;
            drawCountdownNumber(g, (seconds = gameClockMs / 1000) > 0 ? seconds : 0);
        }
    }

    // Shows the game clock as mm:ss, scaled by 20/6
    final void drawClock(Graphics g) {
        int baseX = 0;
        int baseY = 0;
        int scaled = gameClockMs * 20 / 6;
        int minutes = scaled / 60000;
        int minuteTens = minutes / 10;
        int minuteOnes = minutes % 10;
        int seconds = scaled % 60000 / 1000;
        int secondTens = seconds / 10;
        int secondOnes = seconds % 10;
        if (secondTens < 0) {
            secondTens = 0;
        }
        if (secondOnes < 0) {
            secondOnes = 0;
        }
        if (difficulty2 == 1) {
            g.setClip(106, 28, 28, 11);
            // Anchor 17 is TOP|HCENTER, so the image is centred on x 120 and cut to the clip box
            // from 106 to 134.
            g.drawImage(cardImage1, 120, 28, 17);
            return;
        }
        if (difficulty2 == 2) {
            drawDigits(g, 117, 28, "" + minuteTens + minuteOnes, cardImage1, 11, 11, 8, 1);
            g.setClip(119, 31, 2, 8);
            g.setColor(16777215);
            g.fillRect(119, 31, 2, 3);
            g.fillRect(119, 36, 2, 3);
            g.setColor(14221082);
            g.fillRect(120, 32, 1, 2);
            g.fillRect(120, 37, 1, 2);
            drawDigits(g, 123, 28, "" + secondTens + secondOnes, cardImage1, 11, 11, 4, 1);
        }
    }

    final void drawCountdownNumber(Graphics g, int value) {
        g.setColor(16711680);
        g.setClip(111, 45, 18, 17);
        g.fillRect(111, 45, 18, 17);
        String text = "" + value;
        // The clip is widened again before the text is drawn, so the digits are not cut to the red
        // box.
        g.setClip(0, 0, 240, 194);
        int offset = 0;
        defaultStyle.drawString(g, 119, 45, text, -1, 2);
    }

    final void drawScores(Graphics g) {
        int homeScore = getTeamScore(homeIndex);
        int awayScore = getTeamScore(awayIndex);
        // Each score is split into tens and ones, so 47 is drawn as the 4 and 7 glyphs.
        int homeTens = homeScore / 10;
        int homeOnes = homeScore % 10;
        drawDigits(g, 17, 47, "" + homeTens + homeOnes, bombImage, 10, 14, 1, 0);
        int awayTens = awayScore / 10;
        int awayOnes = awayScore % 10;
        drawDigits(g, 223, 47, "" + awayTens + awayOnes, bombImage, 10, 14, 1, 0);
    }

    final void paintScene(Graphics g) {
        // The clutch sequence runs as three phases. In phase 1 the flash is drawn for 21 frames.
        // In phase 2 the effect starts on counter 0 and ends at 12, 15 or 16 frames depending on
        // the shot type. Phase 3 applies the outcome and sets clutchTimer back to 0, which lets
        // input through again.
        switch (clutchTimer) {
            case 1:
                g.setClip(0, 63, 240, 240);
                // flashBands holds groups of four: y, height, red, green. Blue is always 255.
                for (int i = 0; i < flashBands.length; i += 4) {
                    g.setColor(flashBands[i + 2], flashBands[i + 3], 255);
                    g.fillRect(0, flashBands[i], 240, flashBands[i + 1]);
                }
                fillStatValues();
                clutchShotCount++;
                if (clutchShotCount > 20) {
                    clutchShotCount = 0;
                    clutchTimer = 2;
                }
                break;

            case 2:
                switch (clutchShotType) {
                    case 1:
                        if (clutchShotCount == 0) {
                            if (this.activeSlot != clutchTeamIndex) {
                                for (int i = 0; i < 3; i++) {
                                    Fighter other;
                                    if ((other = this.playerGroups[clutchTeamIndex * 3 + i]) != this.activeDefender) {
                                        other.startStun();
                                        break;
                                    }
                                }
                            }
                        } else if (clutchShotCount >= 12) {
                            clutchShotCount = 0;
                            clutchTimer = 3;
                        }
                        break;
                    case 2:
                    case 3:
                        if (clutchShotCount == 0) {
                            this.getSelectedSprite().startKnockback(clutchShotType);
                        } else if (clutchShotCount >= 15) {
                            clutchShotCount = 0;
                            clutchTimer = 3;
                        }
                        break;
                    case 4:
                    case 5:
                        if (clutchShotCount == 0) {
                            this.getSelectedSprite().startFall(clutchShotType);
                        } else if (clutchShotCount >= 16) {
                            clutchShotCount = 0;
                            clutchTimer = 3;
                        }
                        break;
                    default:
                        break;
                }
                clutchShotCount++;
                Main.phase &= ~2;
                break;
            case 3:
                switch (clutchShotType) {
                    case 1:
                        if (this.activeSlot != clutchTeamIndex) {
                            for (int i = 0; i < 3; i++) {
                                Fighter other;
                                if ((other = this.playerGroups[clutchTeamIndex * 3 + i]) != this.activeDefender) {
                                    other.retreat();
                                    this.doTurnover();
                                    break;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                clutchTimer = 0;
                break;
            default:
                break;
        }
        this.sortDrawOrder();
        int offsetX = this.getTotalGames();
        int offsetY = this.getWins();

        // Actors 0 to 5 follow the six fighters. The remaining actors only shift with the camera
        // offset.
        for (int i = 0; i < 6; i++) {
            this.actors[i].placeAt(
                    this.playerGroups[i].getX(),
                    this.playerGroups[i].getY(),
                    this.playerGroups[i].getZ(),
                    offsetX, offsetY);
            // The red ellipse marks the flagged fighter only while animating2 is set.
            if (animating2 && flagCount == i) {
                g.setColor(16711680);
                g.drawArc(this.actors[i].getScreenX() - 15, this.actors[i].getScreenY() - 8, 30, 16, 0, 360);
            }
        }
        for (int i = 6; i < this.actors.length; i++) {
            this.actors[i].moveTo(offsetX, offsetY);
        }
        for (int k = 0; k < this.drawOrder.length; k++) {
            Fighter selected = this.getSelectedSprite();
            // The && operators bind tighter than ||. Actor 6 is skipped while the selected fighter
            // is in state 18, 21, 10, 8 or 12, or while a scoring animation is running. It is
            // always drawn when nothing is selected.
            if (this.drawOrder[k] != 6 || selected == null
                    || selected.getState() != 18 && selected.getState() != 21 && selected.getState() != 10
                    && selected.getState() != 8 && selected.getState() != 12 && this.animStep == 0) {
                this.actors[this.drawOrder[k]].draw(g, offsetX, offsetY);
                this.actors[this.drawOrder[k]].drawClipped(g, offsetX, offsetY);
            }
        }
    }

    private void drawHud(Graphics g) {
        int x = -cameraClampX;
        int y = 283 - cameraClampY;
        // Anchor 36 is BOTTOM|LEFT. The backdrop moves opposite to the camera clamp.
        g.drawImage(backdrop2, x + 209 - 30, y, 36);
        bannerSprite.draw(g);
        if (dialogPanel != null) {
            dialogPanel.draw(g);
        }
    }
}
