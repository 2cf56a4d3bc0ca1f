/*
 * Checks that the main menu wraps at both ends: LEFT from item 0 goes to the last item, 5, RIGHT
 * from there goes back to 0, and the state stays at the main menu's 130.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: LEFT and RIGHT cycle the main menu's items, wrapping at both ends. */
public class MainMenuTest
{
	/**
	 * Reads MenuScreen's selected index through the MIDlet's own class loader.
	 */
	private static int selected() throws Exception
	{
		return Phone.getInt("unnamed.MenuScreen", "selectedIndex");
	}

	@Test
	public void leftAndRightCycleTheItemsWithWrapping() throws Exception
	{
		Phone.start();
		assertEquals(0, selected());

		Phone.choose(Phone.LEFT);
		assertEquals("LEFT from the first wraps to the last", 5, selected());
		Phone.choose(Phone.RIGHT);
		assertEquals("RIGHT from the last wraps to the first", 0, selected());
		Phone.choose(Phone.RIGHT);
		assertEquals(1, selected());
		assertEquals(Phone.MAIN_MENU, Phone.state());
	}
}
