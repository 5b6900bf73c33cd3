/*
 * Runs the game's menu as a state machine of pages and modes, driven by the owning Clock canvas.
 * Each page number indexes parallel arrays of item text ids, titles and saved back-navigation
 * data. buildMenu fills the item lists from Engine settings and saved games, and handleKey moves
 * the cursor, switches pages or starts play through canvas.setState. The static mode field selects
 * both how keys are read and what paint draws: list navigation, high-score name entry, the score
 * table, a blinking splash, a frame-height animation between pages, or a link prompt. Images and
 * layout values are static, so they are shared across instances and loaded only while still null.
 */
package src;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
	Game menu.
**/
public final class MenuScreen
{
	// Flag indicating the menu needs repainting.
	public static boolean dirty;
	
	// Flag indicating the menu is in waiting state.
	public static boolean actionPending;
	
	/**
	 * Current menu page; it indexes itemIds, headerIds, previousStates, savedCursors and
	 * savedScrolls, so it must stay within the sizes of those arrays.
	 */
	private int state;
	
	/**
	 * Owning canvas, used for soft keys, state changes, exit and access to the midlet for platform
	 * requests.
	 */
	private Clock canvas;
	
	// Menu structure.
	private int[][] itemIds;
	
	// Menu item selection status.
	private int[] savedCursors;
	
	// Menu item scroll status.
	private int[] savedScrolls;
	
	// Menu item "back" status.
	private int[] previousStates;
	
	// Menu titles.
	private int[] headerIds;
	
	// Current item selector position.
	private int cursor;
	
	// Items visible in the scrollable area.
	private static int visibleCount;
	
	// Items currently scrolled off.
	private static int scrollOffset;
	
	// Menu height.
	private static int currentHeight;
	/**
	 * Frame height that computeLayout wants; the mode 4 animation moves currentHeight toward it.
	 */
	private static int targetHeight;
	
	// Menu height animation.
	private static int animHeight;
	/**
	 * Milliseconds accumulated by the current height animation, reset to zero by each
	 * computeLayout call.
	 */
	private static int animTime;
	
	// Various useful locations.
	private static int headerY;
	/**
	 * Top of the menu frame, recomputed by every paint so the frame stays vertically centred.
	 */
	private static int listY;
	
	/**
	 * Set by each layout change so the next list paint can grow currentHeight once, when touch
	 * areas are being rebuilt.
	 */
	private static boolean scrollReset;
	
	/**
	 * Shared title graphic, also passed to GameScreen.paintSky for header pages.
	 */
	public static ImageFont titleBar;
	
	public static Image background;
	
	public static Image altBackground;
	
	/**
	 * Records whether the confirmed high-score name has any non-blank letter; an all-blank name is
	 * replaced by a default.
	 */
	private static boolean hasNonZero;
	
	/**
		Constructor.
	**/
	public MenuScreen (Clock owner, int state)
	{
		// One slot per page 0 to 10, holding the cursor of the page that led here so the back key
		// can restore it.
		savedCursors = new int [11];
		savedScrolls = new int [11];
		
		// Only pages 5, 9 and 10 carry a title; a zero means no title row, which computeLayout and
		// paint check.
		headerIds = new int [] { 0, 0, 0, 0, 0, 10, 0, 0, 0, 20, 58 };
		
		previousStates = new int [11];
		
		canvas = owner;
		
		// The back key on the main page (0) leads to page 5, whose items 38 and 37 let the player
		// stay or quit.
		previousStates[0] = 5;
		
		// Each image is loaded only when null, so later instances reuse what an earlier one loaded
		// until releaseResources clears it.
		if (background == null)
		{
			background = Engine.loadImage (Engine.menuImageName, 0);
		}
		
		if (altBackground == null)
		{
			altBackground = Engine.loadImage (Engine.menuImageName, 1);
		}
		
		if (titleBar == null)
		{
			titleBar = new ImageFont (Engine.titleImageName, Engine.loadImage (Engine.titleImageName, 1));
		}
		
		if (GameScreen.itemSprite == null)
		{
			GameScreen.itemSprite = new ImageFont ("ITEM", Engine.loadImage ("ITEM", 0));
		}
		
		// Starting from zero height makes the first page grow open through the mode 4 animation.
		scrollReset = true;
		
		currentHeight = 0;
		
		// buildMenu ends with setMode(state), so the constructor argument chooses the starting
		// mode rather than a page.
		buildMenu (state);
		
		GameScreen.initClouds();
		
		// Runs after buildMenu so the visible count is measured against the item lists just built.
		computeLayout();
	}
	
