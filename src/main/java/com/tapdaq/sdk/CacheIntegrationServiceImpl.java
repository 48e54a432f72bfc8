/*
 * Downloads an ad's images and stores each bitmap in the Tapdaq image cache, keyed by its URL.
 * cache fetches the creative image first and then, for native ads, the icon. Because the &&
 * short-circuits, the icon is requested only after the creative image succeeds. Every download
 * goes through fetch, which blocks and retries every 10 seconds on network errors and on non-OK
 * statuses that are not server issues. Server-issue responses are handed back as they are.
 */
package com.tapdaq.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

class CacheIntegrationServiceImpl implements CacheIntegrationService {

	private boolean cacheCreativeImage(Creative creative) {
		String creativeImageUrl = creative.getImageUrl();
		Bitmap bitmap = fetchBitmapFromUrl(creativeImageUrl);

		if (bitmap == null) {
			Log.e("TAPDAQ", "Caching of creative image failed. creativeId=" + creative.getCreativeId());
			return false;
		} else {
			Tapdaq.tapdaq().addImageToCache(creativeImageUrl, bitmap);
			return true;
		}
	}

	private boolean cacheIconIfNecessary(Ad ad) {
		if (ad instanceof NativeAd) {
			NativeAd nativeAd = (NativeAd) ad;
			String iconCacheUrl = nativeAd.getIconUrl();
			Bitmap bitmap = fetchBitmapFromUrl(iconCacheUrl);
			if (bitmap == null)  {
				Log.e("TAPDAQ", "Caching of icon and hence the native ad failed. creativeId=" + nativeAd.getCreative().getCreativeId());
				return false;
			} else {
				Tapdaq.tapdaq().addImageToCache(iconCacheUrl, bitmap);
				return true;
			}
		}

		// Ads that are not native have no icon, so they pass this step.
		return true;
	}

	private HttpResponse fetch(String url) {
		HttpResponse response = null;
		// Retried in this loop rather than by recursion, so a long outage adds no stack frames.
		while (response == null) {
			try {
				HttpClient httpClient = getNewHttpClient();
				HttpGet getRequest = new HttpGet(url);
				response = httpClient.execute(getRequest);

				// Server-side issues are returned as they are; other failures are retried
				if (!TapdaqUtil.isHttpOk(response.getStatusLine())
						&& !TapdaqUtil.isHavingServerIssues(response.getStatusLine())) {
					Log.w("TAPDAQ", "Failed when attempting to cache. Retrying (will repeat every 10 seconds)");
					EntityUtils.consumeQuietly(response.getEntity());
					TapdaqUtil.wait(10 * 1000);

					response = null;
				}
			} catch (IOException e) {
				// The callbacks are notified on each failed attempt, so a single outage can report
				// many times.
				Tapdaq.tapdaq().callbacks().didFailToReachServer();
				Log.w("TAPDAQ", "Failed to reach server for caching. Retrying (will repeat every 10 seconds)");
				TapdaqUtil.wait(10 * 1000);
			}
		}

		return response;
	}

	private HttpClient getNewHttpClient() {
		return new DefaultHttpClient();
	}

	@Override
	public boolean cache(Ad ad) {
		boolean success = cacheCreativeImage(ad.getCreative()) && cacheIconIfNecessary(ad);
		if (success) {
			Log.i("TAPDAQ", "Ad image was cached successfully. creativeId=" + ad.getCreative().getCreativeId());
		}
		return success;
	}

	@Nullable
	public Bitmap fetchBitmapFromUrl(String url) {
		HttpResponse httpResponse = fetch(url);
		InputStream inputStream;
		try {
			inputStream = httpResponse.getEntity().getContent();
		} catch (IOException e) {
			Log.w("TAPDAQ", "Failed when converting cache return.");
			return null;
		}

		// decodeStream returns null when the bytes are not a decodable image, such as a
		// server-issue error body, and that makes the caching step fail.
		Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
		// Reads what is left and closes the stream, which releases the connection.
		EntityUtils.consumeQuietly(httpResponse.getEntity());

		return bitmap;
	}
}
