/*
 * Worker-thread task that turns a raw reply into a payload for NotManager.onParseFinished. For
 * not_ads_parse it parses the reply, replaces the language-specific data store file with an
 * encoded copy of the raw text, and reports failures to TCUManager. For not2_ads_parse it only
 * parses. result stays null when parsing fails, and the listener treats null as a parse failure.
 */
package mobi.evnevik.android.fw.not;

import android.content.Context;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import mobi.evnevik.android.fw.analytics.AdImageUtil;
import mobi.evnevik.android.fw.analytics.TCUManager;
import mobi.evnevik.android.fw.ads.AdTask;
import mobi.evnevik.android.fw.ads.AppUtils;
import mobi.evnevik.android.fw.ads.Logger;
import mobi.evnevik.android.fw.ads.Payload;

final class NotParseTask implements AdTask {
	final TaskThread owner;

	private final Map params;
	private Payload result;
	private String hitType;
	private long taskId;

	NotParseTask(TaskThread caller, Map messageParams) {
		this.owner = caller;

		this.params = messageParams;
	}

	@Override
	public final Payload getPayload() {
		return this.result;
	}

	@Override
	public final String getHitType() {
		return this.hitType;
	}

	@Override
	public final long getTaskId() {
		return this.taskId;
	}

	@Override
	public final void run() {
		this.hitType = AppUtils.getHitType(this.params);
		// This id must equal the one NotManager stored, or the callback is ignored.
		this.taskId = AdImageUtil.parseLong((String) this.params.get("task_id"));

		Logger.logInfo("task(" + this.hitType + ") start");
		long s_dt = SystemClock.elapsedRealtime();

		if ("not_ads_parse".equals(this.hitType)) {
			FileOutputStream fos = null;
			try {
				String content = (String) this.params.get("resp_content");
				// result is assigned before the file is written, so a later write failure still
				// hands the parsed payload to the listener.
				this.result = NotResponse.parse(content);
				((NotResponse) this.result).setInterTime((String) this.params.get("inter_time"));

				String fileName;
				// The file name follows the language captured at request time, which keeps Chinese
				// and other replies in separate files.
				if (NotManager.getInstance().isChineseNotAds()) {
					fileName = "datastore.dbtt";
				} else {
					fileName = "datastore_e.dbtt";
				}
				// The old file is deleted only after parsing succeeds, so a failure after this
				// point leaves no file rather than the previous copy.
				this.owner.context.deleteFile(fileName);

				byte[] bs = content.getBytes("UTF-8");
				String encodedContent = AdImageUtil.encode(bs);

				fos = this.owner.context.openFileOutput(fileName, Context.MODE_PRIVATE);
				fos.write(encodedContent.getBytes("UTF-8"));
				fos.close();
			} catch (Exception e) {
				String desc = "task(" + hitType + ") fail: " + e.getMessage();
				Logger.logError(desc);
				String threadName = Thread.currentThread().getName();
				String msg = this.owner.errorFormatter.describeException(threadName, e);

				// The failure report carries no request id, code -1, and a formatted description
				// of the exception and the thread.
				Map map = new HashMap();
				map.put("r_id", null);
				map.put("code", "-1");
				map.put("msg", msg);
				map.put("_l", NotManager.getInstance().isChineseNotAds() ? "cn" : "en");

				TCUManager.getInstance().sendNotAdsStat(map);
				TCUManager.getInstance().dispatch();
			} finally {
				AdImageUtil.closeQuietly(fos);
			}
		} else if ("not2_ads_parse".equals(this.hitType)) {
			try {
				String content = (String) this.params.get("resp_content");
				Logger.logError("NOT2: \n" + content);
				this.result = Not2Response.parse(content);
				Logger.logError(this.result.toString());
				((Not2Response) this.result).setInterTime((String) this.params.get("inter_time"));
			} catch (Exception e) {
				String desc = "task(" + hitType + ") fail: " + e.getMessage();
				Logger.logError(desc);
			}
		}

		long e_dt = SystemClock.elapsedRealtime();
		long takeTime = e_dt - s_dt;
		Logger.logInfo("task(" + this.hitType + ") end, take " + takeTime + " ms");
	}
}
