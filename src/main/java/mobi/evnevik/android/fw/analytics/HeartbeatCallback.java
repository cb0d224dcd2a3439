package mobi.evnevik.android.fw.analytics;

import android.os.Handler;
import android.os.Message;

/**
 * Heartbeat callback object.
 */
final class HeartbeatCallback implements Handler.Callback {
    final TCUManager outer;

    HeartbeatCallback(TCUManager outer) {
        this.outer = outer;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        // Only the TCUManager heartbeat triggers a flush. Each tick schedules the next one, so an
        // interval of zero stops the chain after the current tick.
        if (1000 == msg.what && TCUManager.heartbeatToken.equals(msg.obj)) {
            outer.dispatch();
            if (outer.heartbeatIntervalSeconds > 0) {
                Message start = outer.handler.obtainMessage(1000, TCUManager.heartbeatToken);
                outer.handler.sendMessageDelayed(start, outer.heartbeatIntervalSeconds * 1000);
            }
        }
        // Returning true marks the message handled, so Handler skips its own handleMessage.
        return true;
    }
}
