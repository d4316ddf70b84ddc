package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameTest {

	/** Plays from the menu: the loading screen for a second, then the game. */
	private static Emulator playing() throws Exception {
		Emulator emulator = Emulator.inMenu(0);
		emulator.press(Canvas.KEY_NUM5);
		// The loading screen (128) shows at once after the press.
		assertEquals(128, emulator.state());
		long start = System.currentTimeMillis();
		emulator.waitForState(16);
		// The loading screen lasts more than 800 ms before the game (16).
		assertTrue(System.currentTimeMillis() - start > 800);
		return emulator;
	}

	private static Object entry(Emulator emulator, int index) throws Exception {
		return ((Object[]) emulator.get("GameData", "entries"))[index];
	}

	private static int field(Emulator emulator, int index, String name) throws Exception {
		return ((Number) Emulator.get(entry(emulator, index), name)).intValue();
	}

	/** The cells of the player and the five characters, as col * 8 + row. */
	private static int[] cells(Emulator emulator) throws Exception {
		int[] cells = new int[6];
		for (int i = 1; i <= 6; i++) {
			// The value is unique per cell, since row < 8.
			cells[i - 1] = field(emulator, i, "col") * 8 + field(emulator, i, "row");
		}
		return cells;
	}

	/**
	 * Stops the characters wandering, then puts the player on the top left cell and the characters
	 * on the bottom row, from the third column on.
	 */
	private static void layOut(final Emulator emulator) throws Exception {
		emulator.serially(new Emulator.Task() {
			public void run() throws Exception {
				// Keeps the timer far below 1000 for the rest of the test. Halving leaves room to
				// add frame times without overflow.
				emulator.set("Scene", "sceneTimer", new Integer(Integer.MIN_VALUE / 2));
				byte[][] grid = (byte[][]) emulator.get("GameData", "grid");
				for (int col = 0; col < 8; col++) {
					// New rows empty every cell.
					grid[col] = new byte[6];
				}
				for (int i = 1; i <= 6; i++) {
					// The player goes to 0,0 and characters 2 to 6 go to columns 2 to 6 of row 5.
					int col = i == 1 ? 0 : i;
					int row = i == 1 ? 0 : 5;
					Object entry = entry(emulator, i);
					Emulator.set(entry, "col", new Integer(col));
					Emulator.set(entry, "row", new Integer(row));
					// Exactly on their cells, so the next frame lets each step.
					Emulator.set(entry, "px", new Integer(col << 10));
					Emulator.set(entry, "py", new Integer(row << 10));
					grid[col][row] = (byte) i;
				}
			}
		});
	}

	private static void waitForPlayerAt(final Emulator emulator, final int col) throws Exception {
		Emulator.waitFor("the player at column " + col, new Emulator.Check() {
			public boolean done() throws Exception {
				// Both col and px are checked, so the slide has finished.
				return field(emulator, 1, "col") == col && field(emulator, 1, "px") == col << 10;
			}
		});
	}

	@Test
	public void playerStepsWhileAKeyIsHeldAndCharactersWander() throws Exception {
		final Emulator emulator = playing();
		byte[][] grid = (byte[][]) emulator.get("GameData", "grid");
		for (int i = 1; i <= 6; i++) {
			// Each entry's number stands on its own cell.
			assertEquals(i, grid[field(emulator, i, "col")][field(emulator, i, "row")]);
		}
		assertEquals(6, field(emulator, 1, "speed"));
		final int[] start = cells(emulator);
		// A character steps within a second or two.
		Emulator.waitFor("a character to step", new Emulator.Check() {
			public boolean done() throws Exception {
				int[] now = cells(emulator);
				for (int i = 1; i < 6; i++) {
					if (now[i] != start[i]) {
						return true;
					}
				}
				return false;
			}
		});

		layOut(emulator);
		// A press released before any frame moves one cell, and no more.
		emulator.keyDown(Canvas.KEY_NUM6);
		emulator.keyUp(Canvas.KEY_NUM6);
		waitForPlayerAt(emulator, 1);
		// Gives time for a second step, if one were to follow.
		Thread.sleep(300);
		assertEquals(1, field(emulator, 1, "col"));
		// Held, the player walks down a cell at a time and stops at the edge.
		emulator.keyDown(Canvas.KEY_NUM8);
		Emulator.waitFor("the bottom row", new Emulator.Check() {
			public boolean done() throws Exception {
				return field(emulator, 1, "py") == 5 << 10;
			}
		});
		// The key stays held past the edge, and the row must stay 5.
		Thread.sleep(300);
		emulator.keyUp(Canvas.KEY_NUM8);
		assertEquals(5, field(emulator, 1, "row"));
		// The character on the next cell blocks the step.
		emulator.keyDown(Canvas.KEY_NUM6);
		Thread.sleep(300);
		emulator.keyUp(Canvas.KEY_NUM6);
		assertEquals(1, field(emulator, 1, "col"));
	}

	@Test
	public void leavingAndPausingSaveTheGame() throws Exception {
		Emulator emulator = playing();
		layOut(emulator);
		int[] cells = cells(emulator);
		// The right soft key leaves to the menu, saving the game.
		emulator.press(-7);
		emulator.waitForState(32);
		emulator.press(Canvas.KEY_NUM5);
		emulator.waitForState(16);
		// The saved record replaces the random placement.
		assertArrayEquals("playing again puts everyone back", cells, cells(emulator));
		assertEquals(6, field(emulator, 1, "speed"));

		// A step, then a pause: the step comes back from the record.
		emulator.press(Canvas.KEY_NUM6);
		waitForPlayerAt(emulator, 1);
		MIDletBridge.getMIDletAccess(emulator.midlet).pauseApp();
		// The column is overwritten in memory, so reloading proves it came from the record that
		// pausing wrote.
		Emulator.set(entry(emulator, 1), "col", new Integer(0));
		emulator.call("loadGameData");
		assertEquals(1, field(emulator, 1, "col"));
	}
}
