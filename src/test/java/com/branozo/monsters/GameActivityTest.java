/*
 * Drives GameActivity under Robolectric and checks what it passes to native code through the
 * NativeCalls shadows. Time moves by idling the paused main looper. Consent is either preset in
 * shared preferences before the activity is built or given by clicking the dialog. Permission
 * outcomes are fed in by calling onRequestPermissionsResult or receiveResult directly. setUp
 * clears the shared recordings and a static activity flag, so each test starts as a fresh launch.
 */
package com.branozo.monsters;

import static com.branozo.monsters.PermissionSplashTest.click;
import static com.branozo.monsters.PermissionSplashTest.id;
import static com.branozo.monsters.PermissionSplashTest.isPrivacyDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.branozo.NativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeCalls.Platform.class, NativeCalls.Purchase.class, NativeCalls.Game.class})
public class GameActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The recordings are static and would otherwise carry over from earlier tests.
        NativeCalls.reset();
        // Static in GameActivity, so it would outlive the activity of an earlier test in this process.
        ReflectionHelpers.setStaticField(GameActivity.class, "hideActionExecuted", false);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** The latest activity started for that request code, past the sign-in screen and permission requests. */
    private static Intent startedForResult(GameActivity game, int requestCode) {
        // Drains the whole queue and keeps the first request with the code. Activities started for
        // other codes, such as sign-in or the permission prompts, are passed over, and a later
        // call starts from an empty queue.
        Intent found = null;
        for (ShadowActivity.IntentForResult next; (next = shadowOf(game).getNextStartedActivityForResult()) != null; ) {
            if (found == null && next.requestCode == requestCode) {
                found = next.intent;
            }
        }
        return found;
    }

    private void agreePrivacy() {
        // commit writes synchronously, so the consent is stored before the activity is built and
        // reads it.
        app.getSharedPreferences("privacy_preferences", Context.MODE_PRIVATE).edit().putBoolean("agree_privacy", true).commit();
    }

    private static Configuration orientation(Context context, int orientation) {
        // A copy, so the activity's live configuration is not edited; only the orientation
        // differs.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.orientation = orientation;
        return configuration;
    }

    @Test
    public void gameScreenShowsSplashThenAdviceThenAsksConsentBeforeNativeStart() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        View splashLayout = game.findViewById(id("id_splash_layout", "id"));
        View advice = game.findViewById(id("healthy_game_advice_lin", "id"));
        assertEquals(View.VISIBLE, splashLayout.getVisibility());
        assertEquals(View.GONE, advice.getVisibility());

        // At 2500 ms, the splash layout gives way to the health advice.
        idle(2500);
        assertEquals(View.GONE, splashLayout.getVisibility());
        assertEquals(View.VISIBLE, advice.getVisibility());

        // 2500 + 2900 = 5400 ms: the splash view is still up and there is no dialog yet, so the
        // switch happens within the next 100 ms, by 5500.
        idle(2900);
        assertEquals(View.VISIBLE, game.splashView.getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        idle(100);
        assertEquals(View.GONE, game.splashView.getVisibility());
        assertTrue(isPrivacyDialog(ShadowDialog.getLatestDialog()));
        // Without consent, the native start waits for the agree click.
        assertTrue(NativeCalls.of("GameActivity.nativePermissionCheckSuccess").isEmpty());

        click("positive_button_ysbh");
        assertEquals(1, NativeCalls.of("GameActivity.nativePermissionCheckSuccess").size());
    }

    @Test
    public void consentAtStartStartsNativeAtOnceAndNoDialogFollowsTheSplash() {
        agreePrivacy();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Stored consent starts native during setup, before any idling.
        assertEquals(1, NativeCalls.of("GameActivity.nativePermissionCheckSuccess").size());

        idle(5500);
        assertEquals(View.GONE, game.splashView.getVisibility());
        // Nothing is asked once consent is stored, even after the splash ends.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rotationTellsNativeAndBringsThePrivacyDialogBack() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        // Without consent, 5500 ms puts the privacy dialog up, as in the first test.
        idle(5500);
        Dialog privacy = ShadowDialog.getLatestDialog();

        controller.configurationChange(orientation(controller.get(), Configuration.ORIENTATION_LANDSCAPE));
        // Landscape is reported as true, and portrait, below, as false.
        assertEquals(Arrays.asList(true), NativeCalls.last("nativeRotate"));
        // The change brings up a new dialog instance, not the one shown before it.
        assertNotSame(privacy, ShadowDialog.getLatestDialog());
        assertTrue(isPrivacyDialog(ShadowDialog.getLatestDialog()));

        controller.configurationChange(orientation(controller.get(), Configuration.ORIENTATION_PORTRAIT));
        assertEquals(Arrays.asList(false), NativeCalls.last("nativeRotate"));
    }

    @Test
    public void notifyTypeAndUriReachNativeOnColdStartAndNewIntent() {
        agreePrivacy();
        // notifyType is a string extra; the test expects its number, 3, to reach nativeSetWorkId
        // as an int.
        Intent launch = new Intent(app, GameActivity.class).putExtra("notifyType", "3")
                .setData(Uri.parse("monsters://open?level=2"));
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, launch).setup();
        assertEquals(Arrays.asList(3), NativeCalls.last("nativeSetWorkId"));
        assertEquals(Arrays.asList("monsters://open?level=2"), NativeCalls.last("nativeHandleOpenUrl"));

        // An intent arriving at the running activity goes through the same path.
        controller.newIntent(new Intent().putExtra("notifyType", "8").setData(Uri.parse("monsters://gift")));
        assertEquals(Arrays.asList(8), NativeCalls.last("nativeSetWorkId"));
        assertEquals(Arrays.asList("monsters://gift"), NativeCalls.last("nativeHandleOpenUrl"));

        controller.newIntent(new Intent().putExtra("notifyType", "x"));
        // A non-numeric notifyType sends nothing, so the count stays at the two earlier calls.
        assertEquals(2, NativeCalls.of("nativeSetWorkId").size());
    }

    @Test
    public void externalStorageRequestReportsResultThenOffersSettingsAfterRefusal() {
        agreePrivacy();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

        PlatformInterface.requestExternalStoragePermission();
        // idle(0) runs main-looper work that is already due, without moving the clock.
        idle(0);
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertEquals(1003, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        // Robolectric shows no system prompt, so the result is delivered by hand.
        game.onRequestPermissionsResult(1003, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList(false), NativeCalls.last("nativeRequestExternalStoragePermissionCallback"));

        // After a refusal, a second request no longer asks the system; it shows the settings
        // alert, whose positive button opens the app details page for request code 1003.
        PlatformInterface.requestExternalStoragePermission();
        idle(0);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(id("permission_alert_msg_title_external_storage", "string")), shadowOf(settings).getTitle());
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, startedForResult(game, 1003).getAction());
    }

    @Test
    public void backFromTheSettingsPageThePhonePermissionCheckRunsAgain() {
        agreePrivacy();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Setup with stored consent has already called nativePermissionCheckSuccess once, so
        // clearing here leaves only the call made on return.
        NativeCalls.reset();
        // Not granted and no rationale to show: the description's yes leads to the settings alert, whose yes opens the page.
        game.tryRequestPermissions(true);
        for (int i = 0; i < 2; i++) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(0);
        }
        Intent settings = startedForResult(game, 1002);
        assertEquals(Uri.parse("package:" + game.getPackageName()), settings.getData());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With the permission now granted, coming back from settings on code 1002 reruns the
        // check, which starts native once.
        shadowOf(game).receiveResult(settings, 0, null);
        assertEquals(1, NativeCalls.of("GameActivity.nativePermissionCheckSuccess").size());
    }

    @Test
    public void permissionBridgeReportsEachOutcomeToNative() {
        agreePrivacy();
        // Phone state is granted and camera is not, so checkPermission returns only the missing
        // name from the comma list.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertEquals(Manifest.permission.CAMERA,
                PlatformInterface.checkPermission(Manifest.permission.CAMERA + "," + Manifest.permission.READ_PHONE_STATE));

        PlatformInterface.requestPermission(Manifest.permission.CAMERA, true);
        idle(0);
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        // Later results reuse the first request's code. A refusal reports 200 with the refused
        // name, and a grant reports 100 with an empty message.
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList("{\"requestCode\":200,\"resultMsg\":\"android.permission.CAMERA\"}"),
                NativeCalls.last("nativeRequestPermissionCallback"));
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("{\"requestCode\":100,\"resultMsg\":\"\"}"), NativeCalls.last("nativeRequestPermissionCallback"));
        // A cancelled prompt comes back with empty arrays: what was asked and is still missing is refused.
        PlatformInterface.requestPermission(Manifest.permission.CAMERA + "," + Manifest.permission.READ_PHONE_STATE, true);
        idle(0);
        // Of the two names asked, only CAMERA is still missing, so it alone is reported.
        game.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertEquals(Arrays.asList("{\"requestCode\":200,\"resultMsg\":\"android.permission.CAMERA\"}"),
                NativeCalls.last("nativeRequestPermissionCallback"));

        // Without bNoNeedToAlert a refusal first asks whether to open the settings page; no says 200.
        PlatformInterface.requestPermission(Manifest.permission.CAMERA, false);
        idle(0);
        // Cleared so the null check below sees only this refusal, not the earlier callbacks.
        NativeCalls.reset();
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(id("setting_alert_title", "string")), shadowOf(ask).getTitle());
        assertNull(NativeCalls.last("nativeRequestPermissionCallback"));
        // Declining the settings question sends the same 200 report a direct refusal would.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(Arrays.asList("{\"requestCode\":200,\"resultMsg\":\"android.permission.CAMERA\"}"),
                NativeCalls.last("nativeRequestPermissionCallback"));

        PlatformInterface.toSystemSetting(Manifest.permission.CAMERA);
        Intent settings = startedForResult(game, 3002);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Returning from the page on code 3002 with CAMERA still missing reports 301 and the name.
        shadowOf(game).receiveResult(settings, 0, null);
        assertEquals(Arrays.asList("{\"requestCode\":301,\"resultMsg\":\"android.permission.CAMERA\"}"),
                NativeCalls.last("nativeRequestPermissionCallback"));
    }
}
