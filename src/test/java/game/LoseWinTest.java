/*
 * Covers losing a stage and winning one. rollFast speeds up the chain so it reaches the hole
 * within seconds. The first test follows a lost life into the stage restarting with its 30 balls,
 * then, with no lives left, into the world restarting at its first stage with three lives. The
 * other tests clear the chain and check the cleared box, the saved record, the results box, and
 * the move to the next stage or, after a world's last stage, the panel and the next world's intro.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 10 and 11: losing a stage and winning one. */
public class LoseWinTest
{
	private static final String G = "unnamed.GameCanvas";

	/** Makes the chain roll fast, so that it reaches the hole soon. */
	private static void rollFast() throws Exception
	{
		// Raises the stage speed, the chain speed and slot 2 of the ball at the last group's head
		// (as groupHeads indexes it), so every speed the test knows of is set to 400.
		Phone.set(G, "stageSpeed", Integer.valueOf(400));
		Phone.set(G, "chainSpeed", Integer.valueOf(400));
		int[][] chain = Phone.chain();
		int last = chain.length - 1;
		chain[last][((int[]) Phone.get(G, "groupHeads"))[last] * 14 + 2] = 400;
	}

	@Test
	public void theChainInTheHoleCostsALifeThenTheStageOrTheWorldStartsAgain() throws Exception
	{
		Phone.start();
		Phone.newGame();
		rollFast();
		Phone.waitFor("a life lost", () -> Phone.getInt(G, "lives") == 2, 10000);
		Phone.waitForBox(0x80070000);
		assertEquals("失败了！珠链滚进了洞口。\n", Phone.shown());
		// Opening with false needs the progress store to exist already. A count of one means the
		// second save wrote over the first instead of adding a record.
		RecordStore store = RecordStore.openRecordStore("fkmsnlz", false);
		assertEquals("the life lost and the stage lost save over one progress", 1, store.getNumRecords());
		store.closeRecordStore();
		assertEquals("the chain drained", 0, Phone.chain().length);
		Phone.choose(Phone.FIRE);
		Phone.waitFor("the stage again", () -> Phone.state() == 1, 3000);
		assertEquals(30, Phone.balls());
		assertEquals(Boolean.FALSE, Phone.get(G, "gameOver"));

		// With no lives left, losing stage 4 must bring the game-over box and send the world back
		// to stage 0.
		Phone.set(G, "lives", Integer.valueOf(0));
		Phone.set(G, "stageIndex", Integer.valueOf(3));
		rollFast();
		Phone.waitForBox(0x80060000);
		Phone.choose(Phone.FIRE);
		Phone.waitForBox(0x80030000);
		assertEquals("the world from its first stage", 0, Phone.getInt(G, "stageIndex"));
		assertEquals(3, Phone.getInt(G, "lives"));
		Phone.choose(Phone.FIRE);
		Phone.waitForPlay();
	}

	@Test
	public void aClearedStageShowsItsResultsSavesTheProgressAndGoesOn() throws Exception
	{
		Phone.start();
		Phone.newGame();
		Phone.clearTheChain();
		Phone.waitForBox(0x80090000);
		assertEquals("过关了！\n", Phone.shown());

		RecordStore store = RecordStore.openRecordStore("fkmsnlz", false);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
		store.closeRecordStore();
		// The saved record reads as five ints: world, next stage, lives, one value left unchecked,
		// then score.
		assertEquals("world", 0, saved.readInt());
		assertEquals("next stage", 1, saved.readInt());
		assertEquals("lives", 3, saved.readInt());
		saved.readInt();
		// The 30 balls plus the shot one make 31 vanished at 100 each, giving 3100, which matches
		// the 31 on the results' last line.
		assertEquals("score", 3100, saved.readInt());

		Phone.choose(Phone.FIRE);
		Phone.waitForBox(0x800b0000);
		assertTrue(Phone.shown(), Phone.shown().startsWith("得分：3100\n用时：0:"));
		assertTrue(Phone.shown(), Phone.shown().endsWith("最多消除：31\n"));
		Phone.choose(Phone.FIRE);
		Phone.waitForPlay();
		assertEquals(1, Phone.getInt(G, "stageIndex"));
		assertEquals("stage 1-2's chain", 35, Phone.balls());
	}

	@Test
	public void theLastStageOfAWorldLeadsToThePanelAndTheNextWorldsIntro() throws Exception
	{
		Phone.start();
		Phone.newGame();
		// stageIndex 5 is the world's last stage, so clearing it leads on to the panel box.
		Phone.set(G, "stageIndex", Integer.valueOf(5));
		Phone.clearTheChain();
		Phone.waitForBox(0x80090000);
		Phone.choose(Phone.FIRE);
		Phone.waitForBox(0x800a0000);
		// The panel's image must be loaded, 180 pixels wide, while the panel box shows.
		assertEquals(180, ((javax.microedition.lcdui.Image) Phone.get(G, "panelImage")).getWidth());
		Phone.choose(Phone.FIRE);
		Phone.waitForBox(0x80030000);
		assertEquals("第二个世界：森林\n珠链变长了，小心应对！\n", Phone.shown());
		Phone.choose(Phone.FIRE);
		Phone.waitForBox(0x800b0000);
		Phone.choose(Phone.FIRE);
		Phone.waitForPlay();
		assertEquals(1, Phone.getInt(G, "levelIndex"));
		assertEquals(0, Phone.getInt(G, "stageIndex"));
	}
}
