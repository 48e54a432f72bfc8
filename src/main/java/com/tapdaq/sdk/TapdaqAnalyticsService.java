/*
 * Sends boot-up, clicks and impressions; sendStats treats true as delivered.
 */
package com.tapdaq.sdk;

interface TapdaqAnalyticsService {

    boolean bootUp();

    boolean click(ClickData clickData);

    boolean sendImpression(ImpressionData impressionData);
}
