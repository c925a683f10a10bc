/*
 * Exposes static bridge methods that native game code calls into Java, and declares native methods
 * through which Java reports results back. Most methods fetch the current context from
 * GameActivity.getContext() or PurchaseActivity.getContext(). Where they need an Activity they
 * check its type, then delegate to AndroidUtil, BIManager, ScreenAdaptationUtil or the activity
 * itself. Work that must touch the UI is posted with runOnUiThread, and results of QR scans and
 * uninstalls come back through native callbacks. Static state is limited to the audio focus
 * listener and the uninstalling flag, which pairs uninstallApp with uninstallCallback. Optional
 * libraries are reached by reflection, so a missing class makes those calls do nothing.
 */
package com.branozo.monsters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.branozo.onesdk.bi.BIManager;
import com.branozo.onesdk.platform.qrcode.CodeScanListener;
import com.branozo.onesdk.platform.qrcode.QrCodeScanUtil;
import com.branozo.onesdk.utils.AndroidUtil;
import com.branozo.onesdk.utils.ScreenAdaptationUtil;
import com.branozo.onesdk.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Every member is static, so callers use it without an instance.
 */
public class PlatformInterface {
    /**
     * Uses a mailto: SENDTO intent so only mail handlers match, and shows them in a chooser titled
     * "Contact Us". Any exception from startActivity is swallowed, so the caller gets no signal
     * when nothing opens.
     */
    public static void sendEmail(String emailAddress, String subject, String body) {
    	Intent gmail = new Intent(Intent.ACTION_SENDTO);
    	gmail.setData(Uri.parse("mailto:" + emailAddress));
    	gmail.putExtra(Intent.EXTRA_SUBJECT, subject);
    	gmail.putExtra(Intent.EXTRA_TEXT, body);

        try { 
        	GameActivity.getContext().startActivity(Intent.createChooser(gmail, "Contact Us")); 
        } catch(Exception e) {}
    }

    public static String generateUUID()
    {
        // Returns a new random UUID in the 36-character hyphenated form on each call; nothing is
        // stored.
        return UUID.randomUUID().toString();
    }

    public static String getDeviceID() {
        // Passing "0" means the overload applies its READ_PHONE_STATE gate unless isAndroidAbroad
        // is true.
        return getDeviceID("0");
    }

