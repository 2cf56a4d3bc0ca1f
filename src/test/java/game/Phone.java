package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless launcher, and reads and drives the game
 * through the MIDlet's own class loader, the way the phone runs it.
 */
final class Phone
{
	/**
	 * Key codes as the phone's keypad sends them. All are negative, soft keys included.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * The main menu's state. Other states are compared as plain numbers in the tests.
	 */
	static final int MAIN_MENU = 130;

	static ClassLoader loader;

	static MIDlet midlet;

	/** The states the game passed through while a test waited, in order. */
	static final List seen = new ArrayList();

	interface Condition
	{
		boolean holds() throws Exception;
	}

	private Phone()
	{
	}

	/** Starts game.ZMIDlet from nothing and waits for the main menu to stand still. */
	static void start() throws Exception
	{
		// The previous game thread must end first, or two game loops would run in one test
		// process.
		stop();
		// A 240 × 320 screen with record stores kept in memory. The tests expect every start to
		// find no save and an empty high-score table.
		Headless.main(new String[] {"--appclasspath", "target/classes", "--resizableDevice", "240", "320", "--rms", "memory", "game.ZMIDlet"});
		midlet = MIDletBridge.getCurrentMIDlet();
		// Game classes belong to the MIDlet's loader, so every reflective lookup below goes
		// through it and not through the test's own loader.
		loader = midlet.getClass().getClassLoader();
		// seen is cleared after launch, so it records this start's states from the splash on.
		seen.clear();
		waitFor("the main menu", () -> state() == MAIN_MENU, 15000);
		// A short pause lets the menu settle before a test presses keys.
		sleep(300);
	}

	/** Ends the running game's thread, so that the next start runs alone. */
	static void stop() throws Exception
	{
		// There is nothing to stop before the first start.
		if (loader != null)
		{
			set("unnamed.GameCanvas", "running", Boolean.FALSE);
			// Gives the game loop time to see running set to false and leave.
			sleep(200);
			loader = null;
		}
	}

	static Class type(String name) throws Exception
	{
		return Class.forName(name, true, loader);
	}

	static Field field(String className, String name) throws Exception
	{
		Field f = type(className).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String className, String name) throws Exception
	{
		// Only static fields work here, since null is passed as the instance.
		return field(className, name).get(null);
	}

	static int getInt(String className, String name) throws Exception
	{
		return ((Number) get(className, name)).intValue();
	}

	static void set(String className, String name, Object value) throws Exception
	{
		field(className, name).set(null, value);
	}

