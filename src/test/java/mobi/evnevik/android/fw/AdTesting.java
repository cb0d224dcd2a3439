/*
 * Shared helpers for the Robolectric tests. freshProcess resets the SDK's static singletons and
 * points the ad server at a new temp folder; the string builders produce the JSON answers that
 * tests write into that folder; installStore and installGame put on-device state in place.
 * waitUntil and awaitHit poll while also advancing the main looper, because the SDK works on other
 * threads and posts back to the main looper, so a plain sleep would never let that posted work
 * run. Call freshProcess first in each test, since the other helpers rely on the folder and the
 * clean state it sets up.
 */
package mobi.evnevik.android.fw;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import host.AdServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.shadows.ShadowEnvironment;

/** Test helpers: a fresh app process, a served folder, and waiting while the main looper runs. */
public final class AdTesting {
	/**
	 * Pairs of class name and static field name. Each field is set to null by reflection so that
	 * the next getInstance builds a new object; a singleton missing from this list keeps its state
	 * from one test to the next.
	 */
	private static final String[][] SINGLETONS = {
		{"mobi.evnevik.android.fw.SdkManager", "instance"},
		{"mobi.evnevik.android.fw.analytics.TCUManager", "instance"},
		{"mobi.evnevik.android.fw.analytics.DispatchThread", "instance"},
		{"mobi.evnevik.android.fw.cku.CkuManager", "instance"},
		{"mobi.evnevik.android.fw.cku.CkuTaskThread", "instance"},
		{"mobi.evnevik.android.fw.not.NotManager", "instance"},
		{"mobi.evnevik.android.fw.not.TaskThread", "instance"},
		{"mobi.evnevik.android.fw.not.NotifyReceiver", "instance"},
		{"mobi.evnevik.android.fw.NOTSyncReceiver", "instance"},
		{"mobi.evnevik.android.fw.download.DownloadManager2", "instance"},
		{"mobi.evnevik.android.fw.download.DownloadThread", "instance"},
		{"mobi.evnevik.android.fw.ads.DataStoreLock", "instance"},
	};

	private AdTesting() {}

	/**
	 * Each test is a new app process: the SDK's singletons start empty, external storage is
	 * mounted, and the ad server serves a new folder, which is returned.
	 */
	public static File freshProcess() throws Exception {
		for (String[] singleton : SINGLETONS) {
			Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
			field.setAccessible(true);
			// A null target works here only because every listed field is static.
			field.set(null, null);
		}
		// The storage state is set to mounted so that code checking external storage before
		// writing goes ahead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Each call gets a new temp directory, so files served to an earlier test are never seen.
		File folder = Files.createTempDirectory("adserver").toFile();
		AdServer.serve(folder);
		return folder;
	}

	public static void write(File folder, String path, String content) throws IOException {
		write(folder, path, content.getBytes(StandardCharsets.UTF_8));
	}

	public static void write(File folder, String path, byte[] content) throws IOException {
		File file = new File(folder, path);
		// mkdirs lets path include folders such as "ims/"; Files.write then creates or overwrites
		// the file.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
	}

	/** An update answer: its cku stat, and the gift, open and exit orders (null for none). */
	public static String cku(String stat, String[] gift, String[] open, String[] exit) {
		// The ad URL and openmode "2" are fixed; only stat and the three orders vary. For example,
		// cku("0", {"g1"}, null, null) shows gift g1 and leaves open and exit empty.
		return "{\"base\":{\"r_id\":\"rc1\",\"ad_req_dt\":\"dc1\"},"
				+ "\"cku\":{\"stat\":\"" + stat + "\",\"data\":{\"adid\":\"u1\",\"appname\":\"Up\","
				+ "\"bar\":\"New version\",\"slogan\":\"Get it now\",\"submitbtn\":\"Update\",\"cancelbtn\":\"Later\","
				+ "\"pkg\":\"com.example.up\",\"url\":\"http://files.ad-server.example/up\",\"openmode\":\"2\"}},"
				+ "\"d_ctrl\":{\"gift\":" + order(gift) + ",\"open\":" + order(open) + ",\"exit\":" + order(exit) + "}}";
	}

	/**
	 * Ids are joined between quotes with no escaping. For example, {"g1","g2"} gives sh "1" and
	 * ["g1","g2"], and null gives sh "0" with an empty order. An empty but non-null array gives sh
	 * "1" and [""], one empty id.
	 */
	private static String order(String[] ids) {
		if (ids == null) {
			return "{\"sh\":\"0\",\"order\":[]}";
		}
		return "{\"sh\":\"1\",\"order\":[\"" + String.join("\",\"", ids) + "\"]}";
	}

