/*
 * Handles the main-thread heartbeat: for a message with code 1000 carrying the shared token it
 * calls dispatch and, while the interval is positive, posts the same message again, so each firing
 * schedules the next. Other messages are ignored but still reported as handled by returning true.
 */
package mobi.evnevik.android.fw.analytics;

import android.os.Handler;
import android.os.Message;

/**
 * Heartbeat callback object.
 */
final class HeartbeatCallback implements Handler.Callback {
    final TCUManager manager;

    HeartbeatCallback(TCUManager manager) {
        this.manager = manager;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        if (1000 == msg.what && TCUManager.heartbeatToken.equals(msg.obj)) {
            manager.dispatch();
            if (manager.heartbeatIntervalSeconds > 0) {
                Message start = manager.handler.obtainMessage(1000, TCUManager.heartbeatToken);
                manager.handler.sendMessageDelayed(start, manager.heartbeatIntervalSeconds * 1000);
            }
        }
        return true;
    }
}
