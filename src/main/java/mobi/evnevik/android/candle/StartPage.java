/*
 * Shows the guide pages and leads on to MainActivity, either at once when the isHelp preference is
 * false or when the user presses the start button or back. goToNextPage forwards the same ad
 * extras StartActivity passed on, and finishing keeps the guide out of the back stack.
 */
package mobi.evnevik.android.candle;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import mobi.evnevik.android.fw.SdkManager;

/**
 * 
 * 起始页面
 * 
 * 
 */
public class StartPage extends Activity implements OnClickListener {
	private FrameLayout firstPage;
	private FrameLayout secondPage;
	private RelativeLayout thirdPage;

	private Button startButton;

	private SharedPreferences preferences;

	private void goToNextPage() {
		Intent nextIntent = new Intent();
		nextIntent.setClass(this, MainActivity.class);

		Intent intent = getIntent();
		String from = intent.getStringExtra("from");
		String stat = intent.getStringExtra("stat");
		String rid = intent.getStringExtra("rid_n2");
		if (("not_de".equals(from)) && ("1".equals(stat))) {
			// MainActivity checks these extras in onCreate to pick the ad placement.
			nextIntent.putExtra("from", from);
			nextIntent.putExtra("stat", stat);
			nextIntent.putExtra("rid_n2", rid);
			intent.removeExtra("from");
			intent.removeExtra("stat");
		} else {
			nextIntent.setClass(this, MainActivity.class);
		}
		startActivity(nextIntent);
		finish();
	}

	public void onClick(View view) {
		if (view.getId() == R.id.start_page_button) {
			goToNextPage();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_102);
		// Gives SdkManager a context before MainActivity asks it to show ads.
		SdkManager.getInstance().setContext(this);

		preferences = getSharedPreferences(
				"mobi.evnevik.android.candle_preferences", MODE_PRIVATE);

		startButton = (Button) findViewById(R.id.start_page_button);
		startButton.setOnClickListener(this);
		firstPage = (FrameLayout) findViewById(R.id.first_page);
		secondPage = (FrameLayout) findViewById(R.id.second_page);
		thirdPage = (RelativeLayout) findViewById(R.id.third_page);

		// Languages other than Chinese get page images with English text.
		if (!(getResources().getConfiguration().locale.getLanguage())
				.equals("zh")) {
			firstPage.setBackgroundResource(R.drawable.g_102_first_bg_entext);
			secondPage.setBackgroundResource(R.drawable.g_102_second_bg_entext);

			thirdPage.setBackgroundResource(R.drawable.g_102_third_bg_entext);
		}

		// isHelp defaults to true, so the guide shows on first launch; when it is false, this
		// activity finishes within onCreate.
		if (!this.preferences.getBoolean("isHelp", true)) {
			goToNextPage();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back skips the guide instead of leaving the app, and returns true to consume the
			// key.
			goToNextPage();
		} else
			result = super.onKeyDown(keyCode, event);
		return result;
	}

}
