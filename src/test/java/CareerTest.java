import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import static org.junit.Assert.*;

/**
 * Jobs: career (fees, buy-ins, bankroll), heads-up challenge, save and resume. The profile is set
 * up the quickest way: after a first run reaches the menu, the record bytes of the name (offsets
 * 9..16), the bankroll (card-data slot 1 at 21), the unlocked venues (slot 0 at 17) and the
 * stored settings (710..713) are written through the game's own record calls.
 */
public class CareerTest
{
	/** Venue bits of card-data slot 0: tournament rows 0 and 1, cash row 0 (layoutTable rows 0, 1). */
	static final int VENUES = 1 | 2 | 1 << 8;

	@Test
	public void cashBuyInLeavesTheBankrollAndTheChipsReturnSavedAcrossARestart() throws Exception
	{
		GameDriver game = profile(1000);
		// Career, the last venue (layoutTable row 1), its panel, the cash row, the buy-in page
		game.key(GameDriver.DOWN, GameDriver.FIRE).waitFor(9, 4, 5000);
		game.key(GameDriver.FIRE, GameDriver.DOWN, GameDriver.FIRE).waitFor(9, 41, 5000);
		assertEquals(50, game.getInt("Engine", "fadeStep"));
		// a tap moves one step (LEVEL_TABLE row 0 column 7), a held key speeds up and stops at the maximum
		game.key(GameDriver.RIGHT);
		game.expect(52, d -> d.getInt("Engine", "fadeStep"));
		hold(game, GameDriver.RIGHT, 1500);
		int held = game.getInt("Engine", "fadeStep");
		assertTrue("held " + held, held > 52 + 2 * 5);
		hold(game, GameDriver.RIGHT, 4000);
		game.expect(200, d -> d.getInt("Engine", "fadeStep"));
		game.key(GameDriver.LEFT);
		game.expect(198, d -> d.getInt("Engine", "fadeStep"));
		int buyIn = 198;
		game.key(GameDriver.FIRE);
		toTable(game);
		assertEquals(1000 - buyIn, bankroll(game));
		int chips = ((Number)field(seat(game, 0), "chips")).intValue();
		assertEquals(buyIn, chips);

		// in-game menu, leave the table (entry 4, text 343), yes
		game.key(GameDriver.LEFT_SOFT).waitFor(16, 23, 5000);
		game.key(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE).waitFor(16, 47, 5000);
		game.key(GameDriver.UP, GameDriver.FIRE);
		game.waitFor(9, -1, 10000);
		assertEquals(1000 - buyIn + chips, bankroll(game));
		game.stop();

		game = GameDriver.toMenu(false, false);
		assertEquals(1000 - buyIn + chips, bankroll(game));
		game.stop();
	}

	@Test
	public void aTournamentFeeIsTakenAndABankrollBelowItIsRefused() throws Exception
	{
		GameDriver game = profile(50);
		// venue row 1, tournament (costTable row 1, fee 100): refused with text 308. The refusing
		// fire is a tap (released at once, as a touch sends it): fire still held on the next frame
		// dismisses the hint (updateMessageTimer), which slow frames on a busy machine make likely.
		game.key(GameDriver.DOWN, GameDriver.FIRE).waitFor(9, 4, 5000);
		game.key(GameDriver.FIRE);
		hold(game, GameDriver.FIRE, 0);
		game.expect(Rng_text(game, 308), d -> d.get("Engine", "hintText"));
		assertEquals(9, game.state());
		assertEquals(50, bankroll(game));
		game.stop();

		game = profile(1000);
		game.key(GameDriver.DOWN, GameDriver.FIRE).waitFor(9, 4, 5000);
		game.key(GameDriver.FIRE, GameDriver.FIRE);
		toTable(game);
		assertEquals(900, bankroll(game));
		game.stop();
	}

