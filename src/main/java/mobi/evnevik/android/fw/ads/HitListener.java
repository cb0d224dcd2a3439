package mobi.evnevik.android.fw.ads;

public interface HitListener {
    void onHitSent(HitResult result, String path, long elapsedTimeInMilliSecs);
    void onHitError(Payload result, String path, long elapsedTimeInMilliSecs);
}
