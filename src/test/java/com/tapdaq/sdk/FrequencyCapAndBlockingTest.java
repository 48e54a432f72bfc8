/*
 * Checks how impression caps hold creatives back and how blocked targeting ids keep creatives out
 * of the cache. Most tests first seed the SDK's preferences file with an expiration, impression
 * counters or queue ids. They then initialize Tapdaq, wait on recorded callbacks or on server
 * requests, display interstitials into a Robolectric activity and read back the impressions that
 * were posted. The last two tests never initialize Tapdaq: they drive DisplayTracker and
 * TapdaqRepositoryImpl directly and check what those keep and reload.
 */
package com.tapdaq.sdk;

import android.app.Activity;
import android.content.SharedPreferences;

import com.tapdaq.stub.AdServerStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FrequencyCapAndBlockingTest extends StandInTestBase {

    /**
     * One day in milliseconds. It is used both for seeding an expiration a day ahead and for
     * bounding the capping expiry the tracker computes.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private Activity activity;

    @Before
    public void createActivity() {
        // A new resumed activity for each test, since interstitial dialogs are shown on it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Only portrait interstitials are fetched, and the cache holds two, so both portrait creatives
     * the tests use (red and blue) can be cached together.
     */
    private TapdaqConfig portraitOnly() {
        return new TapdaqConfig().withCreativeTypesSupport(CreativeType.INTERSTITIAL_PORTRAIT).withMaxNumberOfCachedAdverts(2);
    }

    private void awaitPortraitCallbacks(int count) throws Exception {
        // Counts how many times the callback fired rather than whether it fired, because each
        // firing is taken as one more cached portrait advert. The check uses >= because a late
        // thread may add extra firings.
        await(count + " portrait adverts", () -> Collections.frequency(callbacks.names, "hasPortraitInterstitialAvailable") >= count);
    }

    private List<String> impressionCreativeIds() throws Exception {
        List<String> ids = new ArrayList<>();
        // received returns only POST bodies, in arrival order, so entry i is the i-th impression
        // the server got.
        for (JSONObject impression : server.received("/analytics/impression")) {
            ids.add(impression.getString("creativeId"));
        }
        return ids;
    }

    @Test
    public void configCapHoldsCreativesBackUntilTheExpiration() throws Exception {
        // With these caps each creative may be shown once. Two displays use red and blue, and the
        // third display is expected to find nothing.
        initialize(portraitOnly().withFrequencyCapping(1, 1));
        awaitPortraitCallbacks(2);

        Tapdaq.tapdaq().displayInterstitial(activity);
        Tapdaq.tapdaq().displayInterstitial(activity);
        // Clears earlier dialogs so that the null check below can only see a dialog from the third
        // display.
        ShadowDialog.reset();
        Tapdaq.tapdaq().displayInterstitial(activity);
        assertNull(ShadowDialog.getLatestDialog());
        awaitReceived("/analytics/impression", 2);

        // An expiration in the past lifts the caps. The callback count is taken first, so the wait
        // below needs one portrait callback that fires after the display on the next line.
        Tapdaq.tapdaq().properties().setFrequencyCapExpiration(new Date(System.currentTimeMillis() - 1));
        int cached = Collections.frequency(callbacks.names, "hasPortraitInterstitialAvailable");
        Tapdaq.tapdaq().displayInterstitial(activity);
        awaitPortraitCallbacks(cached + 1);
        Tapdaq.tapdaq().displayInterstitial(activity);
        awaitReceived("/analytics/impression", 3);
        String shownAgain = impressionCreativeIds().get(2);
        // The counter restarts when the caps lift, so the creative shown again has exactly one
        // impression since the expiry.
        assertEquals(1, Tapdaq.tapdaq().getNumberOfImpressionsSinceLastExpiry(shownAgain));
        assertTrue(Tapdaq.tapdaq().properties().getFrequencyCapExpiration().after(new Date()));
    }

    /**
     * Counts stored by an earlier start cap every creative, also green of the queue id that the
     * server has since replaced. Once the caps lift, each creative of the current queue comes back
     * once, and none of the replaced queue.
     */
    @Test
    public void liftedCapsBringBackEachCurrentCreativeOnce() throws Exception {
        // Seeds a state before start: caps run for another day, and red, blue and green have each
        // been shown once. The portrait type is also mapped to a landscape queue id, which the
        // server no longer lists for that type.
        stored().edit()
                .putLong("frequencyCapExpiration", System.currentTimeMillis() + DAY)
                .putInt("ImpressionCounter;portrait-red", 1).putInt("ImpressionCounter;portrait-blue", 1)
                .putInt("ImpressionCounter;landscape-green", 1)
                .putString("queueIds", "INTERSTITIAL_PORTRAIT:landscape-queue").commit();
        initialize(portraitOnly().withFrequencyCapping(1, 1));
        // The stored queue ids only mention portrait-queue once the fetched id has replaced the
        // seeded one.
        await("the replacing queue id stored", () ->
                stored().getString("queueIds", "").contains("portrait-queue"));
        AdQueue queue = Tapdaq.tapdaq().getQueues().get(CreativeType.INTERSTITIAL_PORTRAIT);
        // The queue's toString is the only view of its size used here. A size of 0 means the
        // stored counters have capped every creative.
        await("every creative capped", () -> queue.toString().contains("total number of ads=0"));

        Tapdaq.tapdaq().properties().setFrequencyCapExpiration(new Date(System.currentTimeMillis() - 1));
        Tapdaq.tapdaq().displayInterstitial(activity);
        awaitPortraitCallbacks(2);
        // The trailing comma makes the match exact: "total number of ads=2," cannot match a count
        // such as 20.
        assertTrue(queue.toString(), queue.toString().contains("total number of ads=2,"));
        // Green belongs only to the replaced queue, so its image must never be requested.
        assertEquals(0, count("/images/landscape-green.png"));
    }

    @Test
    public void advertCapHoldsItsSubscriptionBackAlsoAfterARestart() throws Exception {
        useData(Paths.get("src/test/resources/capped-data.json"));
        // This data file carries a per-advert cap on subscription sub-capped. Only one advert is
        // cached, so the second display below has nothing left to show.
        initialize(portraitOnly().withMaxNumberOfCachedAdverts(1));
        awaitPortraitCallbacks(1);

        Tapdaq.tapdaq().displayInterstitial(activity);
        ShadowDialog.reset();
        Tapdaq.tapdaq().displayInterstitial(activity);
        assertNull(ShadowDialog.getLatestDialog());
        String stored = stored().getString("subscriptionFrequencyCapDatasub-capped", null);
        // Only the prefix is compared. The record ends with an expiration time in milliseconds, as
        // the record written by hand in storedTrackersComeBackUnlessExpired shows.
        assertTrue(stored, stored.startsWith("1;1;1;"));

        // A new server starts with an empty request log, so the count of 1 below only counts the
        // queue fetch of the restarted Tapdaq.
        useData(Paths.get("src/test/resources/capped-data.json"));
        restartApp();
        initialize(null);
        await("the capped queue refetched", () -> count("/v1/queue-ids") == 1);
        // The assertions check that something is absent, which cannot be awaited, so this pause
        // gives caching time to run before they are checked.
        Thread.sleep(300);
        assertEquals(1, Tapdaq.tapdaq().adSettings().getDisplayTracker("sub-capped").getDisplayCount());
        // The display count reloaded from preferences keeps red's image from being fetched at all
        // after the restart.
        assertEquals(0, count("/images/portrait-red.png"));
    }

    @Test
    public void blockedTargetingIdsAreFetchedPersistedAndNeverCachedOnlyWhenBlockingIsOn() throws Exception {
        // The server looks up blocked ids by the idfa parameter, so this seeded id chooses which
        // ids it answers with.
        setAdvertisingId("device-with-blocks");
        initialize(portraitOnly());
        await("blue cached", () -> count("/images/portrait-blue.png") > 0);
        // With blocking off, blue is cached and the blocked-ids path is never asked for.
        assertEquals(0, count("/v1/blocked-targeting-ids"));

        // A new server starts with an empty request log. Without it, the blue image request from
        // the first start would fail the zero count below.
        useData(AdServerStandIn.DEFAULT_DATA);
        restartApp();
        initialize(portraitOnly().withIDFABlocking(true));
        // A shown dialog is used instead of callbacks, because threads of the first start can
        // still fire callbacks.
        displayOnceCached(activity);

        awaitReceived("/analytics/impression", 1);
        assertEquals(List.of("portrait-red"), impressionCreativeIds());
        assertEquals(0, count("/images/portrait-blue.png"));
        // The blocked ids answered by the server are stored as plain text under this key.
        assertEquals("target-blue", stored().getString("blockedTargetingIds", null));
    }

    /**
     * Counts stored by an earlier start: a creative shown as often as the default preference
     * waits behind the others, and when all have, one is still cached and shown.
     */
    @Test
    public void defaultFrequencyPreferenceFavoursLessShownCreativesButFallsBack() throws Exception {
        // The editor is kept so that the second start can add blue's counter to it. Red's entries
        // are committed here, before the first initialize.
        SharedPreferences.Editor stored = stored().edit()
                .putLong("frequencyCapExpiration", System.currentTimeMillis() + DAY)
                .putInt("ImpressionCounter;portrait-red", 3);
        stored.commit();
        initialize(portraitOnly().withMaxNumberOfCachedAdverts(1));
        awaitPortraitCallbacks(1);
        Tapdaq.tapdaq().displayInterstitial(activity);
        awaitReceived("/analytics/impression", 1);
        // Red was seeded with 3 impressions, which matches the default preference, so with one
        // cache slot the less-shown blue is the one cached and shown.
        assertEquals("portrait-blue", impressionCreativeIds().get(0));

        stored.putInt("ImpressionCounter;portrait-blue", 3).commit();
        restartApp();
        initialize(null);
        // Red and blue now both have 3 impressions. Any dialog appearing proves the fallback still
        // caches and shows one of them.
        displayOnceCached(activity);
    }

    @Test
    public void displayTrackerCountsWithinItsWindowAndRestartsOnChangeOrExpiry() {
        // The last two arguments are the cap and the duration in days, as getDisplayCap and
        // getDurationInDays confirm in the next test. Here that is a cap of 2 over 1 day.
        Ad ad = new InterstitialAd("app", "sub", "target", "store", null, false, 2, 1);
        DisplayTracker tracker = new DisplayTracker(2, 1);
        tracker.addDisplayAndUpdate(ad);
        assertTrue(tracker.isAllowedToDisplay());
        tracker.addDisplayAndUpdate(ad);
        // The second display reaches the cap of 2.
        assertFalse(tracker.isAllowedToDisplay());
        long expiry = tracker.getExpirationOfCapping().getTime() - System.currentTimeMillis();
        // The expiry lies one day after the cap is reached. The 5-second lower bound allows for
        // the time between those steps.
        assertTrue(expiry > DAY - 5000 && expiry <= DAY);

        // An advert with another cap (3 instead of 2) makes the tracker start over, so its count
        // is 1 rather than 3.
        tracker.addDisplayAndUpdate(new InterstitialAd("app", "sub", "target", "store", null, false, 3, 1));
        assertEquals(1, tracker.getDisplayCount());

        // This tracker is seeded with 2 displays against a cap of 2, but its expiration has
        // passed. It must therefore allow display again and drop the expiration.
        DisplayTracker ended = new DisplayTracker(2, 1, 2, new Date(System.currentTimeMillis() - 1));
        assertTrue(ended.isAllowedToDisplay());
        assertNull(ended.getExpirationOfCapping());
    }

    @Test
    public void storedTrackersComeBackUnlessExpired() {
        // The repository reads and writes the same "tapdaq" preferences that stored() returns.
        TapdaqRepositoryImpl repository = new TapdaqRepositoryImpl(context);
        AdSettings settings = new AdSettings(new ArrayList<String>(), new HashMap<String, DisplayTracker>());
        settings.trackNewDisplay(new InterstitialAd("app", "sub", "target", "store", null, false, 3, 7));
        repository.persistUpdatedAdSettings(settings);
        // A record for subscription "old" whose expiration passed 1 ms ago.
        stored().edit()
                .putString("subscriptionFrequencyCapDataold", "1;1;1;" + (System.currentTimeMillis() - 1)).commit();

        // A new repository reads only from preferences, so everything checked below survived
        // storage.
        AdSettings loaded = new TapdaqRepositoryImpl(context).fetchAdSettings();
        DisplayTracker tracker = loaded.getDisplayTracker("sub");
        assertEquals(3, tracker.getDisplayCap());
        assertEquals(7, tracker.getDurationInDays());
        assertEquals(1, tracker.getDisplayCount());
        // The expiration must come back equal to the millisecond.
        assertEquals(settings.getDisplayTracker("sub").getExpirationOfCapping(), tracker.getExpirationOfCapping());
        assertNull(loaded.getDisplayTracker("old"));
        // Loading removes an expired record from preferences instead of just skipping it.
        assertFalse(stored().contains("subscriptionFrequencyCapDataold"));
    }
}
