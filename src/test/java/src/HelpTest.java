/*
 * Boots to the main menu, moves to the help item and opens it, waits for the scroll to grow, then
 * presses Back.
 */
package src;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
	Help on the main menu rolls the help text; Back returns to the menu.
**/
public class HelpTest
{
	@Test
	public void helpRollsAndBackReturns () throws Exception
	{
		Phone.bootToMenu();
		Phone.press (Phone.UP);
		Phone.press (Phone.FIRE);
		Phone.waitFor ("the help", () -> Phone.screen() == 75 && MenuScreen.actionPending);
		
		int scroll = (Integer) Phone.get (Phone.clock, "textScroll");
		Phone.waitFor ("the text to roll", () -> (Integer) Phone.get (Phone.clock, "textScroll") > scroll + 1000);
		
		Phone.press (Phone.RIGHT_SOFT);
		// Back reuses the old menu, so its cursor stays on the help item.
		Phone.waitFor ("the main menu", () -> Phone.screen() == 32 && !MenuScreen.actionPending && MenuScreen.dirty == false);
		assertEquals (0, Phone.menuState());
		assertEquals (3, Phone.menuCursor());
	}
}
