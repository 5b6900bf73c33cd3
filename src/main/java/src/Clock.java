/*
 * Drives the game's canvas. The constructor sets the shared screen sizes in Engine, reads the
 * saved settings and texts, loads two sprite sheets, opens a menu and starts a thread. That thread
 * updates the game, advances the text scroll and repaints until the canvas is replaced. Paint
 * shows one of three things: the rolling help or credits text for states 75 and 76, else the game
 * screen if one exists, else the menu. Key, pointer and screen changes all take this object's
 * lock, as the loop and paint do, so input never runs in the middle of an update.
 */
package src;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
	Game canvas: the screen, the frame loop, input, and which screen is up.
**/
public final class Clock extends Canvas implements Runnable
{
	/**
	 * Owner MIDlet, used to reach the Display for vibration and to end the application.
	 */
	public MainMIDlet midlet;
	
	// The running canvas.
	public static Clock instance;
	
	// Milliseconds since the last frame.
	public static int frameTime;
	
	public static ImageFont frameSprite;
	public static ImageFont arrows;
	
	public static int softkeyHeight;
	
	// Touch areas: x, y, width, height, key, item index, group.
	public static Vector touchAreas = new Vector();
	
	// Item selected by touch, -1 for none.
	public static int savedCursor = -1;
	
	// 1 while the pointer is pressed.
	public static int pointerState;
	
	// Name entry.
	public static char[] nameChars = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
	public static int[] nameLetters = new int [6];
	public static int nameCursor;
	
	public int leftSoftKey;
	public int rightSoftKey;
	
	/**
	 * The last value given to setState, or 32 when Back leaves help or credits directly.
	 */
	private int state;
	
	private MenuScreen menu;
	
	private GameScreen game;
	
	// Scroll of the help and credits texts.
	private int textScroll;
	
	// Key state of the game: seen by an update, released before one.
	private boolean keySeen;
	/**
	 * Set when a key is released before any game update has seen its press; the loop then clears
	 * the key after the next update, so a short tap still reaches the game once.
	 */
	private boolean releasePending;
	
	/**
	 * GameScreen.state at the loop's last pass; -1 at a new game forces the first pass to clear
	 * the touch areas.
	 */
	private int lastGameState;
	
	/**
		Constructor.
	**/
	public Clock (MainMIDlet midlet)
	{
		this.midlet = midlet;
		
		// The loop runs only while this is the current instance, so replacing or clearing it stops
		// the thread.
		instance = this;
		
		setFullScreenMode (true);
		
		Engine.screenWidth = Engine.canvasWidth = getWidth();
		Engine.screenHeight = Engine.canvasHeight = getHeight();
		Engine.centerX = Engine.titleX = Engine.screenWidth >> 1;
		Engine.centerY = Engine.screenHeight >> 1;
		
		Engine.setFont (Engine.secondaryFont);
		
		softkeyHeight = Engine.lineHeight;
		
		Engine.setFont (0);
		
		// Reading the records first makes the stored language, not the default, the one loaded
		// next.
		Engine.saveData (false);
		
		Engine.setLanguage (Engine.language);
		
		frameSprite = new ImageFont ("FRME", Engine.loadImage ("FRME", 0));
		
		arrows = new ImageFont ("ARRW", Engine.loadImage ("ARRW", 0));
		
		menu = new MenuScreen (this, 3);
		
		Engine.playMusic (0, true);
		
		// Started last, so the loop never sees a half-built canvas.
		new Thread (this).start();
	}
	
