package com.branozo.onesdk.platform.login;

/**
 * Receives the results of the channel login platform that LoginController drives.
 */
public interface LoginListener {
	void onLogin(boolean isSuc, int extData, String openId, String originalData);

	void onUpdate(boolean isUpdate, int errorCode, String errorMsg);

	void onAntiAddiction(String params);

	void onExtra(int status);

	void onShareResult(String result);

	void onGetUserInfo(String userInfo);

	void onGetFirends(String friends);
}
