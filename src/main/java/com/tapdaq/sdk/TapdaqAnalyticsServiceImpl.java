/*
 * Builds JSON analytics payloads for boot-up, click and impression events, posts them through a
 * TapdaqAnalyticsIntegrationService, and returns whether the reply code was in the 2xx range.
 * Click and impression payloads share addAnalyticsData, which nests a device-user object and a
 * device object. Both are built from the properties held by Tapdaq.tapdaq(), so those properties
 * must be set before any event is sent. Each public method builds a fresh JSONObject, hands it to
 * the integration service, and turns the returned HTTP code into a boolean through isHttpOk.
 */
package com.tapdaq.sdk;

import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class TapdaqAnalyticsServiceImpl implements TapdaqAnalyticsService {

    private final TapdaqAnalyticsIntegrationService integrationService = new TapdaqAnalyticsIntegrationServiceImpl();

    /**
     * Fills in the fields shared by clicks and impressions on the caller's object. subscriptionId
     * is added only when the data reports one, so otherwise the key is absent rather than null.
     */
    private void addAnalyticsData(final AnalyticsData analyticsData, JSONObject json) throws JSONException {
        json.put("advertiserId", analyticsData.getApplicationId());
        json.put("targetingId", analyticsData.getTargetingId());
        // Gives seconds since the epoch, because integer division by 1000 drops the milliseconds.
        // For example, 1234567 ms becomes 1234.
        json.put("dateCreated", System.currentTimeMillis() / 1000L);
        json.put("creativeId", analyticsData.getCreativeId());
        json.put("sdkIdentifier", "android-sdk_2.4.1");
        json.put("advertAspectRatio", getAdvertAspectRatioJSON(analyticsData));
        json.put("deviceUser", getDeviceUserJSON());

        if (analyticsData.hasSubscriptionId()) {
            json.put("subscriptionId", analyticsData.getSubscriptionId());
        }
    }

    /**
     * Takes the ratio from the creative type through CreativeAspectRatioService, not from the
     * screen. The device's own ratio is built separately in getDeviceAspectRatioJSON.
     */
    private JSONObject getAdvertAspectRatioJSON(final AnalyticsData analyticsData) throws JSONException {
        JSONObject aspectRatio = new JSONObject();
        aspectRatio.put("height", CreativeAspectRatioService.getAspectRatioHeight(analyticsData.getCreativeType()));
        aspectRatio.put("width", CreativeAspectRatioService.getAspectRatioWidth(analyticsData.getCreativeType()));
        return aspectRatio;
    }

    private JSONObject getDeviceAspectRatioJSON() throws JSONException {
        JSONObject aspectRatio = new JSONObject();
        aspectRatio.put("height", Tapdaq.tapdaq().properties().getAspectRatioHeight());
        aspectRatio.put("width", Tapdaq.tapdaq().properties().getAspectRatioWidth());
        return aspectRatio;
    }

    private JSONObject getDeviceJSON() throws JSONException {
        JSONObject device = new JSONObject();
        device.put("deviceModel", Build.MANUFACTURER + "-" + Build.MODEL);
        device.put("operatingSystem", "android");
        device.put("operatingSystemVersion", Tapdaq.tapdaq().properties().androidVersion());
        device.put("aspectRatio", getDeviceAspectRatioJSON());
        device.put("resolution", Tapdaq.tapdaq().properties().resolution());
        return device;
    }

    /**
     * Nests the objects as deviceUser, then device, then aspectRatio. country() is lower-cased
     * here, so it must be non-null when this runs.
     */
    private JSONObject getDeviceUserJSON() throws JSONException {
        JSONObject deviceUser = new JSONObject();
        deviceUser.put("identifier", Tapdaq.tapdaq().properties().getIdfa());
        deviceUser.put("country", Tapdaq.tapdaq().properties().country().toLowerCase());
        deviceUser.put("locale", Tapdaq.tapdaq().properties().locale());
        deviceUser.put("device", getDeviceJSON());
        return deviceUser;
    }

    /**
     * Accepts 200 to 299 inclusive. For example, 204 returns true, while 301 or 500 logs a warning
     * and returns false.
     */
    private boolean isHttpOk(int httpCode) {
        boolean isOk = (200 <= httpCode) && (299 >= httpCode);
        if (!isOk) {
            Log.w("TAPDAQ", "Analytics http response code: " + httpCode);
        }
        return isOk;
    }

    public boolean bootUp() {
        JSONObject json = new JSONObject();
        try {
            json.put("dateCreated", System.currentTimeMillis() / 1000L);
            // Reflects whether the boot-up preference key was absent when
            // TapdaqInitializerRunnable built the properties.
            json.put("firstBootup", Tapdaq.tapdaq().properties().getIsFirstBootup());
            json.put("sdkIdentifier", "android-sdk_2.4.1");
            json.put("deviceUser", getDeviceUserJSON());
        } catch (JSONException jsonException) {
            Log.e("TAPDAQ", "Something went wrong while creating bootUp JSON for analytics!", jsonException);
        }

        return isHttpOk(integrationService.bootUp(json));
    }

    public boolean click(final ClickData clickData) {
        JSONObject json = new JSONObject();
        try {
            addAnalyticsData(clickData, json);
            json.put("clickId", clickData.getClickId());
        } catch (JSONException exception) {
            Log.e("TAPDAQ", "Something went wrong while creating click JSON for analytics!", exception);
        }

        return isHttpOk(integrationService.click(json));
    }

    public boolean sendImpression(final ImpressionData impressionData) {
        JSONObject json = new JSONObject();
        try {
            addAnalyticsData(impressionData, json);
        } catch (JSONException exception) {
            Log.e("TAPDAQ", "Something went wrong while creating impression JSON for analytics!", exception);
        }

        return isHttpOk(integrationService.sendImpression(json));
    }
}
