package view;

import game.graphics.SpriteData;
import game.graphics.SpriteSheet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import main.Main;

public final class GameCanvas extends Canvas implements Runnable {
    private static int m_iMenuState;
    private static int m_iSubState;
    private static int m_iTimer;
    private static SpriteSheet[] m_aoController;
    private static SpriteSheet[] m_aoDisc;
    private static SpriteSheet[] m_aoUFORocket;
    private static SpriteData m_oImages;
    private static int[] m_aoFR0;
    private static byte m_iScreen;
    private static boolean m_bIs;
    private static byte m_iGameMode;
    public static byte m_iGameType;
    public static byte m_iChaserSkill;
    public static byte m_iHomeTeam;
    public static byte m_iGuestTeam;
    public static byte m_iShooter;
    public static byte m_iGueriaSkill;
    public static byte[] m_iDivingData;
    public static boolean m_bShowAllMoves;
    public static boolean m_bPlayerInRange;
    public static boolean m_bMoving;
    public static boolean m_bLoopMusic;
    private static int m_iInRangePlayer;
    public static int m_iInRangeTimer;
    public static int m_iClutchShot;
    public static int m_iClutchShotType;
    public static int m_iClutchShotTimer;
    public static int m_iClutchShotTeam;
    public static int[] m_aiClutchMax;
    public static int[] m_aiClutchMeter;
    public static int[][] m_aiClutchShotTypes;
    public static int m_iTime;
    public static int[] m_aiPause;
    public static int m_iTmp;
    public static MIDlet m_oMidlet;
    public static boolean m_bFading;
    private static final int[] m_aiPlaySteps;
    public static final int[][] m_aiOffsets;
    public int m_iMode;
    private int m_iChaserCount;
    private boolean m_bCountdownStarted;
    private boolean m_bTrackPlaytime;
    private int m_iPlaytime;
    private boolean m_bSidesSwapped;
    private boolean m_bGameOver;
    private boolean m_bBallOut;
    public static boolean m_bInBackcourt;
    private boolean m_bTipOff;
    private int m_iClockState;
    private int m_iCooldown;
    public int m_iJumpChase;
    private int m_iTickTimer;
    private int m_iCountdown;
    public int m_iPeriod;
    public int m_iGameTime;
    public int m_iLastSecond;
    public int m_iShotClock;
    public int m_iBackcourtClock;
    public int m_iInboundClock;
    public int m_iStateTimer;
    private int m_iOffenseDir;
    private Fighter m_oControlledPlayer;
    protected Fighter[] m_aoPlayers;
    public static int m_iHomeTeamIndex;
    public static int m_iAwayTeamIndex;
    public static int m_iUserTeamIndex;
    public static int m_iActiveTeamIndex;
    public static boolean m_bBonusShot;
    public static int m_iDivingType;
    public static boolean m_bFirstHit;
    private static boolean m_bShotMade;
    private static boolean m_bBallInBounds;
    private static boolean m_bRimHit;
    private static byte m_iBounceType;
    private static int m_iBallState;
    private static int[] m_aiLastInBoundsPos;
    private static int[] m_aiBallPos;
    private static int[] m_aiBallVel;
    private Sprite m_oBallSprite;
    private Fighter m_oPlayerWithBall;
    private int m_iPossessionTeam;
    private int m_iCameraPosX;
    private int m_iCameraPosY;
    private int m_iCameraDir;
    private int m_iCameraMode;
    private int m_iViewX;
    private int m_iViewY;
    private Sprite m_oCameraTarget;
    public int[] m_aiTarget;
    public int m_iState;
    private boolean[] m_abFixedPlay;
    private int[] m_aiFixedPlay;
    private int[] m_iPlay;
    private int[] m_aiPlayStep;
    private int[] m_aiPlayStepCount;
    private Fighter[][] m_aoTeamPlayers;
    public static boolean m_bSoundOn;
    public static boolean m_bVibraOn;
    static int m_iScreenOffsetX;
    static int m_iScreenOffsetY;

    /**
     * Out of bounds when |x| + 512 passes 25600 (x = 25100 gives 25612, out) or y leaves 0..48129.
     * The last in-bounds position is written only on the frame the ball first leaves, so it keeps
     * the exit point while the ball stays out.
     */
    private boolean updateBallInBounds() {
        if (Main.abs(m_aiBallPos[0]) + 512 > 25600) {
            if (m_bBallInBounds) {
                m_aiLastInBoundsPos[0] = m_aiBallPos[0];
                m_aiLastInBoundsPos[1] = m_aiBallPos[1];
            }
            m_bBallInBounds = false;
        } else if (m_aiBallPos[1] < 0 || m_aiBallPos[1] > 48128 + 1) {
            if (m_bBallInBounds) {
                m_aiLastInBoundsPos[0] = m_aiBallPos[0];
                m_aiLastInBoundsPos[1] = m_aiBallPos[1];
            }
            m_bBallInBounds = false;
        } else {
            m_bBallInBounds = true;
        }
        return m_bBallInBounds;
    }

