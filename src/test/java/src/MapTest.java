package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
	The left soft key in play opens the map of the seen town; a soft key returns.
**/
public class MapTest
{
	@Test
	public void mapOpensAndReturns () throws Exception
	{
		Phone.progress (new int[] { 1, 1, 0, 0, 0, 3, 0 }, 1);
		Phone.continueSlot();
		
		// Gives the level time to take keys before the soft key is sent.
		Phone.sleep (300);
		Phone.press (Phone.LEFT_SOFT);
		Phone.waitFor ("the map", () -> GameScreen.state == 3);
		
		// The walls next to the seen street count as seen.
		assertTrue ((GameScreen.tiles[6][1] & 0x8000) != 0);
		
		Phone.press (Phone.RIGHT_SOFT);
		Phone.waitFor ("play", () -> GameScreen.state == 1);
		// Leaving the map puts play back with the hero still on its start tile 6.
		assertEquals (6, Actor.player.tileX);
	}
}
