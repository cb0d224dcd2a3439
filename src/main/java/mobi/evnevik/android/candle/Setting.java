/*
 * Shows the preference screen full screen from R.xml.preferences; two keys open extra screens on
 * click, and the default preference handling still runs afterwards.
 */
package mobi.evnevik.android.candle;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.WindowManager;

import mobi.evnevik.android.util.CandleStyleDialog;

/**
 * 
 * 设置页面
 * 
 * 
 */

public class Setting extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		addPreferencesFromResource(R.xml.preferences);

	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// calibration_jump opens CalibrationActivity, whose saved calibration_value MainActivity
		// reads on resume; candleStyle opens a dialog instead.
		if (preference.getKey().equals("calibration_jump")) {
			Intent intent = new Intent();
			intent.setClass(this, CalibrationActivity.class);
			startActivity(intent);
		} else if (preference.getKey().equals("candleStyle")) {
			new CandleStyleDialog(this).show();
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
