package view;

import game.graphics.InputForm;
import game.graphics.Sprite;
import http.HttpRequest;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import main.Main;

public final class GameCanvas extends Canvas implements Runnable {
    private static int state;
    private static int subState;
    private static int pendingState;
    private static int cursorY;
    private static boolean animating;
    private static boolean animationQueued;
    private static int frameCounter;
    private static Vector eventQueue;
    private static String currentLabel;
    private static int lastKey;
    private static int cursorTicks;
    private static long cursorTime;
    private static int artLoadStep;
    private static int artUnloadStep;
    private static Image cornerImage;
    private static Image backgroundImage;
    private static final String[] labelNames;
    private static Image backImage;
    private static Image bottomImage;
    private static Image arrowImage;
    private static Image backgroundImage2;
    private static Image bgImage;
    private static Image iconImage2;
    private static Image iconImage3;
    private static Image iconImage4;
    private static Image iconImage5;
    private static Image continueImage;
    private static Image cardImage1;
    private static Image barImage2;
    private static Image cardImage3;
    private static Image cardImage4;
    private static Image[] frameImages;
    private static Image[] iconImages;
    private static Image[] archerFrames;
    private static Image[] badgeImages;
    private static Sprite backdrop;
    private static Sprite cardSprite;
    private static Sprite clockSprite;
    private static Sprite buzzerSprite;
    private static Sprite bannerSprite;
    private static Sprite dialogPanel;
    private static int[] flashBands;
    private static String[] labels;
    private static boolean hardModeUnlocked;
    private static boolean fullPlay;
    private static boolean bonusEnabled;
    private static byte gameMode;
    public static byte difficulty2;
    private static byte backgroundIndex;
    public static byte homeRating;
    public static byte counterProgress;
    public static byte homeTeamCode;
    public static byte count;
    public static byte awaySlot;
    public static byte[] ballPositionData;
    private static String[] teamNames;
    private static Vector availableItems;
    private static Vector actionItems;
    public static boolean hasSelection;
    public static boolean animating2;
    public static boolean battleWon;
    public static boolean dirty;
    private static byte difficulty;
    private static byte charIndex;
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
    public static MIDlet midlet;
    public static boolean isPaused;
    public static final int[][] frameTable;
    public int active;
    private long lastTick;
    public int lastY;
    protected Fighter[] playerGroups;
    public static int userTeamIndex;
    private Image backdrop2;
    public int[] assignedSlots;
    private int[] cardIndices;
    private boolean[] cardFlags;
    private boolean[] cardHidden;
    private int[] cardScores;
    private int[] cardColumns;
    private int[] cardRows;
    private int[] cardWidths;
    private int[] cardHeights;
    private int[][] cellCounts;
    private String[] labelTexts;
    private Fighter[][] grid;
    private int frameTime;

