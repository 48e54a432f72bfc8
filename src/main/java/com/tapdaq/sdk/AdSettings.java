/*
 * Holds the frequency-cap trackers keyed by cap id and the excluded targeting ids; both are
 * supplied by the caller and changed in place. trackNewDisplay records a display on the ad's
 * tracker and notes its cap id, and extractIdsForUpdate drains those ids.
 * updateExcludedTargetingIds replaces the excluded ids and raises a flag that the caller can read
 * and reset.
 */
package com.tapdaq.sdk;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class AdSettings {

    private final Map<String, DisplayTracker> frequencyCapTracker;
    /**
     * Holds the cap ids touched since the last extractIdsForUpdate, one entry per display, so
     * duplicates are kept.
     */
    private final List<String> updatedDisplayTrackers;
    private final List<String> excludedTargetingIds;
    private boolean excludedTargetingIdsHaveBeenPersisted;

    public AdSettings(List<String> excludedTargetingIds,
                      Map<String, DisplayTracker> frequencyCapTracker
    ) {
        this.excludedTargetingIds = excludedTargetingIds;
        this.frequencyCapTracker = frequencyCapTracker;
        updatedDisplayTrackers = new ArrayList<>();
        excludedTargetingIdsHaveBeenPersisted = false;
    }

    /**
     * Lists of the same size where every other id is present count as equal; order is ignored.
     */
    private boolean hasDifferentContent(List<String> otherListOfTargetingIds) {
        return excludedTargetingIds.size() != otherListOfTargetingIds.size()
                || !excludedTargetingIds.containsAll(otherListOfTargetingIds);
    }

    public void excludedTargetingIdsHaveBeenPersisted(boolean persisted) {
        excludedTargetingIdsHaveBeenPersisted = persisted;
    }

    /**
     * Reports the flag that updateExcludedTargetingIds sets to true on a change;
     * excludedTargetingIdsHaveBeenPersisted writes it.
     */
    public boolean excludedTargetingIdsHaveBeenUpdatedSinceLastPersist() {
        return excludedTargetingIdsHaveBeenPersisted;
    }

    /**
     * Returns a copy and empties the list, so each recorded id is handed out once.
     */
    public List<String> extractIdsForUpdate() {
        List<String> copyOfTrackers = new ArrayList<>(updatedDisplayTrackers);
        updatedDisplayTrackers.clear();
        return copyOfTrackers;
    }

    @Nullable
    public DisplayTracker getDisplayTracker(String capId) {
        return frequencyCapTracker.containsKey(capId) ? frequencyCapTracker.get(capId) : null;
    }

    public List<String> getExcludedTargetingIds() {
        return excludedTargetingIds;
    }

    /**
     * Gives false for ads that don't track displays and for cap ids without a tracker.
     * isAllowedToDisplay may reset an expired tracker's count as a side effect.
     */
    public boolean hasReachedFrequencyCap(Ad ad) {
        return ad.isTrackingDisplays()
                && frequencyCapTracker.containsKey(ad.getSubscriptionFrequencyCapId())
                && !frequencyCapTracker
                .get(ad.getSubscriptionFrequencyCapId())
                .isAllowedToDisplay();
    }

    public boolean targetingIdIsExcluded(Ad ad) {
        return excludedTargetingIds.contains(ad.getTargetingId());
    }

    /**
     * The first display for a cap id creates its tracker from the ad's cap and duration; ads that
     * don't track displays are ignored.
     */
    public void trackNewDisplay(Ad ad) {
        if (ad.isTrackingDisplays()) {
            String capId = ad.getSubscriptionFrequencyCapId();
            DisplayTracker tracker;
            if (!frequencyCapTracker.containsKey(capId)) {
                tracker = new DisplayTracker(ad.getFrequencyCap(),
                        ad.getFrequencyCapDurationInDays());
                frequencyCapTracker.put(capId, tracker);
            } else {
                tracker = frequencyCapTracker.get(capId);
            }

            tracker.addDisplayAndUpdate(ad);
            updatedDisplayTrackers.add(capId);
        }
    }

    /**
     * Rewrites the constructor's list in place, so that list must be mutable, and holders of
     * getExcludedTargetingIds see the new ids.
     */
    public void updateExcludedTargetingIds(List<String> updatedTargetingIds) {
        if (hasDifferentContent(updatedTargetingIds)) {
            excludedTargetingIds.clear();
            excludedTargetingIds.addAll(updatedTargetingIds);
            excludedTargetingIdsHaveBeenPersisted = true;
        }
    }

}
