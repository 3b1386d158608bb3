import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game for the MIDlet: creates the Engine screen, shows it and hands the
 * lifecycle calls on to the engine base class.
 */
final class GameCore
{
	private Engine engine;

	void init(MIDlet midlet, Display display)
	{
		engine = new Engine(midlet, display);
		display.setCurrent(engine);
	}

	void start()
	{
		engine.start();
	}

	void resume()
	{
		engine.resume();
	}

	void pause()
	{
		engine.pause();
	}
}