    // change to the specified view
    private void changeView(int viewID, int intent) {
        // The switch below releases what the outgoing state and sub-state held. System.gc then
        // runs before the new state's assets load. A viewID of -1 keeps the current state and only
        // moves to sub-state `intent`. Any exception ends the switch silently, so a view can be
        // left half released or half loaded.
        clearSoftKeys();
        // These are captured before subState is overwritten, because sub-state 1 of state 6 needs
        // to know whether it came from sub-state 2.
        int prev_viewID = state;
        int prev_intent = subState;
        System.out.println("change_view: id=" + viewID + ", subid=" + intent + "; memo=" + Runtime.getRuntime().freeMemory() + "; old_id=" + prev_viewID);
        try {
            // release what the previous view held
            switch (prev_viewID) {
                case 0:
                    cornerImage = null;

                    bgImage = null;
                    iconImage2 = null;
                    iconImage3 = null;
                    iconImage4 = iconImage5 = null;
                    break;
                case 3:
                    unloadMenuAssets();
                    break;
                case 4:
                    if (bannerSprite != null) bannerSprite.release();
                    bannerSprite = null;
                    continueImage = null;
                    unloadTitleAssets();
                    break;
                case 5:
                    // This switch and the similar ones in the release part read the sub-state
                    // being left, since subState is only reassigned after the release switch.
                    switch (subState) {
                        case 0:
                            unloadModeAssets();
                            break;
                        case 3:
                            unloadGameAssets();
                            break;
                    }
                    break;
                case 6:
                    // The teams and the match are kept while moving between sub-states of state 6.
                    // They are only dropped when state 6 itself is left.
                    if (viewID != -1) {
                        teamNames = null;
                        releaseResources();
                        releaseMatch();
                        hideGiftDialog();
                        flashBands = null;
                    }
                    switch (subState) {
                        case 2:
                            // Leaving sub-state 2 reloads the backdrop sprites. loadSprites
                            // releases the bannerSprite that sub-state 2 created.
                            loadSprites();
                            break;
                        case 3:
                            unloadStatAssets();
                            break;
                        case 4:
                            // buzzerSprite is created on entry to sub-state 4, so it is expected
                            // to be non-null here.
                            buzzerSprite.release();
                            buzzerSprite = null;
                            break;
                    }
                    break;
                case 8:
                    backgroundImage2 = (Image) null;
                    break;
                case 11:
                    unloadBallAssets();
                    break;
                case 12:
                    if (viewID != -1) {
                        unloadScoreScreen();
                    }
                    break;
                case 13:
                    if (viewID != -1) unloadScoreAssets();
                    break;
                case 14:
                    switch (subState) {
                        case 1:
                        case 2:
                            backgroundImage2 = null;
                            break;
                    }
                    break;
            }
            // All references for the old view are cleared before this, so the new view's images
            // can reuse that memory.
            System.gc();
            System.out.println("change_view:  memo=" + Runtime.getRuntime().freeMemory());
            subState = intent;
            // With -1, state keeps its value, and the setup switch below runs again for the same
            // state.
            if (viewID != -1) {
                state = viewID;
            }

            frameCounter2 = 0;
            lastKey = 0;
            cursorTicks = 0;

            // set up the new view
            switch (state) {
                case 0:
                    cornerImage = loadImage("lgydhl");
                    lastTick = now();
                    break;
                case 1:
                    currentLabel = buildLabel(13);
                    break;
                case 3:
                    loadMenuAssets();
                    break;
                case 4:
                    bannerSprite = new Sprite("jixuxuanze");
                    bannerSprite.setFrame(difficulty, true);
                    continueImage = loadImage("jixu");
                    loadTitleAssets();
                    setLeftSoftKey(-1, "\u786e\u5b9a");
                    setRightSoftKey(-1, "\u8fd4\u56de");
                    unlock(24);
                    unlock(41);
                    break;
                case 5:
                    switch (intent) {
                        case 0:
                            loadGameAssets();
                            setLeftSoftKey(-1, "\u786e\u5b9a");
                            setRightSoftKey(-1, "\u8fd4\u56de");
                            break;
                        case 3:
                            loadModeAssets();
                            difficulty2 = 1;
                            setLeftSoftKey(-1, "\u786e\u5b9a");
                            setRightSoftKey(-1, "\u8fd4\u56de");
                            break;
                    }
                    break;
                case 6:
                    switch (subState) {
                        case 1:
                            loadPlayerSprites();
                            loadScoreAssets();
                            clearPending();
                            lastTick = now();
                            clutchTimer = 0;
                            clutchShotCount = 0;
                            clutchTeamIndex = -1;
                            animating2 = false;
                            battleWon = false;
                            Main.phase = 0;
                            if (prev_intent == 2) {
                                runRound(false);
                            }
                            setRightSoftKey(-1, "\u6682\u505c");
                            break;
                        case 2:
                            // With difficulty2 == 1 the intermission is skipped. The recursive
                            // call leaves sub-state 2, which calls loadSprites. It then enters
                            // sub-state 1 with prev_intent 2, which calls runRound(false).
                            if (difficulty2 == 1) {
                                setupPlay();
                                lastY++;
                                setDribbleIndex(lastY);
                                changeView(-1, 1);
                            } else {
                                if (bannerSprite != null) bannerSprite.release();
                                bannerSprite = new Sprite("guniang");
                                bannerSprite.setPosition(120, 183);
                                runRound(true);
                                setRightSoftKey(-1, "\u8df3\u8fc7");
                                playMusic(11, -1);
                            }
                            break;
                        case 3:
                            loadStatAssets();
                            playMusic(5, -1);
                            break;
                        case 4:
                            charIndex = 0;
                            currentLabel = buildLabel(23 + charIndex);
                            buzzerSprite = new Sprite("player2", "dh2");
                            buzzerSprite.setPosition(120, 183);
                            loadPlayerSprites();
                            lastKey = 0;
                            cursorTicks = 0;
                            cursorTime = now();
                            setLeftSoftKey(-1, "\u4e0b\u9875");
                            setRightSoftKey(-1, "\u8df3\u8fc7");
                            break;
                    }
                    break;
                case 7:
                    currentLabel = buildLabel(13);
                    break;
                case 8:
                    backgroundImage2 = loadImage("back");
                    currentLabel = Main.readTextResource("/help.txt");
                    lastKey = 0;
                    cursorTicks = 0;
                    cursorTime = now();
                    setRightSoftKey(-1, "\u8fd4\u56de");
                    break;
                case 10:
                    currentLabel = buildLabel(14);
                    break;
                case 11:
                    loadBallAssets();
                    break;
                case 12:
                    // A sub-state change alone (-1) keeps this screen's assets loaded. The same
                    // holds for state 13.
                    if (viewID != -1) {
                        loadScoreScreen();
                    }
                    switch (intent) {
                        case 1:
                            currentLabel = buildLabel(33);
                            labels = wrapText(buildLabel(19), 180);
                            setRightSoftKey(-1, "\u53d6\u6d88");
                            break;
                        case 2:
                            currentLabel = buildLabel(34);
                            setRightSoftKey(-1, "\u8fd4\u56de");
                            break;
                    }
                    break;
                case 13:
                    if (viewID != -1) {
                        loadTreasureScreen();
                    }
                    switch (intent) {
                        case 1:
                            setRightSoftKey(-1, "\u53d6\u6d88");
                            break;
                        case 2:
                            currentLabel = buildLabel(22);
                            lastKey = 0;
                            cursorTicks = 0;
                            cursorTime = now();
                            setLeftSoftKey(-1, "\u4e0a\u4f20");
                            setRightSoftKey(-1, "\u8fd4\u56de");
                            break;
                        case 3:
                            InputForm dialog = new InputForm("\u5b9d\u7269\u4e0a\u4f20", "\u8bf7\u8f93\u5165\u60a8\u7684\u624b\u673a\u53f7", "13", 11, 1, midlet, true);
                            String str;
                            // A cancelled or empty number returns to sub-state 2 and sends
                            // nothing.
                            if ((str = dialog.awaitInput()) == null || str.length() <= 0) {
                                changeView(-1, 2);
                                break;
                            }
                            helperClass = new HttpFetcher(this, "http://treasure.example/upload.jsp");
                            helperClass.setPostBody(buildRequest(str, bonusPoints, "PRODUCT_ID"));
                            helperClass.fetchAsync(1);
                            // The sub-state is set directly, not through changeView, so nothing is
                            // released and the soft keys are unchanged. The label and wrapped text
                            // match what state 12 sub-state 1 shows.
                            subState = 1;
                            currentLabel = buildLabel(33);
                            labels = wrapText(buildLabel(19), 180);
                            break;
                    }
                    break;
                case 14:
                    switch (intent) {
                        case 1:
                        case 2:
                            backgroundImage2 = loadImage("back");
                            break;
                    }
                    break;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void setPhase(int phase) {
        // The sub-state becomes -1, so no sub-state case matches in the new state's setup.
        changeView(phase, -1);
    }

    private void resetStory() {
        homeRating = 0;
        Main.mode = 9;
        refillAvailable();
    }

    private void resetCounter() {
        counterProgress = 0;
        refillAvailable();
    }

    private void resetSelection() {
        count = 0;
        awaySlot = 0;
        Main.mode = 0;
    }

    /**
     * Mode 2 fills the team's five stats with the average over members player*3 to player*3+2.
     * Stat 0 is the mean of B and C. For example, B=60 and C=80 gives 70 for one member. Team 0
     * gets negated frame numbers. Mode 3 writes stats[0..4] whatever the team is.
     */
    private void applyUnitStats(int player, int[] stats, Sprite[] spriteA, Sprite[] spriteB, int team) {
        int i;
        int i2;
        int idx;
        if (gameMode == 2) {
            for (i = 0; i < 5; i++) {
                stats[(team * 5) + i] = 0;
            }
            for (i2 = 0; i2 < 3; i2++) {
                idx = (player * 3) + i2;
                stats[(team * 5) + 0] += (Main.bufferB[idx] + Main.bufferC[idx]) / 2;
                stats[(team * 5) + 1] += Main.bufferA[idx];
                stats[(team * 5) + 2] += Main.bufferF[idx];
                stats[(team * 5) + 3] += Main.bufferD[idx];
                stats[(team * 5) + 4] += Main.bufferG[idx];
                int portrait = player == 10 ? (Main.nextRandom() % 2) + 11 : (Main.nextRandom() % 10) + 1;
                spriteA[(team * 3) + i2].setFrame(team == 0 ? -portrait : portrait, true);
                spriteB[(team * 3) + i2].setFrame(team == 0 ? -(idx + 1) : idx + 1, true);
            }
            for (i = 0; i < 5; i++) {
                // Integer division truncates. Sums of 70, 71 and 71 give 70.
                stats[(team * 5) + i] = stats[(team * 5) + i] / 3;
            }
        } else if (gameMode == 3) {
            stats[0] = (Main.bufferB[player] + Main.bufferC[player]) / 2;
            stats[1] = Main.bufferA[player];
            stats[2] = Main.bufferF[player];
            stats[3] = Main.bufferD[player];
            stats[4] = Main.bufferG[player];
            idx = count;
            spriteB[3 + idx].setFrame(player + 1, true);
            // With a non-negative random, players from 30 up draw frame 11 or 12, and others draw
            // 1 to 10.
            i = player >= 30 ? (Main.nextRandom() % 2) + 11 : (Main.nextRandom() % 10) + 1;
            for (i2 = 0; i2 < 3; i2++) {
                spriteA[idx].setFrame(Main.nextRandom() % 2 == 0 ? -i : i, true);
                // These are the three frames of the player's block of three. Player 7 gives 7, 8
                // and 9.
                spriteB[i2].setFrame(((player / 3) * 3) + i2 + 1, true);
            }
        }
    }

    private void refillAvailable() {
        availableItems.removeAllElements();
        // Items 0 to max-1 are refilled. The count is 11 in mode 3 or in full play of mode 2,
        // otherwise 9.
        int max = gameMode == 3 || (gameMode == 2 && fullPlay) ? 11 : 9;
        for (int i = 0; i < max; i++) {
            availableItems.addElement(new Integer(i));
        }
    }

    /**
     * summary must hold 18 entries, 9 per side, and playerGroups must hold 6. spinCount is counted
     * in both slot 1 and slot 2. Slot 8 is always "0".
     */
    private void fillSummary(String[] summary) {
        int i;
        int i2;
        int idx;
        int tmp;
        for (i = 0; i < 2; i++) {
            summary[(i * 9) + 0] = getCellTotal(i) + "";
            tmp = 0;
            for (i2 = 0; i2 < 3; i2++) {
                idx = (i * 3) + i2;
                tmp = ((tmp + playerGroups[idx].ropeCount) + playerGroups[idx].stompCount) + playerGroups[idx].spinCount;
            }
            summary[(i * 9) + 1] = tmp + "";
            tmp = 0;
            for (i2 = 0; i2 < 3; i2++) {
                idx = (i * 3) + i2;
                tmp = ((tmp + playerGroups[idx].blockCount) + playerGroups[idx].dodgeCount) + playerGroups[idx].spinCount;
            }
            summary[(i * 9) + 2] = tmp + "";
            tmp = 0;
            for (i2 = 0; i2 < 3; i2++) {
                tmp += playerGroups[(i * 3) + i2].stompCount;
            }
            summary[(i * 9) + 3] = tmp + "";
            tmp = 0;
            for (i2 = 0; i2 < 3; i2++) {
                tmp += playerGroups[(i * 3) + i2].dodgeCount;
            }
            summary[(i * 9) + 4] = tmp + "";
            tmp = 0;
            for (i2 = 0; i2 < 3; i2++) {
                tmp += playerGroups[(i * 3) + i2].throwCount;
            }
            summary[(i * 9) + 5] = tmp + "";
            tmp = 0;
            for (i2 = 0; i2 < 3; i2++) {
                tmp += playerGroups[(i * 3) + i2].punchCount;
            }
            summary[(i * 9) + 6] = tmp + "";
            tmp = 0;
            for (i2 = 0; i2 < 3; i2++) {
                tmp += playerGroups[(i * 3) + i2].guardCount;
            }
            summary[(i * 9) + 7] = tmp + "";
            summary[(i * 9) + 8] = "0";
        }
    }

    private void settleBattle() {
        boolean win = isTeamWinning(userTeamIndex);
        if (win) {
            // A win adds a base of 3 to 5, given a non-negative random.
            score += (Main.nextRandom() % 3) + 3;
            int[] diffs = new int[2];
            for (int i = 0; i < 2; i++) {
                for (int i2 = 0; i2 < 3; i2++) {
                    int idx = (i * 3) + i2;
                    diffs[i] = diffs[i] + playerGroups[idx].blockCount;
                    diffs[i] = diffs[i] + playerGroups[idx].dodgeCount;
                    diffs[i] = diffs[i] + playerGroups[idx].spinCount;
                }
            }
            // x % 1 is always 0, so the multiplier is always 3. Diffs of 10 against 6 add 12. A
            // negative difference lowers the score.
            score += (diffs[0] - diffs[1]) * ((Main.nextRandom() % 1) + 3);
        }

        System.out.println("\u80dc\u5229\uff1a" + win + "; GameMode=" + gameMode + "; StoryState=" + homeRating + "; CounterState=" + counterProgress + "; " + hardModeUnlocked + "," + fullPlay);
        switch (gameMode) {
            case 1:
                // From a rating of 5, the route goes to state 14 with cursor 2, whether or not the
                // battle was won.
                if (homeRating >= 5) {
                    pendingState = 14;
                    cursorY = 2;
                    return;
                } else if (win) {
                    homeRating = (byte) (homeRating + 1);
                    if (gameMode == 1 && homeRating <= 5) {
                        unlock(11);
                    }
                    saveProfile();
                    pendingState = 14;
                    cursorY = 1;
                    return;
                } else {
                    pendingState = 3;
                    cursorY = -1;
                    return;
                }
            case 2:
                if (win) {
                    counterProgress = (byte) (counterProgress + 1);
                    // The sixth win finishes this mode. Unlocks 8 and 9 are queued only the first
                    // time, before both flags are set.
                    if (counterProgress > 5) {
                        if (!fullPlay) {
                            unlock(8);
                        }
                        if (!hardModeUnlocked) {
                            unlock(9);
                        }
                        hardModeUnlocked = fullPlay = true;
                        score += 100;
                        saveUnlocks();
                        pendingState = 3;
                        cursorY = -1;
                        return;
                    }
                    pendingState = 11;
                    cursorY = 5;
                    // Only the first entry equal to Main.level moves to actionItems. The break
                    // stops the loop right after the removal shifts the following elements.
                    for (int i3 = 0; i3 < availableItems.size(); i3++) {
                        int idx = ((Integer) availableItems.elementAt(i3)).intValue();
                        if (idx == Main.level) {
                            availableItems.removeElementAt(i3);
                            actionItems.addElement(new Integer(idx));
                            break;
                        }
                    }
                    saveUnlocks();
                    return;
                }
                pendingState = 3;
                cursorY = -1;
                return;
            case 3:
                // bonusPoints[1] needs a win plus exact values at slots 3 to 5. bonusPoints[2]
                // checks slots 0 to 2 whether or not the battle was won.
                if (win && ballPositionData[3] == (byte) 17 && ballPositionData[4] == (byte) 22 && ballPositionData[5] == (byte) 28) {
                    bonusPoints[1] = bonusPoints[1] + 2;
                }
                if (ballPositionData[0] == (byte) 27 && ballPositionData[1] == (byte) 28 && ballPositionData[2] == (byte) 29) {
                    bonusPoints[2] = bonusPoints[2] + 2;
                }
                pendingState = 3;
                cursorY = -1;
                return;
            default:
                return;
        }
    }

    // builds the POST body for the treasure upload
    private byte[] buildRequest(String phone, int[] bonus, String id) {
        // Each value is followed by a comma, so {1,0,2} becomes "<treasure>1,0,2,</treasure>".
        // getBytes uses the platform default encoding.
        StringBuffer sb = new StringBuffer();
        sb.append("request=");
        sb.append("<pid>");
        sb.append(id);
        sb.append("</pid>");
        sb.append("<m>");
        sb.append(phone);
        sb.append("</m>");
        sb.append("<treasure>");
        for (int i = 0; i < bonus.length; i++) {
            sb.append(bonus[i] + ",");
        }
        sb.append("</treasure>");
        sb.append('\n');
        return sb.toString().getBytes();
    }

    private int parseResult(String strReturn) {
        // A non-numeric value between the tags throws NumberFormatException to the caller.
        return Integer.parseInt(HttpRequest.extractBetween(strReturn, "<ret>", "</ret>"));
    }

    private void parseRanking(String strReturn) {
        StringBuffer text = new StringBuffer();
        text.append("\u60a8\u5f53\u524d\u79ef\u5206\uff1a");
        text.append(HttpRequest.extractBetween(strReturn, "<iscore>", "</iscore>"));
        text.append("|");
        text.append("\u60a8\u5f53\u524d\u6392\u540d\uff1a");
        text.append(HttpRequest.extractBetween(strReturn, "<rank>", "</rank>"));
        labels = wrapText(text.toString(), 220);
        // The advertised count is clamped to at least 0 and to the number of <cellnum> tags
        // present. With cnt 10 and 7 tags, 7 rows are read.
        int cnt = Integer.parseInt(HttpRequest.extractBetween(strReturn, "<cnt>", "</cnt>"));
        if (cnt < 0) {
            cnt = 0;
        }
        cnt = Math.min(cnt, countOccurrences(strReturn, "<cellnum>"));
        leftColumn = new String[cnt];
        rankLabels = new String[cnt];
        String buf = strReturn;
        for (int i = 0; i < cnt; i++) {
            leftColumn[i] = HttpRequest.extractBetween(buf, "<cellnum>", "</cellnum>");
            rankLabels[i] = HttpRequest.extractBetween(buf, "<score>", "</score>");
            // Cutting past the score just read makes the next extraction find the following pair.
            buf = buf.substring(buf.indexOf(rankLabels[i]) + rankLabels[i].length());
        }
    }

    /**
     * Matches are counted without overlap, because the search resumes after each match.
     */
    private static int countOccurrences(String text, String tag) {
        int n = 0;
        int pos = text.indexOf(tag);
        while (pos >= 0) {
            n++;
            pos = text.indexOf(tag, pos + tag.length());
        }
        return n;
    }

    public final void unlock(int text) {
        // This flag and latchKeys run on every call, even when the id is already queued.
        animationQueued = true;
        boolean find = false;
        for (int i2 = 0; i2 < eventQueue.size(); i2++) {
            int text2 = ((Integer) eventQueue.elementAt(i2)).intValue();
            if (text2 == text) {
                find = true;
                break;
            }
        }
        // An id is queued only once. The frame counter restarts only for a new id.
        if (!find) {
            frameCounter = 1;
            eventQueue.addElement(new Integer(text));
        }
        latchKeys();
    }

    /**
     * Each per-side array has two entries, one per team. grid holds three fighters per team.
     */
    private void allocArrays() {
        cardIndices = new int[2];
        cardFlags = new boolean[2];
        cardHidden = new boolean[2];
        cardScores = new int[2];
        cardColumns = new int[2];
        cardRows = new int[2];
        cardWidths = new int[2];
        cardHeights = new int[2];
        cellCounts = new int[2][16];
        labelTexts = new String[2];
        grid = new Fighter[2][3];
        assignedSlots = new int[2];
        currentValues = new int[2];
        maxValues = new int[2];
        grid2 = new int[2][];
    }

    private void freeArrays() {
        cardIndices = null;
        cardFlags = null;
        cardHidden = null;
        cardScores = null;
        cardColumns = null;
        cardRows = null;
        cardWidths = null;
        cardHeights = null;
        cellCounts = (int[][]) null;
        labelTexts = null;
        grid = (Fighter[][]) null;
        assignedSlots = null;
        currentValues = null;
        maxValues = null;
        grid2 = (int[][]) null;
    }

    private boolean changeBackground() {
        switch (gameMode) {
            case 1:
                // Mode 1 alternates backdrops 3 and 5. Any other index becomes 3.
                backgroundIndex = (byte) (backgroundIndex == 3 ? 5 : 3);
                break;
            case 2:
            case 3:
                // The result stays in 1 to 5: 1→3, 2→4, 3→5, 4→1, 5→2. Other modes reload the
                // current index.
                backgroundIndex = (byte) (((backgroundIndex + 1) % 5) + 1);
                break;
        }
        backdrop2 = loadImage("changdi" + backgroundIndex);
        return true;
    }

    private void releaseBackground() {
        backdrop2 = (Image) null;
    }

    final boolean loadSprites() {
        // The previous sprites are released first, so repeated calls do not keep the old ones
        // alive.
        if (bannerSprite != null) bannerSprite.release();
        bannerSprite = (Sprite) null;
        bannerSprite = new Sprite("qc" + backgroundIndex + "dh");
        bannerSprite.setPosition(120, 183);
        if (dialogPanel != null) dialogPanel.release();
        dialogPanel = (Sprite) null;
        // Only backdrop 3 has a second sprite. For the others dialogPanel stays null.
        if (backgroundIndex == 3) {
            dialogPanel = new Sprite("qc" + backgroundIndex + "dh2");
            dialogPanel.setPosition(120, 183);
        }
        return true;
    }

    final void releaseSprites() {
        if (bannerSprite != null) bannerSprite.release();
        bannerSprite = (Sprite) null;
        if (dialogPanel != null) dialogPanel.release();
        dialogPanel = (Sprite) null;
    }

}
