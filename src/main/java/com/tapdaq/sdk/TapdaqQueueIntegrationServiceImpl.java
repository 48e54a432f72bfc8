/*
 * Fetches ad queue ids, ad queues and blocked targeting ids over HTTP GET with Basic
 * authentication and returns the parsed JSON body. Each fetch builds a URL from the test or
 * production base chosen by config, a path and URL-encoded query parameters. getResponse then
 * retries until the status passes TapdaqUtil's OK or server-issue check. The body is read as one
 * string and parsed as a JSONObject or JSONArray, and read or parse failures are logged and give
 * null.
 */
package com.tapdaq.sdk;

import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TapdaqQueueIntegrationServiceImpl implements TapdaqQueueIntegrationService {

    /**
     * Both arguments are turned into strings with toString(), so value must be non-null.
     */
    private BasicNameValuePair createParameterPair(AdUrls variable, Object value) {
        return new BasicNameValuePair(variable.toString(), value.toString());
    }

    private List<NameValuePair> createParameters(NameValuePair... values) {
        return Arrays.asList(values);
    }

    /**
     * URLEncodedUtils.format joins name=value pairs with '&' and percent-encodes them as UTF-8, so
     * spaces and commas in values are escaped.
     */
    private String generateUrlWithParameters(String baseUrl, List<NameValuePair> parameters) {
        return baseUrl + "?" + URLEncodedUtils.format(parameters, "UTF-8");
    }

    /**
     * The config is read on every call, so a change to testAdvertsEnabled applies from the next
     * request.
     */
    private String getAdBaseUrl() {
        return Tapdaq.tapdaq().config().testAdvertsEnabled() ?
                AdUrls.TEST_BASE.toString() : AdUrls.BASE.toString();
    }

    private String getCommaSeparatedString(final List<CreativeType> creativeTypes) {
        StringBuilder stringBuilder = new StringBuilder();
        for (CreativeType creativeType : creativeTypes) {
            stringBuilder.append(creativeType.toStringForJSON()).append(",");
        }
        // Drops the trailing comma. For example, two types whose JSON forms are A and B give
        // "A,B," and then "A,B".
        return stringBuilder.substring(0, stringBuilder.length() - 1);
    }

    @Nullable
    private String getJSONString(final HttpResponse httpResponse) {
        StringBuilder builder = new StringBuilder();

        // try-with-resources closes the reader and the entity stream even when reading fails.
        // Lines are joined without separators, which leaves JSON intact because line breaks there
        // are only whitespace.
        try (InputStream content = httpResponse.getEntity().getContent();
             BufferedReader reader = new BufferedReader(new InputStreamReader(content, "UTF-8"))) {
            String line;

            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

        } catch (IOException e) {
            Log.e("TAPDAQ", "Failed to transform response to JSON.", e);
            return null;
        }

        return builder.toString();
    }

    @Nullable
    private JSONArray getJsonArray(final HttpResponse httpResponse) {
        // Returns null for a null response, an unreadable body or text that is not a JSON array,
        // and each of these except the null response is logged.
        if (httpResponse != null) {
            String jsonAsString = getJSONString(httpResponse);
            if (jsonAsString != null) {

                try {
                    return new JSONArray(jsonAsString);
                } catch (JSONException e) {
                    Log.e("TAPDAQ", "Failed to transform response to JSON.", e);
                }
            }
        }

        return null;
    }

    @Nullable
    private JSONObject getJsonObject(final HttpResponse httpResponse) {
        if (httpResponse != null) {
            String jsonAsString = getJSONString(httpResponse);
            if (jsonAsString != null) {

                try {
                    return new JSONObject(jsonAsString);
                } catch (JSONException e) {
                    Log.e("TAPDAQ", "Failed to transform response to JSON.", e);
                }
            }
        }

        return null;
    }

    @Nullable
    private HttpResponse getResponse(final String credentials, final String absoluteUrl) {
        HttpResponse response = null;

        while (response == null) {
            HttpGet httpGet = new HttpGet(absoluteUrl);
            // NO_WRAP keeps the encoded credentials on one header line, and getBytes() uses the
            // platform default charset.
            httpGet.setHeader("Authorization", "Basic " + new String(Base64.encode(credentials.getBytes(), Base64.NO_WRAP)));
            httpGet.setHeader("sdkIdentifier", "android-sdk_2.4.1");
            try {
                // Each attempt creates a new client through getNewHttpClient.
                response = getNewHttpClient().execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                // Only statuses outside both checks are retried, since an OK or server-issue
                // status ends the loop.
                boolean notSuccessful = !(TapdaqUtil.isHttpOk(statusLine) || TapdaqUtil.isHavingServerIssues(statusLine));

                if (notSuccessful) {
                    final int POLLING_INTERVAL_MILLISECONDS = 10 * 1000;
                    Log.i("TAPDAQ", "Retrying fetching (will repeat every "
                            + POLLING_INTERVAL_MILLISECONDS / 1000 + " seconds)");

                    // Consumes the rejected response's entity so its connection is released before
                    // the next attempt.
                    EntityUtils.consumeQuietly(response.getEntity());
                    TapdaqUtil.wait(POLLING_INTERVAL_MILLISECONDS);
                    // Retries every 10 seconds with no attempt limit, in this loop, so a retry adds
                    // no stack frame.
                    response = null;
                }
            } catch (IOException exception) {
                // Fires on every failed attempt, so listeners can receive this callback repeatedly
                // while the server stays unreachable.
                Tapdaq.tapdaq().callbacks().didFailToReachServer();
                final int POLLING_INTERVAL_MILLISECONDS = 10 * 1000;

                Log.w("TAPDAQ", "Failed to fetch"
                        + " from the server. Retrying fetching (will repeat every "
                        + POLLING_INTERVAL_MILLISECONDS / 1000 + " seconds)");

                // response is still null at this point, so the loop tries again after the wait.
                TapdaqUtil.wait(POLLING_INTERVAL_MILLISECONDS);
            }
        }

        return response;
    }

    /**
     * Gets the ads of specified queue id.
     *
     * @return a json with ads of specified queue id
     */
    @Nullable
    public JSONObject fetchAdQueue(String credentials, String queueId) {
        String url = generateUrlWithParameters(
                getAdBaseUrl() + AdUrls.URL_FETCH_ADS,
                createParameters(
                        createParameterPair(AdUrls.PARAM_QUEUE_ID, queueId)
                ));

        // A body is still parsed when the status was a server issue, and null results if it is not
        // a JSON object.
        return getJsonObject(getResponse(credentials, url));
    }

    /**
     * Gets the targeting ids that should be blocked for the given advertisementId.
     *
     * @param advertisementId idfa of this device.
     * @return a json array with blocked targeting ids for this device idfa
     */
    @Nullable
    public JSONArray fetchBlockedTargetingIds(String credentials, String advertisementId) {
        String url = generateUrlWithParameters(
                getAdBaseUrl() + AdUrls.URL_FETCH_BLOCKED_TARGETING_IDS,
                createParameters(
                        createParameterPair(AdUrls.PARAM_IDFA, advertisementId)
                ));

        return getJsonArray(getResponse(credentials, url));
    }

    /**
     * Fetches queue ids to be used in ad queues.
     *
     * @param creativeTypes the creative types to request queue ids for.
     * @return a json with the queue ids, or null if the response could not be parsed.
     */
    @Nullable
    public JSONObject fetchQueueIds(String credentials, List<CreativeType> creativeTypes, String resolution, String country, String androidVersion) {
        // Sends the creative types as one comma-separated value, and the OS parameter is always
        // AdUrls.VALUE_OS.
        List<NameValuePair> nameValuePairs = createParameters(
                createParameterPair(AdUrls.PARAM_CREATIVE_TYPES, getCommaSeparatedString(creativeTypes)),
                createParameterPair(AdUrls.PARAM_RESOLUTION, resolution),
                createParameterPair(AdUrls.PARAM_COUNTRY, country),
                createParameterPair(AdUrls.PARAM_OS_VERSION, androidVersion),
                createParameterPair(AdUrls.PARAM_OS, AdUrls.VALUE_OS)
        );
        String url = generateUrlWithParameters(getAdBaseUrl() + AdUrls.URL_FETCH_QUEUE_IDS, nameValuePairs);
        return getJsonObject(getResponse(credentials, url));
    }

    /**
     * Package-private, and returns a fresh DefaultHttpClient on every call.
     */
    HttpClient getNewHttpClient() {
        return new DefaultHttpClient();
    }
}
