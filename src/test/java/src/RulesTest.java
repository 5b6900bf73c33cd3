/*
 * Boots the MIDlet once for the class and then calls the engine directly. It covers sprite timing,
 * pack entries, images, high scores, the record store, the end of scrolling text, and a walk over
 * every level slot; all tests share the engine's static state.
 */
package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayDeque;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
	The rules the jobs rest on: sprites, packs, records, scores, scrolling text and the level file.
**/
public class RulesTest
{
	@BeforeClass
	public static void boot () throws Exception
	{
		Phone.boot();
	}
	
	@Test
	public void frameAtWrapsLoopingAnimationsAndHoldsOneShots ()
	{
		ImageFont trap = new ImageFont ("TRPC", Engine.loadImage ("TRPC", 0));
		
		// Animation 0 loops over two frames of 300 ms.
		assertEquals (0, trap.frameAt (0, 299));
		// With 300 ms frames, 299 ms is still frame 0, and 950 ms wraps to 950 - 600 = 350, which
		// is frame 1. The looping animation is not ready even after 100000 ms.
		assertEquals (1, trap.frameAt (0, 300));
		assertEquals (0, trap.frameAt (0, 600));
		assertEquals (1, trap.frameAt (0, 950));
		assertFalse (GameScreen.isSpriteReady (trap, 0, 100000));
		
		// Animation 7, the checkpoint reveal, plays four frames once and stays on the last.
		assertEquals (1200, trap.durations[7]);
		// Four frames over 1200 ms take 300 ms each: 899 is frame 2, 1199 is frame 3, and later
		// times stay on 3. Ready turns true at 1200, the full duration.
		assertEquals (2, trap.frameAt (7, 899));
		assertEquals (3, trap.frameAt (7, 1199));
		assertEquals (3, trap.frameAt (7, 5000));
		assertFalse (GameScreen.isSpriteReady (trap, 7, 1199));
		assertTrue (GameScreen.isSpriteReady (trap, 7, 1200));
	}
	
	@Test
	public void packEntriesAreNumberedFromMinusOneAndImagesFromZero () throws Exception
	{
		// Each entry is two length bytes (here 0 and n) followed by n bytes, and the first entry
		// is index -1: "ab" is -1, "c" is 0 and "def" is 1.
		byte[] pack = { 0, 2, 'a', 'b', 0, 1, 'c', 0, 3, 'd', 'e', 'f' };
		
		assertArrayEquals ("ab".getBytes(), Engine.extractEntry (pack, -1));
		assertArrayEquals ("c".getBytes(), Engine.extractEntry (pack, 0));
		assertArrayEquals ("def".getBytes(), Engine.extractEntry (pack, 1));
		
		int[] pixel = new int [1];
		
		// Pixels are masked with 0xffffff to drop the alpha; images 0 and 4 of one pack differ,
		// and an unknown name gives null.
		Engine.loadImage ("CHES", 0).getRGB (pixel, 0, 1, 0, 0, 1, 1);
		assertEquals (12464899, pixel[0] & 0xffffff);
		Engine.loadImage ("CHES", 4).getRGB (pixel, 0, 1, 0, 0, 1, 1);
		assertEquals (0x808080, pixel[0] & 0xffffff);
		assertNull (Engine.loadImage ("NONE", 0));
		
		assertNull (Engine.loadPacks (null));
		byte[][] packs = Engine.loadPacks (new String[] { null, "ICAT" });
		assertNull (packs[0]);
		Image cold = Image.createImage (Engine.extractEntry (packs[1], 1), 0, Engine.extractEntry (packs[1], 1).length);
		cold.getRGB (pixel, 0, 1, 0, 0, 1, 1);
		assertEquals (0x2080FF, pixel[0] & 0xffffff);
	}
	
	@Test
	public void highScoresKeepTheirOrderAndDropTheLowest ()
	{
		Engine.addHighScore ("TOP", new int[] { 300 });
		Engine.addHighScore ("TIE", new int[] { 200 });
		Engine.addHighScore ("LOW", new int[] { 10 });
		
		String[] names = new String [5];
		
		for (int i = 0; i < 5; i++)
		{
			names[i] = Engine.highScores[i][0];
		}
		
		// TIE with 200 lands below TOM at index 3, and LOW with 10 does not enter the five kept,
		// so the earlier names keep their order.
		assertArrayEquals (new String[] { "TOP", "MAX", "TOM", "TIE", "EVA" }, names);
		assertEquals ("200", Engine.highScores[3][1]);
	}
	
