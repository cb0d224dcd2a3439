/*
 * Appends timing and network fields to a hit's encoded parameters just before sending, and
 * URL-encodes values as UTF-8.
 */
package mobi.evnevik.android.fw.ads;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import mobi.evnevik.android.fw.analytics.AdImageUtil;

public final class HitUrlBuilder {

    public static String buildParams(Context context, HitParameters params, long currentTime) {
        StringBuilder b = new StringBuilder();
        b.append(params.getPath());
        // The delay between the recorded send time and now. For example, sendTime 1000 and
        // currentTime 1250 give 250.
        long qt = currentTime - params.getSendTime();
        b.append("").append(qt);
        b.append("").append(currentTime);
        b.append("&ctype=").append(urlEncode(AdImageUtil.getNetworkType(context)));
        return b.toString();
    }

    public static String urlEncode(String str) {
        try {
            // null encodes to an empty string; every Java platform must support UTF-8, so the
            // catch is not expected to run.
            return str == null ? "" : URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 should always be supported
            throw new AssertionError("URL encoding failed for: " + str);
        }
    }
}
