/*
 * Drives the main menu in a headless emulator through key presses and checks the results by
 * reading private fields and calling methods by reflection. One test walks every item, including
 * the wrap of the selection and that the sound and vibration choices survive a reload and a
 * restart; the others check how the Help and About screens scroll.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

	private static int selected(Emulator emulator) throws Exception {
		return ((Integer) Emulator.get(Emulator.get(emulator.canvas(), "menu"), "selected")).intValue();
	}

	/** Moves down to the item from the first one and chooses it with fire. */
	private static void choose(Emulator emulator, int item) throws Exception {
		// Presses are counted from the current selection, which stays where the last choice left
		// it, so item is a number of steps down, not an absolute item.
		for (int i = 0; i < item; i++) {
			emulator.press(Canvas.KEY_NUM8);
		}
		emulator.press(Canvas.KEY_NUM5);
	}

	@Test
	public void itemsDoWhatTheySay() throws Exception {
		Emulator emulator = Emulator.inMenu(0);
		emulator.press(Canvas.KEY_NUM2);
		assertEquals("up from Play wraps to Exit", 5, selected(emulator));
		emulator.press(Canvas.KEY_NUM8);
		assertEquals("down from Exit wraps to Play", 0, selected(emulator));

		// Sound: off stops the menu music, on starts it again; each choice is saved.
		Thread.sleep(300);
		assertTrue(emulator.soundPlaying(1));
		choose(emulator, 1);
		Thread.sleep(300);
		assertFalse(emulator.soundPlaying(1));
		emulator.press(-6);
		Thread.sleep(300);
		assertTrue(emulator.soundPlaying(1));
		// Clearing the value in memory and reloading it shows that choosing Sound wrote it to the
		// record store.
		emulator.settings()[0] = 0;
		emulator.call("loadSettings");
		assertEquals(1, emulator.settings()[0]);
		// Vibration toggles settings[3], which vibrate reads.
		choose(emulator, 1);
		emulator.settings()[3] = 0;
		emulator.call("loadSettings");
		assertEquals(1, emulator.settings()[3]);

		// Help and About open their scrolls; the right soft key brings the menu back.
		choose(emulator, 1);
		assertEquals(65, emulator.state());
		emulator.press(-7);
		emulator.waitForState(32);
		// Coming back from Help leaves the selection on the first item.
		assertEquals(0, selected(emulator));
		choose(emulator, 4);
		assertEquals(66, emulator.state());
		emulator.press(-7);
		emulator.waitForState(32);

		choose(emulator, 0);
		emulator.waitForState(16);
		emulator.press(-7);
		emulator.waitForState(32);

		Object midlet = emulator.midlet;
		// Exit, the last item; the MIDlet ends on the press, before any release.
		emulator.press(Canvas.KEY_NUM2);
		emulator.keyDown(Canvas.KEY_NUM5);
		assertNotSame("Exit ends the MIDlet", midlet, MIDletBridge.getCurrentMIDlet());
		// A later start keeps the records, so both toggled settings read back as 1.
		Emulator later = new Emulator(false);
		assertEquals(1, later.settings()[0]);
		assertEquals(1, later.settings()[3]);
	}

	private static int scrollPos(Emulator emulator) throws Exception {
		return ((Integer) Emulator.get(emulator.canvas(), "scrollPos")).intValue();
	}

	/** How far the scroll moves in half a second. */
	private static int scrolled(Emulator emulator) throws Exception {
		int from = scrollPos(emulator);
		Thread.sleep(500);
		return scrollPos(emulator) - from;
	}

	@Test
	public void helpScrollsFasterWhileFireIsHeldStopsAndSkips() throws Exception {
		Emulator emulator = Emulator.inMenu(0);
		choose(emulator, 3);
		assertEquals(65, emulator.state());
		// assertSame checks that the screen shows the table's own string object, not an equal
		// copy.
		assertSame(emulator.string(438), Emulator.get(emulator.canvas(), "message"));
		int slow = scrolled(emulator);
		assertTrue(slow > 0);
		emulator.keyDown(Canvas.KEY_NUM5);
		int fast = scrolled(emulator);
		emulator.keyUp(Canvas.KEY_NUM5);
		// Holding fire must make the scroll more than three times as fast as when it is released.
		assertTrue(slow + " then " + fast, fast > 3 * slow);

		emulator.press(-6);
		assertEquals("the left soft key stops the scroll", 0, scrolled(emulator));
		// A second press of the left soft key starts the scroll again.
		emulator.press(-6);
		assertTrue(scrolled(emulator) > 0);
		emulator.press(-7);
		emulator.waitForState(32);
	}

	@Test
	public void aboutShowsTheVersionAndScrollsBackToMenu() throws Exception {
		Emulator emulator = Emulator.inMenu(0);
		choose(emulator, 4);
		assertEquals(66, emulator.state());
		assertTrue(((String) Emulator.get(emulator.canvas(), "message")).indexOf("\nv1.0.0\n") > 0);
		assertTrue(scrolled(emulator) > 0);
		emulator.press(-7);
		emulator.waitForState(32);
	}
}
