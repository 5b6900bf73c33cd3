/*
 * Walks the new-game pages by key over an occupied slot 0 and confirms the overwrite question. It
 * then checks that tutorial level 0 loads and that slot 0 holds level 0, the chosen difficulty 2
 * and a cleared index 3.
 */
package src;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
	Play, New game, mode, difficulty, slot (an occupied one asks first), loading, level.
**/
public class NewGameTest
{
	@Test
	public void newGameOverwritesTheChosenSlotAndLoadsTheFirstLevel () throws Exception
	{
		// The nonzero entries make slot 0 occupied, so choosing it stops at the overwrite
		// question.
		Phone.progress (new int[] { 4, 0, 2, 300, 0, 3, 0 }, 0);
		
		Phone.press (Phone.FIRE);
		Phone.waitFor ("the play page", () -> Phone.menuMode() == 0 && Phone.menuState() == 1);
		Phone.press (Phone.DOWN);
		Phone.press (Phone.FIRE);
		Phone.waitFor ("the mode page", () -> Phone.menuMode() == 0 && Phone.menuState() == 6);
		Phone.press (Phone.FIRE);
		Phone.waitFor ("the difficulty page", () -> Phone.menuMode() == 0 && Phone.menuState() == 7);
		assertEquals (1, Engine.gameMode);
		Phone.press (Phone.DOWN);
		Phone.press (Phone.FIRE);
		Phone.waitFor ("the slot page", () -> Phone.menuMode() == 0 && Phone.menuState() == 3);
		assertEquals (2, Engine.difficulty);
		Phone.press (Phone.FIRE);
		Phone.waitFor ("the overwrite question", () -> Phone.menuMode() == 0 && Phone.menuState() == 10);
		Phone.press (Phone.FIRE);
		
		// Loading shows as clock screen 128 with game state 16; polling every 10 ms has to catch
		// it before the level takes over.
		Phone.waitFor ("the loading screen", () -> Phone.screen() == 128 && GameScreen.state == 16);
		Phone.waitFor ("the tutorial level", () -> GameScreen.state == 20, 15000);
		assertEquals (0, Engine.level);
		assertEquals (0, Engine.currentSlot);
		assertEquals (0, Engine.saveSlots[0][0]);
		assertEquals (2, Engine.saveSlots[0][2]);
		assertEquals (0, Engine.saveSlots[0][3]);
	}
}
