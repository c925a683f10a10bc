/*
 * Wraps the IronSource mediation SDK behind the AdvertisementPlatform interface, turning its
 * rewarded-video and interstitial callbacks into onInitResult, onLoadResult and onShowResult calls
 * on the shared advertisement listener. init must run first: it registers both SDK listeners,
 * starts the SDK with the app key and requests the first interstitial. showAds clears a per-format
 * completion flag, the SDK callbacks set it as the ad plays, and the close callbacks report it
 * after a short delay. Failed interstitial loads are retried on the handler with growing delays,
 * and each closed interstitial triggers a fresh load.
 */
package com.branozo.onesdk.platform.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.branozo.onesdk.PlatformEnum;

public class IronSourcePlatform extends AdvertisementPlatform {
    private static final String TAG = "IronSourcePlatform";

    /**
     * App key taken from the first init parameter; it stays empty when init gets no parameters,
     * which makes init report failure.
     */
    private String _appKey = "";
    /**
     * Outcome of the current rewarded show: cleared by showAds, set by the started or rewarded
     * callback or 8 s after the ad opens, and read when the close result is posted.
     */
    private boolean _isShowComplete = false;
    /**
     * Outcome of the current interstitial show: cleared by showAds and by a failed show, set when
     * the SDK reports the show succeeded.
     */
    private boolean _isInterstitialComplete = false;
    /**
     * Seconds to wait before retrying a failed interstitial load. It is doubled before each retry,
     * so the retries wait 10 s, then 20 s, then 40 s, until a load succeeds.
     */
    private int _delaySeconds = 5;
    /**
     * While true, load-failure callbacks are ignored without a retry; loadInterstitialAd clears it
     * before every request.
     */
    private boolean _interstitialAdLoaded = false;

    public IronSourcePlatform(Activity activity, AdvertisementListener advertisementListener) {
        super(activity, advertisementListener);
    }

    @Override
    protected void init(String... params) {
        // A second call is only logged, so the SDK is not started twice and no second onInitResult
        // is sent.
        if (_isInited) {
            Log.w(TAG, "It had inited!");
            return;
        }

        super.init(params);

        if (params.length >= 1) {
            _appKey = params[0];
        }

        // An empty key reports failure and leaves _isInited false, so init can be called again
        // later with a key.
        if (!TextUtils.isEmpty(_appKey)) {
            // Both listeners are registered before IronSource.init so callbacks raised during
            // start-up and the first load reach this class.
            IronSource.setRewardedVideoListener(_rewardedVideoListener);
            IronSource.setInterstitialListener(_interstitialListener);
            IronSource.init(_activity, _appKey);

            // The first interstitial request goes out right after start-up; rewarded availability
            // arrives through onRewardedVideoAvailabilityChanged instead.
            loadInterstitialAd();
            _isInited = true;
            _advertisementListener.onInitResult(true, PlatformEnum.Mediation.getPlatform());
        } else {
            _advertisementListener.onInitResult(false, PlatformEnum.Mediation.getPlatform());
        }
    }

    @Override
    protected void loadAds(String... params) {
        // Ignores its parameters and starts no load; it only reports whether a rewarded video is
        // available right now, always tagged as rewarded.
        if (isReady(true)) {
            _advertisementListener.onLoadResult(true, true, PlatformEnum.Mediation.getPlatform(), "");
        } else {
            _advertisementListener.onLoadResult(false, true, PlatformEnum.Mediation.getPlatform(), "");
        }
    }

    private void loadInterstitialAd() {
        // Clearing the flag before the request lets the failure callback for this request be
        // handled and schedule a retry.
        _interstitialAdLoaded = false;
        IronSource.loadInterstitial();
    }

    @Override
    protected void showAds(boolean isRewarded, String... params) {
        if (isReady(isRewarded)) {
            if (isRewarded) {
                // Cleared before the show so only callbacks from this show can mark it complete.
                _isShowComplete = false;

                // A first parameter names the placement to show; without one the SDK's default
                // placement is used.
                if (params.length >= 1) {
                    final String placementName = params[0];
                    IronSource.showRewardedVideo(placementName);
                } else {
                    IronSource.showRewardedVideo();
                }
            } else {
                _isInterstitialComplete = false;
                IronSource.showInterstitial();
            }
        } else {
            // Nothing is shown when the requested format is not ready; the caller gets a failed
            // show result at once.
            _advertisementListener.onShowResult(false, isRewarded, PlatformEnum.Mediation.getPlatform(), "Ad is not ready");
        }
    }

