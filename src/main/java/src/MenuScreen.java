package src;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
	Game menu.
**/
public final class MenuScreen
{
	// Flag indicating the menu needs repainting.
	public static boolean dirty;
	
	// Flag indicating the menu is in waiting state.
	public static boolean actionPending;
	
	private int state;
	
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
	private static int targetHeight;
	
	// Menu height animation.
	private static int animHeight;
	private static int animTime;
	
	// Various useful locations.
	private static int headerY;
	private static int listY;
	
	private static boolean scrollReset;
	
	public static ImageFont titleBar;
	
	public static Image background;
	
	public static Image altBackground;
	
	private static boolean hasNonZero;
	
	/**
		Constructor.
	**/
	public MenuScreen (Clock owner, int state)
	{
		savedCursors = new int [11];
		savedScrolls = new int [11];
		
		headerIds = new int [] { 0, 0, 0, 0, 0, 10, 0, 0, 0, 20, 58 };
		
		previousStates = new int [11];
		
		canvas = owner;
		
		previousStates[0] = 5;
		
		if (background == null)
		{
			background = Display2.loadImage (Display2.menuImageName, 0);
		}
		
		if (altBackground == null)
		{
			altBackground = Display2.loadImage (Display2.menuImageName, 1);
		}
		
		if (titleBar == null)
		{
			titleBar = new ImageFont (Display2.titleImageName, Display2.loadImage (Display2.titleImageName, 1));
		}
		
		if (GameScreen.itemSprite == null)
		{
			GameScreen.itemSprite = new ImageFont ("ITEM", Display2.loadImage ("ITEM", 0));
		}
		
		scrollReset = true;
		
		currentHeight = 0;
		
		buildMenu (state);
		
		GameScreen.initCloudTimes();
		
		computeLayout();
	}
	
	/**
		Calculate layout when a menu status change is requested.
	**/
	private boolean computeLayout ()
	{
		visibleCount = (Display2.screenHeight - 116 - (Clock.softKeyHeight << 1) - (headerIds[state] != 0 ? Display2.titleHeight : 0)) / Display2.lineHeight;
		
		if (visibleCount > itemIds[state].length)
		{
			visibleCount = itemIds[state].length;
		}
		
		scrollReset = true;
		
		listY = (Display2.screenHeight - 116) + 116 >> 1;
		
		targetHeight = (visibleCount + 1) * Display2.lineHeight;
		
		if (headerIds[state] != 0)
		{
			targetHeight += Display2.titleHeight;
		}
		
		animTime = 0;
		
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
					if (Display2.links[0] != null)
					{
						((MIDlet) canvas.midlet).platformRequest (Display2.links[0]);
					}
				}
				catch (Exception e)
				{
					MenuScreen.mode = 0;
					
					return;
				}
			case 4:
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
	private static void drawBackground (Graphics g, boolean isCloud)
	{
		if (isCloud && altBackground != null)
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
		headerY = 60;
		
		GameScreen.paintClouds (g, 11151165, titleBar);
		
		g.setClip (0, 0, Display2.screenWidth, Display2.screenHeight);
		
		int lineY = Display2.lineHeight;
		
		g.setColor (15658734);
		g.drawLine (Display2.screenWidth >> 5, headerY + lineY, Display2.screenWidth - (Display2.screenWidth >> 5), headerY + lineY);
		
		g.setColor (0);
		g.drawLine (Display2.screenWidth >> 5, headerY + lineY + 1, Display2.screenWidth - (Display2.screenWidth >> 5), headerY + lineY + 1);
		
		Display2.setTextColor (0);
		Display2.drawText (g, Display2.getText (index), Display2.screenCenterX, headerY, 9);
	}
	
