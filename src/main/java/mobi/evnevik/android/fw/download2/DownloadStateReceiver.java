package mobi.evnevik.android.fw.download2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mobi.evnevik.android.fw.ads.Logger;

final class DownloadStateReceiver extends BroadcastReceiver{

	final DownloadNotification service;
	DownloadStateReceiver(DownloadNotification s){
		service=s;
	}
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action=intent.getAction();
		int taskId=intent.getIntExtra("dn_task_id", -1);
		Logger.logInfo("DN State Receiver: "+action+", id "+taskId);
		if("mobi.evnevik.android.fw.DOWNLOAD_CANCEL_REQ".equals(action)){
			if(taskId==service.taskId){
				service.handler.sendEmptyMessage(65002);
			}
		}else if("mobi.evnevik.android.fw.DOWNLOAD_CANCEL".equals(action)){
			if(taskId==service.taskId){
				service.handler.sendEmptyMessage(65003);
				service.unregisterCancelReceiver();
			}
		}else if("mobi.evnevik.android.fw.DOWNLOAD_INSTALL".equals(action)){
			if(taskId==service.taskId){
				service.handler.sendEmptyMessage(65004);
				service.unregisterCancelReceiver();
			}
		}else if("mobi.evnevik.android.fw.DOWNLOAD_RETRY".equals(action)){
			if(taskId==service.taskId){
				service.handler.sendEmptyMessage(65005);
			}
		}
	}

}
