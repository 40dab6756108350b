/*
 * Simulates one player of a ball game: walking AI, shots, passes, steals, blocks and rebounds,
 * plus the sprite frames that show them, all acting on the shared ball through Main.screen. Each
 * frame a caller runs update, which may run the AI, sets accel from the heading and writes the
 * next position into vel, and then tick, which copies vel into pos, clamps it, advances the
 * animation and lets particular frame numbers fire release methods. Decisions travel through
 * shared fields. target is the walk goal, state picks both the animation and the action, and busy
 * blocks new actions until a sequence ends. dx, dy and distance carry a measurement from a start
 * method to its later release method. The static engine and attackSizes must be filled by
 * loadTables, which loadImages calls, before animate runs.
 */
package view;

import game.graphics.SpriteData;
import javax.microedition.lcdui.Image;

import main.Main;

/**
 * Fighter keeps its position in fixed point with 10 fractional bits, so a value shifted right by
 * 10 is a whole cell (41984 >> 10 = 41). It also runs one fighter's AI state machine and sprite
 * animation. Most methods loop over both teamMates and all three rivals without null checks, so
 * every slot must be filled through setTeamMate and setRival before update runs.
 */
public final class Fighter {

   /**
    * resetPosition reads row level. Column 0, multiplied by side, is x in cells and column 1 is y
    * in cells, and both are shifted into fixed point. Example: level 1 on side -1 gives x = (-1 ×
    * 8) << 10 = -8192 and y = 12 << 10 = 12288.
    */
   private static final int[][] startOffsets = new int[][]{{10, 10, 0, 0, 0}, {8, 12, 0, 0, 0}, {-10, 20, 0, 0, 0}, {-8, 25, 0, 0, 0}, {6, 30, 0, 0, 0}};
   /**
    * initOffset reads row level, negating column 0 by side. Example: level 2 on side 1 gives x =
    * (-1 × -10) << 10 = 10240 and y = 30 << 10 = 30720.
    */
   private static final int[][] jumpOffsets = new int[][]{{10, 10, 0, 0, 0}, {8, 20, 0, 0, 0}, {-8, 30, 0, 0, 0}, {3, 25, 0, 0, 0}, {-3, 35, 0, 0, 0}};
   /**
    * Every pattern table is indexed [phase][level], and loadAttack reads each six-int row as x
    * cells, y cells, waitTimer, mode, moveParam and reachSq. The phase count differs per table,
    * here 2, so a phase past a table's size throws inside loadAttack and is swallowed there. This
    * table serves health 13 and the next one serves health 14.
    */
   private static final int[][][] hitPatternsA = new int[][][]{{{2, 14, 0, 4, 0, 0}, {16, 20, 0, 0, 0, 99999}, {-14, 20, 0, 0, 0, 99999}, {8, 30, 0, 0, 0, 99999}, {-8, 30, 0, 0, 0, 99999}}, {{2, 10, 0, 0, 0, 0}, {16, 38, 0, 0, 0, 0}, {-16, 38, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}}};
   private static final int[][][] hitPatternsB = new int[][][]{{{2, 14, 0, 4, 0, 0}, {16, 20, 0, 0, 0, 99999}, {-14, 20, 0, 0, 0, 99999}, {8, 30, 0, 0, 0, 99999}, {-8, 30, 0, 0, 0, 99999}}, {{2, 10, 0, 0, 0, 0}, {16, 8, 0, 0, 0, 0}, {-16, 28, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}}};
   private static final int[][][] throwPatterns;
   private static final int[][][] grabPatterns;
   private static final int[][][] shotPatterns = new int[][][]{{{15, 8, 0, 0, 0, 0}, {27, 10, 20, 4, 0, 0}, {14, 20, 0, 0, 0, 99999}, {-8, 25, 0, 0, 0, 99999}, {8, 25, 0, 0, 0, 99999}}, {{15, 8, 0, 0, 0, 0}, {27, 10, 0, 2, -999, 0}, {14, 20, 0, 0, 0, 99999}, {-8, 25, 0, 0, 0, 99999}, {8, 25, 0, 0, 0, 99999}}, {{15, 8, 0, 0, 0, 0}, {22, 10, 0, 0, 0, 0}, {14, 20, 0, 0, 0, 99999}, {-8, 25, 0, 0, 0, 99999}, {8, 25, 0, 0, 0, 99999}}};
   private static final int[][][] shotPatternsB = new int[][][]{{{15, 8, 0, 0, 0, 0}, {27, 10, 20, 4, 0, 0}, {14, 20, 0, 0, 0, 99999}, {-8, 25, 0, 0, 0, 99999}, {8, 25, 0, 0, 0, 99999}}, {{15, 8, 0, 0, 0, 0}, {27, 10, 0, 0, 0, 0}, {14, 20, 0, 0, 0, 99999}, {-8, 25, 0, 0, 0, 99999}, {8, 25, 0, 0, 0, 99999}}, {{15, 8, 0, 0, 0, 0}, {27, 10, 0, 7, -999, 0}, {14, 20, 0, 0, 0, 99999}, {-8, 25, 0, 0, 0, 99999}, {8, 25, 0, 0, 0, 99999}}};
   private static final int[][][] walkPatterns;
   private static final int[][][] walkPatternsB;
   private static final int[][][] idlePatterns;
   private static final int[][][] kickPatterns;
   private static final int[][][] punchPatterns;
   private static final int[][][] crouchPatterns;
   private static final int[][][] jumpPatterns;
   private static final int[][][] spinPatterns;
   private static final int[][][] guardPatterns;
   private static final int[][][] specialPatterns;
   /**
    * Filled by loadTables and indexed by frameIndex. animate negates each pair into spriteX and
    * spriteY, so it stays null until loadTables has run.
    */
   private static int[][] attackSizes;
   /**
    * Indexed by the absolute x cell, clamped to the last entry. A shot counts as 2 when the entry
    * is below the absolute y cell and distance is at most 27, otherwise as 3. Example: x cell 3
    * reads 14, so a shot from y cell 20 at distance 25 is a 2.
    */
   private static final int[] zoneRows = new int[]{14, 14, 14, 14, 15, 15, 15, 16, 16, 17, 18, 19, 20, 21, 22, 24, 27, 30, 34, 40, 99, 99, 99, 99, 99};
   /**
    * Cleared by finishDunk and finishSpecialDunk and set when the state 15 sequence ends. While it
    * is false, integrate switches a state 1 fighter that leaves the ground into state 15.
    */
   private boolean jumped;
   /**
    * Set at a dunk launch. facingX is 1 when starting at negative x, and facingY is 1 only for
    * -41984 < y < 41984. integrate uses both in states 10, 18 and 21 to stop x at the centre line
    * and y at the basket row.
    */
   private byte facingX;
   private byte facingY;
   /**
    * Written by assignZone from the position and the GameCanvas.frameTable boundaries, with values
    * 0 to 7.
    */
   public byte zone;
   /**
    * Scales the movement speeds scaleD and scaleE in configure, and steerIdle compares it with the
    * enemy's weight.
    */
   private byte weight;
   /**
    * Raises steerIdle's roll threshold, ranks receivers in pickPassReceiver, and acts as the skill
    * value in rollShotMade for close jump shots and state 8.
    */
   private byte reach;
   /**
    * Skill input to scoreMove in canLeap and for three-point jump shots. A higher value lowers the
    * threshold a roll must beat.
    */
   private byte height;
   /**
    * Only when it exceeds the range does pickShotState give a close shot a chance of state 10
    * instead of 8.
    */
   private byte aggression;
   private byte rangeLimit;
   /**
    * Feeds getCenter, the launch speed in setRecoil and the block odds in tryBlockShot.
    */
   private byte tier;
   /**
    * Feeds getCenter, the steal odds in trySteal and the guard-break odds in startGuardBreak.
    */
   private byte bodyWidth;
   /**
    * A layup and a jump shot classed as 2 raise onePointShotCount. A jump shot classed as 3 and
    * finishDunk raise twoPointShotCount.
    */
   public byte onePointShotCount;
   public byte twoPointShotCount;
   /**
    * Raised by releaseSpecialShot and finishSpecialDunk. configure resets the other counters but
    * not this one.
    */
   public byte specialScoreCount;
   /**
    * Raised only through addMadeShot.
    */
   public byte onePointMadeCount;
   public byte twoPointMadeCount;
   public byte stealCount;
   public byte assistCount;
   public byte reboundCount;
   public byte shotBlockCount;
   /**
    * While the fighter is on the ground, update routes a guarding fighter to steerIdle instead of
    * idleAi. chooseFrame, jumpForBall and startGuardBreak also branch on it.
    */
   public boolean guarding;
   /**
    * Switches AI branches and odds: pass releases in releaseAllies, the support radius and bonus
    * in rollShotMade, the steal cooldown check and the zone update in pursue.
    */
   public boolean isHuman;
   /**
    * True while an action sequence plays. Most action starters return at once while it is set, and
    * animate clears it when the sequence reaches its -1 end marker.
    */
   private boolean busy;
   /**
    * Marks the ball holder. catchBall sets it through setAttacking, and each release or finish
    * method clears it once the ball leaves.
    */
   public boolean attacking;
   /**
    * setAttacking sets it on the attacker and its teamMates and clears it on rivals. It chooses
    * pursue over chase in idleAi and decides which basket updatePlayerDist measures to.
    */
   private boolean engaged;
   /**
    * While true, a non-forced approach leaves aimC alone. The dunk jumps set it, and animate
    * clears it at a sequence end or when holdTimer runs out.
    */
   private boolean turning;
   /**
    * update forces a fighter with this flag to state 0, and checkBallContact accepts ball state 6
    * only for it.
    */
   private boolean receivingPass;
   /**
    * Set when idleAi sees the walk arrive or reachSq met. canAct reports it, and decide lets
    * tryKick run only while it is true.
    */
   private boolean idle;
   /**
    * Marks a fighter offered for a pass. passToTeammate and tryPassToOpen take the first teammate
    * that has it.
    */
   private boolean waiting;
   /**
    * Set through setCanShoot. followPlayer does nothing unless it is true, and tryShootOrJump
    * hands the jump to an armed teammate.
    */
   private boolean armed;
   /**
    * Set on the ball carrier by steerIdle and strikeIfClose when a defender is close. steerIdle's
    * engaged branch acts only while this fighter's own flag is set.
    */
   private boolean canHit;
   private boolean releasePending;
   /**
    * While shaking, integrate applies half of accel until shakeTime, lowered by elapsed, reaches
    * 0.
    */
   private boolean shaking;
   private int shakeTime;
   /**
    * Row of startOffsets and jumpOffsets, inner index of every pattern table, and the split point
    * of the pass index mapping in clampIndex.
    */
   private int level;
   /**
    * In moveAround, a non-human with stance 0 whose goal lies on its positive half takes the
    * initOffset spot instead.
    */
   private int stance;
   /**
    * Selects the pattern table in loadAttack (0 to 8, 11 and 13 to 17, with any other value using
    * specialPatterns). At 15 or 17 it makes inAirState true.
    */
   public int health;
   /**
    * Outer index of the pattern tables. lastPhase is the phase last loaded, so pursue reloads only
    * on a change.
    */
   private int phase;
   private int lastPhase;
   /**
    * Loaded from pattern column 2. pursue lowers it each call, and idleAi's arrival checks cannot
    * set idle until it reaches 0.
    */
   private int waitTimer;
   /**
    * Pattern column 3, dispatched by checkMode: 1 shoots, 2 passes to moveParam, 3 enters state 5
    * when idle, 4 releases allies, 5 shoots when canLeap allows, 6 shoots or passes, 7 holds.
    * findNearest, isFacingThreat and reactTo treat mode 3 apart.
    */
   private int mode;
   /**
    * Pattern column 4, the choice that modes 2 and 6 pass to passTo. There -99 picks a weighted
    * receiver and -999 the nearest in the aim cone.
    */
   private int moveParam;
   /**
    * Whole-cell distance from the last measureFromOrigin or measureFromCenter call, read by the
    * shot methods.
    */
   private int distance;
   private int dx;
   private int dy;
   /**
    * Sign for court halves, multiplied into y in many tests. tryShoot returns at once when it is
    * -1, and isInRange requires 1.
    */
   private int side;
   /**
    * Manhattan cell distance written by updatePlayerDist at the start of each AI update.
    */
   private int distToBasket;
   /**
    * Negated attackSizes entry for the frame being shown, so the sprite is drawn offset from pos.
    */
   private int spriteX;
   private int spriteY;
   /**
    * frame is the position inside the current sequence. frameIndex is the value stored there,
    * which indexes attackSizes and the sprite scale.
    */
   private int frameIndex;
   private int frame;
   /**
    * Picks the animation sequence and the action. Start methods set it, for example 3 by startShot
    * for releaseJumpShot, 7 by jumpForBall, 9 by startPass, 13 by trySteal and 16 by jumpToBlock,
    * and animate returns most of them to 0 at a sequence end.
    */
   private int state;
   /**
    * Counts the animate calls left before aimC takes aimB. approach sets it to 8.
    */
   private int holdTimer;
   /**
    * Hold value from setAction. Once it is nonzero, setAction applies only an action that differs
    * from the sprite's current state.
    */
   private int lastAction;
   /**
    * Set by a successful guard break, so frame 1 of state 12 keeps aimA instead of turning around.
    */
   private boolean dashing;
   /**
    * Lowered by tick's elapsed. steerIdle's engaged branch runs once each time it drops below 0
    * and then resets it to 3000.
    */
   private int timer;
   /**
    * Counted down by idleAi. While it is positive, idleAi skips its routing and reactTo will not
    * start a pass or guard break. trySteal and syncAim set it.
    */
   private int delay;
   /**
    * Direction codes 0 to 7 from directionOf. aimA is the base from computeAimBase, aimB is the
    * heading that update turns into accel, and aimC is the facing that picks the animation
    * sequence.
    */
   private int aimA;
   private int aimB;
   private int aimC;
   /**
    * Straight and diagonal speeds set by configure. With weight 4, scaleD = 6 × 14000 / 12 = 7000
    * and scaleE = 5000, and 5000 on both axes is about 7071 long, close to the straight speed.
    */
   private int scaleD;
   private int scaleE;
   /**
    * Pattern column 5, the squared cell distance under which idleAi counts a walk as arrived.
    * 99999 is larger than any squared distance across the clamped court.
    */
   private int reachSq;
   /**
    * Holds the next position, not a velocity. integrate writes pos plus accel × elapsed here,
    * commitPosition copies it into pos, and getAimX and getAimY expose it.
    */
   private int[] vel;
   private int[] pos;
   /**
    * Per-axis rate added in integrate as accel × elapsed >> 10. accel[2] is the vertical rate that
    * gravity lowers while the fighter is off the ground.
    */
   private int[] accel;
   /**
    * Walk goal in fixed point. idleAi walks toward it while it is more than one cell away on
    * either axis.
    */
   private int[] target;
   /**
    * The fighter that passed to this one, kept by setPassReceiver and credited through addAssist
    * when a shot follows within assistWindow.
    */
   private Fighter lastPasser;
   /**
    * Set to 12 when a ball is caught and lowered by one each AI update while attacking.
    */
   private int assistWindow;
   private Fighter[] teamMates;
   private Fighter[] rivals;
   /**
    * The matched opponent. chooseFrame, steerIdle, moveAround and trySteal dereference it, so it
    * must be set before they run.
    */
   private Fighter enemy;
   /**
    * Receiver picked by passTo and read again by startPass and releasePass.
    */
   private Fighter chosen;
   /**
    * Last fighter passed to canAttackTarget. startGuardBreak and syncAim use its getCenter,
    * falling back to the enemy or to 0 when it is null.
    */
   private Fighter threat;
   private int team;
   private Sprite sprite = new Sprite();
   /**
    * Shared by every fighter. loadTables creates it once and animate reads its sequences.
    */
   public static SpriteData engine;