	/**
		Release menu resources.
	**/
	public final void releaseResources ()
	{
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
		int[][] itemIds = new int [][] { { }, { }, { }, { }, { }, { 38, 37 }, { }, { 3, 4, 5 }, { }, { }, { 37, 38 }, { }, { } };
		
		Display2.syncRecords (false);
		
		itemIds[0] = new int [] { 11, 15, 53, 71 };
		
		int i = 0;
		
		itemIds[1] = new int [1 + (Display2.savedGameCount > 0 ? 1 : 0) + (Display2.unlockedLevelCount > 0 ? 1 : 0)];
		
		if (Display2.savedGameCount > 0)
		{
			itemIds[1][i++] = 12;
		}
		
		itemIds[1][i++] = 17;
		
		if (Display2.unlockedLevelCount > 0)
		{
			itemIds[1][i] = 20;
		}
		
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
		
		itemIds[4] = new int [2 + (Display2.languageCount > 1 ? 1 : 0) + 1];
		
		i = 0;
		
		if (Display2.languageCount > 1)
		{
			itemIds[4][i++] = 49;
		}
		
		itemIds[4][i++] = 27 + (Display2.soundEnabled ? 0 : 1);
		itemIds[4][i++] = 29 + (Display2.vibrationEnabled ? 0 : 1);
		itemIds[4][i] = 16;
		
		itemIds[6] = new int [] { 19, 18 };
		
		if (Display2.languageCount > 1)
		{
			itemIds[8] = new int [Display2.languageCount];
			
			for (i = 0; i < Display2.languageCount; i++)
			{
				itemIds[8][i] = 31 + i;
			}
		}
		else
		{
			itemIds[8] = null;
		}
		
		if (Display2.unlockedLevelCount > 0)
		{
			itemIds[9] = new int [Display2.unlockedLevelCount];
			
			for (i = 0; i < Display2.unlockedLevelCount; i++)
			{
				itemIds[9][i] = 1 + i;
			}
		}
		
		this.itemIds = itemIds;
		
		MenuScreen.dirty = true;
		
		canvas.rightSoftKey = 4;
		canvas.leftSoftKey = 5;
		
		setMode (state);
	}
	
