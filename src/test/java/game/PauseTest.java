/*
 * Checks the pause menu both ways it opens: when the canvas is hidden behind another Form, and
 * from the left soft key during play. Its items resume play, flip the sound, and return to the
 * main menu after a question whose Cancel leads back to the pause menu.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 12: the pause menu, from the left soft key and when the canvas is hidden. */
public class PauseTest
{
	private static final int PAUSE = 140;

	@Test
	public void pauseMenuResumesFlipsTheSoundAndReturnsToTheMainMenuAfterItsQuestion() throws Exception
	{
		Phone.start();
		Phone.newGame();
		Displayable canvas = Phone.display().getCurrent();
		// Showing another screen hides the canvas, as an incoming call would, and the pause state
		// 140 must follow.
		Phone.display().setCurrent(new Form("来电"));
		Phone.waitFor("the pause menu when hidden", () -> Phone.state() == PAUSE, 3000);
		Phone.display().setCurrent(canvas);
		assertArrayEquals(new String[] {"继续游戏", "声音：关", "返回主菜单"}, (Object[]) Phone.get("unnamed.MenuScreen", "items"));
		Phone.choose(Phone.FIRE);
		Phone.waitFor("play again", () -> Phone.state() == 1, 3000);

		Phone.choose(Phone.SOFT_LEFT);
		Phone.waitFor("the pause menu", () -> Phone.state() == PAUSE, 3000);
		Phone.choose(Phone.DOWN);
		Phone.choose(Phone.FIRE);
		assertEquals("声音：开", ((Object[]) Phone.get("unnamed.MenuScreen", "items"))[1]);
		Phone.choose(Phone.DOWN);
		Phone.choose(Phone.FIRE);
		Phone.waitForBox(0x80020000);
		assertEquals("返回主菜单吗？当前关卡的进度将会丢失。", Phone.shown().replace("\n", ""));
		// RIGHT picks Cancel, then FIRE takes it straight away.
		Phone.choose(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the pause menu after Cancel", () -> Phone.state() == PAUSE, 3000);
		Phone.choose(Phone.FIRE);
		Phone.waitForBox(0x80020000);
		Phone.choose(Phone.FIRE);
		Phone.waitFor("the main menu after OK", () -> Phone.state() == Phone.MAIN_MENU, 5000);
	}
}
