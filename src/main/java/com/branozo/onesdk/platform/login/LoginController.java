/*
 * Picks one login backend at construction and forwards the game's login, sharing, update and
 * lifecycle calls to it. The constructor probes for class names in a fixed order with
 * Utils.hasClass and, on the first hit, loads a LoginPlatform implementation by reflection,
 * handing it the activity and the listener. Every constructed controller becomes the static
 * instance, whether or not a backend was found. When no backend exists, most calls do nothing and
 * return false or an empty string, while login and logout show a not-found message instead.
 */
package com.branozo.onesdk.platform.login;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.widget.Toast;

import com.branozo.onesdk.R;
import com.branozo.onesdk.platform.wechat.WechatListener;
import com.branozo.onesdk.utils.Utils;

import java.lang.reflect.Constructor;

public class LoginController {
	/**
	 * The backend receives this same listener at construction and there is no setter, so all
	 * results go to the listener chosen in the constructor.
	 */
	private LoginListener listener;
	private Activity activity;
	private LoginPlatform platform;
	/**
	 * Fallback used when no listener is given: each callback only shows a short toast with its
	 * arguments. It reads the activity field when a callback fires, so it uses the activity set by
	 * the constructor.
	 */
	private LoginListener defaultListener = new LoginListener() {
		
		@Override
		public void onUpdate(boolean isUpdate, int errorCode, String errorMsg) {
			Toast.makeText(activity, "onUpdate", Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onShareResult(String result) {
			Toast.makeText(activity, "Share: " + result, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onLogin(boolean isSuc, int extData, String openId, String originalData) {
			Toast.makeText(activity, "Login result: isSuc=" + isSuc
					+ ", socialType=" + extData +",openId=" + openId + ",originalData=" + originalData, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onGetUserInfo(String userInfo) {
			Toast.makeText(activity, "UserInfo: " + userInfo, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onGetFirends(String friends) {
			Toast.makeText(activity, "Friends: " + friends, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onExtra(int status) {
			Toast.makeText(activity, "onExtra", Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onAntiAddiction(String params) {
			Toast.makeText(activity, "onAntiAddiction:" + params, Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * Set to the current time in milliseconds by every construction, so it holds the time of the
	 * most recent one.
	 */
	public static long startTime;
	/**
	 * Last constructed controller; null until a constructor has run.
	 */
	private static LoginController instance;
	
	/**
	 * Same as passing a null listener, which selects the toast-only default listener.
	 */
	public LoginController(Activity activity) {
		this(activity, null);
	}
	
	
	public LoginController(Activity activity, LoginListener listener) {
		this.activity = activity;
		startTime = System.currentTimeMillis();
		// defaultListener is a field initialiser, so it already exists when this line runs.
		this.listener = listener == null ? defaultListener : listener;
		// The first probe checks the adapter class itself; the order of the probes decides which
		// backend wins when several classes are present, since the first match returns.
		String platformStr = "com.branozo.onesdk.platform.login.QuickSdkPlatform";
		if (Utils.hasClass(platformStr)) {
			createPlatform(platformStr);
			// instance is set on every return path, even when createPlatform fails and platform
			// stays null.
			instance = this;
			return;
		}
		// From here some probes look for a third-party SDK class and then load a different adapter
		// class, while others look for the adapter class directly.
		platformStr = "com.anzhi.sdk.middle.single.manage.AnzhiSingleSDK";
		if (Utils.hasClass(platformStr)) {
			platformStr = "com.branozo.onesdk.platform.login.AnzhiPlatform";
			createPlatform(platformStr);
			instance = this;
			return;
		}
		platformStr = "com.meizu.gamesdk.offline.core.MzGameCenterPlatform";
		if (Utils.hasClass(platformStr)) {
			platformStr = "com.branozo.onesdk.platform.login.MeizuPlatform";
			createPlatform(platformStr);
			instance = this;
			return;
		}

		platformStr = "com.qihoo.gamecenter.sdk.matrix.Matrix";
		if (Utils.hasClass(platformStr)) {
			platformStr = "com.branozo.onesdk.platform.login.QihooPlatform";
			createPlatform(platformStr);
			instance = this;
			return;
		}

		platformStr = "com.tencent.ysdk.api.YSDKApi";
		if (Utils.hasClass(platformStr)) {
			platformStr = "com.branozo.onesdk.platform.login.YsdkPlatform";
			createPlatform(platformStr);
			instance = this;
			return;
		}

		platformStr = "com.tencent.msdk.api.WGPlatform";
		if (Utils.hasClass(platformStr)) {
			platformStr = "com.branozo.onesdk.platform.login.MsdkPlatform";
			createPlatform(platformStr);
			instance = this;
			return;
		}
		platformStr = "com.sogou.singlegame.sdk.SogouGamePlatform";
		if (Utils.hasClass(platformStr)) {
			platformStr = "com.branozo.onesdk.platform.login.SogouPlatform";
			createPlatform(platformStr);
			instance = this;
			return;
		}
		platformStr = "com.huawei.android.hms.agent.HMSAgent";
		if (Utils.hasClass(platformStr)) {
			platformStr = "com.branozo.onesdk.platform.login.HuaweiPlatform";
			createPlatform(platformStr);
			instance = this;
			return;
		}
		// Checks and loads the same adapter class, unlike the probe just above, which checks an
		// SDK class.
		platformStr = "com.branozo.onesdk.platform.login.HuaweiHMSPlatform";
		if (Utils.hasClass(platformStr)) {
			platformStr = "com.branozo.onesdk.platform.login.HuaweiHMSPlatform";
			createPlatform(platformStr);
			instance = this;
			return;
		}
		platformStr = "com.vivo.unionsdk.open.VivoUnionCallback";
		if (Utils.hasClass(platformStr)) {
			platformStr = "com.branozo.onesdk.platform.login.VivoUnionPlatform";
			createPlatform(platformStr);
			instance = this;
			return;
		}
		platformStr = "com.branozo.onesdk.platform.login.OppoPlatform";
		if (Utils.hasClass(platformStr)) {
			platformStr = "com.branozo.onesdk.platform.login.OppoPlatform";
			createPlatform(platformStr);
			instance = this;
			return;
		}
		platformStr = "com.branozo.onesdk.platform.login.OppoOverseaPlatform";
		if (Utils.hasClass(platformStr)) {
			platformStr = "com.branozo.onesdk.platform.login.OppoOverseaPlatform";
			createPlatform(platformStr);
			instance = this;
			return;
		}

		platformStr = "com.branozo.onesdk.platform.login.Game233Platform";
		if (Utils.hasClass(platformStr)) {
			platformStr = "com.branozo.onesdk.platform.login.Game233Platform";
			createPlatform(platformStr);
			instance = this;
			return;
		}
		platformStr = "com.branozo.onesdk.platform.login.XiaomiNetPlatform";
		if (Utils.hasClass(platformStr)) {
			platformStr = "com.branozo.onesdk.platform.login.XiaomiNetPlatform";
			createPlatform(platformStr);
			instance = this;
			return;
		}
		platformStr = "com.branozo.onesdk.platform.login.HaoWanPlatform";
		if (Utils.hasClass(platformStr)) {
			platformStr = "com.branozo.onesdk.platform.login.HaoWanPlatform";
			createPlatform(platformStr);
			instance = this;
			return;
		}
		platformStr = "com.branozo.onesdk.platform.login.BilibiliPlatform";
		if (Utils.hasClass(platformStr)) {
			platformStr = "com.branozo.onesdk.platform.login.BilibiliPlatform";
			createPlatform(platformStr);
			instance = this;
			return;
		}

		platformStr = "com.branozo.onesdk.platform.login.M4399NetPlatform";
		if (Utils.hasClass(platformStr)) {
			platformStr = "com.branozo.onesdk.platform.login.M4399NetPlatform";
			createPlatform(platformStr);
			instance = this;
			return;
		}

		platformStr = "com.branozo.onesdk.platform.login.TapTapPlatform";
		if (Utils.hasClass(platformStr)) {
			platformStr = "com.branozo.onesdk.platform.login.TapTapPlatform";
			createPlatform(platformStr);
			instance = this;
			return;
		}

		platformStr = "com.branozo.onesdk.platform.login.BaiduNetPlatform";
		if (Utils.hasClass(platformStr)) {
			platformStr = "com.branozo.onesdk.platform.login.BaiduNetPlatform";
			createPlatform(platformStr);
			instance = this;
			return;
		}

		platformStr = "com.branozo.onesdk.platform.login.UcPlatform";
		if (Utils.hasClass(platformStr)) {
			platformStr = "com.branozo.onesdk.platform.login.UcPlatform";
			createPlatform(platformStr);
			instance = this;
			return;
		}

		platformStr = "com.branozo.onesdk.platform.login.NubiaPlatform";
		if (Utils.hasClass(platformStr)) {
			platformStr = "com.branozo.onesdk.platform.login.NubiaPlatform";
			createPlatform(platformStr);
			instance = this;
			return;
		}

		platformStr = "com.branozo.onesdk.platform.login.LenovoNetPlatform";
		if (Utils.hasClass(platformStr)) {
			platformStr = "com.branozo.onesdk.platform.login.LenovoNetPlatform";
			createPlatform(platformStr);
			instance = this;
			return;
		}

		platformStr = "com.branozo.onesdk.platform.login.JinliPlatform";
		if (Utils.hasClass(platformStr)) {
			platformStr = "com.branozo.onesdk.platform.login.JinliPlatform";
			createPlatform(platformStr);
			instance = this;
			return;
		}

		platformStr = "com.branozo.onesdk.platform.login.SamsungPlatform";
		if (Utils.hasClass(platformStr)) {
			platformStr = "com.branozo.onesdk.platform.login.SamsungPlatform";
			createPlatform(platformStr);
			instance = this;
			return;
		}
		
		platformStr = "com.branozo.onesdk.platform.login.SamsungCPSPlatform";
		if (Utils.hasClass(platformStr)) {
			platformStr = "com.branozo.onesdk.platform.login.SamsungCPSPlatform";
			createPlatform(platformStr);
			instance = this;
			return;
		}

		platformStr = "com.branozo.onesdk.platform.login.HelloGamePlatform";
		if (Utils.hasClass(platformStr)) {
			platformStr = "com.branozo.onesdk.platform.login.HelloGamePlatform";
			createPlatform(platformStr);
			instance = this;
			return;
		}
		// No known class was found: platform stays null and the controller still becomes the
		// instance.
		instance = this;
	}
	
	/**
	 * Needs a public constructor taking exactly (Activity, LoginListener), and the class must be a
	 * LoginPlatform. Any failure, such as a missing constructor, a throwing constructor or a
	 * failed cast, is only printed, leaving platform null so later calls take their no-backend
	 * path.
	 */
	private void createPlatform(String platformStr) {
		try {
			Class<?> c = Class.forName(platformStr);
			Constructor<?> cons = c.getConstructor(Activity.class, LoginListener.class);
			platform = (LoginPlatform) cons.newInstance(activity, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null before any controller is constructed, and the newest one after several.
	 */
	public static LoginController getInstance() {
		return instance;
	}
	
	public void login(String ext) {
		// Without a backend the user sees the not-found text and the listener still gets a failed
		// login with extData -1, an empty openId and the message as originalData.
		if (platform == null) {
			String message = activity.getResources().getString(R.string.onesdk_login_platform_not_found);
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			listener.onLogin(false, -1, "", message);
		} else {
			platform.login(ext);
		}
	}
	
	public void logout() {
		// Unlike login, no listener callback is made when there is no backend.
		if (platform == null) {
			String message = activity.getResources().getString(R.string.onesdk_login_platform_not_found);
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
		} else {
			platform.logout();
		}
	}

	/**
	 * Lifecycle and feature calls from here on are forwarded only when a backend exists; with none
	 * they are dropped without any message.
	 */
	public void onCreate() {
		if (platform != null) {
			platform.onCreate();
		}
	}

	public void onRestart() {
		if (platform != null) {
			platform.onRestart();
		}
	}

	public void onStart() {
		if (platform != null) {
			platform.onStart();
		}
	}

	public void onResume() {
		if (platform != null) {
			platform.onResume();
		}
	}
	public void initPush() {
		if (platform != null) {
			platform.initPush();
		}
	}
	public void initStatistic() {
		if (platform != null) {
			platform.initStatistic();
		}
	}
	public void reportRoleInfo(String ext) {
		if (platform != null) {
			platform.reportRoleInfo(ext);
		}
	}
	public void openBBS() {
		if (platform != null) {
			platform.openBBS();
		}
	}
	public void getFriends() {
		if (platform != null) {
			platform.getFriends();
		}
	}

	public void inviteFriends(String ext) {
		if (platform != null) {
			platform.inviteFriends(ext);
		}
	}
	/**
	 * Returns an empty string when there is no backend.
	 */
	public String whereAPKFrom() {
		if (platform != null) {
			return platform.whereAPKFrom();
		}
		return "";
	}
	public void checkUpdate() {
		if (platform != null) {
			platform.checkUpdate();
		}
	}
	public void downloadYYB() {
		if (platform != null) {
			platform.downloadYYB();
		}
	}
	public void startUpdate() {
		if (platform != null) {
			platform.startUpdate();
		}
	}
	public void showDiffDialog() {
		if (platform != null) {
			platform.showDiffDialog();
			Log.e("MsdkPlatform", "login controller showDiffDialog");
		}
	}
	/**
	 * Returns false when there is no backend, as do canShare and both share methods.
	 */
	public boolean exitGame() {
		if (platform != null) {
			return platform.exitGame();
		}
		return false;
	}
	public boolean canShare() {
		if (platform != null) {
			return platform.canShare();
		}
		return false;
	}
	/**
	 * The share listener goes straight to the backend; without one, false is returned and that
	 * listener is never called.
	 */
	public boolean shareImageFile(int sceneId, String path, WechatListener wxlistener) {
		if (platform != null) {
			return platform.shareImageFile(sceneId, path, wxlistener);
		}
		return false;
	}
	/**
	 * Shortcut that passes isDeepLink as false.
	 */
	public boolean shareLinkContent(int espace, String title, String content, String imagePath, String targetUrl, WechatListener wxlistener) {
		return shareLinkContent(espace, title, content, imagePath, targetUrl, wxlistener, false);
	}
	public boolean shareLinkContent(int espace, String title, String content, String imagePath, String targetUrl, WechatListener wxlistener, boolean isDeepLink) {
		if (platform != null) {
			return platform.shareLinkContent(espace, title, content, imagePath, targetUrl, wxlistener, isDeepLink);
		}
		return false;
	}
	public void onNewIntent(Intent intent) {
		if (platform != null) {
			platform.onNewIntent(intent);
		}
	}
	public void onPause() {
		if (platform != null) {
			platform.onPause();
		}
	}
	public void onStop() {
		if (platform != null) {
			platform.onStop();
		}
	}
	public void onDestroy() {
		if (platform != null) {
			platform.onDestroy();
		}
	}
	public void onCaptureSuccess(String path) {
		if (platform != null) {
			platform.onCaptureSuccess(path);
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (platform != null) {
			platform.onActivityResult(requestCode, resultCode, data);
		}
	}


	/**
	 * Reduces the configuration to one flag: true only for landscape, false for portrait or an
	 * undefined orientation.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		if (platform != null) {
			platform.onConfigurationChanged(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
		}
	}
}
