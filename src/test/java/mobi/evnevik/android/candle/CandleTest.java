/*
 * Robolectric tests for MainActivity, plus helpers that other tests in the package reuse.
 * host.Microphone plays a constant sample array at 11025 Hz, and the activity's monitor turns it
 * into decibelLevel on its own thread. flameAt waits for that level in real time, then advances
 * the main looper 300 ms so one flame tick runs, and reads which resource the flame background
 * came from. The tests cover sensitivity thresholds, blow-out mode, pause, the blow-out sequence
 * and relighting, mode switching by button and fling, thread shutdown and the readout.
 */
package mobi.evnevik.android.candle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import host.Microphone;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The flame, blowing it out, the mode and the decibel readout. */
@RunWith(RobolectricTestRunner.class)
public class CandleTest {

	/** A steady tone whose sample 256 gives MicLevelMonitor this level (sample / 2560). */
	static void micLevel(int level) {
		short[] samples = new short[11025 * 60];
		// For level 4: 4 * 2560 + 100 = 10340, and 10340 / 2560 truncates to 4; the extra 100
		// keeps each sample clear of the level boundary. Level 12 is the highest that fits in a
		// short (30820); level 13 would overflow it.
		Arrays.fill(samples, (short) (level * 2560 + 100));
		Microphone.play(samples, 11025);
	}

