package src;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
	The score table from the main menu, and a name entered after a qualifying game.
**/
public class HighScoresTest
{
	@Test
	public void tableFromTheMenuAndANameEnteredIntoIt () throws Exception
	{
		Phone.bootToMenu();
		// Two steps down reach the score table.
		Phone.press (Phone.DOWN);
		Phone.press (Phone.DOWN);
		Phone.press (Phone.FIRE);
		Phone.waitFor ("the table", () -> Phone.menuMode() == 2 && MenuScreen.actionPending);
		Phone.press (Phone.RIGHT_SOFT);
		Phone.waitFor ("the main menu", () -> Phone.menuMode() == 0 && !MenuScreen.actionPending);
		
		// A game ended with 180 points: the game opens the name entry.
		Engine.score = 180;
		// Set directly, as the end of a game would.
		Phone.clock.setState (77);
		Phone.waitFor ("the name entry", () -> Phone.menuMode() == 1);
		
		Phone.press (Phone.DOWN);
		Phone.press (Phone.DOWN);
		Phone.press (Phone.RIGHT);
		Phone.press (Phone.UP);
		Phone.press (Phone.LEFT_SOFT);
		
		Phone.waitFor ("the table", () -> Phone.menuMode() == 2);
		// 180 beats 150, so it takes place 2 and 150 moves down to place 3.
		assertEquals ("B9", Engine.highScores[2][0]);
		assertEquals ("180", Engine.highScores[2][1]);
		assertEquals ("150", Engine.highScores[3][1]);
		
		Phone.press (Phone.LEFT_SOFT);
		Phone.waitFor ("the main menu", () -> Phone.menuMode() == 0);
	}
}
