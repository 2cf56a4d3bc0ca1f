/*
 * Drives bonus drops through Phone. With bonusChance set to 0, the first test colours a run of
 * balls by hand, marks the ball nearest x 62 and shoots into it, then checks the hint box, the
 * score and the catch. The second test puts bonuses straight onto the shooter through catchBonus
 * and checks each type's effect on lives, streak, the chain, the shots and movement. Each test
 * starts a fresh MIDlet and a new game, so the two share no state.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: bonuses drop from vanished balls and work when the shooter catches them. */
public class BonusTest
{
	private static final String G = "unnamed.GameCanvas";

	@Test
	public void theFirstDropIsShownWithItsHintAndWorksWhenCaught() throws Exception
	{
		Phone.start();
		Phone.newGame();
		Phone.set(G, "bonusChance", Integer.valueOf(0));
		// Waits until slot 4 of the first ball reaches 110, so that a run can sit between 36 and
		// 92 on the first row.
		Phone.waitFor("the chain on the first row", () -> Phone.chain()[0][4] >= 110, 30000);
		int[] balls = Phone.chain()[0];
		int run = 0;
		int nearest = 0;
		for (int i = 0; i < balls.length / 14; i++)
		{
			// A ball joins the run when slot 0 is positive and slot 4 lies in 36..92; the other
			// balls get colours 1 and 2 in turn, so no run of colour 0 forms outside that range.
			boolean inRun = balls[i * 14] > 0 && balls[i * 14 + 4] >= 36 && balls[i * 14 + 4] <= 92;
			balls[i * 14 + 3] = inRun ? 0 : 1 + i % 2;
			balls[i * 14 + 12] = -1;
			run += inRun ? 1 : 0;
			// Keeps the index whose slot 4 is closest to 62, where the shot lands; on a tie the
			// earlier ball stays.
			nearest = Math.abs(balls[i * 14 + 4] - 62) < Math.abs(balls[nearest * 14 + 4] - 62) ? i : nearest;
		}
		// Every other ball got -1 in slot 12, so only this ball carries the 10.
		balls[nearest * 14 + 12] = 10;
		Phone.shoot(62, 0);
		// The shot ball vanishes with the run, so four balls in range make five vanish, worth 500
		// points.
		int vanished = run + 1;
		Phone.waitFor("the drop highlighted", () -> Phone.get(G, "bonusMode").equals(Boolean.TRUE), 5000);
		Phone.waitForBox(0x80000000);
		assertEquals("消除带奖励的珠子后，奖励会落下。用发射器接住它吧！", Phone.shown().replace("\n", ""));
		assertEquals(100 * vanished, Phone.getInt(G, "score"));

		Phone.choose(Phone.FIRE);
		Phone.waitFor("the bonus caught", () -> Phone.getInt(G, "queueLen") == 0, 8000);
		// The caught bonus adds 50 on top of the 100 per vanished ball.
		assertEquals("+50", 100 * vanished + 50, Phone.getInt(G, "score"));
		assertTrue("its name floats up", ((java.util.Vector) Phone.get(G, "overlayItems")).contains("加50分"));
	}

	/** Puts a bonus of this type right on the shooter, for the game to catch and apply. */
	private static void catchBonus(int type) throws Exception
	{
		// queueX holds x then y of the first queued bonus; shooterX is stored times 1024, so
		// dividing gives the pixel column.
		short[] place = (short[]) Phone.get(G, "queueX");
		place[0] = (short) (Phone.getInt(G, "shooterX") / 1024);
		place[1] = (short) Phone.getInt(G, "baseY");
		((int[]) Phone.get(G, "queueTypes"))[0] = type;
		// queueLen is set last, after the entry is filled in; the wait ends once the game has
		// taken the entry out of the queue.
		Phone.set(G, "queueLen", Integer.valueOf(1));
		Phone.waitFor("the bonus caught", () -> Phone.getInt(G, "queueLen") == 0, 2000);
	}

	@Test
	public void caughtBonusesFollowTheirRules() throws Exception
	{
		Phone.start();
		Phone.newGame();
		Phone.set(G, "bonusChance", Integer.valueOf(0));

		// With streak at 4 the next catch is the fifth, which the assertion below expects to add a
		// life and reset the streak to 0.
		Phone.set(G, "streak", Integer.valueOf(4));
		catchBonus(6);
		assertEquals("the fifth streak is a life", 4, Phone.getInt(G, "lives"));
		assertEquals(0, Phone.getInt(G, "streak"));
		catchBonus(11);
		assertEquals(3, Phone.getInt(G, "lives"));

		Phone.waitFor("the chain on the first row", () -> Phone.chain()[0][4] >= 110, 30000);
		catchBonus(3);
		int front = Phone.chain()[0][0];
		Phone.sleep(500);
		assertTrue("reverse rolls the chain back", Phone.chain()[0][0] < front);

		catchBonus(1);
		for (int shot = 0; shot < 3; shot++)
		{
			assertEquals("laser", 74, Phone.getInt(G, "selectedType"));
			int balls = Phone.balls();
			// Aims 25 to the left of the first ball's slot 4; each of the three laser shots must
			// remove exactly one ball.
			Phone.set(G, "shooterX", Integer.valueOf((Phone.chain()[0][4] - 25) * 1024));
			Phone.press(Phone.FIRE);
			assertEquals(balls - 1, Phone.balls());
		}
		assertTrue("three laser shots, then balls again", Phone.getInt(G, "selectedType") < 6);

		catchBonus(14);
		int x = Phone.getInt(G, "shooterX");
		Phone.display().keyPressed(Phone.LEFT);
		Phone.sleep(400);
		Phone.display().keyReleased(Phone.LEFT);
		assertEquals("frozen", x, Phone.getInt(G, "shooterX"));
	}
}