	/**
		Calculate layout when a menu status change is requested.
	**/
	private boolean computeLayout ()
	{
		// Rows that fit between the top area of 116 pixels, both soft-key bars and an optional
		// title. For example, a 320 pixel screen with 20 pixel soft keys, 20 pixel lines and no
		// title gives (320 - 116 - 40) / 20 = 8 rows.
		visibleCount = (Engine.screenHeight - 116 - (Clock.softkeyHeight << 1) - (headerIds[state] != 0 ? Engine.titleHeight : 0)) / Engine.lineHeight;
		
		if (visibleCount > itemIds[state].length)
		{
			visibleCount = itemIds[state].length;
		}
		
		scrollReset = true;
		
		// Because + binds tighter than >>, this equals screenHeight / 2, such as 160 on a 320
		// pixel screen.
		listY = (Engine.screenHeight - 116) + 116 >> 1;
		
		// One extra line of height beyond the visible rows; with 8 rows of 20 pixels the target is
		// 180.
		targetHeight = (visibleCount + 1) * Engine.lineHeight;
		
		if (headerIds[state] != 0)
		{
			targetHeight += Engine.titleHeight;
		}
		
		animTime = 0;
		
		// True tells setMode that the height will not change, so the animation can be skipped.
		if (targetHeight == currentHeight)
		{
			return true;
		}
		
		return false;
	}
	
	/**
		Action based on menu request.
	**/
	private void setMode (int mode)
	{
		// Mode 1 clears the name being entered, mode 3 collapses the frame so it reopens from
		// zero, mode 6 opens the first link and then falls through into the mode 4 layout step.
		switch (mode)
		{
			case 1:
				int i;
				
				for (i = 0; i < Clock.nameLetters.length; i++)
				{
					Clock.nameLetters[i] = 0;
				}
				
				Clock.nameCursor = 0;
				
				break;
			case 3:
				currentHeight = 0;
				
				break;
			case 6:
				try
				{
					if (Engine.links[0] != null)
					{
						canvas.midlet.platformRequest (Engine.links[0]);
					}
				}
				catch (Exception e)
				{
					// If the platform request throws, the menu goes straight back to plain
					// navigation and skips the layout.
					MenuScreen.mode = 0;
					
					return;
				}
			case 4:
				// When the new page has the same height there is nothing to animate, so mode 4
				// becomes mode 0 at once.
				if (computeLayout())
				{
					mode = 0;
				}
		}
		
		MenuScreen.mode = mode;
	}
	
	/**
		Draw the background image.
	**/
	private static void drawBackground (Graphics g, boolean alternate)
	{
		// The alternate image is used only if loaded; otherwise the plain background is drawn, and
		// nothing is drawn if both are null.
		if (alternate && altBackground != null)
		{
			g.drawImage (altBackground, 0, 0, 0);
		}
		else if (background != null)
		{
			g.drawImage (background, 0, 0, 0);
		}
	}
	
	/**
		Draw a titled page header.
	**/
	private static void drawHeader (Graphics g, int index)
	{
		// Pages with a header always start their content at 60 pixels; later drawing on that page
		// advances headerY from here.
		headerY = 60;
		
		GameScreen.paintSky (g, 11151165, titleBar);
		
		g.setClip (0, 0, Engine.screenWidth, Engine.screenHeight);
		
		int lineY = Engine.lineHeight;
		
		g.setColor (15658734);
		// Two rules, one pixel apart, sit one line below the title and are inset by screenWidth /
		// 32 on each side, such as 7 pixels on a 240 pixel screen.
		g.drawLine (Engine.screenWidth >> 5, headerY + lineY, Engine.screenWidth - (Engine.screenWidth >> 5), headerY + lineY);
		
		g.setColor (0);
		g.drawLine (Engine.screenWidth >> 5, headerY + lineY + 1, Engine.screenWidth - (Engine.screenWidth >> 5), headerY + lineY + 1);
		
		Engine.setTextColor (0);
		Engine.drawString (g, Engine.text (index), Engine.centerX, headerY, 9);
	}
	
	/**
		Release menu resources.
	**/
	public final void releaseResources ()
	{
		// Clearing the static images and title makes the next MenuScreen constructor load them
		// again.
		background = null;
		altBackground = null;
		
		int i;
		
		for (i = 0; i < 11; i++)
		{
			itemIds[i] = null;
		}
		
		itemIds = null;
		
		titleBar = null;
	}
	
