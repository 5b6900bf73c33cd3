package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMIDlet extends MIDlet
{
	/**
		Game canvas.
	**/
	private Clock canvas;
	
	/**
		Constructor.
	**/
	public MainMIDlet ()
	{
		try
		{
			canvas = new Clock(this);
			
			// Ask the application manager to make the MIDlet active, which leads to startApp
			// showing the canvas.
			resumeRequest();
		}
		catch (Exception e)
		{
		}
	}
	
	/**
		MIDlet method. The midlet is being paused.
	**/
	public final void pauseApp ()
	{
		canvas.pause();
		
		// Tell the application manager the pause is complete.
		notifyPaused();
	}
	
	/**
		MIDlet method. The midlet is being started or resumed.
	**/
	public final void startApp ()
	{
		Display.getDisplay (this).setCurrent (canvas);
	}
	
	/**
		MIDlet method. The midlet is being destroyed.
	**/
	public final void destroyApp (boolean unconditional)
	{
		// Release shared resources and store the records.
		Engine.release();
		
		Engine.saveData (true);
		
		Engine.texts = null;
		
		Clock.instance = null;
		
		notifyDestroyed();
	}
}
