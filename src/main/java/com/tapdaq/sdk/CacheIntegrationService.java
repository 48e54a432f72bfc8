/*
 * Takes one ad to cache and answers with a boolean.
 */
package com.tapdaq.sdk;

interface CacheIntegrationService {

    boolean cache(Ad ad);
}
