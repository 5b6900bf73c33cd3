package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
	The end of the game: the last level won shows the story, finishes the game, takes the name and
	shows the credits.
**/
public class GameFinishedTest
{
	@Test
	public void lastLevelWonFinishesTheGame () throws Exception
	{
		// Level 17 with 1000 points and 5 lives.
		Phone.progress (new int[] { 17, 1, 0, 1000, 0, 5, 0 }, 17);
		Phone.continueSlot();
		
		Phone.openExit();
		Phone.walkOut();
		
		Phone.waitFor ("the story", () -> GameScreen.state == 18, 5000);
		Phone.press (Phone.FIRE);
		
		Phone.waitFor ("the name entry", () -> Phone.screen() == 77 && Phone.menuMode() == 1);
		assertTrue (Engine.gameCompleted);
		assertTrue (Engine.score > 1000);
		Phone.press (Phone.LEFT_SOFT);
		Phone.waitFor ("the table", () -> Phone.menuMode() == 2);
		// The name was not changed, so it keeps six letters.
		assertEquals ("AAAAAA", Engine.highScores[0][0]);
		Phone.press (Phone.LEFT_SOFT);
		
		Phone.waitFor ("the credits", () -> Phone.screen() == 76);
		// The credits show only the right soft key, Back (128).
		Phone.press (Phone.RIGHT_SOFT);
		// Back sets state 32 directly, keeping the menu.
		Phone.waitFor ("the main menu", () -> Phone.screen() == 32 && Phone.menuMode() == 0);
	}
}
