package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
	Job 6, the end: the last level won shows the story, finishes the game, takes the name and
	shows the credits.
**/
public class GameFinishedTest
{
	@Test
	public void lastLevelWonFinishesTheGame () throws Exception
	{
		Phone.progress (new int[] { 17, 1, 0, 1000, 0, 5, 0 }, 17);
		Phone.continueSlot();
		
		Phone.hold (Phone.LEFT, "the first chest", () -> Actor.player.tileX == 1);
		Phone.hold (Phone.RIGHT, "the second chest", () -> Actor.player.tileX == 11);
		Phone.waitFor ("play with the exit open", () -> GameScreen.state == 7, 15000);
		Phone.hold (Phone.LEFT, "the tile below the exit", () -> Actor.player.tileX == 6);
		Phone.hold (Phone.UP, "the results", () -> GameScreen.state == 13);
		Phone.waitFor ("the tally", () -> GameScreen.state == 14, 5000);
		
		Phone.sleep (1200);
		
		for (int i = 0; i < 5 && GameScreen.state == 14; i++)
		{
			Phone.press (Phone.FIRE);
		}
		
		Phone.waitFor ("the story", () -> GameScreen.state == 18, 5000);
		Phone.press (Phone.FIRE);
		
		Phone.waitFor ("the name entry", () -> Phone.screen() == 77 && Phone.menuMode() == 1);
		assertTrue (Engine.gameCompleted);
		assertTrue (Engine.score > 1000);
		Phone.press (Phone.LEFT_SOFT);
		Phone.waitFor ("the table", () -> Phone.menuMode() == 2);
		assertEquals ("AAAAAA", Engine.highScores[0][0]);
		Phone.press (Phone.LEFT_SOFT);
		
		Phone.waitFor ("the credits", () -> Phone.screen() == 76);
		Phone.press (Phone.RIGHT_SOFT);
		Phone.waitFor ("the main menu", () -> Phone.screen() == 32 && Phone.menuMode() == 0);
	}
}