	/**
		Build menu.
	**/
	public final void buildMenu (int state)
	{
		// A local table of 13 pages; pages 5, 7 and 10 are fixed, the rest are filled below from
		// Engine state.
		int[][] itemIds = new int [][] { { }, { }, { }, { }, { }, { 38, 37 }, { }, { 3, 4, 5 }, { }, { }, { 37, 38 }, { }, { } };
		
		Engine.saveData (false);
		
		itemIds[0] = new int [] { 11, 15, 53, 71 };
		
		int i = 0;
		
		// Page 1 always has item 17, preceded by 12 when any save slot is used and followed by 20
		// when a level has been reached. With no slots and maxLevel 2 it becomes { 17, 20 }.
		itemIds[1] = new int [1 + (Engine.usedSlots > 0 ? 1 : 0) + (Engine.maxLevel > 0 ? 1 : 0)];
		
		if (Engine.usedSlots > 0)
		{
			itemIds[1][i++] = 12;
		}
		
		itemIds[1][i++] = 17;
		
		if (Engine.maxLevel > 0)
		{
			itemIds[1][i] = 20;
		}
		
		// Pages 2 and 3 list the three save slots; paint draws their contents from
		// Engine.saveSlots, and the 14 entries only fix the count.
		itemIds[2] = new int [3];
		
		for (i = 0; i < 3; i++)
		{
			itemIds[2][i] = 14;
		}
		
		itemIds[3] = new int [3];
		
		for (i = 0; i < 3; i++)
		{
			itemIds[3][i] = 14;
		}
		
		itemIds[4] = new int [2 + (Engine.languageCount > 1 ? 1 : 0) + 1];
		
		i = 0;
		
		if (Engine.languageCount > 1)
		{
			itemIds[4][i++] = 49;
		}
		
		// Toggle items carry their state in the id: 27 or 29 while on, 28 or 30 while off.
		// handleKey rewrites them in place when toggled.
		itemIds[4][i++] = 27 + (Engine.musicOn ? 0 : 1);
		itemIds[4][i++] = 29 + (Engine.vibrationOn ? 0 : 1);
		itemIds[4][i] = 16;
		
		itemIds[6] = new int [] { 19, 18 };
		
		if (Engine.languageCount > 1)
		{
			// Language items are 31 plus the language index, which handleKey subtracts back out.
			itemIds[8] = new int [Engine.languageCount];
			
			for (i = 0; i < Engine.languageCount; i++)
			{
				itemIds[8][i] = 31 + i;
			}
		}
		else
		{
			itemIds[8] = null;
		}
		
		if (Engine.maxLevel > 0)
		{
			// Level items are numbers from 1 up; paint prints them as numbers instead of looking
			// up text, and with no levels page 9 stays empty.
			itemIds[9] = new int [Engine.maxLevel];
			
			for (i = 0; i < Engine.maxLevel; i++)
			{
				itemIds[9][i] = 1 + i;
			}
		}
		
		this.itemIds = itemIds;
		
		MenuScreen.dirty = true;
		
		// Every built menu resets both soft keys to the same pair of labels.
		canvas.rightSoftKey = 4;
		canvas.leftSoftKey = 5;
		
		setMode (state);
	}
	
