/*
 * Counts the displays of one frequency cap inside a window of durationInDays that opens at the
 * first display. addDisplayAndUpdate opens the window and counts. isAllowedToDisplay compares the
 * count with the cap, after resetting it once the window has closed. The second constructor
 * restores saved state.
 */
package com.tapdaq.sdk;

import android.util.Log;

import java.util.Date;
import java.util.concurrent.TimeUnit;

class DisplayTracker {

    private int displayCap;
    private int durationInDays;
    private int displayCount;
    private Date expirationOfCapping;

    public DisplayTracker(int displayCap,
                          int durationInDays
    ) {
        this.displayCount = 0;
        this.displayCap = displayCap;
        this.durationInDays = durationInDays;
    }

    /**
     * expirationOfCapping must be non-null; a date already in the past restores a zero count and
     * leaves the window unopened.
     */
    public DisplayTracker(int displayCap,
                          int durationInDays,
                          int displaysCount,
                          Date expirationOfCapping
    ) {
        this.displayCap = displayCap;
        this.durationInDays = durationInDays;

        if (new Date().after(expirationOfCapping)) {
            this.displayCount = 0;
        } else {
            this.displayCount = displaysCount;
            this.expirationOfCapping = expirationOfCapping;
        }
    }

    private boolean capHasExpired() {
        return expirationOfCapping.before(new Date());
    }

    private long getCurrentTimeInMilliseconds() {
        return new Date().getTime();
    }

    /**
     * Example: 1 day gives 86,400,000 milliseconds.
     */
    private long getDaysInMilliseconds(int days) {
        return TimeUnit.MILLISECONDS.convert(days, TimeUnit.DAYS);
    }

    private boolean hasStartedCounting() {
        return expirationOfCapping != null;
    }

    void addDisplayAndUpdate(Ad ad) {
        // If the ad's cap or duration has changed, counting restarts under the new values.
        if (ad.getFrequencyCap() != displayCap || ad.getFrequencyCapDurationInDays() != durationInDays) {
            displayCap = ad.getFrequencyCap();
            durationInDays = ad.getFrequencyCapDurationInDays();
            displayCount = 0;
        }

        // Example: a duration of 7 with count 0 sets expiry seven days from now; later displays in
        // that window only add to the count.
        if (displayCount == 0) {
            expirationOfCapping = new Date(getCurrentTimeInMilliseconds() + getDaysInMilliseconds
                    (durationInDays));
        }

        displayCount++;
    }

    public int getDisplayCap() {
        return displayCap;
    }

    public int getDisplayCount() {
        return displayCount;
    }

    public int getDurationInDays() {
        return durationInDays;
    }

    public Date getExpirationOfCapping() {
        return expirationOfCapping;
    }

    /**
     * Example: cap 3 with count 3 is refused; after expiry the count drops to 0 and display is
     * allowed, and the next addDisplayAndUpdate opens a new window. A cap of 0 never allows
     * display.
     */
    boolean isAllowedToDisplay() {
        boolean isAllowed;

        if (hasStartedCounting() && capHasExpired()) {
            Log.i("TAPDAQ", "Cap has expired.");
            displayCount = 0;
        }

        isAllowed = displayCount < displayCap;

        return isAllowed;
    }

    @Override
    public String toString() {
        return "DisplayTracker{"
                + "displayCount=" + displayCount
                + ", displayCap=" + displayCap
                + ", durationInDays=" + durationInDays
                + ", expirationOfCapping=" + (expirationOfCapping == null ? null : expirationOfCapping.toGMTString())
                + '}';
    }
}
