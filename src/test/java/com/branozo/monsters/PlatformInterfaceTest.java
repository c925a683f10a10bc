/*
 * Exercises PlatformInterface's static helpers, which act on the running GameActivity, against
 * Robolectric shadows for telephony, connectivity, clipboard, package, audio and bitmap services.
 * setUp clears cached AndroidUtil statics, marks privacy as agreed and builds the activity before
 * each test. Calls bound for native code are recorded by the NativeCalls shadows and read back as
 * lists of arguments per call.
 */
package com.branozo.monsters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.branozo.NativeCalls;
import com.branozo.onesdk.utils.AndroidUtil;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeCalls.Platform.class, NativeCalls.Game.class})
public class PlatformInterfaceTest {
    private Application app;
    private ActivityController<GameActivity> controller;
    private GameActivity activity;

    @Before
    public void setUp() {
        NativeCalls.reset();
        // AndroidUtil keeps what it read in static fields, which outlive a test in Robolectric's shared sandbox
        ReflectionHelpers.setStaticField(AndroidUtil.class, "simOperator", "");
        ReflectionHelpers.setStaticField(AndroidUtil.class, "androidId", "");
        app = RuntimeEnvironment.getApplication();
        // Privacy is marked as agreed before the activity is built, so it starts as it would for a
        // user who has agreed.
        app.getSharedPreferences(GameActivity.PRIVACY_SHARED_PREFS, 0).edit()
                .putBoolean(GameActivity.PRIVACY_SHARED_KEY, true).commit();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void deviceIdAndMacAddressNeedPhoneStateUnlessPassed() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // Without READ_PHONE_STATE both getters give an empty string, even though an Android id is
        // set.
        assertEquals("", PlatformInterface.getDeviceID());
        assertEquals("", PlatformInterface.getMacAddress());
        // Passing "1" skips the permission check and returns the Android id.
        assertEquals("0123456789abcdef", PlatformInterface.getDeviceID("1"));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("0123456789abcdef", PlatformInterface.getDeviceID());
        assertEquals(AndroidUtil.getMacAddress(activity), PlatformInterface.getMacAddress());
    }

