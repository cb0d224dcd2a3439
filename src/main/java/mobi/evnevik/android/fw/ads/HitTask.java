/*
 * Runnable unit that sends one hit and then exposes its result, hit type and task id.
 */
package mobi.evnevik.android.fw.ads;

public interface HitTask extends Runnable {
    HitResult getResult();
    String getHitType();
    long getTaskId();
}
