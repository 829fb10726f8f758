/*
 * Stand-in for the Google Mobile Ads SDK (not the real library): the host here has no ad service, so an ad
 * never loads and its listener hears that (see README, "Stand-ins").
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // This stub makes a fresh object per call, while the SDK hands back a singleton.
        return new RewardedVideoAd();
    }
}
