import java.lang.reflect.Field;

import org.junit.Test;
import static org.junit.Assert.*;

/** Jobs: academy lessons and exercises, quizzes, glossary. */
public class AcademyTest
{
	/** First run to the academy's group list (page 49). */
	static GameDriver toAcademy() throws Exception
	{
		GameDriver.wipeRecords();
		GameDriver g = GameDriver.toMenu(true, false);
		g.key(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN);
		g.key(GameDriver.FIRE);
		// the academy asks for a player name first; its letters are typed by touch only
		g.expect(12, GameDriver::screen);
		Field name = g.type("Engine").getDeclaredField("textBuffer");
		name.setAccessible(true);
		name.set(g.engine, new StringBuffer("TESTER"));
		g.key(GameDriver.FIRE);
		// then the table settings page, the first-time academy intro and the group list
		g.key(GameDriver.FIRE, GameDriver.FIRE);
		g.waitFor(9, 49, 3000);
		return g;
	}

	static int phase(GameDriver g) throws Exception
	{
		return g.getInt("Engine", "phase2");
	}

	@Test
	public void lessonRunsToItsEndWithTheGlossaryOnTheWayThenItsExerciseIsScored() throws Exception
	{
		GameDriver g = toAcademy();
		// group 1 intro, its lesson list, "start lesson" on lesson 1
		g.key(GameDriver.FIRE, GameDriver.FIRE, GameDriver.FIRE);
		g.waitFor(34, -1, 15000);
		g.key(GameDriver.FIRE); // skips the banner
		Thread.sleep(500);
		g.expect(3, d -> d.getInt("Engine", "choiceCount2"));

		// the glossary (right soft key): first-time intro, then the sorted terms
		g.key(GameDriver.RIGHT_SOFT);
		g.waitFor(50, -1, 3000);
		g.key(GameDriver.FIRE);
		g.waitFor(51, -1, 3000);
		int[] ids = (int[]) g.get("Engine", "itemFlags");
		String[] texts = (String[]) g.get("Rng", "texts");
		int count = g.getInt("Engine", "itemCount");
		assertEquals(57, count);
		for (int i = 1; i < count; i++)
		{
			assertTrue(texts[ids[i - 1]] + " / " + texts[ids[i]], texts[ids[i - 1]].compareTo(texts[ids[i]]) <= 0);
		}
		assertNotNull(g.get("Engine", "currentLabel")); // the definition under the highlight
		g.key(GameDriver.RIGHT_SOFT);
		g.waitFor(34, -1, 3000);

		// three pages, each revealed then left with 5; the last one ends the lesson
		assertEquals(0, g.getInt("Engine", "unlockBits"));
		for (int i = 0; i < 10 && g.state() == 34; i++)
		{
			g.key(GameDriver.FIRE);
		}
		g.expect(1, d -> d.getInt("Engine", "unlockBits") & 1);
		byte[] record = (byte[]) g.get("Engine", "flagBytes");
		assertTrue(record[783] != 0 || record[784] != 0);

		// its exercise: five hands, three answered right and two wrong
		g.waitFor(37, -1, 5000);
		long end = System.currentTimeMillis() + 90000;
		while (g.state() == 37 && System.currentTimeMillis() < end)
		{
			if (phase(g) == 3 && !((Boolean) g.get("Engine", "cleared")).booleanValue()
					&& g.getInt("Engine", "elapsedTicks2") <= 0)
			{
				int right = ((int[]) g.get("Engine", "chosenItems"))[0];
				int n = ((String[]) g.get("Engine", "itemNames")).length;
				int target = g.getInt("Engine", "attempts") < 3 ? right : (right + 1) % n;
				g.downTo("choiceIndex", target, n);
				g.key(GameDriver.FIRE);
			}
			else if (phase(g) >= 5)
			{
				g.key(GameDriver.FIRE);
			}
			else
			{
				Thread.sleep(100);
			}
		}
		g.waitFor(39, -1, 3000);
		assertEquals(3, g.getInt("Engine", "elapsedTime"));
		assertEquals(5, g.getInt("Engine", "attempts"));
		assertEquals(60, ((byte[]) g.get("Engine", "bestStars"))[0]);
		assertEquals(60, ((byte[]) g.get("Engine", "flagBytes"))[785]);
		g.stop();
	}

