/*
 * Tests of DownloadTask, which hands an APK download to the system DownloadManager and reacts to
 * the completion broadcast. On success, it opens the package installer, posts a notification whose
 * id is the task's hashCode and reports the result. When the package is added, it removes the
 * notification, reports again and launches the app. enqueue builds and enqueues a task in a fresh
 * process. finish plays the system's part by setting the request's status on the DownloadManager
 * shadow and broadcasting completion. The ReportType chooses the report host: GIFT reports to the
 * gamma host and CKU reports to the alpha host.
 */
package mobi.evnevik.android.fw.download.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import host.AdServer;

import java.time.Duration;

import mobi.evnevik.android.fw.AdTesting;
import mobi.evnevik.android.fw.SdkManager;
import mobi.evnevik.android.fw.ads.Language;
import mobi.evnevik.android.fw.download2.ReportType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An app download through the system DownloadManager. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * A report is matched by host and req_type, since the host depends on the task's ReportType.
	 */
	private static AdServer.Request awaitReport(String host, String reqType) {
		return AdTesting.awaitHit(host + " " + reqType, r -> r.host.equals(host) && reqType.equals(r.param("req_type")));
	}

	/**
	 * This field must be set after app, which it uses, because instance fields are initialised in
	 * the order they are written, so moving it above app would read null.
	 */
	private final DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

	private DownloadTask enqueue(ReportType type, String title, String packageName, String adId) throws Exception {
		AdTesting.freshProcess();
		// The SDK is given the context directly because no activity starts it in these tests.
		SdkManager.getInstance().setContext(app);
		DownloadTask task = new DownloadTask(app, "http://files.ad-server.example/apk/g1.apk", type, Language.ENGLISH);
		task.setTaskInfo(title, packageName, adId);
		task.enqueue();
		return task;
	}

	/** The host's part: the system ends the download and says so. */
	private void finish(DownloadTask task, int status) {
		// task.downloadId, which enqueue sets, selects the request that Robolectric recorded, and
		// the status set on it is what the task later reads.
		shadowOf(shadowOf(downloads).getRequest(task.downloadId)).setStatus(status);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, task.downloadId));
		// The completion broadcast is only queued, so idling the main looper runs the receiver
		// before anything is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadIsInstalledAndLaunched() throws Exception {
		// The package name is padded with spaces on purpose: the arrival broadcast below names it
		// without them and must still match.
		DownloadTask task = enqueue(ReportType.GIFT, "Game", " com.example.game ", "a1");
		assertEquals(Uri.parse("http://files.ad-server.example/apk/g1.apk"), shadowOf(shadowOf(downloads).getRequest(task.downloadId)).getUri());

		finish(task, DownloadManager.STATUS_SUCCESSFUL);
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notice = shadowOf(notifications).getNotification(task.hashCode());
		assertEquals("Game complete. Tap to install.", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Success is reported with req_type 5 and d_complete 1, while the failure in the second
		// test gives req_type 4 and d_complete 0.
		AdServer.Request done = awaitReport("engg.gamma-host.example", "5");
		assertEquals("1", done.param("d_complete"));
		assertEquals("a1", done.param("adid"));

		// Tapping the notification opens the installer again for the same file.
		notice.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(installer.getData(), shadowOf(app).getNextStartedActivity().getData());

		// The game is installed before the broadcast, so the package exists when the receiver
		// handles it.
		AdTesting.installGame(app);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(notifications).getNotification(task.hashCode()));
		awaitReport("engg.gamma-host.example", "6");
		// The launch of the game is delayed, so 3 seconds of looper time are run before the
		// started activity is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("com.example.game.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void updatePromptDownloadsReportAsCkuAndFailuresReportZero() throws Exception {
		DownloadTask task = enqueue(ReportType.CKU, "Candle", "mobi.evnevik.android.candle", "u1");
		finish(task, DownloadManager.STATUS_FAILED);
		AdServer.Request failed = awaitReport("en.alpha-host.example", "4");
		assertEquals("0", failed.param("d_complete"));
		// A failed download neither opens the installer nor stays queued in DownloadManager.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		assertTrue(shadowOf(downloads).getRequestCount() == 0);
	}
}
