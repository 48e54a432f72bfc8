/*
 * Loads and saves the SDK's stored properties, config and ad settings. It also reports whether
 * start-up data was stored before, and rebuilds queues that carry only their ids.
 */
package com.tapdaq.sdk;

import java.util.Map;

interface TapdaqRepository {

    TapdaqProperties fetchProperties();

    TapdaqConfig fetchConfig();

    Map<CreativeType, AdQueue> fetchEmptyQueuesWithQueueIds();

    void persistProperties(TapdaqProperties tapdaqProperties);

    void persistConfiguration(TapdaqConfig config);

    void persistUpdatedAdSettings(AdSettings adSettings);

    Boolean hasInitializationDataBeenPersistedPreviously();

    AdSettings fetchAdSettings();
}
