/*
 * Checks what initialize sets off and what happens when it cannot start. With a client key, it
 * posts a bootup record with device details, asks for queue ids of the configured creative types,
 * fires availability callbacks and caches images. With a null client key, it sends no request and
 * shows no dialog.
 */
package com.tapdaq.sdk;

import com.tapdaq.stub.AdServerStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class InitializeTest extends StandInTestBase {

    /**
     * Three creative types are requested. The tests expect adverts for the first two and none for
     * the strip type.
     */
    private static final TapdaqConfig CONFIG = new TapdaqConfig().withCreativeTypesSupport(
            CreativeType.INTERSTITIAL_PORTRAIT, CreativeType.SQUARE_MEDIUM, CreativeType.STRIP_WIDE_SMALL);

    @Test
    public void initializeBootsUpFetchesConfiguredQueuesAndCachesImages() throws Exception {
        setAdvertisingId("device-1");
        initialize(CONFIG);

        awaitCallback("hasPortraitInterstitialAvailable");
        awaitCallback("hasAdsAvailable:SQUARE:MEDIUM");
        // Availability callbacks are recorded in both the "ratio:size" form and the CreativeType
        // form. These waits use the first form, and the checks below use the second.
        awaitCallback("hasNoAdsAvailable:STRIP_WIDE:SMALL");
        assertTrue(callbacks.names.contains("hasAdsAvailable:INTERSTITIAL_PORTRAIT"));
        assertTrue(callbacks.names.contains("hasNoAdsAvailable:STRIP_WIDE_SMALL"));

        JSONObject bootUp = server.received("/analytics/bootup").get(0);
        // This start runs on fresh app data, so the bootup is flagged as the first one.
        assertTrue(bootUp.getBoolean("firstBootup"));
        JSONObject deviceUser = bootUp.getJSONObject("deviceUser");
        assertEquals("device-1", deviceUser.getString("identifier"));
        // Country and locale match Robolectric's default en-US configuration.
        assertEquals("us", deviceUser.getString("country"));
        assertEquals("en", deviceUser.getString("locale"));
        assertEquals("android", deviceUser.getJSONObject("device").getString("operatingSystem"));

        String asked = null;
        // The loop keeps the creativeTypes parameter of the last queue-ids request.
        for (AdServerStandIn.Request request : server.requests()) {
            if (request.path.equals("/v1/queue-ids")) {
                asked = request.parameters.get("creativeTypes");
            }
        }
        // The configured types, lower-cased and joined by commas in the order they were
        // configured.
        assertEquals("interstitial_portrait,square_medium,strip_wide_small", asked);
        // Red and blue cache on threads of their own: the first portrait callback can be blue's.
        await("portrait-red cached", () -> Tapdaq.tapdaq().fetchCachedImage(server.url() + "/images/portrait-red.png") != null);
        assertNotNull(Tapdaq.tapdaq().fetchCachedImage(server.url() + "/images/icon-purple.png"));
        // Only configured types get a queue, and landscape was not configured.
        assertFalse(Tapdaq.tapdaq().getQueues().containsKey(CreativeType.INTERSTITIAL_LANDSCAPE));
    }

    @Test
    public void missingClientKeyStartsNothingAndDisplayBeforeInitializationShowsNoDialog() throws Exception {
        // A null client key is passed. The display right after it happens before any
        // initialization has succeeded.
        Tapdaq.tapdaq().initialize(context, APPLICATION_ID, null, CONFIG);
        Tapdaq.tapdaq().displayInterstitial(context);
        // The assertions check that nothing happened, so a pause stands in for a wait.
        Thread.sleep(300);

        assertTrue(server.requests().isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
