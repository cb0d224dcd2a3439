/*
 * Supplies the request URL for AbstractTracker. Every non-null type resolves to the single
 * language-dependent CKU URL from CkuTaskThread.buildUrl, and a null type gives null.
 */
package mobi.evnevik.android.fw.cku;

import android.content.Context;

import mobi.evnevik.android.fw.ads.AbstractTracker;

/**
 * tracker that resolves the url for cku requests.
 */
final class CkuRequestLoader extends AbstractTracker {

    /**
     * constructor
     *
     * @param context application context
     */
    CkuRequestLoader(final Context context) {
        super(context);
    }

    /*
     * 根据类型获取需要访问的域名.
     */
    @Override
    protected final String resolvePath(final String type) {
        return CkuTaskThread.buildUrl(type);
    }
}
