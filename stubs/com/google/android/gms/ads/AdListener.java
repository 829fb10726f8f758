/*
 * Stand-in for the Google Mobile Ads SDK (not the real library): the host here has no ad service, so an ad
 * never loads and its listener hears that (see README, "Stand-ins").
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
