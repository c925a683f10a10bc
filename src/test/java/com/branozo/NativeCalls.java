/*
 * Replaces the native methods of four game classes with Robolectric shadows. Each shadow appends
 * its call's name and arguments to one static list, and the value-returning shadows answer from
 * public fields. record is the only writer; of and last read the list back by name, so tests
 * assert on what native code would have received.
 */
package com.branozo;

import com.branozo.monsters.GameActivity;
import com.branozo.monsters.GooglePlatformInterface;
import com.branozo.monsters.PlatformInterface;
import com.branozo.monsters.PurchaseActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the game's C++ side in tests: each shadow records the native call it receives.
 * Use with @Config(shadows = {NativeCalls.Platform.class, ...}) and call reset() in @Before.
 */
public final class NativeCalls {
    /**
     * Each entry holds the call name at index 0, followed by its arguments. The synchronized
     * wrapper lets shadows running on other threads add entries while tests read.
     */
    private static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());

    /** What nativeGetUserId, nativeGetUserLevel and nativeCurrentPlatform answer. */
    public static String userId = "uid-1";
    /**
     * reset leaves these untouched, so a test that changes one of them must restore it.
     */
    public static int userLevel = 7;
    public static int currentPlatform = 1;

    private NativeCalls() {
    }

    public static void reset() {
        calls.clear();
    }

    /**
     * For example, record("nativeRotate", true) stores ["nativeRotate", true]; a call with no
     * arguments stores just the name.
     */
    static void record(String name, Object... args) {
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
    }

    /** The arguments of every call of that name, oldest first. */
    public static List<List<Object>> of(String name) {
        List<List<Object>> found = new ArrayList<>();
        // Iterating a synchronizedList needs the lock held by hand, because the wrapper guards
        // only single operations.
        synchronized (calls) {
            for (Object[] call : calls) {
                if (call[0].equals(name)) {
                    // A fixed-size view without the name, so it equals Arrays.asList(3) when the
                    // call was nativeSetWorkId(3).
                    found.add(Arrays.asList(call).subList(1, call.length));
                }
            }
        }
        // found is a fresh list, so later recordings do not change it, though each element still
        // views the stored array.
        return found;
    }

    /** The arguments of the latest call of that name, or null when there was none. */
    public static List<Object> last(String name) {
        List<List<Object>> found = of(name);
        // Scans the whole list through of, then takes its final element.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /**
     * Static shadows: the boolean ones always report true, and the getters return the public
     * fields above.
     */
    @Implements(PlatformInterface.class)
    public static class Platform {
        @Implementation protected static void nativeHandleOpenUrl(String url) { record("nativeHandleOpenUrl", url); }
        @Implementation protected static void nativeReadQRCode(String url) { record("nativeReadQRCode", url); }
        /**
         * Recorded under this exact spelling, so queries must use it too.
         */
        @Implementation protected static void naticeUnistallCallback(boolean success) { record("naticeUnistallCallback", success); }
        @Implementation protected static void nativeRequestExternalStoragePermissionCallback(boolean success) { record("nativeRequestExternalStoragePermissionCallback", success); }
        @Implementation protected static void nativeRequestPermissionCallback(String msg) { record("nativeRequestPermissionCallback", msg); }
        @Implementation protected static void nativeRotate(boolean landscape) { record("nativeRotate", landscape); }
        @Implementation protected static void nativePermissionCheckSuccess() { record("nativePermissionCheckSuccess"); }
        @Implementation protected static boolean nativeWechatShareCallback(int code, Object response) { record("nativeWechatShareCallback", code, response); return true; }
        @Implementation protected static boolean nativeWechatAuthCallback(int code, String c, String s, String l, String n) { record("nativeWechatAuthCallback", code, c, s, l, n); return true; }
        @Implementation protected static void nativeSetWorkId(int workId) { record("nativeSetWorkId", workId); }
        @Implementation protected static String nativeGetUserId() { return userId; }
        @Implementation protected static int nativeGetUserLevel() { return userLevel; }
        @Implementation protected static int nativeCurrentPlatform() { return currentPlatform; }
    }

    /**
     * Extends ShadowActivity because it shadows an activity class; its recordings use the method
     * names as keys.
     */
    @Implements(PurchaseActivity.class)
    public static class Purchase extends ShadowActivity {
        @Implementation protected static void onInitComplete(int platform, int state) { record("onInitComplete", platform, state); }
        @Implementation protected static void onUpdateProducts(String products) { record("onUpdateProducts", products); }
        @Implementation protected static void onPurchaseComplete(String result) { record("onPurchaseComplete", result); }
        @Implementation protected static void onCertificationCallback(String data) { record("onCertificationCallback", data); }
        @Implementation protected static void nativeLoginComplete(boolean result, int code, String msg, String data) { record("nativeLoginComplete", result, code, msg, data); }
        @Implementation protected static void nativeGetUserInfo(String uid) { record("nativeGetUserInfo", uid); }
        @Implementation protected static void nativeGetFriends(String token) { record("nativeGetFriends", token); }
        @Implementation protected static void onInitAdvertisementComplete(String json) { record("onInitAdvertisementComplete", json); }
        @Implementation protected static void onLoadAdvertisementResult(String json) { record("onLoadAdvertisementResult", json); }
        @Implementation protected static void onShowAdvertisementResult(String json) { record("onShowAdvertisementResult", json); }
    }

    @Implements(GameActivity.class)
    public static class Game extends Purchase {
        /**
         * Keyed with a class prefix, so this instance method's calls stay apart from the static
         * nativePermissionCheckSuccess in Platform.
         */
        @Implementation protected void nativePermissionCheckSuccess() { record("GameActivity.nativePermissionCheckSuccess"); }
    }

    /**
     * Its three callbacks record under their own names, like the others.
     */
    @Implements(GooglePlatformInterface.class)
    public static class Google {
        @Implementation protected static void nativeAdvertisingIdGot(String id) { record("nativeAdvertisingIdGot", id); }
        @Implementation protected static void nativeConnectCallback(boolean success, String msg) { record("nativeConnectCallback", success, msg); }
        @Implementation protected static void nativeAchievementUpdate(String json) { record("nativeAchievementUpdate", json); }
    }

}
