/*
 * Tests of DownloadNotification, which downloads the APK itself on the thread held in
 * download.downloader and keeps a notification, keyed by taskId, in step with its state. Each test
 * joins that thread and then runs the main looper, because the notification updates and the
 * completion steps are posted there. The notification's content intent depends on the state.
 * During the download it opens QueryDlg to resume or cancel, after a failure it retries, and after
 * a success it offers to install. Reports go to a host chosen by Language, and d_complete is 1 on
 * completion, 0 on failure and -1 on cancellation.
 */
package mobi.evnevik.android.fw.download2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;

import host.AdServer;

import java.io.File;
import java.time.Duration;

import mobi.evnevik.android.fw.AdTesting;
import mobi.evnevik.android.fw.SdkManager;
import mobi.evnevik.android.fw.QueryDlg;
import mobi.evnevik.android.fw.ads.Language;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older downloader with its notifications, cancel dialog and retry. */
@RunWith(RobolectricTestRunner.class)
public class DownloadNotificationTest {
	/**
	 * The path matches the "apk/g1.apk" that the tests write into the served folder.
	 */
	private static final String APK = "http://files.ad-server.example/apk/g1.apk";
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	private DownloadNotification start(Language language) {
		DownloadNotification download = new DownloadNotification(app, APK, ReportType.OPEN, language);
		download.setAppInfo("Game", "com.example.game", "a1");
		download.start();
		return download;
	}

	/**
	 * This gives null once no notification is active, which is how the tests check that the
	 * notification was removed.
	 */
	private String text(DownloadNotification download) {
		return notifications.getActiveNotifications().length == 0 ? null : shadowOf(notifications)
				.getNotification(download.taskId).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private static AdServer.Request awaitReport(String complete) {
		return AdTesting.awaitHit("open_stat " + complete, r -> r.path.equals("/open21/inform")
				&& complete.equals(r.param("d_complete")));
	}

	@Test
	public void downloadShowsProgressOpensTheInstallerAndCanBeCancelled() throws Exception {
		File served = AdTesting.freshProcess();
		SdkManager.getInstance().setContext(app);
		// At 100 KiB, the file is large enough that the progress notification shows a percentage
		// before the download finishes.
		AdTesting.write(served, "apk/g1.apk", new byte[100 * 1024]);
		DownloadNotification download = start(Language.ENGLISH);
		// The join waits up to 10 seconds for the download thread, but the updates it posted are
		// still queued on the main looper.
		download.downloader.join(10000);
		// Running only the first queued task shows the progress text before the completion update
		// replaces it.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(text(download), text(download).matches("Game downloading, \\d+%"));
		// The progress notification's intent is kept now, because later notifications replace it.
		PendingIntent cancelRequest = shadowOf(notifications).getNotification(download.taskId).contentIntent;

		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DownloadTaskState.DOWNLOAD_TASK_STATE_FINISHED, download.state);
		assertEquals("Game complete. Tap to install.", text(download));
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.parse("file://" + download.downloader.getFilePath()), installer.getData());
		// The file must hold all 102400 bytes, which shows that the download was not cut short.
		assertEquals(100 * 1024, new File(download.downloader.getFilePath()).length());
		assertEquals("a1", awaitReport("1").param("adid"));

		// The intent kept from the progress stage still opens QueryDlg after the download has
		// finished.
		cancelRequest.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent ask = shadowOf(app).getNextStartedActivity();
		assertEquals(QueryDlg.class.getName(), ask.getComponent().getClassName());
		assertEquals("Game", ask.getStringExtra("app_name"));
		// curr_lang comes from the Language given to start, here ENGLISH.
		assertEquals("en", ask.getStringExtra("curr_lang"));
		QueryDlg resume = Robolectric.buildActivity(QueryDlg.class, ask).setup().get();
		// QueryDlg's buttons have fixed ids, and the assertion checks that 6 is Resume.
		Button resumeButton = resume.findViewById(6);
		assertEquals("Resume", resumeButton.getText().toString());
		resumeButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(resume.isFinishing());
		// Resuming a finished download leaves the completion notification unchanged.
		assertEquals("Game complete. Tap to install.", text(download));

		// A second dialog is built from the same intent to test the cancel branch, whose button is
		// id 5.
		QueryDlg cancel = Robolectric.buildActivity(QueryDlg.class, ask).setup().get();
		cancel.findViewById(5).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cancel.isFinishing());
		assertNull(text(download));
		awaitReport("-1");
	}

	@Test
	public void failedDownloadOffersARetryInItsLanguage() throws Exception {
		File served = AdTesting.freshProcess();
		SdkManager.getInstance().setContext(app);
		// No file has been written yet, so the download fails, and CHINESE selects the Chinese
		// texts and the cn report host.
		DownloadNotification download = start(Language.CHINESE);
		download.downloader.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DownloadTaskState.DOWNLOAD_TASK_STATE_FAILED, download.state);
		assertEquals("Game下载失败，点击可重试", text(download));
		assertEquals("cnopen.gamma-host.example", awaitReport("0").host);

		// The file is written only now, so the retry that the tap starts succeeds.
		AdTesting.write(served, "apk/g1.apk", new byte[20 * 1024]);
		shadowOf(notifications).getNotification(download.taskId).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		// download.downloader is read again after the tap, because the retry runs on a new
		// download thread.
		download.downloader.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DownloadTaskState.DOWNLOAD_TASK_STATE_FINISHED, download.state);
		assertEquals("Game下载完成，点击可安装", text(download));
	}

	@Test
	public void arrivalOfThePackageReportsItAndLaunchesIt() throws Exception {
		File served = AdTesting.freshProcess();
		SdkManager.getInstance().setContext(app);
		AdTesting.write(served, "apk/g1.apk", new byte[1024]);
		DownloadNotification download = start(Language.ENGLISH);
		download.downloader.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		// This consumes the installer intent, so the next started activity read below is the
		// game's launch.
		shadowOf(app).getNextStartedActivity();
		AdTesting.installGame(app);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(text(download));
		// The arrival report has req_type 6 and goes to the host for ENGLISH.
		AdTesting.awaitHit("open_stat 6", r -> r.host.equals("enopen.gamma-host.example") && "6".equals(r.param("req_type")));
		// The launch of the game is delayed, so 3 seconds of looper time are run first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("com.example.game.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
