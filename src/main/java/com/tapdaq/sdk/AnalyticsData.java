/*
 * Serves as the base for analytics events, holding the application, targeting, subscription and
 * creative ids and the creative type, all fixed at construction. The subscription id is marked
 * nullable, and hasSubscriptionId tests it for null.
 */
package com.tapdaq.sdk;

import android.support.annotation.Nullable;

abstract class AnalyticsData {

    final String applicationId;
    final String targetingId;
    final String subscriptionId;
    final String creativeId;
    final CreativeType creativeType;

    public AnalyticsData(String applicationId,
                         String targetingId,
                         @Nullable String subscriptionId,
                         String creativeId,
                         CreativeType creativeType
    ) {
        this.applicationId = applicationId;
        this.targetingId = targetingId;
        this.subscriptionId = subscriptionId;
        this.creativeId = creativeId;
        this.creativeType = creativeType;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public CreativeType getCreativeType() {
        return creativeType;
    }

    @Nullable
    public String getSubscriptionId() {
        return subscriptionId;
    }

    public String getTargetingId() {
        return targetingId;
    }

    /**
     * Goes through the getter, so a subclass that overrides getSubscriptionId changes this answer
     * as well.
     */
    public boolean hasSubscriptionId() {
        return getSubscriptionId() != null;
    }

}
