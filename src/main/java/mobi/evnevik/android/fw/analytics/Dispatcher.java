/*
 * A hit is a string-to-string map; queued hits are only delivered on flush.
 */
package mobi.evnevik.android.fw.analytics;

import java.util.Map;

/**
 * Queues hits and sends the queue on flush.
 */
public interface Dispatcher {
    void send(Map<String, String> hit);

    void flush();
}