	/** An ad of the data store; its image and icon are named after its id. */
	public static String item(String id, String pkg, String openMode) {
		// The icon and img URLs come from image(id + "-icon") and image(id). These are the same
		// names installStore and DataStoreSyncTest write, so the ads named there find their files.
		return "{\"adid\":\"" + id + "\",\"appname\":\"App " + id + "\",\"size\":\"1M\",\"slogan\":\"Try " + id
				+ "\",\"intro\":\"About " + id + "\",\"pkg\":\"" + pkg + "\",\"icon\":\"" + image(id + "-icon")
				+ "\",\"img\":\"" + image(id) + "\",\"url\":\"http://files.ad-server.example/" + id
				+ "\",\"openmode\":\"" + openMode + "\"}";
	}

	public static String image(String name) {
		return "http://files.ad-server.example/ims/" + name + ".png";
	}

	/** A data store answer holding these ads. */
	public static String store(String... items) {
		// num is taken from the number of items, so it always matches the list length, which
		// AdList.parse checks.
		return "{\"base\":{\"r_id\":\"rn1\",\"r_stat\":\"1\",\"ad_req_dt\":\"dn1\"},\"u_detail\":{\"version\":\"v7\","
				+ "\"num\":" + items.length + ",\"list\":[" + String.join(",", items) + "]}}";
	}

	/** A small PNG. */
	public static byte[] png() {
		// A real 40x60 ARGB bitmap compressed at quality 100, so image decoding in the app gets
		// valid PNG bytes.
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 60, android.graphics.Bitmap.Config.ARGB_8888);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Puts a data store in place as the app keeps it (datastore_e.dbt, encoded) with the images of
	 * the named ads in imsDir.
	 */
	public static void installStore(android.content.Context context, String store, String... imagesOf) throws IOException {
		// The answer is encoded with AdImageUtil.encode before it is written, matching the form
		// loadDataStore reads back.
		write(context.getFilesDir(), "datastore_e.dbt",
				mobi.evnevik.android.fw.analytics.AdImageUtil.encode(store.getBytes(StandardCharsets.UTF_8)));
		for (String id : imagesOf) {
			// File names come from AdImageUtil.getImageName of the same URLs that item() puts in
			// the ad, so the app finds these files; ads left out of imagesOf have neither an image
			// nor an icon.
			write(new File(mobi.evnevik.android.fw.ads.AppUtils.imsDir), mobi.evnevik.android.fw.analytics.AdImageUtil.getImageName(image(id)), png());
			write(new File(mobi.evnevik.android.fw.ads.AppUtils.imsDir), mobi.evnevik.android.fw.analytics.AdImageUtil.getImageName(image(id + "-icon")), png());
		}
	}

	/** A push answer: one notification. */
	public static String push() {
		return "{\"base\":{\"r_id\":\"rp1\",\"ad_req_dt\":\"dp1\"},"
				+ "\"not2\":{\"stat\":\"1\",\"data\":{\"adid\":\"g2\",\"title\":\"Word Park\",\"slogan\":\"A new puzzle every day\"}}}";
	}

	/** Lets the app package com.example.game in, with a launcher activity. */
	public static void installGame(android.content.Context context) {
		android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
		info.packageName = "com.example.game";
		org.robolectric.shadows.ShadowPackageManager pm = org.robolectric.Shadows.shadowOf(context.getPackageManager());
		pm.installPackage(info);
		android.content.ComponentName main = new android.content.ComponentName("com.example.game", "com.example.game.Main");
		// The MAIN/LAUNCHER filter on Main lets launch-intent lookups for the package resolve, not
		// just the package check.
		pm.addActivityIfNotPresent(main);
		android.content.IntentFilter launcher = new android.content.IntentFilter(android.content.Intent.ACTION_MAIN);
		launcher.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
	}

	/** Runs the main looper in step with real time until the condition holds (10 s at most). */
	public static void waitUntil(String what, BooleanSupplier condition) {
		// The 10000 ms deadline is measured in wall-clock time, because the looper clock is
		// advanced by hand below.
		long end = System.currentTimeMillis() + 10000;
		// The condition is checked before any sleep, so one that already holds returns without
		// advancing the looper.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// Sleeping 20 ms of real time lets other threads progress; idleFor then moves the main
			// looper's clock 20 ms, so posted and delayed tasks due in that window run.
			SystemClock.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Waits, with the main looper running, for a request that matches, and gives it. */
	public static AdServer.Request awaitHit(String what, Predicate<AdServer.Request> match) {
		// A one-element array, because the lambda cannot assign a local variable. The first match
		// in AdServer.requests() order wins, including requests already made earlier in the same
		// test.
		AdServer.Request[] found = new AdServer.Request[1];
		waitUntil(what, () -> {
			for (AdServer.Request request : AdServer.requests()) {
				if (match.test(request)) {
					found[0] = request;
					return true;
				}
			}
			return false;
		});
		assertNotNull(found[0]);
		return found[0];
	}
}
