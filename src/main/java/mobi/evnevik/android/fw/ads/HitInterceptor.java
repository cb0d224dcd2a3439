/*
 * Hooks that receive a hit's parameter map before and after it is sent.
 */
package mobi.evnevik.android.fw.ads;

import java.util.Map;

public interface HitInterceptor {
    void onBeforeHit(Map<String, String> params);
    void onAfterHit(Map<String, String> params);
}
