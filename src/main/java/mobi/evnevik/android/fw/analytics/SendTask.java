/*
 * Builds and sends one hit on the dispatch thread: it picks the language from the hit's "_l" field
 * or else the app setting, fills app, device and extra fields into the hit map, sets defaults,
 * then hands the map with its queue time and resolved URL to the shared sender.
 */
package mobi.evnevik.android.fw.analytics;

import android.os.SystemClock;

import java.util.Map;

import mobi.evnevik.android.fw.ads.AppUtils;
import mobi.evnevik.android.fw.ads.Language;
import mobi.evnevik.android.fw.ads.Logger;

/**
 * Task which sends a hit.
 */
final class SendTask implements Runnable {
    final DispatchThread dispatchThread;
    private final Map params;
    private final long startTime;

    SendTask(DispatchThread dispatchThread, Map params, long time) {
        this.dispatchThread = dispatchThread;
        this.params = params;
        this.startTime = time;
    }

    @Override
    public final void run() {
        String hitType = AppUtils.getHitType(params);
        String slanguage = (String) params.get("_l");
        Language language;
        if (slanguage == null) {
            language = AppUtils.getAppLanguage(dispatchThread.context);
        } else {
            // Any "_l" value other than "cn" means English.
            language = slanguage.equals("cn") ? Language.CHINESE : Language.ENGLISH;
        }

        Logger.logInfo("task(" + hitType + ") start");
        long t1 = SystemClock.elapsedRealtime();

        // Fill in values.
        AppUtils.fillAppInfo(dispatchThread.context, params);
        AppUtils.fillDeviceInfo(dispatchThread.context, params);
        AppUtils.fillHitExtras(dispatchThread.context, params);

        // Default interface version and the time the hit was queued.
        AppUtils.putIfAbsent(params, "iv", "2.0");
        // iv is only a default, so a value set by TCUManager such as 2.2 for cku_stat survives,
        // while e_dt is always overwritten with the queue time.
        params.put("e_dt", String.valueOf(startTime));

        // Send the hit to the URL for its type and language.
        String url = DispatchThread.resolveUrl(hitType, language);
        dispatchThread.sender.sendHit(params, startTime, url);

        long t2 = SystemClock.elapsedRealtime();
        Logger.logInfo("task(" + hitType + ") end, taken " + (t2 - t1) + " ms");
    }
}
