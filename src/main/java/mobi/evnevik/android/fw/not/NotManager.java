/*
 * Coordinates the two notification-ad request flows as a process-wide singleton. requestNotAds and
 * requestNotAds2 hand a parameter map to the TaskThread worker. The worker calls back onHitSent
 * with the raw reply, which reportTask queues back as a parse task. It then calls onParseFinished
 * with the parsed payload, which is either forwarded to the main-thread handler or recorded as a
 * failure state. setContext must run first, because every entry point returns early while context
 * is null.
 */
package mobi.evnevik.android.fw.not;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import mobi.evnevik.android.fw.ads.AppUtils;
import mobi.evnevik.android.fw.ads.AssetLoader;
import mobi.evnevik.android.fw.ads.DataStoreLock;
import mobi.evnevik.android.fw.ads.HitInterceptor;
import mobi.evnevik.android.fw.ads.HitListener;
import mobi.evnevik.android.fw.ads.HitResult;
import mobi.evnevik.android.fw.ads.Language;
import mobi.evnevik.android.fw.ads.Logger;
import mobi.evnevik.android.fw.ads.NotificationStatePrefs;
import mobi.evnevik.android.fw.ads.Payload;

public final class NotManager implements HitListener{
	private static NotManager instance = null;

	/**
	 * Shared token sent as the message object; NotMessageCallback ignores any message that does
	 * not carry it.
	 */
	final static Object lock = new Object();

	Context context;

	Language adsLanguage;
	private Language ads2Language;

	private boolean cookieEnabled;

	private HitInterceptor requester;
	private NotResponse notResponse;
	/**
	 * Package-visible so NotMessageCallback can hand the latest not2 reply to NotificationTask.
	 */
	Not2Response not2Response;
	Handler handler;

	/**
	 * Id of the most recent request in each flow. It is -1 until the first request, and each new
	 * request overwrites it, so callbacks for older tasks fail the id check and are dropped.
	 */
	private long notAdsTaskId = -1;
	private long notAds2TaskId = -1;

	public static NotManager getInstance() {
		if (instance == null) {
			instance = new NotManager();
		}
		return instance;
	}

	private NotManager() {}

	/**
	 * Sends the raw reply back through the interceptor as a parse task with the same task id, so
	 * onParseFinished can match it to the current request.
	 */
	private synchronized void reportTask(String type, long taskId, String content, long time) {
		if (this.context == null) {
			Logger.logError("NN2You should call setContext(Context) after getInstance()");
			return;
		}

		Map<String, String> messageParams = new HashMap<String, String>();
		messageParams.put("hitType", type);
		messageParams.put("task_id", String.valueOf(taskId));
		messageParams.put("resp_content", content);
		messageParams.put("inter_time", String.valueOf(time));

		Logger.logInfo("task(" + AppUtils.buildQueryString(messageParams) + ") start, id: " + taskId);
		this.requester.onAfterHit(messageParams);
	}


	public final synchronized void setContext(Context context) {
		if (context == null) {
			Logger.logError("Context cannot be null");
			return;
		}

		// Only the first non-null context is kept; later calls are ignored, so the worker and the
		// handler are created once.
		if (this.context != null) {
			return;
		}

		this.context = context.getApplicationContext();
		this.requester = TaskThread.getInstance(this.context);

		if (this.requester instanceof TaskThread) {
			((TaskThread) this.requester).setListener(this);
		}
		
		// The handler runs NotMessageCallback on the main looper, so resource sync and
		// notification work happen off the worker thread.
		this.handler = new Handler(this.context.getMainLooper(), new NotMessageCallback(this));
	}

	@Override
	public final void onHitSent(HitResult result, String hitType, long taskId) {
		if ("not_ads".equals(hitType) && taskId == this.notAdsTaskId) {
			if (result != null && result.isSuccess()) {
				reportTask("not_ads_parse", taskId, result.getResponseBody(), result.getElapsedTime());
			} else {
				DataStoreLock.setNotificationState(this.context, 4);
			}
		} else if ("not2_ads".equals(hitType) && taskId == this.notAds2TaskId) {
			if (result != null && result.isSuccess()) {
				reportTask("not2_ads_parse", taskId, result.getResponseBody(), result.getElapsedTime());
			} else {
				NotificationStatePrefs.saveNotificationState(this.context, 4);
			}
		}
	}

