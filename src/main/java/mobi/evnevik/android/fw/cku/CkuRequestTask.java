/*
 * First stage of a CKU exchange, run on the CkuTaskThread worker. It completes the queued params
 * with app, device and extra fields, stamps the dispatch time and sends the hit through the
 * thread's CkuRequestLoader. The worker then hands getResult, getHitType and getTaskId to
 * onHitSent; the hit type and id are set only once run has started.
 */
package mobi.evnevik.android.fw.cku;

import android.os.SystemClock;

import java.util.Map;

import mobi.evnevik.android.fw.analytics.AdImageUtil;
import mobi.evnevik.android.fw.ads.AppUtils;
import mobi.evnevik.android.fw.ads.HitResult;
import mobi.evnevik.android.fw.ads.HitTask;
import mobi.evnevik.android.fw.ads.Logger;

/**
 * 2.2版CKU的第一阶段——请求服务器获取server数据.
 */
final class CkuRequestTask implements HitTask {

    /**
     * 请求参数.
     */
    private final Map params;

    /**
     * time in milliseconds when the task was queued.
     */
    private final long dispatchTime;

    /**
     * hit type of the request.
     */
    private String requestKey;

    /**
     * used by {@link #getTaskId()}.
     */
    private long taskId;

    /**
     * parent's standpoint.
     */
    final CkuTaskThread owner;

    /**
     * the server response.
     */
    private HitResult result;

    /**
     * constructor.
     *
     * @param owner        who called this constructor
     * @param params       request parameters
     * @param dispatchTime time in milliseconds when the task was queued
     */
    CkuRequestTask(final CkuTaskThread owner, final Map params, final long dispatchTime) {
        this.owner = owner;
        this.params = params;
        this.dispatchTime = dispatchTime;
    }

    @Override
    public final HitResult getResult() {
        return this.result;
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
        long id = AdImageUtil.parseLong((String) this.params.get("task_id"));
        this.taskId = id;

        Logger.logInfo("task(" + key + ") start");
        long time = SystemClock.elapsedRealtime();

        // put common params
        AppUtils.fillAppInfo(this.owner.context, this.params);
        AppUtils.fillDeviceInfo(this.owner.context, this.params);

        // put ext params
        AppUtils.fillHitExtras(this.owner.context, this.params);

        // requestCku already puts 2.2, so this matters only for params queued without an iv.
        AppUtils.putIfAbsent(this.params, "iv", "2.2");

        // e_dt is the wall-clock time the task was queued, not when it ran, so it also covers time
        // spent waiting in the queue.
        this.params.put("e_dt", String.valueOf(this.dispatchTime));
        // The URL is built from the hit type using the language of the last request. onHitSent
        // checks the returned HitResult for success, body and elapsed time.
        this.result = this.owner.loader.sendHit(this.params, this.dispatchTime,
                CkuTaskThread.buildUrl(key));

        long elapsed = SystemClock.elapsedRealtime() - time;
        Logger.logInfo("task(" + key + ") end, take " + elapsed + " ms");
    }
}
