/*
 * Builds an analytics event for a click, tagged with a random id that is drawn once at
 * construction.
 */
package com.tapdaq.sdk;

import java.math.BigInteger;
import java.util.Random;

class ClickData extends AnalyticsData {

    private Integer clickId;

    public ClickData(String applicationId,
                     String targetingId,
                     String subscriptionId,
                     String creativeId,
                     CreativeType creativeType
    ) {
        super(applicationId, targetingId, subscriptionId, creativeId, creativeType);
        clickId = generateLargeRandomNumber();
    }

    /**
     * Draws 256 random bits; intValue keeps the low 32, so the id covers the whole int range,
     * negatives included.
     */
    private Integer generateLargeRandomNumber() {
        return new BigInteger(256, new Random()).abs().intValue();
    }

    public Integer getClickId() {
        return clickId;
    }
}
