/*
 * Tests PermissionSplashActivity, the privacy prompt shown before the game. Each test builds the
 * activity, finds the showing dialog through ShadowDialog and presses its buttons with click,
 * which looks views up by resource name. The tests cover agreeing, refusing and then answering the
 * tips dialog, the links in the privacy text, and rebuilding the open dialog after a configuration
 * change.
 */
package com.branozo.monsters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PermissionSplashTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static int id(String name, String type) {
        // getIdentifier gives 0 for a name not in the package, so a mistyped name makes
        // findViewById return null and click fail with an exception.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, type, "com.branozo.monsters");
    }

    /** Clicks the button of that id name in the latest dialog and returns the dialog it was in. */
    static Dialog click(String buttonName) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id(buttonName, "id")).performClick();
        // Idling runs what the button posted, such as starting the game or showing the next
        // dialog, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    static boolean isPrivacyDialog(Dialog dialog) {
        // The privacy dialog is told apart by its dialog_html_text view and the tips dialog by its
        // positive_button_wxts button; each check also requires the dialog to be showing.
        return dialog.isShowing() && dialog.findViewById(id("dialog_html_text", "id")) != null;
    }

    static boolean isTipsDialog(Dialog dialog) {
        return dialog.isShowing() && dialog.findViewById(id("positive_button_wxts", "id")) != null;
    }

    @Test
    public void firstLaunchAgreeStartsGameWithLaunchExtrasAndLaterLaunchGoesStraightOn() {
        // The notifyType extra stands for any launch extra; the test expects it to reach the
        // game's intent unchanged.
        Intent launch = new Intent(app, PermissionSplashActivity.class).putExtra("notifyType", "5");
        PermissionSplashActivity splash = Robolectric.buildActivity(PermissionSplashActivity.class, launch).setup().get();
        assertNotNull(splash.findViewById(id("id_splash_layout", "id")));
        assertTrue(isPrivacyDialog(ShadowDialog.getLatestDialog()));

        Dialog privacy = click("positive_button_ysbh");

        assertFalse(privacy.isShowing());
        // Agreeing is stored as agree_privacy in privacy_preferences, and that value decides the
        // later launch below.
        assertTrue(app.getSharedPreferences("privacy_preferences", Context.MODE_PRIVATE).getBoolean("agree_privacy", false));
        Intent game = shadowOf(splash).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("5", game.getStringExtra("notifyType"));
        assertTrue(splash.isFinishing());

        // With agreement stored, a second launch shows no new dialog, since the latest dialog is
        // still the old one, and starts the game straight away.
        PermissionSplashActivity later = Robolectric.buildActivity(PermissionSplashActivity.class).setup().get();
        assertSame(privacy, ShadowDialog.getLatestDialog());
        assertEquals(GameActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusalStoresDenyShowsTipsWhoseYesReturnsAndNoQuits() {
        PermissionSplashActivity splash = Robolectric.buildActivity(PermissionSplashActivity.class).setup().get();

        click("negtive_button_ysbh");
        // A refusal counts privacy_deny in the Cocos2dx preferences but leaves agree_privacy
        // unset.
        assertEquals(1, app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).getInt("privacy_deny", 0));
        assertFalse(app.getSharedPreferences("privacy_preferences", Context.MODE_PRIVATE).getBoolean("agree_privacy", false));
        assertTrue(isTipsDialog(ShadowDialog.getLatestDialog()));

        // The tips dialog's yes button brings the privacy dialog back for a second answer.
        click("positive_button_wxts");
        assertTrue(isPrivacyDialog(ShadowDialog.getLatestDialog()));

        click("negtive_button_ysbh");
        // Refusing twice ends the app: a toast shows at once, and only after 2000 ms of looper
        // time do the finish and the process kill happen.
        click("negtive_button_wxts");
        assertEquals(app.getString(id("must_need_this_privacy", "string")), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(2000, TimeUnit.MILLISECONDS);
        assertTrue(splash.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Quitting starts no game activity.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void privacyLinkOpensWebViewOnItsUrl() {
        PermissionSplashActivity splash = Robolectric.buildActivity(PermissionSplashActivity.class).setup().get();
        TextView text = ShadowDialog.getLatestDialog().findViewById(id("dialog_html_text", "id"));
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        // The privacy text holds three links; the second one is expected to open the privacy page.
        assertEquals(3, links.length);

        links[1].onClick(text);

        Intent web = shadowOf(splash).getNextStartedActivity();
        assertEquals(MFWebViewActivity.class.getName(), web.getComponent().getClassName());
        String url = "https://cdn.game-publisher.example/package/monster/policy/privacy.html";
        assertEquals(url, web.getStringExtra("url"));
        MFWebViewActivity page = Robolectric.buildActivity(MFWebViewActivity.class, web).setup().get();
        // The web page is expected to be the first child of the activity's content view.
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void rotationBringsTheOpenDialogBack() {
        ActivityController<PermissionSplashActivity> controller = Robolectric.buildActivity(PermissionSplashActivity.class).setup();
        Dialog privacy = ShadowDialog.getLatestDialog();
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;

        // The configuration change recreates the activity, which dismisses the old dialog and
        // shows a new instance of the same kind.
        controller.configurationChange(landscape);
        Dialog rebuilt = ShadowDialog.getLatestDialog();
        assertNotSame(privacy, rebuilt);
        assertFalse(privacy.isShowing());
        assertTrue(isPrivacyDialog(rebuilt));

        click("negtive_button_ysbh");
        Dialog tips = ShadowDialog.getLatestDialog();
        // The same holds for the tips dialog: after rotation a new tips dialog shows, not the
        // privacy dialog.
        controller.configurationChange(landscape);
        assertNotSame(tips, ShadowDialog.getLatestDialog());
        assertTrue(isTipsDialog(ShadowDialog.getLatestDialog()));
    }
}
