/*
 * Decides whether an ad may be shown: accepts rejects it when the ad settings exclude its
 * targeting id or when its frequency cap is reached. Ads that track displays take their cap check
 * from the ad settings. All other ads compare the configured cap with the creative's impressions
 * since the last expiry.
 */
package com.tapdaq.sdk;

import android.util.Log;

class AdFilter {

	private boolean hasReachedConfigFrequencyCap(Ad ad) {
		int frequencyCap = Tapdaq.tapdaq().config().getFrequencyCap();

		// A cap of zero or less turns this check off, so the ad is never capped by the config.
		if (frequencyCap > 0) {
			Creative creative = ad.getCreative();
			int currentFrequency = Tapdaq.tapdaq().getNumberOfImpressionsSinceLastExpiry(creative.getCreativeId());

			if (currentFrequency >= frequencyCap) {
				return true;
			}
		}

		return false;
	}

	public boolean accepts(Ad ad) {
		return !idfaRestricted(ad) && !hasReachedFrequencyCap(ad);
	}

	public boolean hasReachedDefaultFrequencyPreference(Ad ad) {
		Creative creative = ad.getCreative();

		int defaultFrequencyPreference = Tapdaq.tapdaq().config().getDefaultFrequencyPreference();
		int currentFrequency = Tapdaq.tapdaq().getNumberOfImpressionsSinceLastExpiry(creative.getCreativeId());
		if (currentFrequency >= defaultFrequencyPreference) {
            return true;
        }

        return false;
	}

	public boolean hasReachedFrequencyCap(Ad ad) {
		if (ad.isTrackingDisplays()) {
			return Tapdaq.tapdaq().adSettings().hasReachedFrequencyCap(ad);
		} else {
			return hasReachedConfigFrequencyCap(ad);
		}
	}

	public boolean idfaRestricted(Ad ad) {
		boolean restricted = Tapdaq.tapdaq().adSettings().targetingIdIsExcluded(ad);

		if (restricted) {
			Log.i("TAPDAQ", "Ad is blocked for this IDFA. creativeId=" + ad.getCreative().getCreativeId());
		}

		return restricted;
	}
}