    @Test
    public void mccAndMncComeFromAReadySimAndNetworkStatusIsRemapped() {
        ShadowTelephonyManager tm = shadowOf(activity.getSystemService(TelephonyManager.class));
        tm.setSimOperator("31026");
        // With the SIM absent the MCC is empty even though an operator is set.
        tm.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals("", PlatformInterface.getMCC());
        tm.setSimState(TelephonyManager.SIM_STATE_READY);
        // With the SIM ready, operator "31026" splits into its first three characters as MCC and
        // the rest as MNC.
        assertEquals("310", PlatformInterface.getMCC());
        assertEquals("26", PlatformInterface.getMNC());

        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The network type is remapped: mobile gives 2, Wi-Fi 1, and no active network 0.
        assertEquals(2, PlatformInterface.getNetworkStatus());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, PlatformInterface.getNetworkStatus());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, PlatformInterface.getNetworkStatus());
    }

    @Test
    public void buildAndProcessFacts() {
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "x86_64"});
        assertFalse(PlatformInterface.isNotArmeabi());
        // The two cases hold the same ABIs and differ only in order, so the answer follows the
        // first listed ABI.
        ShadowBuild.setSupportedAbis(new String[]{"x86_64", "arm64-v8a"});
        assertTrue(PlatformInterface.isNotArmeabi());
        ShadowBuild.setManufacturer("Acme");
        assertEquals("Acme", PlatformInterface.getManufacturer());
        // this package is not one of the listed abroad builds
        assertFalse(PlatformInterface.isAndroidAbroad());

        // The boot time is read before the clock moves so the expected value can be computed.
        long bootMillis = SystemClock.elapsedRealtime();
        ShadowSystemClock.advanceBy(Duration.ofMillis(125_900));
        // getCpuTime gives whole seconds since boot as a string, with integer division dropping
        // the rest: with a boot time of 0 ms, 125900 ms would give "125".
        assertEquals(String.valueOf((bootMillis + 125_900) / 1000), PlatformInterface.getCpuTime());
        assertEquals(activity.getPackageCodePath(), PlatformInterface.getPackagePath());
    }

    @Test
    public void clipboardIsWrittenAndReadAgainOnResume() {
        PlatformInterface.setClipboardValue("invite-42");
        // setClipboardValue posts its write to the main thread, so the looper must run before the
        // clipboard holds the value.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("invite-42", PlatformInterface.getClipboardValue());
        ClipboardManager cm = activity.getSystemService(ClipboardManager.class);
        assertEquals("invite-42", cm.getPrimaryClip().getItemAt(0).getText().toString());

        cm.setPrimaryClip(ClipData.newPlainText("other", "copied elsewhere"));
        // After another app changes the clipboard, pausing and resuming the activity makes
        // getClipboardValue return the new text.
        controller.pause().resume();
        assertEquals("copied elsewhere", PlatformInterface.getClipboardValue());
    }

    @Test
    public void emailChooserAndOtherApps() {
        PlatformInterface.sendEmail("help@example.com", "Bug", "It broke");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // sendEmail wraps a SENDTO intent with a mailto address in a chooser.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.com", mail.getDataString());

        // isAppInstall accepts either a package name or a URL, and with nothing registered both
        // give false.
        assertFalse(PlatformInterface.isAppInstall("com.example.other"));
        assertFalse(PlatformInterface.isAppInstall("otherapp://open"));
        // another app with an activity that opens its scheme
        ComponentName opener = new ComponentName("com.example.other", "com.example.other.Open");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(opener);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("otherapp");
        pm.addIntentFilterForActivity(opener, filter);
        assertTrue(PlatformInterface.isAppInstall("com.example.other"));
        assertTrue(PlatformInterface.isAppInstall("otherapp://open"));

        // With activity checking on, starting an intent that no activity resolves fails, and
        // openAppUrl reports that as false.
        shadowOf(app).checkActivities(true);
        assertFalse(PlatformInterface.openAppUrl("noapp://open"));
        assertTrue(PlatformInterface.openAppUrl("otherapp://open"));
        assertEquals("otherapp://open", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void uninstallResultReachesNativeOnce() {
        PlatformInterface.uninstallApp("com.example.other");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, request.intent.getAction());
        assertEquals("package:com.example.other", request.intent.getDataString());

        // The result is delivered twice, yet native code hears about it once, so the callback is
        // used only for the first result.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(List.of(List.of(true)), NativeCalls.of("naticeUnistallCallback"));

        PlatformInterface.uninstallApp("com.example.other");
        shadowOf(Looper.getMainLooper()).idle();
        // A second uninstall request gets its own callback; a cancelled result reports false.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(false), NativeCalls.last("naticeUnistallCallback"));
    }

    @Test
    public void audioFocusUsesOneListener() {
        ShadowAudioManager am = shadowOf(activity.getSystemService(AudioManager.class));
        // isOtherAudioPlaying follows whether music is active on the audio manager.
        assertFalse(PlatformInterface.isOtherAudioPlaying());
        am.setIsMusicActive(true);
        assertTrue(PlatformInterface.isOtherAudioPlaying());

        PlatformInterface.requestAudioFocus();
        AudioManager.OnAudioFocusChangeListener listener = am.getLastAudioFocusRequest().listener;
        // a permanent loss gives the focus up
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // The focus is abandoned with the same listener that was used to request it.
        assertSame(listener, am.getLastAbandonedAudioFocusListener());

        PlatformInterface.requestAudioFocus();
        // Asking again reuses the one listener instead of creating a new one.
        assertSame(listener, am.getLastAudioFocusRequest().listener);
        PlatformInterface.abandonAudioFocus();
        assertSame(listener, am.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void pngBecomesJpegAndPicturesPathEndsWithSlash() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);

        byte[] jpeg = PlatformInterface.convert2JPEGBytes(png.toByteArray(), png.size());
        // The output starts with 0xFF 0xD8, the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // as a device does, undecodable bytes give no bitmap
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Bytes that cannot be decoded give an empty array, not null.
        assertEquals(0, PlatformInterface.convert2JPEGBytes("junk".getBytes(), 4).length);

        String dir = PlatformInterface.getExternalStoragePublicDirectory();
        // The pictures directory is the app's external files directory for pictures, with a
        // trailing slash added.
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/", dir);
    }

    @Test
    public void screenOrientationTellsNativeOnlyPortraitAndLandscape() {
        PlatformInterface.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The requested orientation is applied to the activity.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        PlatformInterface.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        PlatformInterface.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // Portrait tells native code false and landscape true; a sensor orientation sends nothing,
        // so only two calls are recorded.
        assertEquals(List.of(List.of(false), List.of(true)), NativeCalls.of("nativeRotate"));
    }
}
