package src;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
	Boots the MIDlet headless in MicroEmulator (one per JVM) and drives it as a player does.
**/
final class Phone
{
	/**
	 * Negative key codes for the arrows, fire and the two soft keys, as passed to keyPressed.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	
	static Clock clock;
	
	/**
		Boot the suite and wait for the splash screen.
	**/
	static void boot () throws Exception
	{
		// The system class loader lets the tests read the same static fields the MIDlet writes, on
		// a 240 by 320 screen.
		org.microemu.app.Headless.main (new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "src.MainMIDlet" });
		
		// The splash is ready once menu mode is 3 and it has set up at least one touch area.
		waitFor ("the splash", () -> Clock.instance != null && menuMode() == 3 && Clock.touchAreas.size() > 0);
		
		clock = Clock.instance;
	}
	
	/**
		Boot and go from the splash to the main menu.
	**/
	static void bootToMenu () throws Exception
	{
		boot();
		press (FIRE);
		waitFor ("the main menu", () -> menuMode() == 0 && menuState() == 0);
	}
	
	/**
		Store a player's progress as the game does, then open the main menu again.
	**/
	static void progress (int[] slot, int maxLevel) throws Exception
	{
		bootToMenu();
		
		if (slot != null)
		{
			// Only slot 0 is set and counted; a null slot keeps the stored slots.
			Engine.saveSlots[0] = slot;
			Engine.usedSlots = 1;
		}
		
		Engine.maxLevel = maxLevel;
		// Writes the records, so the reopened menu reads the new progress.
		Engine.saveData (true);
		
		// Screen 32 is the menu; setting it again makes the menu show the stored slot.
		clock.setState (32);
		waitFor ("the main menu", () -> menuMode() == 0);
	}
	
	/**
		Continue saved slot 0 from the main menu and wait for its level to run.
	**/
	static void continueSlot () throws Exception
	{
		// Three FIREs take Play, the saved games and the first slot.
		press (FIRE);
		waitFor ("the play page", () -> menuMode() == 0 && menuState() == 1);
		press (FIRE);
		waitFor ("the saved games", () -> menuMode() == 0 && menuState() == 2);
		press (FIRE);
		// Loading a level can be slow, hence the 20 second limit.
		waitFor ("the level", () -> GameScreen.state == 1, 20000);
	}
	
	/**
		On Easy in the town of levels 1 to 17: fetch the two chests of the first street.
	**/
	static void openExit ()
	{
		// The street starts at tile 6; its chests lie at tiles 1 and 11. State 7 is play with the
		// exit open.
		hold (LEFT, "the first chest", () -> Actor.player.tileX == 1);
		hold (RIGHT, "the second chest", () -> Actor.player.tileX == 11);
		waitFor ("play with the exit open", () -> GameScreen.state == 7, 15000);
	}
	
	/**
		Walk out through the open exit and count the results up; returns the music of the tally.
	**/
	static int walkOut ()
	{
		// The exit lies above tile 6, so the hero walks back and then up.
		hold (LEFT, "the tile below the exit", () -> Actor.player.tileX == 6);
		hold (UP, "the results", () -> GameScreen.state == 13);
		waitFor ("the tally", () -> GameScreen.state == 14, 5000);
		
		int track = Engine.currentTrack;
		
		// Lets the tally count for a while before FIRE skips it.
		sleep (1200);
		
		// At most five presses, stopping once the tally closes, so no FIRE reaches the next level.
		for (int i = 0; i < 5 && GameScreen.state == 14; i++)
		{
			press (FIRE);
		}
		
		return track;
	}
	
	/**
	 * The gaps let the game loop see the press and the release as separate events.
	 */
	static void press (int key)
	{
		clock.keyPressed (key);
		sleep (120);
		clock.keyReleased (key);
		sleep (120);
	}
	
	/**
		Hold a key until a condition holds.
	**/
	static void hold (int key, String what, BooleanSupplier until)
	{
		clock.keyPressed (key);
		waitFor (what, until, 10000);
		clock.keyReleased (key);
	}
	
	/**
		Touch the centre of the first touch area that sends a key (0: the item of that index).
	**/
	static void tap (int key, int index)
	{
		int[] area = null;
		
		// Each area holds x, y, width, height, key and item; only key 0 is matched by item as
		// well.
		for (int i = 0; area == null && i < Clock.touchAreas.size(); i++)
		{
			int[] a = (int[]) Clock.touchAreas.elementAt (i);
			
			if (a[4] == key && (key != 0 || a[5] == index))
			{
				area = a;
			}
		}
		
		assertTrue ("a touch area for key " + key + " item " + index, area != null);
		
		clock.pointerPressed (area[0] + area[2] / 2, area[1] + area[3] / 2);
		sleep (100);
		clock.pointerReleased (area[0] + area[2] / 2, area[1] + area[3] / 2);
		sleep (150);
	}
	
	static void waitFor (String what, BooleanSupplier condition)
	{
		waitFor (what, condition, 5000);
	}
	
	static void waitFor (String what, BooleanSupplier condition, long ms)
	{
		long end = System.currentTimeMillis() + ms;
		
		while (!condition.getAsBoolean())
		{
			// When a hero exists the failure shows its tile and the game state, to show where play
			// stalled.
			assertTrue ("timed out waiting for " + what + (Actor.player == null ? "" : ", the hero at " + Actor.player.tileX + "," + Actor.player.tileY + " in game state " + GameScreen.state), System.currentTimeMillis() < end);
			
			sleep (10);
		}
	}
	
	static void sleep (long ms)
	{
		try
		{
			Thread.sleep (ms);
		}
		catch (InterruptedException e)
		{
		}
	}
	
	/**
		A private field of an object (or a static one of a class).
	**/
	static Object get (Object owner, String name)
	{
		try
		{
			// A Class means a static field, read with a null owner.
			Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			Field field = type.getDeclaredField (name);
			
			field.setAccessible (true);
			
			return field.get (owner instanceof Class ? null : owner);
		}
		catch (Exception e)
		{
			// Any lookup failure fails the test instead of returning null.
			throw new AssertionError (e);
		}
	}
	
	static int menuMode ()
	{
		return (Integer) get (MenuScreen.class, "mode");
	}
	
	static int menuState ()
	{
		// Before boot sets clock the menu is read from Clock.instance; no menu gives -1.
		Object menu = get (clock != null ? clock : Clock.instance, "menu");
		
		return menu == null ? -1 : (Integer) get (menu, "state");
	}
	
	static int menuCursor ()
	{
		return (Integer) get (get (clock, "menu"), "cursor");
	}
	
	static int screen ()
	{
		// The screen shown: 32 the menu, 76 the credits, 78 the score table, 128 loading.
		return (Integer) get (clock, "state");
	}
}
