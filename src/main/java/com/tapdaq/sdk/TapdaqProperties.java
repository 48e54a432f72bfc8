/*
 * Holds the credential and device values gathered at initialization, which the analytics payload
 * builder and other callers read. After construction, only frequencyCapExpiration and
 * isFirstBootup change, through setFrequencyCapExpiration and setHasBeenBootedUp.
 */
package com.tapdaq.sdk;

import java.util.Date;

class TapdaqProperties {

    private final String applicationId;
    private final String clientKey;
    private final String idfa;
    private final String resolution;
    private final String country;
    private final String locale;
    private final String androidVersion;
    /**
     * Replaced by TapdaqHelper.updateFrequencyCapExpiration, which also persists the same instant.
     */
    private Date frequencyCapExpiration;
    /**
     * Holds the screen height and width reduced by their greatest common factor, for example 16
     * and 9 for a 1920 by 1080 display.
     */
    private Integer aspectRatioHeight;
    private Integer aspectRatioWidth;
    /**
     * True only when the boot-up preference was absent at initialization. setHasBeenBootedUp turns
     * it off, and nothing here turns it back on.
     */
    private boolean isFirstBootup;
    private boolean isSlim;

    public TapdaqProperties(String applicationId, String clientKey, String idfa, String resolution, String country,
                            String locale, String androidVersion, Date frequencyCapExpiration, Integer aspectRatioHeight,
                            Integer aspectRatioWidth, boolean isFirstBootup, boolean isSlim) {
        this.applicationId = applicationId;
        this.clientKey = clientKey;
        this.idfa = idfa;
        this.resolution = resolution;
        this.country = country;
        this.locale = locale;
        this.androidVersion = androidVersion;
        this.frequencyCapExpiration = frequencyCapExpiration;
        this.aspectRatioHeight = aspectRatioHeight;
        this.aspectRatioWidth = aspectRatioWidth;
        this.isFirstBootup = isFirstBootup;
        this.isSlim = isSlim;
    }

    public String androidVersion() {
        return androidVersion;
    }

    public String country() {
        return country;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public Integer getAspectRatioHeight() {
        return aspectRatioHeight;
    }

    public Integer getAspectRatioWidth() {
        return aspectRatioWidth;
    }

    public String getClientKey() {
        return clientKey;
    }

    public Date getFrequencyCapExpiration() {
        return frequencyCapExpiration;
    }

    public String getIdfa() {
        return idfa;
    }

    /**
     * Sent as firstBootup in the analytics boot-up payload.
     */
    public boolean getIsFirstBootup() {
        return isFirstBootup;
    }

    public boolean isSlim() {
        return isSlim;
    }

    public String locale() {
        return locale;
    }

    public String resolution() {
        return resolution;
    }

    public void setFrequencyCapExpiration(Date frequencyCapExpiration) {
        this.frequencyCapExpiration = frequencyCapExpiration;
    }

    public void setHasBeenBootedUp() {
        isFirstBootup = false;
    }
}
