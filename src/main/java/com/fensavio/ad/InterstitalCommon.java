/*
 * Preloads one interstitial ad when constructed and uses it as the exit step for the owning
 * activity. showAd either finishes the activity at once or shows the ad. When the ad is shown, the
 * ad listener finishes the activity after the ad closes.
 */
package com.fensavio.ad;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.fensavio.main.ActivitiesManagerActivity;

public class InterstitalCommon {
    private InterstitialAd mInterstitialAd;
    private Handler showInterstitialAdHandler;
    private ActivitiesManagerActivity activitiesManagerActivity;

    public InterstitalCommon(final ActivitiesManagerActivity activitiesManagerActivity, String type) {

        this.activitiesManagerActivity = activitiesManagerActivity;
        MobileAds.initialize(activitiesManagerActivity, "ca-app-pub-0000000000000000~0000000000");

        mInterstitialAd = new InterstitialAd(activitiesManagerActivity);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // The listener only logs load results, and its close callback is what ends the activity
        // after an ad was shown.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("inadlo","true");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("inadlo",""+errorCode);
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
                activitiesManagerActivity.finish();

            }
        });

        // Loading is asynchronous, so a showAd call before it completes sees isLoaded false and
        // finishes without an ad.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        // The handler is created on the constructor's thread, so show runs on that thread's
        // looper.
        showInterstitialAdHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(mInterstitialAd != null){
                    mInterstitialAd.show();
                }
            }
        };

    }

    public void showAd(){
        // The user's opt-out takes priority over an ad that is already loaded.
        if(activitiesManagerActivity != null && activitiesManagerActivity.isDisabledAdsInUserSettings()){
            activitiesManagerActivity.finish();
        }else if(mInterstitialAd != null && mInterstitialAd.isLoaded() && showInterstitialAdHandler != null){
            // The ad appears 500 ms later, and the activity stays open until onAdClosed finishes
            // it.
            showInterstitialAdHandler.sendEmptyMessageDelayed(0,500);
        }else{
            if(activitiesManagerActivity != null){
                activitiesManagerActivity.finish();
            }
        }

    }
}
