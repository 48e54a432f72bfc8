package com.tapdaq.sdk;

/**
 * Paths of the analytics server, which shares the ad server's address.
 */
enum TapdaqAnalyticsUrl {
    BASE_URL("/analytics"),
    BASE_URL_TEST("/test/analytics"),
    BOOTUP("/bootup"),
    IMPRESSION("/impression"),
    CLICK("/click");

    private final String part;

    TapdaqAnalyticsUrl(String part) {
        this.part = part;
    }

    @Override
    public String toString() {
        return this == BASE_URL || this == BASE_URL_TEST ? AdUrls.server() + part : part;
    }
}
