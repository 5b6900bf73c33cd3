package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
	The last life lost shows the results and asks to try again; No ends the game with
	the name entry, since the score qualifies.
**/
public class LevelLostTest
{
	@Test
	public void lastLifeLostThenNoOffersTheNameEntry () throws Exception
	{
		// One life and 500 points, enough for the table.
		Phone.progress (new int[] { 1, 1, 0, 500, 0, 1, 0 }, 1);
		Phone.continueSlot();
		assertEquals (1, GameScreen.lives);
		
		Phone.hold (Phone.DOWN, "the street behind the gate", () -> Actor.player.tileY == 4);
		Phone.sleep (600);
		Phone.hold (Phone.RIGHT, "the trap", () -> GameScreen.state == 9);
		
		Phone.waitFor ("the try-again question", () -> GameScreen.state == 30, 15000);
		assertEquals (0, GameScreen.lives);
		// Private, read by reflection.
		assertFalse ((Boolean) Phone.get (GameScreen.class, "levelWon"));
		assertEquals (6, Engine.currentTrack);
		
		// Down selects No.
		Phone.press (Phone.DOWN);
		Phone.press (Phone.FIRE);
		
		Phone.waitFor ("the name entry", () -> Phone.screen() == 77 && Phone.menuMode() == 1);
		assertEquals (500, Engine.score);
		// The slot's score is not written with the 500 of the lost game.
		assertEquals (0, Engine.saveSlots[0][3]);
	}
}