	@Test
	public void aHandPausedMidwayResumesWithTheSameSeatsChipsAndDealer() throws Exception
	{
		GameDriver game = profile(1000);
		// venue row 0 (free tournament)
		game.key(GameDriver.DOWN, GameDriver.FIRE).waitFor(9, 4, 5000);
		game.key(GameDriver.LEFT);
		Thread.sleep(1000);
		game.key(GameDriver.FIRE, GameDriver.FIRE);
		toTable(game);
		// the hand starts and the rivals act
		game.key(GameDriver.RIGHT_SOFT);
		Object table = game.get("Engine", "gameState");
		String before = handStart(table);
		game.expect(Boolean.TRUE, d -> ((Number)field(table, "street")).intValue() >= 2); // the hand under way

		Method pause = game.midlet.getClass().getDeclaredMethod("pauseApp", new Class[0]);
		pause.setAccessible(true);
		pause.invoke(game.midlet, new Object[0]);
		Thread.sleep(300);

		// Career on the next start returns to the table and deals the same hand again
		game = GameDriver.toMenu(false, false);
		game.key(GameDriver.DOWN, GameDriver.FIRE);
		toTable(game);
		assertEquals(before, handStart(game.get("Engine", "gameState")));
		game.stop();
	}

	@Test
	public void headsUpMeetsTheShuffledOpponentsInOrder() throws Exception
	{
		GameDriver game = profile(1000);
		game.key(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE).waitFor(9, 45, 5000);
		game.key(GameDriver.FIRE);
		game.waitFor(13, -1, 5000);
		while (game.getInt("Engine", "nextStep") < 24)
		{
			Thread.sleep(50);
		}
		int[] order = (int[])game.get("Engine", "itemCounts");
		int seen = 0;
		for (int i = 0; i < 5; i++)
		{
			seen |= 1 << order[i];
		}
		assertEquals("a permutation of the five", 31, seen);
		int stage = game.getInt("Engine", "baseIndex");
		assertEquals(0, stage);
		Object rival = seat(game, 1);
		assertEquals(order[stage], ((Number)field(rival, "slot")).intValue());
		assertNull(seat(game, 2));
		assertNotNull("large portrait", ((Object[])game.get("Engine", "buttonSprites"))[order[stage]]);

		// the stage won (the rival's blind is his last chip, the player holds the better hand):
		// the next stage meets the next opponent of the order
		tutorialOff(game);
		game.key(GameDriver.FIRE).waitFor(16, -1, 5000);
		game.key(GameDriver.RIGHT_SOFT);
		waitTurn(game);
		rigWin(game);
		setChips(seat(game, 1), 0);
		playOut(game, 13);
		while (game.getInt("Engine", "nextStep") < 24)
		{
			Thread.sleep(50);
		}
		assertEquals(1, game.getInt("Engine", "baseIndex"));
		assertEquals(order[1], ((Number)field(seat(game, 1), "slot")).intValue());
		game.stop();
	}

	@Test
	public void aPlayedTournamentReturnsItsResultToTheBankrollAndTheStatsSavedAcrossARestart() throws Exception
	{
		GameDriver game = profile(1000);
		// venue row 1, tournament (fee 100)
		game.key(GameDriver.DOWN, GameDriver.FIRE).waitFor(9, 4, 5000);
		game.key(GameDriver.FIRE, GameDriver.FIRE);
		toTable(game);
		assertEquals(900, bankroll(game));
		tutorialOff(game);
		game.key(GameDriver.RIGHT_SOFT);
		// the player goes all-in with a few chips and quad kings against quad aces: out of the tournament
		Object table = game.get("Engine", "gameState");
		waitTurn(game);
		assertEquals("a graph point for the hand", 1, game.getInt("Engine", "globalTick"));
		rigLoss(game);
		setChips(seat(game, 0), 2 * ((Number)field(table, "bigBlind")).intValue());
		allIn(game);
		// the result pages, the stats and back to the menu
		playOut(game, 9);
		int prize = game.getInt("Engine", "bonus");
		assertEquals("career venues", 4, game.screen());
		int[] stats = ((int[][])game.get("Engine", "cardData"))[0];
		assertTrue("prize " + prize, prize >= 0);
		assertEquals(900 + prize, stats[1]);
		assertEquals("a point of the results graph", 1, stats[2]);
		assertTrue("best hand", stats[5] > 0);
		// the strip's first entry opens the stats: the best hands (page 31), the results graph (page 33)
		while (game.getInt("Engine", "selectedIndex") > 0)
		{
			game.key(GameDriver.LEFT);
			Thread.sleep(700);
		}
		game.key(GameDriver.FIRE, GameDriver.FIRE).waitFor(9, 35, 5000);
		game.key(GameDriver.RIGHT_SOFT, GameDriver.FIRE, GameDriver.DOWN, GameDriver.FIRE).waitFor(9, 34, 5000);
		game.stop();

		game = GameDriver.toMenu(false, false);
		int[] saved = ((int[][])game.get("Engine", "cardData"))[0];
		assertEquals(900 + prize, saved[1]);
		assertEquals(stats[23], saved[23]);
		assertEquals(stats[5], saved[5]);
		game.stop();
	}

