/*
 * Stand-in for Google Analytics' Tracker (not the real library): there is no analytics server here, so
 * hits go to the log (see README, "Stand-ins").
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Only writes the screen name and parameters to the log, where the library's Tracker sends the
     * hit to Google Analytics.
     */
    public void send(Map<String, String> params) {
        Log.d("Tracker", screenName + " " + params);
    }
}
