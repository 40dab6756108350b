package view;

import game.graphics.InputForm;
import game.graphics.PngLoader;
import game.graphics.Sprite;
import game.graphics.SpriteData;
import game.graphics.Tag;
import game.graphics.TextRenderer;
import http.HttpRequest;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import main.Main;

public final class GameCanvas
		extends Canvas
		implements Runnable {
	/**
	 * Current view id that dispatchKeyPress, tick and paint switch on; changeView is the only
	 * place in this class that assigns it.
	 */
	private static int state;
	/**
	 * Sub-view of the current view; changeView sets it to the intent it is given, which may be -1,
	 * and the treasure upload sets it to 1 directly.
	 */
	private static int subState;
	/**
	 * View id that tick hands to changeView on its next pass; -1 together with a sub-view value
	 * keeps the view and changes only the sub-view, and tick resets both to -1 afterwards.
	 */
	private static int pendingState;
	private static int pendingSubState;
	/**
	 * tick does its queue, transition and per-view work only while this is zero or less.
	 */
	private static int idleCount;
	/**
	 * Set while a blocking loop draws straight onto screenGraphics; paint then skips the view's
	 * own drawing but still draws the soft keys, the wipe and the shake.
	 */
	private static boolean animating;
	/**
	 * Set by pauseGame during match play; updateMatchScreen turns it into showPauseMenu on its
	 * next pass and clears it, and the match key and pointer handlers ignore input while it is
	 * set.
	 */
	private static boolean pauseMenuPending;

	/**
	 * Pixel height of one text row in drawWrappedText, used both to count how many rows fit and to
	 * step from one row to the next.
	 */
	private static final byte CARD_HEIGHT = 22;
	/**
	 * True from queueEvent until tick has played every queued id; key and pointer presses are
	 * dropped while it is set, and several draw methods test it together with currentEventId to
	 * hold back parts of the screen.
	 */
	private static boolean animationQueued;
	/**
	 * Lets paint skip exactly one frame after a new id is queued: queueEvent sets it to 1, paint
	 * bumps 1 to 2 and returns without drawing, and later paints keep counting.
	 */
	private static int frameCounter;
	/**
	 * Id of the event tick is playing, or 0 once the queue is empty; draw methods compare it with
	 * ranges such as 21..38 or with 41.
	 */
	private static int currentEventId;
	/**
	 * Integer ids of queued animations, oldest first; queueEvent never adds an id that is already
	 * present, including the one being played, because tick removes the head only after playing
	 * it.
	 */
	private static Vector eventQueue;
	/**
	 * Graphics from the most recent paint call; blocking loops such as playIntroAnimation and
	 * typeText draw on it between beginFrame and presentFrame.
	 */
	private static Graphics screenGraphics;
	/**
	 * Text of the current prompt, heading, help page or tutorial page, set by changeView and by
	 * the event and poll code.
	 */
	private static String currentLabel;
	/**
	 * Index into the shown text at which the current typewriter page starts.
	 */
	private static int lastKey;
	/**
	 * Index of the first character the last typewriter draw could not fit.
	 */
	private static int cursorTicks;
	/**
	 * Time at which the current typewriter page was first shown; drawTypewriterText compares it
	 * with getTime to turn pages.
	 */
	private static long cursorTime;
	/**
	 * Horizontal shake offset written by the shake block at the end of paint and added to
	 * select-screen draw positions.
	 */
	private static int artLoadStep;
	/**
	 * Vertical shake offset, set and used the same way as artLoadStep.
	 */
	private static int artUnloadStep;
	public static final Font smallFont;
	/**
	 * Width of one wide glyph in smallFont; drawWrappedText uses it as the cell width when
	 * centring a row and as the right-margin test.
	 */
	public static final byte charMargin;
	public static final byte fontHeight;
	private static Image cornerImage;
	private static Image backgroundImage;
	/**
	 * Five names shown by event 11; entry teamIndex - 1 is picked after a story win.
	 */
	private static final String[] labelNames;
	private static Image backImage;
	private static Image bottomImage;
	private static Image arrowImage;
	private static Image plainBackImage;
	private static Image bbxLogo;
	private static Image suiquLogo;
	private static Image cpLogo;
	private static Image threeOnThreeLogo;
	private static Image kfcLogo;
	// score / stat images
	private static Image continueImage;
	/**
	 * Frame drawn over each stat bar in drawStatBars; barCapImage below is the strip of stat icons
	 * that the clip shows one at a time.
	 */
	private static Image barImage;
	private static Image barCapImage;
	/**
	 * Background of each row on the statistics screen.
	 */
	private static Image statRowImage;
	private static Image digitFillImage;
	/**
	 * Digit strip of 9-pixel cells for the statistics values.
	 */
	private static Image statDigitsImage;
	private static Image scoreDigitsImage;
	/**
	 * Either "time-no" for gameType 1, drawn as a fixed clipped picture, or "time-num" for
	 * gameType 2, used as an 11-pixel digit strip.
	 */
	private static Image clockImage;
	private static Image clutchBarImage;
	/**
	 * Bar and slider of the shot meter that drawProgress shows.
	 */
	private static Image shotMeterBar;
	private static Image shotMeterSlider;
	/**
	 * Four "gb" images: 1 and 2 show which side holds the ball, 3 marks a full home clutch meter,
	 * and 0 is the bobbing marker drawn above them.
	 */
	private static Image[] frameImages;
	/**
	 * Shared logo array holding eleven select-screen logos, two score-bar logos or two statistics
	 * logos, depending on which loader ran last; each loader and unloader nulls it before reuse.
	 */
	private static Image[] iconImages;
	/**
	 * Two "ball" images, 0 empty and 1 full, used by the loading bar, the upload waiting bar and
	 * the treasure slots.
	 */
	private static Image[] progressBarImages;
	/**
	 * Four treasure pictures drawn over the filled treasure slots.
	 */
	private static Image[] badgeImages;
	/**
	 * Title sprite behind the continue, select, statistics, score and treasure screens; events
	 * 21..38 play its frames 1 and 2.
	 */
	private static Sprite backdrop;
	/**
	 * Scoreboard sprite at the top centre of the match screen.
	 */
	private static Sprite cardSprite;
	/**
	 * Pause menu sprite: frames 0..2 show the cursor entry and 3..5 a confirmed entry.
	 */
	private static Sprite pauseMenuSprite;
	/**
	 * Tutorial animation sprite whose frame follows charIndex.
	 */
	private static Sprite buzzerSprite;
	/**
	 * Reused by each view: menu banner, continue choices, portrait strip of free-mode picks, first
	 * game-type card, halftime animation or court animation.
	 */
	private static Sprite bannerSprite;
	/**
	 * Second reusable sprite: the versus panel, the second game-type card or the second court
	 * animation layer.
	 */
	private static Sprite dialogPanel;
	/**
	 * Player body figures on the select screen, six in mode 2 and three in mode 3.
	 */
	private static Sprite[] bodySprites;
	/**
	 * Player portraits on the select screen, always six.
	 */
	private static Sprite[] portraitSprites;
	private static Sprite[] clutchFullSprites;
	/**
	 * Effect animation data "lk1" or "lk2" attached to the last scene sprite;
	 * releaseRuntimeObjects clears it with the court art.
	 */
	private static SpriteData imageBank;
	/**
	 * Int array reused by each screen: ten team stats on the select screen, three card frames on
	 * the game-type screen, 27 row offsets, speeds and counters on the statistics screen, and 120
	 * flash-band values during a match.
	 */
	private static int[] flashBands;
	/**
	 * Wrapped lines for the upload screens, or the 18 statistics strings on the statistics screen.
	 */
	private static String[] textLines;
	/**
	 * Main menu cursor, 0..8; event 52 acts on the entry it names.
	 */
	private static byte currentPhase;
	/**
	 * Set once counter mode is cleared; opens menu entry 2 and, like fullPlay, allows all eleven
	 * teams on the select screen.
	 */
	private static boolean hardModeUnlocked;
	/**
	 * Set by clearing counter mode or the story finale; saved in record byte 2 and widening the
	 * counter-mode team list to eleven.
	 */
	private static boolean fullPlay;
	private static boolean tutorialSeen;
	private static boolean tutorialSkipped;
	/**
	 * 1, 2 or 3, chosen by menu entries 0, 1 and 2 or by the continue menu; it selects the screen
	 * layouts, roster rules, result handling and events.
	 */
	private static byte gameMode;
	/**
	 * 1 plays to a points target and shows a fixed clock picture, 2 counts a 180000 ms clock down;
	 * chosen on the game-type screen and forced to 2 in story mode.
	 */
	public static byte gameType;
	/**
	 * Court number used for the court image, the court sprites, the effect bank and music track 6
	 * + index - 1.
	 */
	private static byte backgroundIndex;
	/**
	 * Story chapter; saved in store 1 and used to choose the chapter scripts, the away level and
	 * how many clutch types the user may roll.
	 */
	public static byte teamIndex;
	/**
	 * Counter-mode wins so far; saved in store 2 and compared with 5 in settleBattle.
	 */
	public static byte rivalIndex;
	/**
	 * Team chosen for the home side on the mode 2 select screen.
	 */
	public static byte homeTeamCode;
	/**
	 * Away team drawn by the event 65 roulette and shown in the away panel.
	 */
	public static byte awayTeamCode;
	/**
	 * Number of players already picked in free mode, 0 to 3; it also indexes the next free slot of
	 * rosterPicks.
	 */
	public static byte slotIndex;
	/**
	 * Free-mode cursor over players, team number times three plus the player within the team.
	 */
	public static byte awaySlot;
	/**
	 * Six player indices into Main's stat buffers, home in 0..2 and away in 3..5.
	 */
	public static byte[] rosterPicks;
	private static String[] teamNames;
	/**
	 * Team ids still open in counter mode; refillAvailable and loadUnlocks rebuild it and
	 * settleBattle removes each beaten team.
	 */
	private static Vector availableItems;
	/**
	 * Team ids already beaten in counter mode; the home pick skips them.
	 */
	private static Vector actionItems;
	/**
	 * True while the pause menu is up during a match.
	 */
	public static boolean hasSelection;
	/**
	 * True while the shot meter is shown for the user's side; it goes together with bit 1 of
	 * Main.phase, which slows updateGame.
	 */
	public static boolean meterActive;
	/**
	 * While set, updateDefense leaves the meter flags alone for the user's offense.
	 */
	public static boolean timedShot;
	public static boolean perfectTiming;
	/**
	 * Actor index that paintScene circles in red while the meter is active.
	 */
	private static int meterPlayer;
	/**
	 * Milliseconds the meter has run, fed by addTicks from paint.
	 */
	public static int meterTime;
	/**
	 * Continue-menu choice: 0 resumes story mode and 1 counter mode.
	 */
	private static byte difficulty;
	/**
	 * Pause-menu cursor, 0..2, which event 58 acts on.
	 */
	private static byte bgmState;
	/**
	 * Tutorial page, 0 to 8.
	 */
	private static byte charIndex;
	/**
	 * Size in percent that drawFramedPanel uses for the open and close animation of framed panels.
	 */
	private static byte panelPercent;
	/**
	 * Horizontal offset of the select-screen stat panels, animated by event 61.
	 */
	private static byte slideOffset;
	private static byte slideSpeed;
	/**
	 * Clutch stage: 0 idle, 1 flash, 2 effect and 3 outcome; handleGameKeyPress and the tap code
	 * ignore input while it is not 0.
	 */
	public static int clutchPhase;
	/**
	 * 1 for the steal, 2 and 3 for special shots, 4 and 5 for special dunks, as paintScene plays
	 * them.
	 */
	public static int clutchType;
	/**
	 * Frame counter within the current clutch stage.
	 */
	public static int clutchTimer;
	/**
	 * Team that started the clutch move, or -1 once a match view begins.
	 */
	public static int clutchTeam;
	/**
	 * Full level of each team's clutch meter, taken from Main.levelTable; drawPowerBars divides by
	 * it.
	 */
	public static int[] clutchMax;
	/**
	 * Current clutch meter per team; addEnergy raises it and enableClutchShot clears it when a
	 * move starts.
	 */
	public static int[] clutchMeter;
	/**
	 * Clutch move types each team may draw from.
	 */
	public static int[][] clutchTypes;
	/**
	 * Helper running the current HTTP request; the poll methods set it to null once its answer is
	 * read.
	 */
	private static HttpFetcher fetcher;
	/**
	 * Phone numbers and scores of the ranking entries in the last score upload answer.
	 */
	private static String[] rankPhones;
	private static String[] rankScores;
	/**
	 * Player points, saved in record bytes 4..7 and sent by the score upload.
	 */
	public static int score;
	/**
	 * Four treasure counters, saved in record bytes 8..23 and sent by the treasure upload.
	 */
	public static int[] bonusPoints;
	private static final Random rng;
	/**
	 * Ticks since the last changeView; loading steps, progress bars and blinking offsets are keyed
	 * on it.
	 */
	public static int viewTicks;
	/**
	 * Screen-shake timer; 0 means no shake, and paint walks a started value through one of the
	 * ranges 1..10, 101..110, 201..210 or 301..310.
	 */
	private static int shakeTimer;
	// Main MIDlet
	public static MIDlet midlet;
	// Is this game paused?
	public static boolean isPaused;
	/**
	 * Number of steps in each offense play; setNextOffensePlay copies the entry for the chosen
	 * play into playStepCount.
	 */
	private static final int[] playLengths;
	public static final int[][] frameTable;
	/**
	 * Play marker: knockBack sets 0 every update, a caught rebound sets 2 and a made basket 5.
	 */
	public int stage;
	/**
	 * Countdown that tickTimers lowers by the elapsed time, stopping at 0; setupPlay clears it.
	 */
	private int selectedIndex;
	/**
	 * Mode that tickTimers switches on: 3, 4, 8 or 9.
	 */
	private int scrollOffset;
	/**
	 * Countdown drained by tickTimers at a rate chosen by scrollOffset.
	 */
	private int itemCount;
	/**
	 * Marks the second phase of the mode 9 countdown in tickTimers.
	 */
	private boolean showHint;
	private boolean replayStarted;
	/**
	 * True while FIRE or key '0' is held during play; promptTicks measures the hold.
	 */
	private boolean showPrompt;
	/**
	 * Hold time in milliseconds, added by updateGame; 350 separates a tap from a long hold.
	 */
	private int promptTicks;
	/**
	 * True when the user plays the home side; initMatch is always called with true here.
	 */
	private boolean userHome;
	/**
	 * Set by finishMatch so checkGameEnd runs it only once per match.
	 */
	private boolean gameOver;
	/**
	 * Set by updatePlayers while the ball is out of bounds; the inbound clock runs only then.
	 */
	private boolean ballOut;
	public static boolean inBackcourt;
	private boolean roundOver;
	private boolean roundStarted;
	/**
	 * Set by prepareKickoff and cleared by isReplayPlaying once its condition fails.
	 */
	private boolean countdownActive;
	/**
	 * Start of the splash timeline in view 0, and time of the previous match frame in view 6.
	 */
	private long roundStartTime;
	/**
	 * 1 after setupPlay or an out-of-bounds reset and 0 after prepareKickoff; isGameClockRunning
	 * reads it.
	 */
	private int timeLeft;
	/**
	 * Used as a cooldown, not a score: initPlayers sets 6000 and updateClock drains it, floored at
	 * 0.
	 */
	private int homeScore;
	/**
	 * Lowered by one on every knockBack call.
	 */
	private int awayScore;
	/**
	 * Step 0..13 of the scoring animation in advanceAnim; roundCount selects sequence 1 or 2 and
	 * is 0 when no animation runs.
	 */
	private int roundIndex;
	private int roundCount;
	/**
	 * Lowered by knockBack and cleared by setupPlay.
	 */
	public int turn;
	/**
	 * Number of the last direction pressed, 0..7, which the next UP or DOWN press reads to decide
	 * what to set.
	 */
	private int ballX;
	/**
	 * This and the next seven ints are key states for directions 0..7, in the order
	 * updateCursorInput reads them: ballY, ballSpeedX, ballSpeedY, targetX, targetY, aimX, aimY
	 * and aimAngle.
	 */
	private int ballY;
	private int ballSpeedX;
	private int ballSpeedY;
	private int targetX;
	private int targetY;
	private int aimX;
	private int aimY;
	private int aimAngle;
	/**
	 * Double-tap stage 0..3 kept by trackDoubleTap and trackDoubleTapRelease.
	 */
	private int aimPower;
	/**
	 * Key whose double tap is being tracked.
	 */
	private int currentPlayer;
	/**
	 * Double-tap window in milliseconds, lowered by updateClock.
	 */
	private int nextPlayer;
	/**
	 * Replay time in milliseconds; while above 0 updateGame runs advanceFrame instead of the
	 * simulation, and above 512 presses and releases are ignored.
	 */
	private int shotCount;
	/**
	 * Updates left in which the controlled fighter stays in state 1 after a direction release.
	 */
	private int passCount;
	/**
	 * Period number, 1 at kickoff; setupPlay and halftime pass it to setScoringPeriod, and
	 * getTeamDirection flips sides from 3 on.
	 */
	public int currentPeriod;
	/**
	 * Game clock in milliseconds: counts up in gameType 1 and down from 180000 in gameType 2.
	 */
	public int gameClock;
	/**
	 * Second of the minute last seen by updateClock, so energy is added once for each new second.
	 */
	public int lastSecond;
	/**
	 * Shot clock in milliseconds, reset to 24200.
	 */
	public int shotClock;
	/**
	 * Backcourt clock in milliseconds, reset to 10000.
	 */
	public int backcourtClock;
	/**
	 * Inbound clock in milliseconds, reset to 7000.
	 */
	public int inboundClock;
	public int stealCooldown;
	/**
	 * +1 or -1, the direction the offense attacks; several checks multiply a y coordinate by it so
	 * one test covers both directions.
	 */
	private int offenseDir;
	// draw order indices
	private int[] actorOrder;
	/**
	 * Scene sprites: 0..5 the players, 6 the ball and 7 an effect sprite that carries imageBank.
	 */
	private view.Sprite[] sceneSprites;
	/**
	 * Fighter the user steers; setGuarding marks it, and each switch clears the mark on the old
	 * one first.
	 */
	private Fighter controlledPlayer;
	// all players
	protected Fighter[] actors;
	/**
	 * Always 0 once initPlayers has run; awayTeamIndex is always 1.
	 */
	public static int homeTeamIndex;
	public static int awayTeamIndex;
	public static int userTeamIndex;
	/**
	 * Team on offense; -99 is checked throughout as the no-team value.
	 */
	public static int offenseTeamIndex;
	private TextRenderer defaultStyle;
	/**
	 * Home players' sheet recoloured with the home palette by loadPlayerArt; goalImage is the away
	 * sheet.
	 */
	private Image fieldImage;
	private Image goalImage;
	/**
	 * "courtstuff2" sheet shared by player shadows, the ball and the other scene sprites.
	 */
	private Image shadowImage;
	/**
	 * Cleared on every reset and set on a quarter of rim misses.
	 */
	public static boolean bonusShot;
	public static int roundResult;
	/**
	 * Cleared by every setBallState call.
	 */
	public static boolean blockTried;
	// ball state flags
	private static boolean shotMade;
	/**
	 * Result of the last updateBallInBounds check.
	 */
	private static boolean ballInBounds;
	/**
	 * Read by isReplayPlaying through isHighlightShot.
	 */
	private static boolean highlightShot;
	/**
	 * Set when the ball reaches the rim; checkShotClock then resets the shot clock.
	 */
	private static boolean rimHit;
	/**
	 * Last type passed to deflectBall.
	 */
	private static byte bounceType;
	/**
	 * Points value of the current shot, passed to addTeamStat and to the scorer's addMadeShot.
	 */
	private static int shotKind;
	/**
	 * Ball state code: 3 held by ballCarrier, 5 waiting at the inbound spot, 0 loose after a floor
	 * bounce, 1 after a missed rim hit, 4 or 11 after a make, and 10 or 12 for the other scoring
	 * animation.
	 */
	private static int ballState;
	/**
	 * Where the ball first left the court; recorded only on the change from in to out.
	 */
	private static int[] outboundPos;
	/**
	 * Predicted rebound x and y from computeAimPoints.
	 */
	private static int[] reboundSpot;
	/**
	 * Ball position before the last physics step; isLanded compares heights across it.
	 */
	private static int[] prevBallPos;
	/**
	 * Ball x, y and z in fixed point with 10 fractional bits, so 1024 is one unit.
	 */
	private static int[] ballPos;
	/**
	 * Ball velocity per axis in the same fixed point; stepPhysics multiplies it by the step in
	 * milliseconds and shifts by 10.
	 */
	private static int[] ballVel;
	// references to other entities
	private view.Sprite ballSprite;
	// who has the ball
	private Fighter lastBallHandler;
	/**
	 * Fighter holding the ball while ballState is 3, or null.
	 */
	private Fighter ballCarrier;
	/**
	 * Team holding the ball; updatePlayers copies it into offenseTeamIndex on every update.
	 */
	private int possessionTeam;
	/**
	 * Camera position the view follows; cameraMode decides whether it snaps or eases toward its
	 * goal.
	 */
	private int cameraPosX;
	private int cameraPosY;
	/**
	 * Team index the camera follows; setCameraDir switches cameraMode to 2 on a change so the
	 * camera eases over.
	 */
	private int cameraDir;
	private int cameraMode;
	/**
	 * View offset that sprite placement subtracts; updateCameraPosition recomputes it from the
	 * camera position.
	 */
	private int viewX;
	private int viewY;
	private view.Sprite cameraTarget;
	/**
	 * Court background "changdi" image for backgroundIndex, drawn by drawHud.
	 */
	private Image snapshot;
	/**
	 * Lineup slot each team sends after a rebound, -1 while not chosen.
	 */
	public int[] reboundSlots;
	/**
	 * First actor index of each team, 0 or 3.
	 */
	private int[] teamFirstSlot;
	public int winner;
	/**
	 * When set for a team, choosePlay repeats that team's fixedPlay instead of a random play.
	 */
	private boolean[] useFixedPlay;
	private boolean[] turnoverPending;
	private int[] fixedPlay;
	private int[] teamFatigue;
	/**
	 * Current play id per team; 11, 15, 16 and 17 count as special plays.
	 */
	private int[] currentPlay;
	/**
	 * Current step of each team's play; playStepCount holds the step count copied from
	 * playLengths.
	 */
	private int[] playStep;
	private int[] playStepCount;
	/**
	 * Sixteen score counters per team; getTeamScore sums all of them.
	 */
	private int[][] periodScores;
	/**
	 * Row index into periodScores that addTeamStat adds into, 0..15.
	 */
	private int scoringPeriod;
	/**
	 * Team names for the match heading, filled from teamNames by initTeam.
	 */
	private String[] itemNames;
	/**
	 * Three fighters per team, the same objects as actors 0..2 and 3..5.
	 */
	private Fighter[][] lineups;
	/**
	 * First font metric set copied from setFontMetrics; the alt fields below hold the second set.
	 */
	private static int textCellWidth;
	private static int altTextCellWidth;
	private static int textCharCount;
	private static int altTextCharCount;
	private static int textSpacing;
	private static int altTextSpacing;
	/**
	 * Cleared by a closing wipe and set again when playWipe ends; paint draws the view only while
	 * it is set.
	 */
	public static boolean sceneVisible;
	public static boolean wipeActive;
	public static boolean wipeClosing;
	public static int wipeStyle;
	/**
	 * Wipe progress, 1 to 9 while painting, 0 outside a wipe.
	 */
	public static int wipeStep;
	/**
	 * Time the current frame must last until, set by beginFrame and pushed 100 ms forward by
	 * endFrame.
	 */
	private static long deadline;
	// Consecutive press ticks for Up/Down/Left/Right
	private static int[] keyHoldTicks;
	/**
	 * Masks of keys and touches held now.
	 */
	private static int keysDown;
	/**
	 * Masks that isKeyDown reports; keyPressed adds to it and latchKeys and clearKeys rebuild it.
	 */
	private static int keysLatched;
	/**
	 * Masks latchKeys already counted, so held keys are not reported again.
	 */
	private static int keysPrevious;
	/**
	 * True during dispatchKeyPress and dispatchPointerPress; tick and paint return early while it
	 * is set.
	 */
	private static boolean inInputDispatch;
	/**
	 * The music listener restarts playback only while this and the next two counters are all 0.
	 */
	static int keyRepeatDelay;
	static int keyRepeatRate;
	static int keyRepeatCount;
	// Soft key labels and codes
	protected String titleText;
	protected String messageText;
	protected int messageX;
	protected int messageY;
	/**
	 * Last track requested, kept even while the music is off so resumeGame and event 58 can start
	 * it.
	 */
	private static int musicTrack;
	// BGM volume level; 0 or less turns the music off
	private static byte musicVolume;
	private static Player musicPlayer;
	/**
	 * Name of the last player event the music listener saw.
	 */
	private static String musicName;
	// Proxy setting (internet connection mode)
	public static boolean proxyEnabled;
	// Integrity check
	private static String[] stringTable;
	/**
	 * Packed resource read in the static block; initResources replaces it with the decrypted bytes
	 * and then drops it.
	 */
	private static byte[] data;
	/**
	 * Number of stringTable entries paint has decoded so far.
	 */
	private int tickCount = 0;
	// frame delay in ms
	private int tickTarget;
	// splash duration in ms
	private long lastTickTime;
	/**
	 * Splash time consumed so far, advanced by tickTarget for each frame run shows.
	 */
	private static long startTime;
	private static MIDlet hostMidlet;
	// ── State variables ─────────────────────────────────
	private Image offscreenImage;
	/**
	 * Value the first byte of the packed data must equal before decryptData goes on.
	 */
	private byte renderMode = 2;
	// RC4 stream cipher
	private final byte[] workBuffer = new byte[256];
	/**
	 * RC4 indexes i and j, kept between rc4Crypt calls.
	 */
	private int workPos;
	private int workLength;
	private int readIndex;
	private int writeIndex;
	private int markIndex;
	private int checksum;
	private int retryCount;
	private long timestamp;
	private int status;
	/**
	 * 64-byte SHA-1 block buffer, created by sha1Init and dropped by sha1Finish.
	 */
	private byte[] payload;
	/**
	 * Eighty-word SHA-1 message schedule used by sha1Transform.
	 */
	private int[] lookupTable;
	/**
	 * 0 until the splash run ends, then 1; hideNotify moves 1 to 2. getTime, openResource and
	 * getCurrentDisplayable give 0 or null while it is below 1.
	 */
	private static int lifecycleState;
	/**
	 * seed0, seed3 and seed5 are the stored values that checkIntegrity2, checkIntegrity0 and
	 * checkIntegrity1 compare with string hashes.
	 */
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
		// Twenty slots, filled by initResources from the first 80 bytes of the decrypted data.
		stringTable = new String[20];
		// Buffer the bundled resource is read into below; its length caps what the single read can
		// take.
		data = new byte[1925];
		lifecycleState = 0;
		Runtime.getRuntime().totalMemory();
		lastKey = 0;
		cursorTicks = 0;
		cursorTime = 0L;
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// The glyph width is measured once here and cast to a byte.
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
		fetcher = null;
		rng = new Random();
		isPaused = false;
		// Eighteen entries, so valid play ids are 0..17.
		playLengths = new int[] { 5, 5, 4, 4, 5, 5, 4, 3, 6, 4, 1, 4, 1, 2, 2, 3, 3, 3 };
		frameTable = (new int[][] {{-25, 0, 50, 14 }, {-25, 14, 12, 19 }, {-13, 14, 26, 14 }, {13, 14, 12, 19 }, {-25, 33, 12, 14 }, {-13, 33, 13, 19 }, {0, 33, 13, 19 }, {13, 33, 12, 14 }});
		int[][] cellRects = (new int[][] {new int[] { 0, 0, 8, 12 }, new int[] { 8, 0, 10, 10 }, new int[] { 18, 0, 12, 9 }, new int[] { 30, 0, 10, 10 }, new int[] { 0, 12, 8, 12 }, new int[] { 8, 12, 10, 11 }, new int[] { 18, 12, 12, 8 }, new int[] { 30, 12, 10, 10 }});
		prevBallPos = new int[3];
		sceneVisible = true;
		deadline = 0L;
		// Hold counters for UP, DOWN, LEFT and RIGHT, started at 1 by keyPressed and counted up by
		// tickHoldTimers.
		keyHoldTicks = new int[4];
		keysDown = 0;
		keysLatched = 0;
		keysPrevious = 0;
		// checkLicense fills proxyEnabled from a saved record when one exists; otherwise
		// proxyEnabled is forced to false.
		if (!checkLicense()) {
			proxyEnabled = false;
		}
		Object object = null;
		byte[] buffer = new byte[1925];
		// Loads the packed data resource bundled with the game.
		try {
			// One read call fills as much of data as the stream returns at once; any exception,
			// including a missing resource, leaves data as allocated.
			InputStream stream = "".getClass().getResourceAsStream("/_bb");
			stream.read(data);
			stream.close();
		} catch (Exception exception) { }
	}

	/**
	 * Builds the game canvas: keeps the MIDlet, goes full screen, enters view 0 through setPhase
	 * so the splash image loads, then sets up fonts, containers and saved settings.
	 */
	public GameCanvas(MIDlet midlet) {
		replayStarted = false;
		cameraMode = 0;
		GameCanvas.midlet = midlet;
		setFullScreenMode(true);
		// setPhase runs before initCanvasState, so view 0 is entered before the save data is read;
		// its setup only loads an image and stamps roundStartTime.
		setPhase(0);
		initCanvasState();
	}

	/**
	 * pendingState -1 is the idle value. Key handlers write a target state into it, together with
	 * pendingSubState -1.
	 */
	private void initCanvasState() {
		pendingState = -1;
		pendingSubState = -1;
		// The first metric set (8, 9, 0) feeds defaultStyle below; the second (18, 11, -1) is what
		// createTextRenderer uses when alt is true.
		setFontMetrics("/fs.png", 8, 9, 0, null, "/fb.png", 18, 11, -1, null);
		// White text renderer built from the first metric set; drawCountdownNumber draws with it.
		defaultStyle = createTextRenderer(16777215, false);
		score = 0;
		// Allocated before initGameState, which fills the four entries from record bytes 8 to 23.
		bonusPoints = new int[4];
		rosterPicks = new byte[6];
		availableItems = new Vector();
		actionItems = new Vector();
		eventQueue = new Vector();
		// Reads the saved settings; the result is ignored, and a missing record leaves the
		// defaults set above.
		initGameState();
	}

	/**
	 * Plays the intro in six blocking stages, each redrawing the earlier sprites and adding a new
	 * one, at most one frame per 100 ms. A right soft key press (524288) ends the stage it lands
	 * in; since nothing here latches keys again, the bit stays in keysLatched and every later
	 * stage also ends on its first frame, so one press skips the rest.
	 */
	private void playIntroAnimation() {
		// Clears older presses so only a press made during the intro can skip it.
		clearKeys();
		playMusic(1, -1);
		Sprite back;
		(back = new Sprite("cgback")).setFrame(0, true);
		// The black bars open from a 4-pixel slit: each step shortens both by 3 pixels, so step 7
		// leaves a 46-pixel band from y 137 to 183.
		for (int step = 0; step < 8; step++) {
			beginFrame();
			if (isKeyDown(524288)) {
				break;
			}
			back.drawAt(screenGraphics, 120, 160);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 240, 158 - 3 * step);
			screenGraphics.fillRect(0, 162 + 3 * step, 240, 158 - 3 * step);
			presentFrame();
			endFrame();
		}
		// Holds a 70-pixel band from y 125 to 195 until the back sprite reports the end of its
		// animation.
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
			// On the last frame the loop leaves before endFrame, so the next stage starts without
			// waiting out that frame.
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
			// The band stays 70 pixels tall for five steps and opens to 200 pixels on the sixth.
			int gap = step < 5 ? 35 : 100;
			screenGraphics.fillRect(0, 0, 240, 160 - gap);
			screenGraphics.fillRect(0, 160 + gap, 240, 160 - gap);
			presentFrame();
			endFrame();
		}
		Sprite title;
		(title = new Sprite("cgtitle")).setFrame(0, true);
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
		// The card animates for 36 frames while the title keeps advancing.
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
		// Releases the intro sprites, clears the sprite cache and loads the cover image early, so
		// loadMenuAssets finds it and skips its own load.
		title.setFrame(1, true);
		back.release();
		fire.release();
		title.release();
		card.release();
		Sprite.clearCache();
		backgroundImage = loadImage("cover");
	}

	/**
	 * Sets up the main menu: clears the footer image, loads the cover, translucent tile and corner
	 * images, creates the banner sprite, starts track 2 and queues event 22 to play the banner's
	 * opening animation.
	 */
	private void loadMenuAssets() {
		// The footer image is dropped while the menu is up; unloadMenuAssets loads it again for
		// the screens that call drawFooter.
		bottomImage = null;
		if (backgroundImage == null) {
			backgroundImage = loadImage("cover");
		}

		// backImage is the tile drawFramedPanel repeats, so every later framed panel depends on
		// this load.
		backImage = loadImage("touming");
		cornerImage = loadImage("v");
		bannerSprite = new Sprite("cc");
		playMusic(2, -1);
		queueEvent(22);
	}

	/**
	 * Frees the menu images and banner and loads the footer image that the following screens draw.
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

	/**
	 * Loads the plain background and the title backdrop sprite at (120, 120); unloadTitleAssets
	 * releases backdrop without a null check, so it must follow this call.
	 */
	private void loadTitleAssets() {
		plainBackImage = loadImage("back");
		backdrop = new Sprite("title");
		backdrop.setPosition(120, 120);
	}

	private void unloadTitleAssets() {
		plainBackImage = null;
		backdrop.release();
		backdrop = null;
	}

	/**
	 * Sets up the mode 2 or mode 3 team-select screen: eleven logos, body and portrait sprite
	 * copies, header, arrow, title backdrop, versus panel and stat bar images, then fills
	 * flashBands with the current pick's stats, queues the backdrop, panel and slide-in events and
	 * starts track 3.
	 */
	private void loadGameAssets() {
		iconImages = new Image[11];
		for (int index = iconImages.length - 1; index >= 0; index--) {
			// Logo files are numbered from 1, so iconImages[code] holds "logob" + (code + 1) for
			// team codes 0..10.
			iconImages[index] = loadImage("logob" + (index + 1));
		}

		// Template sprite; each slot gets its own copy so every figure can show a different frame.
		Sprite body = new Sprite("shenti");
		// Mode 2 gets six body sprites and mode 3 gets three. Any other mode leaves
		// bodySprites as it was.
		if (gameMode == 2) {
			bodySprites = new Sprite[6];
			for (int index = 0; index < bodySprites.length; index++) {
				bodySprites[index] = body.copy();
			}
		} else if (gameMode == 3) {
			bodySprites = new Sprite[3];
			for (int index = 0; index < bodySprites.length; index++) {
				bodySprites[index] = body.copy();
			}
		}

		// In mode 3 portraits 0..2 show the cursor team's players and 3..5 the picked players;
		// mode 2 uses them three per side.
		Sprite portrait = new Sprite("touxiang");
		portraitSprites = new Sprite[6];
		for (int index = 0; index < portraitSprites.length; index++) {
			portraitSprites[index] = portrait.copy();
		}

		if (gameMode == 3) {
			// In mode 3 bannerSprite becomes a portrait copy that drawTeamPick uses for the faces
			// of the players picked so far.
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
		// Ten entries, five stats per side: applyUnitStats writes 0..4 for team 0 and 5..9 for
		// team 1.
		flashBands = new int[10];
		if (gameMode == 2) {
			// Mode 2 shows both sides: the chosen home team and the current away code.
			applyUnitStats(homeTeamCode, flashBands, bodySprites, portraitSprites, 0);
			applyUnitStats(awayTeamCode, flashBands, bodySprites, portraitSprites, 1);
		} else if (gameMode == 3) {
			// Mode 3 shows only the player under the cursor.
			applyUnitStats(awaySlot, flashBands, bodySprites, portraitSprites, 0);
		}

		// Events 26, 41 and 61 bring in the backdrop, open the panels from 4 to 100 percent and
		// slide the stat panels into place, in that order.
		queueEvent(26);
		queueEvent(41);
		queueEvent(61);
		playMusic(3, -1);
	}

	/**
	 * There are no null checks here. bodySprites and portraitSprites must both be filled, which
	 * loadGameAssets does only when gameMode is 2 or 3.
	 */
	private void unloadGameAssets() {
		for (int index = 0; index < bodySprites.length; index++) {
			bodySprites[index].release();
			bodySprites[index] = null;
		}
		bodySprites = null;
		for (int index = 0; index < portraitSprites.length; index++) {
			portraitSprites[index].release();
			portraitSprites[index] = null;
		}
		portraitSprites = null;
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
	 * Sets up the game-type screen: both cards come from copies of one sprite, flashBands holds
	 * their frames, and events 28 and 41 bring in the backdrop and open the panel.
	 */
	private void loadModeAssets() {
		barImage = null;
		barCapImage = null;
		// Entry 0 is the first card's frame, entry 1 the second card's frame, and entry 2 below 1
		// shows both cards; 1 and 3 are the same frames handleGameTypeKey sets for gameType 1.
		flashBands = new int[] { 1, 3, 0 };
		bannerSprite = new Sprite("moshi");
		dialogPanel = bannerSprite.copy();
		queueEvent(28);
		queueEvent(41);
	}

	/**
	 * Frees everything the select and game-type screens may hold, checking each array and sprite
	 * for null, and finally the title assets.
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
		if (bodySprites != null) {
			for (int index = bodySprites.length - 1; index >= 0; index--) {
				if (bodySprites[index] != null) {
					bodySprites[index].release();
				}
				bodySprites[index] = null;
			}
		}

		bodySprites = null;
		if (portraitSprites != null) {
			for (int index = portraitSprites.length - 1; index >= 0; index--) {
				if (portraitSprites[index] != null) {
					portraitSprites[index].release();
				}
				portraitSprites[index] = null;
			}
		}

		portraitSprites = null;
		unloadTitleAssets();
	}

	/**
	 * Score-upload screen: title backdrop, progress images and a random heading, with event 34
	 * queued to bring in the backdrop and then ask for a phone number.
	 */
	private void loadScoreScreen() {
		loadTitleAssets();
		loadBallAssets();
		continueImage = loadImage("jifen");
		queueEvent(34);
	}

	private void unloadScoreScreen() {
		rankPhones = null;
		rankScores = null;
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

		queueEvent(36);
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
		viewTicks = 0;
	}

	private void showPauseMenu() {
		resetRound();
		pauseMenuSprite = new Sprite("diaochucaidan");
		pauseMenuSprite.setFrame(bgmState, false);
		pauseMenuSprite.setPosition(120, 144);
		queueEvent(41);
	}

	private void hidePauseMenu() {
		if (pauseMenuSprite != null) {
			pauseMenuSprite.release();
		}

		pauseMenuSprite = null;
	}

	private void loadBallAssets() {
		currentLabel = buildLabel(16 + Main.nextRandom() % 3);
		progressBarImages = new Image[2];
		for (int index = 0; index < progressBarImages.length; index++) {
			progressBarImages[index] = loadImage("ball" + index);
		}
	}

	private void unloadBallAssets() {
		currentLabel = null;
		for (int index = 0; index < progressBarImages.length; index++) {
			progressBarImages[index] = null;
		}

		progressBarImages = null;
	}

	/**
	 * Input is ignored while animationQueued is set. The static inInputDispatch flag is true only
	 * for the length of the dispatch below, so code that runs meanwhile can tell it was reached
	 * from a key event. Key codes are single bits: 131072 is 1<<17, 262144 is 1<<18 and 524288 is
	 * 1<<19.
	 */
	public final void dispatchKeyPress(int key, int action) {
		if (animationQueued) {
			return;
		}
		inInputDispatch = true;
		switch (state) {
			case 1:
				// Both 131072 and 262144 move to state 2 with musicVolume 2, while 524288 moves
				// there with musicVolume 0. Every transition also resets pendingSubState to -1.
				switch (key) {
					case 131072:
					case 262144:
						musicVolume = 2;
						pendingState = 2;
						pendingSubState = -1;
						break;
					case 524288:
						musicVolume = 0;
						pendingState = 2;
						pendingSubState = -1;
						break;
					default:
						break;
				}
				break;
			case 3:
				handleMenuKey(key, action);
				break;
			case 4:
				handleContinueKey(key, action);
				break;
			case 5:
				handleSelectScreenKey(key, action);
				break;
			case 6:
				handleMatchKey(key, action);
				break;
			case 7:
				// 131072 and 262144 restart music track musicTrack before returning to state 3.
				// 524288 runs stopMusic first and does not restart the music.
				switch (key) {
					case 131072:
					case 262144:
						musicVolume = 2;
						playMusic(musicTrack, -1);
						pendingState = 3;
						pendingSubState = -1;
						break;
					case 524288:
						musicVolume = 0;
						stopMusic();
						pendingState = 3;
						pendingSubState = -1;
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
						pendingSubState = -1;
						break;
					default:
						break;
				}
				break;
			case 10:
				switch (key) {
					case 262144:
						Main.finished = true;
						break;
					case 524288:
						pendingState = 3;
						pendingSubState = -1;
						break;
					default:
						break;
				}
				break;
			case 12:
				handleScoreUploadKey(key, action);
				break;
			case 13:
				handleTreasureKey(key, action);
				break;
			default:
				break;
		}
		inInputDispatch = false;
	}

	/**
	 * Unlike the key-press and pointer-press handlers, key releases are not filtered by
	 * animationQueued. They only act in state 6 at subState 1, with no selection and no exit
	 * requested.
	 */
	public final void dispatchKeyRelease(int keyTrans, int keyCode) {
		switch (state) {
			case 6:
				if (subState == 1 && !hasSelection) {
					if (pauseMenuPending) {
						return;
					}
					handleGameKeyRelease(keyTrans, keyCode);
				}
				break;
			default:
				break;
		}
	}

	public final void dispatchPointerPress(int x, int y) {
		if (animationQueued) {
			return;
		}
		inInputDispatch = true;
		switch (state) {
			case 3:
				handleMenuTouch(x, y);
				break;
			case 6:
				handleMatchTouch(x, y);
				break;
			default:
				break;
		}
		inInputDispatch = false;
	}

	public final void dispatchPointerRelease(int x, int y) {
		switch (state) {
			case 6:
				if (subState == 1 && !hasSelection) {
					if (pauseMenuPending) {
						return;
					}
					if (x >= 15 && x <= 65 && y >= 102 && y <= 132) {
						handleGameKeyRelease(0, 48);
					}
				}
				break;
			default:
				break;
		}
	}

    /**
     * Runs only when idleCount is zero or less, and then drains the whole event queue in one call;
     * each event plays its own blocking frame loop before the next is read. viewTicks and the
     * hold timers still advance on calls skipped by idleCount, but not during an input dispatch.
     */
    public final void tick() {
        // During an input dispatch nothing advances, not even viewTicks or the hold timers.
        if (inInputDispatch) return;
        if (idleCount <= 0) {

            // Handle animation flushes
            if (animationQueued) {
                while (eventQueue.size() > 0) {
                    currentEventId = ((Integer) eventQueue.elementAt(0)).intValue();
                    System.out.println(new StringBuffer().append("AnimationID==========").append(currentEventId).toString());

                    // IDs 1 to 12 bump frameCounter and clear panelPercent afterwards; id 10 bumps
                    // frameCounter a second time.
                    if (currentEventId >= 1 && currentEventId <= 12) {
                        frameCounter++;
                        String message = null;
                        switch (currentEventId) {
                            case 1: case 2: case 3: {
                                playMusic(4, 1);
                                animating = true;
                                Sprite win = new Sprite("shengli");
                                for (int i = 0; i < 61; ++i) {
                                    beginFrame();
                                    drawHud(screenGraphics);
                                    paintScene(screenGraphics);
                                    drawPowerBars(screenGraphics);
                                    drawScores(screenGraphics);
                                    drawClock(screenGraphics);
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
                                // stopMusic runs before the 11-frame animation, so the animation
                                // plays over the state it leaves behind.
                                stopMusic();
                                Sprite lose = new Sprite("shibai");
                                for (int i = 0; i < 11; ++i) {
                                    beginFrame();
                                    drawHud(screenGraphics);
                                    paintScene(screenGraphics);
                                    drawPowerBars(screenGraphics);
                                    drawScores(screenGraphics);
                                    drawClock(screenGraphics);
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
                                typeText(34, itemNames[getHomeTeamIndex()] + " VS " + itemNames[getAwayTeamIndex()]);
                                message = "上下半场各10分钟，对应现实时间3分钟";
                                break;
                            }
                            case 11: {
                                // teamIndex is used as a 1-based index, so 1 selects
                                // labelNames[0]; a value of 0 would throw
                                // ArrayIndexOutOfBoundsException.
                                message = new StringBuffer().append("学会了").append(labelNames[teamIndex - 1]).append("必杀").toString();
                                break;
                            }
                            case 12: {
                                message = "保存成功";
                                break;
                            }
                        }
                        // panelPercent is cleared for every id from 1 to 12, including the
                        // animation ids 1 to 6.
                        panelPercent = 0;
                        if (message != null) {
                            typeText(34, message);
                        }
                    } else if (currentEventId == 51) {
                        setPhase(3);
                    } else if (currentEventId == 52) {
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
                    } else if (currentEventId == 53) {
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
                    } else if (currentEventId >= 81 && currentEventId <= 87) {
                        Image sa = null;
                        Image sc = loadImage("texiaoback");

                        switch (currentEventId) {
                            case 81: {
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
                                screenGraphics.drawImage(sc, 120, 130, Graphics.HCENTER | Graphics.VCENTER);
                                screenGraphics.drawImage(sa, 120, 130, Graphics.HCENTER | Graphics.VCENTER);
                                presentFrame();
                                endFrame();
                            }
                            animating = false;
                        }
                    } else if (currentEventId >= 22 && currentEventId <= 23) {
                        int frame = 0;
                        switch (currentEventId) {
                            case 22: frame = 0; break;
                            case 23: frame = 1; break;
                        }
                        while (true) {
                            beginFrame();
                            bannerSprite.setFrame(frame, false);
                            presentFrame();
                            if (!bannerSprite.advance()) {
                                // Restore the banner frame of the current menu entry
                                moveMenuCursor(0);
                                switch (currentEventId) {
                                    case 23: queueEvent(52); break;
                                }
                                break;
                            }
                            endFrame();
                        }
                    } else if (currentEventId >= 21 && currentEventId <= 38) {
                        int frame = 0;
                        switch (currentEventId) {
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
                        switch (currentEventId) {
                            case 25: {
                                pendingState = 3;
                                pendingSubState = -1;
                                break;
                            }
                            case 29: {
                                changeView(11, 6);
                                break;
                            }
                            case 31: {
                                settleBattle();
                                break;
                            }
                            case 34: {
                                // Ask for the phone number and upload the score
                                InputForm form = new InputForm("积分上传", "请输入您的手机号", "13", 11, 1, midlet, true);
                                String phone = form.awaitInput();
                                if (phone != null && phone.length() > 0) {
                                    fetcher = new HttpFetcher(this,
                                            new StringBuffer()
                                            .append("http://scores.example/game/score.jsp?cellnum=")
                                            .append(phone).append("&&productid=").append(48).append("&&score=")
                                            .append(score).toString());
                                    fetcher.fetchAsync(1);
                                    changeView(-1, 1);
                                    break;
                                }
                                setPhase(3);
                                break;
                            }
                            case 35: case 37: {
                                pendingState = 3;
                                pendingSubState = -1;
                                break;
                            }
                        }
                    } else if (currentEventId == 41 || currentEventId == 42) {
                        // Worked numbers: for 41, panelPercent shows 4, 34 and 64 over the three
                        // frames and ends at 100. For 42 it shows 100, 70 and 40 and ends at 4.
                        // Every value stays inside the byte range.
                        panelPercent = (byte) (currentEventId == 41 ? 4 : 100);
                        frameCounter++;
                        for (int j = 0; j < 3; ++j) {
                            beginFrame();
                            presentFrame();
                            endFrame();
                            panelPercent = (byte) (panelPercent + (currentEventId == 41 ? 30 : -30));
                        }
                        panelPercent = (byte) (currentEventId == 41 ? 100 : 4);
                    } else if (currentEventId >= 61 && currentEventId <= 61) {
                        switch (currentEventId) {
                            case 61: case 63:
                                slideOffset = 100;
                                slideSpeed = -30;
                                break;
                            case 62: case 64:
                                slideOffset = 0;
                                slideSpeed = 30;
                                break;
                        }
                        for (int ii = 0; ii < 5; ++ii) {
                            beginFrame();
                            presentFrame();
                            slideOffset += slideSpeed;
                            switch (currentEventId) {
                                case 61: case 63:
                                    slideSpeed += 6;
                                    break;
                                case 62: case 64:
                                    slideSpeed -= 6;
                                    break;
                            }
                            endFrame();
                        }
                        switch (currentEventId) {
                            case 61: case 63:
                                slideOffset = 0;
                                break;
                            case 62: case 64:
                                slideOffset = 100;
                                break;
                        }
                    } else if (currentEventId == 65) {
                        for (int ii = 0; ii < 20; ++ii) {
                            beginFrame();
                            if (ii < 5 || (ii < 14 && (ii % 2 == 0)) || (ii > 14 && (ii % 3 == 0))) {
                                int ci = Main.nextRandom() % availableItems.size();
                                awayTeamCode = (byte) ((Integer) availableItems.elementAt(ci)).intValue();
                            }
                            applyUnitStats(awayTeamCode, flashBands, bodySprites, portraitSprites, 1);
                            presentFrame();
                            endFrame();
                        }
                        queueEvent(55);
                    } else if (currentEventId == 55) {
                        while (dialogPanel.advance()) {
                            beginFrame();
                            presentFrame();
                            endFrame();
                        }
                        changeView(-1, 3);
                    } else if (currentEventId == 56) {
                        for (int ii = 0; ii < 10; ++ii) {
                            beginFrame();
                            presentFrame();
                            endFrame();
                        }
                    } else if (currentEventId == 66) {
                        changeView(-1, 3);
                    } else if (currentEventId == 54) {
                        // flashBands[2] is set for every gameType. Only 1 and 2 play a sprite,
                        // and each do-while presents at least one frame. queueEvent(29) always
                        // follows.
                        flashBands[2] = 1;
                        switch (gameType) {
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
                        queueEvent(29);
                    } else if (currentEventId == 58) {
                        do {
                            beginFrame();
                            presentFrame();
                            endFrame();
                        } while (pauseMenuSprite.advance());
                        hidePauseMenu();
                        switch (bgmState) {
                            case 0: {
                                currentLabel = buildLabel(13);
                                clearSoftKeys();
                                animating = true;
                                boolean done = false;
                                // The press that confirmed the menu entry is not an answer.
                                clearKeys();
                                // A modal loop inside tick that polls keys every frame. On the
                                // frame a key is seen, no frame is presented. Key 262144 resumes
                                // the music and sets musicVolume to 2; key 524288 sets musicVolume
                                // to 0 and goes to the menu.
                                while (!done) {
                                    beginFrame();
                                    drawConfirmDialog(screenGraphics);
                                    if (isKeyDown(262144)) {
                                        musicVolume = 2;
                                        playMusic(musicTrack, -1);
                                        done = true;
                                    } else if (isKeyDown(524288)) {
                                        musicVolume = 0;
                                        stopMusic();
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
                                playMusic(musicTrack, -1);
                                break;
                            }
                            case 2: {
                                setPhase(3);
                                break;
                            }
                        }
                        hasSelection = false;
                    } else if (currentEventId == 71 || currentEventId == 72) {
                        // Nine bands: positions at 0..8, speeds at 9..17, step counters at 18..26
                        switch (currentEventId) {
                            case 71: {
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
                                if (cc == 0 || flashBands[18 + (cc - 1)] >= 2) {
                                    ++flashBands[18 + cc];
                                    flashBands[cc] += flashBands[9 + cc];
                                }
                            }
                            switch (currentEventId) {
                                case 71: {
                                    for (int cc = 0; cc < 9; ++cc) {
                                        if (cc == 0 || flashBands[18 + (cc - 1)] >= 2) {
                                            flashBands[9 + cc] += 4;
                                        }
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
                                        if (flashBands[9 + cc] <= 0) { flashBands[9 + cc] = 1; }
                                        if (flashBands[cc] > 220) { flashBands[cc] = 220; flashBands[9 + cc] = 0; }
                                    }
                                    break;
                                }
                            }
                            endFrame();
                        }
                        switch (currentEventId) {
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
                    // flag, currentEventId and frameCounter are all cleared.
                    eventQueue.removeElementAt(0);
                    if (eventQueue.size() > 0) {
                        frameCounter = 1;
                    } else {
                        animationQueued = false;
                        currentEventId = 0;
                        frameCounter = 0;
                    }
                    System.gc();
                }
            }

            // Handle pending state changes
            if (pendingState >= 0 || pendingSubState >= 0) {
                changeView(pendingState, pendingSubState);
                pendingState = -1;
                pendingSubState = -1;
            }

            switch (state) {
                case 14: runStoryScene(); break;
                case 2: {
                    playIntroAnimation();
                    setPhase(3);
                    break;
                }
                case 5: {
                    checkAnimationDone();
                    break;
                }
                case 6: updateMatchScreen(); break;
                case 11: updateLoading(); break;
                case 12: pollScoreUpload(); break;
                case 13: pollTreasureUpload(); break;
            }
        }

        viewTicks++;
        tickHoldTimers();
    }

    private void drawConfirmDialog(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawString(currentLabel, 120, 160, Graphics.HCENTER | Graphics.TOP);
        g.drawString("是", 1, 318, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("否", 239, 318, Graphics.RIGHT | Graphics.BOTTOM);
    }

    private void handleMenuKey(int key, int unused) {
        switch (key) {
            case 64: case 131072: {
                queueEvent(23);
                break;
            }
            case 8192: { moveMenuCursor(-1); break; }
            case 16384: { moveMenuCursor(1); break; }
        }
    }

    private void handleMenuTouch(int x, int y) {
        if (x >= 92 && x <= 148 && y >= 238 && y <= 250) {
            moveMenuCursor(-1);
        } else if (x >= 92 && x <= 148 && y >= 286 && y <= 298) {
            moveMenuCursor(1);
        } else if (x >= 80 && x <= 160 && y >= 260 && y <= 278) {
            queueEvent(23);
        }
    }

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
        g.drawImage(backgroundImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(cornerImage, 238, 2, Graphics.RIGHT | Graphics.TOP);
        bannerSprite.drawAt(g, 120, 160);
    }

    private void handleSelectScreenKey(int key, int y) {
        switch (subState) {
            case 0: handleTeamPickKey(key); break;
            case 3: handleGameTypeKey(key); break;
        }
    }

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

    private void paintSelectScreen(Graphics g) {
        switch (subState) {
            case 0: drawTeamPick(g); break;
            case 3: drawGameTypeSelect(g); break;
        }
    }

    /**
     * In subState 1, keys are ignored while pauseMenuPending is set. Without a selection, 524288
     * pauses instead of reaching handleGameKeyPress. In subState 3, any key calls queueEvent(72)
     * and then queueEvent(31).
     */
    private void handleMatchKey(int key, int repeat) {
        switch (subState) {
            case 3: queueEvent(72); queueEvent(31); break;
            case 1: {
                if (hasSelection) {
                    if (pauseMenuPending) return;
                    handlePauseKey(key, repeat);
                } else {
                    if (pauseMenuPending) return;
                    if (key == 524288) { pauseGame(); return; }
                    handleGameKeyPress(key, repeat);
                }
                break;
            }
            case 2: {
                if (key == 524288) {
                    setupPlay();
                    currentPeriod++;
                    // currentPeriod is incremented before use, so the first call passes 1.
                    setScoringPeriod(currentPeriod);
                    pendingState = -1;
                    pendingSubState = 1;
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
                        // Outside game modes 1 to 3 it falls through to playWipe with charIndex 9.
                        if (charIndex > 8) {
                            tutorialSeen = true;
                            writeSaveData();
                            switch (gameMode) {
                                case 1: case 2: case 3: {
                                    startMatch();
                                    pendingState = -1;
                                    pendingSubState = 1;
                                    return;
                                }
                            }
                        }
                        playWipe(true);
                        buzzerSprite.setFrame(charIndex, true);
                        currentLabel = buildLabel(23 + charIndex);
                        lastKey = 0;
                        cursorTicks = 0;
                        cursorTime = getTime();
                        break;
                    }
                    case 524288: {
                        // Skipping sets tutorialSeen and tutorialSkipped in every game mode, but
                        // only modes 1 to 3 start the game. Unlike the path past the last step,
                        // this path does not call writeSaveData.
                        switch (gameMode) {
                            case 1: case 2: case 3: {
                                startMatch();
                                pendingState = -1;
                                pendingSubState = 1;
                                break;
                            }
                        }
                        tutorialSeen = true;
                        tutorialSkipped = true;
                        break;
                    }
                }
                break;
            }
        }
    }

    private void handleMatchTouch(int key, int repeat) {
        switch (subState) {
            case 3: queueEvent(72); queueEvent(31); break;
            case 1: {
                if (hasSelection) {
                    if (pauseMenuPending) return;
                } else {
                    if (pauseMenuPending) return;
                    // Only in subState 1 without a selection. A release with key in 15..65 and the
                    // second value in 65..95 acts as handleGameKeyPress(0, 49). A release with the
                    // second value in 102..132 acts as handleGameKeyPress(0, 48). Any other release
                    // does nothing.
                    if (key >= 15 && key <= 65 && repeat >= 65 && repeat <= 95) {
                        handleGameKeyPress(0, 49);
                    } else if (key >= 15 && key <= 65 && repeat >= 102 && repeat <= 132) {
                        handleGameKeyPress(0, 48);
                    }
                }
                break;
            }
            case 4: break;
            case 2: break;
        }
    }

    private void updateMatchScreen() {
        switch (subState) {
            case 1:
                if (GameCanvas.hasSelection) {
                    if (pauseMenuPending) {
                        this.showPauseMenu();
                        pauseMenuPending = false;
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

    private void paintMatchScreen(Graphics graphics) {
        switch (subState) {
            case 1:
                if (GameCanvas.hasSelection) {
                    if (pauseMenuPending) {
                        return;
                    }
                    this.drawPause(graphics);
                    return;
                }
                if (pauseMenuPending) return;
                long currentTime = this.getTime();
                // Elapsed time is measured from the previous frame, and roundStartTime is reset at
                // once so the next frame measures from here.
                long l = currentTime - this.roundStartTime;
                this.roundStartTime = currentTime;
                this.addTicks((int)l);
                this.updateGame((int)l, 125);
                try {
                    this.drawHud(graphics);
                    this.paintScene(graphics);
                    graphics.setClip(0, 0, 240, 320);
                    this.drawProgress(graphics);
                    this.drawPowerBars(graphics);
                    this.drawScores(graphics);
                    this.drawClock(graphics);
                    this.drawCountdown(graphics);
                    graphics.setClip(0, 0, 240, 320);
                    if (!this.isSpecialPlay(homeTeamIndex) && !this.isSpecialPlay(awayTeamIndex)) {
                        if (this.possessionTeam == homeTeamIndex) {
                            graphics.drawImage(frameImages[1], 15, 101, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(frameImages[2], 15, 101, Graphics.TOP | Graphics.LEFT);
                        }
                        graphics.drawImage(frameImages[0], 40, 101 - (viewTicks % 2 == 0 ? 7 : 5), Graphics.HCENTER | Graphics.TOP);
                        if (clutchMeter[homeTeamIndex] >= clutchMax[homeTeamIndex]) {
                            graphics.drawImage(frameImages[3], 15, 64, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(frameImages[0], 40, 64 - (viewTicks % 2 == 0 ? 7 : 5), Graphics.HCENTER | Graphics.TOP);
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
                this.drawPowerBars(graphics);
                this.drawScores(graphics);
                this.drawClock(graphics);
                bannerSprite.draw(graphics);
                this.drawFooter(graphics);
                graphics.setColor(16777215);
                graphics.drawString("中场休息", 120, 160, Graphics.HCENTER | Graphics.TOP);
                return;
            case 3:
                this.drawPressAnyKey(graphics);
                return;
            case 4:
                this.advanceAnim(100);
                this.drawHud(graphics);
                graphics.setClip(0, 0, 240, 320);
                this.drawFooter(graphics);
                this.drawPowerBars(graphics);
                this.drawScores(graphics);
                this.drawClock(graphics);
                int xMaster = this.getViewX();
                int yMaster = this.getViewY();
                this.sceneSprites[this.sceneSprites.length - 1].draw(graphics, xMaster, yMaster);
                buzzerSprite.drawWithImage(graphics, fieldImage);
                if (charIndex == 6 || charIndex == 7) {
                    graphics.drawImage(frameImages[1], 15, 101, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(frameImages[0], 40, 101 - (viewTicks % 2 == 0 ? 7 : 5), Graphics.HCENTER | Graphics.TOP);
                } else if (charIndex == 8) {
                    graphics.drawImage(frameImages[2], 15, 101, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(frameImages[0], 40, 101 - (viewTicks % 2 == 0 ? 7 : 5), Graphics.HCENTER | Graphics.TOP);
                }
                this.drawFramedPanel(graphics, 3, 244, 234, 57, 100);
                this.drawTypewriterText(graphics, currentLabel, 120, 272, 200, 46, 2697271, 15793920, false, false);
                return;
            default:
                return;
        }
    }

    private void handlePauseKey(int keyCode, int mode) {
        switch (keyCode) {
            case 131072: 
            case 262144: {
                pauseMenuSprite.setFrame(bgmState + 3, false);
                this.queueEvent(58);
                break;
            }
            case 8192: {
                bgmState = (byte)((bgmState - 1 + 3) % 3);
                pauseMenuSprite.setFrame(bgmState, false);
                return;
            }
            case 16384: {
                bgmState = (byte)((bgmState + 1) % 3);
                pauseMenuSprite.setFrame(bgmState, false);
                return;
            }
            case 524288: {
                GameCanvas.hasSelection = false;
            }
        }
    }

    private void drawPause(Graphics graphics) {
        this.drawHud(graphics);
        this.drawPowerBars(graphics);
        this.drawScores(graphics);
        this.drawClock(graphics);
        this.drawFramedPanel(graphics, 60, 99, 120, 86, panelPercent);
        if (animationQueued && currentEventId == 41) return;
        pauseMenuSprite.draw(graphics);
    }

    private void handleContinueKey(int keyCode, int mode) {
        switch (keyCode) {
            case 131072: 
            case 262144: {
                this.queueEvent(53);
                break;
            }
            case 8192: {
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
                this.queueEvent(25);
            }
        }
    }

    private void drawContinueMenu(Graphics graphics) {
        this.drawBackdrop(graphics);
        if (!animationQueued || currentEventId < 21 || currentEventId > 38) {
            this.drawHeader(graphics);
            this.drawFramedPanel(graphics, 60, 60, 120, 190, panelPercent);
            if (!animationQueued || currentEventId < 41 || currentEventId > 42) {
                bannerSprite.drawAt(graphics, 120, 155);
                bannerSprite.nextFrame();
            }
        }
    }

    private void handleScoreUploadKey(int keyCode, int mode) {
        switch (keyCode) {
            case 131072: 
            case 262144: {
                switch (subState) {
                    case 0: {
                        pendingState = 3;
                        pendingSubState = -1;
                    }
                }
                return;
            }
            case 524288: {
                this.queueEvent(35);
            }
        }
    }

    private void pollScoreUpload() {
        switch (subState) {
            case 1: {
                // This polls once per call and returns while the result is still 0. The helper is
                // released once it answers; a null body shows the failure and returns to the menu.
                if (fetcher.getResult() == 0) return;
                String string = fetcher.getBody();
                fetcher = null;
                if (string == null) {
                    this.typeText(34, buildLabel(8));
                    pendingState = 3;
                    pendingSubState = -1;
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

    private void drawScoreUpload(Graphics graphics) {
        this.drawBackdrop(graphics);
        if (animationQueued && currentEventId >= 21 && currentEventId <= 38) {
            return;
        }
        this.drawHeader(graphics);
        switch (subState) {
            case 1: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                int n2 = 240 - GameCanvas.progressBarImages[0].getWidth() >> 1;
                graphics.drawString(currentLabel, 120, 54, Graphics.HCENTER | Graphics.TOP);
                for (int n = 0; n < textLines.length; ++n) {
                    graphics.drawString(textLines[n], 120, 188 + 30 * n, Graphics.HCENTER | Graphics.TOP);
                }
                graphics.drawImage(GameCanvas.progressBarImages[0], 120, 92, Graphics.HCENTER | Graphics.TOP);
                graphics.setClip(n2, 92, viewTicks % 8 * GameCanvas.progressBarImages[0].getWidth() / 8, GameCanvas.progressBarImages[0].getHeight());
                graphics.drawImage(GameCanvas.progressBarImages[1], 120, 92, Graphics.HCENTER | Graphics.TOP);
                return;
            }
            case 0: {
                return;
            }
            case 2: {
                this.drawFramedPanel(graphics, 14, 54, 212, 225, 100);
                graphics.setClip(0, 0, 240, 320);
                this.drawShadowText(graphics, currentLabel, 120, 70, Graphics.HCENTER | Graphics.TOP);
                for (int i = 0; i < Math.min(3, GameCanvas.rankPhones.length); ++i) {
                    this.drawShadowText(graphics, "" + (i + 1), 28, 100 + 28 * i, Graphics.HCENTER | Graphics.TOP);
                    this.drawShadowText(graphics, GameCanvas.rankPhones[i], 108, 100 + 28 * i, Graphics.HCENTER | Graphics.TOP);
                    this.drawShadowText(graphics, GameCanvas.rankScores[i], 198, 100 + 28 * i, Graphics.HCENTER | Graphics.TOP);
                }
                for (int i = 0; i < textLines.length; ++i) {
                    this.drawShadowText(graphics, textLines[i], 120, 200 + 30 * i, Graphics.HCENTER | Graphics.TOP);
                }
                return;
            }
        }
    }

    private void handleTreasureKey(int keyCode, int mode) {
        switch (keyCode) {
            case 262144: {
                switch (subState) {
                    case 2: {
                        pendingState = -1;
                        pendingSubState = 3;
                    }
                }
                return;
            }
            case 524288: {
                this.queueEvent(37);
            }
        }
    }

    private void pollTreasureUpload() {
        switch (subState) {
            case 1: {
                if (fetcher.getResult() == 0) return;
                String string = fetcher.getBody();
                fetcher = null;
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

    private void drawTreasures(Graphics graphics) {
        this.drawBackdrop(graphics);
        if (animationQueued && currentEventId >= 21 && currentEventId <= 38) {
            return;
        }
        this.drawHeader(graphics);
        switch (subState) {
            case 1: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                int n2 = 240 - GameCanvas.progressBarImages[0].getWidth() >> 1;
                graphics.drawString(currentLabel, 120, 54, Graphics.HCENTER | Graphics.TOP);
                for (int n = 0; n < textLines.length; ++n) {
                    graphics.drawString(textLines[n], 120, 188 + 30 * n, Graphics.HCENTER | Graphics.TOP);
                }
                graphics.drawImage(GameCanvas.progressBarImages[0], 120, 92, Graphics.HCENTER | Graphics.TOP);
                graphics.setClip(n2, 92, viewTicks % 8 * GameCanvas.progressBarImages[0].getWidth() / 8, GameCanvas.progressBarImages[0].getHeight());
                graphics.drawImage(GameCanvas.progressBarImages[1], 120, 92, Graphics.HCENTER | Graphics.TOP);
                return;
            }
            case 0: {
                return;
            }
            case 2: {
                for (int k = 0; k < bonusPoints.length; ++k) {
                    int state = bonusPoints[k] <= 0 ? 0 : 1;
                    graphics.drawImage(progressBarImages[state], 60 + 120 * (k % 2), 86 + 98 * (k / 2), Graphics.HCENTER | Graphics.VCENTER);
                    if (state != 1) continue;
                    graphics.drawImage(badgeImages[k], 60 + 120 * (k % 2), 78 + 98 * (k / 2), Graphics.HCENTER | Graphics.VCENTER);
                }
                this.drawTypewriterText(graphics, currentLabel, 120, 260, 220, 80, 2697271, 15793920, true, false);
            }
        }
    }

    private void updateLoading() {
        switch (subState) {
            case 5: {
                // Each step of a load runs on its own frame, keyed by viewTicks. Step 8 ends
                // the load, which matches the eight-part progress bar.
                switch (viewTicks) {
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
                switch (viewTicks) {
                    case 1: {
                        this.initMatch(true);
                        if (gameMode == 1) {
                            loadTeamStats();
                            gameType = 2;
                        } else if (gameMode == 2) {
                            Main.mode = homeTeamCode;
                        } else if (gameMode == 3) {
                            int i = 0;
                            for (int n = 0; n < 3; ++n) {
                                int team = rosterPicks[n] / 3;
                                for (int n2 = n + 1; n2 < 3; ++n2) {
                                    if (team != rosterPicks[n2] / 3) continue;
                                    i = 1;
                                    Main.mode = (byte)team;
                                    break;
                                }
                            }
                            // no two picks share a team: take one of the picks at random
                            if (i == 0) {
                                Main.mode = (byte)(rosterPicks[Main.nextRandom() % 3] / 3);
                            }
                        }
                        switch (gameMode) {
                            case 1: {
                                // The level is teamIndex + 1 up to a rating of 4, so rating 4
                                // gives level 5. Any rating of 5 or more jumps straight to level
                                // 10.
                                Main.level = (byte)(teamIndex + 1);
                                if (teamIndex >= 5) {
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
                                    rosterPicks[3 + n2] = (byte)(Main.nextRandom() % 33);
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
                        // With both tutorialSeen and tutorialSkipped off, the game goes to view 4
                        // instead of starting. For a mode outside 1..3, control falls through to
                        // the generic step-8 change below.
                        if (!tutorialSeen && !tutorialSkipped) {
                            this.changeView(subState, 4);
                            return;
                        }
                        switch (gameMode) {
                            case 1: 
                            case 2: 
                            case 3: {
                                this.startMatch();
                                this.changeView(subState, 1);
                                return;
                            }
                        }
                    }
                }
                break;
            }
        }
        if (viewTicks == 8) {
            this.changeView(subState, -1);
        }
    }

    private void drawProgressBar(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        int n = 240 - GameCanvas.progressBarImages[0].getWidth() >> 1;
        graphics.drawImage(GameCanvas.progressBarImages[0], 120, 150, Graphics.HCENTER | Graphics.TOP);
        graphics.setClip(n, 150, viewTicks * GameCanvas.progressBarImages[0].getWidth() / 8, GameCanvas.progressBarImages[0].getHeight());
        graphics.drawImage(GameCanvas.progressBarImages[1], 120, 150, Graphics.HCENTER | Graphics.TOP);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawString(currentLabel, 120, 256, Graphics.HCENTER | Graphics.TOP);
    }

    private void runStoryScene() {
        switch (subState) {
            case 1: {
                this.runScripts(loadScripts("/s.s", teamIndex));
                this.changeView(11, 6);
                return;
            }
            case 2: {
                this.runScripts(loadScripts("/s.s", 6));
                this.queueEvent(7);
                fullPlay = true;
                score += 100;
                this.saveProfile();
                pendingState = 3;
                pendingSubState = -1;
                return;
            }
        }
    }

    protected final void paint(Graphics graphics) {
        if (lifecycleState < 1) {
            // decode one table entry per frame while the logo is shown
            if (this.tickCount < 20) {
                GameCanvas.stringTable[this.tickCount] = this.decodeString(GameCanvas.stringTable[this.tickCount]);
                ++this.tickCount;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(16777215);
            if (this.offscreenImage != null) {
                graphics.drawImage(this.offscreenImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
        }
        GameCanvas.screenGraphics = graphics;
        graphics.setFont(smallFont);
        if (inInputDispatch) {
            return;
        }
        if (animationQueued) {
            if (frameCounter == 1) {
                ++frameCounter;
                return;
            }
            if (frameCounter > 0) {
                ++frameCounter;
            }
        }
        // Screen painting runs only while not animating and while sceneVisible is set. The soft
        // keys, the wipe and the shake below are applied in every case.
        if (!animating && sceneVisible) {
            switch (state) {
                case 10: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    graphics.drawString(currentLabel, 120, 160, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("是", 1, 318, Graphics.LEFT | Graphics.BOTTOM);
                    graphics.drawString("否", 239, 318, Graphics.RIGHT | Graphics.BOTTOM);
                    break;
                }
                case 6: {
                    this.paintMatchScreen(graphics);
                    break;
                }
                case 5: {
                    this.paintSelectScreen(graphics);
                    break;
                }
                case 13: {
                    this.drawTreasures(graphics);
                    break;
                }
                case 8: {
                    graphics.drawImage(plainBackImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    this.drawFooter(graphics);
                    this.drawTypewriterText(graphics, currentLabel, 120, 160, 236, 280, 2697271, 15793920, true, false);
                    break;
                }
                case 14: {
                    graphics.drawImage(plainBackImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 4: {
                    this.drawContinueMenu(graphics);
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
                    this.drawScoreUpload(graphics);
                    break;
                }
                case 0: {
                    // splash sequence: logos are swapped by elapsed time and loaded ahead of use
                    long currentTime = System.currentTimeMillis();
                    long elapsed = currentTime - this.roundStartTime;
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 240, 320);
                    if (elapsed >= 5900L) {
                        this.setPhase(1);
                        break;
                    }
                    if (elapsed >= 3900L) {
                        graphics.drawImage(threeOnThreeLogo, 120, 40, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawImage(kfcLogo, 120, 270, Graphics.HCENTER | Graphics.TOP);
                        break;
                    }
                    if (elapsed >= 1900L) {
                        graphics.drawImage(bbxLogo, 20, 20, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(suiquLogo, 120, 115, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawImage(cpLogo, 210, 300, Graphics.RIGHT | Graphics.BOTTOM);
                        if (elapsed >= 2900L) {
                            if (threeOnThreeLogo == null) {
                                threeOnThreeLogo = this.loadImage("lg3v3");
                            }
                            if (kfcLogo == null) {
                                kfcLogo = this.loadImage("lgkfc");
                            }
                        }
                        break;
                    }
                    graphics.drawImage(cornerImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    if (elapsed < 200L) break;
                    if (bbxLogo == null) {
                        bbxLogo = this.loadImage("lgbbx");
                    }
                    if (suiquLogo == null) {
                        suiquLogo = this.loadImage("lgsuiqu");
                    }
                    if (cpLogo == null) {
                        cpLogo = this.loadImage("lgcp");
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
        // Wipe transition. While wipeClosing is set, the black shapes grow with wipeStep. At 8,
        // style 2 gives fifteen 16-pixel bars that tile the 240-pixel width, style 1 gives a
        // 240-wide centre band, and style 3 sweeps 184 degrees per arc.
        if (wipeActive) {
            if (wipeClosing) {
                switch (wipeStyle) {
                    case 2: {
                        for (int i = 0; i < 15; ++i) {
                            graphics.fillRect(8 + 16 * i - wipeStep, 0, 2 * wipeStep, 320);
                        }
                        break;
                    }
                    case 0: {
                        for (int i = 14; i >= 0; --i) {
                            graphics.fillRect(16 * i, 0, 2 * wipeStep, 320);
                        }
                        break;
                    }
                    case 1: {
                        graphics.fillRect(120 - 15 * wipeStep, 0, 30 * wipeStep, 320);
                        break;
                    }
                    case 3: {
                        graphics.fillArc(0, -160, 240, 320, 180, 23 * wipeStep);
                        graphics.fillArc(0, 160, 240, 320, 0, 23 * wipeStep);
                        graphics.fillArc(-120, 0, 240, 320, 270, 23 * wipeStep);
                        graphics.fillArc(120, 0, 240, 320, 90, 23 * wipeStep);
                        break;
                    }
                }
            } else {
                switch (wipeStyle) {
                    case 2: {
                        for (int i = 0; i < 15; ++i) {
                            graphics.fillRect(8 + 16 * i - (8 - wipeStep), 0, 2 * (8 - wipeStep), 320);
                        }
                        break;
                    }
                    case 0: {
                        for (int i = 14; i >= 0; --i) {
                            graphics.fillRect(16 * i, 0, 2 * (8 - wipeStep), 320);
                        }
                        break;
                    }
                    case 1: {
                        graphics.fillRect(120 - 15 * (8 - wipeStep), 0, 30 * (8 - wipeStep), 320);
                        break;
                    }
                    case 3: {
                        graphics.fillArc(0, -160, 240, 320, 180, 23 * (8 - wipeStep));
                        graphics.fillArc(0, 160, 240, 320, 0, 23 * (8 - wipeStep));
                        graphics.fillArc(-120, 0, 240, 320, 270, 23 * (8 - wipeStep));
                        graphics.fillArc(120, 0, 240, 320, 90, 23 * (8 - wipeStep));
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

	private void drawTeamPick(Graphics g) {
		drawBackdrop(g);

		if (animationQueued && currentEventId >= 21 && currentEventId <= 38) {
			return;
		}

		drawHeader(g);

		if (gameMode == 2) {
			drawFramedPanel(g, 24 + artLoadStep, 45 + artUnloadStep, 89, 71, panelPercent);
			drawFramedPanel(g, 127 + artLoadStep, 226 + artUnloadStep, 89, 71, panelPercent);
			drawFramedPanel(g, 6, 119, 228, 104, panelPercent);

			if (animationQueued && currentEventId == 41) {
				return;
			}
			drawStatBars(g, 125 + slideOffset + artLoadStep, 47 + artUnloadStep, flashBands, 0);
			drawStatBars(g, 11 - slideOffset + artLoadStep, 230 + artUnloadStep, flashBands, 1);

			g.setClip(0, 0, 240, 320);

			// The arrows shift 0 to 3 px with viewTicks, and the right one is mirrored.
			g.drawImage(arrowImage, 13 - (viewTicks % 4), 74, Graphics.TOP | Graphics.LEFT);
			// transform 2: mirrored
			g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
				117 + (viewTicks % 4), 74, Graphics.TOP | Graphics.LEFT);

			g.drawImage(iconImages[homeTeamCode], 68 + slideOffset + artLoadStep, 80 + artUnloadStep, Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(iconImages[awayTeamCode], 171 - slideOffset + artLoadStep, 261 + artUnloadStep, Graphics.HCENTER | Graphics.VCENTER);

			for (int teamIdx = 0; teamIdx < 2; teamIdx++) {
				for (int playerIdx = 0; playerIdx < 3; playerIdx++) {
					int rowIdx = (playerIdx + 2) % 3;
					int drawX = 32 + 32 * rowIdx + 116 * teamIdx
						+ (teamIdx == 0 ? -slideOffset : slideOffset) + artLoadStep;
					int drawY = 144 + 18 * (rowIdx % 2) + artUnloadStep;
					bodySprites[3 * teamIdx + playerIdx].drawAt(g, drawX, drawY);
					portraitSprites[3 * teamIdx + playerIdx].drawAt(g, drawX, drawY);
				}
			}

			if (animationQueued && currentEventId == 55) {
				dialogPanel.drawAt(g, 120, 180);
			}

		} else if (gameMode == 3) {
			drawFramedPanel(g, 7, 45, 120, 104, panelPercent);
			drawFramedPanel(g, 132, 45, 102, 32, panelPercent);
			drawFramedPanel(g, 6, 161, 228, 134, panelPercent);

			if (animationQueued && currentEventId == 41) {
				return;
			}
			drawStatBars(g, 132 + slideOffset, 82, flashBands, 0);

			for (int i = 0; i < bodySprites.length; i++) {
				byte limit = slotIndex <= 2 ? slotIndex : 2;
				if (i > limit) {
					break;
				}
				int rowIdx = (4 - limit + i) % 3;
				int drawX = 33 + 34 * rowIdx;
				int drawY = 70 + 18 * (rowIdx % 2);
				bodySprites[i].drawAt(g, drawX, drawY);
				portraitSprites[i + 3].drawAt(g, drawX, drawY);
			}

			// awaySlot packs a team slot (/ 3) and a raised player (% 3). Slots above 9 skip
			// grid cell 10, matching the team grid below.
			int substituteRow = awaySlot / 3;
			int patchRow = substituteRow <= 9 ? substituteRow : substituteRow + 1;
			for (int i = 0; i < 3; i++) {
				int yOffset = i == awaySlot % 3 ? -2 : 0;
				portraitSprites[i].drawAt(g, 18 + 78 * (patchRow % 3) + 26 * i, 184 + 38 * (patchRow / 3) + yOffset);
			}

			for (int i = 0; i < slotIndex; i++) {
				// rosterPicks must hold at least slotIndex entries.
				bannerSprite.setFrame(rosterPicks[i] + 1, true);
				bannerSprite.drawAt(g, 153 + 30 * i, 70);
			}

			g.setClip(0, 0, 240, 320);
			for (int teamIdx = 0; teamIdx < 11; teamIdx++) {
				if (gameMode != 3 || awaySlot / 3 != teamIdx) {
					int displayIdx = teamIdx <= 9 ? teamIdx : teamIdx + 1;
					g.drawImage(iconImages[teamIdx],
						41 + 78 * (displayIdx % 3) + (homeTeamCode == teamIdx ? 1 : 0),
						169 + 38 * (displayIdx / 3) + (homeTeamCode == teamIdx ? -1 : 0),
						Graphics.HCENTER | Graphics.VCENTER);
				}
			}

		}
	}

	private void drawGameTypeSelect(Graphics g) {
		drawBackdrop(g);

		if (animationQueued && currentEventId >= 21 && currentEventId <= 38) {
			return;
		}

		drawHeader(g);

		drawFramedPanel(g, 56, 59, 120, 190, panelPercent);

		if (animationQueued && currentEventId == 41) {
			return;
		}

		// Below 1, both sprites show. Otherwise only the one for gameType 1 or 2 shows, and
		// other levels draw nothing.
		if (flashBands[2] < 1) {
			bannerSprite.setFrame(flashBands[0], false);
			dialogPanel.setFrame(flashBands[1], false);
			bannerSprite.drawAt(g, 120 + artLoadStep, 118 + artUnloadStep);
			dialogPanel.drawAt(g, 120 + artLoadStep, 207 + artUnloadStep);
		} else {
			switch (gameType) {
				case 1:
					bannerSprite.setFrame(flashBands[0], false);
					bannerSprite.drawAt(g, 120 + artLoadStep, 160 + artUnloadStep);
					break;
				case 2:
					dialogPanel.setFrame(flashBands[1], false);
					dialogPanel.drawAt(g, 120 + artLoadStep, 160 + artUnloadStep);
					break;
			}
		}

	}

	private void drawBackdrop(Graphics g) {
		g.drawImage(plainBackImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawFooter(g);
		backdrop.draw(g);
	}

	private void drawHeader(Graphics g) {
		g.drawImage(continueImage, 64, 19, Graphics.HCENTER | Graphics.VCENTER);
	}

	private void drawStatBars(Graphics g, int x, int y, int[] values, int teamIndex) {
		int labelX = x + 8;
		int labelY = y - 2;
		int valX = x + 32;
		int valY = y + 2;

		for (int i = 0; i < 5; i++) {
			g.setClip(x, y + 14 * i, barImage.getWidth(), barImage.getHeight());
			int barVal = values[5 * teamIndex + i] * 66 / 10;
			int barY = valY + 14 * i;
			g.setColor(0xFDFE03);
			g.fillRect(valX, barY, barVal, 7);
			g.drawImage(barImage, x, y + 14 * i, Graphics.TOP | Graphics.LEFT);
			// the clip selects the i-th 13 pixel icon of the strip
			g.setClip(labelX, labelY + 14 * i, 24, 13);
			g.drawImage(barCapImage, labelX, labelY + 1 * i, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawPressAnyKey(Graphics g) {
		drawBackdrop(g);

		if (animationQueued && currentEventId >= 21 && currentEventId <= 38) {
			return;
		}

		drawHeader(g);

		drawFramedPanel(g, 10, 60, 218, 218, panelPercent);

		if (animationQueued && currentEventId == 41) {
			return;
		}
		for (int i = 0; i < 9; i++) {
			// Each row slides by its own flashBands offset. textLines holds the left column in 0-8
			// and the right column in 9-17.
			g.setClip(24 + flashBands[i], 98 + 19 * i, 192, 18);
			g.drawImage(statRowImage, 120 + flashBands[i], 98 + 19 * i, Graphics.HCENTER | Graphics.TOP);

			drawNumberString(g, 55 + flashBands[i], 101 + 19 * i, textLines[0 + i], statDigitsImage, 9, 12, Graphics.HCENTER, 1);
			drawNumberString(g, 185 + flashBands[i], 101 + 19 * i, textLines[9 + i], statDigitsImage, 9, 12, Graphics.HCENTER, 1);
			// the clip selects the i-th 15 pixel row of the strip
			g.setClip(94 + flashBands[i], 101 + 19 * i, 52, 15);
			g.drawImage(digitFillImage, 120 + flashBands[i], 101 + 4 * i, Graphics.HCENTER | Graphics.TOP);
		}

		g.setClip(0, 0, 240, 320);

		if (animationQueued && currentEventId == 71) {
			return;
		}
		for (int i = 0; i < iconImages.length; i++) {
			g.drawImage(iconImages[i], 120 + (i == 0 ? -65 : 65), 70, Graphics.HCENTER | Graphics.VCENTER);
		}

		g.setColor(0xFFFFFF);
		g.drawString("按任意键继续", 120, 318, Graphics.HCENTER | Graphics.BOTTOM);
	}

	private void drawProgress(Graphics g) {
		if (!meterActive) {
			return;
		}

		boolean leftToRight = meterTime % 4000 < 2000;
		int offset;
		if (leftToRight) {
			offset = 53 * (meterTime % 2000) / 2000;
		} else {
			offset = 56 - 53 * (meterTime % 2000) / 2000;
		}

		g.drawImage(shotMeterBar, 160, 142, Graphics.TOP | Graphics.LEFT);
		g.drawImage(shotMeterSlider, 160 + offset, 140, Graphics.HCENTER | Graphics.TOP);
	}

	private static void drawNumberString(Graphics g, int x, int y, String str, Image digitStrip,
										 int digitW, int digitH,
										 int anchor, int spacing) {
		if (digitStrip == null) {
			return;
		}

		if (str == null || str.length() <= 0) {
			return;
		}

		// Each character steps by glyph width plus spacing. For example, "123" with 9 px glyphs
		// and 1 px spacing is 29 px wide, so anchor HCENTER starts 14 px left of x.
		int strWidth = digitW + spacing;

		int totalWidth = strWidth * str.length() - spacing;
		int drawX = x;

		if (anchor == Graphics.RIGHT)
		{
			drawX = x - totalWidth;
		} else if (anchor == Graphics.HCENTER)
		{
			drawX = x - (totalWidth >> 1);
		}

		for (int i = 0; i < str.length(); i++) {
			int digit = str.charAt(i) - '0';

			g.setClip(drawX, y, digitW, digitH);
			g.drawImage(digitStrip,
				drawX - digit * digitW, y, Graphics.LEFT | Graphics.TOP);

			drawX += strWidth;
		}
	}

	private static void drawFramedPanel(Graphics g, int x, int y, int w, int h, int per) {
		int drawW = (w >> 1) + ((w >> 1) * per / 100);
		int drawH = h * per / 100;
		int drawX = x + ((w - drawW) >> 1);
		int drawY = y + ((h - drawH) >> 1);
		int imgW = backImage.getWidth();
		int imgH = backImage.getHeight();
		int cloumns = (drawW - 2) / imgW;
		int rows = (drawH - 2) / imgH;

		g.setClip(drawX, drawY, drawW, drawH);

		for (int by = 0; by <= rows; by++) {
			for (int bx = 0; bx <= cloumns; bx++) {
				g.drawImage(backImage,
					drawX + 1 + imgW * bx, drawY + 1 + imgH * by,
					Graphics.LEFT | Graphics.TOP);
			}
		}

		g.setColor(0xffffff);
		g.drawLine(drawX + 1, drawY, drawX + drawW - 2, drawY);
		g.drawLine(drawX + 1, drawY + drawH - 1, drawX + drawW - 2, drawY + drawH - 1);
		g.drawLine(drawX, drawY + 1, drawX, drawY + drawH - 2);
		g.drawLine(drawX + drawW - 1, drawY + 1, drawX + drawW - 1, drawY + drawH - 2);
	}

	private static void drawShadowText(Graphics g, String text, int x, int y,
									   int anchor) {
		g.setColor(0xffffff);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(0x0);
		g.drawString(text, x, y, anchor);
	}

	private static void drawFooter(Graphics g) {
		g.drawImage(bottomImage, 120, 320, Graphics.RIGHT | Graphics.BOTTOM);
		// transform 2: mirrored
		g.drawRegion(bottomImage, 0, 0, bottomImage.getWidth(),
			bottomImage.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
			120, 320, Graphics.LEFT | Graphics.BOTTOM);
	}


	// Draws text from index mode with '|' line breaks, '<' / '>' alignment and
	// "{R", "{G", "{B", "{Y", "{W" ... "}" colour markup; returns the index of the first character not drawn.
	private static final int drawWrappedText(Graphics g,
											 String text, int cx, int cy, int width, int height, int initialLines,
											 int defaultColor, int mode, boolean inGameFlag, boolean verticalFlag) {
		if (text == null) {
			return 0;
		}
		int x = cx - (width >> 1);
		int y = cy - (height >> 1);
		int offset = (width - ((width - 6) / charMargin) * charMargin - 3) >> 1;
		int charIdx = mode;
		int maxCards = (height - (inGameFlag ? 4 : 0)) / CARD_HEIGHT;
		int startY = (height - maxCards * CARD_HEIGHT) >> 1;
		if (inGameFlag) {
			drawFramedPanel(g, x, y, width, height, 100);
		}
		if (charIdx < text.length()) {
			int color = defaultColor;
			int limitY = y + height - startY - CARD_HEIGHT;
			if (verticalFlag) {
				int pixelTotal = smallFont.stringWidth(text.substring(mode));
				int pixelIdx = pixelTotal / (width - (offset << 1));
				if (pixelIdx < 1) {
					offset = (width - pixelTotal - 3) >> 1;
				}
				if (pixelIdx < maxCards) {
					startY = (height - pixelIdx * CARD_HEIGHT) >> 1;
				}
			}
			int firstY = y + startY;
			if (firstY > limitY) {
				limitY = firstY + 1;
			}
			for (int ty = firstY; ty <= limitY; ty += CARD_HEIGHT) {
				int tx = x + offset;
				while (tx <= x + width - offset - charMargin && charIdx < text.length()) {
					char c = text.charAt(charIdx);
					if (c == '|') {
						tx = x + offset;
						ty += CARD_HEIGHT;
						charIdx++;
						if (ty <= limitY) {
							continue;
						}
					} else {
						if (c == '<') {
							tx = x + offset;
							charIdx++;
						} else if (c == '>') {
							tx = x + width - offset - charMargin;
							for (int j = charIdx + 1; j < text.length(); j++) {
								tx -= smallFont.charWidth(text.charAt(j));
							}
							charIdx++;
						} else if (c == '{') {
							charIdx++;
							c = text.charAt(charIdx);
							if (c == 'R') {
								color = 0xff0000;
								charIdx++;
							} else if (c == 'G') {
								color = 0x00ff00;
								charIdx++;
							} else if (c == 'B') {
								color = 0x0000ff;
								charIdx++;
							} else if (c == 'Y') {
								color = 0xffd000;
								charIdx++;
							} else if (c == 'W') {
								color = 0xffffff;
								charIdx++;
							}
						}
						if (charIdx < text.length()) {
							if (c == '}') {
								color = defaultColor;
								charIdx++;
								continue;
							}
							char ch = text.charAt(charIdx);
							g.setColor(0x4E5532);
							g.drawChar(ch, tx + 1, ty, 0);
							g.drawChar(ch, tx, ty + 1, 0);
							g.setColor(color);
							g.drawChar(ch, tx, ty, 0);
							tx += smallFont.charWidth(ch);
							charIdx++;
							continue;
						}
					}
					break;
				}
			}
		}

		return charIdx;

	}

	private static final void drawTypewriterText(Graphics g, String text, int x, int y, int width, int height,
												 int color, int defaultColor, boolean inGameFlag, boolean verticalFlag) {
		// cursorTicks is where the last draw stopped and lastKey is where the shown page starts,
		// both indexes into the text.
		if (cursorTicks < text.length()) {
			// show the next page once the current one has been visible long enough
			if (getTime() - cursorTime > 3500L) {
				lastKey = cursorTicks;
				cursorTime = getTime();
			}
		} else {
			// all text shown: start again from the beginning after a longer pause
			if (getTime() - cursorTime > 8000L) {
				cursorTicks = lastKey = 0;
				cursorTime = getTime();
			}
		}
		cursorTicks = drawWrappedText(g, text, x, y, width, height, color, defaultColor, lastKey, inGameFlag, verticalFlag);
	}

    // change to the specified view
    private void changeView(int viewID, int intent) {
        clearSoftKeys();
        int prev_viewID = state;
        int prev_intent = subState;
        System.out.println("change_view: id=" + viewID + ", subid=" + intent + "; memo=" + Runtime.getRuntime().freeMemory() + "; old_id=" + prev_viewID);
        try {
            // release what the previous view held
            switch (prev_viewID) {
                case 0:
                    cornerImage = null;

                    bbxLogo = null;
                    suiquLogo = null;
                    cpLogo = null;
                    threeOnThreeLogo = kfcLogo = null;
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
                    switch (subState) {
                        case 0:
                            unloadGameAssets();
                            break;
                        case 3:
                            unloadModeAssets();
                            break;
                    }
                    break;
                case 6:
                    if (viewID != -1) {
                        teamNames = null;
                        releaseResources();
                        unloadScoreAssets();
                        hidePauseMenu();
                        flashBands = null;
                    }
                    switch (subState) {
                        case 2:
                            loadSprites();
                            break;
                        case 3:
                            unloadStatAssets();
                            break;
                        case 4:
                            buzzerSprite.release();
                            buzzerSprite = null;
                            break;
                    }
                    break;
                case 8:
                    plainBackImage = null;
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
                    if (viewID != -1) unloadTreasureScreen();
                    break;
                case 14:
                    switch (subState) {
                        case 1:
                        case 2:
                            plainBackImage = null;
                            break;
                    }
                    break;
            }
            System.gc();
            System.out.println("change_view:  memo=" + Runtime.getRuntime().freeMemory());
            subState = intent;
            if (viewID != -1) {
                state = viewID;
            }

            viewTicks = 0;
            lastKey = 0;
            cursorTicks = 0;

            // set up the new view
            switch (state) {
                case 0:
                    cornerImage = loadImage("lgydhl");
                    roundStartTime = getTime();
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
                    queueEvent(24);
                    queueEvent(41);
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
                            gameType = 1;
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
                            roundStartTime = getTime();
                            clutchPhase = 0;
                            clutchTimer = 0;
                            clutchTeam = -1;
                            meterActive = false;
                            timedShot = false;
                            Main.phase = 0;
                            if (prev_intent == 2) {
                                playWipe(false);
                            }
                            setRightSoftKey(-1, "\u6682\u505c");
                            break;
                        case 2:
                            // With gameType == 1 the intermission is skipped. The recursive
                            // call leaves sub-state 2, which calls loadSprites. It then enters
                            // sub-state 1 with prev_intent 2, which calls playWipe(false).
                            if (gameType == 1) {
                                setupPlay();
                                currentPeriod++;
                                setScoringPeriod(currentPeriod);
                                changeView(-1, 1);
                            } else {
                                if (bannerSprite != null) bannerSprite.release();
                                bannerSprite = new Sprite("guniang");
                                bannerSprite.setPosition(120, 183);
                                playWipe(true);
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
                            cursorTime = getTime();
                            setLeftSoftKey(-1, "\u4e0b\u9875");
                            setRightSoftKey(-1, "\u8df3\u8fc7");
                            break;
                    }
                    break;
                case 7:
                    currentLabel = buildLabel(13);
                    break;
                case 8:
                    plainBackImage = loadImage("back");
                    currentLabel = Main.readTextResource("/help.txt");
                    lastKey = 0;
                    cursorTicks = 0;
                    cursorTime = getTime();
                    setRightSoftKey(-1, "\u8fd4\u56de");
                    break;
                case 10:
                    currentLabel = buildLabel(14);
                    break;
                case 11:
                    loadBallAssets();
                    break;
                case 12:
                    if (viewID != -1) {
                        loadScoreScreen();
                    }
                    switch (intent) {
                        case 1:
                            currentLabel = buildLabel(33);
                            textLines = wrapText(buildLabel(19), 180);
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
                            cursorTime = getTime();
                            setLeftSoftKey(-1, "\u4e0a\u4f20");
                            setRightSoftKey(-1, "\u8fd4\u56de");
                            break;
                        case 3:
                            InputForm dialog = new InputForm("\u5b9d\u7269\u4e0a\u4f20", "\u8bf7\u8f93\u5165\u60a8\u7684\u624b\u673a\u53f7", "13", 11, 1, midlet, true);
                            String str;
                            if ((str = dialog.awaitInput()) == null || str.length() <= 0) {
                                changeView(-1, 2);
                                break;
                            }
                            fetcher = new HttpFetcher(this, "http://treasure.example/upload.jsp");
                            fetcher.setPostBody(buildRequest(str, bonusPoints, "PRODUCT_ID"));
                            fetcher.fetchAsync(1);
                            subState = 1;
                            currentLabel = buildLabel(33);
                            textLines = wrapText(buildLabel(19), 180);
                            break;
                    }
                    break;
                case 14:
                    switch (intent) {
                        case 1:
                        case 2:
                            plainBackImage = loadImage("back");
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
        changeView(phase, -1);
    }

    private void resetStory() {
        teamIndex = 0;
        Main.mode = 9;
        refillAvailable();
    }

    private void resetCounter() {
        rivalIndex = 0;
        refillAvailable();
    }

    private void resetSelection() {
        slotIndex = 0;
        awaySlot = 0;
        Main.mode = 0;
    }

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
                stats[(team * 5) + i] = stats[(team * 5) + i] / 3;
            }
        } else if (gameMode == 3) {
            stats[0] = (Main.bufferB[player] + Main.bufferC[player]) / 2;
            stats[1] = Main.bufferA[player];
            stats[2] = Main.bufferF[player];
            stats[3] = Main.bufferD[player];
            stats[4] = Main.bufferG[player];
            idx = slotIndex;
            spriteB[3 + idx].setFrame(player + 1, true);
            i = player >= 30 ? (Main.nextRandom() % 2) + 11 : (Main.nextRandom() % 10) + 1;
            for (i2 = 0; i2 < 3; i2++) {
                spriteA[idx].setFrame(Main.nextRandom() % 2 == 0 ? -i : i, true);
                spriteB[i2].setFrame(((player / 3) * 3) + i2 + 1, true);
            }
        }
    }

    private void refillAvailable() {
        availableItems.removeAllElements();
        int max = gameMode == 3 || (gameMode == 2 && fullPlay) ? 11 : 9;
        for (int i = 0; i < max; i++) {
            availableItems.addElement(new Integer(i));
        }
    }

    /**
     * summary must hold 18 entries, 9 per side, and actors must hold 6. specialScoreCount is
     * counted in both slot 1 and slot 2. Slot 8 is always "0".
     */
    private void fillSummary(String[] summary) {
        int i;
        int i2;
        int idx;
        int tmp;
        for (i = 0; i < 2; i++) {
            summary[(i * 9) + 0] = getTeamScore(i) + "";
            tmp = 0;
            for (i2 = 0; i2 < 3; i2++) {
                idx = (i * 3) + i2;
                tmp = ((tmp + actors[idx].onePointShotCount) + actors[idx].twoPointShotCount) + actors[idx].specialScoreCount;
            }
            summary[(i * 9) + 1] = tmp + "";
            tmp = 0;
            for (i2 = 0; i2 < 3; i2++) {
                idx = (i * 3) + i2;
                tmp = ((tmp + actors[idx].onePointMadeCount) + actors[idx].twoPointMadeCount) + actors[idx].specialScoreCount;
            }
            summary[(i * 9) + 2] = tmp + "";
            tmp = 0;
            for (i2 = 0; i2 < 3; i2++) {
                tmp += actors[(i * 3) + i2].twoPointShotCount;
            }
            summary[(i * 9) + 3] = tmp + "";
            tmp = 0;
            for (i2 = 0; i2 < 3; i2++) {
                tmp += actors[(i * 3) + i2].twoPointMadeCount;
            }
            summary[(i * 9) + 4] = tmp + "";
            tmp = 0;
            for (i2 = 0; i2 < 3; i2++) {
                tmp += actors[(i * 3) + i2].stealCount;
            }
            summary[(i * 9) + 5] = tmp + "";
            tmp = 0;
            for (i2 = 0; i2 < 3; i2++) {
                tmp += actors[(i * 3) + i2].reboundCount;
            }
            summary[(i * 9) + 6] = tmp + "";
            tmp = 0;
            for (i2 = 0; i2 < 3; i2++) {
                tmp += actors[(i * 3) + i2].shotBlockCount;
            }
            summary[(i * 9) + 7] = tmp + "";
            summary[(i * 9) + 8] = "0";
        }
    }

    private void settleBattle() {
        boolean win = isTeamWinning(userTeamIndex);
        if (win) {
            score += (Main.nextRandom() % 3) + 3;
            int[] diffs = new int[2];
            for (int i = 0; i < 2; i++) {
                for (int i2 = 0; i2 < 3; i2++) {
                    int idx = (i * 3) + i2;
                    diffs[i] = diffs[i] + actors[idx].onePointMadeCount;
                    diffs[i] = diffs[i] + actors[idx].twoPointMadeCount;
                    diffs[i] = diffs[i] + actors[idx].specialScoreCount;
                }
            }
            score += (diffs[0] - diffs[1]) * ((Main.nextRandom() % 1) + 3);
        }

        System.out.println("\u80dc\u5229\uff1a" + win + "; GameMode=" + gameMode + "; StoryState=" + teamIndex + "; CounterState=" + rivalIndex + "; " + hardModeUnlocked + "," + fullPlay);
        switch (gameMode) {
            case 1:
                if (teamIndex >= 5) {
                    pendingState = 14;
                    pendingSubState = 2;
                    return;
                } else if (win) {
                    teamIndex = (byte) (teamIndex + 1);
                    if (gameMode == 1 && teamIndex <= 5) {
                        queueEvent(11);
                    }
                    saveProfile();
                    pendingState = 14;
                    pendingSubState = 1;
                    return;
                } else {
                    pendingState = 3;
                    pendingSubState = -1;
                    return;
                }
            case 2:
                if (win) {
                    rivalIndex = (byte) (rivalIndex + 1);
                    if (rivalIndex > 5) {
                        if (!fullPlay) {
                            queueEvent(8);
                        }
                        if (!hardModeUnlocked) {
                            queueEvent(9);
                        }
                        hardModeUnlocked = fullPlay = true;
                        score += 100;
                        saveUnlocks();
                        pendingState = 3;
                        pendingSubState = -1;
                        return;
                    }
                    pendingState = 11;
                    pendingSubState = 5;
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
                pendingSubState = -1;
                return;
            case 3:
                if (win && rosterPicks[3] == 17 && rosterPicks[4] == 22 && rosterPicks[5] == 28) {
                    bonusPoints[1] = bonusPoints[1] + 2;
                }
                if (rosterPicks[0] == 27 && rosterPicks[1] == 28 && rosterPicks[2] == 29) {
                    bonusPoints[2] = bonusPoints[2] + 2;
                }
                pendingState = 3;
                pendingSubState = -1;
                return;
            default:
                return;
        }
    }

    // builds the POST body for the treasure upload
    private byte[] buildRequest(String phone, int[] bonus, String id) {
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
        return Integer.parseInt(HttpRequest.extractBetween(strReturn, "<ret>", "</ret>"));
    }

    private void parseRanking(String strReturn) {
        StringBuffer text = new StringBuffer();
        text.append("\u60a8\u5f53\u524d\u79ef\u5206\uff1a");
        text.append(HttpRequest.extractBetween(strReturn, "<iscore>", "</iscore>"));
        text.append("|");
        text.append("\u60a8\u5f53\u524d\u6392\u540d\uff1a");
        text.append(HttpRequest.extractBetween(strReturn, "<rank>", "</rank>"));
        textLines = wrapText(text.toString(), 220);
        int cnt = Integer.parseInt(HttpRequest.extractBetween(strReturn, "<cnt>", "</cnt>"));
        if (cnt < 0) {
            cnt = 0;
        }
        cnt = Math.min(cnt, countOccurrences(strReturn, "<cellnum>"));
        rankPhones = new String[cnt];
        rankScores = new String[cnt];
        String buf = strReturn;
        for (int i = 0; i < cnt; i++) {
            rankPhones[i] = HttpRequest.extractBetween(buf, "<cellnum>", "</cellnum>");
            rankScores[i] = HttpRequest.extractBetween(buf, "<score>", "</score>");
            buf = buf.substring(buf.indexOf("</score>") + "</score>".length());
        }
    }

    private static int countOccurrences(String text, String tag) {
        int n = 0;
        int pos = text.indexOf(tag);
        while (pos >= 0) {
            n++;
            pos = text.indexOf(tag, pos + tag.length());
        }
        return n;
    }

    public final void queueEvent(int text) {
        animationQueued = true;
        boolean find = false;
        for (int i2 = 0; i2 < eventQueue.size(); i2++) {
            int text2 = ((Integer) eventQueue.elementAt(i2)).intValue();
            if (text2 == text) {
                find = true;
                break;
            }
        }
        if (!find) {
            frameCounter = 1;
            eventQueue.addElement(new Integer(text));
        }
        latchKeys();
    }

    /**
     * Each per-side array has two entries, one per team. lineups holds three fighters per team.
     */
    private void allocArrays() {
        teamFirstSlot = new int[2];
        useFixedPlay = new boolean[2];
        turnoverPending = new boolean[2];
        fixedPlay = new int[2];
        teamFatigue = new int[2];
        currentPlay = new int[2];
        playStep = new int[2];
        playStepCount = new int[2];
        periodScores = new int[2][16];
        itemNames = new String[2];
        lineups = new Fighter[2][3];
        reboundSlots = new int[2];
        clutchMeter = new int[2];
        clutchMax = new int[2];
        clutchTypes = new int[2][];
    }

    private void freeArrays() {
        teamFirstSlot = null;
        useFixedPlay = null;
        turnoverPending = null;
        fixedPlay = null;
        teamFatigue = null;
        currentPlay = null;
        playStep = null;
        playStepCount = null;
        periodScores = (int[][]) null;
        itemNames = null;
        lineups = (Fighter[][]) null;
        reboundSlots = null;
        clutchMeter = null;
        clutchMax = null;
        clutchTypes = null;
    }

    private boolean changeBackground() {
        switch (gameMode) {
            case 1:
                backgroundIndex = (byte) (backgroundIndex == 3 ? 5 : 3);
                break;
            case 2:
            case 3:
                backgroundIndex = (byte) (((backgroundIndex + 1) % 5) + 1);
                break;
        }
        snapshot = loadImage("changdi" + backgroundIndex);
        return true;
    }

    private void releaseBackground() {
        snapshot = null;
    }

    final boolean loadSprites() {
        if (bannerSprite != null) bannerSprite.release();
        bannerSprite = null;
        bannerSprite = new Sprite("qc" + backgroundIndex + "dh");
        bannerSprite.setPosition(120, 183);
        if (dialogPanel != null) dialogPanel.release();
        dialogPanel = null;
        if (backgroundIndex == 3) {
            dialogPanel = new Sprite("qc" + backgroundIndex + "dh2");
            dialogPanel.setPosition(120, 183);
        }
        return true;
    }

    final void releaseSprites() {
        if (bannerSprite != null) bannerSprite.release();
        bannerSprite = null;
        if (dialogPanel != null) dialogPanel.release();
        dialogPanel = null;
    }

    /**
     * initMatch must run first to create sceneSprites, actorOrder and actors. Home players 0 to 2
     * take fieldImage and away players 3 to 5 take goalImage, as loadPlayerArt left them.
     */
    public final boolean initPlayers(int tw, int th) {
        for (int idx = 0; idx < 6; ++idx) {
            if (idx < 3)
                actors[idx] = new Fighter(this.fieldImage, this.shadowImage, true, this.userHome);
            else
                actors[idx] = new Fighter(this.goalImage, this.shadowImage, false, !this.userHome);

            if (actors[idx] == null)
                return false;
            sceneSprites[idx] = actors[idx].getSprite();
        }

        /* set home / away indices */
        homeTeamIndex = 0;
        awayTeamIndex = 1;

        /* default rosters unless the players were picked one by one */
        if (gameMode != 3) {
            // Default rosters take three consecutive entries per team: Main.mode 2 gives entries
            // 6, 7 and 8 for the home side. In mode 3 the entries picked in handleTeamPickKey are
            // kept.
            for (int dcols = 0; dcols < 3; ++dcols)
                rosterPicks[dcols] = (byte)(Main.mode * 3 + dcols);
            for (int dcols = 0; dcols < 3; ++dcols)
                rosterPicks[3 + dcols] = (byte)(Main.level * 3 + dcols);
        }

        allocArrays();

        /* set info for each team */
        initTeam(homeTeamIndex, 0, Main.mode, rosterPicks, actors);
        initTeam(awayTeamIndex, 3, Main.level, rosterPicks, actors);
        /* set home / away */
        if (userHome)
            userTeamIndex = homeTeamIndex;
        else
            userTeamIndex = awayTeamIndex;
        System.out.println("m_bUserHome=" + userHome + "; m_iUserTeamIndex=" + userTeamIndex);
        /* init ball */
        initBall();
        int offsetX = getViewX();
        int offsetY = getViewY();

        sceneSprites[6] = ballSprite;

        sceneSprites[7] = new view.Sprite();
        sceneSprites[7].placeAt(0, 43032, 60416, offsetX, offsetY);

        // Each player gets the other two members of its own trio through setTeamMate (slots 0 and
        // 1) and all three members of the other trio through setRival (slots 0 to 2).
        for (int dcols = 0; dcols < 3; ++dcols)
        {
            int nTeamMate = 0;
            int nRival = 0;
            for (int drows = 0; drows < 3; ++drows)
            {
                if (drows != dcols)
                {
                    actors[dcols + 0].setTeamMate(nTeamMate, actors[drows + 0]);
                    actors[dcols + 3].setTeamMate(nTeamMate, actors[drows + 3]);
                    ++nTeamMate;
                }
            }

            for (int drows = 0; drows < 3; ++drows)
            {
                actors[dcols + 0].setRival(nRival, actors[drows + 3]);
                actors[dcols + 3].setRival(nRival, actors[drows + 0]);

                ++nRival;
            }

            /* who is home */
            actors[dcols + 0].setSideValue(1);
            actors[dcols + 3].setSideValue(-1);
        }

        for (int i = 0; i < actorOrder.length; i++) {
            actorOrder[i] = i;
        }

        roundOver = false;

        homeScore = 6000;

        return true;
    }

    final void releaseResources()
    {
        unloadCourtAssets();
        releaseCourtArt();
        releaseBackground();

        // Slots 0 to 5 hold the players' own sprites and are released through actors below.
        // Slot 6, the ball, is left as it is.
        for (int i = 7; i < sceneSprites.length; i++)
        {
            if (sceneSprites[i] != null)
                sceneSprites[i].release();
            sceneSprites[i] = null;
        }

        for (int i = 0; i < 6; i++)
        {
            if (actors[i] != null)
                actors[i].release();

            actors[i] = null;
        }

        freeArrays();
        System.gc();
    }

    final void releaseCourtArt()
    {
        goalImage = null;
        fieldImage = null;
        releaseRuntimeObjects();
    }

    // --- score / stat assets ---
    final boolean loadScoreAssets()
    {
        /* check if score assets are already loaded */
        if (scoreDigitsImage != null)
            return true;

        // scoreDigitsImage, checked above, marks the score assets as loaded, and unloadScoreAssets
        // clears it so the next call reloads everything. iconImages is shared with loadStatAssets,
        // which fills it with the "logob" logos, so it is emptied before the score logos replace
        // them.
        if (iconImages != null)
            for (int idx = iconImages.length - 1; idx >= 0; --idx)
                iconImages[idx] = null;
        iconImages = null;

        // The time image below is loaded only for gameType 1 or 2. Any other value leaves
        // clockImage as it was, which is null after unloadScoreAssets.
        scoreDigitsImage = loadImage("score");

        /* score image for time */
        if (gameType == 1)
            clockImage = loadImage("time-no");
        else if (gameType == 2)
            clockImage = loadImage("time-num");

        clutchBarImage = loadImage("slot");

        /* team logo images */
        iconImages = new Image[2];
        iconImages[0] = loadImage((new StringBuffer()).append("logos").append(Main.mode + 1).toString());
        iconImages[1] = loadImage((new StringBuffer()).append("logos").append(Main.level + 1).toString());

        /* sprite for score board */
        cardSprite = new Sprite("scoreboard");
        cardSprite.setPosition(120, 0);

        Sprite gb = new Sprite("nuqi");
        clutchFullSprites = new Sprite[2];

        for (int idx = 0; idx < clutchFullSprites.length; ++idx)
        {
            clutchFullSprites[idx] = gb.copy();
            clutchFullSprites[idx].setFrame(1 - idx, true);
            clutchFullSprites[idx].setPosition(120, 120);
        }

        frameImages = new Image[4];

        for (int idx = 0; idx < frameImages.length; ++idx)
            frameImages[idx] = loadImage((new StringBuffer()).append("gb").append(idx).toString());

        return true;
    }

    /* free the score board resources */
    final void unloadScoreAssets()
    {
        scoreDigitsImage = null;
        clockImage = null;
        clutchBarImage = null;

        /* team logo images */
        if (iconImages != null)
            for (int idx = iconImages.length - 1; idx >= 0; --idx)
                iconImages[idx] = null;
        iconImages = null;

        if (cardSprite != null)
            cardSprite.release();
        /* score board sprite */
        cardSprite = null;

        if (clutchFullSprites != null)
            for (int idx = clutchFullSprites.length - 1; idx >= 0; --idx)
                if (clutchFullSprites[idx] != null)
                    clutchFullSprites[idx].release();
        clutchFullSprites = null;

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

        shadowImage = loadImage("courtstuff2");
        shotMeterBar = loadImage("slumbar");
        shotMeterSlider = loadImage("slumbrick");

        return true;
    }

    /* release resources used by loadCourtAssets() */
    final void unloadCourtAssets()
    {
        shadowImage = null;

        shotMeterBar = null;
        shotMeterSlider = null;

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
        textLines = null;

        System.gc();

        // flashBands is shared: handleGameTypeKey writes entries 0 and 1, and handleTeamPickKey
        // passes it to applyUnitStats.
        textLines = new String[18];
        flashBands = new int[27];

        fillSummary(textLines);

        /* allocate memory */
        iconImages = new Image[2];

        /* load all images */
        iconImages[0] = loadImage((new StringBuffer()).append("logob").append(Main.mode + 1).toString());
        iconImages[1] = loadImage((new StringBuffer()).append("logob").append(Main.level + 1).toString());

        continueImage = loadImage("jishu");
        statDigitsImage = loadImage("stat-num");
        statRowImage = loadImage("statboard");
        digitFillImage = loadImage("statprop");

        loadTitleAssets();

        queueEvent(30);
        queueEvent(41);
        queueEvent(71);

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
        statDigitsImage = null;
        statRowImage = null;
        digitFillImage = null;

        unloadTitleAssets();

        flashBands = null;
        textLines = null;
    }

    private void fillStatValues()
    {
        int z = 0;

        for (int idx = 0; idx < flashBands.length; idx += 4)
        {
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
            Fighter.engine.clear();
        Fighter.engine = null;

        if (imageBank != null)
            imageBank.clear();
        /* clear images */
        imageBank = null;

        System.gc();
    }

    private void setBallImages(Image image, Image imageMini)
    {
        ballSprite.setImages(image, imageMini);
    }

    /*
     * hand the loaded images to the players, the ball and the other actors
     */
    private void loadPlayerSprites()
    {
        /* load images for players */
        for (int z = 0; z < 3; ++z)
        {
            actors[z + 0].loadImages(fieldImage, shadowImage);
            actors[z + 3].loadImages(goalImage, shadowImage);
        }

        setBallImages(shadowImage, shadowImage);

        for (int idx = 7; idx < sceneSprites.length - 1; ++idx)
            sceneSprites[idx].setImages(shadowImage, shadowImage);

        /* reference to temporary effects */
        try
        {
            int dbank = 1;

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
        sceneSprites[sceneSprites.length - 1].animation = imageBank;
    }

    /* load the home and away player images with their team palettes */
    final boolean loadPlayerArt()
    {
        System.out.println((new StringBuffer()).append("LoadPlayerArt Begin HomeTeam=").append(Main.mode).append("; AwayTeam=").append(Main.level).toString());
        byte bTeamIndex1 = Main.mode;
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
            byte[] PlayerPalette = new byte[96];

            String fileName = (new StringBuffer()).append("/").append(bTeamIndex1).append(".plte").toString();
            Main.readResourceBytes(fileName, PlayerPalette, 0, PlayerPalette.length);

            PngLoader temp = new PngLoader("/player.png", PlayerPalette, 96);
            fieldImage = temp.toImage();

            if (fieldImage == null)
                return false;
            temp.release();
            System.gc();

            /* load away palettes */
            fileName = (new StringBuffer()).append("/").append(bTeamIndex2).append(".plte").toString();

            Main.readResourceBytes(fileName, PlayerPalette, 0, PlayerPalette.length);

            temp = new PngLoader("/player.png", PlayerPalette, 96);
            goalImage = temp.toImage();

            if (goalImage == null)
                return false;
            System.gc();
        }
        catch (Exception e) {}
        System.out.println((new StringBuffer()).append("LoadPlayerArt End:   HomeTeam=").append(bTeamIndex1).append("; AwayTeam=").append(bTeamIndex2).toString());

        return true;
    }

    private void handleTeamPickKey(int key)
    {
        /* only 9 teams can be chosen until more are unlocked */
        int nActiveTeamCount = !hardModeUnlocked && !fullPlay ? 9 : 11;
        byte bTeamIndex  = Main.mode;

        switch (key)
        {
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
                    do
                    {
                        found = false;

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
                    // awaySlot walks over every player of the active teams, three per team, and
                    // the team is awaySlot / 3. With 11 teams it ranges over 0..32, and 7
                    // selects team 2.
                    awaySlot--;
                    if (awaySlot < 0)
                        awaySlot = (byte)(nActiveTeamCount * 3 - 1);
                    Main.mode = (byte)(awaySlot / 3);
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
                    awaySlot++;
                    if (awaySlot >= nActiveTeamCount * 3)
                        awaySlot = 0;
                    Main.mode = (byte)(awaySlot / 3);
                }
                break;

            case 131072:
            case 262144:
                if (gameMode == 2)
                {
                    queueEvent(65);
                    return;
                }
                if (gameMode == 3)
                {
                    rosterPicks[slotIndex] = awaySlot;
                    slotIndex++;

                    if (slotIndex < 3)
                    {
                        queueEvent(57);
                        break;
                    }
                    queueEvent(56);
                    queueEvent(66);
                    return;
                }
                return;

            case 524288:
                queueEvent(27);
                queueEvent(51);
                return;

            default:
                return;
        }

        /* load team info */
        if (gameMode == 2)
        {
            applyUnitStats(homeTeamCode, flashBands, bodySprites, portraitSprites, 0);
            return;
        }
        if (gameMode == 3)
            applyUnitStats(awaySlot, flashBands, bodySprites, portraitSprites, 0);
    }

    private void handleGameTypeKey(int key)
    {
        switch (key)
        {
            case 8192:
                flashBands[0] = 1;
                flashBands[1] = 3;
                // gameType also picks the "time-no" or "time-num" score image and the starting
                // clock in initGameClock.
                gameType = 1;
                return;

            case 16384:
                flashBands[0] = 0;
                flashBands[1] = 4;
                gameType = 2;
                return;

            case 131072:
            case 262144:
                queueEvent(54);
                return;

            case 524288:
                if (gameMode == 3)
                    resetSelection();

                pendingState = 11;
                pendingSubState = 5;
                break;

            default:
                break;
        }
    }

    public final void initBall()
    {
        ballSprite = new view.Sprite();
        ballSprite.setFrameData(54, 0, 7, 7, 3, 3, 0);

        outboundPos = new int[2];
        reboundSpot = new int[2];
        ballPos = new int[3];
        ballVel = new int[3];

        ballPos[0] = 0;
        ballPos[1] = 0;
        ballPos[2] = 0;

        ballState = 0;
        ballInBounds = true;
        highlightShot = false;
        rimHit = false;
    }

    private void initMatch(boolean bUserHome) {
        currentPeriod = 1;
        roundIndex = 0;
        roundCount = 0;

        userHome = bUserHome;

        sceneSprites = new view.Sprite[8];
        actorOrder = new int[8];
        actors = new Fighter[6];

        viewX = 178;
        viewY = -20;
    }

    private void initTeam(int nTeamIndex, int iStart, byte bTeamID, byte[] aPlayerArray, Fighter[] aFighter)
    {
        System.out.println((new StringBuffer()).append("Team Begin iTeamIndex=").append(nTeamIndex).append("; iTeamID=").append(bTeamID).append("; ").append(aPlayerArray[0]).append(",").append(aPlayerArray[1]).append(",").append(aPlayerArray[2]).toString());
        /* first player slot of this team */
        teamFirstSlot[nTeamIndex] = iStart;
        int nEnemySideStart = 0;
        if (iStart == 0) {
            nEnemySideStart = 3;
        }
        // The team's entry in Main.levelTable becomes the cap that addEnergy checks.
        clutchMax[nTeamIndex] = Main.levelTable[bTeamID];
        clutchMeter[nTeamIndex] = 0;

        if (bTeamID < 9)
        {
            clutchTypes[nTeamIndex] = new int[1];
            clutchTypes[nTeamIndex][0] = (Main.mode / 3) * 2 + 1;
        }
        else
        {
            clutchTypes[nTeamIndex] = new int[5];
            for (int dcols = 0; dcols < 5; ++dcols)
                clutchTypes[nTeamIndex][dcols] = dcols + 1;
        }

        /* team name */
        itemNames[nTeamIndex] = teamNames[bTeamID];

        for (int dcols = 0; dcols < 3; ++dcols)
        {
            int nEnemyLevel = 0;
            lineups[nTeamIndex][dcols] = aFighter[dcols + iStart];
            // The roster index nTeamIndex * 3 + dcols lines up with iStart only while homeTeamIndex
            // is 0 and awayTeamIndex is 1: team 0 reads roster entries 0..2 and team 1 reads 3..5.
            lineups[nTeamIndex][dcols].configure(Main.bufferA[aPlayerArray[nTeamIndex * 3 + dcols]], Main.bufferB[aPlayerArray[nTeamIndex * 3 + dcols]], Main.bufferC[aPlayerArray[nTeamIndex * 3 + dcols]], Main.bufferD[aPlayerArray[ nTeamIndex * 3 + dcols]], Main.bufferE[aPlayerArray[nTeamIndex * 3 + dcols]], Main.bufferF[aPlayerArray[nTeamIndex * 3 + dcols]], Main.bufferG[aPlayerArray[nTeamIndex * 3 + dcols]], (byte)0, null, null);
            lineups[nTeamIndex][dcols].setLevel(dcols);

            lineups[nTeamIndex][dcols].setEnemy(aFighter[dcols + nEnemySideStart]);
            lineups[nTeamIndex][dcols].setHealth(0);

            lineups[nTeamIndex][dcols].setStance(0);
            lineups[nTeamIndex][dcols].setTeam(nTeamIndex);
        }

        /* set the statistics to 0 */
        for (int dcols = 0; dcols < 16; ++dcols)
            periodScores[nTeamIndex][dcols] = 0;
        turnoverPending[nTeamIndex] = false;
        teamFatigue[nTeamIndex] = 0;
        useFixedPlay[nTeamIndex] = false;

        System.out.println((new StringBuffer()).append("Team End:  BallState=").append(ballState).toString());
    }

    public final void startMatch()
    {
        System.out.println((new StringBuffer()).append("StartGame Begin BallState=").append(ballState).toString());

        gameOver = false;

        currentPeriod = 1;

        /* set the team on defense and offense */
        offenseDir = 1;
        // The home team, index 0, always has the ball first. currentPlay gets 15 when that is the
        // user's team and 11 otherwise.
        offenseTeamIndex = 0;
        if (offenseTeamIndex == userTeamIndex)
            currentPlay[offenseTeamIndex] = 15;
        else
            currentPlay[offenseTeamIndex] = 11;

        /* setup for beginning of quarter */
        setupPlay();
        setScoringPeriod(currentPeriod);

        if (userHome)
            controlledPlayer = actors[2];
        else
            controlledPlayer = actors[5];

        controlledPlayer.setGuarding(true);

        score += (2 + (Main.nextRandom() % 3));
        bonusPoints[0] += ((Main.nextRandom() % 1000) > 800) ? 2 : 0;

        if (gameMode == 1)
            queueEvent(10);

        playMusic(6 + (backgroundIndex - 1), -1);
        System.out.println((new StringBuffer()).append("StartGame End:  BallState=").append(ballState).toString());
    }

    final void setupPlay()
    {
        bonusShot = false;
        turn = 0;
        selectedIndex = 0;
        timeLeft = 1;
        for (int dcols = 0; dcols < 6; ++dcols)
        {
            actors[dcols].reset();

            actors[dcols].setEngaged(false);
            actors[dcols].setAttacking(false);
            actors[dcols].resetPosition();
        }

        int start = getFirstPlayerSlot(offenseTeamIndex);
        for (int dcols = start; dcols < start + 3; ++dcols)
            actors[dcols].setEngaged(true);

        offenseDir = getTeamDirection(offenseTeamIndex);

        setBallVelocity(0, 0, 0);
        setBallPosition(8192, -3072, 0);
        setBallTarget(null);
        setBallState(5);
        inBackcourt = true;
        possessionTeam = offenseTeamIndex;

        if (offenseTeamIndex == userTeamIndex)
            setNextOffensePlay(offenseTeamIndex, 15);
        else
            setNextOffensePlay(offenseTeamIndex, 11);

        setPlayFrame(offenseTeamIndex, 1);
        setScoringPeriod(currentPeriod);

        resetBackcourtClock();
        resetInboundClock();
        resetShotClock();
        initGameClock();
    }

    final void clearPending() {
        if (!roundStarted) {
            return;
        }
        roundStarted = false;
    }

    final void initGameClock()
    {
        // gameType 1 starts the clock at 0 ms and 2 starts it at 180000 ms, which is 3 minutes.
        // Any other value leaves gameClock unchanged.
        switch (gameType)
        {
            case 1:
                gameClock = 0;
                return;

            case 2:
                gameClock = 180000;
                break;

            default:
                break;
        }
    }

    final void setScoringPeriod(int nNewValue)
    {
        scoringPeriod = nNewValue;
    }

    final void setBallHandler(Fighter nNewValue)
    {
        lastBallHandler = nNewValue;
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

    final void setBallTarget(Fighter dDefender)
    {
        /* set bball's target */
        if (dDefender != null)
        {
            ballState = 3;
            possessionTeam = dDefender.getTeam();
        }

        ballCarrier = dDefender;
        if (ballCarrier != null)
        {
            setBallHandler(dDefender);
            rimHit = false;
        }
    }

    final void setOutboundPos(int x, int y)
    {
        outboundPos[0] = x;
        outboundPos[1] = y;
    }

    final int getOutboundPos(int nIndex)
    {
        return outboundPos[nIndex];
    }

    final void setBallState(int nNewValue)
    {
        ballState = nNewValue;

        // Every state change also clears blockTried.
        blockTried = false;
    }

    final void setBallDead(boolean bIsDead)
    {
        shotMade = bIsDead;
    }

    final void addEnergy(int nTeamIndex, int nEnergy)
    {
        /* check if more than Max */
        if (clutchMeter[nTeamIndex] >= clutchMax[nTeamIndex])
            return;

        /* add the energy */
        clutchMeter[nTeamIndex] += nEnergy;
    }

    final void addTeamStat(int nTeamIndex, int nPoint)
    {
        // Adds one less than nPoint, so nPoint 3 adds 2 and nPoint 1 adds nothing. scoringPeriod
        // indexes the 16 counters cleared in initTeam and must stay in 0..15.
        periodScores[nTeamIndex][scoringPeriod] += nPoint - 1;
    }

    final void addFatigue(int nTeamIndex, int nAggression)
    {
        teamFatigue[nTeamIndex] += nAggression;
    }

    final int getTeamDirection(int nTeamIndex)
    {
        // The home team gets +1 and the away team -1 while currentPeriod is below 3. Both flip once
        // currentPeriod reaches 3.
        if (nTeamIndex == homeTeamIndex)
            return ((currentPeriod < 3) ? 1 : -1);

        return ((currentPeriod < 3) ? -1 : 1);
    }

    final void doAfterOutOfBounds()
    {
        System.out.println((new StringBuffer()).append("DoAfterOB Begin BallState=").append(ballState).append("; Outbound: ").append(getOutboundPos(0)).append(",").append(getOutboundPos(1)).toString());

        setBallVelocity(0, 0, 0);
        setBallTarget(null);
        setBallState(5);
        // lastBallHandler must be set here. Its team is charged the fatigue, and then
        // switchOffenseTeam hands the offense to the other side.
        offenseTeamIndex = lastBallHandler.getTeam();
        addFatigue(offenseTeamIndex, 1);
        offenseDir = getTeamDirection(offenseTeamIndex);
        /* swap to another team */
        switchOffenseTeam();
        possessionTeam = offenseTeamIndex;
        bonusShot = false;
        setBallVelocity(0, 0, 0);
        setBallPosition(8192, -3072, 0);
        setBallTarget(null);
        setBallState(5);
        for (int dcols = 0; dcols < 6; ++dcols)
            if (actors[dcols].getState() == 4)
                actors[dcols].setStateValue(0);

        // Picks homeTeamIndex or awayTeamIndex according to whether the new offense is the user's
        // team. 15 goes with the user's team and 11 with the other, as in setupPlay.
        if (offenseTeamIndex == userTeamIndex)
            setNextOffensePlay(homeTeamIndex, 15);
        else
            setNextOffensePlay(awayTeamIndex, 11);

        inBackcourt = true;
        resetBackcourtClock();
        resetInboundClock();
        resetShotClock();
        timeLeft = 1;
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
            if (actors[dcols].getState() == 4)
                actors[dcols].setStateValue(0);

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
            if (actors[dcols].getState() == 4)
                actors[dcols].setStateValue(0);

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

        for (int dcols = 0; dcols < 6; ++dcols)
            if (actors[dcols].getState() == 4)
                actors[dcols].setStateValue(0);

        System.out.println((new StringBuffer()).append("DoShotClockViolation End:  BallState=").append(ballState).toString());
    }

    private boolean updateBallInBounds() {
        if (Main.abs(ballPos[0]) + 512 > 25600) {
            if (ballInBounds) {
                outboundPos[0] = ballPos[0];
                outboundPos[1] = ballPos[1];
            }
            ballInBounds = false;
        } else if (ballPos[1] < 0 || ballPos[1] > 48128 + 1) {
            if (ballInBounds) {
                outboundPos[0] = ballPos[0];
                outboundPos[1] = ballPos[1];
            }
            ballInBounds = false;
        } else {
            ballInBounds = true;
        }
        return ballInBounds;
    }

    /**
     * True only while the away team holds the ball with active count 5 after a tip-off and the
     * game is paused or the margin is 3 or less. Any false result clears countdownActive, so it
     * stays false until prepareKickoff sets it again.
     */
    final boolean isReplayPlaying() {
        if (getBallState() == 5 && offenseTeamIndex == awayTeamIndex && countdownActive) {
            int scoreDiff = Main.abs(getTeamScore(homeTeamIndex) - getTeamScore(awayTeamIndex));
            if (gameType == 2 && gameClock > 120 * 1000) {
                scoreDiff += 15;
            }

            if (isHighlightShot() || scoreDiff <= 3) {
                return true;
            }
        }

        countdownActive = false;
        return false;
    }

    final boolean isInboundClockRunning() {
        if (ballOut && getBallState() == 3) {
            return true;
        }

        return false;
    }

    final boolean isBackcourtClockRunning() {
        if (inBackcourt && !ballOut && getBallState() == 3 && !isSpecialPlay(offenseTeamIndex)) {
            return true;
        }

        return false;
    }

    final boolean isShotClockRunning() {
        if (offenseTeamIndex != -99 && !isSpecialPlay(offenseTeamIndex)) {
            return true;
        }

        return false;
    }

    final boolean isGameClockRunning() {
        if (offenseTeamIndex != -99 && isSpecialPlay(offenseTeamIndex) && (timeLeft == 1 || (gameType == 2 && gameClock < 120 * 1000))) {
            return false;
        }

        return true;
    }

    final void checkInboundClock() {
        if (ballOut && offenseTeamIndex != -99 && isSpecialPlay(offenseTeamIndex) && inboundClock <= 0) {
            doAfterInboundsViolation();
        }
    }

    final void checkBackcourtClock() {
        if (inBackcourt && backcourtClock <= 0) {
            doAfterHalfCourtViolation();
        }
    }

    /**
     * Returns true every call once an end condition holds; gameOver makes sure finishMatch runs
     * only once.
     */
    final boolean checkGameEnd() {
        if (gameType == 1) {
            int homeScore = getTeamScore(homeTeamIndex);
            int awayScore = getTeamScore(awayTeamIndex);
            if (currentPeriod == 1 && (homeScore >= 6 || awayScore >= 6)) {
                startHalftime();
            }

            if (homeScore >= 20 || awayScore >= 20) {
                if (!gameOver) {
                    finishMatch();
                }

                return true;
            }

            // From 12 points on, a lead of two ends the game
            int diff;
            if ((homeScore >= 12 || awayScore >= 12) && ((diff = homeScore - awayScore) < -1 || diff > 1)) {
                if (!gameOver) {
                    finishMatch();
                }

                return true;
            }
        } else if (gameType == 2 && gameClock <= 700) {
            switch (getBallState()) {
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
                    if (getBallZ() <= 2048) {
                        if (currentPeriod != 1 && currentPeriod != 3) {
                            if (!gameOver) {
                                finishMatch();
                            }

                            return true;
                        }

                        startHalftime();
                    }
                    break;
            }
        }

        return false;
    }

    final void checkShotClock() {
        if (shotClock <= 750) {
            resetShotClock();
            switch (getBallState()) {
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

        if (rimHit) {
            resetShotClock();
        }
    }

    final void adjustBlockers() {
        int first = 3;
        if (awayTeamIndex == offenseTeamIndex) {
            first = 0;
        }

        if (actors[first].getY() * -offenseDir > 0) {
            actors[first].setPosition(0, 0, 0);
        }

        if (actors[first + 1].getY() * -offenseDir > 0) {
            actors[first + 1].setPosition(0, 0, 0);
        }
    }

    final boolean isSpecialPlay(int team) {
        switch (currentPlay[team]) {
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
        if (offenseTeamIndex != -99 && isTurnoverPending(offenseTeamIndex)) {
            doTurnover();
        }
    }

    private void updateBallCollision() {
        int absX = Main.abs(ballPos[0]);
        int absY = Main.abs(ballPos[1]);
        int absZ = Main.abs(ballPos[2]);
        if (inRange(absX, absY, absZ)) {
            if (shotMade) {
                bonusShot = false;
                Main.nextRandom();
                int i = 0;
                if (ballState == 9) {
                    ballState = 11;
                } else {
                    ballState = 4;
                }

                ballPos[2] = 409600;
                queueEvent(85);
                stage = 5;
            } else {
                Main.nextRandom();
                int i = 0;
                int chance = Main.nextRandom() % 100;
                reboundSlots[0] = -1;
                reboundSlots[1] = -1;
                if (chance < 50) {
                    deflectBall(5);
                } else {
                    deflectBall(6);
                }

                int roll;
                if ((roll = Main.nextRandom() % 100) > 75) {
                    bonusShot = true;
                }

                ballState = 1;
                computeAimPoints();
            }

            rimHit = true;
        }

        if (inZone(absX, absY, absZ)) {
            int side = 1;
            if (ballPos[1] < 0) {
                side = -1;
            }

            // Bounce back with reduced speed
            ballVel[1] = -(3 * ballVel[1] / 5);
            ballPos[1] = side * 43520;
            computeAimPoints();
        }
    }

    final boolean tryCpuClutchShot() {
        int team = awayTeamIndex;
        int roll = Main.nextRandom() % 1000;
        if (clutchMeter[team] >= clutchMax[team] && roll > 800) {
            int index = Main.nextRandom() % clutchTypes[team].length;
            int shotType;
            switch (shotType = clutchTypes[team][index]) {
                case 1:
                    if (possessionTeam != team) {
                        enableClutchShot(team, shotType);
                        return true;
                    }
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    if (possessionTeam == team) {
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
        if (clutchMeter[team] >= clutchMax[team] && getBallState() == 3 && clutchPhase <= 0 && !isSpecialPlay(homeTeamIndex) && !isSpecialPlay(awayTeamIndex) && ballCarrier != null && ballCarrier.getState() != 10 && ballCarrier.getState() != 8 && ballCarrier.getState() != 3) {
            clutchPhase = 1;
            clutchTimer = 0;
            clutchType = shotType;
            if ((shotType == 2 || shotType == 3 || shotType == 4 || shotType == 5) && getTeamSide(team) != 1) {
                changeTeam(false, true);
            }

            System.out.println("EnableClutchShot: w_iClutchShotType=" + clutchType);
            clutchMeter[team] = 0;
            clutchTeam = team;
            Main.phase |= 2;
            return true;
        } else {
            return true;
        }
    }

    final void resetPlayerState() {
        for (int i = 0; i < 6; ++i) {
            actors[i].setDelay(0);
        }

    }

    final void changeTeam(boolean toggleActive, boolean changeDir) {
        System.out.println("TeamChange Begin BallState=" + ballState + "; ActiveTeamIndex=" + offenseTeamIndex + "; UserTeamIndex=" + userTeamIndex + "; OffenseDir=" + offenseDir + "; " + toggleActive + "," + changeDir);
        if (changeDir) {
            changeOffenseDir();
        }

        if (toggleActive) {
            toggleActiveTeam();
        }
        offenseDir = getTeamSide(offenseTeamIndex);

        System.out.println("TeamChange End OffenseDir=" + offenseDir + "; ActiveTeamIndex=" + offenseTeamIndex + "; HomeTeamIndex=" + homeTeamIndex);
    }

    final void changeOffenseDir() {
        int offenseTeam = findSideIndex(1);
        System.out.println("ChangeOffenseDir: OffenseTeam=" + offenseTeam);

        for (int i = 0; i < 3; ++i) {
            actors[i + 3 * offenseTeam].setSideValue(-1);
            actors[(i + 3 * offenseTeam + 3) % 6].setSideValue(1);
        }
    }

    final void toggleActiveTeam() {
        offenseTeamIndex = offenseTeamIndex == 1 ? 0 : 1;
    }

    final void deflectBall(int type) {
        bounceType = (byte) type;
        int vx = 0;
        int vy = 0;
        int vz = 0;
        switch (type) {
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

        if (ballVel[1] > 0) {
            setBallVelocity(vx << 10, 0, vz << 10);
        } else {
            setBallVelocity(-vx << 10, 0, vz << 10);
        }

    }

    final void prepareKickoff() {
        int side;
        if ((side = findSideIndex(offenseDir)) == userTeamIndex && offenseDir == 1 || side != userTeamIndex && offenseDir == -1) {
            offenseTeamIndex = userTeamIndex;
        } else {
            offenseTeamIndex = userTeamIndex == 1 ? 0 : 1;
        }

        updateActiveSprite();
        bonusShot = false;
        adjustBlockers();
        addTeamStat(side, getShotKind());
        addEnergy(side, 15);
        setBallVelocity(0, 0, 0);
        setBallPosition(8 * 1024, -3 * 1024, 0);
        setBallTarget(null);
        setBallState(5);
        switchOffenseTeam();
        resetPlayerState();
        possessionTeam = offenseTeamIndex;
        if (offenseTeamIndex == userTeamIndex) {
            setNextOffensePlay(offenseTeamIndex, 15);
        } else {
            setNextOffensePlay(offenseTeamIndex, 11);
        }

        resetBackcourtClock();
        resetInboundClock();
        resetShotClock();
        countdownActive = true;
        timeLeft = 0;
    }

    final void resetInboundClock() {
        inboundClock = 7000;
    }

    final void resetBackcourtClock() {
        backcourtClock = 10000;
    }

    final void resetShotClock() {
        shotClock = 24200;
    }

    final void doTurnover() {
        System.out.println("DoTurnOver Begin BallState=" + ballState);
        resetInputs();
        this.changeTeam(true, false);
        offenseTeamIndex = possessionTeam;
        setCameraDir(offenseTeamIndex);
        this.setTurnoverPending(homeTeamIndex, false);
        this.setTurnoverPending(awayTeamIndex, false);
        if (this.getBallY() * offenseDir > -5) {
            this.setNextOffensePlay(offenseTeamIndex, 13);
        } else {
            this.setNextOffensePlay(offenseTeamIndex, 14);
        }

        inBackcourt = true;
        resetShotClock();
        resetBackcourtClock();
        System.out.println("DoTurnOver End:  BallState=" + ballState);
    }

    final void startHalftime() {
        gameClock = 0;
        resetInputs();
        pendingState = -1;
        pendingSubState = 2;
    }

    final void finishMatch() {
        if (getTeamScore(1) > getTeamScore(0) && !userHome || getTeamScore(0) > getTeamScore(1) && userHome) {
            Main.levelIndex++;
            Main.lineCount += 3;
        } else {
            Main.frameTicks++;
        }

        gameClock = 0;
        gameOver = true;
        boolean won = this.isTeamWinning(userTeamIndex);
        switch (gameMode) {
            case 1:
                if (won) {
                    queueEvent(1);
                } else {
                    queueEvent(4);
                }
                break;
            case 2:
                if (won) {
                    queueEvent(2);
                } else {
                    queueEvent(5);
                }
                break;
            case 3:
                if (won) {
                    queueEvent(3);
                } else {
                    queueEvent(6);
                }
                break;
            default:
                break;
        }

        pendingState = -1;
        pendingSubState = 3;
    }

    final boolean isTeamWinning(int team) {
        return this.getTeamScore(team) > this.getTeamScore((team + 1) % 2) ? true : false;
    }

    final Fighter findNearestPlayer(int firstIndex, Fighter exclude) {
        int count = 0;
        Fighter[] candidates = new Fighter[2];
        int targetX = this.getBallX();
        int targetY = this.getBallY();

        // Collect teammates that are further ahead than the target
        for (int i = 0; i < 3; ++i) {
            if (actors[firstIndex + i] != exclude && actors[firstIndex + i].getY() * offenseDir > targetY * offenseDir) {
                candidates[count] = actors[firstIndex + i];
                ++count;
            }
        }

        Fighter nearest = exclude.findNearest(false, 0, targetX, targetY);
        int bestDistance = 100000;

        for (int i = 0; i < count; ++i) {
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
        controlledPlayer.setGuarding(false);
        controlledPlayer = this.findNearestPlayer(this.getFirstPlayerSlot(userTeamIndex), controlledPlayer);
        controlledPlayer.setGuarding(true);
    }

    final void switchOffenseTeam() {
        System.out.println("SwitchOffenseTeam Begin BallState=" + ballState + "; ActiveTeamIndex=" + offenseTeamIndex + "; OffenseDir=" + offenseDir);
        if (this.getBallState() != 6) {
            for (int i = 0; i < 6; ++i) {
                actors[i].setPassReceiver(false, null);
            }
        }

        if (offenseTeamIndex != -99) {
            int first;
            for (int i = first = this.getFirstPlayerSlot(offenseTeamIndex); i < first + 3; ++i) {
                actors[i].reset();
                actors[i].setEngaged(false);
                actors[i].setAttacking(false);
            }

            this.changeTeam(true, true);
            offenseDir = this.getTeamSide(offenseTeamIndex);
            setCameraDir(offenseTeamIndex);
        } else {
            offenseTeamIndex = possessionTeam;
            if (offenseTeamIndex == -99) {
                return;
            }

            int side;
            if ((side = this.findSideIndex(offenseDir)) == userTeamIndex && offenseDir == 1 || side != userTeamIndex && offenseDir == -1) {
                offenseTeamIndex = userTeamIndex;
            } else {
                offenseTeamIndex = userTeamIndex == 1 ? 0 : 1;
            }
        }

        possessionTeam = offenseTeamIndex;
        inBackcourt = true;

        int first;
        for (int i = first = this.getFirstPlayerSlot(offenseTeamIndex); i < first + 3; ++i) {
            actors[i].reset();
            actors[i].setEngaged(true);
        }

        System.out.println("SwitchOffenseTeam End:  BallState=" + ballState + "; ActiveTeamIndex=" + offenseTeamIndex + "; OffenseDir=" + offenseDir);
    }

    final void setPlayFrame(int team, int step) {
        playStep[team] = step;

        for (int i = 0; i < 3; ++i) {
            lineups[team][i].setPhase(playStep[team]);
        }

    }

    final void advancePlay(int team) {
        boolean allReady = true;

        for (int i = 0; i < 3; ++i) {
            if (!lineups[team][i].canAct()) {
                allReady = false;
                break;
            }
        }

        if (allReady) {
            if (playStep[team] < playStepCount[team] - 1) {
                ++playStep[team];
            } else {
                this.choosePlay(team);
            }

            for (int i = 0; i < 3; ++i) {
                lineups[team][i].setPhase(playStep[team]);
                lineups[team][i].setIdle(false);
            }
        }

    }

    final void choosePlay(int team) {
        if (useFixedPlay[team]) {
            this.setNextOffensePlay(team, fixedPlay[team]);
        } else {
            this.setNextOffensePlay(team, Main.nextRandom() % 10);
        }

    }

    final void setNextOffensePlay(int team, int play) {
        System.out.println("SetNextOffensePlay Begin BallState=" + ballState + "; m_iPlay[" + team + "]=" + currentPlay[team] + "; iPlay=" + play);
        if ((currentPlay[team] == 15 || currentPlay[team] == 11) && this.getBallState() == 5) {
            play = currentPlay[team];
        }

        currentPlay[team] = play;
        // play must be a valid index into playLengths.
        playStepCount[team] = playLengths[play];
        playStep[team] = 0;

        for (int i = 0; i < 3; ++i) {
            lineups[team][i].reset();
            lineups[team][i].setHealth(play);
            lineups[team][i].setIdle(false);
        }

        System.out.println("SetNextOffensePlay End:  BallState=" + ballState + "; iPlay=" + play);
    }

    final void updateGame(int elapsed, int tick) {
        int step = elapsed;
        if (elapsed > 125) {
            step = 125;
        }

        if (Main.phase > 0) {
            step = 30;
        }

        if (showPrompt) {
            promptTicks += elapsed;
        }

        if (shotCount > 0) {
            this.advanceFrame(step);
            if (selectedIndex > 0) {
                this.tickTimers(step);
            }
        } else {
            this.updateDefense(step);
            this.checkRunTurnover();
            this.tryCpuClutchShot();
            this.updatePlayers(step);
            this.updateCamera(step);
            this.advanceAnim(step);
            if (this.updateClock(step)) {
                return;
            }

            this.refreshDefender();
            this.knockBack(step);
            if (selectedIndex > 0) {
                this.tickTimers(step);
            }
        }

        this.updateCursorInput();
    }

    final void updateBallPosition(int elapsed) {
        this.updateBallInBounds();
        switch (ballState) {
            case 3:
                this.moveBallWithCarrier(elapsed);
                ballSprite.setState(-99);
                break;
            case 4:
            case 10:
            case 11:
            case 12:
                ballSprite.setState(2);
                break;
            default:
                this.stepPhysics(elapsed);
                ballSprite.setState(-99);
                break;
        }

        int offsetX = this.getViewX();
        int offsetY = this.getViewY();
        ballSprite.placeAt(ballPos[0], ballPos[1], ballPos[2], offsetX, offsetY);
    }

    final boolean updateClock(int elapsed) {
        switch (gameType) {
            case 1:
                // Type 1 counts up and type 2 counts down, both only while isGameClockRunning
                // holds; the cooldown is floored at 0.
                if (this.isGameClockRunning()) {
                    this.gameClock += elapsed;
                    homeScore -= homeScore > 0 ? elapsed : 0;
                    if (homeScore < 0) {
                        homeScore = 0;
                    }
                }
                break;
            case 2: {
                int unusedCount = 0;
                if (this.isGameClockRunning()) {
                    this.gameClock -= elapsed;
                    homeScore -= homeScore > 0 ? elapsed : 0;
                    if (homeScore < 0) {
                        homeScore = 0;
                    }
                }
                break;
            }
            default:
                break;
        }

        this.nextPlayer -= elapsed;
        int second = this.gameClock % 60000 / 1000;
        if (this.lastSecond != second) {
            this.lastSecond = second;
            this.addEnergy(homeTeamIndex, 1);
            this.addEnergy(awayTeamIndex, 1);
        }

        this.shotClock -= this.isShotClockRunning() ? elapsed : 0;
        this.backcourtClock -= this.isBackcourtClockRunning() ? elapsed : 0;
        this.inboundClock -= this.isInboundClockRunning() ? elapsed : 0;
        this.stealCooldown -= elapsed;
        this.checkInboundClock();
        this.checkBackcourtClock();
        this.checkShotClock();
        if (this.checkGameEnd()) {
            return true;
        } else {
            return false;
        }
    }

    final void advanceFrame(int elapsed) {
        shotCount -= elapsed;
        int[] seconds = new int[1];
        seconds[0] = shotCount / 1000;
        this.initGameClock();
        this.updateCamera(elapsed);
        this.knockBack(elapsed);
        if (!replayStarted) {
            replayStarted = true;
        }

        for (int i = 0; i < 6; ++i) {
            actors[i].tick(elapsed);
            actors[i].faceToward(0, 0, true, true);
            actors[i].setCanShoot(false);
        }

        actors[2].setCanShoot(true);
        actors[5].setCanShoot(true);
        this.resetInputs();
    }

    private void moveBallWithCarrier(int elapsed) {
        ballPos[0] = ballCarrier.getX() + 1;
        ballPos[1] = ballCarrier.getY() + 1;
        ballPos[2] = ballCarrier.getZ();
        if (ballCarrier.getSide() < 0) {
            int x = ballPos[0];
            int y = ballPos[1];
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

        view.Sprite sprite = ballCarrier.getSprite();
        int frameX = !sprite.mirrored ? ballCarrier.getSpriteX() + 3 : -ballCarrier.getSpriteX();
        int frameY = ballCarrier.getSpriteY();
        ballSprite.setFrameData(54, 0, 7, 7, frameX, frameY, 0);
    }

    final void updateCamera(int elapsed) {
        switch (this.getBallState()) {
            case 3:
                cameraTarget = this.getBallCarrier().getSprite();
                break;
            default:
                cameraTarget = ballSprite;
                cameraMode = 2;
                break;
        }

        this.updateCameraPosition(elapsed);
    }

    final void updatePlayers(int elapsed) {
        this.updateBallPosition(elapsed);
        this.ballOut = false;

        if (ballInBounds) {
            if (this.getBallY() * offenseDir < 0) {
                if (!inBackcourt) {
                    this.doAfterBackCourtViolation();
                }
            } else if (this.getBallState() == 3 && offenseTeamIndex != -99 && !isSpecialPlay(offenseTeamIndex)) {
                inBackcourt = false;
            }
        }

        if (!ballInBounds) {
            this.resetShotClock();
            this.ballOut = true;
            if (offenseTeamIndex == -99 || !isSpecialPlay(offenseTeamIndex)) {
                this.doAfterOutOfBounds();
                return;
            }
        }

        this.isReplayPlaying();
        if (this.getBallState() == 1 || this.getBallState() == 7) {
            inBackcourt = true;
            this.assignSlots();
            this.pickNearestTarget();
        }

        offenseTeamIndex = this.possessionTeam;

        setCameraDir(offenseTeamIndex);
    }

    final void updateDefense(int elapsed) {
        if (offenseTeamIndex != -99) {
            this.advancePlay(offenseTeamIndex);
        }

        for (int i = 0; i < 6; ++i) {
            actors[i].update(elapsed);
        }

        for (int i = 0; i < 6; ++i) {
            if (actors[i].attacking) {
                for (int j = 0; j < 6; ++j) {
                    if (j != i && (actors[i].isHuman && !actors[j].isHuman || !actors[i].isHuman && actors[j].isHuman)) {
                        actors[i].canAttackTarget(actors[j]);
                    }
                }
            }

            if (actors[i].checkBallContact()) {
                if (!actors[i].isPassReceiver()) {
                    // A hit on a player who is not receiving a pass causes a turnover only during a
                    // normal play and only for a player off the active team.
                    if (offenseTeamIndex != -99 && !isSpecialPlay(offenseTeamIndex) && actors[i].getTeam() != offenseTeamIndex) {
                        this.doTurnover();
                    }
                } else {
                    actors[i].setPassReceiver(false, null);
                }
            }

            actors[i].tick(elapsed);
        }

        if (offenseTeamIndex != userTeamIndex) {
            if (meterActive) {
                Main.phase &= ~1;
            }

            meterActive = false;
        } else if (!timedShot) {
            int roll;
            if (gameMode != 1 && Main.mode >= 10 || (roll = Main.nextRandom() % 100) < 40) {
                boolean inRange = false;

                for (int i = 0; i < 3; ++i) {
                    if (inRange = actors[i].isInRange()) {
                        if (!meterActive) {
                            meterTime = 0;
                            meterPlayer = i;
                        }
                        break;
                    }
                }

                meterActive = inRange;
                if (meterActive) {
                    Main.phase |= 1;
                } else {
                    Main.phase &= ~1;
                }
            }
        }
    }

    private void updateCameraPosition(int elapsed) {
        int targetX = cameraTarget.getPivotX();
        int targetY = cameraTarget.getAnchorX();
        int dx = cameraDir * 90 - targetX;
        int dy = cameraDir * 25 - targetY;
        int goalX = targetX + (Main.abs(dx) < 40 ? dx : dx > 0 ? 40 : -40);
        int goalY = targetY - (Main.abs(dy) < 60 ? dy : dy > 0 ? 60 : -60);
        if (this.cameraMode == 0) {
            this.cameraPosX = goalX;
            this.cameraPosY = goalY - this.cameraPosX / 5 * cameraDir;
        } else if (this.cameraMode == 2) {
            int distance;
            if ((distance = this.cameraPosX * this.cameraPosX + this.cameraPosY * this.cameraPosY) < 500) {
                this.cameraMode = 0;
            }

            // Ease toward the goal position
            cameraPosX = (3 * cameraPosX + goalX) / 4;
            this.cameraPosY = (3 * this.cameraPosY + goalY) / 4;
        }

        this.viewX = 89 + cameraPosX;
        this.viewY = -67 + this.cameraPosY;
        if (this.viewX < 178) {
            this.viewX = 178;
        }

        if (viewX > 178) {
            this.viewX = 178;
        }

        if (this.viewY > -211) {
            this.viewY = -211;
        }

        if (this.viewY < -20) {
            this.viewY = -20;
        }

    }

    // Steps the scoring animation of the last actor; frame 5 prepares the kickoff
    final void advanceAnim(int i) {
        if (this.getBallState() == 4 || this.getBallState() == 11) {
            this.roundCount = 1;
        } else if (this.getBallState() == 10 || this.getBallState() == 12) {
            this.roundCount = 2;
        }
        if (this.roundCount == 1 || this.roundCount == 2) {
            int last = this.sceneSprites.length - 1;
            if (this.roundIndex < 13) {
                if (roundIndex == 5) {
                    this.prepareKickoff();
                }
                this.roundIndex++;
            } else {
                this.roundIndex = 0;
                this.roundCount = 0;
            }
            short frame;
            if ((frame = sceneSprites[last].animation.sequences[this.roundCount][this.roundIndex]) == -1) {
                this.roundIndex = 0;
                this.roundCount = 0;
                frame = 0;
            }
            sceneSprites[last].setScale(frame);
        }
    }

    // Positions are fixed point with 10 fractional bits
    private void stepPhysics(int dt) {
        for (int axis = 0; axis < 3; axis++) {
            prevBallPos[axis] = ballPos[axis];
            ballPos[axis] += ((ballVel[axis] * dt) >> 10);
        }
        if (ballState != 6)
            this.clampVertical(dt);
        this.updateBallCollision();
        ballSprite.setFrameData(54, 0, 7, 7, 3, 3, 0);
    }

    final void refreshDefender() {
        // The guard flag is cleared on the old defender before the new one is chosen, so only one
        // defender is guarding at a time. This happens only while the user team holds possession
        // at active count 3.
        if (this.possessionTeam == userTeamIndex
                && this.getBallState() == 3) {
            this.controlledPlayer.setGuarding(false);
            this.controlledPlayer = this.getBallCarrier();
            this.controlledPlayer.setGuarding(true);
        }
    }

    final void tickTimers(int dt) {
        switch (scrollOffset) {
            case 3:
                if (0 != itemCount) {
                    int step;
                    if ((step = (300 * dt)) >= itemCount) {
                        itemCount = 0;
                    } else {
                        itemCount -= step;
                        return;
                    }
                }
                break;
            case 4:
            case 8:
                if (0 != itemCount) {
                    int step;
                    if ((step = (250 * dt)) >= itemCount) {
                        itemCount = 0;
                    } else {
                        itemCount -= step;
                        return;
                    }
                }
                break;
            // Mode 9 has three phases. First the countdown drains at 200*dt and then parks at -2.
            // Next it goes down by dt each tick until it passes -500. Then it becomes -1, and on
            // the following tick it reloads to 245760 (240.0) with showHint set, and from there
            // drains to 0 and stays there.
            case 9:
                if (0 <= itemCount) {
                    int step = (200 * dt);
                    if (!showHint) {
                        if (step >= itemCount) {
                            itemCount = -2;
                        } else {
                            itemCount -= step;
                            return;
                        }
                    } else {
                        if (step >= itemCount) {
                            itemCount = 0;
                        } else {
                            itemCount -= step;
                            return;
                        }
                    }
                } else {
                    if (showHint == false) {
                        if (itemCount < -500) {
                            itemCount = -1;
                        } else if (itemCount < -1) {
                            itemCount -= dt;
                            break;
                        } else if (itemCount == -1) {
                            showHint = true;
                            itemCount = 245760;
                        }
                    }
                }
                break;
            default:
                break;
        }
        // The countdown cases return early while they are still draining, so selectedIndex only
        // goes down on ticks where no countdown is running or one has just reached its end. It
        // stops at 0 and never goes negative.
        if (selectedIndex > dt) {
            selectedIndex -= dt;
        } else {
            selectedIndex = 0;
        }
    }

    final void knockBack(int amount) {
        stage = 0;
        turn -= amount;
        awayScore--;
    }

    private void addTicks(int ticks) {
        if (!meterActive)
            return;
        meterTime += ticks;
    }

    // Each side gets the ball holder, or else the fighter nearest to the score position
    final void assignSlots() {
        try {
            int bestDistance = 9999999;
            int bestSlot = -1;
            if (this.reboundSlots[0] == -1) {
                for (int slot = 0; slot < 3; slot++) {
                    Fighter p;
                    if ((p = this.lineups[0][slot]) == this.lastBallHandler) {
                        this.reboundSlots[0] = slot;
                        p.setEngaged(true);
                        p.setTarget(getReboundX(), getReboundY(), 0);
                        break;
                    }
                    int px = p.getX();
                    int py = p.getY();
                    int dx = (this.getReboundX() - px) >> 10;
                    int dy = (this.getReboundY() - py) >> 10;
                    int distance;
                    if ((distance = (dx * dx) + (dy * dy)) < bestDistance) {
                        bestSlot = slot;
                        bestDistance = distance;
                    }
                }
            }
            if (this.reboundSlots[0] == -1) {
                this.reboundSlots[0] = bestSlot;
                this.lineups[0][bestSlot].setEngaged(true);
                this.lineups[0][bestSlot].setTarget(getReboundX(), getReboundY(), 0);
            }
            int bestDistance2 = 9999999;
            int bestSlot2 = -1;
            if (this.reboundSlots[1] == -1) {
                for (int slot = 0; slot < 3; slot++) {
                    Fighter p;
                    if ((p = this.lineups[1][slot]) == this.lastBallHandler && this.reboundSlots[1] == -1) {
                        this.reboundSlots[1] = slot;
                        p.setEngaged(true);
                        p.setTarget(getReboundX(), getReboundY(), 0);
                        break;
                    }
                    int px = p.getX();
                    int py = p.getY();
                    int dx = (this.getReboundX() - px) >> 10;
                    int dy = (this.getReboundY() - py) >> 10;
                    int distance;
                    if ((distance = (dx * dx) + (dy * dy)) < bestDistance2) {
                        bestSlot2 = slot;
                        bestDistance2 = distance;
                    }
                }
            }
            if (this.reboundSlots[1] == -1) {
                this.reboundSlots[1] = bestSlot2;
                this.lineups[1][bestSlot2].setEngaged(true);
                this.lineups[1][bestSlot2].setTarget(getReboundX(), getReboundY(), 0);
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
        int targetX = this.getBallX();
        int targetY = this.getBallY();

        for (int f = 0; f < 6 && k < 3; f++) {
            if (actors[f].getState() == 7) {
                int px = actors[f].getX();
                int py = actors[f].getY();
                int dx = (targetX - px) >> 10;
                int dy = (targetY - py) >> 10;
                int distance;
                if ((distance = (dx * dx) + (dy * dy)) < 16) {
                    nearbyFighters[k] = actors[f];
                    k++;
                }
            }
        }
        if (k > 0) {
            int launch = 0;
            if (this.getBallState() == 7) {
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
            this.stage = 2;
            nearbyFighters[chosen].setAttacking(true);
            nearbyFighters[chosen].addRebound();
            this.setBallTarget(nearbyFighters[chosen]);
            if (nearbyFighters[chosen].getTeam() != offenseTeamIndex) {
                doTurnover();
                return;
            }
            bonusShot = false;
        }
    }

    private boolean inRange(int x, int y, int z) {
        if (x > -2048 && x < 2048 && y > 39936 && y < 44032 && isLanded(z)) {
            return true;
        }
        return false;
    }

    // True when the ball has just dropped through the rim height
    private boolean isLanded(int z) {
        if (prevBallPos[2] > 72704 && ballPos[2] <= 72704) {
            return true;
        }
        return false;
    }

    private boolean inZone(int x, int y, int z) {
        if (x > -10240 && x < 10240 && y > 43520 && z > 60416 && z < 101376) {
            return true;
        }
        return false;
    }

    private void computeAimPoints() {
        int steps = Main.isqrt(6);
        reboundSpot[0] = ballPos[0] + 3 * ballVel[0] * steps / 4;
        reboundSpot[1] = ballPos[1] + 3 * ballVel[1] * steps / 4;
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

    public final int handleGameKeyPress(int keyTrans, int keyCode) {
        System.out.println("gameInputKeyPress keyTrans=" + keyTrans + "; keyCode=" + keyCode);
        // Presses are swallowed, but still reported as handled, while shotCount is above 512 or a
        // clutch shot is running.
        if (shotCount > 512) {
            return 1;
        }
        if (clutchPhase != 0) {
            return 1;
        }
        switch (keyTrans) {
            case 8192:
                if ((ballX == 7) || ballX == 5 || ballX == 6) {
                    ballY = 3;
                    ballSpeedX = 0;
                    aimAngle = 0;
                    ballX = 6;
                } else if (((ballX > 5) || (ballX < 3)) && (ballY == 0)) {
                    ballSpeedX = 3;
                    ballX = 7;
                } else if (((ballX > 1) || (ballX < 7)) && (ballY == 0)) {
                    aimAngle = 3;
                    ballX = 5;
                }
                break;
            case 16384:
                if ((ballX == 1) || ballX == 3 || ballX == 2) {
                    targetY = 3;
                    targetX = 0;
                    aimX = 0;
                    ballX = 2;
                } else if (((ballX > 5) || (ballX < 3)) && (targetY == 0)) {
                    targetX = 3;
                    ballX = 1;
                } else if (((ballX > 1) || (ballX < 7)) && (targetY == 0)) {
                    aimX = 3;
                    ballX = 3;
                }
                break;
            case 32768:
                aimY = 3;
                ballX = 4;
                break;
            case 65536:
                ballSpeedY = 3;
                ballX = 0;
                break;
            case 131072:
                if (!showPrompt) {
                    promptTicks = 0;
                }
                break;
            default:
                break;
        }
        switch (keyCode) {
            case 48:
                if (!showPrompt) {
                    showPrompt = true;
                    promptTicks = 400;
                }
                break;
            case 49: {
                // A clutch shot needs the gauge to be full (current at or above max). Type 1 fires
                // only when the user team does not hold possession, and types 2 to 5 only when it
                // does. When teamIndex is 0 in mode 1, shotType stays -1 and nothing happens.
                int team = userTeamIndex;
                if (clutchMeter[team] >= clutchMax[team]) {
                    int shotType = -1;
                    if ((gameMode != 1) || (team != userTeamIndex)) {
                        int pick = Main.nextRandom() % clutchTypes[team].length;
                        shotType = clutchTypes[team][pick];
                    } else {
                        if (teamIndex > 0) {
                            shotType = Main.nextRandom() % (teamIndex + 1);
                        }
                    }
                    switch (shotType) {
                        case 1:
                            if (possessionTeam != team) {
                                enableClutchShot(team, shotType);
                            }
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            if (possessionTeam == team) {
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
        if (!trackDoubleTap(keyTrans)) {
            trackDoubleTap(keyCode);
        }
        return 1;
    }

    public final int handleGameKeyRelease(int keyTrans, int keyCode) {
        if (shotCount > 512) {
            return 1;
        }

        switch (keyTrans) {
            case 8192:
                ballY &= ~2;
                ballSpeedX &= ~2;
                aimAngle &= ~2;
                // Key states are set to 3, which is bit 1 plus bit 2. Release clears bit 2 and
                // updateCursorInput clears bit 1 after acting. A key released before the next
                // update still gives one move, and a held key keeps the value 2 and keeps moving.
                // passCount makes the defender stay in state 1 for four more updates after
                // release.
                passCount = 4;
                break;
            case 16384:
                targetY &= ~2;
                targetX &= ~2;
                aimX &= ~2;
                passCount = 4;
                break;
            case 32768:
                aimY &= ~2;
                aimAngle &= ~2;
                aimX &= ~2;
                passCount = 4;
                currentPlayer = keyTrans;
                break;
            case 65536:
                ballSpeedY &= ~2;
                targetX &= ~2;
                ballSpeedX &= ~2;
                passCount = 4;
                currentPlayer = keyTrans;
                break;
            case 131072:
                showPrompt = false;
                // A release counts as a tap only while promptTicks is 350 or less. Longer holds
                // are handled in updateCursorInput. A no-op clutch check comes first, so taps are
                // ignored while a clutch shot is playing.
                if (clutchPhase == 0 && promptTicks <= 350) {
                    if (controlledPlayer.attacking) {
                        if (controlledPlayer.getState() != 18
                                && controlledPlayer.getState() != 21
                                && controlledPlayer.getState() != 10) {
                            controlledPlayer.passToTeammate();
                        }
                    } else if (!controlledPlayer.tryShootOrJump()) {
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
                showPrompt = false;
                if (clutchPhase == 0 && promptTicks <= 350) {
                    if (controlledPlayer.attacking) {
                        if (controlledPlayer.getState() != 10) {
                            controlledPlayer.passToTeammate();
                        }
                    } else if (!controlledPlayer.tryShootOrJump()) {
                        this.switchDefender();
                    }
                }
                break;
            case 48:
                showPrompt = false;
                break;
            default:
                break;
        }

        trackDoubleTapRelease(keyTrans, keyCode);
        return 1;
    }

    final boolean trackDoubleTap(int key) {
        // The repeat state goes 1 on a first press (a 500 window), then 2 on release inside that
        // window (in trackDoubleTapRelease), then 3 when the same key is pressed again while the
        // window is still open. Keys outside the list return false, so handleGameKeyPress tries
        // keyTrans first and only then keyCode.
        if ((nextPlayer > 0) && (currentPlayer == key) && (aimPower == 2)) {
            aimPower = 3;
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
                    aimPower = 1;
                    nextPlayer = 500;
                    currentPlayer = key;
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    final void trackDoubleTapRelease(int keyTrans, int keyCode) {
        if ((nextPlayer > 0) && (aimPower == 1) && ((currentPlayer == keyTrans) || (currentPlayer == keyCode))) {
            aimPower = 2;
        } else {
            aimPower = 0;
            nextPlayer = 0;
            currentPlayer = 0;
        }
    }

    private void updateCursorInput() {
        if (controlledPlayer.isBusy()) {
            return;
        }
        int n = 0;
        if (ballY > 0) {
            controlledPlayer.approach(0, 0, true);
            controlledPlayer.checkSpecial(true);
            ballY &= ~1;
            n = 1;
        }
        if (ballSpeedX > 0) {
            controlledPlayer.approach(1, 1, true);
            controlledPlayer.checkSpecial(true);
            ballSpeedX &= ~1;
            n = 1;
        }
        if (ballSpeedY > 0) {
            controlledPlayer.approach(2, 2, true);
            ballSpeedY &= ~1;
            n = 1;
        }
        if (targetX > 0) {
            controlledPlayer.approach(3, 3, true);
            controlledPlayer.checkSpecial(false);
            targetX &= ~1;
            n = 1;
        }
        if (targetY > 0) {
            controlledPlayer.approach(4, 4, true);
            controlledPlayer.checkSpecial(false);
            targetY &= ~1;
            n = 1;
        }
        if (aimX > 0) {
            controlledPlayer.approach(5, 5, true);
            controlledPlayer.checkSpecial(false);
            aimX &= ~1;
            n = 1;
        }
        if (aimY > 0) {
            controlledPlayer.approach(6, 6, true);
            aimY &= ~1;
            n = 1;
        }
        if (aimAngle > 0) {
            controlledPlayer.approach(7, 7, true);
            controlledPlayer.checkSpecial(true);
            aimAngle &= ~1;
            n = 1;
        }
        if ((passCount > 0) || n == 1) {
            if (!controlledPlayer.inAirState() && !controlledPlayer.isBusy())
                controlledPlayer.setStateValue(1);
        }
        passCount = passCount > 0 ? (passCount - 1) : 0;
        if (clutchPhase != 0) {
            return;
        }
        // A held press, running longer than 350, tries a shot or a jump first. A defender that
        // is not attacking then falls back to a steal.
        if (showPrompt && (promptTicks > 350)) {
            if (controlledPlayer.attacking) {
                controlledPlayer.tryShootOrJump();
                return;
            }
            if (!controlledPlayer.tryShootOrJump()) {
                controlledPlayer.trySteal();
            }
        }
    }

    final void resetInputs() {
        ballY = 0;
        ballSpeedX = 0;
        ballSpeedY = 0;
        targetX = 0;
        targetY = 0;
        aimX = 0;
        aimY = 0;
        aimAngle = 0;
        nextPlayer = 0;
        currentPlayer = 0;
        aimPower = 0;
        passCount = 0;
    }

    // Insertion sort of the actors for drawing, highest value first
    private void sortDrawOrder() {
        for (int i = 1; i < this.actorOrder.length; i++) {
            int k = this.actorOrder[i];
            int j;
            for (j = i; 0 < j; j--) {
                if (this.sceneSprites[this.actorOrder[j - 1]].getNegatedZoom() >= this.sceneSprites[k].getNegatedZoom()) {
                    break;
                }
                this.actorOrder[j] = this.actorOrder[j - 1];
            }
            this.actorOrder[j] = k;
        }
    }

    final void drawCountdown(Graphics g) {
        if (isShotClockRunning() && shotClock < 11000 && gameClock > shotClock) {
            drawCountdownNumber(g, shotClock / 1000);
            return;
        }
        if (isInboundClockRunning() && inboundClock < 3000) {
            drawCountdownNumber(g, inboundClock / 1000);
            return;
        }
        if (isBackcourtClockRunning() && backcourtClock < 4000) {
            drawCountdownNumber(g, backcourtClock / 1000);
            return;
        }
        if (gameType == 2 && isGameClockRunning() && gameClock < 10000) {
            int seconds;
            drawCountdownNumber(g, (seconds = gameClock / 1000) > 0 ? seconds : 0);
        }
    }

    // Shows the game clock as mm:ss, scaled by 20/6
    final void drawClock(Graphics g) {
        int baseX = 0;
        int baseY = 0;
        int scaled = gameClock * 20 / 6;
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
        if (gameType == 1) {
            g.setClip(106, 28, 28, 11);
            g.drawImage(clockImage, 120, 28, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        if (gameType == 2) {
            drawNumberString(g, 117, 28, "" + minuteTens + minuteOnes, clockImage, 11, 11, Graphics.RIGHT, 1);
            g.setClip(119, 31, 2, 8);
            g.setColor(16777215);
            g.fillRect(119, 31, 2, 3);
            g.fillRect(119, 36, 2, 3);
            g.setColor(14221082);
            g.fillRect(120, 32, 1, 2);
            g.fillRect(120, 37, 1, 2);
            drawNumberString(g, 123, 28, "" + secondTens + secondOnes, clockImage, 11, 11, Graphics.LEFT, 1);
        }
    }

    final void drawCountdownNumber(Graphics g, int value) {
        g.setColor(16711680);
        g.setClip(111, 45, 18, 17);
        g.fillRect(111, 45, 18, 17);
        String text = "" + value;
        g.setClip(0, 0, 240, 194);
        int offset = 0;
        defaultStyle.drawText(g, 119, 45, text, -1, 2);
    }

    final void drawScores(Graphics g) {
        int homeScore = getTeamScore(homeTeamIndex);
        int awayScore = getTeamScore(awayTeamIndex);
        int homeTens = homeScore / 10;
        int homeOnes = homeScore % 10;
        drawNumberString(g, 17, 47, "" + homeTens + homeOnes, scoreDigitsImage, 10, 14, Graphics.HCENTER, 0);
        int awayTens = awayScore / 10;
        int awayOnes = awayScore % 10;
        drawNumberString(g, 223, 47, "" + awayTens + awayOnes, scoreDigitsImage, 10, 14, Graphics.HCENTER, 0);
    }

    final void paintScene(Graphics g) {
        // The clutch sequence runs as three phases. In phase 1 the flash is drawn for 21 frames.
        // In phase 2 the effect starts on counter 0 and ends at 12, 15 or 16 frames depending on
        // the shot type. Phase 3 applies the outcome and sets clutchPhase back to 0, which lets
        // input through again.
        switch (clutchPhase) {
            case 1:
                g.setClip(0, 63, 240, 240);
                for (int i = 0; i < flashBands.length; i += 4) {
                    g.setColor(flashBands[i + 2], flashBands[i + 3], 255);
                    g.fillRect(0, flashBands[i], 240, flashBands[i + 1]);
                }
                fillStatValues();
                clutchTimer++;
                if (clutchTimer > 20) {
                    clutchTimer = 0;
                    clutchPhase = 2;
                }
                break;

            case 2:
                switch (clutchType) {
                    case 1:
                        if (clutchTimer == 0) {
                            if (this.possessionTeam != clutchTeam) {
                                for (int i = 0; i < 3; i++) {
                                    Fighter other;
                                    if ((other = this.actors[clutchTeam * 3 + i]) != this.controlledPlayer) {
                                        other.startSpecialSteal();
                                        break;
                                    }
                                }
                            }
                        } else if (clutchTimer >= 12) {
                            clutchTimer = 0;
                            clutchPhase = 3;
                        }
                        break;
                    case 2:
                    case 3:
                        if (clutchTimer == 0) {
                            this.getBallCarrier().startSpecialShot(clutchType);
                        } else if (clutchTimer >= 15) {
                            clutchTimer = 0;
                            clutchPhase = 3;
                        }
                        break;
                    case 4:
                    case 5:
                        if (clutchTimer == 0) {
                            this.getBallCarrier().startSpecialDunk(clutchType);
                        } else if (clutchTimer >= 16) {
                            clutchTimer = 0;
                            clutchPhase = 3;
                        }
                        break;
                    default:
                        break;
                }
                clutchTimer++;
                Main.phase &= ~2;
                break;
            case 3:
                switch (clutchType) {
                    case 1:
                        if (this.possessionTeam != clutchTeam) {
                            for (int i = 0; i < 3; i++) {
                                Fighter other;
                                if ((other = this.actors[clutchTeam * 3 + i]) != this.controlledPlayer) {
                                    other.catchBall();
                                    this.doTurnover();
                                    break;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                clutchPhase = 0;
                break;
            default:
                break;
        }
        this.sortDrawOrder();
        int offsetX = this.getViewX();
        int offsetY = this.getViewY();

        for (int i = 0; i < 6; i++) {
            this.sceneSprites[i].placeAt(
                    this.actors[i].getX(),
                    this.actors[i].getY(),
                    this.actors[i].getZ(),
                    offsetX, offsetY);
            // The red ellipse marks the flagged fighter only while meterActive is set.
            if (meterActive && meterPlayer == i) {
                g.setColor(16711680);
                g.drawArc(this.sceneSprites[i].getScreenX() - 15, this.sceneSprites[i].getScreenY() - 8, 30, 16, 0, 360);
            }
        }
        for (int i = 6; i < this.sceneSprites.length; i++) {
            this.sceneSprites[i].moveTo(offsetX, offsetY);
        }
        for (int k = 0; k < this.actorOrder.length; k++) {
            Fighter selected = this.getBallCarrier();
            if (this.actorOrder[k] != 6 || selected == null
                    || selected.getState() != 18 && selected.getState() != 21 && selected.getState() != 10
                    && selected.getState() != 8 && selected.getState() != 12 && this.roundCount == 0) {
                this.sceneSprites[this.actorOrder[k]].draw(g, offsetX, offsetY);
                this.sceneSprites[this.actorOrder[k]].drawClipped(g, offsetX, offsetY);
            }
        }
    }

    private void drawHud(Graphics g) {
        int x = -viewX;
        int y = 283 - viewY;
        g.drawImage(snapshot, x + 209 - 30, y, Graphics.LEFT | Graphics.BOTTOM);
        bannerSprite.draw(g);
        if (dialogPanel != null) {
            dialogPanel.draw(g);
        }
    }

    private void drawPowerBars(Graphics graphics) {
        cardSprite.draw(graphics);
        for (int index = 0; index < iconImages.length; index++) {
            final int dx = 120 + (index == 0 ? -99 : 99);
            graphics.drawImage(iconImages[index], dx, 22, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Each bar's clip width is current * 73 / max. For example, 50 of 100 gives 36 pixels.
        // Each clutchMax entry must be nonzero.
        graphics.setClip(42, 11, clutchMeter[homeTeamIndex] * 73 / clutchMax[homeTeamIndex], 11);
        graphics.drawImage(clutchBarImage, 115, 11, Graphics.RIGHT | Graphics.TOP);
        // A full bar also draws and advances that side's clutch-full sprite.
        if (clutchMeter[homeTeamIndex] >= clutchMax[homeTeamIndex]) {
            clutchFullSprites[homeTeamIndex].draw(graphics);
            clutchFullSprites[homeTeamIndex].nextFrame();
        }
        final int barWidth = clutchMeter[awayTeamIndex] * 73 / clutchMax[awayTeamIndex];
        graphics.setClip(198 - barWidth, 11, barWidth, 11);
        // transform 2: horizontally mirrored bar
        graphics.drawRegion(clutchBarImage, 0, 0, clutchBarImage.getWidth(), clutchBarImage.getHeight(),
                javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, 125, 11, Graphics.TOP | Graphics.LEFT);
        if (clutchMeter[awayTeamIndex] >= clutchMax[awayTeamIndex]) {
            clutchFullSprites[awayTeamIndex].draw(graphics);
            clutchFullSprites[awayTeamIndex].nextFrame();
        }
    }

    final int getBallState() {
        return ballState;
    }

    final int getFirstPlayerSlot(int index) {
        return teamFirstSlot[index];
    }

    final int getTeamSide(int index) {
        return lineups[index][0].getSide();
    }

    private int findSideIndex(int side) {
        // Falls back to awayTeamIndex whenever home's side does not match, including when neither
        // side matches.
        if (getTeamSide(homeTeamIndex) == side) {
            return homeTeamIndex;
        }
        return awayTeamIndex;
    }

    final int getTeamScore(int index) {
        int total = 0;
        // Each periodScores row must have at least 16 entries.
        for (int k = 0; k < 16; k++) {
            total += periodScores[index][k];
        }
        return total;
    }

    final void setShotKind(int team) {
        shotKind = team;
    }

    public final int getShotKind() {
        return shotKind;
    }

    final Fighter getBallCarrier() {
        return ballCarrier;
    }

    private void updateActiveSprite() {
        if (lastBallHandler != null) {
            lastBallHandler.addMadeShot(shotKind);
        }
    }

    private boolean isHighlightShot() {
        return highlightShot;
    }

    final void setHighlightShot(boolean paused) {
        highlightShot = paused;
    }

    final boolean isTurnoverPending(int index) {
        return turnoverPending[index];
    }

    final void setTurnoverPending(int index, boolean flag) {
        turnoverPending[index] = flag;
    }

    public final int getCurrentSide() {
        return findSideIndex(offenseDir);
    }

    final Fighter getLineupPlayer(int row, int col) {
        return lineups[row][col];
    }

    private void setCameraDir(int dir) {
        if (cameraDir != dir) {
            cameraDir = dir;
            cameraMode = 2;
        }
    }

    private int getBounceType() {
        return bounceType;
    }

    public final int getViewX() {
        return viewX;
    }

    public final int getViewY() {
        return viewY;
    }

    final int getBallX() {
        return ballPos[0];
    }

    final int getBallY() {
        return ballPos[1];
    }

    final int getBallZ() {
        return ballPos[2];
    }

    final int getBallVelZ() {
        return ballVel[2];
    }

    final int getBallVelX() {
        return ballVel[0];
    }

    final int getBallVelY() {
        return ballVel[1];
    }

    final int getReboundX() {
        return reboundSpot[0];
    }

    final int getReboundY() {
        return reboundSpot[1];
    }

    public final int getHomeTeamIndex() {
        return homeTeamIndex;
    }

    public final int getAwayTeamIndex() {
        return awayTeamIndex;
    }

    public static final void setFontMetrics(String str, int gridSize, int gridOffsetY,
            int cellSize, byte[] fa, String str2, int altAnchorX, int altAnchorY, int altExtra, byte[] fb) {
        // Stores the two font metric sets later read by createTextRenderer; the other arguments are
        // not kept.
        GameCanvas.textCellWidth = gridSize;
        GameCanvas.altTextCellWidth = altAnchorX;
        GameCanvas.textCharCount = gridOffsetY;
        GameCanvas.altTextCharCount = altAnchorY;
        GameCanvas.textSpacing = cellSize;
        GameCanvas.altTextSpacing = altExtra;
    }

    public static final TextRenderer createTextRenderer(
            int actionId, boolean alt) {
        TextRenderer spr;
        // alt selects the second font metric set; both branches pass actionId unchanged.
        if (alt) {
            spr = new TextRenderer(null, altTextCellWidth, altTextCharCount, altTextSpacing,
                    null, actionId);
        } else {
            spr = new TextRenderer(null, textCellWidth, textCharCount, textSpacing,
                    null, actionId);
        }
        return spr;

    }

    public final void playWipe(boolean first) {
        // Only a first round clears sceneVisible; a later round leaves it as it was until the end.
        if (first) {
            sceneVisible = false;
        }
        wipeActive = true;
        wipeClosing = first;
        // Nine frames are shown, with wipeStep 1 through 9 while painting. After the round,
        // sceneVisible is set, wipeClosing is flipped and wipeStep returns to 0.
        wipeStyle = randomInRange(0, 3);
        wipeStep = 0;
        for (;;) {
            if (wipeStep > 0x08) {
                break;
            }
            beginFrame();
            wipeStep++;
            presentFrame();
            endFrame();
        }
        sceneVisible = true;
        wipeActive = false;
        wipeClosing = !wipeClosing;
        wipeStep = 0;
    }

    public static final void beginFrame() {
        deadline = getTime();
    }

    public static final void endFrame() {
        deadline += 0x64L;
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

    public final void drawFullScreen(int color) {
        fillRectColor(screenGraphics, 0, 0, 240, 320, color);
    }

    public static final int randomInRange(int min, int max) {
        int result;
        if (max == min) {
            result = min;
        } else {
            if (max < min) {
                final int lower = min;
                min = max;
                max = lower;
            }
            result = rng.nextInt();
            result = Math.abs(result);
            result %= max - min + 1;
            result += min;
        }
        return result;
    }

    private static final RecordStore openSaveStore(int slot)
            throws Exception {
        return RecordStore.openRecordStore(
                new StringBuffer().append("KFC2").append(slot).toString(), true);
    }

    private static final void closeStore(RecordStore store)
            throws Exception {
        if (store != null) {
            store.closeRecordStore();
        }
    }

    public static final void loadTeamStats() {
        System.out.println("LoadTeamStats");
        teamNames = new String[]{"\u5929\u5802\u706b", "\u795e\u5947", "\u8d85\u7ea7\u65cb\u8f6c", "\u5927\u98d3\u98ce",
            "\u7266\u725b", "\u5927\u84dd\u9ca8", "\u591c\u72fc", "\u4e07\u80fd\u80f6",
            "\u70c8\u9633", "\u68a6\u5e7b\u7ec4\u5408", "\u9ed1\u9a91\u58eb"};
        try {
            String resourcePath = "/players.stats";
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
                musicVolume = (record = store.getRecord(1))[0];
                hardModeUnlocked = record[1] > 0;
                fullPlay = record[2] > 0;
                tutorialSeen = record[3] > 0;
                score = readInt(record, 4);
                for (int index = 0; index < bonusPoints.length; index++) {
                    bonusPoints[index] = readInt(record, 8 + index * 4);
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
        RecordStore store = null;
        try {
            store = openSaveStore(0);
            if (store.getNumRecords() < 1) {
                store.addRecord(new byte[1], 0, 1);
            }
            byte[] bytes;
            (bytes = new byte[24])[0] = musicVolume;
            bytes[1] = (byte) (hardModeUnlocked ? 1 : 0);
            bytes[2] = (byte) (fullPlay ? 1 : 0);
            bytes[3] = (byte) (tutorialSeen ? 1 : 0);
            writeInt(score, bytes, 4);
            for (int i = 0; i < bonusPoints.length; i++) {
                writeInt(bonusPoints[i], bytes, 8 + i * 4);
            }
            store.setRecord(1, bytes, 0, bytes.length);
        } catch (Exception ex) {
        } finally {
            try {
                closeStore(store);
            } catch (Exception ex) {
            }
        }
    }

    private boolean loadProfile() {
        RecordStore store = null;
        try {
            store = openSaveStore(1);
            if (store.getNumRecords() >= 1) {
                byte[] record;
                teamIndex = (record = store.getRecord(1))[0];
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
        writeSaveData();
        RecordStore store = null;
        try {
            store = openSaveStore(1);
            if (store.getNumRecords() < 1) {
                store.addRecord(new byte[1], 0, 1);
            }
            byte[] bytes;
            (bytes = new byte[1])[0] = teamIndex;
            store.setRecord(1, bytes, 0, bytes.length);
            queueEvent(0x0C);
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
                rivalIndex = (record = store.getRecord(1))[0];
                availableItems.removeAllElements();
                actionItems.removeAllElements();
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
        writeSaveData();
        RecordStore store = null;
        try {
            store = openSaveStore(2);
            if (store.getNumRecords() < 1) {
                store.addRecord(new byte[1], 0, 1);
            }
            byte[] bytes;
            (bytes = new byte[23])[0] = rivalIndex;
            for (int index = 0; index < availableItems.size(); index++) {
                bytes[1 + ((Integer) availableItems.elementAt(index)).intValue()] = 1;
            }
            for (int index = 0; index < actionItems.size(); index++) {
                bytes[12 + ((Integer) actionItems.elementAt(index)).intValue()] = 1;
            }
            store.setRecord(1, bytes, 0, bytes.length);
            queueEvent(0x0C);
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
            screenGraphics.drawImage(plainBackImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawFooter(screenGraphics);
            if (image != null) {
                screenGraphics.drawImage(image, 120, 0xF4, Graphics.HCENTER | Graphics.BOTTOM);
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
        switch ((tag = new Tag(stream.read())).low) {
            case 16:
            case 20: {
                tag.value = stream.readInt();
                break;
            }

            case 13:
            case 19: {
                int length;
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
                    playWipe(true);
                    break;
                case 5:
                    playWipe(false);
                    break;
                case 2:
                    break SCRIPT;
                default:
                    break;
            }
        }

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
                if (stringWidth > maxWidth) {
                    line.setLength(line.length() - 1);
                    pos--;
                    lines.addElement(line.toString());
                    line = new StringBuffer();
                }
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
     * offset..offset+3, which is the layout readInt reads back.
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

    public static final int readInt(byte[] bytes, int offset) {

        int i2;
        i2 = (bytes[offset] << 24) & 0xFF000000;
        offset++;
        i2 |= (bytes[offset] << 16) & 0x00FF0000;
        offset++;
        i2 |= (bytes[offset] << 8) & 0x0000FF00;
        offset++;
        i2 |= bytes[offset] & 0x000000FF;

        return i2;
    }


	public static final void latchKeys() {
        // keysLatched keeps the keys pressed since the previous latch, released or not, and the
        // keys down now, less those the previous latch already counted or saw down.
        keysLatched   = (keysLatched | keysDown) & ~keysPrevious; // New keys
        keysPrevious = keysDown | keysLatched;
	}
	
	private int keyToMask(int keyCode) {
		switch (keyCode) {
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
		return 0;
	}

	// ── Input Handling ──────────────────────────────────
    protected final void keyPressed(int keyCode) {

        int m = keyToMask( keyCode );

        dispatchKeyPress( m, keyCode );

        keysDown |= m;
        // A press is also ORed into keysLatched here, so a key pressed and released between two
        // latches is still seen by isKeyDown.
        keysLatched |= m;

        if (m == 0x002000)      keyHoldTicks[0] = 1; // UP
        else if (m == 0x004000) keyHoldTicks[1] = 1; // DOWN
        else if (m == 0x008000) keyHoldTicks[2] = 1; // LEFT
        else if (m == 0x010000) keyHoldTicks[3] = 1; // RIGHT

    }

    protected final void keyReleased(int keyCode) {

        int m = keyToMask( keyCode );

        dispatchKeyRelease( m, keyCode );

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
    	int m = 0x100000;
        if (y > 290) {
            if      (x >= 0   && x <= 50)  m = 0x040000;
            else if (x >= 190 && x <= 240) m = 0x080000;
            dispatchKeyPress( m, 0 );
        }
        dispatchPointerPress( x, y );

        keysDown |= m;
        keysLatched |= m;
    }

    /**
     * Advances the hold counters of the pressed direction keys.
     */
    private static final void tickHoldTimers() {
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
        dispatchPointerRelease( x, y );

        keysDown &= ~m;
    }

    /**
     * Clears the key state.
     */
    private static final void clearKeys() {
        keysLatched = 0;
        keysDown       = 0;
    }

    public static final boolean isKeyDown(int m) {
        return (keysLatched & m) != 0;
    }

// ── Application Lifecycle ──────────────────────────────────────────────────

    /**
     * Called when the canvas is hidden.
     * The first hide after the splash only advances the lifecycle state;
     * later ones pause the game.
     */
    protected final void hideNotify() {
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

        clearKeys();
        stopMusic();

        if (state == 6 && subState == 1) {
            pauseMenuPending = true;
            hasSelection   = true;
        } else {
            Main.paused = true;
        }
    }

    public final void resumeGame() {
        try { Thread.sleep(100); } catch (Exception ex) {}
        playMusic(musicTrack, -1);
        Main.paused = false;
    }

    public static final String buildLabel(int index) {
        StringBuffer sb = new StringBuffer();
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(openResource("".getClass(), "/string.res"));
            dis.skip(index << 1);
            int offset = dis.readUnsignedShort();
            dis.skip(offset);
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
        messageX   = keyCode;
        titleText = text;
    }

    protected final void setRightSoftKey(int keyCode, String text) {
        messageY = keyCode;
        messageText  = text;
    }

    protected final void clearSoftKeys() {
        messageX = 0;
        titleText  = null;
        messageY  = 0;
        messageText   = null;
    }

    protected final void drawSoftKeys(Graphics g) {
        if (messageX == 0 && messageY == 0) return;
        g.setColor(0xFFFFFF);
        if (titleText != null)
            g.drawString(titleText, 22, 319, Graphics.HCENTER | Graphics.BOTTOM); // 240x320 Screen bottom-left
        if (messageText != null)
            g.drawString(messageText, 218, 319, Graphics.HCENTER | Graphics.BOTTOM); // 240x320 Screen bottom-right
    }

    // ── BGM utility ───────────────
    private static final void playMusic(int level, int loop) {
        if (musicVolume <= 0) {
        	stopMusic();
            musicTrack = level;
            return;
        }
        InputStream inputStream = null;
        try {
            if (musicTrack != level || musicPlayer == null) {
            	stopMusic();
                inputStream = openResource("".getClass(), "/s" + level + ".mid");
                musicPlayer  = Manager.createPlayer(inputStream, "audio/midi");
                musicPlayer.realize();
                musicPlayer.prefetch();
                musicTrack = level;
                musicPlayer.setLoopCount(loop);

                musicPlayer.addPlayerListener(new PlayerListener(){
                    public final void playerUpdate(Player player, String eventName, Object eventData) {
                        try {
                            if (getLastPlayerEvent() != null && getMusicPlayer() == player && keyRepeatDelay == 0 && keyRepeatRate == 0 && keyRepeatCount == 0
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
            if (vc != null) vc.setLevel(musicVolume * 100 / 3);
            musicPlayer.start();
        } catch(Exception ex) {
            musicPlayer = null;
        } finally {
            try{if (inputStream != null) inputStream.close();}catch(Exception ex2){}
        }
    }

    private static final void stopMusic() {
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
        } catch (Exception ex) {
        } finally {
            try {
                closeStore(record);
            } catch (Exception ex) {
            }
        }
    }

    // Accessors for the music player state
    static final String getLastPlayerEvent()                                   { return musicName; }
    static final Player getMusicPlayer()                                       { return musicPlayer; }
    static final String setLastPlayerEvent(String event)                       { return musicName = event; }
    static final void saveSettings()                                        { saveProxySetting(); }

    // ── Font effect ──
    private static final void drawOutlinedText(Graphics g, String s, int dx, int dy) {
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
		((Main)hostMidlet).cleanupHook();
		((Main)hostMidlet).restart();
    }
    private void updateFrame() {}


    private static int readIntFrom(byte[] d, int pos) {
        return (d[pos]&0xff)<<24|(d[pos+1]&0xff)<<16|(d[pos+2]&0xff)<<8|(d[pos+3]&0xff);
    }

    /**
     * Expected layout: byte 0 equals renderMode, bytes 1..7 are mixed with keyMaterial into a
     * 20-byte SHA-1 digest used as the RC4 key, and the rest is enciphered. The minimum of 36 is 8
     * header bytes, 8 bytes of length and flag, and a 20-byte digest.
     */
    private byte[] decryptData(byte[] keyMaterial, byte[] d) {
        int dataLen = d.length;
        if (dataLen < 36 || d[0] != renderMode) throw new IllegalArgumentException();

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
        sha1Update(payload, 0, dataLen - 28);
        byte[] digest = sha1Digest();

        for (int i = 0; i < 20; i++) {
            if (digest[i] != payload[dataLen - 28 + i]) throw new IllegalArgumentException();
        }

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
            chars[i] = (char)(chars[i++] - 1 ^ pos++);
        }
        return new String(chars);
    }

    private void rc4Init(byte[] key) {
        int swapIdx, swapTmp;
        for (swapIdx = 0; swapIdx < 256; swapIdx++) workBuffer[swapIdx] = (byte)swapIdx;
        int j = 0;
        for (swapIdx = 0; swapIdx < 256; swapIdx++) {
            // workBuffer holds signed bytes, but adding them and masking with 0xff gives the same
            // value modulo 256 as adding them unsigned, so the key schedule is unaffected.
            j = (j + workBuffer[swapIdx] + key[swapIdx % key.length]) & 0xff;
            swapTmp = workBuffer[swapIdx]; workBuffer[swapIdx] = workBuffer[j]; workBuffer[j] = (byte)swapTmp;
        }
        workPos = 0; workLength = 0;
    }

    private void rc4Crypt(byte[] src, int srcPos, byte[] dst, int dstPos, int len) {
        // i and j are carried over between calls in workPos and workLength, so consecutive calls
        // continue one keystream.
        int i = workPos, temp, j = workLength;
        for (int k = 0; k < len; k++) {
            i = (i + 1) & 0xff; j += workBuffer[i] & 0xff; j &= 0xff;
            temp = workBuffer[i]; workBuffer[i] = workBuffer[j]; workBuffer[j] = (byte)temp;
            int xi = workBuffer[i] + workBuffer[j];
            int xj = workBuffer[xi & 0xff];
            dst[dstPos + k] = (byte)(src[srcPos + k] ^ xj);
        }
        workPos = i; workLength = j;
    }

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
     * timestamp counts the bits already transformed and status the bytes still buffered, so
     * bits is the total message length. The 0x80 marker plus the 8-byte length must fit, so a
     * marker ending past byte 56 forces one extra block.
     */
    private final void sha1Finish(byte[] output, int outPos) {
        if (payload != null) {
            int pos = status;
            long bits = timestamp + ((long)pos << 3);
            payload[pos++] = (byte)0x80;
            if (pos > 56) {
                while (pos < 64) payload[pos++] = 0;
                sha1Transform(payload, 0); pos = 0;
            }
            while (pos < 56) payload[pos++] = 0;
            writeInt(payload, 56, (int)(bits >> 32));
            writeInt(payload, 60, (int) bits);
            sha1Transform(payload, 0);
            payload = null; lookupTable = null;
        }
        writeInt(output, outPos,     readIndex);
        writeInt(output, outPos + 4, writeIndex);
        writeInt(output, outPos + 8, markIndex);
        writeInt(output, outPos + 12, checksum);
        writeInt(output, outPos + 16, retryCount);
    }

    private final void sha1Init() {
        // readIndex, writeIndex, markIndex, checksum and retryCount are the five SHA-1 chaining
        // words. timestamp is the bit count and status is the number of bytes buffered in payload.
        readIndex = 1732584193; writeIndex = -271733879; markIndex = -1732584194; checksum = 271733878;
        retryCount = 0; timestamp = 0L; status = 0;
        retryCount = -1009589776;
        payload = new byte[64]; lookupTable = new int[80];
    }

    /**
     * A partly filled buffer is completed first. If the input cannot complete it, the bytes are
     * appended at status below, and whole 64-byte blocks are hashed straight from input.
     */
    private final void sha1Update(byte[] input, int pos, int len) {
        if (status > 0) {
            int remaining = 64 - status;
            if (len >= remaining) {
                System.arraycopy(input, pos, payload, status, remaining);
                sha1Transform(payload, 0);
                status = 0; pos += remaining; len -= remaining;
            }
        }
        while (len >= 64) { sha1Transform(input, pos); pos += 64; len -= 64; }
        System.arraycopy(input, pos, payload, status, len);
        status += len;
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
        int[] slots = lookupTable;
        for (pos = 0; pos < 16; pos++) {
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
        int h1 = readIndex, h2 = writeIndex, h3 = markIndex, h4 = checksum, h5 = retryCount;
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
        readIndex += h1; writeIndex += h2; markIndex += h3; checksum += h4; retryCount += h5;
        timestamp += 512;
    }

    private void initResources() {
        try {
            byte[] fileData = null;
            data = loadData();
            fileData = data;

            int offset = 0;
            for ( int j = 0; j < ((String[])stringTable).length; j++ ) {
                stringTable[j] = "" + ( ( (data[offset]&255) << 24 ) | ( (data[offset+1]&255) << 16 ) | ( (data[offset+2]&255) << 8 ) | (data[offset+3]&255) );
                offset = offset + 4;
            }

            offscreenImage = Image.createImage(
                fileData, 80, fileData.length - 80);

            data = null;

            if (offscreenImage == null) {
                hostMidlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            hostMidlet.notifyDestroyed();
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
        tickTarget = 64;
        lastTickTime = 2048L;
        startTime = 0L;
        hostMidlet = mIDlet;
        this.initResources();
        this.setFullScreenMode(true);
        Display.getDisplay( hostMidlet ).setCurrent( this );
    }

    public void run() {
    	while (startTime < (long)lastTickTime) {
    		if (this.isShown()) {
                long start = System.currentTimeMillis();
                this.updateFrame();
    	        this.repaint();
    	        this.serviceRepaints();
    		    // startTime advances by the frame budget, not by wall time, and only while the
    		    // canvas is shown. A slow frame therefore does not shorten the splash.
    		    int dspent = (int)(System.currentTimeMillis() - start);
    	        if (dspent < tickTarget) {
    	            try { Thread.sleep(tickTarget - dspent); } catch (Exception ex) {}
    	            startTime += tickTarget;
    	        } else {
    	            startTime += tickTarget;
    	        }
    		}
    	}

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
        return lifecycleState >= 1 ? System.currentTimeMillis() : 0L;
    }

    public static boolean checkIntegrity0() {
        // Each check returns true on a mismatch. startTime ends the splash at exactly 2048,
        // because 32 frames of 64 ms reach lastTickTime with nothing left over, so each stored
        // value must equal the hash minus 2048.
        return seed3 != hashString( (String)( (String[])stringTable )[3] ) - startTime;
    }

    public static boolean checkIntegrity1() {
        return seed5 != hashString( (String)( (String[])stringTable )[5] ) - startTime;
    }

    public static boolean checkIntegrity2() {
        return seed0 != hashString( (String)( (String[])stringTable )[0] ) - startTime;
    }

    public static Displayable getCurrentDisplayable() {
        return Display.getDisplay( hostMidlet ).getCurrent() == null ? null : lifecycleState < 1 ? null : Display.getDisplay( hostMidlet ).getCurrent();
    }

    public static InputStream openResource(Class clazz, String res)  {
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
