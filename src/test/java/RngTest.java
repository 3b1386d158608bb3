/*
 * Exercises the base class through Probe, the smallest concrete Rng, built once on a headless
 * 480x800 device with device codes -5 and 35 mapped to keys 5 and 17. Key tests call beginFrame
 * directly to step frames and start with clearKeys, because key state is static and shared across
 * tests. The other tests check pack reads with their format, text tables, record storage,
 * little-endian helpers, random ranges and index sorting.
 */
import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

/** The base class's rules that every screen rests on. */
public class RngTest
{
	static class Probe extends Rng
	{
		Probe() { super(null, null); }
		/**
		 * Frames are stepped by calling beginFrame, so runFrame does nothing.
		 */
		void runFrame() { }
	}

	static Probe probe;

	@BeforeClass
	public static void device()
	{
		org.microemu.app.Headless.main(new String[] { "--resizableDevice", "480", "800" });
		probe = new Probe();
		Rng.mapKey(true, -5, 5);
		Rng.mapKey(false, 35, 17);
	}

	@Test
	public void pressReleasedBeforeTheFrameStillShowsOnce()
	{
		Rng.clearKeys();
		probe.keyPressed(-5);
		probe.keyReleased(-5);
		// A press and release between frames still shows as pressed for one frame, then as
		// released for the next, then as neither.
		Rng.beginFrame();
		assertTrue(Rng.isKeyPressed(5));
		assertEquals(5, Rng.getKey());
		assertFalse(Rng.isKeyReleased(5));
		Rng.beginFrame();
		assertFalse(Rng.isKeyPressed(5));
		assertTrue(Rng.isKeyReleased(5));
		assertEquals(-1, Rng.getKey());
		Rng.beginFrame();
		assertFalse(Rng.isKeyReleased(5));
		assertFalse(Rng.isKeyHeld(5));
	}

	@Test
	public void heldKeyCountsAndRepeatsEveryFourthFrame()
	{
		Rng.clearKeys();
		probe.keyPressed(35);
		Rng.beginFrame();
		// A key reads -1 in its first held frame; after the six frames below it reads 7.
		assertEquals(-1, Rng.keyStates[17]);
		Rng.resetKeyRepeat();
		assertEquals(-1, Rng.getKey());
		boolean[] repeats = new boolean[6];
		for (int f = 0; f < 6; f++)
		{
			Rng.beginFrame();
			// n reports the repeat: false on the second of the six frames, true on the third.
			repeats[f] = Rng.n(17);
		}
		assertEquals(7, Rng.keyStates[17]);
		assertTrue(Rng.isKeyHeld(17));
		assertFalse(repeats[1]);
		assertTrue(repeats[2]);
		probe.keyReleased(35);
		Rng.beginFrame();
		assertTrue(Rng.isKeyReleased(17));
		assertEquals(0, Rng.keyStates[17]);
		// an unmapped code reaches no key
		probe.keyPressed(-99);
		Rng.beginFrame();
		assertEquals(-1, Rng.getKey());
	}

	@Test
	public void packEntryReadsBackWithItsFormat()
	{
		Rng.openPack("/99");
		byte[] midi = Rng.readEntry(1);
		// Entries read out of order; each read sets loadedFormat to that entry's format.
		assertEquals("MThd", new String(midi));
		assertEquals("audio/midi", Rng.contentType(Rng.loadedFormat));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Rng.readEntry(0));
		assertEquals(0, Rng.loadedFormat);
		Rng.closePack();
	}

	@Test
	public void textTableLoadsAndUnloads()
	{
		assertNull(Rng.getText(5));
		Rng.loadTexts("/ZZ", 2);
		assertEquals("first", Rng.getText(5));
		// Each stored byte becomes one char, so the two UTF-8 bytes of é come back as two chars.
		assertEquals("caf\u00c3\u00a9", Rng.getText(6));
		assertNull(Rng.getText(7));
		Rng.unloadText("/ZZ", 2);
		assertNull(Rng.getText(5));
	}

	@Test
	public void recordWritesAndReadsBack()
	{
		assertNull(Rng.loadRecord("rngtest"));
		Rng.writeRecord("rngtest", new byte[] { 7, 8 });
		// A second write replaces the record rather than adding to it.
		Rng.writeRecord("rngtest", new byte[] { 9 });
		assertArrayEquals(new byte[] { 9 }, Rng.loadRecord("rngtest"));
	}

	@Test
	public void littleEndianHelpers()
	{
		byte[] b = new byte[8];
		Rng.writeInt(b, 0, 0x12345678);
		Rng.writeShort(b, 4, (short)-2);
		Rng.writeByte(b, 6, (byte)-1);
		// The low byte is stored first.
		assertEquals(0x78, b[0]);
		assertEquals(0x12345678, Rng.readInt(b, 0));
		assertEquals(-2, Rng.readShort(b, 4));
		assertEquals(-1, Rng.readByte(b, 6));
		Rng.writeInt(b, 0, -5);
		assertEquals(-5, Rng.readInt(b, 0));
	}

	@Test
	public void rangeExcludesItsTopAndSortedIndicesOrder()
	{
		Rng.setSeed(1);
		for (int i = 0; i < 200; i++)
		{
			int r = Rng.range(3, 6);
			assertTrue(r >= 3 && r < 6);
		}
		// An empty range returns its bottom.
		assertEquals(4, Rng.range(4, 4));
		// Indices come back in ascending order of value: -1 at index 2, then 5 at index 0, then 9
		// at index 1.
		assertArrayEquals(new int[] { 2, 0, 1 }, Rng.sortedIndices(new int[] { 5, 9, -1 }));
	}
}
