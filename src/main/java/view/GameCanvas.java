package view;

import game.graphics.Sprite;
import game.graphics.SpriteData;
import game.graphics.TextRenderer;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import main.Main;

public final class GameCanvas
		extends Canvas
		implements Runnable {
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
	private static int artLoadStep;
	private static int artUnloadStep;
	public static final Font smallFont;
	public static final byte charMargin;
	public static final byte fontHeight;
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
	private static Image barImage;
	private static Image barCapImage;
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
	private static Image[] archerFrames;
	private static Image[] badgeImages;
	private static Sprite backdrop;
	private static Sprite cardSprite;
	private static Sprite clockSprite;
	private static Sprite buzzerSprite;
	private static Sprite bannerSprite;
	private static Sprite dialogPanel;
	private static Sprite[] ballBoundsCheck;
	private static Sprite[] ballCheck;
	private static Sprite[] defenderArray;
	private static SpriteData imageBank;
	private static int[] flashBands;
	private static String[] labels;
	private static byte currentPhase;
	private static boolean hardModeUnlocked;
	private static boolean fullPlay;
	private static boolean bonusEnabled;
	private static boolean musicOn;
	private static byte gameMode;
	public static byte levelIndex;
	private static byte backgroundIndex;
	public static byte teamIndex;
	public static byte rivalIndex;
	public static byte homeTeamCode;
	public static byte awayTeamCode;
	public static byte slotIndex;
	public static byte awaySlot;
	public static byte[] ballPositionData;
	private static String[] teamNames;
	private static Vector availableItems;
	private static Vector actionItems;
	public static boolean hasSelection;
	public static boolean animating2;
	public static boolean battleWon;
	public static boolean dirty;
	private static int flagCount;
	public static int animTick;
	private static byte difficulty;
	private static byte bgmState;
	private static byte charIndex;
	private static byte bombs;
	private static byte slideOffset;
	private static byte power;
	public static int offsetX;
	public static int offsetY;
	public static int scrollX;
	public static int scrollY;
	public static int[] rowValues;
	public static int[] columnValues;
	public static int[][] grid;
	private static Object helperClass;
	private static String[] leftColumn;
	private static String[] rankLabels;
	public static int score;
	public static int[] bonusPoints;
	private static final Random rng;
	public static int frameCounter2;
	private static int shakeTimer;
	public static MIDlet midlet;
	public static boolean isPaused;
	private static final int[] playLengths;
	public static final int[][] frameTable;
	public int stage;
	private int selectedIndex;
	private int scrollOffset;
	private int itemCount;
	private boolean showHint;
	private boolean replayStarted;
	private boolean showPrompt;
	private int promptTicks;
	private boolean leftHeld;
	private boolean rightHeld;
	private boolean fireHeld;
	public static boolean soundEnabled;
	private boolean roundOver;
	private boolean roundStarted;
	private boolean countdownActive;
	private long roundStartTime;
	private int timeLeft;
	private int homeScore;
	private int awayScore;
	private int roundIndex;
	private int roundCount;
	public int turn;
	private int ballX;
	private int ballY;
	private int ballSpeedX;
	private int ballSpeedY;
	private int targetX;
	private int targetY;
	private int aimX;
	private int aimY;
	private int aimAngle;
	private int aimPower;
	private int currentPlayer;
	private int nextPlayer;
	private int shotCount;
	private int passCount;
	public int fieldLeft;
	public int fieldTop;
	public int fieldRight;
	public int fieldBottom;
	public int goalLeft;
	public int goalRight;
	public int goalTop;
	private int actorCount;
	private int[] actorOrder;
	private Team[] teams;
	private Actor selectedActor;
	protected Actor[] actors;
	public static int cameraX;
	public static int cameraY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	private TextRenderer defaultStyle;
	private Image fieldImage;
	private Image goalImage;
	private Image shadowImage;
	public static boolean roundFinished;
	public static int roundResult;
	public static boolean replaying;
	private static boolean skillActive;
	private static boolean skillReady;
	private static boolean skillUsed;
	private static boolean skillLocked;
	private static byte skillIndex;
	private static int skillTimer;
	private static int skillCooldown;
	private static int[] pathX;
	private static int[] pathY;
	private static int[] posArrayB;
	private static int[] trailX;
	private static int[] trailY;
	private Team activeTeam;
	private Actor ballHolder;
	private Actor passTarget;
	private int shotTimer;
	private int shotPhase;
	private int shotX;
	private int shotY;
	private int cameraMode;
	private int shotFrame;
	private int shotDelay;
	private Team opposingTeam;
	private Image snapshot;
	public int[] teamScores;
	private int[] roundScores;
	public int winner;
	private boolean[] slotUsed;
	private boolean[] slotLocked;
	private int[] itemIds;
	private int[] itemCounts;
	private int[] itemPrices;
	private int[] itemTimers;
	private int[] itemSlots;
	private int[][] itemGrid;
	private int itemSelection;
	private String[] itemNames;
	private Actor[][] lineups;
	private static int touchStartX;
	private static int touchStartY;
	private static int touchX;
	private static int touchY;
	private static int touchEndX;
	private static int touchEndY;
	public static boolean ballLocked;
	public static boolean touchActive;
	public static boolean touchMoved;
	public static int pointerX;
	public static int pointerY;
	private static long deadline;
	private static int[] keyHoldTicks;
	private static int keysDown;
	private static int bonusTicks;
	private static int keysPrevious;
	private static boolean destroyed;
	static int keyRepeatDelay;
	static int keyRepeatRate;
	static int keyRepeatCount;
	protected String titleText;
	protected String messageText;
	protected int messageX;
	protected int messageY;
	private static int bonusLevel;
	private static byte resumeMode;
	private static Player musicPlayer;
	private static String musicName;
	public static boolean proxyEnabled;
	private static String[] stringTable;
	private static byte[] data;
	private int tickCount = 0;
	private int tickTarget;
	private long lastTickTime;
	private static long startTime;
	private static MIDlet hostMidlet;
	private Image offscreenImage;
	private byte renderMode = 2;
	private final byte[] workBuffer = new byte[256];
	private int workPos;
	private int workLength;
	private int readIndex;
	private int writeIndex;
	private int markIndex;
	private int checksum;
	private int retryCount;
	private long timestamp;
	private int status;
	private byte[] payload;
	private int[] lookupTable;
	private static int lifecycleState;
	private static int seed0 = 456141970;
	private static long seed1 = 145522070;
	private static int seed2 = 19526;
	private static long seed3 = -729271100;
	private static int seed4 = -1357843586;
	private static long seed5 = 1294978629;
	private static int seed6 = -1464659359;
	private static long seed7 = -270746416;
	private static int seed8 = 748620826;
	private static long seed9 = -1634563036;
	private static int seed10 = 906735317;
	private static long seed11 = 19526;
	private static int seed12 = 1779230842;
	private static long seed13 = -314904471;
	private static int seed14 = -270746416;
	private static long seed15 = -1634563036;
	private static int seed16 = 19526;
	private static long seed17 = 1068487066;
	private static int seed18 = -1634563036;
	private static long seed19 = 15484806;

	static {
		stringTable = new String[20];
		data = new byte[1925];
		lifecycleState = 0;
		Runtime.getRuntime().totalMemory();
		lastKey = 0;
		cursorTicks = 0;
		cursorTime = 0L;
		// These are the MIDP constants FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL. Both metrics are
		// cast to byte, so they must stay below 128.
		smallFont = Font.getFont(0, 0, 8);
		// The width of this one character is used as the per-character margin.
		charMargin = (byte) smallFont.charWidth('\u56fd');
		fontHeight = (byte) smallFont.getHeight();
		String[] menuItems = {
				"\u6545\u4e8b\u6a21\u5f0f",
				"\u5bf9\u6297\u6a21\u5f0f",
				"\u81ea\u7531\u6a21\u5f0f",
				"\u7ee7\u7eed\u6e38\u620f",
				"\u6e38\u620f\u8bbe\u7f6e",
				"\u5e2e\u52a9\u5173\u4e8e",
				"\u79ef\u5206\u4e0a\u4f20",
				"\u67e5\u770b\u5b9d\u7269",
				"\u9000\u51fa\u6e38\u620f"
				};
		labelNames = new String[] { "\u5999\u624b\u7a7a\u7a7a",
												"\u98de\u706b\u6d41\u661f",
												"\u5929\u5916\u98de\u4ed9",
												"\u91cd\u78c5\u70b8\u5f39",
												"\u6781\u5ea6\u6df1\u5bd2" };
		helperClass = null;
		rng = new Random();
		isPaused = false;
		playLengths = new int[] { 5, 5, 4, 4, 5, 5, 4, 3, 6, 4, 1, 4, 1, 2, 2, 3, 3, 3 };
		frameTable = (new int[][] {{-25, 0, 50, 14 }, {-25, 14, 12, 19 }, {-13, 14, 26, 14 }, {13, 14, 12, 19 }, {-25, 33, 12, 14 }, {-13, 33, 13, 19 }, {0, 33, 13, 19 }, {13, 33, 12, 14 }});
		int[][] cellRects = (new int[][] {new int[] { 0, 0, 8, 12 }, new int[] { 8, 0, 10, 10 }, new int[] { 18, 0, 12, 9 }, new int[] { 30, 0, 10, 10 }, new int[] { 0, 12, 8, 12 }, new int[] { 8, 12, 10, 11 }, new int[] { 18, 12, 12, 8 }, new int[] { 30, 12, 10, 10 }});
		posArrayB = new int[3];
		ballLocked = true;
		deadline = 0L;
		keyHoldTicks = new int[4];
		keysDown = 0;
		bonusTicks = 0;
		keysPrevious = 0;
		// proxyEnabled is cleared only when checkLicense fails. Otherwise it keeps its current
		// value.
		if (!checkLicense()) {
			proxyEnabled = false;
		}
		Object object = null;
		byte[] buffer = new byte[1925];
		// Loads the packed data resource bundled with the game.
		try {
			// A single read call fills at most the 1925-byte array. Any exception, including a
			// missing resource, is swallowed, and data keeps whatever had been read.
			InputStream stream = "".getClass().getResourceAsStream("/_bb");
			stream.read(data);
			stream.close();
		} catch (Exception exception) { }
	}

	public GameCanvas(MIDlet midlet) {
		replayStarted = false;
		cameraMode = 0;
		GameCanvas.midlet = midlet;
		// Full-screen mode is set before setPhase and initCanvasState run.
		setFullScreenMode(true);
		setPhase(0);
		initCanvasState();
	}

	/**
	 * pendingState -1 is the idle value. Key handlers write a target state into it, together with
	 * cursorY -1.
	 */
	private void initCanvasState() {
		pendingState = -1;
		cursorY = -1;
		setAnchors("/fs.png", 8, 9, 0, null, "/fb.png", 18, 11, -1, null);
		// 16777215 is 0xFFFFFF, plain white.
		defaultStyle = createSprite(16777215, false);
		score = 0;
		bonusPoints = new int[4];
		ballPositionData = new byte[6];
		availableItems = new Vector();
		actionItems = new Vector();
		eventQueue = new Vector();
		initGameState();
	}

	/**
	 * Every stage loop tests key 524288 and breaks out of that loop alone. Later stages still run
	 * and check the key for themselves. The drawing assumes a 240x320 screen, with sprites centred
	 * on (120, 160).
	 */
	private void playIntroAnimation() {
		clearKeys();
		playMusic(1, -1);
		Sprite back;
		(back = new Sprite("cgback")).setFrame(0, true);
		for (int step = 0; step < 8; step++) {
			beginFrame();
			if (isKeyDown(524288)) {
				break;
			}
			back.drawAt(screenGraphics, 120, 160);
			screenGraphics.setColor(0);
			// The two black bars open by 3 px per side each step. At step 0 the top bar is 158 px
			// high and the bottom one starts at y 162, leaving a 4 px band. At step 7 they are 137
			// px high and the band runs from 137 to 183.
			screenGraphics.fillRect(0, 0, 240, 158 - 3 * step);
			screenGraphics.fillRect(0, 162 + 3 * step, 240, 158 - 3 * step);
			presentFrame();
			endFrame();
		}
		// The bars stay at 125 px, leaving the band from y 125 to 195. The loop ends when
		// back.advance() returns false. On that last pass endFrame is skipped, because the break
		// comes first.
		while (true) {
			beginFrame();
			if (isKeyDown(524288)) {
				break;
			}
			back.drawAt(screenGraphics, 120, 160);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 240, 125);
			screenGraphics.fillRect(0, 195, 240, 125);
			presentFrame();
			if (!back.advance()) {
				break;
			}
			endFrame();
		}
		back.setFrame(1, true);
		Sprite fire;
		(fire = new Sprite("cghuo")).setFrame(0, true);
		for (int step = 0; step < 6; step++) {
			beginFrame();
			if (isKeyDown(524288)) {
				break;
			}
			back.drawAt(screenGraphics, 120, 160);
			fire.drawAt(screenGraphics, 120, 160);
			fire.nextFrame();
			screenGraphics.setColor(0);
			// For steps 0 to 4 the gap is 35, so the bars are 125 px and the band matches the
			// previous stage. Step 5 widens the gap to 100, giving bars of 60 px and a band from y
			// 60 to 260.
			int gap = step < 5 ? 35 : 100;
			screenGraphics.fillRect(0, 0, 240, 160 - gap);
			screenGraphics.fillRect(0, 160 + gap, 240, 160 - gap);
			presentFrame();
			endFrame();
		}
		Sprite title;
		(title = new Sprite("cgtitle")).setFrame(0, true);
		// No bars are drawn from this stage on, so the whole screen shows.
		for (int step = 0; step < 7; step++) {
			beginFrame();
			if (isKeyDown(524288)) {
				break;
			}
			back.drawAt(screenGraphics, 120, 160);
			fire.drawAt(screenGraphics, 120, 160);
			title.drawAt(screenGraphics, 120, 118);
			fire.nextFrame();
			title.nextFrame();
			presentFrame();
			endFrame();
		}
		Sprite card;
		(card = new Sprite("cgcard")).setFrame(0, true);
		for (int step = 0; step < 36; step++) {
			beginFrame();
			if (isKeyDown(524288)) {
				break;
			}
			back.drawAt(screenGraphics, 120, 160);
			fire.drawAt(screenGraphics, 120, 160);
			title.drawAt(screenGraphics, 120, 118);
			card.drawAt(screenGraphics, 120, 215);
			fire.nextFrame();
			title.advance();
			card.nextFrame();
			presentFrame();
			endFrame();
		}
		card.setFrame(1, true);
		Sprite ball;
		(ball = new Sprite("cgball")).setFrame(0, true);
		for (int step = 0; step < 4; step++) {
			beginFrame();
			if (isKeyDown(524288)) {
				break;
			}
			back.drawAt(screenGraphics, 120, 160);
			fire.drawAt(screenGraphics, 120, 160);
			ball.drawAt(screenGraphics, 120, 100);
			title.drawAt(screenGraphics, 120, 118);
			card.drawAt(screenGraphics, 120, 215);
			fire.nextFrame();
			ball.advance();
			title.advance();
			presentFrame();
			endFrame();
		}
		ball.setFrame(1, true);
		Sprite logo;
		(logo = new Sprite("cglogo")).setFrame(0, true);
		while (true) {
			beginFrame();
			if (isKeyDown(524288)) {
				break;
			}
			back.drawAt(screenGraphics, 120, 160);
			fire.drawAt(screenGraphics, 120, 160);
			logo.drawAt(screenGraphics, 120, 118);
			ball.drawAt(screenGraphics, 120, 100);
			title.drawAt(screenGraphics, 120, 118);
			card.drawAt(screenGraphics, 120, 215);
			fire.nextFrame();
			ball.nextFrame();
			title.advance();
			presentFrame();
			if (!logo.advance()) {
				break;
			}
			endFrame();
		}
		// The cover image is loaded only after the cache is cleared. loadMenuAssets reloads it
		// only when it is null, so this preload is reused.
		title.setFrame(1, true);
		back.release();
		fire.release();
		title.release();
		card.release();
		Sprite.clearCache();
		backgroundImage = loadImage("cover");
	}

	private void loadMenuAssets() {
		bottomImage = null;
		if (backgroundImage == null) {
			backgroundImage = loadImage("cover");
		}

		backImage = loadImage("touming");
		cornerImage = loadImage("v");
		bannerSprite = new Sprite("cc");
		playMusic(2, -1);
		unlock(22);
	}

	/**
	 * The bottom image is loaded here, as the menu art is dropped, so it is ready for the screen
	 * that follows.
	 */
	private void unloadMenuAssets() {
		backgroundImage = null;
		cornerImage = null;
		if (bannerSprite != null) {
			bannerSprite.release();
		}

		bannerSprite = null;
		bottomImage = loadImage("bottm");
	}

	private void loadTitleAssets() {
		backgroundImage2 = loadImage("back");
		backdrop = new Sprite("title");
		backdrop.setPosition(120, 120);
	}

	/**
	 * backdrop is released without a null check, so each call must follow a loadTitleAssets.
	 */
	private void unloadTitleAssets() {
		backgroundImage2 = null;
		backdrop.release();
		backdrop = null;
	}

	private void loadGameAssets() {
		iconImages = new Image[11];
		// The icons are named logob1 to logob11, and index i holds logob(i+1).
		for (int index = iconImages.length - 1; index >= 0; index--) {
			iconImages[index] = loadImage("logob" + (index + 1));
		}

		Sprite body = new Sprite("shenti");
		// Mode 2 gets six body sprites and mode 3 gets three. Any other mode leaves
		// ballBoundsCheck as it was.
		if (gameMode == 2) {
			ballBoundsCheck = new Sprite[6];
			for (int index = 0; index < ballBoundsCheck.length; index++) {
				ballBoundsCheck[index] = body.copy();
			}
		} else if (gameMode == 3) {
			ballBoundsCheck = new Sprite[3];
			for (int index = 0; index < ballBoundsCheck.length; index++) {
				ballBoundsCheck[index] = body.copy();
			}
		}

		Sprite portrait = new Sprite("touxiang");
		ballCheck = new Sprite[6];
		for (int index = 0; index < ballCheck.length; index++) {
			ballCheck[index] = portrait.copy();
		}

		if (gameMode == 3) {
			bannerSprite = portrait.copy();
		}

		if (gameMode == 2) {
			continueImage = loadImage("duikang");
		} else if (gameMode == 3) {
			continueImage = loadImage("ziyou");
		}

		arrowImage = loadImage("arrow");
		loadTitleAssets();
		dialogPanel = new Sprite("vs");
		barImage = loadImage("propboard");
		barCapImage = loadImage("prop");
		flashBands = new int[10];
		// Mode 2 applies stats for both teams, at side indices 0 and 1. Mode 3 fills only side 0,
		// from awaySlot.
		if (gameMode == 2) {
			applyUnitStats(homeTeamCode, flashBands, ballBoundsCheck, ballCheck, 0);
			applyUnitStats(awayTeamCode, flashBands, ballBoundsCheck, ballCheck, 1);
		} else if (gameMode == 3) {
			applyUnitStats(awaySlot, flashBands, ballBoundsCheck, ballCheck, 0);
		}

		unlock(26);
		unlock(41);
		unlock(61);
		playMusic(3, -1);
	}

	/**
	 * There are no null checks here. ballBoundsCheck and ballCheck must both be filled, which
	 * loadGameAssets does only when gameMode is 2 or 3.
	 */
	private void unloadGameAssets() {
		for (int index = 0; index < ballBoundsCheck.length; index++) {
			ballBoundsCheck[index].release();
			ballBoundsCheck[index] = null;
		}
		ballBoundsCheck = null;
		for (int index = 0; index < ballCheck.length; index++) {
			ballCheck[index].release();
			ballCheck[index] = null;
		}
		ballCheck = null;
		if (bannerSprite != null) {
			bannerSprite.release();
		}

		bannerSprite = null;
		if (dialogPanel != null) {
			dialogPanel.release();
		}

		dialogPanel = null;
		if (iconImages != null) {
			for (int index = iconImages.length - 1; index >= 0; index--) {
				iconImages[index] = null;
			}
		}
		iconImages = null;
	}

	/**
	 * flashBands is replaced with a fixed three-entry array. dialogPanel is a copy of
	 * bannerSprite, and the unload method releases each of them separately.
	 */
	private void loadModeAssets() {
		barImage = null;
		barCapImage = null;
		flashBands = new int[] { 1, 3, 0 };
		bannerSprite = new Sprite("moshi");
		dialogPanel = bannerSprite.copy();
		unlock(28);
		unlock(41);
	}

	/**
	 * Every array and entry is null-checked, so this works after a partial load. unloadTitleAssets
	 * at the end still needs backdrop to be set by loadTitleAssets.
	 */
	private void unloadModeAssets() {
		continueImage = null;
		arrowImage = null;
		flashBands = null;
		if (iconImages != null) {
			for (int index = iconImages.length - 1; index >= 0; index--) {
				iconImages[index] = null;
			}
		}
		iconImages = null;
		if (bannerSprite != null) {
			bannerSprite.release();
		}

		bannerSprite = null;
		if (dialogPanel != null) {
			dialogPanel.release();
		}

		dialogPanel = null;
		if (ballBoundsCheck != null) {
			for (int index = ballBoundsCheck.length - 1; index >= 0; index--) {
				if (ballBoundsCheck[index] != null) {
					ballBoundsCheck[index].release();
				}
				ballBoundsCheck[index] = null;
			}
		}

		ballBoundsCheck = null;
		if (ballCheck != null) {
			for (int index = ballCheck.length - 1; index >= 0; index--) {
				if (ballCheck[index] != null) {
					ballCheck[index].release();
				}
				ballCheck[index] = null;
			}
		}

		ballCheck = null;
		unloadTitleAssets();
	}

	private void loadScoreScreen() {
		loadTitleAssets();
		loadBallAssets();
		continueImage = loadImage("jifen");
		unlock(34);
	}

	private void unloadScoreScreen() {
		leftColumn = null;
		rankLabels = null;
		continueImage = null;
		unloadBallAssets();
		unloadTitleAssets();
	}

	private void loadTreasureScreen() {
		loadTitleAssets();
		loadBallAssets();
		continueImage = loadImage("baowu");
		badgeImages = new Image[4];
		for (int index = badgeImages.length - 1; index >= 0; index--) {
			badgeImages[index] = loadImage("treasure" + (index + 1));
		}

		unlock(36);
	}

	private void unloadTreasureScreen() {
		unloadTitleAssets();
		unloadBallAssets();
		continueImage = null;
		if (badgeImages != null) {
			for (int index = badgeImages.length - 1; index >= 0; index--) {
				badgeImages[index] = null;
			}
		}

		badgeImages = null;
	}

	private void resetRound() {
		backgroundImage = null;
		bgmState = 1;
		frameCounter2 = 0;
	}

	/**
	 * resetRound sets bgmState to 1 first, so the dialog sprite always opens on frame 1.
	 */
	private void showGiftDialog() {
		resetRound();
		clockSprite = new Sprite("diaochucaidan");
		clockSprite.setFrame(bgmState, false);
		clockSprite.setPosition(120, 144);
		unlock(41);
	}

	private void hideGiftDialog() {
		if (clockSprite != null) {
			clockSprite.release();
		}

		clockSprite = null;
	}

	private void loadBallAssets() {
		// Java's % keeps the sign of the dividend. A non-negative value picks text 16, 17 or 18,
		// while a negative one would give 14 to 16.
		currentLabel = getText(16 + Main.nextInt() % 3);
		archerFrames = new Image[2];
		for (int index = 0; index < archerFrames.length; index++) {
			archerFrames[index] = loadImage("ball" + index);
		}
	}

	private void unloadBallAssets() {
		currentLabel = null;
		for (int index = 0; index < archerFrames.length; index++) {
			archerFrames[index] = null;
		}

		archerFrames = null;
	}

	/**
	 * Input is ignored while animationQueued is set. The static destroyed flag is true only for
	 * the length of the dispatch below, so code that runs meanwhile can tell it was reached from a
	 * key event. Key codes are single bits: 131072 is 1<<17, 262144 is 1<<18 and 524288 is 1<<19.
	 */
	public final void onKeyAction(int key, int action) {
		if (animationQueued) {
			return;
		}
		destroyed = true;
		switch (state) {
			case 1:
				// Both 131072 and 262144 move to state 2 with resumeMode 2, while 524288 moves
				// there with resumeMode 0. Every transition also resets cursorY to -1.
				switch (key) {
					case 131072:
					case 262144:
						resumeMode = 2;
						pendingState = 2;
						cursorY = -1;
						break;
					case 524288:
						resumeMode = 0;
						pendingState = 2;
						cursorY = -1;
						break;
					default:
						break;
				}
				break;
			case 3:
				handleMenuKey(key, action);
				break;
			case 4:
				handleOptionKey(key, action);
				break;
			case 5:
				handleStageKey(key, action);
				break;
			case 6:
				handleKeyPress(key, action);
				break;
			case 7:
				// 131072 and 262144 restart music track bonusLevel before returning to state 3.
				// 524288 runs exitToMenu first and leaves music alone.
				switch (key) {
					case 131072:
					case 262144:
						resumeMode = 2;
						playMusic(bonusLevel, -1);
						pendingState = 3;
						cursorY = -1;
						break;
					case 524288:
						resumeMode = 0;
						exitToMenu();
						pendingState = 3;
						cursorY = -1;
						break;
					default:
						break;
				}
				break;
			case 8:
			case 9:
				switch (key) {
					case 262144:
					case 524288:
						pendingState = 3;
						cursorY = -1;
						break;
					default:
						break;
				}
				break;
			case 10:
				// In state 10 only 262144 sets Main.finished. 524288 returns to state 3 instead.
				switch (key) {
					case 262144:
						Main.finished = true;
						break;
					case 524288:
						pendingState = 3;
						cursorY = -1;
						break;
					default:
						break;
				}
				break;
			case 12:
				handleStartKey(key, action);
				break;
			case 13:
				handleResultKey(key, action);
				break;
			default:
				break;
		}
		destroyed = false;
	}

	/**
	 * Unlike the key and drag handlers, presses are not filtered by animationQueued. They only act
	 * in state 6 at subState 1, with no selection and no exit requested.
	 */
	public final void onPointerPressed(int x, int y) {
		switch (state) {
			case 6:
				if (subState == 1 && !hasSelection) {
					if (exitRequested) {
						return;
					}
					handleTap(x, y);
				}
				break;
			default:
				break;
		}
	}

	public final void onPointerDragged(int x, int y) {
		if (animationQueued) {
			return;
		}
		destroyed = true;
		switch (state) {
			case 3:
				handleMenuTouch(x, y);
				break;
			case 6:
				handleKeyRelease(x, y);
				break;
			default:
				break;
		}
		destroyed = false;
	}

	/**
	 * A release inside the inclusive box from x 15 to 65 and y 102 to 132 is turned into a tap at
	 * the fixed point (0, 48), whatever the real coordinates were.
	 */
	public final void onPointerReleased(int x, int y) {
		switch (state) {
			case 6:
				if (subState == 1 && !hasSelection) {
					if (exitRequested) {
						return;
					}
					if (x >= 15 && x <= 65 && y >= 102 && y <= 132) {
						handleTap(0, 48);
					}
				}
				break;
			default:
				break;
		}
	}
}
