/*
 * Outcome of one hit: whether it succeeded, the response body, and how long the request took.
 */
package mobi.evnevik.android.fw.ads;

public interface HitResult {
    //success or not.
    boolean isSuccess();

    String getResponseBody();

    long getElapsedTime();
}
