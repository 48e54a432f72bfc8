package com.tapdaq.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK as an app sees it: initialize once with the app's credentials, then display
 * interstitials and fetch native adverts. Everything else in the SDK reaches its state through
 * tapdaq().
 */
public class Tapdaq {

    private static Tapdaq tapdaq;

    private final TapdaqHelper helper = new TapdaqHelper();
    private final TapdaqStatData statData = new TapdaqStatData();
    private final TapdaqAnalyticsService analyticsService = new TapdaqAnalyticsServiceImpl();
    private final QueueService queueService = new QueueServiceImpl();
    private final Map<String, Bitmap> imageCache = new ConcurrentHashMap<>();
    private final Map<CreativeType, AdQueue> queues = new ConcurrentHashMap<>();
    private Map<String, Integer> impressionCounter = new ConcurrentHashMap<>();
    private TapdaqCallbacks callbacks = new TapdaqCallbacks();
    private TapdaqConfig config = new TapdaqConfig();
    private TapdaqProperties properties;
    private AdSettings adSettings;
    private Context context;
    private String applicationId;
    private String clientKey;
    private volatile boolean initializationIsOngoing;
    private volatile boolean hasBeenInitialized;

    private Tapdaq() {
    }

    public static synchronized Tapdaq tapdaq() {
        if (tapdaq == null) {
            tapdaq = new Tapdaq();
        }
        return tapdaq;
    }

    /**
     * Starts the SDK on a background thread. A null config takes the one stored by an earlier
     * start. Stored data of other credentials is cleared first.
     */
    public void initialize(Context context, String applicationId, String clientKey, @Nullable TapdaqConfig config) {
        if (!helper.isReadyToInitialize(applicationId, clientKey, context)) {
            return;
        }
        if (initializationIsOngoing) {
            Log.i("TAPDAQ", "Tapdaq is already being initialized.");
            return;
        }
        initializationIsOngoing = true;
        this.context = context.getApplicationContext();
        this.applicationId = applicationId;
        this.clientKey = clientKey;

        if (helper.hasPreviouslyBeenInitialized(this.context)) {
            TapdaqProperties storedProperties = helper.getPropertiesLoadedFromSharedPreferences(this.context);
            if (!applicationId.equals(storedProperties.getApplicationId())
                    || !clientKey.equals(storedProperties.getClientKey())) {
                Log.i("TAPDAQ", "New credentials, clearing stored data.");
                helper.clearSharedPreferences(this.context);
            }
        }

        if (config == null) {
            config = helper.loadConfigFromSharedPreferences(this.context);
        }
        this.config = config != null ? config : new TapdaqConfig();
        adSettings = helper.loadAdSettings(this.context);
        impressionCounter = helper.loadImpressionCounterMapFromSharedPreferences(this.context);

        helper.threadStarter(new TapdaqInitializerRunnable(applicationId, clientKey, this.context), Thread.MIN_PRIORITY);
    }

    public void setCallbacks(@Nullable TapdaqCallbacks callbacks) {
        this.callbacks = callbacks != null ? callbacks : new TapdaqCallbacks();
    }

    public void displayInterstitial(Context activityContext) {
        if (!helper.isReadyToDisplayInterstitial(applicationId, clientKey, hasBeenInitialized)) {
            return;
        }

        CreativeType type = helper.currentOrientationIsLandscape(activityContext)
                ? CreativeType.INTERSTITIAL_LANDSCAPE
                : CreativeType.INTERSTITIAL_PORTRAIT;
        Ad ad = fetchAdForDisplay(type);

        if (ad == null) {
            Log.w("TAPDAQ", "No interstitial available to display. creativeType=" + type);
            return;
        }

        updateImpressionCounter(ad, activityContext);
        helper.displayDialogOnUIThread(activityContext, (InterstitialAd) ad);
    }

    /**
     * The next cached native advert of the type, or null when there is none.
     */
    @Nullable
    public NativeAd getNativeAdvert(CreativeType creativeType) {
        Ad ad = fetchAdForDisplay(creativeType);

        if (!(ad instanceof NativeAd)) {
            return null;
        }

        NativeAd nativeAd = (NativeAd) ad;
        nativeAd.setCreativeType(creativeType);
        return nativeAd;
    }

