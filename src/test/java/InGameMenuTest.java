import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** Job: the in-game menu and interruption, ending a game, exiting, cheat codes. */
public class InGameMenuTest
{
	/**
	 * Calls a method of the game by a method handle: after some reflective calls of one Method,
	 * the JDK makes an accessor class that MicroEmulator's class loader refuses.
	 */
	static void call(Object target, Class cls, String name, int[] args) throws Throwable
	{
		Class[] types = new Class[args.length];
		Object[] values = new Object[args.length + 1];
		values[0] = target;
		for (int i = 0; i < args.length; i++)
		{
			types[i] = int.class;
			values[i + 1] = new Integer(args[i]);
		}
		Method m = cls.getDeclaredMethod(name, types);
		m.setAccessible(true);
		MethodHandles.lookup().unreflect(m).invokeWithArguments(values);
	}

	/** Waits until the game shows this state and menu page (screenState, -1 included). */
	static void until(GameDriver game, int state, int page) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		while (!(game.state() == state && (state < 0 || game.screen() == page)) && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		assertEquals(state + "/" + page, game.state() + "/" + (state < 0 ? page : game.screen()));
		Thread.sleep(150);
	}

	/** An interruption: the MIDlet paused and resumed the way MicroEmulator does it. */
	static void interrupt(GameDriver game) throws Throwable
	{
		call(game.midlet, MIDlet.class, "pauseApp", new int[0]);
		Thread.sleep(400);
		call(game.midlet, MIDlet.class, "startApp", new int[0]);
		Thread.sleep(400);
	}

	static Object field(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Every seat's chips, "," between seats. */
	static String chips(GameDriver game) throws Exception
	{
		Object[] seats = (Object[])field(game.get("Engine", "gameState"), "seats");
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < seats.length; i++)
		{
			b.append(seats[i] == null ? "-" : field(seats[i], "chips")).append(',');
		}
		return b.toString();
	}

	/** The move (Seat.mode) of the next rival to act; the player calls on his turns. */
	static int rivalMove(GameDriver game) throws Throwable
	{
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end)
		{
			Object table = game.get("Engine", "gameState");
			int seat = ((Number)field(table, "currentSeat")).intValue();
			// phase 8: the seat to act has decided (a rival's move is shown until phase 9)
			if (game.getInt("Engine", "phase") == 8 && seat != 0)
			{
				return ((Number)field(((Object[])field(table, "seats"))[seat], "mode")).intValue();
			}
			if (game.getInt("Engine", "phase") == 8 && seat == 0
					&& game.getInt("Engine", "stepState") == 0 && game.getInt("Engine", "eventId") == -1)
			{
				game.key(GameDriver.LEFT);
			}
			Thread.sleep(50);
		}
		return -1;
	}

	/** First run to the table of a quick game: language, sound, title, the name ABC, then play. */
	static GameDriver toTable() throws Throwable
	{
		GameDriver.wipeRecords();
		GameDriver game = GameDriver.toMenu(true, false);
		// Quick game asks the name first (page 64), then the settings (page 57)
		game.key(GameDriver.FIRE);
		game.waitFor(9, 12, 3000);
		for (int k = 0; k < 3; k++)
		{
			game.touch(80 + 70 * k, 290, 200, 200);
		}
		game.key(GameDriver.FIRE);
		game.key(GameDriver.LEFT_SOFT);
		game.waitFor(9, 6, 3000);
		game.key(GameDriver.FIRE);
		game.waitFor(9, 4, 3000);
		game.key(GameDriver.FIRE);
		long end = System.currentTimeMillis() + 15000;
		while (!(game.state() == 13 && game.getInt("Engine", "nextStep") >= 24) && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		game.key(GameDriver.FIRE);
		game.waitFor(16, -1, 5000);
		Thread.sleep(1000);
		return game;
	}

	@Test
	public void interruptionMenuEndGameExitAndCheat() throws Throwable
	{
		GameDriver game = toTable();

		// an interruption mid-hand freezes the table under the in-game menu (page 42)
		int phase = game.getInt("Engine", "phase");
		String chips = chips(game);
		interrupt(game);
		assertEquals(16, game.state());
		assertEquals(23, game.screen());
		assertTrue(((Boolean)game.get("Engine", "autoPlay")).booleanValue());
		// its first row resumes the same phase, chips unchanged
		game.key(GameDriver.FIRE);
		game.expect(Boolean.FALSE, d -> d.get("Engine", "autoPlay"));
		assertEquals(phase, game.getInt("Engine", "phase"));
		assertEquals(chips, chips(game));

		// the left soft key opens it too
		game.key(GameDriver.LEFT_SOFT);
		game.expect(23, GameDriver::screen);
		// cheat 35719 confirmed with '*' (typed on the sound row, where '5' only flips the sound)
		// sets the forced all-in that Seat.decideAction reads
		game.key(GameDriver.DOWN);
		assertFalse(((Boolean)game.get("Engine", "cheatAllIn")).booleanValue());
		int[] code = { '3', '5', '7', '1', '9', '*' };
		for (int i = 0; i < code.length; i++)
		{
			game.key(code[i]);
		}
		game.expect(Boolean.TRUE, d -> d.get("Engine", "cheatAllIn"));
		// back at the table (the intro closed with 19, no first-turn tutorial), the next rival to
		// move puts all his chips in
		game.key(GameDriver.UP);
		game.key(GameDriver.FIRE);
		((byte[])game.get("Engine", "flagBytes"))[710] = 1;
		game.key(GameDriver.RIGHT_SOFT);
		assertEquals("an AI seat's move is all-in", 5, rivalMove(game));
		// the fourth row ends the game: yes returns to the main menu
		game.key(GameDriver.LEFT_SOFT);
		game.expect(23, GameDriver::screen);
		game.key(GameDriver.DOWN);
		game.key(GameDriver.DOWN);
		game.key(GameDriver.DOWN);
		game.key(GameDriver.FIRE);
		game.waitFor(16, 47, 3000);
		game.key(GameDriver.UP);
		game.key(GameDriver.FIRE);
		game.waitFor(9, 0, 10000);
		Thread.sleep(500);

		// Exit (the last row) asks: no stays on the menu, yes ends the MIDlet through state 20
		game.key(GameDriver.UP);
		game.key(GameDriver.FIRE);
		until(game, 9, -1);
		game.key(GameDriver.FIRE);
		until(game, 9, 0);
		game.key(GameDriver.UP);
		game.key(GameDriver.FIRE);
		until(game, 9, -1);
		game.key(GameDriver.UP);
		game.key(GameDriver.FIRE);
		until(game, -1, -1);
		assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());

		// the saved data is kept: the next run knows the name
		game = new GameDriver().start();
		game.waitFor(5, -1, 15000);
		assertEquals("ABC", ((Object[])game.get("Engine", "actionLabels"))[0]);
		game.stop();
	}
}