	/**
		Process a key pressed.
	**/
	public final void handleKey (int keyState)
	{
		// Modes 0 and 6, and any other value without its own case, use the list navigation below.
		switch (mode)
		{
			default:
				dirty = true;
				
				if (keyState == 1 && itemIds[state].length > 1)
				{
					// Up wraps from the first item to the last.
					cursor = cursor > 0 ? cursor - 1 : itemIds[state].length - 1;
					
					if (itemIds[state].length > visibleCount)
					{
						// After wrapping to the bottom the view jumps to show the last page. With
						// 10 items and 4 visible, any cursor above 6 pins scrollOffset at 6, and
						// otherwise each up press scrolls one row while the offset is positive.
						if (cursor > (itemIds[state].length - visibleCount) + (visibleCount >> 2) - 1)
						{
							scrollOffset = itemIds[state].length - visibleCount;
							
							break;
						}
						
						if (scrollOffset > 0)
						{
							scrollOffset--;
							
							break;
						}
					}
				}
				else if (keyState == 6 && itemIds[state].length > 1)
				{
					// Down wraps from the last item back to the first.
					cursor = cursor >= itemIds[state].length - 1 ? 0 : cursor + 1;
					
					if (itemIds[state].length > visibleCount)
					{
						// Near the top the view resets to zero. With 4 visible rows, cursors up to
						// 3 keep scrollOffset at 0, and beyond that each press scrolls one row
						// until the last page is shown.
						if (cursor <= (visibleCount >> 1) + (visibleCount >> 2))
						{
							scrollOffset = 0;
							
							break;
						}
						
						if (scrollOffset <= itemIds[state].length - visibleCount - 1)
						{
							scrollOffset++;
							
							break;
						}
					}
				}
				else if ((keyState == 8) || (keyState == 32))
				{
					// Keys 8 and 32 both select; the chosen item id and the page are kept so a
					// page change can record where it came from.
					int itemId = itemIds[state][cursor];
					
					int prevState = state;
					
					int prevCursor = cursor;
					
					switch (state)
					{
						case 0:
							if (itemId == 11)
							{
								Engine.level = 0;
								Engine.currentSlot = -1;
								// A new game from the main page goes to the continue/level page
								// only if there is a save or a reached level; otherwise it goes to
								// the play-type choice or directly to difficulty.
								Engine.gameMode = 1;
								
								if (Engine.maxLevel > 0 || Engine.usedSlots > 0)
								{
									state = 1;
								}
								else
								{
									if (Engine.modeChoiceOffered)
									{
										state = 6;
									}
									else
									{
										Engine.resumingGame = false;
										Engine.currentSlot = 0;
										
										state = 7;
									}
								}
							}
							else if (itemId == 15)
							{
								// Options.
								state = 4;
							}
							else if (itemId == 53)
							{
								// High-scores.
								setMode (2);
								
								// Marks that the score table was opened from the menu, which
								// changes the keys that close it and its soft keys.
								actionPending = true;
							}
							else if (itemId == 71)
							{
								canvas.setState (75);
								
								actionPending = true;
							}
							
							break;
						case 9:
							Engine.perfectRun = false;
							Engine.gameMode = 2;
							// Level items are numbered from 1, so item 1 starts level 0, in
							// gameMode 2.
							Engine.level = itemId - 1;
							state = 7;
							
							break;
						case 1:
							if (itemId == 17)
							{
								Engine.perfectRun = true;
								Engine.resumingGame = false;
								
								if (Engine.modeChoiceOffered)
								{
									state = 6;
								}
								else
								{
									state = 7;
								}
							}
							else if (itemId == 12)
							{
								// Saved games.
								state = 2;
							}
							else if (itemId == 20)
							{
								state = 9;
							}
							
							break;
						case 6:
							state = 7;
							
							if (itemId == 19)
							{
								// The play-type choice sets lives and gameMode together: item 19
								// gives 3 lives and mode 1, item 18 gives 0 and mode 0.
								Engine.savedLives = 3;
								Engine.gameMode = 1;
							}
							else if (itemId == 18)
							{
								Engine.savedLives = 0;
								Engine.gameMode = 0;
							}
							
							break;
						case 7:
							// Difficulty items 3, 4 and 5 map to 0, 1 and 2; the lowest difficulty
							// starts with 5 lives, the others with 3.
							Engine.difficulty = itemId - 3;
							Engine.score = 0;
							Engine.savedLives = Engine.difficulty == 0 ? 5 : 3;
							
							// Level-select games start at once; otherwise the player picks a save
							// slot when any is used, or slot 0 is taken.
							if (Engine.gameMode == 2)
							{
								canvas.setState (128);
							}
							else if (Engine.usedSlots > 0)
							{
								state = 3;
							}
							else
							{
								Engine.currentSlot = 0;
								
								canvas.setState (128);
							}
							
							break;
						case 8:
							Engine.language = itemId - 31;
							
							Engine.setLanguage (Engine.language);
							
							Engine.saveData (true);
							
							// After changing language the key handler recurses with the back key
							// to return to the previous page.
							handleKey (128);
							
							return;
						case 2:
							if (cursor < 3)
							{
								Engine.saveData (false);
							}
							
							// Slot rows hold level, game mode, difficulty, score, continues, lives
							// and a perfect-run flag in indexes 0 to 6; an empty or -1 slot is
							// ignored.
							if (Engine.saveSlots[cursor] != null && Engine.saveSlots[cursor][0] != -1)
							{
								Engine.level = Engine.saveSlots[cursor][0];
								Engine.gameMode = Engine.saveSlots[cursor][1];
								Engine.difficulty = Engine.saveSlots[cursor][2];
								Engine.score = Engine.saveSlots[cursor][3];
								Engine.continueCount = Engine.saveSlots[cursor][4];
								Engine.savedLives = Engine.saveSlots[cursor][5];
								Engine.perfectRun = Engine.saveSlots[cursor][6] != 0;
								Engine.currentSlot = cursor;
								
								Engine.resumingGame = true;
								
								canvas.setState (128);
							}
							
							break;
						case 3:
							Engine.currentSlot = cursor;
							
							// An empty slot (negative level) starts the game at once; an occupied
							// one asks for confirmation on page 10.
							if (Engine.saveSlots[cursor][0] < 0)
							{
								canvas.setState (128);
							}
							else
							{
								state = 10;
							}
							
							break;
						case 5:
							if (itemId == 37)
							{
								canvas.exit();
							}
							else
							{
								state = 0;
							}
							
							break;
						case 10:
							// Item 37 confirms and starts the game; the other item acts as the
							// back key.
							if (itemId == 37)
							{
								canvas.setState (128);
							}
							else
							{
								handleKey (128);
								
								return;
							}
							
							break;
						case 4:
							if (itemId == 49)
							{
								state = 8;
							}
							else if (itemId == 16)
							{
								canvas.setState (76);
								
								actionPending = true;
							}
							else if (itemId == 27 || itemId == 28)
							{
								// The toggle rewrites the item id in place so the list shows the
								// new state without a rebuild.
								Engine.musicOn = !Engine.musicOn;
								itemIds[4][cursor] = 27 + (Engine.musicOn ? 0 : 1);
								
								Engine.saveData (true);
								
								if (Engine.musicOn)
								{
									Engine.stopMusic();
									Engine.playMusic (0, true);
								}
								else
								{
									Engine.stopMusic();
								}
							}
							else if (itemId == 29 || itemId == 30)
							{
								Engine.vibrationOn = !Engine.vibrationOn;
								itemIds[4][cursor] = 29 + (Engine.vibrationOn ? 0 : 1);
								
								Engine.saveData (true);
								
								if (Engine.vibrationOn)
								{
									Clock.vibrate(1000);
								}
							}
							else if (itemId == 59)
							{
								// Display mode cycles 0, 1, 2 and back to 0; other values are left
								// unchanged.
								switch (Engine.displayMode)
								{
									case 0:
										Engine.displayMode = 1;
										break;
									case 1:
										Engine.displayMode = 2;
										break;
									case 2:
										Engine.displayMode = 0;
										break;
								}
								
								Engine.saveData (true);
							}
							
							break;
						default:
							break;
					}
					
					if (prevState != state)
					{
						// The difficulty page opens on its middle item, every other page on the
						// first.
						cursor = state == 7 ? 1 : 0;
						
						// The new page records where it was entered from, so the back key restores
						// the old page, cursor and scroll.
						previousStates[state] = prevState;
						savedCursors[state] = prevCursor;
						savedScrolls[state] = scrollOffset;
						scrollOffset = 0;
						
						setMode (4);
					}
				}
				else if (keyState == 128)
				{
					// Revert menu.
					scrollOffset = savedScrolls[state];
					cursor = savedCursors[state];
					// Reads the saved values before changing state, since all three arrays are
					// indexed by the page being left.
					state = previousStates[state];
					
					setMode (4);
				}
				
				break;
			case 3:
				/*
					Any key pressed brings back the menu.
				*/
				if (keyState != 0)
				{
					// A zero key falls through into the mode 4 case and is ignored.
					setMode (4);
					
					break;
				}
				
			case 4:
				/*
					Keys are ignored while the menu animates.
				*/
				break;
			
			case 1:
				/*
					High-score name entry is done within this mode.
				*/
				int itemCursor = Clock.nameCursor;
				
				int[] items = Clock.nameLetters;
				
				char[] cursorChars = Clock.nameChars;
				
				if (keyState == 2)
				{
					// Key 2 moves left and keys 5 and 8 move right, both wrapping around the name
					// length.
					itemCursor--;
					
					if (itemCursor < 0)
					{
						itemCursor = items.length - 1;
					}
				}
				else if (keyState == 5 || keyState == 8)
				{
					itemCursor++;
					
					if (itemCursor >= items.length)
					{
						itemCursor = 0;
					}
				}
				else if (keyState == 6)
				{
					// Key 6 steps the letter index forward and key 1 back, each wrapping across
					// the nameChars table.
					items[itemCursor]++;
					
					if (items[itemCursor] >= cursorChars.length)
					{
						items[itemCursor] = 0;
					}
				}
				else if (keyState == 1)
				{
					
					items[itemCursor]--;
					
					if (items[itemCursor] < 0)
					{
						items[itemCursor] = cursorChars.length - 1;
					}
				}
				else if (keyState == 32)
				{
					StringBuffer buffer = new StringBuffer();
					
					int nameLength;
					
					// Trailing blank letters (index 0) are trimmed. Letters { 3, 0, 5, 0, 0, 0 }
					// give a length of 3, so the name is built from nameChars[3], [0] and [5].
					for (nameLength = items.length; nameLength > 0; nameLength--)
					{
						if (items[nameLength - 1] == 0)
						{
							continue;
						}
						
						break;
					}
					
					hasNonZero = false;
					
					int i;
					
					for (i = 0; i < nameLength; i++)
					{
						buffer.append (String.valueOf (cursorChars[items[i]]));
						
						if (items[i] != 0)
						{
							hasNonZero = true;
						}
					}
					
					// A name made only of blank letters is stored as a fixed default, and the
					// score table is shown afterwards.
					Engine.addHighScore (hasNonZero ? buffer.toString() : "AAAAAA", new int[] { Engine.score });
					
					Engine.saveData (true);
					
					setMode (2);
				}
				
				Clock.nameCursor = itemCursor;
				
				Clock.nameLetters = items;
				
				Clock.nameChars = cursorChars;
				
				break;
			case 2:
				// The table closes on key 32 when reached from the game and on key 128 when opened
				// from the menu.
				if (!actionPending && keyState == 32 || actionPending && keyState == 128)
				{
					dirty = true;
					actionPending = false;
					
					setMode (4);
					
					if (Engine.gameCompleted)
					{
						Engine.gameCompleted = false;
						
						// A finished game goes on to canvas state 76 after the score table instead
						// of staying in the menu.
						canvas.setState (76);
					}
				}
				
				break;
			case 5:
				if (keyState == 32 || keyState == 128)
				{
					dirty = true;
					actionPending = false;
					
					int i;
					
					for (i = 0; i < 1; i++)
					{
						Engine.linkCache[i] = null;
					}
					
					// Key 32 accepts and opens the link through setMode(6); key 128 declines and
					// reopens the menu.
					if (keyState == 32)
					{
						setMode (6);
					}
					else
					{
						if (Engine.linkPending)
						{
							Engine.linkPending = false;
						}
						
						setMode (4);
					}
					
					break;
				}
				
		}
	}
	
