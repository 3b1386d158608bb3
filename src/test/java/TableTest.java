import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

/** The card rules, and one betting round driven through Table and Seat the way Engine drives it. */
public class TableTest
{
	@BeforeClass
	public static void device()
	{
		org.microemu.app.Headless.main(new String[] { "--resizableDevice", "480", "800" });
		Rng.openPack("/16");
		Table.levelData = Rng.readEntry(3);
		Rng.closePack();
		// the smallest AI table (no rows) and the holding weights, as Engine's loading steps set them
		Seat.byteTable = new byte[36];
		Seat.tableStart = Seat.tableEnd = Seat.tableOffset = 8;
		Seat.costTable = new int[13][13];
		for (int i = 0; i < 13; i++)
			for (int j = 0; j < 13; j++)
				Seat.costTable[i][j] = Table.weights[i][j] * 100;
	}

	/** "As Kd ..." as the four suit masks Table.evaluate reads. */
	static int[] hand(String cards)
	{
		int[] mask = new int[4];
		for (int i = 0; i < cards.length(); i += 3)
			mask["shdc".indexOf(cards.charAt(i + 1))] |= 1 << "23456789TJQKA".indexOf(cards.charAt(i));
		return mask;
	}

	static int group(String cards, int[] ranks)
	{
		return Table.evaluate(hand(cards), ranks, new int[5]);
	}

	@Test
	public void groupsRiseFromHighCardToStraightFlush()
	{
		String[] hands = {
			"2s 5h 9d Jc Kc 3h 7s", "2s 2h 9d Jc Kc 4h 7s", "2s 2h 9d 9c Kc 4h 7s", "2s 2h 2d 9c Kc 4h 7s",
			"5s 6h 7d 8c 9c Kh 2s", "2h 5h 9h Jh Kh 3s 7s", "2s 2h 2d 9c 9h 4h 7s", "2s 2h 2d 2c 9h 4h 7s",
			"5h 6h 7h 8h 9h Kc 2s", "Th Jh Qh Kh Ah 2c 3s" };
		for (int g = 0; g < hands.length; g++)
		{
			assertEquals(hands[g], g + 1, group(hands[g], new int[5]));
			if (g > 0)
				assertTrue(Table.compareRank(g + 1, g) > 0);
		}
		// the ace plays low in the wheel, which loses to a six-high straight
		int[] wheel = new int[5], six = new int[5];
		assertEquals(5, group("As 2h 3d 4c 5c 9h Jd", wheel));
		assertEquals(5, group("6s 2h 3d 4c 5c 9h Jd", six));
		assertTrue(Table.compareKickers(wheel, six, 5) < 0);
	}

	@Test
	public void kickersBreakTies()
	{
		int[] a = new int[5], b = new int[5];
		assertEquals(2, group("Ks Kh Ad 9c 7s 4h 2d", a));
		assertEquals(2, group("Kd Kc Qd 9c 7s 4h 2d", b));
		assertTrue(Table.compareKickers(a, b, 2) > 0);
		assertTrue(Table.compareKickers(b, a, 2) < 0);
		// the board plays for both: a split
		assertEquals(5, group("Ts Jh Qd Kc As 2h 3d", a));
		assertEquals(5, group("Ts Jh Qd Kc As 4s 4d", b));
		assertEquals(0, Table.compareKickers(a, b, 5));
		// two pair decided by the fifth card
		assertEquals(3, group("9s 9h 5d 5c Ks 2h 3d", a));
		assertEquals(3, group("9d 9c 5s 5h Qs 2h 3d", b));
		assertTrue(Table.compareKickers(a, b, 3) > 0);
	}

	@Test
	public void bestFiveOfSeven()
	{
		int[] ranks = new int[5], suits = new int[5];
		// trips and a flush in seven cards: the flush, its five highest spades
		assertEquals(6, Table.evaluate(hand("As Ks Qs Js 7s 9h 9d"), ranks, suits));
		assertArrayEquals(new int[] { 12, 11, 10, 9, 5 }, ranks);
		assertArrayEquals(new int[] { 0, 0, 0, 0, 0 }, suits);
		// two trips: the higher three with a pair of the lower
		assertEquals(7, Table.evaluate(hand("9s 9h 9d 4s 4h 4d Kc"), ranks, suits));
		assertArrayEquals(new int[] { 7, 7, 7, 2, 2 }, ranks);
		// three pairs: the two highest and the best kicker
		assertEquals(3, Table.evaluate(hand("9s 9h 5d 5c 3s 3h Kd"), ranks, suits));
		assertArrayEquals(new int[] { 7, 7, 3, 3, 11 }, ranks);
	}

	@Test
	public void bettingRound()
	{
		int[] counters = new int[17];
		counters[11] = 50;
		Table t = new Table(counters);
		int[] stats = new int[54];
		t.setScores(stats);
		t.setMode((byte) 6);
		Seat me = new Seat("me", (byte) 0, (byte) 1, t, 0);
		t.addPlayer(me, stats, 0);
		for (int i = 0; i < 6; i++)
			assertEquals(1500, t.seats[i].getChips());

		// phase 1 steps until the button has moved and the blinds are in; then the deal
		int frames = 0;
		while (!t.step())
			assertTrue(++frames < 100);
		t.finishDeal();
		assertEquals(2, t.street);
		Seat sb = t.seatAt(t.smallBlindSeat), bb = t.seatAt(t.bigBlindSeat);
		assertEquals(1500 - t.smallBlind, sb.getChips());
		assertEquals(1500 - t.bigBlind, bb.getChips());
		assertEquals(t.smallBlind + t.bigBlind, t.pot);
		assertEquals(t.bigBlind, t.currentBet);

		// each turn goes on to another seat; the first to act folds, the rest play as Engine has them
		int folder = -1, turns = 0;
		while (t.hasNextActor() && t.activePlayers > 1)
		{
			int last = t.currentSeat;
			t.startTurn();
			assertTrue(t.currentSeat != last);
			Seat s = t.activeHand();
			if (folder < 0)
			{
				folder = t.currentSeat;
				assertTrue(folder != t.smallBlindSeat && folder != t.bigBlindSeat);
				s.mode = 4;
			}
			else if (s.isHidden())
				s.decideAction();
			else
			{
				s.mode = s.getAction(1);
				s.amount = t.currentBet - s.spent;
			}
			int pot = t.pot, chips = s.getChips();
			t.endTurn();
			assertEquals(pot + chips - s.getChips(), t.pot);
			assertTrue(++turns < 60);
		}
		assertFalse(t.isInHand(folder));
		assertEquals(1500, t.seats[folder].getChips());
		int inHand = 0, chips = 0;
		for (int i = 0; i < 6; i++)
		{
			inHand += t.isInHand(i) ? 1 : 0;
			chips += t.seats[i].getChips();
		}
		assertEquals(inHand, t.activePlayers);
		assertTrue(inHand <= 5);
		// the pot holds exactly what left the stacks
		assertEquals(6 * 1500 - chips, t.pot);
	}
}
