/*
 * Runs the game's main Android activity: it sets up full-screen windowing, analytics and push
 * registration, then takes the user through a timed splash, a privacy consent dialog and a
 * phone-state permission check before telling native code that startup may continue. Control
 * passes through delayed Handler posts: showSplash, then showHealthGameAdviceLin, then hideSplash,
 * which may open showPrivacyDialog. The consent and permission paths end in
 * nativePermissionCheckSuccess, queued on the GL thread. The privacy choice is kept in the
 * privacy_preferences file, and _privacyDialog with _privacyDialogShow track the open dialog so
 * onConfigurationChanged can rebuild it. Push clients, purchase wrappers and a game-center SDK are
 * reached by reflection, so a build without them still runs.
 */
package com.branozo.monsters;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.branozo.onesdk.bi.BIManager;
import com.branozo.onesdk.utils.AndroidUtil;
import com.branozo.onesdk.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Properties;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Overrides onCreateView to supply the Cocos2dx GL surface. Every onClick and Handler callback
 * here runs on the UI thread, while native startup calls are queued onto the GL thread.
 */
public class GameActivity extends PurchaseActivity {

    /**
     * Root of the inflated splash_activity layout, added over the game view by showSplash; it is
     * null until then, and hideSplash does nothing while it is null.
     */
    protected View splashView = null;
    /**
     * Start, in milliseconds, of the minimum-display window used by hideSplash; 0 means not
     * started yet, and either showHealthGameAdviceLin or hideSplash fills it in.
     */
    protected  long splashShowTime = 0L;

    /**
     * Set once tryRequestPermissions has run, so accepting the privacy dialog afterwards does not
     * start a second request and goes straight to nativePermissionCheckSuccess.
     */
    protected Boolean requestingPermission = false;

    /**
     * Created in onCreate on the UI thread, so every postDelayed runnable here runs on that thread
     * and may touch views.
     */
    protected Handler _handler;

    /**
     * Set in onCreate and never cleared; getInstance returns null before the first onCreate.
     */
    private static GameActivity _instance;

    /**
     * Static, so it keeps its value for the life of the process; once hideSplash has run, the
     * advice timer in showHealthGameAdviceLin will not call it again.
     */
    private static boolean hideActionExecuted = false;

    // app package name
    private String _packageName = null;

    /**
     * Opened on privacy_preferences in onCreate; holds the agree_privacy flag that is read at
     * startup and again in hideSplash.
     */
    private SharedPreferences _sharedPreferences = null;

    public static final String PRIVACY_SHARED_PREFS = "privacy_preferences";
    public static final String PRIVACY_SHARED_KEY = "agree_privacy";

    public static GameActivity getInstance() {
        return _instance;
    }

    /**
     * Full-screen channel_splash image, shown for the first 1500 ms when that drawable exists in
     * the build.
     */
    private ImageView _imageView;

    /**
     * Becomes true after the first storage permission result, which lets
     * tryGetExternalStoragePermission tell a first request apart from a refusal that offers no
     * rationale.
     */
    private Boolean requestingStoragePermission = false;

    /**
     * Request codes: 1001 for the phone-state prompt, 1002 for the settings screen opened after a
     * blocked prompt, and 1003 for storage, used both as a permission request and as a settings
     * screen.
     */
    private final static int BASE_PERMISSION_REQUEST = 1001;
    private final static int SETTING_PERMISSION_REQUEST = 1002;
    private final static int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1003;

    /**
     * The privacy dialog currently showing and which kind it is; clearPrivacyDialog resets both
     * whenever a dialog closes.
     */
    private AlertDialog _privacyDialog;
    private DialogTpye _privacyDialogShow;

    /**
     * Two children of splashView: the first splash page and the healthy-gaming advice page that
     * replaces it. The advice page is only looked up for packages other than the one compared in
     * onCreate.
     */
    private LinearLayout splashLayout, healthyGameAdviceLin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so that static callers reached during startup, such as
        // initOppoSDK, find this instance.
        _instance = this;
        _handler = new Handler();
        GooglePlatformInterface.getInstance(this).onCreate(this);
        // store package name
        _packageName = getPackageName();
        // Starts with no privacy dialog tracked, so a configuration change before any dialog opens
        // does nothing.
        _privacyDialogShow = DialogTpye.Nothing;
        _privacyDialog = null;

        _sharedPreferences = getSharedPreferences(PRIVACY_SHARED_PREFS, MODE_PRIVATE);

        // BIManager is set up here so the session logging in onResume works on an initialised
        // instance.
        initBIManager();

        // The launch intent goes through the same path as later intents, so a notification extra
        // or data URI that started the app also reaches native code.
        onNewIntent(getIntent());

        // Immersive sticky full screen: the navigation and status bars are hidden and only
        // reappear briefly after a swipe.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {

