/*
 * Covers the platform features that reach outside the game screen: scheduled notifications, QR
 * code reading through the camera, and notch insets. registerNotification takes a JSON string and
 * sets an alarm; firing that alarm shows a notification whose id is the JSON type, and tapping it
 * reaches the game's onNewIntent. The QR helpers chain the game, QrCodeScanActivity and an image
 * capture result, and the notch test places window insets on the view root where PurchaseActivity
 * and PlatformInterface read them.
 */
package com.branozo.onesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.branozo.NativeCalls;
import com.branozo.monsters.GameActivity;
import com.branozo.monsters.PlatformInterface;
import com.branozo.monsters.PurchaseActivity;
import com.branozo.monsters.R;
import com.branozo.onesdk.platform.qrcode.QrCodeScanActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeCalls.Platform.class, NativeCalls.Game.class})
public class DeviceNotifyScanTest {
    private Application app;
    private GameActivity game;

    @Before
    public void setUp() {
        NativeCalls.reset();
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(GameActivity.PRIVACY_SHARED_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(GameActivity.PRIVACY_SHARED_KEY, true).commit();
        // Privacy is marked as agreed first, so the game activity is built as it would be after
        // the user agreed.
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @Test
    public void notificationAlarmFiresAndItsTapSetsTheWorkId() {
        PlatformInterface.registerNotification("{\"type\":\"7\",\"title\":\"Farm\",\"content\":\"Crops ready\",\"time\":60}");
        PlatformInterface.registerNotification("{\"type\":\"8\",\"content\":\"Come back\"}");
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The alarms are copied into a new list first, because firing one may change the shadow's
        // list while the loop walks it.
        for (ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            alarms.fireAlarm(alarm);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // The notification id is the JSON type, so "7" and "8" give the notifications fetched as 7
        // and 8.
        assertEquals(2, shown.size());
        Notification farm = shadowOf(manager).getNotification(7);
        assertEquals("Farm", farm.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Crops ready", farm.extras.getString(Notification.EXTRA_TEXT));
        // A notification with no title gets the app's name as its title.
        assertEquals(app.getString(R.string.app_name),
                shadowOf(manager).getNotification(8).extras.getString(Notification.EXTRA_TITLE));
        // Neither JSON names a channel: it is the package's, named with the app's label.
        assertEquals(app.getString(R.string.app_name), manager.getNotificationChannel(app.getPackageName()).getName());

        Intent tap = shadowOf(farm.contentIntent).getSavedIntent();
        assertEquals("7", tap.getStringExtra("notifyType"));
        // The tap intent carries the type as the string "7", and the game passes it to native code
        // as the int 7.
        game.onNewIntent(tap);
        assertEquals(List.of(7), NativeCalls.last("nativeSetWorkId"));

        // Cancelling with 0 removes every shown notification.
        PlatformInterface.cancelNotification(0);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void notificationWithoutContentOrTypeIsNotSetAndCancelDropsTheAlarm() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        PlatformInterface.registerNotification("{\"type\":\"9\",\"title\":\"Empty\"}");
        PlatformInterface.registerNotification("{\"content\":\"No type\"}");
        // A JSON without content or without type sets no alarm.
        assertNull(alarms.peekNextScheduledAlarm());

        PlatformInterface.registerNotification("{\"type\":\"9\",\"content\":\"Later\",\"time\":30}");
        assertEquals(1, alarms.getScheduledAlarms().size());
        PlatformInterface.cancelNotification(9);
        // Cancelling a type removes its pending alarm as well.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void readQrCodeReportsTheTextOrToastsWithoutACode() throws Exception {
        scanAndReturn(qrBitmap("https://example.test/gift"));
        assertEquals(List.of("https://example.test/gift"), NativeCalls.last("nativeReadQRCode"));

        Bitmap blank = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        scanAndReturn(blank);
        // The blank picture adds no native call, so the list still holds only the first read; a
        // toast is shown instead.
        assertEquals(1, NativeCalls.of("nativeReadQRCode").size());
        assertEquals("No QR code found", ShadowToast.getTextOfLatestToast());
    }

    /** Native code calls the private readQRCode; the test plays the camera app handing back a picture. */
    private void scanAndReturn(Bitmap picture) throws Exception {
        Method readQRCode = PlatformInterface.class.getDeclaredMethod("readQRCode");
        readQRCode.setAccessible(true);
        // readQRCode is static, so invoke gets null as its target; it posts its start of the scan
        // screen, which the following idle lets run.
        readQRCode.invoke(null);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent scanIntent = shadowOf(game).getNextStartedActivity();
        QrCodeScanActivity scan = Robolectric.buildActivity(QrCodeScanActivity.class, scanIntent).setup().get();
        Intent capture = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The picture is handed back in the "data" extra, where the camera app puts its thumbnail;
        // after that the scan activity finishes.
        shadowOf(scan).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        assertTrue(scan.isFinishing());
    }

    private static Bitmap qrBitmap(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160);
        // The matrix is drawn row by row into a flat array: pixel (x=3, y=2) lands at index
        // 2*160+3 = 323, black where the matrix bit is set.
        int[] pixels = new int[160 * 160];
        for (int y = 0; y < 160; y++) {
            for (int x = 0; x < 160; x++) {
                pixels[y * 160 + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, 160, 160, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void notchInsetsComeFromTheDisplayCutout() {
        assertFalse(PlatformInterface.isIphoneX());
        // Without a display cutout no notch is reported and the inset string is empty.
        assertEquals("", PurchaseActivity.getHuaweiSafeInsets());

        // Insets.of takes left, top, right and bottom, so the cutout covers an 80-pixel band at
        // the top.
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(500, 0, 580, 80), null, null);
        WindowInsets insets = new WindowInsets.Builder().setDisplayCutout(cutout).build();
        // The insets are placed on the view root's last window insets field, which is where the
        // inset getters look.
        ReflectionHelpers.setField(game.getWindow().getDecorView().getViewRootImpl(), "mLastWindowInsets", insets);
        assertEquals(80, PurchaseActivity.getSafeInset("top"));
        assertEquals(0, PurchaseActivity.getSafeInset("left"));
        // The string holds four space-separated numbers, with the top value second.
        assertEquals("0 80 0 0", PurchaseActivity.getHuaweiSafeInsets());
        assertTrue(PlatformInterface.isIphoneX());

        assertFalse(PlatformInterface.isHideNotch());
        Settings.Secure.putInt(app.getContentResolver(), "display_notch_status", 1);
        // isHideNotch reads the display_notch_status secure setting; 1 turns it on.
        assertTrue(PlatformInterface.isHideNotch());
    }
}
