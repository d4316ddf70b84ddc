package src;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the suite in MicroEmulator's headless mode, its records kept in files under the test
 * JVM's user.home, and reaches into the running game by reflection.
 */
final class Emulator {

	final MIDlet midlet;
	private final ClassLoader loader;

	/** A first run deletes the saved records; a later start keeps them. */
	Emulator(boolean firstRun) throws Exception {
		if (firstRun) {
			// Removes every saved record, so the first run shows the language question.
			delete(new File(System.getProperty("user.home"), ".microemulator"));
		}
		// File-backed records survive into a later Emulator(false).
		Headless.main(new String[] { "--rms", "file", "--propertiesjad", "src/main/MANIFEST.MF", "--appclasspath",
				"target/classes", "src.MainMIDlet" });
		midlet = MIDletBridge.getCurrentMIDlet();
		// Statics are reached through the MIDlet's loader. A same-named class from another loader
		// would hold its own statics.
		loader = midlet.getClass().getClassLoader();
		waitFor("the canvas", new Check() {
			public boolean done() throws Exception {
				// Waits until the canvas is built and showing.
				return canvas() != null && ((Canvas) canvas()).isShown();
			}
		});
	}

	/** A first run in the language given (0 English, 1 Spanish) with sound on, to the menu. */
	static Emulator inMenu(int language) throws Exception {
		Emulator emulator = new Emulator(true);
		// Each NUM8 moves the language choice down by one.
		for (int i = 0; i < language; i++) {
			emulator.press(Canvas.KEY_NUM8);
		}
		// Choosing the language leads to the sound question (70). Choosing its first item turns
		// sound on and leads to the menu (32).
		emulator.press(Canvas.KEY_NUM5);
		emulator.waitForState(70);
		emulator.press(Canvas.KEY_NUM5);
		emulator.waitForState(32);
		return emulator;
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		// listFiles gives null for a plain or missing file, which ends the recursion.
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		// Children go first, because a directory must be empty to delete.
		file.delete();
	}

	Object canvas() throws Exception {
		return get("GameCanvas", "instance");
	}

	private static Field field(Class type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		// Lets the test read private fields.
		f.setAccessible(true);
		return f;
	}

	/** A static field of a class of the suite. */
	Object get(String className, String name) throws Exception {
		return field(loader.loadClass("src." + className), name).get(null);
	}

	void set(String className, String name, Object value) throws Exception {
		field(loader.loadClass("src." + className), name).set(null, value);
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target.getClass(), name).set(target, value);
	}

	/** A field of an object of the suite. */
	static Object get(Object target, String name) throws Exception {
		return field(target.getClass(), name).get(target);
	}

	int state() throws Exception {
		return ((Integer) get(canvas(), "state")).intValue();
	}

	/** A static method of GameCanvas, or an instance method where target is the canvas. */
	Object call(Object target, String name, Class[] types, Object[] args) throws Exception {
		// Only methods declared in GameCanvas are found, not inherited ones.
		Method m = loader.loadClass("src.GameCanvas").getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(target, args);
	}

	Object call(String name) throws Exception {
		return call(null, name, new Class[0], new Object[0]);
	}

	String string(int index) throws Exception {
		return (String) call(null, "getString", new Class[] { int.class }, new Object[] { new Integer(index) });
	}

	int[] settings() throws Exception {
		return (int[]) get("GameCanvas", "settings");
	}

	boolean soundPlaying(int slot) throws Exception {
		return ((Boolean) call(null, "isSoundPlaying", new Class[] { int.class }, new Object[] { new Integer(slot) }))
				.booleanValue();
	}

	interface Task {
		void run() throws Exception;
	}

	/** Runs the task on the event thread, which also runs the game loop, as the host hands keys. */
	void serially(final Task task) throws Exception {
		// The anonymous class can write only through final arrays.
		final Exception[] failed = new Exception[1];
		final boolean[] done = new boolean[1];
		((Display) get(canvas(), "display")).callSerially(new Runnable() {
			public void run() {
				try {
					task.run();
				} catch (Exception e) {
					failed[0] = e;
				}
				// Set even after a failure, so waitFor returns and the exception is rethrown here.
				done[0] = true;
			}
		});
		waitFor("the event thread", new Check() {
			public boolean done() {
				return done[0];
			}
		});
		if (failed[0] != null) {
			throw failed[0];
		}
	}

	private void key(final String method, final int keyCode) throws Exception {
		serially(new Task() {
			public void run() throws Exception {
				call(canvas(), method, new Class[] { int.class }, new Object[] { new Integer(keyCode) });
			}
		});
	}

	void keyDown(int keyCode) throws Exception {
		key("keyPressed", keyCode);
	}

	void keyUp(int keyCode) throws Exception {
		key("keyReleased", keyCode);
	}

	/** Presses a key and holds it for a few frames, as the paint loop reads the key held. */
	void press(int keyCode) throws Exception {
		keyDown(keyCode);
		// Holding for 100 ms lets a few frames read the key.
		Thread.sleep(100);
		keyUp(keyCode);
	}

	interface Check {
		boolean done() throws Exception;
	}

	static void waitFor(String what, Check check) throws Exception {
		// Polls every 20 ms for up to 10 s. AssertionError makes JUnit report a failure.
		long deadline = System.currentTimeMillis() + 10000;
		while (!check.done()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	void waitForState(final int state) throws Exception {
		waitFor("state " + state, new Check() {
			public boolean done() throws Exception {
				return state() == state;
			}
		});
	}
}
