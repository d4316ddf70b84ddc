package src;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One sound slot of GameCanvas: a MIDI player made from the resource "/" + name + ".mid".
 */
public final class Music {

	private Player player;

	public void load(String name) {
		try {
			// Each load makes a new player from the resource.
			player = Manager.createPlayer(getClass().getResourceAsStream("/" + name + ".mid"), "audio/midi");
		} catch (Exception ex) {
			// A missing resource or a MediaException leaves the slot silent.
		}
	}

	public void play(boolean loop) {
		// An unloaded slot has a null player. The exception is caught, so play and stop do nothing
		// there.
		try {
			// A loop count of -1 repeats without end.
			player.setLoopCount(loop ? -1 : 1);
			player.start();
		} catch (Exception ex) {
		}
	}

	public boolean isPlaying() {
		// Only the STARTED state counts as playing.
		return player != null && player.getState() == Player.STARTED;
	}

	public void stop() {
		try {
			player.stop();
		} catch (Exception ex) {
		}
	}

	public void release() {
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
