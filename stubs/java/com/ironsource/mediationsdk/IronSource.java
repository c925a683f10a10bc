/*
 * Stand-in for the IronSource mediation SDK: serves blank full-screen placeholder ads and reports
 * them through the listeners set here, on the main looper. Not the real SDK.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {
    /** How long a placeholder ad takes to load, and how long it stays open. */
    private static final long AD_MS = 1000;

    private static Activity _activity;
    private static String _appKey;
    private static RewardedVideoListener _rewardedVideoListener;
    private static InterstitialListener _interstitialListener;
    private static boolean _rewardedVideoAvailable = false;
    private static boolean _interstitialReady = false;

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        _rewardedVideoListener = listener;
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        _interstitialListener = listener;
    }

    /** Ads open on the given activity; with an app key a rewarded video starts loading. */
    public static void init(Activity activity, String appKey) {
        _activity = activity;
        _appKey = appKey;
        _rewardedVideoAvailable = false;
        if (!TextUtils.isEmpty(_appKey)) {
            post(() -> {
                _rewardedVideoAvailable = true;
                _rewardedVideoListener.onRewardedVideoAvailabilityChanged(true);
            }, AD_MS);
        }
    }

    public static void loadInterstitial() {
        _interstitialReady = false;
        if (TextUtils.isEmpty(_appKey)) {
            post(() -> _interstitialListener.onInterstitialAdLoadFailed(new IronSourceError("init with an app key first")), 0);
            return;
        }
        post(() -> {
            _interstitialReady = true;
            _interstitialListener.onInterstitialAdReady();
        }, AD_MS);
    }

    public static boolean isRewardedVideoAvailable() {
        return _rewardedVideoAvailable;
    }

    public static boolean isInterstitialReady() {
        return _interstitialReady;
    }

    public static void showRewardedVideo() {
        showRewardedVideo("default");
    }

    /** The rewarded video stays available afterwards: placeholders never run out. */
    public static void showRewardedVideo(String placementName) {
        if (!_rewardedVideoAvailable) {
            post(() -> _rewardedVideoListener.onRewardedVideoAdShowFailed(new IronSourceError("no rewarded video available")), 0);
            return;
        }
        Dialog ad = open();
        post(() -> {
            _rewardedVideoListener.onRewardedVideoAdOpened();
            _rewardedVideoListener.onRewardedVideoAdStarted();
        }, 0);
        post(() -> {
            _rewardedVideoListener.onRewardedVideoAdRewarded(new Placement(placementName));
            ad.dismiss();
            _rewardedVideoListener.onRewardedVideoAdClosed();
        }, AD_MS);
    }

    /** An interstitial is shown once; the next one needs loadInterstitial. */
    public static void showInterstitial() {
        if (!_interstitialReady) {
            post(() -> _interstitialListener.onInterstitialAdShowFailed(new IronSourceError("no interstitial ready")), 0);
            return;
        }
        _interstitialReady = false;
        Dialog ad = open();
        post(() -> {
            _interstitialListener.onInterstitialAdOpened();
            _interstitialListener.onInterstitialAdShowSucceeded();
        }, 0);
        post(() -> {
            ad.dismiss();
            _interstitialListener.onInterstitialAdClosed();
        }, AD_MS);
    }

    /** Placeholder ads have nothing to pause or resume. */
    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    private static Dialog open() {
        Dialog ad = new Dialog(_activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ad.show();
        return ad;
    }

    private static void post(Runnable callback, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(callback, delayMs);
    }
}
