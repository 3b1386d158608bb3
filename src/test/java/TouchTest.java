import java.lang.reflect.Method;

import org.junit.Test;
import static org.junit.Assert.*;

/** Job: touch drives the screens as the keys do (menu rows, soft-key bars, the name page's letter grid, the table's pad). */
public class TouchTest
{
	/** Taps the letter key as drawLetterGrid lays it out (keys from (75, 285), 70 px across, 59 down). */
	static void tapLetter(GameDriver game, char ch) throws Exception
	{
		Object sprite = ((Object[])game.get("Engine", "hudSprites"))[8];
		Method ax = sprite.getClass().getDeclaredMethod("getAnchorX", new Class[] { int.class });
		Method ay = sprite.getClass().getDeclaredMethod("getAnchorY", new Class[] { int.class });
		ax.setAccessible(true);
		ay.setAccessible(true);
		int w = ((Integer)ax.invoke(sprite, new Object[] { new Integer(3) })).intValue();
		int h = ((Integer)ay.invoke(sprite, new Object[] { new Integer(3) })).intValue();
		char[][] letters = (char[][])game.get("Engine", "letterGrid");
		for (int r = 0; r < letters.length; r++)
			for (int c = 0; c < letters[r].length; c++)
				if (letters[r][c] == ch)
					game.touch((r % 2 == 0 ? 75 : 75 + (w >> 1)) + 70 * c + (w >> 1), 285 + 59 * r + (h >> 1), 0, 300);
	}

	@Test
	public void menuRowsSoftKeyBarsAndTheLetterGrid() throws Exception
	{
		GameDriver.wipeRecords();
		GameDriver game = GameDriver.toMenu(true, false);

		// main menu: a tap (pressed and released in one frame, as MicroEmulator sends it) highlights a row,
		// a second tap on it opens it (quick game asks the name)
		int row0 = game.getInt("Engine", "baseX") + (game.getInt("Engine", "buttonHeight") >> 1);
		int pitch = 41; // handleInput2: fonts[2] line height + 20 + spacing, the drawn rows' (fonts[3]) pitch
		game.touch(240, row0 + pitch, 0, 300);
		game.expect(1, d -> d.getInt("Engine", "charIndex"));
		assertEquals(0, game.screen());
		game.touch(240, row0, 0, 300);
		game.expect(0, d -> d.getInt("Engine", "charIndex"));
		game.touch(240, row0, 0, 300);
		game.waitFor(9, 12, 3000);

		// the right soft-key bar goes back to the menu
		game.touch(400, 775, 0, 300);
		game.waitFor(9, 0, 3000);
		game.touch(240, row0, 0, 300);
		game.waitFor(9, 12, 3000);

		// name page: each tap on the grid types one letter, '#' deletes the last one
		tapLetter(game, 'B');
		tapLetter(game, 'O');
		tapLetter(game, 'B');
		tapLetter(game, 'Y');
		tapLetter(game, '#');
		game.expect("BOB", d -> d.get("Engine", "textBuffer").toString());
		// three letters light the left bar, which takes the name
		game.touch(80, 775, 0, 300);
		game.waitFor(9, 10, 3000);
		assertEquals("BOB", ((Object[])game.get("Engine", "actionLabels"))[0]);
		game.stop();
	}

	@Test
	public void theTablePadCallsAndFolds() throws Throwable
	{
		QuickGameTest table = new QuickGameTest();
		table.startQuickGame(false, 0);
		GameDriver game = table.game;
		try
		{
			// the pad as handleRowInput lays it out: keys from hudSprites[8] frame 0, centred on
			// (240, 520); left calls, down folds
			Object sprite = ((Object[])game.get("Engine", "hudSprites"))[8];
			Method ax = sprite.getClass().getDeclaredMethod("getAnchorX", new Class[] { int.class });
			Method ay = sprite.getClass().getDeclaredMethod("getAnchorY", new Class[] { int.class });
			ax.setAccessible(true);
			ay.setAccessible(true);
			int w = ((Integer)ax.invoke(sprite, new Object[] { new Integer(0) })).intValue();
			int h = ((Integer)ay.invoke(sprite, new Object[] { new Integer(0) })).intValue();
			int padY = ((Boolean)table.tableField("largeLayout")).booleanValue() ? 709 : 520;

			table.waitTurn();
			int total = table.total();
			game.touch(240 - w, padY, 0, 300);
			table.waitActed();
			assertEquals(total, table.total());
			assertEquals(table.tableInt("currentBet"), table.seatInt(0, "spent"));

			// fold; a free check first asks: the upper (yes) button of the prompt accepts
			table.waitTurn();
			total = table.total();
			game.touch(240, padY + h, 0, 300);
			if (table.prompted(3))
			{
				int top = game.getInt("Engine", "bottomTop") - 16;
				// held a few frames over the button (hover selects), then released
				game.touch(240, top + (game.getInt("Engine", "buttonHeight") >> 1), 300, 300);
			}
			table.waitActed();
			assertEquals(total, table.total());
			assertFalse(table.inHand(0));
		}
		finally
		{
			table.stop();
		}
	}
}
