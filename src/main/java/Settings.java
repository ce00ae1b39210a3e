/**
 * The player's options, saved with the high scores in the record store "qmoney.save.opt".
 */
public final class Settings {

	/**
	 * Read by the Options rows in Banner and before each clip or vibration.
	 */
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
}
