/*
 * Drives the running game with key presses through GameDriver and reads its private fields and
 * methods by reflection, checking where each press lands by state and page numbers. The rules test
 * pages through the rules, hand rankings and controls; the credits test waits for the credits to
 * scroll away without input; the in-game test opens help mid-hand and checks that the table's
 * texts and phase come back. The category helper classifies each five-card hand so the ranking
 * pages can be checked against real poker order.
 */
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import static org.junit.Assert.*;

/** Job: help (rules, hand rankings, controls) and credits from the main menu; help from a hand. */
public class HelpCreditsTest
{
	static Method method(GameDriver game, String cls, String name, Class arg) throws Exception
	{
		// Looks up a one-argument declared method of a game class and opens it for calls from the
		// test.
		Method m = game.type(cls).getDeclaredMethod(name, new Class[] { arg });
		m.setAccessible(true);
		return m;
	}

	static String text(GameDriver game, int id) throws Throwable
	{
		// invoke passes only the id, so Rng.getText is called as a static method.
		return (String)MethodHandles.lookup().unreflect(method(game, "Rng", "getText", int.class)).invoke(id);
	}

	static int page(GameDriver game) throws Exception
	{
		return game.getInt("Engine", "selectedIndex");
	}

	/** 9 royal flush, 8 straight flush, 7 four of a kind, .. 1 one pair, 0 high card. */
	static int category(int[] ranks, int[] suits)
	{
		// Ranks run 0 to 12 with 12 the highest, as the royal flush check below assumes.
		int[] count = new int[13];
		boolean flush = true;
		int low = 12, high = 0;
		for (int i = 0; i < 5; i++)
		{
			count[ranks[i]]++;
			flush &= suits[i] == suits[0];
			low = Math.min(low, ranks[i]);
			high = Math.max(high, ranks[i]);
		}
		int pairs = 0, three = 0, four = 0, distinct = 0;
		for (int r = 0; r < 13; r++)
		{
			distinct += count[r] > 0 ? 1 : 0;
			pairs += count[r] == 2 ? 1 : 0;
			three += count[r] == 3 ? 1 : 0;
			four += count[r] == 4 ? 1 : 0;
		}
		// A straight needs five different ranks spanning exactly four; ranks 8 to 12 in one suit
		// give distinct 5, high - low 4 and a flush, so 9.
		boolean straight = distinct == 5 && high - low == 4;
		if (straight && flush)
			return high == 12 ? 9 : 8;
		if (four > 0)
			return 7;
		if (three > 0 && pairs > 0)
			return 6;
		if (flush)
			return 5;
		if (straight)
			return 4;
		if (three > 0)
			return 3;
		// What is left returns the pair count: 2 for two pair, 1 for one pair, 0 for high card.
		return pairs;
	}

