/*
 * Stand-in for Google Play services ads, which no reachable registry serves: only the members
 * the app calls. No ad network stands behind it.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
