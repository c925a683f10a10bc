/*
 * Gates entry to the game behind a privacy-consent dialog and runtime permission requests, then
 * launches the game activity over a splash layout. onCreate asks the helper which required
 * permissions are still missing; if none are missing and consent is already stored, it goes
 * straight to optional permissions, otherwise it shows the privacy dialog. Accepting stores
 * consent and requests the missing permissions; results come back through the listener, which
 * either exits or continues to the optional-permission step. That step requests the optional
 * permissions once per process, then starts the game activity and finishes this one. Declining
 * consent leads to a tips dialog that either reopens the privacy dialog or exits.
 */
package com.branozo.monsters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.branozo.onesdk.platform.permission.PermissionHelper;
import com.branozo.onesdk.platform.permission.RequestPermissionListener;
import com.branozo.onesdk.utils.AndroidUtil;
import com.branozo.onesdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PermissionSplashActivity extends Activity {

    /**
     * Created in onCreate with this activity and the listener below; permission results and
     * activity results are forwarded to it.
     */
    private PermissionHelper _permissionHelper = null;

    /**
     * Required permissions still missing, as returned by the helper; the accept button reads it to
     * decide whether anything must be requested.
     */
    private  List<String>      _permissionsNeeded;
    private  List<String>      _permissionsUnnecessary;
    private static final int UNNECESSARY_PERMISSION_REQUEST_CODE = 1225;
    /**
     * Static, so it survives this activity being recreated or reopened within the same process;
     * after the first pass, optional permissions are skipped and the game starts directly.
     */
    private static boolean s_bIsFirstDoUnnecessaryPermission = true;

    /**
     * Only assigned at its declaration, so a refusal of required permissions always leads to
     * exitGame.
     */
    private boolean            _bPermissionMustNeeded = true;
    private SharedPreferences  _sharedPreferences = null;
    private String             _packageName = null;

    /**
     * Tracks which dialog is open so a configuration change can rebuild the same one; reset to
     * Nothing by clearPrivacyDialog.
     */
    private GameActivity.DialogTpye   _privacyDialogShow;
    private AlertDialog _privacyDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _packageName = getPackageName();
        _privacyDialogShow = GameActivity.DialogTpye.Nothing;
        _privacyDialog = null;
        _sharedPreferences = getSharedPreferences("privacy_preferences", MODE_PRIVATE);
        // The immersive and translucent window flags used here were added in API 19, so older
        // devices keep the default window.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            Window window = getWindow();
            WindowManager.LayoutParams layoutParams =  window.getAttributes();
            layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            window.setAttributes(layoutParams);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    , WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );

            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                    , WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION );
        }
        // The splash layout is added before any dialog so it stays visible behind the privacy and
        // permission prompts.
        doSplashLogo();
        _permissionHelper = new PermissionHelper(this, _requestPermissionListener);
        _permissionsNeeded = new ArrayList<String>();

        if( !"com.mf.monsterblast.vivo".equals(_packageName) ) {
            Utils.hasClass("com.branozo.onesdk.purchase.IAPUcWrapper");
        }
        _permissionsNeeded = _permissionHelper.checkPermission(_permissionsNeeded);

        // Both conditions are needed to skip the dialog: consent stored by an earlier accept, and
        // no required permission left to request.
        if( _permissionsNeeded.size() == 0 && _sharedPreferences.getBoolean("agree_privacy", false)) {
            doUnnecessaryPermissions();
        } else {
            showPrivacyDialog();
        }

    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged( newConfig);
        // A configuration change cancels the open dialog and builds it again. This inflates its
        // layouts anew, and the tracked type decides whether the main or the tips dialog comes
        // back.
        if( _privacyDialog != null ) {
            if (_privacyDialogShow == GameActivity.DialogTpye.PrivacyMain) {
                _privacyDialog.cancel();
                clearPrivacyDialog();
                showPrivacyDialog();
            } else if (_privacyDialogShow == GameActivity.DialogTpye.PrivacyTips) {
                _privacyDialog.cancel();
                clearPrivacyDialog();
                showPrivacyTipsDialog();
            }
        }
    }


    protected void doSplashLogo() {
        // The layout is looked up by name at run time; getIdentifier returns 0 when no resource of
        // that name and type exists in the package.
        int nSplashLayoutId = getResources().getIdentifier("splash_activity", "layout", getPackageName());
        View contentViewSplash = LayoutInflater.from(this).inflate(nSplashLayoutId, null);
        this.addContentView(contentViewSplash, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private RequestPermissionListener _requestPermissionListener = new RequestPermissionListener() {
        @Override
        public void requestComplete(int id, String additionalInfo) {
            switch (id) {
                case PermissionHelper.CODE_REFUSED:
                    // With the required flag fixed at true, refusal shows the permission message
                    // and kills the process after the delay.
                    if (_bPermissionMustNeeded) {
                        exitGame(false);
                    } else {
                        doUnnecessaryPermissions();
                    }
                    break;
                case PermissionHelper.CODE_GRANTED:
                    doUnnecessaryPermissions();
                    break;
                case PermissionHelper.CODE_BACK_FROM_SETTING:
                    // 再次检查是否有未授权的权限，有则再次申请
                    _permissionsNeeded = _permissionHelper.checkPermission(_permissionsNeeded);
                    _permissionHelper.requestPermission(_permissionsNeeded);
                    break;
                default:
                    break;
            }
        }
    };

    private void doUnnecessaryPermissions() {
        // Later calls in the same process go straight to the game without re-prompting for
        // optional permissions.
        if( !s_bIsFirstDoUnnecessaryPermission ) {
            startGameActivity();
            return;
        }
        s_bIsFirstDoUnnecessaryPermission = false;
        _permissionsUnnecessary = new ArrayList<String>();
        if( "com.mf.monsterblast.mob".equals(this.getPackageName()) ) {
            Utils.hasClass("com.branozo.onesdk.purchase.IAPSamsungWrapper");
        }
        _permissionsUnnecessary = _permissionHelper.checkPermission(_permissionsUnnecessary);
        if( _permissionsUnnecessary.size() == 0 ) {
            startGameActivity();
        } else {
            // Requested under UNNECESSARY_PERMISSION_REQUEST_CODE so onRequestPermissionsResult
            // can tell this request apart and start the game whatever the user chose.
            AndroidUtil.requestPermissions4ActivityCompat(this,
                    _permissionsUnnecessary.toArray(new String[_permissionsUnnecessary.size()]),
                    UNNECESSARY_PERMISSION_REQUEST_CODE );

        }
    }


    protected void startGameActivity() {

        String packageName = getPackageName();
        Class<?> gameClass = GameActivity.class;
        // The game class defaults to GameActivity and is replaced only when the alternate class
        // name both passes hasClass and loads. A load failure is printed and falls back to the
        // default.
        if ( Utils.hasClass("com.mf.monsterblast.vivo.VivoGameActivity") )
            try {
                gameClass = Class.forName("com.mf.monsterblast.vivo.VivoGameActivity");
            } catch (Exception e) {
                e.printStackTrace();
            }
        Intent intent = new Intent(PermissionSplashActivity.this, gameClass);
        // Extras from the intent that launched this activity are copied over, so launch data
        // reaches the game.
        if( getIntent() != null && getIntent().getExtras() != null ) {
            intent.putExtras(getIntent());
        }
        PermissionSplashActivity.this.startActivity(intent);
        PermissionSplashActivity.this.overridePendingTransition(getResources().getIdentifier("alphain", "anim", packageName),
                getResources().getIdentifier("alphaout", "anim", packageName));
        // Finishing removes the splash from the back stack, so pressing back in the game does not
        // return here.
        PermissionSplashActivity.this.finish();
    }


    //退出游戏
    private void exitGame(final boolean isPrivacy) {
        Resources resources = PermissionSplashActivity.this.getResources();
        String msg = null ;
        if( resources != null ){
            int nId;
            // isPrivacy picks the message: true when the user refused the privacy terms, false
            // when a required permission was refused.
            if( isPrivacy )
                nId = resources.getIdentifier("must_need_this_privacy", "string", PermissionSplashActivity.this.getPackageName());
            else
                nId = resources.getIdentifier("must_need_this_permission", "string", PermissionSplashActivity.this.getPackageName());
            msg = PermissionSplashActivity.this.getString(nId);
        }

        // Falls back to a fixed English message when resources are unavailable.
        Toast.makeText(PermissionSplashActivity.this,
                (msg != null) ? msg : "This game must need this permission!",
                Toast.LENGTH_SHORT ).show();
        // The two-second delay lets the toast be seen before the activity finishes and the process
        // is killed.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                PermissionSplashActivity.this.finish();
                Process.killProcess(Process.myPid());
            }
        }, 2000);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (_permissionHelper != null) {
            _permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Optional permissions never block the game: any result for this request code, granted or
        // denied, starts it.
        if( requestCode == UNNECESSARY_PERMISSION_REQUEST_CODE) {
            startGameActivity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (_permissionHelper != null) {
            // The helper receives activity results, which is how it can report
            // CODE_BACK_FROM_SETTING after the user visits the settings screen.
            _permissionHelper.onActivityResult(requestCode, resultCode, data);
        }
    }



    protected void showPrivacyDialog() {
        Resources resources = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        int nTitleLayoutId = resources.getIdentifier("dialog_title_layout", "layout", _packageName );
        View contentViewTitle = LayoutInflater.from(this).inflate(nTitleLayoutId, null);
        builder.setCustomTitle(contentViewTitle);

        View contentView = LayoutInflater.from(this).inflate(resources.getIdentifier("yin_si_dialog_layout", "layout", _packageName), null);
        TextView htmlText = contentView.findViewById(resources.getIdentifier("dialog_html_text", "id", _packageName));
        htmlText.setMovementMethod(LinkMovementMethod.getInstance());
        // The privacy text is HTML; its links are rewritten by setTextLinkOpenByWebView so they
        // open inside the app instead of an external browser.
        String privacy_url_content = GameActivity.getPrivacyUrlContent(_packageName);
        htmlText.setText(setTextLinkOpenByWebView(privacy_url_content));

        builder.setView(contentView);
        // Not cancelable, so back or an outside tap cannot dismiss it; only the two buttons leave
        // this dialog.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.show();
        _privacyDialog = dialog;
        // Recorded right after show so a configuration change knows to rebuild this dialog.
        _privacyDialogShow = GameActivity.DialogTpye.PrivacyMain;
        if (dialog != null) {
            Button yesBtn = dialog.findViewById(resources.getIdentifier("positive_button_ysbh", "id", _packageName));
            Button noBtn = dialog.findViewById(resources.getIdentifier("negtive_button_ysbh", "id", _packageName));
            yesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    clearPrivacyDialog();
                    // commit writes synchronously, so the stored consent is in place before the
                    // permission request or game launch that follows.
                    SharedPreferences.Editor editor = _sharedPreferences.edit();
                    editor.putBoolean("agree_privacy", true);
                    editor.commit();

                    // _permissionsNeeded is the list checked in onCreate, or rechecked on
                    // CODE_BACK_FROM_SETTING. An empty list skips the request and goes on to the optional
                    // permissions.
                    if( _permissionsNeeded.size() == 0 ) {
                        doUnnecessaryPermissions();
                    } else {
                        if( _permissionHelper != null )
                            _permissionHelper.requestPermission(_permissionsNeeded);
                    }

                }
            });

            noBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The refusal is recorded in a different preferences file from the one holding
                    // agree_privacy, under the key privacy_deny.
                    SharedPreferences settings = PermissionSplashActivity.this.getSharedPreferences("Cocos2dxPrefsFile", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("privacy_deny", 1);
                    editor.commit();
                    dialog.cancel();
                    clearPrivacyDialog();
                    // Declining does not exit at once; the tips dialog gives the user a second
                    // chance to accept.
                    showPrivacyTipsDialog();
                }
            });
        }
    }

    protected void showPrivacyTipsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Resources resources = getResources();

        int nTitleLayoutId = resources.getIdentifier("dialog_title_wxts_layout", "layout", _packageName );
        View contentViewTitle = LayoutInflater.from(this).inflate(nTitleLayoutId, null);
        builder.setCustomTitle(contentViewTitle);

        View contentView = LayoutInflater.from(this).inflate(resources.getIdentifier("wen_xin_ti_shi_layout", "layout", _packageName), null);
        builder.setView(contentView);
        builder.setCancelable(false);

        final AlertDialog dialog = builder.show();
        _privacyDialog = dialog;
        // Marked as PrivacyTips so onConfigurationChanged rebuilds this dialog rather than the
        // main one.
        _privacyDialogShow = GameActivity.DialogTpye.PrivacyTips;
        Button yesBtn = dialog.findViewById(resources.getIdentifier("positive_button_wxts", "id", _packageName));
        Button noBtn = dialog.findViewById(resources.getIdentifier("negtive_button_wxts", "id", _packageName));
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting from the tips dialog returns to the full privacy dialog, where consent
                // is actually recorded.
                dialog.cancel();
                clearPrivacyDialog();
                showPrivacyDialog();
            }
        });
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                clearPrivacyDialog();
                // Declining here exits with the privacy-specific message.
                exitGame(true);
            }
        });
    }

    /**
     * Called after every dialog cancel so later configuration changes do not act on a dismissed
     * dialog.
     */
    private void clearPrivacyDialog() {
        _privacyDialogShow = GameActivity.DialogTpye.Nothing;
        _privacyDialog = null;
    }

    /**
     * Converts HTML into text whose links call startWebviewActivity. For example, an anchor whose
     * visible text is "Privacy" becomes the plain text "Privacy" with a ClickableSpan over 0..7
     * that opens the anchor's href in the in-app web view.
     */
    private SpannableStringBuilder setTextLinkOpenByWebView(String content ) {

        if( !TextUtils.isEmpty(content)) {
            Spanned sp = Html.fromHtml(content);
            // Only a SpannableStringBuilder result is changed in place; any other Spanned type
            // falls through to a plain builder of the raw content, links not converted.
            if( sp instanceof SpannableStringBuilder ) {
                SpannableStringBuilder spanBuilder = (SpannableStringBuilder) sp;
                int length = spanBuilder.length();
                URLSpan[] urlSpans = spanBuilder.getSpans(0, length, URLSpan.class);
                if(urlSpans == null || urlSpans.length == 0) {
                    return spanBuilder;
                }
                for(Object span : urlSpans) {
                    // The bounds are read before removeSpan, because once the span is removed its
                    // start and end can no longer be looked up.
                    int start = spanBuilder.getSpanStart(span);
                    int end = spanBuilder.getSpanEnd(span);
                    if (span instanceof URLSpan) {
                        final String url = ((URLSpan) span).getURL();
                        spanBuilder.removeSpan(span);
                        // INCLUSIVE_EXCLUSIVE lets text inserted at the start of the link join it,
                        // while text inserted at the end does not.
                        spanBuilder.setSpan(
                                new ClickableSpan() {
                                    @Override
                                    public void onClick(View widget) {
                                        startWebviewActivity(url);
                                    }
                                },
                                start,
                                end,
                                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                }
                return spanBuilder;
            }
        }
        return new SpannableStringBuilder(content);
    }

    private void startWebviewActivity( String url ) {
        Intent intent=new Intent(PermissionSplashActivity.this,MFWebViewActivity.class);
        // The target URL is passed to the web view activity in the "url" extra.
        intent.putExtra("url", url);
        startActivity(intent);
    }
}
