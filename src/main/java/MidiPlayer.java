/*
 * Wraps one MMAPI Player for MIDI resources. loadMidi builds the player, play starts it with a
 * loop mode and a volume, and stop closes it and clears the reference, so loadMidi must run again
 * before the next play. Failures are caught and only logged.
 */
import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements PlayerListener {
	public Player player;
	public InputStream midiStream;

	/**
	 * Any earlier player is stopped and closed first, so only one player is held at a time.
	 */
	public final void loadMidi(final String resource) {
		try {
			if (this.player != null) {
				this.player.stop();
				this.player.close();
				this.player = null;
			}
			this.midiStream = this.getClass().getResourceAsStream(resource);
			this.player = Manager.createPlayer(this.midiStream, "audio/midi");
			this.midiStream.reset();
		} catch (Exception ex) {
			System.out.println("midi init fail");
		}
	}

	private void setVolume(final int level) {
		if (this.player == null) {
			return;
		}
		final Control[] controls = ((Controllable) this.player).getControls();

		for (int i = 0; i < controls.length; ++i) {
			if (controls[i] instanceof VolumeControl) {
				((VolumeControl) controls[i]).setLevel(level);
				return;
			}
		}
	}

	public final void play(final boolean loop, final int volume) {
		try {
			// A loop count of -1 makes MMAPI repeat playback without end, and 1 plays once. A null
			// player throws here and lands in the catch below.
			this.player.setLoopCount(loop ? -1 : 1);
			if (loop) {
				this.player.prefetch();
			}
			this.player.start();
			// The volume is set after start, using the first VolumeControl found. VolumeControl
			// levels run from 0 to 100.
			this.setVolume(volume);
		} catch (Exception ex) {
			System.out.println("midi play fail");
			ex.printStackTrace();
		}
	}

	public final void stop() {
		try {
			if (this.player == null) {
				return;
			}
			this.player.stop();
			this.player.close();
			this.player = null;
		} catch (Exception ex) {
		}
	}

	public final void playerUpdate(final Player player, final String event, final Object eventData) {
	}
}
