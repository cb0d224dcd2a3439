/*
 * Runs CKU request and parse tasks one at a time on a single background thread that starts as soon
 * as the singleton is created. onBeforeHit and onAfterHit wrap a copy of the params in a
 * CkuRequestTask or CkuParseTask and queue it. After each task the loop calls the listener's
 * onHitSent or onParseFinished on this same thread. Because the queue is FIFO with one consumer, a
 * parse task always runs after the request whose response it carries.
 */
package mobi.evnevik.android.fw.cku;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import mobi.evnevik.android.fw.ads.AdTask;
import mobi.evnevik.android.fw.ads.AppUtils;
import mobi.evnevik.android.fw.ads.HitInterceptor;
import mobi.evnevik.android.fw.ads.HitListener;
import mobi.evnevik.android.fw.ads.HitTask;
import mobi.evnevik.android.fw.ads.Logger;

/**
 * broker for <code>v2.2</code> cku protocol.
 */
public final class CkuTaskThread extends Thread implements HitInterceptor {

    private final LinkedBlockingQueue taskQueue = new LinkedBlockingQueue();

    private static CkuTaskThread instance;
    private HitListener listener;
    private volatile boolean paused = false;
    private volatile boolean terminated = false;
    final Context context;
    CkuRequestLoader loader;

    /**
     * resolves the cku request url for the current language.
     *
     * @param type request type, null gives null
     * @return complete url
     */
    static String buildUrl(final String type) {
        if (type == null) {
            return null;
        }
        // The Chinese URL is the base; for any other language every occurrence of cn in the string
        // is replaced with en. The language is read from CkuManager at call time.
        String url = "http://cn.update.example/cku22/home";
        if (!CkuManager.getInstance().isChinese()) {
            url = url.replace("cn", "en");
        }
        return url;
    }

    private CkuTaskThread(final Context context) {
        super("TCCThreadV2");
        this.context = context;
        this.loader = new CkuRequestLoader(context);
        // Starting the thread in the constructor means getInstance always returns a worker that is
        // already running.
        this.start();
    }

    /**
     * single-instance
     *
     * @param context current context
     * @return {@link CkuTaskThread}
     */
    static CkuTaskThread getInstance(
            final Context context) {
        if (instance == null) {
            instance = new CkuTaskThread(context);
        }
        return instance;
    }

    private void enqueue(final Runnable task) {
        this.taskQueue.add(task);
    }

    @Override
    public final void onBeforeHit(
            final Map params) {
        // The HashMap copy is shallow. It keeps the task's own additions out of the caller's map
        // and keeps later changes by the caller out of the task.
        Map copy = new HashMap(params);
        long time = System.currentTimeMillis();
        Runnable task = new CkuRequestTask(this, copy, time);
        enqueue(task);
    }

    final void setListener(final HitListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onAfterHit(
            final Map params) {
        Map copy = new HashMap(params);
        Runnable task = new CkuParseTask(this, copy);
        enqueue(task);
    }

    @Override
    public final void run() {
        // short delay before processing tasks
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            Logger.warn("sleep interrupted in TCUThread initialize");
        }

        while (!terminated) {
            try {
                // take blocks while the queue is empty. A task taken while paused is dropped, not
                // requeued.
                Runnable runnable = (Runnable) this.taskQueue.take();
                if (!this.paused) {
                    runnable.run();
                    if (runnable instanceof HitTask) {
                        HitTask task = (HitTask) runnable;
                        if (this.listener != null) {
                            this.listener.onHitSent(task.getResult(), task.getHitType(), task.getTaskId());
                        }
                    } else if (runnable instanceof AdTask) {
                        AdTask task = (AdTask) runnable;
                        if (this.listener != null) {
                            this.listener.onParseFinished(task.getPayload(), task.getHitType(), task.getTaskId());
                        }
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt is only logged, and the loop goes back to waiting.
                Logger.logInfo(e.toString());
            } catch (Throwable th) {
                Logger.logError(
                        "Error on TCCThreadV2: "
                                + AppUtils.stackTraceOf(th));
                Logger.logError("TCC is shutting down.");
                // Any other throwable from a task or callback stops the loop for good. The thread
                // ends, and tasks queued later are never run, since getInstance keeps returning
                // this instance.
                this.paused = true;
                this.terminated = true;
            }
        }

    }

}
