package src;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
	Sprite sheet: frames cut from one image, and animations over them.
**/
public final class ImageFont
{
	private Image image;
	
	// Frame rectangles in the image.
	private int[] frameX;
	private int[] frameY;
	
	public int[] frameWidths;
	public int[] frameHeights;
	
	// Frame anchors.
	public int[] offsets;
	public int[] frameTops;
	
	// Animations: frames, frame times, total time and loop flag.
	private int[][] animFrames;
	private int[][] animTimes;
	
	public int[] durations;
	
	public boolean[] looping;
	
	/**
		Constructor. Reads the frame and animation data of /<name>.spr.
	**/
	public ImageFont (String name, Image image)
	{
		this.image = image;
		
		int[] data = readNumbers ("/" + name + ".spr");
		
		int pos = 0;
		
		int count = data[pos++];
		
		frameX = new int [count];
		frameY = new int [count];
		frameWidths = new int [count];
		frameHeights = new int [count];
		offsets = new int [count];
		frameTops = new int [count];
		
		int i;
		
		for (i = 0; i < count; i++)
		{
			frameX[i] = data[pos++];
			frameY[i] = data[pos++];
			frameWidths[i] = data[pos++];
			frameHeights[i] = data[pos++];
			offsets[i] = data[pos++];
			frameTops[i] = data[pos++];
		}
		
		count = data[pos++];
		
		animFrames = new int [count][];
		animTimes = new int [count][];
		durations = new int [count];
		looping = new boolean [count];
		
		for (i = 0; i < count; i++)
		{
			looping[i] = data[pos++] != 0;
			
			int length = data[pos++];
			
			animFrames[i] = new int [length];
			animTimes[i] = new int [length];
			
			int j;
			
			for (j = 0; j < length; j++)
			{
				animFrames[i][j] = data[pos++];
				animTimes[i][j] = data[pos++];
				
				durations[i] += animTimes[i][j];
			}
		}
	}
	
	/**
		Read a resource of whitespace-separated integers.
	**/
	private static int[] readNumbers (String path)
	{
		int[] numbers = new int [64];
		
		int count = 0;
		
		try
		{
			InputStream in = ImageFont.class.getResourceAsStream (path);
			
			int value = 0;
			
			boolean inNumber = false;
			boolean negative = false;
			
			int c;
			
			do
			{
				c = in.read();
				
				if (c == '-' || (c >= '0' && c <= '9'))
				{
					if (c == '-')
					{
						negative = true;
					}
					else
					{
						value = value * 10 + c - '0';
					}
					
					inNumber = true;
				}
				else if (inNumber)
				{
					if (count == numbers.length)
					{
						int[] larger = new int [count << 1];
						
						System.arraycopy (numbers, 0, larger, 0, count);
						
						numbers = larger;
					}
					
					numbers[count++] = negative ? -value : value;
					
					value = 0;
					inNumber = false;
					negative = false;
				}
			}
			while (c != -1);
			
			in.close();
		}
		catch (Exception e)
		{
		}
		
		return numbers;
	}
	
	/**
		Index into an animation at a time: wraps when looping, else stays on the last frame.
	**/
	public final int frameAt (int anim, int time)
	{
		int[] times = animTimes[anim];
		
		if (looping[anim] && durations[anim] > 0)
		{
			time %= durations[anim];
		}
		
		int i;
		
		for (i = 0; i < times.length - 1; i++)
		{
			time -= times[i];
			
			if (time < 0)
			{
				break;
			}
		}
		
		return i;
	}
	
	/**
		Draw a frame with its anchor at (x, y).
	**/
	public final void drawFrame (Graphics g, int x, int y, int frame)
	{
		g.drawRegion (image, frameX[frame], frameY[frame], frameWidths[frame], frameHeights[frame], Sprite.TRANS_NONE, x - offsets[frame], y - frameTops[frame], Graphics.TOP | Graphics.LEFT);
	}
	
	/**
		Draw frame number index of an animation.
	**/
	public final void drawAnim (Graphics g, int x, int y, int anim, int index)
	{
		drawFrame (g, x, y, animFrames[anim][index]);
	}
}
