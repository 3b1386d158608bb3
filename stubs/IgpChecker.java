/**
 * Stand-in for the in-game promotion ("more games") module, an ad service that is not rebuilt.
 * It holds only the members Engine calls and always reports that no promotion is available,
 * so the main menu hides the promotion row.
 */
final class IgpChecker
{
	/** The promotion status: -1 when there is none, else the label variant 0..2. */
	static int status()
	{
		return -1;
	}

	static boolean isAvailable()
	{
		return false;
	}

	static void showLoading(String text, int language)
	{
	}

	static void onPress(int x, int y)
	{
	}

	static void onDrag(int x, int y)
	{
	}

	static void onPointerReleased(int x, int y)
	{
	}
}
