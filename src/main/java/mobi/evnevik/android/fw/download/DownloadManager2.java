/*
 * Coordinates one batch of image downloads per request id and reports how it went. Call setContext
 * first: it keeps the application context and registers this singleton as the DownloadThread
 * listener, and start and requestDownload only log an error until it has run. start queues every
 * URL on the shared DownloadQueue, then a queue-end marker. Each file's result comes back through
 * onDownloadResult, which updates name2url and errorMsgs. onAllDone then turns whatever is left in
 * name2url into error stats, or sends a success stat and runs syncDbt. The methods are
 * synchronized because the callbacks run on the download thread.
 */
package mobi.evnevik.android.fw.download;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.evnevik.android.fw.analytics.AdImageUtil;
import mobi.evnevik.android.fw.analytics.TCUManager;
import mobi.evnevik.android.fw.ads.AppUtils;
import mobi.evnevik.android.fw.ads.DataStoreLock;
import mobi.evnevik.android.fw.ads.Language;
import mobi.evnevik.android.fw.ads.Logger;
import mobi.evnevik.android.fw.not.NotManager;

public final class DownloadManager2 implements DownloadCallback {

	private static DownloadManager2 instance = null;

	private String requestId;

	/**
	 * Holds the image names that have not reported success yet, each mapped to its first URL. A
	 * success removes the name. Any name still here when onAllDone runs counts as a failed
	 * download.
	 */
	private Map<String, String> name2url;

	private DownloadQueue downloader;

	private Context context;

	/**
	 * Keeps the latest error message for each name. An entry stays even if a later attempt
	 * succeeds, but onAllDone only reads the names that are still in name2url.
	 */
	private Map<String, String> errorMsgs;

	private DownloadManager2() {
	}

	private synchronized void requestDownload(final String imageUrl,
			final String objectName) {
		if (context == null) {
			Logger.logError("You should call setContext(Context) after getInstance()");
			return;
		}
		// DownloadThread.enqueueDownload reads only dn_url and dn_filename from this map.
		HashMap<String, String> info = new HashMap<String, String>();
		info.put("hitType", "dn_im");
		info.put("dn_url", imageUrl);
		info.put("dn_filename", objectName);
		downloader.enqueueDownload(info);
	}

	public static DownloadManager2 getInstance() {
		if (instance == null) {
			instance = new DownloadManager2();
		}
		return instance;
	}

	/**
	 * Moves the downloaded data store over the local one and broadcasts a
	 * sync when the backup succeeds.
	 */
	private synchronized void syncDbt() {
		Logger.logDebug("DBT Sync start");
		String dbtName;
		String tempName;
		String lang;
		Language language;
		if (NotManager.getInstance().isChineseNotAds()) {
			tempName = "datastore.dbtt";
			dbtName = "datastore.dbt";
			lang = "cn";
			language = Language.CHINESE;
		} else {
			tempName = "datastore_e.dbtt";
			dbtName = "datastore_e.dbt";
			lang = "en";
			language = Language.ENGLISH;
		}
		// If the temporary file exists, it replaces the live file. Both files live in the app's
		// private files directory.
		File downloadedDBT = new File(context.getFilesDir(), tempName);
		File localDBT = new File(context.getFilesDir(), dbtName);
		if (downloadedDBT.exists()) {
			// rename downloaded DBT to local DBT
			if (localDBT.exists())
				localDBT.delete();
			downloadedDBT.renameTo(localDBT);
			// The broadcast goes out only when backupDataStore returns true. Its signcode is the
			// MD5 of the renamed live file.
			if (AppUtils.backupDataStore(context, language)) {
				Logger.logDebug("DBT Sync broadcast");
				Intent intent = new Intent("mobi.evnevik.android.ACTION_DBT_SYNC");
				intent.putExtra("signcode", AdImageUtil.md5OfFile(
						localDBT.getAbsolutePath()));
				intent.putExtra("source", context.getPackageName());
				intent.putExtra("_l", lang);
				context.sendBroadcast(intent);
			}
		}
	}

