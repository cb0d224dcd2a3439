/*
 * Sends a hit as a form-encoded POST with the Apache HTTP client and wraps the outcome in an
 * HttpHitResult. dispatch takes the destination URL from the hit's title and appends timing and
 * network fields via HitUrlBuilder. It then builds the request, enforces a length limit that
 * depends on the hit type, and executes the request against the host from the URL. The user-agent
 * string is built once in the constructor. IO failures are described through
 * DefaultErrorFormatter, so the caller still gets a result that carries the error text.
 */
package mobi.evnevik.android.fw.ads;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mobi.evnevik.android.fw.analytics.AdImageUtil;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;

public final class HttpHitDispatcher implements HitDispatcher {

    private final Context context;
    private final String userAgent;
    private final HttpClientProvider clientProvider;

    private ExceptionDescriber describer;

    /**
     * The user agent has the form name/version (Linux; U; Android release; locale; model
     * Build/id). Its values are read once here, so a later locale change is not reflected.
     */
    public HttpHitDispatcher(HttpClientProvider clientProvider, Context context) {
        super();
        this.context = context.getApplicationContext();
        String appName = "TCUtility";
        String versionName = "2.0";
        String androidRelease = Build.VERSION.RELEASE;
        String language = AdImageUtil.getLocaleString(Locale.getDefault());
        String model = Build.MODEL;
        String id = Build.ID;
        userAgent = String.format("%s/%s (Linux; U; Android %s; %s; %s Build/%s)", appName,
                versionName, androidRelease, language, model, id);
        this.clientProvider = clientProvider;
        List<String> proxyGroupList = new ArrayList<String>();
        describer = new DefaultErrorFormatter(context, proxyGroupList);
    }

    /**
     * Returns null for empty parameters or an encoding failure, and dispatch then returns null.
     * The parameter string goes in the body; the request line carries only hitPath.
     */
    private HttpEntityEnclosingRequest buildRequest(String params, String hitPath) {
        if (TextUtils.isEmpty(params)) {
            Logger.warn("Empty hit, discarding.");
            return null;
        }
        HttpEntityEnclosingRequest httpRequest = new BasicHttpEntityEnclosingRequest("POST",
                hitPath);
        try {
            StringEntity entity = new StringEntity(params, "UTF-8");
            entity.setContentType("application/x-www-form-urlencoded");
            httpRequest.setEntity(entity);
        } catch (UnsupportedEncodingException e) {
            Logger.warn("Encoding error, discarding hit");
            return null;
        }
        httpRequest.addHeader("User-Agent", userAgent);
        return httpRequest;
    }

    /**
     * The title must be a full absolute URL. An empty or malformed value gives null, and the hit
     * is dropped.
     */
    private static URL buildUrl(HitParameters hitParams) {
        String path = hitParams.getTitle();
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            return new URL(path);
        } catch (MalformedURLException exc1) {
            // nop
            return null;
        }
    }

    @Override
    public HitResult dispatch(HitParameters hitParams) {
        HttpClient httpClient = clientProvider.getHttpClient();
        URL url = buildUrl(hitParams);
        if (url == null) {
            // The parameter string is included only when logging is enabled, but the warning
            // itself is always written.
            if (Logger.isEnabled()) {
                Logger.warnAlways("No destination: discarding hit: "
                        + hitParams.getPath());
            } else {
                Logger.warnAlways("No destination: discarding hit.");
            }
            return null;
        }
        // url.getPort() is -1 when the URL names no port, and HttpHost takes -1 to mean no port
        // was given.
        HttpHost httpHost = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());
        String path = url.getPath();
        String paramString;
        // An empty parameter string skips HitUrlBuilder, and buildRequest then drops the hit as
        // empty.
        if (TextUtils.isEmpty(hitParams.getPath())) {
            paramString = "";
        } else {
            long currentTime = System.currentTimeMillis();
            paramString = HitUrlBuilder.buildParams(context, hitParams, currentTime);
        }
        String hitType = hitParams.getHitType();
        HttpEntityEnclosingRequest httpRequest = buildRequest(paramString, path);
        if (httpRequest == null) {
            return null;
        }
        httpRequest.addHeader("Host", httpHost.toHostString());
        Logger.logDebug("Params length: " + paramString.length());
        AppUtils.logRequest(Logger.isEnabled(), httpRequest);
        // The limits apply to the final parameter string's length in chars: 65536 for "app" hits
        // and 8192 for all others. For example, a 10000-char string is sent for "app" but dropped
        // for any other type. The check runs after the request is built and logged, so oversized
        // hits still appear in the log.
        if ("app".equals(hitType) && paramString.length() > 8192 * 8) {
            Logger.warn("Hit(app) too long (> 65536 bytes)--not sent");
            return null;
        } else if (!"app".equals(hitType) && paramString.length() > 8192) {
            Logger.warn("Hit(other) too long (> 8192 bytes)--not sent");
            return null;
        }
        HttpResponse response;
        HttpHitResult result = null;
        try {
            // Uses the monotonic elapsedRealtime clock. The measurement covers execute up to the
            // status line, not reading the body.
            long interactionTime = SystemClock.elapsedRealtime();
            response = httpClient.execute(httpHost, httpRequest);
            int statusCode = response.getStatusLine().getStatusCode();
            interactionTime = SystemClock.elapsedRealtime() - interactionTime;
            Logger.logInfo("Status code: " + statusCode);
            Logger.logInfo("resp length: " + response.getEntity().getContentLength());
            InputStream inputStream = response.getEntity().getContent();

            String responseBody;
            try {
                // Reads the whole body into a string and closes the stream even if reading throws.
                responseBody = AdImageUtil.readStream(inputStream);
            } finally {
                AdImageUtil.closeQuietly(inputStream);
            }
            result = new HttpHitResult(statusCode, responseBody, url.toString(), hitType);
            result.setElapsedTime(interactionTime);
            // 正常情况过来
        } catch (ClientProtocolException exc) {
            Logger.warn("ClientProtocolException sending hit; discarding hit...");
            // should this be retried?
        } catch (IOException exc) {
            Logger.warn("Exception sending hit: " + exc.getClass().getSimpleName());
            String threadName = Thread.currentThread().getName();
            String errorDesc = describer.describeException(threadName, exc);
            result = new HttpHitResult(errorDesc, url.toString(), hitType);
            result.setElapsedTime(-1L);
            Logger.warn(errorDesc);
            // should this be retried?
        }
        return result;
    }

    @Override
    public boolean isAvailable() {
        return AppUtils.isNetworkAvailable(context);
    }

}
