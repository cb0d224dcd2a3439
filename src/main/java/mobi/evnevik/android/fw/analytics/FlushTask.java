/*
 * Runs on the dispatch thread after any hits queued before it, asking the shared sender to flush
 * and logging how long that took, measured with elapsedRealtime so wall-clock changes do not skew
 * the figure.
 */
package mobi.evnevik.android.fw.analytics;

import android.os.SystemClock;

import mobi.evnevik.android.fw.ads.Logger;

/**
 * Task which flushes the send queue.
 */
final class FlushTask implements Runnable {
    final DispatchThread dispatchThread;

    FlushTask(DispatchThread dispatchThread) {
        this.dispatchThread = dispatchThread;
    }

    @Override
    public final void run() {
        Logger.logInfo("Dispatch start");
        long t1 = SystemClock.elapsedRealtime();
        dispatchThread.sender.flush();
        long t2 = SystemClock.elapsedRealtime();

        Logger.logInfo("Dispatch end, take " + (t2 - t1) + " ms");
    }
}
