/*
 * Runs Phone.start() once, then checks the recorded Phone.seen sequence, the resulting state, the
 * menu strings and the initial score table read through Phone.get.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Job 1: the splash while everything loads, the box screen, then the main menu by itself. */
public class StartTest
{
	@Test
	public void startsThroughSplashAndBoxScreenToTheMainMenu() throws Exception
	{
		Phone.start();

		assertEquals("splash first", 0x1000007, ((Integer) Phone.seen.get(0)).intValue());
		boolean boxShown = false;
		for (int i = 0; i < Phone.seen.size(); i++)
		{
			// Only the bits kept by the mask are compared, and a match at any position in the
			// sequence counts.
			boxShown |= (((Integer) Phone.seen.get(i)).intValue() & 0x801f00ff) == 0x800d000b;
		}
		assertTrue("box screen in " + Phone.seen, boxShown);
		assertEquals(Phone.MAIN_MENU, Phone.state());
		assertArrayEquals(new String[] {"新游戏", "排行榜", "设置", "帮助", "关于", "退出"}, (Object[]) Phone.get("unnamed.MenuScreen", "items"));

		Vector scores = (Vector) Phone.get("unnamed.GameCanvas", "scores");
		assertEquals(16, scores.size());
		// The table stores eight name and score pairs in sixteen entries, with names at even
		// indexes and each score right after its name.
		for (int i = 0; i < 8; i++)
		{
			assertEquals("空位", scores.elementAt(i * 2));
			assertEquals(Integer.valueOf(0), scores.elementAt(i * 2 + 1));
		}
	}
}
