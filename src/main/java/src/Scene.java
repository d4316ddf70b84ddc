package src;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game: a field of 8 columns by 6 rows (GameData.grid) on which the player and a few
 * characters step from cell to cell.
 */
public final class Scene {

	public static int sceneTimer;
	public static int sceneMode;
	private static Scene current;
	/**
	 * The directions a wandering character picks from, one at random.
	 */
	private static final int[] directions = { Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT };
	// The direction key held, and the last one pressed, kept until the player takes a step so that
	// a press moves at least one cell.
	private static int heldKey;
	private static int stepKey;
	public byte[] sceneFlags = new byte[32];
	public int sceneFlagCount;
	public boolean[] sceneFlagSet = new boolean[32];
	private final GameCanvas canvas;

	private Scene(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public static Scene create(GameCanvas canvas) {
		current = new Scene(canvas);
		return current;
	}

	public static void release() {
		current = null;
	}

	public static int[] cellPosition(int col, int row) {
		return screenPoint(col << 10, row << 10);
	}

	// The field fills the canvas: a cell is width / 8 by height / 6, and px, py are in 1/1024 of
	// a cell.
	private static int[] screenPoint(int px, int py) {
		// Gives the centre of the cell. The divisors are 2048 × 8 = 1 << 14 and 2048 × 6 = 12288.
		// For a width of 240 and col 3: (6144 + 1024) × 240 >> 14 = 105, which is 3.5 cells of 30.
		return new int[] { ((px * 2 + 1024) * GameCanvas.width) >> 14, ((py * 2 + 1024) * GameCanvas.height) / 12288 };
	}

	public void handleEvent(int event) {
		if (event == 0) {
			// Event 0 starts a game: no key is kept, and the grid is emptied.
			heldKey = stepKey = 0;
			for (int col = 0; col < 8; col++) {
				for (int row = 0; row < 6; row++) {
					GameData.grid[col][row] = 0;
				}
			}
			// The player (entry 1) and five characters, each on a free cell.
			for (int i = 1; i <= 6; i++) {
				GameData ed = GameData.entries[i];
				// With 48 cells and at most 6 taken, a free cell is always found.
				do {
					ed.col = GameCanvas.randomInt(8);
					ed.row = GameCanvas.randomInt(6);
				} while (GameData.grid[ed.col][ed.row] != 0);
				GameData.grid[ed.col][ed.row] = (byte) i;
				ed.px = ed.col << 10;
				ed.py = ed.row << 10;
				ed.speed = (byte) (i == 1 ? 6 : 3);
				ed.active = true;
			}
			// Runs after the random placement, so saved positions replace it.
			GameCanvas.loadGameData();
			sceneMode = 17;
		} else if (event == 8) {
			GameCanvas.saveGameData();
		}
	}

	public void update(int ms) {
		sceneTimer += ms;
		// Characters wander once per whole second. Subtracting keeps the remainder for the next
		// second.
		boolean wander = sceneTimer >= 1000;
		if (wander) {
			sceneTimer -= 1000;
		}
		for (int i = 1; i < GameData.entries.length; i++) {
			GameData ed = GameData.entries[i];
			if (!ed.active) {
				continue;
			}
			// Only an entry standing exactly on its cell may take another step, so each slide
			// finishes first.
			if (ed.px == ed.col << 10 && ed.py == ed.row << 10) {
				if (i == 1) {
					// The held key wins. Otherwise the saved press is used once and cleared, so a
					// quick press moves exactly one cell.
					int key = heldKey != 0 ? heldKey : stepKey;
					stepKey = 0;
					// A blocked step vibrates and drops the held key, so the player stops at the
					// edge or against a character.
					if (key != 0 && !step(ed, key)) {
						GameCanvas.vibrate(100);
						heldKey = 0;
					}
				} else if (wander) {
					// A blocked step is ignored, and the character waits for the next second.
					step(ed, directions[GameCanvas.randomInt(4)]);
				}
			}
			// Moves speed × ms units toward the cell. At 6 the player crosses a cell of 1024 in
			// about 171 ms, and at 3 a character takes about 341 ms.
			ed.px = slide(ed.px, ed.col << 10, ed.speed * ms);
			ed.py = slide(ed.py, ed.row << 10, ed.speed * ms);
			int[] pos = screenPoint(ed.px, ed.py);
			ed.cx = pos[0];
			ed.cy = pos[1];
		}
		// Restarts the game music in slot 2 whenever it is not playing.
		if (!GameCanvas.isSoundPlaying(2)) {
			GameCanvas.loadSound(2, 0, 0);
			GameCanvas.playSound(2, true);
		}
	}

	private static int slide(int from, int to, int distance) {
		// Never passes the target, so px ends exactly on col << 10.
		return from < to ? Math.min(from + distance, to) : Math.max(from - distance, to);
	}

	// Moves the entry to the neighbouring cell in the key's direction, if it is inside the field
	// and free.
	private static boolean step(GameData ed, int key) {
		int col = ed.col + (key == Canvas.LEFT ? -1 : key == Canvas.RIGHT ? 1 : 0);
		int row = ed.row + (key == Canvas.UP ? -1 : key == Canvas.DOWN ? 1 : 0);
		if (col < 0 || col >= 8 || row < 0 || row >= 6 || GameData.grid[col][row] != 0) {
			return false;
		}
		// The direction comes from the old and new cells, so it is taken before col and row
		// change.
		ed.dir = (byte) GameCanvas.directionIndex(ed.col, ed.row, col, row);
		// Moves the entry's number with it, keeping grid in step with col and row.
		GameData.grid[col][row] = GameData.grid[ed.col][ed.row];
		GameData.grid[ed.col][ed.row] = 0;
		ed.col = col;
		ed.row = row;
		return true;
	}

	public void draw(Graphics g) {
		int w = GameCanvas.width;
		int h = GameCanvas.height;
		GameCanvas.clearScreen(g, 0x204020);
		g.setColor(0x408040);
		for (int col = 1; col < 8; col++) {
			g.drawLine(col * w / 8, 0, col * w / 8, h);
		}
		for (int row = 1; row < 6; row++) {
			g.drawLine(0, row * h / 6, w, row * h / 6);
		}
		for (int i = 1; i < GameData.entries.length; i++) {
			GameData ed = GameData.entries[i];
			if (ed.active) {
				g.setColor(i == 1 ? 0xFFD040 : 0xD04030);
				// Two thirds of a cell in each direction, centred on cx, cy.
				g.fillRect(ed.cx - w / 24, ed.cy - h / 18, w / 12, h / 9);
			}
		}
		canvas.drawSoftKeys(g, -1, 2);
	}

	public static void pressKey(int key, int keyCode) {
		if (key == Canvas.UP || key == Canvas.DOWN || key == Canvas.LEFT || key == Canvas.RIGHT) {
			// Sets both, so a press released before the next frame still gives one step.
			heldKey = stepKey = key;
		} else if (key == -51) {
			// Saves before leaving for the menu (state 32).
			GameCanvas.saveGameData();
			current.canvas.setState(32);
		}
	}

	public static void releaseKey(int key) {
		// Releasing a different key leaves the held one walking.
		if (key == heldKey) {
			heldKey = 0;
		}
	}
}
