/*
 * Robolectric tests of AndroidUtil run against a fully started GameActivity and read each helper's
 * effect back from Robolectric's shadows. setUp writes preference flags before the activity is
 * built, then keeps the shadow package manager and the FileProvider authority that the install
 * tests share. Install results are checked as string codes and through assertInstallerOpened,
 * which pops the next started activity. Package tests add packages and a launcher activity to the
 * shadow package manager, and the fingerprint test swaps the app's own signatures.
 */
package com.branozo.onesdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Process;

import androidx.core.content.FileProvider;

import com.branozo.NativeCalls;
import com.branozo.monsters.GameActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeCalls.Platform.class, NativeCalls.Game.class})
public class AndroidUtilTest {
    // The MIME type of an Android package archive; assertInstallerOpened requires it on the VIEW
    // intent.
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    // self-signed X.509 certificate (DER); its MD5 is 8dba236e7b3e0dffdd8b0e7bc124f26f
    private static final String CERT = "MIIBhDCCASmgAwIBAgIURYULC168ZleZX1214srmweZPtxYwCgYIKoZIzj0EAwIwFjEUMBIGA1UEAwwLVGVzdCBTaWduZXIwIBcN"
            + "MjYxMjE3MjAxNzMyWhgPMjEyNjExMjMyMDE3MzJaMBYxFDASBgNVBAMMC1Rlc3QgU2lnbmVyMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE"
            + "axiOq/a7iRz12YWblbkmLsN3gmzJAFbGy0HTfA/zaV3uidBfuU8EM8PNt1J83eeXdPzlj7hwCnm+OUINJINAzaNTMFEwHQYDVR0OBBYEFEbR"
            + "WGgZ7WRX+Tuw887R53zb5tdbMB8GA1UdIwQYMBaAFEbRWGgZ7WRX+Tuw887R53zb5tdbMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwID"
            + "SQAwRgIhAJQVjqGbz0MjBpOnEe6UcooUBiuuZSp6/yZq2CyOEJ7RAiEAwxF9pK7dxEi+Z2liIeGHlWfHh9b5Fcqj6/oQOBuMHJA=";

    private GameActivity activity;
    private ShadowPackageManager pm;
    // Authority of the FileProvider that the install intents must use; it is passed to the
    // three-argument installApp and compared in assertInstallerOpened.
    private String authority;

    @Before
    public void setUp() {
        NativeCalls.reset();
        // commit writes synchronously, and both writes come before buildActivity, so they are in
        // place when the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences(GameActivity.PRIVACY_SHARED_PREFS, 0).edit()
                .putBoolean(GameActivity.PRIVACY_SHARED_KEY, true).commit();
        // The player declined Play Games before, so the start opens no sign-in screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("Cocos2dxPrefsFile", 0).edit()
                .putInt("google_api_connect_fail", 1).commit();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        pm = shadowOf(activity.getPackageManager());
        authority = activity.getPackageName() + ".installFileProvider";
        // FileProvider keeps its roots in a static map, which would hold an earlier test's directories
        ReflectionHelpers.<HashMap<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    private void assertInstallerOpened() {
        // getNextStartedActivity removes the intent it returns, so each call checks a new start;
        // with no start it returns null and the next line fails.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(APK_TYPE, intent.getType());
        assertEquals(authority, intent.getData().getAuthority());
        assertEquals("update.apk", intent.getData().getLastPathSegment());
        // The installer must be granted read access to the content URI, so that flag bit has to be
        // set.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installAppCodes() throws Exception {
        // Codes in order: an empty path gives -1, a path to a missing file gives -2, and an
        // existing file that does not parse as a package archive gives -3, after which the file is
        // gone.
        assertEquals("-1", AndroidUtil.installApp(activity, ""));
        File apk = new File(activity.getFilesDir(), "update.apk");
        assertEquals("-2", AndroidUtil.installApp(activity, apk.getPath()));
        Files.write(apk.toPath(), "not an apk".getBytes());
        assertEquals("-3", AndroidUtil.installApp(activity, apk.getPath()));
        assertFalse(apk.exists());

        // the build's aapt output is a package archive with a real manifest
        Files.copy(Paths.get("target/resources.ap_"), apk.toPath());
        // Outside an activity the installer opens in a task of its own.
        assertEquals("0", AndroidUtil.installApp(activity.getApplicationContext(), apk.getPath(), authority));
        assertInstallerOpened();
    }

    @Test
    public void installApkOpensInstallerOnContentUri() throws Exception {
        // Here the file is under external storage, not the internal files dir used by
        // installAppCodes.
        File apk = new File(activity.getExternalFilesDir(null), "update.apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        // These three bytes are no package archive, yet installApk returns true and opens the
        // installer, so it does not check the file's content as installApp does.
        assertTrue(AndroidUtil.installApk(activity, apk.getPath()));
        assertInstallerOpened();
    }

    @Test
    public void installedAppsAreFoundAndOpened() {
        String other = "com.example.game2";
        assertFalse(AndroidUtil.isAppInstalled(activity, other));
        assertFalse(AndroidUtil.openApp(activity, other));

        PackageInfo info = new PackageInfo();
        info.packageName = other;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = other;
        pm.installPackage(info);
        assertTrue(AndroidUtil.isAppInstalled(activity, other));
        // installed without a launcher activity: found through the package list, nothing opened
        assertTrue(AndroidUtil.openApp(activity, other));
        assertNull(shadowOf(activity).getNextStartedActivity());

        ComponentName main = new ComponentName(other, other + ".Main");
        // Adding the component and a MAIN/LAUNCHER filter gives the package a launcher entry;
        // openApp then starts exactly this component.
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        assertTrue(AndroidUtil.openApp(activity, other));
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void playStoreFallsBackToTheWebPage() {
        AndroidUtil.openPlayStoreApp(activity, "com.example.game2");
        // The started activity carries the Play Store web details URL with the package as its id.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.game2",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void certificateFingerprintIsMd5OfTheSigner() {
        // The internal mutable PackageInfo is the one the shadow hands out, so changing its
        // signatures changes what AndroidUtil reads.
        PackageInfo own = pm.getInternalMutablePackageInfo(activity.getPackageName());
        own.signatures = new Signature[]{new Signature(Base64.getDecoder().decode(CERT))};
        assertEquals("8dba236e7b3e0dffdd8b0e7bc124f26f", AndroidUtil.getCertificateFingerprint(activity));

        // Three bytes are not a parseable certificate, and the method reports that as -3 instead
        // of throwing.
        own.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        assertEquals("-3", AndroidUtil.getCertificateFingerprint(activity));
    }

    @Test
    public void operatorChecksAndQuit() {
        // 46002 matches only the China Mobile check, and null gives false instead of an exception.
        assertTrue(AndroidUtil.isChinaMobile("46002"));
        assertFalse(AndroidUtil.isChinaUnicom("46002"));
        assertFalse(AndroidUtil.isChinaTelecom("46002"));
        assertTrue(AndroidUtil.isChinaUnicom("46001"));
        assertTrue(AndroidUtil.isChinaTelecom("20404"));
        assertFalse(AndroidUtil.isChinaMobile(null));

        AndroidUtil.quit(activity);
        assertTrue(activity.isFinishing());
        // ShadowProcess records the kill of the app's own pid instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
