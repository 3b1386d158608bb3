import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts the MIDlet GloftMHM2 in MicroEmulator headless (a fresh class loader each
 * run, the record store in files under user.home, which the pom points into target/), reads
 * the game's state through reflection and presses keys as the device does.
 */
class GameDriver
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	MIDlet midlet;
	Object engine;

	/** Deletes the saved records, as on a new phone. */
	static void wipeRecords()
	{
		delete(new File(System.getProperty("user.home"), ".microemulator"));
	}

	private static void delete(File f)
	{
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
		{
			delete(children[i]);
		}
		f.delete();
	}

	GameDriver start() throws Exception
	{
		org.microemu.app.Headless.main(new String[] { "--rms", "file", "--resizableDevice", "480", "800", "GloftMHM2" });
		long end = System.currentTimeMillis() + 10000;
		while (engine == null && System.currentTimeMillis() < end)
		{
			midlet = MIDletBridge.getCurrentMIDlet();
			engine = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
			Thread.sleep(20);
		}
		return this;
	}

	Class type(String name) throws Exception
	{
		return engine.getClass().getClassLoader().loadClass(name);
	}

	Object get(String cls, String field) throws Exception
	{
		Field f = type(cls).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(f.getType() == null || java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : engine);
	}

	int getInt(String cls, String field) throws Exception
	{
		return ((Number)get(cls, field)).intValue();
	}

	int state() throws Exception
	{
		return getInt("Rng", "gameState");
	}

	int screen() throws Exception
	{
		return getInt("Engine", "screenState");
	}

	/** Waits until the screen state is s (and the menu page's screenState is page, unless page is -1). */
	GameDriver waitFor(int s, int page, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
		{
			if (state() == s && (page == -1 || screen() == page))
			{
				Thread.sleep(150);
				return this;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("state " + s + "/" + page + " not reached; at " + state() + "/" + screen());
	}

	/** A value read from the running game. */
	interface Read
	{
		Object from(GameDriver game) throws Exception;
	}

	/**
	 * Waits, up to 5 s, until the value read is (equal) or is no longer (!equal) the value given, as
	 * waitFor waits for a state: what a key sets shows only once the game's next frames have run it,
	 * later on a busy machine. Returns the last value read.
	 */
	Object until(Read read, Object value, boolean equal) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		Object now = read.from(this);
		while (java.util.Objects.equals(now, value) != equal && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
			now = read.from(this);
		}
		return now;
	}

	/** Asserts that the value read becomes the value given (see until). */
	void expect(Object value, Read read) throws Exception
	{
		org.junit.Assert.assertEquals(value, until(read, value, true));
	}

	/** Presses down until the Engine field (a row or choice index) holds index, at most presses times, each press waited for. */
	void downTo(String field, int index, int presses) throws Exception
	{
		for (int i = 0; i < presses && getInt("Engine", field) != index; i++)
		{
			Object at = getInt("Engine", field);
			key(DOWN);
			until(d -> d.getInt("Engine", field), at, false);
		}
	}

	/** Starts the game and goes to the main menu: the language page on a first run, the sound question (yes with sound), the title. */
	static GameDriver toMenu(boolean firstRun, boolean sound) throws Exception
	{
		GameDriver game = new GameDriver().start();
		if (firstRun)
		{
			game.waitFor(9, 36, 15000).key(FIRE);
		}
		game.waitFor(5, -1, firstRun ? 5000 : 15000);
		if (sound)
		{
			game.key(UP);
		}
		game.key(FIRE).waitFor(7, -1, 5000).key(FIRE);
		return game.waitFor(9, 0, 5000);
	}

	/** Presses and releases device keys through MicroEmulator's display, as the phone delivers them; a few frames run after each. */
	GameDriver key(int... codes) throws Exception
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		for (int i = 0; i < codes.length; i++)
		{
			display.keyPressed(codes[i]);
			Thread.sleep(60);
			display.keyReleased(codes[i]);
			Thread.sleep(250);
		}
		return this;
	}

	/** A touch at (x, y): pressed, held for hold ms (0: both in one frame), released, then after ms for the frames. */
	GameDriver touch(int x, int y, long hold, long after) throws Exception
	{
		Method press = type("Engine").getDeclaredMethod("pointerPressed", new Class[] { int.class, int.class });
		Method release = type("Engine").getDeclaredMethod("pointerReleased", new Class[] { int.class, int.class });
		press.setAccessible(true);
		release.setAccessible(true);
		press.invoke(engine, new Object[] { new Integer(x), new Integer(y) });
		Thread.sleep(hold);
		release.invoke(engine, new Object[] { new Integer(x), new Integer(y) });
		Thread.sleep(after);
		return this;
	}

	/** Ends this run as the phone does when the program is closed. */
	void stop() throws Exception
	{
		Method pause = type("Rng").getDeclaredMethod("pause", new Class[0]);
		pause.setAccessible(true);
		pause.invoke(engine, new Object[0]);
		Thread.sleep(200);
	}
}
