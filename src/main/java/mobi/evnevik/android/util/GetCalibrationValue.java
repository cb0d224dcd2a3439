package mobi.evnevik.android.util;

import android.app.Application;

/**
 * Application-wide holder that exposes the calibration value read-only.
 */
public class GetCalibrationValue extends Application{
	private double calibrationValue;

	public final double getCalibrationValue() {
		return calibrationValue;
	}
}
