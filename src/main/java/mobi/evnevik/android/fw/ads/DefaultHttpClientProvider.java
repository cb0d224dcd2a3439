/*
 * Returns a new DefaultHttpClient on every getHttpClient call, so each dispatch gets its own
 * client and connection state.
 */
package mobi.evnevik.android.fw.ads;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

final class DefaultHttpClientProvider implements HttpClientProvider {

    final AbstractTracker tracker;

    DefaultHttpClientProvider(AbstractTracker tracker) {
        super();
        this.tracker = tracker;
    }

    @Override
    public HttpClient getHttpClient() {
        return new DefaultHttpClient();
    }

}
