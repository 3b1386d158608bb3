import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import static org.junit.Assert.*;

/**
 * Job: a quick game from the main menu, the loading, the hand and the player's betting turn by
 * keys, the showdown and the rebuy. Where a real deal is random, the test sets seats, stacks or
 * cards in the running game's Table (heads-up, chosen cards) and plays on by keys.
 */
public class QuickGameTest
{
	GameDriver game;
	MethodHandle press, release;

	@After
	public void stop() throws Exception
	{
		if (game != null)
		{
			game.stop();
		}
	}

	@Test
	public void playerCallsRaisesAndFoldsByKeysAndARaiseAboveTheStackIsCappedAtAllIn() throws Throwable
	{
		// the second stakes value (50/100) deals at its blinds, whatever the difficulty row picks
		startQuickGame(false, 1);
		assertEquals(50, tableInt("smallBlind"));
		assertEquals(100, tableInt("bigBlind"));

		// call (left): the player matches the bet, and no chip appears or vanishes
		waitTurn();
		int total = total();
		tap(GameDriver.LEFT);
		waitActed();
		assertEquals(total, total());
		assertEquals(tableInt("currentBet"), seatInt(0, "spent"));

		// raise (right opens the panel, right adds a step, 5 confirms): more than the bet was
		waitTurn();
		total = total();
		int bet = tableInt("currentBet");
		tap(GameDriver.RIGHT);
		tap(GameDriver.RIGHT);
		tap(GameDriver.FIRE);
		waitActed();
		assertEquals(total, total());
		assertTrue(seatInt(0, "spent") > bet);
		assertEquals(tableInt("currentBet"), seatInt(0, "spent"));

		// fold (down; when the check was free the prompt asks, up selects yes, 5 accepts)
		waitTurn();
		total = total();
		tap(GameDriver.DOWN);
		accept(3);
		waitActed();
		assertEquals(total, total());
		assertFalse(inHand(0));

		// a raise pushed past the stack stops at all the chips: the player is all-in
		waitTurn();
		int chips = tableInt("currentBet") - seatInt(0, "spent") + tableInt("minRaise") + 2 * tableInt("smallBlind");
		setSeatInt(0, "chips", chips);
		total = total();
		tap(GameDriver.RIGHT);
		for (int i = 0; i < 5; i++)
		{
			tap(GameDriver.RIGHT);
		}
		game.expect(chips, d -> seatInt(0, "amount"));
		tap(GameDriver.FIRE);
		waitActed();
		assertEquals("phase " + game.getInt("Engine", "phase") + " pot " + tableInt("pot"), total, total());
		assertEquals(0, seatInt(0, "chips"));
		assertEquals(5, seatInt(0, "mode"));
	}

