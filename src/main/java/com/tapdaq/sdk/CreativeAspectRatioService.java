/*
 * Maps each creative type to a width and a height in lowest terms, read as width:height; the two
 * methods must stay in step case by case. Example: squares are 1:1, fullscreen tall 2:3 and wide
 * 3:2, strips 1:5 and 5:1, newsfeed 1:2 and 2:1. Interstitials are 3:4, or 2:3 when the SDK
 * properties report slim.
 */
package com.tapdaq.sdk;

class CreativeAspectRatioService {

    static int getAspectRatioHeight(CreativeType creativeType) {
        // A null creative type throws NullPointerException, because Java's switch on an enum
        // dereferences it.
        switch (creativeType) {
            case INTERSTITIAL_PORTRAIT:
            case INTERSTITIAL_LANDSCAPE:
                // isSlim is read on every call, so a change in the properties shows up in the next
                // result.
                if (Tapdaq.tapdaq().properties().isSlim()) {
                    return 3;
                } else {
                    return 4;
                }
            case SQUARE_SMALL:
            case SQUARE_MEDIUM:
            case SQUARE_LARGE:
                return 1;
            case FULLSCREEN_TALL_SMALL:
            case FULLSCREEN_TALL_MEDIUM:
            case FULLSCREEN_TALL_LARGE:
                return 3;
            case FULLSCREEN_WIDE_SMALL:
            case FULLSCREEN_WIDE_MEDIUM:
            case FULLSCREEN_WIDE_LARGE:
                return 2;
            case STRIP_TALL_SMALL:
            case STRIP_TALL_MEDIUM:
            case STRIP_TALL_LARGE:
                return 5;
            case STRIP_WIDE_SMALL:
            case STRIP_WIDE_MEDIUM:
            case STRIP_WIDE_LARGE:
                return 1;
            case NEWSFEED_TALL_SMALL:
            case NEWSFEED_TALL_MEDIUM:
            case NEWSFEED_TALL_LARGE:
                return 2;
            case NEWSFEED_WIDE_SMALL:
            case NEWSFEED_WIDE_MEDIUM:
            case NEWSFEED_WIDE_LARGE:
                return 1;
            // Unlisted types give 0 from both methods, so callers must not divide by these values
            // without checking.
            default:
                return 0;
        }
    }

    static int getAspectRatioWidth(CreativeType creativeType) {
        switch (creativeType) {
            case INTERSTITIAL_PORTRAIT:
            case INTERSTITIAL_LANDSCAPE:
                if (Tapdaq.tapdaq().properties().isSlim()) {
                    return 2;
                } else {
                    return 3;
                }
            case SQUARE_SMALL:
            case SQUARE_MEDIUM:
            case SQUARE_LARGE:
                return 1;
            case FULLSCREEN_TALL_SMALL:
            case FULLSCREEN_TALL_MEDIUM:
            case FULLSCREEN_TALL_LARGE:
                return 2;
            case FULLSCREEN_WIDE_SMALL:
            case FULLSCREEN_WIDE_MEDIUM:
            case FULLSCREEN_WIDE_LARGE:
                return 3;
            case STRIP_TALL_SMALL:
            case STRIP_TALL_MEDIUM:
            case STRIP_TALL_LARGE:
                return 1;
            case STRIP_WIDE_SMALL:
            case STRIP_WIDE_MEDIUM:
            case STRIP_WIDE_LARGE:
                return 5;
            case NEWSFEED_TALL_SMALL:
            case NEWSFEED_TALL_MEDIUM:
            case NEWSFEED_TALL_LARGE:
                return 1;
            case NEWSFEED_WIDE_SMALL:
            case NEWSFEED_WIDE_MEDIUM:
            case NEWSFEED_WIDE_LARGE:
                return 2;
            default:
                return 0;
        }
    }

}