	@Override
	public synchronized void onAllDone() {
		Logger.logInfo("loop 3 times finished");
		int errorCount = 0;
		String lang;
		if (NotManager.getInstance().isChineseNotAds()) {
			lang = "cn";
		} else {
			lang = "en";
		}
		// send errors
		for (Map.Entry<String, String> pair : name2url.entrySet()) {
			String name = pair.getKey();
			String url = pair.getValue();
			String msg = errorMsgs.get(name);
			HashMap<String, String> info = new HashMap<String, String>();
			info.put("rid_n", requestId);
			info.put("code", "-2");
			info.put("msg", msg);
			info.put("im_url", url);
			info.put("_l", lang);
			TCUManager.getInstance().sendNotAdsStat(info);
			errorCount++;
		}
		// For example, with two URLs of which one never succeeded, this sends one code -2 stat and
		// one -3 summary, then sets notification state 9. With none left, it sends code 1, sets
		// state 8 and syncs the data store.
		if (errorCount > 0) {
			HashMap<String, String> errorInfo = new HashMap<String, String>();
			errorInfo.put("rid_n", requestId);
			errorInfo.put("_l", lang);
			errorInfo.put("code", "-3");
			TCUManager.getInstance().sendNotAdsStat(errorInfo);
			TCUManager.getInstance().dispatch();

			DataStoreLock.setNotificationState(context, 9);
		} else {
			HashMap<String, String> successInfo = new HashMap<String, String>();
			successInfo.put("rid_n", requestId);
			successInfo.put("_l", lang);
			successInfo.put("code", "1");
			TCUManager.getInstance().sendNotAdsStat(successInfo);
			TCUManager.getInstance().dispatch();

			// completed, sync DBT
			DataStoreLock.setNotificationState(context, 8);
			syncDbt();
		}
	}

	public synchronized void setContext(Context context) {
		if (context == null) {
			Logger.logError("Context cannot be null");
			return;
		}

		// Only the first non-null context is kept, and later calls do nothing. This means the
		// listener is wired exactly once.
		if (this.context == null) {
			this.context = context.getApplicationContext();

			downloader = DownloadThread.getInstance(this.context);
			if (downloader instanceof DownloadThread) {
				((DownloadThread) downloader).setListener(this);
			}
		}
	}

	@Override
	public synchronized void onDownloadResult(String filename, boolean ok,
			String error) {
		if (TextUtils.isEmpty(filename)) {
			return;
		}
		// A success removes the name, so onAllDone will not report it. A failure keeps the name
		// and records the message, with a null message stored as "".
		if (ok) {
			String url = name2url.remove(filename);
			Logger.logDebug("dn finished, " + url);
		} else {
			if (error == null) {
				error = "";
			}
			errorMsgs.put(filename, error);
			String url = name2url.get(filename);
			Logger.logDebug("dn error, url: " + url);
			Logger.logDebug("dn error, msg: " + error);
		}
	}

	public synchronized void start(final List urls, String requestId) {
		if (context == null) {
			Logger.logError("You should call setContext(Context) after getInstance()");
			return;
		}

		this.requestId = requestId;

		// Fresh maps drop all state left over from the previous batch.
		name2url = new HashMap<String, String>();
		errorMsgs = new HashMap<String, String>();
		// Each URL is queued three times, round by round. For urls [a, b], the queue is a, b, a,
		// b, a, b. A file that already exists and is non-empty returns success at once, so the
		// later rounds only re-fetch files that failed.
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < urls.size(); j++) {
				String url = (String) urls.get(j);
				String key = AdImageUtil.getImageName(url);
				requestDownload(url, key);
				if (!name2url.containsKey(key)) {
					name2url.put(key, url);
				}
			}
		}
		// The marker goes in after all 3×n download tasks. On the single worker thread, onAllDone
		// therefore fires only after every one of them has run.
		downloader.onQueueDrained();
	}
}
