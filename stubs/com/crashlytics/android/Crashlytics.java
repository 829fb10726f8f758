/*
 * Stand-in for the Crashlytics SDK (not the real library; not served): there is no crash-report server
 * here, so a logged exception goes to the log (see README, "Stand-ins").
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "logged exception", throwable);
    }
}
