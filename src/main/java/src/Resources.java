package src;

public final class Resources {

	/**
	 * Must run before any entry is read. Each slot gets its own object.
	 */
	public static void init() {
		for (int i = 0; i < GameData.entries.length; i++) {
			GameData.entries[i] = new GameData();
		}
		// Entry 0 stands for nobody (an empty grid cell), so the player is entry 1.
		GameData.instance = GameData.entries[1];
	}
}
