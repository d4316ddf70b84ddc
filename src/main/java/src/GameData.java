package src;

/**
 * One character's record, and the game's static tables that GameCanvas saves.
 */
public final class GameData {

	/**
	 * Nothing shown reads or writes these six counters or flags.
	 */
	public static short[] counters = new short[6];
	public static byte[] flags = new byte[6];
	// The number of the entry standing on each cell, [col][row]; 0 for none.
	public static byte[][] grid = new byte[8][6];
	public static boolean[][] visited = new boolean[6][6];
	/**
	 * Entry i is the one whose number i stands in grid. Entry 0 is never placed, and the number
	 * must fit in a byte.
	 */
	public static GameData[] entries = new GameData[30];
	// The player.
	public static GameData instance;

	/**
	 * The cell the entry stands on, or is sliding to. A step sets these at once, and px and py
	 * then catch up.
	 */
	public int col;
	public int row;
	// The position in 1/1024 of a cell: col << 10 when standing on its cell.
	public int px;
	/**
	 * row << 10 when standing on its cell.
	 */
	public int py;
	// The point on the screen.
	public int cx;
	public int cy;
	public byte dir;
	public byte speed;
	public byte life;
	public byte hp;
	public byte energy;
	public byte mood;
	public boolean active;
	public short[] slots = new short[4];
}
