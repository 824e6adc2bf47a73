/*
 * Stand-in for Google Play services ads, which no reachable registry serves: only the members
 * the app calls. AdView tells its listener what became of a request.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
