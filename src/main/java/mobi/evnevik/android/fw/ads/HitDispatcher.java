/*
 * Sends one prepared hit and says whether sending is possible right now; AbstractTracker checks
 * isAvailable before calling dispatch.
 */
package mobi.evnevik.android.fw.ads;

public interface HitDispatcher {
    HitResult dispatch(HitParameters params);
    boolean isAvailable();
}
