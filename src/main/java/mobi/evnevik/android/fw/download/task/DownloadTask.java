/*
 * Holds the state of one APK download and wires three receivers to it. Callers set the title,
 * package name and stat key with setTaskInfo and then call enqueue. enqueue registers
 * DownloadCompleteReceiver and hands the request to DownloadManager. DownloadCompleteReceiver,
 * InstallResultReceiver and InstalledAppReceiver then read and write this object's package-private
 * fields, such as downloadId, installStart and the receivers themselves, as the download finishes,
 * the installer is offered and the package appears.
 */
package mobi.evnevik.android.fw.download.task;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import mobi.evnevik.android.fw.ads.AdIds;
import mobi.evnevik.android.fw.ads.AppInfo;
import mobi.evnevik.android.fw.ads.Language;
import mobi.evnevik.android.fw.download2.DownloadReporter;
import mobi.evnevik.android.fw.download2.NoticeTemplate;
import mobi.evnevik.android.fw.download2.ReportType;

/**
 * Downloads an APK through the system DownloadManager, then offers to install
 * and launch it.
 */
@SuppressLint("NewApi")
public final class DownloadTask {

	Context context;
	AdIds stats;
	NoticeTemplate notificationTexts;
	Language language;
	private String url;
	long downloadId;
	DownloadManager downloadManager;
	ReportType reportType;
	BroadcastReceiver completeReceiver;
	BroadcastReceiver installReceiver;
	BroadcastReceiver packageReceiver;
	private long startTime;
	String title;
	int notificationIcon;
	String statKey;
	Handler handler;
	long installStart;
	String notificationTitle;
	String packageName;

	public DownloadTask(Context context, String url, ReportType reportType,
			Language language) {
		// The application context is kept because receivers are registered and unregistered on it
		// over a span that can outlive the caller.
		this.context = context.getApplicationContext();
		this.url = url;
		this.reportType = reportType;
		this.language = language;
		notificationTexts = NoticeTemplate.create(this.language);
		downloadManager = (DownloadManager) this.context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		// These defaults stay when AppInfo.load returns null, so the notification title is then
		// just the template title.
		notificationIcon = -1;
		notificationTitle = "";
		AppInfo appInfo = AppInfo.load(this.context);

		if (appInfo != null) {
			notificationIcon = appInfo.iconRes;
			notificationTitle = appInfo.label;
		}
		// A main-looper handler, used by InstalledAppReceiver to delay the app launch.
		handler = new Handler(Looper.getMainLooper());
		completeReceiver = new DownloadCompleteReceiver(this);
		installReceiver = new InstallResultReceiver(this);
		packageReceiver = new InstalledAppReceiver(this);
		stats = AdIds.collect();
	}

	/**
	 * cost is whole seconds since enqueue; for example, 7500 ms elapsed gives 7.
	 */
	final void reportStatus(int status) {
		long cost = (SystemClock.elapsedRealtime() - startTime) / 1000;
		DownloadReporter.report(reportType, statKey, status, cost,
				language, stats);
	}

	static void openApk(final Context context, final String file) {
		// A null context or a null or empty URI does nothing, so a missing local URI or file_uri
		// extra simply skips the installer.
		if (context == null || TextUtils.isEmpty(file))
			return;
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		i.setDataAndType(Uri.parse(file),
				"application/vnd.android.package-archive");
		// Started from the application context, which is why NEW_TASK is added above.
		context.getApplicationContext().startActivity(i);
	}

	/**
	 * title is read here, so setTaskInfo must be called first or the request gets a null title.
	 */
	public final void enqueue() {
		Uri resource = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(resource);
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
				| DownloadManager.Request.NETWORK_WIFI);
		request.setShowRunningNotification(true);
		request.setVisibleInDownloadsUi(true);
		request.setTitle(title);
		request.setDescription(notificationTexts.detailsText);
		request.setMimeType("application/vnd.android.package-archive");
		// The file name is the current millisecond clock value plus ".apk", which keeps successive
		// downloads from sharing a name.
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, System
				.currentTimeMillis() + ".apk");
		// Start download
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		// The receiver is registered before the request is enqueued, so the completion broadcast
		// cannot arrive unheard.
		context.registerReceiver(completeReceiver, intentFilter);
		downloadId = downloadManager.enqueue(request);
		// startTime is set after enqueue and is the base of the cost in reportStatus.
		startTime = SystemClock.elapsedRealtime();
	}

	/**
	 * Sets the download title, the package name (trimmed) and the statistics
	 * key.
	 * 
	 * @param title
	 * @param packageName
	 * @param statKey
	 */
	public final void setTaskInfo(String title, String packageName,
			String statKey) {
		this.title = title;
		// Trimmed because InstalledAppReceiver compares it with equals against the installed
		// package name; a null stays null.
		if (packageName != null)
			this.packageName = packageName.trim();
		else
			this.packageName = packageName;
		this.statKey = statKey;
	}
}
