/*
 * Watches package added broadcasts after a successful download. When the added package equals the
 * task's package name, it cancels the completion notification and reports status 100 with the
 * seconds since installStart. It then unregisters itself and schedules LaunchAppTask on the main
 * handler three seconds later.
 */
package mobi.evnevik.android.fw.download.task;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import mobi.evnevik.android.fw.download2.DownloadReporter;

final class InstalledAppReceiver extends BroadcastReceiver {

	final DownloadTask task;

	InstalledAppReceiver(DownloadTask task) {
		this.task = task;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			String pkgUri = intent.getDataString();
			// The filter uses the package scheme, so the data string is "package:" followed by the
			// name, and substring(8) drops that prefix.
			String packageName = pkgUri.substring(8);
			try {
				// getPackageInfo confirms the package is present; NameNotFoundException is
				// swallowed, and the receiver stays registered for the next broadcast.
				String installedName = context.getPackageManager().getPackageInfo(
						packageName, 0).packageName;
				if (task.packageName.equals(installedName)) {
					((NotificationManager) task.context
							.getSystemService(Context.NOTIFICATION_SERVICE))
							.cancel(task.hashCode());
					long installEnd = SystemClock.elapsedRealtime();
					// For example, 12400 ms between download completion and install gives a cost
					// of 12.
					long installCost = (installEnd - task.installStart) / 1000;
					DownloadReporter.report(task.reportType,
							task.statKey, 100, installCost, task.language,
							task.stats);
					task.context.unregisterReceiver(task.packageReceiver);
					task.handler.postDelayed(new LaunchAppTask(task.context,
							installedName), 3000L);
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
	}

}
