/*
 * Bridges a Cocos2d-x game's native code to purchase, login, permission and optional advertisement
 * controllers on Android. The static methods are entry points that reach the one stored activity
 * instance. Most of them post work to a Handler made in onCreate, so the controllers are called on
 * the thread that created it. Results travel back the other way: listener callbacks turn
 * controller events into strings, often JSON, and hand them to static native methods. The
 * advertisement controller is found, built and called only by reflection, so the game still runs
 * when that class is absent. Most lifecycle callbacks are forwarded to the purchase controller,
 * then the login controller, then the advertisement controller.
 */
package com.branozo.monsters;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.branozo.onesdk.PlatformEnum;
import com.branozo.onesdk.platform.login.LoginController;
import com.branozo.onesdk.platform.login.LoginListener;
import com.branozo.onesdk.platform.permission.PermissionHelper;
import com.branozo.onesdk.platform.permission.RequestPermissionListener;
import com.branozo.onesdk.platform.wechat.WechatListener;
import com.branozo.onesdk.platform.wechat.WechatUtil;
import com.branozo.onesdk.purchase.PurchaseController;
import com.branozo.onesdk.purchase.PurchaseInitState;
import com.branozo.onesdk.purchase.PurchaseListener;
import com.branozo.onesdk.purchase.PurchaseResult;
import com.branozo.onesdk.utils.AndroidUtil;
import com.branozo.onesdk.utils.ScreenAdaptationUtil;
import com.branozo.onesdk.utils.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

/**
 * The static entry points reach only one instance: the one whose onCreate ran last.
 */
public class PurchaseActivity extends Cocos2dxActivity {
    /**
     * Set at the start of onCreate. Every static entry point checks it for null and then does
     * nothing or returns a default: an empty string, zero, false or the caller's own list.
     */
    private static PurchaseActivity _instance = null;

    private PurchaseController _iapController;
    private LoginController _loginController;
    /**
     * Created in onCreate with no Looper argument, so it is bound to the thread that ran onCreate.
     * Controller calls posted through it run later on that thread, whatever thread the caller was
     * on.
     */
    private Handler _handler;
    private PermissionHelper _permissionHelper;

    /**
     * Both stay null unless the advertisement controller class exists. Every use checks
     * _advertisementController, which is set only after the reflective constructor call succeeds.
     */
    private Class<?> _adControllerCls = null;
    private Object _advertisementController = null;

    /**
     * Native callbacks implemented in the game's native library. The listeners below turn
     * controller events into these calls, mostly passing JSON strings through without parsing
     * them.
     */
    static native void onInitComplete(int platform, int initState);
    static native void onUpdateProducts(String jsonProducts);
    static native void onPurchaseComplete(String purchaseResultJson);
    static native void onCertificationCallback(String jsonData);
    static native void nativeLoginComplete(boolean result, int errCode, String errMsg, String jsonData);
    static native void nativeGetUserInfo(String uid);
    static native void nativeGetFriends(String token);

    /**
     * Called only from the advertisement listener proxy built in setAdController, each with a JSON
     * object that describes one result.
     */
    private static native void onInitAdvertisementComplete(String jsonResult);
    private static native void onLoadAdvertisementResult(String jsonResult);
    private static native void onShowAdvertisementResult(String jsonResult);

