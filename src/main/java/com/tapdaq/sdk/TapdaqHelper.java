/*
 * Gathers helper operations used around initialization and ad display: persistence in the "tapdaq"
 * SharedPreferences file, thread and UI-thread dispatch, advertising id lookup, frequency-cap
 * expiry and validation checks. Config, properties, ad settings and queue ids go through a lazily
 * created TapdaqRepository. Impression counters, the first-boot flag and the frequency-cap expiry
 * are read and written directly in the preferences file. Impression counters are stored under keys
 * made of "ImpressionCounter;" plus a key, and the load method strips that prefix back off.
 * displayDialogOnUIThread funnels interstitial creation and display onto the main looper.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

class TapdaqHelper {

    /**
     * Created on first use by tapdaqRepository(Context) and reused after that, so read it only
     * through that method.
     */
    private TapdaqRepository tapdaqRepository;

    private boolean currentThreadIsUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Converts whole days to milliseconds. For example, 3 days gives 259,200,000 ms.
     */
    private long getDaysInMilliseconds(int numberOfDays) {
        return TimeUnit.MILLISECONDS.convert(numberOfDays, TimeUnit.DAYS);
    }

    /**
     * Inside the runnable, stats for the dialog's impression are sent before show(), and
     * didDisplayInterstitial fires only after show() returns.
     */
    private Runnable getDialogDisplayerRunnable(final Context context, final InterstitialAd interstitialToBeDisplayed) {
        return new Runnable() {
            public void run() {
                InterstitialDialog interstitialDialog = getInterstitialDialog(context, interstitialToBeDisplayed);
                Tapdaq.tapdaq().sendStats(interstitialDialog.getImpressionData(), context);
                interstitialDialog.show();
                Tapdaq.tapdaq().callbacks().didDisplayInterstitial();
            }
        };
    }

    /**
     * The repository keeps whichever context it was first built with, and contexts passed on later
     * calls are ignored.
     */
    private TapdaqRepository tapdaqRepository(Context context) {
        if (tapdaqRepository == null) {
            tapdaqRepository = new TapdaqRepositoryImpl(context);
        }
        return tapdaqRepository;
    }

    /**
     * Removes each key containing "ImpressionCounter", which matches the prefix written by
     * updateImpressionCounterSharedPreferences, and leaves other keys untouched. apply() writes
     * asynchronously.
     */
    public void clearImpressionCounterSharedPreferences(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        for (String key : sharedPreferences.getAll().keySet()) {
            if (key.contains("ImpressionCounter")) {
                editor.remove(key);
            }
        }

        editor.apply();
    }

    /**
     * Clears data that were persisted in the sharedPrefs.
     */
    void clearSharedPreferences(Context context) {
        // commit() writes synchronously, unlike the apply() calls elsewhere. clear() also wipes
        // the impression counters, the first-boot flag and the frequency-cap expiry kept in this
        // file.
        getSharedPreferences(context).edit().clear().commit();
    }

    /**
     * Returns {@code true} if the current screen orientation is landscape.
     */
    boolean currentOrientationIsLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Displays the provided interstitial on the UI thread.
     */
    void displayDialogOnUIThread(final Context context, final InterstitialAd interstitialToBeDisplayed) {
        Runnable runnable = getDialogDisplayerRunnable(context, interstitialToBeDisplayed);

        // Runs the runnable inline when already on the main looper and otherwise posts it there,
        // so dialog creation and show() happen on the UI thread either way.
        if (currentThreadIsUIThread()) {
            runnable.run();
        } else {
            (new Handler(Looper.getMainLooper())).post(runnable);
        }
    }

    @Nullable
    public String getAdvertisementId(Context context) {
        String advertisementId = null;
        try {
            // getAdvertisingIdInfo blocks and is not meant for the main thread. Any exception is
            // logged and leaves null, which makes TapdaqInitializerRunnable skip initialization.
            advertisementId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception exception) {
            Log.e("TAPDAQ", "Something went wrong while getting advertisement id!", exception);
        }

        return advertisementId;
    }

    Date getFrequencyExpiration(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        Long frequencyCapExpirationInMilliseconds = prefs.getLong("frequencyCapExpiration", 0L);
        Integer frequencyCapDurationInDays = prefs.getInt("frequencyCapDurationInDays", 0);
        Date frequencyCapExpiration;

        // A stored 0, which is also the default when the key is missing, means no expiry was
        // saved, so one is derived as now plus the stored duration. With no stored duration
        // either, the result is simply now.
        if (frequencyCapExpirationInMilliseconds == 0L) {
            frequencyCapExpiration = new Date();
            frequencyCapExpiration.setTime(frequencyCapExpiration.getTime() + getDaysInMilliseconds(frequencyCapDurationInDays));
        } else {
            frequencyCapExpiration = new Date(frequencyCapExpirationInMilliseconds);
        }

        return frequencyCapExpiration;
    }

    /**
     * Uses Euclid's algorithm by recursion. For example, (1920, 1080) becomes (1080, 840), then
     * (840, 240), then (240, 120), then (120, 0), and returns 120.
     */
    int getGreatestCommonFactor(int numberA, int numberB) {
        if (numberB != 0) {
            return getGreatestCommonFactor(numberB, numberA % numberB);
        } else {
            return numberA;
        }
    }

    InterstitialDialog getInterstitialDialog(Context context, InterstitialAd interstitialToBeDisplayed) {
        return new InterstitialDialog(context, interstitialToBeDisplayed);
    }

    boolean getIsFirstBootup(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        // The key's presence, not its value, marks later boots. The first call writes the key, so
        // this returns true only once per preferences file, and later calls, even in the same run,
        // return false.
        boolean isFirstBootup = !prefs.contains("isFirstBootup");

        if (isFirstBootup) {
            prefs.edit().putBoolean("isFirstBootup", false).apply();
        }

        return isFirstBootup;
    }

    TapdaqProperties getPropertiesLoadedFromSharedPreferences(Context context) {
        return tapdaqRepository(context).fetchProperties();
    }

    SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("tapdaq", Context.MODE_PRIVATE);
    }

    Thread getThread(Runnable runnable) {
        return new Thread(runnable);
    }

    /**
     * Checks whether initialization data has previously been persisted.
     *
     * @param context the application context
     * @return true if initialization has previously been completed, otherwise false
     */
    boolean hasPreviouslyBeenInitialized(Context context) {
        return tapdaqRepository(context).hasInitializationDataBeenPersistedPreviously();
    }

    /**
     * Validates that all credentials are available and that Tapdaq has been initialized.
     */
    boolean isReadyToDisplayInterstitial(String applicationId, String clientKey, boolean hasBeenInitialized) {
        // The && chain stops at the first false check, so once applicationId fails the other two
        // are not evaluated.
        return ValidationLog.notNull(applicationId, "Tapdaq has not been intialized with credentials!")
                && ValidationLog.notNull(clientKey, "Tapdaq has not been intialized with credentials!")
                && ValidationLog.isTrue(hasBeenInitialized, "Tapdaq has not been initialized!");
    }

    boolean isReadyToInitialize(String applicationId, String clientKey, Context context) {
        return ValidationLog.notNull(applicationId, "ApplicationId is missing!")
                && ValidationLog.notNull(clientKey, "ClientKey is missing!")
                && ValidationLog.notNull(context, "Context is missing!");
    }

    public AdSettings loadAdSettings(Context context) {
        return tapdaqRepository(context).fetchAdSettings();
    }

    TapdaqConfig loadConfigFromSharedPreferences(Context context) {
        return tapdaqRepository(context).fetchConfig();
    }

    public ConcurrentHashMap<String, Integer> loadImpressionCounterMapFromSharedPreferences(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        ConcurrentHashMap<String, Integer> impressionCounterMap = new ConcurrentHashMap<>();
        Map<String, ?> preferences = sharedPreferences.getAll();

        for (String key : preferences.keySet()) {
            if (key.contains("ImpressionCounter")) {
                // Takes the part after the first ';', so "ImpressionCounter;abc" maps to "abc".
                // The value is cast to Integer because updateImpressionCounterSharedPreferences
                // stores ints.
                impressionCounterMap.put(key.split(";")[1], (Integer) preferences.get(key));
            }
        }

        return impressionCounterMap;
    }

    public Map<CreativeType, AdQueue> loadQueueIdsFromSharedPreferences(Context context) {
        return tapdaqRepository(context).fetchEmptyQueuesWithQueueIds();
    }

    void saveUpdatedAdSettings(AdSettings adSettings, Context context) {
        tapdaqRepository(context).persistUpdatedAdSettings(adSettings);
    }

    /**
     * Starts a new thread that runs the provided runnable.
     */
    void threadStarter(Runnable runnable, int threadPriority) {
        Thread thread = getThread(runnable);
        // The priority must be set before start(), and the method returns without waiting for the
        // thread.
        thread.setPriority(threadPriority);
        thread.start();
    }

    /**
     * Updates expiration time used for frequencyCap.
     */
    void updateFrequencyCapExpiration(Context context) {
        SharedPreferences.Editor prefsEditor = getSharedPreferences(context).edit();
        int frequencyCapDurationInDays = Tapdaq.tapdaq().config().getFrequencyCapDurationInDays();
        // The expiry is now plus the configured duration. With a 2-day duration it lies
        // 172,800,000 ms ahead.
        long frequencyCapExpirationInMilliseconds = (new Date()).getTime() + getDaysInMilliseconds(frequencyCapDurationInDays);

        // Updates the in-memory properties and the stored value together, so
        // getFrequencyExpiration returns this same instant on a later start.
        Tapdaq.tapdaq().properties().setFrequencyCapExpiration(new Date(frequencyCapExpirationInMilliseconds));
        prefsEditor.putLong("frequencyCapExpiration", frequencyCapExpirationInMilliseconds);
        prefsEditor.apply();
    }

    public void updateImpressionCounterSharedPreferences(String key, int newValue, Context context) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        // The "ImpressionCounter;" prefix is what the load and clear methods search for. A new
        // value overwrites any earlier count for that key.
        editor.putInt("ImpressionCounter;" + key, newValue);
        editor.apply();
    }

    void writeConfigToSharedPreferences(TapdaqConfig config, Context context) {
        tapdaqRepository(context).persistConfiguration(config);
    }

    void writePropertiesToSharedPreferences(TapdaqProperties properties, Context context) {
        tapdaqRepository(context).persistProperties(properties);
    }
}
