package com.branozo.onesdk.platform.ads;

/**
 * Receives the results of every ad platform. The platform argument is the platform's lower-case
 * key (see PlatformEnum.getPlatform()).
 */
public interface AdvertisementListener {
	void onInitResult(boolean isSuccess, String platform);

	void onLoadResult(boolean isSuccess, boolean isReward, String platform, String error);

	void onShowResult(boolean isSuccess, boolean isReward, String platform, String error);

	void onAdReward(String name, int incentive, String platform);
}
