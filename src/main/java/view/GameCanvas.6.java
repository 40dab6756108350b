package view;

import game.graphics.PngLoader;
import game.graphics.Sprite;
import game.graphics.SpriteData;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import main.Main;

public final class GameCanvas extends Canvas implements Runnable{

    private static int nextMode;
    private static int cursorY;
    private static int selectionIndex;
    private static int tickCount;
    private static int tickLimit;

    // score / stat images
    private static Image continueImage;
    private static Image coinImage;
    private static Image digitFillImage;
    private static Image ballImage;
    private static Image bombImage;
    private static Image cardImage1;
    private static Image barImage2;
    private static Image cardImage3;
    private static Image cardImage4;
    private static Image[] frameImages;
    private static Image[] iconImages;
    private static Image[] panelImages;

    private static Sprite menuSprite;
    private static Sprite cardSprite;
    private static Sprite overlaySprite;
    private static Sprite pointerSprite;
    private static Sprite bannerSprite;
    private static Sprite iconSprite;
    private static Sprite[] ballBoundsCheck;
    private static Sprite[] ballCheck;
    private static Sprite[] defenderArray;
    private static SpriteData imageBank;
    private static int[] flashBands;
    private static String[] labels;

    private static boolean hardModeUnlocked;
    private static boolean fullPlay;
    private static boolean bonusEnabled;
    private static byte gameMode;
    public static byte difficulty2;
    private static byte backgroundIndex;
    public static byte menuOption;
    public static byte menuPage;
    public static byte homeTeamCode;
    public static byte teamSlot;
    public static byte count;
    public static byte countAction;
    public static byte[] ballPositionData;
    private static String[] teamNames;
    private static Vector actionItems;
    public static boolean optionFlag;
    public static boolean menuFlag;
    public static boolean gameFlag;
    public static boolean stateFlag;
    public static int frameCounter;
    public static int displayTimer;
    public static int pauseTimer;
    public static int messageTimer;
    public static int stepCounter;
    public static int[] maxValues;
    public static int[] currentValues;
    public static int[][] grid2;
    public static int score;
    public static int[] bonusPoints;
    public static final int[][] layoutTable;
    private int columnIndex;
    private boolean defensiveSide;
    private boolean ballInPlay;
    public static boolean kickoffPending;
    private boolean clockRunning2;
    private boolean pendingStop;
    private int comboCount;
    private int maxCombo;
    private int frameIndex;
    private int animStep;
    public int lastX;
    public int lastY;
    public int gameClockMs;
    public int panelX;
    public int panelY;
    public int panelState;
    private int scrollOffset;
    private int[] drawOrder;     // draw order indices
    private Actor[] actors;
    private Fighter activeDefender;
    protected Fighter[] playerGroups; // all players
    public static int homeIndex;
    public static int awayIndex;
    public static int userTeamIndex;
    public static int offenseIndex;

    private Image frameImage;
    private Image awayArt;
    private Image courtArt;
    public static boolean ballCarrierFlag;
    public static boolean ballLoose;

    // ball state flags
    private static boolean ballDead;
    private static boolean ballInBounds;
    private static boolean loaded;
    private static boolean ballWithPlayer;
    private static int ballState;
    private static int[] lastBallPosition;
    private static int[] outboundPrev;
    private static int[] ballPos;
    private static int[] ballVel;

    // references to other entities
    private Actor ball;
    private Fighter activeSprite;  // who has the ball
    private Fighter ballCarrier;
    private int activeSlot;
    private int cameraClampX;
    private int cameraClampY;

    private int[] cardIndices;
    private boolean[] cardFlags;
    private boolean[] cardHidden;
    private int[] cardColumns;
    private int[] cardRows;
    private int[][] cellCounts;
    private int dribbleSlot;
    private String[] labelTexts;
    private Fighter[][] grid;
    public static boolean statusFlag;

