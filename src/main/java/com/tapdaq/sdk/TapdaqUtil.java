/*
 * Classifies HTTP status lines by range, 2xx as success and 5xx as a server problem, and sleeps
 * without throwing.
 */
package com.tapdaq.sdk;

import android.util.Log;

import org.apache.http.StatusLine;

class TapdaqUtil {

    static boolean isHttpOk(StatusLine statusLine) {
        return statusLine.getStatusCode() >= 200 && statusLine.getStatusCode() <= 299;
    }

    static boolean isHavingServerIssues(StatusLine statusLine) {
        return statusLine.getStatusCode() >= 500 && statusLine.getStatusCode() <= 599;
    }

    static void wait(int milliseconds) {
        // An interrupt is logged and swallowed, so the wait ends early and the caller carries on.
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            Log.e("TAPDAQ", "Interrupted while waiting!", e);
        }
    }
}