	@Test
	public void showdownPaysTheBestHandSplitsATieAndARebuyDealsAgain() throws Throwable
	{
		startQuickGame(true, 0);

		// quad aces against quad kings and two pair: the whole pot goes to the player
		int[] paid = playToShowdown(new int[][] { { 12, 1, 12, 0 }, { 11, 2, 11, 3 }, { 10, 2, 10, 3 } },
				new int[] { 12, 3, 12, 2, 11, 1, 11, 0, 0, 3 });
		assertTrue(paid[0] > 0);
		assertEquals(0, paid[1] + paid[2]);
		assertTrue(seatMarked(0));
		assertFalse(seatMarked(1) || seatMarked(2));

		// everyone plays the straight on the board: the seats still in share the pot equally
		// (two of them: each gets half)
		paid = playToShowdown(new int[][] { { 0, 0, 1, 1 }, { 0, 2, 1, 3 }, { 2, 2, 3, 1 } },
				new int[] { 8, 3, 9, 2, 10, 1, 11, 0, 12, 3 });
		int share = paid[0];
		assertTrue(share > 0);
		for (int i = 1; i < 3; i++)
		{
			assertEquals(inHand(i), seatMarked(i));
			assertTrue(inHand(i) ? Math.abs(paid[i] - share) < 3 : paid[i] == 0);
		}

		// a rival's all-in for more than the player holds: call (left) asks to confirm, yes puts
		// every chip in, and the hand runs to its showdown with no chip appearing or vanishing
		setSeatInt(0, "chips", 100 * tableInt("bigBlind"));
		field("Engine", "cheatAllIn").setBoolean(null, true);
		waitTurn(true);
		rig(new int[][] { { 12, 1, 12, 0 }, { 11, 2, 11, 3 }, { 10, 2, 10, 3 } }, new int[] { 12, 3, 12, 2, 11, 1, 11, 0, 0, 3 });
		while (tableInt("currentBet") - seatInt(0, "spent") < seatInt(0, "chips"))
		{
			tap(GameDriver.LEFT);
			accept(4); // a call of more than half the chips asks too
			waitTurn();
		}
		int total = total();
		tap(GameDriver.LEFT);
		assertTrue(accept(4));
		waitActed();
		assertEquals(0, seatInt(0, "chips"));
		field("Engine", "cheatAllIn").setBoolean(null, false);
		waitPhase(12, 60000);
		assertTrue(((Boolean) tableField("showdown")).booleanValue());
		assertEquals(total, total());

		// the player goes all-in with a few chips and loses them: the rebuy adds 100 big blinds
		// and the next hand is dealt
		waitTurn(true);
		rig(new int[][] { { 5, 3, 0, 2 }, { 12, 0, 12, 1 }, { 10, 2, 10, 3 } }, new int[] { 12, 3, 12, 2, 11, 1, 11, 0, 1, 2 });
		setSeatInt(0, "chips", 2 * tableInt("bigBlind"));
		tap(GameDriver.UP);
		assertTrue(accept(2));
		waitPhase(15, 60000);
		// the rebuy prompt: the player has no chips (and no longer a seat at the table)
		assertEquals(0, field("Seat", "chips").getInt(game.get("Engine", "player")));
		if (!((Boolean) game.get("Engine", "confirming")).booleanValue())
		{
			tap(GameDriver.UP);
		}
		int bigBlind = tableInt("bigBlind");
		tap(GameDriver.FIRE);
		waitTurn();
		assertEquals(100 * bigBlind, seatInt(0, "chips") + seatInt(0, "spent"));
		assertNotNull(((Object[]) seatField(0, "cards"))[1]);
	}

