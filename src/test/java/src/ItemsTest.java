package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
	The gate, a trap that arms as the hero nears it, and the items of lives mode: the shield keeps
	a trap off, speed, an extra life, smoke.
**/
public class ItemsTest
{
	@Test
	public void gateShieldSpeedLifeAndSmoke () throws Exception
	{
		Phone.progress (new int[] { 1, 1, 0, 0, 0, 3, 0 }, 1);
		Phone.continueSlot();
		
		// The time item is only for time mode; the life stays.
		assertEquals (0, GameScreen.tiles[3][4] & 0xff);
		assertEquals (68, GameScreen.tiles[9][4] & 0xff);
		
		// The hero walks through the gate, which opens and closes the walls beside it.
		Phone.hold (Phone.DOWN, "the street behind the gate", () -> Actor.player.tileY == 4);
		assertEquals (0, GameScreen.tiles[6][3] & 0x40ff);
		assertEquals (22, GameScreen.tiles[5][3] & 0xff);
		assertEquals (23, GameScreen.tiles[7][3] & 0xff);
		assertFalse (GameScreen.moveHintDone);
		
		// Only the trap on the hero's street arms, not the one a street below.
		Phone.waitFor ("the trap ahead armed", () -> trap (8).state == 35);
		assertEquals (0, trap (7).state);
		
		Phone.hold (Phone.LEFT, "the shield", () -> GameScreen.shieldTimer > 0);
		Phone.waitFor ("the end of the street", () -> Actor.player.tileX == 3 && Actor.player.state == 0);
		
		// Speed, then the trap, harmless under the shield, then the extra life.
		Phone.hold (Phone.RIGHT, "the speed", () -> GameScreen.stateTimer > 0);
		assertEquals (167, Actor.speedFactor);
		assertSame (GameScreen.heroSpriteAlt, Actor.player.anim);
		// 4000 ms for the speed state to end before the life.
		Phone.waitFor ("the extra life", () -> GameScreen.lives == 4, 4000);
		assertEquals (1, GameScreen.state);
		assertEquals (9, Actor.player.tileX);
		
		// The smoke stuns the chasers.
		Phone.hold (Phone.DOWN, "the smoke", () -> GameScreen.state == 25);
		Phone.waitFor ("play", () -> GameScreen.state == 1, 10000);
		
		// Every kind 1 actor must be in state 31 or 33.
		for (int i = 0; i < Actor.actors.length; i++)
		{
			if (Actor.actors[i].kind == 1)
			{
				assertTrue (Actor.actors[i].state == 31 || Actor.actors[i].state == 33);
			}
		}
	}
	
	/**
	 * The first actor of that kind. Null when there is none, and the caller's check then fails
	 * with an exception.
	 */
	static Actor trap (int kind)
	{
		for (int i = 0; i < Actor.actors.length; i++)
		{
			if (Actor.actors[i].kind == kind)
			{
				return Actor.actors[i];
			}
		}
		
		return null;
	}
}
