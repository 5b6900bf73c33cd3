/*
 * Tracks Engine.currentTrack from the main menu through a level and its pause menu until the sound
 * is switched off, after which it must stay at -1.
 */
package src;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
	With the sound on, each screen asks for its music: menu, level, pause, sound off.
**/
public class MusicTest
{
	@Test
	public void musicFollowsTheScreens () throws Exception
	{
		Phone.progress (new int[] { 4, 1, 0, 0, 0, 3, 0 }, 4);
		assertEquals (0, Engine.currentTrack);
		
		Phone.continueSlot();
		// Level 4 gives 2 + 4 % 3 = 3, the track the wait after pausing expects.
		assertEquals (2 + 4 % 3, Engine.currentTrack);
		
		Phone.clock.pause();
		assertEquals (2, GameScreen.state);
		Phone.waitFor ("the level music again", () -> Engine.currentTrack == 3);
		
		Phone.press (Phone.DOWN);
		Phone.press (Phone.DOWN);
		Phone.press (Phone.FIRE);
		Phone.press (Phone.FIRE);
		assertEquals (false, Engine.musicOn);
		assertEquals (-1, Engine.currentTrack);
		Phone.sleep (300);
		assertEquals (-1, Engine.currentTrack);
	}
}