	@Test
	public void withTwoSeatsLeftTheTableReloadsHeadsUpAndDealsTheNextHand() throws Throwable
	{
		// another stakes value (100/200) gives other blinds
		startQuickGame(true, 2);
		assertEquals(200, tableInt("bigBlind"));

		// seat 2 has nothing left behind its bet and loses the showdown to the player's quad aces
		waitTurn(true);
		rig(new int[][] { { 12, 1, 12, 0 }, { 11, 2, 11, 3 }, { 0, 2, 1, 3 } }, new int[] { 12, 3, 12, 2, 11, 1, 11, 0, 5, 3 });
		setSeatInt(2, "chips", 0);
		waitPhase(12, 60000);
		// the table reloads (state 13) in the heads-up layout, the rival in seat 1
		game.waitFor(13, -1, 30000);
		long end = System.currentTimeMillis() + 20000;
		while (game.getInt("Engine", "nextStep") < 24 && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		tap(GameDriver.FIRE);
		game.waitFor(16, -1, 5000);
		assertTrue(((Boolean) tableField("largeLayout")).booleanValue());
		assertNull(((Object[]) tableField("seats"))[2]);
		tap(GameDriver.RIGHT_SOFT);
		waitTurn();
		assertNotNull(((Object[]) seatField(1, "cards"))[1]);
	}

	@Test
	public void theLessonSuggestedOnThePlayersTurnIsTheOneItOpens() throws Throwable
	{
		startQuickGame(true, 0);
		// suggestion 12, lesson 2 of the academy's first group, shows on the player's first turn
		waitTurn();
		game.expect(Boolean.TRUE, d -> field("Table", "slideRequested").get(null));
		assertEquals(12, game.getInt("Engine", "currentLevel"));
		// 19 slides its panel in; its first choice, 5, opens the lesson
		tap(GameDriver.RIGHT_SOFT);
		game.expect(21, d -> d.getInt("Engine", "phase"));
		tap(GameDriver.FIRE);
		game.waitFor(34, -1, 15000);
		assertEquals(0, game.getInt("Engine", "worldIndex"));
		assertEquals(1, game.getInt("Engine", "levelIndex"));
	}

	// ---- driving the game ----

	/**
	 * Main menu, quick game page (cash table at the stakes value given), venue map, loading, the
	 * table, whose blinds are those the loading set in counters[9] and counters[10].
	 */
	void startQuickGame(boolean headsUp, int stakes) throws Throwable
	{
		GameDriver.wipeRecords();
		game = GameDriver.toMenu(true, false);
		// the profile (name, avatar) and the first-turn tutorial pages belong to other jobs
		((String[]) game.get("Engine", "actionLabels"))[0] = "Tester";
		((byte[]) game.get("Engine", "flagBytes"))[710] = 1;
		field("Engine", "autoScroll2").setBoolean(null, true);
		tap(GameDriver.FIRE);
		game.waitFor(9, 6, 3000);
		// row 1: the game type (right: cash), then 5 on a value row opens the venue map
		tap(GameDriver.DOWN);
		tap(GameDriver.RIGHT);
		int[] counters = (int[]) game.get("Engine", "counters");
		game.expect(1, d -> counters[5]);
		tap(GameDriver.DOWN);
		for (int i = 0; i < stakes; i++)
		{
			tap(GameDriver.RIGHT);
		}
		game.expect(stakes, d -> counters[7]);
		tap(GameDriver.FIRE);
		game.waitFor(9, 4, 3000);
		tap(GameDriver.RIGHT);
		game.expect(2, d -> d.getInt("Engine", "selectedIndex"));
		// 5 counts once the cursor has glided onto the venue
		Thread.sleep(600);
		tap(GameDriver.FIRE);
		game.waitFor(13, -1, 3000);
		long end = System.currentTimeMillis() + 20000;
		while (game.getInt("Engine", "nextStep") < 24 && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		assertEquals(1, counters[0]);
		tap(GameDriver.FIRE);
		game.waitFor(16, -1, 5000);
		assertEquals(counters[9], tableInt("smallBlind"));
		assertEquals(counters[10], tableInt("bigBlind"));
		if (headsUp)
		{
			// two rivals, all with stacks no hand can empty
			Object[] seats = (Object[]) tableField("seats");
			byte[] types = (byte[]) tableField("seatTypes");
			for (int i = 3; i < seats.length; i++)
			{
				seats[i] = null;
				types[i] = -1;
			}
			for (int i = 0; i < 3; i++)
			{
				setSeatInt(i, "chips", 1000000);
			}
		}
		// the welcome banner and the rivals' introductions: 19 closes them
		tap(GameDriver.RIGHT_SOFT);
	}

	/** Waits for the player's turn; the AI seats' animations are skipped with right. */
	void waitTurn() throws Throwable
	{
		waitTurn(false);
	}

	void waitTurn(boolean preflop) throws Throwable
	{
		long end = System.currentTimeMillis() + 90000;
		while (System.currentTimeMillis() < end)
		{
			int phase = game.getInt("Engine", "phase");
			int seat = tableInt("currentSeat");
			if (phase == 8 && seat == 0 && game.getInt("Engine", "stepState") == 0 && game.getInt("Engine", "eventId") == -1
					&& (!preflop || tableInt("street") == 2))
			{
				return;
			}
			if (phase == 9 && seat != 0 || phase == 12)
			{
				tap(GameDriver.RIGHT);
			}
			Thread.sleep(50);
		}
		fail("no turn of the player; phase " + game.getInt("Engine", "phase"));
	}

	/** Waits until the player's prompt step opens or his action is taken at once; says whether the prompt opened. */
	boolean prompted(int step) throws Exception
	{
		game.until(d -> d.getInt("Engine", "stepState") == step || d.getInt("Engine", "phase") != 8, Boolean.TRUE, true);
		return game.getInt("Engine", "stepState") == step;
	}

	/** Answers yes (up selects it, 5 accepts) if the player's prompt step opens; says whether it did. */
	boolean accept(int step) throws Throwable
	{
		if (!prompted(step))
		{
			return false;
		}
		if (!((Boolean) game.get("Engine", "confirming")).booleanValue())
		{
			tap(GameDriver.UP);
		}
		tap(GameDriver.FIRE);
		return true;
	}

	/** Waits until the player's action has been taken (the table moves on from phase 8). */
	void waitActed() throws Throwable
	{
		long end = System.currentTimeMillis() + 5000;
		while (game.getInt("Engine", "phase") == 8 && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		assertTrue(game.getInt("Engine", "phase") != 8);
	}

	void waitPhase(int phase, long ms) throws Throwable
	{
		long end = System.currentTimeMillis() + ms;
		while (game.getInt("Engine", "phase") != phase && System.currentTimeMillis() < end)
		{
			int p = game.getInt("Engine", "phase");
			if (p == 9 && tableInt("currentSeat") != 0)
			{
				tap(GameDriver.RIGHT);
			}
			else if (p == 8 && tableInt("currentSeat") == 0 && game.getInt("Engine", "stepState") == 0
					&& game.getInt("Engine", "eventId") == -1)
			{
				tap(GameDriver.LEFT);
			}
			Thread.sleep(50);
		}
		assertEquals(phase, game.getInt("Engine", "phase"));
	}

	/**
	 * Deals the chosen cards at the player's first turn of a hand and checks or calls to the
	 * showdown (a hand the rival folds is played again); returns what settleRound paid each seat.
	 */
	int[] playToShowdown(int[][] hole, int[] board) throws Throwable
	{
		for (int hand = 0; hand < 4; hand++)
		{
			waitTurn(true);
			rig(hole, board);
			int total = total();
			waitPhase(12, 60000);
			assertEquals(total, total());
			if (((Boolean) tableField("showdown")).booleanValue())
			{
				int[] winnings = (int[]) tableField("winnings");
				return new int[] { winnings[0], winnings[1], winnings[2] };
			}
		}
		fail("the rival never went to the showdown");
		return null;
	}

	/** Gives seats 0 to 2 the hole cards (rank, suit pairs) and puts the board next in the deck. */
	void rig(int[][] hole, int[] board) throws Throwable
	{
		Class card = game.type("Card");
		java.lang.reflect.Constructor c = card.getDeclaredConstructor(new Class[] { byte.class, byte.class });
		c.setAccessible(true);
		MethodHandle make = MethodHandles.lookup().unreflectConstructor(c);
		for (int s = 0; s < hole.length; s++)
		{
			Object[] cards = (Object[]) seatField(s, "cards");
			int[] mask = (int[]) seatField(s, "suitMask");
			for (int k = 0; k < 4; k++)
			{
				mask[k] = 0;
			}
			for (int k = 0; k < 2; k++)
			{
				cards[k] = make.invoke((byte) hole[s][2 * k], (byte) hole[s][2 * k + 1]);
				mask[hole[s][2 * k + 1]] |= 1 << hole[s][2 * k];
			}
		}
		Object[] deck = (Object[]) tableField("deck");
		int next = tableInt("nextCard");
		for (int k = 0; k < 5; k++)
		{
			deck[next + k] = make.invoke((byte) board[2 * k], (byte) board[2 * k + 1]);
		}
	}

	/** Presses and releases a key within one frame (a longer hold of 5 would peek at the cards). */
	void tap(int code) throws Throwable
	{
		if (press == null)
		{
			Method p = game.type("Rng").getDeclaredMethod("keyPressed", new Class[] { int.class });
			Method r = game.type("Rng").getDeclaredMethod("keyReleased", new Class[] { int.class });
			p.setAccessible(true);
			r.setAccessible(true);
			press = MethodHandles.lookup().unreflect(p);
			release = MethodHandles.lookup().unreflect(r);
		}
		press.invoke(game.engine, code);
		release.invoke(game.engine, code);
		Thread.sleep(200);
	}

	// ---- reading the table ----

	/** The chips of every seat and the pot (once settled, the pot is in the winners' chips). */
	int total() throws Throwable
	{
		Object[] seats = (Object[]) tableField("seats");
		int sum = ((Boolean) tableField("settled")).booleanValue() ? 0 : tableInt("pot");
		for (int i = 0; i < seats.length; i++)
		{
			if (seats[i] != null)
			{
				sum += seatInt(i, "chips");
			}
		}
		return sum;
	}

	Field field(String cls, String name) throws Exception
	{
		Field f = game.type(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	Object tableField(String name) throws Exception
	{
		return field("Table", name).get(game.get("Engine", "gameState"));
	}

	int tableInt(String name) throws Exception
	{
		return ((Number) tableField(name)).intValue();
	}

	Object seatField(int seat, String name) throws Exception
	{
		return field("Seat", name).get(((Object[]) tableField("seats"))[seat]);
	}

	int seatInt(int seat, String name) throws Exception
	{
		return ((Number) seatField(seat, name)).intValue();
	}

	void setSeatInt(int seat, String name, int value) throws Exception
	{
		field("Seat", name).setInt(((Object[]) tableField("seats"))[seat], value);
	}

	boolean seatMarked(int seat) throws Exception
	{
		return (seatInt(seat, "flags") & 0x10) != 0;
	}

	boolean inHand(int seat) throws Exception
	{
		Method m = game.type("Table").getDeclaredMethod("isInHand", new Class[] { int.class });
		m.setAccessible(true);
		return ((Boolean) m.invoke(game.get("Engine", "gameState"), new Object[] { new Integer(seat) })).booleanValue();
	}
}
