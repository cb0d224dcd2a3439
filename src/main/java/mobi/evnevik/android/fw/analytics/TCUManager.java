/*
 * Keeps one manager whose setContext wires the pieces: it installs the crash reporter, gets the
 * DispatchThread, may send first-launch hits, queues a flush and starts the heartbeat on the main
 * looper. Each send method copies or builds a field map, tags it with hitType and sometimes iv or
 * clientadv, and queues it; crash, cku, gift, open and exit hits also call dispatch so they are
 * flushed right away, while the others wait for the next heartbeat or dispatch. Every instance
 * method is synchronized on the manager.
 */
package mobi.evnevik.android.fw.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import mobi.evnevik.android.fw.Stats;
import mobi.evnevik.android.fw.ads.CrashReporter;
import mobi.evnevik.android.fw.ads.Logger;
import mobi.evnevik.android.fw.cku.CkuManager;

/**
 * Singleton front end that turns calls into hits keyed by "hitType" and passes them to the
 * dispatcher. Every send method needs setContext first; before that it only logs an error and
 * drops the hit.
 */
public final class TCUManager {

    /**
     * Identity marker put in heartbeat messages; HeartbeatCallback compares against it so only
     * messages posted by this class trigger a dispatch.
     */
    static final Object heartbeatToken = new Object();

    /** Whether a dispatch should run once the dispatcher exists. */
    private boolean dispatchPending = true;

    /**
     * Application context, set once by the first non-null setContext; every send method checks it
     * for null before using the dispatcher.
     */
    private Context context;

    /**
     * Assigned in the same setContext call as context, so a non-null context means the dispatcher
     * exists.
     */
    private Dispatcher dispatcher;

    /**
     * Crash handler.
     */
    private CrashReporter crashHandler;

    private static TCUManager instance;

    /**
     * True only when the appInstallDt file was missing when setContext ran.
     */
    private boolean firstLaunch = false;

    /**
     * Created in setContext on the main looper; HeartbeatCallback reschedules the heartbeat
     * through it.
     */
    Handler handler;

    /**  Heartbeat interval (seconds).  If set to zero, heartbeat is not used. */
    int heartbeatIntervalSeconds = 60 * 30;

    private TCUManager() {
        // to prevent instantiation by other classes
    }

    /**
     * Returns the default instance.
     */
    public static TCUManager getInstance() {
        if (instance == null) {
            instance = new TCUManager();
        }
        return instance;
    }

    /**
     * Called only from setContext, which already holds the lock and has set the dispatcher.
     */
    private synchronized void sendAppHit() {
        if (context == null) {
            Logger.logError("You should call setContext(Context) after getInstance()");
        } else {
            Map<String, String> fields = new HashMap<String, String>();
            fields.put("hitType", "app");
            dispatcher.send(fields);
        }
    }

    /**
     * Constructs a failure hit from the given fields; see
     * {@link ActionCallback#onAction} for usage.
     */
    final synchronized void sendFail(int rcode, String errmsg, String trackTag) {
        // Reached from the dispatch thread through FailureForwarder; a null errmsg or trackTag
        // goes into the map as a null value.
        if (context == null) {
            Logger.logError("You should call setContext(Context) after getInstance()");
        } else {
            Map<String, String> fields = new HashMap<String, String>();
            fields.put("hitType", "fail");
            fields.put("rcode", String.valueOf(rcode));
            fields.put("errmsg", errmsg);
            fields.put("esource", trackTag);
            dispatcher.send(fields);
        }
    }