	@Override
	public final void onParseFinished(Payload result, String hitType, long taskId) {
		// Only a reply whose base stat is 1 triggers resource sync, through message 1002. Any
		// other stat records state 6, and a null payload records 5.
		if ("not_ads_parse".equals(hitType) && taskId == this.notAdsTaskId) {
			if (result != null) {
				Logger.logInfo(result.toString());
				this.notResponse = (NotResponse) result;
				if ("1".equals(this.notResponse.getBase().getRStat())) {
					this.handler.sendMessage(this.handler.obtainMessage(1002, NotManager.lock));
				} else {
					DataStoreLock.setNotificationState(this.context, 6);
				}
			} else {
				DataStoreLock.setNotificationState(this.context, 5);
			}
		} else if ("not2_ads_parse".equals(hitType) && taskId == this.notAds2TaskId) {
			if (result != null) {
				Logger.logInfo(result.toString());
				this.not2Response = (Not2Response) result;
				Message msg = Message.obtain();
				msg.obj = NotManager.lock;
				msg.what = 1003;
				this.handler.sendMessage(msg);

				// The not2 flow records state 6 right after queuing message 1003, without waiting
				// for the notification task to run.
				NotificationStatePrefs.saveNotificationState(this.context, 6);
			} else {
				NotificationStatePrefs.saveNotificationState(this.context, 5);
			}
		}
	}

	public final boolean isChineseNotAds() {
		return this.adsLanguage == Language.CHINESE;
	}

	public final boolean isChineseNotAds2() {
		return this.ads2Language == Language.CHINESE;
	}

	public final boolean isCookieEnabled() {
		return cookieEnabled;
	}

	public final synchronized void requestNotAds() {
		if (this.context == null) {
			Logger.logError("NN1You should call setContext(Context) after getInstance()");
			return;
		}

		// A new random id on each call supersedes any request in this flow that is still in
		// flight.
		this.notAdsTaskId = new Random().nextLong();

		// The language read here also decides, through isChineseNotAds, which address and which
		// storage file are used later in this flow.
		this.adsLanguage = AppUtils.getAppLanguage(this.context);

		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("hitType", "not_ads");
		requestParams.put("clientadv", AssetLoader.loadConfigValue(this.context, adsLanguage));
		requestParams.put("task_id", String.valueOf(this.notAdsTaskId));
		requestParams.put("iv", "2.0");
		Logger.logInfo("task(" + AppUtils.buildQueryString(requestParams) + ") start, id: " + this.notAdsTaskId);
		this.requester.onBeforeHit(requestParams);
	}

	public final synchronized void requestNotAds2() {
		if (this.context == null) {
			Logger.logError("NN2You should call setContext(Context) after getInstance()");
			return;
		}

		this.notAds2TaskId = new Random().nextLong();

		this.ads2Language = AppUtils.getAppLanguage(this.context);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		// The stored flag defaults to true. It is sent as extend1, and NotificationTask checks it
		// again before showing anything.
		this.cookieEnabled = preferences.getBoolean("tcu_notify_cku", true);

		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("hitType", "not2_ads");
		requestParams.put("clientadv", AssetLoader.loadConfigValue(this.context, this.ads2Language));
		requestParams.put("task_id", String.valueOf(this.notAds2TaskId));
		requestParams.put("iv", "2.2");
		requestParams.put("req_type", "1");
		requestParams.put("extend1", this.cookieEnabled ? "1" : "0");
		Logger.logInfo("task(" + AppUtils.buildQueryString(requestParams) + ") start, id: " + this.notAds2TaskId);
		this.requester.onBeforeHit(requestParams);
	}
}
