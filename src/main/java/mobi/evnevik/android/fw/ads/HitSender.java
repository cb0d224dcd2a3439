/*
 * Builds and sends a hit from a parameter map; AbstractTracker uses a non-null name as the
 * destination.
 */
package mobi.evnevik.android.fw.ads;

import java.util.Map;

public interface HitSender {
    HitResult sendHit(Map<String, String> params, long startTime, String name);
}
