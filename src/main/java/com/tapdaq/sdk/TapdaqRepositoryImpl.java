/*
 * Persists SDK state in a private SharedPreferences file named "tapdaq" and rebuilds objects from
 * it on read. Properties and configuration are written under flat keys, and both writers set a
 * "hasBeenInitialized" flag that the fetch methods check before reading. Lists are stored as
 * ';'-joined strings. Ad settings keep blocked targeting ids in one string and each display
 * tracker under its own key, "subscriptionFrequencyCapData" plus the id, as four ';'-separated
 * numbers. Properties, config and queues come back as null when nothing is stored, while
 * fetchAdSettings returns empty collections instead.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class TapdaqRepositoryImpl implements TapdaqRepository {

    /**
     * The one preferences file behind every read and write here. Writes use apply(), which updates
     * this in-memory instance at once and writes to disk in the background.
     */
    private SharedPreferences sharedPreferences;

    TapdaqRepositoryImpl(Context context) {
        sharedPreferences = context.getSharedPreferences("tapdaq", Context.MODE_PRIVATE);
    }

    @Override
    public TapdaqProperties fetchProperties() {

        TapdaqProperties properties = null;

        // Only the flag gates the read; any key still absent falls back to its default, such as 0
        // for the aspect ratio or true for isSlim.
        Boolean hasBeenInitialized = sharedPreferences.getBoolean("hasBeenInitialized", false);

        if (hasBeenInitialized) {
            String applicationId = sharedPreferences.getString("applicationId", null);
            String clientKey = sharedPreferences.getString("clientKey", null);
            String idfa = sharedPreferences.getString("idfa", null);
            String resolution = sharedPreferences.getString("resolution", null);
            String country = sharedPreferences.getString("country", null);
            String locale = sharedPreferences.getString("locale", null);
            String androidVersion = sharedPreferences.getString("androidVersion", null);
            Integer aspectRatioHeight = sharedPreferences.getInt("aspectRatioHeight", 0);
            Integer aspectRatioWidth = sharedPreferences.getInt("aspectRatioWidth", 0);
            Long frequencyCapExpiration = sharedPreferences.getLong("frequencyCapExpiration", 0);
            Boolean isSlim = sharedPreferences.getBoolean("isSlim", true);

            // The expiration comes back from epoch millis, so a missing value becomes Date(0). The
            // eleventh argument is fixed to false rather than read from storage.
            properties = new TapdaqProperties(applicationId, clientKey, idfa, resolution, country, locale, androidVersion, new Date(frequencyCapExpiration), aspectRatioHeight, aspectRatioWidth, false, isSlim);
        }

        return properties;
    }

    @Override
    public TapdaqConfig fetchConfig() {

        TapdaqConfig config = null;

        Boolean hasBeenInitialized = sharedPreferences.getBoolean("hasBeenInitialized", false);

        // persistProperties sets the flag too, so a config is read back only once one is stored.
        if (hasBeenInitialized && sharedPreferences.contains("supportedCreativeTypes")) {
            String supportedCreativeTypes = sharedPreferences.getString("supportedCreativeTypes", null);
            Integer maxNumberCache = sharedPreferences.getInt("maxNumberCache", 0);
            Boolean isBlockingIdfa = sharedPreferences.getBoolean("isBlockingIDFA", false);
            Integer frequencyCap = sharedPreferences.getInt("frequencyCap", 0);
            Integer frequencyCapDurationInDays = sharedPreferences.getInt("frequencyCapDurationInDays", 0);
            Boolean testModeEnabled = sharedPreferences.getBoolean("testModeEnabled", false);

            // transformCreativeTypes needs the non-null string guarded above; an empty stored
            // string splits into a single empty token that is handed to CreativeType.toEnum.
            config = new TapdaqConfig()
                    .withCreativeTypesSupport(transformCreativeTypes(supportedCreativeTypes))
                    .withMaxNumberOfCachedAdverts(maxNumberCache)
                    .withIDFABlocking(isBlockingIdfa)
                    .withFrequencyCapping(frequencyCap, frequencyCapDurationInDays)
                    .withTestAdvertsEnabled(testModeEnabled);
        }

        return config;
    }

    @Override
    public Map<CreativeType, AdQueue> fetchEmptyQueuesWithQueueIds() {
        // Expected format is entries "type:queueId" joined by ';', so "t1:q1;t2:q2" yields one
        // AdQueue per distinct creative type.
        String queueIds = sharedPreferences.getString("queueIds", null);
        Map<CreativeType, AdQueue> emptyQueues = null;

        if (queueIds != null && !queueIds.isEmpty()) {
            emptyQueues = transformQueueIdsToMapOfAdQueues(queueIds.split(";"));
        }

        return emptyQueues;
    }

    /**
     * Reverses getStringForSharedPreferences: it splits on ';' and maps each token, in order,
     * through CreativeType.toEnum, so the array length equals the token count.
     */
    private CreativeType[] transformCreativeTypes(String supportedCreativeTypes) {
        String[] stringTypes = supportedCreativeTypes.split(";");
        CreativeType[] creativeTypes = new CreativeType[stringTypes.length];

        for (int i = 0; i < stringTypes.length; i++) {
            creativeTypes[i] = CreativeType.toEnum(stringTypes[i]);
        }

        return creativeTypes;
    }

    private Map<CreativeType, AdQueue> transformQueueIdsToMapOfAdQueues(String[] queueIdsForLocalStorage) {
        String[] kvPair;
        CreativeType creativeType;
        String queueId;
        Map<CreativeType, AdQueue> currentQueues = new HashMap<>();

        for (String entryString : queueIdsForLocalStorage) {
            // Each entry needs a ':'; without one, kvPair[1] throws
            // ArrayIndexOutOfBoundsException.
            kvPair = entryString.split(":");
            creativeType = CreativeType.toEnum(kvPair[0]);
            queueId = kvPair[1];

            // When two entries name the same creative type, only one AdQueue is created and the
            // later queue id overwrites the earlier one.
            if (!currentQueues.containsKey(creativeType)) {
                currentQueues.put(creativeType, new AdQueue(creativeType));
            }

            Log.i("TAPDAQ", "Stored queue id for " + creativeType + " : " + queueId);
            currentQueues.get(creativeType).setQueueId(queueId);
        }
        return currentQueues;
    }

    @Override
    public void persistProperties(TapdaqProperties tapdaqProperties) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Setting the flag here is what lets fetchProperties read these values back.
        editor.putBoolean("hasBeenInitialized", true);
        editor.putString("applicationId", tapdaqProperties.getApplicationId());
        editor.putString("clientKey", tapdaqProperties.getClientKey());
        editor.putString("idfa", tapdaqProperties.getIdfa());
        editor.putString("resolution", tapdaqProperties.resolution());
        editor.putString("country", tapdaqProperties.country());
        editor.putString("locale", tapdaqProperties.locale());
        editor.putString("androidVersion", tapdaqProperties.androidVersion());
        editor.putInt("aspectRatioHeight", tapdaqProperties.getAspectRatioHeight());
        editor.putInt("aspectRatioWidth", tapdaqProperties.getAspectRatioWidth());
        // getFrequencyCapExpiration() must be non-null, since getTime() is called on it.
        editor.putLong("frequencyCapExpiration", tapdaqProperties.getFrequencyCapExpiration().getTime());
        editor.putBoolean("isSlim", tapdaqProperties.isSlim());

        editor.apply();
    }

    @Override
    public void persistConfiguration(TapdaqConfig config) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // This writes the same flag as persistProperties.
        editor.putBoolean("hasBeenInitialized", true);

        editor.putInt("frequencyCap", config.getFrequencyCap());
        editor.putInt("frequencyCapDurationInDays", config.getFrequencyCapDurationInDays());
        editor.putInt("maxNumberCache", config.getMaxNumberOfCachedAdverts());
        editor.putBoolean("isBlockingIDFA", config.isBlockingIDFAs());
        editor.putBoolean("testModeEnabled", config.testAdvertsEnabled());
        // Types are stored by their string form joined with ';', so two types T1 and T2 become
        // "T1;T2", which fetchConfig splits and maps back.
        editor.putString("supportedCreativeTypes", getStringForSharedPreferences(config.getSupportedCreativeTypes()));

        editor.apply();
    }

    /**
     * Joins each item's toString() with ';' and drops the final separator; an empty list gives an
     * empty string.
     */
    private String getStringForSharedPreferences(List<?> items) {
        StringBuilder buffer = new StringBuilder();

        for (Object item : items) {
            buffer.append(item).append(";");
        }

        // lastIndexOf finds the ';' appended after the last item, so only that trailing separator
        // is removed.
        if (buffer.length() != 0) {
            buffer.deleteCharAt(buffer.lastIndexOf(";"));
        }

        return buffer.toString();
    }

    @Override
    public void persistUpdatedAdSettings(AdSettings adSettings) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Blocked ids are rewritten only when AdSettings reports a change, and AdSettings is
        // marked as persisted before apply() runs.
        if (adSettings.excludedTargetingIdsHaveBeenUpdatedSinceLastPersist()) {
            String blockedTargetingIds = transformBlockedTargetingIdsForPersisting(adSettings.getExcludedTargetingIds());
            editor.putString("blockedTargetingIds", blockedTargetingIds);

            adSettings.excludedTargetingIdsHaveBeenPersisted(true);
        }

        // Only trackers listed by extractIdsForUpdate are written, each under the prefix plus its
        // id, so fetchFrequencyCapTracker can find them by that prefix.
        List<String> idsForPersisting = adSettings.extractIdsForUpdate();
        DisplayTracker tracker;

        for (String id : idsForPersisting) {
            tracker = adSettings.getDisplayTracker(id);

            editor.putString("subscriptionFrequencyCapData" + id, convertToString(tracker));
        }

        editor.apply();
    }

    @Override
    public Boolean hasInitializationDataBeenPersistedPreviously() {
        Boolean result;

        // Checks only that the three keys exist; it ignores the hasBeenInitialized flag and never
        // reads the values.
        if (!sharedPreferences.contains("applicationId") || !sharedPreferences.contains("clientKey") || !sharedPreferences.contains("idfa")) {
            Log.e("TAPDAQ", "Tapdaq has not previously been initialized on this device.");
            result = false;
        } else {
            Log.i("TAPDAQ", "Tapdaq has previously been initialized on this device.");
            result = true;
        }

        return result;
    }

    @Override
    public AdSettings fetchAdSettings() {
        List<String> blockedTargetingIds = fetchBlockedTargetingIds();
        // Reading trackers also deletes expired ones from storage, so this fetch writes as well as
        // reads.
        Map<String, DisplayTracker> frequencyCappedTrackers = fetchFrequencyCapTracker();

        return new AdSettings(blockedTargetingIds, frequencyCappedTrackers);
    }

    /**
     * Same joining rule as getStringForSharedPreferences: an empty list gives "", and ["a","b"]
     * gives "a;b".
     */
    private String transformBlockedTargetingIdsForPersisting(List<String> idsForPersisting) {
        StringBuilder buffer = new StringBuilder();

        for (String id : idsForPersisting) {
            buffer.append(id).append(";");
        }

        if (buffer.length() != 0) {
            buffer.deleteCharAt(buffer.lastIndexOf(";"));
        }

        return buffer.toString();
    }


    /**
     * Format is "cap;days;count;expirationMillis", and fetchFrequencyCapTracker reads the fields
     * by position. For example, cap 3, 7 days, 1 display and expiry at 1000 ms give "3;7;1;1000".
     */
    private String convertToString(DisplayTracker displayTracker) {
        return displayTracker.getDisplayCap() + ";" +
                displayTracker.getDurationInDays() + ";" +
                displayTracker.getDisplayCount() + ";" +
                displayTracker.getExpirationOfCapping().getTime();
    }

    private List<String> fetchBlockedTargetingIds() {
        List<String> blockedTargetingIds;
        String idsFromStorage = sharedPreferences.getString("blockedTargetingIds", null);

        // A missing or empty string gives a new empty list. Otherwise the split result is copied
        // into an ArrayList, because the list from Arrays.asList cannot grow.
        if ((idsFromStorage != null) && !idsFromStorage.isEmpty()) {
            String[] ids = idsFromStorage.split(";");
            blockedTargetingIds = new ArrayList<>(Arrays.asList(ids));
        } else {
            blockedTargetingIds = new ArrayList<>();
        }

        return blockedTargetingIds;
    }

    private Map<String, DisplayTracker> fetchFrequencyCapTracker() {

        // Keyed by the id left after the prefix is stripped from each stored key.
        Map<String, DisplayTracker> frequencyCapTracker = new ConcurrentHashMap<>();

        Set<String> keys = sharedPreferences.getAll().keySet();
        DisplayTracker displayTracker;
        Date frequencyCapExpiration;
        String stringRepresentation;
        String[] properties;
        Date now = new Date();
        // Removals are queued on this editor and applied once, after the loop over the keys.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        for (String key : keys) {
            if (key.startsWith("subscriptionFrequencyCapData")) {
                stringRepresentation = sharedPreferences.getString(key, null);
                // Every prefixed key is expected to hold a four-field string from convertToString;
                // fewer fields or non-numeric text makes indexing or parsing throw.
                properties = stringRepresentation.split(";");
                frequencyCapExpiration = new Date(Long.valueOf(properties[3]));

                // An expired tracker is deleted from storage and left out of the result. For
                // example, "3;7;1;1000" expired 1000 ms after the epoch, so it is removed.
                if (now.after(frequencyCapExpiration)) {
                    editor.remove(key);
                } else {
                    displayTracker = new DisplayTracker(Integer.valueOf(properties[0]), Integer.valueOf(properties[1]), Integer.valueOf(properties[2]), frequencyCapExpiration);
                    frequencyCapTracker.put(key.replace("subscriptionFrequencyCapData", ""), displayTracker);
                }
            }
        }

        editor.apply();

        return frequencyCapTracker;
    }
}
