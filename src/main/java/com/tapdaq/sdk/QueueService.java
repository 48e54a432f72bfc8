/*
 * Fetches one queue's ads, and refreshes blocked targeting ids and queue ids.
 */
package com.tapdaq.sdk;

import android.content.Context;

import java.util.List;

interface QueueService {

    List<Ad> fetchAds(String queueId);

    void updateBlockedTargetingIds(Context context);

    void updateQueueIdsAndCorrespondingQueues(Context context);
}
