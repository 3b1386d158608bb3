import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The engine base class: a full-screen canvas that runs the game loop and serves the screens with
 * the back buffer, key states, resource packs, text tables, the save record and small helpers.
 *
 * Pack "/N": u16 count, then count headers (u8 format, u32 length), then the entries in order.
 * Text table "<lang>_<table>[_<section>]": u16 first id, u16 count, then count strings
 * (u16 length + bytes, one char per byte). All numbers are little-endian.
 */
abstract class Rng extends Canvas implements Runnable
{
	static final int WIDTH = 480;
	static final int HEIGHT = 800;
	/** Frame period in ms. */
	static final int FRAME_MS = 50;

	/** The drawing target of every screen: the back buffer unless a screen points it elsewhere. */
	static Graphics graphics;
	static Image buffer;
	static Display display;
	static Object app;

	/** The screen state set by setState(int), and the one before it. A negative state ends the program. */
	static int gameState;
	static int previousState;
	/** Milliseconds since the previous frame. */
	static int frameTime;
	static boolean resumed;
	static boolean paused;
	static boolean backTouched;

	/**
	 * Per logical key: 0 up, negative pressed this frame, positive held for that many frames.
	 */
	static int[] keyStates = new int[20];
	private static boolean[] released = new boolean[20];
	private static boolean[] down = new boolean[20];
	private static boolean[] pressLatch = new boolean[20];
	private static boolean[] releaseLatch = new boolean[20];
	private static int latchedKey = -1;
	private static int currentKey = -1;
	private static int[] keyCodes = new int[32];
	private static int[] keyLogical = new int[32];
	private static boolean[] keyNav = new boolean[32];
	private static int keyCount;
	private static final Object keyLock = new Object();

	private static Thread loop;
	private static boolean running;
	private static long lastFrame;

	private static byte[] packData;
	private static int[] packOffsets;
	private static int[] packLengths;
	private static int[] packFormats;
	static int loadedFormat;

	private static String[] texts = new String[1024];
	private static int[][] textRanges = new int[5][];

	private static final Random random = new Random(System.currentTimeMillis());
	private static int color;

	Rng(Object app, Object display)
	{
		Rng.app = app;
		Rng.display = (Display)display;
		setFullScreenMode(true);
		if (buffer == null)
		{
			buffer = Image.createImage(WIDTH, HEIGHT);
		}
		graphics = buffer.getGraphics();
	}

	/** The per-frame hook: runs the current screen. */
	abstract void runFrame();

	public void start()
	{
		onStart();
	}

	public void resume()
	{
		onResume();
		if (!running)
		{
			// A loop told to stop ends after its current frame; only then does the new one start.
			if (loop != null && loop != Thread.currentThread())
			{
				try
				{
					loop.join();
				}
				catch (InterruptedException e)
				{
				}
			}
			running = true;
			loop = new Thread(this);
			loop.start();
		}
	}

	public void pause()
	{
		onPause();
	}

	/** Ends the loop after the current frame; safe to call from the loop itself. */
	public void stop()
	{
		running = false;
	}

	public void onStart()
	{
		setState(0);
		clearKeys();
	}

	public void onResume()
	{
		paused = false;
		resumed = true;
		lastFrame = System.currentTimeMillis();
		clearKeys();
	}

	public void onPause()
	{
		paused = true;
	}

	public void setState(int state)
	{
		previousState = gameState;
		gameState = state;
	}

