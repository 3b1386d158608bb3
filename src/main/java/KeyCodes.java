/**
 * Key codes possibly used in J2ME applications.
 */
final class KeyCodes
{
	/**
	 * Soft keys report negative, device-specific key codes.
	 */
	public static int SOFT_LEFT_KEY = -6;
    public static int SOFT_RIGHT_KEY = -7;
    
    public static int KEY_A = -3;
    public static int KEY_B = -4;
    public static int KEY_C = -2;
    public static int KEY_D = -1;
}
