/*
 * Runs a six-second calibration: the start button launches a worker thread running
 * CalibrationTask, which sends progress and finish messages to a CalibrationHandler bound to this
 * activity. The handler reads the measured value from the application object and saves it under
 * calibration_value in the preferences the main screen reads. Views and the editor are
 * package-visible so the handler can reach them.
 */
package mobi.evnevik.android.candle;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import mobi.evnevik.android.util.GetCalibrationValue;

/**
 * 
 * 校正页面
 * 
 * 
 */
public class CalibrationActivity extends Activity implements OnClickListener {

	Button startButton;
	ProgressBar progressBar;
	TextView decibelText;
	/**
	 * Created while the activity is built on the UI thread, so messages from the worker are
	 * handled there.
	 */
	Handler handler=new CalibrationHandler(this);
	Thread calibrationThread;
	
	int progress=0;
	
	private SharedPreferences preferences;
	Editor preferencesEditor;
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.calibration_start_button) {
			startButton.setText(R.string.calibration_start_run);
			startButton.setClickable(false);
			// Max 60 matches the task's progress steps of 10 per second over six seconds.
			progressBar.setMax(60);
			progressBar.setProgress(0);
		
			calibrationThread=new Thread(new CalibrationTask(this));
			calibrationThread.start();
		}
	}
	protected GetCalibrationValue calibrationValue;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calibration);

		// The cast requires the application class to implement GetCalibrationValue.
		calibrationValue=(GetCalibrationValue)this.getApplication();
		startButton = (Button) findViewById(R.id.calibration_start_button);
		startButton.setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		decibelText = (TextView) findViewById(R.id.decibel);
		preferences=getSharedPreferences("mobi.evnevik.android.candle_preferences", MODE_PRIVATE);
		preferencesEditor=getSharedPreferences("mobi.evnevik.android.candle_preferences", MODE_PRIVATE).edit();
	}
}