    /**
     * initMatch must run first to create actors, drawOrder and playerGroups. Home players 0 to 2
     * take frameImage and away players 3 to 5 take awayArt, as loadPlayerArt left them.
     */
    public final boolean initPlayers(int tw, int th) {
        for (int idx = 0; idx < 6; ++idx) {
            if (idx < 3)
                playerGroups[idx] = new Fighter(this.frameImage, this.courtArt, true, this.defensiveSide);
            else
                playerGroups[idx] = new Fighter(this.awayArt, this.courtArt, false, !this.defensiveSide);

            if (playerGroups[idx] == null)
                return false;
            actors[idx] = playerGroups[idx].getSprite();
        }

        /* set home / away indices */
        homeIndex = 0;
        awayIndex = 1;

        /* default rosters unless the players were picked one by one */
        if (gameMode != 3) {
            // Default rosters take three consecutive entries per team: Main.mode 2 gives entries
            // 6, 7 and 8 for the home side. In mode 3 the entries picked in handleMenuKey are
            // kept.
            for (int dcols = 0; dcols < 3; ++dcols)
                ballPositionData[dcols] = (byte)(Main.mode * 3 + dcols);
            for (int dcols = 0; dcols < 3; ++dcols)
                ballPositionData[3 + dcols] = (byte)(Main.level * 3 + dcols);
        }

        // allocArrays runs before initTeam, which writes into the per-team arrays.
        allocArrays();

        /* set info for each team */
        initTeam(homeIndex, 0, Main.mode, ballPositionData, playerGroups);
        initTeam(awayIndex, 3, Main.level, ballPositionData, playerGroups);
        /* set home / away */
        if (defensiveSide)
            userTeamIndex = homeIndex;
        else
            userTeamIndex = awayIndex;
        System.out.println("m_bUserHome=" + defensiveSide + "; m_iUserTeamIndex=" + userTeamIndex);
        /* init ball */
        initBall();
        int totalGames = getTotalGames();
        int wins = getWins();

        // Actor slots are 0 to 5 for the players, 6 for the ball and 7 for the extra actor.
        // initBall must run first so that slot 6 is set.
        actors[6] = ball;

        actors[7] = new Actor();
        actors[7].placeAt(0, 43032, 60416, totalGames, wins);

        // Each player gets the other two members of its own trio through setOpponent (slots 0 and
        // 1) and all three members of the other trio through setAlly (slots 0 to 2).
        for (int dcols = 0; dcols < 3; ++dcols)
        {
            int nOpponent = 0;
            int nAlly = 0;
            for (int drows = 0; drows < 3; ++drows)
            {
                if (drows != dcols)
                {
                    playerGroups[dcols + 0].setOpponent(nOpponent, playerGroups[drows + 0]);
                    playerGroups[dcols + 3].setOpponent(nOpponent, playerGroups[drows + 3]);
                    ++nOpponent;
                }
            }

            for (int drows = 0; drows < 3; ++drows)
            {
                playerGroups[dcols + 0].setAlly(nAlly, playerGroups[drows + 3]);
                playerGroups[dcols + 3].setAlly(nAlly, playerGroups[drows + 0]);

                ++nAlly;
            }

            /* who is home */
            playerGroups[dcols + 0].setSideValue(1);
            playerGroups[dcols + 3].setSideValue(-1);
        }

        // The draw order starts out as the actor slot order.
        for (int i = 0; i < drawOrder.length; i++) {
            drawOrder[i] = i;
        }

        clockRunning2 = false;

        maxCombo = 6000;

        return true;
    }

    final void releaseResources()
    {
        unloadCourtAssets();
        releaseCourtArt();
        releaseBackground();

        // Slots 0 to 5 hold the players' own sprites and are released through playerGroups below.
        // Slot 6, the ball, is left as it is.
        for (int i = 7; i < actors.length; i++)
        {
            if (actors[i] != null)
                actors[i].release();
            actors[i] = null;
        }

        for (int i = 0; i < 6; i++)
        {
            if (playerGroups[i] != null)
                playerGroups[i].release();

            playerGroups[i] = null;
        }

        freeArrays();
        System.gc();
    }

    final void releaseCourtArt()
    {
        awayArt = null;
        frameImage = null;
        releaseRuntimeObjects();
    }

    // --- score / stat assets ---
    final boolean loadScoreAssets()
    {
        /* check if score assets are already loaded */
        if (bombImage != null)
            return true;

        // bombImage, checked above, marks the score assets as loaded, and unloadScoreAssets clears
        // it so the next call reloads everything. iconImages is shared with loadStatAssets, which
        // fills it with the "logob" logos, so it is emptied before the score logos replace them.
        if (iconImages != null)
            for (int idx = iconImages.length - 1; idx >= 0; --idx)
                iconImages[idx] = null;
        iconImages = null;

        // The time image below is loaded only for difficulty2 1 or 2. Any other value leaves
        // cardImage1 as it was, which is null after unloadScoreAssets.
        bombImage = loadImage("score");

        /* score image for time */
        if (difficulty2 == 1)
            cardImage1 = loadImage("time-no");
        else if (difficulty2 == 2)
            cardImage1 = loadImage("time-num");

        barImage2 = loadImage("slot");

        /* team logo images */
        iconImages = new Image[2];
        // Team indices start at 0 but logo file numbers start at 1: Main.mode 0 loads "logos1".
        iconImages[0] = loadImage((new StringBuffer()).append("logos").append(Main.mode + 1).toString());
        iconImages[1] = loadImage((new StringBuffer()).append("logos").append(Main.level + 1).toString());

        /* sprite for score board */
        cardSprite = new Sprite("scoreboard");
        cardSprite.setPosition(120, 0);

        Sprite gb = new Sprite("nuqi");
        defenderArray = new Sprite[2];

        // Two copies of the "nuqi" sprite, showing frames 1 and 0 at the same position.
        for (int idx = 0; idx < defenderArray.length; ++idx)
        {
            defenderArray[idx] = gb.copy();
            defenderArray[idx].setFrame(1 - idx, true);
            defenderArray[idx].setPosition(120, 120);
        }

        frameImages = new Image[4];

        for (int idx = 0; idx < frameImages.length; ++idx)
            frameImages[idx] = loadImage((new StringBuffer()).append("gb").append(idx).toString());

        return true;
    }

