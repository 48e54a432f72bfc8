/*
 * Holds one advert's ids, click target and optional frequency cap, with its creative attached
 * later through setCreative. getClickIntent builds a view intent for the custom URL, or otherwise
 * for a store page built from storeId. Display tracking for a cap is on only when subscription,
 * cap and duration are all present, and the cap tracker is keyed by subscription id.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;

/**
 * An advert as fetched from an ad queue. It tracks displays for its subscription's frequency cap
 * when it carries both a cap and a duration.
 */
public class Ad {

    final String applicationId;
    final String subscriptionId;
    final String targetingId;
    private final String storeId;
    private final String customUrl;
    private final boolean isBlockingInstalledApp;
    private final Integer frequencyCap;
    private final Integer frequencyCapDurationInDays;
    /**
     * Null until setCreative; impression counting in Tapdaq reads getCreative().getCreativeId(),
     * so it must be set before a display is counted.
     */
    private Creative creative;

    public Ad(String applicationId,
              @Nullable String subscriptionId,
              String targetingId,
              String storeId,
              @Nullable String customUrl,
              boolean isBlockingInstalledApp,
              @Nullable Integer frequencyCap,
              @Nullable Integer frequencyCapDurationInDays
    ) {
        this.applicationId = applicationId;
        this.subscriptionId = subscriptionId;
        this.targetingId = targetingId;
        this.storeId = storeId;
        this.customUrl = customUrl;
        this.isBlockingInstalledApp = isBlockingInstalledApp;
        this.frequencyCap = frequencyCap;
        this.frequencyCapDurationInDays = frequencyCapDurationInDays;
    }

    /**
     * Opens the custom URL when there is one, else the advertised app's store page.
     */
    Intent getClickIntent(Context context) {
        String url = customUrl != null ? customUrl : "market://details?id=" + storeId;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because the context need not be an activity, and starting an activity from a
        // non-activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public String getApplicationId() {
        return applicationId;
    }

    Creative getCreative() {
        return creative;
    }

    void setCreative(Creative creative) {
        this.creative = creative;
    }

    Integer getFrequencyCap() {
        return frequencyCap;
    }

    Integer getFrequencyCapDurationInDays() {
        return frequencyCapDurationInDays;
    }

    @Nullable
    public String getSubscriptionId() {
        return subscriptionId;
    }

    /**
     * Trackers are kept per subscription.
     */
    String getSubscriptionFrequencyCapId() {
        return subscriptionId;
    }

    public String getTargetingId() {
        return targetingId;
    }

    /**
     * Any one of the three being null, for example a cap of 3 with no duration, turns tracking off
     * for this ad.
     */
    boolean isTrackingDisplays() {
        return subscriptionId != null && frequencyCap != null && frequencyCapDurationInDays != null;
    }
}
