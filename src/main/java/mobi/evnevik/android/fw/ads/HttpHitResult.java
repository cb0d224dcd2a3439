/*
 * Result of one HTTP hit, built either from a status code and body or from an error message.
 * Success means an effective status of exactly 200.
 */
package mobi.evnevik.android.fw.ads;

public final class HttpHitResult implements HitResult {

    private String url;
    private String hitType;

    private String errorMessage;

    private int statusCode;
    private String responseBody;
    /**
     * Stays -1 until setElapsedTime is called; HttpHitDispatcher also sets -1 for IO failures.
     */
    private long elapsedTime = -1L;

    /**
     * Chains to the error constructor with a null message, so the real status code counts here.
     */
    public HttpHitResult(int statusCode, String responseBody, String url, String hitType) {
        this(null, url, hitType);
        this.statusCode = statusCode;
        this.responseBody = responseBody;
    }

    public HttpHitResult(String errorMessage, String url, String hitType) {
        super();
        this.errorMessage = errorMessage;
        this.url = url;
        this.hitType = hitType;
    }

    /**
     * Any error message forces -1. For example, a result from the error constructor reports -1
     * rather than its unset status of 0.
     */
    public int getEffectiveStatusCode() {
        return errorMessage != null ? -1 : statusCode;
    }

    public final void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    @Override
    public boolean isSuccess() {
        return getEffectiveStatusCode() == 200;
    }

    @Override
    public String getResponseBody() {
        return responseBody;
    }

    @Override
    public long getElapsedTime() {
        return this.elapsedTime;
    }

    /**
     * A successful result prints the response and interaction time; a failed one prints the
     * effective status code and error message.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(getClass().getSimpleName()).append('\n');
        sb.append("type:\t\t").append(hitType).append('\n');
        sb.append("url:\t\t").append(url).append('\n');
        sb.append("succeed:\t").append(isSuccess()).append('\n');
        if (isSuccess()) {
            sb.append("response: ").append(responseBody).append('\n');
            sb.append("interaction time: ").append(elapsedTime).append('\n');
        } else {
            sb.append("status code: ").append(getEffectiveStatusCode()).append('\n');
            sb.append("error msg: ").append(errorMessage).append('\n');
        }
        return sb.toString();
    }
}
