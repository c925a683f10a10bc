/*
 * Static helpers that wrap Android platform services for an SDK. They read device and SIM
 * identifiers, locale, build, network and notification state, and package and signing data, and
 * they launch installs, uninstalls, store pages, URLs and clipboard writes. The identifier getters
 * share private static string fields as a process-wide cache. An empty field means nothing has
 * been read yet, so a getter keeps asking the system until it gets a non-empty value and returns
 * the cached one after that. Optional androidx classes and hidden platform members are reached
 * through reflection, and any failure is logged and answered with a fallback value. Scheduled
 * notifications are broadcast alarms aimed at NotificationBroadcaster and keyed by request code,
 * and cancelNotification uses the same code to remove them.
 */
package com.branozo.onesdk.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.branozo.onesdk.android.NotificationBroadcaster;
import com.branozo.onesdk.platform.login.LoginController;
import com.branozo.onesdk.purchase.PurchaseController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state. The private static fields are its only shared data, and they live as
 * long as the process, so a value read once is reused until the process dies.
 */
public class AndroidUtil {

    /**
     * imei
     */
    private static String imei = "";

    /**
     * imsi
     */
    private static String imsi = "";

    /**
     * MAC地址
     */
    private static String macAddress = "";

    /**
     * ICCID
     */
    private static String iccid = "";

    /**
     * SIM OPERATOR
     */
    private static String simOperator = "";

    /**
     * Android ID
     */
    private static String androidId = "";

    /**
     * 剪切板内容
     */
    private static String clipboardValue = "";

    /**
     * 取消通知
     */
    public static void cancelNotification(Context context) {
        // Passing -1 always takes the cancel-all branch below.
        cancelNotification(context, -1);
    }

