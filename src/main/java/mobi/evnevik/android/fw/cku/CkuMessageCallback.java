/*
 * Runs on CkuManager's main-thread handler and turns its parse-finished message into a CkuDialog
 * for the manager's current activity and result. The dialog is posted to the same handler, so its
 * run executes as a later main-thread step.
 */
package mobi.evnevik.android.fw.cku;

import android.os.Handler;
import android.os.Message;

import mobi.evnevik.android.fw.ads.Logger;

/**
 * parse result callback for handler.
 */
final class CkuMessageCallback implements Handler.Callback {
    /**
     * owner of the callback.
     */
    final CkuManager owner;

    /**
     * constructor
     *
     * @param owner owning manager
     */
    CkuMessageCallback(final CkuManager owner) {
        this.owner = owner;
    }

    @Override
    public final boolean handleMessage(final Message msg) {
        if (CkuManager.LOCK.equals(msg.obj)
                && msg.what == 1001) {
            // 解析完成
            Logger.logInfo("CKU parse finished");
            CkuDialog dialog = new CkuDialog(owner.activity,
                    owner.result);
            owner.handler.post(dialog);
        }
        // Returning true for every message means the Handler's own handleMessage is never reached.
        return true;
    }
}
