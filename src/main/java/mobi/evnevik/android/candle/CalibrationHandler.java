/*
 * Receives the calibration worker's messages on the UI thread: 65536 ends the run and saves the
 * result, and 65537 advances the progress bar.
 */
package mobi.evnevik.android.candle;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

final class CalibrationHandler extends Handler {
	final CalibrationActivity activity;

	CalibrationHandler(CalibrationActivity calibrationActivity) {
		super();
		activity = calibrationActivity;
	}

	public final void handleMessage(Message message) {
        switch (message.what) {
        case 65536:
            // Re-enables the start button so another run can begin.
            activity.startButton.setText(R.string.calibration_start);
            activity.startButton.setClickable(true);
            activity.handler.removeCallbacks(activity.calibrationThread);
            activity.decibelText.setVisibility(View.VISIBLE);
            Toast.makeText(activity, R.string.calibration_value1, Toast.LENGTH_SHORT).show();
            // The cast truncates toward zero, so a reading of 63.8 is shown and saved as 63.
            int value = (int) activity.calibrationValue.getCalibrationValue();
            if (!(activity.getResources().getConfiguration().locale.getLanguage()).equals("zh")) {
            	activity.decibelText.setText("You of the surrounding environment decibel value for：" + value + "  dB");
            }else{
            	activity.decibelText.setText("您周边环境的分贝值为：" + value + "  dB");
            }
            
            // MainActivity reads this key on resume and falls back to 77 when none is saved;
            // commit writes synchronously on the UI thread.
            activity.preferencesEditor.putInt("calibration_value", value);
            activity.preferencesEditor.commit();
            break;
        case 65537:
            // 65537 is a progress step. It reads progress, which the calibration thread sets
            // after each sleep, a second before it changes it again.
            if (!Thread.currentThread().isInterrupted()) activity.progressBar.setProgress(activity.progress);
            break;
        default:
        	break;
        }
	}
}
