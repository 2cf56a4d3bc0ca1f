package unnamed;

import game.ZMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	// number of ints stored per chain item in pathGroups
	private static final int COOKIE_STRIDE = 14;
	public static long lastTick;
	/**
	 * Slot for the one large picture in use (startup image, logo, cover, map, box or level
	 * backdrop); loadImage replaces it, and paint draws it centred in state 11.
	 */
	public static Image background;
	public static Image panelImage;
	/**
	 * Strip of five frames: drawPanel draws frame i at panelOffsets[i] from the panel's corner for
	 * each level below levelIndex, so the five offset pairs line up with the five levels.
	 */
	public static ImageStrip panelSprite;
	public static int[][] panelOffsets = {{42, 25}, {106, 27}, {140, 23}, {45, 76}, {117, 82}};
	public static Image ingameImage;
	/**
	 * Character set read as text 0 by loadConfig; setupText measures each of its characters in
	 * three glyph sets.
	 */
	public static String glyphText;
	/**
	 * Entries from GameUtil.loadScores in pairs: entry 2i is a name String and entry 2i+1 its
	 * Integer score.
	 */
	public static Vector scores;
	public static int lineHeight;
	/**
	 * Cleared only by closeGame; run leaves its loop on the next pass and then destroys the
	 * MIDlet.
	 */
	public static boolean running;
	/**
	 * Milliseconds covered by the current update step; updateTimers sets it once per loop pass,
	 * and run cuts it into steps of at most 60.
	 */
	public static long frameDelta;
	/**
	 * totalTime is the game clock in ms, lastTotal its value when frameDelta was last taken, and
	 * elapsedGame the raw ms since startMillis, used for spawn and pickup timing.
	 */
	public static long totalTime = 0L;
	public static long startMillis;
	/**
	 * Low byte is the screen: 1 runs play, 6 shows loading text, 7 does the startup load, 8 the
	 * logo, 10 the stage marker on the map, 11 the box image, 20 the map; values with 0x80 are
	 * menu screens. 0x100 and 0x200 mark a screen opening or closing, bits 16 to 20 name the open
	 * message box, and the top bit means a box is up.
	 */
	public static int state;
	/**
	 * Target of the screen change in progress; changeState's parameter has the same name, so
	 * inside it the field is written as GameCanvas.nextState.
	 */
	public static int nextState;
	public static long elapsedGame;
	/**
	 * Drawing window kept as fields: resetClip sets the full 240 by 320 screen, and applyClip
	 * narrows it to the play area inside the border.
	 */
	public static int clipX;
	public static int clipY;
	public static int clipWidth = 240;
	public static int clipHeight = 320;
	public static short menuX;
	/**
	 * One bit per key: 0x01 up, 0x02 down, 0x04 left, 0x08 right, 0x10 fire, 0x20 key code -6,
	 * 0x40 key code -7, 0x80 the 0 key. keyPressed reads a new key only while this is 0.
	 */
	public static int keyMask;
	/**
	 * Set by keyReleased; run clears keyMask at the end of a pass that sees it, so every press
	 * lasts for at least one update.
	 */
	public static boolean keyReleased;
	public static long lastTotal = 0L;
	/**
	 * Reused as a stopwatch: the duration of the startup load in state 7, then the logo's start
	 * time in state 8.
	 */
	public static long timestamp;
	/**
	 * showLoading sets pendingResume; run then stamps lastPauseMillis and stays in state 6 for 100
	 * ms before the blocking loadLevel, so the loading text is repainted a few times first.
	 */
	public static long lastPauseMillis;
	public static boolean pendingResume;
	/**
	 * shooterX and shooterSpeed are in 1/1024 pixel units; baseY is the shooter's top edge in
	 * pixels, and playerWidth and playerHeight come from sprite 30.
	 */
	public static int playerWidth, playerHeight, baseY, shooterX, shooterSpeed;
	/**
	 * playerFrame is the shooter's sprite id; pendingPick is the next shot's type, with -1 meaning
	 * none chosen yet.
	 */
	public static int playerFrame, pendingPick;
	/**
	 * Current shot position in 1/1024 pixels; until the shot is fired, updateShot keeps it centred
	 * over the shooter.
	 */
	public static int targetX, targetY;
	/**
	 * selectedType is the current shot: 0 to 5 are ball colours, and 74, 75, 80 and 103 are power
	 * shots drawn by sprite id. The others index the chain during an insertion: selectedIndex is
	 * the ball swung around, insertIndex the new item, moveIndex the neighbour on its far side,
	 * and selectedGroup their group.
	 */
	public static int selectedType, selectedIndex, moveIndex, insertIndex, selectedGroup;
	/**
	 * placing is true from firing until the shot lands or leaves the top; dragging is true while a
	 * landed ball swings into its slot.
	 */
	public static boolean placing, dragging;
	/**
	 * angle is in degrees times 1024 while swinging (0 to 368639), turnDir its rotation sign,
	 * lastAngleDelta the side last reported by insertSide, and randomPhase the face-animation
	 * clock of the shot in hand.
	 */
	public static int riseSpeed, angle, turnDir, randomPhase, lastAngleDelta;
	/**
	 * Rise speed given to a fired shot, in 1/1024 pixels per ms: 180 moves it about 10 pixels in a
	 * 60 ms step.
	 */
	public static int shotSpeed;

	// pairs of (sin, cos) * 1024 in steps of 5 degrees
	public static final short[] sinTable = {
		0, 1024, 89, 1020, 177, 1008, 265, 989, 350, 962, 432, 928, 511, 886, 587, 838, 658, 784, 724, 724,
		784, 658, 838, 587, 886, 512, 928, 432, 962, 350, 989, 265, 1008, 177, 1020, 89, 1024, 0,
		1020, -89, 1008, -177, 989, -265, 962, -350, 928, -432, 886, -511, 838, -587, 784, -658, 724, -724,
		658, -784, 587, -838, 511, -886, 432, -928, 350, -962, 265, -989, 177, -1008, 89, -1020, 0, -1024,
		-89, -1020, -177, -1008, -265, -989, -350, -962, -432, -928, -511, -886, -587, -838, -658, -784, -724, -724,
		-784, -658, -838, -587, -886, -512, -928, -432, -962, -350, -989, -265, -1008, -177, -1020, -89, -1024, 0,
		-1020, 89, -1008, 177, -989, 265, -962, 350, -928, 432, -886, 512, -838, 587, -784, 658, -724, 724,
		-658, 784, -587, 838, -512, 886, -432, 928, -350, 962, -265, 989, -177, 1008, -89, 1020};

	/**
	 * moveSpeed is the shooter's acceleration per ms; maxSpeed caps shooterSpeed/1024, so at 120 a
	 * 60 ms step moves the shooter 7200 units, about 7 pixels.
	 */
	public static int moveSpeed, maxSpeed;

	// per item: 0 path position*1024, 1 state flags, 2 speed, 3 type, 4 x, 5 y, 6 acceleration,
	// 7 start position, 8 start speed, 9 duration, 10 elapsed, 11 state after motion, 12 bonus, 13 animation time
	public static int[][] pathGroups;
	/**
	 * groupHeads[g] is the index within pathGroups[g] of the one item with role 1, the only one
	 * moved by its own speed; the others are placed from their neighbours.
	 */
	public static int[] groupHeads;
	/**
	 * initialItems is recounted every tick by updateItems as the items still at or beyond the top
	 * or left edge, and drawHud scales the progress bar by it against totalItems; chanceSame is
	 * the percent chance that a new chain ball repeats the previous type.
	 */
	public static int totalItems, initialItems, chanceSame;

	/**
	 * Speed given to the pushing head, in 1/1024 track steps per ms: negative during the reverse
	 * bonus, 0 during the stop bonus, and 70 percent of stageSpeed near the end of the track.
	 */
	public static int chainSpeed;
	/**
	 * speedBonusTimer runs from the last reverse or stop bonus; updateItems ends the bonus once it
	 * reaches 8000 ms while speedBonusActive is set.
	 */
	public static long speedBonusTimer;
	public static boolean speedBonusActive;
	/**
	 * Base push speed of the stage, from levelData.
	 */
	public static int stageSpeed;
	/**
	 * Below 10000 ms since the freeze bonus, the shooter ignores left and right.
	 */
	public static long freezeTimer;

	/**
	 * spriteSize is one ball's width plus one and is also the spacing between neighbours in track
	 * steps; hitRadiusSq is its square, the squared touch distance. dotSize sizes power shots, and
	 * emblemSize the next-shot icon.
	 */
	public static int spriteSize, dotSize, hitRadiusSq, emblemSize;
	/**
	 * Track as x,y pixel pairs: an item's position field divided by 1024 selects the pair.
	 */
	public static short[] pathPoints;
	/**
	 * Number of ball colours, 6, each indexing faceFrames, icons and animFrames.
	 */
	public static int typeCount;

	/**
	 * Five-sprite idle animation per colour, indexed by type.
	 */
	public static final short[][] faceFrames = new short[6][];
	/**
	 * Small sprite per colour, drawn on the shooter to show the next shot.
	 */
	public static final short[] icons = new short[6];

	/**
	 * Clock for the marked-ball animation, restarted when a marking shot lands.
	 */
	public static long animTime;
	/**
	 * Three sprite ids per colour, shown on marked balls.
	 */
	public static int[][] animFrames;
	/**
	 * Laser shots left; resetTurn keeps loading the laser as the next shot while more than one
	 * remains.
	 */
	public static int laserShots;
	/**
	 * Time since the aim-line bonus; drawGame draws the red line while this is under 18000 ms.
	 */
	public static long aimLineTimer;
	public static long boxOpenTime;
	/**
	 * Cleared by clearAnim, which changeState calls when a message box opens or changes.
	 */
	public static short boxAnimTime;
	/**
	 * When set, clearStateBits restarts the background spawns before changing state.
	 */
	public static boolean clearingFlag;
	public static long hudTimer, hudTimer2;
	public static short scoreOffset;
	public static long cooldown;
	public static long comboTimer;
	public static short comboIndex;
	/**
	 * Width of progress-bar sprite 88, used by drawHud to scale the bar.
	 */
	public static int scoreBoxWidth;
	/**
	 * Lives left; it can go below zero, and then a lost level restarts from the level's first
	 * stage.
	 */
	public static int lives;
	/**
	 * Count of streak bonuses caught; every fifth one becomes an extra life.
	 */
	public static int streak;
	/**
	 * startScore is the score when the stage loaded, so a stage result shows score - startScore.
	 */
	public static int score, startScore;
	/**
	 * levelIndex (0 to 4) and stageIndex pick the levelData row and the track; levelIndex reaches
	 * 5 after the last stage, which leads to the final results.
	 */
	public static int levelIndex, savedLevel, stageIndex;
	/**
	 * Under 2400 ms after a bonus costs a life, the shooter blinks in 400 ms slots.
	 */
	public static long blinkTimer;
	/**
	 * Set when a bonus costs a life; once blinking ends with lives below zero, updateShooter ends
	 * the level.
	 */
	public static boolean timeoutPending;
	/**
	 * levelTime counts play time of the current stage while not in bonusMode; winLevel adds it to
	 * totalLevelTime.
	 */
	public static long levelTime;
	public static long totalLevelTime;
	/**
	 * Per-stage combo count and the total over the run, both shown by showLevelResult.
	 */
	public static short levelCombos, totalCombos;
	/**
	 * comboCount is the current combo length; comboActive stays on as long as each landed shot
	 * removes something.
	 */
	public static short comboCount;
	public static boolean comboActive;
	/**
	 * Longest combo, per stage and over the run.
	 */
	public static short maxCombo, totalMaxCombo;
	/**
	 * Longest single run removed, per stage and over the run.
	 */
	public static short levelBestRun, totalBestRun;
	/**
	 * Text ids of the intro shown before each level, indexed by levelIndex.
	 */
	public static final int[] introTexts = {29, 30, 31, 32, 33, 34};

	/**
	 * Sprite ids for background spawns; updateShot also passes the array as a three-frame
	 * animation to addEntry for the shot's trail.
	 */
	public static final int[] spawnTypes = {239, 238, 240};
	/**
	 * Parallel arrays for up to 20 drifting background sprites, indexed by slot: sprite id,
	 * respawns left (-1 for endless), time of the last respawn and the delay before the next.
	 */
	public static final int[] spriteTimers = new int[20];
	public static final int[] spawnIdx = new int[20];
	public static final int[] spawnCount = new int[20];
	public static final long[] lastSpawn = new long[20];
	public static final long[] spawnDelay = new long[20];
	public static final int[] bounceTimers = new int[20];
	/**
	 * x,y pairs in 1/1024 pixels: spawnPos is the current point, and spawnBase the point each
	 * respawn returns to.
	 */
	public static final int[] spawnPos = new int[40];
	public static final int[] spawnBase = new int[40];
	public static int spawnLen;
	/**
	 * spawnInitial reads the first three x,y pairs here.
	 */
	public static final short[] stageDefaults = {200, 250, 50, 130, 140, 200, 150, 260, 80, 180};
	/**
	 * Stages per level; summing the entries before levelIndex and adding stageIndex gives a
	 * stage's number across the whole run.
	 */
	public static final int[] stageSizes = {6, 6, 6, 6, 6};
	/**
	 * Map coordinates as x,y pairs: the stage markers of each level, and one label position per
	 * level.
	 */
	public static final short[][] stagePositions = new short[5][];
	public static final short[] stageLabelPos = new short[10];
	/**
	 * Sprite id of each of the 15 bonus types while it falls.
	 */
	public static final short[] typeIcons = new short[15];
	/**
	 * Percent chance that a ball carries a bonus; weights gives each of the 15 bonus types its
	 * share of a 0 to 99 roll.
	 */
	public static int bonusChance = 10;
	public static final int[] weights = new int[15];
	/**
	 * Falling bonus queue of at most 10 entries: type, flight time (queueAge), the time after
	 * which the fall turns linear (queueSpeed), and two x,y pair arrays, where queueY keeps the
	 * start point and queueX the current one.
	 */
	public static final int[] queueTypes = new int[10];
	public static final short[] queueX = new short[20];
	public static final short[] queueY = new short[20];
	public static final short[] queueAge = new short[10];
	public static final int[] queueSpeed = new int[10];
	public static int queueLen;
	/**
	 * Counts past 60 ms and is then zeroed, so trail particles, emitted only on the step where it
	 * exceeds 60, appear about every 60 ms.
	 */
	public static long particleTimer;
	/**
	 * firstBonusHint is set on a new game; the first bonus released after that queues the hint,
	 * and bonusMode pauses play while the hint is shown.
	 */
	public static boolean firstBonusHint = false, bonusHintQueued = false, bonusMode = false;
	public static long bonusElapsed, bonusHintTime;
	/**
	 * Seven three-sprite sequences paired with angleSteps, directions 180 to 330 degrees in
	 * 30-degree steps plus 0, for the burst around the shooter when it catches a bonus.
	 */
	public static final int[] turnGroupA = {352, 349, 346};
	public static final int[] turnGroupB = {351, 348, 345};
	public static final int[] turnGroupC = {353, 350, 347};
	public static final int[][] turnGroups = {turnGroupA, turnGroupB, turnGroupC, turnGroupA, turnGroupB, turnGroupC, turnGroupA};
	public static final short[] angleSteps = {180, 210, 240, 270, 300, 330, 0};
	/**
	 * Two sprite ids per pickup kind; initPickup sizes a pickup from the first.
	 */
	public static final short[][] pickupSpots = {{322, 323}, {324, 325}, {326, 327}};
	/**
	 * Three drifting pickups: kind, x,y pairs (pickupX current, pickupBaseX start), phase clock,
	 * start time, minimum lifetime, speed and a range value.
	 */
	public static final int[] pickupKinds = new int[3];
	public static final short[] pickupX = new short[6];
	public static final short[] pickupBaseX = new short[6];
	public static final short[] pickupPhase = new short[3];
	public static final long[] pickupStart = new long[3];
	public static final short[] pickupDur = new short[3];
	public static final short[] pickupSpeed = new short[3];
	public static final short[] pickupRange = new short[3];
	/**
	 * Milliseconds since the last pop effect; drawGame animates it for 1000 ms and then empties
	 * trail.
	 */
	public static long popTimer;
	/**
	 * Random spread of pop particles, twice spriteSize.
	 */
	public static int wobbleRange;
	/**
	 * Sprite id for each of six particles in each of five pop frames, filled from one colour set
	 * by enterLevel.
	 */
	public static final short[] frameTypes = new short[30];

	/**
	 * Pop particles stored as Short x and y values, 60 elements per removed ball: five frames of
	 * six x,y pairs.
	 */
	public static Vector trail;

	/**
	 * Six sprite ids each; enterLevel picks one set per stage.
	 */
	public static final short[] colorSetA = {105, 90, 91, 96, 97, 99};
	public static final short[] colorSetB = {220, 213, 92, 95, 222, 99};
	public static final short[] colorSetC = {221, 209, 208, 210, 211, 212};
	public static final short[] colorSetD = {219, 216, 214, 215, 217, 218};
	/**
	 * emptyTimer and loseTimer are zeroed when the board empties; updateGame calls winLevel after
	 * 4000 ms, or loseLevel after 1200 ms if the level was lost.
	 */
	public static long emptyTimer;
	public static long loseTimer;
	/**
	 * ringFramesA advance as the front ball passes the ringThresholds percentages of the track;
	 * ringFramesB play over 1200 ms once a lost board is empty.
	 */
	public static final short[] ringFramesA = {66, 67, 64, 65};
	public static final short[] ringFramesB = {65, 64, 67, 66};
	public static final short[] ringThresholds = {0, 85, 90, 93, 95};
	/**
	 * The last track point that lies well inside the screen, where the ring mark is drawn.
	 */
	public static short centerX, centerY;
	/**
	 * maxIndex is the last track point balls may reach, and the front ball reaching it costs a
	 * life; markWidth and markHeight are the ring mark's size.
	 */
	public static int maxIndex, markWidth, markHeight;
	/**
	 * Set by loseLife and loseLevel; while it is set, removals score nothing and updateMovement
	 * removes balls that reach maxIndex.
	 */
	public static boolean gameOver;
	/**
	 * Border sizes taken from sprite dimensions; topY, leftX and bottomPad bound the play area.
	 */
	public static short topY, leftX, bottomWidth, bottomPad, headX, tailX, tailY, headY;
	/**
	 * Floating labels and sprites stored as pairs: the content (a String or an int[] of frames),
	 * followed by its int[12] motion record.
	 */
	public static final Vector overlayItems = new Vector();
	/**
	 * Per level, one byte row per stage: [0] push speed, [1] ball count, [2] repeat chance, [3]
	 * bonus chance, [4..18] bonus weights.
	 */
	public static final byte[][][] levelData = new byte[5][][];
	/**
	 * Clocks for the two marker animations drawn on the map in state 10.
	 */
	public static long hudTimeA;
	public static final short[] faceAnimA = {384, 385, 386, 387};
	public static long hudTimeB;
	public static final short[] faceAnimB = {388, 390, 389, 390};
	/**
	 * Bottom border tiles and corners, loaded by enterLevel; drawBorder draws the tiles only once
	 * headerSprite is set.
	 */
	public static ImageStrip headerSprite, tileSprite;
	public static Image footerImage;
	/**
	 * Set by suspendGame and cleared by showNotify; while it is set in state 10, run does nothing.
	 */
	public static boolean skipRun;
	/**
	 * Moves by -6 or +6 on each press while up or down is the held key.
	 */
	public int scrollDelta = 0;
	/**
	 * Which backdrop (0 to 2) enterLevel loaded; drawGame picks the ring mark's style from it.
	 */
	public static int backgroundIndex;
	public static ImageStrip cellSprite;
	/**
	 * Makes winLevel advance the stage only once until loadMap clears it.
	 */
	public static boolean levelAdvanced;
	/**
	 * Each method begins by comparing one of these eight values with the matching entry of
	 * BuildCheck.codes and returns at once (with 0, false or null where a value is due) when they
	 * differ.
	 */
	public static int checkKey0 = 50914;
	public static int checkKey1 = 57134;
	public static int checkKey2 = 12090;
	public static int checkKey3 = 16491;
	public static int checkKey4 = 29286;
	public static int checkKey5 = 22828;
	public static int checkKey6 = 47454;
	public static int checkKey7 = 18023;

	public GameCanvas()
	{
		super();
		running = true;
		// Starts in state 7, with the extra 0x1000000 bit, which run handles first by loading
		// everything; the thread is started last so the fields it reads are set.
		state = 0x1000007;
		startMillis = System.currentTimeMillis();
		setFullScreenMode(true);
		loadImage("/mo.png");

		GameUtil.random = new Random();
		new Thread(this).start();
	}

	public final void showNotify()
	{
		// skipRun is cleared so run resumes ticking a stage intro that suspendGame froze.
		if (checkKey5 != BuildCheck.codes[5]) return;
		skipRun = false;

		if (MenuScreen.nameFormOpen)
		{
			MenuScreen.nameFormOpen = false;
		}
		else
		{
			// Unless the name form was what covered the canvas, the clip goes back to full screen
			// and the menu is reloaded.
			resetClip();
			MenuScreen.loadMenu();
		}
	}

	public final void hideNotify()
	{
		if (checkKey4 != BuildCheck.codes[4]) return;
		// While the name form is open, hiding the canvas leaves the game as it is; otherwise it is
		// suspended.
		if (MenuScreen.nameFormOpen)
		{
		}
		else
		{
			suspendGame();
		}
	}

	public final void keyPressed(int keyCode)
	{
		if (checkKey2 != BuildCheck.codes[2]) return;
		if (keyCode == -10) return;

		// A new key is read only when none is held: keyMask stays set until run clears it after a
		// release, so a second key pressed meanwhile is ignored.
		if (keyMask == 0)
		{
			keyReleased = false;
			int gameKey = 0;

			try
			{
				// getGameAction throws IllegalArgumentException for codes it does not know; the
				// catch leaves gameKey at 0 so only the key-code checks apply.
				gameKey = getGameAction(keyCode);
			}
			catch (IllegalArgumentException e)
			{
			}
			// Number keys are mapped first, then game actions overwrite them, then codes -6, -7
			// and key 0 overwrite both, so the last matching test decides the bit.
			if (keyCode == KEY_NUM2)
				keyMask = 0x01;
			else if (keyCode == KEY_NUM8)
				keyMask = 0x02;
			else if (keyCode == KEY_NUM4)
				keyMask = 0x04;
			else if (keyCode == KEY_NUM6)
				keyMask = 0x08;
			else if (keyCode == KEY_NUM5 || Math.abs(keyCode) == Math.abs(-5))
			{
				keyMask = 0x10;
			}
			if (gameKey == Canvas.UP)
				keyMask = 0x01;
			else if (gameKey == Canvas.DOWN)
				keyMask = 0x02;
			else if (gameKey == Canvas.LEFT)
				keyMask = 0x04;
			else if (gameKey == Canvas.RIGHT)
				keyMask = 0x08;
			else if (gameKey == Canvas.FIRE)
				keyMask = 0x10;
			if (Math.abs(keyCode) == Math.abs(-6))
				keyMask = 0x20;
			if (Math.abs(keyCode) == Math.abs(-7))
				keyMask = 0x40;
			if (keyCode == KEY_NUM0) keyMask = 0x80;
		}
		// Scrolling reacts to every press while up or down is the held bit, not only to the press
		// that set it.
		if (keyMask == 0x01) scrollDelta -= 6;
		if (keyMask == 0x02) scrollDelta += 6;

	}

	public final void keyReleased(int keyCode)
	{
		if (checkKey3 != BuildCheck.codes[3]) return;
		// Only flags the release; run clears keyMask after the next update so the press is not
		// lost.
		keyReleased = true;
	}

	public final void run()
	{
		if (checkKey5 != BuildCheck.codes[5]) return;
		while (true)
		{
			try
			{
				// Fixed 20 ms pause per pass; the real time passed is measured by updateTimers,
				// not assumed.
				Thread.sleep(20L);
			}
			catch (InterruptedException e)
			{
			}

			if (!running) break;

			// While suspended in the stage intro, the pass skips all work, including the repaint.
			if ((state & 0xff) == 10 && skipRun) continue;

			// First pass in the loading screen after showLoading: start its 100 ms wait.
			if (pendingResume && (state & 0xff) == 6)
			{
				lastPauseMillis = System.currentTimeMillis();
				pendingResume = false;
			}

			// Normal updates run unless the loading screen has been up for more than 100 ms; in
			// that case the else branch does the blocking level load.
			if ((state & 0xff) != 6 || System.currentTimeMillis() <= lastPauseMillis + 100L)
			{
				// Startup: paint the loading screen, load all resources, then move on to the box
				// screen.
				if ((state & 0xff) == 7)
				{
					repaint();
					serviceRepaints();
					timestamp = System.currentTimeMillis();
					loadAll();
					timestamp = System.currentTimeMillis() - timestamp;

					// Pads startup to at least one second: a 300 ms load sleeps another 700 ms.
					if (timestamp < 1000)
					{
						try
						{
							Thread.sleep(1000 - timestamp);
						}
						catch (InterruptedException e)
						{
						}
					}
					showBoxScreen();
					continue;
				}
				// The logo stays for 2000 ms, then the game closes.
				if ((state & 0xff) == 8 && System.currentTimeMillis() - timestamp > 2000L)
				{
					closeGame();
					break;
				}

				// Splits the time since the last pass into steps of at most 60 ms; a gap over 1000
				// ms is dropped and runs as one step of 0. Example: 150 ms runs steps of 60, 60
				// and 30.
				long deltaTicks = frameDelta;

				while (deltaTicks > 0)
				{
					if (deltaTicks > 1000L)
					{
						frameDelta = 0;
						deltaTicks = 0;
					}
					else if (deltaTicks > 60L)
					{
						frameDelta = 60L;
						deltaTicks -= 60L;
					}
					else
					{
						frameDelta = deltaTicks;
						deltaTicks = 0;
					}
					advanceEntries();

					// While a message box is up, only box input runs, plus pickup drift in play,
					// so the game itself is paused.
					if ((state & 0x80000000) == Integer.MIN_VALUE)
					{
						MenuScreen.updateInput();

						if ((state & 0xff) == 1)
							updatePickups();
					}
					else
					{
						// Without a box, the screen decides the update: play, menu animation, or
						// the stage-intro timer.
						if ((state & 0xff) == 1)
							updateGame();
						else if ((state & 0x80) == 0x80)
							MenuScreen.updateMenu();
						else if ((state & 0xff) == 10) updateHud();
					}

					// Screens 0x82 and 0x8d have extra timers that run even while a box is up.
					if ((state & 0xff) == 0x82 || (state & 0xff) == 0x8d)
					{
						MenuScreen.updateTimers();
					}
					updateSpawns();
				}
			}
			else
			{
				loadLevel();
				changeState(10);
			}

			// A released key is cleared only after this pass has used it.
			if (keyReleased) keyMask = 0x00;

			if ((state & 0xff) == 0x16)
			{
				closeGame();
				break;
			}

			// frameDelta for the next pass is taken here, after the repaint of this one.
			updateTimers();
			repaint();
			serviceRepaints();
		}
		try
		{
			// Reached once running is false or the game closes; errors from destroyApp are
			// ignored.
			ZMIDlet.instance.destroyApp(false);
		}
		catch (Exception e)
		{
		}
	}

	public final synchronized void paint(Graphics g)
	{
		if (checkKey0 != BuildCheck.codes[0]) return;
		// Startup and logo screens draw only a white fill and the background.
		if ((state & 0xff) == 7 || (state & 0xff) == 8)
		{
			g.setColor(0xffffff);
			g.fillRect(0, 0, 240, 320);
			MenuScreen.drawBackground(g);
		}
		else
		{
			try
			{
				if ((state & 0x80) == 0x80)
				{
					MenuScreen.drawBackground(g);

					MenuScreen.drawScreen(g);
				}
				else if ((state & 0xff) == 1)
				{
					drawGame(g);

					// In play the clip is narrowed to the area inside the border, except while a
					// box is up.
					if ((state & 0x80000000) != Integer.MIN_VALUE)
					{
						applyClip();
					}
				}
				else if ((state & 0xff) == 6 || (state & 0xff) == 10)
				{
					drawMenuOverlay(g);
				}
				else if ((state & 0xff) == 20)
				{
					drawMap(g);
				}
				else if ((state & 0xff) == 11)
				{
					g.setColor(0xffffff);
					g.fillRect(0, 0, 240, 320);
					if (background != null)
						g.drawImage(background, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
				}

				// A box draws over whatever screen is under it, on the full screen.
				if ((state & 0x80000000) == Integer.MIN_VALUE)
				{
					resetClip();
					MenuScreen.drawBox(g);
				}

				// Floating labels draw last, over everything.
				drawLabels(g);
			}
			catch (Exception e)
			{
				System.out.println(e);
			}
		}

		// Leaves the clip at full screen for the next paint.
		g.setClip(0, 0, 240, 320);
	}

	private static void resetClip()
	{
		if (checkKey6 != BuildCheck.codes[6]) return;
		clipX = 0;
		clipWidth = 240;
		clipY = 0;
		clipHeight = 320;
	}

	public static void suspendGame()
	{
		if (checkKey1 != BuildCheck.codes[1]) return;
		skipRun = true;
		// Forcing state to plain 1 first drops any box or transition bits, so changeState goes
		// straight into screen 0x8c; this is skipped when the level is already lost or lives are
		// gone.
		if ((state & 0xff) == 1 && (!gameOver) && lives >= 0)
		{
			state = 0x1;
			changeState(0x8c);
		}
		GameUtil.stopMusic();

		// A suspended 0x82 or 0x8d screen is reset to 0x8d with its selection at the top.
		if ((state & 0xff) == 0x82 || (state & 0xff) == 0x8d)
		{
			MenuScreen.selectedIndex = 0;
			MenuScreen.scrollTop = 0;
			state = 0x8d;
			clearAnim();
			MenuScreen.openSelection();
		}

		resetClip();
	}

	private static void clearAnim()
	{
		if (checkKey7 != BuildCheck.codes[7]) return;
		boxAnimTime = 0;
	}

	public static void updateTimers()
	{
		if (checkKey2 != BuildCheck.codes[2]) return;
		// frameDelta is how much totalTime grew since the last call that saw growth; totalTime is
		// advanced afterwards, so the delta trails the clock by one call. Example: calls 20, 45
		// and 70 ms after start give deltas 0, 20 and 25.
		frameDelta = totalTime - lastTotal;

		if (frameDelta != 0) lastTotal = totalTime;

		long elapsed = System.currentTimeMillis() - startMillis;

		// The game clock follows the wall clock since startMillis, tick for tick.
		if (elapsedGame != elapsed)
		{
			totalTime += (elapsed - elapsedGame);
			elapsedGame = elapsed;
		}
	}

	private static void addEntry(Object text, int startX, int startY, int spreadX, int spreadY, int speedX, int gravity, int accelX, int accelY, int lifeMs, int shake, int align)
	{
		if (checkKey6 != BuildCheck.codes[6]) return;
		// Record layout: [0],[1] start point, [8],[9] current point, [2] speed, [3] direction as a
		// sinTable pair, [4] acceleration, [5] its direction pair, [6] age, [7] lifetime, [10]
		// sprite frame, [11] text alignment.
		int[] p = new int[12];
		p[0] = GameUtil.randomRange(startX, startX + spreadX - 1);
		p[1] = GameUtil.randomRange(startY, startY + spreadY - 1);
		p[8] = p[0];
		p[9] = p[1];
		p[2] = speedX;
		// The parameter named gravity is divided by 5 into a sinTable pair index, so it is a
		// direction in degrees: 270 gives pair 54, (-1024, 0), which moves the entry straight up
		// the screen.
		p[3] = gravity / 5;
		p[4] = accelX;
		p[5] = accelY / 5;
		p[6] = 0;
		// Lifetime is jittered by up to shake percent: 300 ms with 70 ends somewhere between about
		// 90 and 510 ms.
		p[7] = lifeMs + GameUtil.randomRange(-lifeMs * shake / 100, lifeMs * shake / 100);
		// For a frame array the first sprite is shown until advanceEntries picks later ones.
		if ((!(text instanceof String)))
			p[10] = ((int[]) text)[0];
		else
			p[10] = 0;
		p[11] = align;
		// Content and record go in as two consecutive elements; removeEntry and the loops over
		// overlayItems depend on that pairing.
		overlayItems.addElement(text);
		overlayItems.addElement(p);
	}

	private static void removeEntry(int base)
	{
		if (checkKey0 != BuildCheck.codes[0]) return;
		// Removing twice at the same index drops the content and then its record, which has slid
		// into that slot.
		for (int i = 0; i < 2; i++)
			overlayItems.removeElementAt(base);
	}

	private static void advanceEntries()
	{
		if (checkKey1 != BuildCheck.codes[1]) return;
		for (int i = 0; i < overlayItems.size(); i += 2)
		{
			Object content = overlayItems.elementAt(i + 0);
			int[] pb = (int[])(overlayItems.elementAt(i + 1));
			pb[6] += frameDelta;
			int lifeTime;
			if ((lifeTime = pb[6]) < pb[7])
			{
				// Position is start + speed*cos*t plus accel*cos*t*t/2, with both sinTable values
				// scaled by 1024. Example: speed 120 at 270 degrees after 900 ms gives y = start -
				// 105.
				pb[8] = pb[0] + pb[2] * sinTable[(pb[3] << 1) + 1] * lifeTime / 1024 / 1024 + pb[4] * sinTable[(pb[5] << 1) + 1] * lifeTime * lifeTime / 2048 / 1024 / 1024;
				pb[9] = pb[1] + pb[2] * sinTable[pb[3] << 1] * lifeTime / 1024 / 1024 + pb[4] * sinTable[pb[5] << 1] * lifeTime * lifeTime / 2048 / 1024 / 1024;

				if ((!(content instanceof String)))
				{
					int[] frames = (int[])(content);
					// The frame follows the fraction of life used: with 3 frames and a 900 ms
					// life, age 450 shows frame 1.
					pb[10] = frames[lifeTime * frames.length / pb[7]];
				}
			}
			else
			{
				// The entry is removed, and i steps back one pair so the loop's += 2 lands on the
				// entry that moved into its place.
				removeEntry(i);
				i -= 2;
				continue;
			}
		}
	}
	private static void updateSpawns()
	{
		if (checkKey0 != BuildCheck.codes[0]) return;
		for(int i=0;i<spawnLen;i++)
		{
			bounceTimers[i]+=frameDelta;
			// A slot respawns only when it has respawns left (or is endless), its delay has
			// passed, and its sprite has moved fully past the top or left edge.
			if((spawnCount[i]>0 || spawnCount[i]==-1) && elapsedGame-lastSpawn[i] > spawnDelay[i]
				&& (spawnPos[(i<<1)+1]+MenuScreen.spriteTable[spawnIdx[i]].height*1024 <= 0 || spawnPos[i<<1]+MenuScreen.spriteTable[spawnIdx[i]].width*1024 <= 0))
			{
				if(spawnCount[i]!=-1)
					spawnCount[i]--;
				// A count that has just reached 0 does not respawn; the slot is removed below.
				if(spawnCount[i]!=0)
				{
					spawnPos[i<<1]=spawnBase[i<<1];
					spawnPos[(i<<1)+1]=spawnBase[(i<<1)+1];
					bounceTimers[i]=0;
					spawnIdx[i] = spawnTypes[GameUtil.randomRange(0,spawnTypes.length)];
					// A new sprite, a timer value from about 255 to 285 divided by 5, and a fresh
					// delay of 5 to 9 seconds.
					spriteTimers[i] =GameUtil.randomRange(255, 285) /5;
					lastSpawn[i] = elapsedGame;
					spawnDelay[i] = GameUtil.randomRange(5000, 9000);
				}
			}
			if(spawnCount[i]==0)
			{
				// Removal shifts later slots down, so i steps back to visit the one that moved in.
				removeSpawn(i);
				i--;
			}
		}
	}
	public static void spawnInitial()
	{
		if (checkKey6 != BuildCheck.codes[6]) return;
		// Three endless spawns at the first three stageDefaults points.
		for(int i=0;i<3;i++)
			addSpawn(stageDefaults[i<<1], stageDefaults[(i<<1)+1],-1);
	}

	public static void clearStateBits(int bits)
	{
		if (checkKey0 != BuildCheck.codes[0]) return;
		if (clearingFlag)
		{
			clearSpawns();
			spawnInitial();
		}
		// Clears only the given bits; everything else about the switch is left to changeState.
		changeState(state & (~bits));
	}
	public static void addSpawn(short x, short y, int count)
	{
		if (checkKey7 != BuildCheck.codes[7]) return;
		// At most 20 slots: once full, slot 0 is overwritten and spawnLen stays 20. Example: the
		// 21st call reuses slot 0.
		int index = spawnLen++;
		if (index == 20)
		{
			index = 0;
			spawnLen = 20;
		}
		spawnIdx[index]=spawnTypes[GameUtil.randomRange(0,spawnTypes.length)];
		spawnCount[index]=count;
		// Stored in 1/1024 pixels, like spawnPos.
		spawnBase[index<<1]=x*1024;
		spawnBase[(index<<1)+1]=y*1024;
		spawnPos[index<<1]=spawnBase[index<<1];
		spawnPos[(index<<1)+1]=spawnBase[(index<<1)+1];
		spriteTimers[index] = GameUtil.randomRange(255, 285) /5;
		// Zero delay means the first respawn waits only for the sprite to leave the screen.
		lastSpawn[index] = 0;
		spawnDelay[index] = 0;
		bounceTimers[index]=0;
	}
	private static void removeSpawn(int index)
	{
		if (checkKey3 != BuildCheck.codes[3]) return;
		// Each parallel array is compacted by copying the part before index and the part after it
		// into a temp and back, so later slots shift down one; with a single slot nothing is
		// copied and spawnLen just drops to 0.
		if (spawnLen > 1)
		{
			int[] temp= new int[spawnLen - 1];
			System.arraycopy(spawnCount, 0, temp, 0, index);
			System.arraycopy(spawnCount, index + 1, temp, index, spawnLen - index - 1);
			System.arraycopy(temp, 0, spawnCount, 0, temp.length);
			System.arraycopy(spriteTimers, 0, temp, 0, index);
			System.arraycopy(spriteTimers, index + 1, temp, index, spawnLen - index - 1);
			System.arraycopy(temp, 0, spriteTimers, 0, temp.length);
			temp= new int[spawnLen - 1];
			System.arraycopy(spawnIdx, 0, temp, 0, index);
			System.arraycopy(spawnIdx, index + 1, temp, index, spawnLen - index - 1);
			System.arraycopy(temp, 0, spawnIdx, 0, temp.length);
			temp= new int[spawnLen - 1];
			System.arraycopy(bounceTimers, 0, temp, 0, index);
			System.arraycopy(bounceTimers, index + 1, temp, index, spawnLen - index - 1);
			System.arraycopy(temp, 0, bounceTimers, 0, temp.length);
			temp= new int[(spawnLen - 1)<<1];
			System.arraycopy(spawnBase, 0, temp, 0, index<<1);
			// index + 1<<1 parses as (index + 1) << 1 because + binds tighter than <<, which is
			// the offset of the next x,y pair.
			System.arraycopy(spawnBase, index + 1<<1, temp, index<<1, spawnLen - index - 1<<1);
			System.arraycopy(temp, 0, spawnBase, 0, temp.length);
			System.arraycopy(spawnPos, 0, temp, 0, index<<1);
			System.arraycopy(spawnPos, index + 1<<1, temp, index<<1, spawnLen - index - 1<<1);
			System.arraycopy(temp, 0, spawnPos, 0, temp.length);
			long[] t=new long[spawnLen - 1];
			System.arraycopy(lastSpawn, 0, t, 0, index);
			System.arraycopy(lastSpawn, index + 1, t, index, spawnLen - index - 1);
			System.arraycopy(t, 0, lastSpawn, 0, t.length);
			System.arraycopy(spawnDelay, 0, t, 0, index);
			System.arraycopy(spawnDelay, index + 1, t, index, spawnLen - index - 1);
			System.arraycopy(t, 0, spawnDelay, 0, t.length);
		}
		spawnLen--;
	}
	public static void clearSpawns()
	{
		if (checkKey3 != BuildCheck.codes[3]) return;
		spawnLen = 0;
	}

	private static void updatePickups()
	{
		if (checkKey1 != BuildCheck.codes[1]) return;
		for (int i = 0; i < 3; i++)
		{
			pickupPhase[i]+=frameDelta;
			// Pickups drift right at speed/1024 pixels per ms from their start: speed 40 after
			// 6144 ms is 240 pixels along.
			pickupX[i << 1] = (short) (pickupBaseX[i << 1] + pickupSpeed[i] * pickupPhase[i] / 1024);

			// A pickup restarts only after its minimum lifetime and once it has passed the right
			// edge.
			if (elapsedGame - pickupStart[i] > pickupDur[i] && pickupX[i << 1] > 240)
				initPickup(i);
		}
	}

	private static void loadMap()
	{
		if (checkKey6 != BuildCheck.codes[6]) return;
		resetClip();
		levelAdvanced = false;
		loadImage("/map.png");
		// The very first stage of a run first shows the level intro box; its closing leads to
		// showLoading through changeState.
		if (levelIndex == 0 && stageIndex == 0 && (state & 0xff) != 6)
		{
			MenuScreen.showMessage(GameUtil.getText(introTexts[levelIndex], false), MenuScreen.confirmItems, 0x80030000, true);
			return;
		}
		showLoading();
	}
	private static void loadBackground()
	{
		if (checkKey3 != BuildCheck.codes[3]) return;
		try
		{
			panelImage = Image.createImage("/res/bk.png");
			Image panelStrip = Image.createImage("/res/bk2.png");
			panelSprite = new ImageStrip(panelStrip, 5, 1);
			updateTimers();
		}
		catch (Exception e)
		{
		}

		// Centres a box 6 pixels wider and taller than the panel image, tagged 0x800A0000, whose
		// closing shows the level intro. Example: a 200-pixel panel gives x = (240 - 206) >> 1 =
		// 17.
		MenuScreen.setBox((240 - panelImage.getWidth() - 6) >> 1, MenuScreen.boxTop, panelImage.getWidth() + 6, panelImage.getHeight() + 6, MenuScreen.confirmItems, 0x800A0000);
		MenuScreen.idleTime = 0;
	}

	private static void updateHud()
	{
		if (checkKey4 != BuildCheck.codes[4]) return;
		hudTimeB += frameDelta;
		hudTimeA += frameDelta;

		MenuScreen.idleTime += frameDelta;

		// After 3.5 s on the stage marker, play starts; keys are cleared every step so none
		// carries into play.
		if (MenuScreen.idleTime > 3500)
			changeState(1);
		keyMask = 0;
	}

	public static void startLevel(int level, int stage)
	{
		if (checkKey5 != BuildCheck.codes[5]) return;
		// Starts a run from the given level and stage with 3 lives and no score; the map screen
		// then leads to loading.
		levelIndex = level;
		stageIndex = stage;
		lives = 3;
		score = 0;
		streak = 0;

		changeState(20);
	}
	private static void rollBonus(int g,int i)
	{
		if (checkKey7 != BuildCheck.codes[7]) return;
		int roll=GameUtil.randomRange(0,100);
		// -1 means no bonus; a second roll against the cumulative weights picks a type. Example:
		// bonusChance 10, weights 5, 5, 0..., first roll 4, second roll 7: the running sum reaches
		// 10 at type 1.
		pathGroups[g][i*COOKIE_STRIDE+12]=-1;
		if(roll<bonusChance)
		{
			roll=GameUtil.randomRange(0,100);
			int s=0;
			for(int k=0;k<15;k++)
			{
				s+=weights[k];
				if(roll<s)
				{
					pathGroups[g][i*COOKIE_STRIDE+12]=k;
					break;
				}
			}
		}
	}
	private static void queueChainItem(int g,int i)
	{
		if (checkKey3 != BuildCheck.codes[3]) return;
		// Only while alive, only for a ball carrying a bonus, and only while fewer than 10 are
		// falling; clearing field 12 stops the same bonus being queued twice.
		if (!gameOver && pathGroups[g][i*COOKIE_STRIDE+12] != -1 && queueLen < 10)
		{
			queueTypes[queueLen] = pathGroups[g][i*COOKIE_STRIDE+12];
			pathGroups[g][i*COOKIE_STRIDE+12] = -1;

			// x is centred on the ball but kept inside 0 to 240 - dotSize.
			if (pathGroups[g][i*COOKIE_STRIDE+4] - (dotSize >> 1) < 0)
				queueY[queueLen << 1] = 0;
			else
				queueY[queueLen << 1] = (short) Math.min(240 - dotSize, pathGroups[g][i*COOKIE_STRIDE+4] - (dotSize >> 1));
			queueY[(queueLen << 1) + 1] = (short) (pathGroups[g][i*COOKIE_STRIDE+5] - (dotSize >> 1));
			// queueX starts as a copy of the start point in queueY; updateBonus moves queueX only.
			queueX[queueLen << 1] = queueY[queueLen << 1];
			queueX[(queueLen << 1) + 1] = queueY[(queueLen << 1) + 1];
			int t = GameUtil.randomRange(50, 190);
			// Time until the fall turns linear: t = 100 gives 180 * 1024 / 100 = 1843 ms.
			queueSpeed[queueLen] = (t + 80) * 1024 / 100;
			queueAge[queueLen] = 0;
			queueLen++;
			// On the first bonus of a new game the hint is armed; updateBonus starts it 500 ms
			// later.
			if (firstBonusHint)
			{
				bonusElapsed = 0;
				bonusHintQueued = true;
			}
		}
	}

	private static void removeQueued(int index)
	{
		if (checkKey6 != BuildCheck.codes[6]) return;
		// Same compaction as removeSpawn, for the five queue arrays.
		if (queueLen > 1)
		{
			int[] temp = new int[queueLen - 1];
			System.arraycopy(queueTypes, 0, temp, 0, index);
			System.arraycopy(queueTypes, index + 1, temp, index, queueLen - index - 1);
			System.arraycopy(temp, 0, queueTypes, 0, temp.length);

			temp = new int[queueLen - 1];
			System.arraycopy(queueSpeed, 0, temp, 0, index);
			System.arraycopy(queueSpeed, index + 1, temp, index, queueLen - index - 1);
			System.arraycopy(temp, 0, queueSpeed, 0, temp.length);

			short[] bs = new short[queueLen - 1];
			System.arraycopy(queueAge, 0, bs, 0, index);
			System.arraycopy(queueAge, index + 1, bs, index, queueLen - index - 1);
			System.arraycopy(bs, 0, queueAge, 0, bs.length);

			bs = new short[(queueLen - 1) << 1];
			System.arraycopy(queueY, 0, bs, 0, index << 1);
			System.arraycopy(queueY, index + 1 << 1, bs, index << 1, queueLen - index - 1 << 1);
			System.arraycopy(bs, 0, queueY, 0, bs.length);

			System.arraycopy(queueX, 0, bs, 0, index << 1);
			System.arraycopy(queueX, index + 1 << 1, bs, index << 1, queueLen - index - 1 << 1);
			System.arraycopy(bs, 0, queueX, 0, bs.length);
		}
		queueLen--;
	}

	private static int processQueued(int index)
	{
		if (checkKey3 != BuildCheck.codes[3]) return 0;
		int s = 0;

		// Applies the caught bonus by type; s becomes the text id of its label.
		if (queueTypes[index] == 6)
		{
			s = 45;
			streak++;
			// Every fifth streak bonus turns into an extra life and restarts the count.
			if (streak >= 5)
			{
				lives++;
				streak = 0;
			}
		}
		else if (queueTypes[index] == 5)
		{
			s = 49;
			score -= 30;
		}
		else if (queueTypes[index] == 10)
		{
			s = 46;
			score += 50;
		}
		else if (queueTypes[index] == 8)
		{
			s = 47;
			score += 100;
		}
		else if (queueTypes[index] == 9)
		{
			s = 48;
			score += 200;
		}
		else if (queueTypes[index] == 11)
		{
			s = 52;
			lives--;
			// Costs a life now: blinking starts, and if lives drop below zero updateShooter ends
			// the level once blinking is over.
			timeoutPending = true;
			blinkTimer = 0;
			GameUtil.saveProgress();
			updateTimers();
		}
		else if (queueTypes[index] == 14)
		{
			s = 51;
			// Zeroing freezeTimer starts the 10 s freeze on the shooter.
			freezeTimer = 0;
		}
		else if (queueTypes[index] == 7)
		{
			s = 44;
			// Power shots go straight into the hand unless a shot is flying, in which case they
			// become the next shot.
			if (!placing) selectedType = 80;
			else
				pendingPick = 80;
		}
		else if (queueTypes[index] == 2)
		{
			s = 40;
			if (!placing) selectedType = 75;
			else
				pendingPick = 75;
		}
		else if (queueTypes[index] == 13)
		{
			s = 43;
			if (!placing) selectedType = 103;
			else
				pendingPick = 103;
		}
		else if (queueTypes[index] == 4)
		{
			s = 50;

			// Re-rolls the type of each ball that matches the one in front of it, stopping at the
			// first ball off screen.
			for (int g = 0; g < pathGroups.length; g++)
				for (int i = 0; i < pathGroups[g].length / COOKIE_STRIDE - 1; i++)
				{
					if ((pathGroups[g][(i + 1) * COOKIE_STRIDE + 4] < 0 || pathGroups[g][(i + 1) * COOKIE_STRIDE + 4] > 240) || (pathGroups[g][(i + 1) * COOKIE_STRIDE + 5] < 0 || pathGroups[g][(i + 1) * COOKIE_STRIDE + 5] > 320))
					{
						g = pathGroups.length;

						break;
					}
					else if (pathGroups[g][i * COOKIE_STRIDE + 3] == pathGroups[g][(i + 1) * COOKIE_STRIDE + 3])
						pathGroups[g][(i + 1) * COOKIE_STRIDE + 3] = GameUtil.randomRange(0, typeCount);
				}
		}
		else if (queueTypes[index] == 1)
		{
			s = 41;
			// The laser goes into the hand if free, is also the next shot, and lasts three shots
			// through resetTurn.
			if (!placing) selectedType = 74;
			pendingPick = selectedType;
			laserShots = 3;
		}
		else if (queueTypes[index] == 0)
		{
			s = 42;
			aimLineTimer = 0;
		}
		else if (queueTypes[index] == 3)
		{
			s = 39;
			if (pathGroups.length > 0 && !gameOver)
			{
				// Reverse: every head gets the negated stage speed for 8 s; after that updateItems
				// restores stageSpeed on the rear group only.
				speedBonusTimer = 0;
				speedBonusActive = true;
				chainSpeed = -stageSpeed;

				for (int g = 0; g < pathGroups.length; g++)
					pathGroups[g][groupHeads[g] * COOKIE_STRIDE + 2] = chainSpeed;
			}
		}
		else if (queueTypes[index] == 12)
		{
			s = 38;
			if (pathGroups.length > 0 && !gameOver)
			{
				speedBonusTimer = 0;
				speedBonusActive = true;
				// Stop: every head gets speed 0 for 8 s.
				chainSpeed = 0;

				for (int g = 0; g < pathGroups.length; g++)
					pathGroups[g][groupHeads[g] * COOKIE_STRIDE + 2] = chainSpeed;
			}
		}

		removeQueued(index);
		// Returned so the caller's loop revisits the entry that moved into this slot.
		index--;

		// Burst origin is the shooter's centre, in 1/1024 pixels.
		int cx = shooterX + playerWidth / 2 * 1024;
		int cy = (baseY + playerHeight / 2) * 1024;

		int first;

		// Seven sprite entries leave the shooter's edge at angleSteps 180 to 330 and 0 degrees,
		// using the matching turnGroups sequence.
		for (int i = first = GameUtil.randomRange(0, 7); i < first + 7; i++)
			addEntry(turnGroups[i - first],
				(cx + playerWidth / 2 * sinTable[angleSteps[i - first] / 5 * 2 + 1]) / 1024,
				(cy + playerHeight / 2 * sinTable[angleSteps[i - first] / 5 * 2]) / 1024,
				1,
				1,
				120,
				angleSteps[i - first],
				0,
				0,
				900,
				0,
				0);
		String text;

		if ((text = GameUtil.getText(s, false)) != null)
		{
			int px;
			int dir;

			// The label drifts up-left near the right edge, up-right at the left edge, and at a
			// random upward angle otherwise.
			if (((px = shooterX / 1024) + playerWidth + GameUtil.stringWidth(text, (byte)1)) >= 240)
				dir = 210;
			else if (shooterX <= 0)
				dir = 330;
			else
				dir = GameUtil.randomRange(210, 331);
			addEntry(text, px, baseY, playerWidth, playerHeight >> 1, 20, dir, 0, 0, 1500, 0, 1);
		}
		resetClip();
		return index;
	}

	public static void showLoading()
	{
		if (checkKey4 != BuildCheck.codes[4]) return;
		// Arms run's 100 ms wait in state 6 before loadLevel.
		pendingResume = true;
		GameUtil.stopMusic();
		changeState(6);
	}

	private static void enterLevel()
	{
		if (checkKey4 != BuildCheck.codes[4]) return;
		int off = 0;
		// Global stage number picks one of five colour slots: level 1 stage 2 gives (6 + 2) % 5 +
		// 1 = 4, set B and backdrop 4 % 3 = 1.
		for (int i = 0; i < levelIndex; i++)
			off += stageSizes[i];
		int s;
		short[] t;

		if ((s = ((off + stageIndex) % 5) + 1) == 3)
			t = colorSetD;
		else if (s == 4)
			t = colorSetB;
		else if (s == 5)
			t = colorSetC;
		else
			t = colorSetA;

		// Fills the 30 pop slots, six per animation frame, stepping through the set's six sprites
		// from t[0] toward t[5].
		frameTypes[0] = t[0];
		frameTypes[1] = t[0];
		frameTypes[2] = t[0];
		frameTypes[3] = t[0];
		frameTypes[4] = t[0];
		frameTypes[5] = t[0];
		frameTypes[6] = t[1];
		frameTypes[7] = t[1];
		frameTypes[8] = t[2];
		frameTypes[9] = t[2];
		frameTypes[10] = t[2];
		frameTypes[11] = t[3];
		frameTypes[12] = t[3];
		frameTypes[13] = t[3];
		frameTypes[14] = t[3];
		frameTypes[15] = t[4];
		frameTypes[16] = t[4];
		frameTypes[17] = t[4];
		frameTypes[18] = t[3];
		frameTypes[19] = t[4];
		frameTypes[20] = t[4];
		frameTypes[21] = t[4];
		frameTypes[22] = t[5];
		frameTypes[23] = t[5];
		frameTypes[24] = t[4];
		frameTypes[25] = t[4];
		frameTypes[26] = t[5];
		frameTypes[27] = t[5];
		frameTypes[28] = t[5];
		frameTypes[29] = t[5];

		int bgIndex = s % 3;
		loadImage("/back" + bgIndex + ".png");
		backgroundIndex = bgIndex;
		// Loaded once and kept across stages.
		if (cellSprite == null)
		{
			try
			{
				cellSprite = new ImageStrip(Image.createImage("/res/d.png"), 2, 3);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		headerSprite = null;
		footerImage = null;

		// 232 by 19 pixels of one semi-transparent colour (alpha 0x8F) for the strip behind the
		// HUD.
		int[] rgb = new int[4408];
		int color = 0x8FEADEBC;
		for (s = 0; s < rgb.length; s++)
			rgb[s] = color;
		footerImage = Image.createRGBImage(rgb, 232, 19, true);

		try
		{
			headerSprite = new ImageStrip(Image.createImage("/res/b0.png"), 2, 1);
			tileSprite = new ImageStrip(Image.createImage("/res/b1.png"), 1, 2);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		GameUtil.playMusic( - 1);
		elapsedGame = System.currentTimeMillis() - startMillis;

		// Eight endless background spawns at random points for this stage.
		for(int i=0;i<8;i++)
			addSpawn((short)GameUtil.randomRange(0, 240), (short)GameUtil.randomRange(0, 320),-1);
		MenuScreen.showMessage(GameUtil.getText(36, false) + (levelIndex + 1) + '-' + (stageIndex + 1), null, 0x80080000, false);

		resetClip();
	}

	private static void winLevel()
	{
		if (checkKey0 != BuildCheck.codes[0]) return;
		MenuScreen.currentTheme = "/win";
		GameUtil.playMusic(0x01);

		// Moves to the next stage, or to stage 0 of the next level after a level's last stage.
		// Example: stage 5 of level 0 with 6 stages goes to level 1 stage 0.
		if (!levelAdvanced)
		{
			int ns = stageIndex + 1;
			int nl = levelIndex;

			if (ns >= stageSizes[levelIndex])
			{
				ns = 0;
				nl++;
			}

			levelIndex = nl;
			stageIndex = ns;
			levelAdvanced = true;
		}
		// Stage stats roll into the run totals before saving.
		totalLevelTime += levelTime;
		totalCombos += levelCombos;

		if (maxCombo > totalMaxCombo) totalMaxCombo = maxCombo;

		if (levelBestRun > totalBestRun) totalBestRun = levelBestRun;

		MenuScreen.showMessage(GameUtil.getText(37, false), MenuScreen.confirmItems, 0x80090000, false);
		GameUtil.saveProgress();
		updateTimers();
	}

	private static void loseLevel()
	{
		if (checkKey0 != BuildCheck.codes[0]) return;
		gameOver = true;
		MenuScreen.currentTheme = "/lose";
		GameUtil.playMusic(0x01);

		// Out of lives: box 0x80060000 restarts the level from its first stage; otherwise box
		// 0x80070000 retries the stage.
		if (lives < 0)
		{
			MenuScreen.showMessage(GameUtil.getText(35, false), MenuScreen.confirmItems, 0x80060000, true);
			totalLevelTime += levelTime;
		}
		else
			MenuScreen.showMessage(GameUtil.getText(35, false), MenuScreen.confirmItems, 0x80070000, true);
		GameUtil.saveProgress();
		updateTimers();
	}

	private static int maxHeightAt(int x)
	{
		if (checkKey6 != BuildCheck.codes[6]) return 0;
		// Lowest point of any ball whose width covers x, starting from topY; used as the end of
		// the aim line.
		int maxY = topY;
		int px;

		for (int g = 0; g < pathGroups.length; g++)
		{
			int items = pathGroups[g].length / COOKIE_STRIDE;

			for (int i = 0; i < items; i++)
			{
				if ((px = pathGroups[g][i * COOKIE_STRIDE + 4]) - (spriteSize >> 1) <= x &&
					px + (spriteSize >> 1) >= x)
					if (pathGroups[g][i * COOKIE_STRIDE + 5] > maxY) maxY = pathGroups[g][i * COOKIE_STRIDE + 5];
			}
		}
		return maxY;
	}

	private static void openResults()
	{
		if (checkKey6 != BuildCheck.codes[6]) return;
		scores = GameUtil.loadScores();
		updateTimers();

		// A score above any table entry opens name entry; otherwise the game returns to the main
		// menu.
		for (int i = 0; i != scores.size() >> 1; i++)
		{
			if (((Integer)(scores.elementAt((i * 2) + 1))).intValue() < score)
			{
				MenuScreen.inputText = "";
				MenuScreen.inputRow = 0;
				MenuScreen.inputCursorIndex = 0;
				MenuScreen.showMessage(null, null, 0x80040000, false);

				return;
			}
		}

		changeState(130);
	}

	public static void showScores(boolean enter)
	{
		if (checkKey1 != BuildCheck.codes[1]) return;
		String s = "";

		for (int i = 0; i << 1 < scores.size(); i++)
		{
			String t;

			// Entries whose name matches one of six fixed placeholder strings show text 19
			// instead.
			if ((t = ((String)(scores.elementAt(i << 1)))).equals("pr" + (char) 225 + "zdno") || t.equals("leer") || t.equals("empty") || t.equals("vac" + (char) 237 + "o") || t.equals("Vide") || t.equals("vuoto"))
				t = GameUtil.getText(19, false);
			s += t + ' ' + (((Integer)(scores.elementAt((i << 1) + 1))).intValue()) + '\n';
		}

		// Drops the final newline; this relies on at least one entry being present.
		s = s.substring(0, s.length() - 1);

		if (enter)
			MenuScreen.showMessage(s, MenuScreen.confirmItems, 0x800C0000, false);
		else
			MenuScreen.showMessage(s, MenuScreen.confirmItems, 0x80050000, false);
	}

	private static void resetTurn()
	{
		if (checkKey4 != BuildCheck.codes[4]) return;
		Vector r = collectTypes();

		// The queued next shot comes into the hand, or a random colour still on the board when
		// none is queued.
		if (pendingPick != -1)
			selectedType = pendingPick;
		else
			selectedType = ((Integer)(r.elementAt(GameUtil.randomRange(0, r.size())))).intValue();

		// The laser stays queued while more than one shot is left.
		if (laserShots > 1)
			pendingPick = 74;
		else
			pendingPick = ((Integer)(r.elementAt(GameUtil.randomRange(0, r.size())))).intValue();
		targetX = shooterX + (playerWidth * 1024 >> 1);
		// The shot starts 25 pixels below the shooter's top, centred on it.
		targetY = (baseY + 25) * 1024;
		selectedIndex = -1;
		moveIndex = -1;
		riseSpeed = 0;
		randomPhase = GameUtil.randomRange(0, 1000);
		placing = false;
		dragging = false;
	}

	private static Vector collectTypes()
	{
		if (checkKey3 != BuildCheck.codes[3]) return null;
		Vector r = new Vector(6);

		for (int g = 0; g < pathGroups.length; g++)
		{
			int items = pathGroups[g].length / COOKIE_STRIDE;

			for (int i = 0; i < items; i++)
			{
				boolean exists = false;
				int t = pathGroups[g][i * COOKIE_STRIDE + 3];

				// Collects the distinct ball types on the board in order, stopping at six; an
				// empty board yields just type 0.
				for (int j = 0; j < r.size(); j++)
					if (((Integer)(r.elementAt(j))).intValue() == t)
					{
						exists = true;

						break;
					}

				if (!exists)
				{
					r.addElement(new Integer(t));

					if (r.size() == 6)
					{
						g = pathGroups.length;

						break;
					}
				}
			}
		}

		if (r.size() == 0) r.addElement(new Integer(0));
		return r;
	}
	private static void useTurnPower()
	{
		if (checkKey7 != BuildCheck.codes[7]) return;
		if (!gameOver)
		{
			if (selectedType == 74)
			{
				// Fire with the laser clears the column under the shooter's centre: after each
				// removal g is set to -1 so the scan restarts, until no ball covers that x.
				int bx = shooterX / 1024 + (playerWidth >> 1);

				for (int g = 0; g < pathGroups.length; g++)
				{
					for (int i = 0; i < pathGroups[g].length / COOKIE_STRIDE; i++)
					{
						int px;

						if ((px = pathGroups[g][i * COOKIE_STRIDE + 4]) - (spriteSize >> 1) <= bx &&
							px + (spriteSize >> 1) >= bx)
						{
							removeRun(g, i, i, true);
							g = -1;

							break;
						}
					}
				}
				laserShots--;
				mergeAdjacent();
				resetTurn();
			}
			else
			{
				// Any other shot is launched upward at shotSpeed.
				placing = true;
				riseSpeed = shotSpeed;
			}
		}
	}

	private static void showBoxScreen()
	{
		if (checkKey3 != BuildCheck.codes[3]) return;
		updateTimers();
		loadImage("/box.png");
		// State is set directly to 11 first, so changeState opens box 0x800d0000 from a normal
		// screen.
		state = 11;
		changeState((11 | 0x800d0000));
	}

	private static void applyClip()
	{
		if (checkKey7 != BuildCheck.codes[7]) return;
		clipX = leftX;
		clipWidth = 240 - leftX;
		clipY = topY;
		clipHeight = 320 - bottomPad;
	}

	public static void loadImage(String path)
	{
		if (checkKey4 != BuildCheck.codes[4]) return;
		// Both images are dropped before loading; a load failure leaves background null, and paint
		// skips drawing it.
		background = null;
		panelImage = null;

		try
		{
			background = Image.createImage("/res" + path);
			updateTimers();
		}
		catch (IOException e)
		{
		}
	}

	private static synchronized void closeGame()
	{
		if (checkKey6 != BuildCheck.codes[6]) return;
		try
		{
			// Errors from closing the player are ignored; running = false ends run's loop.
			GameUtil.musicPlayer.close();
		}
		catch (Exception e)
		{
		}

		GameUtil.musicPlayer = null;
		running = false;
	}

	public static void changeState(int nextState)
	{
		if (checkKey5 != BuildCheck.codes[5]) return;
		// With a box up, a change normally takes two calls: the first only records the target and
		// sets the closing flag 0x200, and the second, made while 0x200 is set, switches and then
		// acts on which box closed, read from bits 16 to 20 of the old state.
		if ((state & 0x80000000) == Integer.MIN_VALUE)
		{
			if ((state & 0xff00) == 0x00)
			{
				GameCanvas.nextState = nextState;
				state |= 0x200;
			}
			else if ((state & 0x200) == 0x200)
			{
				int last = state;
				GameCanvas.nextState = nextState & (~0xff00);
				state = nextState;

				// Follow-ups per closed box; question boxes act only when the selected button is
				// okLabel.
				if ((last & 0x1f0000 | 0x80000000) == 0x80010000)
				{
					if (MenuScreen.buttons[MenuScreen.selectedLine].equals(MenuScreen.okLabel))
						changeState(8);
				}
				else if ((last & 0x1f0000 | 0x80000000) == 0x80110000)
				{
					if (MenuScreen.buttons[MenuScreen.selectedLine].equals(MenuScreen.okLabel))
					{
						GameUtil.deleteScores();
						scores = GameUtil.loadScores();
					}
				}
				else if ((last & 0x1f0000 | 0x80000000) == 0x80100000)
					closeGame();
				else if ((last & 0x1f0000 | 0x80000000) == 0x800F0000)
				{
				}
				else if ((last & 0x1f0000 | 0x80000000) == 0x80040000)
					showScores(true);
				else if ((last & 0x1f0000 | 0x80000000) == 0x80120000)
				{
					if (MenuScreen.buttons[MenuScreen.selectedLine].equals(MenuScreen.okLabel))
					{
						firstBonusHint = true;
						totalLevelTime = 0;
						totalCombos = 0;
						totalMaxCombo = 0;
						totalBestRun = 0;
						// Confirmed new game: run totals and the first-bonus hint are reset before
						// level 0 stage 0.
						startLevel(0, 0);
					}
				}
				else if ((last & 0x1f0000 | 0x80000000) == 0x800C0000)
					changeState(130);
				else if ((last & 0x1f0000 | 0x80000000) == 0x80060000)
					startLevel(levelIndex, 0);
				else if ((last & 0x1f0000 | 0x80000000) == 0x80070000)
					resetLevel(true);
				else if ((last & 0x1f0000 | 0x80000000) == 0x80020000)
				{
					if (MenuScreen.buttons[MenuScreen.selectedLine].equals(MenuScreen.okLabel))
						changeState(130);
				}
				else if ((last & 0x1f0000 | 0x80000000) == 0x80090000)
				{
					// After a stage win: a new level (stage 0 after advancing) shows the level
					// panel, and other stages show the stage result.
					if (stageIndex == 0)
						loadBackground();
					else
						showLevelResult();
				}
				else if ((last & 0x1f0000 | 0x80000000) == 0x80030000)
				{
					if (levelIndex == 0)
						showLoading();
					else
						showLevelResult();
				}
				else if ((last & 0x1f0000 | 0x80000000) == 0x800A0000)
					MenuScreen.showMessage(GameUtil.getText(introTexts[levelIndex], false), MenuScreen.confirmItems, 0x80030000, true);
				else if ((last & 0x1f0000 | 0x80000000) == 0x800B0000)
				{
					// After a result: past the last level the score table is checked, otherwise
					// the next stage loads.
					if (levelIndex >= 5)
						openResults();
					else
						showLoading();
				}
				else if ((last & 0x1f0000 | 0x80000000) == 0x800D0000)
				{
					// Closing the startup box reloads the texts and opens the main menu.
					background = null;

					loadConfig("/configch.dat");

					MenuScreen.currentTheme = "/gameTheme";
					changeState(130);
				}
				else if ((last & 0x1f0000 | 0x80000000) == 0x800E0000)
				{
					MenuScreen.isPortrait = true;

					changeState(130);
				}
			}
			else
			{
				// A box still opening is replaced at once.
				state = nextState;
				GameCanvas.nextState = nextState;
			}
			clearAnim();
			return;
		}
		if ((nextState & 0x80000000) == Integer.MIN_VALUE)
		{
			// Opening a box over a normal screen adds the opening flag 0x100 to the box code.
			state = nextState | 0x100;
			GameCanvas.nextState = nextState;
			clearAnim();
			return;
		}
		// A real screen change: menu targets get back the remembered selection when returning to
		// the menu last left, and otherwise start at the top.
		if ((nextState & 0xff) != (state & 0xff))
		{
			int s = state;
			int t = MenuScreen.selectedIndex;

			if ((nextState & 0x80) == 0x80)
			{
				if ((nextState & 0xff) == MenuScreen.savedMenuState)
					MenuScreen.selectedIndex = MenuScreen.savedMenuIndex;
				else
				{
					MenuScreen.selectedIndex = 0;
					MenuScreen.scrollTop = 0;
				}
			}
			GameCanvas.nextState = nextState;

			if ((state & 0x80) == 0x80)
			{
				// An idle menu being left starts a closing transition: its selection is
				// remembered, the target is queued (with 0x100 if it is also a menu) and 0x200 is
				// set; a later call while 0x200 is set completes it.
				if ((state & 0xff00) == 0)
				{
					MenuScreen.savedMenuIndex = t;
					MenuScreen.savedMenuState = state & 0xff;

					if ((nextState & 0x80) == 0x80)
						GameCanvas.nextState |= 0x100;
					else
						GameCanvas.nextState = nextState;
					state |= 0x200;
				}
				else if ((state & 0x200) == 0x200)
				{
					GameCanvas.nextState = nextState & (~0xff00);
					state = nextState;
				}
			}
			else if ((nextState & 0x80) == 0x80)
				state = nextState | 0x100;
			else
				state = nextState;

			if ((state & 0x80) == 0x80)
			{
				MenuScreen.computeWidth();
			}

			// Entry work runs only when the low byte actually changed.
			if ((s & 0xff) != (state & 0xff))
			{
				// Background spawns are cleared on every screen change except to or from 0x8d.
				if ((state & 0xff) != 0x8d && (s & 0xff) != 0x8d)
					clearSpawns();
				if ((state & 0xff) == 130)
				{
					MenuScreen.openMainMenu();
				}
				else if ((state & 0xff) == 0x8c)
				{
					MenuScreen.selectedIndex = 0;
					MenuScreen.openSelection();
					MenuScreen.lastSelectedIndex = MenuScreen.selectedIndex;
					state = 0x8c;
				}
				else if ((state & 0xff) == 0x8d)
					MenuScreen.openSelection();
				else if ((state & 0xff) == 20 || ((state & 0xff) == 6 && (s & 0xff) != 20))
				{
					// Entering the map, or the loading screen from anywhere but the map, runs
					// loadMap.
					loadMap();
				}
				else if ((state & 0xff) == 10)
				{
					hudTimeA = 0;
					hudTimeB = 0;
					MenuScreen.idleTime = 0;
				}
				else if ((state & 0xff) == 1)
				{
					// Coming back to play from 0x8c only restarts music; any other entry builds
					// the stage's graphics.
					if ((s & 0xff) != 0x8c)
						enterLevel();
					else
						GameUtil.playMusic( - 1);
				}
				else if ((state & 0xff) == 8)
					showLogo();

				if ((nextState & 0xff) == 0x8c)
				{
					GameUtil.stopMusic();
				}
			}
		}
		else
			state = nextState;
		// Switching to the main menu reloads it, even if it was already shown.
		if ((nextState & 0xff) == 130)
			MenuScreen.loadMenu();
	}

	private static void showLevelResult()
	{
		if (checkKey7 != BuildCheck.codes[7]) return;
		StringBuffer buffer;
		if (levelIndex >= 5)
		{
			// Time shown as m:ss: 125000 ms gives minutes 2 and seconds 125 - 120 = 5, written
			// 2:05.
			short minutes = (short) (totalLevelTime / 1000L / 60L);
			int seconds = (int) (totalLevelTime / 1000L - minutes * 60);
			buffer = new StringBuffer(GameUtil.getText(60, false)).append('\n').append(GameUtil.getText(56, false)).append(score).append('\n');
			buffer.append(GameUtil.getText(53, false)).append(minutes).append(':');
			if (seconds < 10)
				buffer.append('0');
			buffer.append(seconds).append('\n');
			buffer.append(GameUtil.getText(54, false)).append(totalCombos).append('\n');
			buffer.append(GameUtil.getText(55, false)).append(totalMaxCombo).append('\n');
			buffer.append(GameUtil.getText(57, false)).append(totalBestRun);
		}
		else
		{
			short minutes = (short) (levelTime / 1000L / 60L);
			int seconds = (int) (levelTime / 1000L - minutes * 60);
			buffer = new StringBuffer(GameUtil.getText(56, false)).append(score - startScore).append('\n');
			buffer.append(GameUtil.getText(53, false)).append(minutes).append(':');
			if (seconds < 10)
				buffer.append('0');
			buffer.append(seconds).append('\n');
			buffer.append(GameUtil.getText(54, false)).append(levelCombos).append('\n');
			buffer.append(GameUtil.getText(55, false)).append(maxCombo).append('\n');
			buffer.append(GameUtil.getText(57, false)).append(levelBestRun);
		}
		MenuScreen.showMessage(buffer.toString(), MenuScreen.confirmItems, 0x800B0000, false);
	}

	private static void updateAim()
	{
		if (checkKey5 != BuildCheck.codes[5]) return;
		// A shot past the top edge by a ball's size is dropped, and the next one loads.
		if (targetY < 0 - spriteSize)
		{
			resetTurn();
			return;
		}
		if (!dragging)
		{
			int x = targetX / 1024;
			int y = targetY / 1024;
			int hitIndex = -1;
			int hitGroup = -1;
			int best = Integer.MAX_VALUE;

			for (int g = 0; g < pathGroups.length; g++)
			{
				int items = pathGroups[g].length / COOKIE_STRIDE;

				for (int i = 0; i < items; i++)
				{
					// Hit test uses the track point at each ball's position and keeps the nearest
					// ball within the touch distance.
					int pos = pathGroups[g][i * COOKIE_STRIDE + 0] / 1024;
					int dist = (pathPoints[pos << 1] - x) * (pathPoints[pos << 1] - x)
						+ (pathPoints[(pos << 1) + 1] - y) * (pathPoints[(pos << 1) + 1] - y);

					if (best > dist && dist <= hitRadiusSq)
					{
						hitIndex = i;
						hitGroup = g;
						best = dist;
					}
				}
			}
			if (hitIndex != -1)
			{
				if (selectedType == 80)
				{
					// Marker shot: flags the hit ball and up to three on each side with 16, for a
					// later shot to clear.
					int from = Math.max(0, hitIndex - 3);
					int to = Math.min(pathGroups[hitGroup].length / COOKIE_STRIDE - 1, hitIndex + 3);

					for (int i = from; i <= to; i++)
						setItemState(pathGroups[hitGroup], groupHeads, hitGroup, i, 16);
					animTime = 0;
					resetTurn();
					return;
				}
				if (selectedType == 75)
				{
					// The copy shot takes the hit ball's colour and inserts like a normal ball.
					selectedType = pathGroups[hitGroup][hitIndex * COOKIE_STRIDE + 3];
					insertBall(hitGroup, hitIndex);
					return;
				}
				if (selectedType == 103)
				{
					for (int g = 0; g < pathGroups.length; g++)
					{
						for (int i = 0; i < pathGroups[g].length / COOKIE_STRIDE; i++)
						{
							// Bomb shot: removes every ball within three touch radii of the hit
							// point, restarting the scan after each removal and stopping at the
							// first ball not yet on the track.
							if (pathGroups[g][i * COOKIE_STRIDE + 0] == 0)
							{
								g = pathGroups.length;
								break;
							}
							int dx = pathGroups[g][i * COOKIE_STRIDE + 4] - x;
							int dy = pathGroups[g][i * COOKIE_STRIDE + 5] - y;

							if (dx * dx + dy * dy <= hitRadiusSq * 3 * 3)
							{
								removeRun(g, i, i, true);
								g = -1;
								break;
							}
						}
					}
					mergeAdjacent();
					resetTurn();
					return;
				}
				if (selectedType == 74)
				{
					// Laser hitting the chain clears the shooter's column the same way
					// useTurnPower does.
					int bx = shooterX / 1024 + (playerWidth >> 1);

					for (int g = 0; g < pathGroups.length; g++)
					{
						for (int i = 0; i < pathGroups[g].length / COOKIE_STRIDE; i++)
						{
							int px;

							if ((px = pathGroups[g][i * COOKIE_STRIDE + 4]) - (spriteSize >> 1) <= bx &&
								px + (spriteSize >> 1) >= bx)
							{
								removeRun(g, i, i, true);
								g = -1;
								break;
							}
						}
					}
					laserShots--;
					mergeAdjacent();
					resetTurn();
					return;
				}
				// A shot hitting a marked ball clears the whole unbroken marked run around it.
				if (hasState(pathGroups[hitGroup], hitIndex, 16))
				{
					resetTurn();
					int from;
					for (from = hitIndex - 1; from >= 0 && hasState(pathGroups[hitGroup], from, 16); from--)
					{
					}
					from++;
					int items = pathGroups[hitGroup].length / COOKIE_STRIDE;
					int to;
					for (to = hitIndex + 1; to < items && hasState(pathGroups[hitGroup], to, 16); to++)
					{
					}
					to--;
					removeRun(hitGroup, from, to, true);
					mergeAdjacent();
					return;
				}
				// Otherwise the shot starts swinging into the chain next to the hit ball.
				insertBall(hitGroup, hitIndex);
			}
		}
	}

	private static void aimInsertion(int group, int index, int x, int y)
	{
		if (checkKey5 != BuildCheck.codes[5]) return;
		// Direction from the hit ball to the shot, as a 5-degree step from 0 to 71.
		angle = nearestAngle(group, index, x, y);
		// Walks forward along the track from just under a ball's length ahead until a point lies
		// outside the touch radius, which is the free slot on that side.
		int forward = pathGroups[group][index * COOKIE_STRIDE + 0] / 1024 + spriteSize - 1;
		int backAngle = -1000;
		int backAlt = -1000;
		int backward = pathGroups[group][index * COOKIE_STRIDE + 0] / 1024 - spriteSize + 1;
		int itemX = pathGroups[group][index * COOKIE_STRIDE + 4];
		int itemY = pathGroups[group][index * COOKIE_STRIDE + 5];

		do
		{
			forward++;
			// Running off the end of the track costs a life.
			if (forward >= (pathPoints.length >> 1) - 1 || gameOver)
			{
				if (!gameOver)
				{
					loseLife();
				}
				resetTurn();
				break;
			}
		}
		while ((pathPoints[forward << 1] - itemX) * (pathPoints[forward << 1] - itemX) + (pathPoints[(forward << 1) + 1] - itemY) * (pathPoints[(forward << 1) + 1] - itemY) < hitRadiusSq);

		if (!gameOver)
		{
			int forwardAngle;
			int forwardAlt = forwardAngle = nearestAngle(group, index, pathPoints[forward << 1], pathPoints[(forward << 1) + 1]);

			// Steps above 36 also get a copy minus 72 (one full turn), so the nearer of the two
			// can be compared with angle across 0 degrees.
			if (forwardAngle > 36)
				forwardAlt -= 72;

			// Same walk backward; -1000 marks no slot at the track's start.
			do
			{
				if (--backward < 0)
				{
					backward = -1000;
					backAngle = -1000;
					backAlt = -1000;
					break;
				}
			}
			while ((pathPoints[backward << 1] - itemX) * (pathPoints[backward << 1] - itemX) + (pathPoints[(backward << 1) + 1] - itemY) * (pathPoints[(backward << 1) + 1] - itemY) < hitRadiusSq);

			if (backward >= 0)
			{
				backAlt = backAngle = nearestAngle(group, index, pathPoints[backward << 1], pathPoints[(backward << 1) + 1]);

				if (backAngle > 36)
					backAlt -= 72;
			}
			selectedIndex = index;
			moveIndex = selectedIndex;
			int backDiff;

			// Each side keeps whichever of its two angles is nearer to angle.
			if ((backDiff = Math.abs(backAngle - angle)) > Math.abs(backAlt - angle))
			{
				backDiff = Math.abs(backAlt - angle);
				backAngle = backAlt;
			}
			int forwardDiff;

			if ((forwardDiff = Math.abs(forwardAngle - angle)) > Math.abs(forwardAlt - angle))
			{
				forwardDiff = Math.abs(forwardAlt - angle);
				forwardAngle = forwardAlt;
			}
			int target;

			// A nearer back slot puts the new ball after the hit ball, so moveIndex moves one on.
			if (backDiff < forwardDiff)
			{
				moveIndex++;
				target = backAngle;
			}
			else
				target = forwardAngle;

			// The ball turns toward the chosen slot; a 0 here makes updateMovement place it at
			// once.
			if (target > angle)
				turnDir = 1;
			else if (target < angle)
				turnDir = -1;
			else
				turnDir = 0;
			// Converts the 5-degree step to degrees times 1024: step 18 (90 degrees) becomes
			// 92160.
			angle *= 5120;
		}
	}

	private static void insertBall(int group, int index)
	{
		if (checkKey4 != BuildCheck.codes[4]) return;
		selectedIndex = index;
		dragging = true;
		lastAngleDelta = 0;
		aimInsertion(group, selectedIndex, targetX / 1024, targetY / 1024);

		if (!gameOver)
		{
			int head = groupHeads[group];
			int items = pathGroups[group].length / COOKIE_STRIDE;
			int speed = pathGroups[group][head * COOKIE_STRIDE + 2];
			// The group grows by one item at moveIndex, holding the shot with role 4; items from
			// moveIndex on shift one place later.
			int[] grown = new int[(pathGroups[group].length / COOKIE_STRIDE + 1) * COOKIE_STRIDE];
			System.arraycopy(pathGroups[group], 0, grown, 0, moveIndex * COOKIE_STRIDE);
			grown[moveIndex * COOKIE_STRIDE + 0] = pathGroups[group][selectedIndex * COOKIE_STRIDE + 0];
			setItemState(grown, groupHeads, group, moveIndex, 4);
			grown[moveIndex * COOKIE_STRIDE + 2] = speed;
			grown[moveIndex * COOKIE_STRIDE + 3] = selectedType;
			grown[moveIndex * COOKIE_STRIDE + 4] = targetX / 1024;
			grown[moveIndex * COOKIE_STRIDE + 5] = targetY / 1024;
			System.arraycopy(pathGroups[group], moveIndex * COOKIE_STRIDE, grown, (moveIndex + 1) * COOKIE_STRIDE, (items - moveIndex) * COOKIE_STRIDE);
			pathGroups[group] = grown;

			// If the shot went in before the hit ball, that ball's index moved up by one.
			if (selectedIndex == moveIndex)
				selectedIndex++;
			insertIndex = moveIndex;
			selectedGroup = group;
			moveIndex++;

			// A head at or after the new item also shifted by one.
			if (insertIndex <= groupHeads[group])
				groupHeads[group]++;
			// Records which side the ball starts on, so a sign change later marks the slot being
			// reached.
			lastAngleDelta = insertSide();
		}
	}

	private static void checkMatch(int group, int index)
	{
		if (checkKey4 != BuildCheck.codes[4]) return;
		int type = pathGroups[group][index * COOKIE_STRIDE + 3];
		int from;
		// Extends from index over equal types both ways: types 2,2,2,2 around index 5 at indices 3
		// to 6 give from 3 and to 6.
		for (from = index - 1; from >= 0 && pathGroups[group][from * COOKIE_STRIDE + 3] == type; from--)
		{
		}
		from++;
		int sameType = pathGroups[group][index * COOKIE_STRIDE + 3];
		int items = pathGroups[group].length / COOKIE_STRIDE;
		int to;
		for (to = index + 1; to < items && pathGroups[group][to * COOKIE_STRIDE + 3] == sameType; to++)
		{
		}
		to--;

		// Three or more are removed, unless a swinging ball's slot lies inside the run.
		if (to - from + 1 >= 3 && (!dragging || insertIndex > to || insertIndex < from))
		{
			removeRun(group, from, to, true);
			mergeAdjacent();
		}
	}

	private static void removeRun(int group, int from, int to, boolean effect)
	{
		if (checkKey2 != BuildCheck.codes[2]) return;
		// The pop effect reads the balls before they are removed.
		if (effect)
			addPopEffect(group, from, to);

		for (int i = from; i <= to; i++)
			queueChainItem(group, i);

		// A swing in progress behind the removed run is shifted back by its length: removing 2 to
		// 4 moves moveIndex 7 to 4.
		if (dragging && selectedGroup == group && (moveIndex > to || selectedIndex > to))
		{
			moveIndex -= to - from + 1;
			selectedIndex -= to - from + 1;
			insertIndex -= to - from + 1;
		}
		int[][] groups;
		int[] heads;

		// Three cases: a run strictly inside the group splits it in two; a run at one end shortens
		// it; a run covering the whole group removes the group.
		if (from != 0 || to != pathGroups[group].length / COOKIE_STRIDE - 1)
		{
			if (from != 0 && to != pathGroups[group].length / COOKIE_STRIDE - 1)
			{
				// the run is in the middle: split the group in two
				groups = new int[pathGroups.length + 1][];
				// The new array leaves slots group and group + 1 free for the two halves.
				System.arraycopy(pathGroups, 0, groups, 0, group);
				System.arraycopy(pathGroups, group + 1, groups, group + 2, pathGroups.length - group - 1);
				heads = new int[groupHeads.length + 1];
				System.arraycopy(groupHeads, 0, heads, 0, group);
				System.arraycopy(groupHeads, group + 1, heads, group + 2, groupHeads.length - group - 1);
				int[] front = new int[from * COOKIE_STRIDE];
				System.arraycopy(pathGroups[group], 0, front, 0, from * COOKIE_STRIDE);
				groups[group] = front;
				int last = groups[group].length / COOKIE_STRIDE - 1;
				// The front half's rear ball becomes its head with motion cleared and speed 0, or
				// chainSpeed while a speed bonus runs.
				setMotion(groups[group], last, 0, 0, 0);

				if (speedBonusActive)
					groups[group][last * COOKIE_STRIDE + 2] = chainSpeed;
				else
					groups[group][last * COOKIE_STRIDE + 2] = 0;
				setItemState(groups[group], heads, group, last, 1);
				int[] back = new int[pathGroups[group].length - (to + 1) * COOKIE_STRIDE];
				System.arraycopy(pathGroups[group], (to + 1) * COOKIE_STRIDE, back, 0, back.length);
				groups[group + 1] = back;
				int tail = groups[group + 1].length / COOKIE_STRIDE - 1;

				// Skips balls still at position 0 from the rear, so the head is the rear-most ball
				// on the track.
				while (groups[group + 1][tail * COOKIE_STRIDE + 0] == 0)
				{
					if (--tail < 0)
					{
						tail = 0;
						break;
					}
				}
				setMotion(groups[group + 1], tail, 0, 0, 0);

				// Only the rear-most group keeps pushing at chainSpeed, unless a speed bonus runs;
				// the others stop.
				if (group + 1 != groups.length - 1 && !speedBonusActive)
					groups[group + 1][tail * COOKIE_STRIDE + 2] = 0;
				else
					groups[group + 1][tail * COOKIE_STRIDE + 2] = chainSpeed;
				setItemState(groups[group + 1], heads, group + 1, tail, 1);
			}
			else
			{
				// The rest of the group keeps its order; its rear-most ball on the track becomes
				// the head, with the same speed rule as above.
				heads = new int[groupHeads.length];
				System.arraycopy(groupHeads, 0, heads, 0, groupHeads.length);
				groups = new int[pathGroups.length][];
				System.arraycopy(pathGroups, 0, groups, 0, pathGroups.length);
				int[] rest = new int[groups[group].length - (to - from + 1) * COOKIE_STRIDE];
				System.arraycopy(groups[group], 0, rest, 0, from * COOKIE_STRIDE);
				System.arraycopy(groups[group], (to + 1) * COOKIE_STRIDE, rest, from * COOKIE_STRIDE, groups[group].length - (to + 1) * COOKIE_STRIDE);
				groups[group] = rest;
				int tail = groups[group].length / COOKIE_STRIDE - 1;

				while (groups[group][tail * COOKIE_STRIDE + 0] == 0)
				{
					if (--tail < 0)
					{
						tail = 0;
						break;
					}
				}
				setMotion(groups[group], tail, 0, 0, 0);

				if (group != groups.length - 1 && !speedBonusActive)
					groups[group][tail * COOKIE_STRIDE + 2] = 0;
				else
					groups[group][tail * COOKIE_STRIDE + 2] = chainSpeed;
				setItemState(groups[group], heads, group, tail, 1);
			}
		}
		else
		{
			groups = new int[pathGroups.length - 1][];
			System.arraycopy(pathGroups, 0, groups, 0, group);
			System.arraycopy(pathGroups, group + 1, groups, group, pathGroups.length - group - 1);
			heads = new int[pathGroups.length - 1];
			System.arraycopy(groupHeads, 0, heads, 0, group);
			System.arraycopy(groupHeads, group + 1, heads, group, pathGroups.length - group - 1);

			// Removing the rear group hands the push to the group ahead, whose rear ball gets
			// chainSpeed.
			if (group == pathGroups.length - 1 && groups.length > 0)
			{
				int tail = groups[group - 1].length / COOKIE_STRIDE - 1;

				while (groups[group - 1][tail * COOKIE_STRIDE + 0] == 0)
				{
					if (--tail < 0)
					{
						tail = 0;
						break;
					}
				}
				setMotion(groups[group - 1], tail, 0, 0, 0);
				groups[group - 1][tail * COOKIE_STRIDE + 2] = chainSpeed;
				setItemState(groups[group - 1], heads, group - 1, tail, 1);
			}
		}

		if (!gameOver)
		{
			// 100 points per ball, read from the old arrays since pathGroups still points at them
			// here.
			int points = 100 * (to - from + 1);
			short px = (short) (pathGroups[group][to * COOKIE_STRIDE + 4] + pathGroups[group][from * COOKIE_STRIDE + 4] >> 1);
			short py = (short) ((pathGroups[group][to * COOKIE_STRIDE + 5] + pathGroups[group][from * COOKIE_STRIDE + 5] >> 1) - spriteSize);
			score += points;

			if (to != from)
			{
				// A second or later run of two or more while comboActive earns points times
				// comboCount extra: a 4-ball run with the count rising to 2 scores 400 + 800.
				if (comboActive)
				{
					comboCount++;
					levelCombos++;
					maxCombo = (short) Math.max(maxCombo, comboCount);
					score += points * comboCount;
					addEntry(String.valueOf(comboCount) + '\u00a9', px, py - lineHeight / 2,
						spriteSize, spriteSize >> 1, 20, GameUtil.randomRange(210, 331), 0, 0, 1500, 0, 3);
				}
				else
				{
					// The first run of two or more only starts the combo, at count 0.
					comboCount = 0;
					comboActive = true;
				}
			}
			addEntry(String.valueOf(points), px, py, spriteSize, spriteSize >> 1, 20, GameUtil.randomRange(210, 331), 0, 0, 1500, 0, 3);
			levelBestRun = (short) Math.max(levelBestRun, Math.abs(to - from + 1));
		}
		// Only now are the new arrays published, so the code above could still read the removed
		// balls.
		pathGroups = groups;
		groupHeads = heads;

		if (pathGroups.length == 0)
		{
			// An empty board starts the win or lose countdown in updateGame.
			emptyTimer = 0;
			loseTimer = 0;
		}
		else if (pathGroups[0].length / COOKIE_STRIDE < 10)
		{
			// With fewer than 10 balls in the front group, colour shots whose colour is gone are
			// re-rolled from those left; power shots (types 6 and up) are kept, and a flying shot
			// is not changed.
			Vector types = collectTypes();
			boolean hasSelected = false;
			boolean hasPending = false;

			for (int i = 0; i < types.size(); i++)
			{
				int type;

				if ((type = ((Integer) types.elementAt(i)).intValue()) == selectedType)
					hasSelected = true;

				if (type == pendingPick)
					hasPending = true;
			}
			if (selectedType < faceFrames.length && !placing && !hasSelected)
				selectedType = ((Integer) types.elementAt(GameUtil.randomRange(0, types.size()))).intValue();

			if (pendingPick < faceFrames.length && !hasPending)
				pendingPick = ((Integer) types.elementAt(GameUtil.randomRange(0, types.size()))).intValue();
		}
		resetClip();
	}

	private static void mergeAdjacent()
	{
		if (checkKey5 != BuildCheck.codes[5]) return;
		for (int i = 1; i < pathGroups.length; i++)
		{
			int prev = i - 1;

			// When a group's front ball matches the rear ball of the group ahead, that group's
			// head gets -9000 acceleration for 1100 ms: speed drops 0.09 units per ms and it
			// slides back about 54450 units, some 53 track steps.
			if (pathGroups[i][3] == pathGroups[prev][(pathGroups[prev].length / COOKIE_STRIDE - 1) * COOKIE_STRIDE + 3])
				setMotion(pathGroups[prev], groupHeads[prev], -9000, 1100, 2);
		}
	}

	private static void addPopEffect(int group, int from, int to)
	{
		if (checkKey6 != BuildCheck.codes[6]) return;
		int size = trail.size();
		// Each removed ball takes 60 elements, so new balls start at slot size / 60: with 120
		// elements present, the first new ball uses slot 2.
		trail.setSize(size + (30 * (to - from + 1) << 1));

		for (int i = from; i <= to; i++)
		{
			int slot = i - from + size / 60;

			for (int j = 0; j < 6; j++)
			{
				// Frame 0 puts all six particles on the ball.
				trail.setElementAt(new Short((short) pathGroups[group][i * COOKIE_STRIDE + 4]), slot * 5 * 6 + j << 1);
				trail.setElementAt(new Short((short) pathGroups[group][i * COOKIE_STRIDE + 5]), (slot * 5 * 6 + j << 1) + 1);
			}
			for (int j = 6; j < 30; j++)
			{
				// Frames 1 to 4 scatter the particles up to half of wobbleRange around it.
				trail.setElementAt(new Short((short) (pathGroups[group][i * COOKIE_STRIDE + 4] + GameUtil.randomRange(-wobbleRange / 2, wobbleRange / 2))), slot * 5 * 6 + j << 1);
				trail.setElementAt(new Short((short) (pathGroups[group][i * COOKIE_STRIDE + 5] + GameUtil.randomRange(-wobbleRange / 2, wobbleRange / 2))),
					(slot * 5 * 6 + j << 1) + 1);
			}
		}
		popTimer = 0L;
	}

	private static void finishInsert(int position)
	{
		if (checkKey5 != BuildCheck.codes[5]) return;
		short after = 0;
		short before = 0;

		// Ball count before the insert; if none were removed afterwards, the combo ends.
		for (int g = 0; g < pathGroups.length; g++)
			before += pathGroups[g].length / COOKIE_STRIDE;
		int anchor = selectedIndex;
		// Turning the ball into a follower also ends the swing through setItemState, which calls
		// resetTurn.
		setItemState(pathGroups[selectedGroup], groupHeads, selectedGroup, insertIndex, 2);
		pathGroups[selectedGroup][insertIndex * COOKIE_STRIDE + 0] = position * 1024;
		pathGroups[selectedGroup][insertIndex * COOKIE_STRIDE + 4] = pathPoints[pathGroups[selectedGroup][insertIndex * COOKIE_STRIDE + 0] / 1024 << 1];
		pathGroups[selectedGroup][insertIndex * COOKIE_STRIDE + 5] = pathPoints[(pathGroups[selectedGroup][insertIndex * COOKIE_STRIDE + 0] / 1024 << 1) + 1];
		// moveItem then snaps the new ball next to its neighbour toward the head.
		moveItem(selectedGroup, insertIndex, groupHeads[selectedGroup], frameDelta);

		// When the ball was placed behind the group's head at its rear, the head role and motion
		// pass to the ball.
		if (anchor == groupHeads[selectedGroup] && insertIndex == pathGroups[selectedGroup].length / COOKIE_STRIDE - 1)
		{
			pathGroups[selectedGroup][insertIndex * COOKIE_STRIDE + 6] = pathGroups[selectedGroup][anchor * COOKIE_STRIDE + 6];
			pathGroups[selectedGroup][insertIndex * COOKIE_STRIDE + 11] = pathGroups[selectedGroup][anchor * COOKIE_STRIDE + 11];
			pathGroups[selectedGroup][insertIndex * COOKIE_STRIDE + 9] = pathGroups[selectedGroup][anchor * COOKIE_STRIDE + 9];
			pathGroups[selectedGroup][insertIndex * COOKIE_STRIDE + 10] = pathGroups[selectedGroup][anchor * COOKIE_STRIDE + 10];
			pathGroups[selectedGroup][insertIndex * COOKIE_STRIDE + 2] = pathGroups[selectedGroup][anchor * COOKIE_STRIDE + 2];
			setItemState(pathGroups[selectedGroup], groupHeads, selectedGroup, anchor, 2);
			setItemState(pathGroups[selectedGroup], groupHeads, selectedGroup, insertIndex, 1);
		}
		rollBonus(selectedGroup, insertIndex);
		checkMatch(selectedGroup, insertIndex);

		for (int g = 0; g < pathGroups.length; g++)
			after += pathGroups[g].length / COOKIE_STRIDE;

		if (before <= after)
			comboActive = false;
		mergeAdjacent();
	}

	private static void setMotion(int[] items, int index, int acceleration, int duration, int nextFlags)
	{
		if (checkKey3 != BuildCheck.codes[3]) return;
		// Restarts the head's timed motion from its current position and speed; field 11 keeps
		// nextFlags.
		items[index * COOKIE_STRIDE + 6] = acceleration;
		items[index * COOKIE_STRIDE + 7] = items[index * COOKIE_STRIDE + 0];
		items[index * COOKIE_STRIDE + 8] = items[index * COOKIE_STRIDE + 2];
		items[index * COOKIE_STRIDE + 9] = duration;
		items[index * COOKIE_STRIDE + 10] = 0;
		items[index * COOKIE_STRIDE + 11] = nextFlags;
	}

	private static void updateMovement(long delta)
	{
		if (checkKey5 != BuildCheck.codes[5]) return;
		if (dragging)
		{
			// The swing ends when the ball crosses the line to its slot (the side changes sign),
			// when no turning was needed, or when it sits on the line.
			int side = insertSide();

			if (lastAngleDelta != 0 && side != lastAngleDelta || turnDir == 0 || side == 0)
			{
				// Walks from a ball's length past the anchor for up to spriteSize + 1 steps,
				// within 0 to maxIndex. Example: anchor 300, spriteSize 20, step -1: pos ends at
				// 299 and the target is 300.
				int pos = pathGroups[selectedGroup][selectedIndex * COOKIE_STRIDE + 0] / 1024 + spriteSize;
				int step;

				if (insertIndex < selectedIndex)
					step = 1;
				else
					step = -1;
				int count = 0;

				while ((pos += step) >= 0 && pos <= maxIndex)
				{
					count++;

					if (count > spriteSize)
						break;
				}
				int target;

				if (pos > maxIndex)
					target = maxIndex;
				else
					target = pos - step;
				finishInsert(target);
			}
			lastAngleDelta = side;
		}

		for (int g = 0; g < pathGroups.length; g++)
		{
			int head = groupHeads[g];
			int items = pathGroups[g].length / COOKIE_STRIDE;

			// Walks out from the head both ways, each ball placed from its already moved
			// neighbour; a result of 0, a ball still at the track's start, stops that direction.
			for (int i = head; i >= 0 && moveItem(g, i, head, delta) != 0; i--)
			{
			}
			for (int i = head + 1; i < items && moveItem(g, i, head, delta) != 0; i++)
			{
			}
		}

		if (gameOver)
		{
			// After a loss, balls reaching the end are removed without effect or score.
			while (pathGroups.length > 0 && pathGroups[0][0] / 1024 >= maxIndex)
				removeRun(0, 0, 0, false);
		}

		// join groups that have caught up with the group in front
		for (int g = 1; g < pathGroups.length; g++)
		{
			int prev = g - 1;
			int last = pathGroups[prev].length / COOKIE_STRIDE - 1;

			// A group whose front ball touches or passes the rear ball of the group ahead is
			// joined onto that group.
			if (touching(g, 0, prev, last) || pathGroups[g][0] >= pathGroups[prev][last * COOKIE_STRIDE + 0])
			{
				// A swing in the rear group moves into the joined group at an offset of the front
				// group's length.
				if (selectedGroup == g)
				{
					selectedGroup--;
					insertIndex += pathGroups[prev].length / COOKIE_STRIDE;
					selectedIndex += pathGroups[prev].length / COOKIE_STRIDE;
					moveIndex += pathGroups[prev].length / COOKIE_STRIDE;
				}
				// The rear group's head drives the joined group, so the front group's head becomes
				// a follower.
				setItemState(pathGroups[prev], groupHeads, prev, groupHeads[prev], 2);
				groupHeads[prev] = pathGroups[prev].length / COOKIE_STRIDE + groupHeads[g];
				int[] joined = new int[pathGroups[g].length + pathGroups[prev].length];
				System.arraycopy(pathGroups[prev], 0, joined, 0, pathGroups[prev].length);
				System.arraycopy(pathGroups[g], 0, joined, pathGroups[prev].length, pathGroups[g].length);
				int[][] groups = new int[pathGroups.length - 1][];
				int[] heads = new int[pathGroups.length - 1];
				pathGroups[prev] = joined;
				System.arraycopy(pathGroups, 0, groups, 0, g);
				System.arraycopy(pathGroups, g + 1, groups, g, pathGroups.length - 1 - g);
				System.arraycopy(groupHeads, 0, heads, 0, g);
				System.arraycopy(groupHeads, g + 1, heads, g, groupHeads.length - 1 - g);
				pathGroups = groups;
				groupHeads = heads;

				// last and last + 1 straddle the seam; matching types there may now form a run.
				if (pathGroups[prev][last * COOKIE_STRIDE + 3] == pathGroups[prev][(last + 1) * COOKIE_STRIDE + 3])
					checkMatch(prev, last);
				// The arrays shrank, so the same g is checked again.
				g--;
			}
		}

		// The front ball reaching the end costs a life, but not while a shot is flying or
		// swinging.
		if (!gameOver && !placing && !dragging && pathGroups.length > 0 && pathGroups[0][0] / 1024 >= maxIndex)
			loseLife();
	}

	private static int insertSide()
	{
		if (checkKey2 != BuildCheck.codes[2]) return 0;
		int x = pathGroups[selectedGroup][insertIndex * COOKIE_STRIDE + 4];
		int y = pathGroups[selectedGroup][insertIndex * COOKIE_STRIDE + 5];
		short px;
		short py;

		// The reference point is a ball's length ahead of the anchor when the slot is in front, or
		// behind it otherwise.
		if (selectedIndex == moveIndex)
		{
			px = pathPoints[pathGroups[selectedGroup][selectedIndex * COOKIE_STRIDE + 0] / 1024 + spriteSize << 1];
			py = pathPoints[(pathGroups[selectedGroup][selectedIndex * COOKIE_STRIDE + 0] / 1024 + spriteSize << 1) + 1];
		}
		else
		{
			px = pathPoints[pathGroups[selectedGroup][selectedIndex * COOKIE_STRIDE + 0] / 1024 - spriteSize << 1];
			py = pathPoints[(pathGroups[selectedGroup][selectedIndex * COOKIE_STRIDE + 0] / 1024 - spriteSize << 1) + 1];
		}
		return sideOf(x, y, px, py, pathGroups[selectedGroup][selectedIndex * COOKIE_STRIDE + 4], pathGroups[selectedGroup][selectedIndex * COOKIE_STRIDE + 5]);
	}

	private static void loseLife()
	{
		if (checkKey6 != BuildCheck.codes[6]) return;
		lives--;
		GameUtil.saveProgress();
		updateTimers();
		int group = pathGroups.length - 1;
		int tail = pathGroups[group].length / COOKIE_STRIDE - 1;

		// The rear-most ball on the track becomes the head and pushes at 180, running the whole
		// chain off the end.
		while (pathGroups[group][tail * COOKIE_STRIDE + 0] == 0)
		{
			if (--tail < 0)
			{
				tail = 0;
				break;
			}
		}
		setItemState(pathGroups[group], groupHeads, group, groupHeads[group], 2);
		setItemState(pathGroups[group], groupHeads, group, tail, 1);
		chainSpeed = 180;
		pathGroups[group][tail * COOKIE_STRIDE + 2] = chainSpeed;
		gameOver = true;
		resetClip();
	}

	private static int moveItem(int group, int index, int head, long delta)
	{
		if (checkKey2 != BuildCheck.codes[2]) return 0;
		int result = 0;

		// Followers: dir points toward the head, and next is the neighbour on that side.
		if (hasState(pathGroups[group], index, 2))
		{
			int dir = 0;

			if (head > index)
				dir = 1;
			else if (head < index)
				dir = -1;
			int next = index + dir;

			// When that neighbour is the swinging ball, the follower may skip it and follow the
			// ball beyond; if they touch, it first shifts its own x,y half a ball against dir and
			// rechecks.
			if (dragging && next == insertIndex && group == selectedGroup && next + dir >= 0 && next + dir < pathGroups[group].length / COOKIE_STRIDE)
			{
				if (!touching(group, next, group, next + dir))
					next += dir;
				else if (!touching(group, index, group, next))
				{
					int pos = pathGroups[group][index * COOKIE_STRIDE + 0] / 1024 - (spriteSize >> 1) * dir;
					pathGroups[group][index * COOKIE_STRIDE + 4] = pathPoints[pos << 1];
					pathGroups[group][index * COOKIE_STRIDE + 5] = pathPoints[(pos << 1) + 1];

					if (!touching(group, index, group, next))
						next += dir;
				}
			}
			int base = pathGroups[group][next * COOKIE_STRIDE + 0] / 1024;
			int step;

			if (next > index)
				step = 1;
			else
				step = -1;
			int pos;

			if (dragging && next == insertIndex && group == selectedGroup)
			{
				pos = base + (spriteSize - 1);
				int nx = pathGroups[group][next * COOKIE_STRIDE + 4];
				int ny = pathGroups[group][next * COOKIE_STRIDE + 5];
				short px;
				short py;

				do
				{
					if ((pos += step) < 0 || pos > maxIndex)
						break;
					px = pathPoints[pos << 1];
					py = pathPoints[(pos << 1) + 1];
				}
				while ((px - nx) * (px - nx) + (py - ny) * (py - ny) <= hitRadiusSq);
			}
			else
				pos = base + step * spriteSize;
			int end;

			// Normally the follower sits spriteSize - 1 steps from its neighbour, clamped to the
			// track: neighbour at 500 with spriteSize 21 and step -1 gives 480, and a negative
			// result leaves the ball at 0, off the track.
			if (pos > maxIndex)
				end = maxIndex;
			else if (pos < 0)
				end = 0;
			else
				end = pos - step;
			result = end;
			pathGroups[group][index * COOKIE_STRIDE + 0] = result * 1024;
			pathGroups[group][index * COOKIE_STRIDE + 4] = pathPoints[result << 1];
			pathGroups[group][index * COOKIE_STRIDE + 5] = pathPoints[(result << 1) + 1];
			int behind;

			// If this ball is the last one on the track on its side and chainSpeed's sign differs
			// from step, it takes the head role and the head's motion; with chainSpeed positive
			// and head 0, the role passes to the rear-most ball as balls enter.
			if ((behind = index - step) >= 0 && end > 0
				&& (behind < pathGroups[group].length / COOKIE_STRIDE && pathGroups[group][behind * COOKIE_STRIDE + 0] == 0 || behind >= pathGroups[group].length / COOKIE_STRIDE) && chainSpeed != 0
				&& chainSpeed / Math.abs(chainSpeed) != step)
			{
				pathGroups[group][index * COOKIE_STRIDE + 6] = pathGroups[group][head * COOKIE_STRIDE + 6];
				pathGroups[group][index * COOKIE_STRIDE + 11] = pathGroups[group][head * COOKIE_STRIDE + 11];
				pathGroups[group][index * COOKIE_STRIDE + 9] = pathGroups[group][head * COOKIE_STRIDE + 9];
				pathGroups[group][index * COOKIE_STRIDE + 10] = pathGroups[group][head * COOKIE_STRIDE + 10];
				pathGroups[group][index * COOKIE_STRIDE + 2] = pathGroups[group][head * COOKIE_STRIDE + 2];
				setItemState(pathGroups[group], groupHeads, group, head, 2);
				setItemState(pathGroups[group], groupHeads, group, index, 1);
			}
		}
		else if (groupHeads[group] == index)
		{
			if (pathGroups[group][index * COOKIE_STRIDE + 6] != 0)
			{
				pathGroups[group][index * COOKIE_STRIDE + 10] += delta;
				long t;

				// Timed motion: the time is capped at the duration unless the follow-up flag is 2.
				if (pathGroups[group][index * COOKIE_STRIDE + 10] > pathGroups[group][index * COOKIE_STRIDE + 9] && pathGroups[group][index * COOKIE_STRIDE + 11] != 2)
					t = pathGroups[group][index * COOKIE_STRIDE + 9];
				else
					t = pathGroups[group][index * COOKIE_STRIDE + 10];
				// Speed is start speed + acceleration * t / 100000, and the distance adds the half
				// acceleration * t squared term; the long t keeps the product from overflowing.
				pathGroups[group][index * COOKIE_STRIDE + 2] = (int) (pathGroups[group][index * COOKIE_STRIDE + 8] + pathGroups[group][index * COOKIE_STRIDE + 6] * t / 100000L);
				long distance = pathGroups[group][index * COOKIE_STRIDE + 8] * t + pathGroups[group][index * COOKIE_STRIDE + 6] * t * t / 100000L / 2L;
				pathGroups[group][index * COOKIE_STRIDE + 0] = (int) (pathGroups[group][index * COOKIE_STRIDE + 7] + distance);

				// When the time is up, the acceleration is cleared and the reached speed is kept.
				if (pathGroups[group][index * COOKIE_STRIDE + 10] >= pathGroups[group][index * COOKIE_STRIDE + 9])
					setMotion(pathGroups[group], index, 0, 0, pathGroups[group][index * COOKIE_STRIDE + 11]);
			}
			else
				pathGroups[group][index * COOKIE_STRIDE + 0] = (int) (pathGroups[group][index * COOKIE_STRIDE + 0] + pathGroups[group][index * COOKIE_STRIDE + 2] * delta);

			// The head stops at maxIndex; going below 0 clamps it and passes the head role one
			// ball along in chainSpeed's direction, so a reversing group keeps backing up.
			if (pathGroups[group][index * COOKIE_STRIDE + 0] / 1024 > maxIndex)
				pathGroups[group][index * COOKIE_STRIDE + 0] = maxIndex * 1024;
			else if (pathGroups[group][index * COOKIE_STRIDE + 0] < 0)
			{
				pathGroups[group][index * COOKIE_STRIDE + 0] = 0;
				int next;

				if (chainSpeed != 0 && (next = index + chainSpeed / Math.abs(chainSpeed)) >= 0 && next < pathGroups[group].length / COOKIE_STRIDE)
				{
					pathGroups[group][next * COOKIE_STRIDE + 6] = pathGroups[group][index * COOKIE_STRIDE + 6];
					pathGroups[group][next * COOKIE_STRIDE + 11] = pathGroups[group][index * COOKIE_STRIDE + 11];
					pathGroups[group][next * COOKIE_STRIDE + 9] = pathGroups[group][index * COOKIE_STRIDE + 9];
					pathGroups[group][next * COOKIE_STRIDE + 10] = pathGroups[group][index * COOKIE_STRIDE + 10];
					pathGroups[group][next * COOKIE_STRIDE + 2] = pathGroups[group][index * COOKIE_STRIDE + 2];
					setItemState(pathGroups[group], groupHeads, group, index, 2);
					setItemState(pathGroups[group], groupHeads, group, next, 1);
				}
			}
			// The head's x,y follow its new track point.
			result = pathGroups[group][index * COOKIE_STRIDE + 0];
			pathGroups[group][index * COOKIE_STRIDE + 4] = pathPoints[result / 1024 << 1];
			pathGroups[group][index * COOKIE_STRIDE + 5] = pathPoints[(result / 1024 << 1) + 1];
		}
		else if (hasState(pathGroups[group], index, 4))
		{
			int other;

			// other is the neighbour on the far side of the slot from the anchor.
			if (head > index)
				other = moveIndex;
			else
				other = index - 1;
			// Turns at 260 units per ms, about 15 degrees per 60 ms step, wrapping at 360 degrees
			// times 1024.
			angle = (int) (angle + turnDir * 260 * delta);

			if (angle < 0)
				angle += 368640;
			else if (angle >= 368640)
				angle -= 368640;
			int shrink = 0;

			// swing the inserted item around its neighbour until they touch
			do
			{
				// The ball is placed on a circle around the anchor, and the radius shrinks one
				// pixel at a time until the two touch.
				pathGroups[group][index * COOKIE_STRIDE + 4] = pathGroups[group][selectedIndex * COOKIE_STRIDE + 4] + (spriteSize - shrink) * sinTable[(angle / 1024 / 5 << 1) + 1] / 1024;
				pathGroups[group][index * COOKIE_STRIDE + 5] = pathGroups[group][selectedIndex * COOKIE_STRIDE + 5] + (spriteSize - shrink) * sinTable[angle / 1024 / 5 << 1] / 1024;
				shrink++;
			}
			while (!touching(group, index, group, selectedIndex));

			// Touching the other neighbour re-aims the swing around it, and the recorded side is
			// flipped.
			if (selectedIndex != other && touching(group, index, group, other))
			{
				aimInsertion(group, other, pathGroups[group][index * COOKIE_STRIDE + 4], pathGroups[group][index * COOKIE_STRIDE + 5]);
				lastAngleDelta = -lastAngleDelta;
			}
			// Returns the anchor's position so the outward walk goes on past the swinging ball.
			result = pathGroups[group][selectedIndex * COOKIE_STRIDE + 0];
			pathGroups[group][index * COOKIE_STRIDE + 0] = result;
		}
		return result;
	}

	// low nibble: 1 group head, 2 following, 4 being inserted; high nibble: 16 marked
	private static void setItemState(int[] items, int[] heads, int group, int index, int flags)
	{
		if (checkKey5 != BuildCheck.codes[5]) return;
		// Changing the role of the swinging ball ends the turn, which readies the next shot.
		if (hasState(items, index, 4) && (flags & 0xf) != 0)
			resetTurn();

		if ((flags & 0xf) != 0)
		{
			if ((flags & 0xf) == 1)
				heads[group] = index;
			// Setting role 1 also records the item as its group's head.
			items[index * COOKIE_STRIDE + 1] = items[index * COOKIE_STRIDE + 1] & 0xf0 | flags & 0xf;
		}

		if ((flags & 0xf0) != 0)
			items[index * COOKIE_STRIDE + 1] = items[index * COOKIE_STRIDE + 1] & 0xf | flags & 0xf0;
	}

	private static boolean hasState(int[] items, int index, int flags)
	{
		if (checkKey3 != BuildCheck.codes[3]) return false;
		boolean result = false;

		// A nibble given in flags must match the item's nibble exactly; with both nibbles given,
		// both must match.
		if ((flags & 0xf) != 0)
		{
			result = (items[index * COOKIE_STRIDE + 1] & 0xf) == (flags & 0xf);

			if ((flags & 0xf0) != 0)
				result = (items[index * COOKIE_STRIDE + 1] & 0xf0) == (flags & 0xf0) && result;
		}
		else if ((flags & 0xf0) != 0)
			result = (items[index * COOKIE_STRIDE + 1] & 0xf0) == (flags & 0xf0);
		return result;
	}

	private static int nearestAngle(int group, int index, int tx, int ty)
	{
		if (checkKey1 != BuildCheck.codes[1]) return 0;
		int x = pathGroups[group][index * COOKIE_STRIDE + 4];
		int y = pathGroups[group][index * COOKIE_STRIDE + 5];
		int bestDist = Integer.MAX_VALUE;
		int best = -1;

		// Tests 72 points one ball's length around the item and returns the step (0 to 71) nearest
		// the target: a target straight below gives 18, 90 degrees.
		for (int i = 0; i < 144; i += 2)
		{
			int px = x + spriteSize * sinTable[i + 1] / 1024;
			int py = y + spriteSize * sinTable[i] / 1024;

			if (bestDist > (px - tx) * (px - tx) + (py - ty) * (py - ty))
			{
				bestDist = (px - tx) * (px - tx) + (py - ty) * (py - ty);
				best = i >> 1;
			}
		}
		return best;
	}

	private static int sideOf(int ax, int ay, int bx, int by, int cx, int cy)
	{
		if (checkKey5 != BuildCheck.codes[5]) return 0;
		int cross;

		// Sign of the cross product tells which side of the line from b to c the point a lies on;
		// 0 means on the line.
		if ((cross = (cx - bx) * (ay - by) - (ax - bx) * (cy - by)) > 0)
			return 1;

		if (cross >= 0)
			return 0;
		return -1;
	}

	private static boolean touching(int groupA, int indexA, int groupB, int indexB)
	{
		if (checkKey3 != BuildCheck.codes[3]) return false;
		int ax = pathGroups[groupA][indexA * COOKIE_STRIDE + 4];
		int ay = pathGroups[groupA][indexA * COOKIE_STRIDE + 5];
		int bx = pathGroups[groupB][indexB * COOKIE_STRIDE + 4];
		int by = pathGroups[groupB][indexB * COOKIE_STRIDE + 5];

		// Touch means centres within spriteSize pixels.
		if ((ax - bx) * (ax - bx) + (ay - by) * (ay - by) <= hitRadiusSq)
			return true;
		return false;
	}

	private static void showLogo()
	{
		if (checkKey4 != BuildCheck.codes[4]) return;
		GameUtil.stopMusic();
		loadImage("/shamrock_logo.png");
		timestamp = System.currentTimeMillis();
		// Set directly so run counts the logo's 2000 ms from timestamp.
		state = 8;
	}

	private static void drawGame(Graphics g)
	{
		if (checkKey4 != BuildCheck.codes[4]) return;
		MenuScreen.drawBackground(g);

		if (popTimer < 1000L)
		{
			// Pop effect: 5 frames over 1000 ms, six particles per ball per frame.
			int frame = (int) popTimer * 5 / 1000;
			int count = trail.size() / 5 / 6 >> 1;

			for (int i = 0; i < count; i++)
			{
				for (int j = 0; j < 6; j++)
				{
					int x = ((Short) trail.elementAt(i * 5 * 6 + frame * 6 + j << 1)).shortValue() - (spriteSize >> 1);
					int y = ((Short) trail.elementAt((i * 5 * 6 + frame * 6 + j << 1) + 1)).shortValue() - (spriteSize >> 1);
					GameUtil.drawSprite(g, frameTypes[frame * 6 + j], x, y);
				}
			}
		}
		else
			trail.setSize(0);

		short ring = ringFramesA[0];

		if (pathGroups.length > 0)
		{
			// Front ball's progress in percent of the track picks the ring frame: 91 percent
			// passes 85 and 90, giving 64.
			int progress = pathGroups[0][0] / 1024 * 100 / maxIndex;

			for (int i = 1; i < ringFramesA.length; i++)
			{
				if (progress >= ringThresholds[i])
					ring = ringFramesA[i];
			}
		}
		else if (loseTimer < 1200L && gameOver)
			ring = ringFramesB[(int) loseTimer * ringFramesB.length / 1200];
		else
			ring = ringFramesB[ringFramesB.length - 1];
		g.setClip(0, 0, 240, 320);

		if (backgroundIndex == 1)
			GameUtil.drawSprite(g, ring, centerX - (markWidth >> 1), centerY - (markHeight >> 1));
		else if (backgroundIndex == 2)
		{
			int frame;

			// Backdrops 0 and 2 map the ring frames onto cellSprite frames; backdrop 1 draws the
			// sprite itself.
			if (ring != 66 && ring != 67)
			{
				if (ring == 64)
					frame = 4;
				else
					frame = 3;
			}
			else
				frame = 5;
			cellSprite.drawFrame(g, frame, centerX - (markWidth >> 1), centerY - (markHeight >> 1));
		}
		else if (backgroundIndex == 0)
		{
			int frame;

			if (ring != 66 && ring != 67)
			{
				if (ring == 64)
					frame = 1;
				else
					frame = 0;
			}
			else
				frame = 2;
			cellSprite.drawFrame(g, frame, centerX - (markWidth >> 1), centerY - (markHeight >> 1));
		}

		// The red aim line runs from the shooter to the lowest ball above it.
		if (aimLineTimer < 18000L)
		{
			int x;
			int bottom = maxHeightAt(x = shooterX / 1024 + (playerWidth >> 1));
			g.setClip(0, 0, 240, 320);
			g.setColor(0xFF0000);
			g.drawLine(x, baseY, x, bottom);
		}

		// The laser draws its beam to the top of the screen.
		if (selectedType == 74)
		{
			g.setClip(0, topY, 240, 320);
			g.setColor(0x0AB286);
			int x = shooterX / 1024 + (playerWidth >> 1);
			g.drawLine(x, baseY, x, 0);
		}

		for (int grp = 0; grp < pathGroups.length; grp++)
		{
			int items = pathGroups[grp].length / COOKIE_STRIDE;

			for (int i = 0; i < items; i++)
			{
				// Balls at position 0 have not entered, and the first one found stops drawing of
				// all groups.
				if (pathGroups[grp][i * COOKIE_STRIDE + 0] <= 0)
				{
					grp = pathGroups.length;
					break;
				}
				int frame;

				// Idle faces run 5 frames per second from each ball's own clock; marked balls run
				// 3 frames over 800 ms and then hold the last.
				if (!hasState(pathGroups[grp], i, 16))
					frame = faceFrames[pathGroups[grp][i * COOKIE_STRIDE + 3]][pathGroups[grp][i * COOKIE_STRIDE + 13] % 1000 * 5 / 1000];
				else if (animTime < 800L)
					frame = animFrames[pathGroups[grp][i * COOKIE_STRIDE + 3]][(int) animTime * 3 / 800];
				else
					frame = animFrames[pathGroups[grp][i * COOKIE_STRIDE + 3]][animFrames[pathGroups[grp][i * COOKIE_STRIDE + 3]].length - 1];
				GameUtil.drawSprite(g, frame, pathGroups[grp][i * COOKIE_STRIDE + 4] - (spriteSize >> 1), pathGroups[grp][i * COOKIE_STRIDE + 5] - (spriteSize >> 1));
			}
		}
		int px = shooterX / 1024;

		// During blinking, the shooter shows only in even 400 ms slots.
		if (blinkTimer >= 2400L || blinkTimer / 400L % 2L == 0L)
		{
			GameUtil.drawSprite(g, playerFrame, px, baseY);

			// The next-shot icon is drawn only for ball colours.
			if (pendingPick < icons.length)
				GameUtil.drawSprite(g, icons[pendingPick], px + (playerWidth - emblemSize >> 1), baseY + 12 + (playerHeight - emblemSize >> 1));
		}

		if (!dragging)
		{
			int x;
			int y;
			int frame;

			// Colours in hand animate a face; power shots draw their id as a sprite, centred by
			// dotSize.
			if (selectedType < faceFrames.length)
			{
				x = targetX / 1024 - (spriteSize >> 1);
				y = targetY / 1024 - (spriteSize >> 1);
				frame = faceFrames[selectedType][randomPhase % 1000 * 5 / 1000];
			}
			else
			{
				x = targetX / 1024 - (dotSize >> 1);
				y = targetY / 1024 - (dotSize >> 1);
				frame = selectedType;
			}
			GameUtil.drawSprite(g, frame, x, y);
		}
		drawQueued(g);
		drawHud(g);
	}

	private static void drawLabels(Graphics g)
	{
		if (checkKey6 != BuildCheck.codes[6]) return;
		for (int i = 0; i < overlayItems.size(); i += 2)
		{
			Object content = overlayItems.elementAt(i + 0);
			int[] p = (int[]) overlayItems.elementAt(i + 1);

			// Texts use their alignment; frame sprites are centred on x.
			if (content instanceof String)
				GameUtil.drawText(g, (String) content, p[11], p[8], p[9]);
			else
				GameUtil.drawSprite(g, p[10], p[8] - (MenuScreen.spriteTable[p[10]].width >> 1), p[9]);
		}
	}

	private static void drawHud(Graphics g)
	{
		if (checkKey7 != BuildCheck.codes[7]) return;
		drawBorder(g);
		g.setClip(0, 0, 240, 320);
		// The clip fields are overridden for the HUD and restored at the end.
		int savedY = clipY;
		int savedHeight = clipHeight;
		clipY = 0;
		clipHeight = 320;

		if (clipY < topY && clipHeight > 320 - bottomPad)
		{
			short midY;
			short textY = (short) ((midY = (short) (320 - (bottomPad >> 1))) - (MenuScreen.spriteTable[GameUtil.charGlyphIndex(MenuScreen.marker, 1)].height >> 1));
			GameUtil.drawSprite(g, 87, 7, midY - (MenuScreen.spriteTable[87].height >> 1));
			String scoreText = String.valueOf(score);
			GameUtil.drawText(g, scoreText, 2, 86 - (GameUtil.stringWidth(scoreText, (byte) 2) >> 1), textY);
			// Streak and lives are right-aligned in fields sized for "88" and "888", with their
			// icons 7 pixels to the left.
			short streakX = (short) (233 - GameUtil.stringWidth("88", (byte) 2));
			GameUtil.drawText(g, String.valueOf(streak), 2, streakX, textY);
			short streakIconX = (short) (streakX - (7 + MenuScreen.spriteTable[100].width));
			GameUtil.drawSprite(g, 100, streakIconX, midY - (MenuScreen.spriteTable[100].height >> 1));
			int shownLives = Math.max(lives, 0);
			short livesX = (short) (streakIconX - GameUtil.stringWidth("888", (byte) 2));
			GameUtil.drawText(g, String.valueOf(shownLives), 2, livesX, textY);
			GameUtil.drawSprite(g, 89, (short) (livesX - (7 + MenuScreen.spriteTable[89].width)), midY - (MenuScreen.spriteTable[89].height >> 1));
		}
		short barY = (short) (MenuScreen.spriteTable[372].height - MenuScreen.spriteTable[101].height >> 1);
		int savedWidth = clipWidth;
		clipY = 0;
		GameUtil.drawSprite(g, 101, 7, barY);

		// The bar is clipped to the share of balls that entered: width 100 with 20 of 50 still
		// waiting gives 7 + 100 - 40 = 67.
		if (totalItems > 0)
			clipWidth = 7 + scoreBoxWidth - scoreBoxWidth * initialItems / totalItems;
		GameUtil.drawSprite(g, 88, 7, barY);
		clipWidth = savedWidth;
		clipY = savedY;
		clipHeight = savedHeight;
	}

	public static void drawBorder(Graphics g)
	{
		if (checkKey1 != BuildCheck.codes[1]) return;
		g.setClip(0, 0, 240, 320);

		if (headerSprite != null)
		{
			// Tiles the strip at y 293 and the bottom edge, then puts corners on the top strip.
			for (int x = 0; x < 240; x += tileSprite.frameWidth)
			{
				tileSprite.drawFrame(g, 0, x, 293);
				tileSprite.drawFrame(g, 1, x, 320 - tileSprite.frameHeight);
			}
			headerSprite.drawFrame(g, 0, 0, 293);
			headerSprite.drawFrame(g, 1, 240 - headerSprite.frameWidth, 293);
		}
		g.drawImage(footerImage, 120, 316, Graphics.HCENTER | Graphics.BOTTOM);
	}

	private static void drawQueued(Graphics g)
	{
		if (checkKey1 != BuildCheck.codes[1]) return;
		for (int i = 0; i < queueLen; i++)
		{
			// During the bonus hint, the first falling bonus gets a highlight, and its icon blinks
			// every 400 ms.
			if (bonusMode && i == 0)
			{
				GameUtil.drawSprite(g, 363, queueX[i << 1] - (MenuScreen.spriteTable[363].width - spriteSize >> 1), queueX[(i << 1) + 1] - (MenuScreen.spriteTable[363].height - spriteSize >> 1));

				if (bonusHintTime % 800L / 400L != 0L)
					continue;
			}
			GameUtil.drawSprite(g, typeIcons[queueTypes[i]], queueX[i << 1], queueX[(i << 1) + 1]);
		}
	}

	private static void drawMenuOverlay(Graphics g)
	{
		if (checkKey4 != BuildCheck.codes[4]) return;
		drawMap(g);

		if ((state & 0xff) == 6)
		{
			int width = GameUtil.stringWidth(MenuScreen.loadingText, (byte) 1);
			// Loading text centred on screen.
			GameUtil.drawText(g, MenuScreen.loadingText, 1, 240 - width >> 1, 320 - lineHeight >> 1);
			return;
		}

		if ((state & 0xff) == 10)
		{
			int x;
			int y;

			// The marker sits on the current stage, or on the level label for a level's last
			// stage.
			if (stageIndex < stageSizes[levelIndex] - 1)
			{
				x = stagePositions[levelIndex][stageIndex << 1] + (MenuScreen.spriteTable[332].width >> 1);
				y = stagePositions[levelIndex][(stageIndex << 1) + 1] + (MenuScreen.spriteTable[332].height >> 1);
			}
			else
			{
				x = stageLabelPos[levelIndex << 1] + (MenuScreen.spriteTable[93].width >> 1);
				y = stageLabelPos[(levelIndex << 1) + 1] + (MenuScreen.spriteTable[93].height >> 1);
			}
			short frameA = faceAnimA[(int) (hudTimeA % 800L * 4L / 800L)];
			GameUtil.drawSprite(g, frameA, x - (MenuScreen.spriteTable[frameA].width >> 1), y - (MenuScreen.spriteTable[frameA].height >> 1));
			short frameB = faceAnimB[(int) (hudTimeB % 1000L * 4L / 1000L)];
			GameUtil.drawSprite(g, frameB, x - (MenuScreen.spriteTable[frameB].width >> 1), y - (MenuScreen.spriteTable[frameB].height >> 1));
		}
	}

	private static void drawMap(Graphics g)
	{
		if (checkKey3 != BuildCheck.codes[3]) return;
		g.setClip(0, 0, 240, 320);
		g.setColor(0xECDBAA);
		g.fillRect(0, 0, 240, 320);
		MenuScreen.drawBackground(g);

		for (int level = 0; level <= levelIndex && level < 5; level++)
		{
			int done;

			// Earlier levels show all stage markers but their last, plus the level label; the
			// current level shows one marker per stage done.
			if (level != levelIndex)
				done = stageSizes[level] - 1;
			else
				done = stageIndex;

			for (int s = 0; s < done; s++)
				GameUtil.drawSprite(g, 332, stagePositions[level][s << 1], stagePositions[level][(s << 1) + 1]);

			if (level < levelIndex)
				GameUtil.drawSprite(g, 93, stageLabelPos[level << 1], stageLabelPos[(level << 1) + 1]);
		}
	}

	public static void drawPanel(Graphics g)
	{
		if (checkKey7 != BuildCheck.codes[7]) return;
		int x = 240 - panelImage.getWidth() >> 1;
		int y = MenuScreen.boxY + 3;
		g.setClip(0, 0, 240, 320);
		g.drawImage(panelImage, x, y, Graphics.TOP | Graphics.LEFT);

		// One frame per completed level, at that level's offset.
		for (int i = 0; i < levelIndex; i++)
			panelSprite.drawFrame(g, i, x + panelOffsets[i][0], y + panelOffsets[i][1]);
	}

	private static void loadAll()
	{
		if (checkKey0 != BuildCheck.codes[0]) return;
		// Order matters: texts come before setupText and layoutText, which use glyphText and
		// newGameLabel, and the sprite table before every size read from it.
		GameUtil.loadProgress();

		updateTimers();
		loadConfig("/configch.dat");
		loadIngameImage();
		System.gc();
		GameUtil.loadSpriteTable();
		MenuScreen.spriteTable = GameUtil.buildSpriteArray();
		System.gc();
		setupText(glyphText, MenuScreen.spriteTable);
		GameUtil.initLevelTables();
		MenuScreen.initBoxSprites();
		layoutText();
		layoutSizes();
		setupSizes();
		GameUtil.initMapTables();
		MenuScreen.initKeyboard();
		GameUtil.initSymbolGlyphs();
		loadImage("/cover.png");
	}

	private static void loadConfig(String path)
	{
		if (checkKey4 != BuildCheck.codes[4]) return;
		GameUtil.loadTexts(path);

		MenuScreen.resumeLabel = GameUtil.getText(11, false);
		MenuScreen.newGameLabel = GameUtil.getText(4, true);
		MenuScreen.exitOption = GameUtil.getText(3, true);
		MenuScreen.helpOption = GameUtil.getText(5, true);
		MenuScreen.aboutOption = GameUtil.getText(6, true);
		MenuScreen.settingsLabel = GameUtil.getText(7, true);
		MenuScreen.soundOnLabel = GameUtil.getText(8, true);
		MenuScreen.soundOffLabel = GameUtil.getText(9, true);
		MenuScreen.returnLabel = GameUtil.getText(64, true);
		MenuScreen.resetLabel = GameUtil.getText(65, true);
		MenuScreen.okLabel = GameUtil.getText(14, true);
		MenuScreen.cancelLabel = GameUtil.getText(15, true);
		MenuScreen.confirmLabel = GameUtil.getText(27, true);
		MenuScreen.leftHint = GameUtil.getText(66, true);
		MenuScreen.rightHint = GameUtil.getText(67, true);
		MenuScreen.loadingText = GameUtil.getText(10, true);
		MenuScreen.defaultName = GameUtil.getText(2, true);
		MenuScreen.continueLabel = GameUtil.getText(11, true);
		MenuScreen.rankLabel = GameUtil.getText(12, true);
		MenuScreen.helpText = GameUtil.getText(16, true);
		MenuScreen.aboutText = GameUtil.getText(17, true);
		glyphText = GameUtil.getText(0, true);
		MenuScreen.keyboardLetters = GameUtil.getText(1, true);
		// The first keyboard letter doubles as the marker glyph used for missing characters.
		MenuScreen.marker = MenuScreen.keyboardLetters.charAt(0);
		MenuScreen.confirmItems = new String[]
			{MenuScreen.confirmLabel};
		MenuScreen.questionItems = new String[]
			{MenuScreen.okLabel, MenuScreen.cancelLabel};

		MenuScreen.loadMenu();
	}

	private static void loadIngameImage()
	{
		if (checkKey3 != BuildCheck.codes[3]) return;
		try
		{
			ingameImage = Image.createImage("/res/ingame.png");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void setupText(String text, SpriteFrame[] sprites)
	{
		if (checkKey6 != BuildCheck.codes[6]) return;
		lineHeight = GameUtil.font.getHeight();

		MenuScreen.glyphChars = text;
		MenuScreen.glyphWidthsA = new byte[MenuScreen.glyphChars.length()];
		MenuScreen.glyphWidthsB = new byte[MenuScreen.glyphChars.length()];
		MenuScreen.glyphWidthsC = new byte[MenuScreen.glyphChars.length()];

		for (int i = 0; i < MenuScreen.glyphChars.length(); i++)
		{
			char ch;
			// Characters missing from glyph set 1 take the marker's width; sets 2 and 3 store a
			// width only where they have their own glyph, and 0 otherwise.
			if (GameUtil.charGlyphIndex((ch = MenuScreen.glyphChars.charAt(i)), 1) < 0)
				MenuScreen.glyphWidthsA[i] = (byte)sprites[GameUtil.charGlyphIndex(MenuScreen.marker, 1)].width;
			else
				MenuScreen.glyphWidthsA[i] = (byte)sprites[GameUtil.charGlyphIndex(ch, 1)].width;

			if (GameUtil.charGlyphIndex(ch, 1) != GameUtil.charGlyphIndex(ch, 2) &&
				GameUtil.charGlyphIndex(ch, 2) != -1)
				MenuScreen.glyphWidthsB[i] = (byte)sprites[GameUtil.charGlyphIndex(ch, 2)].width;

			if (GameUtil.charGlyphIndex(ch, 1) != GameUtil.charGlyphIndex(ch, 3) &&
				GameUtil.charGlyphIndex(ch, 3) != -1)
				MenuScreen.glyphWidthsC[i] = (byte)sprites[GameUtil.charGlyphIndex(ch, 3)].width;
		}
	}

	private static void layoutText()
	{
		if (checkKey2 != BuildCheck.codes[2]) return;
		MenuScreen.boxTop = 35;
		MenuScreen.maxBoxHeight = (short) (320 - MenuScreen.boxTop - 6 - MenuScreen.iconHeight);
		MenuScreen.lineGap = lineHeight;
		// Lines that fit in the box: with maxBoxHeight 260 and lineHeight 16, (260 - 32 - 64) / 18
		// = 9.
		MenuScreen.maxLines = (MenuScreen.maxBoxHeight - (MenuScreen.lineGap << 1) - (lineHeight << 2)) / (lineHeight + 2);
		MenuScreen.marginX = GameUtil.stringWidth(MenuScreen.newGameLabel.substring(0, 2), (byte)1);
		MenuScreen.minMessageWidth = 144;
	}

	private static void layoutSizes()
	{
		if (checkKey0 != BuildCheck.codes[0]) return;
		MenuScreen.viewHeight = 160;
		// Menu row height: lineHeight 16 gives 16 + 7 * 2 = 30, with itemStep 40.
		MenuScreen.itemHeight = lineHeight + (lineHeight / 4 + 3) * 2;
		MenuScreen.textPadding = MenuScreen.iconWidth;
		MenuScreen.itemStep = (MenuScreen.itemHeight * 4 / 3);
		MenuScreen.tagWidth = MenuScreen.spriteTable[223].width;
		MenuScreen.savedMenuIndex = 0;
		MenuScreen.cellWidth = MenuScreen.spriteTable[361].width;
		MenuScreen.cellHeight = MenuScreen.spriteTable[360].width;
		MenuScreen.cellPad = MenuScreen.spriteTable[358].width;
		MenuScreen.rowStep = MenuScreen.spriteTable[358].height;
		MenuScreen.loadMenu();
	}

	private static void setupSizes()
	{
		if (checkKey0 != BuildCheck.codes[0]) return;
		dotSize = MenuScreen.spriteTable[102].width;
		// spriteSize comes from the first colour's first face, plus one; hitRadiusSq is cast to
		// short, so it holds only up to a spriteSize of 181.
		spriteSize = MenuScreen.spriteTable[297].width + 1;
		hitRadiusSq = (short)(spriteSize * spriteSize);
		wobbleRange = spriteSize << 1;
		emblemSize = MenuScreen.spriteTable[283].width;

		faceFrames[0] = new short[]
			{297, 298, 299, 300, 301};
		faceFrames[1] = new short[]
			{312, 313, 314, 315, 316};
		faceFrames[2] = new short[]
			{317, 318, 319, 320, 321};
		faceFrames[3] = new short[]
			{307, 308, 309, 310, 311};
		faceFrames[4] = new short[]
			{302, 303, 304, 305, 306};
		faceFrames[5] = new short[]
			{292, 293, 294, 295, 296};

		icons[0] = 283;
		icons[1] = 286;
		icons[2] = 287;
		icons[3] = 285;
		icons[4] = 284;
		icons[5] = 288;

		animFrames = new int[6][];
		animFrames[0] = new int[]
			{19, 20, 21};
		animFrames[1] = new int[]
			{22, 23, 24};
		animFrames[2] = new int[]
			{16, 17, 18};
		animFrames[3] = new int[]
			{25, 26, 27};
		animFrames[4] = new int[]
			{13, 14, 15};
		animFrames[5] = new int[]
			{10, 11, 12};

		bottomWidth = (short)MenuScreen.spriteTable[375].width;
		bottomPad = (short)MenuScreen.spriteTable[375].height;
		headX = (short)MenuScreen.spriteTable[372].width;
		tailX = (short)MenuScreen.spriteTable[374].width;
		topY = (short)MenuScreen.spriteTable[374].height;
		tailY = (short)MenuScreen.spriteTable[378].height;
		leftX = (short)MenuScreen.spriteTable[378].width;
		headY = (short)MenuScreen.spriteTable[365].width;
		playerWidth = MenuScreen.spriteTable[30].width;
		playerHeight = MenuScreen.spriteTable[30].height;
		scoreBoxWidth = MenuScreen.spriteTable[88].width;
		// The shooter rests with four fifths of its height above the bottom strip.
		baseY = 320 - bottomPad - ((MenuScreen.spriteTable[30].height * 4) / 5);
		trail = new Vector(0);
		markWidth = MenuScreen.spriteTable[66].width;
		markHeight = MenuScreen.spriteTable[66].height;
	}

	private static void loadLevel()
	{
		if (checkKey0 != BuildCheck.codes[0]) return;
		shotSpeed = 180;
		maxSpeed = 120;
		moveSpeed = 160;
		stageSpeed = levelData[levelIndex][stageIndex][0];
		loadLevelCounts();
		chanceSame = levelData[levelIndex][stageIndex][2];
		typeCount = 6;
		int ix = 0;
		for (int i = 0; i < levelIndex; i++)
			ix += stageSizes[i];
		// One of 12 tracks by global stage number: level 1 stage 3 uses 6 + 3 = 9.
		ix = (ix + stageIndex) % 12;
		pathPoints = null;
		try
		{
			// The resource is a series of int lengths, each followed by that many shorts; earlier
			// tracks are read and skipped.
			DataInputStream dis = new DataInputStream(ZMIDlet.instance.getClass().getResourceAsStream("/res/pathes"));
			int i = 0;

			while (i <= ix)
			{
				int len = dis.readInt();

				if (i < ix)
				{
					for (int j = 0; j < len; j++) dis.readShort();
					i ++;
				}
				else
				{
					pathPoints = new short[len];

					for (int j = 0; j < len; j++) pathPoints[j] = dis.readShort();

					break;
				}
			}
			dis.close();
		}
		catch (Exception e)
		{
		}
		// From 1.5 balls before the track's end, walks back to the first point that keeps the ring
		// mark 60 percent of its size inside the screen; it becomes maxIndex and the mark's
		// centre. Example: markWidth 40 needs x within 24 to 216.
		for (int i = (((pathPoints.length / 2)) - (spriteSize * 3) / 2); i >= 0; i--)
		{
			short ox, oy;
			if (((ox = pathPoints[i << 1]) > (240 - (markWidth * 60 / 100)) || ox < (markWidth * 60 / 100)) ||
				((oy = pathPoints[(i << 1) + 1]) > (320 - (markHeight * 60 / 100)) || oy < (markHeight * 60 / 100)))
				continue;
			centerX = pathPoints[i << 1];
			centerY = pathPoints[(i << 1) + 1];
			maxIndex = i;

			break;
		}
		// Shooter starts centred, in 1/1024 pixels.
		shooterX = ((240 - playerWidth) >> 1) * 1024;
		playerFrame = 30;
		pendingPick = -1;

		for (int i = 0; i < 3; i++)
			initPickup(i);

		// Score at stage start, for the stage result.
		startScore = score;
		levelTime = 0;
		resetLevel(false);
	}

	private static void loadLevelCounts()
	{
		if (checkKey2 != BuildCheck.codes[2]) return;
		bonusChance = levelData[levelIndex][stageIndex][3];
		weights[0] = levelData[levelIndex][stageIndex][4];
		weights[1] = levelData[levelIndex][stageIndex][5];
		weights[2] = levelData[levelIndex][stageIndex][6];
		weights[3] = levelData[levelIndex][stageIndex][7];
		weights[4] = levelData[levelIndex][stageIndex][8];
		weights[5] = levelData[levelIndex][stageIndex][9];
		weights[6] = levelData[levelIndex][stageIndex][10];
		weights[7] = levelData[levelIndex][stageIndex][11];
		weights[8] = levelData[levelIndex][stageIndex][12];
		weights[9] = levelData[levelIndex][stageIndex][13];
		weights[10] = levelData[levelIndex][stageIndex][14];
		weights[11] = levelData[levelIndex][stageIndex][15];
		weights[12] = levelData[levelIndex][stageIndex][16];
		weights[13] = levelData[levelIndex][stageIndex][17];
		weights[14] = levelData[levelIndex][stageIndex][18];
	}

	private static void initPickup(int i)
	{
		if (checkKey2 != BuildCheck.codes[2]) return;
		pickupKinds[i] = GameUtil.randomRange(0, 3);
		pickupBaseX[i << 1] = (short) -MenuScreen.spriteTable[pickupSpots[pickupKinds[i]][0]].width;
		// Starts just off the left edge at a random height between the top border and the bottom
		// strip.
		pickupBaseX[(i << 1) + 1] = (short) GameUtil.randomRange(topY, 320 - bottomPad - (MenuScreen.spriteTable[pickupSpots[pickupKinds[i]][0]].height * 2));
		pickupX[i << 1] = pickupBaseX[i << 1];
		pickupX[(i << 1) + 1] = pickupBaseX[(i << 1) + 1];
		pickupSpeed[i] = (short) GameUtil.randomRange(25, 55);
		// Start time is jittered by up to 3 s either way, to spread respawns.
		pickupStart[i] = elapsedGame + GameUtil.randomRange(-3000, 3000);
		pickupDur[i] = (short) GameUtil.randomRange(5000, 11000);
		pickupPhase[i] = 0;
		pickupRange[i] = (short)(pickupSpeed[i] * 5);
	}

	private static void resetLevel(boolean music)
	{
		if (checkKey1 != BuildCheck.codes[1]) return;
		setupChain();
		gameOver = false;
		timeoutPending = false;
		pendingPick = -1;
		laserShots = 0;
		resetTurn();
		// Timers start at their expired values, so no pop, blink, freeze or aim line shows at
		// stage start.
		popTimer = 1000;
		blinkTimer = 2400;
		freezeTimer = 10000;
		aimLineTimer = 18000;
		bonusElapsed = 500;
		bonusHintTime = 1600;
		bonusMode = false;
		bonusHintQueued = false;

		MenuScreen.currentTheme = "/gameTheme";

		if (music)
		{
			GameUtil.playMusic(-1);
		}
		levelBestRun = 0;
		maxCombo = 0;
		levelCombos = 0;
		comboCount = 0;
	}

	private static void setupChain()
	{
		if (checkKey1 != BuildCheck.codes[1]) return;
		int prevType = -1;
		totalItems = levelData[levelIndex][stageIndex][1];
		initialItems = totalItems;
		// One group holding the whole chain, every ball at position 0 waiting to enter.
		pathGroups = new int[1][totalItems * COOKIE_STRIDE];
		groupHeads = new int[1];
		chainSpeed = stageSpeed;

		for (int i = 0; i < totalItems; i++)
		{
			pathGroups[0][i * COOKIE_STRIDE + 0] = 0;

			if (prevType != -1)
			{
				// With chanceSame 40, a ball copies the previous type 40 percent of the time and
				// is random otherwise.
				if (GameUtil.randomRange(0, 100) < chanceSame)
					pathGroups[0][i * COOKIE_STRIDE + 3] = prevType;
				else
					pathGroups[0][i * COOKIE_STRIDE + 3] = GameUtil.randomRange(0, typeCount);
			}
			else
				pathGroups[0][i * COOKIE_STRIDE + 3] = GameUtil.randomRange(0, typeCount);
			prevType = pathGroups[0][i * COOKIE_STRIDE + 3];
			pathGroups[0][i * COOKIE_STRIDE + 2] = chainSpeed;
			// A random start for each ball's face clock, so the faces do not animate in step.
			pathGroups[0][i * COOKIE_STRIDE + 13] = GameUtil.randomRange(0, 1000);
			setItemState(pathGroups[0], groupHeads, 0, i, 2);
		}
		queueLen = 0;

		for (int i = 0; i < totalItems; i++)
			rollBonus(0, i);
		// Ball 0 is the first head; moveItem hands the role back as balls enter.
		setItemState(pathGroups[0], groupHeads, 0, 0, 1);
		speedBonusActive = false;
	}

	private static void updateGame()
	{
		if (checkKey3 != BuildCheck.codes[3]) return;
		particleTimer += frameDelta;
		// During the bonus hint, play pauses and only updateBonus runs.
		if (!bonusMode)
		{
			levelTime += frameDelta;

			// Key -6 opens screen 0x8c and clears the key so it fires once.
			if (keyMask == 32)
			{
				changeState(140);
				resetClip();
				keyMask = 0;
			}
			else if (keyMask == 16 && (!placing))
			{
				useTurnPower();
				keyMask = 0;
			}
			else if (keyMask == 1 && (!placing))
			{
				// Up swaps the shot in hand with the next one while nothing is flying.
				int i = selectedType;
				selectedType = pendingPick;
				pendingPick = i;
				keyMask = 0;
			}
			updateShooter();
			updateShot();
			updateItems();
			updatePickups();
			emptyTimer += frameDelta;
			// Win after 4 s with an empty board while alive; the lose path waits 1.2 s for the
			// ring animation.
			if (!gameOver && pathGroups.length == 0 && emptyTimer > 4000 && lives >= 0)
				winLevel();
			loseTimer += frameDelta;
			if (gameOver && pathGroups.length == 0 && loseTimer > 1200)
				loseLevel();
		}
		updateBonus();
		// Emitters check particleTimer > 60 before this reset, so trails appear about every 60 ms.
		if(particleTimer > 60)
			particleTimer = 0;
	}

	private static void updateShooter()
	{
		if (checkKey5 != BuildCheck.codes[5]) return;
		freezeTimer += frameDelta;
		blinkTimer += frameDelta;
		aimLineTimer += frameDelta;
		// A bonus life loss that left lives below zero ends the level once blinking is over.
		if (blinkTimer >= 2400 && lives < 0 && timeoutPending && (!gameOver))
		{
			timeoutPending = false;
			loseLevel();
		}
		int dir = 0;
		int as = shooterSpeed;

		// While frozen, left and right are eaten and the frozen sprite shows.
		if ((keyMask == 4 || keyMask == 8) && freezeTimer < 10000)
			keyMask = 0;
		playerFrame = 30;

		if (freezeTimer < 10000)
			playerFrame = 357;
		else if (keyMask == 4)
		{
			playerFrame = 29;
			dir = -1;
		}
		else if (keyMask == 8)
		{
			playerFrame = 28;
			dir = 1;
		}
		else if (shooterSpeed != 0)
			dir = -shooterSpeed / Math.abs(shooterSpeed);
		// A held key accelerates by moveSpeed per ms; with none, the shooter brakes against its
		// motion, and a speed that changes sign is set to 0 below.
		shooterSpeed = (int)(shooterSpeed + dir * moveSpeed * frameDelta);

		if ((keyMask != 4 && keyMask != 8) &&
			shooterSpeed != 0 && (as * shooterSpeed) != Math.abs(as * shooterSpeed))
			shooterSpeed = 0;

		// Caps at maxSpeed * 1024 either way, keeping the sign.
		if (Math.abs(shooterSpeed) > maxSpeed * 1024)
		{
			shooterSpeed = ((shooterSpeed / Math.abs(shooterSpeed)) * maxSpeed * 1024);
		}
		// Position is clamped so the shooter stays on screen.
		shooterX = (int)(shooterX + shooterSpeed / 1024 * frameDelta);
		shooterX = GameUtil.clampValue(shooterX, 0, ((240 - playerWidth) * 1024));
	}

	private static void updateShot()
	{
		if (checkKey4 != BuildCheck.codes[4]) return;
		// Rises by riseSpeed per ms; riseSpeed is 0 until the shot is fired.
		targetY -= riseSpeed * frameDelta;

		randomPhase += frameDelta;

		if (placing && (!dragging))
		{
			// A flying shot leaves a trail of spawn sprites and is tested for hits.
			if(particleTimer>60)
			{
				addEntry(spawnTypes, targetX / 1024 - (spriteSize >> 1), targetY / 1024, spriteSize, 1,
					30, 90, 200, 90,
					300, 70, 1);
			}
			updateAim();
			return;
		}
		// An unfired shot follows the shooter's centre.
		targetX = shooterX + (playerWidth >> 1) * 1024;
	}

	private static void updateItems()
	{
		if (checkKey6 != BuildCheck.codes[6]) return;
		speedBonusTimer += frameDelta;
		popTimer += frameDelta;
		animTime += frameDelta;

		// When a speed bonus ends, only the rear group pushes again, and the others stop.
		if (!gameOver && speedBonusTimer >= 8000 && speedBonusActive)
		{
			speedBonusActive = false;
			int vi;

			if ((vi = pathGroups.length - 1) >= 0)
			{
				chainSpeed = stageSpeed;
				pathGroups[vi][groupHeads[vi] * COOKIE_STRIDE + 2] = chainSpeed;

				for (int i = 0; i < vi; i++)
					pathGroups[i][groupHeads[i] * COOKIE_STRIDE + 2] = 0;
			}
		}

		// Snapshots all groups; if updateMovement throws IndexOutOfBoundsException, the groups and
		// heads revert to these copies.
		int[][] savedGroups = new int[pathGroups.length][];

		for (int g = 0; g < pathGroups.length; g++)
		{
			savedGroups[g] = new int[pathGroups[g].length];
			System.arraycopy(pathGroups[g], 0, savedGroups[g], 0, pathGroups[g].length);
		}
		int[] savedHeads = new int[groupHeads.length];
		System.arraycopy(groupHeads, 0, savedHeads, 0, groupHeads.length);

		try
		{
			updateMovement(frameDelta);
		}
		catch (IndexOutOfBoundsException e)
		{
			pathGroups = savedGroups;
			groupHeads = savedHeads;
		}

		if (pathGroups.length > 0)
		{
			// Past 85 percent of the track, the push drops to 70 percent of stageSpeed and returns
			// when the front falls back: stageSpeed 100 becomes 70.
			if (pathGroups[0][0] / 1024 * 100 / maxIndex >= ringThresholds[1])
			{
				if (chainSpeed == stageSpeed)
				{
					chainSpeed = (chainSpeed * 70) / 100;
					pathGroups[pathGroups.length - 1][groupHeads[pathGroups.length - 1] * COOKIE_STRIDE + 2] = chainSpeed;
				}
			}
			else if (chainSpeed == (stageSpeed * 70) / 100)
			{
				chainSpeed = stageSpeed;
				pathGroups[pathGroups.length - 1][groupHeads[pathGroups.length - 1] * COOKIE_STRIDE + 2] = chainSpeed;
			}
		}
		// Recounts the balls not yet on screen for the HUD bar and advances every ball's face
		// clock.
		initialItems = 0;

		for (int g = 0; g < pathGroups.length; g++)
			for (int i = pathGroups[g].length / COOKIE_STRIDE - 1; i >= 0; i--)
			{
				pathGroups[g][i * COOKIE_STRIDE + 13] += frameDelta;

				if (pathGroups[g][i * COOKIE_STRIDE + 4] <= 0 ||
					pathGroups[g][i * COOKIE_STRIDE + 5] <= 0)
					initialItems++;
			}
	}

	private static void updateBonus()
	{
		if (checkKey4 != BuildCheck.codes[4]) return;
		bonusElapsed += frameDelta;
		bonusHintTime += frameDelta;

		// The hint starts 500 ms after the first bonus is released, once it is below the top
		// border.
		if (bonusHintQueued && bonusElapsed > 500 && queueX[1] > topY)
		{
			bonusHintTime = 0;
			bonusHintQueued = false;
			bonusMode = true;
		}

		// After 1.6 s of hint, a box with text 59 replaces it, and the hint is not shown again
		// this run.
		if (bonusMode && bonusHintTime > 1600)
		{
			firstBonusHint = false;
			bonusMode = false;
			MenuScreen.showMessage(GameUtil.getText(59, false), MenuScreen.confirmItems, 0x80000000, true);
		}

		if (!bonusMode)
		{
			for (int i = 0; i < queueLen; i++)
			{
				// Each falling bonus leaves a trail about every 60 ms.
				if (particleTimer > 60)
				{
					addEntry(turnGroups[GameUtil.randomRange(0, turnGroups.length)], queueX[i << 1], queueX[(i << 1) + 1], spriteSize, 1, 100, 270, 300, 90,
						300, 70, 1);
				}
				// A bonus overlapping the shooter's box is caught; processQueued returns i - 1 so
				// the next entry is not skipped.
				if (queueX[(i << 1) + 1] + spriteSize > baseY && queueX[i << 1] + spriteSize > shooterX / 1024 && queueX[i << 1] < shooterX / 1024 + playerWidth)
				{
					i = processQueued(i);
				}
				else
				{
					queueAge[i] += frameDelta;
					short yi = queueY[(i << 1) + 1];
					int yf;
					// A toss then a fall: at age 1024 ms it is 30 pixels above its start, at 2048
					// ms 40 below; after queueSpeed ms it falls straight at 120/1024 pixels per
					// ms.
					if (queueAge[i] > queueSpeed[i])
						yf = yi + (-80 * queueSpeed[i] / 1024 + (queueSpeed[i] * queueSpeed[i] * 100 / 1024 / 1024 >> 1) + 120 * (queueAge[i] - queueSpeed[i]) / 1024);
					else
						yf = yi + (-80 * queueAge[i] / 1024 + (queueAge[i] * queueAge[i] * 100 / 1024 / 1024 >> 1));

					// A bonus below the screen is dropped, and i steps back to the entry that
					// moved in.
					if (yf > 320)
					{
						removeQueued(i);
						i--;
					}
					else
						queueX[(i << 1) + 1] = (short)yf;
				}
			}
		}
	}

}
