import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet entry point.
 */
public final class GloftMHM2 extends MIDlet
{
	public static GloftMHM2 instance;
	static GameCore game = null;
	private static boolean needsInit = true;
	
	/**
	 * Constructor called when the VM loads this MIDlet.
	 */
	public GloftMHM2()
	{
		System.gc();
		instance = this;
		game = new GameCore();
	}
	
	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 * Called when a Java VM first starts the application, or when it returns from the paused state
	 */
	public final void startApp()
	{
		// startApp runs at first launch and again after every pause, so init and start happen only
		// once while resume runs each time.
		if (needsInit)
		{
			game.init(this, Display.getDisplay(this));
			game.start();
			needsInit = false;
		}
		
		game.resume();
	}
	
	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public final void pauseApp()
	{
		game.pause();
	}
	
	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	public final void destroyApp(boolean unconditional)
	{
		if (game != null)
		{
			game = null;
		}
		
		// Tells the platform the MIDlet is now destroyed; no further lifecycle calls follow.
		notifyDestroyed();
	}
}