    /**
     * 取消通知
     */
    public static void cancelNotification(Context context, int notifyID) {
        // A positive id rebuilds a PendingIntent with the same target class and request code that
        // registerNotification used. Because the identity matches, AlarmManager.cancel removes
        // that pending alarm. This only stops a scheduled alarm and does not touch a notification
        // that is already posted.
        if (notifyID > 0) {
            try {
                Intent intent = new Intent(context, NotificationBroadcaster.class);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                PendingIntent sender = PendingIntent.getBroadcast(context, notifyID,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (sender != null) {
                    am.cancel(sender);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // An id of zero or below clears every notification this app has posted, but alarms
            // that are still pending stay scheduled.
            NotificationManager notifyManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notifyManager.cancelAll();
        }
    }

    /**
     * 判断是否有权限
     */
    public static int checkSelfPermission4ContextCompat(final Context context,
            final String permission) {
        // Calls ContextCompat.checkSelfPermission by reflection, so androidx does not have to be
        // on the compile classpath. Any failure, for example androidx being absent at runtime, is
        // logged and PERMISSION_DENIED is returned.
        String tmpClassName = "androidx.core.content.ContextCompat";
        String tmpMethodName = "checkSelfPermission";
        int res = PackageManager.PERMISSION_DENIED;
        Utils.hasClass(tmpClassName);
        try {
            Class tmpClass = Class.forName(tmpClassName);
            Method tmpMethod = tmpClass.getDeclaredMethod(tmpMethodName,Context.class, String.class);
            tmpMethod.setAccessible(true);
            // The boxed result is PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1).
            return (int) tmpMethod.invoke(null, context, permission);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 获取Android id
     */
    public static String getAndroidID(final Context context) {
        String tmpAndroidID = "";
        // Cache hit: an id that passed the checks earlier is returned without querying Settings
        // again.
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Rejects null, one specific constant value and any id shorter than 15 characters by
            // storing an empty string, so the next call tries again. A normal 16-character hex id
            // passes.
            if (androidId == null || androidId.equals("9774d56d682e549c") || androidId.length() < 15) {
                androidId = "";
            }
        } catch (Exception ignored) {

        }
        // Every failure path returns an empty string, never null.
        if (!TextUtils.isEmpty(androidId)) {
            tmpAndroidID = androidId;
        }
        return tmpAndroidID;
    }

    /**
     * 获取系统版本号
     */
    public static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * 获取系统版本号
     */
    public static int getBuildVersionCode() {
        // Returns the same value as getAndroidVersion, the platform API level, for example 30.
        return Build.VERSION.SDK_INT;
    }

    /**
     * 获取签名指纹
     */
    public static String getCertificateFingerprint(Context context) {
        // Returns a digest string on success or an error code: "-1" if the own package is not
        // found, "-2" if no X.509 factory exists, "-3" if the signature bytes do not parse as a
        // certificate, and "-4" if re-encoding fails.
        String msg = "";
        PackageManager localPackageManager = context.getPackageManager();
        String pkName = context.getPackageName();
        PackageInfo localPackageInfo;
        try {
            localPackageInfo = localPackageManager.getPackageInfo(pkName,
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            msg = "-1";
            return msg;
        }
        Signature[] signatures = localPackageInfo.signatures;
        // Only the first signer is used, so any further signatures do not affect the result.
        Signature sign = signatures[0];
        byte[] signBytes = sign.toByteArray();
        InputStream is = new ByteArrayInputStream(signBytes);
        CertificateFactory cf;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
            msg = "-2";
            return msg;
        }
        X509Certificate cert;
        try {
            cert = (X509Certificate) cf.generateCertificate(is);
        } catch (CertificateException e) {
            e.printStackTrace();
            msg = "-3";
            return msg;
        }
        try {
            // The digest is taken over the DER encoding of the parsed certificate and formatted
            // however MD5Util formats it.
            msg = MD5Util.getMessageDigest(cert.getEncoded());
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
            msg = "-4";
        }

        return msg;
    }

    /**
     * 获取剪切板内容
     */
    public static String getClipboardValue() {
        // Returns the last value stored by setClipboardValue or read by setClipboardValueOnResume.
        // It stays empty until one of them has run.
        return clipboardValue;
    }

    /**
     * 获取country
     */
    public static String getCountry() {
        // The ISO country code of the default locale, such as "US". It may be empty when the
        // locale has no country.
        return Locale.getDefault().getCountry();
    }

    /**
     * 系统启动到现在的时间（DeviceOnTime）
     */
    public static long getCpuTime() {
        // elapsedRealtime counts milliseconds since boot, including deep sleep. Integer division
        // truncates, so 3,725,400 ms gives 3725 seconds.
        return SystemClock.elapsedRealtime() / 1000;
    }

    /**
     * 获取设备型号
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * 获取共享存储的公共目录路径（如/storage/emulated/0/Pictures/）
     */
    public static String getExternalStoragePublicDirectory() {
        // The Pictures directory comes back with a trailing separator so callers can append a file
        // name. The directory is not created here.
        File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return f.getAbsolutePath() + File.separator;
    }

    /**
     * 获取ICCID
     * 权限：android.permission.READ_PHONE_STATE
     */
    public static String getICCID(Context context) {
        // Same caching pattern as getAndroidID. A SecurityException thrown when READ_PHONE_STATE
        // is missing is swallowed, and the result is "".
        String tmpICCID = "";
        if (!TextUtils.isEmpty(iccid)) {
            return iccid;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            iccid = tm.getSimSerialNumber();
        } catch (Exception ignored) {

        }
        if (!TextUtils.isEmpty(iccid)) {
            tmpICCID = iccid;
        }
        return tmpICCID;
    }

    /**
     * 获取imei
     * 权限：android.permission.READ_PHONE_STATE
     */
    public static String getIMEI(final Context context) {
        // An index of -1 selects the no-argument getDeviceId call.
        return getIMEI(context, -1);
    }

    /**
     * 获取imei
     * 权限：android.permission.READ_PHONE_STATE
     */
    public static String getIMEI(final Context context, int index) {
        String tmpIMEI = "";
        if (!TextUtils.isEmpty(imei)) {
            return imei;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // A non-negative index looks up getDeviceId(int) by reflection and passes it the slot
            // index. A missing method or a security error leaves the field empty and returns "".
            if (index < 0) {
                imei = tm.getDeviceId();
            } else {
                Class telephonyClass = tm.getClass();
                Class[] parameter = new Class[1];
                parameter[0] = int.class;
                Method getSimID = telephonyClass.getMethod("getDeviceId", parameter);
                Object[] obParameter = new Object[1];
                obParameter[0] = index;
                imei = (String) getSimID.invoke(tm, obParameter);
            }
        } catch (Exception ignored) {

        }
        if (!TextUtils.isEmpty(imei)) {
            tmpIMEI = imei;
        }
        return tmpIMEI;
    }

    /**
     * 获取imsi
     * 权限：android.permission.READ_PHONE_STATE
     */
    public static String getIMSI(Context context) {
        String tmpIMSI = "";
        if (!TextUtils.isEmpty(imsi)) {
            return imsi;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // The subscriber id is cached the same way. Without the permission or a SIM, the
            // result is "".
            imsi = tm.getSubscriberId();
        } catch (Exception ignored) {

        }
        if (!TextUtils.isEmpty(imsi)) {
            tmpIMSI = imsi;
        }
        return tmpIMSI;
    }

    /**
     * 获取语言
     */
    public static String getLanguage() {
        // The language code, such as "en". getLocale below gives the full form, such as "en_US".
        return Locale.getDefault().getLanguage();
    }

    /**
     * 获取locale
     */
    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * 获取mac地址
     */
    public static String getMacAddress(final Context context) {
        // Cache hit: a previously formatted address is returned directly.
        if (!TextUtils.isEmpty(macAddress)) {
            return macAddress;
        }
        StringBuffer tmpBuffer = new StringBuffer();
        byte[] tmpAddressBytes;
        try {
            // Tries the eth1 interface first and uses wlan0 only when eth1 does not exist.
            NetworkInterface tmpNwi = NetworkInterface.getByName("eth1");
            if (tmpNwi == null) {
                tmpNwi = NetworkInterface.getByName("wlan0");
            }
            if (tmpNwi != null) {
                // getHardwareAddress can return null. The loop then throws, the exception is
                // swallowed and the field stays empty.
                tmpAddressBytes = tmpNwi.getHardwareAddress();
                for (byte tmpAddressByte : tmpAddressBytes) {
                    // Each byte becomes two uppercase hex digits plus a colon, and the trailing
                    // colon is removed below. For example, bytes 0x0A and 0x1B give "0A:1B".
                    tmpBuffer.append(String.format("%02X:", tmpAddressByte));
                }
                if (tmpBuffer.length() > 0) {
                    tmpBuffer.deleteCharAt(tmpBuffer.length() - 1);
                }
                macAddress = tmpBuffer.toString();
            }

        } catch (Exception ignored) {

        }
        // A newly read address is lowercased on return, so "0A:1B" is returned as "0a:1b".
        return !TextUtils.isEmpty(macAddress) ? macAddress.toLowerCase() : "";
    }

    /**
     * 获取Manufacture(生产厂商)
     */
    public static String getManufacture() {
        return Build.MANUFACTURER;
    }

    /**
     * 获取元数据值
     */
    public static String getMetaValue(final Context context, String key) {

        // Application-level meta-data is checked first. The calling activity's own meta-data is
        // checked only when the context is an Activity and the application had no value for the
        // key.
        Object tmpValue;
        String tmpString = null;

        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if ((appInfo != null) && (appInfo.metaData != null)) {
                tmpValue = appInfo.metaData.get(key);
                if (tmpValue != null) {
                    // Non-string values are converted with toString, so an integer 123 in the
                    // manifest comes back as "123". When the key is absent everywhere, the method
                    // returns null.
                    tmpString = tmpValue.toString();
                }
            }
            if ((tmpString == null) && (context instanceof Activity)) {
                Activity tmpActivity = (Activity) context;
                ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(
                        tmpActivity.getComponentName(), PackageManager.GET_META_DATA);
                if ((activityInfo != null) && (activityInfo.metaData != null)) {
                    tmpValue = activityInfo.metaData.get(key);
                    if (tmpValue != null) {
                        tmpString = tmpValue.toString();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tmpString;
    }

    /**
     * 获取构建用户名
     */
    public static String getName() {
        return Build.USER;
    }

    /**
     * @param context context
     * @return 当前可用网络的ConnectivityManager类型，无网络连接时为-1
     */
    public static int getNetworkStatus(final Context context) {
        // Returns the active network's ConnectivityManager type, such as TYPE_WIFI (1) or
        // TYPE_MOBILE (0). It returns -1 when there is no network, the network is not connected or
        // unavailable, or any exception occurs.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

            if (activeNetInfo != null
                    && activeNetInfo.isConnectedOrConnecting()
                    && activeNetInfo.isAvailable()) {

                return activeNetInfo.getType();
            }
        } catch (Exception e) {

        }
        return -1;
    }

    /**
     * 获取手机通知是否开启
     */
    public static int getNotificationsEnabled(final Context context) {
        // Return codes: -1 for a null context, 1 for enabled, 0 for disabled, and -2 when the
        // reflective check fails.
        if (context == null) {
            return -1;
        }
        int sdkInt = Build.VERSION.SDK_INT;
        // From Android N on, the public areNotificationsEnabled API answers directly. A null
        // manager counts as disabled.
        if (sdkInt >= Build.VERSION_CODES.N) {
            NotificationManager notificationManager = context.getSystemService(
                    NotificationManager.class);
            return notificationManager != null && notificationManager.areNotificationsEnabled() ? 1 : 0;
        } else if (sdkInt >= Build.VERSION_CODES.KITKAT) {
            try {
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(
                        Context.APP_OPS_SERVICE);
                ApplicationInfo appInfo = context.getApplicationInfo();
                String pkg = context.getApplicationContext().getPackageName();
                int uid = appInfo.uid;
                Class appOpsClass;
                appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow",
                        Integer.TYPE, Integer.TYPE, String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField(
                        "OP_POST_NOTIFICATION");
                // OP_POST_NOTIFICATION is a static field, so the argument passed to get is
                // ignored.
                int value = (int) opPostNotificationValue.get(Integer.class);
                return ((int) checkOpNoThrowMethod.invoke(appOpsManager, value, uid,
                        pkg) == AppOpsManager.MODE_ALLOWED) ? 1 : 0;
            } catch (Exception e) {
                return -2;
            }
        }
        // Below KitKat there is no check, and notifications are reported as enabled.
        return 1;
    }

    /**
     * 获取系统版本
     */
    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取代理
     */
    public static String getProxy() {
        // Both system properties are required. A host h with port 8080 gives "h:8080", and if
        // either is missing or empty the result is "".
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(port)) {
            return host + ":" + port;
        }
        return "";
    }

    /**
     * 获取sim卡运营商
     */
    public static String getSimOperator(final Context context) {
        String tmpSimOperator = "";

        // Cache hit: a previously read operator code is returned.
        if (!TextUtils.isEmpty(simOperator)) {
            return simOperator;
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int tmpSimState = telephonyManager.getSimState();
            // The operator is read only when the SIM is ready. Otherwise the field stays empty and
            // a later call tries again. The value has the same form as the codes tested by the
            // isChina methods.
            if (tmpSimState == TelephonyManager.SIM_STATE_READY) {
                simOperator = telephonyManager.getSimOperator();
            }
        }
        if (!TextUtils.isEmpty(simOperator)) {
            tmpSimOperator = simOperator;
        }
        return tmpSimOperator;
    }

    /**
     * 获取Uri
     */
    public static Uri getUriForFile4FileProvider(final Context context,
            final String authority, final File file) {
        // Calls FileProvider.getUriForFile by reflection. The authority must match a provider
        // declared in the manifest. Any failure, including a file outside the provider's
        // configured paths, is logged and returns null.
        String tmpClassName = "androidx.core.content.FileProvider";
        String tmpMethodName = "getUriForFile";
        Uri uriForFile = null;
        Utils.hasClass(tmpClassName);
        try {
            Class tmpClass = Class.forName(tmpClassName);
            Method tmpMethod = tmpClass.getDeclaredMethod(tmpMethodName,Context.class,
                    String.class, File.class);
            tmpMethod.setAccessible(true);
            Object object = tmpMethod.invoke(null, context, authority, file);
            if (object instanceof Uri) {
                uriForFile = (Uri) object;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uriForFile;
    }

    /**
     * 获取版本名
     */
    public static String getVersionName(Context context) {
        // "1.0.0" is returned only when the package lookup throws. Otherwise whatever versionName
        // the package declares is returned.
        String tmpVersionName = "1.0.0";
        try {
            PackageInfo packageInfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0);
            tmpVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return tmpVersionName;
    }

    /**
     * 是否存在刘海
     */
    public static boolean hasNotch(Activity activity) {
        boolean ret = false;

        try {
            // Vendor checks run in order and the first one that matches wins. Any exception from
            // them leaves the result false.
            if (ScreenAdaptationUtil.isHuaweiSupport()) {
                ret = true;
            } else if (ScreenAdaptationUtil.isOppoSupport(activity)) {
                ret = true;
            } else if (ScreenAdaptationUtil.isVivoSupport()) {
                ret = true;
            } else if (ScreenAdaptationUtil.isLenovoSupport(activity)) {
                ret = true;
            } else if (ScreenAdaptationUtil.hasNotchXiaoMi(activity)) {
                ret = true;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if ("OnePlus".equals(Build.BRAND)) {
                    ret = true;
                } else {
                    // A notch is assumed when the top safe inset is greater than zero.
                    ret = ScreenAdaptationUtil.getSafeInset(
                            activity
                                    .getWindow()
                                    .getDecorView()
                                    .getRootWindowInsets(), "top") > 0;
                }
            }
        } catch (Exception ignored) {

        }
        return ret;
    }

    /**
     * 是否有指定包的信息
     */
    public static boolean hasPackageInfo(final Context context, final String pkgName) {
        // A linear, case-sensitive scan over every installed package. isAppInstalled and openApp
        // use it as a fallback.
        for (PackageInfo tmpInfo : context.getPackageManager().getInstalledPackages(0)) {
            if (tmpInfo.packageName.equals(pkgName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否有退出sdk
     */
    public static boolean hasSdkExit() {
        boolean tmpHasExit = false;
        if (PurchaseController.getInstance() != null) {
            tmpHasExit = PurchaseController.getInstance().exitGame();
        }
        if (LoginController.getInstance() != null) {
            // The login exitGame is always called, even when the purchase controller already
            // returned true, because it sits on the left of the ||. The result is true if either
            // controller reports that it handles the exit.
            tmpHasExit = LoginController.getInstance().exitGame() || tmpHasExit;
        }
        return tmpHasExit;
    }

    /**
     * 安装apk
     */
    public static boolean installApk(Activity activity, String apkFile) {
        File file = new File(apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            File externalFile = activity.getExternalFilesDir("");
            if (externalFile == null) {
                Log.d("AndroidUtil", "复制失败！externalFile为null");
                return false;
            }
            String filePath = externalFile.getAbsolutePath() + "/update.apk";
            FileUtils.deleteFile(filePath);
            if (FileUtils.copyFile(apkFile, filePath) != 1) {
                Log.d("AndroidUtil", "复制失败！");
                return false;
            }
            uri = Uri.fromFile(new File(filePath));
        } else {
            // From N on, a content URI comes from a FileProvider whose authority is the package
            // name plus ".installFileProvider", so a provider with that authority must be
            // declared. The read grant lets the installer open that URI.
            uri = getUriForFile4FileProvider(activity,
                    activity.getPackageName() + ".installFileProvider",
                    file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Returns true as soon as the activity is started. If startActivity throws, the exception
        // propagates to the caller.
        activity.startActivity(intent);
        return true;
    }

    /**
     * 安装APP
     *
     * @param context      上下文
     * @param installPath  路径
     * @return "-1" 安装路径为空 "-2" 文件不存在 "-3" apk包损坏 "0" 已发起安装
     */
    public static String installApp(final Context context, final String installPath) {
        return installApp(context, installPath, "");
    }

    /**
     * 安装APP
     *
     * @param context      上下文
     * @param installPath  路径
     * @param authority    FileProvider的authority
     * @return "-1" 安装路径为空 "-2" 文件不存在 "-3" apk包损坏 "0" 已发起安装
     */
    public static String installApp(final Context context, final String installPath,
            final String authority) {
        String tmpRet;

        if (TextUtils.isEmpty(installPath)) {
            tmpRet = "-1";
            return tmpRet;
        }

        File tmpApk = new File(installPath);
        try {
            if (tmpApk.exists()) {
                PackageManager pm = context.getPackageManager();
                // A null archive info means the file does not parse as a package. The file is
                // deleted and "-3" is returned.
                PackageInfo info = pm.getPackageArchiveInfo(installPath, 0);
                if (info == null) {
                    tmpApk.delete();
                    tmpRet = "-3";
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.fromFile(tmpApk);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                            !TextUtils.isEmpty(authority)) {
                        Uri uriForFile = getUriForFile4FileProvider(context, authority, tmpApk);
                        if (uriForFile != null) {
                            uri = uriForFile;
                        }
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    context.startActivity(intent);
                    tmpRet = "0";
                }
            } else {
                tmpRet = "-2";
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception replaces the numeric code with its message, which may be null.
            tmpRet = e.getMessage();
        }
        return tmpRet;
    }

    /**
     * 判断APP是否已安装
     *
     * @param packageName 包名
     */
    public static boolean isAppInstalled(final Context context, final String packageName) {
        if (context == null) {
            return false;
        }
        final PackageManager packageManager = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException for an unknown package, and the scan of
            // installed packages is then tried as a second check.
            packageManager.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return hasPackageInfo(context, packageName);
        }
    }

    /**
     * 判断是否中国移动
     */
    public static boolean isChinaMobile(String operator) {
        // True only for these four exact strings. A null operator gives false.
        return "46000".equals(operator)
                || "46002".equals(operator)
                || "46007".equals(operator)
                || "46008".equals(operator);
    }

    /**
     * 判断是否中国电信
     */
    public static boolean isChinaTelecom(String operator) {
        // True only for these four exact strings. A null operator gives false.
        return "46003".equals(operator)
                || "46005".equals(operator)
                || "46011".equals(operator)
                || "20404".equals(operator);
    }

    /**
     * 判断是否中国联通
     */
    public static boolean isChinaUnicom(String operator) {
        // True only for these three exact strings. A null operator gives false.
        return "46001".equals(operator)
                || "46006".equals(operator)
                || "46009".equals(operator);
    }

    /**
     * 更多游戏
     */
    public static void moreGame(Activity activity) {
        try {
            // The first of two optional classes found at runtime is used. When neither exists,
            // nothing happens.
            if (Utils.hasClass("cn.egame.terminal.paysdk.EgamePay")) {
                Class<?> clazzEgamePay = Class.forName("cn.egame.terminal.paysdk.EgamePay");
                Method method = clazzEgamePay.getMethod("moreGame", Activity.class);
                method.invoke(null, activity);
            } else if (Utils.hasClass("cn.cmgame.billing.api.GameInterface")) {
                Class<?> clazzGameInterface = Class.forName("cn.cmgame.billing.api.GameInterface");
                Method method = clazzGameInterface.getMethod("viewMoreGames", Context.class);
                method.invoke(null, activity);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断是否已安装，若安装则打开APP
     *
     * @param packageName 包名
     * @return true：已安装、false：未安装
     */
    public static boolean openApp(final Context context, final String packageName) {
        // The launch intent is null when the package has no launcher activity or is not visible.
        // The method then reports whether it is installed without starting anything.
        Intent mainIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (mainIntent != null) {
            context.startActivity(mainIntent);
            return true;
        } else {
            return hasPackageInfo(context, packageName);
        }
    }

    /**
     * 进入到Google play app的页面
     */
    public static void openPlayStoreApp(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + packageName));
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
        boolean resolve = false;
        for (int i = 0; i < resolveInfos.size(); i++) {
            ResolveInfo resolveInfo = resolveInfos.get(i);
            if (resolveInfo.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ActivityInfo activity = resolveInfo.activityInfo;
                ComponentName name = new ComponentName(activity.applicationInfo.packageName,
                        activity.name);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setComponent(name);
                context.startActivity(intent);
                resolve = true;
                break;
            }
        }
        // When no matching store handler exists, the same listing is opened as a web page through
        // openUrl.
        if (!resolve) {
            openUrl(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    /**
     * 打开网页
     */
    public static void openUrl(final Context context, final String url) {
        // Any exception, for example no app that can handle the URI, is only logged.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 直接退出app
     */
    public static void quit() {
        // Ends the process at once, without running any lifecycle callbacks.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 退出app
     */
    public static void quit(Activity activity) {
        // 尝试关闭当前Activity栈中所有的Activity
        // finishAffinity API Level 16 Android 4.1 (JELLY_BEAN)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // finishAffinity closes every activity in this task that shares the affinity. The
            // process is killed right after, without waiting for them to finish.
            activity.finishAffinity();
        } else {
            activity.finish();
        }

        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 注册一个通知
     */
    public static void registerNotification(final Context context, final String jsonString) {
        // These defaults stay in place when the JSON is invalid. Content then stays empty, and the
        // method returns before scheduling anything.
        String tmpNotifyTitle = "";
        String tmpNotifyContent = "";
        String tmpNotifyUID = "";
        String tmpNotifyType = "";
        String tmpNotifyKey = "";
        String tmpNotifyURL = "";
        long tmpNotifyTimer = 0;
        String tmpNotifyChannelID = "";
        String tmpNotifyChannelName = "";
        String tmpNotifyChannelDesc = "";
        String tmpNotifyLargeIcon = "";
        String tmpNotifySmallIcon = "";
        String tmpGeneratePrams = "";
        int tmpNotifyPriority = 0;
        int tmpNotifyImport = 3;
        int tmpNotifyAutoCancel = 1;
        String tmpBigContentTitle = "";
        int tmpNotifyShowWhen = 0;

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            tmpNotifyUID = jsonObject.optString("uid");
            tmpNotifyType = jsonObject.optString("type");
            tmpNotifyKey = jsonObject.optString("key");
            tmpNotifyURL = jsonObject.optString("url");
            tmpNotifyTitle = jsonObject.optString("title");
            //内容
            tmpNotifyContent = jsonObject.optString("content");
            //大内容标题
            tmpBigContentTitle = jsonObject.optString("bigContentTitle");
            // The time is a delay in seconds from now, read as an int. A missing key gives 0,
            // which means fire immediately.
            tmpNotifyTimer = jsonObject.optInt("time");
            tmpGeneratePrams = jsonObject.optString("generateParams");
            tmpNotifyChannelName = jsonObject.optString("channelName");
            tmpNotifyChannelID = jsonObject.optString("channelID");
            tmpNotifyChannelDesc = jsonObject.optString("description");

            // import defaults to 3 and priority defaults to 0 when the keys are absent.
            tmpNotifyImport = jsonObject.optInt("import", 3);

            tmpNotifyPriority = jsonObject.optInt("priority", 0);

            // A missing autoCancel keeps the initial 1.
            tmpNotifyAutoCancel = jsonObject.optInt("autoCancel", 1);

            tmpNotifyShowWhen = jsonObject.optInt("canShowWhen");

            tmpNotifyLargeIcon = jsonObject.optString("largeIcon");
            tmpNotifySmallIcon = jsonObject.optString("smallIcon");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A notification without content is never scheduled.
        if (TextUtils.isEmpty(tmpNotifyContent)) {
            return;
        }

        Intent intent = new Intent(context, NotificationBroadcaster.class);
        // An empty title falls back to the app's app_name string resource, looked up by name.
        if (TextUtils.isEmpty(tmpNotifyTitle)) {
            Resources resources = context.getResources();
            int appNameId =
                    resources.getIdentifier("app_name", "string", context.getPackageName());
            tmpNotifyTitle = context.getString(appNameId);
        }

        intent.putExtra("notifyTitle", tmpNotifyTitle);
        intent.putExtra("notifyContent", tmpNotifyContent);
        intent.putExtra("notifyUID", tmpNotifyUID);
        intent.putExtra("notifyType", tmpNotifyType);
        intent.putExtra("notifyKey", tmpNotifyKey);
        intent.putExtra("notifyURL", tmpNotifyURL);
        intent.putExtra("bigContentTitle", tmpBigContentTitle);
        intent.putExtra("generateParams", tmpGeneratePrams);
        // An empty channel id defaults to the package name.
        if (TextUtils.isEmpty(tmpNotifyChannelID)) {
            tmpNotifyChannelID = context.getPackageName();
        }
        intent.putExtra("channelID", tmpNotifyChannelID);
        intent.putExtra("channelName", tmpNotifyChannelName);
        intent.putExtra("description", tmpNotifyChannelDesc);
        intent.putExtra("notifyImport", tmpNotifyImport);
        intent.putExtra("notifyPriority", tmpNotifyPriority);
        intent.putExtra("notifyAutoCancel", tmpNotifyAutoCancel);
        intent.putExtra("notifyShowWhen", tmpNotifyShowWhen);
        intent.putExtra("notifyLargeIcon", tmpNotifyLargeIcon);
        intent.putExtra("norifySmallIcon", tmpNotifySmallIcon);

        // The type value must be a decimal integer string. It becomes the PendingIntent request
        // code, so cancelNotification(context, id) with the same number cancels this alarm.
        // Registering again with the same type replaces the pending alarm and its extras. Without
        // such a type nothing is scheduled.
        int requestCode;
        try {
            requestCode = Integer.parseInt(tmpNotifyType);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return;
        }
        PendingIntent sender = PendingIntent.getBroadcast(context,
                requestCode,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Uses the elapsed-realtime clock so wall-clock changes do not shift the alarm. For
        // example, time 60 at elapsed 1,000,000 ms fires at 1,060,000 ms. tmpNotifyTimer is a
        // long, so the multiplication does not overflow an int.
        long triggerAtTime = SystemClock.elapsedRealtime() + tmpNotifyTimer * 1000;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        try {
            // From KitKat on, setExact keeps the exact trigger time. Older versions use set. Any
            // exception from AlarmManager is logged, and the alarm is then not scheduled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, sender);
            } else {
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, sender);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求权限
     */
    public static void requestPermissions4ActivityCompat(final Activity activity,
            String[] permissions, int requestCode) {
        // Calls ActivityCompat.requestPermissions by reflection. The result arrives in the
        // activity's onRequestPermissionsResult with this requestCode. On failure the exception is
        // logged and no callback follows.
        String tmpClassName = "androidx.core.app.ActivityCompat";
        String tmpMethodName = "requestPermissions";
        Utils.hasClass(tmpClassName);
        try {
            Class tmpClass = Class.forName(tmpClassName);
            Class<?> []parameterTypes = new Class[3];
            parameterTypes[0] = Activity.class;
            parameterTypes[1] = String[].class;
            parameterTypes[2] = int.class;
            Method tmpMethod = tmpClass.getDeclaredMethod(tmpMethodName, parameterTypes);
            tmpMethod.setAccessible(true);
            tmpMethod.invoke(null, activity, permissions, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置剪切板内容
     */
    public static void setClipboardValue(final Activity activity, final String value) {
        // The cache is updated before the clipboard write is posted. getClipboardValue therefore
        // returns the new value immediately, even if the later UI-thread write fails.
        clipboardValue = value;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int sdk = Build.VERSION.SDK_INT;
                try {
                    // Honeycomb and later store a plain-text ClipData with a fixed label. Older
                    // versions use the legacy text clipboard.
                    if (sdk >= Build.VERSION_CODES.HONEYCOMB) {
                        ClipboardManager cm = (ClipboardManager)
                                activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (cm != null) {
                            cm.setPrimaryClip(ClipData.newPlainText("branozo", value));
                        }
                    } else {
                        android.text.ClipboardManager cm =
                                (android.text.ClipboardManager) activity
                                        .getSystemService(Context.CLIPBOARD_SERVICE);
                        if (cm != null) {
                            cm.setText(value);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 在onResume中读取剪切板内容
     */
    public static void setClipboardValueOnResume(final Context context) {
        // Copies the text of the first clip item into the cache. An empty or non-text clipboard
        // leaves the previous cached value unchanged.
        int sdk = Build.VERSION.SDK_INT;
        try {
            if (sdk >= Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager cm =
                        (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) {
                    if (cm.hasPrimaryClip()) {
                        ClipData primaryClip = cm.getPrimaryClip();
                        if (primaryClip != null && primaryClip.getItemAt(0) != null
                                && primaryClip.getItemAt(0).getText() != null) {
                            clipboardValue = primaryClip.getItemAt(0).getText().toString();
                        }
                    }
                }
            } else {
                android.text.ClipboardManager cm =
                        (android.text.ClipboardManager) context.getSystemService(
                                Context.CLIPBOARD_SERVICE);
                if (cm != null && cm.hasText()) {
                    clipboardValue = cm.getText().toString();
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * 是否应显示权限说明
     */
    public static boolean shouldShowRequestPermissionRationale4ActivityCompat(
            final Activity activity,
            final String permission) {
        // Calls ActivityCompat.shouldShowRequestPermissionRationale by reflection. Any failure is
        // logged and returns false.
        String tmpClassName = "androidx.core.app.ActivityCompat";
        String tmpMethodName = "shouldShowRequestPermissionRationale";
        boolean res = false;
        Utils.hasClass(tmpClassName);
        try {
            Class tmpClass = Class.forName(tmpClassName);
            Class<?> []parameterTypes = new Class[2];
            parameterTypes[0] = Activity.class;
            parameterTypes[1] = String.class;
            Method tmpMethod = tmpClass.getDeclaredMethod(tmpMethodName, parameterTypes);
            tmpMethod.setAccessible(true);
            return (boolean) tmpMethod.invoke(null, activity, permission);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 卸载app
     */
    public static void uninstallApp(final Activity activity, final String packageName) {
        // Starts the system uninstall screen on the UI thread. Because EXTRA_RETURN_RESULT is set,
        // the outcome is delivered to the activity's onActivityResult with request code 1521.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent =
                        new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                intent.setData(Uri.parse("package:" + packageName));
                intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                activity.startActivityForResult(intent, 1521);
            }
        });
    }

}
