package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
	Level 0 opens with the tutorial dialog and a tour of the chests, then play begins.
**/
public class TutorialTest
{
	@Test
	public void dialogAndTourThenPlay () throws Exception
	{
		Phone.bootToMenu();
		Phone.press (Phone.FIRE);
		Phone.waitFor ("the mode page", () -> Phone.menuMode() == 0 && Phone.menuState() == 6);
		Phone.press (Phone.FIRE);
		Phone.waitFor ("the difficulty page", () -> Phone.menuMode() == 0 && Phone.menuState() == 7);
		Phone.press (Phone.FIRE);
		
		// introShown is private and read by reflection; state 20 alone does not mean the dialog is
		// up.
		Phone.waitFor ("the tutorial dialog", () -> GameScreen.state == 20 && (Boolean) Phone.get (GameScreen.class, "introShown"), 15000);
		assertEquals (83, GameScreen.dialogTextId);
		assertEquals (4, GameScreen.markerCount);
		
		// Next pages the welcome away and the tour of the chests begins.
		Phone.press (Phone.FIRE);
		Phone.waitFor ("the tour", () -> (Byte) Phone.get (GameScreen.class, "introPhase") == 4);
		assertEquals (84, GameScreen.dialogTextId);
		
		// Pages the tour with FIRE for up to 30 seconds, until play begins.
		long end = System.currentTimeMillis() + 30000;
		
		while (GameScreen.state != 1 && System.currentTimeMillis() < end)
		{
			Phone.press (Phone.FIRE);
			Phone.sleep (400);
		}
		
		assertEquals (1, GameScreen.state);
		assertTrue (Engine.tutorialDone);
		// The last dialog text, 87, stays set once play starts.
		assertEquals (87, GameScreen.dialogTextId);
	}
}
