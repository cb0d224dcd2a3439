/*
 * Watches package added broadcasts for a DownloadNotification. When the added package matches the
 * notification's package name, it cancels the notification by its task id and reports the install
 * through DownloadNotification.reportInstalled. It then unregisters the package receiver and posts
 * a LaunchAppTask three seconds later on the notification's handler.
 */
package mobi.evnevik.android.fw.download2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

final class PackageAddedReceiver extends BroadcastReceiver{

	final DownloadNotification notification;
	PackageAddedReceiver(DownloadNotification notification){
		this.notification=notification;
	}
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action=intent.getAction();
		if(Intent.ACTION_PACKAGE_ADDED.equals(action)){
			String pkgUri=intent.getDataString();
			// The data string is "package:" followed by the name, and substring(8) drops that
			// prefix.
			String packageName=pkgUri.substring(8);
			try {
				String installedName=context.getPackageManager().getPackageInfo(packageName, 0).packageName;
				if(notification.packageName.equals(installedName)){
					notification.notificationManager.cancel(notification.taskId);
					DownloadNotification.reportInstalled(notification);
					notification.unregisterPackageReceiver();
					notification.handler.postDelayed(new LaunchAppTask(notification.context,notification.packageName), 3000L);
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
	}

}
