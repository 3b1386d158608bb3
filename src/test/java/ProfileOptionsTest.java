import javax.microedition.media.Player;

import org.junit.Test;
import static org.junit.Assert.*;

/** Jobs: the profile (name and avatar), the options (sound, reset), and the menu's sounds through SoundPlayer. */
public class ProfileOptionsTest
{
	/** Presses keys given as characters: digits and '#' as themselves. */
	static void type(GameDriver game, String keys) throws Exception
	{
		for (int i = 0; i < keys.length(); i++)
		{
			game.key(keys.charAt(i));
		}
	}

	static String name(GameDriver game) throws Exception
	{
		return ((String[])game.get("Engine", "actionLabels"))[0];
	}

	/** The menu row charIndex on the current page, reached with the down key. */
	static void row(GameDriver game, int index) throws Exception
	{
		game.downTo("charIndex", index, 10);
		assertEquals(index, game.getInt("Engine", "charIndex"));
	}

	static Player player(GameDriver game, int channel) throws Exception
	{
		return ((Player[])game.get("SoundPlayer", "players"))[channel];
	}

	/** Quick game with no profile: name page, then the avatar page, then the quick game page. */
	static void makeProfile(GameDriver game) throws Exception
	{
		game.key(GameDriver.FIRE).waitFor(9, 12, 3000);
		type(game, "2266622");
		game.key(GameDriver.FIRE).waitFor(9, 10, 3000);
		game.key(GameDriver.FIRE).waitFor(9, 6, 3000);
		assertEquals("BOB", name(game));
	}

	@Test
	public void aNameTypedWithKeysAndTheAvatarSurviveARestart() throws Exception
	{
		GameDriver.wipeRecords();
		GameDriver game = GameDriver.toMenu(true, false);
		// a new player is sent to the name page before the quick game
		game.key(GameDriver.FIRE).waitFor(9, 12, 3000);
		// multi-tap: 2 2 = B, 6 6 6 = O, 2 = A; '#' deletes the A
		type(game, "226662");
		game.expect("BOA", d -> d.get("Engine", "textBuffer").toString());
		type(game, "#");
		game.expect("BO", d -> d.get("Engine", "textBuffer").toString());
		// two letters are refused
		game.key(GameDriver.FIRE);
		assertEquals(12, game.screen());
		assertEquals("", name(game));
		type(game, "22");
		game.key(GameDriver.FIRE).waitFor(9, 10, 3000);
		assertEquals("BOB", name(game));
		// avatar: model (row 0), face (row 1) and colour (row 3) with right
		int face = game.getInt("Engine", "defaultSlot");
		int colour = game.getInt("Engine", "cursorC");
		game.key(GameDriver.RIGHT);
		game.expect(7, d -> d.getInt("Engine", "defaultLane"));
		game.key(GameDriver.DOWN);
		game.key(GameDriver.RIGHT);
		game.expect((face + 1) % 5, d -> d.getInt("Engine", "defaultSlot"));
		row(game, 3);
		game.key(GameDriver.RIGHT);
		game.expect((colour + 1) % 6, d -> d.getInt("Engine", "cursorC"));
		// confirm: on to the quick game page
		game.key(GameDriver.FIRE).waitFor(9, 6, 3000);
		game.stop();

		game = GameDriver.toMenu(false, false);
		assertEquals("BOB", name(game));
		assertEquals(7, game.getInt("Engine", "defaultLane"));
		assertEquals((face + 1) % 5, game.getInt("Engine", "defaultSlot"));
		assertEquals((colour + 1) % 6, game.getInt("Engine", "cursorC"));
		// with a profile, the quick game opens at once
		game.key(GameDriver.FIRE).waitFor(9, 6, 3000);
		game.stop();
	}

	@Test
	public void menuSoundsPlayUntilSoundIsTurnedOffAndResetAsksFirst() throws Exception
	{
		GameDriver.wipeRecords();
		GameDriver game = GameDriver.toMenu(true, true);
		// the title music plays on channel 0; a cursor step queues click 16 on channel 1 and plays it
		assertEquals(0, ((int[])game.get("SoundPlayer", "playerSounds"))[0]);
		assertEquals(Player.STARTED, player(game, 0).getState());
		assertNull(player(game, 1));
		game.key(GameDriver.DOWN);
		game.expect(16, d -> ((int[])d.get("SoundPlayer", "playerSounds"))[1]);
		assertEquals(Player.STARTED, player(game, 1).getState());
		// options (row 6), sound row: off stops every channel at once
		row(game, 6);
		game.key(GameDriver.FIRE).waitFor(9, 1, 3000);
		game.key(GameDriver.RIGHT);
		game.expect(Boolean.FALSE, d -> d.get("Engine", "soundOn"));
		game.expect(null, d -> player(d, 0));
		game.expect(null, d -> player(d, 1));
		// and it stays off: the next step plays nothing
		game.key(GameDriver.DOWN);
		assertNull(player(game, 1));
		assertEquals(Boolean.FALSE, game.get("Engine", "soundOn"));

		// make a profile, then reset from the options: no keeps it, yes wipes it
		game.key(GameDriver.RIGHT_SOFT).waitFor(9, 0, 3000);
		row(game, 0);
		makeProfile(game);
		game.key(GameDriver.RIGHT_SOFT).waitFor(9, 0, 3000);
		row(game, 6);
		game.key(GameDriver.FIRE).waitFor(9, 1, 3000);
		// the choice is kept for the run: back in the options after the profile pages, still off
		assertEquals(Boolean.FALSE, game.get("Engine", "soundOn"));
		assertNull(player(game, 1));
		row(game, 3);
		game.key(GameDriver.FIRE).waitFor(9, 19, 3000);
		game.key(GameDriver.FIRE).waitFor(9, 1, 3000);
		assertEquals("BOB", name(game));
		row(game, 3);
		game.key(GameDriver.FIRE).waitFor(9, 19, 3000);
		game.key(GameDriver.UP);
		game.key(GameDriver.FIRE).waitFor(9, 1, 3000);
		assertEquals("", name(game));
		game.stop();

		// after a restart: no name, no avatar in the record, and the quick game asks for a name
		game = GameDriver.toMenu(false, false);
		assertEquals("", name(game));
		assertEquals(0, ((byte[])game.get("Engine", "flagBytes"))[710]);
		game.key(GameDriver.FIRE).waitFor(9, 12, 3000);
		game.stop();
	}
}
