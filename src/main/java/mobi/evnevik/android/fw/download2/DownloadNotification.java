/*
 * Owns one APK download and its status-bar notification. The constructor picks a random taskId,
 * which serves as notification id, PendingIntent request code and APK file name. It also builds a
 * Handler around DownloadMessageHandler and creates the FileDownloader that reports to it. Call
 * setAppInfo before start, because notification texts and reports use appName and adId. start
 * launches the downloader, records startTime and registers the receiver for the cancel, install
 * and retry actions, and cancel undoes this. The package-private fields are shared with
 * DownloadMessageHandler.
 */
package mobi.evnevik.android.fw.download2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;

import java.util.Random;

import mobi.evnevik.android.fw.ads.AdIds;
import mobi.evnevik.android.fw.ads.AppInfo;
import mobi.evnevik.android.fw.ads.Language;

public final class DownloadNotification {

	final ReportType type;

	final String downloadId;

	final Language language;

	/**
	 * Set from elapsedRealtime when the handler sees 100, and 0 before that.
	 */
	long finishTime;

	String appName;

	String packageName;

	String adId;

	int taskId;

	NoticeTemplate template;

	NotificationManager notificationManager;

	String tickerPrefix;

	Handler handler;

	FileDownloader downloader;

	/**
	 * Changed by start, cancel and DownloadMessageHandler.
	 */
	DownloadTaskState state;

	Notification notification;

	Context context;

	int iconRes;

	private long startTime;

	private boolean cancelReceiverRegistered;

	private boolean packageReceiverRegistered;

	private PackageAddedReceiver packageReceiver;

	private DownloadStateReceiver cancelReceiver;

	AdIds adIds;

	public DownloadNotification(Context context, String downloadId,
			ReportType type, Language language) {
		this.context = context.getApplicationContext();
		this.downloadId = downloadId;
		this.type = type;
		this.language = language;
		this.template = NoticeTemplate.create(this.language);

		Random random = new Random(System.currentTimeMillis());
		// taskId falls in 0..999999.
		taskId = random.nextInt(1000000);
		// These defaults remain when AppInfo.load returns null.
		iconRes = -1;
		tickerPrefix = "";
		AppInfo appInfo = AppInfo.load(this.context);
		if (appInfo != null) {
			iconRes = appInfo.iconRes;
			tickerPrefix = appInfo.label;
		}
		handler = new Handler(new DownloadMessageHandler(this));
		downloader = new FileDownloader(this.context, handler, this.downloadId,
				getApkFileName());
		state = DownloadTaskState.DOWNLOAD_TASK_STATE_NOT_START;

		cancelReceiver = new DownloadStateReceiver(this);
		packageReceiver = new PackageAddedReceiver(this);

		// Collected once here and sent with every report.
		adIds = AdIds.collect();
	}

	static PendingIntent createPendingIntent(Context context, String action,
			int taskId, boolean isGreedy) {
		if (context == null) {
			return null;
		}
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtra("dn_task_id", taskId);
		// With greedy set, FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent
		// with the same action and request code. Flags of 0 keep the existing one. Using taskId as
		// the request code keeps different downloads apart.
		int flags = isGreedy ? PendingIntent.FLAG_UPDATE_CURRENT : 0;
		Context appContext = context.getApplicationContext();
		return PendingIntent.getBroadcast(appContext, taskId, intent, flags);
	}

	final void report(int complete) {
		// Whole seconds: for example, 12,345 ms gives 12. Before start has run, startTime is 0, so
		// the count runs from boot.
		long elapsed = (SystemClock.elapsedRealtime() - startTime) / 1000;
		DownloadReporter.report(type, adId, complete, elapsed, language,
				adIds);
	}

	final String getApkFileName() {
		// For example, taskId 4821 gives "4821.apk".
		return taskId + ".apk";
	}

	private synchronized void registerCancelReceiver() {
		if (!cancelReceiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("mobi.evnevik.android.fw.DOWNLOAD_CANCEL_REQ");
			filter.addAction("mobi.evnevik.android.fw.DOWNLOAD_CANCEL");
			filter.addAction("mobi.evnevik.android.fw.DOWNLOAD_INSTALL");
			filter.addAction("mobi.evnevik.android.fw.DOWNLOAD_RETRY");
			Context appContext = context.getApplicationContext();
			appContext.registerReceiver(cancelReceiver, filter);
			// The flag flips only inside the check, so here it goes from false to true and
			// unregister sets it back. This keeps register and unregister calls paired.
			cancelReceiverRegistered = !cancelReceiverRegistered;
		}
	}

	final synchronized void registerPackageReceiver() {
		if (!packageReceiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addDataScheme("package");
			Context appContext = context.getApplicationContext();
			appContext.registerReceiver(packageReceiver, filter);
			packageReceiverRegistered = !packageReceiverRegistered;
		}
	}

	final synchronized void unregisterCancelReceiver() {
		if (cancelReceiverRegistered) {
			Context appContext = context.getApplicationContext();
			appContext.unregisterReceiver(cancelReceiver);
			cancelReceiverRegistered = !cancelReceiverRegistered;
		}
	}

	// reports completion with the time elapsed since the download finished
	static void reportInstalled(DownloadNotification notification) {
		long elapsed = (SystemClock.elapsedRealtime() - notification.finishTime) / 1000;
		DownloadReporter.report(notification.type, notification.adId, 100,
				elapsed, notification.language, notification.adIds);
	}

	final synchronized void unregisterPackageReceiver() {
		if (packageReceiverRegistered) {
			Context appContext = context.getApplicationContext();
			appContext.unregisterReceiver(packageReceiver);
			packageReceiverRegistered = !packageReceiverRegistered;
		}
	}

	public void start() {
		// Runs only when a downloader exists and isAlive is false.
		if (downloader != null && !downloader.isAlive()) {
			downloader.start();
			startTime = SystemClock.elapsedRealtime();
			state = DownloadTaskState.DOWNLOAD_TASK_STATE_PROCEEDING;
			registerCancelReceiver();
		}
	}

	public void setAppInfo(String appName, String packageName, String adId) {
		this.appName = appName;
		// Surrounding whitespace is trimmed, and null stays null.
		if (packageName != null) {
			this.packageName = packageName.trim();
		} else {
			this.packageName = packageName;
		}
		this.adId = adId;
	}

	public void cancel() {
		// Expects notificationManager to have been set by an earlier status message in
		// DownloadMessageHandler.
		notificationManager.cancel(taskId);
		// Reports -1 every time, but state becomes CANCELED only if the downloader is still alive.
		report(-1);
		unregisterCancelReceiver();
		if (downloader != null && downloader.isAlive()) {
			downloader.cancel();
			state = DownloadTaskState.DOWNLOAD_TASK_STATE_CANCELED;
		}
	}
}