    /* free the score board resources */
    final void unloadScoreAssets()
    {
        bombImage = null;
        cardImage1 = null;
        barImage2 = null;

        /* team logo images */
        if (iconImages != null)
            for (int idx = iconImages.length - 1; idx >= 0; --idx)
                iconImages[idx] = null;
        iconImages = null;

        if (cardSprite != null)
            cardSprite.release();
        /* score board sprite */
        cardSprite = null;

        if (defenderArray != null)
            for (int idx = defenderArray.length - 1; idx >= 0; --idx)
                if (defenderArray[idx] != null)
                    defenderArray[idx].release();
        defenderArray = null;

        if (frameImages != null)
            for (int idx = frameImages.length - 1; idx >= 0; --idx)
                frameImages[idx] = null;
        frameImages = null;

        System.gc();
    }

    // --- court / scene assets ---
    final boolean loadCourtAssets()
    {
        loadSprites();

        courtArt = loadImage("courtstuff2");
        cardImage3 = loadImage("slumbar");
        cardImage4 = loadImage("slumbrick");

        return true;
    }

    /* release resources used by loadCourtAssets() */
    final void unloadCourtAssets()
    {
        courtArt = null;

        cardImage3 = null;
        cardImage4 = null;

        releaseSprites();

        System.gc();
    }

    // --- stat / leaderboards ---
    private boolean loadStatAssets()
    {
        /* unload score board resources */
        unloadScoreAssets();

        /* delete stat info */
        flashBands = null;
        labels = null;

        // Score assets and the old stat buffers are dropped before the gc, so the stat images load
        // with that memory released.
        System.gc();

        // flashBands is shared: handleSetupKey writes entries 0 and 1, and handleMenuKey passes it
        // to applyUnitStats.
        labels = new String[18];
        flashBands = new int[27];

        fillSummary(labels);

        /* allocate memory */
        iconImages = new Image[2];

        /* load all images */
        iconImages[0] = loadImage((new StringBuffer()).append("logob").append(Main.mode + 1).toString());
        iconImages[1] = loadImage((new StringBuffer()).append("logob").append(Main.level + 1).toString());

        continueImage = loadImage("jishu");
        ballImage = loadImage("stat-num");
        coinImage = loadImage("statboard");
        digitFillImage = loadImage("statprop");

        loadTitleAssets();

        unlock(30);
        unlock(41);
        unlock(71);

        return true;
    }

    /* free resources used by loadStatAssets() and loadTitleAssets() */
    private void unloadStatAssets()
    {
        if (iconImages != null)
            for (int idx = iconImages.length - 1; idx >= 0; --idx)
                iconImages[idx] = null;
        iconImages = null;

        continueImage = null;
        ballImage = null;
        coinImage = null;
        digitFillImage = null;

        unloadTitleAssets();

        flashBands = null;
        labels = null;
    }

    private void fillStatValues()
    {
        int z = 0;

        for (int idx = 0; idx < flashBands.length; idx += 4)
        {
            // Each group of four holds a start, a width and two equal random values. Starts
            // accumulate from 63, so widths 5 and 10 give starts 63, 68 and 78.
            flashBands[idx + 0] = 63 + z;

            if (z < 240)
            {
                int v = (Main.nextRandom() % 20) + 4;
                flashBands[idx + 1] = v;
                z += v;

                flashBands[idx + 2] = Main.nextRandom() % 255;
                flashBands[idx + 3] = flashBands[idx + 2];
            }
        }
    }

    private void releaseRuntimeObjects()
    {
        if (Fighter.engine != null)
            Fighter.engine.release();
        Fighter.engine = null;

        if (imageBank != null)
            imageBank.clear();
        /* clear images */
        imageBank = null;

        System.gc();
    }

