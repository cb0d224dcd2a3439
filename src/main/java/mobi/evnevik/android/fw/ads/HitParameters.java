/*
 * Value holder passed from a tracker to a dispatcher. It carries the encoded parameter string, the
 * send time from which delay is measured, the destination title and the hit type.
 */
package mobi.evnevik.android.fw.ads;

public final class HitParameters {

    /**
     * Holds the encoded query string rather than a URL path; HttpHitDispatcher takes the
     * destination URL from title instead.
     */
    private String path;
    private final long startTime;
    /**
     * Set from the caller's start time in AbstractTracker; HitUrlBuilder subtracts it from the
     * current time.
     */
    private final long sendTime;

    private String title;
    private String hitType;
    
    public HitParameters(String path, long startTime, long sendTime) {
        this.path = path;
        this.startTime = startTime;
        this.sendTime = sendTime;
    }

    public final String getPath() {
        return path;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final long getSendTime() {
        return sendTime;
    }

    public final void setHitType(String hitType) {
        this.hitType = hitType;
    }

    public final String getTitle() {
        return title;
    }

    public final String getHitType() {
        return hitType;
    }

}