	@Test
	public void aFinishedLessonsExerciseOpensFromItsListRowAndAnUnfinishedLessonsRowStaysClosed() throws Exception
	{
		GameDriver g = toAcademy();
		// group 1 intro, its lesson list; the second lesson (right) played to its end
		g.key(GameDriver.FIRE, GameDriver.FIRE, GameDriver.RIGHT, GameDriver.FIRE);
		g.waitFor(34, -1, 15000);
		g.key(GameDriver.FIRE); // skips the banner
		for (int i = 0; i < 10 && g.state() == 34; i++)
		{
			g.key(GameDriver.FIRE);
		}
		g.expect(2, d -> d.getInt("Engine", "unlockBits"));
		g.stop();

		// a new run: the academy, group 1's lesson list
		g = GameDriver.toMenu(false, false);
		g.key(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
		g.waitFor(9, 49, 3000);
		g.key(GameDriver.FIRE);
		g.waitFor(9, 51, 3000);
		// at lesson 1 the exercise row can't be reached; at lesson 2 it can, and opens its exercise
		g.key(GameDriver.DOWN);
		g.expect(4, d -> d.getInt("Engine", "charIndex"));
		g.key(GameDriver.RIGHT, GameDriver.DOWN);
		g.expect(5, d -> d.getInt("Engine", "charIndex"));
		g.key(GameDriver.FIRE);
		g.waitFor(37, -1, 15000);
		assertEquals(1, g.getInt("Engine", "levelIndex"));
		g.stop();
	}

	static void assertSceneDealt(GameDriver g) throws Exception
	{
		Object[][] hole = (Object[][]) g.get("Engine", "cellTable");
		for (int seat = 0; seat < 3; seat++)
		{
			assertNotNull("seat " + seat, hole[seat][0]);
			assertNotNull("seat " + seat, hole[seat][1]);
		}
		// the flop, opened by the script (code 78)
		Object[] flop = (Object[]) g.get("Engine", "menuItems");
		java.lang.reflect.Method faceUp = g.type("Card").getMethod("isFaceUp", new Class[0]);
		faceUp.setAccessible(true);
		for (int slot = 0; slot < 3; slot++)
		{
			assertEquals(Boolean.TRUE, faceUp.invoke(flop[slot], new Object[0]));
		}
		assertEquals(1000, ((int[]) g.get("Engine", "cellStates"))[0]);
	}

	@Test
	public void lessonSceneStaysOnScreenAndThePauseMenuResumesTheLesson() throws Exception
	{
		GameDriver g = toAcademy();
		g.key(GameDriver.FIRE, GameDriver.FIRE, GameDriver.FIRE);
		g.waitFor(34, -1, 15000);
		g.key(GameDriver.FIRE); // skips the banner
		Thread.sleep(1500); // many frames of the lesson, each one through handleKey
		assertSceneDealt(g);

		// left soft: the pause menu (resume, glossary, quit); its first row resumes
		g.key(GameDriver.LEFT_SOFT);
		g.waitFor(28, 92, 3000);
		g.key(GameDriver.FIRE);
		g.waitFor(34, -1, 3000);
		Thread.sleep(500);
		assertSceneDealt(g);
		g.expect(3, d -> d.getInt("Engine", "choiceCount2"));
		for (int i = 0; i < 10 && g.state() == 34; i++)
		{
			g.key(GameDriver.FIRE);
		}
		g.expect(1, d -> d.getInt("Engine", "unlockBits") & 1);
		g.stop();
	}

	@Test
	public void quizAnsweredAllRightUnlocksTheNext() throws Exception
	{
		GameDriver g = toAcademy();
		// the quizzes row, its first-time intro, "start" on quiz 1
		g.key(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN);
		g.key(GameDriver.FIRE, GameDriver.FIRE, GameDriver.FIRE);
		g.waitFor(44, -1, 15000);
		assertEquals(0, ((byte[]) g.get("Engine", "flagBytes"))[761]);
		for (int i = 0; i < 30 && g.state() == 44; i++)
		{
			if (g.getInt("Engine", "pageMode") == 1)
			{
				byte[] scores = (byte[]) g.get("Engine", "choiceScores");
				if (scores[g.getInt("Engine", "choiceIndex")] != 1)
				{
					g.key(GameDriver.DOWN);
					continue;
				}
			}
			g.key(GameDriver.FIRE);
		}
		g.waitFor(48, -1, 3000);
		assertEquals(3, g.getInt("Engine", "hitCount2"));
		assertEquals(3, g.getInt("Engine", "scoreMax"));
		// quiz 2 unlocked, and the best score kept
		assertEquals(1, ((byte[]) g.get("Engine", "flagBytes"))[761]);
		assertEquals(100, ((byte[]) g.get("Engine", "bestStars"))[8]);
		g.stop();
	}
}
