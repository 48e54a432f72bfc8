package com.tapdaq.sdk;

import android.support.annotation.Nullable;

/**
 * Passes every argument to Ad unchanged. frequencyCap and its duration may be null.
 */
class InterstitialAd extends Ad {

    public InterstitialAd(String applicationId,
                          String targetingId,
                          String subscriptionId,
                          String creativeId,
                          String adType,
                          boolean trackingDisplays,
                          @Nullable Integer frequencyCap,
                          @Nullable Integer frequencyCapDurationInDays
    ) {
        super(applicationId,
                targetingId,
                subscriptionId,
                creativeId,
                adType,
                trackingDisplays,
                frequencyCap,
                frequencyCapDurationInDays
        );
    }
}