	/**
		Process a key pressed.
	**/
	public final void handleKey (int keyState)
	{
		switch (mode)
		{
			default:
				dirty = true;
				
				if (keyState == 1 && itemIds[state].length > 1)
				{
					cursor = cursor > 0 ? cursor - 1 : itemIds[state].length - 1;
					
					if (itemIds[state].length > visibleCount)
					{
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
					cursor = cursor >= itemIds[state].length - 1 ? 0 : cursor + 1;
					
					if (itemIds[state].length > visibleCount)
					{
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
					int itemId = itemIds[state][cursor];
					
					int prevState = state;
					
					int prevCursor = cursor;
					
					switch (state)
					{
						case 0:
							if (itemId == 11)
							{
								Display2.level = 0;
								Display2.saveSlot = -1;
								Display2.gameMode = 1;
								
								if (Display2.unlockedLevelCount > 0 || Display2.savedGameCount > 0)
								{
									state = 1;
								}
								else
								{
									if (Display2.multiplayerAvailable == true)
									{
										state = 6;
									}
									else
									{
										Display2.resumingGame = false;
										Display2.saveSlot = 0;
										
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
								
								actionPending = true;
							}
							else if (itemId == 71)
							{
								canvas.setState (75);
								
								actionPending = true;
							}
							
							break;
						case 9:
							Display2.storyMode = false;
							Display2.gameMode = 2;
							Display2.level = itemId - 1;
							state = 7;
							
							break;
						case 1:
							if (itemId == 17)
							{
								Display2.storyMode = true;
								Display2.resumingGame = false;
								
								if (Display2.multiplayerAvailable == true)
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
								Display2.lives = 3;
								Display2.gameMode = 1;
							}
							else if (itemId == 18)
							{
								Display2.lives = 0;
								Display2.gameMode = 0;
							}
							
							break;
						case 7:
							Display2.difficulty = itemId - 3;
							Display2.score = 0;
							Display2.lives = Display2.difficulty == 0 ? 5 : 3;
							
							if (Display2.gameMode == 2)
							{
								canvas.setState (128);
							}
							else if (Display2.savedGameCount > 0)
							{
								state = 3;
							}
							else
							{
								Display2.saveSlot = 0;
								
								canvas.setState (128);
							}
							
							break;
						case 8:
							Display2.language = itemId - 31;
							
							Display2.setLanguage (Display2.language);
							
							Display2.syncRecords (true);
							
							handleKey (128);
							
							return;
						case 2:
							if (cursor < 3)
							{
								Display2.syncRecords (false);
							}
							
							if (Display2.saveSlots[cursor] != null && Display2.saveSlots[cursor][0] != -1)
							{
								Display2.level = Display2.saveSlots[cursor][0];
								Display2.gameMode = Display2.saveSlots[cursor][1];
								Display2.difficulty = Display2.saveSlots[cursor][2];
								Display2.score = Display2.saveSlots[cursor][3];
								Display2.checkpoint = Display2.saveSlots[cursor][4];
								Display2.lives = Display2.saveSlots[cursor][5];
								Display2.storyMode = Display2.saveSlots[cursor][6] != 0;
								Display2.saveSlot = cursor;
								
								Display2.resumingGame = true;
								
								canvas.setState (128);
							}
							
							break;
						case 3:
							Display2.saveSlot = cursor;
							
							if (Display2.saveSlots[cursor][0] < 0)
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
								Display2.soundEnabled = !Display2.soundEnabled;
								itemIds[4][cursor] = 27 + (Display2.soundEnabled ? 0 : 1);
								
								Display2.syncRecords (true);
								
								if (Display2.soundEnabled)
								{
									Display2.stopSound();
									Display2.playSound (0, true);
								}
								else
								{
									Display2.stopSound();
								}
							}
							else if (itemId == 29 || itemId == 30)
							{
								Display2.vibrationEnabled = !Display2.vibrationEnabled;
								itemIds[4][cursor] = 29 + (Display2.vibrationEnabled ? 0 : 1);
								
								Display2.syncRecords (true);
								
								if (Display2.vibrationEnabled == true)
								{
									Clock.vibrate(1000);
								}
							}
							else if (itemId == 59)
							{
								switch (Display2.displayMode)
								{
									case 0:
										Display2.displayMode = 1;
										break;
									case 1:
										Display2.displayMode = 2;
										break;
									case 2:
										Display2.displayMode = 0;
										break;
								}
								
								Display2.syncRecords (true);
							}
							
							break;
						default:
							break;
					}
					
					if (prevState != state)
					{
						cursor = state == 7 ? 1 : 0;
						scrollOffset = 0;
						
						previousStates[state] = prevState;
						savedCursors[state] = prevCursor;
						savedScrolls[state] = scrollOffset;
						
						setMode (4);
					}
				}
				else if (keyState == 128)
				{
					// Revert menu.
					scrollOffset = savedScrolls[state];
					cursor = savedCursors[state];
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
					
					int strHi = 6;
					
					for (strHi = strHi; strHi > 0; strHi--)
					{
						if (items[strHi - 1] == 0)
						{
							continue;
						}
						
						break;
					}
					
					hasNonZero = false;
					
					int i;
					
					for (i = 0; i < strHi; i++)
					{
						buffer.append (String.valueOf (cursorChars[items[i]]));
						
						if (items[i] != 0)
						{
							hasNonZero = true;
						}
					}
					
					int[] arg = { Display2.score };
					
					Display2.addHighScore (hasNonZero ? buffer.toString() : "AAAAAA", arg);
					
					Display2.syncRecords (true);
					
					setMode (2);
				}
				
				Clock.nameCursor = itemCursor;
				
				Clock.nameLetters = items;
				
				Clock.nameChars = cursorChars;
				
				break;
			case 2:
				if (!actionPending && keyState == 32 || actionPending && keyState == 128)
				{
					dirty = true;
					actionPending = false;
					
					setMode (4);
					
					if (Display2.pendingReturn)
					{
						Display2.pendingReturn = false;
						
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
						Display2.linkCache[i] = null;
					}
					
					if (keyState == 32)
					{
						setMode (6);
					}
					else
					{
						if (Display2.linkPending)
						{
							Display2.linkPending = false;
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
				if (dirty)
				{
					dirty = false;
					
					if (state == 3 || state == 2)
					{
						boolean isFade = false;
						
						if (Clock.touchAreas.size() == 0)
						{
							isFade = true;
						}
						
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
						
						Display2.setTextColor (Display2.textColor);
						
						g.setColor (11917298);
						
						headerY += Display2.fontHeight >> 1;
						
						int i;
						
						for (i = 0; i < 3; i++)
						{
							g.setClip (0, 0, Display2.screenWidth, Display2.screenHeight);
							
							if (i == cursor - scrollOffset)
							{
								g.fillRect (3, headerY + Display2.fontHeight, Display2.screenWidth - 6, Display2.fontHeight << 1);
							}
							else
							{
								g.drawRect (3, headerY + Display2.fontHeight, Display2.screenWidth - 6, Display2.fontHeight << 1);
							}
							
							headerY += Display2.fontHeight;
							
							if (Display2.saveSlots[i][0] >= 0)
							{
								Display2.drawText (g, Display2.getText (23) + String.valueOf (Display2.saveSlots[i][0] + 1), Display2.canvasWidth >> 5, headerY, 0);
								Display2.drawText (g, Display2.getText (18 + Display2.saveSlots[i][1]), Display2.canvasWidth - (Display2.canvasWidth >> 5), headerY, 2);
								
								headerY += Display2.fontHeight;
								
								Display2.drawText (g, Display2.getText (3 + Display2.saveSlots[i][2]), Display2.canvasWidth >> 5, headerY, 0);
								Display2.drawText (g, Display2.getText (55) + ": " + String.valueOf (Display2.saveSlots[i][3]), Display2.canvasWidth - (Display2.canvasWidth >> 5), headerY, 2);
								
								if (isFade)
								{
									Clock.addTouchArea (0, headerY - Display2.fontHeight, Display2.screenWidth - 1, Display2.fontHeight << 1, 0, i, state);
								}
							}
							else
							{
								Display2.drawText (g, Display2.getText (14), Display2.screenCenterX, headerY, 1);
								
								headerY += Display2.fontHeight;
								
								if (isFade)
								{
									Clock.addTouchArea (0, headerY - Display2.fontHeight, Display2.screenWidth - 1, Display2.fontHeight << 1, 0, i, state);
								}
							}
							
							headerY += Display2.fontHeight >> 1;
						}
						
						canvas.drawSoftKeys (g, actionPending ? -1 : 5, 4);
						
						break;
					}
					
					boolean isFade = false;
					
					if (Clock.touchAreas.size() == 0)
					{
						isFade = true;
					}
					
					if (Clock.savedCursor != -1)
					{
						cursor = Clock.savedCursor;
					}
					else
					{
						Clock.savedCursor = cursor;
					}
					
					g.setClip (0, 0, Display2.screenWidth, Display2.screenHeight);
					
					drawBackground (g, true);
					
					if (isFade && scrollReset)
					{
						int h;
						
						for (h = scrollOffset; h < scrollOffset + visibleCount - 1; h++)
						{
							currentHeight += Display2.fontHeight;
						}
					}
					
					scrollReset = false;
					
					headerY = listY = 116 + (Display2.screenHeight - 116 - Clock.softKeyHeight >> 1) - (currentHeight >> 1);
					
					GameScreen.paintFrame (g, Display2.frameX, listY, Display2.screenWidth - Display2.frameMargin, currentHeight);
					
					if (headerIds[state] != 0)
					{
						Display2.setTextColor (Display2.textColor);
						
						Display2.drawText (g, Display2.getText (headerIds[state]), Display2.screenCenterX, headerY, 1);
						
						headerY += Display2.titleHeight;
					}
					
					headerY += Display2.lineHeight >> 1;
					
					Display2.setTextColor (Display2.textColor);
					
					int i;
					
					for (i = scrollOffset; i < scrollOffset + visibleCount; i++)
					{
						if (cursor == i)
						{
							g.setColor (14364744);
							
							g.setClip (Display2.frameX - 3, headerY, Display2.screenWidth - Display2.frameMargin + 7, Display2.fontHeight);
							
							g.fillRect (Display2.frameX - 3, headerY, Display2.screenWidth - Display2.frameMargin + 7, Display2.fontHeight);
						}
						
						if (state == 9)
						{
							if (isFade)
							{
								Clock.addTouchArea (0, headerY - Display2.fontHeight / 2, Display2.screenWidth - 1, Display2.fontHeight << 1, 0, i, state);
							}
							
							Display2.drawMenuText (g, String.valueOf (itemIds[state][i]), Display2.screenCenterX, headerY, 1, cursor == i);
						}
						else
						{
							if (isFade)
							{
								Clock.addTouchArea (0, headerY - Display2.fontHeight / 2, Display2.screenWidth - 1, Display2.fontHeight << 1, 0, i, state);
							}
							
							Display2.drawMenuText (g, Display2.getText (itemIds[state][i]), Display2.screenCenterX, headerY, 1, cursor == i);
						}
						
						headerY += Display2.fontHeight;
						
						headerY += Display2.fontHeight;
					}
					
					if ((System.currentTimeMillis() & 0x100L) > 64L)
					{
						if (scrollOffset != 0)
						{
							Clock.arrows.drawFrame (g, (Display2.screenWidth - Display2.frameMargin) + Display2.frameX, listY + (headerIds[state] != 0 ? Display2.lineHeight << 1 : 0), 5);
						}
						
						if (scrollOffset + visibleCount < itemIds[state].length)
						{
							Clock.arrows.drawFrame (g, (Display2.screenWidth - Display2.frameMargin) + Display2.frameX, listY + currentHeight, 6);
						}
					}
					
					canvas.drawSoftKeys (g, 5, 4);
				}
				
				break;
			case 4:
				g.setClip (0, 0, Display2.screenWidth, Display2.screenHeight);
				
				drawBackground (g, true);
				
				animTime += Clock.frameTime;
				
				if (currentHeight > targetHeight)
				{
					animHeight = currentHeight - (animTime >> 2);
				}
				else
				{
					animHeight = currentHeight + (animTime >> 2);
				}
				
				listY = (116 + (Display2.screenHeight - 116 - Clock.softKeyHeight >> 1)) - (animHeight >> 1);
				
				GameScreen.paintFrame (g, Display2.frameX, listY, Display2.screenWidth - Display2.frameMargin, animHeight);
				
				if ((animHeight >= targetHeight && currentHeight <= targetHeight) || (animHeight <= targetHeight && currentHeight > targetHeight))
				{
					currentHeight = animHeight = targetHeight;
					
					setMode (0);
				}
				
				break;
			case 3:
				Display2.setTextColor (Display2.textColor);
				
				g.setClip (0, 0, Display2.screenWidth, Display2.screenHeight);
				
				drawBackground (g, false);
				
				if ((System.currentTimeMillis() & 0x3FFL) > 511L)
				{
					Display2.drawText (g, Display2.getText (8), Display2.screenCenterX, Display2.screenHeight - Display2.bottomMargin, 1);
				}
				
				if (Clock.touchAreas.size() == 0)
				{
					Clock.addTouchArea (0, 0, Display2.screenWidth - 1, Display2.screenHeight - 1, 8, 8, 8);
				}
				
				break;
			case 1:
				/*
					Name entry paint routines.
				*/
				Display2.setTextColor (Display2.textColor);
				
				GameScreen.paintClouds (g, 11151165, titleBar);
				
				Display2.setTextColor (0);
				
				if (Display2.pendingReturn)
				{
					Display2.drawText (g, Display2.getText (2), Display2.canvasCenterX, Display2.canvasHeight >> 4, 1);
				}
				else
				{
					Display2.drawText (g, Display2.getText (1), Display2.canvasCenterX, Display2.canvasHeight >> 4, 1);
				}
				
				Display2.setTextColor (Display2.textColor);
				
				Display2.drawText (g, Display2.getText (50), Display2.canvasCenterX, (Display2.canvasHeight / 3) + (Display2.fontHeight / 2), 1);
				
				int x = Display2.canvasCenterX + ((Display2.charWidth << 1) * ((Clock.nameCursor - 2))) - 1;
				
				int y = Display2.canvasCenterY + 3;
				
				int i;
				
				for (i = 0; i < 6; i++)
				{
					String string = String.valueOf (Clock.nameChars[Clock.nameLetters[i]]);
					
					if (Clock.nameLetters[i] == 0)
					{
						string = "_";
					}
					
					Display2.drawText (g, string, Display2.canvasCenterX + ((Display2.charWidth << 1) * (i - 2)), y, 1);
				}
				
				g.setClip (0, 0, Display2.canvasWidth, Display2.canvasHeight);
				
				Clock.drawLowerMarker (g, x, y + (Display2.fontHeight << 1), Display2.charWidth, Display2.charWidth, 11917298, 0);
				Clock.drawUpperMarker (g, x, y + 2, Display2.charWidth, Display2.charWidth, 11917298, 0);
				
				Display2.drawText (g, Display2.getText (55) + ": " + Display2.score, Display2.canvasCenterX, (Display2.canvasHeight >> 1) + (Display2.fontHeight * 3), 1);
				
				canvas.drawSoftKeys (g, 5, -1);
				
				break;
			case 2:
				/*
					High-score table.
				*/
				drawHeader (g, 53);
				
				Display2.setTextColor (Display2.textColor);
				
				Display2.drawText (g, Display2.getText (52), Display2.canvasWidth >> 5, headerY, 0);
				Display2.drawText (g, Display2.getText (55), Display2.canvasWidth - (Display2.canvasWidth >> 5), headerY, 2);
				
				headerY += Display2.fontHeight / 2;
				
				int rank;
				
				for (rank = 0; rank < 5; rank++)
				{
					headerY += Display2.fontHeight;
					
					Display2.drawText (g, Display2.highScores[rank][0], Display2.canvasWidth >> 5, headerY, 0);
					Display2.drawText (g, Display2.highScores[rank][1], Display2.canvasWidth - (Display2.canvasWidth >> 5), headerY, 2);
				}
				
				canvas.drawSoftKeys (g, actionPending ? -1 : 5, actionPending ? 4 : -1);
				
				break;
			case 5:
			case 6:
				break;
		}
	}
}