	@Test
	public void aWonTournamentPaysFirstPlaceAndUnlocksItsVenuesSavedAcrossARestart() throws Exception
	{
		GameDriver game = profile(1000);
		game.key(GameDriver.DOWN, GameDriver.FIRE).waitFor(9, 4, 5000);
		game.key(GameDriver.FIRE, GameDriver.FIRE);
		toTable(game);
		tutorialOff(game);
		game.key(GameDriver.RIGHT_SOFT);
		// every rival is left without chips at the player's first turn, and the player holds the best hand
		waitTurn(game);
		rigWin(game);
		Object[] seats = (Object[])field(game.get("Engine", "gameState"), "seats");
		for (int i = 1; i < seats.length; i++)
		{
			if (seats[i] != null)
			{
				setChips(seats[i], 0);
			}
		}
		// costTable row 1: first place pays 300 and opens the venues of bits 2 and 9 (516), which
		// the result's second page announces
		int pages = playOut(game, 9);
		assertTrue("the new venue page", (pages & 1 << 2) != 0);
		assertEquals("career venues", 4, game.screen());
		assertEquals(VENUES | 516, ((int[][])game.get("Engine", "cardData"))[0][0]);
		assertEquals(900 + 300, bankroll(game));
		game.stop();

		game = GameDriver.toMenu(false, false);
		assertEquals(VENUES | 516, ((int[][])game.get("Engine", "cardData"))[0][0]);
		assertEquals(900 + 300, bankroll(game));
		game.stop();
	}

	@Test
	public void aLostHeadsUpStageEndsTheChallengeAndTheLastStageWonEndsOnItsPage() throws Exception
	{
		GameDriver game = profile(1000);
		game.key(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE).waitFor(9, 45, 5000);
		game.key(GameDriver.FIRE);
		toTable(game);
		tutorialOff(game);
		game.key(GameDriver.RIGHT_SOFT);
		waitTurn(game);
		rigLoss(game);
		setChips(seat(game, 0), 2 * ((Number)field(game.get("Engine", "gameState"), "bigBlind")).intValue());
		allIn(game);
		playOut(game, 9);
		assertEquals("the lost challenge (no further attempt)", 14, game.getInt("Engine", "phase"));
		assertEquals("the heads-up page", 45, game.screen());

		// a new start meets a new order from the first stage; here it is made the fifth and last
		game.key(GameDriver.FIRE);
		toTable(game);
		assertEquals(0, game.getInt("Engine", "baseIndex"));
		Field stage = game.type("Engine").getDeclaredField("baseIndex");
		stage.setAccessible(true);
		stage.setInt(game.engine, 4);
		game.key(GameDriver.RIGHT_SOFT);
		waitTurn(game);
		rigWin(game);
		setChips(seat(game, 1), 0);
		playOut(game, 9);
		assertEquals("the challenge's last page (84)", 46, game.screen());
		game.key(GameDriver.FIRE).waitFor(9, 0, 5000);
		game.stop();
	}

	// ---- helpers ----

