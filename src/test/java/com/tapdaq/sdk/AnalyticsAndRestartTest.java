/*
 * Runs the SDK against AdServerStandIn through StandInTestBase helpers and checks what it keeps
 * across restartApp: unsent analytics, stored config, queue ids, impression counts and
 * credentials. Each test starts the SDK, waits on server requests or stored values, restarts,
 * starts again, and compares what the server received with what was stored. Short sleeps after an
 * await give background sends time to finish before counts are asserted.
 */
package com.tapdaq.sdk;

import android.app.Activity;

import com.tapdaq.stub.AdServerStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AnalyticsAndRestartTest extends StandInTestBase {

    /**
     * With analytics refused, the first impression stays stored. After a restart with analytics
     * back, a click sends every unsent stat, which delivers the kept impression. A second click
     * then sends no impression again.
     */
    @Test
    public void statsAreKeptUntilDeliveredAcrossARestartAndSentOnce() throws Exception {
        initialize(new TapdaqConfig().withCreativeTypesSupport(CreativeType.SQUARE_MEDIUM));
        awaitCallback("hasAdsAvailable:SQUARE_MEDIUM");
        server.setAnalyticsAvailable(false);
        Tapdaq.tapdaq().getNativeAdvert(CreativeType.SQUARE_MEDIUM).triggerDisplay(context);
        // The server counts the refused request, but the stat must stay stored because only
        // delivered stats are removed.
        await("the refused impression", () -> count("/analytics/impression") == 1);
        Thread.sleep(200);
        // The stored form joins the application, targeting, subscription and creative ids and the
        // creative type with semicolons.
        assertEquals("app-yellow;target-yellow;sub-yellow;square-yellow;SQUARE_MEDIUM",
                stored().getString("unsentImpressionData", null));

        restartApp();
        server.setAnalyticsAvailable(true);
        initialize(null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NativeAd ad = nativeAdvertOnceCached(CreativeType.SQUARE_MEDIUM);
        ad.triggerClick(activity);
        awaitReceived("/analytics/click", 1);
        await("the kept impression delivered", () -> "".equals(stored().getString("unsentImpressionData", null)));
        // Index 1 is the second impression request, because the refused one was also recorded by
        // the server.
        assertEquals("square-yellow", server.received("/analytics/impression").get(1).getString("creativeId"));

        ad.triggerClick(activity);
        awaitReceived("/analytics/click", 2);
        Thread.sleep(200);
        // Still two: the kept impression went out once, and the second click finds it already
        // removed.
        assertEquals(2, count("/analytics/impression"));
        assertEquals("", stored().getString("unsentClickData", null));
    }

    /**
     * With test adverts on, every request except image downloads must be marked test, also after
     * the restart, when the config comes from storage.
     */
    @Test
    public void testAdvertsSendEveryRequestToTheTestBaseAlsoWithTheStoredConfig() throws Exception {
        initialize(new TapdaqConfig().withCreativeTypesSupport(CreativeType.INTERSTITIAL_PORTRAIT).withTestAdvertsEnabled(true));
        awaitCallback("hasPortraitInterstitialAvailable");
        Tapdaq.tapdaq().displayInterstitial(Robolectric.buildActivity(Activity.class).setup().get());
        awaitReceived("/analytics/impression", 1);

        restartApp();
        initialize(null);
        await("the second queue-id request", () -> count("/v1/queue-ids") == 2);
        for (AdServerStandIn.Request request : server.requests()) {
            assertTrue(request.toString(), request.test || request.path.startsWith("/images/"));
        }
    }

    /**
     * After a restart with a null config, this checks that: the stored creative types, cap and
     * cache size come back; the impression count carries over; boot-up is not reported as first;
     * and each stored queue is refetched once.
     */
    @Test
    public void laterStartRestoresStoredStateWithTheDefaultCallbacks() throws Exception {
        TapdaqConfig config = new TapdaqConfig()
                .withCreativeTypesSupport(CreativeType.INTERSTITIAL_PORTRAIT, CreativeType.SQUARE_MEDIUM)
                .withFrequencyCapping(2, 1)
                .withMaxNumberOfCachedAdverts(4);
        initialize(config);
        awaitCallback("hasAdsAvailable:SQUARE_MEDIUM");
        await("the earlier start's queue ids stored", () -> stored().contains("queueIds"));
        Tapdaq.tapdaq().getNativeAdvert(CreativeType.SQUARE_MEDIUM).triggerDisplay(context);
        awaitReceived("/analytics/impression", 1);
        Map<CreativeType, AdQueue> storedQueues = new TapdaqRepositoryImpl(context).fetchEmptyQueuesWithQueueIds();
        assertEquals("portrait-queue", storedQueues.get(CreativeType.INTERSTITIAL_PORTRAIT).getQueueId());
        assertEquals("square-queue", storedQueues.get(CreativeType.SQUARE_MEDIUM).getQueueId());

        restartApp();
        // Requests before this index belong to the first start; only adverts requests after it
        // count as refetches.
        int before = server.requests().size();
        Tapdaq.tapdaq().initialize(context, APPLICATION_ID, CLIENT_KEY, null);
        await("the second queue-id request", () -> count("/v1/queue-ids") == 2);

        assertEquals(Arrays.asList(CreativeType.INTERSTITIAL_PORTRAIT, CreativeType.SQUARE_MEDIUM),
                Tapdaq.tapdaq().config().getSupportedCreativeTypes());
        assertEquals(2, Tapdaq.tapdaq().config().getFrequencyCap());
        assertEquals(4, Tapdaq.tapdaq().config().getMaxNumberOfCachedAdverts());
        // The one impression of square-yellow counted before the restart is read back.
        assertEquals(1, Tapdaq.tapdaq().getNumberOfImpressionsSinceLastExpiry("square-yellow"));
        assertFalse(server.received("/analytics/bootup").get(1).getBoolean("firstBootup"));
        List<String> refetched = new ArrayList<>();
        for (AdServerStandIn.Request request : server.requests().subList(before, server.requests().size())) {
            if (request.path.equals("/v1/adverts")) {
                refetched.add(request.parameters.get("queueId"));
            }
        }
        // The set comparison and the size check together mean each stored queue was fetched
        // exactly once, in any order.
        assertEquals(new HashSet<>(Arrays.asList("portrait-queue", "square-queue")), new HashSet<>(refetched));
        assertEquals(2, refetched.size());
        // Caching runs in the background, so the test waits until a native advert is available
        // again.
        await("a native advert cached again", () -> Tapdaq.tapdaq().getNativeAdvert(CreativeType.SQUARE_MEDIUM) != null);
    }

    /**
     * An earlier start that ended after storing its properties, before its config.
     */
    @Test
    public void laterStartWithoutAStoredConfigTakesTheDefault() throws Exception {
        new TapdaqRepositoryImpl(context).persistProperties(new TapdaqProperties(APPLICATION_ID, CLIENT_KEY,
                "device", "1.0", "US", "en", "15", new Date(), 1, 1, true, true));

        initialize(null);
        awaitReceived("/analytics/bootup", 1);
        // These are TapdaqConfig defaults: an empty type list and five cached adverts.
        assertTrue(Tapdaq.tapdaq().config().getSupportedCreativeTypes().isEmpty());
        assertEquals(5, Tapdaq.tapdaq().config().getMaxNumberOfCachedAdverts());
    }

    /**
     * A different application id makes initialize clear the stored data before it returns, so the
     * checks right after it need no wait. The stored config is then gone, so the defaults apply,
     * and boot-up is reported as first.
     */
    @Test
    public void otherCredentialsClearTheStoredData() throws Exception {
        initialize(new TapdaqConfig().withCreativeTypesSupport(CreativeType.INTERSTITIAL_PORTRAIT));
        await("the earlier start's queue ids stored", () -> stored().contains("queueIds"));

        restartApp();
        Tapdaq.tapdaq().initialize(context, "other-app", CLIENT_KEY, null);

        assertFalse(stored().contains("queueIds"));
        assertTrue(Tapdaq.tapdaq().config().getSupportedCreativeTypes().isEmpty());
        awaitReceived("/analytics/bootup", 2);
        assertTrue(server.received("/analytics/bootup").get(1).getBoolean("firstBootup"));
    }

    /**
     * Round-trips stats through storage without starting the SDK. The check covers each stat's
     * type and a null subscription, the stored order, and that removing the impression leaves only
     * the click.
     */
    @Test
    public void storedStatsComeBackWithTheirTypeAndNullSubscription() {
        TapdaqStatData statData = new TapdaqStatData();
        ImpressionData impression = new ImpressionData("app", "target", null, "creative", CreativeType.STRIP_TALL_LARGE);
        ClickData click = new ClickData("app", "target", "sub", "creative", CreativeType.SQUARE_SMALL);
        statData.addUnsentStat(impression, context);
        statData.addUnsentStat(click, context);

        ConcurrentLinkedQueue<AnalyticsData> loaded = new TapdaqStatData().getUnsentStats(context);
        assertEquals(2, loaded.size());
        AnalyticsData loadedImpression = loaded.poll();
        assertTrue(loadedImpression instanceof ImpressionData);
        assertNull(loadedImpression.getSubscriptionId());
        assertEquals(CreativeType.STRIP_TALL_LARGE, loadedImpression.getCreativeType());
        AnalyticsData loadedClick = loaded.poll();
        assertTrue(loadedClick instanceof ClickData);
        assertEquals("sub", loadedClick.getSubscriptionId());

        statData.removeUnsentStats(Arrays.<AnalyticsData>asList(impression), context);
        loaded = new TapdaqStatData().getUnsentStats(context);
        assertEquals(1, loaded.size());
        assertTrue(loaded.peek() instanceof ClickData);
    }
}
