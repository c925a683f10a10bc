package com.branozo.onesdk.platform.wechat;

import android.app.Activity;

import com.branozo.onesdk.platform.login.LoginController;

/**
 * WeChat's SDK is not packaged in this build, so nothing registers with WeChat and no result ever
 * arrives; regToWx only keeps what WeChat's results would be delivered with.
 */
public class WechatUtil {
	private static Activity _activity;
	private static WechatListener _wechatListener;
	private static LoginController _loginController;

	public static void regToWx(Activity activity, WechatListener listener, LoginController loginController) {
		_activity = activity;
		_wechatListener = listener;
		_loginController = loginController;
	}
}