    private void setBallImages(Image image, Image imageMini)
    {
        ball.setImages(image, imageMini);
    }

    /*
     * hand the loaded images to the players, the ball and the other actors
     */
    private void loadPlayerSprites()
    {
        /* load images for players */
        for (int z = 0; z < 3; ++z)
        {
            playerGroups[z + 0].loadImages(frameImage, courtArt);
            playerGroups[z + 3].loadImages(awayArt, courtArt);
        }

        setBallImages(courtArt, courtArt);

        // Covers actors from slot 7 up to but not including the last one. With the eight actors
        // from initMatch this range is empty, and the last actor gets the effects bank below
        // instead.
        for (int idx = 7; idx < actors.length - 1; ++idx)
            actors[idx].setImages(courtArt, courtArt);

        /* reference to temporary effects */
        try
        {
            int dbank = 1;

            // Backgrounds 3 and 5 use bank "lk2" and all others use "lk1". An existing bank is
            // kept, so a different backgroundIndex only takes effect after releaseRuntimeObjects
            // clears imageBank.
            if ((backgroundIndex == 3) ||
                (backgroundIndex == 5))
                dbank = 2;

            if (imageBank == null)
            {
                imageBank = new SpriteData();
                imageBank.load((new StringBuffer()).append("lk").append(dbank).toString(), (new StringBuffer()).append("lk").append(dbank).toString());
            }
        }
        catch (Exception e) {}
        actors[actors.length - 1].animation = imageBank;
    }

    /* load the home and away player images with their team palettes */
    final boolean loadPlayerArt()
    {
        System.out.println((new StringBuffer()).append("LoadPlayerArt Begin HomeTeam=").append(Main.mode).append("; AwayTeam=").append(Main.level).toString());
        byte bTeamIndex1 = Main.mode;
        // Only the away palette index is adjusted below. Main.level stays as it is, so rosters,
        // names and stats still use the chosen away team. Equal teams take the next palette,
        // wrapping at 11: 10 against 10 gives palette 0.
        int  bTeamIndex2 = Main.level;

        /* pick another away palette for clashing team pairs */
        if (bTeamIndex1 == bTeamIndex2)
            bTeamIndex2 = (bTeamIndex2 + 1) % 11;
        else if (((bTeamIndex1 == 2) && (bTeamIndex2 == 3)) ||
                 ((bTeamIndex1 == 3) && (bTeamIndex2 == 2)))
            bTeamIndex2 = 4;
        else if (((bTeamIndex1 == 3) && (bTeamIndex2 == 5)) ||
                 ((bTeamIndex1 == 5) && (bTeamIndex2 == 3)))
            bTeamIndex2 = 4;
        else if (((bTeamIndex1 == 0) && (bTeamIndex2 == 7)) ||
                 ((bTeamIndex1 == 7) && (bTeamIndex2 == 0)))
            bTeamIndex2 = 8;
        else if (((bTeamIndex1 == 6) && (bTeamIndex2 == 7)) ||
                 ((bTeamIndex1 == 7) && (bTeamIndex2 == 6)))
            bTeamIndex2 = 8;

        try
        {
            // One 96-byte buffer is reused for both palettes. The file name is "/" plus the index
            // plus ".plte", so team 3 reads "/3.plte".
            byte[] PlayerPalette = new byte[96];

            String fileName = (new StringBuffer()).append("/").append(bTeamIndex1).append(".plte").toString();
            Main.readResourceBytes(fileName, PlayerPalette, 0, PlayerPalette.length);

            PngLoader temp = new PngLoader("/player.png", PlayerPalette, 96);
            frameImage = temp.toImage();

            // A missing home image stops here, before the away palette is read.
            if (frameImage == null)
                return false;
            temp.release();
            System.gc();

            /* load away palettes */
            fileName = (new StringBuffer()).append("/").append(bTeamIndex2).append(".plte").toString();

            Main.readResourceBytes(fileName, PlayerPalette, 0, PlayerPalette.length);

            temp = new PngLoader("/player.png", PlayerPalette, 96);
            awayArt = temp.toImage();

            if (awayArt == null)
                return false;
            System.gc();
        }
        catch (Exception e) {}
        System.out.println((new StringBuffer()).append("LoadPlayerArt End:   HomeTeam=").append(bTeamIndex1).append("; AwayTeam=").append(bTeamIndex2).toString());

        return true;
    }