    public static String getDeviceID(String hasPMS) {
        // The permission gate applies only to packages not listed in isAndroidAbroad, and only
        // when the caller has not passed "1". In that case a missing READ_PHONE_STATE
        // grant yields an empty string rather than an ID.
        if (!PlatformInterface.isAndroidAbroad() && !"1".equals(hasPMS)) {
            if (AndroidUtil.checkSelfPermission4ContextCompat(GameActivity.getContext(), "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
        }

        // The value returned is whatever AndroidUtil.getAndroidID yields for the game context; the
        // check above only decides whether it is requested at all.
        return AndroidUtil.getAndroidID(GameActivity.getContext());
    }

    public static String getIMEI() {
		return AndroidUtil.getIMEI(GameActivity.getContext());
    }

    public static String getIMEIs() {
        // Builds three comma-separated fields in fixed order: the default IMEI, then slot 0, then
        // slot 1. A null from AndroidUtil appears as the text "null" through string concatenation.
        String imeis = AndroidUtil.getIMEI(GameActivity.getContext()) + ",";
        imeis += AndroidUtil.getIMEI(GameActivity.getContext(), 0) + ",";
        imeis += AndroidUtil.getIMEI(GameActivity.getContext(), 1);
        return imeis;
    }

    public static String getMCC() {
        String networkOperator = AndroidUtil.getSimOperator(GameActivity.getContext());
        // The SIM operator string is treated as country code followed by network code, so "12345"
        // gives "123". Null, empty or shorter values yield "".
        if (!TextUtils.isEmpty(networkOperator) && networkOperator.length() >= 3) {
            return networkOperator.substring(0, 3);
        }
        return "";
    }

    public static String getMNC() {
        String networkOperator = AndroidUtil.getSimOperator(GameActivity.getContext());
        if (!TextUtils.isEmpty(networkOperator) && networkOperator.length() >= 3) {
            // Everything after the first three characters is the network code, so "12345" gives
            // "45". A value of exactly three characters gives "" from substring(3).
            return networkOperator.substring(3);
        }
        return "";
    }

    public static String getICCID() {
        return AndroidUtil.getICCID(GameActivity.getContext());
    }

    public static String getMacAddress() {
        // Same gate as getDeviceID, but with no override argument: listed packages skip the
        // permission check, others need READ_PHONE_STATE granted or get "".
        if (isAndroidAbroad() || AndroidUtil.checkSelfPermission4ContextCompat(GameActivity.getContext(), "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
            return AndroidUtil.getMacAddress(GameActivity.getContext());
        }

        return "";
    }

    public static int getNetworkStatus() {
		int status = AndroidUtil.getNetworkStatus(GameActivity.getContext());
		// Remaps the AndroidUtil network type: mobile becomes 2, Wi-Fi 1, and anything else 0.
		if (status == ConnectivityManager.TYPE_MOBILE) {
			return 2;
		} else if (status == ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
        
        return 0;
    }


	public static String getManufacturer() {
		return android.os.Build.MANUFACTURER;
	}


    public static void hideSplash() {
        Context context = GameActivity.getContext();
        // Returns silently without a GameActivity context, so calls made before the activity is
        // set do nothing.
        if (context == null || !(context instanceof GameActivity)) {
            return;
        }

        GameActivity gameActivity = (GameActivity)context;
        gameActivity.hideSplash();
    }

    public static boolean isOtherAudioPlaying() {
        AudioManager am = (AudioManager) GameActivity.getContext().getSystemService(Context.AUDIO_SERVICE);
        // The answer is AudioManager.isMusicActive as-is, with no further filtering.
        if (am.isMusicActive()){
            return true;
        }

        return false;
    }

    /**
     * Created lazily on the first requestAudioFocus call and reused afterwards. AudioManager
     * matches abandon calls to requests by listener instance, so request and abandon must pass
     * this same object. Before the first request it is still null.
     */
    private static AudioManager.OnAudioFocusChangeListener mChangeListener;

    public static void requestAudioFocus() {
        if (mChangeListener == null) {
            mChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                    case (AudioManager.AUDIOFOCUS_GAIN): {
                        break;
                    }
                    // On permanent loss the listener gives up its own focus request. Transient
                    // losses and ducking fall into the no-op default case.
                    case (AudioManager.AUDIOFOCUS_LOSS): {
                        AudioManager mAudioManager = (AudioManager) GameActivity.getContext().getSystemService(Context.AUDIO_SERVICE);
                        mAudioManager.abandonAudioFocus(mChangeListener);
                        break;
                    }
                    default: {
                        break;
                    }
                    }
                }
            };
        }

        AudioManager mAudioManager = (AudioManager) GameActivity.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Requests permanent focus on the music stream on every call; the grant or deny result is
        // not checked.
        mAudioManager.requestAudioFocus(mChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public static void abandonAudioFocus() {
        AudioManager mAudioManager = (AudioManager) GameActivity.getContext().getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.abandonAudioFocus(mChangeListener);
    }

	public static void setClipboardValue(String clipBoardValue)
	{
		// Only acts when the game context is an Activity; otherwise the value is dropped without
		// notice.
		if (GameActivity.getContext() != null) {
			if (GameActivity.getContext() instanceof Activity) {
				Activity activity = (Activity)GameActivity.getContext();
				AndroidUtil.setClipboardValue(activity, clipBoardValue);
			}
		}
	}
	
	public static String getClipboardValue() {
		// Unlike the setter, this takes no context and returns whatever
		// AndroidUtil.getClipboardValue yields.
		return AndroidUtil.getClipboardValue();
	}

	public static void moreGame() {
		// Same Activity guard as the clipboard setter; without one the call is a no-op.
		if (GameActivity.getContext() != null) {
	   		if ( GameActivity.getContext() instanceof Activity) {
	   			Activity activity = (Activity)GameActivity.getContext();
				AndroidUtil.moreGame(activity);
			}
		}
	}
    
    /**
     * Implemented in native code through JNI; the native library must be loaded before any native
     * method here runs, or UnsatisfiedLinkError is thrown.
     */
    public static native void nativeHandleOpenUrl(String url);

    /**
     * Receives the decoded QR text from the scan listener in readQRCode.
     */
    private static native void nativeReadQRCode(String url);


        /**
         * Private, so it is reached from outside this class only through JNI, which ignores Java
         * access. The scan is posted with runOnUiThread, so this can be called from the native
         * game thread.
         */
        private static void readQRCode() {
        if (GameActivity.getContext() != null) {
            if (GameActivity.getContext() instanceof Activity) {
                final Activity activity = (Activity)GameActivity.getContext();
                activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            QrCodeScanUtil.scan(activity, new CodeScanListener() {
                                    @Override
                                    public boolean scanComplete(int state, String text) {
                                        // State 1 passes the decoded text to native code, and
                                        // state -1 shows text as the error message. Any other state
                                        // is ignored.
                                        if (state == 1) {
                                            PlatformInterface.nativeReadQRCode(text);
                                        } else if (state == -1) {
                                            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                                        }
                                        // Returns true whatever the state.
                                        return true;
                                    }
                                });
                        }
                    });
            }
        }
    }

