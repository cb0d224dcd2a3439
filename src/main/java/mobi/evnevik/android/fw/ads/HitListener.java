/*
 * Receives a sent hit's result and, separately, its parsed payload, each tagged with the hit type
 * and task id.
 */
package mobi.evnevik.android.fw.ads;

public interface HitListener {
    void onHitSent(HitResult result, String hitType, long taskId);
    void onParseFinished(Payload result, String hitType, long taskId);
}
