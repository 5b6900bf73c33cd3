/*
 * Drives the menus and play by touch through Phone.tap on the areas Clock registers. Tapping an
 * item once selects it and tapping again opens it, soft-key areas move between pages, and a press
 * beside the hero steers it.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
	Touch: the splash, menu items (select, then press again), the soft keys, steering in play.
**/
public class TouchTest
{
	@Test
	public void menusSoftKeysAndSteering () throws Exception
	{
		Phone.progress (new int[] { 1, 1, 0, 0, 0, 3, 0 }, 1);
		
		Phone.waitFor ("the menu items", () -> Clock.touchAreas.size() == 6);
		// The first tap only moves the cursor to item 1; the second tap on the selected item opens
		// the options.
		Phone.tap (0, 1);
		assertEquals (1, Phone.menuCursor());
		Phone.tap (0, 1);
		Phone.waitFor ("the options", () -> Phone.menuMode() == 0 && Phone.menuState() == 4);
		
		Phone.waitFor ("the soft keys", () -> Clock.touchAreas.size() > 0);
		Phone.tap (128, 0);
		Phone.waitFor ("the main menu", () -> Phone.menuMode() == 0 && Phone.menuState() == 0);
		
		Phone.waitFor ("the menu items", () -> Clock.touchAreas.size() == 6);
		Phone.tap (0, 0);
		Phone.tap (0, 0);
		Phone.waitFor ("the play page", () -> Phone.menuMode() == 0 && Phone.menuState() == 1);
		Phone.waitFor ("the menu items", () -> Clock.touchAreas.size() > 2);
		Phone.tap (32, 0);
		Phone.waitFor ("the saved games", () -> Phone.menuMode() == 0 && Phone.menuState() == 2);
		Phone.waitFor ("the slots", () -> Clock.touchAreas.size() > 2);
		Phone.tap (0, 0);
		Phone.waitFor ("the level", () -> GameScreen.state == 1, 20000);
		Phone.sleep (300);
		
		// A press left of the hero steers it left and lights the left arc.
		Object game = Phone.get (Phone.clock, "game");
		// The y turns the hero's pixel row into a screen row by subtracting the view's offsetY, so
		// the press lands level with the hero at x 20, to its left.
		Phone.clock.pointerPressed (20, Actor.player.pixelY - ((GameScreen) game).offsetY);
		assertTrue ((Boolean) Phone.get (game, "arrowLeft"));
		Phone.waitFor ("the hero to walk left", () -> Actor.player.tileX < 6);
		Phone.clock.pointerReleased (20, 0);
		assertTrue (GameScreen.clearArrows);
		
		Phone.tap (32, 0);
		Phone.waitFor ("the map", () -> GameScreen.state == 3);
	}
}
