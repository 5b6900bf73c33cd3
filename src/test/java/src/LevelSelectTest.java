/*
 * Drives Play, the level list and the difficulty page with keys, then checks that the chosen level
 * runs in game mode 2 while the count of unlocked levels stays at 3.
 */
package src;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
	The unlocked levels can be chosen from Play, Select level.
**/
public class LevelSelectTest
{
	@Test
	public void chosenLevelLoads () throws Exception
	{
		// Null leaves the slots untouched, so only maxLevel 3 is saved.
		Phone.progress (null, 3);
		
		Phone.press (Phone.FIRE);
		Phone.waitFor ("the play page", () -> Phone.menuMode() == 0 && Phone.menuState() == 1);
		Phone.press (Phone.DOWN);
		Phone.press (Phone.FIRE);
		Phone.waitFor ("the level list", () -> Phone.menuMode() == 0 && Phone.menuState() == 9);
		Phone.press (Phone.UP);
		Phone.press (Phone.FIRE);
		Phone.waitFor ("the difficulty page", () -> Phone.menuMode() == 0 && Phone.menuState() == 7);
		Phone.press (Phone.FIRE);
		
		Phone.waitFor ("the level", () -> GameScreen.state == 1, 15000);
		assertEquals (2, Engine.level);
		assertEquals (2, Engine.gameMode);
		assertEquals (3, Engine.maxLevel);
	}
}
