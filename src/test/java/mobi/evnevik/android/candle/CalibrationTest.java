/*
 * Robolectric tests for CalibrationActivity. The first test plays a steady tone of amplitude 1000
 * through host.Microphone, waits until the Application holds a calibration value, and then runs a
 * calibration. It checks the button lockout, the run time, the progress bar, the toast, the
 * readout and the stored preference. The second test drives the activity's handler directly with
 * raw message codes under a Chinese locale.
 */
package mobi.evnevik.android.candle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import host.Microphone;

import java.util.Arrays;

import mobi.evnevik.android.util.GetCalibrationValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Calibration measures the room's level. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {

	@Test
	public void calibrationShowsAndStoresTheRoomLevel() {
		// One minute of samples at 11025 Hz, long enough to outlast the whole calibration run.
		short[] room = new short[11025 * 60];
		Arrays.fill(room, (short) 1000);
		Microphone.play(room, 11025);
		MainActivity main = CandleTest.openMain();
		GetCalibrationValue holder = (GetCalibrationValue) main.getApplication();
		// The app measures on its own thread, so the test polls in real time until the Application
		// reports a positive value.
		CandleTest.waitUntil(() -> holder.getCalibrationValue() > 0);
		// 10 * ln(1000) - 4 = 69.08 - 4 = 65.08, and the cast truncates it to 65.
		int level = (int) (10 * Math.log(1000) - 4);

		CalibrationActivity calibration = Robolectric.buildActivity(CalibrationActivity.class).setup().get();
		calibration.startButton.performClick();
		// The start button stays disabled for the whole run; the loop below waits for it to come
		// back.
		assertFalse(calibration.startButton.isClickable());
		assertEquals(calibration.getString(R.string.calibration_start_run), calibration.startButton.getText().toString());
		long start = System.currentTimeMillis();
		// Pumps the main looper every 50 ms so the activity's posted messages run, and fails after
		// 10 s.
		while (!calibration.startButton.isClickable()) {
			assertTrue("timed out", System.currentTimeMillis() - start < 10000);
			SystemClock.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The run must last at least 5.5 s of wall-clock time.
		assertTrue(System.currentTimeMillis() - start >= 5500);
		// The progress bar ends at 50.
		assertEquals(50, calibration.progressBar.getProgress());
		assertEquals(calibration.getString(R.string.calibration_value1), ShadowToast.getTextOfLatestToast());
		// The readout uses a full-width colon and two spaces before "dB".
		assertEquals("You of the surrounding environment decibel value for：" + level + "  dB",
				calibration.decibelText.getText().toString());
		assertEquals(level, calibration.getSharedPreferences("mobi.evnevik.android.candle_preferences", 0)
				.getInt("calibration_value", 0));
		assertEquals(calibration.getString(R.string.calibration_start), calibration.startButton.getText().toString());
	}

	@Test
	@Config(qualifiers = "zh")
	public void handlerStepsTheBarAndReportsInChinese() {
		CalibrationActivity calibration = Robolectric.buildActivity(CalibrationActivity.class).setup().get();
		((GetCalibrationValue) calibration.getApplication()).setCalibrationValue(48.9);
		// Progress is preset to 30, and message 65537 leaves the bar at that value.
		calibration.progress = 30;
		calibration.handler.handleMessage(Message.obtain(null, 65537));
		assertEquals(30, calibration.progressBar.getProgress());
		// Message 12 leaves the readout empty.
		calibration.handler.handleMessage(Message.obtain(null, 12));
		assertEquals("", calibration.decibelText.getText().toString());
		calibration.handler.handleMessage(Message.obtain(null, 65536));
		// The stored value 48.9 is shown and saved as 48, so it is truncated, not rounded.
		assertEquals("您周边环境的分贝值为：48  dB", calibration.decibelText.getText().toString());
		assertEquals(48, calibration.getSharedPreferences("mobi.evnevik.android.candle_preferences", 0)
				.getInt("calibration_value", 0));
	}
}
