package com.tapdaq.sdk;

/**
 * What the SDK tells the app. Every method does nothing; an app overrides those it needs and
 * hands the object to Tapdaq.setCallbacks. Availability calls may come on a background thread.
 */
public class TapdaqCallbacks {

    public void didDisplayInterstitial() {
    }

    public void didClickInterstitial() {
    }

    public void didCloseInterstitial() {
    }

    public void didFailToReachServer() {
    }

    public void hasAdsAvailable(CreativeType creativeType) {
    }

    public void hasNoAdsAvailable(CreativeType creativeType) {
    }

    public void hasPortraitInterstitialAvailable() {
    }

    public void hasLandscapeInterstitialAvailable() {
    }

    public void hasNoPortraitInterstitialAvailable() {
    }

    public void hasNoLandscapeInterstitialAvailable() {
    }

    public void hasAdsAvailable(String aspectRatio, String size) {
    }

    public void hasNoAdsAvailable(String aspectRatio, String size) {
    }
}
