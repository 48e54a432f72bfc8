package com.tapdaq.sdk;

import android.util.Log;

/**
 * Checks a value and logs the message as an error when the check fails.
 */
class ValidationLog {

    static boolean notNull(Object object, String message) {
        return isTrue(object != null, message);
    }

    static boolean isTrue(boolean condition, String message) {
        if (!condition) {
            Log.e("TAPDAQ", message);
        }
        return condition;
    }
}