            Window window = this.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            // The cutout field is looked up by reflection and any exception is swallowed, so where
            // the field is missing this step is skipped and the remaining flags still apply.
            try {
                // let the window draw into the display cutout area
                Field attr = WindowManager.LayoutParams.class.getDeclaredField("layoutInDisplayCutoutMode");
                attr.set(attributes, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            } catch (Exception e) {
            }
            // The attributes must be written back for the visibility and cutout changes to take
            // effect; the translucent flags then let content draw under the system bars.
            window.setAttributes(attributes);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // Returns 0 when the build has no channel_splash drawable, which selects the branch that
        // skips the image.
        int splash_image = getResources().getIdentifier("channel_splash", "drawable",
                getPackageName());

        if (splash_image != 0) {
            this._imageView = new ImageView(this);

            this._imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            this._imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            final FrameLayout.LayoutParams framelayout_params =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            this.addContentView(this._imageView, framelayout_params);
            this._imageView.setImageResource(splash_image);

            // showSplash adds its layout before the image is hidden in the same runnable, so one
            // of the two always covers the screen; the image adds 1500 ms to the total splash
            // time.
            _handler.postDelayed(new Runnable() {
                public void run() {
                    showSplash();

                    _imageView.setVisibility(View.GONE);
                }
            }, 1500);
        } else {
            showSplash();
        }

        // For the package compared here, privacy counts as agreed without reading preferences.
        // Every other package needs agree_privacy stored as true, and it defaults to false.
        boolean agreePrivay = true;
        if ( !"com.branozo.munchkin".equals(_packageName) ) {
            agreePrivay = _sharedPreferences.getBoolean(PRIVACY_SHARED_KEY, false);
        }

        // Returning users who already agreed skip the dialogs and signal native code at once;
        // queueEvent makes the native call run on the renderer thread instead of the UI thread.
        if ( allPermissionAccepted() && agreePrivay ) {
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                public void run() {
                    Log.i(GameActivity.this.getLocalClassName(), "nativePermissionCheckSuccess 1");
                    nativePermissionCheckSuccess();
                }
            });
        }

        //  oppo 在init的时候执行了
        if ( !"com.mf.monsterblast.nearme.gamecenter".equals(_packageName) ) {
            // registerOemPush registers at most one OEM push client, chosen by which manager class
            // is present.
            registerOemPush();
        }

        // XG push registers only on API 27 (O_MR1) or lower and never for the two packages listed.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1 && !getPackageName().equals("com.mf.monsterblast.tencent") && !getPackageName().equals("com.tencent.tmgp.monsterblastml")) {
            registerXGPush();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both onStart and onStop are forwarded to the GooglePlatformInterface singleton that was
        // set up in onCreate.
        GooglePlatformInterface.getInstance(this).onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        GooglePlatformInterface.getInstance(this).onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Session logging brackets the time in the foreground: true on resume and false on pause,
        // with the pause recorded before super.onPause.
        BIManager.getInstance().recordSessionLog(true);
    }

    @Override
    protected void onPause() {
        BIManager.getInstance().recordSessionLog(false);
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Native code is told the orientation first; portrait and undefined orientations both pass
        // false.
        PlatformInterface.nativeRotate(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);

        // An open privacy dialog is dismissed and built again so its layouts are inflated for the
        // new configuration. clearPrivacyDialog runs before the reshow, and the show method then
        // records fresh state.
        if ( this._privacyDialog != null ) {
            if ( this._privacyDialogShow == DialogTpye.PrivacyMain ) {
                this._privacyDialog.cancel();
                clearPrivacyDialog();
                showPrivacyDialog();
            }
            else if ( this._privacyDialogShow == DialogTpye.PrivacyTips ) {
                this._privacyDialog.cancel();
                clearPrivacyDialog();
                showPrivacyTipsDialog();
            }
        }
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView view = new Cocos2dxGLSurfaceView(this);
        // GameActivity should implement GLSurfaceViewWrapper#setEGLChooser, hard code here for convenience.
        view.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        // The chooser set above asks for 5-6-5 RGB with no alpha, a 16-bit depth buffer and an
        // 8-bit stencil buffer.
        return view;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // After the phone-state prompt the check runs again with the description dialog enabled,
        // whatever the result: a grant leads to nativePermissionCheckSuccess, and a refusal shows
        // the explanation again.
        if (requestCode == BASE_PERMISSION_REQUEST) {
            this.tryRequestPermissions(true);
        }

        if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
            // Marks that a storage request has completed at least once. An empty grantResults
            // array, as from a cancelled request, is reported as false.
            requestingStoragePermission = true;
            PlatformInterface.requestExternalStoragePermissionCallback(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }

        // The superclass still receives every result after the local handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        try {
            // notifyType must parse as an integer; a non-numeric value throws
            // NumberFormatException, which is caught and logged so the data URI below is still
            // handled.
            Bundle bunde = intent.getExtras();
            if (bunde != null && !TextUtils.isEmpty(bunde.getString("notifyType"))) {
                PlatformInterface.nativeSetWorkId(Integer.parseInt(bunde.getString("notifyType")));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Any data URI, such as a deep link, is passed to native code as a string.
        Uri uri = intent.getData();
        if (uri != null) {
            PlatformInterface.nativeHandleOpenUrl(uri.toString());
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is offered to both handlers before the settings check below.
        PlatformInterface.uninstallCallback(requestCode, resultCode);
        GooglePlatformInterface.getInstance(this).onActivityResult(requestCode, resultCode, data);
        // Back from the app's settings page, the permission check runs again.
        if (requestCode == SETTING_PERMISSION_REQUEST) {
            this.tryRequestPermissions(true);
        }
    }

    private void initBIManager() {
        // If the asset is missing or unreadable, the IOException is logged and properties stays
        // empty, so each getProperty below passes null to init.
        Properties properties = new Properties();
        AssetManager am = this.getAssets();
        if (am != null) {
            try (InputStream in = am.open("onesdk.properties")) {
                properties.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The arguments follow the asset keys; the native platform id is sent as its decimal
        // string, so 3 becomes "3".
        BIManager.getInstance().init(this,
                properties.getProperty("token"),
                String.valueOf(PlatformInterface.nativeCurrentPlatform()),
                properties.getProperty("region"),
                properties.getProperty("httpsUrl"),
                properties.getProperty("ipUrls"),
                properties.getProperty("biPath"),
                properties.getProperty("ssoGameToken"),
                properties.getProperty("strictPrivacyMode"),
                1);

        // The user id and level are read from native code once, at startup, and stored as strings
        // under the onesdk.game keys.
        BIManager.getInstance().setStringForKey("onesdk.game.uid",
                PlatformInterface.nativeGetUserId());
        BIManager.getInstance().setStringForKey("onesdk.game.level",
                String.valueOf(PlatformInterface.nativeGetUserLevel()));
    }

    static final String HuaweiPushClsName = "com.mf.monsterblast.huawei.HuaweiPushManager";
    static final String OppoPushClsName = "com.mf.monsterblast.nearme.gamecenter.OppoPushManager";
    /**
     * Checks the first manager class and falls back to the second only when the first is absent,
     * so at most one static registerPush is invoked. The first gets this activity, the second the
     * application context, and reflection failures are logged and ignored.
     */
    private void registerOemPush() {
        if (Utils.hasClass(HuaweiPushClsName)) {
            try {
                Class<?> cls = Class.forName(HuaweiPushClsName);
                Method method = cls.getMethod("registerPush", Context.class );
                method.invoke(null, this);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (Utils.hasClass(OppoPushClsName)) {
            try {
                Class<?> cls = Class.forName(OppoPushClsName);
                Method method = cls.getMethod("registerPush", Context.class);
                method.invoke(null, getApplicationContext());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    static final String MIPushClientClsName = "com.xiaomi.mipush.sdk.MiPushClient";
    static final String XGPushConfigClsName = "com.tencent.android.tpush.XGPushConfig";
    static final String XGPushManagerClsName = "com.tencent.android.tpush.XGPushManager";
    static final String XGPushCallbackClsName = "com.tencent.android.tpush.XGIOperateCallback";
    /**
     * Two independent steps: extra configuration when the package name ends in .mi, then
     * registration with a callback proxy. Each step checks for its class first and logs any
     * reflection failure.
     */
    private void registerXGPush() {
        if (Utils.hasClass(XGPushConfigClsName)) {
            try {
                if (getPackageName().endsWith(".mi")) {
                    Class<?> cls = Class.forName(XGPushConfigClsName);
                    cls.getMethod("enableOtherPush", Context.class, boolean.class).invoke(null, getApplicationContext(), true);
                    cls.getMethod("setMiPushAppId", Context.class, String.class).invoke(null, getApplicationContext(), "YOUR_MI_PUSH_APP_ID");
                    cls.getMethod("setMiPushAppKey", Context.class, String.class).invoke(null, getApplicationContext(), "YOUR_MI_PUSH_APP_KEY");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (Utils.hasClass(XGPushManagerClsName)) {
            try {
                Class<?> cls = Class.forName(XGPushManagerClsName);
                Class<?> callbackCls = Class.forName(XGPushCallbackClsName);
                // With no compile-time reference to the callback interface, a dynamic Proxy
                // implements it, and the handler receives every call made on that proxy.
                Object callback = Proxy.newProxyInstance(
                        callbackCls.getClassLoader(),
                        new Class<?>[]{callbackCls},
                        new InvocationHandler() {
                            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                // onSuccess stores args[0] as the token under xg_push_token;
                                // onFail reads the error code from args[1] and the message from
                                // args[2] and only logs them.
                                if (method.getName().equals("onSuccess")) {
                                    String token = (String)args[0];
                                    Log.w("Monster", String.format("regiest xg push success: token=%s", token));
                                    Cocos2dxHelper.setStringForKey("xg_push_token", token);
                                }
                                else if (method.getName().equals("onFail")) {
                                    int errCode = (int)args[1];
                                    String msg = (String)args[2];
                                    Log.w("Monster", String.format("regiest xg push failed: errCode=%d, msg=%s", errCode, msg));
                                }
                                // Runs after any callback method, success or failure, and stores
                                // the MiPushClient registration id under oem_push_token whenever
                                // that class exists.
                                if (Utils.hasClass(MIPushClientClsName)) {
                                    Class<?> miCls = Class.forName(MIPushClientClsName);
                                    String regId = (String) miCls.getMethod("getRegId", Context.class).invoke(null, GameActivity.this);
                                    Log.i("Monster", "regiest mi push token:" + regId);
                                    Cocos2dxHelper.setStringForKey("oem_push_token", regId);
                                }

                                return null;
                            }
                        }
                );

                // The static registerPush receives this activity and the proxy; the outcome
                // arrives later through the handler above.
                cls.getMethod("registerPush", Context.class, callbackCls).invoke(null, this, callback);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds the splash_activity layout over the game and starts the splash timers; it is called
     * either directly from onCreate or after the channel image.
     */
    protected void showSplash() {

        // The layout and view ids are resolved by name at run time instead of through R constants.
        String pkName = this.getPackageName();
        int layout_resource = this.getResources().getIdentifier("splash_activity", "layout", pkName);
        this.splashView = LayoutInflater.from(this.getContext()).inflate(layout_resource, null);

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

        int splashLayoutId = LoadResourceUtil.getInstance().getId(this, "id_splash_layout");
        splashLayout = this.splashView.findViewById(splashLayoutId);
        // The first page starts visible and the advice page hidden, so the 2500 ms timer below
        // controls when they swap.
        splashLayout.setVisibility(View.VISIBLE);

        if ( !"com.branozo.munchkin".equals(_packageName) ) {
            int healthLayoutId = LoadResourceUtil.getInstance().getId(this, "healthy_game_advice_lin");
            healthyGameAdviceLin = this.splashView.findViewById(healthLayoutId);
            healthyGameAdviceLin.setVisibility(View.GONE);
        }
        
        // Added over the existing content with full-screen params, so it covers the game view
        // until hideSplash sets it to GONE.
        this.addContentView(this.splashView, params);

        // After 2500 ms, other packages move to the advice page. The compared package hides the
        // splash directly, which then takes the full 3000 ms minimum because splashShowTime is
        // still 0.
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ( !"com.branozo.munchkin".equals(_packageName)) {
                    showHealthGameAdviceLin();
                }
                else {
                    hideSplash();
                }
            }
        }, 2500);

    }

    /**
     * Public, so it can be called from elsewhere; it only schedules the hide while splashView
     * exists and is not already GONE.
     */
    public void hideSplash() {
        hideActionExecuted = true;
        if ((this.splashView != null) && (this.splashView.getVisibility() != View.GONE)) {
            // Starts the minimum-display window here if showHealthGameAdviceLin has not already
            // done so.
            if (this.splashShowTime == 0L) {
                this.splashShowTime = System.currentTimeMillis();
            }
            // Time left of a 3000 ms minimum, floored at 0. Hidden 2000 ms after the advice page
            // appeared, elapsed is 2000 and delay is 1000; after 4000 ms the delay is 0.
            long delay = Math.max(3000L - (System.currentTimeMillis() - this.splashShowTime), 0L);

            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    splashView.setVisibility(View.GONE);

                    // Other packages then check consent and permissions and open the privacy
                    // dialog if either is missing; the compared package never sees it.
                    if ( !"com.branozo.munchkin".equals(_packageName) ) {
                        // query pravicy dialog agree situation
                        boolean agreePrivay = _sharedPreferences.getBoolean(PRIVACY_SHARED_KEY, false);
                        boolean permissionAccepted = allPermissionAccepted();
                        if (!permissionAccepted || !agreePrivay) {
                            showPrivacyDialog();
                        }
                    }
                }
            }, delay);
        }
    }

    /**
     * Swaps the first splash page for the advice page and schedules hideSplash 2000 ms later.
     */
    private void showHealthGameAdviceLin() {
        if ( !"com.branozo.munchkin".equals(_packageName)) {
            // The 3000 ms minimum in hideSplash is measured from this swap.
            splashShowTime = System.currentTimeMillis();
            splashLayout.setVisibility(View.GONE);
            healthyGameAdviceLin.setVisibility(View.VISIBLE);
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skipped if hideSplash has already run, so the hide is not scheduled twice
                    // from here.
                    if ( !hideActionExecuted ) {
                        hideSplash();
                    }
                }
            }, 2000);
        }
    }

    /**
     * success is true when READ_PHONE_STATE is not granted, meaning a request is still needed. The
     * package listed here skips the check and always counts as done.
     */
    protected void tryRequestPermissions(Boolean showDescription) {
        // Recorded first, so the privacy dialog's accept button no longer starts a new request.
        this.requestingPermission = true;
        Boolean success = false;
        Boolean showRequestTips = false;

        if (!"com.mf.monsterblast.huawei".equals(getPackageName())) {
            if (AndroidUtil.checkSelfPermission4ContextCompat(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            {
                success = true;
                // set true in order to add alert dialog to notify user to settings permission
                if (!AndroidUtil.shouldShowRequestPermissionRationale4ActivityCompat(this, Manifest.permission.READ_PHONE_STATE)) {
                    showRequestTips = true;
                }
            }
        }

        // With showDescription false, the system prompt opens directly with code 1001. With true,
        // the explanation dialog comes first and is told whether further prompts are blocked. A
        // granted permission goes straight to native code on the GL thread.
        if ( success ) {
            if (!showDescription) {
                AndroidUtil.requestPermissions4ActivityCompat(this, new String[]{Manifest.permission.READ_PHONE_STATE}, BASE_PERMISSION_REQUEST);
            }
            else {
                showPermissionDescriptionDialog(Manifest.permission.READ_PHONE_STATE, showRequestTips);
            }
        }
        else {
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                public void run() {
                    Log.i(GameActivity.this.getLocalClassName(), "nativePermissionCheckSuccess 3");
                    nativePermissionCheckSuccess();
                }
            });
        }
    }

    /**
     * The message is built as title, newline, content and a blank line from phone-permission
     * strings looked up by name. The dialog cannot be cancelled, so the user must pick a button.
     */
    private void showPermissionDescriptionDialog(String permission, Boolean userForbidPermissionRequest) {

        Resources rs = this.getResources();
        int alertTitleId = rs.getIdentifier("permission_alert_title", "string", this.getPackageName());
        String alertTitle = this.getString(alertTitleId);

        // buttons
        int alertYesButtonId = rs.getIdentifier("permission_alert_yes_button", "string", this.getPackageName());
        String alertYesButtonStr = this.getString(alertYesButtonId);
        int alertNoButtonId = rs.getIdentifier("permission_alert_no_button", "string", this.getPackageName());
        String alertNoButtonStr = this.getString(alertNoButtonId);

        String alertMsg = "";

        // title
        int alertMsgId = rs.getIdentifier("permission_alert_msg_title_phone", "string", this.getPackageName());
        alertMsg += this.getString(alertMsgId);
        alertMsg += "\n";
        // content
        int alertMsgContentId = rs.getIdentifier("permission_alert_msg_content_phone", "string", this.getPackageName());
        alertMsg += this.getString(alertMsgContentId);
        alertMsg += "\n\n";

        // dialog
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When prompts are blocked, the system dialog would not appear, so the user is
                // sent to the settings dialog; otherwise tryRequestPermissions(false) opens the
                // system prompt.
                if (userForbidPermissionRequest) {
                    showPermissionSettingDialog();
                }
                else {
                    tryRequestPermissions(false);
                }
            }
        };

        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Refusing ends the game after a toast.
                notifyAndExitGame("exit_game_toast");
            }
        };

        new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(alertTitle)
                .setMessage(alertMsg)
                .setPositiveButton(alertYesButtonStr, positiveListener)
                .setNegativeButton(alertNoButtonStr, negativeListener).setCancelable(false).show();
    }

    /**
     * Same shape as the description dialog, using the setting_alert strings.
     */
    private void showPermissionSettingDialog() {
        Resources res = this.getResources();

        int titleId = res.getIdentifier("setting_alert_title", "string", this.getPackageName());
        String title = this.getString(titleId);

        int msgId = res.getIdentifier("setting_alert_msg", "string", this.getPackageName());
        String msg = this.getString(msgId);

        int yesId = res.getIdentifier("setting_alert_yes_button", "string", this.getPackageName());
        String yesButton = this.getString(yesId);

        int noId = res.getIdentifier("setting_alert_no_button", "string", this.getPackageName());
        String noButton = this.getString(noId);

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                String packageName = getPackageName();
                intent.setData(Uri.parse("package:" + packageName));
                // Request code 1002 makes onActivityResult run the permission check again when the
                // user returns.
                startActivityForResult(intent, SETTING_PERMISSION_REQUEST);
            }
        };

        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyAndExitGame("exit_game_toast");
            }
        };

        new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(yesButton, positiveListener)
                .setNegativeButton(noButton, negativeListener).setCancelable(false).show();
    }

    /**
     * toastStr names a string resource, not the text itself; the 2000 ms delay gives the short
     * toast time to show before AndroidUtil.quit.
     */
    private void notifyAndExitGame(String toastStr) {
        Resources res = this.getResources();
        int resId = res.getIdentifier(toastStr, "string", this.getPackageName());
        String toastMsg = this.getString(resId);

        Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AndroidUtil.quit(GameActivity.this);
            }
        }, 2000);
    }

    /**
     * Does nothing below API 23 (M) or when access is already granted. After one result has
     * arrived and no rationale is offered, the settings dialog is shown; otherwise the system
     * prompt opens with code 1003, and its result goes to PlatformInterface.
     */
    public void tryGetExternalStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkExternalStoragePermission()) {
            if (requestingStoragePermission && !AndroidUtil.shouldShowRequestPermissionRationale4ActivityCompat(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionExternalStoragenDialog();
            } else {
                AndroidUtil.requestPermissions4ActivityCompat(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
            }
        }
    }

    public boolean checkExternalStoragePermission() {
        if (AndroidUtil.checkSelfPermission4ContextCompat(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * Explains the storage need; the yes button opens this app's settings page.
     */
    private void showPermissionExternalStoragenDialog() {
        Resources res = this.getResources();

        int titleId = res.getIdentifier("permission_alert_msg_title_external_storage", "string", this.getPackageName());
        String title = this.getString(titleId);

        int msgId = res.getIdentifier("permission_alert_msg_content_external_storage", "string", this.getPackageName());
        String msg = this.getString(msgId);

        int yesId = res.getIdentifier("setting_alert_yes_button", "string", this.getPackageName());
        String yesButton = this.getString(yesId);

        int noId = res.getIdentifier("setting_alert_no_button", "string", this.getPackageName());
        String noButton = this.getString(noId);

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                String packageName = getPackageName();
                intent.setData(Uri.parse("package:" + packageName));
                // Code 1003 is passed to PlatformInterface.uninstallCallback and
                // GooglePlatformInterface when the settings screen returns.
                startActivityForResult(intent, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
            }
        };

        new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(yesButton, positiveListener)
                .setNegativeButton(noButton, null).setCancelable(false).show();
    }

    /**
     * Returns true here; because it is protected, a subclass can override it. With true, startup
     * depends only on privacy consent, and the accept button always takes the native-success
     * branch.
     */
    protected boolean allPermissionAccepted() {
        return true;
    }

    /**
     * Implemented in native code. Every call here is queued through
     * Cocos2dxGLSurfaceView.queueEvent, and log tags 1 to 3 tell the startup, accept-button and
     * permission paths apart.
     */
    private native void nativePermissionCheckSuccess();

    /**
     * Builds the consent dialog from named layouts: a custom title, a body whose dialog_html_text
     * view shows the policy links as clickable spans, and two buttons. LinkMovementMethod is
     * needed for the spans to receive taps.
     */
    protected void showPrivacyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        Resources rs = this.getResources();
        int dialogTitle = rs.getIdentifier("dialog_title_layout", "layout", this._packageName);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialog_title_view = inflater.inflate(dialogTitle, null);
        builder.setCustomTitle(dialog_title_view);

        int layout = rs.getIdentifier("yin_si_dialog_layout", "layout", this._packageName);
        inflater = LayoutInflater.from(this);
        View view = inflater.inflate(layout, null);

        int dialogHtmlTextId = rs.getIdentifier("dialog_html_text", "id", this._packageName);

        TextView dialogHtmlText = view.findViewById(dialogHtmlTextId);
        dialogHtmlText.setMovementMethod(LinkMovementMethod.getInstance());
        dialogHtmlText.setText(setTextLinkOpenByWebView(getPrivacyUrlContent(this._packageName)));

        builder.setView(view);
        builder.setCancelable(false);

        // The state recorded here lets onConfigurationChanged rebuild this dialog after a
        // rotation.
        final AlertDialog dialog = builder.show();
        this._privacyDialog = dialog;
        this._privacyDialogShow = DialogTpye.PrivacyMain;

        if (dialog != null) {
            int positiveButtonId = rs.getIdentifier("positive_button_ysbh", "id", this._packageName);
            int negtiveButtonId = rs.getIdentifier("negtive_button_ysbh", "id", this._packageName);
            Button positveButton = dialog.findViewById(positiveButtonId);
            Button negtiveButton = dialog.findViewById(negtiveButtonId);
            positveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                    clearPrivacyDialog();

                    // commit writes synchronously, so the flag is stored before native startup
                    // continues, and the next launch skips the dialog.
                    SharedPreferences.Editor editor = _sharedPreferences.edit();
                    editor.putBoolean(PRIVACY_SHARED_KEY, true);
                    editor.commit();

                    // A request is only started if none has run yet and permissions are missing;
                    // otherwise startup continues in native code.
                    if (!requestingPermission && !allPermissionAccepted()) {
                        tryRequestPermissions(true);
                    }
                    else {
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            public void run() {
                                Log.i(GameActivity.this.getLocalClassName(), "nativePermissionCheckSuccess 2");
                                nativePermissionCheckSuccess();
                            }
                        });
                    }
                }
            });
            negtiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Refusal is recorded as privacy_deny = 1 in Cocos2dxPrefsFile, a file
                    // separate from privacy_preferences, and agree_privacy stays unset.
                    SharedPreferences preferences = getSharedPreferences("Cocos2dxPrefsFile", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("privacy_deny", 1);
                    editor.commit();
                    dialog.cancel();
                    clearPrivacyDialog();

                    showPrivacyTipsDialog();
                }
            });
        }
    }

    /**
     * Second-chance dialog after consent is refused: its accept button reopens the main privacy
     * dialog, and its refuse button exits with the must_need_this_privacy toast. Its state is
     * tracked for rotation the same way as the main dialog.
     */
    protected void showPrivacyTipsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        Resources rs = this.getResources();
        int dialogTitle = rs.getIdentifier("dialog_title_wxts_layout", "layout", this._packageName);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialog_title_view = inflater.inflate(dialogTitle, null);
        builder.setCustomTitle(dialog_title_view);

        int layout = rs.getIdentifier("wen_xin_ti_shi_layout", "layout", this._packageName);
        inflater = LayoutInflater.from(this);
        View view = inflater.inflate(layout, null);
        builder.setView(view);
        builder.setCancelable(false);

        final AlertDialog dialog = builder.show();
        this._privacyDialog = dialog;
        this._privacyDialogShow = DialogTpye.PrivacyTips;

        int positiveButtonWxtsId = rs.getIdentifier("positive_button_wxts", "id", this._packageName);
        int negtiveButtonWxtsId = rs.getIdentifier("negtive_button_wxts", "id", this._packageName);
        Button positveButton = dialog.findViewById(positiveButtonWxtsId);
        Button negtiveButton = dialog.findViewById(negtiveButtonWxtsId);

        positveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                clearPrivacyDialog();

                showPrivacyDialog();
            }
        });

        negtiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                clearPrivacyDialog();
                notifyAndExitGame("must_need_this_privacy");
            }
        });
    }

    /**
     * Called after every dismissal so onConfigurationChanged never rebuilds a dialog that is
     * already gone.
     */
    private void clearPrivacyDialog() {
        this._privacyDialogShow = DialogTpye.Nothing;
        this._privacyDialog = null;
    }

    /**
     * Nothing means no privacy dialog is open; the other two values name which builder
     * onConfigurationChanged must call.
     */
    public enum DialogTpye {
        Nothing,
        PrivacyMain,
        PrivacyTips
    }

    /**
     * Static entry point that does nothing until onCreate has set _instance.
     */
    public static void initOppoSDK() {
        GameActivity instance = GameActivity.getInstance();
        if (instance != null) {
            instance.doOppoInit();
        }
    }

    /**
     * Acts only for the package compared here, which skipped registerOemPush in onCreate.
     * GameCenterSDK.init runs only when the app_secret meta value is non-empty, and each
     * reflection failure is logged and ignored.
     */
    private void doOppoInit() {
        if ("com.mf.monsterblast.nearme.gamecenter".equals(_packageName)) {
            Log.i("GameActivity", "doOppoInit");

            registerOemPush();

            String appSecret = AndroidUtil.getMetaValue(this, "app_secret");
            if (!TextUtils.isEmpty(appSecret)) {
                try {
                    Class<?> cls = Class.forName("com.nearme.game.sdk.GameCenterSDK");
                    Method method = cls.getMethod("init", String.class, Context.class);
                    method.invoke(null, appSecret, this);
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
        }
    }

    //在一条文本中查找所有超链接标签，并用WebView打开链接
    private SpannableStringBuilder setTextLinkOpenByWebView(String text) {
        // Empty input skips parsing and is wrapped as it is.
        if (!TextUtils.isEmpty(text)) {
            Spanned spanned = Html.fromHtml(text);

            //解析html的超链接，然后显示指定的超链接文字
            if (spanned instanceof SpannableStringBuilder) {
                SpannableStringBuilder ssb = (SpannableStringBuilder) spanned;
                // With no links, the parsed text is returned unchanged.
                Object[] spans = ssb.getSpans(0, ssb.length(), URLSpan.class);
                if (spans == null || spans.length == 0) {
                    return ssb;
                }

                for (Object obj : spans) {
                    // The range is read before the URLSpan is removed, because getSpanStart
                    // returns -1 for a span that is no longer attached.
                    int start = ssb.getSpanStart(obj);
                    int end = ssb.getSpanEnd(obj);
                    if (obj instanceof URLSpan) {
                        String url = ((URLSpan) obj).getURL();
                        ssb.removeSpan(obj);
                        // Each link becomes a ClickableSpan over the same range that opens the
                        // captured URL in MFWebViewActivity. INCLUSIVE_EXCLUSIVE extends the span
                        // over text inserted at its start but not at its end.
                        ssb.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                startWebviewActivity(url);
                            }
                        }, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                }
                return ssb;
            }
        }
        // Reached for empty text, or when fromHtml returns another Spanned type; the string is
        // then wrapped without link handling.
        return new SpannableStringBuilder(text);
    }

    //启动webview界面显示
    private void startWebviewActivity(String url) {
        // The URL is passed to the web view activity in the url extra.
        Intent intent = new Intent(this, MFWebViewActivity.class);
        intent.putExtra("url", url);
        this.startActivity(intent);
    }

    /**
     * Starts from a default HTML snippet with three links and swaps in a variant when a purchase
     * wrapper class is present. The wrappers are tested in order, the first one present wins, and
     * only the second link differs between variants.
     */
    public static String getPrivacyUrlContent(String packageName) {
        String privacyUrl = "点击查看<a href=\"https://cdn.game-publisher.example/package/monster/policy/user_agreement.html\">《用户协议》</a>、" +
                "<a href=\"https://cdn.game-publisher.example/package/monster/policy/privacy.html\">《隐私政策》</a>和" +
                "<a href=\"https://cdn.game-publisher.example/package/monster/policy/childrenprivacypolicy.html\">《儿童隐私保护指引》</a>";

        if (Utils.hasClass("com.branozo.onesdk.purchase.IAPOppoWrapper")) {
            privacyUrl = "点击查看<a href=\"https://cdn.game-publisher.example/package/monster/policy/user_agreement.html\">《用户协议》</a>、" +
                    "<a href=\"https://cdn.game-publisher.example/package/monster/policy/privacy_oppo.html\">《隐私政策》</a>和" +
                    "<a href=\"https://cdn.game-publisher.example/package/monster/policy/childrenprivacypolicy.html\">《儿童隐私保护指引》</a>";
        }
        else if (Utils.hasClass("com.branozo.onesdk.purchase.IAPMiWrapper")) {
            privacyUrl = "点击查看<a href=\"https://cdn.game-publisher.example/package/monster/policy/user_agreement.html\">《用户协议》</a>、" +
                    "<a href=\"https://cdn.game-publisher.example/package/monster/policy/privacy_xiaomi.html\">《隐私政策》</a>和" +
                    "<a href=\"https://cdn.game-publisher.example/package/monster/policy/childrenprivacypolicy.html\">《儿童隐私保护指引》</a>";
        }
        else if (Utils.hasClass("com.branozo.onesdk.purchase.IAPQihooWrapper")) {
            privacyUrl = "点击查看<a href=\"https://cdn.game-publisher.example/package/monster/policy/user_agreement.html\">《用户协议》</a>、" +
                    "<a href=\"https://cdn.game-publisher.example/package/monster/policy/privacy_qihoo.html\">《隐私政策》</a>和" +
                    "<a href=\"https://cdn.game-publisher.example/package/monster/policy/childrenprivacypolicy.html\">《儿童隐私保护指引》</a>";
        }
        else if (Utils.hasClass("com.branozo.onesdk.purchase.IAPVivoUnionWrapper")) {
            privacyUrl = "点击查看<a href=\"https://cdn.game-publisher.example/package/monster/policy/user_agreement.html\">《用户协议》</a>、" +
                    "<a href=\"https://cdn.game-publisher.example/package/monster/policy/privacy_vivo.html\">《隐私政策》</a>和" +
                    "<a href=\"https://cdn.game-publisher.example/package/monster/policy/childrenprivacypolicy.html\">《儿童隐私保护指引》</a>";
        }
        else if (Utils.hasClass("com.branozo.onesdk.purchase.IAPBaiduWrapper")) {
            privacyUrl = "点击查看<a href=\"https://cdn.game-publisher.example/package/monster/policy/user_agreement.html\">《用户协议》</a>、" +
                    "<a href=\"https://cdn.game-publisher.example/package/monster/policy/privacy_baidu.html\">《隐私政策》</a>和" +
                    "<a href=\"https://cdn.game-publisher.example/package/monster/policy/childrenprivacypolicy.html\">《儿童隐私保护指引》</a>";
        }
        else if (Utils.hasClass("com.branozo.onesdk.purchase.IAPHuaweiWrapper")) {
            privacyUrl = "点击查看<a href=\"https://cdn.game-publisher.example/package/monster/policy/user_agreement.html\">《用户协议》</a>、" +
                    "<a href=\"https://cdn.game-publisher.example/package/monster/policy/privacy_huawei.html\">《隐私政策》</a>和" +
                    "<a href=\"https://cdn.game-publisher.example/package/monster/policy/childrenprivacypolicy.html\">《儿童隐私保护指引》</a>";
        }
        else if (Utils.hasClass("com.branozo.onesdk.purchase.IAPUcWrapper")) {
            privacyUrl = "点击查看<a href=\"https://cdn.game-publisher.example/package/monster/policy/user_agreement.html\">《用户协议》</a>、" +
                    "<a href=\"https://cdn.game-publisher.example/package/monster/policy/privacy_jiuyou.html\">《隐私政策》</a>和" +
                    "<a href=\"https://cdn.game-publisher.example/package/monster/policy/childrenprivacypolicy.html\">《儿童隐私保护指引》</a>";
        }
        else if (Utils.hasClass("com.branozo.onesdk.purchase.IAPMeizuWrapper")) {
            privacyUrl = "点击查看<a href=\"https://cdn.game-publisher.example/package/monster/policy/user_agreement.html\">《用户协议》</a>、" +
                    "<a href=\"https://cdn.game-publisher.example/package/monster/policy/privacy_meizu.html\">《隐私政策》</a>和" +
                    "<a href=\"https://cdn.game-publisher.example/package/monster/policy/childrenprivacypolicy.html\">《儿童隐私保护指引》</a>";
        }
        else if (Utils.hasClass("com.branozo.onesdk.purchase.IAPSamsungWrapper")) {
            privacyUrl = "点击查看<a href=\"https://cdn.game-publisher.example/package/monster/policy/user_agreement.html\">《用户协议》</a>、" +
                    "<a href=\"https://cdn.game-publisher.example/package/monster/policy/privacy_samsung.html\">《隐私政策》</a>和" +
                    "<a href=\"https://cdn.game-publisher.example/package/monster/policy/childrenprivacypolicy.html\">《儿童隐私保护指引》</a>";
        }
        else if (Utils.hasClass("com.branozo.onesdk.purchase.IAPYsdkWrapper")) {
            privacyUrl = "点击查看<a href=\"https://cdn.game-publisher.example/package/monster/policy/user_agreement.html\">《用户协议》</a>、" +
                    "<a href=\"https://cdn.game-publisher.example/package/monster/policy/privacy_yingyongbao.html\">《隐私政策》</a>和" +
                    "<a href=\"https://cdn.game-publisher.example/package/monster/policy/childrenprivacypolicy.html\">《儿童隐私保护指引》</a>";
        }
        return privacyUrl;
    }

}
