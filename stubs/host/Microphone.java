package host;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stand-in for the device's microphone: plays 16-bit mono PCM samples in real time, from the
 * moment they are given, to AudioRecord reads (each paced at the time its samples take) and to
 * MediaRecorder.getMaxAmplitude (ShadowMicRecorder); silence before, after and without them.
 */
public final class Microphone implements ShadowAudioRecord.AudioRecordSource {
	private static volatile Microphone current = new Microphone(new short[0], 11025);

	private final short[] samples;
	final int rate;
	private final long startNanos = System.nanoTime();
	/** Where each recording thread has read up to: a real microphone gives every reader the same sound. */
	private final ThreadLocal<long[]> readPosition = ThreadLocal.withInitial(() -> new long[] {position()});

	private Microphone(short[] samples, int rate) {
		this.samples = samples;
		this.rate = rate;
	}

	/** Plays these samples, at this many per second, from now on. */
	public static void play(short[] samples, int rate) {
		current = new Microphone(samples, rate);
		ShadowAudioRecord.setSource(current);
	}

	/** Plays a 16-bit mono PCM WAV file; silence when path is null or empty. */
	public static void playWav(String path) throws IOException, UnsupportedAudioFileException {
		if (path == null || path.isEmpty()) {
			play(new short[0], 11025);
			return;
		}
		try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(path))) {
			AudioFormat format = in.getFormat();
			if (format.getSampleSizeInBits() != 16 || format.getChannels() != 1
					|| format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
				throw new UnsupportedAudioFileException(path + ": not 16-bit mono PCM");
			}
			ByteBuffer bytes = ByteBuffer.wrap(in.readAllBytes())
					.order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
			short[] samples = new short[bytes.remaining() / 2];
			bytes.asShortBuffer().get(samples);
			play(samples, (int) format.getSampleRate());
		}
	}

	static Microphone current() {
		return current;
	}

	/** The number of samples played so far. */
	long position() {
		return (System.nanoTime() - startNanos) * rate / 1_000_000_000L;
	}

	void waitFor(long position) {
		long millis = (position - position()) * 1000 / rate;
		if (millis > 0) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private short sampleAt(long index) {
		return index >= 0 && index < samples.length ? samples[(int) index] : 0;
	}

	/** The largest sample, in absolute value, from one position up to another. */
	int maxAmplitude(long from, long to) {
		int max = 0;
		for (long i = from; i < to; i++) {
			max = Math.max(max, Math.abs(sampleAt(i)));
		}
		return max;
	}

	@Override
	public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
		long[] position = readPosition.get();
		waitFor(position[0] + size);
		for (int i = 0; i < size; i++) {
			buffer[offset + i] = sampleAt(position[0] + i);
		}
		position[0] += size;
		return size;
	}
}
