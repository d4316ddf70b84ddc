/*
 * Draws the six menu items centred on the screen and turns key presses into a moving selection and
 * a chosen action. choose switches the canvas to another state, exits, or toggles a value in
 * GameCanvas.settings and saves it at once; the sound toggle also starts or stops the looping
 * sound in slot 1.
 */
package src;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main menu: Play, Sound, Vibration, Help, About and Exit.
 */
public final class Menu {

	// The items' labels in the string table; the sound item shows 29 while on and 28 while off.
	private static final int[] labels = { 0, 29, 1, 2, 3, 4 };
	private final GameCanvas canvas;
	public Image background;
	/**
	 * Index into labels of the highlighted item, 0 to 5; reset puts it back on the first item.
	 */
	private int selected;

	public Menu(GameCanvas canvas) {
		this.canvas = canvas;
		background = GameCanvas.loadImage(GameCanvas.menuKey, 0);
	}

	public void draw(Graphics g) {
		g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
		g.drawImage(background, 0, 0, 0);
		GameCanvas.setFont(GameCanvas.fontMid);
		// The block of items is centred vertically: with a rowHeight of 20, six rows take 120
		// pixels, so the first row starts 60 above centerY.
		int y = GameCanvas.centerY - (labels.length * canvas.rowHeight >> 1);
		for (int i = 0; i < labels.length; i++) {
			int label = (i == 1 && GameCanvas.settings[0] == 0) ? 28 : labels[i];
			GameCanvas.drawText(g, new StringBuffer()
					.append(selected == i ? "<" : "")
					.append(GameCanvas.getString(label))
					.append(selected == i ? ">" : "").toString(),
					GameCanvas.centerX, y + i * canvas.rowHeight, 1);
		}
		canvas.drawSoftKeys(g, 5, -1);
	}

	public void handleKey(int key) {
		if (key == Canvas.UP) {
			// Adding length - 1 instead of subtracting 1 keeps the remainder non-negative: from 0
			// it gives 5, wrapping to Exit.
			selected = (selected + labels.length - 1) % labels.length;
		} else if (key == Canvas.DOWN) {
			selected = (selected + 1) % labels.length;
		} else if (key == Canvas.FIRE || key == -50) {
			choose();
		}
	}

	private void choose() {
		switch (selected) {
			case 0:
				canvas.setState(128);
				break;
			case 1:
				GameCanvas.settings[0] ^= 1;
				if (GameCanvas.settings[0] != 0) {
					GameCanvas.loadSound(1, 0, 0);
					GameCanvas.playSound(1, true);
				} else {
					GameCanvas.stopSound(1);
				}
				GameCanvas.saveSettings(false);
				break;
			case 2:
				GameCanvas.settings[3] ^= 1;
				GameCanvas.saveSettings(false);
				break;
			case 3:
				canvas.setState(65);
				break;
			case 4:
				canvas.setState(66);
				break;
			default:
				canvas.exitGame();
		}
	}

	public void reset() {
		selected = 0;
	}

	public void release() {
		background = null;
	}
}
