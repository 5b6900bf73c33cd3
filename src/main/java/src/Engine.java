package src;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
	Shared state, settings, records, texts, drawing, resources, sound and maths.
**/
public final class Engine
{
	// Screen sizes, set by the canvas.
	public static int screenWidth;
	public static int screenHeight;
	public static int canvasWidth;
	public static int canvasHeight;
	public static int centerX;
	public static int centerY;
	public static int titleX;
	
	// Fonts: 0 bold medium, 1 plain small.
	private static final Font[] fonts = { Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL) };
	
	/**
	 * Index into fonts: 0 or 1.
	 */
	public static int activeFont;
	
	public static final int secondaryFont = 1;
	
	// Layout.
	public static int fontHeight = fonts[0].getHeight();
	/**
	 * Measured on font 0 once; setFont does not change it.
	 */
	public static int lineHeight = fontHeight + 2;
	public static int titleHeight = fontHeight + 8;
	public static int charWidth = fonts[0].charWidth ('W');
	public static int frameMargin = 12;
	public static int frameMarginSum = frameMargin << 1;
	public static int iconPadding = 4;
	public static int bottomMargin = fontHeight << 1;
	
	// Default text colour.
	public static int textColor = 16769909;
	
	/**
	 * Used by every drawString until setTextColor changes it.
	 */
	private static int color = textColor;
	
	/**
	 * When set, drawScrollText draws its frame 0 at the top right of the box.
	 */
	private static ImageFont dialogIcon;
	
	// Texts.
	public static String[] texts;
	public static int language;
	/**
	 * setLanguage reads /TXT0 or /TXT1.
	 */
	public static int languageCount = 2;
	
	// Settings.
	public static boolean musicOn = true;
	public static boolean vibrationOn = true;
	public static int displayMode;
	
	// Game state shared by the menus and the game.
	public static int level;
	public static int difficulty;
	public static int gameMode;
	public static int score;
	public static int savedLives;
	public static int currentSlot;
	public static int continueCount;
	public static boolean perfectRun;
	public static int maxLevel;
	public static int usedSlots;
	public static boolean bonusSeen;
	public static boolean tutorialDone;
	public static boolean gameCompleted;
	public static boolean resumingGame;
	public static boolean modeChoiceOffered = true;
	
	// Saved games: level, mode, difficulty, score, continues, lives, perfect run; -1 in [0] is empty.
	public static int[][] saveSlots = { { -1, 0, 0, 0, 0, 0, 0 }, { -1, 0, 0, 0, 0, 0, 0 }, { -1, 0, 0, 0, 0, 0, 0 } };
	
	// High scores: name, score.
	public static String[][] highScores = { { "MAX", "250" }, { "TOM", "200" }, { "EVA", "150" }, { "LEO", "100" }, { "ANN", "50" } };
	
	public static String[] links = new String [1];
	public static String[] linkCache = new String [1];
	public static boolean linkPending;
	
	public static String menuImageName = "MENU";
	public static String titleImageName = "TITL";
	
	// Music.
	public static int currentTrack = -1;
	
	/**
	 * At most one player: playMusic closes the previous one first.
	 */
	private static Player player;
	
	/**
		Select a font.
	**/
	public static void setFont (int font)
	{
		activeFont = font;
	}
	
	public static void setTextColor (int c)
	{
		color = c;
	}
	
	public static int stringWidth (String s)
	{
		return fonts[activeFont].stringWidth (s);
	}
	
	/**
		Draw a string; anchor & 3 is left, centre or right of x.
	**/
	public static void drawString (Graphics g, String s, int x, int y, int anchor)
	{
		g.setFont (fonts[activeFont]);
		g.setColor (color);
		// Anchor 3 falls back to left; the top of the text is always at y.
		g.drawString (s, x, y, Graphics.TOP | ((anchor & 3) == 1 ? Graphics.HCENTER : (anchor & 3) == 2 ? Graphics.RIGHT : Graphics.LEFT));
	}
	
	/**
		Draw a menu item on the whole screen, white when selected.
	**/
	public static void drawMenuString (Graphics g, String s, int x, int y, int anchor, boolean selected)
	{
		int c = color;
		
		g.setClip (0, 0, screenWidth, screenHeight);
		
		if (selected)
		{
			// 16777215 is white; the previous colour is put back after this call.
			color = 16777215;
		}
		
		drawString (g, s, x, y, anchor);
		
		color = c;
	}
	
	/**
		Split a text into lines that fit a width.
	**/
	private static Vector wrap (String s, int width)
	{
		Vector lines = new Vector();
		
		int start = 0;
		int end = 0;
		
		while (end < s.length())
		{
			// Breaks only at spaces, so a word wider than the width stays whole on its own line.
			// The first word never breaks, since end equals start there.
			int next = s.indexOf (' ', end + 1);
			
			if (next < 0)
			{
				next = s.length();
			}
			
			if (end > start && fonts[activeFont].stringWidth (s.substring (start, next)) > width)
			{
				lines.addElement (s.substring (start, end));
				
				start = end + 1;
			}
			
			end = next;
		}
		
		// An empty string still gives one empty line.
		lines.addElement (s.substring (start));
		
		return lines;
	}
	
	/**
		Draw word-wrapped lines in a box of width w; anchor bit 32 centres the block on y.
	**/
	public static void drawWrapped (Graphics g, String s, int x, int y, int w, int anchor)
	{
		Vector lines = wrap (s, w);
		
		if ((anchor & 32) != 0)
		{
			// Half the block height: 3 lines of 16 move y up by 24.
			y -= lines.size() * lineHeight >> 1;
		}
		
		// Anchor 0 keeps x, 1 adds w / 2, 2 adds w; with w 100, centred lines are anchored at x +
		// 50.
		x += (anchor & 3) * w >> 1;
		
		int i;
		
		for (i = 0; i < lines.size(); i++)
		{
			drawString (g, (String) lines.elementAt (i), x, y + i * lineHeight, anchor);
		}
	}
	
	/**
		Draw wrapped text clipped to a box, its top at y + h - scroll. True once it has all
		shown and been paged away (mode 0, only whole lines) or rolled out of the top (mode 1).
	**/
	public static boolean drawScrollText (Graphics g, String s, int x, int y, int w, int h, int scroll, int mode)
	{
		Vector lines = wrap (s, w);
		
		int top = y + h - scroll;
		
		g.setClip (x, y, w, h);
		
		int i;
		
		for (i = 0; i < lines.size(); i++)
		{
			int lineY = top + i * lineHeight;
			
			// Mode 0 draws only lines wholly inside the box; mode 1 draws all and the clip cuts
			// them.
			if (mode == 1 || (lineY >= y && lineY + lineHeight <= y + h))
			{
				drawString (g, (String) lines.elementAt (i), x, lineY, 0);
			}
		}
		
		g.setClip (0, 0, screenWidth, screenHeight);
		
		if (dialogIcon != null)
		{
			dialogIcon.drawFrame (g, x + w - dialogIcon.frameWidths[0] + dialogIcon.offsets[0], y + dialogIcon.frameTops[0], 0);
		}
		
		// Example: 3 lines of 16 in a box 100 high end at scroll 148; in help at 5 units per ms
		// that is 148 * 256 / 5, about 7578 ms.
		return top + lines.size() * lineHeight <= y;
	}
	
	public static void setDialogIcon (ImageFont sprite)
	{
		dialogIcon = sprite;
	}
	
	public static void fillBackground (Graphics g, int c)
	{
		g.setClip (0, 0, canvasWidth, canvasHeight);
		g.setColor (c);
		g.fillRect (0, 0, canvasWidth, canvasHeight);
	}
	
	/**
		Fill a box with a colour gradient, top to bottom when vertical, else left to right.
	**/
	public static void fillGradient (Graphics g, boolean vertical, int x, int y, int w, int h, int from, int to)
	{
		// A box of zero width or height draws nothing.
		int steps = vertical ? h : w;
		
		int i;
		
		for (i = 0; i < steps; i++)
		{
			int c = 0;
			
			int shift;
			
			for (shift = 0; shift < 24; shift += 8)
			{
				int a = from >> shift & 255;
				
				// i / steps never reaches 1, so the last line stops one step short of to. Example:
				// blue 0 to 255 over 4 lines gives 0, 63, 127, 191.
				c |= a + ((to >> shift & 255) - a) * i / steps << shift;
			}
			
			g.setColor (c);
			
			if (vertical)
			{
				g.drawLine (x, y + i, x + w - 1, y + i);
			}
			else
			{
				g.drawLine (x + i, y, x + i, y + h - 1);
			}
		}
	}
	
	/**
		Load the texts of a language from /TXT<n>: line n is text n.
	**/
	public static void setLanguage (int n)
	{
		language = n;
		
		try
		{
			String all = new String (readResource ("/TXT" + n), "UTF-8");
			
			Vector lines = new Vector();
			
			int start = 0;
			int end;
			
			while ((end = all.indexOf ('\n', start)) >= 0)
			{
				// A \r before the \n is dropped, so CRLF files give the same texts.
				lines.addElement (all.substring (start, end > start && all.charAt (end - 1) == '\r' ? end - 1 : end));
				
				start = end + 1;
			}
			
			lines.addElement (all.substring (start));
			
			texts = new String [lines.size()];
			
			lines.copyInto (texts);
		}
		catch (Exception e)
		{
		}
	}
	
	public static String text (int id)
	{
		// Out of range or not yet loaded gives "".
		return texts != null && id >= 0 && id < texts.length ? texts[id] : "";
	}
	
	/**
		Write the records (true) or read them back (false).
	**/
	public static void saveData (boolean write)
	{
		RecordStore store = null;
		
		try
		{
			// Opened with create, so the first run starts an empty store.
			store = RecordStore.openRecordStore ("TownRun", true);
			
			int i;
			int j;
			
			if (write)
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream (bytes);
				
				out.writeBoolean (musicOn);
				out.writeBoolean (vibrationOn);
				out.writeInt (language);
				out.writeInt (maxLevel);
				out.writeInt (usedSlots);
				
				for (i = 0; i < saveSlots.length; i++)
				{
					for (j = 0; j < saveSlots[i].length; j++)
					{
						out.writeInt (saveSlots[i][j]);
					}
				}
				
				for (i = 0; i < highScores.length; i++)
				{
					out.writeUTF (highScores[i][0]);
					out.writeUTF (highScores[i][1]);
				}
				
				byte[] data = bytes.toByteArray();
				
				// The first record added to a new store gets ID 1, the ID used below.
				if (store.getNumRecords() == 0)
				{
					store.addRecord (data, 0, data.length);
				}
				else
				{
					store.setRecord (1, data, 0, data.length);
				}
			}
			else if (store.getNumRecords() > 0)
			{
				// Must read in exactly the order written above. A short or damaged record stops at
				// the field that fails; the fields before it keep what was read.
				DataInputStream in = new DataInputStream (new ByteArrayInputStream (store.getRecord (1)));
				
				musicOn = in.readBoolean();
				vibrationOn = in.readBoolean();
				language = in.readInt();
				maxLevel = in.readInt();
				usedSlots = in.readInt();
				
				for (i = 0; i < saveSlots.length; i++)
				{
					for (j = 0; j < saveSlots[i].length; j++)
					{
						saveSlots[i][j] = in.readInt();
					}
				}
				
				for (i = 0; i < highScores.length; i++)
				{
					highScores[i][0] = in.readUTF();
					highScores[i][1] = in.readUTF();
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if (store != null)
				{
					// Closed even when writing or reading failed.
					store.closeRecordStore();
				}
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
		Put a score in its place in the table of five.
	**/
	public static void addHighScore (String name, int[] score)
	{
		int i;
		
		for (i = 0; i < highScores.length; i++)
		{
			// Strictly greater: a score equal to an entry ranks below it. The last row falls off.
			if (score[0] > Integer.parseInt (highScores[i][1]))
			{
				int j;
				
				for (j = highScores.length - 1; j > i; j--)
				{
					highScores[j] = highScores[j - 1];
				}
				
				// A new row, so the row moved down is not overwritten.
				highScores[i] = new String[] { name, String.valueOf (score[0]) };
				
				return;
			}
		}
	}
	
	/**
		Read a whole resource.
	**/
	private static byte[] readResource (String path) throws Exception
	{
		// A missing resource gives null; the read then throws and the caller's catch takes it.
		InputStream in = Engine.class.getResourceAsStream (path);
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		byte[] buffer = new byte [1024];
		
		int n;
		
		while ((n = in.read (buffer)) > 0)
		{
			out.write (buffer, 0, n);
		}
		
		in.close();
		
		return out.toByteArray();
	}
	
	/**
		The bytes of each named pack (null for null).
	**/
	public static byte[][] loadPacks (String[] names) throws Exception
	{
		if (names == null)
		{
			return null;
		}
		
		byte[][] packs = new byte [names.length][];
		
		int i;
		
		for (i = 0; i < names.length; i++)
		{
			// A null name leaves a null pack at that index.
			if (names[i] != null)
			{
				packs[i] = readResource ("/" + names[i]);
			}
		}
		
		return packs;
	}
	
	/**
		Entry i + 1 of a pack of [unsigned short length][bytes] entries.
	**/
	public static byte[] extractEntry (byte[] pack, int i)
	{
		int pos = 0;
		
		int length = 0;
		
		// Runs i + 2 times and stops after the header of entry i + 1. Example: pack
		// 0,3,a,b,c,0,2,d,e with i 0 gives d,e. Lengths are big-endian, 0 to 65535.
		for (i++; i >= 0; i--)
		{
			pos += length;
			
			length = (pack[pos] & 255) << 8 | pack[pos + 1] & 255;
			
			pos += 2;
		}
		
		byte[] entry = new byte [length];
		
		System.arraycopy (pack, pos, entry, 0, length);
		
		return entry;
	}
	
	/**
		Entry n of a pack (0 is the first) as an image.
	**/
	public static Image loadImage (String name, int n)
	{
		try
		{
			// n - 1, so n 0 is the first entry.
			byte[] data = extractEntry (readResource ("/" + name), n - 1);
			
			return Image.createImage (data, 0, data.length);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
		Play /M<track>.mid when the music is on.
	**/
	public static void playMusic (int track, boolean loop)
	{
		// Closed even with the music off, so the old track stops.
		release();
		
		// Set even with the music off, so setState does not keep calling this.
		currentTrack = track;
		
		if (musicOn)
		{
			try
			{
				player = Manager.createPlayer (Engine.class.getResourceAsStream ("/M" + track + ".mid"), "audio/midi");
				// -1 loops without end.
				player.setLoopCount (loop ? -1 : 1);
				player.start();
			}
			catch (Exception e)
			{
			}
		}
	}
	
	public static void stopMusic ()
	{
		currentTrack = -1;
		
		release();
	}
	
	/**
		Close the player.
	**/
	public static void release ()
	{
		if (player != null)
		{
			player.close();
			
			player = null;
		}
	}
	
	/**
		Sine of an angle in degrees, in 1/1024.
	**/
	public static int sin (int degrees)
	{
		// Truncated: 90 gives 1024, 30 gives 511.
		return (int) (Math.sin (Math.toRadians (degrees)) * 1024);
	}
	
	public static int sqrt (int n)
	{
		return (int) Math.sqrt (n);
	}
	
	public static int distance (int x1, int y1, int x2, int y2)
	{
		// Each squared difference must fit an int; up to 32767 on both axes is fine. The root is
		// truncated: sqrt 8 is 2.
		return sqrt ((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
	}
}
