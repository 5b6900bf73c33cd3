package src;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
	The suite starts on the splash; any key brings the main menu.
**/
public class StartTest
{
	@Test
	public void splashThenAnyKeyShowsTheMainMenu () throws Exception
	{
		Phone.boot();
		
		// Language 0 is the default, so text 11 reads Play.
		assertEquals ("Play", Engine.text (11));
		assertEquals (0, Engine.currentTrack);
		
		Phone.press (Phone.DOWN);
		
		Phone.waitFor ("the main menu", () -> Phone.menuMode() == 0 && Phone.menuState() == 0);
		// The main menu sets up six touch areas, one per item.
		Phone.waitFor ("the menu items as touch areas", () -> Clock.touchAreas.size() == 6);
		assertEquals (0, Phone.menuCursor());
	}
}
