package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
	The bag, the checkpoint, a portal, and a hit that sends the hero back to the checkpoint.
**/
public class CheckpointPortalTest
{
	/**
	 * Latched with |=, since the hero may have left state 26 before reaching column 11.
	 */
	static boolean teleported;
	
	@Test
	public void checkpointPortalAndHit () throws Exception
	{
		// Level 1, mode 1, difficulty 0, score 0, no continues, 3 lives, no perfect run.
		Phone.progress (new int[] { 1, 1, 0, 0, 0, 3, 0 }, 1);
		Phone.continueSlot();
		
		Phone.hold (Phone.LEFT, "the first chest", () -> Actor.player.tileX == 1);
		Phone.hold (Phone.DOWN, "the way south", () -> Actor.player.tileY == 3);
		
		// Right is queued until the first opening, past the bag and the checkpoint.
		Phone.hold (Phone.RIGHT, "the portal", () -> (teleported |= GameScreen.state == 26) && Actor.player.tileX == 11);
		assertEquals (8, Actor.player.tileY);
		assertEquals (12, GameScreen.coinsCollected);
		// The checkpoint: the hit below brings the hero back to 1, 6.
		assertEquals (1, GameScreen.goalX);
		assertEquals (6, GameScreen.goalY);
		
		Phone.hold (Phone.UP, "the trap", () -> GameScreen.state == 9);
		Phone.waitFor ("play again", () -> GameScreen.state == 1, 15000);
		assertEquals (1, Actor.player.tileX);
		assertEquals (6, Actor.player.tileY);
		// One of the 3 lives in the slot is lost.
		assertEquals (2, GameScreen.lives);
		assertTrue (Actor.stunTimer > 0);
	}
}
