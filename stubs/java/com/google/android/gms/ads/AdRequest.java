/*
 * Stand-in for Google Play services ads, which no reachable registry serves: only the members
 * the app calls.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    /** The request went through, but no ad was there to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