   /**
    * Images are attached later through loadImages. lastPhase starts at -99 so that the first
    * pursue call, with phase 0, loads a pattern.
    */
   public Fighter(Image image, Image overlay, boolean option, boolean human) {
      this.frame = this.frameIndex = this.delay = 0;
      this.isHuman = human;
      this.attacking = false;
      this.aimC = 0;
      this.lastPhase = -99;
      this.rivals = new Fighter[3];
      this.teamMates = new Fighter[2];
      this.vel = new int[3];
      this.pos = new int[3];
      this.accel = new int[3];
      this.target = new int[3];
   }

   static {
      int[] frameIds = new int[]{1217, 1218, 1219, 1220, 1221};
      throwPatterns = new int[][][]{{{16, 15, 0, 0, 0, 0}, {8, -3, 0, 4, 0, 0}, {-14, 15, 0, 0, 0, 99999}, {8, 30, 0, 0, 0, 99999}, {-8, 30, 0, 0, 0, 99999}}, {{16, 15, 0, 0, 0, 0}, {8, -3, 5, 0, 0, 0}, {-14, 15, 0, 0, 0, 99999}, {8, 30, 0, 0, 0, 99999}, {-8, 30, 0, 0, 0, 99999}}, {{16, 15, 0, 0, 0, 0}, {8, -3, 0, 2, 0, 0}, {-14, 15, 0, 0, 0, 99999}, {8, 30, 0, 0, 0, 99999}, {-8, 30, 0, 0, 0, 99999}}, {{16, 15, 0, 0, 0, 0}, {8, -3, 0, 0, 0, 0}, {-14, 15, 0, 0, 0, 99999}, {8, 30, 0, 0, 0, 99999}, {-8, 30, 0, 0, 0, 99999}}};
      grabPatterns = new int[][][]{{{16, 15, 0, 0, 0, 0}, {8, -3, 0, 4, 0, 0}, {-14, 15, 0, 0, 0, 99999}, {8, 30, 0, 0, 0, 99999}, {-8, 30, 0, 0, 0, 99999}}, {{16, 15, 0, 0, 0, 0}, {8, -3, 4, 0, 0, 0}, {-14, 15, 0, 0, 0, 99999}, {8, 30, 0, 0, 0, 99999}, {-8, 30, 0, 0, 0, 99999}}, {{16, 15, 0, 0, 0, 0}, {8, -3, 0, 7, -99, 0}, {-14, 15, 0, 0, 0, 99999}, {8, 30, 0, 0, 0, 99999}, {-8, 30, 0, 0, 0, 99999}}};
      walkPatterns = new int[][][]{{{0, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}}, {{20, 40, 0, 0, 0, 0}, {5, 10, 0, 0, 0, 0}, {-15, 15, 0, 0, 0, 0}, {-20, 40, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}}, {{20, 40, 0, 0, 0, 0}, {5, 10, 10, 4, 0, 0}, {-15, 15, 0, 0, 0, 0}, {-20, 40, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}}, {{20, 30, 0, 0, 0, 0}, {-2, 40, 0, 0, 0, 0}, {-15, 25, 0, 0, 0, 0}, {-20, 40, 0, 0, 0, 0}, {-10, 15, 0, 0, 0, 99999}}, {{20, 30, 0, 0, 0, 0}, {-2, 40, 0, 6, 0, 0}, {-15, 25, 0, 0, 0, 0}, {-20, 40, 0, 0, 0, 0}, {-10, 15, 0, 0, 0, 99999}}};
      walkPatternsB = new int[][][]{{{0, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}}, {{-15, 10, 0, 0, 0, 0}, {18, 24, 0, 4, 0, 0}, {-16, 10, 0, 0, 0, 0}, {0, 14, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}}, {{-15, 10, 0, 0, 0, 0}, {18, 24, 0, 0, 0, 0}, {8, 12, 0, 0, 0, 0}, {0, 14, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}}, {{-15, 10, 0, 0, 0, 0}, {18, 24, 0, 0, 0, 0}, {8, 12, 0, 4, 0, 0}, {0, 14, 0, 3, 0, 0}, {-10, 35, 0, 0, 0, 99999}}, {{-15, 10, 0, 0, 0, 0}, {18, 24, 0, 0, 0, 0}, {8, 12, 0, 1, 0, 0}, {0, 14, 0, 3, 0, 0}, {-10, 35, 0, 0, 0, 99999}}};
      idlePatterns = new int[][][]{{{0, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 0}}, {{0, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 0}}, {{5, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {-15, 40, 0, 4, 0, 0}, {-10, 35, 0, 3, 0, 0}}, {{5, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {-15, 40, 0, 1, 0, 0}, {-10, 35, 0, 3, 0, 0}}};
      kickPatterns = new int[][][]{{{2, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}}, {{2, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {5, 25, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}}, {{2, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {5, 25, 0, 4, 0, 0}, {-10, 35, 0, 0, 0, 99999}}, {{2, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {5, 25, 0, 1, 0, 0}, {-10, 35, 0, 0, 0, 99999}}};
      punchPatterns = new int[][][]{{{2, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}}, {{2, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 4, 0, 0}, {10, 35, 0, 0, 0, 0}, {-8, 30, 0, 0, 0, 99999}}, {{2, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-20, 25, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-8, 30, 0, 0, 0, 99999}}, {{2, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-20, 25, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-8, 30, 0, 4, 0, 99999}}, {{2, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-20, 25, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-8, 30, 0, 1, 0, 99999}}};
      crouchPatterns = new int[][][]{{{0, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}}, {{0, 10, 0, 0, 0, 0}, {16, 20, 0, 4, 0, 0}, {-16, 20, 0, 0, 0, 0}, {12, 25, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 0}}, {{0, 10, 0, 0, 0, 0}, {2, 25, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {12, 25, 0, 3, 0, 0}, {-10, 35, 0, 0, 0, 0}}, {{0, 10, 0, 0, 0, 0}, {2, 25, 0, 5, 0, 0}, {-16, 20, 0, 0, 0, 0}, {12, 25, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 0}}, {{0, 10, 0, 0, 0, 0}, {2, 25, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {12, 40, 0, 1, 0, 0}, {-10, 35, 0, 0, 0, 0}}};
      jumpPatterns = new int[][][]{{{0, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}}, {{0, 12, 0, 0, 0, 0}, {-5, 16, 0, 0, 0, 0}, {0, 20, 0, 0, 0, 0}, {0, 25, 0, 0, 0, 0}, {-20, 35, 0, 4, 0, 0}}, {{0, 12, 0, 0, 0, 0}, {-5, 16, 0, 4, 0, 0}, {0, 20, 0, 0, 0, 0}, {0, 25, 0, 0, 0, 0}, {-20, 35, 0, 0, 0, 99999}}, {{0, 12, 0, 0, 0, 0}, {-5, 16, 0, 4, 0, 0}, {0, 20, 0, 0, 0, 0}, {0, 25, 0, 0, 0, 0}, {-20, 35, 0, 0, 0, 99999}}};
      spinPatterns = new int[][][]{{{0, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}}, {{0, 10, 0, 0, 0, 0}, {16, 20, 0, 4, 0, 0}, {-16, 20, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}}, {{0, 30, 0, 4, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}}};
      guardPatterns = new int[][][]{{{20, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}}, {{0, 10, 0, 4, 0, 0}, {12, 18, 0, 0, 0, 0}, {-22, 38, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}}, {{0, 10, 0, 0, 0, 0}, {22, 38, 0, 4, 0, 0}, {-22, 38, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}}, {{0, 10, 0, 0, 0, 0}, {22, 38, 0, 5, 0, 0}, {-12, 18, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}}, {{0, 10, 0, 4, 0, 0}, {22, 38, 0, 0, 0, 0}, {-12, 18, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}}, {{0, 10, 0, 0, 0, 0}, {22, 38, 0, 0, 0, 0}, {-22, 38, 0, 4, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}}};
      specialPatterns = new int[][][]{{{2, 10, 0, 0, 0, 0}, {20, 20, 0, 0, 0, 0}, {-20, 20, 0, 0, 0, 0}, {15, 40, 0, 0, 0, 0}, {-15, 40, 0, 0, 0, 99999}}, {{2, 10, 2, 2, -99, 0}, {20, 20, 0, 6, -99, 0}, {-20, 20, 0, 6, -99, 0}, {15, 40, 0, 6, -99, 0}, {-15, 40, 0, 6, -99, 0}}, {{2, 10, 0, 0, 0, 0}, {20, 20, 0, 0, 0, 0}, {-20, 20, 0, 0, 0, 0}, {15, 40, 0, 0, 0, 0}, {-15, 40, 0, 0, 0, 0}}, {{2, 10, 2, 2, -99, 0}, {20, 20, 0, 6, -99, 0}, {-20, 20, 0, 6, -99, 0}, {15, 40, 0, 6, -99, 0}, {-15, 40, 0, 6, -99, 0}}};
   }

   /**
    * Creates and loads the shared SpriteData only while engine is null. engine is assigned before
    * load runs, so a load that throws leaves it set, and later calls do not retry. attackSizes is
    * rebuilt on every call.
    */
   public static final void loadTables() {
      try {
         if(engine == null) {
            engine = new SpriteData();
            engine.load("player", null);
         }
      } catch (Exception ignored) {
      }

      // Example: the first entry {-3, -28} makes animate place the sprite with spriteX 3 and
      // spriteY 28.
      attackSizes = new int[][]{{-3, -28}, {-3, -28}, {-3, -28}, {-3, -28}, {-3, -28}, {-3, -28}, {-3, -35}, {-3, -28}, {-3, -28}, {-3, -28}, {-3, -28}, {-3, -28}, {-3, -28}, {-3, -28}, {-3, -28}, {-3, -28}, {-7, -28}, {-7, -6}, {3, -29}, {5, -6}, {-8, -30}, {-8, -10}, {-8, -28}, {8, -30}, {8, -10}, {8, -28}, {-5, -70}, {-5, -70}, {-3, -69}, {-3, -69}, {-4, -68}, {-4, -68}, {-3, -65}, {-3, -65}, {-3, -66}, {-3, -66}, {-1, -70}, {-1, -70}, {-1, -68}, {-1, -68}, {-3, -66}, {-3, -66}, {-12, -6}, {-12, -33}, {-6, -9}, {-7, -31}, {5, -34}, {3, -10}, {6, -9}, {1, -32}, {-2, -28}, {-2, -28}, {-4, -34}, {-2, -28}, {-2, -28}, {-13, -27}, {-21, -27}, {-18, -30}, {-3, -37}, {-3, -37}, {-3, -37}, {-7, -49}, {-5, -37}, {-12, -41}, {6, -37}, {-8, -41}, {-6, -35}, {-8, -40}, {-4, -35}, {-3, -40}, {-3, -38}, {-3, -40}, {-15, -37}, {0, -37}, {-10, -37}, {0, -40}, {-7, -35}, {-1, -40}, {-2, -49}, {-2, -49}, {-14, -60}, {-14, -60}, {-16, -64}, {-16, -64}, {-10, -60}, {-10, -60}, {0, -58}, {6, -60}, {6, -60}, {11, -64}, {11, -64}, {8, -60}, {8, -60}, {0, -58}, {-3, -36}, {-8, -36}, {7, -40}, {0, -43}, {9, -38}, {-7, -28}, {-1, -32}, {-17, -38}, {-6, -32}, {-6, -32}, {-2, -28}, {-11, -28}, {-24, -26}, {-2, -28}, {-17, -29}, {0, -28}, {-4, -36}, {0, -40}, {-6, -38}, {-13, -32}, {5, -39}, {8, -38}, {5, -33}, {-2, -35}, {-4, -40}, {-8, -40}, {-6, -38}, {-5, -31}, {-5, -31}, {-5, -31}, {-5, -35}, {6, -63}, {11, -55}, {-9, -70}, {-4, -72}, {-5, -68}, {0, -64}, {-1, -68}, {-4, -51}, {-3, -49}, {-3, -28}, {-3, -28}, {-3, -28}, {-3, -28}, {-3, -28}, {-3, -28}, {-9, -64}, {-9, -65}, {-8, -66}, {1, -66}, {1, -64}, {1, -57}, {5, -58}, {-14, -41}, {-3, -49}};
   }

   /**
    * Raw fixed-point coordinates. idleAi's arrival test reads only x and y.
    */
   public final void setTarget(int x, int y, int z) {
      this.target[0] = x;
      this.target[1] = y;
      this.target[2] = z;
   }

   /**
    * Ends the fighter's use: update, tick and nearly every other method dereference the arrays
    * cleared here.
    */
   public final void release() {
      if(this.sprite != null) {
         this.sprite.release();
      }

      this.sprite = null;
      this.vel = null;
      this.pos = null;
      this.accel = null;
      this.target = null;
   }

   /**
    * Must run before the first animate, which reads engine.sequences and attackSizes.
    */
   public final void loadImages(Image image, Image overlay) {
      this.sprite.setImages(image, overlay);
      loadTables();
      this.sprite.animation = engine;
   }

   final int currentLevel() {
      return GameCanvas.checkIntegrity0()?0:this.level;
   }

   /**
    * Stores the build values and clears most match counters. scaleD and scaleE derive from weight,
    * so speeds change only through this call.
    */
   final void configure(byte weight, byte reach, byte height, byte aggression, byte rangeLimit, byte tier, byte bodyWidth, byte extra, String name, String label) {
      this.weight = weight;
      this.reach = reach;
      this.height = height;
      this.aggression = aggression;
      this.rangeLimit = rangeLimit;
      this.tier = tier;
      this.bodyWidth = bodyWidth;
      this.onePointShotCount = 0;
      this.twoPointShotCount = 0;
      this.onePointMadeCount = 0;
      this.twoPointMadeCount = 0;
      this.stealCount = 0;
      this.assistCount = 0;
      this.reboundCount = 0;
      this.shotBlockCount = 0;
      // Example: weight 4 gives (4 + 2) × 14000 / 12 = 7000, and the next line gives 5000.
      this.scaleD = (this.weight + 2) * 14000 / 12;
      this.scaleE = (this.weight + 2) * 10000 / 12;
   }

   /**
    * At most one of this fighter and its teamMates guards. Their calls pass false, so the
    * recursion stops after one level.
    */
   final void setGuarding(boolean guarding) {
      this.guarding = guarding;
      if(guarding) {
         for(int i = 0; i < 2; ++i) {
            this.teamMates[i].setGuarding(false);
         }
      }

   }

   final int getDistance() {
      return this.distToBasket;
   }

   /**
    * Like setGuarding: a true value clears waiting on both teamMates, and their false calls stop
    * the recursion. Only one of the three stays offered for a pass.
    */
   final void setWaiting(boolean waiting) {
      this.waiting = waiting;
      if(this.waiting) {
         for(int i = 0; i < 2; ++i) {
            this.teamMates[i].setWaiting(false);
         }
      }

   }

   final void setFrame(int frame) {
      this.frame = frame;
   }

   /**
    * Pinning target to pos stops the walk. lastPhase is left alone, so the next pursue reloads a
    * pattern only if lastPhase differs from 0.
    */
   final void reset() {
      this.phase = 0;
      this.health = 0;
      this.waitTimer = 0;
      this.idle = true;
      this.target[0] = this.pos[0];
      this.target[1] = this.pos[1];
      this.waiting = false;
   }

   final Fighter getEnemy() {
      return this.enemy;
   }

   final int getDelay() {
      return this.delay;
   }

   final void setDelay(int delay) {
      this.delay = delay;
   }

   final void setTeam(int team) {
      this.team = team;
   }

   final int getTeam() {
      return this.team;
   }

   final int getRangeLimit() {
      return this.rangeLimit;
   }

   final int getState() {
      return this.state;
   }

   final void setTeamMate(int index, Fighter fighter) {
      this.teamMates[index] = fighter;
   }

   final void setRival(int index, Fighter fighter) {
      this.rivals[index] = fighter;
   }

   final void setEnemy(Fighter enemy) {
      this.enemy = enemy;
   }

   /**
    * Kinds 2 and 3 match the values setShotKind receives for jump shots. Any other kind is
    * ignored.
    */
   final void addMadeShot(int kind) {
      if(kind == 2) {
         ++this.onePointMadeCount;
      } else if(kind == 3) {
         ++this.twoPointMadeCount;
      }

   }

   /**
    * Turning attacking on makes this the only attacker: teamMates become engaged and
    * non-attacking, and rivals become neither. Those calls pass false, so they recurse no further.
    * The engaged test reads the old engaged value, before it is updated below.
    */
   final void setAttacking(boolean attacking) {
      this.attacking = attacking;
      // When attacking is turned off, waiting survives only for an engaged fighter.
      if(!this.engaged) {
         this.waiting = false;
      }

      if(attacking) {
         this.waiting = false;
         this.engaged = attacking;

         int i;
         for(i = 0; i < 2; ++i) {
            this.teamMates[i].setEngaged(attacking);
            this.teamMates[i].setAttacking(!attacking);
         }

         for(i = 0; i < 3; ++i) {
            this.rivals[i].setEngaged(!attacking);
            this.rivals[i].setAttacking(!attacking);
         }
      }

   }

   final void setEngaged(boolean engaged) {
      this.engaged = engaged;
   }

   final void setStance(int stance) {
      this.stance = stance;
   }

   /**
    * Resetting lastPhase to -99 forces pursue to reload the pattern from the table this value
    * selects.
    */
   final void setHealth(int health) {
      this.health = health;
      this.lastPhase = -99;
   }

   final void setIdle(boolean idle) {
      this.idle = idle;
   }

   /**
    * Clearing waiting means a fighter moved to a new phase is no longer offered for a pass.
    */
   final void setPhase(int phase) {
      this.phase = phase;
      this.waiting = false;
   }

   final int getReach() {
      return this.reach;
   }

   final boolean isWaiting() {
      return this.waiting;
   }

   final boolean isBusy() {
      return this.busy;
   }

   /**
    * A grounded guard can always act, and anyone else only when idle.
    */
   final boolean canAct() {
      if(this.guarding && !this.inAirState()) {
         return true;
      } else {
         return this.idle;
      }
   }

   /**
    * True for health 15 or 17, the values that select grabPatterns and shotPatternsB in
    * loadAttack.
    */
   final boolean inAirState() {
      return GameCanvas.checkIntegrity0()?false:(this.health == 15?true:this.health == 17);
   }

   final int getX() {
      return this.pos[0];
   }

   final int getY() {
      return this.pos[1];
   }

   final int getZ() {
      return this.pos[2];
   }

   final int getSpriteX() {
      return this.spriteX;
   }

   final int getSpriteY() {
      return this.spriteY;
   }

   /**
    * Returns the next position from vel, which canAttackTarget compares between fighters.
    */
   final int getAimX() {
      return this.vel[0];
   }

   final int getAimY() {
      return this.vel[1];
   }

   final boolean isPassReceiver() {
      return this.receivingPass;
   }

   final void setCanShoot(boolean armed) {
      this.armed = armed;
   }

   final void setLevel(int level) {
      this.level = level;
   }

   final int getMode() {
      return this.mode;
   }

   final int getSide() {
      return this.side;
   }

   /**
    * vel and target equal pos afterwards, so the next commit and the next AI pass leave the
    * fighter where it was placed.
    */
   final void resetPosition() {
      this.pos[0] = this.side * startOffsets[this.level][0] << 10;
      this.pos[1] = startOffsets[this.level][1] << 10;
      this.vel[0] = this.pos[0];
      this.vel[1] = this.pos[1];
      this.target[0] = this.pos[0];
      this.target[1] = this.pos[1];
   }

   final void setPosition(int x, int y, int z) {
      this.pos[0] = x;
      this.pos[1] = y;
      this.pos[2] = z;
   }

   /**
    * aim is the facing and heading the steering direction. Guarding or force sets both at once.
    * Otherwise only the heading changes, and the facing follows at once unless a turn is in
    * progress, or later when animate's holdTimer runs out.
    */
   final void approach(int aim, int heading, boolean force) {
      if(this.guarding || force) {
         this.aimC = aim;
         this.aimB = heading;
         this.holdTimer = 8;
         this.turning = false;
      } else {
         this.aimB = heading;
         if(!this.turning) {
            this.holdTimer = 8;
            this.aimC = heading;
         }
      }

   }

   final void setSideValue(int side) {
      this.side = side;
   }

   final void setStateValue(int state) {
      this.state = state;
   }

   final Sprite getSprite() {
      return this.sprite;
   }

   final int getBodyWidth() {
      return this.bodyWidth;
   }

   /**
    * Integer halving, so bodyWidth 5 and tier 4 give 4. It scales block-help support and steal
    * odds elsewhere.
    */
   final int getCenter() {
      return (this.bodyWidth + this.tier) / 2;
   }

   /**
    * The order matters. AI runs only when clutchPhase is 0. A fighter receiving a pass is forced to
    * state 0 before input. States 1 and 12 steer accel from aimB, the launch states 8, 10, 18 and
    * 21 keep their accel, and every other state has its input cleared before integrate.
    */
   final void update(int elapsed) {
      if(GameCanvas.clutchPhase == 0) {
         // distToBasket is refreshed first because the AI and shot odds below read it.
         this.updatePlayerDist();
         // assistWindow counts down only while attacking and drops to 0 as soon as attacking ends.
         this.assistWindow = this.attacking && this.assistWindow > 0?this.assistWindow - 1:0;
         if(this.guarding && !this.inAirState()) {
            this.steerIdle();
         } else {
            this.idleAi();
         }
      }

      if(this.receivingPass) {
         this.state = 0;
      }

      if(this.state != 1 && this.state != 12) {
         if(this.state != 10 && this.state != 8 && this.state != 18 && this.state != 21) {
            this.clearInput();
         }
      } else {
         // Writes only accel[0] and accel[1] from the heading, so a jump's vertical rate is
         // untouched.
         this.directionVector(this.aimB, this.accel);
      }

      this.integrate(elapsed);
   }

   /**
    * The vel committed here was computed by the preceding update, so update must run before tick
    * for movement to show.
    */
   final void tick(int elapsed) {
      this.commitPosition();
      this.timer -= elapsed;
      if(Main.phase == 0 || GameCanvas.viewTicks % 3 == 0) {
         this.animate();
      }

      // Moving and resting states last only until this point each tick. idleAi sets state 1 again
      // on the next update if the walk continues.
      if(this.state == 1 || this.state == 0) {
         if(this.attacking) {
            this.state = 4;
         } else {
            this.state = 0;
         }
      }

   }

   /**
    * Steps the current sequence by one entry and places the sprite, and it runs the
    * frame-triggered actions through handleFrame.
    */
   final void animate() {
      int aim = this.aimC;
      int sequenceIndex;
      if(this.state < 18) {
         // States below 18 have eight directional sequences each. Example: state 3 facing 5 gives
         // (3 << 3) + 5 = 29, and state 19 gives 144 + 1 = 145.
         sequenceIndex = (this.state << 3) + aim;
      } else {
         sequenceIndex = 144 + (this.state - 18);
      }

      // Any exception, such as an index past a sequence or past attackSizes, resets frame to 0 and
      // skips the rest of this step.
      try {
         short[] sequence = engine.sequences[sequenceIndex];
         this.sprite.mirrored = false;
         this.chooseFrame();
         // The state 13 steal has no -1 end handling of its own here. It ends once frame passes
         // 23.
         if(this.state == 13 && this.frame > 23) {
            this.busy = false;
            this.state = 0;
         }

         // -1 marks a sequence end, so a frame standing on it, or one past 23, wraps to the start.
         if(sequence[this.frame] == -1 || this.frame > 23) {
            this.frame = 0;
         }

         // Fires before frameIndex changes, so a release method triggers on the frame number that
         // is about to be shown.
         this.handleFrame(this.frame);
         this.frameIndex = sequence[this.frame];
         this.spriteX = -attackSizes[this.frameIndex][0];
         if(this.state == 1 && this.sprite.mirrored) {
            this.spriteX += 10;
         }

         this.spriteY = -attackSizes[this.frameIndex][1];
         this.sprite.setScale(this.frameIndex);
         int totalGames = Main.screen.getViewX();
         int wins = Main.screen.getViewY();
         this.sprite.placeAt(this.pos[0], this.pos[1], this.pos[2], totalGames, wins);
         if(this.state == 11 && this.releasePending) {
            this.releasePending = false;
            this.tryShoot();
         }

         if(this.frame >= sequence.length) {
            this.frame = 0;
         }

         // Reaching the end marker finishes the action: busy, state 11 and state 6 fall back to 0
         // and the frame restarts.
         if(sequence[this.frame + 1] != -1) {
            ++this.frame;
         } else {
            // The end of state 15 sets jumped and sets the screen stage to 1.
            if(this.state == 15) {
               this.jumped = true;
               Main.screen.stage = 1;
            }

            // A state 7 jump holds its last frame while still above height 1000. Returning also
            // skips the aim update below.
            if(this.state == 7 && this.pos[2] > 1000) {
               return;
            }

            if(this.busy) {
               this.state = 0;
            }

            if(this.state == 11 || this.state == 6) {
               this.state = 0;
            }

            this.busy = false;
            this.frame = 0;
            this.turning = false;
         }

         // holdTimer counts animate calls. When it is spent, the facing takes the heading and any
         // turn in progress ends.
         if(this.holdTimer <= 0) {
            this.turning = false;
            this.aimC = this.aimB;
         } else {
            --this.holdTimer;
         }
      } catch (Exception ex) {
         this.frame = 0;
      }

   }

   /**
    * Chooses the sprite's state from role flags. A human engaged fighter that is not attacking
    * becomes the waiting one when no teammate waits.
    */
   final void chooseFrame() {
      if(this.guarding) {
         if(this.attacking) {
            this.sprite.setState(5);
         } else {
            this.sprite.setState(0);
         }
      } else if(this.waiting && this.isHuman && this.engaged) {
         this.sprite.setState(3);
      } else if(!this.isHuman && this.attacking) {
         this.sprite.setState(1);
      } else if(!this.enemy.guarding) {
         this.sprite.setState(-99);
      } else if(!this.guarding && !this.attacking && this.engaged) {
         this.sprite.setState(-99);
      }

      // setWaiting(true) also clears both teamMates. The loop above makes sure it runs only when
      // neither was waiting.
      if(!this.waiting && this.isHuman && this.engaged) {
         int found = 0;

         for(int i = 0; i < 2; ++i) {
            if(this.teamMates[i].waiting) {
               found = 1;
            }
         }

         if(found == 0 && !this.attacking) {
            this.setWaiting(true);
            this.sprite.setState(3);
         }
      }

   }

   /**
    * Clears only the horizontal rates, so accel[2] survives states that drop input.
    */
   final void clearInput() {
      this.accel[0] = 0;
      this.accel[1] = 0;
   }

   /**
    * Computes the next position into vel, applies gravity and, in the launch states, pins the path
    * at the centre line and the basket row. pos is not changed here.
    */
   final void integrate(int elapsed) {
      int i;
      if(this.shaking) {
         for(i = 0; i < 2; ++i) {
            // Half-rate movement while shaking. Example: accel 7000 and elapsed 50 give 175000 >>
            // 10 = 170, against 341 at full rate.
            this.vel[i] = this.pos[i] + (this.accel[i] * elapsed / 2 >> 10);
         }

         this.shakeTime -= elapsed;
         if(this.shakeTime <= 0) {
            this.shakeTime = 0;
            this.shaking = false;
         }
      } else {
         for(i = 0; i < 2; ++i) {
            this.vel[i] = this.pos[i] + (this.accel[i] * elapsed >> 10);
         }
      }

      // State 15 pins the next height at 14000, so neither gravity nor the initial accel[2] set by
      // finishSpecialDunk and finishDunk moves it.
      if(this.state == 15) {
         this.vel[2] = 14000;
      }

      if(this.state != 15) {
         this.vel[2] = this.pos[2] + (this.accel[2] * elapsed >> 10);
         // Gravity is 11000 in the launch states 10, 18 and 21 and 12000 otherwise. Example: 12000
         // × 8 × 50 >> 10 lowers accel[2] by 4687 per 50 units of elapsed.
         int gravity = this.state != 10 && this.state != 18 && this.state != 21?12000:11000;
         if(this.pos[2] > 0) {
            // A walking fighter that is off the ground before jumped is set switches to state 15
            // and keeps its x and y.
            if(this.state == 1 && !this.jumped) {
               this.state = 15;
               this.frame = 0;
               this.vel[0] = this.pos[0];
               this.vel[1] = this.pos[1];
            }

            this.accel[2] -= gravity * 8 * elapsed >> 10;
         }
      }

      // Because facingX is 1 only when starting at negative x, vel[0] × facingX > 0 means the next
      // x has crossed 0, so x is held at 0.
      if(this.state == 10 || this.state == 18 || this.state == 21) {
         if(this.vel[0] * this.facingX > 0) {
            this.vel[0] = 0;
         }

         // The y path is held at the basket row ±41984 once it would pass it in the facing
         // direction, and it is forced there while the jump is falling.
         if(this.pos[1] > 0) {
            if(this.vel[1] > 41984 && this.facingY == 1) {
               this.accel[1] = 0;
               this.vel[1] = 41984;
            } else if(this.vel[1] < 41984 && this.facingY == -1) {
               this.accel[1] = 0;
               this.vel[1] = 41984;
            }

            if(this.accel[2] < 0 && this.vel[1] != 41984) {
               this.vel[1] = 41984;
            }
         } else {
            if(this.vel[1] > -41984 && this.facingY == 1) {
               this.accel[1] = 0;
               this.vel[1] = -41984;
            } else if(this.vel[1] < -41984 && this.facingY == -1) {
               this.accel[1] = 0;
               this.vel[1] = -41984;
            }

            if(this.accel[2] < 0 && this.vel[1] != -41984) {
               this.vel[1] = -41984;
            }
         }
      }

   }

   /**
    * Moves the fighter to the position integrate computed, then clamps it to the court.
    */
   final void commitPosition() {
      if(!GameCanvas.checkIntegrity0()) {
         for(int i = 0; i < 3; ++i) {
            this.pos[i] = this.vel[i];
         }

         this.clampPos();
      }
   }

   /**
    * Only an engaged attacker on side 1 outside the special states qualifies.
    */
   final boolean isInRange() {
      if(this.engaged && this.attacking && this.side == 1) {
         if(this.state != 18 && this.state != 19 && this.state != 20 && this.state != 21) {
            int offsetX = 0 - this.pos[0];
            int offsetY = 41984 - this.pos[1];
            // The offsets are signed and tested only from above, and then the cell distance must
            // be at most 8. Example: pos (1024, 40960) gives offsets -1024 and 1024, cells -1 and
            // 1, and a squared sum of 2.
            if(offsetX < 3072 && offsetY < 3072) {
               int cellX = offsetX >> 10;
               int cellY = offsetY >> 10;
               if(Main.isqrt(cellX * cellX + cellY * cellY) > 8) {
                  return false;
               } else {
                  return true;
               }
            } else {
               return false;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * States 12 and 19 fall out of the switch, so frame 10 of either starts releaseSpecialShot. A
    * dashing state 12 keeps the base aim; otherwise it turns to the opposite direction, for example
    * 6 becomes 2.
    */
   final void handleFrame(int frameNo) {
      switch(this.state) {
      case 3:
         if(frameNo == 2) {
            this.releaseJumpShot();
         }
         return;
      case 8:
         if(frameNo == 1) {
            this.releaseLayup();
         }
         return;
      case 9:
         if(frameNo == 1) {
            this.releasePass();
         }
         return;
      case 10:
         if(frameNo == 5) {
            this.finishDunk();
         }
         return;
      case 12:
         if(frameNo == 1) {
            if(this.dashing) {
               this.aimC = this.aimA;
               this.aimB = this.aimA;
            } else {
               this.aimC = this.aimA;
               this.aimB = (this.aimA + 4) % 8;
            }
         }
         break;
      case 18:
      case 21:
         if(frameNo == 12) {
            this.finishSpecialDunk();
         }
         return;
      case 19:
         break;
      default:
         return;
      }

      if(frameNo == 10) {
         this.releaseSpecialShot();
      }

   }

   /**
    * Guard behaviour run from update. An engaged guard may set the enemy's sprite state 6, and an
    * unengaged guard blocks shots and closes on a ball carrier that is nearer its basket.
    */
   final void steerIdle() {
      if(this.engaged) {
         if(this.timer < 0 && this.canHit) {
            this.timer = 3000;
            this.measureFromOrigin();
            // The roll happens only between 6 and 25 cells from the basket at (0, 41984).
            if(this.distance > 6 && this.distance < 25) {
               int weightGap = this.weight - this.enemy.weight;
               if(weightGap > 4) {
                  weightGap = 4;
               } else if(weightGap < -5) {
                  weightGap = -5;
               }

               weightGap += 5;
               int roll = Main.nextRandom() % 100;
               // The weight gap is clamped to -5..4 and shifted to 0..9. Example: gap 9 and reach
               // 5 give a threshold of 63 + 10 = 73 that the roll must not exceed.
               if(roll <= weightGap * 7 + (this.reach << 1)) {
                  this.enemy.sprite.setState(6);
               }
            }
         }

      } else {
         if(this.enemy.getState() == 3 || this.enemy.getState() == 8 || this.enemy.getState() == 10) {
            this.jumpToBlock();
         }

         Fighter selected;
         // Both distances are measured to the basket on the carrier's side. distanceSqTo also
         // overwrites dx and dy on the carrier and on this fighter.
         if((selected = Main.screen.getBallCarrier()) != null && selected.getState() != 3 && selected.distanceSqTo(selected.side) > this.distanceSqTo(selected.side)) {
            int selectedX = selected.getX();
            int selectedY = selected.getY();
            int cellsX = Main.abs(selectedX - this.pos[0] >> 10);
            int cellsY = Main.abs(selectedY - this.pos[1] >> 10);
            int distSq = cellsX * cellsX + cellsY * cellsY;
            selected.canHit = false;
            // Under 80 squared cells, about 8.9 cells, a walking guard goes to state 6 and a free
            // one faces the carrier and enters state 5. The carrier's canHit is left true.
            if(distSq < 80) {
               if(this.state == 1) {
                  this.state = 6;
               } else if(!this.busy) {
                  this.faceToward(selected.getX(), selected.getY(), false, false);
                  this.state = 5;
               }

               selected.canHit = true;
            }
         }

      }
   }

   /**
    * hold is stored in lastAction. While it is 0, any action is applied, and afterwards only an
    * action that differs from the sprite's current state.
    */
   final void setAction(int action, int hold) {
      if(this.lastAction == 0 || action != this.sprite.getState()) {
         this.sprite.setState(action);
         this.lastAction = hold;
      }

   }

   /**
    * Normal AI step. A busy fighter only holds waitTimer at 2, and a positive delay is counted
    * down. Otherwise the ball state picks a targeting routine, and the walk toward target then
    * decides state 1 or idle.
    */
   final void idleAi() {
      if(this.busy) {
         this.waitTimer = 2;
      } else if(this.delay > 0) {
         if(this.engaged && !this.attacking) {
            this.delay = 0;
         } else {
            --this.delay;
         }

         this.tryPressure();
      } else {
         // Ball states 0, 1 and 7 chase or follow the ball, 2 and 9 face the basket at -side, and
         // 3, 5 and 8 run the pattern AI for engaged fighters or chase for the others.
         switch(Main.screen.getBallState()) {
         case 0:
            this.aimAtPlayer();
            break;
         case 1:
         case 7:
            this.followPlayer();
            break;
         case 2:
         case 9:
            this.faceToward(0, 41984 * -this.side, false, true);
            break;
         case 3:
         case 5:
         case 8:
            if(this.engaged) {
               this.pursue();
            } else {
               this.chase();
            }
            break;
         default:
            break;
         }

         int cellsX = Main.abs(this.target[0] - this.pos[0]) >> 10;
         int cellsY = Main.abs(this.target[1] - this.pos[1]) >> 10;
         // More than one cell away on either axis starts or continues a walk in state 1, facing
         // the target.
         if((cellsX > 1 || cellsY > 1) && !this.busy) {
            this.state = 1;
            this.faceToward(this.target[0], this.target[1], false, true);
            // Example: a target 3 cells across and 2 down gives 13, below a reachSq of 99999, so a
            // non-attacker whose waitTimer has run out is idle even while still walking.
            if(cellsX * cellsX + cellsY * cellsY < this.reachSq && this.waitTimer <= 0 && !this.attacking) {
               this.idle = true;
            }
         } else if(this.waitTimer <= 0) {
            this.idle = true;
         }

      }
   }

   /**
    * Engaged AI. It lowers waitTimer, keeps a human's zone current, loads a new pattern on a phase
    * change and, when free, runs the pattern's mode and the attacker's choices.
    */
   final void pursue() {
      --this.waitTimer;
      if(this.waitTimer > 0) {
         this.idle = false;
      }

      if(this.isHuman) {
         this.assignZone(this, true);
      }

      if(this.lastPhase != this.phase) {
         this.loadAttack();
      }

      if(!this.busy) {
         this.checkMode();
         this.decide();
      }

      if(this.state == 0) {
         this.faceToward(Main.screen.getBallX(), Main.screen.getBallY(), false, true);
      }

   }

   /**
    * Rows are compared with frameTable[1][1] and frameTable[4][1] and columns with the x entries
    * of frameTable rows 2 to 7, all in signed cells. Example: a row below frameTable[1][1] is zone
    * 0 whatever the column.
    */
   final void assignZone(Fighter fighter, boolean flag) {
      if(!GameCanvas.checkIntegrity0()) {
         int row = fighter.getY() >> 10;
         int column = fighter.getX() >> 10;
         if(row < GameCanvas.frameTable[1][1]) {
            fighter.zone = 0;
         } else {
            if(row < GameCanvas.frameTable[4][1]) {
               if(column < GameCanvas.frameTable[2][0]) {
                  fighter.zone = 1;
                  return;
               }

               if(column < GameCanvas.frameTable[3][0]) {
                  fighter.zone = 2;
                  return;
               }

               fighter.zone = 3;
               return;
            }

            if(column < GameCanvas.frameTable[5][0]) {
               fighter.zone = 4;
               return;
            }

            if(column < GameCanvas.frameTable[6][0]) {
               fighter.zone = 5;
               return;
            }

            if(column < GameCanvas.frameTable[7][0]) {
               fighter.zone = 6;
               return;
            }

            fighter.zone = 7;
         }

      }
   }

   /**
    * Acts on the mode loaded from the current pattern. Shooting and passing modes act only for the
    * attacker, and modes 3, 4 and 7 only for the other roles where noted.
    */
   final void checkMode() {
      if(!GameCanvas.checkIntegrity0()) {
         switch(this.mode) {
         case 1:
            if(this.attacking) {
               this.tryShoot();
            }
            break;
         case 2:
            if(this.attacking) {
               this.passTo(this.moveParam);
            }
            break;
         case 3:
            if(this.idle) {
               this.state = 5;
            }
            break;
         case 4:
            if(!this.attacking) {
               if(!this.isHuman) {
                  this.waitTimer = 2;
               }

               this.releaseAllies();
            }
            break;
         case 5:
            if(this.attacking && this.canLeap()) {
               this.tryShoot();
            }
            break;
         case 6:
            if(this.attacking) {
               if(this.canLeap()) {
                  this.tryShoot();
               } else {
                  this.passTo(this.moveParam);
               }
            }
            break;
         case 7:
            if(this.attacking) {
               this.waitTimer = 2;
               this.idle = false;
            } else {
               this.idle = true;
            }
            break;
         default:
            break;
         }

      }
   }

   /**
    * An attacker outside a special play first tries the clock and close-range shots, then, in mode
    * 0, the crowd and open-shot checks, and then, when idle, the random kick choice. A
    * non-attacker that is open offers itself for a pass.
    */
   final void decide() {
      if(this.attacking && !Main.screen.isSpecialPlay(this.team)) {
         if(this.tryDodge()) {
            return;
         }

         if(this.mode == 0) {
            if(this.tryAttack()) {
               return;
            }

            if(this.idle && this.tryKick()) {
               return;
            }
         }
      } else if(this.isOpen()) {
         this.setWaiting(true);
      }

   }

   /**
    * Runs shootIfClockLow first. lowHealthFlee is tried only when that does not shoot.
    */
   final boolean tryDodge() {
      return GameCanvas.checkIntegrity1()?false:(this.shootIfClockLow()?true:(this.lowHealthFlee()?true:false));
   }

   /**
    * A true result from isCrowded counts as acting, because it has already stopped the fighter.
    */
   final boolean tryAttack() {
      if(this.isCrowded()) {
         return true;
      } else if(this.tryShootIfOpen()) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * With a non-negative roll, 0 to 4 stop the fighter and 5 to 8 shoot. At level 0, rolls 5 to 8
    * fall through to the pass attempt that every other roll takes.
    */
   final boolean tryKick() {
      int roll = Main.nextRandom() % 20;
      switch(roll) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
         this.stopMoving();
         return true;
      case 5:
      case 6:
      case 7:
      case 8:
         if(this.level != 0) {
            this.tryShoot();
            return true;
         }
      default:
         if(this.tryPassToOpen()) {
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * (nextRandom() & 3) == 0 holds for one value in four. It reports true even when no pass
    * starts.
    */
   final boolean tryPressure() {
      if(this.attacking && this.delay > 0 && !Main.screen.isSpecialPlay(this.team) && (Main.nextRandom() & 3) == 0) {
         this.tryPassToOpen();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Counts rivals deeper along this side's axis or past 35 cells; with at most one, the fighter
    * stops and reports true.
    */
   final boolean isCrowded() {
      int ahead = 0;
      int ownDepth = this.pos[1] * this.side;

      for(int i = 0; i < 3; ++i) {
         int allyDepth = this.rivals[i].getY() * this.side;
         if(allyDepth > ownDepth || allyDepth > 35840) {
            ++ahead;
         }
      }

      if(ahead <= 1) {
         this.stopMoving();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Shoots when the shot clock, or in game type 2 the game clock, is below 3000.
    */
   final boolean shootIfClockLow() {
      if(Main.screen.shotClock < 3000 || GameCanvas.gameType == 2 && Main.screen.gameClock < 3000) {
         this.tryShoot();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Within 8 Manhattan cells of the basket it shoots if canLeap's roll allows.
    */
   final boolean lowHealthFlee() {
      if(this.distToBasket < 8 && this.canLeap()) {
         this.tryShoot();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Open means y × side is at least 13000 and every rival is at least 9 Manhattan cells away.
    */
   final boolean isOpen() {
      if(this.pos[1] * this.side < 13000) {
         return false;
      } else {
         for(int i = 0; i < 3; ++i) {
            int cellsX = Main.abs(this.pos[0] - this.rivals[i].getX()) >> 10;
            int cellsY = Main.abs(this.pos[1] - this.rivals[i].getY()) >> 10;
            // Example: a rival 5 cells across and 3 cells along is 8 away, so this fighter is not
            // open.
            if(cellsX + cellsY < 9) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Rolls above 35 shoot. Lower rolls stop the fighter and report false.
    */
   final boolean tryShootIfOpen() {
      if(!this.isOpen()) {
         return false;
      } else {
         int roll = Main.nextRandom() % 100;
         if(roll > 35) {
            this.tryShoot();
            return true;
         } else {
            // stopMoving clears idle, so decide's following idle && tryKick check does not run.
            this.stopMoving();
            return false;
         }
      }
   }

   final void loadAttack() {
      // A phase or level outside the chosen table throws here and is swallowed. lastPhase then
      // keeps its old value, so the next pursue retries the load.
      try {
         int offsetX = 0;
         int offsetY = 0;
         int[] pattern;
         switch(this.health) {
         case 0:
            pattern = walkPatterns[this.phase][this.level];
            break;
         case 1:
            pattern = walkPatternsB[this.phase][this.level];
            break;
         case 2:
            pattern = idlePatterns[this.phase][this.level];
            break;
         case 3:
            pattern = kickPatterns[this.phase][this.level];
            break;
         case 4:
            pattern = punchPatterns[this.phase][this.level];
            break;
         case 5:
            pattern = crouchPatterns[this.phase][this.level];
            break;
         case 6:
            pattern = jumpPatterns[this.phase][this.level];
            break;
         case 7:
            pattern = spinPatterns[this.phase][this.level];
            break;
         case 8:
            pattern = guardPatterns[this.phase][this.level];
            break;
         case 11:
            pattern = throwPatterns[this.phase][this.level];
            offsetY = Main.screen.getBallY();
            break;
         case 13:
            pattern = hitPatternsA[this.phase][this.level];
            break;
         case 14:
            pattern = hitPatternsB[this.phase][this.level];
            break;
         case 15:
            pattern = grabPatterns[this.phase][this.level];
            offsetY = Main.screen.getBallY();
            break;
         case 16:
            pattern = shotPatterns[this.phase][this.level];
            offsetX = Main.screen.getOutboundPos(0);
            offsetY = Main.screen.getOutboundPos(1);
            break;
         case 17:
            pattern = shotPatternsB[this.phase][this.level];
            offsetX = Main.screen.getOutboundPos(0);
            offsetY = Main.screen.getOutboundPos(1);
            break;
         default:
            pattern = specialPatterns[this.phase][this.level];
            break;
         }

         // The sign of offsetX mirrors the pattern's x. Patterns store the right-hand side only.
         int sign = 1;
         if(offsetX < 0) {
            sign = -1;
         }

         this.target[0] = sign * (pattern[0] << 10);
         this.target[1] = 1 * (pattern[1] << 10);
         this.target[1] += offsetX != 0?this.clampOffset(offsetY):0;
         // Columns 2 to 5 replace waitTimer, mode, moveParam and reachSq, which drive checkMode
         // and idleAi's arrival test.
         this.waitTimer = pattern[2];
         this.mode = pattern[3];
         this.moveParam = pattern[4];
         this.reachSq = pattern[5];
         this.lastPhase = this.phase;
         // With roundResult positive, level above 1 and active count not 5, the pattern's y target is
         // replaced with -20 cells.
         if(GameCanvas.roundResult > 0 && this.level > 1 && Main.screen.getBallState() != 5) {
            this.target[1] = -20480;
         }
      } catch (Exception ignored) {
      }
   }

   /**
    * Keeps target y plus offset inside 0..51200 by flipping the offset's sign. Example: target
    * 40960 and offset 15000 sum to 55960, so -15000 is returned.
    */
   final int clampOffset(int offset) {
      int shifted;
      return (shifted = this.target[1] + offset) < 0?-offset:(shifted > 51200?-offset:offset);
   }

   /**
    * Unengaged targeting. A level 2 escort move may take over. Otherwise, in an ordinary round or
    * for a human, the fighter moves around its enemy and faces it.
    */
   final void chase() {
      if(!this.tryApproachTarget()) {
         if(GameCanvas.roundResult <= 0 && !GameCanvas.bonusShot || this.isHuman) {
            this.moveAround();
            this.faceToward(this.enemy.getX(), this.enemy.getY(), false, true);
         } else if(this.level == 0) {
            Fighter selected = Main.screen.getBallCarrier();
            if(selected != null) {
               if(Main.screen.getBallY() > 0) {
                  Fighter other;
                  if(selected.currentLevel() == 0) {
                     other = Main.screen.getLineupPlayer(Main.screen.getCurrentSide(), 1);
                  } else {
                     other = Main.screen.getLineupPlayer(Main.screen.getCurrentSide(), 0);
                  }

                  int selectedX = selected.getX();
                  int selectedY = selected.getY();
                  int otherX = other.getX();
                  int otherY = other.getY();
                  // The target is the midpoint of the two players. Example: x values 10240 and
                  // 2048 give half 4096 plus minimum 2048, which is 6144.
                  int halfY = Main.abs(selectedY - otherY) >> 1;
                  int halfX = Main.abs(selectedX - otherX) >> 1;
                  int minX = otherX > selectedX?selectedX:otherX;
                  int minY = otherY > selectedY?selectedY:otherY;
                  this.target[1] = minY + halfY;
                  this.target[0] = minX + halfX;
               } else if(selected.currentLevel() == 0) {
                  this.setEnemy(Main.screen.getLineupPlayer(Main.screen.getCurrentSide(), 1));
                  this.moveAround();
               } else {
                  this.moveAround();
               }
            } else {
               this.moveAround();
            }
         }

      }
   }

   /**
    * Only level 2 and a carrier who is not this fighter's enemy qualify. A carrier far from its
    * basket whose enemy is delaying is shadowed from the fixed offset spot and reported true.
    */
   final boolean tryApproachTarget() {
      Fighter selected;
      if((this.level == 2 || this.level == 2) && (selected = Main.screen.getBallCarrier()) != null && selected != this.enemy && (selected.getDistance() < 8 || selected.getEnemy().getDelay() > 0)) {
         if(selected.getDistance() >= 8) {
            this.setOffsetAway();
            this.strikeIfClose(selected);
            this.faceToward(selected.getX(), selected.getY(), false, true);
            return true;
         }

         // A carrier within 8 cells is approached through moveToward, but false is returned, so
         // chase continues and moveAround replaces this target.
         this.moveToward(selected.getX(), selected.getY());
      }

      return false;
   }

   /**
    * Only an armed fighter follows. A high, falling ball sends it to the rebound point or makes it
    * jump, and any other ball is chased directly.
    */
   final void followPlayer() {
      if(this.armed) {
         if(Main.screen.getBallZ() > 33792 && Main.screen.getBallVelZ() < 0) {
            int scoreX = Main.screen.getReboundX();
            int scoreY = Main.screen.getReboundY();
            int cellsX = Main.abs(scoreX - this.pos[0] >> 10);
            int cellsY = Main.abs(scoreY - this.pos[1] >> 10);
            // Under 6 squared cells, about two cells, the fighter jumps for the ball instead of
            // walking.
            if(1 * (cellsX * cellsX + cellsY * cellsY) < 6) {
               this.jumpForBall();
            } else {
               this.target[0] = scoreX;
               this.target[1] = scoreY;
            }
         } else {
            this.target[0] = Main.screen.getBallX();
            this.target[1] = Main.screen.getBallY();
         }

         this.faceToward(Main.screen.getBallX(), Main.screen.getBallY(), false, true);
      }
   }

   /**
    * Used in ball state 0. The walk in idleAi then heads straight for the ball.
    */
   final void aimAtPlayer() {
      this.target[0] = Main.screen.getBallX();
      this.target[1] = Main.screen.getBallY();
   }

   /**
    * Jumps to block only when the other is under 80 squared cells away, farther from its basket
    * than this fighter, and in a shooting state 3, 8 or 10.
    */
   final void engageTarget(Fighter other) {
      int otherX = other.getX();
      int otherY = other.getY();
      int cellsX = Main.abs(otherX - this.pos[0] >> 10);
      int cellsY = Main.abs(otherY - this.pos[1] >> 10);
      int otherState;
      if(cellsX * cellsX + cellsY * cellsY < 80 && this.distToBasket < other.getDistance() && ((otherState = other.getState()) == 3 || otherState == 8 || otherState == 10)) {
         this.jumpToBlock();
      }

   }

   /**
    * Places the fighter between its enemy and the point (0, 21504), 5 cells from the enemy along
    * the longer axis of that gap, and clamps y to ±46080.
    */
   final void moveAround() {
      int spanX = Main.abs(this.enemy.getX() - 0);
      int spanY = Main.abs(this.enemy.getY() - 21504);
      if(spanX == 0) {
         spanX = 1;
      }

      if(spanY == 0) {
         spanY = 1;
      }

      int stepX;
      int stepY;
      // Example: enemy at (10240, 41984) gives spans 10240 and 20480, so stepY 5120 and stepX
      // 2560. The goal is (7680, 47104), clamped to y 46080.
      if(spanY > spanX) {
         stepY = 5120;
         stepX = 5120 * spanX / Main.abs(spanY);
      } else {
         stepX = 5120;
         stepY = 5120 * spanY / Main.abs(spanX);
      }

      int goalX;
      if(this.enemy.getX() > 0) {
         goalX = this.enemy.getX() - Main.abs(stepX);
      } else {
         goalX = this.enemy.getX() + Main.abs(stepX);
      }

      int goalY;
      if(this.enemy.getY() > 0) {
         goalY = this.enemy.getY() + Main.abs(stepY);
      } else {
         goalY = this.enemy.getY() + Main.abs(stepY);
      }

      if(goalY > 46080) {
         goalY = 46080;
      } else if(goalY < -46080) {
         goalY = -46080;
      }

      this.target[0] = goalX;
      this.target[1] = goalY;
      // A human level 2 fighter that is not engaged drops back to (0, -43008) while the carrier is
      // below y -30720, and may jump to block it.
      if(this.isHuman) {
         if(Main.screen.getBallCarrier() != null && !this.engaged && Main.screen.getBallCarrier().getY() < -30720 && this.level == 2) {
            this.target[0] = 0;
            this.target[1] = -43008;
            this.engageTarget(Main.screen.getBallCarrier());
         }

      } else {
         // Otherwise a non-human takes moveToward's spot and, with an attacking enemy, tries to
         // strike. An enemy in the central band |x| < 10240 and beyond 28 cells is marked
         // directly, and otherwise the goal is kept out of that band.
         if(this.stance == 0 && goalY * this.side > 0) {
            this.initOffset();
         } else {
            this.moveToward(goalX, goalY);
            if(this.enemy.attacking) {
               this.strikeIfClose(this.enemy);
            }

            if(!this.isHuman) {
               if(this.enemy.getX() > -10240 && this.enemy.getX() < 10240) {
                  if(Main.abs(this.enemy.getY()) > 28672) {
                     this.target[0] = this.enemy.getX();
                     this.target[1] = this.enemy.getY() + 1000;
                  }
               } else {
                  if(Main.abs(goalX) < 10240 && Main.abs(this.enemy.getX()) > 10240) {
                     this.target[0] = goalX < 0?-10240:10240;
                  }

                  if(Main.abs(goalY) > 28672 && Main.abs(this.enemy.getY()) > 28672) {
                     this.target[1] = this.enemy.getY();
                  }
               }
            }

         }
      }
   }

   /**
    * Maps a vector to a direction code: 0 for -x, 2 for +y, 4 for +x, 6 for -y, and odd codes for
    * diagonals. An axis wins when its size is more than twice the other's. Example: (10, 3) gives
    * 4 and (3, 4) gives 3. A zero vector falls through to 7.
    */
   final int directionOf(int deltaX, int deltaY) {
      int direction;
      if(deltaX > 0) {
         if(deltaY > 0) {
            if(Main.abs(deltaX) > 2 * Main.abs(deltaY)) {
               direction = 4;
            } else if(Main.abs(deltaY) > 2 * Main.abs(deltaX)) {
               direction = 2;
            } else {
               direction = 3;
            }
         } else if(Main.abs(deltaX) > 2 * Main.abs(deltaY)) {
            direction = 4;
         } else if(Main.abs(deltaY) > 2 * Main.abs(deltaX)) {
            direction = 6;
         } else {
            direction = 5;
         }
      } else if(deltaY > 0) {
         if(Main.abs(deltaX) > 2 * Main.abs(deltaY)) {
            direction = 0;
         } else if(Main.abs(deltaY) > 2 * Main.abs(deltaX)) {
            direction = 2;
         } else {
            direction = 1;
         }
      } else if(Main.abs(deltaX) > 2 * Main.abs(deltaY)) {
         direction = 0;
      } else if(Main.abs(deltaY) > 2 * Main.abs(deltaX)) {
         direction = 6;
      } else {
         direction = 7;
      }

      return direction;
   }

   /**
    * Takes the direction from the point toward the basket at y = -side × 41984 and places the
    * target 3/8 of a speed step past the point. Example: side 1, point (10240, 0) and scaleD 7000
    * give direction 6 and a target y of -2625.
    */
   final void moveToward(int x, int y) {
      int direction = this.directionOf(0 - x, 41984 * -this.side - y);
      int[] step = new int[2];
      this.directionVector(direction, step);
      this.target[0] = x + 3 * step[0] / 8;
      this.target[1] = y + 3 * step[1] / 8;
   }

   /**
    * A distance under 80 squared cells while closer to the goal than the other: an other in state
    * 3, 8 or 10 triggers a jump to block; otherwise it is marked hittable and this fighter enters
    * state 5, unless it is in state 6.
    */
   final boolean strikeIfClose(Fighter other) {
      int otherX = other.getX();
      int otherY = other.getY();
      int cellsX = Main.abs(otherX - this.pos[0] >> 10);
      int cellsY = Main.abs(otherY - this.pos[1] >> 10);
      int distSq = cellsX * cellsX + cellsY * cellsY;
      // canHit is cleared first, so an other out of range leaves this call unhittable.
      other.canHit = false;
      if(distSq < 80 && this.distToBasket < other.getDistance()) {
         int otherState;
         if((otherState = other.getState()) != 3 && otherState != 8 && otherState != 10) {
            other.canHit = true;
            if(this.state != 5 && this.state != 6) {
               this.state = 5;
            }
         } else {
            this.jumpToBlock();
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Under 8 cells the shot is a layup (8) or, when aggression exceeds the range, possibly a dunk
    * (10). From 8 cells on it is a jump shot (3). Example: aggression 6 at range 4 gives 10 for
    * rolls 0 to 5 and 8 for rolls 6 to 9.
    */
   final int pickShotState(int range) {
      if(range < 8) {
         if(this.aggression > range) {
            int roll;
            return (roll = Main.nextRandom() % 10) < this.aggression?10:8;
         } else {
            return 8;
         }
      } else {
         return 3;
      }
   }

   /**
    * Decides the shot outcome from a 0..99 roll against a threshold built from the score gap,
    * nearby defenders, the shot class and the shooter's skills. It reads distance from the last
    * measure, which startShot takes.
    */
   final boolean rollShotMade() {
      int roll = Main.nextRandom() % 100;
      int threshold = 0;
      int penalty = 0;
      int lead;
      // The opponent's lead raises the penalty in steps of 5 once it is over 5, over 10 and over
      // 15. The penalty lowers the threshold and so raises the chance of a make.
      if((lead = Main.screen.getTeamScore(this.enemy.getTeam()) - Main.screen.getTeamScore(this.team)) > 15) {
         penalty = 15;
      } else if(lead > 10) {
         penalty = 10;
      } else if(lead > 5) {
         penalty = 5;
      }

      int support = 0;
      int rangeX = this.isHuman?5:4;
      int rangeY = this.isHuman?5:4;

      // Each rival within the box and no farther from its basket than this fighter adds four times
      // its center to support.
      for(int i = 0; i < 3; ++i) {
         int cellsX = Main.abs(this.pos[0] - this.rivals[i].getX()) >> 10;
         int cellsY = Main.abs(this.pos[1] - this.rivals[i].getY()) >> 10;
         if(cellsX <= rangeX && cellsY <= rangeY && this.rivals[i].getDistance() <= this.distToBasket) {
            support += this.rivals[i].getCenter() * (this.isHuman?4:4);
         }
      }

      int cellX = Main.abs(this.pos[0]) >> 10;
      int cellY = Main.abs(this.pos[1]) >> 10;
      int points = zoneRows[Math.min(cellX, zoneRows.length - 1)] < cellY && this.distance <= 27?2:3;
      // Non-humans get a bonus of 1 on threes and 4 otherwise, which lowers the skill value and so
      // raises the threshold.
      int bonus = this.isHuman?0:(points == 3?1:4);
      switch(this.state) {
      case 3:
         if(points == 3) {
            threshold = this.scoreMove(this.height - 2 - bonus, 22, support) - penalty;
            break;
         }

         threshold = this.scoreMove(this.reach - bonus, 8, support) - penalty;
         break;
      case 8:
         threshold = (10 - this.reach - bonus) * 2 - penalty;
         break;
      default:
         break;
      }

      // A make needs the roll above the threshold. Example: state 8, reach 6, non-human, class 2
      // and no lead give (10 - 6 - 4) × 2 = 0, so any roll above 0 scores. A state with no case
      // keeps threshold 0.
      if(roll > threshold) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Beyond 30 cells it adds 80. Example: skill 5, support 8 and distance 31 give 80 + 30 + 8 =
    * 118, which a roll of at most 99 cannot exceed.
    */
   final int scoreMove(int skill, int range, int support) {
      return (this.distance > 30?80:0) + (10 - skill) * 6 + support;
   }

   /**
    * Measures from the basket and sums help from rivals within 3 cells on both axes that are
    * farther from their basket. It fails outright past 27 cells.
    */
   final boolean canLeap() {
      int roll = Main.nextRandom() % 100;
      this.measureFromOrigin();
      int support = 0;

      for(int i = 0; i < 3; ++i) {
         int cellsX = Main.abs(this.pos[0] - this.rivals[i].getX()) >> 10;
         int cellsY = Main.abs(this.pos[1] - this.rivals[i].getY()) >> 10;
         if(cellsX < 4 && cellsY < 4 && this.distToBasket < this.rivals[i].getDistance()) {
            support += this.rivals[i].getCenter() * 4;
         }
      }

      // Every distance up to 27 uses the same scoreMove(height - 2, 22, support). Level 0 adds 20,
      // which makes a true result less likely.
      if(this.distance > 27) {
         return false;
      } else {
         int score;
         if(this.distance > 22) {
            score = this.scoreMove(this.height - 2, 22, support);
         } else if(this.distance > 22) {
            score = this.scoreMove(this.height - 2, 22, support);
         } else {
            score = this.scoreMove(this.height - 2, 22, support);
         }

         if(roll > score + (this.level == 0?20:0)) {
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Goal point for the dunk jumps: y 39984, with x pulled to ±1000 once the fighter is more than
    * 2000 off centre. It writes dx, dy and distance like measureFromOrigin.
    */
   final void measureFromCenter() {
      int goalY = 39984;
      int goalX = 0;
      if(this.pos[0] > 2000) {
         goalX = 1000;
      } else if(this.pos[0] < -2000) {
         goalX = -1000;
      }

      this.dx = goalX - this.pos[0];
      this.dy = goalY - this.pos[1];
      int cellX = this.dx >> 10;
      int cellY = this.dy >> 10;
      this.distance = Main.isqrt(cellX * cellX + cellY * cellY);
   }

   /**
    * Writes the shared dx, dy and distance fields. releaseJumpShot and releaseSpecialShot read them
    * later, and distanceSqTo also writes dx and dy, so any call made between a measure and a throw
    * changes the shot vector.
    */
   final void measureFromOrigin() {
      this.dx = 0 - this.pos[0];
      this.dy = 41984 - this.pos[1];
      int cellX = this.dx >> 10;
      int cellY = this.dy >> 10;
      this.distance = Main.isqrt(cellX * cellX + cellY * cellY);
   }

   /**
    * Squared cell distance to the basket at sideSign × 41984, overwriting dx and dy. Example: pos
    * (0, 30720) and sign 1 give 11 × 11 = 121.
    */
   final int distanceSqTo(int sideSign) {
      this.dx = 0 - this.pos[0];
      this.dy = sideSign * 41984 - this.pos[1];
      int cellX = this.dx >> 10;
      int cellY = this.dy >> 10;
      return cellX * cellX + cellY * cellY;
   }

   /**
    * Engaged fighters measure to the basket at side × 41984 and others to the opposite one.
    * Example: pos (5120, 30720), side 1 and engaged give 5 + 11 = 16.
    */
   final int updatePlayerDist() {
      int cellsX = Main.abs(0 - this.pos[0]) >> 10;
      int cellsY;
      if(this.engaged) {
         cellsY = Main.abs(this.side * 41984 - this.pos[1]) >> 10;
      } else {
         cellsY = Main.abs(-this.side * 41984 - this.pos[1]) >> 10;
      }

      this.distToBasket = cellsX + cellsY;
      return this.distToBasket;
   }

   /**
    * Undoes the +1 that the pass pickers add at or above level. Example: at level 0, pick 1
    * becomes index 0 and pick 2 becomes index 1.
    */
   final int clampIndex(int index) {
      return GameCanvas.checkIntegrity1()?0:(index > this.level?index - 1:index);
   }

   /**
    * Writes a rate for each code 0 to 7 that matches directionOf's codes, scaleD on an axis and
    * scaleE per axis on a diagonal. Any other code leaves out untouched.
    */
   final void directionVector(int direction, int[] out) {
      switch(direction) {
      case 0:
         out[0] = -1 * this.scaleD;
         out[1] = 0 * this.scaleD;
         break;
      case 1:
         out[0] = -1 * this.scaleE;
         out[1] = 1 * this.scaleE;
         break;
      case 2:
         out[0] = 0 * this.scaleD;
         out[1] = 1 * this.scaleD;
         break;
      case 3:
         out[0] = 1 * this.scaleE;
         out[1] = 1 * this.scaleE;
         break;
      case 4:
         out[0] = 1 * this.scaleD;
         out[1] = 0 * this.scaleD;
         break;
      case 5:
         out[0] = 1 * this.scaleE;
         out[1] = -1 * this.scaleE;
         break;
      case 6:
         out[0] = 0 * this.scaleD;
         out[1] = -1 * this.scaleD;
         break;
      case 7:
         out[0] = -1 * this.scaleE;
         out[1] = -1 * this.scaleE;
      }

   }

   /**
    * The cone accepts directions within one step of the given one. A turn of ±7 counts as
    * adjacent, so 7 and 0 neighbour each other. Teammates in mode 3 are ignored; if none is in the
    * cone, the nearest counts, and if all are in mode 3, teamMates[0] is returned.
    */
   final Fighter findNearest(boolean byDirection, int direction, int originX, int originY) {
      int bestDist = 99999;
      int bestIndex = 0;
      boolean fallback = true;
      if(byDirection) {
         for(int i = 0; i < 2; ++i) {
            if(this.teamMates[i].getMode() != 3) {
               int cellX = this.teamMates[i].getX() - originX >> 10;
               int cellY = this.teamMates[i].getY() - originY >> 10;
               int turn;
               int distSq;
               if(((turn = this.directionOf(cellX, cellY) - direction) < 2 && turn > -2 || turn > 6 || turn < -6) && (distSq = cellX * cellX + cellY * cellY) < bestDist) {
                  bestIndex = i;
                  bestDist = distSq;
                  fallback = false;
               }
            }
         }
      }

      if(fallback) {
         for(int i = 0; i < 2; ++i) {
            if(this.teamMates[i].getMode() != 3) {
               int cellX = this.teamMates[i].getX() - originX >> 10;
               int cellY = this.teamMates[i].getY() - originY >> 10;
               int distSq;
               if((distSq = cellX * cellX + cellY * cellY) < bestDist) {
                  bestIndex = i;
                  bestDist = distSq;
               }
            }
         }
      }

      return this.teamMates[bestIndex];
   }

   /**
    * A teammate in mode 3 is never chosen. Otherwise it qualifies when this fighter is on its
    * negative half or the teammate is on its positive half.
    */
   final boolean isFacingThreat(int index) {
      return this.teamMates[index].getMode() != 3 && (this.pos[1] * this.side < 0 || this.teamMates[index].getY() * this.side > 0);
   }

   /**
    * The result can be null when neither the roll nor the facing checks select anyone;
    * passTo(-99) then returns without grabbing.
    */
   final Fighter pickPassReceiver() {
      int[] order = new int[2];

      int i;
      for(i = 0; i < 2; ++i) {
         order[i] = i;
      }

      // Sorts the two indices by reach, highest first. Example: reaches 3 and 7 give order {1, 0}.
      for(i = 0; i < 2; ++i) {
         for(int j = 0; j < 1; ++j) {
            if(this.teamMates[order[j]].getReach() < this.teamMates[order[j + 1]].getReach()) {
               int saved = order[j];
               order[j] = order[j + 1];
               order[j + 1] = saved;
            }
         }
      }

      int roll;
      if((roll = Main.nextRandom() % 100) > 60 && this.isFacingThreat(order[0])) {
         return this.teamMates[order[0]];
      } else if(roll > 30 && this.isFacingThreat(order[1])) {
         return this.teamMates[order[1]];
      } else if(roll > 10 && this.isFacingThreat(order[1])) {
         return this.teamMates[order[1]];
      } else {
         return roll > 0 && this.isFacingThreat(order[1])?this.teamMates[order[1]]:null;
      }
   }

   /**
    * blockTried latches on the first call, so later calls return false until it is cleared
    * elsewhere, including when this call throws nothing.
    */
   final boolean tryBlockShot() {
      int roll = Main.nextRandom() % 10;
      if(GameCanvas.blockTried) {
         return false;
      } else {
         GameCanvas.blockTried = true;
         // A three-point shot is tipped on rolls 0 and 1 and is otherwise left alone.
         if(Main.screen.getShotKind() == 3 && roll < 2) {
            this.tipShot();
            return true;
         } else if(Main.screen.getShotKind() == 3) {
            return false;
         } else {
            // In ball state 9 the limit is 10 - tier capped at 8. Example: tier 3 gives limit 7,
            // so rolls 7 to 9 swat.
            if(Main.screen.getBallState() == 9) {
               int limit = 10 - this.tier;
               if(limit > 8) {
                  limit = 8;
               }

               if(roll + 1 > limit) {
                  this.swatShot();
                  return true;
               }
            } else if(roll > 10 - this.tier) {
               this.swatShot();
               return true;
            } else if(roll > 10 - this.tier - 1) {
               this.tipShot();
               return true;
            }

            return false;
         }
      }
   }

   /**
    * Reacts to an opposing fighter outside special plays whose next position is within 3072 on
    * both axes and lies near this fighter's heading. The threat is recorded even when the test
    * fails.
    */
   final boolean canAttackTarget(Fighter threat) {
      int ownX = this.vel[0];
      int threatX = threat.getAimX();
      this.threat = threat;
      if(threat.getTeam() != this.team && !Main.screen.isSpecialPlay(this.team) && !Main.screen.isSpecialPlay(threat.getTeam())) {
         if(ownX + 3072 >= threatX && ownX - 3072 <= threatX) {
            int ownY = this.vel[1];
            int threatY = threat.getAimY();
            if(ownY + 3072 >= threatY && ownY - 3072 <= threatY) {
               int turn;
               // Turn values -1 to 1, and those of 6 or more in size across the 7-to-0 wrap, count
               // as near the heading.
               if((turn = this.directionOf(threatX - ownX, threatY - ownY) - this.aimB) < 2 && turn > -2 || turn >= 6 || turn <= -6) {
                  this.reactTo(threat);
                  return true;
               }
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Lets the fighter catch or block the ball when it is close. Ball states 0, 2, 5, 6, 8 and 9
    * are eligible, and fighters that are passing, shooting or dunking never touch it.
    */
   final boolean checkBallContact() {
      int activeCount;
      if((activeCount = Main.screen.getBallState()) != 0 && activeCount != 6 && activeCount != 5 && activeCount != 8 && activeCount != 2 && activeCount != 9 || this.state == 9 || this.state == 10 || this.state == 18 || this.state == 21 || this.state == 8 || this.state == 3) {
         return false;
      } else if(activeCount == 5 && (this.level != 1 || !Main.screen.isSpecialPlay(this.team) || !this.engaged)) {
         return false;
      } else if(activeCount == 6 && !this.receivingPass) {
         return false;
      } else {
         int ballX = Main.screen.getBallX();
         int ballY = Main.screen.getBallY();
         int ballZ = Main.screen.getBallZ();
         // The fighter's ±3072 box must overlap the ball's ±512 box, so centres closer than 3584
         // on both axes touch.
         if(this.pos[0] + 3072 > ballX - 512 && this.pos[0] - 3072 < ballX + 512) {
            if(this.pos[1] + 3072 > ballY - 512 && this.pos[1] - 3072 < ballY + 512) {
               if(this.state == 16) {
                  // A block jumper reaches 92160 above its height and only tries while the ball is
                  // still rising. It reports false after trying.
                  if(this.pos[2] + 92160 > ballZ - 512 && Main.screen.getBallVelZ() > 0) {
                     this.tryBlockShot();
                  }
               } else if(this.pos[2] + 28672 > ballZ - 512 && this.pos[2] - 28672 < ballZ - 512) {
                  this.assistWindow = 12;
                  this.catchBall();
                  return true;
               }
            }

            return false;
         } else {
            return false;
         }
      }
   }

   /**
    * Limits x to ±95256, or ±28672 during this team's special play, and y to ±51200 (50 cells).
    * Height never goes below 0.
    */
   final void clampPos() {
      int limitX = 95256;
      int limitY = 51200;
      if(Main.screen.isSpecialPlay(this.team)) {
         limitX = 28672;
         limitY = 51200;
      }

      if(this.pos[2] < 0) {
         this.pos[2] = 0;
      }

      if(Main.abs(this.pos[0]) > limitX) {
         if(this.pos[0] > 0) {
            this.pos[0] = limitX;
         } else {
            this.pos[0] = -limitX;
         }
      }

      if(Main.abs(this.pos[1]) > limitY) {
         if(this.pos[1] > 0) {
            this.pos[1] = limitY;
         } else {
            this.pos[1] = -limitY;
         }
      }

   }

   /**
    * With the absolute roll, 7 to 9 of ten outcomes let other try to steal. It reports true even
    * when that steal fails.
    */
   final boolean tryStealBy(Fighter other) {
      if(Main.abs(Main.nextRandom() % 10) > 6) {
         other.trySteal();
         return true;
      } else {
         return false;
      }
   }

   /**
    * A busy or airborne fighter reports true without acting. An attacker shoots, and a
    * non-attacker jumps for the ball in states 0, 1 and 7, handing the jump to armed teammates
    * when it is not armed itself in state 1.
    */
   final boolean tryShootOrJump() {
      int activeCount = Main.screen.getBallState();
      if(!this.busy && !this.inAirState()) {
         if(this.attacking) {
            this.tryShoot();
         } else {
            if(activeCount != 1 && activeCount != 0 && activeCount != 7) {
               return false;
            }

            if(activeCount == 1 && !this.armed) {
               for(int i = 0; i < 2; ++i) {
                  if(this.teamMates[i].armed) {
                     this.teamMates[i].jumpForBall();
                  }
               }
            } else {
               this.jumpForBall();
            }
         }

         return true;
      } else {
         return true;
      }
   }

   /**
    * A waiting opponent at index i maps to i + 1 when i is at or above this level, and clampIndex
    * in passTo maps it back. Example: at level 0, i = 1 becomes pick 2, then index 1. If
    * nobody waits, pick stays -999 and the nearest opponent is receivingPass.
    */
   final void passToTeammate() {
      if(this.busy) {
         return;
      }

      if(this.inAirState() && this.mode != 7) {
         return;
      }

      if(this.attacking) {
         int pick = -999;
         int i = 0;

         while(i < 2) {
            if(!this.teamMates[i].isWaiting()) {
               ++i;
               continue;
            }

            this.teamMates[i].notifyEnemy();
            if(i >= this.level) {
               pick = i + 1;
            } else {
               pick = i;
            }
            break;
         }

         if(pick >= 0) {
            pick %= 3;
         }

         this.passTo(pick);
      }
   }

   /**
    * When the enemy's sprite is active, the enemy tries to steal, its sprite state is reset and
    * this fighter tries a guard break.
    */
   final void checkSpecial(boolean flag) {
      if(!GameCanvas.checkIntegrity1()) {
         if(this.enemy != null && this.engaged) {
            if(this.enemy.sprite.active) {
               if(this.enemy.sprite.active) {
                  this.enemy.trySteal();
               }

               this.enemy.sprite.setState(-99);
               this.startGuardBreak();
            }
         }
      }
   }

   /**
    * Starts the state 20 sequence, and busy blocks other actions until it ends.
    */
   final void startSpecialSteal() {
      this.setStateValue(20);
      this.frame = 0;
      this.busy = true;
   }

   /**
    * Kinds 2 and 3 both use state 19. Any other kind keeps the current state, and resetAim then
    * adds recoil only for 19.
    */
   final void startSpecialShot(int kind) {
      if(kind == 2) {
         this.setStateValue(19);
      } else if(kind == 3) {
         this.setStateValue(19);
      }

      this.resetAim();
      this.frame = 0;
      this.busy = true;
   }

   /**
    * Kind 4 uses state 18 and kind 5 uses state 21. The launch is applied whatever the kind, and
    * frame 12 of either state finishes the dunk.
    */
   final void startSpecialDunk(int kind) {
      if(kind == 4) {
         this.setStateValue(18);
      } else if(kind == 5) {
         this.setStateValue(21);
      }

      this.jumpForSpecialDunk();
      this.frame = 0;
      this.busy = true;
   }

   /**
    * A non-human passes on behalf of each attacking teammate, and then this fighter offers itself
    * for a pass.
    */
   final void releaseAllies() {
      if(!this.isHuman) {
         for(int i = 0; i < 2; ++i) {
            if(this.teamMates[i].attacking) {
               this.teamMates[i].passTo(this.level);
            }
         }
      }

      this.setWaiting(true);
   }

   /**
    * Marking a receiver clears the mark on every teammate and rival, so at most one of the group is
    * receivingPass.
    * lastPasser is kept only while receivingPass is true.
    */
   final void setPassReceiver(boolean receivingPass, Fighter lastPasser) {
      this.receivingPass = receivingPass;
      if(this.receivingPass) {
         this.lastPasser = lastPasser;

         int i;
         for(i = 0; i < 2; ++i) {
            this.teamMates[i].setPassReceiver(false, null);
         }

         for(i = 0; i < 3; ++i) {
            this.rivals[i].setPassReceiver(false, null);
         }
      }

   }

   /**
    * Requires chosen to be set, which passTo does. releasePass fires on frame 1 of state 9.
    */
   final void startPass() {
      if(!GameCanvas.checkIntegrity0()) {
         this.chosen.setPassReceiver(true, this);
         this.state = 9;
         this.frame = 0;
         this.busy = true;
         this.faceToward(this.chosen.getX(), this.chosen.getY(), true, true);
      }
   }

   /**
    * Throws a flat pass toward chosen from height 20480 in ball state 6, the state that only the
    * marked receiver may catch.
    */
   final void releasePass() {
      if(this.attacking) {
         int offsetX = this.chosen.getX() - this.pos[0];
         int offsetY = this.chosen.getY() - this.pos[1];
         int cellX = offsetX >> 10;
         int cellY = offsetY >> 10;
         // More cells mean more steps. Example: with steps 4, an offset of 14336 gives 14336 / 4 ×
         // 8 = 28672.
         int steps = 2 + Main.isqrt(cellX * cellX + cellY * cellY) / 7;
         int startX = this.pos[0];
         int startY = this.pos[1];
         int velX = offsetX / steps * 8;
         int velY = offsetY / steps * 8;
         Main.screen.setBallVelocity(velX, velY, 0);
         Main.screen.setBallPosition(startX, startY, 20480);
         Main.screen.setBallTarget(null);
         Main.screen.setBallState(6);
         this.attacking = false;
         this.faceToward(this.chosen.getX(), this.chosen.getY(), true, true);
      }

   }

   /**
    * Only a free fighter with side other than -1 starts a shot.
    */
   final void tryShoot() {
      if(this.busy) {
         return;
      }

      if(this.side == -1) {
         return;
      }

      this.startShot();
   }

   /**
    * -99 picks a weighted receiver and -999 the nearest teammate in the facing cone. Other values
    * are pick indices undone by clampIndex.
    */
   final void passTo(int choice) {
      if(this.busy) {
         return;
      }

      if(!this.attacking) {
         return;
      }

      if(choice == -99) {
         this.chosen = this.pickPassReceiver();
         if(this.chosen == null) {
            return;
         }
      } else if(choice == -999) {
         this.chosen = this.findNearest(true, this.aimC, this.pos[0], this.pos[1]);
      } else {
         int index = this.clampIndex(choice);
         this.chosen = this.teamMates[index];
         // A pass from the positive half to a teammate on the negative half is refused.
         if(this.pos[1] * this.side > 0 && this.chosen.getY() * this.side < 0) {
            return;
         }
      }

      this.startPass();
   }

   /**
    * Tries to strip a carrier within 80 squared cells. The steal animation starts either way, and
    * a failure leaves a delay equal to the carrier's body width.
    */
   final boolean trySteal() {
      if(!this.busy && !Main.screen.isSpecialPlay(this.enemy.getTeam())) {
         Fighter selected;
         if((selected = Main.screen.getBallCarrier()) == null) {
            return false;
         }

         int selectedX = selected.getX();
         int selectedY = selected.getY();
         int cellsX = Main.abs(selectedX - this.pos[0] >> 10);
         int cellsY = Main.abs(selectedY - this.pos[1] >> 10);
         if(cellsX * cellsX + cellsY * cellsY > 80) {
            return false;
         }

         int roll = Main.nextRandom() % 10;
         int selectedWidth = selected.getBodyWidth();
         int chance = 6 - this.getCenter() + selectedWidth;
         this.target[0] = this.pos[0];
         this.target[1] = this.pos[1];
         this.state = 13;
         this.frame = 0;
         this.busy = true;
         // Example: center 4 and carrier width 3 give 5, so a carrier on the positive half and 20
         // or more from its basket is stripped on rolls 6 to 9. A carrier on the other half needs
         // rolls above 7.
         if(roll > chance + (selected.getY() * this.side > 0?0:2) + (selected.getDistance() < 20?-2:0)) {
            Main.screen.addTeamStat(this.enemy.getTeam(), 1);
            Main.screen.setTurnoverPending(this.enemy.getTeam(), true);
            Main.screen.stage = 3;
            ++this.stealCount;
            Main.screen.addEnergy(this.team, 10);
            this.catchBall();
            this.busy = true;
         } else {
            this.setDelay(selectedWidth);
         }

         return true;
      }

      return false;
   }

   /**
    * Pinning the target to the current position keeps idleAi from walking during the jump to block.
    */
   final void jumpToBlock() {
      if(this.busy) {
         return;
      }

      this.target[0] = this.pos[0];
      this.target[1] = this.pos[1];
      this.state = 16;
      this.frame = 0;
      this.busy = true;
      this.setRecoil();
   }

   /**
    * Only within 80 squared cells of the ball, or while guarding, does it start the state 7 jump.
    * animate holds that jump's last frame until landing.
    */
   final void jumpForBall() {
      if(GameCanvas.checkIntegrity1()) {
         return;
      }

      if(this.busy) {
         return;
      }

      int ballX = Main.screen.getBallX();
      int ballY = Main.screen.getBallY();
      int cellsX = Main.abs(this.pos[0] - ballX >> 10);
      int cellsY = Main.abs(this.pos[1] - ballY >> 10);
      if(cellsX * cellsX + cellsY * cellsY < 80 || this.guarding) {
         this.target[0] = this.pos[0];
         this.target[1] = this.pos[1];
         this.state = 7;
         this.frame = 0;
         this.busy = true;
         this.setRecoil();
      }

   }

   /**
    * Only the ball holder tries it. Example: bodyWidth 3 against a threat center of 4 gives 7, so
    * rolls 8 and 9 succeed for a fighter that is not guarding.
    */
   final void startGuardBreak() {
      if(!this.attacking) {
         return;
      }

      int roll = Main.nextRandom() % 10;
      int threatCenter = this.threat != null?this.threat.getCenter():0;
      int chance = 6 - this.bodyWidth + threatCenter;
      // State 12 and frame 0 are set before the cooldown check, so a blocked non-human still
      // switches state without becoming busy.
      this.state = 12;
      this.frame = 0;
      Fighter other = this.threat != null?this.threat:this.enemy;
      if(!this.isHuman && Main.screen.stealCooldown > 0) {
         return;
      }

      if(!this.guarding) {
         Main.screen.stealCooldown = 600;
      }

      // A guard always succeeds. Success keeps busy and aims at the basket, and it stops the
      // fighter on its positive half.
      if(roll > chance && !this.guarding || this.guarding) {
         this.busy = true;
         this.dashing = true;
         this.computeAimBase();
         if(this.pos[1] * this.side > 0) {
            this.stopMoving();
         }

         if(this.guarding) {
            other.setAction(-99, 0);
         }
      } else {
         // A failed break returns to state 4 and sets the other's frame to 6.
         this.busy = false;
         this.state = 4;
         this.frame = 0;
         this.dashing = false;
         other.setFrame(6);
      }
   }

   /**
    * State 8 keeps two thirds of the heading vector, for example 7000 becomes 4666. When
    * meterActive is set, a tick in 950..1350 of each 2000 forces state 10 and any other tick forces
    * 8. Main.phase &= -2 clears the lowest bit.
    */
   final void startShot() {
      this.measureFromOrigin();
      this.state = this.pickShotState(this.distance);

      // target and vel equal pos, so neither the walk nor the next commit moves the shooter except
      // through the accel set below.
      for(int i = 0; i < 2; ++i) {
         this.target[i] = this.pos[i];
         this.vel[i] = this.pos[i];
      }

      if(GameCanvas.meterActive) {
         GameCanvas.meterActive = false;
         GameCanvas.timedShot = true;
         Main.phase &= -2;
         int tick = GameCanvas.meterTime % 2000;
         GameCanvas.perfectTiming = tick >= 950 && tick <= 1350;
         if(GameCanvas.perfectTiming) {
            this.state = 10;
         } else {
            this.state = 8;
         }
      }

      // A jump shot gets vertical recoil, a layup also keeps two thirds of the heading, and a dunk
      // takes its launch from jumpForDunk.
      switch(this.state) {
      case 3:
         this.setRecoil();
         break;
      case 8:
         this.directionVector(this.aimB, this.accel);
         this.accel[0] = 2 * this.accel[0] / 3;
         this.accel[1] = 2 * this.accel[1] / 3;
         this.setRecoil();
         break;
      case 10:
         this.jumpForDunk();
      }

      // Forced full turn toward the basket on this side, so the shot faces it at once.
      this.faceToward(0, 41984 * this.side, true, true);
      this.busy = true;
      this.frame = 0;
   }

   /**
    * This relies on dx, dy and distance from the last measure, which startShot takes before
    * choosing state 3. Example: distance 20 gives steps = 9 + 5 = 14 and velZ = -714·8 +
    * 12000·14/2 = 78288. Dividing before the ·8 drops the remainder.
    */
   final void releaseJumpShot() {
      if(this.attacking) {
         int steps = 9 + this.distance / 4;
         int startX = this.pos[0];
         int startY = this.pos[1];
         int startZ = this.pos[2] + 4000 + (this.spriteY << 10);
         int velX = this.dx / steps * 8;
         int velY = this.dy / steps * 8;
         int velZ = -10000 / steps * 8 + 12000 * steps / 2;
         boolean outcome = this.rollShotMade();
         Main.screen.setBallVelocity(velX, velY, velZ);
         Main.screen.setBallPosition(startX, startY, startZ);
         Main.screen.setBallTarget(null);
         Main.screen.setBallState(2);
         Main.screen.setBallDead(outcome);
         Main.screen.setHighlightShot(this.distance > 22);
         int cellX = Main.abs(startX) >> 10;
         int cellY = Main.abs(startY) >> 10;
         // The same 2-or-3 classification as rollShotMade. A 3 counts as a two-point shot and sets
         // team 3; a 2 counts as a one-point shot and sets team 2.
         int points = zoneRows[Math.min(cellX, zoneRows.length - 1)] < cellY && this.distance <= 27?2:3;
         // An assist is credited only on a made shot inside the window after a pass.
         if(outcome && this.assistWindow > 0 && this.lastPasser != null) {
            this.lastPasser.addAssist();
         }

         if(points >= 3) {
            Main.screen.setShotKind(3);
            ++this.twoPointShotCount;
         } else {
            Main.screen.setShotKind(2);
            ++this.onePointShotCount;
         }

         this.attacking = false;
         Main.screen.queueEvent(81);
      }
   }

   final void addAssist() {
      ++this.assistCount;
   }

   final void addRebound() {
      ++this.reboundCount;
   }

   /**
    * Launches toward the point measureFromCenter finds, in 5 steps with a fixed vertical rate of
    * 37324. facingX and facingY are recorded for integrate's pins.
    */
   final void jumpForDunk() {
      this.faceToward(0, 41984 * this.side, true, true);
      this.measureFromCenter();
      // Example: pos (5120, 30720) gives dx -4120 and dy 9264, so accel is -824 × 8 = -6592 and
      // 1852 × 8 = 14816.
      int velX = this.dx / 5 * 8;
      int velY = this.dy / 5 * 8;
      int velZ = 9824 + 27500;
      this.accel[0] = velX;
      this.accel[1] = velY;
      this.accel[2] = velZ;
      if(this.pos[1] < 0) {
         if(this.pos[1] > -41984) {
            this.facingY = 1;
         } else {
            this.facingY = -1;
         }
      } else if(this.pos[1] < 41984) {
         this.facingY = 1;
      } else {
         this.facingY = -1;
      }

      if(this.pos[0] < 0) {
         this.facingX = 1;
      } else {
         this.facingX = -1;
      }

      this.turning = true;
      Main.screen.queueEvent(82);
   }

   /**
    * The ball is attached to this fighter, and setAttacking also updates both teamMates and
    * rivals.
    */
   final void catchBall() {
      int ballX = Main.screen.getBallX();
      int ballY = Main.screen.getBallY();
      this.state = 11;
      this.frame = 0;
      this.faceToward(ballX, ballY, true, true);
      Main.screen.setBallTarget(this);
      this.setAttacking(true);
   }

   final void finishDunk() {
      if(this.attacking) {
         this.turning = false;
         this.faceToward(0, this.side * '\ua400', true, true);
         this.state = 15;
         this.frame = 0;
         this.busy = true;
         this.jumped = false;
         ++this.twoPointShotCount;
         // integrate ignores accel[2] in state 15, so this value counts only once that state ends.
         this.accel[2] = 1;
         Main.screen.setShotKind(3);
         Main.screen.setBallTarget(null);
         Main.screen.setBallState(10);
         Main.screen.setBallPosition(0, '\ua400', 409600);
         Main.screen.setHighlightShot(true);
         this.attacking = false;
         GameCanvas.timedShot = false;
         Main.screen.queueEvent(86);
      }

   }

   /**
    * velZ aims the arc at height 72704 (71 cells) from the release height. Example: startZ 0 and
    * steps 13 give 72704/13·8 + 78000 = 44736 + 78000 = 122736. When timedShot is set, the decided
    * outcome is replaced by perfectTiming.
    */
   final void releaseLayup() {
      if(this.attacking) {
         this.measureFromOrigin();
         int steps = 8 + this.distance / 4;
         int startX = this.pos[0];
         int startY = this.pos[1];
         int startZ = this.pos[2] + (this.spriteY << 10);
         int velX = this.dx / steps * 8;
         int velY = this.dy / steps * 8;
         int velZ = (72704 - startZ) / steps * 8 + 12000 * steps / 2;
         boolean outcome = this.rollShotMade();
         if(GameCanvas.timedShot) {
            outcome = GameCanvas.perfectTiming;
         }

         Main.screen.setShotKind(2);
         Main.screen.setBallVelocity(velX, velY, velZ);
         Main.screen.setBallPosition(startX, startY, startZ);
         Main.screen.setBallTarget(null);
         Main.screen.setBallState(2);
         Main.screen.setBallDead(outcome);
         Main.screen.setHighlightShot(false);
         ++this.onePointShotCount;
         this.attacking = false;
         GameCanvas.timedShot = false;
      }
   }

   /**
    * Example: level 2 on side 1 gives a target of (10240, 30720).
    */
   final void initOffset() {
      this.target[0] = -this.side * jumpOffsets[this.level][0] << 10;
      this.target[1] = jumpOffsets[this.level][1] << 10;
   }

   /**
    * Measures for releaseSpecialShot, which reads distance, dx and dy at frame 10. It pins the
    * walk and next position to where the fighter stands.
    */
   final void resetAim() {
      this.measureFromOrigin();

      for(int i = 0; i < 2; ++i) {
         this.target[i] = this.pos[i];
         this.vel[i] = this.pos[i];
      }

      switch(this.state) {
      case 19:
         this.setRecoil();
         break;
      default:
         break;
      }

      this.busy = true;
      this.frame = 0;
   }

   /**
    * This follows the same arc as releaseJumpShot, but the ball is always dead and state 9 and
    * team 4 are used.
    */
   final void releaseSpecialShot() {
      if(this.attacking) {
         int steps = 9 + this.distance / 4;
         int startX = this.pos[0];
         int startY = this.pos[1];
         int startZ = this.pos[2] + 4000 + (this.spriteY << 10);
         int velX = this.dx / steps * 8;
         int velY = this.dy / steps * 8;
         int velZ = -10000 / steps * 8 + 12000 * steps / 2;
         Main.screen.setBallVelocity(velX, velY, velZ);
         Main.screen.setBallPosition(startX, startY, startZ);
         Main.screen.setBallTarget(null);
         Main.screen.setBallState(9);
         Main.screen.setBallDead(true);
         Main.screen.setHighlightShot(this.distance > 22);
         if(this.assistWindow > 0 && this.lastPasser != null) {
            this.lastPasser.addAssist();
         }

         Main.screen.setShotKind(4);
         ++this.specialScoreCount;
         this.attacking = false;
         Main.screen.queueEvent(83);
      }
   }

   /**
    * Like jumpForDunk but over 9 steps and with a rate of 5456 + 49500 = 54956. The target y is
    * fixed at 41984 whatever the side.
    */
   final void jumpForSpecialDunk() {
      this.faceToward(0, 41984, true, true);
      this.measureFromCenter();
      int velX = this.dx / 9 * 8;
      int velY = this.dy / 9 * 8;
      int velZ = 5456 + 11000 * 9 / 2;
      this.accel[0] = velX;
      this.accel[1] = velY;
      this.accel[2] = velZ;
      if(this.pos[1] < 0) {
         if(this.pos[1] > -41984) {
            this.facingY = 1;
         } else {
            this.facingY = -1;
         }
      } else if(this.pos[1] < 41984) {
         this.facingY = 1;
      } else {
         this.facingY = -1;
      }

      if(this.pos[0] < 0) {
         this.facingX = 1;
      } else {
         this.facingX = -1;
      }

      this.turning = true;
      Main.screen.queueEvent(84);
   }

   /**
    * Frame 12 of states 18 and 21 ends here. The ball is put at the basket with ball state 12 and
    * shot kind 4.
    */
   final void finishSpecialDunk() {
      if(this.attacking) {
         this.turning = false;
         this.faceToward(0, 41984, true, true);
         this.state = 15;
         this.frame = 0;
         this.busy = true;
         this.jumped = false;
         ++this.specialScoreCount;
         this.accel[2] = 1;
         Main.screen.setShotKind(4);
         Main.screen.setBallTarget(null);
         Main.screen.setBallState(12);
         Main.screen.setBallPosition(0, 41984, 409600);
         Main.screen.setHighlightShot(true);
         this.attacking = false;
         GameCanvas.timedShot = false;
         Main.screen.queueEvent(87);
      }

   }

   /**
    * With turnFully false, the new direction becomes only the facing, and only when forced or
    * guarding, while the heading takes the previous facing.
    */
   final void faceToward(int x, int y, boolean force, boolean turnFully) {
      int direction = this.directionOf(x - this.pos[0], y - this.pos[1]);
      if(turnFully) {
         this.approach(direction, direction, force);
      } else {
         this.approach(direction, this.aimC, force);
      }

   }

   /**
    * Vertical launch rate. Example: tier 4 gives 22000, which integrate then lowers by gravity
    * while the fighter is off the ground.
    */
   final void setRecoil() {
      this.accel[2] = 20000 + this.tier * 500;
   }

   /**
    * Sends the ball back the way it came at half its vertical rate and makes it live again in ball
    * state 1. It credits a block and 10 energy.
    */
   final void swatShot() {
      Main.screen.setBallDead(false);
      Main.screen.setBallVelocity(-Main.screen.getBallVelX(), -Main.screen.getBallVelY(), Main.screen.getBallVelZ() / 2);
      Main.screen.setBallHandler(this);
      Main.screen.setBallState(1);
      ++this.shotBlockCount;
      Main.screen.addEnergy(this.team, 10);
   }

   /**
    * Halves the ball's horizontal rate and keeps its vertical one. Unlike swatShot, it adds no
    * energy.
    */
   final void tipShot() {
      Main.screen.setBallDead(false);
      Main.screen.setBallVelocity(Main.screen.getBallVelX() / 2, Main.screen.getBallVelY() / 2, Main.screen.getBallVelZ());
      Main.screen.setBallState(1);
      Main.screen.setBallHandler(this);
      ++this.shotBlockCount;
   }

   /**
    * All three aims match, so the fighter faces the basket at side × 41984 with no delayed turn.
    */
   final void computeAimBase() {
      this.aimA = this.directionOf(0 - this.pos[0], 41984 * this.side - this.pos[1]);
      this.aimB = this.aimA;
      this.aimC = this.aimA;
   }

   /**
    * vel is reset to pos, so the next commit does not move the fighter. Example: a threat center
    * of 4 sets delay 8.
    */
   final void syncAim() {
      for(int i = 0; i < 3; ++i) {
         this.vel[i] = this.pos[i];
      }

      this.delay = this.threat != null?this.threat.getCenter() * 2:0;
   }

   /**
    * Ignored during shooting, dunking, blocking, rebounding and guard-break states. A free
    * attacker passes at level 0 or tries a guard break, one with a delay or guard may lose the
    * ball, and an engaged teammate stalls or sidesteps.
    */
   final void reactTo(Fighter other) {
      if(this.state != 18 && this.state != 21 && this.state != 10 && this.state != 8 && this.state != 16 && this.state != 7 && this.state != 3 && this.state != 12) {
         if(this.attacking) {
            if(!this.guarding && this.delay == 0) {
               if(this.level == 0) {
                  this.passTo(-99);
               } else {
                  this.startGuardBreak();
               }
            } else if(!this.tryStealBy(other)) {
               this.syncAim();
            }
         } else if(this.engaged) {
            if(this.mode == 3) {
               other.syncAim();
            } else {
               this.nudgeLeft();
            }
         }

      }
   }

   /**
    * This uses the same index mapping as passToTeammate. If no teammate waits, it tries
    * passTo(-99) and reports false even when that pass starts.
    */
   final boolean tryPassToOpen() {
      for(int i = 0; i < 2; ++i) {
         if(this.teamMates[i].isWaiting()) {
            int pick;
            if(i >= this.level) {
               pick = i + 1;
            } else {
               pick = i;
            }

            if(pick >= 0) {
               pick %= 3;
            }

            this.passTo(pick);
            return true;
         }
      }

      this.passTo(-99);
      return false;
   }

   /**
    * Moves target x 5000 toward the centre line, possibly past it. Example: 3000 becomes -2000.
    */
   final void nudgeLeft() {
      this.target[0] = this.target[0] > 0?this.target[0] - 5000:this.target[0] + 5000;
      this.target[1] = this.target[1];
   }

   /**
    * Escort spot at 38 cells, left of centre at level 2 and right otherwise.
    */
   final void setOffsetAway() {
      this.target[0] = this.level == 2?-4000:4000;
      this.target[1] = 38912;
   }

   /**
    * Sends the walk to (0, 41984) whatever the side, and clears idle so decide's kick check is
    * skipped.
    */
   final void stopMoving() {
      this.idle = false;
      this.target[0] = 0;
      this.target[1] = 41984;
   }

   /**
    * The enemy then moves at half rate for 2000 units of elapsed.
    */
   final void notifyEnemy() {
      this.enemy.setShaking();
   }

   final void setShaking() {
      this.shaking = true;
      this.shakeTime = 2000;
   }
}
