package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the Android system as host: starts the launcher activity, runs the main looper in
 * step with real time for -Dtime ms (default 10000), starts each activity the app asks for, and
 * prints and saves (target/screens/) every screen, dialog and toast that shows. The microphone
 * plays the WAV file -Dmic names (Microphone) from the launch on, or silence; -Dtaps taps views
 * as a user would.
 * External storage is mounted, AdServer serves -Dserver (stubs/server by default), the network
 * comes up (CONNECTIVITY_CHANGE) as the app starts, and notifications are printed as they show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private static final long STEP_MS = 50;
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private int screens;
	private int toasts;
	private Dialog dialog;
	private final List<String> taps = new ArrayList<>();
	private long lastTap;
	private final Set<String> notices = new HashSet<>();

	@Test
	public void run() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AdServer.serve(new File(System.getProperty("server", "stubs/server")));
		for (String tap : System.getProperty("taps", "").split(",")) {
			if (!tap.isEmpty()) {
				taps.add(tap.trim());
			}
		}
		Application app = RuntimeEnvironment.getApplication();
		long time = Long.parseLong(System.getProperty("time", "10000"));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		start(launch);
		Microphone.playWav(System.getProperty("mic"));
		// The main looper runs in 50 ms steps that are kept in line with real time, so work posted
		// to the main looper runs at the end of the step it falls in, unlike on Android, where the
		// looper runs continuously.
		for (long elapsed = 0; elapsed < time; elapsed += STEP_MS) {
			Thread.sleep(STEP_MS);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
			Intent next;
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				start(next);
			}
			closeFinished();
			tapNext();
			report();
		}
		if (!stack.isEmpty()) {
			show(top().get());
		}
		System.out.println("host: stopped after " + time + " ms");
	}

	private void start(Intent intent) throws Exception {
		// Unlike Android, which resolves an intent without a component and can open other apps,
		// this host only prints such requests, so installer, browser and other apps' intents never
		// start anything.
		if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
			System.out.println("host: the app asks for " + intent + (intent.getData() != null ? " " + intent.getData() : ""));
			return;
		}
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		if (!stack.isEmpty()) {
			top().pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		// The previous top is stopped only when it is not finishing; a finishing one is destroyed
		// later by closeFinished.
		if (stack.size() > 0 && !top().get().isFinishing()) {
			top().stop();
		}
		stack.add(controller);
		show(controller.get());
	}

	/**
	 * Taps, one a second, the views that -Dtaps names by id, in order, as each shows: the app's
	 * ids, or Android's (button1 is a dialog's positive button).
	 */
	private void tapNext() {
		if (taps.isEmpty() || stack.isEmpty() || System.currentTimeMillis() - lastTap < 1000) {
			return;
		}
		Activity activity = top().get();
		int id = activity.getResources().getIdentifier(taps.get(0), "id", activity.getPackageName());
		if (id == 0) {
			id = activity.getResources().getIdentifier(taps.get(0), "id", "android");
		}
		View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
		View view = id == 0 ? null : root.findViewById(id);
		if (view != null && view.isShown()) {
			System.out.println("host: tap " + taps.remove(0));
			lastTap = System.currentTimeMillis();
			view.performClick();
		}
	}

	private ActivityController<? extends Activity> top() {
		return stack.get(stack.size() - 1);
	}

	private void closeFinished() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = stack.get(i);
			if (controller.get().isFinishing()) {
				boolean wasTop = i == stack.size() - 1;
				controller.pause().stop().destroy();
				stack.remove(i);
				if (wasTop && !stack.isEmpty()) {
					top().restart().resume();
					show(top().get());
				}
			}
		}
	}

	private void report() throws Exception {
		Dialog latest = ShadowDialog.getLatestDialog();
		if (latest != null && latest != dialog && latest.isShowing()) {
			dialog = latest;
			print("dialog " + latest.getClass().getName(), latest.getWindow().getDecorView());
		}
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			String text = notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
					+ notification.extras.getCharSequence(Notification.EXTRA_TEXT);
			if (notices.add(text)) {
				System.out.println("host: notification \"" + text + "\"");
			}
		}
		// Only the latest toast's text is printed, so when several toasts show in one step, only
		// the last one is printed.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("host: toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
		}
	}

	private void show(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		if (!activity.isFinishing()) {
			print("screen " + activity.getClass().getName(), activity.getWindow().getDecorView());
		}
	}

	private void print(String title, View root) {
		List<String> texts = new ArrayList<>();
		collectTexts(root, texts);
		System.out.println("host: " + title + " " + texts);
		try {
			File dir = new File("target/screens");
			dir.mkdirs();
			int width = Math.max(root.getWidth(), 1);
			int height = Math.max(root.getHeight(), 1);
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			String name = title.substring(title.lastIndexOf('.') + 1);
			File file = new File(dir, String.format("%02d-%s.png", ++screens, name));
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("host: saved " + file);
		} catch (Exception e) {
			System.out.println("host: no picture of " + title + ": " + e);
		}
	}

	private static void collectTexts(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