	/**
		Frame loop.
	**/
	public final void run ()
	{
		long last = System.currentTimeMillis();
		
		while (instance == this)
		{
			long now = System.currentTimeMillis();
			
			// Includes the 30 ms sleep and the paint, so it is normally at least 30.
			frameTime = (int) (now - last);
			
			last = now;
			
			synchronized (this)
			{
				if (game != null)
				{
					game.update (frameTime);
					
					// A release that came before this update is applied only now, after the game
					// has acted on the press.
					if (releasePending)
					{
						releasePending = false;
						
						GameScreen.clearKey();
					}
					
					// The screens register their touch areas again once the game has seen a key.
					if (!keySeen || GameScreen.state != lastGameState)
					{
						keySeen = true;
						
						lastGameState = GameScreen.state;
						
						touchAreas.removeAllElements();
						
						savedCursor = -1;
					}
				}
				
				// The scroll grows 5 per millisecond and paint shifts it right by 8 for pixels:
				// one second adds 5000, about 19 pixels.
				textScroll += frameTime * 5;
			}
			
			repaint();
			// Blocks until paint has run; paint takes the lock itself once this block has let it
			// go.
			serviceRepaints();
			
			try
			{
				Thread.sleep (30);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
		Switch screens: 32 menu, 75 help, 76 credits, 77 name entry, 78 high scores, 128 game.
	**/
	public final synchronized void setState (int next)
	{
		// Any screen change drops the old touch areas, the touch selection and the text scroll.
		touchAreas.removeAllElements();
		
		savedCursor = -1;
		
		textScroll = 0;
		
		switch (next)
		{
			case 32:
				game = null;
				menu = new MenuScreen (this, 4);
				
				break;
			case 77:
				game = null;
				menu = new MenuScreen (this, 1);
				
				break;
			case 78:
				game = null;
				menu = new MenuScreen (this, 2);
				
				break;
			case 128:
				// Expects a menu to be up; the game takes the place of the menu.
				menu.releaseResources();
				menu = null;
				
				lastGameState = -1;
				
				game = new GameScreen (this);
				
				break;
		}
		
		// A menu screen, also after a game: the bold font and the menu music.
		if (next == 32 || next == 77 || next == 78)
		{
			Engine.setFont (0);
			
			// The menu music restarts only when another track, or none (-1), is set.
			if (Engine.currentTrack != 0)
			{
				Engine.playMusic (0, true);
			}
		}
		
		// States 75 and 76 have no case above: the current menu stays, and only paint changes.
		state = next;
	}
	
	protected final synchronized void paint (Graphics g)
	{
		if (state == 75 || state == 76)
		{
			// Help and credits: a rolling text.
			int top = Engine.lineHeight << 1;
			// The box keeps a margin of top above and below and the soft key strip: with a height
			// of 320 and a line height of 20, top is 40 and height 220.
			int height = Engine.screenHeight - (top << 1) - softkeyHeight;
			
			GameScreen.paintSky (g, 26511, frameSprite);
			GameScreen.paintFrame (g, Engine.frameMargin, top, Engine.screenWidth - Engine.frameMarginSum, height);
			
			Engine.setTextColor (Engine.textColor);
			Engine.drawString (g, Engine.text (state == 75 ? 71 : 16), Engine.titleX, top, 1);
			
			Engine.setFont (Engine.secondaryFont);
			
			// Mode 1 rolls the text out of the top; once it has gone, the screen leaves as if Back
			// were pressed, which re-enters the lock this thread already holds.
			if (Engine.drawScrollText (g, Engine.text (state == 75 ? 90 : 99), Engine.frameMargin + 4, top + Engine.titleHeight + 4, Engine.screenWidth - Engine.frameMarginSum - 8, height - Engine.titleHeight - 8, textScroll >> 8, 1))
			{
				handleKey (128);
			}
			
			Engine.setFont (0);
			
			drawSoftkeys (g, -1, 4);
		}
		else if (game != null)
		{
			game.paint (g);
		}
		else if (menu != null)
		{
			menu.paint (g);
		}
	}
	
	/**
		Hand a key to the screen that is up.
	**/
	private synchronized void handleKey (int key)
	{
		// Only Back (128) acts here; it returns to the existing menu without setState, so that
		// menu keeps its cursor.
		if (state == 75 || state == 76)
		{
			if (key == 128)
			{
				state = 32;
				
				MenuScreen.actionPending = false;
				MenuScreen.dirty = true;
			}
		}
		else if (game != null)
		{
			GameScreen.setKey (key);
			
			// The loop clears the touch areas after the next update, and an earlier release no
			// longer cancels this press.
			keySeen = false;
			releasePending = false;
		}
		else if (menu != null)
		{
			menu.handleKey (key);
		}
		
		// Outside a game every key clears the touch areas, so the next paint registers them for
		// the new layout.
		if (game == null)
		{
			touchAreas.removeAllElements();
			
			savedCursor = -1;
		}
	}
	
	protected final void keyPressed (int keyCode)
	{
		int key = keyCode;
		
		// The soft keys become 32 and 128, the values their touch areas send; code 48 passes
		// unchanged, and the others become game actions, or 0 when the code has none.
		if (keyCode == -6)
		{
			key = 32;
		}
		else if (keyCode == -7)
		{
			key = 128;
		}
		else if (keyCode != 48)
		{
			try
			{
				key = getGameAction (keyCode);
			}
			catch (Exception e)
			{
				key = 0;
			}
		}
		
		handleKey (key);
	}
	
	protected final synchronized void keyReleased (int keyCode)
	{
		// Clears the key at once only if an update has already seen it.
		if (keySeen)
		{
			GameScreen.clearKey();
		}
		else
		{
			releasePending = true;
		}
	}
	
	/**
		Register a touch area.
	**/
	public static void addTouchArea (int x, int y, int w, int h, int key, int index, int group)
	{
		touchAreas.addElement (new int[] { x, y, w, h, key, index, group });
	}
	
	protected final synchronized void pointerPressed (int x, int y)
	{
		pointerState = 1;
		
		int i;
		
		// The first matching area in registration order wins. A keyed area sends its key; an item
		// area is selected on the first tap and sends FIRE (8) on a second tap.
		for (i = 0; i < touchAreas.size(); i++)
		{
			int[] area = (int[]) touchAreas.elementAt (i);
			
			if (x >= area[0] && x < area[0] + area[2] && y >= area[1] && y < area[1] + area[3])
			{
				if (area[4] != 0)
				{
					handleKey (area[4]);
				}
				else if (savedCursor == area[5])
				{
					handleKey (8);
				}
				else
				{
					savedCursor = area[5];
					
					MenuScreen.dirty = true;
				}
				
				return;
			}
		}
		
		if (game != null && (GameScreen.state == 1 || GameScreen.state == 7))
		{
			// Steer from the hero.
			int dx = x - Actor.player.pixelX + game.offsetX;
			int dy = y - Actor.player.pixelY + game.offsetY;
			
			game.arrowUp = game.arrowDown = game.arrowLeft = game.arrowRight = false;
			
			GameScreen.clearArrows = false;
			
			// The larger axis picks the direction. For dx = 30 and dy = -10 it sends RIGHT (5);
			// ties go vertical, and zero counts as up or left.
			if (Math.abs (dx) > Math.abs (dy))
			{
				game.arrowRight = dx > 0;
				game.arrowLeft = dx <= 0;
				
				handleKey (dx > 0 ? 5 : 2);
			}
			else
			{
				game.arrowDown = dy > 0;
				game.arrowUp = dy <= 0;
				
				handleKey (dy > 0 ? 6 : 1);
			}
		}
	}
	
	protected final void pointerReleased (int x, int y)
	{
		pointerState = 0;
		
		GameScreen.clearArrows = true;
		
		// Sends the release through the same pending logic as a key.
		keyReleased (0);
	}
	
	/**
		Soft key labels in the bottom corners (-1 none), each a touch area.
	**/
	public final void drawSoftkeys (Graphics g, int left, int right)
	{
		// Keeps the caller's font and restores it at the end.
		int font = Engine.activeFont;
		
		Engine.setFont (Engine.secondaryFont);
		
		g.setClip (0, 0, Engine.canvasWidth, Engine.canvasHeight);
		
		int y = Engine.canvasHeight - softkeyHeight;
		
		if (left >= 0)
		{
			Engine.drawString (g, Engine.text (91 + left), 2, y + 1, 0);
			
			// Each soft key covers its half of the bottom strip.
			addSoftkeyArea (0, y, 32);
		}
		
		if (right >= 0)
		{
			Engine.drawString (g, Engine.text (91 + right), Engine.canvasWidth - 2, y + 1, 2);
			
			addSoftkeyArea (Engine.canvasWidth >> 1, y, 128);
		}
		
		Engine.setFont (font);
	}
	
	private static void addSoftkeyArea (int x, int y, int key)
	{
		int i;
		
		// Skips a key that is already registered, so painting every frame does not grow the list.
		for (i = 0; i < touchAreas.size(); i++)
		{
			if (((int[]) touchAreas.elementAt (i))[4] == key)
			{
				return;
			}
		}
		
		addTouchArea (x, y, Engine.canvasWidth >> 1, softkeyHeight, key, 0, 0);
	}
	
	/**
		Name entry markers: small triangles above and below the letter.
	**/
	public static void drawUpperMarker (Graphics g, int x, int y, int w, int h, int color, int outline)
	{
		// A negative height puts the point above the base.
		drawMarker (g, x, y, w, -h, color, outline);
	}
	
	public static void drawLowerMarker (Graphics g, int x, int y, int w, int h, int color, int outline)
	{
		drawMarker (g, x, y, w, h, color, outline);
	}
	
	private static void drawMarker (Graphics g, int x, int y, int w, int h, int color, int outline)
	{
		g.setColor (color);
		// A base of width w centred on x at y, with the point at y + h, filled and then outlined.
		g.fillTriangle (x - (w >> 1), y, x + (w >> 1), y, x, y + h);
		
		g.setColor (outline);
		g.drawLine (x - (w >> 1), y, x + (w >> 1), y);
		g.drawLine (x - (w >> 1), y, x, y + h);
		g.drawLine (x + (w >> 1), y, x, y + h);
	}
	
	/**
		Vibrate; callers check the setting.
	**/
	public static void vibrate (int ms)
	{
		if (instance != null)
		{
			Display.getDisplay (instance.midlet).vibrate (ms);
		}
	}
	
	/**
		The MIDlet is paused: a game in play shows its pause menu; the music stops.
	**/
	public final synchronized void pause ()
	{
		// Only in play states 1 and 7 does a game switch to state 2.
		if (game != null && (GameScreen.state == 1 || GameScreen.state == 7))
		{
			GameScreen.setState ((byte) 2);
		}
		
		Engine.stopMusic();
	}
	
	public final void exit ()
	{
		midlet.destroyApp (true);
	}
}
