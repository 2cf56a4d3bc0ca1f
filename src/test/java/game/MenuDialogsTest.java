/*
 * Opens each main-menu dialog from a fresh start and closes it again. Help and about must wrap to
 * more lines than the box shows and scroll one line per press. The score table starts with eight
 * empty rows. Options flip the sound and start or stop the menu music. Resetting the scores and
 * exiting each ask a question first: Cancel keeps things as they were and OK acts.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Jobs 3 to 6: help, about, high scores, options and exit, each from the main menu. */
public class MenuDialogsTest
{
	private static final String MENU = "unnamed.MenuScreen";

	/**
	 * FIRE closes the open box; waiting up to three seconds covers its closing slide.
	 */
	private static void closeBackToTheMenu() throws Exception
	{
		Phone.choose(Phone.FIRE);
		Phone.waitFor("the main menu", () -> Phone.state() == Phone.MAIN_MENU, 3000);
	}

	@Test
	public void helpAndAboutShowTheirTextsScrollAndCloseBackToTheMenu() throws Exception
	{
		Phone.start();
		Phone.select("帮助");
		Phone.waitForBox(0x80000000);
		assertTrue(Phone.shown().startsWith("游戏帮助\n彩色珠链"));
		assertTrue("long enough to scroll", Phone.getInt(MENU, "wrappedCount") > Phone.getInt(MENU, "maxLines"));
		// choose waits out the box's opening slide, so the later presses act at once: firstLine
		// goes from 0 to 1 to 2, then back to 1.
		Phone.choose(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals(2, Phone.getInt(MENU, "firstLine"));
		Phone.press(Phone.UP);
		assertEquals(1, Phone.getInt(MENU, "firstLine"));
		closeBackToTheMenu();

		Phone.select("关于");
		Phone.waitForBox(0x80000000);
		assertTrue(Phone.shown().startsWith("关于\n游戏名称：疯狂美少女龙珠"));
		assertTrue("long enough to scroll", Phone.getInt(MENU, "wrappedCount") > Phone.getInt(MENU, "maxLines"));
		closeBackToTheMenu();
	}

	@Test
	public void highScoresShowTheEightEntriesOfTheTable() throws Exception
	{
		Phone.start();
		Phone.select("排行榜");
		Phone.waitForBox(0x80050000);
		assertEquals("空位 0\n空位 0\n空位 0\n空位 0\n空位 0\n空位 0\n空位 0\n空位 0\n", Phone.shown());
		closeBackToTheMenu();
	}

	private static void openOptions() throws Exception
	{
		Phone.select("设置");
		Phone.waitFor("the options", () -> Phone.state() == 141, 3000);
	}

	@Test
	public void optionsFlipTheSoundAndGoBackToTheMenu() throws Exception
	{
		Phone.start();
		openOptions();
		// The options list starts with the sound off.
		assertArrayEquals(new String[] {"声音：关", "清空排行榜", "返回主菜单"}, (Object[]) Phone.get(MENU, "items"));
		Phone.choose(Phone.FIRE);
		assertEquals(Boolean.TRUE, Phone.get(MENU, "soundEnabled"));
		assertEquals("声音：开", ((Object[]) Phone.get(MENU, "items"))[0]);

		Phone.choose(Phone.DOWN);
		Phone.choose(Phone.DOWN);
		Phone.choose(Phone.FIRE);
		Phone.waitFor("the main menu", () -> Phone.state() == Phone.MAIN_MENU, 3000);
		// With the sound on and the main menu back, the menu music's player must exist; turning
		// the sound off later must set it to null.
		assertNotNull("the menu's music, in MicroEmulator's player", Phone.get("unnamed.GameUtil", "musicPlayer"));

		openOptions();
		Phone.choose(Phone.FIRE);
		assertEquals(Boolean.FALSE, Phone.get(MENU, "soundEnabled"));
		assertEquals("声音：关", ((Object[]) Phone.get(MENU, "items"))[0]);
		assertNull("the music stops", Phone.get("unnamed.GameUtil", "musicPlayer"));
	}

	@Test
	public void resetScoresAsksFirstCancelKeepsTheTableAndOkEmptiesIt() throws Exception
	{
		Phone.start();
		// One saved score of 500 gives the table a named first row, so the reset can be seen.
		Phone.set("unnamed.GameCanvas", "score", Integer.valueOf(500));
		Phone.set(MENU, "inputText", "小明");
		Phone.call(MENU, "saveScore");

		openOptions();
		Phone.choose(Phone.DOWN);
		Phone.choose(Phone.FIRE);
		Phone.waitForBox(0x80110000);
		assertEquals("确定要清空排行榜吗？\n", Phone.shown());
		// RIGHT moves the answer to Cancel; the box is already open, so FIRE follows straight
		// away.
		Phone.choose(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the options", () -> Phone.state() == 141, 3000);
		assertEquals("小明", ((Vector) Phone.get("unnamed.GameCanvas", "scores")).elementAt(0));

		Phone.choose(Phone.FIRE);
		Phone.waitForBox(0x80110000);
		// This time OK empties the table, and the score table then shows eight empty rows again.
		Phone.choose(Phone.FIRE);
		Phone.waitFor("the options", () -> Phone.state() == 141, 3000);
		Phone.choose(Phone.DOWN);
		Phone.choose(Phone.FIRE);
		Phone.waitFor("the main menu", () -> Phone.state() == Phone.MAIN_MENU, 3000);
		Phone.select("排行榜");
		Phone.waitForBox(0x80050000);
		assertEquals("空位 0\n空位 0\n空位 0\n空位 0\n空位 0\n空位 0\n空位 0\n空位 0\n", Phone.shown());
	}

	@Test
	public void exitAsksFirstCancelStaysAndOkShowsTheLogoThenEndsTheMidlet() throws Exception
	{
		Phone.start();
		// MIDlet's private destroyed flag, read by reflection, tells whether notifyDestroyed has
		// run.
		Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);

		Phone.select("退出");
		Phone.waitForBox(0x80010000);
		assertEquals("确定要退出游戏吗？\n", Phone.shown());
		Phone.choose(Phone.RIGHT);
		closeBackToTheMenu();

		Phone.choose(Phone.FIRE);
		Phone.waitForBox(0x80010000);
		Phone.choose(Phone.FIRE);
		// State 8 is the logo after OK. The MIDlet must still be alive at that point and end only
		// after about two seconds, with the game's running flag cleared.
		Phone.waitFor("the logo", () -> Phone.state() == 8, 3000);
		long logo = System.currentTimeMillis();
		assertFalse(destroyed.getBoolean(Phone.midlet));
		Phone.waitFor("the MIDlet's end", () -> destroyed.getBoolean(Phone.midlet), 5000);
		assertTrue("the logo stays about two seconds", System.currentTimeMillis() - logo > 1500);
		assertEquals(Boolean.FALSE, Phone.get("unnamed.GameCanvas", "running"));
	}
}
