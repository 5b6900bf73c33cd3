package src;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
	Back on the main menu asks to exit; Yes ends the MIDlet.
**/
public class ExitTest
{
	@Test
	public void backThenYesExits () throws Exception
	{
		Phone.bootToMenu();
		
		Phone.press (Phone.RIGHT_SOFT);
		Phone.waitFor ("the exit question", () -> Phone.menuMode() == 0 && Phone.menuState() == 5);
		
		// No comes first and keeps the game.
		Phone.press (Phone.FIRE);
		Phone.waitFor ("the main menu", () -> Phone.menuMode() == 0 && Phone.menuState() == 0);
		
		Phone.press (Phone.RIGHT_SOFT);
		Phone.waitFor ("the exit question", () -> Phone.menuMode() == 0 && Phone.menuState() == 5);
		// No comes first, so Down selects Yes.
		Phone.press (Phone.DOWN);
		Phone.press (Phone.FIRE);
		
		// Also ends the frame loop, which runs only while instance is the canvas.
		Phone.waitFor ("the MIDlet to end", () -> Clock.instance == null);
		assertNull (Engine.texts);
	}
}
