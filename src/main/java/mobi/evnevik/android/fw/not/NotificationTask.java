/*
 * Shows one not2 ad as a system notification on the main thread and reports that it was shown.
 * Nothing happens unless the cookie flag read in requestNotAds2 is true, the data store flag is
 * false and the not2 stat is 1. Tapping or dismissing the notification fires a broadcast to
 * NotifyReceiver, which this task registers. The broadcast carries the request id, the request
 * time and the shown time needed for the follow-up report.
 */
package mobi.evnevik.android.fw.not;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import mobi.evnevik.android.fw.HolderService;
import mobi.evnevik.android.fw.SdkManager;
import mobi.evnevik.android.fw.ads.AppInfo;
import mobi.evnevik.android.fw.ads.DataStoreLock;
import mobi.evnevik.android.fw.ads.Logger;
import mobi.evnevik.android.fw.ads.json.RequestRecord;
import mobi.evnevik.android.fw.ads.json.StatusResponse;

public final class NotificationTask implements Runnable {

	private Context context;
	private Not2Response response;

	public NotificationTask(Context context, Not2Response response) {
		this.context = context.getApplicationContext();
		this.response = response;
	}

	private static PendingIntent buildPendingIntent(Context context, RequestRecord record, boolean isConfirm, int id, String adId) {
		// Click intents carry stat 1 and delete intents carry -1, which NotifyReceiver reports as
		// success or failure.
		String state = isConfirm ? "1" : "-1";
		// the delete intent gets its own request code so it does not replace the click intent
		int requestCode = isConfirm ? id : id + 100;

		Intent intent = new Intent();
		intent.setAction("mobi.evnevik.android.fw.not_de");
		intent.setPackage(context.getPackageName());

		intent.putExtra("from", "not_de");
		intent.putExtra("stat", state);
		intent.putExtra("adid", adId);
		intent.putExtra("reqdt_n", record.getAdReqDt());
		intent.putExtra("rid_n", record.getRId());
		// The elapsed realtime at build time lets the receiver compute how long the notification
		// stayed up.
		intent.putExtra("sh_time", SystemClock.elapsedRealtime());

		// FLAG_UPDATE_CURRENT refreshes the extras of an existing intent with the same request
		// code, so a newer ad overwrites the older one's data.
		return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public final void run() {
		if (!NotManager.getInstance().isCookieEnabled()) return;

		if (DataStoreLock.readNotificationFlag(context)) {
			return;
		}
		StatusResponse not2Res = response.getNot2();
		String not2Stat = not2Res.getStat();
		// Stat 0, and any value other than 1, shows nothing.
		if ("0".equals(not2Stat)) {
		} else if ("1".equals(not2Stat)) {
			if (null == context) return;
			String title = not2Res.getData().getTitle();
			String subTitle = not2Res.getData().getSlogan();
			String adId = not2Res.getData().getAdId();
			AppInfo info = AppInfo.load(context);
			// The app's icon resource doubles as the notification id and the base request code.
			// With no AppInfo it stays -1, which gives request codes -1 and 99.
			int iconRes = -1;
			if (info != null) iconRes = info.iconRes;

			PendingIntent contentIntent = buildPendingIntent(context, response.getBase(), true, iconRes, adId);
			PendingIntent deleteIntent = buildPendingIntent(context, response.getBase(), false, iconRes, adId);

			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(iconRes, title, System.currentTimeMillis());
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.deleteIntent = deleteIntent;
			notification.setLatestEventInfo(context, title, subTitle, contentIntent);
			// Reusing the same id replaces any earlier notification from this task instead of
			// stacking them.
			manager.notify(iconRes, notification);

			NotifyReceiver.getInstance().register(context);
		    HolderService.start(context);

			RequestRecord requestRecord=response.getBase();
			String lang = NotManager.getInstance().isChineseNotAds2() ? "cn" : "en";
        	Map<String,String> fillParams=new HashMap<String,String>();
            fillParams.put("req_type", "2");
            fillParams.put("rid_n", requestRecord.getRId());
            fillParams.put("reqdt_n",requestRecord.getAdReqDt());
            // t is the elapsed time of the network request, attached as the inter time after
            // parsing.
            fillParams.put("t", response.getInterTime());
            fillParams.put("_l", lang);
            if(not2Res.getData()!=null){
            	adId=not2Res.getData().getAdId();
            	fillParams.put("adid", adId);
            	Logger.logDebug("NOT2 req_type=2, adid="+adId);
            }
            SdkManager.getInstance().reportRequest(fillParams);
		}
	}
}
