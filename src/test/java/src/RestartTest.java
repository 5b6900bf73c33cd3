package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
	Settings, slots, scores and unlocked levels are kept when the MIDlet starts again.
**/
public class RestartTest
{
	@Test
	public void recordsSurviveExitAndStart () throws Exception
	{
		Phone.bootToMenu();
		
		// What the options and a game store: settings, a slot, a high score, the levels played.
		Engine.musicOn = Engine.vibrationOn = false;
		Engine.saveSlots[1] = new int[] { 5, 0, 1, 900, 2, 0, 1 };
		Engine.usedSlots = 1;
		Engine.maxLevel = 5;
		Engine.addHighScore ("ZED", new int[] { 900 });
		
		// Exit, which stores the records, and start again with the defaults in memory.
		Phone.clock.exit();
		Engine.musicOn = Engine.vibrationOn = true;
		Engine.saveSlots[1] = new int[] { -1, 0, 0, 0, 0, 0, 0 };
		Engine.usedSlots = Engine.maxLevel = 0;
		Engine.highScores[0] = new String[] { "MAX", "250" };
		
		// A new MIDlet loads the stored records into the static fields.
		new MainMIDlet();
		
		assertFalse (Engine.musicOn);
		assertFalse (Engine.vibrationOn);
		assertEquals (900, Engine.saveSlots[1][3]);
		assertEquals (1, Engine.usedSlots);
		assertEquals (5, Engine.maxLevel);
		assertEquals ("ZED", Engine.highScores[0][0]);
		// ZED's 900 outranks the default leader MAX, which moves to second place.
		assertEquals ("MAX", Engine.highScores[1][0]);
	}
}
