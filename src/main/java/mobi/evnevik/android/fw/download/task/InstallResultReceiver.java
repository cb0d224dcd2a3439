/*
 * Handles a tap on the completion notification. When the broadcast carries this task's download
 * id, it unregisters itself and opens the installer for the file URI in the extras, so a later tap
 * does nothing.
 */
package mobi.evnevik.android.fw.download.task;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

@SuppressLint("NewApi")
final class InstallResultReceiver extends BroadcastReceiver {

	final DownloadTask task;

	InstallResultReceiver(DownloadTask task) {
		this.task = task;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("mobi.evnevik.android.fw.DOWNLOAD_INSTALL2".equals(action)) {
			long downloadId = intent.getLongExtra("download_id", -1L);
			if (downloadId == task.downloadId) {
				task.context.unregisterReceiver(task.installReceiver);
				String uri = intent.getStringExtra("file_uri");
				DownloadTask.openApk(task.context, uri);
			}
		}
	}
}