    private void handleMenuKey(int key)
    {
        /* only 9 teams can be chosen until more are unlocked */
        int nActiveTeamCount = !hardModeUnlocked && !fullPlay ? 9 : 11;
        byte bTeamIndex  = Main.mode;

        switch (key)
        {
            // In mode 3 these keys do nothing. In other modes they only reach the team stat reload
            // at the end.
            case 8192:
                if (gameMode != 3)
                    break;
                return;

            case 16384:
                if (gameMode != 3)
                    break;
                return;

            case 32768:
                if (gameMode == 2)
                {
                    /* get previous team index, skipping the teams already taken */
                    boolean found;
                    // Teams listed in actionItems are skipped, so the loop keeps stepping until it
                    // lands on a team that is not in the list.
                    do
                    {
                        found = false;

                        // Adding nActiveTeamCount before the modulo keeps the index non-negative:
                        // with 9 teams, stepping back from 0 gives (0 - 1 + 9) % 9 = 8.
                        bTeamIndex = (byte)((bTeamIndex - 1 + nActiveTeamCount) % nActiveTeamCount);

                        for (int i = 0; i < actionItems.size(); i++)
                            if (bTeamIndex == ((Integer)actionItems.elementAt(i)).intValue())
                            {
                                found = true;
                                break;
                            }
                    }
                    while (found);

                    homeTeamCode = bTeamIndex;
                    Main.mode = homeTeamCode;
                    break;
                }
                if (gameMode == 3)
                {
                    // countAction walks over every player of the active teams, three per team, and
                    // the team is countAction / 3. With 11 teams it ranges over 0..32, and 7
                    // selects team 2.
                    countAction--;
                    if (countAction < 0)
                        countAction = (byte)(nActiveTeamCount * 3 - 1);
                    Main.mode = (byte)(countAction / 3);
                }
                break;

            case 65536:
                if (gameMode == 2)
                {
                    /* get next team index, skipping the teams already taken */
                    boolean found;
                    do
                    {
                        found = false;

                        bTeamIndex = (byte)((bTeamIndex + 1) % nActiveTeamCount);

                        for (int i = 0; i < actionItems.size(); i++)
                            if (bTeamIndex == ((Integer)actionItems.elementAt(i)).intValue())
                            {
                                found = true;
                                break;
                            }
                    }
                    while (found);

                    homeTeamCode = bTeamIndex;
                    Main.mode = homeTeamCode;
                    break;
                }
                if (gameMode == 3)
                {
                    countAction++;
                    if (countAction >= nActiveTeamCount * 3)
                        countAction = 0;
                    Main.mode = (byte)(countAction / 3);
                }
                break;

            case 131072:
            case 262144:
                if (gameMode == 2)
                {
                    unlock(65);
                    return;
                }
                if (gameMode == 3)
                {
                    // Each confirm stores the highlighted player in the next roster slot, and the
                    // selection ends after the third pick.
                    ballPositionData[count] = countAction;
                    count++;

                    if (count < 3)
                    {
                        unlock(57);
                        break;
                    }
                    unlock(56);
                    unlock(66);
                    return;
                }
                return;

            case 524288:
                unlock(27);
                unlock(51);
                return;

            default:
                return;
        }

        /* load team info */
        if (gameMode == 2)
        {
            applyUnitStats(homeTeamCode, flashBands, ballBoundsCheck, ballCheck, 0);
            return;
        }
        if (gameMode == 3)
            applyUnitStats(countAction, flashBands, ballBoundsCheck, ballCheck, 0);
    }

    private void handleSetupKey(int key)
    {
        switch (key)
        {
            case 8192:
                flashBands[0] = 1;
                flashBands[1] = 3;
                // difficulty2 also picks the "time-no" or "time-num" score image and the starting
                // clock in initGameClock.
                difficulty2 = 1;
                return;

            case 16384:
                flashBands[0] = 0;
                flashBands[1] = 4;
                difficulty2 = 2;
                return;

            case 131072:
            case 262144:
                unlock(54);
                return;

            case 524288:
                // Leaving setup resets the roster picks first when in mode 3.
                if (gameMode == 3)
                    resetSelection();

                nextMode = 11;
                cursorY = 5;
                break;

            default:
                break;
        }
    }

    public final void initBall()
    {
        ball = new Actor();
        ball.setFrameData(54, 0, 7, 7, 3, 3, 0);

        // Fresh arrays are made on every call, so any earlier ball position is discarded.
        lastBallPosition = new int[2];
        outboundPrev = new int[2];
        ballPos = new int[3];
        ballVel = new int[3];

        ballPos[0] = 0;
        ballPos[1] = 0;
        ballPos[2] = 0;

        ballState = 0;
        ballInBounds = true;
        loaded = false;
        ballWithPlayer = false;
    }

