/*
 * Writes a save at world 2, stage 3 with 2 lives and 4321 points, then resets the live fields, so
 * anything Continue shows can only come from the save. Continue must restore it, and New game over
 * it asks first.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 13 and the saved-progress branch of job 7: Continue, and New game over a save. */
public class SavedProgressTest
{
	private static final String G = "unnamed.GameCanvas";

	private static void startWithASave() throws Exception
	{
		Phone.start();
		// Zero-based world 1 and stage 2 show as stage 2-3.
		Phone.saveProgress(1, 2, 2, 4321);
		Phone.set(G, "levelIndex", Integer.valueOf(0));
		Phone.set(G, "stageIndex", Integer.valueOf(0));
		Phone.set(G, "score", Integer.valueOf(0));
	}

	@Test
	public void continueResumesTheSavedWorldStageScoreAndLives() throws Exception
	{
		startWithASave();
		Phone.select("继续游戏");
		Phone.waitForBox(0x80080000);
		assertEquals("关卡2-3\n", Phone.shown());
		Phone.waitFor("play", () -> Phone.state() == 1, 5000);
		assertEquals(4321, Phone.getInt(G, "score"));
		assertEquals(2, Phone.getInt(G, "lives"));
	}

	@Test
	public void newGameOverASaveAsksFirst() throws Exception
	{
		startWithASave();
		Phone.select("新游戏");
		Phone.waitForBox(0x80120000);
		assertEquals("已有存档。确定要开始新游戏吗？存档将被覆盖。", Phone.shown().replace("\n", ""));
		// Cancel returns to the main menu; the second try answers OK and lands at the first
		// world's intro with fresh values.
		Phone.choose(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the main menu after Cancel", () -> Phone.state() == Phone.MAIN_MENU, 3000);

		Phone.choose(Phone.FIRE);
		Phone.waitForBox(0x80120000);
		Phone.choose(Phone.FIRE);
		Phone.waitForBox(0x80030000);
		assertEquals(0, Phone.getInt(G, "levelIndex"));
		assertEquals(0, Phone.getInt(G, "stageIndex"));
		assertEquals(3, Phone.getInt(G, "lives"));
		assertEquals(0, Phone.getInt(G, "score"));
	}
}
