/*
 * Routes cancel-request, cancel, install and retry broadcasts that carry this
 * DownloadNotification's task id to its handler as messages 65002 through 65005. Cancel and
 * install also call unregisterCancelReceiver on the notification. Broadcasts for other task ids,
 * or without the extra, which reads as -1, are only logged.
 */
package mobi.evnevik.android.fw.download2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mobi.evnevik.android.fw.ads.Logger;

final class DownloadStateReceiver extends BroadcastReceiver{

	final DownloadNotification notification;
	DownloadStateReceiver(DownloadNotification notification){
		this.notification=notification;
	}
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action=intent.getAction();
		int taskId=intent.getIntExtra("dn_task_id", -1);
		Logger.logInfo("DN State Receiver: "+action+", id "+taskId);
		if("mobi.evnevik.android.fw.DOWNLOAD_CANCEL_REQ".equals(action)){
			if(taskId==notification.taskId){
				notification.handler.sendEmptyMessage(65002);
			}
		}else if("mobi.evnevik.android.fw.DOWNLOAD_CANCEL".equals(action)){
			if(taskId==notification.taskId){
				notification.handler.sendEmptyMessage(65003);
				notification.unregisterCancelReceiver();
			}
		}else if("mobi.evnevik.android.fw.DOWNLOAD_INSTALL".equals(action)){
			if(taskId==notification.taskId){
				notification.handler.sendEmptyMessage(65004);
				notification.unregisterCancelReceiver();
			}
		}else if("mobi.evnevik.android.fw.DOWNLOAD_RETRY".equals(action)){
			if(taskId==notification.taskId){
				notification.handler.sendEmptyMessage(65005);
			}
		}
	}

}
