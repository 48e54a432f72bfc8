/*
 * Sends analytics events to the analytics server. Boot-up, click and impression each post their
 * JSON to a path appended to a base URL, which is chosen by the test-adverts setting. Every
 * request authenticates with HTTP Basic credentials built from the application id and client key.
 * Each method returns the HTTP status code, or 0 when anything throws.
 */
package com.tapdaq.sdk;

import android.util.Base64;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

class TapdaqAnalyticsIntegrationServiceImpl implements TapdaqAnalyticsIntegrationService {

    private String getBaseUrl() {

        // Unboxes the config flag; when test adverts are enabled, events go to the test base URL.
        boolean testAdvertsEnabled = Tapdaq.tapdaq().config().testAdvertsEnabled().booleanValue();

        return testAdvertsEnabled
                ? TapdaqAnalyticsUrl.BASE_URL_TEST.toString()
                : TapdaqAnalyticsUrl.BASE_URL.toString();
    }

    private String getCredentials() {
        return Tapdaq.tapdaq().properties().getApplicationId()
                + ":"
                + Tapdaq.tapdaq().properties().getClientKey();
    }

    private int postRequest(String credentials, String fullUrl, JSONObject data) {
        HttpPost request = new HttpPost(fullUrl);

        // Base64 NO_WRAP keeps the encoded credentials on one line, because a line break inside a
        // header value would corrupt it.
        request.setHeader("Authorization", "Basic " + new String(Base64.encode(credentials.getBytes(), Base64.NO_WRAP)));
        request.setHeader("sdkIdentifier", "android-sdk_2.4.1");

        int statusCode;

        try {
            StringEntity entity = new StringEntity(data.toString());
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
            request.setEntity(entity);
            // A new client is created for every request, and shut down once it has the status.
            HttpClient client = getNewHttpClient();
            HttpResponse response = client.execute(request);
            statusCode = response.getStatusLine().getStatusCode();
            client.getConnectionManager().shutdown();
        } catch (Exception e) {
            Log.e("TAPDAQ", "Something went wrong while trying to post analytics!", e);
            // 0 is never a real HTTP status, so callers can tell a transport or serialisation
            // failure from a server reply.
            statusCode = 0;
        }

        return statusCode;
    }

    @Override
    public int bootUp(JSONObject data) {
        String fullUrl = getBaseUrl() + TapdaqAnalyticsUrl.BOOTUP;

        return postRequest(getCredentials(), fullUrl, data);
    }

    @Override
    public int click(JSONObject data) {
        String fullUrl = getBaseUrl() + TapdaqAnalyticsUrl.CLICK;

        return postRequest(getCredentials(), fullUrl, data);
    }

    /**
     * Package-private and non-final, so a subclass in this package can supply a different client.
     */
    HttpClient getNewHttpClient() {
        return new DefaultHttpClient();
    }

    @Override
    public int sendImpression(JSONObject data) {
        String fullUrl = getBaseUrl() + TapdaqAnalyticsUrl.IMPRESSION;

        return postRequest(getCredentials(), fullUrl, data);
    }
}