    /**
     * True only while the away team holds the ball with active count 5 after a tip-off and the
     * game is paused or the margin is 3 or less. Any false result clears m_bTipOff, so it stays
     * false until prepareKickoff sets it again.
     */
    final boolean isReplayPlaying() {
        if (getActiveCount() == 5 && m_iActiveTeamIndex == m_iAwayTeamIndex && m_bTipOff) {
            int scoreDiff = Main.abs(getCellTotal(m_iHomeTeamIndex) - getCellTotal(m_iAwayTeamIndex));
            // With over 120000 ms on a type 2 clock the 15 added keeps the margin above 3, so only
            // a pause keeps this true.
            if (m_iGameType == 2 && m_iGameTime > 120 * 1000) {
                scoreDiff += 15;
            }

            if (isPaused() || scoreDiff <= 3) {
                return true;
            }
        }

        m_bTipOff = false;
        return false;
    }

    final boolean isKickReturn() {
        if (m_bBallOut && getActiveCount() == 3) {
            return true;
        }

        return false;
    }

    final boolean isLooseBall() {
        if (m_bInBackcourt && !m_bBallOut && getActiveCount() == 3 && !isSpecialPlay(m_iActiveTeamIndex)) {
            return true;
        }

        return false;
    }

    final boolean isOffenseActive() {
        if (m_iActiveTeamIndex != -99 && !isSpecialPlay(m_iActiveTeamIndex)) {
            return true;
        }

        return false;
    }

    final boolean isDefenseActive() {
        if (m_iActiveTeamIndex != -99 && isSpecialPlay(m_iActiveTeamIndex) && (m_iClockState == 1 || (m_iGameType == 2 && m_iGameTime < 120 * 1000))) {
            return false;
        }

        return true;
    }

    final void checkTackle() {
        if (m_bBallOut && m_iActiveTeamIndex != -99 && isSpecialPlay(m_iActiveTeamIndex) && m_iInboundClock <= 0) {
            doAfterInboundsViolation();
        }
    }

    final void checkPlayerDone() {
        if (m_bInBackcourt && m_iBackcourtClock <= 0) {
            doAfterHalfCourtViolation();
        }
    }

    /**
     * Returns true every call once an end condition holds; m_bGameOver makes sure endDrive runs
     * only once.
     */
    final boolean checkPlayEnd() {
        if (m_iGameType == 1) {
            int homeScore = getCellTotal(m_iHomeTeamIndex);
            int awayScore = getCellTotal(m_iAwayTeamIndex);
            // In type 1, the first period goes to the timeout screen as soon as either side
            // reaches 6.
            if (m_iPeriod == 1 && (homeScore >= 6 || awayScore >= 6)) {
                handleTimeout();
            }

            if (homeScore >= 20 || awayScore >= 20) {
                if (!m_bGameOver) {
                    endDrive();
                }

                return true;
            }

            // From 12 points on, a lead of two ends the game
            int diff;
            // For example 12-10 ends the game and 12-11 does not; 20 ends it whatever the margin.
            if ((homeScore >= 12 || awayScore >= 12) && ((diff = homeScore - awayScore) < -1 || diff > 1)) {
                if (!m_bGameOver) {
                    endDrive();
                }

                return true;
            }
        } else if (m_iGameType == 2 && m_iGameTime <= 700) {
            switch (getActiveCount()) {
                case 2:
                case 4:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    break;
                default:
                    if (getTeamRatingC() <= 2048) {
                        if (m_iPeriod != 1 && m_iPeriod != 3) {
                            if (!m_bGameOver) {
                                endDrive();
                            }

                            return true;
                        }

                        handleTimeout();
                    }
                    break;
            }
        }

        return false;
    }

    final void updateTimers() {
        // 750 is the violation threshold; resetting to 24200 first keeps the violation from firing
        // again next frame.
        if (m_iShotClock <= 750) {
            resetShortTimer();
            switch (getActiveCount()) {
                case 2:
                case 4:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    return;
                default:
                    doShotClockViolation();
                    return;
            }
        }

        // Each call while the rim flag is set refills the shot clock.
        if (m_bRimHit) {
            resetShortTimer();
        }
    }

    final void adjustBlockers() {
        int first = 3;
        if (m_iAwayTeamIndex == m_iActiveTeamIndex) {
            first = 0;
        }

        if (m_aoPlayers[first].getY() * -m_iOffenseDir > 0) {
            m_aoPlayers[first].setPosition(0, 0, 0);
        }

        if (m_aoPlayers[first + 1].getY() * -m_iOffenseDir > 0) {
            m_aoPlayers[first + 1].setPosition(0, 0, 0);
        }
    }