	/** Calls a static method of the game by its name and number of arguments. */
	static Object call(String className, String name, Object... args) throws Exception
	{
		for (Method m : type(className).getDeclaredMethods())
		{
			// Only the name and the number of arguments are matched, and the first declared method
			// that fits is taken. Only static methods work, because the receiver is null.
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
			{
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(className + "." + name);
	}

	static String text(int id) throws Exception
	{
		return (String) call("unnamed.GameUtil", "getText", Integer.valueOf(id), Boolean.FALSE);
	}

	/** The text of the message box, a line each. */
	static String shown() throws Exception
	{
		StringBuffer text = new StringBuffer();
		// Every line ends in a newline, the last one too, so expected texts end in \n.
		String[] lines = (String[]) get("unnamed.MenuScreen", "wrappedLines");
		for (int i = 0; i < lines.length; i++)
		{
			text.append(lines[i]).append('\n');
		}
		return text.toString();
	}

	static int state() throws Exception
	{
		return getInt("unnamed.GameCanvas", "state");
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key as the phone's keypad does, then leaves the game time to act on it. */
	static void press(int keyCode) throws Exception
	{
		display().keyPressed(keyCode);
		sleep(80);
		display().keyReleased(keyCode);
		sleep(120);
	}

	/** Presses a key in a menu or a box, after their slides have ended. */
	static void choose(int keyCode) throws Exception
	{
		// 900 ms outlasts the slide of a menu or a box, so the key reaches the settled screen.
		sleep(900);
		press(keyCode);
	}

	/** Moves along the main menu to the item with this label and takes it. */
	static void select(String label) throws Exception
	{
		for (int i = 0; !label.equals(((Object[]) get("unnamed.MenuScreen", "items"))[getInt("unnamed.MenuScreen", "selectedIndex")]); i++)
		{
			// Seven RIGHT steps pass every item of the six-item menu, so reaching 7 means the
			// label is not there.
			if (i == 7)
			{
				throw new AssertionError("no " + label + " in the menu");
			}
			choose(RIGHT);
		}
		choose(FIRE);
	}

	/** Waits for the message box of this kind (0x80xx0000) to stand open. */
	static void waitForBox(int kind) throws Exception
	{
		// The mask drops the low byte, so box 0x80090000 also matches state 0x80090005. The box
		// must stand within 10 s.
		waitFor("box 0x" + Integer.toHexString(kind), () -> (state() & 0x801fff00) == kind, 10000);
	}

	/** From the main menu: New game, the world's intro, then the stage until it is played. */
	static void newGame() throws Exception
	{
		select("新游戏");
		waitForBox(0x80030000);
		choose(FIRE);
		waitForPlay();
	}

	/** Waits through the stage's "level" box until the stage is played. */
	static void waitForPlay() throws Exception
	{
		waitForBox(0x80080000);
		waitFor("play", () -> state() == 1, 5000);
	}

	static int[][] chain() throws Exception
	{
		return (int[][]) get("unnamed.GameCanvas", "pathGroups");
	}

	static int balls() throws Exception
	{
		int count = 0;
		int[][] groups = chain();
		for (int g = 0; g < groups.length; g++)
		{
			// Each ball takes 14 ints in its group's array, so a group of 420 ints holds 30 balls.
			count += groups[g].length / 14;
		}
		return count;
	}

	/** Stands the shooter under x and shoots a ball of this colour. */
	static void shoot(int x, int colour) throws Exception
	{
		set("unnamed.GameCanvas", "shooterX", Integer.valueOf((x - getInt("unnamed.GameCanvas", "playerWidth") / 2) * 1024));
		set("unnamed.GameCanvas", "selectedType", Integer.valueOf(colour));
		// The short pause lets the game take the new position and colour before FIRE.
		sleep(100);
		press(FIRE);
	}

	/** Makes every ball one colour and shoots that colour into the chain: the whole chain vanishes. */
	static void clearTheChain() throws Exception
	{
		set("unnamed.GameCanvas", "bonusChance", Integer.valueOf(0));
		// Waits until the fourth ball's slot 5 reaches 36, so that at least four balls stand on
		// the first row.
		waitFor("four balls on the first row", () -> chain()[0][3 * 14 + 5] >= 36, 30000);
		int[] balls = chain()[0];
		for (int i = 0; i < balls.length / 14; i++)
		{
			// Every ball gets colour 0, and -1 in slot 12 so that none carries a bonus.
			balls[i * 14 + 3] = 0;
			balls[i * 14 + 12] = -1;
		}
		// Aims at the third ball's slot 4 with colour 0, so the shot joins a run that is the whole
		// chain.
		shoot(balls[2 * 14 + 4], 0);
		waitFor("the chain gone", () -> chain().length == 0, 5000);
	}

	/** Saves progress at this stage through the game's own save, then comes back to the main menu, which now offers Continue. */
	static void saveProgress(int world, int stage, int lives, int score) throws Exception
	{
		set("unnamed.GameCanvas", "levelIndex", Integer.valueOf(world));
		set("unnamed.GameCanvas", "stageIndex", Integer.valueOf(stage));
		set("unnamed.GameCanvas", "lives", Integer.valueOf(lives));
		set("unnamed.GameCanvas", "score", Integer.valueOf(score));
		// The game's own save writes the fields just set.
		call("unnamed.GameUtil", "saveProgress");
		select("设置");
		waitFor("the options", () -> state() == 141, 3000);
		// SOFT_RIGHT leaves the options, and the main menu shown again offers Continue.
		choose(SOFT_RIGHT);
		waitFor("the main menu", () -> state() == MAIN_MENU, 3000);
	}

	static void waitFor(String what, Condition condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds())
		{
			// A state is recorded once, and only when it differs from the last one seen.
			Integer now = Integer.valueOf(state());
			if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(now))
			{
				seen.add(now);
			}
			// A condition that holds at the first check returns without recording any state.
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what + "; state is 0x" + Integer.toHexString(state()));
			}
			sleep(5);
		}
	}

	static void sleep(long millis) throws InterruptedException
	{
		Thread.sleep(millis);
	}
}
