import org.junit.Test;
import static org.junit.Assert.*;

/** Job: start the game and reach the main menu. */
public class GameStartTest
{
	@Test
	public void firstRunAsksTheLanguageOnceAndReachesTheMainMenu() throws Exception
	{
		GameDriver.wipeRecords();
		GameDriver game = new GameDriver().start();
		// first run: the language list (page 36), then the sound prompt, the title and the menu
		game.waitFor(9, 36, 15000).key(GameDriver.DOWN).key(GameDriver.FIRE);
		game.expect(1, d -> d.getInt("Engine", "languageIndex"));
		game.waitFor(5, -1, 5000).key(GameDriver.FIRE);
		game.waitFor(7, -1, 5000).key(GameDriver.FIRE);
		game.waitFor(9, 0, 5000);
		assertEquals(0, game.getInt("Engine", "charIndex"));
		game.key(GameDriver.DOWN);
		game.expect(1, d -> d.getInt("Engine", "charIndex"));
		game.key(GameDriver.UP);
		game.expect(0, d -> d.getInt("Engine", "charIndex"));
		game.stop();

		// second run: the saved language, no language list
		game = new GameDriver().start();
		game.waitFor(5, -1, 15000);
		assertEquals(1, game.getInt("Engine", "languageIndex"));
		assertEquals("/DE", game.get("Engine", "langCode"));
		game.key(GameDriver.FIRE).waitFor(7, -1, 5000).key(GameDriver.FIRE).waitFor(9, 0, 5000);
		game.stop();
	}
}
