package src;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
	In a level the hero walks, picks up coins and a chest, and the HUD counts them.
**/
public class PlayLevelTest
{
	@Test
	public void walkingLeftCollectsTwoCoinsAndTheFirstChest () throws Exception
	{
		Phone.progress (new int[] { 1, 1, 0, 0, 0, 3, 0 }, 1);
		Phone.continueSlot();
		
		assertEquals (6, Actor.player.tileX);
		// Taken before walking, as the coins left are counted against it.
		int total = GameScreen.totalCoins;
		
		Phone.hold (Phone.LEFT, "the west end of the street", () -> Actor.player.tileX == 1);
		// The chest reaches inventory slot 0 as item 0 a moment after the hero stops.
		Phone.waitFor ("the chest in the inventory", () -> GameScreen.inventorySlots[0] == 0, 3000);
		
		assertEquals (2, GameScreen.coinsCollected);
		assertEquals (total - 2, GameScreen.coinsRemaining);
		// The chest's tile at 1,2 is emptied once taken.
		assertEquals (0, GameScreen.tiles[1][2] & 0xff);
		assertEquals (4, GameScreen.inventorySlots[1]);
	}
}
