/*
 * Opens the pause menu with the right soft key and visits its items, coming back to the list after
 * each sub-page. It then restarts the level and finally quits to the score table and the main
 * menu.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
	The pause menu: options, help, resume, restart and quit to the menu's font and music.
**/
public class PauseMenuTest
{
	/**
	 * GameScreen.subState is a private static byte, read by reflection and widened to int; 0 is
	 * the pause list itself.
	 */
	static int subState ()
	{
		return (Byte) Phone.get (GameScreen.class, "subState");
	}
	
	/**
	 * Moves the cursor down item times and then fires, so choose (0) only presses FIRE.
	 */
	static void choose (int item)
	{
		for (int i = 0; i < item; i++)
		{
			Phone.press (Phone.DOWN);
		}
		
		Phone.press (Phone.FIRE);
	}
	
	@Test
	public void optionsHelpResumeRestartQuit () throws Exception
	{
		Phone.progress (new int[] { 1, 1, 0, 70, 0, 3, 0 }, 1);
		Phone.continueSlot();
		
		Phone.press (Phone.RIGHT_SOFT);
		Phone.waitFor ("the pause menu", () -> GameScreen.state == 2 && subState() == 0);
		
		choose (2);
		Phone.waitFor ("the options", () -> subState() == 3);
		choose (0);
		assertFalse (Engine.musicOn);
		Phone.press (Phone.RIGHT_SOFT);
		Phone.waitFor ("the pause menu", () -> subState() == 0);
		
		choose (3);
		Phone.waitFor ("the help", () -> subState() == 2);
		Phone.press (Phone.RIGHT_SOFT);
		Phone.waitFor ("the pause menu", () -> subState() == 0);
		
		choose (0);
		Phone.waitFor ("play", () -> GameScreen.state == 1);
		
		Phone.press (Phone.RIGHT_SOFT);
		Phone.waitFor ("the pause menu", () -> GameScreen.state == 2);
		choose (1);
		Phone.waitFor ("the restart question", () -> subState() == 4);
		choose (0);
		Phone.waitFor ("the level again", () -> GameScreen.state == 1, 15000);
		// Restarting brings the score to 0, though the slot was stored with 70 at index 3.
		assertEquals (0, Engine.score);
		
		Phone.press (Phone.RIGHT_SOFT);
		Phone.waitFor ("the pause menu", () -> GameScreen.state == 2);
		choose (4);
		Phone.waitFor ("the quit question", () -> subState() == 1);
		choose (0);
		Phone.waitFor ("the score table", () -> Phone.screen() == 78 && Phone.menuMode() == 2);
		// Quitting leaves index 0 of slot 0 at 1, as it was stored.
		assertEquals (1, Engine.saveSlots[0][0]);
		
		Phone.press (Phone.LEFT_SOFT);
		Phone.waitFor ("the main menu", () -> Phone.menuMode() == 0 && Phone.menuState() == 0);
		assertEquals (0, Engine.currentTrack);
		assertEquals (0, Engine.activeFont);
	}
}
