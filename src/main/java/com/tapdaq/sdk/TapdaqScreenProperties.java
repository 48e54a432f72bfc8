package com.tapdaq.sdk;

class TapdaqScreenProperties {

    /**
     * Height over width, between the 4:3 and 3:2 interstitials: a screen above it is slim.
     */
    static final double FAT_VS_SLIM_RATIO_THRESHOLD = 1.4;
}