    private void initMatch(boolean bUserHome) {
        lastY = 1;
        frameIndex = 0;
        animStep = 0;

        defensiveSide = bUserHome;

        // These sizes fix the slot layout used throughout: 8 actors and draw entries, and 6
        // fighters.
        actors = new Actor[8];
        drawOrder = new int[8];
        playerGroups = new Fighter[6];

        cameraClampX = 178;
        cameraClampY = -20;
    }

    private void initTeam(int nTeamIndex, int iStart, byte bTeamID, byte[] aPlayerArray, Fighter[] aFighter)
    {
        System.out.println((new StringBuffer()).append("Team Begin iTeamIndex=").append(nTeamIndex).append("; iTeamID=").append(bTeamID).append("; ").append(aPlayerArray[0]).append(",").append(aPlayerArray[1]).append(",").append(aPlayerArray[2]).toString());
        /* first player slot of this team */
        cardIndices[nTeamIndex] = iStart;
        int nEnemySideStart = 0;
        if (iStart == 0) {
            nEnemySideStart = 3;
        }
        // The team's entry in Main.difficultyTable becomes the cap that addEnergy checks.
        maxValues[nTeamIndex] = Main.difficultyTable[bTeamID];
        currentValues[nTeamIndex] = 0;

        // Team ids below 9 get a single entry derived from Main.mode, whichever team this is:
        // Main.mode 4 gives (4 / 3) * 2 + 1 = 3. Ids 9 and 10 get the entries 1 to 5.
        if (bTeamID < 9)
        {
            grid2[nTeamIndex] = new int[1];
            grid2[nTeamIndex][0] = (Main.mode / 3) * 2 + 1;
        }
        else
        {
            grid2[nTeamIndex] = new int[5];
            for (int dcols = 0; dcols < 5; ++dcols)
                grid2[nTeamIndex][dcols] = dcols + 1;
        }

        /* team name */
        labelTexts[nTeamIndex] = teamNames[bTeamID];

        for (int dcols = 0; dcols < 3; ++dcols)
        {
            int nEnemyLevel = 0;
            grid[nTeamIndex][dcols] = aFighter[dcols + iStart];
            // The roster index nTeamIndex * 3 + dcols lines up with iStart only while homeIndex is
            // 0 and awayIndex is 1: team 0 reads roster entries 0..2 and team 1 reads 3..5.
            grid[nTeamIndex][dcols].configure(Main.bufferA[aPlayerArray[nTeamIndex * 3 + dcols]], Main.bufferB[aPlayerArray[nTeamIndex * 3 + dcols]], Main.bufferC[aPlayerArray[nTeamIndex * 3 + dcols]], Main.bufferD[aPlayerArray[ nTeamIndex * 3 + dcols]], Main.bufferE[aPlayerArray[nTeamIndex * 3 + dcols]], Main.bufferF[aPlayerArray[nTeamIndex * 3 + dcols]], Main.bufferG[aPlayerArray[nTeamIndex * 3 + dcols]], (byte)0, null, null);
            grid[nTeamIndex][dcols].setLevel(dcols);

            // Pairs slot for slot with the opposite trio: home 0 with away 3, 1 with 4, and 2 with
            // 5.
            grid[nTeamIndex][dcols].setEnemy(aFighter[dcols + nEnemySideStart]);
            grid[nTeamIndex][dcols].setHealth(0);

            grid[nTeamIndex][dcols].setStance(0);
            grid[nTeamIndex][dcols].setTeam(nTeamIndex);
        }

        /* set the statistics to 0 */
        for (int dcols = 0; dcols < 16; ++dcols)
            cellCounts[nTeamIndex][dcols] = 0;
        cardHidden[nTeamIndex] = false;
        cardColumns[nTeamIndex] = 0;
        cardFlags[nTeamIndex] = false;

        System.out.println((new StringBuffer()).append("Team End:  BallState=").append(ballState).toString());
    }

    public final void startGame2()
    {
        System.out.println((new StringBuffer()).append("StartGame Begin BallState=").append(ballState).toString());

        ballInPlay = false;

        lastY = 1;

        /* set the team on defense and offense */
        scrollOffset = 1;
        // The home team, index 0, always has the ball first. cardRows gets 15 when that is the
        // user's team and 11 otherwise.
        offenseIndex = 0;
        if (offenseIndex == userTeamIndex)
            cardRows[offenseIndex] = 15;
        else
            cardRows[offenseIndex] = 11;

        /* setup for beginning of quarter */
        setupPlay();
        setDribbleIndex(lastY);

        // The guarding player is the last slot of the user's trio: 2 on the home side and 5 on the
        // away side.
        if (defensiveSide)
            activeDefender = playerGroups[2];
        else
            activeDefender = playerGroups[5];

        activeDefender.setGuarding(true);

        // Adds 2 to 4 when nextRandom is non-negative. The bonus adds 2 only for values 801 to 999
        // out of each 1000.
        score += (2 + (Main.nextRandom() % 3));
        bonusPoints[0] += ((Main.nextRandom() % 1000) > 800) ? 2 : 0;

        if (gameMode == 1)
            unlock(10);

        // Music tracks follow backgrounds starting from 6, so backgroundIndex 1 plays track 6.
        playMusic(6 + (backgroundIndex - 1), -1);
        System.out.println((new StringBuffer()).append("StartGame End:  BallState=").append(ballState).toString());
    }

