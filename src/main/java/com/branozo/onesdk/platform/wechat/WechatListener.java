package com.branozo.onesdk.platform.wechat;

/**
 * Receives WeChat's sign-in and share results.
 */
public interface WechatListener {
	void onAuthCallback(int errCode, String errStr, String userName, String lang, String nickname);

	void onShareCallback(int errCode, Object data);
}
