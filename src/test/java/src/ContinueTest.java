package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
	Continue resumes a saved slot with its level, mode, difficulty, score and lives.
**/
public class ContinueTest
{
	@Test
	public void savedSlotResumes () throws Exception
	{
		// Fields in saveSlots order: level 7, mode 1, difficulty 2, score 120, no continues, 2
		// lives, perfect run.
		Phone.progress (new int[] { 7, 1, 2, 120, 0, 2, 1 }, 7);
		Phone.continueSlot();
		
		assertEquals (7, Engine.level);
		assertEquals (1, Engine.gameMode);
		assertEquals (2, Engine.difficulty);
		assertEquals (120, Engine.score);
		assertEquals (2, GameScreen.lives);
		assertTrue (Engine.perfectRun);
		assertTrue (Engine.resumingGame);
		// The level's music, not menu track 0.
		assertEquals (3, Engine.currentTrack);
	}
}
