/*
 * Handles the main-thread messages that NotManager posts after a reply is parsed. Code 1002 starts
 * downloading the icon and image of every ad in the stored not reply. Code 1003 posts a
 * NotificationTask for the latest not2 reply.
 */
package mobi.evnevik.android.fw.not;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import mobi.evnevik.android.fw.ads.AppUtils;
import mobi.evnevik.android.fw.ads.DataStoreLock;
import mobi.evnevik.android.fw.ads.Logger;
import mobi.evnevik.android.fw.ads.json.AdItem;
import mobi.evnevik.android.fw.download.DownloadManager2;

final class NotMessageCallback implements Handler.Callback {
	final NotManager manager;

	NotMessageCallback(NotManager manager) {
		this.manager = manager;
	}

	@Override
	public final boolean handleMessage(Message msg) {
		// A message without NotManager.lock is consumed and ignored.
		if (!NotManager.lock.equals(msg.obj)) return true;

		if(msg.what == 1002){
			Logger.logInfo("NOT parse succeed");
			if (AppUtils.isSdCardMounted()) {
				Logger.logDebug("SD avil, start sync resources");
				// State 7 is recorded before the download starts, and state 9 is recorded when no
				// SD card is mounted.
				DataStoreLock.setNotificationState(this.manager.context, 7);

                List<String> downloadedResources = new ArrayList<String>();
                // The list is rebuilt from the loaded data store rather than from the in-memory
                // reply, using the language captured at request time.
                NotResponse notResponse = AppUtils.loadDataStore(this.manager.context, false, this.manager.adsLanguage);
                List<AdItem> list = notResponse.getUDetail().getList();

                for(AdItem adItem : list) {
                    downloadedResources.add(adItem.getIcon());
                    downloadedResources.add(adItem.getImg());
                }

                String reqId = notResponse.getBase().getRId();
                DownloadManager2.getInstance().setContext(this.manager.context);
                // The request id goes to the downloader together with two entries per ad, icon
                // first and then image.
                DownloadManager2.getInstance().start(downloadedResources, reqId);
			} else {
				Logger.logDebug("SD unavil, cancel sync resources");
				DataStoreLock.setNotificationState(this.manager.context, 9);
			}
		} else if (msg.what == 1003) {
			Logger.logInfo("NOT2 parse finished");
			this.manager.handler.post(new NotificationTask(this.manager.context, this.manager.not2Response));
		}
		return true;
	}
}
