/*
 * Uncaught-exception handler that formats the failing thread and throwable into a text
 * description, logs it, and hands it to TCUManager.reportCrash. It then passes the same exception
 * on to the handler it replaced, which was given at construction. Chaining keeps the platform's
 * normal crash handling. When that previous handler is null, handling ends after the report.
 */
package mobi.evnevik.android.fw.ads;

import android.content.Context;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.List;

import mobi.evnevik.android.fw.analytics.TCUManager;

public final class CrashReporter implements UncaughtExceptionHandler {

    private Context context;

    /**
     * The handler that was installed before this one; it receives every exception after the report
     * is made.
     */
    private UncaughtExceptionHandler defaultHandler;

    private TCUManager analytics;

    private ExceptionDescriber describer;

    public CrashReporter(Context context, TCUManager analytics, UncaughtExceptionHandler defaultHandler) {
        this.context = context;
        this.analytics = analytics;
        this.defaultHandler = defaultHandler;
        List<String> proxyGroupList = new ArrayList<String>();
        describer = new DefaultErrorFormatter(context, proxyGroupList);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (describer != null) {
            String threadName = thread.getName();
            String errorDesc = describer.describeException(threadName, throwable);
            Logger.logDebug("Tracking Exception: " + errorDesc);
            analytics.reportCrash(errorDesc);
        }
        if (defaultHandler != null) {
            Logger.logDebug("Passing exception to original handler.");
            defaultHandler.uncaughtException(thread, throwable);
        }
    }

}
