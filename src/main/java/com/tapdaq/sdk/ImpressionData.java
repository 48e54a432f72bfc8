/*
 * Marks analytics data as an impression and adds nothing to the base. sendStats sends any stat
 * that is not ClickData as an impression.
 */
package com.tapdaq.sdk;

class ImpressionData extends AnalyticsData {

    public ImpressionData(String applicationId,
                          String targetingId,
                          String subscriptionId,
                          String creativeId,
                          CreativeType creativeType
    ) {
        super(applicationId, targetingId, subscriptionId, creativeId, creativeType);
    }
}
