/*
 * Buffers tracker hits and delivers them later through an AbstractTracker whose request path comes
 * from DispatchThread.resolveUrl for the hit type and the app language. sendHit only records a
 * hit. flush takes a snapshot under the lock and does the sending outside it, so callers of
 * sendHit are not blocked during network work. Every null or unsuccessful result is passed to the
 * ActionCallback.
 */
package mobi.evnevik.android.fw.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobi.evnevik.android.fw.ads.AbstractTracker;
import mobi.evnevik.android.fw.ads.ActionCallback;
import mobi.evnevik.android.fw.ads.AppUtils;
import mobi.evnevik.android.fw.ads.HitResult;
import mobi.evnevik.android.fw.ads.HttpHitResult;
import mobi.evnevik.android.fw.ads.Tracker;

/**
 * Keeps hits until flush, then sends each to its URL and reports every failure to the callback.
 */
final class EventSender implements Tracker {
    /**
     * Guarded by this object's monitor in both sendHit and flush; each entry is an Object[] built
     * by sendHit.
     */
    private final List pending = new ArrayList();
    private final AbstractTracker tracker;
    private final ActionCallback callback;

    EventSender(final Context context, ActionCallback callback) {
        this.callback = callback;
        this.tracker = new AbstractTracker(context) {
            @Override
            protected String resolvePath(String hitType) {
                // Resolved for each hit, and the language is read at send time, so a language
                // change applies to hits still waiting in the queue.
                return DispatchThread.resolveUrl(hitType, AppUtils.getAppLanguage(context));
            }
        };
    }

    @Override
    public synchronized void sendHit(Map<String, String> params, long startTime, String url) {
        // Slot order is params, boxed start time, URL; flush casts the slots in exactly this
        // order.
        pending.add(new Object[] {params, Long.valueOf(startTime), url});
    }

    @Override
    public void flush() {
        List hits;
        // Copying and clearing under one lock means each hit is sent once, and a hit added during
        // sending waits for the next flush.
        synchronized (this) {
            hits = new ArrayList(pending);
            pending.clear();
        }
        for (Object o : hits) {
            Object[] hit = (Object[]) o;
            Map<String, String> params = (Map<String, String>) hit[0];
            HitResult result = tracker.sendHit(params, ((Long) hit[1]).longValue(), (String) hit[2]);
            if (result == null || !result.isSuccess()) {
                // Only an HttpHitResult carries a status; a null result or another kind reports
                // -1.
                int status = result instanceof HttpHitResult
                        ? ((HttpHitResult) result).getEffectiveStatusCode() : -1;
                // String.valueOf turns a null result into the text "null" instead of throwing.
                callback.onAction(status, String.valueOf(result), AppUtils.getHitType(params));
            }
        }
    }
}
