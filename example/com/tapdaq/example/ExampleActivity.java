/*
 * Starts the SDK when the activity is created and shows one interstitial as soon as a portrait one
 * is reported available. Each callback records its name in a list that another thread can read.
 * Callbacks are set before initialize, so the background start reports to them rather than to the
 * default do-nothing object. The config asks for portrait and landscape interstitials and one
 * native type.
 */
package com.tapdaq.example;

import android.app.Activity;
import android.os.Bundle;

import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.TapdaqCallbacks;
import com.tapdaq.sdk.TapdaqConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An app's activity: it starts the SDK and shows an interstitial as soon as one is available.
 */
public class ExampleActivity extends Activity {

    /**
     * Copy-on-write, so the launcher can iterate it while callbacks, which may arrive on a
     * background thread, keep adding.
     */
    final List<String> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Keeps a repeated portrait-availability call from showing a second interstitial.
     */
    private boolean interstitialShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Tapdaq.tapdaq().setCallbacks(new TapdaqCallbacks() {
            @Override
            public void hasPortraitInterstitialAvailable() {
                callbacks.add("hasPortraitInterstitialAvailable");
                if (!interstitialShown) {
                    interstitialShown = true;
                    Tapdaq.tapdaq().displayInterstitial(ExampleActivity.this);
                }
            }

            @Override
            public void hasLandscapeInterstitialAvailable() {
                callbacks.add("hasLandscapeInterstitialAvailable");
            }

            @Override
            public void hasAdsAvailable(CreativeType creativeType) {
                callbacks.add("hasAdsAvailable " + creativeType);
            }

            @Override
            public void didDisplayInterstitial() {
                callbacks.add("didDisplayInterstitial");
            }
        });

        Tapdaq.tapdaq().initialize(this, "example-app", "example-key", new TapdaqConfig()
                .withCreativeTypesSupport(CreativeType.INTERSTITIAL_PORTRAIT,
                        CreativeType.INTERSTITIAL_LANDSCAPE,
                        CreativeType.SQUARE_MEDIUM));
    }
}
