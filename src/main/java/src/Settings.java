/*
 * Keeps a volume level and two on/off switches as shared static values.
 */
package src;

public final class Settings {

	public static byte volume;
	public static boolean vibrateOn;
	public static boolean hintsOn;
}
