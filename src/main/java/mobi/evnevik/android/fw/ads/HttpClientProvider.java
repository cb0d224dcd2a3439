/*
 * Source of the HttpClient a dispatcher uses, so the client can be replaced without changing
 * dispatch code.
 */
package mobi.evnevik.android.fw.ads;

import org.apache.http.client.HttpClient;

public interface HttpClientProvider {

    HttpClient getHttpClient();
}
