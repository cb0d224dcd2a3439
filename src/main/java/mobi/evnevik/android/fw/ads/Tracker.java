/*
 * Sends hits built from parameter maps, and flushes any pending hits on request.
 */
package mobi.evnevik.android.fw.ads;

import java.util.Map;

public interface Tracker {
    void sendHit(Map<String, String> params, long startTime, String name);
    void flush();
}
