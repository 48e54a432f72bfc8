package com.tapdaq.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import com.tapdaq.stub.AdServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.fail;

/**
 * Runs each test against a fresh stand-in server and a fresh Tapdaq, as a new app process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {

    static final String APPLICATION_ID = "app-id";
    static final String CLIENT_KEY = "client-key";

    AdServerStandIn server;
    Application context;
    final RecordingCallbacks callbacks = new RecordingCallbacks();

    Path data() {
        return AdServerStandIn.DEFAULT_DATA;
    }

    @Before
    public void startStandIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new AdServerStandIn(data());
        System.setProperty("tapdaq.server", server.url());
        restartApp();
    }

    void useData(Path data) throws Exception {
        server.stop();
        server = new AdServerStandIn(data);
        System.setProperty("tapdaq.server", server.url());
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    /**
     * A new Tapdaq, as after the app's process restarts; stored data stays.
     */
    void restartApp() throws Exception {
        Field instance = Tapdaq.class.getDeclaredField("tapdaq");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    void initialize(TapdaqConfig config) {
        Tapdaq.tapdaq().setCallbacks(callbacks);
        Tapdaq.tapdaq().initialize(context, APPLICATION_ID, CLIENT_KEY, config);
    }

    /**
     * The SDK's own preferences file.
     */
    SharedPreferences stored() {
        return context.getSharedPreferences("tapdaq", 0);
    }

    void setAdvertisingId(String id) {
        context.getSharedPreferences("advertising_id", 0).edit().putString("id", id).commit();
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    long count(String path) {
        return server.requests().stream().filter(request -> request.path.equals(path)).count();
    }

    void awaitCallback(String name) throws Exception {
        await(name, () -> callbacks.names.contains(name));
    }

    void awaitReceived(String path, int count) throws Exception {
        await(count + " at " + path, () -> server.received(path).size() >= count);
    }

    /**
     * After a restart, threads of the earlier start can still fire callbacks, so only a shown
     * dialog tells that this start has an interstitial cached; until then, display is asked again.
     */
    void displayOnceCached(Activity activity) throws Exception {
        ShadowDialog.reset();
        await("an interstitial shown", () -> {
            Tapdaq.tapdaq().displayInterstitial(activity);
            return ShadowDialog.getLatestDialog() != null;
        });
    }

    /**
     * As displayOnceCached, for a native advert: asks until one is handed out.
     */
    NativeAd nativeAdvertOnceCached(CreativeType creativeType) throws Exception {
        NativeAd[] ad = new NativeAd[1];
        await("a native " + creativeType, () -> (ad[0] = Tapdaq.tapdaq().getNativeAdvert(creativeType)) != null);
        return ad[0];
    }

    /**
     * Records what this test's start fires. Threads of an earlier test's start, made before this
     * recorder, can still reach the new Tapdaq, as they could not once a real app's process ends.
     */
    static class RecordingCallbacks extends TapdaqCallbacks {
        final List<String> names = new CopyOnWriteArrayList<>();
        private final Thread testThread = Thread.currentThread();
        private final long lastEarlierThreadId = new Thread().getId();

        private void record(String name) {
            Thread thread = Thread.currentThread();
            if (thread == testThread || thread.getId() > lastEarlierThreadId) {
                names.add(name);
            }
        }

        @Override public void didDisplayInterstitial() { record("didDisplayInterstitial"); }
        @Override public void didClickInterstitial() { record("didClickInterstitial"); }
        @Override public void didCloseInterstitial() { record("didCloseInterstitial"); }
        @Override public void hasAdsAvailable(CreativeType type) { record("hasAdsAvailable:" + type); }
        @Override public void hasNoAdsAvailable(CreativeType type) { record("hasNoAdsAvailable:" + type); }
        @Override public void hasPortraitInterstitialAvailable() { record("hasPortraitInterstitialAvailable"); }
        @Override public void hasLandscapeInterstitialAvailable() { record("hasLandscapeInterstitialAvailable"); }
        @Override public void hasNoPortraitInterstitialAvailable() { record("hasNoPortraitInterstitialAvailable"); }
        @Override public void hasNoLandscapeInterstitialAvailable() { record("hasNoLandscapeInterstitialAvailable"); }
        @Override public void hasAdsAvailable(String ratio, String size) { record("hasAdsAvailable:" + ratio + ":" + size); }
        @Override public void hasNoAdsAvailable(String ratio, String size) { record("hasNoAdsAvailable:" + ratio + ":" + size); }
    }
}
