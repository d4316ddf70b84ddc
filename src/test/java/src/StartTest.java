/*
 * Tests start-up in the headless emulator: the first-run language and sound questions, the splash
 * screens, a later start that reads saved settings and skips the questions, pausing and resuming,
 * and exit.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest {

	@Test
	public void firstRunAsksLanguageAndSoundThenShowsSplashesAndMenu() throws Exception {
		Emulator emulator = new Emulator(true);
		// A first run, with the records deleted, opens on state 72, the language question.
		assertEquals(72, emulator.state());
		// Up from the first language wraps to the last; down comes back to it.
		emulator.press(Canvas.KEY_NUM2);
		emulator.press(Canvas.KEY_NUM2);
		emulator.press(Canvas.KEY_NUM8);
		// The three presses end on the language at index 1, which the left soft key confirms;
		// string 48 then comes from the Spanish table.
		emulator.press(-6);
		emulator.waitForState(70);
		assertEquals("Cargando", emulator.string(48));
		assertEquals(1, emulator.settings()[1]);
		// Zeroing the value in memory and reloading it shows the choice was written to the record
		// store.
		emulator.settings()[1] = 0;
		emulator.call("loadSettings");
		assertEquals("the language is saved", 1, emulator.settings()[1]);

		// The second choice turns the sound off: no menu music.
		emulator.press(Canvas.KEY_NUM8);
		emulator.press(Canvas.KEY_NUM5);
		emulator.waitForState(71);
		assertEquals(0, emulator.settings()[0]);
		long start = System.currentTimeMillis();
		emulator.waitForState(64);
		emulator.waitForState(32);
		// States 71 and 64 are the two splashes, so reaching 32 takes more than 3.5 seconds.
		assertTrue("two splashes of 2 s", System.currentTimeMillis() - start > 3500);
		Thread.sleep(300);
		assertFalse(emulator.soundPlaying(1));
	}

	@Test
	public void laterStartReadsSettingsAndGoesToSplashes() throws Exception {
		Emulator first = Emulator.inMenu(1);
		assertTrue("the first choice turns the menu music on", first.soundPlaying(1));
		first.call(first.canvas(), "exitGame", new Class[0], new Object[0]);

		Emulator later = new Emulator(false);
		// Saved settings skip both questions, so the start goes straight to the first splash, 71,
		// in the saved language.
		assertEquals(71, later.state());
		assertEquals("Cargando", later.string(48));
		assertEquals(1, later.settings()[0]);
		later.waitForState(32);
	}

	@Test
	public void pauseStopsTheGameUntilStartedAgain() throws Exception {
		Emulator emulator = Emulator.inMenu(0);
		MIDletAccess access = MIDletBridge.getMIDletAccess(emulator.midlet);
		access.pauseApp();
		assertEquals(Boolean.TRUE, Emulator.get(emulator.canvas(), "paused"));
		assertEquals("Paused", emulator.string(12));
		Object menu = Emulator.get(emulator.canvas(), "menu");
		emulator.press(Canvas.KEY_NUM8);
		// The selection stays on Play because a paused canvas ignores keys.
		assertEquals("keys do nothing while paused", 0, Emulator.get(menu, "selected"));

		// startApp resumes the canvas through its showNotify, and the menu takes keys again.
		access.startApp();
		Thread.sleep(300);
		assertEquals(Boolean.FALSE, Emulator.get(emulator.canvas(), "paused"));
		assertEquals(32, emulator.state());
		emulator.press(Canvas.KEY_NUM8);
		assertEquals(1, Emulator.get(menu, "selected"));
	}

	@Test
	public void exitSavesSettingsAndEndsTheMidlet() throws Exception {
		Emulator emulator = Emulator.inMenu(0);
		emulator.settings()[3] = 1;
		emulator.call(emulator.canvas(), "exitGame", new Class[0], new Object[0]);
		assertNotSame(emulator.midlet, MIDletBridge.getCurrentMIDlet());
		assertEquals(1, new Emulator(false).settings()[3]);
	}
}
