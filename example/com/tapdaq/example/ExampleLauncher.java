/*
 * Starts AdServerStandIn with its default data and points the SDK at it through the tapdaq.server
 * property. It then builds and sets up ExampleActivity and drives the main looper until the
 * activity records didDisplayInterstitial. It then prints the recorded callbacks and received
 * requests, and stops the server even when a step throws.
 */
package com.tapdaq.example;

import android.os.Looper;

import com.tapdaq.stub.AdServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs ExampleActivity under Robolectric against the stand-in ad server, then prints the callbacks
 * the activity got and what the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        AdServerStandIn server = new AdServerStandIn(AdServerStandIn.DEFAULT_DATA);
        System.setProperty("tapdaq.server", server.url());
        try {
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

            // Gives up after 20 seconds even when no interstitial is shown, so the printout still
            // happens.
            long end = System.currentTimeMillis() + 20000;
            while (!activity.callbacks.contains("didDisplayInterstitial") && System.currentTimeMillis() < end) {
                // Runs tasks posted to the main looper, which Robolectric otherwise leaves queued.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // Gives work still running on other threads half a second before the lists are
            // printed.
            Thread.sleep(500);

            System.out.println("Callbacks the app got:");
            for (String callback : activity.callbacks) {
                System.out.println("  " + callback);
            }
            System.out.println("Requests the stand-in received:");
            for (AdServerStandIn.Request request : server.requests()) {
                System.out.println("  " + request);
            }
        } finally {
            server.stop();
        }
    }
}
