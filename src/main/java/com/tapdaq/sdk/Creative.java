package com.tapdaq.sdk;

import android.graphics.Bitmap;

/**
 * The image of an advert: its URL, and the bitmap once it is attached from the cache.
 */
class Creative {

    private final String creativeId;
    private final String imageUrl;
    private Bitmap image;

    Creative(String creativeId, String imageUrl) {
        this.creativeId = creativeId;
        this.imageUrl = imageUrl;
    }

    String getCreativeId() {
        return creativeId;
    }

    Bitmap getImage() {
        return image;
    }

    void setImage(Bitmap image) {
        this.image = image;
    }

    String getImageUrl() {
        return imageUrl;
    }
}
