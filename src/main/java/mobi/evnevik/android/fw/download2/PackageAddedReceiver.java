package mobi.evnevik.android.fw.download2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

final class PackageAddedReceiver extends BroadcastReceiver{

	final DownloadNotification service;
	PackageAddedReceiver(DownloadNotification s){
		service=s;
	}
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action=intent.getAction();
		if(Intent.ACTION_PACKAGE_ADDED.equals(action)){
			String pkgUri=intent.getDataString();
			String packageName=pkgUri.substring(8);
			try {
				String _pn=context.getPackageManager().getPackageInfo(packageName, 0).packageName;
				if(service.displayName.equals(_pn)){
					service.notificationManager.cancel(service.taskId);
					DownloadNotification.reportInstalled(service);
					service.unregisterPackageReceiver();
					service.handler.postDelayed(new LaunchAppTask(service.context,service.displayName), 3000L);
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
	}

}