    final boolean isSpecialPlay(int team) {
        switch (m_iPlay[team]) {
            case 11:
            case 15:
            case 16:
            case 17:
                return true;
            default:
                return false;
        }
    }

    final void checkRunTurnover() {
        if (m_iActiveTeamIndex != -99 && isFlagSet(m_iActiveTeamIndex)) {
            doTurnover();
        }
    }

    /**
     * A rim hit either scores (z lifted to 409600 and mode 5) or rebounds with a random stance.
     */
    private void updateBallCollision() {
        int absX = Main.abs(m_aiBallPos[0]);
        int absY = Main.abs(m_aiBallPos[1]);
        int absZ = Main.abs(m_aiBallPos[2]);
        if (inRange(absX, absY, absZ)) {
            if (m_bShotMade) {
                m_bBonusShot = false;
                // These discarded calls still advance the random sequence, so removing one shifts
                // every later roll.
                Main.nextRandom();
                int i = 0;
                if (m_iBallState == 9) {
                    m_iBallState = 11;
                } else {
                    m_iBallState = 4;
                }

                m_aiBallPos[2] = 409600;
                unlock(85);
                m_iMode = 5;
            } else {
                Main.nextRandom();
                int i = 0;
                int chance = Main.nextRandom() % 100;
                m_aiTarget[0] = -1;
                m_aiTarget[1] = -1;
                if (chance < 50) {
                    setStance(5);
                } else {
                    setStance(6);
                }

                int roll;
                // Only rolls above 75 grant the bonus shot.
                if ((roll = Main.nextRandom() % 100) > 75) {
                    m_bBonusShot = true;
                }

                m_iBallState = 1;
                computeAimPoints();
            }

            m_bRimHit = true;
        }

        if (inZone(absX, absY, absZ)) {
            int side = 1;
            if (m_aiBallPos[1] < 0) {
                side = -1;
            }

            // Bounce back with reduced speed
            m_aiBallVel[1] = -(3 * m_aiBallVel[1] / 5);
            m_aiBallPos[1] = side * 43520;
            computeAimPoints();
        }
    }