	public void run()
	{
		lastFrame = System.currentTimeMillis();
		while (running && gameState >= 0)
		{
			long now = System.currentTimeMillis();
			frameTime = (int)(now - lastFrame);
			lastFrame = now;
			beginFrame();
			runFrame();
			resumed = false;
			backTouched = false;
			repaint();
			serviceRepaints();
			long wait = FRAME_MS - (System.currentTimeMillis() - now);
			if (wait > 0)
			{
				try
				{
					Thread.sleep(wait);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
		running = false;
	}

	protected void paint(Graphics g)
	{
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	static int screenWidth()
	{
		return WIDTH;
	}

	static int screenHeight()
	{
		return HEIGHT;
	}

	// ---- keys ----

	/** Registers a device key code as a logical key; nav keys also match by game action. */
	static void mapKey(boolean nav, int code, int logical)
	{
		keyCodes[keyCount] = code;
		keyLogical[keyCount] = logical;
		keyNav[keyCount] = nav;
		keyCount++;
	}

	private int logicalKey(int code)
	{
		for (int i = 0; i < keyCount; i++)
		{
			if (keyCodes[i] == code)
			{
				return keyLogical[i];
			}
		}
		for (int i = 0; i < keyCount; i++)
		{
			try
			{
				if (keyNav[i] && getGameAction(code) != 0 && getGameAction(code) == getGameAction(keyCodes[i]))
				{
					return keyLogical[i];
				}
			}
			catch (IllegalArgumentException e)
			{
				// not a key code of this device
			}
		}
		return 0;
	}

	public void keyPressed(int code)
	{
		int k = logicalKey(code);
		if (k <= 0)
		{
			return;
		}
		synchronized (keyLock)
		{
			pressLatch[k] = true;
			down[k] = true;
			latchedKey = k;
		}
	}

	public void keyReleased(int code)
	{
		int k = logicalKey(code);
		if (k <= 0)
		{
			return;
		}
		synchronized (keyLock)
		{
			down[k] = false;
			releaseLatch[k] = true;
		}
	}

	/**
	 * Takes the key events that arrived since the last frame. A press shows for one frame as a
	 * negative state even when its release came before the frame; the release then shows on the
	 * frame after.
	 */
	static void beginFrame()
	{
		synchronized (keyLock)
		{
			currentKey = latchedKey;
			latchedKey = -1;
			for (int k = 0; k < keyStates.length; k++)
			{
				released[k] = false;
				if (pressLatch[k])
				{
					pressLatch[k] = false;
					keyStates[k] = -1;
				}
				else if (releaseLatch[k])
				{
					releaseLatch[k] = false;
					released[k] = true;
					keyStates[k] = 0;
				}
				else if (keyStates[k] != 0)
				{
					keyStates[k] = down[k] ? (keyStates[k] < 0 ? 1 : keyStates[k] + 1) : 0;
				}
			}
		}
	}

	static boolean isKeyPressed(int k)
	{
		return keyStates[k] < 0;
	}

	static boolean isKeyReleased(int k)
	{
		return released[k];
	}

	static boolean isKeyHeld(int k)
	{
		return keyStates[k] != 0;
	}

	/** Whether a held key repeats this frame (every fourth frame of holding). */
	static boolean n(int k)
	{
		return keyStates[k] > 0 && (keyStates[k] & 3) == 0;
	}

	/** The logical key pressed this frame and not consumed, or -1. */
	static int getKey()
	{
		return currentKey;
	}

	/** Forgets every key state and pending event; the key mapping stays. */
	static void clearKeys()
	{
		synchronized (keyLock)
		{
			for (int k = 0; k < keyStates.length; k++)
			{
				keyStates[k] = 0;
				released[k] = false;
				down[k] = false;
				pressLatch[k] = false;
				releaseLatch[k] = false;
			}
			latchedKey = -1;
			currentKey = -1;
		}
	}

	/** Consumes this frame's key and press edges. */
	static void clearInput()
	{
		currentKey = -1;
		for (int k = 0; k < keyStates.length; k++)
		{
			if (keyStates[k] < 0)
			{
				keyStates[k] = 0;
			}
		}
	}

	/** Consumes this frame's key; a key still held keeps counting. */
	static void resetKeyRepeat()
	{
		currentKey = -1;
		for (int k = 0; k < keyStates.length; k++)
		{
			if (keyStates[k] < 0)
			{
				keyStates[k] = 1;
			}
		}
	}

	// ---- resource packs ----

	static void openPack(String name)
	{
		closePack();
		try
		{
			DataInputStream in = new DataInputStream(Rng.class.getResourceAsStream(name));
			int count = readU16(in);
			packOffsets = new int[count];
			packLengths = new int[count];
			packFormats = new int[count];
			int total = 0;
			for (int i = 0; i < count; i++)
			{
				packFormats[i] = in.readUnsignedByte();
				packLengths[i] = readU16(in) | (readU16(in) << 16);
				packOffsets[i] = total;
				total += packLengths[i];
			}
			packData = new byte[total];
			in.readFully(packData);
			in.close();
		}
		catch (Exception e)
		{
			throw new RuntimeException("pack " + name + ": " + e);
		}
	}

	static byte[] readEntry(int i)
	{
		byte[] data = new byte[packLengths[i]];
		System.arraycopy(packData, packOffsets[i], data, 0, data.length);
		loadedFormat = packFormats[i];
		return data;
	}

	static void closePack()
	{
		packData = null;
		packOffsets = null;
		packLengths = null;
		packFormats = null;
	}

	static String contentType(int format)
	{
		return format == 2 ? "audio/x-wav" : "audio/midi";
	}

	private static int readU16(InputStream in) throws Exception
	{
		int lo = in.read();
		int hi = in.read();
		if ((lo | hi) < 0)
		{
			throw new java.io.EOFException();
		}
		return lo | (hi << 8);
	}

	/** The indices of v in ascending order of their values. */
	static int[] sortedIndices(int[] v)
	{
		int[] order = new int[v.length];
		for (int i = 0; i < v.length; i++)
		{
			int j = i;
			while (j > 0 && v[order[j - 1]] > v[i])
			{
				order[j] = order[j - 1];
				j--;
			}
			order[j] = i;
		}
		return order;
	}

	// ---- text tables ----

	static void loadTexts(String lang, int table)
	{
		loadTextFile(table, lang.substring(1) + "_" + table);
	}

	static void loadText(String lang, int table, int section)
	{
		loadTextFile(table, lang.substring(1) + "_" + table + "_" + section);
	}

	static void unloadText(String lang, int table)
	{
		int[] r = textRanges[table];
		if (r != null)
		{
			for (int i = r[0]; i < r[1]; i++)
			{
				texts[i] = null;
			}
			textRanges[table] = null;
		}
	}

	private static void loadTextFile(int table, String file)
	{
		try
		{
			InputStream in = Rng.class.getResourceAsStream("/" + file);
			int first = readU16(in);
			int count = readU16(in);
			if (first + count > texts.length)
			{
				String[] grown = new String[first + count];
				System.arraycopy(texts, 0, grown, 0, texts.length);
				texts = grown;
			}
			for (int i = 0; i < count; i++)
			{
				int len = readU16(in);
				char[] chars = new char[len];
				for (int c = 0; c < len; c++)
				{
					chars[c] = (char)in.read();
				}
				texts[first + i] = new String(chars);
			}
			in.close();
			textRanges[table] = new int[] { first, first + count };
		}
		catch (Exception e)
		{
			throw new RuntimeException("text " + file + ": " + e);
		}
	}

	/** The loaded string with this id, or null. */
	static String getText(int id)
	{
		return id >= 0 && id < texts.length ? texts[id] : null;
	}

	// ---- record store ----

	static byte[] loadRecord(String name)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(name, false);
			byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
			rs.closeRecordStore();
			return data;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	static void writeRecord(String name, byte[] data)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(name, true);
			try
			{
				if (rs.getNumRecords() == 0)
				{
					rs.addRecord(data, 0, data.length);
				}
				else
				{
					rs.setRecord(1, data, 0, data.length);
				}
			}
			finally
			{
				rs.closeRecordStore();
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException("record " + name + ": " + e);
		}
	}

	// ---- little-endian bytes ----

	static byte readByte(byte[] b, int off)
	{
		return b[off];
	}

	static short readShort(byte[] b, int off)
	{
		return (short)((b[off] & 0xFF) | (b[off + 1] << 8));
	}

	static int readInt(byte[] b, int off)
	{
		return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16) | (b[off + 3] << 24);
	}

	static void writeByte(byte[] b, int off, byte v)
	{
		b[off] = v;
	}

	static void writeShort(byte[] b, int off, short v)
	{
		b[off] = (byte)v;
		b[off + 1] = (byte)(v >> 8);
	}

	static void writeInt(byte[] b, int off, int v)
	{
		b[off] = (byte)v;
		b[off + 1] = (byte)(v >> 8);
		b[off + 2] = (byte)(v >> 16);
		b[off + 3] = (byte)(v >> 24);
	}

	// ---- numbers ----

	/** A random number from min up to but not including max; min when max is not above it. */
	static int range(int min, int max)
	{
		if (max <= min)
		{
			return min;
		}
		return min + (random.nextInt() & 0x7FFFFFFF) % (max - min);
	}

	static void setSeed(long seed)
	{
		random.setSeed(seed);
	}

	static int abs(int v)
	{
		return v < 0 ? -v : v;
	}

	static int toFixed(int v)
	{
		return v << 8;
	}

	static int fromFixed(int v)
	{
		return v >> 8;
	}

	// ---- drawing on the current graphics ----

	/** Sets the colour; the alpha byte is kept for fillTranslucentRect. */
	static void setColor(int argb)
	{
		color = argb;
		graphics.setColor(argb & 0xFFFFFF);
	}

	static int currentColor()
	{
		return graphics.getColor();
	}

	static void fillRect(int x, int y, int w, int h)
	{
		graphics.fillRect(x, y, w, h);
	}

	/** Fills with the colour's alpha. */
	static void fillTranslucentRect(int x, int y, int w, int h)
	{
		if (w <= 0 || h <= 0)
		{
			return;
		}
		int[] row = new int[w];
		for (int i = 0; i < w; i++)
		{
			row[i] = color;
		}
		for (int j = 0; j < h; j++)
		{
			graphics.drawRGB(row, 0, w, x, y + j, w, 1, true);
		}
	}

	static void drawRect(int x, int y, int w, int h)
	{
		graphics.drawRect(x, y, w, h);
	}

	static void drawLine(int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
	}

	static void setClip(int x, int y, int w, int h)
	{
		graphics.setClip(x, y, w, h);
	}

	static int clipX()
	{
		return graphics.getClipX();
	}

	static int clipY()
	{
		return graphics.getClipY();
	}

	static int clipWidth()
	{
		return graphics.getClipWidth();
	}

	static int clipHeight()
	{
		return graphics.getClipHeight();
	}

	// ---- device and text helpers ----

	static void vibrate(int ms)
	{
		if (display != null)
		{
			display.vibrate(ms);
		}
	}

	static void collectGarbage()
	{
		System.gc();
	}

	static int charCodeAt(String s, int i)
	{
		return s.charAt(i);
	}

	/** Whether the glyph font (PicFont) draws text; nothing loads one, so the bitmap fonts do. */
	static boolean isGlyphFontEnabled()
	{
		return false;
	}

	/** Characters the bitmap font keeps drawing while the glyph font is on. */
	static boolean isBitmapChar(char c)
	{
		return c < 128;
	}
}