	/** A new phone with a profile: name, bankroll, two venues, stored settings; at the main menu. */
	static GameDriver profile(int bankroll) throws Exception
	{
		GameDriver.wipeRecords();
		GameDriver game = GameDriver.toMenu(true, false);
		game.stop();
		byte[] r = (byte[])call(game, "Rng", "loadRecord", new Class[] { String.class }, new Object[] { "GL_POKER2008" });
		byte[] name = "TESTER".getBytes();
		System.arraycopy(name, 0, r, 9, name.length);
		writeInt(game, r, 17, VENUES);
		writeInt(game, r, 21, bankroll);
		for (int slot = 23; slot < 28; slot++)
		{
			writeInt(game, r, 17 + 4 * slot, -1);
		}
		r[4] = 0;
		r[710] = 1;
		r[713] = 5;
		call(game, "Rng", "writeRecord", new Class[] { String.class, byte[].class }, new Object[] { "GL_POKER2008", r });
		game = GameDriver.toMenu(false, false);
		return game;
	}

	static void hold(GameDriver game, int code, long ms) throws Exception
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess(game.midlet).getDisplayAccess();
		display.keyPressed(code);
		Thread.sleep(ms);
		display.keyReleased(code);
		Thread.sleep(250);
	}

	/** Waits for the table to load, then leaves the loading page for the table. */
	static void toTable(GameDriver game) throws Exception
	{
		game.waitFor(13, -1, 5000);
		long end = System.currentTimeMillis() + 20000;
		while (game.getInt("Engine", "nextStep") < 24 && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		game.key(GameDriver.FIRE).waitFor(16, -1, 5000);
	}

	static int bankroll(GameDriver game) throws Exception
	{
		return ((int[][])game.get("Engine", "cardData"))[0][1];
	}

	static Object seat(GameDriver game, int i) throws Exception
	{
		return ((Object[])field(game.get("Engine", "gameState"), "seats"))[i];
	}

	/** Once the hand is dealt: the dealer, and each seat's kind, name and chips at the start of the hand. */
	static String handStart(Object table) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		while (((Number)field(table, "street")).intValue() < 1 && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		StringBuffer b = new StringBuffer("dealer " + field(table, "dealer") + " ");
		int[] totals = (int[])field(table, "seatTotals");
		Object[] seats = (Object[])field(table, "seats");
		for (int i = 0; i < seats.length; i++)
		{
			b.append(i).append(':');
			if (seats[i] != null)
			{
				b.append(field(seats[i], "slot")).append('/').append(field(seats[i], "name")).append('/').append(totals[i]);
			}
			b.append(' ');
		}
		return b.toString();
	}

	/** Waits for the player's first turn of a hand (rivals' animations skipped with right). */
	static void waitTurn(GameDriver game) throws Exception
	{
		Object table = game.get("Engine", "gameState");
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end)
		{
			int phase = game.getInt("Engine", "phase");
			int seat = ((Number)field(table, "currentSeat")).intValue();
			if (phase == 8 && seat == 0 && game.getInt("Engine", "stepState") == 0 && game.getInt("Engine", "eventId") == -1)
			{
				return;
			}
			if (phase == 9 && seat != 0 || phase == 12)
			{
				game.key(GameDriver.RIGHT);
			}
			Thread.sleep(50);
		}
		fail("no turn of the player; phase " + game.getInt("Engine", "phase") + " state " + game.state());
	}

	/** The player holds two aces, seat 1 two kings, the board two more of each. */
	static void rigWin(GameDriver game) throws Exception
	{
		rigLoss(game);
		Object[] hole = (Object[])field(seat(game, 0), "cards");
		int[] mask = (int[])field(seat(game, 0), "suitMask");
		Object[] rivalHole = (Object[])field(seat(game, 1), "cards");
		int[] rivalMask = (int[])field(seat(game, 1), "suitMask");
		for (int k = 0; k < 4; k++)
		{
			int m = mask[k];
			mask[k] = rivalMask[k];
			rivalMask[k] = m;
			if (k < 2)
			{
				Object c = hole[k];
				hole[k] = rivalHole[k];
				rivalHole[k] = c;
			}
		}
	}

	/** At the player's turn: all in (up until the confirmation, then fire). */
	static void allIn(GameDriver game) throws Exception
	{
		game.key(GameDriver.UP);
		game.expect(2, d -> d.getInt("Engine", "stepState"));
		if (!((Boolean)game.get("Engine", "confirming")).booleanValue())
		{
			game.key(GameDriver.UP);
		}
		game.key(GameDriver.FIRE);
	}

	/**
	 * Plays on (checking or calling, skipping the rivals' animations) and presses through the
	 * result pages until the screen state is until (9, the menus; 13, the next heads-up stage
	 * loading, whose venue strip on the way runs by itself); returns the result pages seen (bit
	 * per Engine.lives).
	 */
	static int playOut(GameDriver game, int until) throws Exception
	{
		int pages = 0;
		long end = System.currentTimeMillis() + 90000;
		while (game.state() != until && System.currentTimeMillis() < end)
		{
			int phase = game.getInt("Engine", "phase");
			if (game.state() == 16 && phase == 8)
			{
				game.key(GameDriver.LEFT);
			}
			else if (game.state() == 16 && (phase == 9 || phase == 12))
			{
				game.key(GameDriver.RIGHT);
			}
			else if ((game.state() != 16 || phase >= 13) && (game.state() != 9 || game.screen() != 4))
			{
				pages |= game.state() == 16 ? 1 << game.getInt("Engine", "lives") : 0;
				game.key(GameDriver.FIRE);
			}
			Thread.sleep(100);
		}
		game.waitFor(until, -1, 5000);
		Thread.sleep(500);
		return pages;
	}

	/** The first-turn tutorial pages belong to another job. */
	static void tutorialOff(GameDriver game) throws Exception
	{
		Field tutorial = game.type("Engine").getDeclaredField("autoScroll2");
		tutorial.setAccessible(true);
		tutorial.setBoolean(null, true);
	}

	/** The player holds two kings, seat 1 two aces, the board two more of each. */
	static void rigLoss(GameDriver game) throws Exception
	{
		Object table = game.get("Engine", "gameState");
		int[][] hole = { { 11, 0, 11, 1 }, { 12, 0, 12, 1 } };
		int[] board = { 11, 2, 11, 3, 12, 2, 12, 3, 0, 1 };
		java.lang.reflect.Constructor c = game.type("Card").getDeclaredConstructor(new Class[] { byte.class, byte.class });
		c.setAccessible(true);
		for (int s = 0; s < 2; s++)
		{
			Object[] cards = (Object[])field(seat(game, s), "cards");
			int[] mask = (int[])field(seat(game, s), "suitMask");
			for (int k = 0; k < 4; k++)
			{
				mask[k] = 0;
			}
			for (int k = 0; k < 2; k++)
			{
				cards[k] = c.newInstance(new Object[] { new Byte((byte)hole[s][2 * k]), new Byte((byte)hole[s][2 * k + 1]) });
				mask[hole[s][2 * k + 1]] |= 1 << hole[s][2 * k];
			}
		}
		Object[] deck = (Object[])field(table, "deck");
		int next = ((Number)field(table, "nextCard")).intValue();
		for (int k = 0; k < 5; k++)
		{
			deck[next + k] = c.newInstance(new Object[] { new Byte((byte)board[2 * k]), new Byte((byte)board[2 * k + 1]) });
		}
	}

	static void setChips(Object seat, int chips) throws Exception
	{
		Field f = seat.getClass().getDeclaredField("chips");
		f.setAccessible(true);
		f.setInt(seat, chips);
	}

	static String Rng_text(GameDriver game, int id) throws Exception
	{
		return (String)call(game, "Rng", "getText", new Class[] { int.class }, new Object[] { new Integer(id) });
	}

	static void writeInt(GameDriver game, byte[] r, int off, int v) throws Exception
	{
		call(game, "Rng", "writeInt", new Class[] { byte[].class, int.class, int.class }, new Object[] { r, new Integer(off), new Integer(v) });
	}

	static Object field(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static Object call(GameDriver game, String cls, String name, Class[] types, Object[] args) throws Exception
	{
		Method m = game.type(cls).getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : game.engine, args);
	}
}
