/*
 * Defines an Ad subtype that adds nothing and passes every argument to Ad unchanged, in the same
 * order.
 */
package com.tapdaq.sdk;

import android.support.annotation.Nullable;

class InterstitialAd extends Ad {

    /**
     * The frequency cap and its duration in days may be null, as marked.
     */
    public InterstitialAd(String applicationId,
                          String subscriptionId,
                          String targetingId,
                          String storeId,
                          String customUrl,
                          boolean isBlockingInstalledApp,
                          @Nullable Integer frequencyCap,
                          @Nullable Integer frequencyCapDurationInDays
    ) {
        super(applicationId,
                subscriptionId,
                targetingId,
                storeId,
                customUrl,
                isBlockingInstalledApp,
                frequencyCap,
                frequencyCapDurationInDays
        );
    }
}
