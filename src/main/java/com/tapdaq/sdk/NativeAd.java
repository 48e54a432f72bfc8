/*
 * Holds one native advert: store-listing text fields fixed at construction, plus a creative, an
 * icon bitmap and a creative type attached later through package-private setters. The host app
 * reads these fields to build its own view. It calls triggerDisplay and triggerClick to report
 * impressions and clicks, which pass the inherited targeting ids and the creative type to the
 * SDK's stats sender.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;

@SuppressWarnings("unused")
public class NativeAd extends Ad {

    private final String ageRating;
    private final String appName;
    private final String appSize;
    private final String appVersion;
    private final String averageReview;
    private final String buttonText;
    private final String category;
    private final String currency;
    private final String description;
    private final String iconUrl;
    private final String developerName;
    private final String price;
    private final String totalReviews;

    private Bitmap iconImage;
    private CreativeType creativeType;

    /**
     * When QueueServiceImpl builds this from queue JSON, every metadata field except iconUrl is
     * null if its key is absent, and buttonText comes from the ctaText key.
     */
    public NativeAd(String applicationId, String subscriptionId, String targetingId, String storeId,
                    String customUrl,
                    boolean isBlockingInstalledApp, @Nullable Integer frequencyCap,
                    @Nullable Integer frequencyCapDurationInDays,
                    String iconUrl, String appName, String description,
                    String ageRating, String appSize, String averageReview, String totalReviews,
                    String category, String appVersion,
                    String price, String currency, String developerName, String buttonText) {

        super(applicationId, subscriptionId, targetingId, storeId, customUrl, isBlockingInstalledApp, frequencyCap, frequencyCapDurationInDays);

        this.iconUrl = iconUrl;
        this.appName = appName;
        this.description = description;
        this.ageRating = ageRating;
        this.appSize = appSize;
        this.averageReview = averageReview;
        this.totalReviews = totalReviews;
        this.category = category;
        this.appVersion = appVersion;
        this.price = price;
        this.currency = currency;
        this.developerName = developerName;
        this.buttonText = buttonText;
    }

    /**
     * Dereferences the creative without a null check, so a creative must be set before
     * triggerClick or triggerDisplay is called.
     */
    private String getCreativeId() {
        return getCreative().getCreativeId();
    }

    public String getAgeRating() {
        return ageRating;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppSize() {
        return appSize;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAverageReview() {
        return averageReview;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getCategory() {
        return category;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    public String getDeveloperName() {
        return developerName;
    }

    /**
     * Returns null until setIconImage has been called.
     */
    public Bitmap getIconImage() {
        return iconImage;
    }

    void setIconImage(Bitmap iconImage) {
        this.iconImage = iconImage;
    }

    String getIconUrl() {
        return iconUrl;
    }

    /**
     * Unlike getCreativeId, this copes with an unset creative and returns null.
     */
    @Nullable
    public Bitmap getImage() {
        Creative creative = getCreative();
        return creative == null ? null : creative.getImage();
    }

    public String getPrice() {
        return price;
    }

    public String getTotalReviews() {
        return totalReviews;
    }

    /**
     * Stays null until set, and is passed unchanged into both click and impression stats.
     */
    void setCreativeType(CreativeType type) {
        creativeType = type;
    }

    /**
     * The click intent is started before reporting, so if startActivity throws, no click is
     * recorded.
     */
    public void triggerClick(Context context) {
        context.startActivity(getClickIntent(context));

        ClickData data = new ClickData(
                applicationId,
                targetingId,
                subscriptionId,
                getCreativeId(),
                creativeType);
        Tapdaq.tapdaq().sendStats(data, context);
    }

    public void triggerDisplay(Context context) {
        // The impression counter is updated before the stats are sent, and both use the same
        // context.
        Tapdaq.tapdaq().updateImpressionCounter(this, context);

        ImpressionData data = new ImpressionData(
                applicationId,
                targetingId,
                subscriptionId,
                getCreativeId(),
                creativeType);
        Tapdaq.tapdaq().sendStats(data, context);
    }
}
