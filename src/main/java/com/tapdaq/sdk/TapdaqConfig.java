/*
 * Builder-style settings that an app passes to initialize. Each with-method sets fields and
 * returns the same object for chaining. Defaults are no creative types, five cached adverts, no
 * IDFA blocking, a zero frequency cap and test adverts off.
 */
package com.tapdaq.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What an app asks of the SDK. A frequency cap of zero turns the config cap off.
 */
public class TapdaqConfig {

    /**
     * Ads shown this often are cached only when no others are left.
     */
    private static final int DEFAULT_FREQUENCY_PREFERENCE = 3;

    /**
     * getSupportedCreativeTypes returns this list itself, not a copy, so a caller's changes to the
     * result reach the config.
     */
    private List<CreativeType> supportedCreativeTypes = new ArrayList<>();
    private int maxNumberOfCachedAdverts = 5;
    private boolean isBlockingIDFAs;
    private int frequencyCap;
    private int frequencyCapDurationInDays;
    /**
     * A Boolean object set to false, so testAdvertsEnabled() returns false rather than null until
     * it is set.
     */
    private Boolean testAdvertsEnabled = false;

    public TapdaqConfig withCreativeTypesSupport(CreativeType... creativeTypes) {
        // Replaces rather than extends the list; the copy keeps later writes to the caller's array
        // out of the config.
        supportedCreativeTypes = new ArrayList<>(Arrays.asList(creativeTypes));
        return this;
    }

    public TapdaqConfig withMaxNumberOfCachedAdverts(int maxNumberOfCachedAdverts) {
        this.maxNumberOfCachedAdverts = maxNumberOfCachedAdverts;
        return this;
    }

    public TapdaqConfig withIDFABlocking(boolean isBlockingIDFAs) {
        this.isBlockingIDFAs = isBlockingIDFAs;
        return this;
    }

    /**
     * Sets cap and duration together; for example withFrequencyCapping(2, 1) stores a cap of 2
     * with a duration of 1.
     */
    public TapdaqConfig withFrequencyCapping(int frequencyCap, int frequencyCapDurationInDays) {
        this.frequencyCap = frequencyCap;
        this.frequencyCapDurationInDays = frequencyCapDurationInDays;
        return this;
    }

    public TapdaqConfig withTestAdvertsEnabled(boolean testAdvertsEnabled) {
        this.testAdvertsEnabled = testAdvertsEnabled;
        return this;
    }

    int getDefaultFrequencyPreference() {
        return DEFAULT_FREQUENCY_PREFERENCE;
    }

    public int getFrequencyCap() {
        return frequencyCap;
    }

    public int getFrequencyCapDurationInDays() {
        return frequencyCapDurationInDays;
    }

    public int getMaxNumberOfCachedAdverts() {
        return maxNumberOfCachedAdverts;
    }

    public List<CreativeType> getSupportedCreativeTypes() {
        return supportedCreativeTypes;
    }

    public boolean isBlockingIDFAs() {
        return isBlockingIDFAs;
    }

    public Boolean testAdvertsEnabled() {
        return testAdvertsEnabled;
    }
}
