/*
 * Static wrapper over android.util.Log that prefixes each message with the current thread's
 * description. Every method except warnAlways writes only while the enabled flag is set, and
 * returns 0 when it is off. The flag starts false.
 */
package mobi.evnevik.android.fw.ads;

import android.util.Log;

public final class Logger {

    private static boolean enabled = false;

    public static int logDebug(String msg) {
        return enabled ? Log.d("", formatMessage(msg)) : 0;
    }

    public static boolean isEnabled() {
        return enabled;
    }
    
    public static int logError(String msg) {
        return enabled ? Log.e("", formatMessage(msg)) : 0;
    }

    public static int logInfo(String msg) {
        return enabled ? Log.i("", formatMessage(msg)) : 0;
    }

    public static int logVerbose(String msg) {
        return enabled ? Log.v("", formatMessage(msg)) : 0;
    }

    /**
     * Writes whether or not logging is enabled; used for warnings that must appear even with
     * logging off.
     */
    public static int warnAlways(String msg) {
        return Log.w("", formatMessage(msg));
    }

    public static int warn(String msg) {
        return enabled ? warnAlways(msg) : 0;
    }

    private static String formatMessage(String message) {
        StringBuilder sb = new StringBuilder();
        sb.append(Thread.currentThread().toString()).append(": ").append(message);
        return sb.toString();
    }
}
