/*
 * Reacts to DownloadManager broadcasts for the one DownloadTask it belongs to. A click on the
 * download notification opens the system downloads list. Completion of the task's own download is
 * looked up in DownloadManager to read its status. On success it reports status 1, stops listening
 * for completion, starts listening for package installs, opens the installer and posts a
 * notification whose tap sends the install broadcast to the task's installReceiver. On failure it
 * removes the download, unregisters itself and reports status 0.
 */
package mobi.evnevik.android.fw.download.task;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.SystemClock;

@SuppressLint("NewApi")
final class DownloadCompleteReceiver extends BroadcastReceiver {

	final DownloadTask task;

	DownloadCompleteReceiver(DownloadTask task) {
		this.task = task;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
			Intent i = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
			// NEW_TASK is required because the activity is started from a receiver's context
			// rather than from an activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			long id = intent
					.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
			// Completion broadcasts arrive for every download in the system, so only the id stored
			// by DownloadTask.enqueue is handled; a missing extra reads as -1.
			if (id == task.downloadId) {
				DownloadManager.Query query = new DownloadManager.Query();

				query.setFilterById(task.downloadId);
				Cursor cursor = task.downloadManager.query(query);

				// An empty cursor, for example when the download was already removed, skips both
				// branches but still reaches close.
				if (cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);		
					int status = cursor.getInt(columnIndex);
					switch (status) {
					case DownloadManager.STATUS_SUCCESSFUL: {
						task.reportStatus(1);
						// installStart is the base from which InstalledAppReceiver measures
						// install time in seconds.
						task.installStart = SystemClock.elapsedRealtime();
						task.context.unregisterReceiver(task.completeReceiver);
						IntentFilter intentFilter = new IntentFilter();
						intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
						intentFilter.addDataScheme("package");
						// The package receiver is registered before the installer is opened, so a
						// package added broadcast that follows the install is received.
						task.context.registerReceiver(task.packageReceiver,
								intentFilter);
						String localUri = cursor
								.getString(cursor
										.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
						DownloadTask.openApk(task.context, localUri);
						Intent installIntent = new Intent();
						installIntent.setAction("mobi.evnevik.android.fw.DOWNLOAD_INSTALL2");
						installIntent.setPackage(task.context.getPackageName());
						installIntent.putExtra("download_id", task.downloadId);
						installIntent.putExtra("file_uri", localUri);
						// The download id, cast to int, is the request code, so each download
						// keeps its own PendingIntent, and FLAG_UPDATE_CURRENT refreshes the
						// extras of an existing one.
						PendingIntent pi = PendingIntent
								.getBroadcast(task.context,
										(int) task.downloadId, installIntent,
										PendingIntent.FLAG_UPDATE_CURRENT);
						String title = task.notificationTitle
								+ task.notificationTexts.title;
						String info = task.title + task.notificationTexts.completeText
								+ task.notificationTexts.installText;
						Notification n = new Notification(task.notificationIcon,
								title, System.currentTimeMillis());
						n.flags = Notification.FLAG_AUTO_CANCEL;
						n.setLatestEventInfo(task.context, title, info, pi);
						NotificationManager notificationManager = (NotificationManager) task.context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						// The notification id task.hashCode() is the id that InstalledAppReceiver
						// cancels once the package appears.
						notificationManager.notify(task.hashCode(), n);
						IntentFilter installFilter = new IntentFilter();
						installFilter
								.addAction("mobi.evnevik.android.fw.DOWNLOAD_INSTALL2");
						task.context.registerReceiver(task.installReceiver,
								installFilter);
						break;
					}
					// Pending, running and paused statuses match no case and leave all receivers
					// as they are.
					case DownloadManager.STATUS_FAILED:
						task.downloadManager.remove(task.downloadId);
						task.context.unregisterReceiver(task.completeReceiver);
						task.reportStatus(0);
					}
				}
				cursor.close();
			}
		}
	}

}
