/*
 * Base class for every ad adapter the controller builds; it keeps the Activity, the result
 * listener and a Handler. Subclasses must supply loadAds, showAds and isReady. The other hooks do
 * nothing by default and onBackPressed returns false, so the controller can pass every call to
 * every adapter.
 */
package com.branozo.onesdk.platform.ads;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;

public abstract class AdvertisementPlatform {
	protected Activity _activity = null;
	protected AdvertisementListener _advertisementListener = null;
	protected Handler _handler = null;
	
	protected boolean _isInited = false;
	
	protected AdvertisementPlatform(Activity activity, AdvertisementListener listener) {
		_activity = activity;
		_advertisementListener = listener;
		// new Handler() binds to the Looper of the current thread, so adapters must be constructed
		// on a thread that has one, and posted work runs on that thread.
		_handler = new Handler();
	}
	
	protected void init(String... parameters) {
		
	}
	
	protected abstract void loadAds(String... parameters);
	
	protected abstract void showAds(boolean isReward, String... parameters);
	
	protected abstract boolean isReady(boolean isReward);
	
	protected void showDebugActivity(){
		
	}
	
	protected void onCreate() {
		
	}

	protected void onStart() {
		
	}

	protected void onResume() {
		
	}

	protected void onPause() {
		
	}

	protected void onStop() {
		
	}

	protected void onRestart() {
		
	}

	protected void onDestroy() {
		
	}

	protected boolean onBackPressed() {
		return false;
	}
	
	protected void onNewIntent(Intent intent) { 
		
	}
	
	protected void onConfigurationChanged(Configuration configuration) {
		
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
}
