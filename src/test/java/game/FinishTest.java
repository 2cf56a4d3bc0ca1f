/*
 * Plays the end of the game: finishTheGame seeds a save at world 5's last stage, continues it,
 * clears the chain and closes each result box until the totals show. A score that beats a table
 * entry leads to the name form, where a non-empty name is stored at its rank and an empty one is
 * refused. A score that beats no entry goes straight to the main menu and leaves no progress to
 * continue.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 14: the game finished, the total results, and the high-score name form. */
public class FinishTest
{
	private static final String G = "unnamed.GameCanvas";

	/** Continues a save at world 5's last stage, clears it and goes through to the total results. */
	private static void finishTheGame() throws Exception
	{
		// World and stage are zero-based, so 4 and 5 are world 5's sixth stage; 1000 is the score
		// carried in before the clear.
		Phone.saveProgress(4, 5, 3, 1000);
		Phone.select("继续游戏");
		Phone.waitForPlay();
		Phone.clearTheChain();
		// After the last stage the boxes come in a fixed order, each closed with FIRE: stage
		// cleared, the panel, the next intro, then the total results.
		Phone.waitForBox(0x80090000);
		Phone.choose(Phone.FIRE);
		Phone.waitForBox(0x800a0000);
		Phone.choose(Phone.FIRE);
		Phone.waitForBox(0x80030000);
		Phone.choose(Phone.FIRE);
		Phone.waitForBox(0x800b0000);
		assertTrue(Phone.shown(), Phone.shown().startsWith("恭喜通关！总成绩\n得分：9600\n"));
		Phone.choose(Phone.FIRE);
	}

	private static Form nameForm() throws Exception
	{
		Phone.waitFor("the name form", () -> Phone.display().getCurrent() instanceof Form, 5000);
		Form form = (Form) Phone.display().getCurrent();
		assertEquals("请输入姓名", form.getTitle());
		return form;
	}

	/** Types the name into the form and takes its OK command, as the phone's soft key does. */
	private static void enter(Form form, String name) throws Exception
	{
		((TextField) form.get(0)).setString(name);
		// getCommands is not public on Displayable, so reflection reads the form's commands; index
		// 0 is the OK command, the only one NameForm adds.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Phone.display().commandAction((Command) ((Vector) commands.invoke(form)).elementAt(0), form);
	}

	@Test
	public void aNameForABeatenEntryIsStoredAtItsRankAndTheTableShown() throws Exception
	{
		Phone.start();
		// Seeds the table with one entry of 20000 before the game, so that 9600 ranks second.
		Phone.set(G, "score", Integer.valueOf(20000));
		Phone.set("unnamed.MenuScreen", "inputText", "高手");
		Phone.call("unnamed.MenuScreen", "saveScore");
		finishTheGame();

		Form form = nameForm();
		enter(form, "小红");
		Phone.waitForBox(0x800c0000);
		assertTrue(Phone.display().getCurrent() != form);
		// Each row shows a name and a score; rows that are still empty show the placeholder name
		// and 0.
		assertTrue(Phone.shown(), Phone.shown().startsWith("高手 20000\n小红 9600\n空位 0\n"));

		// Opens the score table's store, which the --rms memory option keeps in memory. Its record
		// holds UTF name and int score pairs in rank order, so the second pair must be the new
		// entry.
		RecordStore store = RecordStore.openRecordStore("zmpplz", false);
		DataInputStream table = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
		store.closeRecordStore();
		table.readUTF();
		table.readInt();
		assertEquals("小红", table.readUTF());
		assertEquals(9600, table.readInt());

		Phone.choose(Phone.FIRE);
		Phone.waitFor("the main menu", () -> Phone.state() == Phone.MAIN_MENU, 5000);
	}

	@Test
	public void anEmptyNameIsNotTaken() throws Exception
	{
		Phone.start();
		finishTheGame();
		Form form = nameForm();
		enter(form, "");
		Phone.sleep(1000);
		assertSame("the form stays", form, Phone.display().getCurrent());
		// The state keeps the name-entry bits that NameForm clears only when it takes a name, so
		// an empty name leaves it unchanged.
		assertEquals(0x80040001, Phone.state());
		assertEquals("空位", ((Vector) Phone.get(G, "scores")).elementAt(0));
	}

	@Test
	public void aScoreThatBeatsNoEntryGoesStraightToTheMainMenu() throws Exception
	{
		Phone.start();
		Phone.set(G, "score", Integer.valueOf(50000));
		Phone.set("unnamed.MenuScreen", "inputText", "高手");
		// Eight saves of 50000 fill all eight rows, so 9600 beats none of them.
		for (int i = 0; i < 8; i++)
		{
			Phone.call("unnamed.MenuScreen", "saveScore");
		}
		finishTheGame();
		Phone.waitFor("the main menu", () -> Phone.state() == Phone.MAIN_MENU, 5000);
		assertTrue(Phone.display().getCurrent() instanceof javax.microedition.lcdui.Canvas);

		// Reloads progress from storage; saveLoaded false shows that finishing the game removed
		// the save.
		Phone.call("unnamed.GameUtil", "loadProgress");
		assertEquals("the next start finds no progress to continue", Boolean.FALSE, Phone.get("unnamed.GameUtil", "saveLoaded"));
	}
}