    final void setupPlay()
    {
        ballCarrierFlag = false;
        lastX = 0;
        columnIndex = 0;
        comboCount = 1;
        for (int dcols = 0; dcols < 6; ++dcols)
        {
            playerGroups[dcols].reset();

            playerGroups[dcols].setEngaged(false);
            playerGroups[dcols].setAttacking(false);
            playerGroups[dcols].resetPosition();
        }

        // Only the offensive trio is engaged, since all six were cleared just above.
        int start = getTeamStart(offenseIndex);
        for (int dcols = start; dcols < start + 3; ++dcols)
            playerGroups[dcols].setEngaged(true);

        scrollOffset = getTeamSide(offenseIndex);

        setBallVelocity(0, 0, 0);
        // 8192, -3072 is the kickoff spot that doAfterOutOfBounds and the violation handlers also
        // use.
        setBallPosition(8192, -3072, 0);
        setBallTarget(null);
        setBallState(5);
        kickoffPending = true;
        activeSlot = offenseIndex;

        if (offenseIndex == userTeamIndex)
            setNextOffensePlay(offenseIndex, 15);
        else
            setNextOffensePlay(offenseIndex, 11);

        setPlayFrame(offenseIndex, 1);
        setDribbleIndex(lastY);

        resetMediumTimer();
        resetPassTimer();
        resetShortTimer();
        initGameClock();
    }

    final void clearPending() {
        if (!pendingStop) {
            return;
        }
        pendingStop = false;
    }

    final void initGameClock()
    {
        // difficulty2 1 starts the clock at 0 ms and 2 starts it at 180000 ms, which is 3 minutes.
        // Any other value leaves gameClockMs unchanged.
        switch (difficulty2)
        {
            case 1:
                gameClockMs = 0;
                return;

            case 2:
                gameClockMs = 180000;
                break;

            default:
                break;
        }
    }

    final void setDribbleIndex(int nNewValue)
    {
        dribbleSlot = nNewValue;
    }

    final void setBallHandler(Fighter nNewValue)
    {
        activeSprite = nNewValue;
    }

    final void setBallVelocity(int x, int y, int z)
    {
        ballVel[0] = x;
        ballVel[1] = y;
        ballVel[2] = z;
    }

    final void setBallPosition(int x, int y, int z)
    {
        ballPos[0] = x;
        ballPos[1] = y;
        ballPos[2] = z;
    }

    /**
     * Only a non-null target moves the ball to state 3 and gives possession to its team. Passing
     * null just clears ballCarrier and leaves ballState and the handler as they were.
     */
    final void setBallTarget(Fighter dDefender)
    {
        /* set bball's target */
        if (dDefender != null)
        {
            ballState = 3;
            activeSlot = dDefender.getTeam();
        }

        ballCarrier = dDefender;
        if (ballCarrier != null)
        {
            setBallHandler(dDefender);
            ballWithPlayer = false;
        }
    }

    final void setOutboundPos(int x, int y)
    {
        lastBallPosition[0] = x;
        lastBallPosition[1] = y;
    }

    final int getOutboundPos(int nIndex)
    {
        return lastBallPosition[nIndex];
    }

    final void setBallState(int nNewValue)
    {
        ballState = nNewValue;

        // Every state change also clears ballLoose.
        ballLoose = false;
    }

    final void setBallDead(boolean bIsDead)
    {
        ballDead = bIsDead;
    }

    /**
     * The cap is checked before adding, so the value can pass the maximum by up to nEnergy - 1.
     * For example, current 98, max 100, adding 5 gives 103, and later adds are ignored.
     */
    final void addEnergy(int nTeamIndex, int nEnergy)
    {
        /* check if more than Max */
        if (currentValues[nTeamIndex] >= maxValues[nTeamIndex])
            return;

        /* add the energy */
        currentValues[nTeamIndex] += nEnergy;
    }

    final void addTeamStat(int nTeamIndex, int nPoint)
    {
        // Adds one less than nPoint, so nPoint 3 adds 2 and nPoint 1 adds nothing. dribbleSlot
        // indexes the 16 counters cleared in initTeam and must stay in 0..15.
        cellCounts[nTeamIndex][dribbleSlot] += nPoint - 1;
    }