	@Test
	public void rulesScrollToTheirLastPageAndHandRankingsShowTenHandsInRankOrder() throws Throwable
	{
		GameDriver.wipeRecords();
		// main menu rows: 4 is Help; Credits is two rows up from the first (the list wraps)
		GameDriver game = GameDriver.toMenu(true, false);
		String menuText = text(game, 1);
		for (int i = 0; i < 4; i++)
		{
			game.key(GameDriver.DOWN);
		}
		game.key(GameDriver.FIRE);
		game.waitFor(9, 8, 3000);

		// the rules: their own text table over the menu texts, five pages
		game.key(GameDriver.FIRE);
		game.waitFor(9, 2, 3000);
		String rules = (String)game.get("Engine", "message2");
		// While the rules are open, getText answers from their own table rather than the menu's.
		assertNotEquals(menuText, text(game, 1));
		assertTrue(rules.startsWith(text(game, 1) + "\n\n" + text(game, 2)));
		assertFalse(rules.indexOf("null") >= 0);
		// Six downs over five pages: the page stops at 4, so presses 5 and 6 stay there.
		for (int i = 1; i <= 6; i++)
		{
			game.key(GameDriver.DOWN);
			game.expect(Math.min(i, 4), HelpCreditsTest::page);
		}
		game.key(GameDriver.UP);
		game.expect(3, HelpCreditsTest::page);
		game.key(GameDriver.RIGHT_SOFT);
		game.waitFor(9, 8, 3000);
		// Leaving the rules restores the menu texts.
		assertEquals(menuText, text(game, 1));

		// hand rankings: three pages, the hands built from Card, best first
		game.key(GameDriver.DOWN);
		game.key(GameDriver.FIRE);
		game.waitFor(9, 26, 3000);
		for (int i = 1; i <= 3; i++)
		{
			game.key(GameDriver.DOWN);
			// Three pages, so the third down stays on page 2.
			game.expect(Math.min(i, 2), HelpCreditsTest::page);
		}
		Method hand = method(game, "Engine", "buildStatLines", int.class);
		Field rank = game.type("Card").getDeclaredField("rank");
		Field suit = game.type("Card").getDeclaredField("suit");
		rank.setAccessible(true);
		suit.setAccessible(true);
		for (int h = 0; h < 10; h++)
		{
			// Hand 0 must classify as 9 (royal flush) and hand 9 as 0 (high card), one rank lower
			// per step.
			Object[] cards = (Object[])MethodHandles.lookup().unreflect(hand).invoke(207 + h);
			assertEquals(game.type("Card"), cards.getClass().getComponentType());
			int[] ranks = new int[5], suits = new int[5];
			for (int c = 0; c < 5; c++)
			{
				// Card keeps rank and suit as bytes, so getByte reads them.
				ranks[c] = rank.getByte(cards[c]);
				suits[c] = suit.getByte(cards[c]);
			}
			assertEquals("hand " + h, 9 - h, category(ranks, suits));
		}

		// controls, then back to the menu
		game.key(GameDriver.RIGHT_SOFT);
		game.waitFor(9, 8, 3000);
		game.key(GameDriver.DOWN);
		game.key(GameDriver.DOWN);
		game.key(GameDriver.FIRE);
		game.waitFor(9, 27, 3000);
		game.key(GameDriver.RIGHT_SOFT);
		game.waitFor(9, 8, 3000);
		game.key(GameDriver.RIGHT_SOFT);
		game.waitFor(9, 0, 3000);
		game.stop();
	}

	@Test
	public void creditsScrollUpAndReturnToTheMenuByThemselves() throws Throwable
	{
		GameDriver.wipeRecords();
		GameDriver game = GameDriver.toMenu(true, false);
		game.key(GameDriver.UP);
		game.key(GameDriver.UP);
		game.key(GameDriver.FIRE);
		game.waitFor(9, 3, 3000);
		int start = game.getInt("Engine", "menuHeight");
		Thread.sleep(1500);
		// menuHeight falls as the credits move up the screen.
		assertTrue(game.getInt("Engine", "menuHeight") < start);
		// no key from here on
		game.waitFor(9, 0, 30000);
		// Returning by itself must leave no pages stacked.
		assertEquals(0, game.getInt("Engine", "stackDepth"));
		game.stop();
	}

	@Test
	public void inGameHelpReturnsToTheHandWithTheTableTexts() throws Throwable
	{
		// Borrows QuickGameTest's setup; the finally block stops its game even when an assertion
		// fails.
		QuickGameTest table = new QuickGameTest();
		table.startQuickGame(false, 0);
		GameDriver game = table.game;
		try
		{
			table.waitTurn();
			// Snapshot of the first 40 texts, compared after help closes, so each must come back
			// unchanged.
			String[] texts = new String[40];
			for (int id = 0; id < texts.length; id++)
			{
				texts[id] = text(game, id);
			}
			int phase = game.getInt("Engine", "phase");
			// the in-game menu (page 42), its third row: help (page 39) over the menu texts
			game.key(GameDriver.LEFT_SOFT);
			game.key(GameDriver.DOWN);
			game.key(GameDriver.DOWN);
			game.key(GameDriver.FIRE);
			game.waitFor(16, 24, 3000);
			assertNotEquals(texts[1], text(game, 1));
			// the rules and back, then back to the in-game menu and the hand
			game.key(GameDriver.FIRE);
			game.waitFor(16, 2, 3000);
			game.key(GameDriver.RIGHT_SOFT);
			game.waitFor(16, 24, 3000);
			game.key(GameDriver.RIGHT_SOFT);
			game.waitFor(16, 23, 3000);
			for (int id = 0; id < texts.length; id++)
			{
				assertEquals("text " + id, texts[id], text(game, id));
			}
			game.key(GameDriver.FIRE);
			// Resuming hands control back (autoPlay false) in the same phase as before help.
			game.expect(Boolean.FALSE, d -> d.get("Engine", "autoPlay"));
			assertEquals(phase, game.getInt("Engine", "phase"));
		}
		finally
		{
			table.stop();
		}
	}
}
