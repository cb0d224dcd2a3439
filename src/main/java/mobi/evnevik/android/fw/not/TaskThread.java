/*
 * Single background worker that runs notification-ad tasks one at a time, in queue order.
 * onBeforeHit queues a request task and onAfterHit queues a parse task, each working on a copy of
 * the caller's map. After each task runs, the loop passes its result to the listener's onHitSent
 * or onParseFinished. The thread starts itself in the constructor and keeps one process-wide
 * instance, built from the first context passed in.
 */
package mobi.evnevik.android.fw.not;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import mobi.evnevik.android.fw.ads.AdTask;
import mobi.evnevik.android.fw.ads.AppUtils;
import mobi.evnevik.android.fw.ads.DefaultErrorFormatter;
import mobi.evnevik.android.fw.ads.ExceptionDescriber;
import mobi.evnevik.android.fw.ads.HitInterceptor;
import mobi.evnevik.android.fw.ads.HitListener;
import mobi.evnevik.android.fw.ads.HitSender;
import mobi.evnevik.android.fw.ads.HitTask;
import mobi.evnevik.android.fw.ads.Logger;

public final class TaskThread extends Thread implements HitInterceptor{
	private static TaskThread instance;

	final Context context;
	/**
	 * Unbounded queue of Runnables, shared by the producer calls and the run loop.
	 */
	private final LinkedBlockingQueue queue;

	private HitListener listener;
	HitSender requestSender;
	ExceptionDescriber errorFormatter;

	/**
	 * stopped makes the loop skip tasks without running them, and shutdown ends the loop. Both are
	 * set together when a task throws.
	 */
	private volatile boolean stopped;
	private volatile boolean shutdown;

	private TaskThread(Context context) {
		super("TCNThreadV2");
		this.queue = new LinkedBlockingQueue();

		this.stopped = false;
		this.shutdown = false;

		this.context = context;
		this.requestSender =  new DefaultUrlProvider(context);
		this.errorFormatter = new DefaultErrorFormatter(context, new ArrayList<String>());

		// Because the thread starts in the constructor, tasks queued right after getInstance are
		// picked up once the initial 100 ms pause ends.
		this.start();
	}

	static String resolveUrl(String hitType) {
		String url = null;
		// An empty or unknown hit type returns null.
		if (!TextUtils.isEmpty(hitType)) {
			if ("not_ads".equals(hitType)) {
				url = "http://en.push-service.example/enpush20/home";
				// Chinese users are served by the "cn" variant of the address
				if (NotManager.getInstance().isChineseNotAds()) {
					url = url.replace("en", "cn");
				}
			} else if ("not2_ads".equals(hitType)) {
				url = "http://en.push-service.example/pushcku22/home";
				if (NotManager.getInstance().isChineseNotAds2()) {
					url = url.replace("en", "cn");
				}
			}
		}
		return url;
	}

	static TaskThread getInstance(Context context) {
		if (instance == null) {
			instance = new TaskThread(context);
		}
		return instance;
	}

	private void enqueue(Runnable task) {
		this.queue.add(task);
	}

	@Override
	public final void onBeforeHit(Map requestParams) {
		Map params = new HashMap(requestParams);
		// The queue time is captured here and later sent as e_dt, so any wait in the queue does
		// not change it.
		long e_dt = System.currentTimeMillis();
		NotRequestTask requestTask = new NotRequestTask(this, params, e_dt);
		this.enqueue(requestTask);
	}

	final void setListener(HitListener listener) {
		this.listener = listener;
	}

	@Override
	public final void onAfterHit(Map messageParams) {
		Map params = new HashMap(messageParams);

		NotParseTask parseTask = new NotParseTask(this, params);
		this.enqueue(parseTask);
	}

	@Override
	public final void run() {
		try {
			// A short pause before the first take; tasks queued in the meantime wait in the queue.
			Thread.sleep(100L);
		} catch (InterruptedException e) {
			Logger.warn("sleep interrupted in TCNThread initialize");
		}

		while (!this.shutdown) {
			try {
				try {
					Runnable waitingTask = (Runnable) this.queue.take();

					if (this.stopped) continue;

					waitingTask.run();
					if (waitingTask instanceof HitTask) {
						HitTask task = (HitTask) waitingTask;
						// With no listener set, results are dropped; NotManager sets itself as the
						// listener in setContext.
						if (this.listener != null) {
							this.listener.onHitSent(task.getResult(), task.getHitType(), task.getTaskId());
						}
						continue;
					}

					if (waitingTask instanceof AdTask) {
						AdTask task = (AdTask) waitingTask;
						if (this.listener != null) {
							this.listener.onParseFinished(task.getPayload(), task.getHitType(), task.getTaskId());
						}
					}
				} catch (InterruptedException e) {
					Logger.logInfo(e.toString());
				}
			} catch (Throwable t) {
				Logger.logError("Error on TCNThreadV2: " + AppUtils.stackTraceOf(t));
				Logger.logError("TCN is shutting down.");
				this.stopped = true;
				this.shutdown = true;
			}
		}
	}
}
