package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
	On Easy two chests open the exit; walking out shows the results, the tally, the next level.
**/
public class LevelWonTest
{
	@Test
	public void twoChestsOpenTheExitAndTheNextLevelLoads () throws Exception
	{
		// Slot 0 starts on level 1 with level 1 unlocked; winning should raise both to 2.
		Phone.progress (new int[] { 1, 1, 0, 0, 0, 5, 0 }, 1);
		Phone.continueSlot();
		
		Phone.openExit();
		assertTrue (GameScreen.exitOpen);
		assertEquals (5, Engine.currentTrack);
		
		// walkOut returns the track read as soon as the tally began, before any key.
		assertEquals (7, Phone.walkOut());
		
		Phone.waitFor ("the next level", () -> Engine.level == 2 && GameScreen.state == 1, 15000);
		assertTrue (Engine.score >= 40);
		assertEquals (2, Engine.maxLevel);
		assertEquals (2, Engine.saveSlots[0][0]);
	}
}
