/*
 * Acts on the Handler owned by a DownloadNotification and turns message codes into actions on that
 * owner: opening the QueryDlg activity, cancelling, opening the package installer on the finished
 * file, restarting a download, or updating the status-bar notification. It reads and writes the
 * owner's package-private fields directly, so state, downloader and notification are shared with
 * it. The FileDownloader is created with owner.handler and sends its status codes there. The
 * finish branch posts 65004 to that same handler, so the installer opens on a later message, after
 * the notification has been updated.
 */
package mobi.evnevik.android.fw.download2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import mobi.evnevik.android.fw.QueryDlg;
import mobi.evnevik.android.fw.ads.Language;

final class DownloadMessageHandler implements Handler.Callback {

	DownloadMessageHandler(DownloadNotification notification) {
		this.owner = notification;
	}

	final DownloadNotification owner;

	@Override
	public boolean handleMessage(Message msg) {
		int type = msg.what;

		if (type == 65002) {
			// FLAG_ACTIVITY_NEW_TASK is needed because owner.context is an application context,
			// not an activity.
			Intent dlgIntent = new Intent(owner.context, QueryDlg.class);
			dlgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			dlgIntent.putExtra("from", "tcu2");
			if (owner.language == Language.CHINESE) {
				dlgIntent.putExtra("curr_lang", "cn");
			} else {
				dlgIntent.putExtra("curr_lang", "en");
			}
			dlgIntent.putExtra("app_name", owner.appName);
			dlgIntent.putExtra("dn_task_id", owner.taskId);
			owner.context.startActivity(dlgIntent);
		} else if (type == 65003) {
			owner.cancel();
		} else if (type == 65004) {
			// The package receiver is registered before the installer opens, so the later
			// package-added broadcast is caught. A flag stops it from being registered twice.
			owner.registerPackageReceiver();

			Context context = owner.context;
			String filePath = null;
			if (owner.downloader != null) {
				filePath = owner.downloader.getFilePath();
			}
			// Nothing opens when the downloader or its file path is missing.
			if (context != null && !TextUtils.isEmpty(filePath)) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				String url = "file://" + filePath;
				// A file URI with the APK MIME type hands the file to the system installer.
				intent.setDataAndType(Uri.parse(url), "application/vnd.android.package-archive");
				Context appContext = context.getApplicationContext();
				appContext.startActivity(intent);
			}
		} else if (type == 65005) {
			// retry: drop the old downloader and start a fresh one
			if (owner.downloader != null) {
				owner.downloader.cancel();
			}
			owner.downloader = null;
			// The new downloader reuses downloadId and the same file name, which comes from
			// taskId, so it writes to the same path. A new object is needed because start only
			// runs a downloader whose isAlive is false.
			owner.downloader = new FileDownloader(owner.context, owner.handler,
					owner.downloadId, owner.getApkFileName());
			owner.state = DownloadTaskState.DOWNLOAD_TASK_STATE_NOT_START;
			owner.start();
		} else {
			// other values: -100 failed, 0..99 progress, 100 finished, -200 remove
			NoticeTemplate template = owner.template;
			String ticker = owner.tickerPrefix + template.title;
			// The manager and the Notification are created on the first status message and then
			// reused. Because notify always uses owner.taskId, later updates replace the same
			// entry.
			if (owner.notificationManager == null) {
				owner.notificationManager = ((NotificationManager) owner.context
						.getApplicationContext().getSystemService(
								Context.NOTIFICATION_SERVICE));
			}
			if (owner.notification == null) {
				owner.notification = new Notification(owner.iconRes,
						ticker, System.currentTimeMillis());
			}
			if (type == -100) {
				owner.state= DownloadTaskState.DOWNLOAD_TASK_STATE_FAILED;
				// Reports progress 0. Tapping the notification broadcasts DOWNLOAD_RETRY with the
				// task id.
				owner.report(0);
				owner.notification.flags = Notification.FLAG_AUTO_CANCEL;
				String summary = owner.appName + template.failedText + template.retryText;
				PendingIntent contentIntent = DownloadNotification
						.createPendingIntent(owner.context,
								"mobi.evnevik.android.fw.DOWNLOAD_RETRY",
								owner.taskId, false);
				owner.notification.setLatestEventInfo(owner.context, ticker,
						summary, contentIntent);
				owner.notificationManager.notify(owner.taskId,
						owner.notification);
			} else if (type >= 0 && type < 100) {
				// For example, type 42 gives appName + downloadingText + "42%". The greedy intent
				// uses FLAG_UPDATE_CURRENT, and tapping it broadcasts DOWNLOAD_CANCEL_REQ.
				String summary = owner.appName + template.downloadingText + type + "%";
				PendingIntent contentIntent = DownloadNotification
						.createPendingIntent(owner.context,
								"mobi.evnevik.android.fw.DOWNLOAD_CANCEL_REQ",
								owner.taskId, true);
				owner.notification.setLatestEventInfo(owner.context, ticker,
						summary, contentIntent);
				owner.notificationManager.notify(owner.taskId,
						owner.notification);
			} else if (type == 100) {
				owner.state= DownloadTaskState.DOWNLOAD_TASK_STATE_FINISHED;
				// reportInstalled measures its time from finishTime.
				owner.finishTime = SystemClock.elapsedRealtime();
				owner.report(1);
				owner.handler.sendEmptyMessage(65004);
				owner.notification.flags = Notification.FLAG_AUTO_CANCEL;
				owner.notification.when = System.currentTimeMillis();
				String summary = owner.appName + template.completeText + template.installText;
				PendingIntent contentIntent = DownloadNotification
						.createPendingIntent(owner.context,
								"mobi.evnevik.android.fw.DOWNLOAD_INSTALL", owner.taskId,
								false);
				owner.notification.setLatestEventInfo(owner.context, ticker,
						summary, contentIntent);
				owner.notificationManager.notify(owner.taskId,
						owner.notification);
			} else if (type == -200) {
				// This only removes the notification; state is left unchanged.
				owner.notificationManager.cancel(owner.taskId);
			}
		}
		// Every code is treated as handled, so the Handler's own handleMessage never runs.
		return true;
	}

}
