/*
 * Opens the options from the main menu and goes down its items in turn: the second language, the
 * sound and vibration switches, then the credits and back.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
	The options switch the language, sound and vibration, and show the credits.
**/
public class OptionsTest
{
	@Test
	public void languageSoundVibrationCredits () throws Exception
	{
		Phone.bootToMenu();
		Phone.press (Phone.DOWN);
		Phone.press (Phone.FIRE);
		Phone.waitFor ("the options", () -> Phone.menuMode() == 0 && Phone.menuState() == 4);
		
		Phone.press (Phone.FIRE);
		Phone.waitFor ("the languages", () -> Phone.menuMode() == 0 && Phone.menuState() == 8);
		Phone.press (Phone.DOWN);
		Phone.press (Phone.FIRE);
		Phone.waitFor ("the options", () -> Phone.menuMode() == 0 && Phone.menuState() == 4);
		assertEquals (1, Engine.language);
		// Text 11 reads "Play" under language 0, as StartTest checks, so this shows that the text
		// table switched with the language.
		assertEquals ("Spielen", Engine.text (11));
		
		Phone.press (Phone.DOWN);
		Phone.press (Phone.FIRE);
		assertFalse (Engine.musicOn);
		assertEquals (-1, Engine.currentTrack);
		
		Phone.press (Phone.DOWN);
		Phone.press (Phone.FIRE);
		assertFalse (Engine.vibrationOn);
		
		Phone.press (Phone.DOWN);
		Phone.press (Phone.FIRE);
		Phone.waitFor ("the credits", () -> Phone.screen() == 76);
		Phone.press (Phone.RIGHT_SOFT);
		// The wait also needs MenuScreen.actionPending cleared, so it ends only once no menu
		// action is still pending.
		Phone.waitFor ("the options", () -> Phone.screen() == 32 && !MenuScreen.actionPending && Phone.menuState() == 4);
	}
}
