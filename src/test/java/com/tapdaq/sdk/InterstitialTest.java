/*
 * Checks interstitial display with both portrait and landscape queues filled. Every test starts
 * only after two portrait adverts and one landscape advert are cached. The display helper returns
 * the dialog shown, and the tests check its size and layout, the impressions and clicks posted,
 * the closing paths and the orientation choice.
 */
package com.tapdaq.sdk;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InterstitialTest extends StandInTestBase {

    private Activity activity;

    @Before
    public void startWithBothInterstitials() throws Exception {
        // Dialogs need a running activity, so one is built and resumed before initialize.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        initialize(new TapdaqConfig()
                .withCreativeTypesSupport(CreativeType.INTERSTITIAL_PORTRAIT, CreativeType.INTERSTITIAL_LANDSCAPE)
                .withMaxNumberOfCachedAdverts(2));
        // Two portrait callbacks are awaited so that both red and blue are cached before any test
        // displays.
        await("two portrait adverts cached", () -> Collections.frequency(callbacks.names, "hasPortraitInterstitialAvailable") >= 2);
        awaitCallback("hasLandscapeInterstitialAvailable");
    }

    private InterstitialDialog display() {
        Tapdaq.tapdaq().displayInterstitial(activity);
        // Returns the latest dialog Robolectric recorded, cast to InterstitialDialog.
        return (InterstitialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void displayShowsCachedAdvertsInTurnSizedWithXButtonAndSendsImpressions() throws Exception {
        InterstitialDialog first = display();
        assertTrue(first.isShowing());
        // The X button and the advert share one parent, so the button is laid over the advert.
        assertEquals(first.getxButtonView().getParent(), first.getInterstitialView().getParent());
        FrameLayout.LayoutParams size = (FrameLayout.LayoutParams) first.getInterstitialView().getLayoutParams();
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // The width is 80% of the screen and the height is 4/3 of the width, with 1 pixel of
        // rounding allowed. For example, a 320-pixel screen gives 256 by about 341.
        assertEquals((int) (screenWidth * 0.8), size.width);
        assertEquals(size.width * 4 / 3, size.height, 1);
        first.dismiss();
        // The second display takes the other cached portrait creative.
        display().dismiss();

        awaitReceived("/analytics/impression", 2);
        List<JSONObject> impressions = server.received("/analytics/impression");
        assertEquals(new HashSet<>(Arrays.asList("portrait-red", "portrait-blue")), new HashSet<>(Arrays.asList(
                impressions.get(0).getString("creativeId"), impressions.get(1).getString("creativeId"))));
        // Caching ran on separate threads, so either creative may come first, and the record is
        // picked by its id.
        JSONObject red = impressions.get(0).getString("creativeId").equals("portrait-red") ? impressions.get(0) : impressions.get(1);
        assertEquals("app-red", red.getString("advertiserId"));
        assertEquals("target-red", red.getString("targetingId"));
        assertEquals("sub-red", red.getString("subscriptionId"));
        assertEquals(2, Collections.frequency(callbacks.names, "didDisplayInterstitial"));
    }

    @Test
    public void landscapeOrientationTakesTheLandscapeQueue() throws Exception {
        // The "+land" qualifier switches the configuration to landscape, so display draws from the
        // landscape queue.
        RuntimeEnvironment.setQualifiers("+land");
        display();

        awaitReceived("/analytics/impression", 1);
        assertEquals("landscape-green", server.received("/analytics/impression").get(0).getString("creativeId"));
    }

    @Test
    public void xButtonAndTapOutsideEachCloseTheDialogOnce() {
        InterstitialDialog dialog = display();
        dialog.getxButtonView().performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, Collections.frequency(callbacks.names, "didCloseInterstitial"));

        dialog = display();
        // A touch outside the dialog closes it just as the X button does.
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertFalse(dialog.isShowing());
        assertEquals(2, Collections.frequency(callbacks.names, "didCloseInterstitial"));
    }

    @Test
    public void clickOpensCustomUrlOrStorePageAndSendsClick() throws Exception {
        HashSet<String> opened = new HashSet<>();
        // Each pass shows a new dialog. The two cached creatives open different targets: red opens
        // a custom URL and blue opens a store page.
        for (int i = 0; i < 2; i++) {
            InterstitialDialog dialog = display();
            dialog.getInterstitialView().performClick();
            // Clicking the advert also closes its dialog.
            assertFalse(dialog.isShowing());
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            opened.add(intent.getDataString());
        }

        assertEquals(new HashSet<>(Arrays.asList("https://example.com/red", "market://details?id=com.example.blue")), opened);
        assertEquals(2, Collections.frequency(callbacks.names, "didClickInterstitial"));
        awaitReceived("/analytics/click", 2);
        // The two clicks come from different creatives, because each display took the next cached
        // advert.
        assertNotEquals(server.received("/analytics/click").get(0).getString("creativeId"),
                server.received("/analytics/click").get(1).getString("creativeId"));
    }
}
