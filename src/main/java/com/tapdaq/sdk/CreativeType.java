package com.tapdaq.sdk;

import java.util.Locale;

/**
 * The kinds of advert. Each native type is an aspect ratio and a size, such as SQUARE and MEDIUM;
 * the server names a type in lower case, as in "square_medium".
 */
public enum CreativeType {
    INTERSTITIAL_PORTRAIT,
    INTERSTITIAL_LANDSCAPE,
    SQUARE_SMALL,
    SQUARE_MEDIUM,
    SQUARE_LARGE,
    FULLSCREEN_TALL_SMALL,
    FULLSCREEN_TALL_MEDIUM,
    FULLSCREEN_TALL_LARGE,
    FULLSCREEN_WIDE_SMALL,
    FULLSCREEN_WIDE_MEDIUM,
    FULLSCREEN_WIDE_LARGE,
    STRIP_TALL_SMALL,
    STRIP_TALL_MEDIUM,
    STRIP_TALL_LARGE,
    STRIP_WIDE_SMALL,
    STRIP_WIDE_MEDIUM,
    STRIP_WIDE_LARGE,
    NEWSFEED_TALL_SMALL,
    NEWSFEED_TALL_MEDIUM,
    NEWSFEED_TALL_LARGE,
    NEWSFEED_WIDE_SMALL,
    NEWSFEED_WIDE_MEDIUM,
    NEWSFEED_WIDE_LARGE;

    /**
     * Reads a name as stored or as the server writes it; null for an unknown one.
     */
    public static CreativeType toEnum(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String toStringForJSON() {
        return name().toLowerCase(Locale.US);
    }

    public String getAspectRatio() {
        return name().substring(0, name().lastIndexOf('_'));
    }

    public String getSize() {
        return name().substring(name().lastIndexOf('_') + 1);
    }
}
