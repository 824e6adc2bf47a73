/*
 * Stand-in for Google Play services analytics, which no reachable registry serves: only the
 * members the app calls. A hit is the tracker's own settings with the hit's fields over them,
 * logged under the tag "Analytics" instead of sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    static final String TAG = "Analytics";
    private final Map<String, String> params = new TreeMap<String, String>();
    private final boolean dryRun;
    private boolean autoActivityTracking;
    private boolean advertisingIdCollection;
    private boolean exceptionReporting;
    private long sessionTimeout;

    Tracker(String trackingId, boolean dryRun) {
        this.dryRun = dryRun;
        params.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        params.put(key, value);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new TreeMap<String, String>(params);
        all.putAll(hit);
        Log.i(TAG, (dryRun ? "dry run " : "") + all);
    }

    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }

    public void setAppName(String appName) {
        params.put("&an", appName);
    }

    public void setAppVersion(String appVersion) {
        params.put("&av", appVersion);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void enableExceptionReporting(boolean enabled) {
        exceptionReporting = enabled;
    }

    public void setSessionTimeout(long seconds) {
        sessionTimeout = seconds;
    }
}
