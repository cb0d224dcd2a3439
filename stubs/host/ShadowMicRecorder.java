package host;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stand-in for the recorder's level meter: getMaxAmplitude answers the largest sample that the
 * Microphone stand-in played since the last call (waiting for at least 20 ms of it).
 */
@Implements(MediaRecorder.class)
public class ShadowMicRecorder extends ShadowMediaRecorder {
	private Microphone microphone;
	private long lastPosition;

	@Implementation
	protected int getMaxAmplitude() {
		// Android's getMaxAmplitude returns at once and throws IllegalStateException when no audio
		// source is set, whereas this shadow may block for 20 ms and never checks the recorder's
		// state.
		Microphone mic = Microphone.current();
		if (mic != microphone) {
			microphone = mic;
			lastPosition = mic.position();
		}
		mic.waitFor(lastPosition + mic.rate / 50);
		long now = mic.position();
		int max = mic.maxAmplitude(lastPosition, now);
		lastPosition = now;
		return max;
	}
}
