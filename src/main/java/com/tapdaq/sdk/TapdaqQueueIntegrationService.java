/*
 * Server calls that take a credentials string and return raw JSON: one queue, the blocked
 * targeting ids for an advertisement id, or queue ids for the given device details.
 */
package com.tapdaq.sdk;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

interface TapdaqQueueIntegrationService {

    JSONObject fetchAdQueue(String credentials, String queueId);

    JSONArray fetchBlockedTargetingIds(String credentials, String advertisementId);

    JSONObject fetchQueueIds(String credentials, List<CreativeType> creativeTypes, String resolution, String country, String androidVersion);
}
