/*
 * Base for trackers that turn a parameter map into a hit and pass it to an HTTP dispatcher created
 * in the constructor. sendHit packs the encoded query string, hit type and title into
 * HitParameters. It takes the path from the title, or from resolvePath when the title is null. It
 * dispatches only when the dispatcher reports it is available and otherwise returns null.
 */
package mobi.evnevik.android.fw.ads;

import android.content.Context;

import java.util.Map;

public  abstract class AbstractTracker implements HitSender {

    private HitDispatcher dispatcher;
    private Context context;

    protected AbstractTracker(Context context) {
        // Keeps the application context, so the tracker never holds on to the caller's Activity.
        this.context = context.getApplicationContext();
        HttpClientProvider httpClientProvider = new DefaultHttpClientProvider(this);
        this.dispatcher = new HttpHitDispatcher(httpClientProvider, this.context);
    }

    /**
     * Subclasses map a hit type to a path. This is only consulted when sendHit gets a null title,
     * and it must not return null because the path's length is read right after.
     */
    protected abstract String resolvePath(String hitType);

    @Override
    public HitResult sendHit(Map<String, String> params, long startTime, String title) {
        // The -1 fills the startTime slot, and the caller's startTime becomes sendTime, which
        // HitUrlBuilder later subtracts from the current time.
        HitParameters hitParams = new HitParameters(AppUtils.buildQueryString(params), -1, startTime);
        hitParams.setHitType(AppUtils.getHitType(params));
        hitParams.setTitle(title);
        //get path.
        String path = null == title ? resolvePath(AppUtils.getHitType(params)) : title;
        if (path.length() == 0) {
            Logger.warn("empty path: not sending hit");
            return null;
        }
        // hit dispatcher.
        HitResult hitResult = null;
        Logger.logVerbose("dispatch running...");
        if (dispatcher.isAvailable()) {
            hitResult = dispatcher.dispatch(hitParams);
        }
        return hitResult;
    }

}
