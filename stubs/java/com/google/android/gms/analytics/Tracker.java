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

    /** A setting of the real service's own collection, which this stand-in does not do. */
    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void setAppName(String appName) {
        params.put("&an", appName);
    }

    public void setAppVersion(String appVersion) {
        params.put("&av", appVersion);
    }

    /** A setting of the real service's own collection, which this stand-in does not do. */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    /** A setting of the real service's own collection, which this stand-in does not do. */
    public void enableExceptionReporting(boolean enabled) {
    }

    /** A setting of the real service's own collection, which this stand-in does not do. */
    public void setSessionTimeout(long seconds) {
    }
}
