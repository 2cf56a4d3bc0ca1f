/*
 * Plays a new game from the main menu. The first test checks the world intro and the stage box,
 * that the recorded states pass 6 before 10 on the way, and the starting lives, score and 30
 * balls. The second checks that the chain rolls, that the shooter moves and swaps its next ball,
 * and that a run of one colour plus the shot ball vanishes at 100 points each and its gap closes.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 7 and 8: a new game, and a stage played. */
public class PlayTest
{
	private static final String G = "unnamed.GameCanvas";

	@Test
	public void newGameShowsTheWorldIntroTheMapAndTheLevelThenPlays() throws Exception
	{
		Phone.start();
		// Cleared here so that indexOf below sees only the states passed since the menu.
		Phone.seen.clear();
		Phone.select("新游戏");
		Phone.waitForBox(0x80030000);
		assertEquals("第一个世界：草原\n珠链从这里开始滚动，守住洞口！\n", Phone.shown());
		Phone.choose(Phone.FIRE);
		Phone.waitForBox(0x80080000);
		assertEquals("关卡1-1\n", Phone.shown());
		int loading = Phone.seen.indexOf(Integer.valueOf(6));
		assertTrue("the map's loading, then its stage marker: " + Phone.seen, loading > 0 && Phone.seen.indexOf(Integer.valueOf(10)) > loading);
		Phone.waitFor("play", () -> Phone.state() == 1, 5000);
		assertEquals(3, Phone.getInt(G, "lives"));
		assertEquals(0, Phone.getInt(G, "score"));
		assertEquals(30, Phone.balls());
	}

	/**
	 * Holds the key for 400 ms so the shooter keeps moving, then gives the game time to settle.
	 */
	private static void hold(int key) throws Exception
	{
		Phone.display().keyPressed(key);
		Phone.sleep(400);
		Phone.display().keyReleased(key);
		Phone.sleep(500);
	}

	@Test
	public void theShooterMovesSwapsAndShootsAndARunOfOneColourVanishes() throws Exception
	{
		Phone.start();
		Phone.newGame();
		Phone.set(G, "bonusChance", Integer.valueOf(0));
		int[] balls = Phone.chain()[0];
		for (int i = 0; i < balls.length / 14; i++)
		{
			// Slot 12 of each ball is set to -1, as clearTheChain does, before the shots below.
			balls[i * 14 + 12] = -1;
		}
		int front = balls[0];
		Phone.sleep(500);
		assertTrue("the chain rolls", Phone.chain()[0][0] > front);

		int x = Phone.getInt(G, "shooterX");
		hold(Phone.LEFT);
		assertTrue(Phone.getInt(G, "shooterX") < x);
		x = Phone.getInt(G, "shooterX");
		hold(Phone.RIGHT);
		assertTrue(Phone.getInt(G, "shooterX") > x);
		int current = Phone.getInt(G, "selectedType");
		int next = Phone.getInt(G, "pendingPick");
		// UP swaps the loaded ball with the next one.
		Phone.press(Phone.UP);
		assertEquals(next, Phone.getInt(G, "selectedType"));
		assertEquals(current, Phone.getInt(G, "pendingPick"));

		Phone.waitFor("the chain on the first row", () -> Phone.chain()[0][4] >= 110, 30000);
		balls = Phone.chain()[0];
		int run = 0;
		for (int i = 0; i < balls.length / 14; i++)
		{
			boolean inRun = balls[i * 14] > 0 && balls[i * 14 + 4] >= 36 && balls[i * 14 + 4] <= 92;
			balls[i * 14 + 3] = inRun ? 0 : 1 + i % 2;
			run += inRun ? 1 : 0;
		}
		int before = Phone.balls();
		Phone.shoot(62, 0);
		int vanished = run + 1;
		// The shot ball joins the chain, then it and the run vanish: 30 balls with a run of 4
		// leave 30 + 1 - 5 = 26.
		Phone.waitFor("the run to vanish", () -> Phone.balls() == before + 1 - vanished, 5000);
		assertEquals(100 * vanished, Phone.getInt(G, "score"));
		// The vanished run splits the chain into groups; a single group again means the gap has
		// closed.
		Phone.waitFor("the gap to close", () -> Phone.chain().length == 1, 5000);
	}
}
