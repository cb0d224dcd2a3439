/*
 * Worker-thread task that completes a request's parameter map with app, device and extra fields,
 * then sends it through the owner's hit sender to the address chosen for its hit type. TaskThread
 * reads the result right after run returns and passes it to NotManager.onHitSent.
 */
package mobi.evnevik.android.fw.not;

import android.os.SystemClock;

import java.util.Map;

import mobi.evnevik.android.fw.ads.AppUtils;
import mobi.evnevik.android.fw.ads.HitResult;
import mobi.evnevik.android.fw.ads.HitTask;
import mobi.evnevik.android.fw.ads.Logger;
import mobi.evnevik.android.fw.analytics.AdImageUtil;

final class NotRequestTask implements HitTask {
	final TaskThread owner;

	private final long time;
	private final Map params;

	private String hitType;
	private HitResult result;
	private long taskId;

	NotRequestTask(TaskThread caller, Map queryParams, long time) {
		this.owner = caller;

		this.params = queryParams;
		this.time = time;
	}

	@Override
	public final HitResult getResult() {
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
		this.taskId = AdImageUtil.parseLong((String) this.params.get("task_id"));

		Logger.logInfo("task(" + this.hitType + ") start");
		long s_dt = SystemClock.elapsedRealtime();

		// The map is a copy made by TaskThread.onBeforeHit, so filling it leaves the caller's map
		// unchanged.
		AppUtils.fillAppInfo(this.owner.context, this.params);
		AppUtils.fillDeviceInfo(this.owner.context, this.params);
		AppUtils.fillHitExtras(this.owner.context, this.params);
		AppUtils.putIfAbsent(this.params, "iv", "2.0");
		// e_dt is the wall-clock time taken when the task was queued, not when it runs.
		this.params.put("e_dt", String.valueOf(this.time));

		this.result = this.owner.requestSender.sendHit(this.params, this.time, TaskThread.resolveUrl(this.hitType));

		long e_dt = SystemClock.elapsedRealtime();
		long takeTime = e_dt - s_dt;
		Logger.logInfo("task(" + this.hitType + ") end, take " + takeTime + " ms");
	}
}
