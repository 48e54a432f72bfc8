/*
 * Checks native adverts for two square sizes. Each test starts once the medium square advert is
 * reported available. One test reads the handed-out advert's text and images and checks that a
 * type whose icon never loads, or a type that was not configured, gives null. The other test
 * reports a display and a click and checks what is stored, posted and opened.
 */
package com.tapdaq.sdk;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class NativeAdTest extends StandInTestBase {

    @Before
    public void startWithNativeTypes() throws Exception {
        initialize(new TapdaqConfig().withCreativeTypesSupport(CreativeType.SQUARE_MEDIUM, CreativeType.SQUARE_SMALL));
        // The CreativeType form of the callback is awaited, using the type's enum name.
        awaitCallback("hasAdsAvailable:SQUARE_MEDIUM");
    }

    @Test
    public void nativeAdvertCarriesMetadataAndImagesAndNoneIsHandedOutWithoutIcon() throws Exception {
        NativeAd ad = Tapdaq.tapdaq().getNativeAdvert(CreativeType.SQUARE_MEDIUM);

        assertEquals("Yellow Puzzle", ad.getAppName());
        assertEquals("Slide the yellow tiles.", ad.getDescription());
        assertEquals("0.99", ad.getPrice());
        assertEquals("USD", ad.getCurrency());
        assertEquals("Install", ad.getButtonText());
        assertEquals("Example Games", ad.getDeveloperName());
        assertNotNull(ad.getImage());
        assertNotNull(ad.getIconImage());

        // The small square advert's icon is requested but never served. The pause then lets
        // caching finish, so the null check that follows cannot pass just because caching has not
        // run yet.
        await("the missing icon asked for", () -> count("/images/missing-icon.png") > 0);
        Thread.sleep(300);
        assertNull(Tapdaq.tapdaq().getNativeAdvert(CreativeType.SQUARE_SMALL));
        // This type is not configured, so there is no advert for it.
        assertNull(Tapdaq.tapdaq().getNativeAdvert(CreativeType.NEWSFEED_WIDE_LARGE));
    }

    @Test
    public void triggerDisplayAndClickReportTheNativeAdvert() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NativeAd ad = Tapdaq.tapdaq().getNativeAdvert(CreativeType.SQUARE_MEDIUM);

        ad.triggerDisplay(activity);
        // The impression counter is stored under "ImpressionCounter;" plus the creative id before
        // this call returns, so no wait is needed.
        assertEquals(1, context.getSharedPreferences("tapdaq", 0).getInt("ImpressionCounter;square-yellow", 0));
        awaitReceived("/analytics/impression", 1);
        JSONObject impression = server.received("/analytics/impression").get(0);
        assertEquals("square-yellow", impression.getString("creativeId"));
        assertEquals(1, impression.getJSONObject("advertAspectRatio").getInt("height"));
        // A square creative reports an aspect ratio of 1 by 1.
        assertEquals(1, impression.getJSONObject("advertAspectRatio").getInt("width"));

        ad.triggerClick(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The yellow advert has no custom URL, so the click opens its store page.
        assertEquals("market://details?id=com.example.yellow", intent.getDataString());
        awaitReceived("/analytics/click", 1);
        assertEquals("target-yellow", server.received("/analytics/click").get(0).getString("targetingId"));
    }
}