    final void addFatigue(int nTeamIndex, int nAggression)
    {
        cardColumns[nTeamIndex] += nAggression;
    }

    final int getTeamDirection(int nTeamIndex)
    {
        // The home team gets +1 and the away team -1 while lastY is below 3. Both flip once lastY
        // reaches 3.
        if (nTeamIndex == homeIndex)
            return ((lastY < 3) ? 1 : -1);

        return ((lastY < 3) ? -1 : 1);
    }

    final void doAfterOutOfBounds()
    {
        System.out.println((new StringBuffer()).append("DoAfterOB Begin BallState=").append(ballState).append("; Outbound: ").append(getOutboundPos(0)).append(",").append(getOutboundPos(1)).toString());

        setBallVelocity(0, 0, 0);
        setBallTarget(null);
        setBallState(5);
        // activeSprite must be set here. Its team is charged the fatigue, and then
        // switchOffenseTeam hands the offense to the other side.
        offenseIndex = activeSprite.getTeam();
        addFatigue(offenseIndex, 1);
        scrollOffset = getTeamDirection(offenseIndex);
        /* swap to another team */
        switchOffenseTeam();
        activeSlot = offenseIndex;
        ballCarrierFlag = false;
        // The ball is reset again after the team switch, returning it to the kickoff spot 8192,
        // -3072 with state 5.
        setBallVelocity(0, 0, 0);
        setBallPosition(8192, -3072, 0);
        setBallTarget(null);
        setBallState(5);
        for (int dcols = 0; dcols < 6; ++dcols)
            if (playerGroups[dcols].getState() == 4)
                playerGroups[dcols].setStateValue(0);

        // Picks homeIndex or awayIndex according to whether the new offense is the user's team. 15
        // goes with the user's team and 11 with the other, as in setupPlay.
        if (offenseIndex == userTeamIndex)
            setNextOffensePlay(homeIndex, 15);
        else
            setNextOffensePlay(awayIndex, 11);

        kickoffPending = true;
        resetMediumTimer();
        resetPassTimer();
        resetShortTimer();
        comboCount = 1;
        resetInputs();
        System.out.println((new StringBuffer()).append("DoAfterOB End:  BallState=").append(ballState).toString());
    }

    final void doAfterInboundsViolation()
    {
        System.out.println((new StringBuffer()).append("DoAfterInbndViolation Begin BallState=").append(ballState).toString());

        resetInputs();

        setOutboundPos(8192, -3072);

        /* go to OutOfBounds */
        doAfterOutOfBounds();
        System.out.println((new StringBuffer()).append("DoAfterInbndViolation End:  BallState=").append(ballState).toString());
    }

    final void doAfterBackCourtViolation()
    {
        System.out.println((new StringBuffer()).append("DoAfterBackCourtViolation Begin BallState=").append(ballState).toString());

        for (int dcols = 0; dcols < 6; ++dcols)
            if (playerGroups[dcols].getState() == 4)
                playerGroups[dcols].setStateValue(0);

        resetInputs();

        setOutboundPos(8192, -3072);

        /* go to OutOfBounds */
        doAfterOutOfBounds();
        System.out.println((new StringBuffer()).append("DoAfterBackCourtViolation End:  BallState=").append(ballState).toString());
    }

    final void doAfterHalfCourtViolation()
    {
        System.out.println((new StringBuffer()).append("DoAfterHalfCourtViolation Begin BallState=").append(ballState).toString());

        for (int dcols = 0; dcols < 6; ++dcols)
            if (playerGroups[dcols].getState() == 4)
                playerGroups[dcols].setStateValue(0);

        resetInputs();

        setOutboundPos(8192, -3072);

        /* go to OutOfBounds */
        doAfterOutOfBounds();
        System.out.println((new StringBuffer()).append("DoAfterHalfCourtViolation End:  BallState=").append(ballState).toString());
    }

    final void doShotClockViolation()
    {
        System.out.println((new StringBuffer()).append("DoShotClockViolation Begin BallState=").append(ballState).toString());

        resetInputs();

        setOutboundPos(8192, -3072);

        /* go to OutOfBounds */
        doAfterOutOfBounds();

        // This handler clears state 4 after doAfterOutOfBounds, while the other violation handlers
        // do it before. doAfterOutOfBounds clears it as well.
        for (int dcols = 0; dcols < 6; ++dcols)
            if (playerGroups[dcols].getState() == 4)
                playerGroups[dcols].setStateValue(0);

        System.out.println((new StringBuffer()).append("DoShotClockViolation End:  BallState=").append(ballState).toString());
    }

}