    /**
     * A field initializer, so this listener exists before onCreate passes it to the
     * PurchaseController.
     */
    protected PurchaseListener _purchaseListener = new PurchaseListener() {
        @Override
        public void initComplete(PlatformEnum platform, PurchaseInitState state) {
            // Maps the init state to a number for the native code: InitedSuccess gives 1,
            // InitedFail gives -1, and any other state leaves 0.
            int iret = 0;
            if (state == PurchaseInitState.InitedSuccess) {
                iret = 1;
            } else if (state == PurchaseInitState.InitedFail) {
                iret = -1;
            }

            // The platform travels as its channel number from getChannel.
            PurchaseActivity.onInitComplete(platform.getChannel(), iret);
        }

        @Override
        public void updateProducts(String jsonProducts) {
            // Product lists, purchase results and certification data are passed on as the
            // controller's text, unchanged.
            PurchaseActivity.onUpdateProducts(jsonProducts);
        }

        @Override
        public void payComplete(PurchaseResult result)
        {
            PurchaseActivity.onPurchaseComplete(result.getJsonData());
        }

        @Override
        public void certificationCallback(String jsonData) {
            PurchaseActivity.onCertificationCallback(jsonData);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored first so the static entry points can reach this activity. Those entry points
        // still need the controllers that are created below.
        PurchaseActivity._instance = this;

        // Runs only when the named class is on the classpath. Its static
        // initInApplication(Application) is called by reflection, and each reflective failure is
        // printed so onCreate carries on.
        if (Utils.hasClass("com.qihoo.gamecenter.sdk.matrix.Matrix")) {
            try {
                Class<?> cls = Class.forName("com.qihoo.gamecenter.sdk.matrix.Matrix");
                Method method = cls.getMethod("initInApplication", Application.class);
                method.invoke(null, getApplication());
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // Must exist before any helper posts to it; it is bound to the thread running onCreate.
        this._handler = new Handler();
        // _requestPermissionListener is already built here because field initializers run when the
        // activity object is constructed.
        this._permissionHelper = new PermissionHelper(this, _requestPermissionListener);
        this._iapController = new PurchaseController(this, this._purchaseListener);
        this._iapController.onCreate();

        // Only onLogin, onGetUserInfo and onGetFirends reach native code. The update,
        // anti-addiction, extra and share callbacks are ignored.
        this._loginController = new LoginController(this, new LoginListener() {
            @Override
            public void onLogin(boolean result, int errCode, String errMsg, String jsonData) {
                PurchaseActivity.nativeLoginComplete(result, errCode, errMsg, jsonData);
            }

            @Override
            public void onUpdate(boolean isForce, int code, String msg) {
            }

            @Override
            public void onAntiAddiction(String msg) {
            }

            @Override
            public void onExtra(int type) {
            }

            @Override
            public void onShareResult(String jsonData) {
            }

            @Override
            public void onGetUserInfo(String jsonData) {
                // For this one package name, the user's id and name are read from the JSON and
                // saved under the HuaWeiUid and HuaWeiUname keys through Cocos2dxHelper, and
                // native code is not called. optString stores an empty string for a missing key,
                // and on a parse failure the error is printed and nothing is saved.
                if ("com.mf.monsterblast.huawei".equals(getPackageName())) {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonData);
                        String uid = jsonObject.optString("id");
                        String uname = jsonObject.optString("name");

                        Cocos2dxHelper.setStringForKey("HuaWeiUid", uid);
                        Cocos2dxHelper.setStringForKey("HuaWeiUname", uname);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // For every other package, the parameter named uid receives the whole JSON
                    // text.
                    PurchaseActivity.nativeGetUserInfo(jsonData);
                }
            }

            @Override
            public void onGetFirends(String jsonData) {
                PurchaseActivity.nativeGetFriends(jsonData);
            }
        });
        // For these two package names a guest login starts at once, before the controller's own
        // onCreate runs.
        if ("com.mf.monsterblast.tencent".equals(getPackageName()) ||
                "com.tencent.tmgp.monsterblastml".equals(getPackageName())) {
            this._loginController.login("guest");
        }
        this._loginController.onCreate();

        // Registers with WechatUtil and passes it the login controller. Auth and share results go
        // to PlatformInterface natives rather than to this class.
        WechatUtil.regToWx(this, new WechatListener() {
            @Override
            public void onAuthCallback(int errCode, String errStr, String userName, String lang, String nickname) {
                PlatformInterface.nativeWechatAuthCallback(errCode, errStr, userName, lang, nickname);
            }

            @Override
            public void onShareCallback(int errCode, Object data) {
                PlatformInterface.nativeWechatShareCallback(errCode, data);
            }
        }, this._loginController);

        // The last step, so the advertisement controller is created after the purchase and login
        // controllers.
        setAdController();
    }

    /**
     * Posts the statistics init so the login controller runs it on the Handler's thread. The
     * static initStatistic below is the entry point.
     */
    private void _initStatistic() {
        this._handler.post(new Runnable() {
            @Override
            public void run() {
                PurchaseActivity.this._loginController.initStatistic();
            }
        });
    }

    public static void initStatistic()
    {
        if (null != PurchaseActivity._instance) {
            PurchaseActivity._instance._initStatistic();
        }
    }

    /**
     * Does nothing when AdvertisementController is absent. Otherwise it builds a dynamic proxy for
     * AdvertisementListener, constructs the controller with (Activity, listener) and calls its
     * onCreate, all by reflection. Any failure is printed, and if the controller was never
     * constructed, later ad calls do nothing.
     */
    private void setAdController() {
        if (false == Utils.hasClass("com.branozo.onesdk.platform.ads.AdvertisementController")) {
            return;
        }
        try {
            _adControllerCls = Class.forName("com.branozo.onesdk.platform.ads.AdvertisementController");

            Class<?> listenerClazz = Class.forName("com.branozo.onesdk.platform.ads.AdvertisementListener");
            // The proxy dispatches on the method name only. Names other than onInitResult,
            // onLoadResult and onShowResult do nothing and return null.
            Object listener = Proxy.newProxyInstance(listenerClazz.getClassLoader(), new Class<?>[] { listenerClazz }, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    try {
                        if (method.getName().equals("onInitResult")) {
                            // A wrong argument type or a null Boolean throws here and is swallowed
                            // by the outer catch, so no native call is made for that event.
                            boolean isSucc = (Boolean) args[0];
                            String platform = (String) args[1];

                            Log.i("advertisement", "init platform:" + platform + ", result:" + isSucc);

                            try {
                                // Example: platform "p" with success gives
                                // {"platform":"p","result":true}.
                                JSONObject data = new JSONObject();
                                data.put("platform", platform);
                                data.put("result", isSucc);

                                PurchaseActivity.onInitAdvertisementComplete(data.toString());
                            } catch (Exception e) {
                                // Fallback used if JSONObject fails. The text is built by hand and
                                // the result becomes a quoted string, so the same event reads
                                // {"platform":"p","result":"true"}.
                                PurchaseActivity.onInitAdvertisementComplete("{\"platform\":\"" + platform+ "\","
                                        + "\"result\":\"" + isSucc + "\"}");
                            }
                        } else if (method.getName().equals("onLoadResult")) {
                            // Load results carry four arguments: success, whether the ad is a
                            // rewarded one, the platform, and a message that is sent as errorMsg.
                            boolean isSucc = (Boolean) args[0];
                            boolean isRewardAd = (Boolean) args[1];
                            String platform = (String)args[2];
                            String msg = (String)args[3];
                            Log.i("advertisement", "load platform:" + platform + ", result:" + isSucc + ", isRewardAd:" + isRewardAd + ", msg:" + msg);

                            try {
                                JSONObject data = new JSONObject();
                                data.put("platform", platform);
                                data.put("result", isSucc);
                                data.put("isRewardAd", isRewardAd);
                                data.put("errorMsg", msg);

                                PurchaseActivity.onLoadAdvertisementResult(data.toString());
                            } catch (Exception e) {
                                // Hand-built fallback with the same four keys, each value written
                                // as a quoted string.
                                PurchaseActivity.onLoadAdvertisementResult("{\"platform\":\"" + platform+ "\","
                                        + "\"isRewardAd\":\"" + isRewardAd+ "\","
                                        + "\"result\":\"" + isSucc + "\","
                                        + "\"errorMsg\":\"" + msg + "\"}");
                            }
                        } else if (method.getName().equals("onShowResult")) {
                            boolean isSucc = (Boolean) args[0];
                            boolean isRewardAd = (Boolean) args[1];
                            String platform = (String) args[2];
                            // msg defaults to an empty string, so the errorMsg key is present in
                            // the JSON even when only three arguments arrive.
                            String msg = "";
                            if (args.length >= 4) {// the error message argument may be absent
                                msg = (String) args[3];
                            }
                            Log.i("advertisement", "show platform:" + platform + ", result:" + isSucc);

                            try {
                                JSONObject data = new JSONObject();
                                data.put("platform", platform);
                                data.put("result", isSucc);
                                data.put("isRewardAd", isRewardAd);
                                data.put("errorMsg", msg);

                                PurchaseActivity.onShowAdvertisementResult(data.toString());
                            } catch (Exception e) {
                                PurchaseActivity.onShowAdvertisementResult("{\"platform\":\"" + platform+ "\","
                                        + "\"isRewardAd\":\"" + isRewardAd+ "\","
                                        + "\"result\":\"" + isSucc + "\","
                                        + "\"errorMsg\":\"" + msg + "\"}");
                            }
                        }
                    } catch (Exception e) {
                    }
                    // Every listener method is treated as void; the proxy returns null whatever
                    // was called.
                    return null;
                }
            });

            // The controller must offer a public constructor taking exactly (Activity,
            // AdvertisementListener). Otherwise NoSuchMethodException lands in the catch and
            // _advertisementController stays null.
            Constructor<?> cons = _adControllerCls.getConstructor(Activity.class, listenerClazz);
            _advertisementController = cons.newInstance(this, listener);
            Method method = _adControllerCls.getMethod("onCreate");
            // If this onCreate throws, the controller is still stored, and later lifecycle calls
            // still go to it.
            method.invoke(_advertisementController);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each lifecycle forward keeps the same order: the framework first, then the purchase
     * controller, the login controller and the advertisement controller. The advertisement method
     * is looked up by name on every call, and its failures are ignored.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this._iapController.onPause();
        this._loginController.onPause();
        if (null != _advertisementController) {
            try {
                Method method = _adControllerCls.getMethod("onPause");
                method.invoke(_advertisementController);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        this._iapController.onStart();
        this._loginController.onStart();
        if (null != _advertisementController) {
            try {
                Method method = _adControllerCls.getMethod("onStart");
                method.invoke(_advertisementController);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        this._iapController.onStop();
        this._loginController.onStop();
        if (null != _advertisementController) {
            try {
                Method method = _adControllerCls.getMethod("onStop");
                method.invoke(_advertisementController);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        this._iapController.onRestart();
        this._loginController.onRestart();
        if (null != _advertisementController) {
            try {
                Method method = _adControllerCls.getMethod("onRestart");
                method.invoke(_advertisementController);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this._iapController.onResume();
        this._loginController.onResume();
        if (null != _advertisementController) {
            try {
                Method method = _adControllerCls.getMethod("onResume");
                method.invoke(_advertisementController);
            } catch (Exception e) {
            }
        }
        // Runs after every controller has resumed.
        AndroidUtil.setClipboardValueOnResume(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The same result goes to every helper and controller, the permission helper first.
        this._permissionHelper.onActivityResult(requestCode, resultCode, data);
        this._iapController.onActivityResult(requestCode, resultCode, data);
        this._loginController.onActivityResult(requestCode, resultCode, data);
        if (null != _advertisementController) {
            try {
                // Matched by exact primitive int parameters; invoke unboxes the boxed request and
                // result codes.
                Method method = _adControllerCls.getMethod("onActivityResult", int.class, int.class, Intent.class);
                method.invoke(_advertisementController, requestCode, resultCode, data);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this._iapController.onNewIntent(intent);
        this._loginController.onNewIntent(intent);
        if (null != _advertisementController) {
            try {
                Method method = _adControllerCls.getMethod("onNewIntent", Intent.class);
                method.invoke(_advertisementController, intent);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this._iapController.onConfigurationChanged(newConfig);
        this._loginController.onConfigurationChanged(newConfig);
        if (null != _advertisementController) {
            try {
                Method method = _adControllerCls.getMethod("onConfigurationChanged", Configuration.class);
                method.invoke(_advertisementController, newConfig);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this._iapController.onDestroy();
        // The login controller's onDestroy is wrapped so an exception there does not stop the
        // advertisement controller's onDestroy.
        try {
            this._loginController.onDestroy();
        } catch (Exception e) {
        }
        if (null != _advertisementController) {
            try {
                Method method = _adControllerCls.getMethod("onDestroy");
                method.invoke(_advertisementController);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go only to the permission helper, which reports back through
        // _requestPermissionListener.
        this._permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The private helpers below post their controller call to _handler and return at once. Any
     * result comes back later through the listeners and native callbacks.
     */
    private void _login(final String type) {
        this._handler.post(new Runnable() {
            @Override
            public void run() {
                PurchaseActivity.this._loginController.login(type);
            }
        });
    }

    private void _logout() {
        this._handler.post(new Runnable() {
            @Override
            public void run() {
                PurchaseActivity.this._loginController.logout();
            }
        });
    }

    private void _init(final String ids) {
        this._handler.post(new Runnable() {
            @Override
            public void run() {
                PurchaseActivity.this._iapController.initIAPs(ids);
            }
        });
    }

    protected void _purchase(final String data) {
        // Unlike the other helpers, the purchase runs after a 100 ms delay rather than as soon as
        // the queue reaches it.
        this._handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PurchaseActivity.this._iapController.purchase(data);
            }
        }, 100);

    }

    private void _finish(final String parameter) {
        this._handler.post(new Runnable() {
            @Override
            public void run() {
                PurchaseActivity.this._iapController.finish(parameter);
            }
        });
    }

    private void _restore() {
        this._handler.post(new Runnable() {
            @Override
            public void run() {
                PurchaseActivity.this._iapController.restore();
            }
        });
    }

    private void _initAdvertisementPlatform(final String initParams) {
        this._handler.post(new Runnable() {
            @Override
            public void run() {
                // Each ad helper checks the controller again inside the Runnable, at the time it
                // runs, and prints any reflective failure. With no controller, the request is
                // dropped and no native callback follows.
                if (null != _advertisementController) {
                    try {
                        Method method = _adControllerCls.getMethod("initAds", String.class);
                        method.invoke(_advertisementController, initParams);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void _loadAdvertisementPlatform(final String loadParams) {
        this._handler.post(new Runnable() {
            @Override
            public void run() {
                if (null != _advertisementController) {
                    try {
                        Method method = _adControllerCls.getMethod("loadAds", String.class);
                        method.invoke(_advertisementController, loadParams);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void _showAdvertisementPlatform(final boolean isRewardAd, final String showParams) {
        this._handler.post(new Runnable() {
            @Override
            public void run() {
                if (null != _advertisementController) {
                    try {
                        // The parameters must match boolean and String exactly; invoke unboxes
                        // isRewardAd.
                        Method method = _adControllerCls.getMethod("showAds", boolean.class, String.class);
                        method.invoke(_advertisementController, isRewardAd, showParams);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Runs on the caller's thread rather than being posted, because it must return a value. The
     * controller's String is returned as is. An empty string comes back when there is no
     * controller or the call fails.
     */
    private String _isAdvertisementReady(boolean isRewardAd, String platform) {
        if (null != _advertisementController) {
            try {
                Method method = _adControllerCls.getMethod("isAdReady", boolean.class, String.class);
                return (String) method.invoke(_advertisementController, isRewardAd, platform);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Returns the login controller's answer, or an empty string before that controller exists.
     */
    private String _whereAPKForm() {
        if (null != this._loginController) {
            return this._loginController.whereAPKFrom();
        }
        return "";
    }

    /**
     * With no permission helper the input list is returned unchanged, the same fallback the static
     * checkPermission uses when no activity exists.
     */
    private List<String> _checkPermission(List<String> permissions)
    {
        if(this._permissionHelper != null)
        {
            return this._permissionHelper.checkPermission(permissions);
        }
        return permissions;
    }

    /**
     * Example: code 1 and message "ok" send {"requestCode":1,"resultMsg":"ok"}. If the JSON cannot
     * be built, an empty string is sent instead.
     */
    private RequestPermissionListener _requestPermissionListener = new RequestPermissionListener() {
        @Override
        public void requestComplete(int code, String msg) {
            Log.i("PurchaseActivity", "code:" + code + ". " + msg);

            String data = "";
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requestCode", code);
                jsonObject.put("resultMsg", msg);

                data = jsonObject.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            PlatformInterface.nativeRequestPermissionCallback(data);
        }
    };

    /**
     * Needs both the helper and the Handler. Otherwise the request is dropped without a word, and
     * requestComplete is not reached for it.
     */
    private void _requestPermission(final List<String> permissionList, final boolean bNoNeedToAlert)
    {
        if(this._permissionHelper != null && this._handler != null)
        {
            this._handler.post(new Runnable() {
                @Override
                public void run() {
                    _permissionHelper.requestPermission(permissionList, bNoNeedToAlert);
                }
            });
        }
    }

    /**
     * Called directly on the caller's thread, not posted.
     */
    private void _toSystemSetting(List<String> permissions)
    {
        if(this._permissionHelper != null )
        {
            this._permissionHelper.toSystemSettingView(permissions);
        }
    }

    private void _openBBS() {
        // Returns early if onCreate has not yet built the controller or the Handler.
        if (null == this._loginController || null == this._handler) {
            return;
        }

        this._handler.post(new Runnable() {
            @Override
            public void run() {
                PurchaseActivity.this._loginController.openBBS();
            }
        });
    }

    /**
     * The static entry points from here on share one shape: forward to the instance, or do nothing
     * when none has been created.
     */
    public static void login(String type) {
        if (null != PurchaseActivity._instance) {
            PurchaseActivity._instance._login(type);
        }
    }

    public static void logout() {
        if (null != PurchaseActivity._instance) {
            PurchaseActivity._instance._logout();
        }
    }

    /**
     * ids goes to initIAPs unchanged; the product list arrives later through updateProducts.
     */
    public static void initPurchase(String ids) {
        if (null != PurchaseActivity._instance) {
            PurchaseActivity._instance._init(ids);
        }
    }

    public static void startPurchase(String data) {
        if (null != PurchaseActivity._instance) {
            PurchaseActivity._instance._purchase(data);
        }
    }

    /**
     * The transaction ID reaches the purchase controller's finish as its parameter.
     */
    public static void finishPurchase(String transactionID) {
        if (null != PurchaseActivity._instance) {
            PurchaseActivity._instance._finish(transactionID);
        }
    }

    public static void restorePurchase() {
        if (null != PurchaseActivity._instance) {
            PurchaseActivity._instance._restore();
        }
    }

    public static void initAdvertisement(String initParams) {
        if (null != PurchaseActivity._instance) {
            PurchaseActivity._instance._initAdvertisementPlatform(initParams);
        }
    }

    public static void loadAdvertisement(String loadParams) {
        if (null != PurchaseActivity._instance) {
            PurchaseActivity._instance._loadAdvertisementPlatform(loadParams);
        }
    }

    public static void showAdvertisement(boolean isRewardAd, String showParams) {
        if (null != PurchaseActivity._instance) {
            PurchaseActivity._instance._showAdvertisementPlatform(isRewardAd, showParams);
        }
    }

    public static String isAdvertisementReady(boolean isRewardAd, String platform) {
        if (null != PurchaseActivity._instance) {
            return PurchaseActivity._instance._isAdvertisementReady(isRewardAd, platform);
        }
        return "";
    }

    public static String whereAPKForm()
    {
        if(null != PurchaseActivity._instance)
        {
            return PurchaseActivity._instance._whereAPKForm();
        }
        return "";
    }

    public static List<String> checkPermission(List<String> permissions)
    {
        if(null != PurchaseActivity._instance)
        {
            return PurchaseActivity._instance._checkPermission(permissions);
        }
        return permissions;
    }

    public static void requestPermission(List<String> permissionList, boolean bNoNeedToAlert)
    {
        if(null != PurchaseActivity._instance)
        {
            PurchaseActivity._instance._requestPermission(permissionList, bNoNeedToAlert);
        }
    }

    public static void toSystemSetting(List<String> permissions){
        if(null != PurchaseActivity._instance)
        {
            PurchaseActivity._instance._toSystemSetting(permissions);
        }
    }

    /**
     * Asks the login controller first. The purchase controller is asked only when login returns
     * false, and true from either is returned. Both controllers must already exist, so onCreate
     * has to have run.
     */
    private boolean _exitGame() {
        boolean result = this._loginController.exitGame();
        if (!result) {
            result = this._iapController.exitGame();
        }

        if (result) {
            return true;
        }

        return false;
    }

    public static boolean exitGame() {
        if(null != PurchaseActivity._instance) {
            return PurchaseActivity._instance._exitGame();
        }

        return false;
    }

    public static void openBBS() {
        if (null != PurchaseActivity._instance) {
            PurchaseActivity._instance._openBBS();
        }
    }

    /**
     * Needs API 28 (P) or later and a live instance; otherwise it returns 0. The decor view's root
     * window insets and the type string go to ScreenAdaptationUtil.
     */
    public static int getSafeInset(final String type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && null != PurchaseActivity._instance) {
            return ScreenAdaptationUtil.getSafeInset(PurchaseActivity._instance.getWindow().getDecorView().getRootWindowInsets(),
                    type);
        }
        return 0;
    }

    /**
     * Needs API 29 (Q) or later; otherwise nothing changes.
     */
    public static void setHuaweiSideRegionMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && null != PurchaseActivity._instance) {
            ScreenAdaptationUtil.setHuaweiSideRegionMode(PurchaseActivity._instance.getWindow());
        }
    }

    /**
     * Returns the Rect as flattenToString text, four numbers separated by spaces: left, top,
     * right, bottom. For example, a top value of 80 gives "0 80 0 0". Below API 28, with no
     * instance, or with a null Rect, it returns an empty string.
     */
    public static String getHuaweiSafeInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && null != PurchaseActivity._instance) {
            Rect rect = ScreenAdaptationUtil.getHuaweiSafeInsets(PurchaseActivity._instance.getWindow().getDecorView().getRootWindowInsets());
            if (null != rect) {
                return rect.flattenToString();
            }
        }
        return "";
    }

    /**
     * Lets native code read the package name without an activity reference. It is empty before
     * onCreate.
     */
    public static String getPackageNameStatic() {
        if (null != PurchaseActivity._instance) {
            return _instance.getPackageName();
        }
        return "";
    }

    /**
     * The certification and player-event calls run directly on the caller's thread, not through
     * the Handler. They do nothing while the purchase controller is null.
     */
    public void _getCertificationInfo(String jsonData) {
        if (null != this._iapController) {
            this._iapController.getCertificationInfo(jsonData);
        }
    }
    public void _checkCertification(String jsonData) {
        if (null != this._iapController) {
            this._iapController.checkCertification(jsonData);
        }
    }

    public static void getCertificationInfo(String jsonData) {
        if (null != PurchaseActivity._instance) {
            PurchaseActivity._instance._getCertificationInfo(jsonData);
        }
    }

    public static void checkCertification(String jsonData) {
        if (null != PurchaseActivity._instance) {
            PurchaseActivity._instance._checkCertification(jsonData);
        }
    }

    private void _submitPlayerEvent(String jsonData) {
        if (null != this._iapController) {
            this._iapController.submitPlayerEvent(jsonData);
        }
    }

    public static void submitPlayerEvent(String jsonData) {
        if (null != PurchaseActivity._instance) {
            PurchaseActivity._instance._submitPlayerEvent(jsonData);
        }
    }

    /**
     * The advertisement controller sees back presses first, and a true result consumes the press.
     * False, a missing controller or any reflective failure falls through to the default handling.
     */
    @Override
    public void onBackPressed() {
        if (null != _advertisementController) {
            try {
                Method method = _adControllerCls.getMethod("onBackPressed");
                boolean result = (Boolean) method.invoke(_advertisementController);
                if (result) {
                    return;
                }
            } catch (Exception e) {
            }
        }

        super.onBackPressed();
    }
}
