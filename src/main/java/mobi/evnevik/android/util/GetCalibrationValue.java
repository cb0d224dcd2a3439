package mobi.evnevik.android.util;

import android.app.Application;

/**
 * Application-wide holder of the room's sound level in dB, as the main screen's SoundLevelThread
 * last measured it. CalibrationHandler shows and stores it as the calibration value.
 */
public class GetCalibrationValue extends Application{
	private double calibrationValue;

	public final double getCalibrationValue() {
		return calibrationValue;
	}

	public final void setCalibrationValue(double calibrationValue) {
		this.calibrationValue = calibrationValue;
	}
}
