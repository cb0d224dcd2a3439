/*
 * Hosts the candle screen. A MicLevelMonitor reports levels into decibelLevel through
 * onLevelChanged, while sampleTask, a CandleAnimationTask reposted every 300 ms on the UI handler,
 * turns that level, the sensitivity and flickerMode into flame animations and can put the candle
 * out. Settings are reloaded from shared preferences in onResume, so changes made on the settings
 * and calibration screens apply on return. Ad callbacks reveal gift views at most once each, and
 * back opens an exit dialog unless a gift view is showing.
 */
package mobi.evnevik.android.candle;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mobi.evnevik.android.fw.AdDialog;
import mobi.evnevik.android.fw.AdListener;
import mobi.evnevik.android.fw.GIFTView;
import mobi.evnevik.android.fw.SdkManager;
import mobi.evnevik.android.fw.ads.AppUtils;
import mobi.evnevik.android.util.LevelListener;
import mobi.evnevik.android.util.MicLevelMonitor;

public class MainActivity extends Activity implements OnGestureListener,
		OnClickListener, OnTouchListener, AdListener, LevelListener {
	RelativeLayout rootLayout;
	Button startButton;
	TextView decibelText;
	private ImageView candleView;
	private Button modeButton;
	private ImageView aboutButton;
	private ImageView settingButton;
	private GestureDetector gestureDetector;
	ImageView flameView;
	// 动画帧
	AnimationDrawable flameAnimation;
	boolean paused = false;
	/**
	 * True means a strong level only flickers the flame; false lets CandleAnimationTask blow it
	 * out. The mode button or a horizontal fling toggles it, but only while measuring.
	 */
	boolean flickerMode = true;
	// 是否在侦测中
	boolean measuring = true;
	// 是否开启音效
	boolean soundEnabled = false;
	// 是否开启震动
	boolean vibrateEnabled = false;
	private SharedPreferences preferences;
	private Editor preferencesEditor;
	// 分贝
	double decibel;
	Handler handler = new Handler();
	/**
	 * Started in onCreate and stopped in onDestroy.
	 */
	SoundLevelThread soundLevelThread = new SoundLevelThread(this);
	private boolean firstShown = false;
	private boolean secondShown = false;
	GIFTView giftView;
	GIFTView openGiftView;
	Vibrator vibrator;
	SoundPool soundPool;
	int soundId;
	private Toast toast;
	String sensitivity;
	/**
	 * Latest level from onLevelChanged, compared with the sensitivity thresholds in
	 * CandleAnimationTask.
	 */
	int decibelLevel;
	int calibrationValue;
	private int candleStyle;

	private MicLevelMonitor micLevelMonitor;

	// 广告展示监听
	public final void onAdShown() {
		// firstShown lets the gift runnable run only for the first ad shown; runOnUiThread keeps
		// the view work on the UI thread.
		if (!firstShown) {
			firstShown = true;
			if (firstShown)
				runOnUiThread(new ShowGiftRunnable(this));
		}
	}

	public final void onLevelChanged(int level) {
		decibelLevel = level;
	}

	// 广告点击监听方法
	public final void onAdClicked() {
		// The same once-only guard applies to clicks, and it is skipped when the activity is
		// finishing.
		if ((!isFinishing()) && (!secondShown)) {
			this.secondShown = true;
			if (secondShown)
				runOnUiThread(new ShowOpenGiftRunnable(this));
		}
	}

	// 按钮点击监听
	public void onClick(View view) {
		if (view.getId() == R.id.start_button) {
			// Re-arms detection and restarts the loop, which CandleAnimationTask cancels after a
			// blow-out.
			measuring = true;
			startButton.setClickable(false);
			handler.post(sampleTask);
			rootLayout.setBackgroundResource(R.drawable.main_bg1);
			flameView.setVisibility(View.VISIBLE);
		} else if (view.getId() == R.id.mode_button) {
			// Nothing changes while measuring is false, that is, after a blow-out until start is
			// pressed.
			if (measuring && (flickerMode)) {
				flickerMode = false;
				rootLayout.setBackgroundResource(R.drawable.main_bg1);
			}

			else if (measuring && (!flickerMode)) {
				flickerMode = true;
				rootLayout.setBackgroundResource(R.drawable.main_bg);
			}
		} else if (view.getId() == R.id.about_button) {
			Intent intent = new Intent();
			intent.setClass(this, About.class);
			startActivity(intent);
		} else if (view.getId() == R.id.setting_button) {
			Intent intent = new Intent();
			intent.setClass(this, Setting.class);
			startActivity(intent);
		} else if (view.getId() == R.id.gift_button) {
			// The gift button is ignored until an ad has been shown and giftView has been set.
			if ((!firstShown) || (this.giftView == null))
				return;
			this.giftView.setVisible(true);
		}

	}

	// 进入时广告贴资源初始化
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		this.firstShown = false;
		this.secondShown = false;
		findViewById(R.id.gift_button).setVisibility(View.GONE);
		findViewById(R.id.gift_button).setOnClickListener(this);

		Intent intent = getIntent();
		String from = intent.getStringExtra("from");
		String stat = intent.getStringExtra("stat");
		String rid = intent.getStringExtra("rid_n2");
		// Extras forwarded by StartActivity and StartPage request a specific ad placement;
		// removing them and setting the intent back stops a later getIntent from requesting it
		// again.
		if (("not_de".equals(from)) && ("1".equals(stat))) {
			SdkManager.getInstance().showAdWithPlacement(this, rid);
			intent.removeExtra("from");
			intent.removeExtra("stat");
			setIntent(intent);
		} else {
			SdkManager.getInstance().showAd(this);
		}
		SdkManager.getInstance().setAdListener(this);

		// A single stream is enough for the one candle sound loaded here.
		soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 10);
		soundId = soundPool.load(this, R.raw.sound_candle, 0);

		this.toast = Toast.makeText(this, null, Toast.LENGTH_SHORT);
		this.toast.setGravity(Gravity.BOTTOM, 0, 80);

		rootLayout = (RelativeLayout) findViewById(R.id.root_layout);

		rootLayout.setBackgroundResource(R.drawable.main_bg);

		modeButton = (Button) findViewById(R.id.mode_button);
		modeButton.setOnClickListener(this);
		// Only the mode button forwards touches to the gesture detector, so flings are recognised
		// only when they start on it.
		modeButton.setOnTouchListener(this);
		modeButton.setLongClickable(true);
		decibelText = (TextView) findViewById(R.id.decibel_level);
		candleView = (ImageView) findViewById(R.id.candle_view);
		flameView = (ImageView) findViewById(R.id.flame);

		startButton = (Button) findViewById(R.id.start_button);
		startButton.setOnClickListener(this);

		// 开始、关于、设置、吹气按钮
		startButton.setClickable(false);
		aboutButton = (ImageView) findViewById(R.id.about_button);
		aboutButton.setOnClickListener(this);
		settingButton = (ImageView) findViewById(R.id.setting_button);
		settingButton.setOnClickListener(this);
		micLevelMonitor = new MicLevelMonitor(this);
		soundLevelThread.start();

		if (!AppUtils.isNetworkAvailable(this)) {
			this.toast.setText("网络连接失败，请检查您的网络设置");
			this.toast.show();
		}
		gestureDetector = new GestureDetector(this);

		// Starts the animation loop right away; preferences are assigned below, before onResume
		// reads them.
		handler.post(sampleTask);

		preferences = getSharedPreferences(
				"mobi.evnevik.android.candle_preferences", MODE_PRIVATE);
		preferencesEditor = getSharedPreferences(
				"mobi.evnevik.android.candle_preferences", MODE_PRIVATE)
				.edit();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu ids 1 and 2 are the cases handled in onOptionsItemSelected.
		MenuItem item1 = menu.add(0, 1, 0, R.string.action_about);
		item1.setIcon(android.R.drawable.ic_menu_info_details);

		MenuItem item2 = menu.add(0, 2, 1, R.string.action_setting);
		item2.setIcon(android.R.drawable.ic_menu_manage);
		return true;
	}

	protected void onDestroy() {
		super.onDestroy();
		// Tears down what onCreate started: the level monitor, the animation loop, the sound
		// thread, the gift bitmaps and the sound pool.
		micLevelMonitor.stop();
		handler.removeCallbacks(sampleTask);
		if (soundLevelThread != null) {
			soundLevelThread.stopMonitoring();
		}
		if (giftView != null)
			giftView.recycleBitmaps();
		soundPool.release();
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	// 根据滑动方向来修改样式
	public boolean onFling(MotionEvent event1, MotionEvent event2,
			float velocityX, float velocityY) {
		boolean result = false;
		// A vertical move of over 100 px either way is consumed without changing anything, and it
		// wins over any horizontal move. Otherwise a horizontal move of over 100 px in either
		// direction toggles flickerMode. For example, a fling from (300,500) to (150,520) gives a
		// dy of -20 and a dx of 150, so the mode toggles.
		if ((event1.getY() - event2.getY() > 100)
				|| (event1.getY() - event2.getY() < -100)) {
			result = true;

		} else if (event1.getX() - event2.getX() > 100) {
			if (measuring) {
				if (flickerMode) {
					flickerMode = false;
					rootLayout.setBackgroundResource(R.drawable.main_bg1);
				}

				else if (!flickerMode) {
					flickerMode = true;
					rootLayout.setBackgroundResource(R.drawable.main_bg);
				}
			}
			result = true;
		} else if (event1.getX() - event2.getX() < -100) {
			if (measuring) {
				if (flickerMode == false) {
					flickerMode = true;
					rootLayout.setBackgroundResource(R.drawable.main_bg);
				} else if (flickerMode) {
					flickerMode = false;
					rootLayout.setBackgroundResource(R.drawable.main_bg1);
				}

			}
			result = true;
		}
		return result;
	}

	public void onLongPress(MotionEvent e) {
	}

	// 菜单监听事件
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			Intent intent = new Intent();
			intent.setClass(this, About.class);
			startActivity(intent);
			break;
		case 2:
			Intent intent2 = new Intent();
			intent2.setClass(this, Setting.class);
			startActivity(intent2);
			break;
		}
		return false;
	}

	protected void onPause() {
		// While paused, CandleAnimationTask skips the blow-out branch, but the loop keeps running.
		paused = true;
		super.onPause();
	}

	// 根据用户的改变刷新界面
	protected void onResume() {
		super.onResume();
		paused = false;
		// Defaults apply until a value has been written: sensitivity 1, calibration 77, sound and
		// vibration off, and style 1.
		sensitivity = preferences.getString("sensitivity", "1");

		calibrationValue = preferences.getInt("calibration_value", 77);
		soundEnabled = preferences.getBoolean("isOpenSound", false);
		vibrateEnabled = preferences.getBoolean("isOpenVibrate", false);

		candleStyle = preferences.getInt("candle_style", 1);
		// Styles outside 1 to 4 leave the candle background as it was.
		if (candleStyle == 1) {
			candleView.setBackgroundResource(R.drawable.candle_flame_blue);
		}

		else if (candleStyle == 2) {
			candleView.setBackgroundResource(R.drawable.candle_flame_purple);
		}

		else if (candleStyle == 3) {
			candleView.setBackgroundResource(R.drawable.candle_flame_red);
		} else if (candleStyle == 4) {
			candleView.setBackgroundResource(R.drawable.candle_flame_deep_blue);
		}
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	// Touch事件,传递到GestureDetector做手势识别
	public boolean onTouch(View v, MotionEvent event) {
		// A false result lets the button's normal click handling proceed.
		return gestureDetector.onTouchEvent(event);
	}

	// 根据吹的级别设置蜡烛的状态，并放置动画效果, 之后开启线程重复检测
	Runnable sampleTask = new CandleAnimationTask(this);

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// A visible gift view takes back first. Otherwise the ad dialog is
		// shown, and returning true keeps back from closing the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((this.firstShown) && (this.giftView != null)
					&& (this.giftView.isVisible()))
				result = this.giftView.onKeyDown(keyCode, event);
			else if ((this.secondShown) && (this.openGiftView != null)
					&& (this.openGiftView.isVisible()))
				result = this.openGiftView.onKeyDown(keyCode, event);
			else {
				AdDialog exDialog = new AdDialog(this);
				exDialog.setCanceledOnTouchOutside(false);
				exDialog.setClickListener(new ExitDialogListener(this));
				exDialog.show();
			}
		} else
			result = super.onKeyDown(keyCode, event);
		return result;
	}

	// 系统焦点监测方法
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Starting the animation waits until the window has focus; the null check covers focus
		// arriving before the first tick assigns flameAnimation.
		if (hasFocus && flameAnimation != null)
			flameAnimation.start();
	}

}