	static void waitUntil(BooleanSupplier condition) {
		// Waits in real time with a 5 s limit and 20 ms polls, because the level is set on a
		// background thread that the looper cannot drive.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			SystemClock.sleep(20);
		}
	}

	static MainActivity openMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Feeds the level, waits for the monitor to hear it, then lets one 300 ms tick run. */
	static int flameAt(MainActivity main, int level) {
		micLevel(level);
		// The level must arrive before the tick runs, or the flame would react to the previous
		// level.
		waitUntil(() -> main.decibelLevel == level);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// getCreatedFromResId names the resource the drawable was loaded from, which tells the
		// idle flame from the flickering one.
		return shadowOf(main.flameView.getBackground()).getCreatedFromResId();
	}

	static int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void flameFollowsTheMicrophone() {
		MainActivity main = openMain();
		// At the default sensitivity ("1"), level 1 stays idle and level 4 flickers; dropping back
		// to 0 returns to idle.
		assertEquals(R.anim.animation_idle, flameAt(main, 1));
		assertEquals(R.anim.animation2, flameAt(main, 4));
		assertEquals(R.anim.animation_idle, flameAt(main, 0));
	}

	@Test
	public void thresholdsPerSensitivity() {
		MainActivity main = openMain();
		// Each sensitivity has its own threshold: "0" flickers from 7, "1" from 3, and "2" from 1.
		main.sensitivity = "0";
		assertEquals(R.anim.animation_idle, flameAt(main, 6));
		assertEquals(R.anim.animation2, flameAt(main, 7));
		assertEquals(R.anim.animation2, flameAt(main, 9));
		assertEquals(R.anim.animation2, flameAt(main, 10));
		main.sensitivity = "1";
		assertEquals(R.anim.animation_idle, flameAt(main, 2));
		assertEquals(R.anim.animation2, flameAt(main, 3));
		assertEquals(R.anim.animation2, flameAt(main, 5));
		assertEquals(R.anim.animation2, flameAt(main, 6));
		main.sensitivity = "2";
		assertEquals(R.anim.animation2, flameAt(main, 1));
		assertEquals(R.anim.animation_idle, flameAt(main, 0));
		// In the default flicker mode even level 10 never ends measuring.
		assertTrue(main.measuring);
	}

	@Test
	public void blowLevelEndsMeasuringOnlyInBlowOutMode() {
		MainActivity main = openMain();
		// In blow-out mode with sensitivity "0", level 9 only flickers; level 10 stops measuring.
		main.flickerMode = false;
		main.sensitivity = "0";
		assertEquals(R.anim.animation2, flameAt(main, 9));
		assertTrue(main.measuring);
		flameAt(main, 10);
		assertFalse(main.measuring);
	}

	@Test
	public void pausedScreenDoesNotBlowOut() {
		MainActivity main = openMain();
		main.flickerMode = false;
		// While paused is set, level 8 does not end measuring, even though the default sensitivity
		// would blow the candle out.
		main.paused = true;
		flameAt(main, 8);
		assertTrue(main.measuring);
	}

	@Test
	public void blowingOutPlaysTheSequenceAndStartRelights() {
		// Sound and vibration are enabled before the activity opens, so it reads them on start.
		RuntimeEnvironment.getApplication().getSharedPreferences("mobi.evnevik.android.candle_preferences", 0).edit()
				.putBoolean("isOpenSound", true).putBoolean("isOpenVibrate", true).commit();
		MainActivity main = openMain();
		main.findViewById(R.id.mode_button).performClick();
		assertFalse(main.flickerMode);
		flameAt(main, 8);
		assertFalse(main.measuring);
		assertTrue(shadowOf(main.soundPool).wasResourcePlayed(R.raw.sound_candle));
		Vibrator vibrator = (Vibrator) main.getApplication().getSystemService("vibrator");
		// The vibrator must have been given exactly this pattern.
		assertTrue(Arrays.equals(new long[] {100, 10, 100, 500}, shadowOf(vibrator).getPattern()));
		assertFalse(main.startButton.isClickable());

		// 600 ms lets the blow-out sequence finish: the flame is hidden, the background is a
		// transparent colour (0) and start is enabled again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.GONE, main.flameView.getVisibility());
		assertEquals(0, ((ColorDrawable) main.rootLayout.getBackground()).getColor());
		assertTrue(main.startButton.isClickable());

		// The room is made quiet before relighting, so the new flame is not blown out on the next
		// tick.
		micLevel(0);
		waitUntil(() -> main.decibelLevel == 0);
		main.startButton.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(main.measuring);
		assertEquals(View.VISIBLE, main.flameView.getVisibility());
		assertFalse(main.startButton.isClickable());
		assertEquals(R.drawable.main_bg1, background(main.rootLayout));
		assertEquals(R.anim.animation_idle, background(main.flameView));
	}

	@Test
	public void modeButtonSwitchesModeWhileMeasuring() {
		MainActivity main = openMain();
		main.findViewById(R.id.mode_button).performClick();
		assertFalse(main.flickerMode);
		assertEquals(R.drawable.main_bg1, background(main.rootLayout));
		main.findViewById(R.id.mode_button).performClick();
		assertTrue(main.flickerMode);
		assertEquals(R.drawable.main_bg, background(main.rootLayout));
		// With measuring off, the mode button leaves the mode unchanged.
		main.measuring = false;
		main.findViewById(R.id.mode_button).performClick();
		assertTrue(main.flickerMode);
	}

	private static MotionEvent at(float x, float y) {
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0);
	}

	@Test
	public void flingsSwitchModeHorizontallyOnly() {
		MainActivity main = openMain();
		// Moving 200 px right to left switches to blow-out mode, and left to right switches back;
		// the fling velocities are not used.
		assertTrue(main.onFling(at(300, 100), at(100, 100), 0, 0));
		assertFalse(main.flickerMode);
		assertEquals(R.drawable.main_bg1, background(main.rootLayout));
		assertTrue(main.onFling(at(100, 100), at(300, 100), 0, 0));
		assertTrue(main.flickerMode);
		assertEquals(R.drawable.main_bg, background(main.rootLayout));
		// Equal horizontal and vertical travel (200 each) is consumed but does not switch the
		// mode.
		assertTrue(main.onFling(at(300, 300), at(100, 100), 0, 0));
		assertTrue(main.flickerMode);
		// A 50 px horizontal move is too short and is not handled.
		assertFalse(main.onFling(at(150, 100), at(100, 100), 0, 0));
		assertTrue(main.flickerMode);
		main.measuring = false;
		// With measuring off, a valid fling is still consumed but does not switch the mode.
		assertTrue(main.onFling(at(300, 100), at(100, 100), 0, 0));
		assertTrue(main.flickerMode);
	}

	@Test
	public void leavingAQuietRoomEndsTheSoundLevelThread() throws InterruptedException {
		// An empty sample array gives a silent room; after destroy the sound level thread must end
		// within 5 s.
		Microphone.play(new short[0], 11025);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.destroy();
		controller.get().soundLevelThread.join(5000);
		assertFalse(controller.get().soundLevelThread.isAlive());
	}

	@Test
	public void readoutShowsTheSoundLevelThreadsAverage() {
		short[] samples = new short[11025 * 60];
		Arrays.fill(samples, (short) 1000);
		Microphone.play(samples, 11025);
		MainActivity main = openMain();
		waitUntil(() -> main.decibel > 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// The readout shows the unrounded double of 10 * ln(1000) - 4, about 65.08, after "dB" and
		// a full-width colon.
		assertEquals("dB：" + (10 * Math.log(1000) - 4), main.decibelText.getText().toString());
	}
}