    @Nullable
    private Ad fetchAdForDisplay(CreativeType creativeType) {
        AdQueue queue = queues.get(creativeType);
        return queue == null ? null : queue.fetchAdForDisplay();
    }

    void updateProperties(TapdaqProperties properties) {
        this.properties = properties;
    }

    TapdaqProperties properties() {
        return properties;
    }

    TapdaqConfig config() {
        return config;
    }

    AdSettings adSettings() {
        return adSettings;
    }

    TapdaqCallbacks callbacks() {
        return callbacks;
    }

    void writePropertiesToSharedPreferences() {
        helper.writePropertiesToSharedPreferences(properties, context);
    }

    void writeConfigToSharedPreferences() {
        helper.writeConfigToSharedPreferences(config, context);
    }

    void stopOngoingInitialization() {
        initializationIsOngoing = false;
    }

    void setHasBeenInitialized() {
        hasBeenInitialized = true;
        properties.setHasBeenBootedUp();
    }

    /**
     * Blocked targeting ids come first, so no queue caches an ad that they block. Stored queues
     * are refetched here; the queue-id update then refetches only those whose id changed.
     */
    void initiateQueues(Context context) {
        if (config.isBlockingIDFAs()) {
            queueService.updateBlockedTargetingIds(context);
        }

        queues.clear();
        Map<CreativeType, AdQueue> storedQueues = helper.loadQueueIdsFromSharedPreferences(context);
        if (storedQueues != null) {
            queues.putAll(storedQueues);
        }
        for (AdQueue queue : queues.values()) {
            queue.update();
        }

        queueService.updateQueueIdsAndCorrespondingQueues(context);
    }

    Map<CreativeType, AdQueue> getQueues() {
        return queues;
    }

    /**
     * Stores the stat, then sends every unsent one on a thread. Only delivered stats are removed;
     * sends run one at a time, so none goes out twice.
     */
    void sendStats(AnalyticsData analyticsData, final Context context) {
        statData.addUnsentStat(analyticsData, context);

        helper.threadStarter(new Runnable() {
            @Override
            public void run() {
                synchronized (statData) {
                    List<AnalyticsData> delivered = new ArrayList<>();
                    for (AnalyticsData stat : statData.getUnsentStats(context)) {
                        boolean isDelivered = stat instanceof ClickData
                                ? analyticsService.click((ClickData) stat)
                                : analyticsService.sendImpression((ImpressionData) stat);
                        if (isDelivered) {
                            delivered.add(stat);
                        }
                    }
                    statData.removeUnsentStats(delivered, context);
                }
            }
        }, Thread.MIN_PRIORITY);
    }

    /**
     * Counts one more impression of the ad's creative, after clearing the counts once the stored
     * expiration has passed, and tracks the display for the ad's own cap.
     */
    void updateImpressionCounter(Ad ad, Context context) {
        if (new Date().after(properties.getFrequencyCapExpiration())) {
            impressionCounter.clear();
            helper.clearImpressionCounterSharedPreferences(context);
            helper.updateFrequencyCapExpiration(context);
        }

        String creativeId = ad.getCreative().getCreativeId();
        int impressions = getNumberOfImpressionsSinceLastExpiry(creativeId) + 1;
        impressionCounter.put(creativeId, impressions);
        helper.updateImpressionCounterSharedPreferences(creativeId, impressions, context);

        adSettings.trackNewDisplay(ad);
        helper.saveUpdatedAdSettings(adSettings, context);
    }

    /**
     * None once the expiration has passed, though the stored counts are cleared only at the next
     * impression.
     */
    int getNumberOfImpressionsSinceLastExpiry(String creativeId) {
        Integer impressions = impressionCounter.get(creativeId);
        return impressions == null || new Date().after(properties.getFrequencyCapExpiration()) ? 0 : impressions;
    }

    void addImageToCache(String url, Bitmap image) {
        imageCache.put(url, image);
    }

    @Nullable
    Bitmap fetchCachedImage(String url) {
        return imageCache.get(url);
    }

    void removeFromCache(Ad ad) {
        imageCache.remove(ad.getCreative().getImageUrl());
        if (ad instanceof NativeAd) {
            imageCache.remove(((NativeAd) ad).getIconUrl());
        }
    }
}
