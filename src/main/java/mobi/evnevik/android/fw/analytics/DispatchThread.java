/*
 * Runs analytics work on one background thread that drains a FIFO queue of Runnables. send copies
 * the hit, stamps it with the current time and queues a SendTask; flush queues a FlushTask;
 * neither waits for the work, and tasks run in the order they were queued, so a flush queued after
 * sends runs after them. resolveUrl maps a hit type and language to the endpoint SendTask sends
 * to. Network work goes through the EventSender built in the constructor, whose failures come back
 * through FailureForwarder.
 */
package mobi.evnevik.android.fw.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import mobi.evnevik.android.fw.ads.AppUtils;
import mobi.evnevik.android.fw.ads.Language;
import mobi.evnevik.android.fw.ads.Logger;
import mobi.evnevik.android.fw.ads.Tracker;

/**
 * This class is used to send analytics data on a separate thread.
 */
public final class DispatchThread extends Thread implements Dispatcher {
    /**
     * Shared by getInstance; once created it is reused and the context passed to later calls is
     * ignored.
     */
    private static DispatchThread instance;

    /** Queue for pending jobs. */
    private final LinkedBlockingQueue queue = new LinkedBlockingQueue();
    /**
     * When true the loop still takes tasks off the queue but discards them without running them.
     */
    private volatile boolean paused = false;
    /**
     * Ends the run loop; in the shown code it is only set after an unexpected Throwable.
     */
    private volatile boolean stopped = false;
    final Context context;
    final Tracker sender;

    /**
     * Returns null for a null type. Each listed type gets a fixed base whose cn/en part is
     * switched with String.replace, which changes every occurrence: not_ads_stat in Chinese has
     * both its host prefix and path prefix en turned into cn. weixin_share and mm_iap_stat ignore
     * the language. Any other type fills the template: fail in English puts en in both {PLANG}
     * slots and fail in {PSDP} and {PTYPE}; app puts event in {PSDP} but app in {PTYPE}; an
     * unknown type leaves {PSDP} empty.
     */
    static String resolveUrl(String hitType, Language lang) {
        String base = "http://{PLANG}{PSDP}.gamma-host.example/{PLANG}stat20/home/{PTYPE}";
        if (hitType == null) {
            return null;
        }
        String slang = lang == Language.CHINESE ? "cn" : "en";
        String s = "";

        if (hitType.equals("fail")) {
            s = "fail";
        } else if (hitType.equals("fc")) {
            s = "fc";
        } else if (hitType.equals("event")) {
            s = "event";
        } else if (hitType.equals("app")) {
            s = "event";
        }

        if ("cku_stat".equals(hitType)) {
            base = "http://cn.alpha-host.example/cku22/home";
            if (lang != Language.CHINESE) {
                base = base.replace("cn", "en");
            }
        } else if ("not_ads_stat".equals(hitType)) {
            base = "http://en.beta-host.example/ennotify20/inform";
            if (lang == Language.CHINESE) {
                base = base.replace("en", "cn");
            }
        } else if ("gift_stat".equals(hitType)) {
            base = "http://cngg.gamma-host.example/cngift20/home";
            if (lang != Language.CHINESE) {
                base = base.replace("cn", "en");
            }
        } else if ("open_stat".equals(hitType)) {
            base = "http://cnopen.gamma-host.example/open21/inform";
            if (lang != Language.CHINESE) {
                base = base.replace("cn", "en");
            }
        } else if ("exit_stat".equals(hitType)) {
            base = "http://cnexit.gamma-host.example/exit21/inform";
            if (lang != Language.CHINESE) {
                base = base.replace("cn", "en");
            }
        } else if ("not2_ads_stat".equals(hitType)) {
            base = "http://en.beta-host.example/notifycku22/home";
            if (lang == Language.CHINESE) {
                base = base.replace("en", "cn");
            }
        } else if ("weixin_share".equals(hitType)) {
            base = "http://cnsns.gamma-host.example/sns21/wx";
        } else if ("in_app_col".equals(hitType)) {
            base = "http://cninapp.gamma-host.example/inapp23/home/inapp";
            if (lang != Language.CHINESE) {
                base = base.replace("cn", "en");
            }
        } else if ("in_tcu_col".equals(hitType)) {
            base = "http://cninapp.gamma-host.example/inapp23/home/intcu";
            if (lang != Language.CHINESE) {
                base = base.replace("cn", "en");
            }
        } else if ("mm_iap_stat".equals(hitType)) {
            base = "http://mm.gamma-host.example/mm10/ord";
        } else {
            base = base.replace("{PLANG}", slang).replace("{PTYPE}", hitType).replace("{PSDP}", s);
        }
        return base;
    }

    /**
     * Returns a singleton {@link Dispatcher}.  The instance is created if it
     * does not yet exist.
     */
    static DispatchThread getInstance(Context ctx) {
        if (instance == null) {
            instance = new DispatchThread(ctx);
        }
        return instance;
    }

    private DispatchThread(Context ctx) {
        super("TCAThreadV2");

        context = ctx;
        sender = new EventSender(ctx, new FailureForwarder());

        // Fields are assigned before start, so the worker sees them, and it is already running
        // when getInstance returns.
        start();
    }

    /**
     * Enqueues a task to run.
     */
    private void enqueue(Runnable task) {
        queue.add(task);
    }

    @Override
    public final void flush() {
        enqueue(new FlushTask(this));
    }

    @Override
    public final void send(Map<String, String> hit) {
        // The copy detaches the queued hit from the caller's map, since SendTask later adds fields
        // to it; the timestamp is taken now, so e_dt records queue time, not send time.
        Map<String, String> copy = new HashMap<String, String>(hit);
        long timestamp = System.currentTimeMillis();
        enqueue(new SendTask(this, copy, timestamp));
    }

    @Override
    public final void run() {
        try {
            // Delays the first task by 300 ms; an interrupt here is only logged and the loop
            // starts anyway.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Logger.warn("sleep interrupted in TCUThread initialize");
        }

        while (!stopped) {
            try {
                try {
                    // take blocks until a task is queued; an interrupt while waiting is logged and
                    // the loop waits again.
                    Runnable task = (Runnable) queue.take();
                    if (!paused) {
                        task.run();
                    }
                } catch (InterruptedException e) {
                    Logger.logInfo(e.toString());
                }
            } catch (Throwable t) {
                // stop the worker loop after an unexpected error
                Logger.logError("Error on TCAThreadV2: " + AppUtils.stackTraceOf(t));
                Logger.logError("TCU is shutting down.");

                // Any exception from a task ends the thread for good: both flags are set and no
                // later queued task runs.
                paused = true;
                stopped = true;
            }
        }
    }
}
