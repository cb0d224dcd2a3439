/*
 * Shows a splash layout and schedules a StartActivityRunnable three seconds later. goToStartPage
 * opens StartPage and finishes this activity, so back does not return to the splash.
 */
package mobi.evnevik.android.candle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * 
 * 应用启动页面
 * 
 * 
 */
public class StartActivity extends Activity {
	private Handler handler;

	// 跳转到引导页，并转交推送来源参数
	void goToStartPage() {
		Intent nextIntent = new Intent();
		nextIntent.setClass(this, StartPage.class);

		Intent intent = getIntent();
		String from = intent.getStringExtra("from");
		String stat = intent.getStringExtra("stat");
		String rid = intent.getStringExtra("rid_n2");
		// Only the pair of from set to not_de and stat set to 1 is forwarded, together with
		// rid_n2; removing them here keeps this intent from forwarding them twice.
		if (("not_de".equals(from)) && ("1".equals(stat))) {
			nextIntent.putExtra("from", from);
			nextIntent.putExtra("stat", stat);
			nextIntent.putExtra("rid_n2", rid);
			getIntent().removeExtra("from");
			getIntent().removeExtra("stat");
		} else {
			nextIntent.setClass(this, StartPage.class);
		}
		startActivity(nextIntent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_100);

		handler = new Handler();
		handler.postDelayed(new StartActivityRunnable(this), 3000);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving during the splash must not open the guide afterwards.
		handler.removeCallbacksAndMessages(null);
	}
}
