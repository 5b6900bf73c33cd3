package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
	Job 6: on Easy two chests open the exit; walking out shows the results, the tally, the next level.
**/
public class LevelWonTest
{
	@Test
	public void twoChestsOpenTheExitAndTheNextLevelLoads () throws Exception
	{
		Phone.progress (new int[] { 1, 1, 0, 0, 0, 5, 0 }, 1);
		Phone.continueSlot();
		
		Phone.hold (Phone.LEFT, "the first chest", () -> Actor.player.tileX == 1);
		Phone.hold (Phone.RIGHT, "the second chest", () -> Actor.player.tileX == 11);
		
		Phone.waitFor ("the exit opening", () -> GameScreen.state == 11, 3000);
		Phone.waitFor ("play with the exit open", () -> GameScreen.state == 7, 10000);
		assertTrue (GameScreen.exitOpen);
		assertEquals (5, Engine.currentTrack);
		
		Phone.hold (Phone.LEFT, "the tile below the exit", () -> Actor.player.tileX == 6);
		Phone.hold (Phone.UP, "the results", () -> GameScreen.state == 13);
		Phone.waitFor ("the tally", () -> GameScreen.state == 14, 5000);
		assertEquals (7, Engine.currentTrack);
		
		Phone.sleep (1200);
		Phone.press (Phone.FIRE);
		Phone.press (Phone.FIRE);
		Phone.press (Phone.FIRE);
		
		Phone.waitFor ("the next level", () -> Engine.level == 2 && GameScreen.state == 1, 15000);
		assertTrue (Engine.score >= 40);
		assertEquals (2, Engine.maxLevel);
		assertEquals (2, Engine.saveSlots[0][0]);
	}
}