    /**
     * Only the away team gets trick plays: a full meter plus a roll above 800 of 1000. Type 1
     * needs the other team to have the ball, types 2 to 5 need this team to have it.
     */
    final boolean tryTrickPlay() {
        int team = m_iAwayTeamIndex;
        int roll = Main.nextRandom() % 1000;
        if (m_aiClutchMeter[team] >= m_aiClutchMax[team] && roll > 800) {
            // The shot type list for the team must not be empty, or the modulo throws
            // ArithmeticException.
            int index = Main.nextRandom() % m_aiClutchShotTypes[team].length;
            int shotType;
            switch (shotType = m_aiClutchShotTypes[team][index]) {
                case 1:
                    if (m_iPossessionTeam != team) {
                        enableClutchShot(team, shotType);
                        return true;
                    }
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    if (m_iPossessionTeam == team) {
                        enableClutchShot(team, shotType);
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }

        return false;
    }

    public final boolean enableClutchShot(int team, int shotType) {
        // Needs a full meter, active count 3, no clutch shot running, no special play on either
        // team and a carrier not in state 3, 8 or 10.
        if (m_aiClutchMeter[team] >= m_aiClutchMax[team] && getActiveCount() == 3 && m_iClutchShot <= 0 && !isSpecialPlay(m_iHomeTeamIndex) && !isSpecialPlay(m_iAwayTeamIndex) && m_oPlayerWithBall != null && m_oPlayerWithBall.getState() != 10 && m_oPlayerWithBall.getState() != 8 && m_oPlayerWithBall.getState() != 3) {
            m_iClutchShot = 1;
            m_iClutchShotTimer = 0;
            m_iClutchShotType = shotType;
            // Types 2 to 5 flip the offense direction unless the team's grid Y is already 1.
            if ((shotType == 2 || shotType == 3 || shotType == 4 || shotType == 5) && getGridY(team) != 1) {
                changeTeam(false, true);
            }

            System.out.println("EnableClutchShot: w_iClutchShotType=" + m_iClutchShotType);
            m_aiClutchMeter[team] = 0;
            m_iClutchShotTeam = team;
            // Bit 2 of Main.phase is set here; updateGame runs fixed 30 ms steps while any phase
            // bit is set.
            Main.phase |= 2;
            return true;
        } else {
            return true;
        }
    }

    final void resetPlayerState() {
        for (int i = 0; i < 6; ++i) {
            m_aoPlayers[i].setDelay(0);
        }

    }

    /**
     * The direction flip runs before the toggle, and the offense direction is read after both, so
     * it always matches the new active team.
     */
    final void changeTeam(boolean toggleActive, boolean changeDir) {
        System.out.println("TeamChange Begin BallState=" + m_iBallState + "; ActiveTeamIndex=" + m_iActiveTeamIndex + "; UserTeamIndex=" + m_iUserTeamIndex + "; OffenseDir=" + m_iOffenseDir + "; " + toggleActive + "," + changeDir);
        if (changeDir) {
            changeOffenseDir();
        }

        if (toggleActive) {
            toggleActiveTeam();
        }
        m_iOffenseDir = getGridY(m_iActiveTeamIndex);

        System.out.println("TeamChange End OffenseDir=" + m_iOffenseDir + "; ActiveTeamIndex=" + m_iActiveTeamIndex + "; HomeTeamIndex=" + m_iHomeTeamIndex);
    }

    /**
     * The three players of the team facing +1 (indices 3*team to 3*team+2) get side -1 and the
     * other three +1; team 1 puts 3, 4, 5 at -1 and 0, 1, 2 at +1.
     */
    final void changeOffenseDir() {
        int offenseTeam = findSideIndex(1);
        System.out.println("ChangeOffenseDir: OffenseTeam=" + offenseTeam);

        for (int i = 0; i < 3; ++i) {
            m_aoPlayers[i + 3 * offenseTeam].setSideValue(-1);
            m_aoPlayers[(i + 3 * offenseTeam + 3) % 6].setSideValue(1);
        }
    }

    final void toggleActiveTeam() {
        // Anything other than 1, including -99, becomes 1.
        m_iActiveTeamIndex = m_iActiveTeamIndex == 1 ? 0 : 1;
    }

    /**
     * The deflection is 4 sideways and 55 up, shifted by 10 (55 becomes 56320), and its sideways
     * sign is mirrored when the ball is not moving toward +y.
     */
    final void setStance(int stance) {
        m_iBounceType = (byte) stance;
        int vx = 0;
        int vy = 0;
        int vz = 0;
        switch (stance) {
            case 4:
            case 5:
                vx = -4;
                vz = 55;
                break;
            case 6:
            case 7:
                vx = 4;
                vz = 55;
                break;
            default:
                break;
        }

        if (m_aiBallVel[1] > 0) {
            setBallVelocity(vx << 10, 0, vz << 10);
        } else {
            setBallVelocity(-vx << 10, 0, vz << 10);
        }

    }

    final void prepareKickoff() {
        int side;
        // The user team starts if its side attacks +1, or the other side attacks -1.
        if ((side = findSideIndex(m_iOffenseDir)) == m_iUserTeamIndex && m_iOffenseDir == 1 || side != m_iUserTeamIndex && m_iOffenseDir == -1) {
            m_iActiveTeamIndex = m_iUserTeamIndex;
        } else {
            m_iActiveTeamIndex = m_iUserTeamIndex == 1 ? 0 : 1;
        }

        updateActiveSprite();
        m_bBonusShot = false;
        adjustBlockers();
        addTeamStat(side, getCurrentTeam());
        addEnergy(side, 15);
        setBallVelocity(0, 0, 0);
        setBallPosition(8 * 1024, -3 * 1024, 0);
        setBallTarget((Fighter) null);
        setBallState(5);
        // switchOffenseTeam toggles the active team and direction when the index isn't -99, so
        // possession is read after it.
        switchOffenseTeam();
        resetPlayerState();
        m_iPossessionTeam = m_iActiveTeamIndex;
        if (m_iActiveTeamIndex == m_iUserTeamIndex) {
            // Plays 15 and 11 are both special plays, so the shot and backcourt clocks hold until
            // a normal play starts.
            setNextOffensePlay(m_iActiveTeamIndex, 15);
        } else {
            setNextOffensePlay(m_iActiveTeamIndex, 11);
        }

        resetMediumTimer();
        resetPassTimer();
        resetShortTimer();
        m_bTipOff = true;
        m_iClockState = 0;
    }

    /**
     * Clock lengths are in milliseconds: 7000 for the inbound, 10000 for the backcourt, 24200 for
     * the shot.
     */
    final void resetPassTimer() {
        m_iInboundClock = 7000;
    }

    final void resetMediumTimer() {
        m_iBackcourtClock = 10000;
    }

    final void resetShortTimer() {
        m_iShotClock = 24200;
    }

    final void doTurnover() {
        System.out.println("DoTurnOver Begin BallState=" + m_iBallState);
        resetInputs();
        this.changeTeam(true, false);
        m_iActiveTeamIndex = m_iPossessionTeam;
        setMenuState(m_iActiveTeamIndex);
        this.setFlag(m_iHomeTeamIndex, false);
        this.setFlag(m_iAwayTeamIndex, false);
        // Play 13 when the ball y times the direction is above -5, otherwise 14.
        if (this.getTeamRatingB() * m_iOffenseDir > -5) {
            this.setNextOffensePlay(m_iActiveTeamIndex, 13);
        } else {
            this.setNextOffensePlay(m_iActiveTeamIndex, 14);
        }

        m_bInBackcourt = true;
        resetShortTimer();
        resetMediumTimer();
        System.out.println("DoTurnOver End:  BallState=" + m_iBallState);
    }

    final void handleTimeout() {
        m_iGameTime = 0;
        resetInputs();
        m_iMenuState = -1;
        m_iSubState = 2;
    }

    final void endDrive() {
        // Team 1 is counted as the winner unless sides are swapped, then team 0; a tie counts as a
        // loss.
        if (getCellTotal(1) > getCellTotal(0) && !m_bSidesSwapped || getCellTotal(0) > getCellTotal(1) && m_bSidesSwapped) {
            Main.wins++;
            Main.points += 3;
        } else {
            Main.losses++;
        }

        m_iGameTime = 0;
        m_bGameOver = true;
        boolean won = this.isTeamWinning(m_iUserTeamIndex);
        switch (m_iGameMode) {
            case 1:
                if (won) {
                    unlock(1);
                } else {
                    unlock(4);
                }
                break;
            case 2:
                if (won) {
                    unlock(2);
                } else {
                    unlock(5);
                }
                break;
            case 3:
                if (won) {
                    unlock(3);
                } else {
                    unlock(6);
                }
                break;
            default:
                break;
        }

        m_iMenuState = -1;
        m_iSubState = 3;
    }

    /**
     * A tie returns false; the other team is (team + 1) % 2.
     */
    final boolean isTeamWinning(int team) {
        return this.getCellTotal(team) > this.getCellTotal((team + 1) % 2) ? true : false;
    }

    /**
     * Room for two candidates: exclude must be one of the three teammates, or three players ahead
     * would overflow the array. exclude must not be null.
     */
    final Fighter findNearestPlayer(int firstIndex, Fighter exclude) {
        int count = 0;
        Fighter[] candidates = new Fighter[2];
        int targetX = this.getTeamRatingA();
        int targetY = this.getTeamRatingB();

        // Collect teammates that are further ahead than the target
        for (int i = 0; i < 3; ++i) {
            if (m_aoPlayers[firstIndex + i] != exclude && m_aoPlayers[firstIndex + i].getY() * m_iOffenseDir > targetY * m_iOffenseDir) {
                candidates[count] = m_aoPlayers[firstIndex + i];
                ++count;
            }
        }

        Fighter nearest = exclude.findFreeSpot(false, 0, targetX, targetY);
        int bestDistance = 100000;

        for (int i = 0; i < count; ++i) {
            // Distances are shifted down by 10 before squaring to keep the sum within int; 20480
            // becomes 20, squared 400. Candidates at or beyond 100000 keep the free-spot fallback.
            int dx = candidates[i].getX() - targetX >> 10;
            int dy = candidates[i].getY() - targetY >> 10;
            int distance;
            if ((distance = dx * dx + dy * dy) < bestDistance) {
                nearest = candidates[i];
                bestDistance = distance;
            }
        }

        return nearest;
    }

    private void switchDefender() {
        int i = 0;
        m_oControlledPlayer.setGuarding(false);
        m_oControlledPlayer = this.findNearestPlayer(this.getCardType(m_iUserTeamIndex), m_oControlledPlayer);
        m_oControlledPlayer.setGuarding(true);
    }

    final void switchOffenseTeam() {
        System.out.println("SwitchOffenseTeam Begin BallState=" + m_iBallState + "; ActiveTeamIndex=" + m_iActiveTeamIndex + "; OffenseDir=" + m_iOffenseDir);
        // Grabs are released on every change except when active count is 6.
        if (this.getActiveCount() != 6) {
            for (int i = 0; i < 6; ++i) {
                m_aoPlayers[i].setGrab(false, null);
            }
        }

        if (m_iActiveTeamIndex != -99) {
            int first;
            for (int i = first = this.getCardType(m_iActiveTeamIndex); i < first + 3; ++i) {
                m_aoPlayers[i].reset();
                m_aoPlayers[i].setEngaged(false);
                m_aoPlayers[i].setAttacking(false);
            }

            this.changeTeam(true, true);
            m_iOffenseDir = this.getGridY(m_iActiveTeamIndex);
            setMenuState(m_iActiveTeamIndex);
        } else {
            m_iActiveTeamIndex = m_iPossessionTeam;
            // With no possession either, this returns before touching the backcourt flag or any
            // player.
            if (m_iActiveTeamIndex == -99) {
                return;
            }

            int side;
            if ((side = this.findSideIndex(m_iOffenseDir)) == m_iUserTeamIndex && m_iOffenseDir == 1 || side != m_iUserTeamIndex && m_iOffenseDir == -1) {
                m_iActiveTeamIndex = m_iUserTeamIndex;
            } else {
                m_iActiveTeamIndex = m_iUserTeamIndex == 1 ? 0 : 1;
            }
        }

        m_iPossessionTeam = m_iActiveTeamIndex;
        m_bInBackcourt = true;

        int first;
        for (int i = first = this.getCardType(m_iActiveTeamIndex); i < first + 3; ++i) {
            m_aoPlayers[i].reset();
            m_aoPlayers[i].setEngaged(true);
        }

        System.out.println("SwitchOffenseTeam End:  BallState=" + m_iBallState + "; ActiveTeamIndex=" + m_iActiveTeamIndex + "; OffenseDir=" + m_iOffenseDir);
    }

    final void setPlayFrame(int team, int step) {
        m_aiPlayStep[team] = step;

        for (int i = 0; i < 3; ++i) {
            m_aoTeamPlayers[team][i].setPhase(m_aiPlayStep[team]);
        }

    }

    /**
     * A step advances only once all three players can act; after the last step a new play is
     * chosen, which resets the step to 0.
     */
    final void advancePlay(int team) {
        boolean allReady = true;

        for (int i = 0; i < 3; ++i) {
            if (!m_aoTeamPlayers[team][i].canAct()) {
                allReady = false;
                break;
            }
        }

        if (allReady) {
            if (m_aiPlayStep[team] < m_aiPlayStepCount[team] - 1) {
                ++m_aiPlayStep[team];
            } else {
                this.choosePlay(team);
            }

            for (int i = 0; i < 3; ++i) {
                m_aoTeamPlayers[team][i].setPhase(m_aiPlayStep[team]);
                m_aoTeamPlayers[team][i].setIdle(false);
            }
        }

    }

    final void choosePlay(int team) {
        if (m_abFixedPlay[team]) {
            this.setNextOffensePlay(team, m_aiFixedPlay[team]);
        } else {
            // A random play from 0 to 9.
            this.setNextOffensePlay(team, Main.nextRandom() % 10);
        }

    }

    final void setNextOffensePlay(int team, int play) {
        System.out.println("SetNextOffensePlay Begin BallState=" + m_iBallState + "; m_iPlay[" + team + "]=" + m_iPlay[team] + "; iPlay=" + play);
        // While active count is 5, plays 15 and 11 are kept whatever play is asked for.
        if ((m_iPlay[team] == 15 || m_iPlay[team] == 11) && this.getActiveCount() == 5) {
            play = m_iPlay[team];
        }

        m_iPlay[team] = play;
        // play must be a valid index into m_aiPlaySteps.
        m_aiPlayStepCount[team] = m_aiPlaySteps[play];
        m_aiPlayStep[team] = 0;

        for (int i = 0; i < 3; ++i) {
            m_aoTeamPlayers[team][i].reset();
            m_aoTeamPlayers[team][i].setHealth(play);
            m_aoTeamPlayers[team][i].setIdle(false);
        }

        System.out.println("SetNextOffensePlay End:  BallState=" + m_iBallState + "; iPlay=" + play);
    }

    final void updateGame(int elapsed, int tick) {
        int step = elapsed;
        // Physics steps are capped at 125 ms and fixed at 30 ms while Main.phase is set; playtime
        // still adds the real elapsed time.
        if (elapsed > 125) {
            step = 125;
        }

        if (Main.phase > 0) {
            step = 30;
        }

        if (m_bTrackPlaytime) {
            m_iPlaytime += elapsed;
        }

        if (m_iCountdown > 0) {
            this.advanceFrame(step);
            if (m_iChaserCount > 0) {
                this.tickTimers(step);
            }
        } else {
            this.updateDefense(step);
            this.checkRunTurnover();
            this.tryTrickPlay();
            this.updatePlayers(step);
            this.updateCamera(step);
            this.animatePulse(step);
            // When the game ends this frame, ball motion, effects and cursor input are skipped.
            if (this.updateClock(step)) {
                return;
            }

            this.tickBallMotion();
            this.updateEffects(step);
            if (m_iChaserCount > 0) {
                this.tickTimers(step);
            }
        }

        this.updateCursorInput();
    }

    final void updateBallPosition(int elapsed) {
        this.updateBallInBounds();
        switch (m_iBallState) {
            case 3:
                this.setupKickCarrier(elapsed);
                m_oBallSprite.setState(-99);
                break;
            case 4:
            // These states pin the ball, so no physics runs for them.
            case 10:
            case 11:
            case 12:
                m_oBallSprite.setState(2);
                break;
            default:
                this.stepPhysics(elapsed);
                m_oBallSprite.setState(-99);
                break;
        }

        int totalGames = this.getTotalGames();
        int wins = this.getWins();
        m_oBallSprite.placeAt(m_aiBallPos[0], m_aiBallPos[1], m_aiBallPos[2], totalGames, wins);
    }

    final boolean updateClock(int elapsed) {
        switch (m_iGameType) {
            case 1:
                // Type 1 counts up and type 2 counts down, both only while isDefenseActive holds;
                // the cooldown is floored at 0.
                if (this.isDefenseActive()) {
                    this.m_iGameTime += elapsed;
                    m_iCooldown -= m_iCooldown > 0 ? elapsed : 0;
                    if (m_iCooldown < 0) {
                        m_iCooldown = 0;
                    }
                }
                break;
            case 2: {
                int unusedCount = 0;
                if (this.isDefenseActive()) {
                    this.m_iGameTime -= elapsed;
                    m_iCooldown -= m_iCooldown > 0 ? elapsed : 0;
                    if (m_iCooldown < 0) {
                        m_iCooldown = 0;
                    }
                }
                break;
            }
            default:
                break;
        }

        this.m_iTickTimer -= elapsed;
        // Second within the minute: 125300 ms gives 5.
        int second = this.m_iGameTime % 60000 / 1000;
        if (this.m_iLastSecond != 0 && this.m_iLastSecond != second) {
            this.m_iLastSecond = second;
            this.addEnergy(m_iHomeTeamIndex, 1);
            this.addEnergy(m_iAwayTeamIndex, 1);
        }

        this.m_iShotClock -= this.isOffenseActive() ? elapsed : 0;
        this.m_iBackcourtClock -= this.isLooseBall() ? elapsed : 0;
        this.m_iInboundClock -= this.isKickReturn() ? elapsed : 0;
        this.m_iStateTimer -= elapsed;
        // The violation and end checks run after all clocks have been decremented, so they see
        // this frame's values.
        this.checkTackle();
        this.checkPlayerDone();
        this.updateTimers();
        if (this.checkPlayEnd()) {
            return true;
        } else {
            return false;
        }
    }

    final void advanceFrame(int elapsed) {
        m_iCountdown -= elapsed;
        int[] seconds = new int[1];
        seconds[0] = m_iCountdown / 1000;
        this.initGameClock();
        this.updateCamera(elapsed);
        this.updateEffects(elapsed);
        if (!m_bCountdownStarted) {
            m_bCountdownStarted = true;
        }

        for (int i = 0; i < 6; ++i) {
            m_aoPlayers[i].tick(elapsed);
            // During the countdown everyone faces the origin and only players 2 and 5 may shoot.
            m_aoPlayers[i].faceToward(0, 0, true, true);
            m_aoPlayers[i].setCanShoot(false);
        }

        m_aoPlayers[2].setCanShoot(true);
        m_aoPlayers[5].setCanShoot(true);
        this.resetInputs();
    }

    /**
     * The ball follows the carrier, offset by 1 in x and y. A carrier with negative side flips the
     * offense direction once it is past the edge traced below.
     */
    private void setupKickCarrier(int elapsed) {
        m_aiBallPos[0] = m_oPlayerWithBall.getX() + 1;
        m_aiBallPos[1] = m_oPlayerWithBall.getY() + 1;
        m_aiBallPos[2] = m_oPlayerWithBall.getZ();
        if (m_oPlayerWithBall.getSide() < 0) {
            int x = m_aiBallPos[0];
            int y = m_aiBallPos[1];
            boolean crossed = false;
            if (y <= 22528) {
                crossed = true;
            } else if (y >= 35840) {
                if (Main.abs(x) >= 18432) {
                    crossed = true;
                }
            } else if (Main.abs(x) >= 18 * (y - 22528) / 13) {
                crossed = true;
            }

            if (crossed) {
                this.changeTeam(false, true);
            }
        }

        Sprite sprite = m_oPlayerWithBall.getSprite();
        int frameX = !sprite.mirrored ? m_oPlayerWithBall.getSpriteX() + 3 : -m_oPlayerWithBall.getSpriteX();
        int frameY = m_oPlayerWithBall.getSpriteY();
        m_oBallSprite.setFrameData(54, 0, 7, 7, frameX, frameY, 0);
    }

    final void updateCamera(int elapsed) {
        // Active count 3 follows the selected player; otherwise the camera chases the ball in
        // easing mode.
        switch (this.getActiveCount()) {
            case 3:
                m_oCameraTarget = this.getSelectedPlayer().getSprite();
                break;
            default:
                m_oCameraTarget = m_oBallSprite;
                m_iCameraMode = 2;
                break;
        }

        this.updateCameraPosition(elapsed);
    }

    final void updatePlayers(int elapsed) {
        this.updateBallPosition(elapsed);
        this.m_bBallOut = false;

        if (m_bBallInBounds) {
            if (this.getTeamRatingB() * m_iOffenseDir < 0) {
                if (!m_bInBackcourt) {
                    this.doAfterBackCourtViolation();
                }
            } else if (this.getActiveCount() == 3 && m_iActiveTeamIndex != -99 && !isSpecialPlay(m_iActiveTeamIndex)) {
                m_bInBackcourt = false;
            }
        }

        if (!m_bBallInBounds) {
            this.resetShortTimer();
            this.m_bBallOut = true;
            // Out of bounds during a normal play hands over to doAfterOutOfBounds and skips the
            // possession sync below.
            if (m_iActiveTeamIndex == -99 || !isSpecialPlay(m_iActiveTeamIndex)) {
                this.doAfterOutOfBounds();
                return;
            }
        }

        this.isReplayPlaying();
        if (this.getActiveCount() == 1 || this.getActiveCount() == 7) {
            m_bInBackcourt = true;
            this.assignSlots();
            this.pickNearestTarget();
        }

        m_iActiveTeamIndex = this.m_iPossessionTeam;

        setMenuState(m_iActiveTeamIndex);
    }

    final void updateDefense(int elapsed) {
        if (m_iActiveTeamIndex != -99) {
            this.advancePlay(m_iActiveTeamIndex);
        }

        for (int i = 0; i < 6; ++i) {
            m_aoPlayers[i].update(elapsed);
        }

        for (int i = 0; i < 6; ++i) {
            if (m_aoPlayers[i].attacking) {
                for (int j = 0; j < 6; ++j) {
                    // Attack checks only pair a human player with a non-human one.
                    if (j != i && (m_aoPlayers[i].isHuman && !m_aoPlayers[j].isHuman || !m_aoPlayers[i].isHuman && m_aoPlayers[j].isHuman)) {
                        m_aoPlayers[i].canAttackTarget(m_aoPlayers[j]);
                    }
                }
            }

            if (m_aoPlayers[i].checkHitPlayer()) {
                if (!m_aoPlayers[i].isGrabbed()) {
                    // A hit on a player who is not grabbed causes a turnover only during a normal
                    // play and only for a player off the active team.
                    if (m_iActiveTeamIndex != -99 && !isSpecialPlay(m_iActiveTeamIndex) && m_aoPlayers[i].getTeam() != m_iActiveTeamIndex) {
                        this.doTurnover();
                    }
                } else {
                    m_aoPlayers[i].setGrab(false, null);
                }
            }

            m_aoPlayers[i].tick(elapsed);
        }

        if (m_iActiveTeamIndex != m_iUserTeamIndex) {
            if (m_bPlayerInRange) {
                Main.phase &= ~1;
            }

            m_bPlayerInRange = false;
        } else if (!m_bMoving) {
            int roll;
            // The 40% roll is drawn only when the first condition fails, so random numbers are
            // used only then.
            if (m_iGameMode != 1 && Main.mode >= 10 || (roll = Main.nextRandom() % 100) < 40) {
                boolean inRange = false;

                for (int i = 0; i < 3; ++i) {
                    if (inRange = m_aoPlayers[i].isInRange()) {
                        // The timer and player index are set only when range is first entered, not
                        // on every frame in range.
                        if (!m_bPlayerInRange) {
                            m_iInRangeTimer = 0;
                            m_iInRangePlayer = i;
                        }
                        break;
                    }
                }

                m_bPlayerInRange = inRange;
                if (m_bPlayerInRange) {
                    Main.phase |= 1;
                } else {
                    Main.phase &= ~1;
                }
            }
        }
    }

    private void updateCameraPosition(int elapsed) {
        int targetX = m_oCameraTarget.getPivotX();
        int targetY = m_oCameraTarget.getAnchorX();
        int dx = m_iCameraDir * 90 - targetX;
        int dy = m_iCameraDir * 25 - targetY;
        // The lead toward the facing side is clamped to 40 in x and 60 in y.
        int goalX = targetX + (Main.abs(dx) < 40 ? dx : dx > 0 ? 40 : -40);
        int goalY = targetY - (Main.abs(dy) < 60 ? dy : dy > 0 ? 60 : -60);
        if (this.m_iCameraMode == 0) {
            this.m_iCameraPosX = goalX;
            this.m_iCameraPosY = goalY - this.m_iCameraPosX / 5 * m_iCameraDir;
        } else if (this.m_iCameraMode == 2) {
            int distance;
            // Easing ends, switching to mode 0, once the position is within about 22 of the origin
            // (squared distance under 500).
            if ((distance = this.m_iCameraPosX * this.m_iCameraPosX + this.m_iCameraPosY * this.m_iCameraPosY) < 500) {
                this.m_iCameraMode = 0;
            }

            // Ease toward the goal position
            m_iCameraPosX = (3 * m_iCameraPosX + goalX) / 4;
            this.m_iCameraPosY = (3 * this.m_iCameraPosY + goalY) / 4;
        }

        this.m_iViewX = 89 + m_iCameraPosX;
        this.m_iViewY = -67 + this.m_iCameraPosY;
        if (this.m_iViewX < 178) {
            this.m_iViewX = 178;
        }

        if (m_iViewX > 178) {
            this.m_iViewX = 178;
        }

        if (this.m_iViewY > -211) {
            this.m_iViewY = -211;
        }

        if (this.m_iViewY < -20) {
            this.m_iViewY = -20;
        }

    }
}
