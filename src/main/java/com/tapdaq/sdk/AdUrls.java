package com.tapdaq.sdk;

/**
 * Paths and parameter names of the ad server. The two bases start at the server set by the system
 * property "tapdaq.server", by default on this machine.
 */
enum AdUrls {
    BASE("/v1", true),
    TEST_BASE("/test/v1", true),
    URL_FETCH_QUEUE_IDS("/queue-ids"),
    URL_FETCH_ADS("/adverts"),
    URL_FETCH_BLOCKED_TARGETING_IDS("/blocked-targeting-ids"),
    PARAM_QUEUE_ID("queueId"),
    PARAM_IDFA("idfa"),
    PARAM_CREATIVE_TYPES("creativeTypes"),
    PARAM_RESOLUTION("resolution"),
    PARAM_COUNTRY("country"),
    PARAM_OS_VERSION("osVersion"),
    PARAM_OS("os"),
    VALUE_OS("android");

    private final String part;
    private final boolean onServer;

    AdUrls(String part) {
        this(part, false);
    }

    AdUrls(String part, boolean onServer) {
        this.part = part;
        this.onServer = onServer;
    }

    static String server() {
        return System.getProperty("tapdaq.server", "http://localhost:8080");
    }

    @Override
    public String toString() {
        return onServer ? server() + part : part;
    }
}
