/*
 * Turns a thrown exception into a plain-text report: a "thread: name" line, then the stack trace
 * text that AppUtils.stackTraceOf builds for the throwable.
 */
package mobi.evnevik.android.fw.ads;

import android.content.Context;

import java.util.List;

/**
 * Describes an exception as the thread it was thrown on and its stack trace.
 */
public final class DefaultErrorFormatter implements ExceptionDescriber {

    public DefaultErrorFormatter(Context context, List<String> knownErrors) {
    }

    @Override
    public String describeException(String threadName, Throwable throwable) {
        return "thread: " + threadName + "\n" + AppUtils.stackTraceOf(throwable);
    }
}