    @Override
    protected boolean isReady(boolean isRewarded) {
        return isRewarded ? IronSource.isRewardedVideoAvailable() : IronSource.isInterstitialReady();
    }

    /************ Lifecycle ************/
    @Override
    protected void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onPause() {
        super.onPause();

        IronSource.onPause(_activity);
    }

    @Override
    protected void onResume() {
        super.onResume();

        IronSource.onResume(_activity);
    }

    private final RewardedVideoListener _rewardedVideoListener = new RewardedVideoListener() {

        @Override
        public void onRewardedVideoAdOpened() {
            Log.i(TAG, "onRewardedVideoAdOpened");
            // Marks the show complete 8 s after opening even if no started or rewarded callback
            // arrives. Example: an ad opened and closed after 5 s with neither callback has its
            // result posted at 6.5 s, before this timer fires, so it reports false.
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _isShowComplete = true;
                }
            }, 8000L);
        }

        @Override
        public void onRewardedVideoAdClosed() {
            Log.i(TAG, "onRewardedVideoAdClosed");

            // The result is posted 1.5 s after closing so flags set by late callbacks still count;
            // _isShowComplete is read when the runnable runs, not now.
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _advertisementListener.onShowResult(_isShowComplete, true, PlatformEnum.Mediation.getPlatform(), "");
                }
            }, 1500);
        }

        @Override
        public void onRewardedVideoAvailabilityChanged(boolean available) {
            Log.i(TAG, "onRewardedVideoAvailabilityChanged:" + available);

            // Every availability change is forwarded as a rewarded load result, so listeners can
            // get load results without loadAds being called.
            _advertisementListener.onLoadResult(available, true, PlatformEnum.Mediation.getPlatform(), "");
        }

        @Override
        public void onRewardedVideoAdStarted() {
            Log.i(TAG, "onRewardedVideoAdStarted");

            _isShowComplete = true;
        }

        @Override
        public void onRewardedVideoAdEnded() {
            Log.i(TAG, "onRewardedVideoAdEnded");
        }

        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            Log.i(TAG, "onRewardedVideoAdRewarded:" + placement.getPlacementName());

            _isShowComplete = true;
        }

        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
            Log.i(TAG, "onRewardedVideoAdShowFailed:" + ironSourceError.toString());

            // Reported at once as a failed rewarded show, with the SDK error text as the message.
            _advertisementListener.onShowResult(false, true, PlatformEnum.Mediation.getPlatform(), ironSourceError.toString());
        }

        @Override
        public void onRewardedVideoAdClicked(Placement placement) {
            Log.i(TAG, "onRewardedVideoAdClicked:" + placement.getPlacementName());
        }
    };

    private final InterstitialListener _interstitialListener = new InterstitialListener() {

        @Override
        public void onInterstitialAdReady() {
            // A load that succeeds starts the retry delays over.
            _delaySeconds = 5;
            _advertisementListener.onLoadResult(true, false, PlatformEnum.Mediation.getPlatform(), "");
        }

        @Override
        public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
            if (_interstitialAdLoaded) {
                return;
            }

            _advertisementListener.onLoadResult(false, false, PlatformEnum.Mediation.getPlatform(), "" + ironSourceError.getErrorMessage());

            // retry with a doubled delay each time
            _delaySeconds = _delaySeconds * 2;
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadInterstitialAd();
                }
            }, _delaySeconds * 1000);
        }

        @Override
        public void onInterstitialAdOpened() {
            Log.i(TAG, "onInterstitialAdOpened:");
        }

        @Override
        public void onInterstitialAdClosed() {
            Log.i(TAG, "onInterstitialAdClosed:");

            // As with rewarded videos, the result is posted 1.5 s later and reads
            // _isInterstitialComplete at that moment.
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _advertisementListener.onShowResult(_isInterstitialComplete, false, PlatformEnum.Mediation.getPlatform(), "");
                }
            }, 1500);
            // The next interstitial is requested immediately, before the delayed result is posted.
            loadInterstitialAd();
        }

        @Override
        public void onInterstitialAdShowSucceeded() {
            _isInterstitialComplete = true;
        }

        @Override
        public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
            // Clearing the flag means any close result posted afterwards reports failure until a
            // later show succeeds.
            _isInterstitialComplete = false;
            _advertisementListener.onShowResult(false, false, PlatformEnum.Mediation.getPlatform(), "" + ironSourceError.getErrorMessage());
        }

        @Override
        public void onInterstitialAdClicked() {
            Log.i(TAG, "onInterstitialAdClicked:");
        }
    };


}
