/*
 * Sends boot-up, click and impression JSON, each returning an int.
 */
package com.tapdaq.sdk;

import org.json.JSONObject;

interface TapdaqAnalyticsIntegrationService {

    int bootUp(JSONObject data);

    int click(JSONObject data);

    int sendImpression(JSONObject data);
}