    /**
     * Only the first non-null call has any effect; later calls, even with another context, do
     * nothing.
     */
    public final synchronized void setContext(Context ctx) {
        if (ctx == null) {
            Logger.logError("Context cannot be null");
            return;
        }
        if (context == null) {
            // Keeping the application context means the singleton does not hold on to an activity
            // passed in.
            context = ctx.getApplicationContext();

            final String APP_INSTALL_DT_FILE_NAME = "appInstallDt";
            File f = context.getFileStreamPath(APP_INSTALL_DT_FILE_NAME);
            if (!f.exists()) {
                firstLaunch = true;
            }
            // Set up crash handler.
            crashHandler = new CrashReporter(context, this, Thread.getDefaultUncaughtExceptionHandler());
            // The previous default handler is handed to CrashReporter before it is replaced.
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);

            dispatcher = DispatchThread.getInstance(context);

            if (firstLaunch) {
                // send the first launch only one times
                sendAppHit();
                // The event goes out only when hasDateChanged reports a change, and the date is
                // saved right after it is queued.
                if (Stats.hasDateChanged(context)) {
                    sendEvent();
                    Stats.saveLastEventDate(context);
                }
            }

            // dispatchPending starts true, so the first setContext always queues a flush, even if
            // dispatch() was never called before.
            if (dispatchPending) {
                // The queue is FIFO, so this flush runs after the app and event hits queued just
                // above.
                dispatcher.flush();
            }

            // The heartbeat runs on the main thread but only enqueues a FlushTask, so it does no
            // network work there.
            handler = new Handler(context.getMainLooper(), new HeartbeatCallback(this));
            if (heartbeatIntervalSeconds > 0) {
                Message start = handler.obtainMessage(1000, heartbeatToken);
                // With the default 1800 seconds the delay is 1,800,000 ms, i.e. 30 minutes.
                handler.sendMessageDelayed(start, heartbeatIntervalSeconds * 1000);
            }
        }
    }

    /**
     * Queues an "fc" hit and flushes at once so it goes out without waiting for the heartbeat.
     */
    public final synchronized void reportCrash(String message) {
        if (context == null) {
            Logger.logError("You should call setContext(Context) after getInstance()");
        } else {
            Map<String, String> fields = new HashMap<String, String>();
            fields.put("hitType", "fc");
            fields.put("errmsg", message);
            dispatcher.send(fields);
            dispatch();
        }
    }

    public final synchronized void sendCkuStat(Map<String, String> fields) {
        if (context == null) {
            Logger.logError("You should call setContext(Context) after getInstance()");
        } else {
            // Copying keeps the caller's map free of the hitType and iv keys added here.
            Map<String, String> data = new HashMap<String, String>(fields);
            data.put("hitType", "cku_stat");
            // Set before queuing, so SendTask's putIfAbsent keeps 2.2 instead of its 2.0 default.
            data.put("iv", "2.2");
            dispatcher.send(data);
            dispatch();
        }
    }

    /**
     * Queues an "event" hit without flushing; it goes out with the next dispatch or heartbeat.
     */
    public final synchronized void sendEvent() {
        if (context == null) {
            Logger.logError("You should call setContext(Context) after getInstance()");
        } else {
            Map<String, String> fields = new HashMap<String, String>();
            fields.put("hitType", "event");
            dispatcher.send(fields);
        }
    }

    public final synchronized void sendNotAdsStat(Map<String, String> fields) {
        if (context == null) {
            Logger.logError("You should call setContext(Context) after getInstance()");
        } else {
            Map<String, String> data = new HashMap<String, String>(fields);
            data.put("hitType", "not_ads_stat");
            dispatcher.send(data);
        }
    }

    /**  Dispatches any pending hits on a background thread. */
    public final synchronized void dispatch() {
        // Before setContext there is no dispatcher, so the request is only remembered and
        // replayed there.
        if (dispatcher == null) {
            Logger.warnAlways("dispatch call queued.  Need to call TCUManager.getInstance().setContext().");
            dispatchPending = true;
        } else {
            dispatcher.flush();
        }
    }

    public final synchronized void sendNot2AdsStat(Map<String, String> fields) {
        if (context == null) {
            Logger.logError("You should call setContext(Context) after getInstance()");
        } else {
            Map<String, String> data = new HashMap<String, String>(fields);
            data.put("hitType", "not2_ads_stat");
            dispatcher.send(data);
        }
    }

    public final synchronized void sendGiftStat(Map<String, String> fields) {
        if (context == null) {
            Logger.logError("You should call setContext(Context) after getInstance()");
        } else {
            Map<String, String> data = new HashMap<String, String>(fields);
            data.put("hitType", "gift_stat");
            data.put("iv", "2.0");
            // clientadv carries the ad status reported by CkuManager at the time of the call.
            data.put("clientadv", CkuManager.getInstance().getAdStatus());
            dispatcher.send(data);
            dispatch();
        }
    }

    public final synchronized void sendOpenStat(Map<String, String> fields) {
        if (context == null) {
            Logger.logError("You should call setContext(Context) after getInstance()");
        } else {
            Map<String, String> data = new HashMap<String, String>(fields);
            data.put("hitType", "open_stat");
            data.put("iv", "2.1");
            data.put("clientadv", CkuManager.getInstance().getAdStatus());
            dispatcher.send(data);
            dispatch();
        }
    }

    public final synchronized void sendExitStat(Map<String, String> fields) {
        if (context == null) {
            Logger.logError("You should call setContext(Context) after getInstance()");
        } else {
            Map<String, String> data = new HashMap<String, String>(fields);
            data.put("hitType", "exit_stat");
            data.put("iv", "2.1");
            data.put("clientadv", CkuManager.getInstance().getAdStatus());
            dispatcher.send(data);
            dispatch();
        }
    }

    /**
     * Queued without an immediate flush, like the app, event and notification hits.
     */
    public final synchronized void sendInTcuCol(Map<String, String> fields) {
        if (context == null) {
            Logger.logError("You should call setContext(Context) after getInstance()");
        } else {
            Map<String, String> data = new HashMap<String, String>(fields);
            data.put("hitType", "in_tcu_col");
            data.put("iv", "2.3");
            dispatcher.send(data);
        }
    }
}
