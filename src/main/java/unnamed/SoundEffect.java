package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.DataInputStream;

public class SoundEffect implements SoundListener {

	public static int maxGain = 95;
	
	public static byte stStopped = 1;
	public static byte stStarted = 2;

	private static Sound activeSound;
	public static int gain = maxGain;

	private Sound snd;

	/**
	 * The stream holds an int length followed by that many tone bytes. On any failure snd stays
	 * null and playing does nothing.
	 */
	public SoundEffect(DataInputStream stream) {
		try {
			int nSndLength = stream.readInt();
			byte[] bData = new byte[nSndLength];
			stream.readFully(bData);
			snd = new Sound(bData, Sound.FORMAT_TONE);
			snd.setSoundListener(this);
		} catch (Exception e) {
			snd = null;
		}
	}

	public static void stopActive() {
		if (activeSound == null) {
			return;
		}

		if (activeSound.getState() == Sound.SOUND_PLAYING) {
			try {
				activeSound.stop();
			} catch (Exception e) {
				activeSound = null;
			}
		}
	}

	private boolean applyGain() {
		if (snd == null) {
			return false;
		}

		if (gain > 255) {
			gain = 255;
		}

		// Gain 0 means muted, so nothing plays.
		if (gain <= 0) {
			return false;
		}

		stopActive();
		snd.setGain(gain);
		return true;
	}

	public void playSound() {
		if (!applyGain()) {
			return;
		}
		try {
			// The count is how many times the tone plays; 0 would repeat it without end.
			snd.play(1);
		} catch (Exception e) {
		}
	}

	/**
	 * activeSound tracks whichever effect is playing, so stopActive can stop it before another one
	 * starts.
	 */
	public void soundStateChanged(Sound sound, int event) {
		switch (event) {
		case Sound.SOUND_PLAYING:
			activeSound = sound;
			break;
		case Sound.SOUND_STOPPED:
			activeSound = null;
			break;
		}
	}

	public void playLooped() {
		if (!applyGain()) {
			return;
		}
		try {
			// 0 repeats the tone until it is stopped.
			snd.play(0);
		} catch (Exception exception) {
		}
	}

}
