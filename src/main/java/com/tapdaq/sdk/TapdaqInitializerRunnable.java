/*
 * Runs initialization off the caller's thread. It looks up the advertising id, builds
 * TapdaqProperties from the display and locale, persists properties and config, then reports
 * boot-up to the analytics service until that succeeds. Only after a 2xx boot-up reply does it
 * stop the ongoing initialization, mark initialization done and start the ad queues. Display width
 * and height and their greatest common factor feed the aspect-ratio and slim values. The factor is
 * cached in a field, so both aspect-ratio methods divide by the same number.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.os.Build;
import android.util.Log;

class TapdaqInitializerRunnable implements Runnable {

    private final TapdaqAnalyticsService service = new TapdaqAnalyticsServiceImpl();
    private final TapdaqHelper tapdaqHelper = new TapdaqHelper();
    private final String applicationId;
    private final String clientKey;
    private final Context context;
    /**
     * Null until setGreatestCommonFactor first runs, then fixed for the life of this runnable.
     */
    private Integer greatestCommonFactor;

    TapdaqInitializerRunnable(String applicationId, String clientKey, Context context) {
        this.applicationId = applicationId;
        this.clientKey = clientKey;
        this.context = context;
    }

    private String getAndroidVersion() {
        String regexToRemoveEverythingExceptNumbersAndPeriod = "[^\\d.]";
        int oneCharacter = 1;
        // The stripped string only decides whether a fallback is needed, and the raw RELEASE is
        // returned unchanged. For example, "8.1.0" is returned as is, while a release with no
        // digit or period gives "1.0".
        return (Build.VERSION.RELEASE.replaceAll(regexToRemoveEverythingExceptNumbersAndPeriod, "").length() < oneCharacter) ? "1.0" : Build.VERSION.RELEASE;
    }

    private Integer getAspectRatioHeight(Context context) {
        setGreatestCommonFactor(context);
        // Divides by the shared factor. For example, 1920 high by 1080 wide has factor 120, giving
        // 16 here and 9 for the width.
        return context.getResources().getDisplayMetrics().heightPixels / greatestCommonFactor;
    }

    private Integer getAspectRatioWidth(Context context) {
        setGreatestCommonFactor(context);
        return context.getResources().getDisplayMetrics().widthPixels / greatestCommonFactor;
    }

    private String getCountry(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    private String getLocale(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * Calculates the resolution from height in pixels.
     */
    private String getResolution(Context context) {
        int heightPixels = context.getResources().getDisplayMetrics().heightPixels;

        // Buckets by height alone. For example, 800 px gives "1.5" and 1920 px gives "3.0".
        if (heightPixels <= 600) {
            return "1.0";
        } else if (heightPixels <= 900) {
            return "1.5";
        } else if (heightPixels <= 1200) {
            return "2.0";
        } else {
            return "3.0";
        }
    }

    private void setGreatestCommonFactor(Context context) {
        if (greatestCommonFactor == null) {
            int heightPixels = context.getResources().getDisplayMetrics().heightPixels;
            int widthPixels = context.getResources().getDisplayMetrics().widthPixels;

            greatestCommonFactor = tapdaqHelper.getGreatestCommonFactor(heightPixels, widthPixels);
        }
    }

    private void updateProperties(String applicationId, String clientKey, String idfa, Context context) {
        // The argument order must match the TapdaqProperties constructor. getIsFirstBootup writes
        // its flag when it returns true, so a second call during the same start would report
        // false.
        TapdaqProperties properties = new TapdaqProperties(applicationId,
                clientKey,
                idfa,
                getResolution(context),
                getCountry(context),
                getLocale(context),
                getAndroidVersion(),
                tapdaqHelper.getFrequencyExpiration(context),
                getAspectRatioHeight(context),
                getAspectRatioWidth(context),
                tapdaqHelper.getIsFirstBootup(context),
                getIsSlim());

        Tapdaq.tapdaq().updateProperties(properties);
    }

    public boolean getIsSlim() {
        double widthPixels = context.getResources().getDisplayMetrics().widthPixels;
        double heightPixels = context.getResources().getDisplayMetrics().heightPixels;
        // Divides height by width, so 1920 by 1080 gives about 1.78 before the threshold
        // comparison, and landscape dimensions give a ratio below 1.
        double currentRatio = heightPixels / widthPixels;
        return currentRatio > TapdaqScreenProperties.FAT_VS_SLIM_RATIO_THRESHOLD;
    }

    @Override
    public void run() {
        String advertisementId = tapdaqHelper.getAdvertisementId(context);

        // Without an advertising id, nothing is persisted and initialization does not complete on
        // this run.
        if (advertisementId != null) {
            // Properties must be set before bootUp, because the analytics payload reads them
            // through Tapdaq.tapdaq().properties().
            updateProperties(applicationId, clientKey, advertisementId, context);
            Tapdaq.tapdaq().writePropertiesToSharedPreferences();
            Tapdaq.tapdaq().writeConfigToSharedPreferences();
            Log.i("TAPDAQ", "Initializing Tapdaq. Version=android-sdk_2.4.1");

            boolean isAdvertisementReachable = service.bootUp();
            // Retries without limit at 10-second intervals and blocks this thread meanwhile. An
            // interrupt during the sleep is logged and the loop continues.
            while (!isAdvertisementReachable) {
                final int POLLING_INTERVAL_MILLISECONDS = 10 * 1000;
                Log.i("TAPDAQ", "Retrying initialization of tapdaq (will repeat every "
                        + POLLING_INTERVAL_MILLISECONDS / 1000 + " seconds)");

                try {
                    Thread.sleep(POLLING_INTERVAL_MILLISECONDS);
                } catch (InterruptedException e) {
                    Log.e("TAPDAQ", "Initialization thread was interrupted!)");
                    e.printStackTrace();
                }

                isAdvertisementReachable = service.bootUp();
            }

            // These three calls run only after a successful boot-up, so the queues are not
            // initiated before the server has accepted it.
            Tapdaq.tapdaq().stopOngoingInitialization();
            Tapdaq.tapdaq().setHasBeenInitialized();
            Tapdaq.tapdaq().initiateQueues(context);
        }
    }
}
