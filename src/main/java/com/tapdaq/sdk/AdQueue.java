/*
 * Keeps the ads of one creative type and moves each one through caching and display. update()
 * replaces the candidate list and starts a CacheRunnable, which lets only one pass run
 * cacheToTheMax at a time. That pass picks candidates through getAdForCaching, hands each to
 * helper.threadStarter as a CacheSingleAdRunnable, and waits on a shared counter. Cached ads land
 * in the fresh queue. fetchAdForDisplay serves fresh ads before already shown ones, attaches their
 * cached bitmaps and starts another caching pass. The candidate ArrayList and cacheCursor are
 * guarded by the instance lock, while the other queues are concurrent.
 */
package com.tapdaq.sdk;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class AdQueue {

    final CreativeType creativeType;
    private final TapdaqHelper helper = new TapdaqHelper();
    private final AdFilter adFilter = new AdFilter();
    private final QueueService queueService = new QueueServiceImpl();
    private final CacheIntegrationService cacheIntegrationService = new CacheIntegrationServiceImpl();

    private String queueId;
    /**
     * Set while a CacheRunnable pass runs; repeatCache records a request that arrived during that
     * pass.
     */
    private final AtomicBoolean cacheIsCurrentlyOngoing = new AtomicBoolean();
    private volatile boolean repeatCache;

    /**
     * Holds every candidate, not only uncached ads: an ad returned by getAdForCaching stays here
     * while cacheCursor moves past it, so caching rotates through the list. It is changed only
     * under the instance lock.
     */
    private final List<Ad> adsWithoutCachedImage = new ArrayList<>();
    private final Queue<Ad> adsWithFreshlyCachedImage = new ConcurrentLinkedQueue<>();
    /**
     * Holds ads that have been shown and keep their cached image; they are served again, in turn,
     * once the fresh queue is empty.
     */
    private final Queue<Ad> adsWithAlreadyDisplayedCachedImage = new ConcurrentLinkedQueue<>();
    /**
     * Holds ads set aside by the default frequency preference; they are used only when no other
     * candidate is left.
     */
    private final Queue<Ad> adsWithoutCachedImageBackup = new ConcurrentLinkedQueue<>();
    private final Queue<Ad> frequencyCapBlockedAds = new ConcurrentLinkedQueue<>();
    /**
     * Holds ads whose caching failed; they are retried at the start of the next cacheToTheMax.
     */
    private final Queue<Ad> failedToCache = new ConcurrentLinkedQueue<>();
    /**
     * Holds ads whose bitmaps were gone at display time; getAdForCaching picks them before the
     * cursor's ad.
     */
    private final Queue<Ad> cacheWasPurged = new ConcurrentLinkedQueue<>();
    /**
     * Index in adsWithoutCachedImage of the next candidate; it is wrapped to 0 when it runs past
     * the end.
     */
    private int cacheCursor;

    /**
     * Counts CacheSingleAdRunnables that have started and not yet finished; waitUntilCachingIsDone
     * polls it.
     */
    private final AtomicInteger currentNumberOfCachesOngoing = new AtomicInteger();

    AdQueue(CreativeType creativeType) {
        this.creativeType = creativeType;
        this.cacheCursor = 0;
    }

    private void cache(Ad ad) {
        CacheSingleAdRunnable cacheRunnable = new CacheSingleAdRunnable(ad);
        // The counter goes up before the thread starts, so a waiter can't read zero while this
        // cache is still pending.
        currentNumberOfCachesOngoing.incrementAndGet();
        helper.threadStarter(cacheRunnable, Thread.MIN_PRIORITY);
    }

    /**
     * Each failed ad is resubmitted and removed here; if it fails again, the worker thread adds it
     * back.
     */
    private void cachePreviouslyFailed() {
        Iterator<Ad> adIterator = failedToCache.iterator();
        while (adIterator.hasNext()) {
            Ad ad = adIterator.next();
            cache(ad);
            adIterator.remove();
        }
    }

    private void cacheToTheMax() {
        // Example: a limit of 5 with 2 fresh ads and 1 failed retry leaves room for 2 new caches.
        // Zero or a negative result skips the loop. The retries are counted before they start.
        final int availableSpaceForCaching = Tapdaq.tapdaq().config().getMaxNumberOfCachedAdverts()
                - adsWithFreshlyCachedImage.size()
                - failedToCache.size();

        if (!failedToCache.isEmpty()) {
            cachePreviouslyFailed();
        }

        List<Ad> adsToBeCached = new ArrayList<>();
        for (int iteration = 0; iteration < availableSpaceForCaching; iteration++) {
            Ad ad = getAdForCaching();
            if (ad == null) {
                Log.i("TAPDAQ", "No more valid ads available to cache.");
                break;
            } else {
                adsToBeCached.add(ad);
                cache(ad);
            }
        }

        waitUntilCachingIsDone();

        // Keeps only this pass's ads that were cached, then moves them to the back of the fresh
        // queue in the order they were picked, not the order their threads finished. Example:
        // picked A then B, finished B then A, and the queue ends with A, B.
        adsToBeCached.retainAll(adsWithFreshlyCachedImage);
        adsWithFreshlyCachedImage.removeAll(adsToBeCached);
        adsWithFreshlyCachedImage.addAll(adsToBeCached);
    }

    /**
     * Fires the generic callback first, then the specific one: portrait or landscape interstitial,
     * or else aspect ratio and size.
     */
    private void callCallbackForMissingAds() {
        Tapdaq.tapdaq().callbacks().hasNoAdsAvailable(creativeType);
        if (creativeType == CreativeType.INTERSTITIAL_PORTRAIT) {
            Tapdaq.tapdaq().callbacks().hasNoPortraitInterstitialAvailable();
        } else if (creativeType == CreativeType.INTERSTITIAL_LANDSCAPE) {
            Tapdaq.tapdaq().callbacks().hasNoLandscapeInterstitialAvailable();
        } else {
            Tapdaq.tapdaq().callbacks().hasNoAdsAvailable(creativeType.getAspectRatio(),
                    creativeType.getSize());
        }
    }

    /**
     * Uses the same dispatch as callCallbackForMissingAds, for the case where ads are available.
     */
    private void callCallbackMethodsForFetchedAds() {
        Tapdaq.tapdaq().callbacks().hasAdsAvailable(creativeType);

        if (creativeType == CreativeType.INTERSTITIAL_PORTRAIT) {
            Tapdaq.tapdaq().callbacks().hasPortraitInterstitialAvailable();
        } else if (creativeType == CreativeType.INTERSTITIAL_LANDSCAPE) {
            Tapdaq.tapdaq().callbacks().hasLandscapeInterstitialAvailable();
        } else {
            Tapdaq.tapdaq().callbacks().hasAdsAvailable(creativeType.getAspectRatio(),
                    creativeType.getSize());
        }
    }

    /**
     * When an image is missing, the ad is put back at cacheCursor so it is the next candidate for
     * caching. For a NativeAd, the creative image is already attached by the time the icon turns
     * out to be missing. An ad still in the list is not added again; cacheWasPurged puts it first.
     */
    private synchronized boolean couldAttachImagesFromCache(Ad ad) {
        Bitmap cachedCreativeImage = Tapdaq.tapdaq().fetchCachedImage(ad
                .getCreative()
                .getImageUrl());
        if (cachedCreativeImage == null) {
            Log.w("TAPDAQ", "Android has trashed cached creative image.");
            if (!adsWithoutCachedImage.contains(ad)) {
                adsWithoutCachedImage.add(cacheCursor, ad);
            }
            return false;
        } else {
            ad.getCreative().setImage(cachedCreativeImage);

            if (ad instanceof NativeAd) {
                NativeAd nativeAd = (NativeAd) ad;
                Bitmap cachedIconImage = Tapdaq.tapdaq().fetchCachedImage(nativeAd.getIconUrl());
                if (cachedIconImage == null) {
                    Log.w("TAPDAQ", "Android has trashed cached icon image.");
                    if (!adsWithoutCachedImage.contains(ad)) {
                        adsWithoutCachedImage.add(cacheCursor, ad);
                    }
                    return false;
                } else {
                    nativeAd.setIconImage(cachedIconImage);
                }
            }

            return true;
        }
    }

    /**
     * Evicts the tail of the shown queue, which is the ad appended most recently, from both the
     * queue and the image cache. The length check covers a queue that another thread emptied after
     * the caller's isEmpty check.
     */
    private void removeLastFromAlreadyDisplayed() {
        Object[] lastExhaustedCreative = adsWithAlreadyDisplayedCachedImage.toArray();
        if (lastExhaustedCreative.length > 0) {
            Ad lastExhaustedAd = (Ad) lastExhaustedCreative[lastExhaustedCreative.length - 1];
            adsWithAlreadyDisplayedCachedImage.remove(lastExhaustedAd);
            Tapdaq.tapdaq().removeFromCache(lastExhaustedAd);
        }
    }

    private void updateFrequencyCappedAds() {
        // Ads whose cap has lifted go back among the caching candidates, once.
        for (Ad cappedAd : frequencyCapBlockedAds) {
            if (!adFilter.hasReachedFrequencyCap(cappedAd)) {
                adsWithoutCachedImage.add(cappedAd);
                frequencyCapBlockedAds.remove(cappedAd);
            }
        }
    }

    private void waitForMilliseconds(int sleepWait) {
        try {
            // An interrupt is logged and swallowed, so the caller's loop carries on.
            Thread.sleep(sleepWait);
        } catch (InterruptedException e) {
            Log.e("TAPDAQ", "Timed out while waiting!", e);
        }
    }

    /**
     * Returns only when every started cache has finished, including retries and caches started by
     * other callers. The waits run 5, 7, 10, 15, 22 ms and so on, because the compound assignment
     * truncates 7.5 to 7.
     */
    private void waitUntilCachingIsDone() {
        int sleepWait = 5;
        while (currentNumberOfCachesOngoing.get() > 0) {
            waitForMilliseconds(sleepWait);
            sleepWait += (sleepWait * 0.5);
        }
    }

    @Nullable
    Ad fetchAdForDisplay() {
        Ad ad = null;

        if (!adsWithFreshlyCachedImage.isEmpty()) {
            ad = adsWithFreshlyCachedImage.remove();
            if (!adFilter.accepts(ad)) {
                return fetchAdForDisplay();
            }
        } else if (!adsWithAlreadyDisplayedCachedImage.isEmpty()) {
            ad = adsWithAlreadyDisplayedCachedImage.remove();
            if (!adFilter.accepts(ad)) {
                return fetchAdForDisplay();
            }
        }

        // Every call, recursive ones included, starts a caching pass to refill the queue it drew
        // from; CacheRunnable merges requests that overlap.
        helper.threadStarter(new CacheRunnable(), Thread.MIN_PRIORITY);

        if (ad != null) {
            // On success the ad goes to the back of the shown queue, so shown ads are reused
            // round-robin. On failure couldAttachImagesFromCache has already re-listed the ad as a
            // candidate, and cacheWasPurged makes it the first to be re-cached.
            if (!couldAttachImagesFromCache(ad)) {
                cacheWasPurged.add(ad);
                ad = fetchAdForDisplay();
            } else {
                adsWithAlreadyDisplayedCachedImage.add(ad);
            }
        }

        return ad;
    }

    @Nullable
    synchronized Ad getAdForCaching() {
        updateFrequencyCappedAds();

        Ad ad;
        while (!adsWithoutCachedImage.isEmpty()) {

            // Wraps after removals or after update() shrinks the list; example: size 3 with cursor
            // 3 restarts at 0.
            if (cacheCursor >= adsWithoutCachedImage.size()) {
                cacheCursor = 0;
            }

            // A purged ad is re-cached first without advancing the cursor
            boolean cursorIsUnchanged = false;
            if (!cacheWasPurged.isEmpty()) {
                ad = cacheWasPurged.poll();
                if (adsWithoutCachedImage.contains(ad)) {
                    cursorIsUnchanged = true;
                } else {
                    ad = adsWithoutCachedImage.get(cacheCursor);
                }
            } else {
                ad = adsWithoutCachedImage.get(cacheCursor);
            }

            // IDFA-restricted ads are removed from the candidates and are kept in no other queue
            // of this class.
            if (adFilter.idfaRestricted(ad)) {
                adsWithoutCachedImage.remove(ad);
            } else if (adFilter.hasReachedFrequencyCap(ad)) {
                Log.i("TAPDAQ", "Won't cache, creativeId=" + ad
                        .getCreative()
                        .getCreativeId() + " has reached frequency cap.");
                frequencyCapBlockedAds.add(ad);
                adsWithoutCachedImage.remove(ad);
            } else if (adFilter.hasReachedDefaultFrequencyPreference(ad)) {
                adsWithoutCachedImageBackup.add(ad);
                adsWithoutCachedImage.remove(ad);
            } else {
                if (!cursorIsUnchanged) {
                    cacheCursor++;
                }
                return ad;
            }
        }

        // Fall back to ads set aside by the default frequency preference.
        if (!adsWithoutCachedImageBackup.isEmpty()) {
            // The list is empty here, so the set-aside ad becomes the only candidate. It is
            // returned without being checked by the filter again.
            ad = adsWithoutCachedImageBackup.remove();
            adsWithoutCachedImage.add(ad);
        } else {
            ad = null;
        }

        return ad;
    }

    String getQueueId() {
        return queueId;
    }

    void setQueueId(String queueId) {
        this.queueId = queueId;
    }

    @Override
    public String toString() {
        return "AdQueue{"
                + "total number of ads=" + adsWithoutCachedImage.size()
                + ", number of cached ads=" + (adsWithFreshlyCachedImage.size() + adsWithAlreadyDisplayedCachedImage.size())
                + '}';
    }

    void update() {
        // The fetch runs before the clearing, so the old ads stay in place while it runs.
        // cacheCursor is not reset; getAdForCaching wraps it to fit the new list.
        final List<Ad> adsFromServer = queueService.fetchAds(queueId);

        adsWithFreshlyCachedImage.clear();
        adsWithAlreadyDisplayedCachedImage.clear();
        adsWithoutCachedImageBackup.clear();
        frequencyCapBlockedAds.clear();
        failedToCache.clear();
        synchronized (this) {
            adsWithoutCachedImage.clear();
        }

        // A null or empty result leaves every cleared queue empty and reports that no ads are
        // available.
        if (adsFromServer == null || adsFromServer.isEmpty()) {
            callCallbackForMissingAds();
        } else {
            synchronized (this) {
                adsWithoutCachedImage.addAll(adsFromServer);
            }
            helper.threadStarter(new CacheRunnable(), Thread.MIN_PRIORITY);
        }
    }

    private class CacheSingleAdRunnable implements Runnable {

        private final Ad adForCaching;

        public CacheSingleAdRunnable(Ad adForCaching) {
            this.adForCaching = adForCaching;
        }

        @Override
        public void run() {
            try {
                // On success the ad becomes the newest fresh ad, the available callbacks fire, and
                // one shown ad is evicted if any exists. On failure the ad waits in failedToCache
                // for the next pass.
                final boolean isCached = cacheIntegrationService.cache(adForCaching);
                if (!isCached) {
                    failedToCache.add(adForCaching);
                } else {
                    adsWithFreshlyCachedImage.add(adForCaching);
                    callCallbackMethodsForFetchedAds();
                    if (!adsWithAlreadyDisplayedCachedImage.isEmpty()) {
                        removeLastFromAlreadyDisplayed();
                    }
                }
            } finally {
                // Decremented last, also when caching throws, so a waiter sees the ad in its
                // result queue before the count reaches zero.
                currentNumberOfCachesOngoing.decrementAndGet();
            }
        }
    }

    private class CacheRunnable implements Runnable {

        @Override
        public void run() {
            // Only the thread that flips the flag runs a pass. A request that arrives meanwhile
            // sets repeatCache, so the running pass does one more round before it clears the flag.
            if (!cacheIsCurrentlyOngoing.compareAndSet(false, true)) {
                repeatCache = true;
            } else {
                cacheToTheMax();

                if (repeatCache) {
                    cacheToTheMax();
                    repeatCache = false;
                }

                cacheIsCurrentlyOngoing.set(false);
            }
        }
    }
}
