/*
 * Starts a headless emulated 480x800 device, builds one Engine, then pushes every pack entry
 * through the program's own loaders: sprite packs into SpriteSheet, sounds into SoundPlayer,
 * tables into Seat and Table, scripts and counts through private Engine methods, and text tables
 * through Rng. The helper entries opens a pack and leaves it open, so later readEntry calls read
 * from it until closePack. The helper call reaches private Engine methods by reflection on the
 * shared engine.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

/** Every pack and text table the loading steps read loads through the program's own readers. */
public class ResourceTest
{
	/**
	 * Text-table paths, each loaded in full in textTablesHoldEveryLanguage.
	 */
	static final String[] LANGS = { "/EN", "/DE", "/FR", "/IT", "/ES", "/BR", "/PT" };
	static Engine engine;

	@BeforeClass
	public static void device()
	{
		// The emulator runs before the Engine is built, so the shared engine lives on this device.
		org.microemu.app.Headless.main(new String[] { "--resizableDevice", "480", "800" });
		engine = new Engine(null, null);
	}

	static int entries(String pack) throws Exception
	{
		Rng.openPack(pack);
		// packLengths holds one length per entry of the pack just opened, so its length is that
		// pack's entry count.
		Field f = Rng.class.getDeclaredField("packLengths");
		f.setAccessible(true);
		return ((int[])f.get(null)).length;
	}

	static Object call(String name, Class type, Object arg) throws Exception
	{
		// getDeclaredMethod finds private methods declared on Engine itself; an int parameter is
		// passed as an Integer, which invoke unboxes.
		Method m = Engine.class.getDeclaredMethod(name, new Class[] { type });
		m.setAccessible(true);
		return m.invoke(engine, new Object[] { arg });
	}

	@Test
	public void spritePacksLoadAsSheetsAndRemaps() throws Exception
	{
		String[] packs = { "/2", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/17" };
		for (int p = 0; p < packs.length; p++)
		{
			int n = entries(packs[p]);
			SpriteSheet sheet = null;
			for (int i = 0; i < n; i++)
			{
				byte[] data = Rng.readEntry(i);
				// In these packs only, later entries are frame orders for the last sheet built,
				// not new sheets; for example, entry 14 of /9 goes to order slot 14 % 5 = 4.
				boolean remap = packs[p].equals("/9") && i >= 13 || packs[p].equals("/10") && i >= 9;
				if (packs[p].equals("/2") && i == 5)
				{
					// Entry 5 of /2 is a character map for the sheet built from the entry before
					// it.
					sheet.setCharMap(data);
				}
				else if (remap)
				{
					sheet.setFrameOrder(i % 5, data);
				}
				else
				{
					sheet = new SpriteSheet();
					sheet.loadFrames(data, 0);
					sheet.createFrameImages(0, 0, -1, -1);
					assertTrue(packs[p] + " " + i, sheet.getFrameCount() > 0);
				}
			}
			Rng.closePack();
		}
	}

	@Test
	public void soundsTablesScriptsAndHandsLoad() throws Exception
	{
		SoundPlayer.initialize(24);
		for (int i = 0; i < 24; i++)
		{
			SoundPlayer.loadSound("/6", i);
		}
		// loadedFormat keeps the format of the last entry read.
		assertEquals(1, Rng.loadedFormat);
		Rng.openPack("/1");
		Seat.byteTable = Rng.readEntry(0);
		Rng.closePack();
		assertTrue(Rng.readInt(Seat.byteTable, 0) <= Seat.byteTable.length);
		for (int i = entries("/14") - 1; i >= 0; i--)
		{
			// The pack that entries left open is closed first, so parseTable runs with no pack
			// open.
			Rng.closePack();
			call("parseTable", int.class, new Integer(i));
		}
		int[] counters = new int[17];
		for (int i = entries("/16") - 1; i >= 0; i--)
		{
			Table.levelData = Rng.readEntry(i);
			// an entry without blind levels is a cash table's: its blinds are counters[9]/[10]
			counters[5] = Table.levelData[3] == 0 ? 1 : 0;
			Table t = new Table(counters);
			assertTrue(counters[5] == 1 || t.bigBlind > 0);
		}
		Rng.closePack();
		String[] scripts = { "/3", "/5" };
		for (int s = 0; s < scripts.length; s++)
		{
			for (int i = entries(scripts[s]) - 1; i >= 0; i--)
			{
				call("loadScripts", byte[].class, Rng.readEntry(i));
			}
			Rng.closePack();
		}
		for (int i = entries("/4") - 1; i >= 0; i--)
		{
			Rng.closePack();
			// Each /4 entry must count at least one item.
			assertTrue((((Integer)call("countEntries", int.class, new Integer(i))).intValue()) > 0);
		}
	}

	@Test
	public void textTablesHoldEveryLanguage() throws Exception
	{
		for (int l = 0; l < LANGS.length; l++)
		{
			// Loaded tables stay loaded together, so text 23 and text 541 are found after several
			// loads.
			Rng.loadTexts(LANGS[l], 4);
			assertNotNull(Rng.getText(12));
			Rng.loadTexts(LANGS[l], 0);
			Rng.loadTexts(LANGS[l], 3);
			Rng.loadTexts(LANGS[l], 2);
			assertNotNull(Rng.getText(23));
			assertNotNull(Rng.getText(541));
			for (int section = 6; section <= 21; section++)
			{
				// Table 1 is unloaded before each section loads into it, so text 543 must come
				// from the section just loaded, for each of sections 6 to 21.
				Rng.unloadText(LANGS[l], 1);
				Rng.loadText(LANGS[l], 1, section);
				assertNotNull(LANGS[l] + " " + section, Rng.getText(543));
			}
		}
	}
}
