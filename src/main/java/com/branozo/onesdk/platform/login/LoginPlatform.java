package com.branozo.onesdk.platform.login;

import android.app.Activity;
import android.content.Intent;

import com.branozo.onesdk.platform.wechat.WechatListener;

/**
 * Base class for one channel's login plug-in, which LoginController creates by class name through
 * a public (Activity, LoginListener) constructor. Subclasses must provide login and logout; every
 * other hook is an optional no-op that answers false or "".
 */
public abstract class LoginPlatform {
	protected Activity _activity = null;
	protected LoginListener _loginListener = null;

	protected LoginPlatform(Activity activity, LoginListener listener) {
		_activity = activity;
		_loginListener = listener;
	}

	protected abstract void login(String ext);

	protected abstract void logout();

	protected void onCreate() {
		
	}

	protected void onStart() {
		
	}

	protected void onRestart() {
		
	}

	protected void onResume() {
		
	}

	protected void onPause() {
		
	}

	protected void onStop() {
		
	}

	protected void onDestroy() {
		
	}

	protected void onNewIntent(Intent intent) {
		
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	protected void onConfigurationChanged(boolean isLandscape) {
		
	}

	protected void initPush() {
		
	}

	protected void initStatistic() {
		
	}

	protected void reportRoleInfo(String ext) {
		
	}

	protected void openBBS() {
		
	}

	protected void getFriends() {
		
	}

	protected void inviteFriends(String ext) {
		
	}

	protected String whereAPKFrom() {
		return "";
	}

	protected void checkUpdate() {
		
	}

	protected void downloadYYB() {
		
	}

	protected void startUpdate() {
		
	}

	protected void showDiffDialog() {
		
	}

	/**
	 * True means the platform handled the exit itself.
	 */
	protected boolean exitGame() {
		return false;
	}

	protected boolean canShare() {
		return false;
	}

	protected boolean shareImageFile(int sceneId, String path, WechatListener wxlistener) {
		return false;
	}

	protected boolean shareLinkContent(int espace, String title, String content, String imagePath, String targetUrl, WechatListener wxlistener, boolean isDeepLink) {
		return false;
	}

	protected void onCaptureSuccess(String path) {
		
	}
}
