/*
 * Finds which ad SDKs are on the classpath, builds a matching adapter for each by reflection, and
 * keeps the adapters in a map keyed by platform name. The constructor runs this discovery once and
 * stores the instance in the static _controller. initAds, loadAds and showAds then send JSON
 * requests either to one named adapter or to all of them, and isAdReady reports which adapter has
 * an ad ready. The lifecycle methods pass each Activity callback on to every registered adapter.
 * Adapters report back through the one listener chosen in the constructor, which falls back to a
 * built-in listener that shows toasts.
 */
package com.branozo.onesdk.platform.ads;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.widget.Toast;

import com.branozo.onesdk.PlatformEnum;
import com.branozo.onesdk.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvertisementController {
	/**
	 * Assigned at the end of the constructor, so it holds the most recently completed controller.
	 * A constructor that returns early from the Baiduad or Shenqiad block leaves it unassigned.
	 */
	public static AdvertisementController _controller;
	private Activity _activity;
	/**
	 * Keyed by PlatformEnum names. The JSON methods look up name.toLowerCase(), while isAdReady
	 * and showDebugActivity look up the given string exactly. Because this is a HashMap, iteration
	 * order is unspecified, and that order decides which adapter wins the "first ready" searches.
	 */
	private Map<String, AdvertisementPlatform> _platformMaps = new HashMap<String, AdvertisementPlatform>();
	private AdvertisementListener _advertisementListener;

	public AdvertisementController(Activity activity, AdvertisementListener listener) {
		_activity = activity;
		if (listener == null) {
			// _defaultAdvertisementListener is set by an instance field initializer, and field
			// initializers run before the constructor body, so it already holds its object here.
			_advertisementListener = _defaultAdvertisementListener;
		} else {
			_advertisementListener = listener;
		}
		// Every platform below gets the listener chosen above, the default one included.
		listener = _advertisementListener;

		AdvertisementPlatform platform = null;

		/* NGAD */
		if (Utils.hasClass("cn.sirius.nga.NGASDK")) {
			try {
				// Every adapter is built the same way: the class is looked up by name and its
				// public (Activity, AdvertisementListener) constructor is invoked. A missing
				// class, a missing constructor or a constructor that throws is printed, and that
				// platform is simply not registered.
				platform = (AdvertisementPlatform) Class.forName("com.branozo.onesdk.platform.ads.NgadPlatform").getConstructor(new Class[] { Activity.class, AdvertisementListener.class }).newInstance(new Object[] { _activity, listener });
				_platformMaps.put(PlatformEnum.Ngad.getPlatform(), platform);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/* Yumiad */
		if (Utils.hasClass("com.yumi.android.sdk.ads.publish.YumiMedia")) {
			try {
				platform = (AdvertisementPlatform) Class.forName("com.branozo.onesdk.platform.ads.YumiadPlatform").getConstructor(new Class[] { Activity.class, AdvertisementListener.class }).newInstance(new Object[] { _activity, listener });
				_platformMaps.put(PlatformEnum.Yumiad.getPlatform(), platform);
			} catch (Exception e) { 
				e.printStackTrace();
			}
		}

		/* Baiduad */
		if (Utils.hasClass("com.duoku.alone.ssp.DuoKuAdSDK")) {
			try {
				platform = (AdvertisementPlatform) Class.forName("com.branozo.onesdk.platform.ads.BaiduadPlatform").getConstructor(new Class[] { Activity.class, AdvertisementListener.class }).newInstance(new Object[] { _activity, listener });
				_platformMaps.put(PlatformEnum.Baiduad.getPlatform(), platform);
			} catch (Exception e) { 
				e.printStackTrace();
			}
			// When the Baiduad SDK class is present, the constructor ends here, so none of the
			// later blocks run and _controller is not assigned.
			return;
		}

		/* Shenqiad */
		if (Utils.hasClass("com.shenqi.sqsdk.SQVideo")) {
			try {
				platform = (AdvertisementPlatform) Class.forName("com.branozo.onesdk.platform.ads.ShenqiadPlatform").getConstructor(new Class[] { Activity.class, AdvertisementListener.class }).newInstance(new Object[] { _activity, listener });
				_platformMaps.put(PlatformEnum.Shenqiad.getPlatform(), platform);
			} catch (Exception e) { 
				e.printStackTrace();
			}
			// When the Shenqiad SDK class is present, the constructor likewise ends here, skipping
			// every later platform and the _controller assignment.
			return;
		}

		/* OPPOad */
		if (Utils.hasClass("com.opos.mobad.api.MobAdManager")) {
			try {
				platform = (AdvertisementPlatform) Class.forName("com.branozo.onesdk.platform.ads.OppoadPlatform").getConstructor(new Class[] { Activity.class, AdvertisementListener.class }).newInstance(new Object[] { _activity, listener });
				_platformMaps.put(PlatformEnum.Oppoad.getPlatform(), platform);
			} catch (Exception e) { 
				e.printStackTrace();
			}
		}

		/* Huaweiad */
		if (Utils.hasClass("com.huawei.openalliance.ad.inter.HiAd")) {
			try {
				platform = (AdvertisementPlatform) Class.forName("com.branozo.onesdk.platform.ads.HuaweiadPlatform").getConstructor(new Class[] { Activity.class, AdvertisementListener.class }).newInstance(new Object[] { _activity, listener });
				_platformMaps.put(PlatformEnum.Huaweiad.getPlatform(), platform);
			} catch (Exception e) { 
				e.printStackTrace();
			}
		}

		/* Mopub Platform */
		if (Utils.hasClass("com.mopub.common.MoPub") && Utils.hasClass("com.branozo.onesdk.platform.ads.MopubPlatform")) {
			// Mopub needs both its SDK class and its adapter class to be present. When it is
			// chosen, the IronSource and Tapjoy branch below is skipped.
			GenAdPlatform(_platformMaps, "com.branozo.onesdk.platform.ads.MopubPlatform", PlatformEnum.Mopub.getPlatform(), _activity, listener);
		} else {
			/* IronSource */
			if (Utils.hasClass("com.ironsource.mediationsdk.IronSource")) {
				try {
					platform = (AdvertisementPlatform) Class.forName("com.branozo.onesdk.platform.ads.IronSourcePlatform").getConstructor(new Class[] { Activity.class, AdvertisementListener.class }).newInstance(new Object[] { _activity, listener });
					// IronSource is stored under the Mediation key, not under a name of its own.
					_platformMaps.put(PlatformEnum.Mediation.getPlatform(), platform);
				} catch (Exception e) { 
					e.printStackTrace();
				}

				/* Tapjoy */
				if (Utils.hasClass("com.tapjoy.Tapjoy")) {
					try {
						platform = (AdvertisementPlatform) Class.forName("com.branozo.onesdk.platform.ads.TapjoyPlatform").getConstructor(new Class[] { Activity.class, AdvertisementListener.class }).newInstance(new Object[] { _activity, listener });
						_platformMaps.put(PlatformEnum.Tapjoy.getPlatform(), platform);
					} catch (Exception e) { 
						e.printStackTrace();
					}
				}
			}
		}

		/* Qihooad */
		if (Utils.hasClass("com.ak.torch.shell.TorchAd")) {
			try {
				platform = (AdvertisementPlatform) Class.forName("com.branozo.onesdk.platform.ads.QihooadPlatform").getConstructor(new Class[] { Activity.class, AdvertisementListener.class }).newInstance(new Object[] { _activity, listener });
				_platformMaps.put(PlatformEnum.Qihooad.getPlatform(), platform);
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}

		/* Uparpu */
		if (Utils.hasClass("com.uparpu.api.UpArpuSDK")) {
			try {
				platform = (AdvertisementPlatform) Class.forName("com.branozo.onesdk.platform.ads.UparpuPlatform").getConstructor(new Class[] { Activity.class, AdvertisementListener.class }).newInstance(new Object[] { _activity, listener });
				_platformMaps.put(PlatformEnum.Uparpuad.getPlatform(), platform);
			} catch (Exception e) {
				e.printStackTrace();
			}	
		} else {
			/* Tencentad */
			if (Utils.hasClass("com.qq.e.ads.rewardvideo.RewardVideoAD")) {
				try {
					platform = (AdvertisementPlatform) Class.forName("com.branozo.onesdk.platform.ads.TencentadPlatform").getConstructor(new Class[] { Activity.class, AdvertisementListener.class }).newInstance(new Object[] { _activity, listener });
					_platformMaps.put(PlatformEnum.Tencentad.getPlatform(), platform);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			/* Toutiaoad */
			if (Utils.hasClass("com.bytedance.sdk.openadsdk.TTAdSdk")) {
				try {
					platform = (AdvertisementPlatform) Class.forName("com.branozo.onesdk.platform.ads.ToutiaoadPlatform").getConstructor(new Class[] { Activity.class, AdvertisementListener.class }).newInstance(new Object[] { _activity, listener });
					_platformMaps.put(PlatformEnum.Toutiaoad.getPlatform(), platform);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/* Vivoad */
		if (Utils.hasClass("com.vivo.mobilead.manager.VivoAdManager")) {
			try {
				platform = (AdvertisementPlatform) Class.forName("com.branozo.onesdk.platform.ads.VivoadPlatform").getConstructor(new Class[] { Activity.class, AdvertisementListener.class }).newInstance(new Object[] { _activity, listener });
				_platformMaps.put(PlatformEnum.Vivoad.getPlatform(), platform);
			} catch (Exception e) { 
				e.printStackTrace();
			}
		}

		/* Xiaomiad */
		if (Utils.hasClass("com.miui.zeus.mimo.sdk.MimoSdk")) {
			try {
				platform = (AdvertisementPlatform) Class.forName("com.branozo.onesdk.platform.ads.XiaomiadPlatform").getConstructor(new Class[] { Activity.class, AdvertisementListener.class }).newInstance(new Object[] { _activity, listener });
				_platformMaps.put(PlatformEnum.Xiaomiad.getPlatform(), platform);
			} catch (Exception e) { 
				e.printStackTrace();
			}
		}

		/* Huaweiad */
		if (Utils.hasClass("com.huawei.openalliance.ad.inter.HiAd")) {
			try {
				platform = (AdvertisementPlatform) Class.forName("com.branozo.onesdk.platform.ads.HuaweiadPlatform").getConstructor(new Class[] { Activity.class, AdvertisementListener.class }).newInstance(new Object[] { _activity, listener });
				_platformMaps.put(PlatformEnum.Huaweiad.getPlatform(), platform);
			} catch (Exception e) { 
				e.printStackTrace();
			}
		}

		_controller = this;
	}

	/**
	 * Performs the same reflective construction as the inline blocks. On any failure it prints the
	 * stack trace and leaves the map unchanged.
	 */
	private static void GenAdPlatform(Map<String, AdvertisementPlatform> platformMap, String classname, String platformname, Activity activity, AdvertisementListener listener) {
		try {
			AdvertisementPlatform platform = (AdvertisementPlatform) Class.forName(classname).getConstructor(new Class[] { Activity.class, AdvertisementListener.class }).newInstance(new Object[] { activity, listener });
			platformMap.put(platformname, platform);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * platform equal "" means init all platforms in _platformMaps
	 * platform equal "platform name" means only init this platform
	 * 
	 * @param platformJsonStr
	 *            platform name list, json format
	 */
	public void initAds(String platformJsonStr) {
		// TextUtils.isEmpty treats null and "" alike, so either one inits every adapter with no
		// parameters.
		if (TextUtils.isEmpty(platformJsonStr)) {
			for (String platformKey : _platformMaps.keySet()) {
				_platformMaps.get(platformKey).init();
			}
		} else {
			try {
				// Expects an array such as [{"platform":"Foo","parameters":["a","b"]}]. That entry
				// calls init("a","b") on the adapter stored under "foo", if one is registered.
				JSONArray jsonArray = new JSONArray(platformJsonStr);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					if (jsonObject != null) {
						String platformName = jsonObject.optString("platform", "");
						JSONArray parametersArray = jsonObject.optJSONArray("parameters");
						String[] parameters = null;
						// A missing or empty "parameters" gives a zero-length array, so the copy
						// loop never touches a null parametersArray.
						if (parametersArray == null || parametersArray.length() == 0) {
							parameters = new String[0];
						} else {
							parameters = new String[parametersArray.length()];
						}
						for (int j = 0; j < parameters.length; j++) {
							// optString converts each element to its string form, so [1,"x"] gives
							// {"1","x"}.
							parameters[j] = parametersArray.optString(j);
						}
						if (_platformMaps.containsKey(platformName.toLowerCase())) {
							_platformMaps.get(platformName.toLowerCase()).init(parameters);
						} else {
							// An unknown name is reported as a failed init under its lowercased
							// form, and the remaining entries are still processed.
							_advertisementListener.onInitResult(false, platformName.toLowerCase());
						}
					}
				}
			} catch (Exception e) {
				// Any JSON failure, such as invalid text or an element that is not an object,
				// falls back to a parameterless init of every adapter. Adapters already inited by
				// earlier entries in the array are inited again.
				for (String platformKey : _platformMaps.keySet()) {
					_platformMaps.get(platformKey).init();
				}
			}
		}
	}

	/**
	 * platform equal "" means load all platforms in _platformMaps
	 * platform equal "platform name" means only load this platform
	 * 
	 * @param platformJsonStr
	 *            platform name list, json format
	 */
	public void loadAds(String platformJsonStr) {
		if (TextUtils.isEmpty(platformJsonStr)) {
			for (String platformKey : _platformMaps.keySet()) {
				_platformMaps.get(platformKey).loadAds();
			}
		} else {
			try {
				JSONArray jsonArray = new JSONArray(platformJsonStr);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					if (jsonObject != null) {
						String platformName = jsonObject.optString("platform", "");
						JSONArray parametersArray = jsonObject.optJSONArray("parameters");
						String[] parameters = null;
						if (parametersArray == null || parametersArray.length() == 0) {
							parameters = new String[0];
						} else {
							parameters = new String[parametersArray.length()];
						}
						for (int j = 0; j < parameters.length; j++) {
							parameters[j] = parametersArray.optString(j);
						}
						// Unlike in initAds, an unknown name here is skipped without any listener
						// callback.
						if (_platformMaps.containsKey(platformName.toLowerCase())) {
							_platformMaps.get(platformName.toLowerCase()).loadAds(parameters);
						}
					}
				}
			} catch (Exception e) {
				// Same fallback as in initAds: every adapter loads with no parameters.
				for (String platformKey : _platformMaps.keySet()) {
					_platformMaps.get(platformKey).loadAds();
				}
			}
		}
	}

	/**
	 * platform = "" means show first ready platform ads in _platformMaps
	 * platform = platform name means only show this platform ads
	 * 
	 * @param platformJsonStr
	 *            platform name and parameters, json format
	 */
	public void showAds(final boolean isReward, String platformJsonStr) {
		// Shows the first adapter that reports isReady(isReward), in HashMap order, and passes it
		// no parameters. If none is ready, the failure goes to the listener instead.
		if (TextUtils.isEmpty(platformJsonStr)) {
			for (String platformKey : _platformMaps.keySet()) {
				if (_platformMaps.get(platformKey).isReady(isReward)) {
					_platformMaps.get(platformKey).showAds(isReward);
					return;
				}
			}
			_advertisementListener.onShowResult(false, isReward, "no ads is ready.", "no ads is ready.");
		} else {
			try {
				// Here the argument is a single object, not an array as in initAds and loadAds.
				// For example, {"platform":"Foo","parameters":["p"]} shows the adapter stored
				// under "foo" with ("p").
				JSONObject jsonObject = new JSONObject(platformJsonStr);
				String platformName = jsonObject.optString("platform", "");
				JSONArray parametersArray = jsonObject.optJSONArray("parameters");
				String[] parameters = null;
				if (parametersArray == null || parametersArray.length() == 0) {
					parameters = new String[0];
				} else {
					parameters = new String[parametersArray.length()];
				}
				for (int i = 0; i < parameters.length; i++) {
					parameters[i] = parametersArray.optString(i);
				}

				if (_platformMaps.containsKey(platformName.toLowerCase())) {
					// A named platform is asked to show without checking isReady first, so the
					// adapter decides what happens when nothing is loaded.
					_platformMaps.get(platformName.toLowerCase()).showAds(isReward, parameters);
				} else {
					// The name is reported as given, not lowercased.
					_advertisementListener.onShowResult(false, isReward, platformName, "no this ad platform:" + platformName);
				}
			} catch (Exception e) {
				// On a JSON failure, the same first-ready search as in the empty case is used.
				for (String platformKey : _platformMaps.keySet()) {
					if (_platformMaps.get(platformKey).isReady(isReward)) {
						_platformMaps.get(platformKey).showAds(isReward);
						return;
					}
				}
				_advertisementListener.onShowResult(false, isReward, "json error and no ads is ready.", "json error and no ads is ready.");
			}
		}
	}

	
	/**
	 * Returns the key of the first ready adapter in map order when platform is empty. Otherwise it
	 * returns the given name when that exact key is registered and ready, and "" in every other
	 * case. Unlike the JSON methods, this does not lowercase the name.
	 */
	public String isAdReady(boolean isReward, String platform) {
		if (TextUtils.isEmpty(platform)) {
			for (String platformKey : _platformMaps.keySet()) {
				if (_platformMaps.get(platformKey).isReady(isReward)) {
					return platformKey;
				}
			}
		} else {
			if (_platformMaps.containsKey(platform) && _platformMaps.get(platform).isReady(isReward)) {
				return platform;
			}
		}
		return "";
	}
	

	public void showDebugActivity(String platform) {
		// Does nothing for an empty or unregistered name.
		if (!TextUtils.isEmpty(platform) && _platformMaps.containsKey(platform)) {
			_platformMaps.get(platform).showDebugActivity();
		}
	}

	/**
	 * Each lifecycle method below passes its callback to every registered adapter in map order,
	 * and does nothing when no adapter is registered.
	 */
	public void onCreate() {
		for (String key : _platformMaps.keySet()) {
			_platformMaps.get(key).onCreate();
		}
	}

	public void onStart() {
		for (String key : _platformMaps.keySet()) {
			_platformMaps.get(key).onStart();
		}
	}

	public void onResume() {
		for (String key : _platformMaps.keySet()) {
			_platformMaps.get(key).onResume();
		}
	}

	public void onPause() {
		for (String key : _platformMaps.keySet()) {
			_platformMaps.get(key).onPause();
		}
	}

	public void onStop() {
		for (String key : _platformMaps.keySet()) {
			_platformMaps.get(key).onStop();
		}
	}

	public void onRestart() {
		for (String key : _platformMaps.keySet()) {
			_platformMaps.get(key).onRestart();
		}
	}

	public void onDestroy() {
		for (String key : _platformMaps.keySet()) {
			_platformMaps.get(key).onDestroy();
		}
	}

	/**
	 * Every registered platform gets the event. Returns true when any of them handled it, and
	 * false when none did or no platform is registered.
	 */
	public boolean onBackPressed() {
		boolean handled = false;
		for (String key : _platformMaps.keySet()) {
			// The adapter call comes first so that || cannot skip it once handled is already true.
			handled = _platformMaps.get(key).onBackPressed() || handled;
		}
		return handled;
	}

	public void onNewIntent(Intent intent) {
		for (String key : _platformMaps.keySet()) {
			_platformMaps.get(key).onNewIntent(intent);
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		for (String key : _platformMaps.keySet()) {
			_platformMaps.get(key).onConfigurationChanged(newConfig);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (String key : _platformMaps.keySet()) {
			_platformMaps.get(key).onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Used when the constructor receives a null listener. Each callback shows a short Toast on
	 * _activity with the platform name and the result.
	 */
	private AdvertisementListener _defaultAdvertisementListener = new AdvertisementListener() {
		public void onInitResult(boolean isSuccess, String platform) {
			Toast.makeText(_activity, platform + " init result:" + isSuccess, Toast.LENGTH_SHORT).show();
		}

		public void onLoadResult(boolean isSuccess, boolean isReward, String platform, String error) {
			Toast.makeText(_activity, platform + " load result:" + isSuccess + ", isRewardAd:" + isReward + ", error msg:" + error, Toast.LENGTH_SHORT).show();
		}

		public void onShowResult(boolean isSuccess, boolean isReward, String platform, String error) {			
			Toast.makeText(_activity, platform + " show result:" + isSuccess + ", isRewardAd:" + isReward, Toast.LENGTH_SHORT).show();
		}

		public void onAdReward(String name, int incentive, String platform) {
			Toast.makeText(_activity, platform + " reward info:" + name + "," + incentive, Toast.LENGTH_SHORT).show();
		}
	};
}
