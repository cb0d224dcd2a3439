/*
 * Second stage of a CKU exchange, run on the CkuTaskThread worker. It reads the hit type, task id,
 * response body and round-trip time from the queued params, parses the body into CkuData and
 * stores the time on it. The worker then passes getPayload, getHitType and getTaskId to
 * onParseFinished; all three are unset until run has executed.
 */
package mobi.evnevik.android.fw.cku;

import android.os.SystemClock;

import java.util.Map;

import mobi.evnevik.android.fw.analytics.AdImageUtil;
import mobi.evnevik.android.fw.ads.AdTask;
import mobi.evnevik.android.fw.ads.AppUtils;
import mobi.evnevik.android.fw.ads.Logger;
import mobi.evnevik.android.fw.ads.Payload;

/**
 * 2.2版CKU的第二阶段——解析来自服务器的数据.
 */
final class CkuParseTask implements AdTask {

    /**
     * 服务器返回的数据.
     */
    private final Map params;

    /**
     * 请求类型.
     */
    private String requestKey;

    /**
     * 任务ID.
     */
    private long taskId;

    /**
     * 母类引用.
     */
    final CkuTaskThread owner;

    /**
     * constructor.
     *
     * @param owner  who called this constructor
     * @param params request parameters
     */
    CkuParseTask(final CkuTaskThread owner, final Map params) {
        this.owner = owner;
        this.params = params;
    }

    /**
     * the server response.
     */
    private Payload response;

    @Override
    public final Payload getPayload() {
        return this.response;
    }

    @Override
    public final String getHitType() {
        return this.requestKey;
    }

    @Override
    public final long getTaskId() {
        return this.taskId;
    }

    @Override
    public final void run() {
        String key = AppUtils.getHitType(this.params);
        this.requestKey = key;
        // The task id travels as a string so that the manager can match it against its current
        // taskId.
        long id = AdImageUtil.parseLong((String) this.params.get("task_id"));
        this.taskId = id;

        Logger.logInfo("task(" + key + ") start");
        long startTime = SystemClock.elapsedRealtime();

        if ("cku_parse".endsWith(key)) {
            try {
                String data = (String) this.params.get("resp_content");
                Logger.logInfo(data);
                this.response = CkuData.parse(data);
                // interTime is not part of the JSON, so it is copied in from the request's
                // inter_time.
                String dlTime = (String) this.params.get("inter_time");
                ((CkuData) response).setInterTime(dlTime);
            } catch (Exception e) {
                // A parse failure is only logged and leaves response null, which CkuManager treats
                // as no result.
                Logger.logInfo("task(" + key + ") fail: " + e.getMessage());
            }
        }

        long elapsed = SystemClock.elapsedRealtime() - startTime;
        Logger.logInfo("task(" + key + ") end, take " + elapsed + " ms");
    }
}
