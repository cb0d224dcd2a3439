/*
 * Passes each ActionCallback failure on to TCUManager.sendFail, which turns it into a "fail" hit
 * queued on the dispatch thread.
 */
package mobi.evnevik.android.fw.analytics;

import mobi.evnevik.android.fw.ads.ActionCallback;

/**
 * Forwards failures to {@link TCUManager}.
 */
final class FailureForwarder implements ActionCallback {
    @Override
    public final void onAction(int rcode, String errmsg, String trackTag) {
        TCUManager.getInstance().sendFail(rcode, errmsg, trackTag);
    }
}
