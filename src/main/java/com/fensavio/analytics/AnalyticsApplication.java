/*
 * Stores the running Application instance in a static field during onCreate and hands out one
 * analytics Tracker on request.
 */
package com.fensavio.analytics;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The app's Application: keeps itself in a static so Utils can reach the analytics tracker.
 */
public class AnalyticsApplication extends Application {
    public static AnalyticsApplication analyticsApplication;
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        analyticsApplication = this;
    }

    /**
     * Creates the Tracker lazily on the first call. Being synchronized, concurrent first callers
     * all receive the same instance.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }
}