	@Test
	public void recordsStartWithTheDefaultsAndReadBackWhatWasWritten ()
	{
		// The first start found an empty record store: the defaults stand.
		assertEquals (-1, Engine.saveSlots[2][0]);
		assertTrue (Engine.musicOn);
		
		// Two writes in a row: the second carries all three changes, so the read must return the
		// last values written.
		Engine.saveSlots[2] = new int[] { 3, 1, 2, 40, 1, 2, 0 };
		Engine.language = 1;
		Engine.saveData (true);
		Engine.maxLevel = 9;
		Engine.saveData (true);
		
		Engine.saveSlots[2] = new int[] { -1, 0, 0, 0, 0, 0, 0 };
		Engine.language = 0;
		Engine.maxLevel = 0;
		Engine.saveData (false);
		
		assertArrayEquals (new int[] { 3, 1, 2, 40, 1, 2, 0 }, Engine.saveSlots[2]);
		assertEquals (1, Engine.language);
		assertEquals (9, Engine.maxLevel);
	}
	
	@Test
	public void scrollTextEndsWhenItHasPassedTheTopInBothModes ()
	{
		Graphics g = Image.createImage (240, 320).getGraphics();
		
		int h = 4 * Engine.lineHeight;
		String twoLines = "one two three four five six seven eight nine ten eleven twelve";
		
		for (int mode = 0; mode < 2; mode++)
		{
			// A one-line text in an area four lines high ends once the last argument reaches the
			// area height plus one line height, and not one pixel earlier; modes 0 and 1 agree.
			assertFalse (Engine.drawScrollText (g, "A", 10, 100, 200, h, h, mode));
			assertFalse (Engine.drawScrollText (g, "A", 10, 100, 200, h, h + Engine.lineHeight - 1, mode));
			assertTrue (Engine.drawScrollText (g, "A", 10, 100, 200, h, h + Engine.lineHeight, mode));
			
			// A wrapped text ends only when its last line has passed too.
			assertFalse (Engine.drawScrollText (g, twoLines, 10, 100, 100, h, h + Engine.lineHeight, mode));
			// Wrapped at width 100 the text has more lines, so h plus one line is too little,
			// while h plus 20 lines is enough.
			assertTrue (Engine.drawScrollText (g, twoLines, 10, 100, 100, h, h + 20 * Engine.lineHeight, mode));
		}
	}
	
	@Test
	public void everyLevelSlotLoadsWinnableAtEveryDifficulty () throws Exception
	{
		GameScreen game = new GameScreen (Phone.clock);
		Method load = GameScreen.class.getDeclaredMethod ("loadLevel", int.class);
		
		load.setAccessible (true);
		
		for (int slot = 0; slot < 20; slot++)
		{
			for (int difficulty = 0; difficulty < 3; difficulty++)
			{
				String where = "slot " + slot + " difficulty " + difficulty;
				
				// Slots 0 to 17 run with Engine.level equal to the slot, slot 18 with level 5 and
				// slot 19 with level 11.
				Engine.level = slot < 18 ? slot : 5 + 6 * (slot - 18);
				Engine.difficulty = difficulty;
				// These are cleared first so the next assertion proves that this load set them.
				Actor.player = null;
				Actor.nodes = null;
				
				load.invoke (game, slot);
				
				assertTrue (where + " loaded", Actor.nodes != null && Actor.player != null);
				// The start tile must hold code 32, and the tile below it must be reachable.
				assertEquals (where, 32, GameScreen.tiles[GameScreen.startTileX][GameScreen.startTileY] & 0xff);
				
				// The hero reaches the four chests and the tile below the exit.
				boolean[][] seen = new boolean [GameScreen.mapWidth][GameScreen.mapHeight];
				ArrayDeque<int[]> todo = new ArrayDeque<int[]>();
				int chests = 0;
				
				todo.add (new int[] { Actor.player.tileX, Actor.player.tileY });
				seen[Actor.player.tileX][Actor.player.tileY] = true;
				
				while (!todo.isEmpty())
				{
					int[] p = todo.poll();
					int code = GameScreen.tiles[p[0]][p[1]] & 0xff;
					
					// Codes 72 to 75 count as chests; each reachable tile is taken once, so four
					// means four distinct chests.
					chests += code >= 72 && code <= 75 ? 1 : 0;
					
					for (int d = 0; d < 4; d++)
					{
						// Java's remainder keeps the sign, so d = 0 to 3 give the steps (-1,0),
						// (0,-1), (1,0) and (0,1).
						int x = p[0] + (d - 1) % 2;
						int y = p[1] + (d - 2) % 2;
						
						// There is no bounds check: the walk stays in the arrays only because it
						// steps onto non-blocking tiles, so the map's border must block.
						if (!seen[x][y] && !GameScreen.isBlocking (GameScreen.tiles[x][y], true))
						{
							seen[x][y] = true;
							todo.add (new int[] { x, y });
						}
					}
				}
				
				assertEquals (where, 4, chests);
				assertTrue (where, seen[GameScreen.startTileX][GameScreen.startTileY + 1]);
				assertEquals (where, slot == 0, GameScreen.markerIndexes != null && GameScreen.markerIndexes.length == GameScreen.markerCount);
			}
		}
	}
}