    public static String getPackagePath() {
        // Gives the filesystem path of the installed package file from getPackageCodePath.
        return GameActivity.getContext().getPackageCodePath();
    }
    
    public static boolean isAppInstall(String urlOrPackage) {
        if (TextUtils.isEmpty(urlOrPackage)) {
            return false;
        }

        if (urlOrPackage.indexOf("://") == -1) {
            if (AndroidUtil.isAppInstalled(GameActivity.getContext(), urlOrPackage)) {
                return true;
            } else {
                return false;
            }
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlOrPackage));
        // 这里同样的要先判断是否能打开Scheme
        PackageManager packageManager = GameActivity.getContext().getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        return !activities.isEmpty();
    }

    // 尝试打开URL，判断应用是否安装
    public static boolean openAppUrl(String url) {
        // Unlike isAppInstall, this launches the target. It returns true once startActivity
        // returns. ActivityNotFoundException when nothing handles the URL, or any other exception,
        // is printed and gives false.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            GameActivity.getContext().startActivity(intent);

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Request code that uninstallCallback matches, to tell this flow's result apart from other
     * startActivityForResult calls on the activity.
     */
    private static final int UNINSTALL_REQUEST_CODE = 1521;
    /**
     * Set just before the uninstall screen is launched and cleared by the next uninstallCallback
     * call, so results that arrive while no uninstall is pending are ignored.
     */
    private static boolean uninstalling;
    public static void uninstallApp(final String packageName) {
        if (GameActivity.getContext() != null) {
            // An empty package name or a non-Activity context makes this a no-op, and then no
            // native callback follows.
            if (GameActivity.getContext() instanceof Activity && !TextUtils.isEmpty(packageName)) {
                final Activity activity = (Activity)GameActivity.getContext();
                activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent uninstall = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                            uninstall.setData(Uri.parse("package:"+packageName));
                            // EXTRA_RETURN_RESULT asks the system uninstaller to report its
                            // outcome as the activity result, which is what lets uninstallCallback
                            // compare resultCode against RESULT_OK.
                            uninstall.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                            uninstalling = true;
                            activity.startActivityForResult(uninstall, UNINSTALL_REQUEST_CODE);
                        }
                    });
            }
        }
    }

    public static void uninstallCallback(int requestCode, int resultCode) {
        if (!uninstalling) {
            return;
        }
        // The flag is cleared before the request code is checked. A result with another code that
        // arrives while an uninstall is pending therefore consumes the flag and reports nothing to
        // native code.
        uninstalling = false;
        if (requestCode == UNINSTALL_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                naticeUnistallCallback(true);
            } else {
                naticeUnistallCallback(false);
            }
        }
    }

    /**
     * Receives true only for RESULT_OK; a cancel or failure reports false.
     */
    private static native void naticeUnistallCallback(boolean success);

    public static void requestExternalStoragePermission() {
        if (GameActivity.getContext() != null) {
            if (GameActivity.getContext() instanceof GameActivity) {
                final GameActivity activity = (GameActivity)GameActivity.getContext();
                activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // tryGetExternalStoragePermission runs on the UI thread.
                            // requestExternalStoragePermissionCallback is the Java entry that
                            // passes a result on to native code.
                            activity.tryGetExternalStoragePermission();
                        }
                    });
            }
        }
    }

    public static void requestExternalStoragePermissionCallback(boolean success) {
        nativeRequestExternalStoragePermissionCallback(success);
    }

    public static native void nativeRequestExternalStoragePermissionCallback(boolean success);

    public static String getExternalStoragePublicDirectory() {
        if (GameActivity.getContext() != null) {
            if (GameActivity.getContext() instanceof GameActivity) {
                // The path is the app-specific Pictures directory from getExternalFilesDir, which
                // needs no storage permission from API 19 on.
                File outputDir = GameActivity.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                // The returned path ends with "/" so callers can append a file name directly.
                // Without a GameActivity context or with no external storage this returns "".
                if (outputDir != null) {
                    return outputDir.getAbsolutePath() + "/";
                }
            }
        }

        return "";
    }

    /**
     * Decodes the first size bytes of data in any format BitmapFactory supports and re-encodes
     * them as JPEG at quality 100. RGB_565 halves decode memory compared with ARGB_8888 and drops
     * alpha, which JPEG cannot store anyway. Undecodable input returns an empty array, never null.
     */
    public static byte[] convert2JPEGBytes(byte[] data, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, size, options);
        if (bmp == null) {
            return new byte[0];
        }

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
        byte[] result = outStream.toByteArray();
        try {
            // Closing a ByteArrayOutputStream has no effect; the bytes were already copied out
            // above.
            outStream.close();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void registerNotification(String jsonData) {
        // The JSON string is passed through unparsed; its format is whatever
        // AndroidUtil.registerNotification expects.
        AndroidUtil.registerNotification(GameActivity.getContext(), jsonData);
    }

    public static void cancelNotification(int alarmId) {
        AndroidUtil.cancelNotification(GameActivity.getContext(), alarmId);
    }

    public static boolean isNotArmeabi() {
        String[] abis = null;
        // Reads the preferred ABI: before API 21 from CPU_ABI, from API 21 on from the first entry
        // of SUPPORTED_ABIS. Only that first entry decides the result.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            abis = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
        } else
        {
            abis = Build.SUPPORTED_ABIS;
        }
        if (abis == null || abis.length < 1) {
            return false;
        }
        String mainABI = abis[0];
        // The three ARM ABIs give false. For example "x86" or "x86_64" gives true, and "arm64-v8a"
        // gives false. An empty or null list also gives false.
        if ("armeabi-v7a".equals(mainABI) || "armeabi".equals(mainABI) || "arm64-v8a".equals(mainABI)) {
            return false;
        }

        return true;
    }

    public static void recordBeforeQuit() {
        BIManager.getInstance().recordSessionLog(false);
    }

    public static void setWechatId(String wid) {
        // Each setter in this group stores its argument under a fixed BIManager key string.
        // Renaming a key changes where the value is stored.
        BIManager.getInstance().setStringForKey("onesdk.wechat.id", wid);
    }

    public static void setGameUserId(String id) {
        BIManager.getInstance().setStringForKey("onesdk.game.uid", id);
    }

    public static void setGameUserLevel(String level) {
        BIManager.getInstance().setStringForKey("onesdk.game.level", level);
    }

    public static void setGameCertPi(String pi) {
        BIManager.getInstance().setStringForKey("onesdk.game.pi", pi);
    }

    public static void setCertMode(String mode) {
        BIManager.getInstance().setStringForKey("onesdk.game.cert.mode", mode);
    }

    public static void trackAdjustInit(String category, String value) {
        // The tracking methods forward their arguments unchanged to the matching BIManager
        // recorder.
        BIManager.getInstance().recordAdjustInitLog(category, value);
    }

    public static void trackRegisterServiceTime(String category, String value) {
        BIManager.getInstance().recordRegisterServiceTimeLog(category, value);
    }

    public static void traceUserInstall(String uid) {
        BIManager.getInstance().recordUserIdInstallLog(uid);
    }

    public static boolean isIphoneX() {
        // The conditions are checked in order and stop at the first true one. The three
        // ScreenAdaptationUtil vendor checks come first, and the PurchaseActivity top safe inset
        // is read only when all of them fail. A positive inset alone is enough for true.
        return ScreenAdaptationUtil.isHuaweiSupport()
                || ScreenAdaptationUtil.isOppoSupport(PurchaseActivity.getContext())
                || ScreenAdaptationUtil.isVivoSupport()
                || PurchaseActivity.getSafeInset("top") > 0;
    }

    public static boolean isHideNotch() {
        // Passes through isDisplayNotchStatus for the PurchaseActivity context.
        return ScreenAdaptationUtil.isDisplayNotchStatus(PurchaseActivity.getContext());
    }

    public static void trackRegisterEvent(String login_method) {
        // Calls a static setRegister(String, boolean) on an optional analytics class by
        // reflection, always passing true. If the class or method is absent, the exception is
        // caught and printed, so the call does nothing.
        try {
            Class clazz = Class.forName("com.ss.android.common.lib.EventUtils");
            if (clazz != null) {
                Method method = clazz.getMethod("setRegister", new Class[]{String.class, boolean.class});
                if(method != null) {
                    method.invoke(null, login_method, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void trackPurchaseEvent(String json) {
        try {
            // product_num, pay_channel and is_success use getInt, so a missing or non-numeric
            // value throws JSONException and nothing is reported. The other fields fall back to
            // the opt defaults of "", 0 or NaN.
            JSONObject jsonObject = new JSONObject(json);
            String product_id = jsonObject.optString("product_id");
            String product_name = jsonObject.optString("product_name");
            String currency = jsonObject.optString("currency");
            int product_type = jsonObject.optInt("product_type");
            int product_num = jsonObject.getInt("product_num");
            int pay_channel = jsonObject.getInt("pay_channel");
            int is_success = jsonObject.getInt("is_success");
            // The cast truncates toward zero, so 6.99 becomes 6. A missing value gives NaN, which
            // casts to 0.
            int real_money = (int) (jsonObject.optDouble("real_money"));
            Class clazz = Class.forName("com.ss.android.common.lib.EventUtils");
            if (clazz != null) {
                Method method = clazz.getMethod("setPurchase", new Class[]{String.class, String.class, String.class, int.class, String.class, String.class, boolean.class, int.class});
                if (method != null) {
                    // Arguments follow setPurchase's parameter order: type, name, id, count,
                    // channel, currency, success, amount. Only is_success equal to 1 maps to true.
                    method.invoke(null, String.valueOf(product_type), String.valueOf(product_name), String.valueOf(product_id), product_num, String.valueOf(pay_channel), currency, is_success == 1, real_money);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param permission 权限名称
     * @return 未获取的权限;使用逗号连接多个权限
     */
    public static String checkPermission(String permission) {
        // An empty or null input returns "" before any check is made.
        if (TextUtils.isEmpty(permission)) {
            return "";
        }
        String[] array = permission.split(",");
        // split drops trailing empty strings, so an input of only commas such as ",," gives an
        // empty array and is returned unchanged.
        if (array.length == 0) {
            return permission;
        }
        // Entries are not trimmed, so "A, B" passes " B" with its leading space.
        List<String> list = PurchaseActivity.checkPermission(Arrays.asList(array));

        // Each entry gets a trailing comma and the last one is stripped, so a returned list of "A"
        // and "B" gives "A,B,", then "A,B". An empty list gives "".
        String result = "";
        for (String s : list) {
            result += s + ",";
        }
        if (result.endsWith(",")) {
            result = result.substring(0, result.length() - 1);
        }

        return result;
    }

    /**
     * 申请权限
     *
     * @param permission     权限名称;使用逗号连接多个权限
     * @param isStartService 是否开启服务
     */
    public static void requestPermission(String permission, boolean isStartService) {
        if (TextUtils.isEmpty(permission)) {
            return;
        }
        // Same comma split as checkPermission. Comma-only or empty input returns without calling
        // PurchaseActivity.
        String[] array = permission.split(",");
        if (array.length == 0) {
            return;
        }
        PurchaseActivity.requestPermission(Arrays.asList(array), isStartService);
    }

    /**
     * 跳转设置界面
     *
     * @param permission 权限名称;使用逗号连接多个权限
     */
    public static void toSystemSetting(String permission) {
        if (TextUtils.isEmpty(permission)) {
            return;
        }
        // Same guard as requestPermission; the split list goes unchanged to
        // PurchaseActivity.toSystemSetting.
        String[] array = permission.split(",");
        if (array.length == 0) {
            return;
        }
        PurchaseActivity.toSystemSetting(Arrays.asList(array));
    }

    /**
     * C++层申请完权限回调
     */
    public static native void nativeRequestPermissionCallback(String denyPermission);

    /**
     * 方向切换成功回调
     */
    public static native void nativeRotate(boolean landscape);

    /**
     * C++层获取权限成功
     */
    public static native void nativePermissionCheckSuccess();

    /**
     * Package-private, unlike the public natives, so only classes in this package can call it.
     */
    static native boolean nativeWechatShareCallback(int errcode, Object response);

    /**
     * Also package-private; it takes the code, state, lang and country strings separately.
     */
    static native boolean nativeWechatAuthCallback(int errcode, String code, String state, String lang, String country);

    /**
     * 配置任务ID
     */
    public static native void nativeSetWorkId(int workId);

    /**
     * 屏幕旋转
     *
     * @param screenOrientationValue ActivityInfo.screenOrientation的查定式
     */
    public static void setScreenOrientation(/* ActivityInfo.screenOrientation*/ int screenOrientationValue) {
        // Any orientation value is applied, but only exact SCREEN_ORIENTATION_PORTRAIT or
        // SCREEN_ORIENTATION_LANDSCAPE notify native code. Sensor or reverse values change
        // orientation without a nativeRotate call.
        Context context = GameActivity.getContext();
        if (context == null || !(context instanceof GameActivity)) {
            return;
        }

        GameActivity gameActivity = (GameActivity) context;
        gameActivity.setRequestedOrientation(screenOrientationValue);
        if (screenOrientationValue == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            // nativeRotate runs right after the request, before the activity has handled any
            // configuration change.
            nativeRotate(false);
        } else if (screenOrientationValue == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            nativeRotate(true);
        }
    }

    //==============================第三方插件开始============================================

    /**
     * 信鸽推送
     */
    public static void bindAccountXG(String appKey) {
        // Guarded by Utils.hasClass, so the reflective call runs only when the push library is
        // packaged. appendAccount is invoked statically with the game context, and appKey is
        // passed as the account.
        if (Utils.hasClass("com.tencent.android.tpush.XGPushManager")) {
            try {
                Class clazz = Class.forName("com.tencent.android.tpush.XGPushManager");
                if (clazz != null) {
                    Method method = clazz.getMethod("appendAccount", new Class[]{Context.class, String.class});
                    if (method != null) {
                        method.invoke(null, GameActivity.getContext(), appKey);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * OPPO推送
     */
    public static void reportUserInfo2Oppo(String json) {
        // Same guarded reflective pattern. The JSON string is handed to a static
        // reportUserInfo(String) without being parsed.
        if (Utils.hasClass("com.mf.monsterblast.nearme.gamecenter.OppoPushManager")) {
            try {
                Class clazz = Class.forName("com.mf.monsterblast.nearme.gamecenter.OppoPushManager");
                if (clazz != null) {
                    Method method = clazz.getMethod("reportUserInfo", new Class[]{String.class});
                    if (method != null) {
                        method.invoke(null, json);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isAndroidAbroad() {
        // A null PurchaseActivity context gives false, so getDeviceID and getMacAddress then apply
        // their READ_PHONE_STATE check.
        if (PurchaseActivity.getContext() == null) {
            return false;
        }
        String packageName = PurchaseActivity.getContext().getPackageName();
        // Compares the running package name against a fixed list of seven package names.
        return "com.branozo.munchkin".equals(packageName)
                || "com.mf.monsterblast.amazon".equals(packageName)
                || "com.branozo.munchkin.xiaomi".equals(packageName)
                || "com.branozo.munchkin.samsung".equals(packageName)
                || "com.branozo.munchkin.nearme.gamecenter".equals(packageName)
                || "com.branozo.munchkin.onestore.samsung".equals(packageName)
                || "com.branozo.munchkin.huawei".equals(packageName);
    }

    public static String getCpuTime() {
        // Converts the AndroidUtil.getCpuTime value with String.valueOf.
        return String.valueOf(AndroidUtil.getCpuTime());
    }

    public static String getMFID() {
        // Always returns the empty string.
        return "";
    }

    //==============================第三方插件结束============================================

    public static native String nativeGetUserId();
    /**
     * These natives return values held by the native side.
     */
    public static native int nativeGetUserLevel();
    public static native int nativeCurrentPlatform();
}