	// Current menu mode.
	private static int mode;
	
	/**
		Paint the interface.
	**/
	public final void paint (Graphics g)
	{
		switch (mode)
		{
			default:
				// The list is redrawn only when something marked it dirty, not on every frame.
				if (dirty)
				{
					dirty = false;
					
					if (state == 3 || state == 2)
					{
						boolean registerTouch = false;
						
						// Touch areas are registered only while the canvas list is empty, so each
						// layout registers them once.
						if (Clock.touchAreas.size() == 0)
						{
							registerTouch = true;
						}
						
						// A cursor saved on the canvas takes priority; otherwise the current
						// cursor is saved there.
						if (Clock.savedCursor != -1)
						{
							cursor = Clock.savedCursor;
						}
						else
						{
							Clock.savedCursor = cursor;
						}
						
						if (state == 3)
						{
							drawHeader (g, 13);
						}
						else
						{
							drawHeader (g, 12);
						}
						
						Engine.setTextColor (Engine.textColor);
						
						g.setColor (11917298);
						
						headerY += Engine.fontHeight >> 1;
						
						int i;
						
						// Each of the three slots gets a box two font heights tall, filled for the
						// selected slot and outlined for the rest.
						for (i = 0; i < 3; i++)
						{
							g.setClip (0, 0, Engine.screenWidth, Engine.screenHeight);
							
							if (i == cursor - scrollOffset)
							{
								g.fillRect (3, headerY + Engine.fontHeight, Engine.screenWidth - 6, Engine.fontHeight << 1);
							}
							else
							{
								g.drawRect (3, headerY + Engine.fontHeight, Engine.screenWidth - 6, Engine.fontHeight << 1);
							}
							
							headerY += Engine.fontHeight;
							
							if (Engine.saveSlots[i][0] >= 0)
							{
								// An occupied slot shows level + 1 and the game-mode text on one
								// line, then difficulty text and score on the next.
								Engine.drawString (g, Engine.text (23) + String.valueOf (Engine.saveSlots[i][0] + 1), Engine.canvasWidth >> 5, headerY, 0);
								Engine.drawString (g, Engine.text (18 + Engine.saveSlots[i][1]), Engine.canvasWidth - (Engine.canvasWidth >> 5), headerY, 2);
								
								headerY += Engine.fontHeight;
								
								Engine.drawString (g, Engine.text (3 + Engine.saveSlots[i][2]), Engine.canvasWidth >> 5, headerY, 0);
								Engine.drawString (g, Engine.text (55) + ": " + String.valueOf (Engine.saveSlots[i][3]), Engine.canvasWidth - (Engine.canvasWidth >> 5), headerY, 2);
								
								if (registerTouch)
								{
									Clock.addTouchArea (0, headerY - Engine.fontHeight, Engine.screenWidth - 1, Engine.fontHeight << 1, 0, i, state);
								}
							}
							else
							{
								// An empty slot shows a single centred label and takes one line
								// less.
								Engine.drawString (g, Engine.text (14), Engine.centerX, headerY, 1);
								
								headerY += Engine.fontHeight;
								
								if (registerTouch)
								{
									Clock.addTouchArea (0, headerY - Engine.fontHeight, Engine.screenWidth - 1, Engine.fontHeight << 1, 0, i, state);
								}
							}
							
							headerY += Engine.fontHeight >> 1;
						}
						
						canvas.drawSoftkeys (g, actionPending ? -1 : 5, 4);
						
						break;
					}
					
					boolean registerTouch = false;
					
					if (Clock.touchAreas.size() == 0)
					{
						registerTouch = true;
					}
					
					if (Clock.savedCursor != -1)
					{
						cursor = Clock.savedCursor;
					}
					else
					{
						Clock.savedCursor = cursor;
					}
					
					g.setClip (0, 0, Engine.screenWidth, Engine.screenHeight);
					
					drawBackground (g, true);
					
					// After a layout change the frame height grows by one font height per visible
					// row after the first, once per rebuild of touch areas.
					if (registerTouch && scrollReset)
					{
						int h;
						
						for (h = scrollOffset; h < scrollOffset + visibleCount - 1; h++)
						{
							currentHeight += Engine.fontHeight;
						}
					}
					
					scrollReset = false;
					
					// Centres the frame in the area below the top 116 pixels and above the soft
					// keys. On a 320 pixel screen with 20 pixel soft keys the centre is 116 + 92,
					// less half the frame height.
					headerY = listY = 116 + (Engine.screenHeight - 116 - Clock.softkeyHeight >> 1) - (currentHeight >> 1);
					
					GameScreen.paintFrame (g, Engine.frameMargin, listY, Engine.screenWidth - Engine.frameMarginSum, currentHeight);
					
					if (headerIds[state] != 0)
					{
						Engine.setTextColor (Engine.textColor);
						
						Engine.drawString (g, Engine.text (headerIds[state]), Engine.centerX, headerY, 1);
						
						headerY += Engine.titleHeight;
					}
					
					headerY += Engine.lineHeight >> 1;
					
					Engine.setTextColor (Engine.textColor);
					
					int i;
					
					for (i = scrollOffset; i < scrollOffset + visibleCount; i++)
					{
						if (cursor == i)
						{
							g.setColor (14364744);
							
							g.setClip (Engine.frameMargin - 3, headerY, Engine.screenWidth - Engine.frameMarginSum + 7, Engine.fontHeight);
							
							g.fillRect (Engine.frameMargin - 3, headerY, Engine.screenWidth - Engine.frameMarginSum + 7, Engine.fontHeight);
						}
						
						// Level-select items are drawn as their numbers; every other page looks
						// its items up as text.
						if (state == 9)
						{
							if (registerTouch)
							{
								Clock.addTouchArea (0, headerY - Engine.fontHeight / 2, Engine.screenWidth - 1, Engine.fontHeight << 1, 0, i, state);
							}
							
							Engine.drawMenuString (g, String.valueOf (itemIds[state][i]), Engine.centerX, headerY, 1, cursor == i);
						}
						else
						{
							if (registerTouch)
							{
								Clock.addTouchArea (0, headerY - Engine.fontHeight / 2, Engine.screenWidth - 1, Engine.fontHeight << 1, 0, i, state);
							}
							
							Engine.drawMenuString (g, Engine.text (itemIds[state][i]), Engine.centerX, headerY, 1, cursor == i);
						}
						
						// Each row advances two font heights, matching the two-font-height touch
						// areas.
						headerY += Engine.fontHeight;
						
						headerY += Engine.fontHeight;
					}
					
					// This bit of the clock flips every 256 ms, so scroll arrows blink on and off
					// at that rate.
					if ((System.currentTimeMillis() & 0x100L) > 64L)
					{
						if (scrollOffset != 0)
						{
							Clock.arrows.drawFrame (g, (Engine.screenWidth - Engine.frameMarginSum) + Engine.frameMargin, listY + (headerIds[state] != 0 ? Engine.lineHeight << 1 : 0), 5);
						}
						
						// The lower arrow appears only while rows remain below the visible window.
						if (scrollOffset + visibleCount < itemIds[state].length)
						{
							Clock.arrows.drawFrame (g, (Engine.screenWidth - Engine.frameMarginSum) + Engine.frameMargin, listY + currentHeight, 6);
						}
					}
					
					canvas.drawSoftkeys (g, 5, 4);
				}
				
				break;
			case 4:
				g.setClip (0, 0, Engine.screenWidth, Engine.screenHeight);
				
				drawBackground (g, true);
				
				// The frame moves one pixel per 4 ms elapsed; with 50 ms frames it has moved 50
				// pixels after four frames.
				animTime += Clock.frameTime;
				
				if (currentHeight > targetHeight)
				{
					animHeight = currentHeight - (animTime >> 2);
				}
				else
				{
					animHeight = currentHeight + (animTime >> 2);
				}
				
				listY = (116 + (Engine.screenHeight - 116 - Clock.softkeyHeight >> 1)) - (animHeight >> 1);
				
				GameScreen.paintFrame (g, Engine.frameMargin, listY, Engine.screenWidth - Engine.frameMarginSum, animHeight);
				
				// Stops once the height reaches or passes the target in the direction it is
				// moving, then snaps to the exact target and returns to navigation.
				if ((animHeight >= targetHeight && currentHeight <= targetHeight) || (animHeight <= targetHeight && currentHeight > targetHeight))
				{
					currentHeight = animHeight = targetHeight;
					
					setMode (0);
				}
				
				break;
			case 3:
				Engine.setTextColor (Engine.textColor);
				
				g.setClip (0, 0, Engine.screenWidth, Engine.screenHeight);
				
				drawBackground (g, false);
				
				// The prompt shows during half of each 1024 ms cycle.
				if ((System.currentTimeMillis() & 0x3FFL) > 511L)
				{
					Engine.drawString (g, Engine.text (8), Engine.centerX, Engine.screenHeight - Engine.bottomMargin, 1);
				}
				
				if (Clock.touchAreas.size() == 0)
				{
					// One full-screen touch area covers the splash, so any touch counts as a key.
					Clock.addTouchArea (0, 0, Engine.screenWidth - 1, Engine.screenHeight - 1, 8, 8, 8);
				}
				
				break;
			case 1:
				/*
					Name entry paint routines.
				*/
				Engine.setTextColor (Engine.textColor);
				
				GameScreen.paintSky (g, 11151165, titleBar);
				
				Engine.setTextColor (0);
				
				if (Engine.gameCompleted)
				{
					Engine.drawString (g, Engine.text (2), Engine.centerX, Engine.canvasHeight >> 4, 1);
				}
				else
				{
					Engine.drawString (g, Engine.text (1), Engine.centerX, Engine.canvasHeight >> 4, 1);
				}
				
				Engine.setTextColor (Engine.textColor);
				
				Engine.drawString (g, Engine.text (50), Engine.centerX, (Engine.canvasHeight / 3) + (Engine.fontHeight / 2), 1);
				
				// Letter columns are two character widths apart with slot 2 at the centre; the
				// markers are placed on the column under the cursor.
				int x = Engine.centerX + ((Engine.charWidth << 1) * ((Clock.nameCursor - 2))) - 1;
				
				int y = Engine.centerY + 3;
				
				int i;
				
				for (i = 0; i < Clock.nameLetters.length; i++)
				{
					String string = String.valueOf (Clock.nameChars[Clock.nameLetters[i]]);
					
					// Blank letters (index 0) are shown as an underscore.
					if (Clock.nameLetters[i] == 0)
					{
						string = "_";
					}
					
					Engine.drawString (g, string, Engine.centerX + ((Engine.charWidth << 1) * (i - 2)), y, 1);
				}
				
				g.setClip (0, 0, Engine.canvasWidth, Engine.canvasHeight);
				
				Clock.drawLowerMarker (g, x, y + (Engine.fontHeight << 1), Engine.charWidth, Engine.charWidth, 11917298, 0);
				Clock.drawUpperMarker (g, x, y + 2, Engine.charWidth, Engine.charWidth, 11917298, 0);
				
				Engine.drawString (g, Engine.text (55) + ": " + Engine.score, Engine.centerX, (Engine.canvasHeight >> 1) + (Engine.fontHeight * 3), 1);
				
				canvas.drawSoftkeys (g, 5, -1);
				
				break;
			case 2:
				/*
					High-score table.
				*/
				drawHeader (g, 53);
				
				Engine.setTextColor (Engine.textColor);
				
				Engine.drawString (g, Engine.text (52), Engine.canvasWidth >> 5, headerY, 0);
				Engine.drawString (g, Engine.text (55), Engine.canvasWidth - (Engine.canvasWidth >> 5), headerY, 2);
				
				headerY += Engine.fontHeight / 2;
				
				int rank;
				
				// Shows five rows, each a name and a score from highScores.
				for (rank = 0; rank < 5; rank++)
				{
					headerY += Engine.fontHeight;
					
					Engine.drawString (g, Engine.highScores[rank][0], Engine.canvasWidth >> 5, headerY, 0);
					Engine.drawString (g, Engine.highScores[rank][1], Engine.canvasWidth - (Engine.canvasWidth >> 5), headerY, 2);
				}
				
				// When opened from the menu only the back soft key is shown; otherwise only the
				// other soft key is.
				canvas.drawSoftkeys (g, actionPending ? -1 : 5, actionPending ? 4 : -1);
				
				break;
			case 5:
			case 6:
				break;
		}
	}
}
