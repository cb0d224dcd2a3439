/*
 * Robolectric tests for the screens around MainActivity. Menu items and buttons open About and
 * Setting, and About's buttons start a share chooser and two link views. Setting's changes only
 * take effect when MainActivity resumes. Setting's entries open CalibrationActivity and
 * CandleStyleDialog, and the dialog stores a "candle_style" value that picks the flame drawable.
 */
package mobi.evnevik.android.candle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import mobi.evnevik.android.util.CandleStyleDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The menu and buttons, About, Settings and the candle style dialog. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private static String started(android.app.Activity activity) {
		// Takes the next started intent out of the record, so each call checks only the latest
		// start.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void menuAndButtonsOpenAboutAndSettings() {
		MainActivity main = CandleTest.openMain();
		// Menu item 1 opens About and item 2 opens Setting.
		shadowOf(main).clickMenuItem(1);
		assertEquals(About.class.getName(), started(main));
		shadowOf(main).clickMenuItem(2);
		assertEquals(Setting.class.getName(), started(main));
		main.findViewById(R.id.about_button).performClick();
		assertEquals(About.class.getName(), started(main));
		main.findViewById(R.id.setting_button).performClick();
		assertEquals(Setting.class.getName(), started(main));
	}

	@Test
	public void aboutSharesAndOpensItsLinks() {
		About about = Robolectric.buildActivity(About.class).setup().get();
		assertEquals(R.drawable.about_share_entext, CandleTest.background(about.findViewById(R.id.share_button)));
		assertEquals(R.drawable.about_website_entext, CandleTest.background(about.findViewById(R.id.website_button)));
		assertEquals(R.drawable.about_more_apps_entext, CandleTest.background(about.findViewById(R.id.more_button)));

		about.findViewById(R.id.share_button).performClick();
		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(about.getString(R.string.about_share_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(about.getString(R.string.about_share_message), share.getStringExtra(Intent.EXTRA_TEXT));

		about.findViewById(R.id.website_button).performClick();
		assertEquals(about.getString(R.string.about_website_uri), shadowOf(about).getNextStartedActivity().getDataString());
		about.findViewById(R.id.more_button).performClick();
		assertEquals(about.getString(R.string.about_more_apps_uri), shadowOf(about).getNextStartedActivity().getDataString());
	}

	@Test
	public void settingsApplyWhenTheMainScreenResumes() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// Pausing first means the later resume must reload the preferences.
		controller.pause();
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		((ListPreference) setting.findPreference("sensitivity")).setValue("2");
		((CheckBoxPreference) setting.findPreference("isOpenSound")).setChecked(true);
		((CheckBoxPreference) setting.findPreference("isOpenVibrate")).setChecked(true);
		// The changes made in Setting are not seen yet: sensitivity is still "1" and sound is
		// still off.
		assertEquals("1", main.sensitivity);
		assertFalse(main.soundEnabled);

		// Resuming picks up all three preferences and redraws the candle.
		controller.resume();
		assertEquals("2", main.sensitivity);
		assertTrue(main.soundEnabled);
		assertTrue(main.vibrateEnabled);
		// With no style stored, the candle shows the blue flame.
		assertEquals(R.drawable.candle_flame_blue, CandleTest.background(main.findViewById(R.id.candle_view)));
	}

	@Test
	public void settingsOpenCalibrationAndTheStyleDialog() {
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		Preference calibration = setting.findPreference("calibration_jump");
		// onPreferenceTreeClick is called directly for the preference.
		setting.onPreferenceTreeClick(setting.getPreferenceScreen(), calibration);
		assertEquals(CalibrationActivity.class.getName(), started(setting));
		setting.onPreferenceTreeClick(setting.getPreferenceScreen(), setting.findPreference("candleStyle"));
		assertTrue(ShadowDialog.getLatestDialog() instanceof CandleStyleDialog);
	}

	@Test
	public void styleButtonsStoreTheStyleAndTheCandleFollows() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		controller.pause();
		CandleStyleDialog dialog = new CandleStyleDialog(main);
		dialog.show();
		// In English the dialog previews the English style image.
		assertEquals(R.drawable.candle_style_en_new, CandleTest.background(dialog.findViewById(R.id.style_preview)));
		// A style button stores its number and closes the dialog.
		dialog.findViewById(R.id.style_button_3).performClick();
		assertFalse(dialog.isShowing());
		SharedPreferences prefs = main.getSharedPreferences("mobi.evnevik.android.candle_preferences", 0);
		assertEquals(3, prefs.getInt("candle_style", 0));
		controller.resume();
		// Style 3 shows the red flame after resume.
		assertEquals(R.drawable.candle_flame_red, CandleTest.background(main.findViewById(R.id.candle_view)));

		for (int style = 1; style <= 4; style++) {
			Dialog next = new CandleStyleDialog(main);
			next.show();
			// The 0 fills slot 0 so that index n picks style button n; each new dialog stores the
			// style of the button clicked.
			next.findViewById(new int[] {0, R.id.style_button_1, R.id.style_button_2, R.id.style_button_3, R.id.style_button_4}[style]).performClick();
			assertEquals(style, prefs.getInt("candle_style", 0));
		}
		controller.pause().resume();
		// The last stored style, 4, shows the deep blue flame once the activity pauses and
		// resumes.
		assertEquals(R.drawable.candle_flame_deep_blue, CandleTest.background(main.findViewById(R.id.candle_view)));
	}
}
