/*
 * Keeps the SDK's per-creative-type ad queues in line with the server and turns fetched queues
 * into ad objects. updateQueueIdsAndCorrespondingQueues fetches a map from creative type to queue
 * id, then edits the shared map from Tapdaq.tapdaq().getQueues() in place. It drops types the
 * server no longer lists, adds new ones, sets changed ids and refreshes those queues, and finally
 * saves the ids to shared preferences. fetchAds downloads one queue and parses each advert into a
 * NativeAd or an InterstitialAd. updateBlockedTargetingIds replaces the excluded targeting ids in
 * the ad settings and persists them through a lazily created repository.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("All")
class QueueServiceImpl implements QueueService {

    private final TapdaqQueueIntegrationService integrationService;
    private TapdaqRepository tapdaqRepository;

    QueueServiceImpl() {
        integrationService = new TapdaqQueueIntegrationServiceImpl();
    }

    /**
     * Only adds entries. An existing queue for a type keeps its state; a new one starts from new
     * AdQueue(type) with no id until updateQueueIdsAndQueues sets it.
     */
    private void addNewQueuesToStored(Map<CreativeType, AdQueue> storedQueues, Map<CreativeType, String> fetchedQueueIds) {
        Set<CreativeType> creativeTypes = fetchedQueueIds.keySet();

        for (CreativeType type : creativeTypes) {
            if (!storedQueues.containsKey(type)) {
                storedQueues.put(type, new AdQueue(type));
            }
        }
    }

    /**
     * An entry missing creativeType or queueId throws, which fails the whole conversion. When a
     * type appears twice, the first queue id is kept: [{A,q1},{A,q2}] maps A to q1.
     */
    private Map<CreativeType, String> convertFetchedJSONToMap(JSONArray fetchedQueueIds) throws JSONException {
        Map<CreativeType, String> queueIds = new HashMap<>();

        for (int i = 0; i < fetchedQueueIds.length(); i++) {
            JSONObject jsonObject = fetchedQueueIds.getJSONObject(i);

            CreativeType type = CreativeType.toEnum(jsonObject.getString("creativeType"));
            String queueId = jsonObject.getString("queueId");

            if (!queueIds.containsKey(type)) {
                queueIds.put(type, queueId);
            }
        }

        return queueIds;
    }

    /**
     * Returns an empty list when the queue has no adverts key, but null when any advert fails to
     * parse, so one bad advert discards the whole queue.
     */
    private List<Ad> convertToAds(JSONObject adQueue, String queueId) {
        List<Ad> ads = new ArrayList<>();

        try {
            if (!adQueue.has("adverts")) {
                Log.i("TAPDAQ", "No ads found for queueId=" + queueId);
                return ads;
            }

            JSONArray adverts = adQueue.getJSONArray("adverts");

            for (int i = 0; i < adverts.length(); i++) {
                JSONObject advert = adverts.getJSONObject(i);

                // An advert counts as native exactly when it carries a metadata object; all others
                // are parsed as interstitials.
                boolean isNative = advert.has("metadata");

                if (isNative) {
                    ads.add(convertToNativeAd(advert));
                } else {
                    ads.add(convertToInterstitialAd(advert));
                }
            }
        } catch (JSONException e) {
            Log.e("TAPDAQ", "Could not convert json queues to ads! queueId=" + queueId, e);
            return null;
        }

        return ads;
    }

    /**
     * The required keys are appId, targetingId, storeId, creativeId and imageUrl; a missing one
     * throws. An empty customUrl is treated like an absent one and becomes null,
     * isBlockingInstalledApp defaults to false, and absent frequency caps stay null.
     */
    private InterstitialAd convertToInterstitialAd(JSONObject advert) throws JSONException {
        InterstitialAd interstitial = new InterstitialAd(
                advert.getString("appId"),
                advert.has("subscriptionId") ? advert.getString("subscriptionId") : null,
                advert.getString("targetingId"),
                advert.getString("storeId"),
                advert.has("customUrl") && !advert.getString("customUrl").isEmpty() ? advert.getString("customUrl") : null,
                advert.has("isBlockingInstalledApp") && advert.getBoolean("isBlockingInstalledApp"),
                advert.has("frequencyCap") ? Integer.valueOf(advert.getInt("frequencyCap")) : null,
                advert.has("frequencyCapDurationInDays") ? Integer.valueOf(advert.getInt("frequencyCapDurationInDays")) : null);

        interstitial.setCreative(new Creative(
                advert.getString("creativeId"),
                advert.getString("imageUrl")));

        return interstitial;
    }

    /**
     * The top-level keys follow the same rules as for interstitials. Inside metadata only iconUrl
     * is required, and every other field becomes null when absent.
     */
    private NativeAd convertToNativeAd(JSONObject advert) throws JSONException {
        JSONObject metadata = advert.getJSONObject("metadata");

        NativeAd nativeAd = new NativeAd(
                advert.getString("appId"),
                advert.has("subscriptionId") ? advert.getString("subscriptionId") : null,
                advert.getString("targetingId"),
                advert.getString("storeId"),
                advert.has("customUrl") && !advert.getString("customUrl").isEmpty() ? advert.getString("customUrl") : null,
                advert.has("isBlockingInstalledApp") && advert.getBoolean("isBlockingInstalledApp"),
                advert.has("frequencyCap") ? Integer.valueOf(advert.getInt("frequencyCap")) : null,
                advert.has("frequencyCapDurationInDays") ? Integer.valueOf(advert.getInt("frequencyCapDurationInDays")) : null,
                metadata.getString("iconUrl"),
                metadata.has("appName") ? metadata.getString("appName") : null,
                metadata.has("description") ? metadata.getString("description") : null,
                metadata.has("ageRating") ? metadata.getString("ageRating") : null,
                metadata.has("appSize") ? metadata.getString("appSize") : null,
                metadata.has("averageReview") ? metadata.getString("averageReview") : null,
                metadata.has("totalReviews") ? metadata.getString("totalReviews") : null,
                metadata.has("category") ? metadata.getString("category") : null,
                metadata.has("appVersion") ? metadata.getString("appVersion") : null,
                metadata.has("price") ? metadata.getString("price") : null,
                metadata.has("currency") ? metadata.getString("currency") : null,
                metadata.has("developerName") ? metadata.getString("developerName") : null,
                metadata.has("ctaText") ? metadata.getString("ctaText") : null);

        nativeAd.setCreative(new Creative(
                advert.getString("creativeId"),
                advert.getString("imageUrl")));

        return nativeAd;
    }

    /**
     * Returns null when the server fetch fails, and the caller then leaves everything as it is. An
     * empty map from missing supported types is not a failure: the update then removes every
     * stored queue and writes an empty id string.
     */
    @Nullable
    private Map<CreativeType, String> fetchQueueIds() {
        List<CreativeType> supportedCreativeTypes = Tapdaq.tapdaq().config().getSupportedCreativeTypes();
        boolean creativeTypesAreEmpty = supportedCreativeTypes == null || supportedCreativeTypes.isEmpty();
        Map<CreativeType, String> fetchedQueueIds;

        if (creativeTypesAreEmpty) {
            Log.w("TAPDAQ", "Missing supported creative types - this means there will be no queue ids and no ads.");
            fetchedQueueIds = Collections.emptyMap();
        } else {
            fetchedQueueIds = fetchQueueIdsFromServer();
        }

        return fetchedQueueIds;
    }

    @Nullable
    private Map<CreativeType, String> fetchQueueIdsFromServer() {
        Map<CreativeType, String> fetchedQueueIds;
        JSONObject data = integrationService.fetchQueueIds(
                getCredentials(),
                Tapdaq.tapdaq().config().getSupportedCreativeTypes(),
                Tapdaq.tapdaq().properties().resolution(),
                Tapdaq.tapdaq().properties().country(),
                Tapdaq.tapdaq().properties().androidVersion());

        // Success is decided by ValidationLog.notNull; a null response ends the fetch with null.
        boolean fetchFailed = !ValidationLog.notNull(data, "Failed to fetch queue ids from server");

        if (fetchFailed) {
            return null;
        }

        try {
            JSONArray queueIdJSON = data.getJSONArray("queueIdList");
            Log.i("TAPDAQ", "Fetched " + queueIdJSON.length() + " queueIds from the server");
            fetchedQueueIds = convertFetchedJSONToMap(queueIdJSON);
        } catch (JSONException e) {
            Log.e("TAPDAQ", "Couldn't convert fetched queue ids to JSON!", e);
            return null;
        }

        return fetchedQueueIds;
    }

    /**
     * Joined as applicationId:clientKey and passed to the integration service on every request.
     */
    private String getCredentials() {
        return Tapdaq.tapdaq().properties().getApplicationId()
                + ":"
                + Tapdaq.tapdaq().properties().getClientKey();
    }

    private SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("tapdaq", Context.MODE_PRIVATE);
    }

    /**
     * For example, stored {A, B} with fetched {B, C} leaves {B}; addNewQueuesToStored adds C
     * afterwards.
     */
    private void removeRedundantQueuesFromStored(Map<CreativeType, AdQueue> storedQueues,
                                                 Map<CreativeType, String> fetchedQueueIds) {
        // Remove through the iterator so the map can be modified while iterating
        Iterator<CreativeType> iterator = storedQueues.keySet().iterator();
        while (iterator.hasNext()) {
            CreativeType type = iterator.next();
            if (!fetchedQueueIds.containsKey(type)) {
                iterator.remove();
            }
        }
    }

    private TapdaqRepository tapdaqRepository(Context context) {
        if (tapdaqRepository == null) {
            tapdaqRepository = new TapdaqRepositoryImpl(context);
        }
        return tapdaqRepository;
    }

    /**
     * Relies on addNewQueuesToStored having run first, so every fetched type has a stored queue
     * and get never returns null. A queue is re-pointed and updated only when its id changed or
     * was never set; an identical id is skipped.
     */
    private void updateQueueIdsAndQueues(Map<CreativeType, AdQueue> storedQueues,
                                         Map<CreativeType, String> fetchedQueueIds) {
        Set<CreativeType> creativeTypes = fetchedQueueIds.keySet();

        for (CreativeType type : creativeTypes) {
            AdQueue queue = storedQueues.get(type);
            String fetchedQueueId = fetchedQueueIds.get(type);
            String queueId = queue.getQueueId();
            boolean fetchedIdEqualsStoredId = queueId != null
                    && queueId.equals(fetchedQueueId);

            if (fetchedIdEqualsStoredId) {
                continue;
            }

            queue.setQueueId(fetchedQueueId);
            queue.update();
        }
    }

    /**
     * A null queue id yields null without any network call, and fetchAds then reports a failed
     * fetch.
     */
    @Nullable
    private JSONObject validateQueueIdAndFetch(String queueId) {
        JSONObject adQueue;

        if (queueId != null) {
            adQueue = integrationService.fetchAdQueue(getCredentials(), queueId);
        } else {
            adQueue = null;
        }

        return adQueue;
    }

    /**
     * Stores the ids as one string of type:id pairs separated by semicolons, such as "A:q1;B:q2",
     * in the map's iteration order. Queues with no id are left out, the trailing semicolon is
     * removed, and an empty string is written when no queue has an id. apply saves asynchronously.
     */
    private void writeQueueIdsToSharedPreferences(Map<CreativeType, AdQueue> storedQueues,
                                                  Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        StringBuilder stringBuilder = new StringBuilder();

        for (CreativeType type : storedQueues.keySet()) {
            AdQueue queue = storedQueues.get(type);

            String queueId = queue.getQueueId();

            if (queueId != null) {
                stringBuilder.append(type)
                        .append(":")
                        .append(queueId)
                        .append(";");
            }
        }

        boolean hasQueueIds = stringBuilder.length() != 0;

        if (hasQueueIds) {
            stringBuilder.deleteCharAt(stringBuilder.lastIndexOf(";"));
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("queueIds", stringBuilder.toString());
        editor.apply();
    }

    /**
     * A failed fetch gives an empty list, while a parse failure in convertToAds gives null, so
     * callers can receive either.
     */
    @Override
    public List<Ad> fetchAds(String queueId) {
        JSONObject adQueue = validateQueueIdAndFetch(queueId);
        List<Ad> ads;

        boolean fetchFailed = adQueue == null;

        if (fetchFailed) {
            Log.e("TAPDAQ", "Failed to fetch ad queue from server! queueId=" + queueId);
            ads = new ArrayList<>();
        } else {
            ads = convertToAds(adQueue, queueId);
        }

        return ads;
    }

    /**
     * On a failed fetch or an unreadable entry the method returns early and the stored settings
     * are left untouched. Otherwise the fetched list replaces the excluded ids, and the whole ad
     * settings object is persisted.
     */
    @Override
    public void updateBlockedTargetingIds(Context context) {

        Log.i("TAPDAQ", "IDFA blocking is enabled. Will now update blocked targeting ids.");

        List<String> blockedTargetingIds = new ArrayList<>();

        try {

            JSONArray blockedData = integrationService.fetchBlockedTargetingIds(getCredentials(), Tapdaq.tapdaq().properties().getIdfa());

            boolean fetchFailed = !ValidationLog.notNull(blockedData, "Failed to fetch blocked targeting ids from server");

            if (fetchFailed) {
                return;
            }

            Log.i("TAPDAQ", "Fetched " + blockedData.length() + " blocked targeting ids from the server");

            for (int i = 0; i < blockedData.length(); i++) {
                blockedTargetingIds.add(blockedData.getString(i));
            }
        } catch (JSONException e) {
            Log.e("TAPDAQ", "Couldn't convert fetched targeting ids to JSON!", e);
            return;
        }

        Tapdaq.tapdaq().adSettings().updateExcludedTargetingIds(blockedTargetingIds);
        tapdaqRepository(context).persistUpdatedAdSettings(Tapdaq.tapdaq().adSettings());
    }

    @Override
    public void updateQueueIdsAndCorrespondingQueues(Context context) {
        Map<CreativeType, String> fetchedQueueIds = fetchQueueIds();

        boolean fetchSuccessful = fetchedQueueIds != null;

        if (fetchSuccessful) {
            Log.i("TAPDAQ", "Updating queue ids to matched the fetched ones.");

            // The shared queue map is changed in place. The order remove, add, update matters,
            // because the update step assumes every fetched type is present.
            Map<CreativeType, AdQueue> storedQueues = Tapdaq.tapdaq().getQueues();
            removeRedundantQueuesFromStored(storedQueues, fetchedQueueIds);
            addNewQueuesToStored(storedQueues, fetchedQueueIds);
            updateQueueIdsAndQueues(storedQueues, fetchedQueueIds);

            Log.i("TAPDAQ", "Writing queue ids to shared preferences.");

            // Written after the update so that the stored string holds the new ids.
            writeQueueIdsToSharedPreferences(storedQueues, context);

            Log.i("TAPDAQ", "Done updating queue ids.");
        }
    }
}
